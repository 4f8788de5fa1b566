package processing.filters;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayNew;
import arrays.ArrayOperations;
import arrays.ArrayTools;

import dv.DV;
import dv.DvArithmetic;
import dv.DvComparator;
import dv.DvDrawer;
import dv.DvFeatures;
import dv.DvNew;
import dv.DvOperations;
import dv.DvTools;

import filesAndFolders.FilesFolders;

import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.fourier.FFT;
import mathematics.fourier.FastFourierTransform;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.bigdata.BigDataProcessor;

import stacks.StackArithmetic;
import stacks.StackDrawer;
import stacks.StackFeatures;
import stacks.StackNew;
import stacks.StackTools;

import utils.strings.StringToolsImageDV;

public class Gabor implements SignalFilter
{
//____ STATIC ______________________________________________________________________________________
	
	/** The final value between the N kernels (the smaller).
	 */
	public static final int MIN= 0;

	/** The final value between the N kernels (the bigger).
	 */
	public static final int MAX= 1;

	/** The final value between the N kernels (the mean).
	 */
	public static final int AVERAGE= 2;

//____ VARIABLES ___________________________________________________________________________________

	/** The Gabor kernels.
	 */
	public StructuringElement[]gabormasks= null;

	/** The Gabor 3D kernels.
	 */
	public StructuringElement3D[]gm3= null;

	/** Precompute the FFTs.
	 */
	private boolean precomputefft= true;

	/** The FFTs of the Gabor kernels.
	 */
	private Object[]gaborfft= null;

	/** The FFT of the source.
	 */
	private Object srcfft= null;

	/** The FFT of the result.
	 */
	private Object resultmult= null;

	/** fft: <code>null</code> = spatial domain, otherwise: frequency (fourier) domain.
	 */
	private FFT fft= null;

	/** Buffer containing the merged convolution values of the Gabor kernels.
	 */
	private double[][]resultgabor= null;
	
	/** Temporary buffer.
	 */
	private double[][]tempresult= null;

	/** The greyscale image.
	 */
	private double[][]image= null;

	/** Buffer containing the merged convolution values of the Gabor kernels.
	 */
	private DV resgabor= null;
	
	/** Temporary DV.
	 */
	private DV tmpres= null;

	/** Orientation of each selected response.
	 */
	private int[][]answer= null;

	/** Gabor angle gradient in DEGREE.
	 */
	private int[]orientations= null;

	/** Value in the mask that must be ignore.
	 */
	private int ForbiddenValue= -1;

	/** Convolution filter.
	 */
	private final ConvolutionFilter cvf= new ConvolutionFilter();
	
	/** To extract tab[].
	 */
	private final ArrayFeatures AF= new ArrayFeatures();

	/** To extract DV information.
	 */
	private final DvFeatures DF= new DvFeatures();

	/** To extract stack information.
	 */
	private final StackFeatures SF= new StackFeatures();

	/** Angulation start in DEGREE.
	 */
	private int ThetaStart;

	/** Angulation end in DEGREE.
	 */
	private int ThetaEnd;

	/** Angulation step in DEGREE.
	 */
	private int ThetaStep;

	/** Phase start in DEGREE.
	 */
	private int PhiStart;

	/** Phase end in DEGREE.
	 */
	private int PhiEnd;

	/** Phase step in DEGREE.
	 */
	private int PhiStep;

	/** Other angle start in DEGREE (3D only).
	 */
	private int AlphaStart;

	/** Other angle end in DEGREE (3D only).
	 */
	private int AlphaEnd;

	/** Other angle step in DEGREE (3D only).
	 */
	private int AlphaStep;

	/** Standard deviation.
	 */
	private double SigmaX;

	/** Standard deviation.
	 */
	private double SigmaY;

	/** Standard deviation (3D only).
	 */
	private double SigmaZ;

	/** Lambda.
	 */
	private double Lambda;
	
	/** Shift of the corresponding sinus signal in RADIAN.
	 */
	private double Phase;
	
	/** How to merge the responses.
	 */
	private int action;

	/** Do we use the minimum oscillation?
	 */
	private boolean minimumoscillation= false;

	/** Connected component labeling algorithm.
	 */
	private final ConnectedComponentLabeling ccl= new UnionFindCcl();

	/** Output is float type (true) or short type (false)? Default: false.
	 */
	private boolean BasicProcessing= false;

	/** Shall we ignore borders (frames) when applying the filter? Default: true.
	 */
	private boolean IgnoreBorders= true;
	

//____ METHODS______________________________________________________________________________________

	/** Apply the Gabor filter to a BufferedImage.
	 * @param source - Input BufferedImage. It can be 8 or 16 bits, gray level. One channel required.
	 * @param nbCPU - Number of CPUs to be used.
	 * @return Gabor filtered result.
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result= new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_USHORT_GRAY);

		Filter(source, result, nbCPU);
		
		return result;
	}

	/** Apply the Gabor filter to a BufferedImage.
	 * @param source - Input BufferedImage. It can be 8 or 16 bits, gray level. One channel required.
	 * @param result - Result. Borders effect only for Gabor kernel sized 1 or less (or if IgnoreBorders is true).
	 * This gray level BufferedImage must have identic dimensions (and depth) as source.
	 * @param nbCPU - Number of CPUs to be used.
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// IgnoreBorders defaults to true, so the 2D path requires IgnoreBorders(false) to be
		// called first.
		if (IgnoreBorders)
			throw new IllegalArgumentException("IgnoreBorders not supported (yet).");

		if (gabormasks==null)
			throw new IllegalArgumentException("Kernels must be created beforehand.");

		if (! ImageTools.isGrayLevel(source))
			throw new IllegalArgumentException("Image source must be gray level.");

		if (nbCPU<1)
			throw new IllegalArgumentException("nbCPU < 1.");

		if (! ImageTools.areDimensionsEqual(source, result))
			throw new IllegalArgumentException("Images source and result must have identic dimensions.");

		if (result.getType()!=BufferedImage.TYPE_USHORT_GRAY)
			throw new IllegalArgumentException("Result image must be TYPE_USHORT_GRAY.");
		
		int width= source.getWidth(), height= source.getHeight();
		
		// Buffers are kept between calls and reallocated only when the image size changes.
		if (resultgabor==null || width!=resultgabor[0].length || height!=resultgabor.length)
		{
			resultgabor= null;
			resultgabor= new double[height][width];
			
			tempresult= null;
			tempresult= new double[height][width];

			answer= null;
			answer= new int[height][width];
		}

		// Seeds the accumulator so the first kernel always replaces it for MIN and MAX and adds
		// onto zero for AVERAGE.
		switch(action)
		{
			case MIN:
				ArrayOperations.Fill(resultgabor, Double.MAX_VALUE);
			break;

			case MAX:
				ArrayOperations.Fill(resultgabor, -Double.MAX_VALUE);
			break;

			case AVERAGE:
				ArrayOperations.Fill(resultgabor, 0.0);
			break;

			default:
				throw new IllegalArgumentException("Unknown action.");
		}

		if (fft!=null)
		{
			if (! ImageTools.isGrayLevel(source))
				throw new IllegalArgumentException("Only gray level images supported.");

			// The FFT workspaces are rebuilt when they are missing or the image size changed.
			// Precomputed kernel spectra are tied to that size, so they are redone too.
			if (srcfft==null || gaborfft[0]==null || ! fft.fft.areDimensionsCorrect(source, srcfft))
			{
				srcfft= null;
				srcfft= fft.fft.CreateObject(source);
				resultmult= null;
				resultmult= fft.fft.CreateObject(source);
				
				if (precomputefft)
				{
					for (int i= 0; i < gaborfft.length; i++)
					{
						gaborfft[i]= null;
						gaborfft[i]= fft.fft.CreateObject(source);
						// The spatial kernel is placed into a source-sized buffer before its
						// forward transform (-1).
						fft.fft.Transform(gabormasks[i], gaborfft[i]);
						fft.Compute2D(gaborfft[i], FFT.DIRECT, nbCPU);
					}
				}
			}
			
			fft.fft.Transform(source, srcfft);
			fft.Compute2D(srcfft, FFT.DIRECT, nbCPU);

			for (int g= 0; g < gaborfft.length; g++)
			{
				if (! precomputefft)
				{
					gaborfft[g]= null;
					gaborfft[g]= fft.fft.CreateObject(source);
					fft.fft.Transform(gabormasks[g], gaborfft[g]);
					fft.Compute2D(gaborfft[g], FFT.DIRECT, nbCPU);
				}
				
				// Multiplying in the frequency domain gives the convolution of the source with
				// kernel g.
				fft.fft.Multiply2D(srcfft, gaborfft[g], resultmult);
				// Without precomputation, each kernel spectrum is released right after use to
				// bound memory to one at a time.
				if (! precomputefft) gaborfft[g]= null;
				// Inverse transform (1). Some implementations then need a quadrant shift to
				// re-centre the result.
				fft.Compute2D(resultmult, FFT.INVERSE, nbCPU);
				if (fft.fft.ShiftRequired()) fft.fft.Shift(resultmult);
				fft.fft.Transform(resultmult, tempresult);
				
				switch(action)
				{
					case MIN:
						for (int y= 0; y < height; y++)
							for (int x= 0; x < width; x++)
								if (resultgabor[y][x]>tempresult[y][x])
								{
									resultgabor[y][x]= tempresult[y][x];
									// Records which orientation produced the selected value. It is
									// filled only for MIN and MAX.
									answer[y][x]= orientations[g];
								}
					break;

					case MAX:
						for (int y= 0; y < height; y++)
							for (int x= 0; x < width; x++)
								if (resultgabor[y][x] < tempresult[y][x])
								{
									resultgabor[y][x]= tempresult[y][x];
									answer[y][x]= orientations[g];
								}
					break;

					case AVERAGE:
						ArrayArithmetic.Add(resultgabor, tempresult, resultgabor);
					break;

					default:
						throw new IllegalArgumentException("Unknown action.");
				}
			}

			switch(action)
			{
				case AVERAGE:
					// The sum over all kernels becomes the mean.
					ArrayArithmetic.Divide(resultgabor, gabormasks.length, resultgabor);
				break;
			}
			
			// Shifts values to start at zero, then scales down only if they exceed 65535. For
			// example, a range of -100..70000 becomes 0..70100, then is scaled by 65535/70100.
			double min= AF.Minimum(resultgabor);
			if (min < 0.0) ArrayArithmetic.Add(resultgabor, -min, resultgabor);
			// The output is read from tempresult, so the unscaled copy is needed when no scaling
			// happens.
			ArrayNew.Copy(resultgabor, tempresult);
			
			double max= AF.Maximum(resultgabor);
			if (max > 65535.0)
			{
				ArrayArithmetic.Divide(resultgabor, max, tempresult);
				ArrayArithmetic.Multiply(tempresult, 65535.0, tempresult);
			}
			
			short[]shortbuffer= ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
	
			int pos= 0;
			for (int y= 0; y < height; y++)
				for (int x= 0; x < width; x++)
					shortbuffer[pos++]= (short)(tempresult[y][x] + 0.5);

			shortbuffer= null;
			
			return;
		}

		// Only the frequency-domain path produces a result.
		throw new IllegalArgumentException("Use the FFT, bug generating strong border effects without.");
	}

	/** Apply the Gabor filter on a 2D-3D image.
	 * @param source - Input 2D-3D image. It can be 8 (-> UC) or 16 bits (signed, -> S), gray level. One channel required.
	 * @param nbCPU - Number of CPUs to be used.
	 * @return Gabor filtered result.
	 */
	public DV Filter(DV source, int nbCPU)
	{
		// Type -32 is the float DV and 16 the short DV; the check in the two-argument Filter
		// expects these values.
		DV result= BasicProcessing? new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_FLOAT_GRAY): new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_SHORT_GRAY);

		Filter(source, result, nbCPU);
		
		return result;
	}

	/** Apply the Gabor filter on a 2D-3D image.
	 * @param source - Input 2D-3D image. It can be 8 (-> UC) or 16 bits (signed, -> S), gray level. One channel required.
	 * @param result - Result. Borders effect only for Gabor kernel sized 1 or less (or if IgnoreBorders is true).
	 * This DV must have identic dimensions (and depth) as source. It must be TYPE_FLOAT_GRAY when BasicProcessing is true; TYPE_SHORT_GRAY  otherwise.
	 * @param nbCPU - Number of CPUs to be used.
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		if (gm3==null)
			throw new IllegalArgumentException("Kernels must be created beforehand.");

		if (! DvTools.isGrayLevel(source))
			throw new IllegalArgumentException("DV source must be gray level.");
		
		if (source.Channel!=1)
			throw new IllegalArgumentException("Only one channel required.");

		if (nbCPU<1)
			throw new IllegalArgumentException("nbCPU < 1.");

		if (! DvTools.areDimensionsEqual(source, result))
			throw new IllegalArgumentException("DV source and result must have identic dimensions.");
		
		if (BasicProcessing)
		{
			if (result.Type!=DV.TYPE_FLOAT_GRAY)
				throw new IllegalArgumentException("Result DV must be TYPE_FLOAT_GRAY.");
		}
		else if (result.Type!=DV.TYPE_SHORT_GRAY)
			throw new IllegalArgumentException("Result DV must be TYPE_SHORT_GRAY.");

		int width= source.SizeX, height= source.SizeY, depth= source.SizeZ;

		// The float workspaces are reused while the dimensions match. Old ones are released with
		// Kill before being replaced.
		if (resgabor==null || !DvTools.areDimensionsEqual(source, resgabor))
		{
			if (resgabor!=null) resgabor.Kill();
			resgabor= null;
			resgabor= new DV(width, height, depth, 1, DV.TYPE_FLOAT_GRAY);
			
			if (tmpres!=null) tmpres.Kill();
			tmpres= null;
			tmpres= DvNew.Same(resgabor);
		}

		switch(action)
		{
			case MIN:
				DvOperations.Fill(resgabor, Float.MAX_VALUE);
			break;

			case MAX:
				DvOperations.Fill(resgabor, -Float.MAX_VALUE);
			break;

			case AVERAGE:
				DvOperations.Fill(resgabor, 0.0);
			break;

			default:
				throw new IllegalArgumentException("Unknown action.");
		}

		if (fft!=null)
		{
			if (! DvTools.isGrayLevel(source))
				throw new IllegalArgumentException("Only gray level volumes supported.");

			// Unlike 2D, kernel spectra are not cached here. They are built inside the loop when
			// precomputefft is false.
			if (srcfft==null || gaborfft[0]==null || ! fft.fft.areDimensionsCorrect(source, srcfft))
			{
				srcfft= null;
				srcfft= fft.fft.CreateObject(source);
				resultmult= null;
				resultmult= fft.fft.CreateObject(source);
			}
			
			fft.fft.Transform(source, srcfft);
			fft.Compute3D(srcfft, FFT.DIRECT, nbCPU);

			for (int g= 0; g < gaborfft.length; g++)
			{
				if (! precomputefft)
				{
					gaborfft[g]= null;
					gaborfft[g]= fft.fft.CreateObject(source);
					fft.fft.Transform(gm3[g], gaborfft[g]);
					fft.Compute3D(gaborfft[g], FFT.DIRECT, nbCPU);
				}
				
				fft.fft.Multiply3D(srcfft, gaborfft[g], resultmult);
				if (! precomputefft) gaborfft[g]= null;
				fft.Compute3D(resultmult, FFT.INVERSE, nbCPU);
				if (fft.fft.ShiftRequired()) fft.fft.Shift(resultmult);
				fft.fft.Transform(resultmult, tmpres);

				switch(action)
				{
					case MIN:
						DvComparator.Compare(tmpres, "<", resgabor, tmpres, resgabor, resgabor);
					break;

					case MAX:
						DvComparator.Compare(tmpres, ">", resgabor, tmpres, resgabor, resgabor);
					break;

					case AVERAGE:
						DvArithmetic.Add(resgabor, tmpres, resgabor);
					break;

					default:
						throw new IllegalArgumentException("Unknown action.");
				}
			}

			switch(action)
			{
				case AVERAGE:
					// Multiplying by the reciprocal of the kernel count gives the mean.
					DvArithmetic.Multiply(resgabor, 1.f/gm3.length, resgabor);
				break;
			}
			
			// Float output is copied unnormalised. The sub-volume paths rely on this to normalise
			// across the whole volume afterwards.
			if (BasicProcessing)
			{
				DvNew.Copy(resgabor, result);
				return;
			}

			if (IgnoreBorders)
			{
				int bex= BorderEffectSizeX(), bey= BorderEffectSizeY(), bez= BorderEffectSizeZ();

				// Border voxels are set to +MAX so they cannot become the minimum, then to -MAX so
				// they cannot become the maximum. This way only the interior drives normalisation,
				// and the border ends at 0.
				DvDrawer.Borders(resgabor, Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
				float min= (float)DF.Minimum(resgabor, 0);
				if (min < 0.0) DvArithmetic.Add(resgabor, -min, resgabor);
				
				DvDrawer.Borders(resgabor, -Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
				float max= (float)DF.Maximum(resgabor, 0);
				if (max > 65535.0) DvArithmetic.Multiply(resgabor, 65535.f/max, resgabor);

				DvDrawer.Borders(resgabor, 0.f, bex, bex, bey, bey, bez, bez);
			}
			else
			{
				float min= (float)DF.Minimum(resgabor, 0);
				if (min < 0.0) DvArithmetic.Add(resgabor, -min, resgabor);
				
				float max= (float)DF.Maximum(resgabor, 0);
				if (max > 65535.0) DvArithmetic.Multiply(resgabor, 65535.f/max, resgabor);
			}
				
			short[]shortbuffer= result.getDataBufferShort(0);
			float[]floatbuffer= resgabor.getDataBufferFloat(0);

			// Both buffers are flat over the same single channel, so indices correspond one to
			// one.
			for (int x= 0; x < shortbuffer.length; x++)
				shortbuffer[x]= (short)(floatbuffer[x]+0.5);

			shortbuffer= null;
			floatbuffer= null;
			
			return;
		}

		throw new IllegalArgumentException("Please use the FFT, else a bug generates strong border effects.");
	}
	
	/** Gets the subvolume results of a 2D-3D Gabor filtering.
	 * @param images - Volume in a Java 2D array (one slice= one image, slices/images in z)
	 * in 16 bits short gray level deduced from file name order: x = volumes number, y = number of images.
	 * @param maxsize - Maximum number of elements.
	 * @param nbSubVolumes - Number of sub-volumes. No influence if maxelements is not reached. Python-like.
	 * @param nbCPU - Number of CPU to be used. No use if no more than 1 core.
	 * @return Result stack.
	 */
	public BufferedImage[]Filter(BufferedImage[]images, int maxsize, int nbSubVolumes, int nbCPU)
	{
		BufferedImage[]results= BasicProcessing? StackNew.SameFloat(images): StackNew.Same(images, BufferedImage.TYPE_USHORT_GRAY);
	
		Filter(images, maxsize, nbSubVolumes, results, nbCPU);
		
		return results;
	}

	/** Gets the subvolume results of a 2D-3D Gabor filtering.
	 * @param images - Volume in a Java 2D array (one slice= one image, slices/images in z)
	 * in 16 bits short gray level deduced from file name order: x = volumes number, y = number of images.
	 * @param maxsize - Maximum number of elements.
	 * @param nbSubVolumes - Number of sub-volumes. No influence if maxelements is not reached. Python-like.
	 * @param results - Result images for the volume.
	 * @param nbCPU - Number of CPU to be used. No use if no more than 1 core.
	 */
	public void Filter(BufferedImage[]images, int maxsize, int nbSubVolumes, BufferedImage[]results, int nbCPU)
	{
		if (gm3==null)
			throw new IllegalArgumentException("Kernels must be created beforehand.");

		if (! ImageTools.isGrayLevel(images[0]))
			throw new IllegalArgumentException("DV source must be gray level.");

		if (images[0].getRaster().getNumBands()!=1)
			throw new IllegalArgumentException("Only one channel/band required.");

		if (nbCPU<1)
			throw new IllegalArgumentException("nbCPU < 1.");

		if (! StackTools.areDimensionsEqual(images, results))
			throw new IllegalArgumentException("Images and results must have identic dimensions.");
				
		// With BasicProcessing the results receive the float output directly.
		if (! BasicProcessing && results[0].getType()!=BufferedImage.TYPE_USHORT_GRAY)
			throw new IllegalArgumentException("Result images must be TYPE_USHORT_GRAY.");

		BufferedImage[]tmps= BasicProcessing? results.clone(): StackNew.SameFloat(images);
		
		boolean oldbasic= BasicProcessing;
		// Each sub-volume call must return raw floats, so global min/max normalisation happens
		// once over the whole stack. The flag is restored afterwards.
		BasicProcessing= true;
		
		BigDataProcessor bdp= new BigDataProcessor();
		// Splits the stack into sub-volumes within maxsize and runs this filter on each, writing
		// into tmps.
		bdp.Process(images, this, maxsize, tmps, nbSubVolumes, nbCPU);
				
		BasicProcessing= oldbasic;

		// In float mode, tmps holds the result images themselves. Kill stops the workers and
		// empties only that copy of the array; the images are left as they are.
		if (BasicProcessing)
		{
			bdp.Kill();
			tmps= null;

			return;
			
		}
		
		if (IgnoreBorders)
		{
			int bex= BorderEffectSizeX(), bey= BorderEffectSizeY(), bez= BorderEffectSizeZ();

			StackDrawer.Borders(tmps, Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
			float min= (float)SF.Minimum(tmps);
			if (min < 0.0) StackArithmetic.Add(tmps, -min, tmps);
			
			StackDrawer.Borders(tmps, -Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
			float max= (float)SF.Maximum(tmps);
			if (max > 65535.0) StackArithmetic.Multiply(tmps, 65535.f/max, tmps);
			
			StackDrawer.Borders(tmps, 0.f, bex, bex, bey, bey, bez, bez);
		}
		else
		{
			float min= (float)SF.Minimum(tmps);
			if (min < 0.0) StackArithmetic.Add(tmps, -min, tmps);
			
			float max= (float)SF.Maximum(tmps);
			if (max > 65535.0) StackArithmetic.Multiply(tmps, 65535.f/max, tmps);
		}

		for (int i= 0; i < images.length; i++)
		{
			// Converts each float slice to unsigned short with rounding.
			short[]shortbuffer= ((DataBufferUShort)results[i].getRaster().getDataBuffer()).getData();
			float[]floatbuffer= ((DataBufferFloat)tmps[i].getRaster().getDataBuffer()).getData();

			for (int x= 0; x < shortbuffer.length; x++)
				shortbuffer[x]= (short)(floatbuffer[x]+0.5);
	
			shortbuffer= null;
			floatbuffer= null;
			
			tmps[i]= null;
		}
		
		tmps= null;
		
		bdp.Kill();
		bdp= null;

		// Asks for collection of the large float stack that was just released.
		System.gc();
	}

	/** Apply the Gabor filter on a 2D-3D image.
	 * @param images - Volume in a Java 2D array (one slice= one image, slices/images in z)
	 * in 16 bits short gray level deduced from file name order: x = volumes number, y = number of images.
	 * @param maxsize - Maximum number of elements.
	 * @param nbSubVolumes - Number of sub-volumes. No influence if maxelements is not reached. Python-like.
	 * @param resdirectory - Path of the directory where results will be written.
	 * @param suffix - Suffix used to discriminate between images.
	 * @param nbCPU - Number of CPU to be used. No use if no more than 1 core.
	 */
	public void Filter(File[]images, int maxsize, int nbSubVolumes, String resdirectory, String suffix, int nbCPU) throws IOException
	{
		if (gm3==null)
			throw new IllegalArgumentException("Kernels must be created beforehand.");

		if (nbCPU<1)
			throw new IllegalArgumentException("nbCPU < 1.");

		boolean oldbasic= BasicProcessing;
		// As in the stack version, the sub-volumes must come back as raw floats.
		BasicProcessing= true;
		
		BufferedImage im0= ImageIO.Read(images[0]);
		// A float image with the first slice's size serves as the template for every sub-volume.
		BufferedImage sample= ImageNew.SameFloat(im0);
		im0= null;
		
		BigDataProcessor bdp= new BigDataProcessor();
		// Slices are read from the files and all results are returned in memory (false: nothing is
		// written to disk). Kill empties the array the workers share, so a copy of it is kept.
		BufferedImage[]results= bdp.Process(images, this, maxsize, nbSubVolumes, sample, false, null, null, nbCPU).clone();
		bdp.Kill();
		bdp= null;

		BasicProcessing= oldbasic;

		String ext= StringToolsImageDV.FindExtension(images[0].getName());

		if (BasicProcessing)
		{
			for (int i= 0; i < images.length; i++)
			{
				// The float output name replaces the source extension with the suffix and adds .tif.
				ImageIO.Write(results[i], resdirectory+"/"+images[i].getName().replace("."+ext, suffix)+".tif", ImageIO.TIF);
				results[i]= null;
			}
			results= null;
			sample= null;
			
			System.gc();
			
			return;
			
		}

		if (IgnoreBorders)
		{
			int bex= BorderEffectSizeX(), bey= BorderEffectSizeY(), bez= BorderEffectSizeZ();

			StackDrawer.Borders(results, Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
			float min= (float)SF.Minimum(results);
			if (min < 0.0) StackArithmetic.Add(results, -min, results);
			
			StackDrawer.Borders(results, -Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
			float max= (float)SF.Maximum(results, 0);
			if (max > 65535.0) StackArithmetic.Multiply(results, 65535.f/max, results);
			
			StackDrawer.Borders(results, 0.f, bex, bex, bey, bey, bez, bez);
		}
		else
		{
			float min= (float)SF.Minimum(results);
			if (min < 0.0) StackArithmetic.Add(results, -min, results);
			
			float max= (float)SF.Maximum(results, 0);
			if (max > 65535.0) StackArithmetic.Multiply(results, 65535.f/max, results);
		}

		File resdir= new File(resdirectory);

		if (!resdir.exists()) resdir.mkdirs();
		
		// One output image is reused for every slice, which assumes all slices share the first
		// slice's size.
		BufferedImage res= ImageNew.Same(sample, BufferedImage.TYPE_USHORT_GRAY);
		short[]sbout= ((DataBufferUShort)res.getRaster().getDataBuffer()).getData();
		float[]fb;
		
		for (int i= 0; i < images.length; i++)
		{
			fb= ((DataBufferFloat)results[i].getRaster().getDataBuffer()).getData();
			
			for (int x= 0; x < sbout.length; x++)
				sbout[x]= (short)(fb[x]+0.5);

			ImageIO.Write(res, resdir.getAbsolutePath()+"/"+images[i].getName().replace("."+ext, suffix)+".png", ImageIO.PNG);
			
			fb= null;
			results[i]= null;
		}

		sbout= null;
		results= null;
		
		System.gc();
	}

	/** Apply the Gabor filter on a 2D-3D image, the intermediate results being stored as files in the result directory.
	 * @param images - Volume in a Java 2D array (one slice= one image, slices/images in z)
	 * in 16 bits short gray level deduced from file name order: x = volumes number, y = number of images.
	 * @param maxsize - Maximum number of elements.
	 * @param nbSubVolumes - Number of sub-volumes to be read and processed. No influence if maxelements is not reached. Python-like.
	 * @param suffix - Suffix used to discriminate between images.
	 * @param resdirectory - Path of the directory where results will be written.
	 * @param nbCPU - Number of CPU to be used. No use if no more than 1 core.
	 */
	public void FilterExtreme(File[]images, int maxsize, int nbSubVolumes, String resdirectory, String suffix, int nbCPU) throws IOException
	{
		if (gm3==null)
			throw new IllegalArgumentException("Kernels must be created beforehand.");

		if (nbCPU<1)
			throw new IllegalArgumentException("nbCPU < 1.");

		boolean oldbasic= BasicProcessing;
		BasicProcessing= true;
		
		BufferedImage im0= ImageIO.Read(images[0]);
		BufferedImage sample= ImageNew.SameFloat(im0);
		im0= null;
		
		BigDataProcessor bdp= new BigDataProcessor();
		// Sub-volume results are written as intermediate files into resdirectory (true) instead of
		// being kept in memory.
		bdp.Process(images, this, maxsize, nbSubVolumes, sample, true, resdirectory, suffix, nbCPU);
		bdp.Kill();
		bdp= null;

		BasicProcessing= oldbasic;

		String ext= StringToolsImageDV.FindExtension(images[0].getName());

		if (BasicProcessing)
		{
			sample= null;
			System.gc();
			return;	
		}

		// The intermediate float results are read back from the TIF file written for each image, in order.
		File[]results= new File[images.length];
		for (int i= 0; i < images.length; i++) results[i]= new File(resdirectory, images[i].getName().replace("."+ext, suffix+".tif"));
		
		if (IgnoreBorders)
		{
			int bex= BorderEffectSizeX(), bey= BorderEffectSizeY(), bez= BorderEffectSizeZ();

			StackDrawer.Borders(results, Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
			float min= (float)SF.Minimum(results);
			if (min < 0.0) StackArithmetic.Add(results, -min, results);
			
			StackDrawer.Borders(results, -Float.MAX_VALUE, bex, bex, bey, bey, bez, bez);
			float max= (float)SF.Maximum(results);
			if (65535.0 < max) StackArithmetic.Multiply(results, 65535.f/max, results);
			
			StackDrawer.Borders(results, 0.f, bex, bex, bey, bey, bez, bez);
		}
		else
		{
			// A single pass computes both extremes, which are then read with the getters.
			SF.MinMaximum(results);
			float min= (float)SF.Minimum();
			float max= (float)SF.Maximum();
			
			if (min < 0.0) StackArithmetic.Add(results, -min, results);
			
			if (65535.0 < max) StackArithmetic.Multiply(results, 65535.f/max, results);
		}

		File resdir= new File(resdirectory);

		if (!resdir.exists()) resdir.mkdirs();
		
		BufferedImage res= ImageNew.Same(sample, BufferedImage.TYPE_USHORT_GRAY);
		sample= null;
		short[]sbout= ((DataBufferUShort)res.getRaster().getDataBuffer()).getData();
		float[]fb;
		
		for (int i= 0; i < images.length; i++)
		{
			im0= ImageIO.Read(results[i]);
			fb= ((DataBufferFloat)im0.getRaster().getDataBuffer()).getData();
			
			for (int x= 0; x < sbout.length; x++)
				sbout[x]= (short)(fb[x]+0.5);

			ImageIO.Write(res, resdir.getAbsolutePath()+"/"+images[i].getName().replace("."+ext, suffix)+".png", ImageIO.PNG);
			
			// Each intermediate file is deleted once its PNG has been written.
			FilesFolders.Delete(results[i]);

			fb= null;
			im0= null;
		}

		sbout= null;
		Arrays.fill(results, null);
		results= null;
		
		System.gc();
	}

	/** Creates the desired 2D Gabor kernels.
	 * @param ThetaStart - Starting angle (in DEGREE).
	 * @param ThetaEnd - Ending angle (in DEGREE).
	 * @param ThetaStep - Angle step (in DEGREE).
	 * @param SigmaX - Standard deviation.
	 * @param SigmaY - Standard deviation.
	 * @param Lambda - Lambda.
	 * @param Psi - Shift of the corresponding sinus signal (leads to an odd or even Gabor function).
	 * @param MinimumOscillation - Keep only the central lobe and its neighbouring lobes.
	 * @param Action - How to merge Gabor kernel responses.
	 */
	public void CreateKernels(int ThetaStart, int ThetaEnd, int ThetaStep, double SigmaX, double SigmaY, double Lambda, double Psi, boolean MinimumOscillation, int Action)
	{
		this.ThetaStart= ThetaStart;
		this.ThetaEnd= ThetaEnd;
		this.ThetaStep= ThetaStep;
		this.SigmaX= SigmaX;
		this.SigmaY= SigmaY;
		this.Lambda= Lambda;
		this.Phase= Psi;
		this.minimumoscillation= MinimumOscillation;
		this.action= Action;
		
		int start= ThetaStart, end= ThetaEnd, step= ThetaStep;
		int num= 0;
		
		switch(action)
		{
			case MIN:
			case MAX:
			case AVERAGE:
				// Number of orientations, using integer division. For example, 0..170 by 10 gives
				// 18 kernels. A step of 0 raises ArithmeticException here.
				int size= (((end-start)/step)+1);
				gabormasks= new StructuringElement[size];
				gaborfft= new Object[size];
				orientations= new int[size];

				// The kernel index num lines up with orientations[num], which lets answer report
				// the winning angle.
				for (int theta= ThetaStart; theta <= ThetaEnd; theta+= ThetaStep, num++)
				{
					orientations[num]= theta;
					CreateKernel(num, SigmaX, SigmaY, Lambda, Psi, theta*Math.PI/180.);
				}
			break;

			default:
				throw new IllegalArgumentException("Unknown value of action.");
		}
	}

	/** Creates one 2D Gabor kernel.
	 * @param num - Number of the kernel.
	 * @param SigmaX - Standard deviation.
	 * @param SigmaY - Standard deviation.
	 * @param Lambda - Lambda.
	 * @param Psi - Shift of the corresponding sinus signal (leads to an odd or even Gabor function).
	 * If small, the even (cosine-like) signal dominates.
	 * If angle is small (which is often the case), this is close to a mexican hat.
	 * While angle increases, more of odd (sine-like) signal appears, leading to more than 1 close oscillation.
	 * @param Theta - The angle of the filter orientation.
	 * This corresponds to the direction (in radians) of the parallel stripes of the Gabor function in 2D.
	 */
	private void CreateKernel(int num, double SigmaX, double SigmaY, double Lambda, double Psi, double Theta)
	{
   	// Half-extent of the kernel in standard deviations. It is smaller when only the central lobes
   	// are kept, because the outer support would be zeroed anyway.
   	int nstds= minimumoscillation? 2: 3;

		final double SigmaX2= SigmaX*SigmaX;
		final double SigmaY2= SigmaY*SigmaY;
		
		// Half-width and half-height of the rotated Gaussian envelope. For example,
		// SigmaX=SigmaY=2, Theta=0 and nstds=3 give dXmax=dYmax=6, so the kernel is 13x13.
		double dXmax= Math.max(Math.abs(nstds*SigmaX*Math.cos(Theta)), Math.abs(nstds*SigmaY*Math.sin(Theta)));
		double dYmax= Math.max(Math.abs(nstds*SigmaX*Math.sin(Theta)), Math.abs(nstds*SigmaY*Math.cos(Theta)));

		// At least 1, so every kernel is at least 3x3 and has a centre with neighbours.
		int Xmax= (int)Math.max(1, Math.ceil(dXmax));
		int Ymax= (int)Math.max(1, Math.ceil(dYmax));
		
		final int dx= 2*Xmax+1, dy= 2*Ymax+1;

		double[][]gabor= new double[dy][dx], x_theta= new double[dy][dx], y_theta= new double[dy][dx];

		final double cos= Math.cos(Theta), sin= Math.sin(Theta);
		
		for (int y= 0; y < dy; y++)
			for (int x= 0; x < dx; x++)
			{
				// Pixel coordinates relative to the kernel centre, rotated by Theta. The stripes
				// run along x_theta.
				x_theta[y][x]= (x-Xmax)*cos+(y-Ymax)*sin;
				y_theta[y][x]= -(x-Xmax)*sin+(y-Ymax)*cos;
			}
		
		// Gaussian envelope times a cosine carrier of wavelength Lambda, shifted by Psi.
		for (int y= 0; y < dy; y++)
			for (int x= 0; x < dx; x++)
				gabor[y][x]= Math.exp(-0.5*(x_theta[y][x]*x_theta[y][x]/SigmaX2+y_theta[y][x]*y_theta[y][x]/SigmaY2))
				             *Math.cos(2*Math.PI/Lambda*x_theta[y][x]+Psi);

		if (minimumoscillation)
		{
			int[]testab= new int[dy*dx];
	
			int pos= 0;
			for (int y= 0; y < dy; y++)
				for (int x= 0; x < dx; x++)
				{
					if (gabor[y][x]>0) testab[pos]= 1;
					else if (gabor[y][x]<0) testab[pos]= -1;
					else testab[pos]= 0;
					pos++;
				}
			
			ccl.Label(testab, dx, dy, -100, true);
			
			int[]labels= ccl.Labels1D();
			int[]dt= new int[3];
	
			// dx and dy are always odd (2*max+1), so the middle index of the flat label array is
			// the kernel centre. For example, dx=5 and dy=3 give 15>>1=7, which is 1*5+2: row
			// Ymax, column Xmax.
			dt[0]= labels[labels.length>>1];

			// One slot per label plus one, so a label value can index the array directly,
			// including label 0.
			boolean[]lab= new boolean[ccl.ConnectedComponentsNumber()+1];
			Arrays.fill(lab, false);
			
			// The outer ring is skipped, so the 3x3 neighbour offsets below never leave the array.
			for (int y= 1; y < dy-1; y++)
				for (int x= 1; x < dx-1; x++)
					if (labels[x+y*dx]==dt[0])
						for (int i= -1; i <= 1; i++)
							for (int j= -1; j <= 1; j++)
							{
								// Marks the central lobe and every label touching it, which are
								// the lobes that will be kept.
								lab[labels[x+y*dx]]= true;
								lab[labels[dx*(y+i)+x+j]]= true;
							}
	
			// Copies the marked labels into dt in ascending order. dt has room for only three
			// labels: the centre and its two neighbouring lobes.
			for (int x= 0, y=0; x < lab.length; x++)
				if (lab[x]) dt[y++]= x;
			
			// Sets to zero every coefficient outside the kept lobes, leaving only the central
			// oscillation and its neighbours.
			pos= 0;
			for (int y= 0; y < dy; y++)
				for (int x= 0; x < dx; x++, pos++)
					if (labels[pos]!=dt[0] && labels[pos]!=dt[1] && labels[pos]!=dt[2])
						gabor[y][x]= 0;

			lab= null;
			dt= null;
			labels= null;
			
			testab= null;
		}
		
		// Copy filter
		gabormasks[num]= new StructuringElement(gabor);
		
		x_theta= null;
		y_theta= null;
	}

	/** Creates the desired 3D Gabor kernels (special gauss direction).
	 * @param ThetaStart - Starting angle (in DEGREE).
	 * @param ThetaEnd - Ending angle (in DEGREE).
	 * @param ThetaStep - Angle step (in DEGREE).
	 * @param PhiStart - Starting phase angle (in DEGREE).
	 * @param PhiEnd - Ending phase angle (in DEGREE).
	 * @param PhiStep - Phase angle step (in DEGREE).
	 * @param AlphaStart - Starting z-angle (in DEGREE).
	 * @param AlphaEnd - Ending z-angle (in DEGREE).
	 * @param AlphaStep - Z-angle step (in DEGREE).
	 * @param SigmaX - Standard deviation (direction x).
	 * @param SigmaY - Standard deviation (direction y).
	 * @param SigmaZ - Standard deviation (direction z).
	 * @param Lambda - Lambda.
	 * @param Phase - Shift of the corresponding sinus signal in RADIAN (leads to an odd or even Gabor function).
	 * If small (close to 0), the even (cosine-like) signal dominates.
	 * If angle is small (which is often the case), this is close to a mexican hat.
	 * While angle increases, more of odd (sine-like) signal appears, leading to more than 1 close oscillation.
	 * @param MinimumOscillation - Keep only the central lobe and its neighbouring lobes.
	 * @param Action - How to merge responses.
	 */
	public void CreateKernels3D_3Axes(int ThetaStart, int ThetaEnd, int ThetaStep, int PhiStart, int PhiEnd, int PhiStep, int AlphaStart, int AlphaEnd, int AlphaStep, double SigmaX, double SigmaY, double SigmaZ, double Lambda, double Phase, boolean MinimumOscillation, int Action)
	{
		this.ThetaStart= ThetaStart;
		this.ThetaEnd= ThetaEnd;
		this.ThetaStep= ThetaStep;
		this.PhiStart= PhiStart;
		this.PhiEnd= PhiEnd;
		this.PhiStep= PhiStep;
		this.AlphaStart= AlphaStart;
		this.AlphaEnd= AlphaEnd;
		this.AlphaStep= AlphaStep;
		this.SigmaX= SigmaX;
		this.SigmaY= SigmaY;
		this.SigmaZ= SigmaZ;
		this.Lambda= Lambda;
		this.Phase= Phase;
		this.minimumoscillation= MinimumOscillation;
		this.action= Action;

		int num= 0;		

		switch(action)
		{
			case MIN:
			case MAX:
			case AVERAGE:
				// Only the local parameters are forced to 1; the stored step fields keep the value
				// that was passed in.
				if (ThetaStep==0) ThetaStep= 1;
				if (PhiStep==0) PhiStep= 1;
				if (AlphaStep==0) AlphaStep= 1;
				
				// Product of the three angle counts. For example, theta 0..90 by 45 (3), phi 0..0
				// (1) and alpha 0..90 by 90 (2) give 6 kernels.
				int size= (((ThetaEnd-ThetaStart)/ThetaStep)+1) * (((PhiEnd-PhiStart)/PhiStep)+1) *  (((AlphaEnd-AlphaStart)/AlphaStep)+1);
				gm3= new StructuringElement3D[size];
				gaborfft= new Object[size];
				
				// Alpha is the outer loop and theta the inner one, so num increases fastest with
				// theta.
				for (int alpha= AlphaStart; alpha <= AlphaEnd; alpha+= AlphaStep)
					for (int phi= PhiStart; phi <= PhiEnd; phi+= PhiStep)
						for (int theta= ThetaStart; theta <= ThetaEnd; theta+= ThetaStep, num++)
							CreateKernel3D_3Axes(num, SigmaX, SigmaY, SigmaZ, Lambda, Phase, theta*Math.PI/180., phi*Math.PI/180., alpha*Math.PI/180.);
		
			break;

			default:
				throw new IllegalArgumentException("Unknown value of action.");
		}
	}

	/** Creates one 3D Gabor kernel filter (special gauss direction).
	 * @param num - Number of the kernel.
	 * @param SigmaX - Standard deviation (direction x).
	 * @param SigmaY - Standard deviation (direction y).
	 * @param SigmaZ - Standard deviation (direction z).
	 * @param Lambda - Lambda.
	 * @param Phase - Shift of the corresponding sinus signal in RADIAN (leads to an odd or even Gabor function).
	 * If small (close to 0), the even (cosine-like) signal dominates.
	 * If angle is small (which is often the case), this is close to a mexican hat.
	 * While angle increases, more of odd (sine-like) signal appears, leading to more than 1 close oscillation.
	 * @param Theta - The angle of the filter orientation.
	 * They correspond to direction (in radians).
	 * @param Phi - The phase angle of the filter.
	 * @param Alpha - Alpha angle around axis z.
	 */
	private void CreateKernel3D_3Axes(int num, double SigmaX, double SigmaY, double SigmaZ, double Lambda, double Phase, double Theta, double Phi, double Alpha)
	{
   	int nstds= minimumoscillation? 3: 4;

		final double SigmaX2= SigmaX*SigmaX;
		final double SigmaY2= SigmaY*SigmaY;
		final double SigmaZ2= SigmaZ*SigmaZ;
		
		double costheta= Math.cos(Theta);
		double sintheta= Math.sin(Theta);

		double cosphi= Math.cos(Phi);
		double sinphi= Math.sin(Phi);

		double cosalpha= Math.cos(Alpha);
		double sinalpha= Math.sin(Alpha);

		// Rows of the combined rotation matrix built from Theta, Phi and Alpha. Each row gives one
		// rotated axis.
		final double c0= cosalpha*costheta;
		final double c1= -sinalpha*sinphi*costheta+cosalpha*sintheta;
		final double c2= cosalpha*sinphi*costheta+sinalpha*sintheta;
		
		final double c3= cosphi*sintheta;
		final double c4= sinalpha*sinphi*sintheta+cosalpha*costheta;
		final double c5= -cosalpha*sinphi*costheta+sinalpha*costheta;
		
		final double c6= sinphi;
		final double c7= sinalpha*cosphi;
		final double c8= cosalpha*cosphi;

		// The largest projection of each sigma onto x, y and z sets the half-extent of the box.
		double[]max= new double[5];
		max[0]= Math.abs(SigmaX*cosalpha*costheta);
		max[1]= Math.abs(SigmaY*sinalpha*sinphi*costheta);
		max[2]= Math.abs(SigmaY*cosalpha*sintheta);
		max[3]= Math.abs(SigmaZ*cosalpha*sinphi*costheta);
		max[4]= Math.abs(SigmaZ*sinalpha*sintheta);
		
		double dXmax= AF.Maximum(max);

		max[0]= Math.abs(SigmaX*cosphi*sintheta);
		max[1]= Math.abs(SigmaY*sinalpha*sinphi*sintheta);
		max[2]= Math.abs(SigmaY*cosalpha*costheta);
		max[3]= Math.abs(SigmaZ*cosalpha*sinphi*costheta);
		max[4]= Math.abs(SigmaZ*sinalpha*costheta);
		
		double dYmax= AF.Maximum(max);

		max[0]= Math.abs(SigmaX*sinphi);
		max[1]= Math.abs(SigmaZ*sinalpha*cosphi);
		max[2]= Math.abs(SigmaZ*cosalpha*cosphi);
		
		// Only the first three entries are refilled for z, so the search is limited to them.
		double dZmax= AF.Maximum(max, 0,3);
		
		max= null;

		// Half-size is 2*nstds times the largest projection, and at least 1. For example, a
		// projection of 1.5 with nstds=3 gives ceil(9)=9, so the side is 19.
		int Xmax= (int)Math.max(1, Math.ceil(dXmax*2*nstds));
		int Ymax= (int)Math.max(1, Math.ceil(dYmax*2*nstds));
		int Zmax= (int)Math.max(1, Math.ceil(dZmax*2*nstds));

		final int dx= (Xmax<<1)+1, dy= (Ymax<<1)+1, dz= (Zmax<<1)+1;

		double[][][]x_theta= new double[dz][dy][dx], y_theta= new double[dz][dy][dx], z_theta= new double[dz][dy][dx], gabor= new double[dz][dy][dx];

		for (int z= 0; z < dz; z++)
			for (int y= 0; y < dy; y++)
				for (int x= 0; x < dx; x++)
				{
					x_theta[z][y][x]= (x-Xmax)*c0+(y-Ymax)*c1+(z-Zmax)*c2;
					y_theta[z][y][x]= -(x-Xmax)*c3+(y-Ymax)*c4+(z-Zmax)*c5;
					z_theta[z][y][x]= (x-Xmax)*c6-(y-Ymax)*c7+(z-Zmax)*c8;
				}
		
		for (int z= 0; z < dz; z++)
			for (int y= 0; y < dy; y++)
				for (int x= 0; x < dx; x++)
					gabor[z][y][x]= Math.exp(-(x_theta[z][y][x]*x_theta[z][y][x]/SigmaX2+y_theta[z][y][x]*y_theta[z][y][x]/SigmaY2+z_theta[z][y][x]*z_theta[z][y][x]/SigmaZ2)/2)
					                *Math.cos(2*Math.PI/Lambda*y_theta[z][y][x]+Phase);

		if (minimumoscillation)
		{
			int[]testab= new int[dz*dy*dx];
	
			int pos= 0;
			for (int z= 0; z < dz; z++)
				for (int y= 0; y < dy; y++)
					for (int x= 0; x < dx; x++)
					{
						if (gabor[z][y][x]>0) testab[pos]= 1;
						else if (gabor[z][y][x]<0) testab[pos]= -1;
						else testab[pos]= 0;
						pos++;
					}
			
			ccl.Label(testab, dx, dy, dz, -10000, true);
			int[]labels= ccl.Labels1D();
			int[]dt= new int[5];
			
			// Label of the central component
			dt[0]= labels[labels.length>>1];

			boolean[]lab= new boolean[ccl.ConnectedComponentsNumber()+1];
			Arrays.fill(lab, false);

			final int dx1=dx-1, dy1=dy-1, dz1=dz-1, dxy=dx*dy;
			
			// The central component is kept even if it does not touch the interior scan below.
			lab[dt[0]]= true;
			
			for (int z= 1; z < dz1; z++)
				for (int y= 1; y < dy1; y++)
					for (int x= 1; x < dx1; x++)
						if (labels[z*dxy+y*dx+x]==dt[0])
							for (int k= -1; k <= 1; k++)
								for (int i= -1; i <= 1; i++)
									for (int j= -1; j <= 1; j++)
									{
										// Index (z+k)*dxy+(y+i)*dx+x+j stays inside the array
										// because the loops skip the outer shell.
										lab[labels[(z+k)*dxy+(y+i)*dx+x+j]]= true;
									}
							
			int nb= 0;
			for (int x= 0; x < lab.length; x++)
				if (lab[x])
				{
					dt[nb++]= x;
				}

			pos= 0;
			for (int z= 0; z < dz; z++)
				for (int y= 0; y < dy; y++)
					for (int x= 0; x < dx; x++, pos++)
						if (! ArrayTools.Contains(dt, 0, nb, labels[pos]))
						{
							gabor[z][y][x]= 0;
						}
			
			lab= null;
			dt= null;
			labels= null;
			
			testab= null;
		}
		
		// Copy filter
		gm3[num]= new StructuringElement3D(gabor);
		
		gabor= null;
	}

	/** Sets the parameters of 2D and 3D Gabor filters and creates the corresponding kernels.
	 * @param parameters - Array of the 2D parameters:
	 * 1) Theta start (int, >= 0), 2) end (int > start), 3) step (> 0), 4) sigmaX (double > 0+ i.e. 1e-10),
	 * 5) sigmaY (double > 0+ i.e. 1e-10), 6) lambda (double > 0), 7) phase (0 - 90), 8) FFT object. <code>null</code> = no FFT.
	 * 9) Value in the mask that must be ignore. -1 = ignore nothing,
	 * 10) How to merge Gabor kernel responses, 11) Minimum oscillation, 12) Precompute the FFTs.
	 * 13) Ignore borders in filter results (not supported in 2D yet)?
	 * The same for the 3D Gabor filter without precompute FFTs option plus:
	 * 1) Phi start (int), 2) phi (int), 3) step (> 0), 4) Alpha start (int, >= 0), 5) Alpha end (int > start), 6) step (> 0), 7) sigma Z (double > 0+), 8) Shift of the corresponding sinus signal in RADIANS.
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		// The list length selects 2D (13) or 3D (19). The positions are those produced by
		// Parameters().
		switch(parameters.length)
		{
			case 13:
				precomputefft= (Boolean)parameters[11];
				CreateKernels((Integer)parameters[0], (Integer)parameters[1], (Integer)parameters[2], (Double)parameters[3], (Double)parameters[4], (Double)parameters[5], (Double)parameters[6], (Boolean)parameters[10], (Integer)parameters[9]);
				// Without an FFT object, fft stays null and every Filter call later throws.
				if (parameters[7]!=null) fft= new FFT((FastFourierTransform)parameters[7]);
				else fft= null;
				ForbiddenValue= (Integer)parameters[8];
				IgnoreBorders= (Boolean)parameters[12];
			break;

			case 19:
				// 3D kernel spectra are always rebuilt per kernel instead of being cached.
				precomputefft= false;
				CreateKernels3D_3Axes((Integer)parameters[0], (Integer)parameters[1], (Integer)parameters[2], (Integer)parameters[3], (Integer)parameters[4], (Integer)parameters[5], (Integer)parameters[6], (Integer)parameters[7], (Integer)parameters[8], (Double)parameters[9], (Double)parameters[10], (Double)parameters[11], (Double)parameters[12], (Double)parameters[13], (Boolean)parameters[17], (Integer)parameters[16]);
				if (parameters[14]!=null) fft= new FFT((FastFourierTransform)parameters[14]);
				else fft= null;
				ForbiddenValue= (Integer)parameters[15];
				IgnoreBorders= (Boolean)parameters[18];
			break;

			default:
				throw new IllegalArgumentException("Exactly 13 (2D) or 19 (3D) parameters required.");
		}
	}

	/** Extracts the list of parameters.
	 * @return The 13 (3D: 19) parameters used by this class.
	 */
	@Override
	public List<Object> Parameters()
	{
		// The order must match the indices read by Parameters(Object...): 13 entries for 2D and 19
		// for 3D. Clone depends on this.
		final List<Object> params= new ArrayList<Object>(19);
		
		params.add(ThetaStart);
		params.add(ThetaEnd);
		params.add(ThetaStep);

		// The phi and alpha ranges are only listed when 3D kernels exist. This shifts the later
		// indices (FFT moves from 7 to 14).
		if (gm3!=null)
		{
			params.add(PhiStart);
			params.add(PhiEnd);
			params.add(PhiStep);
			params.add(AlphaStart);
			params.add(AlphaEnd);
			params.add(AlphaStep);
		}

		params.add(SigmaX);
		params.add(SigmaY);

		if (gm3!=null) params.add(SigmaZ);

		params.add(Lambda);
		params.add(Phase);
		params.add(fft.fft);
		params.add(ForbiddenValue);
		params.add(action);
		params.add(minimumoscillation);

		// The precompute flag exists only in the 2D list. The 3D setter always forces it to false.
		if (gm3==null) params.add(precomputefft);
		
		params.add(IgnoreBorders);
		
		return params;
	}

	/** Border effect X size (pixels/voxels) (for junction processing).
	 * @return The border effect size in X (in pixels/voxels).
	 */
	@Override
	public int BorderEffectSizeX()
	{
		int max= 0;
		StructuringElement se;
		StructuringElement3D se3;
		
		if (gabormasks!=null)
		{
			for (int i= 0; i < gabormasks.length; i++)
			{
				se= gabormasks[i];
				if (max < se.getSizeX()) max= se.getSizeX();
				se= null;
			}
			
			// Half of the widest kernel. For example, a widest size of 13 gives a border of 6.
			return max>>1;
		}
		else if (gm3!=null)
		{
			for (int i= 0; i < gm3.length; i++)
			{
				se3= gm3[i];
				if (max < se3.getSizeX()) max= se3.getSizeX();
				se3= null;
			}
			
			return max>>1;
		}
		
		throw new IllegalStateException("Any structuring element defined.");
	}

	/** Border effect Y size (pixels/voxels) (for junction processing).
	 * @return The border effect size in Y (in pixels/voxels).
	 */
	@Override
	public int BorderEffectSizeY()
	{
		int max= 0;
		StructuringElement se;
		StructuringElement3D se3;
		
		if (gabormasks!=null)
		{
			for (int i= 0; i < gabormasks.length; i++)
			{
				se= gabormasks[i];
				if (max < se.getSizeY()) max= se.getSizeY();
				se= null;
			}
			
			return max>>1;
		}
		else if (gm3!=null)
		{
			for (int i= 0; i < gm3.length; i++)
			{
				se3= gm3[i];
				if (max < se3.getSizeY()) max= se3.getSizeY();
				se3= null;
			}
			
			return max>>1;
		}
		
		throw new IllegalStateException("Any structuring element defined.");
	}

	/** Border effect Z size (pixels/voxels) (for junction processing).
	 * @return The border effect size in Z (in pixels/voxels). 0 if 2D.
	 */
	@Override
	public int BorderEffectSizeZ()
	{
		int max= 0;
		StructuringElement3D se3;
		
		if (gabormasks!=null)
		{
			return 0;
		}
		else if (gm3!=null)
		{
			for (int i= 0; i < gm3.length; i++)
			{
				se3= gm3[i];
				if (max < se3.getSizeZ()) max= se3.getSizeZ();
				se3= null;
			}
			
			return max>>1;
		}
		
		throw new IllegalStateException("Any structuring element defined.");
	}

	/** Output DV is float type or int type?
	 * @param BasicProcessing <code>true</code> = Output DV is float type; <code>false</code> = int type.
	 */
	public void BasicProcessing(boolean BasicProcessing)
	{
		this.BasicProcessing= BasicProcessing;
	}

	/** Is the Output DV float or int type?
	 * @return <code>true</code> = float type; <code>false</code> = int type.
	 */
	public boolean BasicProcessing()
	{
		return BasicProcessing;
	}

	/** Shall we ignore borders (frames) when applying the filter?
	 * @param IgnoreBorders <code>true</code> = ignore borders; <code>false</code> = don't.
	 */
	public void IgnoreBorders(boolean IgnoreBorders)
	{
		this.IgnoreBorders= IgnoreBorders;
	}

	/** Are we ignoring borders (frames) when applying the filter?
	 * @return <code>true</code> = ignore borders; <code>false</code> = don't.
	 */
	public boolean IgnoreBorders()
	{
		return IgnoreBorders;
	}

	/** CLONE this filter -> new parameters are initialized with those of the cloned filter.
	 * @return clone of this filter.
	 */
	@Override
	public Gabor Clone()
	{
		Gabor clone= new Gabor();
		final List<Object> params= Parameters();
		final Object[]parameters= params.toArray();
		int pos= -1;
		
		switch(params.size())
		{
			case 13:
				pos= 7;
			break;

			case 19:
				pos= 14;
			break;

			default:
				throw new IllegalStateException("Parameters length is different of 12 or 18. Must not occur.");
		}

		// The FFT object is cloned, so the original and the clone do not share transform buffers.
		parameters[pos]= ((FastFourierTransform) parameters[pos]).Clone();
		clone.Parameters(parameters);
		// BasicProcessing is not in the parameter list and must be copied separately.
		clone.BasicProcessing= BasicProcessing;
		
		return clone;
	}

	/** Gets the results array.
	 * @return The internal resultgabor.
	 */
	public double[][]Result()
	{
		return resultgabor;
	}

	/** Gets the computed orientations.
	 * @return The internal orientations.
	 */
	public int[][]Orientations()
	{
		return answer;
	}
}
