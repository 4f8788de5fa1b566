package mathematics.metrics;

import Jama.Matrix;

import filesAndFolders.fichiersTabules.FichierTabule;

/**
 * Distance between two profiles picked by index inside one data set, either as a Jama Matrix or as
 * a tabulated file; the first index is aIndiv and the second is intIndiv.
 */
public interface MetricProfiles {

	/**
	 * <p>Calcul la distance entre deux profils.</p>
	 * 
	 * @param aStat	Les données.
	 * @param aIndiv	Premier indice.
	 * @param intIndiv	Deuxième indice.
	 * 
	 * @return double	Distance.
	 */
	public double Distance(Matrix aStat, int aIndiv, int intIndiv);

	/**
	 * <p>Calcul la distance entre deux profils.</p>
	 * 
	 * @param aStat	Les données.
	 * @param aIndiv	Premier indice.
	 * @param intIndiv	Deuxième indice.
	 * 
	 * @return double	Distance.
	 */
	public double Distance(FichierTabule aStat, int aIndiv, int intIndiv);
}
