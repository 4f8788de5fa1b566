package characterization.shapes.shapeIndexes;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.Measures2D;
import measures.Measures3D;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Shape index measuring the curvature of the object.
 * A geodesic diameter is searched, and the Euclidean distance between its two ends is divided by its length;
 * the index is 1 minus this ratio. 0 represent a straight line.
 */
public class TiTiCurvature implements ShapeIndex
{
    private double Value = -1.0;
    private StructuringElement  se  = new StructuringElement(new Object[]{3, StructuringElement.MONTANARI});
    private StructuringElement3D se3 = new StructuringElement3D(new Object[]{3, StructuringElement3D.MONTANARI});
    private Metric		 dist= new Euclidian();

    @Override
    public double Compute(Measures2D measures)
    {
        measures.GeodesicDiameter(se, false);
        // The ends are the first and last minima of the path, at index 0 and at
        // getMinimumSize()-1. A straight path gives 1-1 = 0, and a bent path gives a value closer
        // to 1.
        Value = 1 - (dist.Distance(measures.geodiam.getIemeMinimum(0), measures.geodiam.getIemeMinimum(measures.geodiam.getMinimumSize()-1)) 
                                    / measures.geodiam.getLength());
        return Value;
    }
    
    @Override
    public double Compute(Measures3D measures)
    {
        // The 3D diameter length comes from getLongueur(), while the 2D one comes from
        // getLength().
        measures.GeodesicDiameter(se3, true, false);
        Value = 1 - (dist.Distance(measures.geodesicdiameter.getIemeMinimum(0), measures.geodesicdiameter.getIemeMinimum(measures.geodesicdiameter.getMinimumSize()-1)) 
                                    / measures.geodesicdiameter.getLongueur());
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
