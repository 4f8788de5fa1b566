/*
 * Turns a closed boundary into Freeman chain codes and counts how often each of the eight
 * directions occurs. The image entry point gets a clockwise boundary from BasicMeasures and passes
 * its points to the list entry point, which rebuilds both arrays on every call. ChainCode stays
 * null until Compute runs.
 */
package characterization.shapes;

import java.awt.image.BufferedImage;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.BasicMeasures;

public class FreemanChainCode
{

	/////////////////////////////////////////////////////
	// ATTRIBUTES
	/////////////////////////////////////////////////////
	protected int ChainCode[] = null; //[0..L-1] direction from each point to the next one

	/**
	 * Per-direction counts for codes 0..7, summing to the number of points.
	 */
	protected int Histogram[] = new int[8];


	/*******************************************************************************
	* Compute
	*******************************************************************************/

	public void Compute(BufferedImage source, boolean EightConnex )
	{
		BasicMeasures Bbcps;

		Bbcps = new BasicMeasures();
		Bbcps.Compute(source,(EightConnex?true:false));
		Bbcps.ComputeClockWiseBoundary();

		Compute(Bbcps.ClockWiseBoundary.Points());
	}

	public void Compute(List <Coordinates> Liste)
	{
		int Length;
		// Fewer than two points gives no step to encode, so both cases throw an Error.
		if (Liste == null) throw new Error("Liste = null ou nombre de points inferieur e 2!");

		if (Liste.size() < 2) throw new Error("Liste = null ou nombre de points inferieur e 2!");

		Length = Liste.size();

		Histogram = null; Histogram = new int[8];
		ChainCode=null; ChainCode=new int[Length];

		int i;
		int dx, dy;

		// The contour is closed: the last point links back to the first one.
		for (i=0; i<Length; i++)
		{
			// The modulo closes the contour: with 4 points, i=3 measures the step from point 3
			// back to point 0.
			dx=Liste.get((i+1)%(Liste.size())).X-Liste.get(i).X;
			dy=Liste.get((i+1)%(Liste.size())).Y-Liste.get(i).Y;

			// Code 0 is a step of +1 in x, and each next code turns 45 degrees toward +y; a step
			// that is not between 8-neighbours, such as a repeated point, throws.
			if ((dx==1)&&(dy==0)) { ChainCode[i] = 0; }
			else if ((dx==1)&&(dy==1)) { ChainCode[i] = 1; }
			else if ((dx==0)&&(dy==1)) { ChainCode[i] = 2;  }
			else if ((dx==-1)&&(dy==1)) { ChainCode[i] = 3; }
			else if ((dx==-1)&&(dy==0)) { ChainCode[i] = 4;  }
			else if ((dx==-1)&&(dy==-1)){ ChainCode[i] = 5;  }
			else if ((dx==0)&&(dy==-1)){ ChainCode[i] = 6;  }
			else if ((dx==1)&&(dy==-1)){ ChainCode[i] = 7; }
			else { throw new Error("Cas impossible : dx="+dx+", dy="+dy); }
		}

		for (i=0; i<Length; i++)
		{
			Histogram[ChainCode[i]]++;
		}
	}

	public int[] getHistogram(){return Histogram;}

	public int[] getChainCode(){return ChainCode;}
	
}
