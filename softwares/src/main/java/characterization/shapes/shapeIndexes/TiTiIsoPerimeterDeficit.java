package characterization.shapes.shapeIndexes;

import mathematics.Maths;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Titi Isoperimeter Deficit. The object is converted into a circle, and the surface of both object are compared.
 */
public class TiTiIsoPerimeterDeficit implements ShapeIndex
{
    private double Value = -1.0;

    @Override
    public double Compute(Measures2D measures)
    {
        measures.Basics(true, false);
        // 4*PI*S/P^2 is 1 for a disk. The perimeter is scaled by 0.79 before it is squared.
        Value = (4*Math.PI*measures.getSurface()) / (Math.pow(0.79*measures.getPerimetre(), 2));
        return Value;
    }
    
    @Override
    public double Compute(Measures3D measures)
    {
        measures.Basics(26);
        measures.EuclidianRadius();
        // Empirical correction term applied to the surface
        double erreur = (-6.290395 * Maths.Power(measures.getLongestRadius(), 2) + 26.703161 * measures.getSmallestRadius() + 1.984385); 
		double calcul = measures.getVolume() / (measures.getSurface() + erreur);
		Value = (36*Math.PI)* calcul * calcul / ( (measures.getSurface() + erreur) ); 
        return Value;
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



	

}
