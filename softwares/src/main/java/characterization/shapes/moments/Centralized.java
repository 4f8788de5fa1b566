/*
 * Computes the central moments of a binary shape up to a chosen order, taking each pixel's offset
 * from a centroid, and derives scale-normalized moments from them. Either pass the centroid
 * directly or let BasicMeasures supply it. Each call stores the order and allocates new Mu and Nu
 * tables, which the getters then expose.
 */
package characterization.shapes.moments;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import mathematics.primitives.pointsTiTi.Coordinate;

import measures.BasicMeasures;

// ===============================================================================
//
// public class Centralized
//
// ===============================================================================
public class Centralized
{
    // ----------------------------------------------------------------------------------
    //
    // MEMBERS
    //
    // ----------------------------------------------------------------------------------
    protected double[][] Mu    = null;                                      // Moments d'ordre n,m
    /**
     * Mu scaled by a power of the pixel count: Nu[0][0] is 1 and entries with p+q of 2 or more use
     * the exponent 1+(p+q)/2.
     */
    protected double[][] Nu    = null;                                      // Moments Invariants d'ordre n,m
    /**
     * Stays -1 until the first Compute.
     */
    protected int        Order = -1;

    // ----------------------------------------------------------------------------------
    //
    // ACTION methods
    //
    // ----------------------------------------------------------------------------------
    public void Compute(BufferedImage image, int Order)
    {
        BasicMeasures bbcps = new BasicMeasures();
        bbcps.Compute(image,true);      
        // The centroid that BasicMeasures computes on the same image becomes the reference point
        // for every moment.
        Compute(image,bbcps.Centroid,Order);
        bbcps = null;
    }
    
    public void Compute(BufferedImage image, Coordinate Barycentre, int Order)
    {
        // Only band 0 is read and any non-zero sample counts as shape, so only TYPE_BYTE_BINARY
        // images are accepted.
        if(image.getType() != BufferedImage.TYPE_BYTE_BINARY)throw new IllegalArgumentException("Only binary image supported (shape index).");
        if(Order<0)throw new Error("Order < 0");

        final double  Bx = Barycentre.X;
        final double  By = Barycentre.Y;
        this.Order = Order;

        //------ Initialisation tableau et buffer
        this.Mu = null;
        this.Nu = null;
        // Both tables are new on each call, so arrays returned by earlier getMu or getNu calls
        // keep their old values.
        this.Mu = new double[Order+1][Order+1];
        this.Nu = new double[Order+1][Order+1];
        WritableRaster wr = image.getRaster();
                
        //------ Calculs
        //---- Init tableau  Mu
        for(int p=0; p<=Order; p++)
            for(int q=0; q<=Order;q++)
                this.Nu[p][q] = this.Mu[p][q] = 0;
        //---- Calcul moments
        for(int y=0; y<image.getHeight(); y++)
            for(int x=0; x<image.getWidth(); x++)
                if(wr.getSample(x,y,0)>0)
                {
                    // Math.pow(v,0) is 1 even for v equal to 0, so Mu[0][0] is the foreground
                    // pixel count, and Mu[1][0] and Mu[0][1] sum offsets from the centroid.
                    for(int p=0;p<=Order;p++)
                        for(int q=0;q<=Order;q++)
                            this.Mu[p][q]+=Math.pow(x-Bx,p)*Math.pow(y-By,q);
                }
        //---- Calcul Invariants
        for(int p=0; p<=Order; p++)
            for(int q=0; q<=Order;q++)
                if ((p + q) >= 2)
                    this.Nu[p][q] = this.Mu[p][q] / Math.pow(this.Mu[0][0],1.0 + (p+q)/2.0);
                else
                    this.Nu[p][q] = this.Mu[p][q] / this.Mu[0][0];
         //------ Liberations memoires
        wr = null;
     }

    // ----------------------------------------------------------------------------------
    //
    // FEATURES methods
    //
    // ----------------------------------------------------------------------------------
    public double[][] getMu()    { return Mu;    }

    /**
     * Nu[1][1] is Mu[1][1]/Mu[0][0]^2 and Nu[2][1] is Mu[2][1]/Mu[0][0]^2.5. With no foreground
     * pixel, Mu[0][0] is 0 and every entry is NaN (0/0).
     */
    public double[][] getNu()    { return Nu;    }

    /**
     * The order from the last Compute, or -1 before any call.
     */
    public int getOrder(){return Order;}
}
