/*
 * Computes 1 minus a normalised variance of the distances from contour points (2D) or surface
 * points (3D) to the barycentre. Each squared deviation from the average radius is summed, then
 * divided by the perimeter or surface times the squared average radius. When every point lies
 * exactly at the average radius the sum is 0 and the result is 1.
 */
package characterization.shapes.shapeIndexes;

import java.util.Iterator;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Computes the circular variance reverted as z_circular = 1.0 - variance
 * Does not need any geodesic computation.
 */
public class CircularVariance implements ShapeIndex {
	
	private double Value = -1.0;
	final private Metric dist = new Euclidian();

	public CircularVariance() {}

	@Override
	public double Compute(Measures2D measures) {
		
		// Must run before the contour, barycentre and average radius are read.
		measures.EuclidianRadii();
		Value = 0.0; //(re)init

		Iterator<Coordinates> iter = measures.Contour.Iterator();
		Coordinate barycentre = measures.Barycentre;
		double d;
		double radius = measures.getAverageRadius();
		
		while(iter.hasNext()) {

			d = dist.Distance(iter.next(), barycentre);
			Value += (d - radius) * (d - radius);
		}

		// A zero radius or perimeter makes this division produce infinity or NaN.
		Value /= (measures.getPerimetre() * radius * radius);
		Value = 1.0 - Value;

		iter = null;
		barycentre = null;

		return Value;
	}

	@Override
	public double Compute(Measures3D measures) {
		
		measures.EuclidianRadius();
		Value = 0.0; //(re)init

		Iterator<Coordinates> iter = measures.surface.Iterator();
		Coordinate barycentre = measures.Barycentre;
		double d;
		double radius = measures.getAverageRadius();
		
		while(iter.hasNext()) {

			d = dist.Distance(iter.next(), barycentre);
			Value += (d - radius) * (d - radius);
		}

		// In 3D the sum is scaled by the surface instead of the perimeter.
		Value /= (measures.getSurface() * radius * radius);
		Value = 1.0 - Value;

		iter = null;
		barycentre = null;

		return Value;
	}

	@Override
	public double LastValue() {
	
		return Value;
	}
	
	
}
