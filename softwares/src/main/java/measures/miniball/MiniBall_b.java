package measures.miniball;

import mathematics.primitives.pointsTiTi.Point;

/**
 * Smallest ball whose boundary goes through a support set of points (the points pushed), as used
 * by the move-to-front algorithm of MiniBall2.
 * 
 * The ball is updated incrementally at each push; pop only forgets the last support point and keeps
 * the current ball.
 */
public class MiniBall_b
{
	/** Space dimension. */
	private final int d;
	/** Number of pushed points, and size of the last full support. */
	private int m, s;
	/** First support point, origin of the vectors v. */
	private final double[] q0;
	/**
	 * z[i] is twice the squared length of v[i], and f[i] the step the centre took along v[i] at
	 * push i.
	 */
	private final double[] z, f;
	/**
	 * v holds the orthogonalised support vectors, a the projection coefficients, and c[i] the
	 * centre with i+1 support points.
	 */
	private final double[][] v, a, c;
	/**
	 * sqr_r[i] is the squared radius with i+1 support points.
	 */
	private final double[] sqr_r;
	/**
	 * current_c points to one row of c, so rewriting that row changes the centre seen by callers.
	 */
	private double[] current_c;
	private double current_sqr_r;

	/**
	 * @param Dimension Space dimension (2 or 3).
	 */
	public MiniBall_b(int Dimension)
	{
		d = Dimension;
		q0 = new double[d];
		z = new double[d+1];
		f = new double[d+1];
		v = new double[d+1][d];
		a = new double[d+1][d+1];
		c = new double[d+1][d];
		sqr_r = new double[d+1];
		reset();
	}

	/** Empty ball: centre at the origin, squared radius -1. */
	public void reset()
	{
		m = s = 0;
		// Row 0 is zeroed because current_c points to it after reset.
		for (int j = 0; j < d; j++) c[0][j] = 0;
		current_c = c[0];
		current_sqr_r = -1;
	}

	/** @return the number of support points pushed. */
	public int size()
	{
		return m;
	}

	/** @return the centre of the current ball (shared array). */
	public double[] center()
	{
		return current_c;
	}

	/** @return the squared radius of the current ball. */
	public double squared_radius()
	{
		return current_sqr_r;
	}

	/** @return squared distance from p to the centre minus the squared radius (positive outside). */
	public double excess(Point p)
	{
		double[] x = p.get();
		double e = -current_sqr_r;
		for (int k = 0; k < d; k++) e += (x[k]-current_c[k])*(x[k]-current_c[k]);
		return e;
	}

	/**
	 * Adds p to the support: the new ball is the smallest one through all the support points.
	 * @return false if p is affinely dependent on the support (the push is rejected).
	 */
	public boolean push(Point p)
	{
		double[] x = p.get();
		if (m == 0)
		{
			for (int i = 0; i < d; i++) c[0][i] = q0[i] = x[i];
			sqr_r[0] = 0;
		}
		else
		{
			// v_m = Q_m, the point relative to q0, made orthogonal to the previous v_i.
			for (int i = 0; i < d; i++) v[m][i] = x[i]-q0[i];
			for (int i = 1; i < m; i++)
			{
				a[m][i] = 0;
				for (int j = 0; j < d; j++) a[m][i] += v[i][j]*v[m][j];
				// Since z[i] = 2|v_i|^2, the factor 2/z[i] is 1/|v_i|^2, which makes a[m][i] the
				// projection coefficient onto v_i.
				a[m][i] *= (2/z[i]);
			}
			for (int i = 1; i < m; i++)
				for (int j = 0; j < d; j++) v[m][j] -= a[m][i]*v[i][j];

			z[m] = 0;
			for (int j = 0; j < d; j++) z[m] += v[m][j]*v[m][j];
			z[m] *= 2;

			if (z[m] < 1e-32*current_sqr_r) return false;

			// In 1D, q0 = 0 and x = 2 give v = 2, z = 8, e = 4, f = 0.5, centre 1 and squared
			// radius 0 + 4*0.5/2 = 1.
			double e = -sqr_r[m-1];
			for (int i = 0; i < d; i++) e += (x[i]-c[m-1][i])*(x[i]-c[m-1][i]);
			f[m] = e/z[m];
			for (int i = 0; i < d; i++) c[m][i] = c[m-1][i]+f[m]*v[m][i];
			sqr_r[m] = sqr_r[m-1]+e*f[m]/2;
		}
		current_c = c[m];
		current_sqr_r = sqr_r[m];
		// s keeps the size reached by the last push; pop does not lower it.
		s = ++m;
		return true;
	}

	/** Forgets the last support point; the current ball is kept. */
	public void pop()
	{
		// The next push overwrites row m of v, c and sqr_r.
		--m;
	}
}
