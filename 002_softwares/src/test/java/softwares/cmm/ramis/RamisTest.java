package softwares.cmm.ramis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideNia.ImageIO;
import softwares.cmm.ramis.characterize.CharacterizeCells;
import softwares.cmm.ramis.organize.OrganizeImages;

class RamisTest {

	private static BufferedImage gray(int type) {
		return new BufferedImage(20, 12, type);
	}

	private static void fill(BufferedImage im, int x0, int y0, int x1, int y1, int v) {
		for(int y=y0; y<y1; ++y) for(int x=x0; x<x1; ++x) im.getRaster().setSample(x, y, 0, v);
	}

	@Test
	void organizeCutVignettesAndCharacterize(@TempDir Path tmp) throws Exception {
		// Organization: the raw 16-bit image goes to <residue>/Center_<c>/Field_<f>/Marker_<m>/ once the recuperator is seen.
		File start = tmp.resolve("start").toFile(), raw = tmp.resolve("raw").toFile(), ramis = tmp.resolve("ramis").toFile();
		start.mkdirs(); raw.mkdirs();
		new File(start, "go.txt").createNewFile();
		BufferedImage im16 = gray(BufferedImage.TYPE_USHORT_GRAY);
		fill(im16, 2, 2, 8, 8, 1000);
		ImageIO.Write(im16, new File(raw, "AIM_1_01_03_d_05.tif").getPath(), ImageIO.ExtensionToType("tif"));
		OrganizeImages oi = new OrganizeImages();
		oi.Execute(raw, "tif", ramis, 6, "go.txt");
		assertFalse(new File(ramis, "AIM_1").exists());
		oi.Execute(start, "tif", ramis, 6, "go.txt");
		oi.Execute(raw, "tif", ramis, 6, "go.txt");
		File field = new File(ramis, "AIM_1/Center_01/Field_03");
		assertTrue(new File(field, "Marker_d/AIM_1_01_03_d_05.png").isFile());

		// Two cells side by side, each holding one nucleus.
		String p = "AIM_1_01_03_";
		BufferedImage cells = gray(BufferedImage.TYPE_BYTE_GRAY), nuclei = gray(BufferedImage.TYPE_BYTE_GRAY), dna = gray(BufferedImage.TYPE_BYTE_GRAY),
				mic = gray(BufferedImage.TYPE_BYTE_GRAY), spots = gray(BufferedImage.TYPE_BYTE_GRAY);
		fill(cells, 1, 2, 10, 10, 1); fill(cells, 10, 2, 19, 10, 2); fill(mic, 1, 2, 19, 10, 60);
		fill(nuclei, 3, 4, 7, 8, 1); fill(nuclei, 12, 4, 16, 8, 1); fill(dna, 3, 4, 7, 8, 200); fill(dna, 12, 4, 16, 8, 100);
		spots.getRaster().setSample(5, 5, 0, 255);
		new File(field, "Segmented").mkdirs(); new File(field, "Marker_d_normalized").mkdirs(); new File(field, "Marker_r_normalized").mkdirs();
		ImageIO.Write(cells, new File(field, "Segmented/" + p + "CellsSegment.png").getPath(), 6);
		ImageIO.Write(nuclei, new File(field, "Segmented/" + p + "NucleiSegment.png").getPath(), 6);
		ImageIO.Write(spots, new File(field, "Segmented/" + p + "FiltCentroSegment.png").getPath(), 6);
		ImageIO.Write(spots, new File(field, "Segmented/" + p + "CentrosomesSegment.png").getPath(), 6);
		ImageIO.Write(dna, new File(field, "Marker_d_normalized/" + p + "d_00_BgCorrect.png").getPath(), 6);
		ImageIO.Write(mic, new File(field, "Marker_r_normalized/" + p + "r_00_BgCorrect.png").getPath(), 6);

		new MatricesAdjacences().Compute(ramis, 1);
		List<String> dist = Files.readAllLines(new File(field, "Informations/" + p + "D_Distances.txt").toPath());
		assertEquals("0.0\t9.0\t0.0", dist.get(dist.size() - 1));
		List<String> boxes = Files.readAllLines(new File(field, "Informations/" + p + "BoundingBoxes.txt").toPath());
		assertEquals("0\t1\t10\t10\t" + p + "*_01.png", boxes.get(0));
		assertTrue(new File(field, "Marker_r_Vignettes/" + p + "R_02.png").isFile());

		CharacterizeCells cc = new CharacterizeCells();
		cc.setBasicTexturalFeatures();
		File res = tmp.resolve("cells.txt").toFile();
		cc.Extract(ramis, "d", res);
		List<String> rows = Files.readAllLines(res.toPath());
		assertEquals(3, rows.size());
		assertTrue(rows.contains("16.0 1600.0 100.0 0.0 NaN NaN " + p + "D_02.png AIM_1 Center_01 Field_03 D 02"), rows.toString());

		DataCounter dc = new DataCounter();
		dc.Count(ramis);
		assertArrayEquals(new int[]{1, 1, 1, 2}, new int[]{dc.nblames, dc.nbcenters, dc.nbfields, dc.nbcells});
	}

	@Test
	void missingFoldersAndImages(@TempDir Path tmp) throws Exception {
		File none = tmp.resolve("none").toFile();
		assertThrows(IllegalArgumentException.class, () -> new MatricesAdjacences().Compute(none, 1));
		CharacterizeCells cc = new CharacterizeCells();
		cc.setBasicTexturalFeatures();
		assertThrows(IllegalArgumentException.class, () -> cc.Extract(none, "d", tmp.resolve("r.txt").toFile()));
		// A field without its segmented images is skipped: no vignettes, no informations.
		File field = tmp.resolve("AIM_1/Center_01/Field_03").toFile();
		field.mkdirs();
		new MatricesAdjacences().Compute(tmp.toFile(), 1);
		assertArrayEquals(new String[0], field.list());
	}
}
