/*
 * Cross-entropy loss for sigmoid outputs: the float overload sets each output neuron's Error to
 * the loss gradient divided by the sigmoid slope, scales it by tauxEchantillon, and returns the
 * mean loss.
 */
package dataMining.classifiers.neuralnet.functions;

import dataMining.classifiers.neuralnet.NeuralNetwork;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBP;

import mathematics.functions.Sigmoid;

public class CrossEntropy implements LossFunction
{

	@Override
	public double Compute(Neuron[] neurons, double[] targets, double tauxEchantillon) 
	{throw new Error("");}


	@Override
	public float Compute(Neuron[] neurons, float[] targets,float tauxEchantillon)
	{
		float error=0;
		NeuronBP neuron;
		double output;
		for(int x=0; x< targets.length; x++)
		{
			neuron=(NeuronBP)neurons[x];
			output=neuron.Output;			
			// Dividing by output*(1-output) turns the gradient into an error term; e.g. output 0.8
			// and target 1 give -0.2/0.16 = -1.25 before scaling.
			neuron.Error=(float)((output-targets[x])/(output*(1-output))) * tauxEchantillon;
			// An output of exactly 0 or 1 makes one logarithm infinite.
			error -= (float)(targets[x]*Math.log(output) + (1-targets[x])*Math.log(1-output)) * tauxEchantillon;
			neuron = null;
		}
		return error/targets.length;
	}


	
	
	
	/**
	 * Accepted only when the last layer's sample neuron uses a Sigmoid activation.
	 */
	@Override
	public boolean Compatible(NeuralNetwork nn)
	{return ((Neuron)nn.LastAddedLayer().NeuronSample()).Activation instanceof Sigmoid;}

}
