/*
 * Neuron that gathers its synapse outputs into a buffer and feeds it to a Combination function. It
 * stores the result in both Output and Combined so that subclasses can apply an activation or a
 * derivative to it.
 */
package dataMining.classifiers.neuralnet.neurons;

import mathematics.functions.Function;

public class NeuronSimple extends SimpleNeuron {
	
	public Function Combination;
	  
	public float Combined = 1f;
	
	
	public NeuronSimple( final Function Combination )
	    {
	    this.Combination = Combination;
	    }
	
	@Override
	public SimpleNeuron Instance()
		{
		return new NeuronSimple( null );
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final NeuronSimple[] instances = new NeuronSimple[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronSimple( null );
		return instances;
		}
	
	@Override
	public void Compute( final float[] buffer, final boolean prefilled ) 
		{
		// With prefilled true, the caller has already placed the inputs in buffer. Otherwise
		// buffer must have at least Synapses.length slots, and it is overwritten.
		if( !prefilled )
			for( int i = 0; i < Synapses.length; i++ )
				buffer[ i ] = Synapses[ i ].Output;

		// Combination must be set first; Instance and Instances leave it null.
		Output = Combined = Combination.Compute( buffer );
		}
}
