package measures.qef;

import java.awt.image.BufferedImage;

/** General QualityEvaluationFunction method prototype.
 */
public interface QualityEvaluationFunction
{
	/** Evaluate the score between a Detection and a Goal Standard.
	 * @param Detection
	 * @param SizeSE
	 * @param nbCPU = Number of CPUs is the number of thread available
	 * @param GoalStandard 
	 * @return double The computed Score
	 */
	double Evaluate(BufferedImage Detection, int SizeSE, int nbCPU, BufferedImage... GoalStandard);
	
	/** Get true positives.
	 * 
	 * @return true positive in the binary sense
	 */
	double TruePositive();

	/** Get true negatives.
	 * 
	 * @return true negative in the binary sense
	 */
	double TrueNegative();

	/** Get false positives.
	 * 
	 * @return false positive in the binary sense
	 */
	double FalsePositive();

	/** Get false negatives.
	 * 
	 * @return false negative in the binary sense
	 */
	double FalseNegative();
	
}
