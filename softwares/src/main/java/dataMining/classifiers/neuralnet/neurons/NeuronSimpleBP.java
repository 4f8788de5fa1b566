/*
 * NeuronSimple with the error, learning-rate and gradient state used in back-propagation. It
 * declares the NeuronBackProp accessor methods without implementing that interface, and it has no
 * weight update or error propagation of its own. Allocate must run after Combination is set.
 */
package dataMining.classifiers.neuralnet.neurons;

import arrays.ArrayArithmetic;

import java.util.Arrays;

import mathematics.functions.Function;

public class NeuronSimpleBP extends NeuronSimple 
{	
	public float[] LearningRates;
	public float Error;							// Absolute activation error (before the activation function inverse).
	public float[] GradientsK1;
	public float[] GradientsK2;
	
	public NeuronSimpleBP( final Function Combination ) 
		{
		super( Combination );
		}

	 // Note: Allocate() has to be called (externaly) before any call to UpdateWeights.
	public void Allocate()
		{
		// The arrays are created once, from Combination.Dimension(), so Combination must be
		// non-null on the first call.
		if( LearningRates == null ) 
			{
				// Warning:
			/** The neuron weights have to be set before calling this method. */
			LearningRates = new float[ Combination.Dimension() ];
			GradientsK1 = new float[ Combination.Dimension() ];
			GradientsK2 = new float[ Combination.Dimension() ];
			}
		  
		// Every call resets the rates to 0.1 and the gradient history to 0, including the first
		// call, which just allocated them.
		Arrays.fill( LearningRates, 0.1f );
		  
		Arrays.fill( GradientsK1, 0f );
		Arrays.fill( GradientsK2, 0f );
		}

	@Override
	public SimpleNeuron Instance()
		{
		return new NeuronSimpleBP( null );
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final NeuronSimpleBP[] instances = new NeuronSimpleBP[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronSimpleBP( null );
		return instances;
		}
	
	public float Error() {
		return Error;
	}

	public void AddError( final float error ) {
		Error += error;
	}

	public void ResetError() { Error = 0f; }

	public float[] LearningRates() {
		return LearningRates;
	}

	public void MultiplyLearningRates( final float coefficient ) 
		{
		// The rates are scaled in place, for example 0.1 by 0.5 to 0.05. This needs Allocate to
		// have run, since LearningRates starts null.
		ArrayArithmetic.Multiply( LearningRates, coefficient, LearningRates );
		}

	public float[] GradientsK1() {
		return GradientsK1;
	}

	public float[] GradientsK2() {
		return GradientsK2;
	}

	/**
	 * The non-trainable copy drops all learning state and has a null Combination.
	 */
	public SimpleNeuron NonTrainableInstance() {
		return new NeuronSimple( null );
		}
}
