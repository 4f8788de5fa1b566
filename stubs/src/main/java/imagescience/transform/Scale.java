// Stands in for imagescience.transform.Scale of the ImageScience library (not served by any registry the
// build uses): scaling in x, y and z with ImageJ's resizing (scheme 0 nearest neighbour, 1 linear, 2 to 5
// bicubic). The t and c factors must be 1. The aspects of the result are those of the source divided by
// the factors.
package imagescience.transform;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.plugin.Resizer;
import ij.process.ImageProcessor;

import imagescience.image.Aspects;
import imagescience.image.Image;

public class Scale {

	public Image run(Image image, double xfactor, double yfactor, double zfactor, double tfactor, double cfactor, int scheme) {
		if (tfactor != 1 || cfactor != 1) throw new UnsupportedOperationException("Only x, y and z scaling supported.");
		if (xfactor <= 0 || yfactor <= 0 || zfactor <= 0) throw new IllegalArgumentException("Scaling factors must be positive.");
		if (scheme < 0 || 5 < scheme) throw new IllegalArgumentException("Unknown interpolation scheme: " + scheme);
		final int method = scheme == 0 ? ImageProcessor.NONE : (scheme == 1 ? ImageProcessor.BILINEAR : ImageProcessor.BICUBIC);
		ImagePlus imp = image.imageplus();
		final int width = Math.max(1, (int)Math.round(imp.getWidth() * xfactor));
		final int height = Math.max(1, (int)Math.round(imp.getHeight() * yfactor));
		final int depth = Math.max(1, (int)Math.round(imp.getStackSize() * zfactor));
		ImageStack stack = new ImageStack(width, height);
		for (int s = 1; s <= imp.getStackSize(); s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s).duplicate();
			ip.setInterpolationMethod(method);
			stack.addSlice(ip.resize(width, height));
		}
		ImagePlus result = new ImagePlus(imp.getTitle(), stack);
		if (depth != imp.getStackSize()) result = new Resizer().zScale(result, depth, method);
		Aspects a = image.aspects();
		Calibration cal = imp.getCalibration().copy();
		cal.pixelWidth = a.x / xfactor;
		cal.pixelHeight = a.y / yfactor;
		cal.pixelDepth = a.z / zfactor;
		result.setCalibration(cal);
		return Image.wrap(result);
	}
}
