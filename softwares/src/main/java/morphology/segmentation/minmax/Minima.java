/*
 * Finds the regional minima of an 8-bit or 16-bit gray BufferedImage and gives each one its own
 * label. Filter first labels the image with unionFind and marks every label as a candidate. It
 * then visits each pair of neighbouring pixels once and strikes out the label on the higher side
 * of any strict difference. Pixels of the struck-out labels are set to 0, and the result is
 * labelled again. Labels() returns the final map, held in an array that is reused across calls.
 */
package morphology.segmentation.minmax;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import measures.cclh.UnionFindCcl;

public class Minima
{
    //--------------------------------------------------
    // Objets

    private UnionFindCcl unionFind = new UnionFindCcl(); // Composantes connexes

	/**
	 * Holds one flag per first-pass label, including label 0. A value of 1 means the label is
	 * still a candidate minimum; 0 means it touches a strictly lower neighbour.
	 */
	private int[]	minima	= null;
	/**
	 * Pixel labels in row-major order. They hold the first labelling during the scan and the
	 * relabelled minima afterwards.
	 */
	private int[]	labels	= null;

    //--------------------------------------------------

    public
    Minima()
    {
    }

	/*****************************************************/

	public void
	Filter(BufferedImage	pInput,		// Gray level image
		   int				pBackGround,
		   boolean			pEightConnex)
	{
		int	height	= pInput.getHeight();
		int	width	= pInput.getWidth();

		int	h	= height-1;
		int	w	= width-1;
		int	length = width*height;

		int	i1;

		// At least 2x2 is required. Each pixel is compared with its right and lower neighbours,
		// and the last row and column are compared along the edge.
		if (pInput.getWidth()  != 1 &&
			pInput.getHeight() != 1)
		{
			//------------------------------------------------
			// Label connected component

			int	nbLabels = unionFind.Label(pInput, pBackGround, pEightConnex);

			//------------------------------------------------

			if(minima == null || minima.length != nbLabels+1) {
				// The flag array is only reallocated when the label count changes; otherwise the
				// fill below resets it.
				minima = null;
				minima = new int[nbLabels+1];
			}

			Arrays.fill(minima, 1);

			//------------------------------------------------

			if(labels == null || labels.length != length) {
				labels = null;
				labels = new int[length];
			}

			// The labels are copied into this object's own array, which is changed in place and
			// then labelled again.
			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);

			//------------------------------------------------
			// Minima
			//------------------------------------------------

			int	x	= 0;
			int	y	= 0;

			int		pos = 0;
			int		px	= 1;
			int		py	= width;
			int		pxy	= width + 1;
			// For width 5 the offsets start at 1, 5, 6 and 4: right, below, lower-right and
			// lower-left of pos. All of them move forward by one at every pixel.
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
								// Each pair is checked once. The higher side loses its label, and
								// equal values leave both labels alone. For example, 7 next to 4
								// clears the label of the 7.
								val = bytebufferin[pos] & 0xFF;
								lab = labels[pos];

								// Horizontal
								if(val > (bytebufferin[px] & 0xFF)) {minima[lab]	= 0;}
								else if(val < (bytebufferin[px] & 0xFF)) {minima[labels[px]]	= 0;}

								// Vertical
								if(val > (bytebufferin[py] & 0xFF)) {minima[lab]	= 0;}
								else if(val < (bytebufferin[py] & 0xFF)) {minima[labels[py]]	= 0;}

								// Diagonal
								if(pEightConnex)
								{
									if(val > (bytebufferin[pxy] & 0xFF)) {minima[lab]	= 0;}
									else if(val < (bytebufferin[pxy] & 0xFF)) {minima[labels[pxy]]	= 0;}

									// At x=0, pyx points to the end of the same row rather than
									// down and to the left, so the lower-left check is skipped.
									if(0 < x)
									{
										if(val > (bytebufferin[pyx] & 0xFF)) {minima[lab]	= 0;}
										else if(val < (bytebufferin[pyx] & 0xFF)) {minima[labels[pyx]]	= 0;}
									}
								}

								pos++;
								px++;
								py++;
								pxy++;
								pyx++;
							}

							// The last column is only compared downwards: its right side is the
							// edge.
							val = bytebufferin[pos] & 0xFF;
							lab = labels[pos];
							if(val > (bytebufferin[py] & 0xFF)) {minima[lab]	= 0;}
							else if(val < (bytebufferin[py] & 0xFF)) {minima[labels[py]]	= 0;}
							if(pEightConnex)
							{
								if(val > (bytebufferin[pyx] & 0xFF)) {minima[lab]	= 0;}
								else if(val < (bytebufferin[pyx] & 0xFF)) {minima[labels[pyx]]	= 0;}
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
							// When this loop starts, pos is h*width, and each pixel is compared
							// only with the one to its right.
							val = bytebufferin[pos] & 0xFF;
							if(val > (bytebufferin[px] & 0xFF)) {minima[labels[pos]]	= 0;}
							else if(val < (bytebufferin[px] & 0xFF)) {minima[labels[px]]	= 0;}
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
								val = shortbufferin[pos] & 0xFFFF;
								lab = labels[pos];

								// Horizontal
								if(val > (shortbufferin[px] & 0xFFFF)) {minima[lab]	= 0;}
								else if(val < (shortbufferin[px] & 0xFFFF)) {minima[labels[px]]	= 0;}

								// Vertical
								if(val > (shortbufferin[py] & 0xFFFF)) {minima[lab]	= 0;}
								else if(val < (shortbufferin[py] & 0xFFFF)) {minima[labels[py]]	= 0;}

								// Diagonal
								if(pEightConnex)
								{
									if(val > (shortbufferin[pxy] & 0xFFFF)) {minima[lab]	= 0;}
									else if(val < (shortbufferin[pxy] & 0xFFFF)) {minima[labels[pxy]]	= 0;}

									if(0 < x)
									{
										if(val > (shortbufferin[pyx] & 0xFFFF)) {minima[lab]	= 0;}
										else if(val < (shortbufferin[pyx] & 0xFFFF)) {minima[labels[pyx]]	= 0;}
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
							if(val > (shortbufferin[py] & 0xFFFF)) {minima[lab]	= 0;}
							else if(val < (shortbufferin[py] & 0xFFFF)) {minima[labels[py]]	= 0;}
							if(pEightConnex)
							{
								if(val > (shortbufferin[pyx] & 0xFFFF)) {minima[lab]	= 0;}
								else if(val < (shortbufferin[pyx] & 0xFFFF)) {minima[labels[pyx]]	= 0;}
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
							if(val > (shortbufferin[px] & 0xFFFF)) {minima[labels[pos]]	= 0;}
							else if(val < (shortbufferin[px] & 0xFFFF)) {minima[labels[px]]	= 0;}
							pos++;
							px++;
						}
					}
					break;

				default:
					{
						// Unsupported image types throw after the first labelling has already
						// replaced this object's arrays.
						throw new IllegalArgumentException("Image type not supported.");
					}
			}

			//------------------------------------------------
			// Recompute label

			for(i1=0; i1<length; i1++)
			{
				// Pixels of rejected plateaus join label 0 before relabelling. A negative
				// background means none, so these pixels are then labelled as regions too.
				if(minima[labels[i1]] == 0) {labels[i1] = 0;}
			}

			// When pBackGround is 0 or more, pixels set to 0 are treated as background and only
			// the kept minima receive new labels.
			unionFind.Label(labels, width, height, pBackGround < 0 ? pBackGround : 0, pEightConnex);
			java.lang.System.arraycopy(unionFind.Labels1D(), 0, labels, 0, labels.length);
		}
		else {throw new IllegalArgumentException("The image must avec at least two columns and two rows.");}
	}

	/*****************************************************/

	public int[]
	Labels()
	{
		// Returns the internal array itself. It is null until Filter has run.
		return (labels);
	}
}
