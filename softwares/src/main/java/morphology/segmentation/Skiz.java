package morphology.segmentation;

import dv.DV;

import images.ImageConverter;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Voronoi based Skiz computation.
 */
public class Skiz implements MorphoFilter {

    /**
     * One labeller is kept for the object's lifetime, so InputLabels returns the labels of the
     * most recent Filter call that used it.
     */
    private final ConnectedComponentLabeling ccl = new UnionFindCcl();
    private StructuringElement se = null;
    /**
     * Distance computation object.
     */
    public DistanceMapComputer dmc = new DistanceMapComputer();
    /**
     * background value
     */
    private int BackGround = 0;
    /**
     * Width and height are only known once a Filter call has run. ExtractBorders uses them to size
     * its image and to walk the label array.
     */
    private int width;
    private int height = -1;

    /**
     * Instantiates a new Skiz.
     */
    public Skiz() {
        width = -1;
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param se
     *            the se
     * @param BackGround
     *            the back ground
     * @param nbCPU
     *            the nb cpu
     * 
     * @return the buffered image
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se,
        int BackGround, int nbCPU) {
        // The structuring element and background stay set on this object after the call, so later
        // calls without them reuse these values.
        setStructuringElement(se);
        BackGround(BackGround);
        return Filter(source, nbCPU);
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param se
     *            the se
     * @param nbCPU
     *            the nb cpu
     * 
     * @return the buffered image
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se,
        int nbCPU) {
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param se
     *            the se
     * @param result
     *            the result
     * @param nbCPU
     *            the nb cpu
     */
    public void Filter(BufferedImage source, StructuringElement se,
        BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param nbCPU
     *            the nb cpu
     * 
     * @return the buffered image
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // The result has the same size and type as the source, so the label copy fills it exactly.
        final BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * morphology.MorphoFilter#Filter(java.awt.image.BufferedImage,
     * java.awt.image.BufferedImage, int)
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Parametres check.
        if (ImageTools.isColored(source)) {
            throw new IllegalArgumentException(
                "Only gray level or binary images supported.");
        }
        // Set the distance first, through the constructor overloads or Parameters. Nothing here
        // supplies a default.
        if (se == null) {
            throw new IllegalArgumentException(
                "SE/Distance not defined: Montanary or Chamfer required.");
        }

        // Recorded so that ExtractBorders can later read the one-dimensional label array row by
        // row, at index y * width + x.
        width = source.getWidth();
        height = source.getHeight();

        // Labellizing the input image.
        ccl.Label(source, BackGround, true);

        // SKIZ
        dmc.VoronoiFromSets(ccl.Labels1D(), width, height, se);

        // Copie du resultat.
        ImageConverter.ArrayToImage(dmc.getLabels1D(), result);
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param se
     *            the distance
     * @param labelfirst
     *            labelisation on
     * @param constraints
     *            the constraints
     * @param nbCPU
     *            the nb cpu
     * 
     * @return the buffered image
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se,
        boolean labelfirst, float[] constraints, int nbCPU) {
        final BufferedImage result = ImageNew.Same(source);
        Filter(source, se, labelfirst, constraints, result, nbCPU);
        return result;
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param se
     *            the distance
     * @param labelfirst
     *            labelisation on
     * @param constraints
     *            the constraints
     * @param result
     *            the result
     * @param nbCPU
     *            the nb cpu
     */
    public void Filter(BufferedImage source, StructuringElement se,
        boolean labelfirst, float[] constraints, BufferedImage result,
        int nbCPU) {
        // Parametres check.
        if (ImageTools.isColored(source)) {
            throw new IllegalArgumentException(
                "Only gray level or binary images supported.");
        }
        if (se == null) {
            throw new IllegalArgumentException(
                "SE/Distance not defined: Montanary required.");
        }

        width = source.getWidth();
        height = source.getHeight();

        // Holds one label per pixel in row-major order. Its length must be width * height for
        // VoronoiFromSets.
        int[] labels = null;

        // When true, connected components are labelled against BackGround. When false, the pixel
        // values are taken as labels as they stand.
        if (labelfirst == true) {
            // Labellizing the input image.
            ccl.Label(source, BackGround, true);
            labels = ccl.Labels1D();
        } else {
            // Retaining the labels
            switch (source.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_INT:
                // getData hands back the raster's own backing array, not a copy, so these labels
                // share memory with the source image.
                labels = ((DataBufferInt) source.getRaster().getDataBuffer())
                    .getData();
                break;
            default:
                // Only an int buffer can serve directly as a label array. Byte or short images
                // must take the labelling path instead.
                throw new IllegalArgumentException(
                    "If labelfirst is false, then the image must have a DataBufferInt encoding.");
            }
        }

        // SKIZ
        dmc.VoronoiFromSets(labels, width, height, se, constraints);

        // Copie du resultat.
        ImageConverter.ArrayToImage(dmc.getLabels1D(), result);
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param se
     *            the chamfer distance
     * @param constraints
     *            the constraints
     * @param nbCPU
     *            the nb cpu
     * 
     * @return the buffered image
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se,
        int[] constraints, int nbCPU) {
        final BufferedImage result = ImageNew.Same(source);
        Filter(source, se, constraints, result, nbCPU);
        return result;
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param se
     *            the distance
     * @param constraints
     *            the constraints
     * @param result
     *            the result
     * @param nbCPU
     *            the nb cpu
     */
    public void Filter(BufferedImage source, StructuringElement se,
        int[] constraints, BufferedImage result, int nbCPU) {
        // Parametres check.
        if (ImageTools.isColored(source)) {
            throw new IllegalArgumentException(
                "Only gray level or binary images supported.");
        }
        if (se == null) {
            throw new IllegalArgumentException(
                "SE/Distance not defined: Chamfer required.");
        }

        width = source.getWidth();
        height = source.getHeight();

        // Labellizing the input image.
        ccl.Label(source, BackGround, true);
        // SKIZ
        dmc.VoronoiFromSets(ccl.Labels1D(), width, height, se, constraints);

        // Copie du resultat.
        ImageConverter.ArrayToImage(dmc.getLabels1D(), result);
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#getStructuringElement()
     */
    /**
     * Gets the chamfer mask.
     * 
     * @return the chamfer mask
     */
    @Override
    public StructuringElement getStructuringElement() {
        return se;
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#setStructuringElement(morphology.StructuringElement)
     */
    /**
     * Sets the chamfer mask.
     * 
     * @param se
     *            the new chamfer mask
     */
    @Override
    public void setStructuringElement(StructuringElement se) {
        this.se = se;
    }

    /**
     * Extract borders.
     * 
     * @return the buffered image
     */
    public BufferedImage ExtractBorders() {
        // Reads the labels from the last Voronoi run. Width and height must come from that same
        // run.
        int[] Labels = dmc.getLabels1D();
        // This is a one-bit image. Pixels left untouched stay 0, and border pixels get sample 1.
        final BufferedImage Border = new BufferedImage(width, height,
            BufferedImage.TYPE_BYTE_BINARY);
        WritableRaster wr = Border.getRaster();
        int pos = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A pixel is marked when any 4-neighbour has a smaller label. Only the
                // higher-labelled side of a boundary is set, so borders are one pixel thick. For a
                // row labelled 2 2 5 5, only the first 5 is marked. The x bounds checks stop pos -
                // 1 and pos + 1 from reading into the adjacent row.
                if (((x - 1) >= 0) && (Labels[pos - 1] < Labels[pos])) {
                    wr.setSample(x, y, 0, 1);
                } else if (((x + 1) < width) && (Labels[pos + 1] < Labels[pos])) {
                    wr.setSample(x, y, 0, 1);
                } else if (((y - 1) >= 0)
                    && (Labels[pos - width] < Labels[pos])) {
                    wr.setSample(x, y, 0, 1);
                } else if (((y + 1) < height)
                    && (Labels[pos + width] < Labels[pos])) {
                    wr.setSample(x, y, 0, 1);
                }
                // Advanced once per pixel, so pos always equals y * width + x.
                pos++;
            }
        }

        // Free memory...
        Labels = null;
        wr = null;
        return Border;
    }

    public DV Filter(DV source, int nbCPU) {
        throw new UnsupportedOperationException(
            "Empty method, not implemented (yet)");
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#Filter(dv.DV, dv.DV, int)
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new UnsupportedOperationException(
            "Empty method, not implemented (yet)");
    }

    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new UnsupportedOperationException(
            "Empty method, not implemented (yet)");
    }

    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new UnsupportedOperationException(
            "Empty method, not implemented (yet)");
    }

    public StructuringElement3D getStructuringElement3D() {
        throw new UnsupportedOperationException(
            "Empty method, not implemented (yet)");
    }

    public void setStructuringElement3D(StructuringElement3D se) {
        throw new UnsupportedOperationException(
            "Empty method, not implemented (yet)");
    }

    /**
     * Map. used only for Montanari distance
     * 
     * @return the float[]
     */
    public float[] Map() {
        // Holds data only when the last run used a Montanari distance.
        return dmc.getMontanariMap1D();
    }

    /**
     * Carte. used only for Chamfer distance
     * 
     * @return the int[]
     */
    public int[] Carte() {
        // Holds data only when the last run used a Chamfer distance.
        return dmc.getChamferMap1D();
    }

    /**
     * Input labels.
     * 
     * @return the int[]
     */
    public int[] InputLabels() {
        return ccl.Labels1D();
    }

    /**
     * Output labels.
     * 
     * @return the int[]
     */
    public int[] OutputLabels() {
        // This is the same array that ExtractBorders reads. A later Filter call replaces its
        // contents.
        return dmc.getLabels1D();
    }

    /**
     * Gets the back ground.
     * 
     * @return the int
     */
    public int BackGround() {
        return BackGround;
    }

    /**
     * Sets the back ground.
     * 
     * @param BackGround
     *            the new back ground
     */
    public void BackGround(int BackGround) {
        this.BackGround = BackGround;
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#Parameters(java.lang.Object[])
     */
    @Override
    public void Parameters(Object... parameters) {
        // Order matters: the structuring element comes first, then the background as an Integer. A
        // wrong type fails with a ClassCastException.
        if (parameters.length != 2) {
            throw new IllegalArgumentException("Exactly 2 parameters required.");
        }
        setStructuringElement((StructuringElement) parameters[0]);
        BackGround(((Integer) (parameters[1])).intValue());
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#Parameters()
     */
    @Override
    public List<Object> Parameters() {
        final List<Object> list = new ArrayList<Object>(2);
        list.add(se);
        // Same order as Parameters(Object...) expects, so the list can be fed straight back into
        // it.
        list.add(Integer.valueOf(BackGround));
        return list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#BorderEffectSizeX()
     */
    @Override
    public int BorderEffectSizeX() {
        // Have to check this... no more SE here.
        // Probably no border effect but need more study...
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#BorderEffectSizeY()
     */
    @Override
    public int BorderEffectSizeY() {
        // Have to check this... no more SE here.
        // Problably no border effect but need more study...
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#BorderEffectSizeZ()
     */
    @Override
    public int BorderEffectSizeZ() {
        // This filter works on 2D images only, so there is no depth border.
        return 0;
    }

    /* (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#Clone()
     */
    @Override
    public MorphoFilter Clone() {
        // Parameters are exposed through Parameters() for anyone who needs an equivalent instance
        // built by hand.
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
