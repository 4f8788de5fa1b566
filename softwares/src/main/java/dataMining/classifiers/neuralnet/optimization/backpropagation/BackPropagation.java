package dataMining.classifiers.neuralnet.optimization.backpropagation;

import arrays.ArrayArithmetic;

import dataMining.classifiers.neuralnet.NeuralNetwork;
import dataMining.classifiers.neuralnet.functions.LossFunction;
import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.layers.InputLayer;
import dataMining.classifiers.neuralnet.layers.Layer;
import dataMining.classifiers.neuralnet.layers.convolutional.ConvolutionalLayer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.FullyConnectedLayer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.OutputLayer;
import dataMining.classifiers.neuralnet.layers.pooling.PoolingLayer;
import dataMining.classifiers.neuralnet.layers.pooling.SubSamplingLayer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBP;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;
import dataMining.classifiers.neuralnet.neurons.NeuronBackPropWeightsSharing;
import dataMining.classifiers.neuralnet.neurons.SimpleNeuron;
import dataMining.classifiers.neuralnet.optimization.NeuralNetworkTrainer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import mathematics.functions.Differentiable;

/**
 * Class implementing the back propagation algorithm to optimize a neural
 * network.
 * 
 * @see NeuralNetwork
 * @see NeuralNetworkTrainer
 * @see LossFunction
 * @see NeuronBackProp
 * @see GradientBP
 * @see Differentiable
 * 
 */
public class BackPropagation implements NeuralNetworkTrainer
{
	// ------------------------ CONSTANTS FIELDS --------------------------
	/**
	 * Manage only by the outputs convergence.
	 * 
	 * @see NeuralNetworkTrainer#EpochOver(boolean)
	 */
	public static final int OUTPUTS_CONVERGENCE = -1;
	/**
	 * Manage only by the weights convergence.
	 * 
	 * @see NeuralNetworkTrainer#EpochOver(boolean)
	 */
	public static final int WEIGHTS_CONVERGENCE = -2;
	/**
	 * Manage by the outputs and weights convergences.
	 * 
	 * @see NeuralNetworkTrainer#EpochOver(boolean)
	 */
	public static final int BOTH_CONVERGENCES = -3;
	/**
	 * Use the EpochOver function redefined into the subclass.
	 */
	public static final int REDEFINED_CONVERGENCE = -4;
	
	// -------------------------- MEMBER FIELDS ---------------------------
	/**
	 * The type of convergence management.
	 */
	protected int Convergence = BOTH_CONVERGENCES;
	
	/**
	 * The neural network linked with this algorithm.
	 */
	protected NeuralNetwork neuralnet = null;
	/**
	 * The list of linked layers into the linked neural network.
	 */
	protected List<BasicLayer> Layers = null;
	/**
	 * The input layer into the linked neural network.
	 */
	protected InputLayer inputlayer = null;
	/**
	 * The output layer into the linked neural network.
	 */
	protected OutputLayer outputlayer = null;
	
	/**
	 * The loss function used to compute the error at the output layer level.
	 */
	protected LossFunction Loss = null;
	
	/**
	 * The number of the current epoch.
	 */
	protected int EpochCounter = -1;
	/**
	 * The maximum epochs number.
	 */
	protected int MaxEpoch;
	/**
	 * In { x | 0 &lt; x &lt;= 1 }, the learning rate parameter.
	 */
	protected float LearningRate = .1f;
	
	/**
	 * In ]0,1], the safety parameter.
	 */
	protected float safety = .75f;
	
	/**
	 * Gradient array used during the computation update of weights optimization
	 * into the convolutive layers.
	 */
	protected float[] convgrad = null;
	
	/**
	 * The error computed since the last epoch call.
	 */
	protected float CurrentOutputError;
	/**
	 * The current output error.
	 */
	protected float OutputError;
	/**
	 * The last output error.
	 */
	protected float LastOutputError;
	/**
	 * The current outputs convergence.
	 */
	protected float OutputConvergence;
	
	/**
	 * The total delta on weights changes since the last epoch call.
	 */
	protected float CurrentWeightsError;
	/**
	 * The current weights error.
	 */
	protected float WeightsError;
	/**
	 * The last weights error.
	 */
	protected float LastWeightsError;
	/**
	 * The current weights convergence.
	 */
	protected float WeightsConvergence;
	
	/**
	 * In { x | 0 &lt; x }, the convergence limit.
	 */
	protected float ConvergenceLimit;
	
	/**
	 * <code>true</code> if the StartTraining method is called; otherwise, <code>false</code> for
	 * non training.
	 */
	protected boolean isTraining = false;
	
	/**
	 * Manages the optimizations at the level of the weights.
	 */
	GradientBP gradbp = null;
	
	// --------------------------- CONSTRUCTORS ---------------------------
	/**
	 * Constructor for an instance of the class
	 * {@link dataMining.classifiers.neuralnet.optimization.backpropagation.BackPropagation
	 * BackPropagation}.
	 * 
	 * @param Loss The type of loss function to use.
	 * @param gradbp The method to optimize the weights correction induced by the
	 *            algorithm. Implementing this interface allow users to define and use
	 *            optimization methods like Momentum, NAG, RPROP, and so on.
	 */
	public BackPropagation(LossFunction Loss, GradientBP gradbp)
	{
		this.Loss = Loss;
		this.gradbp = gradbp;
	}
	
	/**
	 * Constructor for an instance of the class
	 * {@link dataMining.classifiers.neuralnet.optimization.backpropagation.BackPropagation
	 * BackPropagation}.
	 * 
	 * @param Loss The type of loss function to use.
	 * @param gradbp The method to optimize the weights correction induced by the
	 *            algorithm. Implementing this interface allow users to define and use
	 *            optimization methods like Momentum, NAG, RPROP, and so on.
	 * @param LearningRate In { x | 0 &lt; x &lt;= 1 }, the learning rate to
	 *            use by all the neurons (all layers considered).
	 * @param safety In ]0,1], the safety coefficient.
	 * @param ConvergenceLimit In { x | 0 &lt; x }, the convergence limit, at each epoch, for the
	 *            training algorithm to stop.
	 * @param MaxEpoch In { x | 0 &lt; x }, the maximum number of epochs allowed for the training to
	 *            stop.
	 * @param ConvergenceMode The method to check the convergence to compute at the end of each
	 *            epoch.
	 * @throws IllegalArgumentException If the given parameters are not valid.
	 */
	public BackPropagation(LossFunction Loss, GradientBP gradbp, float LearningRate,
			float safety, float ConvergenceLimit, int MaxEpoch, int ConvergenceMode)
	{
		// The setters validate each value and throw IllegalArgumentException before any field is
		// left half set.
		this(Loss,gradbp);
		
		LearningRate(LearningRate);
		Safety(safety);
		ConvergenceLimit(ConvergenceLimit);
		MaximumEpoch(MaxEpoch);
		// The mode is not validated here. An unknown value only surfaces at the first EpochOver,
		// through the default case of EpochOverActivateSafety.
		this.Convergence = ConvergenceMode;
	}
	
	// --------------------------- MEMBER METHODS ---------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void StartTraining()
	{
		EpochCounter = 0;
		
		CurrentOutputError = 0f;
		// Starting the previous errors at Float.MAX_VALUE makes the first epoch's convergence
		// hugely negative. For example, an error of 2.5 gives a convergence of about 2.5 - 3.4e38.
		// That value cannot pass the convergence limit, and because it is not positive it cannot
		// trigger the safety step.
		LastOutputError = Float.MAX_VALUE;
		OutputError = Float.MAX_VALUE;
		
		CurrentWeightsError = 0f;
		LastWeightsError = Float.MAX_VALUE;
		WeightsError = Float.MAX_VALUE;
		
		isTraining = true;
		
		NeuronBackProp neuron = null;
		BasicNeuron[] neurons = null;
		
		// Index 0 is the input layer, which has no weights to train.
		for (int i = 1; i < Layers.size(); i ++)
		{
			BasicLayer layer = Layers.get(i);
			neurons = layer.Neurons();
			
			// Only the first neuron is tested, so every neuron of a layer is assumed to share its
			// type.
			if (neurons[0] instanceof NeuronBackProp)
			{
				if (layer instanceof FullyConnectedLayer) // Full connected layers
				{
					for (int j = 0; j < neurons.length; j ++)
					{
						neuron = (NeuronBackProp) neurons[j];
						
						// Allocate must run before the fills, because the fills write into the
						// arrays it provides.
						neuron.Allocate(); // Allocate arrays only once
						
						Arrays.fill(neuron.LearningRates(),LearningRate);
						Arrays.fill(neuron.GradientsK1(),0f);
						Arrays.fill(neuron.GradientsK2(),0f);
						
						neuron = null;
					}
				}
				else if (layer instanceof ConvolutionalLayer) // Convolutive layers
				{
					int nbfm = layer.nbFeaturesMaps();
					int width = layer.Width();
					int height = layer.Height();
					int length = width*height;
					int pos = 0;
					NeuronBP n;
					
					// Neurons are stored feature map after feature map, width*height per map. With
					// 3 maps of 4x4, the first neuron of each map is at 0, 16 and 32. Only that
					// first neuron allocates and clears the arrays.
					for (int z = 0; z < nbfm; z++)
					{
						neuron = (NeuronBackProp) neurons[pos ++];
						neuron.Allocate(); // Allocate arrays only once
						
						Arrays.fill(neuron.LearningRates(),LearningRate);
						Arrays.fill(neuron.GradientsK1(),0f);
						Arrays.fill(neuron.GradientsK2(),0f);
						
						// The other neurons of the feature map share the arrays of the first one
						for (int j = 1; j < length; j++)
						{
							n = (NeuronBP) neurons[pos ++];
							n.LearningRates = neuron.LearningRates();
							n.GradientsK1 = neuron.GradientsK1();
							n.GradientsK2 = neuron.GradientsK2();
							
							n = null;
						}
					}
				}
			}
			
			neurons = null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void EpochOver(boolean verbose)
	{
		EpochOverBasic(verbose);
		// The safety step runs only when the watched error grew during the epoch. It then scales
		// every learning rate and momentum by safety, for example 0.1 * 0.75 = 0.075.
		if (EpochOverActivateSafety()) {
			EpochOverSafety();
		}
		
		// Increase counters.
		EpochCounter++;
		
		// Training stops when the summed absolute changes of the errors fall below the limit, or
		// when the epoch count is reached. The counter is incremented first, so with MaxEpoch = 10
		// training stops at the end of the 10th call.
		if ((Math.abs(OutputConvergence)+Math.abs(WeightsConvergence) < ConvergenceLimit)
			|| (MaxEpoch <= EpochCounter))
		{
			isTraining = false;
		}
	}
	
	/**
	 * Basic instructions executed once the epoch is over.
	 * 
	 * @param verbose Enable or disable the verbose display on the standard output.
	 */
	protected void EpochOverBasic(boolean verbose)
	{
		LastOutputError = OutputError;
		OutputError = CurrentOutputError;
		OutputConvergence = OutputError-LastOutputError;
		
		LastWeightsError = WeightsError;
		WeightsError = CurrentWeightsError;
		WeightsConvergence = WeightsError-LastWeightsError;
		
		// The accumulators restart so that the next epoch sums only its own samples.
		CurrentWeightsError = 0f;
		CurrentOutputError = 0f;
		
		if (verbose)
		{
			System.out.println("Epoch "+EpochCounter+" over.");
			System.out.println(" - Output:  error="+OutputError+",\t convergence="+OutputConvergence+";");
			System.out.println(" - Weights: error="+WeightsError+",\t convergence="+WeightsConvergence+";");
		}
	}
	
	/**
	 * Checks the convergence of the output layer and return <code>true</code> if the safety
	 * process can be applied; otherwise it returns <code>false</code>.
	 * 
	 * @return <code>true</code> if the safety process can be applied; otherwise it returns
	 *         <code>false</code>.
	 */
	protected boolean EpochOverActivateSafety()
	{
		boolean safetyon = false;
		
		switch (Convergence)
		{
			case REDEFINED_CONVERGENCE:
				// A subclass using this mode must override EpochOver without calling this method.
				throw new IllegalArgumentException("The EpochOver method must be redefined into the extended class.");

			case BOTH_CONVERGENCES:
				// The operator |= lets either growing error turn the safety step on.
				safetyon |= (0f < OutputConvergence);
				safetyon |= (0f < WeightsConvergence);
				break;
	
			case WEIGHTS_CONVERGENCE:
				safetyon |= (0f < WeightsConvergence);
				break;
	
			case OUTPUTS_CONVERGENCE:
				safetyon |= (0f < OutputConvergence);
				break;
	
			default:
				throw new IllegalArgumentException("Unknow convergence mode: "+Convergence);
		}
		
		return safetyon;
	}
	
	/**
	 * Executes all instruction related to the convergence managing.
	 */
	protected void EpochOverSafety()
	{
		for (int i = 1; i < Layers.size(); i++)
		{
			BasicNeuron[] neurons = Layers.get(i).Neurons();
			
			if (neurons[0] instanceof NeuronBackProp)
			{
				for (int j = 0; j < neurons.length; j ++)
				{
					((NeuronBackProp)neurons[j]).MultiplyLearningRates(safety);
				}
			}
			
			neurons = null;
		}
		
		gradbp.MultipyMomentums(safety);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void InitializeWeights()
	{
		// The Random is unseeded, so two initializations never give the same weights.
		Random rand = new Random();
		double sd;
		
		for (int l = 1; l < Layers.size(); l ++)
		{
			Layer layer = (Layer)Layers.get(l);
			SimpleNeuron[] neurons = layer.Neurons();
			int width = layer.Width(), height = layer.Height();
			
			if (layer instanceof FullyConnectedLayer) // Full connected layers
			{
				// The spread shrinks with the fan-in: a combination of dimension 100 gives sd =
				// 0.5/10 = 0.05.
				sd = .5/Math.sqrt(((Neuron)neurons[0]).Combination.Dimension());
				float[] weights;
				
				for (int x = 0, w; x < neurons.length; x ++)
				{
					// Nothing is written back afterwards, so the new weights take effect only
					// through the returned array itself.
					weights = ((Neuron)neurons[x]).Combination.getCoefficients((float[]) null);
					for (w = 0; w < weights.length; w ++)
					{
						weights[w] = (float) (rand.nextGaussian()*sd);
					}

					weights = null;
				}
			}
			else if (layer instanceof ConvolutionalLayer) // Convolutive layers
			{
				for (int pos = 0, ne, map = 0; map < layer.nbFeaturesMaps(); map ++)
				{
					// Only the first neuron of each map is initialized. The other neurons of the
					// map use the weights at that position.
					sd = .5/Math.sqrt(((Neuron)neurons[pos]).Combination.Dimension());
					float[] weights = ((Neuron)neurons[pos]).Combination.getCoefficients((float[]) null);
					for (ne = 0; ne < weights.length; ne ++)
					{
						weights[ne] = (float) (rand.nextGaussian()*sd);
					}
					// Skips the rest of the map so that pos lands on the first neuron of the next
					// map.
					pos += width*height;
				}
			}
			else if ((layer instanceof PoolingLayer) || (layer instanceof SubSamplingLayer)) // No
																								// initialization
																								// for
																								// Pooling
																								// layers
			{
				;
			}
			else throw new IllegalArgumentException("Layer "+l+", type not supported (yet).");
			
			layer = null;
			neurons = null;
		}
		
		rand = null; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void OptimizeWeights(float[] input, int nbfeaturesmap, int width, int height,
			float[] output, float weight) throws Exception
	{
		// StartTraining must have been called first, and EpochOver clears this flag once training
		// stops.
		if (!isTraining)
			throw new Exception("The NN is not currently training.");
		
		if (weight <= 0f)
			throw new IllegalArgumentException("weight <= 0f.");
		
		if (outputlayer.Neurons().length != output.length)
			throw new IllegalArgumentException("The given output does not match with the NN output layer: "+outputlayer.Neurons().length+" (NN) vs "+output.length+" (output).");
		
		// The order matters: the inputs are set, the outputs are computed, the errors are cleared,
		// and then the loss seeds the output errors before they are propagated backwards.
		inputlayer.SetInputValues(input, nbfeaturesmap, width, height);
		
		FeedForward();
		
		NeuronBackProp[] neurons = null;
		
		for (int i = 1; i < Layers.size(); i ++)
		{
			// This cast requires the layer's array to be created as NeuronBackProp[] or a subtype,
			// not just to hold such neurons.
			neurons = (NeuronBackProp[])Layers.get(i).Neurons();
			
			for (int j = 0; j < neurons.length; j ++)
			{
				neurons[j].ResetError();
			}
			
			neurons = null;
		}
		
		// The loss is summed over every sample until EpochOver moves it into OutputError.
		CurrentOutputError += Loss.Compute((Neuron[])outputlayer.Neurons(),output,weight);
		
		Layer layer;
		int l; boolean last = false;
		// Errors go from the output layer down to layer 1. Every layer's error is complete before
		// any weight changes in the next loop.
		for (l = Layers.size()-1; 0 < l; l --)
		{
			layer = (Layer)Layers.get(l);
			// Layer 1 is the one fed by the input layer, so its errors have no further layer to
			// reach.
			if (l == 1) last = true;
			
			if (layer instanceof FullyConnectedLayer) // Full connected layers
			{
				FullConnLERP(l, last);
			}
			else if (layer instanceof ConvolutionalLayer) // Convolutive layers
			{
				ConvLERP(l, last);
			}
			else if (layer instanceof PoolingLayer) // Pooling layers
			{
				PooLERP(l, last);
			}
			else if (layer instanceof SubSamplingLayer) // SubSampling layers
			{
				SubSampLERP(l, last);
			}
			else throw new IllegalArgumentException("Layer "+l+": type not supported (yet).");
			
			layer = null;
		}
		
		// The weight updates run in a separate pass, so the backward pass only ever saw the
		// weights used in the forward pass.
		for (l = Layers.size()-1; 0 < l; l --)
		{
			layer = (Layer)Layers.get(l);
			if (layer instanceof FullyConnectedLayer) // Full connected layers
			{
				FullConnLWU(l);
			}
			else if (layer instanceof ConvolutionalLayer) // Convolutive layers
			{
				ConvLWU(l);
			}
			else if ((layer instanceof PoolingLayer) || (layer instanceof SubSamplingLayer)) // Pooling
																								// layers
																								// and
																								// sub-sampling
																								// layers
			{
				;
			}
			else throw new IllegalArgumentException("Layer "+l+": type not supported (yet).");
			
			layer = null;
		}
	}
	
	/**
	 * FeedForwards the values at each layer.
	 */
	protected void FeedForward()
	{
		for (int i = 1; i < Layers.size(); i++)
			((Layer)Layers.get(i)).Compute();
	}
	
	/**
	 * Retropropagates the errors and updates the local errors of each neuron belonging to a fully
	 * connected layer.
	 * 
	 * @param layernum The layer number to process.
	 * @param last <code>true</code> for the first layer, for which no retropropagation of the
	 *            errors will be computed when using the sigmoid in the only neuron threshold;
	 *            otherwise, <code>false</code>.
	 * @throws Exception
	 */
	protected void FullConnLERP(int layernum, boolean last) throws Exception
	{
		Layer layer = (Layer)Layers.get(layernum);
		NeuronBackProp[] neurons = (NeuronBackProp[])layer.Neurons();
		
		for (int ne = 0; ne < neurons.length; ne ++)
			neurons[ne].RetropropagateError(last);
		
		layer = null;
		neurons = null;
	}
	
	/**
	 * Retropropagates the errors and updates the local errors of each neuron belonging to a
	 * convolutive layer.
	 * 
	 * @param layernum The layer number to process.
	 * @param last <code>true</code> for the first layer, for which no retropropagation of the
	 *            errors will be computed when using the sigmoid in the only neuron threshold;
	 *            otherwise, <code>false</code>.
	 * @throws Exception
	 */
	protected void ConvLERP(int layernum, boolean last) throws Exception
	{
		Layer layer = (Layer)Layers.get(layernum);
		NeuronBackProp[] neurons = (NeuronBackProp[])layer.Neurons();
		
		for (int ne = 0; ne < neurons.length; ne ++)
			neurons[ne].RetropropagateError(last);
		
		layer = null;
		neurons = null;
	}
	
	/**
	 * Retropropagates the errors and updates the local errors of each neuron belonging to a pooling
	 * layer.
	 * 
	 * @param layernum The layer number to process.
	 * @param last <code>true</code> for the first layer, for which no retropropagation of the
	 *            errors will be computed when using the sigmoid in the only neuron threshold;
	 *            otherwise, <code>false</code>.
	 * @throws Exception
	 */
	protected void PooLERP(int layernum, boolean last) throws Exception
	{
		// A pooling layer right after the input layer has no error to pass back and no weights, so
		// it is skipped.
		if (last) return; // Nothing to do
		
		Layer layer = (Layer)Layers.get(layernum);
		NeuronBackProp[] neurons = (NeuronBackProp[])layer.Neurons();
		
		for (int n = 0; n < neurons.length; n ++)
			neurons[n].RetropropagateError(last);
		
		neurons = null;
		layer = null;
	}
	
	/**
	 * Retropropagates the errors and updates the local errors of each neuron belonging to a
	 * sub-sampling layer.
	 * 
	 * @param layernum The layer number to process.
	 * @param last <code>true</code> for the first layer, for which no retropropagation of the
	 *            errors will be computed when using the sigmoid in the only neuron threshold;
	 *            otherwise, <code>false</code>.
	 * @throws Exception
	 */
	protected void SubSampLERP(int layernum, boolean last) throws Exception
	{
		throw new Error("Method not implemented (yet)");
	}
	
	/**
	 * Updates the weights at each. neuron belonging to a fully connected layer.
	 * 
	 * @param layernum The layer number to process.
	 */
	protected void FullConnLWU(int layernum)
	{
		Layer layer = (Layer)Layers.get(layernum);
		NeuronBackProp[] neurons = (NeuronBackProp[])layer.Neurons();
		
		for (int n = 0; n < neurons.length; n ++)
			CurrentWeightsError += neurons[n].UpdateWeights(gradbp);
		
		neurons = null;
		layer = null;
	}
	
	/**
	 * Updates the weights at each. neuron belonging to a convolutive layer.
	 * 
	 * @param layernum The layer number to process.
	 */
	protected void ConvLWU(int layernum)
	{
		Layer layer = (Layer)Layers.get(layernum);
		NeuronBackPropWeightsSharing[] neurons =
			(NeuronBackPropWeightsSharing[])layer.Neurons();
		int nbfeaturesmap = layer.nbFeaturesMaps();
		int width = layer.Width(), height = layer.Height(), length = width*height;
		int pos = 0;
		
		for (int y,x,z = 0; z < nbfeaturesmap; z ++)
		{
			// convgrad is shared across maps and sized to the largest map dimension, so it must be
			// cleared before each map accumulates.
			Arrays.fill(convgrad,0f);
			
			for (y = 0; y < height; y ++)
				for (x = 0; x < width; x ++, pos ++)
					neurons[pos].UpdateWeights(convgrad);
			
			// Average gradient over the feature map
			ArrayArithmetic.Divide(convgrad, length, convgrad);
			
			// The averaged gradient is applied once per map, through the map's last neuron, since
			// pos has already moved past it.
			neurons[pos-1].UpdateWeights(convgrad, gradbp);
		}
		
		neurons = null;
		layer = null;
	}
	
	// -------------------------- INTERFACE METHODS -------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean Check(NeuralNetwork nn) throws IllegalArgumentException
	{
		int max = 0;
		
		int numlayer = 0;
		List<BasicLayer> layerss = nn.Layers();
		
		// Checks the layers and neurons requirements.
		Iterator<BasicLayer> iter = layerss.iterator();
		// The first layer must be an InputLayer, or the cast throws ClassCastException.
		inputlayer = (InputLayer)iter.next();
		
		BasicLayer layer = null;
		while (iter.hasNext())
		{
			layer = iter.next();
			SimpleNeuron[] neurons = ((Layer)layer).Neurons();
			numlayer ++;
			
			if (!(layer.NeuronSample() instanceof NeuronBackProp))
				throw new IllegalArgumentException("The layer "+numlayer+" requires NeuronBackProp neurons during training.");
			
			// Only fully connected and convolutional layers need a differentiable activation
			// without a constant. Pooling layers are checked only for their neuron type.
			if ((layer instanceof FullyConnectedLayer) || (layer instanceof ConvolutionalLayer))
			{
				if (((Layer)layer).Activation() == null)
					throw new IllegalArgumentException("The layer "+numlayer+" has no activation function defined.");
				
				if (((Layer)layer).Activation().hasConstant())
					throw new IllegalArgumentException("The layer "+numlayer+": constant in the activation function not supported (yet).");
				
				if (!(((Layer)layer).Activation() instanceof Differentiable))
					throw new IllegalArgumentException("The layer "+numlayer+" has a non differentiable activation function.");
			}
			
			if (layer instanceof ConvolutionalLayer)
			{
				if (((Layer)layer).Activation() == null)
					throw new IllegalArgumentException("The layer "+numlayer+" has no activation function defined.");
				
				if (((Layer)layer).Activation().hasConstant())
					throw new IllegalArgumentException("The layer "+numlayer+": constant in the activation function not supported (yet).");
				
				// Steps through the first neuron of each map to find the largest combination
				// dimension, which sizes convgrad.
				for (int pos = 0, z = 0; z < layer.nbFeaturesMaps(); z ++)
				{
					if (max < ((Neuron)neurons[pos]).Combination.Dimension())
						max = ((Neuron)neurons[pos]).Combination.Dimension();
					
					pos += layer.Width()*layer.Height();
				}
			}
		}
		
		// The last added layer must be an OutputLayer. Its neuron count is what OptimizeWeights
		// checks the targets against.
		outputlayer = (OutputLayer)nn.LastAddedLayer();
		
		// Without convolutional layers max stays 0 and convgrad is not allocated, since ConvLWU is
		// never reached.
		if (max != 0)
			convgrad = new float[max];
		
		// Checks the loss function to use and the output layer.
		if (!Loss.Compatible(nn))
			throw new IllegalArgumentException("The loss function does not support the output layer neurons.");
			
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 * @throws IllegalArgumentException If the given NeuralNetwork is not supported.
	 */
	@Override
	public void LinkNeuralNetwork(NeuralNetwork nn)
	{
		// Check also fills inputlayer, outputlayer and convgrad, so it must run before the network
		// is stored.
		if (!Check(nn))
			throw new IllegalArgumentException("NeuralNetwork not compatible.");
		
		this.neuralnet = nn;
		Layers = neuralnet.Layers();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void MaximumEpoch(int limitmax)
	{
		if (limitmax < 1)
			throw new IllegalArgumentException("limitmax < 1.");
		
		MaxEpoch = limitmax;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int MaximumEpoch()
	{
		return MaxEpoch;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int Epoch()
	{
		return EpochCounter;
	}
	
	/**
	 * {@inheritDoc}
	 * @throws IllegalArgumentException If the given learning rate exceeds the range of valid values.
	 */
	@Override
	public void LearningRate(float rate)
	{
		if ((Float.compare(rate, 0f) <= 0) || (1f < rate))
			throw new IllegalArgumentException("The learning rate must be in the range ]0,1].");
		
		LearningRate = rate;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float LearningRate()
	{
		return LearningRate;
	}
	
	@Override
	public float[] Momentums()
	{
		return gradbp.Momentums();
	}
	
	/**
	 * {@inheritDoc}
	 * @throws IllegalArgumentException If limit is negative or null.
	 */
	@Override
	public void ConvergenceLimit(float limit)
	{
		// Float.compare treats -0f as below 0f, so both zeros are rejected.
		if (Float.compare(limit, 0f) <= 0)
			throw new IllegalArgumentException("The convergence limit must be positive.");
		
		ConvergenceLimit = limit;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float ConvergenceLimit()
	{
		return ConvergenceLimit;
	}
	
	/**
	 * {@inheritDoc}
	 * @throws IllegalArgumentException If safety is not in the range ]0,1].
	 */
	@Override
	public void Safety(float safety)
	{
		// A safety of 1 is accepted and leaves the rates unchanged, while 0 or any negative value
		// is rejected.
		if ((Float.compare(safety, 0f) <= 0) || (0 < Float.compare(safety, 1f)))
			throw new IllegalArgumentException("The safety coefficient must be into the range ]0,1[.");
		
		this.safety = safety;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float Safety()
	{
		return safety;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float OutputConvergence()
	{
		return OutputConvergence;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float OutputError()
	{
		return OutputError;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float WeightsConvergence()
	{
		return WeightsConvergence;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float WeightsError()
	{
		return WeightsError;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTraining()
	{
		return isTraining;
	}
	
	// -------------------------- OVERRIDED METHODS -------------------------
	/**
	 * @return Gets all the properties of the training algorithm.
	 */
	@Override
	public String toString()
	{
		// The initial capacity is only a sizing hint; the builder grows if the text is longer.
		StringBuilder sb = new StringBuilder(1013);

		sb.append(this.getClass().getName()).append(":\n");
		sb.append(" - Loss function = ").append(Loss.getClass().getName()).append(":\n");
		sb.append(" - MaxEpoch = ").append(String.valueOf(MaxEpoch)).append("\n");
		sb.append(" - LearningRate = ").append(String.valueOf(LearningRate)).append("\n");
		sb.append(" - Momentums = ");
		float[] momentums = gradbp.Momentums();
		// All momentums but the last are printed with a separator. An empty momentum array makes
		// the final append throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < momentums.length-1; i ++)
			sb.append(String.valueOf(momentums[i])).append(", ");
		sb.append(String.valueOf(momentums[momentums.length-1])).append("\n");
		momentums = null;
		sb.append(" - ConvergenceLimit = ").append(String.valueOf(ConvergenceLimit)).append("\n");
		
		return sb.toString();
	}
}
