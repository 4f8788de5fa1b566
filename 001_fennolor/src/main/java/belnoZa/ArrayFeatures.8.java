package belnoZa;

/**
 * Holds per-call results: every computation method overwrites the matching fields, and the getters
 * return whatever the latest call left there. One instance therefore carries the results of one
 * call at a time.
 */
public final class ArrayFeatures {

					 /**
					  * The four sums start at -1 and keep that value until a summing method
					  * overwrites them with its result.
					  */
					 private	long	Integral = -1;
					 private	double	IntegralDouble = -1.0;

					 private	long	IntegralAbs = -1;
					 private	double	IntegralAbsDouble = -1.0;

					 /**
					  * Number of elements used by the latest region call, and the divisor of every
					  * Average method.
					  */
					 private	int		Size = 0;

					 private	double	Average = 0;
					 private	double	Variance = 0;
					 private	double	UnbiasedVariance = 0;
					 private	double	StandardDeviation = 0;
					 private	double	SampleStandardDeviation = 0;
					 private	double	UnbiasedStandardDeviation = 0;
					 private	double	Kurtosis = 0;
					 private	double	ExcessKurtosis = 0;
					 private	double	Skewness = 0;
					 private	double	SampleSkewness = 0;
					 private	double	Contrast = 0;
					 private	double	Michelson = 0;

					 private	int		Minimum = 0;
					 private	double	MinimumDouble = 0;
					 private	int		Maximum = 0;
					 private	double	MaximumDouble = 0;
					 private	int		MinimumIndex = 0;
					 private	int		MaximumIndex = 0;

					 private	double	Rank005 = 0;
					 private	double	Rank01 = 0;
					 private	double	Rank025 = 0;
					 private	double	Rank05 = 0;
					 private	double	Rank10 = 0;
					 private	double	Rank25 = 0;
					 private	double	Rank50 = 0;
					 private	double	Rank75 = 0;
					 private	double	Rank90 = 0;
					 private	double	Rank95 = 0;
					 private	double	Rank975 = 0;
					 private	double	Rank99 = 0;
					 private	double	Rank995 = 0;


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
