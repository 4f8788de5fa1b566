/*
 * Fills a gray or binary image by working on its complement. The input is inverted into
 * complement, and a seed image Z gets the complement's values on its one-pixel frame. The
 * complement, Z and a scratch image are handed to an UnderBuild filter, whose output is inverted
 * back into the result. Z, complement and temp are kept between calls and rebuilt only when the
 * input's size or type changes, so one instance must not run two Filter calls at once. Only
 * TYPE_BYTE_GRAY, TYPE_USHORT_GRAY and TYPE_BYTE_BINARY inputs are processed, and colored images
 * are rejected first.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageDrawer;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.Invert;

public class CloseHole implements MorphoFilter
{
	/**
	 * Called as rec.Filter(complement, Z, temp, nbCPU); its output in temp is what gets inverted
	 * into the result.
	 */
	protected UnderBuild rec = new UnderBuild();
	protected Invert invert = new Invert();
	
	/**
	 * Seed image, sized and typed like the last input; after each frame copy its border pixels
	 * equal the complement's.
	 */
	protected BufferedImage Z = null;
	protected BufferedImage complement = null;
	private BufferedImage temp = null;
	
	// --------------------------- METHODS ---------------------------
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		// setStructuringElement does nothing here, so se has no effect and this call only
		// forwards.
		setStructuringElement(se);
		return Filter(source, nbCPU);
   }
   public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
   {
		setStructuringElement(se);
		Filter(source, result, nbCPU);
   }
   /**
    * Allocates a result with the source's size and type, then fills it through the two-image
    * overload.
    */
   public BufferedImage Filter(BufferedImage source, int nbCPU)
	{ BufferedImage result = ImageNew.Same(source); Filter(source, result, nbCPU); return result; }
	
	public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) 
	{
		if (ImageTools.isColored(reference))
			throw new IllegalArgumentException("Colored image not supported.");
		
		int width = reference.getWidth(),
			 height = reference.getHeight(),
			 w1 = width - 1,
			 h1 = height - 1,
			 x, y, pos;
		
		// The three buffers are always replaced together, so checking Z alone tells whether
		// complement and temp also fit the input. On reuse, Z gets ImageDrawer.Border(Z, 255, 1)
		// before its frame is overwritten below.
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
		
		// The complement must exist before Z's frame is copied from it.
		invert.Filter(reference, complement, 0);
		
		// Create Z
		switch(reference.getType()) {
			// Every branch copies the frame of the complement into Z.
			case BufferedImage.TYPE_BYTE_GRAY :
				// Direct array access assumes the pixel (x, y) sits at index x + y*width, that is,
				// rows packed with a stride equal to the width; all three frame loops rely on
				// this.
				byte[]
					bbin = ( ((DataBufferByte) complement.getRaster().getDataBuffer()).getData() ),
					bbz = ( ((DataBufferByte) Z.getRaster().getDataBuffer()).getData() );
				// Set border of Z
				pos = 0;
				y = 0;
				// Each pass copies column 0 and column w1 of one row, then pos++ steps to the next
				// row's first pixel. For width 4, row 0 touches indices 0 and 3 and row 1 touches
				// 4 and 7. With width 1, w1 is 0 and the same pixel is copied twice.
				while (y < height) {
					bbz[pos] = bbin[pos];
					pos += w1;
					bbz[pos] = bbin[pos];
					y++;
					pos++;
				}
				pos = 1;
				// Top row from index 1 to w1-1; the corners were already set by the column loop.
				while (pos < w1) {
					bbz[pos] = bbin[pos];
					pos++;
				}
				x = 1;
				pos = x + h1 * width;
				// Bottom row without its corners, starting at x=1 on row h1; for a 4x3 image that
				// is indices 9 and 10.
				while (x < w1) {
					bbz[pos] = bbin[pos];
					x++;
					pos++;
				}
				bbz = null; bbin = null;
				break;
				
			// Same frame copy as above, over 16-bit samples.
			case BufferedImage.TYPE_USHORT_GRAY :
				short[]
					sbin = ( ((DataBufferUShort) complement.getRaster().getDataBuffer()).getData() ),
					sbz = ( ((DataBufferUShort) Z.getRaster().getDataBuffer()).getData() );
				// Set border of Z
				pos = 0;
				y = 0;
				while (y < height) {
					sbz[pos] = sbin[pos];
					pos += w1;
					sbz[pos] = sbin[pos];
					y++;
					pos++;
				}
				pos = 1;
				while (pos < w1) {
					sbz[pos] = sbin[pos];
					pos++;
				}
				x = 1;
				pos = x + h1 * width;
				while (x < w1) {
					sbz[pos] = sbin[pos];
					x++;
					pos++;
				}
				sbz = null; sbin = null;
				break;
				
			// Binary images pack several pixels per byte, so the frame is copied through the
			// raster one sample at a time instead of by array index.
			case BufferedImage.TYPE_BYTE_BINARY :
				WritableRaster
					wrc = complement.getRaster(),
					wrz = Z.getRaster();
				// Set border of Z
				for (y=0;y<height;y++) {
					wrz.setSample(0, y, 0, wrc.getSample(0, y, 0)); // x=0
					wrz.setSample(width - 1, y, 0, wrc.getSample(width - 1, y, 0)); // x=width-1
				}
				for (x = 1;x < width - 1;x++) {
					wrz.setSample(x, 0, 0, wrc.getSample(x, 0, 0)); // y=0
					wrz.setSample(x, height - 1, 0, wrc.getSample(x, height - 1, 0)); // y=height-1
				}
				wrz = null; wrc = null;
				break;
				
			default:
				// Any other non-colored type stops here, after complement has already been
				// overwritten.
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		// Only temp is written with the reconstruction output; Z and complement stay allocated for
		// the next call.
		rec.Filter(complement, Z, temp, nbCPU);
		
		// Inverting back restores the input's polarity in result.
		invert.Filter(temp, result, 0);
	}
	
   /**
    * Volume (DV) inputs are not handled, and every DV overload throws Error.
    */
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
	
	/**
	 * No structuring element is stored, so the getter returns null and the setter ignores its
	 * argument.
	 */
	public StructuringElement getStructuringElement()
	{ return null; }
	public void setStructuringElement(StructuringElement se) 
	{ ; }
	public void Parameters(Object... parameters)
	{ ; }
	public List<Object> Parameters()
	{ return null; }
	
	/**
	 * Reports a one-pixel border effect on each axis, the width of the frame used as seed.
	 */
	public int BorderEffectSizeX()
	{ return 1; }
	public int BorderEffectSizeY()
	{ return 1; }
	public int BorderEffectSizeZ()
	{ return 1; }
	
	/**
	 * The copy starts with no buffers, so it shares no state with this instance.
	 */
	public MorphoFilter Clone()
	{ return (new CloseHole()); }
}
