package filesAndFolders;

import java.io.FileFilter;

/**
 * File filters. Hidden names (starting with '.') and "DS_Store" entries are always rejected;
 * the file filters accept files only, Directories accepts folders only.
 */
public class FileFilters {

	public static final FileFilter Directories = file -> file.isDirectory() && FileNameFilters.isVisible(file.getName());
	/**
	 * isFile is tested first. The parent folder is passed on, but the name filter reads only the
	 * name.
	 */
	public static final FileFilter ImagesPNGorTIF = file -> file.isFile() && FileNameFilters.ImagesPNGorTIF.accept(file.getParentFile(), file.getName());
	public static final FileFilter ImagesPNG = file -> file.isFile() && FileNameFilters.ImagesPNG.accept(file.getParentFile(), file.getName());
	/** Text files: txt, csv. */
	public static final FileFilter TextFiles = file -> file.isFile() && FileNameFilters.isVisible(file.getName())
			&& FileNameFilters.hasExtension(file.getName(), ".txt", ".csv");
}
