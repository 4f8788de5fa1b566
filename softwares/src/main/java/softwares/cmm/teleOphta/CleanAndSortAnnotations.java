/*
 * Converts annotation TIFFs into binary PNG masks and files them by lesion type, and merges two
 * such trees of annotation masks. Start walks each visit subfolder of src and reads every file
 * whose name contains ".tif" as a 16-bit image. It binarizes the image with the shared Binary
 * filter and writes the mask twice: once into a combined folder, and once into a folder chosen by
 * the lesion suffix in the name. Merge walks two trees of visit folders holding PNG masks. It
 * copies folders and images found on one side only, and combines same-named images with
 * ImageArithmetic.Add. Both methods reset nbErrors; only Start increments it.
 */
package softwares.cmm.teleOphta;

import filesAndFolders.FilesFolders;

import images.ImageArithmetic;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import processing.thresholding.Binary;

public class CleanAndSortAnnotations
{
/**
 * Number of images Start failed on, reset to zero at the start of each call to Start or Merge.
 */
private int nbErrors;
/**
 * Binarization filter shared by every image Start reads.
 */
private Binary binary=new Binary(1);

public void Start(File src,File dest)
	{
	// Both folders must already exist; unlike Merge, Start does not create dest.
	if (!dest.isDirectory())
		{
		throw new IllegalArgumentException("dest is not a directory.");
		}
	if (!src.isDirectory())
		{
		throw new IllegalArgumentException("src is not a directory.");
		}

	// Only direct subfolders of src are treated as visits; plain files at this level are skipped.
	File[] visits=src.listFiles();
	nbErrors=0;
	
	for (int v=0;v<visits.length;v++)
		{
		if (visits[v].isDirectory())
			{
			// On explore tous les fichiers
			File[] images=visits[v].listFiles();

			for (int i=0;i<images.length;i++)
				{
				// The test is a substring match, so any name containing .tif anywhere is
				// processed.
				if (images[i].getName().contains(".tif"))
					{
					try
						{
						BufferedImage image=ImageIO.Read16BitsSpecial(images[i].getAbsolutePath());
						BufferedImage bin=binary.Filter(image, 1);
						
						// we first save the ground truth
						File file=new File(dest.getAbsolutePath()+"/Crihan Annotations/"+visits[v].getName()+"/");
						// mkdirs creates the combined folder and its visit subfolder on first use;
						// later images of the same visit reuse them.
						if (!file.exists()) file.mkdirs();

						// The output name drops the last three characters and appends png:
						// abc_MA.tif (10 chars) keeps its first 7, abc_MA., and becomes
						// abc_MA.png.
						ImageIO.Write(bin, file.getAbsolutePath()+"/"+images[i].getName().substring(0,images[i].getName().length()-3)+"png", ImageIO.PNG);
						file=null;
						
						// Each tested suffix includes the trailing dot, so _MA. matches abc_MA.tif
						// but not abc_MAX.tif; the first test that matches wins.
						if (images[i].getName().contains("_MA."))
							file=new File(dest.getAbsolutePath()+"/Crihan Annotations MicroAneurysms/"+visits[v].getName()+"/");
						else
							if (images[i].getName().contains("_HD."))
								file=new File(dest.getAbsolutePath()+"/Crihan Annotations MicroHemorrhages/"+visits[v].getName()+"/");
							else
								if (images[i].getName().contains("_HB."))
									file=new File(dest.getAbsolutePath()+"/Crihan Annotations HemorrhagesStain/"+visits[v].getName()+"/");
								else
									if (images[i].getName().contains("_HF."))
										file=new File(dest.getAbsolutePath()+"/Crihan Annotations HemorrhagesSpark/"+visits[v].getName()+"/");
									else
										if (images[i].getName().contains("_EX."))
											file=new File(dest.getAbsolutePath()+"/Crihan Annotations Exudates/"+visits[v].getName()+"/");
										else
											if (images[i].getName().contains("_NC."))
												file=new File(dest.getAbsolutePath()+"/Crihan Annotations CottonWhools/"+visits[v].getName()+"/");
											else
												if (images[i].getName().contains("_AMIR."))
													file=new File(dest.getAbsolutePath()+"/Crihan Annotations Amirs/"+visits[v].getName()+"/");
												else
													if (images[i].getName().contains("_NV."))
														file=new File(dest.getAbsolutePath()+"/Crihan Annotations NewVessels/"+visits[v].getName()+"/");
													else
														throw new Error("File extension not supported:"+images[i].getName());
												
						// This line is reached only when a suffix matched. An unknown suffix
						// throws an Error before it, which the catch below counts, but only after
						// the mask was already written to the combined folder.
						if (!file.exists()) file.mkdirs();
						
						ImageIO.Write(bin, file.getAbsolutePath()+"/"+images[i].getName().substring(0,images[i].getName().length()-3)+"png", ImageIO.PNG);
						file=null;
						bin=null;
						}
					catch (Exception e)
						{
						// Each failure is printed and counted, so one bad image does not stop the
						// walk over the rest.
						e.printStackTrace();
						nbErrors++;
						}
					catch (Error e)
						{
						e.printStackTrace();
						nbErrors++;
						}
					
					}
				}
			}
		}
	} // Start(File src,File dest)

public void Merge(File src1,File src2,File dest) throws IOException
	{
	// Unlike Start, Merge creates dest if it is missing, and does so before the sources are
	// checked.
	if (!dest.exists()) dest.mkdirs();

	
	if (!src1.isDirectory())
		{
		throw new IllegalArgumentException("src1 is not a directory.");
		}
	if (!src2.isDirectory())
		{
		throw new IllegalArgumentException("src2 is not a directory.");
		}

	// visits2 doubles as a to-do list: entries matched below are set to null, so the final loop
	// copies only the src2 folders that no src1 folder matched.
	File[] visits1=src1.listFiles();
	File[] visits2=src2.listFiles();
	
	nbErrors=0;
	
	for (int v=0;v<visits1.length;v++)
		{
		if (visits1[v].isDirectory())
			{
			// not need to merge the folders but directly the images
			
			File file=new File(src2.getAbsolutePath()+"/"+visits1[v].getName());
			// The test looks for the exact name of the src1 folder under src2.
			if (!file.exists())
				{
				// Only the images of src1 exists, direclty recopy the folder
				FilesFolders.CopyFolder(visits1[v], dest);
				}
			else
				{
				// both folders exist we need to merge them
				
				// first create the dest folder
				File destvisit=new File(dest.getAbsolutePath()+"/"+visits1[v].getName());
				if (!destvisit.exists()) destvisit.mkdirs();

				// get the images of folder2
				File[] images2=null;
				boolean found=false;
				// Finds the same folder in the src2 listing by case-insensitive name. If none is
				// found an Error is thrown, and since Merge has no catch, that aborts the whole
				// merge.
				for (int i=0;(!found)&&(i<visits2.length);i++)
					{
					if ((visits2[i]!=null)&&(visits2[i].getName().equalsIgnoreCase(visits1[v].getName())))
						{
						images2=visits2[i].listFiles();
						visits2[i]=null;
						found=true;
						}
					}
				if (!found) throw new Error("Souci 1... not found");
				
				// Explore the images of folder1
				BufferedImage image1,image2;
				File[] images1=visits1[v].listFiles();
				for (int i=0;i<images1.length;i++)
					{
					// Only PNG names from src1 are merged here; other files in its visit folders
					// are not copied.
					if (images1[i].getName().contains(".png"))
						{
						// check if file exists
						file=new File(src2.getAbsolutePath()+"/"+visits1[v].getName()+"/"+images1[i].getName());
						if (!file.exists())
							{
							FilesFolders.CopyFile(images1[i], destvisit); // the image is only in the first folder
							}
						else
							{
							found=false;
							image2=null;
							// Uses the same consumed-by-null scheme as for folders. A matched
							// images2 entry is nulled, and every entry left non-null, PNG or not,
							// is copied into the merged visit folder once this loop ends.
							for (int j=0;(!found)&&(j<images2.length);j++)
								{
								if ((images2[j]!=null)&&(images2[j].getName().equalsIgnoreCase(images1[i].getName())))
									{
									image2=ImageIO.Read(images2[j].getAbsolutePath());
									images2[j]=null;
									found=true;
									}
								}
							if (!found) throw new Error("Souci 2... not found");
							
							image1=ImageIO.Read(images1[i].getAbsolutePath());
							// The two masks are combined by ImageArithmetic.Add and written under
							// the src1 file name into the merged visit folder.
							ImageIO.Write(ImageArithmetic.Add(image1, image2, 1, 1),
									destvisit.getAbsolutePath()+"/"+images1[i].getName(),
									ImageIO.PNG);	
							}
						}
					} // i (images1)
				
				// copy now the remaining images of folder 2
				for (int j=0;j<images2.length;j++)
					if (images2[j]!=null) FilesFolders.CopyFile(images2[j],destvisit);
				
				} // else
			} // if visits1
		} // v
	
	// now copy the remaining folders of folder2
	for (int i=0;i<visits2.length;i++)
		if ((visits2[i]!=null)&&(visits2[i].isDirectory()))
			{
			// Copies each src2 folder that no src1 folder matched; nulled entries and plain files
			// are skipped.
			FilesFolders.CopyFolder(visits2[i], dest);
			} 
	} // Merge(File src1,File src2,File dest)

}
