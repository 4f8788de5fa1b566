// Stands in for javax.media.jai.JAI of Java Advanced Imaging (not served by any registry the build uses):
// the "fileload" and "filestore" operations, done with javax.imageio (and ImageJ for PGM).
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class JAI {

	/**
	 * create("fileload", path) reads an image; create("filestore", image, path, format, params) writes it.
	 */
	public static RenderedOp create(String operation, Object... args) {
		try {
			switch (operation.toLowerCase()) {
			case "fileload": {
				BufferedImage image = javax.imageio.ImageIO.read(new File((String)args[0]));
				if (image == null) {
					// No javax.imageio reader (e.g. PGM): ImageJ is tried.
					ij.ImagePlus imp = new ij.io.Opener().openImage((String)args[0]);
					if (imp == null) throw new IOException("Cannot read: " + args[0]);
					image = imp.getBufferedImage();
				}
				return new RenderedOp(image);
			}
			case "filestore": {
				// Only a BufferedImage is accepted here, unlike JAI's filestore, which takes any
				// RenderedImage source.
				BufferedImage image = (BufferedImage)args[0];
				String format = (String)args[2];
				boolean written = javax.imageio.ImageIO.write(image, format, new File((String)args[1]));
				// PGM has no javax.imageio writer: ImageJ writes it.
				if (!written && format.equalsIgnoreCase("pgm"))
					written = new ij.io.FileSaver(new ij.ImagePlus("", image)).saveAsPgm((String)args[1]);
				if (!written) throw new IOException("No " + format + " writer for this image.");
				return new RenderedOp(image);
			}
			default:
				throw new IllegalArgumentException("Operation not supported: " + operation);
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
