/*
 * Trainable neuron for back-propagation that keeps a learning rate and two gradient state arrays
 * per weight. Compute comes from Neuron, which stores Combined. RetropropagateError then turns the
 * received Error into an error at the pre-activation value and passes it down to the synapses. One
 * of the UpdateWeights methods changes the combination coefficients. Allocate must run after the
 * combination is set and before any weight update.
 */
package dataMining.classifiers.neuralnet.neurons;

import arrays.ArrayArithmetic;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

import java.util.Arrays;

import mathematics.functions.Differentiable;
import mathematics.functions.Function;
import mathematics.functions.Function1D;

public class NeuronBP extends Neuron implements NeuronBackPropWeightsSharing 
{

	public float[] LearningRates;
	public float Error;							// Absolute activation error (before the activation function inverse).
	public float[] GradientsK1;
	public float[] GradientsK2;
	
	public NeuronBP( final Function Combination, final Function1D Activation ) 
		{
		super( Combination, Activation );
		}
	
		// Note: Allocate() has to be called (externaly) before any call to UpdateWeights.
	@Override
	public void Allocate()
		{
		// The arrays are sized from Combination.Dimension() only once, so a later change of
		// dimension is not reflected. Every call, even the first, resets the rates and gradients
		// below.
		if( LearningRates == null ) 
			{
			// Warning:
			/** The neuron weights have to be set before calling this method. */
			LearningRates = new float[ Combination.Dimension() ];
			GradientsK1 = new float[ Combination.Dimension() ];
			GradientsK2 = new float[ Combination.Dimension() ];
			}
		  
		// Each weight restarts at a learning rate of 0.1 with zeroed gradient history, so calling
		// Allocate again wipes any adapted rates.
		Arrays.fill( LearningRates, 0.1f );
		  
		Arrays.fill( GradientsK1, 0f );
		Arrays.fill( GradientsK2, 0f );
		}
	
	@Override
	public void RetropropagateError( final boolean last )
		{
		Function1D derivative = ( (Differentiable)Activation ).Derivative();
		  
		// This multiplies the error by the activation derivative at Combined, the value stored by
		// the last Compute, so Compute must have run for the same input. Example: Error 0.4 and
		// derivative 0.25 give 0.1.
		Error *= derivative.Compute( Combined );
		  
		derivative = null;
		// When last is true, the scaled Error is kept only for this neuron's own weight update,
		// and nothing reaches the synapses.
		if( last ) return;
		  
		final float[] weights = Combination.getCoefficients( (float[])null );
		final NeuronBackProp synapses[] = (NeuronBackProp[])Synapses;
		// Each synapse must be a NeuronBackProp. Weight ne pairs with synapse ne, so the
		// coefficient count must match Synapses.length. Errors are added, so a synapse feeding
		// several neurons sums their contributions.
		for( int ne = 0; ne < Synapses.length; ne++ )
			synapses[ne].AddError( Error * weights[ne] );
		}
	
	@Override
	public float UpdateWeights( final GradientBP function ) 
		{
		float CurrentWeightsError = 0f;
		float grad;
		final float[] weights = Combination.getCoefficients( (float[])null );
		
		for( int ne = 0; ne < weights.length; ne++ ) 
			{
			// The raw gradient for weight ne is Error times that input's output, for example 0.1 ×
			// 2 = 0.2. GradientBP turns it into a step using the per-weight rate and the two state
			// arrays at index ne.
			grad = function.Compute( Error * Synapses[ne].Output, ne, LearningRates, GradientsK1, GradientsK2 );
			
			weights[ne] -= grad;
			
			CurrentWeightsError += Math.abs( grad );
			}

		// The sum of absolute steps lets a caller see how far the weights moved. Zero means no
		// weight changed.
		return CurrentWeightsError;
		}

	  
	// Warning: Allocate() have to be called before any call to UpdateWeights.
	@Override
	public void UpdateWeights( final float[] buffer ) 
		{
		final float[] weights = Combination.getCoefficients( (float[])null );
		
		// This adds rather than overwrites, so several neurons can accumulate into one buffer. The
		// other buffer overload then applies that buffer. The buffer needs at least as many slots
		// as there are weights.
		for( int ne = 0; ne < weights.length; ne++ )
			buffer[ne] += Error * Synapses[ne].Output;
		}
	
	// Warning: Allocate() have to be called before any call to UpdateWeights.
	@Override
	public float UpdateWeights( final float buffer[], final GradientBP function )
		{
		float CurrentWeightsError = 0f;
		float grad;
		final float[] weights = Combination.getCoefficients( (float[])null );
		
		for( int ne = 0; ne < weights.length; ne++ )
			{
			// Each step is computed from the accumulated buffer value rather than from this
			// neuron's own Error.
			grad = function.Compute( buffer[ne], ne, LearningRates, GradientsK1, GradientsK2 );
			
			weights[ne] -= grad;
			
			CurrentWeightsError += Math.abs( grad );
			}
		  
		return CurrentWeightsError;
		}
	
	@Override
	public SimpleNeuron Instance() 
		{
		return new NeuronBP( null, null );
		}
	
	@Override
	public SimpleNeuron[] Instances( final int length )
		{
		final NeuronBP[] instances = new NeuronBP[ length ];
		for( int i = 0; i < length; i++ )
			instances[ i ] = new NeuronBP( null, null );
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
		return LearningRates;
		}
	
	@Override
	public void MultiplyLearningRates( final float coefficient ) 
		{
		ArrayArithmetic.Multiply( LearningRates, coefficient, LearningRates );
		}

	@Override
	public float[] GradientsK1()
		{
		return GradientsK1;
		}
	
	@Override
	public float[] GradientsK2() 
		{
		return GradientsK2;
		}
	
	@Override
	public SimpleNeuron NonTrainableInstance() 
		{
		// Returns a Neuron with null combination and activation. A caller must set both before
		// Compute.
		return new Neuron( null, null );
		}
}
