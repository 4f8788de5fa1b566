/*
 * Walks a folder tree laid out as patient folder, then visit folder (V1 or V2), then content, and
 * runs batch steps on the grayscale slice images found there. A FichierTabule table supplies the
 * slice count, the timepoint count and the temporal spacing for each patient and visit. ProcessT1
 * splits each visit's concatenated slice files into one PNG stack per timepoint under Vn/T1/TP
 * folders. ExtractFromT1 reads a visit's T1/TP stacks back and, through Compute and its S0, Smax
 * and Slast helpers, writes five per-voxel maps as float TIFF and as 8-bit PNG. Other public
 * methods delete those outputs, mask the maps, pad and renumber slice files, crop maps to a mask's
 * bounding box into fixed-size training volumes, and move chosen patients into a test set.
 */
package softwares.ohsu.breastcancer;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import dv.DV;
import dv.DvComparator;
import dv.DvConverter;
import dv.DvIO;
import dv.DvNew;
import dv.DvOperations;
import dv.DvTools;
import dv.DvTransformations;

import filesAndFolders.FileFilters;
import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lists.ListIO;
import lists.ListTools;

import mathematics.Interpolations;
import mathematics.primitives.pointsTiTi.Point;

import measures.BasicMeasures3D;

import processing.filters.DynamicExpansion;

import utils.LogFile;
import utils.strings.IntGenerator;

/**
 * An instance keeps per-voxel scratch state in maxindex and in AF, so ExtractFromT1 calls on one
 * instance must not run concurrently.
 */
public class BreastTumorsFilesPreProcessor {
	
	
	
	/*****************************************************************************************************************************
	 * Center Nembr Files Processing
	 *****************************************************************************************************************************/
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////// Center Dir & Nembr Dir (Dir) /////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	/** FileFilter for the Patients in the Center and Nembr Directories. */
	private FileFilter ffpatients = (File file) -> {return file.isDirectory() && file.getName().startsWith("S");};
	
	/** FileFilter for the Visits (V1 or V2) in the Patient Directories. */
	private FileFilter ffvisits = (File file) -> {return file.isDirectory() && file.getName().charAt(0) != '.' && (file.getName().contains("V1") || file.getName().contains("V2"));};
	
	/** FileFilter for the Tumor directories (L...) in the Visit Directories. */
	private FileFilter ffLX = (File file) -> {return file.isDirectory() && file.getName().startsWith("L");};
	
	/** FileFilter for the image files (no hidden, '_' or .xls files). */
	private FileFilter fffiles = (File file) -> {return file.isFile() && !file.getName().startsWith(".") && !file.getName().startsWith("_") && !file.getName().endsWith(".xls");};
	
	/** FileFilter for the Timepoint directories (TP...). */
	private FileFilter fftp = (File file) -> {return file.isDirectory() && file.getName().startsWith("TP");};
	
	/** FileFilter for the normalized semi-quantitative map directories. */
	private FileFilter ffsq = (File file) -> {return file.isDirectory() && (file.getName().equalsIgnoreCase("_AUC") || file.getName().equalsIgnoreCase("_IE") || file.getName().equalsIgnoreCase("_PIE") || file.getName().equalsIgnoreCase("_SER") || file.getName().equalsIgnoreCase("_SlopeIn"));};
	
	/**
	 * ComputeSMax calls Maximum and then the no-argument MaximumIndex on this shared instance, so
	 * the index it reads belongs to the Maximum call just before it.
	 */
	private final ArrayFeatures AF = new ArrayFeatures();
	

	
	/**
	 * Copies the PNG images of the given maps into destdir, sorted by patient (and tumor), visit and map.
	 */
	public void SortImages(String srcdir, List<String> maps, String destdir) {
		// Only directories of srcdir named with a leading 'S' are copied, and only when they hold
		// exactly two visit folders that both pass CheckVisits; other patients are skipped without
		// a message. When a visit holds tumor folders (names starting with 'L'), each tumor gets
		// its own tree destdir/patient_tumor/visit/map and takes files ending in map+".png".
		// Otherwise the visit's own files whose names contain map+".png" go to
		// destdir/patient/visit/map. A missing or non-directory srcdir makes listFiles return
		// null, and the loop then throws.
		File[] srcpatient = (new File(srcdir)).listFiles();
		for (int p=0; p<srcpatient.length; p++) {
			if (srcpatient[p].isDirectory() && srcpatient[p].getName().startsWith("S")) {
				String patientname = srcpatient[p].getName();

				File[] srcvisits = new File(srcpatient[p].getAbsolutePath()).listFiles(ffvisits);
				// A null array from an unreadable patient folder, or any visit count other than
				// two, skips the patient.
				if (srcvisits != null && srcvisits.length == 2) {
					
					if (CheckVisits(srcvisits)) {
						for (int v=0; v<srcvisits.length; v++) {
							
							
							File[] tumors = new File(srcvisits[v].getAbsolutePath()).listFiles(ffLX);
						
							if (tumors.length != 0) {
								for (int t=0; t<tumors.length; t++) {
									Iterator<String> iter = maps.iterator();
									while (iter.hasNext()) {
										String map = iter.next();

										FilenameFilter fnf = (File dir, String name) -> {return name.charAt(0) != '.' && name.endsWith(map+".png");};
										File[] images = new File(srcvisits[v].getAbsolutePath()+"/"+tumors[t].getName()).listFiles(fnf);

										// The destination folder is created whether or not images
										// were found, so an empty map folder is left behind when
										// nothing matches.
										File destmap = new File(destdir+"/"+patientname+"_"+tumors[t].getName()+"/"+srcvisits[v].getName()+"/"+map);
										if (!destmap.exists()) {
											destmap.mkdirs();
										}

										if (images != null && images.length != 0) {
											for (int i=0; i<images.length; i++) FilesFolders.CopyFile(images[i], new File(destmap.getAbsolutePath()+"/"+images[i].getName()));
										}
										else System.err.println("No images in '" + destmap.getAbsolutePath() + "'.");
										
										images = null;
										destmap = null;
										fnf = null;
									}
									iter = null;
								}
							}
							else {
								Iterator<String> iter = maps.iterator();
								while (iter.hasNext()) {
									String map = iter.next();
									
									// Unlike the tumor case, map+".png" may appear anywhere in the
									// name, so "x_IE.png.bak" is taken as well as "x_IE.png".
									FilenameFilter fnf = (File dir, String name) -> {return name.charAt(0) != '.' && name.contains(map+".png");};
									
									
									File destmap = new File(destdir+"/"+patientname+"/"+srcvisits[v].getName()+"/"+map);
									if (!destmap.exists()) {
										destmap.mkdirs();
									}
									
									File[] images = new File(srcvisits[v].getAbsolutePath()).listFiles(fnf);
									
									if (images != null && images.length != 0) {
										for (int i=0; i<images.length; i++) FilesFolders.CopyFile(images[i], new File(destmap.getAbsolutePath()+"/"+images[i].getName()));
									}
									else System.err.println("No images in '" +destmap.getAbsolutePath() + "'.");
									
									images = null;
									destmap = null;
									fnf = null;
								}
								iter = null;
							}
							tumors = null;
							
						}
					}
				}
				
				
			}
		}
		srcpatient = null;
	}
	
	
	
	/** FileFilter for the Visits in the Patient Directories. */
	private FileFilter ffvis = (File file) -> {return (!file.getName().startsWith(".") && file.isFile() && (file.getName().contains(".png") || file.getName().contains(".tif"))) || (file.isDirectory() && file.getName().startsWith("L"));};
	

		
	
	/**
	 * Returns true when every visit folder holds at least one visible .png or .tif file or an 'L'
	 * tumor folder; an empty array gives true. A visit folder that cannot be listed gives a null
	 * array and a NullPointerException.
	 */
	private boolean CheckVisits(File[] visits) {
		for (int v=0; v<visits.length; v++) {
			File[] files = visits[v].listFiles(ffvis);
			if (files.length == 0) return false;
			files = null;
		}
		return true;
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////// Directory T1 (T1) ////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	

	public void ProcessT1(String T1dir, FichierTabule data, String resdir) throws IOException {
		// Writes each timepoint stack as PNG into every result folder that FindDirectories returns
		// for the patient, under V1 or V2 (by sorted visit position), then T1, then TPn. Table
		// columns are looked up once by header, and rows are then selected per patient and visit.
		// A bad table row or file count is logged and the visit skipped; a non-gray first image or
		// a size mismatch throws and ends the run.
		int colpatients = data.ColumnNumber("Subject#");
		int colvisits = data.ColumnNumber("Visit#");
		int colslices = data.ColumnNumber("Slice");
		int coltp = data.ColumnNumber("Timepoints");
		
		// The log is kept in the working directory, and the exceptions caught below are recorded
		// there instead of being thrown.
		LogFile log = new LogFile();
		log.StartNewLog(this, "./");
		
		File T1file = new File(T1dir);
		if (!T1file.exists()) throw new IllegalArgumentException("!T1file.exists()");
		if (!T1file.isDirectory()) throw new IllegalArgumentException("!T1file.isDirectory()");

		boolean work = false;
		File[] patients = T1file.listFiles(ffpatients);
		Arrays.sort(patients);
		for (int p=0; p<patients.length; p++) {
			System.out.println("Patient: '" + patients[p].getName() + "'");

			File[] visits = patients[p].listFiles(ffvisits);
			// Patients without exactly two visits are skipped; sorting sends the first visit name
			// to V1 and the second to V2 in the outputs.
			if (visits.length == 2) {
				Arrays.sort(visits);
				
				// A patient with no matching result folder is skipped, since there is nowhere to
				// write.
				List<String> dirs = FindDirectories(resdir, patients[p].getName());
				ListIO.Display(dirs, "\n");
				if (!dirs.isEmpty()) {
					for (int v=0; v<visits.length; v++) {
						
						
						// Visits are processed only once the patient named S13_L2 has been
						// reached, and the flag is cleared again when the patient is S14.
						if (!work) {
							if (patients[p].getName().equalsIgnoreCase("S13_L2")) work = true;
							else continue;
						}
						if (work && patients[p].getName().equalsIgnoreCase("S14")) work = false;
						
						
						
						System.out.println("Visit: '" + visits[v].getName() + "'");
						
						// ClearAll resets the selection so the patient filter starts from the
						// whole table, and the visit filter then narrows that selection.
						data.ClearAll();
						data.SelectWhere(colpatients, FichierTabule.Equal, patients[p].getName());

						// The label is the first 'V' and the character after it, so "pre_V2" gives
						// "V2" but "Visit_V1" would give "Vi"; a name whose only 'V' is its last
						// character makes substring throw.
						int posv = visits[v].getName().indexOf('V');
						String visit = visits[v].getName().substring(posv, posv+2);
						
						data.SelectFromSelectionWhere(colvisits, FichierTabule.Equal, visit);
						// Exactly one row must match; zero or several rows are logged with the
						// count and the visit is skipped.
						try {
							if (data.nbSelected() != 1) throw new IllegalStateException("data.nbSelected() != 1. " + patients[p].getName() + " & " + visit + " => " +  data.nbSelected());
						}
						catch (IllegalStateException | NullPointerException e) {
							log.addNewException(e);
							log.addComment("Patient: '" + patients[p].getName() + "', Visit: '" + visits[v].getName() + "'\n\n");
							continue;
						}
						
						int row = data.FirstSelected();
						int nbslice = data.getValueInt(row, colslices);
						int nbtp = data.getValueInt(row, coltp);
						
						
						// Four folder names are tried in turn. listFiles returns null for a folder
						// that does not exist, and that null is what moves the lookup on to the
						// next name.
						File[] images = (new File(visits[v].getAbsolutePath()+"/dce_concat/")).listFiles(fffiles);
						if (images == null) images = (new File(visits[v].getAbsolutePath()+"/DCE_concat/")).listFiles(fffiles);
						if (images == null) images = (new File(visits[v].getAbsolutePath()+"/DCE_concatenated/")).listFiles(fffiles);
						if (images == null) images = (new File(visits[v].getAbsolutePath()+"/"+patients[p].getName()+visits[v].getName()+"_concatenated/")).listFiles(fffiles);
						// The file count must equal slices times timepoints, for example 720 files
						// for 60 slices by 12 timepoints. When no folder exists, images is still
						// null, and the NullPointerException from .length is logged like a count
						// mismatch.
						try {
							if (images.length != nbslice*nbtp) throw new IllegalStateException("images.length != nbslice*nbtp => " + images.length + " " + nbslice + " " + nbtp);
						}
						catch (IllegalStateException | NullPointerException e) {
							log.addNewException(e);
							log.addComment("Patient: '" + patients[p].getName() + "', Visit: '" + visits[v].getName() + "'\n\n");
							continue;
						}

										
						// Sorting by path fixes the read order below: the first nbslice files form
						// timepoint 0, the next nbslice form timepoint 1, and so on. File names
						// must therefore sort in timepoint-then-slice order.
						Arrays.sort(images);

						
						// Only the first file sets the expected type and size; later files are
						// checked for size but not for type.
						BufferedImage image = ImageIO.ReadWithImageJ(images[0].getAbsolutePath());
						if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) throw new IllegalStateException("image.getType() != BufferedImage.TYPE_BYTE_GRAY");
						int width = image.getWidth();
						int height = image.getHeight();
						image = null;
						
						
						// One single-channel 8-bit volume of nbslice slices is reused for every
						// timepoint, and each pass overwrites all of its slices before it is
						// written.
						DV dv = new DV(width, height, nbslice, 1, DV.TYPE_BYTE_GRAY);
						IntGenerator igtp = new IntGenerator(0,nbtp+1);
						
						int pos = 0;
						for (int t=0; t<nbtp; t++) {
							for (int s=0; s<nbslice; s++) {
								image = ImageIO.ReadWithImageJ(images[pos].getAbsolutePath());
								if (image.getWidth() != width || image.getHeight() != height)
									throw new IllegalStateException(" image.getWidth() != width || image.getHeight() != height");
								DvConverter.BufferedImageToDV(image, 0, 0, width, height, dv, 0, 0, s);
								image = null;
								pos++;
							}
							
							
							// Each timepoint gets one TP folder name from igtp, and that stack is
							// written to every matching result folder, for example to both S05 and
							// S05_L1.
							String TP = "TP" + igtp.Next();
							for (int d=0; d<dirs.size(); d++) {
								File dirout = new File(dirs.get(d) + "/V" + (v+1) + "/T1/" + TP);
								if (!dirout.exists()) dirout.mkdirs();
								
								DvIO.WriteStack(dv, dirout.getAbsolutePath()+"/", TP, "png");
								
								dirout = null;
							}
							
							TP = null;
						}
						dv.Kill();
						dv = null;

						igtp = null;
						Arrays.fill(images, null);
						images = null;
						
						System.gc();
						
						System.out.println("Visit '" + visits[v].getName() + "' done.\n");
					}
					dirs.clear();
					dirs = null;
				
					Arrays.fill(visits, null);
					visits = null;
				
					System.out.println("Patient '" + patients[p].getName() + "' done.\n\n\n\n\n");
				}
			}
		}
		Arrays.fill(patients, null);
		patients = null;
	}
	
	
	
	/**
	 * Lists entries of resdir whose name equals the patient (ignoring case) or contains
	 * patient+"_L". For "S05", both "S05" and "S05_L2" match but "S050" does not. Hidden entries
	 * and DS_Store files are excluded, plain files are not. Throws IOException when resdir is
	 * missing; an empty list means the patient has no target.
	 */
	private List<String> FindDirectories(String resdir, String patient) throws IOException {
		List<String> list = new ArrayList<String>(2);
		
		File resfile = new File(resdir);
		if (!resfile.exists()) throw new IOException("The result directory does not exist.");
		
		File[] dirs = resfile.listFiles((dir, name) -> {return name.charAt(0) != '.' && !name.contains("DS_Store") && (name.equalsIgnoreCase(patient) || name.contains(patient + "_L"));});
		for (int i=0; i<dirs.length; i++) list.add(dirs[i].getAbsolutePath());
		
		return list;
	}
	
	
	
	/**
	 * Removes the T1 folder of every visit of every 'S' patient, whatever the visit count, which
	 * clears the input that ExtractFromT1 reads. Visits without a T1 folder are left unchanged.
	 */
	public void DeleteT1(String T1dir) throws IOException {
		File T1file = new File(T1dir);
		if (!T1file.exists()) throw new IllegalArgumentException("!T1file.exists()");
		if (!T1file.isDirectory()) throw new IllegalArgumentException("!T1file.isDirectory()");

		
		File[] patients = T1file.listFiles(ffpatients);
		Arrays.sort(patients);
		
		for (int p=0; p<patients.length; p++) {
			File[] visits = patients[p].listFiles(ffvisits);
			Arrays.sort(visits);
			
			for (int v=0; v<visits.length; v++) {

								
				File t1 = new File(visits[v].getAbsolutePath()+"/T1");
				if (t1.exists()) FilesFolders.Delete(t1);
				t1 = null;

			}
			
			Arrays.fill(visits, null);
			visits = null;
		}
		Arrays.fill(patients, null);
		patients = null;
	}
	
	

	/**
	 * Removes, in each visit, the raw map folders (AUC, IE, PIE, SER, SlopeIn) and their
	 * underscore-prefixed 8-bit counterparts that ExtractFromT1 writes, so extraction can be rerun
	 * from scratch. Absent folders are ignored.
	 */
	public void DeleteExtractions(String directory) throws IOException {
		
		File file = new File(directory);
		if (!file.exists()) throw new IllegalArgumentException("!file.exists()");
		if (!file.isDirectory()) throw new IllegalArgumentException("!file.isDirectory()");

		File[] patients = file.listFiles(ffpatients);
		Arrays.sort(patients);
		
		for (int p=0; p<patients.length; p++) {
			File[] visits = patients[p].listFiles(ffvisits);
			Arrays.sort(visits);
			
			for (int v=0; v<visits.length; v++) {

				
				File auc = new File(visits[v].getAbsolutePath()+"/_AUC");
				if (auc.exists()) FilesFolders.Delete(auc);
				auc = null;
				auc = new File(visits[v].getAbsolutePath()+"/AUC");
				if (auc.exists()) FilesFolders.Delete(auc);
				auc = null;

				
				File ie = new File(visits[v].getAbsolutePath()+"/_IE");
				if (ie.exists()) FilesFolders.Delete(ie);
				ie = null;
				ie = new File(visits[v].getAbsolutePath()+"/IE");
				if (ie.exists()) FilesFolders.Delete(ie);
				ie = null;
				
				
				File pie = new File(visits[v].getAbsolutePath()+"/_PIE");
				if (pie.exists()) FilesFolders.Delete(pie);
				pie = null;
				pie = new File(visits[v].getAbsolutePath()+"/PIE");
				if (pie.exists()) FilesFolders.Delete(pie);
				pie = null;

				
				File ser = new File(visits[v].getAbsolutePath()+"/_SER");
				if (ser.exists()) FilesFolders.Delete(ser);
				ser = null;
				ser = new File(visits[v].getAbsolutePath()+"/SER");
				if (ser.exists()) FilesFolders.Delete(ser);
				ser = null;

				
				File slope = new File(visits[v].getAbsolutePath()+"/_SlopeIn");
				if (slope.exists()) FilesFolders.Delete(slope);
				slope = null;
				slope = new File(visits[v].getAbsolutePath()+"/SlopeIn");
				if (slope.exists()) FilesFolders.Delete(slope);
				slope = null;
				
			}
			
			Arrays.fill(visits, null);
			visits = null;
		}
		Arrays.fill(patients, null);
		patients = null;
	}
	
	
	
	/**
	 * For each visit and map, renames the first image ("_000_") with the number of images of the map.
	 * 
	 * @param dir
	 * @param maps
	 * @throws IOException
	 */
	public void DeleteImages000andAddLasts(String dir, List<String> maps) throws IOException {
		
		// Each map folder must hold at least one PNG, otherwise images[0] throws. After sorting,
		// only the first file is renamed: its "_000_" becomes the zero-padded file count, so 45
		// PNGs turn "IE_000_a.png" into "IE_045_a.png". A first name without "_000_" is renamed to
		// itself.
		File file = new File(dir);
		if (!file.exists()) throw new IllegalArgumentException("!file.exists()");
		if (!file.isDirectory()) throw new IllegalArgumentException("!file.isDirectory()");

		File[] patients = file.listFiles(ffpatients);
		Arrays.sort(patients);
		
		for (int p=0; p<patients.length; p++) {
			File[] visits = patients[p].listFiles(ffvisits);
			Arrays.sort(visits);
			
			for (int v=0; v<visits.length; v++) {
				Iterator<String> iter = maps.iterator();
				while (iter.hasNext()) {
					File[] images = (new File(visits[v]+"/"+iter.next()+"/")).listFiles(FileNameFilters.ImagesPNG);
					Arrays.sort(images);
					images[0].renameTo(new File(images[0].getParent()+"/"+images[0].getName().replace("_000_", "_"+NewNum(images.length)+"_")));
					images = null;
				}
				iter = null;
			}
			Arrays.fill(visits, null);
			visits = null;
		}
	}
	
	
	
	/**
	 * S0 averages timepoints from BaseLineStart up to but not including BaseLineEnd, which means
	 * Tp0 and Tp1.
	 */
	private final int BaseLineStart = 0;
	private final int BaseLineEnd = 2;
	private final int BaseLineGap = +2;
	/**
	 * Smax looks at timepoints MaxLineStart to MaxLineEnd-1, which is Tp6 to Tp10, five values.
	 * MaxLineEnd is also the number of leading timepoints ExtractFromT1 loads.
	 */
	private final int MaxLineStart = 6;
	private final int MaxLineEnd = 11;
	private final int MaxLineGap = +5;
	/**
	 * This timepoint is reported as the peak when Tp6 to Tp10 never decrease; it is values[2] of
	 * ComputeSMax's window.
	 */
	private final int MaxLineMed = 8;
	/**
	 * Peak timepoint of the voxel last handled by ComputeSMax, which sets it to MaxLineMed or to
	 * MaxLineStart plus the window index of the maximum. Compute reads it for SlopeIn on the same
	 * voxel.
	 */
	private int maxindex = 0;
	/**
	 * Timepoint taken as contrast arrival; SlopeIn divides by the time from it to the peak.
	 */
	private final int injection = 2;
	
	
	
	/**
	 * Extracts the IE, SER, PIE, SlopeIn and AUC maps from the T1 timepoints of each visit.
	 * The raw maps are saved as TIFF in the subdirectories "IE", "SER", "PIE", "SlopeIn" and "AUC" of each visit,
	 * the maps rescaled to [0, 255] are saved as PNG in "_IE", "_SER", "_PIE", "_SlopeIn" and "_AUC".
	 * 
	 * S0 = Mean(Tp0, Tp1)
	 * Smax = Tp8 if Tp6..Tp10 never decrease, Max(Tp6, ..., Tp10) otherwise
	 * Slast = Mean of the last timepoints
	 * 
	 * IE = |Smax-S0|/S0 (Smax if S0 = 0)
	 * PIE = (Slast-Smax)/Smax (-Slast if Smax = 0)
	 * SER = (Smax-S0)/(Slast-S0) (0 if Smax <= S0 or Slast <= S0)
	 * SlopeIn = Smax/((index of Smax - injection)*temporal)
	 * AUC = Mean of max(Tpi-S0, 0) for i in [2, 6]
	 * 
	 * @param directory
	 * @param data
	 * @throws IOException
	 */
	public void ExtractFromT1(String directory, FichierTabule data) throws IOException {
		
		// Each visit needs a T1 folder with at least 11 TP folders and one or two table rows. A
		// missing T1 folder is counted and skipped, while a bad row count throws and ends the run.
		// Each map is written first as raw float TIFF and then rescaled in place to 8-bit PNG, so
		// the TIFF write must come before the rescale overwrites the float buffer.
		File dirfile = new File(directory);
		if (!dirfile.exists()) throw new IllegalArgumentException("!dirfile.exists()");
		if (!dirfile.isDirectory()) throw new IllegalArgumentException("!dirfile.isDirectory()");
		
		int colpatients = data.ColumnNumber("Subject#");
		int colvisits = data.ColumnNumber("Visit#");
		int coltemporal = data.ColumnNumber("Temporal(s)");

		int error = 0;
		boolean work = true;
		
		// One DynamicExpansion instance rescales four of the float maps, each with its own range
		// arguments.
		DynamicExpansion dynexp = new DynamicExpansion();
		
		File[] patients = dirfile.listFiles(ffpatients);
		Arrays.sort(patients);
		for (int p=0; p<patients.length; p++) {
			System.out.println("Patient: '" + patients[p].getName() + "'");
			File[] visits = patients[p].listFiles(ffvisits);
			Arrays.sort(visits);
			for (int v=0; v<visits.length; v++) {

				if (!work) {
					if (patients[p].getName().contains("BC17")) work = true;
					else continue;
				}
				
				System.out.println("Visit: '" + visits[v].getName() + "'");
				File t1 = new File(visits[v].getAbsolutePath()+"/T1/");
				if (!t1.exists()) {
					System.out.flush();
					System.err.println("T1 directory not found: " + t1.getAbsolutePath());
					System.err.flush();
					++error;
					continue;
				}


				// Patient rows are looked up by the full folder name and, failing that, by the
				// part before the first '_', so "BC05_L1" falls back to "BC05". A name without '_'
				// then makes substring(0, -1) throw. Visit rows are matched on the whole visit
				// folder name.
				data.ClearAll();
				data.SelectWhere(colpatients, FichierTabule.Equal, patients[p].getName());
				if (data.nbSelected() == 0) data.SelectWhere(colpatients, FichierTabule.Equal, patients[p].getName().substring(0, patients[p].getName().indexOf('_')));
				data.SelectFromSelectionWhere(colvisits, FichierTabule.Equal, visits[v].getName());
				// One or two matching rows are accepted and the first is used; none or more than
				// two throw.
				if (data.nbSelected() == 0 || 2 < data.nbSelected()) throw new IllegalStateException("data.nbSelected() = " + data.nbSelected() + ", " + patients[p].getName() + " & " + visits[v].getName() + " => " +  data.nbSelected());

				int row = data.FirstSelected();
				System.out.println("row= " + row + ", col = " + coltemporal + ", nbsel = " + data.nbSelected());
				// The spacing is read through getValueInt and widened to double; only SlopeIn uses
				// it.
				double temporal = data.getValueInt(row, coltemporal);

				File[] tps = t1.listFiles(fftp);
				// Sorting puts the TP folders in name order, and the index-based reads below rely
				// on that order.
				Arrays.sort(tps);
				DV[] dvs = new DV[tps.length];
				
				// Only timepoints 0..10 and the last two are read; the ones between stay null and
				// are skipped when killed below. There must be at least 11 TP directories,
				// otherwise this fails. These indices follow the TP directory names, which
				// ProcessT1 zero-pads so that they sort in timepoint order.
				for (int t=0; t<MaxLineEnd; t++) dvs[t] = DvIO.ReadFromStack(tps[t].getAbsolutePath(), FileNameFilters.ImagesPNG);
				dvs[tps.length-2] = DvIO.ReadFromStack(tps[tps.length-2].getAbsolutePath(), FileNameFilters.ImagesPNG);
				dvs[tps.length-1] = DvIO.ReadFromStack(tps[tps.length-1].getAbsolutePath(), FileNameFilters.ImagesPNG);
				
				// Float maps, and an 8-bit DV for the PNG outputs.
				DV ie = DvNew.Same(dvs[0], DV.TYPE_FLOAT_GRAY);
				DV ser = DvNew.Same(ie);
				DV pie = DvNew.Same(ie);
				DV slope = DvNew.Same(ie);
				DV auc = DvNew.Same(ie);
				// This one 8-bit volume receives each rescaled map in turn and is written after
				// every conversion, so it needs no clearing between maps.
				DV dv = DvNew.Same(ie, DV.TYPE_BYTE_GRAY);


				
				Compute(dvs, temporal, ie, ser, pie, slope, auc);
				
				
				
				File iefile = new File(visits[v].getAbsolutePath()+"/IE/");
				if (!iefile.exists()) iefile.mkdirs();
				DvIO.WriteStack(ie, iefile.getAbsolutePath()+"/", "IE", "TIFF");
				iefile = null;
				
				iefile = new File(visits[v].getAbsolutePath()+"/_IE/");
				if (!iefile.exists()) iefile.mkdirs();
				// The two range arguments before 0 and 255 differ per map: 0 to 5 here, 0 to 7.5
				// for SER, -1 to 2 for PIE and 0 to 4 for SlopeIn.
				dynexp.Filter(ie.getDataBufferFloat(0), ie.getDataBufferFloat(0), 0, 5, 0, 255);
				ArrayComparator.Compare(ie.getDataBufferFloat(0), "<=", 255f, ie.getDataBufferFloat(0), 255f, ie.getDataBufferFloat(0));
				ArrayConverter.FloatToByte(ie.getDataBufferFloat(0), dv.getDataBufferByte(0));
				DvIO.WriteStack(dv, iefile.getAbsolutePath()+"/", "IE", "PNG");
				iefile = null;
				ie.Kill();
				
				
				
				
				File serfile = new File(visits[v].getAbsolutePath()+"/SER/");
				if (!serfile.exists()) serfile.mkdirs();
				DvIO.WriteStack(ser, serfile.getAbsolutePath()+"/", "SER", "TIFF");
				serfile = null;
				
				serfile = new File(visits[v].getAbsolutePath()+"/_SER/");
				if (!serfile.exists()) serfile.mkdirs();
				dynexp.Filter(ser.getDataBufferFloat(0), ser.getDataBufferFloat(0), 0, 7.5f, 0, 255);
				ArrayComparator.Compare(ser.getDataBufferFloat(0), "<=", 255f, ser.getDataBufferFloat(0), 255f, ser.getDataBufferFloat(0));
				ArrayConverter.FloatToByte(ser.getDataBufferFloat(0), dv.getDataBufferByte(0));
				DvIO.WriteStack(dv, serfile.getAbsolutePath()+"/", "SER", "PNG");
				serfile = null;
				ser.Kill();
				
				
				
				
				File piefile = new File(visits[v].getAbsolutePath()+"/PIE/");
				if (!piefile.exists()) piefile.mkdirs();
				DvIO.WriteStack(pie, piefile.getAbsolutePath()+"/", "PIE", "TIFF");
				piefile = null;
				
				piefile = new File(visits[v].getAbsolutePath()+"/_PIE/");
				if (!piefile.exists()) piefile.mkdirs();
				dynexp.Filter(pie.getDataBufferFloat(0), pie.getDataBufferFloat(0), -1, 2, 0, 255);
				ArrayComparator.Compare(pie.getDataBufferFloat(0), "<=", 255f, pie.getDataBufferFloat(0), 255f, pie.getDataBufferFloat(0));
				ArrayConverter.FloatToByte(pie.getDataBufferFloat(0), dv.getDataBufferByte(0));
				DvIO.WriteStack(dv, piefile.getAbsolutePath()+"/", "PIE", "PNG");
				piefile = null;
				pie.Kill();



				
				File slopefile = new File(visits[v].getAbsolutePath()+"/SlopeIn/");
				if (!slopefile.exists()) slopefile.mkdirs();
				DvIO.WriteStack(slope, slopefile.getAbsolutePath()+"/", "SlopeIn", "TIFF");
				slopefile = null;
				
				slopefile = new File(visits[v].getAbsolutePath()+"/_SlopeIn/");
				if (!slopefile.exists()) slopefile.mkdirs();
				dynexp.Filter(slope.getDataBufferFloat(0), slope.getDataBufferFloat(0), 0f, 4f, 0, 255);
				ArrayComparator.Compare(slope.getDataBufferFloat(0), "<=", 255f, slope.getDataBufferFloat(0), 255f, slope.getDataBufferFloat(0));
				ArrayConverter.FloatToByte(slope.getDataBufferFloat(0), dv.getDataBufferByte(0));
				DvIO.WriteStack(dv, slopefile.getAbsolutePath()+"/", "SlopeIn", "PNG");
				slopefile = null;
				slope.Kill();



				File aucfile = new File(visits[v].getAbsolutePath()+"/AUC/");
				if (!aucfile.exists()) aucfile.mkdirs();
				DvIO.WriteStack(auc, aucfile.getAbsolutePath()+"/", "AUC", "TIFF");
				aucfile = null;
				
				aucfile = new File(visits[v].getAbsolutePath()+"/_AUC/");
				if (!aucfile.exists()) aucfile.mkdirs();
				// AUC skips DynamicExpansion and is scaled linearly by 2.55, so an AUC of 40
				// becomes 102 and 100 becomes 255.
				ArrayArithmetic.Multiply(auc.getDataBufferFloat(0), 255f/100, auc.getDataBufferFloat(0));
				ArrayComparator.Compare(auc.getDataBufferFloat(0), "<=", 255f, auc.getDataBufferFloat(0), 255f, auc.getDataBufferFloat(0));
				ArrayConverter.FloatToByte(auc.getDataBufferFloat(0), dv.getDataBufferByte(0));
				DvIO.WriteStack(dv, aucfile.getAbsolutePath()+"/", "AUC", "PNG");
				aucfile = null;
				auc.Kill();

				
				
				
				// Only non-null entries are killed, since the timepoints between Tp10 and the last
				// two were never loaded.
				for (int t=0; t<tps.length; t++) {
					if (dvs[t] != null) dvs[t].Kill();
					dvs[t] = null;
				}
				Arrays.fill(tps, null);
				tps = null;
				
				t1 = null;
				auc = null;
				slope = null;
				pie = null;
				ser = null;
				ie = null;
				
				System.gc();
				System.out.println("Visit '" + visits[v].getName() + "' done.\n");
			}
			
			Arrays.fill(visits, null);
			visits = null;
			
			System.out.println("Patient '" + patients[p].getName() + "' done.\n\n\n\n\n");
		}
		
		Arrays.fill(patients, null);
		patients = null;
		System.out.flush();
		// The error count covers only visits without a T1 folder.
		System.err.println("Process over with " + error + " error" + (1<error ? "s" : "") + ".");
		System.err.flush();
	}
	
	
	
	/**
	 * Walks every voxel with one running index pos, x fastest, then y, then z, and writes each
	 * result at that same index. Example with temporal 10: Tp0 and Tp1 of 100 and 110 give S0 105;
	 * rising Tp6 to Tp10 of 150 to 190 give Smax 170 at Tp8; the last two of 160 and 150 give
	 * Slast 155. Then IE is 65/105 ≈ 0.62, SER is 65/50 = 1.3, PIE is -15/170 ≈ -0.088 and SlopeIn
	 * is 170/((8-2)*10) ≈ 2.83.
	 */
	private void Compute(DV[] dvs, double temporal, DV ie, DV ser, DV pie, DV slope, DV auc) {
		int sizex = dvs[0].SizeX;
		int sizey = dvs[0].SizeY;
		int sizez = dvs[0].SizeZ;

		float[] fbie = ie.getDataBufferFloat(0);
		float[] fbser = ser.getDataBufferFloat(0);
		float[] fbpie = pie.getDataBufferFloat(0);
		float[] fbslope = slope.getDataBufferFloat(0);
		float[] fbauc = auc.getDataBufferFloat(0);
		
		int pos = 0;
		for (int z=0; z<sizez; z++) {
			for (int y=0; y<sizey; y++) {
				for (int x=0; x<sizex; x++) {
					// ComputeSMax has to run before the SlopeIn line, because it sets maxindex as
					// a side effect.
					double s0 = ComputeS0(dvs, pos);
					double sm = ComputeSMax(dvs, pos);
					double sl = ComputeSLast(dvs, pos);
					
					// When S0 is 0 the ratio is replaced by Smax itself, and SER is 0 unless both
					// Smax and Slast exceed S0; both rules keep these divisions away from a zero
					// divisor.
					fbie[pos] = (float) (s0 == 0 ? sm : (Math.abs(sm-s0))/s0);
					fbser[pos] = sm-s0<=0 || sl-s0<=0 ? 0 : (float) ((sm-s0)/(sl-s0));
					fbpie[pos] = (float)(sm==0 ? -(sl) : (sl-sm)/sm);
					// With maxindex between Tp6 and Tp10 the divisor is 4 to 8 times temporal. A
					// temporal of 0 makes the double division give infinity, or NaN when Smax is
					// 0.
					fbslope[pos] = (float)(sm/((maxindex-injection)*temporal));
					
					// Mean enhancement above S0 over Tp2 to Tp6.
					float sum = 0;
					// & 0XFF reads each byte as unsigned 0 to 255, and negative differences count
					// as 0. For example, Tp2 to Tp6 of 105, 120, 140, 160 and 180 with S0 105 give
					// (0+15+35+55+75)/5 = 36.
					for (int i=2; i<=6; i++) sum += Math.max((dvs[i].getVoxelByte(0, pos)&0XFF) - s0, 0);
					fbauc[pos] = sum/5f;
					
					++pos;
				}
			}
		}

		fbauc = null;
		fbslope = null;
		fbpie = null;
		fbser = null;
		fbie = null;
	}
	
	
	
	/**
	 * Averages Tp0 and Tp1 at pos as unsigned bytes, so 100 and 111 give 105.5.
	 */
	private double ComputeS0(DV[] dvs, int pos) {
		int sum = 0;
		for (int i=BaseLineStart; i<BaseLineEnd; i++) sum += (dvs[i].getVoxelByte(0, pos) & 0XFF);
		return sum / (double)(BaseLineEnd-BaseLineStart);
	}
	
	
	
	/**
	 * Reads Tp6 to Tp10 at pos. If the five values never decrease (ties allowed), it returns the
	 * middle one, Tp8, not the largest: 150, 160, 170, 180, 190 give 170. Otherwise it returns the
	 * maximum: 150, 190, 170, 180, 160 give 190 at Tp7. Either way it stores the chosen timepoint
	 * in maxindex.
	 */
	private double ComputeSMax(DV[] dvs, int pos) {
		
		int[] values = new int[MaxLineEnd-MaxLineStart];
		for (int i=0; i<values.length; i++) values[i] = dvs[MaxLineStart+i].getVoxelByte(0, pos) & 0XFF;

		boolean steady = true;
		for (int i=1; steady && i<values.length; i++) {
			if (values[i-1] > values[i]) steady = false;
		}
		
		if (steady) {
			maxindex = MaxLineMed;
			return values[2];
		}

		int max = AF.Maximum(values);
		maxindex = MaxLineStart + AF.MaximumIndex();
		return max;
	}
	
	
	/**
	 * Averages the last two loaded timepoints, whatever their count; with 16 TP folders these are
	 * Tp14 and Tp15, and with 11 they are Tp9 and Tp10.
	 */
	private double ComputeSLast(DV[] dvs, int pos) {
		int sum = (dvs[dvs.length-2].getVoxelByte(0, pos)&0XFF) + (dvs[dvs.length-1].getVoxelByte(0, pos)&0XFF);
		return (sum) / 2.0;
	}




	/**
	 * (mask != 0) on Semi-quantitative maps saved in ./Result.
	 * 
	 * @param dirpath
	 * @param maskspath
	 * @throws IOException
	 */
	public void MaskSemiQuantitative(String dirpath, String maskspath) throws IOException {
		// For each visit, applies the mask stack from maskspath/patient/visit/_chiFXL3 to each
		// underscore map folder through DvComparator with the "!=" 0 test. The result is written
		// under ./Result/patient/visit/<map folder>, with a file prefix that drops the underscore,
		// so "_SER" gives "SER". A failure on one map prints its path and the mask and map sizes.
		boolean work = true;
		File[] patients = (new File(dirpath)).listFiles(ffpatients);
		Arrays.sort(patients);
		for (int p=0; p<patients.length; p++) {

			
			System.out.println("Patient: '" + patients[p].getName() + "'");
			File[] visits = patients[p].listFiles(ffvisits);
			Arrays.sort(visits);
			for (int v=0; v<visits.length; v++) {
				
				if (!work) {
					if (patients[p].getName().contains("BC17")) work = true;
					else continue;
				}
				
				System.out.println("Visit: '" + visits[v].getName() + "'");
				
				
				// The mask is read once per visit and shared by all of that visit's maps.
				DV mask = DvIO.ReadFromStack(maskspath+"/"+patients[p].getName()+"/"+visits[v].getName()+"/_chiFXL3/", FileNameFilters.ImagesPNGorTIF);
				DV dv = null;
				
				
				File[] maps = visits[v].listFiles(ffsq);
				Arrays.sort(maps);
				System.out.println(maps.length);
				for (int m=0; m<maps.length; m++) {
					try {
					dv = DvIO.ReadFromStack(maps[m].getAbsolutePath(), FileNameFilters.ImagesPNGorTIF);
					
					DvComparator.Compare(mask, "!=", 0, dv, 0, dv);
					
					File res = new File("./Result/"+patients[p].getName()+"/"+visits[v].getName()+"/"+maps[m].getName());
					res.mkdirs();
					DvIO.WriteStack(dv, res.getAbsolutePath(), maps[m].getName().substring(1), "PNG");
					dv.Kill();
					}
					catch (Exception E) {
						System.err.println(patients[p].getName()+"/"+visits[v].getName()+"/"+maps[m].getName());
						System.err.println(mask.SizeX + " x " + mask.SizeY + " x " + mask.SizeZ + " => " + dv.SizeX + " x " + dv.SizeY + " x " + dv.SizeZ);
					}
				}
				Arrays.fill(maps, null);
				maps = null;

				mask.Kill();
			}

			Arrays.fill(visits, null);
			visits = null;
			
			System.out.println("Patient '" + patients[p].getName() + "' done.\n\n\n\n\n");
		}
		Arrays.fill(patients, null);
		patients = null;
	}



	/**
	 * For each visit and map, writes black 320x320 images for the slices missing before the first image
	 * and after the last one (up to the number of slices of the data), and renames the images numbered
	 * below 100 with a 3-digit number.
	 * 
	 * @param directory
	 * @param maps
	 * @param data
	 * @throws IOException
	 */
	public void AddMissingImages(String directory, List<String> maps, FichierTabule data) throws IOException {
		// Each map folder must hold at least one PNG named prefix_number_suffix, and the first and
		// last names after sorting give the first and last slice numbers. Example with 3-digit
		// names from 005 to 038 and 40 slices in the table: 001 to 004 and 039 to 040 are written
		// as black images, so the folder then covers 1 to nbslice. Names numbered below 100 are
		// renamed to three digits, which leaves already padded names unchanged.
		File dirfile = new File(directory);
		if (!dirfile.exists()) throw new IllegalArgumentException("!dirfile.exists()");
		if (!dirfile.isDirectory()) throw new IllegalArgumentException("!dirfile.isDirectory()");
		
		int colpatients = data.ColumnNumber("Subject#");
		int colvisits = data.ColumnNumber("Visit#");
		int colslices = data.ColumnNumber("Slice");
		
		// A new TYPE_BYTE_GRAY image starts with every pixel at 0, so it serves as the black
		// filler for each missing slice, always 320 by 320.
		BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_BYTE_GRAY);
		
		File[] patients = dirfile.listFiles(ffpatients);
		Arrays.sort(patients);
		for (int p=0; p<patients.length; p++) {
			File[] visits = patients[p].listFiles(ffvisits);
			// Patients without exactly two visit folders are skipped.
			if (visits.length == 2) {
				Arrays.sort(visits);
				for (int v=0; v<visits.length; v++) {

					data.ClearAll();
					data.SelectWhere(colpatients, FichierTabule.Equal, patients[p].getName());
					// Same row lookup and '_' fallback as ExtractFromT1.
					if (data.nbSelected() == 0) data.SelectWhere(colpatients, FichierTabule.Equal, patients[p].getName().substring(0, patients[p].getName().indexOf('_')));
					data.SelectFromSelectionWhere(colvisits, FichierTabule.Equal, visits[v].getName());
					if (data.nbSelected() == 0 || 2 < data.nbSelected()) throw new IllegalStateException("data.nbSelected() = " + data.nbSelected() + ", " + patients[p].getName() + " & " + visits[v].getName() + " => " +  data.nbSelected());

					int row = data.FirstSelected();
					int nbslice = data.getValueInt(row, colslices);

					Iterator<String> iter = maps.iterator();
					while (iter.hasNext()) {

						String map = iter.next();
						File filemap = new File(visits[v].getAbsolutePath()+"/"+map+"/");
						
						File[] images = filemap.listFiles(FileNameFilters.ImagesPNG);
						Arrays.sort(images);
						int imstart = Integer.valueOf(FindNumber(images[0].getName()));
						int imend = Integer.valueOf(FindNumber(images[images.length-1].getName()));
						
						String prefix = Prefix(images[0].getName());
						String suffix = Suffix(images[0].getName());

						// Filler names reuse the first file's prefix and suffix, so "IE_" and
						// "_x.png" give "IE_003_x.png".
						for (int i=1; i<imstart; i++) ImageIO.Write(image, filemap.getAbsolutePath()+"/"+prefix+NewNum(i)+suffix, ImageIO.PNG);
						
						for (int i=0; i<images.length; i++) {
							String num = FindNumber(images[i].getName());
							// The number is replaced together with its surrounding underscores, so
							// "_7_" becomes "_007_" without touching other digits in the name.
							if (Integer.valueOf(num) < 100) images[i].renameTo(new File(images[i].getParentFile().getAbsolutePath()+"/"+images[i].getName().replace("_"+num+"_", "_"+NewNum(num)+"_")));
							num = null;
						}

						// Fillers after the last image run up to nbslice inclusive, since slice
						// numbers start at 1.
						for (int i=imend+1; i<=nbslice; i++) ImageIO.Write(image, filemap.getAbsolutePath()+"/"+prefix+NewNum(i)+suffix, ImageIO.PNG);

						suffix = null;
						prefix = null;
						Arrays.fill(images, null);
						images = null;
						filemap = null;
						map = null;
					}
					iter = null;
				}
				
				Arrays.fill(visits, null);
				visits = null;
			}
		}
		Arrays.fill(patients, null);
		patients = null;
		dirfile = null;
	}
	
	
	
	/**
	 * Returns the text between the first and second underscore, so "IE_012_x.png" gives "012". The
	 * result is at least one character long, and a name with fewer than two underscores throws
	 * StringIndexOutOfBoundsException.
	 */
	private String FindNumber(String string) {
		int start = 0;
		while (string.charAt(start) != '_') ++start;
		++start;
		int end = start+1;
		while (string.charAt(end) != '_') ++end;
		return string.substring(start, end);
	}
	
	
	
	/**
	 * Returns the name up to and including the first underscore, so "IE_012_x.png" gives "IE_"; a
	 * name without an underscore throws.
	 */
	private String Prefix(String string) {
		int pos = 0;
		while (string.charAt(pos) != '_') ++pos;
		return string.substring(0, pos+1);
	}
	
	
	
	/**
	 * Returns the name from the last underscore to the end, so "IE_012_x.png" gives "_x.png"; a
	 * name without an underscore throws.
	 */
	private String Suffix(String string) {
		int pos = string.length()-1;
		while (string.charAt(pos) != '_') --pos;
		return string.substring(pos, string.length());
	}
	
	
	
	/**
	 * The number is parsed first, so "7" and "07" both give "007".
	 */
	private String NewNum(String number) {
		return NewNum(Integer.valueOf(number));
	}
	
	
	
	/**
	 * Zero-pads to at least three digits: 7 gives "007", 42 gives "042", and 123 or more is left
	 * as it is.
	 */
	private String NewNum(int number) {
		if (number < 10) return "00"+number;
		else if (number < 100) return "0"+number;
		else return String.valueOf(number);
	}




	/**
	 * Blank voxels added on each side of the dim cube, so every written volume measures dim+4
	 * along each axis.
	 */
	private final int margin = 2;
	
	/**
	 * Crops each map to the bounding box of its mask, scales it to dim^3 and writes it,
	 * with a margin on each side, into destdir/map/visit/patient.
	 * 
	 * @param srcdir
	 * @param maskdir
	 * @param dim
	 * @param destdir
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void FromImagesToTrainingSet(String srcdir, String maskdir, int dim, String destdir) throws FileNotFoundException, IOException {
		// Only directories whose name contains "BC" are used, and every visit found is processed.
		// For each visit, the mask under maskdir/patient/visit/_chiFXL gives one bounding box that
		// is used for all of that visit's map folders; a black mask is logged and the visit
		// skipped. Volumes go to destdir/map/visit/patient with file prefix "Slide", the layout
		// ExtractTestSetFromTrainingSet walks.
		DV dvdim = new DV(dim, dim, dim, 1, DV.TYPE_BYTE_GRAY);
		// dvdim and dvres are allocated once and reused for every map of every patient, so each
		// output overwrites the one before it.
		DV dvres = new DV(dim+margin+margin, dim+margin+margin, dim+margin+margin, 1, DV.TYPE_BYTE_GRAY);
		
		
		LogFile log = new LogFile();
		log.StartNewLog(this, "./");
		
		File[] srcpatient = (new File(srcdir)).listFiles();
		for (int p=0; p<srcpatient.length; p++) {
			if (srcpatient[p].isDirectory() && srcpatient[p].getName().contains("BC")) {
				String patientname = srcpatient[p].getName();

				File[] srcvisits = new File(srcpatient[p].getAbsolutePath()).listFiles(ffvisits);
				for (int v=0; v<srcvisits.length; v++) {
					String visit = srcvisits[v].getName();
					
					File[] maps = new File(srcvisits[v].getAbsolutePath()).listFiles(FileFilters.Directories);

					
					DV mask = DvIO.ReadFromStack(maskdir+"/"+patientname+"/"+visit+"/_chiFXL/", FileNameFilters.ImagesPNG);					
					if (DvTools.isBlack(mask)) {
						log.addComment("Empty mask: " + patientname + " / " + visit);
						continue;
					}
					
					
					// Bounding box
					BasicMeasures3D measures = new BasicMeasures3D();
					measures.Compute(mask, true);
					Point min = measures.BoundingBox.getMin();
					Point max = measures.BoundingBox.getMax();

					// Extents are max minus min, so the crop adds 1 for inclusive bounds: x from
					// 10 to 30 gives a width of 21 starting at 10.
					int sx = (int)(max.getX() - min.getX());
					int sy = (int)(max.getY() - min.getY());
					int sz = (int)(max.getZ() - min.getZ());
					measures = null;
					
					for (int m=0; m<maps.length; m++) {
						String map = maps[m].getName();
						
						// Graymap.
						DV dv = DvIO.ReadFromStack(maps[m].getAbsolutePath(), FileNameFilters.ImagesPNG);
						
						// Resizing
						DV dvcrop = DvNew.Crop(dv, (int) min.getX(), (int) min.getY(), (int) min.getZ(), sx+1, sy+1, sz+1);
						// A crop with no nonzero voxel is written as an all-zero volume; the Fill
						// is needed because dvres still holds the previous map's output.
						if (DvTools.isBlack(dvcrop)) {
							log.addComment("Empty DV: " + patientname + " / " + visit + " / " + map);

							// Writing.
							DvOperations.Fill(dvres, (byte) 0);
							DvIO.WriteStack(dvres, destdir+"/"+map+"/"+visit+"/"+patientname+"/", "Slide", ImageIO.PNG);
							dv.Kill();
							dvcrop.Kill();
							dvcrop = null;
							dv = null;
						}
						else {
							
							// The crop is reshaped, scaled to dim cubed with tricubic
							// interpolation into dvdim, and then passed into dvres, which is
							// margin voxels larger on each side.
							DV dvresh = DvTransformations.ReshapeGreatter(dvcrop, dim);
							DvTransformations.Scale(dvresh, Interpolations.Methods3D.Tricubic, dvdim);
							DvTransformations.ReshapeGreatter(dvdim, dvres);

							// Writing.
							DvIO.WriteStack(dvres, destdir+"/"+map+"/"+visit+"/"+patientname+"/", "Slide", ImageIO.PNG);
							
							// Ending.
							dv.Kill();
							dvcrop.Kill();
							dvresh.Kill();

							dvresh = null;
							dvcrop = null;
							dv = null;
						}
					}
					
					
					max = null;
					min = null;
					
					maps = null;
					
					mask.Kill();
					mask = null;
				}
				srcvisits = null;
			}
		}
		srcpatient = null;
		
		log.Stop();
	}
	
	
	
	/**
	 * Moves the patient directories listed in tomove from srcdir/map/visit to destdir/map/visit.
	 * 
	 * @param srcdir
	 * @param tomove
	 * @param destdir
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void ExtractTestSetFromTrainingSet(String srcdir, List<String> tomove, String destdir) throws FileNotFoundException, IOException {
		// Walks the srcdir/map/visit/patient layout written by FromImagesToTrainingSet. Every
		// patient folder that ListTools.isInList finds in tomove is moved into destdir/map/visit,
		// and that folder is created even when nothing is moved. Matching is repeated for each map
		// and visit, so a listed patient is taken out of every map.
		File[] maps = (new File(srcdir)).listFiles();
		for (int m=0; m<maps.length; m++) {
			if (maps[m].isDirectory()) {
				String map = maps[m].getName();
			
				// Only V1 or V2 visit folders are walked; other folders under a map stay where
				// they are.
				File[] srcvisits = new File(maps[m].getAbsolutePath()).listFiles(ffvisits);
				for (int v=0; v<srcvisits.length; v++) {
					String visit = srcvisits[v].getName();
					
					File dest = new File(destdir+"/"+map+"/"+visit+"/");
					if (!dest.exists()) dest.mkdirs();
					
					File[] patients = new File(srcvisits[v].getAbsolutePath()).listFiles(FileFilters.Directories);
					for (int p=0; p<patients.length; p++) if (ListTools.isInList(tomove, patients[p].getName())) FilesFolders.MoveFolder(patients[p], dest);
					Arrays.fill(patients, null);
					patients = null;
					dest = null;
					visit = null;
				}
				
				srcvisits = null;
				map = null;
			}
		}
		maps = null;
	}
	
}
