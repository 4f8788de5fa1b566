/*
 * Dilates with the same width along each axis by chaining one-dimensional passes: the
 * DilateSegmentX filter, then DilateSegmentY, and for DV volumes also DilateSegmentZ.
 * BufferedImage calls route the X output through a scratch image allocated per call. DV and
 * float[] calls instead keep cached scratch buffers in tmpdv and tempfloat, rebuilt only when the
 * input's shape or type changes. Every overload funnels into an explicit-width variant, which also
 * stores the width in sewidth. Kill shuts down the three segment filters and drops both caches.
 */
package morphology.fastMorphology;

import arrays.ArrayNew;
import arrays.ArrayTools;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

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

public class DilateSquare implements MorphoFilter {
	/**
	 * Used only to release the per-call 2D scratch image.
	 */
	private final Allocator allocator = Allocator.Instance();
	
	/**
	 * The three axis filters are owned by this instance and reused on every call. Clone creates
	 * new ones instead of sharing them.
	 */
	private final DilateSegmentX dsx = new DilateSegmentX();
	private final DilateSegmentY dsy = new DilateSegmentY();
	private final DilateSegmentZ dsz = new DilateSegmentZ();
	
	/**
	 * Width used by every pass and reported as the border margin. Zero is the unset state, which
	 * the width-less Filter overloads reject.
	 */
	private int sewidth = 0;
	
	/**
	 * Cached intermediate volume that receives the Y pass on the DV path. It persists between
	 * calls and is replaced only when dimensions or type change, so all DV calls on one instance
	 * share it.
	 */
	private DV tmpdv = null;
	
	/**
	 * Cached intermediate array for the float[] path, kept and reused the same way as tmpdv.
	 */
	private float[] tempfloat = null;
	
	@Override
	public synchronized void Kill() {
		dsx.Kill();
		dsy.Kill();
		dsz.Kill();
		// tmpdv stays null until the first DV call, hence the check. Both caches are dropped so
		// the next call reallocates them.
		if (tmpdv != null) {
			tmpdv.Kill();
		}
		tmpdv = null;
		tempfloat = null;
	}
	
	// ================================================== 2D BufferedImage
	@Override
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
		// Stores the element's order as the width, which then persists for later calls on this
		// instance.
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
		// The result is created by ImageNew.Same and then written in place by the two passes.
		final BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	// ================================================== 2D BufferedImage
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
		// Zero means no width has been set by a setter, Parameters or an explicit-width call.
		if (sewidth == 0) {
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		}
		Filter(source, sewidth, result, nbCPU);
	}
	
	// ================================================== 2D BufferedImage
	public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU) {
		// Unlike the DV and float[] paths, this path allocates a fresh scratch image on every call
		// and releases it at the end. Its buffer is cast exactly like the source's, so it must use
		// the same DataBuffer subclass.
		BufferedImage tmp = ImageNew.Same(source);
		// Records the explicit width so BorderEffectSize and later width-less calls report it.
		this.sewidth = sewidth;
		
		Object[] src = new Object[1];
		Object[] res = new Object[1];
		
		// Element type codes given to the segment filters: -1 int, -2 byte, -3 ushort, -4 float, -5 double.
		switch (source.getType()) {
			case (BufferedImage.TYPE_CUSTOM) :
				// For custom images the data buffer's element type picks the branch; only int,
				// float and double buffers are supported.
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT :
						// The X pass reads source into tmp, then the Y pass reads tmp into result.
						// The source is never written, and result receives both passes.
						dsx.FilterInterlaced(
								((DataBufferInt) (source.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth,
								((DataBufferInt) (tmp.getRaster().getDataBuffer())).getData(),
								nbCPU);
						dsy.FilterInterlaced(
								((DataBufferInt) (tmp.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth,
								((DataBufferInt) (result.getRaster().getDataBuffer())).getData(),
								nbCPU);
						break;
					case DataBuffer.TYPE_FLOAT :
						dsx.FilterInterlaced(
								((DataBufferFloat) (source.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth,
								((DataBufferFloat) (tmp.getRaster().getDataBuffer())).getData(),
								nbCPU);
						dsy.FilterInterlaced(
								((DataBufferFloat) (tmp.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth,
								((DataBufferFloat) (result.getRaster().getDataBuffer())).getData(),
								nbCPU);
						break;
					case DataBuffer.TYPE_DOUBLE :
						dsx.FilterInterlaced(
								((DataBufferDouble) (source.getRaster().getDataBuffer())).getData(),
								source.getWidth(), source.getHeight(), 1,
								source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth,
								((DataBufferDouble) (tmp.getRaster().getDataBuffer())).getData(),
								nbCPU);
						dsy.FilterInterlaced(
								((DataBufferDouble) (tmp.getRaster().getDataBuffer())).getData(),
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
			// Packed three- and four-byte colour images share the interlaced byte path. The
			// raster's band count tells the passes how many bytes form one pixel.
			case (BufferedImage.TYPE_3BYTE_BGR) :
			case (BufferedImage.TYPE_4BYTE_ABGR) :
				dsx.FilterInterlaced(
						((DataBufferByte) (source.getRaster().getDataBuffer())).getData(),
						source.getWidth(), source.getHeight(), 1, source.getRaster()
								.getNumBands(), FastMorphology.TYPE_BYTE, sewidth,
						((DataBufferByte) (tmp.getRaster().getDataBuffer())).getData(), nbCPU);
				dsy.FilterInterlaced(
						((DataBufferByte) (tmp.getRaster().getDataBuffer())).getData(),
						source.getWidth(), source.getHeight(), 1, source.getRaster()
								.getNumBands(), FastMorphology.TYPE_BYTE, sewidth,
						((DataBufferByte) (result.getRaster().getDataBuffer())).getData(), nbCPU);
				break;
			case (BufferedImage.TYPE_BYTE_GRAY) :
				// Grey images use the plain pass, which takes one-element Object arrays. src and
				// res are rebound between the passes so that tmp is the X output and the Y input.
				src[0] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferByte) tmp.getRaster().getDataBuffer()).getData();
				dsx.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE,
						sewidth, res, nbCPU);
				src[0] = ((DataBufferByte) tmp.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				dsy.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE,
						sewidth, res, nbCPU);
				break;
			// Same two-pass routing for unsigned 16-bit grey, with the short element code.
			case (BufferedImage.TYPE_USHORT_GRAY) :
				src[0] = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferUShort) tmp.getRaster().getDataBuffer()).getData();
				dsx.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT,
						sewidth, res, nbCPU);
				src[0] = ((DataBufferUShort) tmp.getRaster().getDataBuffer()).getData();
				res[0] = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
				dsy.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT,
						sewidth, res, nbCPU);
				break;
			default :
				// Any other standard type, such as packed int RGB, is rejected.
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
		// Release's return value replaces the local reference to the scratch image.
		tmp = allocator.Release(tmp);
		
		res[0] = null;
		src[0] = null;
		res = null;
		src = null;
	}
	
	// ================================================== 3D DV
	@Override
	public DV Filter(DV source, int nbCPU) {
		// DvNew.Same gives a result volume matching the source, which the three-pass routine then
		// fills.
		DV result = DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	// ================================================== 3D DV
	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		if (sewidth == 0) {
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		}
		Filter(source, sewidth, result, nbCPU);
	}
	
	// ================================================== 3D DV
	@Override
	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		setStructuringElement3D(se);
		return Filter(source, nbCPU);
	}
	
	// ================================================== 3D DV
	@Override
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		setStructuringElement3D(se);
		Filter(source, result, nbCPU);
	}
	
	// ================================================== 3D DV
	public void Filter(DV source, int sewidth, DV result, int nbCPU) {
		// The cached volume is reused when the previous input had the same dimensions and type;
		// otherwise a new one matching source replaces it.
		if ((tmpdv == null) || !DvTools.areDimensionsAndTypeEqual(source, tmpdv)) {
			tmpdv = null;
			tmpdv = DvNew.Same(source);
		}
		
		this.sewidth = sewidth;
		
		// Every case runs the same three-pass chain and differs only in the element code passed
		// along.
		switch (source.Type) {
			case DV.TYPE_BYTE_GRAY :
				// Order: X writes source into result, Y reads result into tmpdv, and Z reads tmpdv
				// back into result. Result serves as both the first intermediate and the final
				// output, while source is only read. All sizes come from source, so result must
				// match it.
				dsx.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_BYTE, sewidth, result.getDataBuffer(), nbCPU);
				dsy.Filter(result.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_BYTE, sewidth, tmpdv.getDataBuffer(), nbCPU);
				dsz.Filter(tmpdv.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_BYTE, sewidth, result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_SHORT_GRAY :
				dsx.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_SHORT, sewidth, result.getDataBuffer(), nbCPU);
				dsy.Filter(result.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_SHORT, sewidth, tmpdv.getDataBuffer(), nbCPU);
				dsz.Filter(tmpdv.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_SHORT, sewidth, result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_INT_GRAY :
				dsx.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_INT, sewidth, result.getDataBuffer(), nbCPU);
				dsy.Filter(result.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_INT, sewidth, tmpdv.getDataBuffer(), nbCPU);
				dsz.Filter(tmpdv.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_INT, sewidth, result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_FLOAT_GRAY :
				dsx.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_FLOAT, sewidth, result.getDataBuffer(), nbCPU);
				dsy.Filter(result.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_FLOAT, sewidth, tmpdv.getDataBuffer(), nbCPU);
				dsz.Filter(tmpdv.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_FLOAT, sewidth, result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_DOUBLE_GRAY :
				dsx.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_DOUBLE, sewidth, result.getDataBuffer(), nbCPU);
				dsy.Filter(result.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_DOUBLE, sewidth, tmpdv.getDataBuffer(), nbCPU);
				dsz.Filter(tmpdv.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_DOUBLE, sewidth, result.getDataBuffer(), nbCPU);
				break;
			default :
				// Any other DV type is rejected.
				throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}
	
	@Override
	public StructuringElement3D getStructuringElement3D() {
		return null;
	}
	
	@Override
	public void setStructuringElement3D(StructuringElement3D se) {
		// Takes the width from the 3D element's order, the same way the 2D setter does.
		sewidth = se.getOrder();
	}
	
	public float[] Filter(float[] source, int width, int height, int nbCPU) {
		// ArrayNew.Same gives a result array like the source, which the routine below then fills.
		float[] result = ArrayNew.Same(source);
		Filter(source, width, height, result, nbCPU);
		return result;
	}
	
	/**
	 * width and height describe how the flat array is laid out in rows. The zero check matches the
	 * other entry points.
	 */
	public void Filter(float[] source, int width, int height, float[] result, int nbCPU) {
		if (sewidth == 0) {
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		}
		Filter(source, width, height, sewidth, result, nbCPU);
	}
	
	public void Filter(float[] source, int width, int height, int sewidth, float[] result, int nbCPU) {
		// Reuses tempfloat while ArrayTools reports the same dimensions as source; a differently
		// shaped source replaces it.
		if ((tempfloat == null) || !ArrayTools.areDimensionsEqual(source, tempfloat)) {
			tempfloat = null;
			tempfloat = ArrayNew.Same(source);
		}
		
		this.sewidth = sewidth;
		
		// The segment filters take Object arrays, so each float array is wrapped in a one-element
		// holder, and the depth passed is 1.
		Object[] src = new Object[1];
		Object[] res = new Object[1];
		
		src[0] = source;
		res[0] = tempfloat;
		
		dsx.Filter(src, width, height, 1, FastMorphology.TYPE_FLOAT, sewidth, res, nbCPU);
		
		// Rebinding the holders makes tempfloat the X output and the Y input, with result
		// receiving the final values. No Z pass runs for a flat array.
		src[0] = tempfloat;
		res[0] = result;
		
		dsy.Filter(src, width, height, 1, FastMorphology.TYPE_FLOAT, sewidth, res, nbCPU);
		
		res[0] = null;
		src[0] = null;
		res = null;
		src = null;
	}
	
	@Override
	public StructuringElement getStructuringElement() {
		return null;
	}
	
	@Override
	public void setStructuringElement(StructuringElement se) {
		// Only the element's order is read; a null element throws NullPointerException.
		sewidth = se.getOrder();
	}
	
	@Override
	public void Parameters(Object... parameters) {
		// Expects exactly one Integer; for example, Parameters(5) sets sewidth to 5. A non-Integer
		// throws ClassCastException, and null throws NullPointerException when unboxed.
		if (parameters.length != 1) {
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		}
		this.sewidth = (Integer) parameters[0];
	}
	
	@Override
	public List<Object> Parameters() {
		// Returns a fresh list holding the current width, for example [5] after Parameters(5).
		List<Object> params = new ArrayList<Object>(1);
		params.add(Integer.valueOf(sewidth));
		return params;
	}
	
	@Override
	public int BorderEffectSizeX() {
		// The margin equals the full width on every axis, for example 5 for sewidth 5, and Z
		// reports it even for 2D inputs.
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
		// The copy receives only the width. Its segment filters are new, and its tmpdv and
		// tempfloat caches start null.
		DilateSquare clone = new DilateSquare();
		clone.Parameters(sewidth);
		return clone;
	}
}
