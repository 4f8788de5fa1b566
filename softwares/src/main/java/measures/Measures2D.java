/*
 * Computes shape measures of one object in a binary or gray-level image, each on demand and at
 * most once. Scalar results start at -1 and object results at null, and most computing methods
 * return early when their own result is already set. Basics fills surface, perimeter, centroid,
 * bounding box and boundary from a BasicMeasures instance; the radius, diameter, enclosing-disk,
 * axis, hull and polar measures call it first while Surface is still negative. The distance map
 * made by DistanceMapAndDiskMax is reused by GeodesicDiameter, and one UnionFindCcl labeler is
 * shared by ConnectedComponents and NbHoles. Display and DisplayValues read results without
 * computing them, so the measures must be computed first.
 */
package measures;

import geometry.convexhull.AklToussaint;
import geometry.convexhull.ConvexHull;
import geometry.convexhull.JShull;

import characterization.shapes.polarSignature.PolarSignature;

import dataMining.pca.PCA;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mathematics.Geometry2D;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.Box;
import mathematics.primitives.Disk;
import mathematics.primitives.LineSegment;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;
import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointND;

import measures.cclh.HoleCounter;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;
import measures.hedgehop.GeodesicDiameter;
import measures.histogram.IntegralProjectionFunction;
import measures.miniball.MiniBall_b;

import morphology.StructuringElement;

public class Measures2D
{

	private int Surface;
	private int Perimetre;
	private int nbHoles;
	private int nbCompConnexe;
	private double AngleAP1;
	private double AngleAP2;
	private double ShortestRadius;
	private double LongestRadius;
	private double AverageRadius;
	private double EpaisseurD;
	private double EpaisseurAP1;
	private double EpaisseurAP2;
	private BufferedImage image = null;
	public LineSegment eucdiam = null;
	public GeodesicDiameter geodiam = null;
	public LineSegment MainAxis01 = null;
	public LineSegment SecondAxis02 = null;
	public Box BoundingBox = null;
	/**
	 * Source of surface, perimeter, centroid, bounding box and boundary; Contour and SortedContour
	 * reference its results rather than copies.
	 */
	private BasicMeasures basics = new BasicMeasures();
	public Coordinate Barycentre = null;
	/**
	 * One value per pixel in row-major order, filled by DistanceMapAndDiskMax and passed on to
	 * GeodesicDiameter.
	 */
	public float[] distancemap = null;
	public Disk DiskMin = null;
	public Disk DiskMax = null;
	public ConvexHull convexhull = null;
	public CoordinatesManager Contour = null;
	public CoordinatesManager SortedContour = null;
	private IntegralProjectionFunction HP = null;
	private PolarSignature SigPol = null;
	private Metric metric = new Euclidian();
	/**
	 * Shared labeler: NbHoles hands this same instance to HoleCounter.
	 */
	private UnionFindCcl ccl = new UnionFindCcl();

	/**
	 * Only gray-level or TYPE_BYTE_BINARY images are kept; any other type throws before the
	 * sentinels are set.
	 */
	public Measures2D( BufferedImage image )
	{
		if ( ImageTools.isGrayLevel( image ) || image.getType() == BufferedImage.TYPE_BYTE_BINARY )
			this.image = image;
		else throw new IllegalArgumentException( "Binary or gray levels image required." );
		Initialisations();
	}

	/**
	 * -1 marks a scalar as not yet computed; the method guards test these values, for example
	 * Surface < 0 triggers Basics.
	 */
	private void Initialisations()
	{
		nbCompConnexe = -1;
		nbHoles = -1;
		Surface = -1;
		Perimetre = -1;
		AverageRadius = -1;
		LongestRadius = -1;
		ShortestRadius = -1;
		EpaisseurAP2 = -1;
		EpaisseurAP1 = -1;
		EpaisseurD = -1;
		AngleAP2 = -1;
		AngleAP1 = -1;
	}

	/**
	 * Drops every reference, and basics and ccl become null, so no measure method can be called on
	 * this instance afterwards.
	 */
	public void Kill()
	{
		image = null;
		eucdiam = null;
		geodiam = null;
		SecondAxis02 = null;
		MainAxis01 = null;
		BoundingBox = null;
		basics.Kill();
		basics = null;
		Barycentre = null;
		distancemap = null;
		DiskMax = null;
		DiskMin = null;
		convexhull = null;
		if ( SortedContour != null ) SortedContour.Kill();
		SortedContour = null;
		HP = null;
		SigPol = null;
		metric = null;
		ccl.Kill();
		ccl = null;
	}

	/**
	 * The guard is 0 < Surface, so an object with zero surface is recomputed on every call.
	 * SortedContour is filled only when requested, and a later call with true after an earlier
	 * call with false returns before building it.
	 */
	public void Basics( boolean HuitConnexe, boolean ComputeClockWiseBoundary )
	{
		if ( 0 < Surface ) return;

		//Surface, périmètre et barycentre
		basics.Compute( image, HuitConnexe );
		Perimetre = basics.getPerimeter();
		Surface = basics.getSurface();
		Barycentre = basics.Centroid;
		BoundingBox = basics.BoundingBox;

		Contour = basics.Boundary;
		if ( ComputeClockWiseBoundary )
		{
			basics.ComputeClockWiseBoundary();
			SortedContour = basics.ClockWiseBoundary;
		}
	}

	//Attention le calcul du contour se fait en 8 connexité ici
	public void EuclidianRadii()
	{
		// Contour must be non-empty, because the first point is read without checking hasNext.
		if ( ShortestRadius >= 0 ) return;
		if ( Surface < 0 ) Basics( true, false );

		Iterator<Coordinates> iter = Contour.Iterator();
		double distance;
		ShortestRadius = LongestRadius = metric.Distance( iter.next(), Barycentre );
		// Each distance is divided by Perimetre as it is added, so the sum becomes the mean; for
		// example, distances 1, 2, 3 and 2 with Perimetre 4 give 2.
		AverageRadius = ShortestRadius / Perimetre;
		while ( iter.hasNext() )
		{
			distance = metric.Distance( iter.next(), Barycentre );
			AverageRadius += distance / Perimetre;
			if ( distance < ShortestRadius ) ShortestRadius = distance;
			if ( distance > LongestRadius ) LongestRadius = distance;
		}
		iter = null;
	}

	public void EuclidianDiameter()
	{
		if ( eucdiam != null ) return;
		if ( Surface < 0 ) Basics( true, false );

		double dist = 0;
		int b = 0, a = 0;
		double distance;
		// Compares each pair among the first Perimetre contour points once, so the cost grows with
		// the square of the perimeter; the strict > keeps the first pair found among equal
		// distances.
		for ( int i = 0; i < Perimetre - 1; i++ )
			for ( int j = i + 1; j < Perimetre; j++ )
			{
				distance = metric.Distance( Contour.Point( i ), Contour.Point( j ) );
				if ( distance > dist )
				{
					dist = distance;
					b = j;
					a = i;
				}
			}
		eucdiam = new LineSegment(
				new Point3DI( Contour.Point( a ).X, Contour.Point( a ).Y ),
				new Point3DI( Contour.Point( b ).X, Contour.Point( b ).Y ),
				2 );

		//Epaisseur : distance maximale du contour au diametre
		EpaisseurD = 0;
		// Thickness is the largest distance from a contour point to its projection on the line
		// through the diameter.
		for ( int i = 0; i < Perimetre; i++ )
		{
			distance = metric.Distance( Geometry2D.ProjectionPointOnLine( eucdiam, Contour.Point( i ) ),
					Contour.Point( i ) );
			if ( distance > EpaisseurD ) EpaisseurD = distance;
		}
	}

	/**
	 * La discrétisation des disques nécessite éventuellement le calcul d'une carte de distance.
	 * Le calcul ne se fait qu'une fois.
	 */
	public void DistanceMapAndDiskMax( StructuringElement se )
	{
		// Cached on DiskMax, so later calls return at once, even with another structuring element.
		if ( DiskMax != null ) return;
		if ( se.getType() != StructuringElement.MONTANARI ) throw new IllegalArgumentException(
				"Montanari distance/se required." );

		int width = image.getWidth();
		int height = image.getHeight();

		//Calcul de la carte de distance et du plus grand disque
		DiskMax = new Disk();
		DistanceMapComputer dmc = new DistanceMapComputer();
		dmc.Compute( image, se );
		distancemap = dmc.getMontanariMap1D();

		//Centre du plus grand disque et plus grand rayon
		int pos = 0;
		// Finds the nonzero pixel with the largest distance-map value; image and map share one
		// row-major index, and the strict < keeps the first pixel in raster order on ties.
		switch ( image.getType() )
		{
			case BufferedImage.TYPE_CUSTOM:
			{
				switch ( image.getRaster().getDataBuffer().getDataType() )
				{
					case DataBuffer.TYPE_INT:
					{
						int[] ib = ( (DataBufferInt) image.getRaster().getDataBuffer() ).getData();
						for ( int y = 0; y < height; y++ )
							for ( int x = 0; x < width; x++, pos++ )
								if ( ib[pos] != 0 && DiskMax.getRadius() < distancemap[pos] )
								{
									DiskMax.setRadius( distancemap[pos] );
									DiskMax.setCenter( x, y );
								}
						ib = null;

						//Nettoyage
						dmc.Kill();
						dmc = null;

						// Custom int images clean up and return here, while the other types clean
						// up after the switch. TYPE_BYTE_BINARY passes the constructor but reaches
						// the default branch and is rejected.
						return;
					}
					default:
					{
						throw new IllegalArgumentException( "DataBuffer type not supported (yet)." );
					}
				}
			}
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				byte[] bb = ( (DataBufferByte) image.getRaster().getDataBuffer() ).getData();
				for ( int y = 0; y < height; y++ )
					for ( int x = 0; x < width; x++, pos++ )
						if ( bb[pos] != 0 && DiskMax.getRadius() < distancemap[pos] )
						{
							DiskMax.setRadius( distancemap[pos] );
							DiskMax.setCenter( x, y );
						}
				bb = null;
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				short[] sb = ( (DataBufferUShort) image.getRaster().getDataBuffer() ).getData();
				for ( int y = 0; y < height; y++ )
					for ( int x = 0; x < width; x++, pos++ )
						if ( sb[pos] != 0 && DiskMax.getRadius() < distancemap[pos] )
						{
							DiskMax.setRadius( distancemap[pos] );
							DiskMax.setCenter( x, y );
						}
				sb = null;
				break;
			}
			default:
				throw new IllegalArgumentException( "Image type not supported (yet)." );
		}

		//Nettoyage
		dmc.Kill();
		dmc = null;
	}

	/**
	 * Not cached: each call builds a new GeodesicDiameter. With FindPath the distance map is made
	 * first; without it, distancemap is passed as it stands, which is null unless it was computed
	 * earlier.
	 */
	public void GeodesicDiameter( StructuringElement se, boolean FindPath )
	{
		if ( se.getType() != StructuringElement.MONTANARI ) throw new IllegalArgumentException(
				"Montanary distance/SE required." );
		if ( Surface < 0 ) Basics( true, false );
		if ( FindPath ) DistanceMapAndDiskMax( se );
		geodiam = new GeodesicDiameter();
		geodiam.Compute( image, Contour, Barycentre, se, distancemap, FindPath );
	}

	/**
	 * Smallest disk enclosing the object (around the centres of its boundary pixels), computed
	 * once by the move-to-front algorithm; MiniBall_b holds the points on its boundary.
	 */
	public void DiskMin()
	{
		if ( DiskMin != null ) return;
		if ( Surface < 0 ) Basics( true, false );

		List<Point> points = new ArrayList<Point>( Contour.Size() );
		Iterator<Coordinates> iter = Contour.Iterator();
		while ( iter.hasNext() )
		{
			Coordinates c = iter.next();
			points.add( new PointND( c.X, c.Y ) );
		}
		MiniBall_b ball = new MiniBall_b( 2 );
		MoveToFront( points, points.size(), ball );
		DiskMin = new Disk( ball.center()[0], ball.center()[1], Math.sqrt( ball.squared_radius() ) );
	}

	/**
	 * Smallest disk of the first end points having the points pushed in ball on its boundary. A
	 * point outside the disk is pushed, and moved to the front of the list once done.
	 */
	private static void MoveToFront( List<Point> points, int end, MiniBall_b ball )
	{
		// A circle in the plane is fixed by at most three boundary points, so recursion stops once
		// three points are pushed.
		if ( ball.size() == 3 ) return;
		for ( int i = 0; i < end; i++ )
		{
			Point p = points.get( i );
			// Only a point with positive excess whose push succeeds starts a recursion on the
			// points before it.
			if ( 0 < ball.excess( p ) && ball.push( p ) )
			{
				MoveToFront( points, i, ball );
				ball.pop();
				// Moving the point to the front puts it among the first tested in later passes;
				// removing then inserting keeps the list size unchanged.
				points.remove( i );
				points.add( 0, p );
			}
		}
	}

	/**
	 * Etiquette les composantes connexes (une seule fois) et renvoie leur nombre.
	 * 
	 * @param BackGround
	 * @param EightConnex
	 * @return Nombre de composantes connexes
	 */
	public int ConnectedComponents( int BackGround, boolean EightConnex )
	{
		// Cached with the arguments of the first call; later BackGround or EightConnex values are
		// ignored.
		if ( 0 <= nbCompConnexe ) return nbCompConnexe;
		nbCompConnexe = ccl.Label( image, BackGround, EightConnex );
		return nbCompConnexe;
	}

	public int NbHoles( boolean EightConnex )
	{
		if ( 0 <= nbHoles ) return nbHoles;
		HoleCounter hole = new HoleCounter();
		// Cached like ConnectedComponents: EightConnex is used only on the first call.
		nbHoles = hole.Count( image, ccl, EightConnex );
		hole = null;
		return nbHoles;
	}

	public void MainAxes()
	{
		if ( MainAxis01 != null ) return;
		// This guard tests basics.Centroid rather than Surface.
		if ( basics.Centroid == null ) Basics( true, false );

		PCA pca = new PCA();
		pca.Compute( image, basics.Centroid );

		//Axe 01
		MainAxis01 = new LineSegment( pca.getBarycenter(), pca.getEigenVectors()[0], 2 );
		try
		{
			// A failure of FindExtremities is swallowed, leaving the segment as built from the
			// barycentre and the eigenvector.
			MainAxis01.FindExtremities( image, true );
		}
		catch ( Exception e )
		{
			//On fait avec ce qu'on a...
		}
		// Angle at the origin between the x axis and the first eigenvector direction; it is stored
		// as given and converted to degrees only on request by getAnglePA.
		AngleAP1 = Geometry2D.AngleBAC( new PointND( 1.0, 0.0 ), new PointND( 0.0, 0.0 ), new PointND(
				MainAxis01.vector.get( 0 ), MainAxis01.vector.get( 1 ) ), false );
		EpaisseurAP1 = 0;
		double dist;
		// Same thickness rule as for the diameter: the largest distance from a contour point to
		// its projection on this axis.
		for ( int i = 0; i < Perimetre; i++ )
		{
			dist = metric.Distance( Geometry2D.ProjectionPointOnLine( MainAxis01, Contour.Point( i ) ),
					Contour.Point( i ) );
			if ( dist > EpaisseurAP1 ) EpaisseurAP1 = dist;
		}

		//Axe 02
		SecondAxis02 = new LineSegment( pca.getBarycenter(), pca.getEigenVectors()[1], 2 );
		try
		{
			SecondAxis02.FindExtremities( image, true );
		}
		catch ( Exception e )
		{
			//On fait avec ce qu'on a...
		}
		AngleAP2 = Geometry2D.AngleBAC( new Point3DF( 1.0, 0.0 ), new Point3DF( 0.0, 0.0 ), new Point3DF(
				SecondAxis02.vector.get( 0 ), SecondAxis02.vector.get( 1 ) ), false );
		EpaisseurAP2 = 0;
		for ( int i = 0; i < Perimetre; i++ )
		{
			dist = metric.Distance( Geometry2D.ProjectionPointOnLine( SecondAxis02, Contour.Point( i ) ),
					Contour.Point( i ) );
			if ( dist > EpaisseurAP2 ) EpaisseurAP2 = dist;
		}

		//Nettoyage
		pca = null;
	}

	public void ConvexHull( boolean AklToussaint, int MinimumArea )
	{
		if ( convexhull != null ) return;
		if ( Surface < 0 ) Basics( true, false );
		// The hull is built from Contour, so Basics is run first when needed. The AklToussaint flag is
		// not read, and the filter always uses 8-connexity.
		convexhull = new JShull();
		// The hull is computed from the boundary points rather than from every object pixel.
		convexhull.Compute( Contour.Points(), new AklToussaint( 8 ) );//8 connexité
		convexhull.ComputeProperties( image, MinimumArea );
	}

	public void ProjectionHistograms( int ForbiddenValue )
	{
		if ( HP != null ) return;
		HP = new IntegralProjectionFunction();
		// Does not need Basics; ForbiddenValue is used only on the first call.
		HP.Compute( image, ForbiddenValue );
	}

	public void PolarSignature( int nbCircles )
	{
		if ( SigPol != null ) return;
		if ( Surface < 0 ) Basics( true, false );
		SigPol = new PolarSignature();
		// LongestRadius is passed as stored, so it is -1 unless EuclidianRadii has run earlier.
		SigPol.Compute( image, nbCircles, Barycentre, LongestRadius );
	}

	/**
	 * Dereferences Barycentre, DiskMax, DiskMin, eucdiam, geodiam, convexhull and both axes, so
	 * each must be computed first or a NullPointerException follows; scalars not yet computed
	 * print as -1.
	 */
	public void Display( String string )
	{
		System.out.println( "Measures: " + string );
		System.out.println( "\tSurface = " + Surface );
		System.out.println( "\tPerimetre = " + Perimetre );
		System.out.println( "\tBarycentre = " + Barycentre.X + ", " + Barycentre.Y );
		System.out.println( "\tPlus Petit Rayon = " + ShortestRadius );
		System.out.println( "\tPlus Grand Rayon = " + LongestRadius );
		System.out.println( "\tRayon de la plus grande boule inscrite= " + DiskMax.getRadius() );
		System.out.println( "\tRayon de la plus petite boule circonscrite = " + DiskMin.getRadius() );
		System.out.println( "\tDiametre euclidien = " + eucdiam.Length() + ", epaisseur = " + EpaisseurD );
		System.out.println( "\tDiametre geodesique = " + geodiam.getLength() );
		System.out.println( "\tVariation diametrale moyenne = " + geodiam.getVariationDiametraleMoyenne() );
		System.out.println( "\tNombre de trous = " + nbHoles );
		System.out.println( "\tNombre de composantes connexes = " + nbCompConnexe );
		System.out.println( "\tPerimetre de l'enveloppe convexe = " + convexhull.getPerimeter() );
		System.out.println( "\tSurface de l'enveloppe convexe = " + convexhull.getSurface() );
		System.out.println( "\tNombre de composante d'ecart avec l'enveloppe = " + convexhull.getNcce() );
		System.out.println( "\tLongueur Axe Principal 01 = " + MainAxis01.Length() + ", epaisseur = " + EpaisseurAP1 );
		System.out.println( "\tLongueur Axe Principal 02 = " + SecondAxis02.Length() + ", epaisseur = " + EpaisseurAP2 );
	}

	public void DisplayValues( String string )
	{
		System.out.println( "Affichage des mesures : " + string );
		System.out.println( Surface );
		System.out.println( Perimetre );
		System.out.println( Barycentre.X + " " + Barycentre.Y );
		System.out.println( ShortestRadius );
		System.out.println( LongestRadius );
		System.out.println( eucdiam.Length() );
		System.out.println( geodiam.getLength() );
		System.out.println( geodiam.getVariationDiametraleMoyenne() );
		System.out.println( nbHoles );
		System.out.println( nbCompConnexe );
		System.out.println( convexhull.getPerimeter() );
		System.out.println( convexhull.getSurface() );
		System.out.println( convexhull.getNcce() );
		System.out.println( MainAxis01.Length() );
		System.out.println( SecondAxis02.Length() );
	}

	/**
	 * Returns -1 until ConnectedComponents has run; the other scalar getters below likewise return
	 * -1 until their measure is computed.
	 */
	public int getNbCompConnexe()
	{
		return nbCompConnexe;
	}

	/**
	 * The value is stored in radians, and Degres converts it with Math.toDegrees; it stays -1
	 * before MainAxes.
	 */
	public double getAnglePA( boolean Degres )
	{
		if ( Degres ) return Math.toDegrees( AngleAP1 );
		else return AngleAP1;
	}

	public double getAngleSA( boolean Degres )
	{
		if ( Degres ) return Math.toDegrees( AngleAP2 );
		else return AngleAP2;
	}

	public double getThicknessD()
	{
		return EpaisseurD;
	}

	public double getThicknessPA()
	{
		return EpaisseurAP1;
	}

	public double getThicknessSA()
	{
		return EpaisseurAP2;
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public int getPerimetre()
	{
		return Perimetre;
	}

	public double getLongestRadius()
	{
		return LongestRadius;
	}

	public double getSmallestRadius()
	{
		return ShortestRadius;
	}

	public double getAverageRadius()
	{
		return AverageRadius;
	}

	public int getSurface()
	{
		return Surface;
	}

	public int getNbHoles()
	{
		return nbHoles;
	}

}
