package tracking.surfTiTi;

import arrays.ArrayArithmetic;

/**
 * Computes the SURF descriptor (and also the orientation) of a particular InterestPoint (a particular key point)
 */

public class Description 
{
	/**
	 * Some math constants
	 */
	private final float pi = (float)Math.PI;
	/**
	 * Full turn, used to wrap angles into [0, 2*pi) and as the end of the orientation sweep.
	 */
	private final float pipi = 2.0f*pi;
	
	/**
	 * gauss variables 
	 */
	private int order = -1; // radius of the gauss mask
	/**
	 * Points are kept only when dx*dx+dy*dy is strictly below this, so the disc excludes its own
	 * rim; order 6 gives 109 points.
	 */
	private int squareorder = -1; // squared radius of the gauss mask
	private float[][] gaussmask = null; // the gauss mask
	/**
	 * Folds mask indexes to distances, e.g. order 3 gives {3,2,1,0,1,2,3}, so only one quadrant of
	 * gaussmask is ever read.
	 */
	private int[] id = null; // indexes from 0:orderx2 translated into distances from the center
	private int[] orderdx = null; // the coordinates of the points useful for the gauss mask (x coordinate)
	private int[] orderdy = null; // the coordinates of the points useful for the gauss mask (y coordinate)
	private float[] resX = null; // haar response in respect to x
	private float[] resY = null; // haar response in respect to y
	/**
	 * resX, resY and Ang are scratch buffers sized once by the constructor and overwritten on
	 * every orientation call, so one instance must not be shared between threads.
	 */
	private float[] Ang = null; // corresponding angle
	
	/**
	 * lookup tables for exp(-x) & atan(x)
	 */
	private float[] exp = new float[10000]; // exp(-i/1000) values
	/**
	 * Both tables share one length; indexes are value*1000, so exp covers arguments below 10 and
	 * arctan covers ratios below 10.
	 */
	private float[] arctan = new float[10000]; // arctan(i/1000) values
	
	/**
	 * The first class constructor
	 * <p>
	 * Create gauss mask (number of point x number of point)
	 * 
	 * @param	order	order of the gauss mask (size of the mask)
	 * @param	sigma	gaussian sigma
	 */
	public Description(int order, double sigma)
	{		
		// check order
		if (order < 1)
			throw new IllegalArgumentException("order < 1");
		
		// save data
		this.order = order;
		// Must be set before the counting loops below, which compare against it.
		this.squareorder = order*order;
		
		// update translation tab
		this.id = new int[(order<<1) + 1];
		for(int i=0; i<=order; i++)
		{
			id[order-i] = i;
			id[order+i] = i;
		}

		// get the number of mask values
		int size = 0;
		// This pass only counts, so the buffers can be sized exactly; the filling pass below must
		// use the same condition and order.
		for(int dx=-order; dx<=order; dx++) // orderdx, orderdy are the coordinates of the gauss mask
			for(int dy=-order; dy<=order; dy++)
				if(dx*dx+dy*dy<squareorder)
					size++;
		
		// init temporary variables
		this.resX = new float[size];
		this.resY = new float[size];
		this.Ang = new float[size];
		this.orderdx = new int[size];
		this.orderdy = new int[size];
		
		// gauss mask
		size = 0;
		for(int dx=-order; dx<=order; dx++) // orderdx, orderdy are the coordinates of the gauss mask
			for(int dy=-order; dy<=order; dy++)
				if(dx*dx+dy*dy<squareorder)
				{
					orderdx[size] = dx;
					orderdy[size++] = dy;
				}
		
		// The mask is normalised to sum 1 over the full square, not just over the disc points.
		CreateMask(order, sigma);
		
		// init exp values and arctan values
		for(int i=0; i<exp.length; i++)
		{
			exp[i] = (float)Math.exp(-i/1000.0);
			arctan[i] = (float)Math.atan(i/1000.0);
		}
	}
	
	/**
	 * Assign the supplied Haar response to the InterestPoint, in the right index, according to the parameters object
	 * <p>
	 * HERE IS THE biggest computational load of the SURF algorithm!!!! BE AWARE!!!
	 * 
	 * @param	ipt		the InterestPoint we want to calculate the descriptor
	 * @param	intImg	integral image
	 * @param	p		parameters
	 * @return	void	compute descriptor in ipt
	 */
	public void computeAndSetDescriptor(InterestPoint ipt, IntegralImage intImg, Parameters p)
	{				
		// With the upright option, co=1 and si=0, so the sampling grid is not rotated.
		float co, si; // cosinus & sinus, to determine the angle to avoid computing sin & cosin
		int count = 0; // index in the descriptor array
		
		// default values
		int ix = 0, jx = 0, xs = 0, ys = 0;
		float gauss_s1 = 0f, gauss_s2 = 0f;
		float rx = 0f, ry = 0f;
		float rrx = 0f, rry = 0f;
		float len = 0f; 
		
		// detect interest point info
		float scale = ipt.scale;
		float scale25 = 2.5f*scale;
		// Haar wavelet size is twice the rounded scale, e.g. scale 1.6 gives 4.
		int scale2 = Math.round(scale) << 1;
		int x = Math.round(ipt.x);
		int y = Math.round(ipt.y);
		
		// get descriptor
		float[] desc = ipt.descriptor;	
		if(p.isUpright())
		{
			co = 1;
			si = 0;
		}
		else
		{
			co = (float) Math.cos(ipt.orientation);
			si = (float) Math.sin(ipt.orientation);
		}
		
		// Subregion centers for the 4x4 gaussian weighting
		float cx = -0.5f;
		float cy = 0f;

		// Calculate descriptor for this interest point
		for (int i=-8; i<12; i+=9)
		{
			// reset descriptor and border points in sampling grid
			int j=-8; i-=4;
			// i is lowered by 4 at the start and raised by 9 in the loop header, so the starts run
			// -12, -7, -2, 3: four 9-sample bands, each overlapping the next by 4.
			cx += 1f; 
			cy = -0.5f;
			while (j < 12)
			{
				// temporary storage
				float mdy = 0f, mdx = 0f, dy = 0f, dx = 0f;
				
				// center :)
				cy += 1f; 
				j-=4;
				
				// extract info
				ix = i+5;
				jx = j+5;
				// (xs, ys) is the rotated center of this subregion, used as the mean of the first
				// gaussian weighting.
				xs = Math.round(x + scale * (-jx*si + ix*co));
				ys = Math.round(y + scale * ( jx*co + ix*si));
				
				for (int k = i, i9 = i + 9; k < i9; k++)
					for (int l = j, j9 = j + 9; l < j9; l++)
					{
						// extract intensity info
						int sample_x = Math.round(x + scale * (-l*si + k*co));
						int sample_y = Math.round(y + scale * ( l*co + k*si));
						gauss_s1 = gaussian(xs-sample_x,ys-sample_y,scale25);

						// get the Haar Wavelet response
						rx = haarX(intImg, sample_x, sample_y, scale2);
						ry = haarY(intImg, sample_x, sample_y, scale2);
						// Projects the responses onto the rotated axes so the descriptor does not
						// change when the point is rotated.
						rrx = gauss_s1*(-rx*si + ry*co);
						rry= gauss_s1*(rx*co + ry*si);
						
						// add values to each subregion vector
						dx += rrx; 
						dy += rry;
						mdx += Math.abs(rrx);
						mdy += Math.abs(rry); 
					}

				// add the values to the descriptor vector
				gauss_s2 = gaussian(cx-2f,cy-2f,1.5f);
				desc[count++] = dx*gauss_s2;
				desc[count++] = dy*gauss_s2; 
				desc[count++] = mdx*gauss_s2;
				desc[count++] = mdy*gauss_s2;
				 
				// find the norm of the vector
				len += (dx*dx + dy*dy + mdx*mdx + mdy*mdy) * gauss_s2*gauss_s2;
				
				j+=9;
				// Stops a row early when the descriptor size is smaller than the 4x4x4 grid would
				// fill.
				if(count>=p.getDescSize()) // the descriptor is full
					break;
			}
		}
		
		// compute norm
		len = (float)Math.sqrt(len);
		
		// normalize the vector (!!! HERE !!!)
		ArrayArithmetic.Divide(desc, len, desc);
		
		// append the normalized coordinates of the point
		if(p.addCoordinates())
		{
			// Written after normalisation, so these two values are not scaled by len; desc must
			// have room for two more entries.
			desc[count++] = ipt.x / (float)intImg.Width();
			desc[count++] = ipt.y / (float)intImg.Height();
		}
				
		// initialization
		desc = null;
	}
	
	/**
	 * Assign the supplied Haar response to the InterestPoint, in the right index, according to the parameters object
	 * @param	ipt		the InterestPoint we want to calculate the orientation
	 * @param	intImg	the integral image values
	 * @see		computeAndSetDescriptor
	 * @return	void	
	 */
	public void computeAndSetOrientation(InterestPoint ipt, IntegralImage intImg) 
	{
		// coordinates of the detected interest point
		int x = Math.round(ipt.x);
		int y = Math.round(ipt.y);
		int s = Math.round(ipt.scale);

		// calculate haar responses for points within the mask radius (in units of scale)
		int waveletSize = 4*s; // size of Haar wavelets
		float gauss = 0f; // gaussian weight
		for(int i = 0; i<orderdx.length; i++)
		{
			// offsets of the sample point in the mask
			int dx = orderdx[i];
			int dy = orderdy[i];
			
			// Get the gaussian weighted x and y responses
			gauss = gaussmask[order-id[dx+order]][order-id[dy+order]];
			// Samples are spaced by the rounded scale, with wavelets four times that size; scale 2
			// gives steps of 2 and size 8.
			resX[i] = gauss * haarX(intImg, x+dx*s, y+dy*s, waveletSize);
			resY[i] = gauss * haarY(intImg, x+dx*s, y+dy*s, waveletSize);
			Ang[i] = getAngle(resX[i], resY[i]); // Get the angle
		}		
		
		// calculate the dominant direction 
		float windowSize = pi/3f; // sliding window size
		float step = 0.15f; // sliding window step
		float sumX = 0f, sumY = 0f, current = 0f;
		float max = 0f, orientation = 0f;
		float ang1 = 0f, ang2 = ang1 + windowSize;
		// Window of pi/3 slid by 0.15 rad over the whole circle: about 42 positions, each summing
		// responses whose angle falls inside it, taking wrap-around past 2*pi into account.
		while (ang1 < pipi) 
		{
			sumY = 0f;
			sumX = 0f;
			
			// Get the sum of all responses in the window
			for (int k = 0; k < Ang.length; k++) 
				if ((ang1 <= Ang[k] && Ang[k] < ang2) || (ang1 <= Ang[k]+pipi && Ang[k]+pipi < ang2)) 
				{
					sumX += resX[k];
					sumY += resY[k];
				}
			
			// if the vector produced from this window is longer than all previous vectors then this forms the new dominant direction
			current = sumX*sumX+sumY*sumY;
			// Strict comparison from 0, so when all responses are zero the orientation stays 0.
			if (current > max) 
			{
				max = current;
				orientation = getAngle(sumX, sumY);
			}
			
			// update search windows (rotate the window by 0.15 radians)
			ang1 += step;
			ang2 += step;
		}
		
		ipt.orientation = orientation;
	}

	/**
	 * Gaussian function
	 * @param	x	x-position (decimals)
	 * @param	y	y-position (decimals)
	 * @param	sig	sigma (decimals)
	 */
	private float gaussian(float x, float y, float sig) 
	{
		float s = 2*sig*sig;
		// The argument of exp is scaled by 1000 and truncated to index the table; a value of 10 or
		// more returns weight 0.
		int n = (int)((x*x + y*y)/s*1000);
		if(n>=exp.length)
			return 0;
		else
			return exp[n] / (pi*s);
	}
	
	/**
	 * Gets the sum of position relative to the horizontal axis for the specified rectangular region of the image.
	 * <p>
	 * This approximates the first gaussian derivative in the x-direction
	 * 
	 * @param	img	integral image
	 * @param	x	the x-position of the interest point
	 * @param	y	the y-position of the interest point
	 * @param	w	the size of the rectangular region
	 * @return	the horizontal axis responses for this region
	 */
	private float haarX(IntegralImage img, int x, int y, int w) 
	{
		int wHalf = w>>1;
		// Right half minus left half of a w x w square centered on (x, y); an odd w loses its last
		// column.
		return img.area(x, y-wHalf, wHalf, w) - img.area(x-wHalf, y-wHalf, wHalf, w);
	}
	
	/**
	 * Gets the sum of position relative to the vertical axis for the specified rectangular region of the image.
	 * <p>
	 * This approximates the first gaussian derivative in the y-direction
	 * 
	 * @param	img	integral image
	 * @param	x	the x-position of the interest point
	 * @param	y	the y-position of the interest point
	 * @param	w	the size of the rectangular region
	 * @return	the vertical axis responses for this region
	 */
	private float haarY(IntegralImage img, int x, int y, int w) 
	{
		int wHalf = w>>1;
		// Lower half minus upper half of the square centered on (x, y).
		return img.area(x-wHalf, y, w, wHalf) - img.area(x-wHalf, y-wHalf, w, wHalf);
	}

	/**
	 * Arctang is quite slow to compute, so a lookup table is used
	 * 
	 * @param	x	x-position
	 * @param	y	y-position
	 * @return	the angle (arctan(y/x)), in [0, 2*pi)
	 */
	private float getAngle(float x, float y) 
	{
		// ratios out of the lookup table range are treated as vertical
		if(Math.abs((y/x)*1000) >= arctan.length)
		{
			// Near-vertical vectors, with ratios of 10 or more, snap to pi/2 or 3*pi/2 by the sign
			// of y.
			if(x >= 0 && y >= 0)
				return pi/2;
			else
				if(x < 0 && y >= 0)
					return pi/2;
				else
					if(x < 0 && y < 0)
						return 3*pi/2;
					else
						if(x >= 0 && y < 0)
							return 3*pi/2;	
						else
							return 0;
		}
		else
		{
			// Each quadrant maps the first-quadrant table value into [0, 2*pi).
			if(x >= 0 && y >= 0)
				return arctan[(int)((y/x)*1000)];
			else
				if(x < 0 && y >= 0)
					return pi - arctan[-(int)((y/x)*1000)];
				else
					if(x < 0 && y < 0)
						return pi + arctan[(int)((y/x)*1000)];
					else
						if(x >= 0 && y < 0)
							return (2*pi) - arctan[(int)((- y/x)*1000)];
						else
							return 0;
		}
	}
	
	/**
	 * Creates a gaussian mask of the specified radius and sigma.
	 * 
	 * @param	radius	gaussian radius
	 * @param	sigma	gaussian sigma
	 */
	public void CreateMask(int radius, double sigma)
	{
		if(radius<=0)
			throw new IllegalArgumentException("Bad value of radius: " + radius);	
		
		if(sigma<=0)
			throw new IllegalArgumentException("Bad value of sigma: " + sigma);
		
		// variable initializations
		double Val = 0;
		double Sum = 0;
		double d2 = 0;
		// Denominator of the gaussian exponent, e.g. sigma 2 gives 8.
		double div = 2*sigma*sigma;
		gaussmask = new float[2*radius+1][2*radius+1];
		
		for ( int y = -radius; y <= radius; y++ )	
			for ( int x = -radius; x <= radius; x++ )
			{
				d2 = (y*y + x*x)/div;
				Val = Math.exp(-d2);
				gaussmask[y+radius][x+radius] = (float)Val;
				Sum += Val;
			}
		
		// Normalises so all mask weights sum to 1.
		ArrayArithmetic.Divide(gaussmask, (float)Sum, gaussmask);
	}
}
