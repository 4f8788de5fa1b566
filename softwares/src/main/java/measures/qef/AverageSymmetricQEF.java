package measures.qef;

import java.awt.image.BufferedImage;

import measures.BasicMeasures;
import measures.hedgehop.Distance;
import measures.hedgehop.DistanceMapComputer;
import measures.hedgehop.DistanceTools;

import morphology.Dilate;
import morphology.StructuringElement;

/** Off-line evaluation function, which combines under-segmentation error and over-segmentation error using Euclidean geometry.
 * Evaluation is not implemented yet.
 */
public class AverageSymmetricQEF 
		implements QualityEvaluationFunction
{
	/**
	 * These fields are final and null, so they can never hold a working element or image.
	 */
	private final StructuringElement		se=null;
	private final Dilate					dilate=new Dilate();
	private final DistanceMapComputer		dmcdet=new DistanceMapComputer();
	private final DistanceMapComputer		dmcgs=new DistanceMapComputer();
	/**
	 * The two numbers are passed unchanged to the distance factory.
	 */
	private final Distance				montanary=DistanceTools.CreateMontanariDistance(2, 7);
	
	private final BasicMeasures			bbcpsdet=new BasicMeasures();

	private final BasicMeasures			bbcpsgs=new BasicMeasures();
	
	private final BufferedImage			det=null;
	private final BufferedImage			gs=null;
	private final boolean[][]				booldet=null;
	private final boolean[][]				boolgs=null;
	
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
		// Always throws, so this function cannot be used in a score.
		throw(new Error("Method to upgrade."));
	}

	/** Get true positives.
	 * 
	 * @return true positive in the binary sense
	 */
	@Override
	public double TruePositive()
	{
		// -1 marks a count that this function does not compute.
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
