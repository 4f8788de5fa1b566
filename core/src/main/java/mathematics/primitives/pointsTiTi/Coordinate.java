package mathematics.primitives.pointsTiTi;

/**
 *
 * Generic contains for coordinates of a point in 3D. 
 * Allows to manipulate the points in function of their coordinates.
 *
 */
public class Coordinate
{

	/**
	 * Fields are public and mutable; copies are taken only by the copy constructor.
	 */
	public double X;
	public double Y;
	public double Z;

	public Coordinate()
	{
	}

	/**
	 * The two-argument form leaves the point in the Z = 0 plane.
	 */
	public Coordinate(double X, double Y)
	{
		this.X = X;
		this.Y = Y;
		this.Z = 0;
	}

	public Coordinate(double X, double Y, double Z)
	{
		this.X = X;
		this.Y = Y;
		this.Z = Z;
	}

	/**
	 * Copies the three coordinates, so later changes to c do not affect this point.
	 */
	public Coordinate(Coordinate c)
	{
		this.X = c.X;
		this.Y = c.Y;
		this.Z = c.Z;
	}
}
