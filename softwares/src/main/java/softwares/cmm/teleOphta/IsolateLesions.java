/*
 * Cuts one crop of a source image for each connected component of a matching annotation image,
 * enlarging each bounding box by a margin that shrinks when components are close together. Isolate
 * labels the annotation with the shared labelling object, and BoudingBoxesAndDistances then reads
 * the same labelling to fill the box and margin arrays, so it must run right after Label. The crop
 * file names record the visit, the annotation name, the component number, the enlarged box and the
 * source size.
 */
package softwares.cmm.teleOphta;

import arrays.ArrayConverter;

import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.io.File;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.Distance;
import measures.hedgehop.DistanceTools;

import morphology.StructuringElement;
import morphology.segmentation.Skiz;

public class IsolateLesions 
{	
	/**
	 * Shared state: Label stores the labels and the component count, and the later calls on this
	 * object read them.
	 */
	private ConnectedComponentLabeling ccl = new UnionFindCcl();
	
	/**
	 * Indexed by component label from 1 to the count. Slot 0 is left for the background.
	 */
	private int[] minx, maxx, miny, maxy, sizes;
	private double[][] distances; 
	private Metric metric = new Euclidian();
	private Skiz skiz = new Skiz();
	private Distance dist = DistanceTools.CreateMontanariDistance(2,7);
	
	private int nbErrors;
	
	/**
	 * Annotations are found as PNG files under each visit folder of annotationspath. The source
	 * image is sourcepath/visit/prefix.png, where prefix is the annotation name up to its first
	 * underscore.
	 */
	public void Isolate(File annotationspath, String sourcepath, String dest, int size, int security, int nbCPU)
	{	File[] visits = annotationspath.listFiles();
		nbErrors = 0;
		for(int v=0; v<visits.length; v++)	
		{	if(visits[v].isDirectory()) 	
			{	File[] images = visits[v].listFiles();
				for(int i=0; i<images.length; i++) if(images[i].isFile()) if(images[i].getName().toLowerCase().contains(".png")) 
				{try{String name = images[i].getName().substring(0, images[i].getName().indexOf('_'));
					 BufferedImage annotation = ImageIO.Read(images[i].getAbsolutePath());
					 BufferedImage source = ImageIO.Read(sourcepath+"/"+visits[v].getName()+"/"+name+".png");
					 ccl.Label(annotation, 0, true);
					 // Must come after Label, because the box and margin arrays are built from
					 // that labelling.
					 BoudingBoxesAndDistances(annotation, size, security, nbCPU);
					 for(int cc=1; cc<=ccl.ConnectedComponentsNumber(); cc++)
					 {BufferedImage result = ImageNew.SubImageWH(source, minx[cc]-sizes[cc], miny[cc]-sizes[cc], maxx[cc]-minx[cc]+2*sizes[cc], maxy[cc]-miny[cc]+2*sizes[cc]);
					  // Example: minx 100, maxx 110 and margin 20 crop from x 80 with width 50,
					  // and the name records 80 and 130. Component 7 is padded to "07".
					  ImageIO.Write(result, dest+"/"+visits[v].getName()+"_"+images[i].getName().substring(0, images[i].getName().length()-4)+"_"+(cc<10?"0":"")+cc+"_BB"+(minx[cc]-sizes[cc])+"x"+(miny[cc]-sizes[cc])+"X"+(maxx[cc]+sizes[cc])+"x"+(maxy[cc]+sizes[cc])+"_ImDim"+source.getWidth()+"x"+source.getHeight()+".png", ImageIO.PNG);
					  result = null;
					 }
					 annotation = null;
					 source = null;
					}
				 catch (Exception e){System.out.flush();System.err.println((++nbErrors)+" - Exception - "+e.getMessage());System.err.flush(); e.printStackTrace();}
				 catch (Error e){System.out.flush();System.err.println((++nbErrors)+" - Error - "+e.getMessage());System.err.flush(); e.printStackTrace();}
				}			
				images = null;
			}
		}
		System.err.println("Program finished with "+nbErrors+" error(s).");					
	}
			
	/**
	 * Sets each component's margin to size, then lowers it according to its neighbours.
	 */
	private void BoudingBoxesAndDistances(BufferedImage annotation, int size, int security, int nbCPU)
	{int counter = ccl.ConnectedComponentsNumber();
	 int[][] labels = ArrayConverter.to2D(ccl.Labels1D(), annotation.getWidth(), annotation.getHeight());
	 int x, y, i;
	 final int width = labels[0].length, height = labels.length;
	 // The arrays are reallocated only when the component count changes, so values from the
	 // previous annotation are overwritten by the start values below.
	 if(maxx==null || counter+1!=maxx.length)
	 {	minx = new int[counter+1]; 
		maxx = new int[counter+1]; 
		miny = new int[counter+1]; 
		maxy = new int[counter+1];
		distances = new double[counter+1][counter+1];
		sizes = new int[counter+1];
	 }
		// Boxes start inverted at the image size and 0, so the first pixel of each label sets both
		// limits.
		for(i=1; i<=counter; i++) 
		{	minx[i]=width; miny[i]=height; maxx[i]=maxy[i]=0;
			sizes[i] = size;
		}
		for(y=0; y<height; y++) for(x=0; x<width; x++) if(labels[y][x]>0)
		{	if(x<minx[labels[y][x]]) minx[labels[y][x]] = x; 
			if(x>maxx[labels[y][x]]) maxx[labels[y][x]] = x; 
			if(y<miny[labels[y][x]]) miny[labels[y][x]] = y; 
			if(y>maxy[labels[y][x]]) maxy[labels[y][x]] = y; 
		}
		labels = null;
		//Working on distances
		boolean pointmode = true;		
		// Point mode holds only if every component spans a single column, so its (minx, miny)
		// corner stands for the whole component.
		for(i=1; pointmode&i<=counter; i++) 
		{	if(minx[i]!=maxx[i]) pointmode=false; 
		}
		if(pointmode)
		{	//Distances between points
			for(y=1; y<counter; y++) 
			{	distances[y][y] = 0;	
				for(x=y+1; x<=counter; x++)
				{	distances[x][y] = distances[y][x] = metric.Distance(minx[x],miny[x],0.0, minx[y],miny[y],0.0);
					// Example: size 20, security 5 and a distance of 18 give 18 < 25, so both
					// margins drop to 13. Margins only ever decrease.
					if(distances[x][y] < size+security) 
					{	if(sizes[x]>distances[x][y]-security) sizes[x]=(int)distances[x][y]-security;
						if(sizes[y]>distances[x][y]-security) sizes[y]=(int)distances[x][y]-security;						
					}
				}
			}
		}
		else 
		{	skiz.Filter(annotation, new StructuringElement(7, StructuringElement.MONTANARI), 0, nbCPU);
			// SKIZ splits the image into influence zones, one around each annotated component.
			labels = ArrayConverter.to2D(skiz.OutputLabels(), width, height);
			// Each margin shrinks while all four corners of the enlarged box lie in a zone other
			// than the one at the box's top-left pixel. It stops once any corner shares that zone,
			// or at zero.
			for(i=1; i<=counter; i++)	
				while(sizes[i]>0 && labels[miny[i]-sizes[i]][minx[i]-sizes[i]]!=labels[miny[i]][minx[i]] && labels[maxy[i]+sizes[i]][minx[i]-sizes[i]]!=labels[miny[i]][minx[i]] && labels[maxy[i]+sizes[i]][maxx[i]+sizes[i]]!=labels[miny[i]][minx[i]] && labels[miny[i]-sizes[i]][maxx[i]+sizes[i]]!=labels[miny[i]][minx[i]]) sizes[i]--;
			labels = null;
		}
	}
	
}
