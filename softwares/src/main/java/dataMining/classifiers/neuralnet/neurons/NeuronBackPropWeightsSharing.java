package dataMining.classifiers.neuralnet.neurons;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public interface NeuronBackPropWeightsSharing extends NeuronBackProp
{
	/**
	 * This adds Error*input for each weight into the buffer without changing the weights.
	 */
	void UpdateWeights( float[] buffer );
		/* Note: Allocate() has to be called before any call to UpdateWeights. */
	
	float UpdateWeights( float[] buffer, GradientBP dconst );
}
