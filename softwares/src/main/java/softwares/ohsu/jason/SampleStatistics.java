/*
 * Turns nuclei segmentation results into cell counts and marker statistics, written as text
 * reports and images. ComputeJason handles one result folder per DAPI image. It labels the
 * watershed basins, weights unusually large cells by how many median-sized nuclei they span, and
 * counts the basins and unconfirmed-nuclei blobs that each marker mask covers by more than half,
 * then repeats this for every marker pair and paints a pair overlay. ComputeAllison measures each
 * marker component against basins, ROI classes and distance maps, filling one table per marker
 * that grows across folders, then writes per-folder and overall summaries. ComputeImageAllison
 * builds a Cy3 versus Cy5-5 ratio image per folder. The labeller, distance map computer and array
 * features held in fields are shared by these methods, and their results are read right after each
 * call.
 */
package softwares.ohsu.jason;

import arrays.ArrayArithmetic;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;
import measures.histogram.Histogram;

import morphology.StructuringElement;

import utils.memory.Allocator;

public class SampleStatistics
{
	/**
	 * Shared allocator that supplies the int and double buffers of ComputeImageAllison and takes
	 * back the images and buffers handed to Release.
	 */
	private Allocator allocator = Allocator.Instance();

	public static FilenameFilter ImagesDAPIPNG = CellSegmentation.ImagesDAPIPNG;
	public static FilenameFilter ImagesDAPI = CellSegmentation.ImagesDAPI;
	/**
	 * Accepts marker masks named "Segmentation - <marker>+.png" and skips dot files and DS_Store
	 * entries. Pair overlays begin with "Segmentation Nuclei - ", so they do not match on a later
	 * run.
	 */
	public static FilenameFilter MarkersFilter = (dir, name) -> name.charAt(0) != '.' && !name.contains("DS_Store")
			&& name.startsWith("Segmentation - ") && name.endsWith("+.png");

	private DistanceMapComputer dmc = new DistanceMapComputer();
	private Histogram histogram = new Histogram();
	/**
	 * Size-3 structuring element of the Montanari kind, used by both Voronoi distance passes in
	 * ComputeAllison.
	 */
	private StructuringElement se = new StructuringElement(new Object[] {3, StructuringElement.MONTANARI});
	/**
	 * One connected-component labeller, reused for basins, ROI blobs and marker masks. Any result
	 * that is still needed after a later Label call is copied first.
	 */
	private UnionFindCcl ufccl = new UnionFindCcl();
	/**
	 * Every rank query here (Rank25, Rank50, Rank95) comes right after a Ranks call on this same
	 * instance.
	 */
	private final ArrayFeatures AF = new ArrayFeatures();

	/**
	 * For each DAPI image, expects a folder of the same name under resultsdir that holds the
	 * watershed basins, the ROI and the marker masks. Writes Statistics.txt there with three
	 * sections: direct cell counts, size-weighted counts, and weighted counts that also include
	 * unconfirmed-nuclei blobs.
	 */
	public void ComputeJason(String dirpath, boolean aggressivemode, String resultsdir, int nbCPU)
	 throws IOException, InterruptedException
	{
		File resfile = new File(resultsdir);
		if (!resfile.exists())
			resfile.mkdirs();
		DataOutputStream statsfile = null;
		// listFiles returns null when dirpath is not a readable directory, and images.length then
		// throws.
		File[] images = new File(dirpath).listFiles(ImagesDAPI);
		for (int i = 0; i < images.length; i++)
			try
			{
				BufferedImage source = ImageIO.Read(images[i].getAbsolutePath());
				// Colour sources are reduced to channel 0. Grey sources are used as read.
				if (source.getType() == BufferedImage.TYPE_3BYTE_BGR)
					source = ImageConverter.Channel(source, 0);
				File resultfile = new File(resfile.getAbsolutePath() + "/" + images[i].getName());
				// The result folder must already exist, because this method only reads
				// segmentation outputs from it. An IllegalStateException is not caught below, so
				// it ends the whole run after finally closes the open file.
				if (!resultfile.exists())
					throw new IllegalStateException("Result directory does not exist.");

				// Opened before any image is read, so that the IOException handler can append the
				// error to it.
				statsfile = new DataOutputStream(new FileOutputStream(resultfile.getAbsolutePath() + "/Statistics.txt"));
				// The three sections are built side by side so the marker loops can add one line
				// to each. They are written in order at the end.
				StringBuilder sbdirect = new StringBuilder(1000);
				StringBuilder sbrefined = new StringBuilder(1000);
				StringBuilder sbrefinedplus = new StringBuilder(1000);
				sbdirect.append(images[i].getName()).append("\n");
				sbdirect.append(images[i].getAbsolutePath()).append("\n");
				BufferedImage basins = ImageIO.Read(resultfile.getAbsolutePath() + "/Watershed - Basins.tif");
				// Brings basin labels to int pixels. The listed pixel types are converted, and any
				// other type stops the run.
				switch (basins.getType())
				{
					case BufferedImage.TYPE_CUSTOM:
						// The watershed writes its int labels as they are.
						if (basins.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT)
							break;
						throw new IllegalStateException("Bassins encoding not supported.");
					case BufferedImage.TYPE_USHORT_GRAY:
						basins = ImageConverter.ShortToInt(basins);
						break;
					case BufferedImage.TYPE_4BYTE_ABGR:
						basins = ImageConverter.RGBtoInt(basins);
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						basins = ImageConverter.ByteToInt(basins);
						break;
					default:
						throw new IllegalStateException("Bassins encoding not supported.");
				}
				int width = basins.getWidth();
				int height = basins.getHeight();
				int length = width * height;
				BufferedImage roi = ImageIO.Read(resultfile.getAbsolutePath() + "/Segmentation - ROI.png");
				histogram.Fill(roi);
				int[] hist = histogram.getValues(0);
				sbdirect.append("\n\nGeneral:\n");
				sbdirect.append(" - ").append(roi.getWidth()).append(" x ").append(roi.getHeight());
				sbdirect.append(" => ").append(length).append(" pixels\n");
				// ROI value 255 marks nuclei and 200 marks unconfirmed nuclei. For example, 5000
				// pixels at 255 in a 100 x 100 ROI give 50%.
				sbdirect.append(" - ").append(hist[255]).append(" (").append(((double)hist[255] / (double)length)*100d);
				sbdirect.append("%) pixels detected as nuclei (red, ROI = ").append(255).append(").\n");
				sbdirect.append(" - ").append(hist[200]).append(" (").append(((double)hist[200] / (double)length)*100d);
				sbdirect.append("%) pixels detected as unconfirmed nuclei (blue, ROI = ").append(200).append(").\n");
				// Labels the basins with 0 as background. Labels and sizes are copied before ufccl
				// labels the ROI below.
				ufccl.Label(basins, 0, true);
				int[] labels = ufccl.Labels1D().clone();
				int[] sizes = ufccl.Sizes().clone();
				sbdirect.append("\n\nDirect measurements:\n");
				sbdirect.append(" - ").append(sizes.length).append(" cells\n");
				// Ranking works on a copy whose background entry is set to 0, so sizes itself is
				// left untouched.
				int[] sizesclone = sizes.clone();
				sizesclone[0] = 0;
				AF.Ranks(sizesclone);
				int median = (int)AF.Rank50();
				int rank95 = (int)AF.Rank95();
				// coefs[s] is how many nuclei cell s stands for: 0 for background, 1 normally, and
				// size / median (integer division) above the 95th percentile. With median 100 and
				// rank95 250, a 320-pixel cell counts 3 and a 240-pixel cell counts 1.
				int[] coefs = new int[sizes.length];
				Arrays.fill(coefs, 1);
				coefs[0] = 0;
				for (int s = 1; s < sizes.length; s++)
					if (rank95 < sizes[s])
						coefs[s] = sizes[s] / median;
				// Sums labels 1 to the end, skipping background. This weighted count is the
				// denominator of the refined percentages.
				int coefsum = (int)AF.Integral(coefs, 1, coefs.length);
				sbrefined.append("\n\nRefined measurements (after statistical analysis):\n");
				sbrefined.append(" - ").append(coefsum).append(" cells\n");
				// Rewrites the ROI in place as a 1/0 mask of pixels equal to 200, so the
				// unconfirmed-nuclei blobs can be labelled. The ROI values are not read again
				// after this.
				ImageComparator.Compare(roi, "==", 200, 1, 0, roi);
				ufccl.Label(roi, 0, false);
				// Not copied, because ufccl is not labelled again before the marker loop has
				// finished with these arrays.
				int[] labelsplus = ufccl.Labels1D();
				int[] sizesplus = ufccl.Sizes();
				// Each blue blob counts size / median nuclei, truncated and with no minimum of 1.
				// With median 100, a 250-pixel blob gives 2 and an 80-pixel blob gives 0.
				int[] coefplus = new int[sizesplus.length];
				Arrays.fill(coefplus, 1);
				coefplus[0] = 0;
				for (int s = 1; s < sizesplus.length; s++)
					coefplus[s] = sizesplus[s] / median;
				int coefplusum = (int)AF.Integral(coefplus, 1, coefplus.length);
				sbrefinedplus.append("\n\nFull measurements => Nuclei (red) + Unconfirmed Nuclei (blue) + Statistical Analysis):\n");
				sbrefinedplus.append(" - ").append(coefsum+coefplusum).append(" cells\n");
				// listFiles gives no fixed order, so sorting keeps marker order, and with it pair
				// order, the same from run to run.
				File[] markers = new File(resultfile.getAbsolutePath()).listFiles(MarkersFilter);
				Arrays.sort(markers);
				int[][] counts = new int[markers.length][sizes.length];
				int[][] countplus = new int[markers.length][sizesplus.length];
				int[] nbkos = new int[markers.length];
				int[] nbkosref = new int[markers.length];
				int[] nbkosrefplus = new int[markers.length];
				for (int m = 0; m < markers.length; m++)
				{
					BufferedImage image = ImageIO.Read(markers[m].getAbsolutePath());
					String name = markers[m].getName();
					// Drops the 15-character "Segmentation - " prefix and the ".png" suffix, so
					// "Segmentation - X+.png" yields "X+".
					String marker = name.substring(15, name.indexOf(".png"));
					Arrays.fill(counts[m], 0);
					// Fills counts[m] with marked pixels per basin label. Stores the positive-cell
					// count and its weighted sum at index m of nbkos and nbkosref.
					Compute(image, counts[m], labels, sizes, coefs, nbkos, nbkosref, m);
					sbdirect.append(" - ").append(nbkos[m]).append(" ").append(marker).append(" => ");
					sbdirect.append(((double)nbkos[m] / (double)sizes.length)*100d).append("%\n");
					sbrefined.append(" - ").append(nbkosref[m]).append(" ").append(marker).append(" => ");
					sbrefined.append(((double)nbkosref[m] / (double)coefsum)*100d).append("%\n");
					Arrays.fill(countplus[m], 0);
					Compute(image, countplus[m], labelsplus, sizesplus, coefplus, nbkosrefplus, m);
					// The full section adds weighted positive basins to weighted positive blue
					// blobs, divided by the sum of both weight totals.
					sbrefinedplus.append(" - ").append(nbkosref[m]+nbkosrefplus[m]).append(" ").append(marker).append(" => ");
					sbrefinedplus.append(((double)(nbkosref[m]+nbkosrefplus[m]) / (double)(coefsum+coefplusum))*100d).append("%\n");
				}
				// Visits every unordered pair once, m1 before m2 in sorted order. It relies on the
				// per-label counts filled by the loop above, so it must run after that loop.
				for (int m1 = 0; m1 < markers.length-1; m1++)
				for (int m2 = m1+1; m2 < markers.length; m2++)
					Compute(markers[m1], nbkos[m1], nbkosref[m1], nbkosrefplus[m1], counts[m1], countplus[m1],
							markers[m2], nbkos[m2], nbkosref[m2], nbkosrefplus[m2], counts[m2], countplus[m2],
							sizes, coefs, coefsum, sizesplus, coefplus, coefplusum,
							source, sbdirect, sbrefined, sbrefinedplus);
				// Sections are written one after another in ISO-8859-1, direct first.
				statsfile.write(sbdirect.toString().getBytes("ISO-8859-1"));
				statsfile.write(sbrefined.toString().getBytes("ISO-8859-1"));
				statsfile.write(sbrefinedplus.toString().getBytes("ISO-8859-1"));
				// Free
				sizesclone = null;
				sizes = null;
				labels = null;
				basins = null;
				source = null;
				Arrays.fill(counts, null);
				counts = null;
			}
			catch (IOException e)
			{
				// Only IOExceptions are handled here. The trace is printed, the error is appended
				// to Statistics.txt if it was opened, and the sections built so far are not
				// written. The loop then moves on to the next image.
				System.out.flush();
				e.printStackTrace();
				System.err.flush();
				if (statsfile != null)
				{
					statsfile.write("Exception!\n".getBytes("ISO-8859-1"));
					statsfile.write((String.valueOf(e.getCause())+"\n").getBytes("ISO-8859-1"));
					statsfile.write((e.getMessage()+"\n").getBytes("ISO-8859-1"));
				}
			}
			finally
			{
				// Closing in finally and resetting to null keeps the handler from writing to the
				// previous image's closed stream.
				if (statsfile != null)
					statsfile.close();
				statsfile = null;
			}
	}
	/**
	 * Counts marker-positive pixels per basin label, so counts must start at zero. A label is
	 * positive when strictly more than half its pixels are marked: 51 of 100 is positive, 50 is
	 * not. The mask must have a 16-bit unsigned buffer, or the cast throws.
	 */
	private void Compute(BufferedImage image, int[] counts, int[] labels, int[] sizes, int[] coefs, int[] nbkos, int[] nbkosref, int num)
	 throws IOException
	{
		short[] sb = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
		for (int pos = 0; pos < sb.length; pos++)
			if (sb[pos] != 0)
				counts[labels[pos]]++;
		sb = null;
		int nbko = 0;
		int nbkoref = 0;
		for (int x = 1; x < counts.length; x++)
			if (0.5 < ((double)counts[x] / (double)sizes[x]))
			{
				nbko++;
				nbkoref += coefs[x];
			}
		nbkos[num] = nbko;
		nbkosref[num] = nbkoref;
	}
	/**
	 * Applies the same more-than-half rule to unconfirmed-nuclei blobs. Only the weighted sum is
	 * kept, at nbkosrefplus[num].
	 */
	private void Compute(BufferedImage image, int[] countplus, int[] labelsplus, int[] sizesplus, int[] coefplus, int[] nbkosrefplus, int num)
	 throws IOException
	{
		short[] sb = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
		for (int pos = 0; pos < sb.length; pos++)
			if (sb[pos] != 0)
				countplus[labelsplus[pos]]++;
		sb = null;
		int nbkorefplus = 0;
		for (int x = 1; x < countplus.length; x++)
			if (0.5 < ((double)countplus[x] / (double)sizesplus[x]))
				nbkorefplus += coefplus[x];
		nbkosrefplus[num] = nbkorefplus;
	}
	/**
	 * For one marker pair, counts labels positive for both markers under the more-than-half rule
	 * and appends one line to each section. Percentages are given against the total and against
	 * each marker's own positive count, so a marker with no positives gives an infinite or NaN
	 * percentage. It then saves an overlay of the source coloured by where both masks are set.
	 */
	private void Compute(File imfile1, int nbko1, int nbkoref1, int nbkorefplus1,
	 int[] counts1, int[] countplus1,
	 File imfile2, int nbko2, int nbkoref2, int nbkorefplus2,
	 int[] counts2, int[] countplus2,
	 int[] sizes, int[] coefs, int coefsum, int[] sizesplus, int[] coefplus, int coefplusum,
	 BufferedImage source,
	 Appendable directout, Appendable refinedout, Appendable refinedplusout)
	 throws IOException
	{
		String name1 = imfile1.getName();
		String marker1 = name1.substring(15, name1.indexOf(".png"));
		String name2 = imfile2.getName();
		String marker2 = name2.substring(15, name2.indexOf(".png"));
		BufferedImage bin1 = ImageIO.Read(imfile1.getAbsolutePath());
		BufferedImage bin2 = ImageIO.Read(imfile2.getAbsolutePath());
		short[] sb1 = ((DataBufferUShort) bin1.getRaster().getDataBuffer()).getData();
		short[] sb2 = ((DataBufferUShort) bin2.getRaster().getDataBuffer()).getData();
		// Colour version of the source that the loop below paints. Its buffer is indexed as three
		// bytes per pixel.
		BufferedImage srcrgb = ImageConverter.GrayToColor(source);
		byte[] bbrgb = ((DataBufferByte) srcrgb.getRaster().getDataBuffer()).getData();
		int nbko = 0;
		int nbkoref = 0;
		for (int x = 1; x < counts1.length; x++)
		 if ((0.5 < ((double)counts1[x] / (double)sizes[x])) && (0.5 < ((double)counts2[x] / (double)sizes[x])))
		 {
			 nbko++;
			 nbkoref += coefs[x];
		 }
		// The direct total divides by counts1.length, the number of basin labels including
		// background.
		directout.append(" - "+nbko+" "+marker1+" & "+marker2+" => "+(((double)nbko / (double)counts1.length)*100d)+"% total, "+(((double)nbko / (double)nbko1)*100d)+"% of "+marker1+", "+(((double)nbko / (double)nbko2)*100d)+"% of "+marker2+"\n");
		refinedout.append(" - "+nbkoref+" "+marker1+" & "+marker2+" => "+(((double)nbkoref / (double)coefsum)*100d)+"% total, "+(((double)nbkoref / (double)nbkoref1)*100d)+"% of "+marker1+", "+(((double)nbkoref / (double)nbkoref2)*100d)+"% of "+marker2+"\n");
		int nbkorefplus = 0;
		for (int x = 1; x < countplus1.length; x++)
		 if ((0.5 < ((double)countplus1[x] / (double)sizesplus[x])) && (0.5 < ((double)countplus2[x] / (double)sizesplus[x])))
		 {
			 nbkorefplus += coefplus[x];
		 }
		refinedplusout.append(""
		 + " - "+(nbkorefplus+nbkoref)+" "+marker1+" & "+marker2
		 +" => "+((((double)(nbkorefplus+nbkoref)) / (double)(coefsum+coefplusum))*100d)+"% total"
		 +", "+(((double)(nbkorefplus+nbkoref) / (double)(nbkoref1+nbkorefplus1))*100d)+"% of "+marker1
		 +", "+(((double)(nbkorefplus+nbkoref) / (double)(nbkoref2+nbkorefplus2))*100d)+"% of "+marker2
		 +"\n");
		// Pixels positive for both markers are left red, the others blue
		for (int x = 0, pos = 0; x < sb1.length; x++, pos += 3)
			if (sb1[x] != 0 && sb2[x] != 0)
			{
				bbrgb[pos+1] = 0;
				bbrgb[pos] = 0;
			}
			else
			{
				bbrgb[pos+2] = 0;
				bbrgb[pos+1] = 0;
			}
		// Written into the result folder of the first marker of the pair.
		ImageIO.Write(srcrgb, imfile1.getParent() + "/Segmentation Nuclei - " + marker1 + " & " + marker2 + ".png", ImageIO.PNG);
		marker2 = null;
		name2 = null;
		marker1 = null;
		name1 = null;
		sb2 = null;
		sb1 = null;
		bin2 = null;
		bin1 = null;
	}

	/**
	 * Marker components with fewer pixels than this get no table row.
	 */
	private final int MinSurface = 30;

	/**
	 * Treats each subfolder of dirpath as one image's results: basins, ROI and one "Segmentation -
	 * <marker>.png" per entry of markers. Each marker component of at least MinSurface pixels
	 * becomes a row of that marker's table, and the tables keep growing across folders. Writes
	 * Statistics.txt plus Statistics - <marker>.txt per folder, and the same files in dirpath
	 * covering all folders.
	 */
	public void ComputeAllison(String dirpath, List<String> markers, int nbCPU)
	 throws IOException, InterruptedException
	{
		File resfile = new File(dirpath);
		if (!resfile.exists())
			resfile.mkdirs();
		// Column types match names one to one across the 14 columns.
		int[] types = {FichierTabule.STRING, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.DOUBLE, FichierTabule.DOUBLE};
		String[] names =
		{
			"Image",
			"Number",
			"Size",
			"X",
			"Y",
			"Overlap Red (Nuclei)",
			"Overlap Red (Estimated Nuclei)",
			"Overlap Red (Pixel)",
			"% Overlap Red",
			"Distance to Red",
			"Overlap Blue (Estimated Nuclei)",
			"Overlap Blue (Pixels)",
			"% Overlap Blue",
			"Distance to Blue"
			};
		FichierTabule[] stats = new FichierTabule[markers.size()];
		for (int i = 0; i < markers.size(); i++)
			{
				// Each table holds up to 30000 rows shared by all folders, and row[i] is the next
				// free row of table i.
				stats[i] = new FichierTabule(30000, types, "");
				stats[i].setColumnsNames(names);
			}
		int TotalRedNuclei = 0;
		int TotalEstimatedRedNuclei = 0;
		int TotalBlueNuclei = 0;
		int[] row = new int[markers.size()];
		Arrays.fill(row, 0);
		File[] directories = new File(dirpath).listFiles(FileFilters.Directories);
		System.out.println(directories.length+" directories found in "+dirpath);
		for (int d = 0; d < directories.length; d++)
			try
			{
				System.out.println("Directory "+d+" / "+directories.length);
				BufferedImage basins = ImageIO.Read(directories[d].getAbsolutePath() + "/Watershed - Basins.tif");
				switch (basins.getType())
				{
					case BufferedImage.TYPE_CUSTOM:
						switch (basins.getRaster().getDataBuffer().getDataType())
						{
							case DataBuffer.TYPE_INT:
								break;
							default:
								throw new IllegalStateException("Basins encoding not supported.");
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						basins = ImageConverter.ByteToInt(basins);
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						basins = ImageConverter.ShortToInt(basins);
						break;
					case BufferedImage.TYPE_4BYTE_ABGR:
						basins = ImageConverter.RGBtoInt(basins);
						break;
					default:
						throw new IllegalStateException("Basins encoding not supported.");
				}
				// Int pixels of the basins, giving the basin id under each pixel for the overlap
				// scan.
				int[] ibbasins = ((DataBufferInt) basins.getRaster().getDataBuffer()).getData();
				int width = basins.getWidth();
				ufccl.Label(basins, 0, true);
				int[] sizes = ufccl.Sizes();
				// Here the ranking includes the background entry at index 0.
				AF.Ranks(sizes);
				int median = (int)AF.Rank50();
				int median2 = median << 1;
				int rank25 = (int)AF.Rank25();
				// Basins at or above twice the median add size / median extra nuclei. With median
				// 100, a 250-pixel basin adds 2 and counts 3 in all, while a 190-pixel basin adds
				// nothing.
				int RedNuclei = ufccl.ConnectedComponentsNumber();
				int EstimatedRedNuclei = RedNuclei;
				for (int i = 1; i < sizes.length; i++)
					if (median2 <= sizes[i])
						EstimatedRedNuclei += (int)(((double)sizes[i] / (double)median));
				sizes = null;
				BufferedImage roi = ImageIO.Read(directories[d].getAbsolutePath() + "/Segmentation - ROI.png");
				BufferedImage tmp = ImageNew.Same(basins, BufferedImage.TYPE_BYTE_GRAY);
				// tmp becomes a 1/0 mask of red ROI pixels (255). The Voronoi pass gives a
				// Montanari distance map, which is copied because the next pass reuses the
				// computer.
				ImageComparator.Compare(roi, "==", 255, 1, 0, tmp);
				dmc.VoronoiFromSets(tmp, se);
				float[] redmap = dmc.getMontanariMap1D().clone();
				// This mask takes both red and blue ROI pixels (>= 200), so the blue distance is
				// to either class.
				ImageComparator.Compare(roi, ">=", 200, 1, 0, tmp);
				dmc.VoronoiFromSets(tmp, se);
				float[] bluemap = dmc.getMontanariMap1D();
				// The blue count starts from the estimated red count and then adds blue-only
				// blobs: one for sizes from rank25 to the median, otherwise size / median
				// truncated. With median 100 and rank25 60, a blob of 80 adds 1, 40 adds 0 and 230
				// adds 2.
				int BlueNuclei = EstimatedRedNuclei;
				ImageComparator.Compare(roi, "==", 200, 1, 0, tmp);
				ufccl.Label(tmp, 0, true);
				sizes = ufccl.Sizes();
				for (int i = 1; i < sizes.length; i++)
					if ((rank25 <= sizes[i]) && (sizes[i] <= median))
						BlueNuclei++;
					else
						BlueNuclei += (int)(((double)sizes[i] / (double)median));
				sizes = null;
				TotalRedNuclei += RedNuclei;
				TotalEstimatedRedNuclei += EstimatedRedNuclei;
				TotalBlueNuclei += BlueNuclei;
				StringBuilder sb = new StringBuilder(2000);
				sb.append("# Nuclei (Red) = ").append(RedNuclei).append("\n");
				sb.append("# Nuclei (Red Estimated) = ").append(EstimatedRedNuclei).append("\n");
				sb.append("# Nuclei (Blue) = ").append(BlueNuclei).append("\n\n");
				for (int i = 0; i < markers.size(); i++)
					try
					{
						BufferedImage marker = ImageIO.Read(directories[d].getAbsolutePath() + "/Segmentation - "+markers.get(i)+".png");
						// Bounding boxes let each component be scanned inside its box only. The
						// box arrays are used before ufccl is labelled again, so only labels and
						// sizes are copied.
						ufccl.Label(marker, 0, true);
						ufccl.ComputeBoundingBoxes();
						int[] markerlabels = ufccl.Labels1D().clone();
						int[] markersizes = ufccl.Sizes().clone();
						int[] minx = ufccl.minx(), maxx = ufccl.maxx(), miny = ufccl.miny(), maxy = ufccl.maxy();
						marker = null;
						List<Integer> list = new LinkedList<Integer>();
						for (int p = 1; p < markersizes.length; p++)
						 if (MinSurface <= markersizes[p])
						 {
							 stats[i].setSelected(row[i], true);
							 stats[i].setValue(row[i], 0, directories[d].getAbsolutePath() + "/Segmentation - " + markers.get(i)+".png");
							 stats[i].setValue(row[i], 1, p);
							 stats[i].setValue(row[i], 2, markersizes[p]);
							 // Centre of the bounding box, halved by a shift: a box from x 10 to
							 // 21 gives 15.
							 stats[i].setValue(row[i], 3, (minx[p]+maxx[p])>>1);
							 stats[i].setValue(row[i], 4, (miny[p]+maxy[p])>>1);
							 float bluedist = Float.MAX_VALUE;
							 float reddist = Float.MAX_VALUE;
							 int bluecount = 0;
							 int redcount = 0;
							 // Pixels of other components inside the box are skipped by testing
							 // for label p. pos is the row-major index y * width + x.
							 for (int y = miny[p]; y <= maxy[p]; y++)
							 {
								 int x = minx[p];
								 int pos = y * width + x;
								 for (; x <= maxx[p]; x++,pos++)
								  if (markerlabels[pos] == p)
								  {
								 	 // Collects the distinct nonzero basin ids touched by the
								 	 // component. Their count becomes the red-nuclei overlap
								 	 // column.
								 	 if (ibbasins[pos] != 0)
								 	 	if (!ListTools.isInList(list, ibbasins[pos]))
								 	 		list.add(ibbasins[pos]);
								 	 if (bluemap[pos] < bluedist)
								 		 bluedist = bluemap[pos];
								 	 if (redmap[pos] < reddist)
								 		 reddist = redmap[pos];
								 	 // There is no break after 255, so red pixels count toward
								 	 // both counters and bluecount covers ROI values 255 and 200.
								 	 switch (roi.getRaster().getSample(x, y, 0))
								 	 {
								 	 	case 255:
								 	 		redcount++;
								 	 	case 200:
								 	 		bluecount++;
								 	 		break;
								 	 }
								  }
							 }
							 stats[i].setValue(row[i], 5, list.size());
							 // Red overlap pixels over the median, rounded, but at least 1 once
							 // the overlap reaches rank25. With median 100 and rank25 60, 70
							 // pixels give 1, 30 give 0 and 260 give 3.
							 stats[i].setValue(row[i], 6, Math.max((rank25<=redcount)?1:0, (int)(((double)redcount/(double)median)+0.5)));
							 stats[i].setValue(row[i], 7, redcount);
							 // Fraction of the component's pixels on red, from 0 to 1. The 50% and
							 // 75% summaries test this column.
							 stats[i].setValue(row[i], 8, ((double)redcount/(double)markersizes[p]));
							 stats[i].setValue(row[i], 9, reddist);
							 stats[i].setValue(row[i], 10, Math.max((rank25<=bluecount)?1:0, (int)(((double)bluecount/(double)median)+0.5)));
							 stats[i].setValue(row[i], 11, bluecount);
							 stats[i].setValue(row[i], 12, ((double)bluecount/(double)markersizes[p]));
							 stats[i].setValue(row[i], 13, bluedist);
							 // Next
							 list.clear();
							 row[i]++;
						 }
						list = null;
						// Copies the table's selected rows, then keeps only rows whose path
						// contains this folder's name. The folder summary thus sees this folder's
						// rows, while stats[i] keeps them all.
						FichierTabule file = FichierTabuleTools.SaveSelectedRows(stats[i]);
						file.SelectWhere(0, FichierTabule.Contains, directories[d].getName());
						FichierTabule f2 = FichierTabuleTools.SaveSelectedRows(file);
						file.Kill();
						file = f2;
						sb.append(markers.get(i)).append("\n");
						// Each block counts the rows passing one test and shows them as a share of
						// the folder's red, estimated red or blue nuclei. A zero count gives an
						// infinite or NaN percentage.
						sb.append(names[5]).append(" > 0 = ");
						file.SelectWhere(names[5], FichierTabule.Superior, 0);
						sb.append(file.getNbSelected()).append(" => ");
						sb.append(100d*(double)file.getNbSelected()/(double)RedNuclei).append("%\n");
						sb.append(names[6]).append(" > 0 = ");
						file.SelectWhere(names[6], FichierTabule.Superior, 0);
						sb.append(file.getNbSelected()).append(" => ");
						sb.append(100d*(double)file.getNbSelected()/(double)EstimatedRedNuclei).append("%\n");
						sb.append(names[8]).append(" >= 50% = ");
						file.SelectWhere(names[8], FichierTabule.SupOrEqual, 0.5);
						sb.append(file.getNbSelected()).append(" => ");
						sb.append(100d*(double)file.getNbSelected()/(double)EstimatedRedNuclei).append("%\n");
						sb.append(names[8]).append(" >= 75% = ");
						file.SelectWhere(names[8], FichierTabule.SupOrEqual, 0.75);
						sb.append(file.getNbSelected()).append(" => ");
						sb.append(100d*(double)file.getNbSelected()/(double)EstimatedRedNuclei).append("%\n");
						sb.append(names[10]).append(" > 0 = ");
						file.SelectWhere(names[10], FichierTabule.Superior, 0);
						sb.append(file.getNbSelected()).append(" => ");
						sb.append(100d*(double)file.getNbSelected()/(double)BlueNuclei).append("%\n");
						sb.append(names[12]).append(" >= 50% = ");
						file.SelectWhere(names[12], FichierTabule.SupOrEqual, 0.5);
						sb.append(file.getNbSelected()).append(" => ");
						sb.append(100d*(double)file.getNbSelected()/(double)BlueNuclei).append("%\n");
						sb.append(names[12]).append(" >= 75% = ");
						file.SelectWhere(names[12], FichierTabule.SupOrEqual, 0.75);
						sb.append(file.getNbSelected()).append(" => ");
						sb.append(100d*(double)file.getNbSelected()/(double)BlueNuclei).append("%\n\n\n");
						file.Write(dirpath + "/" + directories[d].getName()+"/Statistics - "+markers.get(i)+".txt", false);
						file.Kill();
						f2 = null;
						file = null;
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				// Folder summary, written once all markers have been processed, in ISO-8859-1.
				DataOutputStream statsfile = new DataOutputStream(new FileOutputStream(dirpath + "/" + directories[d].getName() + "/Statistics.txt"));
				statsfile.write(sb.toString().getBytes("ISO-8859-1"));
				statsfile.close();
				statsfile = null;
				roi = null;
				basins = null;
				allocator.Release(tmp);
			} catch (IOException e)
			{
				System.out.flush();
				e.printStackTrace();
				System.err.println("Max in row[] = "+AF.Maximum(row));
				System.err.flush();
			}
		// Overall summary: the same tests on every collected row, against totals summed over all
		// folders. Markers with no selected rows are left out.
		DataOutputStream statsfile = new DataOutputStream(new FileOutputStream(dirpath + "/Statistics.txt"));
		StringBuilder sb = new StringBuilder(2000);
		sb.append("# Nuclei (Red) = ").append(TotalRedNuclei).append("\n");
		sb.append("# Nuclei (Red Estimated) = ").append(TotalEstimatedRedNuclei).append("\n");
		sb.append("# Nuclei (Blue) = ").append(TotalBlueNuclei).append("\n\n");
		for (int i = 0; i < markers.size(); i++)
		 if (0 < stats[i].getNbSelected())
		{
			FichierTabule file = FichierTabuleTools.SaveSelectedRows(stats[i]);
			sb.append(markers.get(i)).append("\n");
			sb.append(names[5]).append(" > 0 = ");
			file.SelectWhere(names[5], FichierTabule.Superior, 0);
			sb.append(file.getNbSelected()).append(" => ");
			sb.append(100d*(double)file.getNbSelected()/(double)TotalRedNuclei).append("%\n");
			sb.append(names[6]).append(" > 0 = ");
			file.SelectWhere(names[6], FichierTabule.Superior, 0);
			sb.append(file.getNbSelected()).append(" => ");
			sb.append(100d*(double)file.getNbSelected()/(double)TotalEstimatedRedNuclei).append("%\n");
			sb.append(names[8]).append(" >= 50% = ");
			file.SelectWhere(names[8], FichierTabule.SupOrEqual, 0.5);
			sb.append(file.getNbSelected()).append(" => ");
			sb.append(100d*(double)file.getNbSelected()/(double)TotalEstimatedRedNuclei).append("%\n");
			sb.append(names[8]).append(" >= 75% = ");
			file.SelectWhere(names[8], FichierTabule.SupOrEqual, 0.75);
			sb.append(file.getNbSelected()).append(" => ");
			sb.append(100d*(double)file.getNbSelected()/(double)TotalEstimatedRedNuclei).append("%\n");
			sb.append(names[10]).append(" > 0 = ");
			file.SelectWhere(names[10], FichierTabule.Superior, 0);
			sb.append(file.getNbSelected()).append(" => ");
			sb.append(100d*(double)file.getNbSelected()/(double)TotalBlueNuclei).append("%\n");
			sb.append(names[12]).append(" >= 50% = ");
			file.SelectWhere(names[12], FichierTabule.SupOrEqual, 0.5);
			sb.append(file.getNbSelected()).append(" => ");
			sb.append(100d*(double)file.getNbSelected()/(double)TotalBlueNuclei).append("%\n");
			sb.append(names[12]).append(" >= 75% = ");
			file.SelectWhere(names[12], FichierTabule.SupOrEqual, 0.75);
			sb.append(file.getNbSelected()).append(" => ");
			sb.append(100d*(double)file.getNbSelected()/(double)TotalBlueNuclei).append("%\n\n\n");
			file.Write(dirpath + "/Statistics - "+markers.get(i)+".txt", false);
			file.Kill();
			stats[i].Kill();
			stats[i] = null;
			file = null;
		}
		statsfile.write(sb.toString().getBytes("ISO-8859-1"));
		statsfile.close();
		statsfile = null;
	}
	/**
	 * For each subfolder N of srcdirpath, reads N_DAPI.tif, N_Cy3.tif and N_Cy5-5.tif as 16-bit
	 * images. Writes Dapi.png, Result.png and Overlay.png into a folder named N_DAPI.tif under
	 * resdirpath and prints a ratio histogram.
	 */
	public void ComputeImageAllison(String srcdirpath, String resdirpath)
	 throws IOException, InterruptedException
	{
		File resfile = new File(resdirpath);
		if (!resfile.exists())
			resfile.mkdirs();
		int[] hist = new int[100];
		File[] directories = new File(srcdirpath).listFiles(FileFilters.Directories);
		for (int d = 0; d < directories.length; d++)
			try
			{
				BufferedImage src = ImageIO.Read(directories[d].getAbsolutePath() + "/" + directories[d].getName() +"_DAPI.tif");
				// The & 0xffff masks below read these shorts as unsigned values from 0 to 65535.
				short[] sbsrc = ((DataBufferUShort)src.getRaster().getDataBuffer()).getData();
				BufferedImage cy3 = ImageIO.Read(directories[d].getAbsolutePath() + "/" + directories[d].getName() +"_Cy3.tif");
				short[] sbcy3 = ((DataBufferUShort)cy3.getRaster().getDataBuffer()).getData();
				BufferedImage cy55 = ImageIO.Read(directories[d].getAbsolutePath() + "/" + directories[d].getName() +"_Cy5-5.tif");
				short[] sbcy55 = ((DataBufferUShort)cy55.getRaster().getDataBuffer()).getData();
				System.out.println("Cy3 => Min = "+AF.Minimum(sbcy3)+", max = "+AF.Maximum(sbcy3));
				System.out.println("Cy55 => Min = "+AF.Minimum(sbcy55)+", max = "+AF.Maximum(sbcy55));
				int[] ibcy55 = allocator.newIntArray(sbcy55.length);
				ArrayConverter.UnsignedShortToInt(sbcy55, ibcy55);
				ArrayArithmetic.Multiply(ibcy55, 50, ibcy55);
				Arrays.fill(hist, 0);
				double[] result = allocator.newDoubleArray(sbcy55.length);
				for (int i = 0; i < result.length; i++)
				{
					// Relative excess of Cy3 over Cy5-5: Cy3 300 with Cy5-5 100 gives 2. A zero
					// Cy5-5 pixel gives an infinite or NaN ratio.
					result[i] = ((double)((sbcy3[i]&0xffff)-(sbcy55[i]&0xffff))/(double)(sbcy55[i]&0xffff));
					// Bin is the ratio plus 1.5, truncated and capped at 99. Ratio 2 lands in bin
					// 3, printed as hist[2], and ratio -1 (no Cy3) lands in bin 0. NaN casts to 0
					// and infinity goes to the top bin.
					hist[Math.min(hist.length-1, (int)(result[i]+1.5))]++;
				}
				System.out.println("Result => Min = "+AF.Minimum(result)+", max = "+AF.Maximum(result));
				// Maps ratio 3 to 0 and ratio 20 to 255, so 5 becomes 30. Values outside that
				// range are clamped below.
				for (int i = 0; i < result.length; i++)
					result[i] = 15d*(result[i]-3d);
				BufferedImage imdapi = ImageNew.Same(src, BufferedImage.TYPE_BYTE_GRAY);
				byte[] bbdapi = ((DataBufferByte)imdapi.getRaster().getDataBuffer()).getData();
				BufferedImage imres = ImageNew.Same(src, BufferedImage.TYPE_BYTE_GRAY);
				byte[] bbres = ((DataBufferByte)imres.getRaster().getDataBuffer()).getData();
				BufferedImage imover = ImageNew.Same(src, BufferedImage.TYPE_3BYTE_BGR);
				byte[] bbover = ((DataBufferByte)imover.getRaster().getDataBuffer()).getData();
				for (int i = 0, pos = 0; i < result.length; i++, pos += 3)
				{
					// Shifting right by six maps DAPI values 0 to 16383 onto 0 to 255.
					bbdapi[i] = (byte)((sbsrc[i]&0xffff)>>6);
					// Overlay bytes run B, G, R: DAPI fills blue, the result fills red, and green
					// is not written.
					bbover[pos] = bbdapi[i];
					// Rounded by adding 0.5, then clamped to 0 to 255.
					int val = (int)(result[i]+0.5);
					if (val < 0) val = 0;
					else if (255 < val) val = 255;
					bbres[i] = (byte)val;
					bbover[pos+2] = bbres[i];
				}
				// The output folder is named after the DAPI file and is created when missing.
				File resdir = new File(resdirpath + "/" + directories[d].getName()+"_DAPI.tif");
				if (!resdir.exists())
					resdir.mkdirs();
				ImageIO.Write(imdapi, resdir.getAbsolutePath() + "/Dapi.png", ImageIO.PNG);
				ImageIO.Write(imres, resdir.getAbsolutePath() + "/Result.png", ImageIO.PNG);
				ImageIO.Write(imover, resdir.getAbsolutePath() + "/Overlay.png", ImageIO.PNG);
				// Shares are taken over all counted pixels. The printed index is shifted back by
				// one so that it reads as the rounded ratio.
				int sum = (int)AF.Integral(hist);
				for (int i = 0; i < hist.length; i++)
					System.out.println("hist["+(i-1)+"] = "+hist[i]+" => "+((double)hist[i]/(double)sum*100d)+"%");
				allocator.Release(ibcy55);
				allocator.Release(imdapi);
				allocator.Release(imres);
				allocator.Release(imover);
			}catch (IOException e)
			{
				System.out.flush();
				e.printStackTrace();
				System.err.flush();
			}
		hist = null;
	}
}
