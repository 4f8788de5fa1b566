/*
 * Declares the contract for a point with double coordinates: read and write them by axis, by index
 * or as a whole array, report size and dimension, shift or scale them in place, compare and copy.
 */
package mathematics.primitives.pointsTiTi;

/**
 *
 * Interface of a N-dimensional point with double coordinates.
 *
 */
public interface Point {
	public double getX();

	public double getY();

	public double getZ();

	public double[] get();

	public double get(int i);

	public void set(double[] NewTab);

	public void set(int i, double NewTab);

	public void setX(double NewTabX);

	public void setY(double NewTabY);

	public void setZ(double NewTabZ);

	public void setXY(double X, double Y);

	public void setXYZ(double X, double Y, double Z);

	public int Size();

	public int Dimension();

	public void Add(double x);

	public void Add(double[] x);

	public void Times(double x);

	public boolean Equal(Point p, double z);

	public Point Clone();
}
