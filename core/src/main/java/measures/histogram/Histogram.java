package measures.histogram;

import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import utils.strings.StringToolsImageDV;

/**
 *
 * Computation and exploitation of histograms of numeric DataSets.
 *
 */
public class Histogram
{

	/**
	 * Values number in each channel, Values[channel][grayscale level value]
	 */
	private int Values[][] = null;
	/**
	 * Number of grayscale levels (bins) of the histogram
	 */
	private int GrayLevel = -1;
	/**
	 * Number of channels. Together with GrayLevel it decides in Allocate whether the arrays are
	 * rebuilt.
	 */
	private int nbChannel = -1;
	/**
	 * Grayscale level value not taken into account in the histogram
	 */
	private int ForbidenColor = -1;
	/**
	 * Maximum count in the histogram
	 */
	private int MaxValue;
	/**
	 * Maximum count in each channel of the histogram
	 */
	private int MaxValues[] = null;
	/**
	 * Minimum nonzero Grayscale level value in the histogram
	 */
	private int MinColor;
	/**
	 * Maximum nonzero Grayscale level value in the histogram
	 */
	private int MaxColor;
	/**
	 * Highest nonzero grayscale level value in each channel.
	 */
	private int MaxColors[] = null;
	/**
	 * Minimum nonzero Grayscale level value in each channel of the histogram
	 */
	private int MinColors[] = null;

	/**
	 * Histogram Constructor
	 */
	public Histogram()
	{
	}

	/**
	 * Histogram Constructor
	 * 
	 * @param source
	 *            image to measure
	 */
	public Histogram(BufferedImage source)
	{
		// Throws IllegalArgumentException for image types not handled by Fill.
		Fill(source);
	}

	/**
	 * Histogram Constructor
	 *
	 * @param source
	 *            DV to measure
	 */
	public Histogram(DV source)
	{
		Fill(source);
	}

	/**
	 * Completes the histogram for the source image (no value excluded).
	 * Internal split test method for each type of image (RGB,multi, etc.)
	 *
	 * @param source
	 *            image to measure
	 */
	public final void Fill(BufferedImage source)
	{
		Fill(source, -1);
	}

	/**
	 * Completes the histogram for the source image but value ForbidenColor by the
	 * user - not taken into account in the histogram). Internal split test method
	 * for each type of image (RGB,multi, etc.)
	 * 
	 * @param source
	 *            image to analyse
	 * @param ForbidenColor
	 *            Grayscale level value to avoid (e.g. 0 for background)
	 */
	public void Fill(BufferedImage source, int ForbidenColor)
	{
		int largeur = source.getWidth();
		int hauteur = source.getHeight();
		WritableRaster wr = source.getRaster();
		this.ForbidenColor = ForbidenColor;

		// Each branch allocates the bins itself, so GrayLevel and nbChannel depend on the image
		// type.
		switch (source.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
		{
			ArrayFeatures AF = new ArrayFeatures();
			switch (source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
			{
				int[] intarray = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
				// The maximum is passed as GrayLevel, and the int[] Fill allocates GrayLevel + 1
				// bins, so the largest value fits. For example, a maximum of 1000 gives 1001 bins.
				// Negative samples would index out of range.
				Fill(intarray, AF.Maximum(intarray), ForbidenColor);
				intarray = null;
				break;
			}
			case DataBuffer.TYPE_DOUBLE:
			{
				double[] doublearray = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
				// The maximum is truncated to int. Samples are truncated the same way in the
				// double[] Fill, so they stay within the bins.
				Fill(doublearray, (int) AF.Maximum(doublearray), ForbidenColor);
				doublearray = null;
				break;
			}
			default:
				throw new IllegalArgumentException(
						"Default: DataBuffer not supported (yet) for TYPE_CUSTOM images.");
			}
			AF = null;
			break;
		}
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_BGR:
			Allocate(256, 3);
			// Counts three bands of 0..255 each. The forbidden value is skipped per sample rather
			// than zeroed afterwards.
			for (int y = 0; y < hauteur; y++)
				for (int x = 0; x < largeur; x++)
					for (int c = 0; c < 3; c++)
						if (wr.getSample(x, y, c) != ForbidenColor)
							Values[c][wr.getSample(x, y, c)]++;
			break;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		{
			byte[] bytebufferin = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
			int channel = wr.getNumBands();
			Allocate(256, channel);
			// count the interleaved samples into their bands R, G, B[, A]: the bytes are stored
			// B, G, R or A, B, G, R, so each band is read at its own offset
			final int[] offsets = ((ComponentSampleModel) wr.getSampleModel()).getBandOffsets();
			int pos = 0;
			// do-while reads at least one group of samples, so an empty buffer would throw. It
			// also assumes the buffer length is a multiple of the band count.
			do
			{
				for (int c = 0; c < channel; c++)
					Values[c][bytebufferin[pos + offsets[c]] & 0xff]++;
				pos += channel;
			}
			while (pos < bytebufferin.length);
			// The forbidden value is cleared after counting. It must be below 256 or indexing
			// throws.
			if (0 <= ForbidenColor)
				for (int c = 0; c < channel; c++)
					Values[c][ForbidenColor] = 0;
			break;
		}
		case BufferedImage.TYPE_BYTE_GRAY:
			Fill(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), ForbidenColor);
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			Fill(((DataBufferUShort) source.getRaster().getDataBuffer()).getData(), ForbidenColor);
			break;
		case BufferedImage.TYPE_BYTE_BINARY:
			// Binary images get only two bins, 0 and 1. Any other forbidden value excludes
			// nothing.
			Allocate(2, 1);
			for (int y = 0; y < hauteur; y++)
				for (int x = 0; x < largeur; x++)
					if (wr.getSample(x, y, 0) != ForbidenColor)
						Values[0][wr.getSample(x, y, 0)]++;
			break;
		default:
			throw new IllegalArgumentException("Default: Format not supported (yet): " + source.getType()
					+ " <=> " + StringToolsImageDV.NameOfType(source.getType()));
		}
		// Every successful branch ends here, so the min and max fields always match the new
		// counts.
		FindMinMax();
	}

	/**
	 * Completes the histogram for the source image. Internal split test method for
	 * each type of image (RGB,multi, etc.)
	 * 
	 * @param source
	 *            image to analyse
	 * @param GrayLevel
	 *            Grayscale level value range
	 * @param ForbidenColor
	 *            Grayscale level value to avoid (e.g. 0 for background)
	 */
	public void Fill(BufferedImage source, int GrayLevel, int ForbidenColor)
	{
		// This overload accepts only TYPE_CUSTOM images with an int or double buffer; every other
		// type throws.
		this.ForbidenColor = ForbidenColor;
		switch (source.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
		{
			switch (source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
			{
				int[] intarray = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
				Fill(intarray, GrayLevel, ForbidenColor);
				intarray = null;
				break;
			}
			case DataBuffer.TYPE_DOUBLE:
			{
				double[] doublearray = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
				Fill(doublearray, GrayLevel, ForbidenColor);
				doublearray = null;
				break;
			}
			default:
				throw new IllegalArgumentException(
						"Default: DataBuffer not supported (yet) for TYPE_CUSTOM images.");
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Default: Format not supported (yet): " + source.getType()
					+ " <=> " + StringToolsImageDV.NameOfType(source.getType()));
		}
		FindMinMax();
	}

	/**
	 * Completes the histogram DV source image Internal split test method for each
	 * type of image (RGB,multi, etc.)
	 *
	 * @param source
	 *            image to analyse
	 */
	public final void Fill(DV source)
	{
		Fill(source, -1);
	}

	/**
	 * Completes the histogram source image (ForbidenColor not taken into account).
	 * Internal split test method for each type of image (RGB,multi, etc.)
	 *
	 * @param source
	 *            image to analyse
	 * @param ForbidenColor
	 *            Grayscale level value to avoid (e.g. 0 for background)
	 */
	public void Fill(DV source, int ForbidenColor)
	{
		this.ForbidenColor = ForbidenColor;
		switch (source.Type)
		{
		// DV.Type is the bit depth: 256 bins for 8-bit data and 65536 for 16-bit data.
		case DV.TYPE_BYTE_GRAY: // 8-bit data
		{
			Allocate(256, source.Channel);
			for (int c = 0; c < source.Channel; c++)
			{
				byte[] bb = source.getDataBufferByte(c);
				int values[] = Values[c];
				for (int x = 0; x < source.Length; x++)
				{
					// The mask reads bytes as unsigned, so a byte of -1 counts in bin 255.
					int v = bb[x] & 0xff;
					if (v != ForbidenColor)
						values[v]++;
				}
				bb = null;
				values = null;
			}
			break;
		}
		case DV.TYPE_SHORT_GRAY: // 16-bit data
		{
			Allocate(65536, source.Channel);
			for (int c = 0; c < source.Channel; c++)
			{
				short[] bb = source.getDataBufferShort(c);
				int values[] = Values[c];
				for (int x = 0; x < source.Length; x++)
				{
					// Masking with 0xffff maps shorts to 0..65535, so index 65535 is the top bin.
					int v = bb[x] & 0xffff;
					if (v != ForbidenColor)
						values[v]++;
				}
				bb = null;
				values = null;
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Default: DV type not supported (yet).");
		}
		FindMinMax();
	}

	// Byte Array
	public void Fill(byte[] Tab, int ForbiddenValue)
	{
		Allocate(256, 1);
		int values[] = Values[0];
		for (int x = 0; x < Tab.length; x++)
			values[Tab[x] & 0xff]++;

		// A negative ForbiddenValue means nothing is excluded. The bin is zeroed after counting
		// rather than skipped in the loop.
		if (0 <= ForbiddenValue)
			values[ForbiddenValue] = 0;
		FindMinMax();
	};

	// Short Array
	public void Fill(short[] Tab, int ForbiddenValue)
	{
		Allocate(65536, 1);
		int values[] = Values[0];
		for (int x = 0; x < Tab.length; x++)
			values[Tab[x] & 0xffff]++;
		if (0 <= ForbiddenValue)
			values[ForbiddenValue] = 0;
		FindMinMax();
	};

	// Int Array
	public void Fill(int[] Tab, int GrayLevel, int ForbiddenValue)
	{
		// GrayLevel is the highest expected value, so GrayLevel + 1 bins are needed. Values
		// outside 0..GrayLevel throw.
		Allocate(GrayLevel + 1, 1);
		int values[] = Values[0];
		for (int x = 0; x < Tab.length; x++)
			values[Tab[x]]++;
		if (0 <= ForbiddenValue)
			values[ForbiddenValue] = 0;
		FindMinMax();
	};

	// Int 2D tab
	public void Fill(int[][] Tab, int GrayLevel)
	{
		int TailleY = Tab.length;
		// Assumes a non-empty rectangular array; an empty Tab throws here.
		int TailleX = Tab[0].length;
		Allocate(GrayLevel + 1, 1);
		for (int y = 0; y < TailleY; y++)
			for (int x = 0; x < TailleX; x++)
				Values[0][Tab[y][x]]++;
		FindMinMax();
	}

	// Int 3D tab
	public void Fill(int[][][] Tab, int GrayLevel)
	{
		int TailleZ = Tab.length;
		int TailleY = Tab[0].length;
		int TailleX = Tab[0][0].length;
		Allocate(GrayLevel + 1, 1);
		for (int z = 0; z < TailleZ; z++)
			for (int y = 0; y < TailleY; y++)
				for (int x = 0; x < TailleX; x++)
					Values[0][Tab[z][y][x]]++;
		FindMinMax();
	}

	// double Array
	public void Fill(double[] Tab, int GrayLevel, int ForbiddenValue)
	{
		Allocate(GrayLevel + 1, 1);
		for (int x = 0; x < Tab.length; x++)
		{
			// The cast truncates toward zero, so 3.9 counts in bin 3 and -0.5 counts in bin 0.
			int v = (int) Tab[x];
			if (v != ForbiddenValue)
				Values[0][v]++;
		}
		FindMinMax();
	};

	// double 2D tab
	public void Fill(double[][] Tab, int GrayLevel)
	{
		int TailleY = Tab.length;
		int TailleX = Tab[0].length;
		Allocate(GrayLevel + 1, 1);
		for (int y = 0; y < TailleY; y++)
			for (int x = 0; x < TailleX; x++)
				Values[0][(int) Tab[y][x]]++;
		FindMinMax();
	}

	// double 3D tab
	public void Fill(double[][][] Tab, int GrayLevel)
	{
		int TailleZ = Tab.length;
		int TailleY = Tab[0].length;
		int TailleX = Tab[0][0].length;
		Allocate(GrayLevel + 1, 1);
		for (int z = 0; z < TailleZ; z++)
			for (int y = 0; y < TailleY; y++)
				for (int x = 0; x < TailleX; x++)
					Values[0][(int) Tab[z][y][x]]++;
		FindMinMax();
	}

	/**
	 * Loops over all GrayLevel bins, which is the full array length, and ignores empty bins and
	 * ForbidenColor. On an empty histogram, MaxValue and MaxColor stay -1 and MinColor stays
	 * GrayLevel + 1.
	 */
	private void FindMinMax()
	{
		Arrays.fill(MaxValues, -1);
		Arrays.fill(MaxColors, -1);
		// GrayLevel + 1 is an out-of-range start value, so any real bin replaces it.
		Arrays.fill(MinColors, GrayLevel + 1);
		MinColor = GrayLevel + 1;
		MaxColor = -1;
		MaxValue = -1;
		for (int c = 0; c < nbChannel; c++)
		{
			int values[] = Values[c];
			for (int g = 0; g < GrayLevel; g++)
				if (0 < values[g] && g != ForbidenColor)
				{
					if (values[g] > MaxValues[c])
						MaxValues[c] = values[g];
					if (g < MinColors[c])
						MinColors[c] = g;
					if (g > MaxColors[c])
						MaxColors[c] = g;
				}
			values = null;
			if (MaxValues[c] > MaxValue)
				MaxValue = MaxValues[c];
			if (MinColors[c] < MinColor)
				MinColor = MinColors[c];
			if (MaxColors[c] > MaxColor)
				MaxColor = MaxColors[c];
		}
	};

	/**
	 * Allocate or reallocate the histogram structure. Histogram values are set to 0
	 * 
	 * @param GrayLevel
	 *            grayscale level value range
	 * @param nbChannel
	 *            number of channels
	 */
	protected void Allocate(int GrayLevel, int nbChannel)
	{
		// The arrays are reused when the shape is unchanged. Arrays returned earlier by the
		// getters are therefore overwritten by the next Fill.
		if (this.GrayLevel != GrayLevel || this.nbChannel != nbChannel)
		{
			this.GrayLevel = GrayLevel;
			this.nbChannel = nbChannel;
			Values = null;
			Values = new int[nbChannel][GrayLevel];
			// Values for each channel
			MaxValues = null;
			MaxValues = new int[nbChannel];
			MaxColors = null;
			MaxColors = new int[nbChannel];
			MinColors = null;
			MinColors = new int[nbChannel];
		}
		// Clears the counts on both the reuse path and the fresh-allocation path, so repeated Fill
		// calls never accumulate.
		ArrayOperations.Fill(Values, 0);
	}

	/**
	 * Return the Range of the histogram
	 * 
	 * @return number of grayscale levels (bins) of the histogram
	 */
	public int getGrayLevel()
	{
		return GrayLevel;
	}

	/**
	 * Return the maximum count (i.e. the maximum value of the histogram)
	 * 
	 * @return maximum count of the histogram
	 */
	public int getMaxValue()
	{
		return MaxValue;
	}

	/**
	 * Return the minimum nonzero Grayscale level value (i.e. the minimum value for
	 * which values are nonzero)
	 * 
	 * @return minimum nonzero Grayscale level value
	 */
	public int getMinColor()
	{
		return MinColor;
	}

	/**
	 * Return the maximum nonzero Grayscale level value
	 * (i.e. the maximum grayscale level value for which values are nonzero)
	 * 
	 * @return maximum nonzero Grayscale level value
	 */
	public int getMaxColor()
	{
		return MaxColor;
	}

	/**
	 * Return the maximum count in each channel (i.e.
	 * the maximum value of the histogram per channel)
	 * 
	 * @return maximum count per channel
	 */
	public int[] getMaxValues()
	{
		// Returns internal arrays, not copies; the other getters below do the same.
		return MaxValues;
	}

	/**
	 * Return the minimum nonzero Grayscale level value per channel (i.e.
	 * the minimum value for which values are nonzero)
	 * 
	 * @return minimum nonzero Grayscale level value per channel
	 */
	public int[] getMinColors()
	{
		return MinColors;
	}

	/**
	 * Return the maximum nonzero Grayscale level value per channel
	 * (i.e. the maximum grayscale level value for which values are nonzero)
	 * 
	 * @return maximum nonzero Grayscale level value per channel
	 */
	public int[] getMaxColors()
	{
		return MaxColors;
	}

	/**
	 * Return the Grayscale level values number tab for each channel
	 * 
	 * @return Grayscale level values number tab for each channel
	 */
	public int[][] getValues()
	{
		return Values;
	}

	/**
	 * Return the Grayscale level values number tab for channel index
	 * 
	 * @param index
	 *            channel index
	 * @return Grayscale level values number tab for channel index
	 */
	public int[] getValues(int index)
	{
		// index must be below the channel count of the last Fill.
		return Values[index];
	}
}
