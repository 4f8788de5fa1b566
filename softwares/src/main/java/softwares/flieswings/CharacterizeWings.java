/*
 * Walks the entries of a folder, and for each subfolder reads its segmented FF image, runs the
 * given ComputableFeatures on it and appends one text row of feature values followed by the quoted
 * image name. The output file starts with a header row of the quoted feature names. A failure
 * inside one subfolder is printed and counted, the loop moves on, and the total is reported on
 * standard error at the end.
 */
package softwares.flieswings;

import characterization.ComputableFeatures;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Wing Characterization.
 */
public class CharacterizeWings {

	private int nbErrors;

	public void Characterize(File folderpath, String extension, ComputableFeatures computable, String fileout, int nbCPU) throws Exception {

		File[] list = folderpath.listFiles();

		DataOutputStream out = new DataOutputStream(new FileOutputStream(fileout));

		nbErrors = 0;

		//Headers
		String[] names = computable.FeaturesNames();
		int i;
		for(i=0; i<names.length; ++i) {
			// Each header cell is a quoted name followed by a space, so the columns line up with
			// the space-separated values written per row.
			out.write(("\"" + names[i] + "\" ").getBytes("ISO-8859-1"));
		}
		out.write("\" Image\"\n".getBytes("ISO-8859-1"));

		BufferedImage image;
		for(int f=0; f<list.length; ++f) {

			if(list[f].isDirectory()) {
				try {
					//Read image.
					String name = list[f].getName();
					// For a subfolder W1 and extension " Max", this reads W1/Segmentation/W1 FF
					// Max.png.
					image = ImageIO.Read(list[f].getAbsoluteFile() + "/Segmentation/" + name + " FF" + extension + ".png");

					computable.Compute(image, null, computable.ForbiddenValue(), nbCPU);
					
					double[] features = computable.Features();

					for(i=0; i<features.length; ++i) {
						out.write((features[i] + " ").getBytes("ISO-8859-1"));
					}
					out.write(("\"" + name + " FF" + extension + ".png\"\n").getBytes("ISO-8859-1"));

					image = null;
				} catch (Exception e) {
					++nbErrors;
					e.printStackTrace();
				} catch (Error e) { //Print all errors before shutting down.
					++nbErrors;
					e.printStackTrace();
				}
			}
		}

		out.close();

		System.err.println("Program finished with " + nbErrors + " error(s).");
	}
}
