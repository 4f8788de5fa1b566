package characterization.textures.statisticalmatrices.thibaultmatrices.szm;

import arrays.ArrayFeatures;

import characterization.textures.statisticalmatrices.FuzzyZone;
import characterization.textures.statisticalmatrices.FuzzyZone3D;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageComparator;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mathematics.functions.Function;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;

/**
 * Fuzzy size-zone matrix: rows are gray levels, columns are zone sizes (in pixels or voxels).
 * 
 * Either the zones are the fuzzy flat zones of a FuzzyGLR (each zone weighted by its probability,
 * times its counter in mode -1), or the crisp zones of a reduced image, each one spread over the
 * neighbouring (gray level, size) cells by a weighting function.
 */
public class FuzzySZM
{
	/**
	 * Parameter to choose the fuzzy zones
	 */
	public static final int AllPossibleFuzzyZones = -1;

	/**
	 * Parameter to choose the fuzzy zones
	 */
	public static final int AllUniqueFuzzyZones = -2;

	/**
	 * Parameter to choose the fuzzy zones
	 */
	public static final int BestFuzzyTexture = -3;

	/** Fuzzy zones mode: AllPossibleFuzzyZones | AllUniqueFuzzyZones | BestFuzzyTexture */
	protected int Mode = -1;
	/** Fuzzy zones builder, read by the features computed from the zones */
	protected FuzzyGLR Reducer = null;
	/** Pixel value to forbid */
	protected int ForbiddenValue = -1;
	/** Connexity in 2D */
	protected boolean EightConnex = true;
	/** Connexity in 3D */
	protected boolean TwentySixConnex = true;
	/**
	 * When true (the default) the matrix is built. When false, only the FuzzyGLR overloads are
	 * usable: the features are then read from the reducer's zones and no matrix is built.
	 */
	public boolean FillMatrix = true;
	/** Matrix (gray level, size) */
	protected double[][] matrix = null;

	protected ArrayFeatures AF = new ArrayFeatures();

	/** Connected components labeling of the reduced image (function overloads) */
	protected ConnectedComponentLabeling ccl = new UnionFindCcl();

	/** Reduced image (mode BestFuzzyTexture) */
	protected BufferedImage reduced = null;
	/** Reduced volume (mode BestFuzzyTexture) */
	protected DV reduced3d = null;

	/** Weighting function and its radius, with the weighted neighbourhood built from them */
	private Function function = null;
	/**
	 * Starting with se null and radius -1 forces the neighbourhood to be built on first use.
	 */
	private int radius = -1;
	private List<CoordinatesWeighted> se = null;


	/**
	 * Kills the matrix
	 */
	public synchronized void Kill()
	{
		// After Kill, ccl is null, so the crisp-zone overloads can no longer label an image.
		matrix = null;
		Reducer = null;
		reduced = null;
		if (reduced3d!=null) reduced3d.Kill();
		reduced3d = null;
		if (ccl!=null) ccl.Kill();
		ccl = null;
		function = null;
		se = null;
	}


	/**
	 * Builds the matrix from the fuzzy zones of the image.
	 * @param image
	 * @param mask pixels where the mask is 0 are set to ForbiddenValue (or null).
	 * @param mode AllPossibleFuzzyZones | AllUniqueFuzzyZones | BestFuzzyTexture
	 * @param reducer
	 * @param ForbiddenValue
	 * @param EightConnex
	 * @param nbCPU
	 */
	public void FillMatrix(BufferedImage image, BufferedImage mask, int mode, FuzzyGLR reducer, int ForbiddenValue, boolean EightConnex, int nbCPU)
	{
		if (ImageTools.isColored(image))
			throw new IllegalArgumentException("Only gray level images supported.");

		this.Reducer = reducer;
		this.ForbiddenValue = ForbiddenValue;
		this.EightConnex = EightConnex;

		BufferedImage im = image;
		// Works on a clone, so writing ForbiddenValue into masked pixels never changes the
		// caller's image.
		if (mask!=null)
		{
			im = ImageNew.Clone(image);
			ImageComparator.Compare(mask, "!=", 0, im, ForbiddenValue, im);
		}

		switch (mode)
		{
			case BestFuzzyTexture:
				// In BestFuzzyTexture mode the reduced image is reused across calls while
				// dimensions and type match. The other modes pass null as the output image.
				if (reduced==null || !ImageTools.areDimensionsAndTypeEqual(im, reduced))
					reduced = ImageNew.Same(im);
				break;
			case AllUniqueFuzzyZones:
			case AllPossibleFuzzyZones:
				reduced = null;
				break;
			default: throw new IllegalArgumentException("Unknown mode: " + mode);
		}

		// The reduction must run before FuzzyZones is read, since the zones come from it.
		reducer.Reduce(im, reduced, ForbiddenValue, nbCPU);

		// When FillMatrix is false, matrix keeps whatever the previous call left in it.
		if (FillMatrix) FillMatrix(im, reducer.FuzzyZones(), mode);
		else this.Mode = mode;
	}


	/**
	 * Builds the matrix from a list of fuzzy zones: matrix[Color][Size].
	 * @param image gives the number of rows (256 or 65536).
	 * @param list
	 * @param mode
	 */
	public void FillMatrix(BufferedImage image, List<FuzzyZone> list, int mode)
	{
		int height;
		switch (image.getType())
		{
			// One row per possible gray value, so zone.Color can index the rows directly.
			case BufferedImage.TYPE_BYTE_GRAY: height = 256; break;
			case BufferedImage.TYPE_USHORT_GRAY: height = 65536; break;
			default: throw new IllegalArgumentException("Image type not supported.");
		}
		Check(mode);

		int maxsize = 0;
		// Columns run 0..maxsize so zone.Size indexes them directly. An empty list gives a single
		// zero column.
		for (FuzzyZone zone : list) if (maxsize<zone.Size) maxsize = zone.Size;

		matrix = new double[height][maxsize+1];
		// Only mode -1 weights by the counter (occurrences); the other modes add the probability.
		for (FuzzyZone zone : list)
			matrix[zone.Color][zone.Size] += zone.Probability * (mode==AllPossibleFuzzyZones ? zone.Counter : 1);
	}


	/**
	 * Builds the matrix from the zones of the reduced image: each zone is spread over the
	 * neighbouring (gray level, size) cells, weighted by function(distance) for the cells at a
	 * distance up to radius.
	 * @param image
	 * @param mask pixels where the mask is 0 are left out (or null).
	 * @param FixedSize true: nbSizes columns cover the sizes up to the largest one; false: each
	 * column groups nbSizes consecutive sizes.
	 * @param nbSizes
	 * @param reducer
	 * @param nbGrayLevel
	 * @param ForbiddenValue
	 * @param function
	 * @param radius
	 * @param EightConnex
	 * @param nbCPU
	 */
	public void FillMatrix(BufferedImage image, BufferedImage mask, boolean FixedSize, int nbSizes, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, Function function, int radius, boolean EightConnex, int nbCPU)
	{
		if (!ImageTools.isGrayLevel(image))
			throw new IllegalArgumentException("Only gray level images supported.");

		this.ForbiddenValue = ForbiddenValue;
		this.EightConnex = EightConnex;

		// The reduced levels are expected in 1..nbGrayLevel, since 0 is the background for the
		// labeling and the rows use level minus 1.
		BufferedImage red = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);
		// Pixels where the mask is 0 are set to 0, the background that the labeling ignores.
		if (mask!=null) ImageComparator.Compare(mask, "!=", 0, red, 0, red);

		ccl.Label(red, 0, EightConnex);
		// Label 0 of Sizes and Colors is the background and is skipped when filling.
		FillMatrix(ccl.Sizes(), Colors(ccl.Colors()), FixedSize, nbSizes, nbGrayLevel, function, radius);
	}


	/**
	 * Builds the matrix from the fuzzy zones of the volume.
	 * @param dv
	 * @param mode AllPossibleFuzzyZones | AllUniqueFuzzyZones | BestFuzzyTexture
	 * @param reducer
	 * @param ForbiddenValue
	 * @param TwentySixConnex
	 * @param nbCPU
	 */
	public void FillMatrix(DV dv, int mode, FuzzyGLR reducer, int ForbiddenValue, boolean TwentySixConnex, int nbCPU)
	{
		this.Reducer = reducer;
		this.ForbiddenValue = ForbiddenValue;
		this.TwentySixConnex = TwentySixConnex;

		switch (mode)
		{
			case BestFuzzyTexture:
				if (reduced3d==null || !DvTools.areDimensionsAndTypeEqual(dv, reduced3d))
					reduced3d = DvNew.Same(dv);
				break;
			case AllUniqueFuzzyZones:
			case AllPossibleFuzzyZones:
				reduced3d = null;
				break;
			default: throw new IllegalArgumentException("Unknown mode: " + mode);
		}

		reducer.Reduce(dv, reduced3d, ForbiddenValue, nbCPU);

		if (FillMatrix) FillMatrix(dv, reducer.FuzzyZones3D(), mode);
		else this.Mode = mode;
	}


	/**
	 * Builds the matrix from a list of 3D fuzzy zones: matrix[Color][Size].
	 * @param dv gives the number of rows (256 or 65536).
	 * @param list
	 * @param mode
	 */
	public void FillMatrix(DV dv, List<FuzzyZone3D> list, int mode)
	{
		int height;
		switch (dv.Type)
		{
			case DV.TYPE_BYTE_GRAY: height = 256; break;
			case DV.TYPE_SHORT_GRAY: height = 65536; break;
			default: throw new IllegalArgumentException("DV type not supported (yet).");
		}
		Check(mode);

		int maxsize = 0;
		for (FuzzyZone3D zone : list) if (maxsize<zone.Size) maxsize = zone.Size;

		matrix = new double[height][maxsize+1];
		for (FuzzyZone3D zone : list)
			matrix[zone.Color][zone.Size] += zone.Probability * (mode==AllPossibleFuzzyZones ? zone.Counter : 1);
	}


	/**
	 * 3D version of the weighted spread of the crisp zones.
	 * @see #FillMatrix(BufferedImage, BufferedImage, boolean, int, ColorReducer, int, int, Function, int, boolean, int)
	 */
	public void FillMatrix(DV dv, boolean FixedSize, int nbSizes, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, Function function, int radius, boolean TwentySixConnex, int nbCPU)
	{
		this.ForbiddenValue = ForbiddenValue;
		this.TwentySixConnex = TwentySixConnex;

		// The 3D overload takes no mask. Voxels reduced to 0 are the only background.
		DV red = reducer.Reduce(dv, nbGrayLevel, ForbiddenValue);
		ccl.Label(red, 0, TwentySixConnex);
		FillMatrix(ccl.Sizes(), Colors(ccl.Colors()), FixedSize, nbSizes, nbGrayLevel, function, radius);
	}


	/**
	 * Fills the matrix from the labels' sizes and colors (index 0 is the background).
	 */
	private void FillMatrix(int[] sizes, int[] colors, boolean FixedSize, int nbSizes, int nbGrayLevel, Function function, int radius)
	{
		CreateSE(function, radius);

		int largest = 0;
		// With no labelled zone, largest stays 0 and no zone is added, so the matrix is all zeros.
		for (int i=1; i<sizes.length; i++) if (largest<sizes[i]) largest = sizes[i];

		// Fixed size: sizes 1..largest go to nbSizes columns. Otherwise, as SizeZoneMatrix, column
		// size/nbSizes, e.g. largest zone 25 pixels with nbSizes 10 gives 3 columns.
		int width = FixedSize ? nbSizes : largest/nbSizes+1;
		matrix = new double[nbGrayLevel][width];

		for (int i=1; i<sizes.length; i++)
		{
			// In fixed-size mode, sizes map to columns 0..nbSizes-1. For example, largest 25 with
			// nbSizes 10 puts size 1 in column 0 and size 25 in column (24/25)*10 = 9.6, so column
			// 9.
			int col = FixedSize ? (int) (((double) (sizes[i]-1) / largest) * nbSizes) : sizes[i]/nbSizes;
			// Reduced levels are 1..nbGrayLevel, so level v goes to row v-1.
			int row = colors[i]-1;
			for (CoordinatesWeighted c : se)
			{
				// X offsets move along size columns and Y offsets along gray-level rows. Offsets
				// falling outside the matrix are dropped, so zones near its edges contribute less
				// in total.
				int X = col + c.X, Y = row + c.Y;
				if (0<=X && X<width && 0<=Y && Y<nbGrayLevel) matrix[Y][X] += c.Wd;
			}
		}
	}


	/**
	 * The typed color table of the labeling as int values.
	 */
	private static int[] Colors(Object colors)
	{
		// An int table is returned without copying. Byte and short tables are read as unsigned.
		if (colors instanceof int[]) return (int[]) colors;
		int[] res;
		if (colors instanceof byte[])
		{
			byte[] b = (byte[]) colors;
			res = new int[b.length];
			for (int i=0; i<b.length; i++) res[i] = b[i] & 0xFF;
		}
		else
		{
			// Any table that is not int or byte is cast to short[], and other types throw.
			short[] s = (short[]) colors;
			res = new int[s.length];
			for (int i=0; i<s.length; i++) res[i] = s[i] & 0xFFFF;
		}
		return res;
	}


	/**
	 * Create the weighted neighbourhood: function(distance) for each (size, gray level) offset up
	 * to radius, offsets with a null weight left out.
	 * @param function
	 * @param radius
	 */
	private void CreateSE(Function function, int radius)
	{
		// The neighbourhood is rebuilt only when the function or radius changes.
		if (this.se!=null && this.function==function && this.radius==radius) return;

		// The function is compared by reference, so an equal but distinct instance causes a
		// rebuild.
		this.function = function;
		this.radius = radius;

		double[] arg = new double[1];
		Metric metric = new Euclidian();

		se = new ArrayList<CoordinatesWeighted>((2*radius+1)*(2*radius+1));
		for (int y=-radius; y<=radius; y++)
			for (int x=-radius; x<=radius; x++)
			{
				// Euclidean distance from offset (x, y) to the origin. For example, (1, 1) gives
				// about 1.414.
				arg[0] = metric.Distance(x, y, 0.0, 0.0, 0.0, 0.0);
				double v = function.Compute(arg);
				// Only an exact +0.0 is left out. Double.compare keeps -0.0 and NaN weights.
				if (Double.compare(0.0, v)!=0) se.add(new CoordinatesWeighted(x, y, 0, -1, v));
			}
	}


	/**
	 * Stores a known mode, read by the features.
	 */
	private void Check(int mode)
	{
		if (mode!=AllPossibleFuzzyZones && mode!=AllUniqueFuzzyZones && mode!=BestFuzzyTexture)
			throw new IllegalArgumentException("Unknown mode: " + mode);
		this.Mode = mode;
	}


	/**
	 * Defines the parameters used by the short Compute overloads.
	 * @param parameters
	 * mode:int = (AllPossibleFuzzyZones | AllUniqueFuzzyZones | BestFuzzyTexture)
	 * Fuzzy Zones builder (FuzzyGLR)
	 * ForbiddenValue (int)
	 * Connexity (boolean): 8 in 2D, 26 in 3D if true
	 */
	public void Parameters(Object... parameters)
	{
		// The values are read in this order: mode, FuzzyGLR, ForbiddenValue, connexity. The mode
		// is not checked here.
		if (parameters.length!=4) throw new IllegalArgumentException("Exactly 4 parameters required.");

		this.Mode = (Integer) parameters[0];
		this.Reducer = (FuzzyGLR) parameters[1];
		this.ForbiddenValue = (Integer) parameters[2];
		// A single flag sets both the 2D and the 3D connexity.
		this.EightConnex = this.TwentySixConnex = (Boolean) parameters[3];
	}


	/**
	 * @return the matrix.
	 */
	public double[][] getMatrix() {return this.matrix;}
}
