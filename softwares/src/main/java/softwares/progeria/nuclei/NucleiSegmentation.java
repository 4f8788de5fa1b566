package softwares.progeria.nuclei;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageConverter;
import images.ImageIO;
import images.SubImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;
import measures.cclh.FillHole;

import processing.filters.MaskFilter;
import processing.thresholding.Binary;

/**
 * Class on processing which allows nuclei extraction.
 * 
 */
public class NucleiSegmentation {
	/** Method to fill holes.*/

	protected FillHole oh = new FillHole();

	/** Instance to perform FifoCcl.*/

	protected ConnectedComponentLabeling ccl = new FifoCcl();

	/** Instance to process the nuclei segmentation.*/

	protected softwares.segmentation.NucleiSegmentation ncs = new softwares.segmentation.NucleiSegmentation();

	/** Instance to perform a binary Threshold.*/

	protected Binary binary = new Binary(1);

	/** Instance to processing the filter on Image.*/

	protected MaskFilter maskfilter = new MaskFilter();

	/**
	 * Extracts the nuclei of the images of the selected folders and writes them
	 * in a result folder.
	 * 
	 * @param CheminDossier path folder.
	 * @param FolderResult path result.
	 * @param DimensionsMinimum dimension minimum.
	 * @param SurfaceMinimum surface minimum.
	 */
	public void Process(String CheminDossier, String FolderResult,
			int DimensionsMinimum, int SurfaceMinimum) {
		/** Number of images written for the current folder */
		int nbImages = 0;
		/** Folders to process */
		File[] Dossiers = null;
		/** Create a list the box files to be processed */
		File[] Fichiers = null;
		/** Result folder */
		File Resultat = null;
		/** Create a new folder */
		File ConstruireDossier = null;
		/** Gray level image */
		BufferedImage image = null;
		/** Segmented image */
		BufferedImage Segmentee = null;
		/**
		 * Image after Segmentation in binary
		 */
		BufferedImage SegmenteeBin = null;
		/**
		 * Binary image after Segmentation with filled holes
		 */
		BufferedImage SegmenteeBouchee = null;
		/**
		 * Gray level image after Segmentation with filled holes
		 */
		BufferedImage SegmenteeBoucheeNdg = null;
		/** Current image */
		BufferedImage ImageCourante = null;
		/** Iterator on the sub images */
		Iterator<SubImage> iter = null;
		/** Current SubImage */
		SubImage sousimage = null;
		if (CheminDossier == null) {
			Dossiers = FichiersDossiersIHM.ChoisirDossiers(new File("")
					.getAbsolutePath(), true);
		} else {
			Dossiers = FichiersDossiersIHM.ChoisirDossiers(CheminDossier, true);
		}
		/** Create a new folder in its result */
		Resultat = new File(Dossiers[0].getParent() + "/" + FolderResult + "/");
		Resultat.mkdir();
		/** Create a new folder in its result */
		for (int i = 0; i < Dossiers.length; i++) {
			/**
			 * Method for initialization to create a new image folder
			 */
			ConstruireDossier = null;
			// One subfolder per input folder is created up front, before any image is written into
			// it.
			ConstruireDossier = new File(Resultat.getAbsolutePath() + "/"
					+ Dossiers[i].getName());
			ConstruireDossier.mkdir();
		}
		/** Processing image */
		for (int i = 0; i < Dossiers.length; i++) {
			Fichiers = null;
			Fichiers = Dossiers[i].listFiles();
			nbImages = 0;
			for (int j = 0; j < Fichiers.length; j++) {
				if (Fichiers[j].isFile() && Fichiers[j].getName().contains(".tif")) {
					try {
						image = null;
						image = ImageConverter.RGB_To_GrayLevel(ImageIO
								.Read(Fichiers[j].getAbsolutePath()), 1);
					} catch (IOException e) {
						System.err.println("Read Error : "
								+ Fichiers[j].getName());
						e.printStackTrace();
						continue;
					}
					Segmentee = null;
					Segmentee = ncs.Segmenter_FFT_Entropy(image, false);
					SegmenteeBin = null;
					SegmenteeBin = binary.Filter(Segmentee, 1);
					SegmenteeBouchee = null;
					// Hole filling gets a size limit of 1000000 pixels.
					SegmenteeBouchee = oh.Fill(SegmenteeBin, ccl, 1000000, true);
					SegmenteeBoucheeNdg = null;
					SegmenteeBoucheeNdg = maskfilter.Filter(image, 0,
							SegmenteeBouchee);
					// Labeling runs on the filled mask while components are cut out of the masked
					// gray image, so both images must have the same size.
					ccl.Label(SegmenteeBouchee, 0, false);
					iter = ccl.SeparateComponentsSub(SegmenteeBoucheeNdg,
							SurfaceMinimum, 1).iterator();
					while (iter.hasNext()) {
						sousimage = null;
						sousimage = iter.next();
						ImageCourante = null;
						ImageCourante = sousimage.SubImage();
						// A component is skipped only when both its height and its width are below
						// the minimum; it is enough for one dimension to reach the minimum.
						if (ImageCourante.getHeight() < DimensionsMinimum
								&& ImageCourante.getWidth() < DimensionsMinimum)
							continue;
						try {
							// Crops are numbered from 0 within each folder, since nbImages is
							// reset per folder, so names are unique only inside that folder.
							ImageIO.Write(ImageCourante, Resultat
									.getAbsolutePath()
									+ "/"
									+ Dossiers[i].getName()
									+ "/"
									+ (nbImages++) + ".png", ImageIO.PNG);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
