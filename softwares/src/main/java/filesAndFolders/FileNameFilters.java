package filesAndFolders;

import java.io.FilenameFilter;

/**
 * File name filters. Hidden names (starting with '.') and "DS_Store" entries are always rejected;
 * extensions are compared case-insensitively.
 */
public class FileNameFilters {

	/** Image files: png, tif, tiff, jpg, jpeg, bmp, gif, pgm, ppm. */
	public static final FilenameFilter Images = (dir, name) -> isVisible(name)
			&& hasExtension(name, ".png", ".tif", ".tiff", ".jpg", ".jpeg", ".bmp", ".gif", ".pgm", ".ppm");
	public static final FilenameFilter ImagesPNGorTIF = (dir, name) -> isVisible(name) && hasExtension(name, ".png", ".tif", ".tiff");
	public static final FilenameFilter ImagesPNG = (dir, name) -> isVisible(name) && hasExtension(name, ".png");
	/**
	 * Both spellings are listed because ".tiff" does not end with ".tif".
	 */
	public static final FilenameFilter ImagesTIF = (dir, name) -> isVisible(name) && hasExtension(name, ".tif", ".tiff");

	/** False for hidden names (starting with '.') and "DS_Store" entries. */
	static boolean isVisible(String name) {
		// isEmpty runs first so charAt(0) cannot throw on an empty name. "DS_Store" is rejected
		// anywhere in the name.
		return !name.isEmpty() && name.charAt(0) != '.' && !name.contains("DS_Store");
	}

	/** True if the name ends with one of the extensions (given in lower case, with the dot), in any case. */
	static boolean hasExtension(String name, String... extensions) {
		// Example: "Photo.PNG" lowers to "photo.png" and matches ".png".
		String n = name.toLowerCase();
		for (String ext : extensions)
			if (n.endsWith(ext)) return true;
		return false;
	}
}
