package processing.reducer;

import dv.DV;

import java.awt.image.BufferedImage;

/**
 * Reduces gray levels to a small set of labels; implementations write labels 1 to targetColors and
 * keep 0 for pixels equal to ForbiddenValue.
 */
public interface ColorReducer {
    
    /**
     * Select targetColors to describe nearby colors.
     * @param source GL image
     * @param targetColors Number of gray level
     * @param ForbiddenValue Label (-1 if no value to mask)
     * @return reduced image
     */
    public BufferedImage Reduce(BufferedImage source, int targetColors, int ForbiddenValue);
    public void Reduce(BufferedImage source, BufferedImage result, int targetColors, int ForbiddenValue);
    
    public DV Reduce(DV source, int targetColors, int ForbiddenValue);
    public void Reduce(DV source, DV result, int targetColors, int ForbiddenValue);
    
    /**
     * Level count from the last Reduce call, -1 before any call.
     */
    public int Bins();
    public String ID();
    
}
