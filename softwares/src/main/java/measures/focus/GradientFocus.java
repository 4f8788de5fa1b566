package measures.focus;

import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;

import processing.filters.gradients.SignalGradient;

/**
 *
 * Gradient focus measure.
 * 
 * <b>Some reference about auto-focus measure:</b>
 * <i>Image Sharpness Measure for Blurred Images in Frequency Domain</i><br>

 */
public class GradientFocus {

    private final ImageFeatures IF = new ImageFeatures();
    /**
     * Gradient buffer kept between calls and reallocated only on a size or type change.
     */
    private BufferedImage temp = null;

    /**
     * return the image number with best focus.
     *
     * @param gradient gradient filter
     * @return index of the sharpest image, -1 if none
     */
    public int Compute(BufferedImage[] image, SignalGradient gradient, int nbCPU) {
        int num = -1;
        double focus = -1;
        double f;
        for (int i = 0; i < image.length; i++) {
            f = Compute(image[i], gradient, nbCPU);
            if (f > focus) {
                focus = f;
                num = i;
            }
        }
        return num;
    }

    /**
     * Focus value is the integral of the gradient image, so sharper images with stronger edges
     * score higher.
     */
    public double Compute(BufferedImage image, SignalGradient gradient, int nbCPU) {
        if (temp == null || !ImageTools.areDimensionsAndTypeEqual(image, temp)) {
            temp = null;
            temp = ImageNew.Same(image);
        }
        gradient.Filter(image, temp, nbCPU);
        IF.Integral(temp);
        return IF.Integral();
    }
}
