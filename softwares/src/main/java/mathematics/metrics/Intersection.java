/*
 * Computes the smallest absolute difference between matching components of two inputs, so any
 * single equal component gives 0. The sized overloads check that the lengths match, throwing
 * IllegalArgumentException otherwise. They seed the minimum with component 0 and scan the
 * remaining components. Among the field-based overloads, those taking Coordinates compare X, Y and
 * Z, while those taking Coordinate read only X and Y.
 */
package mathematics.metrics;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

public class Intersection implements Metric {

	@Override
	public double Distance(double[] v1, double[] v2) {
		// Matching lengths still require at least one element, because component 0 is read next.
		// Two empty arrays throw ArrayIndexOutOfBoundsException.
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		// Example: (1, 2, 3) against (4, 2, 0) gives differences 3, 0 and 3, so the result is 0.
		double min = Math.abs(v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(v2[i] - v1[i]);
			// The strict less-than keeps the earlier value on ties. Once min reaches 0 no later
			// component can lower it.
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	@Override
	public double Distance(float[] v1, float[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		// The float difference is rounded in float before being widened to double.
		double min = Math.abs(v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(v2[i] - v1[i]);
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	public double Distance(int[] v1, int[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		// Casting one operand to double makes the subtraction run in double, so int extremes do
		// not wrap before Math.abs.
		double min = Math.abs((double) v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs((double) v2[i] - v1[i]);
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	public double Distance(short[] v1, short[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = v1.length;
		double min = Math.abs((double) v2[0] - v1[0]);
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs((double) v2[i] - v1[i]);
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	public double Distance(Vector u, Vector v) {
		if (u.Dimension() != v.Dimension())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Dimension();
		// The vector overloads index with get(i) up to Dimension() - 1 and need a dimension of at
		// least 1.
		double min = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	public double Distance(VectorI u, VectorI v) {
		if (u.Dimension() != v.Dimension())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Dimension();
		double min = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	public double Distance(Vector u, VectorI v) {
		if (u.Dimension() != v.Dimension())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Dimension();
		double min = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	@Override
	public double Distance(Point u, Point v) {
		if (u.Size() != v.Size())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Size();
		// Point sizes come from Size(). A zero-size point fails at get(0).
		double min = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance < min)
				min = distance;
		}
		return (min);
	}

	@Override
	public double Distance(PointI u, PointI v) {
		if (u.Size() != v.Size())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Size();
		double min = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance < min)
				min = distance;
		}
		return (min);
	}
	
	public double Distance(Point u, PointI v) {
		if (u.Size() != v.Size())
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		final int weightLenght = u.Size();
		double min = Math.abs(u.get(0) - v.get(0));
		for (int i = 1; i < weightLenght; i++) {
			double distance = Math.abs(u.get(i) - v.get(i));
			if (distance < min)
				min = distance;
		}
		return (min);
	}
	
	/**
	 * These component overloads take absolute differences, so the result is never negative and
	 * does not depend on argument order. Example: U = (1, 1, 1), V = (2, 0, 0) gives 1.
	 */
	@Override
	public double Distance(double Ux, double Uy, double Uz, double Vx, double Vy, double Vz) {
		return (Math.min(Math.min(Math.abs(Ux - Vx), Math.abs(Uy - Vy)), Math.abs(Uz - Vz)));
	}
	
	/**
	 * The Coordinates overloads take the smallest absolute difference.
	 */
	@Override
	public double Distance(Coordinates u, Coordinates v) {
		return (Math.min(Math.min(Math.abs(u.X - v.X), Math.abs(u.Y - v.Y)), Math.abs(u.Z - v.Z)));
	}
	
	@Override
	public double Distance(Coordinates u, Coordinate v) {
		return (Math.min(Math.min(Math.abs(u.X - v.X), Math.abs(u.Y - v.Y)), Math.abs(u.Z - v.Z)));
	}
	
	@Override
	public double Distance(Point u, Coordinates v) {
		// getZ is read here without a Size() check, unlike the equivalent Infinity overloads.
		return (Math.min(Math.min(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)), Math.abs(u.getZ() - v.Z)));
	}
	
	public double Distance(PointI u, Coordinates v) {
		return (Math.min(Math.min(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)), Math.abs(u.getZ() - v.Z)));
	}

	@Override
	public double Distance(Coordinate u, Coordinate v) {
		// Only X and Y are compared. Example: (3, 7) against (5, 6) gives the minimum of 2 and 1,
		// which is 1.
		return (Math.min(Math.abs(u.X - v.X), Math.abs(u.Y - v.Y)));
	}

	@Override
	public double Distance(Point u, Coordinate v) {
		// Even when the Point has a third component, these Coordinate overloads compare only X and
		// Y.
		return (Math.min(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)));
	}
	
	public double Distance(PointI u, Coordinate v) {
		return (Math.min(Math.abs(u.getX() - v.X), Math.abs(u.getY() - v.Y)));
	}
}
