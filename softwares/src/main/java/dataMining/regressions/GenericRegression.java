package dataMining.regressions;

import arrays.ArrayStatistics;

import dataMining.classifiers.Classification;
import dataMining.classifiers.parameters.ClassifierParameterFunction;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import jsat.classifiers.CategoricalData;
import jsat.classifiers.DataPoint;
import jsat.linear.DenseVector;
import jsat.regression.RegressionDataSet;
import jsat.regression.Regressor;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Stateful wrapper over a weka classifier (numeric class) or a jSAT Regressor: it predicts each row
 * of a file from a model trained without it, then compares the predictions with the targets.
 */
public class GenericRegression
{
	/**
	 * Names of the values given by Checks(), in the same order: rank correlations and their
	 * statistics (see arrays.ArrayStatistics) between the targets and the predictions.
	 */
	public String[] checknames = {"Pearson", "Spearman", "SpearmanError", "SpearmanStudent", "SpearmanZScore", "GoodmanKruskalGamma", "KendallTauA", "KendallTauB"};
	
	/**
	 * Kept untyped because it is either a weka Classifier or a jSAT Regressor. Build and Predict
	 * test for Classifier first.
	 */
	private final Object classifier;
	private final ClassifierParameterFunction paramfunc;
	private double[] predictions = new double[0];
	/**
	 * Sized from checknames, so a new name needs a matching assignment in LearnPredictEvaluate.
	 */
	private final double[] checks = new double[checknames.length];
	
	/**
	 * @param clf	A weka Classifier (numeric class) or a jSAT Regressor; it is copied for each training.
	 * @param cpf	Function setting the (weka) classifier parameters from each training set. Can be null.
	 */
	public GenericRegression(Object clf, ClassifierParameterFunction cpf)
	{
		if (!(clf instanceof Classifier) && !(clf instanceof Regressor))
		{
			throw new IllegalArgumentException("The classifier must be a weka Classifier or a jSAT Regressor.");
		}
		classifier = clf;
		paramfunc = cpf;
	}
	
	/**
	 * Predicts each non-excluded row from a model trained on the other folds, then computes the checks
	 * between the targets and the predictions.
	 * @param data	The data file, its target being the numeric column to predict.
	 * @param validation	Only Regression.KFCV is supported.
	 * @param nb	Number of folds; at most one per row (leave-one-out).
	 */
	public void LearnPredictEvaluate(FichierTabule data, int validation, int nb) throws Exception
	{
		if (validation != Regression.KFCV)
		{
			throw new IllegalArgumentException("Validation type unknown or not supported.");
		}
		Instances all = FichierTabuleConverter.FichierTabuleToWekaInstances(data, data.Name() + "Instances");
		if (all.classIndex() < 0 || !all.classAttribute().isNumeric())
		{
			throw new IllegalArgumentException("The target of the file must be a numeric column.");
		}
		final int n = all.numInstances();
		// nb is capped at the row count. With nb at zero or below, the fold loop never runs and
		// every prediction stays 0.
		nb = Math.min(nb, n);
		int[] folds = new int[n];
		Classification.FillAndRandomize(folds, nb, true);
		// A new array per call, so an array obtained earlier from Predictions() keeps its values.
		predictions = new double[n];
		double[] targets = new double[n];
		
		for (int f = 0; f < nb; f++)
		{
			// An empty set with the same header, sized for up to n rows.
			Instances train = new Instances(all, n);
			for (int i = 0; i < n; i++)
			{
				if (folds[i] != f)
				{
					train.add(all.instance(i));
				}
			}
			Object current = Build(train);
			for (int i = 0; i < n; i++)
			{
				if (folds[i] == f)
				{
					predictions[i] = Predict(current, all.instance(i));
					// Filled in the same pass as predictions, so both arrays stay aligned by row
					// index.
					targets[i] = all.instance(i).classValue();
				}
			}
		}
		
		checks[0] = ArrayStatistics.Correlation(targets, predictions);
		checks[1] = ArrayStatistics.Spearman(targets, predictions);
		// These static values are read after the Spearman call just above and must stay after it.
		checks[2] = ArrayStatistics.SpearmanError;
		checks[3] = ArrayStatistics.SpearmanStudent;
		checks[4] = ArrayStatistics.SpearmanZScore;
		checks[5] = ArrayStatistics.GoodmanKruskalGamma(targets, predictions);
		checks[6] = ArrayStatistics.Kendall(targets, predictions);
		checks[7] = ArrayStatistics.KendallB(targets, predictions);
	}
	
	/**
	 * @return Predicted values of the non-excluded rows in the last LearnPredictEvaluate (the array itself).
	 */
	public double[] Predictions()
	{
		return predictions;
	}
	
	/**
	 * @return Values of the last evaluation, named by checknames (the array itself).
	 */
	public double[] Checks()
	{
		return checks;
	}
	
	// Trains a copy of the classifier.
	private Object Build(Instances train) throws Exception
	{
		if (classifier instanceof Classifier)
		{
			// A fresh copy for every fold, so no fold's model carries training from another.
			Classifier current = AbstractClassifier.makeCopy((Classifier) classifier);
			if (paramfunc != null && paramfunc.isCompatible(current))
			{
				paramfunc.Compute(current, train);
			}
			current.buildClassifier(train);
			return current;
		}
		Regressor current = ((Regressor) classifier).clone();
		RegressionDataSet dataset = new RegressionDataSet(train.numAttributes() - 1, new CategoricalData[0]);
		for (Instance inst : train)
		{
			dataset.addDataPoint(ToDataPoint(inst), inst.classValue());
		}
		current.train(dataset);
		return current;
	}
	
	private double Predict(Object current, Instance inst) throws Exception
	{
		if (current instanceof Classifier)
		{
			return ((Classifier) current).classifyInstance(inst);
		}
		return ((Regressor) current).regress(ToDataPoint(inst));
	}
	
	// The attributes other than the class, as a jSAT numerical vector.
	private static DataPoint ToDataPoint(Instance inst)
	{
		// One slot fewer than the attributes, to leave out the class. This needs a set class
		// index, which LearnPredictEvaluate checks.
		double[] values = new double[inst.numAttributes() - 1];
		for (int a = 0, v = 0; a < inst.numAttributes(); a++)
		{
			if (a != inst.classIndex())
			{
				values[v++] = inst.value(a);
			}
		}
		// All inputs are numerical. The empty arrays mean no categorical features, matching the
		// dataset built in Build.
		return new DataPoint(new DenseVector(values), new int[0], new CategoricalData[0]);
	}
}
