/*
 * Copies source pixels into result only where a stored boolean mask is true and leaves the other
 * result pixels as they were. The mask is state: one of the Mask overloads must run before Filter.
 * The Filter overloads that take a mask image set it first, and it then stays in place for later
 * calls. Indexing is mask[y][x], row first, and the mask's size must equal the image's.
 */
package processing.filters;

import dv.DV;

import images.ImageConverter;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

/**
Mask a 2D image, thanks to a mask. Only the non masked pixels are copied from the source image to the result image.
Mask and image must have identic dimensions.

*/

public class MaskFilter implements SignalFilter
{
	protected boolean[][] mask=null;		//True->keep pixel; false->remove pixel.


	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Filter(source,result,nbCPU);
		return result;
	}
	
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		//Images sizes
		int largeur=source.getWidth();
		int hauteur=source.getHeight();

		//Check mask and dimensions
		int x,y;
		if(mask==null) throw new Error("Mask undefined.");
		
		//Check images
		if(!ImageTools.areDimensionsAndTypeEqual(source,result)) throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");

		// Width is read from row 0, so the mask is treated as rectangular. A mask 4 wide and 3
		// high is rejected on an image 3 wide and 4 high.
		if((largeur!=mask[0].length) || (hauteur!=mask.length)) throw new IllegalArgumentException("Dimensions gap between image and mask");

		//Filter
		for(y=0;y<hauteur;y++) for(x=0;x<largeur;x++) if(mask[y][x]) result.setRGB(x,y,source.getRGB(x,y));
	}
	
	public BufferedImage Filter(BufferedImage source, int nbCPU, BufferedImage mask)
	{
		Mask(mask);
		return Filter(source,nbCPU);
	}

	public void Filter(BufferedImage source, BufferedImage mask, BufferedImage result, int nbCPU)
	{
		Mask(mask);
		Filter(source,result,nbCPU);
	}
	
	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");		
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");	
	}
	
	public void Mask(BufferedImage mask)
	{
		this.mask=ImageConverter.ImageToBoolean(mask);
	}

	public void Mask(double[][] mask)
	{
		if(mask==null) throw new NullPointerException("mask=null");

		int largeur=mask[0].length;
		int hauteur=mask.length;
		this.mask=new boolean[hauteur][largeur];
	
		for(int y=0;y<hauteur;y++) for(int x=0;x<largeur;x++)
		{
			// Any strictly positive value keeps a pixel, so 0.5 keeps it while 0 and -1 remove it.
			this.mask[y][x]=(mask[y][x]>0);
		}
	}

	public void Mask(boolean[][] mask)
	{
		if(mask==null) throw new NullPointerException("mask=null");
		// clone copies only the outer array, so the rows stay shared with the caller's array and
		// later edits to them change this mask.
		this.mask=mask.clone();
	}
	
	public double[][] Mask()
	{
		return null;
	}

	@Override
	public void Parameters(Object... parameters) {}

	@Override
	public List<Object> Parameters() {return null;}

	@Override
	public int BorderEffectSizeX() {throw new IllegalStateException("Method not implemented (yet).");}

	@Override
	public int BorderEffectSizeY() {throw new IllegalStateException("Method not implemented (yet).");}

	@Override
	public int BorderEffectSizeZ() {throw new IllegalStateException("Method not implemented (yet).");}

	@Override
	public SignalFilter Clone() {throw new UnsupportedOperationException("Not supported (yet).");}
}
