package processing.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * Optimized image filtering.<br>
 * <br>
 * <u><b>Algorithm :</b></u><br>
 * <br>
 * [ For each image ]<br>
 * Determine the best (integer and power of two) down-scaling (scl) factor to<br>
 * apply to the image so that after up-scaling to original image size, the estimated<br>
 * up-scaling sigma2 (us_sigma2) is less than the set sigma2.<br>
 * <br>
 * Apply separable Gaussian blur (in-place) ds_sigma2 onto a down-scaled (scl) image.<br>
 * <br>
 * Then apply separable Gaussian blur (in-place) us_sigma2 onto up-scaled image.<br>
 *
 */
public class FastGaussian implements SignalFilter{
    private double sigma2;
    private double[] kernel;
    private int[][] wbuffer;
    private int[][] hbuffer;
    private BufferedImage dwnscaled;

    public FastGaussian() {
        sigma2 = 1.0;
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU){
        // Allocates a result of the same kind as source and filters into it.
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }
    
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU){
        // Determine the best 2^pwr (pwr \in \Natural) factor to downscale the
        // image, so after upscaling the blur sigma2 will be smaller than sigma2
        int scale = 0;
        int factor = 1;
        double ds_sigma2 = sigma2;
        double us_sigma2 = 1.0;
        // check input image
        if(!ImageTools.areDimensionsAndTypeEqual(source, result))
            throw new IllegalArgumentException("Image have different type or dimensions");

        double next_us_sigma2, next_ds_sigma2;
        // When sigma2 <= 1 the loop never runs. factor stays 1, and the image is blurred with
        // sigma2 only.
        while(us_sigma2 < ds_sigma2) {
            scale++;
            // factor is still the previous power of two here. The up-scaling variance is its
            // square, and the remaining variance is divided by 4^scale at the reduced size.
            next_us_sigma2 = Math.pow(factor, 2.0);
            next_ds_sigma2 = (sigma2 - next_us_sigma2) / Math.pow(4.0, scale);

            // if next_ds_sigma2 is zero or lower, then any factor will suffice
            if (next_ds_sigma2 <= 0.0) {
                break;
            }
            factor *= 2;
            us_sigma2 = next_us_sigma2;
            ds_sigma2 = next_ds_sigma2;
        }

        // Down-scale the image to a work image buffer
        int width = source.getWidth();
        int height = source.getHeight();
        // The work image is reused while the reduced size stays the same. Integer division
        // truncates, so odd sizes lose their last row or column.
        if(dwnscaled == null || dwnscaled.getHeight() != (height/factor) || dwnscaled.getWidth() != (width/factor)){
            dwnscaled = null;
            // The work image is always three-channel RGB, whatever the source type.
            dwnscaled = new BufferedImage(width/factor, height/factor, BufferedImage.TYPE_INT_RGB);
        }
        // Area averaging does the first smoothing while shrinking.
        dwnscaled.createGraphics().drawImage(source.getScaledInstance(width/factor, height/factor, Image.SCALE_AREA_AVERAGING), 0, 0, null);

        //filter the scaled image
        gaussianKernel1D(ds_sigma2);
        convolve2DSeparate(dwnscaled);

        //up-scale back to the original image
        result.createGraphics().drawImage(dwnscaled.getScaledInstance(width, height, Image.SCALE_FAST), 0, 0, null);

        //filter the up-scaled image
        if(factor > 1) {
            gaussianKernel1D(us_sigma2);
            convolve2DSeparate(result);
        }
    }
    
    /**
     * kernelradius = kernel.length / 2<br>
     * index kernel = r + kernelradius [0|kernel.length[
     *
     * @param input image filtered in place (source==destination)
     */
    private void convolve2DSeparate(BufferedImage input) {
        int width = input.getWidth();
        int height = input.getHeight();
        int kernelradius = kernel.length / 2;
        WritableRaster raster = input.getRaster();
        
        // Determine channels (number of layers in the work image)
        int chanel;
        switch (input.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                chanel = 1;
                break;
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_INT_BGR:
                chanel = 3;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        float[] rgb = new float[chanel];

        // do convolutions rows
        if(wbuffer == null || wbuffer.length != width || wbuffer[0].length != chanel) {
            wbuffer = null;
            wbuffer = new int[width][chanel];
        }
        for(int y = 0; y < height; y++){
            for(int x = 0; x < width; x++){
                for(int c = 0; c < chanel; c++){
                    wbuffer[x][c] = raster.getSample(x, y, c);
                }
            }

            // convolve
            for(int x = 0; x < width; x++) {
                Arrays.fill(rgb, 0);
                for (int k = -kernelradius; k <= kernelradius; k++) {
                    // Taps that fall outside the image are dropped, and the remaining weights are
                    // not rescaled.
                    if (x + k < 0 || x + k >= width) {
                        // just don't include samples outside the image
                        continue;
                    }

                    for (int c = 0; c < chanel; c++) {
                        rgb[c] += kernel[kernelradius + k] * wbuffer[x + k][c];
                    }
                }
                for (int c = 0; c < chanel; c++) {
                    // The (int) cast truncates the weighted sum toward zero.
                    raster.setSample(x, y, c, (int) rgb[c]);
                }
            }
        }

        // do convolutions columns
        if(hbuffer == null || hbuffer.length != height || hbuffer[0].length != chanel) {
            hbuffer = null;
            hbuffer = new int[height][chanel];
        }
        for(int x = 0; x < width; x++){
            for(int y = 0; y < height; y++) {
                for (int c = 0; c < chanel; c++) {
                    hbuffer[y][c] = raster.getSample(x, y, c);
                }
            }

            // convolve
            for(int y = 0; y < height; y++){
                Arrays.fill(rgb, 0);
                for(int k = -kernelradius; k <= kernelradius; k++){
                    if(y + k < 0 || y + k >= height){
                        // just don't include samples outside the image
                        continue;
                    }

                    for(int c = 0; c < chanel; c++){
                        rgb[c] +=  kernel[kernelradius + k] * hbuffer[y + k][c];
                    }
                }
                for(int c = 0; c < chanel; c++){
                    raster.setSample(x, y, c, (int) rgb[c]);
                }
            }
        }
        raster = null;
        rgb = null;
    }

    public DV Filter(DV source, int nbCPU){
        throw new Error("Empty method, not implemented (yet)");
    }
    
    @Override
    public void Filter(DV source, DV result, int nbCPU){
        throw new Error("Empty method, not implemented (yet)");
    }
    
    private void gaussianKernel1D(double sigma2) {
        // The kernel spans about two standard deviations on each side. For example, sigma2 = 4
        // gives radius 4 and 9 taps.
        int radius = (int)Math.round(2 * Math.sqrt(sigma2));
        
        if(kernel == null || kernel.length != (1 + 2 * radius)) {
            kernel = null;
            kernel = new double[1 + 2 * radius];
        }

        //set kernel values
        for (int r = -radius; r <= radius; r++){
            // (r * r) is an int, but dividing by the double 2 * sigma2 keeps the exponent
            // fractional.
            kernel[r+radius] = Math.exp(-(r * r) / (2 * sigma2));
        }

        //sum of weight
        double sum = 0.0;
        for (int i = 0; i < kernel.length; i++){
            sum += kernel[i];
        }

        //normalize the kernel to always have the sum of 1
        for (int i = 0; i < kernel.length; i++){
            kernel[i] /= sum;
        }
    }

    public double getSigma2() {
        return sigma2;
    }

    @Override
    public void Parameters(Object... parameters){
        if(parameters.length != 1)
            throw new IllegalArgumentException("Exactly 1 parameter required (double sigma2).");
        // The value must be boxed as a Double. Any other type throws ClassCastException before the
        // range check runs.
        sigma2 = (Double) parameters[0];
        if(sigma2 <= 0.0)
            throw new IllegalArgumentException("sigma2 <= 0.0.");
    }

    @Override
    public List<Object> Parameters(){
        List<Object> params = new ArrayList<>(1);
        params.add(sigma2);
        return params;
    }

    public int BorderEffectSizeX(){
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeY(){
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeZ(){
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public SignalFilter Clone(){
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
