/*
 * Neuron with no weights whose Output is the Lp norm of its synapse outputs for a fixed positive
 * integer p. Copies made by Instance or Instances keep the same p.
 */
package dataMining.classifiers.neuralnet.neurons;

import mathematics.Maths;

public class NeuronLp extends SimpleNeuron {
	
	public final int p;
	  
	public NeuronLp( final int p )
	    {
	    // A zero or negative p is rejected here because 1/p would be undefined or would invert the
	    // norm.
	    if( p <= 0 ) throw new IllegalArgumentException( "p <= 0. A positive value is expected." );
	    
	    this.p = p;
	    }

	@Override
	public SimpleNeuron Instance()
		{
		return new NeuronLp( p );
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length ) 
		{
		final NeuronLp[] instances = new NeuronLp[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronLp( p );
		return instances;
		}
	
	@Override
	public void Compute( final float[] buffer, final boolean prefilled )
	    {
	    // The output is (sum of |input|^p)^(1/p). Example: p = 2 with inputs 3 and 4 gives 5.
	    final float pow = 1f / p;
	    // Output serves as the running sum before the root. No synapses gives 0.
	    Output = 0f;
	    for( int i = 0; i < Synapses.length; i++ )
	    	Output += Maths.Power( Math.abs( Synapses[i].Output ), p );
	    // The 1/p root is computed in double and cast back to float.
	    Output = (float)Math.pow( Output, pow );
	    }
}
