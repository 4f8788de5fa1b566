/*
 * Holds a thresholder built with argument 1, plus close, open, over-build and under-build
 * operators, as package-private fields; Process takes an image and a CPU count and throws
 * UnsupportedOperationException whenever it is called.
 */
package softwares.cmm.teleOphta;

import java.awt.image.BufferedImage;

import morphology.Close;
import morphology.Open;
import morphology.geodesic.OverBuildFAH;
import morphology.geodesic.UnderBuildFAH;

import processing.thresholding.Binary;

public class VesselDetectionZana {

	int coucou;

	//Filters.
	Binary binary = new Binary(1);

	//Morphology.
	Close close = new Close();
	Open open = new Open();
	OverBuildFAH over = new OverBuildFAH();
	UnderBuildFAH under = new UnderBuildFAH();

	/**
	 * Process selected image filtering.
	 * @param image
	 * @param nbCPU
	 */
	public void Process(BufferedImage image, int nbCPU) {
		throw new UnsupportedOperationException("To upgrade");
	}
}
