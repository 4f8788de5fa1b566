package dataMining.validate;

import dataMining.InstancesTools;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import utils.times.Chronometer;

import weka.classifiers.Classifier;
import weka.core.Instances;

/**
 * <br>This class is able to compute a confidence interval for an error rate returned by a kthFold Cross Validation
 * or a Split Validation.
 *
 */
public class ConfidenceInterval 
{
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	
	/**
	 * These stay at -1 until Compute runs. appendTo throws for an unknown ModeleValidation, so
	 * toString fails before the first Compute.
	 */
	protected int ModeleValidation = -1;
	// Nb = de decoupages (100% = tirage aleatoire sans tous tirer !)  
	protected int Nb = -1;
	protected int NbBootStrap = -1;
	protected double[][] PourcentagePrediction = null;
	protected double[] Distributions = null;
	protected Instances instances = null;
	protected Classifier classifieur = null;
	protected double Average = -1d;
	protected double StandardDeviation = -1d;
	
	public ConfidenceInterval(Classifier classifieur, Instances inst, int Cible)
	{
		Initialiser(classifieur, inst, Cible);
	}
	public ConfidenceInterval(Classifier classifieur, Instances inst)
	{
		this(classifieur, inst, inst.numAttributes()-1);
	}
	public ConfidenceInterval(Classifier classifieur, FichierTabule fich, int Cible)
	{
		for (int i = 0; i < fich.Width(); i++) fich.setNominal(i, false);
		fich.setNominal(Cible, true);
		Initialiser(classifieur, FichierTabuleConverter.FichierTabuleToWekaInstances(fich, 
				"Nouvelle classification"), Cible);
	}
	public ConfidenceInterval(Classifier classifieur, FichierTabule fich)
	{
		this(classifieur, FichierTabuleConverter.FichierTabuleToWekaInstances(fich, "Nouvelle classification"));	
	}
	
	protected void Initialiser(Classifier classifieur, Instances inst, int Cible)
	{
		if (inst == null) throw new Error("instances = null");
		if (classifieur == null) throw new Error("classifieur = null");
		if ((Cible < 0) || (Cible >= inst.numAttributes()))
			throw new Error("Valeur de la Cible incorrecte : "+ Cible);
		instances = inst;
		this.classifieur = classifieur;
		instances.setClassIndex(Cible);
	}
	
	public void Compute(final int ModeleValidation, final int Nb, final int NbBootStrap, final Chronometer Chrono)
	{
		int i;
		int marker = 0;
		Instances AppSet = null;
		Instances ValSet = null;
		boolean[] ListeInstances = null;
		boolean[] Used = null;
		
		this.ModeleValidation = ModeleValidation;
		this.Nb = Nb;
		this.NbBootStrap = NbBootStrap;
		Distributions = null;
		// One averaged accuracy per bootstrap index. NbBootStrap must be at least 1 for the
		// statistics and bounds to be defined.
		Distributions = new double[NbBootStrap];
		PourcentagePrediction = null;
		
		if (Chrono != null)
		{
			System.out.print("Computing confidence interval with ");
			marker = Chrono.NewMarker();
		}
		try 
		{
			switch(ModeleValidation)
			{
			case SPLIT:
				// split val
				if (Chrono != null) System.out.print("\"Split Validation\" (Holdout) : ");
				ListeInstances = null;
				PourcentagePrediction = new double[Nb][NbBootStrap];
				for (i = 0; i < Nb; i++)
				{
					ValSet = null;
					ValSet = InstancesTools.CreateEmpty(this.instances, "Validation");
					ValSet.setClassIndex(instances.classIndex());
					ListeInstances = null;
					// Creation de la liste des instances a utiliser :
					ListeInstances = TirageAleatoireSPLITCV(instances.numInstances(), Nb);
					// on y ajoute toutes les instances non tirees, qui doivent etre validees :
					for (int j = 0; j < instances.numInstances(); j++)
						if (!ListeInstances[j]) ValSet.add(instances.instance(j));
					for (int bs = 0; bs < NbBootStrap; bs++)
					{
						// apprentissage sur le reste des instances :
						AppSet = null;
						AppSet = InstancesTools.CreateEmpty(instances, "Apprentissage"+i);
						AppSet.setClassIndex(instances.classIndex());
						Used = null;
						Used = new boolean[instances.numInstances()];
						// On ajoute une instance tant que le nombre cible n'est pas atteint :
						while ((AppSet.numInstances() < instances.numInstances() - ValSet.numInstances()))
						{
							// On prend un elements alleatoirement dans la base Source avec repetition
							int j = (int) (Math.random() * instances.numInstances());
							if (ListeInstances[j]) 
							{
								AppSet.add(instances.instance(j));
								if (!Used[j]) Used[j] = true;
							}
						}
						// The same classifier object is retrained on every iteration, so after
						// Compute it holds the last model built.
						classifieur.buildClassifier(AppSet);
						// validation :
						for (int j = 0; j < ValSet.numInstances(); j++)
						{
							// A prediction counts as correct when the predicted label matches the
							// true label, ignoring case.
							if (instances.attribute(instances.classIndex()).value((int) classifieur.classifyInstance(ValSet.instance(j))).equalsIgnoreCase(ValSet.instance(j).stringValue(instances.classIndex())))
								PourcentagePrediction[i][bs] += 1d;
						}
						// compute pourcentage :
						PourcentagePrediction[i][bs] = (PourcentagePrediction[i][bs] / ValSet.numInstances()) * 100;
					}
				}
				// For each bootstrap index, accuracy is averaged over the Nb splits or folds.
				for (int bs = 0; bs < NbBootStrap; bs++)
				{
					Distributions[bs] = 0;
					for (i = 0; i < Nb; i++)
						Distributions[bs] += PourcentagePrediction[i][bs];
					Distributions[bs] /= Nb;
				}
				ListeInstances = null;
				break;
				// fin SPLIT
				
			case KFCV:
				if (Chrono != null) System.out.print("\"K-fold Cross Validation\": ");
				// Calcul repartition instances pour kfCV 
				int[] RepartitionKFold = TirageAleatoireKFCV(instances.numInstances(), Nb);
				PourcentagePrediction = new double[Nb][NbBootStrap];
				for (i = 0; i < Nb; i++)
				{
					// validation : elements du cluster courant :
					ValSet = null;
					ValSet = InstancesTools.CreateEmpty(this.instances, "Validation" + i);
					for (int j = 0; j < instances.numInstances(); j++) 
					{
						if (RepartitionKFold[j] == i)  
							ValSet.add(instances.instance(j));
					}
					ValSet.setClassIndex(instances.classIndex());
					for (int bs = 0; bs < NbBootStrap; bs++)
					{
						// apprentissage sur les instances hors CV courant :
						AppSet = null;
						AppSet = InstancesTools.CreateEmpty(instances, "Apprentissage"+i);
						AppSet.setClassIndex(instances.classIndex());
						Used = null;
						Used = new boolean[instances.numInstances()];
						// On ajoute une instance tant que le nombre cible n'est pas atteint :
						while ((AppSet.numInstances() < instances.numInstances() - ValSet.numInstances()))
						{
							// On prend un elements alleatoirement dans la base Source avec repetition
							int j = (int) (Math.random() * instances.numInstances());
							if (RepartitionKFold[j] != i) 
							{
								AppSet.add(instances.instance(j));
								if (!Used[j]) Used[j] = true;
							}
						}
						classifieur.buildClassifier(AppSet);
						// validation :
						for (int j = 0; j < ValSet.numInstances(); j++)
						{
							if (instances.attribute(instances.classIndex()).value((int) classifieur.classifyInstance(ValSet.instance(j))).equalsIgnoreCase(ValSet.instance(j).stringValue(instances.classIndex())))
								PourcentagePrediction[i][bs] += 1d;
						}
						// compute pourcentage :
						PourcentagePrediction[i][bs] = (PourcentagePrediction[i][bs] / ValSet.numInstances()) * 100;
					}
				}
				for (int bs = 0; bs < NbBootStrap; bs++)
				{
					Distributions[bs] = 0;
					for (i = 0; i < Nb; i++)
						Distributions[bs] += PourcentagePrediction[i][bs];
					Distributions[bs] /= Nb;
				}
				RepartitionKFold = null;
				break;
				// fin KFCV

			default:
				throw new IllegalArgumentException("Prediction unknown: "+ModeleValidation);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Distributions = null; Average = -1d; StandardDeviation = -1d;
			if (Chrono != null) Chrono.FreeMarker(marker);
			throw new Error("Echec du calcul de l'intervalle de confiance : " + e.getMessage(), e);
		}
		ComputeProperties();
		// free memory :
		AppSet = null;
		ValSet = null;
		if (Chrono != null)
		{
			System.out.println(Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}
	}
	protected void ComputeProperties()
	{
		// Sorted so that the percentile getters can index directly into the array.
		Arrays.sort(Distributions);
		Average = 0;
		for (int i = 0; i < Distributions.length; i++)
			Average += Distributions[i];
		Average /= Distributions.length;
		StandardDeviation = 0;
		for (int i = 0; i < Distributions.length; i++)
			StandardDeviation += Math.pow(Average-Distributions[i], 2);
		// Divides by n, not n-1. This is the population standard deviation.
		StandardDeviation = Math.sqrt(StandardDeviation / Distributions.length);
	}
	/**
	 * Gives each row a fold number in [0, nbClusters). Blocks of size round(Total / nbClusters)
	 * are assigned in order, and leftover rows cycle from 0. With Total = 10 and nbClusters = 3:
	 * 0,0,0,1,1,1,2,2,2,0. Then Total random swaps shuffle the labels.
	 */
	protected int[] TirageAleatoireKFCV(int Total, int nbClusters)
	{
		int i, x, y;
		int nb = (int) Math.round(((double)Total / nbClusters));
		int[] Tableau = new int[Total];
		boolean Fin = false;
		y = 0;
		x = 0;
		for (i = 0; i < Total; i++)
		{
			Tableau[i] = x;
			y++;
			if (Fin) x++;
			if ((y == nb) && (!Fin))
			{
				x++;
				if (x == nbClusters)
				{
					Fin = true;
					x = 0;
				}
				y = 0;
			}
		}
		// Puis on melanges les elements aleatoirement :
		for (i = 0; i < Total; i++)
		{
			x = (int) (Math.random() * Total);
			y = (int) (Math.random() * Total);
			int Tampon = Tableau[x];
			Tableau[x] = Tableau[y];
			Tableau[y] = Tampon;
		}
		return Tableau;
	}
	/**
	 * Marks nbApp rows true, then shuffles with nbApp random swaps. The number of true entries is
	 * always nbApp.
	 */
	protected boolean[] TirageAleatoireSPLITCV(int Total, int nbApp)
	{
		int i, x, y;
		boolean[] Tableau = new boolean[Total];
		// Remplissage initial :
		for (i = 0; i < nbApp; i++)
			Tableau[i] = true;
		for (i = nbApp; i < Total; i++)
			Tableau[i] = false;
		// Puis on melanges les elements aleatoirement :
		for (i = 0; i < nbApp; i++)
		{
			x = (int) (Math.random() * Total);
			y = (int) (Math.random() * Total);
			boolean Tampon = Tableau[x];
			Tableau[x] = Tableau[y];
			Tableau[y] = Tampon;
		}
		return Tableau;
	}
	
	
	/**
	 * Retourne la borne inferieur de l'intervalle de confiance a <I>Pourcentage</I>%.
	 * @param Pourcentage Le pourcentage de l'intervalle de confiance souhaite (95 -> 95%)
	 * @return La borne inferieur de l'intervalle * 100, expresse en pourcentage et non en [0..1]
	 */
	public double getLowerBound(int Pourcentage)
	{
		// Percentile index. With 1000 values and 95: 1000 × 0.025 + 0.5 = 25.5, truncated to 25.
		return Distributions[(int) (Distributions.length * ((1d - ((double) Pourcentage / 100d))/2d) + 0.5d)];
	}
	
	/**
	 * Retourne la borne superieur de l'intervalle de confiance a <I>Pourcentage</I>%.
	 * @param Pourcentage Le pourcentage de l'intervalle de confiance souhaite (95 -> 95%)
	 * @return La borne superieur de l'intervalle * 100, expresse en pourcentage et non en [0..1]
	 */
	public double getUpperBound(int Pourcentage)
	{
		// With 1000 values and 95: 1000 × 0.975 = 975. The index reaches the array length only
		// when Pourcentage is 100.
		return Distributions[(int) (Distributions.length * ((double) Pourcentage / 100d + (1d - ((double) Pourcentage / 100d))/2d))];
	}
	
	
	
	/**
	 * Retourne la borne inferieur de l'intervalle de confiance a 95% donne par la loi normale.
	 * @return La borne inferieur de l'intervalle * 100, expresse en pourcentage et non en [0..1]
	 */
	public double getLowerBoundForNormalDistribution()
	{
		// Normal approximation: the mean minus 1.96 standard deviations, in percent.
		return Average - 1.96 * StandardDeviation;
	}
	
	/**
	 * Retourne la borne superieur de l'intervalle de confiance a 95% donne par la loi normale.
	 * @return La borne superieur de l'intervalle * 100, expresse en pourcentage et non en [0..1]
	 */
	public double getUpperBoundForNormalDistribution()
	{
		return Average + 1.96 * StandardDeviation;
	}
	
	
	/**
	 * <br>Retourne la moyenne des taux de VP+VN calcule pour les <code>BootStrap</code>.
	 * @return La moyenne en pourcentage du nombre de resultats corrects, soit VP+VN.
	 */
	public double getAverage()
	{
		return Average;
	}
	
	/**
	 * <br>Retourne l'ecart type des taux de VP+VN calcule pour les <code>BootStrap</code>.
	 * @return L'ecart type des taux de VP+VN.
	 */
	public double getStandardDeviation()
	{
		return StandardDeviation;
	}

	
	public void Save(String Nom)
	{
		try
		{
			DataOutputStream Sortie = new DataOutputStream(new FileOutputStream(Nom));
			System.out.print("Ecriture du fichier : "+ Nom);
			// The report is written as ISO-8859-1 bytes.
			Sortie.write(toString().getBytes("ISO-8859-1"));
			Sortie.close();
			System.out.println(" terminee.");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void appendTo(Appendable out)
	{
		try
		{
			out.append("Classifieur = ").append(classifieur.getClass().getSimpleName()).append("\n");
			out.append("Validation = ");
			switch(ModeleValidation)
			{
			case SPLIT:
				out.append("Split Validation");
				break;
			case KFCV:
				out.append("K-Fold");
				break;
			default:
				throw new Error("Default : "+ModeleValidation);
			}
			out.append("\n");
			out.append("Nb = ").append(String.valueOf(Nb)).append("\n");
			out.append("NbBootStrap = ").append(String.valueOf(NbBootStrap)).append("\n");
			// Reads Distributions, so Compute must have run with the same NbBootStrap.
			for (int i=0; i < NbBootStrap; i++)
				out.append(String.valueOf(Distributions[i])).append("\n");
			out.append("Average = ").append(String.valueOf(Average)).append("\n");
			out.append("Standard Deviation = ").append(String.valueOf(StandardDeviation)).append("\n");
			out.append("Lower Bound (95%) = ").append(String.valueOf(getLowerBound(95))).append("\n");
			out.append("Upper Bound (95%) = ").append(String.valueOf(getUpperBound(95))).append("\n");
			out.append("Lower Bound For Normal Distribution = ").append(String.valueOf(getLowerBoundForNormalDistribution())).append("\n");
			out.append("Upper Bound For Normal Distribution = ").append(String.valueOf(getUpperBoundForNormalDistribution())).append("\n");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new Error("Exception levee.");
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		appendTo(sb);
		return sb.toString();
	}

	
}
