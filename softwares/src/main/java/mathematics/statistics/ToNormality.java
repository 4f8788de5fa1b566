/*
 * Wraps the Box-Cox transform from the Flanagan library for double, float and int arrays,
 * returning either the scaled or the plain transformed data as doubles, as chosen by scale.
 */
package mathematics.statistics;

import flanagan.analysis.BoxCox;

public final class ToNormality {

	public static double[] BoxCox(double[] data, final boolean scale) {
		if(scale)
			return new BoxCox(data).scaledTransformedData();
		else
			return new BoxCox(data).transformedData();
	}
	
	public static double[] BoxCox(float[] data, final boolean scale) {
		if(scale)
			return new BoxCox(data).scaledTransformedData();
		else
			return new BoxCox(data).transformedData();
	}
	
	public static double[] BoxCox(int[] data, final boolean scale) {
		if(scale)
			return new BoxCox(data).scaledTransformedData();
		else
			return new BoxCox(data).transformedData();
	}
	
}
