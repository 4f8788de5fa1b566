/*
 * Scores detection masks against ground-truth masks with a quality evaluation function supplied by
 * the caller, and writes a report. EvaluateDot walks each visit folder under the detections folder
 * and pairs every PNG with the file of the same visit and name under the ground-truth path. It
 * writes the score and four counts for each image. A final line holds the sums of all five values,
 * and each failure is printed and counted rather than stopping the run.
 */
package softwares.cmm.teleOphta;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import measures.qef.QualityEvaluationFunction;

public class EvaluateDetection 
{
private int nbErrors;

public void EvaluateDot(File detectionsfile,String groundtruthfile,QualityEvaluationFunction qef,int precision,int nbCPU) throws Exception
	{
	int nb=0;
	
	//Initialisation
	File[] visits=detectionsfile.listFiles();
	
	nbErrors=0;
	
	Calendar cal=Calendar.getInstance();
	// The report goes to the working directory under a name built from the current time. 1 is
	// added because Calendar.MONTH counts from zero, and no field is zero-padded.
	DataOutputStream out=new DataOutputStream(new FileOutputStream("Evaluation_"+(1+cal.get(Calendar.MONTH))+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_at_"+cal.get(Calendar.HOUR_OF_DAY)+"_"+cal.get(Calendar.MINUTE)+"_"+cal.get(Calendar.SECOND)+".txt"));
	
	out.write(("detection "+detectionsfile.getAbsolutePath()+"\n").getBytes("ISO-8859-1"));
	out.write(("groundtruth "+groundtruthfile+"\n").getBytes("ISO-8859-1"));
	out.write(("Quality evaluation function: "+qef.getClass().getName()+"\n").getBytes("ISO-8859-1"));
	// The int precision is printed through Double.toString, so 3 appears as 3.0.
	out.write(("precision "+Double.toString(precision)+"\n\n").getBytes("ISO-8859-1"));
	out.write(("Score  "+"TruePositive TrueNegative FalsePositive FalseNegative\n").getBytes("ISO-8859-1"));
	
	double Score=0,FalseNegative=0,FalsePositive=0,TrueNegative=0,TruePositive=0;
	double score,TP, TN, FP, FN; 
	
	// On explore tous les patiens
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
						BufferedImage detections=ImageIO.Read(images[i].getAbsolutePath());
						BufferedImage groundtruth=ImageIO.Read(groundtruthfile+"/"+visits[v].getName()+"/"+images[i].getName());
						
						score=qef.Evaluate(detections,precision,nbCPU,groundtruth);
						// The four counts are read from the QEF after its Evaluate call, so they
						// describe the image just scored; they must stay after that call.
						TP=qef.TruePositive();
						TN=qef.TrueNegative();
						FP=qef.FalsePositive();
						FN=qef.FalseNegative();
						
						out.write((score+" "+TP+" "+TN+" "+FP+" "+FN+" "+visits[v].getName()+"/"+images[i].getName()+"\n").getBytes("ISO-8859-1"));
						
						TruePositive+=TP; TrueNegative+=TN; FalsePositive+=FP; FalseNegative+=FN; Score+=score; nb++;
						}
					catch (Exception e)
						{
						// Flushing stdout first keeps its pending output ahead of the stack trace
						// printed to stderr.
						System.out.flush();
						e.printStackTrace();
						System.err.flush();
						nbErrors++;
						}
					catch (Error e)
						{
						System.out.flush();
						e.printStackTrace();
						System.err.flush();
						nbErrors++;
						}
					} // if image
				} // pour tous les fichiers dans ce repertoire
			} // if directory
		} // v
	
	// The totals are plain sums over the images scored without error, not averages.
	out.write(("Final "+Score+" "+TruePositive+" "+TrueNegative+" "+FalsePositive+" "+FalseNegative+"\n").getBytes("ISO-8859-1"));
	out.close();
		
	System.err.println("Program finished with "+nbErrors+" error(s).");
	
	} // EvaluateDot(File detectionsfile,String groundtruthfile,QualityEvaluationFunction qef,int precision,int nbCPU)


}
