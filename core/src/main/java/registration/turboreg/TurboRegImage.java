package registration.turboreg;

import ij.ImagePlus;

/**
 * Memory organization of an image.
 *
 */
class TurboRegImage extends TurboRegImageDouble
{

    /**
     * Adds nothing to TurboRegImageDouble; every argument is forwarded unchanged.
     */
    public TurboRegImage(ImagePlus imp, int transformation, boolean isTarget, int MaxThread)
    {
        super(imp, transformation, isTarget, MaxThread);
    }

} // end of class
