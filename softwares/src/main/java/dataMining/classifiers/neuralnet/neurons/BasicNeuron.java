/*
 * Base neuron that holds only an Output value, 1 until set; Instance and Instances make fresh
 * plain BasicNeuron objects.
 */
package dataMining.classifiers.neuralnet.neurons;

public class BasicNeuron 
{
	public float Output = 1F;
	
	public BasicNeuron Instance()
		{
		return new BasicNeuron();
		}
	
	public BasicNeuron[] Instances( final int length )
		{
		final BasicNeuron[] instances = new BasicNeuron[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new BasicNeuron();
		return instances;
		}
}
