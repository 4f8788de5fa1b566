package characterization.shapes.fourier;

import java.awt.image.BufferedImage;
import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;

import measures.BasicMeasures;

/**
 * Centroid-distance Fourier descriptors: the contour becomes a signature of distances to the
 * centroid, and the normalized DFT magnitudes are used as features.
 */
public class FourierDescriptors
{	
	// ----------------------------------------------------------------------------------
	//
	// MEMBERS
	//
	// ----------------------------------------------------------------------------------
	protected class FD 												// contient les descripteurs du contour
	{
		public double Re = 0.0;										// Reelle
		public double Im = 0.0;										// Imaginaire
		public double R  = 0.0;										// Module normalise
	}
	
	protected double[] S = null;									// distances du centroide aux points du contour
	protected FD[] Descriptors = null;
	/**
	 * The value stays at or below zero until the list-based Compute replaces it with half the
	 * number of contour points.
	 */
	private int nbDescriptors = -1;									// Nombre de descripteurs, deduit du contour si <= 0.
	private String[] FeaturesNames = null;
	
	// ----------------------------------------------------------------------------------
	//
	//   Constructors
	//
	// ----------------------------------------------------------------------------------
	public FourierDescriptors(int nbDescriptors)
	{
		this.nbDescriptors = nbDescriptors;
		if(nbDescriptors<=0)return;
		// Names are only zero-padded when there are fewer than 10 descriptors, so index 5 is named
		// Fourier_05.
		FeaturesNames = new String[nbDescriptors];
		for(int i=0;i<nbDescriptors;i++)
			FeaturesNames[i] = (nbDescriptors<10)?("Fourier_0"+i):("Fourier_" + i);
	}

	
	// ----------------------------------------------------------------------------------
	//
	//   Correct Main Compute Methods
	//
	// ----------------------------------------------------------------------------------
	/**
	 * Calcul des descripteurs de fourier d'un contour apres avoir retire tous les points a 
	 * une distance inferieure a la distance choisie.
	 * 
	 * Modifie la liste de points.
	 * 
	 * @param source
	 */
	public void Compute(BufferedImage source, Metric distance, double DistanceMin)
	{
		BasicMeasures Bbcps = new BasicMeasures();
		Bbcps.Compute(source, true);
		Bbcps.ComputeClockWiseBoundary();
		
		// Points are removed from this list, which changes the list returned by ClockWiseBoundary.
		List<Coordinates> Liste = Bbcps.ClockWiseBoundary.Points();
		for(int i=0; i<Liste.size(); i++)
		{
			double dist = 0.0;
			// Points that follow point i are merged into it until their total distance from i
			// reaches DistanceMin, so the spacing becomes about DistanceMin.
			while(i+1<Liste.size() && dist<DistanceMin)
			{
				dist+=distance.Distance(Liste.get(i),Liste.get(i+1));
				if(dist<DistanceMin)
					Liste.remove(i+1);
			}
		}
		// The metric argument only controls the thinning; distances to the centroid are always
		// Euclidean.
		Compute(Liste, Bbcps.Centroid, new Euclidian());
		Bbcps =null;
		Liste =null;
	}

	// ----------------------------------------------------------------------------------
	//
	//   Correct Main Compute Methods
	//
	// ----------------------------------------------------------------------------------
	/**
	 * Calcul les n descripteurs de fourier d'un contour. La distance n'est prise en compte que pour approximer la courbe par une courbe discrete.
	 * 
	 * @param source
	 */
	public void Compute(BufferedImage source, Metric distance)
	{
		// verification nbDescriptors
		if(nbDescriptors<=0)throw new IllegalArgumentException("Illegal number of descriptors:"+nbDescriptors);
		// The target is about 2*nbDesc points left after thinning, enough for nbDesc frequencies.
		final int nbDesc = nbDescriptors;

		// calcul du boudary suivant l'aiguille d'une montre
		BasicMeasures Bbcps = new BasicMeasures();
		Bbcps.Compute(source, true);
		Bbcps.ComputeClockWiseBoundary();
		List<Coordinates> Liste = Bbcps.ClockWiseBoundary.Points();

		// determination du DistanceMin (de maniere a avoir 2*nbDescriptor points)
		double dist  = 0;
		int i;
		for(i = 0; i < Liste.size()-1; i++)
			dist += distance.Distance(Liste.get(i),Liste.get(i+1));
		// Truncated to an integer: for a perimeter of 100 and 8 descriptors this is (int)6.25 = 6.
		// When the perimeter is shorter than 2*nbDesc the value is 0 and nothing is removed.
		final double DistanceMin = (int)(dist/(2*nbDesc));

		// epuration de liste
		for(i=0; i<Liste.size(); i++)
		{
			dist = 0.0;
			while(i+1<Liste.size() && dist<DistanceMin)
			{
				dist+=distance.Distance(Liste.get(i),Liste.get(i+1));
				if(dist<DistanceMin)
					Liste.remove(i+1);
			}
		}
		
		// execution
		Compute(Liste, Bbcps.Centroid, new Euclidian());
		Bbcps =null;
		// Clears a list that BasicMeasures returned, so any later use of that boundary sees it
		// empty.
		Liste.clear();
		Liste =null;
	}
	
	// ----------------------------------------------------------------------------------
	//
	//   Correct Chain Methods
	//
	// ----------------------------------------------------------------------------------
	/**
	 * Calcul des descripteurs de fourier d'un contour
	 * (chaine de points sans croisements) (composantes des points obligatoirement disjointes).
	 * 
	 * @param Liste contour contenant les points
	 * @param Centroid centroide du contour
	 * @param distance metrique
	 */
	public void Compute(List<Coordinates> Liste, Coordinate Centroid, Metric distance)
	{
		double max = 0;
		final int Size = Liste.size();
		final int nbDesc;
		// When no count was set, half the point count is used, since frequencies above Size/2
		// repeat the lower ones.
		if(nbDescriptors<=0)nbDesc=nbDescriptors=Liste.size()/2;else nbDesc=nbDescriptors;
		
		// Initialisations
		S = null;
		// S keeps the signature after the call; with an empty list, max stays 0 and Size is 0.
		S = new double[Size];
		
		Descriptors = null;
		Descriptors = new FD[nbDesc];
		
		int n;
		for(n=0; n < nbDesc; n++)
			Descriptors[n] = new FD();
	
		//**********************************************************************************************
		//
		//  STAGE 1 : Transformation du contour en description S
		//
		//**********************************************************************************************
		// Calcul de la description (distances du centroide aux points du contour)
		for(n=0; n < Size; n++)
		{
			S[n] = distance.Distance(Liste.get(n), Centroid);
			if(max < S[n]) max = S[n];
		}

		//Normalisation de la description
		for(n=0; n < Size; n++)
			S[n] = S[n] / max;
		
		
		//**********************************************************************************************
		//
		//  STAGE 2 : Calcul des coefficients de Fourier (et normalisation)
		//
		//**********************************************************************************************
		// Calcul des coefficients Re,Im,R
		for(n=0; n < nbDesc; n++)
		{
			// Direct O(Size*nbDesc) DFT; Re and Im grow by accumulation, so they must start at 0
			// in freshly created FD objects.
			for(int t=0; t < Size; t++)
			{
				Descriptors[n].Re += S[t] * Math.cos(2*Math.PI*n*t/Size);
				Descriptors[n].Im -= S[t] * Math.sin(2*Math.PI*n*t/Size);
			}
			Descriptors[n].Re = Descriptors[n].Re/(double)Size;
			Descriptors[n].Im = Descriptors[n].Im/(double)Size;
			Descriptors[n].R = Math.sqrt(Math.pow(Descriptors[n].Re,2)+Math.pow(Descriptors[n].Im,2));
		}

		// Normalisation des modules par celui du premier coefficient
		if(nbDesc>0)
		{
			// R0 is the DC term, the mean normalized distance, so Descriptors[0].R always becomes
			// 1.
			final double R0 = Descriptors[0].R;
			for(n=0; n < nbDesc; n++)
				Descriptors[n].R = Descriptors[n].R/R0;
		}
	}
	
	// ----------------------------------------------------------------------------------
	//
	//   FEATURES methods
	//
	// ----------------------------------------------------------------------------------
	public FD[] Descriptors()
	{
		return Descriptors;
	}
	
	public double[] Feature()
	{
		double[] features= new double[Descriptors.length];
		for(int i=0; i<features.length; i++)
			features[i] = Descriptors[i].R;
		return features;
	}
	
	public double Feature(int i)
	{
		return Descriptors[i].R;
	}
	
	/**
	 * The fallback loop runs to nbDescriptors, which Compute has set equal to Descriptors.length.
	 */
	public String[] FeaturesNames()
	{
		if(FeaturesNames!=null)return FeaturesNames;
		String[] names= new String[Descriptors.length];
		for(int i=0;i<nbDescriptors;i++)
			names[i] = (Descriptors.length<10)?("Fourier_0"+i):("Fourier_" + i);
		return names;
	}
}
