// Stands in for imagescience.transform.Embed of the ImageScience library (not served by any registry the
// build uses): places an image at a position in a larger x, y, z image (t and c sizes unchanged), the
// rest being filled by the filling scheme: 0 zero, 1 minimum, 2 maximum, 3 repeat, 4 mirror, 5 clamp.
package imagescience.transform;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;

public class Embed {

	public static final int ZERO = 0, MINIMUM = 1, MAXIMUM = 2, REPEAT = 3, MIRROR = 4, CLAMP = 5;

	public Image run(Image image, Dimensions dims, Coordinates pos, int filling) {
		Dimensions in = image.dimensions();
		if (dims.t != in.t || dims.c != in.c || pos.t != 0 || pos.c != 0)
			throw new UnsupportedOperationException("Only x, y and z embedding supported.");
		if (filling < ZERO || CLAMP < filling) throw new IllegalArgumentException("Unknown filling scheme: " + filling);
		ImagePlus imp = image.imageplus();
		ImageStack source = imp.getStack();
		double[] extrema = image.extrema();
		final double fill = filling == MINIMUM ? extrema[0] : (filling == MAXIMUM ? extrema[1] : 0);
		ImageStack stack = new ImageStack(dims.x, dims.y);
		for (int z = 0; z < dims.z; z++) {
			ImageProcessor result = source.getProcessor(1).createProcessor(dims.x, dims.y);
			int sz = Index(z - pos.z, in.z, filling);
			for (int y = 0; y < dims.y; y++) {
				int sy = Index(y - pos.y, in.y, filling);
				for (int x = 0; x < dims.x; x++) {
					int sx = Index(x - pos.x, in.x, filling);
					boolean inside = sx >= 0 && sy >= 0 && sz >= 0;
					if (result instanceof ColorProcessor)
						result.set(x, y, inside ? source.getProcessor(sz + 1).get(sx, sy) : (filling == MAXIMUM ? 0xffffff : 0));
					else result.setf(x, y, inside ? source.getProcessor(sz + 1).getf(sx, sy) : (float)fill);
				}
			}
			stack.addSlice(result);
		}
		ImagePlus res = new ImagePlus(imp.getTitle(), stack);
		res.setCalibration(imp.getCalibration().copy());
		return Image.wrap(res);
	}

	/** The source index of i for a source of size n, or -1 for a constant filling outside the source. */
	private static int Index(int i, int n, int filling) {
		if (0 <= i && i < n) return i;
		switch (filling) {
		case REPEAT: return Math.floorMod(i, n);
		case MIRROR:
			if (n == 1) return 0;
			int p = Math.floorMod(i, 2 * n - 2);
			return p < n ? p : 2 * n - 2 - p;
		case CLAMP: return i < 0 ? 0 : n - 1;
		default: return -1;
		}
	}
}
