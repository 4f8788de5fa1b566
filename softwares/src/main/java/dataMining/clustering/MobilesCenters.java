package dataMining.clustering;

import arrays.ArrayNew;

import displays.Color;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.statistics.CenterReduce;

/**
 * Methode de creation des clusters basee sur les centres mobiles. 
 */
public class MobilesCenters implements ClusteringI {
// ------------------------------------------------------------------------- //
// --- Donnees membres ----------------------------------------------------- //
// ------------------------------------------------------------------------- //
	
	// --- Parametres de la methode ---
	
	/**
	 * Nombre d'iterations des k-means.
	 */
	protected int nbIterations = 0;
	
	/**
	 * Epsilon des k-means.
	 */
	protected double Epsilon = 1.0;
	
	/**
	 * Tableau de points on va lancer es k-Moyennes.
	 */
	protected double [][] Array = null;
	
	// --- Resultats de la methode ---
	
	/**
	 * Nombre de clusters.
	 */
	protected int nbClusters = 0;
	
	/**
	 * Nombre d'individus = nb lignes de Array.
	 */
	protected int nbIndividus = 0;
	
	/**
	 * Nombre de dimensions = nb colonnes de Array.
	 */
	protected int nbDimensions = 0;
	
	/**
	 * nbIndividus elements contenans la valeur du cluster assoie.
	 */
	protected int [] ClusterResultat = null;
	
	/**
	 * Distance finales des individus e leur barycentre.
	 */
	protected double [] DistanceResultat = null;
	
	/**
	 * Erreur calculee a la fin de K-Means (somme des distance au carre entre <br/>
	 * les elements d'un cluster et le barycentre de ce cluster).
	 */
	protected double InertieIntraClasse = -1.0;
	
	/**
	 * Mesure de la dispersion des barycentres par rapport au barycentre general.
	 */
	protected double InertieInterClasse = -1.0;
	
	/**
	 * Liste de NbClusters elements definis par leur barycentre.
	 */
	protected Cluster [] Clusters = null;
	
	/**
	 * Metrique de distance utilisee dans la methode des K-Means.
	 */
	protected Metric metrique = null;
	
	/**
	 * Pour chaque cluster, le tableau renvoie l'insdice de l'observation ase proche du barycentre.
	 */
	protected int [] BestRepresentant = null;
	
	// --- Elements graphiques ---
	
	/**
	 * Outil de centrage - reduction des donnees.
	 */
	protected CenterReduce sd = null;
	
	/**
	 * Pour l'affichage de la hauteur d'un cadre au centre du triangle.
	 */
	protected int HauteurCadre;
	
	/**
	 * Type d'affichage du triangle :
	 * <br/> - 0 dessine le triangle uniquement,
	 * <br/> - 1 dessine un maillage dans le triangle,
	 * <br/> - 2 remplit et contourne le triangle,
	 * <br/> - 3 Histogramme des valeurs d'un individu.
	 */
	protected int Type;
	
	/**
	 * Numero de la liste de primitives OpenGL.
	 */
	protected int ListeGL = -1;
	
	/**
	 * Niveau d'affichage du profil, entre 0.0f et 1.0f.
	 */
	protected float Transparence;
	
	/**
	 * Taille de l'individu en cours de calcul.
	 */
	protected float Taille;
	
	/**
	 * Drapeau indiquant si la primitive OpenGL correspondante est visible ou invisible.
	 */
	protected boolean Visible = true;
	
	/**
	 * Drapeau indiquant si le triangle est affichable ou non.
	 */
	protected boolean affichable = true;
	
	/**
	 * Couleur de ce triangle.
	 */
	protected Color couleur = null;
	
	/**
	 * Nom de la forme representative du cluster.
	 */
	protected String Nom = null;
	
// ------------------------------------------------------------------------- //
// --- Constructeur -------------------------------------------------------- //
// ------------------------------------------------------------------------- //
	
	/**
	 * Constructeur principal.
	 * @param metrique Class Metrique en utiliser.
	 */
	public MobilesCenters(final Metric metrique) {
		// Every distance in the assignment, barycentre update and inertia steps goes through this
		// metric, so a missing one is rejected here rather than on first use.
		if (metrique == null) throw new Error("Metrique = null");
		this.metrique = metrique;
		sd = new CenterReduce();
	}
	
// ------------------------------------------------------------------------- //
// --- Methodes ------------------------------------------------------------ //
// ------------------------------------------------------------------------- //	
	
	/**
	 * Lance une variante de la methode des K-Means.
	 * @param Array Tableau de points on va lancer le batch [nombre d'individus][nombre de colonnes]
	 * @param nbClusters Nombre de clusters vise par l'algorithme.
	 * @param Epsilon Precision du calcul, condition d'arret des k-Means.
	 * @param Barycentres Barycentres des clusters.
	 * @param AtLeastOneInstancePerCluster Drapeau indiquant si il faut s'assurer qu'il y aura au moins un individu par cluster.
	 * @param CenterReduce Drapeau indiquant si il faut centrer et reduire les donnees du tableau.
	 */
	public void Compute(final double [][] Array, final int nbClusters, final double Epsilon, final boolean AtLeastOneInstancePerCluster, final boolean CenterReduce, final double [][] Barycentres) {
		// Verifie les donnees
		if (Array == null) throw new Error("Array = null.");
		
		// Recupere les parametres
		nbIndividus = Array.length;
		// The width is read from the first row, so an empty array fails here and every row is
		// expected to have at least this many columns.
		nbDimensions = Array[0].length;
		this.nbClusters = nbClusters;
		this.Epsilon = Epsilon;
		
		// Copie le tableau dans le tableau membre
		this.Array = null;
		// The data are copied into a fresh member array sized from the first row, so later work on
		// the member array goes through this copy.
		this.Array = new double[Array.length][Array[0].length];
		ArrayNew.Copy(Array, this.Array);
		
		// Appel de la methode generique
		Compute(nbClusters,  Epsilon, AtLeastOneInstancePerCluster, CenterReduce, Barycentres);
	}
	
	/**
	 * Appel de la methode principale k-Means. Les donnees sont dans
	 * un FichierTabule, mais seules les colonnes de type numerique seront exploitees.
	 * @param file FichierTabule contenant les donnees e traiter.
	 * @param nbClusters Nombre de clusters vise par l'algorithme.
	 * @param Epsilon Precision du calcul, condition d'arret des k-Means.
	 * @param Barycentres Barycentres des clusters.
	 * @param AtLeastOneInstancePerCluster Drapeau indiquant si il faut s'assurer qu'il y aura au moins un individu par cluster.
	 * @param CenterReduce Drapeau indiquant si il faut centrer et reduire les donnees du tableau.
	 */
	public void Compute(final FichierTabule file, final int nbClusters, final double Epsilon, final boolean AtLeastOneInstancePerCluster, final boolean CenterReduce, final double [][] Barycentres) {
		// Construire le tableau a partir des colonnes numeriques du fichier
		int Largeur = file.Width();
		int Hauteur = file.Height();
		int colonne = 0;
		int [] colonneint = null;
			 double [] colonnedouble = null;
		List<Integer> NumColonnes = new ArrayList<Integer>(file.Width());
		int i;
		// Remplir la liste des numero des colonnes a exploiter
		for( i = 0; i < Largeur; i++ ) {
			// Si la colonne n'est pas exclue
			if( file.isExcludedColumn(i) == false ) {
				// Si elle n'est pas nominale
				if( file.isNominal(i) == false )
					// Si elle est de type int (0) ou double (1)
					if(( file.ColumnType(i) == FichierTabule.INTEGER ) || ( file.ColumnType(i) == FichierTabule.DOUBLE ))
						NumColonnes.add(i);
			}
		}
		
		// Construction du tableau ase partir des colonnes
		int largeur = NumColonnes.size();
		// Only non-excluded, non-nominal columns of type int (0) or double (1) are kept; with none
		// left there is nothing to cluster.
		if( largeur == 0 ) throw new Error ("Aucune caracteristique exploitable dans ce fichier.");
		// Nombre d'individus = nombre d'individus valides
		int hauteur = 0;
		// Recupere les individus valides
		boolean [] Exclude = file.getExcluded();
		// Calculs des individus non exclus
		for( i = 0; i < Exclude.length; i++ )
			if( Exclude[i] == false ) hauteur++;
		// Alloue
		nbIndividus = hauteur;
		nbDimensions = largeur;
		this.nbClusters = nbClusters;
		this.Epsilon = Epsilon;
		// One row per non-excluded individual and one column per kept file column, in the order of
		// NumColonnes.
		this.Array = new double[hauteur][largeur];
		// Colonne par colonne
		Iterator<Integer> iter = NumColonnes.iterator();
		while( iter.hasNext() ) {
			// Numero de la colonne source
			int num = iter.next();
			// Individu numero
			int ligne = 0;
			// Selon le type de colonne
			switch( file.ColumnType(num) ) {
				// int
				case FichierTabule.INTEGER :
					colonneint = file.getColumnInt(num);
					// Ligne advances only on kept rows, so row k of Array is the k-th non-excluded
					// row of the file. This relies on Exclude having at least Hauteur entries.
					for( i = 0; i < Hauteur; i++ ) {
						if( !Exclude[i] ) {
							// Valeur de la colonne converti en double
							this.Array[ligne++][colonne] = colonneint[i];
						}
					}
					break;
				// double
				case FichierTabule.DOUBLE :
					colonnedouble = file.getColumnDouble(num);
					for( i = 0; i < Hauteur; i++ ) {
						if( !Exclude[i] ) {
							// Valeur de la colonne
							this.Array[ligne++][colonne] = colonnedouble[i];
						}
					}
					break;
				default : throw new Error ("Type de colonne incorrect.");
			}
			// Colonne follows the order of NumColonnes, so column c of Array is the c-th kept file
			// column.
			colonne++;
		}
		
		// The member sizes and Array are already set before this call, so they stay filled even
		// when the generic method throws.
		Compute(nbClusters,  Epsilon, AtLeastOneInstancePerCluster, CenterReduce, Barycentres);
	}
	
	/**
	 * Appel principal de la methode des k-means.
	 * @param points Liste de points e traiter.
	 * @param nbClusters Nombre de clusters vise par l'algorithme.
	 * @param Epsilon Precision du calcul, condition d'arret des k-Means.
	 * @param Barycentres Barycentres des clusters.
	 * @param AtLeastOneInstancePerCluster Drapeau indiquant si il faut s'assurer qu'il y aura au moins un individu par cluster.
	 * @param CenterReduce Drapeau indiquant si il faut centrer et reduire les donnees du tableau.
	 */
	public void ComputePoint(final List<Point> points, final int nbClusters, final double Epsilon, final boolean AtLeastOneInstancePerCluster, final boolean CenterReduce, final double [][] Barycentres) {
		// Recupere les parametres
		nbIndividus = points.size();
		// The dimension is taken from the first point, so an empty list fails here and every point
		// is read for that many coordinates.
		nbDimensions = points.get(0).Dimension();
		this.nbClusters = nbClusters;
		this.Epsilon = Epsilon;
		
		// Copie le tableau dans le tableau membre
		Array = null;
		Array = new double [nbIndividus][nbDimensions];
		int nb = 0, j;
		Point point = null;
		Iterator<Point> iter = points.iterator();
		while( iter.hasNext() ) {
			point = iter.next();
			for( j = 0; j < nbDimensions; j++ ) Array[nb][j] = point.get(j);
			nb++;
		}
		
		// Appel de la methode generique
		Compute(nbClusters,  Epsilon, AtLeastOneInstancePerCluster, CenterReduce, Barycentres);
	}
	
	/**
	 * Appel principal de la methode des k-means avec des donnees de type PointI.
	 * @param points Liste de points en entiers e traiter.
	 * @param nbClusters Nombre de clusters vise par l'algorithme.
	 * @param Epsilon Precision du calcul, condition d'arret des k-Means.
	 * @param Barycentres Barycentres des clusters.
	 * @param AtLeastOneInstancePerCluster Drapeau indiquant si il faut s'assurer qu'il y aura au moins un individu par cluster.
	 * @param CenterReduce Drapeau indiquant si il faut centrer et reduire les donnees du tableau.
	 */
	public void ComputePointI(final List<PointI> points, final int nbClusters, final double Epsilon, final boolean AtLeastOneInstancePerCluster, final boolean CenterReduce, final double [][] Barycentres) {
		// Recupere les parametres
		this.Array = null;
		// Only x and y are kept, so the data always have exactly two dimensions.
		this.Array = new double [points.size()][2];
		for( int i = 0; i < this.Array.length; i++ ) {
			this.Array[i][0] = points.get(i).getX();
			this.Array[i][1] = points.get(i).getY();
		}
		nbIndividus = this.Array.length;
		nbDimensions = 2;
		this.nbClusters = nbClusters;
		this.Epsilon = Epsilon;
		
		// Appel de la methode generique
		Compute(nbClusters,  Epsilon, AtLeastOneInstancePerCluster, CenterReduce, Barycentres);
	}
	
	/**
	 * Methode generique des k-Means, sur le tableau membre rempli par les autres methodes Compute.
	 * Les barycentres donnes sont les barycentres initiaux ; sans eux, ils sont places aleatoirement.
	 * @param nbClusters Nombre de clusters vise par l'algorithme.
	 * @param Epsilon Precision du calcul, condition d'arret des k-Means.
	 * @param Barycentres Barycentres des clusters.
	 * @param AtLeastOneInstancePerCluster Drapeau indiquant si il faut s'assurer qu'il y aura au moins un individu par cluster.
	 * @param CenterReduce Drapeau indiquant si il faut centrer et reduire les donnees du tableau.
	 */
	public void Compute(final int nbClusters, final double Epsilon, final boolean AtLeastOneInstancePerCluster, final boolean CenterReduce, final double [][] Barycentres) {
		// Every public entry point above ends in this call, after Array, nbIndividus,
		// nbDimensions, nbClusters and Epsilon have been updated.
		if( Array == null ) throw new Error("Array = null.");
		this.nbClusters = nbClusters;
		this.Epsilon = Epsilon;
		// Le tableau membre est une copie des donnees : il peut etre centre et reduit sur place
		if( CenterReduce ) sd.Compute(Array);
		// Nouveaux resultats a chaque appel (StrongForms garde ceux des appels precedents)
		Clusters = new Cluster[nbClusters];
		for( int c = 0; c < nbClusters; c++ ) Clusters[c] = new Cluster(nbDimensions);
		ClusterResultat = new int[nbIndividus];
		DistanceResultat = new double[nbIndividus];
		BestRepresentant = null;
		// Barycentres initiaux
		if( Barycentres != null )
			for( int c = 0; c < nbClusters; c++ ) Clusters[c].setBarycentre(Barycentres[c]);
		else
			PlacerBarycentresAleatoirement();
		// Iterations jusqu'a ce que les barycentres se deplacent de moins de Epsilon
		nbIterations = 0;
		double Deplacement;
		do {
			Deplacement = Converger(AtLeastOneInstancePerCluster);
			nbIterations++;
		} while( Deplacement > Epsilon );
		CalculerInertieIntraClasse();
		CalculerErreurInterClasse();
	}
	
	/**
	 * Place aleatoirement les barycentres des clusters dans l'espace.
	 */
	private void PlacerBarycentresAleatoirement() {
		// This requires a non-empty Array and a Clusters array of at least nbClusters allocated
		// elements.
		double [] min = new double[nbDimensions];
		double [] max = new double[nbDimensions];
		double [] barycentre = new double[nbDimensions];
		int x;
		// Initiation with the point in the position 0
		for( x = 0; x < nbDimensions; x++ ) min[x] = max[x] = Array[0][x];
		// Recherche du min - max de chaque variable x
		for( x = 0; x < nbDimensions; x++ ) {
			// NaN compares false with everything, so it would slip through the min and max tests
			// unnoticed; it is rejected here instead.
			if(Double.isNaN(min[x])) throw new Error("NaN, ligne 0, colonne "+x);
		}
		for( int y = 1; y < nbIndividus; y++ )
			for( x = 0; x < nbDimensions; x++ ) {
				if(Double.isNaN(Array[y][x])) throw new Error("NaN, ligne "+y+", colonne "+x);
				// Si il y a une valeur au dessous du min
				if( min[x] > Array[y][x] ) min[x] = Array[y][x];
				// Si il y a une valeur au dessus du max
				if( max[x] < Array[y][x] ) max[x] = Array[y][x];
			}
		// Creation de clusters aleatoires
		for( int y = 0; y < nbClusters; y++ ) {
			for( x = 0; x < nbDimensions; x++ )
				barycentre[x] = min[x] + (Math.random() * ( max[x] - min[x] ));
			Clusters[y].setBarycentre(barycentre);
		}
	}
	
	/**
	 * Applique une iteration de l'algorithme.
	 * @param AtLeastOneInstancePerCluster Drapeau indiquant si il faut s'assurer qu'il y aura au moins un individu par cluster.
	 */
	private double Converger(final boolean AtLeastOneInstancePerCluster) {
		// Individuals are assigned first, then the barycentres are recomputed from that
		// assignment; the return value is the total barycentre displacement of this iteration.
		TrouverClusterPlusProche(AtLeastOneInstancePerCluster);
		return CalculerBarycentres();
	}
	
	/**
	 * Calcul de la distance d'un individu a tous les barycentres et attribution de celui ase proche.
	 */
	private void TrouverClusterPlusProche(final boolean AtLeastOneInstancePerCluster) {
		int i;
		// Counts are rebuilt from zero because every individual is reassigned below.
		for( i = 0; i < nbClusters; i++ )
			Clusters[i].setNbInstance(0);
		int c;
		for( i = 0; i < nbIndividus; i++ ) {
			// Cluster 0 par defaut
			ClusterResultat[i] = 0;
			// Distance au premier barycentre
			DistanceResultat[i] = metrique.Distance(Array[i], Clusters[0].getBarycenter().get());
			// A NaN distance would never win the strict comparison below and would leave the
			// assignment undefined, so it stops the computation.
			if( Double.isNaN( DistanceResultat[i] ))
				throw new Error("NaN trouve lors d'un calcul de distances => individu "+i+", cluster 0.");
			// Pour les autres clusters
			for( c = 1; c < nbClusters; c++ ) {
				double Distance = metrique.Distance(Array[i], Clusters[c].getBarycenter().get());
				if( Double.isNaN( Distance ))
					throw new Error("NaN trouve lors d'un calcul de distances => individu "+i+", cluster "+c+".");
				// The comparison is strict, so on a tie the individual stays in the cluster with
				// the lower index.
				if( Distance < DistanceResultat[i] ) {
					DistanceResultat[i] = Distance;
					ClusterResultat[i] = c;
				}
			}
			Clusters[ClusterResultat[i]].IncrementNbInstances(1);
		}
		// Si chaque cluster doit contenir au moins une instance...
		if( AtLeastOneInstancePerCluster ) {
			int nummax;
			boolean Erreur = true;
			// Tant qu'il y a des clusters vides
			while( Erreur ) {
				Erreur = false;
				for( c = 0; c < nbClusters; c++ ) {
					// Si le cluster c est vide, le plus eloigne de tous les elements sera ajoutee
					if( Clusters[c].getNbIndividus() == 0 ) {
						// Recherche le numero de l'individu le plus eloigne
						nummax = 0;
						for( i = 1; i < nbIndividus; i++ ) {
							if( DistanceResultat[i] > DistanceResultat[nummax] ) nummax = i;
						}
						// Installe cet individu dans le vecteur vide
						Clusters[c].setBarycentre(Array[nummax]);
						Clusters[c].setNbInstance(1);
						Clusters[ClusterResultat[nummax]].DecrementNbInstances(1);
						if( Clusters[ClusterResultat[nummax]].getNbIndividus() == 0 ) Erreur = true;
						ClusterResultat[nummax] = c;
						DistanceResultat[nummax] = 0.0;
					}
				}
			}
		}
	}
	
	/**
	 * Calcul des nbClusters barycentres.
	 * @return Somme des deplacements des barycentres.
	 */
	private double CalculerBarycentres() {
		int i;
		double Distance = .0;
		// Nouveaux barycentres des nbClusters clusters
		double [][] Barycentres = new double[nbClusters][nbDimensions];
		// Somme des individus de chaque cluster
		for( i = 0; i < nbIndividus; i++ )
			for( int j = 0; j < nbDimensions; j++ )
				Barycentres[ClusterResultat[i]][j] += Array[i][j];
		// Diviser par le nombre d'individus dans le cluster
		for( i = 0; i < nbClusters; i++ )
			for( int j = 0; j < nbDimensions; j++ )
				if( Clusters[i].getNbIndividus() > 0 ) Barycentres[i][j] /= (double)Clusters[i].getNbIndividus();
				else Barycentres[i][j] = Clusters[i].getBarycenter().get()[j];
		// Deplacement des barycentres
		for( i = 0; i < nbClusters; i++ )
			Distance += metrique.Distance(Clusters[i].getBarycenter().get(), Barycentres[i]);
		// MaJ des vecteurs vainqueurs
		for( i = 0; i < nbClusters; i++ )
			Clusters[i].setBarycentre(Barycentres[i]);
		Barycentres = null;
		return Distance;
	}
	
	/**
	 * Calcul de l'inertie intra-class (somme des distances au carrees normees
	 * de chaque element de chaque classe par rapport e son barycentre).
	 */
	private void CalculerInertieIntraClasse() {
		double [] TabInertieIntraClasse = new double[nbClusters];
		int i;
		// Effacer l'inertie
		for( i = 0; i < nbClusters; i++ ) {
			TabInertieIntraClasse[i] = 0;
			Clusters[i].setNbInstance(0);
		}
		// Somme des distances au carree
		for( i = 0; i < nbIndividus; i++ ) {
			// The squared distance of each individual to the barycentre of its cluster is
			// accumulated, and the cluster sizes are counted in the same pass.
			TabInertieIntraClasse[ClusterResultat[i]] += Math.pow(metrique.Distance(Clusters[ClusterResultat[i]].getBarycenter().get(), Array[i]),2.0);
			Clusters[ClusterResultat[i]].IncrementNbInstances(1);
		}
		InertieIntraClasse = .0;
		// Normer par le nombre d'elements contenus dans le cluster
		for( i = 0; i < nbClusters; i++ ) {
			// Each cluster's sum is turned into a mean. For example, 4 individuals whose squared
			// distances sum to 8 give 2. The total is the sum of these per-cluster means.
			if( Clusters[i].getNbIndividus() > 0 ) TabInertieIntraClasse[i] /= (double) Clusters[i].getNbIndividus();
			InertieIntraClasse += TabInertieIntraClasse[i];
			Clusters[i].setInertiaIntraClasse( TabInertieIntraClasse[i] );
		}
		TabInertieIntraClasse = null;
	}
	
	/**
	 * Calcul de l'inertie inter-classe (somme ponderee des distances au carrees
	 * des barycentres des classes par rapport au barycentre general).
	 */
	private void CalculerErreurInterClasse() {
		// Somme des distances au carree
		double [] Barycentre = new double[nbDimensions];
		for( int i = 0; i < nbIndividus; i++ )
			for( int j = 0; j < nbDimensions; j++ )
				Barycentre[j] += Array[i][j];
		for( int j = 0; j < nbDimensions; j++ )
			Barycentre[j] /= (double) nbIndividus;
		InertieInterClasse = .0;
		// Each cluster contributes its size times its squared distance to Barycentre, and the
		// total is divided by the number of individuals.
		for( int i = 0; i < nbClusters; i++ )
			InertieInterClasse += Clusters[i].getNbIndividus() * Math.pow(metrique.Distance(Barycentre, Clusters[i].getBarycenter().get()), 2.0);
		InertieInterClasse /= (double) nbIndividus;
		Barycentre = null;
	}
	
	/**
	 * Recherche les parangons, ie l'individu le le plus proche du barycentre de chaque calsse.
	 */
	public void ComputeParangons() {
		// Each slot starts at the last individual of its cluster, so the comparison below always
		// indexes a real member. An empty cluster keeps the default 0.
		BestRepresentant = new int [nbClusters];
		int i;
		// Remplissage de la premiere case de chaque cluster
		for( i = 0; i < nbIndividus; i++ )
			BestRepresentant[ClusterResultat[i]] = i;
		// Recherche la meilleure distance et le numero de l'individu associe
		for( i = 0; i < nbIndividus; i++ )
			if( DistanceResultat[i] < DistanceResultat[BestRepresentant[ClusterResultat[i]]] )
				BestRepresentant[ClusterResultat[i]] = i;
	}
	
	/**
	 * Renvoie les parangons dans un fichier tabule.
	 */
	public FichierTabule ComputeAndReturnParangons(final FichierTabule fichier) {
		if( fichier == null )
			throw new Error("Le calcul n'a pas ete effectue e partir d'un fichier tabule, donc impossible d'en renvoyer un en resultat.");
		int [] Types = null;
		FichierTabule Resultat = null;
		
		boolean [] Excluded = fichier.getExcluded();
		int i;
		// Parangon numbers are row indices of Array, which match file rows only when no row is
		// excluded, so any excluded row stops the copy.
		for( i = 0; i < Excluded.length; i++ )
			if( Excluded[i] )
				throw new Error("Le fichier contient des instances exclues (invalides), on ne peut effectuer le calcul.");
		// Recherche le meilleur parangon de chaque classe
		Types = fichier.ColumnType();
		// The result has one row per cluster and the same column types as the source file.
		Resultat = new FichierTabule(nbClusters,Types,"Result_MC");
		ComputeParangons();
		for( i = 0; i < nbClusters; i++ ) {
			// Numero de l'instance e copier dans le fichier resultat
			int best = BestRepresentant[i];
			for( int j = 0; j < fichier.Width(); j++ )
				switch( Types[j] ) {
					// Colonne exclue
					case FichierTabule.UNKNOWN : break;
					// int
					case FichierTabule.INTEGER :
						Resultat.setValue(i,j,fichier.getValueInt(best,j));
						break;
					// double
					case FichierTabule.DOUBLE :
						Resultat.setValue(i,j,fichier.getValueDouble(best,j));
						break;
					// chaine
					case FichierTabule.STRING :
						Resultat.setValue( i, j, fichier.getValueString( best, j ));
						break;
					default :
						throw new Error ("Type de colonne invalide : "+Types[j]);
				}
		}
		return Resultat;
	}
	
	/**
	 * Return the points coordinates that are paragons for the different clusters.
	 * @return an array with one line per cluster and the values of the point as columns.
	 */
	public double [][] ComputeAndReturnParagons( ) {
		double [][] Resultat = new double [nbClusters][nbDimensions];
		// Recherche le meilleur parangon de chaque classe
		ComputeParangons();
		for( int i = 0; i < nbClusters; i++ ) {
			// Numero de l'instance e copier dans le tableau resultat
			int best = BestRepresentant[i];
			for( int j = 0; j < Array[i].length; j++ )
				Resultat[i][j] = Array[best][j];
		}
		return Resultat;
	}
	
	/**
	 * Renvoie les numeros d'observations parangons. Si un cluster est vide, il renvoie le numero 0.
	 */
	public int [] getParangons() {
		// Normalement l'utilisateur doit appeler la methode ComputeParangons()
		return BestRepresentant;
	}
	
	/**
	 * Renvoie un tableau contenant les numeros des clusters correspondants au resultat.
	 */
	public int [] getClustersNumbers() { return ClusterResultat; }
	
	/**
	 * Renvoie les clusters resultats.
	 */
	public Cluster [] getClusters() { return Clusters; }
	
	/**
	 * Renvoie le tableau des distances au barycentre.
	 */
	public double [] getDistances() { return DistanceResultat; }
	
	/**
	 * Renvoie l'epsilon ase par la methode.
	 */
	public double getEpsilon() { return Epsilon; }
	
	/**
	 * @return le nombre de dimensions de chaque observation.
	 */
	public int getDimensions() { return nbDimensions; }
	
	/**
	 * @return le nombre d'observations.
	 */
	public int getInstances() { return nbIndividus; }
	
	/**
	 * Renvoie la valeur d'inertie inter-classes s'il y eu calcul, sinon renvoie -1.0
	 */
	public double getInertieInterClasses() { return InertieInterClasse; }
	
	/**
	 * Renvoie l'inertie intra-classe (objectif de l'algorithme de base des k-Means),
	 * ie la somme des distances au carree entre chaque observation du cluster et
	 * le barycentre du cluster, normee par le nombre d'instances dans le cluster.
	 * @return la valeur d'inertie intra-classes s'il y eu calcul, sinon renvoie -1.0
	 */
	public double getInertieIntraClasses() { return InertieIntraClasse; }
	
	/**
	 * @return le nombre d'iterations ase par cette methode.
	 */
	public int getIterations() { return nbIterations; }
	
	public double [][] getArray() { return Array; }
	
	public String toString() { return Nom; }
	
} // class MobilesCenters
