/*
 * Estimates a homography between four reference corner points and four points found in an image.
 * It then draws the resulting quadrilateral in red on that image and shows it. ComputeOnBoard
 * finds its image points through a chain of morphological filters and connected-component
 * labelling, shown step by step on the Display. ComputeOnCage uses fixed pixel coordinates
 * instead. Both methods append to the shared refpoints and impts lists, pair them by index into a
 * map, and pass the map to Monkey_Homography.Compute; they then read its four corner matrices to
 * draw the outline. The Display given to the constructor must be non-null before either method
 * runs.
 */
package softwares.ohsu.monkeys.homography;

import arrays.ArrayFeatures;

import displays.Colors;
import displays.Display;

import images.ImageConverter;
import images.ImageDrawer;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import measures.cclh.UnionFindCcl;

import morphology.Close;
import morphology.Dilate;
import morphology.Erode;
import morphology.Open;
import morphology.StructuringElement;
import morphology.residues.UltimateErode;

import processing.filters.DynamicExpansion;
import processing.filters.Invert;
import processing.thresholding.Binary;

public class Monkey_Main
{
	int coucou;
	
	private Binary binary = new Binary(); 
	private Close close = new Close();
	private Erode erode = new Erode();
	private Dilate dilate = new Dilate();
	private DynamicExpansion dynexp = new DynamicExpansion();
	private ImageDrawer drawer = new ImageDrawer();
	private Invert invert = new Invert();
	private Open open = new Open();
	private UltimateErode ue = new UltimateErode(); 
	private UnionFindCcl ccl = new UnionFindCcl();
	private Monkey_Homography homography = new Monkey_Homography();
	/**
	 * Both lists are instance state and are only appended to, so each call of a Compute method
	 * adds four more points to whatever earlier calls left.
	 */
	private List<Monkey_InterestPoint>  refpoints = new Vector<Monkey_InterestPoint>(13); 
	private List<Monkey_InterestPoint>  impts = new Vector<Monkey_InterestPoint>(13);
	private final ArrayFeatures AF = new ArrayFeatures(); 

	public Display display = null; 
	
	/**
	 * Constructor of class.
	 */
	public Monkey_Main(Display pdisplay)
	{
		display = pdisplay;  
	}
	
	public void ComputeOnBoard(BufferedImage image, int nbCPU)
	{
		// Reference corners are listed clockwise from upper left, and the image points below must
		// come in the same order, because pairing is by list index.
		refpoints.add(new Monkey_InterestPoint(1, 1.8125, 5.75, 1)); // upper left corner 
		refpoints.add(new Monkey_InterestPoint(1, 22.0, 5.75, 1)); // upper right corner
		refpoints.add(new Monkey_InterestPoint(1, 22.8125, 30.0, 1)); // lower right corner
		refpoints.add(new Monkey_InterestPoint(1, 2.6875, 30.0, 1)); // lower left corner
		for (Monkey_InterestPoint points : refpoints)
		{
			points.Normalize(24, 36); 
		}
		
		display.Image(image,  "Original", 1); 
		BufferedImage imgray = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CIE709); 
		// Closing with a 7×7 square smooths the gray image before the fixed threshold of 200 in
		// the next step.
		BufferedImage imcl = close.Filter(imgray, new StructuringElement(7, StructuringElement.SQUARE), nbCPU); // TF a ajuster. 
		display.Image(imcl,  "Closed", 1); 
		BufferedImage imbin = binary.Filter(imcl, 200, nbCPU); 
		display.Image(imbin,  "Binary 1", 1);  
		// Dilates with the structuring element held by the closing filter, so the same square is
		// reused.
		BufferedImage imdil = dilate.Filter(imbin, close.getStructuringElement(), nbCPU); 
		display.Image(imdil, "Dilate", 1); 
		BufferedImage iminv = invert.Filter(imdil, nbCPU ); 
		
		// Labels the inverted image, then removes the components touching the image border; the
		// result is shown as "Border cleaned".
		ccl.Label(iminv, 0, true); 
		ccl.DeleteOnBorder(iminv, new int[0]); 
		display.Image(iminv, "Border cleaned", 1); 
		// The 13×13 dilation takes imdil as its fourth argument, and imdil is the image labelled
		// next.
		dilate.Filter(iminv, new StructuringElement(13, StructuringElement.SQUARE), imdil, nbCPU); 
		
		ccl.Label(imdil, 0, true); 
		// Largest component size, scanned from index 1 so index 0 of the size array is left out;
		// it is the limit handed to DeleteSmallerThan.
		int max = AF.Maximum(ccl.Sizes(), 1, ccl.Sizes().length); 
		ccl.DeleteSmallerThan(imdil, max); 
		display.Image(imdil, "Dilated cleaned", 1); 
		
		// Erosion reuses the structuring element held by the dilate filter, pairing it with the
		// dilation before it.
		BufferedImage imero = erode.Filter(imdil,  dilate.getStructuringElement(), nbCPU); 
		display.Image(imero, "Eroded", 1); 
		
		ue.Parameters(new StructuringElement(6, StructuringElement.MONTANARI)); 
		BufferedImage imue = ue.Filter(imero, nbCPU); 
		display.Image(imue, "Ultimate Opening", 1); 
		
		ccl.Label(imue, 0, true); 
		int[] array1D = ccl.Labels1D(); 
		display.ArrayImage(array1D, image.getWidth(), image.getHeight(), "Labels", 1); 
		ccl.ComputeBoundingBoxes(); 
		int[] vx = ccl.minx(); 
		int[] vy = ccl.miny(); 
		
		// Image corners are the bounding-box minima of four fixed labels, and the array reads fail
		// if these indices are beyond the labels found. Their order matches the reference corners.
		impts.add(new Monkey_InterestPoint(1, vx[403], vy[403], 1)); 
		impts.add(new Monkey_InterestPoint(1, vx[476], vy[476], 1)); 
		impts.add(new Monkey_InterestPoint(1, vx[31], vy[31], 1)); 
		impts.add(new Monkey_InterestPoint(1, vx[1], vy[1], 1)); 
		
		// Image points are normalized with the same arguments, (24, 36), as the reference points.
		for (Monkey_InterestPoint points : impts)
		{
			points.Normalize(24, 36);
		}
		// Pairing below is by index, so lists of unequal size stop the run with an Error.
		if (impts.size() != refpoints.size())
			throw new Error("Souci: impts.size() != refpoints.size()"); 

		Map<Monkey_InterestPoint, Monkey_InterestPoint>  matchedPoints = new HashMap<Monkey_InterestPoint, Monkey_InterestPoint>(13); 
		for (int i = 0; i < impts.size(); i++)
			matchedPoints.put(refpoints.get(i), impts.get(i)); 
		homography.Compute(matchedPoints); 
		
		// Each corner is read as a column: row 0 is x and row 1 is y, truncated to int pixel
		// positions.
		double[][] c1 = homography.corner1.getArray();
		double[][] c2 = homography.corner2.getArray(); 
		double[][] c3 = homography.corner3.getArray();
		double[][] c4 = homography.corner4.getArray();
		
		// Four 3-pixel red segments join corners 1, 2, 3, 4 and back to 1, closing the
		// quadrilateral on the original image.
		ImageDrawer.Line(image, (int) c1[0][0], (int) c1[1][0], (int) c2[0][0], (int) c2[1][0], 3, Colors.RED); // 1 => 2
		ImageDrawer.Line(image, (int) c2[0][0], (int) c2[1][0], (int) c3[0][0], (int) c3[1][0], 3, Colors.RED); // 2 => 3
		ImageDrawer.Line(image, (int) c3[0][0], (int) c3[1][0], (int) c4[0][0], (int) c4[1][0], 3, Colors.RED); // 3 => 4 
		ImageDrawer.Line(image, (int) c4[0][0], (int) c4[1][0], (int) c1[0][0], (int) c1[1][0], 3, Colors.RED); // 4 => 1
		display.Image(image,  "result", 1); 
		System.out.println("Done."); 
	}
	
	public void ComputeOnCage(BufferedImage image, int nbCPU)
	{
		// Shift applied to every reference x, so the corners sit at x = 5.25 and x = 11.0 (−12 +
		// 17.25 and −12 + 23.0).
		final double x = -12; 
		refpoints.add(new Monkey_InterestPoint(1, x+17.25, 47.5, 1)); // upper left corner 
		refpoints.add(new Monkey_InterestPoint(1, x+23.0, 47.5, 1)); // upper right corner
		refpoints.add(new Monkey_InterestPoint(1, x+23.0, 71.5, 1)); // lower right corner
		refpoints.add(new Monkey_InterestPoint(1, x+17.25, 71.5, 1)); // lower left corner
		for (Monkey_InterestPoint points : refpoints)
		{
			points.Normalize(30, 86.5); // normalisation de la boite de destination
		}
		// Image corners are fixed pixel positions, and their order must match the reference list,
		// as pairing is by index.
		impts.add(new Monkey_InterestPoint(1, 763, 377, 1));
		impts.add(new Monkey_InterestPoint(1, 840, 392, 1));
		impts.add(new Monkey_InterestPoint(1, 863, 257, 1));
		impts.add(new Monkey_InterestPoint(1, 781, 247, 1));
		
		for (Monkey_InterestPoint points : impts)
		{
			points.Normalize(1360, 1024); // normalisation du cadre de l'image
			// The green cross is drawn after Normalize, at the point's x and y as they then stand,
			// truncated to int.
			ImageDrawer.Cross(image, (int) points.x, (int) points.y, 5, 1, Colors.GREEN);
		}

		Map<Monkey_InterestPoint, Monkey_InterestPoint>  matchedPoints = new HashMap<Monkey_InterestPoint, Monkey_InterestPoint>(13); 
		// Pairs reference point i with image point i for every index of impts.
		for (int i = 0; i < impts.size(); i++)
			matchedPoints.put(refpoints.get(i), impts.get(i)); 
		homography.Compute(matchedPoints); 
		
		final int LINE_SIZE = 1; 
		double[][] c1 = homography.corner1.getArray();
		double[][] c2 = homography.corner2.getArray(); 
		double[][] c3 = homography.corner3.getArray();
		double[][] c4 = homography.corner4.getArray();
		
		ImageDrawer.Line(image, (int) c1[0][0], (int) c1[1][0], (int) c2[0][0], (int) c2[1][0], LINE_SIZE, Colors.RED); // 1 => 2
		ImageDrawer.Line(image, (int) c2[0][0], (int) c2[1][0], (int) c3[0][0], (int) c3[1][0], LINE_SIZE, Colors.RED); // 2 => 3
		ImageDrawer.Line(image, (int) c3[0][0], (int) c3[1][0], (int) c4[0][0], (int) c4[1][0], LINE_SIZE, Colors.RED); // 3 => 4 
		ImageDrawer.Line(image, (int) c4[0][0], (int) c4[1][0], (int) c1[0][0], (int) c1[1][0], LINE_SIZE, Colors.RED); // 4 => 1
		display.Image(image,  "result", 1); 
		System.out.println("Done."); 
	}
}
