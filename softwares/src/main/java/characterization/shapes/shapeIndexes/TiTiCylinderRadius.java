package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using a cylinder built from the smallest and the longest Euclidean radii,
 * compared to the volume of the object.
 */
public class TiTiCylinderRadius implements ShapeIndex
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
        measures.EuclidianRadius();
        double Rmin2 = Maths.Power(measures.getSmallestRadius(), 2);
        double Rmax2 = Maths.Power(measures.getLongestRadius(), 2);
        // When the longest radius equals the smallest, the square root is 0 and so is the result.
        double Sqrt = Math.sqrt(Rmax2 - Rmin2);
        // 2*PI*Rmin^2*sqrt(Rmax^2-Rmin^2) over the volume.
        Value = ( (2*Math.PI*Rmin2)/measures.getVolume() ) * Sqrt;
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
