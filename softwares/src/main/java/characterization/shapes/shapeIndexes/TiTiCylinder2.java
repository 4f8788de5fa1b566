package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using a cylinder built on the main axis (length) and the third axis (diameter),
 * compared to the volume of the object.
 */
public class TiTiCylinder2 implements ShapeIndex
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
        // This is the same cylinder formula as TiTiCylinder, with the third axis as diameter.
        double calcul = (Math.pow(measures.ThirdAxis03.Length()/2, 2) / measures.getVolume());
        Value = Math.PI * measures.MainAxis01.Length() * calcul;
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
