/*
 * Divides the convex hull perimeter by the shape perimeter for 2D masks; the 3D version throws an
 * Error on every call.
 */
package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Computes the indicator of convexity based on the perimeter
 */
public class ConvexityPerimeter implements ShapeIndex {
	
	private double Value = -1.0;
	
	@Override
	public double Compute(Measures2D measures) {

		measures.Basics(true, false);
		measures.ConvexHull(true, 1);
		// The double casts keep the fractional part of the ratio whatever numeric types the
		// getters return.
		Value = (double) measures.convexhull.getPerimeter() / (double) measures.getPerimetre();

		return Value;
	}

	//TODO
	@Override
	public double Compute(Measures3D measures) {
		
		throw new Error("To upgrade");
	}

	@Override
	public double LastValue() {
		
		return Value;
	}

}
