/*
 * Divides the ThicknessD measure by the length of the Euclidean diameter for 2D masks; the 3D
 * version throws UnsupportedOperationException on every call.
 */
package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Computes the euclidian diameter lengthning indicator of linearity. 
 */
public class DiameterLengthning implements ShapeIndex
{	

	private double Value = -1.0;

	@Override
	public double Compute(Measures2D measures)
	{	
		// Must run before eucdiam and ThicknessD are read.
		measures.EuclidianDiameter();
		Value = measures.getThicknessD() / measures.eucdiam.Length();

		return Value;	
	}

	//TODO
	@Override
	public double Compute(Measures3D measures) {
		
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	@Override
	public double LastValue() {
		
		return Value;
	}
	
}
