/*
 * Builds a multi-resolution gray-level size-zone matrix and derives sixteen texture features from
 * it. For an 8- or 16-bit gray image, the shared SizeZoneMatrix helper is filled once for each
 * quantization of 2, 4, 8, ... levels up to the full level count. Each pass is spread back onto a
 * full-resolution matrix and weighted by that pass's coefficient. ComputeFeatures then turns the
 * accumulated matrix and its total Sum into the Features array, in the order of FeaturesNames.
 * Parameters stores the settings used by the interface Compute overloads, and ComputeFromStack
 * averages the features over several images.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.szm;

import arrays.ArrayOperations;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import processing.reducer.ColorReducer;

/**
 * Every Compute overwrites matrix, Width, Sum and Features, which all feature methods read, and
 * only Kill is synchronized.
 */
public class MultiSZM implements ComputableFeatures
{
    /**
     * One helper is refilled on every pass, and its matrix is read right after each FillMatrix
     * call.
     */
    private SizeZoneMatrix glszm = new SizeZoneMatrix();   
    /**
     * Set by Compute to 256 or 65536; it is both the row count of matrix and the last quantization
     * tried.
     */
    private int GrayLevelMax=-1;
    private int nbSizes=-1;
    /**
     * Column count of matrix, which the feature loops iterate over; Widen raises it when a pass
     * returns more sizes.
     */
    private int Width=-1;    
    /**
     * Rows are full-resolution gray levels and columns are zone size indices; each cell is the
     * weighted sum over all passes.
     */
    private double[][] matrix=null;
    /**
     * One weight per pass: index 0 weights the 2-level pass, index 1 the 4-level pass, and so on.
     */
    private double[] Coefficients=null;
    
    private double[] Features = new double[16];
    /**
     * Total of all cells of matrix, recomputed by ComputeFeatures and used as the denominator of
     * most features.
     */
    private double Sum=0;
    
    // Dictionnary
    private String[] FeaturesNames=new String[]{"MultiSZM_SZE","MultiSZM_LZE",
        "MultiSZM_LGZE","MultiSZM_HGZE","MultiSZM_SZLGE",
        "MultiSZM_SZHGE","MultiSZM_LZLGE","MultiSZM_LZHGE",
        "MultiSZM_GLNU","MultiSZM_SZNU","MultiSZM_ZPC",
        "MultiSZM_BARYGL","MultiSZM_BARYS",
        "MultiSZM_VARGL","MultiSZM_VARS","MultiSZM_ORIE"};

    /**
     * Used by the interface Compute overloads until Parameters replaces them.
     */
    private ColorReducer reducer=null;
    private int ForbiddenValue=-1;
    private boolean EightConnex=true;
    
    /**
     * Releases the arrays and the helper; Features becomes null, so later computations on this
     * instance fail.
     */
    @Override
    public synchronized void Kill()
    {
        glszm.Kill();
        matrix=null;
        Coefficients=null;
        Features=null;
        FeaturesNames=null;
        reducer=null;
    }
    
    public void Compute(BufferedImage image, BufferedImage mask, int nbSizes,
            ColorReducer reducer, int ForbiddenValue, boolean EightConnex) 
    {
        int nb,n;
        double[][] m;
        
        switch(image.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY : GrayLevelMax=256;
                // Any coefficient array whose length is not 8, including one set by the caller, is
                // replaced by default Gaussian weights. A caller-set array survives only if it
                // holds exactly one weight per pass.
                if(Coefficients==null || Coefficients.length!=8) AllocCoefficients(8);
                nb=Coefficients.length;
                if(nb!=8) throw new Error("Wrong number of coefficients "
                        + "(8 waited for BYTE_GRAY images): "+nb);
            break;
            case BufferedImage.TYPE_USHORT_GRAY : GrayLevelMax=65536;
                if(Coefficients==null || Coefficients.length!=16) AllocCoefficients(16);
                nb=Coefficients.length;
                if(nb!=16) throw new Error("Wrong number of coefficients "
                        +"(16 waited for USHORT_GRAY images): "+nb);
            break;
            default :
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        
        matrix=null;
        this.nbSizes=nbSizes;
        
        // n doubles on each pass while nb counts passes, so 256 levels give 8 passes (2 to 256)
        // and 65536 give 16 passes.
        n=2;
        nb=0;
        while(n<=GrayLevelMax)
        {
            glszm.FillMatrix(image, mask, n, nbSizes, reducer, ForbiddenValue, EightConnex);
            m=glszm.matrix;

            if(matrix==null)
            {
                // The output width is taken from the first pass. A later pass that returns a
                // wider matrix widens it below.
                Width=m[0].length;
                matrix=new double[GrayLevelMax][Width];
                ArrayOperations.Fill(matrix,0D);
            }

            // Widen the accumulated matrix when a level yields more sizes
            Widen(m[0].length);

            // Both values are powers of two, so the division is exact. With 256 levels and n=4,
            // step is 64, and reduced level 2 adds into rows 128 to 191.
            int step = GrayLevelMax/n;
            // Spread each of the n reduced levels over step rows of the full matrix
            for(int x=0;x<m[0].length;x++)
            {
                for(int y=0;y<n;y++){
                    for(int i=0;i<step;i++)
                    {
                        // For each pass, the rows step*y+i cover 0..GrayLevelMax-1 exactly once,
                        // so every full-resolution row gets each pass's contribution. This needs
                        // the helper matrix to have at least n rows.
                        matrix[step*y+i][x] += Coefficients[nb]*m[y][x];
                    }
                }
            }
            m=null;
            n<<=1;
            nb++;
        }
        
        ComputeFeatures();
    }
    
    /**
     * nbCPU is not used; size count, reducer and connectivity come from the fields set by
     * Parameters.
     */
    @Override
    public void Compute(BufferedImage image, BufferedImage mask,
            int ForbiddenValue, int nbCPU)
    {
        Compute(image, mask, nbSizes, reducer, ForbiddenValue, EightConnex);
    }
    
    /**
     * The Features array is reused: each image overwrites it, and its finite values are added into
     * F1 before the next image.
     */
    public void ComputeFromStack(BufferedImage[] images, BufferedImage[] masks, int nbSizes,
            ColorReducer reducer, int ForbiddenValue, boolean EightConnex) 
    {
        int[] nbNanF1=new int[Features.length];
        double[] F1=new double[Features.length];
        
        // images and masks are read at the same index, so masks needs at least as many entries as
        // images; null masks means no mask for any image.
        for(int i=0; i<images.length; i++)
        {
            Compute(images[i], masks == null ? null : masks[i], nbSizes, reducer, ForbiddenValue, EightConnex);                    
            
            for(int j=0;j<F1.length;j++)
            {
                if(Double.isNaN(Features[j]))
                {
                    nbNanF1[j]++;
                }
                else
                {
                    F1[j]+=Features[j];
                }
            }
        }
        
        for(int j=0;j<F1.length;j++)
        {
            // Each feature is averaged only over images where it was not NaN. With 3 images and
            // one NaN, the sum of two values is divided by 2. A feature that is NaN for every
            // image, or an empty images array, gives 0/0 = NaN.
            Features[j]=F1[j]/(images.length-nbNanF1[j]);
        }        
        
        F1=null;
        nbNanF1=null;
    }
    
    /**
     * Same multi-pass accumulation as the BufferedImage version, but without a mask.
     * DV.TYPE_SHORT_GRAY is treated as 65536 levels.
     */
    public void Compute(DV dvImage, int nbSizes, ColorReducer reducer, int ForbiddenValue, 
            boolean EightConnex)
    {
        int nb,n;
        double[][] m=null;
        
        switch(dvImage.Type)
        {
            case DV.TYPE_BYTE_GRAY : GrayLevelMax=256;
                if(Coefficients==null || Coefficients.length!=8) AllocCoefficients(8);
                nb=Coefficients.length;
                if(nb!=8) throw new Error("Wrong number of coefficients "
                        + "(8 waited for BYTE_GRAY images): "+nb);
            break;
            case DV.TYPE_SHORT_GRAY : GrayLevelMax=65536;
                if(Coefficients==null || Coefficients.length!=16) AllocCoefficients(16);
                nb=Coefficients.length;
                if(nb!=16) throw new Error("Wrong number of coefficients "
                        +"(16 waited for USHORT_GRAY images): "+nb);
            break;
            default :
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        
        matrix=null;
        this.nbSizes=nbSizes;
        
        n=2;
        nb=0;
        while(n<=GrayLevelMax)
        {
            glszm.FillMatrix(dvImage, n, nbSizes, reducer, ForbiddenValue, EightConnex);

            m=glszm.matrix;

            if(matrix==null)
            {
                Width=m[0].length;
                matrix=new double[GrayLevelMax][Width];
                ArrayOperations.Fill(matrix, 0D);
            }
            
            // Widen the accumulated matrix when a level yields more sizes
            Widen(m[0].length);
            
            int step = GrayLevelMax/n;
            // Spread each of the n reduced levels over step rows of the full matrix
            for(int x=0;x<m[0].length;x++)
            {
                for(int y=0;y<n;y++){
                    for(int i=0;i<step;i++)
                    {
                        matrix[step*y+i][x] += Coefficients[nb]*m[y][x];
                    }
                }
            }
            
            m=null;
            n<<=1;
            nb++;
        }
        
        ComputeFeatures();
    }
    
    /**
     * Uses every stored setting, including the ForbiddenValue field; nbCPU is not used.
     */
    @Override
    public void Compute(DV dv, int nbCPU)
    {
        Compute(dv, nbSizes, reducer, ForbiddenValue, EightConnex);
    }
    
    @Override
    public int ForbiddenValue(){
        return ForbiddenValue;
    }
    
    /**
     * Columns added by the reallocation start at 0 by Java array initialization, and Width is
     * updated so the feature loops see them. If Width is 5 and a pass returns 7 columns, columns 5
     * and 6 start empty and then receive that pass.
     */
    private void Widen(int width)
    {
        // The accumulated matrix is widened to width columns, keeping the columns already summed.
        if(width<=matrix[0].length) return;
        double [][] mat=matrix;
        Width=width;
        matrix=new double[GrayLevelMax][Width];
        for(int i=0;i<matrix.length;i++)
        {
            System.arraycopy(mat[i], 0, matrix[i], 0, mat[i].length);
        }
    }
    
    private void AllocCoefficients(int size)
    {
        AllocCoefficients(size, 2, 0);
    }
    
    /**
     * Fills Coefficients with Gaussian weights centred at (size-1)/2 plus the shift, then
     * normalizes them so they sum to 1.
     */
    private void AllocCoefficients(int size, double sigma, double decalage)
    {
        double d2, middle=((size-1)/2.)+decalage, val;
        int x;
        
        if(Coefficients==null || Coefficients.length!=size)
        {
            Coefficients=null;
            Coefficients=new double[size];
        }
        
        double sum=0;
        
        for(x=0;x<size;x++)
        {
            // For size 8 and sigma 2, the centre is 3.5 and d2=(3.5-x)^2/8. The raw weights are
            // about 0.216, 0.458, 0.755 and 0.969 for x=0..3, mirrored for x=4..7. Their sum is
            // about 4.80, so the middle passes get about 0.20 each and the outer passes about
            // 0.045.
            d2=(Math.pow((middle-x),2))/(2*Math.pow(sigma,2));
            val=Math.exp(-d2);
            
            Coefficients[x]=val;
            sum+=val;
        }
        
        for(x=0;x<size;x++)
            Coefficients[x]/=sum;
    }
    
    /**
     * Coefficients used to compute the multi zone matrix. 
     * Coefficients must be as many as requested gray levels.
     * @param weights 
     */
    public void AllocCoefficients(double[] weights)
    {
        // The caller's array is copied, so later changes to it do not affect the weights.
        Coefficients=Arrays.copyOf(weights, weights.length);
    }
    
    /**
     * Paramètres éventuels pour construire les features.
     * parameters[0] est le nombre de tailles
     * parameters[1] est le réducteur
     * parameters[2] est la valeur interdite
     * parameters[3] est EightConnex
     * @param parameters
     */
    @Override
    public void Parameters(Object...parameters)
    {
        // Each entry is cast and unboxed, so a wrong type throws ClassCastException and a null int
        // or boolean throws NullPointerException.
        if(parameters.length!=4) 
            throw new IllegalArgumentException("4 parameters required.");
        this.nbSizes=(int)parameters[0];
        this.reducer=(ColorReducer)parameters[1];
        this.ForbiddenValue=(int)parameters[2];
        this.EightConnex=(boolean)parameters[3];
    }
    
    private void ComputeFeatures()
    {
        int x,y;
        
        // If every cell is 0, Sum is 0 and the ratio features become NaN (0/0), which
        // ComputeFromStack then leaves out of its averages.
        Sum=0;
        for(y=0;y<GrayLevelMax;y++)
        {
            for(x=0;x<Width;x++)
            {
                Sum+=matrix[y][x];
            }
        }
        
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
        Features[15] = ORIE(Features[11], Features[12]);
    }
    
    // Small Zone Emphasis
    private double SZE()
    {
        double val=0;
        
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                // Size index s is used as s+1 so that column 0 counts as size 1 and never divides
                // by zero. Skipping zero cells leaves the result unchanged.
                if(Double.compare(matrix[n][s],0)!=0)
                    val+=matrix[n][s]/(s+1)/(s+1);
            }
        }
        
        return val/Sum;
    }
    
    // Large Zone Emphasis
    private double LZE()
    {
        double val=0;
        
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                if(Double.compare(matrix[n][s],0)!=0)
                    val+=matrix[n][s]*(s+1)*(s+1);
            }
        }
        
        return val/Sum;
    }
    
    // Low Grey Level Zone Emphasis
    private double LGZE()
    {
        double val=0;
        
        double n2;
        for(int n=0;n<GrayLevelMax;n++)
        {
            n2=(double)(n+1)*(n+1);
            
            for(int s=0;s<Width;s++)
            {
                if(Double.compare(matrix[n][s],0)!=0)
                    val+=matrix[n][s]/n2;
            }
        }
        
        return val/Sum;
    }
    
    // High Grey Level Zone Emphasis
    private double HGZE()
    {
        double val=0;
        
        double n2;
        for(int n=0;n<GrayLevelMax;n++)
        {
            n2=(double)(n+1)*(n+1);
            for(int s=0;s<Width;s++)
            {
                // Level index n is 1-based here too, so row 0 has weight 1 and row 255 has weight
                // 65536.
                val+=matrix[n][s]*n2;
            }
        }
        
        return val/Sum;
    }
    
    // Small Zone Low Grey Emphasis
    private double SZLGE()
    {
        double val=0;
        
        double n2;
        for(int n=0;n<GrayLevelMax;n++)
        {
            n2=(double)(n+1)*(n+1);
            for(int s=0;s<Width;s++)
            {
                if(Double.compare(matrix[n][s],0)==0) continue;
                    val+=matrix[n][s]/n2/(s+1)/(s+1);
            }
        }
        
        return val/Sum;
    }
    
    // Small Zone High Grey Emphasis
    private double SZHGE()
    {
        double val=0;
        
        double v;
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                if(Double.compare(matrix[n][s],0)==0)
                    continue;
                // (n+1)/(s+1) is squared, which is the same as (n+1)^2/(s+1)^2 and needs only one
                // division.
                v=(double)(n+1)/(s+1);
                val+=matrix[n][s]*v*v;
            }
        }
        
        return val/Sum;
    }
    
    // Large Zone Low Grey Emphasis
    private double LZLGE()
    {
        double val=0;
        
        double v;
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                if(Double.compare(matrix[n][s],0)==0) continue;
                // Uses (s+1)^2/(n+1)^2: large zones at low levels score highest.
                v=(double)(s+1)/(n+1);
                val+=matrix[n][s]*v*v;
            }
        }        
        return val/Sum;
    }
    
    // Large Zone High Grey Emphasis
    private double LZHGE()
    {
        double val=0;
        
        double n2;
        for(int n=0;n<GrayLevelMax;n++)
        {
            n2=(double)(n+1)*(n+1);
            for(int s=0;s<Width;s++)
            {
                if(Double.compare(matrix[n][s],0)==0) continue;
                val+=matrix[n][s]*n2*(s+1)*(s+1);
            }
        }
        
        return val/Sum;
    }
    
    // Grey Level Non-Uniformity
    private double GLNU()
    {
        double val=0,v;
        
        for(int n=0;n<GrayLevelMax;n++)
        {
            v=0;
            for(int s=0;s<Width;s++)
            {
                v+=matrix[n][s];
            }
            // Each row total is squared, so the sum grows when the weight is concentrated in few
            // gray levels.
            val+=v*v;
        }
        
        return val/Sum;
    }
    
    // Size Non-Uniformity
    private double SZNU()
    {
        double val=0,v;
        
        for(int s=0;s<Width;s++)
        {
            v=0;
            for(int n=0;n<GrayLevelMax;n++)
            {
                v+=matrix[n][s];
            }
            // Same as GLNU but over column totals, so it measures concentration in few zone sizes.
            val+=v*v;
        }
        
        return val/Sum;
    }
    
    // Zone Percentage
    private double ZPC()
    {
        double val=0;
        
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                val+=(s+1)*matrix[n][s];
            }
        }
        
        // Inverted relative to the other ratios: total weight divided by the size-weighted total,
        // so larger zones lower the value.
        return Sum/val;
    }
    
    // Gray Level Mean
    private double BARYGL()
    {
        double mean=0;

        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                // Weighted mean of the 1-based level index; VARGL and ORIE use it as their centre.
                mean+=(n+1)*matrix[n][s];
            }
        }

        return mean/Sum;
    }    
    
    // Zone Size Mean
    private double BARYS()
    {
        double mean=0;

        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                mean+=(s+1)*matrix[n][s];
            }
        }

        return mean/Sum;
    }
    
    // Gray Level Variance
    private double VARGL(double mean)
    {
        double val=0,v;
        
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                // The squared deviation of the level index is weighted by the cell, and the root
                // of the result is returned.
                v = (n+1)-mean;
                val += matrix[n][s]*v*v;
            }
        }

        // Returns the square root of the weighted variance, i.e. a standard deviation in level
        // units.
        return Math.sqrt(val/Sum);
    }    
    
    // Zone Size Variance
    private double VARS(double mean)
    {
        double val=0,v;
        
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                v = (s+1)-mean;
                val += matrix[n][s]*v*v;
            }
        }

        // Square root of the weighted variance of the 1-based size index around BARYS.
        return Math.sqrt(val/Sum);
    }
    
    // Orientation from second order moments
    private double ORIE(double bgl, double bs)
    {
        double m,a,b,c,m11=0,m02=0,m20=0;
        
        for(int n=0;n<GrayLevelMax;n++)
        {
            for(int s=0;s<Width;s++)
            {
                m = matrix[n][s];
                
                if(Double.compare(m,0)==0) continue;
                
                m11 +=(double)(n+1)*(s+1)*m;
                m02 +=(double)(n+1)*(n+1)*m;
                m20 +=(double)(s+1)*(s+1)*m;
            }
        }    
        
        // a, c and b are the central second moments in size, in level, and their covariance, found
        // as raw moment over Sum minus the product of means.
        a=m20/Sum-bs*bs;
        b=m11/Sum-bgl*bs;
        c=m02/Sum-bgl*bgl;
        
        // The result lies within ±π/4. When a equals c, the division gives ±infinity and the angle
        // is ±π/4, or NaN when b is also 0.
        return Math.atan(2*b/(a-c))/2;
    }
    
    @Override
    public double[] Features() 
    {
        return Features;
    }
    
    @Override
    public double Feature(int i)
    {
        return Features[i];
    }
    
    @Override
    public String[] FeaturesNames()
    {
        // Reads the reducer field set by Parameters, not the reducer passed to the six-argument
        // Compute, so that field must be non-null here.
        String glr=reducer.getClass().getSimpleName();
        String[] names=new String[FeaturesNames.length];
        
        for(int i=0; i < FeaturesNames.length; i++)
            names[i]=FeaturesNames[i]+"_"+glr;
        
        glr=null;
        
        return names;
    }

    public void Coefficients(double[] Coefficients) {
        this.Coefficients = Arrays.copyOf(Coefficients, Coefficients.length);
    }

    public double[] Coefficients() {
        // Returns the internal array itself, so changes made by the caller affect later Compute
        // calls.
        return Coefficients;
    }

}
