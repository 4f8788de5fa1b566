/*
 * Computes the share of the shape covered by its largest inscribed disk or sphere: pi r squared
 * over the surface in 2D, and 4/3 pi r cubed over the volume in 3D. A radius of 2 in a surface of
 * 25 gives 12.566 / 25, about 0.503. The structuring elements are built once in the constructor.
 */
package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

public class InscribedDiskGap implements ShapeIndex
{

	private double Value = -1.0;
	private StructuringElement se;
	private StructuringElement3D se3;

	public InscribedDiskGap() {
		se  = new StructuringElement(new Object[] {3, StructuringElement.MONTANARI});
		se3 = new StructuringElement3D(new Object[] {3, StructuringElement3D.MONTANARI});
	}

	@Override
	public double Compute(Measures2D measures)
	{
		// Fills DiskMax and the surface before they are read.
		measures.DistanceMapAndDiskMax(se);

		Value = Math.PI * Maths.Power(measures.DiskMax.getRadius(), 2) / measures.getSurface();

		return Value;
	}

	@Override
	public double Compute(Measures3D measures)
	{
		// Fills MaxSphere and the volume before they are read.
		measures.DistanceMapAndSphereMax(se3);

		// 4/3 * PI
		Value = 4.1887902047863905 * Maths.Power(measures.MaxSphere.getRadius(), 3) / measures.getVolume();

		return Value;
	}

	@Override
	public double LastValue() 
	{
		return Value;
	}

}
