/*
 * Labels connected components of 2D images and 3D volumes by breadth-first flood filling:
 * neighbouring pixels join a component only when they hold exactly the same value, and pixels
 * equal to the background value get label 0. Each Label overload scans pixels in row-major order,
 * seeds a new label at every unvisited non-background pixel, and drains a FIFO of Coordinates
 * through Mark1D or Mark3D until that component is complete. It then counts pixels per label into
 * Sizes and records each label's value in Colors, while ImportLabels loads an existing label map
 * instead. The label map, sizes, colours and bounding boxes built on demand are instance state
 * shared by every later call. So the extraction, deletion and border-cleaning methods must follow
 * a labeling or import made with the same image dimensions.
 */
package measures.cclh;

import arrays.ArrayFeatures;

import dv.DV;

import images.ImageNew;
import images.SubImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import utils.memory.Allocator;

/**
 * Inside Labels1D, -1 marks a pixel not yet visited (only while a Label call runs), 0 marks
 * background or a deleted component, and 1..Counter are component numbers assigned in order of
 * first appearance in the scan.
 */
public class FifoCcl implements ConnectedComponentLabeling
{
    /**
     * Int arrays for Labels1D and Sizes are obtained from this shared allocator, and Release's
     * result always replaces the field it is given, so an array handed back is never used again
     * through that field.
     */
    private final Allocator allocator = Allocator.Instance();

	/**
	 * Dimensions of the last labeled or imported data; every method that walks the label map
	 * indexes it as y * Width + x (plus z * Width * Height for volumes), so they must describe
	 * Labels1D exactly.
	 */
	private int Width, Height, Depth;
    /**
     * Number of entries in the label map; -1 until the first labeling or import.
     */
    private int Length = -1;
	/**
	 * Kept between calls and reused when the next input has the same length, so callers holding
	 * the array returned by Labels1D() see it overwritten by the next labeling.
	 */
	private int[]Labels1D = null;// Last label map computed
	/**
	 * Pixel count per label, indexed by label number; entry 0 counts background pixels plus those
	 * of deleted components.
	 */
	private int[]Sizes = null;// Sizes on each label
	/**
	 * Element type follows the input: int[], byte[] or short[] for int, byte or short data, which
	 * is why reuse checks the runtime type with instanceof before keeping it.
	 */
	private Object Colors = null;// An array of colors corresponding to the label number (i.e. index)
	/**
	 * Highest label assigned; DeleteCC does not lower it, so deleted components still occupy their
	 * slots up to Counter.
	 */
	private int Counter = -1;// Number of labels
    /**
     * A LinkedList, so the remove(0) done for every dequeued pixel takes constant time; a list
     * backed by an array would shift all remaining entries on each removal.
     */
    private List<Coordinates>fifo1D = new LinkedList<Coordinates>();
    /**
     * Queue for the 3D labelers; its Coordinates also carry the linear index, so neighbour offsets
     * need no recomputation from x, y and z.
     */
    private List<Coordinates>fifo3D = new LinkedList<Coordinates>();
	/**
	 * Null after every labeling or import and filled by ComputeBoundingBoxes; DeleteCC sets all
	 * four entries of a removed component to -1 to mark it as gone.
	 */
	private int[]minx, miny, maxx, maxy;// Boundings boxes of each label

    /**
     * Used only by the ImportLabels overloads to obtain Counter from the imported label values.
     */
    private ArrayFeatures AF = new ArrayFeatures();

    @Override
    public void Kill()
    {
        // The lists are emptied before being dropped, releasing the queued Coordinates even if
        // another reference to a list still exists.
        fifo1D.clear();
        fifo3D.clear();
        fifo3D = null;
        fifo1D = null;
        Sizes = allocator.Release(Sizes);
        Colors = null;
        Labels1D = allocator.Release(Labels1D);
        AF = null;
    }

    @Override
    public void ImportLabels(BufferedImage Original)
    {
        // The raw backing array is passed straight through, so the label values are read in the
        // buffer's own element order.
        switch (Original.getRaster().getDataBuffer().getDataType())
        {
            case DataBuffer.TYPE_BYTE:
                ImportLabels(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight());
                break;
            case DataBuffer.TYPE_USHORT:
                ImportLabels(((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight());
                break;
            case DataBuffer.TYPE_INT:
                ImportLabels(((DataBufferInt)Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight());
                break;
            default:
                throw new IllegalArgumentException("DataBuffer encoding not supported.");
        }
    }

    //Les valeurs des labels des imagettes doivent commencer a 0 puis aller jusqu'au nombre de CCs, sans trous!!!
	public void ImportLabels(byte[]Labels, int Width, int Height){ImportLabels(Labels, Width, Height, 1);}
    /**
     * Loads a ready-made label map instead of computing one, keeping the Label rules: 0 is
     * background, and components must be numbered 1..N with no gaps for Sizes and the later
     * per-label loops to line up.
     */
    public void ImportLabels(byte[]Labels, int Width, int Height, int Depth)
    {
        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        Length = Labels.length;

        // Bounding boxes of a previous labeling no longer match the new map; nulling them makes
        // ComputeBoundingBoxes rebuild them on demand.
        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

		// The label array is only reallocated when its length changes; a same-sized map from an
		// earlier call is overwritten in place.
		if ((Labels1D == null) || (Labels1D.length != Length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

		// Masking turns the signed byte into 0..255, for example byte -1 becomes label 255, so
		// high labels are not read as negative indices.
		for (int i = 0; i < Length; i++)Labels1D[i] = Labels[i] & 0xff;
		// Colors is not touched here, so after an import Colors() still returns whatever the last
		// Label call produced.
		Counter = AF.Maximum(Labels);

		// Sizes needs one slot per label value from 0 to Counter inclusive; every label value in
		// the map must lie in that range or the counting loop below goes out of bounds.
		if ((Sizes == null)||(Counter + 1 != Sizes.length))
        {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        }

		Arrays.fill(Sizes, 0);
		// Builds the histogram of labels: for the map {0,1,1,2,0,0} with Counter 2, Sizes becomes
		// {3,2,1}.
		for (int i = 0; i < Length;i++)Sizes[Labels1D[i]] += 1;
	}

    public void ImportLabels(short[]Labels, int Width, int Height){ImportLabels(Labels, Width, Height, 1);}
    /**
     * Same import as the byte version for 16-bit label maps.
     */
    public void ImportLabels(short[]Labels, int Width, int Height, int Depth)
    {
        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        Length = Labels.length;

        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

		if ((Labels1D == null) || (Labels1D.length != Length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

		// Masking with 0xffff reads the short as unsigned, so short -1 becomes label 65535 rather
		// than a negative index.
		for (int i = 0; i < Length; i++)Labels1D[i] = Labels[i] & 0xffff;
		Counter = AF.Maximum(Labels);

		if ((Sizes == null)||(Counter + 1 != Sizes.length))
        {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        }

		Arrays.fill(Sizes, 0);
		for (int i = 0; i < Length;i++)Sizes[Labels1D[i]] += 1;
	}

    public void ImportLabels(int[]Labels, int Width, int Height){ImportLabels(Labels, Width, Height, 1);}
	/**
	 * Same import for int label maps; values are copied as they are, so they must already be
	 * non-negative.
	 */
	public void ImportLabels(int[]Labels, int Width, int Height, int Depth)
    {
        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        Length = Labels.length;

        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

		if ((Labels1D == null)||(Labels1D.length != Length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }
        // A copy is taken, so later deletions edit this object's map and never the caller's array.
        System.arraycopy(Labels, 0, Labels1D, 0, Length);

		Counter = AF.Maximum(Labels);

		if ((Sizes == null)||(Counter + 1 != Sizes.length))
        {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        }
		else
        {
            // Zeroing is done only when the existing array is reused; the counting loop below adds
            // to whatever the array holds.
            Arrays.fill(Sizes, 0);
        }
		for (int i = 0; i < Length;i++)Sizes[Labels1D[i]] += 1;
	}

    /**
     * @param Original The image to labelize.
     * @param ForbiddenValue The background value.
     * @param EightConnex If true, then the labelization is "eight-connective" else it is "four-connective".
     * @return The number of connected components.
     */
    @Override
    public int Label(BufferedImage Original, int ForbiddenValue, boolean EightConnex)
    {
        // These fields are set again by the delegated overload, which also prepares Labels1D; the
        // work here only matters when the image type is rejected below.
        Height = Original.getHeight();
        Width = Original.getWidth();
        Depth = 1;
        Length = Width * Height;

        if ((Labels1D == null)||(Length != Labels1D.length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }
        Arrays.fill(Labels1D, -1);
        fifo1D.clear();
		Counter = 0;

        // Only single-band layouts whose buffer element matches a labeler overload are accepted;
        // packed RGB types fall to the default branch and throw.
        switch(Original.getType())
        {
            // A custom image is accepted only when its samples sit in an int buffer, which is then
            // labeled one int per pixel.
            case BufferedImage.TYPE_CUSTOM:
                switch(Original.getRaster().getDataBuffer().getDataType())
                {
                    case DataBuffer.TYPE_INT:
                            return Label(((DataBufferInt)Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight(), ForbiddenValue, EightConnex);

                    default:
                        throw new IllegalArgumentException("Unsupported DataBuffer type.");
                }

            case BufferedImage.TYPE_BYTE_GRAY:
                // The cast keeps the low bits so the comparison matches the signed bytes stored in
                // the buffer: ForbiddenValue 255 becomes (byte)-1, which is how a gray level of
                // 255 is stored.
                return Label(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight(), (byte)(ForbiddenValue), EightConnex);

            case BufferedImage.TYPE_USHORT_GRAY:
                 // The same narrowing for 16-bit gray: ForbiddenValue 65535 becomes (short)-1,
                 // matching the stored sample.
                 return Label(((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight(), (short)ForbiddenValue, EightConnex);

            default:

                throw new IllegalArgumentException("Image type not supported (yet).");
        }
	}

    @Override
    public int Label(int[]Original, int width, int height, int Background, boolean EightConnex)
    {
        // The scan indexes Original by y * width + x, so a length mismatch would read the wrong
        // pixels or run past the end.
        if (width * height != Original.length)
        {
            throw new IllegalArgumentException("Wrong dimensions <=> width * height != Original.length.");
        }

        Height = height;
        Width = width;
        Depth = 1;
        Length = Original.length;

        // Any boxes from a previous labeling are stale; nulling them makes ComputeBoundingBoxes
        // rebuild them for the new map.
        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

        if ((Labels1D == null)||(Length != Labels1D.length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }
        fifo1D.clear();
        // Every entry starts as -1 (unvisited); after the scan each pixel holds 0 or a label,
        // since the scan reaches every position it has not already labeled.
        Arrays.fill(Labels1D, -1);

        Counter = 0;
        int pos = 0;
		int x, y;
		for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
		{
			// Pixels already reached by an earlier flood fill carry their label and are skipped
			// here, so each component is seeded once.
			if (Labels1D[pos] == -1)
			{
				// Background is only ever labeled here by the scan, never by the flood fill,
				// because the fill requires equality with the seed value, which differs from
				// Background.
				if (Original[pos] == Background)Labels1D[pos] = 0;
				else
				{
					// Labels grow from 1 in scan order, so the component holding the first
					// non-background pixel in row-major order is always label 1.
					Counter++;
					// Mark1D labels the seed and enqueues it, so the do-while below always finds
					// at least one entry.
					Mark1D(x, y, pos, Counter);

                    // The seed's value is the membership test for the whole component, so regions
                    // of different non-background values stay separate even when they touch.
                    int Color = Original[pos];

                    // The fill reuses x and y as its working coordinates; the seed position is
                    // saved so the outer scan can resume from it afterward.
                    int X = x;
                    int Y = y;

                    int p, pp;
                    Coordinates c;
					do
					{
						// The oldest entry is taken first, making the fill breadth-first; the
						// queue only grows through Mark1D, so its peak size is bounded by the
						// component's pixel count.
						c = fifo1D.remove(0);
						x = c.X;
						y = c.Y;

                        // Queue entries carry only x and y, so the linear index is rebuilt: with
                        // width 5, x 2 and y 3 give p = 17.
                        p = (y * width) + x;

                        // The neighbour index may be negative or past a row edge, but the bounds
                        // test in the condition runs first and short-circuits before Labels1D is
                        // read.
                        pp = p - width;
						if (((y-1) >= 0)&&(Labels1D[pp] == -1))
						{
							// A neighbour is labeled at the moment it is found, not when it is
							// dequeued, so it fails the -1 test for every other pixel and is
							// queued at most once.
							if (Original[pp] == Color)Mark1D(x, y-1, pp, Counter);
						}

                        pp = p + width;
						if (((y+1) < height)&&(Labels1D[pp] == -1))
						{
							if (Original[pp] == Color)Mark1D(x, y+1, pp, Counter);
						}

						// The x bound is checked in addition to the index: for x = 0, p - 1 is the
						// last pixel of the previous row, which must not count as a neighbour.
						pp = p - 1;
						if (((x-1) >= 0)&&(Labels1D[pp] == -1))
						{
							if (Original[pp] == Color)Mark1D(x-1, y, pp, Counter);
						}

                        pp = p + 1;
						if (((x+1) < width)&&(Labels1D[pp] == -1))
						{
							if (Original[pp] == Color)Mark1D(x+1, y, pp, Counter);
						}

						// Adds the four diagonal neighbours for 8-connectivity; for the 2x2 map
						// {1,0 / 0,1} with background 0 this yields one component, whereas
						// 4-connectivity yields two.
						if(EightConnex)
						{
							pp = p - width - 1;
							if (((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[pp] == -1))
							{
								if (Original[pp] == Color)Mark1D(x-1, y-1, pp, Counter);
							}

                            pp = p - width + 1;
							if (((y-1) >= 0)&&((x+1) < width)&&(Labels1D[pp] == -1))
							{
								if (Original[pp] == Color)Mark1D(x+1, y-1, pp, Counter);
							}

                            pp = p + width - 1;
							if (((y+1) < height)&&((x-1) >= 0)&&(Labels1D[pp] == -1))
							{
								if (Original[pp] == Color)Mark1D(x-1, y+1, pp, Counter);
							}

                            pp = p + width + 1;
							if (((y+1) < height)&&((x+1) < width)&&(Labels1D[pp] == -1))
							{
								if (Original[pp] == Color)Mark1D(x+1, y+1, pp, Counter);
							}
						}

                        c = null;
					}while (!fifo1D.isEmpty());

                    // Restoring the seed position makes the row-major loop continue right after
                    // the seed rather than after the last pixel the fill visited.
                    x = X;
                    y = Y;
				}
			}
			pos++;
		}

        // Sizes and Colors are kept when the label count and the Colors element type both match
        // the previous run; Colors needs no clearing because the loop below writes every entry up
        // to Counter.
        if ((Sizes != null)&&(Counter + 1 == Sizes.length)&&(Colors instanceof int[])&&(((int[])Colors).length == Counter + 1))
        {
            Arrays.fill(Sizes, 0);
        }
		else
		{
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter+1);

            Colors = null;
			Colors = new int[Counter+1];
		}

		int pos1;
		int[]colors = (int[])Colors;
		// Every pixel writes its own value into its label's slot; all pixels of one label share
		// that value, so the last write equals every other. Slot 0 receives the background value,
		// since only background pixels are labeled 0 here.
		for(pos1 = 0; pos1 < Original.length; pos1++)
		{
			x = Labels1D[pos1];
			Sizes[x]++;
			colors[x] = Original[pos1];
		}
		colors = null;

		// The count excludes the background label, so an image made only of background returns 0
		// with Sizes and Colors of length 1.
		return Counter;
	}

    public int Label(byte[]Original, int width, int height, byte Background, boolean EightConnex)
    {
        if (width * height != Original.length)
        {
            throw new IllegalArgumentException("Wrong dimensions <=> width * height != Original.length.");
        }

        Height = height;
        Width = width;
        Depth = 1;
        Length = Original.length;

        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

        if ((Labels1D == null)||(Length != Labels1D.length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }
        fifo1D.clear();
        Arrays.fill(Labels1D, -1);

        Counter = 0;
        int pos = 0;
        int x, y;
        for (y = 0; y < height; y++)
        for (x = 0; x < width; x++)
        {
			if (Labels1D[pos] == -1)
			{
				// The seed test compares signed bytes directly, which is consistent because
				// Background is passed as a byte of the same encoding.
				if (Original[pos] == Background)Labels1D[pos] = 0;
				else
				{
					Counter++;
					Mark1D(x, y, pos, Counter);

                    // The value is widened without sign: byte -56 becomes 200, and every neighbour
                    // below is masked the same way so the comparison stays exact.
                    int Color = Original[pos] & 0xff;

                    int X = x;
                    int Y = y;

                    int p, pp;
                    Coordinates c;
					do
					{
						c = fifo1D.remove(0);
						x = c.X;
						y = c.Y;

                        p = (y * width) + x;

                        pp = p - width;
						if (((y-1) >= 0)&&(Labels1D[pp] == -1))
						{
							// Both sides are masked to 0..255, so two bytes match here exactly
							// when their raw bits are equal.
							if ((Original[pp] & 0xff) == Color)Mark1D(x, y-1, pp, Counter);
						}
						
                        pp = p + width;
						if (((y+1) < height)&&(Labels1D[pp] == -1))
						{
							if ((Original[pp] & 0xff) == Color)Mark1D(x, y+1, pp, Counter);
						}

                        pp = p - 1;
						if (((x-1) >= 0)&&(Labels1D[pp] == -1))
						{
							if ((Original[pp] & 0xff) == Color)Mark1D(x-1, y, pp, Counter);
						}

                        pp = p + 1;
						if (((x+1) < width)&&(Labels1D[pp] == -1))
						{
							if ((Original[pp] & 0xff) == Color)Mark1D(x+1, y, pp, Counter);
						}

						// Diagonal neighbours are tested only for 8-connectivity; each check
						// bounds both coordinates so a diagonal never wraps across a row edge.
						if(EightConnex)
						{
                            pp = p - width - 1;
							if (((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xff) == Color)Mark1D(x-1, y-1, pp, Counter);
							}

                            pp = p - width + 1;
							if (((y-1) >= 0)&&((x+1) < width)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xff) == Color)Mark1D(x+1, y-1, pp, Counter);
							}

                            pp = p + width - 1;
							if (((y+1) < height)&&((x-1) >= 0)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xff) == Color)Mark1D(x-1, y+1, pp, Counter);
							}

                            pp = p + width + 1;
							if (((y+1) < height)&&((x+1) < width)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xff) == Color)Mark1D(x+1, y+1, pp, Counter);
							}
						}

                        c = null;
					}while (!fifo1D.isEmpty());

                    x = X;
                    y = Y;
				}
			}
			pos++;
		}

        // Keeps the arrays only if Colors already is a byte[] of the right length; after a run on
        // int data it is replaced by a fresh byte array.
        if((Sizes != null)&&(Counter + 1 == Sizes.length)&&(Colors instanceof byte[])&&(((byte[])Colors).length == Counter + 1))
        {
            Arrays.fill(Sizes, 0);
        }
		else
		{
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);

            Colors = null;
			Colors = new byte[Counter + 1];
		}

		int pos1;
		byte[]colors = (byte[])Colors;
		for(pos1 = 0; pos1 < Original.length; pos1++)
		{
			x = Labels1D[pos1];
			Sizes[x]++;
			// The raw signed byte is stored, so a component of gray 200 shows up in Colors() as
			// -56 and callers must mask with 0xff to read it.
			colors[x] = Original[pos1];
		}
		return Counter;
	}

    public int Label(short[]Original, int width, int height, short Background, boolean EightConnex)
    {
        if (width * height != Original.length)
        {
            throw new IllegalArgumentException("Wrong dimensions <=> width * height != Original.length.");
        }

        Height = height;
        Width = width;
        Depth = 1;
        Length = Original.length;

        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

        if ((Labels1D == null)||(Length != Labels1D.length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }
        fifo1D.clear();
        Arrays.fill(Labels1D, -1);

        Counter = 0;
        int pos = 0;
        int x, y;
		for (y = 0; y < height; y++)
        for (x = 0; x < width; x++)
        {
			if (Labels1D[pos] == -1)
			{
				// Seed and Background are both shorts, so the unmasked comparison here still
				// matches the same bit pattern.
				if (Original[pos] == Background)Labels1D[pos] = 0;
				else
				{
					Counter++;
					Mark1D(x, y, pos, Counter);

                    // Masking with 0xffff keeps values above 32767 positive; the neighbour tests
                    // apply the same mask to both sides.
                    int Color = Original[pos] & 0xffff;

                    int X = x;
                    int Y = y;

                    int p, pp;
                    Coordinates c;
					do
					{
						c = fifo1D.remove(0);
						x = c.X;
						y = c.Y;
	
                        p = (y * width) + x;

                        pp = p - width;
						if (((y-1) >= 0)&&(Labels1D[pp] == -1))
						{
							if ((Original[pp] & 0xffff) == Color)Mark1D(x, y-1, pp, Counter);
						}
			
                        pp = p + width;
						if (((y+1) < height)&&(Labels1D[pp] == -1))
						{
							if ((Original[pp] & 0xffff) == Color)Mark1D(x, y+1, pp, Counter);
						}

                        pp = p - 1;
						if (((x-1) >= 0)&&(Labels1D[pp] == -1))
						{
							if ((Original[pp] & 0xffff) == Color)Mark1D(x-1, y, pp, Counter);
						}

                        pp = p + 1;
						if (((x+1) < width)&&(Labels1D[pp] == -1))
						{
							if ((Original[pp] & 0xffff) == Color)Mark1D(x+1, y, pp, Counter);
						}

						// Diagonal steps are ±width ± 1 from p, each guarded on both axes to stay
						// inside the image.
						if(EightConnex)
						{
                            pp = p - width - 1;
							if (((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xffff) == Color)Mark1D(x-1, y-1, pp, Counter);
							}

                            pp = p - width + 1;
							if (((y-1) >= 0)&&((x+1) < width)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xffff) == Color)Mark1D(x+1, y-1, pp, Counter);
							}

                            pp = p + width - 1;
							if (((y+1) < height)&&((x-1) >= 0)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xffff) == Color)Mark1D(x-1, y+1, pp, Counter);
							}

                            pp = p + width + 1;
							if (((y+1) < height)&&((x+1) < width)&&(Labels1D[pp] == -1))
							{
								if ((Original[pp] & 0xffff) == Color)Mark1D(x+1, y+1, pp, Counter);
							}
						}

                        c = null;
					}while (!fifo1D.isEmpty());
						
                    x = X;
                    y = Y;
				}
			}
			pos++;
		}

        // Colors is replaced by a short[] when the previous run stored another element type or a
        // different label count.
        if ((Sizes != null) && (Counter + 1 == Sizes.length) && (Colors instanceof short[]) && (((short[])Colors).length == Counter + 1))
        {
            Arrays.fill(Sizes, 0);
        }
		else
        {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);

            Colors = null;
            Colors = new short[Counter+1];
        }

		int pos1;
		short[]colors = (short[])Colors;
		for(pos1 = 0; pos1 < Original.length; pos1++)
		{
            x = Labels1D[pos1];
            Sizes[x]++;
            // Values are stored as signed shorts; a component of level 40000 appears as a negative
            // short in Colors().
            colors[x] = Original[pos1];
		}
		return Counter;
	}

    @Override
    public int Label(DV Original, int Background, boolean TwentySixConnex)
    {
        // Only single-channel volumes are handled, since each voxel must be one comparable value.
        if (Original.Channel != 1)throw new IllegalArgumentException("DV with multiple channels => Not supported.");
        switch (Original.Type)
        {
            case DV.TYPE_BYTE_GRAY:
                    // Background is narrowed to match the stored element type, as in the 2D image
                    // entry point.
                    return Label(Original.getDataBufferByte(0), Original.SizeX, Original.SizeY, Original.SizeZ, (byte)Background, TwentySixConnex);
            case DV.TYPE_SHORT_GRAY:
                    return Label(Original.getDataBufferShort(0), Original.SizeX, Original.SizeY, Original.SizeZ, (short)Background, TwentySixConnex);
            case DV.TYPE_INT_GRAY:
                    return Label(Original.getDataBufferInt(0), Original.SizeX, Original.SizeY, Original.SizeZ, Background, TwentySixConnex);
            default:
                    throw new IllegalArgumentException("DV type not supported.");
        }
    }

    @Override
    public int Label(int[]Original, int width, int height, int depth, int Background, boolean TwentySixConnex)
    {
        // The product covers every voxel; a mismatch means the row and slice strides below would
        // not describe Original.
        if (width * height * depth != Original.length)
        {
            throw new IllegalArgumentException("Wrong given dimensions <=> width * height * depth != Original.length.");
        }

        Height = height;
        Width  = width;
        Depth  = depth;
        Length = Original.length;
        // zpm1 is the stride between slices: with width 4 and height 3 it is 12, so voxel (1,2,1)
        // sits at 12 + 8 + 1 = 21 and its neighbour below in z sits at 9.
        int zpm1 = height * width;

        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

        if ((Labels1D == null)||(Original.length != Labels1D.length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        fifo3D.clear();
        Arrays.fill(Labels1D, -1);

        Counter  = 0;
        int pos = 0;
        int x, y, z;
		for (z = 0; z < depth; z++)
		for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
		{
			if (Labels1D[pos] == -1)
			{
				if (Original[pos] == Background)Labels1D[pos] = 0;
				else
				{
					Counter++;
					// Mark3D stores the linear index with the coordinates, so the fill never has
					// to recompute it.
					Mark3D(x, y, z, pos, Counter);

                    int Color = Original[pos];

                    int X   = x  ;
                    int Y   = y  ;
                    int Z   = z  ;
                    // The linear index is also saved because the fill overwrites pos, and the
                    // scan's increment must continue from the seed.
                    int POS = pos;

                    int p;
                    Coordinates c;
					do
					{
						// The entry is read before it is removed; pos is taken from the stored
						// index rather than rebuilt from x, y and z.
						c = fifo3D.get(0);
						x = c.X;
						y = c.Y;
						z = c.Z;

                        pos = c.Pos;

                        fifo3D.remove(0);

                        // The six face neighbours come first and are tested whatever the
                        // connectivity flag; each bound check precedes the array read so
                        // out-of-range indices are never used.
                        p = pos - zpm1;
						if (((z - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if (Original[p] == Color)Mark3D(x, y, z-1, p, Counter);
						}

                        // The upper z bound uses depth, so the last slice never reaches past the
                        // array end.
                        p = pos + zpm1;
						if (((z + 1) < depth)&&(Labels1D[p] == -1))
						{
							if (Original[p] == Color)Mark3D(x, y, z+1, p, Counter);
						}

                        p = pos - width;
						if (((y - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if (Original[p] == Color)Mark3D(x, y-1, z, p, Counter);
						}

                        p = pos + width;
						if (((y + 1) < height)&&(Labels1D[p] == -1))
						{
							if (Original[p] == Color)Mark3D(x, y+1, z, p, Counter);
						}
	
						p = pos - 1;
						if (((x - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if (Original[p] == Color)Mark3D(x-1, y, z, p, Counter);
						}

                        p = pos + 1;
						if (((x + 1) < width)&&(Labels1D[p] == -1))
						{
							if (Original[p] == Color)Mark3D(x+1, y, z, p, Counter);
						}

						// Adds the 20 edge and corner neighbours: 8 in the slice below, 4
						// diagonals in the same slice and 8 in the slice above, which with the 6
						// faces makes 26.
						if(TwentySixConnex)
						{
                            // Slice z-1: the voxel directly below was already handled as a face
                            // neighbour, so this block holds the other eight positions of that 3x3
                            // layer.
                            p = pos - zpm1 - width - 1;
							if (((z-1) >= 0)&&((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - width;
							if (((z-1) >= 0)&&((y-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - width + 1;
							if (((z-1) >= 0)&&((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y-1, z-1, p, Counter);
							}
	
                            p = pos - zpm1 - 1;
							if (((z-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y, z-1, p, Counter);
							}

                            p = pos - zpm1 + 1;
							if (((z-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y, z-1, p, Counter);
							}

                            p = pos - zpm1 + width - 1;
							if (((z-1) >= 0)&&((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y+1, z-1, p, Counter);
							}

                            p = pos - zpm1 + width;
							if (((z-1) >= 0)&&((y+1) < height)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x, y+1, z-1, p, Counter);
							}

                            p = pos - zpm1 + width + 1;
							if (((z-1) >= 0)&&((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y+1, z-1, p, Counter);
							}


                            // Only the four diagonals of the current slice remain; its four
                            // edge-adjacent voxels are faces handled above.
                            p = pos - width - 1;
							if (((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y-1, z, p, Counter);
							}

                            p = pos - width + 1;
							if (((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y-1, z, p, Counter);
							}

                            p = pos + width - 1;
							if (((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y+1, z, p, Counter);
							}

                            p = pos + width + 1;
							if (((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y+1, z, p, Counter);
							}


                            // Slice z+1 mirrors the z-1 block with +zpm1, each candidate guarded
                            // by all the axes it moves along.
                            p = pos + zpm1 - width - 1;
							if (((z+1) < depth)&&((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - width;
							if (((z+1) < depth)&&((y-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - width + 1;
							if (((z+1) < depth)&&((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - 1;
							if (((z+1) < depth)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y, z+1, p, Counter);
							}

                            p = pos + zpm1 + 1;
							if (((z+1) < depth)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y, z+1, p, Counter);
							}

                            p = pos + zpm1 + width - 1;
							if (((z+1) < depth)&&((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x-1, y+1, z+1, p, Counter);
							}

                            p = pos + zpm1 + width;
							if (((z+1) < depth)&&((y+1) < height)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x, y+1, z+1, p, Counter);
							}

                            p = pos + zpm1 + width + 1;
							if (((z+1) < depth)&&((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if (Original[p] == Color)Mark3D(x+1, y+1, z+1, p, Counter);
							}
						}
					}while (!fifo3D.isEmpty());

                    // All four scan variables are restored together; restoring only x, y and z
                    // would leave pos pointing at the last dequeued voxel.
                    x   = X;
                    y   = Y;
                    z   = Z;
                    pos = POS;
				}
			}
			pos++;
		}

        // The reuse test is written in negated form, but as in 2D the arrays are kept only when
        // their length and the Colors element type already match.
        if ((Sizes  == null)||(Sizes.length != Counter + 1)||!(Colors instanceof int[])||(((int[])Colors).length != Counter + 1))
        {
            Colors = null;
			Colors = new int[Counter + 1];

            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        }
		else
		{
            Arrays.fill(Sizes, 0);
        }

        int pos1;
		int[]colors = (int[])Colors;
		// Runs over every voxel of every slice, so Sizes counts whole 3D components and Colors
		// holds one value per label.
		for(pos1 = 0; pos1 < Labels1D.length; pos1++)
		{
			x = Labels1D[pos1];
			Sizes[x]++;
			colors[x] = Original[pos1];
		}
		colors = null;

		return Counter;
	}

    @Override
    public int Label(byte[]Original, int width, int height, int depth, byte Background, boolean TwentySixConnex)
    {
        if (width * height * depth != Original.length)
        {
            throw new IllegalArgumentException("Wrong given dimensions <=> width * height * depth != Original.length.");
        }

        Height = height;
        Width = width;
        Depth = depth;
        Length = Original.length;
        int zpm1 = height * width;

        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

        if ((Labels1D == null)||(Original.length != Labels1D.length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        fifo3D.clear();
		Arrays.fill(Labels1D, -1);

		Counter = 0;
		
        int pos = 0;
		int x, y, z;
		for (z = 0; z < depth; z++)
		for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
		{
			if (Labels1D[pos] == -1)
			{
				if (Original[pos] == Background)Labels1D[pos] = 0;
				else
				{
					Counter++;
					Mark3D(x, y, z, pos, Counter);

                    // Masked to 0..255, so byte -1 is compared as 255 against each masked
                    // neighbour.
                    int Color = Original[pos] & 0xff;

                    int X = x;
                    int Y = y;
                    int Z = z;
                    int POS = pos;

                    int p;
                    Coordinates c;
					do
					{
						c = fifo3D.get(0);
						x = c.X;
						y = c.Y;
						z = c.Z;
                        pos = c.Pos;
                        fifo3D.remove(0);

                        p = pos - zpm1;
						if (((z - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xff) == Color)Mark3D(x, y, z-1, p, Counter);
						}

                        p = pos + zpm1;
						if (((z + 1) < depth)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xff) == Color)Mark3D(x, y, z+1, p, Counter);
						}

                        p = pos - width;
						if (((y - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xff) == Color)Mark3D(x, y-1, z, p, Counter);
						}

                        p = pos + width;
						if (((y + 1) < height)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xff) == Color)Mark3D(x, y+1, z, p, Counter);
						}

                        p = pos - 1;
						if (((x - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xff) == Color)Mark3D(x-1, y, z, p, Counter);
						}

                        p = pos + 1;
						if (((x + 1) < width)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xff) == Color)Mark3D(x+1, y, z, p, Counter);
						}

						if(TwentySixConnex)
						{
                            p = pos - zpm1 - width - 1;
							if (((z-1) >= 0)&&((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - width;
							if (((z-1) >= 0)&&((y-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - width + 1;
							if (((z-1) >= 0)&&((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - 1;
							if (((z-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y, z-1, p, Counter);
							}

                            p = pos - zpm1 + 1;
							if (((z-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y, z-1, p, Counter);
							}

                            p = pos - zpm1 + width - 1;
							if (((z-1) >= 0)&&((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y+1, z-1, p, Counter);
							}

                            p = pos - zpm1 + width;
							if (((z-1) >= 0)&&((y+1) < height)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x, y+1, z-1, p, Counter);
							}

                            p = pos - zpm1 + width + 1;
							if (((z-1) >= 0)&&((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y+1, z-1, p, Counter);
							}

                            p = pos - width - 1;
							if (((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y-1, z, p, Counter);
							}

                            p = pos - width + 1;
							if (((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y-1, z, p, Counter);
							}

                            p = pos + width - 1;
							if (((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y+1, z, p, Counter);
							}

                            p = pos + width + 1;
							if (((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y+1, z, p, Counter);
							}

                            p = pos + zpm1 - width - 1;
							if (((z+1) < depth)&&((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - width;
							if (((z+1) < depth)&&((y-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - width + 1;
							if (((z+1) < depth)&&((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - 1;
							if (((z+1) < depth)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y, z+1, p, Counter);
							}

                            p = pos + zpm1 + 1;
							if (((z+1) < depth)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y, z+1, p, Counter);
							}

                            p = pos + zpm1 + width - 1;
							if (((z+1) < depth)&&((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x-1, y+1, z+1, p, Counter);
							}

                            p = pos + zpm1 + width;
							if (((z+1) < depth)&&((y+1) < height)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x, y+1, z+1, p, Counter);
							}

                            p = pos + zpm1 + width + 1;
							if (((z+1) < depth)&&((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xff) == Color)Mark3D(x+1, y+1, z+1, p, Counter);
							}
						}
					}while (!fifo3D.isEmpty());

                    x = X;
                    y = Y;
                    z = Z;
                    pos = POS;
				}
			}
			pos++;
		}
		
        // Switches Colors to byte[] when the previous run stored ints or shorts, or a different
        // number of labels.
        if ((Sizes == null)||(Sizes.length != Counter + 1)||!(Colors instanceof byte[])||(((byte[])Colors).length != Counter + 1))
        {
            Colors = null;
			Colors = new byte[Counter + 1];

            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
		}
		else
		{
            Arrays.fill(Sizes, 0);
        }

        int pos1;
		byte[]colors = (byte[])Colors;
		for(pos1 = 0; pos1 < Labels1D.length; pos1++)
		{
			x = Labels1D[pos1];
			Sizes[x]++;
			// Stores the signed byte as read from the volume; callers mask with 0xff to get the
			// level.
			colors[x] = Original[pos1];
		}
		colors = null;

		return Counter;
	}

    @Override
    public int Label(short[]Original, int width, int height, int depth, short Background, boolean TwentySixConnex)
    {
        if (width * height * depth != Original.length)
        {
            throw new IllegalArgumentException("Wrong given dimensions <=> width * height * depth != Original.length.");
        }

        Height = height;
        Width = width;
        Depth = depth;
        Length = Original.length;
        int zpm1 = height * width;

        maxy = null;
        maxx = null;
        miny = null;
        minx = null;

        if ((Labels1D == null)||(Original.length != Labels1D.length))
        {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }
        fifo3D.clear();
		Arrays.fill(Labels1D, -1);

		Counter = 0;

        int pos = 0;
		int x, y, z;
		for (z = 0; z < depth; z++)
		for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
		{
			if (Labels1D[pos] == -1)
			{
				if (Original[pos] == Background)Labels1D[pos] = 0;
				else
				{
					Counter++;
					Mark3D(x, y, z, pos, Counter);

                    // Masked to 0..65535 so levels above 32767 compare correctly with the masked
                    // neighbours.
                    int Color = Original[pos] & 0xffff;

                    int X = x;
                    int Y = y;
                    int Z = z;
                    int POS = pos;

                    int p;
                    Coordinates c;
					do
					{
						c = fifo3D.get(0);
						x = c.X;
						y = c.Y;
						z = c.Z;
                        pos = c.Pos;

                        fifo3D.remove(0);

                        p = pos - zpm1;
						if (((z - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xffff) == Color)Mark3D(x, y, z-1, p, Counter);
						}

                        p = pos + zpm1;
						if (((z + 1) < depth)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xffff) == Color)Mark3D(x, y, z+1, p, Counter);
						}

                        p = pos - width;
						if (((y - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xffff) == Color)Mark3D(x, y-1, z, p, Counter);
						}

                        p = pos + width;
						if (((y + 1) < height)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xffff) == Color)Mark3D(x, y+1, z, p, Counter);
						}

                        p = pos - 1;
						if (((x - 1) >= 0)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y, z, p, Counter);
						}

                        p = pos + 1;
						if (((x + 1) < width)&&(Labels1D[p] == -1))
						{
							if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y, z, p, Counter);
						}

						if(TwentySixConnex)
						{
							p = pos - zpm1 - width - 1;
							if (((z-1) >= 0)&&((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - width;
							if (((z-1) >= 0)&&((y-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - width + 1;
							if (((z-1) >= 0)&&((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y-1, z-1, p, Counter);
							}

                            p = pos - zpm1 - 1;
							if (((z-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y, z-1, p, Counter);
							}

                            p = pos - zpm1 + 1;
							if (((z-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y, z-1, p, Counter);
							}

                            p = pos - zpm1 + width - 1;
							if (((z-1) >= 0)&&((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y+1, z-1, p, Counter);
							}

                            p = pos - zpm1 + width;
							if (((z-1) >= 0)&&((y+1) < height)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x, y+1, z-1, p, Counter);
							}

                            p = pos - zpm1 + width + 1;
							if (((z-1) >= 0)&&((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y+1, z-1, p, Counter);
							}

                            p = pos - width - 1;
							if (((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y-1, z, p, Counter);
							}

                            p = pos - width + 1;
							if (((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y-1, z, p, Counter);
							}

                            p = pos + width - 1;
							if (((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y+1, z, p, Counter);
							}

                            p = pos + width + 1;
							if (((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y+1, z, p, Counter);
							}

                            p = pos + zpm1 - width - 1;
							if (((z+1) < depth)&&((y-1) >= 0)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - width;
							if (((z+1) < depth)&&((y-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - width + 1;
							if (((z+1) < depth)&&((y-1) >= 0)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y-1, z+1, p, Counter);
							}

                            p = pos + zpm1 - 1;
							if (((z+1) < depth)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y, z+1, p, Counter);
							}

                            p = pos + zpm1 + 1;
							if (((z+1) < depth)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y, z+1, p, Counter);
							}

                            p = pos + zpm1 + width - 1;
							if (((z+1) < depth)&&((y+1) < height)&&((x-1) >= 0)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x-1, y+1, z+1, p, Counter);
							}

                            p = pos + zpm1 + width;
							if (((z+1) < depth)&&((y+1) < height)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x, y+1, z+1, p, Counter);
							}

                            p = pos + zpm1 + width + 1;
							if (((z+1) < depth)&&((y+1) < height)&&((x+1) < width)&&(Labels1D[p] == -1))
							{
								if ((Original[p] & 0xffff) == Color)Mark3D(x+1, y+1, z+1, p, Counter);
							}
						}
					}while (!fifo3D.isEmpty());

                    x = X;
                    y = Y;
                    z = Z;
                    pos = POS;
				}
			}
			pos++;
		}
	
        // Colors becomes a short[] of Counter + 1 entries unless an identical one is already
        // present.
        if ((Sizes == null)||(Sizes.length != Counter + 1)||!(Colors instanceof short[])||(((short[])Colors).length != Counter + 1))
        {
            Colors = null;
			Colors = new short[Counter + 1];

            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
		}
		else
		{
            Arrays.fill(Sizes, 0);
        }

        int pos1;
		short[]colors = (short[])Colors;
		for(pos1 = 0; pos1 < Labels1D.length; pos1++)
		{
			x = Labels1D[pos1];
			Sizes[x]++;
			// Values are stored as signed shorts, matching the input's own encoding.
			colors[x] = Original[pos1];
		}
		colors = null;

		return Counter;
	}

	/**
	 * Mark pixels (2D) with label count and add the pixel coordinates in the FIFO.
	 * @param x : X coordinate of the pixel to mark.
	 * @param y : Y coordinate of the pixel to mark.
     * @param pos : index of the pixel in the label map.
     * @param count : the current compnent number!
	 */
	
	private void Mark1D(int x, int y, int pos, int count)
	{
        // Enqueue and label together: because the label is set before the entry is dequeued, every
        // neighbour test sees it as visited and the pixel cannot be queued a second time.
        fifo1D.add(new Coordinates(x, y));
        Labels1D[pos] = count;
	}

    /**
     * The 3D counterpart of Mark1D; the stored linear index lets the fill step to neighbours with
     * constant offsets.
     */
    private void Mark3D(int x, int y, int z, int pos, int count)
    {
        // The pixel's linear index is stored alongside its coordinates and read back as the queue
        // entry's position.
        fifo3D.add(new Coordinates(x, y, z, pos));
        Labels1D[pos] = count;
    }

    //Suppose que l'array Labels1D a ett previsement fill.
    /**
     * Gives the boundings of each connected components n .i.e. minimum
     * and maximum X position and Y position.
     * The boundings are computed only once after each labeling.
     */
    @Override
    public void ComputeBoundingBoxes()
    {
        // Recomputes only when minx is null; each Label or ImportLabels call nulls the arrays, so
        // boxes are built once per labeling and the -1 markers written by deletions survive later
        // calls.
        if (minx == null)
        {
            // One slot per label including 0; slot 0 keeps its start values because background
            // pixels are skipped below.
            minx = new int[Counter + 1];
            maxx = new int[minx.length];
            miny = new int[minx.length];
            maxy = new int[minx.length];

            // Minima start at the largest possible value plus one and maxima at 0, so the first
            // pixel of a label sets all four. A label with no pixels keeps minx = Width and maxx =
            // 0, an empty box that loops from min to max never enter.
            Arrays.fill(minx, Width);
            Arrays.fill(miny, Height);
            Arrays.fill(maxx, 0);
            Arrays.fill(maxy, 0);

            int pos = 0;
            int x, y, v;
            // Walks Height rows of Width pixels, the first Width * Height entries of Labels1D; for
            // a 3D labeling that is slice z = 0 only.
            for(y = 0; y < Height; y++)
            for(x = 0; x < Width; x++)
            {
                 // Positive labels only: 0 is background or deleted, and no -1 remains once a
                 // labeling has finished.
                 if(0 < Labels1D[pos])
                 {
                     v = Labels1D[pos];

                     if(x < minx[v])minx[v] = x;
                     if(maxx[v] < x)maxx[v] = x;
                     if(y < miny[v])miny[v] = y;
                     if(maxy[v] < y)maxy[v] = y;
                 }
                 pos++;
            }
       }
    }

    //Renvoie toutes les sousimagettes depuis l'image d'origine.
    @Override
    public BufferedImage[] SeparateAllComponents(BufferedImage Source, int Threshold, int Margin)
    {
        // Requires a prior labeling or import, since the crops are driven entirely by the label
        // map.
        if(Labels1D == null)throw new NullPointerException("Execution of method Label(Image, ***) required before this one.");
        if((Source != null)&&((Source.getWidth() != Width)||(Source.getHeight() != Height)))throw new IllegalArgumentException("This image must have identic dimensions than image used to label.");

        // Indexed by label number: slot 0 and components smaller than Threshold stay null.
        BufferedImage[]list = new BufferedImage[Counter + 1];
        // Adds 1 because max - min is one less than the box size: with minx 3, maxx 7 and Margin 2
        // the crop is 7 - 3 + 5 = 9 pixels wide, the 5-pixel box plus 2 on each side.
        int marge = (Margin << 1) + 1;

        // Builds the boxes for the current labeling if not yet done; the loops below read them
        // directly.
        ComputeBoundingBoxes();

        WritableRaster wrs = Source.getRaster();
        WritableRaster wri = null;

        int channel;
        // The band count copied per pixel depends on the image type; any type not listed is
        // rejected before any crop is made.
        switch (Source.getType())
        {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
                channel = 3;
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                channel = 1;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        int minix, miniy, maxix, maxiy;
        int i, x, y, c, pos;
        for(i = 1; i <= Counter; i++)
        {
            // Components removed by DeleteCC have size 0, so any Threshold above 0 skips them.
            if (Sizes[i] >= Threshold)
            {
                minix = minx[i];
                miniy = miny[i];
                maxix = maxx[i];
                maxiy = maxy[i];

                // The crop uses the source's own type, so samples can be copied band for band
                // without conversion.
                BufferedImage image = list[i] = new BufferedImage(maxix - minix + marge, maxiy - miniy + marge, Source.getType());
                wri = image.getRaster();

                for(y = miniy; y <= maxiy; y++)
                {
                    // pos starts at the row's first box pixel and advances with x, so it always
                    // equals y * Width + x.
                    for(x = minix, pos = y * Width + x; x <= maxix; x++, pos++)
                    {
                        // Only pixels of this label are copied; box pixels belonging to other
                        // components or background keep the new image's initial samples.
                        if (Labels1D[pos] == i)
                        {
                            for (c = 0; c < channel; c++)
                            {
                                // Shifting by -minix + Margin puts the box's left edge at column
                                // Margin: source x 3 with minx 3 and Margin 2 lands at column 2.
                                wri.setSample(x - minix + Margin, y - miniy + Margin, c, wrs.getSample(x, y, c));
                            }
                        }
                    }
                }
                image = null;
                wri = null;
            }
        }
        return list;
    }

    //Retourne les imagettes (premiere bande seulement) des composantes ne touchant pas le bord de l'image.
    @Override
    public BufferedImage[] SeparateComponents(BufferedImage Source, int Threshold, int Margin)
    {
        // Same preconditions as SeparateAllComponents, but the image must be given and match the
        // labeling's size.
        if(Labels1D == null)throw new NullPointerException("Execution of Label(Image, ***) method required before this one.");
        if((Width != Source.getWidth())||(Height != Source.getHeight()))throw new IllegalArgumentException("This image must have identic dimension than image used to label.");

        // Label-indexed as before; components on the image border are left null as well as small
        // ones.
        BufferedImage[]list = new BufferedImage[Counter + 1];
        int marge = (Margin << 1) + 1;

        ComputeBoundingBoxes();

        WritableRaster wrs = Source.getRaster();
        WritableRaster wri = null;

        int minix, miniy, maxix, maxiy;
        int i, x, y, pos;
        for(i = 1; i <= Counter; i++)
        {
            // A component is kept only when its box stays clear of all four image edges and it has
            // at least Threshold pixels.
            if ((Sizes[i] >= Threshold)&&(minx[i] != 0)&&(miny[i] != 0)&&(maxx[i] != Width - 1)&&(maxy[i] != Height - 1))
            {
                minix = minx[i];
                miniy = miny[i];
                maxix = maxx[i];
                maxiy = maxy[i];

                BufferedImage image = new BufferedImage(maxix - minix + marge, maxiy - miniy + marge, Source.getType());
                wri = image.getRaster();

                for(y = miniy; y <= maxiy; y++)
                {
                    for(x = minix, pos = y * Width + x; x <= maxix; x++, pos++)
                    {
                        // Only band 0 is copied, so for multi-band images the other bands of each
                        // crop keep their initial samples.
                        if (Labels1D[pos] == i)wri.setSample(x - minix + Margin, y - miniy + Margin, 0, wrs.getSample(x, y, 0));
                    }
                }
                list[i] = image;
                image = null;
                wri = null;
            }
        }
        return list;
    }

    @Override
    public List<SubImage> SeparateComponentsSub(BufferedImage Source, int Threshold, int Margin)
    {
        if(Labels1D == null)throw new NullPointerException("Execution of Label(Image, ***) method required before this one.");
        // Each SubImage is built from this labeler, so the dimensions must match the labeling it
        // will read.
        if((Source.getWidth() != Width)||(Source.getHeight() != Height))throw new IllegalArgumentException("This image must have identic dimension than image used to label.");

        // Unlike the array-returning methods, entries are added only for accepted components, so
        // list positions do not match label numbers.
        List<SubImage> liste = new ArrayList<SubImage>(Counter);

        ComputeBoundingBoxes();

        for(int i = 1; i <= Counter; i++)
        {
            if ((Sizes[i] >= Threshold)&&(minx[i] != 0)&&(miny[i] != 0)&&(maxx[i] != Width - 1)&&(maxy[i] != Height - 1))
            {
                // The same border and size filter as SeparateComponents; this instance and the
                // label number are passed for the SubImage to use.
                liste.add(new SubImage(Source, this, i, Margin));
            }
        }
        return liste;
    }

    /**
     * Crops the component's box grown by Margin, clamped to the image, and sets every band of each
     * pixel not belonging to the component to Background. The bounding boxes must already exist
     * for the current labeling, since minx is read directly.
     */
    public BufferedImage ExtractComponent(BufferedImage Source, int Number, int Margin, int Background)
    {
        if ((Source.getWidth() != Width)||(Source.getHeight() != Height))
        {
            throw new IllegalArgumentException("Source image and the image/array used to create the labeling have not identical dimensions");
        }

        // Clamping example: with minx 1 and Margin 3 the crop starts at 0; with maxx 8, Width 10
        // and Margin 3 the sum 11 reaches Width, so the crop ends at 9.
        int minix = (minx[Number] - Margin <= 0) ? 0 : minx[Number] - Margin;
        int miniy = (miny[Number] - Margin <= 0) ? 0 : miny[Number] - Margin;
        int maxix = (Width <= maxx[Number] + Margin) ? Width -  1: maxx[Number] + Margin;
        int maxiy = (Height <= maxy[Number] + Margin) ? Height - 1: maxy[Number] + Margin;

        // The crop corners are inclusive, matching the loops below that run up to maxix and maxiy.
        BufferedImage image = ImageNew.SubImage(Source, minix, miniy, maxix, maxiy);
        WritableRaster wri = image.getRaster();
        // Band count is read from the source raster, so every band of non-member pixels is
        // overwritten.
        int channel = Source.getRaster().getNumBands();
        int c, x, y, pos;

        for (y = miniy; y <= maxiy; y++)
        for (x = minix, pos = y * Width + x; x <= maxix; x++, pos++)
        {
            // Pixels of other components and background inside the crop are all replaced, leaving
            // only the requested component with its original samples.
            if (Labels1D[pos] != Number)
            {
                for (c = 0; c < channel; c++)wri.setSample(x - minix, y - miniy, c, Background);
            }
        }
		return image;
    }

    /**
     * Works on the label map only; any image is left unchanged.
     */
    public void DeleteSmallerThan(int Threshold)
    {
        // Starts at 1 so the background count is never tested; already deleted components have
        // size 0 and DeleteCC returns early for them.
        for(int i = 1; i < Sizes.length; i++)
        {
            if (Sizes[i] < Threshold)DeleteCC(i);
        }
    }

    /**
     * Same as the map-only version but each deleted component is also zeroed in Original, which
     * must match the labeling's size.
     */
    @Override
    public void DeleteSmallerThan(BufferedImage Original, int Threshold)
    {
        for(int i = 1; i < Sizes.length; i++)
        {
            if (Sizes[i] < Threshold)DeleteCC(Original, i);
        }
    }

    /**
     * Strictly greater than Threshold: a component of exactly Threshold pixels is kept.
     */
    public void DeleteBiggerThan(int Threshold)
    {
        for(int i = 1; i < Sizes.length; i++)
        {
            if (Threshold < Sizes[i])DeleteCC(i);
        }
    }

    /**
     * Also zeroes the deleted components' pixels in Original.
     */
    public void DeleteBiggerThan(BufferedImage Original, int Threshold)
    {
        for(int i = 1; i < Sizes.length; i++)
        {
            if (Threshold < Sizes[i])DeleteCC(Original, i);
        }
    }

    /**
     * Each number goes through DeleteCC, so 0 or a value below 1 stops the loop with
     * IllegalArgumentException, leaving the components already handled deleted.
     */
    public void DeleteCCs(List<Integer>numbers)
    {
        Iterator<Integer> iter = numbers.iterator();
        while (iter.hasNext())DeleteCC(iter.next().intValue());
        iter = null;
    }

    /**
     * Delete the connected component whose number is specified.
     * The bounding boxes are computed first if needed.
     * @param number The number of the connected component to delete.
     */
    public void DeleteCC(int number)
    {
        // Label 0 is background and cannot be removed; numbers above Counter fail on the box
        // arrays instead.
        if (number < 1)throw new IllegalArgumentException("number <= 0. Number must be positive and connected component 0 (background) cannot be deleted.");
        // Boxes are built on first need; a deletion then limits its scan to the component's box.
        if (minx == null)ComputeBoundingBoxes();
        // Already deleted
        if (minx[number] < 0)return;

        int x, y, pos;

        int xmin = minx[number];
        int xmax = maxx[number];
        int ymin = miny[number];
        int ymax = maxy[number];

        // Only the box is scanned, and only pixels carrying this label are cleared; other labels
        // inside the box stay.
        for(y = ymin; y <= ymax; y++)
        for(x = xmin, pos = y * Width + x; x <= xmax; x++, pos++)
        {
            if (Labels1D[pos] == number)Labels1D[pos] = 0;
        }

        // These locals alias the same arrays as the fields, so the writes below change the stored
        // boxes.
        int[] minx = this.minx,
              maxx = this.maxx,
              miny = this.miny;

        // -1 in all four bounds is the deleted marker that the guard above and later deletions
        // rely on.
        maxy[number] = -1;
        miny[number] = -1;
        maxx[number] = -1;
        minx[number] = -1;
        // The pixels moved to label 0, so their count moves to Sizes[0]; the sum of Sizes stays
        // equal to the map's length.
        Sizes[0] += Sizes[number];
        Sizes[number] = 0;
    }

    /**
    \param Original L'image originelles celle d'ou les labellisations sont extraites
    \param numbers la liste d'entier des composantes connexes a supprimer
    */
    public void DeleteCCs(BufferedImage Original, List<Integer>numbers)
    {
        // Deletes the listed components in order, clearing each one in the image too; a number
        // below 1 throws and stops the loop.
        Iterator<Integer> iter = numbers.iterator();
        while (iter.hasNext())DeleteCC(Original, iter.next().intValue());
        iter = null;
    }

    /**
     * Delete the connected component whose number is specified and adjust the "original" image
     * such as it does not contain the connected component anymore.
     * The bounding boxes are computed first if needed.
     * @param Original The image for which the this instance of FifoCcl contains informations.
     * @param number The number of the connected component to delete.
     */
    @Override
    public void DeleteCC(BufferedImage Original, int number)
    {
        if (number < 1)throw new IllegalArgumentException("number <= 0. Number must be positive and connected component 0 (background) cannot be deleted.");
        // The check uses the labeling's dimensions because positions in Original are addressed
        // with the same row-major index as Labels1D.
        if ((Original.getWidth() != Width)||(Original.getHeight() != Height))throw new IllegalArgumentException("Image dimensions are different from image used for labelling.");
        // Boxes are built first if needed so only the component's box is scanned.
        if (minx == null)ComputeBoundingBoxes();
        // Already deleted
        if (minx[number] < 0)return;

        int x, y, pos;

        int xmin = minx[number];
        int xmax = maxx[number];
        int ymin = miny[number];
        int ymax = maxy[number];

        // Each supported layout clears the component's pixels to 0 in Original and to 0 in the
        // label map in the same pass.
        switch(Original.getType())
        {
            case BufferedImage.TYPE_CUSTOM:
                switch(Original.getRaster().getDataBuffer().getDataType())
                {
                    case DataBuffer.TYPE_INT:
                        // The data array is indexed with the same pos as Labels1D, one int per
                        // pixel.
                        int[]intbufferin = ((DataBufferInt)Original.getRaster().getDataBuffer()).getData();

                        for(y = ymin; y <= ymax; y++)
                        for(x = xmin, pos = y * Width + x; x <= xmax; x++, pos++)
                        {
                            if (Labels1D[pos] == number)
                            {
                                Labels1D[pos]=0;
                                intbufferin[pos]=0;
                            }
                        }
                        intbufferin = null;
                        break;

                    default:
                        throw new IllegalArgumentException("Unsupported DataBuffer type.");
                }
                break;

            case BufferedImage.TYPE_BYTE_GRAY:

                // For 8-bit gray the byte array is written directly at the label map's index.
                byte[]bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
                for(y = ymin; y <= ymax; y++)
                for(x = xmin, pos = y * Width + x; x <= xmax; x++, pos++)
                {
                    if (Labels1D[pos] == number)
                    {
                        bytebufferin[pos] = 0;
                        Labels1D[pos] = 0;
                    }
                }
                bytebufferin = null;
                break;

            case BufferedImage.TYPE_USHORT_GRAY:

                // 16-bit gray is written the same way through the short array.
                short[]shortbufferin = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
                for(y = ymin; y <= ymax; y++)
                for(x = xmin, pos = y * Width + x; x <= xmax; x++, pos++)
                {
                    if (Labels1D[pos] == number)
                    {
                        shortbufferin[pos] = 0;
                        Labels1D[pos] = 0;
                    }
                }
                shortbufferin = null;
                break;

            case BufferedImage.TYPE_BYTE_BINARY:

                // Binary images pack several pixels per byte, so samples are cleared through the
                // raster by x and y instead of a linear index.
                WritableRaster wr = Original.getRaster();
                for(y = ymin; y <= ymax; y++)
                for(x = xmin, pos = y * Width + x; x <= xmax; x++, pos++)
                {
                    if (Labels1D[pos] == number)
                    {
                        wr.setSample(x, y, 0, 0);
                        Labels1D[pos] = 0;
                    }
                }
                wr = null;
                break;
            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }

        int[] minx = this.minx,
              maxx = this.maxx,
              miny = this.miny;

        // Sets the -1 deleted marker on all four bounds, as the map-only DeleteCC does.
        maxy[number] = -1;
        miny[number] = -1;
        maxx[number] =-1;
        minx[number] = -1;

        // Moves the pixel count to background so Sizes keeps summing to the number of pixels.
        Sizes[0] += Sizes[number];
        Sizes[number] = 0;
    }

    //Supprime toutes les CC touchant le bord de l'image,
    //sauf celles dont le numero est donne en argument.
    public void DeleteOnBorder(int ... Except)
    {
        // One flag per label; the whole perimeter is walked, then every flagged label not listed
        // in Except is deleted through DeleteCC.
        boolean[] todelete = new boolean[Sizes.length];
        int y, pos1, pos2, i;
        y = 0;
        pos1 = 0; pos2 = Width - 1;
        // Walks the left and right columns together: with Width 4 and Height 3, pos1 visits 0, 4,
        // 8 and pos2 visits 3, 7, 11.
        while(y < Height)
        {
            if (Labels1D[pos1] != 0)todelete[Labels1D[pos1]] = true;
            if (Labels1D[pos2] != 0)todelete[Labels1D[pos2]] = true;
            y++; pos1 += Width; pos2 += Width;
        }
        // The top row is read at index x and the bottom row at pos1, starting at (Height - 1) *
        // Width, which is 8 for a 4x3 map.
        int x; pos1 = (Height - 1) * Width;
        x = 0;
        while(x < Width)
        {
            if (Labels1D[x] != 0)todelete[Labels1D[x]] = true;
            if (Labels1D[pos1] != 0)todelete[Labels1D[pos1]] = true;
            x++; pos1++;
        }
        // Each Except entry must be a valid label index below Sizes.length, otherwise the array
        // access throws before any deletion happens.
        for(i = 0; i < Except.length;i++)todelete[Except[i]] = false;
        // Starts at 1; label 0 is never flagged because zero entries are skipped above.
        x = 1; while(x < todelete.length)
        {
            if (todelete[x] == true)DeleteCC(x);
            x++;
        }
        todelete = null;
    }

    //Supprime toutes les CC touchant le bord de l'image,
    //sauf celles dont le numero est donne en argument.
    public void DeleteOnBorder(BufferedImage Original, int ... Except)
    {
        // Same border sweep as the map-only version, but each flagged component is also erased
        // from Original, which must match the labeling's size.
        if ((Original.getWidth() != Width)||(Original.getHeight() != Height))throw new IllegalArgumentException("Image dimensions are different from image used for labeling.");
        boolean[] todelete = new boolean[Sizes.length];
        int y, pos1, pos2, i;
        y = 0;
        pos1 = 0; pos2 = Width - 1;
        while(y < Height)
        {
            if (Labels1D[pos1] != 0)todelete[Labels1D[pos1]] = true;
            if (Labels1D[pos2] != 0)todelete[Labels1D[pos2]] = true;
            y++; pos1 += Width; pos2 += Width;
        }
        int x; pos1 = (Height - 1) * Width;
        x = 0;
        while(x < Width)
        {
            if (Labels1D[x] != 0)todelete[Labels1D[x]] = true;
            if (Labels1D[pos1] != 0)todelete[Labels1D[pos1]] = true;
            x++; pos1++;
        }
        for(i = 0; i < Except.length;i++)todelete[Except[i]] = false;
        x = 1; while(x < todelete.length)
        {
            if (todelete[x] == true)DeleteCC(Original, x);
            x++;
        }
        todelete = null;
    }

    /**
     * Gives the number of connected components that have a number of pixels
     * greater than or equal to Threshold.
     * @param Threshold The minimum number of pixels.
     * @return The connected components number.
     */
    @Override
    public int ConnectedComponentsNumber(int Threshold)
    {
        // Counts labels 1..Counter with at least Threshold pixels; deleted components have size 0,
        // so any Threshold above 0 excludes them.
        int nbccf = 0;
        for(int i = 1; i <= Counter; i++)
        {
            if (Sizes[i] >= Threshold)nbccf++;
        }
        return nbccf;
    }

    /**
     * Gives the number of connected components.
     * @return The connected components number.
     */
    @Override
    public int ConnectedComponentsNumber()
    {
        // Counter is not lowered by deletions, so this includes components removed after labeling.
        return Counter;
    }

    /**
     * Gives the minimum X position of each connected component.
     * @return The minimum X positions array.
     */
    @Override
    public int[] minx()
    {
        // The internal array itself is returned, null until ComputeBoundingBoxes has run for the
        // current labeling; entries of deleted components are -1.
        return minx;
    }

    /**
     * Gives the minimum Y position for each connected component.
     * @return The miminum Y positions array.
     */
    @Override
    public int[] miny()
    {
        return miny;
    }

    /**
     * Gives the maximum X position for each connected component.
     * @return The maximum X positions array.
     */
    @Override
    public int[] maxx()
    {
        return maxx;
    }

    /**
     * Gives the maximum Y position for each connected component.
     * @return The maximum Y positions array.
     */
    @Override
    public int[] maxy()
    {
        return maxy;
    }

    //Returns the number of points in each connected component.
    //element zero of the array is the number of background pix.
    /**
     * Gives the area (i.e. the number of points) of each connected component
     * @return The sizes array.
     */
    @Override
    public int[] Sizes()
    {
        // The internal array is returned, so the caller sees later deletions and a reused array is
        // overwritten by the next labeling.
        return Sizes;
    }

    /**
     * Gives tbe colors associated to each label.
     * The index correspond to the label number. The type of the array can be
     * either byte, int or short.
     * @return The colors.
     */
    @Override
    public Object Colors()
    {
        // Set only by Label calls; callers must check the runtime type (int[], byte[] or short[])
        // before casting.
        return Colors;
    }

    /**
    * Gives the label map (1D labels)
    */
    @Override
    public int[] Labels1D()
    {
        // The live label map is returned; writes through it change what the extraction and
        // deletion methods operate on.
        return Labels1D;
    }

    //The width of labels tablet
    @Override
    public int Width()
    {
        return Width;
    }

    //The heigh of labels tablet
    @Override
    public int Height()
    {
        return Height;
    }

    /**
     * 1 for every 2D labeling and for imports called without a depth.
     */
    public int Depth()
    {
        return Depth;
    }
}
