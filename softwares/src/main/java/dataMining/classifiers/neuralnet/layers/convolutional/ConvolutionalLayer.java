/*
 * Convolutional layer: each output map applies one shared set of weights to DelayX by DelayY
 * windows, set StepX and StepY apart, over the input maps that its connection row selects.
 * BuildLayer runs when the previous layer is linked; it sizes the output, creates neurons from the
 * sample neuron, gives each map one combination and wires each neuron's synapses to its window.
 * Compute then runs every neuron with a scratch buffer sized for its map's input count.
 */
package dataMining.classifiers.neuralnet.layers.convolutional;

import arrays.ArrayFeatures;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.layers.Layer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;
import dataMining.classifiers.neuralnet.neurons.SimpleNeuron;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

public class ConvolutionalLayer extends Layer
{
	/**
	 * Smallest and largest number of input maps that any output map reads; -1 until a connection
	 * table is known.
	 */
	protected int MinNumberFeaturesMap = -1;
	protected int MaxNumberFeaturesMap = -1;
	/**
	 * One row per output map and one column per input map; a nonzero entry connects them.
	 */
	protected byte[][] FeaturesMapConnexions = null;
	protected int[] nbfm=null;
	protected int chardim;
	protected int DelayX;
	protected int DelayY;
	protected int StepX;
	protected int StepY;
	protected Neuron sampleneuron = null;
	/**
	 * Scratch arrays indexed by input-map count, each count*DelayX*DelayY long; entries below the
	 * minimum stay null.
	 */
	protected float[][] buffer = null;
	
	protected final int IMPOSED = -1;
	protected final int CYCLING = -2;
	protected final int RANDOM = -3;
	protected final int FULL = -4;
	protected int ConnexionsMode = 0;
	
	protected ArrayFeatures AF = new ArrayFeatures();
	
	
	public ConvolutionalLayer(byte[][] FeaturesMapConnexions, int DelayX, int DelayY, int StepX, int StepY, Function combination, Function1D activation, Neuron sampleneuron)
	{
		// Sizes of 1 pass the parent's checks; BuildLayer recomputes width, height and map count
		// from the previous layer.
		super(1, 1, 1, combination, activation, false);
		if(DelayX<1)
			throw new IllegalArgumentException("DelayX < 1.");
		if(DelayY<1)
			throw new IllegalArgumentException("DelayY < 1.");
		if(StepX<1)
			throw new IllegalArgumentException("StepX < 1.");
		if(StepY<1)
			throw new IllegalArgumentException("StepY < 1.");
		this.FeaturesMapConnexions=FeaturesMapConnexions;
		this.DelayX=DelayX;
		this.DelayY=DelayY;
		this.StepX=StepX;
		this.StepY=StepY;
		this.sampleneuron=sampleneuron;
		if(FeaturesMapConnexions!=null)
		{
			nbfm=new int[FeaturesMapConnexions.length];
			for(int i=0; i<nbfm.length; i++)
				nbfm[i]=(int)AF.Integral(FeaturesMapConnexions[i]);
			MinNumberFeaturesMap=AF.Minimum(nbfm);
			MaxNumberFeaturesMap=AF.Maximum(nbfm);
		}
		ConnexionsMode=IMPOSED;
	}
	

	
	
	@Override
	protected void BuildLayer()
	{
		int x,y,i,pos,pos1,prevwidth,prevheight;
		int dx,dy,posyn,conf;
		int prevstartx,prevstartpos,prevstarty;
		int prevstartposX,prevstartposY;
		int prevchardim,prevnbchar;
		byte[] connexions;
		BasicNeuron[] prevneurons;
		BasicNeuron[] synapses;

		if ((ConnexionsMode==IMPOSED && FeaturesMapConnexions==null) || MinNumberFeaturesMap<=0)
			throw new IllegalArgumentException("The features map connexions array cannot be null.");
		switch (ConnexionsMode)
		{
			case FULL:
			case RANDOM:
			case CYCLING:
			case IMPOSED:
				prevwidth=previouslayer.Width();
				prevheight=previouslayer.Height();
				prevchardim=prevwidth*prevheight;
				prevnbchar=previouslayer.nbFeaturesMaps();
				if(prevnbchar<MaxNumberFeaturesMap)
					throw new IllegalArgumentException("MaxNumberFeaturesMap greatter than the features map number.");
				if(previouslayer.Width()<DelayX) throw new IllegalArgumentException("Previous layer characteristic width < DelayX.");
				// E.g. a previous width of 28 with DelayX 5 gives 24 positions at StepX 1, and
				// 23/2+1 = 12 positions at StepX 2.
				width=(previouslayer.Width()-DelayX)/StepX+1;
				if(previouslayer.Height()<DelayY) throw new IllegalArgumentException("Previous layer characteristic height < DelayY.");
				height=(previouslayer.Height()-DelayY)/StepY+1;
				chardim=width*height;
				if(chardim==0) throw new IllegalArgumentException("Dimension equal to 0.");
				nbfeaturesmaps=FeaturesMapConnexions.length;
				// Neurons are ordered by output map, then row, then column.
				neurons=sampleneuron.Instances(nbfeaturesmaps*chardim);
				nbfm=new int[FeaturesMapConnexions.length];
				
				for(i=0; i<nbfm.length; i++)
					nbfm[i]=(int)AF.Integral(FeaturesMapConnexions[i]);
				// Sized max+1 so that a count indexes its buffer directly.
				buffer=new float[MaxNumberFeaturesMap+1][];
				for(i=MinNumberFeaturesMap; i<=MaxNumberFeaturesMap; i++)
					buffer[i]=new float[i*DelayX*DelayY];
				
				
				
				pos=0;
				// All positions of a map share one combination built on one weight array, which
				// ties their weights together.
				for(i=0; i<nbfeaturesmaps; i++)
				{
					float[] weights=new float[nbfm[i]*DelayX*DelayY];
					Function comb=combination.Instance(weights);
					for(y=0; y<height; y++)
						for(x=0; x<width; x++,pos++)
						{
							((Neuron)neurons[pos]).Combination=comb;
							((Neuron)neurons[pos]).Activation=activation;
						}
					comb=null;
				}
				prevneurons=previouslayer.Neurons();
				pos1=0;
				for(conf=0; conf<FeaturesMapConnexions.length; conf++)
				{
					connexions=FeaturesMapConnexions[conf];
					for(y=0,prevstarty=0; y<height; y++,prevstarty+=StepY)
						for(x=0,prevstartx=0; x<width; x++,prevstartx+=StepX)
						{

							// Sized by the combination's Dimension; the loops below fill
							// nbfm[conf]*DelayX*DelayY slots in input-map, row, column order.
							synapses=previouslayer.NeuronSample().Instances(((Neuron)neurons[pos1]).Combination.Dimension());				
							for(i=0,prevstartpos=0,posyn=0; i<prevnbchar; i++,prevstartpos+=prevchardim)
								if(connexions[i]!=0)
									for(prevstartposY=prevstartpos+prevstarty*prevwidth+prevstartx,dy=0; dy<DelayY; dy++,prevstartposY+=prevwidth)
										for(prevstartposX=prevstartposY,dx=0; dx<DelayX; dx++)
											synapses[posyn++]=prevneurons[prevstartposX+dx];

							neurons[pos1++].Synapses(synapses);				
							synapses=null;
						}
					connexions=null;
				}
				prevneurons=null;
				break;
			default:
				throw new IllegalArgumentException("Default: Unknow connexion type. MUST NOT OCCURED!");
		}
		
		
	}
	

	
	
	
	@Override
	public void Compute()
	{
		int x,y,i,pos;
		float[] buf;
		pos=0;
		for(i=0; i<nbfeaturesmaps; i++)
		{
			// Every map with the same input count reuses one buffer, so Compute calls on a layer
			// must not overlap.
			buf=buffer[nbfm[i]];
			for(y=0; y<height; y++)
				for(x=0; x<width; x++)
					neurons[pos++].Compute(buf, false);
			buf=null;
		}
	}
	

	
	@Override
	public BasicNeuron NeuronSample() 
	{return neurons[0];}

	

	
	
	/**
	 * The sample neuron must be a NeuronBackProp; the returned layer shares the connection table
	 * and stays unbuilt until it is linked to a previous layer.
	 */
	@Override
	public BasicLayer CleanedInstance()
	{return new ConvolutionalLayer(FeaturesMapConnexions, DelayX, DelayY, StepX, StepY, combination, activation, (Neuron)((NeuronBackProp)NeuronSample()).NonTrainableInstance());}
	
	
	/**
	 * A map's neurons share one combination, so its coefficients are written once per position,
	 * each time with the same values.
	 */
	@Override
	public void CopyInstance(BasicLayer layer)
	{
		BasicNeuron[] ns;
		ns=layer.Neurons();		
		if(!(layer instanceof ConvolutionalLayer))
			throw new IllegalArgumentException("The same layer type is required.");		
		if (ns.length != neurons.length)
			throw new IllegalArgumentException("The layer to copy does not have the same number of neurons.");				
		if(!(ns[0] instanceof Neuron))
			throw new IllegalArgumentException("The layer to copy does not contain Neuron instances.");
		Neuron sourceneuron, targetneuron;
		for(int n = 0; n < ns.length; n++)
		{
			sourceneuron=(Neuron)ns[n];
			targetneuron=(Neuron)neurons[n];
			targetneuron.Activation.setCoefficients(sourceneuron.Activation.getCoefficients((float[])null));
			targetneuron.Combination.setCoefficients(sourceneuron.Combination.getCoefficients((float[])null));
			targetneuron=null;
			sourceneuron=null;
		}
		ns=null;
	}
	
	
	@Override
	public BasicLayer Instance()
	{return new ConvolutionalLayer(FeaturesMapConnexions, DelayX, DelayY, StepX, StepY, combination, activation, (Neuron)NeuronSample());}
	
	
	
	
	
	
	public int StepX() {return StepX;}
	public int StepY() {return StepY;}
	public int DelayX() {return DelayX;}
	public int DelayY() {return DelayY;}
	
	
	
	
	
	
	
	
	
	@Override
	public int nbWeights()
	{
		int nb,i;
		nb=0;
		// Steps by chardim to read one neuron per map, because each map's neurons share a
		// combination; e.g. 6 maps with Dimension 26 give 156.
		for(i=0; i<neurons.length; i+=chardim)
			nb+=((Neuron)neurons[i]).Combination.Dimension();
		return nb;
	}

	@Override
	public int nbConnexionsReal()
	{
		int nb;
		// A constant term is not counted as a connection, so one is subtracted per neuron when the
		// combination has one.
		int delta=combination.hasConstant() ? -1 : 0;
		nb=0;
		for(SimpleNeuron neuron : neurons)
			nb+=((Neuron)neuron).Combination.Dimension()+delta;
		return nb;
	}

	@Override
	public int nbConnexions()
	{
		int nb=0;
		for(SimpleNeuron neuron : neurons)
			nb+=((Neuron)neuron).Combination.Dimension();
		return nb;
	}
	
	
	public byte[][] FeaturesMapConnexions() {return FeaturesMapConnexions;}
	
	
}
