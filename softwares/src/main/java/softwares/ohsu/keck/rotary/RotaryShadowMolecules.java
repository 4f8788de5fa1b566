/*
 * Runs two exploratory image pipelines and shows each intermediate result through the display
 * field, which must be assigned before either method is called. Process enhances elongated bright
 * structures with directional openings, smoothing and filtering, then takes a Gabor response and
 * links its connected components with a path search on the inverted response. ProcessStat plots
 * the granulometry and anti-granulometry curves of the gray-level image. The filter objects are
 * built once as fields and reused by every call.
 */
package softwares.ohsu.keck.rotary;

import arrays.ArrayConverter;

import displays.Display;

import images.ImageArithmetic;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageOperations;

import java.awt.image.BufferedImage;

import mathematics.fourier.JTransformsComplex;

import measures.cclh.UnionFindCcl;

import morphology.Close;
import morphology.Open;
import morphology.StructuringElement;
import morphology.filters.ASFilterCloseOpen;
import morphology.granulometry.AntiGranulometry;
import morphology.granulometry.Granulometry;
import morphology.other.Paths;
import morphology.rank.RankCloseOpen;

import processing.filters.Gabor;
import processing.filters.GaborCircular;
import processing.filters.Gaussian;
import processing.filters.Invert;
import processing.thresholding.Binary;

public class RotaryShadowMolecules {
	
	public Display display = null;

	
	/**
	 * Size shared by every structuring element built here, including the disk used in Process.
	 */
	private final int order = 5;
	
	// STRUCTURING ELEMENT
	private final StructuringElement sehori = new StructuringElement (order,StructuringElement.HORIZONTAL);
	private final StructuringElement severt = new StructuringElement (order,StructuringElement.VERTICAL);
	private final StructuringElement se45 = new StructuringElement (order,StructuringElement.DIAGONAL45);
	private final StructuringElement se135 = new StructuringElement (order,StructuringElement.DIAGONAL135);
	
	
	// FILTERS
	private final Close close = new Close();
	private final Open open = new Open();
	private final RankCloseOpen rco = new RankCloseOpen();
	private final ASFilterCloseOpen asfco = new ASFilterCloseOpen();
	private final Gaussian gauss = new Gaussian();
	private final Gabor gabor = new Gabor();
	private final GaborCircular circgab = new GaborCircular();
	
	private final JTransformsComplex jt = new JTransformsComplex();
	
	private final Binary binary = new Binary(1);
	
	private final Invert invert = new Invert();
	
	private final Paths path = new Paths();
	
	private final UnionFindCcl ccl = new UnionFindCcl();
	
	private final ImageFeatures IF = new ImageFeatures();
	
	
	
	public void Process (BufferedImage image, int nbCPU) {
		
		display.Image(image, "Original", 1);
		
		// The input is used as given, without the gray-level conversion that ProcessStat applies.
		BufferedImage imndg = image;
		display.Image(imndg, "NDG", 1);
		
		// Each opening with a line segment keeps only the bright structures that contain a segment
		// in that direction; the pointwise maximum of the four results then keeps anything long
		// enough in at least one direction.
		BufferedImage reshori = open.Filter(imndg, sehori, nbCPU);
		BufferedImage resvert = open.Filter(imndg, severt, nbCPU);
		BufferedImage res45 = open.Filter(imndg, se45, nbCPU);
		BufferedImage res135 = open.Filter(imndg, se135, nbCPU);
		
		BufferedImage resmax1 = ImageOperations.Maximum(reshori, resvert);
		BufferedImage resmax2 = ImageOperations.Maximum(res45, res135);
		BufferedImage resmax = ImageOperations.Maximum(resmax1, resmax2);
		
		display.Image(resmax, "resm**", 1);
		
		gauss.Parameters(5, 1., jt, 2);
		BufferedImage resgauss = gauss.Filter(resmax, nbCPU);
		display.Image(resgauss, "resgauss", 1);
		
		BufferedImage resasfco = asfco.Filter(resgauss, new StructuringElement (order,StructuringElement.DISK), nbCPU);
		display.Image(resasfco, "resasfco", 1);
		
		// Subtracts the Gaussian-smoothed image from its alternating sequential filter output, so
		// only the difference between the two smoothings remains.
		BufferedImage ressub = ImageArithmetic.Subtract(resasfco, resgauss, 0, 0);
		display.Image(ressub, "ressub", 1);
		
		
		double sigmax = 2;
		// With sigmax 2, the Gabor kernel gets sigmay 3 and a wavelength of 6.
		double sigmay = 1.5*sigmax;
		double lambda = 3*sigmax;
		double phase = 0;
		BufferedImage resgabor = new BufferedImage(ressub.getWidth(), ressub.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		gabor.Parameters(0, 165, 15, sigmax, sigmay, lambda, phase, jt, 0, Gabor.MAX, true, false, false);
		gabor.Filter(ressub, resgabor, nbCPU);
		// The response is shifted down in place by its mean, truncated to int, before it is
		// binarized.
		double average = IF.Average(resgabor);
		ImageArithmetic.Subtract(resgabor, (int)average, resgabor, 0, 0);
		display.Image(resgabor, "resgabor 2", 1);
		
		BufferedImage imbin = binary.Filter(resgabor, 1, nbCPU);
		// Labeling must run here, because Labels1D below reads its result.
		ccl.Label(imbin, 0, true);
		
		BufferedImage resinv = invert.Filter(resgabor, nbCPU);
		
		// The flat label array is reshaped to width by height and passed as both the source and
		// the target markers of the path search.
		int[][] markers = ArrayConverter.to2D(ccl.Labels1D(), imbin.getWidth(), imbin.getHeight());
		path.Process(resinv, markers, markers, true, true, nbCPU);
		
		display.ArrayImage(path.Accumulator(), "Accumulator", 1);
		display.ArrayImage(path.Connections(), "Connections", 1);
	}
	
	
	public void ProcessStat (BufferedImage image, int nbCPU) {
		
		display.Image(image, "Original", 1);
		
		// The image is converted to gray level with CIE 709 weights before both size distributions
		// are measured.
		BufferedImage imndg = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CIE709);
		display.Image(imndg, "NDG", 1);
		
		Granulometry gran = new Granulometry();
		gran.Process(imndg, null, 1, 20, 1, -1, -2, nbCPU);
		display.Function(gran.Features(), "Gran", "X", "Y", 1);
		
		AntiGranulometry antigran = new AntiGranulometry();
		antigran.Process(imndg, null, 1, 20, 1, -1, -2, nbCPU);
		display.Function(antigran.Features(), "antigran", "X", "Y", 1);
		

		
	}

	
}
