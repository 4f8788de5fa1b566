/*
 * Runs a three-stage batch analysis of fluorescence image folders in which each image is a set of
 * TIFFs named by a base name plus "_DAPI", "_AF488_FITC" and "_AF555_Cy3" suffixes. Segment
 * writes, per image, a nuclear mask, marker masks, nucleus label basins and cell label basins into
 * a sibling " - Segmentation" folder. FeaturesExtraction reads those label images back and writes
 * per-object feature tables into " - Features". Statistics turns those tables into per-folder and
 * pooled counts of marker-positive objects. The stages exchange data only through files with fixed
 * name patterns, so they must run in that order. The filter objects and the two label holders ccl
 * and ccl2 are instance fields reused by every call, so labels imported for one image stay in them
 * until the next import.
 */
package softwares.ohsu.sears;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import displays.Colors;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import measures.BasicMeasures;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Dilate;
import morphology.StructuringElement;
import morphology.filters.AreaOpening;
import morphology.segmentation.Skiz;

import processing.filters.ContrastEqualizer;
import processing.thresholding.Binary;
import processing.thresholding.Huang;
import processing.thresholding.Li;
import processing.thresholding.Otsu;
import processing.thresholding.Renyi;

import segmentation.cells.DapiMM;

import utils.LogFile;
import utils.memory.Allocator;

public class BioPrinted {
	
	private Allocator allocator = Allocator.Instance();
	
	/**
	 * Set only by the constructor, which accepts 20 alone.
	 */
	private final int Magnification;
	
	private AreaOpening ao = new AreaOpening();
	private Binary binary = new Binary();
	private ContrastEqualizer equalizer = new ContrastEqualizer();
	
	/**
	 * Two nucleus segmenters, one at the magnification and one at half of it (10 for 20).
	 * CleanBlobs uses the half-scale labels to split or drop oversized full-scale blobs.
	 */
	private final DapiMM dapi;
	private final DapiMM dapihalf;
	private Dilate dilate = new Dilate();
	private FillHole fh = new FillHole();
	private Skiz skiz = new Skiz();
	/**
	 * ccl holds the full-scale nucleus labels in CleanBlobs and FeaturesExtraction and also serves
	 * FindMask's hole filling; ccl2 holds the half-scale labels in CleanBlobs.
	 */
	private UnionFindCcl ccl = new UnionFindCcl();
	private UnionFindCcl ccl2 = new UnionFindCcl();
	private Huang huang = new Huang();
	private Li li = new Li();
	private Otsu otsu = new Otsu();
	private Renyi renyi = new Renyi();
	
	/**
	 * The radius-2 disk dilates binary masks in FindMask; sem3 is the element the skiz uses in
	 * SegmentCells.
	 */
	private StructuringElement sedisk2 = new StructuringElement(new Object[]{2, StructuringElement.DISK});
	private StructuringElement sem3 = new StructuringElement(new Object[]{3, StructuringElement.MONTANARI});
	
	private LogFile log = new LogFile();

	private final ArrayFeatures AF = new ArrayFeatures();
	private final ImageFeatures IF = new ImageFeatures();
	
	/**
	 * 
	 * @param Magnification
	 */
	public BioPrinted(int Magnification){
		// Any magnification other than 20 throws, so the final dapi and dapihalf fields are only
		// ever built for 20.
		switch(Magnification){
		case 20:
			this.Magnification = Magnification;
			dapi = new DapiMM(Magnification, false);
			dapihalf = new DapiMM(Magnification/2, false);
			break;
		default:
			throw new IllegalArgumentException("Magnification not supported (yet).");
		}
	}
	
	
	/**
	 * Segmentation
	 * - Nuclei (mask & bassins)
	 * @param inputdir
	 * @throws Exception
	 */
	public void Segment(String inputdir, int nbCPU) throws Exception{
		// Excluding folders whose names contain the output suffixes keeps results of an earlier
		// run from being treated as input folders.
		File[] dirs = new File(inputdir).listFiles( file->{
			return file.isDirectory() && !file.getName().contains(" - Segmentation") && !file.getName().contains(" - Features");
		});
		// Sorting fixes the folder order, which the resume logic below depends on because it skips
		// every folder before the first match.
		Arrays.sort(dirs);
		// With an empty Segment_WaitFor every folder is processed. Otherwise folders are skipped
		// until one that holds a file whose name matches, ignoring case, and that folder (from
		// the matching image on) and all later ones are processed.
		final String waitFor = Segment_WaitFor;
		boolean work = waitFor.isEmpty();
		for (int d=0;d<dirs.length;d++) {
			if (!work) {
				String[] found = dirs[d].list((File dir, String fileName)->fileName.equalsIgnoreCase(waitFor));
				if (found!=null && found.length>0) {
					work = true;
				} else {
					continue;
				}
			}
			// Results for folder "X" go to "inputdir/X - Segmentation/", beside the input folder.
			Segment(dirs[d].getAbsolutePath(), inputdir+"/"+dirs[d].getName()+" - Segmentation/", nbCPU);	
			// Cleared after the first processed folder so every later folder is handled from its
			// first image; the first matching folder still uses the value to skip its images
			// before the match.
			Segment_WaitFor = "";
		}
		// Restores the caller's value, since the loop above cleared the field.
		Segment_WaitFor = waitFor;
		Arrays.fill(dirs, null);
		dirs = null;
	}
	
	
	/**
	 * Modes 
	 */
	public boolean TestMode = false;
	/**
	 * These flags switch the segmentation stages on or off; with TestMode set, the marker images
	 * are still read but no mask, nucleus or cell step runs.
	 */
	public boolean masksegment = true;
	public boolean markersegment = true;
	public boolean nucleisegment = true;
	public boolean cellsegment = true; 
	
	
	/**
	 * For reboot, skip first previous images
	 */
	public String Segment_WaitFor = "";
	/**
	 * For reboot and work on a unique image
	 */
	public boolean SingleWork = false;
	
	
	/**
	 * 
	 */
	public void Segment(String inputdir, String outputdir, int nbCPU) throws Exception{
		// A new log is started in the working directory on every call, once per folder when called
		// from the folder loop.
		log.StartNewLog(this, "./");
		File out = new File(outputdir);
		if (!out.exists()) out.mkdirs();
		out = null;
		// Only non-hidden files ending in "_DAPI.tif" are listed; each one defines the base name
		// used to locate that image's other channel files.
		File[] dapis = new File(inputdir).listFiles((File dir, String fileName)->{
			return fileName.charAt(0)!='.' && fileName.endsWith("_DAPI.tif");
		});
		
		boolean dirtybackground = false;
		int simplifytexture = 2;
		boolean equalize = false;	
		boolean fillholes = true;
		boolean DeleteOnTop = true;
		boolean roi100saver = false;
		
		// channels maps a marker index to the colour channel read from its BGR file: FITC (index
		// 2) uses channel 2 and Cy3 (index 1) uses channel 1.
		int AF647_Cy5_channel = 0;
		int AF555_Cy3_channel = 1;
		int AF488_FITC_channel = 2;
		int[] channels = new int[]{1,1,2};
		
		// Images are skipped until one whose file name equals Segment_WaitFor, ignoring case; that
		// image and all later ones are processed.
		boolean work = Segment_WaitFor.isEmpty();
		for (int i=0; i<dapis.length; i++){ 
			try {
				if (!work) {
					if (dapis[i].getName().equalsIgnoreCase(Segment_WaitFor)) {
						work = true;
					} else {
						continue;
					}
				}
				boolean keepworking = true;
				
				// For "A1_DAPI.tif" the base name is "A1".
				String name = dapis[i].getName().substring(0,dapis[i].getName().indexOf("_DAPI.tif"));
				BufferedImage nuclei = ImageIO.Read(dapis[i]);
				// A three-byte BGR DAPI image is reduced to its channel 0; other image types are
				// used unchanged.
				switch (nuclei.getType()) {
				case BufferedImage.TYPE_3BYTE_BGR:
					nuclei = ImageConverter.Channel(nuclei, 0);
					break;
				default: break;
				}
				
				if (masksegment && keepworking  && !TestMode) {
					// Level 2 with rate 0.75 places the threshold 75% of the way from the third to
					// the fourth sorted automatic threshold. An empty mask clears keepworking, so
					// every later stage is skipped for this image.
					keepworking &= FindMask(nuclei, -1, 2, 0.75, true, name, outputdir, "DAPI", "Nuclei Safety Mask", nbCPU);
				}
				
				/**
				 * Marker AF488_FITC segmentation
				 */
				if (markersegment && keepworking) {
					BufferedImage AF488 = ImageIO.Read(inputdir+"/"+name+"_AF488_FITC.tif");
					if (!TestMode) {
						// Level 3 with rate 0.5 thresholds at 1.5 times the highest automatic
						// threshold. The return value is ignored, so an empty marker mask does not
						// stop the later stages.
						FindMask(AF488, channels[AF488_FITC_channel], 3, 0.5, true, name, outputdir, "Marker AF488_FITC", "Marker AF488_FITC Segmentation", nbCPU);
					}
					AF488 = null;
				}
				if (markersegment && keepworking) {
					BufferedImage AF555 = ImageIO.Read(inputdir+"/"+name+"_AF555_Cy3.tif");
					if (!TestMode) {
						// Cy3 uses a threshold 5% of the way between the third and fourth sorted
						// thresholds, without contrast equalization.
						FindMask(AF555, channels[AF555_Cy3_channel], 2, 0.05, false, name, outputdir, "Marker AF555_Cy3", "Marker AF555_Cy3 Segmentation", nbCPU);
					}
					AF555 = null;
				}

				
				
				if (nucleisegment && keepworking && !TestMode){ 
					try {
						// Reads the safety mask FindMask wrote above, so masksegment must have run
						// for this image in this or an earlier call.
						BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/"+name+" - Nuclei Safety Mask.png"));
						BufferedImage nuc = ImageConverter.GrayToUShort(nuclei, true);
						// The segmenter writes files under generic names in outputdir, so Rename
						// must run right after each segmentation, before the half-scale run writes
						// the same names again.
						dapi.Segmentation(nuc, false, 2, false, true, true, false, mask, 100, outputdir, nbCPU);
						Rename(name, outputdir);
						dapihalf.Segmentation(nuc, false, 2, false, true, true, false, mask, 100, outputdir, nbCPU);
						Rename(name+"half", outputdir);
						mask = allocator.Release(mask);
						// CleanBlobs reads both renamed basin files; the half-scale files are
						// deleted only afterwards because CleanBlobs needs them.
						CleanBlobs(nuc, name, outputdir);
						Delete(name+"half", outputdir);
						nuc = allocator.Release(nuc);
					} catch(Exception ex) {
						ex.printStackTrace();
						log.addNewException(ex);
						log.addComment("Cannot segment nuclei in image "+name);
					}
				}
				
				if (cellsegment && keepworking && !TestMode) {
					try {
						SegmentCells(inputdir, outputdir, name, nbCPU);
					} catch(Exception ex) {
						ex.printStackTrace();
						log.addNewException(ex);
						log.addComment("Cannot segment cells in image "+name);
					}
				}
				
				allocator.ClearAll(true);
				// With SingleWork the JVM exits after the first processed image, which together
				// with Segment_WaitFor restricts a run to that one image.
				if (SingleWork) System.exit(0);
			} catch (Exception ex) {
				// Any failure for one image is logged and the loop continues with the next image.
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot process images: "+dapis[i].getAbsolutePath());
			}
		}
		
		log.Stop();
	}
	
	
	/**
	 * Segmentation des cellules sans marquage, via le smooth skiz
	 * @param inputdir
	 * @param outputdir
	 * @param name
	 * @param nbCPU
	 * @throws Exception
	 */
	public void SegmentCells(String inputdir, String outputdir, String name, int nbCPU) throws Exception {
		// Reads the nucleus basins after CleanBlobs has rewritten them.
		BufferedImage basins = ImageIO.Read(outputdir+"/"+name+" - Nuclei Basins.tif");
		int max = (int)IF.Maximum(basins);
		// With no nucleus label, the empty basins image is still written as the cell basins, so
		// FeaturesExtraction finds a cell label file for every image.
		if (max==0) {
			log.addComment("Cell segmentation impossible in image "+name+", no nuclei found.");
			ImageIO.Write(basins, outputdir+"/"+name+" - Cell Basins.tif", ImageIO.TIF);
			return;
		}
		// One radius per label from 0 to max, all set to 6, passed to the skiz along with sem3.
		float[] radii = new float[max+1];
		Arrays.fill(radii, 6);
		BufferedImage skizlabels = skiz.Filter(basins, sem3, true, radii, nbCPU);
		ImageIO.Write(skizlabels, outputdir+"/"+name+" - Cell Basins.tif", ImageIO.TIF);
		radii = null;
		// The DAPI channel is reread from the input folder so the outlines are drawn over the raw
		// nuclear image rather than over the equalized one.
		BufferedImage dapi = ImageConverter.Channel(ImageIO.Read(inputdir+"/"+name+"_DAPI.tif"), 0);
		BufferedImage dapirgb = ImageConverter.GrayToColor(dapi);
		ImageDrawer.Cells(dapirgb, ((DataBufferInt)skizlabels.getRaster().getDataBuffer()).getData(), Colors.RED, Colors.YELLOW);
		ImageIO.Write(dapirgb, outputdir+"/"+name+" - Cell Segmentation.png", ImageIO.PNG);
		dapi = null;
		dapirgb = allocator.Release(dapirgb);
		skizlabels = allocator.Release(skizlabels);
		basins = allocator.Release(basins);
		allocator.ClearAll(true);
	}
	
	
	/**
	 * Nuclei segmentation blobs cleaning
	 * @param nuclei
	 * @param name
	 * @param outputdir
	 * @throws IOException
	 */
	private void CleanBlobs(BufferedImage nuclei, String name, String outputdir) throws IOException {
		// Loads the full-scale basins that Rename gave the image's name.
		BufferedImage basins = ImageIO.Read(outputdir+"/"+name+" - Nuclei Basins.tif");
		final int width = basins.getWidth();
		// An all-zero basin image has nothing to clean, and its file is left unchanged.
		if (!ImageTools.isBlack(basins)) {
			ccl.ImportLabels(((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), basins.getWidth(), basins.getHeight());
			int[] labels = ccl.Labels1D();
			int[] sizes = ccl.Sizes();
			ccl.ComputeBoundingBoxes();
			final int minx[] = ccl.minx();
			final int miny[] = ccl.miny();
			final int maxx[] = ccl.maxx();
			final int maxy[] = ccl.maxy();
			BufferedImage rgb = ImageConverter.GrayToColor(nuclei);
			ImageDrawer.Cells(rgb, ccl.Labels1D(), Colors.RED, Colors.YELLOW);		
			
			BufferedImage basinshalf = ImageIO.Read(outputdir+"/"+name+"half - Nuclei Basins.tif");
			ccl2.ImportLabels(((DataBufferInt)basinshalf.getRaster().getDataBuffer()).getData(), basinshalf.getWidth(), basinshalf.getHeight());
			int[] labels2 = ccl2.Labels1D();
			int[] sizes2 = ccl2.Sizes();
			// threshold is 2.5 times the median blob size: with a median of 200 pixels, blobs of
			// 500 pixels or more are examined.
			AF.Ranks(ccl.Sizes(), 1, ccl.Sizes().length);
			final int threshold = (int)(2.5*AF.Rank50());
			int cc;
			int x, y, pos;
			int ex, ey;
			int sx, sy;
			// nb starts at the length of the sizes array, so labels given to split pieces are
			// numbered after every existing label and cannot collide with them.
			int nb = sizes.length;
			// lut is indexed by half-scale label: it first counts overlap pixels, then maps to new
			// labels, and is reset to zero after each blob so the next blob starts clean.
			int[] lut = allocator.newIntArray(ccl2.ConnectedComponentsNumber()+1);
			for (cc=1;cc<sizes.length;cc++) {
				if (threshold<=sizes[cc]) {
					sx = minx[cc];
					sy = miny[cc];
					ex = maxx[cc];
					ey = maxy[cc];
					List<Integer> list = new LinkedList<Integer>();
					// Scanning only the blob's bounding box, this collects the distinct half-scale
					// labels that overlap the blob and counts, for each one, how many of its
					// pixels fall inside it.
					for (y=sy; y<=ey; y++) {
						for (x=sx, pos = y*width + sx; x<=ex; x++, pos++) {
							if (labels[pos]==cc && labels2[pos]!=0) {
								if (!ListTools.isInList(list, labels2[pos])) list.add(labels2[pos]);
								lut[labels2[pos]]++;
							}
						}
					}
					// A large blob containing no half-scale nucleus is erased.
					if (list.isEmpty()) {
						for (y=sy; y<=ey; y++) {
							for (x=sx, pos = y*width + sx; x<=ex; x++, pos++) {
								if (labels[pos]==cc) {
									labels[pos] = 0;
								}
							}
						}
					} else {
						Iterator<Integer> iter = list.iterator();
						while (iter.hasNext()) {
							int num = iter.next();
							// A half-scale piece gets a new label only if all its pixels lie
							// inside the blob and it is itself below the threshold. Example: a
							// 900-pixel blob with threshold 500, piece 7 (300 pixels, all inside)
							// and piece 9 (400 pixels, 350 inside): 7 is relabeled and 9 maps to
							// 0.
							if (lut[num]==sizes2[num] && sizes2[num]<threshold) {
								// small half-scale blob fully inside: keep it under a new label
								nb++;
								lut[num] = nb;
							} else {
								// borders removal, then set zero instead
								lut[num] = 0;
							}
						}
						for (y=sy; y<=ey; y++) {
							for (x=sx, pos = y*width + sx; x<=ex; x++, pos++) {
								if (labels[pos]==cc) {
									// Blob pixels under a dropped piece or under no half-scale
									// label (lut[0] stays 0) become background; the rest take
									// their piece's new label.
									labels[pos] = lut[labels2[pos]];
								}
							}
						}
						iter = list.iterator();
						while (iter.hasNext()) {
							lut[iter.next()] = 0;
						}
						iter = null;
					}
					list.clear();
				}
			}
			lut = allocator.Release(lut);
			sizes2 = null;
			sizes = null;
			System.arraycopy(labels, 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, labels.length);
			// Relabels ccl from the edited image; the outline drawing below reads ccl.Labels1D().
			ccl.Label(basins, 0, true);
			System.arraycopy(labels, 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, labels.length);
			// Overwrites the nucleus basins file in place, so SegmentCells and FeaturesExtraction
			// read the cleaned labels.
			ImageIO.Write(basins, outputdir+"/"+name+" - Nuclei Basins.tif", ImageIO.TIF);
			ImageConverter.GrayToColor(nuclei, rgb);
			ImageDrawer.Cells(rgb, ccl.Labels1D(), Colors.RED, Colors.YELLOW);
			ImageIO.Write(rgb, outputdir+"/"+name+" - Nuclei Segmentation.png", ImageIO.PNG);
			labels2 = null;
			labels = null;
			basinshalf = null;
		}
		basins = null;
	}


	/**
	 * 
	 * @param name
	 */
	private void Delete(String name, String output) {
		// Removes the three named results of a run, used for the half-scale outputs once
		// CleanBlobs has consumed them.
		File f;
		f = new File(output+"/"+name+" - Nuclei Segmentation.png");
		if (f.exists()) f.delete();
		f = null;
		f = new File(output+"/"+name+" - Nuclei ROI.png");
		if (f.exists()) f.delete();
		f = null;
		f = new File(output+"/"+name+" - Nuclei Basins.tif");
		if (f.exists()) f.delete();
		f = null;
	}
	
	
	/**
	 * 
	 * @param name
	 */
	private void Rename(String name, String output) {
		File f;
		// Deletes the segmenter's intermediate images, then gives the colour overlay and basin
		// image the per-image names that later steps read.
		f = new File(output+"/Intermediate - WhiteTopHat.png");
		if (f.exists()) f.delete();
		f = null;
		f = new File(output+"/Intermediate - AreaOpening.png");
		if (f.exists()) f.delete();
		f = null;
		f = new File(output+"/Intermediate - UltimateEroded.png");
		if (f.exists()) f.delete();
		f = null;
		f = new File(output+"/Watershed - Markers.png");
		if (f.exists()) f.delete();
		f = null;
		f = new File(output+"/Segmentation - ROI.png");
		if (f.exists()) f.delete();
		f = null;
		
		f = new File(output+"/Segmentation - Full Color.png");
		if (f.exists()) f.renameTo(new File(output+"/"+name+" - Nuclei Segmentation.png"));
		f = null;	
		f = new File(output+"/Watershed - Basins.tif");
		if (f.exists()) f.renameTo(new File(output+"/"+name+" - Nuclei Basins.tif"));
		f = null;	
	}
	
	
	/**
	 * AOThreshold is the area-opening parameter, FHThreshold the hole-filling parameter, and
	 * ReadMask, when true, reloads the preprocessed image written by an earlier run instead of
	 * recomputing it.
	 */
	private int AOThreshold = 150;
	private int FHThreshold = 500;
	private boolean ReadMask = false;
	public boolean FindMask(BufferedImage image, int channel, int thresholdlevel, double thresholdrate, boolean CE, String name, String outputdir, String extce, String extout, int nbCPU) throws IOException{
		// thresholdlevel selects an entry of the four sorted thresholds, and thresholdrate must
		// stay below 1 so level 0 to 2 never reaches the next threshold.
		if (thresholdlevel<0 || 3<thresholdlevel) {
			throw new IllegalArgumentException("The threshold level value must be in range [0,3]");
		}
		if (thresholdrate<0 || 1<=thresholdrate) {
			throw new IllegalArgumentException("The threshold rate value must be in range [0,1[");
		}
		BufferedImage gray = null;
		// Converts the input to 8-bit gray; channel is used only for BGR images, which is why the
		// DAPI call passes -1.
		switch(image.getType()) {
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
		// The preprocessed image is saved as "name - extce CE.png" when equalized and as "name -
		// extce.png" otherwise.
		String cext = CE?" CE.png":".png";
		BufferedImage dapimp = null;
		if (ReadMask) {
			dapimp = ImageIO.Read(outputdir+"/"+name+" - "+extce+cext);
		} else {
			if (!CE) {
				dapimp = gray;
			} else {
				dapimp = equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
			}
		}
		if (!ReadMask) ImageIO.Write(dapimp, outputdir+"/"+name+" - "+extce+cext, ImageIO.PNG);
		gray = null;
		BufferedImage bin = ImageNew.Same(dapimp);
		// Predicted thresholds
		huang.Filter(dapimp, bin, nbCPU);
		li.Filter(dapimp, bin, nbCPU);
		otsu.Filter(dapimp, bin, nbCPU);
		renyi.Filter(dapimp, bin, nbCPU);
		int[] thres = new int[] {huang.getThreshold(0), li.getThreshold(0), otsu.getThreshold(0), renyi.getThreshold(0)};
		Arrays.sort(thres);
		final int threshold;
		// Example with sorted thresholds {80, 95, 110, 140}: level 2, rate 0.75 gives 110 +
		// (int)(0.75*30) = 132; level 3, rate 0.5 gives (int)(1.5*140) = 210, because level 3 has
		// no higher neighbour and scales the top value instead.
		if (thresholdlevel==3) {
			thresholdrate+=1;
			threshold = (int)(thresholdrate * thres[thresholdlevel]);
		} else {
			threshold = thres[thresholdlevel] + (int)(thresholdrate * (thres[thresholdlevel+1]-thres[thresholdlevel]));
		}
		// Binarization
		binary.Filter(dapimp, threshold, bin, nbCPU);
		// Post-processing
		dapimp = allocator.Release(dapimp);
		// Area opening writes binao, dilation by the radius-2 disk writes back into bin, and hole
		// filling of bin writes the final mask into binao again.
		BufferedImage binao = ao.Filter(bin, AOThreshold, true);
		dilate.Filter(binao, sedisk2, bin, nbCPU);
		fh.Fill(bin, ccl, FHThreshold, true, binao);
		bin = allocator.Release(bin);
		// The mask is written before the emptiness test, so an empty mask still exists on disk.
		ImageIO.Write(ImageConverter.GrayToBinary(binao), outputdir+"/"+name+" - "+extout+".png", ImageIO.PNG);
		if (ImageTools.isBlack(binao)) {
			binao = allocator.Release(binao);
			log.addComment("No nuclei found (empty mask) in image "+name+", for "+extce+" & "+extout);
			return false;
		} else {
			binao = allocator.Release(binao);
			return true;
		}
	}
	
	
	
	
	
	public void FeaturesExtraction(String inputdir, int nbCPU) throws Exception{
		// For each " - Segmentation" folder, path is the original image folder, and features go to
		// the matching " - Features" folder.
		File[] dirs = new File(inputdir).listFiles( file->{return file.isDirectory() && file.getName().contains(" - Segmentation");}); 
		for (int d = 0; d < dirs.length; d++) {
			String path = dirs[d].getAbsolutePath().substring(0, dirs[d].getAbsolutePath().indexOf(" - Segmentation"));
			FeaturesExtraction(path, path+" - Segmentation/", path+" - Features/", nbCPU);
		path = null;
		}
		Arrays.fill(dirs, null);
		dirs = null;
	}
	
	
	/**
	 * 	Features extraction
	 * @param inputdir
	 * @param segmentationdir
	 * @param featuresdir
	 * @throws Exception
	 */
	public void FeaturesExtraction(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception{
		// Starts a fresh log in the working directory for this folder.
		log.StartNewLog(this, "./");
		File resfile = new File(featuresdir);
		if (!resfile.exists()) resfile.mkdirs();
		resfile = null;
		
		File dapis[] = new File(inputdir).listFiles((File dir, String fileName)->{
			return fileName.charAt(0)!='.' && fileName.endsWith("_DAPI.tif");
		});
		
		System.out.println(dapis.length+" image(s) found in "+inputdir);
		
		UnionFindCcl cellccl = new UnionFindCcl();
		
		for (int d=0;d<dapis.length;d++) {
			String name = dapis[d].getName().substring(0, dapis[d].getName().indexOf("_DAPI.tif"));		
				
			BufferedImage nuclei = ImageIO.Read(segmentationdir+"/"+name+" - Nuclei Basins.tif");
			// Nucleus labels go into the shared ccl; nucleipos has one slot per label including
			// background 0.
			ccl.ImportLabels(((DataBufferInt)nuclei.getRaster().getDataBuffer()).getData(), nuclei.getWidth(), nuclei.getHeight());
			ccl.ComputeBoundingBoxes();
			int[] nuclabels = ccl.Labels1D();
			int[] nucsizes = ccl.Sizes();
			float[] nucleipos = new float[ccl.ConnectedComponentsNumber()+1];
			
			BufferedImage cells = ImageIO.Read(segmentationdir+"/"+name+" - Cell Basins.tif");
			cellccl.ImportLabels(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), cells.getWidth(), cells.getHeight());
			// Copies the file's label values over cellccl's labels so cell numbers match the skiz
			// output; the ring code below compares cell and nucleus numbers pixel by pixel.
			System.arraycopy(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
			cellccl.ComputeBoundingBoxes();
			int[] cellslabels = cellccl.Labels1D();
			int[] cellsizes = cellccl.Sizes();
			float[] cellspos = new float[cellccl.ConnectedComponentsNumber()+1];	
			float[] ringspos = new float[cellccl.ConnectedComponentsNumber()+1];	
			
			// The mask patches depend only on the labels, so they are built once per image and
			// reused for both markers.
			List<BufferedImage> nucleimasklist = SeparateNucleiCells(ccl, nuclei);
			List<BufferedImage> cellsmasklist = SeparateNucleiCells(cellccl, cells);
			List<BufferedImage> cellsminusnucleimasklist = SeparateCellsMinusNuclei(ccl, cellccl, cells);
			BufferedImage staining;
			FichierTabule nucfeatures;
			FichierTabule cellminusnucleifeatures;
			FichierTabule cellfeatures;
			
			// For marker m, types[m] selects the table written: Cy3 gives a Nuclei table and FITC
			// a Ring table; channels gives the colour channel of each raw marker file.
			String[] rawmarkers = new String[]{"AF555_Cy3", "AF488_FITC"};
			String[] markers = new String[]{"AF555_Cy3", "AF488_FITC"};
			String[] types = {"Nuclei", "Ring"};
			int[] channels = new int[]{1,2};
			for (int m=0;m<markers.length;m++) {
				/**
				 * Reading positivity mask
				 * Positivity
				 */
				try {
					BufferedImage impos = ImageConverter.BinaryToGray(ImageIO.Read(segmentationdir+"/"+name+" - Marker "+markers[m]+" Segmentation.png"));
					byte bbpos[] = ((DataBufferByte)impos.getRaster().getDataBuffer()).getData();
					//NUCLEI
					Arrays.fill(nucleipos, 0);
					// Each nucleus gets the fraction of its pixels that are set in the marker
					// mask: 120 marked pixels in a 200-pixel nucleus give 0.6.
					for (int i=0;i<bbpos.length;i++) {
						if (bbpos[i]!=0) nucleipos[ nuclabels[i] ]++;
					}
					for (int i=0;i<nucleipos.length;i++) {
						nucleipos[i] /= nucsizes[i];
					}	
					//CELLS
					Arrays.fill(cellspos, 0);
					for (int i=0;i<bbpos.length;i++) {
						if (bbpos[i]!=0) cellspos[ cellslabels[i] ]++;
					}
					for (int i=0;i<cellspos.length;i++) {
						cellspos[i] /= cellsizes[i];
					}
					//RING
					Arrays.fill(ringspos, 0);
					// A ring pixel lies inside a cell but under a different nucleus number,
					// including nucleus 0 outside every nucleus.
					for (int i=0;i<bbpos.length;i++) {
						if (bbpos[i]!=0) 
							if (cellslabels[i]!=0 && cellslabels[i]!=nuclabels[i])
								ringspos[ cellslabels[i] ]++;
					}
					// Ring area is the cell size minus the size of the nucleus with the same
					// number; a zero ring area gives a fraction of 0 instead of dividing by zero.
					for (int i=0;i<cellspos.length;i++) {
						if (cellsizes[i]-nucsizes[i]==0) {
							ringspos[i] = 0;
						} else {
							ringspos[i] /= (cellsizes[i]-nucsizes[i]);
						}
					}
					bbpos = null;
					// The raw marker image is reread and reduced to its channel so the intensity
					// features use the unthresholded staining.
					staining = ImageConverter.Channel(ImageIO.Read(inputdir+"/"+name+"_"+rawmarkers[m]+".tif"), channels[m]);
					List<BufferedImage> nucleilist = SeparateNucleiCells(ccl, staining);
					List<BufferedImage> cellslist = SeparateNucleiCells(cellccl, staining);
					List<BufferedImage> cellsminusnucleilist = SeparateCellsMinusNuclei(ccl, cellccl, staining);
					
					switch(types[m]) {
					case "Nuclei":
						nucfeatures = ComputeFeatures(ccl, nucleilist, nucleimasklist, nucleipos);
						nucfeatures.Write(featuresdir+"/"+name+" - "+rawmarkers[m]+" - Nuclei.txt", false);
						nucfeatures = null;
						break;
					case "Cells":
						cellfeatures = ComputeFeatures(cellccl, cellslist, cellsmasklist, cellspos);
						cellfeatures.Write(featuresdir+"/"+name+" - "+rawmarkers[m]+" - Cells.txt", false);
						cellfeatures = null;
						break;
					case "Ring":
						cellminusnucleifeatures = ComputeFeatures(cellccl, cellsminusnucleilist, cellsminusnucleimasklist, ringspos);
						cellminusnucleifeatures.Write(featuresdir+"/"+name+" - "+rawmarkers[m]+" - Ring.txt", false);
						cellminusnucleifeatures = null;
						break;
					default:
						throw new UnsupportedOperationException("Unknown type.");
					}

					nucleilist.clear();
					cellslist.clear();
					cellsminusnucleilist.clear();
					cellsminusnucleilist = null;
					cellslist = null;
					nucleilist = null;
					staining = null;
				} catch (Exception ex) {
					ex.printStackTrace();
					log.addNewException(ex);
					log.addComment("Cannot extract features from image "+inputdir+"/"+name);
				} catch (Error e) {
					e.printStackTrace();
					log.addNewError(e);
					log.addComment("Cannot extract features from image "+inputdir+"/"+name);
				}
			}
	
			nucleimasklist.clear();
			cellsmasklist.clear();
			cellsminusnucleimasklist.clear();
			cellsminusnucleimasklist = null;
			cellsmasklist = null;
			nucleimasklist = null;
			
			rawmarkers = null;
			markers = null;
			
			nuclei = null;
			cells = null;
		}
		log.Stop();
	}


	/**
	 * 
	 * @param ccl
	 * @param staining
	 * @return
	 */
	private List<BufferedImage> SeparateNucleiCells(UnionFindCcl ccl, BufferedImage staining) {	
		// One patch per label from 1 to the component count, in label order, so list position i-1
		// holds label i; ComputeFeatures relies on this to match rows.
		List<BufferedImage> images = new ArrayList<BufferedImage>(ccl.ConnectedComponentsNumber()+13);
		final int width = staining.getWidth(), height = staining.getHeight();
		final int margin = 1;
		final int labels[] = ccl.Labels1D();
		final int minx[] = ccl.minx();
		final int maxx[] = ccl.maxx();
		final int miny[] = ccl.miny();
		final int maxy[] = ccl.maxy();
		//Go
		for (int i=1;i<=ccl.ConnectedComponentsNumber();i++) {
			// The bounding box is widened by a one-pixel margin and clamped to the image edges.
			int sx = minx[i]-margin<0?0:minx[i]-margin;
			int sy = miny[i]-margin<0?0:miny[i]-margin;
			int ex = width<=maxx[i]+margin?width-1:maxx[i]+margin;
			int ey = height<=maxy[i]+margin?height-1:maxy[i]+margin;
			BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
			// Int-buffer patches are handled as TYPE_CUSTOM and 8-bit stainings as TYPE_BYTE_GRAY;
			// pixels not belonging to label i are set to 0, leaving only that object.
			switch (patch.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				int[] ibpatch = ((DataBufferInt)patch.getRaster().getDataBuffer()).getData();
				for (int x,y=sy, p=0, pos; y<=ey; y++) {
					for (x=sx, pos=sx+y*width; x<=ex; x++, p++, pos++) {
						if (labels[pos]!=i) {
							ibpatch[p] = 0;
						}
					}
				}
				ibpatch = null;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] bbpatch = ((DataBufferByte)patch.getRaster().getDataBuffer()).getData();
				for (int x,y=sy, p=0, pos; y<=ey; y++) {
					for (x=sx, pos=sx+y*width; x<=ex; x++, p++, pos++) {
						if (labels[pos]!=i) {
							bbpatch[p] = 0;
						}
					}
				}
				bbpatch = null;
				break;
			default:
				throw new IllegalArgumentException("");
			}
			// Each patch is padded by 2 pixels in width and height with zeros.
			patch = ImageOperations.Padding(patch, patch.getWidth()+2, patch.getHeight()+2, 0);
			images.add(patch);
			patch = null;
		}
		return images;
	}
	


	/**
	 * 
	 * @param nucccl
	 * @param cellccl
	 * @param staining
	 * @return
	 * @throws IOException
	 */
	private List<BufferedImage> SeparateCellsMinusNuclei(UnionFindCcl nucccl, UnionFindCcl cellccl, BufferedImage staining) throws IOException {	
		// The count used here and in the loop comes from the field ccl, which in
		// FeaturesExtraction holds the nuclei, while the bounding boxes come from cellccl.
		List<BufferedImage> images = new ArrayList<BufferedImage>(ccl.ConnectedComponentsNumber()+13);
		final int width = staining.getWidth(), height = staining.getHeight();
		final int margin = 1;
		final int minx[] = cellccl.minx();
		final int maxx[] = cellccl.maxx();
		final int miny[] = cellccl.miny();
		final int maxy[] = cellccl.maxy();
		// The cell labels are cloned so cellccl is not changed; with an element-wise difference, a
		// pixel keeps number i only where the nucleus label there is 0, so the cell's own nucleus
		// drops out.
		final int[] celllabels = cellccl.Labels1D().clone();
		ArrayArithmetic.Subtract(celllabels, nucccl.Labels1D(), celllabels, 0, 0);
		
		for (int i=1;i<=ccl.ConnectedComponentsNumber();i++) {
			int sx = minx[i]-margin<0?0:minx[i]-margin;
			int sy = miny[i]-margin<0?0:miny[i]-margin;
			int ex = width<=maxx[i]+margin?width-1:maxx[i]+margin;
			int ey = height<=maxy[i]+margin?height-1:maxy[i]+margin;
			BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
			switch (patch.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				int[] ibpatch = ((DataBufferInt)patch.getRaster().getDataBuffer()).getData();
				for (int x,y=sy, p=0, pos; y<=ey; y++) {
					for (x=sx, pos=sx+y*width; x<=ex; x++, p++, pos++) {
						if (celllabels[pos]!=i) {
							ibpatch[p] = 0;
						}
					}
				}
				ibpatch = null;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] bbpatch = ((DataBufferByte)patch.getRaster().getDataBuffer()).getData();
				for (int x,y=sy, p=0, pos; y<=ey; y++) {
					for (x=sx, pos=sx+y*width; x<=ex; x++, p++, pos++) {
						if (celllabels[pos]!=i) {
							bbpatch[p] = 0;
						}
					}
				}
				bbpatch = null;
				break;
			default:
				throw new IllegalArgumentException("");
			}
			patch = ImageOperations.Padding(patch, patch.getWidth()+2, patch.getHeight()+2, 0);
			images.add(patch);
			patch = null;
		}

		return images;
	}
	

	private BasicMeasures basic = new BasicMeasures();
	/**
	 * Features extraction
	 * @param images
	 * @return
	 */
	private FichierTabule ComputeFeatures(UnionFindCcl ccl, List<BufferedImage> images, List<BufferedImage> masks, float[] overlap) {
		final int minx[] = ccl.minx();
		final int maxx[] = ccl.maxx();
		final int miny[] = ccl.miny();
		final int maxy[] = ccl.maxy();
		
		// Columns 0 to 4 and 9 are integers, column 7 is a string, and the rest are doubles.
		int[] types = new int[15];
		Arrays.fill(types, FichierTabule.DOUBLE);
		Arrays.fill(types, 0, 5, FichierTabule.INTEGER);
		types[7] = FichierTabule.STRING;
		types[9] = FichierTabule.INTEGER;
		// Row nb holds label nb starting at 1, so row 0 is not filled by the loop.
		FichierTabule features = new FichierTabule(1+ccl.ConnectedComponentsNumber(), types, "");
		features.setColumnName(0, "Label");
		features.setColumnName(1, "MinX");
		features.setColumnName(2, "MinY");
		features.setColumnName(3, "MaxX");
		features.setColumnName(4, "MaxY");
		features.setColumnName(5, "CentroidX");
		features.setColumnName(6, "CentroidY");
		features.setColumnName(7, "Positive");
		features.setColumnName(8, "Overlap");
		features.setColumnName(9, "Area");
		features.setColumnName(10, "MeanIntensity");
		features.setColumnName(11, "NormalizedMeanIntensity");
		features.setColumnName(12, "VarianceIntensity");
		features.setColumnName(13, "SkewnessIntensity");
		features.setColumnName(14, "KurtosisIntensity");
		
		// Compute features
		int nb = 1;
		Iterator<BufferedImage> imiter = images.iterator();
		Iterator<BufferedImage> maskiter = masks.iterator();
		while (imiter.hasNext()) {
			BufferedImage image  = imiter.next();
			BufferedImage mask = maskiter.next();
			
			
			/**
			 * 
			 * EXTRACTING MASK
			 * 
			 */
			BufferedImage maskcell = ImageNew.Same(image);
			// maskcell is 1 wherever the object mask is nonzero and 0 elsewhere, restricting the
			// moments to the object's pixels.
			ImageComparator.Compare(mask, "!=", 0, 1, 0, maskcell);
			
			
			features.setValue(nb, 0, nb);		
			features.setValue(nb, 1, minx[nb]);
			features.setValue(nb, 2, miny[nb]);
			features.setValue(nb, 3, maxx[nb]);
			features.setValue(nb, 4, maxy[nb]);
			features.setValue(nb, 8, overlap[nb]);
			// For an all-zero patch only the box, the overlap and "-" are written; the intensity
			// columns keep their defaults.
			if (ImageTools.isBlack(image)) {
				features.setValue(nb, 7, "-");
				nb++;
				continue;
			}
			basic.Compute(image, true);
			// The centroid is computed within the patch and shifted by the box minimum to give
			// image coordinates.
			features.setValue(nb, 5, minx[nb] + basic.Centroid.X);
			features.setValue(nb, 6, miny[nb] + basic.Centroid.Y);
			IF.Moments(image, maskcell);
			features.setValue(nb, 9, (int)IF.Size());
			features.setValue(nb, 10, IF.Average());
			features.setValue(nb, 11, IF.Average());
			features.setValue(nb, 12, IF.Variance());
			features.setValue(nb, 13, IF.Skewness());
			features.setValue(nb, 14, IF.Kurtosis());
			// An object is "+" when at least half its pixels are marker-positive: an overlap of
			// 0.6 gives "+", 0.4 gives "-".
			features.setValue(nb, 7, 0.5f<=overlap[nb]?"+":"-");
			nb++;
			maskcell = null;
			mask = null;
			image = null;
		}
		imiter = null;
		//Normalized
		double[] means = features.getColumnDouble(11);
		double minmean = Double.MAX_VALUE;
		for (int i=1; i<means.length; i++) {
			if (features.getValueString(i, 7).equals("+")) {
				if (means[i]<minmean) minmean = means[i];
			}
		}
		ArrayArithmetic.Divide(means, minmean, means);
		means = null;
		
		return features;
	}
 
	
	
	
	public void Statistics(String inputdir, int nbCPU) throws Exception{
		// Each " - Features" folder first gets its own Statistics.txt, which is then read back for
		// the pooled table.
		File[] dirs = new File(inputdir).listFiles( file->{return file.isDirectory() && file.getName().contains(" - Features");});
		Arrays.sort(dirs);
		
		FichierTabule files[] = new FichierTabule[dirs.length];
		int nbrow = 0;
		for (int d = 0; d<dirs.length; d++) {
			//compute images stats
			Statistics(dirs[d].getAbsolutePath());
			//Read images stats
			files[d] = new FichierTabule(dirs[d].getAbsolutePath()+"/Statistics.txt", true);
			// Height()-1 leaves out the Total row each per-folder table ends with.
			nbrow+=files[d].Height()-1;
		}
		
		/**
		 * Summary table
		 */
		String[] markers = new String[]{"AF647_Cy5", "AF555_Cy3", "AF488_FITC"};
		String[] names = new String[]{"Images",
				"Nuclei/Cells #",
				markers[0]+"+ #", markers[0]+"+ %",
				markers[1]+"+ #", markers[1]+"+ %",
				markers[2]+"+ #", markers[2]+"+ %",
				markers[0]+" & "+markers[1]+"+ #", markers[0]+" & "+markers[1]+"+ %",
				markers[0]+" & "+markers[2]+"+ #", markers[0]+" & "+markers[2]+"+ %",
				markers[1]+" & "+markers[2]+"+ #", markers[1]+" & "+markers[2]+"+ %",
				"% FITC+ also Cy5+ %", "% Cy3+ also Cy5+"};
		int[] coltypes = new int[names.length];
		Arrays.fill(coltypes, FichierTabule.DOUBLE);
		coltypes[0] = FichierTabule.STRING;
		coltypes[1] = FichierTabule.INTEGER;
		// Count columns sit at even indices 2 to 12 and their percentages at the odd index that
		// follows; the last two columns are ratios.
		for (int i=2; i<coltypes.length-2; i+=2) coltypes[i] = FichierTabule.INTEGER;
		FichierTabule results = new FichierTabule(nbrow+1, coltypes, "");
		results.setColumnsNames(names);
		
		int row = 0;
		for (int d = 0; d<dirs.length; d++) {
			String dirname = dirs[d].getName().replace(" - Features", "");
			for (int i=0; i<files[d].Height()-1; i++, row++) {
				FichierTabuleTools.CopyInstance(files[d], i, results, row);
				// Row labels become "folder/image" so images from different folders stay distinct.
				results.setValue(row, 0, dirname+"/"+results.getValueString(row, 0));	//prepending dirname				
			}		
		}
		// Guards that the copied rows exactly fill the rows reserved before the Total row.
		if (row!=nbrow) {
			throw new Error("Souci");
		}
		
		//Computing totals
		results.setValue(nbrow, 0, "Total");
		// Pooled totals add the folders' Total rows: totals of 300 and 200 objects with 60 and 40
		// Cy3+ give 100 of 500, i.e. 20%.
		int sum = 0; 
		for (int f = 0; f<files.length; f++) {			
			sum += files[f].getValueInt(files[f].Height()-1, 1);
		}		
		results.setValue(nbrow, 1, sum);
		for (int i=2; i<coltypes.length-2; i+=2) {
			int count = 0;
			for (int f = 0; f<files.length; f++) {				
				count+= files[f].getValueInt(files[f].Height()-1, i);
			}			
			results.setValue(nbrow, i, count);
			results.setValue(nbrow, i+1, ((double)count)/sum * 100);
		}
		// Column 14 is the share of FITC+ objects also Cy5+ (column 10 over column 6); column 15
		// is the share of Cy3+ also Cy5+ (column 8 over column 4).
		results.setValue(nbrow, 14, (double)results.getValueInt(nbrow, 10)/results.getValueInt(nbrow, 6)*100);//proba FITC positif aussi Cy5positif
		results.setValue(nbrow, 15, (double)results.getValueInt(nbrow, 8)/results.getValueInt(nbrow, 4)*100);//proba Cy3 positif aussi Cy5positif
		results.Write(inputdir+"/Statistics.txt", false);
		
		for (int f = 0; f<files.length; f++) {
			files[f].Kill();
		}
		Arrays.fill(files, null);
		files = null;
		Arrays.fill(dirs, null);
		dirs = null;
	}
	
	
	private void Statistics(String inputdir) throws Exception{
		String[] markers = new String[]{"AF647_Cy5", "AF555_Cy3", "AF488_FITC"};
		String[] type = new String[]{"Nuclei", "Ring", "Ring"};
		// Only the Cy5 tables are listed; each one names an image whose Cy3 and FITC tables are
		// found by path substitution below.
		File[] files = new File(inputdir).listFiles( (File dir, String name)->{ 
			return name.charAt(0)!='.' && !name.contains("DS_Store") && name.contains(markers[0]) && name.endsWith(".txt");
		});
		Arrays.sort(files);
		
		//Creation de la table
		String[] names = new String[]{"Images",
				"Nuclei/Cells #",
				markers[0]+"+ #", markers[0]+"+ %",
				markers[1]+"+ #", markers[1]+"+ %",
				markers[2]+"+ #", markers[2]+"+ %",
				markers[0]+" & "+markers[1]+"+ #", markers[0]+" & "+markers[1]+"+ %",
				markers[0]+" & "+markers[2]+"+ #", markers[0]+" & "+markers[2]+"+ %",
				markers[1]+" & "+markers[2]+"+ #", markers[1]+" & "+markers[2]+"+ %",
				"% FITC+ also Cy5+", "% Cy3+ also Cy5+"};
		int[] coltypes = new int[names.length];
		Arrays.fill(coltypes, FichierTabule.DOUBLE);
		coltypes[0] = FichierTabule.STRING;
		coltypes[1] = FichierTabule.INTEGER;
		for (int i=2; i<coltypes.length-2; i+=2) coltypes[i] = FichierTabule.INTEGER;
		FichierTabule results = new FichierTabule(files.length+1, coltypes, "");
		results.setColumnsNames(names);
		//Remplissage de la table
		for (int f = 0; f<files.length; f++) {
			// "X - AF647_Cy5 - Nuclei.txt" gives the row name "X".
			results.setValue(f, 0, files[f].getName().replace(" - "+markers[0]+" - Nuclei.txt", ""));
			FichierTabule f0 = new FichierTabule(files[f].getAbsolutePath(), true);
			// Positive objects are the rows whose column 7 holds "+"; the percentage is over all
			// rows of the table.
			f0.SelectWhere(7, FichierTabule.Equal, "+");
			results.setValue(f, 2, f0.nbSelected());
			results.setValue(f, 3, ((double)f0.nbSelected())/f0.Height()*100);
			// "X - AF647_Cy5 - Nuclei.txt" becomes "X - AF555_Cy3 - Ring.txt" here and "X -
			// AF488_FITC - Ring.txt" below.
			FichierTabule f1 = new FichierTabule(files[f].getAbsolutePath().replace(markers[0], markers[1]).replace(type[0], type[1]), true);
			f1.SelectWhere(7, FichierTabule.Equal, "+");
			results.setValue(f, 4, f1.nbSelected());
			results.setValue(f, 5, ((double)f1.nbSelected())/f1.Height()*100);
			FichierTabule f2 = new FichierTabule(files[f].getAbsolutePath().replace(markers[0], markers[2]).replace(type[0], type[1]), true);
			f2.SelectWhere(7, FichierTabule.Equal, "+");
			results.setValue(f, 6, f2.nbSelected());
			results.setValue(f, 7, ((double)f2.nbSelected())/f2.Height()*100);
			results.setValue(f, 1, f0.Height());
			//Computing logical And
			FichierTabule concat = new FichierTabule(f0.Height(), new int[]{FichierTabule.STRING,FichierTabule.STRING,FichierTabule.STRING}, "");
			concat.setColumn(0, f0.getColumnString(7));
			concat.setColumn(1, f1.getColumnString(7));
			concat.setColumn(2, f2.getColumnString(7));
			// Selecting rows that are "+" in column 0 and then "+" in column 1 counts objects
			// positive for both Cy5 and Cy3.
			concat.SelectWhere(0, FichierTabule.Equal, "+");
			concat.SelectFromSelectionWhere(1, FichierTabule.Equal, "+");
			results.setValue(f, 8, concat.nbSelected());
			results.setValue(f, 9, ((double)concat.nbSelected()/concat.Height()*100));
			// The share of Cy3+ objects that are also Cy5+; it divides by zero when no object is
			// Cy3+.
			results.setValue(f, 15, ((double)concat.nbSelected()/f1.nbSelected())*100);
			concat.SelectWhere(0, FichierTabule.Equal, "+");
			concat.SelectFromSelectionWhere(2, FichierTabule.Equal, "+");
			results.setValue(f, 10, concat.nbSelected());
			results.setValue(f, 11, ((double)concat.nbSelected()/concat.Height()*100));
			results.setValue(f, 14, ((double)concat.nbSelected()/f2.nbSelected())*100);
			concat.SelectWhere(1, FichierTabule.Equal, "+");
			concat.SelectFromSelectionWhere(2, FichierTabule.Equal, "+");
			results.setValue(f, 12, concat.nbSelected());
			results.setValue(f, 13, ((double)concat.nbSelected()/concat.Height()*100));
			
			f0.Kill();
			f1.Kill();
			f2.Kill();
			concat.Kill();
			concat = null;
			f2 = null;
			f1 = null;
			f0 = null;
		}
		//Computing totals
		int total = results.Height()-1;
		results.setValue(total, 0, "Total");
		// Sums the object counts of the per-image rows; each count column is summed the same way,
		// and its percentage is that sum over the total object count.
		int sum = (int)AF.Integral(results.getColumnInt(1), 0, total); 
		results.setValue(total, 1, sum);
		for (int i=2; i<coltypes.length-2; i+=2) {
			int count = (int)AF.Integral(results.getColumnInt(i), 0, results.Height()-1);
			results.setValue(total, i, count);
			results.setValue(total, i+1, ((double)count)/sum * 100);
		}
		results.setValue(total, 14, (double)results.getValueInt(total, 10)/results.getValueInt(total, 6)*100);//FITC positif aussi Cy5positif
		results.setValue(total, 15, (double)results.getValueInt(total, 8)/results.getValueInt(total, 4)*100);//Cy3 positif aussi Cy5positif
		results.Write(inputdir+"/Statistics.txt", false);
		results.Kill();
		results = null;
	}
	
	
	/**
	 * Renames the channel files in each subfolder to the suffixes Segment expects, for example
	 * "S1c1.tif" to "S1_DAPI.tif" and "S1c2.tif" to "S1_AF488_FITC.tif".
	 */
	public void Rename(String inputdir){
		File[] dirs = new File(inputdir).listFiles( file->{return file.isDirectory();});
		for (int d = 0; d < dirs.length; d++) {
			FilesFolders.ReplaceInName(dirs[d], "c1.tif", "_DAPI.tif");
			FilesFolders.ReplaceInName(dirs[d], "c2.tif", "_AF488_FITC.tif");
			FilesFolders.ReplaceInName(dirs[d], "c3.tif", "_AF555_Cy3.tif");
			FilesFolders.ReplaceInName(dirs[d], "c4.tif", "_AF647_Cy5.tif");
		}
		Arrays.fill(dirs, null);
		dirs = null;
	}
	
	
}
