package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Dilate;
import morphology.MorphoFilterMarker;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Viscous geodesic reconstruction of a reference image from a marker:
 * the marker is repeatedly opened, dilated and intersected with the reference until stability.
 */
public class ViscousReconstruction implements MorphoFilterMarker
{
	// Marker's dilation
	private Dilate dilate = new Dilate(new StructuringElement(1, StructuringElement.SQUARE));
	// Marker's opening
	private Open open = new Open(new StructuringElement(1, StructuringElement.SQUARE));
	// Marker
	private BufferedImage marker = null;
	
	// Allocated objects
	private BufferedImage rec=null;		// the result (in the end)
	private BufferedImage dilated=null;
	private BufferedImage opened=null;
	
	/**
	 * Sets the marker first, so the filter that follows uses this marker and not the one left from
	 * an earlier call.
	 */
	public void Filter(BufferedImage reference, BufferedImage marker, BufferedImage result, int nb_cpu){Marker(marker); Filter(reference, result,nb_cpu);}
	public BufferedImage Filter(BufferedImage reference, int nb_cpu, BufferedImage marker){Marker(marker); return Filter(reference,nb_cpu);}
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nb_cpu){setStructuringElement(se); return Filter(source, nb_cpu);}
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nb_cpu){setStructuringElement(se); Filter(source, result, nb_cpu);}
	
	public BufferedImage Filter(BufferedImage source, int nb_cpu){BufferedImage result=ImageNew.Same(source); Filter(source, result,nb_cpu); return result;}
	public void Filter(BufferedImage reference, BufferedImage result, int nb_cpu)
	{
		// The marker must be set beforehand through Marker or one of the overloads that take it.
		if(marker==null) throw new Error("Any marker defined.");
		if(ImageTools.isColored(marker)) throw new IllegalArgumentException("Colored images not supported.");
		// The marker must match the reference in width, height and image type, because it is
		// copied straight into the work buffer and combined pixel by pixel.
		if(!ImageTools.areDimensionsAndTypeEqual(reference,marker)) throw new IllegalArgumentException("Images reference and marker must have identic type.");
		
		// Data allocation
		if(rec==null || !ImageTools.areDimensionsAndTypeEqual(reference,rec)){rec=ImageNew.Same(reference); dilated=ImageNew.Same(reference); opened=ImageNew.Same(reference);}
		
		// Initialization
		ImageNew.Copy(marker, rec);
		// Stops once a whole pass leaves the image unchanged. The result image comes from the
		// caller and is only compared after a pass has written it, so at least one pass always
		// runs, even when the caller result already equals the marker.
		do
		{
			// Copy the current result for no mess
			ImageNew.Copy(rec,result);
			
			// Open marker
			open.Filter(result,opened,nb_cpu);
			// Dilate marker
			dilate.Filter(opened,dilated,nb_cpu);
			
			// Intersect
			ImageOperations.Minimum(dilated,reference,rec);
		}while(!ImageTools.areEqual(result,rec));
	}
        
	public DV Filter(DV source, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
	public void Filter(DV source, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
	public DV Filter(DV source, StructuringElement3D se, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
	public void Filter(DV source, StructuringElement3D se, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
	public StructuringElement3D getStructuringElement3D(){return null;}
	public void setStructuringElement3D(StructuringElement3D se){}
	
	/**
	 * Only the reference is kept. Later changes to the caller's image show up in the next filter
	 * call.
	 */
	public void Marker(BufferedImage marker){this.marker=null; this.marker=marker;}
	public BufferedImage Marker(){return marker;}
	public void Marker(DV Marker){throw new Error("Method not implemented (yet).");}
	public DV Marker3D(){throw new Error("Method not implemented (yet).");}

	public MorphoFilterMarker Clone(){throw new UnsupportedOperationException("Not supported (yet).");}
	public void Parameters(Object... parameters){}
	public List<Object> Parameters(){return null;}
	public StructuringElement getStructuringElement(){return null;}
	/**
	 * This does nothing, so the overloads that take a structuring element still run with the fixed
	 * elements built at construction.
	 */
	public void setStructuringElement(StructuringElement se){}
	public int BorderEffectSizeX(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeY(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeZ(){throw new IllegalStateException("Method not implemented (yet).");}
}
