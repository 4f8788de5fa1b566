/*
 * Scores a boolean vector and also reports per-variable importance and a cost.
 */
package metaheuristics;

public interface EvaluationFunctionBinary
{
	public double Evaluate(final boolean[] values);
	public double[] getImportanceVariable();
	public double getCost();
}
