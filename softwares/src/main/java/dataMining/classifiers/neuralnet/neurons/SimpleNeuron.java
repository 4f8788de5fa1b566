/*
 * Abstract neuron whose inputs are the outputs of the upstream neurons held in Synapses.
 * Subclasses implement Compute to turn those inputs into their own result, and they supply
 * factories for fresh neurons of the same kind.
 */
package dataMining.classifiers.neuralnet.neurons;

public abstract class SimpleNeuron extends BasicNeuron {
	//============================================= VARIABLES MEMBRES ============================================= 
	protected BasicNeuron[] Synapses = null; // Protected so that it can be used by derived classes //
	//============================================= METHODES =============================================
	//---------------------------------------------- Structure ----------------------------------------------
	public void Synapses(BasicNeuron[] synapses) { this.Synapses = synapses; }
	
	//---------------------------------------------- Computation ----------------------------------------------
	public abstract void Compute(float[] buffer, boolean prefilled);
	//---------------------------------------------- Instantiation ----------------------------------------------
	public abstract SimpleNeuron 	Instance();
	/**
	 * Returns an array filled with length new neurons, as NeuronStochasticBP and
	 * NeuronStochasticFF do, so a whole layer can be built at once.
	 */
	public abstract SimpleNeuron[] 	Instances(int length);
	
	//============================================= GETTERS & SETTERS =============================================
	public BasicNeuron[] Synapses() { return this.Synapses; } 

}
