// Stands in for imagescience.image.Dimensions of the ImageScience library (not served by any registry
// the build uses): the x, y, z, t and c sizes of an image.
package imagescience.image;

public class Dimensions {

	public int x, y, z, t, c;

	public Dimensions(int x, int y, int z, int t, int c) {
		this.x = x; this.y = y; this.z = z; this.t = t; this.c = c;
	}
}
