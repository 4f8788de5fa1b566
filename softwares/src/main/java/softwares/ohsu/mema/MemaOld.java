/*
 * Runs a two-stage batch pipeline over the .tif stacks in a folder. Segment builds a safety mask
 * from channel 0, segments nuclei with DapiMM, then grows cell regions from markers in channels 1
 * and 3 using a watershed seeded by the nucleus labels. It writes label images and previews into
 * an output folder. FeaturesExtraction reads the "Nuclei Basins" and "Cells Basins" files back,
 * cuts one masked patch per label and writes one feature table per channel and region type, while
 * NucleiCount tallies nuclei from the same files. Steps hand results to each other only through
 * file names on disk, and every filter, threshold and feature object is a field reused for each
 * image, so parameters set on them carry over between images and calls.
 */
package softwares.ohsu.mema;

import arrays.ArrayArithmetic;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import displays.Colors;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import measures.BasicMeasures;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Close;
import morphology.Dilate;
import morphology.Open;
import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.filters.AreaOpening;
import morphology.granulometry.PatternSpectrum;
import morphology.segmentation.watershed.Watershed;

import processing.filters.ContrastEqualizer;
import processing.filters.Invert;
import processing.filters.gradients.Sobel;
import processing.reducer.LinearGLR;
import processing.thresholding.Binary;
import processing.thresholding.Huang;
import processing.thresholding.Li;
import processing.thresholding.MeanThresholding;
import processing.thresholding.Otsu;
import processing.thresholding.Renyi;

import segmentation.cells.DapiMM;

import utils.LogFile;
import utils.memory.Allocator;

/**
 * Every method works through the shared field instances below, so one object processes its images
 * one after another.
 */
public class MemaOld {	
	/**
	 * Shared allocator: each Release result is assigned back to the released variable, and Segment
	 * calls ClearAll after each image.
	 */
	private Allocator allocator = Allocator.Instance();

	// Magnification of the images
	private final int Magnification;

	// Filters and segmentation modules
	private AreaOpening ao = new AreaOpening();
	private Binary binary = new Binary();
	private Close close = new Close();
	private ContrastEqualizer equalizer = new ContrastEqualizer();
	private DapiMM dapi;
	private Dilate dilate = new Dilate();
	private FillHole fh = new FillHole();
	private Invert invert = new Invert();
	private Open open = new Open();
	private Sobel sobel = new Sobel();
	private UnionFindCcl ccl = new UnionFindCcl();
	private Watershed watershed = new Watershed();
	private WhiteTopHat wth = new WhiteTopHat();
	
	// Thresholding modules
	private Huang huang = new Huang();
	private Li li = new Li();
	private MeanThresholding meanthres = new MeanThresholding();
	private Otsu otsu  = new Otsu();
	private Renyi renyi  = new Renyi();

	// Predefined structuring elements
	private StructuringElement sedisk1 = new StructuringElement(1, StructuringElement.DISK);
	private StructuringElement sedisk2 = new StructuringElement(2, StructuringElement.DISK);
	/**
	 * Disk of radius 31, the largest element here; BinarizeCells uses it for the white top hat, so
	 * only bright structures narrower than it remain in that result.
	 */
	private StructuringElement sedisk73 = new StructuringElement(31, StructuringElement.DISK);
	private StructuringElement sehex2 = new StructuringElement(2, StructuringElement.HEXAGON);
	/**
	 * Radius 1 with 8 samples, handed to the local binary pattern parameters in
	 * FeaturesExtraction.
	 */
	private StructuringElement selbp8 = new StructuringElement(1, StructuringElement.LBP, 8);
	private StructuringElement sem3 = new StructuringElement(3, StructuringElement.MONTANARI);
	
	private LogFile log = new LogFile();
	private final ImageFeatures IF = new ImageFeatures();

	/**
	 * Only 20 is accepted and any other value throws, so Magnification and dapi are always set on
	 * a constructed object.
	 */
	public MemaOld(final int Magnification) {
		switch (Magnification) {
		case 20:
			this.Magnification = Magnification;
			dapi = new DapiMM(Magnification, false);
			break;
		default:
			throw new IllegalArgumentException("Magnification not supported (yet).");
		}
	}

	// Debug variables
	public boolean masksegment = true;
	public boolean markersegment = true;
	public boolean nucleisegment = true;
	public boolean cellsegment = true;
	/**
	 * Input file name at which Segment starts work; earlier files in sorted order are skipped, the
	 * match ignores case, and an empty value processes every file.
	 */
	public String Segment_WaitFor = "";
	/**
	 * When true, Segment ends the JVM right after the first image it processes.
	 */
	public boolean SingleWork = false;

	// Debug satellite variables
	public String[] Channel_Names = null;
	public String[] Channel_Purposes = null;

	/**
	 * Images are handled one at a time, and a failure in one image is logged without stopping the
	 * loop over the rest.
	 */
	public void Segment(final String inputdir, final String outputdir, final int nbCPU) throws Exception {
		log.StartNewLog(this, "./");
		
		File out = new File(outputdir);
		if (!out.exists()) {
			out.mkdirs();
		}
		out = null;

		// Read input directory
		File[] images = new File(inputdir).listFiles((dir, fileName) -> (fileName.charAt(0) != '.') && fileName.endsWith(".tif"));
		Arrays.sort(images);

		// 20x specific parameters
		dapi.SubtractToTopHat /= 2;

		// Generic parameters
		final boolean dirtybackground = false;
		final int simplifytexture = 2;
		final boolean equalize = false;
		final boolean fillholes = true;
		final boolean DeleteOnTop = true;
		final boolean roi100saver = false;
		boolean work = Segment_WaitFor.isEmpty();

		// Dapi channel processing
		for (int i = 0; i < images.length; i++) {

			try {
				if (!work) {
					if (images[i].getName().equalsIgnoreCase(Segment_WaitFor)) {
						work = true;
					} else {
						continue;
					}
				}
				System.out.println(i + " / " + images.length);

				boolean keepworking = true;

				String name = images[i].getName().substring(0, images[i].getName().indexOf(".tif"));
				BufferedImage image = ImageIO.ReadBioFormat(images[i].getAbsolutePath());
				// Channel 0 carries the nuclear stain used for both the mask and the nuclei
				// segmentation.
				BufferedImage nuclei = ImageConverter.Channel(image, 0);

				// Segment nuclei
				if (masksegment && keepworking) {
					// Level 1 with rate 0.75 places the threshold three quarters of the way from
					// the second to the third smallest of the four automatic thresholds; an empty
					// mask returns false and skips both later stages.
					keepworking &= FindMask(nuclei, -1, 1, 0.75, true, name, outputdir, "DAPI", "Nuclei Safety Mask", nbCPU);
				}
				if (nucleisegment && keepworking) {
					try {
						// The mask that FindMask wrote is read back from disk and converted to
						// 16-bit gray for DapiMM.
						BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/" + name + " - Nuclei Safety Mask.png"));
						dapi.Segmentation(nuclei, false, 2, false, true, true, false, mask, 250, outputdir, nbCPU);
						// MergeSmallNuclei and then Rename must follow Segmentation in this order:
						// the merge reads and rewrites fixed-name files in outputdir, and Rename
						// moves them to per-image names before the next image can overwrite them.
						MergeSmallNuclei(nuclei, outputdir);
						Rename(name, outputdir);
						mask = allocator.Release(mask);
						nuclei = allocator.Release(nuclei);
					} catch (final Exception ex) {
						ex.printStackTrace();
						log.addNewException(ex);
						log.addComment("Cannot segment nuclei in image " + name);
					}
				}

				// Segment cells
				if (cellsegment && keepworking) {
					try {
						// Cell markers are channels 1 and 3; SegmentCells reads the per-image
						// Nuclei Basins file made by Rename, so when the nuclei stage fails this
						// stage also throws and is logged below.
						BufferedImage cell1 = ImageConverter.Channel(image, 1);
						BufferedImage cell2 = ImageConverter.Channel(image, 3);
						SegmentCells(cell1, cell2, outputdir, name, nbCPU);
						cell1 = allocator.Release(cell1);
						cell2 = allocator.Release(cell2);
					} catch (final Exception ex) {
						ex.printStackTrace();
						log.addNewException(ex);
						log.addComment("Cannot segment cells in image " + name);
					}
				}

				image = null;
				nuclei = allocator.Release(nuclei);

				// Frees whatever the allocator still holds before the next image is read.
				allocator.ClearAll(true);

				if (SingleWork) {
					System.exit(0);
				}

			} catch (final Exception ex) {
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot process images: " + images[i].getAbsolutePath());
			}

		}

		log.Stop();
	}

	/**
	 * Works entirely on fixed-name files that the preceding segmentation step left in outputdir,
	 * rewriting them in place.
	 */
	private void MergeSmallNuclei(final BufferedImage nuclei, final String outputdir) throws IOException {
		
		// Merge small nuclei basins
		BufferedImage basins = ImageIO.Read(outputdir + "/Watershed - Basins.tif");
		// An all-black basin image means no nucleus was found; a plain color preview is still
		// written so that Rename has a Full Color file to move.
		if (ImageTools.isBlack(basins)) {
			final BufferedImage srccolor = ImageConverter.GrayToColor(nuclei);
			ImageIO.Write(srccolor, outputdir + "/Segmentation - Full Color.png", ImageIO.PNG);

			return;
		}
		final int width = basins.getWidth();
		final int height = basins.getHeight();

		final int[] ibbassins = ((DataBufferInt) basins.getRaster().getDataBuffer()).getData();
		ccl.ImportLabels(ibbassins, width, height);

		// minsize is a third of the median component size: sorted sizes {40, 90, 300, 310, 500}
		// give clone[5 >> 1] = clone[2] = 300, so minsize = 100.
		int[] clone = ccl.Sizes().clone();
		Arrays.sort(clone);
		final int minsize = clone[clone.length >> 1] / 3;
		clone = null;

		// After DapiMM merges components below minsize, the labels are copied into the image
		// buffer, relabeled through ccl.Label and copied back, so the saved basins match the
		// merged labeling.
		dapi.MergeSmallCCs(ccl, minsize);
		System.arraycopy(ccl.Labels1D(), 0, ibbassins, 0, ibbassins.length);
		ccl.Label(basins, 0, true);
		System.arraycopy(ccl.Labels1D(), 0, ibbassins, 0, ibbassins.length);
		ImageIO.Write(basins, outputdir + "/Watershed - Basins.tif", ImageIO.TIF);

		// Merge ROI
		BufferedImage roi = ImageIO.Read(outputdir + "/Segmentation - ROI.png");
		final byte[] bbroi = ((DataBufferByte) roi.getRaster().getDataBuffer()).getData();

		// ROI pixels at 255 whose basin label is now 0 are cleared so the ROI agrees with the
		// merged basins.
		for (int x = 0; x < ibbassins.length; x++) {
			if ((0 == ibbassins[x]) && ((bbroi[x] & 0xff) == 255)) {
				bbroi[x] = 0;
			}
		}
		ImageIO.Write(roi, outputdir + "/Segmentation - ROI.png", ImageIO.PNG);

		// Paint results
		BufferedImage srccolor = ImageConverter.GrayToColor(nuclei);
		DapiMM.Paint(basins, roi, srccolor);
		ImageIO.Write(srccolor, outputdir + "/Segmentation - Full Color.png", ImageIO.PNG);

		roi = allocator.Release(roi);
		basins = allocator.Release(basins);
	}

	// thresholdlevel: index (0 to 3) into the sorted Huang, Li, Otsu and
	// Renyi thresholds
	// thresholdrate: interpolation rate from the selected threshold towards
	// the next one

	private int AOThreshold = 150;
	/**
	 * Size limit handed to the hole filling step in FindMask.
	 */
	private int FHThreshold = 500;
	/**
	 * When true, FindMask reloads the equalized image saved by an earlier run instead of computing
	 * and rewriting it.
	 */
	private boolean ReadMask = false;

	/**
	 * Builds a binary mask from an automatic threshold, writes it as "<name> - <extout>.png", and
	 * returns false only when that mask is all black.
	 */
	public boolean FindMask(final BufferedImage image, final int channel, final int thresholdlevel, final double thresholdrate, final boolean CE, final String name, final String outputdir, final String extce, final String extout, final int nbCPU) throws IOException {

		if (thresholdlevel < 0 || 3 < thresholdlevel) {
			throw new IllegalArgumentException("The threshold level value must be in range [0,3]");
		}

		// Rate 1 is excluded, so for levels 0 to 2 the threshold stays below the next sorted
		// threshold.
		if (thresholdrate < 0 || 1 <= thresholdrate) {
			throw new IllegalArgumentException("The threshold rate value must be in range [0,1[");
		}

		// Load input image
		BufferedImage gray = null;

		// channel is read only for 3-byte BGR input; 16-bit gray input is reduced to 8-bit before
		// thresholding.
		switch (image.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
			gray = ImageConverter.Channel(image, channel);
			break;
		case BufferedImage.TYPE_BYTE_GRAY:
			gray = image;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			gray = ImageConverter.UShortGrayToGray(image, true);
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		String cext = CE ? " CE.png" : ".png";
		BufferedImage dapimp = null;

		if (ReadMask) {
			dapimp = ImageIO.Read(outputdir + "/" + name + " - " + extce + cext);
		} else if (!CE) {
			dapimp = gray;
		} else {
			dapimp = equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
		}

		if (!ReadMask) {
			ImageIO.Write(dapimp, outputdir + "/" + name + " - " + extce + cext, ImageIO.PNG);
		}

		gray = null;

		// Compute 4 well known thresholding methods
		BufferedImage bin = ImageNew.Same(dapimp);
		// The four filters are run only for their thresholds; each writes into bin, which
		// binary.Filter overwrites below.
		huang.Filter(dapimp, bin, nbCPU);
		li.Filter(dapimp, bin, nbCPU);
		otsu.Filter(dapimp, bin, nbCPU);
		renyi.Filter(dapimp, bin, nbCPU);

		// Order them
		final int[] thres = new int[] { huang.getThreshold(0), li.getThreshold(0), otsu.getThreshold(0), renyi.getThreshold(0) };
		// Sorting ranks the thresholds by value, so thresholdlevel picks the n-th smallest rather
		// than a particular method.
		Arrays.sort(thres);

		// Linear interpolation for final threshold
		final int threshold = thresholdlevel == 3 ? (int) ((1.0 + thresholdrate) * thres[thresholdlevel]) : thres[thresholdlevel] + (int) (thresholdrate * (thres[thresholdlevel + 1] - thres[thresholdlevel]));

		// Threshold
		binary.Filter(dapimp, threshold, bin, nbCPU);
		dapimp = allocator.Release(dapimp);

		// Area opening
		BufferedImage binao = ao.Filter(bin, AOThreshold, true);

		// Enlarge mask of masks (for detected objects to be completely included
		// in the masks)
		dilate.Filter(binao, sedisk2, bin, nbCPU);

		// Fill the holes and eliminate white areas
		fh.Fill(bin, ccl, FHThreshold, true, binao);

		// Area opening kept components of at least AOThreshold, the radius-2 disk dilation wrote
		// into bin, and hole filling read bin and wrote the final mask into binao, so bin is no
		// longer needed.
		bin = allocator.Release(bin);

		// Write mask
		ImageIO.Write(ImageConverter.GrayToBinary(binao), outputdir + "/" + name + " - " + extout + ".png", ImageIO.PNG);

		// The mask file is written even when it is empty; only the return value reports that case.
		if (ImageTools.isBlack(binao)) {
			binao = allocator.Release(binao);

			log.addComment("No nuclei found (empty mask) in image " + name + ", for " + extce + " & " + extout);

			return false;
		}

		binao = allocator.Release(binao);

		return true;
	}

	private void SegmentCells(final BufferedImage cell1, final BufferedImage cell3, final String outputdir, final String name, final int nbCPU) throws IOException {

		// Generate basins
		BufferedImage nucbasins = ImageIO.Read(outputdir + "/" + name + " - Nuclei Basins.tif");
		// maxlabel exceeds every nucleus label by 13, so it can mark background as an extra
		// watershed seed without clashing with any nucleus label.
		int maxlabel = (int) IF.Maximum(nucbasins) + 13;

		// BinarizeCells also writes the "Marker 1 CE" and "Marker 3 CE" files read below, so these
		// calls must come first.
		BufferedImage bincell1 = BinarizeCells(cell1, outputdir, name, 1, nbCPU);
		BufferedImage bincell3 = BinarizeCells(cell3, outputdir, name, 3, nbCPU);
		// The union of both marker masks is inverted so pixels without marker signal become
		// nonzero; the two comparisons then combine that background with the nucleus labels into
		// the seed image.
		BufferedImage bincells = ImageOperations.Maximum(bincell1, bincell3);
		invert.Filter(bincells, bincells, nbCPU);
		ImageComparator.Compare(nucbasins, "==", 0, bincells, 0, bincells);
		ImageComparator.Compare(bincells, "==", 0, nucbasins, maxlabel, nucbasins);

		// Compute gradient
		BufferedImage maxcell = ImageOperations.Maximum(cell1, cell3);
		// The Sobel gradient of the brighter of the two raw channels is the relief that the
		// watershed floods.
		BufferedImage gradcell = sobel.Filter(maxcell, nbCPU);

		// Cell Watershed for segmentation
		BufferedImage cell1ce = ImageIO.Read(outputdir + "/" + name + " - Marker 1 CE.png");
		BufferedImage cell3ce = ImageIO.Read(outputdir + "/" + name + " - Marker 3 CE.png");
		BufferedImage maxcellce = ImageOperations.Maximum(cell1ce, cell3ce);

		// Nucleus labels plus the maxlabel background region seed the flood on the gradient.
		watershed.watershed(gradcell, nucbasins, sedisk1);
		// The comparison against maxlabel rewrites the basin image in place, using that label to
		// separate background from cell basins before drawing and saving.
		ImageComparator.Compare(watershed.Basins(), "!=", maxlabel, watershed.Basins(), 0, watershed.Basins());

		BufferedImage rgb = ImageConverter.GrayToColor(maxcellce);
		ImageDrawer.Cells(rgb, ((DataBufferInt) watershed.Basins().getRaster().getDataBuffer()).getData(), Colors.RED, Colors.YELLOW);

		// Save results
		ImageIO.Write(watershed.Basins(), outputdir + "/" + name + " - Cells Basins.tif", ImageIO.TIF);
		ImageIO.Write(rgb, outputdir + "/" + name + " - Cells Segmentation.png", ImageIO.PNG);

		rgb = null;
		nucbasins = null;
		maxcellce = null;
		maxcell = null;
		gradcell = null;
		cell3ce = null;
		cell1ce = null;
		bincells = null;
		bincell3 = null;
		bincell1 = null;
	}

	private BufferedImage BinarizeCells(final BufferedImage cells, final String outputdir, final String name, final int num, final int nbCPU) throws IOException {

		// Load input image
		BufferedImage gray = null;

		// Unlike FindMask, color input is rejected here.
		switch (cells.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			gray = cells;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			gray = ImageConverter.UShortGrayToGray(cells, true);
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		// Contrast Equalization
		BufferedImage cellce = equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
		// Saved under the marker number so SegmentCells can read it back for its preview.
		ImageIO.Write(cellce, outputdir + "/" + name + " - Marker " + num + " CE.png", ImageIO.PNG);

		// White Top Hat to get brightest structure
		BufferedImage cellth = wth.Filter(cellce, sedisk73, nbCPU);

		// Threshold
		BufferedImage bin = ImageNew.Same(cellce);
		// The mean threshold is applied to the equalized image, not to the top-hat result.
		meanthres.Filter(cellce, bin, nbCPU);
		// Fill the gap
		BufferedImage binop = open.Filter(bin, sehex2, nbCPU);
		// Opening then closing with the radius-2 hexagon removes small specks, then bridges small
		// gaps.
		BufferedImage bincl = close.Filter(binop, sehex2, nbCPU);
		// Compares the top-hat result with zero to tie the cleaned mask to where the top hat found
		// bright structure.
		ImageComparator.Compare(cellth, "!=", 0, bincl, 0, bincl);

		gray = allocator.Release(gray);
		cellce = allocator.Release(cellce);
		bin = allocator.Release(bin);
		binop = allocator.Release(binop);

		// The caller owns the returned mask.
		return bincl;
	}

	// Debug variables
	public String FE_Image = "";

	/**
	 * Requires the Nuclei Basins and Cells Basins files that Segment wrote into segmentationdir
	 * for each image name.
	 */
	public void FeaturesExtraction(final String inputdir, final String segmentationdir, final String featuresdir, final int nbCPU) throws Exception {
		log.StartNewLog(this, "./");

		// Create output directory
		File resfile = new File(featuresdir);
		if (!resfile.exists()) {
			resfile.mkdirs();
		}
		resfile = null;

		// Read input directory
		File[] images = new File(inputdir).listFiles((dir, fileName) -> (fileName.charAt(0) != '.') && fileName.endsWith(".tif"));
		Arrays.sort(images);

		System.out.print(images.length + " image(s) found.");

		// Precomputing various units
		ps.Parameters(1, 7, 2, 0, -2);
		// Feature units are configured once before the loop; ComputeFeatures sizes its columns
		// from their Features() arrays, so these parameters must be set before it runs.
		lbp.Parameters(selbp8, LocalBinaryPattern.UNIFORM2, 0);
		haralick.Parameters(new LinearGLR(64), 64, 0);
		szm.Parameters(64, 1, new LinearGLR(64), 0, true);

		// Nulls selected entries of the shape index table once for the whole run; the change stays
		// on the shared sic object.
		sic.Indexes[3] = null;
		sic.Indexes[5] = null;
		sic.Indexes[10] = null;
		Arrays.fill(sic.Indexes, 13, 20, null);
		sic.Indexes[22] = null;
		sic.Indexes[24] = null;
		sic.Indexes[25] = null;

		final UnionFindCcl cellccl = new UnionFindCcl();
		// FE_Image works like Segment_WaitFor: an empty value processes every file.
		boolean work = FE_Image.isEmpty();

		// Walk over each image
		for (int im = 0; im < images.length; im++) {

			try {

				final String imname = images[im].getName();
				final String name = imname.substring(0, imname.indexOf(".tif"));

				if (!work) {
					if (imname.equalsIgnoreCase(FE_Image)) {
						work = true;
					} else {
						continue;
					}
				}
				System.out.println(im + " / " + images.length);

				BufferedImage image = ImageIO.ReadBioFormat(images[im].getAbsolutePath());
				// All four channels are split up front; each is later used as a staining whose
				// buffer is read as unsigned 16-bit.
				final BufferedImage[] channels = new BufferedImage[] { ImageConverter.Channel(image, 0), ImageConverter.Channel(image, 1), ImageConverter.Channel(image, 2), ImageConverter.Channel(image, 3) };

				// Load nuclei segmentation
				BufferedImage nucseg = ImageIO.Read(segmentationdir + "/" + name + " - Nuclei Basins.tif");
				ccl.ImportLabels(((DataBufferInt) nucseg.getRaster().getDataBuffer()).getData(), nucseg.getWidth(), nucseg.getHeight());
				ccl.ComputeBoundingBoxes();

				// If no nucleus found, then go to next image
				if (ccl.ConnectedComponentsNumber() == 0) {
					// Skipping here also skips reading the cell label file, so images without
					// nuclei produce no feature tables.
					continue;
				}

				// Load cell segmentation
				BufferedImage cellseg = ImageIO.Read(segmentationdir + "/" + name + " - Cells Basins.tif");
				cellccl.ImportLabels(((DataBufferInt) cellseg.getRaster().getDataBuffer()).getData(), cellseg.getWidth(), cellseg.getHeight());
				// Overwrites the imported labels with the raw values from the file, so cell labels
				// match those stored by Segment.
				System.arraycopy(((DataBufferInt) cellseg.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
				cellccl.ComputeBoundingBoxes();

				// Walk over 4 channels
				for (int c = 0; c < channels.length; c++) {
					// Channels 0 and 2 are measured over nuclei; channels 1 and 3 over whole cells
					// and over cells without their nucleus.
					switch (c) {
					case 0:
					case 2: {
						List<BufferedImage> nucleilist = SeparateNucleiCells(ccl, channels[c]);
						FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, true, nbCPU);
						nucfeatures.Write(featuresdir + "/" + name + " - Channel " + c + " - Nuclei.txt", false);
						nucleilist.clear();
						nucleilist = null;
						// Kill releases the table once it is written.
						nucfeatures.Kill();
						nucfeatures = null;
					}
						break;
					case 1:
					case 3: {
						// Cells features
						List<BufferedImage> cellslist = SeparateNucleiCells(cellccl, channels[c]);
						FichierTabule cellfeatures = ComputeFeatures(cellccl, cellslist, false, nbCPU);
						cellfeatures.Write(featuresdir + "/" + name + " - Channel " + c + " - Cells.txt", false);
						cellslist.clear();
						cellslist = null;
						cellfeatures.Kill();
						cellfeatures = null;

						// Cell minus Nucleus features
						List<BufferedImage> cellsminusnucleilist = SeparateCellsMinusNuclei(ccl, cellccl, channels[c]);
						FichierTabule cellminusnucleifeatures = ComputeFeatures(cellccl, cellsminusnucleilist, false, nbCPU);
						cellminusnucleifeatures.Write(featuresdir + "/" + name + " - Channel " + c + " - CellsMinusNuclei.txt", false);
						cellsminusnucleilist.clear();
						cellsminusnucleilist = null;
						cellminusnucleifeatures.Kill();
						cellminusnucleifeatures = null;
					}

						break;
					default:
						throw new UnsupportedOperationException("Must not occur, you moron!!!");
					}
				}

				Arrays.fill(channels, null);
				image = null;

			} catch (final Exception ex) {
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot extract features from image " + images[im].getAbsolutePath());
			} catch (final Error e) {
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot extract features from image " + images[im].getAbsolutePath());
			}
		}

		log.Stop();
	}

	private List<BufferedImage> SeparateNucleiCells(final UnionFindCcl ccl, final BufferedImage staining) {
		// Capacity has slack of 13 beyond the component count.
		List<BufferedImage> images = new ArrayList<>(ccl.ConnectedComponentsNumber() + 13);

		final int width = staining.getWidth();
		final int height = staining.getHeight();

		// Extract extended patches with 1px margin to preserve the borders
		final int margin = 1;
		final int[] labels = ccl.Labels1D();
		final int[] minx = ccl.minx();
		final int[] maxx = ccl.maxx();
		final int[] miny = ccl.miny();
		final int[] maxy = ccl.maxy();

		// Labels run from 1 to the component count, and list entry i-1 holds label i;
		// ComputeFeatures relies on this order to match rows with bounding boxes.
		for (int i = 1; i <= ccl.ConnectedComponentsNumber(); i++) {

			// The box is widened by one pixel and clamped: minx 0 gives sx 0, and maxx = width-1
			// gives ex = width-1.
			int sx = (minx[i] - 1) < 0 ? 0 : minx[i] - 1;
			int sy = (miny[i] - 1) < 0 ? 0 : miny[i] - 1;
			int ex = width <= (maxx[i] + 1) ? width - 1 : maxx[i] + 1;
			int ey = height <= (maxy[i] + 1) ? height - 1 : maxy[i] + 1;
			BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
			// The staining must have a 16-bit unsigned raster for this cast.
			short[] sbpatch = ((DataBufferUShort) patch.getRaster().getDataBuffer()).getData();

			// p advances one step per pixel in step with pos, matching a patch of ex-sx+1 columns
			// per row in row-major order.
			for (int p = 0, y = sy; y <= ey; y++) {
				for (int x = sx, pos = x + y * width; x <= ex; x++, pos++, p++) {
					// Pixels of other labels and of background are zeroed, so each patch shows
					// only its own region.
					if (labels[pos] != i) {
						sbpatch[p] = 0;
					}
				}
			}

			// Adds two more columns and rows of zeros around the patch.
			patch = ImageOperations.Padding(patch, patch.getWidth() + 2, patch.getHeight() + 2, 0);
			images.add(patch);

			sbpatch = null;
			patch = null;
		}

		return images;
	}

	private List<BufferedImage> SeparateCellsMinusNuclei(final UnionFindCcl nucccl, final UnionFindCcl cellccl, final BufferedImage staining) throws IOException {

		List<BufferedImage> images = new ArrayList<>(ccl.ConnectedComponentsNumber() + 13);

		final int width = staining.getWidth();
		final int height = staining.getHeight();

		// Extract extended patches with 1px margin to preserve the borders
		final int margin = 1;
		// Boxes come from the cell labels, so each patch covers the whole cell.
		final int[] minx = cellccl.minx();
		final int[] maxx = cellccl.maxx();
		final int[] miny = cellccl.miny();
		final int[] maxy = cellccl.maxy();

		final int[] celllabels = cellccl.Labels1D().clone();
		// Works on a copy, leaving the labels held by cellccl unchanged for other uses.
		ArrayArithmetic.Subtract(celllabels, nucccl.Labels1D(), celllabels, 0, 0);

		for (int i = 1; i <= ccl.ConnectedComponentsNumber(); i++) {

			int sx = (minx[i] - 1) < 0 ? 0 : minx[i] - 1;
			int sy = (miny[i] - 1) < 0 ? 0 : miny[i] - 1;
			int ex = width <= (maxx[i] + 1) ? width - 1 : maxx[i] + 1;
			int ey = height <= (maxy[i] + 1) ? height - 1 : maxy[i] + 1;
			BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
			short[] sbpatch = ((DataBufferUShort) patch.getRaster().getDataBuffer()).getData();

			for (int p = 0, y = sy; y <= ey; y++) {
				for (int x = sx, pos = x + y * width; x <= ex; x++, pos++, p++) {
					// A pixel is kept only where the difference still equals i.
					if (celllabels[pos] != i) {
						sbpatch[p] = 0;
					}
				}
			}

			patch = ImageOperations.Padding(patch, patch.getWidth() + 2, patch.getHeight() + 2, 0);
			images.add(patch);

			sbpatch = null;
			patch = null;
		}

		return images;
	}

	private BasicMeasures basic = new BasicMeasures();
	private Haralick haralick = new Haralick();
	private LocalBinaryPattern lbp = new LocalBinaryPattern();
	private PatternSpectrum ps = new PatternSpectrum();
	private SZMfeatures szm = new SZMfeatures();
	private ShapeIndexesComputer sic = new ShapeIndexesComputer();

	/**
	 * Fills one table row per region from the patch list, in label order, with fixed columns
	 * followed by the feature blocks of each unit.
	 */
	private FichierTabule ComputeFeatures(final UnionFindCcl ccl, final List<BufferedImage> images, final boolean nuclei, final int nbCPU) throws IOException {

		final int[] minx = ccl.minx();
		final int[] maxx = ccl.maxx();
		final int[] miny = ccl.miny();
		final int[] maxy = ccl.maxy();

		final int nbPS = ps.Features().length;
		final int nbLBP = lbp.Features().length;
		final int nbHaralick = haralick.Features().length;
		final int nbSZM = szm.Features().length;
		final int nbSI = sic.Features().length;

		// Allocating FeatureFile
		int[] types = new int[23 + nbPS + nbLBP + nbHaralick + nbSZM + (nuclei ? nbSI : 0)];
		// Layout: 23 fixed columns, then PS, LBP, Haralick, SZM and, for nuclei only, shape
		// indexes; with nbPS = 5 and nbLBP = 10, PS fills 23 to 27 and LBP 28 to 37.
		Arrays.fill(types, FichierTabule.DOUBLE);
		Arrays.fill(types, 0, 5, FichierTabule.INTEGER);
		types[7] = FichierTabule.INTEGER;
		Arrays.fill(types, 12, 23, FichierTabule.INTEGER);

		// One row per component; row r belongs to label r+1.
		FichierTabule features = new FichierTabule(ccl.ConnectedComponentsNumber(), types, "");

		features.setColumnName(0, "Label");
		features.setColumnName(1, "MinX");
		features.setColumnName(2, "MinY");
		features.setColumnName(3, "MaxX");
		features.setColumnName(4, "MaxY");
		features.setColumnName(5, "CentroidX");
		features.setColumnName(6, "CentroidY");
		features.setColumnName(7, "Surface");
		features.setColumnName(8, "MeanIntensity");
		features.setColumnName(9, "VarianceIntensity");
		features.setColumnName(10, "SkewnessIntensity");
		features.setColumnName(11, "KurtosisIntensity");
		features.setColumnName(12, "Rank01");
		features.setColumnName(13, "Rank02.5");
		features.setColumnName(14, "Rank05");
		features.setColumnName(15, "Rank10");
		features.setColumnName(16, "Rank25");
		features.setColumnName(17, "Rank50");
		features.setColumnName(18, "Rank75");
		features.setColumnName(19, "Rank90");
		features.setColumnName(20, "Rank95");
		features.setColumnName(21, "Rank97.5");
		features.setColumnName(22, "Rank99");

		int pos = 23;
		String[] names = ps.FeaturesNames();

		for (int i = 0; i < nbPS; i++) {
			features.setColumnName(pos + i, names[i]);
		}

		pos += nbPS;
		names = lbp.FeaturesNames();

		for (int i = 0; i < nbLBP; i++) {
			features.setColumnName(pos + i, names[i]);
		}

		pos += nbLBP;
		names = haralick.FeaturesNames();

		for (int i = 0; i < nbHaralick; i++) {
			features.setColumnName(pos + i, names[i]);
		}

		pos += nbHaralick;
		names = szm.FeaturesNames();

		for (int i = 0; i < nbSZM; i++) {
			features.setColumnName(pos + i, names[i]);
		}

		if (nuclei) {
			pos += nbSZM;
			names = sic.FeaturesNames();

			for (int i = 0; i < nbSI; i++) {
				features.setColumnName(pos + i, names[i]);
			}
		}

		// Walk over images
		int nb = 1;

		// nb tracks the label of the current patch, starting at 1.
		for (final Iterator<BufferedImage> iter = images.iterator(); iter.hasNext();) {
			final BufferedImage image = iter.next();
			// An all-black patch gets no measurements; its row keeps its initial values, and nb
			// still advances so later rows stay aligned with labels.
			if (ImageTools.isBlack(image)) {
				nb++;
				continue;
			}
			// Positions of patches
			features.setValue(nb - 1, 0, nb);
			features.setValue(nb - 1, 1, minx[nb]);
			features.setValue(nb - 1, 2, miny[nb]);
			features.setValue(nb - 1, 3, maxx[nb]);
			features.setValue(nb - 1, 4, maxy[nb]);

			basic.Compute(image, true);
			// The patch-relative centroid is offset by the bounding-box corner of the region.
			features.setValue(nb - 1, 5, minx[nb] + basic.Centroid.X);
			features.setValue(nb - 1, 6, miny[nb] + basic.Centroid.Y);

			// Surface & intensity moments
			IF.Moments(image, 0);
			// Size is cast to int because column 7 is declared INTEGER.
			features.setValue(nb - 1, 7, (int) IF.Size());
			features.setValue(nb - 1, 8, IF.Average());
			features.setValue(nb - 1, 9, IF.Variance());
			features.setValue(nb - 1, 10, IF.Skewness());
			features.setValue(nb - 1, 11, IF.Kurtosis());

			// Intensity Ranks
			IF.Ranks(image, 0);
			// Rank columns are declared INTEGER, so each rank is truncated.
			features.setValue(nb - 1, 12, (int) IF.Rank01());
			features.setValue(nb - 1, 13, (int) IF.Rank025());
			features.setValue(nb - 1, 14, (int) IF.Rank05());
			features.setValue(nb - 1, 15, (int) IF.Rank10());
			features.setValue(nb - 1, 16, (int) IF.Rank25());
			features.setValue(nb - 1, 17, (int) IF.Rank50());
			features.setValue(nb - 1, 18, (int) IF.Rank75());
			features.setValue(nb - 1, 19, (int) IF.Rank90());
			features.setValue(nb - 1, 20, (int) IF.Rank95());
			features.setValue(nb - 1, 21, (int) IF.Rank975());
			features.setValue(nb - 1, 22, (int) IF.Rank99());

			// The offset restarts at the first feature column for each patch.
			pos = 23;

			// PS
			ps.Compute(image, null, ps.ForbiddenValue(), nbCPU);
			// Each unit's Features() is read right after its Compute and before the next unit
			// runs.
			double[] feat = ps.Features();

			for (int i = 0; i < feat.length; i++) {
				features.setValue(nb - 1, pos + i, feat[i]);
			}

			// LBP
			pos += nbPS;
			lbp.Compute(image, null, lbp.ForbiddenValue(), nbCPU);
			feat = lbp.Features();

			for (int i = 0; i < feat.length; i++) {
				features.setValue(nb - 1, pos + i, feat[i]);
			}

			// Haralick
			pos += nbLBP;
			haralick.Compute(image, (BufferedImage) null, haralick.ForbiddenValue(), nbCPU);
			feat = haralick.Features();

			for (int i = 0; i < feat.length; i++) {
				features.setValue(nb - 1, pos + i, feat[i]);
			}

			// SZM
			pos += nbHaralick;
			szm.Compute(image, null, szm.ForbiddenValue(), nbCPU);
			feat = szm.Features();

			for (int i = 0; i < feat.length; i++) {
				features.setValue(nb - 1, pos + i, feat[i]);
			}

			// SI
			if (nuclei) {
				// Shape indexes are written only for nuclei tables, matching the extra columns
				// allocated above.
				pos += nbSZM;
				sic.Compute(image, null, sic.ForbiddenValue(), nbCPU);
				feat = sic.Features();

				for (int i = 0; i < feat.length; i++) {
					features.setValue(nb - 1, pos + i, feat[i]);
				}

			}

			nb++;
		}

		return features;
	}

	/**
	 * Writes one row per input image, with its name and the largest nucleus label found, into
	 * Count.txt in segmentationdir.
	 */
	public void NucleiCount(final String inputdir, final String segmentationdir, final int nbCPU) throws Exception {
		log.StartNewLog(this, "./");

		// Read input directory
		File[] images = new File(inputdir).listFiles((dir, fileName) -> (fileName.charAt(0) != '.') && fileName.endsWith(".tif"));
		Arrays.sort(images);

		System.out.print(images.length + " image(s) found.");

		// Column 0 holds the image name and column 1 the count.
		int[] types = new int[] { FichierTabule.STRING, FichierTabule.INTEGER };

		FichierTabule count = new FichierTabule(images.length, types, "");
		count.setColumnName(0, "Name");
		count.setColumnName(1, "Count");

		// Walk over each image
		for (int im = 0; im < images.length; im++) {

			try {

				String imname = images[im].getName();
				String name = imname.substring(0, imname.indexOf(".tif"));

				count.setValue(im, 0, name);

				File file = new File(segmentationdir + "/" + name + " - Nuclei Basins.tif");

				// An image without a Nuclei Basins file counts as 0.
				if (file.exists()) {
					// Load nuclei segmentation
					BufferedImage nucseg = ImageIO.Read(segmentationdir + "/" + name + " - Nuclei Basins.tif");
					// The largest label equals the number of nuclei when labels run 1 to n without
					// gaps.
					count.setValue(im, 1, (int) IF.Maximum(nucseg));

					nucseg = null;
				} else {
					count.setValue(im, 1, 0);
				}

				name = null;
				imname = null;

			} catch (final Exception ex) {
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot cound nuclei in image " + images[im].getAbsolutePath());
			} catch (final Error e) {
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot cound nuclei in image " + images[im].getAbsolutePath());
			}
		}

		count.Write(segmentationdir + "/Count.txt", false);
		count.Kill();
		count = null;

		log.Stop();
	}

	/**
	 * Clears the intermediate files with fixed names and moves the final ones to per-image names,
	 * so the next image starts with an empty set of fixed-name files.
	 */
	private void Rename(final String name, final String output) {

		File f = new File(output + "/Intermediate - WhiteTopHat.png");
		if (f.exists()) {
			f.delete();
		}
		f = null;
		f = new File(output + "/Intermediate - AreaOpening.png");
		if (f.exists()) {
			f.delete();
		}
		f = null;
		f = new File(output + "/Intermediate - UltimateEroded.png");
		if (f.exists()) {
			f.delete();
		}
		f = null;
		f = new File(output + "/Watershed - Markers.png");
		if (f.exists()) {
			f.delete();
		}
		f = null;
		f = new File(output + "/Segmentation - ROI.png");
		if (f.exists()) {
			f.delete();
		}
		f = null;

		// The preview and basin files get per-image names, which SegmentCells, FeaturesExtraction
		// and NucleiCount read later.
		f = new File(output + "/Segmentation - Full Color.png");
		if (f.exists()) {
			f.renameTo(new File(output + "/" + name + " - Nuclei Segmentation.png"));
		}
		f = null;
		f = new File(output + "/Watershed - Basins.tif");
		if (f.exists()) {
			f.renameTo(new File(output + "/" + name + " - Nuclei Basins.tif"));
		}
		f = null;
	}
}
