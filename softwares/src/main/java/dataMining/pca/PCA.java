package dataMining.pca;

import Jama.Matrix;

import dv.DV;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import mathematics.Geometry;
import mathematics.matriciel.Jacobi;
import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorDouble;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;
import mathematics.primitives.pointsTiTi.PointND;
import mathematics.statistics.CoVarianceMatrix;
import mathematics.statistics.CorrelationMatrix;

import measures.BasicMeasures;

/**
 * Class to realize Principal Component Analysis.
 */
public class PCA {
    
    /* La matrice ACP est de type Matrix de JAMA. Elle s'utilise en réelle double précision. */

    protected CorrelationMatrix CoRe = new CorrelationMatrix(); //Correlation Matrix
    protected CoVarianceMatrix CoVa = new CoVarianceMatrix();   //Covariance matrix
    
    /** Eigen values */
    protected double [] EigenValues = null; 
    /** Eigen vectors */
    protected Vector [] EigenVectors = null;
    /** Barycenter of the considered space and exterior to the Eigen system. 
     * It defines the location space origin.*/
    protected Point Barycenter = null;
    /** Jacobi eigen values and vectors extractor */
    protected Jacobi jacobi = new Jacobi(); 
    /** Distances between points */
    protected Metric distances = new Euclidian();
    

    /** 
     * Constructor 
     */
    public PCA(){
    }
    
    /** 
     * Compute Principal Component Analysis.
     * @param file : File containing values.
     * @param Reduce : If true, use correlation matrix, if false, use covariance matrix.
     */
    public void Compute(FichierTabule file, boolean Reduce){
        //##############
        // Compute matrices CoRe or CoVa
        Matrix mat = null;
        Matrix vectors = null;
        Barycenter = null;
        
        // Reduce selects the correlation matrix, so every variable gets equal weight whatever its
        // units; otherwise the covariance matrix keeps the raw scales.
        if (Reduce){
            mat = CoRe.Compute(file);
            Barycenter = new PointND(CoRe.getAverages());
        }
        else {
            mat = CoVa.Compute(file);
            Barycenter = new PointND(CoVa.getAverages());
        }
        
        //##############
        // Generate Eigen values and vectors
        int width = mat.getColumnDimension();
        
        EigenValues = null;
        EigenValues = new double[width];
        
        vectors = new Matrix(width, width);
        jacobi.Compute(mat, EigenValues, vectors);   //EigenValues + EigenVectors     
        
        //Generate array of Vectors + standardisation
        EigenVectors = new Vector[width];
        // Column x of the Jacobi output matrix is eigenvector x, matching EigenValues[x]; copying
        // by columns keeps that pairing.
        for (int x = 0; x < width; x++){
            EigenVectors[x] = new VectorDouble(mat.getRowDimension());
            for (int y = 0; y < mat.getRowDimension(); y++)
                EigenVectors[x].set(y,vectors.get(y, x));
            // Only this tabular overload standardizes the eigenvectors; the image and volume
            // overloads keep them as Jacobi returns them.
            EigenVectors[x].Standardize();
        }
        
        mat = null; vectors = null;
    }
    
    /** 
     * Computes New Coordinates.
     * New Coordinates are the barycentric coordinates of each point in file.
     * @param fich : Initial file of data (parameters to be analyzed).
     * @return : Transposed coordinates of points in new Space Rn.
     */
    public FichierTabule ComputeNewCoordinates(FichierTabule fich){
        // Barycenter is set by every Compute overload, so a null here means no PCA has been run
        // yet and EigenVectors would be null too.
        if (Barycenter == null)
            throw new UnsupportedOperationException("A PCA must be computed beforehand. "
                    + "Call method 'Compute' before this one.");
        
        int height = fich.Height();
        int width = fich.Width();
        
        int Size = EigenValues.length;
        //Table of doubles PointND
        Point P = new PointND(Size);
        
        //Result
        int [] Types = new int[Size];
        // Every output column is declared type 1, which is the double type read in the switch
        // below, because projection coefficients are real numbers.
        Arrays.fill(Types, FichierTabule.DOUBLE);
        FichierTabule result = new FichierTabule(fich.Height(), Types, "ResultPCA");
        
        int y = 0;
        for (int x = 0; x < width; x++)
            if (!fich.isExcludedColumn(x))
                y++;
        
        // The input must have exactly as many non-excluded columns as there were eigenvalues from
        // Compute, because column c of a row is projected on the same axis c.
        if (y != Size)
            throw new IllegalArgumentException("Number of valid columns different from the file used to compute the PCA");
        
        // Excluded rows are skipped and keep whatever value the new result file starts with, so
        // result keeps the row count of fich.
        for (y = 0; y < height; y++){
            //Get only non excluded lines
            if (!fich.isExcluded(y)){
                //Collect Data
                int c = 0; //index among the non excluded columns
                for (int x = 0; x < width; x++){
                    //Column x do not appear in analysis
                    if (!fich.isExcludedColumn(x)){
                        // Only type 0 (int) and type 1 (double) columns are read; any other column
                        // type that is not excluded stops the whole projection.
                        switch (fich.ColumnType(x)){
                            case FichierTabule.INTEGER:
                                P.set(c, fich.getValueInt(y,x));
                                break;
                            case FichierTabule.DOUBLE:
                                P.set(c, fich.getValueDouble(y, x));
                                break;
                            default:
                                throw new IllegalArgumentException("Only Integer or Double column type required.");
                        }
                        c++;
                    }
                } //for ligne y : x
                
                //Compute coordinates in the new manifold.
                for (int x = 0; x < Size; x++)
                    result.setValue(y, x, 
                            Geometry.IntersectionCoef(Barycenter, EigenVectors[x], P));
                
            } //if not excluded line y
        } //for y ...
        
        Types = null;
        P = null;
        
        return result;
    }
    
    /**
     * Easy to use version of Compute(BufferedImage, Coordinate).
     * @param image : Image  to be analyzed. 1 Channel required.
     */
    public void Compute(BufferedImage image){
        BasicMeasures Bbcps = new BasicMeasures();
        // The centroid of the object comes from BasicMeasures, so the moments below are taken
        // about the object's own center.
        Bbcps.Compute(image, true);
        Compute(image, Bbcps.Centroid);
    }
    
    /**
     * Computes PCA
     * @param image : Image  to be analyzed. 1 Channel required.
     * @param Centroid : Coordinates of the centroid.
     */
    public void Compute(BufferedImage image, Coordinate Centroid) {
        int largeur = image.getWidth();
        int hauteur = image.getHeight();
        Matrix mat = null ;
        Matrix vectors = null ;
        
        Barycenter = null;
        Barycenter = new PointND(Centroid.X, Centroid.Y);
        
        //############
        // Creation de la matrice des moments d'inertie.
        double Bx = Centroid.X;
        double By = Centroid.Y;
        WritableRaster wr =image.getRaster();
        
        double MomIneXY = 0d;
        double MomIneY = 0d;
        double MomIneX = 0d;
        
        // Only pixels whose first-band sample is above zero count as part of the object; the other
        // bands are never read.
        for (int y = 0 ; y < hauteur ; y++)
            for (int x = 0 ; x < largeur ; x++) {
                if (wr.getSample(x, y, 0)>0) {
                    // These are unnormalized second moments about the centroid, with no division
                    // by pixel count, so the eigenvalues grow with object area while the axes stay
                    // the same.
                    MomIneX += Math.pow(x-Bx,2);
                    MomIneY += Math.pow(y-By,2);
                    MomIneXY += (x-Bx)*(y-By);
                }
            }
        // The inertia matrix is symmetric, which is what the Jacobi eigen solver needs.
        mat = new Matrix (new double[][] {{MomIneX,MomIneXY},
                                          {MomIneXY,MomIneY}});
        
        //##############
        // Generation des VP et VEktors
        
        int width = mat.getColumnDimension();
        
        EigenValues = null;
        EigenValues = new double[width];
        
        vectors = new Matrix(width, width);
        jacobi.Compute(mat, EigenValues, vectors);       
        
        //Generer un tableau de vecteurs
        EigenVectors = new Vector[width];
        for (int x = 0; x < width; x++){
            EigenVectors[x] = new VectorDouble(mat.getRowDimension());
            for (int y = 0; y < mat.getRowDimension(); y++)
                EigenVectors[x].set(y,vectors.get(y, x));
        }
        
        vectors = null; mat = null; wr = null;
        
    }
    
    /**
     * Easy to use version of Compute(DV, Point).
     * @param dv : 3D data to be analyzed. 1 Channel required.
     * @param Centroid : Coordinate of the centroid.
     */
    public void Compute(DV dv, Coordinate Centroid){
        Compute(dv, new Point3DF(Centroid.X, Centroid.Y, Centroid.Z));
    }
    
    /**
     * Computes PCA
     * @param dv : 3D data to be analyzed. 1 Channel required.
     * @param Centroid : Coordinates of the centroid.
     */
    public void Compute(DV dv, Point Centroid) {
        // Only channel 0 is read below, so multi-channel volumes are rejected.
        if (dv.Channel != 1)
            throw new IllegalArgumentException("Only 1 channel required");
        
        Matrix mat = null;
        Matrix vectors = new Matrix(3,3);
        
        Barycenter = null;
        // The centroid is cloned so that changing the caller's point later leaves the stored
        // origin unchanged.
        Barycenter = Centroid.Clone();
        
        double Bx = Centroid.getX();
        double By = Centroid.getY();
        double Bz = Centroid.getZ(); 
        
        double mXZ = 0., mYZ = 0., mXY = 0., mZ = 0., mY = 0., mX = 0. ;
        
        // Type is the sample bit depth. Any value other than 8, 16 or 32 leaves all moments at
        // zero, which gives a zero matrix.
        switch(dv.Type){
            case DV.TYPE_BYTE_GRAY:
                byte [] bb = dv.getDataBufferByte(0);
                double X, Y, Z;
                // pos walks the flat buffer with x fastest, then y, then z, so the loop order must
                // match the buffer layout.
                int pos = 0;
                for (int z = 0; z < dv.SizeZ; z++)
                    for (int y = 0; y < dv.SizeY; y++)
                        for (int x = 0; x < dv.SizeX; x++, pos++){
                            // Any nonzero voxel counts as object, including negative values of
                            // signed bytes or shorts.
                            if(bb[pos] != 0){
                                X = x - Bx;
                                Y = y - By;
                                Z = z - Bz;
                                
                                mX += X*X;
                                mY += Y*Y;
                                mZ += Z*Z;
                                
                                mXY += X*Y;
                                mYZ += Y*Z;
                                mXZ += Z*X;
                            }
                        }
                bb = null;
                break;
            case DV.TYPE_SHORT_GRAY:
                short [] sb = dv.getDataBufferShort(0);
                pos = 0;
                for (int z = 0; z < dv.SizeZ; z++)
                    for (int y = 0; y < dv.SizeY; y++)
                        for (int x = 0; x < dv.SizeX; x++, pos++){
                            if(sb[pos] != 0){
                                X = x - Bx;
                                Y = y - By;
                                Z = z - Bz;
                                
                                mX += X*X;
                                mY += Y*Y;
                                mZ += Z*Z;
                                
                                mXY += X*Y;
                                mYZ += Y*Z;
                                mXZ += Z*X;
                            }
                        }
                sb = null;
                break;
            case DV.TYPE_INT_GRAY:
                int [] ib = dv.getDataBufferInt(0);
                pos = 0;
                for (int z = 0; z < dv.SizeZ; z++)
                    for (int y = 0; y < dv.SizeY; y++)
                        for (int x = 0; x < dv.SizeX; x++, pos++){
                            if(ib[pos] != 0){
                                X = x - Bx;
                                Y = y - By;
                                Z = z - Bz;
                                
                                mX += X*X;
                                mY += Y*Y;
                                mZ += Z*Z;
                                
                                mXY += X*Y;
                                mYZ += Y*Z;
                                mXZ += Z*X;
                            }
                        }
                ib = null;
                break;
        }
        
        // The 3x3 symmetric inertia tensor about the centroid. Its eigenvectors are the principal
        // axes of the voxel cloud.
        mat = new Matrix (new double[][] {{mX,  mXY, mXZ},
                                          {mXY, mY,  mYZ},
                                          {mXZ, mYZ, mZ}});
        
        //##############
        // Generation des VP et Vecteurs
        
        int width = mat.getColumnDimension();
        
        EigenValues = null;
        EigenValues = new double[width];
        
        vectors = new Matrix(width, width);
        jacobi.Compute(mat, EigenValues, vectors);     
        
        //Generer un tableau de vecteurs
        EigenVectors = new Vector[width];
        for (int x = 0; x < width; x++){
            EigenVectors[x] = new VectorDouble(mat.getRowDimension());
            for (int y = 0; y < mat.getRowDimension(); y++)
                EigenVectors[x].set(y,vectors.get(y, x));
        }
        
        mat = null;
        vectors = null;
    }
    
    /** 
     * Gives number of columns to consider (I.E. first colums of the matrix), 
     * given an explained part probability.
     * @param proba : Minimal probability explained [0-100].
     * @return : Number of columns.
     */
    public int getNbColumn(int proba){
        // An integer percentage is scaled to [0,1]. For example, 90 becomes 0.9.
        if ((proba >= 0) && (100 >= proba))
            return getNbColumn(proba/100.);
        throw new IllegalArgumentException("Bad value of proba ([0,100] wished).");
    }
    
    /** 
     * Gives number of columns to consider (I.E. first colums of the matrix), 
     * given an explained part probability.
     * @param proba : Minimal probability explained [0-1].
     * @return : Number of columns.
     */
    public int getNbColumn(double proba){
        if (((proba < 0)) || (1 < proba))
            throw new IllegalArgumentException("Bad value of proba ([0,1] wished).");
        //proba is ok
        int i, nb = EigenValues.length;
        double s = 0., sum = 0.;
        // Sum of all eigenvalues, equal to the matrix trace. It is the total variance that the
        // cumulative share is measured against.
        for( i = 0; i < nb; i++)
            sum += EigenValues[i]; //sum of eigen values is the trace of the matrix.
        
        // This returns the smallest count of leading eigenvalues whose cumulative share reaches
        // proba. For example, with eigenvalues 5, 3, 2 and proba 0.75: 5/10 is 0.5, and (5+3)/10
        // is 0.8, so it returns 2. The result means the first columns only if the eigenvalues are
        // in decreasing order.
        for (i = 0; i < nb; i++){
            s += EigenValues[i];
            // proba 0 always returns 1 when sum is positive, since at least one column is
            // returned.
            if (s/sum >= proba)
                return i+1;
        }
        // Reached when rounding keeps s/sum below proba, or when sum is zero so the ratio is NaN;
        // then every column is kept.
        return nb;
    }
    
    /** 
     * Get Correlation Matrix
     * @return : The Correlation Matrix
     */
    public CorrelationMatrix getCorelationMatrix(){
        return CoRe;
    }
    
    /** 
     * Get Covariance Matrix
     * @return : The Covariance Matrix
     */
    public CoVarianceMatrix getCovarianceMatrix(){
        return CoVa;
    }
    
    /** 
     * Get eigen values
     * @return : Eigen values
     */
    public double [] getEigenValues(){
        return EigenValues;
    }
    
    /** 
     * Get array of eigen vectors
     * @return : Eigen vectors
     */
    public Vector [] getEigenVectors(){
        return EigenVectors;
    }
    
    /**
     * Get barycenter
     * @return : barycenter or System origin
     */
    public Point getBarycenter(){
        return Barycenter;
    }
}
