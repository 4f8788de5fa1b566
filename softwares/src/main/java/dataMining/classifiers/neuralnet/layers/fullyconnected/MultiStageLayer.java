package dataMining.classifiers.neuralnet.layers.fullyconnected;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;

import java.util.List;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

/**
 * @see BasicLayer
 * @see Layer
 */
public class MultiStageLayer extends FullyConnectedLayer {

	/**
	 * Extra input layers, required non-empty; their neurons follow the previous layer's in every
	 * neuron's synapses.
	 */
	protected BasicLayer[] layers = null;


     /**
     * @param nbfeaturesmaps number of output features maps.
     * @param width width of each output features map.
     * @param height height of each output features map.
     * @param combination type of combination function (Euclidean Distance / Dot Product / Dot Product + Offset).
     * @param activation type of activation function.
     * @param addVirtualBias adds a neuron with a constant output 1.0 which is fully connected.
     * @param neuronsample neuron sample.
     * @param layers previous (and unconnected) layers providing extra input signals to the current layer.
     * @see BasicLayer
	 */
	public MultiStageLayer(int nbfeaturesmaps, int width, int height, Function combination, Function1D activation,
			boolean addVirtualBias, Neuron neuronsample, BasicLayer... layers) {
		super(nbfeaturesmaps, width, height, combination, activation, addVirtualBias, neuronsample);
		if (layers == null || layers.length == 0) throw new IllegalArgumentException("No connected layers (layers == null || layers.length == 0).");
		this.layers = layers;
	}


     /**
     * @param nbfeaturesmaps number of output features maps.
     * @param width width of each output features map.
     * @param height height of each output features map.
     * @param combination type of combination function (Euclidean Distance / Dot Product / Dot Product + Offset).
     * @param activation type of activation function.
     * @param addVirtualBias adds a neuron with a constant output 1.0 which is fully connected.
     * @param neuronsample neuron sample.
     * @param layers previous (and unconnected) layers providing extra input signals to the current layer.
     * @see BasicLayer
	 */
	public MultiStageLayer(int nbfeaturesmaps, int width, int height, Function combination, Function1D activation,
			boolean addVirtualBias, Neuron neuronsample, List<BasicLayer> layers) {
		// An empty list is rejected by the array constructor.
		this(nbfeaturesmaps, width, height, combination, activation, addVirtualBias, neuronsample, layers.toArray(new BasicLayer[0]));
	}


	protected void BuildLayer3() {
		// Connects only the previous layer; BuildLayer is the version that also includes the extra
		// layers.
		this.neurons = new Neuron[this.nbfeaturesmaps * this.height * this.width];
		BasicNeuron[] prevneurons = this.previouslayer.Neurons();
		this.buffer = new float[prevneurons.length + (this.addVirtualBias ? 1 : 0)];

		int x;

		for (x = 0; x < this.neurons.length; x++) {
			this.neurons[x] = this.neuronsample.Instance();
			((Neuron)this.neurons[x]).Combination = this.combination.Instance(this.buffer);
			((Neuron)this.neurons[x]).Activation = this.activation;
		}

		if (this.addVirtualBias) this.virtualbias = (Neuron)this.neuronsample.Instance();

		BasicNeuron[] connexions = new BasicNeuron[this.buffer.length];
		for (x = 0; x < prevneurons.length; x++) connexions[x] = prevneurons[x];
		if (this.addVirtualBias) connexions[x] = this.virtualbias;

		for (x = 0; x < this.neurons.length; x++)
			this.neurons[x].Synapses(connexions);

		prevneurons = null;
		connexions = null;
	}


	@Override
	protected void BuildLayer() {
		// Each neuron gets a distinct Instance from the sample.
		this.neurons = new Neuron[this.nbfeaturesmaps * this.height * this.width];

		// Input size sums the previous layer and every extra layer, e.g. 10 + 4 + 6 neurons with
		// bias gives 21.
		int x, nbsyn = this.previouslayer.Neurons().length;
		for (x = 0; x < this.layers.length; x++) nbsyn += this.layers[x].Neurons().length;
		this.buffer = new float[nbsyn + (this.addVirtualBias ? 1 : 0)];

		for (x = 0; x < this.neurons.length; x++) {
			this.neurons[x] = this.neuronsample.Instance();
			((Neuron)this.neurons[x]).Combination = this.combination.Instance(this.buffer);
			((Neuron)this.neurons[x]).Activation = this.activation;
		}

		if (this.addVirtualBias) this.virtualbias = (Neuron)this.neuronsample.Instance();

		BasicNeuron[] connexions = new BasicNeuron[this.buffer.length];

		BasicNeuron[] prevneurons = this.previouslayer.Neurons();
		int y, pos = 0;
		// Order is previous layer, then extra layers in given order, then bias; the buffer fill in
		// Compute follows this order.
		for (x = 0; x < prevneurons.length; x++) connexions[pos++] = prevneurons[x];
		prevneurons = null;

		for (y = 0; y < this.layers.length; y++) {
			prevneurons = this.layers[y].Neurons();
			for (x = 0; x < prevneurons.length; x++) connexions[pos++] = prevneurons[x];
			prevneurons = null;
		}

		// Bias takes the last slot, pos being nbsyn here.
		if (this.addVirtualBias) connexions[pos++] = this.virtualbias;

		for (x = 0; x < this.neurons.length; x++)
			this.neurons[x].Synapses(connexions);

		prevneurons = null;
		connexions = null;
	}


	@Override
	public BasicLayer CleanedInstance() {
		// The same extra layer objects are passed, not copies.
		return new MultiStageLayer(this.nbfeaturesmaps, this.width, this.height, this.combination, this.activation,
				this.addVirtualBias, (Neuron)((NeuronBackProp)this.NeuronSample()).NonTrainableInstance(), this.layers);
	}
	

	@Override
	public BasicLayer Instance() {
		return new MultiStageLayer(this.nbfeaturesmaps, this.width, this.height, this.combination, this.activation,
				this.addVirtualBias, (Neuron)this.NeuronSample(), this.layers);
	}
}
