/*
 * Half sum-of-squares loss: each Compute overload stores the scaled difference between output and
 * target as the neuron's Error, then returns half the sum of those squared differences.
 */
package dataMining.classifiers.neuralnet.functions;

import dataMining.classifiers.neuralnet.NeuralNetwork;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBP;

public class RBF implements LossFunction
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
		// The sum is not averaged over outputs; e.g. output 0.7, target 1 and rate 1 give delta
		// -0.3, a sum of 0.09 and a result of 0.045.
		return error/2.0;
	}

	
	//spécifique aux neuronBP
	@Override
	public float Compute(Neuron[] neurons, float[] targets, float tauxEchantillon)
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
		return error/2.0f;
	}



	
	@Override
	public boolean Compatible(NeuralNetwork nn) {
		// Accepts any network, whatever its activations.
		return true;
	}

}
