package softwares.flieswings;

import arrays.ArrayFeatures;

import displays.Colors;

import images.ImageConverter;
import images.ImageDrawer;
import images.ImageIO;
import images.ImageTransformations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

import measures.BasicMeasures;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;
import measures.histogram.IntegralProjectionFunction;

import morphology.Dilate;
import morphology.Erode;
import morphology.StructuringElement;
import morphology.filters.ASFilterCloseOpen;

import processing.filters.Invert;
import processing.filters.gradients.SignalGradient;
import processing.filters.gradients.Sobel;
import processing.thresholding.Binary;
import processing.thresholding.ImageThresholder;
import processing.thresholding.MeanThresholding;

/**
 * Wing Segmentation.
 *
 */
public class WingSegmentation {

	int coucou;

	/**
	 * Dilate.
	 */
	private final Dilate dilate = new Dilate();

	/**
	 * Erode.
	 */
	private final Erode erode = new Erode();

	/**
	 * ASFilter.
	 */
	private final ASFilterCloseOpen asfco = new ASFilterCloseOpen();

	/**
	 * Binary Threshold.
	 */
	private final ImageThresholder binary = new Binary();

	/**
	 * Mean thresholding.
	 */
	private final ImageThresholder meanthresholder = new MeanThresholding();

	/**
	 * Integral Projections on lines and rows.
	 */
	private final IntegralProjectionFunction ipf = new IntegralProjectionFunction();

	/**
	 * Connected component labeling.
	 */
	private final ConnectedComponentLabeling ccl = new UnionFindCcl();

	/**
	 * Invert LUT.
	 */
	private final Invert invert = new Invert();

	/**
	 * Gradient
	 */
	private final SignalGradient gradient = new Sobel();

	/**
	 * Basic measures for outer part.
	 */
	private final BasicMeasures bbcpsout = new BasicMeasures();

	/**
	 * Basic measures for inner part.
	 */
	private final BasicMeasures bbcpsin = new BasicMeasures();

	/**
	 * Basic measures for all parts.
	 */
	private final BasicMeasures bbcpsborder = new BasicMeasures();

	/**
	 * Experience directory from where the wing is.
	 */
	private String wingname = null;

	/**
	 * Image width. Set during symmetries detection.
	 */
	private int width = 0;

	/**
	 * Image height. Set during symmetries detection.
	 */
	private int height = 0;

	/**
	 * Presence of symmetry along X axis.
	 */
	private boolean symx;

	/**
	 * Presence of symmetry along Y axis.
	 */
	private boolean symy;

	/**
	 * Wing binary mask. Set during symmetries detection.
	 */
	private BufferedImage result = null;

	/**
	 * Markers for discovery.
	 */
	private BufferedImage markers = null;

	/**
	 * Array Features.
	 */
	private final ArrayFeatures AF = new ArrayFeatures();

	/**
	 * Default constructor.
	 */
	public WingSegmentation() {
		// The parameter 2 is handed to the Sobel gradient at construction time.
		gradient.Parameters(new Object[] {SignalGradient.ABS_AND_DYNAMIC_EXPANSION});
	}

	/**
	 *  Method to get a proposition.
	 * 
	 */
	public void Segmentation(File sourcepath, String Extension, int nbCPU) throws IOException {

		BufferedImage image;
		BufferedImage FF;
		BufferedImage FFmax;
		File out;

		File[] folders = sourcepath.listFiles();

		for(int f=0; f<folders.length; ++f) {

			wingname = folders[f].getName();

			//Read TT projection.
			image = ImageIO.Read(folders[f].getAbsolutePath() + "/ZProjection/" + wingname + " TT" + Extension + ".png");

			out = new File(folders[f].getAbsolutePath() + "/Segmentation/");
			if(!out.exists()) {
				out.mkdirs();
			}

			// Sets width, height, result, markers, symx and symy, which the steps below rely on.
			Orientation(image, nbCPU);

			// FF is read with the same projection suffix as the TT read above; FF Max is fixed.
			FF = ImageIO.Read(folders[f].getAbsolutePath() + "/ZProjection/" + wingname + " FF" + Extension + ".png");
			FFmax = ImageIO.Read(folders[f].getAbsolutePath() + "/ZProjection/" + wingname + " FF Max.png");

			//Clears pixels outside the mask.
			int wid = image.getWidth();
			int hei = image.getHeight();
			for(int y=0; y<hei; ++y) {
				for(int x=0; x<wid; ++x) {

					// The mask result must have the same size as the FF images.
					if(result.getRaster().getSample(x, y, 0)==0) {
						FF.getRaster().setSample(x, y, 0, 0);
						FFmax.getRaster().setSample(x, y, 0, 0);
					}
				}
			}

			//Symmetry result!
			if(symx) {
				// Every image, mask and markers included, is flipped the same way so they stay
				// aligned once written.
				ImageTransformations.FlipX(FF);
				ImageTransformations.FlipX(FFmax);
				ImageTransformations.FlipX(markers);
				ImageTransformations.FlipX(result);
			}
			if(symy) {
				ImageTransformations.FlipY(FF);
				ImageTransformations.FlipY(FFmax);
				ImageTransformations.FlipY(markers);
				ImageTransformations.FlipY(result);
			}

			ImageIO.Write(result, out.getAbsolutePath() + "/" + wingname + " Mask.png", ImageIO.PNG);

			ImageIO.Write(FF, out.getAbsolutePath() + "/" + wingname + " FF.png", ImageIO.PNG);
			ImageIO.Write(FFmax, out.getAbsolutePath() + "/" + wingname + " FF Max.png", ImageIO.PNG);

			ImageIO.Write(markers, out.getAbsolutePath() + "/" + wingname + " Markers.png", ImageIO.PNG);
		}
	}

	/**
	 * Extracts the wing boundaries and draws them on the markers image.
	 * 
	 */
	private void Orientation(BufferedImage image, int nbCPU) {

		width = image.getWidth();
		height = image.getHeight();

		//Processes.
		symy = false;
		symx = false;

		//Apply ASF.
		BufferedImage resasfco = asfco.Filter(image, new StructuringElement(new Object[] {5, StructuringElement.OCTAGON}), nbCPU);

		//Threshold.
		BufferedImage bin = meanthresholder.Filter(resasfco, nbCPU);

		BufferedImage bininv = invert.Filter(bin, nbCPU);

		//Keep the biggest object in image.
		//Label biggest.
		ccl.Label(bininv, 0, true);
		//Discard all components except the biggest.
		if(ccl.ConnectedComponentsNumber() > 1) {
			//Get biggest. 
			int max = AF.Maximum(ccl.Sizes());
			//Discard small ones.
			ccl.DeleteSmallerThan(bininv, max);
		}

		markers = ImageConverter.GrayToColor(image);

		//Contour binary border.
		bbcpsborder.Compute(bininv, true);
		ImageDrawer.Coordinates(markers, bbcpsborder.Boundary, 0, Colors.WHITE);

		//Erode for inner errors.
		BufferedImage bineroded = erode.Filter(bininv, new StructuringElement(new Object[] {31, StructuringElement.SQUARE}), nbCPU);

		//boundary from inside.
		bbcpsin.Compute(bineroded, true);
		// Points on the image frame are dropped, since the frame is not a real wing edge.
		DeleteBorder(bbcpsin.Boundary);
		ImageDrawer.Coordinates(markers, bbcpsin.Boundary, 0, Colors.RED);

		//Dilate for outer errors.
		BufferedImage bindilated = dilate.Filter(bininv, new StructuringElement(new Object[] {31, StructuringElement.SQUARE}), nbCPU);

		//boundary from outside.
		bbcpsout.Compute(bindilated, true);
		DeleteBorder(bbcpsout.Boundary);
		ImageDrawer.Coordinates(markers, bbcpsout.Boundary, 0, Colors.BLUE);
		
		// Always throws after drawing the markers, so callers get no finished mask.
		throw new Error("Convertion not fixed.");
	}

	/**
	 * Removes the points lying on the image border.
	 */
	private void DeleteBorder(CoordinatesManager manager) {
		Coordinates p;
		// The index only moves on when a point is kept, because Remove shifts the later points
		// down.
		for(int i=0; i<manager.Size();) {
			p = manager.Point(i);
			if(!(p.X == 0 || p.Y == 0 || p.X == width-1 || p.Y == height-1))
				++i;
			else
				manager.Remove(i);
		}
	}
}
