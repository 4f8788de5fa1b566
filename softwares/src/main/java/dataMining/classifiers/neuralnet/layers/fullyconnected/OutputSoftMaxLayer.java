package dataMining.classifiers.neuralnet.layers.fullyconnected;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

/**
 * This class defines the output layer with an integrated SoftMax of a neural network. The output of the SoftMax is the output of this layer.
 * Because of the SoftMax, at least two neurons are required.<br /><br />
 * SoftMax is defined by :<br />
 * $\sigma (\mathbf{z})_j = \dfrac{e^{\alpha z_j}}{\sum_{k=1}^K e^{\alpha z_k}}$<br /><br />
 * <b>alpha</b> is called the temperature of the SoftMax.<br />
 * The gradient of the SoftMax is defined by :<br />
 * $\dfrac{\partial \sigma (\mathbf{z})_j }{\partial z_j } = \sigma (\mathbf{z})_j ( 1 - \sigma (\mathbf{z})_j ) $<br /><br />
 * @see BasicLayer
 * @see Layer
 * @see OutputLayer
 */
public class OutputSoftMaxLayer extends OutputLayer {

	private float[] Outputs = null;

	private float alpha = 1.0f;

	private ArrayFeatures AF = new ArrayFeatures();


    /**
     * @param nbfeaturesmaps number of output features maps (at least 2).
     * @param width width of each output features map.
     * @param height height of each output features map.
     * @param Combination type of combination function (Euclidean Distance / Dot Product / Dot Product + Offset).
     * @param Activation type of activation function.
     * @param addVirtualBias adds a neuron with a constant output 1.0 which is fully connected.
     * @param alpha the temperature of the SoftMax. $\sigma(\mathbf{z_j}) = \dfrac{e^{\alpha z_j}}{\sum_{k=1}^K e^{\alpha z_k}}$
     * @param sampleneuron neuron sample.
	 */
	public OutputSoftMaxLayer(int nbfeaturesmaps, int width, int height, Function Combination, Function1D Activation,
			boolean addVirtualBias, float alpha, Neuron sampleneuron) {
		super(nbfeaturesmaps, width, height, Combination, Activation, addVirtualBias, sampleneuron);
		// Every product except exactly 1 passes this check.
		if (nbfeaturesmaps * width * height == 1) throw new IllegalArgumentException("A softmax layer does not make any sense with a single output.");
		this.alpha = alpha;
	}


	@Override
	public void Compute() {
		super.Compute();

		// Output i becomes e^(alpha * z_i); e.g. alpha 1 and outputs 0 and ln 3 give 1 and 3,
		// normalised to 0.25 and 0.75.
		for (int i = 0; i < this.neurons.length; i++)
			this.Outputs[i] = (float)Math.exp(this.alpha * this.neurons[i].Output);

		// Sum of exponentials used as the softmax denominator.
		float sum = (float)this.AF.Integral(this.Outputs);
		ArrayArithmetic.Divide(this.Outputs, sum, this.Outputs);
	}


	@Override
	public float[] Predictions() {
		// The same array is overwritten by each Compute; callers keep a copy if needed.
		return this.Outputs;
	}


	@Override
	public void NextLayer(BasicLayer layer) {
		if (layer != null) throw new IllegalArgumentException("An OutputLayer cannot have a next layer (it is the last).");

		// The layer is built here, and Outputs sized, so Compute needs NextLayer(null) to have
		// been called first.
		this.BuildLayer();

		this.Outputs = new float[this.neurons.length];
	}
	

	@Override
	public BasicLayer CleanedInstance() {
		return new OutputSoftMaxLayer(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, this.alpha, (Neuron)((NeuronBackProp)this.NeuronSample()).NonTrainableInstance());
	}


	@Override
	public BasicLayer Instance() {
		return new OutputSoftMaxLayer(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, this.alpha, (Neuron)this.NeuronSample());
	}
}
