/*
 * Segments lamin-stained nuclei from a stack of 2D slices. LaminAC_2D and LaminB_2D do the same
 * steps: they project the stack to one image, make it 8-bit gray if needed, and pass it to
 * LaminABC_2D. LaminABC_2D can also be called directly with an 8-bit gray image. It chains median,
 * ultimate opening, white top-hat, area opening and opening to build a marker image, then runs a
 * watershed on a Sobel gradient. The operator objects and structuring elements are instance fields
 * shared by every call on an instance, and a non-null respath makes the methods write intermediate
 * images into that folder.
 */
package segmentation.cells;

import displays.Colors;
import displays.Display;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.io.IOException;

import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.Dilate;
import morphology.Erode;
import morphology.Open;
import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.filters.AreaOpening;
import morphology.filters.ToggleMapping;
import morphology.residues.UltimateOpening;
import morphology.segmentation.minmax.Maxima;
import morphology.segmentation.watershed.Watershed;

import processing.filters.DynamicExpansion;
import processing.filters.Median;
import processing.filters.gradients.Sobel;
import processing.thresholding.Huang;
import processing.zprojection.ZProjectionCMM;

public class Lamin {
	
	
	
	//######################################################
	//######################################################
	//### Computational stuff
	//######################################################
	//######################################################
	
	// Area opening and connected component labeling
	private final AreaOpening areaop = new AreaOpening();
	/**
	 * Used only when DeleteOnBorders is true, to label the final mask and remove components
	 * touching the image border.
	 */
	private final UnionFindCcl ccl = new UnionFindCcl();
	private final DistanceMapComputer dmc = new DistanceMapComputer();
	// Morphology Computational stuff for binary morphology
	private final Dilate dilate = new Dilate();
	private final Erode erode = new Erode();
	// Morphology Computational stuff
	private final Huang huang = new Huang();
	private final Maxima maxima = new Maxima();
	// Morphology Computational stuff
	private final Median median = new Median();
	private final Open open = new Open();
	// Morphology Computational stuff
	private final Sobel sobel = new Sobel();
	private final ToggleMapping tm = new ToggleMapping();
	// Morphology Computational stuff
	private final UltimateOpening uo = new UltimateOpening();
	// Morphology Computational stuff
	private final Watershed watershed = new Watershed();
	// Morphology Computational stuff
	private final WhiteTopHat wth = new WhiteTopHat();
	// Morphology Computational stuff
	private final ZProjectionCMM zp = new ZProjectionCMM();
	
	private final StructuringElement se_disk_1 = new StructuringElement(new Object[]{1, StructuringElement.DISK});
	private final StructuringElement se_disk_2 = new StructuringElement(new Object[]{2, StructuringElement.DISK});
	private final StructuringElement se_disk_3 = new StructuringElement(new Object[]{2, StructuringElement.DISK});
	private final StructuringElement se_disk_5 = new StructuringElement(new Object[]{5, StructuringElement.DISK});
	private final StructuringElement se_hexagon_1 = new StructuringElement(new Object[]{1, StructuringElement.HEXAGON});
	private final StructuringElement se_hexagon_3 = new StructuringElement(new Object[]{3, StructuringElement.HEXAGON});
	private final StructuringElement se_montanari_3 = new StructuringElement(new Object[]{3, StructuringElement.MONTANARI});
	private final StructuringElement se_montanari_5 = new StructuringElement(new Object[]{5, StructuringElement.MONTANARI});

	
	
	
	//######################################################
	//######################################################
	//### Display to debug or explore dat.
	//######################################################
	//######################################################
	
	/**
	 * Possible display to debug or explore results. Default is null.
	 */
	public Display display = null;
	/**
	 * Set to true to remove nuclei in contact to the border. Default is false.
	 */
	public boolean DeleteOnBorders = false;
	
	
	
	
	
	//######################################################
	//######################################################
	//### Instance stuff
	//######################################################
	//######################################################
	
	private final ImageFeatures IF = new ImageFeatures();
	
	
	
	
	//######################################################
	//######################################################
	//### Core stuff
	//######################################################
	//######################################################
	
	public int ZProjectionIter = 13;
	
	/**
	 * Passed to zp.Classic as the projection mode, together with ZProjectionIter and a hexagonal
	 * element.
	 */
	public int ZProjectionType = ZProjectionCMM.WHITE;
	
	//########################
	//### LaminAC
	//########################
	public BufferedImage LaminAC_2D(BufferedImage[] lamin, String respath, int nbCPU) throws IOException {
		// Z-projection
		BufferedImage zproj = ImageNew.Same(lamin[0]);
		// The projection is written into zproj, which is shaped like lamin[0], so the array must
		// hold at least one slice.
		zp.Classic(lamin, ZProjectionType, StructuringElement.HEXAGON, ZProjectionIter, true, zproj, nbCPU);
		
		if (respath != null) {
			ImageIO.Write(zproj, respath + "/ZProjection.png", ImageIO.PNG);
		}
		
		// ZProjection.png is already saved in the projection's own range; the conversion happens
		// afterwards because LaminABC_2D throws for any type other than TYPE_BYTE_GRAY.
		zproj = Converter(zproj);
		
		return LaminABC_2D(zproj, respath, nbCPU);
	}
	
	
	
	//########################
	//### LaminB
	//########################
	public BufferedImage LaminB_2D(BufferedImage[] lamin, String respath, int nbCPU) throws IOException {
		// Z-projection
		BufferedImage zproj = ImageNew.Same(lamin[0]);
		// Same projection and conversion as LaminAC_2D; the two entry points differ only in name.
		zp.Classic(lamin, ZProjectionType, StructuringElement.HEXAGON, ZProjectionIter, true, zproj, nbCPU);
		
		if (respath != null) {
			ImageIO.Write(zproj, respath + "/ZProjection.png", ImageIO.PNG);
		}
		
		zproj = Converter(zproj);
		
		return LaminABC_2D(zproj, respath, nbCPU);
	}
	
	
	
	
	//========================
	//========================
	//=== Processing
	//========================
	//========================
	
	
	public int AreaOpSize = 511;
	/**
	 * Public so callers can tune the white top-hat (wthse) and ultimate opening (uose) elements,
	 * and AreaOpSize, before calling LaminABC_2D.
	 */
	public StructuringElement wthse = new StructuringElement(new Object[]{123, StructuringElement.DISK});
	public StructuringElement uose = new StructuringElement(new Object[]{163, StructuringElement.HEXAGON});
	
	public BufferedImage LaminABC_2D(BufferedImage Source, String respath, int nbCPU) throws IOException {
		if (Source.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			// The LaminAC_2D and LaminB_2D entry points convert before calling, so this check only
			// rejects direct callers that pass other types.
			throw new IllegalArgumentException("TYPE_BYTE_GRAY image required.");
		}
		
		// Result
		BufferedImage result = ImageNew.Clone(Source);
		
		// Temporary images
		BufferedImage tmp1 = ImageNew.Same(Source);
		// Three buffers are reused across steps, so each res* alias is valid only until its buffer
		// is written again; for example resmed lives in tmp1 until the area opening overwrites it.
		BufferedImage tmp2 = ImageNew.Same(Source);
		BufferedImage tmp3 = ImageNew.Same(Source);
		
		median.Filter(Source, se_disk_2, tmp1, nbCPU);
		BufferedImage resmed = tmp1;
		
		uo.Filter(resmed, uose, tmp2, nbCPU);
		BufferedImage resuo = tmp2;
		
		// Both the ultimate opening and the top-hat must read resmed before the area opening below
		// writes into tmp1.
		wth.Filter(resmed, wthse, tmp3, nbCPU);
		BufferedImage reswth = tmp3;
		
		areaop.Filter(reswth, tmp1, AreaOpSize, true);
		BufferedImage resao = tmp1;
		
		// Writing into tmp3 discards the top-hat result, which the area opening has already
		// consumed.
		open.Filter(resao, se_hexagon_3, tmp3, nbCPU);
		BufferedImage resop = tmp3;
		
		// Create marker
		BufferedImage resclean = ImageNew.Same(Source);
		
		// Keeps opened pixels brighter than 5 and then zeroes every pixel where the ultimate
		// opening residue is not above 1, giving resclean.
		ImageComparator.Compare(resop, ">", 5, resop, 0, resclean);
		ImageComparator.Compare(resuo, ">", 1, resclean, 0, resclean);
		
		// The mean of resclean becomes the marker threshold used below.
		int mean = (int) Math.round(IF.Average(resclean, 0));
		
		sobel.HowCorrect(Sobel.ABS_AND_DYNAMIC_EXPANSION);
		// The gradient overwrites resop in tmp3, which is safe because resop was last read at the
		// first comparison.
		sobel.Filter(resao, tmp3, nbCPU);
		BufferedImage ressobel = tmp3;
		
		BufferedImage markers = ImageNew.Integer(Source.getWidth(), Source.getHeight(), 1);
		
		// Marker values for a mean of 40: a resclean pixel of 60 gets 255, a pixel of 20 gets 0,
		// and a zero pixel, or one without an ultimate opening residue, gets 128.
		ImageComparator.Compare(resclean, ">=", mean, 255, 0, markers);
		ImageComparator.Compare(resclean, "!=", 0, markers, 128, markers);
		ImageComparator.Compare(resuo, ">", 1, markers, 128, markers);
		
		watershed.watershed(ressobel, markers, se_disk_1);
		
		// Only basins labelled 255 are kept, and the result is converted to bytes in tmp1 as a
		// binary mask.
		ImageComparator.Compare(watershed.Basins(), "==", 255, 255, 0, watershed.Basins());
		ImageConverter.IntToByte(watershed.Basins(), tmp1);
		
		if (DeleteOnBorders) {
			ccl.Label(tmp1, 0, true);
			ccl.DeleteOnBorder(tmp1, new int[]{});
		}
		
		// Result starts as a clone of Source, so the output keeps the original gray levels inside
		// the nuclei and is 0 elsewhere.
		ImageComparator.Compare(tmp1, "!=", 0, result, 0, result);
		
		if (respath != null) {
			ImageIO.Write(result, respath + "/Segmentation.png", ImageIO.PNG);
		}
		
		if (respath != null) {
			BufferedImage rbg = ImageConverter.GrayToColor(Source);
			
			// Watershed edges are drawn in red over a color copy of Source, as a visual check of
			// the segmentation.
			ImageDrawer.Draw(rbg, watershed.Edges(), Colors.RED);
			ImageIO.Write(rbg, respath + "/Segmentation RGB.png", ImageIO.PNG);
			rbg = null;
		}
		
		ressobel = null;
		resop = null;
		resao = null;
		reswth = null;
		resuo = null;
		resmed = null;
		markers = null;
		resclean = null;
		
		tmp3 = null;
		tmp2 = null;
		tmp1 = null;
		
		return result;
	}
	
	
	
	
	/**
	 * Used only by Converter.
	 */
	private final DynamicExpansion de = new DynamicExpansion();
	
	// Rescales a non 8-bit image to [0, 255] and converts it to TYPE_BYTE_GRAY.
	private BufferedImage Converter(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			return image;
		}
		int max = (int) IF.Maximum(image);
		// The stretch maps [0, max] to [0, 255] in place, so the caller's image is modified; for
		// example, a maximum of 4095 becomes 255 before the copy to TYPE_BYTE_GRAY.
		de.Filter(image, 0, max, 0, 255, image, 1);
		BufferedImage im8 = ImageNew.Same(image, BufferedImage.TYPE_BYTE_GRAY);
		ImageConverter.Universal(image, im8);
		return im8;
	}
	
}// end of segmentation.cells.Lamin class.
