package characterization.shapes.shapeIndexes;

import java.util.Iterator;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.Measures2D;
import measures.Measures3D;

//==========================================================
/**
* Computes the morphological irregularity
*/
public class Irregularity implements ShapeIndex 
//==========================================================
{

//------------------------------------------
// Variables
//------------------------------------------

	private double Value = -1.0;

//------------------------------------------
// Constructeurs
//------------------------------------------

	public Irregularity() {}

	//---------------------------------------------
	public double Compute(Measures2D measures)
	//---------------------------------------------
	{
		measures.Basics(true, false);

		// Init
		double max = 0.0;
		double bx = measures.Barycentre.X;
		double by = measures.Barycentre.Y;

		Iterator<Coordinates> iter = measures.Contour.Iterator();
		Coordinates p;
		double dist;

		// Calcul
		while(iter.hasNext()) {

			p = iter.next();
			// max holds a squared distance; its square root is taken only once, at the end.
			dist = ( ((double)p.X) - bx) * ( ((double)p.X) - bx) + ( ((double)p.Y) - by) * ( ((double)p.Y) - by);
			if (dist > max)
				max = dist;
		}

		iter = null;
		
		// The result is sqrt(pi) * Rmax / sqrt(S), where Rmax is the distance from the
		// barycentre to the farthest contour point. A zero surface divides by zero.
		Value = (Math.sqrt(Math.PI ) * Math.sqrt(max)) / Math.sqrt(measures.getSurface());

		return Value;
	}


	//---------------------------------------------
	public double Compute(Measures3D measures)
	//---------------------------------------------
	{
		measures.Basics(26);

		// Init
		double max = 0.0;
		double bx = measures.Barycentre.X;
		double by = measures.Barycentre.Y;
		double bz = measures.Barycentre.Z;

		Iterator<Coordinates> iter = measures.surface.Iterator();
		Coordinates p;
		double dist;

		// Calcul
		while(iter.hasNext()) {

			p = iter.next();
			dist =  ((p.X) - bx) *  ((p.X) - bx) +  ((p.Y) - by) *  ((p.Y) - by) +  ((p.Z) - bz) *  ((p.Z) - bz) ;
			if (dist > max)
				max = dist;
		}

		iter = null;
		
		// The formula (V + sqrt(pi) * Rmax) / sqrt(V), with volume V. Rmax is not cubed, so the units are
		// mixed.
		Value = (measures.getVolume() + Math.sqrt(Math.PI) * Math.sqrt(max)) / Math.sqrt(measures.getVolume());

		return Value;
	}

	// ---------------------------------------------
	public double LastValue() 
	// ---------------------------------------------
	{
		return Value;
	}

}
