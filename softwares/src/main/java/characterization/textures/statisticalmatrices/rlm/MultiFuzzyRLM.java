package characterization.textures.statisticalmatrices.rlm;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayNew;
import arrays.ArrayOperations;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import mathematics.functions.Function;
import mathematics.functions.LinearFunctions;

import processing.reducer.FuzzyGLR;

/**
 * Multi Fuzzy run-length matrix.
 * @see {@link characterization.ComputableFeatures ComputableFeatures}
 * @see {@link characterization.textures.statisticalmatrices.rlm.FuzzyRLM FuzzyRLM}
 */
public class MultiFuzzyRLM implements ComputableFeatures
{
	/**
	 * One FuzzyRLM is reused for every fuzzy level; its matrix is read right after each
	 * FillMatrix, before the next fill overwrites it.
	 */
	private FuzzyRLM frlm = new FuzzyRLM();
	private FuzzyGLR glr = null;
	/**
	 * Weighted sum of the fuzzy run-length matrices.
	 */
	private double[][] matrix = null;
	/**
	 * Weight of each fuzzy run-length matrix.
	 */
	private double[] Coefficients = null;
	
	private double[] Features = new double[16];
	/**
	 * Sum of all the matrix cells.
	 */
	private double Sum=0;

	/**
	 * Features names (Generic).
	 */
	private String[] FeaturesNames = {"MultiFuzzyRLM_SRE",
									  "MultiFuzzyRLM_LRE",
									  "MultiFuzzyRLM_LGRE",
									  "MultiFuzzyRLM_HGRE",
									  "MultiFuzzyRLM_SRLGE",
									  "MultiFuzzyRLM_SRHGE",
									  "MultiFuzzyRLM_LRLGE",
									  "MultiFuzzyRLM_LRHGE",
									  "MultiFuzzyRLM_GLNU",
									  "MultiFuzzyRLM_SRNU",
									  "MultiFuzzyRLM_RPC",
									  "MultiFuzzyRLM_BARYGL",
									  "MultiFuzzyRLM_BARYR",
									  "MultiFuzzyRLM_VARGL",
									  "MultiFuzzyRLM_VARR",
									  "MultiFuzzyRLM_ORIE"};
	private int mode = -1;
	private int ForbiddenValue = -1;
	/**
	 * Defaults give levels 5, 3 and 1, so three coefficients when none are set.
	 */
	private int fuzzystart = 1, fuzzyend = 5, step = 2;
	
	private final ArrayFeatures AF = new ArrayFeatures();
	
	@Override
	public synchronized void Kill()
	{
		Features = null;
		FeaturesNames = null;
		matrix = null;
		Coefficients = null;
		frlm.Kill();
		frlm = null;
		glr = null;
	}
	
	/**
	 * @see characterization.ComputableFeatures#Compute(BufferedImage, BufferedImage, int, int).
	 */
	@Override
	public void Compute(BufferedImage image,BufferedImage mask,int ForbiddenValue,int nbCPU)
	{
		// Uses the mode and fuzzy range kept from Parameters or the last call; mode starts at -1
		// until one is given.
		Compute(image, mask, mode, ForbiddenValue, fuzzystart, fuzzyend, step, nbCPU);
	}
	
	/**
	 * Mode -3 is not supported.
	 * 
	 * @param image
	 * @param mask
	 * @param mode
	 * @param ForbiddenValue
	 * @param fuzzystart
	 * @param fuzzyend
	 * @param step
	 *  When no coefficients are set, (fuzzyend-fuzzystart)/step+1 coefficients are allocated.
	 * @param nbCPU
	 */
	public void Compute(BufferedImage image,BufferedImage mask,int mode,int ForbiddenValue,int fuzzystart,int fuzzyend,int step,int nbCPU)
	{
		if( mode==FuzzyRLM.BestFuzzyTexture ) throw new IllegalArgumentException("Mode not supported (yet).");
		
		// Coefficients are allocated when absent or when their count does not match the new
		// range. With start 1, end 5, step 2 this gives 3
		// coefficients.
		if( Coefficients==null || Coefficients.length!=(fuzzyend-fuzzystart)/step+1 ) AllocCoefficients((fuzzyend-fuzzystart)/step+1);
		
		this.mode = mode;
		this.ForbiddenValue = ForbiddenValue;
		this.fuzzystart = fuzzystart;
		this.fuzzyend = fuzzyend;
		this.step = step;
		
		matrix = null;
		
		// Levels are visited from fuzzyend down, and n walks Coefficients from the last index, so
		// Coefficients[k] belongs to level fuzzystart+k*step.
		int fuzzy = fuzzyend;
		int n = Coefficients.length-1;
		
		while( fuzzystart<=fuzzy )
		{
			// A fresh reducer is built for each level with a membership function sized to that
			// level, and killed right after the fill.
			glr = new FuzzyGLR(fuzzy,8,LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy));
			
			frlm.FillMatrix(image,mask,mode,glr,ForbiddenValue,nbCPU);
			
			double[][] mat = frlm.matrix;
			
			glr.Kill();
			glr = null;
			
			// The first matrix, from fuzzyend, is cloned and weighted by its coefficient
			// Coefficients[last].
			if( matrix==null ) { matrix = ArrayNew.Clone(mat); ArrayArithmetic.Multiply(matrix, Coefficients[n], matrix); }
			else
			{
				// Matrices can have different run-length widths; the sum is widened to the larger
				// width before adding, and narrower ones only fill their leftmost columns.
				if( matrix[0].length<mat[0].length )
				{
					double[][] m = new double[matrix.length][mat[0].length];
					ArrayNew.CopyRough(matrix,m);
					matrix = m;
					m = null;
				}
					
				double c = Coefficients[n];
				
				// Rows are taken from mat, so each matrix is assumed to have no more gray-level
				// rows than the first one.
				for(int y=0;y<mat.length;y++) for(int x=0;x<mat[0].length;x++) matrix[y][x] += c*mat[y][x];
				
				mat = null;
			}
			
			fuzzy -= step;
			--n;
		}
		
		ComputeFeatures();
	}
	
	/**
	 * Sums the matrices computed with 2, 4, 8... gray levels up to the image's maximum, each spread over all the gray levels.
	 * @param image
	 * @param FixedSize
	 * @param nbSizes
	 * @param reducer
	 * @param ForbiddenValue
	 * @param function
	 * @param radius
	 * @param EightConnex
	 * @param nbCPU
	 */
	public void Compute(BufferedImage image,boolean FixedSize,int nbSizes,FuzzyGLR reducer,int ForbiddenValue,Function function,int radius,boolean EightConnex,int nbCPU)
	{
		double[][] m = null;
		int GrayLevelMax;
		switch (image.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				GrayLevelMax = 256;
				// Eight coefficients for 8-bit images: one per level count 2, 4, ..., 256. Sixteen
				// are used for 16-bit images, up to 65536 levels.
				if( Coefficients==null || Coefficients.length!=8 ) AllocCoefficients(8);
				int nbCoefs = Coefficients.length;
				if( nbCoefs!=8 ) throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): "+nbCoefs);
			}
			break;
				
			
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				GrayLevelMax = 65536;
				if( Coefficients==null || Coefficients.length!=16 ) AllocCoefficients(16);
				int nbCoefs = Coefficients.length;
				if( nbCoefs!=16 ) throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): "+nbCoefs);
			}
			break;
			
			
			default:
				throw new IllegalArgumentException("Only gray level images supported.");
		}
		
		matrix = null;
		
		int n=2,nb=0;
		// Level counts double each pass while nb advances, so nb always matches the pass: for 256
		// levels, n runs 2..256 and nb 0..7.
		while( n<=GrayLevelMax )
		{
			frlm.FillMatrix(image,reducer,n,ForbiddenValue,function,radius,nbCPU);
			
			m = frlm.matrix;
	
			if( matrix==null )
			{
				// The accumulator width is taken from the first matrix only, so later matrices
				// must not be wider.
				int Width = m[0].length;
				
				matrix = new double[GrayLevelMax][Width];
				
				ArrayOperations.Fill(matrix, 0);
			}
	
			// Each reduced gray level y is spread over step full-range rows; with 256 levels and
			// n=4, step is 64 and level 1 fills rows 64..127.
			int step = GrayLevelMax/n;
			
			for(int x=0,y,i,width=m[0].length;x<width;x++)
				for(y=0;y<n;y++)
					for(i=0;i<step;i++)
						matrix[step*y+i][x] += Coefficients[nb]*m[y][x];
			
			m = null;
			
			n <<= 1;
			++nb;
		}
		
		ComputeFeatures();
	}
	
	/**
	 * @see characterization.ComputableFeatures#Compute(DV, int)
	 */
	@Override
	public void Compute(DV dv,int nbCPU)
	{
		// Same kept state as the image overload, so Parameters or an earlier Compute should come
		// first.
		Compute(dv, mode, ForbiddenValue, fuzzystart, fuzzyend, step, nbCPU);
	}
	
	/**
	 * Mode -3 is not supported.
	 * 
	 * @param dv
	 * @param mode
	 * @param ForbiddenValue
	 * @param fuzzystart
	 * @param fuzzyend
	 * @param step
	 * @param nbCPU
	 */
	public void Compute(DV dv,int mode,int ForbiddenValue,int fuzzystart,int fuzzyend,int step,int nbCPU)
	{	
		if( mode==FuzzyRLM.BestFuzzyTexture ) throw new IllegalArgumentException("Mode not supported (yet).");
		
		double[][] mat = null;
		
		// As with images, coefficients are reallocated when their count differs from
		// (fuzzyend-fuzzystart)/step+1.
		if( Coefficients==null || Coefficients.length!=(fuzzyend-fuzzystart)/step+1 ) AllocCoefficients((fuzzyend-fuzzystart)/step+1);
		
		this.mode = mode;
		this.ForbiddenValue = ForbiddenValue;
		this.fuzzystart = fuzzystart;
		this.fuzzyend = fuzzyend;
		this.step = step;
		
		matrix = null;
		
		int fuzzy = fuzzyend;
		int n = Coefficients.length-1;
		
		while( fuzzystart<=fuzzy )
		{
			glr = new FuzzyGLR(fuzzy,8,LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy));
			
			frlm.FillMatrix(dv,mode,glr,ForbiddenValue,nbCPU);
			
			mat = frlm.matrix;
			
			glr.Kill();
			glr = null;
			
			// The first matrix, at fuzzyend, is cloned and weighted by its coefficient; later ones are
			// weighted and added.
			if( matrix==null ) { matrix = ArrayNew.Clone(mat); ArrayArithmetic.Multiply(matrix, Coefficients[n], matrix); }
			else
			{
				if( matrix[0].length<mat[0].length )
				{
					double[][] m = new double[matrix.length][mat[0].length];
					ArrayNew.CopyRough(matrix,m);
					matrix = m;
					m = null;
				}
				
				double c = Coefficients[n];
				
				for(int y=0;y<mat.length;y++) for(int x=0;x<mat[0].length;x++) matrix[y][x] += c*mat[y][x];
				
				mat = null;
			}
			
			fuzzy -= step;
			--n;
		}
		
		ComputeFeatures();
	}
	
	/**
	 * @see characterization.ComputableFeatures#ForbiddenValue.
	 */
	public int ForbiddenValue()
	{
		return ForbiddenValue;
	}
	
	/**
	 * Allocates the coefficients, all set to 1.
	 * @param size
	 */
	public void AllocCoefficients(int size)
	{
		Coefficients = new double[size];
		Arrays.fill(Coefficients,1);
	}
	
	/**
	 * @see characterization.ComputableFeatures#Parameters(Object...).
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		// Order is fuzzystart, fuzzyend, step, mode, ForbiddenValue, then a double array of
		// coefficients, which is copied so later changes by the caller do not affect this object.
		if( parameters.length!=6 ) throw new IllegalArgumentException("6 parameters required.");
		
		fuzzystart = (Integer)parameters[0];
		fuzzyend = (Integer)parameters[1];
		step = (Integer)parameters[2];
		mode = (Integer)parameters[3];
		ForbiddenValue = (Integer)parameters[4];
		Coefficients = Arrays.copyOf((double[])parameters[5], ((double[])parameters[5]).length);
	}
	
	/**
	 * Computes the sum of the matrix, then every feature.
	 */
	private void ComputeFeatures()
	{
		// Every feature divides by this Sum; an all-zero matrix yields NaN or infinite features.
		Sum=AF.Sum(matrix);
		
		Features[0] = SZE();
		Features[1] = LZE();
		Features[2] = LGZE();
		Features[3] = HGZE();
		Features[4] = SZLGE();
		Features[5] = SZHGE();
		Features[6] = LZLGE();
		Features[7] = LZHGE();
		Features[8] = GLNU();
		Features[9] = SZNU();
		Features[10] = ZPC();
		Features[11] = BARYGL();
		Features[12] = BARYS();
		// The barycentres must be computed first because the variances and the orientation take
		// them as input.
		Features[13] = VARGL(Features[11]);
		Features[14] = VARS(Features[12]);
		Features[15] = ORIE(Features[11],Features[12]);
	}
	
	/**
	 * Small Zones Emphasis.
	 * @return
	 */
	private double SZE()
	{
		double val=0;
		
		for(double[] row:matrix)
			for(int s=0;s<row.length;s++)
				if( Double.compare(row[s],0)!=0 ) val += row[s]/(s+1)/(s+1);
	
		return val/Sum;
	}
	
	/**
	 * Large Zones Emphasis.
	 * @return
	 */
	private double LZE()
	{
		double val=0;
		
		for(double[] row:matrix)
			for(int s=0;s<matrix[0].length;s++)
				if( Double.compare(row[s],0)!=0 ) val += row[s]*(s+1)*(s+1);
		
		return val/Sum;
	}

	/**
	 * Low Gray Level Emphasis.
	 * @return
	 */
	private double LGZE() 
	{
		double val=0,n2;
		
		for(int n=0;n<matrix.length;n++)
		{
			// Cast before multiplying so the square is computed in double.
			n2 = (double)(n+1)*(n+1);
			
			for(int s=0;s<matrix[0].length;s++)
				if( Double.compare(matrix[n][s],0)!=0 ) val += matrix[n][s]/n2;
		}
		
		return val/Sum;
	}
	
	/**
	 * High Gray Level Emphasis.
	 * @return
	 */
	private double HGZE()
	{
		double val=0,n2;
		
		for(int n=0;n<matrix.length;n++)
		{
			n2 = (double)(n+1)*(n+1);
			
			for(int s=0;s<matrix[0].length;s++)
				val += matrix[n][s]*n2;
		}
		
		return val/Sum;
	}
	
	/**
	 * Small Zones Low Gray Level Emphasis.
	 * @return
	 */
	private double SZLGE()
	{
		double val=0,n2;
		
		for(int n=0;n<matrix.length;n++)
		{
			n2 = (double)(n+1)*(n+1);
			
			for(int s=0;s<matrix[0].length;s++)
				if( Double.compare(matrix[n][s],0)!=0 ) val += matrix[n][s]/n2/(s+1)/(s+1);
		}
		
		return val/Sum;
	}
	
	/**
	 * Small Zones High Gray Level Emphasis.
	 * @return
	 */
	private double SZHGE()
	{
		double val=0,v;
		
		for(int n=0;n<matrix.length;n++)
			for(int s=0;s<matrix[0].length;s++)
				if( Double.compare(matrix[n][s],0)!=0 )
				{
					v = (double)(n+1)/(s+1);
					val += matrix[n][s]*v*v;
				}
		
		return val/Sum;
	}
	  
	/**
	 * Large Zones Low Gray Level Emphasis.
	 * @return
	 */
	private double LZLGE()
	{
		double val=0,v;
		
		for(int n=0;n<matrix.length;n++)
			for(int s=0;s<matrix[0].length;s++)
				if( Double.compare(matrix[n][s],0)!=0 )
				{
					v = (double)(s+1)/(n+1);
					val += matrix[n][s]*v*v;
				}
		
		return val/Sum;
	}
	
	/**
	 * Large Zones High Gray Level Emphasis.
	 * @return
	 */
	private double LZHGE() 
	{
		double val=0,n2;
		
		for(int n=0;n<matrix.length;n++)
		{
			n2 = (double)(n+1)*(n+1);
			
			for(int s=0;s<matrix[0].length;s++)
				if( Double.compare(matrix[n][s],0)!=0 ) val += matrix[n][s]*n2*(s+1)*(s+1);
		}
		
		return val/Sum;
	}
	
	/**
	 * Gray-Level Non-Uniformity.
	 * @return
	 */
	private double GLNU()
	{
		double val=0,v;
		
		for(double[] row:matrix)
		{
			v=0;
			
			for(int s=0;s<row.length;s++) v += row[s];
			
			val += v*v;
		}
		
		return val / Sum;
	}
	
	/**
	 * Size-Zone Non-Uniformity.
	 * @return
	 */
	private double SZNU()
	{
		double val=0,v;
		int s=0;
		
		for(;s<matrix[0].length;s++)
		{
			v=0;
			
			for(double[] row:matrix) v += row[s];
			
			val += v*v;
		}
		
		return val / Sum;
	}
	
	/**
	 * Zone Percentage.
	 * @return
	 */
	private double ZPC()
	{
		double val=0;
		
		// Ratio of weighted cell count to total zone pixels, inverted; only size-1 zones give 1.
		for(double[] row:matrix)
			for(int s=0;s<row.length;s++) val += (s+1)*row[s];
		
		return Sum / val;
	}
	
	/**
	 * Barycentre Gray Level.
	 * @return
	 */
	private double BARYGL() 
	{
		double mean=0;
		
		// Gray level is counted as n+1 here, matching the emphasis features.
		for(int n=0;n<matrix.length;n++) for(int s=0;s<matrix[0].length;s++) mean += (n+1)*matrix[n][s];
		
		return mean /= Sum;
	}
	
	/**
	 * Barycentre Size.
	 * @return
	 */
	private double BARYS()
	{
		double mean=0;
		
		for(double[] row:matrix) for(int s=0;s<row.length;s++) mean += (s+1)*row[s];
		
		return mean /= Sum;
	}
	
	/**
	 * Variance Gray Level.
	 * @return
	 */
	private double VARGL(double mean)
	{
		double val=0,v;
		
		for(int n=0;n<matrix.length;n++)
			for(int s=0;s<matrix[0].length;s++)
			{
				v = (n+1)-mean;
				val += matrix[n][s]*v*v;
			}
		
		return Math.sqrt(val/Sum);
	}
	
	/**
	 * Variance Size.
	 * @return
	 */
	private double VARS(double mean)
	{
		double val=0,v;
		
		for(double[] row:matrix)
			for(int s=0;s<row.length;s++)
			{
				v = (s+1)-mean;
				val += row[s]*v*v;
			}
		
		return Math.sqrt(val/Sum);
	}
	
	/**
	 * Orientation, computed from the second order moments around the barycentres.
	 * 
	 * @param bgl
	 * @param bs
	 * @return
	 */
	private double ORIE(double bgl,double bs)
	{
		double m11=0,m02=0,m20=0,m;
		
		for(int n=0;n<matrix.length;n++)
			for(int s=0;s<matrix[0].length;s++)
			{
				m = matrix[n][s];
				
				if( Double.compare(m, 0)!=0 )
				{
					m11 += (double)(n+1)*(s+1)*m;
					m02 += (double)(n+1)*(n+1)*m;
					m20 += (double)(s+1)*(s+1)*m;
				}
			}
		
		m20 /= Sum;
		m02 /= Sum;
		m11 /= Sum;
		
		double a = m20-bs*bs;
		double b = m11-bgl*bs;
		double c = m02-bgl*bgl;
		
		// When a equals c the division is infinite and atan gives pi/4; the result always lies in
		// [-pi/4, pi/4].
		return Math.atan((2*b)/(a-c))/2;
	}

	/**
	 * @see characterization.ComputableFeatures#Features().
	 */
	@Override
	public double[] Features()
	{
		return Features;
	}
	
	/**
	 * @see characterization.ComputableFeatures#Feature(int).
	 */
	@Override
	public double Feature(int i)
	{
		return Features[i];
	}

	/**
	 * @see characterization.ComputableFeatures#FeaturesNames().
	 */
	@Override
	public String[] FeaturesNames()
	{
		String[] names = new String[FeaturesNames.length];
		// glr is null after each Compute, so the names hold "null" there; clearing it here has no
		// further effect on the names.
		for(int i=0;i<FeaturesNames.length;i++) names[i] = FeaturesNames[i]+"_"+glr+"_FuzzyGLR_"+fuzzystart+"_"+fuzzyend+"_"+step;
		glr = null;
		return names;
	}
	
	/**
	 * @param Coefficients
	 */
	public void Coefficients(double[] Coefficients)
	{
		// Copied so the caller's array can change afterwards without effect here.
		this.Coefficients = Arrays.copyOf(Coefficients, Coefficients.length);
	}
	
	/**
	 * @return
	 */
	public double[] Coefficients()
	{
		// The returned array is the stored one, so changing it changes the weights used by the
		// next Compute.
		return Coefficients;
	}
}
