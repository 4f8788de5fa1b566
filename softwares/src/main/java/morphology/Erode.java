/*
 * Erodes 2D BufferedImages, 3D DV volumes and plain 1D arrays by handing their raw pixel arrays to
 * a set of FastMorphology helpers held as fields. A 2D structuring element (SE) or a 3D one (SE3)
 * is stored on the object by the constructors, the setters, Parameters or the Filter overloads
 * that take one, and the overloads without one read the stored element, so it must be set first.
 * Each core Filter checks whether the element is iterable: if so it picks a shape-specific helper
 * by element type, otherwise it precomputes the element's offsets and uses the generic helper. It
 * then dispatches on the image or buffer type to choose the data type code and whether samples are
 * interleaved bands or a single plane. Convenience overloads allocate the result and funnel into
 * the overload taking both source and result.
 */
package morphology;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.List;

import morphology.fastMorphology.ErodeDiamond;
import morphology.fastMorphology.ErodeGeneric;
import morphology.fastMorphology.ErodeHexagon;
import morphology.fastMorphology.ErodeOctagon;
import morphology.fastMorphology.ErodeSegment135;
import morphology.fastMorphology.ErodeSegment45;
import morphology.fastMorphology.ErodeSegmentX;
import morphology.fastMorphology.ErodeSegmentY;
import morphology.fastMorphology.ErodeSegmentZ;
import morphology.fastMorphology.ErodeSquare;
import morphology.fastMorphology.FastMorphology;

/**
 * Erosion.
 * 
 * @see MorphoFilter
 * @see StructuringElement
 * @see StructuringElement3D
 */

public class Erode implements MorphoFilter
{

	///////////////////////
	// Fields
	///////////////////////

	private StructuringElement SE = null;

	/**
	 * SE feeds the BufferedImage and 1D array paths and SE3 feeds the DV paths; both may be set at
	 * once, and they are independent except in the BorderEffectSize methods, where SE wins.
	 */
	private StructuringElement3D SE3 = null;

	/**
	 * One helper per shape, created with the object and never replaced, so every Filter call on
	 * this instance reuses the same helpers; only Kill touches them outside Filter.
	 */
	private final ErodeDiamond erodiamond = new ErodeDiamond();

	private final ErodeOctagon eroctogon = new ErodeOctagon();

	private final ErodeHexagon erohexagon = new ErodeHexagon();

	private final ErodeSegment135 eroseg135 = new ErodeSegment135();

	private final ErodeSegment45 eroseg45 = new ErodeSegment45();

	/**
	 * The horizontal segment helper serves three paths: 2D HORIZONTAL elements, 3D SEGMENTX
	 * elements and every 1D array overload.
	 */
	private final ErodeSegmentX erosegx = new ErodeSegmentX();

	private final ErodeSegmentY erosegy = new ErodeSegmentY();

	private final ErodeSegmentZ erosegz = new ErodeSegmentZ();

	private final ErodeSquare erosquare = new ErodeSquare();
	
	/**
	 * Used by both non-iterable paths, 2D and 3D, with offsets taken from whichever element is
	 * active.
	 */
	private final ErodeGeneric erogen = new ErodeGeneric();

	///////////////////////
	// Public methods
	///////////////////////

	/**
	 * Create the erosion object.
	 */
	public Erode()
	{
	}

	/**
	 * Create the erosion object with specified structuring object.
	 * 
	 * @param ES
	 *            structuring element
	 * 
	 * @see #setStructuringElement(StructuringElement)
	 */
	public Erode(StructuringElement ES)
	{
		// Stores the element only; nothing is checked or precomputed until a Filter call.
		setStructuringElement(ES);
	}

	/**
	 * Create the erosion object with specified 3D structuring object.
	 * 
	 * @param ES
	 *            structuring element
	 * 
	 * @see #setStructuringElement3D(StructuringElement3D)
	 */
	public Erode(StructuringElement3D ES)
	{
		// Leaves SE null, so only the DV Filter methods can run until a 2D element is set.
		setStructuringElement3D(ES);
	}

	// APPLY %%%%%%%%%%%%%%%%%%

	public synchronized void Kill()
	{
		// Drops both elements and asks each helper to release itself; a Filter call afterwards
		// without a new element dereferences a null field and throws NullPointerException.
		this.SE = null;
		this.SE3 = null;
		this.erodiamond.Kill();
		this.eroctogon.Kill();
		this.erohexagon.Kill();
		this.eroseg135.Kill();
		this.eroseg45.Kill();
		this.erosegx.Kill();
		this.erosegy.Kill();
		this.erosegz.Kill();
		this.erosquare.Kill();
		this.erogen.Kill();
	}

	public BufferedImage Filter(BufferedImage source,
			StructuringElement se, int nbCPU)
	{
		// The element stays set on this object after the call, so later overloads without an
		// element reuse it.
		setStructuringElement(se);
		return this.Filter(source, nbCPU);
	}

	public void Filter(BufferedImage source, StructuringElement se,
			BufferedImage result, int nbCPU)
	{
		setStructuringElement(se);
		this.Filter(source, result, nbCPU);
	}

	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		// The dispatch below casts the result's data buffer to the same class as the source's, so
		// the result must match the source in buffer kind; ImageNew.Same(source) builds it from
		// the source.
		final BufferedImage result = ImageNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Core 2D erosion. Source and result must share image type, size and band count, because the
	 * result buffer is cast with the source's branch and passed with the source's width, height
	 * and bands; a mismatch raises ClassCastException or feeds the helper wrongly sized arrays.
	 */
	public void Filter(BufferedImage source, BufferedImage result,
			int nbCPU)
	{

		// SPECIFIC OPTIMIZED ITERABLE
		// data type codes: -1 int, -2 byte, -3 short, -4 float, -5 double
		if (this.SE.isIterable())
		{
			// Set by the shape switch and read by the image-type switch; the three whole-image
			// shapes return before it is read.
			FastMorphology fm = null;
			// Diamond, square and octagon take the whole image and return at once; the other
			// shapes only pick a FastMorphology and fall through to the per-image-type dispatch
			// below.
			switch (this.SE.getType())
			{
			case StructuringElement.DIAMOND: // diamond
				// This helper takes the BufferedImage itself and handles its type internally, so
				// the type dispatch below is skipped.
				this.erodiamond.Filter(source, this.SE.getOrder(),
						result, nbCPU);
				return;
			case StructuringElement.SQUARE: // square
				this.erosquare.Filter(source, this.SE.getOrder(),
						result, nbCPU);
				return;
			case StructuringElement.OCTAGON: // octagon
				this.eroctogon.Filter(source, this.SE.getOrder(),
						result, nbCPU);
				return;
			case StructuringElement.HEXAGON: // hexagon
				fm = this.erohexagon;
				break;
			case StructuringElement.DIAGONAL135: // segment 135
				fm = this.eroseg135;
				break;
			case StructuringElement.DIAGONAL45: // segment 45
				fm = this.eroseg45;
				break;
			case StructuringElement.HORIZONTAL: // segment X
				fm = this.erosegx;
				break;
			case StructuringElement.VERTICAL: // segment Y
				fm = this.erosegy;
				break;
			default:
				// Reached only if isIterable is true for a type with no case here, such as a new
				// iterable shape added to StructuringElement without a branch.
				throw new IllegalArgumentException(
						"Iterable structuring element unknown! This error must not occured!");
			}

			// Picks the raw array and layout: TYPE_CUSTOM goes by its DataBuffer data type, packed
			// byte colour images are interleaved, and the two gray types are single-plane.
			switch (source.getType())
			{

			// Only int, float and double buffers are handled for custom images; byte or ushort
			// custom buffers reach the default and throw.
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_INT:
					// Interleaved call: width, height, depth 1 and the raster's band count let the
					// helper step through samples that alternate band by band within each pixel.
					fm.FilterInterlaced(((DataBufferInt) source.getRaster()
							.getDataBuffer()).getData(), source.getWidth(),
							source.getHeight(), 1, source.getRaster()
									.getNumBands(), FastMorphology.TYPE_INT,
							this.SE.getOrder(), ((DataBufferInt) result
									.getRaster().getDataBuffer()).getData(),
							nbCPU);
					return;
				case DataBuffer.TYPE_FLOAT:
					fm.FilterInterlaced(((DataBufferFloat) source.getRaster()
							.getDataBuffer()).getData(), source.getWidth(),
							source.getHeight(), 1, source.getRaster()
									.getNumBands(), FastMorphology.TYPE_FLOAT,
							this.SE.getOrder(), ((DataBufferFloat) result
									.getRaster().getDataBuffer()).getData(),
							nbCPU);
					return;
				case DataBuffer.TYPE_DOUBLE:
					fm.FilterInterlaced(((DataBufferDouble) source.getRaster()
							.getDataBuffer()).getData(), source.getWidth(),
							source.getHeight(), 1, source.getRaster()
									.getNumBands(), FastMorphology.TYPE_DOUBLE,
							this.SE.getOrder(), ((DataBufferDouble) result
									.getRaster().getDataBuffer()).getData(),
							nbCPU);
					return;
				default:
					throw new IllegalArgumentException(
							"DataBuffer type not supported (yet).");
				}

			// Both packed byte layouts share one branch; the band count from the raster (3 or 4)
			// tells the helper how many interleaved samples make one pixel.
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				fm.FilterInterlaced(((DataBufferByte) source.getRaster()
						.getDataBuffer()).getData(), source.getWidth(),
						source.getHeight(), 1, source.getRaster()
								.getNumBands(), FastMorphology.TYPE_BYTE,
						this.SE.getOrder(), ((DataBufferByte) result
								.getRaster().getDataBuffer()).getData(),
						nbCPU);
				break;

			case BufferedImage.TYPE_BYTE_GRAY:
			{
				// The single-plane Filter takes its planes inside an Object array, so the one gray
				// plane is wrapped as element 0 for both source and result.
				Object[] srcbb = new Object[1];
				srcbb[0] = ((DataBufferByte) source.getRaster()
						.getDataBuffer()).getData();
				Object[] resbb = new Object[1];
				resbb[0] = ((DataBufferByte) result.getRaster()
						.getDataBuffer()).getData();
				// Non-interlaced call with depth 1, so the helper sees a stack of one slice.
				fm.Filter(srcbb,
						source.getWidth(), source.getHeight(), 1,
						FastMorphology.TYPE_BYTE, this.SE.getOrder(), resbb,
						nbCPU);
				resbb[0] = null;
				srcbb[0] = null;
				resbb = null;
				srcbb = null;
				break;
			}

			// Unsigned 16-bit samples travel under the TYPE_SHORT code.
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				Object[] srcsb = new Object[1];
				srcsb[0] = ((DataBufferUShort)source.getRaster()
							.getDataBuffer()).getData();
				Object[] ressb = new Object[1];
				ressb[0] = ((DataBufferUShort) result
						.getRaster().getDataBuffer()).getData();
				fm.Filter(srcsb,
						source.getWidth(), source.getHeight(), 1,
						FastMorphology.TYPE_SHORT, this.SE.getOrder(), ressb,
						nbCPU);
				ressb[0] = null;
				srcsb[0] = null;
				ressb = null;
				srcsb = null;
				break;
			}

			default:
				// Other standard types, such as TYPE_INT_RGB, fall here even though int buffers
				// are accepted when the image is TYPE_CUSTOM.
				throw new IllegalArgumentException(
						"Image type not supported (yet).");
			}
		} else

		// GENERIC NOT OPTIMIZED NOT ITERABLE BUT CLOSE
		{
			// Runs on every call with this image's width and band count, ahead of reading
			// getBackward, getSE and getForward below; it has to be redone when the image width or
			// band count changes between calls.
			this.SE.PreComputePositions(source.getWidth(),
					source.getRaster().getNumBands());

			// FAST GENERIC 2D

			switch (source.getType())
			{
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_INT:
					// Generic interleaved call: besides the image geometry it passes the backward,
					// element and forward data and the element's X and Y sizes, with 0 as the Z
					// size since the element is 2D.
					this.erogen.FilterInterlaced(((DataBufferInt)source.getRaster()
							.getDataBuffer()).getData(),source.getWidth(),
							source.getHeight(),1,source.getRaster().getNumBands(),
							FastMorphology.TYPE_INT,this.SE.getBackward(),this.SE.getSE(),
						this.SE.getForward(), this.SE.getSizeX(),this.SE.getSizeY(),
						0, ((DataBufferInt)result.getRaster().getDataBuffer())
								.getData(), nbCPU);
					return;
				case DataBuffer.TYPE_FLOAT:
					this.erogen.FilterInterlaced(((DataBufferFloat)source.getRaster()
							.getDataBuffer()).getData(),source.getWidth(),
							source.getHeight(),1,source.getRaster().getNumBands(),
							FastMorphology.TYPE_FLOAT,this.SE.getBackward(),this.SE.getSE(),
						this.SE.getForward(), this.SE.getSizeX(),this.SE.getSizeY(),
						0, ((DataBufferFloat)result.getRaster().getDataBuffer())
								.getData(), nbCPU);
					return;
				case DataBuffer.TYPE_DOUBLE:
					this.erogen.FilterInterlaced(((DataBufferDouble)source.getRaster()
							.getDataBuffer()).getData(),source.getWidth(),
							source.getHeight(),1,source.getRaster().getNumBands(),
							FastMorphology.TYPE_DOUBLE,this.SE.getBackward(),this.SE.getSE(),
						this.SE.getForward(), this.SE.getSizeX(),this.SE.getSizeY(),
						0, ((DataBufferDouble)result.getRaster().getDataBuffer())
								.getData(), nbCPU);
					return;
				default:
					throw new IllegalArgumentException(
							"DataBuffer type not supported (yet).");
				}

			// Same packed byte handling as the iterable path, now through the generic helper.
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				this.erogen.FilterInterlaced(((DataBufferByte)source.getRaster()
						.getDataBuffer()).getData(),
				source.getWidth(),source.getHeight(),1,source.getRaster().getNumBands(),
				FastMorphology.TYPE_BYTE,this.SE.getBackward(),this.SE.getSE(),
				this.SE.getForward(), this.SE.getSizeX(),this.SE.getSizeY(),
				0, ((DataBufferByte)result.getRaster().getDataBuffer())
						.getData(), nbCPU);
				break;

			case BufferedImage.TYPE_BYTE_GRAY:
			{
				// Gray planes are wrapped in one-element Object arrays as the generic single-plane
				// Filter expects, mirroring the iterable branch.
				Object[] srcbb = new Object[1];
				srcbb[0] = ((DataBufferByte) source.getRaster()
						.getDataBuffer()).getData();
				Object[] resbb = new Object[1];
				resbb[0] = ((DataBufferByte) result.getRaster()
						.getDataBuffer()).getData();
				this.erogen.Filter(srcbb, source.getWidth(), source.getHeight(),
						   1, FastMorphology.TYPE_BYTE, this.SE.getBackward(), this.SE.getSE(),
						   this.SE.getForward(), this.SE.getSizeX(), this.SE.getSizeY(),
						   0, resbb, nbCPU);
				resbb[0] = null; srcbb[0] = null;
				resbb = null; srcbb = null;
				break;
			}

			case BufferedImage.TYPE_USHORT_GRAY:
			{
				Object[] srcsbg = new Object[1];
				srcsbg[0] = ((DataBufferUShort) source.getRaster()
						.getDataBuffer()).getData();
				Object[] resssb = new Object[1];
				resssb[0] = ((DataBufferUShort) result.getRaster()
						.getDataBuffer()).getData();
				this.erogen.Filter(srcsbg, source.getWidth(), source.getHeight(),
						   1, FastMorphology.TYPE_SHORT, this.SE.getBackward(), this.SE.getSE(),
						   this.SE.getForward(), this.SE.getSizeX(), this.SE.getSizeY(),
						   0, resssb, nbCPU);
				resssb[0] = null; srcsbg[0] = null;
				resssb = null; srcsbg = null;
				break;
			}
			// Same image types are rejected here as in the iterable branch, so support is
			// symmetric between the two paths.
			default : throw new IllegalArgumentException("Image type not supported (yet).");
			}
	 
		}
		
	 
	}

	/**
	 * Returns the stored reference itself; changes made through it affect later Filter calls.
	 */
	public StructuringElement getStructuringElement()
	{
		return this.SE;
	}

	public void setStructuringElement(StructuringElement SE)
	{
		this.SE = SE;
	}
	
	/**
	 * Like the 2D overload, this leaves the 3D element set for later calls.
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		setStructuringElement3D(se);
		// The DV result is built by DvNew.Same from the source; the core method passes the
		// source's sizes for both buffers, so the result has to match them.
		final DV result = DvNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}
	
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		setStructuringElement3D(se);
		this.Filter(source, result, nbCPU);
	}
	
	public DV Filter(DV source, int nbCPU)
	{
		final DV result = DvNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}
	
	/**
	 * Core 3D erosion; SE3 must be set, and only the segment and cube shapes are accepted as
	 * iterable.
	 */
	public void Filter(DV source, DV result, int nbCPU)
	{
		// SPECIFIC OPTIMIZED ITERABLE
		if (this.SE3.isIterable())
		{
			FastMorphology fm = null;
			switch (this.SE3.getType())
			{
			case StructuringElement3D.SEGMENTX: // segment X
				fm = this.erosegx;
				break;
			case StructuringElement3D.SEGMENTY: // segment Y
				fm = this.erosegy;
				break;
			case StructuringElement3D.SEGMENTZ: // segment Z
				fm = this.erosegz;
				break;
			// Cubes go to the square helper's DV entry point, which takes the whole volume and
			// returns at once, the 3D counterpart of the 2D SQUARE case.
			case StructuringElement3D.CUBE: // square
				this.erosquare.Filter(source, this.SE3.getOrder(),
						result, nbCPU);
				return;
			default:
				throw new IllegalArgumentException(
						"Iterable structuring element unknown! This error must not occured!");
			}

			// DV data is always single-plane gray, so the non-interlaced Filter is used with the
			// volume's real depth SizeZ.
			switch (source.Type)
			{
			case DV.TYPE_BYTE_GRAY:
				// getDataBuffer is handed straight to the helper, unlike the 2D gray paths that
				// wrap a single plane in an Object array.
				fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_BYTE, this.SE3.getOrder(), result.getDataBuffer(),
						nbCPU);
				break;
			case DV.TYPE_SHORT_GRAY:
				fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_SHORT, this.SE3.getOrder(), result.getDataBuffer(),
						nbCPU);
				break;
			case DV.TYPE_INT_GRAY:
				fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_INT, this.SE3.getOrder(), result.getDataBuffer(),
						nbCPU);
				break;
			case DV.TYPE_FLOAT_GRAY:
				fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_FLOAT, this.SE3.getOrder(), result.getDataBuffer(),
						nbCPU);
				break;
			case DV.TYPE_DOUBLE_GRAY:
				fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_DOUBLE, this.SE3.getOrder(), result.getDataBuffer(),
						nbCPU);
				break;
			default:
				throw new IllegalArgumentException(
						"Type not supported (yet).");
			}
		}

		else
		// GENERIC NOT OPTIMIZED NOT ITERABLE BUT CLOSE
		{
			// Offsets are precomputed from the volume's X and Y sizes, in the same place the 2D
			// path passes width and band count.
			this.SE3.PreComputePositions(source.SizeX,source.SizeY);

			// FAST GENERIC 3D

			switch (source.Type)
			{
			case DV.TYPE_BYTE_GRAY:
				// Unlike the 2D generic path, the element's real Z size is passed, so it spans
				// slices.
				erogen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_BYTE, this.SE3.getBackward(),this.SE3.getSE(),
						this.SE3.getForward(), this.SE3.getSizeX(),this.SE3.getSizeY(),
						this.SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_SHORT_GRAY:
				erogen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_SHORT,this.SE3.getBackward(),this.SE3.getSE(),
						this.SE3.getForward(), this.SE3.getSizeX(),this.SE3.getSizeY(),
						this.SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_INT_GRAY:
				erogen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_INT,this.SE3.getBackward(),this.SE3.getSE(),
						this.SE3.getForward(), this.SE3.getSizeX(),this.SE3.getSizeY(),
						this.SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_FLOAT_GRAY:
				erogen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_FLOAT,this.SE3.getBackward(),this.SE3.getSE(),
						this.SE3.getForward(), this.SE3.getSizeX(),this.SE3.getSizeY(),
						this.SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
				break;
			case DV.TYPE_DOUBLE_GRAY:
				erogen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ,
						FastMorphology.TYPE_DOUBLE,this.SE3.getBackward(),this.SE3.getSE(),
						this.SE3.getForward(), this.SE3.getSizeX(),this.SE3.getSizeY(),
						this.SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
				break;
			}
		}
	}
	
	public StructuringElement3D getStructuringElement3D()
	{
		return SE3;
	}
	
	/**
	 * Replaces the 3D element without touching SE, so both can remain set.
	 */
	public void setStructuringElement3D(StructuringElement3D se)
	{
		SE3 = se;
	}

	// 1D %%%%%%%%%%%%%%%%%

	public byte[] Filter(byte[] source, StructuringElement SE, int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	public byte[] Filter(byte[] source, int nbCPU)
	{
		// The array is eroded as a single row: the helper gets length as width and 1 for height
		// and depth.
		final byte[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Uses the stored element; the four-argument overload rejects it if null.
	 */
	public void Filter(byte[] source, byte[] result, int nbCPU)
	{
		this.Filter(source, this.SE, result, nbCPU);
	}

	public void Filter(byte[] source, StructuringElement SE,
			byte[] result, int nbCPU)
	{
		// Only this byte overload rejects nbCPU below 1 before any work; the other array overloads
		// pass nbCPU on unchecked.
		if (nbCPU < 1)
			throw new IllegalArgumentException("nbCPU < 1.");
		if (SE == null)
			throw new IllegalArgumentException(
					"Any structuring element defined.");
		// Result must have the same length as the source, because the helper is given only
		// source.length as the row width.
		if (source.length != result.length)
			throw new IllegalArgumentException(
					"Arrays source and result must have equal dimension.");
		this.setStructuringElement(SE);
		Object[] objsrc = new Object[1];
		objsrc[0] = source;
		Object[] objres = new Object[1];
		objres[0] = result;
		// The horizontal segment helper is used for every element type, since a 1D array has only
		// one axis; only the element's order is read, for example order 3 erodes each sample along
		// the row with the order-3 horizontal segment.
		this.erosegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_BYTE,
				this.SE.getOrder(), objres, nbCPU);
		objres[0] = null;
		objsrc[0] = null;
		objres = null;
		objsrc = null;
	}

	public short[] Filter(short[] source, StructuringElement SE,
			int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	public short[] Filter(short[] source, int nbCPU)
	{
		final short[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Resolves to the four-argument overload with the stored element; a null element is rejected
	 * there.
	 */
	public void Filter(short[] source, short[] result, int nbCPU)
	{
		this.setStructuringElement(this.SE);
		this.Filter(source, this.SE, result, nbCPU);
	}

	public void Filter(short[] source, StructuringElement SE,
			short[] result, int nbCPU)
	{
		if (SE == null)
			throw new IllegalArgumentException(
					"Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException(
					"Arrays source and result must have equal dimension.");
		this.setStructuringElement(SE);
		Object[] objsrc = new Object[1];
		objsrc[0] = source;
		Object[] objres = new Object[1];
		objres[0] = result;
		// Short arrays use the TYPE_SHORT code, the same one the 2D path uses for unsigned 16-bit
		// gray images.
		this.erosegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_SHORT,
				this.SE.getOrder(), objres, nbCPU);
		objres[0] = null;
		objsrc[0] = null;
		objres = null;
		objsrc = null;
	}

	public int[] Filter(int[] source, StructuringElement SE, int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	public int[] Filter(int[] source, int nbCPU)
	{
		final int[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Unlike the other array types, the element is stored first and the null and length checks run
	 * in the overload it delegates to.
	 */
	public void Filter(int[] source, StructuringElement SE,
			int[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Reads the stored SE field rather than a parameter, so a prior setStructuringElement or the
	 * overload above is needed.
	 */
	public void Filter(int[] source, int[] result, int nbCPU)
	{
		if (SE == null)
			throw new IllegalArgumentException(
					"Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException(
					"Arrays source and result must have equal dimension.");
		Object[] objsrc = new Object[1];
		objsrc[0] = source;
		Object[] objres = new Object[1];
		objres[0] = result;
		// Same one-row call as for bytes, with the int type code.
		this.erosegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_INT,
				this.SE.getOrder(), objres, nbCPU);
		objres[0] = null;
		objsrc[0] = null;
		objres = null;
		objsrc = null;
	}

	public double[] Filter(double[] source, StructuringElement SE,
			int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	public double[] Filter(double[] source, int nbCPU)
	{
		final double[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	public void Filter(double[] source, double[] result, int nbCPU)
	{
		// The stored element is passed as the parameter and then stored again by the called
		// overload, leaving it unchanged.
		this.Filter(source, this.SE, result, nbCPU);
	}

	public void Filter(double[] source, StructuringElement SE,
			double[] result, int nbCPU)
	{
		if (SE == null)
			throw new IllegalArgumentException(
					"Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException(
					"Arrays source and result must have equal dimension.");
		this.setStructuringElement(SE);
		Object[] objsrc = new Object[1];
		objsrc[0] = source;
		Object[] objres = new Object[1];
		objres[0] = result;
		// One-row call with the double code; the result array receives the eroded samples in
		// place.
		this.erosegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_DOUBLE,
				this.SE.getOrder(), objres, nbCPU);
		objres[0] = null;
		objsrc[0] = null;
		objres = null;
		objsrc = null;
	}

	public float[] Filter(float[] source, StructuringElement SE,
			int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	public float[] Filter(float[] source, int nbCPU)
	{
		final float[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	public void Filter(float[] source, float[] result, int nbCPU)
	{
		// Same delegation as the double version, with the float code below.
		this.Filter(source, this.SE, result, nbCPU);
	}

	public void Filter(float[] source, StructuringElement SE,
			float[] result, int nbCPU)
	{
		if (SE == null)
			throw new IllegalArgumentException(
					"Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException(
					"Arrays source and result must have equal dimension.");
		this.setStructuringElement(SE);
		Object[] objsrc = new Object[1];
		objsrc[0] = source;
		Object[] objres = new Object[1];
		objres[0] = result;
		// One-row call with the float code, through the same horizontal segment helper.
		this.erosegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_FLOAT,
				this.SE.getOrder(), objres, nbCPU);
		objres[0] = null;
		objsrc[0] = null;
		objres = null;
		objsrc = null;
	}

	/**
	 * Accepts exactly one argument and routes it by its runtime class; a 2D element is tested
	 * first, so an object that is both would be stored as a 2D element.
	 */
	public void Parameters(Object... parameters)
	{
		if (parameters.length != 1)
			throw new IllegalArgumentException(
					"Exactly 1 parameter required.");
		if (parameters[0] instanceof StructuringElement)
			setStructuringElement((StructuringElement) parameters[0]);
		else if (parameters[0] instanceof StructuringElement3D)
			setStructuringElement3D((StructuringElement3D) parameters[0]);
		else throw new IllegalArgumentException(
				"The parameter is not a structuring element.");
	}

	public List<Object> Parameters()
	{
		// No parameter list is exposed; callers get null, not an empty list.
		return null;
	}

	/**
	 * Half the element width by right shift, rounding down: a width of 7 gives 3 and a width of 6
	 * also gives 3; a 2D element takes precedence over a 3D one when both are set.
	 */
	public int BorderEffectSizeX()
	{
		if (SE != null) return SE.getSizeX() >> 1;
		if (SE3 != null) return SE3.getSizeX() >> 1;
		throw new IllegalStateException("Any structuring element defined.");
	}
	
	/**
	 * Same halving on the Y size, with the same 2D-first precedence.
	 */
	public int BorderEffectSizeY()
	{
		if (SE != null) return SE.getSizeY() >> 1;
		if (SE3 != null) return SE3.getSizeY() >> 1;
		throw new IllegalStateException("Any structuring element defined.");
	}
	
	/**
	 * A 2D element has no depth, so any set 2D element yields 0 even when a 3D element is also
	 * present.
	 */
	public int BorderEffectSizeZ()
	{
		if (SE != null) return 0;
		if (SE3 != null) return SE3.getSizeZ() >> 1;
		throw new IllegalStateException("Any structuring element defined.");
	}
	
	/**
	 * Copies each set element through its own Clone into a fresh Erode; the copy gets new helper
	 * instances from its field initialisers instead of sharing this object's helpers.
	 */
	public MorphoFilter Clone()
	{
		Erode erode = new Erode();
		if (SE != null) erode.setStructuringElement(SE.Clone());
		if (SE3 != null) erode.setStructuringElement3D(SE3.Clone());
		return erode;
	}
	 

}
