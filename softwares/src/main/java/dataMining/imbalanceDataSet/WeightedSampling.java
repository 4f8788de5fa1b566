/*
 * Balances classes by setting row weights instead of copying rows: each listed class gets weight
 * max divided by its row count, where max is the largest group size. The Instances path sets Weka
 * instance weights and adds the instances to a new set. The FichierTabule path writes the Weights
 * array of a copied table, and an integer target is routed to BalanceInt. The one-argument
 * overloads derive the class list from the data.
 */
package dataMining.imbalanceDataSet;

import arrays.ArrayComparator;
import arrays.ArrayFeatures;
import arrays.ArrayTools;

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
 * A weighting method. 
 */
public class WeightedSampling implements DataSetBalancer
	{
	private final ArrayFeatures AF = new ArrayFeatures();
	@Override
	public Instances Balance(Instances instances)
		{
		int length = instances.numInstances();
		final int target = instances.classIndex();
		String v = null;
		List<String> classes = new ArrayList<String>(7);
		
		// Only a nominal target is accepted; distinct values are gathered in order of first
		// appearance.
		if(instances.attribute(target).isNominal())
			{
			for (int i = 0; i < length; i++)
				{
				v = instances.instance(i).stringValue(target);
				if (!ListTools.isInList(classes, v))
					{
					classes.add(v);
					}
				}
			return Balance(instances, classes);
			}
		else
			{
			throw new IllegalArgumentException("Target is not String, this type is not supported yet.");
			}
		}

	@Override
	public Instances Balance(Instances instances, List<String> classes)
		{
		int length = instances.numInstances();
		final int target = instances.classIndex();
		Instance inst = null;
		AttributeStats attstat = instances.attributeStats(target);
		Attribute att = instances.attribute(target);
		Instances resinst = InstancesTools.CreateEmpty(instances, "Balance_"+ instances.relationName());
		// Instances are bucketed by the index of their nominal target value, and max is the
		// largest bucket.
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
		int max = 0;
		for(int i = 0 ; i < instclass.length ; i++)
			{
			if(max < instclass[i].numInstances())
				{
				max = instclass[i].numInstances();
				}
			}
		
		// weights[i] = max / size: buckets of 2 and 8 get 4.0 and 1.0, so each class totals a
		// weight of 8. An empty bucket yields Infinity but has no instance to receive it.
		double[] weights = new double[instclass.length];
		for(int i = 0 ; i < weights.length ; i++)
			{
			weights[i] = max / (double) instclass[i].numInstances();
			}
		for(int j = 0 ; j < instances.numInstances() ; j++)
			{
			inst = instances.get(j);
			// inst.value(att) is the nominal index, the same index used to fill the buckets.
			inst.setWeight(weights[(int)inst.value(att)]);
			resinst.add(inst);
			}
		resinst.setClassIndex(target);
		return resinst;
		}
	
	@Override
	public FichierTabule Balance(FichierTabule instances, boolean deleteNaNInf)
		{
		final int target = instances.Target();
		// Integer targets are balanced over their unique ints in BalanceInt and string targets
		// over their unique strings; any other column type throws.
		switch(instances.ColumnType(target))
		{
		case FichierTabule.INTEGER:
			return BalanceInt(instances, ArrayTools.ListOfUniqueItems(instances.getColumnInt(target)), deleteNaNInf);
		case FichierTabule.STRING:
			return Balance(instances, ArrayTools.ListOfUniqueItems(instances.getColumnString(target)), deleteNaNInf);
		default:
			throw new IllegalArgumentException("Target is not String or Int, this type is not supported (yet).");
		}
		}
	
	@Override
	public FichierTabule Balance(FichierTabule instances, List<String> classes, boolean deleteNaNInf)
		{
		final int target = instances.Target();
		int[] count = new int[classes.size()];
		
		FichierTabule result = null;
		
		// Dropping NaN or infinity rows marks them in the caller's table through its selection;
		// the weights are then written on the returned table.
		if(deleteNaNInf)
			{
			instances.SelectNanInfinity();
			if(instances.nbSelected() == 0)
				{
				result = FichierTabuleTools.Clone(instances);
				}
			else
				{
				result = FichierTabuleTools.DeleteSelectedRows(instances);
				}
			}
		else
			{
			result = FichierTabuleTools.Clone(instances);
			}
		
		for(int i = 0 ; i < count.length ; i++)
			{
			result.ClearSelectionRows();
			result.SelectWhere(target, FichierTabule.Equal, classes.get(i));
			count[i] = result.nbSelected();
			}
		result.ClearSelectionRows();
		// Rows matching no listed class are selected and given weight 1.0, and their count enters
		// max.
		for(int i = 0 ; i < count.length ; i++)
			{
			result.ExtendSelectionWhere(target, FichierTabule.Equal, classes.get(i));
			}
		result.InverseSelectionRows();
		int otherinst = result.nbSelected();
		
		ArrayComparator.Compare(result.getSelected(), "==", false, result.Weights(), 1.0d, result.Weights());
		
		// Example: A with 5 rows, B with 20 and 10 other rows give max 20, so A rows weigh 4.0 and
		// B rows 1.0.
		int max = Math.max(AF.Maximum(count), otherinst);
		
		for(int i = 0 ; i < count.length ; i++)
			{
			result.ClearSelectionRows();
			result.SelectWhere(target, FichierTabule.Equal, classes.get(i));
			// A listed class with no rows gives max/0.0, which is Infinity, but it selects no row
			// to assign it to.
			ArrayComparator.Compare(result.getSelected(), "==", false, result.Weights(), max / (double) count[i], result.Weights());
			}
		result.TargetNominal(target);
		count = null;
		return result;
		}
	
	/**
	 * Same steps as the string version, with classes matched by integer value.
	 */
	public FichierTabule BalanceInt(FichierTabule instances, List<Integer> classes, boolean deleteNaNInf)
		{
		final int target = instances.Target();
		int[] count = new int[classes.size()];
		
		FichierTabule result = null;
		
		if(deleteNaNInf)
			{
			instances.SelectNanInfinity();
			if(instances.nbSelected() == 0)
				{
				result = FichierTabuleTools.Clone(instances);
				}
			else
				{
				result = FichierTabuleTools.DeleteSelectedRows(instances);
				}
			}
		else
			{
			result = FichierTabuleTools.Clone(instances);
			}
		
		for(int i = 0 ; i < count.length ; i++)
			{
			result.ClearSelectionRows();
			result.SelectWhere(target, FichierTabule.Equal, classes.get(i).intValue());
			count[i] = result.nbSelected();
			}
		result.ClearSelectionRows();
		for(int i = 0 ; i < count.length ; i++)
			{
			result.ExtendSelectionWhere(target, FichierTabule.Equal, classes.get(i).intValue());
			}
		result.InverseSelectionRows();
		int otherinst = result.nbSelected();
		
		ArrayComparator.Compare(result.getSelected(), "==", false, result.Weights(), 1.0d, result.Weights());
		
		int max = Math.max(AF.Maximum(count), otherinst);
		
		for(int i = 0 ; i < count.length ; i++)
			{
			result.ClearSelectionRows();
			result.SelectWhere(target, FichierTabule.Equal, classes.get(i).intValue());
			ArrayComparator.Compare(result.getSelected(), "==", false, result.Weights(), max / (double) count[i], result.Weights());
			}
		// As in the string version, the returned table carries the weights and has its target
		// column made nominal.
		result.TargetNominal(target);
		count = null;
		return result;
		}
	}
