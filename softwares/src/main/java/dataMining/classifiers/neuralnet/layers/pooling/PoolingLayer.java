package dataMining.classifiers.neuralnet.layers.pooling;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;
import dataMining.classifiers.neuralnet.neurons.NeuronPooling;

public class PoolingLayer extends SubSamplingLayer 
	{
	/**
	 * The neuron sample must be a pooling neuron here, while the base class accepts any
	 * SimpleNeuron.
	 */
	public PoolingLayer( int DelayX, int DelayY, int StepX, int StepY, NeuronPooling neuronsample )
		{
		super( DelayX, DelayY, StepX, StepY, neuronsample );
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
		
		// Each window must fit inside the previous map. Otherwise the width would come out as zero
		// or negative and the window reads would run past the map.
		if( prevwidth < DelayX ) 
			throw new IllegalArgumentException( "Previous layer characteristic width < DelayX." );
		 // Width of the layer:
		width = ( ( prevwidth - DelayX ) / StepX ) + 1;
		
		// The same rule applies along the height, with DelayY.
		if( prevheight < DelayY ) 
			throw new IllegalArgumentException( "Previous layer characteristic height < DelayY." );
		// Height of the layer:
		height = ( ( prevheight - DelayY ) / StepY ) + 1;
		 // Number of features maps:
		nbfeaturesmaps = prevnbchar;
		 // Dimension:
		chardim = width * height;
		
		// The checks above together with Step >= 1 give width and height of at least 1, so this
		// test only guards the product.
		if( chardim == 0 ) throw new IllegalArgumentException( "Dimension equal to 0." );
		  
		// Building:
		
		 // Generate the neurons:
		neurons = neuronsample.Instances( prevnbchar * chardim );
		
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
					// The buffer is built from the previous layer's sample so that its runtime
					// array type matches the previous neurons. Backprop neurons cast their synapse
					// array to that type. Every slot is overwritten below.
					synapses = previouslayer.NeuronSample().Instances( DelayX * DelayY );
					possyn = 0;		// Reinitialize the synapse position.
					py = prevpos;		// Reset the previous y position.
					// The previous layer is read as contiguous row-major maps. The window origin
					// is m*prevchardim + y*StepY*prevwidth + x*StepX.
					for( int dy = 0; dy < DelayY; dy++ )
						{
						p = py;		// Reset the previous x position.
						for( int dx = 0; dx < DelayX; dx++ )
							synapses[possyn++] = prevneurons[p++];		// Set synapse and increase x.
						py += prevwidth;		// Increase y.
						}
					neurons[pos++].Synapses( synapses );		// Set the neurons synapses.
					synapses = null;		// Clean the synapse buffer.
					prevpos += StepX;		// Shift by the step along the width.
					}
				prevy += previncy;		// Shift by Step * width along the height.
				}
			prevstartpos += prevchardim;		// Move to the next feature map.
			}
		}
	
	/** Returns a cleaned type instance of this layer, without any 
		learning parameter.
		Creates a new instance of a pooling subsampling layer, using:
		(NeuronPooling)((NeuronBackProp)NeuronSample()).NonTrainableInstance() 
		as neuron sample.
		@return a new unlinked (without any other layers) instance of 
			this layer, while all learning parameters are reinitialized. */
	@Override
	public BasicLayer CleanedInstance()
		{
		// The layer is rebuilt with the untrained counterpart of the current neuron class, for
		// example NeuronMaxBP becomes NeuronMax. This requires NeuronSample() to implement
		// NeuronBackProp.
		return new PoolingLayer( DelayX, DelayY, StepX, StepY, (NeuronPooling)((NeuronBackProp)NeuronSample()).NonTrainableInstance() );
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

		// Pooling neurons hold no weights, so after these checks nothing is copied.
		if( ns.length != this.neurons.length )
			throw new IllegalArgumentException( "The layer to copy does not have the same number of neurons." );

		// Only the first neuron is tested. The layer is assumed to hold a single neuron type.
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
		// NeuronSample() reads neurons[0], so this only works after BuildLayer has run.
		return new PoolingLayer( DelayX, DelayY, StepX, StepY, (NeuronPooling)NeuronSample() );
		}
	}
