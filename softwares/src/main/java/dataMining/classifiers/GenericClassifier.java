package dataMining.classifiers;

import dataMining.classifiers.parameters.ClassifierParameterFunction;
import dataMining.imbalanceDataSet.DataSetBalancer;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.util.ArrayList;
import java.util.List;

import jsat.classifiers.CategoricalData;
import jsat.classifiers.CategoricalResults;
import jsat.classifiers.ClassificationDataSet;
import jsat.classifiers.DataPoint;
import jsat.linear.DenseVector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Stateful wrapper over a weka or a jSAT classifier: it keeps the last trained model, the class values
 * of its training data and the results of the last classification or evaluation.
 * <p>
 * When a list of classes is given, the class values (and so the columns of the probabilities) follow
 * its order; otherwise they follow the order of first appearance in the training data.
 * A balancer, when given, is applied to every training set (and only to them).
 * </p>
 */
public class GenericClassifier
{
	/**
	 * Names of the values given by Checks(), in the same order; the higher, the better.
	 * The rates, precision, F-measure and area under the ROC curve are those of the positive class.
	 */
	public String[] checknames = {"PercentageCorrect", "TruePositiveRate", "TrueNegativeRate", "Precision", "FMeasure", "AreaUnderROC", "Kappa"};
	
	private final Object classifier;
	private ClassifierParameterFunction paramfunc = null;
	private String posclass = null;
	private List<String> classes = null;
	private DataSetBalancer balancer = null;
	
	// Last trained model and the header of its training data.
	private Object model = null;
	private Instances header = null;
	
	// Results of the last classification or evaluation.
	private double[][] probabilities = null;
	private String[] predictions = null;
	private int[] prediction = null;
	/**
	 * Sized from checknames, which is declared above and so is initialized first.
	 */
	private final double[] checks = new double[checknames.length];
	
	/**
	 * @param clf	A weka Classifier or a jSAT Classifier; it is copied for each training and never trained itself.
	 */
	public GenericClassifier(Object clf)
	{
		if (!(clf instanceof Classifier) && !(clf instanceof jsat.classifiers.Classifier))
		{
			throw new IllegalArgumentException("The classifier must be a weka or a jSAT classifier.");
		}
		classifier = clf;
	}
	
	/**
	 * @param posClass	Positive class of the checks (when LearnPredictEvaluate is not given one).
	 */
	public GenericClassifier(Object clf, String posClass)
	{
		this(clf);
		posclass = posClass;
	}
	
	/**
	 * @param cpf	Function setting the (weka) classifier parameters from each training set. Can be null.
	 */
	public GenericClassifier(Object clf, ClassifierParameterFunction cpf, String posClass)
	{
		this(clf, posClass);
		paramfunc = cpf;
	}
	
	/**
	 * @param classes	Class values, in the order of the probabilities columns.
	 */
	public GenericClassifier(Object clf, ClassifierParameterFunction cpf, List<String> classes)
	{
		// No positive class is set here, so LearnPredictEvaluate must be given one.
		this(clf);
		paramfunc = cpf;
		this.classes = classes;
	}
	
	/**
	 * @param dsb	Balancer applied to each training set.
	 */
	public GenericClassifier(Object clf, String posClass, DataSetBalancer dsb)
	{
		this(clf, posClass);
		balancer = dsb;
	}
	
	public GenericClassifier(Object clf, ClassifierParameterFunction cpf, String posClass, DataSetBalancer dsb)
	{
		this(clf, cpf, posClass);
		balancer = dsb;
	}
	
	/**
	 * Trains the model on the non-excluded rows and columns of the file; its target is the class.
	 */
	public void Train(FichierTabule data) throws Exception
	{
		Train(ToInstances(data));
	}
	
	/**
	 * Trains the model on the instances (their class attribute must be set and nominal).
	 */
	public void Train(Instances data) throws Exception
	{
		Instances train = Ordered(data);
		// An empty copy that keeps the training class value order. Classify maps new rows and
		// names predictions through it.
		header = new Instances(train, 0);
		model = Build(train);
	}
	
	/**
	 * Classifies the non-excluded rows of the file, which must have the columns of the training file.
	 * The results are given by Probabilities(), Predictions() and PredictionS().
	 */
	public void Classify(FichierTabule data) throws Exception
	{
		if (model == null)
		{
			throw new IllegalStateException("The classifier must be trained first.");
		}
		// Built on the training header so the rows get the attribute definitions and class value
		// order of training.
		Instances test = new Instances(header, data.Height());
		FichierTabuleConverter.FillWekaInstances(data, test);
		// Fresh arrays on each call, so arrays returned earlier keep their values.
		Allocate(test.numInstances());
		for (int t = 0; t < test.numInstances(); t++)
		{
			Predict(t, Distribution(model, test.instance(t)), header.classAttribute());
		}
	}
	
	/**
	 * @return The class distribution of one instance (attributes in the order of the training data).
	 */
	public double[] Classify(Instance instance) throws Exception
	{
		if (model == null)
		{
			throw new IllegalStateException("The classifier must be trained first.");
		}
		// Copied so the caller's instance keeps its own dataset. Its stored values must already
		// follow the training value indexes.
		Instance copy = (Instance) instance.copy();
		copy.setDataset(header);
		return Distribution(model, copy);
	}
	
	/**
	 * Predicts each row from a model trained without it, then evaluates the predictions against the
	 * positive class (see checknames). Probabilities(), Predictions() and PredictionS() give the
	 * predictions of the non-excluded rows; the trained model is left unchanged.
	 * @param data	The data file.
	 * @param validation	Only Classification.KFCV is supported.
	 * @param nbFolds	Number of folds; at most one per row (leave-one-out).
	 * @param posClass	Positive class; if null, the one given to the constructor.
	 */
	public void LearnPredictEvaluate(FichierTabule data, int validation, int nbFolds, String posClass) throws Exception
	{
		if (validation != Classification.KFCV)
		{
			throw new IllegalArgumentException("Validation type unknown or not supported.");
		}
		Instances all = Ordered(ToInstances(data));
		final int positive = all.classAttribute().indexOfValue(posClass != null ? posClass : posclass);
		if (positive < 0)
		{
			throw new IllegalArgumentException("Unknown positive class: " + (posClass != null ? posClass : posclass));
		}
		final int n = all.numInstances();
		// Capped at one fold per row. Example: 10 folds on 6 rows gives 6 folds of one row each.
		nbFolds = Math.min(nbFolds, n);
		int[] folds = new int[n];
		// Folds come from Classification's shared seed, so repeated calls with the same data and
		// fold count use the same folds.
		Classification.FillAndRandomize(folds, nbFolds, true);
		Allocate(n);
		
		Evaluation evaluation = new Evaluation(all);
		for (int f = 0; f < nbFolds; f++)
		{
			Instances train = new Instances(all, n);
			for (int i = 0; i < n; i++)
			{
				if (folds[i] != f)
				{
					train.add(all.instance(i));
				}
			}
			// The balancer and the parameter function see only this fold's training rows; the
			// tested rows never pass through them.
			Object current = Build(train);
			for (int i = 0; i < n; i++)
			{
				if (folds[i] == f)
				{
					Predict(i, Distribution(current, all.instance(i)), all.classAttribute());
					// Records the distribution already computed, so the fold model is not queried
					// twice.
					evaluation.evaluateModelOnceAndRecordPrediction(probabilities[i], all.instance(i));
				}
			}
		}
		
		// Indexes follow checknames. checks[0] is a percentage (0..100); the rates, precision,
		// F-measure and area are fractions; kappa lies in -1..1.
		checks[0] = evaluation.pctCorrect();
		checks[1] = evaluation.truePositiveRate(positive);
		checks[2] = evaluation.trueNegativeRate(positive);
		checks[3] = evaluation.precision(positive);
		checks[4] = evaluation.fMeasure(positive);
		checks[5] = evaluation.areaUnderROC(positive);
		checks[6] = evaluation.kappa();
	}
	
	/**
	 * @return Index of the class value in the probabilities of the last trained model, -1 if unknown.
	 */
	public int ClassIndexOf(String classname)
	{
		if (header == null)
		{
			throw new IllegalStateException("The classifier must be trained first.");
		}
		return header.classAttribute().indexOfValue(classname);
	}
	
	/**
	 * @return Class distributions of the last classification (one row per instance).
	 */
	public double[][] Probabilities()
	{
		return probabilities;
	}
	
	/**
	 * @return Predicted class names of the last classification.
	 */
	public String[] Predictions()
	{
		return predictions;
	}
	
	/**
	 * @return Predicted class indexes of the last classification.
	 */
	public int[] PredictionS()
	{
		return prediction;
	}
	
	/**
	 * @return Values of the last evaluation, named by checknames (the array itself).
	 */
	public double[] Checks()
	{
		return checks;
	}
	
	// Instances of the file, class attribute set.
	private Instances ToInstances(FichierTabule data)
	{
		Classification.CheckFile(data);
		Instances instances = FichierTabuleConverter.FichierTabuleToWekaInstances(data, data.Name() + "Instances");
		// The class index must have been set by the conversion; otherwise the file is rejected.
		if (instances.classIndex() < 0)
		{
			throw new IllegalArgumentException("The target of the file must be its nominal column.");
		}
		return instances;
	}
	
	// The instances with the class values in the order of the classes list (unknown values become missing).
	private Instances Ordered(Instances data)
	{
		if (classes == null)
		{
			return data;
		}
		final int target = data.classIndex();
		ArrayList<Attribute> attributes = new ArrayList<Attribute>(data.numAttributes());
		for (int a = 0; a < data.numAttributes(); a++)
		{
			// The class attribute is rebuilt from the classes list. The other attributes are
			// copied, so their value indexes are unchanged.
			attributes.add(a == target ? new Attribute(data.classAttribute().name(), new ArrayList<String>(classes)) : (Attribute) data.attribute(a).copy());
		}
		Instances result = new Instances(data.relationName(), attributes, data.numInstances());
		result.setClassIndex(target);
		for (Instance inst : data)
		{
			double[] values = inst.toDoubleArray();
			if (!inst.classIsMissing())
			{
				int index = classes.indexOf(inst.stringValue(target));
				// Class values are remapped by name. Example: with classes [b, a], a row of class
				// a gets index 1. A value not in the list becomes missing.
				values[target] = index < 0 ? Utils.missingValue() : index;
			}
			result.add(new DenseInstance(inst.weight(), values));
		}
		return result;
	}
	
	// Trains a copy of the classifier on the (balanced) training set.
	private Object Build(Instances train) throws Exception
	{
		if (balancer != null)
		{
			// The balancer may change the weights of the instances it is given: it works on a copy.
			train = classes == null ? balancer.Balance(new Instances(train)) : balancer.Balance(new Instances(train), classes);
		}
		if (classifier instanceof Classifier)
		{
			Classifier current = AbstractClassifier.makeCopy((Classifier) classifier);
			// The parameter function is applied only to a weka classifier and only when
			// isCompatible accepts it; jSAT classifiers never get it.
			if (paramfunc != null && paramfunc.isCompatible(current))
			{
				paramfunc.Compute(current, train);
			}
			current.buildClassifier(train);
			return current;
		}
		jsat.classifiers.Classifier current = ((jsat.classifiers.Classifier) classifier).clone();
		// Every non-class attribute is passed as a number, a nominal one as its value index.
		// Category c of the jSAT target is Weka class value c.
		ClassificationDataSet dataset = new ClassificationDataSet(train.numAttributes() - 1, new CategoricalData[0], new CategoricalData(train.numClasses()));
		for (Instance inst : train)
		{
			// Rows with a missing class, including those whose value Ordered dropped, are left out
			// of the jSAT training set.
			if (!inst.classIsMissing())
			{
				dataset.addDataPoint(ToDataPoint(inst).getNumericalValues(), (int) inst.classValue(), inst.weight());
			}
		}
		current.trainC(dataset);
		return current;
	}
	
	// Class distribution given by a trained model.
	private double[] Distribution(Object current, Instance inst) throws Exception
	{
		if (current instanceof Classifier)
		{
			return ((Classifier) current).distributionForInstance(inst);
		}
		CategoricalResults results = ((jsat.classifiers.Classifier) current).classify(ToDataPoint(inst));
		// Same length and index order as a Weka distribution, so Predict and Evaluation treat both
		// libraries alike.
		double[] distribution = new double[inst.numClasses()];
		for (int c = 0; c < distribution.length; c++)
		{
			distribution[c] = results.getProb(c);
		}
		return distribution;
	}
	
	// The attributes other than the class, as a jSAT numerical vector.
	private static DataPoint ToDataPoint(Instance inst)
	{
		double[] values = new double[inst.numAttributes() - 1];
		// The class is skipped wherever it sits, which keeps the other attributes in the same
		// order for training and prediction.
		for (int a = 0, v = 0; a < inst.numAttributes(); a++)
		{
			if (a != inst.classIndex())
			{
				values[v++] = inst.value(a);
			}
		}
		return new DataPoint(new DenseVector(values), new int[0], new CategoricalData[0]);
	}
	
	private void Allocate(int n)
	{
		probabilities = new double[n][];
		predictions = new String[n];
		prediction = new int[n];
	}
	
	private void Predict(int i, double[] distribution, Attribute classattribute)
	{
		probabilities[i] = distribution;
		// Ties go to the lowest class index.
		prediction[i] = Utils.maxIndex(distribution);
		predictions[i] = classattribute.value(prediction[i]);
	}
}
