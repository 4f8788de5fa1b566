package morphology.segmentation.watershed.galactic;

import arrays.ArrayOperations;

import java.util.ArrayList;

// Quick and bucket sorting.
public class PWsorts
{    
	public PWsorts(){}
	
	// BUCKET SORT
	// Sort & ( permutation sortie ==> permutation entrée )
	public static void BucketSort(int [] A, int [] I1, int r, int N)
	// SORT décroissant des valeurs de l'image gradient
	// "Bucket sort O(N)"
	// In - A : tableau des valeurs, I1 : tableau des indices
	//      r : nombre d'éléments à trier
	//      N : borne supérieure (exclue) des valeurs de A
	// Out- A : idem. In en décroissant, I1 : indices triés
	{
		// Histogramme selon A
		int [] H = new int[N];
		int i;
		// Only the first r entries are sorted; entries from r onward are left as they are.
		for(i = 0 ; i < r ; ++i)
			++H[A[i]];
	
		// Buckets
		ArrayList<ArrayList<Integer>> Bucket = new ArrayList<ArrayList<Integer>>(N);
		for(i = 0 ; i < N ; ++i)
			Bucket.add(new ArrayList<Integer>(H[i]));

		// Remplissage des buckets
		for(i = 0 ; i < r ; ++i)
			Bucket.get(A[i]).add(i);

		// "Aplatissement" des buckets: "bottom-up" car décroissant
		int j = 0;
		for(i = N-1 ; i >= 0 ; --i)
			while(!Bucket.get(i).isEmpty())
			{
				// Removing from the tail makes equal values come out in descending original index,
				// e.g. A = {3,1,3} gives I1 = {2,0,1}.
				I1[j] = Bucket.get(i).remove(Bucket.get(i).size() - 1);
				A[j] = i;
				++j;
			}

		// On peut cleaner, on ne sait jamais
		H = null;
		Bucket = null;
	}
	
	public static void BucketSortCroiss(int [] A, int [] I, int r, int N)
	// SORT croissant
	// "Bucket sort O(N)"
	// In - A : tableau des valeurs, I : tableau des indices
	//      r : nombre d'éléments à trier
	//      N : borne supérieure (exclue) des valeurs de A
	// Out- A : idem. In en croissant, I : indices triés
	{
		// Tri décroissant, puis retournement des tableaux
		BucketSort(A, I, r, N);
		// Reverse takes an end bound of r, matching the half-open range [0, r) used by BucketSort.
		ArrayOperations.Reverse(A, 0, r);
		ArrayOperations.Reverse(I, 0, r);
	}
		
	// QUICK SORT
	// Sort and ( permutation sortie ==> permutation entrée )
	private static int Partitionner(int [] A, int [] I1, int p, int r)
	{
		int t;
		// Permutations : à chaque étape, A = S1 cup S2,
		//                S1 = éléments <= pivot à gauche, S2 les autres
		int x = A[p];
		int i = p - 1;
		int j = r + 1;

		while(true)
		{
			// Arrêt sur "A[j] <= x" ==> Sort croissant
			while(A[--j] > x)
			{}
			while(A[++i] < x)
			{}
			if(i < j)
			{
				// Echange des valeurs
				t = A[i];
				A[i] = A[j];
				A[j] = t;
				// ...et des indices correspondants
				t = I1[i];
				I1[i] = I1[j];
				I1[j] = t;
			}
			else
				return j;
		}
	}
	
	private static int PartitionStochastique(int [] A, int [] I1, int p, int r)
	{
		// "Stochastisation" du choix du pivot
		int q = p + (int) (Math.random() * (r - p + 1));
		int t = A[p];
		A[p] = A[q];
		A[q] = t;
		//...ainsi que pour les indices
		t = I1[p];
		I1[p] = I1[q];
		I1[q] = t;
		// le reste classique
		return Partitionner(A, I1, p, r);
	}
	
	public static void QuickSortStochastic(int [] A, int [] I, int p, int r)
	// SORT croissant des valeurs de l'image gradient
	// "Quick sort O(N log(N))"
	// In - A : tableau des valeurs, I : tableau des indices
	//      p, r : bornes de tri (incluses)
	// Out- A : idem. In en croissant, I : indices triés
	{
		// p and r are inclusive, so a full sort is called with 0 and length - 1.
		if(p < r)
		{
			int q = PartitionStochastique(A, I, p, r);
			QuickSortStochastic(A, I, p, q); 
			QuickSortStochastic(A, I, q + 1, r);
		}
	}
	
	public static void QuickSortStochastic_inc(int [] A, int [] I, int p, int r)
	// SORT croissant des valeurs de l'image gradient
	// "Quick sort O(N log(N))"
	// In - A : tableau des valeurs, I : tableau des indices
	//      p, r : bornes de tri (incluses)
	// Out- A : idem. In en croissant, I : indices triés
	{
		// ==> décroissant puis retourne
		QuickSortStochastic_dec(A, I, p, r);
		// Reverse takes an end bound of r + 1 because r here is inclusive.
		ArrayOperations.Reverse(A, p, r+1);
		ArrayOperations.Reverse(I, p, r+1);
	}		
		
	public static void QuickSortStochastic_dec(int [] A, int [] I, int p, int r)
	// SORT décroissant des valeurs de l'image gradient
	// "Quick sort O(N log(N))"
	// In - A : p, r indices des bornes de tri
	//      I : tableau d'indices
	// Out- A et I : idem. In mais triés en fonction de A décroissant
	{
		if(p < r)
		{
			int q = PartitionStochastique_dec(A, I, p, r);
			QuickSortStochastic_dec(A, I, p, q);
			QuickSortStochastic_dec(A, I, q + 1, r);
		}
	}

	private static int PartitionStochastique_dec(int [] A, int [] I1, int p, int r)
	{
		// "Stochastisation" du choix du pivot
		int q = p + (int) (Math.random() * (r - p + 1));
		int t = A[p];
		A[p] = A[q];
		A[q] = t;
		//...ainsi que pour les indices
		t = I1[p];
		I1[p] = I1[q];
		I1[q] = t;
		// le reste classique
		return Partitionner_dec(A, I1, p, r);
	}
	
	private static int Partitionner_dec(int [] A, int [] I1, int p, int r)
	{
		int t;
		int x = A[p];
		int i = p - 1;
		int j = r + 1;

		while(true)
		{
			// Arrêt sur "A[j] >= x" ==> Sort décroissant
			while(A[--j] < x)
			{}
			while(A[++i] > x)
			{}
			if(i < j)
			{
				// Echange des valeurs
				t = A[i];
				A[i] = A[j];
				A[j] = t;
				// ...et des indices correspondants
				t = I1[i];
				I1[i] = I1[j];
				I1[j] = t;
			}
			else
				return j;
		}
	}
    
	/**
	 * index_edges[0] and [1] hold M edge end labels, reordered together; nb_same_edges must hold
	 * at least M entries.
	 */
	public static void SortEdges(final int index_edges[][], final int M, final int nb_same_edges[])
	// Que fait-elle ?
	// - Trie les arcs en fonction des numéros croissants des minima ;
	// - les arcs ayant le même numéro de minima sont triés en fonction de
	// l'autre extrémité ;
	// - enfin, pour chaque arc on stocke le nombre d'arcs identiques qui le suivent
	// dans la liste triée.
	{    
		// After this, the second row is reordered only as a passenger of the first, so ties in the
		// first row are still unordered in the second.
		PWsorts.QuickSortStochastic(index_edges[0], index_edges[1], 0, M - 1);
		// Trie simultanément index_edges[0] et index_edges[1]
    
		// Il faut trier maintenant les min2, pour les mêmes min1,
		// puis ensuite compter les arêtes identiques du tableau des paires de minima
		for(int i = 0 ; i < M ; ++i)
		{
			int i0 = i;

			// Cherche les min1 identiques
			for(; i < M - 1 && index_edges[0][i] == index_edges[0][i+1] ; ++i)
			{}
    
			// Trie le bloc selon min2 (croissant)
			if(i != i0)
				PWsorts.QuickSortStochastic(index_edges[1], index_edges[0], i0, i);
		}
    
		// Recherche les paires de minima identiques
		for(int i = 0 ; i < M ; ++i)
		{
			int j = 0;

			// With pairs fully sorted, duplicates are contiguous; e.g. pairs (1,2),(1,2),(1,3)
			// give counts 1, 0, 0.
			while(i + j < M - 1
					&& index_edges[0][i + j] == index_edges[0][i + j + 1]
					&& index_edges[1][i + j] == index_edges[1][i + j + 1])
				++j;

			nb_same_edges[i] = j;
			// 'nb_same_edges' décrit les paires identiques à l'arc actuel
			// et situées après dans le tableau ;
			// j = 0 signifie que cet arc n'a pas d'identiques après lui ...
		}
	}
}
