package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using a cylinder built on the main axis (length) and the second axis (diameter),
 * compared to the volume of the object.
 */
public class TiTiCylinder implements ShapeIndex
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
        // Unlike the other axis-based indexes, this one calls Basics(26) and not MainPlans()
        // before it reads the axes.
        measures.Basics(26);
        // A cylinder of length L and diameter D has volume PI*L*(D/2)^2. A unit cylinder shape
        // gives 1.
        double calcul = Maths.Power((measures.SecondAxis02.Length()/2), 2) / measures.getVolume();
        Value = Math.PI * measures.MainAxis01.Length() * calcul;
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
