/*
 * Holds skin images for the named color spaces, one per public field, plus a work image. All start
 * null until assigned. Extract, AdaptativeSkinColor and Enhance each take a BufferedImage source.
 */
package characterization.textures.skin;

import java.awt.image.BufferedImage;

public class SkinDetection {
    
    int coucou;
    /**
     * Each result image stays null until set, so callers must check for null before reading it.
     */
    public BufferedImage skinHSV = null;
    public BufferedImage skinHLS = null;
    public BufferedImage skinCbCr601 = null;
    public BufferedImage skinCbCr709 = null;
    public BufferedImage skin8CbCr601 = null;
    public BufferedImage skin8CbCr709 = null;
    public BufferedImage skinHSVadapt = null;
    
    public BufferedImage work = null;
    
    public void Extract(BufferedImage source, boolean EnhanceLightning){
    }
    
    private void AdaptativeSkinColor(BufferedImage source, BufferedImage hsv){
    }
    
    private BufferedImage Enhance(BufferedImage source){
        return null;
    }
    
}
