/*
 * Builds a slide of one generated scene once, runs registration and segmentation on it, then
 * checks the outputs of each pipeline job in a fixed order. The later tests read files that
 * earlier steps wrote: features extraction uses the rounds/cycles table that segmentation updated,
 * and quality control uses the extracted features. The static folder, input path and pipeline
 * object are shared by every test, so the order annotations must be kept.
 */
package softwares.ohsu.cyclicif;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;

import python.DeepLearningBackEnd;

/**
 * The pipeline's jobs on a generated scene, in the order a user runs them: registration and
 * segmentation (with the preliminary features and the exclusive markers), then features
 * extraction, then quality control.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CyclicIFTest
{
	/**
	 * Static so that one folder serves the setup and all the ordered tests.
	 */
	@TempDir static Path dir;
	/**
	 * The slide folder; each job writes its results beside it, in folders named after it plus " -
	 * Registration", " - Segmentation", " - Features" or " - Quality Control".
	 */
	static String in;
	static CyclicIF cif;
	
	/**
	 * Two rounds of 4 channels (DAPI first) of a 3x3 grid of cells: cells 0-4 are CK19+ Ecad+, cells
	 * 5-8 CD45+ CD44+, cells 5-6 CD3+, cells 0 and 2 Ki67+. Round 2 is shifted by (3,-2) and has lost
	 * nucleus 8 in its DAPI.
	 */
	@BeforeAll
	static void RegistrationAndSegmentation() throws Exception
	{
		in = dir.resolve("Slide").toString();
		// The slide folder must exist before ImageIO writes into it.
		new File(in).mkdirs();
		// A fixed seed makes the noise, and so the computed thresholds, the same on every run.
		Random rnd = new Random(7);
		// Dot-separated names of channels 2 to 4 of each round; they go into the file names.
		String[] markers = {"CD45.CK19.Ecad", "CD3.CD44.Ki67"};
		// cells[r][c] lists the cells that are bright in channel c of round r; channel 0 is DAPI,
		// and round 2 leaves out cell 8 there.
		int[][][] cells = {{{0,1,2,3,4,5,6,7,8}, {5,6,7,8}, {0,1,2,3,4}, {0,1,2,3,4}}, {{0,1,2,3,4,5,6,7}, {5,6}, {5,6,7,8}, {0,2}}};
		for (int r=0; r<2; r++) for (int c=0; c<4; c++)
		{
			BufferedImage im = new BufferedImage(240, 240, BufferedImage.TYPE_USHORT_GRAY);
			for (int y=0; y<240; y++) for (int x=0; x<240; x++)
			{
				// The background is 200 to 299, and any bright cell pixel then overwrites it with
				// 3000 to 3299.
				int v = 200 + rnd.nextInt(100);
				for (int cell: cells[r][c])
				{
					// Cell i is centred at (80+40*(i%3)+3r, 80+40*(i/3)-2r), so cell 4 sits at
					// (120,120) in round 1 and at (123,118) in round 2.
					double d = Math.hypot(x - 80 - 40*(cell%3) - 3*r, y - 80 - 40*(cell/3) + 2*r);
					// DAPI and the Ki67 channel (round 2, channel 4) are drawn as disks of radius
					// 7; every other marker is a ring from 9 to 13 pixels, around the nucleus.
					if (c == 0 || (r == 1 && c == 3) ? d <= 7 : 9 <= d && d <= 13) v = 3000 + rnd.nextInt(300);
				}
				im.getRaster().setSample(x, y, 0, v);
			}
			// The names look like "R2_CD3.CD44.Ki67_Scene-A_c4_ORG.tif", which is where the round,
			// markers, scene and channel are read from.
			ImageIO.write(im, "tif", new File(in, "R"+(r+1)+"_"+markers[r]+"_Scene-A_c"+(c+1)+"_ORG.tif"));
		}
		cif = new CyclicIF(20, Python(), 2);
		// Nuclei are segmented with the CellPose 2.0 model, which goes through the wrapper script
		// below.
		cif.SegmentNuclei_Model = cif.SegmentNuclei_CellPose20;
		cif.Registration_And_Segmentation(in, false, false);
	}
	
	/**
	 * The Python path: CellPose goes to its stand-in, the scripts to a python3 of the PATH that has
	 * the packages they import.
	 */
	static String Python() throws Exception
	{
		String python = null;
		// Takes the first python3 on the PATH that runs and can import all four packages the
		// scripts use.
		for (String d: System.getenv("PATH").split(File.pathSeparator))
			if (python == null && new File(d, "python3").canExecute() && new ProcessBuilder(d+"/python3", "-c", "import numpy, cv2, sklearn, matplotlib")
					.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start().waitFor() == 0) python = d+"/python3";
		assertNotNull(python, "No python3 with numpy, cv2, sklearn and matplotlib on the PATH.");
		Path wrapper = dir.resolve("python");
		// A shell script: when its second argument is "cellpose", it runs the DeepLearningBackEnd
		// class from its own classpath location with all the arguments; otherwise it hands them
		// all to the python3 that was found.
		Files.writeString(wrapper, "#!/bin/sh\nif [ \"$2\" = cellpose ]; then exec '"+System.getProperty("java.home")+"/bin/java' -cp '"
				+Path.of(DeepLearningBackEnd.class.getProtectionDomain().getCodeSource().getLocation().toURI())+"' python.DeepLearningBackEnd \"$@\"; fi\nexec '"+python+"' \"$@\"\n");
		// The pipeline runs the script directly, so it needs execute permission.
		wrapper.toFile().setExecutable(true);
		return wrapper.toString();
	}
	
	static FichierTabule Table(String file) throws Exception
	{
		// Feature tables are comma-separated CSV files with a header, named after scene A.
		return new FichierTabule(in+" - Features/Scene A - "+file+".csv", true, ",");
	}
	
	@Test @Order(1)
	void Registration() throws Exception
	{
		// Nucleus 0 of round 2 is back at (80,80), as in round 1.
		BufferedImage r2 = images.ImageIO.Read(in+" - Registration/R2_CD3.CD44.Ki67_Scene-A_c1_ORG.tif");
		// Before registration, nucleus 0 of round 2 is at (83,78), so (89,78) lies 6 pixels from
		// it and inside the disk; a bright (80,80) and a dark (89,78) show that the shift was
		// undone.
		assertTrue(2000 < r2.getRaster().getSample(80, 80, 0) && r2.getRaster().getSample(89, 78, 0) < 1000);
	}
	
	@Test @Order(2)
	void Segmentation() throws Exception
	{
		// Both label images are read whole as flat 240*240 arrays.
		int[] nuclei = images.ImageIO.LoadLabels(in+" - Segmentation/Scene A - Nuclei Labels").getRaster().getSamples(0, 0, 240, 240, 0, (int[])null);
		int[] cells = images.ImageIO.LoadLabels(in+" - Segmentation/Scene A - Cell Labels").getRaster().getSamples(0, 0, 240, 240, 0, (int[])null);
		// Ten bins hold the background and labels 1 to 9; a tenth label would go past the arrays
		// and fail the test.
		int[] nbnuclei = new int[10], nbcells = new int[10];
		for (int i=0; i<nuclei.length; i++)
		{
			nbnuclei[nuclei[i]]++; nbcells[cells[i]]++;
			// Each nucleus pixel keeps its label in the cell labels, so a cell contains its
			// nucleus.
			if (nuclei[i] != 0) assertEquals(nuclei[i], cells[i]);
		}
		// A disk of radius 7 holds about 149 pixels, so each nucleus is expected above 100, with
		// its cell larger.
		for (int label=1; label<10; label++) assertTrue(100 < nbnuclei[label] && nbnuclei[label] < nbcells[label], "label "+label);
	}
	
	@Test @Order(3)
	void ExclusiveMarkersAndTableUpdate() throws Exception
	{
		List<String> pairs = Files.readAllLines(Path.of(in+" - Features/Scene A - Exclusive Markers.txt"));
		// CD45 and CK19 light disjoint cells, so their pair scores 1.0.
		assertTrue(pairs.contains("CD45 - Rings\tCK19 - Rings\t1.0"));
		// CK19 and Ecad light the same cells, so their score is negative.
		assertTrue(pairs.stream().anyMatch(p -> p.startsWith("CK19 - Rings\tEcad - Rings\t-")));
		assertTrue(new File(in+" - Features/Scene A - Exclusive Markers/CD45 - Rings vs CK19 - Rings.png").exists());
		// Segmentation rewrote the table, giving CD3 a restore rule with CK19's ring as the
		// exclusive partner.
		assertTrue(Files.readAllLines(Path.of(in+" - Features/RoundsCyclesTable.txt")).contains("CD3 R2 c2 [Ring,CK19/Ring,65535] All"));
	}
	
	@Test @Order(4)
	void FeaturesExtraction() throws Exception
	{
		Path table = Path.of(in+" - Features/RoundsCyclesTable.txt");
		// Raises Ki67's minimum threshold to 1000 and sets its type to "Everything" before
		// extraction reads the table.
		Files.writeString(table, Files.readString(table).replace("Ki67 R2 c4 [0,65535] All", "Ki67 R2 c4 [1000,65535] Everything"));
		// Cells 5 and 6 match both T-Cells and Immune, and the check on cell types below expects
		// T-Cells for them.
		Files.writeString(Path.of(in, "CellTypesTable.txt"), "# Type Marker/Compartment+-...\nT-Cells CD45/Rings+ CD3/Rings+\nImmune CD45/Rings+\nTumour CK19/Rings+\n");
		cif.FeaturesExtraction(in);
		
		// Restore: thresholds between the background subtracted intensities of the negative (~50)
		// and positive (~300 to 420) rings.
		FichierTabule thresholds = Table("Restore Thresholds");
		// The restore thresholds table holds four rows.
		assertEquals(4, thresholds.Height());
		for (double t: thresholds.getColumnDouble("SSC")) assertTrue(100 < t && t < 1000, "SSC "+t);
		for (double t: thresholds.getColumnDouble("GMM")) assertTrue(100 < t && t < 1000, "GMM "+t);
		FichierTabule positiveness = Table("Positiveness");
		// CD45 is positive in the rings of cells 5 to 8, as drawn; the first entry is empty.
		assertArrayEquals(new String[]{"", "-", "-", "-", "-", "-", "+", "+", "+", "+"}, positiveness.getColumnString("CD45 - Rings"));
		// Ki67 is positive in the nuclei of cells 0 and 2 only.
		assertArrayEquals(new String[]{"", "+", "-", "+", "-", "-", "-", "-", "-", "-"}, positiveness.getColumnString("Ki67 - Nuclei"));
		assertArrayEquals(new String[]{"", "Tumour", "Tumour", "Tumour", "Tumour", "Tumour", "T-Cells", "T-Cells", "Immune", "Immune"}, Table("Cell Types").getColumnString("Cell Type"));
		// A Napari script that loads the cell labels is written beside the segmentation.
		assertTrue(Files.readString(Path.of(in+" - Segmentation/Scene A - Napari.py")).contains("name='Cell Labels'"));
	}
	
	@Test @Order(5)
	void QualityControl() throws Exception
	{
		cif.QualityControl(in);
		FichierTabule qc = new FichierTabule(in+" - Quality Control/Scene A - Quality Control.csv", true, ",");
		// Round 2 lost nucleus 8 in its DAPI, so it counts 8 nuclei against 9.
		assertArrayEquals(new int[]{9, 8}, qc.getColumnInt("Nuclei"));
		// 8 out of 9 nuclei are retained, about 0.889.
		assertArrayEquals(new double[]{1, 8/9.}, qc.getColumnDouble("Retained"), 1e-9);
		// Row 1 is round 2, whose registered image must still match round 1 closely.
		assertTrue(0.9 < qc.getValueDouble(1, qc.ColumnNumber("Correlation")));
	}
}
