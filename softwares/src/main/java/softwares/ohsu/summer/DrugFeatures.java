/*
 * Measures cells in each subdirectory of a folder, using its watershed basins, marker, ROI and
 * original images. Compute writes a Statistics.txt with pixel counts and three cell counts. It
 * also writes a Features.txt table with one row per basin label, giving bounding box, surface and
 * the mean intensities of the original and marker images. ComputeRatio must run after Compute: it
 * merges all Features.txt tables and divides each mean intensity by the value at the 5 % rank of
 * all cells. It writes these ratios to the merged table and back into every per-directory table.
 */
package softwares.ohsu.summer;

import arrays.ArrayFeatures;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageIO;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import measures.cclh.UnionFindCcl;
import measures.histogram.Histogram;

public class DrugFeatures
{
	private final Histogram histogram = new Histogram(); 
	private final UnionFindCcl ufccl = new UnionFindCcl(); 
	private final ArrayFeatures AF = new ArrayFeatures(); 
	
	public void Compute(String dirpath) throws IOException, InterruptedException
	{
		// Declared outside the loop so the catch and finally blocks can reach the stream of the
		// current directory; it is reset to null after each one.
		DataOutputStream statsfile = null; 
		
		File[] dirs = (new File(dirpath)).listFiles(FileFilters.Directories);
		for (int i = 0; i < dirs.length; i++)
		{
			try
			{
				BufferedImage staining = ImageIO.Read(dirs[i].getAbsolutePath() + "/Marker.tif");
				// A three-byte BGR marker is reduced to channel 0; other types are used as read.
				if (staining.getType() == BufferedImage.TYPE_3BYTE_BGR)
				{
					staining = ImageConverter.Channel(staining, 0); 
				} 
				
				File statisticsfile = new File(dirs[i].getAbsolutePath() + "/Statistics.txt"); 
				statsfile = new DataOutputStream(new FileOutputStream(statisticsfile.getAbsolutePath())); 
				
				StringBuilder sbdirect = new StringBuilder(1000); 
				StringBuilder sbrefined = new StringBuilder(1000); 
				StringBuilder sbrefinedplus = new StringBuilder(1000); 
				
				sbdirect.append(dirs[i].getName()).append("\n");
				sbdirect.append(dirs[i].getAbsolutePath()).append("\n");
				
				BufferedImage basins = ImageIO.Read(dirs[i].getAbsolutePath() + "/Watershed - Basins.tif");
				// Basins are converted to int labels whatever their stored encoding. Any other
				// image type throws, which, like any non-IO exception, leaves the loop after
				// finally closes the statistics file.
				switch (basins.getType())
				{
					case BufferedImage.TYPE_CUSTOM:
						// The watershed writes its int labels as they are.
						if (basins.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT)
							break;
						throw new IllegalStateException("Bassins encoding not supported.");
					case BufferedImage.TYPE_4BYTE_ABGR:
						basins = ImageConverter.RGBtoInt(basins); 
						break; 
					case BufferedImage.TYPE_BYTE_GRAY:
						basins = ImageConverter.ByteToInt(basins); 
						break; 
					case BufferedImage.TYPE_USHORT_GRAY: 
						basins = ImageConverter.ShortToInt(basins); 
						
						break; 
					default: 
						throw new IllegalStateException("Bassins encoding not supported."); 
				}
				
				if (!ImageTools.areDimensionsEqual(staining, basins))
					throw new IllegalArgumentException("Images with different dimensions."); 
				
				final int width = basins.getWidth(), height = basins.getHeight(), length = width*height; 
				
				BufferedImage roi = ImageIO.Read(dirs[i].getAbsolutePath() + "/Segmentation - ROI.png");
				// Counts ROI values: 255 marks nuclei and 200 unconfirmed nuclei, each reported as
				// a count and as a percentage of the basins' width × height.
				histogram.Fill(roi); 
				int[] hist = histogram.getValues(0); 
				sbdirect.append("\n\nGeneral:\n");
				sbdirect.append(" - ").append(roi.getWidth()).append(" x ").append(roi.getHeight()); 
				sbdirect.append(" => ").append(length).append(" pixels\n");
				sbdirect.append(" - ").append(hist[255]).append(" (").append((double) hist[255]/length*100); 
				sbdirect.append("%) pixels detected as nuclei (red, ROI = ").append(255).append(").\n"); 
				sbdirect.append(" - ").append(hist[200]).append(" (").append((double) hist[200]/length*100); 
				sbdirect.append("%) pixels detected as unconfirmed nuclei (blue, ROI = ").append(200).append(").\n");
				
				ufccl.Label(basins, 0, true); 
				ufccl.ComputeBoundingBoxes();
				
				// The copies keep this labelling intact when the same ufccl instance later labels
				// roi.
				int[] labels = ufccl.Labels1D().clone(); 
				int[] sizes = ufccl.Sizes().clone(); 
				int[] minx = ufccl.minx().clone(); 
				int[] maxx = ufccl.maxx().clone(); 
				int[] miny = ufccl.miny().clone(); 
				int[] maxy = ufccl.maxy().clone();
				sbdirect.append("\n\nDirect measurements:\n");
				sbdirect.append(" - ").append(sizes.length).append(" cells\n");
				
				// Refined analysis: 
				int[] sizesclone = sizes.clone(); 
				// Label 0 gets size 0 in the copy before ranking.
				sizesclone[0] = 0; 
				AF.Ranks(sizesclone); 
				int median = (int) AF.Rank50(), rank95 = (int) AF.Rank95(); 
				int[] coefs = new int[sizes.length]; 
				Arrays.fill(coefs, 1); 
				coefs[0] = 0; 
				// Cells up to rank 95 count as one, and a larger one counts as its size divided by
				// the median, with integer division: median 100, rank95 250 and size 430 give 4
				// cells.
				for (int s = 1; s < sizes.length; s++)
					if (rank95 < sizes[s])
						coefs[s] = sizes[s] / median; 
				
				// Sum of the coefficients from label 1 on, label 0 being 0 anyway.
				int coefsum = (int) AF.Integral(coefs, 1, coefs.length); 
				sbrefined.append("\n\nRefined measurements (after statistical analysis):\n"); 
				sbrefined.append(" - ").append(coefsum).append(" cells\n");
				
				// Keeps only the ROI pixels of value 200, writing back into roi, so the histogram
				// counts above had to be taken first.
				ImageComparator.Compare(roi, "==", 200, 1, 0, roi); // unconfirmed nuclei alone. 
				
				ufccl.Label(roi, 0, false); 
				int[] sizesplus = ufccl.Sizes(); 
				int[] coefplus = new int[sizesplus.length]; 
				Arrays.fill(coefplus, 1); 
				coefplus[0] = 0; 
				// Every blue component counts as its size divided by the median, with no rank-95
				// test, so one smaller than the median counts 0: median 100 and size 80 give 0,
				// size 250 gives 2.
				for (int s = 1; s < sizesplus.length; s++)
					coefplus[s] = sizesplus[s] / median; 
				
				int coefplusum = (int) AF.Integral(coefplus, 1, coefplus.length);
				sbrefinedplus.append("\n\nFull measurements => Nuclei (red) + Unconfirmed Nuclei (blue) + Statistical Analysis):\n"); 
				sbrefinedplus.append(" - ").append(coefsum + coefplusum).append(" cells\n"); 
				
				statsfile.write(sbdirect.toString().getBytes("ISO-8859-1")); 
				statsfile.write(sbrefined.toString().getBytes("ISO-8859-1")); 
				statsfile.write(sbrefinedplus.toString().getBytes("ISO-8859-1")); 
				
				// Column 0 is text, 1 to 6 are integers and 7 to 10 are doubles; columns 8 and 10
				// stay unfilled here and are written by ComputeRatio.
				int[] types = new int[11]; 
				Arrays.fill(types, FichierTabule.INTEGER); 
				types[0] = FichierTabule.STRING;  
				types[10] = FichierTabule.DOUBLE; 
				types[9] = FichierTabule.DOUBLE; types[8] = FichierTabule.DOUBLE; types[7] = FichierTabule.DOUBLE;
				// One row per label from 1 on, so row c-1 holds label c.
				FichierTabule features = new FichierTabule(sizes.length-1, types, ""); 
				
				String[] names = new String[]{ "Image", "ID", "MinX", "MaxX", "MinY", "MaxY", "Surface", "Average Intensity DAPI", "% Intensity DAPI", "Average Intensity Drug", "% Intensity Drug" }; 
				features.setColumnsNames(names); 
				
				for (int c = 1; c < sizes.length; c++)
				{
					features.setValue(c-1, 0, dirs[i].getName()); 
					features.setValue(c-1, 1, c); 
					features.setValue(c-1, 2, minx[c]); 
					features.setValue(c-1, 3, maxx[c]); 
					features.setValue(c-1, 4, miny[c]); 
					features.setValue(c-1, 5, maxy[c]); 
					features.setValue(c-1, 6, sizes[c]); 
				}	
				BufferedImage source = ImageIO.Read(dirs[i].getAbsolutePath() + "/Original.png"); 
				// Original.png must be byte-backed and no longer than the label array, since each
				// byte is read through the label at the same index.
				byte[] bb = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				
				int[] integrals = new int[sizes.length]; 
				for (int p = 0; p < bb.length; p++)
					integrals[labels[p]] += bb[p] & 0xFF; 
				bb = null; 
				
				for (int c = 1; c < sizes.length; c++)
					features.setValue(c-1, 7, ((double) integrals[c])/sizes[c]); 
				
				BufferedImage drug = ImageIO.Read(dirs[i].getAbsolutePath() + "/Marker.tif"); 
				// The marker is read again, and if it has several bands only channel 0 is kept.
				if (drug.getRaster().getNumBands() != 1)
					drug = ImageConverter.Channel(drug, 0); 
				bb = ((DataBufferByte) drug.getRaster().getDataBuffer()).getData();
				
				// The sums are reused for the marker, so they are cleared first.
				Arrays.fill(integrals, 0); 
				for (int p = 0; p < bb.length; p++)
					integrals[labels[p]] += bb[p] & 0xFF;  
				
				for (int c = 1; c < sizes.length; c++)
					features.setValue(c-1, 9, ((double) integrals[c])/sizes[c]); 
				
				features.Write(dirs[i].getAbsolutePath() + "/Features.txt", false); 
				
				sizesclone = null; 
				sizes = null; 
				labels = null; 
				basins = null; 
				features.Kill(); 
			}
			catch (IOException e)
			{
				// On an IO failure the trace is printed and, if the statistics file was already
				// opened, the error is appended to it; the loop then goes on with the next
				// directory.
				System.out.flush();
				e.printStackTrace(); 
				System.err.flush(); 
				if (statsfile != null)
				{
					statsfile.write("Exception!\n".getBytes("ISO-8859-1")); 
					statsfile.write((String.valueOf(e.getCause()) + "\n").getBytes("ISO-8859-1")); 
					statsfile.write((e.getMessage() + "\n").getBytes("ISO-8859-1")); 
				}
			}
			finally
			{
				if (statsfile != null)
					statsfile.close(); 
				statsfile = null; 
			}
		}
	}
	
	public void ComputeRatio(String dirpath) throws Exception
	{
		FichierTabule features = null; 
		
		File[] dirs = (new File(dirpath)).listFiles(FileFilters.Directories);
		for (int i = 0; i < dirs.length; i++)
		{
			try
			{
				// A directory whose Features.txt fails to read is skipped after its trace is
				// printed.
				FichierTabule f = new FichierTabule(dirs[i].getAbsolutePath() + "/Features.txt", true); 
				if (features == null)
					features = f; 
				else
					features = FichierTabuleTools.Merge(features, f); 
				
				// The first table read becomes the start of the merge, so it is the only one that
				// is not killed.
				if (f != features)
					f.Kill(); 
				f = null; 
			}
			catch (IOException e)
			{
				System.out.flush();
				e.printStackTrace(); 
				System.err.flush(); 
			}
		}
	
		// Sorted copy of the DAPI means of every merged cell.
		double[] averages = features.getColumnDouble("Average Intensity DAPI").clone(); 
		Arrays.sort(averages);
		
		// The threshold is the value at index length/20, the 5 % rank: with 200 cells it is
		// averages[10]. A cell mean of 100 over a threshold of 40 gives 2.5, and any ratio below 1
		// becomes 1.
		double threshold = averages[averages.length / 20]; 
		for (int c = 0; c < features.Height(); c++)
			features.setValue(c, 8, Math.max(1, features.getValueDouble(c, 7) / threshold)); 
		features.Write(dirpath + "/Features.txt", false); 
		
		{
			for (int i = 0; i < dirs.length; i++)
			{
				try
				{
					// Each per-directory table is updated with the same global threshold, so its
					// ratios match the merged file.
					FichierTabule f = new FichierTabule(dirs[i].getAbsolutePath() + "/Features.txt", true); 
					for (int c = 0; c < f.Height(); c++)
						f.setValue(c, 8, Math.max(1, f.getValueDouble(c, 7) / threshold)); 
					f.Write(dirs[i].getAbsolutePath() + "/Features.txt", false); 
					f.Kill(); 
					f = null; 
				}
				catch (IOException e)
				{
					System.out.flush();
					e.printStackTrace(); 
					System.err.flush(); 
				}
			}
		}
		
		// Reuses the sorted array for the drug means; the merged table has the same height, so the
		// copy fills it fully.
		System.arraycopy(features.getColumnDouble("Average Intensity Drug"), 0, averages, 0, averages.length); 
		Arrays.sort(averages); 
		threshold = averages[averages.length / 20];
		averages = null; 
		for (int c = 0; c < features.Height(); c++)
			features.setValue(c, 10, Math.max(1, features.getValueDouble(c, 9) / threshold)); 
		features.Write(dirpath + "/Features.txt", false); 
		
		for (int i = 0; i < dirs.length; i++)
		{
			try
			{
				// Same per-directory update as above, here for column 10 with the drug threshold.
				FichierTabule f = new FichierTabule(dirs[i].getAbsolutePath() + "/Features.txt", true); 
				for (int c = 0; c < f.Height(); c++)
					f.setValue(c, 10, Math.max(1, f.getValueDouble(c, 9) / threshold)); 
				f.Write(dirs[i].getAbsolutePath() + "/Features.txt", false); 
				f.Kill(); 
				f = null; 
			}
			catch (IOException e)
			{
				System.out.flush();
				e.printStackTrace(); 
				System.err.flush(); 
			}
		}
	}

}
