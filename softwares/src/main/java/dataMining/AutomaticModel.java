package dataMining;

import dataMining.classifiers.parameters.ClassifierParameterFunction;
import dataMining.imbalanceDataSet.DataSetBalancer;
import dataMining.variables.selections.SystematicResearch;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import lists.ListConverter;

import weka.classifiers.Classifier;

/**
 * Automatisation de la création d'un modèle via une SR.
 */
public class AutomaticModel
{
	//Membres réservés
	private SystematicResearch sr = new SystematicResearch();
	/**
	 * The evaluation loop recognises generated files by their first eight characters, which is the
	 * length of this value, so the two must change together.
	 */
	private String prefix = "DataSet_";

	//Méthodes publiques
	public void Classify(FichierTabule file, String Target, List<String> Classes, List<String> ToReject, Classifier classifier, ClassifierParameterFunction paramfunc, int Validation, int Nb, DataSetBalancer dsb, boolean OneClassClassifier, File out, int nbCPU) throws Exception
	{
		// Spaces and colons are stripped so the name can sit in a folder name; the column lookup
		// and the rejection filter below both match on the raw Target.
		String TargetClean = Clean(Target);
		// This index is taken on the input file and applied later to workingfile, which is built
		// from it.
		int target = file.ColumnNumber(Target);
		File[] files = null;
		FichierTabule workingfile = null;
		Iterator<String> iter = null;
		// Example: Target "Cell type: A" with Classes ["B","T"] gives the folder "Classification
		// results CelltypeA BT".
		File folderOut = new File(out.getAbsolutePath() + "/Classification results " + TargetClean + " " + ClassesName(Classes) + "/");
		folderOut.mkdirs();
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so one is added to print the usual month number.
		System.out.println(cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH)+1) + " at " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "\t");

		//exclusion des valeurs non désirées
		file.ClearExclusion();
		// Earlier marks are cleared so that only the reject values decide the exclusion; a
		// duplicate reject value selects the same rows again, and an empty list excludes nothing.
		file.ClearSelection();
		iter = ToReject.iterator();
		while(iter.hasNext()) file.ExtendSelectionWhere(Target,FichierTabule.Equal,iter.next());
		file.ExcludeSelected();
		// Data.txt records exactly the filtered rows that the class files are built from.
		workingfile = FichierTabuleTools.DeleteExcluded(file);
		workingfile.Write(folderOut.getAbsolutePath() + "/Data.txt",false);

		//colonne cible en nominal
		workingfile.TargetNominal(target);

		//création des fichiers
		if(OneClassClassifier)
			WorkingSetBuilder.CreateOneClassClassifier(workingfile,dsb, folderOut.getAbsolutePath() + "/", prefix, ListConverter.ListToArray(Classes));
		else WorkingSetBuilder.CreateOneVersusAll(workingfile,dsb,  folderOut.getAbsolutePath() + "/", prefix, ListConverter.ListToArray(Classes));

		//Nettoyage mémoire
		workingfile = null;

		//Evaluation
		files = folderOut.listFiles();
		// The listing is taken once, before the loop, so reports written during this loop are not
		// in it; Data.txt fails the prefix test, and "_SR" files left by earlier runs are skipped.
		for(int f=0;f<files.length;f++)
			if(files[f].isFile() && files[f].getName().substring(0,8).equalsIgnoreCase(prefix) && !files[f].getName().contains("_SR")){
				workingfile = new FichierTabule(files[f].getAbsolutePath(),true);
				// The class column of each generated file is taken to be its last column.
				workingfile.setNominalAndTarget(workingfile.Width()-1);
				sr.Start(classifier, paramfunc, workingfile, folderOut.getAbsolutePath() + "/" + workingfile.Name() + "_SR.txt" , Validation, Nb, nbCPU);
				workingfile = null;
			}
		//Nettoyage mémoire
		cal = null;
		iter = null;
		TargetClean = null;
		workingfile = null;
	}

	//Méthodes privées
	private String Clean(String s)
	{
		// Example: "a b:c" becomes "abc".
		return s.replace(":","").replace(" ","");
	}

	private String ClassesName(List<String> classes)
	{
		Iterator<String> iter = classes.iterator();
		// Names are joined with no separator, e.g. ["B","T"] gives "BT"; an empty list gives "".
		// The size argument only sets the initial capacity.
		StringBuilder sb = new StringBuilder(classes.size());
		while(iter.hasNext()) sb.append(iter.next());
		iter = null;
		return sb.toString();
	}
}
