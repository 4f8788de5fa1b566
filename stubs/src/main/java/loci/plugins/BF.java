// Stands in for loci.plugins.BF of the Bio-Formats ImageJ plugins (not served by any registry the build
// uses): opens the file of the options with ImageJ's Opener (TIFF, multi-page TIFF and the other formats
// ImageJ reads) as a single series.
package loci.plugins;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.io.IOException;

import loci.formats.FormatException;
import loci.plugins.in.ImporterOptions;

public class BF {

	public static ImagePlus[] openImagePlus(ImporterOptions options) throws FormatException, IOException {
		String path = options.getId();
		if (path == null || !new File(path).isFile()) throw new IOException("File not found: " + path);
		ImagePlus imp = new Opener().openImage(path);
		if (imp == null) throw new FormatException("Unsupported file format: " + path);
		return new ImagePlus[] {imp};
	}
}
