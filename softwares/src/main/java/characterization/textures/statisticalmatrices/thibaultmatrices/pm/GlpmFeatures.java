package characterization.textures.statisticalmatrices.thibaultmatrices.pm;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;

import morphology.levelings.Leveling;

import processing.reducer.ColorReducer;

/**
 * <b>Description:</b> class pour le calcul des attributs de texture de GLPM
 * à partir de la matrice de cooccurence polaire de niveaux de gris.<br>
 * <span color='red'>/!\ Matrice calculée sur une image en niveau de gris, l'index de chaque ligne est l'angle.<span><br>
 */

public class GlpmFeatures
        extends GrayLevelPolarMatrix
        implements ComputableFeatures
{
    /** tableau des attributs */
    private final double[] Features = new double[16];
    /** somme de la matrice (approximativement le nombre de pixels utilisés dans la matrice) */
    private double Sum = 0;
    /** noms des attributs */
    private final String[] FeaturesNames =
            {   "SLE",
                "LLE",
                "ONU",
                "SLNU",
                "LP",
                "SLSE",
                "LLSE",
                "SLLOE",
                "SLHOE",
                "LLLOE",
                "LLHOE",
                "BARYO",
                "BARYL",
                "VARO",
                "VARL",
                "ORIE"
            };	
	
    @Override
    public synchronized void Kill()
    {
        throw new UnsupportedOperationException("Method not implemented (yet).");
    }
    
    /**
    * Popule la matrice à partir de l'image, calcul les coordonnées barycentrique, extrait
    * l'orientation grace à une ACP, et calcule les attributs.
    * @param image image dont on veut calculer les attributs (doit etre en niveau de gris).
    * @param mask image du masque associé à l'image utilisée pour calculer des statistiques que sur la ROI.<p>
    * 		  Cette image doit etre une image de Boolean. <p>La valeur true definit les pixels de la ROI.
    * @param nbGrayLevel nombre de niveaux de gris, doit etre une puissance de 2.
    * @param nbDistance nombre de lignes concentrique
    * @param weighted indique si on ajoute 1 ou la valeur du niveau de gris à la matrice.
    * @param reducer methode utilisée pour réduire le nombre de classes.
    * @param leveling nivellement appliqué avant la réduction (null si non utilisé).
    * @param ForbiddenValue valeur du pixel qui empeche de remplir la matrice, typiquement 0, sinon -1 (pour tout remplir).
    * @param nbCPU nombre de cpu utilisé.
    * @throws java.lang.IllegalArgumentException si l'image n'est pas une image de niveau de gris.
    */
    public void Compute(
		final BufferedImage image,
                final BufferedImage mask,
                final int nbGrayLevel,
                final int nbDistance,
                final boolean weighted,
                final ColorReducer reducer,
                final Leveling leveling,
                final int ForbiddenValue,
                final int nbCPU)
    {	if (!ImageTools.isGrayLevel(image)) throw new IllegalArgumentException("Only gray level images supported.");
        // FillMatrix resets height and width to the matrix size, so ComputeFeatures iterates over
        // 360 angle rows and rho columns, not over the image pixels.
        FillMatrix(image, mask, nbGrayLevel, nbDistance, weighted, reducer, leveling, ForbiddenValue, nbCPU);
        ComputeFeatures();
    }

    @Override
    public void Compute(
		final BufferedImage image,
                final BufferedImage mask,
                final int ForbiddenValue,
                final int nbCPU)
    {	if (nbGrayLevel==-1) throw new Error("Parameters must be set before the call to this method.");
        // The stored fields come from Parameters; nbGrayLevel still being -1 means it was never
        // called.
        Compute(image, mask, nbGrayLevel, nbDistance, weighted, reducer, leveling, ForbiddenValue, nbCPU);
    }

    @Override
    public void Compute(final DV dv, final int nbCPU)
    {   throw new IllegalStateException("Method not implemented (yet)."); }

    @Override
    public int ForbiddenValue()
    {   return ForbiddenValue; }

    /**
    * Calcul des attributs.
    */
    private void ComputeFeatures()
    {	Sum = 0.;
	// calcul de la somme globale de la matrice.
	for (int y=0; y<height; y++)
	for (int x=0; x<width;  x++)
	Sum += matrix[y][x];

	// calcul des caractéristiques
	Features[ 0] =   SLE();      // short line
	// Every feature divides by or into Sum, so Sum must be computed first; an all-zero matrix
	// gives NaN or infinite features.
	Features[ 1] =   LLE();      // long line
	Features[ 2] =   ONU();      // homogeneity
	Features[ 3] =   SLNU();     // homogeneity
	Features[ 4] =   LP();       // raggedness
	Features[ 5] =   SLSE();     // short line
	Features[ 6] =   LLSE();     // long line
	Features[ 7] =   SLLOE();    // short line & low orientation
	Features[ 8] =   SLHOE();    // short line & high orientation
	Features[ 9] =   LLLOE();    // long line & low orientation
	Features[10] =   LLHOE();    // long line & high orientation
	Features[11] = BARYO();     // centroids
	Features[12] = BARYL();
	// VARO, VARL and ORIE read the barycenters stored at indices 11 and 12, so those must be
	// filled first.
	Features[13] = VARO (Features[11]);
	Features[14] = VARL (Features[12]);
	Features[15] = ORIE (Features[11],Features[12]);
	// Short (or Long) Line Emphasis (SLE or LLE) - La première caractéristique est
	// la mesure de l'emphase des petites lignes et vaut une grande valeur si les
	// lignes sont courtes. La seconde caractéristique, à l'inverse, est sensible aux
	// lignes longues. La caractéristique de l'emphase des petites (ou grandes) lignes
	// pondère les probabilités par l'inverse du carré (ou le carré) de la longueur des lignes.

	// Short (or Long) Line Emphasis (SLSE or LLSE) - SLSE est la mesure de l'emphase
	// des petites lignes dans un contexte de lignes de niveaux de gris similaires et
	// vaut une grande valeur si les lignes sont courtes et correspondent à des niveaux
	// de gris similaires. À l'inverse, LLSE vaut une grande valeur si les lignes sont
	// longues et correspondent à des niveaux de gris similaires.

	// Short (or Long) Line Emphasis (SLLOE or SLHOE or LLLOE or LLHOE), avec
	// o ∈ ]0,360] : ces caractéristiques mesurent l'emphase des petites lignes (ou
	// longues lignes) avec une faible (ou grande) orientation dans un contexte de
	// lignes de niveaux de gris similaires.
    }

    /**
     * Calcul de SLE (short line emphasis)
     * @return le premier attribut de la matrice
     */
    private double SLE()
    {   double val = 0;
	// Rows n are angle bins 0..359 after FillMatrix and columns s are rho bins; the weight uses
	// s+1 so bin 0 counts as length 1 and never divides by zero, e.g. s=2 gives matrix/9.
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += matrix[n][s]/Math.pow(s+1,2);
	return val/Sum;
    }

    /**
     * Calcul de LLE (long line emphasis) 
     * @return le deuxieme attribut de la matrice
     */
    private double LLE()
    {   double val = 0;
	// Same sum as SLE, but multiplied by (s+1)^2, so a count in bin s=3 weighs 16 times more than
	// one in bin 0.
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += matrix[n][s]*Math.pow(s+1,2);
	return val/Sum;
    }
    
    /**
     * Calcul de ONU (orientation non-uniformity).
     * @return le troisième attribut de la matrice
     */
    private double ONU()
    {   double val = 0;
	// Each row total is squared before summing, so mass concentrated in a few angles gives a
	// larger value than the same mass spread evenly over all 360 rows.
	for (int n=0; n<height; n++)
	{   double v = 0;
            for (int s=0; s<width; s++)
            v += matrix[n][s];
            val += v*v;
	}
	return val/Sum;
    }

    /**
     * Calcul de SLNU (short line non-uniformity).
     * @return le 4ème attribut de la matrice
     */
    private double SLNU()
    {   double val = 0;
	// Here the column totals (one per rho bin) are squared, the transpose of ONU.
	for (int s=0; s<width; s++)
	{   double v = 0;
            for (int n=0; n<height; n++)
            v += matrix[n][s];
            val += v*v;
	}
	return val/Sum;
    }
    
    /**
     * Calcul de LP (raggedness).
     * @return le 5ème attribut de la matrice
     */
    private double LP()
    {   double val = 0;
	// The result is Sum over the (s+1)-weighted sum, i.e. the inverse of BARYL; with an all-zero
	// matrix both are zero and this gives NaN.
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += (s+1)*matrix[n][s];
	return Sum/val;
    }

    /**
     * Calcul de SLSE (short line & similar gray-level emphasis).
     * @return le 6ème attribut de la matrice
     */
    private double SLSE()
    {   double val = 0;
	// The weight is taken from the row index n (the angle bin), not from a gray level.
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += matrix[n][s]/Math.pow(n+1,2);
	return val/Sum;
    }

    /**
     * Calcul de LLSE (long line & similar gray-level emphasis)
     * @return le 7ème attribut de la matrice
     */
    private double LLSE()
    {   double val = 0;
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += matrix[n][s]*Math.pow(n+1,2);
	return val/Sum;
    }
    
    /**
     * Calcul de SLLOE (short line & low orientation emphasis)
     * @return le 8ème attribut de la matrice
     */
    private double SLLOE()
    {   double val = 0;
	// Both indices are weighted by their inverse squares, so only cells near row 0 and column 0
	// contribute much; n=1,s=1 divides by 16.
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += matrix[n][s]/(Math.pow(n+1,2)*Math.pow(s+1,2));
	return val/Sum;
    }

    /**
     * Calcul de SLHOE (short line & high orientation emphasis)
     * @return le 9ème attribut de la matrice
     */
    private double SLHOE()
    {   double val = 0;
        // The cast to double keeps (n+1)/(s+1) from being truncated by integer division; without
        // it, n=1,s=2 would give 0 instead of 0.444.
        for (int n=0; n<height; n++)
        for (int s=0; s<width; s++)
        val += matrix[n][s]*Math.pow((double)(n+1)/(s+1),2);
        return val/Sum;
    }

    /**
     * Calcul de LLLOE (long line & low orientation emphasis)
     * @return le 10ème attribut de la matrice
     */
    private double LLLOE()
    {   double val = 0;
        // The cast to double is needed for the same reason as in SLHOE, here with the ratio
        // inverted.
        for (int n=0; n<height; n++)
        for (int s=0; s<width; s++)
        val += matrix[n][s]*Math.pow((double)(s+1)/(n+1),2);
        return val/Sum;
    }

    /**
     * Calcul de LLHOE (long line & high orientation emphasis)
     * @return le 11ème attribut de la matrice
     */
    private double LLHOE()
    {   double val = 0;
        for (int n=0; n<height; n++)
        for (int s=0; s<width; s++)
        val += matrix[n][s]*Math.pow(n+1,2)*Math.pow(s+1,2);
        return val/Sum;
    }
    
    /**
     * Calcul de BARYO (barycenter orientation).
     * @return le 12ème attribut de la matrice
     */
    private double BARYO()
    {   double Average;
        //calcul de la moyenne de manière vectorielle car angles.
	int size = 0;
        // The angle is averaged through unit vectors, so rows 359 and 1 average near 0 instead of
        // 180; each nonzero cell counts once, whatever its value.
        double sumx = 0;
	double sumy = 0;
	for (int n=0; n<height; n++)
        for (int s=0; s<width; s++)
        if (matrix[n][s]>0)
        {   sumx += Math.cos(Math.toRadians(n));
        sumy += Math.sin(Math.toRadians(n));
        size++;
        }
	// If no cell is positive, size is 0 and both sums become NaN.
	sumx /= size;
	sumy /= size;
	// These branches choose the offset added to atan from the quadrant of the mean vector; the
	// result is in degrees.
	if (sumx>=0 && sumy>=0)
        Average = Math.atan(sumy/sumx);
	else if(sumx<0 && sumy>=0)
        Average = Math.PI + Math.atan(sumy/sumx);
	else if(sumx>=0 && sumy<0)
        Average = 2*Math.PI + Math.atan(sumy/sumx);
	else
        Average = Math.PI + Math.atan(sumy/sumx);
    return Math.toDegrees(Average);
    }
    
    /**
     * Calcul de BARYL (barycenter length).
     * @return le 13ème attribut de la matrice
     */
    private double BARYL()
    {   double mean = 0;
        // The mean rho bin is weighted by the counts, using s+1 as in the other features.
        for (int n=0; n<height; n++)
        for (int s=0; s<width; s++)
        mean += (s+1)*matrix[n][s];
	return mean/Sum;
    }
    
    /**
     * Calcul de VARO (variance of occurrence).
     * @return le 14ème attribut de la matrice
     */
    private double VARO(final double mean)
    {   double val = 0;
	// The mean is passed in degrees from BARYO and n is the angle in degrees; the distance wraps
	// at 360, is taken in radians, and the count weights its square.
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += matrix[n][s]*Math.pow(Math.toRadians(Math.min(Math.abs(n-mean),360-Math.abs(n-mean))),2);
        return Math.sqrt(val/Sum);
	}
    

    /**
     * Calcul de VARL (variance of length).
     * @return le 15ème attribut de la matrice
     */
    private double VARL(final double mean)
    {   double val = 0;
	// The count weights the squared deviation from the mean rho bin.
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	val += matrix[n][s]*Math.pow(s+1-mean,2);
	return Math.sqrt(val/Sum);
    }
    
    /**
     * Calcul de ORIE (orientation).
     * @return le 16ème attribut de la matrice
     */
    private double ORIE(final double bgl, final double bs)
    {   double m11 = 0;
	double m02 = 0;
	double m20 = 0;
	double m01 = 0;
	for (int n=0; n<height; n++)
	for (int s=0; s<width; s++)
	{   double m = matrix[n][s];
            m11 += (double)(n+1)*(s+1)*m;
            m02 += Math.pow(n+1,2)*m;
            m01 += (n+1)*m;
            m20 += Math.pow(s+1,2)*m;
        }
	// a and c are the second central moments and b twice the cross moment, taken with indices
	// shifted by one, centred on the mean row bn and on bs, which is BARYL.
	double bn = m01/Sum;
	double a = m20/Sum - bs*bs;
	double b = 2*(m11/Sum - bn*bs);
	double c = m02/Sum - bn*bn;
	// atan(b/(a-c))/2 returns radians in (-pi/4, pi/4); if a equals c, b/0 becomes plus or minus
	// infinity, giving plus or minus pi/4.
	return Math.atan(b/(a-c))/2;
    }
  
    

    @Override
    public double[] Features()
    {   return Features; }

    @Override
    public double Feature(int i)
    {   return Features[i]; }

    @Override
    public String[] FeaturesNames()
    {   return FeaturesNames; }
}
