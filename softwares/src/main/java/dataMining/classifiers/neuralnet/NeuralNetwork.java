package dataMining.classifiers.neuralnet;

import arrays.ArrayArithmetic;
import arrays.ArrayNew;
import arrays.ArrayOperations;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.layers.InputLayer;
import dataMining.classifiers.neuralnet.layers.Layer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.OutputLayer;
import dataMining.classifiers.neuralnet.optimization.NeuralNetworkTrainer;

import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lists.ListTools;

import utils.xml.XmlIO;

public class NeuralNetwork
{
	private BasicLayer previous = null;
	private InputLayer inputlayer = null;
	private OutputLayer outputlayer = null;
	private List<BasicLayer> layers = null;
	private NeuralNetworkTrainer trainer = null;


	/**
	 * When true, every Train overload reorders the examples before each epoch, keeping inputs,
	 * outputs and weights aligned.
	 */
	public boolean ShuffleEachEpoch = true;
	/**
	 * The folder-based Train and TrainMissingRAM overwrite this with their own argument.
	 */
	public boolean RotateEachEpoch = false;

	public static final int NO_NORMALIZATION = 0;
	public static final int SIMPLE_NORMALIZATION = 1;

	/**
	 * Constructs a neural network with no layers.
	 */
	public NeuralNetwork()
	{
		// Starts with room for 13 layers; the list still grows past that.
		this.layers = new ArrayList<BasicLayer>(13);
	}

	/**
	 * Constructs a neural network with no layers.
	 */
	public NeuralNetwork(int nbLayers)
	{
		this.layers = new ArrayList<BasicLayer>(nbLayers);
	}

	/**
	 * Add a layer to the neural network.
	 *
	 * If the neural network is empty, the first layer must be an InputLayer.
	 *
	 * @param layer Layer to add.
	 */
	public void AddLayer(BasicLayer layer)
	{
		// The layer is added before the type check, so a rejected non-InputLayer stays in the list
		// and later calls keep failing the size check.
		layers.add(layer);

		if (layers.size() == 1)
		{
			if (!(layer instanceof InputLayer))
			{
				throw new IllegalArgumentException("The first layer must be an InputLayer.");
			}

			this.inputlayer = (InputLayer) layer;
		}
		else
		{
			// Links both ways to the last added layer; layers must be added in forward order.
			layer.PreviousLayer(previous);
			previous.NextLayer(layer);

			if (layer instanceof OutputLayer)
			{
				this.outputlayer = (OutputLayer) layer;
				// An OutputLayer is made the end of the chain, but later layers can still be added
				// after it and relinked.
				layer.NextLayer(null);
			}
		}

		this.previous = layer;
	}

	/**
	 * Compute the outputs of the neural network for a given input.
	 */
	private void Compute()
	{
		// Starts at 1 because the input layer holds the values set by SetInputValues and has
		// nothing to compute.
		for (int i = 1; i < layers.size(); i++)
		{
			try
			{
				((Layer) layers.get(i)).Compute();
			}
			catch (Exception E)
			{
				System.err.println("Layer "+i);
				E.printStackTrace();
				// Any layer failure is reported with the layer index and passed on to the caller.
				throw new RuntimeException("Layer "+i, E);
			}
		}
	}

	/**
	 * Set inputs of the neural network and compute its outputs.
	 *
	 * @param input (Nbfeaturesmap * input width * input height) float values.
	 * @param nbfeaturesmap 
	 * @param width Input width.
	 * @param height Input height.
	 */
	public void Compute(float[] input, int nbfeaturesmap, int width, int height)
	{
		// The input layer must be set first, so a network without an InputLayer fails here.
		inputlayer.SetInputValues(input, nbfeaturesmap, width, height);
		Compute();
	}

	/**
	 * Train the neural network with a single example.
	 *
	 * @param input (Nbfeaturesmap * input width * input height) float values.
	 * @param nbfeaturesmap
	 * @param width Input width.
	 * @param height Input height.
	 * @param output Expected output.
	 * @param weight Weight of the example.
	 */
	public void Train(float[] input, int nbfeaturesmap, int width, int height, float[] output, float weight)
	throws Exception
	{
		// Throws a NullPointerException if no trainer has been linked; the array overload checks
		// this, this one does not.
		trainer.OptimizeWeights(input, nbfeaturesmap, width, height, output, weight);
	}

	/**
	 * Train the neural network with a set of examples until the trainer signals an end.
	 *
	 * @param input (input length * Nbfeaturesmap * input width * input height) float values.
	 * @param nbfeaturesmap
	 * @param width Images width.
	 * @param height Images height.
	 * @param output (input length * output length) float values.
	 * @param weights (input length) float values.
	 * @param verbose
	 */
	public void Train(float[][] input, int nbfeaturesmap, int width, int height, float[][] output, float[] weights, boolean verbose)
	throws Exception
	{
		if (trainer == null)
		{
			throw new Exception("Any NeuralNetworkTrainer class defined.");
		}

		// Weights are reinitialized on every call, so calling Train again restarts training from
		// scratch.
		trainer.InitializeWeights();
		trainer.StartTraining();

		while(trainer.isTraining())
		{
			if (ShuffleEachEpoch)
			{
				// Shuffling is in place, so the caller's arrays are reordered.
				NeuralNetworkTools.Shuffle(input, output, weights);
			}

			for (int i = 0; i < input.length; i++)
			{
				// JUST TO BE SURE:
				if (input[i] != null)
				{
					// Null rows are skipped, but output and weights must still have at least
					// input.length entries.
					Train(input[i], nbfeaturesmap, width, height, output[i], weights[i]);
				}
			}

			trainer.EpochOver(verbose);
		}
	}

	/**
	 * Train the neural network with a set of examples until the trainer signals an end.
	 *
	 * @param inputs Images folder.
	 * @param extension Images extension, use "" to consider all images in the folder (and sub-folder).
	 * @param normalization Normalization of inputs values.
	 * @param verbose
	 */
	public void Train(String inputs, final String extension, int normalization, boolean RotateEachEpoch, boolean verbose)
	throws Exception
	{
		if (trainer == null)
		{
			throw new Exception("Any NeuralNetworkTrainer class defined.");
		}

		this.RotateEachEpoch = RotateEachEpoch;

		File[] images = null;
		File file = new File(inputs);
		if (!file.isDirectory())
		{
			throw new IllegalArgumentException("The input file is not a directory.");
		}

		FilenameFilter fnf =
			new FilenameFilter()
			{
				public boolean accept(File file, String name)
				{
					// Matches the extension anywhere in the name, not only at the end; an empty
					// extension accepts every file.
					return name.contains(extension);
				}
			};

		// Only sub-folders count as classes, and their listing order sets the class index. Loose
		// files in the root are ignored.
		File[] files = file.listFiles();
		int nbclasses = 0;
		int nbimages = 0;
		for (int f = 0; f < files.length; f++)
		{
			if (files[f].isDirectory())
			{
				System.out.print(" - New class found '"+files[f].getName()+"'");

				// Files are listed again in the second pass, so the folder contents must not
				// change between the two passes.
				images = files[f].listFiles(fnf);
				if (images == null || images.length == 0)
				{
					throw new Exception("No image found into the folder '"+files[f].getName()+"'");
				}

				nbimages += images.length;
				System.out.println(", it contains "+images.length+" images.");

				nbclasses++;
			}
		}

		if (nbclasses <= 1)
		{
			throw new Exception("Number of class/folder inferior or equal to 1.");
		}

		System.out.println("Total: "+nbclasses+" classes, "+nbimages+" images");

		// The last folder's first image is the reference for size and type that every other image
		// must match.
		BufferedImage image = ImageIO.Read(images[0].getAbsolutePath());
		int width = image.getWidth();
		int height = image.getHeight();

		if (RotateEachEpoch && width != height)
		{
			throw new IllegalArgumentException("Images are not squared, thus they cannot be rotated");
		}

		// One channel of width*height values per image; only TYPE_BYTE_GRAY is copied below.
		float[][] input = new float[nbimages][width*height];
		// One-hot targets: for 3 folders, an image of the second folder gets {0, 1, 0}.
		float[][] output = new float[nbimages][nbclasses];
		float[] weights = new float[nbimages];

		ArrayOperations.Fill(output, 0.0f);
		Arrays.fill(weights, 1.0f);

		nbclasses = 0;
		nbimages = 0;
		for (int f = 0; f < files.length; f++)
		{
			if (files[f].isDirectory())
			{
				images = files[f].listFiles(fnf);

				for (int i = 0; i < images.length; i++)
				{
					BufferedImage im = ImageIO.Read(images[i].getAbsolutePath());

					if (!ImageTools.areDimensionsAndTypeEqual(image, im))
					{
						throw new Exception("Images have different type or dimensions.");
					}

					switch(im.getType())
					{
						case BufferedImage.TYPE_BYTE_GRAY:
							// Bytes are read as unsigned, so pixels are in 0..255 before
							// normalization.
							ArrayNew.CopyUnsigned(
								((DataBufferByte) im.getRaster().getDataBuffer()).getData(),
								input[nbimages]
							);
						break;

						default:
							throw new IllegalArgumentException("Image type not supported (yet).");
					}

					output[nbimages][nbclasses] = 1;

					nbimages++;

					im = null;
				}
				images = null;

				nbclasses++;
			}
		}

		// The reference image's type picks the scale, 255 for byte grey.
		NeuralNetworkTools.Normalize(input, normalization, image);
		image = null;

		trainer.InitializeWeights();
		trainer.StartTraining();

		while(trainer.isTraining())
		{
			if (ShuffleEachEpoch)
			{
				NeuralNetworkTools.Shuffle(input, output, weights);
			}

			if (RotateEachEpoch)
			{
				// Rotates every stored image by +90 in place at each epoch, so the rotations add
				// up over epochs.
				NeuralNetworkTools.Rotate90(input, width);
			}

			for (int i = 0; i < input.length; i++)
			{
				// A single feature map is passed, matching the grey-level copy above.
				Train(input[i], 1, width, height, output[i], weights[i]);
			}

			trainer.EpochOver(verbose);
		}
	}

	/**
	 * Train the neural network with a set of examples until the trainer signals an end.
	 * Images are read from disk at each epoch instead of being kept in memory.
	 *
	 * @param inputs Images folder.
	 * @param extension Images extension, use "" to consider all images in the folder (and sub-folder).
	 * @param normalization Normalization of inputs values.
	 * @param verbose
	 */
	public void TrainMissingRAM(String inputs, final String extension, int normalization, boolean RotateEachEpoch, boolean verbose)
	throws Exception
	{
		if (trainer == null)
		{
			throw new Exception("Any NeuralNetworkTrainer class defined.");
		}

		this.RotateEachEpoch = RotateEachEpoch;

		File[] images = null;
		File file = new File(inputs);
		if (!file.isDirectory())
		{
			throw new IllegalArgumentException("The input file is not a directory.");
		}

		FilenameFilter fnf =
			new FilenameFilter()
			{
				public boolean accept(File file, String name)
				{
					return name.contains(extension);
				}
			};

		// The class index is the position of the folder name in this list.
		List<String> classes = new ArrayList<String>(5);

		File[] files = file.listFiles();
		int nbimages = 0;
		for (int f = 0; f < files.length; f++)
		{
			if (files[f].isDirectory())
			{
				System.out.print(" - New class found '"+files[f].getName()+"'");

				classes.add(files[f].getName());

				images = files[f].listFiles(fnf);
				if (images == null || images.length == 0)
				{
					throw new Exception("No image found into the folder '"+files[f].getName()+"'");
				}

				nbimages += images.length;
				System.out.println(", it contains "+images.length+" images.");
			}
		}

		if (classes.size() <= 1)
		{
			throw new Exception("Number of class/folder inferior or equal to 1.");
		}

		System.out.println("Total: "+classes.size()+" classes, "+nbimages+" images");

		// Only the size is kept; images are not checked against it later, so a different size
		// breaks the copy or rotation.
		BufferedImage image = ImageIO.Read(new File(images[0].getAbsolutePath()));
		int width = image.getWidth();
		int height = image.getHeight();
		image = null;

		if (RotateEachEpoch && width != height)
		{
			throw new IllegalArgumentException("Images are not squared, thus they cannot be rotated");
		}

		String[] imfiles = new String[nbimages];
		// One buffer is reused for every example, so each read overwrites the previous one.
		float[] input = new float[width*height];
		float[] output = new float[classes.size()];

		nbimages = 0;
		for (int f = 0; f < files.length; f++)
		{
			if (files[f].isDirectory())
			{
				images = files[f].listFiles(fnf);

				for (int i = 0; i < images.length; i++)
				{
					imfiles[nbimages++] = images[i].getAbsolutePath();
				}

				images = null;
			}
		}

		trainer.InitializeWeights();
		trainer.StartTraining();

		int rotation = 0;
		BufferedImage im = null;

		while(trainer.isTraining())
		{
			if (ShuffleEachEpoch)
			{
				// Only the paths are shuffled; the labels are found again from each path.
				NeuralNetworkTools.Shuffle(imfiles);
			}

			for (int i = 0; i < imfiles.length; i++)
			{
				im = ImageIO.Read(new File(imfiles[i]));

				switch(im.getType())
				{
					case BufferedImage.TYPE_BYTE_GRAY:
						ArrayNew.CopyUnsigned(
							((DataBufferByte) im.getRaster().getDataBuffer()).getData(),
							input
						);
					break;

					default:
						throw new IllegalArgumentException("Image type not supported (yet).");
				}

				NeuralNetworkTools.Normalize(input, normalization, im);
				im = null;

				if (RotateEachEpoch)
				{
					// The rotation advances per image, not per epoch, cycling 0, 90, 180 and 270
					// across consecutive images.
					switch(rotation)
					{
						case 0:
						break;

						case 1:
							NeuralNetworkTools.Rotate90(input, width);
						break;

						case 2:
							NeuralNetworkTools.Rotate180(input);
						break;

						case 3:
							NeuralNetworkTools.Rotate270(input, width);
						break;

						default:
							throw new Exception("Should not occur.");
					}

					rotation = (rotation+1)%4;
				}

				Arrays.fill(output, 0);
				// as classes list is small:
				output[classes.indexOf(new File(imfiles[i]).getParentFile().getName())] = 1;

				Train(input, 1, width, height, output, 1);
			}

			trainer.EpochOver(verbose);
		}
	}

	/**
	 * Slides a window over a grey-levels image and writes, at each window center,
	 * the first prediction of the neural network into the result image.
	 *
	 * @param image Image to process.
	 * @param windowsize Width and height of the sliding window.
	 * @param normalization Normalization of inputs values.
	 * @param result Image receiving the predictions.
	 */
	public void Test(BufferedImage image, int windowsize, int normalization, BufferedImage result)
	{
		switch (image.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				float max = 255.0f;
				// Half window: windowsize 5 gives margin 2, so the window spans x-2..x+2.
				int margin = windowsize >> 1;
				// The upper bounds exclude the last margin+1 columns and rows; pixels near the
				// borders are never written in result.
				int endx = image.getWidth() - margin - 1;
				int endy = image.getHeight() - margin - 1;

				BufferedImage subim = new BufferedImage(windowsize, windowsize, image.getType());
				float[] buffer = new float[windowsize*windowsize];

				for (int y = margin; y < endy; y++)
				{
					for (int x = margin; x < endx; x++)
					{
						ImageNew.SubImageWH(image, x-margin, y-margin, windowsize, windowsize, subim);

						switch (image.getType())
						{
							case BufferedImage.TYPE_BYTE_GRAY:
								ArrayNew.CopyUnsigned(
									((DataBufferByte) subim.getRaster().getDataBuffer()).getData(),
									buffer
								);
							break;

							default:
								throw new IllegalArgumentException("Image type not supported (yet).");
						}

						switch (normalization)
						{
							case NO_NORMALIZATION:
							break;

							case SIMPLE_NORMALIZATION:
								// The same scale as SIMPLE_NORMALIZATION in training, mapping
								// 0..255 to -0.5..0.5.
								ArrayArithmetic.Divide(buffer, max, buffer);
								ArrayArithmetic.Subtract(buffer, 0.5f, buffer);
							break;

							default:
								throw new IllegalArgumentException("Unknown normalization.");
						}

						Compute(buffer, 1, windowsize, windowsize);
						float[] predictions = Predictions();
						// Only the first output is stored, scaled back to 0..255 and rounded; for
						// example 0.5 becomes 128.
						result.getRaster().setSample(x, y, 0, (int) (predictions[0]*max + 0.5f));
					}
				}
			}
			break;

			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	public void LinkWeightOptimization(NeuralNetworkTrainer trainer)
	{
		this.trainer = trainer;
		// The link goes both ways, so the trainer can reach this network's layers.
		trainer.LinkNeuralNetwork(this);
	}

	public NeuralNetworkTrainer Trainer()
	{
		return this.trainer;
	}

	public float[] Predictions()
	{
		return outputlayer.Predictions();
	}

	public float Prediction(int index)
	{
		return outputlayer.Prediction(index);
	}

	public List<BasicLayer> Layers()
	{
		return this.layers;
	}

	public BasicLayer LastAddedLayer()
	{
		return this.previous;
	}

	public int nbWeights()
	{
		int sum = 0;

		for (int l = 0; l < layers.size(); l++)
		{
			sum += layers.get(l).nbWeights();
		}

		return sum;
	}

	/**
	 * Returns the sum of the real number of connections of all layers.
	 */
	public int nbConnexionsReal()
	{
		int sum = 0;

		for (int l = 0; l < layers.size(); l++)
		{
			sum += layers.get(l).nbConnexionsReal();
		}

		return sum;
	}

	/**
	 * Returns the sum of the number of connections of all layers.
	 */
	public int nbConnexions()
	{
		int sum = 0;

		for (int l = 0; l < layers.size(); l++)
		{
			sum += layers.get(l).nbConnexions();
		}

		return sum;
	}

	/**
	 * Makes a light copy of the neural network structure.
	 */
	public NeuralNetwork CleanedInstance()
	{
		NeuralNetwork nn = new NeuralNetwork();

		for (int l = 0; l < layers.size(); l++)
		{
			// The copies are linked through AddLayer, so the first layer must still be an
			// InputLayer.
			nn.AddLayer(layers.get(l).CleanedInstance());
		}

		List<BasicLayer> newlayers = nn.Layers();
		for (int l = 0; l < newlayers.size(); l++)
		{
			// Layers are matched by index, relying on both lists having the same order and length.
			newlayers.get(l).CopyInstance(layers.get(l));
		}

		return nn;
	}

	/**
	 * Makes a full clone of the neural network.
	 */
	public NeuralNetwork Clone()
	{
		NeuralNetwork nn = new NeuralNetwork();

		for (int l = 0; l < layers.size(); l++)
		{
			nn.AddLayer(layers.get(l).Instance());
		}

		List<BasicLayer> newlayers = nn.Layers();
		for (int l = 0; l < newlayers.size(); l++)
		{
			newlayers.get(l).CopyInstance(layers.get(l));
		}

		return nn;
	}

	/**
	 * Not clean, it saves the full object.
	 * @param file File to save.
	 */
	public void SaveXml(String file)
	throws Exception
	{
		boolean mkfile = true;
		File f = new File(file);
		if (!f.exists())
		{
			// An existing file is reused and overwritten by the writer.
			mkfile = f.createNewFile();
		}

		if (mkfile == false)
		{
			throw new Error("Can not create the Xml file.");
		}

		XmlIO.WriteXStream(this,file);
	}

	/**
	 * The saved file is light and you must check where to instanciate the classes.
	 * The only useful informations are layers' weights.
	 *
	 * @param file File to save.
	 */
	public void SaveCleanedXml(String file)
	throws Exception
	{
		boolean mkfile = true;
		File f = new File(file);
		if (!f.exists())
		{
			mkfile = f.createNewFile();
		}

		if (mkfile == false)
		{
			throw new Error("Cannot create the Xml file.");
		}

		// Only the copy made by CleanedInstance is written, not this network.
		XmlIO.WriteXStream(CleanedInstance(), file);
	}

	public String toString()
	{
		// About 300 characters of capacity are reserved per layer.
		StringBuilder sb = new StringBuilder(this.layers.size()*300);

		try
		{
			sb.append(this.getClass().getName()).append(":\n\n");

			for (int l = 0; l < this.layers.size(); l++)
			{
				sb.append(" - Layer ").append(l).append(":\n");
				this.layers.get(l).Informations(sb);
				sb.append("\n");
			}

			sb.append("Global informations:\n");
			sb.append(String.valueOf(nbWeights())).append(" weight(s)\n");
			sb.append(String.valueOf(nbConnexionsReal())).append(" real connexion(s)\n");
			sb.append(String.valueOf(nbConnexions())).append(" connexion(s)\n");


			if (trainer != null)
			{
				sb.append("\nWeights optimization:\n");
				sb.append(trainer.toString());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return sb.toString();
	}
}
