package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using the Ellipse of known surface. The object is converted to a ellipse, and the ratio is computed by dividing
 * the surface of the ellipse determined from the main axes, by the surface of the shape.
 */
public class TiTiEllipseMainAxis implements ShapeIndex
{
    private double Value = -1.0;
    
    @Override
    public double Compute(Measures2D measures)
    {
        measures.MainAxes();
        // An ellipse with axis lengths a and b has area PI*a*b/4. An exact ellipse gives 1.
        Value = (Math.PI * measures.MainAxis01.Length() * measures.SecondAxis02.Length())/(4*measures.getSurface()) ;
        return Value;
    }
    
    @Override
    public double Compute(Measures3D measures)
    {
        measures.MainPlans();
        // An ellipsoid with axis lengths a, b and c has volume PI*a*b*c/6.
        Value = (Math.PI * measures.MainAxis01.Length() * measures.SecondAxis02.Length() * measures.ThirdAxis03.Length())/(6*measures.getVolume()) ;
        return Value;
    }
    
    @Override
    public double LastValue()
    {
        return Value;
    }



}
