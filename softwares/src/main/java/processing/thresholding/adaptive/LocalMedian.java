/*
 * Binarizes a grey-level image against a local median. A Median filter first writes each pixel's
 * neighbourhood median into a cached image, then each source pixel becomes 0 if it is at most that
 * median times a percentage, and 1 otherwise. Parameters should be called before filtering, since
 * it sets both the Median window and the percentage. The median image is kept between calls and
 * reused while the input keeps the same size and type, and Tresholds returns it after a run.
 */
package processing.thresholding.adaptive;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import processing.filters.Median;
import processing.thresholding.ImageThresholder;

public class LocalMedian implements ImageThresholder{

    private BufferedImage thresholds=null;
    /**
     * Scale factor applied to the median, set from a whole percent in Parameters; the default of 1
     * compares each pixel directly to its median.
     */
    private double percentage=1;
    
    private Median filter=new Median();
    
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        return Filter(source, -1, nbCPU);
    }

    public BufferedImage Filter(BufferedImage source, int ForbidenValue, int nbCPU) {
        BufferedImage result=new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Filter(source, result, ForbidenValue, nbCPU);
        return result;
    }

    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
        if(Result.getType()!=BufferedImage.TYPE_BYTE_BINARY) throw new IllegalArgumentException("Result image must be binary.");
        switch(Original.getType()){
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY: break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        int width=Original.getWidth();
        int height=Original.getHeight();
        WritableRaster wrr=Result.getRaster();
        
        // Reallocates the median buffer only when none exists or the input differs in size or
        // type, so repeated calls on same-shaped images reuse one buffer.
        if(thresholds==null || !ImageTools.areDimensionsAndTypeEqual(Original, thresholds)){
            thresholds=null;
            thresholds=ImageNew.Same(Original);
        }

        // Fills thresholds with the median of each pixel's neighbourhood, using the window
        // settings forwarded by Parameters.
        filter.Filter(Original, thresholds, nbCPU);
        byte[] ori, thres;
        short[] orishort, threshort;
        int pos;
        switch(Original.getType()){
            case BufferedImage.TYPE_BYTE_GRAY:
                ori=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
                thres=((DataBufferByte)thresholds.getRaster().getDataBuffer()).getData();
                pos=0;
                for(int y=0; y<height; y++){
                    for(int x=0; x<width; x++, pos++){
                        // The mask reads bytes as unsigned 0..255, since values above 127 would
                        // otherwise be negative. With percentage 0.9 and median 120 the limit is
                        // 108, so a pixel of 100 gives 0 and one of 115 gives 1.
                        if( (ori[pos]&0xFF) <= (thres[pos]&0xFF)*percentage) wrr.setSample(x, y, 0, 0);
                        else wrr.setSample(x, y, 0, 1);
                    }
                }
                thres=null;
                ori=null;
                break;
                
            case BufferedImage.TYPE_USHORT_GRAY:
                orishort=((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
                threshort=((DataBufferUShort)thresholds.getRaster().getDataBuffer()).getData();
                pos=0;
                for(int y=0; y<height; y++){
                    for(int x=0; x<width; x++, pos++){
                        // Same test on 16-bit samples, masked to read them as unsigned 0..65535.
                        if( (orishort[pos]&0xFFFF) <= (threshort[pos]&0xFFFF)*percentage) wrr.setSample(x, y, 0, 0);
                        else wrr.setSample(x, y, 0, 1);
                    }
                }
                threshort=null;
                orishort=null;
            break;

            case BufferedImage.TYPE_3BYTE_BGR:
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        wrr=null;
    }

    public void Filter(BufferedImage Original, BufferedImage Result, int ForbidenValue, int nbCPU) {
        Filter(Original, Result, nbCPU);
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public BufferedImage Tresholds() {
        return thresholds;
    }
    public int[] getThresholds(){
        return null;
    }

    public int getThreshold(int channel) {
        return -1;
    }

    public void Parameters(Object... parameters) {
        if(parameters.length!=3) throw new IllegalArgumentException("Exactly 3 parameters required.");
        // The third value must be an Integer percent or the cast throws. Dividing by 100.0 keeps
        // the fraction, so 95 gives 0.95 rather than 0.
        percentage=((Integer)(parameters[2]))/100.0;
        // The first two values go unchanged to the Median filter.
        filter.Parameters(parameters[0], parameters[1]);
    }

    public List<Object> Parameters() {
        List<Object> pa=filter.Parameters();
        // Lists the Median filter's own parameters, then the percentage as a fraction and the last
        // median image, which is null before the first run.
        List<Object> params=new ArrayList<Object>(pa.size()+2);
        for(int i=0; i<pa.size(); i++) params.add(pa.get(i));
        params.add(percentage);
        params.add(thresholds);
        return params;
    }

    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeY() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public ImageThresholder Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
