package measures.qef;

import characterization.shapes.skeletons.Skeleton;
import characterization.shapes.skeletons.ThinningNgZhouQuek;

import images.ImageFeatures;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;

import morphology.Dilate;
import morphology.StructuringElement;

/** Length quality evaluation function, comparing the skeletons of the Detection and of the Goal Standard with their dilated versions.
 */
public class LengthQEF 
		implements QualityEvaluationFunction
{
	/** Structuring Element. */
	private StructuringElement		se=null;
	
	private final Dilate				dilate=new Dilate();
	
	/** Thinning is used in the computation. */
	private final Skeleton			skeleton=new Skeleton(new ThinningNgZhouQuek());

	/** Detection image and Goal Standard(one or more). */
	private BufferedImage					det, gs;
	
	private BufferedImage					inf1;
	private BufferedImage					inf2;
	private BufferedImage					supn;
	private BufferedImage					supd;

	private BufferedImage					skeldet;
	private BufferedImage					skelgs;

	private final ImageFeatures	imageFeatures=new ImageFeatures();
	
	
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
		// Only the Detection type is tested; the Goal Standard must match it through the equality
		// check below.
		if(Detection.getType()!=BufferedImage.TYPE_BYTE_BINARY)
		{
			throw(new IllegalArgumentException("Binary image required."));
		}
		
		if(!ImageTools.areDimensionsAndTypeEqual(Detection,GoalStandard[0]))
			throw(new IllegalArgumentException("Detection and Goal Standard have different dimensions."));

		if( SizeSE>0 && (se==null || SizeSE!=
			se.getOrder()))
		{
			se=new StructuringElement(new Object[]{SizeSE, StructuringElement.DISK});
			dilate.setStructuringElement(se);
		}
		
		// Buffers are cached between calls and rebuilt only when the image size or type differs.
		if(det==null || !ImageTools.areDimensionsAndTypeEqual(Detection, det))
		{
			skelgs=skeldet=
			supd=supn=
			inf2=inf1=
			gs=det=null;

			det=ImageNew.Same(Detection);
			gs=ImageNew.Same(Detection);
			
			inf1=ImageNew.Same(Detection);
			inf2=ImageNew.Same(Detection);
			supn=ImageNew.Same(Detection);
			supd=ImageNew.Same(Detection);

			skeldet=ImageNew.Same(Detection);
			skelgs=ImageNew.Same(Detection);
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
			
			// The Detection skeleton does not depend on the Goal Standard, yet it is recomputed on
			// every pass.
			skeleton.Filter(Detection, skeldet, nbCPU);
			// Skeleton pixels of the Detection lying in the dilated Goal Standard count as
			// covered, and the same holds in reverse below.
			ImageOperations.Minimum(skeldet,gs,inf1);
		
			skeleton.Filter(GoalStandard1, skelgs, nbCPU);
			ImageOperations.Minimum(det,skelgs,inf2);

			ImageOperations.Maximum(inf1,inf2,supn);
			ImageOperations.Maximum(skeldet,skelgs,supd);
			
			
			// Covered skeleton pixels over the union of both skeletons; 18 out of 24 gives 0.75.
			// Empty skeletons on both sides count as a full match.
			double union=imageFeatures.Counter(supd, 0, 0);
			score+=union==0 ? 1 : (double)imageFeatures.Counter(supn, 0, 0)/union;
		}

			// The score is the average over all Goal Standards.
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
