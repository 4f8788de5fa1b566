/*
 * Max pooling neuron that sets Output to the largest synapse output and records that synapse in
 * position, which it inherits from the stochastic pooling type.
 */
package dataMining.classifiers.neuralnet.neurons;

public class NeuronMax extends NeuronStochastic {
	
	@Override
	public SimpleNeuron Instance()
		{
		return new NeuronMax();
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final NeuronMax[] instances = new NeuronMax[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronMax();
		return instances;
		}

	@Override
	public void Compute( final float[] buffer, final boolean prefilled )
    	{
    	position = Synapses[0];
    	// The strict comparison keeps the earliest synapse on ties. Outputs 2, 5, 5 select the
    	// second synapse. Synapses must not be empty.
    	for( int i = 1; i < Synapses.length; i++ )
    		if( position.Output < Synapses[i].Output )
    			position = Synapses[i];
    	Output = position.Output;
    	}
}
