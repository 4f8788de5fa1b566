/*
 * Holds a non-negative distance parameter for a gray-level image filter, set through Parameters or
 * the Filter overloads that take it. Every image Filter overload ends in the distance-taking
 * overload, which rejects colored images and then thins the source into the result.
 */
package characterization.shapes.skeletons;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.hedgehop.DistanceMapComputer;

import processing.filters.SignalFilter;
import processing.thresholding.Binary;

public class Prune implements SignalFilter
{
	private DistanceMapComputer dmc			= new DistanceMapComputer();	// Holding distance map instance
	private float distance;											// Holding distance parameter

	// Binary image
	private Binary       binary				= new Binary();					// Thresholding instance
	private BufferedImage bin				= null;							// Binary work image

	private short[][] neighbours	= null;											// Caching neighbours
	private boolean[][] bool	= null;
	private List<Coordinates> list	= new ArrayList<>(113);

	/**
	 * Stores the distance before delegating, since the two-argument chain reads it back from the
	 * field.
	 */
	public BufferedImage Filter(BufferedImage source, float distance, int nbCPU)
		{this.distance	= distance;	return Filter(source, nbCPU);}

	public void Filter(BufferedImage source, float distance, BufferedImage Result, int nbCPU)
	{
		// When called directly, a colored source is rejected before the field changes.
		if ( ImageTools.isColored(source) )
			throw new IllegalArgumentException("Only gray level images supported.");
		this.distance	= distance;

		Thin(source, Result);
	}

	// SignalFilter methods
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType()); Filter(source, result, nbCPU); return result;}
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {Filter(source, distance, result, nbCPU);}
	public DV Filter(DV source, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	@Override
	public void Filter(DV source, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	@Override
	public int BorderEffectSizeX() {return 0;}
	@Override
	public int BorderEffectSizeY() {return 0;}
	@Override
	public int BorderEffectSizeZ() {return 0;}

	private void Thin(BufferedImage source, BufferedImage result)
	{
		throw new UnsupportedOperationException("Outdated method... mandatory upgrade!");
	}

	@Override
	public SignalFilter Clone() { throw new UnsupportedOperationException("Not supported (yet)."); }
	@Override
	public void Parameters(Object... parameters)
	{
		if ( parameters.length != 1 )
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		// Only negative values are rejected, so zero is accepted; a non-Number argument fails the
		// cast with ClassCastException.
		if ( ((Number) parameters[0]).doubleValue() < 0.0)
			throw new IllegalArgumentException("Distance <= 0.0");
		distance = ((Number) parameters[0]).floatValue();
	}
	@Override
	public List<Object> Parameters() {List<Object> l = new ArrayList<>(1); l.add(distance);	return l;}
}
