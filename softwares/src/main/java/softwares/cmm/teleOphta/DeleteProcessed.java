package softwares.cmm.teleOphta;

import filesAndFolders.FilesFolders;

import java.io.File;

public class DeleteProcessed
{
public DeleteProcessed(){}

/**
 * Deletes each .jpg in originalfolder/patient/visit that has a PNG of the same base name under
 * pathfile, which marks it as already processed.
 */
public void DeleteOphdiat(File pathfile,String originalfolder)
	{
	File[] patients=pathfile.listFiles();
	int nbErrors=0;
	
	for (int p=0;p<patients.length;p++)
		{
		// Only patient folders whose name contains "P" anywhere are visited.
		if ((patients[p].isDirectory())&&(patients[p].getAbsoluteFile().getName().contains("P")))
			{
			File[] visits=patients[p].listFiles();

			for (int v=0;v<visits.length;v++)
				{
				if (visits[v].isDirectory())
					{
					// On explore tous les fichiers
					File[] images=visits[v].listFiles();

					for (int i=0;i<images.length;i++)
						{
						if ((images[i].isFile())&&(images[i].getName().toLowerCase().contains(".png")))
							{
							try
								{
								// check if the file exists in the image folder
								String name=images[i].getName().substring(0, images[i].getName().length()-4);
								File im=new File(originalfolder+"/"+patients[p].getName()+"/"+visits[v].getName()+"/"+name+".jpg");
								if (im.exists()) 
									{
									FilesFolders.Delete(im);
									}
								
								im=null; name=null;
								}
							
							catch (Exception e) {e.printStackTrace(); nbErrors++;}
							catch (Error e) {e.printStackTrace(); nbErrors++;}
							} // if png image
						} // i (number of images)
					} // if directory
				} // v (number of visits)
			} // if directory
		} // p (patients)
	
	System.err.println("Program finished with "+nbErrors+" error(s).");
	} // DeleteOphdiat(File pathfile,String originalfolder)


} // DeleteProcessed
