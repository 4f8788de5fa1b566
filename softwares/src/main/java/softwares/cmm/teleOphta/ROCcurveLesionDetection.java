/*
 * Evaluates image-level lesion detection across every threshold. An image counts as a lesion image
 * when its ground truth has a positive integral. It counts as detected at threshold t when its
 * detection histogram has a nonzero bin at index t or above. Compute accumulates true and false
 * positives and negatives per threshold over all visit subfolders, then writes the counts, the
 * accuracy and two ROC point lists to text files in the working directory. It also draws three
 * small gray curves as PNGs. The counter arrays are sized from the first histogram, and images
 * that fail are counted as errors and skipped.
 */
package softwares.cmm.teleOphta;

import displays.Colors;

import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import measures.histogram.Histogram;

public class ROCcurveLesionDetection 
{
	/**
	 * Margin in pixels between each plot edge and its drawn axes.
	 */
	private final int Border = 10;
	private final Histogram histogram = new Histogram();
	private final ImageFeatures IF = new ImageFeatures();
	
	public void Compute(String detectionsfolder, String groundtruthfolder)throws Exception
	{
		File[] visits = new File(groundtruthfolder).listFiles();
		
		DataOutputStream outcm = new DataOutputStream(new FileOutputStream("Confusion_Matrix.txt"));
		DataOutputStream outacc = new DataOutputStream(new FileOutputStream("Curve_Accurracy.txt"));
		DataOutputStream outtp = new DataOutputStream(new FileOutputStream("CurveROC_Lesions.txt"));
		DataOutputStream outtn = new DataOutputStream(new FileOutputStream("CurveROC_NoLesion.txt"));
		
		int nbimages = 0;
		int nbErrors = 0;
		// Holds the histogram of the last processed image; after the loop its length sets the
		// accuracy plot width.
		int[] hist = null;
		
		//FN = images avec Lesions et detections < t .
		//FP = images sans Lesion et detections >= t .
		int[] fn=null;
		int[] fp=null;
		int[] tn=null;
		int[] tp=null;
		
		for(int v=0;v<visits.length;v++)
		{
			if(!visits[v].isDirectory()) continue;
			File[] images = visits[v].listFiles();
			for(int i=0;i<images.length;i++)
			{
				if(!images[i].isFile() || !images[i].getName().toLowerCase().contains(".png")) continue;
				
				try
				{
					BufferedImage groundtruth = ImageIO.Read(images[i].getAbsolutePath());
					BufferedImage detections = ImageIO.Read(detectionsfolder+"/"+visits[v].getName()+"/"+images[i].getName());
					
					// An all-zero ground truth has integral 0 and counts as lesion-free.
					IF.Integral(groundtruth);
					long integral = IF.Integral();
					
					boolean lesion = integral>0?true:false;
					
					histogram.Fill(detections);
					hist = histogram.getValues(0);
					
					// Sized on the first image; every later detection image must yield the same
					// number of bins.
					if(tp==null)
					{
						tp = new int[hist.length];
						tn = new int[hist.length];
						fp = new int[hist.length];
						fn = new int[hist.length];	
					}
					
					if(tp.length!=hist.length)
						throw new IllegalArgumentException("Images from result of detection not have identic type.");
					
					boolean found = false;
					// Scanning from the top bin down, found stays true once a nonzero bin is met,
					// so each image adds exactly one count per threshold. With 256 bins and a
					// lesion image whose highest nonzero bin is 100, thresholds 101..255 get fn
					// and 0..100 get tp.
					for(int t=hist.length-1;t>=0;t--)
					{
						if(hist[t]>0) found = true;
						
						if(lesion)
						{
							if(found) tp[t]++;
							else fn[t]++;
						}
						else
						{
							if(found) fp[t]++;
							else tn[t]++;
						}
					}
					
					// Counted only after all threshold counters are updated, which keeps the sum
					// check below valid.
					nbimages++;
					
				}catch(Exception e)
				{
					// The failing image is left out of every count, and only the error counter
					// records it.
					System.out.flush();
					System.out.println("fn "+(fn==null?"null":String.valueOf(fn.length)));
					e.printStackTrace();
					System.err.flush();
					nbErrors++;
				}catch(Error e)
				{
					System.out.flush();
					e.printStackTrace();
					System.err.flush();
					nbErrors++;
				}
			}
		}
		
		int marge = 20;
		// One column per threshold; the height of 120 leaves 100 rows for accuracy 0..1 between
		// the borders.
		BufferedImage cacc = new BufferedImage(Border*2+hist.length,120,BufferedImage.TYPE_BYTE_GRAY);
		ImageOperations.Fill(cacc, 255);
		ImageDrawer.Line(cacc,Border,Border, cacc.getWidth()-Border,Border,0, Colors.GRAY5);
		ImageDrawer.Line(cacc,Border,Border,Border, cacc.getHeight()-Border,0, Colors.GRAY5);
		
		// Each ROC value in 0..1 is plotted at Border + round(value*100), that is, pixels 10 to
		// 110.
		BufferedImage roctp = new BufferedImage(120,120,BufferedImage.TYPE_BYTE_GRAY);
		ImageOperations.Fill(roctp, 255);
		ImageDrawer.Line(roctp,Border,Border, roctp.getWidth()-Border,Border,0, Colors.GRAY5);
		ImageDrawer.Line(roctp,Border,Border,Border, roctp.getHeight()-Border,0, Colors.GRAY5);
		
		BufferedImage roctn = new BufferedImage(120,120,BufferedImage.TYPE_BYTE_GRAY);
		ImageOperations.Fill(roctn, 255);
		ImageDrawer.Line(roctn,Border,Border, roctn.getWidth()-Border,Border,0, Colors.GRAY5);
		ImageDrawer.Line(roctn,Border,Border,Border, roctn.getHeight()-Border,0, Colors.GRAY5);
		
		outcm.write(("Threshold TP TN FP FN\n").getBytes("ISO-8859-1"));
		for(int t=0;t<tp.length;t++)
		{
			if(tp[t]+tn[t]+fp[t]+fn[t]!=nbimages) throw new Error("tp[t]+tn[t]+fp[t]+fn[t] != nbimages.");
			
			outcm.write((t+" "+tp[t]+" "+tn[t]+" "+fp[t]+" "+fn[t]+"\n").getBytes("ISO-8859-1"));
			
			// Example: tp=30, tn=50 and nbimages=100 give 0.8, plotted at row 10+80=90; raster
			// rows grow downward.
			double accurracy = (tp[t]+tn[t])/(double)(nbimages);
			outacc.write((t+" "+accurracy+"\n").getBytes("ISO-8859-1"));
			cacc.getRaster().setSample(Border+t,Border+(int)(accurracy*100+.5),0, 0);
			
			//COURBE ROC des zones de Lesions.
			double specificity = 1-(tn[t]/(double)(tn[t]+fp[t]));
			double sensitivity = tp[t]/(double)(tp[t]+fn[t]);
			outtp.write((specificity+" "+sensitivity+"\n").getBytes("ISO-8859-1"));//fp et tn correspondent au horizontale.
			roctp.getRaster().setSample(Border+(int)(specificity*100+.5),Border+(int)(sensitivity*100+.5),0, 0);
			
			//COURBE ROC des zones de Saines.
			sensitivity = tn[t]/(double)(tn[t]+fp[t]);
			specificity = 1-(tp[t]/(double)(tp[t]+fn[t]));
			outtn.write((specificity+" "+sensitivity+"\n").getBytes("ISO-8859-1"));//fp et tn correspondent au horizontale.
			roctn.getRaster().setSample(Border+(int)(specificity*100+.5),Border+(int)(sensitivity*100+.5),0, 0);
		}
		
		outcm.close();
		outacc.close();
		outtp.close();
		outtn.close();
		
		ImageIO.Write(cacc, "Curve_Accurracy.png", ImageIO.PNG);
		
		ImageIO.Write(roctp, "CurveROC_Lesions.png", ImageIO.PNG);
		ImageIO.Write(roctn, "CurveROC_NoLesion.png", ImageIO.PNG);
		
		// The error count goes to stderr once all files are written.
		System.err.println("Program finished with "+nbErrors+" error(s).");
	}
}
