package registration.turboreg;

import Jama.Matrix;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

/**
 * Registration engine: finds the transformation that maps the target image onto the source image,
 * so that the source resampled at the transformed target coordinates matches the target.
 *
 * The transformation codes are the numbers of parameters: TRANSLATION 2, RIGID_BODY 3 (translation
 * and rotation), SCALED_ROTATION 4 (translation, rotation and isotropic scale), AFFINE 6 and
 * BILINEAR 8. Around the centre c of the target landmarks, a target point X = c + u goes to
 * c + t + A u + e ux uy in the source; the model fixes which of t, A and e are free.
 *
 * The registration minimises the mean squared difference between the target and the resampled
 * source over the pixels kept by both masks, by Levenberg-Marquardt steps, from the coarsest level
 * of the pyramids down to the full images. It starts from the transformation that the landmarks
 * give, and hands the result back as landmarks: each source landmark becomes the image of its target
 * landmark.
 *
 * Transformation matrices have 2 rows, x then y of the mapped point, and the columns 1, x, y (and xy
 * for BILINEAR): the translations are in column 0.
 */
class TurboRegTransform
{
	private static final int TRANSLATION=2, RIGID_BODY=3, SCALED_ROTATION=4, AFFINE=6, BILINEAR=8;

	private TurboRegImage sourceImg, targetImg;
	private TurboRegMask sourceMsk, targetMsk;
	private final int transformation;
	private final boolean accelerated;
	private final int nbCPU;

	/** Centre of the parameters, in full-image coordinates. */
	private double cx, cy;

	/**
	 * @param targetImg   Target image, or null when only the final transformation is used.
	 * @param accelerated Stops the registration at the half-resolution level.
	 */
	public TurboRegTransform(TurboRegImage sourceImg, TurboRegMask sourceMsk, TurboRegImage targetImg, TurboRegMask targetMsk, int transformation, boolean accelerated, int nbCPU)
	{
		// After this check, the default branches below can only mean BILINEAR.
		switch (transformation)
		{
			case TRANSLATION: case RIGID_BODY: case SCALED_ROTATION: case AFFINE: case BILINEAR:
				break;
			default:
				throw new IllegalArgumentException("Transformation not supported: "+transformation);
		}
		this.sourceImg=sourceImg;
		this.sourceMsk=sourceMsk;
		this.targetImg=targetImg;
		this.targetMsk=targetMsk;
		this.transformation=transformation;
		this.accelerated=accelerated;
		// Counts below 1 become 1, so Parallel always starts at least one worker.
		this.nbCPU=Math.max(1, nbCPU);
	}

	/**
	 * Registers the source onto the target, starting from the landmarks, then moves each source
	 * landmark to the image of its target landmark.
	 */
	public void doRegistration(double[][] sourcePoints, double[][] targetPoints)
	{
		Register(sourcePoints, targetPoints);
	}

	/**
	 * Same as doRegistration, for the random starting landmarks of the stochastic registration: the
	 * source landmarks are refined in place.
	 */
	public void doRegistrationStochastic(double[][] sourcePoints, double[][] targetPoints)
	{
		Register(sourcePoints, targetPoints);
	}

	/**
	 * Transformation of this type that maps the points "from" onto the points "to", in the least
	 * squares sense (exactly when there are as many points as the type needs).
	 *
	 * @return 2x3 matrix, or 2x4 for BILINEAR.
	 */
	public double[][] getTransformationMatrix(double[][] from, double[][] to)
	{
		int n=from.length;
		double fx=0, fy=0, tx=0, ty=0;
		for (int i=0; i<n; i++)
		{
			fx+=from[i][0]/n;
			fy+=from[i][1]/n;
			tx+=to[i][0]/n;
			ty+=to[i][1]/n;
		}
		switch (transformation)
		{
			case TRANSLATION:
				return new double[][]{{tx-fx, 1, 0}, {ty-fy, 0, 1}};
			case RIGID_BODY:
			case SCALED_ROTATION:
			{
				// Rotation (and scale) of the centred points, then the centroids matched.
				double dot=0, cross=0, norm=0;
				for (int i=0; i<n; i++)
				{
					double ux=from[i][0]-fx, uy=from[i][1]-fy, vx=to[i][0]-tx, vy=to[i][1]-ty;
					dot+=ux*vx+uy*vy;
					cross+=ux*vy-uy*vx;
					norm+=ux*ux+uy*uy;
				}
				double a, b;
				if (transformation==RIGID_BODY)
				{
					// Keeps the least-squares angle and drops the scale.
					double theta=Math.atan2(cross, dot);
					a=Math.cos(theta);
					b=Math.sin(theta);
				}
				else
				{
					// From (0,0),(1,0) to (0,0),(0,2) gives dot 0, cross 1 and norm 0.5, so a=0
					// and b=2: a quarter turn with scale 2. Coinciding from points (norm 0) give
					// the identity.
					a=norm==0 ? 1 : dot/norm;
					b=norm==0 ? 0 : cross/norm;
				}
				// The constant column makes the centroid of from land on the centroid of to.
				return new double[][]{{tx-a*fx+b*fy, a, -b}, {ty-b*fx-a*fy, b, a}};
			}
			default:
			{
				// Affine or bilinear: linear least squares on the basis 1, x, y (, xy).
				int m=transformation==BILINEAR ? 4 : 3;
				Matrix basis=new Matrix(n, m), values=new Matrix(n, 2);
				for (int i=0; i<n; i++)
				{
					basis.set(i, 0, 1);
					basis.set(i, 1, from[i][0]);
					basis.set(i, 2, from[i][1]);
					if (m==4) basis.set(i, 3, from[i][0]*from[i][1]);
					values.set(i, 0, to[i][0]);
					values.set(i, 1, to[i][1]);
				}
				// Jama solves square systems exactly and taller ones by least squares. It fails
				// with a runtime exception when the points do not determine the coefficients, for
				// example collinear points. The transpose gives the 2 x m layout.
				return basis.solve(values).transpose().getArrayCopy();
			}
		}
	}

	/**
	 * Resamples the source image (bilinear interpolation) at the points that the matrix gives for
	 * each pixel of a width x height image. Points outside the source give 0. The result has the
	 * bit depth of the source.
	 */
	public ImagePlus doFinalTransform(int width, int height, double[][] matrix)
	{
		double[] src=sourceImg.image[0];
		int sw=sourceImg.width[0], sh=sourceImg.height[0];
		double[] m0=matrix[0], m1=matrix[1];
		boolean bilinear=m0.length==4;
		ImageProcessor ip;
		switch (sourceImg.type)
		{
			case ImagePlus.GRAY8:  ip=new ByteProcessor(width, height); break;
			case ImagePlus.GRAY16: ip=new ShortProcessor(width, height); break;
			default:               ip=new FloatProcessor(width, height);
		}
		final ImageProcessor res=ip;
		final double max=sourceImg.type==ImagePlus.GRAY8 ? 255 : sourceImg.type==ImagePlus.GRAY16 ? 65535 : Double.MAX_VALUE;
		final boolean round=sourceImg.type==ImagePlus.GRAY8 || sourceImg.type==ImagePlus.GRAY16;
		Parallel(height, (y) -> {
			for (int x=0; x<width; x++)
			{
				double xs=m0[0]+m0[1]*x+m0[2]*y+(bilinear ? m0[3]*x*y : 0);
				double ys=m1[0]+m1[1]*x+m1[2]*y+(bilinear ? m1[3]*x*y : 0);
				double v=0;
				// Only points within [0, w-1] x [0, h-1] reach Interpolate, which expects them
				// there.
				if (0<=xs && xs<=sw-1 && 0<=ys && ys<=sh-1)
					v=Interpolate(src, sw, sh, xs, ys);
				// Integer images are rounded and clamped to 0..255 or 0..65535. Float output is
				// not clamped.
				if (round) v=Math.min(max, Math.max(0, Math.round(v)));
				res.setf(x, y, (float)v);
			}
		});
		return new ImagePlus("Registered", res);
	}

	/**
	 * Releases the images and masks.
	 */
	public void Kill()
	{
		sourceImg=targetImg=null;
		sourceMsk=targetMsk=null;
	}

	//*****************************************************************************************************
	private void Register(double[][] sourcePoints, double[][] targetPoints)
	{
		// The centre must be set before ToCentred and Map, since they measure u from it.
		cx=cy=0;
		for (double[] p : targetPoints)
		{
			cx+=p[0]/targetPoints.length;
			cy+=p[1]/targetPoints.length;
		}
		// The landmark fit maps target onto source, the same direction the resampling uses.
		double[] p=ToParameters(ToCentred(getTransformationMatrix(targetPoints, sourcePoints)));
		// Level 0 is the full image and higher indices are coarser. Each level starts from the
		// previous result, which works because the parameters stay in full-image pixels.
		int levels=Math.min(sourceImg.image.length, targetImg.image.length);
		int last=accelerated && 1<levels ? 1 : 0;
		for (int l=levels-1; last<=l; l--)
			p=Optimize(p, l);
		double[] q=ToCentred(p);
		for (int i=0; i<targetPoints.length; i++)
		{
			double[] s=Map(q, targetPoints[i][0], targetPoints[i][1]);
			sourcePoints[i][0]=s[0];
			sourcePoints[i][1]=s[1];
		}
	}

	/**
	 * Levenberg-Marquardt on one level. Stops when a step moves the image corners by less than a
	 * thousandth of a pixel of this level.
	 */
	private double[] Optimize(double[] p, int level)
	{
		// On level 2, scale is 4, so a step counts as converged below 0.004 full-image pixels.
		double scale=1<<level;
		double[] cur=Evaluate(p, level);
		double lambda=1e-3;
		int n=p.length;
		// An infinite cost means no pixel was kept, so p comes back unchanged.
		for (int iter=0; iter<200 && !Double.isInfinite(cur[0]); iter++)
		{
			Matrix H=new Matrix(n, n), b=new Matrix(n, 1);
			for (int i=0; i<n; i++)
			{
				b.set(i, 0, -cur[1+n*n+i]);
				for (int j=0; j<n; j++)
					H.set(i, j, cur[1+i*n+j]*(i==j ? 1+lambda : 1));
			}
			double[] step;
			try
			{
				step=H.solve(b).getColumnPackedCopy();
			}
			catch (RuntimeException e)
			{
				break; // Singular: no gradient in the kept pixels.
			}
			double[] pn=p.clone();
			for (int i=0; i<n; i++)
				pn[i]+=step[i];
			double[] next=Evaluate(pn, level);
			// A step is kept only when the cost drops. Otherwise lambda grows tenfold, and the
			// search gives up once lambda passes 1e8.
			if (next[0]<cur[0])
			{
				double shift=Shift(p, pn);
				p=pn;
				cur=next;
				lambda=Math.max(lambda/10, 1e-9);
				if (shift<1e-3*scale) break;
			}
			else if (1e8<(lambda*=10)) break;
		}
		return p;
	}

	/**
	 * Mean squared difference on a level, then the normal equations of the parameters (the Hessian
	 * approximation row by row, then the gradient), all in one array. Infinite when no pixel is kept.
	 */
	private double[] Evaluate(double[] p, int level)
	{
		final double[] q=ToCentred(p);
		// Level pixel x covers full pixels s*x to s*x+s-1, so its centre is s*x+o. On level 1, s=2
		// and o=0.5, so pixel 3 sits at 6.5. The source coordinate below undoes the same mapping.
		final double s=1<<level, o=(s-1)/2;
		final double[] tgt=targetImg.image[level], src=sourceImg.image[level];
		final double[] gx=sourceImg.xGradient[level], gy=sourceImg.yGradient[level];
		final int tw=targetImg.width[level], th=targetImg.height[level];
		final int sw=sourceImg.width[level], sh=sourceImg.height[level];
		// When a mask has fewer levels than the images, the extra levels are not masked.
		final boolean[] tm=targetMsk==null || targetMsk.mask.length<=level ? null : targetMsk.mask[level];
		final boolean[] sm=sourceMsk==null || sourceMsk.mask.length<=level ? null : sourceMsk.mask[level];
		// One accumulator per thread: squared error, count, 8x8 products, 8 gradient terms.
		final double[][] acc=new double[nbCPU][2+64+8];
		Parallel(th, nbCPU, (y, k) -> {
			double[] a=acc[k], g=new double[8];
			for (int x=0; x<tw; x++)
			{
				if (tm!=null && !tm[y*tw+x]) continue;
				double ux=s*x+o-cx, uy=s*y+o-cy;
				double xs=(cx+q[0]+(1+q[2])*ux+q[3]*uy+q[6]*ux*uy-o)/s;
				double ys=(cy+q[1]+q[4]*ux+(1+q[5])*uy+q[7]*ux*uy-o)/s;
				if (xs<0 || ys<0 || sw-1<xs || sh-1<ys) continue;
				// The source mask is read at the nearest pixel.
				if (sm!=null && !sm[(int)Math.round(ys)*sw+(int)Math.round(xs)]) continue;
				double r=Interpolate(src, sw, sh, xs, ys)-tgt[y*tw+x];
				// Gradients are per level pixel. Dividing by s makes them per full-image pixel,
				// because the coefficients, ux and uy are in full-image pixels. On level 2, a step
				// of 1 in xs is 4 full pixels.
				double dx=Interpolate(gx, sw, sh, xs, ys)/s, dy=Interpolate(gy, sw, sh, xs, ys)/s;
				// g[u] is the derivative of the interpolated source value with respect to centred
				// coefficient u.
				g[0]=dx; g[1]=dy; g[2]=dx*ux; g[3]=dx*uy; g[4]=dy*ux; g[5]=dy*uy; g[6]=dx*ux*uy; g[7]=dy*ux*uy;
				a[0]+=r*r;
				a[1]++;
				for (int i=0; i<8; i++)
				{
					a[66+i]+=g[i]*r;
					for (int j=0; j<8; j++)
						a[2+8*i+j]+=g[i]*g[j];
				}
			}
		});
		double[] sum=new double[2+64+8];
		for (double[] a : acc)
			for (int i=0; i<sum.length; i++)
				sum[i]+=a[i];
		// Chain rule from the 8 centred coefficients to the parameters of the model.
		double[][] D=Derivatives(p);
		int n=p.length;
		double[] res=new double[1+n*n+n];
		res[0]=sum[1]==0 ? Double.POSITIVE_INFINITY : sum[0]/sum[1];
		for (int i=0; i<n; i++)
		{
			for (int u=0; u<8; u++)
				res[1+n*n+i]+=D[u][i]*sum[66+u];
			for (int j=0; j<n; j++)
				for (int u=0; u<8; u++)
					for (int v=0; v<8; v++)
						res[1+i*n+j]+=D[u][i]*sum[2+8*u+v]*D[v][j];
		}
		return res;
	}

	/** Largest move of the image corners between two parameter sets, in full-image pixels. */
	private double Shift(double[] p1, double[] p2)
	{
		double[] q1=ToCentred(p1), q2=ToCentred(p2);
		int w=targetImg.width[0]-1, h=targetImg.height[0]-1;
		double shift=0;
		for (int[] c : new int[][]{{0, 0}, {w, 0}, {0, h}, {w, h}})
		{
			double[] a=Map(q1, c[0], c[1]), b=Map(q2, c[0], c[1]);
			shift=Math.max(shift, Math.hypot(a[0]-b[0], a[1]-b[1]));
		}
		return shift;
	}

	/** Point of the source for the target point (x, y), from the centred coefficients. */
	private double[] Map(double[] q, double x, double y)
	{
		double ux=x-cx, uy=y-cy;
		return new double[]{cx+q[0]+(1+q[2])*ux+q[3]*uy+q[6]*ux*uy, cy+q[1]+q[4]*ux+(1+q[5])*uy+q[7]*ux*uy};
	}

	/**
	 * Centred coefficients (tx, ty, A00-1, A01, A10, A11-1, ex, ey) of the parameters of the model.
	 */
	private double[] ToCentred(double[] p)
	{
		switch (transformation)
		{
			case TRANSLATION:
				return new double[]{p[0], p[1], 0, 0, 0, 0, 0, 0};
			case RIGID_BODY:
				// Subtracting 1 makes angle 0 give all-zero coefficients, as the other models do
				// at the identity.
				return new double[]{p[0], p[1], Math.cos(p[2])-1, -Math.sin(p[2]), Math.sin(p[2]), Math.cos(p[2])-1, 0, 0};
			case SCALED_ROTATION:
				return new double[]{p[0], p[1], p[2], -p[3], p[3], p[2], 0, 0};
			case AFFINE:
				return new double[]{p[0], p[1], p[2], p[3], p[4], p[5], 0, 0};
			default:
				return p.clone();
		}
	}

	/**
	 * Centred coefficients of a transformation matrix.
	 */
	private double[] ToCentred(double[][] m)
	{
		double ex=m[0].length==4 ? m[0][3] : 0, ey=m[1].length==4 ? m[1][3] : 0;
		// With X = c + u, the term ex*(cx+ux)*(cy+uy) adds ex*cy to the ux coefficient, ex*cx to
		// the uy coefficient and ex*cx*cy to the constant. Subtracting cx leaves the translation
		// relative to the centre.
		double a00=m[0][1]+ex*cy, a01=m[0][2]+ex*cx, a10=m[1][1]+ey*cy, a11=m[1][2]+ey*cx;
		return new double[]{
			m[0][0]+m[0][1]*cx+m[0][2]*cy+ex*cx*cy-cx, m[1][0]+m[1][1]*cx+m[1][2]*cy+ey*cx*cy-cy,
			a00-1, a01, a10, a11-1, ex, ey};
	}

	/**
	 * Parameters of the model that are the closest to centred coefficients.
	 */
	private double[] ToParameters(double[] q)
	{
		switch (transformation)
		{
			case TRANSLATION:
				return new double[]{q[0], q[1]};
			case RIGID_BODY:
				// This is the rotation nearest to A: atan2(A10-A01, A00+A11), where 2+q[2]+q[5] is
				// A00+A11.
				return new double[]{q[0], q[1], Math.atan2(q[4]-q[3], 2+q[2]+q[5])};
			case SCALED_ROTATION:
				// Averages the two diagonal and the two off-diagonal entries, which inverts
				// ToCentred for this model.
				return new double[]{q[0], q[1], (q[2]+q[5])/2, (q[4]-q[3])/2};
			case AFFINE:
				return new double[]{q[0], q[1], q[2], q[3], q[4], q[5]};
			default:
				return q.clone();
		}
	}

	/**
	 * Derivatives of the 8 centred coefficients (rows) with respect to the parameters (columns).
	 */
	private double[][] Derivatives(double[] p)
	{
		double[][] D=new double[8][p.length];
		D[0][0]=D[1][1]=1;
		switch (transformation)
		{
			case RIGID_BODY:
				D[2][2]=D[5][2]=-Math.sin(p[2]);
				D[3][2]=-Math.cos(p[2]);
				D[4][2]=Math.cos(p[2]);
				break;
			case SCALED_ROTATION:
				D[2][2]=D[5][2]=1;
				D[3][3]=-1;
				D[4][3]=1;
				break;
			case AFFINE:
			case BILINEAR:
				for (int i=2; i<p.length; i++)
					D[i][i]=1;
				break;
			default:
		}
		return D;
	}

	/** Bilinear interpolation at a point inside the image. */
	private static double Interpolate(double[] v, int w, int h, double x, double y)
	{
		// Clamping to w-2 lets x = w-1 use pixels w-2 and w-1 with fx = 1. An image one pixel wide
		// reads its single column.
		int x0=Math.min((int)x, w-2), y0=Math.min((int)y, h-2);
		if (w<2) x0=0;
		if (h<2) y0=0;
		double fx=x-x0, fy=y-y0;
		int i=y0*w+x0, dx=w<2 ? 0 : 1, dy=h<2 ? 0 : w;
		return (1-fy)*((1-fx)*v[i]+fx*v[i+dx])+fy*((1-fx)*v[i+dy]+fx*v[i+dy+dx]);
	}

	private interface Rows { void Row(int y, int thread); }

	/** Rows y, y+nbCPU, ... go to thread y%nbCPU. */
	private void Parallel(int rows, int threads, Rows task)
	{
		Thread[] workers=new Thread[threads];
		for (int k=0; k<threads; k++)
		{
			final int t=k;
			workers[k]=new Thread(() -> {
				// With 3 threads, thread 1 handles rows 1, 4, 7 and so on.
				for (int y=t; y<rows; y+=threads)
					task.Row(y, t);
			});
			workers[k].start();
		}
		try
		{
			for (Thread w : workers)
				w.join();
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored before the exception leaves.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Registration interrupted.", e);
		}
	}

	private void Parallel(int rows, java.util.function.IntConsumer task)
	{
		Parallel(rows, nbCPU, (y, k) -> task.accept(y));
	}
}
