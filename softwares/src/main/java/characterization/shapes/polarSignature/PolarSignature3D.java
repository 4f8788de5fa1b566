/*
 * Holds the storage for a 3D polar signature: a count of balls, a zero-filled table of nbBoules
 * planes of 360 by 180 ints, a centre point and a name. The calculation method Calculer throws an
 * Error on every call, so the table never receives computed values and keeps only its initial
 * zeros. SetDimension is public and can resize the table at any time, replacing the previous
 * array.
 */
package characterization.shapes.polarSignature;

import dv.DV;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

//====================================================
/**
 * NOT UPGRADED !
 */
public class PolarSignature3D
//====================================================
{
//------------------------------------------
// Variables
//------------------------------------------


	public final int POINTS    = 0;
	public final int CUBES     = 1;
	public final int TRIANGLES = 2;

	private int nbBoules = 0;
	private int [][][] Signature;
	private boolean Effectue = false;
	/**
	 * Built eagerly with the no-argument Point3DF constructor and never reassigned, so getCentre
	 * never returns null.
	 */
	private Point Centre = new Point3DF();
	private String Nom = null;

//------------------------------------------
// Accesseurs
//------------------------------------------

	public boolean isEffectue() 
	{ return Effectue; }
	//------------------------

	public int getNbBoules() 
	{ return nbBoules; }
	//---------------------------------------------

	public int [][][] getSignature() 
	{ return Signature; }
	//---------------------------------------------

	public Point getCentre() 
	{ return Centre; }
	//---------------------------------------------

//------------------------------------------
// Constructeurs
//------------------------------------------

	public PolarSignature3D() {}

	/**
	 * The parameter sets the number of balls, not circles.
	 */
	public PolarSignature3D(int nbCercles)
	{ SetDimension(nbCercles); }

//------------------------------------------
// Auxiliaires
//------------------------------------------

	/** Public, cas general */
	public void SetDimension(int nbBoules)
	{
		if (nbBoules <= 0)
		{
			// On a zero or negative count this prints to standard error and System.exit(0) stops
			// the whole JVM with status 0 instead of throwing.
			System.err.println("Erreur : nombre de boules negatif ou nul dans SignaturePolaire2D");
			System.exit(0);
		}
		this.nbBoules = nbBoules;
		// Each ball gets a zero-filled 360-by-180 plane; 10 balls take 648,000 ints.
		Signature = new int[nbBoules][360][180];
	}

	//---------------------------------------------
	public void Calculer(DV dv, Coordinate Barycentre, double RayonMax)
	//---------------------------------------------
	{
		// Throws on every call, whatever the arguments.
		throw new Error("Must be upgraded.");
	 } /* Calculer */


//-----------------------------------------
// Import/export
//-----------------------------------------

	//---------------------------------------------
	public String toString()
	//---------------------------------------------
	{ return Nom; }

} /* PolarSignature3D */
