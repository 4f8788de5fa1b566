package characterization.textures.detectors.lines;

import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HoughLine {
	private int Width, Height = -1;
	
	private double maxRho; // 'r' max norm
	private final double maxTheta = Math.PI; // 'th' max angle
	private int maxIndexTheta; // 'th' number of steps in PI
	private int maxIndexRho; // 'r' number of steps
	private int[][] accumulator;

	private final int[] dx8 = { -1, 0, 1, 1, 1, 0, -1, -1 };
	private final int[] dy8 = { -1, -1, -1, 0, 1, 1, 1, 0 };
	
	private final ArrayFeatures AF = new ArrayFeatures();
	
	/**
	 * Pixels at or above 'threshold' each vote once per theta step; the accumulator is cleared on
	 * every call.
	 */
	public void Transform(final java.awt.image.BufferedImage image,
	final int threshold) {
		Initialize(image.getWidth(), image.getHeight());
		ArrayOperations.Fill(accumulator, 0);
		
		// Do the vote for each pixel of the image.
		int pos;
		switch (image.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] bb = 
				((DataBufferByte) image.getRaster().getDataBuffer()).getData();
				pos = 0;
				for (int y = 0; y < Height; y++)
				for (int x = 0; x < Width; x++, pos++)
				if (threshold <= (bb[pos] & 0xff))
					vote(x, y);
				bb = null;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] sb = 
				((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
				pos = 0;
				for (int y = 0; y < Height; y++)
				for (int x = 0; x < Width; x++, pos++)
				if (threshold <= (sb[pos] & 0xffff))
					vote(x, y);
				sb = null;
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				WritableRaster wr = image.getRaster();
				for (int y = 0; y < Height; y++)
				for (int x = 0; x < Width; x++)
				if (threshold <= wr.getSample(x, y, 0))
				vote(x, y);
				
				wr = null;
				break;
			default:
				throw new IllegalArgumentException(
				"Image type not supported (yet).");
		}
	}

	private void Initialize(final int width, final int height) {
		if (Width != width || Height != height) {
			Width = width;
			Height = height;
			// Computation of the image diagonal length.
			maxRho = Math.sqrt(width * width + height * height);
			// Number of discretizing steps in PI.
			// Arbitrary set to 360 == an intersect pixel once every 1/2 degr.
			maxIndexTheta = 360;
			// Maximum number of (r) values to check.
			maxIndexRho = (int) (1 + maxRho);
			// Set up the accumulator (possibly new) array.
			accumulator = null;
			accumulator = new int[maxIndexRho][maxIndexTheta];
		}
	}

	private void vote(int x, int y) {
		// Translation to relative coordinates: center of the image being (0,0).
		x -= Width >> 1;
		y -= Height >> 1;
		// One vote for each possible theta value.
		double theta, rho;
		int indexRho, indexTheta;
		for (indexTheta = 0; indexTheta < maxIndexTheta; indexTheta++) {
			theta = IndexToTheta(indexTheta);
			rho = x * Math.cos(theta) + y * Math.sin(theta);
			indexRho = RhoToIndex(rho);
			// Rho exactly at +maxRho/2 rounds to maxIndexRho and is dropped by this bound.
			if (indexTheta < maxIndexTheta && indexRho < maxIndexRho)
			accumulator[indexRho][indexTheta]++; // Vote for this point.
		}
	}
	
	/**
	 * Draws each winning line across 'result' and, if given, circles its cell on HoughSpace, with
	 * the same cycling color in both.
	 */
	public void Lines(final java.awt.image.BufferedImage result,
	final int PercentageThreshold, final int Radius,
	final java.awt.image.BufferedImage HoughSpace) {
		if (Height <= 0)
			throw new IllegalArgumentException(
			"Call method transform first in order to fill the accumulator.");
		if (result.getWidth() != Width || result.getHeight() != Height)
			throw new IllegalArgumentException(
			"The image used to fill the accumulator had different dimensions than 'result' image.");
		if (HoughSpace != null
			&& HoughSpace.getType() != BufferedImage.TYPE_INT_RGB)
			throw new IllegalArgumentException(
			"The HoughSpace image must be of type TYPE_INT_RGB.");
		// Find local maximum winners coordinates.
		List<double[]> winners = Winners(PercentageThreshold, Radius);
		int num = 0; // Drawing counter.
		// The first line is always drawn in blue, the second one in red, and
		// so on, and this for all images (result, HoughSpace, etc.)
		final Color[] colors = { Color.BLUE, Color.RED, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.ORANGE, Color.PINK
		};
		Point A = new Point(), B = new Point();
		for (double[] winner : winners) {
			final double rho = winner[0], theta = winner[1];
			Color color = colors[num++ % colors.length]; //varies the color for each line
			double[] c = RhoTheta_To_AB(rho, theta);
			// A NaN slope marks a near-vertical line whose second entry is its X position.
			if (Double.isNaN(c[0])) { // Line parallel to Y axis.
				A.setLocation((int) c[1], 0);
				B.setLocation((int) c[1], Height);
				drawSegment(result, A, B, color);
			} else {
				A.setLocation(0, (int) c[1]);
				B.setLocation(Width, (int) (c[0] * Width + c[1]));
				drawSegment(result, A, B, color);
			}
			// Draw point on the Hough plot/image.
			if (HoughSpace != null) {
				// The Hough image has theta along X and rho along Y, matching HoughSpace().
				final Point center = new Point(ThetaToIndex(theta),	RhoToIndex(rho));
				drawCircle(HoughSpace, center, Radius, color);
			}
			c = null;
			color = null;
		}
		winners.clear();
		winners = null;
		B = null;
		A = null;
	}

	private void drawCircle(final java.awt.image.BufferedImage image,
	final Point center, final int radius, final Color c) {
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(c);
		g2d.setStroke(new BasicStroke(1));
		g2d.drawOval(center.x - radius, center.y - radius, radius << 1,
		radius << 1);
		g2d = null;
	}
	
	private void drawSegment(final java.awt.image.BufferedImage image,
	final Point A, final Point B, final Color c) {
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(c);
		g2d.setStroke(new BasicStroke(2));
		g2d.drawLine(A.x, A.y, B.x, B.y);
		g2d = null;
	}

	// ---------//
	// SYSTEM //
	// ---------// 
	// INDEX / RHO / THETA

	public int RhoToIndex(double rho) {
		// Translate in order to have rho values in [0,1].
		rho = (rho / maxRho + 0.5);
		return (int) (0.5 + (rho * maxIndexRho));
	}
	
	public double IndexToRho(final int index) {
		// Translate in order to have rho values back in [-maxRho/2,maxRho/2].
		return (((double) index / maxIndexRho) - 0.5) * maxRho;
	}
	
	public int ThetaToIndex(double theta) {
		// Theta in [0, PI) maps to 0..360 in half-degree steps.
		return (int) (0.5 + theta / maxTheta * maxIndexTheta);
	}

	public double IndexToTheta(int index) {
		return (double) index / maxIndexTheta * maxTheta;
	}

	public double[] RhoTheta_To_AB(final double rho, final double theta) {
		// First check if parallel to the Y axis.
		if (Math.abs(Math.sin(theta)) < 0.01) {
			final double a = Double.NaN;
			final double b = (Width >> 1) + (theta < 1.57 ? rho : -rho);
			return new double[]{Double.NaN, b};
		} else {
			// Non-parallel lines.
			// Y=.. a.X ..+b
			final double a = -Math.cos(theta) / Math.sin(theta);
			// Y=a.(X-W/2) + (rho/sin(theta))+H/2
			final double b = rho / Math.sin(theta) + (Height >> 1)
			- a * (Width >> 1);
			return new double[]{a, b};
		}
	}

	public int getMaxIndexTheta() {
		return maxIndexTheta;
	}

	public int getMaxIndexRho() {
		return maxIndexRho;
	}

	public int[][] getAccumulator() {
		return accumulator;
	}

	/**
	 * Returns (rho, theta) for cells that reach the given percentage of the highest vote, are not
	 * below any of their 8 neighbors, and are the strongest within 2*radius cells.
	 */
	public List<double[]> Winners(final int percentagethreshold,
	final int radius) {
		// radius2 is the doubled radius for maximum coordinates selection.
		final int radius2 = radius << 1;
		// minvote is the minimum vote for a max cell to be selected.
		final int highestvote = AF.Maximum(accumulator);
		// E.g. a peak of 250 votes with 40 percent gives minvote 100.
		final int minvote = (int) ((highestvote / 100.0) * percentagethreshold);
		List<int[]> coords = new ArrayList<int[]>(43);
		boolean ignore;
		// Process cells that have received at least minvote votes.
		for (int r = 0; r < maxIndexRho; r++) {
			for (int t = 0; t < maxIndexTheta; t++) {
				if (accumulator[r][t] >= minvote) {
					// Check that this local maximum is not in a neighborhood
					// of a larger one.
					int nmax = 0;
					for (int k = 0; k < dx8.length; k++) {
						int rk = r + dx8[k];
						int tk = t + dy8[k];
						if (rk < 0 || rk >= maxIndexRho) // Exclude r.
							continue;
						// Theta wraps around because theta and theta+PI describe the same line
						// family.
						if (tk < 0) // Shift t.
							tk += maxIndexTheta;
						if (tk >= maxIndexTheta) // Shift t.
							tk -= maxIndexTheta;
						if (accumulator[rk][tk] > nmax)
							nmax = accumulator[rk][tk];
					}
					// Store element in the "coords" list if there's no higher
					// point in the neighborhood.
					if (nmax > accumulator[r][t])
					continue;
					// Check if point is too close to one already in the list.
					ignore = false;
					Iterator<int[]> iter = coords.iterator();
					int dist;
					while (iter.hasNext()) {
						int[] coord;
						if ((dist = distance((coord = iter.next())[0],
						coord[1], r, t)) > radius2)
							continue;
						// Too close from another point.
						// Check the actual votes.
						if (accumulator[r][t] < accumulator[coord[0]][coord[1]]) {
							// Ignore this point: a stronger one is nearby.
							ignore = true;
							// A weaker candidate is dropped as soon as one stronger neighbor is
							// found; stored points already removed stay removed.
							break;
						} else {
							// The current point is at least as strong, so the
							// nearby stored point is dropped.
							iter.remove();
						}
						coord = null;
					}
					iter = null;
					if (!ignore) {
						// Ok, add it to the winning coordinates.
						coords.add(new int[]{r, t});
					}
				}
			}
		}
		// Convert to (rho, theta) winner coordinates.
		List<double[]> winners = new ArrayList<double[]>(coords.size());
		coords.stream().forEach((int[] coord) -> {
		winners.add(new double[]{IndexToRho(coord[0]), IndexToTheta(coord[1])
		});
		});
		return winners;
	}
	
	/**
	 * Chebyshev distance, also measured across the theta wrap where crossing PI flips rho to its
	 * mirrored index.
	 */
	private int distance(int r0, int t0, int r1, int t1) {
		// Max distance between 2 hough cells (wrapping along TETA axis).
		int dist = Math.max(Math.abs(r0- r1), Math.abs(t0- t1));
		if (t0 < t1) {
			t0+= maxIndexTheta;
			r0 = maxIndexRho - r0 - 1;
		} else {
			t1+= maxIndexTheta;
			r1 = maxIndexRho - r1 - 1;
		}
		dist = Math.min(dist, Math.max(Math.abs(r0- r1), Math.abs(t0- t1)));
		return dist;
	}
	
	public BufferedImage HoughSpace() {
		final BufferedImage img = new BufferedImage(maxIndexTheta, maxIndexRho,
		BufferedImage.TYPE_INT_RGB);
		int max = AF.Maximum(accumulator);
		// Non linear scale of votes (to enhance weak counters).
		final double scale = (max / 10.0);
		double v;
		// Transform each cell in gray color.
		for (int r = 0; r < maxIndexRho; r++)
		for (int t = 0; t < maxIndexTheta; t++) {
			// Rescale to [0,1] and non-linear increase of weak votes.
			v = 
			Math.log(1 + (accumulator[r][t] / scale))
			/ Math.log(1 + (max / scale));
			final Color color = Color.getHSBColor(0f, 0f, (float)v);
			img.setRGB(t, r, color.getRGB());
		}
		return img;
	}

}
