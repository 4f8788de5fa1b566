/*
 * Feeds the import and sorting tools with tiny uniform images in temporary folders and checks
 * which files land where. Raw acquisitions go into <slide>/Center_<c>/Field_<f>/Marker_<m>, Z
 * projections and background-corrected images into field folders, annotated vignettes into phase
 * folders, and clustered vignettes into numbered cluster folders. Images are uniform, so one
 * sampled pixel shows that a file was carried over. A shared helper builds a field holding three
 * vignettes of each of six markers.
 */
package softwares.cmm.ramis.organize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import softwares.cmm.ramis.organize.ramis06.OrganiseImages;

class OrganizeTest {

	// Writes a 6x4 gray image of value v at dir/name (format from the extension), creating dir.
	private static void image(File dir, String name, int v) throws Exception {
		dir.mkdirs();
		BufferedImage im = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<4; ++y) for(int x=0; x<6; ++x) im.getRaster().setSample(x, y, 0, v);
		// The writer format comes from the extension, so .tif and .png names are each written in
		// their own format; v fills all 24 pixels.
		ImageIO.Write(im, new File(dir, name).getPath(), ImageIO.ExtensionToType(name.substring(name.lastIndexOf('.') + 1)));
	}

	private static String[] sorted(File dir) {
		// Sorted because File.list returns entries in no fixed order.
		String[] l = dir.list();
		Arrays.sort(l);
		return l;
	}

	// Vignettes 1..3 of the six markers in <ramis>/AIM_1/Center_01/Field_03/Marker_<m>_Vignettes/AIM_1_01_03_<M>_0<v>.png.
	private static File vignettes(Path tmp) throws Exception {
		File ramis = tmp.resolve("ramis").toFile(), field = new File(ramis, "AIM_1/Center_01/Field_03");
		for(String m : new String[]{"c", "d", "f", "r", "re", "ro"}) for(int v=1; v<=3; ++v)
			image(new File(field, "Marker_" + m + "_Vignettes"), "AIM_1_01_03_" + m.toUpperCase() + "_0" + v + ".png", 10 * v);
		return ramis;
	}

	@Test
	void organiseRawImagesRamis06(@TempDir Path tmp) throws Exception {
		// Raw name: <residue>_<center>_<field>_<marker><2 chars>_<z>; the processed one (not ending by a number) is skipped.
		File src = tmp.resolve("src").toFile(), out = tmp.resolve("out").toFile(), sub = new File(src, "a");
		image(sub, "AIM_1_01_03_d01_05.tif", 40);
		image(sub, "AIM_1_01_03_d01_05_BgCorrect.tif", 40);
		// The raw image sits in subfolder a; the _BgCorrect name and the text file test the two
		// other outcomes.
		Files.writeString(sub.toPath().resolve("notes.txt"), "x");
		new OrganiseImages().Execute(src, "tif", out, ImageIO.PNG);
		File marker = new File(out, "AIM_1/Center_01/Field_03/Marker_d");
		// d01 maps to Marker_d, dropping the two characters after the marker letter, and the image
		// is rewritten as png under its original stem.
		assertArrayEquals(new String[]{"AIM_1_01_03_d01_05.png"}, marker.list());
		// (5,3) is the last pixel of the 6x4 image, so reading it also confirms the size was kept.
		assertEquals(40, ImageIO.Read(new File(marker, "AIM_1_01_03_d01_05.png")).getRaster().getSample(5, 3, 0));
		// Text files go to the destination root.
		assertArrayEquals(new String[]{"AIM_1", "notes.txt"}, sorted(out));
	}

	@Test
	void zProjectionsIntoFieldFolders(@TempDir Path tmp) throws Exception {
		// Only processed files containing TypeIn under a zproj folder: MAX_<residue>_<center>_<field>_<x>.
		File src = tmp.resolve("src").toFile(), out = tmp.resolve("out").toFile();
		image(new File(src, "s/zproj"), "MAX_12_03_05_d.tif", 40);
		image(new File(src, "s/zproj"), "MAX_12_03_07_d_05.tif", 40);
		image(new File(src, "s/zproj"), "AVG_12_03_08_d.tif", 40);
		// Only the first file passes: the second has an extra trailing part, the third lacks MAX,
		// and the fourth is outside a zproj folder.
		image(new File(src, "s"), "MAX_12_03_06_d.tif", 40);
		new OrganizeZProjection().Execute(src, "MAX", out);
		assertArrayEquals(new String[]{"12"}, out.list());
		assertArrayEquals(new String[]{"Field_05"}, new File(out, "12/Center_03").list());
		// Slide 12, center 03 and field 05 come from the name, and the copy keeps its tif name
		// inside a lower-case zprojection folder.
		assertArrayEquals(new String[]{"MAX_12_03_05_d.tif"}, new File(out, "12/Center_03/Field_05/zprojection").list());
	}

	@Test
	void backgroundCorrectedImagesIntoNormalized(@TempDir Path tmp) throws Exception {
		// <residue>_<center>_<field>_<marker>_<n>_BgCorrect.<TypeIn>; other files are skipped; the copy is saved as png.
		File src = tmp.resolve("src").toFile(), out = tmp.resolve("out").toFile();
		image(new File(src, "s"), "AIM_1_01_03_d_00_BgCorrect.tif", 40);
		image(new File(src, "s"), "AIM_1_01_04_d_00.tif", 40);
		// Only the first file is kept: the second has no _BgCorrect, and the third has the png
		// extension while TypeIn is tif.
		image(new File(src, "s"), "AIM_1_01_05_d_00_BgCorrect.png", 40);
		new OrganizeImageBackground().Execute(src, "tif", out);
		assertArrayEquals(new String[]{"Field_03"}, new File(out, "AIM_1/Center_01").list());
		String[] norm = new File(out, "AIM_1/Center_01/Field_03/normalized").list();
		assertEquals(1, norm.length);
		// The check accepts anything between the original stem and the final _BgCorrect.png.
		assertTrue(norm[0].startsWith("AIM_1_01_03_d_00_BgCorrect") && norm[0].endsWith("_BgCorrect.png"), norm[0]);
	}

	@Test
	void nonDirectorySourcesAreRefused(@TempDir Path tmp) throws Exception {
		File none = tmp.resolve("none").toFile(), out = tmp.resolve("out").toFile();
		assertThrows(IllegalArgumentException.class, () -> new OrganizeZProjection().Execute(none, "MAX", out));
		assertThrows(IllegalArgumentException.class, () -> new OrganizeImageBackground().Execute(none, "tif", out));
		// OrganiseImages reports the missing source with an IOException rather than an
		// IllegalArgumentException.
		assertThrows(IOException.class, () -> new OrganiseImages().Execute(none, "tif", out, ImageIO.PNG));
		// The destination is made before the check.
		assertArrayEquals(new String[0], out.list());
	}

	@Test
	void sortVignettesByPhase(@TempDir Path tmp) throws Exception {
		// Each row copies the six marker vignettes of Vignette1 (and Vignette2 when > 0) into <dest>/<Phase>.
		File ramis = vignettes(tmp), dest = tmp.resolve("sorted").toFile();
		// Center is quoted so the table keeps 01 as text; a Vignette2 of 0 means there is no
		// second vignette.
		Files.writeString(tmp.resolve("ann.txt"), "Lame Center Field Phase Vignette1 Vignette2\n"
				+ "AIM_1 \"01\" 3 Mitosis 1 2\nAIM_1 \"01\" 3 Interphase 3 0\n");
		new SortVignettes().Sort(new FichierTabule(tmp.resolve("ann.txt").toString(), true), ramis.getPath(), dest.getPath());
		// Interphase gets vignette 3 of each of the six markers.
		assertArrayEquals(new String[]{"AIM_1_01_03_C_03.png", "AIM_1_01_03_D_03.png", "AIM_1_01_03_F_03.png", "AIM_1_01_03_RE_03.png",
				"AIM_1_01_03_RO_03.png", "AIM_1_01_03_R_03.png"}, sorted(new File(dest, "Interphase")));
		String[] mit = sorted(new File(dest, "Mitosis"));
		// Mitosis gets vignettes 1 and 2 of six markers, 12 files; RO_02 valued 20 is vignette 2
		// of marker ro.
		assertEquals(12, mit.length);
		assertEquals(20, ImageIO.Read(new File(dest, "Mitosis/AIM_1_01_03_RO_02.png")).getRaster().getSample(0, 0, 0));
	}

	@Test
	void clusteringResultIntoClusterFolders(@TempDir Path tmp) throws Exception {
		// Characteristics table (Image Lame Center Field Marker) with the cluster in column 5; folders Cluster 01..max.
		File ramis = vignettes(tmp), out = tmp.resolve("cl").toFile();
		String row = " \"AIM_1\" \"Center_01\" \"Field_03\" ";
		// Cluster values 10, 2 and 2; the Marker column names RE or D in upper case, as in the
		// file names.
		Files.writeString(tmp.resolve("cl.txt"), "Image Lame Center Field Marker Cluster\n"
				+ "\"AIM_1_01_03_D_01.png\"" + row + "\"D\" 10\n\"AIM_1_01_03_RE_02.png\"" + row + "\"RE\" 2\n\"AIM_1_01_03_D_03.png\"" + row + "\"D\" 2\n");
		// 5 is the zero-based index of Cluster (Image 0, Lame 1, Center 2, Field 3, Marker 4).
		new OrganizeClusteringResult().Organize(tmp.resolve("cl.txt").toFile(), 5, ramis, out);
		// Ten folders, Cluster 01 to Cluster 10, numbered with two digits; a folder is made even
		// where no row names the cluster, as the empty Cluster 01 shows.
		assertEquals(10, out.list().length);
		assertArrayEquals(new String[]{"AIM_1_01_03_D_01.png"}, new File(out, "Cluster 10").list());
		assertArrayEquals(new String[]{"AIM_1_01_03_D_03.png", "AIM_1_01_03_RE_02.png"}, sorted(new File(out, "Cluster 02")));
		assertArrayEquals(new String[0], new File(out, "Cluster 01").list());
	}

	@Test
	void fileWithoutExtensionIsSkipped(@TempDir Path tmp) throws Exception {
		File src = tmp.resolve("src").toFile(), out = tmp.resolve("out").toFile();
		image(src, "AIM_1_01_03_d01_05.tif", 40);
		// README has no extension and is skipped; this time the image sits directly in src.
		Files.writeString(src.toPath().resolve("README"), "x");
		new OrganiseImages().Execute(src, "tif", out, ImageIO.PNG);
		assertArrayEquals(new String[]{"AIM_1_01_03_d01_05.png"}, new File(out, "AIM_1/Center_01/Field_03/Marker_d").list());
	}
}
