package measures.qef;

import java.awt.image.BufferedImage;

/** Product of the length, number and surface quality evaluation functions.
 */
public class CAL 
		implements QualityEvaluationFunction
{
	private LengthQEF		lenqef=new LengthQEF();
	
	private NumberQEF		numqef=new NumberQEF();
	
	private SurfaceQEF		surfqef=new SurfaceQEF();
	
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
		// Each factor is a score in [0,1] on the same inputs, so a zero in any one makes the
		// product zero; for 0.5, 0.8 and 1 the result is 0.4.
		return(lenqef.Evaluate(Detection, SizeSE, nbCPU,GoalStandard)*
				numqef.Evaluate(Detection, SizeSE, nbCPU,GoalStandard)*
				surfqef.Evaluate(Detection, SizeSE, nbCPU,GoalStandard));	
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
