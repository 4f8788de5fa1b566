/*
 * Chains a geodesic dilation and a geodesic erosion that share one marker and one structuring
 * element. Filter first dilates into the kept buffer dilated, then passes dilated to the erosion
 * as its input and writes the erosion's output to result. Setters for marker, structuring element
 * and parameters forward to both filters, while getters read only the dilation. Both filters
 * therefore stay in step only when configured through this class. A marker must be set before
 * filtering, because Dilation rejects a null one.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Geodesic closing (= geodesic dilation followed by geodesic erosion).
 */
public class Closing implements MorphoFilterMarker
{	
	// --------------------------- CLASS ATTRIBUTES ---------------------------
	protected Dilation dilation = new Dilation();
	/**
	 * Receives the same marker and structuring element as dilation through this class's setters.
	 */
	protected Erosion erosion = new Erosion();
	
	/**
	 * Intermediate dilation output, reused across calls while the input's size and type stay the
	 * same.
	 */
	private BufferedImage dilated;
	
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
		// Reallocated only on the first call or when the reference's size or type changes.
		if(
			(dilated == null)
			||
			!ImageTools.areDimensionsAndTypeEqual(reference, dilated)
		) dilated = ImageNew.Same(reference);
		
		// The reference bounds the dilation of the marker set earlier through Marker.
		dilation.Filter(reference, dilated, nbCPU);
		// The erosion reads the dilated image as its source, together with the shared marker.
		erosion.Filter(dilated, result, nbCPU);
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
	
	/**
	 * Both filters get the same marker, so they work on one image.
	 */
	public void Marker(BufferedImage marker)
	{ dilation.Marker(marker); erosion.Marker(marker); }
	/**
	 * Returns the dilation's marker, which equals the erosion's when it was set through this
	 * class.
	 */
	public BufferedImage Marker()
	{ return dilation.Marker(); }
	public void Marker(DV Marker)
	{ throw new Error("Method not implemented (yet)."); }
	public DV Marker3D()
	{ throw new Error("Method not implemented (yet)."); }
	
	public StructuringElement getStructuringElement()
	{ return dilation.getStructuringElement(); }
	public void setStructuringElement(StructuringElement se) 
	{ dilation.setStructuringElement(se); erosion.setStructuringElement(se); }
	/**
	 * Each filter checks its own list; Dilation requires exactly two values, the marker and then
	 * the structuring element.
	 */
	public void Parameters(Object... parameters)
	{ dilation.Parameters(parameters); erosion.Parameters(parameters); }
	/**
	 * Only the dilation's list is returned.
	 */
	public List<Object> Parameters()
	{ return dilation.Parameters(); }
	
	/**
	 * Border-effect sizes are not reported; all three methods throw.
	 */
	public int BorderEffectSizeX()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeY()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	public int BorderEffectSizeZ()
	{ throw new IllegalStateException("Method not implemented (yet)."); }
	
	public MorphoFilterMarker Clone()
	{ throw new UnsupportedOperationException("Not supported (yet)."); }
}
