/*
 * Scores a double vector and also reports per-variable importance and a cost.
 */
package metaheuristics;

public interface EvaluationFunction
{
	public double Evaluate(final double[] values);
	public double[] getImportanceVariable();
	public double getCost();
}
