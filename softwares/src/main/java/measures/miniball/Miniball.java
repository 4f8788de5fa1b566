package measures.miniball;

import init.Native;

import java.util.Iterator;
import java.util.List;

import mathematics.primitives.Disk;
import mathematics.primitives.Sphere;
import mathematics.primitives.pointsTiTi.Coordinates;

/** Computes smallest enclosing balls through the native library.
 *
 */
public class Miniball
{
	/** Accuracy of the last computed Ball. */
    private double Accuracy=-1;

	/** Validity of the last computed Ball. True if it is valid. */
    private boolean Valid=false;
	
	/** Computes the smallest enclosing Ball of a set of Points in 2D.
	 *
	 * <p><strong>REMARK</strong>
	 * Two arrays of the same size are necessary, containing the x and y coordinates of point #i of the shape.
	 * </p>
	 *	
	 * @param X	Array of x component of Points
	 * @param Y Array of y component of Points
	 * @param infos	Receives the accuracy and the validity of the computation
	 * 
	 * @return The minimal bounding Ball
	 */
	private native Disk Compute2D(int[] X, int[] Y, double[] infos);
	
	/** Computes the smallest enclosing Ball of a set of Points in 2D.
	 *
	 * <p><strong>REMARK</strong>
	 * Two arrays of the same size are necessary, containing the x and y coordinates of point #i of the shape.
	 * </p>
	 *
	 * 
	 * @param X		Array of x components of Points
	 * @param Y Array of y components of Points
	 * 
	 * @return ball	The minimal bounding Ball
	 */
	public Disk Compute2D(int[] X, int[] Y)
	{
		// The native methods can only run once the library is loaded, so the call is refused
		// before any work.
		if(!Native.CallNative())
			throw(new IllegalArgumentException("No native library loaded."));
			
		// Slot 0 receives the accuracy and slot 1 the validity flag, where 1 means valid.
		double infos[]=new double[2];
		
		Disk disk=Compute2D(X, Y, infos);

		// Accuracy and Valid describe only the latest call, so concurrent calls on one instance
		// overwrite each other.
		Accuracy=infos[0];
		Valid=(infos[1]==1);
			
		return(disk);
	}

	/** Computes the smallest enclosing Ball of a set of Points in 2D.
	 *
	 * @param list	List of Coordinates
	 * @return	The minimal bounding Ball
	 */
	public Disk Compute2D(List<Coordinates> list)
	{
		int nb=0;
		// Arrays are sized by list.size() and filled in iteration order, so point #i keeps the
		// same index in X and Y.
		int	X[]=new int[list.size()];
		int Y[]=new int[X.length];
		
		Iterator<Coordinates> iter=list.iterator();
		while(iter.hasNext())
		{
			Coordinates c=iter.next();
			X[nb]=c.X; Y[nb]=c.Y; nb++;
			c=null;
		}
		iter=null;
		
		return(Compute2D(X, Y));
	}

	/** Computes the smallest enclosing Ball of a set of Points in 3D.
	 *
	 * <p><strong>REMARK</strong>
	 * Three arrays of the same size are necessary, containing the x, y and z coordinates of point #i of the shape.
	 * </p>
	 *
	 * 
	 * @param X		Array of x component of Points
	 * @param Y Array of y component of Points
	 * @param Z	Array of z component of Points
	 * @param infos	Receives the accuracy and the validity of the computation
	 * 
	 * @return ball	The smallest enclosing Ball
	 */
	private native Sphere Compute3D(int[] X, int[] Y, int[] Z, double[] infos);
	
	/** Computes the smallest enclosing Ball of a set of Points in 3D.
	 *
	 * <p><strong>REMARK</strong>
	 * Three arrays of the same size are necessary, containing the x, y and z coordinates of point #i of the shape.
	 * </p>
	 *
	 * @param X		Array of x component of Points
	 * @param Y Array of y component of Points
	 * @param Z	Array of z component of Points 
	 * @return ball	The smallest enclosing Ball
	 */
	public Sphere Compute3D(int[] X, int[] Y, int[] Z)
	{
		if(!Native.CallNative())
			throw(new IllegalArgumentException("No native library loaded."));
			
		double infos[]=new double[2];
		
		Sphere ball=Compute3D(X, Y, Z, infos);

		Accuracy=infos[0];
		Valid=(infos[1]==1);
			
		return(ball);
	}

	/** Computes the smallest enclosing Ball of a set of Points in 3D.
	 *
	 * @param list	List of Coordinates
	 * @return	The minimal bounding Ball
	 */
	public Sphere Compute3D(List<Coordinates> list)
	{
		int nb=0;
		// The three arrays share one length, as the native 3D computation requires.
		int	X[]=new int[list.size()];
		int Y[]=new int[X.length];
		int Z[]=new int[X.length];
		
		Iterator<Coordinates> iter=list.iterator();
		while(iter.hasNext())
		{
			Coordinates c=iter.next();
			X[nb]=c.X; Y[nb]=c.Y; Z[nb]=c.Z; nb++;
			c=null;
		}
		iter=null;
		
		return(Compute3D(X, Y, Z));
	}
	
	/** Get the most recent computation Accuracy.
	 *
	 * @return	Accuracy
	 */
	public double Accuracy() { return(Accuracy); }
	
	/** Get the most recent computation Validity.
	 *
	 * @return	Valid
	 */
	public boolean Valid() { return(Valid); }
}
