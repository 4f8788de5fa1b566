/*
 * Computes a Kirsch gradient magnitude for 8-bit and 16-bit gray images. Two Gradient filters,
 * each given a 3x3 Kirsch mask wrapped in a StructuringElement plus the correction mode, write
 * horizontal and vertical responses into scratch images kept between calls. Filter then combines
 * them pixel by pixel as the square root of the sum of squares, capped at the type's maximum. The
 * structuring elements are created on the first Filter call, and Kill releases everything, after
 * which the instance cannot filter again.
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
 * Gradient by Kirsch Filter
 */
public class Kirsch implements SignalGradient  {
	/**
	 * Weights 5 on the right column and -3 elsewhere around a zero centre; KirschY puts the 5s on
	 * the top row instead.
	 */
	private int[][] KirschX = {{-3,-3,5},{-3,0,5},{-3,-3,5}};
	private int[][] KirschY = {{5,5,5},{-3,0,-3},{-3,-3,-3}};
	private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;
	private SignalGradient GX = new Gradient();
	private SignalGradient GY = new Gradient();
	private StructuringElement sex = null, sey =null ;
	private BufferedImage gx, gy;

	@Override
	public void Kill(){
	if(sex!=null){sex.Kill();sex=null;}
	if(sey!=null){sey.Kill();sey=null;}
	if(GX!=null){GX.Kill();GX=null;}
	if(GY!=null){GY.Kill();GY=null;}	
	// Also drops the masks, so the lazy set-up in Filter has nothing left to rebuild the elements
	// from.
	gy=gx=null; KirschY=KirschX=null;
	}
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {

    BufferedImage result = ImageNew.Same(source);
    Filter(source, result, nbCPU);
    return result;

	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
	
		// structuring elements are built lazily on first use
		if(sex==null){ sex = new StructuringElement(KirschX); sey = new StructuringElement(KirschY);
			// Passes the current HowCorrect along with the new elements, so a mode set earlier
			// through HowCorrect is kept.
			GX.Parameters(new Object[] {sex, HowCorrect});GY.Parameters(new Object[] {sey, HowCorrect});
		}
		// Scratch images are reallocated only when missing or when the source's size or type
		// changes.
		if ( (gx == null) || (!ImageTools.areDimensionsAndTypeEqual(source, gx)) ) {  gx = gy  = null; gx = ImageNew.Same(source); gy = ImageNew.Same(source);}
		GX.Filter(source, gx, nbCPU);
		GY.Filter(source, gy, nbCPU);
		byte[] bbres,bbinx,bbiny;
		short[] sbres,sbinx,sbiny;
		
		switch(source.getType()) {
			case (BufferedImage.TYPE_BYTE_GRAY):
				
				bbinx = ((DataBufferByte)gx.getRaster().getDataBuffer()).getData();
				bbiny = ((DataBufferByte)gy.getRaster().getDataBuffer()).getData();
				bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				// Combines the two unsigned byte responses as a Euclidean magnitude: 30 and 40
				// give 50. The largest possible value, about 360.6, is capped at 255, which the
				// byte cast stores as 0xFF.
				for(int x=0;x<bbres.length;x++){bbres[x]= (byte)Math.min(255, (Math.sqrt((bbinx[x]&0xFF)*(bbinx[x]&0xFF) + (bbiny[x]&0xFF)*(bbiny[x]&0xFF) ) ) ) ;}
				bbres=null;bbiny=null; bbinx=null;
						
				break;
				
			case (BufferedImage.TYPE_USHORT_GRAY):
				
				sbinx = ((DataBufferUShort)gx.getRaster().getDataBuffer()).getData();
				sbiny = ((DataBufferUShort)gy.getRaster().getDataBuffer()).getData();
				sbres = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				// Samples are masked as unsigned before squaring; the squares are computed as long
				// since 65535^2 exceeds 2^31, and the magnitude is capped at 65535.
				for(int x=0;x<sbres.length;x++){sbres[x]= (short)Math.min(65535, ( Math.sqrt((long)(sbinx[x]&0xFFFF)*(sbinx[x]&0xFFFF) + (long)(sbiny[x]&0xFFFF)*(sbiny[x]&0xFFFF ) )) );}
				sbres=null;sbiny=null; sbinx=null;
				
				break;
			
			default: throw new IllegalArgumentException("Image type not supported (yet).");
			}
		
	}

	public DV Filter(DV source, int nbCPU) {

		throw new IllegalStateException("Empty method, not implemented (yet)");

	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {

		throw new IllegalStateException("Empty method, not implemented (yet)");

	}

	/***************************
	 * Getters-Setters
	 ***************************/
	
  public void HowCorrect(int howcorrect) {HowCorrect=howcorrect;GX.Parameters(new Object[] {sex, HowCorrect});GY.Parameters(new Object[] {sey, HowCorrect});}
	public int HowCorrect() {return HowCorrect;}
	
	/********************
	 * Parameterizable
	 ********************/
  
	@Override
  public void Parameters(Object... parameters) {

    if (parameters.length != 1)  throw new IllegalArgumentException("Exactly 1 parameter required.");
    // Goes through HowCorrect so both Gradients get the new mode at once. Before the first Filter,
    // the elements sent with it are still null, and Filter replaces them when it builds them.
    HowCorrect( (Integer) parameters[0] );

  }

	@Override
  public List<Object> Parameters() {

    List<Object> params = new ArrayList<>(3);
    // Both elements are null until the first Filter call.
    params.add(sex);params.add(sey);
		params.add(HowCorrect);
    return params;

  }

  /***************************
	 * Signal
	 ***************************/
	
	@Override
  public int BorderEffectSizeX() {return 1;}
	/**
	 * Each mask reaches one pixel from its centre, hence 1 in X and Y; the masks are 2D, so Z is
	 * 0.
	 */
	@Override
  public int BorderEffectSizeY() {return 1;}
	@Override
  public int BorderEffectSizeZ() {return 0;}
	
  @Override
  public SignalGradient Clone() {throw new UnsupportedOperationException("Not supported (yet).");}
}
