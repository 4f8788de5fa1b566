/*
 * Builds a table of color features from the pixels marked pure red in ground-truth PNGs, then uses
 * that table to mark matching pixels in camera images. AnalyzeGroundTruth reads each mask and its
 * source image, and for each marked pixel records raw B, G and R values, HLS, HSV saturation and
 * value, Lab, the position and the file name; the tables from all masks are merged into one.
 * DetectFur takes per-column bounds from that table, paints red each pixel whose eleven features
 * all fall inside them and dims the rest. The column names the first method writes are the ones
 * the second reads, so the two must stay in step.
 */
package softwares.ohsu.monkeys;

import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;
import images.colorSpace.HLS;
import images.colorSpace.HSV;
import images.colorSpace.Lab;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MonkeyColors{
	/**
	 * Color-space converters reused for every pixel; AnalyzeGroundTruth feeds them R, G, B scaled
	 * to 0..1.
	 */
	private final HLS hls=new HLS();
	private final HSV hsv=new HSV();
	private final Lab lab=new Lab();
	/**
	 * Rank10 and Rank90 take no argument and report on the array last given to Ranks, so each
	 * column is ranked right before its bounds are read.
	 */
	private final ArrayFeatures AF=new ArrayFeatures();

	
	public MonkeyColors()
	{
		
	}
	
	/**
	 * Returns null when no .png mask could be processed; groundtruthpath must name a directory,
	 * since listFiles gives null otherwise.
	 */
	public FichierTabule AnalyzeGroundTruth(String originalpath, String groundtruthpath)
	{
		File [] images=new File(groundtruthpath).listFiles();
		FichierTabule result=null;
		// Fourteen columns, in the order names lists and setValue fills them: eleven doubles, X
		// and Y as integers, then the image file name.
		int[] types=new int[14];
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[types.length-3]=FichierTabule.INTEGER;// X val
		types[types.length-2]=FichierTabule.INTEGER;// Y val
		types[types.length-1]=FichierTabule.STRING;// Image
		String [] names=new String[]{"Blue","Green","Red","hls_H","hls_L","hls_S","hsv_S","hsv_V","lab_L","lab_a","lab_b","X","Y","Image"};
		for (int i = 0; i < images.length; i++) {
			if(images[i].getName().contains(".png"))
			{
				try
				{
					// find the points through the ground truth
					BufferedImage gt     = ImageIO.Read(images[i].getAbsolutePath());
					int channel = gt.getRaster().getNumBands();
					if(channel!=3)
						throw new Exception("channel != 3");
					int width = gt.getWidth();
					int height = gt.getHeight();
					// Interleaved bytes, three per pixel, so pixel (x, y) starts at (y*width +
					// x)*3; for example x=10, y=2 in a 100-wide image gives 630.
					byte[] bbgt = ((DataBufferByte)gt.getRaster().getDataBuffer()).getData();
					int x, y, counter = 0;
					// First pass only counts marked pixels so the table can be sized before
					// filling. Bytes are in B,G,R order, so 0,0,0xFF at offsets 0..2 means pure
					// red.
					for (x = 0; x < bbgt.length; x+=channel) {
						if((bbgt[x]&0xFF)==0x00 && (bbgt[x+1]&0xFF)==0x00 && (bbgt[x+2]&0xFF)==0xFF)
							counter++;
					}
					// Sized exactly to the count, because the fill pass below writes one row per
					// match in the same scan order.
					FichierTabule tmp=new FichierTabule(counter,types,"tmp");
					tmp.setColumnsNames(names);

					// fill the info
					BufferedImage source     = ImageIO.Read(originalpath+"/"+images[i].getName().substring(0,7)+"/"+images[i].getName());
					// Indexed with the same pos as the mask, so the source must have the mask's
					// width, height and three-byte layout.
					byte[] bbso = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
					counter = 0;
					int pos=0;
					for (y = 0; y < height; y++) {
						for(x=0; x<width; x++, pos+=channel) {
							if((bbgt[pos]&0xFF)==0x00 && (bbgt[pos+1]&0xFF)==0x00 && (bbgt[pos+2]&0xFF)==0xFF)
							{
								// Masked with 0xFF to read each byte as 0..255 rather than
								// -128..127.
								double b     = (bbso[pos] &0xFF);
								double g     = (bbso[pos+1] &0xFF);
								double r     = (bbso[pos+2] &0xFF);
								
								int col=0;
								tmp.setValue(counter, col++, b);
								tmp.setValue(counter, col++, g);
								tmp.setValue(counter, col++, r);
								
								// Holds R, G, B in that order, each scaled to 0..1 (255 becomes
								// 1.0); all three converters take this same array.
								float[] bgr=new float[]{(float)r/255,(float)g/255,(float)b/255};
								
								float[] ls=hls.fromRGB(bgr);
								tmp.setValue(counter, col++, ls[0]);
								tmp.setValue(counter, col++, ls[1]);
								tmp.setValue(counter, col++, ls[2]);
								
								// Only elements 1 and 2 are kept; element 0 has no column.
								float[] sv=hsv.fromRGB(bgr);
								// skip h
								tmp.setValue(counter, col++, sv[1]);
								tmp.setValue(counter, col++, sv[2]);
								
								float[] ab=lab.fromRGB(bgr);
								tmp.setValue(counter, col++, ab[0]);
								tmp.setValue(counter, col++, ab[1]);
								tmp.setValue(counter, col++, ab[2]);
								
								tmp.setValue(counter, col++, x);
								tmp.setValue(counter, col++, y);
								
								tmp.setValue(counter, col++, images[i].getName());
								
								counter++;
							}
						}
					}
					// The first table is kept as is and later ones are merged onto it, so rows
					// stay grouped by image in the order listFiles returned them.
					if(result==null)
						result=tmp;
					else
						result=FichierTabuleTools.Merge(result, tmp);
				}
				catch (Exception E) {E.printStackTrace();}
			}
		}
		return result;
	}
	
	/**
	 * colorfur must hold the eleven double columns AnalyzeGroundTruth names, and each pixel is
	 * tested against the inclusive range [Rank10, Rank90] of every one. There is no per-image
	 * catch here, so an IOException ends the whole run.
	 */
	public void DetectFur(String input, FichierTabule colorfur, String output) throws IOException
	{
		double[] array=colorfur.getColumnDouble("Blue");
		AF.Ranks(array);
		double minblue=AF.Rank10();
		double maxblue=AF.Rank90();
		
		array=colorfur.getColumnDouble("Green");
		AF.Ranks(array);
		double mingreen=AF.Rank10();
		double maxgreen=AF.Rank90();
		
		array=colorfur.getColumnDouble("Red");
		AF.Ranks(array);
		double minred=AF.Rank10();
		double maxred=AF.Rank90();
		
		array=colorfur.getColumnDouble("hls_H");
		AF.Ranks(array);
		double minhlsH=AF.Rank10();
		double maxhlsH=AF.Rank90();
		
		array=colorfur.getColumnDouble("hls_L");
		AF.Ranks(array);
		double minhlsL=AF.Rank10();
		double maxhlsL=AF.Rank90();
		
		array=colorfur.getColumnDouble("hls_S");
		AF.Ranks(array);
		double minhlsS=AF.Rank10();
		double maxhlsS=AF.Rank90();
		
		array=colorfur.getColumnDouble("hsv_S");
		AF.Ranks(array);
		double minhsvS=AF.Rank10();
		double maxhsvS=AF.Rank90();
		
		array=colorfur.getColumnDouble("hsv_V");
		AF.Ranks(array);
		double minhsvV=AF.Rank10();
		double maxhsvV=AF.Rank90();
		
		array=colorfur.getColumnDouble("lab_L");
		AF.Ranks(array);
		double minlabL=AF.Rank10();
		double maxlabL=AF.Rank90();
		
		array=colorfur.getColumnDouble("lab_a");
		AF.Ranks(array);
		double minlabA=AF.Rank10();
		double maxlabA=AF.Rank90();
		
		array=colorfur.getColumnDouble("lab_b");
		AF.Ranks(array);
		double minlabB=AF.Rank10();
		double maxlabB=AF.Rank90();
		
		
		int pos;
		int x,y;

		File [] folders=new File(input).listFiles();
		for (int f = 0; f < folders.length; f++)
			if(folders[f].isDirectory() && folders[f].getName().contains("Camera2"))
			{
				File [] images=new File(folders[f].getAbsolutePath()).listFiles();
				for (int i = 0; i < images.length; i++)
					if(images[i].isFile() && images[i].getName().contains(".png"))
					{
						BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
						byte[] bbim = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
						int width = image.getWidth();
						int height = image.getHeight();
						
						// The float data is read with the same pos as the byte buffer, which
						// presumes three floats per pixel in matching order.
						BufferedImage imhls = ImageConverter.RGB_To_HLS(image);
						BufferedImage imhsv = ImageConverter.RGB_To_HSV(image);
						BufferedImage imlab = ImageConverter.RGB_To_Lab(image);
						
						float[] bbhls = ((DataBufferFloat)imhls.getRaster().getDataBuffer()).getData();
						float[] bbhsv = ((DataBufferFloat)imhsv.getRaster().getDataBuffer()).getData();
						float[] bblab = ((DataBufferFloat)imlab.getRaster().getDataBuffer()).getData();

						// Edits go to a clone so bbim keeps the original values for the tests
						// below.
						BufferedImage result=ImageNew.Clone(image);
						byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();						
						
						// process
						pos = 0;
						for (y = 0; y < height; y++) {
							// The step is fixed at three with no band check, so input images need
							// exactly three byte bands.
							for(x=0; x<width; x++, pos+=3) {
								// HSV element pos is never tested, matching the hue column left
								// out of the table.
								if(		minblue  <= (bbim[pos ]&0xFF)							&&(bbim[pos ]&0xFF)<= maxblue &&
										mingreen <= (bbim[pos+1]&0xFF)							&&(bbim[pos+1]&0xFF)<= maxgreen &&
										minred   <= (bbim[pos+2]&0xFF)							&&(bbim[pos+2]&0xFF)<=maxred &&
										minhlsH <= bbhls[pos]									&& bbhls[pos]<=maxhlsH &&  
										minhlsL <= bbhls[pos+1]									&& bbhls[pos+1]<=maxhlsL &&
										minhlsS <= bbhls[pos+2]									&& bbhls[pos+2]<=maxhlsS &&
										minhsvS <= bbhsv[pos+1]									&& bbhsv[pos+1]<=maxhsvS &&
										minhsvV <= bbhsv[pos+2]									&& bbhsv[pos+2]<=maxhsvV &&
										minlabL <= bblab[pos]									&& bblab[pos]<=maxlabL &&
										minlabA <= bblab[pos+1]									&& bblab[pos+1]<=maxlabA &&
										minlabB <= bblab[pos+2]									&& bblab[pos+2]<=maxlabB)
								{
									// Match: painted B=0, G=0, R=255, the same pure red the
									// ground-truth masks use.
									bbres[pos+1]=bbres[pos]=0;
									bbres[pos+2]=(byte)0xFF;
								}
								else
								{
									// No match: each channel is halved to dim the pixel, e.g. 200
									// becomes 100; the 0xFF mask keeps the shift from pulling in
									// sign bits.
									bbres[pos  ]=(byte)((bbres[pos  ]&0xFF)>>1);
									bbres[pos+1]=(byte)((bbres[pos+1]&0xFF)>>1);
									bbres[pos+2]=(byte)((bbres[pos+2]&0xFF)>>1);
								}
							}
						}
						// Results mirror the camera folder name under output, created when
						// missing.
						File out=new File(output+"/"+folders[f].getName()+"/");
						if(!out.exists())
							out.mkdirs();
						ImageIO.Write(result, out.getAbsolutePath()+"/"+images[i].getName(), ImageIO.PNG);
					}
			}
	}
	
	
}
