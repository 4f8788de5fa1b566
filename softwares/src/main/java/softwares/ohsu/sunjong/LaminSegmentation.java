package softwares.ohsu.sunjong;

import displays.Colors;
import displays.Display;

import filesAndFolders.FileFilters;
import filesAndFolders.FileNameFilters;

import images.ImageConverter;
import images.ImageDrawer;
import images.ImageIO;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import segmentation.cells.Lamin;

import stacks.StackConverter;
import stacks.StackIO;

/**
 * This class contains functions used for the segmentation of laminA/C and laminB images 
 * @see segmentation.cells.Lamin
 *
 */
public class LaminSegmentation
	{
	
	/** To process images with TiTi Algorithms :-) */
	private Lamin lamseg = new Lamin();
	
	/** For displaying some segmentations */
	public Display display = null;
	
	/**
	 * Segment LaminA/C structures in 2D images contain in subfolders of the input directory <i>stackspath</i>:<p>
	 * <i>stackspath</i>/blimp-001_zoom1<br>
	 * <i>stackspath</i>/blimp-002_zoom1<br>
	 * Results are saved in <i>resultsdir</i>.
	 * @param stackspath Path to the directory containing LaminA/C stacks
	 * @param resultsdir Path to the saving directory
	 * @param nbCPU Number of CPU usable
	 * @throws IOException if error reading images
	 */
	public void LaminAC_2D(String stackspath, String resultsdir, int nbCPU) throws IOException
		{
		File resfile = new File(resultsdir); if (!resfile.exists()) resfile.mkdirs();
		// This throws NullPointerException if stackspath is not a readable directory, because
		// listFiles then returns null.
		File[] stacks = new File(stackspath).listFiles(FileFilters.Directories);
		for (int s=0; s<stacks.length; s++) // For each stack of LaminA/C of each cell line
			{
			// Each subfolder is read as one image sequence of PNG or TIF slices.
			BufferedImage[] lamin = StackIO.ReadImageSequence(stacks[s].getAbsolutePath(),FileNameFilters.ImagesPNGorTIF); 
			File resultfile = new File(resfile.getAbsolutePath()+"/"+stacks[s].getName()); if (!resultfile.exists()) resultfile.mkdirs();
			lamseg.LaminAC_2D(lamin,resultfile.getAbsolutePath(),nbCPU); // Results are written in this function
			// The slice references are cleared so the stack can be collected before the next one
			// is read.
			Arrays.fill(lamin, null);
			lamin = null;
			}
		Arrays.fill(stacks, null);
		stacks = null;
		}
	
	/**
	 * Segment LaminB structures in stacks contain in subfolders of the input directory <i>linespath</i>:<p>
	 * e.g.<p>
	 * <i>linespath</i>/BJ5taHr/blimp-001_zoom1<br>
	 * <i>linespath</i>/BJ5taHr/blimp-002_zoom1<br>
	 * <i>linespath</i>/MCF10A/blimp-001_zoom1<br>
	 * <i>linespath</i>/MCF10A/blimp-002_zoom1<br>
	 * etc.<p>
	 * Note that TIF images are not processed.<p>
	 * Results are saved in <i>resultsdir</i>.
	 * @param linespath Path to the directory containing cell lines stacks
	 * @param resultsdir Path to the saving directory
	 * @param nbCPU Number of CPU usable
	 * @throws IOException if error reading images
	 */
	public void LaminB_2D(String linespath, String resultsdir, int nbCPU) throws IOException
		{
		File resfile = new File(resultsdir); if (!resfile.exists()) resfile.mkdirs();
		// The display is handed to the segmenter on each call, so it must be set before calling
		// this method to take effect.
		lamseg.display = display;
		
		File[] celllines = new File(linespath).listFiles(FileFilters.Directories);
		for (int line=0; line<celllines.length; line++) // For each line of LaminB
			{ 
			File[] stacks = new File(celllines[line].getAbsolutePath()).listFiles(FileFilters.Directories);
			for (int s=0; s<stacks.length; s++) // For each stack
				{
				// Only PNG slices are read here, which is why TIF images are skipped for LaminB.
				BufferedImage[] lamin = StackIO.ReadImageSequence(stacks[s].getAbsolutePath(),FileNameFilters.ImagesPNG); 
				// Output folders are named after the stack. A stack whose name is also found in
				// another cell line gets the line name as prefix, so the lines do not overwrite
				// each other.
				boolean shared = false;
				for (int l=0; l<celllines.length; l++) if (l!=line && new File(celllines[l], stacks[s].getName()).isDirectory()) shared = true;
				File resultfile = new File(resfile.getAbsolutePath()+"/"+(shared?celllines[line].getName()+"_":"")+stacks[s].getName()); if (!resultfile.exists()) resultfile.mkdirs();
				BufferedImage zprojseg = lamseg.LaminB_2D(lamin,resultfile.getAbsolutePath(),nbCPU); // Results are written in this function
				zprojseg = null;
				}
			}
		}
	
	/** Filename filter to keep only the 3D deconvolved stacks images in '.dv' format */
	public FilenameFilter D3D = (dir,name)->{return name.charAt(0)!='.' && !name.contains("DS_Store") && name.endsWith("_D3D.dv");};
	/** Filename filter to keep only the non-deconvolved stacks images in '.dv' format */
	public FilenameFilter nonD3D = (dir,name)->{return name.charAt(0)!='.' && !name.contains("DS_Store") && name.endsWith("_R3D.dv");};

	/** File filter to keep only the directories whose name ends with '-done' */
	public FileFilter done = file->{return file.isDirectory() && file.getName().endsWith("-done");};
	
	/**
	 * Extract laminAC stacks from raw images (.DV) of the '-done' acquisition directories
	 * @param dirpath Input directory path (wait for '-done' directories, holding subdirectories containing the .DV raw images)
	 * @param resdir Results directory path
	 */
	public void ExtractLaminFromDVserver(String dirpath, String resdir)
		{
		// This flag is never read.
		boolean work = false;
		
		File[] acquisitions = new File(dirpath).listFiles(done);
		for (int a=0; a<acquisitions.length; a++)
			{
			File[] directories = new File(acquisitions[a].getAbsolutePath()).listFiles(FileFilters.Directories);
			for (int d=0; d<directories.length; d++)
				{
				File[] dvs = new File(directories[d].getAbsolutePath()).listFiles(D3D);
				for (int dv=0; dv<dvs.length; dv++)
					{
					// The name is cut at the first ".dv" in it, not necessarily at the extension.
					String name = dvs[dv].getName().substring(0,dvs[dv].getName().indexOf(".dv"));
					File resfile = new File(resdir+"/"+directories[d].getName()+"/"+name);
					if (!resfile.exists()) resfile.mkdirs();

					try {	BufferedImage[] stack = StackIO.ReadStackBioFormat(dvs[dv].getAbsolutePath());
							/* Extract selected slices */
							BufferedImage[] lamin = StackConverter.OneEvery(stack,stack.length%4==0 ? 1 : 0,stack.length%4==0 ? 4 : 3);
							StackIO.WriteImageSequence(lamin,resfile.getAbsolutePath(),name,ImageIO.PNG);
							Arrays.fill(stack,null);
							Arrays.fill(lamin,null);
							lamin = null;
							stack = null;
						} 
					catch (IOException ex) 
						{  System.out.flush();
						   System.err.println("Cannot read: '"+dvs[dv].getAbsolutePath()+"'");
						   System.err.flush();
						} 
					}
				Arrays.fill(dvs,null);
				dvs = null;
				}
			Arrays.fill(directories,null);
			directories = null;
			}
		Arrays.fill(acquisitions,null);
		acquisitions = null;
		}
	
	
	
	
	/**
	 * Extract all the slices of the stacks from raw images (.DV)
	 * @param dirpath Input directory path (wait for subdirectories containing the .DV raw images)
	 * @param resdir Results directory path
	 */
	public void ExtractLaminFromDV(String dirpath, String resdir)
		{
		File[] directories = new File(dirpath).listFiles(FileFilters.Directories);
		for (int d=0; d<directories.length; d++)
			{
			File[] dvs = new File(directories[d].getAbsolutePath()).listFiles(D3D);
			for (int dv=0; dv<dvs.length; dv++)
				{
				String name = dvs[dv].getName().substring(0,dvs[dv].getName().indexOf(".dv"));
				File resfile = new File(resdir+"/"+directories[d].getName()+"/"+name);
				if (!resfile.exists()) resfile.mkdirs();
	
				try {	BufferedImage[] stack = StackIO.ReadStackBioFormat(dvs[dv].getAbsolutePath());
						StackIO.WriteImageSequence(stack,resfile.getAbsolutePath(),name,ImageIO.PNG);
						Arrays.fill(stack,null);
						stack = null;
					} catch (IOException ex) { System.out.flush(); System.err.println("Cannot read: '"+dvs[dv].getAbsolutePath()+"'"); System.err.flush(); }
				}
			Arrays.fill(dvs,null);
			dvs = null;
			}
		Arrays.fill(directories,null);
		directories = null;
		}
	
	public void ExtractLaminFromDV2(String dirpath, String resdir)
		{
		File[] dvs = new File(dirpath).listFiles(D3D);
		for (int dv=0; dv<dvs.length; dv++)
			{
			String name = dvs[dv].getName().substring(0,dvs[dv].getName().indexOf(".dv"));
			File resfile = new File(resdir+"/"+name);
			if (!resfile.exists()) resfile.mkdirs();
			try {	BufferedImage[] stack = StackIO.ReadStackBioFormat(dvs[dv].getAbsolutePath());
					/* Extract selected slices */
					BufferedImage[] lamin = StackConverter.OneEvery(stack,1,4);
					StackIO.WriteImageSequence(lamin,resfile.getAbsolutePath(),name,ImageIO.PNG);
					Arrays.fill(stack,null);
					Arrays.fill(lamin,null);
					lamin = null;
					stack = null;
				} 
			catch (IOException ex) 
				{  System.out.flush();
				   System.err.println("Cannot read: '"+dvs[dv].getAbsolutePath()+"'");
				   System.err.flush();
				} 
			}
		Arrays.fill(dvs,null);
		dvs = null;
		}
	
	public void AddColorSegmentation(String path)
		{
		File[] dirs = new File(path).listFiles(FileFilters.Directories);
		for (int dir=0; dir<dirs.length; dir++)
			try {	BufferedImage zproj = ImageIO.Read(dirs[dir].getAbsolutePath()+"/ZProjection.png");
					BufferedImage seg = ImageIO.Read(dirs[dir].getAbsolutePath()+"/Segmentation.png");
					BufferedImage rgb = ImageConverter.GrayToColor(zproj);
					BufferedImage contour = ImageOperations.Contour(seg,true);
					// The segmentation contour is drawn in red over a colour copy of the
					// projection.
					ImageDrawer.Draw(rgb,contour,Colors.RED); // Cell Segmentation
					ImageIO.Write(rgb, dirs[dir].getAbsolutePath()+"/SegmentationColor.png", ImageIO.PNG);
					contour = null;
					rgb = null;
					seg = null;
					zproj = null;
				}
			catch (IOException e) { e.printStackTrace(); }
		Arrays.fill(dirs,null);
		dirs = null;
		}
	
	/**
	 * Display the image <i>imname</i> of the subdirectories of <i>path</i> with index in [min,max[
	 * @param path Directory holding the subdirectories
	 * @param imname Name of the image to display in each subdirectory
	 * @param min First subdirectory index
	 * @param max Subdirectory index after the last one
	 * @param display Display used to show the images
	 * @throws IOException if error reading images
	 */
	public void Visualize(String path, String imname, int min, int max, Display display) throws IOException
		{
		File[] dirs = new File(path).listFiles(FileFilters.Directories);
		// The requested range [min,max[ is clamped to the folders that exist, so out-of-range
		// bounds just shorten the loop. Folder order is whatever listFiles returns.
		int first = Math.max(0, min);
		int last = Math.min(dirs.length, max);
		for (int dir=first; dir<last; dir++)
			display.Image(ImageIO.Read(dirs[dir].getAbsolutePath()+"/"+imname),dirs[dir].getAbsolutePath()+"/"+imname,1.0);
		Arrays.fill(dirs,null);
		dirs= null;
		}
	
	public void Visualize(String path, String imname, String key, Display display) throws IOException
		{
		File[] dirs = new File(path).listFiles(FileFilters.Directories);
		for (int dir=0; dir<dirs.length; dir++)
			if (dirs[dir].getName().contains(key))
				display.Image(ImageIO.Read(dirs[dir].getAbsolutePath()+"/"+imname),dirs[dir].getAbsolutePath()+"/"+imname,1.0);
		Arrays.fill(dirs,null);
		dirs= null;
		}

	}
