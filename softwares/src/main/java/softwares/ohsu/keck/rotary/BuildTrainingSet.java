/*
 * Cuts square patches out of an original image around every pixel that a hand-labeled image of the
 * same size marks in color, and saves them as numbered PNG files in ClassIn and ClassOut
 * subfolders of the given directory. Build checks the directory, reads both images and checks that
 * their dimensions match. It then scans the label image row by row and picks each patch's class
 * from that pixel's color.
 */
package softwares.ohsu.keck.rotary;

import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

public class BuildTrainingSet {

	public BuildTrainingSet () {}

	public void Build (String imlabeled, String original, String path, int size) throws IOException {

		// PREPARING FOLDERS
		File file = new File (path);
		if (!file.exists())
			throw new IllegalArgumentException("The file does not exist.");
		else if (!file.isDirectory())
			throw new IllegalArgumentException("The file is not a directory.");

		File clin = new File (file.getAbsolutePath()+"/ClassIn/");
		if (!clin.exists())
			clin.mkdirs();
		String pathin = clin.getAbsolutePath();

		File clout = new File (file.getAbsolutePath()+"/ClassOut/");
		if (!clout.exists())
			clout.mkdirs();
		String pathout = clout.getAbsolutePath();
		

		// INITIALIZING PARAMETERS
		BufferedImage image = ImageIO.Read(imlabeled);
		WritableRaster wr = image.getRaster();
		int width = image.getWidth();
		int height = image.getHeight();

		BufferedImage source = ImageIO.Read(original);

		if (!ImageTools.areDimensionsEqual(image, source))
			throw new IllegalArgumentException("Images source and labeled have different dimensions.");

		int nbin = 0, nbout = 0;
		// The patch side is 2*size+1 so that the labeled pixel sits exactly in the middle; size 10
		// gives a 21x21 patch whose corner is at (x-10, y-10).
		int length = (size<<1)+1;


		// WRITING NEW IMAGES FROM THE ORIGINAL
		// colored label pixels: red >= 200 goes to ClassIn, otherwise blue >= 200 goes to ClassOut
		int y = 0, x = 0;
		while (y<height) {

			x = 0;
			while (x<width) {

				// A pixel whose three bands are all equal is gray and carries no label, so it
				// produces no patch; a colored pixel that is neither red >= 200 nor blue >= 200 is
				// ignored too.
				if (wr.getSample(x, y, 0)!=wr.getSample(x, y, 1) || wr.getSample(x, y, 1)!=wr.getSample(x, y, 2)) {
					try {
						if (200<=wr.getSample(x, y, 0))
							ImageIO.Write(ImageNew.SubImageWH(source, x-size, y-size, length, length), pathin +"/ImageIn"+nbin++ +".png", ImageIO.PNG);
						else if (200<=wr.getSample(x, y, 2))
							ImageIO.Write(ImageNew.SubImageWH(source, x-size, y-size, length, length), pathout +"/ImageOut"+nbout++ +".png", ImageIO.PNG);
					} catch (Exception E) {
						// A failure while cropping or writing one patch is logged with the pixel
						// coordinates, and the scan goes on with the next pixel, so the counters
						// only count files actually written.
						System.err.println("Outside: "+x+" "+y);
						E.printStackTrace();
					}
				}
				x+=1;

			}
			y+=1;

		}

		System.out.println("Final: "+nbin+" in, "+nbout+" out.");

		clout = null;
		clin = null;
		file = null;
		pathout = null;
		pathin = null;
		image = null;
		wr = null;

	}

}
