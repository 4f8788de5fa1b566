package characterization.textures.lbp;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayNew;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Combine several LBPs features for several scales (in general).
 */
public class MultiLBP implements ComputableFeatures {
	
	public static final int CLASSICAL   = 0;    
	public static final int UNIFORM     = 1;     
	public static final int UNIFORM2    = 2;      

	private double[] histogram = null;
	private double[] coef      = null; 
  
	private LocalBinaryPattern lbp = new LocalBinaryPattern(); 
	private final ArrayFeatures AF = new ArrayFeatures();
  
	private int sestart        = -1;
	private int seend          = -1;
	private int sestep         = -1;
	private int ForbiddenValue = -1;
     
	@Override
	public synchronized void Kill() {
		histogram = null;
		coef      = null;
    
		lbp.Kill();
		lbp = null;
	}

  
	/**
	 * As much as the coefficients defined for this object...
	 * Uses the scales of the last call to Compute..., or of the call to
	 * Parameters(...).
	 * 
	 * @see characterization.ComputableFeatures#Compute(java.awt.image.BufferedImage,
	 *      java.awt.image.BufferedImage, int, int)
	 */
	@Override
	public void Compute(BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU) {
    
		// Fails until a scale range has been set by a previous Compute call or by Parameters(...);
		// sestart stays at -1 before that.
		if (sestart < 0) throw new IllegalArgumentException("No parameters set.");
		this.Compute(source, mask, sestart, seend, sestep, ForbiddenValue, nbCPU);    
	}

  
	public void Compute(BufferedImage source, BufferedImage mask, int sestart, int seend, int sestep, int ForbiddenValue, int nbCPU) {
		this.sestart        = sestart;
		this.seend          = seend;
		this.sestep         = sestep;
		this.ForbiddenValue = ForbiddenValue;

		// One coefficient per scale is required. For example sestart=1, seend=5, sestep=2 gives
		// orders 1, 3, 5, so coef must have length 3.
		if (coef == null || coef.length != (seend-sestart)/sestep +1) {
			throw new IllegalArgumentException("Coefficients not defined, or at least not for this configuration");
		}
    
		int nb = 0; 
		StructuringElement se = null;
		for (int order = sestart; order <= seend; order += sestep, nb++) {
			// LBP structuring element (type -13) of the given order
			se = new StructuringElement( order, StructuringElement.LBP, 8 );
			lbp.Compute(source, mask, se, ForbiddenValue, nbCPU);
	      
			// init prior first histogram allocation
			if (histogram == null || histogram.length != lbp.Features().length) {
				histogram = new double[lbp.Features().length];
			} else if (nb == 0) {
				Arrays.fill(histogram, 0.0);
			}
			// Scales the LBP features in place by the coefficient of this scale; the lbp object's
			// own feature array is overwritten.
			ArrayArithmetic.Multiply(lbp.Features(), coef[nb], lbp.Features());	      
			ArrayArithmetic.Add(histogram, lbp.Features(), histogram);
	      
			se = null;
		}
    
		//normalized results
		ArrayArithmetic.Divide(histogram, AF.Integral(coef), histogram);
	}
  
  
	//End methods 2D 
  

	/**
	 * As much as the coefficients defined for this object...
	 * Uses the scales of the last call to Compute..., or of the call to
	 * Parameters(...).
	 * 
	 * @see characterization.ComputableFeatures#Compute(dv.DV, int)
	 */
	@Override
	public void Compute(DV dv, int nbCPU) {
		if (sestart < 0) throw new IllegalArgumentException("No parameters set.");
		this.Compute(dv, sestart, seend, sestep, ForbiddenValue, nbCPU);
	}
  
  
	public void Compute(DV source, int sestart, int seend, int sestep, int ForbiddenValue, int nbCPU) {

		this.sestart        = sestart;
		this.seend          = seend;
		this.sestep         = sestep;
		this.ForbiddenValue = ForbiddenValue;

		// Same rule as the 2D case: the coefficient count must equal the number of orders from
		// sestart to seend with step sestep.
		if (coef == null || coef.length != (seend-sestart)/sestep +1) {
			throw new IllegalArgumentException("Coefficients not defined, or at least not for this configuration");
		}
      
		int nb = 0; 
		StructuringElement3D se = null;
		for (int order = sestart; order <= seend; order += sestep, nb++) {
			// LBP structuring element (type -13) of the given order
			se = new StructuringElement3D( order, StructuringElement3D.LBP, 8 );
			lbp.Compute(source, se, ForbiddenValue, nbCPU);
	      
			// init prior first histogram allocation
			if (histogram == null || histogram.length != lbp.Features().length) {
				histogram = new double[lbp.Features().length];
			} else if (nb == 0) {
				Arrays.fill(histogram, 0.0);
			}
			ArrayArithmetic.Multiply(lbp.Features(), coef[nb], lbp.Features());	      
			ArrayArithmetic.Add(histogram, lbp.Features(), histogram);
	      
			se = null;
		}
    
		//normalized results
		ArrayArithmetic.Divide(histogram, AF.Integral(coef), histogram);
	}

  
	@Override
	public int ForbiddenValue() {
		return this.ForbiddenValue;
	}

  
	/**
	 * Set the LBP variant to compute
	 * @param mode one of the following values: CLASSICAL, UNIFORM, UNIFORM2
	 */
	public void setUniform(int mode) {
		lbp.setUniform(mode);
	}

  
	public int getUniform() {
		return lbp.getUniform();
	}

  
	/**
	 * This must be coherent with size of the considered set of structuring
	 * elements.
	 * 
	 * @param coef
	 */
	public void setCoefficients(double[] coef) {
		this.coef = Arrays.copyOf(coef, coef.length);
	}

  
	/**
	 * parameters required are sestart, seend, sestep, ForbiddenValue, mode and
	 * double[] coefficients
	 * 
	 * @param parameters
	 */
	@Override
	public void Parameters(Object...parameters) {
		// The expected order is sestart, seend, sestep, ForbiddenValue, mode, and the
		// coefficients; the casts throw if any type differs.
		if (parameters.length != 6) {
			throw new IllegalArgumentException("Exactly 6 parameters required.");
		}
			
		this.sestart        = (Integer)parameters[0];
		this.seend          = (Integer)parameters[1];
		this.sestep         = (Integer)parameters[2];
		this.ForbiddenValue = (Integer)parameters[3];
		this.setCoefficients((double[])parameters[5]);
    
		// The LBP is configured with the 3D element of the first order only, so that Features()
		// already has the right length for the histogram allocated below.
		lbp.Parameters( new StructuringElement3D( sestart, StructuringElement3D.LBP, 8 ), (Integer)parameters[4], ForbiddenValue );
			
		histogram = ArrayNew.Same(lbp.Features());
	}

  
	public List<Object> Parameters() {
		List<Object> l = new LinkedList<Object>();
		l.add(sestart);
		l.add(seend);
		l.add(sestep);
		l.add(ForbiddenValue);
		l.add(getUniform());
		// The coefficient array is returned as is, so a caller can modify it.
		l.add(coef);
    
		return l;
	}

  
	@Override
	public double[] Features() {
		return histogram;
	}

  
	@Override
	public double Feature(int x) {
		return histogram[x];
	}

  
	@Override
	public String[] FeaturesNames() {
    
		// Names are built on a copy of the inner LBP names; the value returned is the inner names,
		// not this array.
		String[] names = ArrayNew.Same(lbp.FeaturesNames());
    
		String mod = null;
		switch(getUniform()) {
		case CLASSICAL  : mod = "CL";   break;
		case UNIFORM    : mod = "UN1";  break;
		case UNIFORM2   : mod = "UN2";  break;
		default         : throw new IllegalStateException("Must not occur.");
		}
    
		for (int i = 0; i < names.length; i++) {
			// Pads the index to three digits, for example 7 gives "007" and 42 gives "042".
			names[i] = "MultiLBP_ " + sestart + "_" + seend + "_" + sestep + " " + mod + "_" + ((i<10) ? "00" : ((i<100) ? "0" : "" )) + i;
		}
    
		mod = null;
		return lbp.FeaturesNames();
	}
}
