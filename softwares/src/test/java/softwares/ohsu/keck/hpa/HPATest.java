/*
 * Runs the HPA steps in order on fabricated channel images laid out under a fixed absolute path.
 * Tifs are copied and converted to gray pngs, the protein directory is filtered to single-class
 * sets, and the working set is built. Dot-prefixed files are then removed, and the nucleus and
 * protein channels are segmented. BeforeAll builds the folders and annotation file the class
 * reads, and AfterAll deletes them. A separate test checks that paletted pngs become gray while
 * gray ones stay untouched.
 */
package softwares.ohsu.keck.hpa;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class HPATest {

	// The class reads and writes these folders of the machine it was written on.
	private static final File TOP = new File("/Volumes");
	private static final File DATA = new File(TOP, "SP PHD U3/Datasets");
	private static final String SET = "1234_A1_1_", OTHER = "1234_B2_1_";
	/**
	 * Set when the top folder did not exist before the tests; clean then removes the whole top
	 * folder instead of only the subfolder.
	 */
	private static boolean made;

	/** A nucleus (a disk of radius 64) in blue, protein around it and an isolated protein spot in yellow. */
	private static BufferedImage channel(String c) {
		BufferedImage im = new BufferedImage(180, 180, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<180; ++y) for(int x=0; x<180; ++x) {
			// d2 is the squared distance to (90,90): 4096 is 64 squared and 5184 is 72 squared.
			int d2 = (x-90)*(x-90)+(y-90)*(y-90);
			int v = 10;
			if(c.equals("blue") && d2 <= 4096) v = 200;
			// Yellow is 120 inside the nucleus and 180 in the ring between radii 64 and 72. Red is
			// never set and stays 10 everywhere.
			if(c.equals("yellow") && d2 <= 5184) v = d2 <= 4096 ? 120 : 180;
			if(c.equals("yellow") && x < 12 && y < 12) v = 220;
			if(c.equals("green") && d2 <= 5184) v = 90;
			im.getRaster().setSample(x, y, 0, v);
		}
		return im;
	}

	@BeforeAll
	static void layout() throws Exception {
		// Read before the mkdirs below, which would create the folder.
		made = !TOP.exists();
		File rough = new File(DATA, "HPA_lib (Rough)/HPA 27/images/HPA/images/IFconfocal/1234");
		rough.mkdirs();
		for(String c : new String[] {"blue", "green", "red", "yellow"}) {
			ImageIO.Write(channel(c), rough + "/" + SET + c + ".tif", 8);
			ImageIO.Write(channel(c), rough + "/" + OTHER + c + ".tif", 8);
		}
		new File(DATA, "HPA").mkdirs();
		// The 1234 pair carries one class and the 5678 pair two, so only the first is expected to
		// pass ProcessProteinFile.
		Files.writeString(new File(DATA, "HPA/protein_directory.txt").toPath(), "\"Images\" \"annotation\"\n"
				+ "\"" + SET + "green.png;" + OTHER + "green.png\" \"Nucleus\"\n"
				+ "\"5678_A1_1_green.png;5678_A2_1_green.png\" \"Nucleus,Cytosol\"\n");
	}

	@AfterAll
	static void clean() throws Exception {
		for(File f : new File(".").listFiles((d, n) -> n.startsWith("Log_HPA_"))) f.delete();
		File top = made ? TOP : new File(TOP, "SP PHD U3");
		if(!top.exists()) return;
		// Reverse order lists children before their parent, so each folder is already empty when
		// it is deleted.
		try(Stream<Path> s = Files.walk(top.toPath())) { s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
	}

	@Test
	@Timeout(60)
	void annotatedSetsCopiedAndSegmented() throws Exception {
		HPA hpa = new HPA();
		hpa.CopyAndConvert();
		BufferedImage png = ImageIO.Read(DATA + "/HPA_lib (png)/1234/" + SET + "blue.png");
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, png.getType());
		// 200 is the blue nucleus value written at the centre.
		assertEquals(200, png.getRaster().getSample(90, 90, 0));

		hpa.ProcessProteinFile();
		String annotations = Files.readString(new File(DATA, "HPA/HPA_Annotations.txt").toPath());
		assertTrue(annotations.contains(OTHER + "green.png"), annotations);
		assertFalse(annotations.contains("5678"), annotations);	// more than one class

		hpa.BuildWorkingSet();
		File ws = new File(DATA, "HPA/WorkingSet/1234");
		// Two sets times four channels give 8 files.
		assertEquals(8, ws.list().length);

		File hidden = new File(ws, "." + SET + "blue.png");
		// The hidden copy has the dot-prefixed name that PointCleaner is expected to remove.
		Files.copy(new File(ws, SET + "blue.png").toPath(), hidden.toPath());
		hpa.PointCleaner(ws.getParent());
		assertFalse(hidden.exists());

		// A set without its green image is logged and skipped; the other folders go on.
		File broken = new File(ws.getParent(), "999"); broken.mkdirs();
		// Set 999 gets only blue and yellow images.
		for(String c : new String[] {"blue", "yellow"}) ImageIO.Write(channel(c), broken + "/999_A1_1_" + c + ".png", 6);
		String out = DATA + "/HPA/Segmented";
		hpa.Segmentation(ws.getParent(), out, 1);
		BufferedImage dna = ImageIO.Read(out + "/1234/" + SET + "blue.png");
		BufferedImage prot = ImageIO.Read(out + "/1234/" + SET + "yellow.png");
		// Segmented values are expected one above the input: 200 becomes 201 at the nucleus
		// centre, and (5,90), 85 from the centre, becomes 0.
		assertEquals(201, dna.getRaster().getSample(90, 90, 0));
		assertEquals(0, dna.getRaster().getSample(5, 90, 0));
		// (90,158) is 68 from the centre, in the yellow ring of 180, so 181 is expected.
		assertEquals(181, prot.getRaster().getSample(90, 158, 0));
		assertEquals(0, prot.getRaster().getSample(5, 5, 0));	// not linked to a nucleus
		// The red channel is not part of the segmented output.
		assertFalse(new File(out + "/1234/" + SET + "red.png").exists());
		// The broken set's output folder is created but stays empty, and the Segmentation call
		// still returns normally.
		assertEquals(0, new File(out, "999").list().length);
	}

	/** A paletted png of a plate folder is rewritten as 8-bit gray (its indices kept); a gray one is left as it is. */
	@Test
	void missedConversionRedone(@TempDir Path tmp) throws Exception {
		File plate = tmp.resolve("1234").toFile(); plate.mkdirs();
		// All 256 palette entries are black, so the sample 77 written below is only an index, and
		// the test expects it kept as the gray value.
		java.awt.image.IndexColorModel grays = new java.awt.image.IndexColorModel(8, 256, new byte[256], new byte[256], new byte[256]);
		BufferedImage indexed = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_INDEXED, grays);
		indexed.getRaster().setSample(1, 0, 0, 77);
		javax.imageio.ImageIO.write(indexed, "png", new File(plate, "a_blue.png"));
		ImageIO.Write(channel("blue"), plate + "/b_blue.png", 6);
		// Compared after the call to show that the already-gray file was not rewritten.
		long before = new File(plate, "b_blue.png").lastModified();
		new HPA().ConvertionMissed(tmp.toString());
		BufferedImage a = ImageIO.Read(plate + "/a_blue.png");
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, a.getType());
		assertEquals(77, a.getRaster().getSample(1, 0, 0));
		assertEquals(before, new File(plate, "b_blue.png").lastModified());
	}
}
