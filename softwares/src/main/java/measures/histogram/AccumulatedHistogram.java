package measures.histogram;

import arrays.ArrayOperations;
import arrays.ArrayTools;

import java.awt.image.BufferedImage;

/**
* Cumulative histogram computation
*<br><br>
*/

public class AccumulatedHistogram
{
	/**
	 * Null until Fill runs; getAccumulated then returns null and getGrayLevel and getMaxCumul
	 * return -1.
	 */
	private int[][] Accumulated = null;
	private int GrayLevel = -1;
	private int MaxCumul = -1;
	
	private Histogram histogram = new Histogram();

	public AccumulatedHistogram()
	{
	}
	
	/** Constructor
	 * @param image
	 */
	public AccumulatedHistogram(BufferedImage image,int ForbiddenValue)
	{
		Fill(image,ForbiddenValue);
	}
	
	/** Constructor
	 * @param hist
	 */
	public AccumulatedHistogram(Histogram hist)
	{
		Fill(hist);
	}
	
	/** Computes Accumulated histogram from the image
	 * @param image
	 */
	public void Fill(BufferedImage image,int ForbiddenValue)
	{
			// The internal histogram is refilled, so results from an earlier call are overwritten.
			histogram.Fill(image,ForbiddenValue);
			Fill(histogram);
	}
	
	/** Computes Accumulated histogram from an histogram
	 * @param hist
	 */
	public void Fill(Histogram hist)
	{
		// Verifier que l'histogramme est valide (non vide et alloue)
		if (hist!=null && hist.getValues()!=null)
		{
			// Allocation must run first: it sets GrayLevel, which bounds the loop below, and
			// zeroes any reused array.
			Allocate(hist);
			int[][] Values = hist.getValues();
			for (int c=0;c<Values.length;c++)
			{
				int somme = 0;
				for (int i=0;i<GrayLevel;i++) 
				{
					// Each channel's row becomes a running total, so Accumulated[c][i] is the
					// count of bins 0..i; e.g. bins {2,0,3} give {2,2,5}.
					somme+=Values[c][i];
					Accumulated[c][i]=somme;
				}
			}
			FindMaxValues();
		}
		else throw new NullPointerException();
		
	}
	
	public void FindMaxValues()
	{
		// Reset to -1 so a refill never keeps the maximum of an earlier histogram.
		MaxCumul = -1;
		for (int c=0;c<Accumulated.length;c++)
		{
			for (int i=0;i<GrayLevel;i++) if (Accumulated[c][i]>MaxCumul) MaxCumul=Accumulated[c][i];
		}
	}
	
	
	private void Allocate(Histogram hist)
	{
		GrayLevel=hist.getGrayLevel();
		// The array is reused when its dimensions match the histogram's, avoiding a new allocation
		// on each refill.
		if (Accumulated==null || !ArrayTools.areDimensionsEqual(Accumulated, hist.getValues())) 
		{
			Accumulated=null;
			// The row length comes from channel 0, so all channels are assumed to have the same
			// bin count.
			Accumulated = new int[hist.getValues().length][hist.getValues()[0].length];
		} else
			ArrayOperations.Fill(Accumulated, 0);
	}
	
	/** Returns the accumulated histogram values
	 * @return Returns the accumulated histogram values
	 */
	public int[][] getAccumulated() {return Accumulated;}
	
	/** Returns the c-nth accumulated histogram values
	 * @param index
	 * @return Returns the c-nth accumulated histogram values
	 */
	public int[] getAccumulated(int index) {return Accumulated[index];}
	
	/** Returns the size of the histogram
	 * @return Returns the size of the histogram
	 */
	public int getGrayLevel() {return GrayLevel;}

	public int getMaxCumul() {
		return MaxCumul;
	}


	
}
