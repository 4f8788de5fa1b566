package measures;

import arrays.ArrayOperations;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Iterator;

import mathematics.primitives.Box;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

/**
* This class computes basic measures of an object in a gray level or binary image: surface, perimeter, boundary, bounding box and centroid.
* Note that you have to clear this information when no longer used with <code>Kill()</code> method.
*/
public class BasicMeasures
{
	private int Perimeter, Surface;

	public Box BoundingBox;
	public CoordinatesManager Boundary, ClockWiseBoundary;
	public Coordinate Centroid;
	protected boolean LastEight;
	protected int SizeX, SizeY;

	public BasicMeasures()
	{
		BoundingBox = null;
		Boundary = null;
		ClockWiseBoundary = null;
		Centroid = null;
		Perimeter = 0;
		Surface = 0;
		SizeX = -1;
		SizeY = -1;
		LastEight = false;
	}

	/**
	 * Kill the stored information about the object.
	*/
	public void Kill()
	{
		if (Boundary != null) { Boundary.Kill(); }
		Boundary = null;
		if (ClockWiseBoundary != null) { ClockWiseBoundary.Kill(); }
		ClockWiseBoundary = null;
		BoundingBox = null;
		Centroid = null;
	}
	
	/**
	* Compute the surface, the boundary, the perimeter, the bounding box and the centroid of the object. Every non zero pixel belongs to the object.
	* @param subgris The object in a gray level (or binary) image.
	* @param EightConnexe True if the object is eight connected, false for four connected.
	*/
	public void Compute(BufferedImage subgris, boolean EightConnexe)
	{
		if ( (!ImageTools.isGrayLevel(subgris)) && (subgris.getType() != BufferedImage.TYPE_BYTE_BINARY) )
		{
			throw new IllegalArgumentException("Only gray level or binary images supported.");
		}
		// A sub-image shares the larger buffer of its parent, with an offset and wider rows, so it
		// is first copied into a buffer of its own size for the data array reads below.
		if (subgris.getRaster().getParent() != null) { subgris = ImageNew.Clone2(subgris); }
		int y, x, pos;
		int largeur = subgris.getWidth(), hauteur = subgris.getHeight();
		int bottomleft, bottomright, topleft, topright, top, bottom, left, right;
		// Offsets into the row-major pixel array, assuming the data buffer holds exactly width
		// samples per row with no padding or offset. Example: width 10 gives top=10, bottom=-10,
		// topleft=9, bottomright=-9.
		top = largeur; bottom = -top;
		left = -1;
		right = 1;
		topleft = top+left; topright = top+right;
		bottomleft = bottom+left; bottomright = bottom+right;
		long baryx = 0, baryy = 0;
		int minx = largeur, maxx = 0, miny = hauteur, maxy = 0;
		boolean add;
		if (Centroid == null) { Centroid = new Coordinate(0.0, 0.0); }
		if (BoundingBox == null) { BoundingBox = new Box(); }
		// Cleared first so that a failed call does not leave the box of a previous object.
		BoundingBox.SetAll(0,0,0,0);
		if (Boundary == null) { Boundary = new CoordinatesManager((ArrayList<Coordinates>) null); }
		else
		{
			Boundary.RemoveAll();
			Boundary.CatchingArea(0);
		}
		Surface = 0;
		WritableRaster wr;
		switch (subgris.getType())
		{
			case BufferedImage.TYPE_BYTE_BINARY:
				// Binary images pack several pixels per byte, so samples are read through the
				// raster instead of the data array.
				wr = subgris.getRaster();
				pos = 0;
				for (y=0; y<hauteur; y++)
				{
					for (x=0; x<largeur; x++)
					{
						if (wr.getSample(x, y, 0) > 0)
						{
							add = false;
							Surface++;
							baryx+=x;
							baryy+=y;
							if ( y < miny ) { miny = y; }
							if ( x < minx ) { minx = x; }
							if ( y > maxy ) { maxy = y; }
							if ( x > maxx ) { maxx = x; }
							// Object pixels on the image edge always count as boundary, which also
							// keeps the neighbour reads below inside the raster.
							if ((y==0) || (x==0) || (y==hauteur-1) || (x==largeur-1))
							{
								add = true;
							}
							else
							{
								if (wr.getSample(x, y+1, 0) == 0) { add = true; }
								else if (wr.getSample(x+1, y, 0) == 0) { add = true; }
								else if (wr.getSample(x, y-1, 0) == 0) { add = true; }
								else if (wr.getSample(x-1, y, 0) == 0) { add = true; }
								// For a four-connected object a pixel also lies on the boundary
								// when only a diagonal neighbour is background, so the diagonals
								// are tested too. For eight-connected objects the four direct
								// neighbours decide alone.
								if (!EightConnexe && !add)
								{
									if (wr.getSample(x+1, y+1, 0) == 0) { add = true; }
									else if (wr.getSample(x+1, y-1, 0) == 0) { add = true; }
									else if (wr.getSample(x-1, y-1, 0) == 0) { add = true; }
									else if (wr.getSample(x-1, y+1, 0) == 0) { add = true; }
								}
							}
							if (add)
							{
								Boundary.Add(x, y, 0, pos);
							}
						}
						// pos advances for every pixel, so it stays equal to x + y*width and is
						// stored with each boundary point.
						pos++;
					}
				}
				wr = null;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] bb;
				bb = ((DataBufferByte) subgris.getRaster().getDataBuffer()).getData();
				pos = 0;
				for (y=0; y<hauteur; y++)
				{
					for (x=0; x<largeur; x++)
					{
						if (bb[pos] != 0)
						{
							add = false;
							Surface++;
							baryx+=x;
							baryy+=y;
							if ( y < miny ) { miny = y; }
							if ( x < minx ) { minx = x; }
							if ( y > maxy ) { maxy = y; }
							if ( x > maxx ) { maxx = x; }
							if ((y==0) || (x==0) || (y==hauteur-1) || (x==largeur-1))
							{
								add = true;
							}
							else
							{
								// Flat-index neighbours: top is +width, so "top" here means the
								// next row (y+1) in raster order. Border pixels never reach this
								// branch, so pos±width±1 stays inside the array.
								if (bb[pos + top] == 0) { add = true; }
								else if (bb[pos + right] == 0) { add = true; }
								else if (bb[pos + bottom] == 0) { add = true; }
								else if (bb[pos + left] == 0) { add = true; }
								if (!EightConnexe && !add)
								{
									if (bb[pos + topright] == 0) { add = true; }
									else if (bb[pos + topleft] == 0) { add = true; }
									else if (bb[pos + bottomleft] == 0) { add = true; }
									else if (bb[pos + bottomright] == 0) { add = true; }
								}
							}
							if (add)
							{
								Boundary.Add(x, y, 0, pos);
							}
						}
						pos++;
					}
				}
				bb = null;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] sb;
				sb = ((DataBufferUShort) subgris.getRaster().getDataBuffer()).getData();
				pos = 0;
				for (y=0; y<hauteur; y++)
				{
					for (x=0; x<largeur; x++)
					{
						if (sb[pos] != 0)
						{
							add = false;
							Surface++;
							baryx+=x;
							baryy+=y;
							if ( y < miny ) { miny = y; }
							if ( x < minx ) { minx = x; }
							if ( y > maxy ) { maxy = y; }
							if ( x > maxx ) { maxx = x; }
							if ((y==0) || (x==0) || (y==hauteur-1) || (x==largeur-1))
							{
								add = true;
							}
							else
							{
								if (sb[pos + top] == 0) { add = true; }
								else if (sb[pos + right] == 0) { add = true; }
								else if (sb[pos + bottom] == 0) { add = true; }
								else if (sb[pos + left] == 0) { add = true; }
								if (!EightConnexe && !add)
								{
									if (sb[pos + topright] == 0) { add = true; }
									else if (sb[pos + topleft] == 0) { add = true; }
									else if (sb[pos + bottomleft] == 0) { add = true; }
									else if (sb[pos + bottomright] == 0) { add = true; }
								}
							}
							if (add)
							{
								Boundary.Add(x, y, 0, pos);
							}
						}
						pos++;
					}
				}
				sb = null;
				break;
			case BufferedImage.TYPE_CUSTOM:
				int[] ib;
				switch (subgris.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						ib = ((DataBufferInt) subgris.getRaster().getDataBuffer()).getData();
						pos = 0;
						for (y=0; y<hauteur; y++)
						{
							for (x=0; x<largeur; x++)
							{
								if (ib[pos] != 0)
								{
									add = false;
									Surface++;
									baryx+=x;
									baryy+=y;
									if ( y < miny ) { miny = y; }
									if ( x < minx ) { minx = x; }
									if ( y > maxy ) { maxy = y; }
									if ( x > maxx ) { maxx = x; }
									if ((y==0) || (x==0) || (y==hauteur-1) || (x==largeur-1))
									{
										add = true;
									}
									else
									{
										if (ib[pos + top] == 0) { add = true; }
										else if (ib[pos + right] == 0) { add = true; }
										else if (ib[pos + bottom] == 0) { add = true; }
										else if (ib[pos + left] == 0) { add = true; }
										if (!EightConnexe && !add)
										{
											if (ib[pos + topright] == 0) { add = true; }
											else if (ib[pos + topleft] == 0) { add = true; }
											else if (ib[pos + bottomleft] == 0) { add = true; }
											else if (ib[pos + bottomright] == 0) { add = true; }
										}
									}
									if (add)
									{
										Boundary.Add(x, y, 0, pos);
									}
								}
								pos++;
							}
						}
						ib = null;
						break;
					default:
						throw new IllegalArgumentException("Custom image type not supported (yet).");
				}
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
		// The perimeter is the count of boundary pixels, not a geometric length.
		Perimeter = Boundary.NbPoints();
		// When no pixel is non zero, Surface is 0 and the centroid becomes NaN; the bounding box
		// then gets min values larger than max values.
		Centroid.X = (double)baryx / Surface;
		Centroid.Y = (double)baryy / Surface;
		BoundingBox.SetAll(minx,miny,maxx,maxy);
		// Remembered so the boundary ordering uses the same connectivity and image size as this
		// computation.
		LastEight = EightConnexe;
		SizeX = subgris.getWidth();
		SizeY = subgris.getHeight();
	}

	/**
	 * Orders the boundary points found by Compute into ClockWiseBoundary, starting from the first
	 * stored point and following neighbours. Compute must have run first.
	 */
	public void ComputeClockWiseBoundary()
	{
		if (Boundary == null) { throw new Error("The classical computation must be performed beforehand."); }
		// Marks pending boundary pixels; each pixel is cleared once it is appended, so no point is
		// added twice.
		boolean[][] Tab = new boolean[SizeY][SizeX];
		Coordinates p = null;
		Iterator<Coordinates> iter = Boundary.Points().iterator();
		int x, y;

		if (ClockWiseBoundary != null) { ClockWiseBoundary.RemoveAll(); }
		ClockWiseBoundary = null;
		ClockWiseBoundary = new CoordinatesManager((ArrayList<Coordinates>) null);

		ArrayOperations.Fill(Tab, false);

		while (iter.hasNext())
		{
			p = iter.next();
			Tab[p.Y][p.X] = true;
		}

		// Start from the first boundary point.
		p = Boundary.Point(0);
		x = p.X;
		y = p.Y;
		ClockWiseBoundary.Add(p);
		Tab[y][x] = false;
		// Neighbours are tried in a fixed order, right first, then the ones on the next row, since
		// the first point in raster order has no boundary point on the row before it; each
		// successful branch follows the contour until it stops growing.
		if (x + 1 < Tab[0].length)
		{
			if (Tab[y][x + 1])
			{
				ClockWiseBoundary.Add(x+1,y,0,x+1+y*SizeX);
				Tab[y][x + 1] = false;
				Function(Tab, x + 1, y);
			}
		}
		if ((LastEight) && (y + 1 < Tab.length) && (x + 1 < Tab[0].length) && (Tab[y + 1][x + 1]))
		{ 
			ClockWiseBoundary.Add(x+1,y+1,0,x+1+(y+1)*SizeX);
			Tab[y + 1][x + 1] = false;
			Function(Tab, x + 1, y + 1);
		}
		if ((y + 1 < Tab.length) && (Tab[y + 1][x]))
		{
			ClockWiseBoundary.Add(x,y+1,0,x+(y+1)*SizeX);
			Tab[y + 1][x] = false;
			Function(Tab, x, y + 1);
		} 
		if ((LastEight) && (y + 1 < Tab.length) && (x > 0) && (Tab[y + 1][x - 1]))
		{
			ClockWiseBoundary.Add(x-1,y+1,0,x-1+(y+1)*SizeX);
			Tab[y + 1][x - 1] = false;
			Function(Tab, x - 1, y + 1);
		}
		Tab = null;
	}

	/**
	 * Walks the contour from (x, y), moving to the first pending neighbour in each fixed
	 * direction, and repeats while a pass still adds points. Neighbours outside the image are
	 * skipped, so a boundary pixel on the image edge is followed too.
	 */
	private void Function(boolean[][] Tab, int x, int y)
	{
		int old;
		do
		{
			// The loop stops when a whole pass adds no point.
			old = ClockWiseBoundary.Size();
			if ((x > 0) && (Tab[y][x - 1]))
			{
				ClockWiseBoundary.Add(x-1,y,0,x-1+y*SizeX);
				Tab[y][--x] = false;
			}
			if ((x + 1 < Tab[0].length) && (Tab[y][x + 1]))
			{
				ClockWiseBoundary.Add(x+1,y,0,x+1+y*SizeX);
				Tab[y][++x] = false;
			}
			if ((y > 0) && (Tab[y - 1][x]))
			{
				ClockWiseBoundary.Add(x,y-1,0,x+(y-1)*SizeX);
				Tab[--y][x] = false;
			}
			if ((y + 1 < Tab.length) && (Tab[y + 1][x]))
			{
				ClockWiseBoundary.Add(x,y+1,0,x+(y+1)*SizeX);
				Tab[++y][x] = false;
			}
			if (LastEight)
			{
				if ((y > 0) && (x > 0) && (Tab[y - 1][x - 1]))
				{
					ClockWiseBoundary.Add(x-1,y-1,0,x-1+(y-1)*SizeX);
					Tab[--y][--x] = false;
				}
				if ((y > 0) && (x + 1 < Tab[0].length) && (Tab[y - 1][x + 1]))
				{
					ClockWiseBoundary.Add(x+1,y-1,0,x+1+(y-1)*SizeX);
					Tab[--y][++x] = false;
				}
				if ((y + 1 < Tab.length) && (x + 1 < Tab[0].length) && (Tab[y + 1][x + 1]))
				{
					ClockWiseBoundary.Add(x+1,y+1,0,x+1+(y+1)*SizeX);
					Tab[++y][++x] = false;
				}
				if ((y + 1 < Tab.length) && (x > 0) && (Tab[y + 1][x - 1]))
				{
					ClockWiseBoundary.Add(x-1,y+1,0,x-1+(y+1)*SizeX);
					Tab[++y][--x] = false;
				}
			}
		}
		while (old != ClockWiseBoundary.Size());
	}


	/**
	* Return the perimeter of the object for the current computation.
	* @return The number of points in the boundary.
	*/
	public int getPerimeter()
	{
		return this.Perimeter;
	}

	/**
	* Return the surface of the object for the current computation.
	* @return The number of points in the object.
	*/
	public int getSurface()
	{
		return this.Surface;
	}
}
