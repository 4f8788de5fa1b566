package dataMining.classifiers.parameters;

import weka.classifiers.Classifier;
import weka.core.Instances;

/**
 * Sets classifier options derived from a dataset; isCompatible should be checked before Compute.
 */
public interface ClassifierParameterFunction
{
	/**
	 * Computes parameters according to the dataset
	 */
	public void Compute(final Classifier classifier, final Instances instances) throws Exception;

	/**
	 * True if this classifier is compatible
	 */
	public boolean isCompatible(final Classifier classifier);

	/**
	 * Sets any desired parameter
	 */
	public void Parameters(final Object... parameters);
}
