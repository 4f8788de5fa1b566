/*
 * Models a disk by a center point and a strictly positive radius. Each center setter funnels into
 * setCenter(x, y), which copies only X and Y into the disk's own Point3DF. The caller's object is
 * never kept and any Z is ignored. Each radius-taking constructor goes through setRadius and so
 * throws for a radius of zero or below. The no-argument constructor leaves the radius at 0.
 */
package mathematics.primitives;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

/** 
 * <p>Project : MathematicsAndStatistics</p>
 * 
 * <p>Description : Disk made of a center and a Radius.</p>
 */

public class Disk {
	
	private double Radius = 0;

	/**
	 * The disk's own point; every center setter writes into it rather than replacing it.
	 */
	private Point Center = new Point3DF();

	public Disk() {
	}

	public Disk(Point Center, double Radius) {
		setCenter(Center);
		setRadius(Radius);
	}

	public Disk(Coordinate Center, double Radius) {
		setCenter(Center);
		setRadius(Radius);
	}
	
	public Disk(Coordinates Center, double Radius) {
		setCenter(Center);
		setRadius(Radius);
	}
	
	public Disk(double x, double y, double Radius) {
		setCenter(x, y);
		setRadius(Radius);
	}
	
	/**
	 * Returns the internal point, so changing it moves the disk.
	 */
	public Point getCenter() {
		return Center;
	}

	/**
	 * Copies X and Y, so later changes to the argument do not move the disk.
	 */
	public void setCenter(Point Center) {
		setCenter(Center.getX(), Center.getY());
	}

	public void setCenter(Coordinate Center) {
		setCenter(Center.X, Center.Y);
	}	
	
	public void setCenter(Coordinates Center) {
		setCenter(Center.X, Center.Y);
	}	
	
	public void setCenter(double x, double y) {
		Center.setXY(x, y);
	}

	public double getRadius() {
		return Radius;
	}

	public void setRadius(double Radius) {
		// Zero is rejected as well as negative values, and the stored radius is left unchanged
		// when this throws.
		if (Radius <= 0.)
			throw new IllegalArgumentException("Radius negative or null.");
		else
			this.Radius = Radius;
	}
}
