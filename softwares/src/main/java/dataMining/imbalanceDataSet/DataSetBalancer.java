/*
 * Contract for rebalancing class frequencies of Weka Instances or FichierTabule tables, either
 * over every target value or over a given list of classes.
 */
package dataMining.imbalanceDataSet;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.List;

import weka.core.Instances;

public interface DataSetBalancer
	{
	
	public Instances Balance(Instances instance);
	public Instances Balance(Instances instances, List<String> classes);
	
	public FichierTabule Balance(FichierTabule instance, boolean deleteNaNInf);
	public FichierTabule Balance(FichierTabule instances, List<String> classes, boolean deleteNaNInf);
	}
