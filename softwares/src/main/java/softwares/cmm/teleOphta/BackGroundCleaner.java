/*
 * Masks out the dark background of images: pixels whose channel sum is at or below a threshold
 * become background, and only the largest bright region, smoothed by morphology, keeps its
 * original values. Three batch methods walk a folder tree (patients and visits, one patient's
 * visits, or a flat folder). They read each accepted image, run the in-memory Clean and write a
 * .png under a mirrored output folder. The mask buffers and the labeller are fields reused across
 * calls, so one instance should process one image at a time. nbErrors is reset by each batch
 * method and raised only by the optional connectivity check.
 */
package softwares.cmm.teleOphta;

import filesAndFolders.FilesFolders;

import images.ImageIO;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

import measures.cclh.FifoCcl;
import measures.cclh.FillHole;

import morphology.Close;
import morphology.Erode;
import morphology.Open;
import morphology.StructuringElement;

public class BackGroundCleaner {
	
	/**
	 * All three filters share the same square element, so the close, open and erode steps act at
	 * the same scale.
	 */
	private Open open=new Open(new StructuringElement(1,StructuringElement.SQUARE));
	private Close close=new Close(new StructuringElement(1,StructuringElement.SQUARE));
	private Erode erode=new Erode(new StructuringElement(1,StructuringElement.SQUARE));
	private FifoCcl ccl=new FifoCcl();
	private FillHole fill=new FillHole();
	
	
	
	/**
	 * One-byte-per-pixel working masks. bin receives the threshold mask and binres ends up holding
	 * the final mask read by the output loop.
	 */
	private BufferedImage bin;
	private BufferedImage binres;
	
	
	private int nbErrors;
	
	
	/**
	 * Expects src to hold patient folders whose names contain "P", each with visit folders of .jpg
	 * images. Results go to folderout/patient/visit/name.png. With delete set, a source image is
	 * removed only after its result was written. Any exception or error on one image is printed
	 * and the loop goes on to the next.
	 */
	public void CleanOphDiat(File src,int threshold,boolean check,boolean delete,String folderout,int nbCPU){
		File[] patients=src.listFiles();
		
		nbErrors=0;
		for (int p=0;p<patients.length;p++){
			
			if (patients[p].isDirectory() && patients[p].getAbsoluteFile().getName().contains("P")){
				File[] visits=patients[p].listFiles();
				for(int v=0;v<visits.length;v++){
					if (visits[v].isDirectory()){
						File[] images=visits[v].listFiles();
						File dest=new File(folderout+"/"+patients[p].getName()+"/"+visits[v].getName()+"/");
						if (!dest.exists()){
							dest.mkdirs();
						}
						for(int i=0;i<images.length;i++){
							if (images[i].isFile() && images[i].getName().toLowerCase().contains(".jpg")){
								try{
									BufferedImage image=ImageIO.Read(images[i].getAbsolutePath());
									BufferedImage result=Clean(image,threshold,check,nbCPU);
									// Dropping the last four characters strips the extension, so
									// "img01.jpg" is written as "img01.png".
									ImageIO.Write(result,dest+"/"+images[i].getName().substring(0,images[i].getName().length()-4)+".png",ImageIO.PNG);
									if (delete){
										FilesFolders.Delete(images[i]);
									}
									image=null;
								}catch(Exception e){
									e.printStackTrace();
								}
								catch(Error e){
									e.printStackTrace();
								}
							}
						}
						dest=null;
					}
				}
			}
		}
		System.err.println("Program finished with "+nbErrors+" error(s).");
	}
	
	
	/**
	 * Same walk as CleanOphDiat, but src is a single patient folder, output goes to
	 * folderout/visit/, .ppm files are accepted too and sources are never deleted.
	 */
	public void CleanPatient(File src,int threshold,boolean check,String folderout,int nbCPU){
		File[] visits=src.listFiles();
		nbErrors=0;
		for (int v=0;v<visits.length;v++){
			if (visits[v].isDirectory()){
				File[] images=visits[v].listFiles();
				File dest=new File(folderout+"/"+visits[v].getName()+"/");
				if (!dest.exists()){
					dest.mkdirs();
				}
				for(int i=0;i<images.length;i++){
					if (images[i].isFile() && (images[i].getName().toLowerCase().contains(".jpg")|| images[i].getName().toLowerCase().contains(".ppm"))){
						try{
							BufferedImage image=ImageIO.Read(images[i].getAbsolutePath());
							BufferedImage result=Clean(image,threshold,check,nbCPU);
							ImageIO.Write(result,dest+"/"+images[i].getName().substring(0,images[i].getName().length()-4)+".png",ImageIO.PNG);
							image=null;
						}catch(Exception e){
							e.printStackTrace();
						}
						catch(Error e){
							e.printStackTrace();
						}
					}
				}
				dest=null;
			}
		}
		System.err.println("Program finished with "+nbErrors+" error(s).");
	}
	


	/**
	 * Flat variant: every .jpg or .ppm directly inside src is cleaned into folderout, and
	 * subfolders are ignored.
	 */
	public void Clean(File src,int threshold,boolean check,String folderout,int nbCPU){
		File[] images=src.listFiles();
		nbErrors=0;
		
		File dest=new File(folderout+"/");
		if (!dest.exists()){
			dest.mkdirs();
		}
		
		for(int i=0;i<images.length;i++){
			if (images[i].isFile() && (images[i].getName().toLowerCase().contains(".jpg") || images[i].getName().toLowerCase().contains(".ppm"))){
				try{
					BufferedImage image=ImageIO.Read(images[i].getAbsolutePath());
					BufferedImage result=Clean(image,threshold,check,nbCPU);
					ImageIO.Write(result,dest+"/"+images[i].getName().substring(0,images[i].getName().length()-4)+".png",ImageIO.PNG);
					image=null;
				}catch(Exception e){
					e.printStackTrace();
				}
				catch(Error e){
					e.printStackTrace();
				}
			}
		}
		dest=null;
		
		System.err.println("Program finished with "+nbErrors+" error(s).");
	}
	
	


	
	/**
	 * The result is allocated with the input's size and type, so the dimension and type check in
	 * the other Clean passes.
	 */
	public BufferedImage Clean(BufferedImage image,int threshold,boolean check, int nbCPU){
		BufferedImage result=new BufferedImage(image.getWidth(),image.getHeight(),image.getType());
		Clean(image,result,threshold,check,nbCPU);
		return result;
	}
	
	/**
	 * result must match image in size and type. Only the three-channel RGB/BGR types and the
	 * one-channel grey types are accepted; anything else throws IllegalArgumentException.
	 */
	public void Clean(BufferedImage image,BufferedImage result,int threshold,boolean check, int nbCPU){
		if (!ImageTools.areDimensionsAndTypeEqual(image, result)){
			throw new IllegalArgumentException("");
		}
		
		int height=image.getHeight();
		int width=image.getWidth();
		WritableRaster wr=image.getRaster();
		WritableRaster wrres=result.getRaster();
		int channel;
		switch(image.getType()){
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_BGR:
		case BufferedImage.TYPE_3BYTE_BGR: 
			channel=3;
			break;
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_USHORT_GRAY: 
			channel=1;
			break;
		default:
			
			throw new IllegalArgumentException("Image type not supported.");
		}
		
		
		// The masks are reallocated only when the image size changes, so a batch of same-sized
		// images reuses one pair of buffers.
		if (bin==null || bin.getWidth()!=image.getWidth() || bin.getHeight()!=image.getHeight()){
			bin=null;
			bin = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
			
			binres=null;
			binres = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
		}
		
		
		WritableRaster wrbin=bin.getRaster();
		
		
		
		
		//compute the mask with intensity thresholding
		for(int y=0;y<height;y++){
			for(int x=0;x<width;x++){
				//sum of the channels
				int s=wr.getSample(x, y, 0);
				for(int c=1;c<channel;c++){
					s+=wr.getSample(x, y, c);
				}
				
				// Example with three 8-bit channels: (10, 20, 30) sums to 60, so a threshold of 60
				// marks the pixel as background (0) and a threshold of 59 marks it as foreground
				// (1).
				if ( s <=threshold){
					wrbin.setSample(x, y, 0, 0);
				}
				else{
					wrbin.setSample(x, y, 0, 1);
				}
				
			}
		}
		
		//test if there is only one connected component, if not take the biggest one
		ccl.Label(bin, 0,false);
		
		if(ccl.ConnectedComponentsNumber()!=1){
			int[] sizes=ccl.Sizes();
			int[] labels=ccl.Labels1D();
			// Label 0 is never chosen because max starts at 1 and the scan starts at 2. With label
			// sizes 40, 120 and 15 for labels 1 to 3, max ends at 2.
			int max=1;
			for(int x=2;x<sizes.length;x++){
				if (sizes[max]<sizes[x]){
					max=x;
				}
			}
			
			//remove other pixels
			int pos=0;
			// labels is row-major, so pos advancing in the inner x loop stays equal to y*width +
			// x.
			for(int y=0;y<height;y++){
				for(int x=0;x<width;x++){
					if (0<labels[pos] && labels[pos]!=max){
						wrbin.setSample(x,y,0, 0);
					}
					pos++;
				}
			}
			sizes=null;
			labels=null;
			
		}
		
		
		
		//for speckles
		close.Filter(bin,binres, nbCPU);
		
		//fill

		fill.Fill(binres, ccl,10000000,false,bin);
		

		
		// open reads bin, which the fill call was given as its output image. open, erode and open
		// then alternate between the two buffers so the final mask ends in binres.
		open.Filter(bin,binres, nbCPU);
		erode.Filter(binres, bin, nbCPU);
		open.Filter(bin,binres, nbCPU);
		
		
		
		//test if there is only one connected component, if not take the biggest one
		ccl.Label(binres, 0,false);
		WritableRaster wrbinres=binres.getRaster();
		
		// Opening and erosion can split the region or leave fragments, so the largest component is
		// kept again, this time in the final mask.
		if(ccl.ConnectedComponentsNumber()!=1){
			int[] sizes=ccl.Sizes();
			int[] labels=ccl.Labels1D();
			int max=1;
			for(int x=2;x<sizes.length;x++){
				if (sizes[max]<sizes[x]){
					max=x;
				}
			}
			
			//remove all other pixels
			int pos=0;
			for(int y=0;y<height;y++){
				for(int x=0;x<width;x++){
					if (0<labels[pos] && labels[pos]!=max){
						wrbinres.setSample(x,y,0, 0);
					}
					pos++;
				}
			}
			sizes=null;
			labels=null;
		}
		
		//compute result
		for(int y=0;y<height;y++){
			for(int x=0;x<width;x++){
				// Outside the mask every channel becomes 0. Inside it, a 0 sample is raised to 1,
				// so a 0 in the output only ever marks removed background.
				if (wrbinres.getSample(x, y, 0)==0){
					for(int c=0;c<channel;c++){
						wrres.setSample(x, y, c, 0);
					}
				}
				else{
					for(int c=0;c<channel;c++){
						wrres.setSample(x, y, c, wr.getSample(x, y, c)==0?1:wr.getSample(x, y, c));
					}
				}
			}
		}
		

		//if checking request
		if (check){
			// The mask holds 0, 1 or 255 (the hole filling writes 255), so labelling with 2 counts
			// background too, and a clean result gives exactly two components: one background and
			// one field.
			ccl.Label(binres, 2, false);
			
			if(ccl.ConnectedComponentsNumber()!=2){
				System.out.flush();
				// System.out is flushed first so this message follows any earlier standard output.
				// nbErrors is the count printed at the end by the batch methods.
				System.err.println((++nbErrors)+" - Error - Number of connected component = "+ccl.ConnectedComponentsNumber());
				System.err.flush();
			}
		}
		
		wr=null;
		wrbin=null;
		wrbinres=null;
		wrres=null;
	}
	
	
}
