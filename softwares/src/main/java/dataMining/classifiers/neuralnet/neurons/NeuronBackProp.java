package dataMining.classifiers.neuralnet.neurons;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public interface NeuronBackProp {
	
	float Error();
	
	void AddError( float error );
	
	void ResetError();
	
	float[] LearningRates();
	
	void MultiplyLearningRates( float coefficient );
	
	float[] GradientsK1();
	
	/**
	 * Pooling implementations return null for all buffers because they have no weights.
	 */
	float[] GradientsK2();		// Can return null.
	
	/**
	 * This must be called after the weights are set and before UpdateWeights.
	 */
	void Allocate();
	/** Allocate the buffers required.
		Has to be called (externaly) before any call to UpdateWeights. */
	
	SimpleNeuron NonTrainableInstance();
	/** Usualy a Simple neuron. */
	
	void RetropropagateError( boolean last );
		
		/* last: direct the retropropagation to the weights update only. */
	
	float UpdateWeights( GradientBP dconst );
		/* returned float: sum of the modification applied to the weights. */
}
