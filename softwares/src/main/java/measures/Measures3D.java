package measures;

import Jama.Matrix;

import geometry.convexhull.QuickHull3D;

import characterization.shapes.polarSignature.PolarSignature3D;

import dataMining.pca.PCA;

import dv.DV;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.Box3D;
import mathematics.primitives.LineSegment;
import mathematics.primitives.Plan;
import mathematics.primitives.Sphere;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

import measures.hedgehop.DistanceMap3DComputer;
import measures.hedgehop.GeodesicDiameter3D;

import morphology.StructuringElement3D;

/**
* Mesures 3D basees entites scalaires et geometriques.
*
*/   
public class Measures3D {

	private int Surface, Volume;
	private int nbHoles, nbCompConnexe, nbCompConnexeEcart;
	private double ShortestRadius, LongestRadius, AverageRadius;
	public DV differences		= null;
	public LineSegment MainAxis01	= null;
	public LineSegment SecondAxis02	= null;
	public LineSegment ThirdAxis03	= null;

	private final BasicMeasures3D basics   = new BasicMeasures3D();
	public Box3D box						= null;
	public Coordinate Barycentre			= null;
	public float[] distmap							= null;
	public QuickHull3D convexhull			= null;	
	public LineSegment EnclidianDiameter	= null;
	public GeodesicDiameter3D geodesicdiameter	= null;
	public CoordinatesManager surface		= null;
	public Matrix Mat						= null;
	public Matrix MatInv					= null;
	public Plan MainPlan01					= null;
	public Plan SecondPlan02				= null;
	public Plan ThirdPlan03					= null;
	public Sphere MinSphere					= null;
	public Sphere MaxSphere					= null;
	public PolarSignature3D Signature		= null;

	private DV dv					= null;



	/**
	* Constructeur du descripteur de forme.
	*
	*
	* @param dv              Objet a mesurer.
	*
	*/
	public Measures3D(DV dv) {
		this.dv	= dv;
		Initialisation();
	}



	/**
	* Initialisation des variables.
	*/
	private void Initialisation() {
		nbCompConnexe = -1;
		nbHoles = -1;
		Surface = -1;
		Volume = -1;
		AverageRadius = -1.0;
		LongestRadius = -1.0;
		ShortestRadius = -1.0;
	}



	/**
	*  Mesures elementaires sur les surfaces des composantes connexes.
	*/
	public void Basics(int Type) {
		// Surface doubles as the "already computed" flag: it stays -1 until the first call, so
		// later calls return at once whatever Type they pass; the connectivity chosen first wins.
		if(0 < Surface) return;
		basics.Compute(dv, Type==26);
		Volume      = basics.getVolume();
		Surface     = basics.getSurface();
		Barycentre  = basics.Centroid;
		box         = basics.BoundingBox;
		surface     = basics.Boundary;
	}



	/**
	*  Calcul du rayon max et du rayon min de la composante connexe.
	*/
	public void EuclidianRadius() {
		// AverageRadius is -1 until computed, so a second call returns the cached radii without
		// recomputing.
		if(0.0 <= AverageRadius) return;
		Basics(26);
		Metric distances = new Euclidian();

		// A ce stade la surface est connue
		ShortestRadius = LongestRadius = AverageRadius = distances.Distance(surface.Point(0), Barycentre);
		// Iterates Surface points, so the boundary manager must hold at least that many points, in
		// index order.
		for(int i=1; i<Surface; i++) {
			double distance = distances.Distance(surface.Point(i), Barycentre);
			AverageRadius += distance;
			if(distance < ShortestRadius) ShortestRadius = distance;
			if(distance > LongestRadius)  LongestRadius = distance;
		}
		// Example: boundary distances 2, 3 and 4 with Surface 3 give an average of 9/3 = 3, a
		// shortest of 2 and a longest of 4.
		AverageRadius /= Surface;
		distances = null;
	}



	/**
	*  Le diametre euclidien ne doit pas etre calcule ici.
	*/
	public void EuclidianDiameter() { throw new Error("Must not be computed"); }



	/**
	*  Calcul de la carte de distances et de la sphere maximale incluse.
	*/
	public void DistanceMapAndSphereMax(StructuringElement3D se) {
		// A non-null MaxSphere marks the map as computed; the se of later calls is ignored.
		if(MaxSphere!=null) return;
		MaxSphere = new Sphere();
		// Starting at radius 0 means voxels with a distance of 0 never become the center; if no
		// voxel is positive the center is left unset.
		MaxSphere.setRadius(0.0);
		DistanceMap3DComputer cd = new DistanceMap3DComputer();
		cd.Compute(dv, se);
		distmap = cd.MontanariMap1D();
		// pos runs x fastest, then y, then z, matching the one-dimensional layout of the returned
		// map; an x, y, z position maps to x + SizeX*(y + SizeY*z).
		for(int z=0, pos=0; z<dv.SizeZ; z++) for(int y=0; y<dv.SizeY; y++) for(int x=0; x<dv.SizeX; x++, pos++) {
			// Strict comparison keeps the first voxel in scan order among those sharing the
			// largest distance.
			if(MaxSphere.getRadius() < distmap[pos]) {
				MaxSphere.setRadius(distmap[pos]);
				MaxSphere.setCenter(x, y, z);
			}
		}
		cd.Kill();
		cd = null;
	}



	/**
	*  Calcul du diametre geodesique et euclidien de la composante connexe.
	*/
	public void GeodesicDiameter(StructuringElement3D se, boolean Fast, boolean FindPath) {	
		throw new UnsupportedOperationException("To upgrade.");
	}


	/**
	* Calcul de la sphere minimale incluse.
	*/
	public void SphereMin() {	
		throw new UnsupportedOperationException("To upgrade.");
	}



	/**
	*  Calcul des plans principaux.
	*/
	public void MainPlans() {
		// MainAxis01 being non-null marks the axes and plans as already computed.
		if(MainAxis01 != null) return;
		// Barycentre and box must exist before the axes and plans are built from them.
		if(Surface < 0) Basics(26);
		PCA pca = new PCA();
		pca.Compute(dv, Barycentre);
		// Eigenvector 0 gives the main axis, 1 the second and 2 the third; each plan below spans
		// two of them through the barycentre.
		MainAxis01      = new LineSegment(Barycentre, pca.getEigenVectors()[0], 3);
		MainAxis01.vector.Standardize();
		MainAxis01.FindExtremities(dv, true);
		SecondAxis02    = new LineSegment(Barycentre, pca.getEigenVectors()[1], 3);
		SecondAxis02.vector.Standardize();
		SecondAxis02.FindExtremities(dv, true);
		ThirdAxis03     = new LineSegment(Barycentre, pca.getEigenVectors()[2], 3);
		ThirdAxis03.vector.Standardize();
		ThirdAxis03.FindExtremities(dv, true);

		MainPlan01 = new Plan();
		MainPlan01.V1.set(pca.getEigenVectors()[0].get());
		MainPlan01.V1.Standardize();
		MainPlan01.V2.set(pca.getEigenVectors()[1].get());
		MainPlan01.V2.Standardize();
		MainPlan01.Point.setXYZ(Barycentre.X, Barycentre.Y, Barycentre.Z);
		MainPlan01.ComputeEquation();
		MainPlan01.FindParallelogram(box);

		SecondPlan02 = new Plan();
		SecondPlan02.V1.set(pca.getEigenVectors()[0].get());
		SecondPlan02.V1.Standardize();
		SecondPlan02.V2.set(pca.getEigenVectors()[2].get());
		SecondPlan02.V2.Standardize();
		SecondPlan02.Point.setXYZ(Barycentre.X, Barycentre.Y, Barycentre.Z);
		SecondPlan02.ComputeEquation();
		SecondPlan02.FindParallelogram(box);

		ThirdPlan03 = new Plan();
		ThirdPlan03.V1.set(pca.getEigenVectors()[1].get());
		ThirdPlan03.V1.Standardize();
		ThirdPlan03.V2.set(pca.getEigenVectors()[2].get());
		ThirdPlan03.V2.Standardize();
		ThirdPlan03.Point.setXYZ(Barycentre.X, Barycentre.Y, Barycentre.Z);
		ThirdPlan03.ComputeEquation();
		ThirdPlan03.FindParallelogram(box);

		pca = null;
	}



	/**
	*  Enveloppe convexe.
	*/
	public void ConvexHull() {
		// Uses surface and Barycentre as they stand, so Basics must have run before this call.
		if(convexhull != null) return;
		convexhull = new QuickHull3D();
		convexhull.Compute(surface, true);
		convexhull.ComputeProperties(Barycentre);
	}



	/**
	*  Il est ajoute les trous puis il est lancee la reduction en un pixel.
	*/
	private void ComputeDifferences() {
		throw new UnsupportedOperationException("To upgrade.");
	}



	/**
	*  Nombre de composantes connexes des ecarts.
	*
	*  @return                             Nombre de composantes connexes des ecarts.
	*/
	public int ComposanteConnexeEcart(boolean HuitConnexe, boolean ModifierEcarts) {
		throw new UnsupportedOperationException("To upgrade.");
	}
       
       
       
	/**
	*  Nombre de composantes connexes de l'objet binaire.
	*
	*  @return                             Nombre de composantes connexes.
	*/
	public int ComposanteConnexe(boolean HuitConnexe) {
		throw new UnsupportedOperationException("To upgrade.");
	}



	/**
	*  Nombre de trous de la composante connexe.
	*
	*  @return                             Nombre de trous de la composante connexe.
	*/
	public int NombreDeTrou(boolean HuitConnexe) {
		throw new UnsupportedOperationException("To upgrade.");
	}	       



	/**
	* Signature polaire 3D.
	*/
	public void SignaturePolaire(int nbBoules) {
		if(Signature != null) return;
		Signature = new PolarSignature3D();
		Signature.SetDimension(nbBoules);
		// Uses LongestRadius as is, so EuclidianRadius must run first, otherwise the radius passed
		// is -1.
		Signature.Calculer(dv, Barycentre, LongestRadius);
	}



	public DV getDV()                        {return dv;}
	public double getLongestRadius()         {return LongestRadius;}
	public double getSmallestRadius()        {return ShortestRadius;}
	public double getAverageRadius()         {return AverageRadius;}
	public int getSurface()                  {return Surface;}
	public int getVolume()                   {return Volume;}
	public int getNbComponents()             {return nbCompConnexe;}
	public int getNbCompConnexeEcart()       {return nbCompConnexeEcart;}
	public int getNbHoles()                  {return nbHoles;}
}
