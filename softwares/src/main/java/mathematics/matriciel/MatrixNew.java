package mathematics.matriciel;

import Jama.Matrix;

/**
 * The <b>MatrixNew</b> class implements additional matrix objects.
 */
public class MatrixNew {
	
	/**
	 * Principal rotation matrix. 
	 * @param dimension 2 or 3.
	 * @param alpha Angle in radians.
	 * @param axis X, Y or Z.
	 * @return A rotation matrix.
	 */
	public static Matrix Rotation(int dimension, double alpha, String axis)
	{
		// Entries not set below stay 0.
		Matrix mat = new Matrix(dimension, dimension, 0.);
		double[][] array = mat.getArray();
		
		double cos = Math.cos(alpha);
		double sin = Math.sin(alpha);
		
		 switch(dimension)
		  {
		   case 2:
			array[0][0] = array[1][1] = cos;
			// Sign convention: +sin above the diagonal, -sin below. The axis argument is ignored
			// in 2D.
			array[0][1] = sin;
			array[1][0] = -sin;
			
			array = null;
			break;

		   case 3:
			switch(axis)
			 {
			  case "X":
				array[0][0] = 1;
				array[1][1] = array[2][2] = cos;
				array[1][2] = sin;
				array[2][1] = -sin;
				array = null;
				return mat;

			  case "Y":
				array[1][1] = 1;
				array[0][0] = array[2][2] = cos;
				// For Y, the -sin entry is at (0,2), following the same cyclic convention as X and Z.
				array[0][2] = -sin;
				array[2][0] = sin;
				array = null;
				return mat;
				
			  case "Z":
				array[2][2] = 1;
				array[0][0] = array[1][1] = cos;
				array[0][1] = sin;
				array[1][0] = -sin;
				array = null;
				return mat;
				
			  default:
				throw new IllegalArgumentException("Unknown axis: "+axis);
			}

		   default:
			throw new IllegalArgumentException("Dimensions not supported.");
		  }

		  array = null;
		  
		  return mat;
	}
}
