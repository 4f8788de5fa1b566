package dataMining.classifiers.parameters;

import mathematics.functions.Discrete;

import weka.classifiers.Classifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class RandomForestParameters implements ClassifierParameterFunction
{
	/**
	 * Function model for the number of trees
	 */
	private Discrete funcnbtree = new Discrete()
	{
		@Override
		public int Compute(int[] parameters)
		{
			// A single attribute gives one tree, otherwise five trees per attribute, so 8
			// attributes give 40 trees.
			return (parameters[0] == 1 ? 1 : (int)(5d * parameters[0]));
		}

		@Override
		public short Compute(short[] parameters)
		{
			return (short)(parameters[0] == 1 ? 1 : (int)(5d * parameters[0]));
		}
	};

	/**
	 * Function model for the size of the trees
	 */
	private Discrete funcsizetree = new Discrete()
	{
		@Override
		public int Compute(int[] parameters)
		{
			// Rounded square root of the attribute count, so 8 attributes give 3.
			return (int)(Math.sqrt(parameters[0]) + 0.5);
		}

		@Override
		public short Compute(short[] parameters)
		{
			return (short)(Math.sqrt(parameters[0]) + 0.5);
		}
	};
	
	/**
	 * Data for trees computation
	 */
	private int[] attributes = new int[1];


	@Override
	public synchronized void Compute(final Classifier classifier, final Instances instances) throws Exception
	{		
		// Stored in a shared buffer, which is why Compute is synchronized.
		attributes[0] = instances.numAttributes() - 1;
		// The tree count is the number of iterations (-I) and the tree size the number of
		// attributes drawn at each node (-K); other options are left unchanged.
		((RandomForest)classifier).setNumIterations(funcnbtree.Compute(attributes));
		((RandomForest)classifier).setNumFeatures(funcsizetree.Compute(attributes));
	}

	@Override
	public boolean isCompatible(final Classifier classifier)
	{
		return classifier instanceof RandomForest;
	}

	@Override
	public void Parameters(final Object... parameters)
	{
		if(parameters.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameters required.");

		// Order is tree count function first, then tree size function.
		funcnbtree = (Discrete)parameters[0];
		funcsizetree = (Discrete)parameters[1];
	}
}
