package processing.thresholding;

import java.awt.image.BufferedImage;

import processing.filters.SignalFilter;

/**
 * Base interface for all image filters of binarization (thresholding).
 */
public interface ImageThresholder extends SignalFilter {

    /**
     * Binarize an image using the pre-defined threshold(s).
     *
     * @param Original original image (before binarization)
     * @param ForbiddenValue	if, at position (x, y, z), Image_Forbidden[x, y, z] == ForbiddenValue, do not take the point into account (<- do not process)
     * @param nbCPU	number of CPU(s)
     * @return	binary image
     */
    BufferedImage Filter(BufferedImage Original, int ForbiddenValue, int nbCPU);


    /**
     * Binarize an image using the pre-defined threshold(s).
     *
     * @param Original original image
     * @param Result Binary image to be defined
     * @param ForbiddenValue	if, at position (x, y, z), Image_Forbidden[x, y, z] == ForbiddenValue, do not take the point into account (<- do not process)
     * @param nbCPU	number of CPU(s)
     */
    void Filter(BufferedImage Original, BufferedImage Result, int ForbiddenValue, int nbCPU);


    /**
     * Get the defined threshold.
     *
     * @return an array of integers when the filter needs multiple parameters, null otherwise
     */
    int[] getThresholds();


    /**
     *
     * @param channel   if 0, red value; 1: green value; 2: blue value
     * @return the threshold related to the specified channel
     */
    int getThreshold(int channel);


}
