/*
 * Defines a Metric tied to a 2D boolean mask and a non-chamfer Distance, which the constructor
 * checks and stores. Every Distance overload, whatever its argument types, throws
 * UnsupportedOperationException. An instance can therefore be built and passed to code that
 * expects a Metric, but any distance query on it fails when called.
 */
package measures.hedgehop;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

public class GeodesicDistance implements Metric {

	/**
	 * Set only by the constructor, so it is never a chamfer distance and always has dimension 2.
	 */
	protected Distance distance = null;
	/**
	 * Holds the array reference passed to the constructor, so later changes the caller makes to
	 * that array show through this field.
	 */
	protected boolean[][] Mask = null;
	/**
	 * Field initializers run before the constructor body, so both computers are created even when
	 * the constructor then rejects its arguments.
	 */
	protected DistanceMapComputer dmc2 = new DistanceMapComputer();
	protected DistanceMap3DComputer dmc3 = new DistanceMap3DComputer();



	public GeodesicDistance(Distance dist, boolean[][] mask) {
		// A chamfer distance fails with IllegalArgumentException before the dimension is checked,
		// and a null dist fails here on the first call.
		if (dist.isChamfer())
			throw new IllegalArgumentException("Montanary distance is required.");
		// This is thrown as an Error, not an Exception, so a caller that catches Exception will
		// not handle a wrong dimension.
		if (dist.getDimension()!=2)
			throw new Error("Only two dimension implemented.");

		Mask = mask;	
		distance = dist;
	}


	/**
	 * Both floating-point array overloads throw before reading their arguments, so null or
	 * mismatched arrays never reach any check.
	 */
	@Override
	public double Distance(double Vector1[], double Vector2[]) {
		throw new UnsupportedOperationException("Empty method, double coordinates not supported.");		
	}

	@Override
	public double Distance(float Vector1[], float Vector2[]) {
		throw new UnsupportedOperationException("Empty method, double coordinates not supported.");		
	}

	public double Distance(int Vector1[], int Vector2[]) {
		throw new UnsupportedOperationException("To upgrade.");		
	}

	public double Distance(short Vector1[], short Vector2[]) {
		throw new UnsupportedOperationException("To upgrade.");		
	}


	public double Distance(Vector u, Vector v) {
		throw new UnsupportedOperationException("Empty method, double coordinates not supported.");		
	}

	public double Distance(VectorI u, VectorI v) {
		throw new UnsupportedOperationException("To upgrade.");		
	}

	public double Distance(Vector u, VectorI v) {
		throw new UnsupportedOperationException("Empty method, double coordinates not supported.");		
	}  



	@Override
	public double Distance(Point u, Point v) {
		throw new UnsupportedOperationException("Empty method, double coordinates not supported.");		
	}

	@Override
	public double Distance(PointI u, PointI v) {
		throw new UnsupportedOperationException("To upgrade.");		
	}

	public double Distance(Point u, PointI v) {
		throw new UnsupportedOperationException("Empty method, double coordinates not supported.");		
	}  


	/**
	 * Like every overload from here down, this throws without reading its arguments.
	 */
	@Override
	public double Distance(double Ux, double Uy, double Uz, double Vx, double Vy, double Vz) {
		throw new UnsupportedOperationException("Empty method, not implemented (yet).");		
	}


	@Override
	public double Distance(Coordinates u, Coordinates v) {
		throw new UnsupportedOperationException("Empty method, not implemented (yet).");		
	}

	@Override
	public double Distance(Point u, Coordinates v) {
		throw new UnsupportedOperationException("Empty method, not implemented (yet).");		
	}

	public double Distance(PointI u, Coordinates v) {
		throw new UnsupportedOperationException("Empty method, not implemented (yet).");		
	}  



	@Override
	public double Distance(Coordinate u, Coordinate v) {
		throw new UnsupportedOperationException("Empty method, not implemented (yet).");	
	}

	@Override
	public double Distance(Point u, Coordinate v) {
		throw new UnsupportedOperationException("Empty method, not implemented (yet).");	
	}

	public double Distance(PointI u, Coordinate v) {
		throw new UnsupportedOperationException("Empty method, not implemented (yet).");	
	}



	@Override
	public double Distance(Coordinates p1, Coordinate p2) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
