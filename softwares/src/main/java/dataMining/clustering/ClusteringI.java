/*
 * Lays out a clustering contract. Compute variants accept input as a numeric matrix, a tabulated
 * file, or lists of Point or PointI. Each variant also takes a cluster count, eps,
 * random-initialisation and normalisation flags, and fixclusters. Getters then expose the
 * parangons, per-instance cluster numbers, clusters, distances, eps, data sizes, inter- and
 * intra-class inertia, and the iteration count.
 */
package dataMining.clustering;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.List;

import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

public interface ClusteringI
{
	public void Compute(final double[][] input, final int nbCluster, final double eps, final boolean initRandom, final boolean normalization, final double[][] fixclusters);
	
	public void Compute(final FichierTabule diagram, final int nbCluster, final double eps, final boolean initRandom, final boolean normalization, final double[][] fixclusters);
	
	public void ComputePoint(final List<Point> list, final int nbCluster, final double eps, final boolean initRandom, final boolean normalization, final double[][] fixclusters);
	
	public void ComputePointI(final List<PointI> list, final int nbCluster, final double eps, final boolean initRandom, final boolean normalization, final double[][] fixclusters);
	
	/**
	 * This overload takes no data argument, so the input must already be held by the
	 * implementation.
	 */
	public void Compute(final int nbCluster, final double eps, final boolean initRandom, final boolean normalization, final double[][] fixclusters);
	
	public void ComputeParangons();

	public int[] getParangons();

	public int[] getClustersNumbers();

	public Cluster[] getClusters();

	public double[] getDistances();

	public double getEpsilon();

	public int getDimensions();

	public int getInstances();

	public double getInertieInterClasses();

	public double getInertieIntraClasses();

	public int getIterations();
}
