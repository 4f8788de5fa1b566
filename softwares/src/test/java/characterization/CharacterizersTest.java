/*
 * Runs the characterization drivers Characterizer, MasterCharacterizer and CharacterizePC on tiny
 * PNG images written in a temporary directory. Each output is checked against an RLMfeatures
 * computed directly on the same pixels. Rlm builds the one RLM configuration used both by the
 * drivers and by these reference computations, so both sides see the same parameters. The drivers
 * also leave logs and split tables in the working directory, which CleanWorkingDirectory deletes
 * after each test.
 */
package characterization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

import processing.reducer.LinearGLR;

class CharacterizersTest
{
	@TempDir
	Path dir;

	/**
	 * The height is values.length/width, so 16 values with width 4 give a 4x4 image filled row by
	 * row.
	 */
	static BufferedImage Gray(int width, int... values)
	{
		BufferedImage image = new BufferedImage(width, values.length/width, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, width, values.length/width, values);
		return image;
	}

	/**
	 * A has several grey levels and runs of different lengths; B, built from a zero array of 16,
	 * is a uniform black 4x4 image.
	 */
	static final BufferedImage A = Gray(4, 0, 0, 255, 255, 0, 255, 0, 255, 9, 9, 9, 9, 200, 0, 0, 1);
	static final BufferedImage B = Gray(4, new int[16]);

	File Write(String name, BufferedImage image) throws Exception
	{
		File file = dir.resolve(name).toFile();
		javax.imageio.ImageIO.write(image, "png", file);
		return file;
	}

	static RLMfeatures Rlm()
	{
		RLMfeatures rlm = new RLMfeatures();
		rlm.Parameters(2, new LinearGLR(), -1);
		return rlm;
	}

	/** The drivers write their logs (and SplitAndMatch its tables) in the working directory. */
	@AfterEach
	void CleanWorkingDirectory()
	{
		for (File f : new File(".").listFiles())
			if (f.getName().matches("Log_(Master)?Characterizer_.*\\.log|RLMfeatures\\.txt|SZMfeatures\\.txt")) f.delete();
	}

	@Test
	void characterizerWritesOneRowPerImage() throws Exception
	{
		Files.createDirectory(dir.resolve("in"));
		Write("in/a.png", A);
		Write("in/b.png", B);
		String result = dir.resolve("out/features.txt").toString();
		// The result file has a header line plus one row per image, hence the 3 lines expected for
		// the two images.
		new Characterizer().Characterize(dir.resolve("in").toFile(), null, Rlm(), null, result, 1);
		List<String> lines = Files.readAllLines(Path.of(result));
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("\"RLM_SRE_"));
		RLMfeatures rlm = Rlm();
		rlm.Compute(A, null, -1, 1);
		// The test does not fix the order of the rows, so the row of a.png is found by its name.
		String row = lines.get(1).contains("a.png") ? lines.get(1) : lines.get(2);
		assertEquals(rlm.Feature(0), Double.parseDouble(row.split(" ")[0]), 1e-12);
	}

	@Test
	void masterCharacterizerTablesAndSplit() throws Exception
	{
		List<File> files = Arrays.asList(Write("a.png", A), Write("b.png", B));
		SZMfeatures szm = new SZMfeatures();
		szm.Parameters(2, 1, new LinearGLR(), -1, true);
		List<ComputableFeatures> actions = Arrays.asList(Rlm(), szm);
		MasterCharacterizer master = new MasterCharacterizer();
		// Features of all the actions side by side, image names in the first column.
		FichierTabule table = master.Characterize(files, MasterCharacterizer.Source.Image, null, actions, 1);
		assertEquals(2, table.Height());
		// One name column plus 13 RLM and 16 SZM feature columns makes 30, so with these
		// parameters RLM gives 13 features and SZM 16.
		assertEquals(1 + 13 + 16, table.Width());
		assertEquals("a.png", table.getValueString(0, 0));
		RLMfeatures rlm = Rlm();
		rlm.Compute(B, null, -1, 1);
		// Row 1 is b.png, and column 2 is RLM feature 1, because column 0 holds the name.
		assertEquals(rlm.Feature(1), table.getValueDouble(1, 2), 1e-12);
		// One file for all the actions, paths in the last column; then one file per action, named by
		// its ID, with the classes.
		master.log.StartNewLog(master, dir.toString());
		String name = dir.resolve("all.txt").toString();
		master.Characterize(files, MasterCharacterizer.Source.Image, null, actions, name, false, false, 1);
		FichierTabule all = new FichierTabule(name, true);
		// Without the name column in front, RLM feature 1 sits in column 1 here rather than column
		// 2.
		assertEquals(30, all.Width());
		assertEquals(rlm.Feature(1), all.getValueDouble(1, 1), 1e-12);
		// The class labels go in column 1, row 0 for a.png and row 1 for b.png, the order of
		// files.
		FichierTabule classes = new FichierTabule(2, new int[]{2, 2}, "Classes");
		classes.setValue(0, 1, "textured");
		classes.setValue(1, 1, "flat");
		master.SplitAndMatch(all, actions, classes);
		FichierTabule split = new FichierTabule("RLMfeatures.txt", true);
		// The split file has the 13 RLM features plus two extra columns.
		assertEquals(13 + 1 + 1, split.Width());
		// SplitAndMatch writes in the working directory, not in dir, hence the relative names and
		// the cleanup after each test.
		assertTrue(new File("SZMfeatures.txt").exists());
	}

	@Test
	void characterizePCWritesTheFeaturesOfEachTile() throws Exception
	{
		Files.createDirectory(dir.resolve("tiles"));
		BufferedImage big = Gray(4, 0, 0, 255, 255, 0, 255, 0, 255, 255, 255, 255, 0, 0, 0, 0, 0);
		// Tile positions are read from the names: ..._<x>x<y>.png
		Write("tiles/t_x_2x0.png", big.getSubimage(2, 0, 2, 2));
		Write("tiles/t_x_0x2.png", big.getSubimage(0, 2, 2, 2));
		CharacterizePC pc = new CharacterizePC();
		pc.setGlrlm(2, new LinearGLR(), null, -1, 1);
		File result = dir.resolve("pc.txt").toFile();
		pc.Extract(dir.resolve("tiles").toFile(), big, result, CharacterizePC.RGB_TO_GRAY601, 1, null);
		List<String> lines = Files.readAllLines(result.toPath());
		// The output holds a header line plus one row per tile.
		assertEquals(3, lines.size());
		for (String line : lines.subList(1, 3))
		{
			String[] cells = line.split(" ");
			// Tile 2x0 is columns 2..3 of rows 0..1 of big, giving 255,255,0,255. Tile 0x2 is
			// columns 0..1 of rows 2..3, giving 255,255,0,0.
			BufferedImage tile = line.endsWith("2x0.png") ? Gray(2, 255, 255, 0, 255) : Gray(2, 255, 255, 0, 0);
			RLMfeatures rlm = Rlm();
			rlm.Compute(tile, null, -1, 1);
			assertEquals(rlm.Feature(0), Double.parseDouble(cells[0]), 1e-12, line);
		}
	}
}
