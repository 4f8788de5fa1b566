/*
 * Writes a single number into entry 13 of a multilayer perceptron's option array. The number comes
 * from a replaceable Discrete function applied to the count of non-class attributes. By default
 * that count is averaged with nbclass. Parameters swaps in both the function and the class count.
 */
package dataMining.classifiers.parameters;

import mathematics.functions.Discrete;

import weka.classifiers.Classifier;
import weka.classifiers.functions.MultilayerPerceptron;
import weka.core.Instances;

public class MultiLayerPerceptronParameters implements ClassifierParameterFunction
{
	/**
	 * Number of classes
	 */
	private int nbclass = 2;

	/**
	 * Data for nodes computation
	 */
	private int[] attributes = new int[1];

	/**
	 * Function model for the number of hidden nodes
	 */
	private Discrete funcnbnode = new Discrete()
	{
		@Override
		public int Compute(int[] parameters)
		{
			// The + runs before >>: with 10 attributes and nbclass 2, (10 + 2) >> 1 gives 6.
			// nbclass is read at call time, so a later Parameters call changes the result.
			return (parameters[0] + nbclass >> 1);
		}

		@Override
		public short Compute(short[] parameters)
		{
			return (short)(parameters[0] + nbclass >> 1);
		}
	};

	@Override
	public synchronized void Compute(final Classifier classifier, final Instances instances) throws Exception
	{
		final String[] options = ((MultilayerPerceptron)classifier).getOptions();
		// This one-element buffer is shared across calls; Compute is synchronized, so concurrent
		// calls cannot overwrite it mid-computation.
		attributes[0] = instances.numAttributes() - 1;
		options[13] = String.valueOf(funcnbnode.Compute(attributes));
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
		if(parameters.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameters required.");

		// The order is fixed: first a Discrete, then an Integer. A wrong type fails with
		// ClassCastException before nbclass is set.
		funcnbnode = (Discrete)parameters[0];
		nbclass = (Integer)parameters[1];
	}
}
