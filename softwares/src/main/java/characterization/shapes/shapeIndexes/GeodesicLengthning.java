/*
 * Compares a shape's size with the ball whose diameter is its geodesic diameter L: in 2D 4S / (pi
 * L squared), the surface over the area of a disk of diameter L, and in 3D 6V / (pi L cubed), the
 * volume over that of a sphere of diameter L. For a disk of diameter 10 the surface is about 78.54
 * and 4 * 78.54 / (pi * 100) is 1. Both use structuring elements built once in the constructor and
 * reused by every call.
 */
package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

//==========================================================
public class GeodesicLengthning implements ShapeIndex
//==========================================================
{
//------------------------------------------
// Variables
//------------------------------------------

	private double Value = -1.0;
	private StructuringElement se;
	private StructuringElement3D se3;

	public GeodesicLengthning() {
		// Both elements get size 3 and the MONTANARI kind, one for each dimension.
		se  = new StructuringElement(new Object[] {3, StructuringElement.MONTANARI});
		se3 = new StructuringElement3D(new Object[] {3, StructuringElement3D.MONTANARI});
	}

	/**
	 * Computes the elongation index from the surface and the squared
	 * geodesic diameter.
	 */
	@Override
	public double Compute(Measures2D measures) 
	{
		measures.Basics(true, false);
		measures.GeodesicDiameter(se, false);
		// Basics and GeodesicDiameter must both run first so surface and geodiam are filled; a
		// zero length divides by zero.
		Value = 4.0 * measures.getSurface() / (Math.PI * Maths.Power(measures.geodiam.getLength(), 2));

		return Value;
	}


	@Override
	public double Compute(Measures3D measures)
	{

		measures.Basics(26);
		measures.GeodesicDiameter(se3, true, false);
		// pi L cubed / 6 is the volume of a sphere of diameter L.
		Value = 6.0 * measures.getVolume() / (Math.PI * Maths.Power(measures.geodesicdiameter.getLongueur(), 3));

		return Value;
	}

	@Override
	public double LastValue() {
		return Value;
	}


}
