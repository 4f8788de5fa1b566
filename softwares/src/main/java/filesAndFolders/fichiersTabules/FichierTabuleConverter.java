package filesAndFolders.fichiersTabules;

import arrays.ArrayFeatures;

import dataMining.InstancesTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsat.SimpleDataSet;
import jsat.classifiers.CategoricalData;
import jsat.classifiers.ClassificationDataSet;
import jsat.classifiers.DataPoint;
import jsat.linear.DenseVector;
import jsat.regression.RegressionDataSet;

import lists.ListTools;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/**
 * This class is used to convert a FichierTabule to other formats, like
 * jsat/weka, or to float arrays for neural networks.
 */
public class FichierTabuleConverter 
{
	
	/**
	 * Last file being converted.
	 */
	public static FichierTabule LastConvertedFile = null;
	/**
	 * Last WEKA Instances built.
	 */
	public static Instances LastInstances = null;
	/**
	 * Last JSAT SimpleDataSet built.
	 */
	public static SimpleDataSet LastSimpleDataSet = null;
	/**
	 * Last JSAT ClassificationDataSet built.
	 */
	public static ClassificationDataSet LastClassificationDataSet = null;

	/**
	 * Resets all the last-converted references.
	 */
	public static void ForceConvertion()
	{
		 LastConvertedFile = null;
		 LastInstances = null;
		 LastSimpleDataSet = null;
		 LastClassificationDataSet = null;
	}

	/**
	 * <p>Converts a FichierTabule to a WEKA's Instances. Includes the columns'
	 * header.</p>
	 * 
	 * @param file	The file to convert.
	 * @param name	The name which will be given to the created Instances.
	 * @return	A WEKA Instances built from the file.
	 */
	public static Instances FichierTabuleToWekaInstances(FichierTabule file, String name)
	{
		Instances instances = null;
		
		ArrayList<Attribute> Attributes = new ArrayList<Attribute>(file.Width());
		int newtarget = -1;
		int target = file.Target();
		for(int x=0;x<file.Width();x++)
		{
			if( !file.isExcludedColumn(x) )
			{
				if( file.isNominal(x) )
				{
					List<String> classes = new ArrayList<String>(13);
					// In Case of nominal, we need to find distinct values.
					// In case of real numbers, no need to do this.
					switch( file.ColumnType(x) )
					{
					case FichierTabule.INTEGER:
						// Values are collected only from kept rows in order of first appearance.
						// That order becomes the nominal value index in the Weka attribute.
						for(int y=0;y<file.Height();y++)if( !file.isExcluded(y) )
						{
							if( !ListTools.isInList(classes, String.valueOf(file.getValueInt(y, x))) )
							{
								classes.add( String.valueOf(file.getValueInt(y, x)) );
							}
						}
						break;
					case FichierTabule.STRING:
						for(int y=0;y<file.Height();y++)if( !file.isExcluded(y) )
						{
							if( !ListTools.isInList(classes, file.getValueString(y, x)) )
							{
								classes.add( file.getValueString(y, x) );
							}
						}
						break;
					case FichierTabule.DOUBLE:
					default:
						throw new IllegalArgumentException("Default: column "+x+" must not be nominal."
								+"Only INTEGER or STRING supported.");
					}
					Attributes.add( new Attribute(file.getColumnName(x),classes) );
					// The target position is counted among kept columns, since excluded ones add
					// no attribute. If the target is excluded, newtarget stays -1 and no class is
					// set.
					if( x==target )
					{
						newtarget = Attributes.size() - 1;
					}
				}
				else
				{
					switch( file.ColumnType(x) )
					{
					case FichierTabule.INTEGER:
					case FichierTabule.DOUBLE:
						Attributes.add( new Attribute(file.getColumnName(x)) );
						break;
					case FichierTabule.STRING:
						// A null value list makes Weka create a STRING attribute instead of a
						// nominal one.
						Attributes.add( new Attribute(file.getColumnName(x),(ArrayList<String>)null) );
						break;
					default:
						throw new IllegalArgumentException("Default: type not supported ("+file.ColumnType(x)+") for column "+x);
					}
					if( x==target )
					{
						newtarget = Attributes.size() - 1;
					}
				}				
			}
		}
		// The capacity counts excluded rows too. Only kept rows are actually added.
		instances = new Instances( name, Attributes, file.Height() );
		if( 0 <= newtarget )
		{
			instances.setClassIndex(newtarget);
		}
		
		FillWekaInstances(file,instances);
		
		return instances;
	}

	/**
	 * Procedure used to fill an Instances built from a FichierTabule.
	 * @param file	The file cotaining the instances to include in 'instances'.
	 * @param instances	The Instances to be filled.
	 */
	public static void FillWekaInstances(FichierTabule file, Instances instances)
	{
		for(int y=0;y<file.Height();y++) if (!file.isExcluded(y)) 
		{
			Instance instance = new DenseInstance(instances.numAttributes());
			instance.setDataset(instances);
			// Each row's weight carries over, so weighted learners see the file's weights.
			instance.setWeight( file.Weight(y) );
			int nb = 0;
			for(int x=0;x<file.Width();x++) if (!file.isExcludedColumn(x))
			{
				switch( file.ColumnType(x) )
				{
				case FichierTabule.INTEGER:
					// nb counts kept columns only, so it matches the attribute order built in
					// FichierTabuleToWekaInstances. Instances built elsewhere must follow the same
					// order.
					instance.setValue(nb++, file.getValueInt(y, x) );
					break;
				case FichierTabule.DOUBLE:
					instance.setValue(nb++, file.getValueDouble(y, x) );
					break;
				case FichierTabule.STRING:
					try
					{
						// nb is increased before the call can throw, so a failing value still
						// moves on to the next attribute and the positions stay aligned.
						instance.setValue(nb++, file.getValueString(y, x) );
					}
					catch( IllegalArgumentException e )
					{
						// This error is reached when trying to set a string value
						// in an instance while the attributes list does not
						// contain it. The value is then left unset.
					}
					break;
				default:
					throw new IllegalArgumentException("Default: column "+x+", type not supported ("+file.ColumnType(x)+")");
				}
			}
			instances.add(instance);
		}	
		
		// Update 'new' last-converted instances.
		LastConvertedFile = file;
		// These are set after filling, so they point to the filled Instances.
		LastInstances = instances;
	}
	
	/**
	 * <p>Converts a FichierTabule to a JSAT's SimpleDataSet.</p>
	 * 
	 * @param file	The file containing the instances to put in the SimpleDataSet.
	 * @return	A JSAT's SimpleDataSet built from the file.
	 */
	public static SimpleDataSet FichierTabuleToJsatDataSet(FichierTabule file)
	{
		// Precompute key elements for later.
		boolean[] excol = file.getExcludedColumn();
		boolean[] exc = file.getExcluded();
		int[] types = file.ColumnType();
		// Sized by kept columns only. Each entry records whether the kept column at that position
		// goes into the numeric vector (true) or the categorical array (false).
		boolean[] isreal = new boolean[file.Width()-file.getNbExcludedColumn()];
		// Firstly walk through the columns to check if the type is supported.
		int numcat = 0;
		int numreal = 0;
		int nb = 0;
		int pos = 0;
		for(int x=0;x<excol.length;x++) if (!excol[x])
		{
			switch( types[x] )
			{
			case FichierTabule.INTEGER:
			case FichierTabule.DOUBLE:
				numreal++;
				isreal[pos++] = true;
				break;
			case FichierTabule.STRING:
				numcat++;
				nb++;
				isreal[pos++] = false;
				break;
			default:
				throw new IllegalArgumentException("Default: column "+x+", type not supported ("+file.ColumnType(x)+")");			
			}
		}
		// A single STRING column is accepted here, and numcat therefore stays at 0 or 1. A second
		// one is rejected after the whole column walk, so type errors are reported first.
		if( 1 < nb )
		{
			throw new IllegalArgumentException("The file cannot contain more than 1 STRING column.");
		}
		
		// Secondly, walk through nominal string columns to retrieve available values.
		// In this part, create a hashmap for each nominal string column to give corresponding
		// indexes to the values.
		List<HashMap<String,Integer>> catvals = new ArrayList<HashMap<String,Integer>>(file.Width());
		// Fill the list.
		for(int x=0;x<excol.length;x++) if (!excol[x] && types[x]==FichierTabule.STRING)
		{
			HashMap<String,Integer> tmpmap = new HashMap<String, Integer>(13);
			String[] column = file.getColumnString(x);
			int poscat = 0;
			for(int y=0;y<exc.length;y++) if (!exc[y])
			{
				String s = column[y]; 
				if( !tmpmap.containsKey(s) )
				{
					tmpmap.put(s, poscat++);
				}
			}
			catvals.add(tmpmap);
			column = null;
		}
		
		// In this part, use informations precomputed above to fill the 
		// CategoricalData array.
		CategoricalData[] categoricalData = new CategoricalData[numcat];
		int poscat = 0;
		for(int x=0;x<excol.length;x++) if (!excol[x] && types[x]==FichierTabule.STRING)
		{
			// The category count equals the number of distinct values among kept rows. A column
			// whose kept rows hold "a","b","a" gives 2 options, indexed 0 and 1 in order of first
			// appearance.
			categoricalData[poscat] = new CategoricalData(catvals.get(poscat).size());
			categoricalData[poscat].setCategoryName( file.getColumnName(x) );
			
			// This part sets the label-name for each value in the category.
			for(Map.Entry<String,Integer> entry : catvals.get(poscat).entrySet())
				{
					categoricalData[poscat].setOptionName(entry.getKey(), entry.getValue());
				}
			
			poscat++;
		}
		
		// Then, create a list of datapoints to be filled and given to the
		// SimpleDataSet constructor.
		ArrayList<DataPoint> list = new ArrayList<DataPoint>(file.Height()-file.nbExcluded());
		// Fill the list with datapoints.
		for(int y=0;y<file.Height();y++) if (!exc[y])
		{
			// Create a dense vector with only numerical values.
			DenseVector dvec = new DenseVector(numreal);
			int[] cats = new int[numcat];
			int posreal = 0;
			int poscat1 = 0;
			// Create a datapoint and fill it with the current datapoint.
			for(int x=0;x<file.Width();x++) if (!excol[x])
			{
				switch( file.ColumnType(x) )
				{
				case FichierTabule.INTEGER:
					dvec.set(posreal++, file.getValueInt(y, x));
					break;
				case FichierTabule.DOUBLE:
					dvec.set(posreal++, file.getValueDouble(y, x));
					break;
				case FichierTabule.STRING:
					// Every excluded STRING column maps through the dictionary built from the same
					// rows, so the lookup always finds the value. The map index lines up with the
					// column index because both walk the STRING columns in the same order.
					cats[poscat1] = catvals.get(poscat1).get( file.getValueString(y,x) ).intValue();
					poscat1++;
					break;
				default:
					throw new IllegalArgumentException("Default: column "+x+", type not supported ("+file.ColumnType(x)+")");
				}
			}
			list.add( new DataPoint(dvec, cats, categoricalData, file.Weight(y)) );
		}
		
		// And finally create and return the SimpleDataSet.
		SimpleDataSet dataset = new SimpleDataSet(list);

		// Before next step (returning), add categories names for
		// real columns.
		int pos1 = 0;
		int posreal = 0;
		// isreal is indexed by kept-column position, not by file column, so pos1 advances only on
		// kept columns. The short-circuit ensures it is not advanced for excluded ones.
		for(int x=0;x<excol.length;x++) if (!excol[x] && isreal[pos1++])
		{
			dataset.setNumericName(file.getColumnName(x), posreal++);
		}
		
		// Before returning the result, update last-made SimpleDataSet.
		LastConvertedFile = file;
		LastSimpleDataSet = dataset;
		
		return dataset;
	}
	
	/**
	 * Takes a FichierTabule and returns the position of the target column
	 * once the excluded columns are removed.
	 * Raise an exception if the file does not contain a target.
	 */
	public static int FindFutureTarget(FichierTabule file)
	{
		int target = file.Target();
		if( target < 0 )
		{
			throw new IllegalArgumentException("The file does not contain a target (nominal column containing labels).");
		}
		// Decrease the position by 1 for each excluded column from the beginning to the target.
		int nb = 0;
		// Only columns before the target shift it. With the target at 4 and columns 1 and 3
		// excluded, the result is 2.
		for(int x=0;x<target;x++)
		{
			if( file.isExcludedColumn(x) )
			{
				nb++;
			}
		}
		return target-nb;
	}

	/**
	 * <p>Converts a FichierTabule to a JSAT's ClassificationDataSet, by way of
	 * a SimpleDataSet.</p>
	 * 
	 * @param file	The file containing the instances to put in the ClassificationDataSet.
	 * @return	A JSAT's ClassificationDataSet built from the file.
	 */
	public static ClassificationDataSet FichierTabuleToJsatClassificationDataSet(FichierTabule file)
	{
		// LastConvertedFile is set by the inner conversion, so all three last-built references
		// describe the same file after this call.
		LastSimpleDataSet = FichierTabuleToJsatDataSet(file);
		// The label index passed is 0, the first categorical attribute, which is the single
		// allowed STRING column. The file's Target() is not consulted, so the label is that STRING
		// column whatever the target is set to.
		LastClassificationDataSet = new ClassificationDataSet(LastSimpleDataSet, 0);
		return LastClassificationDataSet;
	}

	/**
	 * <p>Converts a FichierTabule to a JSAT's RegressionDataSet.</p>
	 * 
	 * @param file	The file to process.
	 * @return	A RegressionDataSet built from file.
	 */
	public static RegressionDataSet FichierTabuleToJsatRegressionDataSet(FichierTabule file)
	{
		// Stays 0 when the target is excluded or undefined, so the first kept column is then used
		// as the regression target.
		int target = 0;
		boolean[] excol = file.getExcludedColumn();
		int[] types = file.ColumnType();
		// First walk through columns.
		int numcol = 0;
		for(int x=0;x<excol.length;x++) if (!excol[x])
		{
			switch( types[x] )
			{
			case FichierTabule.INTEGER:
			case FichierTabule.DOUBLE:
				// The target index is the number of kept numeric columns before it. With columns 0
				// and 2 kept and target 2, it becomes 1.
				if( file.Target()==x )
				{
					target = numcol;
				}
				numcol++;
				break;
			case FichierTabule.STRING:
			// Every kept column must be numeric, so any STRING column, nominal or not, makes the
			// conversion fail.
			default:
				throw new IllegalArgumentException("Default: column "+x+", type not supported ("+file.ColumnType(x)+")");			
			}
		}
		// Then create a list of DataPoint of matching size.
		List<DataPoint> datapoints = new ArrayList<DataPoint>(file.getHeight()-file.nbExcluded());
		// Fill each vector of each DataPoint.
		for(int y=0;y<file.Height();y++) if (!file.isExcluded(y))
		{
			// Fill a DataPoint.
			double[] array = new double[numcol];
			int nb = 0;
			for(int x=0;x<excol.length;x++) if (!excol[x])
			{
				switch( types[x] )
				{
				case FichierTabule.INTEGER:
					array[nb++] = file.getValueInt(y, x);
					break;
				case FichierTabule.DOUBLE:
					array[nb++] = file.getValueDouble(y, x);
					break;
				default:
					// Must not occur.
					throw new IllegalArgumentException("Must not occur!");
				}
			}
			datapoints.add( new DataPoint( new DenseVector( array ) ) );
		}
		return new RegressionDataSet(datapoints, target);
	}
	
	/**
	 * Writes an ARFF file from a Fichier Tabule.
	 * @param file	The file to write.
	 * @param name	The name to give to the Instances to write.
	 */
	public static void WriteArffFile(FichierTabule file, String name)
	{
		InstancesTools.WriteArffFile( FichierTabuleToWekaInstances(file,name) );
	}

	/**
	 * Converts a file tabule to a matrix of floats which can be processed using
	 * Neural Networks.
	 * Weights are not included.
	 * Only non-excluded, non-nominal INTEGER and DOUBLE columns are kept.
	 * The target is treated apart (this function does not return target's values).
	 * @param file	The file to convert into float-type.
	 * @return	The corresponding instances.
	 */
	public static float[][] FichierTabuleToNeuralNetworkDataSet(FichierTabule file)
	{
		int target = file.Target();
		int[] colok = new int[file.Width()];
		int[] coltype = file.ColumnType();
		ArrayFeatures AF = new ArrayFeatures();
		for(int x=0;x<file.Width();x++)
		{
			// The target is always left out, even when it is numeric. Nominal numeric columns are
			// also skipped.
			colok[x] = !file.isExcludedColumn(x) && x!=target && !file.isNominal(x) && (file.ColumnType(x)==FichierTabule.DOUBLE || file.ColumnType(x)==FichierTabule.INTEGER)? 1 : 0;
		}

		// Integral of colok is the count of kept columns, since each entry is 0 or 1.
		float[][] instances = new float[file.Height()-file.nbExcluded()][(int) AF.Integral(colok)];
		int posinst = 0;

		for(int y=0;y<file.Height();y++) if (!file.isExcluded(y))
		{
			float[] row = instances[posinst++];
			int poscol = 0;
			for(int x=0;x<file.Width();x++) if (colok[x]==1)
			{
				// Non-INTEGER columns here are always DOUBLE, because of the colok filter.
				// Converting to float may lose precision.
				row[poscol++] = (float) (coltype[x] == FichierTabule.INTEGER ? file.getValueInt(y, x) : file.getValueDouble(y, x));
			}
			row = null;
		}
		coltype = null;
		colok = null;
				
		return instances;
	}

	/**
	 * This function returns the target of an instance set, to be directly included
	 * as targets of a neural network scheme.
	 * A non-nominal target gives one column with its values; a nominal target
	 * gives one column per distinct value, set to 1 for the matching value.
	 * @param file	The file cotaining the target to map onto a real-valued one.
	 * @return	A numeric dataset associated to the targets.
	 */
	public static float[][] FichierTabuleToNeuralNetworkTarget(FichierTabule file)
	{
		int target = file.Target();
		if( target < 0 )
		{
			throw new IllegalArgumentException("Any target defined.");
		}
		
		float[][] instances = null;
		
		// The two possible cases: target nominal or not.
		if( !file.isNominal(target) )
		{
			// One row per kept row with a single value: the target itself, not one-hot.
			instances = new float[file.Height()-file.nbExcluded()][1];
			// Then, check the type.
			switch( file.ColumnType(target) )
			{
			case FichierTabule.INTEGER:
				int[] coli = file.getColumnInt(target);
				int pos = 0;
				for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
				{
					instances[pos++][0] = coli[y];
				}
				coli = null;
				break;
			case FichierTabule.DOUBLE:
				double[] cold = file.getColumnDouble(target);
				pos = 0;
				for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
				{
					instances[pos++][0] = (float) cold[y];
				}
				cold = null;
				break;
			default:
				// Must not occur!
				throw new Error("Must not occur.");
			}
			return instances;
		}
		// else if nominal:
		switch( file.ColumnType(target) )
		{
		case FichierTabule.INTEGER:
			HashMap<Integer,Integer> hmi = new HashMap<Integer, Integer>(13);
			int[] coli = file.getColumnInt(target);
			int nb = 0;
			for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
			{
				if( !hmi.containsKey(coli[y]) )
				{
					// One-hot columns follow the order in which values first appear in kept rows.
					// Values 7,3,7 give column 0 for 7 and column 1 for 3.
					hmi.put(coli[y],nb++);
				}
			}
			// Now, fill the instances matrix.
			instances = new float[file.Height()-file.nbExcluded()][hmi.size()];
			int pos = 0;
			for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
			{
				// Other entries stay 0 from array allocation, so each row has exactly one 1.
				instances[pos++][hmi.get(coli[y]).intValue()] = 1.0f;
			}
			break;
		case FichierTabule.STRING:
			HashMap<String,Integer> hms = new HashMap<String, Integer>(13);
			String[] cols = file.getColumnString(target);
			nb = 0;
			for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
			{
				if( !hms.containsKey(cols[y]) )
				{
					hms.put(cols[y],nb++);
				}
			}
			// Now, fill the instances matrix.
			instances = new float[file.Height()-file.nbExcluded()][hms.size()];
			pos = 0;
			for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
			{
				instances[pos++][hms.get(cols[y]).intValue()] = 1.0f;
			}
			break;
		default:
			// Must not occur!
			throw new Error("Must not occur.");
		}
		
		return instances;
	}
	
	/**
	 * Retrieve the class names of different targets for the instances
	 * contained in the file.
	 * These are all distinct values of the target column.
	 * @param file	The file supposed to contain the target column
	 * containing labels to retrieve.
	 * @return	The different labels.
	 */
	public static String[] FichierTabuleToNeuralNetworkClassesNames(FichierTabule file)
	{
		int target = file.Target();
		if( target < 0 )
		{
			throw new IllegalArgumentException("Any target defined.");
		}
		if( !file.isNominal(target) )
		{
			throw new IllegalArgumentException("The target is not nominal.");
		}
		
		String[] array;
		switch(file.ColumnType(target))
		{
		case FichierTabule.INTEGER:
			int[] coli = file.getColumnInt(target);
			List<Integer> classi = new ArrayList<Integer>(7);
			for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
			{
				// This gives the same first-appearance order as the one-hot columns in
				// FichierTabuleToNeuralNetworkTarget, so name i labels output column i.
				if( !ListTools.isInList(classi, coli[y]) )
				{
					classi.add(coli[y]);
				}
			}
			array = new String[classi.size()];
			for(int i=0;i<array.length;i++)
			{
				array[i] = String.valueOf(classi.get(i));
			}
			coli = null;
			break;
		case FichierTabule.STRING:
			String[] cols = file.getColumnString(target);
			List<String> classes = new ArrayList<String>(7);
			for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
			{
				if( !ListTools.isInList(classes, cols[y]) )
				{
					classes.add(cols[y]);
				}
			}
			array = new String[classes.size()];
			for(int i=0;i<array.length;i++)
			{
				array[i] = classes.get(i);
			}
			cols = null;
			break;
		default:
			// Must not occur.
			throw new Error("Must not occur.");
		}
		return array;
	}
	
	/**
	 * Procedure to use to retrieve the set of weights associated to an instance set.
	 * The set is intended to be used with Neural Network, so it is stored as floats.
	 * @param file	The file containing the instance set.
	 * @return	A set of floats, with dimension (1,X) where X stands for the number
	 * of instances contained in the file.
	 */
	public static float[] FichierTabuleToNeuralNetworkWeights(FichierTabule file)
	{
		// Sized like the other neural-network arrays, so index i refers to the same kept row in
		// each.
		float[] weights = new float[file.Height()-file.nbExcluded()];
		double[] ws = file.Weights();
		int pos = 0;
		for(int y=0;y<file.Height();y++)if(!file.isExcluded(y))
		{
			weights[pos++] = (float) ws[y];
		}
		ws = null;
		return weights;
	}

	/**
	 * Takes a Weka's Instances and converts it into a FichierTabule.
	 * Call this method if you want to use a file from arff format.
	 * Attributes' name are preserved.
	 * Note: no class needs to be set, input and output columns are simply indexed.
	 * @param instances	The instances to be converted.
	 * @return	FichierTabule containing DOUBLE columns for numeric attributes
	 * and STRING columns for nominal and string attributes.
	 */
	public static FichierTabule InstancesToFichierTabule(Instances instances)
	{
		int[] types = new int[instances.numAttributes()];
		for(int att=0;att<types.length;att++)
		{
			switch( instances.attribute(att).type() )
			{
			case Attribute.NUMERIC:
				types[att] = FichierTabule.DOUBLE;
				break;
			case Attribute.NOMINAL:
			case Attribute.STRING:
				// Nominal attributes become STRING columns that are then flagged nominal, while
				// STRING attributes stay non-nominal.
				types[att] = FichierTabule.STRING;
				break;
			default:
				throw new IllegalArgumentException("Attribute type not supported (yet): "+instances.attribute(att).type());
			}
		}
		// Height equals the instance count and all rows are included; nothing is excluded here.
		FichierTabule file = new FichierTabule( instances.numInstances() , types, "" );
		for(int att=0;att<types.length;att++)
		{
			file.setColumnName(att, instances.attribute(att).name());
			if( instances.attribute(att).isNominal() )
			{
				file.setNominal(att, true);
			}
		}
		for(int i=0;i<file.Height();i++)
		{
			Instance inst = instances.get(i);
			for(int att=0;att<file.Width();att++)
			{
				switch( file.ColumnType(att) )
				{
				case FichierTabule.DOUBLE:
					file.setValue(i, att, inst.value(att) );
					break;
				case FichierTabule.STRING:
					// For nominal and string attributes Weka returns the label text, not the
					// internal index.
					file.setValue(i, att, inst.stringValue(att) );
					break;
				default:
					throw new IllegalArgumentException("Column type not supported. Must not occur!");
				}
			}
			// Weight is called without a row index.
			file.Weight( inst.weight() );
			inst=null;
		}
		return file;
	}
	
}
