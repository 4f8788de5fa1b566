/*
 * Maps a count read once the convex hull is computed to 1/(1+n): 0 gives 1, 3 gives 0.25, so the
 * score falls toward 0 as the count grows. Value keeps the result for LastValue.
 */
package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using the number of connected component of the inverted shape.
 */
public class TiTiNcce implements ShapeIndex
{
    private double Value = -1.0;

    @Override
    public double Compute(Measures2D measures)
    {
        measures.ConvexHull(true, 1);
        Value = 1.0 / (1.0 + measures.convexhull.getNcce());
        return Value;
    }

    @Override
    public double Compute(Measures3D measures)
    {
        measures.ConvexHull();
        Value = 1.0 / (1.0 + measures.getNbCompConnexeEcart());
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
