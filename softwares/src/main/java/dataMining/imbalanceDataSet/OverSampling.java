/*
 * Oversamples classes by repeating rows until each listed class reaches the size of the largest
 * group. The Instances path buckets rows by target value and appends copies to a new set. The
 * FichierTabule path counts rows per class, fills a per-row occurrence array and hands it to
 * FichierTabuleTools.DuplicateInstances. The one-argument overloads collect the distinct target
 * values and delegate to the list overloads.
 */
package dataMining.imbalanceDataSet;

import arrays.ArrayComparator;
import arrays.ArrayFeatures;

import dataMining.InstancesTools;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.util.ArrayList;
import java.util.List;

import lists.ListTools;

import weka.core.Attribute;
import weka.core.AttributeStats;
import weka.core.Instance;
import weka.core.Instances;

/**
 * An oversampling method. 
 */
public class OverSampling implements DataSetBalancer
	{
	private final ArrayFeatures AF = new ArrayFeatures();
	@Override
	public Instances Balance(Instances instances)
		{
		// Distinct target values are gathered in order of first appearance; only a string target
		// is accepted, and any other type throws IllegalArgumentException.
		int length = instances.numInstances();
		final int target = instances.classIndex();
		List<String> classes = new ArrayList<String>(13);
		
		if(instances.attribute(target).isString())
			{
			for (int i = 0; i < length; i++)
				{
				String v = instances.instance(i).stringValue(target);
				if (!ListTools.isInList(classes, v))
					{
					classes.add(v);
					}
				}
			return Balance(instances, classes);
			}
		else
			{
			throw new IllegalArgumentException("Target is not String, this type is not yet supported.");
			}
		}

	@Override
	public Instances Balance(Instances instances, List<String> classes)
		{
		int length = instances.numInstances();
		final int target = instances.classIndex();
		Instance inst = null;
		Instances insts = null;
		AttributeStats attstat = instances.attributeStats(target);
		Attribute att = instances.attribute(target);
		Instances resinst = InstancesTools.CreateEmpty(instances, "Balance_"+ instances.relationName());
		// Instances are grouped by the index of their target value, one bucket per declared
		// value.
		Instances[] instclass = new Instances[att.numValues()];
		for(int i = 0 ; i < instclass.length ; i++)
			{
			instclass[i] = InstancesTools.CreateEmpty(instances, "Class" + i );
			}
		for(int i = 0 ; i < length ; i++)
			{
			inst = instances.instance(i);
			instclass[att.indexOfValue(inst.stringValue(target))].add(inst);
			}
		// max is the largest bucket size, the count that every listed class is raised to.
		int max = 0;
		for(int i = 0 ; i < instclass.length ; i++)
			{
			if(max < instclass[i].numInstances())
				{
				max = instclass[i].numInstances();
				}
			}
		
		int nb = 0;
		for(int i = 0 ; i < instclass.length ; i++)
			{
			insts = instclass[i];
			// Empty buckets add nothing. Buckets already at max, and classes not
			// listed, are copied once unchanged.
			if(insts.numInstances() > 0 && ListTools.isInList(classes, insts.firstInstance().stringValue(target)) && insts.numInstances() < max)
				{
				// Whole copies come first: with max 10 and a bucket of 3, nb is 3, giving 9 rows.
				nb = max / insts.numInstances();
				int n = 0;
				for(n = 0 ; n < nb ; n++)
					{
					for(int j = 0 ; j < insts.numInstances() ; j++)
						{
						resinst.add(insts.get(j));
						}
					}
				// n equals nb after the loop, so this is the remainder max % size, which is 1 in
				// that example.
				nb = max - (n*insts.numInstances());
				for(n = 0 ; n < nb ; n++)
					{
					// Each drawn row is removed from the bucket, so the remainder rows are all
					// different from one another.
					int j = (int) (Math.random()*insts.numInstances());
					resinst.add(insts.get(j));
					insts.remove(j);
					}
				}
			else
				{
				for(int j = 0 ; j < insts.numInstances() ; j++)
					{
					resinst.add(insts.get(j));
					}
				}
			}
		return resinst;
		}
	
	@Override
	public FichierTabule Balance(FichierTabule instances, boolean deleteNaNInf)
		{
		int length = instances.Height();
		final int target = instances.Target();
		String v = null;
		List<String> classes = new ArrayList<String>(13);
		
		if(instances.isString(target))
			{
			for (int i = 0; i < length; i++)
				{
				v = instances.getValueString(i, target);
				if (!ListTools.isInList(classes, v))
					{
					classes.add(v);
					}
				}
			return Balance(instances, classes, deleteNaNInf);
			}
		else
			{
			throw new IllegalArgumentException("Target is not String, this type is not supported (yet).");
			}
		}

	@Override
	public FichierTabule Balance(FichierTabule instances, List<String> classes, boolean deleteNaNInf)
		{
		int length = instances.Height();
		final int target = instances.Target();
		// occurrences is a per-row count that DuplicateInstances reads to build the result.
		int[] occurrences = new int[length];
		int[] count = new int[classes.size()];
		FichierTabule tmp = null;
		
		// Dropping NaN or infinity rows marks them in the caller's table through its selection;
		// either way, the later selections act on tmp.
		if(deleteNaNInf)
			{
			instances.SelectNanInfinity();
			if(instances.nbSelected() == 0)
				{
				tmp = FichierTabuleTools.Clone(instances);
				}
			else
				{
				tmp = FichierTabuleTools.DeleteSelectedRows(instances);
				}
			}
		else
			{
			tmp = FichierTabuleTools.Clone(instances);
			}
		for(int i = 0 ; i < count.length ; i++)
			{
			tmp.ClearSelectionRows();
			tmp.SelectWhere(target, FichierTabule.Equal, classes.get(i));
			count[i] = tmp.nbSelected();
			}
		tmp.ClearSelectionRows();
		// Rows whose target matches none of the listed classes are selected here. Their count
		// enters max, so in BinarizeDataSet each class is raised to at least the size of the Other
		// group.
		for(int i = 0 ; i < count.length ; i++)
			{
			tmp.ExtendSelectionWhere(target, FichierTabule.Equal, classes.get(i));
			}
		tmp.InverseSelectionRows();
		int otherinst = tmp.nbSelected();
		
		ArrayComparator.Compare(tmp.getSelected(), "==", false, occurrences, 1, occurrences);
		
		int max = Math.max(AF.Maximum(count), otherinst);
		
		int nb = 0;
		for(int i = 0 ; i < count.length ; i++)
			{
			tmp.ClearSelectionRows();
			tmp.SelectWhere(target, FichierTabule.Equal, classes.get(i));
			// A listed class with no rows has nothing to copy and is skipped.
			if(count[i] == 0)
				{
				continue;
				}
			// nb and n satisfy nb*count + n = max. With count 4 and max 10, nb is 2 and n is 2,
			// and the n rows picked by SelectRandomlyFromSelection are the ones given nb+1.
			nb = max / count[i];
			ArrayComparator.Compare(tmp.getSelected(), "==", false, occurrences, nb, occurrences);
			
			int n = max - nb*count[i];
			if(0 < n)
				{
				tmp.SelectRandomlyFromSelection(n);
				ArrayComparator.Compare(tmp.getSelected(), "==", false, occurrences, nb+1, occurrences);
				}
			}
		FichierTabule result = FichierTabuleTools.DuplicateInstances(tmp, occurrences);
		count = null;
		occurrences = null;
		return result;
		}
	}
