/*
 * Contract for loss functions: Compute takes output neurons, targets and a scaling rate and
 * returns a loss, and Compatible tells whether the loss suits a given network.
 */
package dataMining.classifiers.neuralnet.functions;

import dataMining.classifiers.neuralnet.NeuralNetwork;
import dataMining.classifiers.neuralnet.neurons.Neuron;

public interface LossFunction
{
	
	public double Compute(Neuron[] neurones, double[] sorties, double tauxEchantillon);
	public float Compute(Neuron[] neurones, float[] sorties, float tauxEchantillon);
	public boolean Compatible(NeuralNetwork nn);

}
