/*
 * Scores a detection image against goal standard images by pixel overlap, optionally dilating each
 * side with a disk of size SizeSE to tolerate small offsets. The structuring element and six work
 * images are kept between calls; the element is rebuilt only when the size changes, and the images
 * only when the dimensions or type change. For each goal standard, a ratio of two pixel counts is
 * added to the score and every pixel is tallied into TP, TN, FP and FN. Evaluate returns the mean
 * ratio, and the getters read the tallies of the last call.
 */
package measures.qef;

import images.ImageFeatures;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;

import morphology.Dilate;
import morphology.StructuringElement;

public class SurfaceQEF implements QualityEvaluationFunction
{
	private StructuringElement se=null;
	private final Dilate dilate=new Dilate();
	private final ImageFeatures IF=new ImageFeatures();
	private BufferedImage det, gs, inf1, inf2, supn, supd;
	private double TP, TN, FP, FN;
	
	@Override
	public double Evaluate(final BufferedImage Detection, final int SizeSE, final int nbCPU, final BufferedImage... GoalStandard)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(Detection, GoalStandard[0])) throw new IllegalArgumentException("Detection and Goal Standard have different dimensions.");
		// A SizeSE of zero or less leaves the element untouched, and the steps below then copy
		// instead of dilating.
		if ((SizeSE>0) && ((se==null) || (SizeSE!=se.getOrder()))) {se=new StructuringElement(SizeSE, StructuringElement.DISK); dilate.setStructuringElement(se);}
		if ((det==null) || (!ImageTools.areDimensionsAndTypeEqual(Detection, det)))
		{
			// Old work images are dropped before six new ones, sized and typed like Detection, are
			// allocated.
			supd=supn=inf2=inf1=gs=det=null;
			det=ImageNew.Same(Detection); gs=ImageNew.Same(Detection);
			inf1=ImageNew.Same(Detection); inf2=ImageNew.Same(Detection);
			supn=ImageNew.Same(Detection); supd=ImageNew.Same(Detection);
		}
		double score=0; FN=FP=TN=TP=0;
		if (SizeSE>0) dilate.Filter(Detection, det, nbCPU);
		else ImageNew.Copy(Detection, det);
		for (final BufferedImage GoalStandard1 : GoalStandard)
		{
			if (0<SizeSE) dilate.Filter(GoalStandard1, gs, nbCPU);
			else ImageNew.Copy(GoalStandard1, gs);
			ImageOperations.Minimum(det, GoalStandard1, inf1);
			ImageOperations.Minimum(gs, Detection, inf2);
			ImageOperations.Maximum(inf1, inf2, supn);
			ImageOperations.Maximum(Detection, GoalStandard1, supd);
			for (int y=0; y<Detection.getHeight(); y++)
				for (int x=0; x<Detection.getWidth(); x++)
				{
					// Each pixel is classified twice: raw detection against dilated goal standard,
					// then dilated detection against raw goal standard. The four tallies therefore
					// sum to twice the pixel count for each goal standard.
					if ((Detection.getRaster().getSample(x, y, 0)>0) && (gs.getRaster().getSample(x, y, 0)>0)) TP++;
					else if ((Detection.getRaster().getSample(x, y, 0)==0) && (gs.getRaster().getSample(x, y, 0)==0)) TN++;
					else if ((Detection.getRaster().getSample(x, y, 0)>0) && (gs.getRaster().getSample(x, y, 0)==0)) FP++;
					else if ((Detection.getRaster().getSample(x, y, 0)==0) && (gs.getRaster().getSample(x, y, 0)>0)) FN++;
					if ((det.getRaster().getSample(x, y, 0)>0) && (GoalStandard1.getRaster().getSample(x, y, 0)>0)) TP++;
					else if ((det.getRaster().getSample(x, y, 0)==0) && (GoalStandard1.getRaster().getSample(x, y, 0)==0)) TN++;
					else if ((det.getRaster().getSample(x, y, 0)>0) && (GoalStandard1.getRaster().getSample(x, y, 0)==0)) FP++;
					else if ((det.getRaster().getSample(x, y, 0)==0) && (GoalStandard1.getRaster().getSample(x, y, 0)>0)) FN++;
				}
			// Counts non-zero pixels of the numerator and union images; an empty union (both
			// images empty) counts as a full match.
			double union=IF.Counter(supd, 0, 0);
			// For example, 30 numerator pixels over a 50-pixel union add 0.6 for this goal
			// standard.
			score+=union==0 ? 1 : (double)(IF.Counter(supn, 0, 0))/union;
		}
		TP/=GoalStandard.length; TN/=GoalStandard.length;
		FP/=GoalStandard.length; FN/=GoalStandard.length;
		System.err.println("Check result");
		return score/GoalStandard.length;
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
