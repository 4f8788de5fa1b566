/*
 * Declares the int-coordinate point contract; PointIntND implements it over one array, with Size
 * and Dimension both giving its length, Add and Times changing it in place, and Equal checking
 * size then each coordinate.
 */
package mathematics.primitives.pointsTiTi;

/**
 *
 * Interface of a N-dimensional point with integer coordinates.
 *
 */
public interface PointI {
	public int getX();

	public int getY();

	public int getZ();

	public int[] get();

	public int get(int i);

	public void set(int[] NewTab);

	public void set(int i, int NewTab);

	public void setX(int NewTabX);

	public void setY(int NewTabY);

	public void setZ(int NewTabZ);

	public void setXY(int X, int Y);

	public void setXYZ(int X, int Y, int Z);

	public int Size();

	public int Dimension();

	public void Add(int x);

	public void Add(int[] x);

	public void Times(int x);

	public boolean Equal(PointI p);

	public PointI Clone();
}
