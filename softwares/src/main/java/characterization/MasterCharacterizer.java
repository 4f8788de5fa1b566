package characterization;

import dv.DV;
import dv.DvComparator;
import dv.DvIO;
import dv.DvNew;

import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.LogFile;

/**
 * Runs feature extractors (ComputableFeatures) over lists of images, volumes or image sequences
 * and gathers one row per input file in a FichierTabule, logging failures instead of stopping.
 */
public class MasterCharacterizer
	{
	//------------------------------FIELDS------------------------------------
	public LogFile log = new LogFile();

	public enum Source
		{
		Image, DV, ImageSequence
		};


	/**
	 * Voxels of zero padding added on each side of a DV volume before computing; 0 disables
	 * padding. Only Margin(int) changes it, and it rejects negatives.
	 */
	private int margin = 0;


	//-------------------------------------------------------------------------
	// METHODS
	//-------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	// Characterize with multiple actions but one single file.
	//-------------------------------------------------------------------------
	public void Characterize(List<File> files, Source type, List<File> masks, List<ComputableFeatures> actions, String name, boolean kill, boolean iterativesave, 
													 int nbCPU)
		{
		// Request a new log for this method, unless one is already running.
		if (!log.isRunning())
			{
			// Only the log opened here is stopped at the end; the nested per-action call sees it
			// running and leaves it alone.
			try {log.StartNewLog(this, "./");}
				catch (FileNotFoundException ex) {throw new IllegalStateException("Cannot start the log file.");}
			}

		// Checks.
		if (masks != null)
			if (files.size() != masks.size()) throw new IllegalArgumentException("files.size() != masks.size()");

		// Number of attributes overall (all the columns of all the vectors).
		int attributes = 0;
		// Features().length is read before any Compute, so each action must report a fixed feature
		// count up front, or the column layout is wrong.
		Iterator<ComputableFeatures> iteractions = actions.iterator();
		while (iteractions.hasNext()) attributes+=iteractions.next().Features().length;

		// Build the file: Nb attributes + 1 (file names).
		int[] coltypes = new int[attributes+1];
		// Type 1 for every feature column, type 2 for the last column, which holds file paths.
		Arrays.fill(coltypes, FichierTabule.DOUBLE);
		coltypes[coltypes.length-1] = FichierTabule.STRING;
		FichierTabule file = new FichierTabule(files.size(), coltypes, "");
		file.setColumnName(file.Width()-1, "File");
		coltypes = null;

		// Compute for each action.
		int nb, colpos = 0;
		iteractions = actions.iterator();
		while (iteractions.hasNext())
			{
			// Current action and number of attributes.
			ComputableFeatures action = iteractions.next();
			nb = action.Features().length;

			// Characterize.
			System.out.println(action.getClass().getSimpleName()+" done\n\n\n\n");
			// colpos is the first column of this action; actions fill consecutive blocks in list
			// order, e.g. 3 then 5 features land in columns 0-2 and 3-7.
			Characterize(files, type, masks, action, file, colpos, nbCPU);

			// Set the name of each group of features.
			System.arraycopy(action.FeaturesNames(), 0, file.getColumnsNames(), colpos, nb);
			colpos+=nb;

			/* Temporary save. */
		  if (iterativesave) file.Write(name, false);

			// Kill the little monkey (and the big one).
			if (kill)
				{
				// Kill runs after the features and names are copied, so releasing the action loses
				// nothing already written.
				action.Kill();
				System.gc();
				}
			action = null;
			}
		iteractions = null;

		// For each file, insert its name.
		nb = 0; Iterator<File> iterfiles = files.iterator();
		// Paths go into the last column, whose index equals the total feature count once every
		// action has advanced colpos.
		while (iterfiles.hasNext())
			file.setValue(nb++, colpos, iterfiles.next().getAbsolutePath());

		// Write the file and release it.
		file.Write(name, false);
		file.Kill();

		// End of the log.
		try {log.Stop();}
			catch (IOException ex) {throw new IllegalStateException("Cannot stop the log file.");}
		}


	//-------------------------------------------------------------------------
	// Characterize one single action but several files.
	// "file" is an output file; "colpos" is the position of first column to
	//  be written (of the first feature in "action").
	// NOT STATIC for each the virtual calls of Characterize(...) have to be done.
	//-------------------------------------------------------------------------
	public void Characterize(List<File> files, Source type, List<File> masks, ComputableFeatures action, FichierTabule file, int colpos, 
		int nbCPU)
		{
		// Possible start a log now, because this method can
		//  be called HORS the previous one!!
		boolean stop = false;
		// stop records whether this call opened the log, so it closes only its own log and never
		// one owned by a caller.
		if (!log.isRunning())
			{
			try {log.StartNewLog(this, "./"); stop=true;}
				catch (FileNotFoundException ex) {throw new IllegalStateException("Cannot start the log file.");}
			}

		// Compute for each image.
		int pos = 0;
		Iterator<File> iterfiles = files.iterator();
		// Masks pair with files by position; with masks null every file is computed without a
		// mask.
		Iterator<File> itermasks = (masks!=null?masks.iterator():null);
		while (iterfiles.hasNext())
			Characterize(iterfiles.next(), type, (itermasks!=null?itermasks.next():null), action, file,
									 pos++, colpos, nbCPU);
		itermasks = null;
		iterfiles = null;

		// End of the log.
		if (stop)
			{
			try {log.Stop();}
				catch (IOException ex) {throw new IllegalStateException("Cannot stop the log file.");}
			}
		}


	//-------------------------------------------------------------------------
	// Characterize of one single action and one single file.
	// "file" is an output file; "rowpos" and "colpos" are the position of
	//  first columns to be written (of the first feature in "action").
	//-------------------------------------------------------------------------
	private void Characterize(File srcfile, Source type, File maskfile, ComputableFeatures action, FichierTabule file, int rowpos, int colpos, 
														int nbCPU)
		{
		// Any exception for one file is logged and the row is left unfilled, so the remaining
		// files still run.
		try
			{
			switch (type)
				{
				case Image:
					{
					// Load the image and mask.
					BufferedImage image = images.ImageIO.Read(srcfile);
					BufferedImage mask = (maskfile!=null?images.ImageIO.Read(maskfile):null);

					// Characterize.
					action.Compute(image, mask, action.ForbiddenValue(), nbCPU);

					// Take to the trash.
					image = null;
					}
					break;

				case DV:
					{
					// Load the image.
					DV dv1 = DvIO.Read(srcfile.getAbsolutePath());
					DV dvmask = null;

					// Load the mask.
					if (maskfile!=null)
						{
						dvmask = DvIO.Read(maskfile.getAbsolutePath());
						// Each voxel of dv1 is compared against a nonzero mask and the result
						// written back into dv1.
						DvComparator.Compare(dvmask, "!=", 0, dv1, 0, dv1);
						dvmask.Kill();
						dvmask = null;
						}
						
					// Add a margin? SLOW, could be checked once and for all...
					if (0<margin)
						{
						// The volume grows by 2*margin along X, Y and Z, e.g. 100x100x50 with
						// margin 2 becomes 104x104x54, and the data sits offset by margin.
						DV dvnew = new DV(dv1.SizeX+2*margin, dv1.SizeY+2*margin, dv1.SizeZ+2*margin, dv1.Channel, 
															dv1.Type);
						DvNew.CopyIntoBigger(dv1, dvnew, margin, margin, margin);
						dv1.Kill(); dv1 = null;
						// The padded copy replaces the source; the original is released first to
						// limit peak memory.
						dv1 = dvnew; dvnew = null;
						}
						
					// Characterize.
					action.Compute(dv1, nbCPU);
					
					// Take to the trash.
					dv1.Kill();	dv1 = null;
					}
					break;
					
				case ImageSequence:
					{
					// Load the image sequence.
					DV seq = DvIO.ReadFromStack(srcfile.getAbsolutePath(), FilesFolders.ComparatorLength(), FileNameFilters.ImagesPNGorTIF);

					// Load the mask, if any.
					DV dvmask = null;
					if (maskfile!=null)
						{
						dvmask = DvIO.ReadFromStack(maskfile.getAbsolutePath(), FilesFolders.ComparatorLength(), FileNameFilters.ImagesPNGorTIF);
						// The mask is applied the same way as for DV volumes: comparing against
						// nonzero writes the result into seq.
						DvComparator.Compare(dvmask, "!=", 0, seq, 0, seq);
						dvmask.Kill(); 
						dvmask = null;
						}

					// Characterize.
					action.Compute(seq, nbCPU);
					seq.Kill();	
					seq = null;
					}
					break;

				default: throw new IllegalArgumentException("Must not occur!");
				}

			// Copy the features into "file".
			double features[] = action.Features();
			// colpos is advanced during the copy, so the logged position after a failure here
			// points past the last column written.
			for (int f=0; f<features.length; f++)
				file.setValue(rowpos, colpos++, features[f]);
			}
		catch (Exception ex)
			{
			try
				{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Position "+rowpos+"x"+colpos+", image '"+srcfile.getAbsolutePath()+"'.\n\n");
				}
				catch (Exception e1)
					{
					System.err.println("Impossible to write the exception into the log file.");
					// When the failure cannot be logged, the process exits with a failure status.
					System.exit(1);
					}
			}
		}


	//-------------------------------------------------------------------------
	// Characterize with multiple actions and multiple files:
	//  no position consideration here, returns a table of the results.
	//-------------------------------------------------------------------------
	public FichierTabule Characterize(List<File> files, Source type, List<File> masks, List<ComputableFeatures> actions, int nbCPU) throws IOException
		{
		// Request a new log for this method.
		if (log.isRunning()) log.Stop();
		// Unlike the other public overload, this one always closes any running log and opens a
		// fresh one, and stops it before returning.
		log.StartNewLog(this, "./");

		// Checks.
		if (masks!=null)
			{
			if (masks.size()!=files.size())
				throw new IllegalArgumentException("masks.size() != files.size(): "+masks.size()+" vs "+files.size());
			}

		// Names of columns: 1 + the number of columns of all the actions. 
		int count = 0;
		Iterator<ComputableFeatures> iteract = actions.iterator();
		while (iteract.hasNext())
			count+=iteract.next().Features().length;

		// Retrieve or build all the names (name[0]="Images").
		String[] colnames = new String[count+1];
		iteract = actions.iterator();
		int pos = 1;
		while (iteract.hasNext())
			{
			ComputableFeatures action = iteract.next();
			String[] featuresnames = action.FeaturesNames();
			System.arraycopy(featuresnames, 0, colnames, pos, featuresnames.length);
			pos+=featuresnames.length;
			}
		// Column 0 holds image names here, while the other overload puts paths in the last column.
		colnames[0] = "Images";

		// Allocate and initialize the file, but put the right names.
		int[] types = new int[colnames.length]; Arrays.fill(types, FichierTabule.DOUBLE); types[0] = FichierTabule.STRING;
		FichierTabule results = new FichierTabule(files.size(), types, "Results");
		results.setColumnsNames(colnames);

		// Compute for all the images, and nothing else.
		Iterator<File> iterfiles = files.iterator();
		Iterator<File> itermasks = (masks!=null?masks.iterator():null);
		// col is kept outside the try so the catch blocks can report how far the row got.
		int row=0, col;
		while (iterfiles.hasNext())
			{
			// Retrieve the (virtual!) paths of the image and mask.
			File imfile = iterfiles.next();
			File maskfile = (itermasks!=null?itermasks.next():null);

			// Compute characterization.
			col = 0;
			try
				{
				switch (type)
					{
					// Only still images are supported; the other sources fail for every row and
					// are logged row by row.
					case Image:
						{
						// Load the image and mask.
						BufferedImage image = images.ImageIO.Read(imfile);
						BufferedImage mask = (maskfile!=null?images.ImageIO.Read(maskfile):null);

						// First column: image name.
						results.setValue(row, col++, imfile.getName());

						// Check the image is not extreme.
						if (images.ImageTools.isBlack(image) || images.ImageTools.isWhite(image))
							{
							log.addComment("WARNING - Image '"+imfile.getName()+"' is extreme.");			
							System.out.println("WARNING - Image '"+imfile.getName()+"' is extreme.");			
							}						

						// Check the mask is not empty.
						if (mask != null)
							if (images.ImageTools.isBlack(mask))
								{
								log.addComment("WARNING - Mask of image '"+imfile.getName()+"' is empty.");			
								System.out.println("WARNING - Mask of image '"+imfile.getName()+"' is empty.");			
								}						

						// Iterations on all the actions.
						iteract = actions.iterator();
						while (iteract.hasNext())
							{
							ComputableFeatures action = iteract.next();

							// Characterize.
							action.Compute(image, mask, action.ForbiddenValue(), nbCPU);

							// Copy the features into the results file.
							double[] features = action.Features();
							for (int f=0; f<features.length; f++)
								results.setValue(row, col++, features[f]);
							}

						// Take to the trash.
						mask = null;
						image = null;
						}
						break;
					case DV: throw new IllegalStateException("DV not supported (yet).");

					case ImageSequence: throw new IllegalStateException("Image sequence not supported (yet).");

					default: throw new IllegalArgumentException("Must not occur!");
					}
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Exception: '"+imfile.getAbsolutePath()+"' (row="+row+"), col="+col+".");
				}
			catch (Error err)
				{
				err.printStackTrace();
				log.addNewError(err);
				log.addComment("Error: '"+imfile.getAbsolutePath()+"' (row="+row+"), col="+col+".");
				}
			row++;
			}

		// Takes to the trash.
		itermasks = null;
		iterfiles = null;
		iteract = null;
		log.Stop();

		// Return "results".
		return results;
		}


	//-------------------------------------------------------------------------
	// Splits the extracted features according to their actions, match them
	// with the classes of the images, and store this into different files.
	//-------------------------------------------------------------------------
	public void SplitAndMatch(FichierTabule file, List<ComputableFeatures> actions, FichierTabule classes)
		{
		// Initializations.
		int count = 0; 
		// Column 0 of classes is excluded from later copies, so the merge receives only the class
		// columns.
		classes.setSelectedColumn(0, true); classes.ExcludeSelectedColumns();

		// Iterations on all the actions, in their order.
		Iterator<ComputableFeatures> iteractions = actions.iterator();
		while (iteractions.hasNext())
			{
			// Current action.
			ComputableFeatures action = iteractions.next();

			// Keep the "action.Features().length" current columns.
			file.ClearSelectionColumns();
			// Columns [count, count+n) belong to the current action, matching the order used when
			// the table was built.
			Arrays.fill(file.getSelectedColumn(), count, count+action.Features().length, true);
			// The last column, holding file names, goes into every split file.
			file.setSelectedColumn(file.getWidth()-1, true);

			// Matches with the classification.
			FichierTabule result = FichierTabuleTools.CopySelectedColumns(file);
			result = FichierTabuleTools.MergeSideBySide(result, classes);
			// Each action is written to its ID with a .txt suffix; actions with the same ID
			// overwrite one another.
			result.Write(action.ID()+".txt", false); 

			// Next position.
			count+=action.Features().length;
			}
		}


	public void Margin(int margin) {if (margin<0) throw new IllegalArgumentException("margin < 0"); this.margin = margin;}
	}
