package dataMining.classifiers.neuralnet.neurons;

/** Position stands for pooled synapse. */
public abstract class NeuronPooling extends SimpleNeuron {
	/**
	 * This is set by Compute to the synapse that produced the output, and read during backprop.
	 */
	public BasicNeuron position;
}
