package mathematics.primitives.pointsTiTi;

/**
 *
 * Generic contains for coordinates of a integer point in 3D. 
 * Allows to manipulate the points in function of their coordinates
 * and in function of their position in a list.
 *
 */
public class Coordinates
{

	/**
	 * Integer counterpart of Coordinate, with an extra Pos index giving the place of the point in
	 * a list.
	 */
	public int X;
	public int Y;
	public int Z;
	public int Pos;

	/**
	 * Pos is left at 0 here and in the three-argument form; only the four-argument and copy
	 * constructors set it.
	 */
	public Coordinates(int X, int Y)
	{
		this.X = X;
		this.Y = Y;
		this.Z = 0;
	}

	public Coordinates(int X, int Y, int Z)
	{
		this.X = X;
		this.Y = Y;
		this.Z = Z;
	}

	public Coordinates(int X, int Y, int Z, int Pos)
	{
		this.X = X;
		this.Y = Y;
		this.Z = Z;
		this.Pos = Pos;
	}

	public Coordinates(Coordinates c)
	{
		this.X = c.X;
		this.Y = c.Y;
		this.Z = c.Z;
		this.Pos = c.Pos;
	}
	
}
