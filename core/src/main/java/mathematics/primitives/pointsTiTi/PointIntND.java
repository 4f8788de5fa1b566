package mathematics.primitives.pointsTiTi;

/**
 *
 * Class that represent a N-dimensionnal point.
 *
 */
public class PointIntND implements PointI {
	/**
	 * Array that contains the coordinates of the point.
	 */
	protected int Coordonnees[] = null;

	/**
	 * Dimension of the point.
	 */
	protected int Dimension = 0;

	/**
	 * Default constructor. Instantiate an empty point.
	 */
	public PointIntND() {
	};

	/**
	 * Adds additionnal constructor to create a point with the option of you
	 * dimension. Be carefull, no initialisation is done.
	 * 
	 * @param Dimension
	 *            int Dimension of the point to create.
	 */
	public PointIntND(int Dimension) {
		// Values below 1 throw an Error. The new array holds zeros, as all Java int arrays do.
		setDimension(Dimension);
	}

	/**
	 * Adds additionnal constructor to create a 2D point && Set initial values.
	 * 
	 * @param x
	 *            int First coordinates of the point.
	 * @param y
	 *            int Second coordinates of the point.
	 */
	public PointIntND(int x, int y) {
		// Sizes the array first so the two writes below are in range.
		setDimension(2);
		Coordonnees[0] = x;
		Coordonnees[1] = y;
	}

	/**
	 * Adds additionnal constructor to create a 3D point && Set initial values.
	 * 
	 * @param x
	 *            int First coordinates of the point.
	 * @param y
	 *            int Second coordinates of the point.
	 * @param z
	 *            int Third coordinates of the point.
	 */
	public PointIntND(int x, int y, int z) {
		setDimension(3);
		Coordonnees[0] = x;
		Coordonnees[1] = y;
		Coordonnees[2] = z;
	}

	/**
	 * Constructor that creates a new point with the specified array.
	 * 
	 * @param Coordonnees
	 *            Point coordinates, and its Dimension.
	 */
	public PointIntND(short Coordonnees[]) {
		// Each short is widened to int with its sign kept, so -1 stays -1.
		Dimension = Coordonnees.length;
		this.Coordonnees = new int[Dimension];
		for (int i = 0; i < Dimension; i++)
			this.Coordonnees[i] = Coordonnees[i];
	}

	/**
	 * Constructor that creates a new point with the specified array.
	 * 
	 * @param Coordonnees
	 *            Point coordinates, and its Dimension.
	 */
	public PointIntND(int Coordonnees[]) {
		// Copies the array, so later edits to the caller's array do not reach this point.
		Dimension = Coordonnees.length;
		this.Coordonnees = new int[Dimension];
		System.arraycopy(Coordonnees, 0, this.Coordonnees, 0, Dimension);
	}

	/**
	 * Constructor that creates a new point with the specified array.
	 * 
	 * @param p
	 *            Point to copy.
	 */
	public PointIntND(PointI p) {
		Dimension = p.Size();
		// Clones the array, so the new point does not share storage with p. The dimension is read
		// from p.Size().
		Coordonnees = p.get().clone();
	}

	/**
	 * Method that change the dimension of the current point. Be carefull no
	 * initialisation is done.
	 * 
	 * @param Dimension
	 *            int Dimension of the point to create.
	 */
	public void setDimension(int Dimension) {
		// Throws Error, not an Exception, so catch (Exception) handlers will not intercept it.
		if (Dimension < 1)
			throw new Error("Dimension incorrecte : " + Dimension
					+ ", attendu > 0.");
		this.Dimension = Dimension;
		// Any previous coordinates are discarded, and every coordinate is reset to 0.
		Coordonnees = null;
		Coordonnees = new int[Dimension];
	}

	/**
	 * Method that returns the first coordinate.
	 * 
	 * @return The first coordinate.
	 */
	@Override
	public int getX() {
		// Throws ArrayIndexOutOfBoundsException when the dimension is too small, e.g. getZ on a 2D
		// point. Calling it on a point made by the default constructor throws
		// NullPointerException.
		return Coordonnees[0];
	}

	/**
	 * Method that returns the second coordinate.
	 * 
	 * @return The second coordinate.
	 */
	@Override
	public int getY() {
		return Coordonnees[1];
	}

	/**
	 * Method that returns the third coordinate.
	 * 
	 * @return The third coordinate.
	 */
	@Override
	public int getZ() {
		return Coordonnees[2];
	}

	/**
	 * Method that returns the coordinates array.
	 * 
	 * @return The coordinates array.
	 */
	@Override
	public int[] get() {
		// Returns the internal array, not a copy. Writing to it changes this point.
		return Coordonnees;
	}

	/**
	 * Method that returns the wth coordinate.
	 * 
	 * @param x
	 *            Position of the coordinate.
	 * @return The wth coordinate.
	 */
	@Override
	public int get(int x) {
		return Coordonnees[x];
	}

	/**
	 * Method that set the value in the wth coordinate.
	 * 
	 * @param i
	 *            Coordinate to change.
	 * @param NewValue
	 *            New value of the coordinate.
	 */
	@Override
	public void set(int i, int NewValue) {
		Coordonnees[i] = NewValue;
	}

	/**
	 * Method that set the values of the coordinates array.
	 * 
	 * @param NewTab
	 *            New values of the coordinates array.
	 */
	@Override
	public void set(int NewTab[]) {
		// The length must equal the current dimension, so this can never resize the point. The
		// array is cloned, so the caller keeps no handle on the new storage.
		if (NewTab.length != Dimension)
			throw new Error("Dimension du nouveau tableau incorrecte : "
					+ NewTab.length);
		Coordonnees = NewTab.clone();
	}

	/**
	 * Method that set the value in the first coordinate.
	 * 
	 * @param NewTabX
	 *            First new value of the coordinates array.
	 */
	@Override
	public void setX(int NewTabX) {
		Coordonnees[0] = NewTabX;
	}

	/**
	 * Method that set the value in the second coordinate.
	 * 
	 * @param NewTabY
	 *            Second new value of the coordinates array.
	 */
	@Override
	public void setY(int NewTabY) {
		Coordonnees[1] = NewTabY;
	}

	/**
	 * Method that set the value in the third coordinate.
	 * 
	 * @param NewTabZ
	 *            Third new value of the coordinates array.
	 */
	@Override
	public void setZ(int NewTabZ) {
		Coordonnees[2] = NewTabZ;
	}

	/**
	 * Method that set the new values of the first and the second coordinates.
	 * 
	 * @param X
	 *            int First coordinate.
	 * @param Y
	 *            int Second coordinate.
	 */
	@Override
	public void setXY(int X, int Y) {
		Coordonnees[0] = X;
		Coordonnees[1] = Y;
	}

	/**
	 * Method that set the new values of the first, the second and the third
	 * coordinates.
	 * 
	 * @param X
	 *            int First coordinate.
	 * @param Y
	 *            int Second coordinate.
	 * @param Z
	 *            int Third coordinate.
	 */
	@Override
	public void setXYZ(int X, int Y, int Z) {
		Coordonnees[0] = X;
		Coordonnees[1] = Y;
		Coordonnees[2] = Z;
	}

	/**
	 * Method that returns the dimension of the point.
	 * 
	 * @return Dimension of the point.
	 */
	@Override
	public int Dimension() {
		return Dimension;
	}

	/**
	 * Method that returns the dimension of the point.
	 * 
	 * @return Dimension of the point.
	 */
	@Override
	public int Size() {
		return Dimension;
	}

	/**
	 * Method that add a value to each coordinate.
	 * 
	 * @param x
	 *            int Value to add to each coordinate.
	 */
	@Override
	public void Add(int x) {
		// int arithmetic wraps silently on overflow; Times below behaves the same way.
		for (int i = 0; i < Dimension; i++)
			Coordonnees[i] += x;
	}

	/**
	 * Method that add a coordinate set to this point.
	 * 
	 * @param x
	 *            int Set of values to add to corresponding coordinates.
	 */
	@Override
	public void Add(int x[]) {
		// The length is checked before any coordinate is added, so a mismatch leaves the point
		// unchanged.
		if (x.length != Dimension)
			throw new IllegalArgumentException(
					"Length paramater different of this point.");
		for (int i = 0; i < Dimension; i++)
			Coordonnees[i] += x[i];
	}

	/**
	 * Method that multiply each coordinate with a value.
	 * 
	 * @param x
	 *            int Value to multiply with each coordinate.
	 */
	@Override
	public void Times(int x) {
		for (int i = 0; i < Dimension; i++)
			Coordonnees[i] *= x;
	}

	/**
	 * Method that compare a point to this point.
	 * 
	 * @param p
	 *            Point to compare.
	 * @return true if all the coordinates are equals two to two.
	 */
	@Override
	public boolean Equal(PointI p) {
		// Points with different dimensions are never equal, even when their shared coordinates
		// match.
		if (p.Size() != Dimension)
			return false;
		for (int i = 0; i < Dimension; i++) {
			if (p.get(i) != Coordonnees[i])
				return false;
		}
		return true;
	}

	/**
	 * Create a new object with the same information.
	 * 
	 * @return Copy of the current object.
	 */
	@Override
	public PointI Clone() {
		// Goes through the int[] constructor, which copies the array, so the clone is independent
		// of this point.
		return new PointIntND(Coordonnees);
	}

	/**
	 * Display the coordinates of the point in ASCII format.
	 * 
	 * @return ASCII description string (single line, space separated).
	 */
	@Override
	public String toString() {
		// 113 is only the initial builder capacity; the builder grows as needed.
		StringBuilder sb = new StringBuilder(113);
		// Needs a dimension of at least 1: with 0 the index below is -1. Output ends with a
		// newline, e.g. "1 2 3\n".
		for (int i = 0; i < Dimension() - 1; i++)
			sb.append(Coordonnees[i]).append(" ");
		sb.append(Coordonnees[Dimension() - 1]).append("\n");
		return sb.toString();
	}

}
