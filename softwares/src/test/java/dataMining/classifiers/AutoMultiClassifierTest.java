/*
 * Trains and runs two automatic multi-classifiers on textured images that are either dark or
 * bright. A training file holding the basic texture features of 12 generated images is written
 * first, and models are built from it. Two new PNG images are then classified, and the result file
 * must name them in order with the classes dark, then bright. The simple classifier must refuse to
 * classify before its models are built. The other must also leave a best data set file in its
 * results folder. Logs written to the working folder are removed after each test.
 */
package dataMining.classifiers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import characterization.textures.BasicTexturalFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.classifiers.lazy.IBk;

class AutoMultiClassifierTest
{
	@TempDir
	Path dir;

	// Textured gray image, dark or bright.
	private static BufferedImage Image(boolean bright, int seed)
	{
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				image.getRaster().setSample(x, y, 0, (bright ? 180 : 30) + (x * (y + seed) + seed) % 23);
		return image;
	}

	// Training file: the features of 6 dark and 6 bright images, then (optionally) their names, then their class.
	private void TrainingFile(String name, boolean withnames)
	{
		BasicTexturalFeatures btf = new BasicTexturalFeatures();
		int nbf = btf.FeaturesNames().length;
		// One DOUBLE column per feature, then the optional name column, then the class column,
		// which is set to STRING last.
		int[] types = new int[nbf + (withnames ? 2 : 1)];
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[types.length - 1] = FichierTabule.STRING;
		if (withnames) types[nbf] = FichierTabule.STRING;
		FichierTabule file = new FichierTabule(12, types, name);
		// copyOf pads with nulls up to types.length; the extra slots are filled with "Image" and
		// "Class" just below.
		String[] names = Arrays.copyOf(btf.FeaturesNames(), types.length);
		if (withnames) names[nbf] = "Image";
		names[types.length - 1] = "Class";
		file.setColumnsNames(names);
		for (int r = 0; r < 12; r++)
		{
			// Odd rows are bright and even rows dark, each seeded with its row index so that the
			// 12 images differ.
			btf.Compute(Image(r % 2 == 1, r), null, btf.ForbiddenValue(), 1);
			for (int f = 0; f < nbf; f++) file.setValue(r, f, btf.Feature(f));
			if (withnames) file.setValue(r, nbf, "im" + r);
			file.setValue(r, types.length - 1, r % 2 == 1 ? "Bright" : "Dark");
		}
		file.Write(dir.resolve(name).toString(), false);
	}

	// Two images to classify, "a" dark and "b" bright; the classes of the result file.
	private String[] Classify(AutoMultiClassifierSimple amc) throws Exception
	{
		File images = dir.resolve("images").toFile();
		images.mkdirs();
		ImageIO.write(Image(false, 20), "png", new File(images, "a.png"));
		ImageIO.write(Image(true, 21), "png", new File(images, "b.png"));
		String output = dir.resolve("result.txt").toString();
		amc.Classify(images.getPath(), ".png", output, 1);
		FichierTabule result = new FichierTabule(output, true);
		// The image name column sits just before the last column, which holds the classes returned
		// to the caller.
		assertEquals("Image", result.getColumnName(result.Width() - 2));
		assertArrayEquals(new String[] { "a.png", "b.png" }, result.getColumnString(result.Width() - 2));
		return result.getColumnString(result.Width() - 1);
	}

	@Test
	void simpleMultiClassifierLabelsGeneratedImages() throws Exception
	{
		TrainingFile("BTF.txt", true);
		AutoMultiClassifierSimple amcs = new AutoMultiClassifierSimple();
		amcs.AddClass("Dark");
		amcs.AddClass("Bright");
		amcs.AddClassifier(new IBk());
		amcs.AddCharacterizer(new BasicTexturalFeatures(), "BTF.txt");
		assertThrows(IllegalStateException.class, () -> amcs.Classify(dir.toString(), ".png", "none.txt", 1));
		// BuildModels gets the folder of BTF.txt and a list naming the image name column written
		// by TrainingFile.
		amcs.BuildModels(dir.toString(), List.of("Image"));
		assertArrayEquals(new String[] { "Dark", "Bright" }, Classify(amcs));
	}

	@Test
	void multiClassifierSearchesFeaturesThenLabelsGeneratedImages() throws Exception
	{
		TrainingFile("BTF.txt", false);
		AutoMultiClassifier amc = new AutoMultiClassifier();
		amc.AddClass("Dark", "dark");
		// Each class gets the name used in the training file and a second label; the result file
		// is expected to show the label, as the lowercase values checked below show.
		amc.AddClass("Bright", "bright");
		amc.AddClassifier(new IBk(), "KNN");
		amc.AddCharacterizer(new BasicTexturalFeatures(), "BTF");
		amc.BuildModels(dir.toString(), "Best", "SysRes", true);
		File results = dir.resolve("SysRes_BTF_KNN").resolve("Classification results Class DarkBright").toFile();
		assertTrue(new File(results, "Best_DataSet_Dark.txt").exists());
		assertArrayEquals(new String[] { "dark", "bright" }, Classify(amc));
	}

	// The characterizer writes its log in the working folder.
	@AfterEach
	void DeleteLogs()
	{
		// Keeps only files named Log_MasterCharacterizer_…; listFiles returns null when the folder
		// cannot be read, hence the check.
		File[] logs = new File(".").listFiles((d, name) -> name.startsWith("Log_MasterCharacterizer_"));
		if (logs != null)
			for (File log : logs) log.delete();
	}
}
