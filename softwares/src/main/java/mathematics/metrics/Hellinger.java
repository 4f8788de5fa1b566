/*
 * Computes a Hellinger-style distance: for each component it takes the square roots of the two
 * values, passes their difference to Maths.Power with exponent 2, sums those terms and returns the
 * square root of the sum. Every overload applies this same formula to a different input shape:
 * primitive arrays, Vector and VectorI, Point and PointI, and the Coordinate and Coordinates
 * types. The sized inputs are checked for equal length first and throw IllegalArgumentException on
 * a mismatch. The Coordinate and Coordinates overloads read only X and Y. A negative component
 * reaches Math.sqrt, which returns NaN, and that NaN carries through to the result.
 */
package mathematics.metrics;

import mathematics.Maths;
import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

/**
 * <p>The Hellinger distance (closely related to, although different from,
 * the Bhattacharyya distance) is used to quantify the similarity between
 * two probability distributions. It is a type of f-divergence.</p>
 * <p>Cette distance de Hellinger ne sera juste uniquement si les données
 * sont positives. Elle ne sera pas juste si les données sont négatives ou
 * négatives et positives.</p> 
 * <p>It is directly related to the Euclidean norm of the difference of
 * the square root vectors.</p> 
 * <p><b>Attention :</b> Toute les valeurs saisies doivent être positives,
 * même pour les vecteurs. Cette distance ne fonctionnera que si les vecteurs ne 
 * contiennent que des valeurs positives.</p>
 */
public class Hellinger implements Metric {

	@Override
	public double Distance(double[] v1, double[] v2) {
		// The length check is the only validation. Two empty arrays pass it, skip the loop and
		// return Math.sqrt(0.0), which is 0.
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Arrays have difference dimensions.");
		double sum = 0.0;
		final int weightSize = v1.length;
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(v2[i]) - Math.sqrt(v1[i])), 2);
		return (Math.sqrt(sum));
	}

	@Override
	public double Distance(float[] v1, float[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Arrays have difference dimensions.");
		double sum = 0.0;
		final int weightSize = v1.length;
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(v2[i]) - Math.sqrt(v1[i])), 2);
		return (Math.sqrt(sum));
	}

	public double Distance(int[] v1, int[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Arrays have difference dimensions.");
		double sum = 0.0;
		final int weightSize = v1.length;
		// The int values are widened to double by Math.sqrt, so no integer arithmetic happens and
		// large values cannot overflow here.
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(v2[i]) - Math.sqrt(v1[i])), 2);
		return (Math.sqrt(sum));
	}

	public double Distance(short[] v1, short[] v2) {
		if (v1.length != v2.length)
			throw new IllegalArgumentException("Arrays have difference dimensions.");
		double sum = 0.0;
		final int weightSize = v1.length;
		// Shorts are widened the same way as ints. A negative short gives NaN at Math.sqrt.
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(v2[i]) - Math.sqrt(v1[i])), 2);
		return (Math.sqrt(sum));
	}

	public double Distance(Vector v1, Vector v2) {
		if (v1.Dimension() != v2.Dimension())
			throw new IllegalArgumentException("Vectors have difference dimensions.");
		double sum = 0.0;
		final int weightSize = v1.Dimension();
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(v1.get(i)) - Math.sqrt(v2.get(i))), 2);
		return (Math.sqrt(sum));
	}

	public double Distance(VectorI v1, VectorI v2) {
		if (v1.Dimension() != v2.Dimension())
			throw new IllegalArgumentException("Vectors have difference dimensions.");
		double sum = 0.0;
		final int weightSize = v1.Dimension();
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(v1.get(i)) - Math.sqrt(v2.get(i))), 2);
		return (Math.sqrt(sum));
	}

	public double Distance(Vector v1, VectorI v2) {
		if (v1.Dimension() != v2.Dimension())
			throw new IllegalArgumentException("Vectors have difference dimensions.");
		double sum = 0.0;
		final int weightSize = v1.Dimension();
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(v1.get(i)) - Math.sqrt(v2.get(i))), 2);
		return (Math.sqrt(sum));
	}

	@Override
	public double Distance(Point p1, Point p2) {
		// Points use Size() as their dimension, and get(i) reads component i.
		if (p1.Size() != p2.Size())
			throw new IllegalArgumentException("Points have difference dimensions.");
		double sum = 0.0;
		final int weightSize = p1.Size();
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(p1.get(i)) - Math.sqrt(p2.get(i))), 2);
		return (Math.sqrt(sum));
	}

	@Override
	public double Distance(PointI p1, PointI p2) {
		if (p1.Size() != p2.Size())
			throw new IllegalArgumentException("Points have difference dimensions.");
		double sum = 0.0;
		final int weightSize = p1.Size();
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(p1.get(i)) - Math.sqrt(p2.get(i))), 2);
		return (Math.sqrt(sum));
	}
	
	public double Distance(Point p1, PointI p2) {
		if (p1.Size() != p2.Size())
			throw new IllegalArgumentException("Points have difference dimensions.");
		double sum = 0.0;
		final int weightSize = p1.Size();
		for (int i = 0; i < weightSize; i++)
			sum += Maths.Power((Math.sqrt(p1.get(i)) - Math.sqrt(p2.get(i))), 2);
		return (Math.sqrt(sum));
	}

	@Override
	public double Distance(double Ux, double Uy, double Uz, double Vx, double Vy, double Vz) {
		return (Math.sqrt(
				Maths.Power((Math.sqrt(Ux) - Math.sqrt(Vx)), 2) + 
				Maths.Power((Math.sqrt(Uy) - Math.sqrt(Vy)), 2) +
				Maths.Power((Math.sqrt(Uz) - Math.sqrt(Vz)), 2)));
	}

	@Override
	public double Distance(Coordinates u, Coordinates v) {
		// Only X and Y enter the sum, so two Coordinates that differ only in Z give 0.
		return (Math.sqrt(
				Maths.Power((Math.sqrt(u.X) - Math.sqrt(v.X)), 2) +
				Maths.Power((Math.sqrt(u.Y) - Math.sqrt(v.Y)), 2)));
	}
	
	@Override
	public double Distance(Coordinates u, Coordinate v) {
		return (Math.sqrt(
				Maths.Power((Math.sqrt(u.X) - Math.sqrt(v.X)), 2) +
				Maths.Power((Math.sqrt(u.Y) - Math.sqrt(v.Y)), 2)));
	}

	@Override
	public double Distance(Point u, Coordinates v) {
		// getX and getY read the Point's first two components, and no size check is made against
		// v.
		return (Math.sqrt(
				Maths.Power((Math.sqrt(u.getX()) - Math.sqrt(v.X)), 2) +
				Maths.Power((Math.sqrt(u.getY()) - Math.sqrt(v.Y)), 2)));
	}
	
	public double Distance(PointI u, Coordinates v) {
		return (Math.sqrt(
				Maths.Power((Math.sqrt(u.getX()) - Math.sqrt(v.X)), 2) +
				Maths.Power((Math.sqrt(u.getY()) - Math.sqrt(v.Y)), 2)));
	}
	
	@Override
	public double Distance(Coordinate u, Coordinate v) {
		return (Math.sqrt(
				Maths.Power((Math.sqrt(u.X) - Math.sqrt(v.X)), 2) +
				Maths.Power((Math.sqrt(u.Y) - Math.sqrt(v.Y)), 2)));
	}
	
	@Override
	public double Distance(Point u, Coordinate v) {
		return (Math.sqrt(
				Maths.Power((Math.sqrt(u.getX()) - Math.sqrt(v.X)), 2) +
				Maths.Power((Math.sqrt(u.getY()) - Math.sqrt(v.Y)), 2)));
	}
	
	public double Distance(PointI u, Coordinate v) {
		return (Math.sqrt(
				Maths.Power((Math.sqrt(u.getX()) - Math.sqrt(v.X)), 2) +
				Maths.Power((Math.sqrt(u.getY()) - Math.sqrt(v.Y)), 2)));
	}
}
