package morphology.levelings;

import java.awt.image.BufferedImage;

import morphology.MorphoFilter;

/**
 * A leveling is an operator applied on a reference image with the help of
 * a marker. The operator is iteratively applied on the reference image until
 * the result is stabilized.
 */
public interface Leveling extends MorphoFilter {
    /**
     * Filter the reference image with the marker image.
     * @param reference Reference image on which the operation is done.
     * @param nbCPU Number of CPU.
     * @param marker Image that marks areas of interest on the reference image
     * (areas to keep).
     * @return The filtered image.
     */
    public BufferedImage Filter(BufferedImage reference, int nbCPU,
            BufferedImage marker);

    /**
     * Filter the reference image with the marker image.
     * @param reference Reference image on which the operation is done.
     * @param marker Image that marks areas of interest on the reference image
     * (areas to keep).
     * @param result Image storing the result.
     * @param nbCPU Number of CPU.
     */
    public void Filter(BufferedImage reference, BufferedImage marker,
            BufferedImage result, int nbCPU);

    /**
     * Return the number of iterations done in the last leveling operator
     * execution.
     * @return The number of iterations.
     */
    public int Iterations();
}
