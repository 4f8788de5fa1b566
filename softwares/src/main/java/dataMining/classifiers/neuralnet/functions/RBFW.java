/*
 * Mean squared-error loss: each Compute overload sets each output neuron's Error to its scaled
 * difference from the target, then returns the squared differences averaged over the outputs and
 * halved.
 */
package dataMining.classifiers.neuralnet.functions;

import dataMining.classifiers.neuralnet.NeuralNetwork;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBP;

public class RBFW implements LossFunction
{

	
	@Override
	public double Compute(Neuron[] neurons, double[] targets, double tauxEchantillon)
	{
		double error=0;
		NeuronBP neuron;
		double delta;
		for(int x=0; x< targets.length; x++)
		{
			neuron=(NeuronBP)neurons[x];
			delta=(neuron.Output-targets[x])*tauxEchantillon;
			neuron.Error=(float)delta;
			error+=(delta*delta);
			neuron = null;
		}
		// Shifting left by one divides by 2n; e.g. deltas 0.3 and 0.1 give 0.1/4 = 0.025, and
		// empty targets give NaN.
		return error/(targets.length<<1);
	}
	
	
	@Override
	public float Compute(Neuron[] neurons, float[] targets,float tauxEchantillon)
	{
		float error=0;
		NeuronBP neuron;
		float delta;
		for(int x=0; x< targets.length; x++)
		{
			neuron=(NeuronBP)neurons[x];
			delta=(neuron.Output-targets[x])*tauxEchantillon;
			neuron.Error=delta;
			error+=(delta*delta);
			neuron = null;
		}
		return error/(targets.length<<1);
	}


	
	
	
	@Override
	public boolean Compatible(NeuralNetwork nn) {
		// Accepts any network, whatever its activations.
		return true;
	}

}
