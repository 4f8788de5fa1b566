package geometry.convexhull;

import java.awt.image.BufferedImage;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

/**
 * 2D convex hull of a binary object or of a list of points, and the measures derived from it.
 * Compute gives the hull, ComputeProperties then draws it over the original image.
 */
public interface ConvexHull
{
	/**
	 * Computes the hull of the boundary points of the object in the image.
	 * @param image Binary image (object pixels > 0).
	 * @param akl Akl-Toussaint reduction applied to the points first, or null.
	 */
	void Compute(BufferedImage image, AklToussaint akl);

	/**
	 * Computes the hull of the points. The list given is not shortened.
	 * @param points Points.
	 * @param akl Akl-Toussaint reduction applied to the points first, or null.
	 */
	void Compute(List<Coordinates> points, AklToussaint akl);

	/**
	 * Draws the hull computed last in an image of the size of Original, and measures its perimeter,
	 * its surface and the number of components of the hull not covered by the object.
	 * @param Original Image the hull was computed from.
	 * @param Threshold Components smaller than this are not counted (1 or less counts them all).
	 */
	void ComputeProperties(BufferedImage Original, int Threshold);

	/** @return The hull pixels that the object does not cover. */
	BufferedImage getDifferences();

	/** @return The hull vertices, in order. */
	List<Coordinates> getHull();

	/** @return The filled hull as a binary image. */
	BufferedImage getHullShape();

	/** @return The number of pixels of the hull outline. */
	int getPerimeter();

	/** @return The number of pixels of the filled hull. */
	int getSurface();

	/** @return The number of components of the hull not covered by the object. */
	int getNcce();
}
