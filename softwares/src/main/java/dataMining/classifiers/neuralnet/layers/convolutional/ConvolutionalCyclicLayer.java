/*
 * Convolutional layer whose connection table is generated from the previous layer. Each output map
 * reads a run of consecutive input maps, wrapping around, for every run length from the minimum to
 * the maximum and every starting map.
 */
package dataMining.classifiers.neuralnet.layers.convolutional;

import arrays.ArrayOperations;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.Neuron;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

public class ConvolutionalCyclicLayer extends ConvolutionalLayer
{
	public ConvolutionalCyclicLayer(int MinNumberFeaturesMap, int MaxNumberFeaturesMap, int DelayX, int DelayY, int StepX, int StepY,
			Function Combination, Function1D Activation, Neuron sampleneuron)
	{
		// Null connexions leave the parent's counts unset; they are assigned here after
		// validation.
		super(null, DelayX, DelayY, StepX, StepY, Combination, Activation, sampleneuron);
		if(MinNumberFeaturesMap<1)
			throw new IllegalArgumentException("MinNumberFeaturesMap < 1.");
		if(MaxNumberFeaturesMap<MinNumberFeaturesMap)
			throw new IllegalArgumentException("MaxNumberFeaturesMap < MinNumberFeaturesMap.");
		this.MinNumberFeaturesMap=MinNumberFeaturesMap;
		this.MaxNumberFeaturesMap=MaxNumberFeaturesMap;
		this.ConnexionsMode=CYCLING;
	}
	

	
	@Override
	public void PreviousLayer(BasicLayer layer)
	{
		previouslayer=layer;
		int x,y,i,pos,prevnbchar;
		prevnbchar=previouslayer.nbFeaturesMaps();
		FeaturesMapConnexions=new byte[(MaxNumberFeaturesMap-MinNumberFeaturesMap+1)*prevnbchar][prevnbchar];
		ArrayOperations.Fill(FeaturesMapConnexions, (byte)0);
		pos=0;
		// There are (max-min+1)*prevnbchar rows; e.g. 3 input maps with min=max=2 give rows {0,1},
		// {1,2} and {2,0}.
		for(y=MinNumberFeaturesMap; y<=MaxNumberFeaturesMap; y++)
			for(x=0; x<prevnbchar; x++,pos++)
				for(i=0; i<y; i++)
					FeaturesMapConnexions[pos][(x+i)%prevnbchar]=1;
		// Building needs the finished table, so it runs last.
		BuildLayer();
	}
	
	
	/**
	 * Gives an unlinked copy that shares the same functions and sample neuron.
	 */
	@Override
	public BasicLayer Instance()
	{return new ConvolutionalCyclicLayer(MinNumberFeaturesMap, MaxNumberFeaturesMap, DelayX, DelayY, StepX, StepY, combination, activation, (Neuron)NeuronSample());}

}
