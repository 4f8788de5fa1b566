/*
 * Finds three marker pixels of one exact colour in a 3-byte-per-pixel image, orders them as
 * triangle corners, and reflects the corner opposite the longest side to get a fourth corner,
 * virt. Seeds placed from these corners start 4-connected flood fills. The fills write label
 * constants into a one-byte-per-pixel label image and set each filled pixel to 0x80 in the
 * binarised image, so later fills skip it. The fills run in a fixed order, since FindLine2 copies
 * what FindLine1 labeled. The labels are then dilated and eroded, their borders are drawn in cyan
 * on the source, and the result is shown and written as a PNG.
 */
package softwares.kcb;

import displays.Colors;
import displays.Display;

import images.ImageConverter;
import images.ImageDrawer;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.List;

import lists.Queue;

import mathematics.Bresenham;
import mathematics.Geometry2D;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.LineSegment;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.Dilate;
import morphology.Erode;
import morphology.StructuringElement;

import processing.filters.DynamicExpansion;
import processing.thresholding.Binary;

/**
 * The fields hold filters, structuring elements and a file counter that are reused across calls to
 * Segmentation.
 */
public class KCB_Colorimetry 
{
	/** Region Of Interest */
	public final int ROI = 1;
	/** Red */
	public final int RED = 2;
	/** Green */
	public final int GREEN = 3;
	/** Cyan */
	public final int CYAN = 4;
	/** Blue */
	public final int BLUE = 5;
	/** Yellow */
	public final int YELLOW = 6;
	/** Magenta */
	public final int MAGENTA = 7;
	/** White */
	public final int WHITE = 8;
	/** Gray 1 */
	public final int GRAY1 = 9;
	/** Gray 2 */
	public final int GRAY2 = 10;
	/** Gray 3 */
	public final int GRAY3 = 11;
	/** Black */
	public final int BLACK = 12;
	/** QR */
	public final int QR = 13;
	/** Link */
	public final int LINET = 30;
	/** Path 1, to gray 1 */
	public final int TR1 = 31;
	/** Path 2, to gray 1 */
	public final int TR2 = 32;
	/** Path 3, to gray 1 */
	public final int TR3 = 33;
	/** Path 4, to gray 1 */
	public final int TR4 = 34;
	/** Path 5, to gray 1 */
	public final int TR5 = 35;
	/** Path 6, to gray 1 */
	public final int TR6 = 36;
	/** Line */
	public final int LINEA = 40;
	/** Path 1, to gray 1 */
	public final int RTA1 = 41;
	/** Path 2, to gray 1 */
	public final int RTA2 = 42;
	/** Path 3, to gray 1 */
	public final int RTA3 = 43;
	/** Path 4, to gray 1 */
	public final int RTA4 = 44;
	/** Path 5, to gray 1 */
	public final int RTA5 = 45;
	/** Path 6, to gray 1 */
	public final int RTA6 = 46;

	/** Thresholding to filter dots, corners, lines */
	private Binary binary = new Binary(128, 128, 128);
	/** Dilate filter **/
	private Dilate dilate = new Dilate();
	/** Dynamic Expansion filter **/
	private DynamicExpansion de = new DynamicExpansion();
	/** Erode filter **/
	private Erode erode = new Erode();
	/** Euclidian metric **/
	private Metric metric = new Euclidian();
	/** Ratio on the triangle side **/
	private final double ratio = 0.15;
	/** Ratio on the triangle side **/
	private final double ratioline = 0.40;
	/** Ratio on the triangle side **/
	private final double ratioline2 = 0.30;
	/** Seed positions along the line, as fractions of its length **/
	private double[][] Coefficients = new double[][]
	{
		{},
		{},
		{},
		{},
		{},
		{},
		{
			9D/140D,
			57D/280D,
			25D/70D,
			1D/2D,
			0.6642857142857144,
			113D/140D,
		},
	};
	/**
	 * Must be assigned before Segmentation is called, because Segmentation dereferences it to show
	 * the result.
	 */
	public Display display = null;
	/**
	 * ses2 gives the neighbourhood searched around each line seed in FindLine1. ses5 and ses11
	 * drive the final dilation and erosion.
	 */
	private StructuringElement ses2 = new StructuringElement(new Object[]{ 2, StructuringElement.SQUARE });
	private StructuringElement ses3 = new StructuringElement(new Object[]{ 3, StructuringElement.SQUARE });
	private StructuringElement ses5 = new StructuringElement(new Object[]{ 5, StructuringElement.SQUARE });
	private StructuringElement ses7 = new StructuringElement(new Object[]{ 7, StructuringElement.SQUARE });
	private StructuringElement ses11 = new StructuringElement(new Object[]{ 11, StructuringElement.SQUARE });
	/**
	 * Suffix for output file names, incremented once per Segmentation call.
	 */
	private int counter = 0;
	
	public KCB_Colorimetry()
	{		
	}
	
	/**
	 * Expects a raster backed by a DataBufferByte with three interleaved bytes per pixel, because
	 * the marker scan steps by 3. nbCPU is passed through to the threshold, dilation and erosion
	 * filters.
	 */
	public void Segmentation(BufferedImage image, final int nbCPU) throws IOException
	{
		final int width = image.getWidth();
		final int height = image.getHeight();
		final byte[] bbin = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

		//Binarisation
		final BufferedImage imgray = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CHEAPGREEN);
		// imbin shares the gray image's one-byte layout, so every Find method indexes its buffer
		// by the pixel index x + y * width.
		final BufferedImage imbin = ImageNew.Same(imgray);
		binary.Filter(imgray, imbin, nbCPU);
		
		//Triangles alignment
		Coordinates[] coordinates = new Coordinates[3];
		// Collects pixels whose three bytes are exactly 0, 0 and 255 (255 reads as -1 when
		// signed). The array holds three entries, so the image must contain exactly three such
		// pixels. Each stores its pixel index in Pos.
		for (int i = 0, pos = 0, y = 0; y < height; y++)
		for (int x = 0; x < width; x++, pos += 3)
		if ((bbin[pos] == 0) && (bbin[pos + 1] == 0) && (bbin[pos + 2] == -1)) 
			coordinates[i++] = new Coordinates(x, y, 0, x + y * width);

		// After sorting, coordinates[1] and coordinates[2] span the longest side and
		// coordinates[0] is the opposite corner.
		SortCoordinates(coordinates);	
		// Reflects coordinates[0] across the line through coordinates[2] and coordinates[1]. The
		// resulting fourth corner, virt, is used with the three markers to place seeds.
		Coordinates virt = Geometry2D.SymmetricPointLine(new LineSegment(coordinates[2], coordinates[1], 2), coordinates[0]);
		
		// Label image with one byte per pixel, where 0 means unlabeled. The Find methods write
		// their label constants here.
		final BufferedImage rois = ImageNew.Same(imgray); 
		ImageOperations.Fill(rois, 0);
		
		// Order matters. Each fill claims pixels in both rois and imbin before the next one runs,
		// and FindLine2 only sees labels that FindLine1 has already written.
		FindBlue(image, imbin, coordinates, virt, rois);
		FindRed(image, imbin, coordinates, virt, rois);
		FindGreen(image, imbin, coordinates, virt, rois);
		FindYellow(image, imbin, coordinates, virt, rois);
		FindLine1(image, imbin, coordinates, virt, rois);
		FindLine2(image, imbin, coordinates, virt, rois);
		
		// Dilation by ses5 followed by erosion by the larger ses11, written back into rois, closes
		// small gaps and then pulls region edges inward.
		BufferedImage imtmp = dilate.Filter(rois, ses5, nbCPU);
		erode.Filter(imtmp, ses11, rois, nbCPU);
		
		//Résultats		
		DrawFinalResults(image, rois);
			
		display.Image(image, "Results", 1D);
		// counter gives each call its own name: Shoot5_0 .png, then Shoot5_1 .png, with the space
		// inside the string kept.
		ImageIO.Write(image, "Shoot5_" + (counter++) + " .png", ImageIO.PNG);
	}
	
	/**
	 * Copies every line label written by FindLine1 to one common offset and gives the copy a new
	 * label. c1 and c2 come from the same calls as in FindLine1, so the shift follows the same
	 * geometry.
	 */
	private void FindLine2(BufferedImage src, BufferedImage bin, Coordinates[] coordinates, Coordinates virt, BufferedImage rois) 
	{
		final int width = src.getWidth();
		
		final byte[] bbbin = ((DataBufferByte) bin.getRaster().getDataBuffer()).getData();
		final byte[] bbroi = ((DataBufferByte) rois.getRaster().getDataBuffer()).getData();
		
		Coordinates c1 = Geometry2D.SymmetricPointPoint(coordinates[0], coordinates[2], ratioline);
		c1.Pos = c1.X + c1.Y * width;
		
		Coordinates c2 = Geometry2D.SymmetricPointPoint(coordinates[1], virt, ratioline);
		c2.Pos = c2.X + c2.Y * width;
				
		//Find flooding seed
		Coordinates vect1 = new Coordinates(c1.X - coordinates[0].X, c1.Y - coordinates[0].Y, 0);
		Coordinates vect2 = new Coordinates(c2.X - coordinates[1].X, c2.Y - coordinates[1].Y, 0);
		// Averages the two corner-to-endpoint vectors with >>1, which floors, then scales by
		// ratioline2 and truncates. Example: vect1 (40, -20) plus vect2 (44, -19) gives (84, -39),
		// halving gives (42, -20), scaling gives (12.6, -6.0), and the cast gives (12, -6).
		Coordinates vect = new Coordinates((int) (((vect1.X + vect2.X)>>1) * ratioline2), (int) (((vect1.Y + vect2.Y)>>1) * ratioline2), 0);
		// Turns the shift into a linear pixel offset. With width 640 the example above gives 12 -
		// 3840 = -3828.
		vect.Pos = vect.X + vect.Y * width;
		
		// Each pixel labeled 31 to 36 (TR1..TR6) is copied to i + vect.Pos with its label plus 10,
		// giving 41 to 46 (RTA1..RTA6). The new labels lie outside 31..36, so a forward scan that
		// reaches a copy does not copy it again. The shifted index must stay inside both buffers.
		for (int i = 0; i < bbroi.length; i++)
		if ((TR1 <= (bbroi[i] & 0xFF)) && ((bbroi[i] & 0xFF) <= TR6))
		{
			bbroi[i + vect.Pos] = (byte) ((bbroi[i] & 0xFF) + 10);
			bbbin[i + vect.Pos] = (byte) 0x80;
		}		
	}

	/**
	 * Floods up to six segments sampled along one line and gives segment k the label TR1 + k.
	 */
	private void FindLine1(BufferedImage src, BufferedImage bin, Coordinates[] coordinates, Coordinates virt, BufferedImage rois) 
	{
		final int width = src.getWidth();		
		final int channel = src.getRaster().getNumBands();

		byte[] bbsrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();		
		byte[] bbbin = ((DataBufferByte) bin.getRaster().getDataBuffer()).getData();
		byte[] bbroi = ((DataBufferByte) rois.getRaster().getDataBuffer()).getData();
		
		Coordinates c1 = Geometry2D.SymmetricPointPoint(coordinates[0], coordinates[2], ratioline);
		c1.Pos = c1.X + c1.Y * width;
		
		Coordinates c2 = Geometry2D.SymmetricPointPoint(coordinates[1], virt, ratioline);
		c2.Pos = c2.X + c2.Y * width;
		
		// c3 and c4 are derived from c1 and c2 in both directions with the same ratio. The
		// Bresenham path from c3 to c4 is the line on which seeds are sampled.
		Coordinates c3 = Geometry2D.SymmetricPointPoint(c2, c1, ratioline);
		c3.Pos = c3.X + c3.Y * width;
		
		Coordinates c4 = Geometry2D.SymmetricPointPoint(c1, c2, ratioline);
		c4.Pos = c4.X + c4.Y * width;
				
		//Find flooding seed
		Queue<Coordinates> queue = new Queue<Coordinates>();
		List<Coordinates> list = Bresenham.Coordinates(c3.X, c3.Y, c4.X, c4.Y);
		
		Coordinates seed;

		// X, Y and offsets list the same four neighbours (left, right, up, down) in the same
		// order, so index i updates the coordinates and the linear position together.
		int X[] = new int[]{ -1, 1, 0, 0, };
		int Y[] = new int[]{ 0, 0, -1, 1, };
		int offsets[] = new int[]{ -1, 1, -width, width };
		
		//Discriminate seeds
		ses2.PreComputePositions(width);
		
		// Only row 6 of Coefficients holds values.
		final double[] coeffs = Coefficients[6]; 
		for (int coef = 0; coef < coeffs.length; coef++)
		{
			// The seed index is the rounded fraction of the path length. With 280 path points,
			// 9/140 gives 18.5, stored as 18, and 1/2 gives 140.5, stored as 140. The largest
			// fraction, 113/140, keeps the index below the list size for paths longer than two
			// points.
			seed = list.get((int)((list.size() * coeffs[coef]) + 0.5));
			seed.Pos = seed.X + (seed.Y * width);
			
			Coordinates c;		
			// After PreComputePositions(width), each entry's Pos is a linear offset. seed.Pos +
			// c.Pos addresses a pixel in the one-byte buffers, and the same sum times channel
			// addresses it in the source.
			CoordinatesWeighted[] se = ses2.getSE();		
			for (int i = 0, p = 0; i < se.length; i++)
			{
				c = se[i]; p = (seed.Pos + c.Pos) * channel;
				// A neighbourhood pixel becomes a start point when it is 0 in the binary image and
				// its third byte exceeds the sum of the first two.
				if ((bbbin[seed.Pos + c.Pos] == 0) && (((bbsrc[p] & 0xFF) + (bbsrc[p + 1] & 0xFF)) < (bbsrc[p + 2] & 0xFF)))
					queue.Push(new Coordinates(seed.X + c.X, seed.Y + c.Y, 0, seed.Pos + c.Pos));
				
				c = null;
			}					
			
			// When no pixel near this seed qualifies, that segment gets no label and its marker
			// value goes unused.
			if (queue.Empty())
				continue;
			
			Coordinates p;
			// 31 for the first coefficient, rising to 36 for the sixth.
			byte marker = (byte) (TR1 + coef);
			do
			{
				p = queue.FrontPop();
				bbroi[p.Pos] = marker;
				bbbin[p.Pos] = (byte) 0x80;
				
				for(int i = 0, neighbour = 0, pos = 0; i < offsets.length; i++)
				{
					neighbour = p.Pos + offsets[i];
					pos = neighbour * channel;
					
					// Uses the start-point colour rule and also requires rois to be 0. Neighbours
					// are labeled when pushed so they are not queued again. Neighbours are not
					// bounds-checked, so a region must not reach the image border.
					if ((bbbin[neighbour] == 0) && (bbroi[neighbour] == 0) && ((bbsrc[pos] & 0xFF) + (bbsrc[pos + 1] & 0xFF)) < (bbsrc[pos + 2] & 0xFF))
					{
						queue.Push(new Coordinates(p.X + X[i], p.Y + Y[i], 0, neighbour));
						bbroi[neighbour] = marker;
						bbbin[neighbour] = (byte) 0x80; 
					}
				}					
					
				p = null;
			}
			while(!queue.Empty());
		}
				
		queue = null;

		offsets = null;
		Y = null;
		X = null;
		
		bbroi = null;
		bbsrc = null;
		bbbin = null;
	}
	
	/**
	 * Floods one region labeled BLUE, starting from a seed derived from coordinates[1] and
	 * coordinates[0] with ratio 0.15.
	 */
	private void FindBlue(BufferedImage src, BufferedImage bin, Coordinates[] coordinates, Coordinates virt, BufferedImage rois) 
	{
		final int width = src.getWidth();
		final int height = src.getHeight();
		final int channel = src.getRaster().getNumBands();
		if (channel != 3) throw new IllegalArgumentException("channel != 3");	
	
		byte[] bbsrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();		
		byte[] bbbin = ((DataBufferByte) bin.getRaster().getDataBuffer()).getData();
		byte[] bbroi = ((DataBufferByte) rois.getRaster().getDataBuffer()).getData();
				
		//TODO MULTIPLE SEEDS?
		
		//Find flooding seed
		Coordinates c = Geometry2D.SymmetricPointPoint(coordinates[1], coordinates[0], ratio);
		c.Pos = c.X + c.Y * width;
				
		int nb = 1;
		// While the seed is non-zero in the binary image, the ratio grows by 0.01 per step (0.16,
		// 0.17, ...) until a 0 pixel is found. A candidate outside the image throws
		// IllegalStateException.
		while (bbbin[c.Y * width + c.X] != 0)
		{
			c = Geometry2D.SymmetricPointPoint(coordinates[1], coordinates[0], ratio + nb * 0.01D);
			c.Pos = c.X + c.Y * width;
			
			if (!((0 <= c.X) && (c.X < width) && (0 <= c.Y) && (c.Y < height)))
				throw new IllegalStateException();
			
			nb++;
		}
		
		int X[] = new int[]{ -1, 1, 0, 0, };
		int Y[] = new int[]{ 0, 0, -1, 1, };
		int offsets[] = new int[]{ -1, 1, -width, width };

		Queue<Coordinates> queue = new Queue<Coordinates>();
		// The seed is labeled without any colour test. Only its neighbours are tested.
		queue.Push(c);
		
		int p;
		int pos; 
		do
		{
			c = queue.FrontPop();
			bbroi[c.Pos] = (byte) BLUE;
			bbbin[c.Pos] = (byte) 0x80;
			
			for(int i = 0; i < offsets.length; i++)
			{
				p = c.Pos + offsets[i];
				pos = p * channel;
				
				if ((bbbin[p] & 0xFF) == 0)
				if ((bbroi[p] & 0xFF) == 0)
				if ((127 < (bbsrc[pos] & 0xFF)) || (((bbsrc[pos + 1] & 0xFF) + (bbsrc[pos + 2] & 0xFF)) < (bbsrc[pos] & 0xFF)))
				{
					queue.Push(new Coordinates(c.X + X[i], c.Y + Y[i], 0, p));
					bbroi[p] = (byte) BLUE;
					bbbin[p] = (byte) 0x80;
				}					
			}
		}
		while(!queue.Empty());		
		
		queue = null;

		offsets = null;
		Y = null;
		X = null;

		bbroi = null;
		bbsrc = null;
		bbbin = null;
	}

	/**
	 * Floods one region labeled RED. The seed comes from virt and coordinates[2], using the same
	 * ratio stepping as FindBlue.
	 */
	private void FindRed(BufferedImage src, BufferedImage bin, Coordinates[] coordinates, Coordinates virt, BufferedImage rois) 
	{
		final int width = src.getWidth();
		final int height = src.getHeight();
		final int channel = src.getRaster().getNumBands();
		if (channel != 3) throw new IllegalArgumentException("channel != 3");	
	
		byte[] bbsrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();		
		byte[] bbbin = ((DataBufferByte) bin.getRaster().getDataBuffer()).getData();
		byte[] bbroi = ((DataBufferByte) rois.getRaster().getDataBuffer()).getData();

		//TODO MULTIPLE SEEDS?
		
		//Find flooding seed
		Coordinates c = Geometry2D.SymmetricPointPoint(virt, coordinates[2], ratio);
		c.Pos = c.X + c.Y * width;
		
		int nb = 1;
		while (bbbin[c.Y * width + c.X] != 0)
		{
			c = Geometry2D.SymmetricPointPoint(virt, coordinates[2], ratio + nb * 0.01D);
			c.Pos = c.X + c.Y * width;
			
			if (!((0 <= c.X) && (c.X < width) && (0 <= c.Y) && (c.Y < height)))
				throw new IllegalStateException();
			
			nb++;
		}
		
		int X[] = new int[]{ -1, 1, 0, 0, };
		int Y[] = new int[]{ 0, 0, -1, 1, };
		int offsets[] = new int[]{ -1, 1, -width, width };

		Queue<Coordinates> queue = new Queue<Coordinates>();
		queue.Push(c);
		
		int p;
		int pos; 
		do
		{
			c = queue.FrontPop();
			bbroi[c.Pos] = (byte) RED;
			bbbin[c.Pos] = (byte) 0x80; 
			
			for(int i = 0; i < offsets.length; i++)
			{
				p = c.Pos + offsets[i];
				pos = p * channel;
				
				if ((bbbin[p] & 0xFF) == 0)
				if ((bbroi[p] & 0xFF) == 0)
				if (127 < (bbsrc[pos + 2] & 0xFF))
				if (((bbsrc[pos] & 0xFF) + (bbsrc[pos + 1] & 0xFF)) < (bbsrc[pos + 2] & 0xFF))
				{
					queue.Push(new Coordinates(c.X + X[i], c.Y + Y[i], 0, p));
					bbroi[p] = (byte) RED;
					bbbin[p] = (byte) 0x80;
				}					
			}
		}
		while(!queue.Empty());		
		
		queue = null;

		offsets = null;
		Y = null;
		X = null;

		bbroi = null;
		bbsrc = null;
		bbbin = null;
	}

	/**
	 * The seed is the midpoint of the initial blue and red seed positions at ratio 0.15, without
	 * stepping. It is labeled GREEN whatever its binary or label value.
	 */
	private void FindGreen(BufferedImage src, BufferedImage bin, Coordinates[] coordinates, Coordinates virt, BufferedImage rois) 
	{
		final int width = src.getWidth();
		final int channel = src.getRaster().getNumBands();
		if (channel != 3) throw new IllegalArgumentException("channel != 3");	
	
		byte[] bbsrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();		
		byte[] bbbin = ((DataBufferByte) bin.getRaster().getDataBuffer()).getData();
		byte[] bbroi = ((DataBufferByte) rois.getRaster().getDataBuffer()).getData();
				
		//TODO MULTIPLE SEEDS?
		
		//Find flooding seed
		Coordinates blue = Geometry2D.SymmetricPointPoint(coordinates[1], coordinates[0], ratio);
		Coordinates red = Geometry2D.SymmetricPointPoint(virt, coordinates[2], ratio);
		// The shift floors the midpoint: X values 101 and 110 give 105.
		Coordinates c = new Coordinates((blue.X + red.X)>>1, (blue.Y + red.Y)>>1);
		c.Pos = c.X + c.Y * width;
		
		int X[] = new int[]{ -1, 1, 0, 0, };
		int Y[] = new int[]{ 0, 0, -1, 1, };
		int offsets[] = new int[]{ -1, 1, -width, width };

		Queue<Coordinates> queue = new Queue<Coordinates>();
		queue.Push(c);
		
		int p;
		int pos;
		do
		{
			c = queue.FrontPop();
			bbroi[c.Pos] = (byte) GREEN;
			bbbin[c.Pos] = (byte) 0x80;
			
			for(int i = 0; i < offsets.length; i++)
			{
				p = c.Pos + offsets[i];
				pos = p * channel;
				
				if ((bbbin[p] & 0xFF) == 0)
				if ((bbroi[p] & 0xFF) == 0)
				if ((127 < (bbsrc[pos + 1] & 0xFF)) || (((bbsrc[pos] & 0xFF) + (bbsrc[pos + 2] & 0xFF)) < (bbsrc[pos + 1] & 0xFF)))
				{
					queue.Push(new Coordinates(c.X + X[i], c.Y + Y[i], 0, p));
					bbroi[p] = (byte) GREEN;
					bbbin[p] = (byte) 0x80;
				}					
			}
		}
		while(!queue.Empty());		
		
		queue = null;

		offsets = null;
		Y = null;
		X = null;

		bbroi = null;
		bbsrc = null;
		bbbin = null;
	}
	
	/**
	 * Floods one region labeled YELLOW from a seed derived from coordinates[2] and virt. The seed
	 * is used as computed, with no stepping.
	 */
	private void FindYellow(BufferedImage src, BufferedImage bin, Coordinates[] coordinates, Coordinates virt, BufferedImage rois) 
	{
		final int width = src.getWidth();
		final int channel = src.getRaster().getNumBands();
		if (channel != 3) throw new IllegalArgumentException("channel != 3");		
	
		byte[] bbsrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();		
		byte[] bbbin = ((DataBufferByte) bin.getRaster().getDataBuffer()).getData();
		byte[] bbroi = ((DataBufferByte) rois.getRaster().getDataBuffer()).getData();
				
		//TODO MULTIPLE SEEDS?
		
		//Find flooding seed
		Coordinates c = Geometry2D.SymmetricPointPoint(coordinates[2], virt, ratio);
		c.Pos = c.X + c.Y * width;
		
		int X[] = new int[]{ -1, 1, 0, 0, };
		int Y[] = new int[]{ 0, 0, -1, 1, };
		int offsets[] = new int[]{ -1, 1, -width, width };

		Queue<Coordinates> queue = new Queue<Coordinates>();
		queue.Push(c);
		
		int p;
		int pos;
		do
		{
			c = queue.FrontPop();
			bbroi[c.Pos] = (byte) YELLOW;
			bbbin[c.Pos] = (byte) 0x80;
			
			for(int i = 0; i < offsets.length; i++)
			{
				p = c.Pos + offsets[i];
				pos = p * channel;
				
				// This fill, unlike the others, does not test the binary image, so only rois keeps
				// it out of earlier regions. It requires the first byte below 100 and both others
				// above 127.
				if ((bbroi[p] & 0xFF) == 0)
				if (((bbsrc[pos] & 0xFF) < 100))
				if (127 < (bbsrc[pos + 1] & 0xFF))
				if (127 < (bbsrc[pos + 2] & 0xFF))
				{
					queue.Push(new Coordinates(c.X + X[i], c.Y + Y[i], 0, p));
					bbroi[p] = (byte) YELLOW;
					bbbin[p] = (byte) 0x80;
				}					
			}
		}
		while(!queue.Empty());		
		
		queue = null;

		offsets = null;
		Y = null;
		X = null;
		
		bbroi = null;
		bbsrc = null;
		bbbin = null;
	}
	
	/**
	 * Accepts only two layouts, chosen by which side is longest. Every other case, including ties
	 * for the longest side, throws IllegalStateException with a code string.
	 */
	private void SortCoordinates(Coordinates[] coordinates) 
	{
		double d01 = metric.Distance(coordinates[0], coordinates[1]);
		double d02 = metric.Distance(coordinates[0], coordinates[2]);
		double d12 = metric.Distance(coordinates[1], coordinates[2]);
		
		if ((d01 > d02) && (d01 > d12))
		{
			if (coordinates[0].Y < coordinates[1].Y)
			{
				if (Geometry2D.TurnLeft(coordinates[0], coordinates[1], coordinates[2]))
					throw new IllegalStateException("0");
				else
				{
					/*
				 		2 0
				 		1
					 */
					throw new IllegalStateException("1");
				}
			}
			else
			{				
				if (Geometry2D.TurnLeft(coordinates[0], coordinates[1], coordinates[2]))
					throw new IllegalStateException("2");
				else
				{
					/*
					 0 1
					2 
					 */
					throw new IllegalStateException("3");
				}
			}
		}
		else if ((d02 > d01) && (d02 > d12))
		{
			// Case where side 0-2 is longest: if point 0 lies above point 2 and 0→2→1 turns left,
			// swapping points 0 and 1 moves the longest side to 1-2.
			if (coordinates[0].Y < coordinates[2].Y)
			{
				if (Geometry2D.TurnLeft(coordinates[0], coordinates[2], coordinates[1]))
				{
					//ok
					Coordinates c = coordinates[1];
					coordinates[1] = coordinates[0];
					coordinates[0] = c;
					
					c = null;
				}
				else
					throw new IllegalStateException("5");
			}
			else
			{
				if (Geometry2D.TurnLeft(coordinates[0], coordinates[2], coordinates[1]))
					throw new IllegalStateException("6");
				else
					throw new IllegalStateException("7");
			}
		}
		else if ((d12 > d01) && (d12 > d02))
		{
			// Case where side 1-2 is already longest: the order is kept if 1→2→0 turns left when
			// point 1 is above point 2, and if it does not turn left otherwise, including equal Y.
			if (coordinates[1].Y < coordinates[2].Y)
			{
				if (!Geometry2D.TurnLeft(coordinates[1], coordinates[2], coordinates[0]))
					throw new IllegalStateException("8");
			}
			else
			{
				if (Geometry2D.TurnLeft(coordinates[1], coordinates[2], coordinates[0]))
					throw new IllegalStateException("9");
			}
		}
		else
			throw new IllegalStateException("Oops!");
	}
	
	/**
	 * Draws a size-2 cyan point at each labeled pixel that has an unlabeled 4-neighbour, outlining
	 * every region on src. Neighbours are read without bounds checks, so a label on the first or
	 * last row would read outside the buffer.
	 */
	private void DrawFinalResults(BufferedImage src, BufferedImage rois) 
	{
		final int width = src.getWidth();
		final int height = src.getHeight();
		
		byte[] bbroi = ((DataBufferByte) rois.getRaster().getDataBuffer()).getData();

		for (int pos = 0, x, y = 0; y < height; y++)
		for (x = 0; x < width; x++, pos++)
		{
			//TODO DEBUG
			if (((bbroi[pos] & 0xFF) != 0) && (((bbroi[pos - 1] & 0xFF) == 0) || ((bbroi[pos + 1] & 0xFF) == 0) || ((bbroi[pos - width] & 0xFF) == 0) || ((bbroi[pos + width] & 0xFF) == 0)))
			{
				ImageDrawer.Point(src,  x, y, 2, Colors.CYAN);
			}
		}
		
		bbroi = null;
	}
}
