package characterization;

import java.awt.image.BufferedImage;

/**
 * Split computation: heavy work once per image, then cheap per-region measures.
 */
public interface PreComputable extends ComputableFeatures
	{
	//-------------------------------------------------------------------------
	// Starts the pre-computation.
	//-------------------------------------------------------------------------
	public void PreCompute(BufferedImage im, int nbCPU);


	//-------------------------------------------------------------------------
	// Compute the measure on the ROI [x,x+wi]x[y,y+hi], using the
	//  pre-computations.
	//-------------------------------------------------------------------------
	public void FastCompute(int posx, int posy, int wi, int hi);
	}
