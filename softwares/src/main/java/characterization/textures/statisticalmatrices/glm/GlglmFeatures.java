/*
 * Computes thirteen texture descriptors from the gap-length matrix filled by the parent class.
 * Each Compute overload first calls Fill for the image and directions, then ComputeFeatures reads
 * the matrix, caches its total count and column count in Sum and Width, and writes every
 * descriptor into the shared Features array. ComputeFromStack repeats this per image and averages
 * each descriptor over the images where it is not NaN. Features() returns the internal array, so a
 * later computation overwrites values a caller still holds.
 */
package characterization.textures.statisticalmatrices.glm;

import arrays.ArrayFeatures;

import java.awt.image.BufferedImage;

import processing.reducer.ColorReducer;

/**
* Grey Level Gap Length Matrix Features
*/
public class GlglmFeatures extends GrayLevelGapLengthMatrix
{
	/**
	 * Indexed in the same order as FeaturesNames.
	 */
	private final double[] Features=new double[13];
	private final String[] FeaturesNames={"SGE","LGE","GLNU","GNU","GP","LGLGE","HGLGE","SGLGLE","SGHLGE","LGLGLE","LGHGLE","VAR1","VAR2"};
	
	private double Sum=0;
	private double Width;
	
	private final ArrayFeatures AF=new ArrayFeatures();
		
	public void Compute(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx, int dy)
	{
		Fill(image,reducer,nbGrayLevel,ForbiddenValue,dx,dy);
		ComputeFeatures();
	}
	
	public void Compute(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int[] dx, int[] dy)
	{
		Fill(image,reducer,nbGrayLevel,ForbiddenValue,dx,dy);
		ComputeFeatures();
	}
	
	public void ComputeFromStack(BufferedImage[] images, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int[] dx, int[] dy, int nbCPU)
	{
		int[] nbNanF1=new int[Features.length];
		double[] F1=new double[Features.length];
		
		for(BufferedImage image : images)
		{
			Compute(image,reducer,nbGrayLevel,ForbiddenValue,dx,dy);
			
			for(int j=0;j<F1.length;j++)
			{
				if(Double.isNaN(Features[j])) nbNanF1[j]++;
				else F1[j]+=Features[j];
			}
		}
		
		// Averages only the non-NaN results: three images giving 2, NaN and 4 yield 6/(3-1)=3. If
		// every image gives NaN, this is 0/0 and stays NaN.
		for(int j=0;j<F1.length;j++)
			Features[j]=F1[j]/(images.length-nbNanF1[j]);
		
		F1=null;
		nbNanF1=null;
	}
		
	//Compute the differents statistical characterization
	private void ComputeFeatures()
	{
		// Sum divides most descriptors. A matrix with no counted gaps gives Sum 0, so those ratios
		// become 0/0, the NaN that ComputeFromStack skips.
		Sum=AF.Sum(matrix);
		// Fill allocates every row with max+1 columns, so row 0's length is the width of the whole
		// matrix.
		Width=matrix[0].length;
		
		//Short Gap Emphasis SGE
		Features[0]=SGE();
		
		//Long Gap Emphasis
		Features[1]=LGE();
		
		//Grey Level Non Uniformity
		Features[2]=GLNU();
		
		//Gap Non Uniformity
		Features[3]=GNU();
		
		//Gap Percentage
		Features[4]=GP();
		
		//Low Grey Level Gap Emphasis
		Features[5]=LGLGE();
		
		//High Grey Level Gap Emphasis
		Features[6]=HGLGE();
		
		//Short Gap Low Grey Level Emphasis
		Features[7]=SGLGLE();
		
		//Short Gap High Grey Level Emphasis
		Features[8]=SGHGLE();
		
		//Long Gap Low Grey Level Emphasis
		Features[9]=LGLGLE();
		
		//Long Gap High Grey Level Emphasis
		Features[10]=LGHGLE();
		
		//Variance - 1
		Features[11]=VAR1();
		
		//Variance - 2
		Features[12]=VAR2();
	}
	
	/**
	 * Weights column l by 1/(l+1)^2, so column 2 counts 1/9 as much as column 0.
	 */
	private double SGE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]/Math.pow(l+1,2);
		
		return val/Sum;
	}
	
	private double LGE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]*Math.pow(l+1,2);
		
		return val/Sum;
	}
	
	private double GLNU()
	{
		double val=0;
		double v;
		
		for(int n=0; n<nbGrayLevel; n++)
		{
			v=0;
			
			for(int l=0; l<Width; l++)
				v+=matrix[n][l];
			
			val+=v*v;
		}
		
		return val/Sum;
	}
	
	private double GNU()
	{
		double val=0;
		double v;
		
		for(int l=0; l<Width; l++)
		{
			v=0;
			
			for(int n=0; n<nbGrayLevel; n++)
				v+=matrix[n][l];
			
			val+=v*v;
		}
		
		return val/Sum;
	}
		
	/**
	 * Unlike the other ratios, this one divides Sum by the length-weighted count, so larger column
	 * indices lower the result.
	 */
	private double GP()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=(l+1)*matrix[n][l];
		
		return Sum/val;
	}
	
	private double LGLGE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]/Math.pow(n+1,2);
		
		return val/Sum;
	}
	
	private double HGLGE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]*Math.pow(n+1,2);
		
		return val/Sum;
	}
	
	private double SGLGLE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]/(Math.pow(n+1,2)*Math.pow(l+1,2));
		
		return val/Sum;
	}
	
	private double SGHGLE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]*Math.pow((double)(n+1)/(l+1),2);
		
		return val/Sum;
	}
	
	private double LGLGLE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]*Math.pow((double)(l+1)/(n+1),2);
		
		return val/Sum;
	}
	
	private double LGHGLE()
	{
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]*Math.pow(n+1,2)*Math.pow(l+1,2);
		
		return val/Sum;
	}
	
	/**
	 * Returns the square root of the count-weighted variance of the row index n, i.e. a standard
	 * deviation. Unlike the emphasis weights, the mean here uses n, not n+1.
	 */
	private double VAR1()
	{
		double mean=0;
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				mean+=n*matrix[n][l];
		
		mean/=Sum;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]*Math.pow(n-mean,2);
		
		return Math.sqrt(val/Sum);
	}
	
	/**
	 * Same computation as VAR1 over the column index l.
	 */
	private double VAR2()
	{
		double mean=0;
		double val=0;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				mean+=l*matrix[n][l];
		
		mean/=Sum;
		
		for(int n=0; n<nbGrayLevel; n++)
			for(int l=0; l<Width; l++)
				val+=matrix[n][l]*Math.pow(l-mean,2);
		
		return Math.sqrt(val/Sum);
	}
	
	public double[] Features()
	{
		return Features;
	}
	
	/**
	 * Out-of-range indices throw an Error rather than an exception; the valid range is 0..12.
	 */
	public double Feature(int i)
	{
		if(0<=i && i<Features.length)
			return Features[i];
		else
			throw new Error("Numero de RLM's Features incorrect : "+i+", attendu [0.."+(Features.length-1)+"].");
	}
	
	public String[] FeaturesNames()
	{
		return FeaturesNames;
	}
}
