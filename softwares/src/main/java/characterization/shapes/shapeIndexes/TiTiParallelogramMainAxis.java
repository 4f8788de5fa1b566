package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using the ratio between the object's surface and the surface of the parallelogram determined
 * from the thickness and the longest main axis.
 * @see measures.Measures2D#MainAxes()
 */
public class TiTiParallelogramMainAxis implements ShapeIndex
{
    private double Value = -1.0;
    
    @Override
    public double Compute(Measures2D measures)
    {
        measures.MainAxes();
        // The longer axis is used, together with the thickness measured along that same axis.
        if (measures.MainAxis01.Length() > measures.SecondAxis02.Length())
            Value = measures.getSurface() / (measures.getThicknessPA()*measures.MainAxis01.Length()) ;
        else    Value = measures.getSurface() / (measures.getThicknessSA()*measures.SecondAxis02.Length()) ;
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
