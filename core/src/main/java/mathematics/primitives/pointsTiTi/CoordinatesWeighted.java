package mathematics.primitives.pointsTiTi;

/**
 *
 * Generic contains for weighted coordinates of a integer point in 3D. 
 * Allows to manipulate the points in function of their coordinates
 * and in function of their position in a list.
 *
 */
public class CoordinatesWeighted extends Coordinates
{
	/**
	 * -1 marks an unset weight. The weighted constructors set only one of Wi and Wd and leave the
	 * other at -1.
	 */
	public int Wi;
	public double Wd;

	public CoordinatesWeighted(int X, int Y)
	{
		super(X, Y);
		this.Wi = -1;
		this.Wd = -1;
	}

	public CoordinatesWeighted(int X, int Y, int Z)
	{
		super(X, Y, Z);
		this.Wi = -1;
		this.Wd = -1;
	}

	/**
	 * The int overload sets Wi. Passing a double literal selects the other overload and sets Wd
	 * instead.
	 */
	public CoordinatesWeighted(int X, int Y, int Z, int Pos, int W)
	{
		super(X, Y, Z, Pos);
		this.Wi = W;
		this.Wd = -1;
	}

	public CoordinatesWeighted(int X, int Y, int Z, int Pos, double W)
	{
		super(X, Y, Z, Pos);
		this.Wi = -1;
		this.Wd = W;
	}

	/**
	 * Copies both weights, so an unset weight stays -1 in the copy.
	 */
	public CoordinatesWeighted(CoordinatesWeighted c)
	{
		super(c.X, c.Y, c.Z, c.Pos);
		this.Wd = c.Wd;
		this.Wi = c.Wi;
	}
}
