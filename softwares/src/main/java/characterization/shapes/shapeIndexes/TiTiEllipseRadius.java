package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using the Ellipse of known surface. The object is converted to a ellipse, and the ratio is computed by dividing
 * the surface of the ellipse determined from the euclidian radii, by the surface of the shape.
 */
public class TiTiEllipseRadius implements ShapeIndex
{
    private double Value = -1.0;

    @Override
    public double Compute(Measures2D measures)
    {
        measures.EuclidianRadii();
        // Here the radii are used as semi-axes, so there is no factor of 4.
        Value = (Math.PI * measures.getSmallestRadius() * measures.getLongestRadius())/(measures.getSurface()) ;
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
