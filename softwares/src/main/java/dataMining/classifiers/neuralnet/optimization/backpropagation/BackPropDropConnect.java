/*
 * Backpropagation trainer using DropConnect. Each forward pass zeroes every weight of a masked
 * layer with probability fcl, saving its value in memweights and flagging it in dropout.
 * FullConnLERP then sends error back only through kept weights, and FullConnLWU restores the
 * dropped weights while applying gradients to the others, so both rely on the masks FeedForward
 * wrote for the same sample. LinkNeuralNetwork must run first to size the masks, and when training
 * stops the inner fully connected weights are scaled by 1-fcl.
 */
package dataMining.classifiers.neuralnet.optimization.backpropagation;

import arrays.ArrayArithmetic;

import dataMining.classifiers.neuralnet.NeuralNetwork;
import dataMining.classifiers.neuralnet.functions.LossFunction;
import dataMining.classifiers.neuralnet.layers.Layer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.FullyConnectedLayer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.OutputLayer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.Neuron;
import dataMining.classifiers.neuralnet.neurons.NeuronBP;
import dataMining.classifiers.neuralnet.neurons.NeuronBackProp;

import mathematics.functions.Differentiable;
import mathematics.functions.Function1D;

public class BackPropDropConnect extends BackPropagation {
	//============================================= VARIABLES MEMBRES =============================================
	protected float fcl = 0.5f;
	
	/** The dropped synapses. */protected boolean[][] dropout = null; // One boolean compactedarray per layer, true means dropout

	/** Memory to store the deleted weights .*/protected float[][]  memweights = null;

	
	//============================================= CONSTRUCTEUR =============================================
	public BackPropDropConnect(LossFunction Loss, GradientBP gradbp, float LearningRate, float safety, float ConvergenceLimit, int MaxEpoch) {
		// Keeps the default fcl of 0.5, so each weight is dropped half of the time.
		super(Loss,gradbp,LearningRate,safety,ConvergenceLimit,MaxEpoch,BackPropagation.REDEFINED_CONVERGENCE);
	}
	
	public BackPropDropConnect(LossFunction Loss, GradientBP gradbp, float LearningRate, float safety, float ConvergenceLimit, int MaxEpoch, float fcl) {
		super(Loss,gradbp,LearningRate,safety,ConvergenceLimit,MaxEpoch,BackPropagation.REDEFINED_CONVERGENCE);
		// fcl is a percentage in ]0,100]: 25 gives a drop probability of 0.25. Zero, negatives,
		// values above 100 and NaN all throw.
		if(Float.compare(fcl,0.0f)>0 && 0>=Float.compare(fcl,100.0f)) this.fcl = fcl/100.0f;
		else throw new IllegalArgumentException("The ilp coefficient must be into the range ]0,100[.");
	}

	//============================================= METHODES =============================================
	// --------------------------------- Iterations ---------------------------------	
	@Override
	public void EpochOver(boolean verbose) {
		EpochOverBasic(verbose);
		
		// Update of learningrates
		if(0.0f<this.CurrentWeightsError-this.WeightsError || this.LastWeightsError<this.CurrentWeightsError) {
			// When the accumulated CurrentWeightsError exceeds WeightsError or LastWeightsError,
			// every backprop neuron after layer 0 has its learning rates multiplied by safety; for
			// example, a safety of 0.5 halves them.
			BasicNeuron[] neurons = null;
			
			for(int i=1;i<this.Layers.size();i++) {
				neurons = this.Layers.get(i).Neurons();
				// Only the first neuron's type is tested, so all neurons of a layer are taken to
				// share it.
				if(neurons[0] instanceof NeuronBackProp) {
					for(int j=0;j<neurons.length;j++) { ((NeuronBackProp) neurons[j]).MultiplyLearningRates(this.safety); }
				}
				neurons = null;
			}			
		}	
		// A new epoch passes
		this.EpochCounter++;

		// Should we continue training and backpropagating ?
		if(Math.abs(this.WeightsConvergence)<this.ConvergenceLimit || this.MaxEpoch<=this.EpochCounter) { this.isTraining = false; }
	
		// Last epoch ? We save weights modulated by the fcl coefficient
		if(!this.isTraining) {
			// With fcl 0.5 the weights are halved, matching the average each one contributed while
			// it was present half the time.
			float c = 1.0f-this.fcl;
			BasicNeuron[] neurons = null;
		
			for(int i=1;i<this.Layers.size()-1;i++) {
				if(this.Layers.get(i) instanceof FullyConnectedLayer) {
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
		// Each layer is masked and then computed, in order, so its output already reflects its own
		// dropped weights before the next layer reads it.
		final int length = this.Layers.size();
		Layer layer;
		float[] weights, mem;
		boolean[] drop;
		int n, w, pos;
		for(int i_layer=1;i_layer<length;i_layer++) {
			layer = (Layer) this.Layers.get(i_layer);
			drop = this.dropout[i_layer];
			mem  = this.memweights[i_layer];
			
			// Drop synapses
			if(drop!=null) {
				Neuron[] neurons = (Neuron[]) layer.Neurons();
				// pos walks one flat mask over all weights of all neurons in turn, and
				// FullConnLERP and FullConnLWU replay the same order.
				pos = 0;
				for(n=0;n<neurons.length;n++) {
					weights = neurons[n].Combination.getCoefficients((float[]) null);
					for(w=0;w<weights.length;w++) {
						// The weight is saved before zeroing so that FullConnLWU can put it back.
						if(Math.random()<this.fcl) {
							drop[pos] = true;
							mem[pos]  = weights[w];
							weights[w] = 0.0f;
						}
						else drop[pos] = false;
						pos++;
					}
					weights = null;
				}
				neurons = null;
			}
			
			// Compute the layer
			layer.Compute();
			
			// Clean the variables
			layer = null;
			drop = null;
			mem = null;
		}
	}
		
	@Override
	protected void FullConnLERP(int layernum, boolean last) throws Exception{
		// Turns each neuron's accumulated Error into a delta by multiplying it by the activation
		// derivative at Combined. Unless last is set, it then adds delta times weight to each
		// upstream neuron whose link was kept.
		Layer    layer      = (Layer) this.Layers.get(layernum);
		Neuron[] neurons    = (Neuron[]) layer.Neurons();
		Function1D derivative = ((Differentiable) layer.Activation()).Derivative();
		if(layer.Activation().hasConstant()) throw new Exception("Constant in the activation function not supported (yet).");
		
		// The virtual bias coefficient has no upstream neuron, so it is left out of the error
		// loop; for example, 3 inputs plus a bias give length 3.
		int     length 		= neurons[0].Combination.Dimension();
		if(layer.hasVirtualBias()) length -= 1;
		boolean[] drop      = this.dropout[layernum];
		NeuronBP neuron     = null;
		BasicNeuron[] connexions = null;
		float[] weights 		= null;
		int n, ne = 0, pos = 0;
		// For each neuron
		for( n=0;n<neurons.length;n++) {
			neuron = (NeuronBP) neurons[n];
			// Compute the error
			neuron.Error *= derivative.Compute(neuron.Combined);
			
			// If there is not "last layer" (eg this is not the output layer), then we RetroPropagate the weighted error
			if(!last) {
				// Fetches the data: neurons and weights
				weights 	= neuron.Combination.getCoefficients((float[]) null);
				connexions 	= neuron.Synapses();
				// RetroPropagate the error
				if(drop==null) {
					for(ne=0;ne<length;ne++) {
						((NeuronBackProp) connexions[ne]).AddError(neuron.Error * weights[ne]); pos++; 
					}	
				}
				else {
					for(ne=0;ne<length;ne++) { 
						if(!drop[pos]) ((NeuronBackProp) connexions[ne]).AddError(neuron.Error * weights[ne]); 
						pos++;
					}
					// FeedForward gave the bias coefficient its own mask slot, so pos skips it to
					// stay aligned: with 3 inputs and a bias, neuron n starts at 4n.
					if(layer.hasVirtualBias()) pos++;
				}		
				// Clean variables
				weights = null;
				connexions = null;
			}
			// Clean variables
			neuron 		= null;
		}
		// Clean variables
		layer	 	= null;
		neurons 	= null;
		derivative 	= null;
		drop		= null;
	}
	
	@Override
	protected void FullConnLWU(int layernum) {
		// Each dropped weight gets its saved value back and no gradient. Every other weight, bias
		// included, is lowered by the step that gradbp computes, and the absolute value of that
		// step is added to CurrentWeightsError, which EpochOver compares when deciding on
		// learning-rate cuts.
		Layer    layer 		 = (Layer) this.Layers.get(layernum);
		Neuron[] neurons	 = (Neuron[]) layer.Neurons();
		float[] mem          = this.memweights[layernum];
		boolean[] drop       = this.dropout[layernum];
		NeuronBP neuron 	 = null;
		int n, ne = 0, pos = 0;	
		BasicNeuron[] connexions = null;
		float[] weights 	 = null;
		float grad;
		// For each neuron
		for(n=0;n<neurons.length;n++) {
			neuron = (NeuronBP) neurons[n];
			connexions  = neuron.Synapses();
			
			// Retreives the synapse weights as an array
			weights = neuron.Combination.getCoefficients((float[]) null);
			
			// For each synapse
			for(ne=0;ne<weights.length;ne++) {
				// If the weight has to be restored
				if( drop!=null && drop[pos] ) weights[ne] = mem[pos];
				// Or if it has to be updated
				else {
					// The raw gradient is the delta times the upstream output. gradbp turns it
					// into a step using the neuron's per-weight learning rates and its two
					// gradient state arrays, all indexed by ne.
					grad 			= this.gradbp.Compute(neuron.Error * connexions[ne].Output, ne,neuron.LearningRates,neuron.GradientsK1,neuron.GradientsK2);
					weights[ne] 	-= grad;
					this.CurrentWeightsError += Math.abs(grad);
				}
				pos++;
			}
			
			// Clean variables
			weights = null;
			neuron = null;
			connexions = null;
		}
		// Clean variables
		layer 		= null;
		neurons 	= null;
		mem         = null;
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
	
	protected void Allocate() {
		// Only fully connected layers that are not the output layer get a mask of nbWeights
		// entries and a matching weight store. All other entries stay null, which FeedForward,
		// FullConnLERP and FullConnLWU treat as no dropping.
		this.dropout = new boolean[this.Layers.size()][];
		this.memweights = new float[this.dropout.length][];
		
		for(int i=0;i<this.Layers.size();i++) {
			if(this.Layers.get(i) instanceof FullyConnectedLayer && !(this.Layers.get(i) instanceof OutputLayer)) {
				this.dropout[i]   = new boolean[this.Layers.get(i).nbWeights()];
				this.memweights[i] = new float[this.dropout[i].length];
			}
		}
	}
}
