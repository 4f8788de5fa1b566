/*
 * Computes a directional gradient as the rounded mean of three Gradient filters, each driven by
 * its own 3x3 mask: horizontal, vertical and one diagonal. The constructor wraps the masks in
 * StructuringElements and passes each one, with the correction mode, to its Gradient; HowCorrect
 * re-sends all three whenever the mode changes. Filter runs the three gradients into scratch
 * images kept between calls, then averages them pixel by pixel for 8-bit and 16-bit gray images.
 * Because the scratch images are instance fields, two calls running at once on one instance would
 * write into the same images.
 */
package processing.filters.gradients;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;

/*
 * Directional gradient
 */


public class Directionnal implements SignalGradient {
	private double[][] DirX = {{-1, 0, 1},{-1, 0, 1},{-1, 0, 1}};
	private double[][] DirY = {{1, 1, 1},{0, 0, 0},{-1, -1, -1}};
	/**
	 * Upper-right triangle positive and lower-left negative, with zeros along the diagonal from
	 * the first row's first entry to the last row's last entry.
	 */
	private double[][] DirXY= {{0, 1, 1},{-1, 0, 1},{-1, -1, 0}};	
	private int HowCorrect=DYNAMIC_EXPANSION;
	private SignalGradient GX = new Gradient();
	private SignalGradient GY = new Gradient();
	private SignalGradient GXY = new Gradient();
	private StructuringElement sex=null, sey=null, sexy=null;
	/**
	 * Scratch outputs of GX, GY and GXY, reused across calls while the source keeps the same
	 * dimensions and type.
	 */
	private BufferedImage gx, gy, gxy;
		
	public Directionnal()
	{
		super();
		sex = new StructuringElement(DirX); 
		sey = new StructuringElement(DirY); 
		sexy = new StructuringElement(DirXY);
		GX.Parameters(new Object[] {sex, HowCorrect});
		GY.Parameters(new Object[] {sey, HowCorrect});
		GXY.Parameters(new Object[] {sexy, HowCorrect});
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {


    BufferedImage result = ImageNew.Same(source);
    Filter(source, result, nbCPU);
    return result;

	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {

		// All three are reallocated together, only when none exist yet or the new source differs
		// in size or type, so repeated calls on same-shaped images skip the allocation.
		if ( (gx == null) || (!ImageTools.areDimensionsAndTypeEqual(source, gx)) ) { gx = gy = gxy = null; gx = ImageNew.Same(source); gy = ImageNew.Same(source); gxy = ImageNew.Same(source); }

		GX.Filter(source, gx, nbCPU);
		GY.Filter(source, gy, nbCPU);
		GXY.Filter(source, gxy, nbCPU);
		byte[] bbres,bbinx,bbiny,bbinxy;
		short[] sbres,sbinx,sbiny,sbinxy;

		switch(source.getType()) {
			case (BufferedImage.TYPE_BYTE_GRAY):
							
				// The mean of the three unsigned byte values is rounded by adding 0.5 before
				// truncation. For example, 10, 20 and 32 give 62/3 = 20.67, plus 0.5, stored as
				// 21, while 255 on all three stays 255.
				bbinx = ((DataBufferByte)gx.getRaster().getDataBuffer()).getData();
				bbiny = ((DataBufferByte)gy.getRaster().getDataBuffer()).getData();
				bbinxy = ((DataBufferByte)gxy.getRaster().getDataBuffer()).getData();
				bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();		
				//version moyenne
				for(int x=0;x<bbres.length;x++){bbres[x]=(byte)((((bbinx[x]&0xFF) + (bbiny[x]&0xFF)+ (bbinxy[x]&0xFF))/3.) + 0.5) ;}
				bbres=null;bbinxy=null; bbiny=null;bbinx=null;
				break;
				
			case (BufferedImage.TYPE_USHORT_GRAY):
				
				sbinx = ((DataBufferUShort)gx.getRaster().getDataBuffer()).getData();
				sbiny = ((DataBufferUShort)gy.getRaster().getDataBuffer()).getData();
				sbinxy = ((DataBufferUShort)gxy.getRaster().getDataBuffer()).getData();
				sbres = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				// The same rounded mean on unsigned 16-bit samples, masked with 0xFFFF so values
				// above 32767 are not read as negative; the sum of three easily fits in an int.
				for(int x=0;x<sbres.length;x++){sbres[x] = (short) (((sbinx[x]&0xFFFF) + (sbiny[x]&0xFFFF)+ (sbinxy[x]&0xFFFF))/3. + 0.5);}
				sbres=null;sbinxy=null; sbiny=null;sbinx=null;
				
				break;
			// Only the two gray types are handled, and this check runs after the three gradients
			// have already been computed.
			default: throw new IllegalArgumentException("Image type not supported.");
			}

	}

	public DV Filter(DV source, int nbCPU) {

		throw new Error("Empty method, not implemented (yet)");

	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {

		throw new Error("Empty method, not implemented (yet)");

	}

	/***************************
	 * Getters-Setters
	 ***************************/
  public void HowCorrect(int howcorrect) {HowCorrect=howcorrect;GX.Parameters(new Object[] {sex, HowCorrect});GY.Parameters(new Object[] {sey, HowCorrect});GXY.Parameters(new Object[] {sexy, HowCorrect});}
	public int HowCorrect() {return HowCorrect;}

	/********************
	 * Parameterizable
	 ********************/
  
	@Override
  public void Parameters(Object... parameters) {

    if (parameters.length != 1)  throw new IllegalArgumentException("Exactly 1 parameter required.");
    // Goes through HowCorrect so the three Gradients are updated too; the single argument must be
    // an Integer, or the cast throws ClassCastException.
    HowCorrect( (Integer) parameters[0] );

  }

	@Override
  public List<Object> Parameters() {

    // Returns four entries, the three structuring elements followed by the mode, while
    // Parameters(Object...) accepts only the mode, so this list cannot be passed back to it
    // unchanged.
    List<Object> params = new ArrayList<>(4);
    params.add(sex);params.add(sey);params.add(sexy);
		params.add(HowCorrect);
    return params;

  }

  /***************************
	 * Signal
	 ***************************/
  
	@Override
  public int BorderEffectSizeX() {throw new IllegalStateException("Method not implemented (yet).");}
	@Override
  public int BorderEffectSizeY() {throw new IllegalStateException("Method not implemented (yet).");}
	@Override
  public int BorderEffectSizeZ() {throw new IllegalStateException("Method not implemented (yet).");}
	
  @Override
  public SignalGradient Clone() {throw new UnsupportedOperationException("Not supported (yet).");}
  
  
  
}
