/*
 * Holds a Weka Instances set with a chosen class attribute, built from Instances or from a
 * FichierTabule converted to Instances, and exposes two prediction tables through getters.
 */
package dataMining.validate;

import dataMining.imbalanceDataSet.UnderSampling;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.functions.Logistic;
import weka.core.Instances;

/**
 * <br>This class aims at identifying the stable characteristics of two classes.
 */
public class CharacteristicFiability 
{
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	public static final int BSCV = 2;
	
	protected FichierTabule Prediction = null;
	protected FichierTabule StatsPred = null;
	protected Instances instances = null;
	protected int ModelePrediction = -1;
	protected UnderSampling rds = new UnderSampling();
	protected Evaluation eval = null;
	protected Classifier classifier = new Logistic();
	
	public CharacteristicFiability(Instances inst, int Cible)
	{
		Initialiser(inst, Cible);
	}
	public CharacteristicFiability(Instances inst)
	{
		// Defaults the target to the last attribute, e.g. index 4 when there are 5 attributes.
		this(inst, inst.numAttributes()-1);
	}
	public CharacteristicFiability(FichierTabule fich, int Cible)
	{
		// Clears the nominal flag on every column and then sets it only on Cible, so the target is
		// the sole column flagged nominal before conversion.
		for (int i = 0; i < fich.Width(); i++) fich.setNominal(i, false);
		fich.setNominal(Cible, true);
		Initialiser(FichierTabuleConverter.FichierTabuleToWekaInstances(fich, "New classification"), Cible);
	}
	public CharacteristicFiability(FichierTabule fich)
	{
		// Keeps the table's own nominal flags and takes the last converted attribute as target.
		this(FichierTabuleConverter.FichierTabuleToWekaInstances(fich, "New classification"));	
	}
	protected void Initialiser(Instances inst, int Cible)
	{
		if (inst == null)
			throw new NullPointerException("instances = null");
		// Cible must lie in [0, numAttributes); with 5 attributes, 5 or -1 throws.
		if ((Cible < 0) || (Cible >= inst.numAttributes()))
			throw new IllegalArgumentException("Bad target value : "+ Cible);
		// The caller's Instances object is stored by reference, so setting the class index below
		// also changes it for the caller.
		instances = inst;
		instances.setClassIndex(Cible);
	}
	
	
	public void ComputeWithDownSizing(int Iterations, String ClassToReduce, int ModelePrediction, int Nb)
	{
		throw new Error("Class not yet finished.");
	}
	

	public FichierTabule getPrediction()
	{
		return Prediction;
	}

	public FichierTabule getStatsPrediction()
	{
		return StatsPred;
	}
	
}
