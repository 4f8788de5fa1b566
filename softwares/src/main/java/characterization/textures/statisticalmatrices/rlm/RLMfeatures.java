package characterization.textures.statisticalmatrices.rlm;

import characterization.PreComputable;

import dv.DV;

import java.awt.image.BufferedImage;

import processing.reducer.ColorReducer;

/**
 * Run-Length Matrix for Features.
 * @see {@link characterization.ComputableFeatures ComputableFeatures}.
 * @see {@link characterization.textures.statisticalmatrices.rlm.RunLengthMatrix RunLengthMatrix}.
 */
public class RLMfeatures extends RunLengthMatrix implements PreComputable
{
	/**
	 * One value per entry of FeaturesNames, filled in the same order by ComputeFeatures.
	 */
	private double[] Features = new double[13];
	/**
	 * Features names (Generic).
	 */
	private String[] FeaturesNames = {"RLM_SRE",
									 "RLM_LRE",
									 "RLM_GLNU",
									 "RLM_RLNU",
									 "RLM_RP",
									 "RLM_LGLRE",
									 "RLM_HGLRE",
									 "RLM_SRLGLE",
									 "RLM_SRHGLE",
									 "RLM_LRLGLE",
									 "RLM_LRHGLE",
									 "RLM_VAR1",
									 "RLM_VAR2"};
	/**
	 * Whole image reduced by PreCompute, read by FastCompute.
	 */
	private BufferedImage precomputed = null;


	/**
	 * Releases the matrix, the features and their names.
	 */
	@Override
	public synchronized void Kill()
	{
		// The parent releases the matrix, the directions and the reducer.
		super.Kill();
		precomputed = null;
		Features = null;
		FeaturesNames = null;
	}

	/**
	 * @see RunLengthMatrix#FillMatrix(BufferedImage, BufferedImage, int, ColorReducer, int, int).
	 */
	public void Compute(BufferedImage image,BufferedImage mask,int nbGrayLevel,ColorReducer reducer,int ForbiddenValue,int nbCPU)
	{
		// The reducer and the forbidden value are kept for the names and for the short overloads.
		this.reducer = reducer;
		this.ForbiddenValue = ForbiddenValue;
		// FillMatrix replaces nbGrayLevel with the actual row count, which ComputeFeatures then
		// reads. With a fuzzy reducer that count is 256 or 65536.
		FillMatrix(image,mask,nbGrayLevel,reducer,ForbiddenValue,nbCPU);
		ComputeFeatures();
	}

	/**
	 * Uses the number of gray levels and the reducer given to Parameters.
	 */
	@Override
	public void Compute(BufferedImage image,BufferedImage mask,int ForbiddenValue,int nbCPU)
	{
		if( reducer==null ) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
		// nbGrayLevel is the value from Parameters, or the row count left by the previous fill.
		Compute(image,mask,nbGrayLevel,reducer,ForbiddenValue,nbCPU);
	}

	/**
	 * @see RunLengthMatrix#FillMatrix(DV, int, ColorReducer, int, int).
	 */
	@Override
	public void Compute(DV dv,int nbCPU)
	{
		if( reducer==null ) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
		// The forbidden value used here is the one from Parameters or from the last six-argument
		// Compute.
		FillMatrix(dv,nbGrayLevel,reducer,ForbiddenValue,nbCPU);
		ComputeFeatures();
	}

	@Override
	public int ForbiddenValue()
	{
		return ForbiddenValue;
	}

	/**
	 * Reduces the whole image once; FastCompute then reads windows of it.
	 */
	@Override
	public void PreCompute(BufferedImage image,int nbCPU)
	{
		if( reducer==null ) throw new Error("Parameters must be set before the call to this method.");
		// The whole image is reduced once with the non-fuzzy form of Reduce, using nbGrayLevel
		// from Parameters.
		precomputed = reducer.Reduce(image,nbGrayLevel,ForbiddenValue);
	}

	/**
	 * Runs of the window [startx..endx]x[starty..endy] (inclusive) of the reduced image: they are
	 * cut at the window's edges.
	 */
	@Override
	public void FastCompute(int startx,int starty,int endx,int endy)
	{
		if( precomputed==null ) throw new Error("Method PreCompute must be called before this one.");
		// getSubimage shares data with precomputed, and its bounds must lie inside it. Window x
		// 10..19 becomes a 10-pixel-wide image scanned over x 0..9, so runs stop at the window's
		// edges.
		FillMatrix(precomputed.getSubimage(startx,starty,endx-startx+1,endy-starty+1),0,0,endx-startx,endy-starty,1);
		ComputeFeatures();
	}

	/**
	 * The run-length features share their formulas with the fuzzy matrix.
	 */
	private void ComputeFeatures()
	{
		// The Features array is filled in place.
		FuzzyRLMfeatures.ComputeFeatures(matrix,nbGrayLevel,Width,Features);
	}

	@Override
	public double[] Features(){return Features;}

	@Override
	public double Feature(int i){return Features[i];}

	/**
	 * Names carry the reducer's ID once a reducer is known; before that (right after the
	 * construction) the generic names are returned.
	 */
	@Override
	public String[] FeaturesNames()
	{
		// A copy is returned so callers cannot change the generic names.
		if( reducer==null ) return FeaturesNames.clone();
		String glrid = reducer.ID();
		String[] names = new String[FeaturesNames.length];
		for(int i=0;i<FeaturesNames.length;i++) names[i] = FeaturesNames[i]+"_"+glrid;
		return names;
	}
}
