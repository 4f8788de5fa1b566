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
	 * Sum of all the matrix cells.
	 */
	private double Sum = 0;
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
		Compute(image,mask,nbGrayLevel,reducer,ForbiddenValue,nbCPU);
	}

	/**
	 * @see RunLengthMatrix#FillMatrix(DV, int, ColorReducer, int, int).
	 */
	@Override
	public void Compute(DV dv,int nbCPU)
	{
		if( reducer==null ) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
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
		FillMatrix(precomputed.getSubimage(startx,starty,endx-startx+1,endy-starty+1),0,0,endx-startx,endy-starty,1);
		ComputeFeatures();
	}

	/**
	 * Computes the sum of the matrix, then every feature.
	 */
	private void ComputeFeatures()
	{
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

	/** Short Run Emphasis: column l holds runs of length l+1. */
	private double SRE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]/Math.pow(l+1,2);
		return val / Sum;
	}

	/** Long Run Emphasis. */
	private double LRE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(l+1,2);
		return val / Sum;
	}

	/** Gray-Level Non-Uniformity. */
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

	/** Run-Length Non-Uniformity. */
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

	/** Run Percentage: runs over run pixels. */
	private double RP()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += (l+1)*matrix[n][l];
		return Sum / val;
	}

	/** Low Gray-Level Run Emphasis: row n holds gray level n+1. */
	private double LGLRE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]/Math.pow(n+1,2);
		return val / Sum;
	}

	/** High Gray-Level Run Emphasis. */
	private double HGLRE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(n+1,2);
		return val / Sum;
	}

	/** Short Run Low Gray-Level Emphasis. */
	private double SRLGLE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]/(Math.pow(n+1,2)*Math.pow(l+1,2));
		return val / Sum;
	}

	/** Short Run High Gray-Level Emphasis. */
	private double SRHGLE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(((double)(n+1)/(l+1)),2);
		return val / Sum;
	}

	/** Long Run Low Gray-Level Emphasis. */
	private double LRLGLE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(((double)(l+1)/(n+1)),2);
		return val / Sum;
	}

	/** Long Run High Gray-Level Emphasis. */
	private double LRHGLE()
	{
		double val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += matrix[n][l]*Math.pow(n+1,2)*Math.pow(l+1,2);
		return val / Sum;
	}

	/** Gray-level variance, with the conventions of FuzzyRLMfeatures. */
	private double VAR1()
	{
		double mean=0,val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) mean += n*matrix[n][l];
		mean /= Sum;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += Math.pow(n*matrix[n][l]-mean,2);
		return Math.sqrt(val/Sum);
	}

	/** Run-length variance, with the conventions of FuzzyRLMfeatures. */
	private double VAR2()
	{
		double mean=0,val=0;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) mean += l*matrix[n][l];
		mean /= Sum;
		for(int n=0;n<nbGrayLevel;n++) for(int l=0;l<Width;l++) val += Math.pow(l*matrix[n][l]-mean, 2);
		return Math.sqrt(val/Sum);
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
		if( reducer==null ) return FeaturesNames.clone();
		String glrid = reducer.ID();
		String[] names = new String[FeaturesNames.length];
		for(int i=0;i<FeaturesNames.length;i++) names[i] = FeaturesNames[i]+"_"+glrid;
		return names;
	}
}
