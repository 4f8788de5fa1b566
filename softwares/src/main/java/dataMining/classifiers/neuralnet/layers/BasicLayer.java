/*
 * Base for layers laid out as feature maps of width by height neurons, held in one flat array and
 * linked to neighbouring layers. Linking a previous layer triggers BuildLayer, so a subclass
 * derives its size and connections from that layer at that moment. The counting methods and
 * Informations together produce the text that toString returns.
 */
package dataMining.classifiers.neuralnet.layers;

import dataMining.classifiers.neuralnet.neurons.BasicNeuron;

import java.io.IOException;

public abstract class BasicLayer 
{
	protected BasicNeuron[] neurons = null;
	protected int nbfeaturesmaps;
	protected int width;
	protected int height;
	protected BasicLayer previouslayer;
	protected BasicLayer nextlayer;
	
	/**
	 * All three sizes must be positive; subclasses may overwrite them later in BuildLayer.
	 */
	public BasicLayer(int nbfeaturesmaps, int width, int height) 
	{
		if(nbfeaturesmaps<=0)
			throw new IllegalArgumentException("nbfeaturesmaps <= 0.");
		if(width<=0)
			throw new IllegalArgumentException("width <= 0.");
		if(height<=0)
			throw new IllegalArgumentException("height <= 0.");
		this.nbfeaturesmaps=nbfeaturesmaps;
		this.width=width;
		this.height=height;
	}
	
	protected abstract void BuildLayer();
	public abstract BasicNeuron NeuronSample();
	/**
	 * The link is stored before BuildLayer runs because building reads the previous layer.
	 */
	public void PreviousLayer(BasicLayer layer) {previouslayer=layer; BuildLayer();}
	/**
	 * Only records the link; nothing is rebuilt.
	 */
	public void NextLayer(BasicLayer layer) {nextlayer=layer;}
	public int Width() {return width;}
	public int Height() {return height;}
	public int nbFeaturesMaps() {return nbfeaturesmaps;}	
	public BasicNeuron[] Neurons() {return neurons;}

	
	
	public abstract BasicLayer CleanedInstance();
	public abstract void CopyInstance(BasicLayer layer);
	public abstract BasicLayer Instance();
	
	
	

	
	
	public abstract int nbWeights();
	public abstract int nbConnexions();	
	public abstract int nbConnexionsReal();	
	
	
	
	
	
	public void Informations(Appendable out) throws IOException
	{
		out.append(getClass().getName()).append("\n");
		// Needs at least one neuron, because neurons[0] is read.
		out.append("Neuron: ").append(neurons[0].getClass().getName()).append("\n");
		out.append("Combination: null\n");
		out.append("Activation: null\n");
		out.append(String.valueOf(nbWeights())).append(" weight(s)\n");
		out.append(String.valueOf(nbConnexionsReal())).append(" real connexion(s)\n");
		out.append(String.valueOf(nbConnexions())).append(" connexion(s)\n");
		out.append("Output: ").append(String.valueOf(nbfeaturesmaps)).append(" feature(s) map, of dimensions ");
		out.append(String.valueOf(width)).append(" x ").append(String.valueOf(height)).append("\n");
	}
	
	
	public String toString()
	{
		StringBuilder sb=new StringBuilder(1000);
		// StringBuilder's append does not throw IOException, so the catch is not expected to run.
		try {Informations(sb);} catch (IOException e) {e.printStackTrace();}
		return sb.toString();
	}
	
}
