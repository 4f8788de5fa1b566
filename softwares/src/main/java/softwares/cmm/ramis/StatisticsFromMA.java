/*
 * Walks the center and field subfolders of one slide directory, reads each field's nucleus
 * measurement files, and gathers per-nucleus and per-neighbor-pair rows that are written to two
 * tabular text files. ComputeLame resets the error count and both row lists, calls Compute for
 * each field directory, then SaveStats. Compute loads five arrays into instance fields that
 * ExtractInformation reads right after, so the two must run in that order. A failure in one field
 * is printed and counted, and the next field is processed.
 */
package softwares.cmm.ramis;

import arrays.ArrayIO;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class StatisticsFromMA
{
	// Tableaux/matrices pour calculer les distances/angles/orientations seuls
	private int nbErrors = -1;
	/**
	 * Hold only the field currently being processed; each Compute call overwrites them.
	 */
	private double AnglesOrientations[][] = null, DistancesNuclei[][] = null;
	private int Voisinages[][] = null;
	private double Orientations[] = null;
	private int TouchBorders[] = null;
	
	/**
	 * DistOr rows are {distance, orientation, nucleus name}; DistAnOr rows are {distance,
	 * orientation-angle difference, name1, name2}. 113 is only the initial capacity.
	 */
	private List<Object[]> DistOr = new Vector<Object[]>(113), DistAnOr = new Vector<Object[]>(113);
	
	public void ComputeLame(File lame, String destination)
	{
		if(!lame.isDirectory())
			throw new IllegalArgumentException("This file is not a directory.");
		File []listCenters = null, listFields = null;

		nbErrors = 0;
		DistOr.clear();
		DistAnOr.clear();
		listCenters = lame.listFiles();
		for(int c = 0; c < listCenters.length; c++)
		{
			if(listCenters[c].isDirectory())
			{
				listFields = listCenters[c].listFiles();
				for(int f = 0; f < listFields.length; f++)
					if(listFields[f].isDirectory()) Compute(listFields[f], lame.getName(), listCenters[c].getName());
				listFields = null;
			}
		}
		listCenters = null;
		// These lists are cleared at the start of each call, so each slide's output holds only
		// its own rows.
		SaveStats( destination ); 
		
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	private void Compute(File field, String lame, String center)
	{
		// 1. Importer les donnees
		try
		{
			// Chemins des fichiers
			System.out.println("Processing "+lame+"_"+ center.substring(7)+"_"+field.getName().substring(6));
			AnglesOrientations = ArrayIO.ReadDouble2D(new File( 			field.getAbsolutePath() +"/Informations/"+ lame+"_"+ center.substring(7)+"_"+field.getName().substring(6) +"_D_AnglesOrientations.txt"));
			DistancesNuclei = ArrayIO.ReadDouble2D(new File( 				field.getAbsolutePath() +"/Informations/"+ lame+"_"+ center.substring(7)+"_"+field.getName().substring(6) +"_D_Distances.txt"));
			Voisinages = ArrayIO.ReadInt2D(new File( 						field.getAbsolutePath() +"/Informations/"+ lame+"_"+ center.substring(7)+"_"+field.getName().substring(6) +"_R_Neighborhoods.txt"));
			Orientations = ArrayIO.ReadDouble1D(new File(					field.getAbsolutePath() +"/Informations/"+ lame+"_"+ center.substring(7)+"_"+field.getName().substring(6) +"_D_Orientations.txt"));
			TouchBorders = ArrayIO.ReadInt1D(new File( 						field.getAbsolutePath() +"/Informations/"+ lame+"_"+ center.substring(7)+"_"+field.getName().substring(6) +"_R_TouchBorder.txt"));
			
			// D'information en information, on monte les statistiques
			ExtractInformation(lame+"_"+ center.substring(7)+"_"+field.getName().substring(6)); 
		}
		catch(Exception e)
		{
			// Post-increment prints the count before this error, so the first error is numbered 0.
			System.err.println("Exception "+(nbErrors++)+" => Exception: "+e.getMessage());
			
		}catch(Error E)
		{
			System.err.println("Error "+(nbErrors++)+" => Error: "+E.getMessage());
		}
	} 
	
	private void ExtractInformation(String spatule)
	{
		// Width comes from row 0, so an empty distance file throws here and is counted in Compute.
		int width = DistancesNuclei[0].length, height = DistancesNuclei.length;
		
		// Sauver les informations pour chaque paire de noyaux ne touchant pas le bord
		for(int y = 1; y < height; y++)
		{
			// Index 0 is skipped on both axes. The x <= y test keeps each unordered pair once, and
			// each kept pair adds one DistOr row per nucleus.
			for(int x = 1; x < width; x++)
			{
				if(TouchBorders[x] != 0 || TouchBorders[y] != 0 || x <= y) continue;
				// Numbers below 10 get a leading zero: x = 7 gives "_D_07", x = 12 gives "_D_12".
				String cellule1 = spatule + "_D_"+ (x < 10 ? "0"+x : x), cellule2 = spatule + "_D_"+ (y < 10 ? "0"+y : y);
				DistOr.add(new Object[]{DistancesNuclei[y][x], Orientations[x], cellule1});
				DistOr.add(new Object[]{DistancesNuclei[y][x], Orientations[y], cellule2});
				if(Voisinages[y][x] == 1) 
				{
					// Angles from 270 up are mapped to 360 minus the angle. Example: 300 becomes
					// 60, 100 stays 100, and the stored difference is 40.
					double theta = (AnglesOrientations[y][x] < 270 ? AnglesOrientations[y][x] : 360 - AnglesOrientations[y][x]), phi = (AnglesOrientations[x][y] < 270 ? AnglesOrientations[x][y] : 360 - AnglesOrientations[x][y]);
					DistAnOr.add(new Object[]{DistancesNuclei[y][x], Math.abs(theta - phi), cellule1, cellule2});
				}
			}
		}
	} 
	
	private void SaveStats(String spatule)
	{
		Object []tmp = null;
		Iterator<Object[]> iter = null;
		
		// -- 2. Sauver les distances/orientations -- //
		FichierTabule F = new FichierTabule(DistOr.size(), new int[]{FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING}, ""); // Fichier(nb de lignes, taille par colonne, extension)
		// The table has one row per list element and the column types set above; the file name is
		// the destination argument plus a suffix.
		F.setColumnsNames(new String[]{"Distance Nuclei", "Orientations", "Nuclei"});
		int nb = 0; 
		for(iter = DistOr.iterator(); iter.hasNext();)
		{
			tmp = iter.next();
			// These casts rely on the autoboxed Double values stored by ExtractInformation.
			F.setValue(nb, 0, ((Double) tmp[0]).doubleValue());
			F.setValue(nb, 1, ((Double) tmp[1]).doubleValue());
			F.setValue(nb++, 2, (String) tmp[2]);
		}	
		F.Write(spatule + "_DistOr.txt", false);
		F = null; iter = null;
		
		// -- 3. Sauver les distances/angles_orientations -- //
		F = new FichierTabule(DistAnOr.size(), new int[]{FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING, FichierTabule.STRING}, ""); // Fichier(nb de lignes, taille par colonne, extension)
		F.setColumnsNames(new String[]{"Distance Nuclei", "Angle Orientations", "Nuclei1", "Nuclei2"});
		nb = 0; 
		for(iter = DistAnOr.iterator(); iter.hasNext();)
		{
			tmp = iter.next();
			F.setValue(nb, 0, ((Double) tmp[0]).doubleValue());
			F.setValue(nb, 1, ((Double) tmp[1]).doubleValue());	
			F.setValue(nb, 2, (String) tmp[2]);	
			F.setValue(nb++, 3, (String) tmp[3]);
		}	
		F.Write(spatule + "_DistAnOr.txt", false);
		F = null; iter = null;	
		
	}
}
