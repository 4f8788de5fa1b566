/*
 * Holds one package-private int field and has no methods.
 */
package dataMining.clustering;

public class HMRF_EM
{
	int coucou;
}
