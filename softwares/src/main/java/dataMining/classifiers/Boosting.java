package dataMining.classifiers;

import dataMining.InstancesTools;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.util.Iterator;
import java.util.List;

import utils.times.Chronometer;

import weka.classifiers.Classifier;
import weka.core.Instances;

/**
 *
 * Boosting... with no boosting.
 * All votes of the individuals have the same importance.
 */
public class Boosting
{
	// Validation
	public static final int SPLIT = 0;
	/**
	 * Only KFCV is handled by ComputeModelAndPredictions; SPLIT and BSCV reach the default branch
	 * and raise IllegalArgumentException, which the surrounding catch prints.
	 */
	public static final int KFCV = 1;
	public static final int BSCV = 2;
	
	/**
	 * Rebuilt on each ComputeModelAndPredictions call: one numeric column per class value holding
	 * the averaged probability, then one last column with the predicted class label.
	 */
	protected FichierTabule Predictions = null;
	protected double PourcentagePrediction;
	protected int ModelePrediction = -1;
	protected int[] RepartitionKFold = null;
	/**
	 * One row per instance and one column per value of the target attribute; sized once in
	 * Initialiser, so it no longer fits if the instance count or class values change afterwards.
	 */
	protected double[][] PredictionsAverages = null;
	protected Instances instances = null;
	protected List <Classifier> classifiers = null;
	
	/**
	 * Instanciate
	 * @param classifiers list of pre-existant classifiers
	 * @param instances full data table to use
	 * @param Cible column to predict
	 */
	public Boosting(List <Classifier> classifiers, Instances instances, int Cible)
	{
		// Throws NullPointerException for null instances, null classifiers or any null element,
		// and IllegalArgumentException when Cible is outside [0, numAttributes).
		Initialiser(classifiers, instances, Cible);
	}
	
	/**
	 * Instanciate.
	 * 
	 * Uses the last column for prediction.
	 * @param classifiers list of pre-existant classifiers
	 * @param instances full data table to use
	 */
	public Boosting(List <Classifier> classifiers, Instances instances)
	{
		// With zero attributes this passes -1, which Initialiser rejects as an invalid Cible.
		this(classifiers, instances, instances.numAttributes() - 1);
	}
	
	/**
	 * Instanciate.
	 * 
	 * Allows preparing symbolic values.
	 * @param classifiers list of pre-existant classifiers
	 * @param fichier full data file to use
	 * @param Cible column to predict
	 */
	public Boosting(List <Classifier> classifiers, FichierTabule fichier, int Cible)
	{
		// Every column is made non nominal first, so the only symbolic column left after
		// conversion is the target.
		for (int i = 0; i < fichier.Width(); i ++)
		{
			fichier.setNominal(i, false);
		}
		fichier.setNominal(Cible, true);
		
		Initialiser(classifiers, FichierTabuleConverter.FichierTabuleToWekaInstances(fichier, "Nouveau classement"), Cible);
	}
	
	/**
	 * Instanciate.
	 * 
	 * Allows preparing symbolic values.
	 * 
	 * Uses the last column for prediction.
	 * @param classifiers list of pre-existant classifiers
	 * @param fichier full data file to use
	 */
	public Boosting(List <Classifier> classifiers, FichierTabule fichier)
	{
		this(classifiers, FichierTabuleConverter.FichierTabuleToWekaInstances(fichier, "Nouveau classement"));
	}
	
	/**
	 * Instanciate
	 * @param classifiers list of pre-existant classifiers
	 * @param instances full data table to use
	 * @param Cible column to predict
	 */
	protected void Initialiser(List <Classifier> classifiers, Instances instances, int Cible)
	{
		// Si de bonnes valeurs ont été entrées pour construire l'objet
		if (instances != null)
		{
			if (classifiers != null)
			{
				Iterator <Classifier> iter = classifiers.iterator();
				while (iter.hasNext())
				{
					if (iter.next() == null)
					{
						throw new NullPointerException("Classifiers[?] = null.");
					}
				}
				// Checked after the element scan, so a null classifier is reported before a bad
				// Cible.
				if (Cible >= 0 && Cible < instances.numAttributes())
				{
					this.instances = instances;
					this.classifiers = classifiers;
					
					this.instances.setClassIndex(Cible);
					// The attribute at Cible is taken to be nominal; numValues() sets the width of
					// each row of averages.
					PredictionsAverages = new double[instances.numInstances()][instances.attribute(Cible).numValues()];
				}
				else
				{
					throw new IllegalArgumentException("Valeur de la Cible incorrecte : " + Cible);
				}
			}
			else
			{
				throw new NullPointerException("Classifiers = null");
			}
		}
		else
		{
			throw new NullPointerException("instances = null");
		}
	}
	
	/**
	 * Ce n'est pas du boosting, ça utilise tous les algorithmes quoi qu'il en soit.
	 * 
     * @param ModelePrediction	SPLIT, KFCV or BSCV
     * @param Pourcentage	Taille du jeu d'entrainement (en % de la totalité) (facultatif)
     * @param Nb	Nombre de fois à faire ((B)SCV, bien sûr) (facultatif)
     * @param Chrono	Chronomètre pour afficher le temps de calcul. null si pas voulu
     */
	public void ComputeModelAndPredictions(int ModelePrediction, int Pourcentage, int Nb, Chronometer Chrono)
	{
		Iterator<Classifier> iter = null;
		Classifier classifier = null;
		double[] tab = null;
		int marker = 0;
		int x = 0;
		int k = 0;
		int j = 0;
		int i = 0;
		int nb = 0;
		int nbVal = 0;
		// Reads row 0, so at least one instance is needed here.
		int length = PredictionsAverages[0].length;
		int[] Types = null;
		
		// One slot more than the class count, for the label column; type 1 is used for the
		// probability columns and 2 for the label.
		Types = new int[instances.attribute(instances.classIndex()).numValues() + 1];
		
		this.ModelePrediction = ModelePrediction;

		Instances AppSet = null;
		Instances ValSet = null;
		
		iter = classifiers.iterator();
		classifier = null;
		
		if (Chrono != null)
		{
			System.out.print("Simple boosting, " + classifiers.size() + " classifiers, ");
			marker = Chrono.NewMarker();
		}
		
		// Averages are reset so repeated calls on the same object do not accumulate.
		for(j = 0; j < instances.numInstances(); j ++)
		{
			for (k = 0; k < length; k ++)
			{
				PredictionsAverages[j][k] = 0;
			}
		}
		
		for (i = 0; i < length; i++)
		{
			Types[i] = FichierTabule.DOUBLE;
		}
		Types[length] = FichierTabule.STRING;
		
		Predictions = null;
		Predictions = new FichierTabule(instances.numInstances(), Types, "Predictions");
		
		try
		{
			switch (ModelePrediction)
			{
				case KFCV :
					if (Chrono != null)
					{
						System.out.print("prediction \"K-fold Cross Validation\" : ");
					}
					x = 0;
					nb = 0;

					nbVal = 0;

					// Each instance is given a fold number in [0, Nb); an instance is predicted
					// only in the fold where it is held out.
					RepartitionKFold = TirageAleatoireKFCV(instances.numInstances(), Nb);
					
					for (i = 0; i < Nb; i ++)
					{
						AppSet = null;
						ValSet = null;
						
						AppSet = InstancesTools.CreateEmpty(instances, "TrainingSet" + i);
						ValSet = InstancesTools.CreateEmpty(instances, "ValidationSet" + i);
						
						for (j = 0; j < instances.numInstances(); j ++)
						{
							if (RepartitionKFold[j] == i)
							{
								ValSet.add(instances.instance(j));
							}
							else
							{
								AppSet.add(instances.instance(j));
							}
						}
						AppSet.setClassIndex(instances.classIndex());
						ValSet.setClassIndex(instances.classIndex());

						iter = null;
						iter = classifiers.iterator();
						
						// Model computation
						while(iter.hasNext())
						{
							classifier = iter.next();
							// Training mutates the shared classifier instance in the list; each
							// fold retrains it from scratch.
							classifier.buildClassifier(AppSet);
							
							nb = 0;
							
							for (j = 0; j < instances.numInstances(); j ++)
							{
								if (RepartitionKFold[j] == i)
								{
									// nb walks ValSet in step with j because ValSet was filled in
									// the same ascending j order from the same fold test.
									tab = classifier.distributionForInstance(ValSet.instance(nb ++));
									for (k = 0; k < length; k ++)
									{
										// The division is by the class count, not by the number of
										// classifiers, so these sums are scaled by class count and
										// do not add up to 1; only their relative order is used to
										// pick the class. With 3 classes and 2 classifiers giving
										// 0.6 and 0.9 for a class, the stored value is 0.5.
										PredictionsAverages[j][k] += tab[k] / length;
									}
									tab = null;
								}
							}
							classifier = null;
						}
						
						// Predictions computation
						for (j = 0; j < instances.numInstances(); j ++)
						{
							if (RepartitionKFold[j] == i)
							{
								x = 0;
								for (k = 0; k < length; k ++)
								{
									Predictions.setValue(j, k, PredictionsAverages[j][k]);

									// Ties keep the lowest class index, since only a strictly
									// greater value moves x.
									if (PredictionsAverages[j][x] < PredictionsAverages[j][k])
									{
										x = k;
									}
								}
								Predictions.setValue(j, length, instances.attribute(instances.classIndex()).value(x));
								if (instances.attribute(instances.classIndex()).value(x).equalsIgnoreCase(instances.instance(j).stringValue(instances.classIndex())))
								{
									nbVal ++; // Prédictions reussies
								}
							}
						}
					}
					
					// Counts correct held-out predictions over all folds, so every instance is
					// counted once. Example: 90 right out of 120 gives 75.
					PourcentagePrediction = ((double)nbVal / instances.numInstances()) * 100.;
					System.out.println("Prediction = " + PourcentagePrediction);
					
					break;
				default :
					throw new IllegalArgumentException("Type de prediction incorrecte : " + ModelePrediction);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AppSet = null;
		ValSet = null;
		if (Chrono != null)
		{
			System.out.println(Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}
	}
	
	/**
	 * Obtenir un tableau aléatoire de booléens pour le SPLITCV.
     * @param Total	Nombre de lignes à répartir
     * @param nbApp	Nombre de lignes dans "application set"
	 */
	protected boolean[] TirageAleatoireSPLITCV(int Total, int nbApp)
	{
		boolean[] Tableau = new boolean[Total];
		int i = 0;
		int x = 0;
		int y = 0;
		
		for (i = 0; i < nbApp; i ++)
		{
			Tableau[i] = true;
		}
		for (i = nbApp; i < Total; i ++)
		{
			Tableau[i] = false;
		}
		
		// Un petit mélange...
		boolean	Tampon = false;
		for (i = 0; i < nbApp; i ++)
		{
			// Only nbApp random swaps are done, and x may equal y, so the shuffle is partial.
			x = (int) (Math.random() * Total);
			y = (int) (Math.random() * Total);
			Tampon = Tableau[x];
			Tableau[x] = Tableau[y];
			Tableau[y] = Tampon;
		}
		return Tableau;
	}
	
	/**
	 * Obtenir un tableau aléatoire de clusters pour le KFCV.
     * @param Total	Nombre de lignes à répartir
     * @param nbClusters	Nombre de clusters
	 */
	protected int[] TirageAleatoireKFCV(int Total, int nbClusters)
	{
		// Block size is rounded. Example: Total 10, nbClusters 3 gives blocks of 3, so rows 0-8
		// get clusters 0,0,0,1,1,1,2,2,2 and row 9, past the last block, goes round robin from 0.
		int nb = (int) Math.round((double) Total / (double) nbClusters);
		int[] Tableau = new int[Total];
		boolean Fin = false;
		int i, x, y, Tampon;
		
		// Blocs consécutifs de nb lignes par cluster, le reste réparti un par un
		x = 0;
		y = 0;
		for (i = 0; i < Total; i ++)
		{
			Tableau[i] = x;
			y ++;
			// After all clusters are filled, remaining rows get successive cluster numbers; x is
			// not wrapped in this phase, so with a rounded-down block size the leftovers can
			// exceed nbClusters-1 and never be tested.
			if (Fin)
			{
				x ++;
			}
			if (y == nb && !Fin)
			{
				x ++;
				if (x == nbClusters)
				{
					Fin = true;
					x = 0;
				}
				y = 0;
			}
		}

		// Un petit mélange...
		for (i = 0; i < Total; i ++)
		{
			// Random swaps keep the multiset of cluster numbers; only their positions change.
			x = (int) (Math.random() * Total);
			y = (int) (Math.random() * Total);
			
			Tampon = Tableau[x];
			Tableau[x] = Tableau[y];
			Tableau[y] = Tampon;
		}
		return Tableau;
	}

	public FichierTabule getPredictions()
	{
		return Predictions;
	}
}
