/*
 * For each .txt table in a source folder whose last column is typed as text, builds a copy where
 * that column is replaced by an integer "Number" column and writes it under the same name into the
 * destination folder. Files whose last column is not text are not written.
 */
package softwares.cmm.ramis.characterize;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.File;

public class CorrectCharacteristics 
{
	public void Correct(String pathsrc, String pathdest)
	{
		File sse = new File(pathsrc);
		File[] list = sse.listFiles();
		FichierTabule ft = null;
		int i;
		
		for(i=0; i<list.length; i++)
		{
			if(list[i].isFile() && list[i].getName().contains(".txt"))
			{
				try { ft = new FichierTabule(list[i].getAbsolutePath(), true); }
				catch(Exception e) { e.printStackTrace(); continue; }
				
				// A file that could not be read is skipped, so ft here is always the current file.
				int y, col = ft.Width()-1, height;
				
				if(ft.ColumnType(ft.Width()-1) == FichierTabule.STRING)
				{
					FichierTabule ft2 = FichierTabuleTools.DeleteColumn(ft, col);
					FichierTabule ft3 = FichierTabuleTools.AddColumn(ft2);
					
					ft3.setTypeColonne(col, FichierTabule.INTEGER);
					ft3.setColumnName(col, "Number");
					height = ft3.Height();
					String s;
					
					for(y=0; y<height; y++)
					{
						// col-5 of the original table is read as the image name when the row ends
						// with Image Lame Center Field Marker Number; the two characters before
						// ".png" give the number, e.g. "..._C_07.png" gives 7.
						s = ft.getValueString(y, col-5);
						ft3.setValue(y, col, Integer.parseInt(s.substring(s.length()-6, s.length()-4)));
						s = null;
					}
					
					ft3.Write(pathdest+"/"+ft.Name()+".txt", false);
					
					ft = null;
					ft2 = null;
					ft3 = null;
				}
			}
		}
	}
}
