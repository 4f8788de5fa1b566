/*
 * Evaluates lesion-detection masks against ground truth over a tree of visit folders and writes a
 * report file for each run. Each public method lists the visit subfolders of the detections folder
 * and pairs each PNG with the same visit and name under the ground-truth path. It then scores the
 * pair, writes one report line and adds to running totals. The first two methods call private
 * overloads for each image and read the image results from the fields prefixed with l. The
 * four-argument Evaluate instead runs five quality evaluation functions held as fields and reports
 * their averages. Read or scoring failures are printed and counted in nbErrors.
 */
package softwares.cmm.teleOphta;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.Distance;
import measures.hedgehop.DistanceTools;
import measures.qef.MaximumSymmetricQEF;
import measures.qef.NumberQEF;
import measures.qef.RootMeanSquareSymmetricQEF;
import measures.qef.SimpleDetectionQEF;
import measures.qef.SurfaceQEF;

import morphology.segmentation.Skiz;

import processing.thresholding.Binary;

public class EvaluateLesionDetection 
{
private int nbErrors;
/**
 * Both matrices are reset to zeros at the start of every public method.
 */
private int [][]confusionmatrix=new int[2][2];
private int [][]confusionmatrixpixels=new int[2][2];
private ConnectedComponentLabeling ccl=new UnionFindCcl();
private Skiz skiz=new Skiz();
private Distance montanary=DistanceTools.CreateMontanariDistance(2, 7);
private Binary binary=new Binary(1); 

/**
 * Run totals (capitalized names) and results for one image (l prefix), for object and pixel
 * counts. The public methods add to the totals but never zero them, so a second call on the same
 * instance continues from the earlier totals.
 */
private int TruePositive, FalsePositive, FalseNegative, TruePositivePixel, FalsePositivePixel, FalseNegativePixel, ltp, lfp, lfn, ltppix, lfppix, lfnpix; 
/**
 * Distances for one image (local prefix) and their running sums; Evaluate divides the sums by the
 * image count at the end.
 */
private double distdetection,distgroundtruth,localdistdetection,localdistgroundtruth;
private final double Epsilon=0.001;
/**
 * Five quality evaluation functions reused for every image by the four-argument Evaluate.
 */
private MaximumSymmetricQEF maxqef=new MaximumSymmetricQEF();
private NumberQEF numqef=new NumberQEF();
private RootMeanSquareSymmetricQEF rmssqef=new RootMeanSquareSymmetricQEF();	
private SimpleDetectionQEF simqef=new SimpleDetectionQEF();
private SurfaceQEF surfqef=new SurfaceQEF();

public EvaluateLesionDetection()
	{
	}


public void EvaluateDot(File detectionsfile,String groundtruthfile,double distancesecurity) throws Exception
	{
	int total=0;
	
	//Initialisation
	File[] visits=detectionsfile.listFiles();
	
	int nb;
	nbErrors=0;
	
	Calendar cal=Calendar.getInstance();
	// The report is named from the current time with the month shifted from zero-based. Two runs
	// in the same second produce the same name, and the second one overwrites the first.
	DataOutputStream out=new DataOutputStream(new FileOutputStream("Evaluation_"+(1+cal.get(Calendar.MONTH))+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_at_"+cal.get(Calendar.HOUR_OF_DAY)+"_"+cal.get(Calendar.MINUTE)+"_"+cal.get(Calendar.SECOND)+".txt"));
	
	out.write(("detection "+detectionsfile.getAbsolutePath()+"\n").getBytes("ISO-8859-1"));
	out.write(("groundtruth "+groundtruthfile+"\n").getBytes("ISO-8859-1"));
	out.write(("security "+Double.toString(distancesecurity)+"\n").getBytes("ISO-8859-1"));
	
	// Each row is a separate int array, so the matrix is cleared row by row.
	for (int[] row : confusionmatrix) Arrays.fill(row, 0);
	for (int[] row : confusionmatrixpixels) Arrays.fill(row, 0);
	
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
						
						nb=EvaluateDot(detections,groundtruth,distancesecurity);
						// Each line reads ltp/nb lfp lfn path; for example ltp=3, nb=4, lfp=1,
						// lfn=1 gives 3/4 1 1 followed by the visit/file path.
						out.write((ltp+"/"+nb+" "+lfp+" "+lfn+" "+visits[v].getName()+"/"+images[i].getName()+"\n").getBytes("ISO-8859-1"));
						
						TruePositive+=ltp; FalsePositive+=lfp; FalseNegative+=lfn; total+=nb;
						}
					catch (Exception e)
						{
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
	
	// The final line gives summed true positives over the summed nb values, then the summed false
	// positives and false negatives.
	out.write(("Final "+TruePositive+"/"+total+" "+FalsePositive+" "+FalseNegative+"\n").getBytes("ISO-8859-1"));
	
	out.close();
	System.err.println("Program finished with "+nbErrors+" error(s).");
	
	} // EvaluateDot(File detectionsfile,String groundtruthfile,double distancesecurity)


private int EvaluateDot(BufferedImage detections,BufferedImage groundtruth,double distancesecurity)
	{
	throw new UnsupportedOperationException("Outdated, upgrade required!");
	}


public void Evaluate(File detectionsfile,String groundtruthfile) throws Exception
	{
	int total=0;
	
	//Initialisation
	File[] visits=detectionsfile.listFiles();
	
	int nb,i;
	int nbimage=0; 
	nbErrors=0;
	
	Calendar cal=Calendar.getInstance();
	DataOutputStream out=new DataOutputStream(new FileOutputStream("Evaluation_"+(1+cal.get(Calendar.MONTH))+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_at_"+cal.get(Calendar.HOUR_OF_DAY)+"_"+cal.get(Calendar.MINUTE)+"_"+cal.get(Calendar.SECOND)+".txt"));
	
	out.write(("detection "+detectionsfile.getAbsolutePath()+"\n").getBytes("ISO-8859-1"));
	out.write(("groundtruth "+groundtruthfile+"\n").getBytes("ISO-8859-1"));
	
	for (int[] row : confusionmatrix) Arrays.fill(row, 0);
	for (int[] row : confusionmatrixpixels) Arrays.fill(row, 0);
	
	// On explore tous les patiens
	for (int v=0;v<visits.length;v++)
		{
		if (visits[v].isDirectory())
			{
			// On explore tous les fichiers
			File[] images=visits[v].listFiles();

			for (i=0;i<images.length;i++)
				{
				if ((images[i].isFile())&&(images[i].getName().toLowerCase().contains(".png")))
					{
					try
						{
						BufferedImage detections=ImageIO.Read(images[i].getAbsolutePath());
						BufferedImage groundtruth=ImageIO.Read(groundtruthfile+"/"+visits[v].getName()+"/"+images[i].getName());
						
						// Only the detections are converted when they are not TYPE_BYTE_BINARY;
						// the ground truth is passed on as read.
						if (detections.getType()!=BufferedImage.TYPE_BYTE_BINARY) detections=binary.Filter(detections, 1);
						
						nb=Evaluate(detections,groundtruth);
						// Each line holds ltp/nb, lfp and lfn, then the pixel counts ltppix,
						// lfppix and lfnpix, then the ground-truth and detection distances, then
						// the visit/file path.
						out.write((ltp+"/"+nb+" "+lfp+" "+lfn+" "+ltppix+" "+lfppix+" "+lfnpix+" "+localdistgroundtruth+" "+localdistdetection+" "+visits[v].getName()+"/"+images[i].getName()+"\n").getBytes("ISO-8859-1"));
						
						TruePositive+=ltp; FalsePositive+=lfp; FalseNegative+=lfn; 
						TruePositivePixel+=ltppix; FalsePositivePixel+=lfppix; FalseNegativePixel+=lfnpix;
						distgroundtruth+=localdistgroundtruth; distdetection+=localdistdetection;
						// nbimage counts only images whose whole try block ran, and it is the
						// divisor for the averaged distances.
						total+=nb; nbimage++;
						}
					catch (Exception e)
						{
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
	
	// Distances are averaged per image while the counts below stay as sums; for example, local
	// distances 2.0 and 4.0 over 2 images give 3.0.
	distdetection/=(double)nbimage;
	distgroundtruth/=(double)nbimage;
	out.write(("Final "+TruePositive+"/"+total+" "+FalsePositive+" "+FalseNegative+"\n").getBytes("ISO-8859-1"));
	out.write(("Final Pixel "+TruePositivePixel+" "+FalsePositivePixel+" "+FalseNegativePixel+"\n").getBytes("ISO-8859-1"));
	// The order is ground-truth distance then detection distance, the same as in the per-image
	// lines.
	out.write(("Distances "+distgroundtruth+" "+distdetection+"\n").getBytes("ISO-8859-1"));
	
	out.close();
		
	System.err.println("Program finished with "+nbErrors+" error(s).");
	
	} // Evaluate(File detectionsfile,String groundtruthfile)


private int Evaluate(BufferedImage detections,BufferedImage groundtruth)
	{
	throw new UnsupportedOperationException("Outdated, upgrade required!");
	}

public void Evaluate(File detectionsfile,String groundtruthfile,int sizese,int nbCPU) throws Exception
	{
	//Initiatlisation
	File[] visits=detectionsfile.listFiles();
	
	int i;
	int nbimage=0; 
	nbErrors=0;
	
	Calendar cal=Calendar.getInstance();
	DataOutputStream out=new DataOutputStream(new FileOutputStream("Evaluation_"+(1+cal.get(Calendar.MONTH))+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_at_"+cal.get(Calendar.HOUR_OF_DAY)+"_"+cal.get(Calendar.MINUTE)+"_"+cal.get(Calendar.SECOND)+".txt"));
	
	out.write(("detection "+detectionsfile.getAbsolutePath()+"\n").getBytes("ISO-8859-1"));
	out.write(("groundtruth "+groundtruthfile+"\n\n").getBytes("ISO-8859-1"));
	// The header columns map to sim, num, surf, rms and max, the order used by every data line
	// below.
	out.write(("Detection Number Surface Distance Maximum\n").getBytes("ISO-8859-1"));
    
	for (int[] row : confusionmatrix) Arrays.fill(row, 0);
	for (int[] row : confusionmatrixpixels) Arrays.fill(row, 0);
	
	
	BufferedImage detections, groundtruth;
	double surf=0,sim=0,rms=0,num=0,max=0;
	double lsurf, lsim, lrms, lnum, lmax;
	
	// On explore tous les patiens
	for (int v=0;v<visits.length;v++)
		{
		if (visits[v].isDirectory())
			{
			// On explore tous les fichiers
			File[] images=visits[v].listFiles();

			for (i=0;i<images.length;i++)
				{
				if ((images[i].isFile())&&(images[i].getName().toLowerCase().contains(".png")))
					{
					try
						{
						detections=ImageIO.Read(images[i].getAbsolutePath());
						groundtruth=ImageIO.Read(groundtruthfile+"/"+visits[v].getName()+"/"+images[i].getName());
						
						// Both images are converted to TYPE_BYTE_BINARY before scoring, unlike the
						// two-argument Evaluate, which converts only the detections.
						if (detections.getType()!=BufferedImage.TYPE_BYTE_BINARY) detections=binary.Filter(detections, 1);
						if (groundtruth.getType()!=BufferedImage.TYPE_BYTE_BINARY) groundtruth=binary.Filter(groundtruth, 1);
						
						// Each QEF receives the same image pair, the structuring element size
						// sizese and the thread count nbCPU.
						lmax=maxqef.Evaluate(detections, sizese, nbCPU, groundtruth);
						lnum=numqef.Evaluate(detections, sizese, nbCPU, groundtruth);
						lrms=rmssqef.Evaluate(detections, sizese, nbCPU, groundtruth);	
						lsim=simqef.Evaluate(detections, sizese, nbCPU, groundtruth);
						lsurf=surfqef.Evaluate(detections, sizese, nbCPU, groundtruth);
						
						// Sums are kept for each measure and divided by nbimage once all folders
						// are done.
						max+=lmax;
						num+=lnum;
						rms+=lrms;	
						sim+=lsim;
						surf+=lsurf;
						
						
						out.write((lsim+" "+lnum+" "+lsurf+" "+lrms+" "+lmax+" "+visits[v].getName()+"/"+images[i].getName()+"\n").getBytes("ISO-8859-1"));
						nbimage++;
						}
					catch (Exception e)
						{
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

	// The final line holds the mean of each measure over the counted images, in the same column
	// order; for example, lsim values 0.8 and 0.6 give 0.7.
	max/=(double)nbimage;
	num/=(double)nbimage;
	rms/=(double)nbimage;	
	sim/=(double)nbimage;
	surf/=(double)nbimage;	
	
	
	out.write((sim+" "+num+" "+surf+" "+rms+" "+max+"\n").getBytes("ISO-8859-1"));
	
	out.close();
		
	System.err.println("Program finished with "+nbErrors+" error(s).");
	} // Evaluate(File detectionsfile,String groundtruthfile,int sizese,int nbCPU)

} // public class EvaluateLesionDetection
