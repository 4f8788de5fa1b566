package measures.hedgehop;

import images.ImageConverter;

import java.awt.image.BufferedImage;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

import measures.BasicMeasures;

/**
 * 
 * Compute the tortuosity on a 2D blob.
 * The distance between two points is the Montanary distance, the diameter is the geodesic diameter.
 */
public class Tortuosity {	

	private DistanceMapComputer dmc = new DistanceMapComputer();
	private BasicMeasures bbcps = new BasicMeasures();
	private Metric euclidian = new Euclidian();

	private double [][] TortuosityMap = null;
	private int [] TortuosityHistogram = null;


	/**
	 * 	Compute the tortuosity map on a 2D blob.
	 * The distance between two points is the Montanary distance, the diameter is the geodesic diameter.
	 * 
	 * @param image Image.
	 * @param DistanceForDiameter Structuring element.
	 * @param DistanceForTortuosity Structuring element (can be the same another this one).
	 * @param Step Distance of between two points (can be put to 1).
	 */
	public void Compute(BufferedImage image, Distance DistanceForDiameter, Distance DistanceForTortuosity, int Step) {
		// Boundary and centroid come from the image's basic measures, and the call then reaches an
		// overload that always throws.
		bbcps.Compute(image, true);
		Compute(image, bbcps.Boundary, bbcps.Centroid, DistanceForDiameter, DistanceForTortuosity, Step);
	}


	/**
	 * 	Compute the tortuosity map on a 2D blob.
	 * The distance between two points is the Montanary distance, the diameter is the geodesic diameter.
	 * 
	 * @param image Image.
	 * @param Contour Boundary of the blob.
	 * @param Centroid Centre of the blob.
	 * @param DistanceForDiameter Mask for geodesic distance and diameter.
	 * @param DistanceForTortuosity Mask for geodesic distance for tortuosity.
	 * @param Step Distance of between two points (can be put to 1).
	 */
	public void Compute(BufferedImage image, CoordinatesManager Contour, Coordinate Centroid, Distance DistanceForDiameter, Distance DistanceForTortuosity, int Step) {
		// The image is converted to a boolean array before delegating, but the delegate throws, so
		// no map is produced.
		boolean[][] input = ImageConverter.ImageToBoolean(image);
		Compute(input, Contour, Centroid, DistanceForDiameter, DistanceForTortuosity, Step);
		input=null;
	}



	/**
	 * Compute the tortuosity map on a blob.
	 * The distance between two points is the Montanary distance, the diameter is the geodesic diameter.
	 * 
	 * @param Input Image.
	 * @param Boundary Boudary of the blob.
	 * @param Centroid Centre of the blob.
	 * @param DistanceForDiameter Structuring element for geodesic distance and diameter.
	 * @param DistanceForTortuosity Structuring element for geodesic distance for tortuosity (can be the same another the previous one).
	 * @param Step Distance of between two points (can be put to 1).
	 */
	public void Compute(boolean[][] Input, CoordinatesManager Boundary, Coordinate Centroid, Distance DistanceForDiameter, Distance DistanceForTortuosity, int Step) {
		// Always throws, so TortuosityMap and TortuosityHistogram stay null.
		throw new UnsupportedOperationException("To upgrade.");			
	}



	public void ComputeTortuosity(boolean[][] Input, Coordinates Start, Coordinates End, Distance Dist, int Step) {
		throw new UnsupportedOperationException("To upgrade.");			
	}




	/**
	 * Returns the internal array itself; it is null because no computation fills it.
	 */
	public double[][] TortuosityMap() {
		return TortuosityMap;
	}


	public int[] TortuosityHistogram() {
		return TortuosityHistogram;
	}
}
