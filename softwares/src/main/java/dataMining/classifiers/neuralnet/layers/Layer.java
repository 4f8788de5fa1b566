/*
 * Adds the pieces that computing layers share: a combination function, a one-dimensional
 * activation, a virtual-bias flag and a cache of outputs. Subclasses fill the neurons array and
 * implement Compute. Predictions then reads the outputs back, and Informations names the
 * combination and activation instead of printing null.
 */
package dataMining.classifiers.neuralnet.layers;

import dataMining.classifiers.neuralnet.neurons.SimpleNeuron;

import java.io.IOException;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

public abstract class Layer extends BasicLayer
{
	/**
	 * Hides BasicLayer's field of the same name; code here and in subclasses uses this one, and
	 * Neurons() is overridden to return it.
	 */
	protected SimpleNeuron[] neurons = null;
	protected float[] predictions = null;
	protected Function combination = null;
	protected Function1D activation = null;
	protected boolean addVirtualBias = false;
	
	
	public Layer(int nbfeaturesmaps, int width, int height, Function combination, Function1D activation, boolean addVirtualBias)
	{
		super(nbfeaturesmaps, width, height);
		this.activation=activation;
		this.combination=combination;		
		this.addVirtualBias=addVirtualBias;
	}
	
	
	public abstract void Compute();
	

	
	public SimpleNeuron[] Neurons() {return neurons;}
	
	/**
	 * The array is allocated on the first call and overwritten on later calls, so a returned array
	 * changes after the next call; its length stays at the neuron count seen the first time.
	 */
	public float[] Predictions()
	{
		if(predictions==null)
			predictions=new float[neurons.length];
		for(int x=0; x< neurons.length; x++)
			predictions[x]=neurons[x].Output;
		return predictions;
	}
	public Function1D Activation() {return activation;}
	public Function Combination() {return combination;}
	public boolean hasVirtualBias() {return addVirtualBias;}
	
	
	public void Informations(Appendable out) throws IOException
	{
		out.append(getClass().getName()).append("\n");
		out.append("Neuron: ").append(neurons[0].getClass().getName()).append("\n");
		out.append("Combination: ");
		if(combination==null)
			out.append("null\n");
		else
			out.append(combination.getClass().getName()).append(combination.hasConstant() ? " with bias\n" : "\n");
		out.append("Activation: ");
		if(activation==null)
			out.append("null\n");
		else
			out.append(activation.getClass().getName()).append("\n");
		out.append(String.valueOf(nbWeights())).append(" weight(s)\n");
		out.append(String.valueOf(nbConnexionsReal())).append(" real connexion(s)\n");
		out.append(String.valueOf(nbConnexions())).append(" connexion(s)\n");
		out.append("Output: ").append(String.valueOf(nbfeaturesmaps)).append(" feature(s) map, of dimensions ");
		out.append(String.valueOf(width)).append(" x ").append(String.valueOf(height)).append("\n");
	}	
	

}
