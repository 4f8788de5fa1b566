// Stands in for imagescience.transform.Translate of the ImageScience library (not served by any registry
// the build uses): translation in x, y and z; the values come from the source at (x-dx, y-dy, z-dz),
// interpolated in the plane by ImageJ (scheme 0 nearest neighbour, 1 linear, 2 to 5 bicubic) and linearly
// between planes (nearest plane for scheme 0). The positions out of the source get the background value.
package imagescience.transform;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import imagescience.image.Image;

public class Translate {

	public double background = 0;

	public Image run(Image image, double dx, double dy, double dz, int scheme) {
		if (scheme < 0 || 5 < scheme) throw new IllegalArgumentException("Unknown interpolation scheme: " + scheme);
		ImagePlus imp = image.imageplus();
		final int width = imp.getWidth(), height = imp.getHeight(), depth = imp.getStackSize();
		ImageStack source = imp.getStack();
		ImageStack stack = new ImageStack(width, height);
		for (int z = 0; z < depth; z++) {
			ImageProcessor result = source.getProcessor(1).createProcessor(width, height);
			double sz = z - dz;
			int z0 = scheme == 0 ? (int)Math.round(sz) : (int)Math.floor(sz);
			double wz = scheme == 0 ? 0 : sz - z0;
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					double sx = x - dx, sy = y - dy;
					boolean inside = -0.5 <= sx && sx <= width - 0.5 && -0.5 <= sy && sy <= height - 0.5
							&& 0 <= z0 && (z0 < depth - 1 || (z0 == depth - 1 && wz == 0));
					if (result instanceof ColorProcessor) {
						result.set(x, y, inside ? source.getProcessor(z0 + 1).getPixel((int)Math.round(sx), (int)Math.round(sy)) : (int)background);
					} else {
						double v = background;
						if (inside) {
							v = Sample(source.getProcessor(z0 + 1), sx, sy, scheme);
							if (wz != 0) v = (1 - wz) * v + wz * Sample(source.getProcessor(z0 + 2), sx, sy, scheme);
						}
						result.setf(x, y, (float)v);
					}
				}
			stack.addSlice(result);
		}
		ImagePlus res = new ImagePlus(imp.getTitle(), stack);
		res.setCalibration(imp.getCalibration().copy());
		return Image.wrap(res);
	}

	private static double Sample(ImageProcessor ip, double x, double y, int scheme) {
		if (scheme == 0) return ip.getf((int)Math.round(x), (int)Math.round(y));
		if (scheme == 1) return ip.getInterpolatedValue(x, y);
		return ip.getBicubicInterpolatedPixel(x, y, ip);
	}
}
