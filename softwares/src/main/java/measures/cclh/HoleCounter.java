package measures.cclh;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;

import processing.filters.Invert;

/**
 * Counts holes as background components of a binary image, reusing one complement buffer across
 * calls.
 */
public class HoleCounter {

    private Invert complementary = new Invert();
    private BufferedImage CompterTrous = null;

    public HoleCounter() {
    }

    /**
     * Counts the holes of a binary image.
     *
     * @param image binary image (1 bit, or 8-bit gray with 0 as background, as Binary makes them)
     * @param ccl labeling algorithm
     * @param EightConnex 8-connexity if true
     * @return number of holes
     */
    public int Count(BufferedImage image, ConnectedComponentLabeling ccl, boolean EightConnex) {
        if (image.getType() != BufferedImage.TYPE_BYTE_BINARY && image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            throw new IllegalArgumentException("Only binary images supported.");
        }
        // The buffer is rebuilt only when the size or type changes, so repeated calls on similar
        // images do not allocate.
        if (CompterTrous == null || !ImageTools.areDimensionsAndTypeEqual(image, CompterTrous)) {
            CompterTrous = null;
            CompterTrous = ImageNew.Same(image);
        }
        complementary.Filter(image, CompterTrous, 1); // for background
        // One component of the complement is the outer background, so it is subtracted; an image
        // with no holes gives 0.
        return ccl.Label(CompterTrous, 0, EightConnex) - 1;
    }
}
