package dataMining.classifiers.neuralnet.layers.fullyconnected;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.layers.Layer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

/**
 * Fully Connected Layer.
 * The total number of neurons is nbFeaturesMaps x width x height. Each of these neurons is fully connected with the previous layer.
 * @see Layer
 * @see MultiStageLayer
 * @see OutputLayer
 */
public class FullyConnectedLayer extends Layer {

	/**
	 * Extra input whose output is 1.0, appended after all previous neurons when addVirtualBias is
	 * set.
	 */
	protected BasicNeuron virtualbias = null;

	/**
	 * Shared input vector: every neuron's combination is created over this one array, and Compute
	 * refills it in place.
	 */
	protected float[] buffer = null;

	protected Neuron neuronsample = null;

	/**
     * @param nbfeaturesmaps number of output features maps.
     * @param width width of each output features map.
     * @param height height of each output features map.
     * @param combination type of combination function (Euclidean Distance / Dot Product / Dot Product + Offset).
     * @param activation type of activation function.
     * @param addVirtualBias adds a neuron with a constant output 1.0 which is fully connected.
     * @param neuronsample neuron sample.
	 */
	public FullyConnectedLayer(int nbfeaturesmaps, int width, int height, Function combination, Function1D activation, boolean addVirtualBias, Neuron neuronsample) {
		super(nbfeaturesmaps, width, height, combination, activation, addVirtualBias);
		this.neuronsample = neuronsample;
	}


	@Override
	protected void BuildLayer() {
		// One neuron per position of every output features map.
		this.neurons = this.neuronsample.Instances(this.nbfeaturesmaps * this.height * this.width);
		BasicNeuron[] prevneurons = this.previouslayer.Neurons();
		// One slot per previous neuron, plus one for the virtual bias at the last index.
		this.buffer = new float[prevneurons.length + (this.addVirtualBias ? 1 : 0)];

		int x;

		for (x = 0; x < this.neurons.length; x++) {
			((Neuron)this.neurons[x]).Combination = this.combination.Instance(this.buffer);
			((Neuron)this.neurons[x]).Activation = this.activation;
		}

		if (this.addVirtualBias) this.virtualbias = this.previouslayer.NeuronSample().Instance();

		// Sample instances only size the array; the loop and bias line below overwrite every slot.
		BasicNeuron[] connexions = this.previouslayer.NeuronSample().Instances(this.buffer.length);
		for (x = 0; x < prevneurons.length; x++) connexions[x] = prevneurons[x];
		// x equals prevneurons.length here, so the bias takes the final slot.
		if (this.addVirtualBias) connexions[x] = this.virtualbias;

		for (x = 0; x < this.neurons.length; x++)
			this.neurons[x].Synapses(connexions);

		prevneurons = null;
		connexions = null;
	}


	@Override
	public void Compute() {
		// All neurons share the same synapses, so the first neuron's list fills the buffer for
		// all.
		BasicNeuron[] synapses = ((Neuron)this.neurons[0]).Synapses();
		for (int i = 0; i < synapses.length; i++) this.buffer[i] = synapses[i].Output;
		synapses = null;

		for (int x = 0; x < this.neurons.length; x++)
			this.neurons[x].Compute(this.buffer, true);
	}


	@Override
	public BasicNeuron NeuronSample() {
		// Requires BuildLayer to have run; before that neurons is null.
		return this.neurons[0];
	}


	@Override
	public int nbWeights() {
		return this.nbfeaturesmaps * this.width * this.height * ((Neuron)this.neurons[0]).Combination.Dimension();
	}
	

	@Override
	public int nbConnexionsReal() {
		return this.nbWeights();
	}


	@Override
	public int nbConnexions() {
		// Adds one per neuron when the activation carries a constant term, unlike nbWeights.
		return this.nbfeaturesmaps * this.width * this.height * (((Neuron)this.neurons[0]).Combination.Dimension() + (this.activation.hasConstant() ? 1 : 0));
	}


	@Override
	public BasicLayer CleanedInstance() {
		return new FullyConnectedLayer(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, (Neuron)((NeuronBackProp)this.NeuronSample()).NonTrainableInstance());
	}


	@Override
	public void CopyInstance(BasicLayer layer) {
		BasicNeuron[] ns = layer.Neurons();

		// The instanceof check precedes any cast; a layer of another type is rejected before the
		// length check is used.
		if ( !(layer instanceof FullyConnectedLayer) )
			throw new IllegalArgumentException("The same layer type is required.");
		if (ns.length != this.neurons.length)
			throw new IllegalArgumentException("The layer to copy does not have the same number of neurons.");
		if ( !(ns[0] instanceof Neuron) )
			throw new IllegalArgumentException("The layer to copy does not contain Neuron instances.");

		for(int n = 0; n < ns.length; n++) {
			Neuron n1 = (Neuron)ns[n];
			Neuron n2 = (Neuron)this.neurons[n];
			
			// Only coefficients are copied; connexions and buffers of this layer stay as they are.
			n2.Activation.setCoefficients(n1.Activation.getCoefficients((float[])null));
			n2.Combination.setCoefficients(n1.Combination.getCoefficients((float[])null));
			
			n2 = null;
			n1 = null;
		}
		ns = null;
	}


	@Override
	public BasicLayer Instance() {
		return new FullyConnectedLayer(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, (Neuron)this.NeuronSample());
	}
}
