/*
 * Finds the regional maxima of a gray-level image or of an int, double or float array, and gives
 * each one its own label. Each Filter overload works the same way. It first labels the input with
 * unionFind. It then starts with every label marked as a candidate and visits each pair of
 * neighbouring pixels once. Whenever two values differ, the label on the lower side is struck out.
 * Pixels whose label was struck out are set to 0, and the result is labelled again with background
 * 0. Labels() returns that final map.
 */
package morphology.segmentation.minmax;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import measures.cclh.UnionFindCcl;

/**
 * Holds two arrays that are reused from one Filter call to the next. A caller that keeps the array
 * from Labels() will see it overwritten by the next Filter call on an image of the same size.
 */
public class Maxima
{
    //--------------------------------------------------
    // Objets

    private UnionFindCcl unionFind = new UnionFindCcl(); // Composantes connexes

	/**
	 * Holds one flag per label from the first labelling, indexed by label, with room for label 0.
	 * A value of 1 means no pixel of that label has yet been seen next to a strictly higher value;
	 * 0 means the label is rejected.
	 */
	private int[]	maxima	= null;
	/**
	 * Label of each pixel in row-major order: first the first labelling, then the final labelling
	 * of the kept maxima.
	 */
	private int[]	labels	= null;

    //--------------------------------------------------

    public
    Maxima()
    {
    }

    /*****************************************************/

    public void
    Kill()
    {
		// After this, Labels() returns null until Filter runs again.
		labels = null;
		maxima = null;

        unionFind.Kill();
    }

	/*****************************************************/

	public void
	Filter(BufferedImage	pInput,		// Gray level image
		   int				pBackGround,
		   boolean			pEightConnex)
	{
		// The pixel data is read straight from the raster's data buffer with index y*width+x, so
		// the image must be TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
		int	height	= pInput.getHeight();
		int	width	= pInput.getWidth();

		// The scan stops one short of each edge, and then compares the last column downwards and
		// the last row along the edge.
		int	h = height-1;
		int	w = width-1;
		// Number of pixels. It sizes the label map and bounds the relabelling pass.
		int	length = width*height;

		int	i1;

		// A BufferedImage always has at least one row and one column, so this test requires a size
		// of at least 2x2. The neighbour offsets below reach one row and one column ahead.
		if (pInput.getWidth()  != 1 &&
			pInput.getHeight() != 1)
		{
			//------------------------------------------------
			// Label connected component

			int	nbLabels = unionFind.Label(pInput, pBackGround, pEightConnex);

			//------------------------------------------------

			if(maxima == null || maxima.length != nbLabels+1) {
				// The flag array is only reallocated when the label count changes; otherwise the
				// old array is reused and reset by the fill below.
				maxima = null;
				maxima = new int[nbLabels+1];
			}

			// Every label, including 0, starts as a candidate maximum. Only a strict comparison
			// with a neighbour can clear it.
			Arrays.fill(maxima, 1);

			//------------------------------------------------

			if(labels == null || labels.length != length) {
				labels = null;
				labels = new int[length];
			}

			// The labels are copied into this object's own array because they are changed in place
			// before they are labelled again.
			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);

			//------------------------------------------------
			// Maxima
			//------------------------------------------------

			int	x	= 0;
			int	y	= 0;

			// These are read positions that move together. px is the right neighbour, py the pixel
			// below, pxy the lower-right and pyx the lower-left. For width 5 they start at 1, 5, 6
			// and 4. At pos 7 (x=2, y=1) they are 8, 12, 13 and 11.
			int		pos = 0;
			int		px	= 1;
			int		py	= width;
			int		pxy	= width + 1;
			int		pyx	= width - 1;

			switch(pInput.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY:
				{
					byte[]	bytebufferin = ((DataBufferByte)(pInput.getRaster().getDataBuffer())).getData();
					int		val, lab;

					//------------------------------------------------
					// 4-Connectivity computation

					for(y=0; y<h; y++)
					{
						for(x=0; x<w; x++)
						{
							// The mask reads the signed byte as 0 to 255, so bright pixels are not
							// compared as negative values.
							val = bytebufferin[pos] & 0xFF;
							lab = labels[pos];

							// Horizontal
							if(val < (bytebufferin[px] & 0xFF)) {maxima[lab]	= 0;}
							else if(val > (bytebufferin[px] & 0xFF)) {maxima[labels[px]]	= 0;}

							// Vertical
							if(val < (bytebufferin[py] & 0xFF)) {maxima[lab]	= 0;}
							else if(val > (bytebufferin[py] & 0xFF)) {maxima[labels[py]]	= 0;}

							// Diagonal
							if(pEightConnex)
							{
								if(val < (bytebufferin[pxy] & 0xFF)) {maxima[lab]	= 0;}
								else if(val > (bytebufferin[pxy] & 0xFF)) {maxima[labels[pxy]]	= 0;}

								// At x=0, pyx is pos+width-1, which is the last pixel of the same
								// row and not a diagonal. So the lower-left check is skipped
								// there.
								if(0 < x)
								{
									if(val < (bytebufferin[pyx] & 0xFF)) {maxima[lab]	= 0;}
									else if(val > (bytebufferin[pyx] & 0xFF)) {maxima[labels[pyx]]	= 0;}
								}
							}

							// All offsets move forward together on every step, including the step
							// after the last column. Because of this, pos is back at y*width at
							// the start of each row.
							pos++;
							px++;
							py++;
							pxy++;
							pyx++;
						}

						// The last column is only compared downwards: its right side is the
						// edge.
						val = bytebufferin[pos] & 0xFF;
						// The last column is always at x=w≥1, so its lower-left neighbour pyx is
						// valid here without the x test.
						lab = labels[pos];
						if(val < (bytebufferin[py] & 0xFF)) {maxima[lab]	= 0;}
						else if(val > (bytebufferin[py] & 0xFF)) {maxima[labels[py]]	= 0;}
						if(pEightConnex)
						{
							if(val < (bytebufferin[pyx] & 0xFF)) {maxima[lab]	= 0;}
							else if(val > (bytebufferin[pyx] & 0xFF)) {maxima[labels[pyx]]	= 0;}
						}
						pos++;
						px++;
						py++;
						pxy++;
						pyx++;
					}

					// Last row: only horizontal pairs remain.
					for(x=0; x<w; x++)
					{
						// When this loop starts, pos is h*width and px is one further. For a 2x2
						// image, the passes above compare the pairs (0,1), (0,2), (0,3), (1,3) and
						// (1,2). This loop adds (2,3), which completes all six 8-connected pairs.
						val = bytebufferin[pos] & 0xFF;
						if(val < (bytebufferin[px] & 0xFF)) {maxima[labels[pos]]	= 0;}
						else if(val > (bytebufferin[px] & 0xFF)) {maxima[labels[px]]	= 0;}
						pos++;
						px++;
					}
				}
				break;

				case BufferedImage.TYPE_USHORT_GRAY:
				{
					short[]	shortbufferin = ((DataBufferUShort)(pInput.getRaster().getDataBuffer())).getData();
					int		val, lab;

					//------------------------------------------------
					// 4-Connectivity computation

					for(y=0; y<h; y++)
					{
						for(x=0; x<w; x++)
						{
							// The mask reads the signed short as 0 to 65535.
							val = shortbufferin[pos] & 0xFFFF;
							lab = labels[pos];

							// Horizontal
							if(val < (shortbufferin[px] & 0xFFFF)) {maxima[lab]	= 0;}
							else if(val > (shortbufferin[px] & 0xFFFF)) {maxima[labels[px]]	= 0;}

							// Vertical
							if(val < (shortbufferin[py] & 0xFFFF)) {maxima[lab]	= 0;}
							else if(val > (shortbufferin[py] & 0xFFFF)) {maxima[labels[py]]	= 0;}

							// Diagonal
							if(pEightConnex)
							{
								if(val < (shortbufferin[pxy] & 0xFFFF)) {maxima[lab]	= 0;}
								else if(val > (shortbufferin[pxy] & 0xFFFF)) {maxima[labels[pxy]]	= 0;}

								if(0 < x)
								{
									if(val < (shortbufferin[pyx] & 0xFFFF)) {maxima[lab]	= 0;}
									else if(val > (shortbufferin[pyx] & 0xFFFF)) {maxima[labels[pyx]]	= 0;}
								}
							}

							pos++;
							px++;
							py++;
							pxy++;
							pyx++;
						}

						val = shortbufferin[pos] & 0xFFFF;
						lab = labels[pos];
						if(val < (shortbufferin[py] & 0xFFFF)) {maxima[lab]	= 0;}
						else if(val > (shortbufferin[py] & 0xFFFF)) {maxima[labels[py]]	= 0;}
						if(pEightConnex)
						{
							if(val < (shortbufferin[pyx] & 0xFFFF)) {maxima[lab]	= 0;}
							else if(val > (shortbufferin[pyx] & 0xFFFF)) {maxima[labels[pyx]]	= 0;}
						}
						pos++;
						px++;
						py++;
						pxy++;
						pyx++;
					}

					for(x=0; x<w; x++)
					{
						val = shortbufferin[pos] & 0xFFFF;
						if(val < (shortbufferin[px] & 0xFFFF)) {maxima[labels[pos]]	= 0;}
						else if(val > (shortbufferin[px] & 0xFFFF)) {maxima[labels[px]]	= 0;}
						pos++;
						px++;
					}
				}
				break;

				default:
				{
					// Other image types are rejected after the first labelling and array setup, so
					// this object's arrays have already been replaced.
					throw new IllegalArgumentException("Image type not supported.");
				}
			}

			//------------------------------------------------
			// Recompute label

			for(i1=0; i1<length; i1++)
			{
				// A pixel is zeroed when its first-pass label was rejected. Pixels of kept labels
				// keep their nonzero label, so they remain the non-background regions in the
				// relabelling below.
				if(maxima[labels[i1]] == 0) {labels[i1] = 0;}
			}

			// Labelled again with background 0, so the zeroed pixels are left out and the kept
			// maxima get new labels.
			unionFind.Label(labels, width, height, 0, pEightConnex);
			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);
		}
		else {throw new IllegalArgumentException("The image must avec at least two columns and two rows.");}
	}

	/*****************************************************/

	public void
	Filter(int[]	pInput,		// Gray level values
		   int		pWidth,
		   int		pHeight,
		   int	pBackGround,
		   boolean	pEightConnex)
	{
		// This is the same procedure as the BufferedImage overload, but pInput is read as values
		// in row-major order with width pWidth. It must hold at least pWidth*pHeight values.
		int	h = pHeight-1;
		int	w = pWidth-1;
		int	length = pWidth*pHeight;

		int	i1;

		// Both sides must be at least 2. A width or height of 1 or less throws, and nothing has
		// been labelled by that point.
		if (pWidth  > 1 &&
			pHeight > 1)
		{
			//------------------------------------------------
			// Label connected component

			int	nbLabels = unionFind.Label(pInput, pWidth, pHeight, pBackGround, pEightConnex);

			//------------------------------------------------

			if(maxima == null || maxima.length != nbLabels+1) {
				maxima = null;
				maxima = new int[nbLabels+1];
			}

			Arrays.fill(maxima, 1);

			//------------------------------------------------

			if(labels == null || labels.length != length) {
				labels = null;
				labels = new int[length];
			}

			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);

			//------------------------------------------------
			// Maxima
			//------------------------------------------------

			int	x	= 0;
			int	y	= 0;

			int		pos = 0;
			int		px	= 1;
			int		py	= pWidth;
			int		pxy	= pWidth + 1;
			int		pyx	= pWidth - 1;

			int	val, lab;

			//------------------------------------------------
			// 4-Connectivity computation

			for(y=0; y<h; y++)
			{
				for(x=0; x<w; x++)
				{
					// The values are compared as signed ints, so negative inputs sort below zero.
					val = pInput[pos];
					lab = labels[pos];

					// Horizontal
					if(val < pInput[px]) {maxima[lab]	= 0;}
					else if(val > pInput[px]) {maxima[labels[px]]	= 0;}

					// Vertical
					if(val < pInput[py]) {maxima[lab]	= 0;}
					else if(val > pInput[py]) {maxima[labels[py]]	= 0;}

					// Diagonal
					if(pEightConnex)
					{
						if(val < pInput[pxy]) {maxima[lab]	= 0;}
						else if(val > pInput[pxy]) {maxima[labels[pxy]]	= 0;}

						if(0 < x)
						{
							if(val < pInput[pyx]) {maxima[lab]	= 0;}
							else if(val > pInput[pyx]) {maxima[labels[pyx]]	= 0;}
						}
					}

					pos++;
					px++;
					py++;
					pxy++;
					pyx++;
				}

				val = pInput[pos];
				lab = labels[pos];
				if(val < pInput[py]) {maxima[lab]	= 0;}
				else if(val > pInput[py]) {maxima[labels[py]]	= 0;}
				if(pEightConnex)
				{
					if(val < pInput[pyx]) {maxima[lab]	= 0;}
					else if(val > pInput[pyx]) {maxima[labels[pyx]]	= 0;}
				}
				pos++;
				px++;
				py++;
				pxy++;
				pyx++;
			}

			// Last row: only horizontal pairs remain, exactly as in the image case.
			for(x=0; x<w; x++)
			{
				val = pInput[pos];
				if(val < pInput[px]) {maxima[labels[pos]]	= 0;}
				else if(val > pInput[px]) {maxima[labels[px]]	= 0;}
				pos++;
				px++;
			}

			//------------------------------------------------
			// Recompute label

			for(i1=0; i1<length; i1++)
			{
				// Pixels of rejected labels are set to 0 so that the relabelling with background 0
				// leaves them out.
				if(maxima[labels[i1]] == 0) {labels[i1] = 0;}
			}

			unionFind.Label(labels, pWidth, pHeight, 0, pEightConnex);
			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);
		}
		else {throw new IllegalArgumentException("The image must have at least two columns and rows.");}
	}

	/*****************************************************/

	public void
	Filter(double[]	pInput,		// Gray level values
		   int		pWidth,
		   int		pHeight,
		   int	pBackGround,
		   boolean	pEightConnex)
	{
		int	h = pHeight-1;
		int	w = pWidth-1;
		int	length = pWidth*pHeight;

		int	i1;

		if (pWidth  > 1 &&
			pHeight > 1)
		{
			//------------------------------------------------
			// Label connected component

			int	nbLabels = unionFind.Label(pInput, pWidth, pHeight, pBackGround, pEightConnex);

			//------------------------------------------------

			if(maxima == null || maxima.length != nbLabels+1) {
				maxima = null;
				maxima = new int[nbLabels+1];
			}

			Arrays.fill(maxima, 1);

			//------------------------------------------------

			if(labels == null || labels.length != length) {
				labels = null;
				labels = new int[length];
			}

			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);

			//------------------------------------------------
			// Maxima
			//------------------------------------------------

			int	x	= 0;
			int	y	= 0;

			int		pos = 0;
			int		px	= 1;
			int		py	= pWidth;
			int		pxy	= pWidth + 1;
			int		pyx	= pWidth - 1;

			double	val;
			int	lab;

			//------------------------------------------------
			// 4-Connectivity computation

			for(y=0; y<h; y++)
			{
				for(x=0; x<w; x++)
				{
					// The comparisons use <, > and plain double order. If a NaN is involved, both
					// tests are false, so it is treated like an equal pair and clears neither
					// label.
					val = pInput[pos];
					lab = labels[pos];

					// Horizontal
					if(val < pInput[px]) {maxima[lab]	= 0;}
					else if(val > pInput[px]) {maxima[labels[px]]	= 0;}

					// Vertical
					if(val < pInput[py]) {maxima[lab]	= 0;}
					else if(val > pInput[py]) {maxima[labels[py]]	= 0;}

					// Diagonal
					if(pEightConnex)
					{
						if(val < pInput[pxy]) {maxima[lab]	= 0;}
						else if(val > pInput[pxy]) {maxima[labels[pxy]]	= 0;}

						if(0 < x)
						{
							if(val < pInput[pyx]) {maxima[lab]	= 0;}
							else if(val > pInput[pyx]) {maxima[labels[pyx]]	= 0;}
						}
					}

					pos++;
					px++;
					py++;
					pxy++;
					pyx++;
				}

				val = pInput[pos];
				lab = labels[pos];
				if(val < pInput[py]) {maxima[lab]	= 0;}
				else if(val > pInput[py]) {maxima[labels[py]]	= 0;}
				if(pEightConnex)
				{
					if(val < pInput[pyx]) {maxima[lab]	= 0;}
					else if(val > pInput[pyx]) {maxima[labels[pyx]]	= 0;}
				}
				pos++;
				px++;
				py++;
				pxy++;
				pyx++;
			}

			for(x=0; x<w; x++)
			{
				val = pInput[pos];
				if(val < pInput[px]) {maxima[labels[pos]]	= 0;}
				else if(val > pInput[px]) {maxima[labels[px]]	= 0;}
				pos++;
				px++;
			}

			//------------------------------------------------
			// Recompute label

			for(i1=0; i1<length; i1++)
			{
				if(maxima[labels[i1]] == 0) {labels[i1] = 0;}
			}

			unionFind.Label(labels, pWidth, pHeight, 0, pEightConnex);
			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);
		}
		else {throw new IllegalArgumentException("The image/array must have at least two columns and rows.");}
	}

	/*****************************************************/

	public void
	Filter(float[]	pInput,		// Gray level values
		   int		pWidth,
		   int		pHeight,
		   int	pBackGround,
		   boolean	pEightConnex)
	{
		int	h = pHeight-1;
		int	w = pWidth-1;
		int	length = pWidth*pHeight;

		int	i1;

		if (pWidth  > 1 &&
			pHeight > 1)
		{
			//------------------------------------------------
			// Label connected component

			int	nbLabels = unionFind.Label(pInput, pWidth, pHeight, pBackGround, pEightConnex);

			//------------------------------------------------

			if(maxima == null || maxima.length != nbLabels+1) {
				maxima = null;
				maxima = new int[nbLabels+1];
			}

			Arrays.fill(maxima, 1);

			//------------------------------------------------

			if(labels == null || labels.length != length) {
				labels = null;
				labels = new int[length];
			}

			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);

			//------------------------------------------------
			// Maxima
			//------------------------------------------------

			int	x	= 0;
			int	y	= 0;

			int		pos = 0;
			int		px	= 1;
			int		py	= pWidth;
			int		pxy	= pWidth + 1;
			int		pyx	= pWidth - 1;

			double	val;
			int	lab;

			//------------------------------------------------
			// 4-Connectivity computation

			for(y=0; y<h; y++)
			{
				for(x=0; x<w; x++)
				{
					// Each float is widened to double for comparison. The widening is exact, so
					// the order is the same as for the float values.
					val = pInput[pos];
					lab = labels[pos];

					// Horizontal
					if(val < pInput[px]) {maxima[lab]	= 0;}
					else if(val > pInput[px]) {maxima[labels[px]]	= 0;}

					// Vertical
					if(val < pInput[py]) {maxima[lab]	= 0;}
					else if(val > pInput[py]) {maxima[labels[py]]	= 0;}

					// Diagonal
					if(pEightConnex)
					{
						if(val < pInput[pxy]) {maxima[lab]	= 0;}
						else if(val > pInput[pxy]) {maxima[labels[pxy]]	= 0;}

						if(0 < x)
						{
							if(val < pInput[pyx]) {maxima[lab]	= 0;}
							else if(val > pInput[pyx]) {maxima[labels[pyx]]	= 0;}
						}
					}

					pos++;
					px++;
					py++;
					pxy++;
					pyx++;
				}

				val = pInput[pos];
				lab = labels[pos];
				if(val < pInput[py]) {maxima[lab]	= 0;}
				else if(val > pInput[py]) {maxima[labels[py]]	= 0;}
				if(pEightConnex)
				{
					if(val < pInput[pyx]) {maxima[lab]	= 0;}
					else if(val > pInput[pyx]) {maxima[labels[pyx]]	= 0;}
				}
				pos++;
				px++;
				py++;
				pxy++;
				pyx++;
			}

			for(x=0; x<w; x++)
			{
				val = pInput[pos];
				if(val < pInput[px]) {maxima[labels[pos]]	= 0;}
				else if(val > pInput[px]) {maxima[labels[px]]	= 0;}
				pos++;
				px++;
			}

			//------------------------------------------------
			// Recompute label

			for(i1=0; i1<length; i1++)
			{
				if(maxima[labels[i1]] == 0) {labels[i1] = 0;}
			}

			unionFind.Label(labels, pWidth, pHeight, 0, pEightConnex);
			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);
		}
		else {throw new IllegalArgumentException("The image/array must have at least two columns and rows.");}
	}

	/*****************************************************/

	public int[]
	Labels()
	{
		// Returns the internal array itself, which may be null before the first Filter call or
		// after Kill().
		return (labels);
	}
}
