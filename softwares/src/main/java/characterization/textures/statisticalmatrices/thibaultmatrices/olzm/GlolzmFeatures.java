/*
 * Computes sixteen texture features from a matrix whose rows are read as component orientations in
 * degrees and whose columns are read as component lengths, with the matrix filled by FillMatrix.
 * Each Compute overload fills the matrix and then calls ComputeFeatures, which sums the matrix and
 * derives the features, each of which divides by or into that sum. For window-by-window use,
 * PreCompute reduces the image, labels its connected components and stores a rounded length and a
 * folded orientation for each label. FastCompute then marks the labels that fall inside a window
 * and refills the matrix from those stored values, so PreCompute must run first.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.olzm;

import characterization.PreComputable;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;

import mathematics.Geometry2D;
import mathematics.primitives.pointsTiTi.Point3DF;

import morphology.StructuringElement;
import morphology.levelings.Leveling;

import processing.reducer.ColorReducer;

import utils.memory.Allocator;

/**
 * 
 * Title:        GlolzmFeatures
 * 
 * Description:  Lengths and Orientation Components Features.
 * 	Lorsque angle est superieur à 180 on effectue une freeman tssf
 * 	pour que ça penche dans le bon sens.
 */
public class GlolzmFeatures extends GrayLevelOrientationLengthZoneMatrix implements PreComputable{
	
	final private Allocator allocator=Allocator.Instance();
	
	/** Feature values array */
	final private double[]Features=new double[16];
	
	/** Sum of the matrix values */
	private double Sum=0.0;
	
	/** Names */
    final private String[]FeaturesNames=new String[]{"SLE","LLE","ONU","SLNU","LP","SLSE","LLSE","SLLOE","SLHOE","LLLOE","LLHOE","BARYO","BARYL","VARO","VARL","ORIE"};
	
	@Override public synchronized void Kill(){
		throw new UnsupportedOperationException("Method not implemented (yet).");
	}

	public void Compute(BufferedImage image,BufferedImage mask,int nbGrayLevel,int nbLength,int nbOrientation,boolean FixedSize,boolean UseAverageOrientation,boolean UseGapToAO,ColorReducer reducer,Leveling leveling,int ForbiddenValue,boolean EightConnex,StructuringElement se,int nbCPU){
		if(!ImageTools.isGrayLevel(image))throw new IllegalArgumentException("Only gray level images supported.");
		FillMatrix(image,mask,nbGrayLevel,nbLength,nbOrientation,FixedSize,UseAverageOrientation,UseGapToAO,reducer,leveling,ForbiddenValue,EightConnex,se,nbCPU);
		ComputeFeatures();
	}
	
	@Override public void Compute(BufferedImage image,BufferedImage mask,int ForbiddenValue,int nbCPU){
		// A value of -1 for nbGrayLevel marks the stored parameters as unset, so the
		// stored-parameter overload refuses to run with them.
		if(nbGrayLevel==-1)throw new Error("Parameters must be set before the call to this method.");
		Compute(image,mask,nbGrayLevel,nbLength,nbOrientation,FixedSize,UseAverageOrientation,UseGapToAO,reducer,leveling,ForbiddenValue,EightConnex,se,nbCPU);
	}
	
	public void Compute(List<BufferedImage>images,int nbGrayLevel,int nbLength,int nbOrientation,boolean FixedSize,boolean UseAverageOrientation,boolean UseGapToAO,ColorReducer reducer,Leveling leveling,int ForbiddenValue,boolean EightConnex,StructuringElement se,int nbCPU){
		FillMatrix(images,nbGrayLevel,nbLength,nbOrientation,FixedSize,UseAverageOrientation,UseGapToAO,reducer,leveling,ForbiddenValue,EightConnex,se,nbCPU);
		ComputeFeatures();
	}
	
	public void Compute(List<BufferedImage>list,StructuringElement se){
		FillMatrix(list,se);
		ComputeFeatures();
	}

	@Override public void Compute(DV dv,int nbCPU){
		throw new IllegalStateException("Method not implemented (yet).");
	}
	
	/**
	 * Indexed by component label, with slot 0 left for the background; lengths and orientations
	 * are filled by the precompute methods and read by FastCompute.
	 */
	private int[]lengths;
	private double[]orientations;
	/**
	 * Per-label flags that FastCompute clears and sets for each window.
	 */
	private boolean[]used;
	
	@Override public int ForbiddenValue(){return ForbiddenValue;}
	
	/** Images with more non-null connected components will be considered as huge images */
	public int HugeImageThreshold=500000;
	
	@Override public void PreCompute(BufferedImage image,int nbCPU){
		if(nbCPU<0)throw new Error("Parameters must be set before the call to this method.");
		BufferedImage reduced=reducer.Reduce(image,nbGrayLevel,ForbiddenValue);
		ccl.Label(reduced,ForbiddenValue,EightConnex);
		// The huge-image path reuses the labelling just done, so it must run after Label.
		if(ccl.ConnectedComponentsNumber()>HugeImageThreshold){PreComputeHugeImage(reduced,nbCPU); return;};
		BufferedImage[]list=ccl.SeparateAllComponents(reduced,0,0);
		BufferedImage shape;
		// The arrays are reallocated only when the component count changes; otherwise the old
		// values are overwritten for every index from 1 upward.
		if(lengths==null || lengths.length!=list.length){
			lengths=allocator.Release(lengths);
			lengths=allocator.newIntArray(list.length);
			orientations=allocator.Release(orientations);
			orientations=allocator.newDoubleArray(list.length);
			used=allocator.Release(used);
			used=allocator.newBooleanArray(list.length);
		}
		// Starts at 1 because entry 0 of the separated list lines up with the background label.
		for(int i=1;i<list.length;i++){
			shape=list[i];
			bbcps.Compute(shape,true);
			// A component with a single boundary point gets length 1 without calling gd.
			if(bbcps.Boundary.Size()==1)lengths[i]=1;
			else{
				gd.Compute(shape,bbcps.Boundary,bbcps.Centroid,se,null,true);
				// The length from gd is rounded and then incremented, so for example 4.6 becomes
				// (int)5.1 + 1 = 6.
				lengths[i]=(int)(gd.getLength()+0.5)+1;
			}
			// Thin shapes skip the eigenvector step: a single pixel or a one-row shape gets 0
			// degrees, and a one-column shape gets 90.
			if(shape.getWidth()==1 && shape.getHeight()==1)orientations[i]=0;
			else if(shape.getWidth()==1)orientations[i]=90;
			else if(shape.getHeight()==1)orientations[i]=0;
			else{
				pca.Compute(shape,bbcps.Centroid);
				// The angle between the x axis and the first eigenvector is rounded to a whole
				// degree.
				orientations[i]=(int)(Geometry2D.AngleBAC(new Point3DF(1,0),new Point3DF(0,0),new Point3DF(pca.getEigenVectors()[0].get(0),pca.getEigenVectors()[0].get(1)),true)+0.5);
				if(orientations[i]>=180)orientations[i]-=180; // on la fait tourner pour effacer la freeman tsf ! (penche correctement !)
				// The two subtractions bring any angle below 540 into [0,180); for example 200
				// becomes 20.
				if(orientations[i]>=180)orientations[i]-=180;
			}
			shape=null;
		}
		list=null;
		reduced=null;
	}
	
	public void PreComputeHugeImage(BufferedImage image,int nbCPU){
		// Components are labelled 1..Counter, so every per-label array has Counter+1 entries and
		// is indexed by label directly.
		final int Counter=ccl.ConnectedComponentsNumber();
		final int[]labels=ccl.Labels1D();
		final int width=image.getWidth(),height=image.getHeight();
		final int[]minx=new int[Counter+1];
		final int[]maxx=new int[Counter+1];
		final int[]miny=new int[Counter+1];
		final int[]maxy=new int[Counter+1];
		// Minima start at Integer.MAX_VALUE and maxima at 0, so the first pixel of a label sets
		// all four bounds.
		Arrays.fill(minx,Integer.MAX_VALUE);
		Arrays.fill(miny,Integer.MAX_VALUE);
		BufferedImage shape=null;
		WritableRaster wr=null;
		int pos,channel;
		// The band count decides how many samples are zeroed per masked pixel; any other image
		// type is rejected before the scan.
		switch(image.getType()){
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_3BYTE_BGR:channel=3; break;
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_USHORT_GRAY:
			case BufferedImage.TYPE_BYTE_BINARY:channel=1; break;
			default:throw new IllegalArgumentException("Image type not supported (yet).");
		}
		// Bounding box of each connected component
		pos=0; int v,y,x;
		// One row-major pass over the label array, whose positions advance in step with x and y,
		// gives every component's bounding box.
		for(y=0;y<height;y++){
			for(x=0;x<width;x++){
				if(0<labels[pos]){
					v=labels[pos];
					if(x<minx[v])minx[v]=x;
					if(x>maxx[v])maxx[v]=x;
					if(y<miny[v])miny[v]=y;
					if(y>maxy[v])maxy[v]=y;
				}
				pos++;
			}
		}
		if(lengths==null || lengths.length!=Counter+1){
			lengths=null; lengths=new int[Counter+1];
			orientations=null; orientations=new double[Counter+1];
			used=null; used=new boolean[Counter+1];
		}
		for(int i=1;i<=Counter;i++){
			// The box is copied, so the zeroing below leaves the image passed in, and the other
			// components in it, untouched.
			shape=ImageNew.SubImage(image,minx[i],miny[i],maxx[i],maxy[i]);
			wr=shape.getRaster();
			// Every pixel in the box whose label is not i is zeroed in all bands, so the copy
			// holds only component i.
			for(y=miny[i];y<=maxy[i];y++){
				pos=y*width+(x=minx[i]);
				while(x<=maxx[i]){
					if(labels[pos]!=i)for(int c=0;c<channel;c++)wr.setSample(x-minx[i],y-miny[i],c,0);
					x++;
					pos++;
				}
			}
			bbcps.Compute(shape,true);
			// Lengths and orientations follow the same rules as in PreCompute, applied here to the
			// masked copy.
			if(bbcps.Boundary.Size()<=1)lengths[i]=1;
			else{
				gd.Compute(shape,bbcps.Boundary,bbcps.Centroid,se,null,true);
				lengths[i]=(int)(gd.getLength()+0.5)+1;
			}
			if(shape.getWidth()==1 && shape.getHeight()==1)orientations[i]=0;
			else if(shape.getWidth()==1)orientations[i]=90;
			else if(shape.getHeight()==1)orientations[i]=0;
			else{
				pca.Compute(shape,bbcps.Centroid);
				orientations[i]=(int)(Geometry2D.AngleBAC(new Point3DF(1,0),new Point3DF(0,0),new Point3DF(pca.getEigenVectors()[0].get(0),pca.getEigenVectors()[0].get(1)),true)+0.5);
				if(orientations[i]>=180)orientations[i]-=180; // on la fait tourner pour effacer la freeman tsf ! (penche correctement !)
				if(orientations[i]>=180)orientations[i]-=180;
			}
			shape=null; wr=null;
		}
	}
	
	@Override public void FastCompute(int startx,int starty,int endx,int endy){
		// width ends up as the largest stored length among the labels in the window and tells
		// FillMatrix how many length columns it needs.
		int width=0,pos;
		final int[]labels=ccl.Labels1D();
		final int stride=ccl.Width();
		// Flags from the previous window are cleared, so only labels inside [startx,endx] x
		// [starty,endy] count.
		Arrays.fill(used,false);
		for(int y=starty;y<=endy;y++){
			// The label array is row-major with ccl.Width() as its stride.
			pos=y*stride+startx;
			for(int x=startx;x<=endx;x++){
				// The arrays are indexed by label, as the precompute fills them; label 0 (the
				// background) has length 0 and is not read by FillMatrix.
				used[labels[pos]]=true;
				if(width<lengths[labels[pos]])width=(int)(lengths[labels[pos]]+0.5);
				pos++;
			}
		}
		FillMatrix(used,orientations,lengths,width);
		ComputeFeatures();
	}
	
	private void ComputeFeatures(){
		// Sum is built first because every feature below divides by it or into it.
		Sum=0;
		for(int y=0;y<Height;y++)
			for(int x=0;x<Width;x++)
				Sum+=matrix[y][x];
		Features[0]=SLE();
		Features[1]=LLE();
		Features[2]=ONU();
		Features[3]=SLNU();
		Features[4]=LP();
		Features[5]=SLSE();
		Features[6]=LLSE();
		Features[7]=SLLOE();
		Features[8]=SLHOE();
		Features[9]=LLLOE();
		Features[10]=LLHOE();
		Features[11]=BARYO();
		Features[12]=BARYL();
		// The last three features take the barycenters as input, so they must be computed after
		// slots 11 and 12.
		Features[13]=VARO(Features[11]);
		Features[14]=VARL(Features[12]);
		Features[15]=ORIE(Features[11],Features[12]);
	}
	
	/** Short Length Emphasis */
	private double SLE(){
		// Column s is weighted by 1/(s+1)^2, so the first length column counts fully and the third
		// counts one ninth.
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]/Math.pow(s+1,2);
		return val/Sum;
	}
	
	/** Long Length Emphasis */
	private double LLE(){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]*Math.pow(s+1,2);
		return val/Sum;
	}
	
	/** Orientation Non-Uniformity */
	private double ONU(){
		// Squares each row total; counts spread evenly over the rows give a lower value than
		// counts gathered in a single row.
		double val=0,v;
		for(int n=0;n<Height;n++){
			v=0;
			for(int s=0;s<Width;s++)
				v+=matrix[n][s];
			val+=v*v;
		}
		return val/Sum;
	}
	
	/** Short Length Non-Uniformity */
	private double SLNU(){
		// Same as ONU but over column totals, that is, over lengths.
		double val=0,v;
		for(int s=0;s<Width;s++){
			v=0;
			for(int n=0;n<Height;n++)
				v+=matrix[n][s];
			val+=v*v;
		}
		return val/Sum;
	}
	
	/** Length Percentage */
	private double LP(){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=(s+1)*matrix[n][s];
		// Total count divided by the length-weighted count, so a matrix with all its counts in
		// column 0 gives 1.
		return Sum/val;
	}
	
	/** Short Length SE */
	private double SLSE(){
		// The next five features weight by row index n, or by combinations of n and s, in the same
		// way as SLE and LLE.
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]/Math.pow(n+1,2);
		return val/Sum;
	}
	
	/** Long Low SE */
	private double LLSE(){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]*Math.pow(n+1,2);
		return val/Sum;
	}
	
	/** Short,Low Orientation SE */
	private double SLLOE(){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]/(Math.pow(n+1,2)*Math.pow(s+1,2));
		return val/Sum;
	}
	
	/** Short Low,High Orientation SE */
	private double SLHOE(){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]*Math.pow((double)(n+1)/(s+1),2);
		return val/Sum;
	}
	
	/** Long Low,Low Orientation SE */
	private double LLLOE(){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]*Math.pow((double)(s+1)/(n+1),2);
		return val/Sum;
	}
	
	/** Long Low,High Orientation SE */
	private double LLHOE(){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=matrix[n][s]*Math.pow(n+1,2)*Math.pow(s+1,2);
		return val/Sum;
	}
	
	/** Barycenter Orientation */
	private double BARYO(){
		double Average,sumx=0,sumy=0;
		int size=0;
		for(int n=0;n<Height;n++){
			for(int s=0;s<Width;s++){
				// Each non-zero cell adds one unit vector at angle n degrees, whatever its count,
				// so the mean is taken over occupied cells.
				if(matrix[n][s]>0){
					sumx+=Math.cos(Math.toRadians(n));
					sumy+=Math.sin(Math.toRadians(n));
					size++;
				}
			}
		}
		// Example: mean vector (-0.5, 0.5) gives atan(-1) = -45 degrees, plus 180 degrees in the
		// second branch, so 135 degrees.
		sumx/=size;
		sumy/=size;
		// atan returns values only in (-90,90) degrees, so the quadrant branches add the offset.
		if(sumx>=0 && sumy>=0)Average=Math.atan((sumy)/sumx);
		else if(sumx<0 && sumy>=0)Average=Math.PI+Math.atan((sumy)/sumx);
		else if(sumx>=0 && sumy<0)Average=Math.atan((sumy)/sumx);
		else Average=Math.atan((sumy)/sumx)-Math.PI;
		return Math.toDegrees(Average);
	}
	
	/** Barycenter Length */
	private double BARYL(){
		// Count-weighted mean of the length column numbers s+1.
		double mean=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				mean+=(s+1)*matrix[n][s];
		return mean/Sum;
	}
	
	/** Variance Orientation */
	private double VARO(double mean){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=Math.pow(Math.min(Math.abs(Math.toRadians(n-mean)),2*Math.PI-Math.abs(Math.toRadians(n-mean))),2)*matrix[n][s];
		return Math.sqrt(val/Sum);
	}
	
	/** Variance Length */
	private double VARL(double mean){
		double val=0;
		for(int n=0;n<Height;n++)
			for(int s=0;s<Width;s++)
				val+=Math.pow(s+1-mean,2)*matrix[n][s];
		return Math.sqrt(val/Sum);
	}
	
	/** Orientation Dominant */
	private double ORIE(double bgl,double bs){
		double m11=0,m02=0,m20=0,m01=0,m;
		for(int n=0;n<Height;n++){
			for(int s=0;s<Width;s++){
				m=matrix[n][s];
				m11+=(double)(n+1)*(s+1)*m;
				m02+=Math.pow(n+1,2)*m;
				m01+=(n+1)*m;
				m20+=Math.pow(s+1,2)*m;
			}
		}
		// a, b and c are the central second moments of the matrix over length and orientation,
		// using the mean row bn and the length barycenter passed in.
		final double bn=m01/Sum;
		final double a=m20/Sum-bs*bs;
		final double b=2*(m11/Sum-bn*bs);
		final double c=m02/Sum-bn*bn;
		// The result is half an arctangent in radians, so it lies in (-PI/4, PI/4) and is not
		// converted to degrees.
		return Math.atan(b/(a-c))/2;
	}
	
	/**
	 * Returns the internal array itself, so its contents change on the next compute.
	 */
	@Override public double[]Features(){return Features;}
	@Override public double Feature(int i){return Features[i];}
	@Override public String[]FeaturesNames(){return FeaturesNames;}

}
