/*
 * Raises a gray-level image by a fraction of a low-pass filtered copy of itself, then hands the
 * original and the raised image to a geodesic OverBuild step, whose output is the result.
 * Filter(reference, result, nbCPU) does the work. Every other image overload either sets the
 * filter and percentage through Parameters first or forwards to it, ignoring any structuring
 * element. The filter and percentage fields are the state shared between Parameters and Filter,
 * and the two work images are kept between calls. The volume (DV) overloads and Clone only throw.
 */
package morphology.adaptive;

import dv.DV;

import images.ImageArithmetic;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.geodesic.OverBuild;

import processing.filters.SignalFilter;

public class Aminima implements MorphoFilter
{
/**
 * Reference plus the scaled filter output, the image given to OverBuild; reallocated only when the
 * reference size or type changes.
 */
private BufferedImage ima;
/**
 * Filter output, overwritten in place by its scaled version; exposed by ImageFiltered.
 */
private BufferedImage imfil;
private SignalFilter filter=null;
private final OverBuild overbuild=new OverBuild();
/**
 * Share A of the filtered amplitude, applied as percentage/100.0, so the default 1 gives A=0.01.
 */
private int percentage=1;
// utilities
private final ImageFeatures IF=new ImageFeatures();

public Aminima(){}
public Aminima(int percentage)
	{
	// The filter field is still null here, so a filter must be given through Parameters or the
	// five-argument Filter before filtering, otherwise Filter throws.
	this.Parameters(filter, percentage);
	}

public BufferedImage Filter(BufferedImage reference, SignalFilter filter, int percentage, int nbCPU)
	{
	BufferedImage result=ImageNew.Same(reference);
	this.Filter(reference, filter, percentage, result, nbCPU);
	return result;
	}
/**
 * Processing Filter.
 * @param reference source image
 * @param filter Filter with low-pass filter property
 * @param percentage percentage of the amplitude of the filtered image that is added to the original
 * @param result resulting image of Filter
 * @param nbCPU number of threads to run in parallel
 */
public void Filter(BufferedImage reference, SignalFilter filter, int percentage, BufferedImage result, int nbCPU)
	{
	this.Parameters(filter, percentage);
	this.Filter(reference, result, nbCPU);
	}
public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
	return this.Filter(source, nbCPU);
	}
public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
	this.Filter(source, result, nbCPU);
	}
@Override
public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
	BufferedImage result=ImageNew.Same(source);
	this.Filter(source, result, nbCPU);
	return result;
	}
@Override
public void Filter(BufferedImage reference, BufferedImage result, int nbCPU)
	{
	if (filter==null)throw new IllegalArgumentException("Any filter specified.");
	if (!ImageTools.isGrayLevel(reference))throw new IllegalArgumentException("Only gray level image supported.");
	if (!ImageTools.areDimensionsAndTypeEqual(reference, result))throw new IllegalArgumentException("Images reference and result have different dimensions.");
	// First, we create the storing images
	if (ima==null)
		{
		// Both work images are allocated together, on the first call or when the reference differs
		// from ima in size or type; imfil is not checked on its own because it is always replaced
		// along with ima.
		imfil=null;
		ima=null;
		ima=ImageNew.Same(reference);
		imfil=ImageNew.Same(reference);
		}
	else if (!ImageTools.areDimensionsAndTypeEqual(reference, ima))
		{
		imfil=null;
		ima=null;
		ima=ImageNew.Same(reference);
		imfil=ImageNew.Same(reference);
		}
	// the maximal range of the reference image (according to the primitive type)
	int max=(int)IF.MaximumPotentialValue(reference);
	// b=g(f)
	filter.Filter(reference, imfil, nbCPU);
	// A * b
	ImageArithmetic.Multiply(imfil, percentage/100.0, imfil, 0, 0, max, max);
	// f + (A*b)
	ImageArithmetic.Add(reference, imfil, ima, max, max);
	// Example with a byte image (maximum 255), percentage 1 and a filtered value of 200: imfil
	// becomes about 2 and ima about f+2, so OverBuild works from the reference and this slightly
	// raised copy.
	overbuild.Filter(reference, ima, result, nbCPU);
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
public DV Filter(DV source, StructuringElement3D se, int nbCPU)
    {
    throw new Error("Empty method, not implemented (yet)");
    }
public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
    {
    throw new Error("Empty method, not implemented (yet)");
    }

public StructuringElement3D getStructuringElement3D()
    {
    return null;
    }
public void setStructuringElement3D(StructuringElement3D se)
    {
    }
public BufferedImage ImageFiltered()
    {
    // After Filter this holds the scaled image A*b, not the raw filter output; it is null before
    // the first call.
    return imfil;
    }

public void Marker(BufferedImage marker)
	{
	}
public BufferedImage Marker()
	{
	return null;
	}
@Override
public StructuringElement getStructuringElement()
	{
	return null;
	}
@Override
public void setStructuringElement(StructuringElement ES)
	{
	}

@Override
public int BorderEffectSizeX()
	{
	// Border sizes come from the current filter, so a filter must be set before asking.
	return filter.BorderEffectSizeX();
	}
@Override
public int BorderEffectSizeY()
	{
	return filter.BorderEffectSizeY();
	}
@Override
public int BorderEffectSizeZ()
	{
	return filter.BorderEffectSizeZ();
	}
@Override
public MorphoFilter Clone()
	{
	throw new UnsupportedOperationException("Not supported (yet).");
	}
/**
 * List of the Parameters of the processing
 * @param parameters SignalFilter filter, int percentage
 */
@Override
public void Parameters(Object...parameters)
	{
	// Order is fixed: the SignalFilter first, then an Integer percentage; the casts throw on other
	// types.
	if (parameters.length!=2)throw new IllegalArgumentException("Exactly 2 parameters required.");
	filter=(SignalFilter)parameters[0];
	percentage=(Integer)parameters[1];
	}
@Override
public List<Object> Parameters()
	{
	List<Object> params=new ArrayList<Object>(2);
	params.add(filter);
	params.add(Integer.valueOf(percentage));
	return params;
	}
}
