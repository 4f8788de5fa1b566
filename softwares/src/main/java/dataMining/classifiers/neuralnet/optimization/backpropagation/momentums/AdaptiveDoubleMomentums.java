/*
 * Computes a per-weight backpropagation step and also adapts that weight's learning rate. Compute
 * reads and rewrites the caller's LearningRates, GradientsK1 and GradientsK2 arrays at one index,
 * so those arrays carry the state between calls and must be the same arrays on every call for a
 * given weight.
 */
package dataMining.classifiers.neuralnet.optimization.backpropagation.momentums;

import dataMining.classifiers.neuralnet.optimization.backpropagation.GradientBP;

public class AdaptiveDoubleMomentums implements GradientBP{

	private float Momentum1;
	private float Momentum2;
	
	
	public AdaptiveDoubleMomentums(float Momentum1,float Momentum2) {
		Momentums(Momentum1,Momentum2);
	}

	
	@Override
	public float Compute(float roughgradient, int pos, float[] LearningRates, float[] GradientsK1, float[] GradientsK2) {
		
		// The returned step uses the rate from before its update. For example, lr 0.1, rough 2, K1
		// 0.5, K2 0.3, Momentum1 0.2 and Momentum2 0.1 give step 0.2 and a new rate of
		// 0.1+0.2+0.015=0.315.
		float lr = LearningRates[pos];
		float newgrad = lr*roughgradient;
		
		lr += Momentum1 * GradientsK1[pos] * roughgradient + Momentum2 * GradientsK1[pos] * GradientsK2[pos];
		
		
		GradientsK2[pos] = GradientsK1[pos];
		GradientsK1[pos] = newgrad;
		LearningRates[pos] = lr;
		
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
