package characterization.shapes.fourier;

import java.util.List;

import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

/**
 * Computes normalized elliptic Fourier coefficients of a closed contour; results are kept in
 * Descriptors and read back through the accessors below.
 */
public class EllipticFourierDescriptors
{	
	// ----------------------------------------------------------------------------------
	//
	// MEMBERS
	//
	// ----------------------------------------------------------------------------------
	protected class EFD 												
	{
		public double a = 0; public double b = 0;
		public double c = 0; public double d = 0;
	}
	
	/**
	 * Stays null until Compute runs, so the accessors throw NullPointerException before the first
	 * call.
	 */
	protected EFD[] Descriptors = null;
	
	// ----------------------------------------------------------------------------------
	//
	//   Constructors
	//
	// ----------------------------------------------------------------------------------
	public EllipticFourierDescriptors()
	{
		System.err.println("Classe non certifiee.");
	}

	// ----------------------------------------------------------------------------------
	//
	//   Correct Chain Methods
	//
	// ----------------------------------------------------------------------------------
	/**
	 * Calcul des descripteurs de Fourier elliptique d'un contour
	 * (chaine de points sans croisements) (composantes des points obligatoirement disjointes).
	 * 
	 * @param Liste contour contenant les points
	 * @param Centroid centroide du contour
	 * @param distance metrique
	 */
	public void Compute(List<PointI> Liste, Point Centroid, Metric distance, int nbDescriptors)
	{
		// ======================================== init. locales
		int Size = Liste.size();
		// All per-segment arrays hold Size entries; segment m goes from point m to point m+1, and
		// the last one closes the contour back to point 0.
		double [] dx      = new double[Size];	double [] dy      = new double[Size];
		double [] dt      = new double[Size];	double [] t       = new double[Size];
		double [] phi     = new double[Size];
		
		double [] a       = new double[nbDescriptors];	double [] b       = new double[nbDescriptors];
		double [] c       = new double[nbDescriptors];	double [] d       = new double[nbDescriptors];
		double [] a1      = new double[nbDescriptors];	double [] b1      = new double[nbDescriptors];
		double [] c1      = new double[nbDescriptors];	double [] d1      = new double[nbDescriptors];

		double E, Theta, Phi, T;
		int m,n;
		
		
		// ======================================== etape 1, calculs position entre chaque point
		for(m=0; m < Size - 1; m++)
		{
			dx[m] = Liste.get(m+1).getX() - Liste.get(m).getX();
			dy[m] = Liste.get(m+1).getY() - Liste.get(m).getY();
			dt[m] = Math.sqrt(Math.pow(dx[m],2) + Math.pow(dy[m],2));
		}
		// Closing segment from the last point back to the first; an empty list fails here with an
		// index of -1.
		dx[Size-1] = Liste.get(0).getX() - Liste.get(Size-1).getX();
		dy[Size-1] = Liste.get(0).getY() - Liste.get(Size-1).getY();
		// Two consecutive equal points give dt of zero, and the later dx/dt and dy/dt become NaN.
		dt[Size-1] = Math.sqrt(Math.pow(dx[Size-1],2) + Math.pow(dy[Size-1],2));
			
		// ======================================== etape 2, calcul periode de la fonction(supposee) periodique
		t[0] = dt[0];
		// t is cumulative arc length, so T, the last value, is the full perimeter; with points
		// (0,0),(1,0),(1,1),(0,1), T is 4.
		for(m=1; m < Size; m++)
			t[m] = t[m-1] + dt[m];
		T = t[Size-1];
		
		// ======================================== etape 3, calcul des Phi
		for(m=0; m < Size; m++)
			phi[m] = 2*Math.PI*t[m]/T;
		
		// ======================================== etape 4, calcul des coefficients de fourier a, b, c et d.
		Descriptors  =null;
		// Entry 0 is never allocated, so only indices 1 to nbDescriptors-1 carry values and the
		// accessors reject index 0.
		Descriptors  = new EFD[nbDescriptors];
		for(m=1; m < nbDescriptors; m++)
			Descriptors[m] = new EFD();
		
		// Each pass over m starts from the zero-filled array, so every coefficient is summed only
		// once.
		for(n=1; n < nbDescriptors; n++)
		{
			// Segment 0 starts at arc length 0, so its starting phase is 0.
			for(m=0; m < Size; m++)
			{
				double p1 = n*phi[m], p0 = (m==0) ? 0 : n*phi[m-1];
				a[n] = a[n] + (dx[m]/dt[m])*(Math.cos(p1) - Math.cos(p0));
				b[n] = b[n] + (dx[m]/dt[m])*(Math.sin(p1) - Math.sin(p0));
				c[n] = c[n] + (dy[m]/dt[m])*(Math.cos(p1) - Math.cos(p0));
				d[n] = d[n] + (dy[m]/dt[m])*(Math.sin(p1) - Math.sin(p0));
			}
			// Scales every sum by T / (2 n^2 pi^2), using the harmonic n.
			a[n] = a[n] * T/(2*Math.pow(n,2)*Math.pow(Math.PI,2));
			b[n] = b[n] * T/(2*Math.pow(n,2)*Math.pow(Math.PI,2));
			c[n] = c[n] * T/(2*Math.pow(n,2)*Math.pow(Math.PI,2));
			d[n] = d[n] * T/(2*Math.pow(n,2)*Math.pow(Math.PI,2));
		}
		
		// ======================================== etape 5, calcul Theta
		Theta = 0.5*Math.atan( 2*(a[1]*b[1]+c[1]*d[1])/(a[1]*a[1] - b[1]*b[1] + c[1]*c[1] - d[1]*d[1]) );
		// Rotates each harmonic by n*Theta so that the start point does not matter; harmonic 0 is
		// left at zero.
		for(n=1; n < nbDescriptors; n++)
		{
			a1[n] =  a[n]*Math.cos(n*Theta) + b[n]*Math.sin(n*Theta);
			b1[n] = -a[n]*Math.sin(n*Theta) + b[n]*Math.cos(n*Theta);
			c1[n] =  c[n]*Math.cos(n*Theta) + d[n]*Math.sin(n*Theta);
			d1[n] = -c[n]*Math.sin(n*Theta) + d[n]*Math.cos(n*Theta);
		}
		
		// ======================================== etape 6, calcul Phi
		Phi = Math.atan(c1[1]/a1[1]);
		// Rotates by Phi, taken from harmonic 1, to remove the orientation of the contour.
		for(n=1; n < nbDescriptors; n++)
		{
			Descriptors[n].a =  a1[n] * Math.cos(Phi) + c1[n] * Math.sin(Phi);
			Descriptors[n].b =  b1[n] * Math.cos(Phi) + d1[n] * Math.sin(Phi);
			Descriptors[n].c = -a1[n] * Math.sin(Phi) + c1[n] * Math.cos(Phi);
			Descriptors[n].d = -b1[n] * Math.sin(Phi) + d1[n] * Math.cos(Phi);
		}
		
		// ======================================== etape 7, calcul E
		E = Descriptors[1].a;
		for(n=1; n < nbDescriptors; n++)
		{
			Descriptors[n].a = Descriptors[n].a/E;
			Descriptors[n].b = Descriptors[n].b/E;
			Descriptors[n].c = Descriptors[n].c/E;
			Descriptors[n].d = Descriptors[n].d/E;
		}
		
		// ======================================== etape 8, clean !
		d1 = null;c1 = null;b1 = null;a1 = null;
		d  = null;c  = null;b  = null;a  = null;
		phi= null;t  = null;dt = null;dy = null;dx = null;
	}
	
	// ----------------------------------------------------------------------------------
	//
	// FEATURES methods
	//
	// ----------------------------------------------------------------------------------
	public EFD Descriptors(int index)
	{
		if(index<1 || index>=Descriptors.length)throw new IllegalArgumentException("bad index value: "+index+" (nbDescriptors="+Descriptors.length+").");
		return Descriptors[index];
	}
	
	public double Descriptor(int index, char d)
	{
		if(index<1 || index>=Descriptors.length)throw new IllegalArgumentException("bad index value: "+index+" (nbDescriptors="+Descriptors.length+").");
		switch(d)
		{
			case 'a':return Descriptors[index].a;
			case 'b':return Descriptors[index].b;
			case 'c':return Descriptors[index].c;
			case 'd':return Descriptors[index].d;
			default:
				throw new IllegalArgumentException("Coefficient required not existed (a, b, c or d");
		}
	}
}
