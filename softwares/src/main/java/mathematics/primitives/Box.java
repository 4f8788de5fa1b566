/*
 * Represents an axis-aligned rectangle in the plane as four corner points plus cached Width and
 * Height. InfG holds min X and min Y, InfD max X and min Y, SupG min X and max Y, and SupD max X
 * and max Y. The two-point constructors and Set sort the coordinates into that layout, then call
 * WidthHeight. The setMin and setMax methods and the single-corner setters do not recompute the
 * cached size, so WidthHeight must be called after them. Draw uses only InfG and SupD as opposite
 * corners.
 */
package mathematics.primitives;

import images.ImageDrawer;

import java.awt.image.BufferedImage;

import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;
import mathematics.primitives.pointsTiTi.PointI;

/** 
 * <p>Project : MathematicsAndStatistics</p>
 * 
 * <p>Description : Boite (4 coins) de points. Juste un rectangle, pas de profondeur</p>
 */

public class Box
{
	/**
	 * Corners start as distinct Point3DF objects so the coordinate setters can write into them in
	 * place.
	 */
	private Point InfG = new Point3DF();
	private Point InfD = new Point3DF();
	private Point SupG = new Point3DF();
	private Point SupD = new Point3DF();
	
	/**
	 * Cached size; refreshed only by WidthHeight.
	 */
	private double Width;
	private double Height;
		
	protected String Nom = null;
	
	public Box(){}
	
	public Box(Point InfG, Point InfD, Point SupG, Point SupD) {
		SetAll(InfG,InfD,SupG,SupD);
	}

	public Box(Point p1, Point p2) {
		BoiteF(p1,p2);
	}
	
	/**
	 * Orders the two points into min and max per axis, so either pair of opposite corners works;
	 * e.g. p1 = (5,1), p2 = (2,4) gives min (2,1), max (5,4), width 3, height 3.
	 */
	private void BoiteF(Point p1, Point p2) {
		// With equal X the else branch runs, which yields the same corners.
		if (p1.getX() < p2.getX()) {
			InfG.setX(p1.getX());
			SupG.setX(p1.getX());
			InfD.setX(p2.getX());
			SupD.setX(p2.getX());
		} else {
			InfG.setX(p2.getX());
			SupG.setX(p2.getX());
			InfD.setX(p1.getX());
			SupD.setX(p1.getX());
		}	
		if (p1.getY() < p2.getY()) {
			InfG.setY(p1.getY());
			InfD.setY(p1.getY());
			SupD.setY(p2.getY());
			SupG.setY(p2.getY());
		} else {
			InfG.setY(p2.getY());
			InfD.setY(p2.getY());
			SupD.setY(p1.getY());
			SupG.setY(p1.getY());
		}

		WidthHeight();
	}
	
	public Box(PointI p1, PointI p2) {
		BoiteI(p1,p2);
	}

	/**
	 * Integer counterpart of BoiteF with the same ordering rules.
	 */
	private void BoiteI(PointI p1, PointI p2) {
		if (p1.getX() < p2.getX()) {
			InfG.setX(p1.getX());
			SupG.setX(p1.getX());
			InfD.setX(p2.getX());
			SupD.setX(p2.getX());
		} else {
			InfG.setX(p2.getX());
			SupG.setX(p2.getX());
			InfD.setX(p1.getX());
			SupD.setX(p1.getX());
		}	
		if (p1.getY() < p2.getY()) {
			InfG.setY(p1.getY());
			InfD.setY(p1.getY());
			SupD.setY(p2.getY());
			SupG.setY(p2.getY());
		} else {
			InfG.setY(p2.getY());
			InfD.setY(p2.getY());
			SupD.setY(p1.getY());
			SupG.setY(p1.getY());
		}
		
		WidthHeight();
	}
	
	/**
	 * Draw a box into an image
	 */
	public void Draw(BufferedImage image, float[] color, int order) {
		// Casting to int truncates fractional corner coordinates toward zero.
		ImageDrawer.Rectangle(image, (int)InfG.getX(), (int)InfG.getY(), (int)SupD.getX(), (int)SupD.getY(), order, color);
	}

	/**
	 * Sets the box from two opposite points.
	 */
	public void Set(PointI p1, PointI p2) {
		BoiteI(p1,p2);
	}
	
	public void Set(Point p1, Point p2) {
		BoiteF(p1,p2);
	}
	
	public Point getInfD() {
		return InfD;
	}

	/**
	 * Replaces only this corner object; the other corners and the cached size are left unchanged.
	 */
	public void setInfD(Point infD) {
		InfD = infD;
	}

	public Point getInfG() {
		return InfG;
	}

	public void setInfG(Point infG) {
		InfG = infG;
	}

	public Point getSupD() {
		return SupD;
	}

	public void setSupD(Point supD) {
		SupD = supD;
	}

	public Point getSupG() {
		return SupG;
	}

	public void setSupG(Point supG) {
		SupG = supG;
	}	
	
	/**
	 * Stores the given objects themselves, so later changes to them alter this box. They are not
	 * reordered, so they must already follow the corner layout.
	 */
	public void SetAll(Point InfG, Point InfD, Point SupG, Point SupD) {
		this.InfG = InfG;
		this.InfD = InfD;
		this.SupG = SupG;
		this.SupD = SupD;
		
		WidthHeight();
	}
	
	/**
	 * Writes into the existing corner objects without sorting, so minx and miny are expected to be
	 * no greater than maxx and maxy.
	 */
	public void SetAll(int minx, int miny, int maxx, int maxy) {
		InfG.setXY(minx,miny);
		InfD.setXY(maxx,miny);
		SupG.setXY(minx,maxy);
		SupD.setXY(maxx,maxy);
		
		WidthHeight();
	}

	/**
	 * Calculate Width and Height 
	 */
	public void WidthHeight(){
		// Width comes from the top edge X values and Height from the left edge Y values; they
		// equal the bottom and right edges only while the corners stay consistent.
		Width = SupD.getX()-SupG.getX();
		Height = SupG.getY()-InfG.getY();
	}
	
	public double getWidth() {
		return Width;
	}
	
	public double getHeight() {
		return Height;
	}
	
	public double getMinX() {
		return InfG.getX();
	}
	
	public double getMaxX() {
		return SupD.getX();
	}
	
	public double getMinY() {
		return InfG.getY();
	}
	
	public double getMaxY() {
		return SupD.getY();
	}
	
	/**
	 * Moves both left corners together but leaves Width stale until WidthHeight is called.
	 */
	public void setMinX(double X) {
		SupG.setX(X);
		InfG.setX(X);
	}
	
	public void setMinY(double Y) {
		InfD.setY(Y);
		InfG.setY(Y);
	}
	
	public void setMaxX(double X) {
		InfD.setX(X);
		SupD.setX(X);
	}
	
	public void setMaxY(double Y) {
		SupD.setY(Y);
		SupG.setY(Y);
	}
	
	/**
	 * Get object's name
	 */
	public String getName() {
		return Nom;
	}
	
	public int getDisplayType(){
		return -1;
	}
	
	/**
	 * Set object's name
	 */
	public void setName(String Nom) {
		this.Nom = Nom;
	}
	
	public void setDisplayType(int Type){
	}

	/**
	 * Returns the name, which is null unless setName was called.
	 */
	@Override
	public String toString(){
		return this.Nom;
	}
}
