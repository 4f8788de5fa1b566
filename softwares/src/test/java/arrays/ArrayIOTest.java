/*
 * Checks that ArrayIO reads back what it writes: a 1D int array with a space separator and a 2D
 * double array with a tab separator. It also checks that reading throws an IOException on a file
 * whose only line is a comment and on a file that does not exist.
 */
package arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arrays as text files (ArrayIO). */
class ArrayIOTest {

	/**
	 * JUnit makes a new temporary directory for each test, so the files of one test never meet
	 * those of another.
	 */
	@TempDir
	Path dir;

	@Test
	void writesThenReadsArrays() throws IOException {
		String p1 = dir.resolve("a1.txt").toString(), p2 = dir.resolve("a2.txt").toString();
		ArrayIO.Write(new int[] {3, -1, 7}, p1, " ");
		assertArrayEquals(new int[] {3, -1, 7}, ArrayIO.ReadInt1D(new File(p1)));
		double[][] tab = {{0.5, -2}, {1e-3, 4}, {5, 6}};
		ArrayIO.Write(tab, p2, "\t");
		assertArrayEquals(tab, ArrayIO.ReadDouble2D(new File(p2)));
	}

	@Test
	void failsWithoutDimensions() throws IOException {
		Path p = Files.writeString(dir.resolve("c.txt"), "# only a comment\n");
		assertThrows(IOException.class, () -> ArrayIO.ReadInt1D(p.toFile()));
		assertThrows(IOException.class, () -> ArrayIO.ReadInt2D(dir.resolve("none.txt").toFile()));
	}
}
