/*
 * Computes the gradient magnitude of an 8-bit gray image by convolving it with a first- or
 * second-order Gaussian derivative kernel and its transpose. Parameters sets the order, sigma, a
 * power-law exponent and whether to weight the result by the original gray level. The two-argument
 * Filter refuses to run until an order of at least 1 has been set. For each pixel, the two
 * responses are divided by the sum of the kernel's absolute weights, combined as a Euclidean norm,
 * optionally scaled by the pixel's gray, clamped to 0..255 and mapped through a lookup table built
 * from the exponent.
 */
package processing.filters.gradients;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import processing.filters.SignalFilter;

/*
 * Gradient by Gaussian Derivative
 * return gradient intensity for a given Gaussian derivative Order, radius, logscale.
 */
public class GaussianDerivative implements SignalFilter {

  /**
   * Maps a clamped magnitude to the output gray as 255*(x/255)^logpower, truncated: with logpower
   * 0.5, x = 64 maps to 127. It is rebuilt on every call to the six-argument Filter, so all calls
   * on one instance share it.
   */
  private int[] logscale = new int[256];
  /**
   * Stays zero until Parameters is called, which makes the two-argument Filter throw.
   */
  private int Order = 0;
  private double Sigma = 0.;
  private double LogPower = 0.;
  private boolean ShowIntensity = true;
  
		  
	public GaussianDerivative() 
	{
		super();
	}
	
  @Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
	       
	  // Uses the JDK constructor with the source's size and type, which the equality check in the
	  // six-argument Filter requires.
	  BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
	  Filter(source, result, nbCPU);
	  return result;
		
	}

  @Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
	  
	   if (Order < 1) throw new IllegalArgumentException("Parameters not defined.");
	   Filter(source, Order, Sigma, LogPower, ShowIntensity, result);
	   
	}
	
	public void Filter(BufferedImage input, int order, double sigma, double logpower, boolean showintensity, BufferedImage output) 
	{
		
		if (!ImageTools.areDimensionsAndTypeEqual(input, output)) throw new IllegalArgumentException("Images input and output must have identic dimensions and types.");
		int width  = input.getWidth();
		int height = input.getHeight();
		WritableRaster wrin  = input.getRaster();
		WritableRaster wrout = output.getRaster();
		
		
		switch (input.getType()) {
		
			case (BufferedImage.TYPE_BYTE_GRAY): {
				
				double normalizer = 0.;
				int radius = 0;
				double[][] kernel = null;
				
				// calcul du masque exact
				switch (order) {
				
					case 1 : {
						// First-order kernels reach one plus 2 sigma, truncated: sigma 1.5 gives
						// radius 4 and a 9x9 kernel.
						radius = (int) (1. + 2.*sigma);
						kernel = new double[2*radius+1][2*radius+1];
						normalizer = buildFirstOrderKernel(radius, sigma, kernel);
						break;
					}
					case 2 : {
						// Second-order kernels reach twice as far: sigma 1.5 gives radius 7 and a
						// 15x15 kernel.
						radius = (int) (1. + 4.*sigma);
						kernel = new double[2*radius+1][2*radius+1];
						normalizer = buildSecondOrderKernel(radius, sigma, kernel);
						break;
					}
				}
	
				// calcul du logscale
				for (int x = 0; x < 256; x++) logscale[x] = (int) (255.*Math.pow( ((double) x) / 255., logpower));
				
			  // pour chaque pixel de l'image...
			  for (int y = 0; y < height; y++) {
			    for (int x = 0; x < width; x++) {
		
			    	// calcul de gx et gy
		        double gy = 0.; 
		        double gx = 0.;
				    // Offsets outside the image are clamped to the nearest edge pixel, so pixels
				    // near the border repeat the edge value instead of reading zeros.
				    for (int dy = -radius; dy <= radius; dy++) {
				      for (int dx = -radius; dx <= radius; dx++) {
				        int xk = x + dx;
				        int yk = y + dy;
				        if ( xk < 0      ) xk = 0;
				        if ( xk >= width ) xk = width - 1;
				        if ( yk < 0       ) yk = 0;
				        if ( yk >= height ) yk = height - 1;
				        double vk = wrin.getSampleDouble(xk, yk, 0);
				        // The kernel is read at mirrored offsets, as a convolution. One sum uses
				        // dy as the first index and the other uses dx, so they respond to change
				        // along the two perpendicular axes, and the magnitude below is the same
				        // whichever sum carries which name.
				        gx += kernel[radius - dy][radius - dx] * vk;
				        gy += kernel[radius - dx][radius - dy] * vk;
				      }
				    }
				    
				    
				    // normalisation
				    gx = gx / normalizer;
				    // Dividing by the sum of absolute weights bounds each response by the largest
				    // sample, 255, so the norm is at most about 360.6 before the clamp below.
				    gy = gy / normalizer;
		    
		    
				    // magnitude du gradient
				    double gn = Math.sqrt(gx*gx + gy*gy);
				    
				    
				    // modulation de l'intensité par le gris de l'original
				    double v = gn;
				    if (showintensity) {
				    	int gray = wrin.getSample(x, y, 0);
				    	// Scales by the source gray: a magnitude of 40 on a pixel of gray 128
				    	// becomes 40*128/255, about 20.1, so dark regions fade out.
				    	v = gn*gray/255.;
				    }
				    if (v < 0.) v = 0.;
				    // Clamping keeps the truncated index inside 0..255 for the lookup table.
				    if (v > 255.) v = 255.;
				    
		
				    // logscale
				    int iv = logscale[(int) v];
				
				    // on ajoute le pixel
				    wrout.setSample(x, y, 0, iv);
			    } 
			  }
			  return;
			}
		
		  default : throw new IllegalArgumentException("Image type not supported.");
			
		}
	  
	}

	public DV Filter(DV source, int nbCPU) {
		
		throw new Error("Empty method, not implemented (yet)");
		
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		
		throw new Error("Empty method, not implemented (yet)");
		
	}
	
	/**
	 * Samples -x/sigma^2 * exp(-(x^2+y^2)/(2 sigma^2)) over the square of side 2*radius+1, storing
	 * offset (x, y) at kernel[radius+x][radius+y]. The x = 0 line is all zero and the two halves
	 * are opposite in sign; with sigma 1, offset (1, 0) holds -exp(-0.5), about -0.607. Returns
	 * the sum of absolute values, which the caller uses to normalise.
	 */
	private double buildFirstOrderKernel(int radius, double sigma, double[][] kernel) {
		
		// calcul du masque exact
	  double sigma2 = Math.pow(sigma, 2.);
	  double normalizer = 0.;
	  for (int y = -radius; y <= radius; y++) {
	    for (int x = -radius; x <= radius; x++) {
	      double t = (x*x + y*y) / (2. * sigma2);
	      double dt = -x / sigma2;
	      double e = dt * Math.exp(-t);
	      kernel[radius + x][radius + y] = e;
	      normalizer += Math.abs(e);
	    }
	  }
	  return normalizer;
		
	}
	
	/**
	 * Samples (x^2 - sigma^2)/sigma^4 * exp(-(x^2+y^2)/(2 sigma^2)) the same way; with sigma 1 the
	 * centre is -1 and offset (1, 0) is 0. Returns the sum of absolute values.
	 */
	private double buildSecondOrderKernel(int radius, double sigma, double[][] kernel) {
		
		// calcul du masque exact
		double sigma2 = Math.pow(sigma, 2.);
		double sigma4 = Math.pow(sigma, 4.);
	  double normalizer = 0.;
	  for (int y = -radius; y <= radius; y++) {
	    for (int x = -radius; x <= radius; x++) {
	      double t = (x*x + y*y) / (2. * sigma2);
	      double d2t = (x*x - sigma2)/ sigma4;
	      double e = d2t * Math.exp(-t);
	      kernel[radius + x][radius + y] = e;
	      normalizer += Math.abs(e);
	    }
	  }
	  return normalizer;
		
	}
  
	/********************
	 * Parameterizable
	 ********************/
  
	@Override
  public void Parameters(Object... parameters) {

    if (parameters.length != 4)  throw new IllegalArgumentException("Exactly 4 parameters required.");
    // Each value is unboxed by a cast, so the types must be Integer, Double, Double and Boolean in
    // that order; an Integer for sigma throws ClassCastException. The fields are assigned before
    // the range checks, so a call rejected below still leaves its values in place.
    Order = (Integer) parameters[0];
    Sigma = (Double) parameters[1];
    LogPower = (Double) parameters[2];
    ShowIntensity = (Boolean) parameters[3];
    if (Order < 1) throw new IllegalArgumentException("Order < 1");
    if (Sigma <= 0.) throw new IllegalArgumentException("Sigma <= 0.0");
    
  }

	@Override
  public List<Object> Parameters() {

    List<Object> params = new ArrayList<>(4);
    params.add(Order);
    params.add(Sigma);
    params.add(LogPower);
    params.add(ShowIntensity);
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
