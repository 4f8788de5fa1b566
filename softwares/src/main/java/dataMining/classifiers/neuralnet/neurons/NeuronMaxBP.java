/*
 * Trainable max pooling neuron. It has no weights, so back-propagation sends the whole Error only
 * to the synapse chosen as position in the last Compute. Learning-rate and gradient queries return
 * null or do nothing.
 */
package dataMining.classifiers.neuralnet.neurons;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public class NeuronMaxBP extends NeuronMax implements NeuronBackProp {

	public float Error;							// Absolute activation error (before the activation function inverse).

	/**
	 * Compute must run first so that position is set. The chosen synapse must implement
	 * NeuronBackProp, or the cast throws ClassCastException. The last flag is ignored, and the
	 * other inputs get no error.
	 */
	@Override
	public void RetropropagateError( boolean last )
    	{
    	( (NeuronBackProp)position ).AddError( Error );
    	}

	@Override
	public float UpdateWeights( GradientBP dconst )
    	{
    	// Max pooling has no weights, so no change is ever reported.
    	return 0f;
    	}

	@Override
	public float Error()
		{
		return Error;
		}

	@Override
	public void AddError( final float error )
		{
		Error += error;
		}

	@Override
	public void ResetError()
		{
		Error = 0f;
		}

	@Override
	public float[] LearningRates()
		{
		return null;
		}

	@Override
	public void MultiplyLearningRates( final float coefficient )
		{
		// nothing
		}

	@Override
	public float[] GradientsK1()
		{
		return null;
		}

	@Override
	public float[] GradientsK2()
		{
		return null;
		}

	@Override
	public void Allocate()
		{
		// nothing
		}

	@Override
	public SimpleNeuron NonTrainableInstance()
		{
		// The non-trainable copy is a plain NeuronMax without an Error field.
		return new NeuronMax();
		}
	
	@Override
	public SimpleNeuron Instance()
		{
		return new NeuronMaxBP();
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final NeuronMaxBP[] instances = new NeuronMaxBP[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronMaxBP();
		return instances;
		}
}
