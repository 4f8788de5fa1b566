package dataMining.clustering;

import mathematics.primitives.pointsTiTi.PointND;

/**
 * Cluster defini par son barycentre, son nombre d'individus et son inertie intra-classe.
 */
public class Cluster {
	
	/**
	 * Barycentre du cluster.
	 */
	protected PointND Barycentre = null;
	
	/**
	 * Nombre d'individus du cluster.
	 */
	protected int nbIndividus = 0;
	
	/**
	 * Inertie intra-classe (moyenne des distances au carre au barycentre).
	 */
	protected double InertieIntraClasse = -1.0;
	
	/**
	 * Constructeur principal.
	 * @param nbDimensions Dimension du barycentre, place a l'origine.
	 */
	public Cluster(final int nbDimensions) {
		// Only the barycentre is allocated; the count starts at 0 and the inertia at -1 until
		// MobilesCenters sets them.
		Barycentre = new PointND(nbDimensions);
	}
	
	/**
	 * Renvoie le barycentre (le point lui-meme, pas une copie).
	 */
	public PointND getBarycenter() { return Barycentre; }
	
	/**
	 * Copie les coordonnees du barycentre.
	 */
	public void setBarycentre(final double [] Barycentre) { this.Barycentre.set(Barycentre); }
	
	public int getNbIndividus() { return nbIndividus; }
	
	public void setNbInstance(final int nb) { nbIndividus = nb; }
	
	public void IncrementNbInstances(final int nb) { nbIndividus += nb; }
	
	/**
	 * No lower bound is kept, so the count goes below zero if more is removed than was added.
	 */
	public void DecrementNbInstances(final int nb) { nbIndividus -= nb; }
	
	public void setInertiaIntraClasse(final double Inertie) { InertieIntraClasse = Inertie; }
	
} // class Cluster
