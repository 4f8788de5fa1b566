/*
 * Holds a sphere as a center point and a radius. Constructors and setters accept the center as a
 * Point, as a Coordinate or Coordinates holder, or as three doubles.
 */
package mathematics.primitives;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

public class Sphere
{
	private double Radius;
	private Point Center = new Point3DF();

	public
	Sphere()
	{
	}

	public
	Sphere(Point Center, double Radius)
	{
	this.Center = Center;
	this.Radius = Radius;
	}

	public
	Sphere(Coordinate Center, double Radius)
	{
	setCenter(Center); setRadius(Radius);
	}

	public
	Sphere(Coordinates Center, double Radius)
	{
	setCenter(Center); setRadius(Radius);
	}

	public 
	Sphere(double X, double Y, double Z, double Radius)
	{
	Center.setXYZ(X,Y,Z); this.Radius = Radius;
	}

	public
	Point getCenter()
	{
	return Center;
	}

	/**
	 * Stores the given Point itself, not a copy. Later setCenter(x, y, z) calls then write into
	 * that caller-owned object, and changes the caller makes to it move the sphere.
	 */
	public
	void setCenter(Point Center)
	{
	this.Center = Center;
	}

	public
	void setCenter(Coordinate Center)
	{
	// The Coordinate and Coordinates setters copy X, Y and Z into the Point currently held rather
	// than replacing it.
	setCenter(Center.X, Center.Y, Center.Z);
	}

	public
	void setCenter(Coordinates Center)
	{
	setCenter(Center.X, Center.Y, Center.Z);
	}

	public
	void setCenter(double x, double y, double z)
	{
	Center.setXYZ(x,y,z);
	}

	public
	double getRadius()
	{
	return Radius;
	}

	public
	void setRadius(double Radius)
	{
	this.Radius = Radius;
	}

	}
