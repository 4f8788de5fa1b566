package dataMining.classifiers;

import characterization.ComputableFeatures;

import dataMining.AutomaticModel;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weka.classifiers.Classifier;

/**
 * AutoMultiClassifierSimple whose models are trained on the best subset of the features of their
 * characterizer: for each characterizer and classifier, every subset is evaluated by a systematic
 * research (see AutomaticModel), on the files of each class against the others or on the file of all
 * the classes.
 * <p>
 * Training files, one per characterizer: "name.txt" in the models directory, holding the features of
 * the characterizer (in the order of its FeaturesNames) and, as last column, the class ("Class").
 * </p>
 */
public class AutoMultiClassifier extends AutoMultiClassifierSimple
{
	/** Number of folds of the cross-validations of the systematic researches (at most one per row). */
	public static final int FOLDS = 10;
	
	/**
	 * These lists are indexed like classifiers and characterizers, so the named Add overloads must
	 * be used or the names go out of step.
	 */
	private final List<String> classifiersnames = new ArrayList<String>(7);
	private final List<String> characterizersnames = new ArrayList<String>(7);
	// Kept for all the researches, so that their threads are reused.
	private final AutomaticModel automaticmodel = new AutomaticModel();
	
	/**
	 * @param name	Class value in the training files.
	 * @param label	Name of the class in the result file.
	 */
	public void AddClass(String name, String label)
	{
		classes.add(name);
		labels.add(label);
	}
	
	public void AddClassifier(Classifier classifier, String name)
	{
		AddClassifier(classifier);
		classifiersnames.add(name);
	}
	
	/**
	 * @param name	Name of the characterizer: its training file is "name.txt".
	 */
	@Override
	public void AddCharacterizer(ComputableFeatures characterizer, String name)
	{
		// The training file of a characterizer is always its name plus ".txt".
		super.AddCharacterizer(characterizer, name + ".txt");
		characterizersnames.add(name);
	}
	
	/**
	 * Searches the best features subsets and trains the models on them.
	 * @param directory	Folder of the training files, and of the results of the researches.
	 * @param best	Prefix of the files holding the best subset of each data set (written beside the data sets).
	 * @param sysres	Prefix of the folders of the researches, followed by the characterizer and classifier names.
	 * @param oneclass	One model per class (the class against the others) if true, one model for all the classes otherwise.
	 */
	public void BuildModels(String directory, String best, String sysres, boolean oneclass) throws Exception
	{
		// Models are cleared so a rebuild replaces them instead of adding to them.
		models.clear();
		for (int c = 0; c < characterizers.size(); c++)
		{
			FichierTabule data = new FichierTabule(directory + "/" + files.get(c), true);
			for (int k = 0; k < classifiers.size(); k++)
			{
				File out = new File(directory, sysres + "_" + characterizersnames.get(c) + "_" + classifiersnames.get(k));
				// Fold count is capped by the row count, e.g. 6 rows give 6 folds instead of 10.
				automaticmodel.Classify(data, "Class", classes, new ArrayList<String>(), classifiers.get(k), null, Classification.KFCV, Math.min(FOLDS, data.Height()), null, oneclass, out, 1);
				
				// The data sets (DataSet_<class>.txt or DataSet_OneVersusAll.txt) and their researches (..._SR.txt).
				File folder = new File(out, "Classification results Class " + String.join("", classes));
				File[] sets = folder.listFiles((dir, name) -> name.startsWith("DataSet_") && !name.contains("_SR"));
				// Sorting fixes the model order by file name.
				Arrays.sort(sets);
				for (File set : sets)
				{
					FichierTabule training = new FichierTabule(set.getAbsolutePath(), true);
					training.setNominalAndTarget(training.Width() - 1);
					// Features is read before the subset exclusions below, so it marks every
					// non-target column; the exclusions reach the test file through its copied
					// excluded columns.
					boolean[] features = Features(training);
					String[] flags = BestSubset(new File(set.getParent(), training.Name() + "_SR.txt"), new File(set.getParent(), best + "_" + training.Name() + ".txt"));
					// Flags follow the non-target columns in order, so f skips the target; a "0"
					// flag excludes the column.
					for (int x = 0, f = 0; x < training.Width(); x++)
					{
						if (x != training.Target())
						{
							training.setExcludedColumn(x, flags[f++].equals("0"));
						}
					}
					String positive = oneclass ? training.Name().substring("DataSet_".length()) : null;
					GenericClassifier gc = oneclass ? new GenericClassifier(classifiers.get(k), positive) : new GenericClassifier(classifiers.get(k), null, classes);
					gc.Train(training);
					models.add(new Model(c, training, features, gc, positive));
				}
			}
		}
	}
	
	/**
	 * Reads the result file of a systematic research (a line of names, then one line per subset: a flag
	 * 1/0 per feature and the score), writes its header and best line into the best file, and returns the
	 * flags of the best subset.
	 */
	private static String[] BestSubset(File sysres, File best) throws Exception
	{
		// The first line is the header. Ties keep the first best line, and a NaN score never wins.
		// A research with no data lines throws.
		List<String> lines = Files.readAllLines(sysres.toPath());
		String bestline = null;
		double max = Double.NEGATIVE_INFINITY;
		for (String line : lines.subList(1, lines.size()))
		{
			String[] tokens = line.trim().split("\\s+");
			double score = Double.parseDouble(tokens[tokens.length - 1]);
			if (max < score)
			{
				max = score;
				bestline = line;
			}
		}
		if (bestline == null)
		{
			throw new IllegalStateException("No result in " + sysres.getAbsolutePath());
		}
		Files.write(best.toPath(), Arrays.asList(lines.get(0), bestline));
		String[] tokens = bestline.trim().split("\\s+");
		return Arrays.copyOf(tokens, tokens.length - 1);
	}
}
