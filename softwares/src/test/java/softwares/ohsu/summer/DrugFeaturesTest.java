/*
 * Builds two synthetic wells in a temporary folder, runs DrugFeatures.Compute on the parent folder
 * and then ComputeRatio, and checks the per-well feature table, the statistics file and the pooled
 * table. The order matters: the per-well checks follow Compute, and the pooled ratio checks follow
 * ComputeRatio.
 */
package softwares.ohsu.summer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import images.ImageNew;

class DrugFeaturesTest {

	/** One well: two nuclei (labels 1 and 2) in the int basins the DAPI segmentation writes. */
	private static void well(File dir, int drug) throws Exception {
		dir.mkdirs();
		// This 20x10 image is only a template for the four same-size images. The basins come from
		// ImageNew.SameInteger, so the labels sit in an integer raster.
		BufferedImage gray = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage basins = ImageNew.SameInteger(gray), roi = ImageNew.Same(gray), dapi = ImageNew.Same(gray), marker = ImageNew.Same(gray);
		// Each nucleus is a 4x4 square of 16 pixels. Nucleus 2 is the same square shifted 10
		// pixels right, with DAPI 50 instead of 100, and it gets no marker, so its marker stays 0.
		for(int y=2; y<6; ++y) for(int x=2; x<6; ++x) {
			basins.getRaster().setSample(x, y, 0, 1); roi.getRaster().setSample(x, y, 0, 255);
			dapi.getRaster().setSample(x, y, 0, 100); marker.getRaster().setSample(x, y, 0, drug);
			basins.getRaster().setSample(x+10, y, 0, 2); roi.getRaster().setSample(x+10, y, 0, 255);
			dapi.getRaster().setSample(x+10, y, 0, 50);
		}
		// Each well folder holds these four files under these exact names before Compute runs.
		ImageIO.Write(basins, dir + "/Watershed - Basins.tif", 8);
		ImageIO.Write(roi, dir + "/Segmentation - ROI.png", 6);
		ImageIO.Write(dapi, dir + "/Original.png", 6);
		ImageIO.Write(marker, dir + "/Marker.tif", 8);
	}

	@Test
	void featuresPerNucleusThenRatios(@TempDir Path tmp) throws Exception {
		// w1 gets marker 80 and w2 gets marker 40, so the pooled table ends with four rows, two
		// per well.
		well(tmp.resolve("w1").toFile(), 80);
		well(tmp.resolve("w2").toFile(), 40);
		DrugFeatures df = new DrugFeatures();
		df.Compute(tmp.toString());

		FichierTabule f = new FichierTabule(tmp + "/w1/Features.txt", true);
		assertEquals(2, f.Height());
		// Row 0 is nucleus 1: column 6 holds its 16-pixel area, column 7 its mean DAPI of 100, and
		// column 9 its marker of 80. Row 1 has DAPI 50 and marker 0.
		assertEquals(16, f.getValueInt(0, 6));
		assertEquals(100., f.getValueDouble(0, 7));
		assertEquals(50., f.getValueDouble(1, 7));
		assertEquals(80., f.getValueDouble(0, 9));
		assertEquals(0., f.getValueDouble(1, 9));
		assertTrue(new File(tmp + "/w1/Statistics.txt").length() > 0);

		df.ComputeRatio(tmp.toString());
		FichierTabule all = new FichierTabule(tmp + "/Features.txt", true);
		assertEquals(4, all.Height());
		// DAPI ratios: over the 5% lowest average (50), at least 1.
		assertEquals(2., all.getValueDouble(0, 8));
		assertEquals(1., all.getValueDouble(1, 8));
	}
}
