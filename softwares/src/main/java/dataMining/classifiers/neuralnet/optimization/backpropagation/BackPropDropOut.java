/*
 * Backpropagation trainer that drops whole neurons. Each forward pass silences input neurons with
 * probability ilp before layer 1 is computed, and silences masked hidden neurons with probability
 * hlp right after their layer is computed, zeroing their Output and Combined and flagging them in
 * dropout. FullConnLERP and FullConnLWU skip flagged neurons, so those neurons keep their weights
 * and pass no error back. Training stops when the summed absolute output and weight convergence
 * falls under the limit or the epoch cap is reached, and the weights are then scaled down.
 * LinkNeuralNetwork must run first to size the masks.
 */
package dataMining.classifiers.neuralnet.optimization.backpropagation;

import arrays.ArrayArithmetic;

import dataMining.classifiers.neuralnet.NeuralNetwork;
import dataMining.classifiers.neuralnet.functions.LossFunction;
import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.layers.InputLayer;
import dataMining.classifiers.neuralnet.layers.Layer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.FullyConnectedLayer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBP;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;

import mathematics.functions.Differentiable;
import mathematics.functions.Function1D;

public class BackPropDropOut extends BackPropagation {
	//============================================= VARIABLES MEMBRES =============================================
	protected float ilp = 0.2f, hlp = 0.5f;
	
	/** The dropped neurons. */protected boolean[][] dropout = null; // One boolean compactedarray per layer, true means dropout

	//============================================= CONSTRUCTEUR =============================================
	public BackPropDropOut(LossFunction Loss, GradientBP gradbp, float LearningRate, float safety, float ConvergenceLimit, int MaxEpoch) {
		// Defaults apply: inputs are dropped with probability 0.2 and hidden neurons with
		// probability 0.5.
		super(Loss,gradbp,LearningRate,safety,ConvergenceLimit,MaxEpoch,BackPropagation.WEIGHTS_CONVERGENCE);
	}
	
	public BackPropDropOut(LossFunction Loss, GradientBP gradbp, float LearningRate, float safety, float ConvergenceLimit, int MaxEpoch, float ilp, float hlp) {
		super(Loss,gradbp,LearningRate,safety,ConvergenceLimit,MaxEpoch,BackPropagation.WEIGHTS_CONVERGENCE);
		// Both rates are percentages in ]0,100]: ilp 20 and hlp 50 give 0.2 and 0.5. Zero,
		// negatives, values above 100 and NaN all throw.
		if(Float.compare(ilp,0.0f)>0 && 0>=Float.compare(ilp,100.0f)) this.ilp = ilp/100.0f;
		else throw new IllegalArgumentException("The ilp coefficient must be into the range ]0,100[.");
		if(Float.compare(hlp,0.0f)>0 && 0>=Float.compare(hlp,100.0f)) this.hlp = hlp/100.0f;
		else throw new IllegalArgumentException("The hlp coefficient must be into the range ]0,100[.");
	}

	//============================================= METHODES =============================================
	// --------------------------------- Iterations ---------------------------------	
	@Override
	public void EpochOver(boolean verbose) {
		EpochOverBasic(verbose);
		
		// Update of learningrates
		if(this.EpochOverActivateSafety()) this.EpochOverSafety();
		
		// A new epoch passes
		this.EpochCounter++;

		// Should we continue training and backpropagating ?
		if(Math.abs(this.OutputConvergence)+Math.abs(this.WeightsConvergence)<this.ConvergenceLimit || this.MaxEpoch<=this.EpochCounter) { this.isTraining = false; }
	
		// Last epoch ? We save weights modulated by the hlp coefficient
		if(!this.isTraining) {
			// Final weights are scaled by 1-ilp (first layer) or 1-hlp (later layers) so inference without
			// dropping matches the training expectation.
			float c;
			BasicNeuron[] neurons = null;
		
			for(int i=1;i<this.Layers.size();i++) {
				if(this.Layers.get(i) instanceof FullyConnectedLayer) {
					// With the defaults, layer 1 weights are multiplied by 0.8 and later fully
					// connected layers by 0.5.
					c = (i==1) ? 1.0f-this.ilp : 1.0f-this.hlp;
					neurons = this.Layers.get(i).Neurons();
					for(int j=0;j<neurons.length;j++) {
						float[] weights = ((Neuron) neurons[j]).Combination.getCoefficients((float[]) null);
						ArrayArithmetic.Multiply(weights, c, weights);
						weights = null;
					}
					neurons = null;
				}
			}
		}
	}
	
	// --------------------------------- Forward & Backward Propagations ---------------------------------	
	@Override
	protected void FeedForward() {
		final int length = this.Layers.size();
		// Input dropping writes the input layer's Output directly, so it has to happen before
		// layer 1 is computed. It relies on Allocate having given layer 0 a mask.
		BasicNeuron[] basicneurons = this.Layers.get(0).Neurons();
		float percentage = this.ilp;
		int x;
		// For the input layer
		for(x=0;x<basicneurons.length;x++) {
			if(Math.random()<percentage) { basicneurons[x].Output = 0.0f;  this.dropout[0][x]=true; }
			else this.dropout[0][x]=false;
		}
		basicneurons = null;
		
		Layer layer = null;
		Neuron neuron = null;
		Neuron[] neurons = null;
		percentage = this.hlp;
		// Each layer is computed before its own neurons are dropped, so the zeroed outputs only
		// affect the layers after it.
		for(int i=1;i<length;i++) {
			layer = (Layer) this.Layers.get(i);
			layer.Compute(); 
			if(this.dropout[i]!=null) {
				neurons = (Neuron[]) layer.Neurons();
				for(x=0;x<neurons.length;x++) {
					// Zeroing Combined as well leaves no trace of the computed value in the
					// dropped neuron.
					if(Math.random()<percentage) { neuron = neurons[x]; neurons[x].Output = 0.0f; neuron.Combined = 0.0f;  this.dropout[i][x]=true; }
					else this.dropout[i][x]=false;
				}
				neurons = null;
			}
			layer = null;
		}
	}
	
	@Override
	protected void FullConnLERP(int layernum, boolean last) throws Exception{
		// Dropped neurons are skipped entirely: their Error is not multiplied by the derivative
		// and nothing flows back from them. Kept neurons pass delta times weight to every upstream
		// neuron, dropped ones included.
		Layer    layer      = (Layer) this.Layers.get(layernum);
		Neuron[] neurons    = (Neuron[]) layer.Neurons();
		Function1D derivative = ((Differentiable) layer.Activation()).Derivative();
		if(layer.Activation().hasConstant()) throw new Exception("Constant in the activation function not supported (yet).");
		
		// The virtual bias coefficient has no upstream neuron, so it is excluded from the error
		// loop.
		int     length 		= neurons[0].Combination.Dimension();
		if(layer.hasVirtualBias()) length -= 1;
		boolean[] drop      = this.dropout[layernum];
		NeuronBP neuron     = null;
		BasicNeuron[] connexions = null;
		float[] weights 		= null;
		int n, ne = 0;
		// For each neuron
		for( n=0;n<neurons.length;n++) { if(drop==null || !drop[n]) {
			neuron = (NeuronBP) neurons[n];
			// Compute the error
			neuron.Error *= derivative.Compute(neuron.Combined);
			
			// If there is not "last layer" (eg this is not the output layer), then we RetroPropagate the weighted error
			if(!last) {
				// Fetches the data: neurons and weights
				weights 	= neuron.Combination.getCoefficients((float[]) null);
				connexions 	= neuron.Synapses();
				// RetroPropagate the error
				for(ne=0;ne<length;ne++) { ((NeuronBackProp) connexions[ne]).AddError(neuron.Error * weights[ne]); }				
				// Clean variables
				weights = null;
				connexions = null;
			}
			// Clean variables
			neuron 		= null;
		}}
		// Clean variables
		layer	 	= null;
		neurons 	= null;
		derivative 	= null;
		drop		= null;
	}
	
	@Override
	protected void FullConnLWU(int layernum) {
		// Only kept neurons are updated, over all their coefficients. A weight fed by a dropped
		// upstream neuron gets a raw gradient of zero, because that neuron's Output was set to 0,
		// but its absolute step still goes into CurrentWeightsError.
		Layer    layer 		 = (Layer) this.Layers.get(layernum);
		Neuron[] neurons	 = (Neuron[]) layer.Neurons();
		boolean[] drop       = this.dropout[layernum];
		NeuronBP neuron 	 = null;
		int n, ne = 0;	
		BasicNeuron[] connexions = null;
		float[] weights 	 = null;
		float grad;
		// For each neuron
		for(n=0;n<neurons.length;n++) { if(drop==null || !drop[n]) {
			neuron = (NeuronBP) neurons[n];
			connexions  = neuron.Synapses();
			
			// Retreives the synapse weights as an array
			weights = neuron.Combination.getCoefficients((float[]) null);
			
			// For each synapse
			for(ne=0;ne<weights.length;ne++) {
				// Update the weight
				grad 			= this.gradbp.Compute(neuron.Error * connexions[ne].Output, ne,neuron.LearningRates,neuron.GradientsK1,neuron.GradientsK2);
				weights[ne] 	-= grad;
				this.CurrentWeightsError += Math.abs(grad);
			}
			
			// Clean variables
			weights = null;
			neuron = null;
			connexions = null;
		}}
		// Clean variables
		layer 		= null;
		neurons 	= null;
		drop        = null;
	}
	
	// --------------------------------- Initialization ---------------------------------	
	@Override
	public void LinkNeuralNetwork(NeuralNetwork nn) {
		// If Check throws, none of the fields below are assigned.
		this.Check(nn);
		this.neuralnet = nn;
		this.Layers = this.neuralnet.Layers();
		this.Allocate();
	}
	
	/**
	 * Masks are sized by neuron count for input and fully connected layers, excluding the last
	 * layer. The last layer's entry stays null, so it is never dropped and all of its neurons
	 * always take part in training.
	 */
	protected void Allocate() {
		this.dropout = new boolean[this.Layers.size()][];
		BasicLayer layer = null;
		
		int length = this.Layers.size()-1;
		for(int i=0;i<length;i++) { 
			layer = this.Layers.get(i);
			if(layer instanceof InputLayer || layer instanceof FullyConnectedLayer) this.dropout[i] = new boolean[layer.Neurons().length];
			layer = null;
		}
	}
}
