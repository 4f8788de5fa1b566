/*
 * Derives a three-value layer string for a multilayer perceptron from the dataset width and
 * nbclass, writes it into entry 13 of the classifier's option array, and reapplies the options;
 * Parameters replaces nbclass.
 */
package dataMining.classifiers.parameters;

import weka.classifiers.Classifier;
import weka.classifiers.functions.MultilayerPerceptron;
import weka.core.Instances;

/**
 * Computes the number of hidden layer nodes in deep multilayer perceptron
 */
public class DnnParameters implements ClassifierParameterFunction
{
	/**
	 * Number of classes
	 */
	private int nbclass = 2;
	

	@Override
	public synchronized void Compute(final Classifier classifier, final Instances instances) throws Exception
	{
		final String[] options = ((MultilayerPerceptron)classifier).getOptions();
		final int nbatt = instances.numAttributes() - 1;		
		// Because + binds tighter than >>, the middle value is (nbatt + nbclass) / 2 rounded down:
		// with 11 attributes and nbclass 2 this writes "10,6,2".
		options[13] = String.valueOf(nbatt + "," + (nbatt + nbclass >> 1) + "," + nbclass);
		
		((MultilayerPerceptron)classifier).setOptions(options);
	}

	@Override
	public boolean isCompatible(final Classifier classifier)
	{
		return classifier instanceof MultilayerPerceptron;
	}

	@Override
	public void Parameters(final Object... parameters)
	{
		if(parameters.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameters required.");

		nbclass = (Integer)parameters[0];
	}
}
