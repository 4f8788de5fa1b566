/*
 * Declares the DataSetBalancer methods and an extra overload that takes a size. Every one of them
 * throws java.lang.Error, which is not an Exception and so passes through catch (Exception) blocks
 * such as the one in BinarizeDataSet.Process.
 */
package dataMining.imbalanceDataSet;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.List;

import weka.core.Instances;

public class UnderSampling implements DataSetBalancer
	{
	@Override
	public Instances Balance(final Instances instances)
		{
		throw new Error("Method not yet implemented.");
		}
	@Override
	public Instances Balance(final Instances instances, List<String> classes)
		{
		throw new Error("Method not yet implemented.");
		}
	
	
	public FichierTabule Balance(final FichierTabule instance, final int Size)
		{
		throw new Error("Method not yet implemented.");
		}

	@Override
	public FichierTabule Balance(FichierTabule instances, boolean deleteNaNInf)
		{
		throw new Error("Method not yet implemented.");
		}

	@Override
	public FichierTabule Balance(FichierTabule instances, List<String> classes, boolean deleteNaNInf)
		{
		throw new Error("Method not yet implemented.");
		}
	}
