package morphology.segmentation;

import dv.DV;

import images.ImageConverter;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import measures.hedgehop.DistanceMapComputer;

import morphology.MorphoFilter;
import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Voronoi Based Geodesic Skiz computation. This class allows to compute the
 * Voronoi for a collection of seed under a geodesic distance centered on
 * seeds. This class needs a mask and the markers to create a geodesic skiz.
 * @see measures.hedgehop.DistanceMapComputer for details on distance computation.
 * 
 */
public class SkizGeodesic implements MorphoFilterMarker {

    /**
     * Distancemap's computer.
     */
    public DistanceMapComputer dmc = new DistanceMapComputer();
    /**
     * The markers.
     */
    private BufferedImage markers = null;
    /**
     * Stays null until set, and every Filter path checks it before computing.
     */
    private StructuringElement se = null;

    /**
     * Instantiates a new geodesic Skiz.
     */
    public SkizGeodesic() {
    }

    public BufferedImage Filter(BufferedImage source, StructuringElement se,
        int nbCPU) {
        // The distance stays set on this object for later calls. The markers must already have
        // been supplied through Marker.
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    public void Filter(BufferedImage mask, StructuringElement se,
        BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(mask, result, nbCPU);
    }

    /**
     * Sets both the distance and the markers, then runs with a CPU count of 1.
     */
    public void Filter(BufferedImage markers, BufferedImage mask,
        StructuringElement se, BufferedImage result) {
        setStructuringElement(se);
        Marker(markers);
        // The markers are stored on the object first, because the three-argument Filter reads them
        // from the field.
        Filter(mask, result, 1);
    }

    @Override
    public BufferedImage Filter(BufferedImage mask, int nbCPU) {
        // A result of the mask's size is required by the dimension check that follows.
        final BufferedImage result = ImageNew.Same(mask);
        Filter(mask, result, nbCPU);
        return result;
    }

    /**
     * The mask must be gray level, and the result and markers must match its dimensions. The
     * markers seed the Voronoi regions, and the mask bounds the geodesic paths.
     */
    @Override
    public void Filter(BufferedImage mask, BufferedImage result, int nbCPU) {
        // Parametres check.
        if (ImageTools.isGrayLevel(mask) == false) {
            throw new IllegalArgumentException(
                "Only gray level images supported.");
        }
        if (ImageTools.areDimensionsEqual(mask, result) == false) {
            throw new IllegalArgumentException(
                "Images have different dimensions.");
        }
        if (ImageTools.areDimensionsEqual(mask, markers) == false) {
            throw new IllegalArgumentException(
                "Images have different dimensions.");
        }
        // Markers persist from a previous Marker call. Passing null clears them, and the next
        // Filter then fails.
        if (markers == null) {
            throw new IllegalStateException("Markers not defined.");
        }
        // This state is not carried across Clone except through Parameters, so a clone needs its
        // markers set again.
        if (se == null) {
            throw new IllegalStateException(
                "Distance/SE not defined, Montanary or Chamfer required.");
        }

        // SKIZ
        dmc.VoronoiGeodesicFromSets(markers, mask, se);

        // Copie du resultat.
        ImageConverter.ArrayToImage(dmc.getLabels1D(), result);
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#getStructuringElement()
     */
    @Override
    public StructuringElement getStructuringElement() {
        return se;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * morphology.MorphoFilter#setStructuringElement(morphology.StructuringElement)
     */
    @Override
    public void setStructuringElement(StructuringElement se) {
        this.se = se;
    }

    /**
     * Filter.
     * 
     * @param source
     *            the source
     * @param nbCPU
     *            the nb cpu
     * 
     * @return the DV
     */
    public DV Filter(DV source, int nbCPU) {
        throw new UnsupportedOperationException(
            "Empty method, not implemented (yet)");
    }

    /** {@inheritDoc} */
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

    /**
     * This filter has no 3D structuring element. The getter always returns null.
     */
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    /**
     * Deliberately a no-op, so generic callers can set a 3D element without an exception.
     */
    public void setStructuringElement3D(StructuringElement3D se) {
    }

    /**
     * Gets the Montanari map.
     * 
     * @return the Montanari map (1D array)
     */
    public float[] MontanariMap() {
        // Filled only when the last run used a Montanari distance.
        return dmc.getMontanariMap1D();
    }

    /**
     * Gets the Chamfer map.
     * 
     * @return the Chamfer map (1D array)
     */
    public int[] ChamferMap() {
        // Filled only when the last run used a Chamfer distance.
        return dmc.getChamferMap1D();
    }

    /**
     * Gets the output labels.
     * 
     * @return labelled image (1D array)
     */
    public int[] Labels() {
        // A later Filter call replaces these labels.
        return dmc.getLabels1D();
    }

    /**
     * The image is kept by reference and used by every following Filter call until it is replaced.
     */
    public void Marker(BufferedImage markers) {
        this.markers = markers;
    }

    public BufferedImage Marker() {
        return markers;
    }

    public void Marker(DV Marker) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DV Marker3D() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#Parameters(java.lang.Object[])
     */
    @Override
    public void Parameters(Object... parameters) {
        // Only the structuring element is a parameter here. The markers are set separately through
        // Marker.
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        setStructuringElement((StructuringElement) parameters[0]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#Parameters()
     */
    @Override
    public List<Object> Parameters() {
        final List<Object> list = new ArrayList<Object>(1);
        list.add(se);
        return list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#BorderEffectSizeX()
     */
    @Override
    public int BorderEffectSizeX() {
        if (se == null) {
            throw new IllegalStateException("SE not defined.");
        }
        // This is half the mask width, rounded down. A size-5 mask gives a border of 2.
        return (se.getSizeX() >> 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#BorderEffectSizeY()
     */
    @Override
    public int BorderEffectSizeY() {
        if (se == null) {
            throw new IllegalStateException("SE not defined.");
        }
        // Computed the same way vertically. A size-3 mask gives a border of 1.
        return (se.getSizeY() >> 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#BorderEffectSizeZ()
     */
    @Override
    public int BorderEffectSizeZ() {
        if (se == null) {
            throw new IllegalStateException("SE not defined.");
        }
        // Still throws when no structuring element is set, to stay consistent with the X and Y
        // sizes.
        return 0;
    }

    /* (non-Javadoc)
     * 
     * @see morphology.MorphoFilter#Clone()
     */
    @Override
    public MorphoFilter Clone() {
        // Only the structuring element is copied. The new instance has no markers until Marker is
        // called on it.
        final SkizGeodesic sg = new SkizGeodesic();
        // Spread the list so each parameter is passed on its own.
        sg.Parameters(this.Parameters().toArray());
        return sg;
    }
}
