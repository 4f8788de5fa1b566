/*
 * Computes a per-weight backpropagation step as the learning-rate-scaled gradient plus one
 * momentum term from the previous step. That step is kept in GradientsK1 at the given index, and
 * GradientsK2 is left untouched.
 */
package dataMining.classifiers.neuralnet.optimization.backpropagation.momentums;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public class SimpleMomentum implements GradientBP{

	private float Momentum;
		
	/**
	 * Unlike Momentum(float), the constructor stores the value without the [0,1] check.
	 */
	public SimpleMomentum(float momentum) {
		this.Momentum=momentum;
	}

	@Override
	public float Compute(float roughgradient, int pos, float[] LearningRates, float[] GradientsK1, float[] GradientsK2) {
		// For example, lr 0.1, rough 2, Momentum 0.5 and K1 0.4 give 0.2+0.2=0.4.
		float newgrad = LearningRates[pos]*roughgradient + Momentum * GradientsK1[pos];
		GradientsK1[pos] = newgrad;
		return newgrad;
	}

	@Override
	public float[] Momentums() {
		return new float[]{Momentum};
	}


	
	public void Momentum(float Momentum) {
		if(Momentum<0 || 1<Momentum) throw new IllegalArgumentException("The Momentum must be into the range [0,1].");
		this.Momentum = Momentum;
	}

	@Override
	public void Momentums(float[] momentums) {
		Momentum(momentums[0]);
	}

	@Override
	public void MultipyMomentums(float multiplier) {
		Momentum*= multiplier;	
	}
	
}
