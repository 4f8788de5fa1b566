// Stands in for imagescience.image.Aspects of the ImageScience library (not served by any registry the
// build uses): the size of an image element in each dimension.
package imagescience.image;

public class Aspects {

	public double x, y, z, t, c;

	public Aspects(double x, double y, double z, double t, double c) {
		this.x = x; this.y = y; this.z = z; this.t = t; this.c = c;
	}
}
