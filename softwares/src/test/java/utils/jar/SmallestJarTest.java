/*
 * Writes A.java, which calls X.y(), beside a file named X.java1, then runs SmallestJar from A.java
 * into an out folder. A.java is expected to be copied even though the only X file does not end in
 * .java.
 */
package utils.jar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sources reachable from a target are copied (SmallestJar). */
class SmallestJarTest {

	@TempDir
	Path dir;

	@Test
	void backupCopyBesideTheSourcesIsNotAClass() throws Exception {
		Files.writeString(dir.resolve("A.java"), "class A { void f() { X.y(); } }\n");
		Files.writeString(dir.resolve("X.java1"), "class X {}\n");
		new SmallestJar().Process(List.of("A.java"), dir.toString(), dir.resolve("out").toString());
		assertTrue(Files.exists(dir.resolve("out/A.java")));
	}
}
