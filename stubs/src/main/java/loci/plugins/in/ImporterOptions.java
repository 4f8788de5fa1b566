// Stands in for loci.plugins.in.ImporterOptions of the Bio-Formats ImageJ plugins (not served by any
// registry the build uses): the import options that loci.plugins.BF reads; only the file path matters
// to the ImageJ-based replacement, the other options are kept.
package loci.plugins.in;

import java.io.IOException;

public class ImporterOptions {

	private String id = null;
	private boolean windowless = false, quiet = false, showMetadata = false;

	public ImporterOptions() throws IOException {
	}

	public void setId(String id) { this.id = id; }
	public String getId() { return id; }
	public void setWindowless(boolean windowless) { this.windowless = windowless; }
	public boolean isWindowless() { return windowless; }
	public void setQuiet(boolean quiet) { this.quiet = quiet; }
	public boolean isQuiet() { return quiet; }
	public void setShowMetadata(boolean showMetadata) { this.showMetadata = showMetadata; }
	public boolean isShowMetadata() { return showMetadata; }
}
