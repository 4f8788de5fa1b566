/*
 * Computes Zernike moment magnitudes of a binary image. Compute(image, Order) collects the
 * foreground pixels and takes the area and centroid from BasicMeasures. It then converts each
 * pixel to polar form about the centroid and scales the radii so the farthest pixel lies at 1. For
 * each (p, q) with q ≤ p and p-q even, it sums the radial polynomial times the cosine and sine of
 * q·Theta. Only those matrix cells are filled; the rest stay null, and the getters, LastNames and
 * appendTo all skip null cells in the same row-major order.
 */
package characterization.shapes.moments;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import measures.BasicMeasures;

public class Zernike {
    /**
     * A pixel position with its distance and angle about the centroid; PreComputation sets X and
     * Y, and Compute() fills R and Theta.
     */
    protected class Polar {
        public int X, Y;
        public double R;
        public double Theta;

        public Polar() {
        }

        public Polar(int X, int Y) {
            this.X = X;
            this.Y = Y;
        }
    }
    
    /**
     * R receives the magnitude sqrt(Re²+Im²) once a moment is finished.
     */
    protected class Complex {
        public double Im = 0.0;
        public double Re = 0.0;
        public double R = 0.0;
    }
    
    /**
     * Foreground pixel count from BasicMeasures; it divides each moment's magnitude R but not Re
     * or Im.
     */
    protected int Surface = -1;
    protected int Order = -1;
    /**
     * Reused between calls; PreComputation clears it before refilling.
     */
    protected List<Polar> Liste = new Vector<Polar>(100);
    protected Coordinate centroid;
    /**
     * Pixels closer than this to the centroid get angle 0, because the asin step divides by the
     * radius.
     */
    protected double Epsilon = 0.001;
    protected Complex[][] ZernikeMoments = null;
    
    public void Compute(BufferedImage image, int Order) {
        if (image.getType() != BufferedImage.TYPE_BYTE_BINARY)
            throw new IllegalArgumentException("Only binary image supported (shape index).");
        
        if (Order < 1)
            throw new Error("Order < 1.");
        
        // Stored before the computation, because Compute() reads the field rather than a
        // parameter.
        this.Order = Order;
        
        PreComputation(image);
        Compute();
    }
    
    /**
     * Relies on Liste, centroid and Surface set by PreComputation, so it must run after it.
     */
    protected void Compute() {
        double max = -1;
        Polar polar = null;
        Point point = new Point3DF();
        Metric distance = new Euclidian();

        Iterator<Polar> iter = Liste.iterator();
        while (iter.hasNext()) {
            polar = iter.next();
            point.setXY(polar.X, polar.Y);
            polar.R = distance.Distance(point, centroid);
            
            // max ends as the largest radius; the loop below divides every radius by it. If every
            // pixel sits on the centroid, max is 0 and the radii become NaN.
            if (max < polar.R)
                max = polar.R;
            
            if (polar.R > Epsilon) {
                // Row numbers grow downwards, so centroid.Y - Y is positive above the centroid,
                // and asin gives an angle in [-π/2, π/2].
                polar.Theta = Math.asin((centroid.Y - polar.Y) / polar.R);
                
                // Left of the centroid the angle becomes π - Theta; right of and below it, the
                // negative angle is shifted by 2π. A pixel straight left thus gets π, and one
                // below-right at 45° gets 7π/4.
                if (polar.X < centroid.X)
                    polar.Theta = Math.PI - polar.Theta;
                else {
                    if (polar.Y > centroid.Y)
                        polar.Theta = 2.0 * Math.PI + polar.Theta;
                }
            } else
                polar.Theta = 0.0;
        }
        
        // Normalisation par rapport a max
        for (int i = 0; i < Liste.size(); i++)
            (Liste.get(i)).R /= max;

        // Calcul proprement dit
        ZernikeMoments = null;
        // Cells are created only where p-q is even; Order 2 fills [0][0], [1][1], [2][0] and
        // [2][2], which is four moments.
        ZernikeMoments = new Complex[Order + 1][Order + 1];
        for (int p = 0; p <= Order; p++)
            for (int q = p % 2; q <= p; q = q + 2) {
                ZernikeMoments[p][q] = new Complex();
                ZernikeMoments[p][q].Re = 0.0;
                ZernikeMoments[p][q].Im = 0.0;
                
                iter = null;
                iter = Liste.iterator();
                while (iter.hasNext()) {
                    polar = iter.next();
                    
                    // Evaluated once per pixel per (p, q), so the cost grows with pixel count
                    // times the number of moments.
                    double R = RadialPolynomial(p, q, polar.R);
                    
                    ZernikeMoments[p][q].Re += R * Math.cos(q * polar.Theta);
                    ZernikeMoments[p][q].Im += R * Math.sin(q * polar.Theta);
                }
                
                ZernikeMoments[p][q].Re *= (p + 1) / Math.PI;
                // The minus sign on Im multiplies by the conjugate of e^{iqθ}; (p+1)/π is the
                // Zernike normalisation factor.
                ZernikeMoments[p][q].Im *= -(p + 1) / Math.PI;
                
                ZernikeMoments[p][q].R = Math.sqrt(Math.pow(ZernikeMoments[p][q].Re, 2.0) + Math.pow(ZernikeMoments[p][q].Im, 2.0));
            }
        
        // Normalisation
        for (int p = 0; p <= Order; p++)
            for (int q = p % 2; q <= p; q = q + 2)
                ZernikeMoments[p][q].R /= Surface;
        
        // Liberation memoire
        polar = null;
        point = null;
        distance = null;
        iter = null;
    }
    
    /**
     * Sums (-1)^((p-k)/2)·r^k·((p+k)/2)! / (((p-k)/2)!·((k-q)/2)!·((k+q)/2)!) over k = q, q+2, …,
     * p. Callers keep p-q even, so every half is exact. For p 2 and q 0 this gives -1 + 2r², that
     * is 2r² - 1.
     */
    protected double RadialPolynomial(int p, int q, double r) {
        double R = 0.0;
        double a, b, c, d;
        
        for (int k = q; k <= p; k = k + 2) {
            a = Factorial((p + k) / 2);
            b = Factorial((p - k) / 2);
            c = Factorial((k - q) / 2);
            d = Factorial((k + q) / 2);
            
            R += Math.pow(-1.0, (int) ((p - k) / 2.0)) * Math.pow(r, k) * a / (b * c * d);
        }
                
        return R;
    }
    
    /**
     * Recursive int factorial; an int holds exact values only up to 12!, and the largest argument
     * used here is (p+k)/2, which is at most Order.
     */
    protected int Factorial(int x) {
        if (x < 0)
            throw new Error("Nombre negatif (ah bravo)!");
        
        if (x == 0)
            return 1;
        else
            return (x * Factorial(x - 1));
    }
    
    /**
     * Sets Surface and centroid from BasicMeasures, then rebuilds Liste row by row with one entry
     * for each pixel whose band-0 sample is above zero.
     */
    protected void PreComputation(BufferedImage image) {
        BasicMeasures bbcps = new BasicMeasures();
        
        bbcps.Compute(image, true);
        
        Surface = bbcps.getSurface();
        
        centroid = null;
        centroid = bbcps.Centroid;
        
        WritableRaster wr = image.getRaster();
        Liste.clear();
        
        // Parcours l'image
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (wr.getSample(x, y, 0) > 0)
                    Liste.add(new Polar(x, y));
        
        // Liberation memoire
        wr = null;
    }
    
    public Complex[][] getZernikeMoments() {
        return ZernikeMoments;
    }
    
    /**
     * Returns the normalised magnitude R; for a cell with p-q odd the entry is null and this
     * throws NullPointerException.
     */
    public double getZernikeMoments(int m, int n) {
        return ZernikeMoments[m][n].R;
    }
    
    /**
     * Works in two passes: the first counts filled cells to size the array, and the second copies
     * their magnitudes in row-major order, matching LastNames and appendTo.
     */
    public double[] getZernikeMoment() {
        double[] res = null;
        
        // compte le nombre d'éléments peuplés
        int nb = 0;
        for (int y = 0; y <= Order; y++)
            for (int x = 0; x <= Order; x++)
                if (ZernikeMoments[y][x] != null)
                    nb++;
        
        res = new double[nb];
        
        // recopie l'information
        nb = 0;
        for (int y = 0; y <= Order; y++)
            for (int x = 0; x <= Order; x++)
                if (ZernikeMoments[y][x] != null)
                    res[nb++] = ZernikeMoments[y][x].R;
        
        return res;
    }
    
    public String LastNames() {
        return LastNames(" ");
    }
    
    public String LastNames(String Separator) {
        // Before Compute the matrix is null and this throws NullPointerException; toString has the
        // same requirement.
        StringBuilder sb = new StringBuilder(ZernikeMoments.length * ZernikeMoments[0].length);
        
        // Parcours les colonnes et les lignes
        for (int i = 0; i <= Order; i++)
            for (int j = 0; j <= Order; j++)
                if (ZernikeMoments[i][j] != null)
                    sb.append(i).append("-").append(j).append(Separator);
        
        return sb.toString();
    }
    
    public void DisplayLastNames() {
        DisplayLastNames(" ");
    }
    
    public void DisplayLastNames(String Separator) {
        System.out.println(LastNames(Separator));
    }
    
    public void DisplayLast() {
        System.out.println(toString());
    }
    
    public void DisplayLast(String Separator) {
        System.out.println(toString(Separator));
    }
    
    public void appendTo(Appendable out) {
        appendTo(out, " ");
    }
    
    public void appendTo(Appendable out, String Separator) {
        try {
            for (int m = 0; m <= Order; m++)
                for (int n = 0; n <= Order; n++)
                    if (ZernikeMoments[m][n] != null)
                        out.append(String.valueOf(ZernikeMoments[m][n].R)).append(Separator);
        } // try
        catch (IOException e) {
            e.printStackTrace();
            throw new Error("Exception levee.");
        } // catch
    }
    
    @Override
    public String toString() {
        return toString(" ");
    }
    
    public String toString(String Separator) {
        StringBuilder sb = new StringBuilder(ZernikeMoments.length * ZernikeMoments[0].length);
        appendTo(sb, Separator);
        return sb.toString();
    }
} // fin de la classe Zernike
