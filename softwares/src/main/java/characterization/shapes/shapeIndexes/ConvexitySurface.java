/*
 * Divides the shape surface by its convex hull surface in 2D, and the volume by the hull volume in
 * 3D.
 */
package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Computes the indicator of convexity based on the surface
 */
public class ConvexitySurface implements ShapeIndex {

	private double Value = -1.0;
	
	@Override
	public double Compute(Measures2D measures) {
		
		// Basics runs before ConvexHull so the shape's own surface is ready when the ratio is
		// formed.
		measures.Basics(true, false);

		measures.ConvexHull(true, 1);

		Value = (double) measures.getSurface() / (double) measures.convexhull.getSurface();

		return Value;
	}

	@Override
	public double Compute(Measures3D measures) {
		
		// Fills the volume before the hull is built and read.
		measures.Basics(26);
		measures.ConvexHull();
		Value = measures.getVolume() / measures.convexhull.Volume();

		return Value;
	}

	@Override
	public double LastValue() {
		
		return Value;
	}

}
