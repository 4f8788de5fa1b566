/*
 * Checks the query tools on small tables written to temporary files and loaded with FichierTabule.
 * The tools clean annotation rectangles and join them with their characteristics, find the cell
 * boxes the rectangles contain, count repeated rectangles, and merge annotations with per-cell
 * feature tables. Bounding boxes are read from
 * <root>/RAMIS_13/<slide>/Center_<c>/Field_<f>/Informations/<slide>_<cc>_<ff>_BoundingBoxes.txt,
 * one box per line as x1 y1 x2 y2 and a label. rows() flattens each result so whole tables are
 * compared as strings.
 */
package softwares.cmm.ramis.queries;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import utils.times.Chronometer;

class QueriesTest {

	private static FichierTabule table(Path dir, String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
		// The true flag makes the first line the column names, which rows() reads back through
		// getColumnsNames.
		return new FichierTabule(dir.resolve(name).toString(), true);
	}

	private static List<String> rows(FichierTabule t) {
		List<String> l = new ArrayList<>(List.of(String.join(",", t.getColumnsNames())));
		for(int y=0; y<t.Height(); ++y) {
			StringBuilder b = new StringBuilder();
			// Each cell is printed by its column type: 0 as int, 1 as double, anything else as
			// text; so a quoted 01 stays 01, while a bare 3 prints as 3.
			for(int x=0; x<t.Width(); ++x) b.append(x == 0 ? "" : " ").append(t.ColumnType(x) == 0 ? "" + t.getValueInt(y, x) : t.ColumnType(x) == 1 ? "" + t.getValueDouble(y, x) : t.getValueString(y, x));
			l.add(b.toString());
		}
		return l;
	}

	// Queries (rectangles) drawn on AIM_001/Center_01/Field_03, which holds three 10x10 cell boxes side by side; 2 repeats 3, 6 is on a slide without boxes.
	private static final String ANN = "id Lame Center Field X1 Y1 X2 Y2 Operator Phase\n"
			+ "1 AIM_001 \"01\" 3 0 0 22 9 Bob Mitosis\n"
			+ "2 AIM_001 \"01\" 3 29 9 21 0 Bob Interphase\n"
			+ "3 AIM_001 \"01\" 3 29 9 21 0 Bob Interphase\n"
			+ "4 AIM_001 \"01\" 3 0 0 9 9 Bob Forced\n"
			+ "5 AIM_001 \"01\" 3 4 0 19 5 Bob Mitosis\n"
			+ "6 AIM_002 \"01\" 3 0 0 9 9 Bob Mitosis\n";

	@Test
	void comboCleansJoinsAndFindsVignettes(@TempDir Path tmp) throws Exception {
		Path field = tmp.resolve("RAMIS_13/AIM_001/Center_01/Field_03");
		field.resolve("Informations").toFile().mkdirs(); field.resolve("Segmented").toFile().mkdirs();
		// Three 10x10 boxes side by side, with centres near x 4.5, 14.5 and 24.5 at y 4.5.
		Files.writeString(field.resolve("Informations/AIM_001_01_03_BoundingBoxes.txt"), "0 0 9 9 a\n10 0 19 9 b\n20 0 29 9 c\n");
		// All-black 30x10 image over which the queries and boxes are drawn.
		ImageIO.Write(new BufferedImage(30, 10, BufferedImage.TYPE_3BYTE_BGR), field.resolve("Segmented/AIM_001_01_03_Contours_ColourSegment.png").toString(), 6);
		FichierTabule ann = table(tmp, "ann.txt", ANN);
		// The reference annotation 3 gives the columns; annotation 1 has no Size.
		FichierTabule cha = table(tmp, "cha.txt", "Ann Query Descriptor Characteristic SfP SfC Comment\n1 10 Shape Round 1 2 c1\n"
				+ "3 11 Shape Oval 5 6 c3\n3 11 Size Small 7 8 c3\n5 12 Shape Flat 0 1 c5\n5 12 Size Big 1 0 c5\n6 13 Size Big 1 1 c6\n");
		// Reference annotation 3, forced annotation list [4], root tmp. In query 5 (x 4..19, y
		// 0..5), box 2 has 10*6 = 60 of its 100 pixels inside, exactly 60%, and is kept; in query
		// 1, box 2's centre lies 3.5 from the query centre x 11, against 6.5 for box 1.
		FichierTabule res = new QueriesProcessing().Combo(ann, cha, 3, List.of(4), tmp.toString(), true, false, new Chronometer());
		// 2 (repeated by 3) and the forced 4 are gone. Query 1 holds the centres of boxes 1 and 2 (2 is nearer), reversed query 3 holds box 3,
		// query 5 keeps box 2 only (box 1 has 36% inside, under 60%), and the boxes of AIM_002 cannot be read.
		assertEquals(List.of("id,Lame,Center,Field,X1,Y1,X2,Y2,Operator,Phase,Shape,Shape SfP,Shape SfC,Size,Size SfP,Size SfC,Vignette1,Vignette2,Comment",
				"1 AIM_001 01 3 0 0 22 9 Bob Mitosis Round 1 2 null 0 0 2 1 c1",
				"3 AIM_001 01 3 29 9 21 0 Bob Interphase Oval 5 6 Small 7 8 3 0 c3",
				"5 AIM_001 01 3 4 0 19 5 Bob Mitosis Flat 0 1 Big 1 0 2 0 c5",
				"6 AIM_002 01 3 0 0 9 9 Bob Mitosis null 0 0 Big 1 1 0 0 c6"), rows(res));
		// Drawn in the working directory: query in cyan, boxes whose centre is inside in yellow, chosen ones in red.
		File im1 = new File("01_AIM_001_01_03_Mitosis.png"), im3 = new File("03_AIM_001_01_03_Interphase.png"), im5 = new File("05_AIM_001_01_03_Mitosis.png");
		BufferedImage d1 = ImageIO.Read(im1.getPath()), d5 = ImageIO.Read(im5.getPath());
		boolean drawn3 = im3.isFile();
		// The files are deleted before any assertion, so a failing check does not leave them in
		// the working directory.
		im1.delete(); im3.delete(); im5.delete();
		assertTrue(drawn3);
		// Sampled points: (22,5) on query 1's right edge; (0,5) on box 1's left edge; (25,5)
		// inside box 3, whose centre is outside query 1, so it stays undrawn. In query 5, (0,7) on
		// box 1's edge lies below the query, and (10,7) is on box 2's edge.
		assertArrayEquals(new int[]{0xff00ffff, 0xffff0000, 0xff000000, 0xffffff00, 0xffff0000}, new int[]{d1.getRGB(22, 5), d1.getRGB(0, 5), d1.getRGB(25, 5), d5.getRGB(0, 7), d5.getRGB(10, 7)});
	}

	@Test
	void redundantQueriesCountedWhateverTheOperator(@TempDir Path tmp) throws Exception {
		// Rows 2, 3 and the added 7 share one rectangle on the same field; row 7's different
		// operator does not keep it out of the count of 3.
		assertEquals(3, new QueriesProcessing().TestRedondancesOfCoordinates(table(tmp, "ann.txt", ANN + "7 AIM_001 \"01\" 3 29 9 21 0 Eve Mitosis\n")));
	}

	private static final String CH = "f1 f2 Image Lame Center Field Marker Number\n";

	@Test
	void mergeAnnotationsWithCharacteristics(@TempDir Path tmp) throws Exception {
		FichierTabule c1 = table(tmp, "c1.txt", CH + "1.5 2.0 i \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" 1\n2.5 3.0 i \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" 2\n"
				+ "3.5 4.0 i \"AIM_1\" \"Center_02\" \"Field_03\" \"D\" 1\n");
		// c1 holds cells 1 and 2 of AIM_1 Center_01 and cell 1 of Center_02; c2 holds cell 1 of
		// AIM_2.
		FichierTabule c2 = table(tmp, "c2.txt", CH + "7.5 8.0 i \"AIM_2\" \"Center_01\" \"Field_03\" \"D\" 1\n");
		// 1 names two cells, 2 none; the second cell of 4 and the slide of 5 have no characteristics.
		FichierTabule ann = table(tmp, "ann.txt", "id Lame Center Field Phase Vignette1 Vignette2\n1 AIM_1 \"01\" 3 Mitosis 2 1\n2 AIM_1 \"02\" 3 Interphase 0 0\n"
				+ "3 aim_2 \"01\" 3 Mitosis 1 0\n4 AIM_1 \"02\" 3 Mitosis 1 5\n5 AIM_3 \"01\" 3 Mitosis 1 0\n");
		MergeQueriesAndCharacteristics m = new MergeQueriesAndCharacteristics();
		// Rows follow each annotation's Vignette1 then Vignette2, so cell 2 comes before cell 1
		// for annotation 1. aim_2 matches AIM_2 but keeps its own spelling. Feature columns come
		// first, a single Vignette column replaces the two vignette columns, and Image to Number
		// are dropped.
		assertEquals(List.of("f1,f2,id,Lame,Center,Field,Phase,Vignette", "2.5 3.0 1 AIM_1 01 3 Mitosis 2", "1.5 2.0 1 AIM_1 01 3 Mitosis 1",
				"7.5 8.0 3 aim_2 01 3 Mitosis 1", "3.5 4.0 4 AIM_1 02 3 Mitosis 1"), rows(m.Merge(List.of(c1, c2), ann)));
		FichierTabule c3 = table(tmp, "c3.txt", CH + "x 8.0 i \"AIM_2\" \"Center_01\" \"Field_03\" \"D\" 1\n");
		// f1 holds text in c3 but numbers in c1, and merging the two throws.
		assertThrows(IllegalArgumentException.class, () -> m.Merge(List.of(c1, c3), ann));
	}

	@Test
	void queryHoldingNoCellCentreGetsNoVignette(@TempDir Path tmp) throws Exception {
		Path info = Files.createDirectories(tmp.resolve("RAMIS_13/AIM_001/Center_01/Field_03/Informations"));
		Files.writeString(info.resolve("AIM_001_01_03_BoundingBoxes.txt"), "0 0 9 9 a\n");
		FichierTabule t = table(tmp, "q.txt", "id Lame Center Field X1 Y1 X2 Y2 Phase Vignette1 Vignette2 Comment\n"
				+ "1 AIM_001 \"01\" 3 20 20 29 29 Mitosis 7 7 c\n2 AIM_001 \"01\" 3 0 0 9 9 Mitosis 7 7 c\n");
		new QueriesProcessing().FindVignettes3(t, tmp.toString(), false, false);
		// Query 1 (20..29) holds no box centre, so both its vignettes become 0; query 2 covers box
		// 1, giving 1 and then 0.
		assertEquals(List.of(0, 0, 1, 0), List.of(t.getValueInt(0, 9), t.getValueInt(0, 10), t.getValueInt(1, 9), t.getValueInt(1, 10)));
	}
}
