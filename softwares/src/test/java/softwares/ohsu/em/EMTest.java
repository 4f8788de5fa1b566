/*
 * Runs the electron microscopy preprocessing on small generated images: files are sorted into
 * slice folders, each slice is registered and then denoised into one image, and a cell folder of
 * nucleus and nucleolus masks is measured into CSV tables. Each step reads the folder the previous
 * step wrote in the same temporary directory, so separation, registration and denoising must run
 * in that order.
 */
package softwares.ohsu.em;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class EMTest {

	/**
	 * A disk of value in, of radius r at (cx,cy); outside it the value is out plus a small texture
	 * from 0 to 6, or 0 when out is 0. For example, with out 40, pixel (2,2) gets 40+(6+10)%7 =
	 * 42.
	 */
	private static BufferedImage blob(int w, int h, int cx, int cy, int r, int in, int out) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x)
			im.getRaster().setSample(x, y, 0, (x-cx)*(x-cx)+(y-cy)*(y-cy) <= r*r ? in : out > 0 ? out + (x*3+y*5)%7 : 0);
		return im;
	}

	@Test
	void separateRegisterDenoise(@TempDir Path tmp) throws Exception {
		File src = tmp.resolve("src").toFile(); src.mkdirs();
		String pre = "EM-Block-A_Tile-B_Section-000";	// 29 characters, then the slice number
		// The anchor image, named "1--ICD_1", is centred exactly at (24,20).
		ImageIO.Write(blob(48, 40, 24, 20, 8, 200, 40), src + "/" + pre + "042_1--ICD_1.tif", 8);
		for(int j=2; j<=10; ++j) {
			// j up to 8 gives names like "2-ICD_3", and 9 and 10 give "9_ICD-10"; the disks move
			// by up to 2 pixels in x and 1 in y.
			String sib = j <= 8 ? j + "-ICD_" + (j+1) : j + "_ICD-" + (j+1);
			ImageIO.Write(blob(48, 40, 23 + j%3, 19 + j%2, 8, 200, 40), src + "/" + pre + "042_" + sib + ".tif", 8);
		}
		EMpreProcessing em = new EMpreProcessing();
		em.SeparateImagesBySlice(src.getAbsolutePath(), tmp.resolve("slices").toString());
		// All ten images share slice number 042 and land in one folder.
		assertEquals(10, tmp.resolve("slices/042").toFile().list().length);

		em.RegisterEachSlice(tmp.resolve("slices").toString(), 0, 99, 5, tmp.resolve("reg").toString(), 1);
		String[] reg = tmp.resolve("reg/042").toFile().list();
		assertEquals(9, reg.length);	// the "1--ICD_1" anchor is left out
		for(String n : reg) assertTrue(n.endsWith(".png"), n);

		// (24,20) lies inside every disk, so the combined image keeps about 200 there, and the
		// textured background stays near 40.
		em.Denoise(tmp.resolve("reg").toString(), EMpreProcessing.AVEMED, tmp.resolve("den").toString(), 1);
		BufferedImage den = ImageIO.Read(tmp.resolve("den/042.png").toString());
		assertEquals(48, den.getWidth());
		assertEquals(200, den.getRaster().getSample(24, 20, 0), 3);
		assertTrue(den.getRaster().getSample(2, 2, 0) < 60);

		em.Denoise(tmp.resolve("reg").toString(), EMpreProcessing.MEDIAN, tmp.resolve("med").toString(), 1);
		// The median of frames that are all 200 at (24,20) is exactly 200.
		assertEquals(200, ImageIO.Read(tmp.resolve("med/042.png").toString()).getRaster().getSample(24, 20, 0));
		// An unknown method is reported per folder and writes nothing.
		em.Denoise(tmp.resolve("reg").toString(), 7, tmp.resolve("bad").toString(), 1);
		// The output folder is created, since list() returns an array, but nothing is written in
		// it.
		assertEquals(0, tmp.resolve("bad").toFile().list().length);
	}

	@Test
	void separateFirstFiveOfEachFolder(@TempDir Path tmp) throws Exception {
		for(String d : new String[] {"a", "b"}) {
			File f = tmp.resolve("src/" + d).toFile(); f.mkdirs();
			// Each folder holds six files, from 001 to 006.
			for(int i=1; i<=6; ++i) ImageIO.Write(blob(8, 8, 4, 4, 2, 100, 0), f + "/" + d + "_00" + i + ".tif", 8);
		}
		new EMpreProcessing().SeparateImagesBySlice2(tmp.resolve("src").toString(), tmp.resolve("res").toString());
		File[] slices = tmp.resolve("res").toFile().listFiles();
		// Only five slice folders come out of six files per folder.
		assertEquals(5, slices.length);
		// The listing order is not fixed, so the names are sorted before they are compared.
		assertEquals(List.of("a_003.tif", "b_003.tif"), List.of(tmp.resolve("res/003").toFile().list()).stream().sorted().toList());
	}

	@Test
	void nucleiAndNucleoliTables(@TempDir Path tmp) throws Exception {
		File cell = tmp.resolve("cell_1").toFile();
		for(String d : new String[] {"images", "nucleus_masks", "nucleolus_1"}) new File(cell, d).mkdirs();
		for(int z=0; z<5; ++z) {
			// The nucleus is a disk of radius 5 on the end slices and 8 on the three middle ones.
			int r = z == 0 || z == 4 ? 5 : 8;
			ImageIO.Write(blob(24, 24, 12, 12, r, 150, 30), cell + "/images/" + z + ".png", 6);
			ImageIO.Write(blob(24, 24, 12, 12, r, 255, 0), cell + "/nucleus_masks/" + z + ".png", 6);
			// The nucleolus is a disk of radius 3 on slice 2 only; its other slices are black.
			BufferedImage nl = z == 2 ? blob(24, 24, 12, 12, 3, 255, 0) : new BufferedImage(24, 24, BufferedImage.TYPE_BYTE_GRAY);
			ImageIO.Write(nl, cell + "/nucleolus_1/" + z + ".png", 6);
		}
		new NucleiNucleoliFeatures(true).Extract(tmp.toString(), 1);
		// Quotes are removed so that the fields can be split on commas.
		List<String> nuclei = Files.readAllLines(tmp.resolve("Nuclei.csv")).stream().map(s -> s.replace("\"", "")).toList();
		List<String> nucleoli = Files.readAllLines(tmp.resolve("Nucleoli.csv")).stream().map(s -> s.replace("\"", "")).toList();
		// Each table holds a header and one row, for this one nucleus and its one nucleolus.
		assertEquals(2, nuclei.size(), nuclei.toString());
		assertEquals(2, nucleoli.size(), nucleoli.toString());
		assertTrue(nuclei.get(0).startsWith("Patient,Nucleus,Volume,Surface"));
		assertTrue(nucleoli.get(0).endsWith("Shortest Distance To Nuclear Membrane,Nucleolus"));
		String[] n = nuclei.get(1).split(","), o = nucleoli.get(1).split(",");
		assertEquals(1, Integer.parseInt(n[1]));
		// The nucleolus: a disk of radius 3 on one slice, 29 voxels.
		assertEquals(29, Double.parseDouble(o[2]), 1e-9);
		// The nucleus disks hold 81+197+197+197+81 = 753 voxels, well over 290.
		assertTrue(Double.parseDouble(n[2]) > 29 * 10);
	}
}
