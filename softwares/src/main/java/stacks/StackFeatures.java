package stacks;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

/**
 * Features of a stack of images (all the samples of all the channels of all the images).
 * The last results are kept and can be read with the getters.
 */
public final class StackFeatures
{
	private double Minimum = 0, Maximum = 0, Average = 0;

	public double Minimum() { return(this.Minimum); }
	public double Maximum() { return(this.Maximum); }
	public double Average() { return(this.Average); }

	public double Minimum(BufferedImage stack[])
	{
		MinMaximum(stack);
		return(this.Minimum);
	}

	public double Maximum(BufferedImage stack[])
	{
		MinMaximum(stack);
		return(this.Maximum);
	}

	// Both extremes in one pass, read with Minimum() and Maximum().
	public void MinMaximum(BufferedImage stack[])
	{
		if (stack.length==0) throw(new IllegalArgumentException("Empty stack."));
		// Starting from the infinities lets the first sample set both extremes. Images with no
		// samples leave them infinite.
		this.Minimum = Double.POSITIVE_INFINITY;
		this.Maximum = Double.NEGATIVE_INFINITY;
		for (BufferedImage image : stack)
			MinMaximum(image);
	}

	// The highest value different from ForbiddenValue.
	public double Maximum(BufferedImage stack[], int ForbiddenValue)
	{
		// No empty check here: an empty stack, or one where every sample equals ForbiddenValue,
		// returns NEGATIVE_INFINITY. Minimum is left as it was.
		this.Maximum = Double.NEGATIVE_INFINITY;
		for (BufferedImage image : stack)
		{
			Raster r = image.getRaster();
			double[] row = new double[r.getWidth()];
			for (int b=0;b<r.getNumBands();b++)
				for (int y=0;y<r.getHeight();y++)
				{
					r.getSamples(0, y, r.getWidth(), 1, b, row);
					// Samples are compared as doubles to the int ForbiddenValue, so only
					// whole-number samples can match it.
					for (double v : row)
						if (v!=ForbiddenValue && this.Maximum<v) this.Maximum = v;
				}
		}
		return(this.Maximum);
	}

	// The average of the values different from ForbiddenValue (0 if there is none).
	public double Average(BufferedImage stack[], int ForbiddenValue)
	{
		double sum = 0;
		long n = 0;
		for (BufferedImage image : stack)
		{
			Raster r = image.getRaster();
			double[] row = new double[r.getWidth()];
			for (int b=0;b<r.getNumBands();b++)
				for (int y=0;y<r.getHeight();y++)
				{
					r.getSamples(0, y, r.getWidth(), 1, b, row);
					for (double v : row)
						if (v!=ForbiddenValue) { sum += v; n++; }
				}
		}
		this.Average = n==0 ? 0 : sum/n;
		return(this.Average);
	}

	// The average in the box [FromX,EndX[ x [FromY,EndY[ x [FromZ,EndZ[ (end positions excluded).
	public double Average(BufferedImage stack[], int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ)
	{
		// Bounds are not checked against the images: a box outside a raster makes getSamples
		// throw, and EndZ past the stack end throws on stack[z].
		if (EndX<=FromX || EndY<=FromY || EndZ<=FromZ) throw(new IllegalArgumentException("Empty region."));
		double sum = 0;
		long n = 0;
		double[] row = new double[EndX-FromX];
		for (int z=FromZ;z<EndZ;z++)
		{
			Raster r = stack[z].getRaster();
			for (int b=0;b<r.getNumBands();b++)
				for (int y=FromY;y<EndY;y++)
				{
					r.getSamples(FromX, y, EndX-FromX, 1, b, row);
					for (double v : row) sum += v;
					// Every band is counted, so channels are averaged together. A 2x2 box over one
					// 3-band image gives n=12.
					n += row.length;
				}
		}
		// The region check keeps n above zero here, unlike the filtered Average, which falls back
		// to 0.
		this.Average = sum/n;
		return(this.Average);
	}

	// Same features on the images of files, read one at a time.
	public double Minimum(File files[]) throws IOException
	{
		MinMaximum(files);
		return(this.Minimum);
	}

	public double Maximum(File files[]) throws IOException
	{
		MinMaximum(files);
		return(this.Maximum);
	}

	public void MinMaximum(File files[]) throws IOException
	{
		if (files.length==0) throw(new IllegalArgumentException("Empty stack."));
		this.Minimum = Double.POSITIVE_INFINITY;
		this.Maximum = Double.NEGATIVE_INFINITY;
		for (File file : files)
			MinMaximum(ImageIO.Read(file));
	}

	// Updates Minimum and Maximum with the samples of one image.
	private void MinMaximum(BufferedImage image)
	{
		Raster r = image.getRaster();
		double[] row = new double[r.getWidth()];
		for (int b=0;b<r.getNumBands();b++)
			for (int y=0;y<r.getHeight();y++)
			{
				r.getSamples(0, y, r.getWidth(), 1, b, row);
				for (double v : row)
				{
					if (v<this.Minimum) this.Minimum = v;
					if (this.Maximum<v) this.Maximum = v;
				}
			}
	}
}
