package dataMining.classifiers;

import arrays.ArrayFeatures;

import dataMining.InstancesTools;
import dataMining.classifiers.parameters.ClassifierParameterFunction;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.util.Arrays;

import jsat.SimpleDataSet;
import jsat.classifiers.ClassificationDataSet;
import jsat.classifiers.ClassificationModelEvaluation;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.CostMatrix;
import weka.classifiers.Evaluation;
import weka.core.Debug;
import weka.core.Instances;

/**
 * With weka and jSAT.
 */
public class Classification
{
	// Validation type
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	public static final int BSCV = 2;
	
	private double[][] probabilities = null;
	private String[] predictions = null;
	private int[] prediction = null;
	private String[] svalues = null;
	/**
	 * Static, so it is shared by all instances; set by CheckFile and read by LearnAndPredict.
	 */
	private static int target = -1;
	/**
	 * Static: RandomSeed(int) changes the seed for every Classification object.
	 */
	private static int RandomSeed = 1;
	// Depuis la dernière classification.
	private CostMatrix costmatrix = null;
    private Evaluation evaluation = null;
	private ClassificationModelEvaluation modelEvaluation = null;
	private int nbInstances = -1;
	private int nbCorrect = -1;
	private int nbIncorrect = -1;
	private double PercentageCorrect = -1;
	private double PercentageIncorrect = -1;
	private final ArrayFeatures AF = new ArrayFeatures();
    
    public Classification()
    {
    }
    
	/**
     * Class prediction and test on data.
     * @param data	The data file
     * @param classifier	Classifier
     * @param validation	Test type (SPLIT, KFCV or BSCV)
     * @param nb	Use if necessary (</100>, KFCV or BSCV)
     * @throws Exception 
     */
	public void Classify(FichierTabule data, Classifier classifier, ClassifierParameterFunction paramfunc, int validation, int nb) throws Exception
	{
		Instances instances = null;
		
		CheckFile(data);
		
		instances = FichierTabuleConverter.FichierTabuleToWekaInstances(data, data.Name() + "Instances");
		Classify(instances, classifier, paramfunc, validation, nb);
		instances = null;
	}
	
    /**
     * Class prediction and test on data.
     * @param data	The data file
     * @param classifier	Classifier
     * @param paramfunc Function setting classifier specific parameters. Can by null.
     * @param validation	Test type (SPLIT, KFCV or BSCV)
     * @param nb	Use if necessary (</100>, KFCV or BSCV)
     * @throws Exception 
     */
	public void Classify(Instances data, Classifier classifier, ClassifierParameterFunction paramfunc, int validation, int nb) throws Exception
	{
		// Seeded anew on each call, so the same seed and data give the same split or folds.
		Debug.Random trs = new Debug.Random(RandomSeed);
		Classifier current = null;
		Instances train = null;
		Instances test = null;
		
		costmatrix = null;
		if (data.classAttribute().isNominal())
		{
			costmatrix = new CostMatrix(data.attribute(data.classIndex()).numValues());
		}
		evaluation = null;
		evaluation = new Evaluation(data, costmatrix);
		
		// Suivant le type de validation
		switch (validation)
		{
			// Split
			case SPLIT :
				
				/* Apprentissage sur une partie des données différente de celle
				 * du test. */
				data.randomize(trs);
				
				// nb is a percentage here. Example: 150 instances with nb 70 gives 105 for
				// training and 45 for testing.
				int trainSize = (int) Math.round(data.numInstances() * nb / 100.0);
				int testSize = data.numInstances() - trainSize;
				train = new Instances(data, 0, trainSize);
				test = new Instances(data, trainSize, testSize);

				// A copy is trained so the caller's classifier is left untrained.
				current = AbstractClassifier.makeCopy(classifier);
				if (paramfunc != null)
				{
					paramfunc.Compute(current, train);
				}
				current.buildClassifier(train);
				evaluation.evaluateModel(current, test);

				current = null;
				test = null;
				train = null;
				break;
			case KFCV :
				// KFCV
				if (paramfunc != null)
				{
					// In KFCV the parameter function works on the caller's classifier and the full
					// data, since crossValidateModel makes its own copies per fold.
					paramfunc.Compute(classifier, data);
				}
				evaluation.crossValidateModel(classifier, data, nb, trs);
				break;
			case BSCV :
				// Bootstrapping CrossValidation
				/*
				 * Bootstrap (or bootstrap sample) is any test or metric that
				 * uses random sampling with replacement (e.g. it belongs
				 * to the larger class of resampling methods). It falls in the
				 * broader class of resampling methods.
				 * 
				 * Bootstrapping is the practice of estimating properties
				 * of an estimator (such as its variance) by measuring those
				 * properties when sampling from an approximating distribution.
				 * One standard choice for an approximating distribution is
				 * the empirical distribution function of the observed data.
				 * In the case where a set of observations can be assumed to
				 * be from an independent and identically distributed
				 * population, this can be implemented by constructing a number
				 * of resamples with replacement, of the observed dataset
				 * (and of equal size to the observed dataset).
				 * 
				 * It may also be used for constructing hypothesis tests.
				 * It is often used as a robust alternative to inference
				 * based on parametric assumptions when those assumptions
				 * are in doubt, or where parametric inference is impossible
				 * or requires very complicated formulas for the calculation
				 * of standard errors.
				 */
				boolean[] used = new boolean[data.numInstances()];
				data.randomize(trs);
				for (int f = 0; f < nb; f++)
				{
					Arrays.fill(used, false);
					train = InstancesTools.CreateEmpty(data, "TrainSet");
					train.setClassIndex(data.classIndex());

					test = InstancesTools.CreateEmpty(data, "TestSet");
					test.setClassIndex(data.classIndex());

					// Construction de la liste d'entrainement
					while (train.numInstances() < data.numInstances())
					{
						// Choix d'un numéro d'instance aléatoire
						int t = (int) (trs.nextDouble() * data.numInstances());
						train.add(data.instance(t));
						used[t] = true;
					}

					// Construction de la liste de test
					for (int t = 0; t < used.length; t++)
					{
						if (!used[t])
						{
							test.add(data.instance(t));
						}
					}

					// Calcul du modèle
					current = AbstractClassifier.makeCopy(classifier);
					if (paramfunc != null)
					{
						paramfunc.Compute(current, train);
					}
					current.buildClassifier(train);

					// Les tests de la liste test
					for (int t = 0; t < test.numInstances(); t++)
					{
						// Predictions from all rounds accumulate in one Evaluation, so counts can
						// exceed numInstances.
						evaluation.evaluateModelOnceAndRecordPrediction(current, test.instance(t));
					}

					current = null;
					test = null;
					train = null;
				}

				used = null;
				break;
			default :
				throw new IllegalArgumentException("Validation type unknown or not supported.");
		}
		
		// Global informations
		nbInstances = data.numInstances();
		nbCorrect = (int) evaluation.correct();
		nbIncorrect = (int) evaluation.incorrect();
		PercentageCorrect = evaluation.pctCorrect();
		PercentageIncorrect = evaluation.pctIncorrect();
		
		// Clean
		trs = null;
		modelEvaluation = null;
	}
	
	/**
	 * Class prediction on and test on data.
     * @param data	The data file
     * @param classifier	Classifier
     * @param paramfunc Set parameters. Can be null.
     * @param validation	Test type (SPLIT, KFCV or BSCV)
     * @param nb	Use if necessary (</100>, KFCV or BSCV)
	 * @throws Exception 
	 */
	public void ClassifyAndPredict(FichierTabule data, Classifier classifier, ClassifierParameterFunction paramfunc, int validation, int nb) throws Exception
	{
		Classifier currentclassifier = null;
		Instances instances = null;
		Instances train = null;
		Instances test = null;
		int[] folds = new int[data.Height()];
		// Folds are seeded from the fixed RandomSeed, so the same row count and nb give the same
		// folds.
		FillAndRandomize(folds, nb, true);
		
		instances = FichierTabuleConverter.FichierTabuleToWekaInstances(data, "instances");
		train = InstancesTools.CreateEmpty(instances, "train");
		test = InstancesTools.CreateEmpty(instances, "test");
		
		// Display values
		int nbvalues = instances.classAttribute().numValues();
		svalues = new String[nbvalues];
		for (int i = 0; i < nbvalues; i ++)
		{
			svalues[i] = instances.classAttribute().value(i);
		}

		// Initialization of the arrays
		if (probabilities == null || probabilities.length != instances.numInstances())
		{
			prediction = null;
			prediction = new int[instances.numInstances()];
			predictions = null;
			predictions = new String[instances.numInstances()];
			probabilities = null;
			probabilities = new double[instances.numInstances()][];
		}
		
		costmatrix = null;
		if (instances.classAttribute().isNominal())
		{
			costmatrix = new CostMatrix(instances.attribute(instances.classIndex()).numValues());
		}
		evaluation = null;
		evaluation = new Evaluation(instances, costmatrix);
		
		train.clear();
		// Suivant le type de validation
		switch (validation)
		{
			case KFCV :
				int t;
				int i;
				// KFCV
				for (int n = 0; n < nb; n ++)
				{
					// Row selection mirrors fold membership so NextSelected can map each test
					// instance back to its row in data.
					data.ClearSelectionRows();
					for (i = 0; i < folds.length; i ++)
					{
						if (folds[i] == n)
						{
							test.add(instances.instance(i));
							data.setSelected(i, true);
						}
						else
						{
							train.add(instances.instance(i));
							data.setSelected(i, false);
						}
					}
					
					currentclassifier = AbstractClassifier.makeCopy(classifier);
					if (paramfunc != null)
					{
						paramfunc.Compute(currentclassifier, train);
					}
					currentclassifier.buildClassifier(train);
					for (t = 0; t < test.numInstances(); t ++)
					{
						// Relies on NextSelected returning the selected rows in ascending order,
						// which matches the order test was filled.
						i = data.NextSelected();
						probabilities[i] = currentclassifier.distributionForInstance(test.instance(t));
						prediction[i] = AF.MaximumIndex(probabilities[i]);
						predictions[i] = svalues[prediction[i]];
						// WEKA, the slow algorithm
						evaluation.evaluateModelOnceAndRecordPrediction(currentclassifier, test.instance(t));
					}
					// After all test rows are consumed, the iterator must be exhausted; anything
					// else means test and selection went out of step.
					i = data.NextSelected();
					if (i != -1)
					{
						// An Error, not an Exception, so callers catching Exception do not absorb
						// it.
						throw new Error("Souci: i != -1.");
					}
					
					train.clear();
					test.clear();
				}
				
				nbInstances = data.Height();
				nbCorrect = (int) evaluation.correct();
				nbIncorrect = (int) evaluation.incorrect();
				PercentageCorrect = evaluation.pctCorrect();
				PercentageIncorrect = evaluation.pctIncorrect();
				break;
			default :
				throw new IllegalArgumentException("Validation type unknown or not supported.");
		}
		modelEvaluation = null;
	}
	
	/**
	 * Fill an array with values and randomize them.
	 * @param array	Array to treat
	 * @param nb	Max number -1
	 * @param randomseed	Use predefined random seed?
	 */
	public static void FillAndRandomize(int[] array, int nb, boolean randomseed)
	{
		// Cyclic fill. Example: length 7, nb 3 gives 0,1,2,0,1,2,0 before shuffling, so the fold
		// sizes differ by at most one.
		int pos = 0;
		int i = 0;
		int tmp = 0;
		while (i < array.length)
		{
			if (pos == nb)
			{
				pos = 0;
			}
			array[i] = pos;
			i ++;
			pos ++;
		}
		
		Debug.Random random = randomseed ? new Debug.Random(RandomSeed) : new Debug.Random();
		for (i = 0; i < array.length; i ++)
		{
			// A swap with a random position over the whole array, which is not a uniform
			// Fisher-Yates shuffle.
			pos = (int) (random.nextDouble() * array.length);
			tmp = array[i];
			array[i] = array[pos];
			array[pos] = tmp;
		}
	}

	/**
	 * Train the model and do predictions.
	 * @param train	Training set
	 * @param test	Test set
	 * @param classifier	The classifier
	 * @param paramfunc Set parameters. Can be null.
	 * @throws Exception 
	 */
	public void LearnAndPredict(FichierTabule train, FichierTabule test, Classifier classifier, ClassifierParameterFunction paramfunc) throws Exception
	{
		Instances trainset = null;
		Instances testset = null;
		
		CheckFile(train);
		trainset = FichierTabuleConverter.FichierTabuleToWekaInstances(train, train.Name() + "TrainSet");
		// target comes from the CheckFile call on train just above; the test file is assumed to
		// have its nominal column at the same index.
		trainset.setClassIndex(target);
		
		CheckFile(test);
		testset = FichierTabuleConverter.FichierTabuleToWekaInstances(test, test.Name() + "TestSet");
		testset.setClassIndex(target);
		
		LearnAndPredict(trainset, testset, classifier, paramfunc);
		trainset = null;
		testset = null;
	}
	
	/**
	 * Train the model and do predictions.
     * @param train	Training set
     * @param test	Test set
     * @param classifier	Classifier
     * @param paramfunc Set parameters. Can be null.
	 * @throws Exception 
	 */
	public void LearnAndPredict(Instances train, Instances test, Classifier classifier, ClassifierParameterFunction paramfunc) throws Exception
	{
		// Weka's equalHeaders also compares class index and attribute definitions, so nominal
		// values must appear in the same order.
		if (!train.equalHeaders(test))
		{
			throw new IllegalArgumentException("Data files (train and test) have different headers.");
		}
		// Display values
		int nbvalues = train.classAttribute().numValues();
		svalues = new String[nbvalues];
		for (int i = 0; i < nbvalues; i ++)
		{
			svalues[i] = train.classAttribute().value(i);
		}
		
		// Initialization of the arrays
		if (probabilities == null || probabilities.length != test.numInstances())
		{
			prediction = null;
			prediction = new int[test.numInstances()];
			predictions = null;
			predictions = new String[test.numInstances()];
			probabilities = null;
			probabilities = new double[test.numInstances()][];
		}

		costmatrix = null;
		// No evaluation is done here, so the counters are set to -1 to mark them as unavailable.
		evaluation = null;
		Classifier current = null;
		
		current = AbstractClassifier.makeCopy(classifier);

		if (paramfunc != null)
		{
			paramfunc.Compute(current, train);
		}
		// Learning
		current.buildClassifier(train);
		
		// Prédictions
		for (int t = 0; t < test.numInstances(); t ++)
		{
			probabilities[t] = current.distributionForInstance(test.instance(t));
			prediction[t] = AF.MaximumIndex(probabilities[t]);
			predictions[t] = svalues[prediction[t]];
		}
		
		modelEvaluation = null;
		nbIncorrect = -1;
		nbCorrect = -1;
		nbInstances = -1;
		PercentageIncorrect = -1;
		PercentageCorrect = -1;
		current = null;
	}
	
	/**
     * Class prediction and classifier evaluation.
     * @param data	The data file
     * @param classifier	Classifier from jSAT
     * @param validation	Test type
     * @param nb parameter for the test method
     * @throws Exception 
     */
	public void Classify(FichierTabule data, jsat.classifiers.Classifier classifier, int validation, int nb) throws Exception
	{
		SimpleDataSet dataset = null;
		
		CheckFile(data);
		
		dataset = FichierTabuleConverter.FichierTabuleToJsatDataSet(data);
		Classify(dataset, classifier, validation, nb);
		dataset = null;
	}
	
    /**
     * Class prediction and classifier evaluation.
     * @param data	The data file
     * @param classifier	Classifier from jSAT
     * @param validation	Test type
     * @param nb parameter for the test method
     * @throws Exception 
     */
	public void Classify(SimpleDataSet data, jsat.classifiers.Classifier classifier, int validation, int nb) throws Exception
	{
		Debug.Random trs = new Debug.Random(RandomSeed);
		// Column 0 is taken as the class column of the jSAT dataset.
		ClassificationDataSet cDataSet = new ClassificationDataSet(data, 0);
		modelEvaluation = new ClassificationModelEvaluation(classifier, cDataSet);
		
		evaluation = null;
		
		// Suivant le type de validation
		switch (validation)
		{
			case KFCV :
				// Use this type only!
				modelEvaluation.evaluateCrossValidation(nb, trs);
				
				// Global informations
				nbInstances = data.getSampleSize();
				PercentageIncorrect = modelEvaluation.getErrorRate();
				// getErrorRate is a fraction in [0,1], so unlike the Weka paths these
				// "percentages" are fractions.
				PercentageCorrect = 1 - PercentageIncorrect;
				// Truncated. Example: 10 instances at 0.87 correct gives 8 correct and 2
				// incorrect.
				nbCorrect = (int) (nbInstances * PercentageCorrect);
				nbIncorrect = nbInstances - nbCorrect;
				
				break;
			case BSCV :
			default :
				throw new IllegalArgumentException("Validation type unknown or not supported (yet).");
		}
		
		// Clean
		trs = null;
	}
	
	/**
	 * Check the file. Only one column with symbolic values allowed.
	 * Stores the index of the nominal column as the target.
	 * @param data	Input data file
	 */
	public static void CheckFile(FichierTabule data)
	{
		// Reset first, so a rejected file leaves target at -1, or at the first nominal column
		// found.
		target = -1;
		for (int x = 0; x < data.Width(); x ++)
		{
			if (data.isNominal(x))
			{
				if (target != -1)
				{
					throw new IllegalArgumentException("More than 1 nominal columns in data file.");
				}
				target = x;
			}
			// ColumnType 2 is the same code used above for label columns in created files; such
			// columns must be nominal or excluded.
			if (data.ColumnType(x) == FichierTabule.STRING && !data.isNominal(x) && !data.isExcludedColumn(x))
			{
				throw new IllegalArgumentException("Column " + x + " is STRING, not nominal and not excluded.");
			}
		}
		
		// Tests
		if (target == -1)
		{
			throw new IllegalArgumentException("Any nominal column in data file.");
		}
		if (data.nbColumn() - data.nbExcludedColumn() <= 1)
		{
			throw new IllegalArgumentException("Number of non excluded colums lower than 2.");
		}
		if (data.nbRows() == data.nbExcluded())
		{
			throw new IllegalArgumentException("Empty file or all rows excluded.");
		}
	}

	/**
	 * Evaluation from weka API
	 * @return Last data classification evaluation.
	 */
	public Evaluation WekaEvaluation()
	{
		return evaluation;
	}

	/**
	 * Evaluation from jSAT API
	 * @return Last data classification evaluation.
	 */
	public ClassificationModelEvaluation JsatEvaluation()
	{
		return modelEvaluation;
	}

	/**
	 * @return Number of the instances in the last data classification.
	 */
	public int nbInstances()
	{
		return nbInstances;
	}

	/**
	 * @return Number of correct predictions in the last classification.
	 */
	public int nbCorrect()
	{
		return nbCorrect;
	}
	/**
	 * @return Number of incorrect predictions in the last classification.
	 */
	public int nbIncorrect()
	{
		return nbIncorrect;
	}

	/**
	 * @return Percentage of correct predictions in the last classification.
	 */
	public double Prediction()
	{
		return PercentageCorrect;
	}

	public double PercentageCorrect()
	{
		return PercentageCorrect;
	}

	public double PercentageIncorrect()
	{
		return PercentageIncorrect;
	}
	
	/**
	 * @return Probabilities of the last prediction.
	 */
	public double[][] Probabilities()
	{
		return probabilities;
	}
	
	/**
	 * @return Predictions of the last call of ClassifyAndPredict or LearnAndPredict.
	 */
	public String[] Predictions()
	{
		return predictions;
	}
	
	/**
	 * @return Predicted class indexes of the last call of ClassifyAndPredict or LearnAndPredict.
	 */
	public int[] PredictionS()
	{
		return prediction;
	}
	
	public FichierTabule ProbabilitiesPredictions()
	{
		FichierTabule result = null;
		// Needs at least one prediction row; the label column follows the probability columns.
		int[] columns = new int[probabilities[0].length + 1];
		
		Arrays.fill(columns, FichierTabule.DOUBLE);
		columns[probabilities[0].length] = FichierTabule.STRING;
		
		result = new FichierTabule(probabilities.length, columns, "");
		for (int i = 0; i < probabilities.length; i ++)
		{
			for (int j = 0; j < probabilities[0].length; j ++)
			{
				result.setValue(i, j, probabilities[i][j]);
			}
		}
		result.setColumn(probabilities[0].length, predictions);
		
		for (int j = 0; j < probabilities[0].length; j ++)
		{
			result.setColumnName(j, "Probability " + svalues[j]);
		}
		result.setColumnName(probabilities[0].length, "Prediction");

		columns = null;
		
		return result;
	}
	
	/**
	 * Use a particular seed.
	 * @param RS	The seed.
	 */
	public void RandomSeed(int RS)
	{
		RandomSeed = RS;
	}
	
	public boolean EqualHeaders(Instances dataset1, Instances dataset2)
	{
		if (dataset1.classIndex() != dataset2.classIndex())
		{
			return false;
		}
		
		if (dataset1.numAttributes() != dataset2.numAttributes())
		{
			return false;
		}
		
		for (int i = 0; i < dataset1.numAttributes(); i ++)
		{
			// The class attribute is skipped, so datasets whose class values differ still count as
			// equal.
			if (i != dataset1.classIndex())
			{
				if (!dataset1.attribute(i).equals(dataset2.attribute(i)))
				{
					return false;
				}
			}
		}
		
		return true;
	}
}
