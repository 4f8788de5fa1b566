/*
 * Computes the Minkowski distance between two arrays, vectors, points or coordinate triples: the
 * sum over components of |difference| raised to p, then the 1/p root. One exponent p is kept in
 * the instance and read by every overload, so changing it through set affects all later calls.
 * Overloads taking arrays, vectors or points first check that both sides have the same length and
 * throw IllegalArgumentException otherwise. Overloads taking coordinates read X, Y and Z directly
 * and do no length check. With p = 1 the result is the Manhattan distance and with p = 2 the
 * Euclidean one; for example (0,0) to (3,4) gives 7 and 5.
 */
package mathematics.metrics;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

/**
 * <p>
 * Project : MathematicsAndStatistics
 * </p>
 * 
 * <p>
 * Description : Classe calculant la distance de Minkowski entre deux vecteurs
 * ou points. Cette distance est une généralisation des distances Euclidienne,
 * Manhattan ou Tchebychev.
 * </p>
 */
public class Minkowski implements Metric {

	// Distance
	private double p = 1.0;

	/* Affectations */

	/**
	 * Distance is 1 (manhattan).
	 */
	public Minkowski() {
		// Leaves p at its initial 1.0.
		super();
	}

	/**
	 * Custom distance.
	 * 
	 * @param p
	 *            double, paramètre d'affectation de la distance.
	 */
	public Minkowski(double p) {
		this.p = p;
	}

	/**
	 * Replaces the exponent used by every later Distance call on this instance.
	 */
	public void set(double p) {
		this.p = p;
	}

	public double get() {
		return this.p;
	}

	@Override
	public double Distance(double[] firstVector, double[] secondVector) {

		// Rejects mismatched lengths before any indexing, so a longer second array is never
		// silently truncated.
		if (firstVector.length != secondVector.length) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightLenght = firstVector.length;

		for (int i = 0; i < weightLenght; i++)
			sum += Math.pow(Math.abs(secondVector[i] - firstVector[i]), p);

		// p is a double, so 1 / p is floating-point division (p = 2 gives 0.5, not 0); for two
		// empty arrays the sum stays 0 and the result is 0 when p is positive.
		return Math.pow(sum, 1 / p);
	}

	@Override
	public double Distance(float[] firstVector, float[] secondVector) {

		if (firstVector.length != secondVector.length) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightLenght = firstVector.length;

		// The float difference is taken in float precision and only widened to double by Math.pow.
		for (int i = 0; i < weightLenght; i++)
			sum += Math.pow(Math.abs(secondVector[i] - firstVector[i]), p);

		return Math.pow(sum, 1 / p);
	}

	public double Distance(int[] firstVector, int[] secondVector) {

		if (firstVector.length != secondVector.length) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightLenght = firstVector.length;

		// Casting to double before subtracting keeps extreme values from wrapping, e.g.
		// Integer.MAX_VALUE minus -1 gives 2147483648 rather than a negative int.
		for (int i = 0; i < weightLenght; i++)
			sum += Math.pow(Math.abs((double) secondVector[i] - firstVector[i]), p);

		return Math.pow(sum, 1 / p);
	}

	public double Distance(short[] firstVector, short[] secondVector) {

		if (firstVector.length != secondVector.length) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightLenght = firstVector.length;

		// Short operands are promoted to int before subtracting, so the difference, at most 65535
		// in size, cannot overflow.
		for (int i = 0; i < weightLenght; i++)
			sum += Math.pow(Math.abs(secondVector[i] - firstVector[i]), p);

		return Math.pow(sum, 1 / p);
	}

	public double Distance(Vector u, Vector v) {

		if (u.Dimension() != v.Dimension()) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightSize = u.Dimension();

		for (int i = 0; i < weightSize; i++)
			sum += Math.pow(Math.abs(u.get(i) - v.get(i)), p);

		return Math.pow(sum, 1 / p);
	}

	public double Distance(VectorI u, VectorI v) {

		if (u.Dimension() != v.Dimension()) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightSize = u.Dimension();

		for (int i = 0; i < weightSize; i++)
			sum += Math.pow(Math.abs(u.get(i) - v.get(i)), p);

		return Math.pow(sum, 1 / p);
	}

	public double Distance(Vector u, VectorI v) {

		if (u.Dimension() != v.Dimension()) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightSize = u.Dimension();

		for (int i = 0; i < weightSize; i++)
			sum += Math.pow(Math.abs(u.get(i) - v.get(i)), p);

		return Math.pow(sum, 1 / p);
	}

	@Override
	public double Distance(Point u, Point v) {

		if (u.Size() != v.Size()) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightSize = u.Size();

		for (int i = 0; i < weightSize; i++)
			sum += Math.pow(Math.abs(u.get(i) - v.get(i)), p);

		return Math.pow(sum, 1 / p);
	}

	@Override
	public double Distance(PointI u, PointI v) {

		if (u.Size() != v.Size()) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightSize = u.Size();

		for (int i = 0; i < weightSize; i++)
			sum += Math.pow(Math.abs(u.get(i) - v.get(i)), p);

		return Math.pow(sum, 1 / p);
	}

	public double Distance(Point u, PointI v) {

		if (u.Size() != v.Size()) {
			throw new IllegalArgumentException("Gap between lengths of vectors.");
		}

		double sum = 0.;
		int weightSize = u.Size();

		for (int i = 0; i < weightSize; i++)
			sum += Math.pow(Math.abs(u.get(i) - v.get(i)), p);

		return Math.pow(sum, 1 / p);
	}

	@Override
	public double Distance(double Ux, double Uy, double Uz, double Vx, double Vy, double Vz) {
		// Always uses exactly three components; the 2D case needs the Z values passed as equal,
		// e.g. both 0.
		return Math.pow(Math.pow(Math.abs(Ux - Vx), p) + Math.pow(Math.abs(Uy - Vy), p) + Math.pow(Math.abs(Uz - Vz), p), 1 / p);
	}

	@Override
	public double Distance(Coordinates u, Coordinates v) {
		return Math.pow(Math.pow(Math.abs(u.X - v.X), p) + Math.pow(Math.abs(u.Y - v.Y), p) + Math.pow(Math.abs(u.Z - v.Z), p), 1 / p);
	}

	@Override
	public double Distance(Point u, Coordinates v) {
		// Reads the point's Z whatever its Size, unlike the Point-and-Coordinate overloads below.
		return Math.pow(Math.pow(Math.abs(u.getX() - v.X), p) + Math.pow(Math.abs(u.getY() - v.Y), p) + Math.pow(Math.abs(u.getZ() - v.Z), p),
				1 / p);
	}

	public double Distance(PointI u, Coordinates v) {
		return Math.pow(Math.pow(Math.abs(u.getX() - v.X), p) + Math.pow(Math.abs(u.getY() - v.Y), p) + Math.pow(Math.abs(u.getZ() - v.Z), p),
				1 / p);
	}

	@Override
	public double Distance(Coordinate u, Coordinate v) {
		return Math.pow(Math.pow(Math.abs(u.X - v.X), p) + Math.pow(Math.abs(u.Y - v.Y), p) + Math.pow(Math.abs(u.Z - v.Z), p), 1 / p);
	}

	@Override
	public double Distance(Coordinates u, Coordinate v) {
		return Math.pow(Math.pow(Math.abs(u.X - v.X), p) + Math.pow(Math.abs(u.Y - v.Y), p) + Math.pow(Math.abs(u.Z - v.Z), p), 1 / p);
	}

	@Override
	public double Distance(Point u, Coordinate v) {
		// The Z term is added only when the point has more than two components; for a 2D point v.Z
		// is ignored and the distance is planar.
		return Math.pow(Math.pow(Math.abs(u.getX() - v.X), p) + Math.pow(Math.abs(u.getY() - v.Y), p) + (u.Size() > 2 ? Math.pow(Math.abs(u.getZ() - v.Z), p) : 0),
				1 / p);
	}

	public double Distance(PointI u, Coordinate v) {
		return Math.pow(Math.pow(Math.abs(u.getX() - v.X), p) + Math.pow(Math.abs(u.getY() - v.Y), p) + (u.Size() > 2 ? Math.pow(Math.abs(u.getZ() - v.Z), p) : 0),
				1 / p);
	}
}
