/*
 * Maps gray values to a requested number of levels so that each level gathers roughly the same
 * pixel count. Both in-place overloads, for BufferedImage and DV, take one path: validate, fill
 * the shared Histogram from the source, derive a per-level pixel quota, build a
 * gray-value-to-level table in Lut, then rewrite every sample of result through it. The returning
 * overloads allocate a result from the source and delegate. Lut and nbGrayLevel persist between
 * calls, and Bins and ID report the level count of the last Reduce.
 */
package processing.reducer;

import dv.DV;
import dv.DvFeatures;
import dv.DvNew;
import dv.DvTools;

import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import measures.histogram.Histogram;

public class HistogramGLR implements ColorReducer {
    
    //Private
    private final Histogram histogram = new Histogram();
    /**
     * Gray-value-to-level table, kept between calls; it is reallocated only when the needed size
     * switches between 256 and 65536 entries, and zeroed otherwise.
     */
    private int[] Lut = null;
    /**
     * Stays -1 until the first Reduce, so Bins returns -1 and ID ends in "_-1" before any
     * reduction.
     */
    private int nbGrayLevel = -1;
    private final DvFeatures DF = new DvFeatures();
    private final ImageFeatures IF = new ImageFeatures();
    
    @Override
    public BufferedImage Reduce(BufferedImage source, int targetColors, int ForbiddenValue) {
        // ImageNew.Same builds the result from source; the delegated overload still rejects it
        // unless dimensions and type match.
        BufferedImage result = ImageNew.Same(source);
        Reduce(source, result, targetColors, ForbiddenValue);
        return result;
    }
    
    /**
     * The 256 (or 65536) values of gray are distributed on nbGrayLevel levels,
     * each level gathering about the same number of pixels. It is 1 to nbGrayLevel. 
     * nbGrayLevel maxi = 255 (or 65535) values. 0 is preserved for pixels 
     * equal to ForbiddenValue.
     * @param source 8 or 16 bits gray level image.
     * @param result Image receiving the levels.
     * @param nbGrayLevel Number of gray levels.
     * @param ForbiddenValue Value to exclude.
     */
    @Override
    public void Reduce(BufferedImage source, BufferedImage result, int nbGrayLevel, int ForbiddenValue) {
        //Check
        if (! (ImageTools.isGrayLevel(source))) {
            throw new IllegalArgumentException("Gray level image required.");
        }
        if (! ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
        }
        //Hist
        this.nbGrayLevel = nbGrayLevel;
        histogram.Fill(source);
        int[] Values = histogram.getValues(0);
        //Var
        int MaxGray;
        // Any gray type other than 8-bit is sized as 16-bit here; types outside the two handled
        // are rejected later by the switch that applies the table.
        if (source.getType() == BufferedImage.TYPE_BYTE_GRAY) MaxGray=256;
        else MaxGray=65536;
        // Per-level quota: Counter's result cast to int, then integer-divided by nbGrayLevel, e.g.
        // 1000 / 4 = 250; nbGrayLevel 0 throws ArithmeticException, and a quota of 0 makes every
        // gray value start a new level until the cap.
        int Seuil = (int)IF.Counter(source, 0, ForbiddenValue)/nbGrayLevel;
        //Matrix
        if ((Lut==null)||(Lut.length != MaxGray)) Lut = new int[MaxGray];
        else Arrays.fill(Lut, 0);
        //Make LUT      
        int sum=0;
        int nb=1;
        // Walks gray values in ascending order, summing their counts; e.g. counts 3, 1, 2, 4 for
        // values 0..3 with quota 3 and 3 levels give 0→1, 1→2, 2→2, 3→3.
        for(int x=0; x<MaxGray; x++) {
            if (x != ForbiddenValue) {
                sum+=Values[x];
                Lut[x]=nb;
                if (sum>=Seuil) {
                    // The cap folds all remaining values into the last level, keeping outputs
                    // within 1..nbGrayLevel; one value whose count exceeds the quota still takes a
                    // single level, so fewer levels than requested can appear.
                    if (nb<nbGrayLevel) nb++;
                    sum=0;
                }
            } else Lut[x] = 0;
        }
        //Apply it
        switch(source.getType()) {           
            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] bbin = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
                byte[] bbout = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                for(int x=0; x<bbin.length; x++) {
                    // & 0xFF turns the signed byte into a 0..255 table index.
                    bbout[x]=(byte)Lut[bbin[x] & 0xFF];
                }  
                bbout = null;
                bbin = null;
                break;   
            case BufferedImage.TYPE_USHORT_GRAY:
                short[] sbin = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
                short[] sbout = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                for(int x=0; x<sbin.length; x++) {
                    // & 0xFFFF turns the signed short into a 0..65535 table index.
                    sbout[x]=(short)Lut[sbin[x] & 0xFFFF];
                }  
                sbout = null;
                sbin = null;
                break;              
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        Values = null;
    }

    @Override
    public DV Reduce(DV source, int nbGrayLevel, int ForbiddenValue) {
        DV result = DvNew.Same(source);
        Reduce(source, result, nbGrayLevel, ForbiddenValue);
        return result;
    }

    @Override
    public void Reduce(DV source, DV result, int nbGrayLevel, int ForbiddenValue) {
        //Check
        if (! (DvTools.areDimensionsAndTypeEqual(source, result))) {
            throw new IllegalArgumentException("DVs source and result must have equal dimensions and types.");
        }
        if (source.Channel != 1) {
            throw new IllegalArgumentException("Only 1 channel required");
        }
        //Hist
        this.nbGrayLevel = nbGrayLevel;
        histogram.Fill(source);
        int[] Values = histogram.getValues(0);
        //Var
        int MaxGray;
        // Here the DV type alone sizes the table and anything but 8- or 16-bit gray is rejected,
        // after the histogram has already been filled.
        switch(source.Type) {
            case DV.TYPE_BYTE_GRAY:
                MaxGray=256;
                break;
            case DV.TYPE_SHORT_GRAY:
                MaxGray=65536;
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }
        int Seuil = DF.Counter(source, 0, ForbiddenValue)/nbGrayLevel;
        //Matrix
        if ((Lut==null)||(Lut.length != MaxGray)) Lut = new int[MaxGray];
        else Arrays.fill(Lut, 0);
        //Make LUT      
        int sum=0;
        int nb=1;
        for(int x=0; x<MaxGray; x++) {
            if (x != ForbiddenValue) {
                sum+=Values[x];
                Lut[x]=nb;
                if (sum>=Seuil) {
                    if (nb<nbGrayLevel) nb++;
                    sum=0;
                }
            } else Lut[x] = 0;
        }
        //Apply it
        switch(source.Type) {           
            case DV.TYPE_BYTE_GRAY:
                byte[] bbin = source.getDataBufferByte(0);
                byte[] bbout = result.getDataBufferByte(0);
                for(int x=0; x<bbin.length; x++) {
                    bbout[x]=(byte)Lut[bbin[x] & 0xFF];
                }  
                bbout = null;
                bbin = null;
                break;   
            case DV.TYPE_SHORT_GRAY:
                short[] sbin = source.getDataBufferShort(0);
                short[] sbout = result.getDataBufferShort(0);
                for(int x=0; x<sbin.length; x++) {
                    sbout[x]=(short)Lut[sbin[x] & 0xFFFF];
                }  
                sbout = null;
                sbin = null;
                break;              
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        Values = null;
    }

    @Override
    public int Bins() {
        return nbGrayLevel;
    }

    @Override
    public String ID() {
        // Class simple name plus the last level count, e.g. "HistogramGLR_8".
        return this.getClass().getSimpleName()+"_"+Bins();
    }
    
}
