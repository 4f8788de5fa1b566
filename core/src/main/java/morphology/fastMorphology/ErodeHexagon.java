package morphology.fastMorphology;

import arrays.ArrayMM;

import mathematics.Maths;

import utils.memory.Allocator;

//=======================================================================================
/**
 * <p>
 * Implementation of an erosion by an isotropic structuring element. The structuring
 * element is an hexagon, obtained by repeating an elementary hexagonal erosion as many
 * times as the order of the structuring element.
 */
public class ErodeHexagon implements FastMorphology {
    //----------------------------------------------------------------------------------
    /**
     * <p>
     * Memory space.
     */
    private final Allocator allocator;
    //----------------------------------------------------------------------------------

    /**
     * Builds a new <tt>ErodeHexagon</tt> object, that allows you to compute a
     * morphological erosion by an hexagon.
     */
    public ErodeHexagon() {
	// The allocator is only used to obtain and release the working copy in each ArrayFilter
	// overload.
	allocator = Allocator.Instance();
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Kills the associated <tt>ErodeHexagon</tt> object. Nothing has to be released.
     */
    @Override
    public synchronized void Kill() {
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the mono-channel <tt>source</tt> image. Both <tt>source</tt> array and
     * <tt>result</tt> array have the same resolution: <tt>sizex x sizey</tt>. The
     * <tt>result</tt> array must be allocated before calling the method.
     * 
     * @param source
     *            Source mono-channel image to erode.
     * @param sizex
     *            First dimension of the images.
     * @param sizey
     *            Second dimension of the images.
     * @param sizez
     *            Third dimension of the images (unused).
     * @param channel
     *            Number of channels, must be 1.
     * @param type
     *            Type of the arrays: -1 int, -2 byte, -3 short, -4 float, -5 double.
     * @param sewidth
     *            Order of the structuring element.
     * @param result
     *            Destination image.
     * @param nbCPU
     *            Number of CPU (unused).
     */
    @Override
    public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth,
	    Object result, int nbCPU) {
	// The per-channel array is passed on with nbChan fixed to 1, so interlaced data with more than
	// one channel is refused here rather than filtered with the wrong stride.
	if (channel != 1)
	    throw new IllegalArgumentException("Single channel required.");
	// An order of zero or less would still run one elementary pass in ArrayFilter, so it is
	// refused up front.
	if (sewidth < 1)
	    throw new IllegalArgumentException("The structuring element order must be positive.");
	// Each type code selects the overload whose array casts match, so a wrong code for the given
	// arrays fails with a ClassCastException rather than this switch's error.
	switch (type) {
	    case FastMorphology.TYPE_DOUBLE: {
		ArrayFilter((double[]) source, (double[]) result, sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_FLOAT: {
		ArrayFilter((float[]) source, (float[]) result, sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_SHORT: {
		ArrayFilter((short[]) source, (short[]) result, sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_BYTE: {
		ArrayFilter((byte[]) source, (byte[]) result, sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_INT: {
		ArrayFilter((int[]) source, (int[]) result, sizex, sizey, 1, sewidth);
	    }
	    break;
	    default:
		throw new IllegalArgumentException("Object type unknown.");
	}
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the multi-channel image <tt>sources[]</tt>. Each element of the
     * <tt>sources[]</tt> array must be of <tt>type</tt>. Each channel is eroded
     * independently into the matching element of <tt>results[]</tt>.
     * 
     * @param sources
     *            Source multi-channel image to erode.
     * @param sizex
     *            First dimension of the images.
     * @param sizey
     *            Second dimension of the images.
     * @param sizez
     *            Third dimension of the images (unused).
     * @param type
     *            Type of the channels: -1 int, -2 byte, -3 short, -4 float, -5 double.
     * @param sewidth
     *            Order of the structuring element.
     * @param results
     *            Destination image.
     * @param nbCPU
     *            Number of CPU (unused).
     */
    @Override
    public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object[] results,
	    int nbCPU) {
	// Unlike FilterInterlaced, there is no channel check, because every channel is a separate
	// array filtered with nbChan set to 1.
	if (sewidth < 1)
	    throw new IllegalArgumentException("The structuring element order must be positive.");
	switch (type) {
	    case FastMorphology.TYPE_DOUBLE: {
		// results must have at least as many elements as sources, and each results[c] must already
		// be allocated with the size of sources[c]. An empty sources array writes nothing.
		for (int c = 0; c < sources.length; c++)
		    ArrayFilter((double[]) sources[c], (double[]) results[c], sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_FLOAT: {
		for (int c = 0; c < sources.length; c++)
		    ArrayFilter((float[]) sources[c], (float[]) results[c], sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_SHORT: {
		for (int c = 0; c < sources.length; c++)
		    ArrayFilter((short[]) sources[c], (short[]) results[c], sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_BYTE: {
		for (int c = 0; c < sources.length; c++)
		    ArrayFilter((byte[]) sources[c], (byte[]) results[c], sizex, sizey, 1, sewidth);
	    }
	    break;
	    case FastMorphology.TYPE_INT: {
		for (int c = 0; c < sources.length; c++)
		    ArrayFilter((int[]) sources[c], (int[]) results[c], sizex, sizey, 1, sewidth);
	    }
	    break;
	    default:
		throw new IllegalArgumentException("Object type unknown.");
	}
    }

    //----------------------------------------------------------------------------------
    //---------------------------------------------------------------------- ERODE LEFT
    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a left structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeLeft(byte[] img, int nbChan, int lmc, byte[] res) {
	// Each sample after the first pixel becomes the minimum of itself and the sample nbChan places
	// to its left. For example, with nbChan 1 and the line {5, 2, 7, 4}, lmc is 3 and res becomes
	// {5, 2, 2, 4}.
	ArrayMM.MinimumUnsigned(img, nbChan, img, 0, res, nbChan, lmc);
	// The first pixel has no left neighbour, so it is copied unchanged. The destination must be a
	// separate array from img, because the minimum reads img while res is written.
	System.arraycopy(img, 0, res, 0, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a left structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeLeft(short[] img, int nbChan, int lmc, short[] res) {
	// This is the same left erosion as the byte version, and the short values are compared through
	// the unsigned minimum as well.
	ArrayMM.MinimumUnsigned(img, nbChan, img, 0, res, nbChan, lmc);
	System.arraycopy(img, 0, res, 0, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a left structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeLeft(int[] img, int nbChan, int lmc, int[] res) {
	// Signed types use the plain minimum, while byte and short use the unsigned one.
	ArrayMM.Minimum(img, nbChan, img, 0, res, nbChan, lmc);
	System.arraycopy(img, 0, res, 0, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a left structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeLeft(float[] img, int nbChan, int lmc, float[] res) {
	ArrayMM.Minimum(img, nbChan, img, 0, res, nbChan, lmc);
	System.arraycopy(img, 0, res, 0, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a left structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeLeft(double[] img, int nbChan, int lmc, double[] res) {
	ArrayMM.Minimum(img, nbChan, img, 0, res, nbChan, lmc);
	System.arraycopy(img, 0, res, 0, nbChan);
    }

    //----------------------------------------------------------------------------------
    //--------------------------------------------------------------------- ERODE RIGHT
    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a right structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeRight(byte[] img, int nbChan, int lmc, byte[] res) {
	// Each sample before the last pixel becomes the minimum of itself and the sample nbChan places
	// to its right. For example, with nbChan 1 and the line {5, 2, 7, 4}, res becomes {2, 2, 4,
	// 4}.
	ArrayMM.MinimumUnsigned(img, 0, img, nbChan, res, 0, lmc);
	// The last pixel starts at offset lmc, which equals wc - nbChan, and it has no right
	// neighbour, so it is copied unchanged.
	System.arraycopy(img, lmc, res, lmc, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a right structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeRight(short[] img, int nbChan, int lmc, short[] res) {
	ArrayMM.MinimumUnsigned(img, 0, img, nbChan, res, 0, lmc);
	System.arraycopy(img, lmc, res, lmc, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a right structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeRight(int[] img, int nbChan, int lmc, int[] res) {
	ArrayMM.Minimum(img, 0, img, nbChan, res, 0, lmc);
	System.arraycopy(img, lmc, res, lmc, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a right structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeRight(float[] img, int nbChan, int lmc, float[] res) {
	ArrayMM.Minimum(img, 0, img, nbChan, res, 0, lmc);
	System.arraycopy(img, lmc, res, lmc, nbChan);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>img[]</tt> line by a right structuring element. The result is put
     * into the <tt>res[]</tt> array, which must be allocated.
     * 
     * @param img
     *            Array to filter.
     * @param nbChan
     *            Number of channels.
     * @param lmc
     *            Number of elements to combine.
     * @param res
     *            Result array.
     */
    private void ErodeRight(double[] img, int nbChan, int lmc, double[] res) {
	ArrayMM.Minimum(img, 0, img, nbChan, res, 0, lmc);
	System.arraycopy(img, lmc, res, lmc, nbChan);
    }

    //----------------------------------------------------------------------------------
    //---------------------------------------------------------------------------- FILTER
    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>src[]</tt> array by an hexagonal structuring element of order
     * <tt>order</tt>. The result is put into the <tt>dst[]</tt> array, which must be
     * allocated.
     * 
     * @param src
     *            Array to filter.
     * @param dst
     *            Destination array.
     * @param sizex
     *            Size of the x dimension.
     * @param sizey
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param order
     *            Order of the SE.
     */
    private void ArrayFilter(byte[] src, byte[] dst, int sizex, int sizey, int nbChan, int order) {
	// The working copy keeps src untouched between passes, so src and dst may be different arrays
	// without src being modified.
	byte[] tmp = null;

	tmp = allocator.newByteArray(src.length);
	System.arraycopy(src, 0, tmp, 0, tmp.length);

	// Repeating the elementary erosion order times grows the hexagon. Order 1 skips this loop and
	// makes a single pass from the copy into dst, and order 3 makes two passes through tmp
	// followed by a final pass into dst.
	for (int i = 0; i < order - 1; i++) {
	    Filter(tmp, sizex, sizey, nbChan, dst);
	    // Each pass reads tmp and writes dst, so the result is copied back into tmp before the
	    // next pass. A single array cannot serve as both input and output of Filter.
	    System.arraycopy(dst, 0, tmp, 0, tmp.length);
	}
	Filter(tmp, sizex, sizey, nbChan, dst);

	// The copy goes back to the shared allocator, and the returned value replaces the local
	// reference.
	tmp = allocator.Release(tmp);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>in[]</tt> array by an elementary hexagon. The result is put into
     * the <tt>out[]</tt> array, which must be allocated.
     * 
     * @param in
     *            Array to filter.
     * @param width
     *            Size of the x dimension.
     * @param height
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param out
     *            Result array.
     */
    private void Filter(byte[] in, int width, int height, int nbChan, byte[] out) {
	int wc, wc1, pos = 0;
	byte lineIn[], lineOut[], lineTmp1[], lineTmp2[], lineTmp3[], lineTmp4[], lineTmp[];

	// wc is the number of samples in one row, and wc1 is the number of samples that have a
	// neighbour on one side. For example, with width 4 and nbChan 1, wc is 4 and wc1 is 3.
	wc = width * nbChan;
	wc1 = wc - nbChan;

	// Six row buffers are allocated on every pass, and their size depends only on width and
	// nbChan, not on height.
	lineIn = new byte[wc];
	lineOut = new byte[wc];
	lineTmp1 = new byte[wc];
	lineTmp2 = new byte[wc];
	lineTmp3 = new byte[wc];
	lineTmp4 = new byte[wc];

	System.arraycopy(in, pos, lineIn, 0, width);
	// Eroding left and then right gives the three-sample horizontal minimum of the first row.
	// lineTmp1 keeps only the left erosion, for use as the row above later on.
	ErodeLeft(lineIn, nbChan, wc1, lineTmp1);
	ErodeRight(lineTmp1, nbChan, wc1, lineTmp4);
	pos = wc;
	System.arraycopy(in, pos, lineIn, 0, wc);
	// The row below is eroded toward the side that the prologue treats as shifted, and the first
	// output row is its minimum with the horizontal minimum.
	ErodeRight(lineIn, nbChan, wc1, lineTmp2);
	ArrayMM.MinimumUnsigned(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

	int i;
	// Rows are shifted alternately, so the side of the erosion follows the row parity.
	for (i = 2, pos = wc << 1; i < height; i++, pos += wc) {
	    System.arraycopy(in, pos, lineIn, 0, wc);
	    // For even indices the neighbours lie to the left, and for odd indices they lie to the
	    // right. Changing this test mirrors the hexagon on alternate rows.
	    if (Maths.ModuloDyadic(i, 2) == 0) {
		ErodeLeft(lineIn, nbChan, wc1, lineTmp3);
		ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    else {
		ErodeRight(lineIn, nbChan, wc1, lineTmp3);
		ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    // This combines the row above with the eroded row just read, and the next step adds the
	    // eroded middle row before storing the result at offset pos - wc.
	    ArrayMM.MinimumUnsigned(lineTmp1, lineTmp3, lineOut);
	    ArrayMM.MinimumUnsigned(lineTmp4, 0, lineOut, 0, out, (pos - wc), wc);
	    // The three rows rotate through lineTmp1, lineTmp2 and lineTmp3 without any copying.
	    // lineTmp3 is overwritten in the next pass, so the old lineTmp1 can be reused there.
	    lineTmp = lineTmp1;
	    lineTmp1 = lineTmp2;
	    lineTmp2 = lineTmp3;
	    lineTmp3 = lineTmp;
	}
	// After the loop, i equals height, so the last row uses the side that matches its own parity,
	// and it has no row below to combine with.
	if (Maths.ModuloDyadic(i, 2) == 0)
	    ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	else
	    ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	ArrayMM.MinimumUnsigned(lineTmp4, 0, lineTmp1, 0, out, (pos - wc), wc);

	// These assignments only drop the local references, and the buffers are left to the garbage
	// collector.
	lineTmp4 = null;
	lineTmp3 = null;
	lineTmp2 = null;
	lineTmp1 = null;
	lineOut = null;
	lineIn = null;
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>src[]</tt> array by an hexagonal structuring element of order
     * <tt>order</tt>. The result is put into the <tt>dst[]</tt> array, which must be
     * allocated.
     * 
     * @param src
     *            Array to filter.
     * @param dst
     *            Destination array.
     * @param sizex
     *            Size of the x dimension.
     * @param sizey
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param order
     *            Order of the SE.
     */
    private void ArrayFilter(short[] src, short[] dst, int sizex, int sizey, int nbChan, int order) {
	short[] tmp = null;

	// As in the byte version, the working copy keeps src unchanged, and each pass except the last
	// goes through tmp.
	tmp = allocator.newShortArray(src.length);
	System.arraycopy(src, 0, tmp, 0, tmp.length);

	// The loop runs order - 1 times, and the last pass writes into dst directly.
	for (int i = 0; i < order - 1; i++) {
	    Filter(tmp, sizex, sizey, nbChan, dst);
	    System.arraycopy(dst, 0, tmp, 0, tmp.length);
	}
	Filter(tmp, sizex, sizey, nbChan, dst);

	tmp = allocator.Release(tmp);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>in[]</tt> array by an elementary hexagon. The result is put into
     * the <tt>out[]</tt> array, which must be allocated.
     * 
     * @param in
     *            Array to filter.
     * @param width
     *            Size of the x dimension.
     * @param height
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param out
     *            Result array.
     */
    private void Filter(short[] in, int width, int height, int nbChan, short[] out) {
	int wc, wc1, pos = 0;
	short lineIn[], lineOut[], lineTmp1[], lineTmp2[], lineTmp3[], lineTmp4[], lineTmp[];

	// This is the same row geometry as the byte version. wc multiplied by height must fit in the
	// length of in and out.
	wc = width * nbChan;
	wc1 = wc - nbChan;

	lineIn = new short[wc];
	lineOut = new short[wc];
	lineTmp1 = new short[wc];
	lineTmp2 = new short[wc];
	lineTmp3 = new short[wc];
	lineTmp4 = new short[wc];

	System.arraycopy(in, pos, lineIn, 0, width);
	ErodeLeft(lineIn, nbChan, wc1, lineTmp1);
	ErodeRight(lineTmp1, nbChan, wc1, lineTmp4);
	pos = wc;
	System.arraycopy(in, pos, lineIn, 0, wc);
	ErodeRight(lineIn, nbChan, wc1, lineTmp2);
	ArrayMM.MinimumUnsigned(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

	int i;
	// Rows are shifted alternately, so the side of the erosion follows the row parity.
	for (i = 2, pos = wc << 1; i < height; i++, pos += wc) {
	    System.arraycopy(in, pos, lineIn, 0, wc);
	    // The parity rule matches the byte version, so the hexagon has the same shape for every
	    // element type.
	    if (Maths.ModuloDyadic(i, 2) == 0) {
		ErodeLeft(lineIn, nbChan, wc1, lineTmp3);
		ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    else {
		ErodeRight(lineIn, nbChan, wc1, lineTmp3);
		ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    // Short values use the unsigned minimum, as in the byte version.
	    ArrayMM.MinimumUnsigned(lineTmp1, lineTmp3, lineOut);
	    ArrayMM.MinimumUnsigned(lineTmp4, 0, lineOut, 0, out, (pos - wc), wc);
	    lineTmp = lineTmp1;
	    lineTmp1 = lineTmp2;
	    lineTmp2 = lineTmp3;
	    lineTmp3 = lineTmp;
	}
	if (Maths.ModuloDyadic(i, 2) == 0)
	    ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	else
	    ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	ArrayMM.MinimumUnsigned(lineTmp4, 0, lineTmp1, 0, out, (pos - wc), wc);

	lineTmp4 = null;
	lineTmp3 = null;
	lineTmp2 = null;
	lineTmp1 = null;
	lineOut = null;
	lineIn = null;
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>src[]</tt> array by an hexagonal structuring element of order
     * <tt>order</tt>. The result is put into the <tt>dst[]</tt> array, which must be
     * allocated.
     * 
     * @param src
     *            Array to filter.
     * @param dst
     *            Destination array.
     * @param sizex
     *            Size of the x dimension.
     * @param sizey
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param order
     *            Order of the SE.
     */
    private void ArrayFilter(int[] src, int[] dst, int sizex, int sizey, int nbChan, int order) {
	int[] tmp = null;

	// This follows the same copy-then-iterate scheme as the other overloads. Order must be at
	// least 1, as FilterInterlaced and Filter check.
	tmp = allocator.newIntArray(src.length);
	System.arraycopy(src, 0, tmp, 0, tmp.length);

	for (int i = 0; i < order - 1; i++) {
	    Filter(tmp, sizex, sizey, nbChan, dst);
	    System.arraycopy(dst, 0, tmp, 0, tmp.length);
	}
	Filter(tmp, sizex, sizey, nbChan, dst);

	tmp = allocator.Release(tmp);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>in[]</tt> array by an elementary hexagon. The result is put into
     * the <tt>out[]</tt> array, which must be allocated.
     * 
     * @param in
     *            Array to filter.
     * @param width
     *            Size of the x dimension.
     * @param height
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param out
     *            Result array.
     */
    private void Filter(int[] in, int width, int height, int nbChan, int[] out) {
	int wc, wc1, pos = 0;
	int lineIn[], lineOut[], lineTmp1[], lineTmp2[], lineTmp3[], lineTmp4[], lineTmp[];

	// This is the same row geometry as the byte version, and int values use the signed minimum.
	wc = width * nbChan;
	wc1 = wc - nbChan;

	lineIn = new int[wc];
	lineOut = new int[wc];
	lineTmp1 = new int[wc];
	lineTmp2 = new int[wc];
	lineTmp3 = new int[wc];
	lineTmp4 = new int[wc];

	System.arraycopy(in, pos, lineIn, 0, width);
	ErodeLeft(lineIn, nbChan, wc1, lineTmp1);
	ErodeRight(lineTmp1, nbChan, wc1, lineTmp4);
	pos = wc;
	System.arraycopy(in, pos, lineIn, 0, wc);
	ErodeRight(lineIn, nbChan, wc1, lineTmp2);
	ArrayMM.Minimum(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

	int i;
	// Rows are shifted alternately, so the side of the erosion follows the row parity.
	for (i = 2, pos = wc << 1; i < height; i++, pos += wc) {
	    System.arraycopy(in, pos, lineIn, 0, wc);
	    // The parity rule matches the byte version, so all types produce the same hexagon.
	    if (Maths.ModuloDyadic(i, 2) == 0) {
		ErodeLeft(lineIn, nbChan, wc1, lineTmp3);
		ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    else {
		ErodeRight(lineIn, nbChan, wc1, lineTmp3);
		ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    ArrayMM.Minimum(lineTmp1, lineTmp3, lineOut);
	    ArrayMM.Minimum(lineTmp4, 0, lineOut, 0, out, (pos - wc), wc);
	    lineTmp = lineTmp1;
	    lineTmp1 = lineTmp2;
	    lineTmp2 = lineTmp3;
	    lineTmp3 = lineTmp;
	}
	if (Maths.ModuloDyadic(i, 2) == 0)
	    ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	else
	    ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	ArrayMM.Minimum(lineTmp4, 0, lineTmp1, 0, out, (pos - wc), wc);

	lineTmp4 = null;
	lineTmp3 = null;
	lineTmp2 = null;
	lineTmp1 = null;
	lineOut = null;
	lineIn = null;
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>src[]</tt> array by an hexagonal structuring element of order
     * <tt>order</tt>. The result is put into the <tt>dst[]</tt> array, which must be
     * allocated.
     * 
     * @param src
     *            Array to filter.
     * @param dst
     *            Destination array.
     * @param sizex
     *            Size of the x dimension.
     * @param sizey
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param order
     *            Order of the SE.
     */
    private void ArrayFilter(float[] src, float[] dst, int sizex, int sizey, int nbChan, int order) {
	float[] tmp = null;

	// This follows the same scheme as the other overloads, and src is never written.
	tmp = allocator.newFloatArray(src.length);
	System.arraycopy(src, 0, tmp, 0, tmp.length);

	for (int i = 0; i < order - 1; i++) {
	    Filter(tmp, sizex, sizey, nbChan, dst);
	    System.arraycopy(dst, 0, tmp, 0, tmp.length);
	}
	Filter(tmp, sizex, sizey, nbChan, dst);

	tmp = allocator.Release(tmp);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>in[]</tt> array by an elementary hexagon. The result is put into
     * the <tt>out[]</tt> array, which must be allocated.
     * 
     * @param in
     *            Array to filter.
     * @param width
     *            Size of the x dimension.
     * @param height
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param out
     *            Result array.
     */
    private void Filter(float[] in, int width, int height, int nbChan, float[] out) {
	int wc, wc1, pos = 0;
	float lineIn[], lineOut[], lineTmp1[], lineTmp2[], lineTmp3[], lineTmp4[], lineTmp[];

	wc = width * nbChan;
	wc1 = wc - nbChan;

	lineIn = new float[wc];
	lineOut = new float[wc];
	lineTmp1 = new float[wc];
	lineTmp2 = new float[wc];
	lineTmp3 = new float[wc];
	lineTmp4 = new float[wc];

	System.arraycopy(in, pos, lineIn, 0, width);
	ErodeLeft(lineIn, nbChan, wc1, lineTmp1);
	ErodeRight(lineTmp1, nbChan, wc1, lineTmp4);
	pos = wc;
	System.arraycopy(in, pos, lineIn, 0, wc);
	ErodeRight(lineIn, nbChan, wc1, lineTmp2);
	// Floats use the plain minimum. If either operand is NaN, the result depends on the ArrayMM
	// implementation.
	ArrayMM.Minimum(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

	int i;
	// Rows are shifted alternately, so the side of the erosion follows the row parity.
	for (i = 2, pos = wc << 1; i < height; i++, pos += wc) {
	    System.arraycopy(in, pos, lineIn, 0, wc);
	    if (Maths.ModuloDyadic(i, 2) == 0) {
		ErodeLeft(lineIn, nbChan, wc1, lineTmp3);
		ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    else {
		ErodeRight(lineIn, nbChan, wc1, lineTmp3);
		ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    ArrayMM.Minimum(lineTmp1, lineTmp3, lineOut);
	    ArrayMM.Minimum(lineTmp4, 0, lineOut, 0, out, (pos - wc), wc);
	    lineTmp = lineTmp1;
	    lineTmp1 = lineTmp2;
	    lineTmp2 = lineTmp3;
	    lineTmp3 = lineTmp;
	}
	if (Maths.ModuloDyadic(i, 2) == 0)
	    ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	else
	    ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	ArrayMM.Minimum(lineTmp4, 0, lineTmp1, 0, out, (pos - wc), wc);

	lineTmp4 = null;
	lineTmp3 = null;
	lineTmp2 = null;
	lineTmp1 = null;
	lineOut = null;
	lineIn = null;
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>src[]</tt> array by an hexagonal structuring element of order
     * <tt>order</tt>. The result is put into the <tt>dst[]</tt> array, which must be
     * allocated.
     * 
     * @param src
     *            Array to filter.
     * @param dst
     *            Destination array.
     * @param sizex
     *            Size of the x dimension.
     * @param sizey
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param order
     *            Order of the SE.
     */
    private void ArrayFilter(double[] src, double[] dst, int sizex, int sizey, int nbChan, int order) {
	double[] tmp = null;

	// This follows the same scheme as the other overloads, and it costs order full passes plus
	// order - 1 array copies.
	tmp = allocator.newDoubleArray(src.length);
	System.arraycopy(src, 0, tmp, 0, tmp.length);

	for (int i = 0; i < order - 1; i++) {
	    Filter(tmp, sizex, sizey, nbChan, dst);
	    System.arraycopy(dst, 0, tmp, 0, tmp.length);
	}
	Filter(tmp, sizex, sizey, nbChan, dst);

	tmp = allocator.Release(tmp);
    }

    //----------------------------------------------------------------------------------

    /**
     * <p>
     * Erodes the <tt>in[]</tt> array by an elementary hexagon. The result is put into
     * the <tt>out[]</tt> array, which must be allocated.
     * 
     * @param in
     *            Array to filter.
     * @param width
     *            Size of the x dimension.
     * @param height
     *            Size of the y dimension.
     * @param nbChan
     *            Number of channels.
     * @param out
     *            Result array.
     */
    private void Filter(double[] in, int width, int height, int nbChan, double[] out) {
	int wc, wc1, pos = 0;
	double lineIn[], lineOut[], lineTmp1[], lineTmp2[], lineTmp3[], lineTmp4[], lineTmp[];

	wc = width * nbChan;
	wc1 = wc - nbChan;

	lineIn = new double[wc];
	lineOut = new double[wc];
	lineTmp1 = new double[wc];
	lineTmp2 = new double[wc];
	lineTmp3 = new double[wc];
	lineTmp4 = new double[wc];

	System.arraycopy(in, pos, lineIn, 0, width);
	ErodeLeft(lineIn, nbChan, wc1, lineTmp1);
	ErodeRight(lineTmp1, nbChan, wc1, lineTmp4);
	pos = wc;
	System.arraycopy(in, pos, lineIn, 0, wc);
	ErodeRight(lineIn, nbChan, wc1, lineTmp2);
	// Doubles use the plain minimum, as floats do.
	ArrayMM.Minimum(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

	int i;
	// Rows are shifted alternately, so the side of the erosion follows the row parity.
	for (i = 2, pos = wc << 1; i < height; i++, pos += wc) {
	    System.arraycopy(in, pos, lineIn, 0, wc);
	    // The parity rule matches the byte version, so all types produce the same hexagon.
	    if (Maths.ModuloDyadic(i, 2) == 0) {
		ErodeLeft(lineIn, nbChan, wc1, lineTmp3);
		ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    else {
		ErodeRight(lineIn, nbChan, wc1, lineTmp3);
		ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	    }
	    ArrayMM.Minimum(lineTmp1, lineTmp3, lineOut);
	    ArrayMM.Minimum(lineTmp4, 0, lineOut, 0, out, (pos - wc), wc);
	    lineTmp = lineTmp1;
	    lineTmp1 = lineTmp2;
	    lineTmp2 = lineTmp3;
	    lineTmp3 = lineTmp;
	}
	if (Maths.ModuloDyadic(i, 2) == 0)
	    ErodeLeft(lineTmp2, nbChan, wc1, lineTmp4);
	else
	    ErodeRight(lineTmp2, nbChan, wc1, lineTmp4);
	ArrayMM.Minimum(lineTmp4, 0, lineTmp1, 0, out, (pos - wc), wc);

	lineTmp4 = null;
	lineTmp3 = null;
	lineTmp2 = null;
	lineTmp1 = null;
	lineOut = null;
	lineIn = null;
    }

    //----------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------
}

//=======================================================================================
