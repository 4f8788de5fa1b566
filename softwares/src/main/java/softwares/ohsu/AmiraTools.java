/*
 * For every PNG or TIF in inputdir, taken in sorted name order, compares each pixel with label
 * through ImageComparator, writing the result back into the same image, and saves it as a PNG
 * under the same file name in outputdir.
 */
package softwares.ohsu;

import filesAndFolders.FileNameFilters;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class AmiraTools
{
	public static void SeparateLabel(String inputdir, int label, String outputdir) throws IOException
	{
		File[] images = (new File(inputdir)).listFiles(FileNameFilters.ImagesPNGorTIF);
		Arrays.sort(images);
		
		for (int i = 0; i < images.length; i++)
		{
			BufferedImage image = ImageIO.Read(images[i]);
			
			// Indexed-colour images are converted with ImageConverter.Universal before the
			// comparison; other types are compared as read.
			if (image.getType() == BufferedImage.TYPE_BYTE_INDEXED)
				image = ImageConverter.Universal(image, 10);
				
			ImageComparator.Compare(image, "==", label, image, 0, image);
			ImageIO.Write(image, outputdir + "/" + images[i].getName(), ImageIO.PNG);
		}
	}
}
