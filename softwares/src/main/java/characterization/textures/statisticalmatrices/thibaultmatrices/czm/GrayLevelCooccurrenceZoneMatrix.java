/*
 * Builds a square nbGrayLevel-by-nbGrayLevel count of which gray levels sit next to each other,
 * zone by zone, in an image. The first FillMatrix reduces the gray image to nbGrayLevel levels and
 * labels its connected zones, while the second takes an already reduced image with its labeling.
 * Both then map each zone label to a gray index through FindValues and mark which labels touch in
 * Neighborhoods by scanning each pixel's four or eight neighbours. They then add one to
 * matrix[gray of a][gray of b] for each ordered pair of distinct touching zones. Reduced,
 * Neighborhoods and matrix are replaced on each fill, and matrix stays null until the first one.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.czm;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import mathematics.Maths;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;

import processing.reducer.ColorReducer;

/**
 * Gray-Level Cooccurrence Zone Matrix M, each element Mij counts the pairs of
 * adjacent zones (connected pixels of a same gray level) where one zone has
 * gray level i and the other gray level j.
 */
public class GrayLevelCooccurrenceZoneMatrix {

    /**
     * number of gray levels (matrix size)
     */
    protected int nbGrayLevel = 32;
    /**
     * Matrix
     */
    protected double[][] matrix = null;
    /**
     * adjacency between zones: Neighborhoods[a][b] = 1 if zones a and b touch
     */
    private int[][] Neighborhoods = null;
    /**
     * image reduite a nbGrayLevel niveaux de gris
     */
    protected BufferedImage Reduced = null;
    /**
     * Connected component labeling algorithm
     */
    private final ConnectedComponentLabeling ccl = new FifoCcl();

    /**
     * Constructeur
     *
     * @param nbGrayLevel
     */
    public GrayLevelCooccurrenceZoneMatrix(int nbGrayLevel) {
        // Values below 2 fail here; anything Maths.isPowerOf does not accept as a power of 2 fails
        // the next check, so no object is built with such a value.
        if (nbGrayLevel < 2) {
            throw new IllegalArgumentException("Number of gray level incorrect: " + nbGrayLevel + ", wish [2...2^N[");
        }
        this.nbGrayLevel = nbGrayLevel;
        // test de puissance de 2
        if (!Maths.isPowerOf(nbGrayLevel, 2)) {
            throw new IllegalArgumentException("Number of gray level must be a power of 2: " + nbGrayLevel);
        }
    }

    /**
     * Remplit la matrice avec les acquisitions d'une image
     *
     * @param image
     * @param reducer
     * @param ForbiddenValue
     * @param EightConnex
     */
    public void FillMatrix(BufferedImage image, ColorReducer reducer, int ForbiddenValue, boolean EightConnex) {
        if (!ImageTools.isGrayLevel(image)) {
            throw new IllegalArgumentException("Only gray level images supported.");
        }

        // reset
        Reduced = null;

        /**
         * Color reduction
         */
        Reduced = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);

        int width = Reduced.getWidth();
        int height = Reduced.getHeight();

        /**
         * compute zones labels.
         */
        ccl.Label(Reduced, 0, EightConnex);

        // Labels1D holds one label per pixel in row-major order, and the code treats 0 as no zone;
        // Correspondances is indexed by label, so its length from Sizes must exceed the largest
        // label.
        int[] Labels = ccl.Labels1D();
        int[] Sizes = ccl.Sizes();
        int[] Correspondances = new int[Sizes.length];

        // Must follow the reduction, as FindValues reads the raster of Reduced to learn each
        // label's gray level.
        FindValues(Labels, width, height, Correspondances);

        // adjacency between zones
        Neighborhoods = null;
        // One row and column per label plus index 0, so labels 1..N index it directly and row 0
        // stays unused.
        Neighborhoods = new int[ccl.ConnectedComponentsNumber() + 1][ccl.ConnectedComponentsNumber() + 1];

        int x, y;

        // pos walks Labels in step with x and y and always equals y * width + x.
        int pos = 0;
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                int p = Labels[pos];
                // Each test needs a zone at both p and the neighbour, with the neighbour inside
                // the image; only the four diagonal tests depend on EightConnex.
                if (p > 0 && (x + 1) < width) {
                    if (Labels[y * width + x + 1] > 0) {
                        Neighborhoods[p][Labels[y * width + x + 1]] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x + 1) < width && (y + 1) < height) {
                        if (Labels[(y + 1) * width + (x + 1)] > 0) {
                            Neighborhoods[p][Labels[(y + 1) * width + (x + 1)]] = 1;
                        }
                    }
                }
                if (p > 0 && (y + 1) < height) {
                    if (Labels[(y + 1) * width + x] > 0) {
                        Neighborhoods[p][Labels[(y + 1) * width + x]] = 1;
                        // The pixel below also marks p through its own up test, so Neighborhoods
                        // ends symmetric with or without this reverse write.
                        Neighborhoods[Labels[(y + 1) * width + x]][p] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x - 1) >= 0 && (y + 1) < height) {
                        if (Labels[(y + 1) * width + (x - 1)] > 0) {
                            Neighborhoods[p][Labels[(y + 1) * width + (x - 1)]] = 1;
                        }
                    }
                }
                if (p > 0 && (x - 1) >= 0) {
                    if (Labels[y * width + (x - 1)] > 0) {
                        Neighborhoods[p][Labels[y * width + (x - 1)]] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x - 1) >= 0 && (y - 1) >= 0) {
                        if (Labels[(y - 1) * width + (x - 1)] > 0) {
                            Neighborhoods[p][Labels[(y - 1) * width + (x - 1)]] = 1;
                        }
                    }
                }
                if (p > 0 && (y - 1) >= 0) {
                    if (Labels[(y - 1) * width + x] > 0) {
                        Neighborhoods[p][Labels[(y - 1) * width + x]] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x + 1) < width && (y - 1) >= 0) {
                        if (Labels[(y - 1) * width + (x + 1)] > 0) {
                            Neighborhoods[p][Labels[(y - 1) * width + (x + 1)]] = 1;
                        }
                    }
                }
                pos++;
            }
        }

        /**
         * Fill matrix
         */
        matrix = null;
        // A fresh zeroed matrix per fill, so counts never add up across images.
        matrix = new double[nbGrayLevel][nbGrayLevel];

        // width and height are reused here as the label table size, N + 1.
        width = height = ccl.ConnectedComponentsNumber() + 1;
        for (x = 0; x < width; x++) {
            // Neighbouring pixels of one zone mark it as its own neighbour; clearing the diagonal
            // keeps a zone from being paired with itself.
            Neighborhoods[x][x] = 0;
        }

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                // Each touching pair counts once per direction however long their shared border:
                // zone 1 of gray index 0 next to zone 2 of gray index 3 adds 1 to both
                // matrix[0][3] and matrix[3][0], so the matrix is symmetric.
                if (Neighborhoods[y][x] == 1) {
                    matrix[Correspondances[y]][Correspondances[x]]++;
                }
            }
        }

    }

    /**
     * Remplit la matrice avec une image deja reduite et son etiquetage
     *
     * @param ImageReduced
     * @param Ccl
     * @param EightConnex
     */
    public void FillMatrix(BufferedImage ImageReduced, ConnectedComponentLabeling Ccl, boolean EightConnex) {
        // reset
        Reduced = null;

        /**
         * already reduced image
         */
        Reduced = ImageReduced;

        // No reduction, labeling or gray-level check happens here: Ccl must already hold the
        // labeling of ImageReduced, with width * height labels.
        int width = Reduced.getWidth();
        int height = Reduced.getHeight();

        /**
         * zone labels from the given labeling.
         */
        int[] Labels = Ccl.Labels1D();
        // Sized from Ccl as in the other overload; FindValues reads the image just stored in
        // Reduced.
        int[] Correspondances = new int[Ccl.Sizes().length];

        FindValues(Labels, width, height, Correspondances);

        // adjacency between zones
        Neighborhoods = null;
        Neighborhoods = new int[Ccl.ConnectedComponentsNumber() + 1][Ccl.ConnectedComponentsNumber() + 1];

        int x, y;

        int pos = 0;
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                int p = Labels[pos];
                if (p > 0 && (x + 1) < width) {
                    if (Labels[y * width + x + 1] > 0) {
                        Neighborhoods[p][Labels[y * width + x + 1]] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x + 1) < width && (y + 1) < height) {
                        if (Labels[(y + 1) * width + (x + 1)] > 0) {
                            Neighborhoods[p][Labels[(y + 1) * width + (x + 1)]] = 1;
                        }
                    }
                }
                if (p > 0 && (y + 1) < height) {
                    if (Labels[(y + 1) * width + x] > 0) {
                        Neighborhoods[p][Labels[(y + 1) * width + x]] = 1;
                        Neighborhoods[Labels[(y + 1) * width + x]][p] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x - 1) >= 0 && (y + 1) < height) {
                        if (Labels[(y + 1) * width + (x - 1)] > 0) {
                            Neighborhoods[p][Labels[(y + 1) * width + (x - 1)]] = 1;
                        }
                    }
                }
                if (p > 0 && (x - 1) >= 0) {
                    if (Labels[y * width + (x - 1)] > 0) {
                        Neighborhoods[p][Labels[y * width + (x - 1)]] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x - 1) >= 0 && (y - 1) >= 0) {
                        if (Labels[(y - 1) * width + (x - 1)] > 0) {
                            Neighborhoods[p][Labels[(y - 1) * width + (x - 1)]] = 1;
                        }
                    }
                }
                if (p > 0 && (y - 1) >= 0) {
                    if (Labels[(y - 1) * width + x] > 0) {
                        Neighborhoods[p][Labels[(y - 1) * width + x]] = 1;
                    }
                }
                if (EightConnex) {
                    if (p > 0 && (x + 1) < width && (y - 1) >= 0) {
                        if (Labels[(y - 1) * width + (x + 1)] > 0) {
                            Neighborhoods[p][Labels[(y - 1) * width + (x + 1)]] = 1;
                        }
                    }
                }
                pos++;
            }
        }

        /**
         * Fill matrix
         */
        matrix = null;
        matrix = new double[nbGrayLevel][nbGrayLevel];

        // Same diagonal clearing and pair counting as the other overload.
        width = height = Ccl.ConnectedComponentsNumber() + 1;
        for (x = 0; x < width; x++) {
            Neighborhoods[x][x] = 0;
        }

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                if (Neighborhoods[y][x] == 1) {
                    matrix[Correspondances[y]][Correspondances[x]]++;
                }
            }
        }

    }

    /**
     * Non supporte pour cette matrice.
     *
     * @param list
     */
    public void FillMatrix(List<BufferedImage> list) {
        throw new Error("Can not fill matrix with a list of zone => Empty method.");
    }

    /**
     * Parcourt l'image reduite et stocke pour chaque label present dans
     * Labels le niveau de gris de sa zone (valeur du pixel - 1).
     *
     * @param Labels
     * @param width
     * @param height
     * @param Correspondances
     */
    private void FindValues(int[] Labels, int width, int height, int[] Correspondances) {

        // Band 0 of the reduced image gives each labeled pixel's value; its gray index is that
        // value minus one, so a sample of 5 maps to row and column 4.
        WritableRaster wr = Reduced.getRaster();

        // big loop
        int pos = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // store gray level of the label
                if (0 < Labels[pos]) {
                    Correspondances[Labels[pos]] = wr.getSample(x, y, 0) - 1;
                }

                pos++;
            }
        }

        // reset
        wr = null;

    }

    /**
     * Returns the array itself, null before any fill; a later fill assigns a new array rather than
     * changing this one.
     */
    public double[][] getMatrix() {
        return matrix;
    }

    /**
     * Entries are 1 for touching labels and 0 otherwise, with the diagonal cleared.
     */
    public int[][] getNeighborhoods() {
        return Neighborhoods;
    }

    @Override
    public String toString() {
        // Capacity is only an estimate; each printed row is one first index j, as in matrix[j][i],
        // and calling this before any fill throws NullPointerException since matrix is null.
        StringBuilder sb = new StringBuilder(nbGrayLevel * nbGrayLevel * 3);

        for (int j = 0; j < nbGrayLevel; j++) {
            for (int i = 0; i < nbGrayLevel; i++) {
                sb.append(matrix[j][i]).append(" ");
            }

            sb.append("\n");
        }

        return sb.toString();
    }

}
