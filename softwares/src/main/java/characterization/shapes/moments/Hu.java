package characterization.shapes.moments;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

import mathematics.primitives.pointsTiTi.Coordinate;

import measures.BasicMeasures;

/**
 * Shape description: Moments de Hu
 */
// ===============================================================================
//
// public class Hu
//
// ===============================================================================
public class Hu
{
    // ----------------------------------------------------------------------------------
    //
    // MEMBERS
    //
    // ----------------------------------------------------------------------------------
    protected int Order = 3;                             // Hu sont des invariants d'ordre 3
    /**
     * The 4x4 size comes from Order at field initialization, and each Compute reuses the table and
     * resets it to zero first.
     */
    protected double[][] Mu = new double[Order+1][Order+1];        // Moments d'ordre n,m
    protected double[][] Nu = new double[Order+1][Order+1];        // Moments Invariants d'ordre n,m
    /**
     * Index 0 is set to 0 and never written out, so I[k] holds the k-th invariant for k from 1 to
     * 7.
     */
    protected double  I[] = new double[8];	   // Moments invariants 

	// ----------------------------------------------------------------------------------
	//
	// ACTION methods
	//
	// ----------------------------------------------------------------------------------
	public void Compute(BufferedImage image)
	{
		BasicMeasures bbcps = new BasicMeasures();
		bbcps.Compute(image,true); 
		// The centroid from BasicMeasures on the same image is the origin for every central
		// moment.
		Compute(image,bbcps.Centroid);
		bbcps = null;
	}

	public void Compute(BufferedImage image, Coordinate Barycentre)
	{
		// Only band 0 is read and any non-zero sample is shape, so other image types are rejected.
		if(image.getType() != BufferedImage.TYPE_BYTE_BINARY)throw new IllegalArgumentException("Only binary image supported (shape index).");

		final double  Bx = Barycentre.X;
		final double  By = Barycentre.Y;

		//------ Initialisation tableau et buffer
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
					// Math.pow(v,0) is 1, so Mu[0][0] accumulates the foreground pixel count used
					// for normalization.
					for(int p=0;p<=Order;p++)
						for(int q=0;q<=Order;q++)
							this.Mu[p][q]+=Math.pow(x-Bx,p)*Math.pow(y-By,q);
				}
		//---- Calcul Invariants
		for(int p=0; p<=Order; p++)
			for(int q=0; q<=Order;q++)
				if (((p + q)>= 2))
					this.Nu[p][q] = this.Mu[p][q] / Math.pow(this.Mu[0][0],(p + q)/2.0+1);

		//------ Liberations memoires
		wr = null;

		// Nu entries with p+q below 2 stay at 0 from the reset loop. The others are Mu divided by
		// Mu[0][0]^((p+q)/2+1), so the power is 2 for second order and 2.5 for third order. An
		// empty shape makes Mu[0][0] zero and the invariants NaN.
		this.I[0] = 0.0;
         // I1 = eta20 + eta02
		this.I[1] = this.Nu[0][2] + this.Nu[2][0];
         // I2 = (eta20 - eta02)^2 + 4*eta11^2
		this.I[2] = Math.pow(this.Nu[0][2] - this.Nu[2][0],2) + 4*this.Nu[1][1]*this.Nu[1][1];
         // I3 = (eta30 - 3*eta12)^2 + (3*eta21 - eta03)^2
		this.I[3] = Math.pow(this.Nu[3][0] - 3*this.Nu[1][2],2) + Math.pow(3*this.Nu[2][1] - this.Nu[0][3],2);
         // I4 = (eta30 + eta12)^2 + (eta21 + eta03)^2
		this.I[4] = Math.pow(this.Nu[3][0] + this.Nu[1][2],2) + Math.pow(this.Nu[2][1] + this.Nu[0][3],2);
         // I5 = (eta30-3*eta12)*(eta30+eta12)*[(eta30+eta12)^2-3*(eta21+eta03)^2]+
         //      (3*eta21-eta03)*(eta21+eta03)*[3*(eta30+eta12)^2-(eta21+eta03)^2]
		this.I[5] = (this.Nu[3][0] - 3*this.Nu[1][2])*(this.Nu[3][0] + this.Nu[1][2])*(Math.pow(this.Nu[3][0] + this.Nu[1][2],2) - 3*Math.pow(this.Nu[2][1] + this.Nu[0][3],2)) +
                     (3*this.Nu[2][1] - this.Nu[0][3])*(this.Nu[2][1] + this.Nu[0][3])*(3*Math.pow(this.Nu[3][0] + this.Nu[1][2],2) - Math.pow(this.Nu[2][1] + this.Nu[0][3],2));
         // I6 = (eta20-eta02)*[(eta30+eta12)^2 - (eta21+eta03)^2]+4*eta11*(eta30+eta12)*(eta21+eta03)
		this.I[6] = (this.Nu[2][0] - this.Nu[0][2])*(Math.pow(this.Nu[3][0] + this.Nu[1][2],2) - Math.pow(this.Nu[2][1] + this.Nu[0][3],2)) + 4*this.Nu[1][1]*(this.Nu[3][0] + this.Nu[1][2])*(this.Nu[2][1] + this.Nu[0][3]);
	 // I7 = (3*eta21-eta03)*(eta30+eta12)*[(eta30+eta12)^2-3*(eta21+eta03)^2]-
         //      (eta30-3*eta12)*(eta21+eta03)*[3*(eta30+eta12)^2-(eta21+eta03)^2]
		this.I[7] = (3*this.Nu[2][1] - this.Nu[0][3])*(this.Nu[3][0] + this.Nu[1][2])*(Math.pow(this.Nu[3][0] + this.Nu[1][2],2) - 3*Math.pow(this.Nu[2][1] + this.Nu[0][3],2)) -
                     (this.Nu[3][0] - 3*this.Nu[1][2])*(this.Nu[2][1] + this.Nu[0][3])*(3*Math.pow(this.Nu[3][0] + this.Nu[1][2],2) - Math.pow(this.Nu[2][1] + this.Nu[0][3],2));
      
	}

	// ----------------------------------------------------------------------------------
	//
	// FEATURES methods
	//
	// ----------------------------------------------------------------------------------
	public double getIx(int x)        { return I[x];    }

	/**
	 * Returns the internal array itself, so the next Compute changes what the caller holds.
	 */
	public double[] getI()            { return I;       }

	/**
	 * Always 3, the highest moment order the invariant formulas read.
	 */
	public int      getOrder()        { return Order;   }
	
	// ----------------------------------------------------------------------------------
	//
	// MISCELLANEOUS methods
	//
	// ----------------------------------------------------------------------------------
	public void DisplayLast()
	{
		// Prints I[1]..I[7] separated by spaces.
		System.out.println(this.toString());
	}
    public void DisplayLast(String Separator)
    {
        // Same as DisplayLast, but uses the given separator.
        System.out.println(this.toString(Separator));
    }

    public void appendTo(Appendable out)
    {
        // The default separator is a single space.
        appendTo(out, " ");
    }

    public void appendTo(Appendable out, String Separator)
    {
        try
        {
            // Each invariant is followed by the separator, including the last one, and I[0] is
            // skipped.
            for(int i=1; i<8; i++)
                out.append(String.valueOf(I[i])).append(Separator);
        }
        catch (IOException e)
        {
            // An IOException from the target is printed and rethrown as an Error; StringBuilder
            // targets never raise one.
            e.printStackTrace();
            throw new Error("Exception levee.");
        }
    }
    
    @Override
    public String toString()
    {
        return this.toString(" ");
    }

    public String toString(String Separator)
    {
        // 1013 is only the initial capacity, and the builder grows as needed.
        StringBuilder sb = new StringBuilder(1013);
        this.appendTo(sb, Separator);
        return sb.toString();
    }

}
