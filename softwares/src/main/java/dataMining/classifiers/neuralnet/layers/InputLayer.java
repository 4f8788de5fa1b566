/*
 * First layer of a network: it owns plain neurons whose outputs are set directly from input
 * values. It has no weights or connections, and it copies itself by rebuilding from its
 * dimensions.
 */
package dataMining.classifiers.neuralnet.layers;

import dataMining.classifiers.neuralnet.neurons.BasicNeuron;

public class InputLayer extends BasicLayer
{
	public InputLayer(int nbfeaturesmaps, int width, int height) {
		super(nbfeaturesmaps, width, height);
		neurons = new BasicNeuron[nbfeaturesmaps*height*width];
		for(int x=0; x< neurons.length; x++)
			neurons[x] = new BasicNeuron();
	}

	@Override
	protected void BuildLayer() {}
	


	/**
	 * Values are copied in array order. The length and all three dimensions must match the
	 * layer's, or nothing is written.
	 */
	public void SetInputValues(float[] inputvalues, int nbfeaturesmaps, int width, int height)
	{		
		if(inputvalues.length!=neurons.length || this.nbfeaturesmaps!=nbfeaturesmaps || this.width!=width || this.height!=height)
			throw new IllegalArgumentException("Input dimensions does not match with layer dimensions.");		
		for(int x=0; x<inputvalues.length; x++)
			neurons[x].Output=inputvalues[x];
	}


	@Override
	public BasicNeuron NeuronSample() 
	{return neurons[0];}
	

	
	/**
	 * Takes a Layer, so it overloads rather than overrides the inherited method; a non-null
	 * argument is rejected and null does nothing.
	 */
	public void PreviousLayer(Layer layer)
	{
		if (layer!=null)
			throw new IllegalArgumentException("An InputLayer cannot have a previous layer (it is the first).");
	}


	@Override
	public int nbWeights() {return 0;}

	@Override
	public int nbConnexions() {return 0;}

	@Override
	public int nbConnexionsReal() {return 0;}

	@Override
	public BasicLayer CleanedInstance()
	{return new InputLayer(nbfeaturesmaps, width, height);}

	@Override
	public void CopyInstance(BasicLayer layer) {}

	@Override
	public BasicLayer Instance()
	{return CleanedInstance();}

	
	
	
}
