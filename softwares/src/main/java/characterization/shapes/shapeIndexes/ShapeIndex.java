package characterization.shapes.shapeIndexes;

import measures.Measures2D;
import measures.Measures3D;

/**
 * This Interface is the common interface for every shape index measurement. It allows a shape index algorithm to be
 * computed on a 2D or 3D object.<br>
 */
public interface ShapeIndex
{
    /**
     * Implementations may throw UnsupportedOperationException when the index is not defined in
     * that dimension.
     */
    public double Compute(Measures2D measures);
    public double Compute(Measures3D measures);
    
    /** From the call of Compute(),
     * gives the last computed value by this shape index algorithm.
     * @return the last computed value by this shape index algorithm.
     */
    public double LastValue();
}
