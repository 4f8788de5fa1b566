/*
 * Turns a gray-level size-zone matrix, built by the parent class, into sixteen texture features
 * kept in the same order as the name table. Each Compute variant fills the matrix from a 2D image,
 * a pre-labeled image or a 3D volume, then ComputeFeatures evaluates every feature against the
 * matrix total. For sliding windows, PreCompute labels the whole image once and records each
 * label's pixel count and reduced color. Each FastCompute then marks the labels a window touches
 * and rebuilds the matrix from those whole-component records, so PreCompute must run first, and
 * the two share the sizes, colors and used arrays. Row n of the matrix holds reduced color n+1,
 * and column s holds size bin s.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.szm;

import characterization.PreComputable;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import measures.cclh.ConnectedComponentLabeling;

import processing.reducer.ColorReducer;

/** class to compute the features from an SZM.
*/
public class SZMfeatures extends SizeZoneMatrix implements PreComputable{
    /** features */
    private double Features[] = new double[16];
    /** sum */
    private double Sum = 0;
    
    /** features names */
    private String FeaturesNames[] = {"SZM_SZE","SZM_LZE","SZM_LGZE","SZM_HGZE","SZM_SZLGE","SZM_SZHGE","SZM_LZLGE","SZM_LZHGE","SZM_GLNU","SZM_SZNU","SZM_ZPC","SZM_BARYGL","SZM_BARYS","SZM_VARGL","SZM_VARS","SZM_ORIE"};
    
    /** sizes */
    private int sizes[];
    /** colors */
    private int colors[];
    /** used labels */
    private boolean used[];
    
    
    
    
    /**
     * Releases the parent's matrix, labeling and reducer first, then this class's tables; later
     * calls on this object find these fields null.
     */
    @Override
    public synchronized void Kill() {
        super.Kill();
        Features = null;
        FeaturesNames = null;
        colors = null;
        sizes = null;
        used = null;
    }

    
    
    
    public void Compute(BufferedImage image,BufferedImage mask, int nbGrayLevel, int nbSizes, ColorReducer reducer, int ForbiddenValue, boolean EightConnex){
        FillMatrix(image,mask, nbGrayLevel, nbSizes, reducer, ForbiddenValue, EightConnex);
        ComputeFeatures();
    }
    
    /** Uses the parameters already set on this object.
     */
    @Override
    public void Compute(BufferedImage image,BufferedImage mask,int ForbiddenValue, int nbCPU){
        // The ForbiddenValue argument replaces the stored one, while gray levels, size bin,
        // reducer and connexity come from earlier Parameters or Compute calls; nbCPU is not used
        // here.
        Compute(image, mask, nbGrayLevel, nbSizes, reducer, ForbiddenValue, EightConnex);
        ComputeFeatures();
    }
    
    /** Compute the features from a reduced image.
     * 
     * @param ImageReduced must be reduced before.
     */
    public void Compute(BufferedImage ImageReduced, ConnectedComponentLabeling Ccl){
        if(!ImageTools.isGrayLevel(ImageReduced)) throw new IllegalArgumentException("Only gray level images supported.");
        // Ccl must already hold the labels of ImageReduced, and nbGrayLevel and nbSizes must
        // already be set, since the matrix dimensions come from those fields.
        FillMatrix(ImageReduced, Ccl);
        ComputeFeatures();
    }
        
    /**
     * TwentySixConnex is stored in the EightConnex field, which selects 26-connexity for volumes.
     */
    public void Compute(DV dv, int nbGrayLevel, int BinSizes, ColorReducer reducer, int ForbiddenValue, boolean TwentySixConnex){
        FillMatrix(dv, nbGrayLevel, BinSizes, reducer, ForbiddenValue, TwentySixConnex);
        ComputeFeatures();
    }
    
    
    @Override
    public void Compute(DV dv,int nbCPU){
        // Reuses the stored settings, passing the stored connexity flag as the 3D neighbourhood
        // flag.
        Compute(dv, nbGrayLevel, nbSizes, reducer, ForbiddenValue, EightConnex);
        ComputeFeatures();
    }
    
    @Override
    public int ForbiddenValue(){
        return(ForbiddenValue);
    }
    
    
    @Override
    public void PreCompute(BufferedImage image, int nbCPU){
        // A negative nbCPU throws; beyond that check the count is not used here.
        if(nbCPU < 0) throw new Error("Parameters must be set before the call to this method.");
        
        int height = image.getHeight();
        int width = image.getWidth();
        
        BufferedImage reduced = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);
        ccl.Label(reduced, ForbiddenValue, EightConnex);
        int counter = ccl.ConnectedComponentsNumber();
        int labels[] = ccl.Labels1D();
        
        WritableRaster wrred = reduced.getRaster();
        
        // The per-label tables are indexed by label, with 0 for background, so they are
        // reallocated only when the label count changes and are otherwise just cleared.
        if((sizes == null) || (sizes.length != (counter+1))){
            colors = null;
            colors = new int[counter+1];
            
            sizes = null;
            sizes = new int[counter+1];
            
            used = null;
            used = new boolean[counter+1];
        }
        
        Arrays.fill(colors, 0);
        Arrays.fill(sizes, 0);
        Arrays.fill(used, false);

        // pos walks the image in row-major order to match the flat label array; only pixels with a
        // positive reduced value are counted, and each label's color is the value of its last such
        // pixel.
        int pos = 0;
        for(int y=0;y<height;y++){
            int x = 0;
            while(x<width){
                if(0 < wrred.getSample(x,y,0)){
                    sizes[labels[pos]]++;
                    colors[labels[pos]] = wrred.getSample(x,y,0);
                }
                x++;
                pos++;
            }
        }
        
        wrred = null;
        labels = null;
    }
    
    @Override
    public void FastCompute(int startx, int starty, int endx, int endy){
        // sizes stays null until PreCompute runs.
        if(sizes == null) throw new Error("Method PreCompute must be called before this one.");
        
        int width = ccl.Width();
        int labels[] = ccl.Labels1D();
        
        Arrays.fill(used, false);
        
        // Bounds are inclusive on both axes: a window from (2,3) to (4,3) marks the labels at flat
        // indices 3*width+2 through 3*width+4. Marked labels keep their full-image size, not only
        // the part inside the window.
        for(int y=starty;y<=endy;y++){
            int x = startx;
            int pos = y * width + x;
            while(x<=endx){
                used[labels[pos]] = true;
                x++;
                pos++;
            }
        }
        
        // Label 0 is the background and must not become a zone.
        used[0] = false;
        FillMatrix(sizes,colors,used);
        
        ComputeFeatures();
    }
    
    /** Compute the features with the current SZM.
     */
    private void ComputeFeatures(){
        
        // Every feature divides by Sum (ZPC divides it), so it must be set first; the last three
        // features take the barycenters computed just before them, so this order must hold.
        Sum = AF.Sum(matrix);
        
        Features[0] = SZE();
        Features[1] = LZE();
        Features[2] = LGZE();
        Features[3] = HGZE();
        Features[4] = SZLGE();
        Features[5] = SZHGE();
        Features[6] = LZLGE();
        Features[7] = LZHGE();
        Features[8] = GLNU();
        Features[9] = SZNU();
        Features[10] = ZPC();
        Features[11] = BARYGL();
        Features[12] = BARYS();
        Features[13] = VARGL(Features[11]);
        Features[14] = VARS(Features[12]);
        Features[15] = ORIE(Features[11],Features[12]);
    }
    

    public void ComputeFromStack(BufferedImage images[],BufferedImage masks[], int nbGrayLevel, int nbSizes, ColorReducer reducer, int ForbiddenValue, boolean EightConnex){
        // Each feature is averaged over the images that gave a non-NaN value for it: values 2, NaN
        // and 4 give (2+4)/(3-1) = 3. A feature that is NaN for every image, or an empty stack,
        // gives 0/0 = NaN. masks must be at least as long as images.
        int nbNanF1[] = new int[Features.length];
        double F1[] = new double[Features.length];
        
        for(int i=0;i<images.length;i++){
            Compute(images[i],masks[i], nbGrayLevel, nbSizes, reducer, ForbiddenValue, EightConnex);
            for(int j=0;j<F1.length;j++){
                if(Double.isNaN(Features[j])) nbNanF1[j]++;
                else F1[j] += Features[j];
            }
        }
        for(int j=0;j<F1.length;j++) Features[j] = F1[j] / (images.length - nbNanF1[j]);
        
        F1 = null;
        nbNanF1 = null;
    }
    
    
    /** small zone emphasis */
    private double SZE(){
        // Weights each zone by 1/(s+1)^2; with nbSizes 1, a zone of 3 pixels lands in column 3 and
        // counts 1/16. Skipping zero cells leaves the sum unchanged.
        double val = 0;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++)
                if(Double.compare(matrix[n][s], 0) != 0)
                    val += (matrix[n][s] / (s+1) / (s+1));
        
        return(val/Sum);
    }
    
    /** large zone emphasis */
    private double LZE(){
        // The inverse weighting: that same zone of 3 pixels counts 16.
        double val = 0;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++)
                if(Double.compare(matrix[n][s], 0) != 0)
                    val += (matrix[n][s] * (s+1) * (s+1));
        
        return(val/Sum);
    } 
    
    /** low grey-level zone emphasis*/
    private double LGZE(){
        // n+1 is the reduced color of row n, so a zone of color 2 weighs 1/4.
        double val = 0;
        
        for(int n=0;n<nbGrayLevel;n++){
            double n2 = (double)(n+1) * (n+1);
            for(int s=0;s<Width;s++)
                if(Double.compare(matrix[n][s], 0) != 0)
                    val += (matrix[n][s] / n2);
        }
        
        return(val/Sum);
    }
    
    /** high grey-level zone emphasis*/
    private double HGZE(){
        // Zero cells add nothing here, so no test is needed.
        double val = 0;
        
        for(int n=0;n<nbGrayLevel;n++){
            double n2 = (double)(n+1) * (n+1);
            for(int s=0;s<Width;s++)
                val += (matrix[n][s] * n2);
        }
        
        return(val/Sum);
    }
    
    /** small zone low grey-level emphasis */
    private double SZLGE(){
        double val = 0;
        
        for(int n=0;n<nbGrayLevel;n++){
            double n2 = (double)(n+1) * (n+1);
            for(int s=0;s<Width;s++)
                if(Double.compare(matrix[n][s], 0) != 0)
                    val += (matrix[n][s] / n2 / (s+1) / (s+1));
        }
        
        return(val/Sum);
    }
    
    /** small zone high grey-level emphasis */
    private double SZHGE(){
        double val = 0;
        double v;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++)
                if(Double.compare(matrix[n][s], 0) != 0){
                    // Squaring the ratio gives (n+1)^2/(s+1)^2: color 4 in column 1 weighs 4.
                    v = ((double)(n+1)) / ((double)(s+1));
                    val += (matrix[n][s] * v * v );
                }
        
        return(val/Sum);
    }
    
    
    /** large zone low grey-level emphasis*/
    private double LZLGE(){
        double val = 0;
        double v;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++)
                if(Double.compare(matrix[n][s], 0) != 0){
                    // Here the squared ratio is (s+1)^2/(n+1)^2, favouring large zones of dark
                    // colors.
                    v = ((double)(s+1)) / ((double)(n+1));
                    val += (matrix[n][s] * v * v );
                }
        
        return(val/Sum);
    }
    
    /** large zone high grey-level emphasis */
    private double LZHGE(){
        double val = 0;
        
        for(int n=0;n<nbGrayLevel;n++){
            double n2 = (double)(n+1) * (n+1);
            for(int s=0;s<Width;s++)
                if(Double.compare(matrix[n][s], 0) != 0)
                    val +=  (matrix[n][s] * n2 * (s+1) * (s+1) );
        }
        
        return(val/Sum);
    }
    
    
    /** grey-level non-uniformity */
    private double GLNU(){
        // Squares each row's zone total: rows holding 3 and 1 zones give (9+1)/4 = 2.5 when Sum is
        // 4.
        double val = 0;
        double v;
        
        for(int n=0;n<nbGrayLevel;n++){
            v = 0;
            for(int s=0;s<Width;s++)
                v += matrix[n][s];
            val += (v * v);
        }
        
        return(val/Sum);
    }
    
    
    /** size-zone non-uniformity */
    private double SZNU(){
        // The same computation over columns, squaring each size bin's zone total.
        double val = 0;
        double v;
        
        for(int s=0;s<Width;s++){
            v = 0;
            for(int n=0;n<nbGrayLevel;n++)
                v += matrix[n][s];
            val += (v * v);
        }
        
        return(val/Sum);
    }
    
    
    /** Zone percentage: the density between 0 and 1. */
    private double ZPC(){
        // Returns Sum over the bin-weighted zone count: 2 zones in column 0 and 1 in column 2 give
        // 3/(2+3) = 0.6.
        double val = 0;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++)
                val += ( (s+1) * matrix[n][s] );
        
        return(Sum/val);
    }
    
    
    /** gray-level barycenter */
    private double BARYGL(){
        // Mean color over all zones, using n+1 so colors start at 1.
        double mean = 0;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++)
                mean += ((n+1) * matrix[n][s]);
        
        return(mean/Sum);
    }
    
    
    /** size-zone barycenter */
    private double BARYS(){
        double mean = 0;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++)
                mean += ((s+1) * matrix[n][s]);
        
        return(mean/Sum);
    }
    
    /** gray-level variance */
    private double VARGL(double mean){
        // Returns the square root of the zone-weighted variance around the mean passed in, so the
        // result is in color units; the mean must be BARYGL's result.
        double val = 0;
        double v;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++){
                v = (n+1) - mean;
                val += ( matrix[n][s]*v*v );
            }
        
        return(Math.sqrt(val/Sum));
    }
 
    
    /** size-zone variance */
    private double VARS(double mean){
        // Same as VARGL along the size axis; the mean must be BARYS's result.
        double val = 0;
        double v;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++){
                v = (s+1) - mean;
                val += ( matrix[n][s]*v*v );
            }
        
        return(Math.sqrt(val/Sum));
    }
            
    
    /** orientation index */
    private double ORIE(double bgl, double bs){
        double m11 = 0;
        double m02 = 0;
        double m20 = 0;
        double m;
        
        for(int n=0;n<nbGrayLevel;n++)
            for(int s=0;s<Width;s++){
                m = matrix[n][s];
                if(Double.compare(m, 0) != 0){
                    m11 += (double)(n+1) * (s+1) * m;
                    m02 += (double)(n+1) * (n+1) * m;
                    m20 += (double)(s+1) * (s+1) * m;
                }
            }
        
        // Each term is a central second moment: the weighted mean of the product minus the product
        // of the means.
        double varianceS = m20 / Sum - bs*bs;
        double covariance = m11 / Sum - bgl*bs;
        double varianceGl = m02 / Sum - bgl*bgl;
        
        // atan keeps the result within [-π/4, π/4]; equal variances make the divisor zero, so a
        // nonzero covariance yields ±π/4 and a zero one gives 0/0 = NaN.
        double val = Math.atan(2.*covariance/(varianceS - varianceGl)) / 2.;
        
        // for example with an image entirely one color.
        if(Double.isNaN(val)) return(0);
        else return(val);
    }
    

    @Override
    public double[] Features(){
        // Returns the internal array, which the next computation overwrites in place.
        return(Features);
    }
    
    @Override
    public double Feature(int i){
        return(Features[i]);
    }
    
    @Override
    public String[] FeaturesNames(){
        // reducer must be set by Parameters or a Compute call; each name gets the reducer's ID
        // appended after an underscore.
        String glrid = reducer.ID();
        
        String names[] = new String[FeaturesNames.length];
        for(int i=0;i<FeaturesNames.length;i++) names[i] = FeaturesNames[i]+"_"+glrid;
        
        glrid = null;
        
        return names;
    }
}
