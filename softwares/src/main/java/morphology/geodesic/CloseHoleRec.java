/*
 * Runs the same complement, seed and invert pipeline as CloseHole, but hands complement, seed and
 * scratch to a Reconstruction filter. It copies the seed frame through WritableRaster samples, so
 * any non-colored image type is accepted with no type switch. The input is inverted into
 * complement, Z gets the complement's frame, Reconstruction writes into temp, and temp is inverted
 * into the result. The three buffers persist between calls and are reallocated together when the
 * input's size or type changes. The structuring element is ignored, and the border-effect and
 * Clone methods throw.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageDrawer;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.Invert;

public class CloseHoleRec implements MorphoFilter
{
	/**
	 * Called as rec.Filter(complement, Z, temp, nbCPU); temp carries its output.
	 */
	protected Reconstruction rec = new Reconstruction();
	protected Invert invert = new Invert();
	
	protected BufferedImage Z = null;
	protected BufferedImage complement = null;
	private BufferedImage temp = null;
	
	// --------------------------- METHODS ---------------------------
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		setStructuringElement(se);
		return Filter(source, nbCPU);
   }
   public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
   {
		setStructuringElement(se);
		Filter(source, result, nbCPU);
   }
   public BufferedImage Filter(BufferedImage source, int nbCPU)
	{ BufferedImage result = ImageNew.Same(source); Filter(source, result, nbCPU); return result; }
	
	public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) 
	{
		if (ImageTools.isColored(reference))
			throw new IllegalArgumentException("Colored image not supported.");
		
		int width = reference.getWidth(),
			 height = reference.getHeight();
		
		// The buffers are always replaced as a set, so comparing Z alone tells whether complement
		// and temp also fit the input.
		if(
			(Z == null)
			||
			!ImageTools.areDimensionsAndTypeEqual(reference, Z)
		) {
			Z = null; Z = ImageNew.Same(reference);
			complement = null; complement = ImageNew.Same(reference);
			temp = null; temp = ImageNew.Same(reference);
		}
		else
			ImageDrawer.Border(Z, 255, 1);
		
		// Must run before the frame copy, which reads complement.
		invert.Filter(reference, complement, 0);
		
		// Raster sample access works the same way for packed binary, byte gray and ushort gray
		// images; only band 0 is read and written.
		WritableRaster
			wrc = complement.getRaster(),
			wrz = Z.getRaster();
		
		// Set border of Z
		for (int y = 0;y < height;y++) {
			wrz.setSample(0, y, 0, wrc.getSample(0, y, 0)); // x=0
			wrz.setSample(width - 1, y, 0, wrc.getSample(width - 1, y, 0)); // x=width-1
		}
		// Top and bottom rows from x=1 to width-2, skipping the corners already copied; with
		// height 1 both calls write the same row.
		for (int x = 1;x < width - 1;x++) {
			wrz.setSample(x, 0, 0, wrc.getSample(x, 0, 0)); // y=0
			wrz.setSample(x, height - 1, 0, wrc.getSample(x, height - 1, 0)); // y=height-1
		}
		
		// Z supplies only its frame values from this call; its interior keeps whatever it held
		// before.
		rec.Filter(complement, Z, temp, nbCPU);
		
		invert.Filter(temp, result, 0);
	}
	
   public DV Filter(DV source, int nbCPU)
   { throw new Error("Empty method, not implemented (yet)"); }
	public void Filter(DV source, DV result, int nbCPU)
	{ throw new Error("Empty method, not implemented (yet)"); }
	
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
   { throw new Error("Empty method, not implemented (yet)"); }
   public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
   { throw new Error("Empty method, not implemented (yet)"); }
	public StructuringElement3D getStructuringElement3D()
	{ return null; }
	public void setStructuringElement3D(StructuringElement3D se)
	{ ; }
	
	public StructuringElement getStructuringElement()
	{ return null; }
	public void setStructuringElement(StructuringElement se) 
	{ ; }
	public void Parameters(Object... parameters)
	{ ; }
	public List<Object> Parameters()
	{ return null; }
	
	/**
	 * No border-effect size is reported, so callers asking for one get IllegalStateException.
	 */
	public int BorderEffectSizeX()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeY()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeZ()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	
	/**
	 * Cloning is unsupported, so each user needs its own instance built with the constructor.
	 */
	public MorphoFilter Clone()
	{ throw new UnsupportedOperationException("Not supported (yet)."); }
}
