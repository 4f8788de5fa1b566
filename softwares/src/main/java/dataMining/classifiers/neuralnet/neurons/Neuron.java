/*
 * Neuron whose Output is an Activation applied to the value the inherited NeuronSimple combination
 * produces; Combined keeps the value before activation.
 */
package dataMining.classifiers.neuralnet.neurons;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

public class Neuron extends NeuronSimple 
{
	
	public Function1D Activation;
	
	public Neuron( final Function Combination, final Function1D Activation ) 
		{
		super( Combination );
		this.Activation = Activation;
		}
	
	@Override
	public SimpleNeuron Instance()
		{
		return new Neuron( null, null );
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final Neuron[] instances = new Neuron[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new Neuron( null, null );
		return instances;
		}
	
	@Override
	public void Compute( final float[] buffer, final boolean prefilled ) 
		{	
		// The parent first sets Combined from the synapse outputs. Activation must be non-null
		// here, and Instance and Instances leave both functions null.
		super.Compute( buffer, prefilled );
		Output = Activation.Compute( Combined );
		}

}
