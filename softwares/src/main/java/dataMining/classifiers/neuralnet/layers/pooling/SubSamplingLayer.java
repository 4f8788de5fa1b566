package dataMining.classifiers.neuralnet.layers.pooling;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.layers.Layer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;
import dataMining.classifiers.neuralnet.neurons.NeuronPooling;
import dataMining.classifiers.neuralnet.neurons.SimpleNeuron;

public class SubSamplingLayer extends Layer {
	
	protected int DelayX;		// X delay of the kernel.
	protected int DelayY;	// Y delay of the kernel.
	/**
	 * The step is the offset between neighbouring windows. A step smaller than the delay makes the
	 * windows overlap.
	 */
	protected int StepX;		// Step between plans (gridded plan).
	protected int StepY;		// Step between plans (gridded plan).
	protected int prevwidth;		// Previous layer width.
	protected int prevheight;	// Previous layer height.
	protected int prevnbchar;	// Previous layer features maps count.
	protected int prevchardim;	// Previous layer dimension.
	protected int chardim;		// Layer dimension.
	/**
	 * This equals prevwidth*StepY, the index jump from one output row's window origin to the next.
	 */
	protected int previncy;		// Previous line starting position increase.
	
	protected SimpleNeuron neuronsample = null;
	
	
	/** Constructor.
		Create a new subsampling layer. 
		@param DelayX neurons delay along the width.
		@param DelayY neurons delay along the height.
		@param StepX neurons step along the 
			layer width (1 means superposition).
		@param StepY neurons step along the 
			layer height (1 means superposition).
		@param neuronsample pattern neuron instance of the layer. */
	public SubSamplingLayer( int DelayX, int DelayY, int StepX, int StepY, SimpleNeuron neuronsample ) {
		// The size passed to super is only a placeholder. BuildLayer recomputes width, height and
		// map count from the previous layer.
		super( 1, 1, 1, null, null, false );
		// Zero or negative sizes are rejected here. Together with the checks in BuildLayer, this
		// keeps the output dimensions positive.
		if( DelayX < 1 ) {
			throw new IllegalArgumentException( "DelayX < 1." );
		}
		if( DelayY < 1 ) {
			throw new IllegalArgumentException( "DelayY < 1." );
		}
		if( StepX < 1 ) {
			throw new IllegalArgumentException( "StepX < 1" );
		}
		if( StepY < 1 ) {
			throw new IllegalArgumentException( "StepY < 1" );
		}
		this.DelayX = DelayX;
		this.DelayY = DelayY;
		this.StepX = StepX;
		this.StepY = StepY;
		this.neuronsample = neuronsample;
	}
	
	@Override
	protected void BuildLayer()
		{
		// Definitions:
		
		prevwidth = previouslayer.Width();		// Previous layer width.
		prevheight = previouslayer.Height();	// Previous layer height.
		prevnbchar = previouslayer.nbFeaturesMaps();	// Previous layer features maps count.
		prevchardim = prevwidth * prevheight;	// Previous layer dimension.
		previncy = prevwidth * StepY;	// Previous line starting position increase.
		int prevstartpos;	// Previous feature map starting position.
		int prevy;		// Previous line starting position.
		int prevpos;	// Previous position.
		int py;			// Previous y position.
		int p;			// Previous x position.
		int possyn;		// Synapse position.
		int pos;		// (Basic) Neuron position on the layer.
		
		if( prevwidth < DelayX ) 
			throw new IllegalArgumentException( "Previous layer characteristic width < DelayX." );
		 // Width of the layer:
		width = ( ( prevwidth - DelayX ) / StepX ) + 1;
		
		if( prevheight < DelayY ) 
			throw new IllegalArgumentException( "Previous layer characteristic height < DelayY." );
		// Height of the layer:
		height = ( ( prevheight - DelayY ) / StepY ) + 1;
		 // Number of features maps:
		nbfeaturesmaps = prevnbchar;
		 // Dimension:
		chardim = width * height;
		
		if( chardim == 0 ) throw new IllegalArgumentException( "Dimension equal to 0." );
		  
		// Building:
		
		 // Generate the neurons:
		neurons = new SimpleNeuron[prevnbchar * chardim];
		// The neurons are cloned from the sample, so they all share its class. Their synapses are
		// set below.
		for( int i = 0; i < neurons.length; i++ ) neurons[i] = neuronsample.Instance();
		
		BasicNeuron[] prevneurons = previouslayer.Neurons();	// Previous neurons shortcut.
		BasicNeuron[] synapses;	// Synapse buffer.
		
		pos = 0;		// (Basic) Neuron counter.
		prevstartpos = 0;		// Reset the previous feature map starting position.
		for( int m = 0; m < nbfeaturesmaps; m++ )
			{
			prevy = prevstartpos;	// Reset the previous line starting position to the feature map starting position.
			for( int y = 0; y < height; y++ )
				{
				prevpos = prevy;	// Reset the previous position to the line starting position.
				for( int x = 0; x < width; x++ )
					{
					// This plain BasicNeuron[] array cannot be cast to NeuronBackProp[]. Neurons
					// that make that cast need the PoolingLayer build instead.
					synapses = new BasicNeuron[DelayX * DelayY];
					possyn = 0;		// Reinitialize the synapse position.
					py = prevpos;		// Reset the previous y position.
					for( int dy = 0; dy < DelayY; dy++ )
						{
						p = py;		// Reset the previous x position.
						for( int dx = 0; dx < DelayX; dx++ )
							synapses[possyn++] = prevneurons[p++];		// Set synapse and increase x.
						py += prevwidth;		// Increase y.
						}
					// The neurons are filled in map, row, column order. This matches the layout
					// the previous layer uses.
					neurons[pos++].Synapses( synapses );		// Set the neurons synapses.
					synapses = null;		// Clean the synapse buffer.
					prevpos += StepX;		// Shift by the step along the width.
					}
				prevy += previncy;		// Shift by Step * width along the height.
				}
			prevstartpos += prevchardim;		// Move to the next feature map.
			}
		}
	
	@Override
	public void Compute()
		{
		// A null buffer is passed, so the neurons here must not use it. NeuronSimple writes its
		// inputs into that buffer.
		for( int x = 0; x < neurons.length; x++ )
			{
			neurons[x].Compute( null, false );
			}
		}
	
	/** Get a sample neuron instance of the neurons used in this layer. */
	@Override
	public BasicNeuron NeuronSample()
		{
		// This is only valid after BuildLayer. Before that, neurons has not been filled by this
		// class.
		return neurons[0];
		}
	
	/** Returns a cleaned type instance of this layer, without any 
		learning parameter.
		Creates a new instance of a subsampling layer, using the least learned 
		informations from NeuronSample(), but still transfering the setting 
		informations.
		@return a new unlinked (without any other layers) instance of 
			this layer, while all learning parameters are reinitialized. */
	@Override
	public BasicLayer CleanedInstance()
		{
		return new SubSamplingLayer( DelayX, DelayY, StepX, StepY, ((NeuronBackProp)NeuronSample()).NonTrainableInstance() );
		}
	
	/** Copy the learned information of a layer onto this one, but does not copy other information:
		output transformation, parent, previous and next layers. 
		Check for the compatibility, then prepare the copy of the neurons output. */
	@Override
	public void CopyInstance( BasicLayer layer )
		{
		// Preparation:

		BasicNeuron[] ns = layer.Neurons();	// Parent neurons shortcut.

		// Check:

		if( layer.getClass() != this.getClass() )
			throw new IllegalArgumentException( "The same layer type is required." );

		if( ns.length != this.neurons.length )
			throw new IllegalArgumentException( "The layer to copy does not have the same number of neurons." );

		if( !(ns[0] instanceof NeuronPooling) )
			throw new IllegalArgumentException( "The layer to copy does not contain NeuronPooling instances." );

		// Finishing the copy:

		ns = null;
		}
	
	/** Gives a new instance of this layer.
		Give a new equivalent instance of this layer, using the same types 
		of individual layer feature map. */
	@Override
	public BasicLayer Instance()
		{		
		return new SubSamplingLayer( DelayX, DelayY, StepX, StepY, (SimpleNeuron)NeuronSample() );
		}
	
	@Override
	public int nbWeights()
		{
		// Subsampling has no trainable weights. Connections are still counted below.
		return 0;
		}
	
	@Override
	public int nbConnexionsReal()
		{
		// Each neuron reads DelayX*DelayY inputs. Example: 18 neurons with a 2x2 window give 72
		// connections.
		return DelayX * DelayY * neurons.length;
		}
	
	@Override
	public int nbConnexions()
		{
		return nbConnexionsReal();
		}
	}
