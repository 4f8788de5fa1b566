/*
 * Converts every "_OCC.txt" table found directly inside the subfolders of a folder into a Weka
 * ARFF file. The last column of each table is set as nominal before conversion, so Weka treats it
 * as the class. Files in the top folder itself and deeper levels are not read.
 */
package softwares.cmm.michelin;

import dataMining.InstancesTools;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;

import java.io.File;

import weka.core.Instances;

public class GenerateArff {

	int coucou;

	public void Generate(File folder) throws Exception
	{
		File[] listfolder=folder.listFiles(), listfiles=null;
		Instances instances=null;
		FichierTabule file=null;
		
		for(int i=0; i<listfolder.length; i++)
		{
			if(listfolder[i].isDirectory())
				{
					listfiles=listfolder[i].listFiles();
					int nb=0;
					for(int j=0; j<listfiles.length; j++)
					{
						if(listfiles[j].isFile() && listfiles[j].getName().contains("_OCC.txt"))
						{
							file=new FichierTabule(listfiles[j].getAbsolutePath(),true);
							file.setNominal(file.Width()-1, true);
							// The relation name combines the subfolder, the first row's class
							// value and a counter per subfolder.
							instances=FichierTabuleConverter.FichierTabuleToWekaInstances(file,listfolder[i].getName()+"_"+file.getValueString(0, file.Width()-1)+"_"+(nb++));
							InstancesTools.WriteArffFile(instances);
						}
					}
				}
				
		}
	}
	
}
