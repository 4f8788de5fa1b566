/*
 * Fills an inherited fuzzy run-length matrix (rows are gray levels, columns are run lengths) and
 * derives 13 texture statistics from it. Each Compute overload checks its input, calls the
 * inherited FillMatrix, and then runs ComputeFeatures. ComputeFeatures first sums the matrix into
 * Sum and then fills Features in the order of FeaturesNames. Every feature method reads matrix,
 * nbGrayLevel, Width and Sum, so Sum must be current before any of them runs. The static helper
 * applies the same formulas to a matrix supplied by the caller.
 */
package characterization.textures.statisticalmatrices.rlm;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;

import mathematics.functions.Function;

import processing.reducer.FuzzyGLR;

/**
 * Fuzzy Run-Length Matrix for Features.
 * @see {@link characterization.ComputableFeatures ComputableFeatures}.
 * @see {@link characterization.textures.statisticalmatrices.rlm.FuzzyRLM FuzzyRLM}.
 */
public class FuzzyRLMfeatures extends FuzzyRLM implements ComputableFeatures
{
	/**
	 * Holds 13 values; entry i matches FeaturesNames[i]. Every Compute overwrites it in place.
	 */
	private double[] Features = new double[13];
	/**
	 * Sum of all the matrix cells.
	 */
	private double Sum = 0;
	/**
	 * Features names (Generic).
	 */
	private String[] FeaturesNames = {"FuzzyRLM_SRE",
									 "FuzzyRLM_LRE",
									 "FuzzyRLM_GLNU",
									 "FuzzyRLM_RLNU",
									 "FuzzyRLM_RP",
									 "FuzzyRLM_LGLRE",
									 "FuzzyRLM_HGLRE",
									 "FuzzyRLM_SRLGLE",
									 "FuzzyRLM_SRHLGE",
									 "FuzzyRLM_LRLGLE",
									 "FuzzyRLM_LRHGLE",
									 "FuzzyRLM_VAR1",
									 "FuzzyRLM_VAR2"};
	
	
	/**
	 * Releases the matrix, the features and their names.
	 */
	public synchronized void Kill()
	{
		super.Kill();
		// After Kill, Features() returns null, and FeaturesNames() throws a NullPointerException
		// when it reads the length of the nulled array.
		Features = null;
		FeaturesNames = null;
	}
	
	/**
	 * @param image
	 * @param mode
	 * @param reducer
	 * @param ForbiddenValue
	 * @param nbCPU
	 */
	public void Compute(BufferedImage image,int mode,FuzzyGLR reducer,int ForbiddenValue,int nbCPU)
	{
		// Colored images are rejected before FillMatrix runs, so the matrix and features from an
		// earlier call stay unchanged.
		if( ImageTools.isColored(image) ) throw new IllegalArgumentException("Only gray level or binary images supported.");
		FillMatrix(image,null,mode,reducer,ForbiddenValue,nbCPU);	
		ComputeFeatures();
	}
	
	/**
	 * @param image
	 * @param reducer
	 * @param nbGrayLevel
	 * @param ForbiddenValue
	 * @param function
	 * @param Size
	 * @param nbCPU
	 */
	public void Compute(BufferedImage image,FuzzyGLR reducer,int nbGrayLevel,int ForbiddenValue,Function function,int Size,int nbCPU)
	{
		if( ImageTools.isColored(image) ) throw new IllegalArgumentException("Only gray level or binary images supported.");
		FillMatrix(image,reducer,nbGrayLevel,ForbiddenValue,function,Size,nbCPU);
		ComputeFeatures();
	}
	
	/**
	 * @see FuzzyRLM#FillMatrix(BufferedImage, BufferedImage, int, FuzzyGLR, int, int).
	 * 
	 *@param image BufferedImage from which the the matrix will be computed.
	 *@param mask BufferedImage used as a mask.
	 */
	@Override
	public void Compute(BufferedImage image,BufferedImage mask,int ForbiddenValue,int nbCPU)
	{
		// This overload reuses the mode and reducer left in inherited fields, so an earlier call
		// must have set them, and the reducer must be a FuzzyGLR.
		if( reducer==null ) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
		if( !(reducer instanceof FuzzyGLR) ) throw new IllegalArgumentException("The last color reducer used or given in parameter is null or FuzzyGLR");
		FillMatrix(image,mask,mode,reducer,ForbiddenValue,nbCPU);
		ComputeFeatures();
	}
	
	/**
	 * @see FuzzyRLM#FillMatrix(DV, int, FuzzyGLR, int, int)
	 * 
	 * @param dv
	 * @param mode
	 * @param reducer
	 * @param ForbiddenValue
	 * @param nbCPU
	 */
	public void Compute(DV dv,int mode,FuzzyGLR reducer,int ForbiddenValue,int nbCPU)
	{
		FillMatrix(dv,mode,reducer,ForbiddenValue,nbCPU);
		ComputeFeatures();
	}
	
	/**
	 * @see characterization.textures.statisticalmatrices.rlm.FuzzyRLM#FillMatrix(DV, int, FuzzyGLR, int, int).
	 */
	@Override
	public void Compute(DV dv,int nbCPU)
	{
		if( reducer==null ) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
		if( !(reducer instanceof FuzzyGLR) ) throw new IllegalArgumentException("The last color reducer used or given in parameter is null or FuzzyGLR");
		// Unlike the image overload, this one uses the stored ForbiddenValue field rather than a
		// parameter.
		FillMatrix(dv,mode,reducer,ForbiddenValue,nbCPU);
		ComputeFeatures();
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
		// Sum is reset so that a second Compute does not add to the previous total. For an
		// all-zero matrix, Sum is 0 and every feature comes out NaN.
		Sum = 0;
		for(int y=0;y<nbGrayLevel;y++)
		 	for(int x=0;x<Width;x++)
		 		Sum += matrix[y][x];
		
		Features[0] = SRE();
		Features[1] = LRE();
		Features[2] = GLNU();
		Features[3] = RLNU();
		Features[4] = RP();
		Features[5] = LGLRE();
		Features[6] = HGLRE();
		Features[7] = SRLGLE();
		Features[8] = SRHGLE();
		Features[9] = LRLGLE();
		Features[10] = LRHGLE();
		Features[11] = VAR1();
		Features[12] = VAR2();
	}
	
	/**
	 * The features of a run-length matrix (rows: gray levels, columns: run lengths), in the order
	 * of FeaturesNames, written into Features.
	 */
	static void ComputeFeatures(double[][] matrix,int nbGrayLevel,int Width,double[] Features)
	{
		// A throwaway instance lends its formulas; because Features is aliased, results land
		// directly in the caller's array, which needs at least 13 slots.
		FuzzyRLMfeatures formulas = new FuzzyRLMfeatures();
		formulas.matrix = matrix;
		formulas.nbGrayLevel = nbGrayLevel;
		formulas.Width = Width;
		formulas.Features = Features;
		formulas.ComputeFeatures();
	}
	
	private double SRE()
	{
		double val=0;
		// Column l counts runs of length l+1. For example, a lone cell matrix[0][1]=4 gives val
		// 4/4=1 and Sum 4, so SRE is 0.25.
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]/Math.pow(l+1,2);
		return val / Sum;
	}
	
	private double LRE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(l+1,2);
		return val / Sum;
	}
	
	private double GLNU()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++)
		{
			double v=0;
			for(int l=0;l<Width;l++) v += matrix[n][l];
			val += v*v;
		}
		return val / Sum;
	}
	
	private double RLNU()
	{
		double val=0;
		for(int l=0;l<Width;l++)
		{
			double v=0;
			for(int n=0;n<nbGrayLevel;n++) v += matrix[n][l];
			val += v*v;
		}
		return val / Sum;
	}
	
	private double RP()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += (l+1)*matrix[n][l];
		// Here Sum is the numerator. Two runs of length 1 and one run of length 3 give Sum 3 and
		// val 2+3=5, so RP is 0.6.
		return Sum / val;
	}
	
	private double LGLRE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]/Math.pow(n+1,2);
		return val / Sum;
	}
	
	private double HGLRE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(n+1,2);
		return val / Sum;
	}
	
	private double SRLGLE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]/(Math.pow(n+1,2)*Math.pow(l+1,2));
		return val / Sum;
	}
	
	private double SRHGLE()
	{
		double val=0;
		// The cast to double avoids integer division: n=0 and l=1 give (1/2)²=0.25 rather than 0.
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(((double)(n+1)/(l+1)),2);
		return val / Sum;
	}
	
	private double LRLGLE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(((double)(l+1)/(n+1)),2);
		return val / Sum;
	}
	
	private double LRHGLE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(n+1,2)*Math.pow(l+1,2);
		return val / Sum;
	}
	
	/**
	 * The mean uses the 0-based gray index n, unlike the emphasis features, which use n+1. The
	 * value returned is a standard deviation: equal weight at n=0 and n=2 gives a mean of 1,
	 * val/Sum of 1, and a result of 1.
	 */
	private double VAR1()
	{
		double mean=0,val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) mean += n*matrix[n][l];
		mean /= Sum;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(n-mean,2);
		return Math.sqrt(val/Sum);
	}
	
	/**
	 * This is the same computation over the 0-based run column l.
	 */
	private double VAR2()
	{
		double mean=0,val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) mean += l*matrix[n][l];
		mean /= Sum;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(l-mean, 2);
		return Math.sqrt(val/Sum);
	}
	
	public double[] Features(){return Features;}
	
	public double Feature(int i){return Features[i];}
	
	public String[] FeaturesNames()
	{
		// Each name takes the form base_ReducerClass_Bins. Because reducer must be non-null here,
		// this should be called after a Compute that set it.
		String glr = reducer.getClass().getSimpleName();
		String[] names = new String[FeaturesNames.length];
		for(int i=0;i<FeaturesNames.length;i++) names[i] = FeaturesNames[i]+"_"+glr+"_"+reducer.Bins();
		glr = null;
		return names;
	}
}
