// Stands in for imagescience.utility.I5DResource of the ImageScience library (not served by any registry
// the build uses): the bridge to the Image5D plugin, which is not available here, so no ImagePlus is an
// Image5D and the conversions cannot be done.
package imagescience.utility;

import ij.ImagePlus;

public class I5DResource {

	public static boolean instance(ImagePlus imp) {
		return imp != null && imp.getClass().getName().equals("i5d.Image5D");
	}

	public static ImagePlus convert(ImagePlus imp, boolean adopt) {
		throw new UnsupportedOperationException("Image5D is not available.");
	}

	public static void transfer(ImagePlus source, ImagePlus destination, int[][] indices) {
		throw new UnsupportedOperationException("Image5D is not available.");
	}

	public static void minmax(ImagePlus imp, double min, double max) {
		throw new UnsupportedOperationException("Image5D is not available.");
	}
}
