package characterization.textures;

import characterization.ComputableFeatures;

import dv.DV;
import dv.DvFeatures;

import images.ImageComparator;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;

/** Aim of this class : Compute the Basic Texture Features for an Image. Those features are : size, sum, average level, variance, kurtosis and skewness.
 *  Only one channel is supported for now. 
 *  
 */
public class BasicTexturalFeatures implements ComputableFeatures{
	
	/** Features' vector. */
	private double[] Features = new double[6];
	
	/** Features' name vector. */
	private String[] FeaturesNames = {"BTF_Size", "BTF_Sum", "BTF_Average", "BTF_Variance", "BTF_Kurtosis", "BTF_Skewness"};

	/** Forbidden Value.*/
	private int ForbiddenValue = -1;
	
	/** Specialized class to compute moments for DvObjects. */
	private final DvFeatures DF = new DvFeatures();
	
	/** Specialized class to compute moments for BufferedImages. */
	private final ImageFeatures IF = new ImageFeatures();
	
	//METHODS
	/** Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) */
	@Override
	public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) { Extract(image, mask, ForbiddenValue); }

	/** Extract basic textural features.
	 * @param source The original image from which we want to extract the textural features.
	 * @param mask The mask associated.
	 * @param ForbiddenValue Forbidden Value in <b>mask</b> and <b>source</b>. */
	public void Extract(BufferedImage source, BufferedImage mask, int ForbiddenValue) {
		// A colored source is rejected before any work, so the feature vector keeps the values of
		// the previous call.
		if(ImageTools.isColored(source)) throw new IllegalArgumentException("Gray level or binary image required.");
		
		BufferedImage result = null;
		
		//If we have to mask the source at all
		if(mask != null) {
			// The mask is applied to a clone so the caller's source image is left unchanged;
			// without a mask the source itself is read.
			result = ImageNew.Clone(source);
			
			//The Source get cleared on pixels that are 0 in the mask
			ImageComparator.Compare(mask,"!=", 0, source, ForbiddenValue, result);
		}
		else result = source;
		
		//Use ImageFeatures to compute the moments for all the non forbidden pixels
		IF.Moments(result, ForbiddenValue);
		
		//Putting all the values in a vector
		Features[0] = IF.Size();
		// Slot order must match FeaturesNames: size, sum, average, variance, kurtosis, skewness.
		Features[1] = IF.Integral();
		Features[2] = IF.Average();
		Features[3] = IF.Variance();
		Features[4] = IF.Kurtosis();
		Features[5] = IF.Skewness();
		
		// Dropping the reference only lets the clone be collected earlier; the feature values are
		// already stored.
		result = null;
	}

	/** Compute(DV dv, int nbCPU) */
	@Override
	public void Compute(DV dv, int nbCPU){ Extract(dv, ForbiddenValue); }
	
	/** Extract(DV source, int ForbidenValue) */
	public void Extract (DV source, int ForbidenValue){
		// Only single channel DVs are accepted; the moments are then read from channel 0.
		if(source.Channel != 1) throw new IllegalArgumentException("Single channel DV required.");
		
		DF.Moments(source, 0, ForbidenValue);
		
		Features[0] = DF.Size;
		Features[1] = DF.Integral;
		Features[2] = DF.Average;
		Features[3] = DF.Variance;
		Features[4] = DF.Kurtosis;
		Features[5] = DF.Skewness;
	}
	
	/** Features() */
	@Override
	public double[] Features() { return Features; }
	
	/** Feature(int i) */
	@Override
	public double Feature(int i) { return Features[i]; }
	
	/** FeaturesNames() */
	@Override
	public String[] FeaturesNames() { return FeaturesNames; }
	
	/** Parameters(Object parameters[]) */
	@Override
	public void Parameters(Object... parameters) {
		// The single parameter must be an Integer; any other type fails on the cast with a
		// ClassCastException.
		if(parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		ForbiddenValue = (Integer) parameters[0];
	}
	
	/** Kill() */
	@Override
	public synchronized void Kill(){
		// After Kill, Features(), Feature(i) and FeaturesNames() return null or throw, so no
		// extraction should follow.
		this.Features = null;
		this.FeaturesNames = null;
	}

	/** ForbiddenValue() */
	@Override
	public int ForbiddenValue() { return ForbiddenValue; }

}
