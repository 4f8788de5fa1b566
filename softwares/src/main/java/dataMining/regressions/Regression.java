package dataMining.regressions;

import dataMining.InstancesTools;
import dataMining.classifiers.Classification;
import dataMining.classifiers.parameters.ClassifierParameterFunction;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.util.Arrays;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.CostMatrix;
import weka.classifiers.Evaluation;
import weka.core.Debug;
import weka.core.Instances;

/** 
 * Class that allows the computation of regression of big 2D arrays of data 
 * supposed to be organized in columns, each column being a different attribute
 * on different instances, organized in rows.
 * The file describing the data must have only one Nominal column.<br><br>  
 * You can reuse the instance of this class calling successively 2 regressions with it. But don't use 
 * ComputeAndPredict and Compute the same time for a same object !<br>
 * Once all operations are done, you can get result describing the regression. Those results are 
 * reseted when Compute() is called a second time. Then be paying attention to all what is done
 * before using again the Compute() method.
 * @see dataMining.classifiers.Classification
 * @see filesAndFolders.fichiersTabules.FichierTabule
 *
 */
public class Regression 
{
	/**
	 * These three codes select the validation branch in Compute; ComputeAndPredict accepts only
	 * KFCV.
	 */
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	public static final int BSCV = 2;

	// Donnees :
	private static int target = -1;
	private int RandomSeed = 1;
	private CostMatrix costmatrix = null;
	private Evaluation evaluation = null;
	
	// Resultats :
	private double[] Regressions = null;
	private double Correlation = 0d;
	private double ErrorRate = 0d;
	private double RelativeAbsolutError = 0d;
	private double RootRelativeSquaredError = 0d;
	private double RootMeanSquaredError = 0d;
	private double MeanAbsoluteError;
	
	
	/**
	 * Compute the regression model from a data file and keep the evaluation reports as well as the build 
	 * classifier as attributes. 
	 * @param data : FichierTabule : The data file describing the domain to test (classifier).
	 * @param classifier : Classifier : the classifier to use to compute the regression.
	 * @param paramfunc : ClassifierParameterFunction : the tool to set parameters of the classifier,
	 * for example : function to compute automatically the decision maker for KNN methode.
	 * @param validation : int : Split, K-Fold, Bootstrap...
	 * @param nb : int : depending on the validation method, nb can be percentage or number of folds.
	 */
	public void Compute(FichierTabule data, Classifier classifier, ClassifierParameterFunction paramfunc, int validation, int nb) throws Exception
	{
		// Must run before setClassIndex below: it sets the static target to the single nominal
		// column, or throws if there is none.
		CheckFile(data);
		Instances instances = FichierTabuleConverter.FichierTabuleToWekaInstances(data, data.Name()+"Instances");
		instances.setClassIndex(target);
		Compute(instances, classifier, paramfunc, validation, nb);
		instances = null;
	}
	
	
	/** 
	 * Compute the regression model from a data file and keep the evaluation reports as well as the build 
	 * classifier as attributes.
	 * @param data : Instances object describing the domain to test this regression.
	 * @param classifier : The classifier used to calculate the regression.
	 * @param paramfunc : the tool to set parameters of the classifier, for example : function to compute 
	 * automatically the decision maker for KNN methode. Could be null if not need.
	 * @param validation : Type of validation to use. 
	 * @param nb : depending on the validation method, nb can be percentage or number of folds. 
	 */
	public void Compute(Instances data, Classifier classifier, ClassifierParameterFunction paramfunc, int validation, int nb) throws Exception
	{
		// A fixed seed gives the same randomization, split and folds on every call with the same
		// data.
		Debug.Random random = new Debug.Random(RandomSeed);
		Classifier current = null;
		Instances train = null;
		Instances test = null;
		costmatrix = null;
		// A cost matrix is built only for a nominal class; for a numeric target it stays null and
		// Evaluation gets no cost matrix.
		if (data.classAttribute().isNominal())
		{
			costmatrix = new CostMatrix(data.attribute(data.classIndex()).numValues());
		}
		evaluation = null;
		// A new Evaluation per call, so the results of a previous Compute are discarded.
		evaluation = new Evaluation(data, costmatrix);
		switch (validation)
		{
		case SPLIT:
			// Reorders the caller's Instances in place.
			data.randomize(random);
			// nb is the training percentage. With 200 instances and nb = 70, train gets 140 and
			// test gets 60. With nb = 100, the test set is empty.
			int trainSize =(int) Math.round(data.numInstances() * nb / 100.0);
			int testSize = data.numInstances() - trainSize;
			train = new Instances(data, 0, trainSize);
			test = new Instances(data, trainSize, testSize);
			// Tuning and training work on a copy, so the classifier passed in is left unbuilt.
			current = AbstractClassifier.makeCopy(classifier);
			if (paramfunc != null)
				paramfunc.Compute(current, train);
			current.buildClassifier(train);
			evaluation.evaluateModel(current, test);
			current = null;
			test = null;
			train = null;
			break;
		case KFCV:
			// Here the parameters are set on the caller's classifier itself, not on a copy. Weka's
			// crossValidateModel trains its own copy for each fold.
			if (paramfunc != null)
				paramfunc.Compute(classifier, data);
			evaluation.crossValidateModel(classifier, data, nb, random);
			break;
		// Bootstrap: nb rounds, each with a training set of the same size as the data, drawn with
		// replacement. The rows never drawn, the out-of-bag rows, form the test set.
		case BSCV:
			boolean[] used = new boolean[data.numInstances()];
			data.randomize(random);
			for (int f = 0; f < nb; f++)
			{
				// Reset each round, so out-of-bag rows are computed for this round only.
				Arrays.fill(used, false);
				train = InstancesTools.CreateEmpty(data, "TrainSet");
				train.setClassIndex(data.classIndex());
				test = InstancesTools.CreateEmpty(data, "TestSet");
				test.setClassIndex(data.classIndex());
				while(train.numInstances() < data.numInstances())
				{
					int t = (int) (random.nextDouble()*data.numInstances());
					train.add(data.instance(t));
					used[t] = true;
				}
				for (int t = 0; t < used.length; t++)
				{
					if (!used[t])
						test.add(data.instance(t));
				}
				current = AbstractClassifier.makeCopy(classifier);
				if (paramfunc != null)
					paramfunc.Compute(current, train);
				current.buildClassifier(train);
				for (int t = 0; t < test.numInstances(); t++)
				{
					// Predictions from every round accumulate in the same Evaluation, so the
					// statistics cover all nb rounds together.
					evaluation.evaluateModelOnceAndRecordPrediction(current, test.instance(t));
				}
				current = null;
				test = null;
				train = null;
			}
			used = null;
			break;
		default:
			throw new IllegalArgumentException("Validation type unknown or not supported.");
		}
		// Goes through the clamping setter, so the stored value always lies in [-1, 1].
		Correlation(evaluation.correlationCoefficient());
		ErrorRate = evaluation.errorRate();
		RelativeAbsolutError = evaluation.relativeAbsoluteError();
		RootRelativeSquaredError = evaluation.rootRelativeSquaredError();
		RootMeanSquaredError = evaluation.rootMeanSquaredError();
		MeanAbsoluteError = evaluation.meanAbsoluteError();
		random = null;
	}
	
	/**
	 * Compute the regression model from a data file and keep the evaluation reports as well as the build 
	 * classifier as attributes. Only K-Fold validation is available.
	 * This method allows you to retrieve the values the regression finds for the test files.
	 * To get them you need to call the Regressions() method.
	 * The call of this method erase the previous regression computed in this class 
	 * if Regression.Compute() was before called at least once.<br>
	 * @see Regression#Regressions()
	 * @see Regression#Compute(Instances, Classifier, ClassifierParameterFunction, int, int)
	 * @param data : The data file describing the domain to test this regression.
	 * @param classifier : Classifier : The classifier used to calculate the regression.
	 * @param paramfunc : ClassifierParameterFunction : the tool to set parameters of the classifier,
	 *  for example : function to compute automatically the decision maker for KNN methode.
	 * @param validation int : only K-Fold is supported.
	 * @param nb : int : number of folds.
	 */
	public void ComputeAndPredict(FichierTabule data, Classifier classifier, ClassifierParameterFunction paramfunc, int validation, int nb) throws Exception
	{
		int i;
		// One fold number per row of the file. folds is indexed with the same row index as
		// instances and the file selection below.
		int[] folds = new int[data.Height()];
		Classification.FillAndRandomize(folds, nb, true);
		Classifier currentclassifier = null;
		CheckFile(data);
		Instances instances = FichierTabuleConverter.FichierTabuleToWekaInstances(data, "instances");
		// Excluded columns are not converted, so the class is found by name.
		instances.setClassIndex(instances.attribute(data.getColumnName(target)).index());
		Instances train = InstancesTools.CreateEmpty(instances, "train");
		Instances test = InstancesTools.CreateEmpty(instances, "test");

		// The array is reused when the row count is unchanged. Entries are then overwritten only
		// for rows that land in a test fold.
		if ((Regressions == null) || (Regressions.length != instances.numInstances()))
		{
			Regressions = null;
			Regressions = new double[instances.numInstances()];
		}
		costmatrix = null;
		if (instances.classAttribute().isNominal())
		{
			costmatrix = new CostMatrix(instances.attribute(instances.classIndex()).numValues());
		}
		evaluation = null;
		evaluation = new Evaluation(instances, costmatrix);
		if (paramfunc != null)
			paramfunc.Compute(classifier, instances);
		train.clear();
		switch (validation)
		{
		case KFCV:
			for (int n = 0; n < nb; n++)
			{
				data.ClearSelectionRows();
				for (i = 0; i < folds.length; i++)
				{
					if (folds[i] == n)
					{
						test.add(instances.instance(i));
						// The selection marks the test rows of this fold. Regressions[i] below
						// depends on NextSelected returning them in the same ascending order in
						// which they were added to test.
						data.setSelected(i,true);
					}
					else
					{
						train.add(instances.instance(i));
						data.setSelected(i,false);
					}
				}
				// Each fold trains a fresh copy, so the caller's classifier stays unbuilt.
				currentclassifier = AbstractClassifier.makeCopy(classifier);
				currentclassifier.buildClassifier(train);
				for (int t = 0; t < test.numInstances(); t++)
				{
					i = data.NextSelected();
					// For a numeric class, Weka's distributionForInstance returns a one-element
					// array holding the predicted value, so res[0] is the prediction.
					double[] res = currentclassifier.distributionForInstance(test.instance(t));
					Regressions[i] = res[0];
					res = null;
					evaluation.evaluateModelOnceAndRecordPrediction(currentclassifier, test.instance(t));
				}
				// Once every test row is consumed, the selection must be exhausted and return -1.
				// Anything else means the test set and the selection are out of step.
				i = data.NextSelected();
				if (i != -1)
					throw new Error("Souci: i != -1.");
				// Cleared for the next fold. Without this, rows from earlier folds would pile up
				// in both sets.
				train.clear();
				test.clear();
			}
			Correlation(evaluation.correlationCoefficient());
			ErrorRate = evaluation.errorRate();
			RelativeAbsolutError = evaluation.relativeAbsoluteError();
			RootRelativeSquaredError = evaluation.rootRelativeSquaredError();
			RootMeanSquaredError = evaluation.rootMeanSquaredError();
			MeanAbsoluteError = evaluation.meanAbsoluteError();
			break;
		default:
			throw new IllegalArgumentException("Validation type unknown or not supported (yet).");
		}
	}
	
	
	/**
	 * Check the FichierTabule object to recognise the nominal and string columns in file.
	 * @param data : the file description.
	 */
	public static void CheckFile(FichierTabule data)
	{
		// Reset here, so the result depends only on this file.
		target = -1;
		for (int x = 0; x < data.Width(); x++)
		{
			// Exactly one nominal column is allowed. It becomes the class target.
			if (data.isNominal(x))
			{
				if (target != -1)
					throw new IllegalArgumentException("More than 1 nominal columns in data file.");
				target = x;
			}
			// column type 2 : string column
			if ((data.ColumnType(x) == FichierTabule.STRING) && (!data.isNominal(x)) && (!data.isExcludedColumn(x)))
				throw new IllegalArgumentException("Column "+x+" is STRING, not nominal and not excluded.");
		}
		if (target == -1)
			throw new IllegalArgumentException("Any nominal column in data file.");
		// Beyond the target, at least one other non-excluded column must remain as an input
		// attribute.
		if (data.nbColumn() - data.nbExcludedColumn() <= 1)
			throw new Error("Number of column not excluded is less than 2.");
		if (data.nbRows() == data.nbExcluded())
			throw new Error("Empty file or all rows excluded.");
	}

	
	
	// Statistical Quality Index :
	
	/**
	 * Correlation coefficient is a statistical metric converted to be useful as an estimator of classification 
	 * accuracy. Values are normalized to range from 0 for random behaviour to 1 for a perfect match.
	 * Values less than zero are possible if the classifier learns anti-correlation.
	 * Update the class attributes usable with getters. 
	 * @param corre : Value of the Correlation Coefficient.
	 */
	private void Correlation(double corre)
	{
		// Evaluation values outside [-1, 1] are clamped to the nearest bound.
		Correlation = corre;
		// On borne la valeur dans [-1, 1] :
		if (Correlation < -1d)
			Correlation = -1d;
		if (1d < Correlation)
			Correlation = 1d;
	}
	/**
	 * Correlation coefficient is a statistical metric converted to be useful as an estimator of classification 
	 * accuracy. Values are normalized to range from 0 for random behaviour to 1 for a perfect match.
	 * Values less than zero are possible if the classifier learns anti-correlation.
	 * @return Correlation coefficient, ranging from either -1 to +1, or 0 to 1.
	 */
	public double Correlation()
	{
		return Correlation;
	}
	/**
	 * Error rate computed as rate of incorrect classifications, divided by the number of evaluated instances.
	 * @return Classification error rate, expressed as a ratio [0,1].
	 */
	public double ErrorRate()
	{
		return ErrorRate;
	}
	/**
	 * Relative Absolut Error found during the regression.
	 * This can be used for normalizing distributed values between 0 and 1, but scale properties cannot be assumed 
	 * for the normalized values.
	 * @return Relative absolute error, expressed as a ratio [0,1].
	 */
	public double RelativeAbsolutError()
	{
		return RelativeAbsolutError;
	}
	/**
	 * Relative Root Squared Error found during the regression.
	 * This can be used for normalizing distributed values between 0 and 1, but scale properties cannot be assumed 
	 * for the normalized values.
	 * @return Relative root squared error, expressed as a ratio [0,1].
	 */
	public double RootRelativeSquaredError()
	{
		return RootRelativeSquaredError;
	}
	/**
	 * Root Mean Squared Error found during the regression.
	 * @return Root mean squared error.
	 */
	public double RootMeanSquaredError()
	{
		return RootMeanSquaredError;
	}
	/**
	 * Mean Abolute Error found during the regression.
	 * @return Mean absolute error.
	 */
	public double MeanAbsoluteError()
	{
		return MeanAbsoluteError;
	}

	
	/** 
	 * Values of attribute Regressions are the values predicted for file tested in regression
	 * by ComputeAndPredict().<br><br>  
	 * You can reuse the instance of this class calling successively 2 regressions with it.
	 * But be careful, values of attributes are erased for the new regression !
	 * @return The double array of values predicted during a regression computed with ComputeAndPredict()
	 * @see Regression#ComputeAndPredict(FichierTabule, Classifier, ClassifierParameterFunction, int, int)
	 */
	public double[] Regressions()
	{
		return Regressions;
	}
}
