/*
 * Convolutional layer in which every output map reads every map of the previous layer. Its
 * connection table is therefore all ones, and it is built once the previous layer is known.
 */
package dataMining.classifiers.neuralnet.layers.convolutional;

import arrays.ArrayOperations;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.Neuron;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

public class ConvolutionalFullLayer extends ConvolutionalLayer
{	
	
	public ConvolutionalFullLayer(int nbCharacteristics, int DelayX, int DelayY, int StepX, int StepY, Function combination, Function1D activation, Neuron sampleneuron)
	{
		super(null, DelayX, DelayY, StepX, StepY, combination, activation, sampleneuron);
		// BuildLayer later sets the map count from the table's row count, which equals this value.
		nbfeaturesmaps=nbCharacteristics;	
		ConnexionsMode=FULL;
	}
	
	
	
	@Override
	public void PreviousLayer(BasicLayer layer) {
		previouslayer=layer;
		// Each output map reads all input maps.
		MinNumberFeaturesMap = MaxNumberFeaturesMap = previouslayer.nbFeaturesMaps();
		FeaturesMapConnexions=new byte[nbfeaturesmaps][MaxNumberFeaturesMap];
		ArrayOperations.Fill(FeaturesMapConnexions, (byte)1);
		BuildLayer();
	}
	
	
	@Override
	public BasicLayer Instance()
	{return new ConvolutionalFullLayer(nbfeaturesmaps, DelayX, DelayY, StepX, StepY, combination, activation, (Neuron)NeuronSample());}	

}
