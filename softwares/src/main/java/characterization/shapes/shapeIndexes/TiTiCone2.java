package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using a cone built on the main axis and the third axis, compared to the volume of the object.
 */
public class TiTiCone2 implements ShapeIndex
{
    private double Value = -1.0;
    
    @Override
    public double Compute(Measures2D measures)
    {
        throw new UnsupportedOperationException("Shape index not defined in 2D.");
    }
    
    @Override
    public double Compute(Measures3D measures)
    {
        measures.MainPlans();
        // K = PI*2^(2/3)/12, about 0.416, the same as in TiTiCone, with the third axis used in
        // place of the second.
        double K = Math.PI*Maths.Power((Math.pow(2, 1.0/3.0)), 2) / 12.0;
        Value = K*measures.MainAxis01.Length()*Maths.Power(measures.ThirdAxis03.Length(), 2) / measures.getVolume();
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
