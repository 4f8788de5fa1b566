// Stands in for imagescience.image.Coordinates of the ImageScience library (not served by any registry
// the build uses): a position in x, y, z, t and c (0-based).
package imagescience.image;

public class Coordinates {

	public int x, y, z, t, c;

	public Coordinates(int x, int y, int z, int t, int c) {
		this.x = x; this.y = y; this.z = z; this.t = t; this.c = c;
	}
}
