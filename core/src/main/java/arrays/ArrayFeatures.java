package arrays;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;
import mathematics.Maths;

/**
 * Allow to evaluate some features of arrays.
 * contrast, michelson, max, min, mean, sd, skewness, kurtosis, SumAbs, Sum, dist, distabs.
 *  
 *  The Counter function counts the values that differ from a ForbiddenValue.
 *  Sum returns the sum of all the array pixels values
 *  SumAbs returns the sum of all the absolute values pixels 
 *  Average classical mean (arithmetic)
 *  Variance.
 *  
 * Statistics helper whose methods both return a result and store it, along with side values such
 * as Size and the extreme indexes, in the fields below. Each call overwrites those fields. Several
 * methods read Size right after another call has set it, so one instance holds the state of only
 * one computation at a time.
 */
public final class ArrayFeatures 
{	
	/**
	 * Integral and IntegralAbs start at -1 until first computed; Size is shared state that every
	 * Integral, Counter and Average call overwrites, so the last call decides what later divisions
	 * use.
	 */
	private long Integral = -1;
	/**
	 * integral of array, double result
	 */
	private double IntegralDouble = -1;
	/**
	 * integral of abs(array), integer result
	 */
	private long IntegralAbs = -1;
	/**
	 * Integral of abs(array), double result
	 */
	private double IntegralAbsDouble = -1;
	/**
	 * Count of values that took part in the last Integral, Counter or Ranks call. Average and the
	 * moment methods divide by it, so it must be set by the Integral call that comes just before.
	 */
	private int Size = 0;	
	/**
	 * Arithmetic mean. 
	 * (Sum of pixel values) / (number of pixels)
	 */
	private double Average = 0;
	/**
	 * Variance of the image.
	 * 1/n *  Sum ( (pi-Mean)^2 )
	 */
	private double Variance = 0;
	/**
	 * Unbiased (sample) variance
	 */
	private double UnbiasedVariance = 0;
	/**Standard deviation.
	 * Sqrt( 1/n *  Sum ( (pi-Mean)^2 ))
	 */
	private double StandardDeviation = 0;
	/**
	 * Sample standard deviation (square root of the unbiased variance)
	 */
	private double SampleStandardDeviation = 0;	
	/**
	 * Estimated unbiased standard deviation (corrected with the excess kurtosis)
	 */
	private double UnbiasedStandardDeviation= 0;	
	/**
	 * Kurtosis (tailedness of probability distribution)
	 */
	private double Kurtosis = 0;
	/**
	 * Excess Kurtosis (kurtosis minus 3.0)
	 */
	private double ExcessKurtosis = 0;	
	/**
	 * Skewness
	 */
	private double Skewness = 0;	
	/**
	 * Sample skewness
	 */
	private double SampleSkewness = 0;	
	/**
	 * contrast of array: (max - min) / average
	 */
	private double Contrast = 0;	
	/**
	 * Michelson contrast indicator
	 */
	private double Michelson = 0;		
	/**Min value of the image. */
	private int Minimum = 0;
	/**Min value of the image as a double. */
	private double MinimumDouble = 0;
	/**Max value of the image. */
	private int Maximum = 0;
	/**Max value of the image as a double. */
	private double MaximumDouble = 0;
	/**
	 * minimum location, integer index
	 */
	private int MinimumIndex = 0;
	/**
	 * maximum location, integer index
	 */
	private int MaximumIndex = 0;	
	/**
	 * ranks: 0.5 of ranks
	 */
	private double Rank005 = 0;
	/**
	 * ranks: 1.0 of ranks
	 */
	private double Rank01 = 0;
	/**
	 * ranks: 2.5 of ranks
	 */
	private double Rank025 = 0;
	/**
	 * ranks: 5.0 of ranks
	 */
	private double Rank05 = 0;
	/**
	 * ranks: 10.0 of ranks
	 */
	private double Rank10 = 0;
	/**
	 * ranks: 25.0 of ranks
	 */
	private double Rank25 = 0;
	/**
	 * ranks: 50.0 of ranks
	 */
	private double Rank50 = 0;
	/**
	 * ranks: 75.0 of ranks
	 */
	private double Rank75 = 0;
	/**
	 * ranks: 90.0 of ranks
	 */
	private double Rank90 = 0;
	/**
	 * ranks: 95.0 of ranks
	 */
	private double Rank95 = 0;	
	/**
	 * ranks: 97.5 of ranks
	 */
	private double Rank975 = 0;	
	/**
	 * ranks: 99.0 of ranks
	 */
	private double Rank99 = 0;
	/**
	 * ranks: 99.5 of ranks
	 */
	private double Rank995 = 0;
	/**
	 * These constants are negative and are distinct from the Rank fields; they are the ranksup
	 * codes that MichelsonFromRanks takes.
	 */
	public final int RANK90 = -5;
	public final int RANK95 = -4;
	public final int RANK975 = -3;
	public final int RANK99 = -2;
	public final int RANK995 = -1;
	/*** 	*************				Threads						**************			***/ 
	/**
	 * Count of idle workers, raised by each worker before it waits. addFreeThread is synchronized
	 * on this object, and its notify wakes a thread waiting on this object, not on a worker's
	 * lock.
	 */
	private int nbFreeThreads = 0;
	/**
	 * Reused across parallel calls as long as the requested thread count stays the same. A
	 * different count builds and starts a fresh set of threads.
	 */
	private MomentsThread[] threads = null;
		
	public int Counter(boolean[] source) {
		return Sum(source);
	}
	public int Counter(double[][] source, double ForbiddenValue) {
		// Row count comes from source.length and row width from source[0].length, so every row is
		// assumed to be as long as the first. Shorter rows throw, and longer rows are only partly
		// read. An array with no rows throws on source[0].
		int xi = source[0].length;
		int yj = source.length;
		//Forbidden value counter
		Size = 0;
		for (int i=0; i<yj; i++) { 
			for (int k=0; k<xi; k++) {
				// Comparison uses ==, so a NaN ForbiddenValue never matches and every cell is
				// counted. Also, 0.0 and -0.0 compare equal here.
				if (!(source[i][k] == ForbiddenValue)) {
					Size++;
				}
			}
		}
		return Size;
		
	}
	
	public int Counter(float[][] source,float ForbiddenValue) {
		int xi = source[0].length;
		int yj = source.length;
		//Forbidden value counter
		Size = 0;
		for (int i=0; i<yj; i++) { 
			for (int k=0; k<xi; k++) {
				if (!(source[i][k] == ForbiddenValue)) {
					Size++;
				}
			}
		}
		return Size;
		
	}
	
	public int Counter(boolean[][] source) {
		return Sum(source);		
	}
	public int Counter(int[][] source, int ForbiddenValue) {
		int xi = source[0].length;
		int yj = source.length;
		//Forbidden value counter
		Size = 0;
		for (int i=0; i<yj; i++) { 
			for (int k=0; k<xi; k++) {
				if (!(source[i][k] == ForbiddenValue)) {
					Size++;
				}
			}
		}
		return Size;
		
	}
	
	/**
	 * Evaluate the tables integral (sum of the components) 
	 * @param source Array to evaluate
	 * @return result
	 */
	public long Integral(boolean[][] source) {
		return Sum(source);
	}
	
	public double Integral(double[][] source) {
		return Sum(source);
	}
	
	public float Integral(float[][] source) {
		return Sum(source);
	}
	
	public long Integral(int[][] source) {
		return Sum(source);
	}
	
	public int Integral(boolean[] source) {
		return Sum(source);
	}
	
	public int Sum(boolean[] source) {
		//Sum
		Integral = 0;
		for (int k=0; k<source.length; k++) {
			if (source[k]) {
				Integral++;
			}
		}
		return (int)Integral;
	}
	public int Sum(boolean[][] source){
		//Sum
		Integral = 0;
		int xi = source[0].length;
		int yj = source.length;
		for (int i=0; i<yj; i++) { 
			for (int k=0; k<xi; k++) {
				if (source[i][k]) {
					Integral++;
				}
			}
		}
		return (int)Integral;
	}
	/**
	 * Get the double sum of the array
	 * @param source
	 * @return double Sum
	 */
	public double Sum(double[][] source) {
		//Sum
		IntegralDouble = 0;
		int xi = source[0].length;
		int yj = source.length;				
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				IntegralDouble +=  source[i][k];
			}
		}
		return IntegralDouble;
	}
	
	public float Sum(float[][] source) {
		//Sum
		float X = 0;
		int xi = source[0].length;
		int yj = source.length;				
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				X +=  source[i][k];
			}
		}
		IntegralDouble = X;
		return X;
	}
	/**
	 * 	Get the sum of the array.
	 * @param source
	 * @return a long with the sum
	 */
	public long Sum(int[][] source) {
		//Sum
		Integral = 0;
		int xi = source[0].length;
		int yj = source.length;				
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				// Accumulates in a long, so summing int cells cannot overflow for any array that
				// fits in memory.
				Integral +=  source[i][k];
			}
		}
		return Integral;
	}	

	/**
	 * Evaluate the tables integral (sum of the components) 
	 * @param array Array to evaluate
	 * @param ForbiddenValue Value which won't be assessed. 
	 * @return result
	 */
	public double Integral(double[][] array, double ForbiddenValue) {
		return Sum(array, ForbiddenValue);
	}
	
	public float Integral(float[][] array, float ForbiddenValue) {
		return Sum(array, ForbiddenValue);
	}
	
	/**
	 * Get the double sum of the array
	 * @param array
	 * @param ForbiddenValue Value which won't be assessed.
	 * @return double Sum
	 */
	public double Sum(double[][] array, double ForbiddenValue) {
		//Sum
		IntegralDouble = 0;
		int xi = array[0].length;
		int yj = array.length;				
		double value = 0;
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				value = array[i][k];
				if (!(value == ForbiddenValue)) {
					IntegralDouble +=  value;
				}				
			}
		}
		return IntegralDouble;
	}
	
	public float Sum(float[][] array, float ForbiddenValue) {
		//Sum
		float X = 0;
		int xi = array[0].length;
		int yj = array.length;				
		float value = 0;
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				value = array[i][k];
				if (!(value == ForbiddenValue)) {
					X +=  value;
				}				
			}
		}
		IntegralDouble = X;
		return X;
	}

	/**
	 * 	Get the sum of the array.
	 * @param source
	 * @return a long with the sum
	 */
	public long Integral(int[][] source, int ForbiddenValue) {
		return Sum(source, ForbiddenValue);
	}
	
	/**
	 * 	Get the sum of the array.
	 * @param source
	 * @return a long with the sum
	 */
	public long Sum(int[][] source, int ForbiddenValue) {
		//Sum
		Integral = 0;
		int xi = source[0].length;
		int yj = source.length;				
		int value = 0;
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				value = source[i][k];
				if (!(value == ForbiddenValue)) {
					// Reads source[i][k] again, which is the same value already held in value.
					Integral +=  source[i][k];
				}				
			}
		}
		return Integral;
	}
	
	//****************** Intergral Abs	
	/**
	 * 	Get the sum of the absolute values of a table.
	 * @param source
	 * @return a long with the sum
	 */
	public long SumAbs(int[][] source) {
		//Sum
		IntegralAbs = 0;
		int xi = source[0].length;
		int yj = source.length;				
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				// Math.abs(Integer.MIN_VALUE) stays negative, so a cell holding that value lowers
				// the sum instead of raising it.
				IntegralAbs +=  Math.abs(source[i][k]);	
			}
		}
		return IntegralAbs;
	}
	/**
	 * Get the double sum of the absolute values of the array
	 * @param source
	 * @return double Sum
	 */
	public double SumAbs(double[][] source) {
		//Sum
		IntegralAbsDouble = 0;
		int xi = source[0].length;
		int yj = source.length;				
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				IntegralAbsDouble +=  Math.abs(source[i][k]);
			}
		}
		return IntegralAbsDouble;
	}
	
	public float SumAbs(float[][] source) {
		//Sum
		float X = 0;
		int xi = source[0].length;
		int yj = source.length;				
		for (int i = 0; i<yj; i++) { 
			for (int k = 0; k<xi; k++) {
				X +=  Math.abs(source[i][k]);
			}
		}
		IntegralAbsDouble = X;
		return X;
	}
	
	//********Average *********************
	/**
	 * 	
	 * @param array
	 * @return Average of all the values
	 */
	public double Average(int[][] array){
		// The divisor is an int product, so rows*columns must stay below 2^31; an empty first row
		// divides by zero and gives NaN or Infinity rather than an exception.
		Average = (double) Sum(array) / (array[0].length * array.length);
		return Average; 
	}

	/**
	 * 
	 * @param array
	 * @param ToIgnore
	 * @return Average without considering the pixels with the value ToIgnore
	 */
	public double Average(int[][] array, int ToIgnore){
		//Sum
		Average = (double) Integral(array, ToIgnore) / (double) Counter(array, ToIgnore);
		return Average; 
	}
	
	/**Gets the variance of the array without considering the ToIgnore value.
	 * @param array
	 * @param ToIgnore value to ignore
	 * @return variance 
	 */
	public double Variance(int[][] array, int ToIgnore){
		double sd = 0;
		int x;
		int nb; // number pixel whithout forbidden values		
		double moy = Average(array, ToIgnore);
		int[] rowi;
		nb=0;
		for (int i = 0, k = array.length; i < k ; i++) { // yj
			rowi = array[i];
			for (int j = 0, l= rowi.length; j < l ; j++) { // xi							
				x = rowi[j];
				if (!(x == ToIgnore)) { //not a value to ignore
					sd += Maths.Power(x - moy, 2);
					nb++;
				}
			} 
		}
		// Divides by the number of kept pixels (population variance, 1/n). With nb equal to 0 the
		// result is NaN, the same case where the mean is already NaN.
		Variance = sd/nb;
		return Variance; 
	}
	
	/**
	 * Gets the variance of the array.
	 * @param array
	 * @return variance 
	 */
	public double Variance(int[][] array){
		double sd = 0;
		int x = 0;
		//calculate the mean
		double moy = Average(array);
		
		for (int i = 0, k=array.length; i < k; i++) { // yj
			for (int j = 0, l=array[i].length; j < l; j++) { //xi							
				x=array[i][j];
	    			sd += Maths.Power(x - moy, 2);	    			
			} 
		}
		//Calculate the variance
		Variance = (sd/ (double) (array[0].length * array.length));
		return Variance; 
	}
	public double StandardDeviation(int[][] array){
		StandardDeviation = Math.sqrt(Variance(array));
		return StandardDeviation; 
	}
	
	/**
	 * Evaluate the StandardDeviation without considering some data.
	 * @param array
	 * @param ToIgnore
	 * @return standard deviation
	 */
	public double StandardDeviation(int[][] array, int ToIgnore){
		StandardDeviation = Math.sqrt(Variance(array, ToIgnore));
		return StandardDeviation; 
	}
	/**
	 * Evaluate the Skewness of the array 
	 */
	public double Skewness(int[][] array){
		double skewness = 0;
		int x;
		//calculate the mean
		double moy = Average(array);
		int s1 = array[0].length;
		int s2 = array.length;
		// s1 * s2 is an int multiplication done before the widening to double, so it can overflow
		// for very large arrays even though size is a double.
		double size = s1 * s2; // number of pixel inside the image
		for (int i = 0, l = array.length; i < l; i++) { // yj
			for (int j = 0, k = array[i].length; j < k; j++) { // xi							
				x = array[i][j];
				skewness += Maths.Power(x - moy, 3);
			} 
		}
		Skewness = skewness / size;
		// The third moment is divided by Variance^1.5 (sigma^3). For values {0, 0, 3}: mean 1,
		// variance 2, third moment (−1−1+8)/3 = 2, so this gives 2/2^1.5, about 0.707.
		Skewness = Skewness / Math.pow(Variance(array),1.5);
		return Skewness; 
	}
		
	/**
	 * Evaluate the Kurtosis of the array 
	 */
	public double Kurtosis(int[][] array){
		double kurtosis = 0;
		int x = 0;
		int l = array.length;
		int s1 = array[0].length;
		int s2 = l;
		double size = s1 * s2;// number of pixel inside the image
		//calculate the mean
		double moy = Average(array);
		for (int i = 0; i < l; i++) { //yj
			for (int j = 0, k = array[i].length; j < k; j++) { // xi							
				x = array[i][j];
				kurtosis += Maths.Power(x - moy, 4);
			} 
		}
		Kurtosis = kurtosis / size;
		// The fourth moment is divided by Variance^2 (sigma^4). Variance is recomputed
		// here, so the array is scanned several times in total.
		Kurtosis = Kurtosis / Maths.Power(Variance(array),2);
		return Kurtosis; 
	}
//*************** Double Type	
	//********Average *********************
	/**
	 * 	
	 * @param array
	 * @return Average of all the values
	 */
	public double Average(double[][] array) {
		Average = Sum(array) / (array[0].length * array.length);
		return Average;
	}

	/**
	 * 
	 * @param array
	 * @param ForbiddenArrayValue Value to not consider
	 * @return Average without considering the pixels with the value ForbiddenArrayValue
	 */
	public double Average(double[][] array, double ForbiddenArrayValue){
		//Sum
		Average = Integral(array, ForbiddenArrayValue) / (double)Counter(array, ForbiddenArrayValue);
		return Average;
	}
	
	/**
	 * Gets the variance of the array without considering the ForbiddenArrayValue value.
	 */
	public double Variance(double[][] array, double ForbiddenArrayValue) {
		double sd = 0;
		double x;
		int nb; // number pixel whithout forbidden values
		double moy = Average(array, ForbiddenArrayValue);
		double[] rowi;
		nb = 0;
		for (int i = 0, k = array.length; i < k; i++) { // yj
			rowi = array[i];
			for (int j = 0, l = rowi.length; j < l; j++) { // xi
				x = rowi[j];
				if (!(x == ForbiddenArrayValue)) { // not a value to ignore
					sd += Maths.Power(x - moy, 2);
					nb++;
				}
			}
		}
		Variance = sd/nb;
		return Variance;
	}
	
	/**
	 * Gets the variance of the array.
	 */
	public double Variance(double[][] array) {
		double sd = 0;
		double x = 0;
		// calculate the mean
		double moy = Average(array); // average
		for (int i = 0, k = array.length; i < k; i++) { // yj
			for (int j = 0, l = array[i].length; j < l; j++) { // xi
				x = array[i][j];
				sd += Maths.Power(x - moy, 2);
			}
		}
		Variance = (sd / (double) (array[0].length * array.length)); //get the number of pixels		
		return Variance;
	}
	
	public double StandardDeviation(double[][] array) {
		StandardDeviation = Math.sqrt(Variance(array));
		return StandardDeviation;
	}
	
	/**
	 * Evaluate the StandardDeviation without considering some data.
	 */
	public double StandardDeviation(double[][] array, double ForbiddenArrayValue) {
		StandardDeviation = Math.sqrt(Variance(array, ForbiddenArrayValue));
		return StandardDeviation;
	}
	
	/**
	 * Evaluate the Skewness of the array
	 */
	public double Skewness(double[][] array) {
		Skewness = 0;
		double x;
		// calculate the mean
		double moy = Average(array);
		int s1 = array[0].length;
		int s2 = array.length;
		double size = s1 * s2; // number of pixel inside the image
		for (int i = 0, l = array.length; i < l; i++) { // yj
			for (int j = 0, k = array[i].length; j < k; j++) { // xi
				x = array[i][j];
				Skewness += Maths.Power(x - moy, 3);
			}
		}
		// The divisor groups as size * Variance^1.5, so this single division equals dividing by size
		// and then by Variance^1.5 (sigma^3), matching the int version.
		Skewness /= size * Math.pow(Variance(array), 1.5);
		return Skewness;
	}
	
	/**
	 * Evaluate the Kurtosis of the array
	 */
	public double Kurtosis(double[][] array) {
		Kurtosis = 0;
		double x = 0;
		int l = array.length;
		int s1 = array[0].length;
		int s2 = l;
		double size = s1 * s2; // number of pixel inside the image
		// calculate the mean
		double moy = Average(array);
		for (int i = 0; i < l; i++) { // yj
			for (int j = 0, k = array[i].length; j < k; j++) { // xi
				x = array[i][j];
				Kurtosis += Maths.Power(x - moy, 4);
			}
		}
		Kurtosis /= size * Maths.Power(Variance(array), 2);
		return Kurtosis;
	}

//*************** Float Type	
	//********Average *********************
	/**
	 * 	
	 * @param array
	 * @return Average of all the values
	 */
	public float Average(float[][] array) {
		// Sum(float[][]) accumulates in float, so large or many values lose precision before this
		// division. The division itself is float divided by int.
		Average = Sum(array) / (array[0].length * array.length);
		return (float)Average;
	}

	/**
	 * 
	 * @param array
	 * @param ForbiddenArrayValue Value to not consider
	 * @return Average without considering the pixels with the value ForbiddenArrayValue
	 */
	public float Average(float[][] array, float ForbiddenArrayValue){
		//Sum
		Average = Integral(array, ForbiddenArrayValue) / Counter(array, ForbiddenArrayValue);
		return (float)Average;
	}
	
	/**
	 * Gets the variance of the array without considering the ForbiddenArrayValue value.
	 */
	public float Variance(float[][] array, float ForbiddenArrayValue) {
		float sd = 0;
		float x;
		int nb; // number pixel whithout forbidden values
		double moy = Average(array, ForbiddenArrayValue);
		float[] rowi;
		nb = 0;
		for (int i = 0, k = array.length; i < k; i++) { // yj
			rowi = array[i];
			for (int j = 0, l = rowi.length; j < l; j++) { // xi
				x = rowi[j];
				if (!(x == ForbiddenArrayValue)) { // not a value to ignore
					// The deviation is taken against the double mean, but sd is a float, so each
					// addition is narrowed back to float precision.
					sd += Maths.Power(x - moy, 2);
					nb++;
				}
			}
		}
		Variance = sd/nb;
		return (float) Variance;
	}
	
	/**
	 * Gets the variance of the array.
	 */
	public float Variance(float[][] array) {
		double sd = 0;
		double x = 0;
		// calculate the mean
		double moy = Average(array); // average
		for (int i = 0, k = array.length; i < k; i++) { // yj
			for (int j = 0, l = array[i].length; j < l; j++) { // xi
				x = array[i][j];
				sd += Maths.Power(x - moy, 2);
			}
		}
		// The cast to float happens before the value is stored in the double field, so Variance
		// keeps only float precision after this overload runs.
		Variance = ((float) (sd/(array[0].length*array.length)));
		return (float) Variance;
	}
	
	public float StandardDeviation(float[][] array) {
		StandardDeviation = Math.sqrt(Variance(array));
		return (float)StandardDeviation;
	}
	
	/**
	 * Evaluate the StandardDeviation without considering some data.
	 */
	public float StandardDeviation(float[][] array, float ForbiddenArrayValue) {
		StandardDeviation = Math.sqrt(Variance(array, ForbiddenArrayValue));
		return (float)StandardDeviation;
	}
	
	/**
	 * Evaluate the Skewness of the array
	 */
	public float Skewness(float[][] array) {
		Skewness = 0;
		float x;
		// calculate the mean
		double moy = Average(array);
		int size = array[0].length * array.length; // number of pixel inside the image
		for (int i = 0, l = array.length; i < l; i++) { // yj
			for (int j = 0, k = array[i].length; j < k; j++) { // xi
				x = array[i][j];
				Skewness += Maths.Power(x - moy, 3);
			}
		}
		// The cast applies to size alone, so the int product rows*columns is formed first and the
		// divisor is then computed in double.
		Skewness /= (double) size * Math.pow(Variance(array), 1.5);
		return (float) Skewness;
	}
	
	/**
	 * Evaluate the Kurtosis of the array
	 */
	public float Kurtosis(float[][] array) {
		Kurtosis = 0;
		float x = 0;
		// calculate the mean
		double moy = Average(array);
		int size = array[0].length * array.length; // number of pixel inside the image
		for (int i = 0, l = array.length; i < l; i++) { // yj
			for (int j = 0, k = array[i].length; j < k; j++) { // xi
				x = array[i][j];
				Kurtosis += Maths.Power(x - moy, 4);
			}
		}
		Kurtosis /= (double) size * Maths.Power(Variance(array), 2);
		return (float) Kurtosis;
	}
	
//********************End of Statistics*************************
	

//****************** Min 	
	//****** Short signed 	
	public short Minimum(short[][] array){	
		// Seeds the minimum with the first cell, so an empty array throws rather than returning a
		// sentinel value. Later rows may differ in length because each row's own length is used.
		Minimum = array[0][0]; 
		short value;
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) { // xi							
				value = array[i][j];
				if (Minimum > value){
					Minimum = value;
				}
			}
		}
		return (short) Minimum;
	}
	//*********Short unsigned	
	public int MinimumUShort(short[][] array){
		// Masking with 0xffff reads the short as unsigned in the range 0..65535. For example,
		// (short)-1 becomes 65535, not -1.
		Minimum = array[0][0] & 0xffff; //getting the value, as an int, not an unsigned
		int value;
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) {								
				value = array[i][j];
				value &= 0xffff; //getting the value, as an int, not an unsigned
				if (Minimum > value) {
					Minimum = value;					
				}
			}
		}
		return Minimum;
	}
	//******** int	
	public int Minimum(int[][] array){
		Minimum = array[0][0];
		int value; 
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) {								
				value = array[i][j];
				if (Minimum > value){
					Minimum = value;
				}
			}
		}
		return Minimum;
	}

	public double Minimum(double[][] array){
		MinimumDouble = array[0][0];
		double value; 
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) {								
				value = array[i][j];
				if (MinimumDouble > value){
					MinimumDouble = value;
				}
			}
		}
		return MinimumDouble;
	}
	
	public float Minimum(float[][] array){
		// The float seed is widened into the double field; the comparisons and the result stay
		// exact because a float widens to double without loss.
		MinimumDouble = array[0][0];
		float value; 
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) {								
				value = array[i][j];
				// NaN compares false both ways, so NaN cells are skipped, but a NaN in the first
				// cell stays as the result.
				if (value < MinimumDouble) {
					MinimumDouble = value;
				}
			}
		}
		return (float)MinimumDouble;
	}
	
	//************ Maximum Int32	
	public int Maximum(int[][] array){
		Maximum = array[0][0];
		int value;
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) {								
				value = array[i][j];
				if (Maximum < value) {
					Maximum = value;
				}
			}
		}
		return Maximum;
	}
	
	public double Maximum(double[][] array){
		MaximumDouble = array[0][0]; 
		double value; 
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) {								
				value = array[i][j];
				if (MaximumDouble < value) {
					MaximumDouble = value;
				}
			}
		}
		return MaximumDouble;
	}
	
	public float Maximum(float[][] array){
		MaximumDouble = array[0][0]; 
		float value; 
		for (int i = 0 ; i < array.length ; i++) {
			for (int j = 0, l = array[i].length; j < l; j++) {								
				value = array[i][j];
				if (MaximumDouble < value){
					MaximumDouble = value;
				}
			}
		}
		return (float)MaximumDouble;
	}
	//******************* 3D *************************
//	****Minimum	
	public short Minimum(short[][][] array){
        // All three dimensions are taken from the first plane and first row, so a ragged 3D array
        // is only partly scanned or throws.
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        short value; 
        Minimum = array[0][0][0];
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j];
					if (Minimum > value){
						Minimum = value;
					}
				}
			}
		}
		return (short) Minimum;
	}
	
//	****MinimumUShort	
	public int MinimumUShort(short[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        int value;
        Minimum= array[0][0][0] & 0xffff; //getting the value, as an int, not an unsigned
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j];
					value &= 0xffff; //getting the value, as an int, not an unsigned
					if (Minimum > value){
						Minimum = value;
					}
				}
			}
		}
		return Minimum;
	}
//****Minimum Byte	
	public byte Minimum(byte[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        byte value;
        Minimum = array[0][0][0];
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j];
					if (Minimum > value){
						Minimum = value;
					}
				}
			}
		}
		return (byte) Minimum;
	}
	public int MinimumUByte(byte[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        // A local min is used and copied to the field once at the end; the stored result is the
        // same as updating the field directly.
        int value, min = array[0][0][0] & 0xff; //getting the value, as an int, not an unsigned
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j] & 0xff; //getting the value, as an int, not an unsigned
					if (min > value){
						min = value;
					}
				}
			}
		}
		Minimum = min;
		return min;
	}
	
//****Minimum
	
	public int Minimum(int[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        int value; 
        Minimum = array[0][0][0];
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j];
					if (Minimum > value){
						Minimum = value;
					}
				}
			}
		}
		return Minimum;
	}
	
//	**** float
	public float Minimum(float[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        float value; 
        MinimumDouble = array[0][0][0];
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j];
					if (MinimumDouble > value){
						MinimumDouble = value;
					}
				}
			}
		}
		return (float)MinimumDouble;
	}
	
	public double Minimum(double[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        double value; 
        MinimumDouble = array[0][0][0];
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j];
					if (MinimumDouble > value){
						MinimumDouble = value;
					}
				}
			}
		}
		return MinimumDouble;
	}
//****Maximum	
//	****Signed		
	public short Maximum(short[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        short value;
        Maximum = array[0][0][0];
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j];
					if (Maximum < value){
						Maximum = value;
					}
				}
			}
		}
		return (short) Maximum;
	}
//****MaximumUShort
	
	public int MaximumUShort(short[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        int value; 
        // Seeds the maximum with the unsigned value, so for example 0xFFFF read as (short)-1
        // counts as 65535 and becomes the largest value.
        Maximum = array[0][0][0] & 0xffff;
		for (int z = 0 ; z < zk ; z++) {
			for (int i = 0 ; i < yj ; i++) {
				for (int j = 0 ; j < xi ; j++) {								
					value = array[z][i][j] & 0xffff; //getting the value, as an int, not an unsigned
					if (Maximum < value){
						Maximum = value;
					}
				}
			}
		}
		return Maximum;
	}
	
//*****Maximum Byte	
	public byte Maximum(byte[][][] array){
    int xi = array[0][0].length;
    int yj = array[0].length;
    int zk = array.length;
    byte value; 
    Maximum = array[0][0][0];
	for (int z = 0 ; z < zk ; z++) {
		for (int i = 0 ; i < yj ; i++) {
			for (int j = 0 ; j < xi ; j++) {								
				value = array[z][i][j];
				if (Maximum < value){
					Maximum = value;
				}
			}
		}
	}
		return (byte) Maximum;
	}

	public int MaximumUByte(byte[][][] array){
        int xi = array[0][0].length;
        int yj = array[0].length;
        int zk = array.length;
        int value; 
        // Masking with 0xff maps bytes into 0..255, so (byte)-128 counts as 128, above 127.
        Maximum = array[0][0][0] & 0xff; //getting the value, as an int, not an unsigned
	for (int z = 0 ; z < zk ; z++) {
		for (int i = 0 ; i < yj ; i++) {
			for (int j = 0 ; j < xi ; j++) {								
				value = array[z][i][j] & 0xff;
				if (Maximum < value){
					Maximum = value;
				}
			}
		}
	}
		return Maximum;
	}
	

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
		Contrast=(Maximum(array)-Minimum(array))/Average(array);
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
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/(Size-1.5-ExcessKurtosis/4.));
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
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/(Size-1.5-ExcessKurtosis/4.));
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
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/(Size-1.5-ExcessKurtosis/4.));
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
			if(threads!=null) for(MomentsThread t : threads) t.interrupt();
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
		// Each worker gets (to-from)/nbCPU elements and the last one takes the remainder.
		// Example: from 0, to 10, nbCPU 3 gives [0,3), [3,6), [6,10).
		final int step=(to-from)/nbCPU;
		int i=0;
		for(; i<nbCPU-1; ++i) {
			threads[i].Parameters(array, from+i*step, from+(i+1)*step);
			synchronized(threads[i].lock) {
				threads[i].lock.notify();// tell thread go
			}
		}
		threads[i].Parameters(array, from+i*step, to);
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
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/(Size-1.5-ExcessKurtosis/4.));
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
			if(threads!=null) for(MomentsThread t : threads) t.interrupt();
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
		final int step=(to-from)/nbCPU;
		int i=0;
		for(; i<nbCPU-1; ++i) {
			// Each worker skips ForbiddenValue inside its slice, matching the Size used below.
			threads[i].Parameters(array, ForbiddenValue, from+i*step, from+(i+1)*step);
			synchronized(threads[i].lock) {
				threads[i].lock.notify();// tell thread go
			}
		}
		threads[i].Parameters(array, ForbiddenValue, from+i*step, to);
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
		UnbiasedStandardDeviation=Math.sqrt(Variance*(double)Size/(Size-1.5-ExcessKurtosis/4.));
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

	/** Returns the maximum value (the first among ties) of array,
	 * ignoring any values equal to ForbiddenValue,
	 * and saves the index of the first maximum value into this.MaximumIndex.
	 * <p> Throws an Exception if no not-forbidden maximum value was found.
	 * @return the maximum value found, that is not forbidden.
	 * */
	public int Maximum(int[] array, int ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}
	/** Returns the maximum value (the first among ties) of array between from and to (excluded),
	* ignoring any values equal to ForbiddenValue,
	* and saves the index of the first maximum value into this.MaximumIndex.
	* <p> Throws an Exception if no not-forbidden maximum value was found.
	* @return the maximum value found, that is not forbidden.
	* */
	public int Maximum(int[] array, int ForbiddenValue, int from, int to) {
		int x = from;
		MaximumIndex = -1;
		Maximum = Integer.MIN_VALUE;
		// This skips leading forbidden values so that the first allowed value seeds the maximum.
		// If every value is forbidden, x reaches to and the method throws.
		for(;x<to && array[x]==ForbiddenValue;x++);
		if(x<to) {
			Maximum = array[x];
			MaximumIndex = x;
			for(x++;x<to;x++){
				// The strict comparison keeps the first index among equal maxima.
				if(array[x]!=ForbiddenValue && Maximum<array[x]) {
					Maximum = array[x];
					MaximumIndex = x;
				}
			}
			return Maximum;
		}else {
			// If the method throws, MaximumIndex stays -1 and Maximum stays Integer.MIN_VALUE.
			throw new IllegalStateException("No valid value found.");
		}
	}
	/** Returns the index of the maximum value (the first among ties) of array.
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array) {return MaximumIndex(array, 0, array.length);}
	/** Returns the index of the maximum value (the first among ties) of array between from and to (excluded).
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array, int from, int to) {Maximum = Maximum(array, from, to);return MaximumIndex;}
	/** Returns the index of the maximum value (the first among ties) of array, ignoring any values equal to ForbiddenValue.
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array, int ForbiddenValue) {return MaximumIndex(array, ForbiddenValue, 0, array.length);}
	/** Returns the index of the maximum value (the first among ties) of array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue.
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array, int ForbiddenValue, int from, int to) {Maximum = Maximum(array, ForbiddenValue, from, to);return MaximumIndex;}
	/** Sorts a copy of array and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 */
	public void Ranks(int[] array) {Ranks(array, 0, array.length);}
	/** Sorts a copy of array between from and to (excluded) and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param from
	 * @param to
	 */
	public void Ranks(int[] array, int from, int to) {
		// Only the copy is sorted, so the caller's array keeps its order.
		int[] buffer = Arrays.copyOfRange(array, from, to);
		Arrays.sort(buffer);
		Size = buffer.length;
		// An empty range makes buffer[0] throw, and no field after Size is updated.
		this.Minimum = buffer[0];
		// Each index is floor(Size*p). Because p < 1, the index stays below Size whenever Size >
		// 0. For example, Size=1000 gives indices 5, 10, 25, 50, 100, 250, 500, 750, 900, 950,
		// 975, 990, 995 and 999 for the maximum.
		this.Rank005 = buffer[(int)(Size*0.005)];
		this.Rank01 = buffer[(int)(Size*0.01)];
		this.Rank025 = buffer[(int)(Size*0.025)];
		this.Rank05 = buffer[(int)(Size*0.05)];
		this.Rank10 = buffer[(int)(Size*0.1)];
		// The quartiles use shifts: Size>>2 is Size/4 rounded down, so Size=10 gives index 2 for
		// Rank25, 5 for Rank50 and 7 for Rank75.
		this.Rank25 = buffer[Size>>2];
		this.Rank50 = buffer[Size>>1];
		this.Rank75 = buffer[(3*Size)>>2];
		this.Rank90 = buffer[(int)(Size*0.9)];
		this.Rank95 = buffer[(int)(Size*0.95)];
		this.Rank975 = buffer[(int)(Size*0.975)];
		this.Rank99 = buffer[(int)(Size*0.99)];
		this.Rank995 = buffer[(int)(Size*0.995)];
		this.Maximum = buffer[Size-1];
		MinimumIndex(array, from, to); MaximumIndex(array, from, to);
		buffer = null;
	}
	/** Sorts a copy of array, ignoring any values equal to ForbiddenValue, and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param ForbiddenValue
	 */
	public void Ranks(int[] array, int ForbiddenValue) {Ranks(array, ForbiddenValue, 0, array.length);}
	/** Sorts a copy of array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue, and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param from
	 * @param to
	 * @param ForbiddenValue
	 */
	public void Ranks(int[] array, int ForbiddenValue, int from, int to) {
		// The first pass only counts the allowed values, so the buffer can be sized exactly. The
		// second pass fills it.
		this.Size = 0;
		int x;
		for(x = from; x < to; x++) {
			if(array[x]!=ForbiddenValue) this.Size++;
		}
		int[] buffer = new int[this.Size];
		// Size is reset and reused as the write position. It ends at the same count that the first
		// pass found.
		this.Size = 0;
		for(x = from; x < to; x++) {
			if(array[x]!=ForbiddenValue) buffer[this.Size++] = array[x];
		}
		Arrays.sort(buffer);
		// If every value is forbidden or the range is empty, the buffer is empty and this read
		// throws.
		this.Minimum = buffer[0];
		this.Rank005 = buffer[(int)(Size*0.005)];
		this.Rank01 = buffer[(int)(Size*0.01)];
		this.Rank025 = buffer[(int)(Size*0.025)];
		this.Rank05 = buffer[(int)(Size*0.05)];
		this.Rank10 = buffer[(int)(Size*0.1)];
		this.Rank25 = buffer[Size>>2];
		this.Rank50 = buffer[Size>>1];
		this.Rank75 = buffer[(3*Size)>>2];
		this.Rank90 = buffer[(int)(Size*0.9)];
		this.Rank95 = buffer[(int)(Size*0.95)];
		this.Rank975 = buffer[(int)(Size*0.975)];
		this.Rank99 = buffer[(int)(Size*0.99)];
		this.Rank995 = buffer[(int)(Size*0.995)];
		this.Maximum = buffer[Size-1];
		MinimumIndex(array, ForbiddenValue, from, to); MaximumIndex(array, ForbiddenValue, from, to);
		buffer = null;
	}
	/** Expands the histogram given by array into its sorted values (the bin indexes) and saves their size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 */
	public void RanksFromHistogram(int[] array) {RanksFromHistogram(array, 0, array.length);}
	/** Expands the histogram given by array between from and to (excluded) into its sorted values (the bin indexes)
	 * and saves their size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param from
	 * @param to
	 */
	public void RanksFromHistogram(int[] array, int from, int to) {
		int size = (int) Integral(array, from, to);
		int[] buffer = new int[size];
		int i, j, pos = 0;
		// Each bin index i is written array[i] times, in increasing order of i, so the buffer is
		// already sorted and needs no sort. For example, counts {2,0,1} give {0,0,2}. A zero or
		// negative count writes nothing.
		for(i=from; i<to; i++) {
			for(j=0; j<array[i]; j++) buffer[pos++] = i;
		}
		// The ranks are bin indexes, that is, positions in the array and not offsets from from.
		this.Size = buffer.length;
		this.Minimum = buffer[0];
		this.Rank005 = buffer[(int)(Size*0.005)];
		this.Rank01 = buffer[(int)(Size*0.01)];
		this.Rank025 = buffer[(int)(Size*0.025)];
		this.Rank05 = buffer[(int)(Size*0.05)];
		this.Rank10 = buffer[(int)(Size*0.1)];
		this.Rank25 = buffer[Size>>2];
		this.Rank50 = buffer[Size>>1];
		this.Rank75 = buffer[(3*Size)>>2];
		this.Rank90 = buffer[(int)(Size*0.9)];
		this.Rank95 = buffer[(int)(Size*0.95)];
		this.Rank975 = buffer[(int)(Size*0.975)];
		this.Rank99 = buffer[(int)(Size*0.99)];
		this.Rank995 = buffer[(int)(Size*0.995)];
		this.Maximum = buffer[Size-1];
		buffer = null;
	}
	
	/** Returns the Contrast of the array.
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array) {return Contrast(array, 0, array.length);}
	/** Returns the Contrast of the array between from and to (excluded).
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array, int from, int to) {
		// The integer difference is computed before the division.
		this.Contrast = (this.Maximum(array, from, to) - this.Minimum(array, from, to)) / this.Average(array, from, to);
		return this.Contrast;
	}
	/** Returns the Contrast of the array, ignoring any values equal to ForbiddenValue.
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array, int ForbiddenValue) {return Contrast(array, ForbiddenValue, 0, array.length);}
	/** Returns the Contrast of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue.
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array, int ForbiddenValue, int from, int to) {
		this.Contrast = (this.Maximum(array, ForbiddenValue, from, to) - this.Minimum(array, ForbiddenValue, from, to)) / this.Average(array, ForbiddenValue, from, to);
		return this.Contrast;
	}
	/** Returns the Michelson contrast of the array.
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array) {return Michelson(array, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded).
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array, int from, int to) {
		// The minimum is read before the maximum, and both are widened to double, so max+min
		// cannot overflow int. If max+min is zero, the result is NaN or infinite.
		double min = this.Minimum(array, from, to);
		double max = this.Maximum(array, from, to);
		this.Michelson = (max - min) / (max + min);
		return this.Michelson;
	}
	/** Returns the Michelson contrast of the array, ignoring any values equal to ForbiddenValue.
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array, int ForbiddenValue) {return Michelson(array, ForbiddenValue, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue.
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array, int ForbiddenValue, int from, int to) {
		double min = this.Minimum(array, ForbiddenValue, from, to);
		double max = this.Maximum(array, ForbiddenValue, from, to);
		this.Michelson = (max - min) / (max + min);
		return this.Michelson;
	}
	/** Returns the Michelson contrast of the array by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup) {return MichelsonFromRanks(array, ranksup, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded)
	 * by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup, int from, int to) {
		// The rank fields are refreshed first. The ranksup code then only selects which symmetric
		// pair of ranks to use.
		this.Ranks(array, from, to);
		switch(ranksup) {
			case -1:	// 0.5% rank
				// The ranks are stored as doubles, so this division is floating point. Equal ranks
				// give 0, and a zero sum gives NaN or infinity.
				this.Michelson = (this.Rank995 - this.Rank005) / (this.Rank995 + this.Rank005);
				break;
			case -2:	// 1% rank
				this.Michelson = (this.Rank99 - this.Rank01) / (this.Rank99 + this.Rank01);
				break;
			case -3:	// 2.5% rank
				this.Michelson = (this.Rank975 - this.Rank025) / (this.Rank975 + this.Rank025);
				break;
			case -4:	// 5% rank
				this.Michelson = (this.Rank95 - this.Rank05) / (this.Rank95 + this.Rank05);
				break;
			case -5:	// 10% rank
				this.Michelson = (this.Rank90 - this.Rank10) / (this.Rank90 + this.Rank10);
				break;
			default:
				// Any other code throws here, after Ranks has already overwritten the rank fields.
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return this.Michelson;
	}
	/** Returns the Michelson contrast of the array, ignoring any values equal to ForbiddenValue,
	 * by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup, int ForbiddenValue) {return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue,
	 * by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup, int ForbiddenValue, int from, int to) {
		// Forbidden values are removed before the ranks are taken, so the percentiles refer only
		// to the kept values.
		this.Ranks(array, ForbiddenValue, from, to);
		switch(ranksup) {
			case -1:	// 0.5% rank
				this.Michelson = (this.Rank995 - this.Rank005) / (this.Rank995 + this.Rank005);
				break;
			case -2:	// 1% rank
				this.Michelson = (this.Rank99 - this.Rank01) / (this.Rank99 + this.Rank01);
				break;
			case -3:	// 2.5% rank
				this.Michelson = (this.Rank975 - this.Rank025) / (this.Rank975 + this.Rank025);
				break;
			case -4:	// 5% rank
				this.Michelson = (this.Rank95 - this.Rank05) / (this.Rank95 + this.Rank05);
				break;
			case -5:	// 10% rank
				this.Michelson = (this.Rank90 - this.Rank10) / (this.Rank90 + this.Rank10);
				break;
			default:
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return this.Michelson;
	}
	
	/** Returns the number of array elements with values that are not equal to ForbiddenValue.
	* @return int Size
	*/
	public int Counter(double[] array, double ForbiddenValue) {return Counter(array, ForbiddenValue, 0, array.length);}
	/** Returns the number of array elements with values that are not equal to ForbiddenValue,
	* for elements between from and to (excluded).
	* @return int Size
	*/
	public int Counter(double[] array, double ForbiddenValue, int from, int to) {
		this.Size = 0;
		for(int x=from; x<to; x++) {
			// Double.compare treats NaN as equal to NaN, so NaN can be used as ForbiddenValue. It
			// tells 0.0 and -0.0 apart, so only the exact signed zero is skipped.
			if(Double.compare(array[x], ForbiddenValue)!=0) this.Size++;
		}
		return this.Size;
	}
	
	// Integrals and averages
	/** Returns the integral of the array and saves the size of the array into this.Size.
	* <p> This is the double version.
	* @return double Integral
	*/
	public double Integral(double[] array) {return Integral(array, 0, array.length);}
	/** Returns the integral of the array between from and to (excluded) and saves the size between from and to into this.Size.
	* <p> This is the double version.
	* @return double Integral
	*/
	public double Integral(double[] array, int from, int to) {
		this.IntegralDouble = 0;
		// Size is set to the full range length, even though nothing is filtered.
		this.Size = to-from;
		for(int x = from; x < to; x++) {
			this.IntegralDouble += array[x];
		}
		return this.IntegralDouble;
	}
	/** Returns the integral of the array, ignoring any values equal to ForbiddenValue,
	* and saves the number of values summed into this.Size.
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double ForbiddenValue) {return Integral(array, ForbiddenValue, 0, array.length);}
	/** Returns the integral of the array between from and to (excluded), ignoring any values equal to ForbiddenValue,
	* and saves the number of values summed into this.Size.
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double ForbiddenValue, int from, int to) {
		this.IntegralDouble = 0;
		this.Size = 0;
		for(int x = from; x < to; x++) {
			// Double.compare is used so that a NaN ForbiddenValue still matches NaN elements,
			// which == would never do.
			if(Double.compare(array[x], ForbiddenValue)!=0) {
				this.IntegralDouble += array[x];
				this.Size++;
			}
		}
		return this.IntegralDouble;
	}
	/** Returns the integral of the array with the mask (non-zero mask values are kept).
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double[] mask) {return Integral(array, mask, 0, array.length);}
	/** Returns the integral of the array with the mask (non-zero mask values are kept) between from and to (excluded).
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double[] mask, int from, int to) {
		this.IntegralDouble = 0;
		this.Size = 0;
		for(int x = from; x < to; x++) {
			// A mask value of -0.0 counts as zero and is dropped. A NaN mask value is not equal to
			// zero, so it is kept.
			if(mask[x]!=0) {
				this.IntegralDouble += array[x];
				this.Size++;
			}
		}
		return this.IntegralDouble;
	}
	/** Returns the sum of the absolute values of the array.
	* <p> It does not change this.Size !
	* <p> This is the double version.
	* @return double IntegralAbsDouble
	*/
	public double IntegralAbs(double[] array) {
		// This always covers the whole array, and it leaves this.Size untouched.
		this.IntegralAbsDouble = 0;
		for(int x = 0; x < array.length; x++) {
			this.IntegralAbsDouble += Math.abs(array[x]);
		}
		return this.IntegralAbsDouble;
	}
	/** Returns the average of the array. Saves the size of the array into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array) {return this.Average(array, 0, array.length);}
	/** Returns the average of the array between from and to (excluded).
	* <p> Saves the size between from and to into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, int from, int to) {
		// Integral sets this.Size before the division reads it. An empty range gives 0/0, which is
		// NaN.
		this.Average = this.Integral(array, from, to) / this.Size;
		return this.Average;
	}
	/** Returns the average of the array, ignoring any values equal to ForbiddenValue.
	* Saves the number of values used into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double ForbiddenValue) {
		return this.Average(array, ForbiddenValue, 0, array.length);
	}
	/** Returns the average of the array between from and to (excluded), ignoring any values equal to ForbiddenValue.
	* <p> Saves the number of values used into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double ForbiddenValue, int from, int to) {
		// Size here is the number of kept values. If all values are forbidden, the result is NaN.
		this.Average = this.Integral(array, ForbiddenValue, from, to) / this.Size;
		return this.Average;
	}
	/** Returns the average of the array with the mask.
	* <p> Saves the size of the ROI into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double[] mask) {
		return this.Average(array, mask, 0, array.length);
	}
	/** Returns the average of the array with the mask between from and to (excluded).
	* <p> Saves the size of the ROI into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double[] mask, int from, int to) {
		// Size here is the number of non-zero mask entries in the range.
		this.Average = this.Integral(array, mask, from, to) / this.Size;
		return this.Average;
	}
	/** Computes the standard moments of the array (as well as the average). Saves the size of the array into this.Size.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Unbiased variance:</dt>
	*   <dd>The sum of the squared deviations from the mean, divided by the number of values minus one</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Sample Standard Deviation:</dt>
	*   <dd>The square-root of the unbiased variance</dd>
	*   <dt>Unbiased Standard Deviation:</dt>
	*   <dd>\(\sqrt{n\sigma^2/(n-1.5-\gamma_2/4)}\) where \(\gamma_2\) is the excess kurtosis</dd>
	*   <dt>Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4)\)</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>The kurtosis less 3.0</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	*   <dt>Sample Skewness:</dt>
	*   <dd>The same, with the sample standard deviation instead of \(\sigma\)</dd>
	* </dl>
	*/
	public void Moments(double[] array) {this.Moments(array, 0, array.length);}
	/** Computes the standard moments of the array (as well as the average) between from and to (excluded).
	* Saves the size between from and to into this.Size.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Unbiased variance:</dt>
	*   <dd>The sum of the squared deviations from the mean, divided by the number of values minus one</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Sample Standard Deviation:</dt>
	*   <dd>The square-root of the unbiased variance</dd>
	*   <dt>Unbiased Standard Deviation:</dt>
	*   <dd>\(\sqrt{n\sigma^2/(n-1.5-\gamma_2/4)}\) where \(\gamma_2\) is the excess kurtosis</dd>
	*   <dt>Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4)\)</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>The kurtosis less 3.0</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	*   <dt>Sample Skewness:</dt>
	*   <dd>The same, with the sample standard deviation instead of \(\sigma\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, int from, int to) {
		// Integral must run first, because it sets this.Size, which the division uses.
		this.Average = this.Integral(array, from, to) / this.Size;
		this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		double tmp, v;
		// The single pass accumulates the 2nd, 3rd and 4th powers of the deviation by reusing tmp,
		// which is v squared, then v cubed, and finally multiplied by v once more.
		for(int x = from; x < to; x++) {
			v = array[x] - this.Average;
			tmp = v * v;
			this.Variance += tmp;
			tmp *= v;
			this.Skewness += tmp;
			this.Kurtosis += tmp * v;
		}
		// The unbiased variance must be taken from the raw sum, before the next line divides
		// Variance by Size.
		this.UnbiasedVariance = this.Variance / (this.Size-1);
		this.Variance /= this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.SampleStandardDeviation = Math.sqrt(this.UnbiasedVariance);
		// The sample skewness uses the cubed sample SD. This must run before Skewness is
		// normalised in place on the next line.
		this.SampleSkewness = this.Skewness / ((this.Size)*this.SampleStandardDeviation*this.SampleStandardDeviation*this.SampleStandardDeviation);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		this.ExcessKurtosis = this.Kurtosis-3;
		// For example, n=10, var=1 and an excess kurtosis of 0 give sqrt(10/8.5), about 1.085.
		this.UnbiasedStandardDeviation = Math.sqrt(this.Variance * this.Size / (this.Size - 1.5 - this.ExcessKurtosis/4.0 ));
	}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array,
	* ignoring any values equal to ForbiddenValue. Saves the number of values used into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double ForbiddenValue) {this.Moments(array, ForbiddenValue, 0, array.length);}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array
	* between from and to (excluded), ignoring any values equal to ForbiddenValue. Saves the number of values used into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double ForbiddenValue, int from, int to) {
		// Only the kept values count, both in the average and in Size.
		this.Average = this.Integral(array, ForbiddenValue, from, to) / this.Size;
		this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		double tmp, v;
		for(int x = from; x < to; x++) {
			if(Double.compare(array[x], ForbiddenValue)!=0) {
				v = array[x] - this.Average;
				tmp = v * v;
				this.Variance += tmp;
				tmp *= v;
				this.Skewness += tmp;
				this.Kurtosis += tmp * v;
			}
		}
		// This version leaves UnbiasedVariance, the sample fields and ExcessKurtosis at their
		// previous values.
		this.Variance /= this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		// Kurtosis ends up holding the excess kurtosis, not the plain kurtosis.
		this.Kurtosis -= 3;	// excess kurtosis
	}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array
	* with the mask (non-zero mask values are kept). Saves the size of the ROI into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double[] mask) {
		this.Moments(array, mask, 0, array.length);
	}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array
	* with the mask (non-zero mask values are kept) between from and to (excluded). Saves the size of the ROI into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double[] mask, int from, int to) {
		// Size is the number of non-zero mask entries. The mask must be at least as long as the
		// range.
		this.Average = this.Integral(array, mask, from, to) / this.Size;
		double tmp, v;
		this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		for(int x = from; x < to; x++) {
			if(mask[x]!=0) {
				v = array[x] - this.Average;
				tmp = v * v;
				this.Variance += tmp;
				tmp *= v;
				this.Skewness += tmp;
				this.Kurtosis += tmp * v;
			}
		}
		this.Variance /= this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		// As in the forbidden-value version, Kurtosis holds the excess kurtosis here.
		this.Kurtosis -= 3;	// excess kurtosis
	}
	/** Computes the standard moments and the average of an array with nbCPU threads.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, int nbCPU) {this.MomentsParallelized(array, 0, array.length, nbCPU);}
	/** Computes the standard moments and the average of an array between from and to (excluded) with nbCPU threads.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, int from, int to, int nbCPU) {
		this.Average = Integral(array, from, to) / this.Size;
		if(this.threads==null || this.threads.length!=nbCPU) {
			this.nbFreeThreads = 0;
			if(this.threads!=null) for(MomentsThread t : this.threads) t.interrupt();
			this.threads = null;
			this.threads = new MomentsThread[nbCPU];
			for(int i=0; i<nbCPU; i++) {
				this.threads[i] = new MomentsThread();
				this.threads[i].start();
			}
			// The pool is rebuilt only when none exists or its size differs from nbCPU; otherwise
			// the started threads are reused. This wait returns only once nbFreeThreads has
			// reached nbCPU, so no thread is handed work before it is counted as ready.
			synchronized(this) {	// waiting for all threads being started
				while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}	}
			}
		}
		MomentsThread thread;
		int i = 0;
		// The counter is reset before any thread is woken, so the wait below counts only the
		// threads that finish this round, not the ones counted at start-up.
		this.nbFreeThreads = 0;
		// Each of the first nbCPU-1 threads gets step elements, and the last one also takes the
		// remainder. For example, to-from=10 with nbCPU=3 gives step 3 and the ranges [0,3), [3,6)
		// and [6,10).
		int step = (to-from)/nbCPU;
		while(i<nbCPU-1) {
			// The parameters are set before notify, and notify is called while holding the
			// thread's own lock, so the thread sees its range when it wakes.
			this.threads[i].Parameters(array, from+i*step, from+(i+1)*step);
			synchronized(this.threads[i].lock) {	// wake-up thread nr i
				this.threads[i].lock.notify();
				i++;
			}
		}
		this.threads[i].Parameters(array, from+i*step, to);	// the last thread will compute the leftovers
		synchronized(this.threads[i].lock) {	// wake-up thread nr i
			this.threads[i].lock.notify();
		}
		synchronized(this) {	// waiting for all threads being over
			// The partial sums are read only after every thread has counted itself free again, so
			// none of them is still being written.
			while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}}
		}
        // Each thread holds raw sums of the second, third and fourth powers of the deviations from
        // this.Average. The normalisation below divides by this.Size exactly once, over the whole
        // range.
        this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		for(i = 0; i < nbCPU; i++) {
			thread = this.threads[i];
			this.Variance += thread.variance;
			this.Skewness += thread.skewness;
			this.Kurtosis += thread.kurtosis;
		}
		// This is the unbiased variance, n-1 in the denominator. With Size 1 it divides by zero,
		// and with Size 0 the average itself is already NaN.
		this.UnbiasedVariance = this.Variance / (this.Size - 1);
		this.Variance /= (double)this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.SampleStandardDeviation = Math.sqrt(this.UnbiasedVariance);
		this.SampleSkewness = this.Skewness / ((this.Size)*this.SampleStandardDeviation*this.SampleStandardDeviation*this.SampleStandardDeviation);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		this.ExcessKurtosis = this.Kurtosis-3;
		// Unbiased SD = sqrt(n*var/(n-1.5-g2/4)). For example, n=100, var=4 and g2=0 give
		// sqrt(400/98.5), about 2.015.
		this.UnbiasedStandardDeviation = Math.sqrt(this.Variance * this.Size / (this.Size - 1.5 - this.ExcessKurtosis/4.0 ));
	}
	/** Computes the standard moments and the average of an array with nbCPU threads, ignoring any values equal to ForbiddenValue.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, double ForbiddenValue, int nbCPU) {this.MomentsParallelized(array, ForbiddenValue, 0, array.length, nbCPU);}
	/** Computes the standard moments and the average of an array between from and to (excluded) with nbCPU threads,
	* ignoring any values equal to ForbiddenValue.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, double ForbiddenValue, int from, int to, int nbCPU) {
		this.Average = Integral(array, ForbiddenValue, from, to) / this.Size;
		// This works like the unmasked version: the pool is reused while its length equals nbCPU,
		// and each thread is woken only after it has been counted as ready.
		if(this.threads==null || this.threads.length!=nbCPU) {
			this.nbFreeThreads = 0;
			if(this.threads!=null) for(MomentsThread t : this.threads) t.interrupt();
			this.threads = null;
			this.threads = new MomentsThread[nbCPU];
			for(int i=0; i<nbCPU; i++) {
				this.threads[i] = new MomentsThread();
				this.threads[i].start();
			}
			synchronized(this) {	// waiting for all threads being started
				while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}	}
			}
		}
		MomentsThread thread;
		int i = 0;
		// The counter is reset before waking the threads, so the wait below ends only when all
		// nbCPU threads have finished this round.
		this.nbFreeThreads = 0;
		// The ranges are split as in the unmasked version, and each thread skips ForbiddenValue on
		// its own. this.Size is the count of kept values from Integral, not to-from.
		int step = (to-from)/nbCPU;
		while(i<nbCPU-1) {
			this.threads[i].Parameters(array, ForbiddenValue, from+i*step, from+(i+1)*step);
			synchronized(this.threads[i].lock) {	// wake-up thread nr i
				this.threads[i].lock.notify();
				i++;
			}
		}
		// The last thread takes every leftover index from from+i*step up to to.
		this.threads[i].Parameters(array, ForbiddenValue, from+i*step, to);	// the last thread will compute the leftovers
		synchronized(this.threads[i].lock) {	// wake-up thread nr i
			this.threads[i].lock.notify();
		}
		synchronized(this) {	// waiting for all threads being over
			while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}}
		}
        this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		for(i = 0; i < nbCPU; i++) {
			thread = this.threads[i];
			this.Variance += thread.variance;
			this.Skewness += thread.skewness;
			this.Kurtosis += thread.kurtosis;
		}
		// The sums are normalised by the number of kept values, not by the length of the range.
		this.UnbiasedVariance = this.Variance / (this.Size - 1);
		this.Variance /= (double)this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.SampleStandardDeviation = Math.sqrt(this.UnbiasedVariance);
		this.SampleSkewness = this.Skewness / ((this.Size)*this.SampleStandardDeviation*this.SampleStandardDeviation*this.SampleStandardDeviation);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		this.ExcessKurtosis = this.Kurtosis-3;
		this.UnbiasedStandardDeviation = Math.sqrt(this.Variance * this.Size / (this.Size - 1.5 - this.ExcessKurtosis/4.0 ));
	}
	
	// Minimum and Maximum
	/** Returns the minimum value (the first among ties) of the array,
	* and saves the index of the first minimum value into this.MinimumIndex.
	* <p> This is the double version.
	* @return double MinimumDouble
	*/
	public double Minimum(double[] array) {return this.Minimum(array, 0, array.length);}
	/** Returns the minimum value (the first among ties) of the array between from and to (excluded),
	* and saves the index of the first minimum value into this.MinimumIndex.
	* <p> This is the double version.
	* @return double MinimumDouble
	*/
	public double Minimum(double[] array, int from, int to) {
		// The first element seeds the minimum. When from equals to, array[from] is still read and
		// returned. A NaN seed is never replaced, because > is false against NaN.
		MinimumIndex = from;
		MinimumDouble = array[from];
		for(int x = from+1; x < to; x++) {
			// The strict comparison keeps the first index among equal minima.
			if(this.MinimumDouble > array[x]){
				this.MinimumDouble = array[x];
				this.MinimumIndex = x;
			}
		}
		return this.MinimumDouble;
	}
	/** Returns the minimum value (the first among ties) of the array,
	* ignoring any values equal to ForbiddenValue,
	* and saves the index of the first minimum value into this.MinimumIndex.
	* <p> This is the double version.
	* <p> Throws an Exception if no minimum was found.
	* @return double MinimumDouble
	*/
	public double Minimum(double[] array, double ForbiddenValue) {
		return this.Minimum(array, ForbiddenValue, 0, array.length);
	}
	/** Returns the minimum value (the first among ties) of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue,
	 * and saves the index of the first minimum value into this.MinimumIndex.
	 * <p> This is the double version.
	 * <p> Throws an Exception if no minimum was found.
	 * @return double MinimumDouble
	 */
	public double Minimum(double[] array, double ForbiddenValue, int from, int to) {
		int x = from;
		this.MinimumIndex = -1;
		this.MinimumDouble = Double.MAX_VALUE;
		// This skips leading forbidden values, so the first allowed value seeds the minimum.
		for(; x < to && Double.compare(array[x], ForbiddenValue)==0; x++);
		if(x<to) {
			this.MinimumDouble = array[x];
			this.MinimumIndex = x;
			for(x++; x < to; x++) {
				if(Double.compare(array[x], ForbiddenValue)!=0 && this.MinimumDouble > array[x]) {
					this.MinimumDouble = array[x];
					this.MinimumIndex = x;
				}
			}
			return this.MinimumDouble;
		}else {
			// If the method throws, MinimumIndex stays -1 and MinimumDouble stays
			// Double.MAX_VALUE.
			throw new IllegalStateException("No minimum found!");
		}
	}
	/** Returns the index of the minimum value (the first among ties) of the array.
	* Use in combination with this.Minimum(array)==array[this.MinimumIndex].
	* @return int this.MinimumIndex
	*/
	public int MinimumIndex(double[] array) {return this.MinimumIndex(array, 0, array.length);}
	/** Returns the index of the minimum value (the first among ties) of the array between from and to (excluded).
	* @return int this.MinimumIndex
	*/
	public int MinimumIndex(double[] array, int from, int to) {this.MinimumDouble = this.Minimum(array, from, to);return this.MinimumIndex;}
	
	// ========================================================================
	// computation
	
	/** compute min and record its position, on whole array
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 **/
	public int MinimumIndex (double array[], double ForbiddenValue)
	{
		return (MinimumIndex (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute min and record its position, on a sub-array
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 **/
	public int MinimumIndex (double array[], double ForbiddenValue, int from, int to)
	{
		// The index is read from the MinimumIndex field, which the Minimum call updates as a side
		// effect.
		MinimumDouble = Minimum (array, ForbiddenValue, from, to);
		return (MinimumIndex);
	}
	
	/** compute max value
	 * @param array input
	 **/
	public double Maximum (double array[])
	{
		return (Maximum (array, 0, array.length));
	}
	
	/** compute max value on sub-array
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 **/
	public double Maximum (double array[], int from, int to)
	{
		// The range must hold at least one element: array[from] is read without a check. Ties keep
		// the first index because the test uses strict <.
		MaximumIndex = from;
		MaximumDouble = array[from];
		for (int x = from + 1; x < to; x++)
		{
			if (MaximumDouble < array[x])
			{
				MaximumDouble = array[x];
				MaximumIndex  = x;
			}
		}
		return (MaximumDouble);
	}
	
	/** compute max value, ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 **/
	public double Maximum (double array[], double ForbiddenValue)
	{
		return (Maximum (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute max value on sub-array, ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (exeluded)
	 **/
	public double Maximum (double array[], double ForbiddenValue, int from, int to)
	{
		int x = from;
		MaximumIndex  = -1;
		MaximumDouble = -Double.MAX_VALUE;
		
		// Leading forbidden entries are skipped so that the first kept value seeds the maximum.
		// Seeding from a flag value could let it win.
		while ((x < to) && (Double.compare (array[x], ForbiddenValue) == 0)) // first value encountered
		{
			x++;
		}
		// If every element in the range is forbidden, or the range is empty, this throws instead
		// of returning -Double.MAX_VALUE.
		if (x < to)
		{
			MaximumDouble = array[x];
			MaximumIndex  = x;
			for (x++; x < to; x++)
			{
				// Double.compare matches NaN to NaN and tells 0.0 from -0.0, so a NaN flag can be
				// excluded.
				if ((Double.compare (array[x], ForbiddenValue) != 0) && (MaximumDouble < array[x]))
				{
					MaximumDouble = array[x];
					MaximumIndex  = x;
				}
			}
			return (MaximumDouble);
		} else 
		{
			throw (new IllegalStateException ("No valid value found."));
		}
	}
	
	/** compute maximum location (index within array)
	 * @param array input
	 **/
	public int MaximumIndex (double array[])
	{
		return (MaximumIndex (array, 0, array.length));
	}
	
	/** compute maximum location (index within sub-array)
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 **/
	public int MaximumIndex (double array[], int from, int to)
	{
		// The index is read from the MaximumIndex field, which the Maximum call sets.
		MaximumDouble = Maximum (array, from, to);
		return (MaximumIndex);
	}
	
	/** compute maximum location (index within array), ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 **/
	public int MaximumIndex (double array[], double ForbiddenValue)
	{
		return (MaximumIndex (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute maximum location (index within sub-array), ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (exeluded)
	 **/
	public int MaximumIndex (double array[], double ForbiddenValue, int from, int to)
	{
		// When every value is forbidden, the exception from Maximum propagates and no index is
		// returned.
		MaximumDouble = Maximum (array, ForbiddenValue, from, to);
		return (MaximumIndex);
	}
	
	/**
	 * Compute ranks
	 * @param array input array 
	 */
	public void Ranks (double array[])
	{
		Ranks (array, 0, array.length);
	}
	
	/** 
	 * Compute ranks
	 * @param array input array
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Ranks (double array[], int from, int to)
	{
		// The input is copied before sorting, so the caller's array order is left unchanged.
		double buffer[] = Arrays.copyOfRange (array, from, to);
		Arrays.sort (buffer);
		Size  = buffer.length;
		MinimumDouble = buffer[0];
		// Indices are truncated. Example: Size 200 gives Rank005 at index 1 and Rank995 at index
		// 199, which is the last element. A Size of 0 throws when buffer[0] is read.
		Rank005 = buffer[(int) (Size * 0.005d)];
		Rank01  = buffer[(int) (Size * 0.01d)];
		Rank025 = buffer[(int) (Size * 0.025d)];
		Rank05  = buffer[(int) (Size * 0.05d)];
		Rank10  = buffer[(int) (Size * 0.1d)];
		// The shifts give floor(Size/4), floor(Size/2) and floor(3*Size/4). Example: Size 10 gives
		// indices 2, 5 and 7.
		Rank25  = buffer[(Size >> 2)];
		Rank50  = buffer[(Size >> 1)];
		Rank75  = buffer[((3 * Size) >> 2)];
		Rank90  = buffer[(int) (Size * 0.9d)];
		Rank95  = buffer[(int) (Size * 0.95d)];
		Rank975 = buffer[(int) (Size * 0.975d)];
		Rank99  = buffer[(int) (Size * 0.99d)];
		Rank995 = buffer[(int) (Size * 0.995d)];
		MaximumDouble = buffer[Size - 1];
		MinimumIndex (array, from, to); MaximumIndex (array, from, to);
		buffer = null;
	}
	
	/** 
	 * Compute ranks
	 * @param array input array
	 * @param ForbiddenValue value to exclude (for example used flag)
	 */
	public void Ranks (double array[], double ForbiddenValue)
	{
		Ranks (array, ForbiddenValue, 0, array.length);
	}
	
	/** 
	 * Compute ranks
	 * @param array input array
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Ranks (double array[], double ForbiddenValue, int from, int to)
	{
		// A first pass counts the kept values so that the buffer can be sized exactly. A second
		// pass then fills it.
		Size  = 0;
		for (int x = from; x < to; x++)
		{
			if (!(Double.compare (array[x], ForbiddenValue) == 0))
			{
				Size++;
			}
		}
		double buffer[] = new double[Size];
		Size = 0;
		for (int x = from; x < to; x++)
		{
			if (!(Double.compare (array[x], ForbiddenValue) == 0))
			{
				buffer[Size++] = array[x];
			}
		}
		Arrays.sort (buffer);
		// From here on some ranks are scaled by Size - 1 and others by Size. Example: Size 11
		// gives Rank50 at index 5 and Rank995 at index 10.
		int size = Size - 1;
		MinimumDouble = buffer[0];
		Rank005 = buffer[(int) (Size * 0.005d)];
		Rank01  = buffer[(int) (Size * 0.01d)];
		Rank025 = buffer[(int) (Size * 0.025d)];
		Rank05  = buffer[(int) (size * 0.05d)];
		Rank10  = buffer[(int) (size * 0.1d)];
		Rank25  = buffer[(int) (size * 0.25d)];
		Rank50  = buffer[(size >> 1)];
		Rank75  = buffer[(int) (size * 0.75d)];
		Rank90  = buffer[(int) (size * 0.9d)];
		Rank95  = buffer[(int) (size * 0.95d)];
		Rank975 = buffer[(int) (Size * 0.975d)];
		Rank99  = buffer[(int) (Size * 0.99d)];
		Rank995 = buffer[(int) (Size * 0.995d)];
		// This is the last sorted element. If every value is forbidden, the buffer is empty and
		// buffer[0] above throws.
		MaximumDouble = buffer[size];
		MinimumIndex (array, ForbiddenValue, from, to); MaximumIndex (array, ForbiddenValue, from, to);
		buffer = null;
	}
	
	/**
	 * Compute contrast of array = (max - min) / average
	 * @param array input
	 * @return contrast
	 */
	public double Contrast (double array[])
	{
		return (Contrast (array, 0, array.length));
	}
	
	/**
	 * Compute contrast of sub-array = (max - min) / average
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return contrast
	 */
	public double Contrast (double array[], int from, int to)
	{
		// The three calls are evaluated left to right, and each overwrites shared fields. After
		// the call, Size and Average reflect the last call.
		Contrast = (Maximum (array, from, to) - Minimum (array, from, to)) / Average (array, from, to);
		return (Contrast);
	}
	
	/**
	 * Compute contrast of array = (max - min) / average
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return contrast
	 */
	public double Contrast (double array[], double ForbiddenValue)
	{
		return (Contrast (array, ForbiddenValue, 0, array.length));
	}
	
	/**
	 * Compute contrast of sub-array = (max - min) / average
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return contrast
	 */
	public double Contrast (double array[], double ForbiddenValue, int from, int to)
	{
		// Each of the three calls rescans the range and skips forbidden values on its own. A range
		// with only forbidden values throws in Maximum.
		Contrast = (Maximum (array, ForbiddenValue, from, to) - Minimum (array, ForbiddenValue, from, to)) / Average (array, ForbiddenValue, from, to);
		return (Contrast);
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @return Michelson indicator
	 */
	public double Michelson (double array[])
	{
		return (Michelson (array, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double Michelson (double array[], int from, int to)
	{
		double min = Minimum (array, from, to);
		double max = Maximum (array, from, to);
		// If max + min is 0, for example with values symmetric around zero, this yields NaN or an
		// infinity instead of throwing.
		Michelson = (max - min) / (max + min);
		return (Michelson);
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return Michelson indicator
	 */
	public double Michelson (double array[], double ForbiddenValue)
	{
		return (Michelson (array, ForbiddenValue, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double Michelson (double array[], double ForbiddenValue, int from, int to)
	{
		double min = Minimum (array, ForbiddenValue, from, to);
		double max = Maximum (array, ForbiddenValue, from, to);
		Michelson = (max - min) / (max + min);
		return (Michelson);
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup)
	{
		return (MichelsonFromRanks (array, ranksup, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup, int from, int to)
	{
		// Ranks also overwrites MinimumDouble, MaximumDouble and Size as a side effect.
		Ranks (array, from, to);
		// The codes run from the widest pair (-1: 0.5/99.5) to the narrowest (-5: 10/90). Any
		// other value throws.
		switch (ranksup)
		{
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
				break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
				break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
				break;
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
				break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
				break;
			default:
				throw (new IllegalArgumentException ("Rank not supported/unknown."));
		}
		return (Michelson);
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup, double ForbiddenValue)
	{
		return (MichelsonFromRanks (array, ranksup, ForbiddenValue, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup, double ForbiddenValue, int from, int to)
	{
		// The forbidden-value overload of Ranks is used, so flagged entries do not shift the
		// percentiles.
		Ranks (array, ForbiddenValue, from, to);
		switch (ranksup)
		{
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
				break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
				break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
				break;
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
				break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
				break;
			default:
				throw (new IllegalArgumentException ("Rank not supported/unknown."));
		}
		return (Michelson);
	}
	
	/** compute number of non-"forbiddenValue" elements in vector, from 0 to end of array
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 */
	public int Counter (float[] array, float ForbiddenValue)
	{
		return (Counter (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute number of non-"forbiddenValue" elements in vector, from "from" to "to"
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public int Counter (float[] array, float ForbiddenValue, int from, int to)
	{
		// Size is overwritten here, so a later Average or Moments call must not rely on its
		// previous value.
		Size = 0;
		for (int x = from; x < to; x++)
		{
			if (Float.compare (array[x], ForbiddenValue) != 0)
			{
				Size++;
			}
		}
		return (Size);
	}
	
	/** compute sum of elements in vector, from 0 to end of array, sets IntegralDouble and Size
	 * @param array data
	 * @return integral
	 */
	public double Integral (float[] array)
	{
		return (Integral (array, 0, array.length));
	}
	
	/** compute sum of elements in vector, from "from" to "to"
	 * @param array data
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return integral
	 */
	public double Integral (float[] array, int from, int to)
	{
		// Float values are summed in double, which limits rounding loss over long arrays. Size is
		// set to the full range length, forbidden values included.
		IntegralDouble = 0;
		Size = to - from;
		for (int x = from; x < to; x++)
		{
			IntegralDouble += array[x];
		}
		return (IntegralDouble);
	}
	
	/** compute sum of elements in vector, ignoring "forbiddenValue" elements, from 0 to end of array
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return integral
	 */
	public double Integral (float[] array, float ForbiddenValue)
	{
		return (Integral (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute sum of elements in vector, ignoring "forbiddenValue" elements, from "from" to "to"
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return integral
	 */
	public double Integral (float[] array, float ForbiddenValue, int from, int to)
	{
		IntegralDouble = 0;
		Size = 0;
		for (int x = from; x < to; x++)
		{
			if (Float.compare (array[x], ForbiddenValue) != 0)
			{
				IntegralDouble += array[x];
				Size++;
			}
		}
		return (IntegralDouble);
	}
	
	/** compute sum of elements in masked vector, sets Size and IntegralDouble
	 * @param array data
	 * @param mask mask array
	 * @return integral
	 */
	public double Integral (float[] array, float[] mask)
	{
		return (Integral (array, mask, 0, array.length));
	}
	
	/** compute sum of elements in masked vector, sets Size and IntegralDouble
	 * @param array data
	 * @param mask mask array
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return integral
	 */
	public double Integral (float[] array, float[] mask, int from, int to)
	{
		IntegralDouble = 0;
		Size = 0;
		for (int x = from; x < to; x++)
		{
			// The mask is tested with != 0, so any nonzero value, negative ones included, selects
			// the element.
			if (mask[x] != 0)
			{
				IntegralDouble += array[x];
				Size++;
			}
		}
		return (IntegralDouble);
	}
	
	/** compute sum of absolute values of elements in vector, sets IntegralAbsDouble
	 * @param array input
	 * @return absolute integral
	 */
	public double IntegralAbs (float[] array)
	{
		// This always covers the whole array and has no range or forbidden-value overload. Size is
		// not updated.
		IntegralAbsDouble = 0d;
		for (int x = 0; x < array.length; x++)
		{
			IntegralAbsDouble += Math.abs (array[x]);
		}
		return (IntegralAbsDouble);
	}
	
	/**
	 * Average divides by Size as set by the Integral call, so an empty range gives NaN.
	 */
	public double Average (float[] array)
	{
		return (Average (array, 0, array.length));
	}

	public double Average (float[] array, int from, int to)
	{
		Average = Integral (array, from, to) / (Size);
		return (Average);
	}
	
	public double Average (float[] array, float ForbiddenValue)
	{
		return (Average (array, ForbiddenValue, 0, array.length));
	}

	/**
	 * The mean uses only the kept elements. If every element is forbidden, this returns 0/0, which
	 * is NaN.
	 */
	public double Average (float[] array, float ForbiddenValue, int from, int to)
	{
		Average = Integral (array, ForbiddenValue, from, to) / (Size);
		return (Average);
	}
	
	public double Average (float[] array, float[] mask)
	{
		return (Average (array, mask, 0, array.length));
	}

	public double Average (float[] array, float[] mask, int from, int to)
	{
		Average = Integral (array, mask, from, to) / (Size);
		return (Average);
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on vector 
	 * @param array input
	 */
	public void Moments (float[] array)
	{
		Moments (array, 0, array.length);
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on vector between elements "from" and "to" 
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Moments (float[] array, int from, int to)
	{
		// Integral sets Size to to - from as a side effect, so the mean and every later division
		// share that count. An empty range divides by zero and gives NaN.
		Average = Integral (array, from, to) / (Size);

		double v;
		double tmp;
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		for (int x = from; x < to; x++)
		{
			v = (array[x] - Average);
			tmp = (v * v);
			Variance += tmp;
			// tmp goes from v² to v³ here, so the 4th power below is tmp * v. This saves a
			// multiplication per element.
			tmp *= v;
			Skewness += tmp;
			Kurtosis += (tmp * v);
		}
		// This uses Size - 1 (Bessel correction). With a single element it divides 0 by 0 and
		// gives NaN.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		// Sample skewness is normalized with the sample standard deviation and must be computed
		// before Skewness is divided in place on the next line.
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		// Kurtosis is the 4th central moment over Variance². For a normal distribution this gives
		// 3, which is why 3 is subtracted next.
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		// The denominator is Size - 1.5 - ExcessKurtosis/4. Example: Size 100 with ExcessKurtosis
		// 0 gives Variance*100/98.5.
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/** compute Average, Variance (unbiased), Skewness and Kurtosis (and maybe others)
	 * on vector 
	 * @param array input
	 * @param ForbiddenValue value to exclude/ignore
	 */
	public void Moments (float[] array, float ForbiddenValue)
	{
		Moments (array, ForbiddenValue, 0, array.length);
	}
	
	/** compute Average, Variance (unbiased), skewness and kurtosis (and maybe others)
	 * on vector between elements "from" and "to" 
	 * @param array input
	 * @param ForbiddenValue value to exclude/ignore
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Moments (float[] array, float ForbiddenValue, int from, int to)
	{
		// Size counts only the elements that differ from ForbiddenValue. The loop below applies
		// the same test, so both stay consistent.
		Average = Integral (array, ForbiddenValue, from, to) / (Size);
		double v;
		double tmp;
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		for (int x = from; x < to; x++)
		{
			// Float.compare is used instead of ==, so a NaN flag also matches NaN elements, while
			// 0.0 and -0.0 are treated as different.
			if (Float.compare (array[x], ForbiddenValue) != 0)
			{
				v = (array[x] - Average);
				tmp = (v * v);
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += (tmp * v);
			}
		}
		// The normalization sequence is the same as the unmasked version and relies on the same
		// ordering.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on masked vector 
	 * @param array input
	 * @param mask binary mask (determines used elements, with any values, excluding zeroes)
	 */
	public void Moments (float[] array, float[] mask)
	{
		Moments (array, mask, 0, array.length);
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on masked vector, between elements "from" and "to" 
	 * @param array input
	 * @param mask binary mask (determines used elements, with any values, excluding zeroes)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Moments (float[] array, float[] mask, int from, int to)
	{
		// Any nonzero mask entry selects an element. The mask is indexed like the array, so it
		// must be at least as long as to.
		Average = Integral (array, mask, from, to) / (Size);
		double v;
		double tmp;
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		for (int x = from; x < to; x++)
		{
			if (mask[x] != 0)
			{
				v = (array[x] - Average);
				tmp = (v * v);
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += (tmp * v);
			}
		}
		// The normalization sequence is the same as the unmasked version and relies on the same
		// ordering.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/**
	 * compute moments using worker threads
	 * @param array input
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, int nbCPU)
	{
		MomentsParallelized (array, 0, array.length, nbCPU);
	}
	
	/**
	 * compute moments using worker threads, the average being taken between elements "from" and "to" 
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, int from, int to, int nbCPU)
	{
		// Size is set by Integral to to - from here, so the sums gathered from the worker threads
		// below are divided by that count.
		Average = Integral (array, from, to) / (Size);
		// Workers are kept between calls and are only rebuilt when the requested thread count
		// differs from the pool size. A call with the same nbCPU reuses the started threads.
		if ((threads == null) || (threads.length != nbCPU))
		{
			nbFreeThreads = 0; // indicate thread are going to be (re-)created
			if (threads != null) for (MomentsThread t : threads) t.interrupt ();
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i = 0; i < nbCPU; i++)
			{
				threads[i] = new MomentsThread ();
				threads[i].start ();
			}
			// This blocks until nbFreeThreads reaches nbCPU. That keeps work from being handed out
			// before every new worker is waiting for it.
			synchronized (this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait ();
					} catch (InterruptedException ex)
					{
						ex.printStackTrace ();
					}
				}
			}
		}
		// The counter is cleared before any worker is notified. The wait loop below then counts
		// only the workers that finished this round.
		nbFreeThreads = 0;
		// Segments are cut from [from,to). Example: from 0, to 10 with 3 threads gives
		// step 3 and segments [0,3), [3,6) and [6,10).
		int step = (to - from) / nbCPU;
		
		for (int i = 0; i < nbCPU - 1; i++)
		{
			threads[i].Parameters (array, from + i * step, from + (i + 1) * step);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		{ // use last thread for last segment of data
			// The last worker runs up to to, so the remainder of the integer
			// division (1 element in the 10/3 example) is still covered.
			int i = nbCPU - 1;
			threads[i].Parameters (array, from + i * step, to);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		
		// wait for threads to finish
		synchronized (this)
		{
			// Partial sums are read only after every worker has reported back. Reading them
			// earlier would mix in results from the previous call.
			while (nbFreeThreads != nbCPU)
			{
				try
				{
					wait ();
				} catch (InterruptedException ex)
				{
					ex.printStackTrace ();
				}
			}
		}
		
		// collect partial results
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		MomentsThread thread;
		// Each worker holds raw sums of the 2nd, 3rd and 4th powers of deviations from Average.
		// They are added up first and normalized once.
		for (int i = 0; i < nbCPU; i++)
		{
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// The unbiased variance must be taken before Variance is divided by Size, because both
		// start from the same raw sum.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/**
	 * compute moments using worker threads, ignoring flag values
	 * @param array input
	 * @param ForbiddenValue flag/placeholder for invalid data
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, float ForbiddenValue, int nbCPU)
	{
		MomentsParallelized (array, ForbiddenValue, 0, array.length, nbCPU);
	}
	
	/**
	 * compute moments using worker threads, ignoring flag values,
	 * the average being taken between elements "from" and "to" 
	 * @param array input
	 * @param ForbiddenValue flag/placeholder for invalid data
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, float ForbiddenValue, int from, int to, int nbCPU)
	{
		// Size here counts only the non-forbidden elements, and that count is used for every
		// normalization below.
		Average = Integral (array, ForbiddenValue, from, to) / (Size);
		if ((threads == null) || (threads.length != nbCPU))
		{
			nbFreeThreads = 0; // indicate thread are going to be (re-)created
			if (threads != null) for (MomentsThread t : threads) t.interrupt ();
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i = 0; i < nbCPU; i++)
			{
				threads[i] = new MomentsThread ();
				threads[i].start ();
			}
			synchronized (this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait ();
					} catch (InterruptedException ex)
					{
						ex.printStackTrace ();
					}
				}
			}
		}
		nbFreeThreads = 0;
		// The same (to-from)/nbCPU split as in the unmasked version, with ForbiddenValue passed on so
		// that each worker can skip the flagged elements.
		int step = (to - from) / nbCPU;
		
		for (int i = 0; i < nbCPU - 1; i++)
		{
			threads[i].Parameters (array, ForbiddenValue, from + i * step, from + (i + 1) * step);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		{ // use last thread for last segment of data
			int i = nbCPU - 1;
			threads[i].Parameters (array, ForbiddenValue, from + i * step, to);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		
		// wait for threads to finish
		synchronized (this)
		{
			while (nbFreeThreads != nbCPU)
			{
				try
				{
					wait ();
				} catch (InterruptedException ex)
				{
					ex.printStackTrace ();
				}
			}
		}
		
		// collect partial results
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		MomentsThread thread;
		for (int i = 0; i < nbCPU; i++)
		{
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// Same order as in the unmasked version: the unbiased variance comes before Variance is
		// rescaled in place.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/** compute Minimum of vector
	 * @param array input
	 * @return minimum
	 */
	public double Minimum (float[] array)
	{
		return (Minimum (array, 0, array.length));
	}
	
	/** compute Minimum of vector between elements "from" and "to"
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return minimum
	 */
	public double Minimum (float[] array, int from, int to)
	{
		// Same rules as Maximum: the range must be non-empty, and ties keep the first index.
		MinimumIndex  = from;
		MinimumDouble = array[from];
		for (int x = from + 1; x < to; x++)
		{
			if (MinimumDouble > array[x])
			{
				MinimumDouble = array[x];
				MinimumIndex  = x;
			}
		}
		return (MinimumDouble);
	}
	
	/** compute Minimum of vector, ignoring "forbiddenValue" elements
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return minimum
	 */
	public double Minimum (float[] array, float ForbiddenValue)
	{
		return (Minimum (array, ForbiddenValue, 0, array.length));
	}




	// ************************************************* Contrast *************************************************
	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array float[]
	 * @return		double
	 */
	public double Contrast(float[] array) {
		return Contrast(array, 0, array.length);
	}

	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array float[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Contrast(float[] array, int from, int to) {
		// The three calls each rescan [from, to). The result is infinite or NaN when the average
		// is zero.
		Contrast =	(
							Maximum(array, from, to) -
							Minimum(array, from, to)
						)
						/
						Average(array, from, to);
		return Contrast;
	}

	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double Contrast(float[] array, float ForbiddenValue) {
		return Contrast(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Contrast(float[] array, float ForbiddenValue, int from, int to) {
		// Values equal to ForbiddenValue are kept out of the maximum, the minimum and the average
		// alike.
		Contrast =	(
							Maximum(array, ForbiddenValue, from, to) -
							Minimum(array, ForbiddenValue, from, to)
						)
						/
						Average(array, ForbiddenValue, from, to);
		return Contrast;
	}
	// ************************************************************************************************************



	// ************************************************* Michelson *************************************************
	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array float[]
	 * @return		double
	 */
	public double Michelson(float[] array) {
		return Michelson(array, 0, array.length);
	}

	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array float[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Michelson(float[] array, int from, int to) {
		double	min	= Minimum(array, from, to);
		double	max	= Maximum(array, from, to);
		// With max = 200 and min = 50 this gives 150 / 250 = 0.6. If max + min is zero, the
		// division yields NaN or infinity rather than throwing.
		Michelson =	(max - min) / (max + min);
		return Michelson;
	}

	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double Michelson(float[] array, float ForbiddenValue) {
		return Michelson(array, ForbiddenValue, 0, array.length);
	}

	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Michelson(float[] array, float ForbiddenValue, int from, int to) {
		double	min	= Minimum(array, ForbiddenValue, from, to);
		double	max	= Maximum(array, ForbiddenValue, from, to);
		Michelson =	(max - min) / (max + min);
		return Michelson;
	}
	// ************************************************************************************************************



	// ************************************************* Michelson with Ranks *************************************************
	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array	float[]
	 * @param ranksup	int
	 * @return			double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup) {
		return MichelsonFromRanks(array, ranksup, 0, array.length);
	}

	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array	float[]
	 * @param ranksup	int
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup, int from, int to) {
		// This call fills every Rank field, and the switch then reads a symmetric pair of them.
		Ranks(array, from, to);
		// Each code picks a pair of percentiles: -1 picks 0.5%/99.5%, -2 picks 1%/99%, -3 picks
		// 2.5%/97.5%, -4 picks 5%/95% and -5 picks 10%/90%. Any other code throws before Michelson
		// is changed.
		switch (ranksup) {
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005); break;
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01); break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025); break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05); break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10); break;
			default:
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return Michelson;
	}

	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array			float[]
	 * @param ranksup			int
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup, float ForbiddenValue) {
		return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);
	}

	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array			float[]
	 * @param ranksup			int
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup, float ForbiddenValue, int from, int to) {
		// Unlike the overload above, values equal to ForbiddenValue are left out before the
		// percentiles are taken.
		Ranks(array, ForbiddenValue, from, to);
		switch (ranksup) {
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005); break;
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01); break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025); break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05); break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10); break;
			default:
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return Michelson;
	}
	// ************************************************************************************************************



	// ************************************************* Minimum *************************************************
	/** Returns the minimum float value within the float array in parameter. The ForbiddenValue is not taken into
	 *  account.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Minimum(float[] array, float ForbiddenValue, int from, int to) {
		int x = from;
		// Set to -1 up front, so it stays -1 when the exception below is thrown.
		MinimumIndex = -1;
		MinimumDouble = Float.MAX_VALUE;
		while (x<to && Float.compare(array[x], ForbiddenValue)==0) x++;
		if (x<to) {
			MinimumDouble = array[x];
			MinimumIndex = x;
			x++;
		} else throw new IllegalStateException("No minimum found!");
		for (; x<to; x++)
			if (Float.compare(array[x], ForbiddenValue)!=0 && MinimumDouble>array[x]) {
				MinimumDouble = array[x];
				MinimumIndex = x;
			}
		// The value is narrowed to float before widening back to double. Every stored value came
		// from a float, so nothing is lost.
		return (float)MinimumDouble;
	}

	/** Returns the index of the minimum float value within the float array in parameter.
	 * @param array	float[]
	 * @return			int
	 */
	public int MinimumIndex(float[] array) {
		return MinimumIndex(array, 0, array.length);
	}

	/** Returns the index of the minimum float value within the float array in parameter.
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 * @return		int
	 */
	public int MinimumIndex(float[] array, int from, int to) {
		// The return value is not used here. The call is made for its side effect of setting
		// MinimumIndex.
		MinimumDouble = Minimum(array, from, to);
		return MinimumIndex;
	}

	/** Returns the index of the minimum float value within the float array in parameter. The ForbiddenValue is not
	 *  taken into account.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				int
	 */
	public int MinimumIndex(float[] array, float ForbiddenValue) {
		return MinimumIndex(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the index of the minimum float value within the float array in parameter. The ForbiddenValue is not
	 *  taken into account.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				int
	 */
	public int MinimumIndex(float[] array, float ForbiddenValue, int from, int to) {
		MinimumDouble = Minimum(array, ForbiddenValue, from, to);
		return MinimumIndex;
	}
	// ************************************************************************************************************



	// ************************************************* Maximum *************************************************
	/** Returns the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @return			double
	 */
	public double Maximum(float[] array) {
		return Maximum(array, 0, array.length);
	}

	/** Returns the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Maximum(float[] array, int from, int to) {
		// Seeds the scan with array[from] without checking the range, so the caller must pass from
		// < to.
		MaximumIndex = from;
		MaximumDouble = array[from];
		for (int x=from+1; x<to; x++)
			if (MaximumDouble<array[x]) {
				MaximumDouble = array[x];
				MaximumIndex = x;
			}
		return MaximumDouble;
	}

	/** Returns the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double Maximum(float[] array, float ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Maximum(float[] array, float ForbiddenValue, int from, int to) {
		int x = from;
		MaximumIndex = -1;
		// Set to this value, and MaximumIndex to -1, before the exception below can be thrown.
		MaximumDouble = -Double.MAX_VALUE;
		while (x<to && Float.compare(array[x], ForbiddenValue)==0) x++;
		if (x<to) {
			MaximumDouble = array[x];
			MaximumIndex = x;
			x++;
		} else throw new IllegalStateException("No valid value found.");
		for (; x<to; x++)
			if (Float.compare(array[x], ForbiddenValue)!=0 && MaximumDouble<array[x]) {
				MaximumDouble = array[x];
				MaximumIndex = x;
			}
		return MaximumDouble;
	}

	/** Returns the index of the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @return			int
	 */
	public int MaximumIndex(float[] array) {
		return MaximumIndex(array, 0, array.length);
	}

	/** Returns the index of the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 * @return		int
	 */
	public int MaximumIndex(float[] array, int from, int to) {
		// Called for the side effect on MaximumIndex.
		MaximumDouble = Maximum(array, from, to);
		return MaximumIndex;
	}

	/** Returns the index of the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				int
	 */
	public int MaximumIndex(float[] array, float ForbiddenValue) {
		return MaximumIndex(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the index of the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				int
	 */
	public int MaximumIndex(float[] array, float ForbiddenValue, int from, int to) {
		MaximumDouble = Maximum(array, ForbiddenValue, from, to);
		return MaximumIndex;
	}
	// ************************************************************************************************************



	// ************************************************* Ranks *************************************************
	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 */
	public void Ranks(float[] array) {
		Ranks(array, 0, array.length);
	}

	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 */
	public void Ranks(float[] array, int from, int to) {
		float[] buffer;
		// The sort works on a copy, so the caller's array keeps its order.
		buffer = Arrays.copyOfRange(array, from, to);
		Arrays.sort(buffer);

		// An empty range leaves Size at 0, and reading buffer[0] then throws
		// ArrayIndexOutOfBoundsException.
		Size		= buffer.length;
		MinimumDouble	= buffer[0];
		// Percentile rank is element floor(Size * p) of the sorted copy, with no interpolation
		// between neighbours. For Size = 200 this gives Rank005 at index 1, Rank10 at index 20 and
		// Rank995 at index 199. Because p < 1, the index always stays below Size.
		Rank005		= buffer[(int)((double)Size * 0.005)];
		Rank01		= buffer[(int)((double)Size * 0.01)];
		Rank025		= buffer[(int)((double)Size * 0.025)];
		Rank05		= buffer[(int)((double)Size * 0.05)];
		Rank10		= buffer[(int)((double)Size * 0.1)];
		// Shifts replace the 0.25, 0.5 and 0.75 multiplications. For Size = 10 the indexes are 2,
		// 5 and 7.
		Rank25		= buffer[Size >> 2];
		Rank50		= buffer[Size >> 1];
		// Size * 3 is computed as an int before the shift, so it overflows only past about 715
		// million elements.
		Rank75		= buffer[Size * 3 >> 2];
		Rank90		= buffer[(int)((double)Size * 0.9)];
		Rank95		= buffer[(int)((double)Size * 0.95)];
		Rank975		= buffer[(int)((double)Size * 0.975)];
		Rank99		= buffer[(int)((double)Size * 0.99)];
		Rank995		= buffer[(int)((double)Size * 0.995)];
		MaximumDouble	= buffer[Size-1];
		MinimumIndex(array, from, to); MaximumIndex(array, from, to);
		// Clears the local reference only. The sorted copy is never exposed.
		buffer		= null;
	}

	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum. Values equal
	 * to the float ForbiddenValue are left out.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 * @param ForbiddenValue	float
	 */
	public void Ranks(float[] array, float ForbiddenValue) {
		Ranks(array, ForbiddenValue, 0, array.length);
	}

	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum. Values equal
	 * to the float ForbiddenValue are left out.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 * @param ForbiddenValue	float
	 * @param from	int
	 * @param to		int
	 */
	public void Ranks(float[] array, float ForbiddenValue, int from, int to) {
		double[] buffer;
		int		 x, size;
		// The first pass counts the valid values so that the buffer can be sized exactly. The
		// second pass fills it and leaves Size equal to the same count.
		for (Size=0, x=from; x<to; x++) if (Float.compare(array[x], ForbiddenValue)!=0) Size++;
		// Values are held as double here, unlike the float buffer in the unfiltered overload. The
		// float-to-double widening is exact, so the percentiles match.
		buffer = new double[Size];
		for (Size=0, x=from; x<to; x++) if (Float.compare(array[x], ForbiddenValue)!=0) buffer[Size++] = array[x];
		Arrays.sort(buffer);
		size = Size - 1;
		// If every value was forbidden, Size is 0 and this read throws.
		MinimumDouble	= buffer[0];
		Rank005		= buffer[(int)((double)Size * 0.005)];
		Rank01		= buffer[(int)((double)Size * 0.01)];
		Rank025		= buffer[(int)((double)Size * 0.025)];
		Rank05		= buffer[(int)((double)Size * 0.05)];
		Rank10		= buffer[(int)((double)Size * 0.1)];
		Rank25		= buffer[Size >> 2];
		Rank50		= buffer[Size >> 1];
		Rank75		= buffer[Size * 3 >> 2];
		Rank90		= buffer[(int)((double)Size * 0.9)];
		Rank95		= buffer[(int)((double)Size * 0.95)];
		Rank975		= buffer[(int)((double)Size * 0.975)];
		Rank99		= buffer[(int)((double)Size * 0.99)];
		Rank995		= buffer[(int)((double)Size * 0.995)];
		MaximumDouble	= buffer[size];

		MinimumIndex(array, ForbiddenValue, from, to); MaximumIndex(array, ForbiddenValue, from, to);
		buffer		= null;
	}
	// ************************************************************************************************************






	// ************************************** Byte arrays *******************************************
	/** Returns the counter of the byte array in parameter, where values do not equal ForbiddenValue.
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @return				int
	 */
	public int Counter(byte[] array, byte ForbiddenValue) {
		return Counter(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the counter of the byte array in parameter, where values do not equal ForbiddenValue.
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @return				int
	 */
	public int Counter(byte[] array, byte ForbiddenValue, int from, int to) {
		Size = 0;
		// Byte comparison is on signed values. ForbiddenValue must therefore be given as the same
		// signed byte that is stored, for example (byte)255 to match -1.
		for (int x=from; x<to; x++) if (array[x]!=ForbiddenValue) Size++;
		return Size;
	}



	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @return		long
	 */
	public long Integral(byte[] array) {
		return Integral(array, 0, array.length);
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @param from	int
	 * @param to		int
	 * @return		long
	 */
	public long Integral(byte[] array, int from, int to) {
		Integral = 0;
		// Size is the full range length, because no value is excluded here.
		Size = to - from;
		// The 0xff mask reads each byte as unsigned, 0 to 255. For example, (byte)-1 adds 255, not
		// -1. A long holds the sum of any int-indexed array, since 255 * Integer.MAX_VALUE fits
		// easily.
		for (int x=from; x<to; x++) Integral += array[x] & 0x000000ff;
		return Integral;
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @return				long
	 */
	public long Integral(byte[] array, byte ForbiddenValue) {
		return Integral(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @return				long
	 */
	public long Integral(byte[] array, byte ForbiddenValue, int from, int to) {
		Integral = 0;
		Size = 0;
		// The comparison is signed, but the sum uses the unsigned value.
		for (int x=from; x<to; x++) if (array[x] != ForbiddenValue) {
			Integral += array[x] & 0x000000ff; Size++;
		}
		return Integral;
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @param mask	byte[]
	 * @return		long
	 */
	public long Integral(byte[] array, byte[] mask) {
		return Integral(array, mask, 0, array.length);
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @param mask	byte[]
	 * @param from	int
	 * @param to		int
	 * @return		long
	 */
	public long Integral(byte[] array, byte[] mask, int from, int to) {
		Integral = 0;
		Size = 0;
		// Any nonzero mask byte selects the element. The mask is indexed like the array, so it
		// must be at least as long as to.
		for (int x=from; x<to; x++) if (mask[x] != 0) {
			Integral += array[x] & 0x000000ff; Size++;
		}
		return Integral;
	}



	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @return		double
	 */
	public double Average(byte[] array) {
		return Average(array, 0, array.length);
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Average(byte[] array, int from, int to) {
		// Integral must run first, since it sets the Size used as divisor. An empty range gives 0
		// / 0, which is NaN.
		Average = (double)Integral(array, from, to) / (double)Size;
		return Average;
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @return				double
	 */
	public double Average(byte[] array, byte ForbiddenValue) {
		return Average(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Average(byte[] array, byte ForbiddenValue, int from, int to) {
		Average = (double)Integral(array, ForbiddenValue, from, to) / (double)Size;
		return Average;
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @param mask	byte[]
	 * @return		double
	 */
	public double Average(byte[] array, byte[] mask) {
		return Average(array, mask, 0, array.length);
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @param mask	byte[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Average(byte[] array, byte[] mask, int from, int to) {
		Average = (double)Integral(array, mask, from, to) / (double)Size;
		return Average;
	}



	/** Computes the moments by scanning the whole byte array in parameter: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 *  <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 */
	public void Moments(byte[] array) {
		Moments(array, 0, array.length);
	}

	/** Computes the moments by scanning the whole byte array in parameter: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param from	int
	 * @param to		int
	 */
	public void Moments(byte[] array, int from, int to) {
		// The average is needed before the loop because the sums below are of central deviations
		// (value - Average). A single pass with the mean known in advance avoids a later
		// recentring.
		Average		= (double)Integral(array, from, to) / (double)Size;
		Kurtosis		= 0.0;
		Skewness		= 0.0;
		Variance		= 0.0;
		double value, tmp;
		int x, y;
		// The loop accumulates the sums of d², d³ and d⁴ into Variance, Skewness and Kurtosis,
		// reusing tmp so that each power costs one multiply.
		for (x=from; x<to; x++) {
			y	= array[x] & 0x000000ff;
			value	= (double)y - Average;
			tmp	= value * value;
			Variance	+= tmp;
			tmp	*= value;
			Skewness	+= tmp;
			Kurtosis	+= tmp * value;
		}
		// Bessel's n - 1 divisor. For the values 1, 2, 3 the average is 2 and the sum of squares
		// is 2, so UnbiasedVariance = 1 and Variance = 2/3. With Size = 1 this divides by zero.
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		// Uses the n - 1 standard deviation but still divides by n.
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		// This must run after StandardDeviation is computed, and it overwrites the raw sum of
		// cubes. A constant input makes the standard deviation zero and the result NaN.
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		// This is the non-excess kurtosis, which is 3 for a normal distribution. The line below
		// subtracts that baseline.
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		// The divisor is n - 1.5 - excess/4. For n = 100 and excess kurtosis 0, this is
		// sqrt(Variance * 100 / 98.5).
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}

	/** Computes the moments by scanning the whole byte array in parameter, leaving out the ForbiddenValue: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 */
	public void Moments(byte[] array, byte ForbiddenValue) {
		Moments(array, ForbiddenValue, 0, array.length);
	}

	/** Computes the moments by scanning the whole byte array in parameter, leaving out the ForbiddenValue: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 */
	public void Moments(byte[] array, byte ForbiddenValue, int from, int to) {
		Average		= (double)Integral(array, ForbiddenValue, from, to) / (double)Size;
		Kurtosis		= 0.0;
		Skewness		= 0.0;
		Variance		= 0.0;
		double value, tmp;
		int x, y;
		// Only the elements counted by the Integral call above take part, so Size and the sums
		// cover the same set.
		for (x=from; x<to; x++) if (array[x] != ForbiddenValue) {
			y	= array[x] & 0x000000ff;
			value	= (double)y - Average;
			tmp	= value * value;
			Variance	+= tmp;
			tmp	*= value;
			Skewness	+= tmp;
			Kurtosis	+= tmp * value;
		}
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}

	/** Computes the moments by scanning the byte array in parameter where the mask is not zero: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param mask	byte[]
	 */
	public void Moments(byte[] array, byte[] mask) {
		Moments(array, mask, 0, array.length);
	}

	/** Computes the moments by scanning the byte array in parameter where the mask is not zero: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param mask	byte[]
	 * @param from	int
	 * @param to		int
	 */
	public void Moments(byte[] array, byte[] mask, int from, int to) {
		Average		= (double)Integral(array, mask, from, to) / (double)Size;
		Kurtosis		= 0.0;
		Skewness		= 0.0;
		Variance		= 0.0;
		double value, tmp;
		int x, y;
		// The mask test must match the one in Integral so that Size agrees with the number of
		// terms summed.
		for (x=from; x<to; x++) if (mask[x] != 0) {
			y	= array[x] & 0x000000ff;
			value	= (double)y - Average;
			tmp	= value * value;
			Variance	+= tmp;
			tmp	*= value;
			Skewness	+= tmp;
			Kurtosis	+= tmp * value;

		}
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}



	/** Computes the moments of the byte array in parameter, spreading the scan over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param nbCPU int
	 */
	public void MomentsParallelized(byte[] array, int nbCPU) {
		MomentsParallelized(array, 0, array.length, nbCPU);
	}

	/** Computes the moments of the byte array in parameter, spreading the scan over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array	byte[]
	 * @param from	int
	 * @param to		int
	 * @param nbCPU	int
	 */
	public void MomentsParallelized(byte[] array, int from, int to, int nbCPU) {
		// The average is computed on this thread before dispatch, because the workers need it for
		// their central sums. It also sets Size.
		Average = (double)Integral(array, from, to) / (double)Size;

		if (threads==null || threads.length!=nbCPU) {
			nbFreeThreads = 0;
			if (threads!=null) for (MomentsThread t : threads) t.interrupt();
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i=0; i<nbCPU; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}
			// The loop waits under this object's monitor until each new thread has counted itself
			// free. Otherwise a later notify could reach a thread not yet waiting and be lost. An
			// interruption is printed and the wait continues.
			for (;;) synchronized (this) { /* Wait until every new thread is ready */
				if (nbFreeThreads == nbCPU) break;
				else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}

		// Reset before dispatch, so the wait below counts only threads that finish this job.
		nbFreeThreads = 0;
		int i=0;
		// The last slice also takes the remainder. For from 0, to 10 and 3 threads, the slices
		// are [0,3), [3,6) and [6,10). nbCPU must be at least 1, or this division throws.
		int step = (to - from) / nbCPU;
		MomentsThread thread;

		for (; i<nbCPU-1; i++) {
			threads[i].Parameters(array, from + i * step, from + (i+1) * step);
			// Notify is called while holding the worker's lock, as Object.notify requires.
			synchronized (threads[i].lock) { threads[i].lock.notify(); }
		}

		threads[i].Parameters(array, from + i * step, to);
		synchronized (threads[i].lock) { threads[i].lock.notify(); }

		// This blocks until every worker has reported back. Only then are their partial sums
		// complete to read.
		for (;;) synchronized (this) {
			if (nbFreeThreads == nbCPU) break;
			else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}

		Kurtosis = 0.0;
		Skewness = 0.0;
		Variance = 0.0;
		// The workers return raw, unnormalised sums, so the per-slice sums can simply be added
		// before the single division by Size below.
		for (i=0; i<nbCPU; i++) {
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		// From here on, the steps match the sequential Moments normalisation.
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}

	/** Computes the moments of the byte array in parameter, leaving out the ForbiddenValue and spreading the scan
	 * over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param nbCPU			int
	 */
	public void MomentsParallelized(byte[] array, byte ForbiddenValue, int nbCPU) {
		MomentsParallelized(array, ForbiddenValue, 0, array.length, nbCPU);
	}

	/** Computes the moments of the byte array in parameter, leaving out the ForbiddenValue and spreading the scan
	 * over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @param nbCPU			int
	 */
	public void MomentsParallelized(byte[] array, byte ForbiddenValue, int from, int to, int nbCPU) {
		// Size here counts only non-forbidden values, which is the divisor the normalisation below
		// needs.
		Average = (double)Integral(array, ForbiddenValue, from, to) / (double)Size;

		// The pool is reused only if the thread count matches. The pool is shared with the
		// unfiltered overload.
		if (threads==null || threads.length!=nbCPU) {
			nbFreeThreads = 0;
			if (threads!=null) for (MomentsThread t : threads) t.interrupt();
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i=0; i<nbCPU; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}
			for (;;) synchronized (this) { /* Wait until every new thread is ready */
				if (nbFreeThreads == nbCPU) break;
				else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}

		nbFreeThreads = 0;
		int i=0;
		// The slices split [from,to). Forbidden values are skipped inside each
		// worker.
		int step = (to - from) / nbCPU;
		MomentsThread thread;

		for (; i<nbCPU-1; i++) {
			threads[i].Parameters(array, ForbiddenValue, from + i * step, from + (i+1) * step);
			synchronized (threads[i].lock) { threads[i].lock.notify(); }
		}

		threads[i].Parameters(array, ForbiddenValue, from + i * step, to);
		synchronized (threads[i].lock) { threads[i].lock.notify(); }

		for (;;) synchronized (this) {
			if (nbFreeThreads == nbCPU) break;
			else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}

		Kurtosis = 0.0;
		Skewness = 0.0;
		Variance = 0.0;
		for (i=0; i<nbCPU; i++) {
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}
	// *******************************************************************************************************
	// *******************************************************************************************************




	/** Returns the minimum value within the byte array in parameter.
	 * @param array byte[]
	 * @return int
	 */
	public int Minimum(byte[] array) {
		return Minimum(array, 0, array.length);
	}

	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the minimum
	 */
	public int Minimum(final byte[] array, final int from, final int to) {
		MinimumIndex = from;
		// The & 0xff mask reads the byte as unsigned, so byte -1 counts as 255. Compare the values
		// only after masking. Also, from must be below to, because array[from] is read without a
		// check.
		Minimum = array[from]& 0xff;
		for(int x = from + 1 ; x < to ; x++)
			if (Minimum > (array[x]& 0xff)) {
				MinimumIndex = x;
				Minimum = array[x]& 0xff;
			}
		
		return Minimum;
	}
	
	public int Minimum(final byte[] array, final byte ForbiddenValue) {
		return Minimum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the minimum
	 */
	public int Minimum(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		/*
		 * some tricky with the values: Minimum and Maximum are checked (left and right)
		 * ; the MinimumIndex and MaximumIndex are set to an invalid index to test the exception case
		 */
		
		int x = from;
		// check in the left
		MinimumIndex = -1;
		Minimum = Integer.MAX_VALUE;
		// This skips the leading forbidden values. The first allowed one seeds Minimum, so the
		// comparison never starts from the Integer.MAX_VALUE placeholder.
		for(;x < to && array[x] == ForbiddenValue ; x++);
		// a valid value was found, otherwise all values are forbidden
		if (x < to) {
			Minimum = array[x]& 0xff;
			MinimumIndex = x;
			// check in the right
			for(x++ ; x < to ; x++)
				if (array[x] != ForbiddenValue && Minimum > (array[x]& 0xff)) {
					Minimum = array[x]& 0xff;
					MinimumIndex = x;
				}
		} else
			throw new IllegalStateException("No valid value found.");
		
		return Minimum;
	}
	
	public int MinimumIndex(final byte[] array) {
		return MinimumIndex(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the minimum
	 */
	public int MinimumIndex(final byte[] array, final int from, final int to) {
		// Minimum is run only for its side effect of setting MinimumIndex. On ties, the first
		// position found is kept, because the comparison is strict.
		Minimum(array, from, to);
		return MinimumIndex;
	}
	
	public int MinimumIndex(final byte[] array, final byte ForbiddenValue) {
		return MinimumIndex(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the minimum
	 */
	public int MinimumIndex(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		Minimum(array, ForbiddenValue, from, to);
		return MinimumIndex;
	}
	
	public int Maximum(final byte[] array) {
		return Maximum(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the maximum
	 */
	public int Maximum(final byte[] array, final int from, final int to) {
		MaximumIndex = from;
		// The & 0xff mask reads the byte as unsigned, so byte -1 counts as 255. Compare the values
		// only after masking. Also, from must be below to, because array[from] is read without a
		// check.
		Maximum = array[from]& 0xff;
		for(int x = from + 1 ; x < to ; x++)
			if (Maximum < (array[x]& 0xff)) {
				MaximumIndex = x;
				Maximum = array[x]& 0xff;
			}
		
		return Maximum;
	}
	
	public int Maximum(final byte[] array, final byte ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the maximum
	 */
	public int Maximum(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		/*
		 * some tricky with the values: Minimum and Maximum are checked (left and right)
		 * ; the MinimumIndex and MaximumIndex are set to an invalid index to test the exception case
		 */
		
		int x = from;
		// check in the left
		MaximumIndex = -1;
		Maximum = Integer.MIN_VALUE;
		// This skips the leading forbidden values. The first allowed one seeds Maximum, so the
		// comparison never starts from the Integer.MIN_VALUE placeholder.
		for(;x < to && array[x] == ForbiddenValue ; x++);
		// a valid value was found, otherwise all values are forbidden
		if (x < to) {
			Maximum = array[x]& 0xff;
			MaximumIndex = x;
			// check in the right
			for(x++ ; x < to ; x++)
				if (array[x] != ForbiddenValue && Maximum < (array[x]& 0xff)) {
					Maximum = array[x]& 0xff;
					MaximumIndex = x;
				}
		} else
			throw new IllegalStateException("No valid value found.");
		
		return Maximum;
	}
	
	public int MaximumIndex(final byte[] array) {
		return MaximumIndex(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the maximum
	 */
	public int MaximumIndex(final byte[] array, final int from, final int to) {
		// Maximum is run only for its side effect of setting MaximumIndex. On ties, the first
		// position found is kept, because the comparison is strict.
		Maximum(array, from, to);
		return MaximumIndex;
	}
	
	public int MaximumIndex(final byte[] array, final byte ForbiddenValue) {
		return MaximumIndex(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the maximum
	 */
	public int MaximumIndex(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		Maximum(array, ForbiddenValue, from, to);
		return MaximumIndex;
	}
	
	public void Ranks(final byte[] array) {
		Ranks(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition; sorts the values and stores the minimum, the percentiles and the maximum
	 * @param array byte[] that ranked
	 * @param from start position (included)
	 * @param to end position (excluded)
	 */
	public void Ranks(final byte[] array, final int from, final int to) {
		// The range is copied as unsigned ints before sorting, so that values of 128 and above
		// sort above 127 and not as negatives.
		int[] buffer = new int[to - from];
		Size = buffer.length;
		ArrayNew.CopyUnsigned(array, from, buffer, 0, buffer.length);
		// sort
		Arrays.sort(buffer);
		
		// get ranks
		Minimum = buffer[0];
		// A percentile is the element at floor(Size * p) of the sorted buffer. With Size 1000,
		// Rank005 is buffer[5] and Rank995 is buffer[995]. An empty range throws here, since
		// buffer[0] does not exist.
		Rank005 = buffer[(int)(Size * 0.005)];
		Rank01 = buffer[(int)(Size * 0.01)];
		Rank025 = buffer[(int)(Size * 0.025)];
		Rank05 = buffer[(int)(Size * 0.05)];
		Rank10 = buffer[(int)(Size * 0.1)];
		// The quartiles use shifts. With Size 7, Rank25 is buffer[1], Rank50 is buffer[3] and
		// Rank75 is buffer[21 >> 2], which is buffer[5].
		Rank25 = buffer[Size >> 2];
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[3*Size >> 2];
		Rank90 = buffer[(int)(Size * 0.9)];
		Rank95 = buffer[(int)(Size * 0.95)];
		Rank975 = buffer[(int)(Size * 0.975)];
		Rank99 = buffer[(int)(Size * 0.99)];
		Rank995 = buffer[(int)(Size * 0.995)];
		Maximum = buffer[Size - 1];

		MinimumIndex(array, from, to); MaximumIndex(array, from, to);
		buffer = null;
	}
	
	public void Ranks(final byte[] array, final byte ForbiddenValue) {
		Ranks(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition; sorts the values different to the provided ForbiddenValue and stores the minimum, the percentiles and the maximum
	 * @param array byte[] that ranked
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 */
	public void Ranks(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		// The first pass only counts the kept values, so that the buffer can be allocated at its
		// exact size. The second pass fills it, and Size ends up equal to that count.
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue)
				Size++;
		
		int[] buffer = new int[Size];
		// Size is reset and reused as the write cursor, and it finishes at the same count as the
		// first pass.
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue)
				buffer[Size++] = array[x]& 0xff;
		Arrays.sort(buffer);
		
		// get ranks
		Minimum = buffer[0];
		Rank005 = buffer[(int)(Size * 0.005)];
		Rank01 = buffer[(int)(Size * 0.01)];
		Rank025 = buffer[(int)(Size * 0.025)];
		Rank05 = buffer[(int)(Size * 0.05)];
		Rank10 = buffer[(int)(Size * 0.1)];
		Rank25 = buffer[Size >> 2];
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[3*Size >> 2];
		Rank90 = buffer[(int)(Size * 0.9)];
		Rank95 = buffer[(int)(Size * 0.95)];
		Rank975 = buffer[(int)(Size * 0.975)];
		Rank99 = buffer[(int)(Size * 0.99)];
		Rank995 = buffer[(int)(Size * 0.995)];
		Maximum = buffer[Size - 1];

		MinimumIndex(array, ForbiddenValue, from, to); MaximumIndex(array, ForbiddenValue, from, to);
		buffer = null;
	}
	
	public double Contrast(final byte[] array) {
		return Contrast(array, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, oo[
	 */
	public double Contrast(final byte[] array, final int from, final int to) {
		// Contrast is the range over the mean. For values 50..150 with a mean of 100, it gives
		// 1.0. A mean of zero gives an infinite or NaN result.
		Contrast = (Maximum(array, from, to)-Minimum(array, from, to)) / Average(array, from, to);
		
		return Contrast;
	}
	
	public double Contrast(final byte[] array, final byte ForbiddenValue) {
		return Contrast(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, oo[
	 */
	public double Contrast(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		Contrast = (Maximum(array, ForbiddenValue, from, to)-Minimum(array, ForbiddenValue, from, to)) / Average(array, ForbiddenValue, from, to);
		
		return Contrast;
	}

	public double Michelson(final byte[] array) {
		return Michelson(array, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, 1]
	 */
	public double Michelson(final byte[] array, final int from, final int to) {
		// Michelson is (max-min)/(max+min). For min 50 and max 150, it gives 0.5. When everything
		// is zero, 0/0 gives NaN.
		double min = Minimum(array, from, to), max = Maximum(array, from, to);
		Michelson = (max-min) / (max+min);
		
		return Michelson;
	}
	
	public double Michelson(final byte[] array, final byte ForbiddenValue) {
		return Michelson(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, 1]
	 */
	public double Michelson(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		// Minimum and Maximum throw IllegalStateException if every value in the range equals
		// ForbiddenValue.
		double min = Minimum(array, ForbiddenValue, from, to), max = Maximum(array, ForbiddenValue, from, to);
		Michelson = (max-min) / (max+min);
		
		return Michelson;
	}
	
	public double MichelsonFromRanks(final byte[] array, final int ranksup) {
		return MichelsonFromRanks(array, ranksup, 0, array.length);
	}

	/**
	 * <p>
	 * Michelson Contrast on percentiles accepts only the following paramaters: 10-90, 05-95, 025-975, 01-99, 005-995 percentiles
	 * </p>
	 * <p>
	 * returns the contrast of an array of byte (available range [0..255]) restricted to the percentile range given as parameter<br>
	 * used to evaluate the contrast without regard to the maximum or minimum value of the array (areas close to saturation levels)
	 * </p>
	 * <p>
	 * calls Ranks(final byte[] array, final int from, final int to) to evaluate the percentiles
	 * </p>
	 * @param array input byte[] between range [from, to[ to compute percentile
	 * @param ranksup -5: 10-90, -4: 05-95, -3: 025-975, -2: 01-99, -1: 005-995 percentiles
	 * @param from ranks search start index
	 * @param to ranks search up to index
	 */
	public double MichelsonFromRanks(final byte[] array, final int ranksup, final int from, final int to) {
		// All percentiles are refreshed first, and only the pair chosen by ranksup is used. Using
		// inner percentiles keeps saturated extremes out of the contrast.
		Ranks(array, from, to);
		switch(ranksup) {
		case -5:
			// The case numbers run from -5 (10-90) to -1 (0.5-99.5), and any other value throws.
			// The Rank fields are doubles, so this division is floating point.
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
		case -4:
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
		case -3:
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
		case -2:
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
		case -1:
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
		default:
			throw new IllegalArgumentException("Rank not supported/unknown.");
		}

		return Michelson;
	}
	
	public double MichelsonFromRanks(final byte[] array, final int ranksup, final byte ForbiddenValue) {
		return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * <p>
	 * Michelson Contrast on percentiles accepts only the following paramaters: 10-90, 05-95, 025-975, 01-99, 005-995 percentiles
	 * </p>
	 * <p>
	 * returns the contrast of an array of byte (available range [0..255]) restricted to the percentile range given as parameter<br>
	 * used to evaluate the contrast without regard to the maximum or minimum value of the array (areas close to saturation levels)
	 * </p>
	 * <p>
	 * calls Ranks(final byte[] array, final byte ForbiddenValue, final int from, final int to) to evaluate the percentiles
	 * </p>
	 * @param array input byte[] between range [from, to[ to compute percentile
	 * @param ranksup -5: 10-90, -4: 05-95, -3: 025-975, -2: 01-99, -1: 005-995 percentiles
	 * @param ForbiddenValue ignored pixel
	 * @param from ranks search start index
	 * @param to ranks search up to index
	 */
	public double MichelsonFromRanks(final byte[] array, final int ranksup, final byte ForbiddenValue, final int from, final int to) {
		// Only values different from ForbiddenValue take part in the percentiles, and at least one
		// has to remain, or Ranks fails on buffer[0].
		Ranks(array, ForbiddenValue, from, to);
		switch(ranksup) {
		case -5:
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
		case -4:
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
		case -3:
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
		case -2:
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
		case -1:
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
		default:
			throw new IllegalArgumentException("Rank not supported/unknown.");
		}

		return Michelson;
	}
	
	public int Counter(final short[] array, final short ForbiddenValue) {
		return Counter(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * This counts the values not equal to ForbiddenValue and stores the count in Size, which other
	 * methods read as the sample size.
	 */
	public int Counter(final short[] array, final short ForbiddenValue, final int from, final int to) {
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue)
				Size++;

		return Size;
	}
	
	public long Integral(final short[] array) {
		return Integral(array, 0, array.length);
	}
	
	public long Integral(final short[] array, final int from, final int to) {
		// The sum uses a long, because up to 65535 per element would overflow an int after about
		// 32768 elements. Size is set to the full range length.
		Integral = 0;
		Size = (to - from);
		for(int x = from ; x < to ; x++)
			Integral += (array[x]& 0xffff);
		return Integral;
	}
	
	public long Integral(final short[] array, final short ForbiddenValue) {
		return Integral(array, ForbiddenValue, 0, array.length);
	}
	
	public long Integral(final short[] array, final short ForbiddenValue, final int from, final int to) {
		Integral = 0;
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue) {
				// Each short is masked with 0xffff so it counts as unsigned 16 bits, and Size
				// counts only the kept values.
				Integral += (array[x]& 0xffff);
				Size++;
			}
		return Integral;
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are summed
	 * @return integral of the unsigned 16 bits values
	 */
	public long Integral(final short[] array, final short[] mask) {
		return Integral(array, mask, 0, array.length);
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are summed
	 * @param from
	 * @param to
	 * @return integral of the unsigned 16 bits values
	 */
	public long Integral(final short[] array, final short[] mask, final int from, final int to) {
		Integral = 0;
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (mask[x] != 0) {
				Integral += (array[x]& 0xffff);
				Size++;
			}
		return Integral;
	}
	
	public double Average(final short[] array) {
		return Average(array, 0, array.length);
	}
	
	public double Average(final short[] array, final int from, final int to) {
		// The average depends on the Size that Integral has just set. An empty range gives 0/0,
		// which is NaN.
		Average = (double)Integral(array, from, to) / Size;
		return Average;
	}
	
	public double Average(final short[] array, final short ForbiddenValue) {
		return Average(array, ForbiddenValue, 0, array.length);
	}
	
	public double Average(final short[] array, final short ForbiddenValue, final int from, final int to) {
		Average = (double)Integral(array, ForbiddenValue, from, to) / Size;
		return Average;
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are averaged
	 * @return average of the unsigned 16 bits values
	 */
	public double Average(final short[] array, final short[] mask) {
		return Average(array, mask, 0, array.length);
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are averaged
	 * @param from
	 * @param to
	 * @return average of the unsigned 16 bits values
	 */
	public double Average(final short[] array, final short[] mask, final int from, final int to) {
		Average = (double)Integral(array, mask, from, to) / Size;
		return Average;
	}
	
	public void Moments(final short[] array) {
		Moments(array, 0, array.length);
	}
	
	/**
	 * @param array short[] to process
	 * @param from included lower bound
	 * @param to excluded upper bound
	 */
	public void Moments(final short[] array, final int from, final int to) {
		// average
		Average = (double)Integral(array, from, to) / Size;
		// variance, kurtosis skewed and standard deviation
		Kurtosis = Skewness = Variance = 0;
		double v, tmp;
		for (int x = from ; x < to ; x++) {
			// variance
			v = (array[x]& 0xffff) - Average;
			tmp = v * v;
			Variance += tmp;
			tmp *= v;
			Skewness += tmp;
			Kurtosis += tmp * v;
		}
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		// The estimate divides by Size - 1.5 - ExcessKurtosis/4 rather than by Size - 1. With Size
		// 10 and ExcessKurtosis 0, the variance is scaled by 10/8.5.
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void Moments(final short[] array, final short ForbiddenValue) {
		Moments(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * @param array short[] to process
	 * @param ForbiddenValue ignored pixel
	 * @param from included lower bound
	 * @param to excluded upper bound
	 */
	public void Moments(final short[] array, final short ForbiddenValue, final int from, final int to) {
		// average
		Average = (double)Integral(array, ForbiddenValue, from, to) / Size;
		// variance, kurtosis skewed and standard deviation
		Kurtosis = Skewness = Variance = 0;
		double v, tmp;
		for (int x = from ; x < to ; x++) {
			if (array[x] != ForbiddenValue) {
				// variance
				v = (array[x]& 0xffff) - Average;
				tmp = v * v;
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += tmp * v;
			}
		}
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void Moments(final short[] array, final short[] mask) {
		Moments(array, mask, 0, array.length);
	}
	
	/**
	 * @param array short[] to process
	 * @param mask only pixels with a non-zero mask are processed
	 * @param from included lower bound
	 * @param to excluded upper bound
	 */
	public void Moments(final short[] array, final short[] mask, final int from, final int to) {
		// average
		Average = (double)Integral(array, mask, from, to) / Size;
		// variance, kurtosis skewed and standard deviation
		Kurtosis = Skewness = Variance = 0;
		double v, tmp;
		for (int x = from ; x < to ; x++) {
			if (mask[x] != 0) {
				// variance
				v = (array[x]& 0xffff) - Average;
				tmp = v * v;
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += tmp * v;
			}
		}
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void MomentsParallelized(final short[] array, int nbCPU) {
		MomentsParallelized(array, 0, array.length, nbCPU);
	}
	
	/**
	 * @param array short[] to process
	 * @param from included lower bound
	 * @param to excluded upper bound
	 * @param nbCPU number of threads to spawn
	 */
	public void MomentsParallelized(final short[] array, final int from, final int to, int nbCPU) {
		// average
		Average = (double)Integral(array, from, to) / Size;
		// 2nd, 3rd and 4th moment
		if (threads == null || threads.length != nbCPU) {
			// note: nbFreeThreads before allocation
			nbFreeThreads = 0;
			
			// The worker pool is rebuilt only when nbCPU changes. Otherwise the threads started by
			// an earlier call are reused.
			if (threads != null) for(MomentsThread t : threads) t.interrupt();
			threads = null;
			threads = new MomentsThread[nbCPU];
			for(int i = 0 ; i < nbCPU ; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}

			// wait until every thread is ready
			synchronized (this) {
				// Each newly started MomentsThread reports itself as free through this shared
				// counter. The loop waits on this object until all nbCPU have done so, so no
				// worker is given parameters before it is ready.
				while (nbFreeThreads != nbCPU) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// recycling
		nbFreeThreads = 0;
		
		// Each worker gets (to - from) / nbCPU elements, and the last one takes the remainder up
		// to to. For example, from 0 to 10 on 3 threads give slices [0,3[, [3,6[ and
		// [6,10[.
		int step = (to - from) / nbCPU;
		int i = 0;
		for(;i < nbCPU - 1 ; i++) {
				threads[i].Parameters(array, from + i * step, from + (i+1) * step);
				
				// Calling notify needs the worker's own lock to be held. Only that worker is
				// woken, and only after its Parameters call has set its slice.
				synchronized (threads[i].lock) {
					threads[i].lock.notify();
				}
		}
		// The last thread is handled outside the loop so that its slice ends exactly at
		// to and no element is left out when the length is not a multiple of nbCPU.
		threads[i].Parameters(array, from + i * step, to);
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}

		// wait until every thread is done
		synchronized (this) {
			// The partial sums below may only be read once every worker has finished its slice,
			// which is when the counter reaches nbCPU again.
			while (nbFreeThreads != nbCPU) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// sum the partial moments of each thread
		Kurtosis = Skewness = Variance = 0;
		// Each worker holds raw sums of the 2nd, 3rd and 4th powers of deviations from the shared
		// Average. Adding them together gives the same totals as the single-threaded loop, and
		// they are then normalised by Size exactly as in Moments.
		for(i = 0 ; i < nbCPU ; i++) {
			MomentsThread thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void MomentsParallelized(final short[] array, final short ForbiddenValue, int nbCPU) {
		MomentsParallelized(array, ForbiddenValue, 0, array.length, nbCPU);
	}
	
	public void MomentsParallelized(final short[] array, final short ForbiddenValue, final int from, final int to, int nbCPU) {
		// average
		Average = (double)Integral(array, ForbiddenValue, from, to) / Size;
		// 2nd, 3rd and 4th moment
		if (threads == null || threads.length != nbCPU) {
			// note: nbFreeThreads before allocation
			nbFreeThreads = 0;
			
			if (threads != null) for(MomentsThread t : threads) t.interrupt();
			threads = null;
			threads = new MomentsThread[nbCPU];
			for(int i = 0 ; i < nbCPU ; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}

			// wait until every thread is ready
			synchronized (this) {
				while (nbFreeThreads != nbCPU) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// recycling
		nbFreeThreads = 0;
		
		// Slices follow the same split as the unfiltered version. Each worker skips ForbiddenValue
		// itself, while Size still comes from the filtered Integral.
		int step = (to - from) / nbCPU;
		int i = 0;
		for(;i < nbCPU - 1 ; i++) {
				threads[i].Parameters(array, ForbiddenValue, from + i * step, from + (i+1) * step);
				
				synchronized (threads[i].lock) {
					threads[i].lock.notify();
				}
		}
		threads[i].Parameters(array, ForbiddenValue, from + i * step, to);
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}

		// wait until every thread is done
		synchronized (this) {
			// The partial sums below may only be read once every worker has finished its slice,
			// which is when the counter reaches nbCPU again.
			while (nbFreeThreads != nbCPU) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// sum the partial moments of each thread
		Kurtosis = Skewness = Variance = 0;
		for(i = 0 ; i < nbCPU ; i++) {
			MomentsThread thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	

	public int Minimum(short[] array) {
		return Minimum(array, 0, array.length);
	}

	/**
	 * Scans the values as unsigned 16-bit numbers over [from, to). For example, (short)-1 counts
	 * as 65535, not -1. An empty range (from == to) still reads array[from].
	 */
	public int Minimum(short[] array, int from, int to) {
		MinimumIndex = from;
		Minimum = array[from]&0xffff;

		for (int x = from + 1; x < to; x++) {
			if (Minimum > (array[x]&0xffff)) {
				Minimum = array[x]&0xffff;
				MinimumIndex = x;
			}
		}
		return Minimum;
	}

	public int Minimum(short[] array, short ForbiddenValue) {
		return Minimum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Entries whose raw short equals ForbiddenValue are skipped. The comparison uses the signed
	 * value, while the minimum itself is taken unsigned. Throws if every entry in the range is
	 * forbidden or the range is empty, leaving MinimumIndex at -1.
	 */
	public int Minimum(short[] array, short ForbiddenValue, int from, int to) {
		int x=from;
		MinimumIndex = -1;
		Minimum = Integer.MAX_VALUE;
		
		while (x<to && array[x]==ForbiddenValue) x++;
		
		if (x<to) {
			Minimum = array[x]&0xffff;
			MinimumIndex = x++;
			
			for (; x < to; x++) {
				if (array[x]==ForbiddenValue) continue;
				if (Minimum > (array[x]&0xffff)) {
					Minimum = array[x]&0xffff;
					MinimumIndex = x;
				}
			}
			return Minimum;
		}
		
		throw(new IllegalStateException("No minimum found!"));
	}
	
	public int MinimumIndex(short[] array) {
		return MinimumIndex(array, 0, array.length);
	}
	
	/**
	 * Returns the index set as a side effect of Minimum. With equal values, the first occurrence
	 * wins because the comparison is strict.
	 */
	public int MinimumIndex(short[] array, int from, int to) {
		Minimum = Minimum(array, from, to);
		return MinimumIndex;
	}
	
	public int MinimumIndex(short[] array, short ForbiddenValue) {
		return MinimumIndex(array, ForbiddenValue, 0, array.length);
	}
	
	public int MinimumIndex(short[] array, short ForbiddenValue, int from, int to) {
		Minimum = Minimum(array, ForbiddenValue, from, to);
		return MinimumIndex;
	}
		
	
	public int Maximum(short[] array) {
		return Maximum(array, 0, array.length);
	}
	
	/**
	 * Unsigned scan, the mirror of Minimum. With equal values, the first occurrence is kept.
	 */
	public int Maximum(short[] array, int from, int to) {
		MaximumIndex = from;
		Maximum = array[from]&0xffff;

		for (int x = from + 1; x < to; x++) {
			if (Maximum < (array[x]&0xffff)) {
				Maximum = array[x]&0xffff;
				MaximumIndex = x;
			}
		}
		return Maximum;
	}
	
	public int Maximum(short[] array, short ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Throws when no entry differs from ForbiddenValue, leaving MaximumIndex at -1.
	 */
	public int Maximum(short[] array, short ForbiddenValue, int from, int to) {
		int x=from;
		MaximumIndex = -1;
		Maximum = Integer.MIN_VALUE;
		
		while (x<to && array[x]==ForbiddenValue) x++;
		
		if (x<to) {
			Maximum = array[x]&0xffff;
			MaximumIndex = x++;

			for (; x < to; x++) {
				if (array[x]==ForbiddenValue) continue;
				if (Maximum < (array[x]&0xffff)) {
					Maximum = array[x]&0xffff;
					MaximumIndex = x;
				}
			}
			return Maximum;
		}
	
		throw(new IllegalStateException("No valid value found."));
	}
	
	public int MaximumIndex(short[] array) {
		return MaximumIndex(array, 0, array.length);
	}
	
	public int MaximumIndex(short[] array, int from, int to) {
		Maximum = Maximum(array, from, to);
		return MaximumIndex;
	}
	
	public int MaximumIndex(short[] array, short ForbiddenValue) {
		return MaximumIndex(array, ForbiddenValue, 0, array.length);
	}

	public int MaximumIndex(short[] array, short ForbiddenValue, int from, int to) {
		Maximum = Maximum(array, ForbiddenValue, from, to);
		return MaximumIndex;
	}

	
	public void Ranks(short[] array) {
		Ranks(array, 0, array.length);
	}
	
	/**
	 * Sorts an unsigned copy of [from, to), so the caller's array is not reordered. Each rank is
	 * the sorted element at floor(Size * p). For example, Size = 200 gives Rank05 = buffer[10] and
	 * Rank995 = buffer[199]. An empty range throws when buffer[0] is read.
	 */
	public void Ranks(short[] array, int from, int to) {
	    int[] buffer = new int[to - from];
		Size = buffer.length;
		
		ArrayNew.CopyUnsigned(array, from, buffer, 0, buffer.length);
	    
		Arrays.sort(buffer);

	    Minimum = buffer[0];
		Rank005 = buffer[(int) (Size * 0.005)];
		Rank01 = buffer[(int) (Size * 0.01)];
		Rank025 = buffer[(int) (Size * 0.025)];
		Rank05 = buffer[(int) (Size * 0.05)];
		Rank10 = buffer[(int) (Size * 0.1)];
		Rank25 = buffer[(int) (Size * 0.25)];
		// Size >> 1 is the upper median for even sizes. For example, Size = 4 gives index 2.
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[(int) (Size * 0.75)];
		Rank90 = buffer[(int) (Size * 0.9)];
		Rank95 = buffer[(int) (Size * 0.95)];
		Rank975 = buffer[(int) (Size * 0.975)];
		Rank99 = buffer[(int) (Size * 0.99)];
		Rank995 = buffer[(int) (Size * 0.995)];
	    Maximum = buffer[Size - 1];
	    
	    MinimumIndex(array, from, to); MaximumIndex(array, from, to);
	    buffer = null;
	}

	public void Ranks(short[] array, short ForbiddenValue) {
		Ranks(array, ForbiddenValue, 0, array.length);
	}

	
	/**
	 * Counts the kept entries first so the buffer is sized exactly. It then fills the buffer with
	 * unsigned values. If every entry is forbidden, Size is 0 and reading buffer[0] throws.
	 */
	public void Ranks(short[] array, short ForbiddenValue, int from, int to) {
		Size = 0;
		for (int x = from; x < to; x++) if (array[x] != ForbiddenValue) Size++;
	    int[] buffer = new int[Size];
		Size = 0;
		for (int x = from; x < to; x++)
			if (array[x] != ForbiddenValue) buffer[Size++] = array[x] & 0xffff;
	    
		Arrays.sort(buffer);

	    Minimum = buffer[0];
		Rank005 = buffer[(int) (Size * 0.005)];
		Rank01 = buffer[(int) (Size * 0.01)];
		Rank025 = buffer[(int) (Size * 0.025)];
		Rank05 = buffer[(int) (Size * 0.05)];
		Rank10 = buffer[(int) (Size * 0.1)];
		// Size >> 2 and 3*Size >> 2 give the same indices as floor(Size * 0.25) and floor(Size *
		// 0.75). For example, Size = 10 gives indices 2 and 7.
		Rank25 = buffer[Size >> 2];
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[3*Size >> 2];
		Rank90 = buffer[(int) (Size * 0.9)];
		Rank95 = buffer[(int) (Size * 0.95)];
		Rank975 = buffer[(int) (Size * 0.975)];
		Rank99 = buffer[(int) (Size * 0.99)];
		Rank995 = buffer[(int) (Size * 0.995)];
	    Maximum = buffer[Size - 1];
	    
	    MinimumIndex(array, ForbiddenValue, from, to); MaximumIndex(array, ForbiddenValue, from, to);
	    buffer = null;
	}
	
	public double Contrast(short[] array) {
		return Contrast(array,0,array.length);
	}
	
	/**
	 * The result is (max - min) / mean over the same range. The numerator is an int, so the
	 * division is done in whatever type Average returns. This call also overwrites Minimum,
	 * Maximum and their index fields.
	 */
	public double Contrast(short[] array, int from, int to) {
		Contrast = (Maximum(array, from, to) - Minimum(array, from, to)) / Average(array, from, to);
		return Contrast;
	}

	public double Contrast(short[] array, short ForbiddenValue) {
		return Contrast(array,ForbiddenValue,0,array.length);
	}
	
	public double Contrast(short[] array, short ForbiddenValue, int from, int to) {
		Contrast = (Maximum(array, ForbiddenValue, from, to) - Minimum(array, ForbiddenValue, from, to)) / Average(array, ForbiddenValue, from, to);
		return Contrast;
	}

	
	public double Michelson(short[] array) {
		return Michelson(array, 0, array.length);
	}

	/**
	 * The operands are converted to double before dividing, so the result is not truncated. For
	 * example, min 10 and max 30 give 20 / 40 = 0.5. If both are 0, the result is NaN.
	 */
	public double Michelson(short[] array, int from, int to) {
		double min = Minimum(array, from, to);
		double max = Maximum(array, from, to);
		Michelson = (max - min) / (max + min);
		return Michelson;
	}

	public double Michelson(short[] array, short ForbiddenValue) {
		return Michelson(array, ForbiddenValue, 0, array.length);
	}

	public double Michelson(short[] array, short ForbiddenValue, int from, int to) {
		double min = Minimum(array, ForbiddenValue, from, to);
		double max = Maximum(array, ForbiddenValue, from, to);
		Michelson = (max - min) / (max + min);
		return Michelson;
	}

	
	public double MichelsonFromRanks(short[] array, int ranksup) {
		return MichelsonFromRanks(array, ranksup, 0, array.length);
	}

	/**
	 * ranksup chooses a symmetric pair of ranks, from -5 (10th and 90th) to -1 (0.5th and 99.5th).
	 * Any other value throws after the ranks have already been computed. This call overwrites the
	 * rank fields and Size.
	 */
	public double MichelsonFromRanks(short[] array, int ranksup, int from, int to) {
		Ranks(array, from, to);
		
		switch (ranksup) {
		case -5: {
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
			}
		case -4: {
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
			}
		case -3: {
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
			}
		case -2: {
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
			}
		case -1: {
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
			}
		default:
			throw(new IllegalArgumentException("Rank not supported/unknown."));
		}
		
		return Michelson;
	}

	public double MichelsonFromRanks(short[] array, int ranksup, short ForbiddenValue) {
		return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);
	}

	/**
	 * Same as above, but forbidden entries are left out of the ranks first.
	 */
	public double MichelsonFromRanks(short[] array, int ranksup, short ForbiddenValue, int from, int to) {
		Ranks(array, ForbiddenValue, from, to);
		
		switch (ranksup) {
		case -5: {
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
			}
		case -4: {
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
			}
		case -3: {
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
			}
		case -2: {
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
			}
		case -1: {
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
			}
		default:
			throw(new IllegalArgumentException("Rank not supported/unknown."));
		}

		return Michelson;
	}

	
	
	
	private synchronized void addFreeThread() {
		nbFreeThreads++;
		notify();
	}
	
	/**
	 * Worker that accumulates raw central moment sums over one [from, to) slice. It reads the
	 * outer Average field as the mean, so Average must be set before the worker is woken.
	 */
	private class MomentsThread extends Thread {
		private byte[] bytearray = null;
		private double[] doublearray = null;
		private float[] floatarray = null;
		private int[] intarray = null;
		private short[] shortarray = null;
		private double average;
		public double variance;
		public double skewness;
		public double kurtosis;
		private int from, to, fvi;
		private double fvd;
		private float fvf;
		private final Object lock = new Object();
		private int type = -1;
		private final int TypeByte = 0, TypeByteFv = 1, TypeDouble = 2, TypeDoubleFv = 3, TypeFloat = 4, TypeFloatFv = 5, TypeInt = 6, TypeIntFv = 7, TypeShort = 8, TypeShortFv = 9;
		
		public MomentsThread() {
			// A worker waits for the next call until the thread count changes, so it must not keep the
			// program from exiting.
			setDaemon(true);
		}
		
		public void Parameters(byte[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.bytearray = array;
			type = TypeByte;
		}
		
		public void Parameters(byte[] array, int fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvi = fv & 0xff;
			this.bytearray = array;
			type = TypeByteFv;
		}

		public void Parameters(short[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.shortarray = array;
			type = TypeShort;
		}
		
		public void Parameters(short[] array, int fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvi = fv & 0xffff;
			this.shortarray = array;
			type = TypeShortFv;
		}

		public void Parameters(double[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.doublearray = array;
			type = TypeDouble;
		}
		
		public void Parameters(double[] array, double fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvd = fv;
			this.doublearray = array;
			type = TypeDoubleFv;
		}
		
		public void Parameters(float[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.floatarray = array;
			type = TypeFloat;
		}
		
		public void Parameters(float[] array, float fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvf = fv;
			this.floatarray = array;
			type = TypeFloatFv;
		}
		
		public void Parameters(int[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.intarray = array;
			type = TypeInt;
		}
		
		public void Parameters(int[] array, int fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvi = fv;
			this.intarray = array;
			type = TypeIntFv;
		}
		
		/**
		 * Each pass first registers as free and then waits on lock. The caller must notify on the
		 * same lock after Parameters has been set, or the worker keeps using the previous type and
		 * range.
		 */
		public void run() {
			for (;;) {
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
						
					} catch (InterruptedException e) {
						return;
					}
				}
				
				// The mean is read only after waking, so a change to Average made before the
				// wake-up is seen on the next pass.
				average = Average;
				
				// The sums restart at zero on every pass. variance, skewness and kurtosis hold the
				// sums of d^2, d^3 and d^4, not normalised moments.
				kurtosis = skewness = variance = 0;
				
				double v, tmp;
				int vali, x;
				float valf;
				double vald;
				
				switch (type) {
				case TypeByte: {
					for (x = from; x < to; x++) {
						v = (bytearray[x] & 0xff) - average;
						// tmp goes from d^2 to d^3, and the next line multiplies by d once more to
						// give d^4. For example, d = 2 adds 4, 8 and 16.
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeByteFv: {
					for (x = from; x < to; x++) {
						vali = bytearray[x] & 0xff;
						if (vali == fvi) continue;
						v = vali - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeShort: {
					for (x = from; x < to; x++) {
						v = (shortarray[x] & 0xffff) - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeShortFv: {
					for (x = from; x < to; x++) {
						vali = shortarray[x] & 0xffff;
						if (vali == fvi) continue;
						v = vali - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeDouble: {
					for (x = from; x < to; x++) {
						v = doublearray[x] - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeDoubleFv: {
					for (x = from; x < to; x++) {
						vald = doublearray[x];
						// Double.compare treats NaN as equal to NaN, so a NaN forbidden value does
						// skip NaN entries. Plain == would never skip them.
						if (Double.compare(vald, fvd) == 0) continue;
						v = vald - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeFloat: {
					for (x = from; x < to; x++) {
						v = floatarray[x] - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					 }
					break;
				}
				case TypeFloatFv: {
					for (x = from; x < to; x++) {
						valf = floatarray[x];
						if (Float.compare(valf, fvf) == 0) continue;
						v = valf - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					 }
					break;
				}
				case TypeInt: {
					for (x = from; x < to; x++) {
						v = intarray[x] - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;					
					}				
					break;
				}
				case TypeIntFv: {
					for (x = from; x < to; x++) {
						vali = intarray[x];
						if (vali == fvi) continue;
						v = vali - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;					
					}				
					break;
				}
				}
			}
		}
	}

	/**
	 * Counts the voxels whose value differs from ForbiddenValue.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @param ForbiddenValue value that is not counted
	 * @return number of counted voxels
	 */
	public int Counter(double[][][] source, double ForbiddenValue) {
		// Dimensions come from the first slice and first row, so every slice and row is assumed to
		// have the same size as source[0][0]. An empty outer array throws.
		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		Size = 0;
		
		for (int z = 0; z < depth; z++) {
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					// Plain != never excludes NaN, because NaN != NaN is always true. A NaN
					// ForbiddenValue therefore counts every voxel.
					if (source[z][y][x] != ForbiddenValue) Size++;
				}
		}
		
	return Size;
	}

	/**
	 * Counts the voxels whose value differs from ForbiddenValue.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @param ForbiddenValue value that is not counted
	 * @return number of counted voxels
	 */
	public int Counter(float[][][] source, float ForbiddenValue) {
		Size = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					if (source[z][y][x] != ForbiddenValue)
						Size++;
				}
		return Size;
	}

	/**
	 * Counts the true voxels.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @return number of true voxels
	 */
	public int Counter(boolean[][][] source) {
		return Sum(source);
	}

	/**
	 * Counts the voxels whose value differs from ForbiddenValue.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @param ForbiddenValue value that is not counted
	 * @return number of counted voxels
	 */
	public int Counter(int[][][] source, int ForbiddenValue) {
		Size = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					if (source[z][y][x] != ForbiddenValue)
						Size++;					
				}
		return Size;
	}

	

	public int Integral(boolean[][][] source) {
		return Sum(source);
	}

	public float Integral(float[][][] source) {
		return Sum(source);
	}

	public long Integral(int[][][] source) {
		return Sum(source);
	}
	
	public double Integral(double[][][] source) {
		return Sum(source);
	}
	
	public long Integral(short[][][] source) {
		return Sum(source);
	}

	/**
	 * Counts true voxels in the long field Integral, then casts the result to int.
	 */
	public int Sum(boolean[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					if (source[z][y][x])
						Integral++;

		return (int) Integral;
	}

	/**
	 * Accumulates into a long, so the total does not wrap at the int limit.
	 */
	public long Sum(int[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Integral += source[z][y][x];

		return Integral;
	}

	/**
	 * Accumulates in double and rounds only once at the end, which loses less precision than
	 * summing in float.
	 */
	public float Sum(float[][][] source) {
		IntegralDouble = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					IntegralDouble += source[z][y][x];

		return (float)IntegralDouble;
	}

	public double Sum(double[][][] source) {
		IntegralDouble = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					IntegralDouble += source[z][y][x];

		return IntegralDouble;
	}

	/**
	 * Bytes are read unsigned, so 0..255 are added. For example, (byte)-1 adds 255.
	 */
	public long Sum(byte[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Integral += source[z][y][x]&0xff;

		return Integral;
	}

	/**
	 * Shorts are read unsigned, so 0..65535 are added.
	 */
	public long Sum(short[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Integral += source[z][y][x]&0xffff;

		return Integral;
	}
	
	  public double Integral(double[][][] source, double ForbiddenValue) {
		  return Sum(source, ForbiddenValue);
	  }
	  
	  public float Integral(float[][][] source, float ForbiddenValue) {
		  return Sum(source, ForbiddenValue);
	  }
	  
	/**
	 * Voxels equal to ForbiddenValue are left out. A NaN ForbiddenValue excludes nothing, so any
	 * NaN voxel makes the sum NaN.
	 */
	public double Sum(double[][][] source, double ForbiddenValue) {
		IntegralDouble = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					if (source[z][y][x] != ForbiddenValue)
					IntegralDouble += source[z][y][x];

		return IntegralDouble;
	}



	//****************************************************************
	/**
	* Returns sum of all valid elements.
	*
	* @param	source			Array. Only valid elements are added.
	*/
	public float Sum(float[][][] source, float ForbiddenValue) {

		// Accumulates in double, so only the final cast to float loses precision. This overload
		// leaves Size unchanged.
		IntegralDouble = 0.0;

		// Extents come from the first row and plane only, so every row must be at least as long as
		// source[0][0] and every plane as tall as source[0]. An empty outer or middle array throws
		// ArrayIndexOutOfBoundsException here.
		int		SizeX	=	source[0][0].length;
		int		SizeY	=	source[0].length;
		int		SizeZ	=	source.length;

		for (int currentZ = 0; currentZ < SizeZ; currentZ++) {
			for (int currentY = 0; currentY < SizeY; currentY++) {
				for (int currentX = 0; currentX < SizeX; currentX++) {
					// With NaN as ForbiddenValue this test is always true, because NaN != NaN, so
					// no element is ever skipped.
					if (source[currentZ][currentY][currentX] != ForbiddenValue) {
						IntegralDouble += (double)(source[currentZ][currentY][currentX]);
					}
				}
			}
		}

		return((float)IntegralDouble);
	}
	
	
	
	

	//****************************************************************
	/**
	* Returns sum of all valid elements.
	*
	* @param	source			Array. Only valid elements are added.
	*/
	public long Integral(int[][][] source, int ForbiddenValue) {
		// Delegates to the int Sum overload, so the Integral field and the return value are the
		// same long.
		return(Sum(source,ForbiddenValue));
	}
	//================================================================


	//****************************************************************
	/**
	* Returns sum of all valid elements.
	*
	* @param	source			Array. Only valid elements are added.
	*/
	public long Sum(int[][][] source, int ForbiddenValue) {
		
		// The sum is kept in a long, so adding many int elements does not wrap the way an int
		// accumulator would.
		Integral = 0;

		int		SizeX	=	source[0][0].length;
		int		SizeY	=	source[0].length;
		int		SizeZ	=	source.length;

		for (int currentZ = 0; currentZ < SizeZ; currentZ++) {
			for (int currentY = 0; currentY < SizeY; currentY++) {
				for (int currentX = 0; currentX < SizeX; currentX++) {
					if (source[currentZ][currentY][currentX] != ForbiddenValue) {
						Integral += (long)(source[currentZ][currentY][currentX]);
					}
				}
			}
		}

		return(Integral);
	}
	//================================================================





	//****************************************************************
	/**
	* Returns sum of absolute of all elements.
	*
	* @param	source			Array. Only absolute values of all elements are added.
	*/
	public long SumAbs(int[][][] source) {

		// The sum of absolute values is kept in a long. It does not depend on a forbidden value:
		// every element is added.
		IntegralAbs = 0;

		int		SizeX	=	source[0][0].length;
		int		SizeY	=	source[0].length;
		int		SizeZ	=	source.length;

		for (int currentZ = 0; currentZ < SizeZ; currentZ++) {
			for (int currentY = 0; currentY < SizeY; currentY++) {
				for (int currentX = 0; currentX < SizeX; currentX++) {
					IntegralAbs += (long)(Math.abs(source[currentZ][currentY][currentX]));
				}
			}
		}

		return(IntegralAbs);
	}
	
	
	
	
	

	//****************************************************************
	/**
	* Returns sum of absolute of all elements.
	*
	* @param	source			Array. Only absolute values of all elements are added.
	*/
	public float SumAbs(float[][][] source) {

		// Shares the IntegralAbsDouble field with the double overload, so each call replaces the
		// other's result.
		IntegralAbsDouble = 0.0;

		// The same rectangular-shape rule as Sum applies: the extents come from source[0][0] and
		// source[0].
		int		SizeX	=	source[0][0].length;
		int		SizeY	=	source[0].length;
		int		SizeZ	=	source.length;

		for (int currentZ = 0; currentZ < SizeZ; currentZ++) {
			for (int currentY = 0; currentY < SizeY; currentY++) {
				for (int currentX = 0; currentX < SizeX; currentX++) {
					IntegralAbsDouble += (double)(Math.abs(source[currentZ][currentY][currentX]));
				}
			}
		}

		return((float)IntegralAbsDouble);
	}
	//================================================================





	//****************************************************************
	/**
	* Returns sum of absolute of all elements.
	*
	* @param	source			Array. Only absolute values of all elements are added.
	*/
	public double SumAbs(double[][][] source) {

		// Overwrites the field also written by the float overload.
		IntegralAbsDouble = 0.0;

		int		SizeX	=	source[0][0].length;
		int		SizeY	=	source[0].length;
		int		SizeZ	=	source.length;

		for (int currentZ = 0; currentZ < SizeZ; currentZ++) {
			for (int currentY = 0; currentY < SizeY; currentY++) {
				for (int currentX = 0; currentX < SizeX; currentX++) {
					IntegralAbsDouble += Math.abs(source[currentZ][currentY][currentX]);
				}
			}
		}

		return(IntegralAbsDouble);
	}
	//================================================================





	//****************************************************************
	/**
	* Counts valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are counted.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public int Counter(double[] source,int SizeX, int SizeY, int SizeZ,double ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Counts only. Neither sum field is touched, so Average() and the Integral getters keep
		// the results of earlier calls.
		Size = 0;

		int currentX, currentY, currentZ;
		// Elements are laid out X fastest, then Y, then Z. SizeZ is not used in the index, because
		// only the row and plane strides are needed.
		int SizeXY = SizeX*SizeY;

		// Each range is half-open, From inclusive and End exclusive. If any End is less than or
		// equal to its From, nothing is visited and 0 is returned.
		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				// Flat index of the row start. For example, SizeX=4 and SizeY=3 give SizeXY=12,
				// and the point (1,2,1) maps to 1 + 2*4 + 1*12 = 21. After that the index only
				// steps by one along X.
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					// With NaN as ForbiddenValue no element is excluded, because the comparison is
					// always true.
					if (source[currentXYZ] != ForbiddenValue) {
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Size);
	}
	//================================================================





	//****************************************************************
	/**
	* Counts valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are counted.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public int Counter(float[] source,int SizeX, int SizeY, int SizeZ,float ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		Size = 0;

		int currentX, currentY, currentZ;
		// The same X-fastest layout and half-open ranges as the double Counter.
		int SizeXY = SizeX*SizeY;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					if (source[currentXYZ] != ForbiddenValue) {
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Size);
	}
	//================================================================






	//****************************************************************
	/**
	* Counts valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are counted.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public int Counter(byte[] source,int SizeX, int SizeY, int SizeZ,byte ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		Size = 0;

		int currentX, currentY, currentZ;
		// The same X-fastest layout and half-open ranges as the double Counter.
		int SizeXY = SizeX*SizeY;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					// Compares the signed byte values, so a stored 255 matches a ForbiddenValue of
					// (byte)-1.
					if (source[currentXYZ] != ForbiddenValue) {
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Size);
	}
	//================================================================





	//****************************************************************
	/**
	* Counts valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are counted.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public int Counter(short[] source,int SizeX, int SizeY, int SizeZ,short ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		Size = 0;

		// The same X-fastest layout and half-open ranges as the double Counter.
		int SizeXY = SizeX*SizeY;

		int currentX, currentY, currentZ;
		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					// Compares the signed short values, so a stored 65535 matches a ForbiddenValue
					// of (short)-1.
					if (source[currentXYZ] != ForbiddenValue) {
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Size);
	}
	//================================================================





	//****************************************************************
	/**
	* Counts valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are counted.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public int Counter(int[] source,int SizeX, int SizeY, int SizeZ,int ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		Size = 0;

		// The same X-fastest layout and half-open ranges as the double Counter.
		int SizeXY = SizeX*SizeY;

		int currentX, currentY, currentZ;
		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					if (source[currentXYZ] != ForbiddenValue) {
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Size);
	}
	//================================================================




	//****************************************************************
	/**
	* Calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are used in sum. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public long Integral(int[] source,int SizeX, int SizeY, int SizeZ,int ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		// Both Size and Integral are reset here, and the valid-element Average overloads read both
		// fields after this call.
		Size = 0;
		Integral = 0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				// Row-start index x + y*SizeX + z*SizeX*SizeY, then one step per X.
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					if (source[currentXYZ] != ForbiddenValue) {
						Integral += (long)(source[currentXYZ]);
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Integral);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are used in sum. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public long Integral(byte[] source,int SizeX, int SizeY, int SizeZ,byte ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int SizeXY = SizeX*SizeY;

		// Resets Size and Integral, and the byte Average reads both after this call.
		Size = 0;
		Integral = 0;

		int currentX, currentY, currentZ;
		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					// The forbidden test uses the signed byte, while the value added below is
					// unsigned.
					if (source[currentXYZ] != ForbiddenValue) {
						// Masking with 0xFF adds bytes as unsigned 0..255. For example, the byte
						// -1 adds 255, not -1.
						Integral += (long)(source[currentXYZ]&0xFF);
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Integral);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are used in sum. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public long Integral(short[] source,int SizeX, int SizeY, int SizeZ,short ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int SizeXY = SizeX*SizeY;

		// Resets Size and Integral, and the short Average reads both after this call.
		Size = 0;
		Integral = 0;

		int currentX, currentY, currentZ;
		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					if (source[currentXYZ] != ForbiddenValue) {
						// Masking with 0xFFFF adds shorts as unsigned 0..65535. For example, the
						// short -2 adds 65534.
						Integral += (long)(source[currentXYZ]&0xFFFF);
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(Integral);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are used in sum. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Integral(float[] source,int SizeX, int SizeY, int SizeZ,float ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		// Resets Size and IntegralDouble, and the float Average reads both after this call.
		Size = 0;
		IntegralDouble = 0.0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					if (source[currentXYZ] != ForbiddenValue) {
						// Each float is widened to double before it is added, so the running sum
						// is held at double precision.
						IntegralDouble += (double)(source[currentXYZ]);
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(IntegralDouble);
	}
	//================================================================



	//****************************************************************
	/**
	* Calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are used in sum. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Integral(double[] source,int SizeX, int SizeY, int SizeZ,double ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		// Resets Size and IntegralDouble, and the double Average reads both after this call.
		Size = 0;
		IntegralDouble = 0.0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					if (source[currentXYZ] != ForbiddenValue) {
						IntegralDouble += source[currentXYZ];
						Size++;
					}
					currentX++; currentXYZ++;
				}
			}
		}

		return(IntegralDouble);
	}
	//================================================================




	//****************************************************************
	/**
	* Calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public long Integral(int[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		// Sums every element in the region with no forbidden-value test.
		Integral = 0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					Integral += (long)(source[currentXYZ]);
					currentX++; currentXYZ++;
				}
			}
		}

		// Size is computed from the bounds instead of being counted in the loop. For example, a
		// region of 3 x 2 x 4 gives 24. If one End equals its From, Size is 0.
		Size = (EndX - FromX) * (EndY - FromY) * (EndZ - FromZ);

		return(Integral);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public long Integral(byte[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		// Sums every element with no forbidden-value test. The bytes are read as unsigned.
		Integral = 0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					// Masking with 0xFF makes negative bytes count as 128..255.
					Integral += (long)(source[currentXYZ]&0xFF);
					currentX++; currentXYZ++;
				}
			}
		}

		// Size comes from the bounds, for example 2*2*2 = 8, and it is set after the loop.
		Size = (EndX - FromX) * (EndY - FromY) * (EndZ - FromZ);

		return(Integral);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public long Integral(short[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		Integral = 0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					// Masking with 0xFFFF makes negative shorts count as 32768..65535.
					Integral += (long)(source[currentXYZ]&0xFFFF);
					currentX++; currentXYZ++;
				}
			}
		}

		// Size comes from the bounds, the product of the three extents.
		Size = (EndX - FromX) * (EndY - FromY) * (EndZ - FromZ);

		return(Integral);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Integral(float[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		// Sums every float of the region as a double, with no forbidden-value test.
		IntegralDouble = 0.0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					IntegralDouble += (double)(source[currentXYZ]);
					currentX++; currentXYZ++;
				}
			}
		}

		// Size comes from the bounds, the product of the three extents.
		Size = (EndX - FromX) * (EndY - FromY) * (EndZ - FromZ);

		return(IntegralDouble);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements are added.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Integral(double[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		int currentX, currentY, currentZ;
		int SizeXY = SizeX*SizeY;

		// Sums every element of the region, with no forbidden-value test.
		IntegralDouble = 0.0;

		for (currentZ = FromZ; currentZ < EndZ; currentZ++) {
			for (currentY = FromY; currentY < EndY; currentY++) {
				currentX = FromX;
				int currentXYZ = currentX + currentY*SizeX + currentZ*SizeXY;
				while (currentX < EndX) {
					IntegralDouble += source[currentXYZ];
					currentX++; currentXYZ++;
				}
			}
		}

		// Size comes from the bounds, the product of the three extents.
		Size = (EndX - FromX) * (EndY - FromY) * (EndZ - FromZ);

		return(IntegralDouble);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates average (mean) value of all elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(double[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// This call must come first, because it sets IntegralDouble and Size, and both are read on
		// the next line.
		Integral(source,SizeX,SizeY,SizeZ,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// For an empty region Size is 0, and the division gives NaN (0/0) with no exception. For
		// example, a sum of 12.0 over Size 4 gives 3.0.
		Average = IntegralDouble/(double)Size;	

		return(Average);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates average (mean) value of all elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(float[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Sets IntegralDouble and Size before the division below.
		Integral(source,SizeX,SizeY,SizeZ,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// An empty region gives NaN here.
		Average = IntegralDouble/(double)Size;	

		return(Average);
	}
	//================================================================






	//****************************************************************
	/**
	* Calculates average (mean) value of all elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(int[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// The int summing overload fills the long field Integral, not IntegralDouble. That is why
		// the division below reads Integral.
		Integral(source,SizeX,SizeY,SizeZ,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// The long is converted to double before dividing, so the result keeps its fraction. For
		// example, 7/2 gives 3.5, not 3.
		Average = (double)Integral/(double)Size;	

		return(Average);
	}
	//================================================================









	//****************************************************************
	/**
	* Calculates average (mean) value of all elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(byte[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Fills Integral with the unsigned byte sum and sets Size from the bounds.
		Integral(source,SizeX,SizeY,SizeZ,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// The mean is over unsigned byte values. For example, the bytes -1 and 1 give (255+1)/2 =
		// 128.0.
		Average = (double)Integral/(double)Size;	

		return(Average);
	}
	//================================================================




	//****************************************************************
	/**
	* Calculates average (mean) value of all elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of all elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. All elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(short[] source,int SizeX, int SizeY, int SizeZ,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Fills Integral with the unsigned short sum and sets Size from the bounds.
		Integral(source,SizeX,SizeY,SizeZ,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// The mean is over unsigned short values, 0..65535.
		Average = (double)Integral/(double)Size;	

		return(Average);
	}
	//================================================================





	//****************************************************************
	/**
	* Calculates average (mean) value of valid elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(double[] source,int SizeX, int SizeY, int SizeZ, double ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Size here counts only the non-forbidden elements, so the mean ignores forbidden values.
		Integral(source,SizeX,SizeY,SizeZ,ForbiddenValue,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// If every element is forbidden, Size is 0 and the result is NaN.
		Average = IntegralDouble/(double)Size;	

		return(Average);
	}
	//================================================================






	//****************************************************************
	/**
	* Calculates average (mean) value of valid elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(float[] source,int SizeX, int SizeY, int SizeZ,float ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Size counts only the non-forbidden elements.
		Integral(source,SizeX,SizeY,SizeZ,ForbiddenValue,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// If every element is forbidden, the result is NaN.
		Average = IntegralDouble/(double)Size;	

		return(Average);
	}
	//================================================================






	//****************************************************************
	/**
	* Calculates average (mean) value of valid elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(int[] source,int SizeX, int SizeY, int SizeZ,int ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Fills Integral and Size with the valid elements only.
		Integral(source,SizeX,SizeY,SizeZ,ForbiddenValue,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// If every element is forbidden, 0/0 in double gives NaN.
		Average = (double)Integral/(double)Size;	

		return(Average);
	}
	//================================================================




	//****************************************************************
	/**
	* Calculates average (mean) value of valid elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(byte[] source,int SizeX, int SizeY, int SizeZ,byte ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Fills Integral (unsigned sum) and Size with the valid elements. The forbidden test
		// compares signed bytes.
		Integral(source,SizeX,SizeY,SizeZ,ForbiddenValue,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// If every element is forbidden, the result is NaN.
		Average = (double)Integral/(double)Size;	

		return(Average);
	}
	//================================================================




	//****************************************************************
	/**
	* Calculates average (mean) value of valid elements of a small 3D region (selection) in a 3D array.
	* Also calculates sum of valid elements of a small 3D region (selection) in a 3D array.
	*
	* @param	source			Array. Only valid elements take part in average calculation.
	* @param	SizeX, SizeY, SizeZ		Full size of the array in X, Y and Z directions.
	* @param	ForbiddenValue	Only valid elements are checked. The ForbiddenValue marks errorous values in array.
	* @param	FromX, FromY, FromZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									FromX, FromY and FromZ is the starting coordinate of small area 
	* @param	EndX, EndY, EndZ		Coordinate of small region is taken from source array in X, Y and Z directions
	*									EndX, EndY and EndZ is the ending coordinate of small area. This coordinate itself is not checked.
	*/
	public double Average(short[] source,int SizeX, int SizeY, int SizeZ,short ForbiddenValue,
		int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ )
	{
		// Fills Integral (unsigned sum) and Size with the valid elements. The forbidden test
		// compares signed shorts.
		Integral(source,SizeX,SizeY,SizeZ,ForbiddenValue,FromX,EndX,FromY,EndY,FromZ,EndZ);

		// If every element is forbidden, the result is NaN.
		Average = (double)Integral/(double)Size;	

		return(Average);
	}
	//================================================================






	//****************************************************************
	/**
	* Returns calculated integral (sum) of valid elements.
	*/
	public long Integral() { return(Integral); }
	//================================================================





	//****************************************************************
	/**
	* Returns calculated integral (sum) of valid elements.
	*/
	public double IntegralDouble() { return(IntegralDouble); }
	//================================================================





	//****************************************************************
	/**
	* Returns calculated integral (sum) of absolute values of elements.
	*/
	public long IntegralAbs() { return(IntegralAbs); }
	//================================================================





	//****************************************************************
	/**
	* Returns calculated integral (sum) of absolute values of elements.
	*/
	public double IntegralAbsDouble() { return(IntegralAbsDouble); }
	//================================================================






	//****************************************************************
	/**
	* Returns calculated size of valid elements used in calculation
	*/
	public int Size() { return(Size); }
	//================================================================





	//****************************************************************
	/**
	* Returns calculated average of valid elements used in calculation
	*/
	public double Average() { return(Average); }
	//================================================================






	//****************************************************************
	/**
	* Returns calculated variance of valid elements used in calculation
	*/
	public double Variance() { return(Variance); }
	//================================================================


	//****************************************************************
	/**
	* Returns calculated unbiased variance of valid elements used in calculation
	*/
	public double UnbiasedVariance() { return(UnbiasedVariance); }
	//================================================================


	//****************************************************************
	/**
	* Returns calculated standard deviation of valid elements used in calculation
	*/
	public double StandardDeviation() { return(StandardDeviation); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated sample standard deviation of valid elements used in calculation
	*/
	public double SampleStandardDeviation() { return(SampleStandardDeviation); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated unbiased standard deviation of valid elements used in calculation
	*/
	public double UnbiasedStandardDeviation() { return(UnbiasedStandardDeviation); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated Kurtosis of valid elements used in calculation
	*/
	public double Kurtosis() { return(Kurtosis); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated second kurtosis of valid elements used in calculation.
	* Excess kurtosis (the 4th standardized moment minus three) is a measure of whether the distribution is tall and skinny or short and squat, compared to the normal distribution of the same variance.
	*/
	public double ExcessKurtosis() { return(ExcessKurtosis); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated Skewness of valid elements used in calculation
	*/
	public double Skewness() { return(Skewness); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated sample Skewness of valid elements used in calculation
	*/
	public double SampleSkewness() { return(SampleSkewness); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated contrast of valid elements used in calculation
	*/
	public double Contrast() { return(Contrast); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated Michelson contrast of valid elements used in calculation
	*/
	public double Michelson() { return(Michelson); }
	//================================================================





	//****************************************************************
	/**
	* Returns calculated Minimum of valid elements used in calculation
	*/
	public int Minimum() { return(Minimum); }
	//================================================================


	//****************************************************************
	/**
	* Returns calculated Minimum of valid elements used in calculation as double value
	*/
	public double MinimumDouble() { return(MinimumDouble); }
	//================================================================


	//****************************************************************
	/**
	* Returns calculated Maximum of valid elements used in calculation
	*/
	public int Maximum() { return(Maximum); }
	//================================================================


	//****************************************************************
	/**
	* Returns calculated Maximum value of valid elements used in calculation as double value
	*/
	public double MaximumDouble() { return(MaximumDouble); }
	//================================================================




	//****************************************************************
	/**
	* Returns calculated index of the Minimum
	*/
	public int MinimumIndex() { return(MinimumIndex); }
	//================================================================



	//****************************************************************
	/**
	* Returns calculated index of the Maximum
	*/
	public int MaximumIndex() { return(MaximumIndex); }
	//================================================================





	//****************************************************************
	/**
	* The Rank005 element is the value that is larger or equal to 0.5% of the data, otherwise called the 0.005-quantile
	*/
	public double Rank005() { return(Rank005); }
	//================================================================





	//****************************************************************
	/**
	* The Rank01 element is the value that is larger or equal to 1% of the data, otherwise called the 0.01-quantile
	*/
	public double Rank01() { return(Rank01); }
	//================================================================





	//****************************************************************
	/**
	* The Rank025 element is the value that is larger or equal to 2.5% of the data, otherwise called the 0.025-quantile
	*/
	public double Rank025() { return(Rank025); }
	//================================================================





	//****************************************************************
	/**
	* The Rank05 element is the value that is larger or equal to 5% of the data, otherwise called the 0.05-quantile
	*/
	public double Rank05() { return(Rank05); }
	//================================================================





	//****************************************************************
	/**
	* The Rank10 element is the value that is larger or equal to 10% of the data, otherwise called the 0.10-quantile
	*/
	public double Rank10() { return(Rank10); }
	//================================================================





	//****************************************************************
	/**
	* The Rank25 element is the value that is larger or equal to 25% of the data, otherwise called the 0.25-quantile
	*/
	public double Rank25() { return(Rank25); }
	//================================================================





	//****************************************************************
	/**
	* The Rank50 element is the value that is larger or equal to 50% of the data, otherwise called the 0.50-quantile (median, 50th percentile)
	*/
	public double Rank50() { return(Rank50); }
	//================================================================





	//****************************************************************
	/**
	* The Rank75 element is the value that is larger or equal to 75% of the data, otherwise called the 0.75-quantile (Q3, 75th percentile)
	*/
	public double Rank75() { return(Rank75); }
	//================================================================





	//****************************************************************
	/**
	* The Rank90 element is the value that is larger or equal to 90% of the data, otherwise called the 0.90-quantile (90th percentile)
	*/
	public double Rank90() { return(Rank90); }
	//================================================================





	//****************************************************************
	/**
	* The Rank95 element is the value that is larger or equal to 95% of the data, otherwise called the 0.95-quantile (95th percentile)
	*/
	public double Rank95() { return(Rank95); }
	//================================================================





	//****************************************************************
	/**
	* The Rank975 element is the value that is larger or equal to 97.5% of the data, otherwise called the 0.975-quantile (97.5th percentile)
	*/
	public double Rank975() { return(Rank975); }
	//================================================================





	//****************************************************************
	/**
	* The Rank99 element is the value that is larger or equal to 99% of the data, otherwise called the 0.99-quantile (99th percentile)
	*/
	public double Rank99() { return(Rank99); }
	//================================================================





	//****************************************************************
	/**
	* The Rank995 element is the value that is larger or equal to 99.5% of the data, otherwise called the 0.995-quantile (99.5th percentile)
	*/
	public double Rank995() { return(Rank995); }
	//================================================================

	
	
}
