/*
 * Holds an axis-aligned 3D box as a Min and a Max point, with no ordering or validation. The
 * Point3DF-taking setters store the caller's objects by reference. The XYZ setters write into
 * whatever points are currently held, so after setAll(Point3DF, Point3DF) they also modify the
 * caller's points.
 */
package mathematics.primitives;

import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

public class Box3D {

	/**
	 * Default corners are private Point3DF objects until replaced by a setter.
	 */
	private Point Min = new Point3DF();

	private Point Max = new Point3DF();

	public Box3D() {
	}

	public Box3D(Point3DF Min, Point3DF Max) {
		this.Min = Min;
		this.Max = Max;
	}

	public Point getMax() {
		return Max;
	}

	public void setMax(Point3DF Max) {
		this.Max = Max;
	}

	public void setMaxXYZ(double X, double Y, double Z) {
		Max.setXYZ(X, Y, Z);
	}

	public Point getMin() {
		return Min;
	}

	public void setMin(Point Min) {
		this.Min = Min;
	}

	public void setMinXYZ(double X, double Y, double Z) {
		Min.setXYZ(X, Y, Z);
	}

	public void setAll(Point3DF Min, Point3DF Max) {
		this.Min = Min;
		this.Max = Max;
	}
	
	/**
	 * Writes in place through setMinXYZ and setMaxXYZ, so min and max are not swapped if given
	 * reversed.
	 */
	public void setAll(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
		setMinXYZ(minx, miny, minz);
		setMaxXYZ(maxx, maxy, maxz);
	}

}
