/*
 * Tallies a folder tree of slides, centers and fields. PNG files in marker d vignette folders are
 * counted as cells, and those in other marker d folders as images. Count resets every public
 * counter before walking the tree, and the totals are read from the fields afterwards.
 */
package softwares.cmm.ramis;

import java.io.File;

public class DataCounter 
{
	public int nblames;
	public int nbcenters;
	public int nbfields;
	public int nbimages;
	public int nbcells;
	
	/**
	 * ramis must be a directory, since its listFiles result is used directly.
	 */
	public void Count(File ramis)
	{
		File[] listLames = ramis.listFiles();
		nbcells = 0;
		nbimages = 0;
		nbfields = 0;
		nbcenters = 0;
		nblames = 0;
		
		for( int l = 0; l < listLames.length; l++)
			if( listLames[l].isDirectory() && listLames[l].getName().contains("AIM_"))
			{
				nblames++;
				File[] listCenters = listLames[l].listFiles();
				
				for( int c =0; c < listCenters.length ; c++)
					if(listCenters[c].isDirectory() && listCenters[c].getName().contains("Center_"))
					{
						
						nbcenters++;
						File[] listFields = listCenters[c].listFiles();
						
						for(int f = 0; f < listFields.length; f++)
							if(listFields[f].isDirectory() && listFields[f].getName().contains("Field_"))
							{
								nbfields++;
								File[] listFolders = listFields[f].listFiles();
								
								for(int r = 0; r < listFolders.length; r++)
								{
									// This test must come before the plain "Marker_d" test,
									// because "Marker_d_Vignettes" also contains "Marker_d"; the
									// order keeps vignettes from being counted as images.
									if(listFolders[r].isDirectory() && listFolders[r].getName().contains("Marker_d_Vignettes"))
									{
										File[] listVignettes = listFolders[r].listFiles();
										
										for(int v = 0; v < listVignettes.length; v++)
											if(listVignettes[v].getName().contains(".png"))
												nbcells++;
									}
									else if(listFolders[r].isDirectory() && listFolders[r].getName().contains("Marker_d"))
									{
										File[] listVignettes = listFolders[r].listFiles();
										
										for(int v = 0; v < listVignettes.length; v++)
											if(listVignettes[v].getName().contains(".png"))
												nbimages++;
									}
								}
								listFolders = null;
							}
						listFields = null;
					}
				listCenters = null;
			}
	}
}
