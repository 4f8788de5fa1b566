/*
 * Back-propagation wrapper for the Lp neuron. It has no weights, so it keeps only a scalar Error.
 * It reports no per-weight learning rates or gradient arrays, and Allocate needs no buffers.
 */
package dataMining.classifiers.neuralnet.neurons;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public class NeuronLpBP extends NeuronLp implements NeuronBackProp {
	public float LearningRate = 0.1f;
	/**
	 * This error is collected through AddError from the layer above and cleared by ResetError.
	 */
	public float Error;							// Absolute activation error (before the activation function inverse).
	public float GradientsK1;
	public float GradientsK2;


	public NeuronLpBP( int p )
		{
		super( p );
		}

	@Override
	public void RetropropagateError( boolean last )
    	{
		throw new Error( "Not implemented (yet)" );
    	}

	@Override
	public float UpdateWeights( GradientBP dconst )
    	{
		// There are no weights to change, so the total change is always 0.
		return 0f;
    	}

	@Override
	public SimpleNeuron Instance()
		{
		return new NeuronLpBP( p );
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final NeuronLpBP[] instances = new NeuronLpBP[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronLpBP( p );
		return instances;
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
		// Null stands for no per-weight rates. A caller must not index this result.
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
		// The non-trainable copy is a plain NeuronLp with the same p.
		return new NeuronLp( p );
		}
}
