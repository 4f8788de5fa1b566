/*
 * Selects variable columns for a classifier by letting a Taboo search score binary vectors, one
 * bit per non-target column. StartResearch validates the file and validation model, builds nbCPU
 * more instances set up the same way and hands them to Tabou.Launch as evaluators. Evaluate turns
 * a vector into excluded columns of the file, converts it to Weka instances, classifies and
 * returns the prediction score. After the search, the solutions are copied into Resultat as 0/1
 * flags plus the cost.
 */
package dataMining.variables.selections;

import dataMining.classifiers.Classification;
import dataMining.classifiers.parameters.ClassifierParameterFunction;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.util.Arrays;

import metaheuristics.EvaluationFunctionBinary;
import metaheuristics.taboo.Taboo;

import weka.classifiers.Classifier;
import weka.core.Instances;

public class TabooSearch implements EvaluationFunctionBinary
{
	
	/**
	 * Validation model to use.
	 */
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	public static final int BSCV = 2;

	/**
	 * Holds the search state; its solutions are read only after Launch returns.
	 */
	public Taboo Tabou = new Taboo();
	
	protected int Target = -1;
	protected Classifier classifieur = null;
	protected ClassifierParameterFunction paramfunc = null;
	protected Classification classification = new Classification();
	protected FichierTabule file = null;
	protected FichierTabule Resultat = null;
	protected Instances instances = null;
	
	protected int ModeleValidation = -1;
	protected int Nb = -1;
	/**
	 * One weight per non-target column, all set to 1.0 by ChecksFile.
	 */
	private double[] Importance = null;
	
	public TabooSearch() { }

	public void StartResearch(Classifier classifieur, ClassifierParameterFunction paramfunc, FichierTabule file,int ModeleValidation, int Nb, boolean[] SolutionInitiale, int nbCPU)
	{
		ChecksFile(classifieur,paramfunc, file,file.Target());
		ChecksClassification(ModeleValidation,Nb);
		
		// Each evaluator has its own Classification and instances but receives the same file and
		// classifier objects; a failed setup is only printed, leaving that slot null.
		TabooSearch[] thiss = new TabooSearch[nbCPU];
		for(int i=0;i<nbCPU;i++)
		{
			try {
				thiss[i] = new TabooSearch();
				thiss[i].ChecksFile(classifieur,paramfunc, file,file.Target());
				thiss[i].ChecksClassification(ModeleValidation,Nb);
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		// Vector length is every column but the target, e.g. width 5 gives 4 bits.
		Tabou.Launch(file.Width()-1, SolutionInitiale, thiss, true, nbCPU);
		
		Taboo.MoveTaboo sol = null;
		for(int i=0;i<Resultat.Height();i++)
		{
			sol = Tabou.getSolutions()[i];
			int j = 0;
			// Bit j goes to column j as 1 or 0; after the loop j equals Width()-1, the cost
			// column.
			for(j=0;j<Resultat.Width()-1;j++) Resultat.setValue(i,j,sol.Result[j]?1:0);
			Resultat.setValue(i,j,sol.Cost);
			sol = null;
		}
	}
	
	protected void ChecksFile(Classifier classifieur, ClassifierParameterFunction paramfunc, FichierTabule file, int Target)
	{
		int[] Type = null;
		
		if(Target<0||Target>=file.Width()) throw new IllegalArgumentException("Bad number of target column: "+Target);
		
		for(int x=0;x<file.Width();x++) if(file.isExcludedColumn(x)) throw new IllegalArgumentException("File must contains only valid columns => column "+x+" not valid.");
		for(int x=0;x<file.Width();x++) if(file.isNominal(x)&&x!=Target) throw new Error("File contains a nominal column different from target => column "+x+" nominal.");
		for(int x=0;x<file.Width();x++) if(file.ColumnType(x)==FichierTabule.STRING && !file.isNominal(x)) throw new IllegalArgumentException("File must not contain STRING column(except target) => "+x);

		this.classifieur = classifieur;
		this.paramfunc = paramfunc;
		this.Target = Target;
		this.file = file;

		// Keeps the target included and nominal so the Weka conversion has a class column.
		file.setExcludedColumn(Target,false);
		file.setNominal(Target,true);
		
		Importance = new double[file.Width()-1];
		Arrays.fill(Importance,1.0);
		
		// Integer columns for the variables, a double column for the validation result
		Type = new int[file.Width()];
		for(int x=0;x<file.Width()-1;x++) Type[x] = FichierTabule.INTEGER;
		Type[file.Width()-1] = FichierTabule.DOUBLE;
		
		// The first argument is the row count, so Resultat gets file.Width() rows.
		Resultat = new FichierTabule(file.Width(),Type,"TabooSearchResult");

		int nb = 0;
		// Names skip the target so column j matches bit j of a solution.
		for(int x=0;x<file.Width();x++) if(x!=Target) Resultat.setColumnName(nb++,file.getColumnName(x));
		Resultat.setColumnName(Resultat.Width()-1,"Validation");
	}
	
	protected void ChecksClassification(int ModeleValidation, int Nb)
	{
		switch(ModeleValidation)
		{
			case TabooSearch.BSCV:
			case TabooSearch.KFCV:
			case TabooSearch.SPLIT:
				this.ModeleValidation = ModeleValidation;
				// Zero is accepted; only negative values are rejected.
				if(Nb<0) throw new Error("Nb incorrect : "+Nb);
				this.Nb = Nb;
				return;
			default:
				throw new Error("Modele de validation incorrect : "+ModeleValidation+" (voir les constantes.");
		}
	}
	
	public double Evaluate(boolean[] variables)
	{
		// Selection des colonnes a partir des variables
		int PlaceCible = 0;
		int nb = 0;
		// Bits map to non-target columns in order, e.g. width 4, target 1: bit 0 is column 0, bit
		// 1 is column 2, bit 2 is column 3; a false bit excludes the column.
		for(int i=0;i<file.Width();i++)
			if(i!=Target)
				file.setExcludedColumn(i,!variables[nb++]);
		instances = FichierTabuleConverter.FichierTabuleToWekaInstances(file,"MonInstancesTabooSearch");
		
		try {
			// A classification failure is only printed, and Prediction() is still returned below.
			classification.Classify(instances, classifieur, paramfunc, ModeleValidation, Nb);
		} catch (Exception e) {
			e.printStackTrace();
		}

		instances = null;
		switch(ModeleValidation)
		{
			case BSCV:
			case KFCV:
			case SPLIT:return classification.Prediction();
			default: throw new Error("Default dans Evaluer.");
		}
	}
	
	public double[] getImportanceVariable()
	{
		return Importance;
	}
	
	/**
	 * Returns the score held by this instance's Classification, i.e. from its last Evaluate.
	 */
	public double getCost()
	{
		switch(ModeleValidation)
		{
			case BSCV:
			case KFCV:
			case SPLIT:return classification.Prediction();
			default: throw new Error("Default dans Evaluer.");
		}
	}
	
	public FichierTabule getResultat()
	{
		return Resultat;
	}
}
