package dataMining.classifiers;

import characterization.ComputableFeatures;
import characterization.MasterCharacterizer;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weka.classifiers.Classifier;

/**
 * Images to features to models to labels: the images are characterized by each characterizer, each
 * model (one per characterizer and classifier) gives the probabilities of the classes, and each image
 * takes the class of highest mean probability.
 * <p>
 * Training files, one per characterizer in the models directory: one row per training image, the
 * features of the characterizer in the order of its FeaturesNames, and the class in a column named
 * "Class"; any other column (e.g. the image name) must be left out of the models (see BuildModels).
 * </p>
 */
public class AutoMultiClassifierSimple
{
	/** Class values, as written in the "Class" column of the training files. */
	protected final List<String> classes = new ArrayList<String>(13);
	/** Names of the classes in the result file. */
	protected final List<String> labels = new ArrayList<String>(13);
	protected final List<Classifier> classifiers = new ArrayList<Classifier>(7);
	protected final List<ComputableFeatures> characterizers = new ArrayList<ComputableFeatures>(7);
	/** Training file of each characterizer. */
	protected final List<String> files = new ArrayList<String>(7);
	protected final List<Model> models = new ArrayList<Model>(13);
	
	/**
	 * A trained model: its characterizer, its training file (columns, exclusions and target), the columns
	 * of this file holding the features of the characterizer and, for a model of one class against the
	 * others, that class.
	 */
	protected static class Model
	{
		/**
		 * Index into characterizers and files.
		 */
		final int characterizer;
		final FichierTabule training;
		final boolean[] features;
		final GenericClassifier classifier;
		final String positive;
		
		Model(int characterizer, FichierTabule training, boolean[] features, GenericClassifier classifier, String positive)
		{
			this.characterizer = characterizer;
			this.training = training;
			this.features = features;
			this.classifier = classifier;
			this.positive = positive;
		}
	}
	
	/**
	 * @return The columns of the file that are neither excluded nor its target.
	 */
	protected static boolean[] Features(FichierTabule file)
	{
		boolean[] features = new boolean[file.Width()];
		for (int x = 0; x < features.length; x++)
		{
			features[x] = !file.isExcludedColumn(x) && x != file.Target();
		}
		return features;
	}
	
	public void AddClass(String name)
	{
		classes.add(name);
		labels.add(name);
	}
	
	public void AddClassifier(Classifier classifier)
	{
		classifiers.add(classifier);
	}
	
	/**
	 * @param file	Name of its training file in the models directory.
	 */
	public void AddCharacterizer(ComputableFeatures characterizer, String file)
	{
		characterizers.add(characterizer);
		files.add(file);
	}
	
	/**
	 * Trains one model for all the classes per characterizer and classifier, on all the features.
	 * @param directory	Folder of the training files.
	 * @param colsToDelete	Columns of the training files that are not features (other than "Class").
	 */
	public void BuildModels(String directory, List<String> colsToDelete) throws Exception
	{
		// Models are cleared so a rebuild replaces them.
		models.clear();
		for (int c = 0; c < characterizers.size(); c++)
		{
			FichierTabule data = new FichierTabule(directory + "/" + files.get(c), true);
			// Columns are excluded before Features runs, so they are not counted as features.
			for (String column : colsToDelete)
			{
				data.setExcludedColumn(column, true);
			}
			data.TargetNominal("Class");
			boolean[] features = Features(data);
			for (Classifier classifier : classifiers)
			{
				GenericClassifier gc = new GenericClassifier(classifier, null, classes);
				gc.Train(data);
				// All classifiers of one characterizer share this same data object.
				models.add(new Model(c, data, features, gc, null));
			}
		}
	}
	
	/**
	 * Classifies the images of a folder and writes the result file: the mean probability of each class
	 * (one column per class), then the image name ("Image") and its class ("Class").
	 * @param directory	Folder of the images.
	 * @param extension	End of the names of the images to classify (e.g. ".png").
	 * @param output	Path of the result file.
	 */
	public void Classify(String directory, String extension, String output, int nbCPU) throws Exception
	{
		if (models.isEmpty())
		{
			throw new IllegalStateException("The models must be built first.");
		}
		File[] images = new File(directory).listFiles((dir, name) -> name.endsWith(extension));
		if (images == null || images.length == 0)
		{
			throw new IllegalArgumentException("No image '" + extension + "' in " + directory);
		}
		// Sorting fixes the row order of the result file by image name.
		Arrays.sort(images);
		// Column 0: image names, then the features of each characterizer, in order.
		FichierTabule features = new MasterCharacterizer().Characterize(Arrays.asList(images), MasterCharacterizer.Source.Image, null, characterizers, nbCPU);
		int[] offsets = new int[characterizers.size()];
		// Example: characterizers with 3 and 4 features give offsets 1 and 4, after the name
		// column.
		for (int c = 0, pos = 1; c < offsets.length; pos += characterizers.get(c).Features().length, c++)
		{
			offsets[c] = pos;
		}
		
		final int n = images.length, nbclasses = classes.size();
		double[][] sums = new double[n][nbclasses];
		int[] counts = new int[nbclasses];
		for (Model model : models)
		{
			model.classifier.Classify(TestFile(model, features, offsets[model.characterizer]));
			double[][] probabilities = model.classifier.Probabilities();
			for (int k = 0; k < nbclasses; k++)
			{
				// A one-class model adds only to its positive class, so counts[k] is the number of
				// models that vote for class k.
				if (model.positive == null || model.positive.equals(classes.get(k)))
				{
					// The model's probability columns may be ordered differently from classes.
					final int index = model.classifier.ClassIndexOf(classes.get(k));
					for (int r = 0; r < n; r++)
					{
						sums[r][k] += probabilities[r][index];
					}
					counts[k]++;
				}
			}
		}
		
		int[] types = new int[nbclasses + 2];
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[nbclasses] = types[nbclasses + 1] = FichierTabule.STRING;
		FichierTabule result = new FichierTabule(n, types, "Result");
		String[] names = new String[types.length];
		labels.toArray(names);
		names[nbclasses] = "Image";
		names[nbclasses + 1] = "Class";
		result.setColumnsNames(names);
		for (int r = 0; r < n; r++)
		{
			int best = 0;
			for (int k = 0; k < nbclasses; k++)
			{
				// A class that no model covers has a count of 0, which gives NaN; NaN never
				// becomes best.
				result.setValue(r, k, sums[r][k] / counts[k]);
				// Only a strictly greater mean moves best, so a tie keeps the lower class index.
				if (result.getValueDouble(r, best) < result.getValueDouble(r, k)) best = k;
			}
			result.setValue(r, nbclasses, images[r].getName());
			result.setValue(r, nbclasses + 1, labels.get(best));
		}
		result.Write(output, false);
	}
	
	// A file with the columns of the training file of the model, filled with the features of the images.
	private FichierTabule TestFile(Model model, FichierTabule features, int offset)
	{
		FichierTabule training = model.training;
		FichierTabule test = new FichierTabule(features.Height(), training.ColumnType(), "Test");
		test.setColumnsNames(training.getColumnsNames().clone());
		int f = offset;
		for (int x = 0; x < training.Width(); x++)
		{
			if (x == training.Target())
			{
				// The class is unknown: any class value will do.
				for (int r = 0; r < features.Height(); r++) test.setValue(r, x, classes.get(0));
			}
			else if (model.features[x])
			{
				for (int r = 0; r < features.Height(); r++)
				{
					// Integer columns take the rounded feature, e.g. 2.6 becomes 3.
					if (training.ColumnType(x) == FichierTabule.INTEGER)
						test.setValue(r, x, (int) Math.round(features.getValueDouble(r, f)));
					else
						test.setValue(r, x, features.getValueDouble(r, f));
				}
				f++;
			}
		}
		// The number of features consumed must equal the characterizer's feature count, or the
		// offsets of later characterizers would be wrong.
		if (f - offset != characterizers.get(model.characterizer).Features().length)
		{
			throw new IllegalStateException("The features of the training file '" + files.get(model.characterizer) + "' are not those of its characterizer.");
		}
		// Copying the exclusions makes the model see only the columns it was trained on.
		test.setExcludedColumn(training.getExcludedColumn().clone());
		test.TargetNominal(training.Target());
		return test;
	}
}
