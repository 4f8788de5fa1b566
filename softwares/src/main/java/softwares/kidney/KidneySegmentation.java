/*
 * Segments a kidney from one fixed image and its marker image, and writes each intermediate result
 * as a PNG into a numbered folder. The constructor smooths the image with an area closing and then
 * a close-open filter. It thresholds the result at the lowest value found under the red marker
 * pixels and keeps only the connected component that holds the first marker. That component is
 * dilated, and the contour of the dilation becomes an outer marker. The Sobel gradient is then
 * zeroed outside the dilated region, so only edges near the kidney remain.
 */
package softwares.kidney;

import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.Measures2D;
import measures.cclh.UnionFindCcl;

import morphology.Dilate;
import morphology.StructuringElement;
import morphology.filters.ASFilterCloseOpen;
import morphology.filters.AreaClosing;
import morphology.segmentation.watershed.Watershed;

import processing.filters.gradients.Sobel;
import processing.thresholding.Binary;

public class KidneySegmentation
{
	public KidneySegmentation() throws IOException
	{
		int nbCPU = 2;
		Binary binary = new Binary(1);
		String source = "/Users/user/Post Doc/Kidney/";
		String num = "05";
		String dest = source + num + "/";
		BufferedImage image = ImageIO.ReadWithImageJ(source + "Rein " + num + ".tif");
		BufferedImage markers = ImageIO.ReadWithImageJ(source + "Markers " + num + ".png");
		
		AreaClosing areacl = new AreaClosing();
		BufferedImage resarea = ImageNew.Same(image);
		// Area closing with threshold 200 writes into resarea, which ImageNew.Same gives the size
		// and type of the input.
		areacl.Filter(image, resarea, 200, true);
		ASFilterCloseOpen asfco = new ASFilterCloseOpen();
		BufferedImage resasf = asfco.Filter(resarea, new StructuringElement(3, StructuringElement.DISK), nbCPU);
		Sobel gradient = new Sobel();
		gradient.Parameters(Sobel.ABS_AND_DYNAMIC_EXPANSION);
		BufferedImage resgradient = gradient.Filter(resarea, nbCPU);
		ImageIO.Write(resarea, dest + "/resarea.png", ImageIO.PNG);
		ImageIO.Write(resasf, dest + "/resasf.png", ImageIO.PNG);
		
		// Marker pixels are the pure red ones of the markers image
		int min = 255;
		// min starts at 255 and drops to the lowest filtered value under any marker pixel; with no
		// marker pixel it stays at 255.
		int max = 0;
		int v;
		List<Coordinates> markerin = new ArrayList<Coordinates>(1321);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
			{
				// A pixel counts when its red sample is 255 and its green and blue samples are
				// both below 255, so (255, 0, 0) counts and white (255, 255, 255) does not.
				if (markers.getRaster().getSample(x, y, 0) == 255 && markers.getRaster().getSample(x, y, 1) < 255 && markers.getRaster().getSample(x, y, 2) < 255)
				{
					v = resasf.getRaster().getSample(x, y, 0);
					if (v > max)
						max = v;
					if (v < min)
						min = v;
					
					markerin.add(new Coordinates(x, y));
				}
			}
		
		BufferedImage immarkin = ImageNew.Same(image);
		ImageConverter.ListOfPointsToImage(markerin, immarkin);
		// Thresholds the close-open result at min, the lowest filtered value seen under a marker
		// pixel.
		BufferedImage resbin = binary.Filter(resasf, min, nbCPU);
		ImageIO.Write(resbin, dest + "/resbin.png", ImageIO.PNG);
		
		UnionFindCcl ccl = new UnionFindCcl();
		ccl.Label(resbin, 0, true);
		int[] labels = ccl.Labels1D();
		// Labels are stored row-major, so pixel (x, y) sits at y * width + x; an empty marker list
		// makes get(0) throw.
		int numccl = labels[markerin.get(0).Y * resbin.getWidth() + markerin.get(0).X];
		
		// Keep only the connected component containing the first marker
		int pos = 0;
		// pos advances with x and is never reset between rows, so it always equals y * width + x,
		// the index into labels.
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++, pos++)
				if (labels[pos] != numccl)
					resbin.getRaster().setSample(x, y, 0, 0);
		}
		
		ImageIO.Write(resbin, dest + "/resbinnew.png", ImageIO.PNG);
		
		Dilate dilate = new Dilate();
		dilate.Parameters(new StructuringElement(13, StructuringElement.DISK));
		BufferedImage resdil = dilate.Filter(resbin, nbCPU);
		
		Measures2D measures1 = new Measures2D(resdil);
		measures1.Basics(true, false);
		// The contour points of the dilated component become the outer marker list.
		List<Coordinates> markerout = measures1.Contour.Points();
		
		BufferedImage immarkout = ImageNew.Same(image);
		ImageConverter.ListOfPointsToImage(markerout, immarkout);

		ImageIO.Write(immarkin, dest + "/markerin.png", ImageIO.PNG);
		ImageIO.Write(immarkout, dest + "/markerout.png", ImageIO.PNG);		
		
		resbin = dilate.Filter(resbin, nbCPU);
		
		// Zeroes the gradient wherever the dilated component is 0, so nonzero edges remain only
		// inside it.
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (resbin.getRaster().getSample(x, y, 0) == 0)
					resgradient.getRaster().setSample(x, y, 0, 0);
		
		ImageIO.Write(resgradient, dest + "/resgradient.png", ImageIO.PNG);
		
		new Watershed();
		
		throw new Error("Update watershed call.");
	}
}
