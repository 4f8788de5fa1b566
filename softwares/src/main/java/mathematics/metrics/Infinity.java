/*
 * Computes the Chebyshev (maximum) distance: the largest absolute difference between matching
 * components. The sized overloads check that the lengths match, throwing IllegalArgumentException
 * otherwise. They seed the maximum with component 0 and then scan the components from index 1
 * onward. The component-based overloads compare X, Y and Z directly. When a Point or PointI is
 * compared with a coordinate, the Z term is used only if the point's Size() exceeds 2.
 */
package mathematics.metrics;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

/**
 * <p>Cet égard est également appelé norme infinity, norme max, 
 * Chebyshev norme, Chebyshev distance, maximum valeur norme, ou opérateur 
 * des unités max : la distance est le plus grand écart entre les
 * composantes des deux éléments.</p>
 */
public class Infinity implements Metric {

	@Override
	public double Distance(double[] v1, double[] v2) {
		// Equal lengths are not enough: component 0 is read unconditionally, so two empty arrays
		// throw ArrayIndexOutOfBoundsException.
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		// The loop starts at 1 because component 0 already seeds max. Example: (1, 5, 9) against
		// (4, 2, 3) gives differences 3, 3 and 6, so the result is 6.
		double max = Math.abs(v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(v2[i] - v1[i]);
			// The strict comparison leaves max unchanged on ties. Because ties hold equal values,
			// this does not change the result.
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	@Override
	public double Distance(float[] v1, float[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		// The difference is computed in float and then widened to double, so it carries float
		// rounding.
		double max = Math.abs(v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(v2[i] - v1[i]);
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	public double Distance(int[] v1, int[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		// The cast to double comes before the subtraction, so extreme ints do not wrap. For
		// example, Integer.MAX_VALUE minus Integer.MIN_VALUE gives 4294967295 rather than a
		// wrapped negative int.
		double max = Math.abs((double) v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs((double) v2[i] - v1[i]);
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	public double Distance(short[] v1, short[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		// A short difference would already fit in an int. The cast just keeps this overload in
		// line with the int version.
		double max = Math.abs((double) v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs((double) v2[i] - v1[i]);
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	public double Distance(Vector u, Vector v) {
		if (u.Dimension() != v.Dimension())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Dimension();
		// For vectors the difference is u minus v. Since the absolute value is taken, the order
		// does not affect the result.
		double max = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	public double Distance(VectorI u, VectorI v) {
		if (u.Dimension() != v.Dimension())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Dimension();
		double max = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	public double Distance(Vector u, VectorI v) {
		if (u.Dimension() != v.Dimension())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Dimension();
		double max = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	@Override
	public double Distance(Point u, Point v) {
		if (u.Size() != v.Size())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Size();
		// Points are sized by Size(), and component 0 is read before the loop, so an empty point
		// throws.
		double max = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance > max)
				max = distance;
		}
		return (max);
	}

	@Override
	public double Distance(PointI u, PointI v) {
		if (u.Size() != v.Size())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Size();
		double max = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance > max)
				max = distance;
		}
		return (max);
	}
	
	public double Distance(Point u, PointI v) {
		if (u.Size() != v.Size())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Size();
		double max = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance > max)
				max = distance;
		}
		return (max);
	}
	
	@Override
	public double Distance(double Ux, double Uy, double Uz, double Vx, double Vy, double Vz) {
		// Example: U = (0, 0, 0) and V = (1, -4, 2) give differences 1, 4 and 2, so the result is
		// 4.
		return (Math.max(Math.max(Math.abs(Ux - Vx), Math.abs(Uy - Vy)), Math.abs(Uz - Vz)));
	}

	@Override
	public double Distance(Coordinates u, Coordinates v) {
		return (Math.max(Math.max(Math.abs(u.X - v.X), Math.abs(u.Y - v.Y)), Math.abs(u.Z - v.Z)));
	}
	
	@Override
	public double Distance(Coordinates u, Coordinate v) {
		return (Math.max(Math.max(Math.abs(u.X - v.X), Math.abs(u.Y - v.Y)), Math.abs(u.Z - v.Z)));
	}
	
	@Override
	public double Distance(Point u, Coordinates v) {
		// A two-component point contributes 0 for Z. Since every term is non-negative, this zero
		// never raises the maximum, and the result is the larger of the X and Y differences.
		return (Math.max(Math.max(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)),
				u.Size() > 2 ? Math.abs(u.getZ() - v.Z) : 0));
	}
	
	public double Distance(PointI u, Coordinates v) {
		return (Math.max(Math.max(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)),
				u.Size() > 2 ? Math.abs(u.getZ() - v.Z) : 0));
	}
	
	@Override
	public double Distance(Coordinate u, Coordinate v) {
		// Coordinate pairs include Z unconditionally, unlike the Point-based overloads.
		return (Math.max(Math.max(Math.abs(u.X - v.X), Math.abs(u.Y - v.Y)), Math.abs(u.Z - v.Z)));
	}

	@Override
	public double Distance(Point u, Coordinate v) {
		return (Math.max(Math.max(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)),
				u.Size() > 2 ? Math.abs(u.getZ() - v.Z) : 0));
	}
	
	public double Distance(PointI u, Coordinate v) {
		return (Math.max(Math.max(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)),
				u.Size() > 2 ? Math.abs(u.getZ() - v.Z) : 0));
	}
}
