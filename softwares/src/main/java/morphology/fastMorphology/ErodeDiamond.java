/*
 * Erodes a BufferedImage by a diamond of a given order, splitting the work into a small diamond
 * erosion followed by two diagonal segment erosions. The order comes from setStructuringElement,
 * Parameters or the four-argument Filter, and is kept in a field that also gives the border-effect
 * sizes. Filter first erodes the source into the result with a diamond of order 1 or 2. For orders
 * of 3 or more, it then runs the 45 degree segment pass from the result into a reused temporary
 * image, and the 135 degree pass from there back into the result. Pixel buffers are picked by
 * image type, and the DV overloads throw Error.
 */
package morphology.fastMorphology;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Implementation of an Image erosion with a diamond shape,
 * done as an erosion by a diamond of order 1 or 2, then a 45 degrees segment erosion and a 135 degrees one.
 */
public class ErodeDiamond implements MorphoFilter
{
	/**
	 * Created once per instance and used by every call of the four-argument Filter; Kill releases
	 * them.
	 */
	private ErodeSegment45 ero45 = new ErodeSegment45();
	private ErodeSegment135 ero135 = new ErodeSegment135();
	/**
	 * Diamond order; 0 means unset and makes the three-argument Filter throw.
	 */
	private int sewidth = 0;
	/**
	 * Intermediate image between the 45 and 135 degree passes, with the source's size and type; it
	 * is reallocated only when those change.
	 */
	private BufferedImage tmp = null;
	
	@Override
	public synchronized void Kill()
	{
		ero135.Kill();
		ero45.Kill();

		tmp = null;	
	}

	/**
	 * Stores the element's order in sewidth, so it stays set for later calls that take no element.
	 */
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
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		// The result is allocated like the source, so the type switch later finds the same buffer
		// classes in both.
		BufferedImage result = ImageNew.Same(source);
		
		Filter(source, result, nbCPU);
	
		return result;
	}	
	
	@Override
	public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU)
	{		
		// An order of 0 means none was set by setStructuringElement, Parameters or an earlier
		// four-argument call.
		if (sewidth == 0)
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
				
		Filter(Original, sewidth, Result, nbCPU);
	}	
	
	public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU)
	{
		// The temporary image is reused while it matches the source
 		if (tmp == null || !ImageTools.areDimensionsAndTypeEqual(source, tmp))
		{
			// Dropping the old image first lets it be collected before its replacement is
			// allocated.
			tmp = null;
			tmp = ImageNew.Same(source);
		}
		
		// Saved before the parameter is halved below, so the field and the border-effect sizes
		// keep the full order.
		this.sewidth = sewidth;

		// The two segment passes alone give a checkerboard, so the element's own diamond of order 1
		// (odd order) or 2 (even order) comes first, then segments of order (sewidth-1)/2 fill out
		// |dx|+|dy| <= sewidth.
		StructuringElement first = new StructuringElement(2 - sewidth % 2, StructuringElement.DIAMOND);
		first.ForceNonIterable();
		Erode erode = new Erode(first);
		erode.Filter(source, result, nbCPU);
		// The Erode instance is built per call and released at once.
		erode.Kill();
		// Orders 1 and 2 are fully handled by the first erosion; order 2, for example, gives a
		// diamond of order 2 and no segment pass.
		if (sewidth < 3)
			return;
		// From here the first erosion's output is the input: the 45 degree pass reads result into
		// tmp, and the 135 degree pass reads tmp back into result, so no pass reads and writes the
		// same buffer.
		source = result;
		sewidth = (sewidth - 1) / 2;

		Object src[] = new Object[1];
		Object res[] = new Object[1];
		
		switch (source.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				
				// Both byte layouts keep all bands in one interleaved array, so the raster's band
				// count is passed along with it.
				ero45.FilterInterlaced(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, sewidth, ((DataBufferByte)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
				ero135.FilterInterlaced(((DataBufferByte)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, sewidth, ((DataBufferByte)result.getRaster().getDataBuffer()).getData(), nbCPU);
			break;

			case BufferedImage.TYPE_CUSTOM:
				
				// Custom images are dispatched on the data buffer's element type; int, float and
				// double are handled, and any other type throws.
				switch (source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						ero45.FilterInterlaced(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth, ((DataBufferInt)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
						ero135.FilterInterlaced(((DataBufferInt)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth, ((DataBufferInt)result.getRaster().getDataBuffer()).getData(), nbCPU);
					break;
					
					case DataBuffer.TYPE_FLOAT:
						ero45.FilterInterlaced(((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth, ((DataBufferFloat)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
						ero135.FilterInterlaced(((DataBufferFloat)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU);
					break;
					
					case DataBuffer.TYPE_DOUBLE:
						ero45.FilterInterlaced(((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth, ((DataBufferDouble)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
						ero135.FilterInterlaced(((DataBufferDouble)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU);
					break;
					
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
			break;

			case BufferedImage.TYPE_BYTE_GRAY:
				
				// Gray images have a single band, wrapped in the one-slot array that the
				// non-interleaved Filter takes.
				src[0] = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferByte)tmp.getRaster().getDataBuffer()).getData();
				ero45.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE, sewidth, res, nbCPU);

				src[0] = ((DataBufferByte)tmp.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				ero135.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE, sewidth, res, nbCPU);
			break;

			case BufferedImage.TYPE_USHORT_GRAY:
				
				// Unsigned 16-bit gray data is handed over as FastMorphology.TYPE_SHORT.
				src[0] = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferUShort)tmp.getRaster().getDataBuffer()).getData();
				ero45.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT, sewidth, res, nbCPU);

				src[0] = ((DataBufferUShort)tmp.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				ero135.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT, sewidth, res, nbCPU);
			break;
			
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		// Clears the array slots and locals that point at the pixel buffers.
		res[0] = null;
		src[0] = null;
		
		res = null;
		src = null;
	}	
			
	public DV Filter(DV source, int nbCPU)
	{
		// The DV overloads are not implemented and throw Error rather than an exception.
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

	public void setStructuringElement3D(StructuringElement3D se){}	
	
	@Override
	public StructuringElement getStructuringElement()
	{
		// Only the order is kept, not an element object, so this returns null.
		return null;
	}

	@Override
	public void setStructuringElement(StructuringElement se)
	{
		// Only the order is read; the element's shape is ignored, since this class always erodes
		// by a diamond.
		sewidth = se.getOrder();
	}

	/**
	 * Parameters:
	 * First: Integer representing the structuring element order.
	 */
	@Override
	public void Parameters(Object ... parameters)
	{
		if (parameters.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");

		// A non-Integer argument throws ClassCastException, and a null one throws
		// NullPointerException on unboxing.
		sewidth = (Integer)parameters[0];
	}

	/**
	 * Parameters:
	 * First: Integer representing the structuring element order.
	 */
	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(1);
		params.add((Integer)sewidth);
		return params;
	}
	
	@Override
	public int BorderEffectSizeX()
	{
		// The border effect equals the full diamond order on every axis.
		return sewidth;
	}

	@Override
	public int BorderEffectSizeY()
	{
		return sewidth;
	}

	@Override
	public int BorderEffectSizeZ()
	{
		return sewidth;
	}

	@Override
	public MorphoFilter Clone()
	{
		// The clone copies only the order and gets its own segment filters and temporary image.
		ErodeDiamond clone = new ErodeDiamond();
		clone.Parameters((Integer)sewidth);
		return clone;
	}	
}
