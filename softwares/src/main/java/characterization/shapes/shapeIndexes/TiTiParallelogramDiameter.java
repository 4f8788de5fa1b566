package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using the ratio between the object's surface and the surface of the parallelogram determined
 * from the thickness and the euclidian diameter.
 */
public class TiTiParallelogramDiameter implements ShapeIndex
{
    private double Value = -1.0;

    @Override
    public double Compute(Measures2D measures)
    {
        measures.Basics(true, false);
        // The result is the surface over thickness times the Euclidean diameter.
        Value = measures.getSurface() / (measures.getThicknessD()*measures.eucdiam.Length()) ;
        return Value;
    }
    
    @Override
    public double Compute(Measures3D measures)
    {
        throw new UnsupportedOperationException("Shape index not defined in 3D."); 
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
