package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

//==========================================================
public class Deficit implements ShapeIndex
//==========================================================
{
//------------------------------------------
// Variables
//------------------------------------------
	
	private double Value = -1.0;
	private StructuringElement se;
	private StructuringElement3D se3;

//------------------------------------------
// Constructeurs
//------------------------------------------

	public Deficit()
	{ 
		// The same structuring element parameters are used by InscribedDiskGap and
		// GeodesicLengthning, which keeps their distance maps consistent.
		se  = new StructuringElement(new Object[] {3, StructuringElement.MONTANARI});
		se3 = new StructuringElement3D(new Object[] {3, StructuringElement3D.MONTANARI});
	}

//------------------------------------------
// Auxiliaires
//------------------------------------------

	/**
	* Calculer pour un masque de donnee, un disque inscrit max et min et le deficit d'isoperimetrie
	* @param measures : mesures du masque de donnee
	*/
	public double Compute(Measures2D measures)
	{

		measures.DistanceMapAndDiskMax(se);
		// DiskMin is called after DistanceMapAndDiskMax, which builds the distance map.
		measures.DiskMin();
		// The gap between the largest and smallest inscribed radii is compared with the perimeter;
		// equal radii give exactly 1.
		Value = 1.0 - Math.PI * Maths.Power(measures.DiskMax.getRadius() - measures.DiskMin.getRadius(), 2) 
								/ Maths.Power(measures.getPerimetre(), 2);

		return Value;
	}

	/**
	* Calculer pour un masque de donnee, une sphere inscrite max et min et le deficit d'isoperimetrie
	* @param measures : mesures du masque de donnee
	*/
	public double Compute(Measures3D measures)
	{

		measures.DistanceMapAndSphereMax(se3);
		measures.SphereMin();
		// The 3D variant divides by the squared volume, not by a surface measure, so its scale
		// differs from the 2D one.
		Value = 1.0 - 4.0 * Math.PI * Maths.Power(measures.MaxSphere.getRadius() - measures.MinSphere.getRadius(), 2) 
				/ Maths.Power(measures.getVolume(), 2);

		return Value;
	}

	@Override
	public double LastValue() {
		return Value;
	}


//====================================================
} /* Deficit */
//====================================================
