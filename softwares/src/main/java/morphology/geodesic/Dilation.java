/*
 * Performs a geodesic dilation of a stored marker under a reference image. It repeats a unit-size
 * dilation Radius times and takes the minimum with the reference after each step.
 * setStructuringElement keeps only the element's type, at order 1, for the inner Dilate filter and
 * stores the requested order as Radius; Parameters() rebuilds an element of that order. The marker
 * must be set and must match the reference's dimensions before Filter runs. The two work buffers,
 * rec and dil, persist across calls.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.Dilate;
import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/** Version dilating the marker. */
public class Dilation implements MorphoFilterMarker
{
	private BufferedImage marker = null;
	private StructuringElement se = null;
	/**
	 * Number of unit dilations. It stays -1 until a structuring element is set, and then the loop
	 * runs zero times, so result is just a copy of the marker.
	 */
	private int Radius = -1;
	private Dilate dilate = new Dilate();
	/**
	 * rec holds the current clipped marker; dil receives each unit dilation.
	 */
	private BufferedImage rec, dil;
	
	// --------------------------- METHODS ---------------------------
	
	public BufferedImage Filter(BufferedImage reference, BufferedImage marker, StructuringElement SE, int nbCPU)
	{ BufferedImage result = ImageNew.Same(reference); Filter(reference, marker, result, SE, nbCPU); return result; }
	/**
	 * Stores the marker and the structuring element on this instance before filtering, so both
	 * remain in effect for later calls.
	 */
	public void Filter(BufferedImage reference, BufferedImage marker, BufferedImage result, StructuringElement SE, int nbCPU)
	{ Marker(marker); setStructuringElement(SE); Filter(reference, result, nbCPU); }
	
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
		if(ImageTools.isColored(reference))
			throw new IllegalArgumentException("Only gray level or binary images supported.");
		
		if(marker == null)
			throw new IllegalArgumentException("Any marker defined.");
		
		if(! ImageTools.areDimensionsEqual(reference, marker))
			throw new IllegalArgumentException("Reference and marker have different dimensions.");
		
		// The buffers are shaped like the marker but are rebuilt whenever dil differs from the
		// reference in size or type.
		if(dil == null || !ImageTools.areDimensionsAndTypeEqual(dil, reference))
		{
			rec = ImageNew.Same(marker);
			dil = ImageNew.Same(marker);
		}
		
		// The marker itself is never written; the iteration works on its copy in rec.
		ImageNew.Copy(marker, rec);
		// Each pass copies rec into result, lets Dilate spread result into dil with the order-1
		// element, then stores ImageOperations.Minimum of dil and reference in rec. With Radius 3,
		// a pixel can spread by up to three unit steps, and each step is clipped by the reference.
		for(int i = 0; i < Radius; i++)
		{
			ImageNew.Copy(rec, result);
			dilate.Filter(result, dil, nbCPU);
			ImageOperations.Minimum(dil, reference, rec);
		}
		
		// result serves as scratch during the loop. This last copy leaves the final clipped marker
		// in it, or the marker itself when Radius is 0 or less.
		ImageNew.Copy(rec, result);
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
	
	public void Marker(BufferedImage marker)
	{ this.marker = marker; }
	public BufferedImage Marker()
	{ return marker; }
	public void Marker(DV Marker)
	{ throw new Error("Method not implemented (yet)."); }
	public DV Marker3D()
	{ throw new Error("Method not implemented (yet)."); }
	
	public StructuringElement getStructuringElement()
	{ return se; }
	/**
	 * Dilate always gets an order-1 element of the given type, and the requested order is kept
	 * only as Radius. Passing null throws at se.getType().
	 */
	public void setStructuringElement(StructuringElement se) 
	{ this.se = (StructuringElement) null; this.se = new StructuringElement(1, se.getType()); Radius = se.getOrder(); dilate.setStructuringElement(this.se); }
	public void Parameters(Object... parameters)
	{
		// The order matters: first the marker image, then the structuring element.
		if(parameters.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameters required.");
		
		Marker((BufferedImage)parameters[0]);
		setStructuringElement((StructuringElement)parameters[1]);
	}
	public List<Object> Parameters()
	{
		List<Object> parameters = new ArrayList<Object>(2);
		
		parameters.add(marker);
		// Rebuilds an element of the original order from Radius and the stored type, because the
		// stored element has order 1. setStructuringElement must have been called first, or se is
		// null here.
		parameters.add(new StructuringElement(Radius, se.getType()));
		
		return parameters;
	}
	
	public int BorderEffectSizeX()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeY()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeZ()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	
	public MorphoFilterMarker Clone()
	{ throw new UnsupportedOperationException("Not supported (yet)."); }
}
