package mathematics.metrics;

import Jama.Matrix;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;

/**
 * Distance of one vector against a reference population, described by the inverse of its
 * covariance matrix instead of a second vector.
 */
public interface MetricGroup {

	/**
	 * <p>Calcul la distance d'un vecteur.</p>
	 * 
	 * @param CovInv	Inverse de la matrice de covariance de la population de référence.
	 * @param v	Le vecteur.
	 * 
	 * @return double	Distance.
	 */
	public double Distance(Matrix CovInv, Vector v);

	/**
	 * <p>Calcul la distance d'un vecteur.</p>
	 * 
	 * @param CovInv	Inverse de la matrice de covariance de la population de référence.
	 * @param v	Le vecteur.
	 * 
	 * @return double	Distance.
	 */
	public double Distance(Matrix CovInv, VectorI v);

	/**
	 * <p>Calcul la distance d'un vecteur.</p>
	 * 
	 * @param CovInv	Inverse de la matrice de covariance de la population de référence.
	 * @param v	Le vecteur.
	 * 
	 * @return double	Distance.
	 */
	public double Distance(Matrix CovInv, double[] v);

	/**
	 * <p>Calcul la distance d'un vecteur.</p>
	 * 
	 * @param CovInv	Inverse de la matrice de covariance de la population de référence.
	 * @param v	Le vecteur.
	 * 
	 * @return double	Distance.
	 */
	public double Distance(Matrix CovInv, int[] v);
}
