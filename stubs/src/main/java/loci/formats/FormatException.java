// Stands in for loci.formats.FormatException of Bio-Formats (not served by any registry the build uses):
// the exception thrown when a file cannot be decoded.
package loci.formats;

public class FormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormatException(String message) {
		super(message);
	}
}
