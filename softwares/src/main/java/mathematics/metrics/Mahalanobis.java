/*
 * Computes the Mahalanobis form sqrt(vᵀ · CovInv · v) with Jama matrices. The vector is used as
 * given, with no mean subtracted here. The Vector and VectorI overloads pass v.get() to an array
 * overload. The array overloads require CovInv to be square with side v.length, and throw
 * IllegalArgumentException otherwise.
 */
package mathematics.metrics;

import Jama.Matrix;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;

/** 
 * <p>Distance de Mahalanobis, utilisée pour mesurer la différence entre
 * des groupes, calculée à partir de l'inverse de la matrice de covariance.</p>
 */
public class Mahalanobis implements MetricGroup{

	@Override
	public double Distance(Matrix CovInv, Vector v) {
		return Distance(CovInv, v.get());
	}

	@Override
	public double Distance(Matrix CovInv, VectorI v) {
		return Distance(CovInv, v.get());
	}

	@Override
	public double Distance(Matrix CovInv, double[] v) {
		if (CovInv.getColumnDimension() == v.length && CovInv.getRowDimension() == v.length) {
			double distance = 0.0;
			// The vector is copied into a column matrix m and a row matrix mT so that Jama can
			// form the 1×1 product mT · CovInv · m. Example: with CovInv equal to the 2×2 identity
			// and v = (3, 4), T holds 25 and the distance is 5.
			Matrix m = new Matrix(v.length, 1);
			Matrix mT = new Matrix(1, v.length);
			for (int i = 0; i < v.length; i++) {
				m.set(i, 0, v[i]);
				mT.set(0, i, v[i]);
			}		
			Matrix T = mT.times(CovInv).times(m);
			// A negative quadratic form, which a CovInv that is not positive semi-definite can
			// produce, makes Math.sqrt return NaN.
			distance = Math.sqrt(T.get(0, 0));
			T = null;
			m = null;
			mT = null;
			return distance;
		}  else
			throw new IllegalArgumentException("Gap between lengths of vectors.");

	}

	@Override
	public double Distance(Matrix CovInv, int[] v) {
		if (CovInv.getColumnDimension() == v.length && CovInv.getRowDimension() == v.length) {
			double distance = 0;
			// The int components are widened to double when stored in the Jama matrices, so the
			// product is computed in double.
			Matrix m = new Matrix(v.length, 1);
			Matrix mT = new Matrix(1, v.length);
			for (int i = 0; i < v.length; i++) {
				m.set(i, 0, v[i]);
				mT.set(0, i, v[i]);
			}		
			Matrix T = mT.times(CovInv).times(m);
			distance = Math.sqrt(T.get(0, 0));
			T = null;
			m = null;
			mT = null;
			return distance;
		}  else
			throw new IllegalArgumentException("Gap between lengths of vectors.");
	}
}
