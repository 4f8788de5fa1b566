package dataMining.imbalanceDataSet;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to binarize multi-class data sets into one-class-versus-"Other" data sets, one file per class
 * (e.g. /dataset/data.txt would create /dataset/data/data_A.txt, /dataset/data/data_B.txt...)
 * If the output folder is not present, it will create it.
 */
public class BinarizeDataSet
	{
	
	/**
	 * Process binarize for each file of the folder whose name contains 'filter'.
	 * It will create a folder named after each processed file inside 'folderpath'.
	 * The column "SZLGE" is removed before binarization.
	 * 
	 * Example:
	 * 	Given
	 * 		folderpath = /dataset
	 * 		filter = data
	 * 		dataset_file.txt : File that contains a data set to process.
	 * 	Then
	 * 		-	It will create /dataset/dataset_file/dataset_file_A.txt, /dataset/dataset_file/dataset_file_B.txt, ...
	 * 
	 * @param folderpath The path for the folder.
	 * @param filter File filter. If the file name contains filter it will be processed, 
	 * if not it will be ignored.
	 * @param classes for the binarisation.
	 * @param target Name of the target column in data.
	 * @param balancer DataSetBalancer to use to balance binary DataSets.
	 * @param deleteNaNInf To use only valid values in the balancing process ?
	 */
	public static void Process(String folderpath, String filter, List<String> classes, String target, DataSetBalancer balancer, boolean deleteNaNInf)
		{
		// listFiles returns null when folderpath is not a readable directory, so the loop below
		// would then throw before any file is processed.
		File[] files = new File(folderpath).listFiles();
		FichierTabule filet = null;
		for(int f = 0 ; f < files.length ; f++)
			{
			if(files[f].isFile() && files[f].getName().contains(filter))
				{
				try
					{
					filet = new FichierTabule(files[f].getAbsolutePath(), true);
					filet = FichierTabuleTools.DeleteColumn(filet, filet.ColumnNumber("SZLGE"));
					filet.setNominalAndTarget(target);
					// The output folder and the prefix both drop ".txt" from the file name, so
					// "data.txt" writes into folderpath/data/ as data_A.txt, data_B.txt and so on.
					Process(filet, classes, balancer, deleteNaNInf, folderpath + "/" + files[f].getName().replace(".txt", "") + "/" , files[f].getName().replace(".txt", ""));
					}
				catch (Exception ex)
					{
					ex.printStackTrace();
					}
				}
			}
		}
	
	/**
	 * Process binarize of one FichierTabule data set
	 * @param file FichierTabule data set.
	 * @param classes for the binarisation.
	 * @param balancer DataSetBalancer to use to balance binary DataSets.
	 * @param deleteNaNInf To use only valid values in the balancing process ?
	 * @param output Output folder.
	 * @param basicname Prefix to use to create the name of the new file
	 */
	public static void Process(FichierTabule file, List<String> classes, DataSetBalancer balancer, boolean deleteNaNInf, String output, String basicname)
		{
		List<String> sublist = new ArrayList<>(1);
		File out = new File(output);
		if(!out.exists())
			{
			out.mkdirs();
			}
		out = null;
		// The target index is read before ClearSelection and Clone, and the same index is used on
		// both file and clone.
		final int target = file.Target();
		file.ClearSelection();
		FichierTabule clone = FichierTabuleTools.Clone(file);
		// The clone's target is made nominal once. On every pass the original strings are copied
		// back, so the "Other" labels from the previous class never carry over.
		clone.TargetNominal(target);
		for(int c = 0; c < classes.size() ; c++)
			{
			clone.setColumn(target, file.getColumnString(target));
			// Selects the rows of the current class, and the inverse then relabels every other row
			// "Other". For classes A, B and C, the pass for B leaves only "B" and "Other".
			clone.SelectWhere(target, FichierTabule.Equal, classes.get(c));
			clone.InverseSelectionRows();
			clone.setValueInSelection(target, "Other");
			
			// sublist always holds exactly one class, so the balancer works only on that class
			// against "Other".
			sublist.add(classes.get(c));
			balancer.Balance(clone, sublist, deleteNaNInf).Write(output + "/" + basicname + "_" + classes.get(c) + ".txt",true);
			sublist.clear();
			}
		clone = null;
		sublist = null;
		}
	}
