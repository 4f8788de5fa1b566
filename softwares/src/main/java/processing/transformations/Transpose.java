/*
 * Transposes an image by swapping rows and columns. The one-argument Filter allocates a result
 * with width and height exchanged, keeping the source type or custom colour model. The
 * two-argument Filter then copies every band of every pixel from x,y to y,x.
 */
package processing.transformations;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import processing.filters.SignalFilter;

public class Transpose implements SignalFilter{

    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result=source.getType()==BufferedImage.TYPE_CUSTOM
                ? new BufferedImage(source.getColorModel(), source.getRaster().createCompatibleWritableRaster(source.getHeight(), source.getWidth()), source.isAlphaPremultiplied(), null)
                : new BufferedImage(source.getHeight(), source.getWidth(), source.getType());
        Filter(source, result, nbCPU);
        return result;
    }

    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
        // The result must already have swapped dimensions: a 4 by 3 source needs a 3 by 4 result.
        if(Original.getWidth()!=Result.getHeight() || Original.getHeight()!=Result.getWidth()) throw new IllegalArgumentException("Incompatible dimensions");
        
        int width=Original.getWidth();
        int height=Original.getHeight();
        // The band count comes from the source, so the result needs at least as many bands.
        int channel=Original.getRaster().getNumBands();

        WritableRaster wr=Original.getRaster(), wrres=Result.getRaster();

        for(int y=0;y<height;y++)
            for(int x=0;x<width;x++)
                for(int c=0;c<channel;c++)
                    wrres.setSample(y, x, c, wr.getSample(x, y, c));
        wrres=null;wr=null;
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Parameters(Object... parameters) {}

    public List<Object> Parameters() {
        return null;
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

    public SignalFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
