/*
 * Samples a gray-level or binary image along concentric circles around a centre, keeping one
 * sample per degree per circle in a nbCercles-by-360 int table. The one-argument-count Compute
 * takes the barycentre of all positive pixels as centre and the largest distance from it to any
 * positive pixel as radius, then hands both to the four-argument Compute, which does the sampling.
 * Each Compute call builds a new table through SetDimension, so an array obtained earlier from
 * getSignature is not changed by later calls.
 */
package characterization.shapes.polarSignature;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;

//==========================================================
public class PolarSignature
//==========================================================
{
//-----------------------------------------
// Variables
//-----------------------------------------
	
	private int nbCercles = 0;
	/**
	 * Signature[i][j] holds the sample on circle i at angle j degrees; it stays null until
	 * SetDimension runs.
	 */
	private int [][] Signature;
	/**
	 * Set only by the four-argument Compute, so getCentre returns null before any Compute.
	 */
	private Coordinate Centre;
	

	@SuppressWarnings("unused")
	private String Nom = null;

	
//-----------------------------------------
// Constructeurs
//-----------------------------------------

	public PolarSignature() { }

	/**
	 * Allocates the table at once; a zero or negative count throws an Error.
	 */
	public PolarSignature(int nbCercles)
	{ SetDimension(nbCercles); }

	private void SetDimension(int nbCercles)
	{
		// Rejecting counts below 1 keeps the later division RayonMax / nbCercles away from zero.
		if (nbCercles <= 0)
			throw new Error("Nombre de cercles negatif ou nul dans SignaturePolaire2D : " + nbCercles);
		this.nbCercles = nbCercles;
		Signature = null;
		// Java fills the new array with zeros, so every entry starts as background.
		Signature = new int[nbCercles][360];
	}

//-----------------------------------------
// Auxiliaires
//-----------------------------------------

	/**
	* Calcul avec centre de gravite et determination du rayon max
	* @param image : image niveaux de gris
	* @param nbCercles : nombre de cercles
	*/
	public void Compute(BufferedImage image, int nbCercles)
	{
		// Verification
		if (!(ImageTools.isGrayLevel(image) || image.getType() == BufferedImage.TYPE_BYTE_BINARY))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		int largeur = image.getWidth();
		int hauteur = image.getHeight();

		Metric distances = new Euclidian();
	 
		// Calcul du barycentre
		double x = 0.0;
		double y = 0.0;
		int nb = 0;

	   WritableRaster wr = image.getRaster();

		// Called here so a bad count fails before the two full image scans; the delegated Compute
		// calls it again.
		SetDimension(nbCercles);
	
		// i runs over rows and j over columns, so getSample(j, i, 0) reads band 0 at x = j, y = i;
		// any positive sample counts as part of the shape.
		for (int i = 0; i < hauteur; i++)
			for (int j= 0; j < largeur; j++)
				if (wr.getSample(j, i, 0) > 0)
				{
					x += j;
					y += i;
					nb++;
				}
		
		// With no positive pixel, nb is 0 and both coordinates become NaN through double division.
		Coordinate Barycentre = new Coordinate(x / nb, y / nb);

		// Determination du rayon maximal
		double Rmax = 0.0;
		for (int i = 0; i < hauteur; i++)
		for (int j = 0; j < largeur; j++)
			if (wr.getSample(j, i, 0) > 0)
			{
				// Both points get z = 0, so the metric gives the planar distance.
				double dist = distances.Distance(Barycentre.X, Barycentre.Y, 0, j, i, 0);
				if (dist > Rmax) Rmax = dist;
			}
			
	   wr = null;
	   
	   Compute(image, nbCercles,  Barycentre, Rmax);
	}

	/**
	* Calcul avec un centre et un rayon max donnes
	* @param image : image niveaux de gris
	* @param nbCercles : nombre de cercles
	* @param Barycentre, le coordonnees du centre
	* @param RayonMax, le rayon max
	*/
	public void Compute(BufferedImage image, int nbCercles, Coordinate Barycentre, double RayonMax)
	{

		int hauteur = image.getHeight();
		int largeur = image.getWidth();
		// rayon is the ring width; with RayonMax 10 and 4 circles it is 2.5, and circle i is
		// sampled at (i + 0.5) * 2.5, so at 1.25, 3.75, 6.25 and 8.75, which keeps every circle
		// inside RayonMax.
		double rayon = RayonMax / nbCercles;

		WritableRaster wr = image.getRaster();

		SetDimension(nbCercles);

		// Stores the caller's Coordinate object itself, not a copy.
		Centre = Barycentre;


		// Calcul
		for (int i = 0; i < nbCercles; i++)
			for (int j = 0; j < 360; j++)
			{
				// Adding 0.5 before the int cast rounds non-negative positions to the nearest
				// pixel; the cast truncates toward zero, so a position of -0.7 also lands on 0 and
				// passes the bounds check.
				int x = (int)(Barycentre.X + (i+.5) * rayon * Math.cos(j * Math.PI / 180.0) + 0.5);
				int y = (int)(Barycentre.Y + (i+.5) * rayon * Math.sin(j * Math.PI / 180.0) + 0.5);
				// Points falling outside the image are recorded as 0, the same as background.
				if (x >= 0 && y >= 0 && x < largeur && y < hauteur)
					Signature[i][j] = wr.getSample(x, y, 0);
				else
					Signature[i][j] = 0;
			} /* for i, j , else */

	   wr = null;
	}

//-----------------------------------------
// Accesseurs
//-----------------------------------------

	public int getNbCercles() { return nbCercles; }
	//---------------------------------------------

	public int [][] getSignature() { return Signature; }
	//---------------------------------------------

	public Coordinate getCentre() { return Centre; }
	//---------------------------------------------

//-----------------------------------------
// Import/export
//-----------------------------------------

//---------------------------------------------
	public String toString()
//---------------------------------------------
	{ return Nom; }

//=====================================================================
} /* PolarSignature */
//=====================================================================
