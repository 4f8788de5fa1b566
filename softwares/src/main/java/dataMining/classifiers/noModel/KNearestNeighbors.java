package dataMining.classifiers.noModel;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import mathematics.functions.Discrete;
import mathematics.metrics.Metric;

import weka.classifiers.Classifier;
import weka.core.Capabilities;
import weka.core.Instance;
import weka.core.Instances;

// Classe k-voisins les plus proches
public class KNearestNeighbors implements Classifier {
	
	private static final long serialVersionUID = -1270938492407713875L;
	
	protected Instances LearningSet   = null; // echantillon d'apprentissage
	protected Metric  metrique    = null; // metrique utilisee pour le calcul de la distance
	protected int        nbAttributs   = -1;   // le nombre d'attributs de l'echantillon d'apprentissage  
	protected int        ClassIndex    = -1;   // la position de la colonne cible dans l'echantillon d'apprentissage  
	protected int        nbClasses     = -1;   // le nombre de valeurs possible pour la variable a predire  
	protected Discrete   fonction      = null; // la fonction permettant de calculer la valeur de K  
	private List<Voisin> kNN  = null;   // k-voisins les plus proches
	protected int        K             = -1;   // le nombre de voisins   
	protected double[]   Ratios        = null; // proportion de chaque classe dans l'echantillon d'apprentissage
	protected double     Epsilon       = 0.000100d;

	/**
	 * Classe representant une voisin
	 */
	protected class Voisin{

		/** position de l'instance ayant servi pour la construction du modele  */
		int num; 
		/** distance avec l'individu e predire  */
		double dist;
		
		public Voisin(int num, double dist){
			this.num  = num;
			this.dist = dist;
		}
	}

	/**
	 * Constructeur
	 * @param fonction Indicateur permettant de calculer le nombre de voisins
	 * @param metrique INdique la statistique utilisée pour calculer les distances
	 */
	public KNearestNeighbors(Discrete fonction, Metric metrique){
				
		// la metrique est forcement valide
		if(metrique == null) throw new Error("Metrique = null");
		else this.metrique = metrique;

		// la fonction calculant la valeur de K est forcement valide
		if(fonction == null) throw new Error("fonction = nulle.");
		else this.fonction = fonction;
	}

	/**
	 * Construction du modele
	 * @param LearningSet echantillon d'apprentissage
	 */
	@Override
	public void buildClassifier(Instances LearningSet) throws Exception{
		
		if(LearningSet == null) throw new NullPointerException("inst == null.");
		getCapabilities().testWithFail(LearningSet);
		
		// on oublie l'ancien echantillon d'apprentissage
		this.LearningSet = null;
		// on met a jour l'echantillon d'apprentissage
		this.LearningSet = LearningSet;
		// on retient le nombre d'attribut de l'echantillon d'apprentissage
		nbAttributs = LearningSet.numAttributes();
		
		// la fonction est forcement valide (construction)
		if(fonction != null){
			// on invoque la strategy afin de recuperer la valeur de K desiree
			K = fonction.Compute(new int[]{nbAttributs-1,LearningSet.numInstances()});
			// K must be at least 1; whether it exceeds the number of instances is checked only at
			// prediction time.
			if(K<=0) throw new Error("Valeur de K incorrecte : "+K+" (attendu [1..N]).");
			
			// on retient la position de la colonne cible dans l'echantillon d'apprentissage
			ClassIndex = LearningSet.classIndex();
			// on retient le nombre de valeur differentes possibles pour la variable a predire
			nbClasses  = LearningSet.attribute(LearningSet.classIndex()).numValues();
			
			// calcul des ratios des differentes classes presentes dans l'echantillon d'apprentissage
			Ratios = null;
			Ratios = new double[nbClasses];
			// Each ratio is the class's share of counted instances; a class with no instances gets
			// ratio 0 and later gets probability 0.
			int Somme = LearningSet.attributeStats(ClassIndex).totalCount;
			for(int i=0; i<nbClasses;i++)
				Ratios[i] = (double) LearningSet.attributeStats(ClassIndex).nominalCounts[i] / Somme;
		}
		else throw new Error("Fonction nulles");
	}

	/**
	 * Calcul de la probabilité d'appartenir à chacune des classes
	 * @param instance individu à classifier
	 * @return probabilité d'appartenir à chacune des classes
	 */
	@Override
	public double[] distributionForInstance(Instance instance) throws Exception{

		// on verifie que l'echantillon d'apprentissage est conforme e l'instance e predire
		if(nbAttributs != instance.numAttributes()) throw new IllegalArgumentException("Format de l'instance different de celui de l'echantillon d'apprentissage.");
		// on verifie que la variable a predire est placee de maniere identique a l'echantillon d'apprentissage
		if(ClassIndex != instance.classIndex())     throw new IllegalArgumentException("Colonne cible placee differemment entre l'echantillon d'apprentissage et l'instance");
		// on verifie que le nombre d'individu de l'echantillon d'apprentissage est superieur a la valeur de K
		int Hauteur = LearningSet.numInstances();
		// The first K instances seed the neighbour list, so at least K instances are needed.
		if(K>Hauteur) throw new IllegalArgumentException("Nombre d'individus de l'echantillon d'apprentissage ("+Hauteur+") inferieur e K ("+K+").");

		int        x       = 0;
		int        y       = 0;
		int        i       = 0;
		// Both vectors have one slot fewer than the attributes because the target column is left
		// out.
		double[]   inst    = new double[nbAttributs-1];
		double[]   insts   = new double[nbAttributs-1];
		Instance   train   = null;
		
		// on positionne les k-voisins les plus proches
		kNN = null;
		kNN = new Vector<Voisin>(K);

		// on enleve de l'instance la valeur de la colonne cible
		for(x=0;x<nbAttributs;x++)
			if(x!=ClassIndex) inst[i++] = instance.value(x);

		// on calcule les k premiers voisins
		for(y=0; y<K;y++){
			// on enleve de l'instance la valeur de la colonne cible le vecteur representant l'individu d'apprentissage
			train = LearningSet.instance(y);
			i = 0;
			for(x=0;x<nbAttributs;x++)
				if(x!=ClassIndex) insts[i++] = train.value(x);
			InsererVoisin(y,metrique.Distance(inst, insts));
		}

		// la distance avec le kieme voisin
		double max = kNN.get(K-1).dist;

		// on calcule les autres voisins en repectant la distance maximum par rapport aux k premiers voisins
		for(y=K;y<Hauteur;y++){
			// on enleve de l'instance la valeur de la colonne cible le vecteur representant l'individu d'apprentissage
			train = LearningSet.instance(y);
			i = 0;
			for(x=0;x<nbAttributs;x++)
				if(x!=ClassIndex) insts[i++] = train.value(x);

			// on calcule la distance entre l'instance et l'individu d'apprentissage
			double distance = metrique.Distance(inst, insts);
			// Strictly smaller only: an instance tied with the current farthest neighbour does not
			// replace it, so earlier instances win ties.
			if(distance<max){
				InsererVoisin(y,distance);
				// Refresh the cut-off, since the insertion dropped the former farthest neighbour.
				max = kNN.get(K-1).dist;
			}
		}

		// nombre de voisins par classe
		double[] Voisinage = new double[nbClasses];
		Iterator<Voisin> iter = kNN.iterator();
		while(iter.hasNext())
			Voisinage[(int) LearningSet.instance(iter.next().num).classValue()]++;

		// pourcentage des voisins par classe
		double[] RatiosVoisins = new double[nbClasses];
		for(i=0; i<nbClasses;i++) RatiosVoisins[i] = Voisinage[i]/K;

		// calcul des probabilités d'appartenir e chacune des classes
		double[] Probabilites = new double[nbClasses];
		// Dividing by the class's prior share favours classes that are rarer overall; e.g. 2 of 4
		// neighbours for a class holding 25% of the set gives 0.5/0.25 = 2.
		for(i=0; i<nbClasses;i++) Probabilites[i] = (Ratios[i] == 0) ? 0 : RatiosVoisins[i]/ Ratios[i];


		// recherche des deux classes les plus probables
		int max1 = 0; int max2 = 1;
		// Reads indices 0 and 1, so at least two classes are assumed.
		if(Probabilites[0]<Probabilites[1]) {max1 = 1;max2 = 0;}
		for(i=2;i<nbClasses;i++)
			if(Probabilites[max1]<Probabilites[i]) {max2 = max1; max1 = i;} else if( Probabilites[max2]<Probabilites[i]) max2 = i;

		// si les deux probabilites sont tres proches une modification aleatoires de celles-ci est operee
		if(Math.abs(Probabilites[max1]-Probabilites[max2])<Epsilon){
			if(Math.random()<0.5){
				Probabilites[max1]+=Epsilon; Probabilites[max2]-=Epsilon;
			}
			else{
				Probabilites[max1]-=Epsilon; Probabilites[max2]+=Epsilon;
			}
		}

		// ajustment afin que la somme des probabilités soit égale à 1
		double Somme = 0;
		for(i=0; i<nbClasses;i++) Somme+=Probabilites[i];
		// Normalise so the probabilities sum to 1; if every score is 0 this divides by zero.
		for(i=0; i<nbClasses;i++) Probabilites[i] /=Somme;
			
		// destruction des objects
		inst  = null;
		insts = null;
		RatiosVoisins = null;
		
		return Probabilites;
	}

	/**
	 * Fonction ajoutant un nouveau voisin si sa distance est inferieure e l'un des voisins existants
	 * @param num position de l'instance ayant servi pour la construction du modele
	 * @param distance distance avec l'individu e predire
	 */
	protected void InsererVoisin(int num, double distance){

		// on cherche la position d'insertion selon la distance
		int i = 0, taille =kNN.size();

		while((i<taille) && kNN.get(i).dist<distance) i++;
		// Drop the farthest neighbour only once the list holds K entries, keeping its size at most
		// K.
		if(taille == K) kNN.remove(K-1);
		kNN.add(i,new Voisin(num,distance));
	}

	// fonction permettant de determiner le modele de kppv
	public void ComputeModel(Instances instances) {
		if(instances == null) throw new Error("instances = null");
		
		try {
			buildClassifier(instances);
			// Overwritten with the same value buildClassifier already set; any exception is
			// rethrown as an Error.
			nbClasses = instances.attribute(instances.classIndex()).numValues();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Error("Une exception generee dans la construction du modele.");
		}
    	
	}

	public int getTarget() {
		return ClassIndex;
	}

	public Classifier getClassifier() {
		return this;
	}

	public int getNbClasses() {
		return nbClasses;
	}

	@Override
	public double classifyInstance(Instance inst) throws Exception {
		// Always returns 0 regardless of the instance; predictions come from
		// distributionForInstance.
		return 0;
	}

	public int getK() {
		return K;
	}

	public Capabilities getCapabilities() {
		Capabilities result = new Capabilities(null);
	    result.enable(Capabilities.Capability.NOMINAL_ATTRIBUTES);
	    result.enable(Capabilities.Capability.NUMERIC_ATTRIBUTES);
	    result.enable(Capabilities.Capability.NOMINAL_CLASS);
	    
	    return result;
	}

	public String getRevision() 
	{
		return "Version 1.0";
	}

	public double getEpsilon() {
		return Epsilon;
	}

	public void setEpsilon(double epsilon) {
		// Epsilon must be strictly positive.
		if(epsilon<=0) throw new Error("Valeur negative ou nulle : "+epsilon);
		Epsilon = epsilon;
	}


}
