/*
 * Counts the PNG images in one folder whose names contain a filter string, and how many of them
 * ImageTools.isBlack does not report as black, then prints both counts.
 */
package softwares.cmm.teleOphta;

import images.ImageIO;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Vector;

public class DetectionEvaluationPatchs
{
int coucou;
private List<String> doubledetection=new Vector<String>();
private List<String> touchborder=new Vector<String>();
private int nbDetected;
private int nbImages;

public DetectionEvaluationPatchs()
	{
	} // constructeur

public void Evaluate(File folder,String filter,String resultname)
	{
	File[] list=folder.listFiles();
	// The lists and counters are reset, so repeated calls on one instance report per-folder
	// totals.
	doubledetection.clear();
	touchborder.clear();
	nbImages=0;
	
	nbDetected=0;
	
	for (int i=0;i<list.length;i++)
		if ((list[i].isFile())&&(list[i].getName().contains(".png"))&&(list[i].getName().contains(filter)))
			{
			try
				{
				BufferedImage imres=ImageIO.Read(list[i].getAbsolutePath());
				if (!ImageTools.isBlack(imres)) nbDetected++;
				// nbImages rises only after a successful read, so an unreadable file counts in
				// neither total.
				nbImages++;
				}
			catch (Exception E){E.printStackTrace();}
			catch (Error E){E.printStackTrace();}
			} // if i 
	
	System.out.println("nbDetected = "+nbDetected);
	System.out.println("nbImages = "+nbImages);
	} // Evaluate(File folder)


}
