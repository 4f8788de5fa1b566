/*
 * Pooling neuron that chooses one synapse at random in proportion to its output. Negative outputs
 * count as zero. It records the choice in position and copies that synapse's output into Output.
 * Outputs 1, -2 and 3 give a total of 4, so the first synapse is chosen with probability 1/4 and
 * the third with probability 3/4.
 */
package dataMining.classifiers.neuralnet.neurons;

/** Stochastic pooling neuron.
Picks a synapse at random, weighted by its positive output.
The position field is set on Compute(). */
public class NeuronStochastic extends NeuronPooling
	{
	
	@Override
	public SimpleNeuron Instance()
		{
		return new NeuronStochastic();
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final NeuronStochastic[] instances = new NeuronStochastic[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronStochastic();
		return instances;
		}

	@Override
	public void Compute( final float[] buffer, final boolean prefilled )
		{
		position = null;
		int i = 0;
		float sum = 0f;
		for( i = 0; i < Synapses.length; i++ ) 
			sum += Math.max( 0f, Synapses[i].Output );
		// When no output is positive, the choice falls back to uniform over all synapses, so a
		// negative output can then win.
		if( sum == 0f ) 
			{
			position = Synapses[(int)( Math.random() * Synapses.length )];
			Output = position.Output;
			return;
			}
		final float rand = (float)( Math.random() * sum );
		// Rounding in the float cast can make rand equal to sum. In that case the last synapse is
		// taken, since the strict test below would never match it.
		if( rand == sum ) 
			{
			position = Synapses[Synapses.length - 1];
			Output = position.Output;
			return;
			}
		sum = 0f;
		for( i = 0; i < Synapses.length; i++ ) 
			{
			sum += Math.max( 0f, Synapses[i].Output );
			// With cumulative sums 1, 1, 4 and rand 2.5, the third synapse is selected. The second
			// adds nothing, so it is never chosen here.
			if( rand < sum )
				{
				position = Synapses[i];
				Output = position.Output;
				return;
				}
			}
		}
	}
