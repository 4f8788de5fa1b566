/*
 * Builds a gray-level distance zone matrix for a 2D image or a 3D volume: rows are reduced gray
 * levels and columns are bins of each flat zone's distance-map value. Each full FillMatrix reduces
 * the input to nbGrayLevel values and labels its connected zones. FindValues then records each
 * zone's gray level, and a Montanari distance map is computed. Each zone then gets either the
 * smallest map value among its pixels or the map value at its rounded centroid, and is counted
 * into matrix[level][bin]. The two-argument FillMatrix reuses se, nbDistances and a matrix left by
 * an earlier call, and Kill ends use of the instance.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.dzm;

import dv.DV;
import dv.DvTools;

import images.ImageComparator;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import mathematics.Maths;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMap3DComputer;
import measures.hedgehop.DistanceMapComputer;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.reducer.ColorReducer;

/**
 * Matrix, distances and the helper objects are fields reused across calls, so each FillMatrix
 * overwrites what the previous one produced.
 */
public class GrayLevelDistanceZoneMatrix {




    /**
     * The gray level resolution.
     */
    protected int nbGrayLevel = -1;

    /**
     * With FixedSize it is the number of distance columns; Width becomes nbDistances + 1.
     * Otherwise it is the bin width that distances are divided by, so 4 puts distances 0..3 into
     * column 0.
     */
    protected int nbDistances = -1;


    /**
     * The width of the distance zones axis.
     */
    protected int Width = -1;

    /**
     * Is the matrix size fix?
     */
    protected boolean FixedSize = false;


    /**
     * To use the map value or its centroid value.
     */
    protected boolean centroid = true;


    /**
     * The DZM matrix.
     */
    protected double[][] matrix = null;

    /**
     * The distances between Zi and the centroid object.
     */
    protected float[] distances = null;

    /**
     * The connected component labeling.
     */
    private ConnectedComponentLabeling ccl = new UnionFindCcl();

    /**
     * The 2D distance map computer.
     */
    private DistanceMapComputer dmc = new DistanceMapComputer();

    /**
     * The 3D distance map computer.
     */
    private DistanceMap3DComputer dmc3 = new DistanceMap3DComputer();


    // PARAMETERS
    protected StructuringElement se = null;
    protected StructuringElement3D se3 = null;
    protected ColorReducer reducer = null;
    /**
     * Passed unchanged to the color reducer.
     */
    protected int ForbiddenValue = -1;
    /**
     * Set only through Parameters; the 2D FillMatrix uses its own EightConnex argument instead.
     */
    protected boolean EightConnex = true;




    /**
     * Kills the 2D and 3D distance map computers and the labeler, then nulls them and the working
     * arrays, so no FillMatrix can run on this instance afterwards.
     */
    public synchronized void Kill() {
        dmc.Kill();
        dmc = null;

        dmc3.Kill();
        dmc3 = null;

        ccl.Kill();
        ccl = null;

        distances = null;
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = null;
        }
        matrix = null;
    }






    /**
     * Full 2D pipeline: validate, store parameters, reduce, mask, label, compute the distance map,
     * pick one distance per zone, then bin it. EightConnex goes straight to the labeler.
     */
    public void FillMatrix(BufferedImage image, BufferedImage mask, int nbGrayLevel, int nbDistances, StructuringElement se, boolean centroid, boolean FixedSize, ColorReducer reducer, int ForbiddenValue, boolean EightConnex, int nbCPU) {


        // The gray level count must be a power of two of at least 2: 8 passes, while 6 or 1
        // throws.
        if ((nbGrayLevel < 2) || (!Maths.isPowerOf(nbGrayLevel, 2))) {
            throw new IllegalArgumentException("Number of gray level must be dyadic [2...2^N[");
        }

        if (nbDistances < 1) {
            throw new IllegalArgumentException("Wrong value nbDistances: " + nbDistances + ", wait [2...[.");
        }

        // -15: Montanari structuring element type
        if (se.getType() != StructuringElement.MONTANARI) {
            // Only the Montanari map is read afterwards, which is why any other element type is
            // rejected.
            throw new IllegalArgumentException("Montanari structuring element required.");
        }



        this.nbGrayLevel = nbGrayLevel;
        this.nbDistances = nbDistances;
        this.se = se;
        this.centroid = centroid;
        this.FixedSize = FixedSize;
        this.reducer = reducer;

        
        // The fixed-size matrix is allocated here, before the image check, so a rejected image
        // still leaves this call's parameters and a fresh matrix stored.
        if (FixedSize) {
            Width = nbDistances + 1;
            matrix = new double[nbGrayLevel][Width];
        }



        if (!ImageTools.isGrayLevel(image)) {
            throw new IllegalArgumentException("Only gray level images supported.");
        }



        int height = image.getHeight();
        int width = image.getWidth();




        // Grayscale mapping and bit depth reducing
        BufferedImage Reduced = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);


      

        // Mask application
        if (mask != null) {
            // Done before labeling and the distance transform, so both of them see the masked
            // image.
            ImageComparator.Compare(mask, "!=", 0, Reduced, 0, Reduced);
        }







        // 0 is passed as the background value. Labels run 1..nb, so arrays of size nb + 1 are
        // indexed by label directly, and the loops below start at 1.
        int nb = ccl.Label(Reduced, 0, EightConnex);
        int[] Labels = ccl.Labels1D();
        int[] Correspondances = new int[nb + 1];



        // Find map value for each object
        FindValues(Labels, width, height, Reduced, Correspondances);


        // The array is reused and reallocated only when too small, so entries past nb keep stale
        // values; only indices 1..nb are read later.
        if ((distances == null) || (distances.length < nb + 1)) {
            distances = null;
            distances = new float[nb + 1];
        }
        // Starting value for the per-zone minimum below; any zone pixel with a smaller map value
        // replaces it.
        Arrays.fill(distances, (float) (width + height));





        // The map holds one float per pixel in row-major order, indexed like Labels and the data
        // buffers (pos = y * width + x).
        dmc.Compute(Reduced, se);
        float[] map = null;
        map = dmc.getMontanariMap1D();




        // Minimum mode: each nonzero pixel lowers its zone's entry. A zone whose pixels have map
        // values 3, 1 and 2 ends with distance 1.
        if (!centroid) {
            switch (Reduced.getType()) {

                case BufferedImage.TYPE_BYTE_GRAY:
                    // A TYPE_BYTE_GRAY buffer holds one sample per pixel in row-major order, so
                    // the buffer index matches the map and label index. Signed bytes are fine here
                    // because only zero is tested.
                    byte[] bb = ((DataBufferByte) Reduced.getRaster().getDataBuffer()).getData();
                    for (int x = 0; x < bb.length; x++) {
                        if ((bb[x] != 0) && (distances[Labels[x]] > map[x])) {
                            distances[Labels[x]] = map[x];
                        }
                    }
                    bb = null;
                    break;



                case BufferedImage.TYPE_USHORT_GRAY:
                    // TYPE_USHORT_GRAY uses the same one-sample-per-pixel row-major layout, with
                    // 16-bit samples.
                    short[] sb = ((DataBufferUShort) Reduced.getRaster().getDataBuffer()).getData();
                    for (int x = 0; x < sb.length; x++) {
                        if (sb[x] != 0 && (distances[Labels[x]] > map[x])) {
                            distances[Labels[x]] = map[x];
                        }
                    }
                    sb = null;
                    break;










                // Reads samples pixel by pixel through the raster, advancing pos in the same
                // row-major order as the map.
                default: //Any other image type
                    int pos = 0;
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            if (Reduced.getRaster().getSample(x, y, 0) != 0 && (distances[Labels[pos]] > map[pos])) {
                                distances[Labels[pos]] = map[pos];
                            }
                            pos++;
                        }
                    }
            }
        } else {
            // Centroid mode: X, Y and N collect per-label coordinate sums and pixel counts; label
            // 0 is never summed because background pixels are skipped.
            float[] X = new float[nb + 1];
            float[] Y = new float[nb + 1];
            float[] N = new float[nb + 1];
            Arrays.fill(X, 0);
            Arrays.fill(Y, 0);
            Arrays.fill(N, 0);

            int pos = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (Reduced.getRaster().getSample(x, y, 0) != 0) {
                        int i = Labels[pos];
                        X[i] += x;
                        Y[i] += y;
                        N[i]++;
                    }
                    pos++;
                }
            }

            for (int i = 1; i <= nb; i++) {
                // The centroid is rounded to the nearest pixel. A zone at (2,5) and (3,5) gives
                // X/N = 2.5 and Y/N = 5, so index 5 * width + 3 is read. That pixel need not
                // belong to the zone itself.
                distances[i] = map[((int) (Y[i] / N[i] + 0.5)) * width + ((int) (X[i] / N[i] + 0.5))];
            }

            X = null;
            Y = null;
            N = null;


        }





        // Largest zone distance over labels 1..nb; it sets the scaling or the width of the matrix.
        float max = distances[1];
        for (int i = 2; i <= nb; i++) {
            if (distances[i] > max) {
                max = distances[i];
            }
        }


        double a, b;
        if (FixedSize) {
            // Linear map with distance 1 going to column 1 and max going to column nbDistances.
            // With nbDistances = 4 and max = 7: a = 0.5, b = 0.5, so d = 7 gives column 4 and d =
            // 4 gives 2.5, truncated to 2.
            a = (double) (nbDistances - 1) / (double) (max - 1);
            b = 1 - a;

            // Matrix re-initalization
            for (double[] row : matrix) {
                // Clears counts left from a previous call, because a fixed-size matrix is reused.
                Arrays.fill(row, 0.0);
            }
            for (int i = 1; i < Correspondances.length; i++) {
                // A negative entry comes from a zone whose Reduced value is 0 and is not counted.
                if (Correspondances[i] >= 0) {
                    matrix[Correspondances[i]][(int) (a * distances[i] + b)] += 1.0;
                }
            }
        } else {
            // Variable width: the column is distance / nbDistances. With max = 10 and nbDistances
            // = 4, Width = 3 and distance 10 falls in column 2.
            Width = ((int) max) / nbDistances + 1;
            matrix = null;
            matrix = new double[nbGrayLevel][Width];
            for (int i = 1; i < Correspondances.length; i++) {
                if (Correspondances[i] >= 0) {
                    matrix[Correspondances[i]][((int) distances[i]) / nbDistances] += 1.0;
                }
            }
        }


        // Working data flushing
        map = null;
        Labels = null;
        Correspondances = null;


    }




    /**
     * Partial 2D fill on an already reduced image that Ccl has already labeled. It reads se and
     * nbDistances from the fields and always uses the smallest map value per zone with the
     * fixed-size scaling. The matrix must already exist at Width >= nbDistances + 1.
     */
    public void FillMatrix(BufferedImage ImageReduced, ConnectedComponentLabeling Ccl) {
        if (!ImageTools.isGrayLevel(ImageReduced)) {
            throw new IllegalArgumentException("Only gray level images are supported.");
        }


        int height = ImageReduced.getHeight();
        int width = ImageReduced.getWidth();
        // The component count comes from the caller's labeler, so Ccl must have labeled this same
        // image.
        int nb = Ccl.ConnectedComponentsNumber();


        if ((distances == null) || (distances.length < nb + 1)) {
            distances = null;
            distances = new float[nb + 1];
        }
        // Same sentinel as in the full 2D fill, making room for the per-zone minimum.
        Arrays.fill(distances, (float) (width + height));



        int[] Correspondances = new int[nb + 1];
        int[] Labels = Ccl.Labels1D();
        // Find map value for each object
        FindValues(Labels, width, height, ImageReduced, Correspondances);



        // Uses the se field, which a full 2D FillMatrix or Parameters must have set.
        dmc.Compute(ImageReduced, se);
        float[] map = dmc.getMontanariMap1D();
        
        
        
        // Same per-zone minimum as the non-centroid branch of the full fill, with the same buffer
        // layouts per image type.
        switch (ImageReduced.getType()) {

            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] bb = ((DataBufferByte) ImageReduced.getRaster().getDataBuffer()).getData();
                for (int pos = 0; pos < bb.length; pos++) {
                    if ((bb[pos] != 0) && (distances[Labels[pos]] > map[pos])) {
                        distances[Labels[pos]] = map[pos];
                    }
                }
                bb = null;
                break;



            case BufferedImage.TYPE_USHORT_GRAY:
                short[] sb = ((DataBufferUShort) ImageReduced.getRaster().getDataBuffer()).getData();
                for (int pos = 0; pos < sb.length; pos++) {
                    if (sb[pos] != 0 && (distances[Labels[pos]] > map[pos])) {
                        distances[Labels[pos]] = map[pos];
                    }
                }
                sb = null;
                break;
                
                
                
                
            default: //Any other image type
                int pos = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (ImageReduced.getRaster().getSample(x, y, 0) != 0 && (distances[Labels[pos]] > map[pos])) {
                            distances[Labels[pos]] = map[pos];
                        }
                        pos++;
                    }
                }
        }








        // Maximum over labels 1..nb feeds the fixed-size scaling below.
        float max = distances[1];
        for (int i = 2; i <= nb; i++) {
            if (distances[i] > max) {
                max = distances[i];
            }
        }

        // Same scaling as the fixed-size branch, but the matrix is not cleared first, so counts
        // add to whatever it already holds.
        double a = (double) (nbDistances - 1) / (double) (max - 1);
        double b = 1 - a;


        for (int i = 1; i < Correspondances.length; i++) {
            if (Correspondances[i] >= 0) {
                matrix[Correspondances[i]][(int) (a * distances[i] + b)] += 1.0;
            }
        }
        
        
        // Working data flushing
        map = null;
        Labels = null;
        Correspondances = null;
    }








    /**
     * Writes, for each labeled pixel, its value minus one into Correspondances at its label; the
     * last pixel scanned for a label sets the entry. Background (label 0) is skipped, and a value
     * of 0 yields -1.
     */
    private void FindValues(int[] Labels, int width, int height, BufferedImage Reduced, int[] Correspondances) {

        switch (Reduced.getType()) {

            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] bb = ((DataBufferByte) Reduced.getRaster().getDataBuffer()).getData();
                for (int pos = 0; pos < bb.length; pos++) {
                    if (0 < Labels[pos]) {
                        // Masking with 255 turns the signed byte into 0..255, so a stored 200
                        // becomes row 199 rather than a negative index.
                        Correspondances[Labels[pos]] = (255 & bb[pos]) - 1;
                    }
                }
                bb = null;
                break;



            case BufferedImage.TYPE_USHORT_GRAY:
                short[] sb = ((DataBufferUShort) Reduced.getRaster().getDataBuffer()).getData();
                for (int pos = 0; pos < sb.length; pos++) {
                    if (0 < Labels[pos]) {
                        // Masking with 0xFFFF reads the short as unsigned 0..65535 before
                        // subtracting one.
                        Correspondances[Labels[pos]] = (sb[pos] & 0x0000FFFF) - 1;
                    }
                }
                sb = null;
                break;



            default: //any other image type
                // Any other type goes through the raster in row-major order so that pos lines up
                // with Labels.
                WritableRaster wr = Reduced.getRaster();
                int pos = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (0 < Labels[pos]) {
                            Correspondances[Labels[pos]] = wr.getSample(x, y, 0) - 1;
                        }
                        pos++;
                    }
                }
                wr = null;
        }
    }




    /////////////////////////////////////////////////////////////////////////////////////////////
    //****************************************************************************************
    //                                  HEDGEHOP 3D
    //****************************************************************************************
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void FillMatrix(DV source, int nbGrayLevel, int nbDistances, StructuringElement3D se, boolean centroid, boolean FixedSize, ColorReducer reducer, int ForbiddenValue, boolean TwentySixConnex, int nbCPU) {

        // Checking
        if ((nbGrayLevel < 2) || (!Maths.isPowerOf(nbGrayLevel, 2))) {
            // The 3D fill follows the same validation, reduction, labeling, distance and binning
            // steps as the 2D one, on a DV volume. It has no mask, it labels with TwentySixConnex,
            // and it uses StructuringElement3D with the 3D computer.
            throw new IllegalArgumentException("Number of gray level must be dyadic [2...2^N[");
        }

        if (nbDistances < 1) {
            throw new IllegalArgumentException("Wrong value nbDistances: " + nbDistances + ", wait [2...[.");
        }

        // -15: Montanari structuring element type
        if (se.getType() != StructuringElement3D.MONTANARI) {
            throw new IllegalArgumentException("Montanari structuring element required.");
        }

        // Initialization
        this.nbGrayLevel = nbGrayLevel;
        // These fields are overwritten before the volume is checked, just as in the 2D fill.
        this.nbDistances = nbDistances;
        this.se3 = se;
        this.centroid = centroid;
        this.FixedSize = FixedSize;
        this.reducer = reducer;


        if (FixedSize) {
            Width = nbDistances + 1;
            matrix = new double[nbGrayLevel][Width];
        }



        if (!DvTools.isGrayLevel(source)) {
            throw new IllegalArgumentException("Only gray level volumes are supported.");
        }



        // Grayscale mapping and bit depth reducing
        DV Reduced = reducer.Reduce(source, nbGrayLevel, ForbiddenValue);




        // Connected component labeling
        int nb = ccl.Label(Reduced, 0, TwentySixConnex);
        // Labels span the whole volume in x-fastest, then y, then z order, matching the map index
        // used below.
        int[] Labels = ccl.Labels1D();
        int[] Correspondances = new int[nb + 1];





        // Find map value for each object
        FindValues(Labels, Reduced, Correspondances);


        if ((distances == null) || (distances.length < nb + 1)) {
            distances = null;
            distances = new float[nb + 1];
        }
        // The starting minimum is SizeX + SizeY + SizeZ, the 3D counterpart of width + height.
        Arrays.fill(distances, source.SizeX + source.SizeY + source.SizeZ);




        // Distance transform
        dmc3.Compute(Reduced, se);
        // A per-voxel float map indexed like Labels, so z * LayerSize + y * SizeX + x.
        float[] map = dmc3.MontanariMap1D();




        // Minimum mode over nonzero voxels for the three supported DV types; any other type
        // throws.
        if (!centroid) {
            switch (Reduced.Type) {

                case DV.TYPE_BYTE_GRAY: // 8 bits
                    byte[] bb = Reduced.getDataBufferByte(0);
                    for (int x = 0; x < bb.length; x++) {
                        if ((bb[x] != 0) && (distances[Labels[x]] > map[x])) {
                            distances[Labels[x]] = map[x];
                        }
                    }
                    bb = null;
                    break;



                case DV.TYPE_SHORT_GRAY: // 16 bits
                    short[] sb = Reduced.getDataBufferShort(0);
                    for (int x = 0; x < sb.length; x++) {
                        if (sb[x] != 0 && (distances[Labels[x]] > map[x])) {
                            distances[Labels[x]] = map[x];
                        }
                    }
                    sb = null;
                    break;



                case DV.TYPE_INT_GRAY: // 32 bits

                    int[] ib = Reduced.getDataBufferInt(0);
                    for (int x = 0; x < ib.length; x++) {
                        if (ib[x] != 0 && (distances[Labels[x]] > map[x])) {
                            distances[Labels[x]] = map[x];
                        }
                    }
                    ib = null;
                    break;


                default: //Any other image type
                    throw new IllegalArgumentException("DV type not supported.");
            }
        } else {
            // Centroid mode accumulates x, y and z sums per label, as in 2D.
            float[] X = new float[nb + 1];
            float[] Y = new float[nb + 1];
            float[] Z = new float[nb + 1];
            float[] N = new float[nb + 1];
            Arrays.fill(X, 0);
            Arrays.fill(Y, 0);
            Arrays.fill(Z, 0);
            Arrays.fill(N, 0);



            switch (Reduced.Type) {

                case DV.TYPE_BYTE_GRAY: // 8 bits
                    byte[] bb = Reduced.getDataBufferByte(0);
                    int pos = 0;
                    // The loops walk source dimensions while reading Reduced buffers, so the
                    // reducer must keep the volume's size.
                    for (int z = 0; z < source.SizeZ; z++) {
                        for (int y = 0; y < source.SizeY; y++) {
                            for (int x = 0; x < source.SizeX; x++) {
                                if (bb[pos] != 0) {
                                    int i = Labels[pos];
                                    X[i] += x;
                                    Y[i] += y;
                                    Z[i] += z;
                                    N[i]++;
                                }
                                pos++;
                            }
                        }
                    }
                    bb = null;
                    break;



                case DV.TYPE_SHORT_GRAY: // 16 bits
                    short[] sb = Reduced.getDataBufferShort(0);
                    pos = 0;
                    for (int z = 0; z < source.SizeZ; z++) {
                        for (int y = 0; y < source.SizeY; y++) {
                            for (int x = 0; x < source.SizeX; x++) {
                                if (sb[pos] != 0) {
                                    int i = Labels[pos];
                                    X[i] += x;
                                    Y[i] += y;
                                    Z[i] += z;
                                    N[i]++;
                                }
                                pos++;
                            }
                        }
                    }
                    sb = null;
                    break;



                case DV.TYPE_INT_GRAY: // 32 bits
                    int[] ib = Reduced.getDataBufferInt(0);
                    pos = 0;
                    for (int z = 0; z < source.SizeZ; z++) {
                        for (int y = 0; y < source.SizeY; y++) {
                            for (int x = 0; x < source.SizeX; x++) {
                                if (ib[pos] != 0) {
                                    int i = Labels[pos];
                                    X[i] += x;
                                    Y[i] += y;
                                    Z[i] += z;
                                    N[i]++;
                                }
                                pos++;
                            }
                        }
                    }
                    ib = null;
                    break;


                default: //Any other image type
                    throw new IllegalArgumentException("DV type not supported.");

            }



            for (int i = 1; i <= nb; i++) {
                // Rounds each mean coordinate and flattens it. Means (1.4, 2.6, 0.5) give voxel
                // (1, 3, 1), at index LayerSize + 3 * SizeX + 1.
                distances[i] = map[(int) ((Z[i] / N[i]) + 0.5f) * source.LayerSize + ((int) ((Y[i] / N[i]) + 0.5f)) * source.SizeX + ((int) ((X[i] / N[i]) + 0.5f))];
            }

            X = null;
            Y = null;
            Z = null;
            N = null;


        }


        // Largest distance over labels 1..nb, as in 2D.
        float max = distances[1];
        for (int i = 2; i <= nb; i++) {
            if (distances[i] > max) {
                max = distances[i];
            }
        }

        int i;
        double a, b;
        if (FixedSize) {
            // Same scaling as 2D: distance 1 goes to column 1 and max to column nbDistances.
            a = (double) (nbDistances - 1) / (double) (max - 1);
            b = 1 - a;

            // Matrix re-initalization
            for (double[] row : matrix) {
                Arrays.fill(row, 0.0);
            }
            for (i = 1; i < Correspondances.length; i++) {
                if (Correspondances[i] >= 0) {
                    matrix[Correspondances[i]][(int) (a * distances[i] + b)] += 1.0;
                }
            }
        } else {
            // Variable width, with distance / nbDistances as the column, as in 2D.
            Width = ((int) max) / nbDistances + 1;
            matrix = null;
            matrix = new double[nbGrayLevel][Width];
            for (i = 1; i < Correspondances.length; i++) {
                try {
                    if (Correspondances[i] >= 0) {
                        matrix[Correspondances[i]][((int) distances[i]) / nbDistances] += 1.0;
                    }
                } catch (Exception e) {
                    System.out.println(distances[i]);
                    e.printStackTrace();
                    System.exit(0);
                }
            }
        }


        // Working data flushing
        map = null;
        Labels = null;
        Correspondances = null;

    }








    /**
     * Same label-to-row mapping as the 2D FindValues, reading DV buffers directly. Only the byte,
     * short and int types are handled.
     */
    private void FindValues(int[] Labels, DV Reduced, int[] Correspondances) {

        switch (Reduced.Type) {


            case DV.TYPE_BYTE_GRAY: // 8 bits
                byte[] bb = Reduced.getDataBufferByte(0);
                for (int pos = 0; pos < bb.length; pos++) {
                    if (0 < Labels[pos]) {
                        // 255 & converts the signed byte to its unsigned value.
                        Correspondances[Labels[pos]] = (255 & bb[pos]) - 1;
                    }
                }
                bb = null;
                break;



            case DV.TYPE_SHORT_GRAY: // 16 bits
                short[] sb = Reduced.getDataBufferShort(0);
                for (int pos = 0; pos < sb.length; pos++) {
                    if (0 < Labels[pos]) {
                        // 0xFFFF reads the short as unsigned.
                        Correspondances[Labels[pos]] = (sb[pos] & 0x0000FFFF) - 1;
                    }
                }
                sb = null;
                break;



            case DV.TYPE_INT_GRAY: // 32 bits
                int[] ib = Reduced.getDataBufferInt(0);
                for (int pos = 0; pos < ib.length; pos++) {
                    if (0 < Labels[pos]) {
                        // Int samples are used as they are, with no masking.
                        Correspondances[Labels[pos]] = ib[pos] - 1;
                    }
                }
                ib = null;
                break;





            default: //any other image type
                throw new IllegalArgumentException("DV type not supported.");
        }
    }




    /**
     * Returns the live array rather than a copy; a later fill clears or replaces it.
     */
    public double[][] getMatrix() {
        return matrix;
    }






    @Override
    public String toString() {

        // Rows come from nbGrayLevel and columns from each row's own length, so the output also
        // fits the variable-width matrix. Its capacity is only an estimate.
        StringBuilder sb = new StringBuilder(nbGrayLevel * nbDistances * 3);

        for (int j = 0; j < nbGrayLevel; j++) {
            // Values are space-separated, and each gray level ends with a newline.
            for (int i = 0; i < matrix[j].length; i++) {
                sb.append(matrix[j][i]).append(" ");
            }
            sb.append("\n");
        }
        return sb.toString();


    }




    /**
     * Sets fields positionally: levels, distances, structuring element, centroid, fixed size,
     * reducer, forbidden value and connectivity flag. Each argument is cast to the matching type,
     * so a wrong type throws ClassCastException. It does not allocate the matrix.
     */
    public void Parameters(Object... parameters) {
        if (parameters.length != 8) {
            throw new IllegalArgumentException("Exactly 8 parameters are required.");
        } else {
            nbGrayLevel = (Integer) parameters[0];
            nbDistances = (Integer) parameters[1];

            // The element's class decides whether se or se3 is set; the other one keeps its
            // previous value.
            if (parameters[2] instanceof StructuringElement) {
                se = (StructuringElement) parameters[2];
            } else if (parameters[2] instanceof StructuringElement3D) {
                se3 = (StructuringElement3D) parameters[2];
            } else {
                throw new IllegalArgumentException("The third parameter is not a structuring element (2D or 3D).");
            }
            centroid = (Boolean) parameters[3];
            FixedSize = (Boolean) parameters[4];
            reducer = (ColorReducer) parameters[5];
            ForbiddenValue = (Integer) parameters[6];
            EightConnex = (Boolean) parameters[7];
        }
    }








}
