/*
 * Declares two validation-mode constants and a public evaluation slot. Cluster ignores its
 * arguments and always throws an Error.
 */
package dataMining.clustering;

import weka.clusterers.ClusterEvaluation;
import weka.clusterers.Clusterer;
import weka.core.Instances;

public class Clustering
{
	public static final int TRAININGSET = 0;
	public static final int SPLIT = 1;

	public ClusterEvaluation eval = null;

	public void Cluster(Clusterer clusterer, Instances in, int nbCluster, int Validation, int parameter) throws Exception
	{
		throw new Error("Method not yet implemented.");
	}
}
