package dataMining.classifiers.neuralnet.layers.fullyconnected;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

/**
 * This class defines the output layer of a neural network. The output of a neural network is the output of this layer.
 * Any kind of function can be used for the activation. If you want to use a softmax, please consider using OutputSoftMaxLayer instead.
  * @see BasicLayer
 * @see Layer
 * @see OutputSoftMaxLayer
 */
public class OutputLayer extends FullyConnectedLayer {

     /**
     * @param nbfeaturesmaps number of output features maps.
     * @param width width of each output features map.
     * @param height height of each output features map.
     * @param Combination type of combination function (Euclidean Distance / Dot Product / Dot Product + Offset).
     * @param Activation type of activation function.
     * @param addVirtualBias adds a neuron with a constant output 1.0 which is fully connected.
     * @param sampleneuron neuron sample.
	 */
	public OutputLayer(int nbfeaturesmaps, int width, int height, Function Combination, Function1D Activation,
			boolean addVirtualBias, Neuron sampleneuron) {
		super(nbfeaturesmaps, width, height, Combination, Activation, addVirtualBias, sampleneuron);
	}


	@Override
	public void NextLayer(BasicLayer layer) {
		// Only null is accepted, marking this layer as the last.
		if (layer != null) throw new IllegalArgumentException("An OutputLayer cannot have a next layer (it is the last).");
	}


	@Override
	public BasicLayer CleanedInstance() {
		return new OutputLayer(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, (Neuron)((NeuronBackProp)this.NeuronSample()).NonTrainableInstance());
	}
	
	
	@Override
	public BasicLayer Instance() {
		return new OutputLayer(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, (Neuron)this.NeuronSample());
	}

	
	/**
	 * Prediction.
	 * @param index index of the neuron.
	 * @return predicted value of the given neuron.
	 */
	public float Prediction(int index) {
		// Raw output of the neuron, without any normalisation.
		return this.neurons[index].Output;
	}
}
