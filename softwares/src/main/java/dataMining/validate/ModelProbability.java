package dataMining.validate;

import dataMining.classifiers.Classification;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.util.Arrays;

import utils.times.Chronometer;

import weka.classifiers.Classifier;
import weka.core.Instances;

/**
 * This estimates how likely a model's accuracy could arise by chance. It retrains the classifier
 * on data with shuffled labels nbIterations times and keeps the sorted accuracies as a null
 * distribution.
 */
public class ModelProbability {
	public final static int SPLIT = 0;
	public final static int KFCV = 1;
	public final static int BSCV = 2;
	
	// ****************************************
	// **** Attributs
	// ****************************************	
	// *** Parametres d'apprentissage et de validation
	/** Nombre d'iterations pour l'estimation. */
	protected int nbIterations = 0;
	protected double[] Predictions = null;
	
	/** Colonne de la classe. */
	protected int Cible = -1;
	
	/** Classifieur utilise. */
	protected Classifier classifieur = null;
	
	/** Resultat de la classification. */
	protected Classification classification = null;
	
	/** Validation method. */
	protected int ModeleValidation = -1;
	
	/**
	 * Utilise pour toutes les methodes.
	 * KFCV : nb de clusters.
	 */
	protected int Nb = -1;
	
	// ***** Fichiers traites
	/** Fichier de depart. */
	protected FichierTabule Fichier = null;
	/** Fichier des resultats. */
	protected FichierTabule Resultat = null;
	
	
	// ****************************************
	// **** Interface
	// ****************************************
	/**
	 * Find the p-value.
	 * @param classifieur
	 * @param Fichier Tabule format gathering data. Class is last column.
	 * @param ModeleValidation
	 * @param Nb Number of folds for KFCV.
	 * @param nbIterations Number of iterations to process.
	 * @param Chrono Chronometer to print informations in console.
	 */
	public void Compute(Classifier classifieur, FichierTabule Fichier, int ModeleValidation, int Nb, int nbIterations, Chronometer Chrono) 
	{
		// The class is assumed to be the last column.
		Compute(classifieur, Fichier, Fichier.Width()-1, ModeleValidation, Nb, nbIterations, Chrono);
	}
	
	/**
	 * Find the p-value.
	 * @param classifieur
	 * @param Fichier Format gathering data.
	 * @param Cible Column targeted
	 * @param ModeleValidation
	 * @param Nb Number of folds for KFCV.
	 * @param nbIterations Number of iterations to process.
	 * @param Chrono Chronometer to print informations in console.
	 */
	public void Compute(Classifier classifieur, FichierTabule Fichier, int Cible, int ModeleValidation, int Nb, int nbIterations, Chronometer Chrono) 
	{
		int nb = 0;
		int Marqueur = 0;
		int[] Repartition = null;
		double PourcentageValidation = 0.0;
		Instances TrainingSet = null;
		Instances ValSet = null;
		FichierTabule TrainingFile = null;
		FichierTabule ValFile = null;
		
		if (Chrono != null) {
			System.out.print("Computing model's probability (with respect of null hypothesis of null probability: ");
			Marqueur = Chrono.NewMarker();
		}
		
		// Verifications et allocations.
		AllocationsVerifications(classifieur, Fichier, Cible, ModeleValidation, Nb, nbIterations);
		
		// Selection du mode et execution.
		while (nb<nbIterations) {
			int nbPrediction = 0;
			Repartition = null;
			
			// Choix de la facon d'etablir la classification.
			try {
				switch (ModeleValidation) {
					// No classification is run here, so the iteration records the current
					// PourcentageValidation unchanged.
					case SPLIT :
						break;
		
					case KFCV :
						Repartition = TirageAleatoireKFCV(Fichier.Height(), Nb);
						
						for (int i=0; i<Nb; i++) {
							int nbVal = 0;
							int nbTraining = 0;
							int y = 0;
						
							// Recuperation du nombre d'instance en V et T.
							for (y=0; y<Repartition.length; y++) {
								if (i == Repartition[y]) 
									nbVal ++;
								else
									nbTraining ++;
							}
				
							TrainingFile = null;
							// The sizes counted above make both files exactly large enough for
							// RepartirKFold, which fills them in source row order.
							TrainingFile = new FichierTabule(nbTraining, Fichier.ColumnType(), "");
							ValFile = null;
							ValFile = new FichierTabule(nbVal, Fichier.ColumnType(), "");
							// The target is marked nominal in both halves, matching the source
							// file, so the converted sets get a nominal class.
							TrainingFile.setNominal(Cible, true);
							ValFile.setNominal(Cible, true);
		
							// Division du fichier.
							RepartirKFold(Repartition, i, Fichier, TrainingFile, ValFile);
							
							// Permutation des labels.
							PermuteLabels(TrainingFile);							
		
							TrainingSet = null;
							ValSet = null;
							TrainingSet = FichierTabuleConverter.FichierTabuleToWekaInstances(TrainingFile, "TrainingFile");
							ValSet = FichierTabuleConverter.FichierTabuleToWekaInstances(ValFile, "ValidationFile");
		
							// The class index is set on both sets. The classifier is rebuilt on
							// each fold's training set, so no model carries over between folds.
							TrainingSet.setClassIndex(Cible);
							ValSet.setClassIndex(Cible);
								
							// *** Entrainement et estimation.
							classifieur.buildClassifier(TrainingSet);
							
							for (y=0; y<ValFile.Height(); y++) {
								// The predicted index refers to the class values of the training
								// header, so it is turned back into its label there and compared,
								// ignoring case, with the true label text of the validation row.
								if (TrainingSet.attribute(TrainingSet.classIndex()).value((int) classifieur.classifyInstance(ValSet.instance(y))).equalsIgnoreCase(ValSet.instance(y).stringValue( (TrainingSet.classIndex())))) 
									nbPrediction++;
							}
						}
						
						// Each row falls in exactly one validation fold, so the correct
						// predictions summed over all folds are divided by the full file height to
						// give a percentage from 0 to 100.
						PourcentageValidation = ((double) nbPrediction) / Fichier.Height() * 100;
						
						break;
						
					default : 
						throw new Error("Type de prediction incorrecte : " + ModeleValidation);
				}
				
			} catch (Exception e) {
				throw new Error("Echec de la classification a l'iteration " + nb, e);
			}				
			
			Resultat.setValue(nb, 0, PourcentageValidation);
			nb ++;			
		}
		
		for (int i=0; i<nbIterations; i++) {
			Predictions[i] = Resultat.getValueDouble(i, 0);
		}
		
		// Position scans for the first larger value, which only works on ascending results.
		Arrays.sort(Predictions); 
		
		if (Chrono != null) 
		{
			System.out.println(Chrono.getTimeSinceMarker(Marqueur));
			Chrono.FreeMarker(Marqueur);
		}
	}	
	

	
	// ****************************************
	// **** Methodes internes
	// ****************************************
	/**
	 * Controle chaque parametre et alloue les resultats.
	 * @param classifieur
	 * @param Fichier
	 * @param Cible
	 * @param ModeleValidation
	 * @param Nb
	 * @param nbIterations
	 */
	protected void AllocationsVerifications(Classifier classifieur, FichierTabule Fichier, int Cible, int ModeleValidation, int Nb, int nbIterations) 
	{		
		int x = 0;
		
		// Verification que la FichierTabule et les autres params sont correctes.
		if (Fichier == null) throw new Error("fichier = null.");
		// The target must be an existing column, since every later read and write uses it as a
		// column index.
		if (Cible < 0 || Cible >= Fichier.Width())
			throw new Error("Numero de colonne cible incorrecte : " + Cible);		
		
		if (Fichier.nbExcluded() > 0) throw new IllegalArgumentException("Excluded instances in file.");
		
		// Controle qu'aucune colonne autre que la cible ne soit nominale.
		for (x=0; x<Fichier.Width(); x++)
		{			
			// The target is the only nominal column allowed.
			if (Fichier.isNominal(x) && x!=Cible)
				throw new IllegalArgumentException("Le fichier comporte une classe nominale autre que la cible.");
		}
		
		// Controle que les colonnes chaine sont nominales
		for (x=0; x<Fichier.Width(); x++)
			if (Fichier.ColumnType(x) == FichierTabule.STRING && !Fichier.isNominal(x))
				throw new IllegalArgumentException("Not nominal string column in file.");
					
		// Verification du mode de validation.
		switch (ModeleValidation) 
		{
			case SPLIT :
			case KFCV :
				this.ModeleValidation = ModeleValidation;
			break;
			
			default :
				throw new Error("Modele de validation incorrect : " + ModeleValidation + " (voir les constantes.");		
		}
			
		if (Nb<0)
			throw new IllegalArgumentException("Nb incorrect : " + Nb);
			
		if (nbIterations<1) 
			throw new IllegalArgumentException("Nombre d'iterations errone : " + nbIterations);
			
		this.classifieur = classifieur;
		this.Nb = Nb;
		this.Cible = Cible;
		this.nbIterations = nbIterations;
		
		// ***** Allocations des autres matrices
		this.Fichier = null;
		this.Fichier = Fichier;
		// This marks the target nominal on the caller's file itself, not on a copy.
		Fichier.setNominal(Cible, true);
		
		Resultat = null;
		Predictions = null;
		
		// There is one result row per iteration in a single column of type 1, the type read back
		// with getValueDouble.
		Resultat = new FichierTabule(nbIterations, new int[]{FichierTabule.DOUBLE}, "ModelProbabilityResults");
		Predictions = new double[nbIterations];
	}

	/**
	 * Remplis les fichier training et predict avec la repartition en K division.
	 * @param Repartition Tableau specifiant ou chaque ligne est placee.
	 * @param N Numero de la division devant etre remplie.
	 * @param Source Fichier de source.
	 * @param Training Fichier destinatio training.
	 * @param Validation Fichier destination validation.
	 */
	protected void RepartirKFold(int[] Repartition, int N, FichierTabule Source, FichierTabule Training, FichierTabule Validation) 
	{		
		int x = 0;
		int y = 0;
		int nbVal = 0;
		int nbTraining = 0;		
		
		// Rows whose fold number equals N go to Validation and all others go to Training, each
		// appended in source order.
		for (y=0; y<Repartition.length; y++) {
			if (Repartition[y] == N) {						
				for (x=0; x<Source.Width(); x++) {
					switch (Source.ColumnType(x)) {
						case FichierTabule.INTEGER:
							Validation.setValue(nbVal, x, Source.getValueInt(y, x));
							break;
							
						case FichierTabule.DOUBLE:
							Validation.setValue(nbVal, x, Source.getValueDouble(y, x));
							break;
							
						case FichierTabule.STRING:
							Validation.setValue(nbVal, x, Source.getValueString(y, x).substring(0));
						break;
						
						default :
							break;
					}
				}
				nbVal++;
			} 
			else {
				for (x=0; x<Source.Width(); x++) {
					switch (Source.ColumnType(x)) {
						case FichierTabule.INTEGER:
							Training.setValue(nbTraining, x, Source.getValueInt(y, x));
							break;
							
						case FichierTabule.DOUBLE:
							Training.setValue(nbTraining, x, Source.getValueDouble(y, x));
							break;
							
						case FichierTabule.STRING:
							Training.setValue(nbTraining, x,Source.getValueString(y, x).substring(0));
						break;
						
						default :
							break;
					}					
				}
				nbTraining++;
			}			
		}
	}
	
	/**
	 * Remplis les fichier training et predict avec une repartition booleenne (true = training).
	 * @param Repartition Tableau specifiant ou chaque ligne est placee.
	 * @param Source Fichier de source.
	 * @param Training Fichier destinatio training.
	 * @param Validation Fichier destination validation.
	 */
	protected void RepartirCV(boolean[] Repartition, FichierTabule Source, FichierTabule Training, FichierTabule Validation) 
	{		
		int x = 0;
		int y = 0;
		int nbVal = 0;
		int nbTraining = 0;		
		
		// A false entry sends the row to Validation and a true entry to Training.
		for (y=0; y<Repartition.length; y++) {
			if (Repartition[y] == false) {			
				
				for (x=0; x<Source.Width(); x++) {
					switch (Source.ColumnType(x)) {
						case FichierTabule.INTEGER:
							Validation.setValue(nbVal, x, Source.getValueInt(y, x));
							break;
							
						case FichierTabule.DOUBLE:
							Validation.setValue(nbVal, x, Source.getValueDouble(y, x));
							break;
							
						case FichierTabule.STRING:
							Validation.setValue(nbVal, x, Source.getValueString(y, x).substring(0));
						break;
						
						default :
							break;
					}					
				}
				nbVal++;
			} 
			else {
				for (x=0; x<Source.Width(); x++) {
					switch (Source.ColumnType(x)) {
						case FichierTabule.INTEGER:
							Training.setValue(nbTraining, x, Source.getValueInt(y, x));
							break;
							
						case FichierTabule.DOUBLE:
							Training.setValue(nbTraining, x, Source.getValueDouble(y, x));
							break;
							
						case FichierTabule.STRING:
							Training.setValue(nbTraining, x, Source.getValueString(y, x).substring(0));
						break;
						
						default :
							break;
					}	
				}
				nbTraining++;
			}			
		}
	}
	
	/**
	 * Permutate labels in data.
	 * @param Fichier
	 */
	protected void PermuteLabels(FichierTabule Fichier) {
		final int Hauteur = Fichier.Height();
		
		switch (Fichier.ColumnType(Cible)) {			
			case FichierTabule.INTEGER :
				// Each swap exchanges two target cells, so the file keeps the same multiset of
				// labels and only their order changes. Tirage may equal y, which leaves that row
				// unchanged.
				for (int y=0; y<Hauteur; y++){
					int Tirage = (int) (Math.random() * Hauteur);
					int TamponI = Fichier.getValueInt(y, Cible);
					Fichier.setValue(y, Cible, Fichier.getValueInt(Tirage, Cible));
					Fichier.setValue(Tirage, Cible, TamponI);
				}
				break;
				
			case FichierTabule.DOUBLE :
				for (int y=0; y<Hauteur; y++){
					int Tirage = (int) (Math.random() * Hauteur);
					double TamponD = Fichier.getValueDouble(y, Cible);
					Fichier.setValue(y, Cible, Fichier.getValueDouble(Tirage, Cible));
					Fichier.setValue(Tirage, Cible, TamponD);
				}
				break;
				
			case FichierTabule.STRING :
				for (int y=0; y<Hauteur; y++){
					int Tirage = (int) (Math.random() * Hauteur);
					String TamponS = Fichier.getValueString(y, Cible).substring(0);
					Fichier.setValue(y, Cible, Fichier.getValueString(Tirage, Cible).substring(0));
					Fichier.setValue(Tirage, Cible, TamponS);
				}
				break;
				
			default : 
				break;
		}		
	}	
	
	/**
	 * Retourne la proportion des resultats superieurs a une valeur.
	 * @param value Valeur recherchee dans les resultats. 
	 * @return Proportion des resultats strictement superieurs a value.
	 */
	public double Probability(double value) {
		// This is the share of permuted scores strictly above value. For sorted Predictions {50,
		// 60, 70, 80} and value 65, Position is 2, so the result is (4-2)/4 = 0.5.
		return ((double) Predictions.length - Position(value)) / nbIterations;
	}
	
	/**
	 * Retourne la position d'une valeur par rapport aux resultats.
	 * @param value
	 * @return
	 */
	public int Position(double value) {
		// This returns the index of the first result strictly greater than value. A value equal to
		// a result counts as not exceeded, and a value at or above every result gives the array
		// length.
		for(int x=0; x<nbIterations; x++){
			if (value < Predictions[x]) 
				return x;
		}
		
		return Predictions.length;
	}

	/**
	 * Tire aleatoirement nbApp genre lignes sur le total.
	 * @param Total Nombre total de ligne.
	 * @param nbApp Nombre de ligne d'un type recherche.
	 * @return Tableau de boolean, true = nbApp.
	 */
	protected boolean[] TirageAleatoireCV(int Total, int nbApp) 
	{		
		int x=0;
		int y=0;
		boolean[] Tableau = new boolean[Total];
		boolean Tampon = false;
		
		for (x=0; x<nbApp; x++)	Tableau[x] = true;
		
		for (x=nbApp; x<Total; x++) Tableau[x] = false;		
		
		// Swaps exchange values and never create or remove a true, so exactly nbApp entries stay
		// true. nbApp must not exceed Total.
		for (x=0; x<nbApp; x++) {
			y = (int) (Math.random() * Total);
			int z = (int) (Math.random() * Total);
			
			Tampon = Tableau[y];
			Tableau[y] = Tableau[z];
			Tableau[z] = Tampon;
		}
		
		return Tableau;
	}	
	
	/**
	 * Tire aleatoirement l'ordre des instances pour un k-FoldCV avec un k = Total.
	 * @param Total
	 * @return
	 */
	protected int[] TirageAleatoireLOOCV(int Total) 
	{		
		int x = 0;
		int y = 0;
		int z = 0;
		int[] Tableau = new int[Total];
		int Tampon = 0;
		
		for (x=0; x<Total; x++) 
			Tableau[x] = x;
		
		// Swapping preserves the permutation, so every index from 0 to Total-1 appears exactly
		// once.
		for (x=0; x<Total; x++) {
			y = (int) (Math.random() * Total);
			z = (int) (Math.random() * Total);			
			
			Tampon = Tableau[y];
			Tableau[y] = Tableau[z];
			Tableau[z] = Tampon;
		}
		
		return Tableau;
	}	
	
	/**
	 * K-Fold cross validation. Le tableau retourne
	 * donne des numeros associes a chaque instance pour savoir dans quel ensemble la placer.
	 * @param Total Nombre total d'instances.
	 * @param nbClusters Nombre de clusters.
	 * @return Tableau contenant des indices sur chaque element.
	 */
	protected int[] TirageAleatoireKFCV(int Total, int nbClusters) 
	{
		// Fold size is Total/nbClusters rounded. With Total=10 and nbClusters=3, nb=3: rows 0-2 go
		// to fold 0, 3-5 to fold 1 and 6-8 to fold 2. Then y reaches 3, so Fin is set and the
		// leftover row 9 goes to fold 0, giving fold 0 four rows.
		int nb = (int) Math.round(((double) Total) / nbClusters);
		int x = 0;
		int y = 0;
		int Compte = 0;
		int[] Tableau = new int[Total];
		int Tampon = 0;
		boolean Fin = false;
		
		// nb instances par cluster, le reste est reparti un par un a partir du cluster 0.
		for (x=0; x<Total; x++) {
			Tableau[x] = y;
			
			Compte ++;
			// Once every fold is full, each remaining row goes to the next fold in turn, one by
			// one from fold 0.
			if (Fin == true) y++;
			if (Compte==nb && Fin==false) {
				y ++;
				if (y==nbClusters) {
					Fin = true;
					y = 0;
				}
				
				Compte = 0;
			}
		}
		
		// Random pair swaps only move fold numbers between rows, so each fold keeps its size while
		// rows are mixed.
		for (x=0; x<Total; x++) {
			y = (int) (Math.random() * Total);
			int z = (int) (Math.random() * Total);			
			
			Tampon = Tableau[y];
			Tableau[y] = Tableau[z];
			Tableau[z] = Tampon;
		}
		
		return Tableau;
	}	
	
	
	// ****************************************
	// **** Accesseurs
	// ****************************************
	public FichierTabule getResultat() {return Resultat;}
	public double[] getPredictions() {return Predictions;}
	public int getnbIterations() {return nbIterations;}
	
	
}
