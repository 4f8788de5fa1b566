/*
 * Scores a detection image against goal standard images at image level: each image is labelled
 * into connected components, and only whether any component exists matters. Each goal standard
 * adds one case to TP, TN, FP or FN, and the rate getters read the tallies left by the last
 * Evaluate call.
 */
package measures.qef;

import images.ImageTools;

import java.awt.image.BufferedImage;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

public class SimpleDetectionQEF implements QualityEvaluationFunction
{
	private ConnectedComponentLabeling ccl=new UnionFindCcl();
	private double TP, TN, FP, FN;
	
	@Override
	public double Evaluate(final BufferedImage Detection, final int SizeSE, final int nbCPU, final BufferedImage... GoalStandard)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(Detection, GoalStandard[0])) throw new IllegalArgumentException("Detection and Goal Standard have different dimensions.");
		FN=FP=TN=TP=0;
		ccl.Label(Detection, 0, true);
		final int nbdet=ccl.ConnectedComponentsNumber();
		for (int i=0; i<GoalStandard.length; i++)
		{
			ccl.Label(GoalStandard[i], 0, true);
			final int nbgs=ccl.ConnectedComponentsNumber();
			if ((nbdet>0) && (nbgs>0)) TP++;
			else if ((nbdet==0) && (nbgs==0)) TN++;
			else if ((nbdet>0) && (nbgs==0)) FP++;
			else if ((nbdet==0) && (nbgs>0)) FN++;
			else throw new Error("Case unkwnow.");
		}
		TP/=GoalStandard.length; TN/=GoalStandard.length;
		FP/=GoalStandard.length; FN/=GoalStandard.length;
		// The normalised tallies sum to 1, so this is the share of agreeing cases: a non-empty
		// detection checked against 3 goal standards, 2 of them non-empty, gives 2/3.
		return (TP+TN)/(TP+TN+FP+FN);
	}
	
	@Override
	public double TruePositive() {return TP/(TP+FN);}
	@Override
	public double TrueNegative() {return TN/(TN+FP);}
	@Override
	public double FalsePositive() {return FP/(FP+TP);}
	@Override
	public double FalseNegative() {return FN/(FN+TN);}
}
