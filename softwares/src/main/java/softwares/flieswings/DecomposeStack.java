/*
 * Splits paired stack files into one PNG per plane. After calling FilesFolders.FindAndReplace with
 * ".." and ".", it sorts the folder listing and takes the files two at a time, expecting the first
 * to contain ".tifff.tif" and the second ".tiftt.tif" with the same prefix. Both stacks are read
 * and must have the same plane count; their planes are written to <folderout>/<prefix>/FF/ and
 * <folderout>/<prefix>/TT/.
 */
package softwares.flieswings;

import filesAndFolders.FilesFolders;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import stacks.StackIO;

/**
 * Separate each stack in one folder, set two sub folders for FF and TT.
 *
 */
public class DecomposeStack {

	int coucou;

	public void Decompose(File folder, String folderout) {

		FilesFolders.FindAndReplace(folder, "..", ".");

		File[] images = folder.listFiles();
		// Pairing by index requires the listing to hold only these stack files, two per prefix;
		// with equal prefixes, "ff" sorts before "tt".
		Arrays.sort(images);

		for(int i=0; i<images.length; i+=2) { //We know "ff" appears first in alphabet.

			// For "A.tifff.tif" the prefix is "A".
			String name = images[i].getName().substring(0, images[i].getName().length()-10); //Strips the 10-character suffix.
			if(!(images[i].getName().contains(".tifff.tif") && images[i+1].getName().contains(".tiftt.tif"))) {
				throw new Error("Image name are different");
			}
			// The prefix comparison ignores case.
			if(!name.equalsIgnoreCase(images[i+1].getName().substring(0, images[i+1].getName().length()-10))) {
				throw new Error("Images name have different prefix.");
			}

			BufferedImage[] tt = null;
			BufferedImage[] ff = null;

			try {

				ff = StackIO.ReadStack(images[i].getAbsolutePath());
				tt = StackIO.ReadStack(images[i+1].getAbsolutePath());

				if(ff.length != tt.length) {
					// This Error is not caught by the catch below, so a plane-count mismatch stops
					// the whole run rather than skipping the pair.
					throw new Error("FF and TT have different number of images: " + ff.length + " " + tt.length);
				}

				File out;
				int x;

				out = new File(folderout + "/" + name + "/FF/");
				if(!out.exists()) {
					out.mkdirs();
				}
				for(x=0; x<ff.length; ++x) {
					// Only indices below 10 get a leading zero: plane 3 becomes "03", plane 12
					// stays "12", and plane 100 gets three digits.
					ImageIO.Write(ff[x], out.getAbsolutePath() + "/" + name + " - FF " + (x<10 ? "0" : "") + x + ".png", ImageIO.PNG);
				}

				out = null;
				out = new File(folderout + "/" + name + "/TT/");
				if(!out.exists()) {
					out.mkdirs();
				}
				for(x=0; x<tt.length; ++x) {
					ImageIO.Write(tt[x], out.getAbsolutePath() + "/" + name + " - TT " + (x<10 ? "0" : "") + x + ".png", ImageIO.PNG);
				}

				out = null;
			} catch (Exception e) {
				System.out.flush();
				e.printStackTrace();
				System.err.flush();
			} finally {
				tt = null;
				ff = null;
			}
		}
	}
}
