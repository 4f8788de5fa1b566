/*
 * Removes nonzero pixels of a gray-level image whose 3x3 neighbourhood matches a directional
 * pattern. One sweep applies the eight patterns in order, each pass reading one buffer and writing
 * another, so removals in a pass never affect decisions in that same pass. The iteration overload
 * repeats whole sweeps through a second pair of buffers. Buffers and image size stay in fields
 * between calls, and the buffers are reallocated when the dimensions change.
 */
package characterization.shapes.skeletons;

import arrays.ArrayOperations;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import processing.filters.SignalFilter;

/*-********************************************************************************************************************************************************************
 |*| => Filter removes skeleton points whose neighbourhood matches one of eight directional patterns.
 \*-********************************************************************************************************************************************************************/
public class PruneRough implements SignalFilter
{
	// Kind of neighbourhood cells
	private static final int	HIGHER	= 1;		// Point must not be higher than this neighbour
	private static final int	LOWER	= 0;		// Neighbour must be smaller to match
	private static final int	OTHER	= -1;		// No matter what's the values on this pixel

	/**
	 * Row is dy+1 and column is dx+1 relative to the tested pixel.
	 */
	private int[][][]      Neighbourhood    = new int[8][3][3];	// Table containing the eight directional neighbourhoods
	/**
	 * Set at the start of each sweep and read by Thin and CompatibleNeighbourhood, so those rely
	 * on that assignment.
	 */
	private int height;											// Image height saved for speeding up
	private int width;											// Image width saved for speeding up
	private BufferedImage[] temp		    = new BufferedImage[2];		// For iteration
	private BufferedImage[] tampon			= new BufferedImage[2];		// For iteration

	// Initialization of neighbourhood
	public PruneRough() { CreateNeighbourhood(); }

	public BufferedImage Filter(BufferedImage source, int nbIterations, int nbCPU) {BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType()); Filter(source, nbIterations, result, nbCPU); return result;}
	/**
	 * For nbIterations of 2 or more, the first sweep writes tampon[0], then sweeps alternate
	 * between the two buffers and the last writes Result; e.g. 3 gives source to tampon[0] to
	 * tampon[1] to Result. nbCPU is not forwarded: every sweep gets 0.
	 */
	public void Filter(BufferedImage source, int nbIterations, BufferedImage Result, int nbCPU)
	{
		if ( tampon[0] == null || !ImageTools.areDimensionsEqual(tampon[0], source) )
			{tampon[0] = ImageNew.Same(source); tampon[1] = ImageNew.Same(source);}

		if ( nbIterations == 1 )
			{Filter(source, Result, 0); return;}
		Filter(source, tampon[0], 0);
		for ( int i = 1; i < nbIterations-1; i++ )
			Filter(tampon[(i+1)%2], tampon[i%2], 0);
		Filter(tampon[nbIterations%2], Result, 0);
	}

	// SignalFilter methods
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType()); Filter(source, result, nbCPU); return result;}
	@Override
	public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU)
	{
		if ( ImageTools.isColored(Original) )
			throw new IllegalArgumentException("Only gray level images supported.");

		width	= Original.getWidth();
		height	= Original.getHeight();

		if ( temp[0] == null || !ImageTools.areDimensionsEqual(temp[0], Original) )
			{temp[0] = ImageNew.Same(Original); temp[1] = ImageNew.Same(Original);}

		// Pass 0 writes temp[0]; after it, odd passes write temp[1] and even ones temp[0], so pass
		// 6 ends in temp[0], which pass 7 reads into Result.
		Thin(Original, temp[0], 0);
		for ( int i = 1; i < 7; i++ )
			Thin(temp[(i+1)%2], temp[i%2], i);
		Thin(temp[0],Result, 7);
	}

	public DV Filter(DV source, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	@Override
	public void Filter(DV source, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }

	// One directional pass: clears points whose neighbourhood matches pattern Num
	private void Thin(BufferedImage source, BufferedImage result, int Num)
	{
		WritableRaster wr = source.getRaster();
		WritableRaster wrres = result.getRaster();

		for ( int y = 0; y < height; y++ )
		for ( int x = 0; x < width;  x++ )
		{
			// Zero pixels stay zero; a nonzero pixel is cleared on a pattern match and otherwise
			// copied unchanged.
			if ( wr.getSample(x,y,0)			> 0 )
			{
				if ( CompatibleNeighbourhood(source, x, y, Num) )	wrres.setSample(x,y,0,0);
				else												wrres.setSample(x,y,0,wr.getSample(x,y,0));
			}
			else													wrres.setSample(x,y,0,0);
		}
		wrres = null;
		wr = null;
	}

	// Testing whether the neighbourhood of this point matches pattern Num
	private boolean CompatibleNeighbourhood(BufferedImage Original, int x, int y, int Num)
	{
		WritableRaster wr = Original.getRaster();
		for ( int i = -1; i < 2; i++)
		for ( int j = -1; j < 2; j++)
		{
			// OTHER cells and neighbours outside the image are skipped, so at a border only
			// in-image cells decide. The centre is HIGHER and compared with itself, so it always
			// passes.
			if ( Neighbourhood[Num][i+1][j+1] != OTHER && (y+i) >= 0 && (y+i) < height && (x+j) >= 0 && (x+j) < width )
			switch ( Neighbourhood[Num][i+1][j+1] )
			{
			// HIGHER needs the neighbour to be at least the centre value; LOWER needs it strictly
			// below. Pattern 0 example: centre 5, top 5, other neighbours 0 (top-right ignored)
			// matches, so the pixel is cleared.
			case HIGHER:	if (wr.getSample(x,y,0) > wr.getSample(x+j,y+i,0) ) return false;	break;
			case LOWER:		if (wr.getSample(x+j,y+i,0) >= wr.getSample(x,y,0)) return false;	break;
			default:		throw new Error ("Must not occured.");
			}
		}
		wr = null;
		return true;
	}

	// Neighbourhoods creation
	private void CreateNeighbourhood()
	{
		// Every pattern starts all LOWER with a HIGHER centre.
		for ( int i = 0; i < 8; i++ )
		{
			ArrayOperations.Fill(Neighbourhood[i], LOWER);          // Fill     at 0
			Neighbourhood[i][1][1]=HIGHER;           // Central  at 1
		}

		// Additional higher neighbours
		Neighbourhood[0][0][1] = HIGHER;
		Neighbourhood[1][0][2] = HIGHER;
		Neighbourhood[2][1][2] = HIGHER;
		Neighbourhood[3][2][2] = HIGHER;
		Neighbourhood[4][2][1] = HIGHER;
		Neighbourhood[5][2][0] = HIGHER;
		Neighbourhood[6][1][0] = HIGHER;
		Neighbourhood[7][0][0] = HIGHER;

		// Ignored neighbours
		Neighbourhood[0][0][2] = OTHER;
		Neighbourhood[1][1][2] = OTHER;
		Neighbourhood[2][2][2] = OTHER;
		Neighbourhood[3][2][1] = OTHER;
		Neighbourhood[4][2][0] = OTHER;
		Neighbourhood[5][1][0] = OTHER;
		Neighbourhood[6][0][0] = OTHER;
		Neighbourhood[7][0][1] = OTHER;
	}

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
	public void Parameters(Object... parameters) {}
	@Override
	public List<Object> Parameters() {return null;}
}
