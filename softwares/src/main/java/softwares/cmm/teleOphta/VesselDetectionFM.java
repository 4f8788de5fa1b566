package softwares.cmm.teleOphta;

import arrays.ArrayComparator;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import displays.Display;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import measures.cclh.UnionFindCcl;

import morphology.StructuringElement;
import morphology.geodesic.UnderBuild;
import morphology.segmentation.minmax.Minima;
import morphology.segmentation.watershed.Watershed;

import processing.filters.Invert;

/**
 * Vessel extraction on retina images through two chained watersheds; intermediate images are kept
 * in public fields so they can be shown or inspected after a run.
 */
public class VesselDetectionFM {

	int coucou;

	/**
	 * Outputs Results.
	 */
	public Display display;

	public VesselDetectionFM(Display display) {
		this.display = display;
	}

	/**
	 * Underbuild algorithm.
	 */
	public UnderBuild ub = new UnderBuild();

	/**
	 * Connected component labeling.
	 */
	public UnionFindCcl ccl = new UnionFindCcl();

	/**
	 * 1st Watershed.
	 */
	public Watershed zpe = new Watershed();

	/**
	 * 2nd Watershed.
	 */
	public Watershed lpe = new Watershed();

	private final ImageDrawer drawer = new ImageDrawer();

	/**
	 * Minima 1.
	 */
	public Minima minima1 = new Minima();

	/**
	 * Minima 2.
	 */
	public Minima minima2 = new Minima();

	/**
	 * Initial image, with minima imposition.
	 */
	public BufferedImage im1;

	/**
	 * result of filtering.
	 */
	public BufferedImage im11;

	/**
	 * Nplex image.
	 */
	public BufferedImage im6;

	/**
	 * Inverted image used for the 2nd watershed.
	 */
	public BufferedImage im7;

	/**
	 * Minima 1.
	 */
	public BufferedImage imminima1;

	/**
	 * Minima 2.
	 */
	public BufferedImage imminima2;

	/**
	 * ZPE result image.
	 */
	public BufferedImage imbasins;

	/**
	 * ZPE lines result image.
	 */
	public BufferedImage imlines;

	/**
	 * 2nd Neighorbood image.
	 */
	public int[] nplex;

	private final ArrayFeatures AF = new ArrayFeatures();

	/**
	 * Images features.
	 */
	private final ImageFeatures IF = new ImageFeatures();

	/**
	 * @throws IOException 
	 */
	public void Process() throws IOException {
	}

	/**
	 * Algorithm on Retina image.
	 * @param imin
	 * @param addValue
	 * @param imout
	 * @param nbCPU
	 */
	public void Compute(BufferedImage imin, int addValue, BufferedImage imout, int nbCPU) {

		// Stays -1 only until the type check; every accepted type sets it before use.
		int MaxGrayLevel = -1;
		int width = imin.getWidth();
		int height = imin.getHeight();
		int size = width*height;

		int type = imin.getType();

		// Only 8-bit gray images are accepted, so 255 is the ceiling used to saturate the addition
		// below.
		switch(type) {
		case BufferedImage.TYPE_BYTE_GRAY :
			MaxGrayLevel = 255;
			break;
		default :
			throw new IllegalArgumentException("Image type not supported.");
		}

		//Initialization.
		im1 = ImageNew.Same(imin);
		// Reconstruction writes into a separate image and is then copied back into im1, since the
		// marker image im1 is also an input of the filter.
		im11 = ImageNew.Same(imin);
		nplex = new int[size];
		im6 = ImageNew.Same(imin);
		im7 = ImageNew.Same(imin);

		//Adds to have higher superposition in final vessels.
		ImageArithmetic.Add(imin, addValue, im1, MaxGrayLevel, MaxGrayLevel);

		//Filters with reconstruction.
		ub.Filter(im1, imin, im11, nbCPU);
		// From here on im1 holds the reconstructed image, not the shifted input.
		ImageNew.Copy(im11, im1);
		display.Image(im1, "im1, reconstruction", 1.0d);

		//Computes first minima.
		minima1.Filter(im1, 0, true); //Labeling performed.
		// Labels are wrapped as a one-band integer image so the watershed can take them as
		// markers.
		imminima1 = ImageNew.Integer(width, height, 1, minima1.Labels());
		display.Image(imminima1, "im minima1", 1.0d);

		//Computes ZPE of input image.
		zpe.watershed(imin, imminima1, new StructuringElement(new Object[] {1, StructuringElement.DISK}));
		// The first watershed floods the original input, not the reconstructed one, seeded by
		// minima of the reconstruction.
		display.Image(zpe.Edges(), "ZPE lines", 1.0d);
		display.Image(zpe.Basins(), "ZPE basins", 1.0d);

		//Extract only strict neighbors of each nodes.
		AF.NplexStrict(((DataBufferInt) zpe.Basins().getRaster().getDataBuffer()).getData(), width, height, nplex, 3);
		//Set this neighborhood to binary value for each (binary) node.
		display.ArrayImage(nplex, width, height, "Nplex", 1.0d);
		// Pixels with no strict neighbours become 1 and all others 0, so the basin interiors turn
		// into a binary image for the second minima search.
		ArrayComparator.Compare(nplex, "==", 0, 1, 0, nplex);
		ImageConverter.ArrayToImage(nplex, im6);
		display.Image(im6, "im6 Nplex", 1.0d);

		//Minima2 on binary image.
		minima2.Filter(im6, -1, true);

		//Inverts im1 against its maximum.
		double max = IF.Maximum(im1);
		// im7 = max - im1 turns bright structures into valleys; for example with max 200 a pixel
		// of 180 becomes 20.
		ImageOperations.Fill(im7, (int) max);
		ImageArithmetic.Subtract(im7, im1, im7);

		//2nd Minima.
		imminima2 = ImageNew.Integer(width, height, 1, minima2.Labels());
		// Label 1 is set to 0 and every other label is kept, so that component does not seed the
		// second watershed.
		ImageComparator.Compare(imminima2, "!=", 1, imminima2, 0, imminima2); 
		display.Image(imminima2, "im minima2", 1.0d);

		//Computes LPE.
		lpe.watershed(im7, imminima2, new StructuringElement(new Object[] {1, StructuringElement.DISK}));

		// The edges of the second watershed are the vessel result.
		display.Image(lpe.Basins(), "basins", 1.0d);
		display.Image(lpe.Edges(), "Result", 1.0d);
		if (imout != null)
			ImageNew.Copy(lpe.Edges(), imout);
	}

	Invert invert = new Invert();

	/**
	 * Algorithm on Retina image with random markers.
	 * @param imin
	 * @param addValue
	 * @param imout
	 * @param nbCPU
	 */
	public void ComputeNew(BufferedImage imin, int addValue, BufferedImage imout, int nbCPU) {
		// imout must be an integer image of the same size as imin, because its buffer is indexed
		// with the edge image positions.
		int width = imin.getWidth();
		int height = imin.getHeight();

		int type = imin.getType();

		switch(type) {
		case BufferedImage.TYPE_BYTE_GRAY :
			break;
		default :
			throw new IllegalArgumentException("Image type not supported.");
		}

		// 100 markers are drawn per run; the minima list must hold at least that many points or
		// the method throws.
		int nbmarkers = 100;
		BufferedImage markers = ImageNew.Integer(width, height, 1);
		int[] imarkers = ((DataBufferInt) markers.getRaster().getDataBuffer()).getData();

		//Computes biggest minima/maxima.
		BufferedImage iminv = invert.Filter(imin, nbCPU);
		// Keeps the inverted value only where the input is nonzero; zero input pixels stay 0 in
		// the image that is flooded.
		ImageComparator.Compare(imin, "!=", 0, iminv, 0, iminv);

		minima1.Filter(iminv, 0, true); //Labeling performed.
		int[] imini = minima1.Labels();

		List<CoordinatesWeighted> list = ArrayConverter.ArrayToList(imini, width, height);

		if(list.size() < nbmarkers) {
			throw new IllegalArgumentException("Less minima than markers.");
		}

		StructuringElement se = new StructuringElement(new Object[] {1, StructuringElement.DISK});

		ImageOperations.Fill(imout, 0);
		int[] buffer = ((DataBufferInt) imout.getRaster().getDataBuffer()).getData();

		// After 500 runs every buffer entry is in 0..500 and counts how often that pixel lay on an
		// edge.
		for(int i=0; i<500; ++i) { //Accumulates watershed edges over random marker sets.
			//Places markers randomly on distinct minima points.
			ImageOperations.Fill(markers, 0);
			int nb = 0, p;
			while(nb < nbmarkers) {
				// Draws are with replacement; an already marked position is skipped so each marker
				// gets a distinct pixel and labels run 1..nbmarkers.
				p = list.get((int) (Math.random()*list.size())).Pos;
				if(imarkers[p] != 0)
					continue;
				++nb;
				imarkers[p] = nb;
			}
			//Compute LPE.
			lpe.watershed(iminv, markers, se);
			//Counts edge occurrences.
			byte[] bedges = ((DataBufferByte) lpe.Edges().getRaster().getDataBuffer()).getData();
			// Edge bytes map one to one onto imout pixels, so both images need the same width and
			// height.
			for(int x=0; x<bedges.length; ++x) {
				if(bedges[x] != 0)
					++buffer[x];
			}
		}
	}
}
