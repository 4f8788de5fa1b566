package dataMining.clustering;

import mathematics.metrics.Metric;

/**
 * Methode des k-Means : c'est la methode des centres mobiles (MobilesCenters).
 */
public class KMeans extends MobilesCenters {
	
	/**
	 * Constructeur principal.
	 * @param metrique Class Metrique en utiliser.
	 */
	public KMeans(final Metric metrique) {
		// All behaviour is inherited; a null metric is rejected by MobilesCenters.
		super(metrique);
	}
	
} // class KMeans
