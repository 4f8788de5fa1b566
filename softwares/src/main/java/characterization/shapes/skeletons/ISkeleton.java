/*
 * Declares a signal filter that also takes a list of anchor coordinates, writing either into a
 * given result image or into a new one.
 */
package characterization.shapes.skeletons;

import java.awt.image.BufferedImage;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import processing.filters.SignalFilter;

public interface ISkeleton extends SignalFilter
{
	public void Filter(BufferedImage source, List<Coordinates> anchors, BufferedImage result, int nbCPU);
	public BufferedImage Filter(BufferedImage source, List<Coordinates> anchors, int nbCPU);
}
