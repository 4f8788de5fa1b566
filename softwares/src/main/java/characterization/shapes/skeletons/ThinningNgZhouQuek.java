package characterization.shapes.skeletons;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import processing.filters.SignalFilter;

/**
 * One pass of a single-pass parallel thinning of binary objects (non null pixels), to be repeated
 * until stability (see Skeleton).
 * 
 * Every pixel is decided from the source only. A pixel P is an edge pixel if it has between 2 and
 * 6 object neighbours (8-neighbourhood) and exactly one 0 to 1 transition when its neighbours are
 * read around it. An edge pixel is deleted unless it is needed to keep a two-pixel thick line or a
 * 2x2 square: P is kept if (E is an edge and N, S are set), if (S is an edge and E, W are set), or
 * if E, SE and S are all edges. Outside the image is background; kept pixels keep their value.
 */
public class ThinningNgZhouQuek implements SignalFilter
{
	/** Neighbours of P, clockwise from north: N, NE, E, SE, S, SW, W, NW. */
	private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
	/**
	 * Edge compares each entry with the next one, so the eight offsets must stay in clockwise ring
	 * order.
	 */
	private static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};

	/**
	 * These hold per-call state, so one instance must not run two Filter calls at the same time.
	 */
	private int width, height;
	private boolean[] object = null;

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		if (ImageTools.isColored(source))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		width = source.getWidth();
		height = source.getHeight();
		WritableRaster wr = source.getRaster(), wrres = result.getRaster();
		// Only band 0 is read. Decisions use object, which the loop never writes, so every pixel
		// sees the unthinned source whatever the scan order.
		int[] values = wr.getSamples(0, 0, width, height, 0, (int[]) null);
		object = new boolean[values.length];
		for (int p = 0; p < values.length; p++) object[p] = values[p] != 0;

		for (int y = 0, p = 0; y < height; y++)
			for (int x = 0; x < width; x++, p++)
			{
				// Example: in a vertical line two pixels wide, the west pixel has an edge to its
				// east with N and S set, so it stays while the east pixel goes. A 2x2 square keeps
				// only its north-west pixel.
				boolean delete = object[p] && Edge(x, y)
						&& !(Edge(x+1, y) && Set(x, y-1) && Set(x, y+1))
						&& !(Edge(x, y+1) && Set(x+1, y) && Set(x-1, y))
						&& !(Edge(x+1, y) && Edge(x+1, y+1) && Edge(x, y+1));
				wrres.setSample(x, y, 0, delete ? 0 : values[p]);
			}
		object = null;
	}

	/** True if (x,y) is inside the image and in the object. */
	private boolean Set(int x, int y)
	{
		// Bounds are tested before indexing, so neighbours outside the image read as background.
		return 0 <= x && x < width && 0 <= y && y < height && object[y*width+x];
	}

	/** True if (x,y) is an object pixel with 2 to 6 object neighbours and one 0 to 1 transition. */
	private boolean Edge(int x, int y)
	{
		if (!Set(x, y)) return false;
		int nb = 0, transitions = 0;
		for (int i = 0; i < 8; i++)
		{
			boolean v = Set(x+DX[i], y+DY[i]);
			if (v) nb++;
			// (i+1)%8 wraps NW back to N, so the ring is closed. With only N and NE set, the
			// single transition is NW to N.
			if (!v && Set(x+DX[(i+1)%8], y+DY[(i+1)%8])) transitions++;
		}
		return 2 <= nb && nb <= 6 && transitions == 1;
	}

	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public int BorderEffectSizeX() {return 0;}
	@Override
	public int BorderEffectSizeY() {return 0;}
	@Override
	public int BorderEffectSizeZ() {return 0;}

	@Override
	public SignalFilter Clone() {return new ThinningNgZhouQuek();}

	/** No parameter. */
	@Override
	public void Parameters(Object... parameters)
	{
		if (parameters.length != 0) throw new IllegalArgumentException("No parameter required.");
	}

	@Override
	public List<Object> Parameters() {return new ArrayList<Object>(0);}
}
