/*
 * Checks how a rounds/cycles spec string is parsed into a manual threshold range or a restore
 * rule, how the rounds/cycles table loader rejects restore rows whose exclusive markers are
 * missing or measured elsewhere, that a scene name matches exactly, and how the cell types table
 * is validated against the loaded markers. Each test builds its own inputs, either in a temporary
 * folder or in memory, and shares no state with the others.
 */
package softwares.ohsu.cyclicif;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rounds/cycles table (its specs and the dependencies of its restore rows) and the cell types
 * table.
 */
class CycIF_TablesTest
{
	@Test
	void Specs()
	{
		// Two numbers in brackets give the manual mode, and the lower-case type is stored as
		// "Rings".
		CycIF_RoundCycle manual = new CycIF_RoundCycle("CD3", "R2", "c2", "[300,65000]", "rings");
		assertEquals("Manual", manual.mode);
		assertEquals(300, manual.minthreshold);
		assertEquals(65000, manual.maxthreshold);
		assertEquals("Rings", manual.type);
		
		// A restore spec is a compartment, then marker/compartment partners, then the maximum;
		// with no minimum given, the minimum threshold is left negative.
		CycIF_RoundCycle restore = new CycIF_RoundCycle("CD3", "R2", "c2", "[Ring,CK19/Ring,CK7/Ring,65535]", "All");
		assertEquals("Restore", restore.mode);
		assertEquals("Ring", restore.restoretype);
		assertEquals(List.of("CK19/Ring", "CK7/Ring"), restore.exclusive);
		assertTrue(restore.minthreshold < 0);
		assertEquals(65535, restore.maxthreshold);
		
		// Each spec must fail: no brackets, one number, three numbers, a restore with no partner,
		// a partner with no compartment, a non-numeric maximum, and letters in place of digits.
		for (String spec: new String[]{"300,65000", "[300]", "[300,65000,1]", "[Ring,65535]", "[Ring,CK19,65535]", "[Ring,CK19/Ring,max]", "[3OO,65000]"})
			assertThrows(IllegalArgumentException.class, () -> new CycIF_RoundCycle("CD3", "R2", "c2", spec, "All"), spec);
		// A valid range still fails when the type is not one the constructor accepts.
		assertThrows(IllegalArgumentException.class, () -> new CycIF_RoundCycle("CD3", "R2", "c2", "[0,1]", "Membrane"));
	}
	
	@Test
	void RestoreDependencies(@TempDir Path dir) throws Exception
	{
		CycIF_Tools tools = new CycIF_Tools();
		List<CycIF_RoundCycle> rclist = new LinkedList<CycIF_RoundCycle>();
		Path table = dir.resolve("RoundsCyclesTable.txt");
		
		// The first line starts with '#' and is not counted, and fields split on tabs as well as
		// on runs of spaces, so two rows load.
		Files.writeString(table, "# marker round cycle spec type\nCD3\tR2 c2  [Ring,CK19/Ring,65535] All\nCK19 R1 c3 [0,65535] Rings\n");
		tools.LoadRoundsCyclesTable(dir.toString(), rclist, null);
		assertEquals(2, rclist.size());
		
		// CK19 is now measured only in the nuclei, so CD3 cannot use its ring as an exclusive
		// partner.
		Files.writeString(table, "CD3 R2 c2 [Ring,CK19/Ring,65535] All\nCK19 R1 c3 [0,65535] Nuclei\n");
		assertTrue(assertThrows(Exception.class, () -> tools.LoadRoundsCyclesTable(dir.toString(), rclist, null)).getMessage().contains("not measured in compartment 'Ring'"));
		// CK7 has no row at all, and the message names both the partner and the marker that needs
		// it.
		Files.writeString(table, "CD3 R2 c2 [Ring,CK7/Ring,65535] All\nCK19 R1 c3 [0,65535] All\n");
		assertTrue(assertThrows(Exception.class, () -> tools.LoadRoundsCyclesTable(dir.toString(), rclist, null)).getMessage().contains("CK7 of CD3 not found"));
		// A restore spec with no maximum fails while the row is parsed, before any dependency
		// check.
		Files.writeString(table, "CD3 R2 c2 [Ring,CK19/Ring] All\nCK19 R1 c3 [0,65535] All\n");
		assertThrows(IllegalArgumentException.class, () -> tools.LoadRoundsCyclesTable(dir.toString(), rclist, null));
	}
	
	@Test
	void SceneOneBesideSceneTen(@TempDir Path dir) throws Exception
	{
		// Scene "1" gets a 4-pixel-wide image and scene "10" an 8-pixel-wide one, so a width of 4
		// shows that "Scene-1" did not match "Scene-10".
		for (String scene: new String[]{"1", "10"})
		{
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(scene.length()*4, 4, java.awt.image.BufferedImage.TYPE_USHORT_GRAY), "tif", dir.resolve("R1_CD3_Scene-"+scene+"_c2_ORG.tif").toFile());
			// Empty files are enough here, since only the DAPI file names are counted.
			Files.createFile(dir.resolve("R1_DAPI_Scene-"+scene+"_c1_ORG.tif"));
		}
		assertEquals(4, new CycIF_Tools().LoadImage(dir.toString(), "1", "R1", "c2").getWidth());
		// Only the DAPI of scene "1" is found, not the one of scene "10".
		assertEquals(1, new CycIF_Tools().FindDapis(dir.toString(), "1").length);
	}
	
	@Test
	void RestoreListWithASpellingVariant(@TempDir Path dir) throws Exception
	{
		// Both markers are measured in all compartments, and the hyphenated E-cadherin must still
		// be paired with CD4.
		List<CycIF_RoundCycle> rclist = List.of(new CycIF_RoundCycle("CD4", "R1", "c2", "[0,65535]", "All"), new CycIF_RoundCycle("E-cadherin", "R1", "c3", "[0,65535]", "All"));
		new CycIF_Tools().UpdateRCTable(dir.toString(), rclist);
		assertTrue(Files.readAllLines(dir.resolve("RoundsCyclesTable.txt")).contains("CD4 R1 c2 [Ring,E-cadherin/Ring,65535] All"));
	}
	
	@Test
	void CellTypesTable(@TempDir Path dir) throws Exception
	{
		// Ki67 is only in the nuclei, which the invalid lines below rely on.
		List<CycIF_RoundCycle> rclist = List.of(new CycIF_RoundCycle("CD45", "R1", "c2", "[0,65535]", "All"), new CycIF_RoundCycle("Ki67", "R2", "c4", "[0,65535]", "Nuclei"));
		CycIF_CellTypes celltypes = new CycIF_CellTypes();
		// With no CellTypesTable.txt in the folder, Test returns false instead of failing.
		assertFalse(celltypes.Test(dir.toString(), rclist, null));
		
		// A blank line is skipped, and "Rings", "Ring" and "Nucleus" are all accepted as
		// compartments.
		Files.writeString(dir.resolve("CellTypesTable.txt"), "Immune CD45/Rings+\n\nCycling Ki67/Nucleus+ CD45/Ring-\n");
		assertTrue(celltypes.Test(dir.toString(), rclist, null));
		for (String line: new String[]{"Cycling Ki67/Rings+", "Cycling Ki67/Nuclei", "Cycling CD3/Rings+", "Cycling"})
		{
			Files.writeString(dir.resolve("CellTypesTable.txt"), "Immune CD45/Rings+\n"+line+"\n");
			assertTrue(assertThrows(Exception.class, () -> celltypes.Test(dir.toString(), rclist, null)).getMessage().startsWith("CellTypesTable.txt, line 2:"), line);
		}
	}
}
