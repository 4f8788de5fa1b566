/*
 * Thins a binary image to a skeleton on a hexagonal grid, keeping given anchor pixels, then prunes
 * end branches. Every image Filter overload ends in the four-argument Filter. That method checks
 * type and size, stores the anchors as the instance parameter, copies image and anchors into
 * reusable int arrays, runs SkeletonWithAnchor and writes the result image. SkeletonWithAnchor
 * erodes the shape in passes from its border inward. A 6-bit neighbour mask looked up in tab_homo
 * decides which pixels stay, then tab_prune strips end points repeatedly. Arrays, queues and the
 * anchor list are instance state reused across calls, so one instance handles one image at a time.
 */
package characterization.shapes.skeletons;

import arrays.ArrayComparator;
import arrays.ArrayOperations;

import dv.DV;

import images.ImageConverter;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lists.Queue;
import lists.Stack;

import mathematics.primitives.pointsTiTi.Coordinates;

public class VincentSkel implements ISkeleton {
	/**
	 * Buffers hold the input copy, the working label array and the anchor mask (1 at each anchor);
	 * they are reallocated only when the image size changes.
	 */
	private int[][]		imarray;
	private int[][]		outarray;
	private int[][]		anchorsarray;

	/**
	 * Lookup tables indexed by the 6-bit neighbour mask n (0..63); refilled at the start of every
	 * SkeletonWithAnchor call.
	 */
	private int[]		tab_prune	= new int[64];
	private int[]		tab_homo	= new int[64];

	/**
	 * Hexagonal neighbour offsets as {dx, dy}, nlP for even rows and nlO for odd rows; neighbour k
	 * contributes bit k of the mask.
	 */
	private int[][]		nlO			= new int[6][2];
	private int[][]		nlP			= new int[6][2];

	/**
	 * Qx/Qy hold pixel coordinates in step, with 9999 in both as the end-of-pass marker; tabX/tabY
	 * collect pixels kept by thinning; Qx/Qy are reused as the candidate list during pruning.
	 */
	private Queue<Integer>	Qx	= new Queue<>();
	private Queue<Integer>	Qy		= new Queue<>();
	private Queue<Integer>	tabX	= new Queue<>();
	private Queue<Integer>	tabY	= new Queue<>();


	/**
	 * Used only to reverse the order of Qx/Qy between passes.
	 */
	private Stack<Integer>	tempX = new Stack<>();
	private Stack<Integer>	tempY = new Stack<>();

	/**
	 * Stored anchors: null until Parameters or Anchors sets them, and replaced on every
	 * four-argument image Filter call.
	 */
	private List<Coordinates>	anchors	= null;
	

	@Override
	public BufferedImage Filter(BufferedImage image, int nbCPU) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Filter(image, result, nbCPU);
		return result;
	}
	
	@Override
	public void Filter(BufferedImage image, BufferedImage result, int nbCPU) {
		// With no anchors stored an empty list is passed; that call stores it, so later calls see
		// an empty list rather than null.
		if (anchors == null) {
			// No anchors set: skeletonize without anchors
			Filter(image, new ArrayList<>(1), result, nbCPU);
		} else {
			Filter(image, anchors, result, nbCPU);
		}
	}

	/**
	 * Anchors are taken from the points of an anchor image and stored as the instance parameter
	 * before filtering.
	 */
	public BufferedImage Filter(BufferedImage image, int nbCPU, BufferedImage anchors) {
		Parameters(ImageConverter.ImageToListOfPoints(anchors));
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Filter(image, result, nbCPU);
		return result;
	}

	@Override
	public BufferedImage Filter(BufferedImage image, List<Coordinates> anchors, int nbCPU) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Filter(image, anchors, result, nbCPU);
		return result;
	}


	@Override
	public void Filter(BufferedImage image, List<Coordinates> anchors, BufferedImage result, int nbCPU) {
		int height = image.getHeight();
		int width = image.getWidth();
		
		if(image.getType()!=BufferedImage.TYPE_BYTE_BINARY){
			throw new IllegalArgumentException("Image source is not binary.");
		}
		
		if(!ImageTools.areDimensionsAndTypeEqual(image, result)) {
			throw new IllegalArgumentException("Images source and result have different type or dimensions.");
		}

		// Also stores these anchors for later calls that take no anchor argument.
		Parameters(anchors);
		
		// Reallocates only on a size change, so repeated same-size images reuse the arrays.
		if (imarray == null || imarray.length != height || imarray[0].length != width) {
			anchorsarray	= null;
			outarray		= null;
			imarray			= null;
			
			imarray			= new int[height][width];
			outarray		= new int[height][width];
			anchorsarray	= new int[height][width];
		}
		
		ImageConverter.ImageToInt(image, imarray);
		ArrayOperations.Fill(anchorsarray, 0);
		// Each anchor must lie inside the image, or indexing throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < anchors.size(); i++) {
			Coordinates p = anchors.get(i);
			anchorsarray[p.Y][p.X] = 1;
		}

		SkeletonWithAnchor(imarray, anchorsarray, width, height, outarray);

		// SkeletonWithAnchor leaves nonzero codes (1 or 3) on kept pixels; they are compared
		// against 0 here before the array is written to the image.
		ArrayComparator.Compare(outarray, "!=", 0, 1, 0, outarray);
		
		ImageConverter.ArrayToImage(outarray, result);
	}


	public DV Filter(DV source, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}


	/**
	 * Works on label codes in imout: 0 background or deleted, 1 anchor, 2 foreground not yet
	 * queued, 3 queued or kept. Each queued pixel is popped once, and its unvisited neighbours are
	 * queued for the next pass, so the shape is eroded layer by layer. Input arrays must be height
	 * by width; immark matters only where imin is positive.
	 */
	public void SkeletonWithAnchor(int[][] imin,
									int[][] immark,
									int width,
									int height,
									int[][] imout) {

		int i, j, k, i0, j0, x0, y0, x, y;

		int h, n;

		// Reset of the output.
		ArrayOperations.Fill(imout, 0);

		// *******************************************************
		// Operations preliminaires...
		// *******************************************************

		//    Hexagonal 6-neighbourhood for even (nlP) and odd (nlO) rows.
		//    -----------------------------
		nlP[0][0] = 1; nlP[0][1] = 0;// 0
		nlP[1][0] = 0; nlP[1][1] = -1;// 1
		nlP[2][0] = -1; nlP[2][1] = -1;// 2
		nlP[3][0] = -1; nlP[3][1] = 0;// 3
		nlP[4][0] = -1; nlP[4][1] = 1;// 4
		nlP[5][0] = 0; nlP[5][1] = 1;// 5

		nlO[0][0] = 1; nlO[0][1] = 0;// 0
		nlO[1][0] = 1; nlO[1][1] = -1;// 1
		nlO[2][0] = 0; nlO[2][1] = -1;// 2
		nlO[3][0] = -1; nlO[3][1] = 0;// 3
		nlO[4][0] = 0; nlO[4][1] = 1;// 4
		nlO[5][0] = 1; nlO[5][1] = 1;// 5

		// Init of the homotopy table
		Arrays.fill(tab_homo, 0);
		tab_homo[0] = 1;
		tab_homo[5] = 1;
		tab_homo[9] = 1;
		tab_homo[10] = 1;

		tab_homo[11] = 1;
		tab_homo[13] = 1;
		tab_homo[17] = 1;
		tab_homo[18] = 1;
		tab_homo[19] = 1;
		tab_homo[20] = 1;
		tab_homo[21] = 1;
		tab_homo[22] = 1;
		tab_homo[23] = 1;

		tab_homo[25] = 1;
		tab_homo[26] = 1;
		tab_homo[27] = 1;
		tab_homo[29] = 1;

		tab_homo[34] = 1;

		tab_homo[36] = 1;
		tab_homo[37] = 1;
		tab_homo[38] = 1;
		tab_homo[40] = 1;
		tab_homo[41] = 1;
		tab_homo[42] = 1;
		tab_homo[43] = 1;
		tab_homo[44] = 1;
		tab_homo[45] = 1;
		tab_homo[46] = 1;

		tab_homo[50] = 1;
		tab_homo[52] = 1;
		tab_homo[53] = 1;
		tab_homo[54] = 1;

		tab_homo[58] = 1;
		tab_homo[63] = 1;

		// Init of the pruning table
		Arrays.fill(tab_prune, 0);
		tab_prune[0] = 1;
		tab_prune[1] = 1;
		tab_prune[2] = 1;
		tab_prune[3] = 1;
		tab_prune[4] = 1;
		tab_prune[6] = 1;
		tab_prune[8] = 1;
		tab_prune[12] = 1;
		tab_prune[16] = 1;
		tab_prune[24] = 1;
		tab_prune[32] = 1;
		tab_prune[33] = 1;
		tab_prune[48] = 1;

		/*******************************************************
		*               Clearing of the queues and stacks.
		*******************************************************/
		Qx.Clear();
		Qx.Clear();
		Qy.Clear();
		tabX.Clear();
		tabY.Clear();

		tempX.Clear();
		tempY.Clear();

		// On ajoute les bordures et marque les anchors
		for (j = 0; j < height; j++) {
			// Row parity chooses the neighbour table, as even rows reach left and odd rows reach
			// right for their diagonal neighbours.
			h = j % 2;
			for (i = 0; i < width; i++) {
				// Binary of the original image
				if (imin[j][i] > 0) {

					// Anchors get code 1 and are never queued, so thinning never visits or deletes
					// them; they still count as present in their neighbours' masks.
					if (immark[j][i] > 0) {
						imout[j][i] = 1;
						continue;
					} else {
						imout[j][i] = 2;
					}


					// Edge pixels and pixels with a background hex neighbour seed the first pass.
					// Anchors are skipped here, so they keep code 1 and are never removed.
					if (i == 0 || j == 0 || i == width - 1 || j == height - 1) {
						// Pixels on the image edge are seeded without checking neighbours.
						Qx.push(i);
						Qy.push(j);
						imout[j][i] = 3;
					} else {

						if (h == 0) {
							for (k = 0; k < 6; k++) {
								x = i + nlP[k][0];
								y = j + nlP[k][1];
								if (x >= 0 && x < width && y >= 0 && y < height) {
									if (imin[y][x] == 0) {
										Qx.push(i);
										Qy.push(j);
										imout[j][i] = 3;
										break;
									}
								}
							}
						} else {
							for (k = 0; k < 6; k++) {
								x = i + nlO[k][0];
								y = j + nlO[k][1];
								if (x >= 0 && x < width && y >= 0 && y < height) {
									if (imin[y][x] == 0) {
										Qx.push(i);
										Qy.push(j);
										imout[j][i] = 3;
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		// End-of-pass marker; pixels queued while a pass runs land after it and so form the next
		// pass.
		Qx.push(9999);
		Qy.push(9999);

		/*******************************************************
		*                   Skeletonisation
		*******************************************************/
		while (true) {

			i = Qx.front();
			j = Qy.front();
			Qx.pop();
			Qy.pop();

			// An empty queue after the marker means the last pass queued nothing, so thinning is
			// finished.
			if (i == 9999 && j == 9999) {
				if (Qx.empty()) {
					break;
				}

				// On inverse l'ordre de la file et on remet le marqueur
				// de fin de passe (9999)
				while (!Qx.empty()) {
					// Draining the queue into the stacks and back reverses it, so each pass scans
					// in the opposite order to the one before.
					tempX.push(Qx.front());
					tempY.push(Qy.front());
					Qx.pop();
					Qy.pop();
				}
				while (!tempX.empty()) {
					Qx.push(tempX.top());
					Qy.push(tempY.top());
					tempX.pop();
					tempY.pop();
				}

				Qx.push(9999);
				Qy.push(9999);
				continue;
			}

			// Configuration du voisinage, et ajout des voisins non traites.
			n = 0;
			// n gets bit k when neighbour k is nonzero in imout, so pixels deleted earlier in this
			// pass already count as background. Example on an even row: only neighbours 0 (x+1)
			// and 3 (x-1) present gives n = 1 + 8 = 9.
			h = j % 2;

			if (h == 0) {
				for (k = 0; k < 6; k++) {
					x0 = i + nlP[k][0];
					y0 = j + nlP[k][1];
					if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
						if (imout[y0][x0] != 0) {
							n += (int) Math.pow(2, k);
						}
						// Unvisited foreground neighbours are marked 3 so each is queued only
						// once.
						if (imout[y0][x0] == 2) {
							Qx.push(x0);
							Qy.push(y0);
							imout[y0][x0] = 3;
						}
					}

				}
			} else {
				for (k = 0; k < 6; k++) {
					x0 = i + nlO[k][0];
					y0 = j + nlO[k][1];
					if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
						if (imout[y0][x0] != 0) {
							n += (int) Math.pow(2, k);
						}

						if (imout[y0][x0] == 2) {
							Qx.push(x0);
							Qy.push(y0);
							imout[y0][x0] = 3;
						}
					}
				}
			}

			// Pixels whose mask has tab_homo set keep code 3 and are recorded; others are deleted
			// at once. With n = 9 from the example, tab_homo[9] is 1, so the pixel stays; a pixel
			// with no present neighbour gives n = 0 and also stays.
			if (tab_homo[n] == 1) {
				tabX.push(i);
				tabY.push(j);
			} else {
				imout[j][i] = 0;
			}
		}

		/*******************************************************
		*                Pruning
		*******************************************************/

		// 1st step : mark every prunable point as candidate. Warning : all of them
		// have to be marked before any is deleted.
		while (!tabX.empty()) {
			// Pops every kept pixel. Marking a candidate 2 keeps it nonzero, so masks of later
			// pixels in this loop still see it as present.
			i0 = tabX.front();
			j0 = tabY.front();
			tabX.pop();
			tabY.pop();
			n = 0;

			h = j0 % 2;
			if (h == 0) {
				for (k = 0; k < 6; k++) {
					x0 = i0 + nlP[k][0];
					y0 = j0 + nlP[k][1];
					if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
						if (imout[y0][x0] != 0) {
							n += (int) Math.pow(2, k);
						}
					}
				}
			} else {
				for (k = 0; k < 6; k++) {
					x0 = i0 + nlO[k][0];
					y0 = j0 + nlO[k][1];
					if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
						if (imout[y0][x0] != 0) {
							n += (int) Math.pow(2, k);
						}
					}
				}
			}

			// Example: a pixel whose only present neighbour is 0 gives n = 1, and tab_prune[1] is
			// 1, so it becomes a candidate; with n = 9, tab_prune[9] is 0 and it is left alone.
			if (tab_prune[n] == 1) {
				imout[j0][i0] = 2;
				Qx.push(i0);
				Qy.push(j0);
			}

		}

		// 2nd step : delete every candidate point.
		while (!Qx.empty()) {
			// Each candidate's mask is recomputed, since neighbours may have been deleted after it
			// was marked.
			i0 = Qx.front();
			j0 = Qy.front();
			Qx.pop();
			Qy.pop();


			h = j0 % 2;
			n = 0;

			if (h == 0) {
				for (k = 0; k < 6; k++) {
					x0 = i0 + nlP[k][0];
					y0 = j0 + nlP[k][1];
					if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
						if (imout[y0][x0] != 0) {
							n += (int) Math.pow(2, k);
						}
					}
				}
			} else {
				for (k = 0; k < 6; k++) {
					x0 = i0 + nlO[k][0];
					y0 = j0 + nlO[k][1];
					if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
						if (imout[y0][x0] != 0) {
							n += (int) Math.pow(2, k);
						}
					}
				}
			}

			// A deleted candidate's kept neighbours (code 3) become candidates, so removal walks
			// along a branch until a pixel's mask no longer matches tab_prune. Anchors keep code 1
			// and are never queued here.
			if (tab_prune[n] == 1) {
				imout[j0][i0] = 0;

				h = j0 % 2;
				if (h == 0) {
					for (k = 0; k < 6; k++) {
						x0 = i0 + nlP[k][0];
						y0 = j0 + nlP[k][1];
						if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
							if (imout[y0][x0] == 3) {
								Qx.push(x0);
								Qy.push(y0);
								imout[y0][x0] = 2;
							}
						}
					}
				} else {
					for (k = 0; k < 6; k++) {
						x0 = i0 + nlO[k][0];
						y0 = j0 + nlO[k][1];
						if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
							if (imout[y0][x0] == 3) {
								Qx.push(x0);
								Qy.push(y0);
								imout[y0][x0] = 2;
							}
						}
					}
				}
			} else {
				// A candidate that no longer matches goes back to the kept code 3.
				imout[j0][i0] = 3;
			}

		}

		// 3rd step : remaining skeleton points are set to 1.
		while (!tabX.empty()) {
			// Both front values are read before popping, so the pair refers to one pixel.
			if (imout[tabY.front()][tabX.front()] == 3) {
				imout[tabY.front()][tabX.front()] = 1;
			}
			tabX.pop();
			tabY.pop();
		}
	}


	// *******************************************************
	// Hyperparameters for skeletonization
	// *****************************************************
	public List<Coordinates>	Anchors()						{ return anchors;}
	/**
	 * Sets the list used by Filter overloads without an anchor argument; the reference is stored
	 * as given.
	 */
	public void									Anchors(java.util.List<Coordinates> anchors)	{ this.anchors=anchors; }

	@Override
	public int BorderEffectSizeX()										{return 0;}
	@Override
	public int BorderEffectSizeY()										{return 0;}
	@Override
	public int BorderEffectSizeZ()										{return 0;}
	
	@Override
	public ISkeleton Clone() {
		throw new UnsupportedOperationException("Not supported (yet).");
	}


	// *******************************************************
	// Parametring
	// *******************************************************
	@Override
	public void Parameters(Object... parameters) {
		// The single argument is cast to List without checking element types, so a non-list throws
		// ClassCastException and a list of other types fails only when its elements are read as
		// Coordinates.
		if(parameters.length!=1) {
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		}
		Anchors((List<Coordinates>)parameters[0]);
	}

	@Override
	public List<Object> Parameters() {
		// Returns the stored anchor list, which is null before any anchors are set.
		List<Object> params = new ArrayList<>(1);
		params.add(anchors);
		return params;
	}
}
