/*
 * Computes the ratio of the smallest to the longest Euclidean radius after the measures compute
 * them; radii of 3 and 6 give 0.5, and equal radii give 1.
 */
package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Computes the shape index circularity
 */
public class Circularity implements ShapeIndex
{
	private double Value = -1.0;

	@Override
	public double Compute(Measures2D measures) {
		
		measures.EuclidianRadii();
		Value = measures.getSmallestRadius() / measures.getLongestRadius();
		return Value;
	}

	@Override
	public double Compute(Measures3D measures) {
		
		measures.EuclidianRadius();
		Value = measures.getSmallestRadius() / measures.getLongestRadius();
		return Value;
	}
	
	@Override
	public double LastValue() {
		
		return Value;
	}
	
}
