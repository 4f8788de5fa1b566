/*
 * Declares the distance operations a metric must provide, each returning a double, for every
 * pairing of arrays, Point, PointI, Coordinate, Coordinates and six raw coordinates. Callers
 * holding a Metric, such as Euclidian, can change the measure without changing how they ask for a
 * distance.
 */
package mathematics.metrics;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;

public interface Metric
{
	public double Distance(double[] v1, double[] v2);
	public double Distance(float[] v1, float[] v2);
	public double Distance(int[] v1, int[] v2);
	public double Distance(Point p1, Point p2);
	public double Distance(PointI p1, PointI p2);
	public double Distance(Point p1, PointI p2);
	
	public double Distance(Coordinates u, Coordinates v);
	public double Distance(Point u, Coordinates v);
	public double Distance(PointI u, Coordinates v);
	public double Distance(Coordinate u, Coordinate v);
	public double Distance(Point u, Coordinate v);
	public double Distance(PointI u, Coordinate v);
	public double Distance(Coordinates u, Coordinate v);
	public double Distance(double Ux, double Uy, double Uz, double Vx, double Vy, double Vz);
}
