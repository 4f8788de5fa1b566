/*
 * Applies a wrapped thinning filter again and again, alternating between two work buffers, until a
 * pass leaves the image unchanged, and copies that stable image to the result. Optional anchor
 * points are reset after every pass to their value before it, so thinning never alters them.
 * Parameters are read from and written to the wrapped filter.
 */
package characterization.shapes.skeletons;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import processing.filters.SignalFilter;

public class Skeleton implements ISkeleton
{
	// Parameters
	private SignalFilter thining = null; // Thinning filter applied until the image is stable
	private BufferedImage[] temp = new BufferedImage[2];

	public Skeleton(SignalFilter thining)
		{this.thining = thining;}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType()); Filter(source, result, nbCPU); return result;}
	@Override
	public void Filter(BufferedImage source, BufferedImage Result, int nbCPU) { Filter(source, null, Result, nbCPU);}
	@Override
	public BufferedImage Filter(BufferedImage image, List<Coordinates> anchors, int nbCPU)
	{
		// Allocates a one-bit binary result, unlike the anchor-free overload, which keeps the
		// source type.
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Filter(image, anchors, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, List<Coordinates> list, BufferedImage Result, int nbCPU)
	{
		// Work images
		if ( temp[0] == null || !ImageTools.areDimensionsAndTypeEqual(temp[0], source) )
			{temp[0] = ImageNew.Same(source); temp[1] = ImageNew.Same(source);}
		// The source is copied and never written; buffers are reused while size and type match.
		ImageNew.Copy(source, temp[0]);

		// Iterations
		int nb = 0;
		Coordinates p = null;
		// There is no pass limit: the loop ends only when a pass, with anchors restored, changes
		// nothing. With nb 0, temp[0] goes to temp[1]; if equal, the final copy takes temp[1], the
		// latest output.
		while ( true )
		{
			thining.Filter(temp[nb%2], temp[(nb+1)%2], nbCPU);
			if ( list != null )
			{
				// Anchors keep their previous value
				int n = nb%2, n1 = (nb+1)%2;
				for ( Iterator<Coordinates> iter = list.iterator(); iter.hasNext(); )
				{
					p  = iter.next();
					// Anchor coordinates must lie inside the image, since the raster rejects
					// out-of-range samples.
					temp[n1].getRaster().setSample(p.X, p.Y, 0, temp[n].getRaster().getSample(p.X, p.Y, 0));
				}
			}

			if ( ImageTools.areEqual(temp[nb%2], temp[(nb+1)%2]) ) break; // Must be invariant
			nb++;
		}

		ImageNew.Copy(temp[(nb+1)%2], Result);
	}

	public DV Filter(DV source, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	@Override
	public void Filter(DV source, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	@Override
	public int BorderEffectSizeX() {return 0;}
	@Override
	public int BorderEffectSizeY() {return 0;}
	@Override
	public int BorderEffectSizeZ() {return 0;}

	// SignalFilter methods
	@Override
	public SignalFilter Clone() { throw new UnsupportedOperationException("Not supported (yet)."); }
	@Override
	public void Parameters(Object... parameters) { thining.Parameters(parameters); }
	@Override
	public List<Object> Parameters() { return thining.Parameters(); }
}
