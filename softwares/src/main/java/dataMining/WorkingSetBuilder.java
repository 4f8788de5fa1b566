/*
 * Writes training files taken from one tabular data set. Create1vs1 writes one file per pair of
 * classes, CreateOneClassClassifier writes one file per class with every other value relabelled
 * "Others", and CreateOneVersusAll writes a single file holding all rows. Excluded rows and
 * columns are removed first, and an optional DataSetBalancer resamples each output before it is
 * written. The folder-based overloads load every file in a folder, set the target, exclude the
 * listed columns and write into a sub-folder named after the file.
 */
package dataMining;

import dataMining.imbalanceDataSet.DataSetBalancer;
import dataMining.imbalanceDataSet.WeightedSampling;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Classe permettant de construire des fichiers d'apprentissage.
 */
public class WorkingSetBuilder
{
	public static void Create1vs1(FichierTabule file, String target, DataSetBalancer dsb, String outputfolder, String prefix, String... classes)
	{
		Create1vs1(file,file.ColumnNumber(target),dsb,outputfolder,prefix,classes);
	}
	
	public static void Create1vs1(FichierTabule file, int target, DataSetBalancer dsb, String outputfolder, String prefix, String... classes)
	{
		// Write stores weights only when the balancer is a WeightedSampling.
		boolean weights = dsb!=null && dsb instanceof WeightedSampling;
		List<String> list = new ArrayList<String>(13);
		FichierTabule class0 = null, classi = null, merge = null, tmp = null, result = null;
		String str0 = "", stri = "";
		File outputfile = new File(outputfolder);
		if(!outputfile.exists()) outputfile.mkdirs();
		outputfile = null;
		// The caller's file is used directly when nothing is excluded; otherwise a copy is used,
		// and the target index is looked up again by name because removed columns shift positions.
		if(file.nbExcluded()==0 && file.nbExcludedColumn()==0) tmp = file;
		else tmp = FichierTabuleTools.DeleteExcluded(file);
		if(tmp!=file) target = tmp.ColumnNumber(file.getColumnName(target));
		for(int c0=0;c0<classes.length;c0++)
		{
			str0 = classes[c0];
			// list holds the current pair [class0, classi]. remove(1) drops classi so that class0
			// can pair with the next class, and clear() resets the list for the next class0.
			list.add(str0);
			tmp.SelectWhere(target,FichierTabule.Equal, str0);
			class0 = FichierTabuleTools.SaveSelectedRows(tmp);
			// The selection is cleared so that it does not carry into the next SelectWhere, nor
			// back to the caller when tmp is the caller's file.
			tmp.ClearSelection();
			for(int ci=c0+1;ci<classes.length;ci++)
			{
				stri = classes[ci];
				list.add(stri);
				tmp.SelectWhere(target,FichierTabule.Equal, stri);
				classi = FichierTabuleTools.SaveSelectedRows(tmp);
				tmp.ClearSelection();
				// Each unordered pair is written once. For example, classes A, B and C give
				// A_vs_B, A_vs_C and B_vs_C.
				merge = FichierTabuleTools.Merge(class0,classi);
				merge.setNominal(target,true); //La colonne classe est value et target.
				if(dsb!=null) result = dsb.Balance(merge,list,true);
				else result = merge;
				result.Write(outputfolder + "/" + prefix + str0 + "_vs_" + stri + ".txt",weights);
				list.remove(1);
			}
			list.clear();
		}
		// Only a copy made here is killed; the caller's file is left alone.
		if(tmp!=file) tmp.Kill();
		//Mise au nul
		tmp = null;
	}

	public static void CreateOneClassClassifier(String folderpath, String target, List<String> todelete, DataSetBalancer balancer, String outputfolder, String... classes)
	{
		File[] files = new File(folderpath).listFiles();
		FichierTabule file = null;
		Iterator<String> iter = null;
		for(int f=0;f<files.length;f++)
			if(files[f].isFile() && !files[f].getName().contains(".DS_Store")) try{
				file = new FichierTabule(files[f].getAbsolutePath(),true);
				file.setNominalAndTarget(target);
				iter = todelete.iterator();
				while(iter.hasNext()) file.setExcludedColumn(iter.next(),true);
				iter = null;
				// Example: "run1.txt" is written into <outputfolder>/run1/ with the prefix
				// "run1_", giving run1_A.txt and so on.
				CreateOneClassClassifier(file,balancer,outputfolder + "/" + files[f].getName().replace(".txt","") + "/",files[f].getName().replace(".txt","") + "_",classes);
				file = null;
			}catch(Exception ex){ex.printStackTrace();}
		files = null;
	}

	public static void CreateOneClassClassifier(FichierTabule file, DataSetBalancer dsb, String outputfolder, String prefix, String... classes)
	{
		CreateOneClassClassifier(file,dsb,outputfolder,prefix,Arrays.asList(classes));
	}

	public static void CreateOneClassClassifier(FichierTabule file, DataSetBalancer dsb, String outputfolder, String prefix, List<String> classes)
	{
		int target = file.Target();
		// The target must already be set, for instance by setNominalAndTarget; -1 means it is not.
		if(target==-1) throw new IllegalArgumentException("Any target column defined.");
		boolean weights = dsb != null && dsb instanceof WeightedSampling;
		List<String> list = new ArrayList<String>(13);
		FichierTabule tmp = null, clone = null, result = null;
		File outputfile = new File(outputfolder);
		if(!outputfile.exists()) outputfile.mkdirs();
		outputfile = null;
		if(file.nbExcluded()==0 && file.nbExcludedColumn()==0) tmp = file;
		else tmp = FichierTabuleTools.DeleteExcluded(file);
		target = tmp.Target();
		for(int c0=0;c0<classes.size();c0++)
		{
			list.add(classes.get(c0));
			// The clone is refreshed from tmp for each class because setValueInSelection overwrote
			// the labels in the previous pass.
			if(clone==null) clone = FichierTabuleTools.Clone(tmp);
			else FichierTabuleTools.Copy(tmp,clone);
			// Example: with classes [A,B], the pass for A relabels every row that is not A as
			// "Others" and writes <prefix>A.txt.
			clone.SelectWhere(target,FichierTabule.Different, classes.get(c0));
			clone.setValueInSelection(target, "Others");
			if(dsb!=null) result = dsb.Balance(clone,list,true);
			else result = clone;
			result.Write(outputfolder + "/" + prefix + classes.get(c0) + ".txt", weights);
			list.clear();
		}
	}

	//1vsAll
	public static void CreateOneVersusAll(String folderpath, String target, List<String> todelete, DataSetBalancer balancer, String outputfolder, String... classes)
	{
		File[] files = new File(folderpath).listFiles();
		FichierTabule file = null;
		Iterator<String> iter = null;
		for(int f=0;f<files.length;f++)
			if(files[f].isFile() && !files[f].getName().contains(".DS_Store")) try{
				file = new FichierTabule(files[f].getAbsolutePath(),true);
				file.setNominalAndTarget(target);
				iter = todelete.iterator();
				while(iter.hasNext()) file.setExcludedColumn(iter.next(),true);
				iter = null;
				CreateOneVersusAll(file,balancer,outputfolder + "/" + files[f].getName().replace(".txt","") + "/",files[f].getName().replace(".txt","") + "_",classes);
				// Each loaded file is killed after it is processed, before the next one is read.
				file.Kill();
				file = null;
			}catch(Exception ex){ex.printStackTrace();}
		files = null;
	}
	
	public static void CreateOneVersusAll(FichierTabule file, DataSetBalancer dsb, String outputfolder, String prefix, String... classes)
	{
		CreateOneVersusAll(file,dsb,outputfolder,prefix,Arrays.asList(classes));
	}
	
	public static void CreateOneVersusAll(FichierTabule file, DataSetBalancer dsb, String outputfolder, String prefix, List<String> classes)
	{
		boolean weights = dsb!=null && dsb instanceof WeightedSampling;
		FichierTabule tmp = null, result = null;
		File outputfile = new File(outputfolder);
		if(!outputfile.exists()) outputfile.mkdirs();
		if(file.nbExcluded()==0 && file.nbExcludedColumn()==0) tmp = file;
		else tmp = FichierTabuleTools.DeleteExcluded(file);
		// The balancer receives the full class list, and a single <prefix>OneVersusAll.txt file is
		// written.
		if(dsb!=null) result = dsb.Balance(tmp, classes, true);
		else result = tmp;
		result.Write(outputfolder + "/" + prefix + "OneVersusAll.txt", weights);
		outputfile = null;
		result = null;
		tmp = null;
	}
}
