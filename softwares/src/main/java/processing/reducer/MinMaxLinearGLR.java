/*
 * Stretches the source's gray values with DynamicExpansion into the full 8- or 16-bit range,
 * writing into result, then quantizes result in place with an internal LinearGLR. The excluded
 * value is carried through the same linear map A·v + B read from the expansion, so it is compared
 * against stretched values. Bins and ID report the level count held by the inner LinearGLR.
 */
package processing.reducer;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;

import processing.filters.DynamicExpansion;

public class MinMaxLinearGLR implements ColorReducer {
    
    //Private
    private DynamicExpansion dynexp = new DynamicExpansion();
    /**
     * Holds the level count of the last call; Bins delegates to it.
     */
    private LinearGLR glr = new LinearGLR();
    
    @Override
    public BufferedImage Reduce(BufferedImage source, int nbGrayLevel, int ForbiddenValue) {
        BufferedImage result = ImageNew.Same(source);
        Reduce(source, result, nbGrayLevel, ForbiddenValue);
        return result;
    }

    @Override
    public void Reduce(BufferedImage source, BufferedImage result, int nbGrayLevel, int ForbiddenValue) {
        if(!ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images have different type or dimensions.");
        }
        switch(source.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                // The expansion has to run before A() and B() are read below, which describe the
                // map it applied.
                dynexp.Filter(source, 0, 255, result, 1);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                dynexp.Filter(source, 0, 65535, result, 1);
                break;
            default:
                throw new IllegalArgumentException("Images type not supported.");
        }
        // A negative value means nothing to exclude and passes on unchanged; otherwise e.g. A = 2,
        // B = -20 move 10 to 0, with the int cast truncating.
        if (0 <= ForbiddenValue) ForbiddenValue = (int)(dynexp.A() * ForbiddenValue + dynexp.B());
        // Result is both input and output; LinearGLR reads each sample before writing its own
        // slot.
        glr.Reduce(result, result, nbGrayLevel, ForbiddenValue);
    }

    @Override
    public DV Reduce(DV source, int targetColors, int ForbiddenValue) {
        DV result = DvNew.Same(source);
        Reduce(source, result, targetColors, ForbiddenValue);
        return result;
    }

    @Override
    public void Reduce(DV source, DV result, int targetColors, int ForbiddenValue) {
        if(!DvTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images have different type or dimensions.");
        }
        if (source.Channel != 1) {
            throw new IllegalArgumentException("Only 1 channel required");
        }
        switch(source.Type) {
            case DV.TYPE_BYTE_GRAY:
                dynexp.Filter(source, result, 0, 0, 255, 1);
                break;
            case DV.TYPE_SHORT_GRAY:
                dynexp.Filter(source, result, 0, 0, 65535, 1);
                break;
            default:
                throw new IllegalArgumentException("Images type not supported.");
        }
        // Same remapping of the excluded value as in the image path, taken from the DV expansion
        // just run.
        if (0 <= ForbiddenValue) ForbiddenValue = (int)(dynexp.A() * ForbiddenValue + dynexp.B());
        glr.Reduce(result, result, targetColors, ForbiddenValue);
    }

    @Override
    public int Bins() {
        return glr.Bins();
    }

    @Override
    public String ID() {
        // Class simple name plus the inner LinearGLR's level count, e.g. "MinMaxLinearGLR_16".
        return this.getClass().getSimpleName()+"_"+Bins();
    }
}
