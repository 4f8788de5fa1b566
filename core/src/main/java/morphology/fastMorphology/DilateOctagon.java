/*
 * Dilates a 2D BufferedImage in three chained passes that all use the same width. The DilateSquare
 * filter writes into the result, the segment filter held in dilsegdiag135 reads that result into a
 * scratch image, and the one held in dilsegdiag45 reads the scratch image back into the result.
 * The width is kept in sewidth and is set by setStructuringElement, Parameters or the
 * explicit-width Filter overload. Every other 2D Filter overload delegates down to that
 * explicit-width overload. Kill passes shutdown on to the three owned filters.
 */
package morphology.fastMorphology;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import utils.memory.Allocator;

public class DilateOctagon implements MorphoFilter {
	/**
	 * Used only to release the per-call scratch image at the end of the 2D routine.
	 */
	private final Allocator allocator = Allocator.Instance();
	
	/**
	 * The three stage filters are created once per instance and reused across calls. Clone builds
	 * fresh ones rather than sharing them.
	 */
	private final DilateSquare dilsquare = new DilateSquare();
	private final DilateSegment135 dilsegdiag135 = new DilateSegment135();
	private final DilateSegment45 dilsegdiag45 = new DilateSegment45();
	
	/**
	 * Width handed unchanged to every stage and reported as the border margin on each axis. Zero
	 * is the unset state, which makes the width-less Filter overloads throw.
	 */
	private int sewidth = 0;
	
	@Override
	public synchronized void Kill() {
		// Kills each owned stage filter; sewidth is left as it was.
		dilsquare.Kill();
		dilsegdiag135.Kill();
		dilsegdiag45.Kill();
	}
	
	// ================================================== 2D BufferedImage
	@Override
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
		// Stores the element's order as the width before filtering, so the width persists for
		// later calls on this instance.
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}
	// ================================================== 2D BufferedImage
	@Override
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
		setStructuringElement(se);
		Filter(source, result, nbCPU);
	}
	// ================================================== 2D BufferedImage
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		// The result is a new image of the same kind as the source, built by ImageNew.Same and
		// then filled in place.
		final BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	// ================================================== 2D BufferedImage
	@Override
	public void Filter(BufferedImage source, BufferedImage Result, int nbCPU) {
		// Only a zero width is rejected here; any other stored value is passed on unchanged.
		if (sewidth == 0) {
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		}
		Filter(source, sewidth, Result, nbCPU);
	}
	// ================================================== 2D BufferedImage
	public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU) {
		// Scratch image for the middle stage, allocated anew on every call. Its raw buffer is cast
		// to the same DataBuffer subclass as the source's, so it must share the source's layout.
		BufferedImage imtmp = ImageNew.Same(source);
		// Records the explicit width so BorderEffectSize and later width-less calls report it.
		this.sewidth = sewidth;
		
		Object[] src = new Object[1];
		Object[] tmp = new Object[1];
		Object[] res = new Object[1];
		
		// Element type codes given to the segment filters: -1 int, -2 byte, -3 ushort, -4 float, -5 double.
		switch (source.getType()) {
			case (BufferedImage.TYPE_CUSTOM) :
				// Custom images are dispatched on the buffer's element type. Only int, float and
				// double buffers are handled; anything else throws before any pass runs.
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT :
						// Order matters: the square pass fills result, the 135 pass reads result
						// into imtmp, and the 45 pass reads imtmp back into result. Result
						// therefore ends with all three stages applied, while the source is only
						// read.
						dilsquare.Filter(source, sewidth, result, nbCPU);
						dilsegdiag135.FilterInterlaced(
								((DataBufferInt) (result.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth,
								((DataBufferInt) (imtmp.getRaster().getDataBuffer())).getData(),
								nbCPU);
						dilsegdiag45.FilterInterlaced(
								((DataBufferInt) (imtmp.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth,
								((DataBufferInt) (result.getRaster().getDataBuffer())).getData(),
								nbCPU);
						break;
					case DataBuffer.TYPE_FLOAT :
						dilsquare.Filter(source, sewidth, result, nbCPU);
						dilsegdiag135.FilterInterlaced(
								((DataBufferFloat) (result.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth,
								((DataBufferFloat) (imtmp.getRaster().getDataBuffer())).getData(),
								nbCPU);
						dilsegdiag45.FilterInterlaced(
								((DataBufferFloat) (imtmp.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth,
								((DataBufferFloat) (result.getRaster().getDataBuffer())).getData(),
								nbCPU);
						break;
					case DataBuffer.TYPE_DOUBLE :
						dilsquare.Filter(source, sewidth, result, nbCPU);
						dilsegdiag135.FilterInterlaced(
								((DataBufferDouble) (result.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth,
								((DataBufferDouble) (imtmp.getRaster().getDataBuffer())).getData(),
								nbCPU);
						dilsegdiag45.FilterInterlaced(
								((DataBufferDouble) (imtmp.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth,
								((DataBufferDouble) (result.getRaster().getDataBuffer())).getData(),
								nbCPU);
						break;
					default :
						throw new IllegalArgumentException(
								"DataBuffer type not supported (yet).");
				} // end switch type
				break;
			// Both packed byte layouts share one path. The band count read from the raster, three
			// or four, tells the interlaced segment filters how many bytes make up a pixel.
			case (BufferedImage.TYPE_3BYTE_BGR) :
			case (BufferedImage.TYPE_4BYTE_ABGR) :
				dilsquare.Filter(source, sewidth, result, nbCPU);
				dilsegdiag135.FilterInterlaced(
						((DataBufferByte) (result.getRaster().getDataBuffer())).getData(),
						source.getWidth(), source.getHeight(), 1, source.getRaster()
								.getNumBands(), FastMorphology.TYPE_BYTE, sewidth,
						((DataBufferByte) (imtmp.getRaster().getDataBuffer())).getData(), nbCPU);
				dilsegdiag45.FilterInterlaced(
						((DataBufferByte) (imtmp.getRaster().getDataBuffer())).getData(),
						source.getWidth(), source.getHeight(), 1, source.getRaster()
								.getNumBands(), FastMorphology.TYPE_BYTE, sewidth,
						((DataBufferByte) (result.getRaster().getDataBuffer())).getData(), nbCPU);
				break;
			// Single-band grey images use the non-interlaced segment filters. These take
			// one-element Object arrays wrapping the raw pixel array instead of the array itself.
			case (BufferedImage.TYPE_BYTE_GRAY) :
				src[0] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				tmp[0] = ((DataBufferByte) imtmp.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				
				dilsquare.Filter(source, sewidth, result, nbCPU);
				// res and tmp wrap the arrays of result and imtmp, so this pass sees the square
				// pass's output that was written through result.
				dilsegdiag135.Filter(res, source.getWidth(), source.getHeight(), 1,
						FastMorphology.TYPE_BYTE, sewidth, tmp, nbCPU);
				dilsegdiag45.Filter(tmp, source.getWidth(), source.getHeight(), 1,
						FastMorphology.TYPE_BYTE, sewidth, res, nbCPU);
				break;
			// Unsigned 16-bit grey follows the byte grey path, with the short element code.
			case (BufferedImage.TYPE_USHORT_GRAY) :
				src[0] = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
				tmp[0] = ((DataBufferUShort) imtmp.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
				
				dilsquare.Filter(source, sewidth, result, nbCPU);
				dilsegdiag135.Filter(res, source.getWidth(), source.getHeight(), 1,
						FastMorphology.TYPE_SHORT, sewidth, tmp, nbCPU);
				dilsegdiag45.Filter(tmp, source.getWidth(), source.getHeight(), 1,
						FastMorphology.TYPE_SHORT, sewidth, res, nbCPU);
				break;
			// Any other standard type, such as packed int RGB, is rejected.
			default :
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
		// Release's return value replaces the local reference to the scratch image.
		imtmp = allocator.Release(imtmp);
		
		res[0] = null;
		tmp[0] = null;
		src[0] = null;
		res = null;
		tmp = null;
		src = null;
	}
	
	// ================================================== 3D DV
	@Override
	public DV Filter(DV source, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}
	// ================================================== 3D DV
	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}
	
	@Override
	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}
	
	@Override
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}
	
	@Override
	public StructuringElement3D getStructuringElement3D() {
		return null;
	}
	
	@Override
	public void setStructuringElement3D(StructuringElement3D se) {
	}
	
	@Override
	public StructuringElement getStructuringElement() {
		return null;
	}
	
	@Override
	public void setStructuringElement(StructuringElement se) {
		// Only the element's order is kept; a null element throws NullPointerException here.
		sewidth = se.getOrder();
	}
	
	@Override
	public void Parameters(Object... parameters) {
		// Takes a single Integer width; for example, Parameters(7) sets sewidth to 7. A
		// non-Integer throws ClassCastException, and null throws NullPointerException on unboxing.
		if (parameters.length != 1) {
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		}
		this.sewidth = (Integer) parameters[0];
	}
	
	@Override
	public List<Object> Parameters() {
		// Returns a fresh one-element list holding the current width, for example [7] after
		// Parameters(7).
		List<Object> params = new ArrayList<Object>(1);
		params.add(Integer.valueOf(sewidth));
		return params;
	}
	
	@Override
	public int BorderEffectSizeX() {
		// The margin equals the full width, not half of it: with sewidth 9, each axis reports 9.
		return sewidth;
	}
	
	@Override
	public int BorderEffectSizeY() {
		return sewidth;
	}
	
	@Override
	public int BorderEffectSizeZ() {
		return sewidth;
	}
	
	@Override
	public MorphoFilter Clone() {
		// The copy receives only the width. Its stage filters are new, so no state is shared with
		// this instance.
		DilateOctagon clone = new DilateOctagon();
		clone.Parameters(sewidth);
		return clone;
	}
}
