/*
 * Extracts per-pixel color features from retinal images at the locations marked in ground-truth
 * masks and writes them as a space-separated text table. Separately, Binariser turns annotation
 * images into one-bit masks. BuildFile walks the visit subfolders of the ground-truth folder and
 * pairs each mask with the same-named .png under the original folder. For each marked pixel, Write
 * emits fourteen color values and BuildFile then appends the coordinates, the visit and the image
 * name. WriteColums writes the header first, so its column order must match the order in which
 * Write and BuildFile emit values.
 */
package softwares.cmm.teleOphta;

import images.ImageIO;
import images.colorSpace.HLS;
import images.colorSpace.HSV;
import images.colorSpace.Lab;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PathologyColorAnalysis 
{
	/**
	 * Color-space converters shared by every call to Write, so one instance serves all pixels of
	 * all images.
	 */
	private HLS hls = new HLS();
	private HSV hsv = new HSV();
	private Lab lab = new Lab();

	
	public void BuildFile(String originalpath, String groundtruthpath, String extension,String nameoutput)throws Exception
	{
		File[] visits = new File(groundtruthpath).listFiles();
		
		DataOutputStream output = new DataOutputStream(new FileOutputStream(nameoutput));
		WriteColums(output);
		
		for(int v=0;v<visits.length;v++)
		if(visits[v].isDirectory())
		{
			File[] images = visits[v].listFiles();
			for(int i=0;i<images.length;i++)
			{
				if(images[i].getName().contains(extension))
				{
					// The base name is everything before the first occurrence of extension: with
					// extension "_gt.png", the mask "img01_gt.png" gives "img01", and the original
					// is read from originalpath/visit/img01.png.
					String nameimage = images[i].getName().substring(0,images[i].getName().indexOf(extension));
					BufferedImage imgt = ImageIO.Read(images[i].getAbsolutePath());
					WritableRaster wrgt = imgt.getRaster();
					BufferedImage imori = ImageIO.Read(originalpath+"/"+visits[v].getName()+"/"+nameimage+".png");
					WritableRaster wrori = imori.getRaster();
					
					// Loop bounds come from the original image, so the mask must be at least as
					// large or getSample will throw.
					int width = imori.getWidth();
					int height = imori.getHeight();
					for(int y=0;y<height;y++)
					for(int x=0;x<width;x++)
					{
						// Only pixels whose first mask channel is nonzero produce a row, so an
						// all-black mask adds nothing to the table.
						if(wrgt.getSample(x, y, 0)>0)
						{
							// Dividing by 255 hands Write channel values in 0..1 for 8-bit images.
							Write(wrori.getSampleFloat(x, y, 0)/255f,wrori.getSampleFloat(x, y, 1)/255f,wrori.getSampleFloat(x, y, 2)/255f,output);
							// Completes the row with the four trailing header columns and the
							// newline.
							output.write((x+" "+y+" "+visits[v].getName()+" "+nameimage+"\n").getBytes("ASCII"));
						}
					}
				}
			}
		}
		
		visits = null;
	}
	private void WriteColums(DataOutputStream output)throws Exception
	{
		// The trailing space lets the second write continue the same header line.
		output.write("Red Green Blue NormRed NormGreen NormBlue HLS_H HLS_L HLS_S HSV_S HSV_V Lab_L Lab_A Lab_B ".getBytes("ASCII"));
		output.write("X Y Visit Image\n".getBytes("ASCII"));
	}
	private void Write(float r,float g,float b,DataOutputStream output)throws Exception
	{
		float[] rgb = new float[]{r,g,b};
		// The sum gives chromaticity: r=0.5, g=0.25, b=0.25 has sum 1 and writes 0.5 0.25 0.25; a
		// black pixel has sum 0, and float division then yields NaN.
		float sum = r+g+b;
		
		output.write((r+" "+g+" "+b+" ").getBytes("ASCII"));//3
		
		output.write((rgb[0]/sum+" "+rgb[1]/sum+" "+rgb[2]/sum+" ").getBytes("ASCII"));

		float[] reshls = hls.fromRGB(rgb);
		output.write((reshls[0]+" "+reshls[1]+" "+reshls[2]+" ").getBytes("ASCII"));//3
		
		// Only saturation and value are written, matching the HSV_S and HSV_V header columns; hue
		// is not output.
		float[] reshsv = hsv.fromRGB(rgb);
		output.write((reshsv[1]+" "+reshsv[2]+" ").getBytes("ASCII"));//2
		
		float[] reslab = lab.fromRGB(rgb);
		output.write((reslab[0]+" "+reslab[1]+" "+reslab[2]+" ").getBytes("ASCII"));//3
		reslab = null;
		reshsv = null;
		reshls = null;
		rgb = null;
	}
	
	/**
	 * For each visit subfolder, creates the matching folder under outpath and writes, for every
	 * .png, a one-bit image that is 1 only where the first three channels are all 255.
	 */
	public void Binariser(String path,String outpath) throws IOException
	{
		File[] visits = new File(path).listFiles();
		File outfile = null;
		for(int v=0;v<visits.length;v++)
		{
			if(visits[v].isDirectory())
			{
				File[] images = visits[v].listFiles();
				outfile = new File(outpath+"/"+visits[v].getName());
				if(!outfile.exists())
					outfile.mkdirs();
				
				for(int i=0;i<images.length;i++)
				{
					if(images[i].getName().contains(".png"))
					{
						BufferedImage im = ImageIO.Read(images[i].getAbsolutePath());
						WritableRaster wr = im.getRaster();
						int width = im.getWidth();
						int height = im.getHeight();
						BufferedImage bin = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
						WritableRaster wrbin = bin.getRaster();
						for(int y=0;y<height;y++)
						for(int x=0;x<width;x++)
						{
							// A near-white pixel such as (255,255,254) still becomes 0.
							if(wr.getSample(x, y, 0)==255&&wr.getSample(x, y, 1)==255&&wr.getSample(x, y, 2)==255)
								wrbin.setSample(x, y, 0, 1);
							else
								wrbin.setSample(x, y, 0, 0);
						}
						// The mask keeps the source file name inside outpath/visit.
						ImageIO.Write(bin,outfile.getAbsolutePath()+"/"+images[i].getName(),ImageIO.PNG);
					}
				}
			}
		}
		visits = null;
	}
}
