package measures.hedgehop;

import arrays.ArrayFeatures;

import images.ImageDrawer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mathematics.Bresenham;
import mathematics.Maths;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

import measures.BasicMeasures;

import morphology.StructuringElement;

/**
 * 
 * Compute geodesic diameter of a 2D blob.
 */
public class GeodesicDiameter  {

	private double[] VariationDiametrale = null;
	private double VariationDiametraleMoyenne = 0.0;
	private double Longueur = 0.0;

	private BasicMeasures bbc = new BasicMeasures();
	private CoordinatesManager Minimum = new CoordinatesManager((ArrayList<Coordinates>)null);	
	private CoordinatesManager Total = new CoordinatesManager((ArrayList<Coordinates>)null);

	private DistanceMapComputer dmc = new DistanceMapComputer();
	private ArrayFeatures AF = new ArrayFeatures();




	public void Kill() {
		bbc.Kill();
		bbc =null;

		Minimum.Kill();

		Total.Kill();
		Total = null;
		Minimum = null;

		dmc.Kill();
		dmc =null;

		AF = null;
	}





	/**
	 * Compute geodesic diameter of a 2D blob.
	 * @param image Source.
	 * @param se Structuring element.
	 * @param DM Original Montanari distances.
	 * @param FindPath True for compute the path of the geodesic diameter.
	 */
	public void Compute(BufferedImage image, StructuringElement se, float[] DM, boolean FindPath) {
		bbc.Compute(image, true);
		Compute(image, bbc.Boundary, bbc.Centroid, se, DM, FindPath);
	}


	/**
	 * Compute geodesic diameter of a 2D blob.
	 * @param image Source.
	 * @param Contour Contour coordinates.
	 * @param Barycentre Barycentre of the source.
	 * @param se Structuring element.
	 * @param DM Original Montanari distances.
	 * @param FindPath True for compute the path of the geodesic diameter.
	 */
	public void Compute(BufferedImage image, CoordinatesManager Contour, Coordinate Barycentre, StructuringElement se, float[] DM, boolean FindPath) {
		// Only a structuring element of type -15 is accepted; any other type throws before any
		// state is touched, so Minimum and Total keep the values of the previous run.
		if (se.getType()!=StructuringElement.MONTANARI)
			throw new IllegalArgumentException("A Montanari distance/SE is required.");

		ComputeDiameter(image, Contour, Barycentre, se);

		if (FindPath==true)
			DrawDiameter(image, DM, se);

	}


	/**
	 * Compute geodesic diameter of a 2D blob. The 1-point fixes the geodesic diameter, 
	 * the 2-point is just before and the last one depends on the last growing of the diameter.
	 * The two last points are used to check if the diameter has (no) increased after propagation.
	 * Since the last point has to be improved, the path is not yet computed. This method is used 
	 * to compute quickly the geodesic diameter and the variation diameter.
	 * @param input Source.
	 * @param Contour Boundry of the blob.
	 * @param Barycentre Center of the blob.
	 * @param se Mask/distance to used.
	 */
	private void ComputeDiameter(BufferedImage input, CoordinatesManager Contour, Coordinate Barycentre, StructuringElement se) {		
		double Dist[] = new double[20];
		float DMG[] = null;
		Coordinates Depart = null;
		int nb=0;

		CoordinatesManager Geo = new CoordinatesManager((ArrayList<Coordinates>)null);
		Coordinates pmax = null;
		Metric Distance = new Euclidian();

		Minimum.RemoveAll();
		Total.RemoveAll();

		if (Contour.NbPoints() <= 1)
			throw new IllegalArgumentException("Number of points in the contour inferior or equal to 1.");

		// The rounded barycentre can fall in the background for a concave blob, for example a
		// ring, so the nearest contour point is used as the start instead.
		if (input.getRaster().getSample((int)(Barycentre.X+0.5), (int)(Barycentre.Y+0.5), 0)==0) { //Si barycentre hors de l'objet
			//on prend le point du contour le plus proche du barycentre
			double vmax = Double.MAX_VALUE;
			for (int i=0; i<Contour.Size(); i++) {
				Coordinates p = Contour.Point(i);
				if (Distance.Distance(p,Barycentre)<vmax) {
					pmax = Contour.Point(i);
					vmax = Distance.Distance(p,Barycentre);
				}
			}
			Depart = new Coordinates(pmax);
		}
		else
			Depart = new Coordinates((int)(Barycentre.X+0.5), (int)(Barycentre.Y+0.5), (int)(Barycentre.X+0.5)+(int)(Barycentre.Y+0.5)*input.getWidth());

		boolean Fin=false;
		// Seeds alternate: first the start point, then on an even node count all nodes found so
		// far, otherwise only the last node. Each pass propagates the distance map from the
		// current seeds.
		do{

			//On place un noeud
			if (Geo.NbPoints()==0)
				dmc.ComputeStartingPoint(input, se, Depart);
			else if (Geo.Size()%2==0)
				dmc.ComputeStartingPoints(input, se, Geo.Points());
			else
				dmc.ComputeStartingPoint(input, se, Geo.Point(Geo.Size()-1));
			DMG = dmc.getMontanariMap1D();

			//On cherche le point du contour le plus loin
			// The search starts from contour point 0 with its own distance, so it is kept when no
			// other contour point is farther.
			pmax = Contour.Point(0);
			double vmax = DMG[pmax.Pos];
			for (int i=1; i<Contour.Size(); i++) {
				Coordinates p = Contour.Point(i);
				if (vmax < DMG[p.Pos]) {
					pmax = Contour.Point(i);
					vmax = DMG[p.Pos];
				}
			}
			//on place un noeud
			Geo.Add(pmax);
			// A distance is recorded only after an even node count. Dist holds 20 entries, so more
			// than 40 nodes without convergence overflows the array.
			if (Maths.ModuloDyadic(Geo.Size(),2)==0) Dist[nb++]=vmax;
			// The loop stops once the newest recorded distance no longer grows. For example, Dist
			// = {30, 42, 41} stops with 42 kept as the length.
			if (Maths.ModuloDyadic(Geo.Size(),2)==0 && Geo.Size()>2 && Dist[nb-1]<=Dist[nb-2]) Fin = true;					
		}while (!Fin);


		// The last recorded value did not grow, so the one before it is the diameter. Nodes Size-3
		// and Size-4 are the pair that produced it.
		Longueur = Dist[nb-2];
		Minimum.InsertPointAt(0, Geo.Point(Geo.Size()-3).X, Geo.Point(Geo.Size()-3).Y, 0);
		Minimum.InsertPointAt(1, Geo.Point(Geo.Size()-4).X, Geo.Point(Geo.Size()-4).Y, 0);

		Geo.RemoveAll();
		Geo = null;
		Dist = null;
		DMG = null;
		Depart = null;
		Distance = null;
	}




	/**
	 * Compute a preliminary geodesic path t from the diameter.
	 * @param input Source.
	 */
	private void PreliminaryPath(BufferedImage input) {
		// Walks from Minimum point 0 down the distance map seeded at Minimum point 1, inserting
		// each step, until the next step lands on the seed. Only TYPE_BYTE_GRAY images are walked;
		// other types leave Minimum unchanged.
		int X, Y, Pos;
		int i;

		int width = input.getWidth();
		int height = input.getHeight();
		boolean Fin = false;

		
		float min;

		StructuringElement se1 = new StructuringElement(new Object[] {1, StructuringElement.MONTANARI});
		dmc.ComputeStartingPoint(input, se1, Minimum.Point(1));
		float[] map = dmc.getMontanariMap1D();


		int xmin = Minimum.Point(0).X;
		int ymin = Minimum.Point(0).Y;

		switch(input.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY : {
			byte[] bb = ((DataBufferByte)input.getRaster().getDataBuffer()).getData();
			i = 0;
			do {
				X = xmin;
				Y = ymin;
				Pos = X + Y*width;
				min = map[Pos];

				for (int y=-1; y<=1; y++)
					for (int x=-1; x<=1; x++) {

						if (y != 0 || x != 0) {
							if (0<=X+x && X+x<width && 0<=Y+y && Y+y<height) {
								int pos = (Y+y)*width + (X+x);
								// Background pixels are skipped so the descent stays inside the
								// object.
								if (bb[pos]!=0) {	
									if (map[pos]<min) {
										min = map[pos];
										xmin = X+x;
										ymin = Y+y;
									}
								}
							}
						}
					}			

				// Stops when the step reaches the point that currently follows i, which is the
				// seed. If no neighbour is lower, xmin and ymin stay put and this check does not
				// end the loop.
				if (Minimum.Point(i+1).X == xmin && Minimum.Point(i+1).Y == ymin)
					Fin=true;
				else {
					Minimum.InsertPointAt(i+1, xmin, ymin, 0);
					i++;
				}
			}while (!Fin);
			bb=null;}
		break;
		}

		se1.Kill();
		map=null;
	}




	/**
	 * Draw the diameter and compute the variation diameter
	 * @param input Source
	 * @param DM Original Montanari distances
	 * @param se Structuring element
	 */
	private void DrawDiameter(BufferedImage input, float[] DM, StructuringElement se) {		
		int width = input.getWidth();

		Metric Distance = new Euclidian();
		List<Coordinates> Resultat = null;
		Iterator<Coordinates> iter = null;

		PreliminaryPath(input);

		int Old = 0;
		int Securite = 0;
		// Each round densifies the chain with Bresenham points and then prunes points whose
		// neighbours see each other inside the object. It repeats until the size stops changing,
		// and at most 20 times.
		do {
			Old = Minimum.Size();		

			//On ajoute des points intermediaires dans la chaine "Geodesic"
			for (int i=0; i<Minimum.Size()-1; i++) {
				Resultat = Bresenham.Coordinates(Minimum.Point(i).X, Minimum.Point(i).Y, Minimum.Point(i+1).X, Minimum.Point(i+1).Y);
				iter = Resultat.iterator();
				//le premier point est deja dans la liste donc on le jette (ainsi, il n'y a pas de doublon)
				if (iter.hasNext())
					iter.next();

				int nb=0;
				while (iter.hasNext()) {
					Coordinates p = iter.next();
					// The last Bresenham point is the next chain point, already present, so it is
					// not inserted.
					if (iter.hasNext()) {
						Minimum.InsertPointAt(i+nb+1, p);						
						nb++;
					}
				}
				// Skips the points just inserted so the next segment starts at the old i+1.
				i += nb;

				iter = null;
			}


			// Pruning alternates forward and backward passes until a full pass removes nothing, so
			// the shortcuts do not depend on one direction.
			boolean Sens=true;
			boolean Fin = false;
			do{
				Fin = true;

				if (Sens == true){
					int i=0;
					while (i<Minimum.Size()-2)
						if (TraceCorrect(input, Minimum.Point(i), Minimum.Point(i+2))) {
							Minimum.Remove(i+1);
							Fin = false;						
						}
						else i++;
				}
				else{
					int i=Minimum.Size()-1;
					while (i-2>=0)
						if (TraceCorrect(input, Minimum.Point(i), Minimum.Point(i-2))) {
							Minimum.Remove(i-1);
							Fin = false;	
							i--;
						}
						else i--;
				}

				Sens=!Sens;
			}while(Fin==false);

			Securite++;
		}while(Old!=Minimum.Size() && Securite<20);


		//re-creation des points intermediaires
		Total.Add(Minimum.Point(0));
		double distance = 0.0;
		for (int i=0; i<Minimum.Size()-1; i++) {
			distance += Distance.Distance(Minimum.Point(i), Minimum.Point(i+1));

			Resultat = Bresenham.Coordinates(Minimum.Point(i).X, Minimum.Point(i).Y, Minimum.Point(i+1).X, Minimum.Point(i+1).Y);

			iter = Resultat.iterator();			
			if (iter.hasNext())
				iter.next(); //le premier point est deja dans la liste donc on le jette

			while (iter.hasNext()) 
				Total.Add(iter.next());

			iter = null;
			Resultat.clear();
			Resultat = null;
		}

		Longueur = distance;



		iter = Minimum.Iterator();
		while(iter.hasNext()) {
			Coordinates p = iter.next();
			// Pos is recomputed as x + y*width for every point, because the chain points come from
			// Bresenham and insertions.
			p.Pos = p.X+p.Y*width;
			p = null;
		}
		iter = Total.Iterator();
		while(iter.hasNext()) {
			Coordinates p = iter.next();
			p.Pos = p.X+p.Y*width;
			p = null;
		}

		VariationDiametrale=null;
		// The variation values are read from the caller's DM, indexed by Pos; a null DM leaves
		// VariationDiametrale null and the mean unchanged.
		if (DM!=null) {
			VariationDiametrale=new double[Total.Size()];
			dmc.Compute(input, se);
			for (int i=0; i<VariationDiametrale.length; i++) {
				VariationDiametrale[i] = (double)DM[Total.Point(i).Pos];				
			}
			VariationDiametraleMoyenne = AF.Average(VariationDiametrale);
		}

		Distance = null;
	}


	/**
	 * Check if the trace between two points lies inside the object.
	 * @param input Source.
	 * @param start First point.
	 * @param end Second point.
	 * @return True if the trace between two points lies inside the object.
	 */
	protected boolean TraceCorrect(BufferedImage input, Coordinates start, Coordinates end) {
		// Both end points are tested. Any zero sample on the line makes the trace incorrect, and
		// points outside the image are not checked.
		int width = input.getWidth();

		List<Coordinates> Resultat = Bresenham.Coordinates(start.X, start.Y, end.X, end.Y);	
		Iterator<Coordinates> iter = Resultat.iterator();

		switch(input.getType()) {		

		// Custom images are supported only with an int data buffer; any other buffer type throws.
		case BufferedImage.TYPE_CUSTOM: {
			switch(input.getRaster().getDataBuffer().getDataType()) {

			case DataBuffer.TYPE_INT: {
				int[] ib = ((DataBufferInt)input.getRaster().getDataBuffer()).getData();					
				while (iter.hasNext()) {
					Coordinates p = iter.next();
					if (ib[p.Y*width + p.X] == 0) {
						iter = null;
						p=null;
						Resultat.clear();
						Resultat = null;
						return false;
					}
					p=null;
				}
				ib=null;}
			break;

			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
		}
		break;

		case BufferedImage.TYPE_BYTE_GRAY : {
			byte[] bb = ((DataBufferByte)input.getRaster().getDataBuffer()).getData();
			while (iter.hasNext()) {
				Coordinates p = iter.next();
				if (bb[p.Y*width + p.X] == 0) {
					iter = null;
					p=null;
					Resultat.clear();
					Resultat = null;
					return false;
				}
				p=null;
			}
			bb=null;}
		break;

		case BufferedImage.TYPE_USHORT_GRAY : {
			short[] sb = ((DataBufferUShort)input.getRaster().getDataBuffer()).getData();
			while (iter.hasNext()) {
				Coordinates p = iter.next();
				if (sb[p.Y*width + p.X] == 0) {
					iter = null;
					p=null;
					Resultat.clear();
					Resultat = null;
					return false;
				}
				p=null;
			}
			sb=null;}
		break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		}

		iter = null;
		Resultat.clear();
		Resultat = null;
		return true;
	}



	/**
	 * Draw the geodesic diameter.
	 * @param image Source.
	 * @param color Color of the diameter.
	 * @param order Line parameter passed to the drawer.
	 */
	public void Draw(BufferedImage image, float[] color, int order) {
		// Draws only the pruned polyline, so it is empty before a run with FindPath.
		for (int i=0; i<Minimum.Size()-1; i++)
			ImageDrawer.Line(image, Minimum.Point(i).X, Minimum.Point(i).Y, Minimum.Point(i+1).X, Minimum.Point(i+1).Y, order, color);		
	}




	/**
	 * 
	 * @return Geodesic diameter.
	 */
	public double getLength() {
		return Longueur;
	}


	/**
	 * 
	 * @return Coordinates manager of the path of the diameter.
	 */
	public CoordinatesManager getMinimum() {
		return Minimum;
	}

	/**
	 * 
	 * @param index Index of the point.
	 * @return Points of the path of the diameter.
	 */
	public Coordinates getIemeMinimum(int index) {
		return Minimum.Point(index);
	}


	/**
	 * 
	 * @return Number of points of the path of the diameter.
	 */
	public int getMinimumSize() {
		return Minimum.Size();
	}


	/**
	 * 
	 * @return Coordinates manager of the geodesic diameter.
	 */
	public CoordinatesManager getTotal() {
		return Total;
	}


	/**
	 * 
	 * @param index Index of point.
	 * @return A point from the geodesic diameter.
	 */
	public Coordinates getIemeTotal(int index) {
		return Total.Point(index);
	}


	/**
	 * 
	 * @return Number of points in the geodesic diameter.
	 */
	public int getTotalSize() {
		return Total.Size();
	}

	/**
	 * 
	 * @return Variation diamater
	 */
	public double[] getVariationDiametrale() {
		return VariationDiametrale;
	}
	
	/**
	 * 
	 * @return Variation diameter of the ieme point
	 */
	public double getIemeVariationDiametrale(int index) {
		return VariationDiametrale[index];
	}



	/**
	 * return the mean of variation diamater
	 * @return Mean variation diameter
	 */
	public double getVariationDiametraleMoyenne() {
		return VariationDiametraleMoyenne;
	}
}
