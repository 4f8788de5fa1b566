/*
 * Batch-evaluates a Weka classifier over tabular text files and writes one result line per file.
 * Each Evaluate overload loads a file, marks the target column and runs the shared classification
 * field, whose state is then read back for the score. The text file overloads write either the
 * Prediction() value alone or per-class rates from the confusion matrix, encoding every string as
 * ISO-8859-1. AnalyzeAndGenerateResults instead reads an existing results table, splits it by
 * class and keeps one row per technique.
 */
package dataMining;

import arrays.ArrayComparator;

import dataMining.classifiers.Classification;
import dataMining.classifiers.parameters.ClassifierParameterFunction;
import dataMining.imbalanceDataSet.DataSetBalancer;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import weka.classifiers.Classifier;
import weka.core.Attribute;

/**
 * Classe permettant de récupérer rapidement les performances d'un algorithme de classification.
 */
public class QuickPerformances
{
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	public static final int BSCV = 2;
	private Classification classification = new Classification();

	/**
	 * Only one level of sub-folders is walked, and only files whose name contains ".txt" are used.
	 * Each file gives "name => score"; a failure writes an error message instead, and the walk
	 * continues.
	 */
	public void Evaluate(String folderpath, String target, Classifier classifier, ClassifierParameterFunction cpf, int validation, int nb, String output) throws IOException
	{
		File[] folders = new File(folderpath).listFiles();
		File[] files = null;
		FichierTabule file = null;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(output));
		for(int f=0;f<folders.length;f++)
			if(folders[f].isDirectory()){
				files = new File(folders[f].getAbsolutePath()).listFiles();
				for(int i=0;i<files.length;i++)
					if(files[i].isFile() && files[i].getName().contains(".txt")) try{
						file = new FichierTabule(files[i].getAbsolutePath(),true);
						file.setNominalAndTarget(target);
						out.write((files[i].getName() + " => ").getBytes("ISO-8859-1"));
						out.write((Evaluate(file, classifier, cpf, validation, nb) + "\n").getBytes("ISO-8859-1"));
					}
					catch(FileNotFoundException ex){out.write(("Cannot read file '" + files[i].getName() + "'\n.").getBytes("ISO-8859-1"));}
					catch(Exception ex){out.write("error during evaluation.\n".getBytes("ISO-8859-1"));}
			}
		out.close();
	}

	/**
	 * The result is read from the shared classification field, so it reflects the Classify call
	 * just made.
	 */
	public double Evaluate(FichierTabule file, Classifier classifier, ClassifierParameterFunction cpf, int validation, int nb) throws Exception
	{
		classification.Classify(file, classifier, cpf, validation, nb);
		return classification.Prediction();
	}

	/**
	 * Column 0 of the table is matched against class names, and column 1 is dropped from each
	 * per-class output.
	 */
	public void AnalyzeAndGenerateResults(String f, List<String> classes, List<String> techniques, String output) throws Exception
	{
		FichierTabule file = new FichierTabule(f, false);
		file.ClearAll();
		File fil = new File(f);
		String name = fil.getName().replace(".txt", "");
		File out = new File(output);
		if(!out.exists()) out.mkdirs();
		out = null;
		fil = null;
		String[] colnames = {"Files","Predictions"};
		// One flag per row of the input table, marking the rows to keep for the current class.
		boolean[] tosave = new boolean[file.Height()];
		List<String> list = new ArrayList<String>(techniques.size());
		Iterator<String> iterclasses = classes.iterator(), itertech = null;
		FichierTabule tmp1 = null, tmp2 = null, result = null;
		boolean found;
		while(iterclasses.hasNext())
		{
			String c = iterclasses.next();
			file.SelectWhere(0,FichierTabule.Contains,c);
			System.arraycopy(file.getSelected(), 0, tosave, 0, tosave.length);
			ArrayComparator.Compare(file.getExcluded(), "==", false, tosave, false, tosave);
			tmp1 = FichierTabuleTools.SaveRows(file,tosave);
			// Rows taken for this class are excluded, so a later class whose name also matches
			// them does not take them again.
			file.ExcludeSelected();
			tmp1.setExcludedColumn(1,true);
			tmp2 = FichierTabuleTools.DeleteExcludedColumns(tmp1);
			// After sorting on column 1, the output has the two columns "Files" and "Predictions"
			// and is written as <name>_<class>.txt.
			FichierTabuleTools.Sort(tmp2,1);
			tmp2.setColumnsNames(colnames);
			tmp2.Write(output + "/" + name + "_" + c + ".txt",false);
			itertech = techniques.iterator();
			while(itertech.hasNext()) list.add(itertech.next());
			itertech = null;
			// Rows are scanned from the end of the sorted table. A row is kept when its file name
			// starts with a technique still in list, and that technique is then removed, so each
			// one matches at most one row.
			for(int row=tmp2.Height()-1;row>=0;row--)
			{
				String s = tmp2.getValueString(row,0);
				found = false;
				int l=0;
				while(l<list.size())
				{
					if(s.indexOf(list.get(l))==0)
					{
						if(found) System.out.println("SOuci, double found");
						found = true;
						list.remove(l);
						// The loop skips l++ here because remove shifts the next technique into
						// position l.
						continue;
					}
					l++;
				}
				// Rows that matched no technique are selected and then dropped by ExcludeSelected
				// and DeleteExcludedRows.
				if(!found) tmp2.setSelected(row, true);
			}
			tmp2.ExcludeSelected();
			result = FichierTabuleTools.DeleteExcludedRows(tmp2);
			result.Write(output + "/" + name + "_Best_" + c + ".txt",false);
			result = null;
			tmp2 = null;
			tmp1 = null;
		}
	}
	
	/**
	 * All sub-directories write into one stream, so every file's line ends up in a single output
	 * file.
	 */
	public void Evaluate(String dirpath, List<String> columnstodelete, String target, DataSetBalancer dsb, Classifier classifier, ClassifierParameterFunction cpf, int validation, int nb, String output) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(output));
		File[] dirs = new File(dirpath).listFiles(FileFilters.Directories);
		for(int d=0;d<dirs.length;d++)
			Evaluate(dirs[d].getAbsolutePath(),columnstodelete,target,dsb,classifier,cpf,validation,nb,out);
		dirs = null;
		out.close();
	}
	
	public void Evaluate(String dirpath, List<String> columnstodelete, String target, DataSetBalancer dsb, Classifier classifier, ClassifierParameterFunction cpf, int validation, int nb, DataOutputStream out) throws IOException
	{
		File[] files = new File(dirpath).listFiles(FileFilters.TextFiles);
		FichierTabule file = null;
		for(int i=0;i<files.length;i++)
			if(files[i].isFile() && files[i].getName().contains(".txt")) try{
				file = new FichierTabule(files[i].getAbsolutePath(),true);
				file.setNominalAndTarget(target);
				// Balancing happens before the column exclusion and the evaluation; later class
				// counts are taken on the balanced rows.
				if(dsb!=null) file = dsb.Balance(file, true);
				Iterator<String> iter = columnstodelete.iterator();
				while(iter.hasNext()) file.setExcludedColumn(iter.next(), true);
				out.write((files[i].getName() + " => ").getBytes("ISO-8859-1"));	
				classification.Classify(file, classifier, cpf, validation, nb);
				// att is the class attribute from the evaluation header, and att.value(c) is the
				// label of row c of the confusion matrix.
				Attribute att = classification.WekaEvaluation().getHeader().attribute(classification.WekaEvaluation().getHeader().classIndex());
				double[][] cm = classification.WekaEvaluation().confusionMatrix();
				for(int c=0;c<cm.length;c++)
				{
					file.SelectWhere(target,FichierTabule.Equal,att.value(c));
					// This is the percentage of class-c rows that were predicted correctly. For
					// example, a diagonal of 45 with 50 matching rows writes 90.0.
					out.write((cm[c][c]/file.nbSelected()*100.0 + " ").getBytes("ISO-8859-1"));
				}
				cm = null;
				out.write("=> ".getBytes("ISO-8859-1"));
				for(int c=0;c<att.numValues();c++)
					out.write((att.value(c) + " ").getBytes("ISO-8859-1"));
				// The line reads "name => rate0 rate1 => label0 label1 => Prediction()".
				out.write(("=> " + classification.Prediction()).getBytes("ISO-8859-1"));
			}
			catch(FileNotFoundException ex){ex.printStackTrace();} 
			catch(Exception ex){ex.printStackTrace();}
			finally{out.write("\n".getBytes("ISO-8859-1"));}
	}
}
