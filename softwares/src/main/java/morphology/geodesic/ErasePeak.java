/*
 * Inverts the input, passes the negative through a CloseHole filter, and inverts that output into
 * the result. Two buffers persist between calls and are rebuilt together when the input's size or
 * type changes, and the CloseHole instance keeps its own buffers as well. No structuring element
 * or parameter is used: setters do nothing and getters return null.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.Invert;

public class ErasePeak implements MorphoFilter
{
	protected Invert invert = new Invert();
	/**
	 * The same instance serves every call, so its cached buffers follow the sizes of the inputs
	 * given to this filter.
	 */
	protected CloseHole ch = new CloseHole();
	/**
	 * inverted and ched are always allocated together, so checking inverted covers both.
	 */
	private BufferedImage inverted;
	private BufferedImage ched;
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		// The setter does nothing, so se has no effect.
		setStructuringElement(se);
		return Filter(source, nbCPU);
   }
   public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
   {
		// se is not used anywhere; this gives the same output as Filter(source, result, nbCPU).
		Filter(source, result, nbCPU);
   }
   public BufferedImage Filter(BufferedImage source, int nbCPU)
	{ BufferedImage result = ImageNew.Same(source); Filter(source, result, nbCPU); return result; }
	
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) 
	{
		if(
			(inverted == null)
			||
			!ImageTools.areDimensionsAndTypeEqual(source, inverted)
		) {
			inverted = ImageNew.Same(source);
			ched = ImageNew.Same(source);
		}
		
		invert.Filter(source, inverted, 0);
		// CloseHole rejects colored images and any type other than byte gray, ushort gray and byte
		// binary, so such inputs fail here after the first inversion has already run.
		ch.Filter(inverted, ched, nbCPU);
		invert.Filter(ched, result, 0);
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
	public void setStructuringElement(StructuringElement ES) 
	{ ; }
	public void Parameters(Object... parameters)
	{ ; }
	public List<Object> Parameters()
	{ return null; }
	
	/**
	 * Border-effect sizes are not reported; all three methods throw IllegalStateException.
	 */
	public int BorderEffectSizeX()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeY()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeZ()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	
	/**
	 * Cloning is unsupported; construct a new instance instead.
	 */
	public MorphoFilter Clone()
	{ throw new UnsupportedOperationException("Not supported (yet)."); }
}
