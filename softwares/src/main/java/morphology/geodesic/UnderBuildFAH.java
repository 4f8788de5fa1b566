/*
 * Computes a grayscale reconstruction by dilation. The marker is copied into the result, then
 * values spread outward through the 8-neighbourhood. Each neighbour takes the smaller of the
 * reference value there and the value being spread, but only when that raises it. A max-first
 * priority queue of pixel entries drives the spread, so high values move before low ones. The
 * marker is set first through Marker, then a Filter overload reads it. The image path handles int
 * custom, byte gray, ushort gray and byte binary rasters, a parallel path does the same on
 * double[][] arrays, and the queues and markers are instance fields shared by every call on one
 * instance.
 */
package morphology.geodesic;

import arrays.ArrayNew;
import arrays.ArrayTools;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.List;
import java.util.PriorityQueue;

import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

public class UnderBuildFAH implements MorphoFilterMarker{

	// ordered so that the highest value is polled first
	private class Pix implements Comparable<Pix>{ 
		public int x; 
		public int y; 
		public int v; 

		public Pix(int x,int y,int v){
			this.x=x;
			this.y=y;
			this.v=v;
		}

		@Override
		public int compareTo(Pix o) {
			// Returns o.v minus v, so with v=9 against o.v=5 it gives -4 and the 9 sorts first;
			// the queue therefore polls the largest value first.
			return o.v-v;
		}
	}

	/**
	 * Double counterpart of Pix; compareTo returns only the sign of o.v minus v, so between 0.7
	 * and 0.2 the 0.7 entry is polled first.
	 */
	private class PixDouble implements Comparable<PixDouble>{ 
		public int x; 
		public int y; 
		public double v; 

		public PixDouble(int x,int y,double v){
			this.x=x;
			this.y=y;
			this.v=v;
		}

		@Override
		public int compareTo(PixDouble o) {
			if (o.v-v>0) return 1; else if (o.v-v<0) return -1; else return 0;
		}
	}

	
	/**
	 * Queue shared by the image Filter and the int, byte, short and raster Mark overloads; Filter
	 * clears it before seeding.
	 */
	private PriorityQueue<Pix> pq=new PriorityQueue<Pix>(13011);

	/**
	 * Set by Marker(BufferedImage); must match the reference in size and type when Filter runs.
	 */
	private BufferedImage marker=null;

	/**
	 * Queue and marker for the double[][] path, used the same way as pq and marker.
	 */
	private PriorityQueue<PixDouble> pqdouble=new PriorityQueue<PixDouble>(13011);
	private double[][] markerdouble=null;


	/**
	 * Allocates a result like the reference, stores the given marker, then runs the reconstruction
	 * into the new image.
	 */
	public BufferedImage Filter(BufferedImage reference,int nbCPU,BufferedImage marker){
		BufferedImage result=images.ImageNew.Same(reference);
		Filter(reference,marker,result,nbCPU);
		return result;
	}


	/**
	 * The marker is stored as instance state, so it stays in place for later calls that take no
	 * marker.
	 */
	public void Filter(BufferedImage reference,BufferedImage marker,BufferedImage result,int nbCPU){
		Marker(marker);
		Filter(reference,result,nbCPU);
	}


	/**
	 * setStructuringElement ignores its argument here, so this reduces to Filter(source,nbCPU)
	 * with whatever marker is already stored.
	 */
	public BufferedImage Filter(BufferedImage source,StructuringElement se,int nbCPU){
		setStructuringElement(se);
		return Filter(source,nbCPU);
	}


	public void Filter(BufferedImage source,StructuringElement se,BufferedImage result,int nbCPU){
		setStructuringElement(se);
		Filter(source,result,nbCPU);
	}


	@Override
	public BufferedImage Filter(BufferedImage source,int nbCPU){
		BufferedImage result=ImageNew.Same(source);
		Filter(source,result,nbCPU);
		return result;
	}


	/**
	 * Reconstruction by dilation of the current marker under the reference,
	 * propagated in the 8-neighbourhood from the highest values downwards.
	 */
	@Override
	public void Filter(BufferedImage reference,BufferedImage result,int nbCPU) {
		// The marker must have been set beforehand and must match the reference in dimensions and
		// type. Its pixels are copied straight into result and indexed with the reference's width.
		if (!ImageTools.areDimensionsAndTypeEqual(reference,marker))throw new IllegalArgumentException ("Dimensions or type of reference and marker are different."); 
		Pix pix=null;

		int height=reference.getHeight();
		int width=reference.getWidth();

		// Propagation writes only into result, starting from the marker's values.
		ImageNew.Copy(marker,result);

		pq.clear();

		int x,y,pos,color,min;


		switch (reference.getType()) {

		case BufferedImage.TYPE_CUSTOM :
			switch (reference.getRaster().getDataBuffer().getDataType()){

			case DataBuffer.TYPE_INT:
				int tabin[]=((DataBufferInt) reference.getRaster().getDataBuffer()).getData();
				int tabout[]=((DataBufferInt) result.getRaster().getDataBuffer()).getData();
				pos=0;

				// Seeds the queue with every strictly positive marker pixel; pos runs row by row,
				// so it always equals x+y*width.
				for (y=0;y<height;y++)
					for (x=0;x<width;x++){
						color=tabout[pos];
						if (color>0) pq.add(new Pix(x,y,color));
						pos++;
					}

				while (!pq.isEmpty()) {
					pix=pq.poll();
					x=pix.x;y=pix.y;color=pix.v;
					// Recomputes the flat index of the polled pixel for the neighbour accesses
					// below.
					pos=x+y*width;

					// A neighbour can be raised to min(reference there, polled value). For
					// example, polled 200 and reference 120 give 120, which is written and queued
					// only if the neighbour currently holds less than 120.
					if (y-1>=0){
						min=tabin[pos-width];
						min=Math.min(min,color);
						if (min>tabout[pos-width])Mark(x,y-1,tabout,width,min);
					}

					if (y+1<height) {
						min=tabin[pos+width];
						min=Math.min(min,color);
						if (min>tabout[pos+width])Mark(x,y+1,tabout,width,min);
					}

					if (x-1>=0) {
						min=tabin[pos-1];
						min=Math.min(min,color);
						if (min>tabout[pos-1]) Mark(x-1,y,tabout,width, min);
					}


					if (x+1<width) {
						min=tabin[pos+1];
						min=Math.min(min,color);
						if (min>tabout[pos+1]) Mark(x+1,y,tabout,width, min);
					}


					// The four diagonal steps make this an 8-neighbourhood; the bounds tests keep
					// offsets such as pos-width-1 from wrapping into the previous or next row.
					if (x-1>=0&&y-1>=0) {
						min=tabin[pos-width-1];
						min=Math.min(min,color);
						if (min>tabout[pos-width-1]) Mark(x-1,y-1,tabout,width, min);
					}


					if (x+1<width&&y-1>=0) {
						min=tabin[pos-width+1];
						min=Math.min(min,color);
						if (min>tabout[pos-width+1]) Mark(x+1,y-1,tabout,width,min);
					}


					if (x-1>=0&&y+1<height) {
						min=tabin[pos+width-1];
						min=Math.min(min,color);
						if (min>tabout[pos+width-1]) Mark(x-1,y+1,tabout,width,min);
					}


					if (x+1<width&&y+1<height) {
						min=tabin[pos+width+1];
						min=Math.min(min,color);
						if (min>tabout[pos+width+1]) Mark(x+1,y+1,tabout,width,min);
					}

				}
				break;

			}
			break;



		case BufferedImage.TYPE_BYTE_GRAY :
			byte bytetabin[]=((DataBufferByte) reference.getRaster().getDataBuffer()).getData();
			byte bytetabout[]=((DataBufferByte) result.getRaster().getDataBuffer()).getData();
			pos=0;

			for (y=0;y<height;y++)
				for (x=0;x<width;x++){
					// The mask reads the signed byte as 0 to 255, so a stored 200 is compared as
					// 200 rather than -56.
					color=bytetabout[pos]&0xFF;
					// Zero pixels are not seeded: min with 0 is 0, which can never exceed a
					// neighbour's unsigned value.
					if (color>0) pq.add(new Pix(x,y,color));
					pos++;
				}

			// The queue yields non-increasing values, and each value Mark writes is at most the
			// polled one. A later candidate for a pixel is therefore never larger than what Mark
			// already wrote there, so each pixel is raised at most once during propagation.
			while (!pq.isEmpty()) {
				pix=pq.poll();
				x=pix.x;y=pix.y;color=pix.v;
				pos=x+y*width;

				if (y-1>=0){
					min=bytetabin[pos-width]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos-width]&0xFF)) Mark(x,y-1,bytetabout,width, min);
				}

				if (y+1<height) {
					min=bytetabin[pos+width]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos+width]&0xFF)) Mark(x,y+1,bytetabout,width, min);
				}

				if (x-1>=0) {
					min=bytetabin[pos-1]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos-1]&0xFF)) Mark(x-1,y,bytetabout,width, min);
				}


				if (x+1<width) {
					min=bytetabin[pos+1]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos+1]&0xFF)) Mark(x+1,y,bytetabout,width, min);
				}


				if (x-1>=0&&y-1>=0) {
					min=bytetabin[pos-width-1]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos-width-1]&0xFF)) Mark(x-1,y-1,bytetabout,width, min);
				}


				if (x+1<width&&y-1>=0) {
					min=bytetabin[pos-width+1]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos-width+1]&0xFF)) Mark(x+1,y-1,bytetabout,width, min);
				}


				if (x-1>=0&&y+1<height) {
					min=bytetabin[pos+width-1]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos+width-1]&0xFF)) Mark(x-1,y+1,bytetabout,width, min);
				}


				if (x+1<width&&y+1<height) {
					min=bytetabin[pos+width+1]&0xFF;
					min=Math.min(min,color);
					if (min>(bytetabout[pos+width+1]&0xFF)) Mark(x+1,y+1,bytetabout,width, min);
				}

			}
			break;



		case BufferedImage.TYPE_USHORT_GRAY :
			short shorttabin[]=((DataBufferUShort) reference.getRaster().getDataBuffer()).getData();
			short shorttabout[]=((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
			pos=0;

			for (y=0;y<height;y++)
				for (x=0;x<width;x++){
					// Same scheme as the byte case but masked to 0 to 65535, so a short holding -1
					// reads as 65535.
					color=shorttabout[pos]&0XFFFF;
					if (color>0) pq.add(new Pix(x,y,color));
					pos++;
				}

			while (!pq.isEmpty()) {
				pix=pq.poll();
				x=pix.x;y=pix.y;color=pix.v;
				pos=x+y*width;

				if (y-1>=0) {
					min=shorttabin[pos-width]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos-width]&0XFFFF)) Mark(x,y-1,shorttabout,width, min);
				}

				if (y+1<height) {
					min=shorttabin[pos+width]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos+width]&0XFFFF)) Mark(x,y+1,shorttabout,width, min);
				}

				if (x-1>=0) {
					min=shorttabin[pos-1]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos-1]&0XFFFF)) Mark(x-1,y,shorttabout,width, min);
				}


				if (x+1<width) {
					min=shorttabin[pos+1]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos+1]&0XFFFF)) Mark(x+1,y,shorttabout,width, min);
				}


				if (x-1>=0&&y-1>=0) {
					min=shorttabin[pos-width-1]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos-width-1]&0XFFFF)) Mark(x-1,y-1,shorttabout,width, min);
				}


				if (x+1<width&&y-1>=0) {
					min=shorttabin[pos-width+1]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos-width+1]&0XFFFF)) Mark(x+1,y-1,shorttabout,width, min);
				}


				if (x-1>=0&&y+1<height) {
					min=shorttabin[pos+width-1]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos+width-1]&0XFFFF)) Mark(x-1,y+1,shorttabout,width, min);
				}


				if (x+1<width&&y+1<height){
					min=shorttabin[pos+width+1]&0XFFFF;
					min=Math.min(min,color);
					if (min>(shorttabout[pos+width+1]&0XFFFF)) Mark(x+1,y+1,shorttabout,width, min);
				}

			}
			break;

		// Packed binary pixels are reached through getSample and setSample on the raster instead
		// of a flat array, since several pixels share one byte.
		case BufferedImage.TYPE_BYTE_BINARY:

			WritableRaster wr=reference.getRaster();
			WritableRaster wrres=result.getRaster();

			for (y=0;y<height;y++)
				for (x=0;x<width;x++){
					// Only nonzero samples seed the queue, for the same reason as in the byte
					// case.
					color=wrres.getSample(x,y,0);
					if (color>0) pq.add(new Pix(x,y,color));
				}

			while (!pq.isEmpty()) {
				pix=pq.poll();
				x=pix.x;y=pix.y;color=pix.v;

				if (y-1>=0){
					min=wr.getSample(x,y-1,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x,y-1,0)) Mark(x, y-1, wrres, min);
				}

				if (y+1<height) {
					min=wr.getSample(x,y+1,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x,y+1,0)) Mark(x, y+1, wrres, min);
				}

				if (x-1>=0) {
					min=wr.getSample(x-1,y,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x-1,y,0)) Mark(x-1, y, wrres,  min);
				}


				if (x+1<width) {
					min=wr.getSample(x+1,y,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x+1,y,0)) Mark(x+1, y, wrres,  min);
				}


				if (x-1>=0&&y-1>=0) {
					min=wr.getSample(x-1,y-1,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x-1,y-1,0)) Mark(x-1, y-1, wrres,  min);
				}

				if (x+1<width&&y-1>=0) {
					min=wr.getSample(x+1,y-1,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x+1,y-1,0)) Mark(x+1, y-1, wrres,  min);
				}

				if (x-1>=0&&y+1<height) {
					min=wr.getSample(x-1,y+1,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x-1,y+1,0)) Mark(x-1,y+1, wrres, min);
				}

				if (x+1<width&&y+1<height){
					min=wr.getSample(x+1,y+1,0);
					min=Math.min(min,color);
					if (min>wrres.getSample(x+1,y+1,0)) Mark(x+1, y+1, wrres, min);
				}

			}
			wrres=null;
			wr=null;
			break;


		// Any other image type is rejected after result has already received the marker copy.
		default:
			throw new IllegalArgumentException ("Image type not supported.");
		}
	}

	/**
	 * Each Mark overload queues the pixel and writes the same value into result, so the stored
	 * value and the newest queue entry for that pixel agree.
	 */
	private void Mark(int x,int y,WritableRaster wr,int color){
		pq.add(new Pix(x,y,color));
		wr.setSample(x,y,0,color);
	}

	private void Mark(int x,int y,byte tab[],int width,int color){
		pq.add(new Pix(x,y,color));
		// The cast keeps the low 8 bits; values arriving here lie between 0 and 255 because they
		// come from masked bytes.
		tab[x+y*width]=(byte) color;
	}

	private void Mark(int x,int y,short tab[],int width,int color){
		pq.add(new Pix(x,y,color));
		// A value above 32767 is stored as a negative short and read back through the 0xFFFF mask;
		// for example, 40000 is stored as -25536.
		tab[x+y*width]=(short) color;
	}

	private void Mark(int x,int y,int tab[],int width,int color){
		pq.add(new Pix(x,y,color));
		tab[x+y*width]=color;
	}

	/**
	 * Each DV overload throws, so only BufferedImage and double[][] inputs are handled.
	 */
	public DV Filter(DV source,int nbCPU){		
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}


	@Override
	public void Filter(DV source,DV result,int nbCPU){
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}	


	public DV Filter(DV source,StructuringElement3D se,int nbCPU){
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}


	public void Filter(DV source,StructuringElement3D se,DV result,int nbCPU){
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}


	/**
	 * No 3D structuring element is kept: the getter returns null and the setter ignores its
	 * argument.
	 */
	public StructuringElement3D getStructuringElement3D(){
		return null;
	}


	public void setStructuringElement3D(StructuringElement3D se){
	}


	// DOUBLE


	public double[][] Filter(double[][] reference,int nbCPU,double[][] marker){
		// Allocates result like reference, stores marker as the double marker, then propagates.
		double[][] result=arrays.ArrayNew.Same(reference);
		Filter(reference,marker,result,nbCPU);
		return result;
	}


	public void Filter(double[][] reference,double[][] marker,double[][] result,int nbCPU){
		Marker(marker);
		Filter(reference,result,nbCPU);
	}
	


	public double[][] Filter(double[][] source,int nbCPU){
		double[][] result=arrays.ArrayNew.Same(source);
		Filter(source,result,nbCPU);
		return result;
	}


	/**
	 * Reconstruction by dilation of the current double marker under the reference,
	 * propagated in the 8-neighbourhood from the highest values downwards.
	 */
	public void Filter(double[][] reference,double[][] result,int nbCPU) {
		// markerdouble must be set through Marker(double[][]) first and must share the reference's
		// dimensions.
		if (!arrays.ArrayTools.areDimensionsEqual(reference,markerdouble))throw new IllegalArgumentException ("Dimensions or type of reference and marker are different."); 
		PixDouble pix=null;

		int height=reference.length;
		// Width is taken from the first row, so reference needs at least one row.
		int width=reference[0].length;

		arrays.ArrayNew.Copy(markerdouble,result);

		pqdouble.clear();

		int x,y; double min,color;
		
		// Unlike the integer paths, every pixel is seeded whatever its value, so negative values
		// also spread.
		for (y=0;y<height;y++)
			for (x=0;x<width;x++) {
				pqdouble.add(new PixDouble(x,y,result[y][x]));
			}


		while (!pqdouble.isEmpty()) {
			pix=pqdouble.poll();
			x=pix.x;y=pix.y;color=pix.v;

			if (y-1>=0){
				// Same rule as the image paths: with color 0.8 and reference 0.5, the neighbour
				// becomes 0.5 only if it holds less than 0.5.
				min=reference[y-1][x];min=Math.min(min,color);
				if (min>result[y-1][x]) Mark(x,y-1,result,min);
			}

			if (y+1<height) {
				min=reference[y+1][x];min=Math.min(min,color);
				if (min>result[y+1][x]) Mark(x,y+1,result,min);
			}

			if (x-1>=0) {
				min=reference[y][x-1];min=Math.min(min,color);
				if (min>result[y][x-1]) Mark(x-1,y,result,min);
			}


			if (x+1<width) {
				min=reference[y][x+1];min=Math.min(min,color);
				if (min>result[y][x+1]) Mark(x+1,y,result,min);
			}


			if (x-1>=0&&y-1>=0) {
				min=reference[y-1][x-1];min=Math.min(min,color);
				if (min>result[y-1][x-1]) Mark(x-1,y-1,result,min);
			}

			if (x+1<width&&y-1>=0) {
				min=reference[y-1][x+1];min=Math.min(min,color);
				if (min>result[y-1][x+1]) Mark(x+1,y-1,result,min);
			}

			if (x-1>=0&&y+1<height) {
				min=reference[y+1][x-1];min=Math.min(min,color);
				if (min>result[y+1][x-1]) Mark(x-1,y+1,result,min);
			}

			if (x+1<width&&y+1<height){
				min=reference[y+1][x+1];min=Math.min(min,color);
				if (min>result[y+1][x+1]) Mark(x+1,y+1,result,min);
			}

		}
	}


	/**
	 * Row-major indexing array[y][x] matches reference[y][x] in Filter.
	 */
	private void Mark(int x,int y,double array[][],double color){
		pqdouble.add(new PixDouble(x,y,color));
		array[y][x]=color;
	}


	/**
	 * Stores the caller's image as given; Filter reads it as the starting values of result.
	 */
	public void Marker(BufferedImage Marker){
		marker=null;
		marker=Marker;
	}


	public BufferedImage Marker(){
		return marker;
	}


	public void Marker(DV Marker){
		throw new Error("Method not implemented (yet).");
	}


	public DV Marker3D(){
		throw new Error("Method not implemented (yet).");
	}


	/**
	 * Must be called before the double Filter overloads that take no marker.
	 */
	public void Marker(double[][] marker){
		markerdouble=null;
		markerdouble=marker;
	}


	public double[][] MarkerDouble(){
		return markerdouble;
	}


	/**
	 * No structuring element is used: the getter returns null, and the setter and Parameters
	 * ignore their arguments, while the Filter loops fix the neighbourhood at 8.
	 */
	@Override
	public StructuringElement getStructuringElement(){
		return null;
	}


	@Override
	public void setStructuringElement(StructuringElement ES){
	}


	@Override
	public void Parameters(Object... parameters){
	}


	@Override
	public List<Object> Parameters(){
		return null;
	}


	/**
	 * Border sizes are not defined for this filter; each of the three getters throws
	 * IllegalStateException.
	 */
	@Override
	public int BorderEffectSizeX(){
		throw new IllegalStateException("Method not implemented (yet).");
	}


	@Override
	public int BorderEffectSizeY(){
		throw new IllegalStateException("Method not implemented (yet).");
	}


	@Override
	public int BorderEffectSizeZ(){
		throw new IllegalStateException("Method not implemented (yet).");
	}


	/**
	 * Cloning is refused, so an instance with its queues and markers cannot be duplicated through
	 * this method.
	 */
	@Override
	public MorphoFilterMarker Clone(){		  
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
