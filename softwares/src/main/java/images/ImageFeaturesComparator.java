package images;

import arrays.ArrayIO;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import measures.histogram.Histogram;

/**
 * Class to compute differences between two images.
 */
public class ImageFeaturesComparator
{
	private int channel = 0;
	private int nbgap = 0;
	private int size = 0;
	
	private double[] sums = null;
	private double[] averages = null;
	private double[] variances = null;

	// Histogram
	private double[] histsums = null;
	private double[] histaverages = null;
	private double[] histvariances = null;
	private final Histogram histogram = new Histogram();

	/**
	 * Compute gaps between image features between them.
	 * 
	 * @param im1 the first image to compare.
	 * @param im2 the seconds image to compare.
	 */
	public void Compute(BufferedImage im1, BufferedImage im2)
	{			
		// Both images must match in size and type, so the same raster bands and histogram layouts
		// apply to both.
		if (!ImageTools.areDimensionsAndTypeEqual(im1, im2)) throw new IllegalArgumentException("Image have different type or dimension.");			
		
		int width = im1.getWidth();
		int height = im1.getHeight();
		
		WritableRaster wr1 = im1.getRaster();
		WritableRaster wr2 = im2.getRaster();

		// Dimension adpation
		switch (im1.getType())
		{
		// disparate
		case BufferedImage.TYPE_CUSTOM: 
		case BufferedImage.TYPE_USHORT_555_RGB: 
		case BufferedImage.TYPE_USHORT_565_RGB:
		// multiple band
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
			// Custom, 16-bit packed color and alpha images are all rejected, with an empty
			// message.
			throw new IllegalArgumentException("");
		// Multiple channel
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_BGR:
		case BufferedImage.TYPE_3BYTE_BGR: 
			// Arrays are reallocated only when the channel count changes; otherwise they are
			// reused and zeroed by Initialize.
			if (channel!=3)	Allocations(3);				
			break;
		//*************************************** one band
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_USHORT_GRAY:
		case BufferedImage.TYPE_BYTE_BINARY: 
			if (channel!=1)	Allocations(1);		
			break;
		default:
			throw new IllegalArgumentException("");
		}
		// Must run after Allocations and before each pass, because the sums and variances
		// accumulate with +=.
		Initialize();
		
		//************************************************* Nombre de pixels differents
		// Parcours des images, recherche des differences
		for (int y=0; y<height;y++)
			for (int x=0; x<width;x++)
			{
				boolean gap = false;
				for (int c=0; c<channel;c++)
				{
					// Adds the absolute difference per band; a pixel counts once in nbgap even if
					// several bands differ.
					sums[c] += Math.abs(wr1.getSample(x, y, c)-wr2.getSample(x, y, c));
					if (wr1.getSample(x, y, c)!=wr2.getSample(x, y, c)) gap=true;
				}
				if (gap) nbgap++;				
			}
				
		// Moyenne des differences
		size = width*height;
		// size is 0 for an empty image, giving NaN averages.
		for (int c=0; c<channel; c++)
			averages[c] = sums[c]/size;

		//************************************************* Variance	
		for (int y=0; y<height;y++)
			for (int x=0; x<width;x++)
				for (int c=0; c<channel;c++)
					variances[c] += Math.pow(Math.abs(wr1.getSample(x, y, c)-wr2.getSample(x, y, c))-averages[c], 2);	
		
		// Norme des differences
		for (int c=0; c<channel; c++)
			variances[c] = Math.sqrt(variances[c]/size);
		
		
		//************************************************* Histogramme
		histogram.Fill(im1);
		// The returned values are kept before the second Fill; if getValues returns the internal
		// array, hist1 would be overwritten.
		int[][] hist1 = histogram.getValues();
		histogram.Fill(im2);
		int[][] hist2 = histogram.getValues();
		
		// size temporarily holds the bin count, so the histogram mean is taken over bins, not
		// pixels.
		size = hist1[0].length;
		
		// Differences between histogram
		for (int c=0; c<channel; c++)
			for (int x=0; x<size;x++)
				histsums[c] += Math.abs(hist1[c][x]-hist2[c][x]);
		
		// Moyenne des differences
		for (int c=0; c<channel; c++)
			histaverages[c] = histsums[c]/size;
		
		//************************************************* Variance	
		for (int c=0; c<channel; c++)
			for (int x=0; x<size;x++)
				histvariances[c] += Math.pow(Math.abs(hist1[c][x]-hist2[c][x])-histaverages[c], 2);	
		
		//************************************************** Norme des differences
		for (int c=0; c<channel; c++)
			histvariances[c] = Math.sqrt(histvariances[c]/size);
		
		// Restores the pixel count so Display reports the gap rate over pixels.
		size = width*height;
	}
	
	private void Initialize()
	{
		nbgap = 0;
		// averages is left alone because Compute overwrites every entry instead of adding to it.
		Arrays.fill(sums, 0);
		Arrays.fill(variances, 0);
		Arrays.fill(histsums, 0);
		Arrays.fill(histvariances, 0);	
	}
	
	private void Allocations(int size)
	{
		channel = size;
		variances = null;	
		sums = null;
		averages = null;
				
		histvariances = null;	
		histsums = null;
		histaverages = null;
		
		averages = new double[channel];
		sums = new double[channel];
		variances = new double[channel];
	
		histaverages = new double[channel];
		histsums = new double[channel];
		histvariances = new double[channel];
	}
		
	//***********************************************************************************************************
	//***************************************************************************************** Getter & setter
	//***********************************************************************************************************
	/**
	 * @return the channel
	 */
	public int getChannel()
	{
		return channel;
	}

	/**
	 * 
	 * @return the number of gap between the two images.
	 */
	public int getNbgap()
	{
		return nbgap;
	}
	
	/**
	 * @return the sums
	 */
	public double[] getSums()
	{
		return sums;
	}

	/**
	 * @return the averages
	 */
	public double[] getAverages()
	{
		return averages;
	}

	/**
	 * @return the variances
	 */
	public double[] getVariances()
	{
		return variances;
	}

	
	/**
	 * @return the histsums
	 */
	public double[] getHistSums()
	{
		return histsums;
	}

	/**
	 * @return the histogram averages
	 */
	public double[] getHistAverages()
	{
		return histaverages;
	}

	/**
	 * @return the histogram variances
	 */
	public double[] getHistVariances()
	{
		return histvariances;
	}

	/**
	 * Display values.
	 * 
	 * @param separator value separator of the tabular.
	 */
	public void Display(String separator)
	{
		// Percent of differing pixels, e.g. 50 gaps over 200 pixels prints 25.0%; before any
		// Compute it is 0/0.
		System.out.println("Gap: "+nbgap+" ("+((double)nbgap/(double)size *100)+"%)");
		ArrayIO.Display(sums, "Sums", separator);
		ArrayIO.Display(averages, "Averages", separator);
		ArrayIO.Display(variances, "Variances", separator);
		System.out.println();
	}
}
