package softwares.progeria.nuclei;

import arrays.ArrayFeatures;

import characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import measures.cclh.UnionFindCcl;

import morphology.geodesic.CloseHole;

import processing.reducer.ColorReducer;
import processing.reducer.MinMaxLinearGLR;
import processing.thresholding.Huang;

import utils.LogFile;

/**
 * Class to reprocess around the nuclei extracted from the images.
 */
public class NucleiProcessing {
	/** Unused field. */
	int coucou;

	/** Instance to auto set threshold of a gray level image.*/

	private final Huang huang = new Huang();

	/** Instance to set topology corrections.*/
	private final CloseHole ch = new CloseHole();

	/** Instance to set connected component labeling.*/

	private final UnionFindCcl ccl = new UnionFindCcl();

	/** Instance to compute features on arrays.*/

	private final ArrayFeatures AF = new ArrayFeatures();

	/**
	 * Writes the gray level nuclei of the workable images with a known texture
	 * into the output folder, named after their box and their state.
	 * 
	 * @param diagnostic path of the label table.
	 * @param FolderIn Folder of the boxes of images.
	 * @param FolderOut Folder after processing.
	 * @throws Exception processing
	 */
	public void ReOrder(String diagnostic, String FolderIn, String FolderOut)
			throws Exception {

		/** Instance allowing to note the failures */
		LogFile log = new LogFile();

		/** Start a new log and give him a path and a name */
		log.StartNewLog(this, "./");

		/** Opening the label table with its headers */
		FichierTabule label = new FichierTabule(diagnostic, true);

		/** What is the number of column x in label */
		int texture = label.ColumnNumber("Texture");

		/** What is the number of column x in label */
		int workable = label.ColumnNumber("Workable");

		/** What is the number of column x in label */
		int nuclei = label.ColumnNumber("Nuclei");

		/** Empty the object */
		label.ClearAll();

		/** List the box files to be processed */
		File[] boxes = new File(FolderIn).listFiles();

		// We go through all boxes available
		for (int b = 0; b < boxes.length; b++) {
			if (boxes[b].isDirectory()) {
				// list of all images per box
				File[] images = new File(boxes[b].getAbsolutePath()).listFiles();
				// We go through all the images
				for (int i = 0; i < images.length; i++) {
					if (images[i].isFile() && images[i].getName().contains(".png")) {
						try {
							// The label table lists images under "box/name.pgm", while the files
							// on disk are .png, so the name is rewritten before the lookup.
							label.SelectWhere(nuclei, FichierTabule.Equal, boxes[b].getName()
									+ "/"
									+ images[i].getName().replace(".png", ".pgm"));
							// The lookup must match exactly one row; a missing or duplicate entry
							// throws a plain Exception, which the IOException handler does not
							// catch, so the whole ReOrder run stops.
							if (label.nbSelected() != 1)
								throw new Exception("label.nbSelected() = "
										+ label.nbSelected());
							/**
							 * We get the number of the line where it is the
							 * image
							 */
							int row = label.FirstSelected();
							// The selection is cleared so the next SelectWhere starts from no
							// selected rows.
							label.ClearSelection();
							// We redo the image if we want to work with
							if (!label.getValueString(row, workable)
									.equalsIgnoreCase("False")) {
								/**
								 * Classification image according to its state
								 */
								String state = label.getValueString(row, texture);
								// If the state of the image is known
								if (!state.equalsIgnoreCase("Unknown")) {
									/** Image processed */
									BufferedImage im = ImageIO.Read(images[i].getAbsolutePath());
									BufferedImage imhsv = ImageConverter
											.RGB_To_HSV(im);
									float[] fb = ((DataBufferFloat) imhsv
											.getRaster().getDataBuffer())
											.getData();
									BufferedImage imv = new BufferedImage(
											imhsv.getWidth(), imhsv.getHeight(),
											BufferedImage.TYPE_BYTE_GRAY);
									byte[] bb = ((DataBufferByte) imv
											.getRaster().getDataBuffer())
											.getData();
									// V channel of the HSV image as gray levels
									for (int x = 2, pos = 0; x < fb.length; x += 3, pos++)
										bb[pos] = (byte) (fb[x] * 255 + 0.5f);
									/** Image processed */
									BufferedImage imbin = huang.Filter(imv, 1);
									/** Image processed */
									BufferedImage imfilled = ch.Filter(imbin,
											1);
									ccl.Label(imfilled, 0, true);
									// Index 0 is left out so the background label cannot be picked
									// as the largest component, and the maximum is taken from
									// label 1 onward only.
									int max = AF.Maximum(ccl.Sizes(), 1,
											ccl.Sizes().length);
									// Keeps only the largest connected component, so a single
									// nucleus is left per image and smaller fragments are removed.
									ccl.DeleteSmallerThan(imfilled, max);
									ImageDrawer.Border(imfilled, 0, 1);
									BufferedImage imndg = ImageConverter
											.RGB_To_GrayLevel(im, ImageConverter.CIE709);
									// Pixels outside the kept nucleus are set to 0 in the gray
									// level image, which is both the second operand and the
									// destination.
									ImageComparator.Compare(imfilled, "!=", 0,
											imndg, 0, imndg);
									// The output name joins the box name, the image name and the
									// texture state, so images with the same name from different
									// boxes do not overwrite each other.
									ImageIO.Write(
											imndg,
											FolderOut
													+ "/"
													+ boxes[b].getName()
													+ "_"
													+ images[i].getName()
															.replace(
																	".png",
																	"_"
																			+ state
																			+ ".png"),
											ImageIO.PNG);
								}
							}
						} catch (IOException ex) {
							// Only I/O failures are logged and the loop goes on to the next image.
							log.addNewException(ex);
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	/** Instance to process all local characterization Multiscale Fuzzy run length matrix.*/

	private final MultiFuzzyRLM characterizer = new MultiFuzzyRLM();

	/** Instance to call method used to reduces the number of colors*/

	private final ColorReducer reducer = new MinMaxLinearGLR();

	/**
	 * Set function(treatment).
	 */
	private void Init() {}

	/**
	 * Computes the features of all images of a folder and writes them in a file.
	 * 
	 * @param inputfolder it gets the input folder.
	 * @param outputfile it gets the output file.
	 * @param nbCPU it gets the CPU number.
	 * @throws Exception it enables to treat exceptions.
	 */
	public void Process(String inputfolder, String outputfile, int nbCPU)
			throws Exception {
		/** Store in array all images in the same directory */
		File[] images = new File(inputfolder).listFiles();
		/** Instance allowing to note the failures */
		LogFile log = new LogFile();
		log.StartNewLog(this, "./");
		/** Feature values of the current image */
		double[] Features = null;
		// specific posts for the process of characterization
		/** Method for Initialization */
		Init();
		/**
		 * Construction of the output file with the file names, feature names and class.
		 */
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(
				outputfile));
		/**
		 * Names of the features
		 */
		String[] FeaturesNames = characterizer.FeaturesNames();
		// Writing the name
		for (int i = 0; i < FeaturesNames.length; i++)
			Out.write(String.valueOf("\"" + FeaturesNames[i] + "\" ")
					.getBytes("ASCII"));
		// The header line lists all feature names followed by the two text columns, so every data
		// row must write the same number of features in that order.
		Out.write(String.valueOf("Image Class\n").getBytes("ASCII"));
		// We go through all the images of the directory
		for (int i = 0; i < images.length; i++) {
			// Files whose names end in _Mask.png are skipped so masks are not characterized as
			// images.
			if (images[i].getName().contains(".png")
					&& !images[i].getName().contains("_Mask.png")) {
				try {
					/** Method for read image, create a new image */
					BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
					/** Name of image */
					String name = images[i].getName();
					/** Class: homogeneous/ Non-homogeneous */
					String label = name.contains("Homogeneous") ? "Normal"
							: "Pathological";
					/** Method for Compute processing processing*/
					characterizer.Compute(image, null, characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllUniqueFuzzyZones, 0, 1, 13, 3, nbCPU);
					/**
					 * Feature values of the image
					 */
					Features = characterizer.Features();
					/**
					 * Construction of the output file with the values of the feature
					 * corresponding to the name of the file
					 */
					for (int c = 0; c < Features.length; c++) {
						// Values are written one after another separated by spaces, and the name
						// and class close the line, so a failure partway through leaves a partial
						// row in the file.
						Out.write(String.valueOf(Features[c] + " ").getBytes(
								"ASCII"));
					}
					/** Construction of the output file with file name and its class */
					Out.write(String.valueOf(
							"\"" + name + "\" " + "\"" + label + "\"\n")
							.getBytes("ASCII"));
				} /** Error management */
				catch (Exception E) {
					// Both exceptions and errors, such as running out of memory, are caught so one
					// image cannot stop the whole folder.
					E.printStackTrace();
					/** Storage traces */
					log.addNewException(E);
				} /** Error management */
				catch (Error E) {
					E.printStackTrace();
					/** Storage traces */
					log.addNewError(E);
				}
			}
		}
		/** Display of any stuck operating files */
		System.out.println(log.Resume());
	}

}
