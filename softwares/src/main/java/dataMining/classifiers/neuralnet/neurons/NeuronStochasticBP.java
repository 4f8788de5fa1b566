/*
 * Backpropagation side of a stochastic neuron with no weights of its own. It sums incoming error
 * through AddError and hands the whole sum on to the neuron held in position. It reports a zero
 * weight update, its learning-rate and gradient accessors return null or do nothing, and its
 * non-trainable form is NeuronStochasticFF.
 */
package dataMining.classifiers.neuralnet.neurons;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public class NeuronStochasticBP extends NeuronStochastic implements NeuronBackProp {
	public float Error;
	
	/**
	 * The error goes unweighted to the single neuron in position rather than being spread over
	 * Synapses.
	 */
	@Override
	public void RetropropagateError(boolean last) {
		((NeuronBackProp) this.position).AddError(this.Error);
	}
	
	@Override
	public float UpdateWeights(GradientBP function) { return 0.0f; }

	@Override
	public SimpleNeuron Instance() { return new NeuronStochasticBP(); }

	@Override
	public SimpleNeuron[] Instances(int length) {
		NeuronStochasticBP[] instances = new NeuronStochasticBP[length];
		for(int i=0;i<length;i++) instances[i] = new NeuronStochasticBP();
		return instances;
	}

	@Override
	public float Error() { return this.Error; }

	@Override
	public void AddError(float error) { this.Error += error; }

	@Override
	public void ResetError() { this.Error = 0.0f; }

	@Override
	public float[] LearningRates() { return null; }
	
	@Override
	public void MultiplyLearningRates(float coefficient) {}

	@Override
	public float[] GradientsK1() { return null; }

	@Override
	public float[] GradientsK2() { return null; }

	@Override
	public void Allocate() { }
	
	/**
	 * The non-trainable counterpart averages the inputs weighted by their probabilities.
	 */
	@Override
	public SimpleNeuron NonTrainableInstance() { return new NeuronStochasticFF(); }
}
