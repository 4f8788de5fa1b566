package softwares.cmm.michelin;

import characterization.ComputableFeatures;
import characterization.PreComputable;
import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.olzm.GlolzmFeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.olzm.MGlolzm;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import dataMining.InstancesTools;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import morphology.StructuringElement;

import morphology.granulometry.AntiGranulometryMultiSE;
import morphology.granulometry.GranulometryMultiSE;
import morphology.granulometry.PatternSpectrumMultiSE;
import morphology.granulometry.PatternSpectrumMultiSE2;

import processing.reducer.LinearGLR;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.core.Instances;

/**
 * Implementation of the system allowing to classify textures based on a combined set of texture characterization techniques.
 * */
public class TextureClassifier
{
	/**
	 * To keep all the classification systems built.
	 * */
	private final List<TextureClassifiers>	textclas	= new ArrayList<TextureClassifiers>(13);
	/**
	 * Current classification result.
	 * */
	private BufferedImage					result		= null;
	/**
	 * Current confidence maps.
	 * */
	private BufferedImage[]					confidencemap		= null;



	/**
	 * Private class holding one classifier and its characterization technique.
	 * */
	private class Model
	{
		public Classifier	classifier	= null;
		public boolean[]	configuration	= null;
		public int			nbattributs	= -1;
		public double		weight		= 0.0;
		public Object		object		= null;
		public String		name		= null;
		public Instances	instances	= null;
	}

	private class ConfidenceMap
	{
		public String		image	= null;
		public float[]		color	= null;



		public ConfidenceMap(final String image, final float[] color)
		{
			this.image = image;
			this.color = color;
		}
	}

	/**
	 * Private class to combine all the classifiers together.
	 * */
	private class TextureClassifiers
	{
		public Model[]	classifiers	= null;
		public String	name		= null;
		public float[]	color		= null;
		public double	weights		= 0;



		public TextureClassifiers(final String name, final float[] color, final int size)
		{
			this.name = name.substring(0);
			this.color = color;
			this.classifiers = new Model[size];
		}
	}



	/**
	 * Classify an image with several features and different classifier for each attribute and write the results.
	 * 
	 * @param image
	 *            original image to segment.
	 * @param name
	 *            name of the image (used to write data during the process).
	 * @param windowsize
	 *            size of the window.
	 * @param useweights
	 *            <em>true</em> to use the weights.
	 * @param nbCPU
	 *            number of CPU to use (multi-threading when available).
	 * @throws FileNotFoundException
	 *             if the path does not exist.
	 * */
	public void Classify(final BufferedImage image, final String name, final int windowsize, final boolean useweights, final int nbCPU) throws FileNotFoundException
	{
		// Initialization
		final int height = image.getHeight();
		final int width = image.getWidth();
		final int size = TextureClassifier.this.textclas.size();
		final int dim = windowsize / 2;
		final double probas[] = new double[size];
		this.result = null;
		this.result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		this.confidencemap = null;
		this.confidencemap = new BufferedImage[size];
		Calendar cal = null;
		for (int x = 0; x < size; x++)
		{
			this.confidencemap[x] = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}

		int sx, sy, ex, ey;
		final int step = 1;
		for (int y = 0; y < height; y += step)
		{
			for (int x = 0; x < width; x += step)
			{
				// Creation of the sub image (or patch)
				sx = (0 <= x - dim) ? x - dim : 0;
				sy = (0 <= y - dim) ? y - dim : 0;
				ex = (x + dim < width) ? x + dim : width - 1;
				ey = (y + dim < height) ? y + dim : height - 1;

				// The patch spans sx..ex and sy..ey, clipped to the image, and the size passed is
				// ex - sx + 1 by ey - sy + 1. For example, windowsize 15 gives dim 7, so at x = 20
				// we get sx = 13, ex = 27 and a width of 15. Near a border the patch shrinks, for
				// example to sx = 0, ex = 7 at x = 0.
				BufferedImage vignette = ImageNew.SubImageWH(image, sx, sy, ex - sx + 1, ey - sy + 1);

				// Initialization to zero for each classes
				Arrays.fill(probas, 0);

				for (int t = 0; t < size; t++)
				{
					double weights = 0.0;
					for (int m = 0; m < this.textclas.get(t).classifiers.length; m++)
					{
						// Compute the attributes
						ComputableFeatures cf = (ComputableFeatures)this.textclas.get(t).classifiers[m].object;
						cf.Compute(vignette, null, cf.ForbiddenValue(), nbCPU);
						double feat[] = ((ComputableFeatures)this.textclas.get(t).classifiers[m].object).Features();

						// Filling the instance
						final boolean config[] = this.textclas.get(t).classifiers[m].configuration;

						int nb = 0;
						if (this.textclas.get(t).classifiers[m].name.contains("PSMSE"))
						{
							int n;
							// PSMSE features are read in two parts: the first (feat.length - 3) /
							// 2 values, then the last three. With feat.length 23, this means
							// indices 0..9 and then 20, 21, 22. The configuration flags are
							// indexed by position in this reduced list, so 0..12 here.
							for (n = 0; n < (feat.length - 3) / 2; n++)
							{
								if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[n]);
							}
							// Here n equals (feat.length - 3) / 2, so config[n], config[n + 1] and
							// config[n + 2] guard the three trailing values.
							if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 3]);
							if (!config[n + 1]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 2]);
							if (!config[n + 2]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 1]);
						}
						else
						{
							for (int n = 0; n < feat.length; n++)
							{
								if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[n]);
							}
						}
						// The number of values copied must match the attribute count the
						// classifier was trained with, otherwise the instance would be misaligned.
						// The copy order must follow the column order kept by AddTextureClass.
						if (nb != this.textclas.get(t).classifiers[m].nbattributs) throw new Error("Souci recopie => " + this.textclas.get(t).classifiers[m].name + " " + nb + " " + this.textclas.get(t).classifiers[m].nbattributs);

						// Classification
						try
						{
							double weight;
							if (useweights) weight = this.textclas.get(t).classifiers[m].weight;
							else weight = 1.0;
							weights += weight;
							// Only index 0 of the distribution is used, the probability of the
							// first class value. Each model's vote is scaled by its weight, or by
							// 1 when useweights is false.
							probas[t] += this.textclas.get(t).classifiers[m].classifier.distributionForInstance(this.textclas.get(t).classifiers[m].instances.instance(0))[0] * weight;
						}
						catch (final Exception e)
						{
							e.printStackTrace();
							System.exit(0);
						}

						// Memory clean
						cf = null;
					}
					// This turns the weighted sum into a weighted mean of the models of class t.
					// With useweights false, it is the plain average over its models.
					probas[t] /= weights;
					// The confidence map stores the mean probability scaled to 0..255. For
					// example, 0.6 becomes 153.
					this.confidencemap[t].getRaster().setSample(x, y, 0, (int)(probas[t] * 255.0));

				}

				// Finding out which class is the better according to the classification
				int m = 0;
				// Strict comparison means ties keep the lowest class index.
				for (int t = 1; t < size; t++)
				{
					if (probas[m] < probas[t]) m = t;
				}

				// The pixel takes the class color darkened by its probability. For example, color
				// {1, 0.5, 0} with probability 0.8 gives (204, 102, 0).
				this.result.getRaster().setSample(x, y, 0, (int)(this.textclas.get(m).color[0] * 255.0 * probas[m]));
				this.result.getRaster().setSample(x, y, 1, (int)(this.textclas.get(m).color[1] * 255.0 * probas[m]));
				this.result.getRaster().setSample(x, y, 2, (int)(this.textclas.get(m).color[2] * 255.0 * probas[m]));

				// Memory clean
				vignette = null;
			}

			// Every 10 rows the partial maps and result are written to disk and a timestamp is
			// printed, so progress can be inspected during a long run.
			if (y % 10 == 0)
			{
				try
				{
					for (int t = 0; t < size; t++)
						ImageIO.Write(this.confidencemap[t], "ConfidenceMap_" + t + "_" + TextureClassifier.this.textclas.get(t).name + "_" + name + ".png", ImageIO.PNG);

					ImageIO.Write(this.result, "ResultTextureClassifier_" + name + ".png", ImageIO.PNG);
					cal = Calendar.getInstance();
					System.out.println("y = " + y + " - " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + " at " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "\n\n");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// Writing them all
		try
		{
			// The final write covers the rows after the last multiple of 10.
			for (int t = 0; t < size; t++)
				ImageIO.Write(this.confidencemap[t], "ConfidenceMap_" + t + "_" + this.textclas.get(t).name + "_" + name + ".png", ImageIO.PNG);

			ImageIO.Write(this.result, "ResultTextureClassifier_" + name + ".png", ImageIO.PNG);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Classify an image with several features and different classifier for each attribute and write the results.
	 * <p />
	 * The features are pre-computed on the whole image, then computed quickly for each window.
	 * 
	 * @param image
	 *            original image to segment.
	 * @param name
	 *            name of the image (used to write data during the process).
	 * @param windowsize
	 *            size of the window.
	 * @param useweights
	 *            <em>true</em> to use the weights.
	 * @param nbCPU
	 *            number of CPU to use (multi-threading when available).
	 * @throws FileNotFoundException
	 *             if the path does not exist.
	 * */
	public void ClassifyFast(final BufferedImage image, final String name, final int windowsize, final boolean useweights, final int nbCPU) throws FileNotFoundException
	{
		// Initialization
		final int height = image.getHeight();
		final int width = image.getWidth();
		final int size = TextureClassifier.this.textclas.size();
		final int dim = windowsize / 2;
		final double probas[] = new double[size];
		this.result = null;
		this.result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		this.confidencemap = null;
		this.confidencemap = new BufferedImage[size];
		Calendar cal = null;
		for (int x = 0; x < size; x++)
		{
			this.confidencemap[x] = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}

		// Pre_Computation
		for (int t = 0; t < size; t++)
		{
			// PreCompute on the whole image must run before any FastCompute call, because
			// FastCompute only reads window corners from the pre-computed data. Every model object
			// must implement PreComputable, or the cast fails.
			for (int m = 0; m < this.textclas.get(t).classifiers.length; m++)
			{
				((PreComputable)this.textclas.get(t).classifiers[m].object).PreCompute(image, nbCPU);
			}
		}

		int sx, sy, ex, ey;
		final int step = 1;
		for (int y = 0; y < height; y += step)
		{
			for (int x = 0; x < width; x += step)
			{
				// Creation of the sub image (or patch)
				sx = (0 <= x - dim) ? x - dim : 0;
				sy = (0 <= y - dim) ? y - dim : 0;
				ex = (x + dim < width) ? x + dim : width - 1;
				ey = (y + dim < height) ? y + dim : height - 1;

				// Initialization to zero for each classes
				Arrays.fill(probas, 0);

				for (int t = 0; t < size; t++)
				{
					double weights = 0.0;
					for (int m = 0; m < this.textclas.get(t).classifiers.length; m++)
					{
						// Compute the attributes
						((PreComputable)this.textclas.get(t).classifiers[m].object).FastCompute(sx, sy, ex, ey);
						double feat[] = ((ComputableFeatures)this.textclas.get(t).classifiers[m].object).Features();

						// Filling the instance
						final boolean config[] = this.textclas.get(t).classifiers[m].configuration;
						int nb = 0;
						if (this.textclas.get(t).classifiers[m].name.contains("PSMSE"))
						{
							int n;
							for (n = 0; n < (feat.length - 3) / 2; n++)
							{
								if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[n]);
							}
							if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 3]);
							if (!config[n + 1]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 2]);
							if (!config[n + 2]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 1]);
						}
						else
						{
							for (int n = 0; n < feat.length; n++)
							{
								if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[n]);
							}
						}
						if (nb != this.textclas.get(t).classifiers[m].nbattributs) throw new Error("Souci recopie => " + this.textclas.get(t).classifiers[m].name + " " + nb + " " + this.textclas.get(t).classifiers[m].nbattributs);

						// Classification
						try
						{
							double weight;
							if (useweights) weight = this.textclas.get(t).classifiers[m].weight;
							else weight = 1.0;
							weights += weight;
							probas[t] += this.textclas.get(t).classifiers[m].classifier.distributionForInstance(this.textclas.get(t).classifiers[m].instances.instance(0))[0] * weight;
						}
						catch (final Exception e)
						{
							e.printStackTrace();
							System.exit(0);
						}
					}
					probas[t] /= weights;
					this.confidencemap[t].getRaster().setSample(x, y, 0, (int)(probas[t] * 255.0));

				}

				// Finding out which class is the better according to the classification
				int m = 0;
				for (int t = 1; t < size; t++)
				{
					if (probas[m] < probas[t]) m = t;
				}

				this.result.getRaster().setSample(x, y, 0, (int)(this.textclas.get(m).color[0] * 255.0 * probas[m]));
				this.result.getRaster().setSample(x, y, 1, (int)(this.textclas.get(m).color[1] * 255.0 * probas[m]));
				this.result.getRaster().setSample(x, y, 2, (int)(this.textclas.get(m).color[2] * 255.0 * probas[m]));
			}

			// Here progress is written every 50 rows, and files get the "_Fast" suffix so they do
			// not overwrite Classify output.
			if (y % 50 == 0)
			{
				try
				{
					for (int t = 0; t < size; t++)
						ImageIO.Write(this.confidencemap[t], "ConfidenceMap_" + t + "_" + this.textclas.get(t).name + "_" + name + "_Fast.png", ImageIO.PNG);

					ImageIO.Write(this.result, "ResultTextureClassifier_" + name + "_Fast.png", ImageIO.PNG);
					cal = Calendar.getInstance();
					System.out.println("y = " + y + " - " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + " at " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "\n\n");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// Writing them all
		try
		{
			for (int t = 0; t < size; t++)
				ImageIO.Write(this.confidencemap[t], "ConfidenceMap_" + t + "_" + this.textclas.get(t).name + "_" + name + "_Fast.png", ImageIO.PNG);

			ImageIO.Write(this.result, "ResultTextureClassifier_" + name + "_Fast.png", ImageIO.PNG);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Classify the patches of a directory according to the built model.
	 * 
	 * @param src
	 *            path to the patches.
	 * @param nbCPU
	 *            number of CPU to use (multi-threading when available).
	 * @throws IOException
	 *             if the file does not exist.
	 * */
	public void ClassifyPatchs(final File src, final int nbCPU) throws IOException
	{
		// Only the first class is checked for having exactly one model, but every class is assumed
		// to follow the same layout.
		if (this.textclas.get(0).classifiers.length != 1) throw new Error("Only one model required.");

		final int size = this.textclas.size();
		final File[] patches = src.listFiles();
		final double[] probas = new double[size];
		int row = 0;

		// First pass: count the PNG files so the table can be sized before filling it.
		for (int y = 0; y < patches.length; y++)
			if (patches[y].isFile() && patches[y].getName().contains(".png")) row++;

		// For the results
		final int types[] = new int[size + 3];
		// Column layout: 0 is the image name, 1 the true class, 2..size+1 one probability per
		// class, and size+2 the predicted class name. Those three text columns are typed 2, the
		// others 1.
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[0] = FichierTabule.STRING;
		types[1] = FichierTabule.STRING;
		types[size + 2] = FichierTabule.STRING;
		final FichierTabule res = new FichierTabule(row, types, "ResultTextureClassifierPatches.txt");
		for (int t = 0; t < size; t++)
			res.setColumnName(t + 2, "Proba_" + this.textclas.get(t).name);
		res.setColumnName(0, "Image");
		res.setColumnName(1, "Class");
		res.setColumnName(size + 2, "Prediction");

		row = 0;

		for (int y = 0; y < patches.length; y++)
		{
			if (patches[y].isFile() && patches[y].getName().contains(".png"))
			{
				final String name = patches[y].getName();
				res.setValue(row, 0, name);
				// The true class is the file name up to its second underscore. For example,
				// "rock_wet_012.png" gives "rock_wet". A name with fewer than two underscores
				// makes indexOf return -1 and substring throws.
				res.setValue(row, 1, name.substring(0, name.indexOf('_', name.indexOf('_') + 1)));

				Arrays.fill(probas, 0.0);

				BufferedImage vignette = ImageIO.Read(patches[y].getAbsolutePath());
				// Must be an image in gray level
				if (!ImageTools.isGrayLevel(vignette)) vignette = ImageConverter.RGB_To_GrayLevel(vignette, ImageConverter.CIE709);

				for (int t = 0; t < size; t++)
				{
					for (int m = 0; m < this.textclas.get(t).classifiers.length; m++)
					{
						// Compute the attributes
						ComputableFeatures cf = (ComputableFeatures)this.textclas.get(t).classifiers[m].object;
						cf.Compute(vignette, null, cf.ForbiddenValue(), nbCPU);
						double feat[] = ((ComputableFeatures)this.textclas.get(t).classifiers[m].object).Features();

						// Filling the instance
						final boolean config[] = this.textclas.get(t).classifiers[m].configuration;
						cf = null;
						int nb = 0;
						// PSMSE features are copied from the reduced list, as in the image
						// methods.
						if (this.textclas.get(t).classifiers[m].name.contains("PSMSE"))
						{
							int n;
							for (n = 0; n < (feat.length - 3) / 2; n++)
							{
								if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[n]);
							}
							if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 3]);
							if (!config[n + 1]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 2]);
							if (!config[n + 2]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[feat.length - 1]);
						}
						else
						{
							for (int n = 0; n < feat.length; n++)
							{
								if (!config[n]) this.textclas.get(t).classifiers[m].instances.instance(0).setValue(nb++, feat[n]);
							}
						}
						if (nb != this.textclas.get(t).classifiers[m].nbattributs) throw new Error("Souci recopie => " + this.textclas.get(t).classifiers[m].name + " " + nb + " " + this.textclas.get(t).classifiers[m].nbattributs);

						// Classification
						try
						{

							final double p = this.textclas.get(t).classifiers[m].classifier.distributionForInstance(this.textclas.get(t).classifiers[m].instances.instance(0))[0];
							// The table stores the raw, unweighted probability of each class.
							res.setValue(row, t + 2, p);
							probas[t] += p * this.textclas.get(t).classifiers[m].weight;
						}
						catch (final Exception e)
						{
							e.printStackTrace();
							System.exit(0);
						}
					}
					// This divides by the sum of the class model weights set in AddTextureClass.
					probas[t] /= this.textclas.get(t).weights;
				}

				// Finding out which class is the better according to the classification
				int m = 0;
				for (int t = 1; t < size; t++)
				{
					// The prediction compares the raw probabilities stored in the table, not
					// probas. Ties keep the lowest index.
					if (res.getValueDouble(row, t + 2) > res.getValueDouble(row, m + 2)) m = t;
				}

				res.setValue(row++, size + 2, this.textclas.get(m).name);

			}
		}

		res.Write("ResultTextureClassifierPatches.txt", false);
	}

	/**
	 * Add a new texture class based on several models (different weights for each model).
	 * 
	 * @param name
	 *            name of this class.
	 * @param color
	 *            color of the class.
	 * @param paths
	 *            path to get the weights and other data.
	 * @param classifier
	 *            classifier to use.
	 * @param nbCPU
	 *            number of CPU to use (multi-threading when available).
	 * @throws Exception
	 *             if files cannot be read or written or the characterization technique is not supported.
	 * */
	public void AddTextureClass(final String name, final float[] color, final List<String> paths, final Classifier classifier, final int nbCPU) throws Exception
	{
		double weights = 0.0;
		final TextureClassifiers tc = new TextureClassifiers(name, color, paths.size());

		for (int p = 0; p < paths.size(); p++)
		{
			String path = paths.get(p);
			// Row 0 of Results.txt holds the weight as a percentage, the system result file name,
			// and the line of the selected configuration.
			FichierTabule results = new FichierTabule(path + "/Results.txt", false);

			final double weight = results.getValueDouble(0, 0);
			String namefile = results.getValueString(0, 1);
			final int line = results.getValueInt(0, 2);

			FichierTabule sysres = new FichierTabule(path + "/" + namefile, true);
			// The training data file name is the result file name without its last six characters,
			// followed by "OCC.txt".
			FichierTabule occ = new FichierTabule(path + "/" + namefile.substring(0, namefile.length() - 6) + "OCC.txt", true);

			// Selection zone
			boolean configuration[] = new boolean[sysres.Width() - 1];
			// A column is kept only where the selected line holds 1. configuration[i] true means
			// excluded. sysres has one column more than the flags, so its last column is not read.
			for (int i = 0; i < configuration.length; i++)
			{
				configuration[i] = sysres.getValueInt(line, i) != 1;
				occ.setExcludedColumn(i, configuration[i]);
			}

			FichierTabule workingfile = FichierTabuleTools.DeleteExcludedColumns(occ);
			// The last column of the reduced table is the class and is made nominal so Weka treats
			// it as categorical.
			workingfile.setNominal(workingfile.Width() - 1, true);
			Instances instances = FichierTabuleConverter.FichierTabuleToWekaInstances(workingfile, "TrainingSet");
			instances.setClassIndex(workingfile.Width() - 1);

			// Percentages become fractions. For example, 85 gives 0.85, and this also feeds
			// tc.weights, the divisor used in ClassifyPatchs.
			weights += weight / 100.0;
			tc.classifiers[p] = new Model();

			// This must run before classification so model.object and model.name exist. It throws
			// on an unknown technique name.
			FindCharacterizer(namefile, tc.classifiers[p], nbCPU);

			tc.classifiers[p].weight = weight / 100.0;
			tc.classifiers[p].nbattributs = workingfile.Width() - 1;
			// Each model gets its own copy, so training one does not alter the prototype passed in
			// or the other models.
			tc.classifiers[p].classifier = AbstractClassifier.makeCopy(classifier);
			tc.classifiers[p].classifier.buildClassifier(instances);
			tc.classifiers[p].configuration = configuration.clone();
			// An empty copy of the header plus one instance serves as a reusable buffer.
			// Classification overwrites its values in place for each window.
			tc.classifiers[p].instances = InstancesTools.CreateEmpty(instances, "");
			tc.classifiers[p].instances.add(instances.firstInstance());

			// Memory clean
			configuration = null;
			instances = null;
			namefile = null;
			occ = null;
			path = null;
			results = null;
			workingfile = null;
		}
		tc.weights = weights;

		this.textclas.add(tc);
	}

	/**
	 * Create the right characterization technique as defined by the <em>name</em> and set the parameters in the <em>model</em> object.
	 * 
	 * @param name
	 *            name of the characterization technique.
	 * @param model
	 *            model to feed.
	 * @param nbCPU
	 *            number of CPU to use (multi-threading when available).
	 * */
	private void FindCharacterizer(final String name, final Model model, final int nbCPU)
	{
		// Preprocessing name: split on '_' up to the extension
		final List<String> list = new ArrayList<String>(13);

		// This splits the name on '_' up to the first '.'. For example, "T_a_p1_p2_p3_q_r_s.txt"
		// gives T, a, p1, p2, p3, q, r, s.
		for (int p = 0, pos = 0; p < name.length() && name.charAt(p) != '.';)
		{
			for (; p < name.length() && name.charAt(p) != '_' && name.charAt(p) != '.'; p++)
				;
			list.add(name.substring(pos, p));
			pos = ++p;
		}
		// Removing the last three tokens and then token 1 leaves the technique name followed by
		// its parameters. The example becomes T, p1, p2, p3, so list.get(2) is p2. A name with
		// fewer than five tokens throws here.
		list.remove(list.size() - 1);
		list.remove(list.size() - 1);
		list.remove(list.size() - 1);
		list.remove(1);

		// The first five techniques are matched by exact name, ignoring case. The later ones are
		// matched by substring, so branch order decides which one wins for names that contain
		// several keys.
		if (list.get(0).equalsIgnoreCase("GloaglzmMS"))
		{
			model.object = new MGlolzm();
			((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), Integer.parseInt(list.get(3)), false, true, true, new LinearGLR(), null, -1, true, new StructuringElement(6, StructuringElement.MONTANARI));
			model.name = "GloaglzmMS";
		}
		else if (list.get(0).equalsIgnoreCase("Gloaglzm"))
		{
			model.object = new GlolzmFeatures();
			((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), Integer.parseInt(list.get(3)), Integer.parseInt(list.get(4)), false, true, true, new LinearGLR(), null, -1, true, new StructuringElement(6, StructuringElement.MONTANARI));
			model.name = "Gloaglzm";
		}
		else if (list.get(0).equalsIgnoreCase("Glrlm"))
		{
			model.object = new RLMfeatures();
			((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), new LinearGLR(), -1);
			model.name = "Glrlm";
		}
		else if (list.get(0).equalsIgnoreCase("GlszmMS"))
		{
			model.object = new MultiSZM();
			((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), new LinearGLR(), -1, true);
			model.name = "GlszmMS";
		}
		else if (list.get(0).equalsIgnoreCase("Glszm"))
		{
			model.object = new SZMfeatures();
			((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), Integer.parseInt(list.get(3)), new LinearGLR(), -1, true);
			model.name = "Glszm";
		}
		else if (list.get(0).contains("PSMSE"))
		{
			final List<Integer> listse = new ArrayList<Integer>(4);
			// The same four negative values are passed as the structuring element list for all
			// three morphological techniques.
			listse.add(Integer.valueOf(-3));
			listse.add(Integer.valueOf(-4));
			listse.add(Integer.valueOf(-5));
			listse.add(Integer.valueOf(-6));
			// Any "2" in the PSMSE token selects the second pattern spectrum variant. model.name
			// keeps "PSMSE" in both cases, which the feature copy in Classify relies on.
			if (list.get(0).contains("2"))
			{
				model.object = new PatternSpectrumMultiSE2();
				model.name = "PSMSE2";
			}
			else
			{
				model.object = new PatternSpectrumMultiSE();
				model.name = "PSMSE";
			}
			if (model.object instanceof PatternSpectrumMultiSE2)
				((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), Integer.parseInt(list.get(3)), Integer.parseInt(list.get(4)), null, -1, nbCPU, listse);
			else
				((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), Integer.parseInt(list.get(3)), Integer.parseInt(list.get(4)), -1, listse);
		}
		else if (list.get(0).contains("GranMSE") && !list.get(0).contains("AntiGranMSE"))
		{
			final List<Integer> listse = new ArrayList<Integer>(4);
			listse.add(Integer.valueOf(-3));
			listse.add(Integer.valueOf(-4));
			listse.add(Integer.valueOf(-5));
			listse.add(Integer.valueOf(-6));
			model.object = new GranulometryMultiSE();
			model.name = "GranMSE";
			((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), Integer.parseInt(list.get(3)), Integer.parseInt(list.get(4)), -1, listse);
		}
		else if (list.get(0).contains("AntiGranMSE"))
		{
			final List<Integer> listse = new ArrayList<Integer>(4);
			listse.add(Integer.valueOf(-3));
			listse.add(Integer.valueOf(-4));
			listse.add(Integer.valueOf(-5));
			listse.add(Integer.valueOf(-6));
			model.object = new AntiGranulometryMultiSE();
			model.name = "AntiGranMSE";
			((ComputableFeatures)model.object).Parameters(Integer.parseInt(list.get(2)), Integer.parseInt(list.get(3)), Integer.parseInt(list.get(4)), -1, listse);
		}
		else throw new IllegalArgumentException("Technique's name not supported: '" + list.get(0) + "'");
	}

	/**
	 * These are confidence maps read back from disk for ClassifyFromConfidenceMap, independent of
	 * textclas.
	 */
	private List<ConfidenceMap>	listcm	= new ArrayList<ConfidenceMap>(13);



	/**
	 * Adding the confidence map associated to a texture class.
	 * 
	 * @param imagefile
	 *            confidence map file.
	 * @param color
	 *            color associated to this texture class.
	 * */
	public void AddCFCM(final String imagefile, final float[] color)
	{
		this.listcm.add(new ConfidenceMap(imagefile, color));
	}

	/**
	 * Perform the segmentation using confidence maps (added by using the method <em>AddCFCM()</em>).
	 * 
	 * @param resultname
	 *            file name of segmented image.
	 * */
	public void ClassifyFromConfidenceMap(final String resultname)
	{
		// At least two maps are needed for a comparison.
		if (this.listcm.size() < 2) throw new IllegalArgumentException("List too short.");

		BufferedImage images[] = new BufferedImage[this.listcm.size()];
		WritableRaster wrs[] = new WritableRaster[this.listcm.size()];
		float colors[][] = new float[this.listcm.size()][];

		Iterator<ConfidenceMap> iter = this.listcm.iterator();
		ConfidenceMap cm = null;
		int nb = 0;

		// Constructing the size and color arrays
		while (iter.hasNext())
		{
			try
			{
				cm = iter.next();
				// A map that cannot be read ends the program.
				images[nb] = ImageIO.Read(cm.image);
				wrs[nb] = images[nb].getRaster();
				colors[nb] = cm.color;
				nb++;
				cm = null;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				System.exit(0);
			}
		}

		// The output size comes from the first map. All maps are assumed to be at least that
		// large.
		final int height = images[0].getHeight();
		final int width = images[0].getWidth();

		final BufferedImage res = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		WritableRaster wrr = res.getRaster();

		// Computation
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int max = 0, i;

				// Find the max
				for (i = 1; i < nb; i++)
				{
					// This is a per-pixel argmax over the gray levels of the maps, with ties going
					// to the earliest added map.
					if (wrs[i].getSample(x, y, 0) > wrs[max].getSample(x, y, 0)) max = i;
				}

				// Set up the result
				for (i = 0; i < 3; i++)
				{
					// Each channel is the class color times the winning gray level. For example,
					// color {0, 1, 0.5} with level 200 gives (0, 200, 100).
					wrr.setSample(x, y, i, colors[max][i] * wrs[max].getSample(x, y, 0));
				}

			}
		}

		images = null;
		wrs = null;
		wrr = null;
		colors = null;
		iter = null;

		try
		{
			ImageIO.Write(res, resultname, ImageIO.PNG);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			System.exit(0);
		}
	}
}
