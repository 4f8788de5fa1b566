package images;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

/**
 * Drawing in images: borders, lines, points, shapes, text and overlays (masks, contours, cells).
 * <ul>
 * <li>Colours are RGB components in [0,1] (see displays.Colors). In a colour image each component is
 * scaled to the maximum of the data type; in a single band image the mean of the three components is
 * used (times 255 for byte, int, float and double images, 65535 for 16-bit images, and any non-zero
 * mean gives 1 in a binary image).
 * <li>{@code order} is the thickness: every drawn point becomes a square of side {@code 2*order+1}, so
 * 0 draws 1 pixel wide.
 * <li>Parts of a shape outside the image are not drawn.
 * </ul>
 */
public class ImageDrawer {

	// ------------------------------------------------------------------------------------ Borders

	/** Sets a border of {@code size} pixels on the four sides, on every channel. */
	public static void Border(BufferedImage image, int value, int size) {
		Borders(image, value, size, size, size, size);
	}

	/**
	 * Sets borders of different sizes, on every channel. A size of 0 leaves that side untouched.
	 * @param image the image to modify.
	 * @param value the border value.
	 * @param SizeBeginX width of the left border.
	 * @param SizeEndX width of the right border.
	 * @param SizeBeginY height of the top border.
	 * @param SizeEndY height of the bottom border.
	 */
	public static void Borders(BufferedImage image, int value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY) {
		BorderLeft(image, value, SizeBeginX);
		BorderRight(image, value, SizeEndX);
		BorderTop(image, value, SizeBeginY);
		BorderBottom(image, value, SizeEndY);
	}

	/**
	 * The double value goes raw into every band, without the colour scaling that Values applies. A
	 * size of 0 or less writes nothing.
	 */
	public static void BorderLeft(BufferedImage image, double value, int size) {
		FillRect(image, 0, 0, size, image.getHeight(), value);
	}

	public static void BorderRight(BufferedImage image, double value, int size) {
		// A size larger than the width gives a negative x, which FillRect clips to 0, so the whole
		// image is filled.
		FillRect(image, image.getWidth() - size, 0, size, image.getHeight(), value);
	}

	public static void BorderTop(BufferedImage image, double value, int size) {
		FillRect(image, 0, 0, image.getWidth(), size, value);
	}

	public static void BorderBottom(BufferedImage image, double value, int size) {
		FillRect(image, 0, image.getHeight() - size, image.getWidth(), size, value);
	}

	/** Sets value in every channel of the rectangle (x, y, w, h), clipped to the image. */
	private static void FillRect(BufferedImage image, int x, int y, int w, int h, double value) {
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(image.getWidth(), x + w), y1 = Math.min(image.getHeight(), y + h);
		// Empty rectangles, and rectangles wholly outside the image, stop here; setSamples would
		// throw on an area outside the raster.
		if (x1 <= x0 || y1 <= y0) return;
		WritableRaster wr = image.getRaster();
		// setSamples takes one band at a time, so the array holds one value per pixel of the
		// clipped area. For example, a 3-pixel left border on a 100-pixel-high image gives 300
		// values.
		double[] values = new double[(x1 - x0) * (y1 - y0)];
		Arrays.fill(values, value);
		for (int b = 0; b < wr.getNumBands(); b++)
			wr.setSamples(x0, y0, x1 - x0, y1 - y0, b, values);
	}

	// ------------------------------------------------------------------------------------ Shapes

	/** Draws a segment (Bresenham), both ends included. */
	public static void Line(BufferedImage image, int x1, int y1, int x2, int y2, int order, float[] color) {
		double[] values = Values(image, color);
		// dy is kept negative so that err = dx + dy weighs both axes at once. From (0,0) to (3,1):
		// dx 3, dy -1, err 2, and the drawn points are (0,0), (1,0), (2,1), (3,1).
		int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
		int err = dx + dy, x = x1, y = y1;
		while (true) {
			Square(image, x, y, order, values);
			// The end test comes after drawing, so the last point is drawn, and a one-point
			// segment is drawn once.
			if (x == x2 && y == y2) break;
			int e2 = 2 * err;
			// Both tests can pass in one step, which moves diagonally.
			if (dy <= e2) { err += dy; x += sx; }
			if (e2 <= dx) { err += dx; y += sy; }
		}
	}

	/** Draws a point: a square of side {@code 2*order+1} centred on (x, y). */
	public static void Point(BufferedImage image, int x, int y, int order, float[] color) {
		Square(image, x, y, order, Values(image, color));
	}

	/** Draws a cross centred on (x, y), whose arms are {@code size} pixels long. */
	public static void Cross(BufferedImage image, int x, int y, int size, int order, float[] color) {
		Line(image, x - size, y, x + size, y, order, color);
		Line(image, x, y - size, x, y + size, order, color);
	}

	/** Draws a filled disk of radius r (plus the thickness order) centred on (x, y). */
	public static void Disk(BufferedImage image, int x, int y, int r, int order, float[] color) {
		double[] values = Values(image, color);
		// Points within R of the centre are set; for example, r 2 and order 0 give 13 pixels. A
		// negative R draws nothing.
		final int R = r + order;
		for (int j = -R; j <= R; j++)
			for (int i = -R; i <= R; i++)
				if (i * i + j * j <= R * R) Set(image, x + i, y + j, values);
	}

	/** Draws the outline of the rectangle of corners (x1, y1) and (x2, y2), in any order. */
	public static void Rectangle(BufferedImage image, int x1, int y1, int x2, int y2, int order, float[] color) {
		// Each corner is drawn by two segments of the same colour. Line works in either direction,
		// so the corners can be given in any order.
		Line(image, x1, y1, x2, y1, order, color);
		Line(image, x2, y1, x2, y2, order, color);
		Line(image, x2, y2, x1, y2, order, color);
		Line(image, x1, y2, x1, y1, order, color);
	}

	/** Fills the rectangle [minx,maxx]x[miny,maxy], bounds included. */
	public static void RectangleFull(BufferedImage image, int minx, int miny, int maxx, int maxy, float[] color) {
		double[] values = Values(image, color);
		// Unlike Rectangle, the bounds are not swapped: a minx greater than maxx draws nothing.
		for (int y = miny; y <= maxy; y++)
			for (int x = minx; x <= maxx; x++)
				Set(image, x, y, values);
	}

	/** Writes a text whose baseline starts at (x, y). */
	public static void Number(BufferedImage image, String text, int x, int y, float[] color) {
		// The text is rendered into a gray mask the size of the image, so Draw applies the same
		// colour conversion for any image type. Every non-zero mask pixel gets the full colour.
		BufferedImage mask = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = mask.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.drawString(text, x, y);
		g.dispose();
		Draw(image, mask, color);
	}

	// ------------------------------------------------------------------------------------ Overlays

	/** Paints color wherever the first channel of mask is not 0. */
	public static void Draw(BufferedImage image, BufferedImage mask, float[] color) {
		if (!ImageTools.areDimensionsEqual(image, mask)) throw new IllegalArgumentException("Images have different dimensions.");
		double[] values = Values(image, color);
		final int width = image.getWidth(), height = image.getHeight();
		// Only band 0 of the mask is read. Samples come row by row, so pos % width and pos / width
		// give back x and y.
		int[] m = mask.getRaster().getSamples(0, 0, width, height, 0, (int[])null);
		for (int pos = 0; pos < m.length; pos++)
			if (m[pos] != 0) Set(image, pos % width, pos / width, values);
	}

	/**
	 * Draws the contours of the labelled regions: a labelled (non 0) pixel is a contour pixel if it is on
	 * the image border or if one of its 4 neighbours has another label.
	 */
	public static void Contour(BufferedImage image, BufferedImage labels, float[] color) {
		if (!ImageTools.areDimensionsEqual(image, labels)) throw new IllegalArgumentException("Images have different dimensions.");
		final int width = labels.getWidth(), height = labels.getHeight();
		int[] l = labels.getRaster().getSamples(0, 0, width, height, 0, (int[])null);
		double[] values = Values(image, color);
		// Border pixels give -2 and pixels next to the background give 0, so both count as
		// contour. Only -1 (all four neighbours alike) is skipped.
		for (int pos = 0; pos < l.length; pos++)
			if (l[pos] != 0 && Neighbour(l, width, height, pos) != -1) Set(image, pos % width, pos / width, values);
	}

	/** Draws points given by their coordinates. */
	public static void Coordinates(BufferedImage image, List<Coordinates> points, int order, float[] color) {
		double[] values = Values(image, color);
		for (Coordinates c : points)
			Square(image, c.X, c.Y, order, values);
	}

	public static void Coordinates(BufferedImage image, CoordinatesManager points, int order, float[] color) {
		double[] values = Values(image, color);
		Iterator<Coordinates> iter = points.Iterator();
		while (iter.hasNext()) {
			Coordinates c = iter.next();
			Square(image, c.X, c.Y, order, values);
		}
	}

	/**
	 * Draws the cell contours of a label array (one label per pixel, 0 is the background): the contour
	 * pixels next to the background or the image border in color, those between two cells in between.
	 */
	public static void Cells(BufferedImage image, int[] labels, float[] color, float[] between) {
		final int width = image.getWidth(), height = image.getHeight();
		if (labels.length != width * height) throw new IllegalArgumentException("The labels and the image have different sizes.");
		double[] v1 = Values(image, color), v2 = Values(image, between);
		for (int pos = 0; pos < labels.length; pos++)
			if (labels[pos] != 0) {
				// Neighbour reports the first differing label in the order left, right, up, down,
				// so a pixel touching both another cell and the background gets whichever comes
				// first. 0 or -2 take color, another label takes between, and -1 is inside and not
				// drawn.
				int n = Neighbour(labels, width, height, pos);
				if (n == 0 || n == -2) Set(image, pos % width, pos / width, v1);
				else if (n != -1) Set(image, pos % width, pos / width, v2);
			}
	}

	/**
	 * Draws the cell contours in negative or positive colour, from a value per label (index = label):
	 * positive when 0.5 &lt;= value, negative when 0 &lt;= value &lt; 0.5; cells with a negative value
	 * (not scored) are not drawn.
	 */
	public static void Cells(BufferedImage image, int[] labels, float[] values, float[] negative, float[] positive) {
		byte[] states = new byte[values.length];
		// For example, -1 gives 0 (not drawn), 0.3 gives 1, and 0.5 gives 2. NaN fails both
		// comparisons and gives 2.
		for (int i = 0; i < values.length; i++)
			states[i] = (byte)(values[i] < 0 ? 0 : (values[i] < 0.5f ? 1 : 2));
		Cells(image, labels, states, negative, positive);
	}

	/**
	 * Draws the cell contours in negative or positive colour, from a state per label (index = label):
	 * "+" positive, "-" negative; cells with any other state are not drawn.
	 */
	public static void Cells(BufferedImage image, int[] labels, String[] values, float[] negative, float[] positive) {
		byte[] states = new byte[values.length];
		// A null entry equals neither string and gives 0.
		for (int i = 0; i < values.length; i++)
			states[i] = (byte)("+".equals(values[i]) ? 2 : ("-".equals(values[i]) ? 1 : 0));
		Cells(image, labels, states, negative, positive);
	}

	/** states[label]: 0 not drawn, 1 negative, 2 positive. */
	private static void Cells(BufferedImage image, int[] labels, byte[] states, float[] negative, float[] positive) {
		final int width = image.getWidth(), height = image.getHeight();
		if (labels.length != width * height) throw new IllegalArgumentException("The labels and the image have different sizes.");
		double[] vneg = Values(image, negative), vpos = Values(image, positive);
		for (int pos = 0; pos < labels.length; pos++) {
			int l = labels[pos];
			// Labels at or beyond states.length are skipped. Each contour pixel takes the colour
			// of its own cell, whatever the neighbouring label.
			if (l != 0 && l < states.length && states[l] != 0 && Neighbour(labels, width, height, pos) != -1)
				Set(image, pos % width, pos / width, states[l] == 2 ? vpos : vneg);
		}
	}

	// ------------------------------------------------------------------------------------ Tools

	/**
	 * Looks at the 4 neighbours of pos: -1 if they all have the label of pos, -2 if pos is on the image
	 * border, else the first other label found.
	 */
	private static int Neighbour(int[] labels, int width, int height, int pos) {
		final int x = pos % width, y = pos / width, l = labels[pos];
		// The border test comes first so that pos - 1, pos + 1 and pos ± width never leave the
		// array or wrap to another row.
		if (x == 0 || y == 0 || x == width - 1 || y == height - 1) return -2;
		if (labels[pos - 1] != l) return labels[pos - 1];
		if (labels[pos + 1] != l) return labels[pos + 1];
		if (labels[pos - width] != l) return labels[pos - width];
		if (labels[pos + width] != l) return labels[pos + width];
		return -1;
	}

	/** The sample values of a colour for each channel of the image (see the class comment). */
	private static double[] Values(BufferedImage image, float[] color) {
		final int bands = image.getRaster().getNumBands();
		final int datatype = image.getRaster().getDataBuffer().getDataType();
		// A binary image takes a single 0 or 1, whatever the colour.
		if (image.getType() == BufferedImage.TYPE_BYTE_BINARY) {
			return new double[] {(color[0] + color[1] + color[2]) != 0f ? 1 : 0};
		}
		final double max = (datatype == DataBuffer.TYPE_USHORT || datatype == DataBuffer.TYPE_SHORT) ? 65535.0 : 255.0;
		double[] values = new double[bands];
		// One or two bands take the mean colour; for example, {1, 0.5, 0} in a byte image gives
		// 127.5, rounded below to 128. A second band gets the maximum, as do bands past the third
		// in colour images.
		if (bands < 3) {
			Arrays.fill(values, (color[0] + color[1] + color[2]) / 3.0 * max);
			if (bands == 2) values[1] = max;
		} else {
			for (int b = 0; b < bands; b++)
				values[b] = b < 3 ? color[b] * max : max;
		}
		// Integer rasters truncate double samples, so values are rounded first; otherwise 127.5
		// would become 127.
		if (datatype != DataBuffer.TYPE_FLOAT && datatype != DataBuffer.TYPE_DOUBLE)
			for (int b = 0; b < bands; b++)
				values[b] = Math.round(values[b]);
		return values;
	}

	/**
	 * A negative order draws nothing.
	 */
	private static void Square(BufferedImage image, int x, int y, int order, double[] values) {
		for (int j = y - order; j <= y + order; j++)
			for (int i = x - order; i <= x + order; i++)
				Set(image, i, j, values);
	}

	private static void Set(BufferedImage image, int x, int y, double[] values) {
		// Every drawing call ends here, which is how parts outside the image are skipped.
		if (x < 0 || y < 0 || image.getWidth() <= x || image.getHeight() <= y) return;
		image.getRaster().setPixel(x, y, values);
	}
}
