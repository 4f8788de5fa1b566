/*
 * Writes one Java line holding an opening brace and a statement. ProjectLineCounter is expected to
 * count it as a single line, not once for the brace and once for the code.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Line counts of a source file (ProjectLineCounter). */
class ProjectLineCounterTest {

	@TempDir
	Path dir;

	@Test
	void braceLineCountsOnce() throws Exception {
		File file = dir.resolve("A.java").toFile();
		Files.writeString(file.toPath(), "{ int a = 1;\n");
		ProjectLineCounter counter = new ProjectLineCounter();
		counter.CountSingleFile(file);
		assertEquals(1, counter.Count());
	}
}
