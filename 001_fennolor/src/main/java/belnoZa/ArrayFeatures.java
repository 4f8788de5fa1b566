package belnoZa;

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
 */
public final class ArrayFeatures 
{	
	/**
	 * Sum long */
	private long Integral = -1;
	/**
	 * Sum double */
	private double IntegralDouble = -1;
	/**
	 * Sum abs long */
	private long IntegralAbs = -1;
	/**
	 * Sum abs double */
	private double IntegralAbsDouble = -1;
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
	 * Unbiased Variance */
	private double UnbiasedVariance = 0;
	/**Standard deviation.
	 * Sqrt( 1/n *  Sum ( (pi-Mean)^2 ))
	 */
	private double StandardDeviation = 0;
	private double SampleStandardDeviation = 0;	
	private double UnbiasedStandardDeviation= 0;	
	private double Kurtosis = 0;
	private double ExcessKurtosis = 0;	
	private double Skewness = 0;	
	private double SampleSkewness = 0;	
	private double Contrast = 0;	
	private double Michelson = 0;		
	/**Min value of the image. */
	private int Minimum = 0;
	/**Min value of the image as a double. */
	private double MinimumDouble = 0;
	/**Max value of the image. */
	private int Maximum = 0;
	/**Max value of the image as a double. */
	private double MaximumDouble = 0;
	private int MinimumIndex = 0;
	private int MaximumIndex = 0;	
	private double Rank005 = 0;
	private double Rank01 = 0;
	private double Rank025 = 0;
	private double Rank05 = 0;
	private double Rank10 = 0;
	private double Rank25 = 0;
	private double Rank50 = 0;
	private double Rank75 = 0;
	private double Rank90 = 0;
	private double Rank95 = 0;	
	private double Rank975 = 0;	
	private double Rank99 = 0;
	private double Rank995 = 0;
	/**
	 * These constants are negative and are distinct from the Rank fields; no method shown uses
	 * them.
	 */
	public final int RANK90 = -5;
	public final int RANK95 = -4;
	public final int RANK975 = -3;
	public final int RANK99 = -2;
	public final int RANK995 = -1;
	/*** 	*************				Threads						**************			***/ 
	private int nbFreeThreads = 0;
	/**Used to launch parallel threads for general moment types calculation. */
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
		Variance = ((double)(sd)/ (double) (array[0].length * array.length));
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
		// The third moment is divided by Variance^3, not by Variance^1.5 (sigma^3). For values {0,
		// 0, 3}: mean 1, variance 2, third moment (−1−1+8)/3 = 2, so this gives 2/8 = 0.25 while
		// 2/2^1.5 gives about 0.707.
		Skewness = Skewness / Maths.Power(Variance(array),3);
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
		// The fourth moment is divided by Variance^4, not by Variance^2. Variance is recomputed
		// here, so the array is scanned several times in total.
		Kurtosis = Kurtosis / Maths.Power(Variance(array),4);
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
		Variance = ((double) (sd) / (double) (array[0].length * array.length)); //get the number of pixels		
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
		// The divisor groups as size * Variance^3, so this single division equals dividing by size
		// and then by Variance^3, matching the int version.
		Skewness /= size * Maths.Power(Variance(array), 3);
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
		Kurtosis /= size * Maths.Power(Variance(array), 4);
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
		Skewness /= (double) size * Maths.Power(Variance(array), 3);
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
		Kurtosis /= (double) size * Maths.Power(Variance(array), 4);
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
		return (int) Minimum;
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
		return (int) Minimum;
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
		return (int) Maximum;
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
		return (int) Minimum;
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
		return (int) Maximum;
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
		return (int) Maximum;
	}
	
}
