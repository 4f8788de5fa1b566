/*
 * Squared Euclidean distance for each Metric overload: the array and point overloads reject a
 * dimension mismatch, then add the squared difference of each component pair; every coordinate
 * overload delegates to the six-double form, zeroing both z values when a point is involved. The
 * result is never negative and no square root is taken.
 */
package mathematics.metrics;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

/**
 * Squared straight-line distance (Euclidian without the square root): it keeps the order of the
 * distances and is cheaper; mixed overloads use only the components both arguments have.
 */
public class EuclidianSquared implements Metric
{
	@Override
	public double Distance(double[] v1, double[] v2)
	{
		// A length mismatch throws before any work; two empty arrays pass the check and give 0.
		if(v1.length != v2.length )
			throw new IllegalArgumentException("Gap between dimensions of vectors: "+ v1.length+" "+v2.length);
		double sum = 0d;
		for (int i = 0; i < v1.length; ++i) 
		{
			double diff = v2[i] - v1[i];
			// Squaring discards the sign of the difference, so the order of the arguments does not
			// change the sum.
			sum += (diff * diff);
		}
		return sum;
	}
	@Override
	public double Distance(float[] v1, float[] v2)
	{
		if(v1.length != v2.length )
			throw new IllegalArgumentException("Gap between dimensions of vectors: "+ v1.length+" "+v2.length);
		double sum = 0d;
		for (int i = 0; i < v1.length; ++i) 
		{
			double diff = v2[i] - v1[i];
			sum += (diff * diff);
		}
		return sum;
	}
	@Override
	public double Distance(int[] v1, int[] v2)
	{
		if(v1.length != v2.length )
			throw new IllegalArgumentException("Gap between dimensions of vectors: "+ v1.length+" "+v2.length);
		double sum = 0d;
		for (int i = 0; i < v1.length; ++i) 
		{
			double diff = v2[i] - v1[i];
			sum += (diff * diff);
		}
		return sum;
	}
	@Override
	public double Distance(Point p1, Point p2)
	{
		// Size() is read again on each loop pass; the check above guarantees that p2 has the same
		// size as p1.
		if(p1.Size() != p2.Size() )
			throw new IllegalArgumentException("Gap between dimensions of vectors: "+ p1.Size()+" "+p2.Size());
		double sum = 0d;
		for (int i = 0; i < p1.Size(); ++i) 
		{
			double diff = p1.get(i)- p2.get(i);
			sum += (diff * diff);
		}
		return sum;
	}
	@Override
	public double Distance(PointI p1, PointI p2)
	{
		if(p1.Size() != p2.Size() )
			throw new IllegalArgumentException("Gap between dimensions of vectors: "+ p1.Size()+" "+p2.Size());
		double sum = 0d;
		for (int i = 0; i < p1.Size(); ++i) 
		{
			double diff = p1.get(i)- p2.get(i);
			sum += (diff * diff);
		}
		return sum;
	}
	@Override
	public double Distance(Point p1, PointI p2)
	{
		if(p1.Size() != p2.Size() )
			throw new IllegalArgumentException("Gap between dimensions of vectors: "+ p1.Size()+" "+p2.Size());
		double sum = 0d;
		for (int i = 0; i < p1.Size(); ++i) 
		{
			double diff = p1.get(i)- p2.get(i);
			sum += (diff * diff);
		}
		return sum;
	}
	@Override
	public double Distance(double Ux, double Uy, double Uz, double Vx, double Vy, double Vz)
	{
		// Example: (0,0,0) and (3,4,0) give 9+16+0 = 25, the square of the straight-line distance
		// 5.
		return (Ux-Vx)*(Ux-Vx)+(Uy-Vy)*(Uy-Vy)+(Uz-Vz)*(Uz-Vz);
	}
	@Override
	public double Distance(Coordinates u, Coordinates v)
	{
		return Distance(u.X, u.Y, u.Z, v.X, v.Y, v.Z);
	}
	@Override
	public double Distance(Point u, Coordinates v)
	{
		// Both z values are passed as 0, so v.Z never contributes even when it is non-zero; for
		// example, u=(1,1) and v=(1,1,7) give 0.
		return Distance(u.getX(), u.getY(), 0d, v.X, v.Y, 0d);
	}
	@Override
	public double Distance(PointI u, Coordinates v)
	{
		return Distance(u.getX(), u.getY(), 0d, v.X, v.Y, 0d);
	}
	@Override
	public double Distance(Coordinate u, Coordinate v)
	{
		return Distance(u.X, u.Y, u.Z, v.X, v.Y, v.Z);
	}
	@Override
	public double Distance(Point u, Coordinate v)
	{
		return Distance(u.getX(), u.getY(), 0d, v.X, v.Y, 0d);
	}
	@Override
	public double Distance(PointI u, Coordinate v)
	{
		return Distance(u.getX(), u.getY(), 0d, v.X, v.Y, 0d);
	}
	@Override
	public double Distance(Coordinates u, Coordinate v)
	{
		// Both Z values are kept here, since both arguments carry a third component.
		return Distance(u.X, u.Y, u.Z, v.X, v.Y, v.Z);
	}
}
