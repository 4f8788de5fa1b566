package characterization.textures;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Computes seven features in two passes over the pixels; only the BufferedImage Extract works,
 * every Compute and Parameters entry throws.
 */
public class BasicTexturalFeatures2 implements ComputableFeatures {

	//CLASS VARIABLES
	/** The Average gray level in the roi (differents from 0 in case of mask).			 */
	protected double Average		= 0;
	/** The sum of all gray levels in the ROI (differents from 0 in case of mask).		 */
	protected double Sum 		= 0;
	/** Number of pixels in the ROI (differents from 0 or Forbidden Value in case of mask). */
	protected int Size 			= 0;
	/** The gray levels' variance of the ROI (differents from 0 in case of mask).		 */
	protected double Variance 	= 0;
	/** The standard deviation of the ROI	 */
	protected double StandardDeviation = 0;
	/** The Kurtosis of the ROI (differents from 0 in case of mask).						 */
	protected double Kurtosis 	= 0;
	/** The Skewness of the ROI (differents from 0 in case of mask).					 */
	protected double Skewness 	= 0;
	/** Ratio between the ROI the matrix								 				 */
	protected double Ratio 		= 0;
	
	//CLASS VARIABLES
	/** Features' vector. */
	private double [] Features = new double[7];
	/** Features' name vector. */
	private String [] FeaturesNames = {"Size","Sum","Average","Variance","Kurtosis","Skewness","Ratio"};

	
	/** Extract(BufferedImage source, BufferedImage mask, int ForbidenValue)
	 * The official extraction of the BasicTexturalFeatures.
	 * @param source The image.
	 * @param mask The mask; only pixels greater than 0 and different from the forbidden value are part of the ROI.
	 * @param ForbidenValue Forbidden value in <b>mask</b> and <b>source</b>.
	 * */
	public void Extract(BufferedImage source, BufferedImage mask, int ForbidenValue){
		if(ImageTools.isColored(source)) throw new IllegalArgumentException("Gray level or binary image required.");
		// The mask is required here: a null mask fails with a NullPointerException on this check.
		if(source.getHeight() != mask.getHeight() || source.getWidth() != mask.getWidth()) throw new IllegalArgumentException("Images source and mask have different dimensions.");
		
		int surfacemask =0;
		//This is the width of the image
		int width = source.getWidth();
		
		//This is the height of the image
		int height = source.getHeight();
		
		
		// Cleaning of the former values 
		
		this.Skewness=0.0;
		// Sums are reset because the accumulators are fields and a second call would otherwise add
		// to the previous totals.
		this.Kurtosis=0.0;
		this.Variance=0.0;
		this.Sum=0.0;
		
		WritableRaster wr = source.getRaster(); //Extraction of the WritableRaster
		WritableRaster wrm = mask.getRaster();
		
		this.Size = 0;
		//First loop, used for :
		// * SUM
		// * SIZE
		
		for (int y=0 ; y<height ; y++){
			for (int x=0; x<width ; x++){
				// A pixel is in the mask surface when its mask sample is positive and not the
				// forbidden value; surfacemask counts these even when the source pixel is
				// forbidden.
				if(wrm.getSample(x, y, 0) != ForbidenValue && wrm.getSample(x, y, 0) >0){
					surfacemask ++;
					if(wr.getSample(x, y, 0) != ForbidenValue){//We only take the non Forbidden values into consideration
						//Summation of all the values found in the ROI.
						//Here, no doubt on the source image we've got a sample (ie one channel only)
						this.Sum = this.Sum + wr.getSample(x, y, 0);				
						//Update the size with the ROI
						this.Size++;
					}
				}
			}
		}
		
		// Computation of the average
		this.Average=this.Sum/this.Size;
		
		//Second Loop, used for :
		// * Variance
		// * Skewness
		// * Kurtosis
			
		for (int y=0 ; y<height ; y++){
			for (int x=0; x<width ; x++){
				// Same condition as the first pass, so the moments cover exactly the Size pixels
				// that fed the average.
				if(wrm.getSample(x, y, 0) != ForbidenValue && wrm.getSample(x, y, 0) >0 && wr.getSample(x, y, 0) != ForbidenValue){
					Variance+= Math.pow(wr.getSampleDouble(x, y, 0) - this.Average, 2);
					Skewness+= Math.pow(wr.getSampleDouble(x, y, 0) - this.Average, 3);
					Kurtosis+= Math.pow(wr.getSampleDouble(x, y, 0) - this.Average, 4);
				}
			}
		}
		
		//Algebraic transformation for the values of the moments
		
		Features[0] = this.Size;
		Features[1] = this.Sum;
		Features[2] = this.Average;
		// The moments are central sums divided by Size, not normalized by powers of the standard
		// deviation; StandardDeviation is never filled.
		Features[3] = this.Variance/this.Size;
		Features[4] = this.Kurtosis/this.Size;
		Features[5] = this.Skewness/this.Size;
		// Fraction of the mask surface whose source pixels are not forbidden, e.g. 80 usable
		// pixels in a 100 pixel mask gives 0.8.
		Features[6] = (double)this.Size/(double)surfacemask;
		wr = null;
		wrm = null;
	}//end Extract
		
	@Override
	public double[] Features() 		{ return Features; }
	@Override
	public double Feature(int i) 	{ return Features[i]; }
	@Override
	public String[] FeaturesNames() { return FeaturesNames; }

	/** Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU). */
	@Override
	public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
		throw new Error("Method not yet implemented.");
	}

	@Override
	public void Compute(DV dv, int nbCPU) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void Parameters(Object... parameters){
		throw new Error("Method not implemented (yet).");
	}

	@Override
	public synchronized void Kill(){
		this.Features = null;
		this.FeaturesNames = null;		
	}
	
}
