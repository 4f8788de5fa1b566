/*
 * Computes a gradient magnitude for 2D BufferedImages and 3D DV volumes. It runs one Gradient
 * filter per axis with a two-tap kernel, then combines the per-axis outputs sample by sample as
 * the square root of their summed squares. The kernels and the per-axis filter setup are built on
 * the first call of each path. The per-axis scratch images or volumes are kept and reused until a
 * source with other dimensions or type arrives. HowCorrect goes to each per-axis filter together
 * with its kernel, and changing it later re-sends it to the paths already set up.
 */
package processing.filters.gradients;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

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

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Gradient magnitude computed from simple asymmetric (forward) differences along each axis.
 */
public class SimplestAsymmetric implements SignalGradient {

	/**
	 * Two-dimensional kernels for the per-axis components: CrossX weights the centre by -1 and the
	 * next entry in its row by +1, and CrossY weights the centre by -1 and the entry below it by
	 * +1. Each component is therefore a difference between the centre and one neighbour, with no
	 * smoothing.
	 */
	public static final int[][] CrossX = { {0,0,0}, {0,-1,1}, {0,0,0} };
	public static final int[][] CrossY = { {0,0,0}, {0,-1,0}, {0,1,0} };

	/**
	 * Three-dimensional counterparts. Cross3X and Cross3Y use only the middle entry of the outer
	 * index, while Cross3Z pairs the centre of the middle outer plane (-1) with the centre of the
	 * last one (+1).
	 */
	public static final int[][][] Cross3X = { 
		{ {0,0,0}, {0,0,0}, {0,0,0} }, { {0,0,0}, {0,-1,1}, {0,0,0} }, { {0,0,0}, {0,0,0}, {0,0,0} } 
	};
	public static final int[][][] Cross3Y = { 
		{ {0,0,0}, {0,0,0}, {0,0,0} }, { {0,0,0}, {0,-1,0}, {0,1,0} }, { {0,0,0}, {0,0,0}, {0,0,0} } 
	};
	public static final int[][][] Cross3Z = { 
		{ {0,0,0}, {0,0,0}, {0,0,0} }, { {0,0,0}, {0,-1,0}, {0,0,0} }, { {0,0,0}, {0,1,0}, {0,0,0} } 
	};

	/**
	 * Correction mode handed to the per-axis filters together with their kernels.
	 */
	private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;
	/**
	 * The per-axis filters are created with the instance. GX and GY are configured by both the 2D
	 * and the 3D path, and again whenever HowCorrect changes.
	 */
	private SignalGradient GX = new Gradient();
	private SignalGradient GY = new Gradient();
	private SignalGradient GZ = new Gradient();
	private StructuringElement sex = null;
	private StructuringElement sey = null;
	/**
	 * Scratch images holding the x and y components; they persist between calls and are replaced
	 * only when the source's size or type differs.
	 */
	private BufferedImage gx;
	private BufferedImage gy;
	private StructuringElement3D se3x = null;
	private StructuringElement3D se3y = null;
	private StructuringElement3D se3z = null;
	/**
	 * Scratch volumes for the three components, reused in the same way by the DV path.
	 */
	private DV g3x;
	private DV g3y;
	private DV g3z;

	/**
	 * Releases the kernels, the per-axis filters and the scratch volumes through their own Kill;
	 * the scratch images are simply dropped.
	 */
	@Override
	public void Kill() {
		if (sex!=null) sex.Kill(); sex=null;
		if (sey!=null) sey.Kill(); sey=null;
		if (se3x!=null) se3x.Kill(); se3x=null;
		if (se3y!=null) se3y.Kill(); se3y=null;
		if (se3z!=null) se3z.Kill(); se3z=null;
		if (GX!=null) GX.Kill(); GX=null;
		if (GY!=null) GY.Kill(); GY=null;
		if (GZ!=null) GZ.Kill(); GZ=null;
		gy=null;
		gx=null;
		if (g3x!=null) g3x.Kill();
		if (g3y!=null) g3y.Kill();
		if (g3z!=null) g3z.Kill();
		g3z=null;
		g3y=null;
		g3x=null;
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		// Allocates a result shaped like the source and fills it through the three-argument
		// overload.
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
		// A null sex means the 2D kernels have not been built yet, so this setup runs once, on the
		// first image call.
		if (sex==null) {
			sex = new StructuringElement(CrossX);
			sey = new StructuringElement(CrossY);
			GX.Parameters(new Object[]{sex,HowCorrect}); GY.Parameters(new Object[]{sey,HowCorrect});
		}
		// The scratch images are reallocated only when missing or when the source's dimensions or
		// type changed, so repeated calls on same-sized images reuse them.
		if (gx==null || !ImageTools.areDimensionsAndTypeEqual(source, gx)) {
			gy = null; gx = null;
			gx = ImageNew.Same(source); gy = ImageNew.Same(source);
		}
		// Both components must be complete before the combination below reads gx and gy. The
		// result must have the source's type and sample count, since its buffer is cast like the
		// source's and indexed alongside gx and gy.
		GX.Filter(source, gx, nbCPU); GY.Filter(source, gy, nbCPU);
		// Every branch of the inner switch for TYPE_CUSTOM returns, so that case never falls
		// through into TYPE_BYTE_GRAY below.
		switch (source.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			// custom images: dispatch on the raster's data type, unsupported data types are left untouched
			switch (source.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT:
			{
				int[] ibinx = ((DataBufferInt) gx.getRaster().getDataBuffer()).getData();
				int[] ibiny = ((DataBufferInt) gy.getRaster().getDataBuffer()).getData();
				int[] ibres = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
				// Round half away from zero. The magnitude is never negative, so this always adds
				// 0.5; for gx=3 and gy=4 it gives sqrt(25)=5.0, stored as 5. The products are
				// computed in long, as an int product overflows once a component passes about 46340.
				for (int x=0; x<ibres.length; x++) { double sqrt = Math.sqrt( (long)ibinx[x]*ibinx[x] + (long)ibiny[x]*ibiny[x] ); ibres[x] = (int) (sqrt<0.0 ? sqrt-0.5 : sqrt+0.5); }
				ibres=null; ibiny=null; ibinx=null;
			}
			return;
			case DataBuffer.TYPE_FLOAT:
			{
				float[] fbinx = ((DataBufferFloat) gx.getRaster().getDataBuffer()).getData();
				float[] fbiny = ((DataBufferFloat) gy.getRaster().getDataBuffer()).getData();
				float[] fbres = ((DataBufferFloat) result.getRaster().getDataBuffer()).getData();
				// Float products are computed in float and the magnitude is not clamped, so a
				// float result keeps its full range.
				for (int x=0; x<fbres.length; x++) { fbres[x] = (float) Math.sqrt( fbinx[x]*fbinx[x] + fbiny[x]*fbiny[x] ); }
				fbres=null; fbiny=null; fbinx=null;
			}
			return;
			case DataBuffer.TYPE_DOUBLE:
			{
				double[] dbinx = ((DataBufferDouble) gx.getRaster().getDataBuffer()).getData();
				double[] dbiny = ((DataBufferDouble) gy.getRaster().getDataBuffer()).getData();
				double[] dbres = ((DataBufferDouble) result.getRaster().getDataBuffer()).getData();
				// Double magnitudes are written as they are, with no rounding or clamp.
				for (int x=0; x<dbres.length; x++) { dbres[x] = Math.sqrt( dbinx[x]*dbinx[x] + dbiny[x]*dbiny[x] ); }
				dbres=null; dbiny=null; dbinx=null;
			}
			return;
			default:
				return;
			}
		case BufferedImage.TYPE_BYTE_GRAY:
		{
			byte[] bbinx = ((DataBufferByte) gx.getRaster().getDataBuffer()).getData();
			byte[] bbiny = ((DataBufferByte) gy.getRaster().getDataBuffer()).getData();
			byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
			// Each component is read as unsigned 0..255, so a stored -1 counts as 255. The magnitude
			// is clamped to 255: 200 and 200 give about 282.8, which is stored as 255.
			for (int x=0; x<bbres.length; x++) { bbres[x] = (byte) Math.min(255, (int) Math.sqrt( (bbinx[x]&0xFF)*(bbinx[x]&0xFF) + (bbiny[x]&0xFF)*(bbiny[x]&0xFF) )); }
			bbres=null; bbiny=null; bbinx=null;
		}
		break;
		case BufferedImage.TYPE_USHORT_GRAY:
		{
			short[] sbinx = ((DataBufferUShort) gx.getRaster().getDataBuffer()).getData();
			short[] sbiny = ((DataBufferUShort) gy.getRaster().getDataBuffer()).getData();
			short[] sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
			// Each component is read as unsigned 0..65535. The sum of squares is computed in long,
			// and the magnitude is clamped to 65535 before the cast to short.
			for (int x=0; x<sbres.length; x++) { sbres[x] = (short) Math.min(65535L, (long) Math.sqrt( (long)(sbinx[x]&0xFFFF)*(sbinx[x]&0xFFFF) + (long)(sbiny[x]&0xFFFF)*(sbiny[x]&0xFFFF) )); }
			sbres=null; sbiny=null; sbinx=null;
		}
		break;
		default:
			// Any other standard image type, such as a colour type, is rejected after gx and gy
			// have already been filled.
			throw new IllegalArgumentException("Image type not supported (yet).");
		}	
	}

	public DV Filter(DV source, int nbCPU) {
		DV result = DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * The DV path uses the same one-time setup with three kernels, and it is built on the first DV
	 * call even when the 2D kernels already exist.
	 */
	@Override public void Filter(DV source, DV result, int nbCPU) {
		// 3D gradient
		if (se3x==null) {
			se3x = new StructuringElement3D(Cross3X);
			se3y = new StructuringElement3D(Cross3Y);
			se3z = new StructuringElement3D(Cross3Z);
			GX.Parameters(new Object[]{se3x,HowCorrect}); GY.Parameters(new Object[]{se3y,HowCorrect}); GZ.Parameters(new Object[]{se3z,HowCorrect});
		}
		// The three scratch volumes follow the same reuse rule, compared on dimensions and type.
		if (g3x==null || !DvTools.areDimensionsAndTypeEqual(source, g3x)) {
			g3z = null; g3y = null; g3x = null;
			g3x = DvNew.Same(source); g3y = DvNew.Same(source); g3z = DvNew.Same(source);
		}
		GX.Filter(source, g3x, nbCPU); GY.Filter(source, g3y, nbCPU); GZ.Filter(source, g3z, nbCPU);
		// Only byte volumes are combined; any other DV type throws after the three components were
		// computed.
		switch (source.Type) {
		case DV.TYPE_BYTE_GRAY: // byte
		{
			// Each channel is combined on its own, and the result's channel c must hold as many
			// samples as the component volumes.
			for (int c=0; c<source.Channel; c++) {
				byte[] bbinx = g3x.getDataBufferByte(c);
				byte[] bbiny = g3y.getDataBufferByte(c);
				byte[] bbinz = g3z.getDataBufferByte(c);
				byte[] bbres = result.getDataBufferByte(c);
				// The per-channel magnitude follows the same unsigned-byte rule as the 2D case.
				// Values above 255 are clamped before they are cast.
				for (int x=0; x<bbres.length; x++) { bbres[x] = (byte) Math.min(255, (int) Math.sqrt( (bbinx[x]&0xFF)*(bbinx[x]&0xFF) + (bbiny[x]&0xFF)*(bbiny[x]&0xFF) + (bbinz[x]&0xFF)*(bbinz[x]&0xFF) )); }
				bbres=null; bbinz=null; bbiny=null; bbinx=null;
			}
		}
		break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Stores the mode and re-sends it with the matching kernels to each path already built; before
	 * any Filter call it only takes effect at setup. When both paths exist, the 3D kernels are
	 * sent last.
	 */
	public void HowCorrect(int howcorrect) {
		HowCorrect = howcorrect;
		if (sex!=null) { GX.Parameters(new Object[]{sex,HowCorrect}); GY.Parameters(new Object[]{sey,HowCorrect}); }
		if (se3x!=null) { GX.Parameters(new Object[]{se3x,HowCorrect}); GY.Parameters(new Object[]{se3y,HowCorrect}); GZ.Parameters(new Object[]{se3z,HowCorrect}); }
	}

	public int HowCorrect() {
		return HowCorrect;
	}

	/**
	 * Exactly one value is accepted, and it must be an Integer: another type throws
	 * ClassCastException and null throws NullPointerException on unboxing.
	 */
	@Override
	public void Parameters(Object... parameters) {
		if (parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		HowCorrect((Integer) parameters[0]);	
	}

	/**
	 * Returns the two 2D kernels, which are null until the first image call, followed by the mode;
	 * the 3D kernels are not listed.
	 */
	@Override
	public List<Object> Parameters() {
		List<Object> params = new ArrayList<Object>(3);
		params.add(sex);
		params.add(sey);
		params.add(HowCorrect);
		return  params;
	}

	/**
	 * Each kernel reaches one sample from its centre, so one border sample per side is affected on
	 * every axis.
	 */
	@Override
	public int BorderEffectSizeX() {
		return 1;
	}

	@Override
	public int BorderEffectSizeY() {
		return 1;
	}

	@Override
	public int BorderEffectSizeZ() {
		return 1;
	}

	/**
	 * The copy receives only the mode; its kernels and scratch data are built by its own first
	 * Filter call.
	 */
	@Override
	public SignalGradient Clone() {
		SimplestAsymmetric clone = new SimplestAsymmetric(); 
		clone.HowCorrect(HowCorrect); 
		return clone;
	}

}
