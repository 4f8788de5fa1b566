package mathematics;

/**
 * Interpolation of 2D images and 3D volumes stored in 1D arrays (row after row, then layer after
 * layer): value at a real position (x, y[, z]), pixel centres being at integer positions.
 * <p>
 * Unsigned types: byte values are read in [0, 255] and short values in [0, 65535]; integer results
 * are rounded and clamped to the range of their type. Neighbours beyond the border take the value of
 * the nearest border pixel; in 2D, a position farther than half a pixel outside the image gives 0.
 * </p>
 * <p>
 * The cubic variant and the Lanczos order are static settings (Set* methods), shared by every
 * caller: they must be set before the Bicubic/Tricubic or Lanczos calls.
 * </p>
 */
public final class Interpolations
{
	/**
	 * Interpolation methods of the 3D Dispatch.
	 */
	public static enum Methods3D
	{
		/**
		 * Only these are handled by Dispatch; Nearest rounds each coordinate to the closest pixel
		 * and reads it.
		 */
		Nearest, Trilinear, Tricubic, Lanczos3D, Spline3D
	}
	
	// Cubic kernel of Mitchell and Netravali: B=1, C=0 is the smooth (B-spline) one, B=0, C=0.5 Catmull-Rom.
	private static double B = 1, C = 0;
	// The cubic smooth variant reads the 3x3 mean of each neighbour instead of the neighbour.
	private static boolean smooth = false;
	/**
	 * Default order 3, so 6 neighbours per axis: 36 reads in 2D and 216 in 3D.
	 */
	private static int lanczos = 3;
	
	/**
	 * Returns the element at a flat index as a double; the wrappers widen byte and short as
	 * unsigned before it is called.
	 */
	private interface Sampler
	{
		double get(int index);
	}
	
	/** Cubic interpolation with the smooth spline kernel. */
	public static void SetCubic() { B = 1; C = 0; smooth = false; }
	
	/** Cubic interpolation with the smooth spline kernel of the 3x3 mean of the image (2D only). */
	public static void SetCubicSmooth() { B = 1; C = 0; smooth = true; }
	
	/** Cubic interpolation with the Catmull-Rom kernel (keeps the edges better). */
	public static void SetCubicCR() { B = 0; C = 0.5; smooth = false; }
	
	/** Order of the Lanczos filter: the window has 2*order neighbours along each axis. */
	public static void SetLanczosOrder(int order)
	{
		// An order of 0 would leave the Lanczos loops empty and make the result 0/0, that is NaN.
		if (order < 1) throw new IllegalArgumentException("Lanczos order < 1: " + order);
		lanczos = order;
	}
	
	//------------------------------------------------------------------ 2D
	
	public static byte Bilinear(double x, double y, byte[] a, int w, int h) { return ToByte(Bilinear(x, y, i -> a[i] & 0xff, w, h)); }
	/**
	 * The mask reads the short as unsigned, so (short) -1 counts as 65535, not -1.
	 */
	public static short Bilinear(double x, double y, short[] a, int w, int h) { return ToShort(Bilinear(x, y, i -> a[i] & 0xffff, w, h)); }
	public static int Bilinear(double x, double y, int[] a, int w, int h) { return ToInt(Bilinear(x, y, i -> a[i], w, h)); }
	public static float Bilinear(double x, double y, float[] a, int w, int h) { return (float) Bilinear(x, y, i -> a[i], w, h); }
	public static double Bilinear(double x, double y, double[] a, int w, int h) { return Bilinear(x, y, i -> a[i], w, h); }
	
	public static byte BilinearPlus(double x, double y, byte[] a, int w, int h) { return ToByte(BilinearPlus(x, y, i -> a[i] & 0xff, w, h)); }
	public static short BilinearPlus(double x, double y, short[] a, int w, int h) { return ToShort(BilinearPlus(x, y, i -> a[i] & 0xffff, w, h)); }
	public static int BilinearPlus(double x, double y, int[] a, int w, int h) { return ToInt(BilinearPlus(x, y, i -> a[i], w, h)); }
	public static float BilinearPlus(double x, double y, float[] a, int w, int h) { return (float) BilinearPlus(x, y, i -> a[i], w, h); }
	public static double BilinearPlus(double x, double y, double[] a, int w, int h) { return BilinearPlus(x, y, i -> a[i], w, h); }
	
	public static byte Bicubic(double x, double y, byte[] a, int w, int h) { return ToByte(Bicubic(x, y, i -> a[i] & 0xff, w, h)); }
	public static short Bicubic(double x, double y, short[] a, int w, int h) { return ToShort(Bicubic(x, y, i -> a[i] & 0xffff, w, h)); }
	public static int Bicubic(double x, double y, int[] a, int w, int h) { return ToInt(Bicubic(x, y, i -> a[i], w, h)); }
	public static float Bicubic(double x, double y, float[] a, int w, int h) { return (float) Bicubic(x, y, i -> a[i], w, h); }
	public static double Bicubic(double x, double y, double[] a, int w, int h) { return Bicubic(x, y, i -> a[i], w, h); }
	
	public static byte Lanczos(double x, double y, byte[] a, int w, int h) { return ToByte(Lanczos(x, y, i -> a[i] & 0xff, w, h)); }
	public static short Lanczos(double x, double y, short[] a, int w, int h) { return ToShort(Lanczos(x, y, i -> a[i] & 0xffff, w, h)); }
	public static int Lanczos(double x, double y, int[] a, int w, int h) { return ToInt(Lanczos(x, y, i -> a[i], w, h)); }
	public static float Lanczos(double x, double y, float[] a, int w, int h) { return (float) Lanczos(x, y, i -> a[i], w, h); }
	public static double Lanczos(double x, double y, double[] a, int w, int h) { return Lanczos(x, y, i -> a[i], w, h); }
	
	public static byte Spline(double x, double y, byte[] a, int w, int h) { return ToByte(Spline(x, y, i -> a[i] & 0xff, w, h)); }
	public static short Spline(double x, double y, short[] a, int w, int h) { return ToShort(Spline(x, y, i -> a[i] & 0xffff, w, h)); }
	public static int Spline(double x, double y, int[] a, int w, int h) { return ToInt(Spline(x, y, i -> a[i], w, h)); }
	public static float Spline(double x, double y, float[] a, int w, int h) { return (float) Spline(x, y, i -> a[i], w, h); }
	public static double Spline(double x, double y, double[] a, int w, int h) { return Spline(x, y, i -> a[i], w, h); }
	
	private static double Bilinear(double x, double y, Sampler s, int w, int h)
	{
		// The accepted range is [-0.5, size - 0.5) on each axis; the 3D methods have no such test
		// and clamp every position instead.
		if (Outside(x, w) || Outside(y, h)) return 0;
		// Math.floor, not a cast, so x = -0.3 gives x0 = -1 and fx = 0.7; the -1 column is then
		// clamped to column 0.
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double fx = x - x0, fy = y - y0;
		return (1 - fy) * ((1 - fx) * Get(s, x0, y0, w, h) + fx * Get(s, x0 + 1, y0, w, h))
				+ fy * ((1 - fx) * Get(s, x0, y0 + 1, w, h) + fx * Get(s, x0 + 1, y0 + 1, w, h));
	}
	
	/**
	 * The cell of the four nearest pixels is split in two triangles along its least divergent diagonal
	 * (the most divergent one is left out), and the value is interpolated linearly in the triangle of the point.
	 */
	private static double BilinearPlus(double x, double y, Sampler s, int w, int h)
	{
		if (Outside(x, w) || Outside(y, h)) return 0;
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double fx = x - x0, fy = y - y0;
		double a = Get(s, x0, y0, w, h), b = Get(s, x0 + 1, y0, w, h), c = Get(s, x0, y0 + 1, w, h), d = Get(s, x0 + 1, y0 + 1, w, h);
		// The cell is cut along the diagonal whose ends differ least; a tie picks a-d.
		if (Math.abs(a - d) <= Math.abs(b - c))
		{
			// Diagonal a-d: triangles (a, b, d) and (a, c, d).
			return fx >= fy ? a + fx * (b - a) + fy * (d - b) : a + fy * (c - a) + fx * (d - c);
		}
		// Diagonal b-c: triangles (a, b, c) and (b, c, d).
		return fx + fy <= 1 ? a + fx * (b - a) + fy * (c - a) : d + (1 - fx) * (c - d) + (1 - fy) * (b - d);
	}
	
	/**
	 * With the default B=1 the result does not pass through the pixel values: at a pixel centre
	 * each axis gives (left + 4 * centre + right) / 6.
	 */
	private static double Bicubic(double x, double y, Sampler s, int w, int h)
	{
		if (Outside(x, w) || Outside(y, h)) return 0;
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double sum = 0;
		// Offsets -1 to 2 cover the kernel support |t| < 2, that is 4x4 neighbours.
		for (int j = -1; j <= 2; j++)
		{
			double wy = Cubic(y - (y0 + j));
			for (int i = -1; i <= 2; i++)
			{
				// The smooth variant reads 9 pixels per neighbour, 144 reads per call.
				double v = smooth ? Mean3x3(s, x0 + i, y0 + j, w, h) : Get(s, x0 + i, y0 + j, w, h);
				sum += wy * Cubic(x - (x0 + i)) * v;
			}
		}
		return sum;
	}
	
	private static double Lanczos(double x, double y, Sampler s, int w, int h)
	{
		if (Outside(x, w) || Outside(y, h)) return 0;
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double sum = 0, weights = 0;
		// Offsets 1 - order to order give 2 * order neighbours per axis.
		for (int j = 1 - lanczos; j <= lanczos; j++)
		{
			double wy = Lanczos(y - (y0 + j));
			for (int i = 1 - lanczos; i <= lanczos; i++)
			{
				double weight = wy * Lanczos(x - (x0 + i));
				sum += weight * Get(s, x0 + i, y0 + j, w, h);
				weights += weight;
			}
		}
		// The weights do not sum to exactly 1, so the sum is normalised; a uniform image thus
		// returns its value unchanged.
		return sum / weights;
	}
	
	/**
	 * Natural cubic spline through the four nearest pixels along x, for each of the four nearest rows,
	 * then along y through the four results.
	 */
	private static double Spline(double x, double y, Sampler s, int w, int h)
	{
		if (Outside(x, w) || Outside(y, h)) return 0;
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double[] p = new double[4], rows = new double[4];
		for (int j = 0; j < 4; j++)
		{
			// p[0..3] are the pixels at x0 - 1 to x0 + 2, the positions -1 to 2 that
			// Spline(double[], double) expects.
			for (int i = 0; i < 4; i++) p[i] = Get(s, x0 - 1 + i, y0 - 1 + j, w, h);
			rows[j] = Spline(p, x - x0);
		}
		return Spline(rows, y - y0);
	}
	
	//------------------------------------------------------------------ 3D (double)
	
	public static double Trilinear(double x, double y, double z, double[] a, int sx, int sy, int sz, int layer) { return Trilinear(x, y, z, i -> a[i], sx, sy, sz, layer); }
	public static double Tricubic(double x, double y, double z, double[] a, int sx, int sy, int sz, int layer) { return Tricubic(x, y, z, i -> a[i], sx, sy, sz, layer); }
	public static double Lanczos3D(double x, double y, double z, double[] a, int sx, int sy, int sz, int layer) { return Lanczos3D(x, y, z, i -> a[i], sx, sy, sz, layer); }
	public static double Spline3D(double x, double y, double z, double[] a, int sx, int sy, int sz, int layer) { return Spline3D(x, y, z, i -> a[i], sx, sy, sz, layer); }
	
	//------------------------------------------------------------------ 3D dispatch
	
	public static byte Dispatch(double x, double y, double z, Methods3D m, byte[] a, int sx, int sy, int sz, int layer) { return ToByte(Dispatch(x, y, z, m, i -> a[i] & 0xff, sx, sy, sz, layer)); }
	public static short Dispatch(double x, double y, double z, Methods3D m, short[] a, int sx, int sy, int sz, int layer) { return ToShort(Dispatch(x, y, z, m, i -> a[i] & 0xffff, sx, sy, sz, layer)); }
	public static int Dispatch(double x, double y, double z, Methods3D m, int[] a, int sx, int sy, int sz, int layer) { return ToInt(Dispatch(x, y, z, m, i -> a[i], sx, sy, sz, layer)); }
	public static float Dispatch(double x, double y, double z, Methods3D m, float[] a, int sx, int sy, int sz, int layer) { return (float) Dispatch(x, y, z, m, i -> a[i], sx, sy, sz, layer); }
	public static double Dispatch(double x, double y, double z, Methods3D m, double[] a, int sx, int sy, int sz, int layer) { return Dispatch(x, y, z, m, i -> a[i], sx, sy, sz, layer); }
	
	/**
	 * No outside test here: positions beyond the volume read clamped border values and never give
	 * 0.
	 */
	private static double Dispatch(double x, double y, double z, Methods3D m, Sampler s, int sx, int sy, int sz, int layer)
	{
		switch (m)
		{
			// Math.round rounds halves up: -0.5 gives 0 and 2.5 gives 3.
			case Nearest: return Get(s, (int) Math.round(x), (int) Math.round(y), (int) Math.round(z), sx, sy, sz, layer);
			case Trilinear: return Trilinear(x, y, z, s, sx, sy, sz, layer);
			case Tricubic: return Tricubic(x, y, z, s, sx, sy, sz, layer);
			case Lanczos3D: return Lanczos3D(x, y, z, s, sx, sy, sz, layer);
			case Spline3D: return Spline3D(x, y, z, s, sx, sy, sz, layer);
			default: throw new IllegalArgumentException("Unknown interpolation: " + m);
		}
	}
	
	private static double Trilinear(double x, double y, double z, Sampler s, int sx, int sy, int sz, int layer)
	{
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		double fx = x - x0, fy = y - y0, fz = z - z0, sum = 0;
		for (int k = 0; k <= 1; k++)
			for (int j = 0; j <= 1; j++)
				for (int i = 0; i <= 1; i++)
					sum += (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy) * (k == 0 ? 1 - fz : fz) * Get(s, x0 + i, y0 + j, z0 + k, sx, sy, sz, layer);
		return sum;
	}
	
	private static double Tricubic(double x, double y, double z, Sampler s, int sx, int sy, int sz, int layer)
	{
		// Only B and C apply in 3D; the smooth flag is not read here.
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		double sum = 0;
		for (int k = -1; k <= 2; k++)
			for (int j = -1; j <= 2; j++)
				for (int i = -1; i <= 2; i++)
					sum += Cubic(x - (x0 + i)) * Cubic(y - (y0 + j)) * Cubic(z - (z0 + k)) * Get(s, x0 + i, y0 + j, z0 + k, sx, sy, sz, layer);
		return sum;
	}
	
	private static double Lanczos3D(double x, double y, double z, Sampler s, int sx, int sy, int sz, int layer)
	{
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		double sum = 0, weights = 0;
		for (int k = 1 - lanczos; k <= lanczos; k++)
			for (int j = 1 - lanczos; j <= lanczos; j++)
				for (int i = 1 - lanczos; i <= lanczos; i++)
				{
					double weight = Lanczos(x - (x0 + i)) * Lanczos(y - (y0 + j)) * Lanczos(z - (z0 + k));
					sum += weight * Get(s, x0 + i, y0 + j, z0 + k, sx, sy, sz, layer);
					weights += weight;
				}
		return sum / weights;
	}
	
	private static double Spline3D(double x, double y, double z, Sampler s, int sx, int sy, int sz, int layer)
	{
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		double[] p = new double[4], rows = new double[4], planes = new double[4];
		for (int k = 0; k < 4; k++)
		{
			for (int j = 0; j < 4; j++)
			{
				for (int i = 0; i < 4; i++) p[i] = Get(s, x0 - 1 + i, y0 - 1 + j, z0 - 1 + k, sx, sy, sz, layer);
				rows[j] = Spline(p, x - x0);
			}
			planes[k] = Spline(rows, y - y0);
		}
		return Spline(planes, z - z0);
	}
	
	//------------------------------------------------------------------ kernels and tools
	
	// Mitchell-Netravali cubic kernel with the current B and C.
	private static double Cubic(double t)
	{
		t = Math.abs(t);
		// For B=1, C=0 this is (3t^3 - 6t^2 + 4) / 6, so weight 2/3 at t = 0 and 1/6 at t = 1;
		// Catmull-Rom gives 1 and 0 there.
		if (t < 1) return ((12 - 9 * B - 6 * C) * t * t * t + (-18 + 12 * B + 6 * C) * t * t + (6 - 2 * B)) / 6;
		if (t < 2) return ((-B - 6 * C) * t * t * t + (6 * B + 30 * C) * t * t + (-12 * B - 48 * C) * t + (8 * B + 24 * C)) / 6;
		return 0;
	}
	
	private static double Lanczos(double t)
	{
		// Avoids 0/0 at the centre, where the limit of the formula is 1.
		if (t == 0) return 1;
		if (Math.abs(t) >= lanczos) return 0;
		double pt = Math.PI * t;
		// sinc(t) * sinc(t / order) written out: order * sin(pi t) * sin(pi t / order) / (pi t)^2.
		return lanczos * Math.sin(pt) * Math.sin(pt / lanczos) / (pt * pt);
	}
	
	// Natural cubic spline through p[0..3] (at -1, 0, 1, 2), evaluated at t in [0, 1].
	private static double Spline(double[] p, double t)
	{
		// d1 and d2 are the second differences at positions 0 and 1. The natural ends fix the
		// second derivative at -1 and 2 to zero, leaving 4 m1 + m2 = 6 d1 and m1 + 4 m2 = 6 d2.
		double d1 = p[0] - 2 * p[1] + p[2], d2 = p[1] - 2 * p[2] + p[3];
		// Solution of those two equations; for p = 0, 0, 1, 1: d1 = 1, d2 = -1, m1 = 2, m2 = -2.
		double m1 = 6 * (4 * d1 - d2) / 15, m2 = 6 * (4 * d2 - d1) / 15;
		double u = 1 - t;
		// Linear term plus the curvature term. At t = 0 this gives p[1] and at t = 1 p[2]; the
		// example above gives 0.5 at t = 0.5.
		return u * p[1] + t * p[2] + ((u * u * u - u) * m1 + (t * t * t - t) * m2) / 6;
	}
	
	private static boolean Outside(double v, int size)
	{
		// A size of 10 accepts -0.5 up to just under 9.5.
		return v < -0.5 || size - 0.5 <= v;
	}
	
	private static int Clamp(int v, int size)
	{
		// Size must be at least 1: a size of 0 clamps to -1.
		return v < 0 ? 0 : (size <= v ? size - 1 : v);
	}
	
	private static double Get(Sampler s, int x, int y, int w, int h)
	{
		// Row-major: row y starts at y * w.
		return s.get(Clamp(y, h) * w + Clamp(x, w));
	}
	
	private static double Get(Sampler s, int x, int y, int z, int sx, int sy, int sz, int layer)
	{
		// layer is the element count from one layer to the next (sx * sy when layers are packed).
		return s.get(Clamp(z, sz) * layer + Clamp(y, sy) * sx + Clamp(x, sx));
	}
	
	private static double Mean3x3(Sampler s, int x, int y, int w, int h)
	{
		double sum = 0;
		for (int j = -1; j <= 1; j++)
			for (int i = -1; i <= 1; i++)
				sum += Get(s, x + i, y + j, w, h);
		return sum / 9;
	}
	
	/**
	 * Clamped before the cast so a kernel overshoot saturates instead of wrapping: 256.4 gives
	 * 255, stored as -1 and read back as 255. Math.round maps NaN to 0.
	 */
	private static byte ToByte(double v) { return (byte) Math.max(0, Math.min(255, Math.round(v))); }
	
	private static short ToShort(double v) { return (short) Math.max(0, Math.min(65535, Math.round(v))); }
	
	/**
	 * Math.round(double) returns a long, so the value is clamped to the int range before
	 * narrowing.
	 */
	private static int ToInt(double v) { return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(v))); }
}
