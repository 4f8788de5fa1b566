/*
 * Reads CSV files into FichierTabule and sorts, writes and reads them back. It converts one table
 * to Weka instances, and checks quoted numbers, empty fields, a written weight and how deleting a
 * column moves the target.
 */
package filesAndFolders.fichiersTabules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.core.Instances;

/** Tabulated files read, sorted, written and converted to Weka (FichierTabule). */
class FichierTabuleTest {

	/**
	 * A fresh temporary folder is made for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void readsSortsWritesAndConvertsToWeka() throws Exception {
		// Rows with sizes 3, 1 and 2; the classes are "b", "a" and "b".
		Path csv = Files.writeString(dir.resolve("t.csv"), "\"size\",\"ratio\",\"class\"\n3,0.5,\"b\"\n1,1.5,\"a\"\n2,2.5,\"b\"\n");
		FichierTabule file = new FichierTabule(csv.toString(), true, ",");
		assertEquals(3, file.Width());
		assertEquals(3, file.Height());
		// Sorting on column 0 puts the size-1 row first.
		FichierTabuleTools.Sort(file, 0);
		assertEquals(1, file.getValueInt(0, 0));
		assertEquals(1.5, file.getValueDouble(0, 1));
		assertEquals("a", file.getValueString(0, 2));

		String out = dir.resolve("sorted.csv").toString();
		file.Write(out, ",");
		FichierTabule read = new FichierTabule(out, true, ",");
		// After the sort, the last row is size 3, class "b".
		assertEquals(3, read.getValueInt(2, 0));
		assertEquals("b", read.getValueString(2, 2));

		read.setNominalAndTarget("class");
		Instances instances = FichierTabuleConverter.FichierTabuleToWekaInstances(read, "t");
		assertEquals(3, instances.numInstances());
		assertEquals(2, instances.classIndex());
		// The class attribute has the two values "a" and "b".
		assertEquals(2, instances.classAttribute().numValues());
		// Instance 1 is the size-2 row.
		assertEquals("b", instances.instance(1).stringValue(2));
	}

	@Test
	void readsQuotedNumbersAndEmptyFieldsAndWritesWeightsBackAsCsv() throws Exception {
		// Numbers in quotes and one empty field in row 0.
		Path csv = Files.writeString(dir.resolve("q.csv"), "\"n\",\"s\",\"x\"\n\"1\",,\"2.5\"\n\"3\",\"a\",\"4\"\n");
		FichierTabule file = new FichierTabule(csv.toString(), true, ",");
		assertEquals(3, file.getValueInt(1, 0));
		assertEquals(2.5, file.getValueDouble(0, 2));
		assertEquals("", file.getValueString(0, 1));
		file.Weight(0, 0.25);
		String out = dir.resolve("w.csv").toString();
		// The weight is written with the rows, yet reading back still gives 3 data columns.
		file.Write(out, true, ",");
		FichierTabule read = new FichierTabule(out, true, ",");
		assertEquals(3, read.Width());
		assertEquals(0.25, read.Weight(0));
	}

	@Test
	void deletingAColumnBeforeTheTargetKeepsTheTargetColumn() throws Exception {
		// Three columns of type 0, with column 1 as the target.
		FichierTabule file = new FichierTabule(1, new int[] {0, 0, 0}, "t");
		file.Target(1);
		// Deleting column 0 moves the target from 1 to 0.
		assertEquals(0, FichierTabuleTools.DeleteColumn(file, 0).Target());
	}
}
