/*
 * Collects value ranges over every image that a filter picks from one folder. Ranges seeds a
 * running minimum and maximum image with copies of the first image it reads. It passes each image
 * with them to ImageComparator, then writes both as PNG files under relative names. Ranges2
 * reopens each file as 8-, 16- and 32-bit through ImageJ and prints the largest maximum seen at
 * each depth. In both methods, a file that throws is reported and skipped.
 */
package softwares.ohsu.keck.cells;

import displays.Display;

import images.ImageComparator;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;

public class CellTest {

	public Display display = null;

	private final ImageFeatures IF = new ImageFeatures();

	public void Ranges(String folder, FileFilter filter) {
		BufferedImage minimum = null;
		BufferedImage maximum = null;

		File[] images = new File(folder).listFiles(filter);

		for (int i = 0; i < images.length; i++) {

			try {
				BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
				// Only the first image read without error seeds both buffers, and every later
				// image is compared against them.
				if (maximum == null) {
					minimum = ImageNew.Same(image);
					maximum = ImageNew.Same(image);
					ImageNew.Copy(image, minimum);
					ImageNew.Copy(image, maximum);
				}
				ImageComparator.Compare(image, "<", minimum, image, minimum, minimum);
				ImageComparator.Compare(image, ">", maximum, image, maximum, maximum);
				image = null;
			} catch (Exception E) {
				E.printStackTrace();
			}
		}

		try {
			ImageIO.Write(minimum, "minimum.png", ImageIO.PNG);
			ImageIO.Write(maximum, "maximum.png", ImageIO.PNG);
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	public void Ranges2(String folder, FileFilter filter) {
		int max = 0;
		int max0 = 0;
		int max1 = 0;
		int max2 = 0;

		int channel = 0;

		File[] images = new File(folder).listFiles(filter);

		for (int i = 0; i < images.length; i++) {

			try {
				BufferedImage image8 = ImageIO.ReadWithImageJ(images[i].getAbsolutePath(), "8-bit");
				BufferedImage image16 = ImageIO.ReadWithImageJ(images[i].getAbsolutePath(), "16-bit");
				BufferedImage image32 = ImageIO.ReadWithImageJ(images[i].getAbsolutePath(), "32-bit");

				// The casts truncate, so a 32-bit maximum of 3.7 counts as 3. Since the maxima
				// start at 0, none is reported below 0.
				max0 = Math.max(max0, (int) IF.Maximum(image8));
				max1 = Math.max(max1, (int) IF.Maximum(image16));
				max2 = Math.max(max2, (int) IF.Maximum(image32));

			} catch (Exception E) {
				E.printStackTrace();
			}

		}

		System.out.println("max = " + max);
		System.out.println("max = " + max0);
		System.out.println("max = " + max1);
		System.out.println("max = " + max2);


	}
}
