/*
 * Computes a Sobel gradient magnitude for 2D grey BufferedImages and 3D DV volumes. It convolves
 * the source along each axis through one Gradient filter per axis, then takes the square root of
 * the summed squared components per sample. Kernels, per-axis filters and their parameters are
 * created on the first call of each path; GX and GY are shared between the two paths, and GZ
 * belongs to the DV path alone. Scratch component buffers persist between calls and are replaced
 * only when the source's dimensions or type change. The image path handles byte and unsigned-short
 * grey; the DV path handles float, byte, double, int and short grey.
 */
package processing.filters.gradients;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Sobel gradient magnitude, computed from the convolutions with the Sobel kernel along each axis.
 */
public class Sobel implements SignalGradient {

	/**
	 * SobelX differences the right and left columns, weighting the rows 1-2-1. SobelY takes the
	 * top row with positive 1-2-1 weights and the bottom row with negative ones.
	 */
	private final int[][] SobelX = { {-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1} };
	private final int[][] SobelY = { {1, 2, 1}, {0, 0, 0}, {-1, -2, -1} };

	/**
	 * Sobel3X and Sobel3Y repeat the 2D kernels across the outer index with 1-2-1 weights. Sobel3Z
	 * instead differences the last and first outer planes, each weighted 1-2-1 in both inner
	 * directions, and leaves the middle plane zero.
	 */
	private final int[][][] Sobel3X = { 
			{ {-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1} }, { {-2, 0, 2}, {-4, 0, 4}, {-2, 0, 2} }, { {-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1} } 
	};
	private final int[][][] Sobel3Y = { 
			{ {1, 2, 1}, {0, 0, 0}, {-1, -2, -1} }, { {2, 4, 2}, {0, 0, 0}, {-2, -4, -2} }, { {1, 2, 1}, {0, 0, 0}, {-1, -2, -1} } 
	};
	private final int[][][] Sobel3Z = { 
			{ {-1, -2, -1}, {-2, -4, -2}, {-1, -2, -1} }, { {0, 0, 0}, {0, 0, 0}, {0, 0, 0} }, { {1, 2, 1}, {2, 4, 2}, {1, 2, 1} } 
	};

	/**
	 * Correction mode passed to each per-axis filter along with its kernel.
	 */
	private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;
	/**
	 * The per-axis filters start null and are created by whichever Filter overload runs first; GZ
	 * is created only by the DV path.
	 */
	private SignalGradient GX = null;
	private SignalGradient GY = null;
	private SignalGradient GZ = null;
	private StructuringElement sex = null;
	private StructuringElement sey = null;
	/**
	 * Scratch images for the x and y components, kept between calls.
	 */
	private BufferedImage gx;
	private BufferedImage gy;
	private StructuringElement3D se3x = null;
	private StructuringElement3D se3y = null;
	private StructuringElement3D se3z = null;
	/**
	 * Scratch volumes for the three components of the DV path.
	 */
	private DV g3x;
	private DV g3y;
	private DV g3z;

	/**
	 * Each member is checked before its Kill, since a path that never ran leaves its members null,
	 * for example GZ after image-only use.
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
		// The first image call builds the 2D kernels, creates GX and GY if the DV path has not
		// already done so, and configures them.
		if (sex==null) {
			sex = new StructuringElement(SobelX);
			sey = new StructuringElement(SobelY);
			// The Gradient objects are shared with the 3D path, which keeps its elements beside the
			// 2D ones in them, so they are created only once.
			if (GX==null) { GX = new Gradient(); GY = new Gradient(); }
			GX.Parameters(new Object[]{sex,HowCorrect}); GY.Parameters(new Object[]{sey,HowCorrect});
		}
		// Scratch images are reallocated only when missing or when the source's dimensions or type
		// changed.
		if (gx==null || !ImageTools.areDimensionsAndTypeEqual(source, gx)) {
			gy = null; gx = null;
			gx = ImageNew.Same(source); gy = ImageNew.Same(source);
		}
		// The result must match the source's type and sample count, because its buffer is cast
		// like the source's and indexed alongside gx and gy.
		GX.Filter(source, gx, nbCPU); GY.Filter(source, gy, nbCPU);
		// Only byte and unsigned-short grey images are combined. Every other type, TYPE_CUSTOM
		// included, throws after gx and gy were computed.
		switch (source.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
		{
			byte[] bbinx = ((DataBufferByte) gx.getRaster().getDataBuffer()).getData();
			byte[] bbiny = ((DataBufferByte) gy.getRaster().getDataBuffer()).getData();
			byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
			// Each component is read as unsigned. The magnitude can reach sqrt(2)*255, and it is
			// clamped to 255 before the cast to byte.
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
			// and the magnitude is clamped to 65535 before the cast.
			for (int x=0; x<sbres.length; x++) { sbres[x] = (short) Math.min(65535L, (long) Math.sqrt( (long)(sbinx[x]&0xFFFF)*(sbinx[x]&0xFFFF) + (long)(sbiny[x]&0xFFFF)*(sbiny[x]&0xFFFF) )); }
			sbres=null; sbiny=null; sbinx=null;
		}
		break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}	
	}

	public DV Filter(DV source, int nbCPU) {
		DV result = DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override public void Filter(DV source, DV result, int nbCPU) {
		// 3D gradient
		if (se3x==null) {
			se3x = new StructuringElement3D(Sobel3X);
			se3y = new StructuringElement3D(Sobel3Y);
			se3z = new StructuringElement3D(Sobel3Z);
			// GX and GY are shared with the 2D path, which keeps its elements beside the 3D ones in
			// them; only GZ is new.
			if (GX==null) { GX = new Gradient(); GY = new Gradient(); } GZ = new Gradient();
			GX.Parameters(new Object[]{se3x,HowCorrect}); GY.Parameters(new Object[]{se3y,HowCorrect}); GZ.Parameters(new Object[]{se3z,HowCorrect});
		}
		// The scratch volumes follow the same reuse rule, compared on dimensions and type.
		if (g3x==null || !DvTools.areDimensionsAndTypeEqual(source, g3x)) {
			g3z = null; g3y = null; g3x = null;
			g3x = DvNew.Same(source); g3y = DvNew.Same(source); g3z = DvNew.Same(source);
		}
		GX.Filter(source, g3x, nbCPU); GY.Filter(source, g3y, nbCPU); GZ.Filter(source, g3z, nbCPU);
		// Each supported grey DV type combines its three components one channel at a time; types
		// not listed throw.
		switch (source.Type) {
		case DV.TYPE_FLOAT_GRAY: // float
		{
            for (int c=0; c<source.Channel; c++) {
            	float[] fbinx = g3x.getDataBufferFloat(c);
            	float[] fbiny = g3y.getDataBufferFloat(c);
            	float[] fbinz = g3z.getDataBufferFloat(c);
            	float[] fbres = result.getDataBufferFloat(c);
            	// Float samples are combined in float arithmetic and are not clamped.
            	for (int x=0; x<fbres.length; x++) { fbres[x] = (float) Math.sqrt( fbinx[x]*fbinx[x] + fbiny[x]*fbiny[x] + fbinz[x]*fbinz[x] ); }
            	fbres=null; fbinz=null; fbiny=null; fbinx=null;
            }
		}
		break;
		case DV.TYPE_BYTE_GRAY: // byte
		{
            for (int c=0; c<source.Channel; c++) {
            	byte[] bbinx = g3x.getDataBufferByte(c);
            	byte[] bbiny = g3y.getDataBufferByte(c);
            	byte[] bbinz = g3z.getDataBufferByte(c);
            	byte[] bbres = result.getDataBufferByte(c);
            	// Byte components are read as unsigned 0..255, and the magnitude is truncated and
            	// clamped to 255: three components of 255 give about 441.7, which is stored as
            	// 255.
            	for (int x=0; x<bbres.length; x++) { bbres[x] = (byte) Math.min(255, (int) Math.sqrt( (bbinx[x]&0xFF)*(bbinx[x]&0xFF) + (bbiny[x]&0xFF)*(bbiny[x]&0xFF) + (bbinz[x]&0xFF)*(bbinz[x]&0xFF) )); }
            	bbres=null; bbinz=null; bbiny=null; bbinx=null;
            }
		}
		break;
		case DV.TYPE_DOUBLE_GRAY: // double
		{
            for (int c=0; c<source.Channel; c++) {
            	double[] dbinx = g3x.getDataBufferDouble(c);
            	double[] dbiny = g3y.getDataBufferDouble(c);
            	double[] dbinz = g3z.getDataBufferDouble(c);
            	double[] dbres = result.getDataBufferDouble(c);
            	// Double magnitudes are stored unrounded and unclamped.
            	for (int x=0; x<dbres.length; x++) { dbres[x] = Math.sqrt( dbinx[x]*dbinx[x] + dbiny[x]*dbiny[x] + dbinz[x]*dbinz[x] ); }
            	dbres=null;  dbinz=null; dbiny=null; dbinx=null;
            }
		}
		break;
		case DV.TYPE_INT_GRAY: // int
		{
            for (int c=0; c<source.Channel; c++) {
            	int[] ibinx = g3x.getDataBufferInt(c);
            	int[] ibiny = g3y.getDataBufferInt(c);
            	int[] ibinz = g3z.getDataBufferInt(c);
            	int[] ibres = result.getDataBufferInt(c);
            	// The cast truncates toward zero, so components 3, 4 and 0 give exactly 5, but 1,
            	// 1 and 1 give 1 from about 1.73.
            	for (int x=0; x<ibres.length; x++) { ibres[x] = (int) Math.sqrt( ibinx[x]*ibinx[x] + ibiny[x]*ibiny[x] + ibinz[x]*ibinz[x] ); }
            	ibres=null; ibinz=null; ibiny=null; ibinx=null;
            }
		}
		break;
		case DV.TYPE_SHORT_GRAY: // short
		{
            for (int c=0; c<source.Channel; c++) {
            	short[] sbinx = g3x.getDataBufferShort(c);
            	short[] sbiny = g3y.getDataBufferShort(c);
            	short[] sbinz = g3z.getDataBufferShort(c);
            	short[] sbres = result.getDataBufferShort(c);
            	// Components are read as unsigned 16-bit values. The sum of three squares is
            	// computed in long, and the result is truncated and clamped to 65535.
            	for (int x=0; x<sbres.length; x++) { sbres[x] = (short) Math.min(65535L, (long) Math.sqrt( (long)(sbinx[x]&0xFFFF)*(sbinx[x]&0xFFFF) + (long)(sbiny[x]&0xFFFF)*(sbiny[x]&0xFFFF) + (long)(sbinz[x]&0xFFFF)*(sbinz[x]&0xFFFF) )); }
            	sbres=null;  sbinz=null; sbiny=null; sbinx=null;
            }
		}
		break;
		default:
			// Reached for any DV type outside the five handled above.
			throw new IllegalArgumentException("DV type not supported.");
		}
	}

	/**
	 * Stores the mode and re-sends it with the matching kernels to each path already built. When
	 * both paths exist, the 3D kernels are sent last.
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

	@Override
	public List<Object> Parameters() {
		// Lists the 2D kernels, which are null before the first image call, and the mode; the 3D
		// kernels are not included.
		List<Object> params = new ArrayList<Object>(3);
		params.add(sex);
		params.add(sey);
		params.add(HowCorrect);
		return  params;
	}

	/**
	 * All kernels span three samples per axis, reaching one sample from the centre, so one border
	 * sample per side is affected.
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
	 * The copy receives only the mode; its filters, kernels and scratch data are created by its
	 * own first Filter call.
	 */
	@Override
	public SignalGradient Clone() {
		Sobel clone = new Sobel(); 
		clone.HowCorrect(HowCorrect); 
		return clone;
	}
}
