package measures.qef;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import morphology.Dilate;
import morphology.StructuringElement;

/** Quality evaluation comparing the number of connected components of the Detection and of the Goal Standard.
 */
public class NumberQEF 
		implements QualityEvaluationFunction
{
	private StructuringElement			se=null;
	
	private Dilate						dilate=new Dilate();
	
	/** This algorithm is used for labelling the shapes. 
	 * Labeling is needed to create a image in which each shape of the image have an unique gray level value. */
	private ConnectedComponentLabeling		ccl=new UnionFindCcl();
	
	/** Detection image and Goal Standard(one or more). */
	private BufferedImage					det, gs;
	
	/** Evaluate the score between a Detection and a Goal Standard.
	 * @param Detection
	 * @param SizeSE
	 * @param nbCPU = Number of CPUs is the number of thread available
	 * @param GoalStandard 
	 * @return double The computed Score
	 */
	@Override
	public double Evaluate(BufferedImage Detection, int SizeSE, int nbCPU, BufferedImage... GoalStandard)
	{
		if(!ImageTools.areDimensionsAndTypeEqual(Detection,GoalStandard[0]))
			throw(new IllegalArgumentException("Detection and Goal Standard have different dimensions."));

		// A SizeSE of zero or below skips dilation, and the images are compared as given.
		if( SizeSE>0 && (se==null || SizeSE!=
			se.getOrder()))
		{
			se=new StructuringElement(new Object[]{SizeSE, StructuringElement.DISK});
			dilate.setStructuringElement(se);
		}
		
		if(det==null || !ImageTools.areDimensionsAndTypeEqual(Detection, det))
		{
			gs=det=null;

			det=ImageNew.Same(Detection);
			gs=ImageNew.Same(Detection);
		}
		
		double score=0;
	
		if(SizeSE>0)
			dilate.Filter(Detection, det, nbCPU);
		else
			ImageNew.Copy(Detection, det);
		
		// Dilating first can merge nearby components, so the counts compared depend on SizeSE.
		ccl.Label(det, 0, true);
		// The count is read before ccl is reused for each Goal Standard, which replaces its
		// result.
		double nbdet=ccl.ConnectedComponentsNumber();
				
		for(int i=0; i<GoalStandard.length; i++)
		{
			if(SizeSE>0)
				dilate.Filter(GoalStandard[i], gs, nbCPU);
			else
				ImageNew.Copy(GoalStandard[i], gs);
		
			ccl.Label(gs, 0, true);
			double nbgs=ccl.ConnectedComponentsNumber();

			// One minus the relative difference in counts; 4 against 5 gives 1 - 1/5 = 0.8. Two
			// images with no components have equal counts and score 1.
			score+=1.-(Math.max(nbdet, nbgs)==0 ? 0. : Math.min(1., (Math.abs(nbdet-nbgs)/Math.max(nbdet, nbgs))));
		}
		
		// The result is the mean over all Goal Standards.
		return(score/GoalStandard.length);
	}
	
	/** Get true positives.
	 * 
	 * @return true positive in the binary sense
	 */
	@Override
	public double TruePositive()
	{
		return(-1);
	}


	/** Get true negatives.
	 * 
	 * @return true negative in the binary sense
	 */
	@Override
	public double TrueNegative()
	{
		return(-1);
	}

	/** Get false positives.
	 * 
	 * @return false positive in the binary sense
	 */
	@Override
	public double FalsePositive()
	{
		return(-1);
	}

	/** Get false negatives.
	 * 
	 * @return false negative in the binary sense
	 */
	@Override
	public double FalseNegative()
	{
		return(-1);
	}
}
