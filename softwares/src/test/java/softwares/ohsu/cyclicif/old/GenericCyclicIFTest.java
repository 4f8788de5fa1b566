/*
 * Builds a 60 by 60 scene of two labelled cells and writes its DAPI, nuclei and cell basin images,
 * one CD3 stain round and a one-line rounds table. It then runs the features extraction and checks
 * that a CD3 feature file appears for the nuclei, cells and ring compartments.
 */
package softwares.ohsu.cyclicif.old;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;
import images.ImageNew;

class GenericCyclicIFTest
{
	@Test
	void FeaturesExtractionOfTheTypeEverything(@TempDir Path dir) throws Exception
	{
		// Two cells of a scene, each a nucleus of radius 6 in a cell of radius 12; only the left one is stained.
		BufferedImage dapi = new BufferedImage(60, 60, BufferedImage.TYPE_USHORT_GRAY), stain = new BufferedImage(60, 60, BufferedImage.TYPE_USHORT_GRAY);
		BufferedImage nuclei = ImageNew.Integer(60, 60, 1), cells = ImageNew.Integer(60, 60, 1);
		for (int y=0; y<60; y++) for (int x=0; x<60; x++)
		{
			int label = x < 30 ? 1 : 2;
			// Cell 1 is centred at (15, 30) and cell 2 at (45, 30): 30 * label - 15 gives 15 or
			// 45.
			double r = Math.hypot(x - 30*label + 15, y - 30);
			if (r <= 6) { nuclei.getRaster().setSample(x, y, 0, label); dapi.getRaster().setSample(x, y, 0, 3000); }
			if (r <= 12) { cells.getRaster().setSample(x, y, 0, label); stain.getRaster().setSample(x, y, 0, label == 1 ? 3000 : 200); }
		}
		new File(dir+"/in").mkdirs();
		ImageIO.Write(dapi, dir+"/Scene 051 - ZProjectionDAPI.png", ImageIO.PNG);
		ImageIO.Write(nuclei, dir+"/Scene 051 - Nuclei Segmentation Basins.tif", ImageIO.TIF);
		ImageIO.Write(cells, dir+"/Scene 051 - Cell Segmentation Basins.tif", ImageIO.TIF);
		// The stain's file name carries the same marker, round and channel as the table row, and
		// the same scene 051 as the other files.
		ImageIO.Write(stain, dir+"/in/R1_CD3_Scene-051_c2_ORG.tif", ImageIO.TIF);
		Files.writeString(dir.resolve("in/RoundsCyclesTable.txt"), "CD3 R1 c2 1000 65535 100 100 Everything\n");
		GenericCyclicIF cif = new GenericCyclicIF(20);
		cif.FE_SaveImages = false;
		cif.FeaturesExtraction(dir+"/in", dir.toString(), dir+"/features", 1);
		for (String compartment: new String[] {"Nuclei", "Cells", "Ring"})
			assertTrue(new File(dir+"/features/Scene 051 - "+compartment+" - CD3.txt").exists(), compartment);
	}
}
