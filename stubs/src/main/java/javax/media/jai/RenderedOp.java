// Stands in for javax.media.jai.RenderedOp of Java Advanced Imaging (not served by any registry the build
// uses): the result of JAI.create, holding the image.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

	private final BufferedImage image;

	RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getAsBufferedImage() {
		return image;
	}
}
