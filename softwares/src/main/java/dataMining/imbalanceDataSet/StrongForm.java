/*
 * Keeps only the parangon rows of a strong forms clustering of a FichierTabule. Balance runs
 * StrongForms.Compute, asks the resulting clustering for its parangon row indices and copies those
 * rows into a new table.
 */
package dataMining.imbalanceDataSet;

import dataMining.clustering.ClusteringI;
import dataMining.clustering.StrongForms;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.util.List;

import utils.times.Chronometer;

import weka.core.Instances;

/**
 * Reduces a data set to the parangons of a strong forms clustering.
 * The Instances versions are not yet implemented.
 */
public class StrongForm
	{
	private StrongForms sf = new StrongForms();
	private ClusteringI clustering = null;
	private double Epsilon = 0.5;
	private boolean CentrerReduire = true;
	
	public StrongForm()
		{
		}
	
	public StrongForm(ClusteringI clustering, double Epsilon, boolean CentrerReduire)
		{
		this.clustering = clustering;
		this.Epsilon = Epsilon;
		this.CentrerReduire = CentrerReduire;
		}
	
	/**
	 * The clustering, Epsilon and CentrerReduire arguments overwrite the fields, so each call
	 * replaces the values given to the constructor.
	 */
	public FichierTabule Balance(FichierTabule file, ClusteringI clustering, int nbClustering, int nbClusters, double Epsilon, boolean CentrerReduire, Chronometer Chrono)
		{
		this.clustering = clustering;
		this.Epsilon = Epsilon;
		this.CentrerReduire = CentrerReduire;
		sf.Compute(file, clustering, nbClustering, nbClusters, Epsilon, true, CentrerReduire, Chrono);
		ClusteringI cluster = sf.getResult();
		cluster.ComputeParangons();
		int[] Parangons = cluster.getParangons();
		// Any prior selection on file is cleared. The parangons are then selected, the selection
		// is inverted and those rows are excluded, so DeleteExcluded keeps only the parangons.
		file.ClearSelection();
		for(int i = 0 ; i < Parangons.length ; i++)
			{
			file.setSelected(Parangons[i], true);
			}
		file.InverseSelectionRows();
		file.ExcludeSelectedRows();
		FichierTabule result = FichierTabuleTools.DeleteExcluded(file);
		// Exclusion and selection are reset so the caller's table is left unmarked.
		file.ClearExclusion();
		file.ClearSelection();
		return result;
		}

	public Instances Balance(final Instances instance, int Size)
		{
		throw new Error("Method not yet implemented");
		}
	public Instances Balance(final Instances instance, List<String> classes, int Size)
		{
		throw new Error("Method not yet implemented");
		}
	}
