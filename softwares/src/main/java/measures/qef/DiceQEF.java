package measures.qef;

import images.ImageFeatures;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;

import morphology.Dilate;
import morphology.StructuringElement;

/** Quality evaluation based on the DICE index.
 */
public class DiceQEF 
		implements QualityEvaluationFunction
{
	/** Structuring Element */
	private StructuringElement			se=null;
	
	private final Dilate				dilate=new Dilate();
	
	private BufferedImage					det, gs;
	
	private BufferedImage					inf1;
	private BufferedImage					inf2;
	private BufferedImage					supn;
	private BufferedImage					supd;

	private final ImageFeatures			imageFeatures=new ImageFeatures();
	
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
		// Only the first Goal Standard is checked; others must match Detection for the buffer
		// operations.
		if(!ImageTools.areDimensionsAndTypeEqual(Detection,GoalStandard[0]))
			throw(new IllegalArgumentException("Detection and Goal Standard have different dimensions."));

		// The element is rebuilt only when its size changes, so repeated calls with the same
		// SizeSE reuse it.
		if( 0<SizeSE && (se==null || SizeSE!=
			se.getOrder()))
		{
			se=new StructuringElement(new Object[]{SizeSE, StructuringElement.DISK});
			dilate.setStructuringElement(se);
		}
		
		// Work images are reallocated only when the input dimensions or type change, and are
		// reused otherwise.
		if(det==null || !ImageTools.areDimensionsAndTypeEqual(Detection, det))
		{
			supd=supn=
			inf2=inf1=
			gs=det=null;

			det=ImageNew.Same(Detection);
			gs=ImageNew.Same(Detection);
			
			inf1=ImageNew.Same(Detection);
			inf2=ImageNew.Same(Detection);
			supn=ImageNew.Same(Detection);
			supd=ImageNew.Same(Detection);
		}
		
		double score=0;
	
		if(SizeSE>0)
			dilate.Filter(Detection, det, nbCPU);
		else
			ImageNew.Copy(Detection, det);
		
		for(BufferedImage GoalStandard1:GoalStandard)
		{
			if(0<SizeSE)
				dilate.Filter(GoalStandard1, gs, nbCPU);
			else
				ImageNew.Copy(GoalStandard1, gs);
			
			// Detection pixels found inside the dilated Goal Standard, and the reverse below,
			// count as matches within the tolerance.
			ImageOperations.Minimum(det,GoalStandard1,inf1);
			ImageOperations.Minimum(gs,Detection,inf2);
			ImageOperations.Maximum(inf1,inf2,supn);
			ImageOperations.Maximum(Detection,GoalStandard1,supd);
			
			// Twice the matched pixels over the sum of both sizes; 30 matched out of 40 and 35
			// gives 60/75 = 0.8. Two empty images count as a full match.
			double s=2*imageFeatures.Counter(supn, 0, 0);
			double sizes=imageFeatures.Counter(Detection, 0, 0)+
					imageFeatures.Counter(GoalStandard1, 0, 0);
			
			score+=sizes==0 ? 1 : s/sizes;
		}

			// The score is the mean over all Goal Standards, each one weighing the same.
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
