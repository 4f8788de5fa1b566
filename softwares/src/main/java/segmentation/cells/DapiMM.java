/*
 * Segments nuclei in a 16-bit gray image: a white top-hat removes the background, an opening and
 * an area opening keep bright blobs, ultimate-erosion seeds and background rings become markers,
 * and a marker-controlled watershed on a Sobel gradient gives one labelled basin per nucleus.
 * Segmentation drives the whole chain and calls the helpers MergeMarkers, MergeMediumCCs,
 * Roi100saver, DeleteOnTop and MergeSmallCCs, which rewrite integer label rasters in place. Most
 * of them go through the shared union-find labeller ccl, so its labels, sizes and bounding boxes
 * must come from the latest Label call on the image being edited. The results are an integer basin
 * image, a ROI image where NUCLEI marks basin pixels and ROI100 marks foreground outside any
 * basin, and a color overlay drawn by Paint. Images are written to disk only when a result folder
 * is given.
 */
package segmentation.cells;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayConverter;

import displays.Colors;
import displays.Display;

import images.ImageArithmetic;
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
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;
import lists.Queue;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Dilate;
import morphology.Open;
import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.adaptive.DilateConstrained;
import morphology.filters.AreaClosing;
import morphology.filters.AreaOpening;
import morphology.residues.UltimateErode;
import morphology.residues.UltimateErode2;
import morphology.segmentation.SkizGeodesic;
import morphology.segmentation.watershed.Watershed;

import processing.filters.ContrastEqualizer;
import processing.filters.DynamicExpansion;
import processing.filters.Invert;
import processing.filters.gradients.Sobel;
import processing.thresholding.Binary;

import utils.memory.Allocator;

/**
 * Holds the operators and tuning values for one magnification; the constructor fixes the top-hat
 * size and the area-opening size, and ccl and watershed keep the results of their last call, which
 * later steps read back.
 */
public class DapiMM {


	
	/**
	 * Gray levels of the ROI image: NUCLEI for pixels inside a final basin and ROI100 for
	 * foreground left outside basins; Paint switches on the same two values.
	 */
	public final static int ROI75 = 100;
	public final static int ROI100 = 200;
	public final static int NUCLEI = 255;
	
	private AreaOpening areaop = new AreaOpening();
	private AreaClosing areacl = new AreaClosing();
	private Binary binary = new Binary();
	private ContrastEqualizer equalizer = new ContrastEqualizer();
	private Dilate dilate = new Dilate();
	private DilateConstrained dilconst = new DilateConstrained();
	private DynamicExpansion de = new DynamicExpansion();
	private FillHole fh = new FillHole();
	private Invert invert = new Invert();
	private Open open = new Open();
	private SkizGeodesic skiz = new SkizGeodesic();
	private Sobel sobel = new Sobel();
	private UltimateErode ue = new UltimateErode();
	private UltimateErode2 ue2 = new UltimateErode2(StructuringElement.HEXAGON);
	private UnionFindCcl ccl = new UnionFindCcl();
	private Watershed watershed = new Watershed();
	private WhiteTopHat wth = new WhiteTopHat();
	
	private final ImageFeatures IF = new ImageFeatures();
	public Display display = null;

	/**
	 * Each Release result is stored back into the released variable, and every exit path ends with
	 * ClearAll.
	 */
	private Allocator allocator = Allocator.Instance();
	
	/**
	 * Area-opening threshold in pixels, set by the constructor; halved and quadrupled it also
	 * gives the size range that MergeMediumCCs fuses.
	 */
	public int AreaOpSize = -1;
	/**
	 * The area closing in Segmentation runs only when this is positive, so the default -1 skips
	 * it.
	 */
	public int AreaClSize = -1;
	public int SubtractToTopHat = 500; //subtracted from the white top-hat (twice with a dirty background)
	private final int Magnification;
	
	/**
	 * Selects the smaller opening element (radius 3 instead of 5) and a quarter instead of half of
	 * AreaOpSize as the minimum ROI100 component size.
	 */
	private final boolean smallnuclei;
	
	private StructuringElement uese = new StructuringElement(2, StructuringElement.MONTANARI);
	private StructuringElement dilse2 = new StructuringElement(2, StructuringElement.SQUARE);
	private StructuringElement wthse = null;
	private StructuringElement opse = new StructuringElement(1, StructuringElement.HEXAGON);
	private StructuringElement dilse3 = new StructuringElement(3, StructuringElement.HEXAGON);
	private StructuringElement sehex5 = new StructuringElement(5, StructuringElement.HEXAGON);
	private StructuringElement sehex7 = new StructuringElement(7, StructuringElement.HEXAGON);
	private StructuringElement sehex13 = new StructuringElement(13, StructuringElement.HEXAGON);
	private StructuringElement wsse = new StructuringElement(1, StructuringElement.DISK);
	
	/**
	 * Maps the magnification to a top-hat hexagon radius and an area-opening size, from 17 and 37
	 * at 5x up to 101 and 263 at 40x; any other value throws IllegalArgumentException before any
	 * field is set.
	 */
	public DapiMM(final int Magnification, final boolean smallnuclei) {
		switch (Magnification) {
		case 5:
			this.wthse = new StructuringElement(17, StructuringElement.HEXAGON);
			this.AreaOpSize = 37;
			break;
		case 10:
			this.wthse = new StructuringElement(29, StructuringElement.HEXAGON);
			this.AreaOpSize = 67;
			break;
		case 20:
			this.wthse = new StructuringElement(53, StructuringElement.HEXAGON);
			this.AreaOpSize = 131;
			break;
		case 40:
			this.wthse = new StructuringElement(101, StructuringElement.HEXAGON);
			this.AreaOpSize = 263;
			break;
		default: throw new IllegalArgumentException("Magnification not supported (yet).");
		}
		this.Magnification = Magnification;
		this.smallnuclei = smallnuclei;
	}
	
	/**
	 * Runs the whole chain on a 16-bit gray source; with respath null nothing is written and every
	 * result is released. dirtybackground doubles the top-hat offset and raises the later
	 * thresholds, simplifytexture is the number of MergeMediumCCs passes on the core markers, a
	 * mask keeps only its non-zero pixels in markers and basins, and minsurface sets the final
	 * size limit: 1 skips it, below 1 takes a percentile, above 1 is a pixel count. Three cases
	 * exit early with empty outputs.
	 */
	public void Segmentation(BufferedImage source, final boolean dirtybackground,
	final int simplifytexture, final boolean equalize, final boolean fillholes, final boolean DeleteOnTop, final boolean roi100saver,
	final BufferedImage mask, final int minsurface, final String respath, final int nbCPU) throws IOException, InterruptedException {
		final int width = source.getWidth();
		final int height = source.getHeight();
		final int length = width * height;
		
		// tmp is scratch space reused for several binary images below.
		BufferedImage tmp = ImageNew.Same(source);
		BufferedImage reswth = ImageNew.Same(source);
		
		BufferedImage gray, equal, ushort;
		// CLAHE runs on an 8-bit copy, so with equalize the top-hat sees the equalized image
		// rescaled to 16 bits instead of the raw source.
		if (equalize) {
			gray = ImageConverter.UShortGrayToGray(source, true);
			equal = this.equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
			ushort = ImageConverter.GrayToUShort(equal, true);
			this.wth.Filter(ushort, this.wthse, reswth, nbCPU);
			ushort = allocator.Release(ushort);
			equal = null;
			gray = null;
		}
		else
			this.wth.Filter(source, this.wthse, reswth, nbCPU);
		
		// With a dirty background the top-hat is zeroed wherever the source is 0, so those areas
		// add no response.
		if (dirtybackground) {
			ImageComparator.Compare(source, "!=", 0, reswth, 0, reswth);
		}
		// Lowers every top-hat value by 500, or 1000 with a dirty background, to drop weak
		// background residue; a pixel at 1700 becomes 1200 or 700.
		BufferedImage reswthclean = ImageArithmetic.Subtract(reswth, (dirtybackground?2:1) * this.SubtractToTopHat, 0, 0);
		reswth = allocator.Release(reswth);
		
		// An all-black result means there is no nucleus signal: empty ROI and basin images are
		// written and the method returns after releasing its images.
		if (ImageTools.isBlack(reswthclean)) {
			if (respath != null) {
				ImageIO.Write(ImageNew.Same(reswthclean, BufferedImage.TYPE_BYTE_GRAY),
				respath+"/Segmentation - ROI.png",ImageIO.PNG);
				ImageIO.Write(ImageNew.SameInteger(reswthclean),
				respath+"/Watershed - Basins.tif",ImageIO.TIF);
				System.out.println("----------------- WARNING ----------------- Empty image, premature exit 0.");
			}
			tmp = allocator.Release(tmp);
			reswthclean = allocator.Release(reswthclean);
			return;
		}
		
		// Stretches the remaining values to 0..65535, so the fixed levels 5000, 3000 and 1000 used
		// below act on a normalised scale.
		this.de.Filter(reswthclean, 0, 65535, reswthclean, nbCPU);
		if (dirtybackground) {
			ImageComparator.Compare(reswthclean, ">=", 5000, reswthclean, 0, reswthclean);
		}
		if (respath != null) {
			ImageIO.Write(reswthclean, respath+"/Intermediate - WhiteTopHat.png", ImageIO.PNG);
		}

		// A radius-1 hexagon opening removes thin bright noise; the optional area closing writes
		// into tmp, so its result is copied back into resop.
		BufferedImage resop = this.open.Filter(reswthclean, this.opse, nbCPU);
		if (0<this.AreaClSize) {
			this.areacl.Filter(resop, tmp, this.AreaClSize, true);
			ImageNew.Copy(tmp, resop);
		}

		// Removes bright structures smaller than AreaOpSize (131 pixels at 20x); resao is the
		// foreground that later turns into the ROI image.
		BufferedImage resao = this.areaop.Filter(resop, this.AreaOpSize, true);
		if (respath != null) {
			ImageIO.Write(resao, respath+"/Intermediate - AreaOpening.png", ImageIO.PNG);
		}
		// Values below 1000 (3000 with a dirty background) are cleared; the next comparison writes
		// a 0/65535 binary of the values above that level into tmp, limited to the mask when one
		// is given.
		ImageComparator.Compare(resao, ">=", (dirtybackground?3000:1000), resao, 0, resao);
		BufferedImage aocontour = ImageOperations.Contour(resao, true);
		
		ImageComparator.Compare(resao, "<=", (dirtybackground?3000:1000), 0, 65535, tmp);
		if (mask != null) ImageComparator.Compare(mask, "!=", 0, tmp, 0, tmp);
		
		// Ultimate erosion of the binary foreground gives seeds at the thickness maxima; its Radii
		// image holds each seed's erosion radius, cut to about a third so the constrained dilation
		// regrows every seed by that reduced radius.
		BufferedImage resue0 = this.ue2.Filter(tmp, nbCPU);
		int[] radii = ArrayConverter.UnsignedByteToInt(((DataBufferByte)this.ue2.Radii().getRaster().getDataBuffer()).getData());
		ArrayArithmetic.Multiply(radii, 0.333, radii); //valeur heuristique
		
		BufferedImage resuemask = this.dilconst.Filter(resue0, this.opse, radii, nbCPU);
		resue0 = allocator.Release(resue0);
		if (respath != null) {
			ImageIO.Write(resuemask, respath+"/Intermediate - UltimateEroded.png", ImageIO.PNG);
		}
		// Binarizes the grown seeds to 0/65535; if none exist there is nothing to mark, so empty
		// outputs are written, everything is released and the worker threads are stopped.
		ImageComparator.Compare(resuemask, "==", 0, 0, 65535, resuemask);
		if (ImageTools.isBlack(resuemask)) {
			if (respath != null) {
				ImageIO.Write(ImageNew.Same(resuemask, BufferedImage.TYPE_BYTE_GRAY),
				respath+"/Segmentation - ROI.png",ImageIO.PNG);
				ImageIO.Write(ImageNew.SameInteger(resuemask),
				respath+"/Watershed - Basins.tif",ImageIO.TIF);
				System.out.println("----------------- WARNING ----------------- Empty image, premature exit 1.");
			}
			tmp = allocator.Release(tmp);
			resop = allocator.Release(resop);
			resuemask = allocator.Release(resuemask);
			resao = allocator.Release(resao);
			aocontour = allocator.Release(aocontour);
			reswthclean = allocator.Release(reswthclean);
			allocator.ClearAll(true);
			// The worker threads of the adaptive dilation and of the gradient are stopped, so they do not
			// keep the program alive; both start new ones on their next call.
			this.dilconst.Kill();
			this.sobel.Kill();
			return;
		}

		// Integer marker raster: nucleus labels go in first, then the background label; the core
		// labels are copied in only when simplifytexture is positive.
		BufferedImage markers = ImageNew.Integer(width, height, 1);
		
		//BEGIN CORE MARKERS GENERATION ----------------------------------------------
		this.binary.Filter(resao, 1, tmp, nbCPU);
		// Background markers are the outer contour of the foreground dilated by a radius-13
		// hexagon, a ring lying away from the nuclei; with a mask, the contour of the dilated mask
		// is added wherever the ring is 0.
		BufferedImage aodil = this.dilate.Filter(tmp, this.sehex13, nbCPU);
		BufferedImage backgroundmarkers = ImageOperations.Contour(aodil, true);
		if (mask != null) {
			this.dilate.Filter(mask, this.sehex13, aodil, nbCPU);
			BufferedImage maskcontours = ImageOperations.Contour(aodil, true);
			ImageComparator.Compare(backgroundmarkers, "!=", 0, backgroundmarkers, maskcontours, backgroundmarkers);
			maskcontours = allocator.Release(maskcontours);
		}
		aodil = allocator.Release(aodil);
		// The inverted foreground is ultimately eroded so the middle of large background areas
		// also gets markers, merged into the rings the same way.
		this.invert.Filter(tmp, tmp, nbCPU);
		BufferedImage backgroundcore = this.ue.Filter(tmp, this.uese, nbCPU);
		ImageComparator.Compare(backgroundmarkers, "!=", 0, backgroundmarkers, backgroundcore, backgroundmarkers);
		
		backgroundcore = allocator.Release(backgroundcore);
		if (0<simplifytexture) {
			//Merge the medium-sized CCs
			this.ccl.Label(resao, 0, false);
			int[] labels = this.ccl.Labels1D();
			final int[] sizes = this.ccl.Sizes();
			// Each pass merges components sized between AreaOpSize/2 and AreaOpSize*4, 65 to 524
			// at 20x, with an already-scanned neighbour when the two reach the upper bound
			// together.
			for(int i = 0; i<simplifytexture; i++) {
				MergeMediumCCs(labels, width, height, sizes, this.AreaOpSize>>1,this.AreaOpSize<<2);
			}
			// The merged core labels become the initial marker values.
			System.arraycopy(labels, 0, ((DataBufferInt)markers.getRaster().getDataBuffer()).getData(), 0, length);
		}
		//END CORE MARKERS GENERATION ------------------------------------------------
		
		//BEGIN INNER MARKERS GENERATION ---------------------------------------------
		
		this.ccl.Label(markers, 0, true);
		// Small markers are removed and the markers relabelled, then the label array is written
		// back into the raster so marker values match the labels and bounding boxes ccl now holds,
		// which MergeMarkers reads.
		int[] labels = this.ccl.Labels1D();
		int[] sizes = this.ccl.Sizes();
		this.ccl.DeleteSmallerThan(markers, this.AreaOpSize);
		this.ccl.Label(markers, 0, true);
		System.arraycopy(labels, 0, ((DataBufferInt)markers.getRaster().getDataBuffer()).getData(), 0, length);

		// Markers are fused through the grown seeds and relabelled; maxlabel is read after this
		// call so the background label lies beyond every marker value.
		MergeMarkers(markers, this.ccl, resuemask, this.ccl.ConnectedComponentsNumber());
		
		final int maxlabel = this.ccl.ConnectedComponentsNumber();
		// Adding 11 keeps the background label apart from the nucleus labels: with 40 markers it
		// is 51. backgroundmarkers then holds that label wherever it was non-zero.
		final int background = maxlabel+11;
		ImageComparator.Compare(backgroundmarkers, "!=", 0, background, 0, backgroundmarkers);

		//on recupere l'info de backgroundmarkers en entier
        BufferedImage dilatedmarker = this.dilate.Filter(markers, this.sehex7, nbCPU);
        // The background label is written only where the markers dilated by a radius-7 hexagon are
        // 0, so background seeds never overwrite or sit right next to a nucleus marker; only byte
        // and 16-bit background images are handled.
        int[] ibdm = ((DataBufferInt)dilatedmarker.getRaster().getDataBuffer()).getData();
        final int[] ibmarkers = ((DataBufferInt)markers.getRaster().getDataBuffer()).getData();
        byte[] bbback;
        short[] sbback;
		switch (backgroundmarkers.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
		        bbback = ((DataBufferByte)backgroundmarkers.getRaster().getDataBuffer()).getData();
		        for(int x=0; x<length; x++) {
		        	if ((ibdm[x] == 0) && (bbback[x]!=0)) ibmarkers[x] = background;
		        }
		        bbback = null;
	        	break;
			case BufferedImage.TYPE_USHORT_GRAY:
		        sbback = ((DataBufferUShort)backgroundmarkers.getRaster().getDataBuffer()).getData();
		        for(int x=0; x<length; x++) {
		        	if ((ibdm[x] == 0) && (sbback[x]!=0)) ibmarkers[x] = background;
		        }
		        sbback = null;
	        	break;
	        default: throw new IllegalStateException("Image type not supported (yet).");
		}
        //END INNER MARKERS GENERATION -----------------------------------------------
        
        ibdm = null;
        backgroundmarkers = allocator.Release(backgroundmarkers);
		dilatedmarker = allocator.Release(dilatedmarker);

		// The largest value is the background label, so it picks the narrowest image type that can
		// hold it.
		if (respath != null) {
			if (background<256)
				ImageIO.Write(ImageConverter.IntToByte(markers), respath + "/Watershed - Markers.png", ImageIO.PNG);
			else if (background<65536)
				ImageIO.Write(ImageConverter.IntToShort(markers), respath + "/Watershed - Markers.png", ImageIO.PNG);
			else ImageIO.Write(ImageConverter.IntToABGR(markers), respath + "/Watershed - Markers.png", ImageIO.PNG);
		}
		
		// The gradient is taken on the raw source, or on the cleaned top-hat with a dirty
		// background, and the watershed floods it from the markers using a radius-1 disk.
		this.sobel.HowCorrect(Sobel.ABS_AND_DYNAMIC_EXPANSION);
		final BufferedImage resgrad = this.sobel.Filter(!dirtybackground ? source : reswthclean, nbCPU);
		System.gc();
		this.watershed.watershed(resgrad, markers, this.wsse);
		// The basin flooded from the background label is erased, and with a mask everything
		// outside it, leaving only nucleus basins.
		ImageComparator.Compare(this.watershed.Basins(), "!=", background, this.watershed.Basins(), 0, this.watershed.Basins());
		if (mask != null) ImageComparator.Compare(mask, "!=", 0, this.watershed.Basins(), 0, this.watershed.Basins());

		// roi aliases resao, so the loops below overwrite the area-opened image with ROI codes;
		// basins is a copy, which leaves the watershed's own basin image free to receive the SKIZ
		// result later.
		BufferedImage roi = resao;
		BufferedImage basins = ImageNew.Clone(this.watershed.Basins());
		int[] ibbassins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
		int x,y,pos;
		// Only 16-bit foreground is handled; any other type throws.
		switch (resao.getType()) {
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] sbroi = ((DataBufferUShort)roi.getRaster().getDataBuffer()).getData();
				short[] sbwth = ((DataBufferUShort)reswthclean.getRaster().getDataBuffer()).getData();
				pos = 0;
				for(y=0; y<height; y++) {
					for(x=0; x<width; x++) {
						// Basin pixels become NUCLEI; other pixels with foreground or top-hat
						// response become ROI100, the rest 0.
						if (ibbassins[pos]!=0) {
							sbroi[pos] = NUCLEI;
						}
						else {
							if ((sbroi[pos]==0) && (sbwth[pos]==0)) {
								sbroi[pos] = 0;
							}
							else {
								sbroi[pos] = ROI100;
							}
						}
						++pos;
					}
				}
				if (mask != null) ImageComparator.Compare(mask, "!=", 0, roi, 0, roi);
				//on vire les trous
				ImageComparator.Compare(roi, "==", 0, 0, 1, tmp); //les fonds noirs en couleurs opposees pour le FillHole
				// FillHole fills enclosed background of the 0/1 ROI mask; filled minus original
				// leaves only the hole pixels, which are then set to ROI100.
				BufferedImage resfh = this.fh.Fill(tmp, this.ccl, 23, true);
				ImageArithmetic.Subtract(resfh, tmp, tmp);
				ImageComparator.Compare(tmp, "==", 0, roi, ROI100, roi);
				resfh = allocator.Release(resfh);
				
				// imnuc keeps only the ROI100 pixels; opening it into resop with radius 3 for
				// small nuclei, else 5, shows which ROI100 pieces are thick enough to survive.
				BufferedImage imnuc = ImageNew.Clone(roi);
				ImageComparator.Compare(imnuc, "==", ROI100, imnuc, 0, imnuc);
				
				this.open.Filter(imnuc, this.smallnuclei ? this.dilse3 : this.sehex5, resop, nbCPU);
				
				this.ccl.Label(imnuc, 0, false);
				labels = null;
				sizes = null;
				sizes = this.ccl.Sizes();
				labels = this.ccl.Labels1D();
				// stillexist flags ROI100 components that keep at least one pixel after the
				// opening.
				boolean[] stillexist = new boolean[sizes.length];
				Arrays.fill(stillexist, false);
				final short[] sbop = ((DataBufferUShort)resop.getRaster().getDataBuffer()).getData();
				for (int i=0; i<labels.length; i++) {
					if(sbop[i]!=0) stillexist[labels[i]] = true;
				}

			    // Offsets of the eight neighbours in the flat raster, valid because the scan below
			    // skips the one-pixel border.
			    final int	west  = -1,
			    			nw    = -width-1,
			    			north = -width,
			    			ne    =  -width+1,
			    			east  =  1,
			    			se    =  width+1,
			    			south =  width,
			    			sw    =  width-1;
				
			    // touch flags ROI100 components with a pixel 8-adjacent to a basin; adding 2 at
			    // each row end skips this row's last column and the next row's first.
			    boolean[] touch = new boolean[sizes.length];
			    Arrays.fill(touch, false);
				pos = width+1;
				for (y=1; y<height-1; y++) {
					for (x=1; x<width-1; x++) {
						if (labels[pos]!=0) {
							if ((ibbassins[pos+west]!=0) || (ibbassins[pos+nw]!=0) ||
							(ibbassins[pos+north]!=0) || (ibbassins[pos+ne]!=0) ||
							(ibbassins[pos+east]!=0) || (ibbassins[pos+se]!=0) ||
							(ibbassins[pos+south]!=0) || (ibbassins[pos+sw]!=0))
								touch[labels[pos]] = true;
						}
						++pos;
					}
					pos +=2;
				}
				
				// imlut aliases imnuc and keeps only thin ROI100 components, those removed by the
				// opening, that touch a basin; these pieces are handed to the neighbouring basins
				// below.
				BufferedImage imlut = imnuc;
				final short[] sblut = ((DataBufferUShort)imlut.getRaster().getDataBuffer()).getData();
				for (int i=0; i<sblut.length; i++) {
					if (stillexist[labels[i]]==true || touch[labels[i]]==false) sblut[i] = 0;
				}
				
				// If no nucleus basin survived, empty outputs are written, everything is released
				// and the worker threads are stopped.
				if (ImageTools.isBlack(basins)) {
					if (respath != null) {
						ImageOperations.Fill(roi, 0);
						ImageIO.Write(roi,
						respath+"/Segmentation - ROI.png",ImageIO.PNG);
						ImageIO.Write(ImageNew.SameInteger(roi),
						respath+"/Watershed - Basins.tif",ImageIO.TIF);
					}
					roi = allocator.Release(roi);
					tmp = allocator.Release(tmp);
					imlut = allocator.Release(imlut);
					imnuc = allocator.Release(imnuc);
					resop = allocator.Release(resop);
					resao = allocator.Release(resao);
					aocontour = allocator.Release(aocontour);
					reswthclean = allocator.Release(reswthclean);
					resuemask = allocator.Release(resuemask);
					basins = allocator.Release(basins);
					allocator.ClearAll(true);
					// The worker threads of the adaptive dilation and of the gradient are stopped, so they do not
					// keep the program alive; both start new ones on their next call.
					this.dilconst.Kill();
					this.sobel.Kill();
					return;
				}

				// The geodesic SKIZ grows the basins inside imnuc into the watershed's basin
				// image; pixels of the thin touching pieces take that result and become NUCLEI in
				// the ROI.
				this.skiz.Filter(basins, imnuc, new StructuringElement(3,StructuringElement.MONTANARI), this.watershed.Basins());
				ImageComparator.Compare(imlut, "!=", 0, this.watershed.Basins(), basins, basins);
				ImageComparator.Compare(imlut, "==", 0, roi, NUCLEI, roi);
				ibbassins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
				// Minimum size of a remaining ROI100 component: at 20x, 32 with smallnuclei, else
				// 65; sizes and labels still come from the imnuc labelling.
				final int threshold = this.smallnuclei ? (this.AreaOpSize>>2) : (this.AreaOpSize>>1);
				switch (resao.getType()) {
					case BufferedImage.TYPE_USHORT_GRAY:
						short[] sbroi1 = ((DataBufferUShort)roi.getRaster().getDataBuffer()).getData();
						short[] sbwth1 = ((DataBufferUShort)reswthclean.getRaster().getDataBuffer()).getData();
						pos = 0;
						for(y=0; y<height; y++) {
							for(x=0; x<width; x++) {
								// Pixels of small components, or with neither foreground nor
								// top-hat response, are cleared in both the ROI and the basins.
								if (ibbassins[pos]!=0) {
									sbroi1[pos] = NUCLEI;
								}
								else {
									//ROI100 only for regions big enough
									if ((threshold<=sizes[labels[pos]]) && ((sbroi1[pos]!=0) || (sbwth1[pos]!=0))) {
										sbroi1[pos] = ROI100;
									}
									else { 
										sbroi1[pos] = 0;
										ibbassins[pos] = 0;
									}
								}
								++pos;
							}
						}
						sbroi1 = null;
						sbwth1 = null;
						if (mask != null) ImageComparator.Compare(mask, "!=", 0, roi, 0, roi);
						
						//on vire les trous
						if (fillholes) {
							// Holes are non-NUCLEI regions not touching the image border; a hole
							// whose 4-neighbours belong to exactly one basin gets that basin's
							// label and becomes NUCLEI, while a hole between several basins is
							// left as it is.
							ibbassins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
							BufferedImage holes = ImageNew.Same(roi, BufferedImage.TYPE_BYTE_GRAY);
							ImageComparator.Compare(roi, "!=", NUCLEI, NUCLEI, 0, holes);
							this.ccl.Label(holes, 0, true);
							this.ccl.DeleteOnBorder(holes);
							this.ccl.Label(holes, 0, true);
							if (0<this.ccl.ConnectedComponentsNumber()) {
								this.ccl.ComputeBoundingBoxes();
								final int[] holeslabels = this.ccl.Labels1D();
								@SuppressWarnings("unchecked")
								List<Integer>[] neighbors = (LinkedList<Integer>[])new LinkedList<?>[this.ccl.ConnectedComponentsNumber()+1];
								// Indexed by hole label; slot 0 stays null and is never read.
								for (int i=1; i<neighbors.length; i++)
									neighbors[i] = new LinkedList<Integer>();
								pos = width+1;
								for (y=1; y<height-1; y++) {
									for (x=1; x<width-1; x++) {
										if (holeslabels[pos]!=0) {
											final int label = holeslabels[pos];
											
											// on identifie quels basins touchent les trous
											if (ibbassins[pos-1] != 0) {
												if (!ListTools.isInList(neighbors[label], ibbassins[pos-1])) {
													neighbors[label].add(ibbassins[pos-1]);
												}
											}
				
											if (ibbassins[pos+1] != 0) {
												if (!ListTools.isInList(neighbors[label], ibbassins[pos+1])) {
													neighbors[label].add(ibbassins[pos+1]);
												}
											}
				
											if (ibbassins[pos-width] != 0) {
												if (!ListTools.isInList(neighbors[label], ibbassins[pos-width])) {
													neighbors[label].add(ibbassins[pos-width]);
												}
											}
				
											if (ibbassins[pos+width] != 0) {
												if (!ListTools.isInList(neighbors[label], ibbassins[pos+width])) {
													neighbors[label].add(ibbassins[pos+width]);
												}
											}
										}
										++pos;
									}
									pos +=2;
								}
								final int[] minx = this.ccl.minx();
								final int[] maxx = this.ccl.maxx();
								final int[] miny = this.ccl.miny();
								final int[] maxy = this.ccl.maxy();
								sbroi1 = ((DataBufferUShort)roi.getRaster().getDataBuffer()).getData();
								for (int i=1; i<neighbors.length; i++) {
									if (neighbors[i].size() == 1) {
										final int label = neighbors[i].get(0);
										for (y=miny[i]; y<=maxy[i]; ++y) {
											x = minx[i];
											pos = x+y*width;
											while (x<=maxx[i]) {
												if (holeslabels[pos] == i) {
													ibbassins[pos] = label;
													sbroi1[pos] = NUCLEI;
												}
												++x; ++pos;
											}
										}
									}
								}
								// clear ressources
								for (int i=1; i<neighbors.length; i++)
									neighbors[i].clear();
								neighbors = null;
							}
							holes = allocator.Release(holes);
							// Basins are relabelled and the new numbers copied back into the
							// raster, so filled holes carry their basin's current label.
							this.ccl.Label(basins, 0, true);
							System.arraycopy(this.ccl.Labels1D(), 0, ibbassins, 0, length);
						}

						// DeleteOnTop runs here and again after the size filter, on the current
						// basin labels each time.
						if (DeleteOnTop) this.DeleteOnTop(basins);
						if (roi100saver) Roi100saver(basins, roi, width, height);
						
						// minsurface 1 skips the size filter; below 1 the limit is the entry 5%
						// into the sorted size array, for example index 2 of 41 entries, otherwise
						// minsurface pixels.
						if (minsurface!=1) {
							ibbassins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
							this.ccl.Label(basins, 0, true);
							int minsize;
							if (minsurface<1) { //pourcentage
								int[] clone = this.ccl.Sizes().clone();
								Arrays.sort(clone);
								minsize = clone[((int)(clone.length*0.05))];
								clone = null;
							}
							else {
								minsize = minsurface;
							}
							// After merging, basins are relabelled and ROI pixels still marked
							// NUCLEI but left with no basin are cleared.
							MergeSmallCCs(this.ccl, minsize);
							System.arraycopy(this.ccl.Labels1D(), 0, ibbassins, 0, ibbassins.length);
							this.ccl.Label(basins, 0, true);
							System.arraycopy(this.ccl.Labels1D(), 0, ibbassins, 0, ibbassins.length);
							sbroi1 = ((DataBufferUShort)roi.getRaster().getDataBuffer()).getData();
							for(x=0; x<ibbassins.length; ++x) {
								if ((0==ibbassins[x]) && ((sbroi1[x]&0xFFFF) == NUCLEI)) sbroi1[x] = 0;
							}
							sbroi1 = null;
						}
						if (DeleteOnTop) this.DeleteOnTop(basins);
						this.ccl.Label(basins, 0, true);
						System.arraycopy(this.ccl.Labels1D(), 0, ibbassins, 0, length);
						// The source is stretched to full range and turned into a color copy,
						// which Paint marks with the ROI codes and basin contours.
						source = this.de.Filter(source, 0, 65535, nbCPU);
						BufferedImage srccolor = ImageConverter.GrayToColor(source);
						Paint(basins,roi,srccolor);
	
						//ecriture
						if (respath != null) {
							ImageIO.tag = 1;
							ImageIO.Write(srccolor, respath+"/Segmentation - Full Color.png", ImageIO.PNG);
							ImageIO.tag = 0;
						}
						if (respath != null) {
							ImageIO.Write(ImageConverter.UShortGrayToGray(roi, false),
							respath+"/Segmentation - ROI.png",ImageIO.PNG);
						}
						if (respath != null) {
							ImageIO.Write(basins,
							respath+"/Watershed - Basins.tif",ImageIO.TIF);
						}
						
						labels = null;
						sizes = null;
						ibbassins = null;
						tmp = allocator.Release(tmp);
						imlut = allocator.Release(imlut);
						roi = allocator.Release(roi);
						basins = allocator.Release(basins);
						aocontour = allocator.Release(aocontour);
						markers = allocator.Release(markers);
						srccolor = allocator.Release(srccolor);
						allocator.ClearAll(true);
						// The worker threads of the adaptive dilation and of the gradient are stopped, so they do not
						// keep the program alive; both start new ones on their next call.
						this.dilconst.Kill();
						this.sobel.Kill();
						break;
					default: throw new UnsupportedOperationException("Type not supported.");
				}
				break;
			default: throw new UnsupportedOperationException("Type not supported.");
		}
	}

	/**
	 * MergeMarkers reassigns marker labels from the components of ue (4-neighbourhood contacts). A
	 * component that touches no marker gets a new label. A component that touches one marker takes
	 * that marker's label. A component that touches several markers fuses them, and itself, under
	 * a new label. New labels start after maxlabel, the last existing label. The
	 * markers are relabelled at the end.
	 */
	private void MergeMarkers(final BufferedImage markers, final UnionFindCcl ccl, final BufferedImage ue, final int maxlabel) {
		final int width = markers.getWidth();
		final int height = markers.getHeight();
		final int[] ibmarkers = ((DataBufferInt)markers.getRaster().getDataBuffer()).getData();
		// A separate labeller for the seeds, so ccl keeps the marker labelling whose bounding
		// boxes the several-contacts case reads.
		UnionFindCcl ccl2 = new UnionFindCcl();
		ccl2.Label(ue, 0, true);
		final int[] uelabels = ccl2.Labels1D();
		// uecontacts[i] lists the distinct non-zero marker values found at each pixel of seed i or
		// at its 4-neighbours; the one-pixel border is skipped so those reads stay in range.
		@SuppressWarnings("unchecked")
		final List<Integer>[] uecontacts = (LinkedList<Integer>[])new LinkedList<?>[ccl2.ConnectedComponentsNumber()+1];
		for (int i=1; i<uecontacts.length; i++)
			uecontacts[i] = new LinkedList<Integer>();
		
		int pos = width+1;
		for (int y=1; y<height-1; y++) {
			for (int x=1; x<width-1; x++) {
				if (0<uelabels[pos]) {
					final int label = uelabels[pos];
					if (ibmarkers[pos] != 0) {
						if (!ListTools.isInList(uecontacts[label], ibmarkers[pos])) 
							uecontacts[label].add(ibmarkers[pos]);
					}
					if (ibmarkers[pos-1] != 0) {
						if (!ListTools.isInList(uecontacts[label], ibmarkers[pos-1])) 
							uecontacts[label].add(ibmarkers[pos-1]);
					}
					if (ibmarkers[pos+1] != 0) {
						if (!ListTools.isInList(uecontacts[label], ibmarkers[pos+1])) 
							uecontacts[label].add(ibmarkers[pos+1]);
					}
					if (ibmarkers[pos-width] != 0) {
						if (!ListTools.isInList(uecontacts[label], ibmarkers[pos-width])) 
							uecontacts[label].add(ibmarkers[pos-width]);
					}
					if (ibmarkers[pos+width] != 0) {
						if (!ListTools.isInList(uecontacts[label], ibmarkers[pos+width])) 
							uecontacts[label].add(ibmarkers[pos+width]);
					}
				}
				++pos;
			}
			pos+=2;
		}
		
		// nb hands out new labels above maxlabel, one per seed with no contact or several
		// contacts; with maxlabel 40 the first is 41.
		int nb = maxlabel+1;
		ccl.ComputeBoundingBoxes();
		final int[] minx = ccl.minx();
		final int[] maxx = ccl.maxx();
		final int[] miny = ccl.miny();
		final int[] maxy = ccl.maxy();
		ccl2.ComputeBoundingBoxes();
		final int[] ueminx = ccl2.minx();
		final int[] uemaxx = ccl2.maxx();
		final int[] ueminy = ccl2.miny();
		final int[] uemaxy = ccl2.maxy();
		for(int i=1; i<uecontacts.length; ++i) {
			switch (uecontacts[i].size()) {
				case 0 :
					for (int y=ueminy[i]; y<=uemaxy[i]; ++y) {
						int x = ueminx[i];
						int pos1 = x+y*width;
						while (x<=uemaxx[i]) {
							if (uelabels[pos1]==i)
								ibmarkers[pos1] = nb;
							++x;++pos1;
						}
					}
					++nb;
					break;
				case 1 :
					final int label = uecontacts[i].get(0);//!=0 inutile
					if (label != 0) {
						for (int y=ueminy[i]; y<=uemaxy[i]; ++y) {
							int x = ueminx[i];
							int pos1 = x+y*width;
							while (x<=uemaxx[i]) {
								//blank pixels are not included
								if (uelabels[pos1]==i) {
									ibmarkers[pos1] = label;
								}
								++x;++pos1;
							}
						}
					}
					break;
				// Each contacted marker is searched inside its own bounding box from ccl and takes
				// the new label, then the seed's own pixels take it too.
				default :
					 for (int l=0; l<uecontacts[i].size(); ++l) {
						 final int lab = uecontacts[i].get(l);
						 for (int y=miny[lab]; y<=maxy[lab]; ++y) {
							 int x = minx[lab];
							 int pos1 = x+y*width;
							 while (x<=maxx[lab]) {
								 //blank pixels are not included
								 if (ibmarkers[pos1] == lab) {
									 ibmarkers[pos1] = nb;
								 }
								 ++x;++pos1;
							 }
						 }
		             }
					 for (int y=ueminy[i]; y<=uemaxy[i]; ++y) {
						 int x = ueminx[i];
						 int pos1 = x+y*width;
						 while (x<=uemaxx[i]) {
							//blank pixels are not included
							if (uelabels[pos1]==i) {
								ibmarkers[pos1] = nb;
							}
							++x;++pos1;
						}
					}
					++nb;
					break;
				}
		}
		for(int i=1; i<uecontacts.length; ++i)
			uecontacts[i].clear();
		Arrays.fill(uecontacts, null);
		ccl2.Kill();
		ccl2 = null;
		ccl.Label(markers, 0, true);
		// Relabelling packs the labels, and they are written back into the marker raster.
		System.arraycopy(ccl.Labels1D(), 0, ibmarkers, 0, ibmarkers.length);
	}


	/**
	 * Turns ROI100 regions of typical nucleus size into extra basins: a ROI100 component whose
	 * size lies between the 10th and 90th percentile of the sorted basin sizes gets a new label
	 * above the largest basin value and is marked NUCLEI in the ROI. With 50 size entries the
	 * limits are entries 5 and 45. One MergeMediumCCs pass then joins medium basins.
	 */
	private void Roi100saver(final BufferedImage basins, final BufferedImage roi, final int width, final int height) {
		int[] ibbassins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
		final BufferedImage roinew = ImageNew.Clone(roi);
		ImageComparator.Compare(roinew, "==", ROI100, ROI100, 0, roinew);
		this.ccl.Label(roinew, 0, true);
		int[] roilabels = this.ccl.Labels1D().clone();
		int[] roisizes = this.ccl.Sizes().clone();
		int[] lut = new int[roisizes.length];
		this.ccl.Label(basins, 0, true);
		final int maxgray = (int) this.IF.Maximum(basins);
		int[] basizes = this.ccl.Sizes();
		Arrays.sort(basizes);
		final int minsize = basizes[basizes.length/10];
		final int maxsize = basizes[9*basizes.length/10];
		short[] sbroi;
		short[] sbroinew;
		int label, pos, x, y, nb=1;
		sbroi = ((DataBufferUShort)roi.getRaster().getDataBuffer()).getData();
		sbroinew = ((DataBufferUShort)roinew.getRaster().getDataBuffer()).getData();
		pos = 0;
		for (y=0; y<height; ++y) {
			for (x=0; x<width; ++x) {
				if (sbroinew[pos] != 0) {
					label = roilabels[pos];
					if ((roisizes[label]>=minsize) && (maxsize>=roisizes[label])) {
						// lut gives each accepted component one new label when it is first met;
						// with a largest basin value of 57 they get 58, 59 and so on.
						if (lut[label]==0) lut[label] = maxgray + nb++;
						sbroinew[pos] = NUCLEI; sbroi[pos] = sbroinew[pos]; //ROI100 devient NUCLEI
						ibbassins[pos] = lut[label];
					}
				}
			++pos;
			}
		}
		sbroinew = null;
		sbroi = null;

		// Basins are relabelled before the merge so labels and sizes describe the added regions
		// too.
		this.ccl.Label(basins, 0, true);
		int[] labs = this.ccl.Labels1D();
		MergeMediumCCs(labs, width, height, this.ccl.Sizes(), this.AreaOpSize>>1,this.AreaOpSize<<2);
		System.arraycopy(labs, 0, ibbassins, 0, labs.length);
		labs = null;
		basizes = null;
		roisizes = null;
		roilabels = null;
		lut = null;
	}

	/**
	 * Merges every basin whose 4-neighbours outside itself all carry one single non-zero label
	 * into that neighbour; a basin that also touches the background sees at least two values and
	 * is kept. ccl is relabelled on basins first, and the merged labels are copied back into the
	 * basin raster.
	 */
	public void DeleteOnTop(final BufferedImage basins) {
		final int width = basins.getWidth();
		final int height = basins.getHeight();
		final int[] ibbassins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
		this.ccl.Label(basins, 0, true);
		this.ccl.ComputeBoundingBoxes();
		final int[] labels = this.ccl.Labels1D();
		@SuppressWarnings("unchecked")
		List<Integer>[] neighbors = (LinkedList<Integer>[])new LinkedList<?>[this.ccl.ConnectedComponentsNumber()+1];
		for (int i=1; i<neighbors.length; i++)
			neighbors[i] = new LinkedList<Integer>();
		// The one-pixel border is skipped so the 4-neighbour reads stay in range.
		int pos = width+1;
		for (int y=1; y<height-1; y++) {
			for (int x=1; x<width-1; x++) {
				if (0<labels[pos]) {
					final int label = labels[pos];
					if (labels[pos-1]!=label) {
						if (!ListTools.isInList(neighbors[label], labels[pos-1]))
							neighbors[label].add(labels[pos-1]);
					}
					if (labels[pos+1]!=label) {
						if (!ListTools.isInList(neighbors[label], labels[pos+1]))
							neighbors[label].add(labels[pos+1]);
					}
					if (labels[pos-width]!=label) {
						if (!ListTools.isInList(neighbors[label], labels[pos-width]))
							neighbors[label].add(labels[pos-width]);
					}
					if (labels[pos+width]!=label) {
						if (!ListTools.isInList(neighbors[label], labels[pos+width]))
							neighbors[label].add(labels[pos+width]);
					}
				}
				++pos;
			}
			pos+=2;
		}
		//a region with a single non-background neighbour is merged into it
		final int[] minx = this.ccl.minx();
		final int[] maxx = this.ccl.maxx();
		final int[] miny = this.ccl.miny();
		final int[] maxy = this.ccl.maxy();
		for(int i=1; i<neighbors.length; ++i) {
			if (neighbors[i].size()==1) {
				final int label = neighbors[i].get(0);
				if (label != 0) {
					for (int y=miny[i]; y<=maxy[i]; ++y) {
						int x = minx[i];
						int pos1 = x+y*width;
						while (x<=maxx[i]) {
							//blank pixels are not included
							if (labels[pos1]==i)
								labels[pos1] = label;
							++x;++pos1;
						}
					}
				}
			}
		}
		for(int i=1; i<neighbors.length; ++i)
			neighbors[i].clear();
		Arrays.fill(neighbors, null);
		neighbors = null;
		System.arraycopy(labels, 0, ibbassins, 0, labels.length);
		this.ccl.Label(basins, 0, true);
		System.arraycopy(labels, 0, ibbassins, 0, labels.length);
	}
	
	/**
	 * Expects ccl to hold a current labelling of the image. Each component smaller than minsize
	 * met during the scan is merged into a neighbouring label, then any component still below
	 * minsize is erased to 0. Labels and sizes are changed in place in ccl's arrays.
	 */
	public void MergeSmallCCs(final ConnectedComponentLabeling ccl, final int minsize) {
		ccl.ComputeBoundingBoxes();
		final int width = ccl.Width();
		final int height = ccl.Height();
		int[] labels = ccl.Labels1D();
		int[] sizes = ccl.Sizes();
		int pos, x, y;

	    for (y = 1; y < height-1; y++) {
	    	pos = y*width+(x=1);
		    while (x < width-1) {
				if ((labels[pos] != 0) && (sizes[labels[pos]] < minsize)) {
					final List<Integer> neighbors = new LinkedList<Integer>();
					final int label = labels[pos];
					// The bounding box is clamped to the interior so the 4-neighbour reads stay in
					// range; every pixel of the box is checked, not only the component's own.
					final int minx = Math.max(1, ccl.minx()[label]);
					final int miny = Math.max(1, ccl.miny()[label]);
					final int maxx = Math.min(width-2, ccl.maxx()[label]);
					final int maxy = Math.min(height-2, ccl.maxy()[label]);
					int p;
					for (int yy=miny; yy<=maxy; ++yy) {
						p = minx+yy*width;
						for (int xx=minx; xx<=maxx; ++xx) {
							if ((labels[p-1]!=0) && (labels[p-1]!=label)) {
							    if (!ListTools.isInList(neighbors, labels[p-1]))
							    	neighbors.add(labels[p-1]);
							}
							if ((labels[p+1]!=0) && (labels[p+1]!=label)) {
								if (!ListTools.isInList(neighbors, labels[p+1]))
									neighbors.add(labels[p+1]);
							}
							if ((labels[p-width]!=0) && (labels[p-width]!=label)) {
								if (!ListTools.isInList(neighbors, labels[p-width]))
									neighbors.add(labels[p-width]);
							}
							if ((labels[p+width]!=0) && (labels[p+width]!=label)) {
								if (!ListTools.isInList(neighbors, labels[p+width]))
									neighbors.add(labels[p+width]);
							}
			                ++p;
			            }
			        }
					// newlabel starts at 0 and moves to a neighbour only when that neighbour is
					// smaller than the current choice, beginning with sizes[0]; if none is,
					// newlabel stays 0 and the component is erased.
					int newlabel = 0;
					if (!neighbors.isEmpty()) {
						Iterator<Integer> iter = neighbors.iterator();
						while(iter.hasNext()) {
			                final int lab = iter.next();
			                if (sizes[lab] < sizes[newlabel]) {
			                	newlabel = lab;
			                }
			            }
						iter = null;
					}
					// The flood from the current pixel rewrites the whole 8-connected component,
					// and its size moves to the target so later checks see the merged total.
					ModifyCC(x,y,pos,labels,width,height,newlabel);
					sizes[newlabel] += sizes[label];
					sizes[label]=0;
				}
		    	++x;++pos;
			}
		}
		// Index 0 is skipped so the background is never cleared.
		for (int i=1; i<sizes.length; ++i) { //1 et pas 0
			if ((0<sizes[i]) && (sizes[i]<minsize)) {
				ArrayComparator.Compare(labels, "!=", i, labels,0,labels);
				sizes[i] = 0;
			}
		}
	}
	
	/**
	 * For each pixel of a component sized between minsize and midsize, checks the already-scanned
	 * west, north, north-west and north-east neighbours in that order and absorbs the first
	 * foreign component whose combined size reaches midsize by flooding it with the current label.
	 * With 65 and 524, a 300-pixel component next to a 250-pixel one absorbs it (550), but not a
	 * 100-pixel one (400).
	 */
	private void MergeMediumCCs(final int[] labels, final int width, final int height, final int[] sizes, final int minsize, final int midsize) {
	    int pos, x, y;
	    for (y = 1; y < height; y++) {
	    	pos = y*width+(x=1);
		    while (x < width-1) {
				if ((labels[pos] != 0) && (minsize<=sizes[labels[pos]]) && (sizes[labels[pos]]<=midsize)) {
					final int label = labels[pos];
					int size = sizes[label];
					if ((labels[pos-1]!=0) && (labels[pos-1]!=label) && (midsize <= size + sizes[labels[pos-1]])) {
						sizes[label] += sizes[labels[pos-1]];
						sizes[labels[pos-1]] = 0;
						ModifyCC(x-1,y,pos-1,labels,width,height,label);
					}
					else if ((labels[pos-width]!=0) && (labels[pos-width]!=label) && (midsize <= size + sizes[labels[pos-width]])) {
						sizes[label] += sizes[labels[pos-width]];
						sizes[labels[pos-width]] = 0;
						ModifyCC(x,y-1,pos-width,labels,width,height,label);
					}
					else if ((labels[pos-width-1]!=0) && (labels[pos-width-1]!=label) && (midsize <= size + sizes[labels[pos-width-1]])) {
						sizes[label] += sizes[labels[pos-width-1]];
						sizes[labels[pos-width-1]] = 0;
						ModifyCC(x-1,y-1,pos-width-1,labels,width,height,label);
					}
					else if ((labels[pos-width+1]!=0) && (labels[pos-width+1]!=label) && (midsize <= size + sizes[labels[pos-width+1]])) {
						sizes[label] += sizes[labels[pos-width+1]];
						sizes[labels[pos-width+1]] = 0;
						ModifyCC(x+1,y-1,pos-width+1,labels,width,height,label);
					}
				}
		    	++x;++pos;
			}
		}
	}

	/**
	 * Breadth-first 8-connected flood fill: every pixel connected to p with the value found at p
	 * is set to val. A pixel may be queued more than once; the value check when it is taken out
	 * skips those already rewritten. val must differ from the starting value, or rewritten pixels
	 * would still match and be queued again without end.
	 */
	private void ModifyCC(final int xx, final int yy, final int p, final int[] array, final int width, final int height, final int val) {
		final int origin = array[p];
		Coordinates c;
		final Queue<Coordinates> fifo = new Queue<Coordinates>();
		fifo.Push(new Coordinates(xx, yy, 0, p));
		while(!fifo.Empty()) {
		    c = fifo.FrontPop();
		    if (array[c.Pos] == origin) {
		    	array[c.Pos] = val;
		    	if ((0<c.X) && (array[c.Pos-1] == origin)) {
		        	fifo.push(new Coordinates(c.X-1, c.Y, 0, c.Pos-1));
		        }
		    	if ((c.X+1<width) && (array[c.Pos+1] == origin)) {
		        	fifo.push(new Coordinates(c.X+1, c.Y,  0, c.Pos+1));
		        }
		        if ((0<c.Y) && (array[c.Pos-width] == origin)) {
		            fifo.push(new Coordinates(c.X, c.Y-1,  0, c.Pos-width));
		        }
		        if ((c.Y+1<height) && (array[c.Pos+width] == origin)) {
		        	fifo.push(new Coordinates(c.X, c.Y+1,  0, c.Pos+width));
		        }
		        if ((0<c.X && 0<c.Y) && (array[c.Pos-width-1] == origin)) {
		            fifo.push(new Coordinates(c.X-1,c.Y-1, 0, c.Pos-width-1));
		        }
		        if ((c.X+1<width && 0<c.Y) && (array[c.Pos-width+1] == origin)) {
		            fifo.push(new Coordinates(c.X+1,c.Y-1, 0, c.Pos-width+1));
		        }
		        if ((0<c.X && c.Y+1<height) && (array[c.Pos+width-1] == origin)) {
		            fifo.push(new Coordinates(c.X-1,c.Y+1, 0, c.Pos+width-1));
		        }
		        if ((c.X+1<width && c.Y+1<height) && (array[c.Pos+width+1] == origin)) {
		            fifo.push(new Coordinates(c.X+1,c.Y+1, 0, c.Pos+width+1));
		        }
		    }
		    c = null;
		}
	}
	
	/**
	 * Marks the ROI codes in a 3-byte-per-pixel color image: ROI100 pixels keep only the byte at
	 * offset 0, NUCLEI pixels only the byte at offset 2, other pixels are unchanged; basin
	 * contours are then drawn over it. rgb must hold three bytes per ROI pixel, and ROI types
	 * other than byte or 16-bit gray throw.
	 */
	public static void Paint(final BufferedImage basins, final BufferedImage rois, final BufferedImage rgb) {
		byte[] bbroi, bbrgb;
		int x;
		bbrgb = ((DataBufferByte) rgb.getRaster().getDataBuffer()).getData();
		switch (rois.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY :
				bbroi = ((DataBufferByte)rois.getRaster().getDataBuffer()).getData();
				x = 0;
				int posrgb = 0;
				while (x<bbroi.length) {
					switch(bbroi[x]&0xFF) {
						case ROI100 :
							bbrgb[posrgb+2] = (byte)0;
							bbrgb[posrgb+1] = (byte)0;
							break;
						case NUCLEI :
							bbrgb[posrgb+1] = (byte)0;
							bbrgb[posrgb] = (byte)0;
							break;
						default :
							break;
					}
					++x;posrgb+=3;
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY :
				final short[] sbroi = ((DataBufferUShort)rois.getRaster().getDataBuffer()).getData();
				x = 0;
				posrgb = 0;
				while (x<sbroi.length) {
					// Masking with 0xFFFF reads the short as unsigned, so the codes compare in the
					// 0..65535 range.
					switch(sbroi[x]&0xFFFF) {
						case ROI100 :
							bbrgb[posrgb+2] = (byte)0;
							bbrgb[posrgb+1] = (byte)0;
							break;
						case NUCLEI :
							bbrgb[posrgb+1] = (byte)0;
							bbrgb[posrgb] = (byte)0;
							break;
						default :
							break;
					}
					++x;posrgb+=3;
				}
				break;
			default : throw new IllegalArgumentException("Image ROIs type not supported. ");
			}
		ImageDrawer.Contour(rgb, basins, Colors.YELLOW7);
	}
	
}
