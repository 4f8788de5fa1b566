package dataMining.clustering;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import utils.sorts.QuickSort;
import utils.times.Chronometer;

/**
 * Outils pour rechercher les formes fortes basees sur l'application repetee
 * d'une methode de clustering.
 */
public class StrongForms {
// ------------------------------------------------------------------------- //
// --- Donnees membres ----------------------------------------------------- //
// ------------------------------------------------------------------------- //
	
	protected ClusteringI clustering = null;
	protected int [][] ClusterResultat = null;
	protected int [] FormesFortes = null;
	protected double [][] Barycentres = null;
	protected double [][] Tableau = null;

// ------------------------------------------------------------------------- //
// --- Methodes ------------------------------------------------------------ //
// ------------------------------------------------------------------------- //
	
	/**
	 * Lance les nbKMeans k-Means et determine les nbClusters formes fortes.
	 * @param fichier FichierTabule contenant les donnees
	 * @param nbClustering Nombre de fois ou l'operateur de clustering va etre applique.
	 * @param nbClusters Nombre de clusters vise par le clustering seul.
	 * @param Epsilon Precision vie du clustering.
	 * @param UnIndividuParClusterMinimum Assure qu'il y aura toujours au moins une observation par cluster (Cf. k-means).
	 * @param CentrerReduire Passe les donnees en variable centree - reduite.
	 * @param Chrono Classe ayant servi a mesurer le temps de calcul.
	 * @param clustering Methode de clustering en utiliser.
	 */
	public void Compute(final FichierTabule fichier, final ClusteringI clustering, final int nbClustering, final int nbClusters, final double Epsilon, final boolean UnIndividuParClusterMinimum, final boolean CentrerReduire, final Chronometer Chrono) {
		// Erreur...
		if( nbClustering <= 1 ) throw new IllegalArgumentException("Nombre de KMeans incorrect : "+ nbClustering +", attendu [2..N].");
		
		// Recupere le kmeans, les donnees et lance la methode du tableau
		this.clustering = clustering;
		
		// Construire le tableau a partir des colonnes numeriques du fichier
		int Largeur = fichier.Width();
		int Hauteur = fichier.Height();
		int colonne = 0;
		int [] colonneint = null;
	 double [] colonnedouble = null;
		List<Integer> NumColonnes = new Vector<Integer>(fichier.Width());
		int i;
		// Remplir la liste des numero des colonnes a exploiter
		for( i = 0; i < Largeur; i++ ) {
			// Si la colonne n'est pas exclue
			if( fichier.isExcludedColumn(i) == false ) {
				// Si elle n'est pas nominale
				if( fichier.isNominal(i) == false )
					// Si elle est de type int (0) ou double (1)
					if(( fichier.ColumnType(i) == FichierTabule.INTEGER ) || 
					   ( fichier.ColumnType(i) == FichierTabule.DOUBLE ))
						NumColonnes.add(i);
			}
		}
		
		// Construction du tableau ase partir des colonnes
		int largeur = NumColonnes.size();
		if( largeur == 0 ) throw new Error ("Aucune caracteristique exploitable dans ce fichier.");
		// Nombre d'individus = nombre d'individus valides
		int hauteur = 0;
		// Recupere les individus valides
		boolean [] Exclude = fichier.getExcluded();
		// Calculs des individus non exclus
		for( i = 0; i < Exclude.length; i++ )
			if( Exclude[i] == false ) hauteur++;
		// Alloue
		Tableau = null;
		Tableau = new double[hauteur][largeur];
		// Colonne par colonne
		Iterator<Integer> iter = NumColonnes.iterator();
		while( iter.hasNext() ) {
			// Numero de la colonne source
			int num = iter.next();
			// Individu numero
			int ligne = 0;
			// Selon le type de colonne
			switch( fichier.ColumnType(num) ) {
				// int
				case FichierTabule.INTEGER :
					colonneint = fichier.getColumnInt(num);
					for( i = 0; i < Hauteur; i++ ) {
						if( !Exclude[i] ) {
							// Valeur de la colonne converti en double
							Tableau[ligne++][colonne] = colonneint[i];
						}
					}
					break;
				// double
				case FichierTabule.DOUBLE :
					colonnedouble = fichier.getColumnDouble(num);
					for( i = 0; i < Hauteur; i++ ) {
						if( !Exclude[i] ) {
							// Valeur de la colonne
							Tableau[ligne++][colonne] = colonnedouble[i];
						}
					}
					break;
				default : throw new Error ("Type de colonne incorrect.");
			}
			colonne++;
		}
		
		Compute(nbClustering, nbClusters, Epsilon, UnIndividuParClusterMinimum, CentrerReduire, Chrono);
	}

	/**
	 * Lance les nbKMeans k-Means et determine les nbClusters formes fortes.
	 * @param Tableau tableau de donnees contenant les observations.
	 * @param nbClustering Nombre de fois ou l'operateur de clustering va etre applique.
	 * @param nbClusters Nombre de clusters vise par le clustering seul.
	 * @param Epsilon Precision vie du clustering.
	 * @param UnIndividuParClusterMinimum Assure qu'il y aura toujours au moins une observation par cluster (Cf. k-means).
	 * @param CentrerReduire Passe les donnees en variable centree - reduite.
	 * @param Chrono Classe ayant servi a mesurer le temps de calcul.
	 * @param clustering Methode de clustering en utiliser.
	 */
	public void Compute(final double [][] Tableau, final ClusteringI clustering, final int nbClustering, final int nbClusters, final double Epsilon, final boolean UnIndividuParClusterMinimum, final boolean CentrerReduire, final Chronometer Chrono) {
		// Erreur...
		if( nbClustering <= 1 )
			throw new IllegalArgumentException("Nombre de KMeans incorrect : "+ nbClustering +", attendu [2..N].");
		this.Tableau = Tableau;
		this.clustering = clustering;
		
		Compute(nbClustering, nbClusters, Epsilon, UnIndividuParClusterMinimum, CentrerReduire, Chrono);
	}
	
	private void Compute(final int nbKMeans, final int nbClusters, final double Epsilon, final boolean UnIndividuParClusterMinimum, final boolean CentrerReduire, final Chronometer Chrono) {
		// Reserve l'horloge
		int marker = 0;
		// Donnees membres de base
		int i, nb, nb2, k, j, Taille, nbDimensions = Tableau[0].length, nbIndividus = Tableau.length;
		// Each individual gets one label per run, so there are nbClusters^nbKMeans possible strong
		// forms; for example, 3 clusters over 4 runs give 3^4 = 81.
		double taille = Math.pow(nbClusters, nbKMeans);
		int [] clusters = null;
		// Erreur...
		if( Double.isInfinite(taille) ) throw new IllegalArgumentException("Nombre de composantes fortes trop grand : Math.pow(nbClusters, nbKMeans).");
		// The counters are indexed by an int, so the number of forms must stay below
		// Integer.MAX_VALUE.
		if( taille > 2147483646 ) throw new IllegalArgumentException("Taille superieure au MAX_INT.");
		
		if( Chrono != null ) {
			System.out.println("Calcul des formes fortes par les k-means : ");
			marker = Chrono.NewMarker();
		}
		
		// Application repetee du k-means (parangons stockes dans les clusters du KMeans)
		ClusterResultat = null;
		ClusterResultat = new int[nbKMeans][];
		for( i = 0; i < nbKMeans; i++ ) {
			if( Chrono != null ) System.out.print("\t");
			// Each run clusters the same Tableau with no starting barycentres, and its
			// per-individual labels are kept as row i.
			clustering.Compute(Tableau,nbClusters,Epsilon,UnIndividuParClusterMinimum,CentrerReduire,null);
			ClusterResultat[i] = clustering.getClustersNumbers();
		}
		
		// Initialise les nbClusters^nbKMeans formes fortes
		Taille = (int)taille;
		FormesFortes = null;
		FormesFortes = new int[Taille];
		for( i = 0; i < Taille; i++ ) FormesFortes[i] = 0;
		// Somme des nbIndividus
		for( i = 0; i < nbIndividus; i++ ) {
			nb = 0;
			// Numero de la forme forte
			for( k = 0; k < nbKMeans; k++ ) nb = (nb * nbClusters) + ClusterResultat[k][i];
			// Incrementation du nombre de la forme forte
			FormesFortes[nb]++;
		}
			
		// Sauvegarde uniquement les non nuls
		nb = 0;
		for( i = 0; i < Taille; i++ )
			if( FormesFortes[i] != 0 ) nb++;
		// Erreur si il n'y a pas assez de formes fortes...
		if( nb < nbClusters )
			throw new Error("Nombre de formes fortes inferieur au nombre de clusters.");
		
		int [] FF = new int[nb];
		int [] Indices = new int[nb];
		nb = 0;
		// Boucle sur le Tableau des Formes Fortes - Recuperation des indices
		for( i = 0; i < Taille; i++ )
			if( FormesFortes[i] != 0 ) {
				FF[nb] = FormesFortes[i];
				Indices[nb++] = i;
			}
		
		// Rangement par nombre d'individus croissant
		QuickSort.Sort(FF, Indices, 0, nb - 1);
			
		// Tableau de booleens pour scanner les nbIndividus
		boolean [] trouve = new boolean[nbIndividus];
		// Effacer le tableau booleen - Initialisation e 0
		for( i = 0; i < nbIndividus; i++ ) trouve[i] = false;
		// Creation de la liste des barycentres
		Barycentres = null;
		Barycentres = new double[nbClusters][nbDimensions];
		int compteur = 0;
		// Recherche des barycentres des nbClusters plus grandes formes fortes
		for( k = nb - 1; k >= nb - nbClusters; k-- ) {
			// Decomposer la forme forte numero
			clusters = Decomposer(Indices[k],nbKMeans,nbClusters);
			// Compte le barycentre individu par individu
			nb2 = 0;
			// Trouve keeps an individual from being counted in two forms, and the loop stops once
			// the expected FF[k] members have been found.
			for( i = 0; (nb2 < FF[k]) && (i < nbIndividus); i++ ) {
				if( trouve[i] == false ) {
					boolean ok = true;
					// Teste les nbKMeans clusters
					for( j = 0; (ok == true) && ( j < nbKMeans ); j++ )
						if( ClusterResultat[j][i] != clusters[j] ) ok = false;
					if( ok ) {
						for( j = 0; j < nbDimensions; j++ )	Barycentres[compteur][j] += Tableau[i][j];
						trouve[i] = true;
						nb2++;
					}
				}
			}
			// Verification de la conformite du barycentre
			if( nb2 != FF[k] )
				throw new Error("nb2 != CF[k]");
			for( j = 0; j < nbDimensions; j++ ) Barycentres[compteur][j] /= (double) nb2;
			compteur++;
		}
		
		if( Chrono != null ) System.out.print("\tFormes fortes, ");
		// Le k-means ultime
		clustering.Compute(Tableau, nbClusters, Epsilon, UnIndividuParClusterMinimum, CentrerReduire, Barycentres);
		
		if( Chrono != null ) {
			System.out.println(Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}
	}

	/**
	 * Decomposer le numero d'une forme forte.
	 * Ex: Je suis une boule forte etan nombre de k-Means appliques = 4 et nombre de clusters = 2
	 *     : Je suis la boule 0111. Mon numero est : 0111b = 7.
	 *     Et : num = 0111b = 7, res = <0, 1, 1, 1>
	 * @param num Numero de la forme forte.
	 * @param nbKMeans Nombre de KMeans lancee.
	 * @param nbClusters Nombre de clusters utilises par le k-Means.
	 * @return Le tableau de nbKMeans elements contenant la composition de la forme forte numero.
	 */
	private int [] Decomposer(int num, final int nbKMeans, final int nbClusters) {
		int [] res = new int[nbKMeans];
		int nb;
		for( nb = nbKMeans - 1; nb >= 0; nb-- ) {
			// This is the inverse of the numbering in Compute: the last run is the least
			// significant digit. For example, 19 with 3 runs and 3 clusters gives <2, 0, 1>.
			res[nb] = num % nbClusters;
			num = (num - res[nb]) / nbClusters;
		}
		return res;
	}
	
    public ClusteringI getResult() { return this.clustering ; }
	
} // [class] StrongForms
