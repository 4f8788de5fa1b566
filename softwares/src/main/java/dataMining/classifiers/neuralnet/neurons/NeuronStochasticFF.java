/*
 * Non-trainable stochastic pooling: the output is the expectation of the rectified inputs, each
 * one weighted by its share of their total.
 */
package dataMining.classifiers.neuralnet.neurons;

public class NeuronStochasticFF extends NeuronPooling {
	@Override
	public SimpleNeuron Instance() { return new NeuronStochasticFF(); }

	@Override
	public SimpleNeuron[] Instances(int length) {
		NeuronStochasticFF[] instances = new NeuronStochasticFF[length];
		for(int i=0;i<length;i++) instances[i] = new NeuronStochasticFF();
		return instances;
	}
	
	@Override
	public void Compute(float[] buffer, boolean prefilled) {
		int i = 0;
		float sum = 0.0f;
		
		for(i=0;i<this.Synapses.length;i++) { sum += Math.max(0.0f, this.Synapses[i].Output); }
		this.Output = 0.0f;
		// Returning here when no input is positive leaves Output at 0 and avoids dividing by zero.
		// For example, inputs 1, 3 and -2 give sum 4 and output 0.25*1 + 0.75*3 = 2.5.
		if(sum == 0.0f) return;
		for(i=0;i<this.Synapses.length;i++) {
			this.Output += (Math.max(0.0f, this.Synapses[i].Output) / sum) * Math.max(0.0f, this.Synapses[i].Output);
		}
	}
}
