package belnoZa;
import java.util.LinkedList;
import java.util.List;

import ixbeDex.ListTools;

/**
 * Methods for simple features and moments computing.
 */
public final class ArrayFeatures {
	/**
	 * Integral and IntegralAbs start at -1 until first computed; Size is shared state that every
	 * Integral, Counter and Average call overwrites, so the last call decides what later divisions
	 * use.
	 */
	private long Integral=-1, IntegralAbs=-1;
	private int Size=0;
	private double Average=0., Variance=0., UnbiasedVariance=0., StandardDeviation=0.;
	private double SampleStandardDeviation=0., UnbiasedStandardDeviation=0., Kurtosis=0., ExcessKurtosis=0., Skewness=0., SampleSkewness=0.;
	private double Contrast=0., Michelson=0.;
	private int Minimum=0, Maximum=0;
	private double MaximumDouble=0.;
	private int MinimumIndex=0, MaximumIndex=0;
	/**
	 * nbFreeThreads is counted up by the worker threads and waited on under this object's monitor;
	 * it must equal the thread count before results are read.
	 */
	private int nbFreeThreads=0;
	private MomentsThread[] threads=null;

	/**
	 * Return the Maximum.
	 * @param array
	 * @return the Maximum
	 */
	public int Maximum(int[][][] array) {
		// All sizes are taken from the first row and plane, so the array must be non-empty and
		// every row must have the same length as array[0][0], or the loop goes out of bounds or
		// skips elements.
		final int size1=array[0][0].length, size12=array[0].length, size123=array.length;
		
		// Seeding with the first element rather than a sentinel keeps the result correct for any
		// int range, including all-negative data.
		Maximum=array[0][0][0];
		for(int z=0; z<size123; ++z)
			for(int y=0; y<size12; ++y)
				for(int x=0; x<size1; ++x)
					if(Maximum<array[z][y][x]) Maximum=array[z][y][x];
		
		return Maximum;
	}
	
	/**
	 * Return the Maximum.
	 * @param array array
	 * @return the Maximum
	 */
	public float Maximum(float[][][] array) {
		final int size1=array[0][0].length, size12=array[0].length, size123=array.length;
		
		// The float maximum is kept in a double field; widening float to double is exact, so the
		// cast back on return loses nothing.
		MaximumDouble=array[0][0][0];
		for(int z=0; z<size123; ++z)
			for(int y=0; y<size12; ++y)
				for(int x=0; x<size1; ++x)
					if(MaximumDouble<array[z][y][x]) MaximumDouble=array[z][y][x];
		
		return (float)MaximumDouble;
	}
	
	/**
	 * Return the Maximum.
	 * @param array
	 * @return the Maximum
	 */
	public double Maximum(double[][][] array) {
		final int size1=array[0][0].length, size12=array[0].length, size123=array.length;
		
		MaximumDouble=array[0][0][0];
		for(int z=0; z<size123; ++z)
			for(int y=0; y<size12; ++y)
				for(int x=0; x<size1; ++x)
					if(MaximumDouble<array[z][y][x]) MaximumDouble=array[z][y][x];
		
		return MaximumDouble;
	}
	
	/**
	 * Return the Contrast of the image using the average value.
	 * @param array
	 * @return the CONTRAST (Maximum - Minimum) / Average;
	 */
	public double Contrast(double[][] array) {
		// If the average is 0 the double division gives an infinity or NaN rather than an
		// exception.
		Contrast=(double)(Maximum(array)-Minimum(array))/Average(array);
		return Contrast;
	}
	
	/**
	 * Return the MICHELSON Constrast of the image.
	 * <br> Michelson= (maximum-minimum)/(maximum+minimum); </br>
	 * @param array
	 * @return the MICHELSON Contrast
	 */
	public double Michelson(double[][] array) {
		final double MIN=Minimum(array), MAX=Maximum(array);
		// When MAX+MIN is 0 (for example MIN=-3, MAX=3) the result is an infinity or NaN, not an
		// exception.
		Michelson=(MAX-MIN)/(MAX+MIN);
		return Michelson;
	}
	
	/**
	 * Return the Contrast of the image using the average value.
	 * @param array
	 * @return the CONTRAST (Maximum - Minimum) / Average;
	 */
	public float Contrast(float[][] array) {
		Contrast=(Maximum(array)-Minimum(array))/Average(array);
		return (float)Contrast;
	}
	
	/**
	 * Return the MICHELSON Constrast of the image.</p>
	 * MICHELSON = (maximum-minimum)/(maximum+minimum);</p>
	 * @param array
	 * @return the MICHELSON Contrast
	 */
	public float Michelson(float[][] array) {
		final float MIN=Minimum(array), MAX=Maximum(array);
		Michelson=(MAX-MIN)/(MAX+MIN);
		return (float)Michelson;
	}
	
	/**
	 * Nplex image.
	 * <p> For each inner pixel, counts the distinct values among its 8 neighbors that differ from the pixel.<br>
	 * The result keeps the pixel value where this count equals "N", and 0 elsewhere.</p>
	 * 
	 * @param source image
	 * @param width width
	 * @param height height
	 * @param result image
	 * @param N integer
	 */
	public void Nplex(int[] source, int width, int height, int[] result, int N) {
		// XMAX is the expected pixel count; only source is checked, so result must be at least as
		// long by the caller's care.
		final int xMax=width-1, yMax=height-1, XMAX=width*height;
		
		if(XMAX!=source.length)
			throw new IllegalArgumentException("size != source.length");
		
		// pos starts at width+1, the first inner pixel (x=1, y=1); border pixels of result are
		// never written and keep whatever they held.
		int dist=1, pos=width+1, v, posnei, p;
		// The list collects each distinct neighbour value once, so its size is the number of
		// different values around the pixel, ignoring values equal to the pixel itself.
		List<Integer> list=new LinkedList<Integer>();
		
		for(int y=1; y<yMax; ++y) {
			for(int x=1; x<xMax; ++x, ++pos) {
				v=source[pos];
				
				posnei=pos-width-1;// top left
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// top
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// top right
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=pos-1;// left
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=pos+1;// right
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=pos+width-1;// bottom left
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// bottom
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// bottom right
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				// dist ranges from 0 (all neighbours equal v) to 8.
				dist=list.size();
				result[pos]=(dist==N)?v:0;// keep v only for N-plex points
				// Clearing per pixel is required since one list is reused for the whole image.
				list.clear();
			}
			// next line
			pos+=2;
		}
	}
	
	/**
	 * Nplex image.
	 * <p> For each inner pixel, stores the number of distinct values among its 8 neighbors that differ from the pixel.</p>
	 * 
	 * @param source image
	 * @param width width
	 * @param height height
	 * @param result image
	 */
	public void Nplex(int[] source, int width, int height, int[] result) {
		final int xMax=width-1, yMax=height-1;
		// Same scan as the five-argument Nplex, without the size check, so source and result must
		// both hold width*height values.
		int dist=1, pos=width+1, v, posnei, p;
		List<Integer> list=new LinkedList<Integer>();
		
		for(int y=1; y<yMax; ++y) {
			for(int x=1; x<xMax; ++x, ++pos) {
				v=source[pos];
				
				posnei=pos-width-1;// top left
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// top
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// top right
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=pos-1;// left
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=pos+1;// right
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=pos+width-1;// bottom left
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// bottom
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				posnei=posnei+1;// bottom right
				p=source[posnei];
				if(v!=p)
					if(!ListTools.isInList(list, p)) list.add(p);
				
				dist=list.size();
				// Stores the raw count (0..8) instead of filtering on N.
				result[pos]=dist;// number of distinct neighbor values
				list.clear();
			}
			// next line
			pos+=2;
		}
	}
	
	/**
	 * Strict Nplex image.
	 * <p> Computes {@link #NplexStrict(int[], int, int, int[])} and compares the result with "N".</p>
	 * 
	 * @param source image
	 * @param width width
	 * @param height height
	 * @param result image
	 * @param N integer
	 */
	public void NplexStrict(int[] source, int width, int height, int[] result, int N) {
		// Order matters: result must first hold the strict counts before the comparison reads it.
		NplexStrict(source, width, height, result);
		ArrayComparator.Compare(result, "==", N, source, 0, result);
	}
	
	/**
	 * Strict Nplex image.
	 * <p> For each inner pixel, counts the changes of intensity level around its 8 neighbors.<br>
	 * The result is 0 where the pixel value is not present among its neighbors.</p>
	 * 
	 * @param source image
	 * @param width width
	 * @param height height
	 * @param result image
	 */
	public void NplexStrict(int[] source, int width, int height, int[] result) {
		if(source.length!=result.length)
			throw new IllegalArgumentException("Images source and result have different type and dimensions.");
		
		final int xMax=width-1, yMax=height-1;
		// prev holds the last level seen while walking the ring; first and last keep the two ends
		// so the wrap-around can be closed.
		int dist=1, pos=width+1, v, posnei, p, prev, first, last;
		boolean present;
		
		for(int y=1; y<yMax; ++y) {
			for(int x=1; x<xMax; ++x, ++pos) {
				v=source[pos];
				present=false;// check the presence of a pixel with intensity v
				// Neighbours are visited clockwise around the ring starting at the top left, so
				// adjacent visits are adjacent pixels; dist counts level changes along that ring,
				// not distinct values.
				posnei=pos-width-1;// top left
				p=prev=first=last=source[posnei];
				if(p==v) present=true;
				// The first neighbour opens the first run, so dist starts at 1.
				dist=1;
				
				posnei=posnei+1;// top
				p=source[posnei];
				if(p==v) present=true;
				if(p!=prev) {// count different intensity levels
					++dist;
					prev=p;
				}
				
				posnei=posnei+1;// top right
				p=source[posnei];
				if(p==v) present=true;
				if(p!=prev) {// count different intensity levels
					++dist;
					prev=p;
				}
				
				posnei=pos+1;// right
				p=source[posnei];
				if(p==v) present=true;
				if(p!=prev) {// count different intensity levels
					++dist;
					prev=p;
				}
				
				posnei=pos+width+1;// bottom right
				p=source[posnei];
				if(p==v) present=true;
				if(p!=prev) {// count different intensity levels
					++dist;
					prev=p;
				}
				
				posnei=posnei-1;// bottom
				p=source[posnei];
				if(p==v) present=true;
				if(p!=prev) {// count different intensity levels
					++dist;
					prev=p;
				}
				
				posnei=posnei-1;// bottom left
				p=source[posnei];
				if(p==v) present=true;
				if(p!=prev) {// count different intensity levels
					++dist;
					prev=p;
				}
				
				p=source[pos-1];// left
				last=p;
				if(p==v) present=true;
				if(p!=prev) {// count different intensity levels
					++dist;
					prev=p;
				}
				
				// Check if first and last are equal (not counted twice)
				if(2<dist && last==first) --dist;
				
				// Pixels whose own value never appears among the 8 neighbours are set to 0
				// whatever their count.
				if(true==present)
					result[pos]=dist;
				else result[pos]=0;// v must be present among my neighbors
			}
			// next line
			pos+=2;
		}
	}
	
	/**
	 * Determine the number of points inside an image different from a forbidden value.
	 * 
	 * @param array array
	 * @param ForbiddenValue integer
	 * @return the number of points inside the array different from the forbidden value.
	 */
	public int Counter(int[] array, int ForbiddenValue) {
		return Counter(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Determine the number of points inside an image different from a forbidden value.
	 * 
	 * @param array array
	 * @param ForbiddenValue integer
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the number of points inside the array different from the forbidden value.
	 */
	public int Counter(int[] array, int ForbiddenValue, int from, int to) {
		// Counter also overwrites Size, so an Average computed afterwards divides by this count.
		Size=0;
		for(int x=from; x<to; ++x) if(array[x]!=ForbiddenValue) ++Size;
		return Size;
	}
	
	/**
	 * Estimate sum of integral or the sum of pixel values (if an old value for Size exist we replace it).
	 * 
	 * @param array array
	 * @return the sum of integral of the image || the sum of values of pixels
	 */
	public long Integral(int[] array) {
		return Integral(array, 0, array.length);
	}
	
	/**
	 * Estimate sum of integral or the sum of pixel values (if an old value for Size exist we replace it).
	 * 
	 * @param array array
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the sum of integral of the image || the sum of values of pixels
	 */
	public long Integral(int[] array, int from, int to) {
		// The sum is kept in a long so adding many int values does not overflow 32 bits.
		Integral=0;
		// Size counts every index in [from, to); an empty range leaves Size 0.
		Size=to-from;
		for(int x=from; x<to; ++x) Integral+=array[x];
		return Integral;
	}
	
	/**
	 * Estimate sum of integral or the sum of pixel values (if an old value for Size exist we replace it).
	 * 
	 * @param array array
	 * @param ForbiddenValue int value
	 * @return the sum of integral of the image || the sum of values of pixels
	 */
	public long Integral(int[] array, int ForbiddenValue) {
		return Integral(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Estimate sum of integral or the sum of pixel values (if an old value for Size exist we replace it).
	 * 
	 * @param array array
	 * @param ForbiddenValue int value
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the sum of integral of the image || the sum of values of pixels
	 */
	public long Integral(int[] array, int ForbiddenValue, int from, int to) {
		Integral=0;
		// Only values different from ForbiddenValue are summed and counted, so Size may be smaller
		// than to-from.
		Size=0;
		for(int x=from; x<to; ++x) if(array[x]!=ForbiddenValue) {
			Integral+=array[x];
			++Size;
		}
		return Integral;
	}
	
	/**
	 * Estimate sum of integral or the sum of pixel values (if an old value for Size exist we replace it).
	 * The ForbiddenValues is defined by an index in the mask.
	 * 
	 * @param array array
	 * @param mask integer mask (0-1)
	 * @return the sum of integral of the image || the sum of values of pixels where mask is not null.
	 */
	public long Integral(int[] array, int[] mask) {
		return Integral(array, mask, 0, array.length);
	}
	
	/**
	 * Estimate sum of integral or the sum of pixel values (if an old value for Size exist we replace it).
	 * The ForbiddenValues is defined by an index in the mask.
	 * 
	 * @param array array
	 * @param mask integer mask (0-1)
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the sum of integral of the image || the sum of values of pixels where mask is not null.
	 */
	public long Integral(int[] array, int[] mask, int from, int to) {
		Integral=0;
		Size=0;
		// Any non-zero mask entry selects the pixel, not only 1; mask must cover every index up to
		// to.
		for(int x=from; x<to; ++x) if(mask[x]!=0) {
			Integral+=array[x];
			++Size;
		}
		return Integral;
	}
	
	/**
	 * Determine the sum of the absolute values of the array.
	 * 
	 * @param array array
	 * @return IntegralAbs;
	 */
	public long IntegralAbs(int[] array) {
		IntegralAbs=0;
		// Math.abs(Integer.MIN_VALUE) is still Integer.MIN_VALUE, so that value adds a negative
		// term.
		for(int y=0; y<array.length; ++y) IntegralAbs+=Math.abs(array[y]);
		return IntegralAbs;
	}
	
	/**
	 * Return the arithmetic Average.
	 * 
	 * @param array array
	 * @return the arithmetic Average
	 */
	public double Average(int array[]) {
		return Average(array, 0, array.length);
	}
	
	/**
	 * Return the arithmetic Average.
	 * 
	 * @param array array
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the arithmetic Average
	 */
	public double Average(int array[], int from, int to) {
		// Relies on Integral setting Size first; with an empty range this is 0.0/0 and gives NaN.
		Average=(double)Integral(array, from, to)/Size;
		return Average;
	}
	
	/**
	 * Return the arithmetic Average.
	 * 
	 * @param array array
	 * @param ForbiddenValue integer value
	 * @return the arithmetic Average
	 */
	public double Average(int array[], int ForbiddenValue) {
		return Average(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Return the arithmetic Average.
	 * 
	 * @param array integer array
	 * @param ForbiddenValue integer value
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the arithmetic Average
	 */
	public double Average(int array[], int ForbiddenValue, int from, int to) {
		// Size here is the count of non-forbidden values set by the call inside; if all are
		// forbidden the result is NaN.
		Average=(double)Integral(array, ForbiddenValue, from, to)/Size;
		return Average;
	}
	
	/**
	 * Return the arithmetic Average.
	 * 
	 * @param array array
	 * @param mask mask
	 * @return the arithmetic Average
	 */
	public double Average(int array[], int[] mask) {
		return Average(array, mask, 0, array.length);
	}
	
	/**
	 * Return the arithmetic Average.
	 * 
	 * @param array integer array
	 * @param mask mask
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the arithmetic Average
	 */
	public double Average(int array[], int[] mask, int from, int to) {
		// Divides by the number of selected mask entries set by Integral; no selected entry gives
		// NaN.
		Average=(double)Integral(array, mask, from, to)/Size;
		return Average;
	}
	
	/**
	 * Estimate basics statistics moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 */
	public void Moments(int[] array) {
		Moments(array, 0, array.length);
	}
	
	/**
	 * Estimate basics statistics moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param from start index
	 * @param to end index (exclude)
	 */
	public void Moments(int[] array, int from, int to) {
		double tmp=0., v=0;
		
		// Integral must run first: it sets Size, which every normalisation below uses.
		Average=(double)Integral(array, from, to)/Size;
		Kurtosis=0.;
		Skewness=0.;
		Variance=0.;
		// One pass accumulates the sums of the 2nd, 3rd and 4th powers of the deviation; tmp is
		// reused as v^2, then v^3.
		for(int x=from; x<to; ++x) {
			v=array[x]-Average;
			tmp=v*v;
			Variance+=tmp;// Variance
			tmp*=v; Skewness+=tmp;// Skewness
			Kurtosis+=tmp*v;// Kurtosis
		}
		// Must come before Variance is divided by Size, since it uses the raw sum of squares. With
		// Size 1 it divides by 0 and gives an infinity or NaN.
		UnbiasedVariance=Variance/(Size-1);
		Variance/=(double)Size;
		StandardDeviation=Math.sqrt(Variance);
		SampleStandardDeviation=Math.sqrt(UnbiasedVariance);
		SampleSkewness=Skewness/(Size*SampleStandardDeviation*SampleStandardDeviation*SampleStandardDeviation);
		// Uses StandardDeviation from the already normalised Variance; order with the lines above
		// matters.
		Skewness/=(Size*StandardDeviation*StandardDeviation*StandardDeviation);
		// The compound assignment divides by the whole product Size*Variance^2.
		Kurtosis/=(double)Size*Variance*Variance;
		ExcessKurtosis=Kurtosis-3.;
		// Example: Size=10, ExcessKurtosis=0 gives Variance*10/8.5.
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/((double)(Size-1.5)-ExcessKurtosis/4.));
	}
	
	/**
	 * Estimate basics statistics moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue integer value
	 */
	public void Moments(int[] array, int ForbiddenValue) {
		Moments(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Estimate basics statistics moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue integer value
	 * @param from start index
	 * @param to end index (exclude)
	 */
	public void Moments(int[] array, int ForbiddenValue, int from, int to) {
		double tmp=0., v=0;
		
		// Same computation as Moments(int[], int, int) but only over values different from
		// ForbiddenValue; Size is that count.
		Average=(double)Integral(array, ForbiddenValue, from, to)/Size;
		Kurtosis=0.;
		Skewness=0.;
		Variance=0.;
		for(int x=from; x<to; ++x) 
			if(array[x]!=ForbiddenValue) {
				v=array[x]-Average;
				tmp=v*v;
				Variance+=tmp;// Variance
				tmp*=v; Skewness+=tmp;// Skewness
				Kurtosis+=tmp*v;// Kurtosis
			}
		UnbiasedVariance=Variance/(Size-1);
		Variance/=(double)Size;
		StandardDeviation=Math.sqrt(Variance);
		SampleStandardDeviation=Math.sqrt(UnbiasedVariance);
		SampleSkewness=Skewness/(Size*SampleStandardDeviation*SampleStandardDeviation*SampleStandardDeviation);
		Skewness/=(Size*StandardDeviation*StandardDeviation*StandardDeviation);
		Kurtosis/=(double)Size*Variance*Variance;
		ExcessKurtosis=Kurtosis-3.;
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/((double)(Size-1.5)-ExcessKurtosis/4.));
	}
	
	/**
	 * Estimate basics statistics moments.<br>
	 * The ForbiddenValues is defined by an index in the mask.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param mask forbidden indexes
	 */
	public void Moments(int[] array, int[] mask) {
		Moments(array, mask, 0, array.length);
	}
	
	/**
	 * Estimate basics statistics moments.<br>
	 * The ForbiddenValues is defined by an index in the mask.
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param mask forbidden indexes
	 * @param from start index
	 * @param to end index (exclude)
	 */
	public void Moments(int[] array, int[] mask, int from, int to) {
		double tmp=0., v=0;
		
		// Only indices with a non-zero mask enter the sums, matching the Size set by Integral.
		Average=(double)Integral(array, mask, from, to)/Size;
		Kurtosis=0.;
		Skewness=0.;
		Variance=0.;
		for(int x=from; x<to; ++x) 
			if(mask[x]!=0) {
				v=array[x]-Average;
				tmp=v*v;
				Variance+=tmp;// Variance
				tmp*=v; Skewness+=tmp;// Skewness
				Kurtosis+=tmp*v;// Kurtosis
			}
		UnbiasedVariance=Variance/(Size-1);
		Variance/=(double)Size;
		StandardDeviation=Math.sqrt(Variance);
		SampleStandardDeviation=Math.sqrt(UnbiasedVariance);
		SampleSkewness=Skewness/(Size*SampleStandardDeviation*SampleStandardDeviation*SampleStandardDeviation);
		Skewness/=(Size*StandardDeviation*StandardDeviation*StandardDeviation);
		Kurtosis/=(double)Size*Variance*Variance;
		ExcessKurtosis=Kurtosis-3.;
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/((double)(Size-1.5)-ExcessKurtosis/4.));
	}
	
	/**
	 * Parallel computation of the Moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param nbCPU number of CPU
	 */
	public void MomentsParallelized(int[] array, int nbCPU) {
		MomentsParallelized(array, 0, array.length, nbCPU);
	}
	
	/**
	 * Parallel computation of the Moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param from start index
	 * @param to end index (exclude)
	 * @param nbCPU number of CPU
	 */
	public void MomentsParallelized(int[] array, int from, int to, int nbCPU) {
		// The mean is computed serially first; the workers only accumulate deviation powers
		// against it.
		Average=(double)Integral(array, from, to)/Size;
		// Threads are reused between calls while nbCPU stays the same; a new count starts a fresh
		// set.
		if(null==threads || threads.length!=nbCPU) {
			// Instantiation of the threads
			nbFreeThreads=0;
			threads=null;// discard previous threads (if any) 
			threads=new MomentsThread[nbCPU];
			for(int i=0; i<nbCPU; ++i) {
				threads[i]=new MomentsThread();
				threads[i].start();
			}
			// wait until all threads are ready
			synchronized(this) {
				// Blocks until every new thread has reported ready, so none misses the start
				// notify below.
				while(nbFreeThreads!=nbCPU)
					try {
						wait();// wait threads
					} catch(InterruptedException e) {e.printStackTrace();}
			}
		}
		// Start the calculations
		nbFreeThreads=0;
		// Each worker gets array.length/nbCPU elements and the last one takes the remainder.
		// Example: length 10, nbCPU 3 gives [0,3), [3,6), [6,10).
		final int step=array.length/nbCPU;
		int i=0;
		for(; i<nbCPU-1; ++i) {
			threads[i].Parameters(array, i*step, (i+1)*step);
			synchronized(threads[i].lock) {
				threads[i].lock.notify();// tell thread go
			}
		}
		threads[i].Parameters(array, i*step, array.length);
		synchronized(threads[i].lock) {
			threads[i].lock.notify();// tell thread go (the last one)
		}
		// wait for the calculations
		synchronized(this) {
			// Results are read only after all nbCPU workers have reported done.
			while(nbFreeThreads!=nbCPU)
				try {
					wait();// wait threads
				} catch(InterruptedException e) {e.printStackTrace();}
		}
		Kurtosis=0.;
		Skewness=0.;
		Variance=0.;
		// Partial sums simply add because each worker covers a disjoint slice against the same
		// mean.
		for(i=0; i<nbCPU; ++i) {
			MomentsThread thread=threads[i];
			Variance+=thread.variance;
			Skewness+=thread.skewness;
			Kurtosis+=thread.kurtosis;
		}
		// From here the normalisation is the same as in the serial Moments and keeps the same
		// order.
		UnbiasedVariance=Variance/(Size-1);
		Variance/=(double)Size;
		StandardDeviation=Math.sqrt(Variance);
		SampleStandardDeviation=Math.sqrt(UnbiasedVariance);
		SampleSkewness=Skewness/(Size*SampleStandardDeviation*SampleStandardDeviation*SampleStandardDeviation);
		Skewness/=(Size*StandardDeviation*StandardDeviation*StandardDeviation);
		Kurtosis/=(double)Size*Variance*Variance;
		ExcessKurtosis=Kurtosis-3.;
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/((double)(Size-1.5)-ExcessKurtosis/4.));
		return;
	}
	
	/**
	 * Parallel computation of the Moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue forbidden value
	 * @param nbCPU number of CPU
	 */
	public void MomentsParallelized(int[] array, int ForbiddenValue, int nbCPU) {
		MomentsParallelized(array, ForbiddenValue, 0, array.length, nbCPU);
	}
	
	/**
	 * Parallel computation of the Moments.<br>
	 * 1. Kurtosis<br>
	 * 2. ExcessKurtosis<br>
	 * 3. Skewness<br>
	 * 4. Variance<br>
	 * 5. UnbiasedVariance<br>
	 * 6. StandardDeviation<br>
	 * 7. SampleStandardDeviation<br>
	 * 8. UnbiasedStandardDeviation<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue forbidden value
	 * @param from start index
	 * @param to end index (exclude)
	 * @param nbCPU number of CPU
	 */
	public void MomentsParallelized(int[] array, int ForbiddenValue, int from, int to, int nbCPU) {
		// Size is the count of non-forbidden values, so partial sums and the divisor cover the
		// same elements.
		Average=(double)Integral(array, ForbiddenValue, from, to)/Size;
		if(null==threads || threads.length!=nbCPU) {
			// Instantiation of the threads
			nbFreeThreads=0;
			threads=null;// discard previous threads (if any) 
			threads=new MomentsThread[nbCPU];
			for(int i=0; i<nbCPU; ++i) {
				threads[i]=new MomentsThread();
				threads[i].start();
			}
			// wait until all threads are ready
			synchronized(this) {
				while(nbFreeThreads!=nbCPU)
					try {
						wait();// wait threads
					} catch(InterruptedException e) {e.printStackTrace();}
			}
		}
		// Start the calculations
		nbFreeThreads=0;
		final int step=array.length/nbCPU;
		int i=0;
		for(; i<nbCPU-1; ++i) {
			// Each worker skips ForbiddenValue inside its slice, matching the Size used below.
			threads[i].Parameters(array, ForbiddenValue, i*step, (i+1)*step);
			synchronized(threads[i].lock) {
				threads[i].lock.notify();// tell thread go
			}
		}
		threads[i].Parameters(array, ForbiddenValue, i*step, array.length);
		synchronized(threads[i].lock) {
			threads[i].lock.notify();// tell thread go (the last one)
		}
		// wait for the calculations
		synchronized(this) {
			while(nbFreeThreads!=nbCPU)
				try {
					wait();// wait threads
				} catch(InterruptedException e) {e.printStackTrace();}
		}
		Kurtosis=0.;
		Skewness=0.;
		Variance=0.;
		for(i=0; i<nbCPU; ++i) {
			MomentsThread thread=threads[i];
			Variance+=thread.variance;
			Skewness+=thread.skewness;
			Kurtosis+=thread.kurtosis;
		}
		UnbiasedVariance=Variance/(Size-1);
		Variance/=(double)Size;
		StandardDeviation=Math.sqrt(Variance);
		SampleStandardDeviation=Math.sqrt(UnbiasedVariance);
		SampleSkewness=Skewness/(Size*SampleStandardDeviation*SampleStandardDeviation*SampleStandardDeviation);
		Skewness/=(Size*StandardDeviation*StandardDeviation*StandardDeviation);
		Kurtosis/=(double)Size*Variance*Variance;
		ExcessKurtosis=Kurtosis-3.;
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/((double)(Size-1.5)-ExcessKurtosis/4.));
		return;
	}
	
	/**
	 * Return the Minimum.
	 * @param array array
	 * @return the Minimum.
	 */
	public int Minimum(int[] array) {
		return Minimum(array, 0, array.length);
	}
	
	/**
	 * Return the Minimum.
	 * @param array array
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the Minimum
	 */
	public int Minimum(int[] array, int from, int to) {
		// The range must be non-empty; array[from] seeds both value and index, and only a strictly
		// smaller value moves the index, so ties keep the first position.
		MinimumIndex=from;
		Minimum=array[from];
		for(int x=from+1; x<to; ++x) {
			if(Minimum>array[x]) {
				Minimum=array[x];
				MinimumIndex=x;
			}
		}
		return Minimum;
	}
	
	/**
	 * Return the Minimum.<br>
	 * NB: automatically skip the forbidden (background level) ForbiddenValue.<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue integer value
	 * @return the Minimum, forbidden values are skipped
	 */
	public int Minimum(int[] array, int ForbiddenValue) {
		return Minimum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Return the Minimum.<br>
	 * NB: automatically skip the forbidden (background level) ForbiddenValue.<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue int value
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the Minimum, forbidden values are skipped
	 */
	public int Minimum(int[] array, int ForbiddenValue, int from, int to) {
		int x=from;
		// -1 and Integer.MAX_VALUE mark no result until a non-forbidden value is found.
		MinimumIndex=-1;// Nothing
		Minimum=Integer.MAX_VALUE;
		// The first allowed value seeds the search so a legitimate Integer.MAX_VALUE is still
		// returned correctly.
		for(; x<to; ++x) if(array[x]!=ForbiddenValue) break;// Find first value different from the forbidden one
		if(x<to) {// continue the search
			Minimum=array[x];
			MinimumIndex=x;
			++x;
			for(; x<to; ++x) {// go
				if(array[x]!=ForbiddenValue) {// NOT forbidden
					if(Minimum>array[x]) {
						Minimum=array[x];
						MinimumIndex=x;
					}
				}
			}
		} else throw new IllegalStateException("No minimum found!");
		return Minimum;
	}
	
	/**
	 * Get the index of the Minimum.
	 * @param array array
	 * @return the index of the Minimum
	 */
	public int MinimumIndex(int[] array) {
		return MinimumIndex(array, 0, array.length);
	}
	
	/**
	 * Get the index of the Minimum.
	 * @param array array
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the index of the Minimum
	 */
	public int MinimumIndex(int[] array, int from, int to) {
		// The index is a side effect of Minimum; both fields are refreshed by this call.
		Minimum=Minimum(array, from, to);// does the search
		return MinimumIndex;
	}
	
	/**
	 * Get the index of the Minimum.<br>
	 * NB: automatically skip the forbidden (background level) ForbiddenValue.<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue integer value
	 * @return the index of the Minimum, forbidden values are skipped
	 */
	public int MinimumIndex(int[] array, int ForbiddenValue) {
		return MinimumIndex(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Get the index of the Minimum.<br>
	 * NB: automatically skip the forbidden (background level) ForbiddenValue.<br>
	 * 
	 * @param array array
	 * @param ForbiddenValue integer ForbiddenValue
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the index of the Minimum, forbidden values are skipped
	 */
	public int MinimumIndex(int[] array, int ForbiddenValue, int from, int to) {
		// Throws like Minimum when every value in range is forbidden.
		Minimum=Minimum(array, ForbiddenValue, from, to);// do the search
		return MinimumIndex;
	}
	
	/**
	 * Return the Maximum.
	 * @param array array
	 * @return the Maximum
	 */
	public int Maximum(int[] array) {
		return Maximum(array, 0, array.length);
	}
	
	/**
	 * Return the Maximum.
	 * @param array array
	 * @param from start index
	 * @param to end index (exclude)
	 * @return the Maximum
	 */
	public int Maximum(int[] array, int from, int to) {
		// Ties keep the first position, as only a strictly larger value moves the index.
		MaximumIndex=from;
		Maximum=array[from];
		for(int x=from+1; x<to; ++x) {
			if(Maximum<array[x]) {
				Maximum=array[x];
				MaximumIndex=x;
			}
		}
		return Maximum;
	}
}
