/*
 * Trains a Weka classifier on a tabular learning set, then scores either candidate rows from
 * per-image feature tables or every masked pixel of color images. Each public method builds the
 * classifier and keeps the first training instance as a reusable template. It then walks a folder
 * tree, writing a grayscale PNG score map per image and XML detection elements to the stream held
 * in out. ClassifyFromCharOphDiat feeds the row-based private Classify; Classify and
 * ClassifyDiabRet feed the pixel-based one, which also summarizes mask components. Per-image
 * failures are caught, counted in nbErrors and reported at the end.
 */
package softwares.cmm.teleOphta;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageIO;
import images.ImageOperations;
import images.colorSpace.HLS;
import images.colorSpace.HSV;
import images.colorSpace.Lab;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import weka.classifiers.Classifier;
import weka.classifiers.meta.Bagging;
import weka.classifiers.trees.RandomForest;
import weka.core.Instance;
import weka.core.Instances;

public class ClassifyPixelsExsudats
{
/**
 * Count of images whose processing threw an Exception or Error; reset at the start of each public
 * method and printed at its end.
 */
private int nbErrors;
/**
 * Training set; emptied with delete() right after training, so only its header stays in use
 * through the template instance.
 */
private Instances instances = null;
private HLS hls = new HLS();
private HSV hsv = new HSV();
private Lab lab = new Lab();
/**
 * Labels connected components of the mask in the pixel path; reused across images.
 */
private ConnectedComponentLabeling ccl = new UnionFindCcl();

/**
 * XML stream shared by the public methods and both private Classify methods; reassigned per
 * patient or per run.
 */
private DataOutputStream out = null;

/**
 * Column indices of the centre and area in the unfiltered feature table, set just before each
 * row-based Classify call.
 */
private int colcx;
private int colcy;
private int colarea;
public void ClassifyFromCharOphDiat(File rootchar,File rootim, FichierTabule trainingset,
		List<String> deletecolumns, List<String> deletecolumns2,String[] columnames,FichierTabule bestsysres, 
		Classifier classifier, String folderout,String namecolcx, String namecolcy, String namecolarea, boolean wait, String start, String end) throws Exception	{
//remove excluded/deselected columns from trainingset
if( trainingset.Width()-deletecolumns.size()!=bestsysres.Width())	{
	// Column count check: after the deletecolumns are removed, the training table must be as wide
	// as the selection row, whose last column stands for the target.
	throw new IllegalArgumentException("workingfile.Width() != sysres.Width().");
	}

File dest = new File(folderout+"/");
if(!dest.exists())
	{dest.mkdirs();}

trainingset.ClearSelection();
trainingset.ClearExclusion();
for(int x=0;x<deletecolumns.size();x++)
{
trainingset.setExcludedColumn(deletecolumns.get(x), true);
}
// Two-stage column filtering: first the named deletecolumns, then every feature whose flag in row
// 0 of bestsysres is 0. The last column is not in the loop, so the target is always kept.
FichierTabule modelfile = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcludedColumns(trainingset);
for(int x=0;x<(bestsysres.Width()-1);x++)
{
	modelfile.setExcludedColumn(x,(bestsysres.getValueInt(0, x)==0));		
}
modelfile = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcludedColumns(modelfile);
modelfile.Write(folderout+"/ModelFile.txt", false);
modelfile.setNominal(modelfile.Width()-1, true);
modelfile.Target(modelfile.Width()-1);
// The last column becomes the nominal class so Weka trains a classifier rather than a regressor.
instances = FichierTabuleConverter.FichierTabuleToWekaInstances(modelfile, "LearningSet");
classifier.buildClassifier(instances);
// The first row is kept as a template whose attribute layout matches training. Its values are
// overwritten for each candidate, and it still works after delete() empties the set.
Instance instance = instances.firstInstance();
instances.delete();



File[] patients = rootchar.listFiles();
BufferedImage result = null;
// Sorting by path makes patient order deterministic, which the start/end window below depends on.
Arrays.sort(patients);
FichierTabule filechar = null;
nbErrors = 0;
for(int patientIndex = 0;patientIndex<patients.length;patientIndex++)	{
// Only directories whose name contains "P" are treated as patients.
if(patients[patientIndex].isDirectory() && patients[patientIndex].getName().contains("P"))		
	{
	// Range window: when wait starts true, patients are skipped until one whose name contains
	// start. Processing then runs until a name containing end has been processed (inclusive, see
	// below). With wait false, start is ignored.
	if(wait)	{
		if(patients[patientIndex].getName().contains(start))	{
			wait=false;
			}
		}
	if(!wait )	{
		dest=new File(folderout+"/"+patients[patientIndex].getName()+"/");
		if(!dest.exists())
			{	dest.mkdirs();}

		// One XML file per patient, named after the patient folder and closed after all its
		// visits.
		out	=new DataOutputStream(new FileOutputStream(folderout+"/"+patients[patientIndex].getName()+"/"+patients[patientIndex].getName()+".xml"));
		File[] visits = patients[patientIndex].listFiles();
		
		for(int v = 0;v<visits.length;v++)		{
		if(visits[v].isDirectory())
			{
			File[] characteristics = visits[v].listFiles();
			
			dest=new File(folderout+"/"+patients[patientIndex].getName()+"/"+visits[v].getName()+"/");
			if(!dest.exists())			{
				dest.mkdirs();
				}
			
			for(int i = 0;i<characteristics.length;i++)
				{
				if(characteristics[i].isFile() && characteristics[i].getName().contains(".txt"))
					{
					try {
					// Drops the last four characters (".txt") to get the image base name. The PNG
					// of that name under rootim is read only for its size.
					String name  =characteristics[i].getName().substring(0,characteristics[i].getName().length()-4);
					BufferedImage image =ImageIO.Read(rootim.getAbsolutePath()+"/"+patients[patientIndex].getName()+"/"+visits[v].getName()+"/"+name+".png");
					int width = image.getWidth();
					int height  = image.getHeight();
					FichierTabule filecharough = new FichierTabule(characteristics[i].getAbsolutePath(),false);
					
					// Candidate tables get the same column filtering as training, with
					// deletecolumns2 as the first-stage list. An empty table skips classification
					// but still produces an empty detectionsimage element and an all-zero PNG.
					if(0<filecharough.Height())	{
						
						filecharough.setColumnsNames(columnames);
						 
						for(int x=0;x<deletecolumns2.size();x++)
							{
							filecharough.setExcludedColumn(deletecolumns2.get(x), true);
							}
						

						filechar = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcludedColumns(filecharough);
						for(int x=0;x<(bestsysres.Width()-1);x++)
							{
							filechar.setExcludedColumn(x,(bestsysres.getValueInt(0, x)==0));		
							}
						filechar = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcludedColumns(filechar);
						}
					else {filechar=filecharough;}
					
					// The result buffer is reused when consecutive images share a size and only
					// cleared to 0; a new one is allocated otherwise.
					if((result==null) || (result.getWidth()!=width) || (result.getHeight()!=height))
						{
						result=null;
						result = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_GRAY);
						}
					else {ImageOperations.Fill(result,0);}
					out.write("<detectionsimage>\n".getBytes("ISO-8859-1"));
					out.write("<imagedescription ".getBytes("ISO-8859-1"));
					out.write(("patient=\""+patients[patientIndex].getName()+"\" ").getBytes("ISO-8859-1"));
					out.write(("visit=\""+visits[v].getName()+"\" ").getBytes("ISO-8859-1"));
					out.write(("image=\""+name+"\"/>\n").getBytes("ISO-8859-1"));
					if(0<filecharough.Height())	{
					// Columns are looked up in the unfiltered table, since the coordinates and
					// area may have been deleted from the features. Row i still matches in both
					// tables because only columns were removed.
					colcx = filecharough.ColumnNumber(namecolcx);
					colcy = filecharough.ColumnNumber(namecolcy);
					colarea = filecharough.ColumnNumber(namecolarea);
					Classify(filechar,classifier,instance,result,filecharough, out);
					}
					out.write("</detectionsimage>\n".getBytes("ISO-8859-1"));
					ImageIO.Write(result,dest+"/"+name+".png", ImageIO.PNG);
					image = null;
					filechar = null;
					}
					
					catch(Exception e) {
						e.printStackTrace();
						nbErrors++;
						}
					
					catch(Error e) {
						e.printStackTrace();
						nbErrors++;
						}
					}
				}
			}

		}
		out.close();
		}
	// The end test runs after processing, so the patient matching end is included before waiting
	// resumes.
	if(!wait)	{
	if(patients[patientIndex].getName().contains(end))	{
		wait =true;
		}
	}
	}
}
System.err.println("Program finished with "+nbErrors +" error(s).");
}	



/**
 * For each candidate row, fills the template with the row's features, takes the probability of the
 * second class value as risk, and writes it into one pixel at the candidate centre and into a
 * detection element.
 */
private void Classify(FichierTabule chars, Classifier classifier, Instance instance,BufferedImage result, FichierTabule training,DataOutputStream out) throws Exception {
if(instance.numAttributes()!=chars.Width()+1)
	{
	// The template has one more attribute than the filtered table: the class.
	throw new IllegalArgumentException("instance.numAttributes() != chars.Width()+1 => "+instance.numAttributes()+" vs "+chars.Width()+"+1");
	}

byte[] res = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
final int width = result.getWidth();


for(int i = 0;i<chars.Height();i++)		{


		for(int col = 0;col<chars.Width();col++)
			{
			// column type: 0 = integer, 1 = double
			switch(chars.ColumnType(col))	{
				case FichierTabule.INTEGER:
					instance.setValue(col, chars.getValueInt(i, col));
					break;
				case FichierTabule.DOUBLE:
					instance.setValue(col, chars.getValueDouble(i, col));
					break;
				default:
					throw new IllegalArgumentException("Attribute is neither INTEGER or DOUBLE. Must not occured.");
				}
		
			}
		double[] distribution = classifier.distributionForInstance(instance);
		double risk = distribution[1];

		int bx = training.getValueInt(i,colcx);
		int by = training.getValueInt(i, colcy);
		int size = training.getValueInt(i, colarea);
		
		// Risk is scaled to 0–255 with rounding: risk 0.6 gives 255*0.6+0.5 = 153.5, stored as
		// 153. res is row-major, so the index is by*width+bx.
		res[by*width+bx]=(byte) (255f*risk+0.5f);
		out.write("<detection type=\"exsudat\" ".getBytes("ISO-8859-1"));
		out.write(("xcentre=\""+bx+"\" ").getBytes("ISO-8859-1"));
		out.write(("ycentre=\""+by+"\" ").getBytes("ISO-8859-1"));
		out.write(("area=\""+size+"\" ").getBytes("ISO-8859-1"));
		out.write(("risk=\""+risk+"\"/>\n").getBytes("ISO-8859-1"));
        distribution = null;
		}
	res=null;
}	


/**
 * Trains on file with its last attribute as the nominal class. For each PNG in each visit
 * subfolder of masks, it classifies the same-named image under src inside that mask and writes the
 * map to folderout/visit/.
 */
public void Classify(File src, File masks,Classifier classifier, FichierTabule file, String folderout,String fileout, boolean replacebymean ) throws Exception	{
File[] visits = masks.listFiles();
BufferedImage result = null;
out	=new DataOutputStream(new FileOutputStream(fileout));
nbErrors = 0;
file.setNominal(file.nbAttribut()-1, true);
instances = FichierTabuleConverter.FichierTabuleToWekaInstances(file, "LearningSet");
instances.setClassIndex(file.nbAttribut()-1);
classifier.buildClassifier(instances);
Instance instance = instances.firstInstance();
instances.delete();
out.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n".getBytes("ISO-8859-1"));
for(int v = 0;v<visits.length;v++)
	{
	if(visits[v].isDirectory())
		{
		File[] images = visits[v].listFiles();
		File dest=new File(folderout+"/"+visits[v].getName()+"/");
		if(!dest.exists())
			{dest.mkdirs();}
		for(int i = 0;i<images.length;i++)
			{
			if(images[i].isFile() && images[i].getName().toLowerCase().contains(".png"))
				{
				try {
				BufferedImage image =ImageIO.Read(src.getAbsolutePath()+"/"+visits[v].getName()+"/"+images[i].getName());
				BufferedImage mask =ImageIO.Read(images[i].getAbsolutePath());
				int width = image.getWidth();
				int height  = image.getHeight();

				if((result==null) || (result.getWidth()!=width) || (result.getHeight()!=height))
					{
					result = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_GRAY);
					}
				else {ImageOperations.Fill(result,0);}
				out.write("<detectionsimage>\n".getBytes("ISO-8859-1"));
				out.write("<imagedescription ".getBytes("ISO-8859-1"));
				out.write(("visit=\""+visits[v].getName()+"\" ").getBytes("ISO-8859-1"));
				out.write(("image=\""+images[i].getName()+"\"/>\n").getBytes("ISO-8859-1"));
				Classify(image,mask,classifier,instance,result,out,replacebymean);
				out.write("</detectionsimage>\n".getBytes("ISO-8859-1"));
				// Output name is the input name minus its last four characters, plus ".png".
				ImageIO.Write(result,dest+"/"+images[i].getName().substring(0,images[i].getName().length()-4)+".png", ImageIO.PNG);
				image = null;
				}
				catch(Exception e) {
					e.printStackTrace();
					nbErrors++;
					}catch(Error e)
					{
					e.printStackTrace();
					nbErrors++;
					}
				}
			}
		dest=null;
		}
	}
System.err.println("Program finished with "+nbErrors +" error(s).");
}


/**
 * Same as the visit-based Classify, but src and masks are flat folders matched by file name. There
 * are no visit attributes and all maps go directly into folderout.
 */
public void ClassifyDiabRet(File src, File masks,Classifier classifier, FichierTabule file,
		String folderout,String fileout, boolean replacebymean ) throws Exception	{
BufferedImage result = null;
out	=new DataOutputStream(new FileOutputStream(fileout));
nbErrors = 0;
file.setNominal(file.nbAttribut()-1, true);
instances = FichierTabuleConverter.FichierTabuleToWekaInstances(file, "LearningSet");
instances.setClassIndex(file.nbAttribut()-1);
classifier.buildClassifier(instances);
Instance instance = instances.firstInstance();
instances.delete();
out.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n".getBytes("ISO-8859-1"));

File dest=new File(folderout+"/");
if(!dest.exists())
	{dest.mkdirs();}
File[] images = src.listFiles();
for(int i = 0;i<images.length;i++)
	{
	if(images[i].isFile() && images[i].getName().toLowerCase().contains(".png"))
		{
		try {
		BufferedImage image =ImageIO.Read(src.getAbsolutePath()+"/"+images[i].getName());
		BufferedImage mask =ImageIO.Read(masks.getAbsolutePath()+"/"+images[i].getName());
		int width = image.getWidth();
		int height  = image.getHeight();

		if((result==null) || (result.getWidth()!=width) || (result.getHeight()!=height))
			{
			result = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_GRAY);
			}
		else {ImageOperations.Fill(result,0);}
		out.write("<detectionsimage>\n".getBytes("ISO-8859-1"));
		out.write("<imagedescription ".getBytes("ISO-8859-1"));
		out.write(("image=\""+images[i].getName()+"\"/>\n").getBytes("ISO-8859-1"));
		Classify(image,mask,classifier,instance,result,out,replacebymean);
		out.write("</detectionsimage>\n".getBytes("ISO-8859-1"));
		ImageIO.Write(result,dest+"/"+images[i].getName().substring(0,images[i].getName().length()-4)+".png", ImageIO.PNG);
		image = null;
		}
		catch(Exception e) {
			e.printStackTrace();
			nbErrors++;
			}catch(Error e)
			{
			e.printStackTrace();
			nbErrors++;
			}
		}
	}
System.err.println("Program finished with "+nbErrors +" error(s).");
}





/**
 * Scratch array for one component's pixel scores, sorted for the median; it grows to the largest
 * component seen and is never shrunk.
 */
private int[] buffer = new int[10000];

/**
 * Scores every nonzero-mask pixel of a 3-byte-per-pixel image into result, then writes one
 * detection per connected component of the mask. The detection gives centroid, area and mean,
 * median, min and max of the scores. The component may then be flattened to its mean.
 */
private void Classify(BufferedImage image, BufferedImage mask,Classifier classifier, Instance instance, 
		BufferedImage result,DataOutputStream out, boolean replacebymean) throws Exception {
final int width  = image.getWidth();
final int height  = image.getHeight();
float[] rgb = new float[3];
byte[] im = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
byte[] mas = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
byte[] res = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
final int length = im.length;

int b,r,v;
int xres=0;
// x steps through the interleaved image three bytes at a time, while xres indexes the
// one-byte-per-pixel mask and result. Byte order is blue, green, red.
for(int x = 0;x<length;x+=3,xres++)		{
		
		if( (mas[xres]&0xff) >0)	{
			r = im[x+2]&0xff;
			v = im[x+1]&0xff;
			b = im[x]&0xff;
			// Pure black pixels inside the mask get 0 without being classified.
			if(r==0 && v==0 && b==0)
				{
				res[xres] = (byte)(0);
				}
			else {
			rgb[0] = r/255f;
			rgb[1] = v/255f;
			rgb[2] = b/255f;
				float sum = rgb[0]+rgb[1]+rgb[2];
				float[] reshls = hls.fromRGB(rgb);
				float[] reshsv = hsv.fromRGB(rgb);
				float[] reslab = lab.fromRGB(rgb);
				int nb = 0;
				// The feature vector must match the training columns for each classifier type.
				// Non-RandomForest Bagging uses 7 values: blue, red chromaticity, first HLS
				// component, third HSV component and the three Lab components. RandomForest uses
				// 11. RandomForest is excluded from the first branch explicitly. Other classifier
				// types set nothing, so the template keeps its previous values.
				if(classifier instanceof Bagging && !(classifier instanceof RandomForest))
					{
					instance.setValue(nb++,(double)rgb[2]);
					instance.setValue(nb++,(double)(rgb[0]/sum));
					instance.setValue(nb++,(double)reshls[0]);
					instance.setValue(nb++,(double)reshsv[2]);
					instance.setValue(nb++,(double)reslab[0]);
					instance.setValue(nb++,(double)reslab[1]);
					instance.setValue(nb++,(double)reslab[2]);
					}
				else if(classifier instanceof RandomForest)
					{
						
					instance.setValue(nb++,(double)(rgb[0]/sum));
					instance.setValue(nb++,(double)(rgb[1]/sum));
					instance.setValue(nb++,(double)(rgb[2]/sum));
					instance.setValue(nb++,(double)reshls[0]);
					instance.setValue(nb++,(double)reshls[1]);
					instance.setValue(nb++,(double)reshls[2]);
					instance.setValue(nb++,(double)reshsv[1]);
					instance.setValue(nb++,(double)reshsv[2]);
					instance.setValue(nb++,(double)reslab[0]);
					instance.setValue(nb++,(double)reslab[1]);
					instance.setValue(nb++,(double)reslab[2]);
					}
				try {
				double[] distribution = classifier.distributionForInstance(instance);
				// Unlike the row path, this stores the probability of the first class value. A
				// failed prediction is only printed and leaves the pixel as it was (0 after the
				// clear).
				res[xres] = (byte)(255*distribution[0]+0.5);
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
		}
		}
ccl.Label(mask,0,true);
int[] labels = ccl.Labels1D();
int[] sizes = ccl.Sizes();
int nbccl = ccl.ConnectedComponentsNumber();
int size,min,max,bx,by,pos;
float sum;
// Each component scan covers the whole label array in row-major order, matching res. The cost is
// therefore components times pixels.
for(int c = 1;c<=nbccl;c++)
	{
	size=0;
	sum =0; min = 255;max=0;
	by=0;
	bx=0;
	// Grows the scratch buffer so that sizes[c] values fit.
	if(buffer.length<sizes[c])
		{buffer=null;buffer = new int[sizes[c]];}
	out.write("<detection type=\"exsudat\" ".getBytes("ISO-8859-1"));
	pos=0;
	for(int y = 0;y<height;y++)
		{
		for(int x = 0;x<width;x++,pos++)
			{
			if(labels[pos] == c)
				{
				v = res[pos]&0xff;
				buffer[size++] = v;
				sum+=v;
				if(v<min)
					{min=v;}
				if(max<v)
					{max=v;}
				bx+=x;
				by+=y;
				}
			}
		}
	if(size!=sizes[c])	{
		// A mismatch between the scanned pixel count and the labeller's size is raised as an
		// Error. The caller catches it and counts it as a failed image.
		throw new Error("souci size");
		}
	Arrays.sort(buffer,0,size);
	// Centroid is the mean coordinate rounded to nearest: x values 3 and 4 give 7/2+0.5 = 4.
	out.write(("xcentre=\""+(int)(((float)bx)/size+0.5f)+"\" ").getBytes("ISO-8859-1"));
	out.write(("ycentre=\""+(int)(((float)by)/size+0.5f)+"\" ").getBytes("ISO-8859-1"));
	out.write(("area=\""+size+"\" ").getBytes("ISO-8859-1"));
	out.write(("average=\""+sum/size/255f+"\" ").getBytes("ISO-8859-1"));
	// Median takes index size/2 of the sorted scores, the upper middle for even sizes: scores
	// 10,20,30,40 give index 2, so 30, reported as 30/255.
	out.write(("median=\""+(buffer[size/2]/255f)+"\" ").getBytes("ISO-8859-1"));
	out.write(("min=\""+(min/255f)+"\" ").getBytes("ISO-8859-1"));
	out.write(("max=\""+(max/255f)+"\"/>\n").getBytes("ISO-8859-1"));
	
	// The component is overwritten with its rounded mean only after its statistics are written.
	// Components do not overlap, so later components' statistics are unaffected.
	if(replacebymean)	{
		int s = width*height;
		int average = (int)((double)sum/size+0.5);
		for(pos=0;pos<s;pos++)		{
			if(labels[pos] == c)			{
				res[pos]=(byte)average;
					}
			}
	}
	
	}
}
}
