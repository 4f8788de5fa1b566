/*
 * Runs an opening by reconstruction on the inverted input and inverts its outcome into the result.
 * Two buffers, inverted and opened, persist across calls and are reallocated together when the
 * input's size or type changes. The only stored setting is the structuring element, which lives in
 * the wrapped OpeningByReconstruction; every setter and getter forwards to it. Volume input,
 * cloning and border-effect sizes are not supported and throw.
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

// Dual of OpeningByReconstruction: invert, open by reconstruction, invert back.

public class ClosingByReconstruction implements MorphoFilter
{
	/**
	 * Holds this class's structuring element; the get and set methods read and write it directly.
	 */
	protected OpeningByReconstruction oprec = new OpeningByReconstruction();
	protected Invert invert = new Invert();
	
	/**
	 * inverted and opened always share the input's size and type and are allocated together, so
	 * checking inverted alone is enough.
	 */
	private BufferedImage inverted;
	private BufferedImage opened;
	
	// --------------------------- CONSTRUCTORS ---------------------------
	public ClosingByReconstruction()
	{
		super();
	}
	
	/**
	 * Same as the no-argument constructor followed by setStructuringElement(se).
	 */
	public ClosingByReconstruction(StructuringElement se)
	{
		super();
		
		setStructuringElement(se);
	}
	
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
	
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		if(
			(inverted == null)
			||
			!ImageTools.areDimensionsAndTypeEqual(source, inverted)
		) {
			inverted = ImageNew.Same(source);
			opened = ImageNew.Same(source);
		}
		
		// The input's negative is opened by reconstruction, then the final Invert brings the
		// result back to the input's polarity.
		invert.Filter(source, inverted, 0);
		oprec.Filter(inverted, opened, nbCPU);
		invert.Filter(opened, result, 0);
	}
	
   public DV Filter(DV source, int nbCPU)
   { throw new Error("Empty method, not implemented (yet)"); }
	public void Filter(DV source, DV result, int nbCPU)
	{ throw new Error("Empty method, not implemented (yet)"); }
	
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
   { throw new Error("Empty method, not implemented (yet)"); }
   public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
   { throw new Error("Empty method, not implemented (yet)"); }
	/**
	 * 3D settings are not stored: the getter returns null and the setter ignores its argument.
	 */
	public StructuringElement3D getStructuringElement3D()
	{ return null; }
	public void setStructuringElement3D(StructuringElement3D se)
	{ ; }
	
	public StructuringElement getStructuringElement()
	{ return oprec.getStructuringElement(); }
	public void setStructuringElement(StructuringElement se) 
	{ oprec.setStructuringElement(se); }
	public void Parameters(Object... parameters)
	{ if(parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required."); setStructuringElement((StructuringElement) parameters[0]); }
	/**
	 * Delegates entirely to the opening's own parameter list.
	 */
	public List<Object> Parameters()
	{ return oprec.Parameters(); }
	
	public int BorderEffectSizeX()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeY()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeZ()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	
	/**
	 * Cloning is unsupported; build a new instance instead.
	 */
	public MorphoFilter Clone()
	{ throw new UnsupportedOperationException("Not supported (yet)."); }
}
