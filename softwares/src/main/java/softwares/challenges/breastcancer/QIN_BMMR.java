/*
 * Checks each patient in the clinical table against a folder of visit directories and a series
 * metadata table, logging every mismatch it finds. For each clinical row it counts the MRI columns
 * marked "yes", lists the visit subdirectories under patientsdir/patient, and then tests three
 * series descriptions in turn. The metadata table carries a shared row selection: SelectWhere
 * picks the patient's rows, SelectFromSelectionWhere narrows them to one description, and
 * FirstSelected/NextSelected walk the result. For the T1-axial-locator check only, each matched
 * visit also gets an empty output directory outputdir/patient/V<index>.
 */
package softwares.challenges.breastcancer;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import utils.LogFile;

public class QIN_BMMR 
{
	int coucou;
	
	public void Preprocess(String patientsdir, FichierTabule metadata, FichierTabule clinical, String outputdir) throws IllegalStateException, FileNotFoundException
	{
		LogFile log = new LogFile();
		// The log is started in the current working directory, not in outputdir.
		log.StartNewLog(this, "./");
		
		// The two tables spell the patient column differently, "Patient ID" in the clinical table
		// and "Patient Id" in the metadata table.
		int colpidclin = clinical.ColumnNumber("Patient ID");
		int colpidmeta = metadata.ColumnNumber("Patient Id");
		// The V<index> step below reads column colmri1+vis, so it relies on MRI 2 to MRI 4 sitting
		// directly after MRI 1.
		int colmri1 = clinical.ColumnNumber("MRI 1");
		int colmri2 = clinical.ColumnNumber("MRI 2");
		int colmri3 = clinical.ColumnNumber("MRI 3");
		int colmri4 = clinical.ColumnNumber("MRI 4");
		int coldesc = metadata.ColumnNumber("Series Description");
		int colserie = metadata.ColumnNumber("Series UID");
		
		File resdir = new File(outputdir);
		if (!resdir.exists()) resdir.mkdirs();
		
		for (int p=0;p<clinical.Height();p++)
		{
			// The try is inside the loop, so an exception for one patient prints its stack trace
			// and the loop goes on to the next row.
			try 
			{
				String patient = clinical.getValueString(p, colpidclin);
				log.addComment("Patient '"+patient+"'");
				int nbvisits = 0;
				// Only an exact, case-sensitive "yes" counts; yes, no, yes, yes gives nbvisits =
				// 3.
				if (clinical.getValueString(p, colmri1).equals("yes")) {nbvisits++;}
				if (clinical.getValueString(p, colmri2).equals("yes")) {nbvisits++;}
				if (clinical.getValueString(p, colmri3).equals("yes")) {nbvisits++;}
				if (clinical.getValueString(p, colmri4).equals("yes")) {nbvisits++;}
				log.addComment(" - "+nbvisits+" visits attended");
				
				Map<String, String> visitnames = null;
				
				//Lister les visites présentes
				File[] visits = new File(patientsdir+"/"+patient+"/").listFiles(FileFilters.Directories);
				log.addComment(" - "+visits.length+" visits found");
				// A mismatch here is only logged; the checks below compare against the number of
				// directories, not against nbvisits.
				if (nbvisits != visits.length) log.addComment("------------------------ nbvisits != visits.length ------------------------");		
				
				//Vérifier que les images sont correctes
				metadata.SelectWhere(colpidmeta, FichierTabule.Equal, patient);
				log.addComment(" - "+metadata.nbSelected()+" rows found in metadata");
				if (metadata.nbSelected() == 0)
				{
					log.addComment("This patient is not in the contest.\n");
				}
				else
				{
					metadata.SelectFromSelectionWhere(coldesc, FichierTabule.Equal, "T1-axial-locator");
					log.addComment(" - "+metadata.nbSelected()+" 'T1-axial-locator' rows found in metadata");
					// The per-visit search runs only when there is exactly one locator row per
					// visit directory.
					if (metadata.nbSelected() < visits.length) log.addComment("----------------------------- missing T1-axial-locator serie(s) in metadata -----------------------------");
					else if (metadata.nbSelected() > visits.length) log.addComment("----------------------------- more T1-axial-locator serie(s) in metadata than visits -----------------------------");
					else
					{
						int v=0, vis=0;
						while (v<visits.length)
						{
							// For each visit folder, the selected rows are scanned until one row's
							// Series UID names an existing entry in that folder; a negative row
							// ends the scan.
							int row = metadata.FirstSelected();
							boolean found = false;
							while (0 <= row && !found)
							{	
								File serie = new File(patientsdir+"/"+patient+"/"+visits[v].getName()+"/"+metadata.getValueString(row, colserie));
								if (serie.exists()) found = true;
								serie = null;
								row = metadata.NextSelected();
							}
							if (!found)
							{
								log.addComment("------------------- No 'T1-axial-locator' serie found in visit "+visits[v].getName()+" -------------------");
							}
							else
							{
								while (!clinical.getValueString(p, colmri1+vis).equals("yes")) vis++;
								File visitdir = new File(outputdir+"/"+patient+"/"+"V"+vis+"/");
								System.out.println(visitdir.getAbsolutePath());
								if (!visitdir.exists()) visitdir.mkdirs();
								visitdir = null;
							}
							// Both counters advance even when no series was found, so a later
							// folder still moves on to the next MRI column.
							v++;vis++;
						}
					}
					// The selection must be rebuilt from the patient, because the locator filter
					// has already narrowed it.
					metadata.SelectWhere(colpidmeta, FichierTabule.Equal, patient);
					metadata.SelectFromSelectionWhere(coldesc, FichierTabule.Equal, "Breast Tissue Segmentation");
					log.addComment(" - "+metadata.nbSelected()+" 'Breast Tissue Segmentation' rows found in metadata");
					if (metadata.nbSelected() < visits.length) log.addComment("----------------------------- missing 'Breast Tissue Segmentation' serie(s) in metadata -----------------------------");
					else if (metadata.nbSelected() > visits.length) log.addComment("----------------------------- more 'Breast Tissue Segmentation' serie(s) in metadata than visits -----------------------------");
					else
					{
						// This is the same per-folder search as for the locator, but it only logs
						// and creates no directories.
						for (int v=0;v<visits.length;v++)
						{
							int row = metadata.FirstSelected();
							boolean found = false;
							while (0 <= row && !found)
							{	
								File serie = new File(patientsdir+"/"+patient+"/"+visits[v].getName()+"/"+metadata.getValueString(row, colserie));
								if (serie.exists()) found = true;
								serie = null;
								row = metadata.NextSelected();
							}
							if (!found)
							{
								log.addComment("------------------- No 'Breast Tissue Segmentation' serie found in visit "+visits[v].getName()+" -------------------");
							}
						}
					}
					metadata.SelectWhere(colpidmeta, FichierTabule.Equal, patient);
					metadata.SelectFromSelectionWhere(coldesc, FichierTabule.Equal, "PE Segmentation thresh=70");
					log.addComment(" - "+metadata.nbSelected()+" 'PE Segmentation thresh=70' rows found in metadata");
					if (metadata.nbSelected() < visits.length) log.addComment("----------------------------- missing 'PE Segmentation thresh=70' serie(s) in metadata -----------------------------");
					else if (metadata.nbSelected() > visits.length) log.addComment("----------------------------- more 'PE Segmentation thresh=70' serie(s) in metadata than visits -----------------------------");
					else
					{
						for (int v=0;v<visits.length;v++)
						{
							int row = metadata.FirstSelected();
							boolean found = false;
							while (0 <= row && !found)
							{	
								File serie = new File(patientsdir+"/"+patient+"/"+visits[v].getName()+"/"+metadata.getValueString(row, colserie));
								if (serie.exists()) found = true;
								serie = null;
								row = metadata.NextSelected();
							}
							if (!found)
							{
								log.addComment("------------------- No 'PE Segmentation thresh=70' serie found in visit "+visits[v].getName()+" -------------------");
							}
						}
					}
					// The blank line separates one patient's entries from the next in the log.
					log.addComment("\n");
				}
			
			} 
			catch (Exception e) {e.printStackTrace();}
		}
	}
	
	private Map<String, String> MatchVisitsNames(FichierTabule file, int colpidmeta, String patient)
	{
		file.SelectWhere(colpidmeta, FichierTabule.Equal, patient);
		
		return null;
	}

}
