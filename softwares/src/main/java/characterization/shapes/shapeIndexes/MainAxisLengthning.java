/*
 * Divides the length of the second axis by that of the main axis, after MainAxes in 2D or
 * MainPlans in 3D has computed both. Lengths of 4 and 8 give 0.5. Value keeps the latest result
 * for LastValue and starts at -1.0.
 */
package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

//==========================================================
/**
 * Computes the lengthning index as the ratio of the second axis
 * length to the main axis length
 */
public class MainAxisLengthning implements ShapeIndex 
//==========================================================
{

//------------------------------------------
// Variables
//------------------------------------------

	private double Value = -1.0;

//------------------------------------------
// Constructeurs
//------------------------------------------

	public MainAxisLengthning() { }

	public double Compute(Measures2D measures) {
	
		// Must run before SecondAxis02 and MainAxis01 are read; a zero main axis length divides by
		// zero.
		measures.MainAxes();
		Value = measures.SecondAxis02.Length() / measures.MainAxis01.Length();

		return Value;
	}

	@Override
	public double Compute(Measures3D measures) {
		
		// In 3D the axes come from MainPlans instead of MainAxes.
		measures.MainPlans();
		Value =  measures.SecondAxis02.Length() / measures.MainAxis01.Length();

		return Value;
	}

	@Override
	public double LastValue() {
		
		return Value;
	}

}
