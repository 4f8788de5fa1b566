package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

//==========================================================
/**
*
* Calculates the deficit of isoperimetry
*/
public class IsoPerimeterDeficit implements ShapeIndex 
//==========================================================
{

//------------------------------------------
// Variables
//------------------------------------------

	private double Value = -1.0;

//------------------------------------------
// Constructeurs
//------------------------------------------

	public IsoPerimeterDeficit()
	{ }

//------------------------------------------
// Auxiliaires
//------------------------------------------

	/**
	* Public
	* Calcule le deficit isoperimetrique a partir des mesures 2D
	* @param measures : mesures de la forme
	*/
	public double Compute(Measures2D measures) {

		measures.Basics(true, false);
		// 4 pi S / P squared equals 1 for a perfect circle and drops below 1 for any other shape.
		Value = (4 * Math.PI * measures.getSurface() ) / (Maths.Power((double)measures.getPerimetre(),2));

		return Value;
	}

	/**
	* Public
	* Calcule le deficit isoperimetrique a partir des mesures 3D
	* @param measures : mesures de la forme
	*/
	public double Compute(Measures3D measures) {

		measures.Basics(26);
		// 36 * PI
		Value =(113.09733552923255 * Maths.Power((double)measures.getVolume()/measures.getSurface(),2) ) / measures.getSurface();

		return Value;
	}

	// ---------------------------------------------
	public double LastValue() 
	// ---------------------------------------------
	{
		return Value;
	}


}
