/*
 * Builds sampled Gaussian bells n/(2πσ²)·exp(-d²/(2σ²)), where d is the distance from the center.
 * The output is a 1D array indexed by position, a 1D table of (x, value) pairs at a chosen step,
 * or a row-major 2D image with an added constant. Each allocating overload creates the array and
 * hands it to the matching fill overload, which writes every element in place. A sigma of zero or
 * less zeroes the output instead of dividing by zero. Above any constant, the peak height is
 * n/(2πσ²), so n scales the whole curve.
 */
package mathematics.functions;

import java.util.Arrays;

/**
 * G(r) using the sigma format 
 */
public class GaussianGenerator {
    
    /**
     * Allocates length values, so index i stands for coordinate i; pos may be fractional and may
     * fall outside the array.
     */
    static public double[] Generate1D(double pos, double n, double sigma, int length){
        double[] gaussian = new double[length];
        GaussianGenerator.Generate1D(pos,n,sigma,gaussian);
        return gaussian;
    }

    
    static public void Generate1D(double pos, double n, double sigma, double[] arrayValue){
        int i;
        double x,xx,Xx;

        if(sigma <=0){
            Arrays.fill(arrayValue,0.0);
            return;
        }
        
        xx = sigma*sigma;
        // Example: sigma=1 and n=2π give n=1 here, so the sample at i=pos is exactly 1 and one
        // unit away it is exp(-0.5)≈0.607.
        n = n/(2*Math.PI*xx);
        for(i=0; i<arrayValue.length; i++){
            // The absolute value changes nothing once squared below; only the distance to pos
            // counts.
            x = Math.abs(i-pos);
            Xx = 0.5*x*x/xx;
            arrayValue[i] = (n*Math.exp(-Xx));
        }
    }
    
    
    
    
    /**
     * Samples a gaussian centered on pos, starting from the middle of the array
     * and moving by resolution in both directions.
     * Column 0 of each sample holds x, column 1 the value.
     * @param pos
     * @param n
     * @param sigma
     * @param resolution
     * @param nbSamples
     * @return 
     */
    static public double[][] Generate1D(double pos, double n, double sigma, double resolution, int nbSamples){
        double[][] arrayValue = new double[nbSamples][2];
        GaussianGenerator.Generate1D(pos, n, sigma, resolution, arrayValue);
        return arrayValue;
    }
    
    
    static public void Generate1D(double pos, double n, double sigma, double resolution, double[][] arrayValue){
        int i,l;
        double x,xx,Xx;
        double[] pixel;

        if(sigma <= 0){
            for(double[] row : arrayValue)
                Arrays.fill(row,0.0);
            return;
        }
        
        // Samples fill outward from the middle index l, so x=pos lands at l; for 5 samples,
        // resolution 0.5 and pos 2, indices 2,3,4 get x=2,2.5,3 and indices 1,0 get x=1.5,1.
        l = arrayValue.length>>1;
        xx = sigma*sigma;
        n = n/(2*Math.PI*xx);

        i = l;
        x = pos;
        while(i<arrayValue.length){
            pixel = arrayValue[i];
            Xx = Math.abs(x-pos);
            Xx = 0.5*Xx*Xx/xx;
            pixel[0] = x;
            pixel[1] = (n*Math.exp(-Xx));
            i++;
            x+=resolution;
        }
        
        // The second pass covers the left half, starting one step below pos so the center sample
        // at l is not written twice.
        i = l-1;
        x = pos-resolution;
        while(0<=i){
            pixel = arrayValue[i];
            Xx = Math.abs(x-pos);
            Xx = 0.5*Xx*Xx/xx;
            pixel[0] = x;
            pixel[1] = (n*Math.exp(-Xx));
            i--;
            x-=resolution;
        }
    }
    
    
    
    public static double[] Generate2D(double posx, double posy, double n, double sigma, double constant, int width, int height){
        double[] arrayValue = new double[width*height];
        GaussianGenerator.Generate2D(posx,posy,n,sigma,constant,arrayValue, width, height);
        return arrayValue;
    }
    
    public static void Generate2D(double posx, double posy, double n, double sigma, double constant, double[] arrayValue, int width, int height){
        int O,x,y;
        double X,Y,Xx;
        
        // The length check comes before the sigma test, so a mismatched array is rejected even
        // when sigma would zero it.
        if(arrayValue.length != width*height)
            throw new IllegalArgumentException("gaussian.length != width*height");

        if(sigma <= 0){
            Arrays.fill(arrayValue,0.0);
            return;
        }
        
        double xx = sigma*sigma;
        n = n/(2*Math.PI*xx);

        // O walks the array in row-major order, so pixel (x,y) is stored at y*width+x.
        for(O=0, y=0; y<height; y++){
            for(x=0; x<width; x++, O++){
                X = (x-posx);
                Y = (y-posy);
                // Taking the square root and squaring again just yields X²+Y², the squared
                // distance to (posx,posy).
                Xx = Math.sqrt(X*X+Y*Y);
                Xx = 0.5*Xx*Xx/xx;
                arrayValue[O] = constant+(n*Math.exp(-Xx));
            }
        }
    }
    
    
    
    
    
    
}
