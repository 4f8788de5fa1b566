/*
 * Checks the folder-reorganizing tools of a slide tree <slide>/Center_<c>/Field_<f>/<folder> on
 * tiny png files. The operations covered are moving Z projections to marker _00 images and back,
 * isolating chosen folders, copying slides selectively, shifting vignette numbers in normalized
 * folders, and exporting chosen images as tif. Every test image is black except one pixel at (1,1)
 * that carries an identifying value, so after a copy, rename or conversion the test reads that
 * pixel to tell which source file ended up where. Directory listings are sorted before comparison
 * because File.list gives no fixed order.
 */
package softwares.cmm.ramis.organize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class CleaningTest {

	/**
	 * Prefix matching the Center_01/Field_03 folders of slide AIM_0001 used by most tests.
	 */
	private static final String P = "AIM_0001_01_03_";

	// Writes a 4x3 gray png of value v (folders created).
	private static File png(File dir, String name, int v) throws Exception {
		dir.mkdirs();
		BufferedImage im = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
		// Only (1,1) differs from 0, so value() can tell files apart; v must fit a byte sample, 0
		// to 255.
		im.getRaster().setSample(1, 1, 0, v);
		File f = new File(dir, name);
		ImageIO.Write(im, f.getPath(), ImageIO.PNG);
		return f;
	}

	private static int value(File f) throws Exception {
		// Reads back the identifying sample; tif files written by the tools are read through the
		// same call.
		return ImageIO.Read(f.getPath()).getRaster().getSample(1, 1, 0);
	}

	private static String[] list(File dir) {
		String[] l = dir.list();
		Arrays.sort(l);
		return l;
	}

	@Test
	void zProjectionsToMarkersAndBack(@TempDir Path tmp) throws Exception {
		File lame = tmp.resolve("AIM_0001").toFile(), field = new File(lame, "Center_01/Field_03");
		png(new File(field, "ZProjection"), P + "d_meanskelproj.png", 10);
		// Two projections with different suffixes, valued 10 and 20; the marker letter after the
		// prefix decides which Marker folder receives each one.
		png(new File(field, "ZProjection"), P + "r_Wskelproj_evol.png", 20);
		// The Marker folders are created here, before Recuperator runs.
		new File(field, "Marker_d").mkdirs(); new File(field, "Marker_r").mkdirs();
		// The two projections become the _00 images of Marker_d and Marker_r.
		new Creator_00().Recuperator(lame);
		assertArrayEquals(new int[]{10, 20}, new int[]{value(new File(field, "Marker_d/" + P + "d_00.png")), value(new File(field, "Marker_r/" + P + "r_00.png"))});
		// IsolateZP copies them flat into one folder.
		File zp = tmp.resolve("zp").toFile();
		new IsolateProcesses().IsolateZP(lame, zp);
		assertArrayEquals(new String[]{P + "d_meanskelproj.png", P + "r_Wskelproj_evol.png"}, list(zp));
		// Recuperator puts a flat projection back into ZProjection and as the _00 image of its marker.
		File back = tmp.resolve("back").toFile();
		png(back, P + "d_new.png", 30);
		// The second argument is the folder holding slide AIM_0001, found from the prefix of
		// d_new.png; the existing d_00.png, valued 10, is replaced by the value 30.
		new IsolateProcesses().Recuperator(back, tmp.toFile());
		assertEquals(30, value(new File(field, "ZProjection/" + P + "d_new.png")));
		assertEquals(30, value(new File(field, "Marker_d/" + P + "d_00.png")));
		// The flat file is not copied into the marker folder under its own name.
		assertFalse(new File(field, "Marker_d/" + P + "d_new.png").exists());
	}

	@Test
	void isolateProcessedFolders(@TempDir Path tmp) throws Exception {
		File lame = tmp.resolve("AIM_0001").toFile(), field = new File(lame, "Center_01/Field_03");
		// Five folders each holding an x.png; Isolate keeps Informations, Marker_d_Vignettes and
		// Segmented, and drops Marker_d and ZProjection.
		for(String d : new String[]{"Informations", "Marker_d_Vignettes", "Segmented", "Marker_d", "ZProjection"}) png(new File(field, d), P + "x.png", 1);
		png(new File(field, "Marker_d_normalized"), P + "d_00.png", 40);
		png(new File(field, "Marker_r_normalized"), P + "r_00.png", 50);
		png(new File(field, "Marker_r_normalized"), P + "r_00_BgCorrect.png", 60);
		File all = tmp.resolve("all").toFile(), vig = tmp.resolve("vig").toFile(), norm = tmp.resolve("norm").toFile();
		IsolateProcesses ip = new IsolateProcesses();
		// Isolate recreates the slide/center/field path under all, and the normalized folders come
		// along whole, including their _BgCorrect file.
		ip.Isolate(lame, all);
		assertArrayEquals(new String[]{"Informations", "Marker_d_Vignettes", "Marker_d_normalized", "Marker_r_normalized", "Segmented"},
				list(new File(all, "AIM_0001/Center_01/Field_03")));
		assertTrue(new File(all, "AIM_0001/Center_01/Field_03/Marker_r_normalized/" + P + "r_00_BgCorrect.png").isFile());
		ip.IsolateVignettes(lame, vig);
		assertArrayEquals(new String[]{"Informations", "Marker_d_Vignettes"}, list(new File(vig, "AIM_0001/Center_01/Field_03")));
		// The normalized _00 images of d and r, flat.
		ip.IsolateNormalized(lame, norm);
		// Only the plain _00.png names are copied: r_00_BgCorrect.png is left out, and the value
		// 50 (not 60) confirms the copied r_00 is the uncorrected one.
		assertArrayEquals(new String[]{P + "d_00.png", P + "r_00.png"}, list(norm));
		assertEquals(50, value(new File(norm, P + "r_00.png")));
	}

	@Test
	void cleanAndSaveCopiesAim00Fields(@TempDir Path tmp) throws Exception {
		File ramis = tmp.resolve("ramis").toFile(), dest = tmp.resolve("dest").toFile(), field = new File(ramis, "AIM_001/Center_01/Field_03");
		png(new File(field, "Marker_d"), "AIM_001_01_03_d_00.png", 1);
		png(new File(field, "Marker_d"), "AIM_001_01_03_d_01.png", 2);
		png(new File(field, "Marker_d_normalized"), "AIM_001_01_03_d_00_BgCorrect.png", 3);
		png(new File(field, "ZProjection"), "z.png", 4);
		png(new File(ramis, "AIM_001/Center_02/Field_01"), "loose.png", 5);
		png(new File(ramis, "AIM_1/Center_01/Field_03/Marker_d"), "AIM_1_01_03_d_01.png", 6);
		// Sources are a full AIM_001 field, a field holding only a loose file, a slide AIM_1
		// without the AIM_00 prefix, and a plain AIM_002.png at the root.
		png(ramis, "AIM_002.png", 7);
		new CleanAndSave().Launch(ramis, dest, List.of("ZProjection"), null);
		// Only AIM_00 entries; keyword folders and the _00. images are dropped, plain files of a field are not copied.
		assertArrayEquals(new String[]{"AIM_001", "AIM_002.png"}, list(dest));
		File f = new File(dest, "AIM_001/Center_01/Field_03");
		assertArrayEquals(new String[]{"Marker_d", "Marker_d_normalized"}, list(f));
		assertArrayEquals(new String[]{"AIM_001_01_03_d_01.png"}, list(new File(f, "Marker_d")));
		assertArrayEquals(new String[]{"AIM_001_01_03_d_00_BgCorrect.png"}, list(new File(f, "Marker_d_normalized")));
		// The field folder that held only loose.png is still created, empty.
		assertArrayEquals(new String[0], list(new File(dest, "AIM_001/Center_02/Field_01")));
		// The source _00 image is untouched, so the launch copies rather than moves.
		assertEquals(1, value(new File(ramis, "AIM_001/Center_01/Field_03/Marker_d/AIM_001_01_03_d_00.png")));
	}

	@Test
	void shiftNormalizedNumbers(@TempDir Path tmp) throws Exception {
		File lame = tmp.resolve("AIM_0001").toFile(), center = new File(lame, "Center_01"), d = new File(center, "Field_03/Marker_d_normalized"),
				r = new File(center, "Field_04/Marker_r_normalized"), m = new File(center, "Field_03/Marker_d");
		png(d, P + "d_00.png", 1);
		png(d, P + "d_01_BgCorrect.png", 2);
		png(r, "AIM_0001_01_04_r_10_BgCorrect.png", 3);
		// Normalized names with and without _BgCorrect in two fields; the file in the plain
		// Marker_d folder checks that only the normalized folders are renumbered.
		png(m, P + "d_05_BgCorrect.png", 4);
		CorrectNormalizedCounter cn = new CorrectNormalizedCounter();
		// Up: the _00.png image stays, 01 becomes 00 and 10 becomes 09; other folders are untouched.
		cn.CorrectUp(lame);
		assertArrayEquals(new String[]{P + "d_00.png", P + "d_00_BgCorrect.png"}, list(d));
		// Value 2 shows that d_00_BgCorrect is the former d_01, distinct from the untouched
		// d_00.png.
		assertEquals(2, value(new File(d, P + "d_00_BgCorrect.png")));
		assertArrayEquals(new String[]{"AIM_0001_01_04_r_09_BgCorrect.png"}, list(r));
		assertArrayEquals(new String[]{P + "d_05_BgCorrect.png"}, list(m));
		// Down shifts every image, _00 included: on the slide, then on a single center.
		new File(d, P + "d_00.png").delete();
		// With d_00.png gone, the folder holds only d_00_BgCorrect, which the down shift turns
		// into d_01.
		cn.CorrectDown(lame);
		assertArrayEquals(new String[]{P + "d_01_BgCorrect.png"}, list(d));
		// A second down shift, started from the center: d goes from 01 to 02, and r, shifted by
		// both calls, goes from 09 to 11.
		cn.CorrectDownCenter(center);
		assertArrayEquals(new String[]{P + "d_02_BgCorrect.png"}, list(d));
		assertArrayEquals(new String[]{"AIM_0001_01_04_r_11_BgCorrect.png"}, list(r));
	}

	@Test
	void bordelificationToTiff(@TempDir Path tmp) throws Exception {
		File ramis = tmp.resolve("ramis").toFile(), center = new File(ramis, "AIM_0001/Center_01"), field = new File(center, "Field_03");
		png(new File(field, "Marker_d_normalized"), P + "d_00_BgCorrect.png", 11);
		png(new File(field, "Marker_r_normalized"), P + "r_00.png", 12);
		png(new File(field, "Marker_c"), P + "c_00.png", 13);
		png(new File(field, "Marker_c"), P + "c_01.png", 14);
		// Expected outputs keep the slide, center and field prefix with the marker letter and _00,
		// listed in sorted order c, d, r.
		String[] all = {P + "c_00.tif", P + "d_00.tif", P + "r_00.tif"};
		// Normalized d and r images (without _BgCorrect) and the _00 centrosome image; the missing Marker_f is only counted.
		File out = tmp.resolve("out").toFile();
		out.mkdirs();
		Bordelification b = new Bordelification();
		// Starts from the folder above the slides; out is created beforehand by the test.
		b.Compute(ramis, out);
		assertArrayEquals(all, list(out));
		// Value 11 for d shows that the _BgCorrect image is taken and renamed without the suffix;
		// 13 for c shows that c_00 is exported while c_01 (14) is not.
		assertArrayEquals(new int[]{11, 12, 13}, new int[]{value(new File(out, all[1])), value(new File(out, all[2])), value(new File(out, all[0]))});
		// Same from a slide or a center, named after the given slide.
		File o2 = tmp.resolve("o2").toFile(), o3 = tmp.resolve("o3").toFile();
		o2.mkdirs(); o3.mkdirs();
		// From the slide folder and then from the center folder, with slide and center names given
		// explicitly; all three entry points give the same three files.
		b.Compute(center.getParentFile(), "AIM_0001", o2);
		b.ComputeLame(center, "AIM_0001", "Center_01", o3);
		assertArrayEquals(all, list(o2));
		assertArrayEquals(all, list(o3));
		// Every png of a folder into a new folder.
		File o4 = tmp.resolve("o4/t").toFile();
		// Converts every png of Marker_c, both c_00 and c_01, creating the nested o4/t target;
		// value 14 follows c_01 through the conversion.
		b.ToFuckingTiff(new File(field, "Marker_c"), o4);
		assertArrayEquals(new String[]{P + "c_00.tif", P + "c_01.tif"}, list(o4));
		assertEquals(14, value(new File(o4, P + "c_01.tif")));
	}

	@Test
	void notADirectory(@TempDir Path tmp) {
		File none = tmp.resolve("none").toFile();
		// Each entry point given a path that does not exist throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new Creator_00().Recuperator(none));
		assertThrows(IllegalArgumentException.class, () -> new CleanAndSave().Launch(none, tmp.toFile(), List.of(), null));
		assertThrows(IllegalArgumentException.class, () -> new CorrectNormalizedCounter().CorrectUp(none));
		assertThrows(IllegalArgumentException.class, () -> new Bordelification().Compute(none, tmp.toFile()));
		assertThrows(IllegalArgumentException.class, () -> new IsolateProcesses().Isolate(none, tmp.toFile()));
	}

	@Test
	void shiftDownKeepsEveryConsecutiveImage(@TempDir Path tmp) throws Exception {
		File center = tmp.resolve("Center_01").toFile(), d = new File(center, "Field_03/Marker_d_normalized");
		// Five consecutive images, 00 to 04, valued 10 to 14.
		for(int k=0; k<5; ++k) png(d, P + "d_0" + k + "_BgCorrect.png", 10 + k);
		new CorrectNormalizedCounter().CorrectDownCenter(center);
		int[] v = new int[5];
		// Each value must appear one number higher, from 00 (10) at 01 up to 04 (14) at 05, so no
		// image is overwritten by its predecessor during the shift.
		for(int k=1; k<=5; ++k) v[k-1] = value(new File(d, P + "d_0" + k + "_BgCorrect.png"));
		assertArrayEquals(new int[]{10, 11, 12, 13, 14}, v);
	}

	@Test
	void bordelificationGoesOnWithoutNormalizedFolders(@TempDir Path tmp) throws Exception {
		File center = tmp.resolve("AIM_0001/Center_01").toFile(), out = tmp.resolve("out").toFile();
		out.mkdirs();
		png(new File(center, "Field_03/Marker_c"), P + "c_00.png", 13);
		// Only Marker_c exists; the missing normalized d and r folders do not stop the centrosome
		// export.
		new Bordelification().ComputeLame(center, "AIM_0001", "Center_01", out);
		assertArrayEquals(new String[]{P + "c_00.tif"}, list(out));
	}
}
