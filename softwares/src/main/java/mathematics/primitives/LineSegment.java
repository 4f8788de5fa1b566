/*
 * Models a line, ray or segment as a reference point plus a direction vector, optionally with
 * Start and End points and the Euclidean length between them. The endpoint constructors derive the
 * midpoint and the direction from Start and End, while the point-and-vector constructors leave
 * Start, End and Length unset. Both FindExtremities methods extend the line across a 2D image or a
 * 3D DV volume and walk it voxel by voxel with Bresenham. Each returns a new segment between the
 * first and last nonzero samples, and can also copy those ends into this object. A and B turn a 2D
 * direction into slope and intercept.
 */
package mathematics.primitives;

import arrays.ArrayArithmetic;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.List;

import mathematics.Bresenham;
import mathematics.Bresenham3D;
import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorDouble;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.primitives.pointsTiTi.PointND;

public class LineSegment {

	//	==========================================================================
	//	Definition en atributs
	//	=======================
	//	Un segment peut être défini par une origine (point de départ),
	//	une position (point milieu), ainsi qu'une
	//	directrice (vecteur), qui peut etre une droite (infini des deux coté),
	//	un rayon (infini d'un coté) ou un segment (droite avec une longueure)
	//	--------------------------------------------------------------------------

	private final double Epsilon = 1e-3;

	/**
	 * Reference point of the line; for a segment built from endpoints it is the midpoint of Start
	 * and End.
	 */
	public Point point = null;
	/**
	 * Direction; for a segment built from endpoints it is End minus the midpoint, passed through
	 * Standardize. FindExtremities on a DV calls Standardize on this same object in place.
	 */
	public Vector vector = null;
	/**
	 * Start and End stay null after the point-and-vector constructors until FindExtremities runs
	 * with setIntoStartAndEnd true.
	 */
	private Point Start = null;
	private Point End = null;
	/**
	 * Stored as given by the caller; FindExtremities on an image, A and B require it to be 2.
	 */
	public final int Dimension;

	/**
	 * -1 marks a length not yet computed, which is what Length() returns after the
	 * point-and-vector constructors.
	 */
	private double Length = (-1);

	/**
	 * Clones the point and the vector so later changes to the arguments do not reach this line,
	 * and rejects a point and vector of different dimensions.
	 */
	public LineSegment (Point point, Vector vector, int Dimension)
	{
		if (point.Dimension () != vector.Dimension ())
		{
			throw new IllegalArgumentException ("Point and vector have different dimensions.");
		}

		this.point = point.Clone();
		this.vector = vector.Clone ();
		this.Dimension = Dimension;
	}

	public LineSegment (Coordinate point, Vector vector, int Dimension)
	{
		// Builds a 2D point from X and Y when the vector has dimension 2, otherwise a 3D point
		// that also takes Z.
		this.point = (vector.Dimension () == 2 ? (new PointND (point.X, point.Y)) :
			(new PointND (point.X, point.Y, point.Z)));
		this.vector = vector.Clone ();
		this.Dimension = Dimension;
	}

	/**
	 * Copies both ends into new PointND objects, then computes the length and derives point and
	 * vector, so both descriptions are available afterwards.
	 */
	public LineSegment (PointI Start, PointI End, int Dimension)
	{
		if (Start.Dimension () != End.Dimension ())
		{
			throw new IllegalArgumentException ("Start and End points have different dimensions.");
		}

		this.Start = new PointND (Start);
		this.End = new PointND (End);
		this.Dimension = Dimension;
		ComputeLength ();
		ComputePointAndVectorFromSegment ();
	}

	public LineSegment (Point Start, Point End, int Dimension)
	{
		if (Start.Dimension () != End.Dimension ())
		{
			throw new IllegalArgumentException ("Start and End points have different dimensions.");
		}

		this.Start = new PointND (Start);
		this.End = new PointND (End);
		this.Dimension = Dimension;
		ComputeLength ();
		ComputePointAndVectorFromSegment ();
	}

	public LineSegment (Coordinates Start, Coordinates End, int Dimension)
	{
		// Both Coordinates and Coordinate constructors store the ends as Point3DF built from X, Y
		// and Z, taking Z even when Dimension is 2.
		this.Start = new Point3DF (Start.X, Start.Y, Start.Z);
		this.End = new Point3DF (End.X, End.Y, End.Z);
		ComputeLength();
		ComputePointAndVectorFromSegment();
		// Assigned after the computations, which do not read Dimension.
		this.Dimension = Dimension;
	}
	
	public LineSegment (Coordinate Start, Coordinate End, int Dimension)
	{
		this.Start = new Point3DF (Start.X, Start.Y, Start.Z);
		this.End = new Point3DF (End.X, End.Y, End.Z);
		ComputeLength();
		ComputePointAndVectorFromSegment();
		this.Dimension = Dimension;
	}

	private void ComputeLength ()
	{
		Metric euclidian = new Euclidian ();
		// Needs both Start and End set; callers only reach this once they are.
		Length = euclidian.Distance (Start, End);
		euclidian = null;
	}

	private void ComputePointAndVectorFromSegment ()
	{
		// The working dimension comes from Start, not from the Dimension field.
		final int dim = Start.Dimension ();
		point = new PointND (dim);
		double [] pointCoords = point.get ();
		double [] startCoords = Start.get ();
		double [] endCoords = End.get ();
		
		for (int i = 0; i < dim; i++)
		{
			// Midpoint of the two ends, coordinate by coordinate.
			pointCoords [i] = (startCoords [i] + endCoords [i]) / 2.0;
		}

		vector = new VectorDouble (dim);
		double [] vectorCoords = vector.get ();
		for (int i = 0; i < dim; i++)
		{
			// End minus the midpoint, which is half of End minus Start: Start (0, 0) and End (4,
			// 2) give point (2, 1) and vector (2, 1) before Standardize.
			vectorCoords [i] = (endCoords [i] - pointCoords [i]);
		}
		vector.Standardize ();
		
		vectorCoords = null;
		endCoords = null;
		startCoords = null;
		pointCoords = null;
	}

	//	==========================================================================
	//	Alignement (calcul de position, translations, etc.)
	//	====================================================

	//	--------------------------------------------------------------------------
	//	Trouve les deux extrémités du segment dans sa direction, ou plutot celles
	//	de la droite si on considere que le segment est une droite, a l'interieur
	//	d'une image.
	//
	//	Si setIntoStartAndEnd est vrai, les parametres Start et End seront
	//	ré-initialisés. Length est recalculée.
	//
	//	N'est valide que si l'image est 2D de type BufferedImage.TYPE_BYTE_GRAY,
	//	BufferedImage.TYPE_USHORT_GRAY ou BufferedImage.TYPE_BYTE_BINARY.
	//
	//	Notes:
	//	1. An exception is raised if this line/segment does not intersect with the
	//		pattern.
	//	--------------------------------------------------------------------------

	public LineSegment FindExtremities (BufferedImage image, boolean setIntoStartAndEnd)
	{
		// The border search below works in x and y only, so anything but a 2D line is refused.
		if (Dimension != 2)
		{
			throw new IllegalArgumentException ("This line/segment is dimension " + Dimension + ", not 2.");
		}

		double [] vec = vector.get ();
		// A vector with both components under Epsilon has no usable direction.
		if (Math.abs (vec [0]) < Epsilon && Math.abs (vec [1]) < Epsilon)
		{
			throw new IllegalArgumentException ("Vector comparable to (0, 0).");
		}
		
		final int width = image.getWidth ();
		final int height = image.getHeight ();
		// Z stays 0 in this 2D method.
		Coordinates p1 = new Coordinates (0, 0, 0), p2 = new Coordinates (0, 0, 0);
		
		//	find p1 and p2 the two intersections of the line/segment
		//	with the image border
		
		if (Math.abs (vec [0]) < Epsilon)
		{	//	infinite slope
			// Vertical line: x is the point's X rounded, spanning the full image height.
			p1.X = p2.X = (int) (point.getX () + 0.5);
			p1.Y = 0;
			p2.Y = height - 1;
		}
		else
		{
			if (Math.abs (vec [1]) < Epsilon)
			{	//	zero slope
				// Horizontal line: y is the point's Y rounded, spanning the full image width.
				p1.X = 0;
				p2.X = width - 1;
				p1.Y = p2.Y = (int) (point.getY () + 0.5);
			}
			else
			{	// slope is not nul
				// Slope a and intercept b of y = a x + b; both components exceed Epsilon here, so
				// a is finite and nonzero.
				double a = vec [1] / vec [0];
				double b = point.getY () - a * point.getX ();
				
				//	non integer (simple rounding) intersection values with the sides of the image
				
				int xbottom = (int) ((-b / a) < 0 ? (-b / a - 0.5) : (-b / a + 0.5));
				// xbottom above is where the line meets y = 0 and xtop where it meets y = height -
				// 1; yleft is y at x = 0 and yright is y at x = width - 1, each rounded half away
				// from zero.
				int xtop = (int) (((height - 1 - b) / a) < 0 ? ((height - 1 - b) / a - 0.5) : ((height - 1 - b) / a + 0.5));
				int yleft = (int) (b < 0 ? (b - 0.5) : (b + 0.5));
				int yright = (int) ((a * (width - 1) + b) < 0 ? (a * (width - 1) + b - 0.5) : (a * (width - 1) + b + 0.5));
				
				// Borders are tried in the order bottom, top, left, right; the first hit inside
				// the image fills p1 and the next fills p2.
				boolean p1ok = false, p2ok = false;
				if (0 <= xbottom && xbottom < width)
				{
					p1.X = xbottom;
					p1.Y = 0;
					p1ok = true;
				}
				if (0 <= xtop && xtop < width)
				{
					if (!p1ok)
					{
						p1.X = xtop;
						p1.Y = height - 1;
						p1ok = true;
					}
					else
					{
						p2.X = xtop;
						p2.Y = height - 1;
						p2ok = true;
					}
				}
				if (!p2ok)
				{
					// Skips the left hit when it repeats p1 at a corner: with a = 1, b = 0, width
					// 50 and height 100, bottom gives p1 (0, 0), top misses (xtop 99), left would
					// again give (0, 0), so right supplies p2 (49, 49).
					if (0 <= yleft && yleft < height && !(p1ok && p1.X == 0 && p1.Y == yleft))
					{
						if (!p1ok)
						{
							p1.X = 0;
							p1.Y = yleft;
							p1ok = true;
						}
						else
						{
							p2.X = 0;
							p2.Y = yleft;
							p2ok = true;
						}
					}
				}
				if (!p2ok)
				{	//	try with right
					if (0 <= yright && yright < height)
					{
						// Reaching the right border with no earlier hit means the line touched
						// only one border, so it throws.
						if (!p1ok)
						{
							throw new IllegalArgumentException ("No intersection found between the line/segment and the image borders.");
						}

						p2.X = width - 1;
						p2.Y = yright;
						p2ok = true;
					}
				}
				if (!p2ok)
				{
					// Thrown when fewer than two distinct border points were found.
					throw new IllegalArgumentException ("No intersection found between the line/segment and the image borders.");
				}
			}
		}
		
		//	Now p1 and p2 are valid intersections between the line/segment and
		//	the borders of the image (if the line-segment is not completely outside
		//	of course).
		//	Use Bresenham to walk in between, and find the intersection with
		//	the pattern in the image.
		
		List<Coordinates> list = Bresenham.Coordinates (p1.X, p1.Y, p2.X, p2.Y);
		vec = null;
		p2 = null;
		p1 = null;
		
		// istart moves forward and iend moves backward, each stopping at the first nonzero pixel
		// from its own end of the Bresenham path.
		int istart = 0, iend = list.size () - 1;
		switch (image.getType ())
		{
			case BufferedImage.TYPE_BYTE_GRAY : 
			{
				// The byte buffer is read as row-major with one element per pixel, at index X + Y
				// * width.
				byte [] bb = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
				boolean found = false;
				while (!found && istart < list.size ())
				{
					Coordinates c = list.get (istart);
					// Zero is treated as background; any other value counts as the pattern.
					if (0 == bb [c.X + c.Y * width])
					{
						istart++;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				found = false;
				while (!found && 0 <= iend)
				{
					Coordinates c = list.get (iend);
					if (0 == bb [c.X + c.Y * width])
					{
						iend--;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				bb = null;
			}
			break;
			
			case BufferedImage.TYPE_USHORT_GRAY :
			{
				// Same scan as the byte case, over 16-bit samples.
				short [] sb = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
				boolean found = false;
				while (!found && istart < list.size ())
				{
					Coordinates c = list.get (istart);
					if (0 == sb [c.X + c.Y * width])
					{
						istart++;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				found = false;
				while (!found && 0 <= iend)
				{
					Coordinates c = list.get (iend);
					if (0 == sb [c.X + c.Y * width])
					{
						iend--;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				sb = null;
			}
			break;			
			
			case BufferedImage.TYPE_BYTE_BINARY :
			{
				// Binary images pack several pixels per byte, so samples are read through the
				// raster instead of by direct indexing.
				WritableRaster wr = image.getRaster ();
				boolean found = false;
				while (!found && istart < list.size ())
				{
					Coordinates c = list.get (istart);
					if (0 == wr.getSample (c.X, c.Y, 0))
					{
						istart++;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				found = false;
				while (!found && 0 <= iend)
				{
					Coordinates c = list.get (iend);
					if (0 == wr.getSample (c.X, c.Y, 0))
					{
						iend--;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				wr = null;
			}
			break;
			
			default :
			{
				// Other image types are rejected rather than scanned.
				throw new IllegalArgumentException ("Image type not supported (yet).");
			}
		}

		// If either index ran off its end, every pixel on the path was zero.
		if (iend < 0 || list.size () == istart)
		{
			throw new IllegalArgumentException ("No intersection found between the line/segment and the pattern.");
		}
		
		//	finally, found start and end
		
		LineSegment result = new LineSegment (list.get (istart), list.get (iend), 2);
		// Only Start, End and Length of this object change; its point and vector keep their
		// previous values.
		if (setIntoStartAndEnd)
		{
			// Start is null after the point-and-vector constructors, so it is created here instead
			// of updated.
			if (Start == null)
			{
				Start = new PointND (list.get (istart).X, list.get (istart).Y);
			}
			else
			{
				Start.setXY (list.get (istart).X, list.get (istart).Y);
			}
			
			if (End == null)
			{
				End = new PointND (list.get (iend).X, list.get (iend).Y);
			}
			else
			{
				End.setXY (list.get (iend).X, list.get (iend).Y);
			}
			ComputeLength ();
		}
		// The path list is emptied once its two ends have been read.
		list.clear ();
		list = null;
		
		return result;
	}

	/**
	 * 3D counterpart: walks from the reference point in both directions to the faces of the DV
	 * box, then scans the 3D Bresenham path between the two face points.
	 */
	public LineSegment FindExtremities (DV dv, boolean setIntoStartAndEnd)
	{
		// Standardizes this line's own vector, so the change stays visible after the call.
		vector.Standardize ();				//	just to be sure
		// Position and step are cloned so the walk does not move the reference point or the
		// vector.
		double [] pos = point.get ().clone ();
		double [] step = vector.get ().clone ();
		// Each step is half of the vector, component by component.
		ArrayArithmetic.Divide (step, 2.0, step);	//	move by half-pixel steps
		
		// Largest valid index on each axis; a rounded coordinate equal to 0 or to these values
		// lies on a face.
		final int maxX = dv.SizeX - 1;
		final int maxY = dv.SizeY - 1;
		final int maxZ = dv.SizeZ - 1;
		
		Coordinates p1 = null, p2 = null;
		do
		{	//	find the first intersection with the box border
			ArrayArithmetic.Add (pos, step, pos);	//	pos += step
			// Stops at the first step whose rounded position touches any face of the box.
			if (0 == (int) (pos [0] + 0.5) || 0 == (int) (pos [1] + 0.5) || 0 == (int) (pos [2] + 0.5) || maxX == (int)(pos [0] + 0.5) || maxY == (int)(pos [1] + 0.5) || maxZ == (int)(pos [2] + 0.5))
			{
				p1 = new Coordinates ((int)(pos [0] + 0.5), (int)(pos [1] + 0.5), (int)(pos [2] + 0.5));
			}
			// Leaving the box without touching a face throws an Error, not an
			// IllegalArgumentException.
			if (pos [0] < 0 || pos [1] < 0 || pos [2] < 0 || maxX < pos [0] || maxY < pos [1] || maxZ < pos [2])
			{	//	we have left the box
				throw new Error ("Must not occur.");
			}
		} while (null == p1);

		// Restarts from the reference point and walks the opposite way to find the second face
		// point.
		System.arraycopy (point.get (), 0, pos, 0, pos.length);
		ArrayArithmetic.Multiply (step, (-1.0), step);	//	negate the step
		do
		{	//	find the second intersection with the box border
			ArrayArithmetic.Add (pos, step, pos);	//	pos += step
			if (0 == (int)(pos [0] + 0.5) || 0 == (int)(pos [1] + 0.5) || 0 == (int)(pos [2] + 0.5) || maxX == (int)(pos [0] + 0.5) || maxY == (int)(pos [1] + 0.5) || maxZ == (int)(pos [2] + 0.5))
			{
				p2 = new Coordinates ((int)(pos [0] + 0.5), (int)(pos [1] + 0.5), (int)(pos [2] + 0.5));
			}
			if (pos [0] < 0 || pos [1] < 0 || pos [2] < 0 || maxX < pos [0] || maxY < pos [1] || maxZ < pos [2])
			{	//	we have left the box
				throw new Error ("Must not occur.");
			}
		} while (null == p2);

		step = null;
		pos = null;
		
		// Three-dimensional Bresenham path between the two face points.
		List<Coordinates> list = Bresenham3D.Coordinates (p1.X, p1.Y, p1.Z, p2.X, p2.Y, p2.Z);
		
		p2 = null;
		p1 = null;
		
		int istart = 0, iend = list.size () - 1;
		// Same two-ended zero scan as in 2D, per DV sample type.
		switch (dv.Type)
		{
			case DV.TYPE_BYTE_GRAY : 
			{
				byte [] bb = dv.getDataBufferByte (0);
				boolean found = false;
				while (!found && istart < list.size ())
				{
					Coordinates c = list.get (istart);
					// dv.Position turns the voxel coordinates into an index into the buffer.
					if (0 == bb [dv.Position (c.X, c.Y, c.Z)])
					{
						istart++;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				found = false;
				while (!found && 0 <= iend)
				{
					Coordinates c = list.get (iend);
					if (0 == bb [dv.Position (c.X, c.Y, c.Z)])
					{
						iend--;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				bb = null;
			}
			break;
			
			case DV.TYPE_SHORT_GRAY :
			{
				short [] sb = dv.getDataBufferShort (0);
				boolean found = false;
				while (!found && istart < list.size ())
				{
					Coordinates c = list.get (istart);
					if (0 == sb [dv.Position (c.X, c.Y, c.Z)])
					{
						istart++;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				found = false;
				while (!found && 0 <= iend)
				{
					Coordinates c = list.get (iend);
					if (0 == sb [dv.Position (c.X, c.Y, c.Z)])
					{
						iend--;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				sb = null;
			}
			break;			
			
			case DV.TYPE_INT_GRAY :
			{
				int [] ib = dv.getDataBufferInt (0);
				boolean found = false;
				while (!found && istart < list.size ())
				{
					Coordinates c = list.get (istart);
					if (0 == ib [dv.Position (c.X, c.Y, c.Z)])
					{
						istart++;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				found = false;
				while (!found && 0 <= iend)
				{
					Coordinates c = list.get (iend);
					if (0 == ib [dv.Position (c.X, c.Y, c.Z)])
					{
						iend--;
					}
					else
					{
						found = true;
					}
					c = null;
				}
				ib = null;
			}
			break;
			
			default :
			{
				throw new IllegalArgumentException ("DV type not supported (yet).");
			}
		}

		// Either index running off its end means every voxel on the path was zero.
		if (iend < 0 || list.size () == istart)
		{
			throw new IllegalArgumentException ("No intersection found between the line/segment and the pattern.");
		}
		
		//	finally, found start and end
		
		LineSegment result = new LineSegment (list.get (istart), list.get (iend), 3);
		// As in 2D, only Start, End and Length are updated, here with Z included.
		if (setIntoStartAndEnd)
		{
			if (Start == null)
			{
				Start = new PointND (list.get (istart).X, list.get (istart).Y, list.get (istart).Z);
			}
			else
			{
				Start.setXYZ (list.get (istart).X, list.get (istart).Y, list.get (istart).Z);
			}
			
			if (End == null)
			{
				End = new PointND (list.get (iend).X, list.get (iend).Y, list.get (iend).Z);
			}
			else
			{
				End.setXYZ (list.get (iend).X, list.get (iend).Y, list.get (iend).Z);
			}
			ComputeLength ();
		}
		// The path list is emptied once its two ends have been read.
		list.clear ();
		list = null;
		
		return result;
	}

	//	--------------------------------------------------------------------------
	//	Accesseurs et mutateurs.
	//	========================

	public Point getStart () {return Start;}
	public Point getEnd () {return End;}
	public double Length () {return Length;}

	//	==========================================================================
	//	Divers calculs (2D)
	//	======================

	//	--------------------------------------------------------------------------
	//	Compute the slope of the line/segment. Only valid if Dimension == 2.
	//	--------------------------------------------------------------------------
	public double A ()
	{
		// Slope and intercept only make sense for a 2D line.
		if (Dimension != 2)
		{
			throw new IllegalStateException ("This is not a 2D line/segment.");
		}
		// vector.get(1) / vector.get(0) is a double division, so a vertical vector gives an
		// infinite slope, or NaN when both components are zero.
		return (vector.get (1) / vector.get (0));
	}

	//	--------------------------------------------------------------------------
	//	Compute the intercept of the line/segment. Only valid if Dimension == 2.
	//	--------------------------------------------------------------------------
	public double B ()
	{
		if (Dimension != 2)
		{
			throw new IllegalStateException ("This is not a 2D line/segment.");
		}
		// Intercept through the reference point: point (2, 5) with vector (1, 2) gives A = 2 and B
		// = 5 - 2 * 2 = 1.
		return (point.getY () - A () * point.getX ());
	}

}
