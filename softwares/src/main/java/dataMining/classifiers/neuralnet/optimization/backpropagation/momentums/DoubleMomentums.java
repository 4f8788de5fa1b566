/*
 * Computes a per-weight backpropagation step as the learning-rate-scaled gradient plus two
 * momentum terms. Those terms come from the last two steps, which it keeps in the caller's
 * GradientsK1 and GradientsK2 arrays at the given index.
 */
package dataMining.classifiers.neuralnet.optimization.backpropagation.momentums;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public class DoubleMomentums implements GradientBP{

	private float Momentum1;
	private float Momentum2;
	
	
	public DoubleMomentums(float Momentum1,float Momentum2) {
		Momentums(Momentum1,Momentum2);
	}

	
	@Override
	public float Compute(float roughgradient, int pos, float[] LearningRates, float[] GradientsK1, float[] GradientsK2) {
		// For example, lr 0.1, rough 2, Momentum1 0.5, K1 0.4, Momentum2 0.25 and K2 0.8 give
		// 0.2+0.2+0.2=0.6.
		float newgrad = LearningRates[pos]*roughgradient + Momentum1 * GradientsK1[pos] + Momentum2 * GradientsK2[pos];
		
		// K2 must be overwritten before K1 so that it receives the previous step rather than the
		// new one.
		GradientsK2[pos] = GradientsK1[pos];
		GradientsK1[pos] = newgrad;
		
		return newgrad;
	}

	@Override
	public float[] Momentums() {
		return new float[]{Momentum1, Momentum2};
	}




	public void Momentums(float Momentum1,float Momentum2) {
		if(Momentum1<0 || 1<Momentum1) throw new IllegalArgumentException("The Momentum1 must be into the range [0,1].");
		if(Momentum2<0 || 1<Momentum2) throw new IllegalArgumentException("The Momentum2 must be into the range [0,1].");
		
		this.Momentum1 = Momentum1;
		this.Momentum2 = Momentum2;
	}


	@Override
	public void Momentums(float[] momentums) {
		Momentums(momentums[0],momentums[1]);
	}


	@Override
	public void MultipyMomentums(float multiplier) {
		Momentum1 *=multiplier;
		Momentum2 *=multiplier;
		
	}

}
