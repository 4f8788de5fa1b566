// Stands in for imagescience.image.Image of the ImageScience library (not served by any registry the
// build uses): an ImageJ ImagePlus seen as an image of x, y, z, t and c dimensions.
package imagescience.image;

import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

public class Image {

	protected final ImagePlus imp;

	protected Image(ImagePlus imp) {
		this.imp = imp;
	}

	/** Wraps an ImagePlus (a ColorImage for RGB images). */
	public static Image wrap(ImagePlus imp) {
		return imp.getType() == ImagePlus.COLOR_RGB ? new ColorImage(imp) : new Image(imp);
	}

	public ImagePlus imageplus() {
		return imp;
	}

	public Dimensions dimensions() {
		return new Dimensions(imp.getWidth(), imp.getHeight(), imp.getNSlices(), imp.getNFrames(), imp.getNChannels());
	}

	/** The pixel sizes, from the calibration (1 when not set). */
	public Aspects aspects() {
		Calibration cal = imp.getCalibration();
		return new Aspects(cal.pixelWidth, cal.pixelHeight, cal.pixelDepth, cal.frameInterval == 0 ? 1 : cal.frameInterval, 1);
	}

	/** The minimum and maximum values over all the planes (luminance for colour images). */
	public double[] extrema() {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int s = 1; s <= imp.getStackSize(); s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			ip.resetMinAndMax();
			min = Math.min(min, ip.getMin());
			max = Math.max(max, ip.getMax());
		}
		return new double[] {min, max};
	}
}
