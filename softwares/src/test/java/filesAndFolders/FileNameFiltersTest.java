/*
 * Creates files and folders of mixed extensions and cases, including hidden entries. It lists them
 * through each name filter and file filter, and compares the sorted names.
 */
package filesAndFolders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file filters' rule: no hidden or DS_Store entries, extensions in any case. */
class FileNameFiltersTest {

	/**
	 * A fresh temporary folder is made for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void filtersByExtensionSkippingHiddenEntries() throws IOException {
		// ".e.png" and "._DS_Store.png" are hidden entries; ".PNG" and ".TIF" test
		// case-insensitive matching.
		for (String name : new String[] {"a.png", "b.PNG", "c.tiff", "d.TIF", ".e.png", "._DS_Store.png", "f.txt", "g.jpg"})
			new File(dir.toFile(), name).createNewFile();
		// A directory with an image name tells the name filter apart from the file filter.
		new File(dir.toFile(), "sub.png").mkdir();
		new File(dir.toFile(), ".hidden").mkdir();
		// The name filter keeps the directory "sub.png", since it matches by name.
		assertArrayEquals(new String[] {"a.png", "b.PNG", "sub.png"}, names(dir.toFile().list(FileNameFilters.ImagesPNG)));
		// The file filter drops the directory "sub.png".
		assertArrayEquals(new String[] {"a.png", "b.PNG"}, names(dir.toFile().listFiles(FileFilters.ImagesPNG)));
		assertArrayEquals(new String[] {"c.tiff", "d.TIF"}, names(dir.toFile().list(FileNameFilters.ImagesTIF)));
		// Images also accepts ".jpg".
		assertArrayEquals(new String[] {"a.png", "b.PNG", "c.tiff", "d.TIF", "g.jpg", "sub.png"}, names(dir.toFile().list(FileNameFilters.Images)));
		// The hidden directory is skipped.
		assertArrayEquals(new String[] {"sub.png"}, names(dir.toFile().listFiles(FileFilters.Directories)));
		assertArrayEquals(new String[] {"f.txt"}, names(dir.toFile().listFiles(FileFilters.TextFiles)));
	}

	/**
	 * Accepts the Strings from list() or the Files from listFiles(), and sorts them so the
	 * comparison does not depend on folder order.
	 */
	private static String[] names(Object[] entries) {
		return Arrays.stream(entries).map(e -> e instanceof File ? ((File) e).getName() : (String) e).sorted().toArray(String[]::new);
	}
}
