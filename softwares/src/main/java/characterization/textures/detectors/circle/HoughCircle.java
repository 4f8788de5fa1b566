package characterization.textures.detectors.circle;

import arrays.ArrayFeatures;

import images.ImageConverter;
import images.ImageFeatures;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mathematics.Geometry2D;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;

public class HoughCircle {
	/**
	 * The lists containing the radius of the circle found for each successful
	 * draw and the coordinates of its estimated center.
	 * 
	 * If transform method is called several times, their contents (centers,
	 * coordinates) are emptied and refilled.
	 */
	public List<Double> radii = new LinkedList<Double>();
	public List<Coordinate> centers = new LinkedList<Coordinate>();
	/**
	 * Main data structure representing circle position in image. Cell values
	 * represent point coordinates of possible circle centers in the image. Its
	 * size is equal to (image width) x (image height).
	 * 
	 * If transform method is called several times, its contents is initialized
	 * to zero, before circle detection is done.
	 */
	public int[] accumulator = null;
	/**
	 * Image dimensions.
	 */
	private int width, height = -1;
	/**
	 * The largest radius found among the drawn circles.
	 */
	private double maxradius = 0;

	private final Metric dist = new Euclidian();
	private final ArrayFeatures AF = new ArrayFeatures();
	private final ImageFeatures IF = new ImageFeatures();

	public void Transform(BufferedImage image,
	final double draw) {
		List<Coordinates> list = new ArrayList<Coordinates>((int) IF.Counter(image, 0, 0));
		// Retrieve thresholded pixels.
		ImageConverter.ImageToListOfPoints(image, list);
		// Process corresponding list of points (can be computed as well 
		// from scratch).
		Transform(list, image.getWidth(), image.getHeight(), draw);
		// Release helper list.
		list.clear();
		list = null;
	}
	
	public void Transform(final List<Coordinates> points, final int width,
	final int height, final double draw) {
		// Image dimensions.
		this.width = width;
		this.height = height;
		final int length = width * height;
		// Number of Hough space fills (ie number of random triplets taken
		// into account).
		final int nbdraw = (int) (points.size() * 3.0 * draw);
		if (nbdraw <= 0 || points.size() < 3)
			throw new IllegalArgumentException(nbdraw
			+ " draws to fill the Hough space. "
			+ "Check the number of points in the list and coefficient 'draw'.");
		// Initialize accumulator (containing votings).
		if (accumulator == null || accumulator.length != length) {
			// The array is reallocated only when the pixel count changes; otherwise it is reused
			// and zeroed below.
			accumulator = null;
			accumulator = new int[length];
		}
		Arrays.fill(accumulator, 0);
		// Initialize radii and centers.
		radii.clear();
		centers.clear();
		maxradius = 0;
		// Temporary variables.
		int x, y, z;
		Coordinates p1, p2, p3;
		Coordinate center;
		double r;
		// Fill Hough space with random draws (centers of circle going through
		// 3 randomly selected points).
		for (int count = 0; count < nbdraw;) {
			try {
				// Random points (all different).
				p1 = points.get(x = (int) (Math.random() * points.size()));
				p2 = points.get(y = (int) (Math.random() * points.size()));
				// Indices are redrawn until distinct, so at least three points are required or
				// these loops never end.
				while (x == y)
					p2 = points.get(y = (int) (Math.random() * points.size()));
				p3 = points.get(z = (int) (Math.random() * points.size()));
				while (x == z || y == z)
					p3 = points.get(z = (int) (Math.random() * points.size()));
				center = new Coordinate();
				// Computation of circle center.
				Geometry2D.FindCenter(p1, p2, p3, center);
				
				// The +0.5 rounding must land inside the image, e.g. a center at X = width - 0.4
				// rounds to width and is rejected.
				if (0 <= center.X && center.X + 0.5 < width && 0 <= center.Y
				&& center.Y + 0.5 < height) {
					// Center points considered are always in clipped image.
					// Votes casted only for integer centers.
					accumulator[(int) (center.X + 0.5) + (int) (center.Y + 0.5)
					* width]++;
					// The center (float) and its corresponding radius r are
					// also added to their related list.
					r = dist.Distance(p1, center);
					radii.add(r);
					if (maxradius < r)
						maxradius = r; // Maximum radius.
					centers.add(center);
				}
				// Centers falling outside the image still count as a draw; they just cast no vote.
				count++; // Only successful iterations are counted.
			} catch (ArithmeticException e) {
				// Do not modify count.
			}
			// Release points.
			p3 = p2 = p1 = null;
		}
	}
	
	/**
	 * Returns the most frequent rounded radius among draws whose rounded center equals the
	 * accumulator peak, and writes that peak cell into 'center'.
	 */
	public int BestCircle(Coordinates center) {
		if (height < 0)
			throw new IllegalStateException(
			"No transformation (Hough space filling) performed so far.");
		// Maximum votings for circle centers.
		double[] rad = new double[AF.Maximum(accumulator)];
		// Relies on the index of the maximum found by the preceding Maximum call.
		int pos = AF.MaximumIndex();
		center.X = pos % width;
		center.Y = pos / width;
		center.Pos = pos;
		pos = 0;
		Iterator<Coordinate> itcenters = centers.iterator();
		Iterator<Double> itradii = radii.iterator();
		Coordinate c;
		while (itcenters.hasNext()) { // Identify circles with d=(x,y).
			c = itcenters.next();
			double radius = itradii.next();
			if ((int) (c.X + 0.5) == center.X
			&& (int) (c.Y + 0.5) == center.Y)
				rad[pos++] = radius;
			c = null;
		}
		itcenters = null;
		itradii = null;
		// Build histogram of [integer] radii.
		int[] hist = new int[(int) (maxradius+0.5) + 1];
		for (int r = 0; r < pos; r++)
			hist[(int) (rad[r]+0.5)]++;
		// The most frequent (integer) radius already computed corresponds to
		// the best radius (highest voting).
		pos = AF.MaximumIndex(hist);

		hist = null;
		rad = null;
		// Any index on a tie depends on ArrayFeatures.MaximumIndex.
		return pos;
	}

}
