package characterization.textures.statisticalmatrices.rlm;

import arrays.ArrayOperations;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import processing.reducer.ColorReducer;

/**
 * Multi run-length matrix: weighted sum of the run-length matrices computed at 2, 4, 8... gray
 * levels, each reduced level spread over all the gray levels of the image.
 * @see {@link characterization.ComputableFeatures ComputableFeatures}
 * @see {@link characterization.textures.statisticalmatrices.rlm.RunLengthMatrix RunLengthMatrix}
 */
public class MultiRLM implements ComputableFeatures
{
	/**
	 * One instance is reused for every resolution. Each matrix is read through getMatrix right
	 * after its FillMatrix call, before the next call replaces it.
	 */
	private RunLengthMatrix rlm = new RunLengthMatrix();
	private int GrayLevelMax = -1;
	private int Width = -1;
	/**
	 * Weighted sum of the run-length matrices.
	 */
	private double[][] matrix = null;
	/**
	 * Weight of each gray-level resolution: 8 for byte data, 16 for short data.
	 */
	private double[] Coefficients = null;

	/**
	 * One value per entry of FeaturesNames, in the order ComputeFeatures fills them.
	 */
	private double[] Features = new double[16];
	/**
	 * Sum of all the matrix cells.
	 */
	private double Sum = 0;

	/**
	 * Features names (Generic).
	 */
	private String[] FeaturesNames = {"MultiRLM_SRE",
									  "MultiRLM_LRE",
									  "MultiRLM_LGRE",
									  "MultiRLM_HGRE",
									  "MultiRLM_SRLGE",
									  "MultiRLM_SRHGE",
									  "MultiRLM_LRLGE",
									  "MultiRLM_LRHGE",
									  "MultiRLM_GLNU",
									  "MultiRLM_RLNU",
									  "MultiRLM_RPC",
									  "MultiRLM_BARYGL",
									  "MultiRLM_BARYR",
									  "MultiRLM_VARGL",
									  "MultiRLM_VARR",
									  "MultiRLM_ORIE"};

	private ColorReducer reducer = null;
	private int ForbiddenValue = -1;

	@Override
	public synchronized void Kill()
	{
		rlm.Kill();
		rlm = null;
		matrix = null;
		Coefficients = null;
		Features = null;
		FeaturesNames = null;
		reducer = null;
	}

	/**
	 * Sums the run-length matrices computed with 2, 4, 8... gray levels up to the image's maximum.
	 * @param image
	 * @param mask
	 * @param reducer
	 * @param ForbiddenValue
	 * @param nbCPU
	 */
	public void Compute(BufferedImage image,BufferedImage mask,ColorReducer reducer,int ForbiddenValue,int nbCPU)
	{
		// GrayLevelMax is both the row count of the summed matrix and the last resolution. The
		// loop below runs 8 passes (2..256) for byte images and 16 passes (2..65536) for ushort
		// images.
		switch( image.getType() )
		{
			case BufferedImage.TYPE_BYTE_GRAY: GrayLevelMax = 256; break;
			case BufferedImage.TYPE_USHORT_GRAY: GrayLevelMax = 65536; break;
			default: throw new IllegalArgumentException("Only gray level images supported.");
		}
		this.reducer = reducer;
		this.ForbiddenValue = ForbiddenValue;
		// This must come after GrayLevelMax is set, because the number of weights depends on it.
		CheckCoefficients();

		// Reset so that Add allocates a fresh matrix at the first resolution instead of adding
		// onto the previous image's sums.
		matrix = null;
		// n doubles on each pass while nb counts passes. For 256 levels, n=2,4,...,256 uses
		// Coefficients[0..7].
		for(int n=2,nb=0;n<=GrayLevelMax;n<<=1,nb++)
		{
			rlm.FillMatrix(image,mask,n,reducer,ForbiddenValue,nbCPU);
			Add(rlm.getMatrix(),n,Coefficients[nb]);
		}

		ComputeFeatures();
	}

	/**
	 * Uses the reducer given to Parameters.
	 */
	@Override
	public void Compute(BufferedImage image,BufferedImage mask,int ForbiddenValue,int nbCPU)
	{
		// The reducer comes from Parameters or from an earlier call of the five-argument Compute,
		// which stores it.
		if( reducer==null ) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
		Compute(image,mask,reducer,ForbiddenValue,nbCPU);
	}

	/**
	 * 3D version: sums the 3D run-length matrices computed with 2, 4, 8... gray levels.
	 * @param dv
	 * @param reducer
	 * @param ForbiddenValue
	 * @param nbCPU
	 */
	public void Compute(DV dv,ColorReducer reducer,int ForbiddenValue,int nbCPU)
	{
		switch( dv.Type )
		{
			case DV.TYPE_BYTE_GRAY: GrayLevelMax = 256; break;
			case DV.TYPE_SHORT_GRAY: GrayLevelMax = 65536; break;
			default: throw new IllegalArgumentException("Only gray level DV supported.");
		}
		this.reducer = reducer;
		this.ForbiddenValue = ForbiddenValue;
		CheckCoefficients();

		matrix = null;
		for(int n=2,nb=0;n<=GrayLevelMax;n<<=1,nb++)
		{
			rlm.FillMatrix(dv,n,reducer,ForbiddenValue,nbCPU);
			Add(rlm.getMatrix(),n,Coefficients[nb]);
		}

		ComputeFeatures();
	}

	/**
	 * Uses the reducer and the forbidden value given to Parameters.
	 */
	@Override
	public void Compute(DV dv,int nbCPU)
	{
		if( reducer==null ) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
		Compute(dv,reducer,ForbiddenValue,nbCPU);
	}

	/**
	 * Adds the matrix m of n gray levels: each of its rows is spread over GrayLevelMax/n rows of
	 * the full matrix, weighted by c. The full matrix is widened when m has longer runs.
	 */
	private void Add(double[][] m,int n,double c)
	{
		if( matrix==null )
		{
			// The first matrix sets the starting width. Later resolutions can have longer trimmed
			// runs and widen it below.
			Width = m[0].length;
			matrix = new double[GrayLevelMax][Width];
			ArrayOperations.Fill(matrix,0D);
		}
		else if( Width<m[0].length )
		{
			Width = m[0].length;
			// Arrays.copyOf pads the new columns with zeros, so the sums already added are kept.
			for(int y=0;y<GrayLevelMax;y++) matrix[y] = Arrays.copyOf(matrix[y],Width);
		}

		// For 8-bit data, n=2 gives step=128: level 1 fills rows 0..127 and level 2 rows 128..255.
		int step = GrayLevelMax/n;
		// m must have n rows. Row y is copied into step rows of the full matrix, and the last pass
		// (n equal to GrayLevelMax) has step 1.
		for(int y=0;y<n;y++)
			for(int x=0;x<m[0].length;x++)
				for(int i=0;i<step;i++)
					matrix[step*y+i][x] += c*m[y][x];
	}

	/**
	 * Gaussian weights centred on the middle resolution and summing to 1, unless weights of the
	 * right count were given through Coefficients(double[]).
	 */
	private void CheckCoefficients()
	{
		// GrayLevelMax is a power of two, so this gives its exponent: 256 gives 8 and 65536 gives
		// 16. That is one weight per resolution from 2 up to GrayLevelMax.
		int size = Integer.numberOfTrailingZeros(GrayLevelMax);
		// Weights given through Coefficients(double[]) are kept only when their count matches.
		// They are used as given, without being normalized.
		if( Coefficients!=null && Coefficients.length==size ) return;

		// For 8 weights, middle is 3.5. Before normalizing, x=0 gets exp(-12.25/8)≈0.216, and x=3
		// and x=4 both get exp(-0.25/8)≈0.969.
		double middle = (size-1)/2., sigma = 2, sum = 0;
		Coefficients = new double[size];
		for(int x=0;x<size;x++)
		{
			Coefficients[x] = Math.exp(-Math.pow(middle-x,2)/(2*sigma*sigma));
			sum += Coefficients[x];
		}
		for(int x=0;x<size;x++) Coefficients[x] /= sum;
	}

	/**
	 * Paramètres pour construire les features.
	 * parameters[0] est le réducteur
	 * parameters[1] est la valeur interdite
	 * @param parameters
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		if( parameters.length!=2 ) throw new IllegalArgumentException("2 parameters required.");
		reducer = (ColorReducer)parameters[0];
		// A value that is not an Integer throws ClassCastException, and a null throws
		// NullPointerException on unboxing.
		ForbiddenValue = (Integer)parameters[1];
	}

	@Override
	public int ForbiddenValue()
	{
		return ForbiddenValue;
	}

	/**
	 * Computes the sum of the matrix, then every feature.
	 */
	private void ComputeFeatures()
	{
		Sum = 0;
		// Sum divides most features. A matrix with no runs gives Sum 0, and the features become
		// NaN or infinite.
		for(double[] row:matrix) for(double v:row) Sum += v;

		double sre=0,lre=0,lgre=0,hgre=0,srlge=0,srhge=0,lrlge=0,lrhge=0,glnu=0,rlnu=0,pixels=0,barygl=0;
		for(int n=0;n<GrayLevelMax;n++)
		{
			// Row n and column s stand for gray level n+1 and run length s+1. The products are
			// taken in double because 65536*65536 would overflow an int.
			double n2 = (double)(n+1)*(n+1), v = 0;
			for(int s=0;s<Width;s++)
			{
				double m = matrix[n][s], s2 = (double)(s+1)*(s+1);
				v += m;
				sre += m/s2;
				lre += m*s2;
				lgre += m/n2;
				hgre += m*n2;
				srlge += m/n2/s2;
				srhge += m*n2/s2;
				lrlge += m*s2/n2;
				lrhge += m*n2*s2;
				// Each run is weighted by its length, so pixels totals the weighted number of
				// pixels covered by runs.
				pixels += (s+1)*m;
				barygl += (n+1)*m;
			}
			glnu += v*v;
		}
		for(int s=0;s<Width;s++)
		{
			double v = 0;
			for(int n=0;n<GrayLevelMax;n++) v += matrix[n][s];
			rlnu += v*v;
		}

		Features[0] = sre/Sum;
		Features[1] = lre/Sum;
		Features[2] = lgre/Sum;
		Features[3] = hgre/Sum;
		Features[4] = srlge/Sum;
		Features[5] = srhge/Sum;
		Features[6] = lrlge/Sum;
		Features[7] = lrhge/Sum;
		Features[8] = glnu/Sum;
		Features[9] = rlnu/Sum;
		// Features[10] and Features[12] are reciprocals of each other.
		Features[10] = Sum/pixels;
		Features[11] = barygl/Sum;
		Features[12] = pixels/Sum;
		// The barycentres must be stored before these three calls, which use them as means.
		Features[13] = VARGL(Features[11]);
		Features[14] = VARR(Features[12]);
		Features[15] = ORIE(Features[11],Features[12]);
	}

	/**
	 * Variance Gray Level, with the conventions of MultiFuzzyRLM.
	 */
	private double VARGL(double mean)
	{
		double val=0,v;
		for(int n=0;n<GrayLevelMax;n++)
			for(int s=0;s<Width;s++)
			{
				v = (n+1)-mean;
				val += matrix[n][s]*v*v;
			}
		// The square root is taken, so the value is a weighted standard deviation.
		return Math.sqrt(val/Sum);
	}

	/**
	 * Variance Run length, with the conventions of MultiFuzzyRLM.
	 */
	private double VARR(double mean)
	{
		double val=0,v;
		for(int n=0;n<GrayLevelMax;n++)
			for(int s=0;s<Width;s++)
			{
				v = (s+1)-mean;
				val += matrix[n][s]*v*v;
			}
		return Math.sqrt(val/Sum);
	}

	/**
	 * Orientation, computed from the second order moments around the barycentres.
	 */
	private double ORIE(double bgl,double bs)
	{
		double m11=0,m02=0,m20=0,m;
		for(int n=0;n<GrayLevelMax;n++)
			for(int s=0;s<Width;s++)
			{
				m = matrix[n][s];
				m11 += (double)(n+1)*(s+1)*m;
				m02 += (double)(n+1)*(n+1)*m;
				m20 += (double)(s+1)*(s+1)*m;
			}
		double a = m20/Sum-bs*bs;
		double b = m11/Sum-bgl*bs;
		double c = m02/Sum-bgl*bgl;
		// The result lies in [-π/4, π/4]. When a equals c, the quotient is infinite and gives
		// ±π/4, and when b is also 0 the result is NaN.
		return Math.atan((2*b)/(a-c))/2;
	}

	@Override
	public double[] Features()
	{
		// This is the internal array: each Compute overwrites its values.
		return Features;
	}

	@Override
	public double Feature(int i)
	{
		return Features[i];
	}

	@Override
	public String[] FeaturesNames()
	{
		// A reducer must have been set by Parameters or Compute first. Names end with the
		// reducer's simple class name.
		String glr = reducer.getClass().getSimpleName();
		String[] names = new String[FeaturesNames.length];
		for(int i=0;i<FeaturesNames.length;i++) names[i] = FeaturesNames[i]+"_"+glr;
		return names;
	}

	/**
	 * Weights of the gray-level resolutions (copied), one per resolution.
	 * @param Coefficients
	 */
	public void Coefficients(double[] Coefficients)
	{
		// The copy keeps later changes to the caller's array out of the weights.
		this.Coefficients = Arrays.copyOf(Coefficients, Coefficients.length);
	}

	public double[] Coefficients()
	{
		// This is the internal array. It stays null until a Compute or the setter has run.
		return Coefficients;
	}
}
