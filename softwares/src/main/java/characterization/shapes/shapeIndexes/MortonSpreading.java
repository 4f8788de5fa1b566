/*
 * Rates how much a shape fills the disk (2D) or the sphere or ellipsoid (3D) built on its
 * principal axes, by dividing its area or volume by that figure's. Each Compute caches its result
 * in Value, which LastValue returns; Value is -1 before any call.
 */
package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Morton spreading shape index.
 */
public class MortonSpreading implements ShapeIndex
{
    private double    Value          = -1.0;
    /** In 3D, choose if the denominator uses only the main axis length or the lengths of the three main axes. */
    public  boolean   UseOnlyMainAxis= true;

    @Override
    public double Compute(Measures2D measures)
    {
        measures.MainAxes();
        
        // Divides by the disk on the longer axis, so a disk of diameter 10 (surface about 78.5)
        // gives 4*78.5/(π*100) ≈ 1.
        if (measures.MainAxis01.Length() > measures.SecondAxis02.Length())
        {
            Value = (4*measures.getSurface()) / (Math.PI * Maths.Power(measures.MainAxis01.Length(), 2));
        }
        else
        {
            Value = (4*measures.getSurface()) / (Math.PI * Maths.Power(measures.SecondAxis02.Length(), 2));
        }

        return Value;
    }

    @Override
    public double Compute(Measures3D measures)
    {
        measures.MainPlans();
        if (UseOnlyMainAxis)
            Value = 6 * measures.getVolume() / (Math.PI * Maths.Power(measures.MainAxis01.Length(), 3));
        else    Value = 6 * measures.getVolume() / (Math.PI * measures.MainAxis01.Length() * measures.SecondAxis02.Length() * measures.ThirdAxis03.Length());
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
