package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/** 
 * Radius lengthening.<br>
 * Ratio between the radius of the maximal disk (sphere in 3D) and the radius of the minimal one,
 * both obtained from the distance map of the shape.
 */
public class RadiusLengthning implements ShapeIndex
{
    private double   Value = -1.0;
    /**
     * The same element is reused for every call, so every 2D object is measured with one
     * neighbourhood.
     */
    private StructuringElement  se  = new StructuringElement(new Object[]{3, StructuringElement.MONTANARI});
    private StructuringElement3D se3 = new StructuringElement3D(new Object[]{3, StructuringElement3D.MONTANARI});
    
    @Override
    public double Compute(Measures2D measures)
    {
        measures.DistanceMapAndDiskMax(se);
        // Both radii come from the distance map built on the line above. A DiskMin radius of 0
        // gives Infinity or NaN, with no exception.
        Value = measures.DiskMax.getRadius() / measures.DiskMin.getRadius();
        return Value;
    }

    @Override
    public double Compute(Measures3D measures)
    {
        measures.DistanceMapAndSphereMax(se3);
        Value = measures.MaxSphere.getRadius() / measures.MinSphere.getRadius();
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
