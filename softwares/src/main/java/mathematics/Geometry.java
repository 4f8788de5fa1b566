package mathematics;

import mathematics.matriciel.Vector;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointND;

public class Geometry {
    /**
     * Shared and mutable threshold below which |V|^2 counts as zero; changing it affects every
     * caller.
     */
    static public double Epsilon=0.0001;
    
    // Projection orthogonale de P sur la droite passant par X de direction V.
    static public Point Intersection(Point X,Vector V,Point P)
    {
        double a;
        
        a=IntersectionCoef(X,V,P);
        // Works on a copy so the caller's V is not scaled.
        V=V.Clone();
        V.Times(a);
        
        Point M;
        // Builds the result from X's values, so the returned point lies on the line through X.
        M=new PointND(X.get());
        M.Add(V.get());
        
        V=null;
        return M;
    }
    
    // Coefficient a tel que X+a*V soit la projection orthogonale de P : a=V.(P-X)/|V|^2
    static public double IntersectionCoef(Point X,Vector V,Point P)
    {
        // X, P and V must all have the same dimension.
        if(X.Size()!=P.Size() || P.Size()!= V.Dimension()) throw(new IllegalArgumentException("Gap dimensions between parameters."));
        
        
        int Size;
        Size=V.Dimension();
        double num=0;
        double den=0;
        for(int i=0; i<Size  ; i++)
        {
            num= num + (V.get(i)*(P.get(i) - X.get(i)));
            // Example: V=(3,4), P-X=(3,4) gives num=25, den=25, so a=1 and the projection is X+V.
            den= den + Math.pow(V.get(i),2);
            
        }
        
        // This is tested on |V|^2, so a vector with length below 0.01 is rejected as null.
        if( Math.abs(den)<Epsilon )   throw( new ArithmeticException("Denominator equal to zero => Vector V is a vector null.") );
        
        return(num/den);
    }
}
