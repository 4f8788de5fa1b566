// Stands in for imagescience.image.ColorImage of the ImageScience library (not served by any registry
// the build uses): an RGB image.
package imagescience.image;

import ij.ImagePlus;

public class ColorImage extends Image {

	protected ColorImage(ImagePlus imp) {
		super(imp);
	}
}
