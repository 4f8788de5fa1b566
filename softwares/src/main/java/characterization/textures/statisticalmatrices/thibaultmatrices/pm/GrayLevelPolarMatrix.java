package characterization.textures.statisticalmatrices.thibaultmatrices.pm;

import arrays.ArrayOperations;

import dataMining.pca.PCA;

import images.ImageComparator;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import mathematics.Geometry2D;
import mathematics.Maths;

import measures.BasicMeasures;

import morphology.levelings.Leveling;

import processing.filters.Gaussian;
import processing.reducer.ColorReducer;

/**
 * <b>Description:</b>  classe pour le remplissage <br>
 * du matrice de cooccurence polaire des niveaux de gris
 * <span color='red'>/!\ Matrice calculée sur une image en niveau de gris, l'index de chaque ligne est la coordonée polaire thêta.<span><br>
 */

public class GrayLevelPolarMatrix
{
    /** nombre de niveaux de gris */
    protected int nbGrayLevel = -1;
    /** diviseur de la distance au centre (rho) */
    protected int nbDistance = -1;
    /** nombre de colones (le rho - distance au centre) */
    protected int width  = -1;
    /** nombre de lignes (le thêta - angle) */
    protected int height = -1;
    /** matrice polaire de cooccurence polaire des niveaux de gris */
    protected double[][] matrix = null;
    /** coordonées barycentriques de la forme (Y pointe vers le bas) */
    protected BasicMeasures bbcps = new  BasicMeasures();
    /** ACP sur la forme */
    protected PCA pca = new PCA();
    /** Gaussienne utilisée pour filtrer l'image en niveau de gris avant le nivellement */
    private final Gaussian gauss = new Gaussian(1,1.0,2);
    /** définit la méthode utilisée pour réduire le nombre de classes */
    protected ColorReducer reducer = null;
    /** nivellement appliqué avant la réduction (null si non utilisé) */
    protected Leveling leveling = null;
    /** valeur du pixel qui empeche de remplir la matrice */
    protected int ForbiddenValue = -1;
    /** flag qui indique si on ajoute 1 ou la valeur du niveau de gris à la matrice */
    protected boolean weighted = true;
    /** nombre de cpu du calculateur */
    protected int nbCPU = -1;

    
    /**
     * Populate the matrix from the image, after computing the barycentric coordinates
     * and extracting the orientation by an ACP.
     * @param image image which features are to be computed (must be gray levels).
     * @param mask image of mask for stats on ROI.<p>
     *             This image must be a BooleanImage, the value true defines pixels in the ROI.
     * @param nbGrayLevel number of gray levels, must be a power of two.
     * @param nbDistance number of lines (for rho).
     * @param weighted indicate if we add 1 or the gray level in the matrix.
     * @param reducer reducer used.
     * @param leveling leveling used (null if no leveling).
     * @param ForbiddenValue value of pixel in image that forbide to populate the matrix for.
     * @param nbCPU number of tasks.
     */
    public void FillMatrix(
            BufferedImage image,
            BufferedImage mask,
            int nbGrayLevel,
            int nbDistance,
            boolean weighted,
            ColorReducer reducer,
            Leveling leveling,
            int ForbiddenValue,
            int nbCPU)
    {
        // Verification des variables
        if (nbGrayLevel<2) throw new IllegalArgumentException("Bad number of gray level: "+nbGrayLevel+", wish [2...2^N[");
        // The count is stored before the power-of-two check, so it stays changed even when that
        // check throws.
        this.nbGrayLevel = nbGrayLevel;
        if (!Maths.isPowerOf(nbGrayLevel, 2)) throw new IllegalArgumentException("Number of gray level must be a power of 2: "+nbGrayLevel);
        if (!ImageTools.isGrayLevel(image)) throw new IllegalArgumentException("Only gray level images supported.");
        height  = image.getHeight();
        width   = image.getWidth();

        // reduce the number of level
        BufferedImage Reduced = null;
        // The leveling filter receives both the image and its Gaussian-smoothed copy; the reducer
        // is required even when no leveling is used.
        if (leveling==null) Reduced = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);
        else Reduced = reducer.Reduce(leveling.Filter(image, nbCPU, gauss.Filter(image, nbCPU)), nbGrayLevel, ForbiddenValue);

        // Remove pixels out of mask
        if(mask!=null)
        ImageComparator.Compare(mask,"!=",0,Reduced, 0,Reduced);

        // compute the baricentric coordinate
        bbcps.Compute(image, false);
        final double bx = bbcps.Centroid.X;
        final double by = bbcps.Centroid.Y;

        // compute the orientation
        pca.Compute(image, bbcps.Centroid);
        // The first eigenvector gives the reference angle, in degrees shifted into [0,360), so
        // theta is measured from the main axis of the shape.
        double origin = Geometry2D.AngleFromVector(pca.getEigenVectors()[0],true);
        if (origin<0) origin+=360;

        // access the image contents
        WritableRaster wr = image.getRaster();
        WritableRaster wrred = Reduced.getRaster();
        final WritableRaster wrmask = mask==null?null:mask.getRaster();

        // find the number of distance
        int max=0;
        for (int y=0; y<height; y++)
        for (int x=0; x<width;  x++)
        if (wr.getSample(x,y,0)!=ForbiddenValue)
        {   double rho = Math.sqrt(Math.pow(x-bx,2)+Math.pow(y-by,2))/nbDistance+0.5;
            if (rho>=max)
            max = (int)rho+1;
        }
        
        // populate the matrix
        if (matrix==null || matrix[0].length!=max) 
        {   matrix=null;
            // The matrix is reallocated only when the column count changes; otherwise it is zeroed
            // in place, so getMatrix callers may see the same array.
            matrix= new double[360][max];
        }
        else ArrayOperations.Fill(matrix,0.0);
        for (int y=0; y<height; y++)
        for (int x=0; x<width;  x++)
        if (wr.getSample(x,y,0)!=ForbiddenValue && (wrmask==null || wrmask.getSample(x,y,0)!=0))
        {   // compute angle and distance
            final double rho = Math.sqrt(Math.pow(x-bx,2)+Math.pow(y-by,2))/nbDistance;
            double theta = Math.toDegrees(Math.atan2(y-by , x-bx));
            // After both wraps theta is in [0,360); rounding 359.5 or above would give row 360, so
            // it is folded back to 0.
            if (theta<0) theta+=360;
            theta-=origin;
            if (theta<0) theta+=360;
            if ((int)(theta+0.5)==360) theta=0;

            // increase matrix
            final int w = weighted?wrred.getSample(x,y,0):1;
            matrix[(int)(theta+0.5)][(int)(rho+0.5)] += w;
        }

        // normalise size of the matrix
        height = matrix.length;
        width = matrix[0].length;

        // release references
        wrred = null;
        wr = null;
    }

    /**
     * Set the parameters for the computation.
     * @param parameters only security for the automatic importation.
     */
    public void Parameters(Object... parameters)
    {
        if (parameters.length!=7) throw new IllegalArgumentException("Exactly 7 parameters are required.");
        nbGrayLevel     = (Integer)  parameters[0];
        nbDistance      = (Integer)  parameters[1];
        weighted        = (Boolean)  parameters[2];
        reducer         = (ColorReducer) parameters[3];
        leveling        = (Leveling) parameters[4];
        ForbiddenValue  = (Integer)  parameters[5];
        nbCPU           = (Integer)  parameters[6];
    }

    public double[][] getMatrix() { return matrix; }
}
