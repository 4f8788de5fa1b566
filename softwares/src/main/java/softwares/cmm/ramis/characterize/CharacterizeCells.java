/*
 * Computes one chosen set of image features for each PNG cell vignette found in a directory tree
 * and writes them as space-separated ASCII rows to a result file. A set* method must run first. It
 * builds the feature computer, sets FeaturesNames and Features, stores the parameter fields it
 * needs and records CurrentAction. Extract, ExtractFromLame or ExtractFromFolder then opens the
 * output stream, writes one header line from FeaturesNames and walks the files. Each vignette goes
 * to Characterize, which dispatches on CurrentAction and appends its row. Parameter fields are
 * shared by all characterizations, so a setter leaves untouched every field it does not assign.
 */
package softwares.cmm.ramis.characterize;

import characterization.shapes.fourier.FourierDescriptors;
import characterization.shapes.shapeIndexes.ShapeIndexesComputer;
import characterization.textures.BasicTexturalFeatures;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.MultiDZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.olzm.GlolzmFeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.olzm.MGlolzm;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.Measures2D;
import measures.hedgehop.Distance;
import measures.hedgehop.DistanceTools;

import morphology.StructuringElement;
import morphology.granulometry.PatternSpectrum;
import morphology.granulometry.PatternSpectrumMultiSE;
import morphology.levelings.Leveling;

import processing.filters.SignalFilter;
import processing.reducer.ColorReducer;
import processing.thresholding.Binary;

/**
 * One instance holds one active characterization at a time. Calling another setter replaces
 * FeaturesNames, Features and CurrentAction, so the header and rows of a run follow the last
 * setter called.
 */
public class CharacterizeCells {

	/*
	 * Constants represent the implemented characterization ;)
	 */
	private final int BASIC_TEXTURAL_FEATURES = 0;
	/**
	 * These instance constants are constant variables, which is what lets Characterize use them as
	 * switch labels; each setter stores one of them in CurrentAction.
	 */
	private final int FOURIER_DESCRIPTORS = 1;
	private final int GLDZM = 2;
	private final int GLDZMMS = 3;
	private final int GLSZM = 4;
	private final int GLSZMMS = 5;
	private final int SHAPE_INDEXES = 6;
	private final int PATTERN_SPECTRUM = 7;
	private final int GLOAGLZM = 8;
	private final int GLOAGLZMMS = 9;
	private final int PATTERN_SPECTRUM_MSE = 10;
	private final int PATTERN_SPECTRUM_BIN = 12;
	private final int HARALICK = 13;
	private final int RUN_LENGTH = 14;

	/*
	 * counter of the caught Errors and Exceptions
	 */
	private int nbErrors = -1;

	/*
	 * parameters
	 */
	private int nbCPU;

	/*
	 * current characterization and its features
	 */
	private int CurrentAction = -1;
	/**
	 * FeaturesNames fixes the header columns and, in the Fourier and pattern-spectrum setters, the
	 * length of Features. Features is the row written for each image, and several Compute methods
	 * replace it with their computer's array.
	 */
	private String[] FeaturesNames = null;
	private double[] Features = null;

	/**
	 * Out wraps an unbuffered FileOutputStream, so each write goes straight to the file.
	 */
	private DataOutputStream Out = null;

	/*
	 * true while Extract walks its lames, so that ExtractFromLame keeps the stream Extract opened
	 */
	private boolean InsideExtract = false;

	/*
	 * parameters
	 */
	private StructuringElement se = null;
	/**
	 * Used by the Fourier, shape-index and binary pattern-spectrum computations, always called as
	 * Filter(image, 1).
	 */
	private SignalFilter binary = new Binary(1);
	private ColorReducer reducer = null;
	private Leveling leveling = null;
	/**
	 * -1 marks a count that no setter has assigned yet.
	 */
	private int nbGrayLevel = -1;
	private int nbSizes = -1;
	private int nbDistances = -1;
	private boolean FixedSize = false;
	private boolean Centroid = true;
	private int nbLength = -1;
	private int nbOrientation = -1;
	private boolean UseAverageOrientation = true;
	private boolean UseGapToAO = true;

	/**
	 * RAMIS must be a directory whose subdirectories are lames; plain files directly inside it are
	 * skipped.
	 */
	public void Extract(File RAMIS, String Marker, File Result) {
		if (!RAMIS.isDirectory()) {
			throw new IllegalArgumentException(
					"This file is not a directory.");
		}
		File[] listLames = RAMIS.listFiles(); // list the lames

		// FileOutputStream truncates an existing Result, and an IOException here ends the run with
		// an Error before any image is read.
		try {
			if (!Result.exists()) {
				Result.createNewFile();
			}
			Out = new DataOutputStream(new FileOutputStream(Result));
			WriteColumnNames();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Error(e.getMessage());
		}

		// Messages number failures from 0 because they print nbErrors before incrementing it.
		nbErrors = 0;
		// Set before the loop and cleared in finally, so a later direct call to ExtractFromLame
		// opens its own stream even if a lame throws.
		InsideExtract = true;
		try {
		// File.listFiles gives no ordering guarantee, so row order follows the file system.
		for (int l = 0; l < listLames.length; l++) {
			if (listLames[l].isDirectory()) {
				// ExtractFromLame keeps the stream opened above, so every lame's rows follow the
				// single header.
				ExtractFromLame(listLames[l], Marker, Result);
			}
		}
		} finally {
			InsideExtract = false;
		}
		listLames = null;
		System.err.println("Program finished with " + nbErrors
				+ " error(s)/exception(s).");
	}

	public void ExtractFromLame(File Lame, String Marker, File Result) {
		if (!Lame.isDirectory()) {
			throw new IllegalArgumentException(
					"This file is not a directory.");
		}
		File[] listCenters = Lame.listFiles();
		File[] listFields = null;
		File[] listFolders = null;
		File[] listVignettes = null;

		// Only a standalone call opens Result and writes the header; inside Extract both already
		// exist.
		if (!InsideExtract) {
		try {
			if (!Result.exists()) {
				Result.createNewFile();
			}
			Out = new DataOutputStream(new FileOutputStream(Result));
			WriteColumnNames();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Error(e.getMessage());
		}
		}

		nbErrors = 0;
		for (int c = 0; c < listCenters.length; c++) {
			if (listCenters[c].isDirectory()) {
				listFields = listCenters[c].listFiles();
				for (int f = 0; f < listFields.length; f++) {
					if (listFields[f].isDirectory()) {
						listFolders = listFields[f].listFiles();
						for (int r = 0; r < listFolders.length; r++) {
							// Marker is matched case-sensitively in the folder name but written
							// upper-cased in the row.
							if (listFolders[r].isDirectory()
									&& listFolders[r].getName().contains(
											"_" + Marker + "_Vignettes")) {
								listVignettes = listFolders[r].listFiles();
								for (int v = 0; v < listVignettes.length; v++) {
									if (listVignettes[v].getName().contains(
											".png")) {
										// Number is the two characters before the last four of the
										// file name. For cell_07.png (length 11), substring(5, 7)
										// gives 07. A name shorter than six characters makes
										// substring throw outside Characterize's handlers, which
										// ends the walk.
										Characterize(listVignettes[v]
												.getAbsoluteFile(), Lame
												.getName(), listCenters[c]
												.getName(), listFields[f]
												.getName(), Marker
												.toUpperCase(), listVignettes[v]
												.getName().substring(
														listVignettes[v]
																.getName()
																.length() - 6,
														listVignettes[v]
																.getName()
																.length() - 4));
									}
								}
							}
						}
						listFolders = null;
					}
				}
				listFields = null;
			}
		}
		listCenters = null;
		System.err.println("Program finished with " + nbErrors
				+ " error(s)/exception(s).");
	}

	/**
	 * Reads vignettes directly from one folder and takes lame, center, field, marker and number
	 * from fixed character positions of each file name instead of from directories.
	 */
	public void ExtractFromFolder(File Folder, File Result) {
		if (!Folder.isDirectory()) {
			throw new IllegalArgumentException(
					"This file is not a directory.");
		}
		File[] list = Folder.listFiles();

		try {
			if (!Result.exists()) {
				Result.createNewFile();
			}
			Out = new DataOutputStream(new FileOutputStream(Result));
			WriteColumnNames();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Error(e.getMessage());
		}

		nbErrors = 0;
		for (int v = 0; v < list.length; v++) {
			if (list[v].getName().contains(".png")) {
				// Ranges used are 0–7 lame, 9–10 center, 12–13 field, 15 marker and 17–18 number,
				// so characters 8, 11, 14 and 16 are skipped. AAAAAAAA_BB_CC_D_EE.png yields
				// AAAAAAAA, BB, CC, D and EE. A name shorter than 19 characters throws
				// StringIndexOutOfBoundsException, which is not caught here and stops the loop.
				Characterize(list[v].getAbsoluteFile(), list[v].getName()
						.substring(0, 8), list[v].getName().substring(9, 11),
						list[v].getName().substring(12, 14), list[v].getName()
								.substring(15, 16).toUpperCase(), list[v]
								.getName().substring(17, 19));
			}
		}
		list = null;
		// Flushes standard output only; Out is not touched.
		System.out.flush();
		System.err.println("Program finished with " + nbErrors
				+ " error(s)/exception(s).");
	}

	/**
	 * A failing image still produces a row. Any Error or Exception from reading or computing
	 * zero-fills Features, and the row is written anyway, so columns stay aligned with the header.
	 */
	private void Characterize(File name, String Lame, String Center,
			String Field, String Marker, String Number) {
		BufferedImage vignette = null;
		
		try {
			vignette = ImageIO.Read(name.getAbsolutePath());
			// No setter called (-1) or an unlisted value reaches default, whose Error is caught
			// below like a failed computation.
			switch (CurrentAction) {
				case BASIC_TEXTURAL_FEATURES:ComputeBasicTexturalFeatures(vignette);break;
				case FOURIER_DESCRIPTORS:ComputeFourierDescriptors(vignette);break;
				case GLDZM:ComputeGldzm(vignette);break;
				case GLDZMMS:ComputeGldzmMS(vignette);break;
				case GLSZM:ComputeGlszm(vignette);break;
				case GLSZMMS:ComputeGlszmMS(vignette);break;
				case SHAPE_INDEXES:ComputeShapeIndexes(vignette);break;
				case PATTERN_SPECTRUM:ComputePatternSpectrum(vignette);break;
				case GLOAGLZM:ComputeGloaglzm(vignette);break;
				case GLOAGLZMMS:ComputeGloaglzmMS(vignette);break;
				case PATTERN_SPECTRUM_MSE:ComputePatternSpectrumMSE(vignette);break;
				case PATTERN_SPECTRUM_BIN:ComputePatternSpectrumBin(vignette);break;
				case HARALICK:ComputeHaralick(vignette);break;
				case RUN_LENGTH:ComputeGlrlm(vignette);break;
				default:
					throw new Error(
							"Default: Current action not defined or managed.");
			}
		} catch (Error E) {
			// This relies on Features not being null. The Fourier and pattern-spectrum setters
			// size Features from their names, so a failure on the first image still has a
			// matching array to fill.
			Arrays.fill(Features, 0d);
			System.err.println("Error " + (nbErrors++)
					+ "(computation) => ");
			E.printStackTrace();
		} catch (Exception E) {
			// Arrays.fill writes into whatever array Features refers to at this moment, which may
			// be the one a previous Compute returned.
			Arrays.fill(Features, 0d);
			System.err.println("Exception " + (nbErrors++)
					+ "(computation) => ");
			E.printStackTrace();
		} finally {
			vignette = null;
		}
		try {
			// Each value uses Java's default double text plus a space, followed by six identifying
			// fields that match the header's last six names.
			for (int i=0; i<Features.length;i++){
				Out.write(String.valueOf(Features[i]+" ").getBytes("ASCII"));
			}
			Out.write(String.valueOf(name.getName() + " " + Lame + " " + 
					Center + " " + Field + " " + Marker + " " + Number + 
					"\n").getBytes("ASCII"));
		} catch (Error E) {
			// A failed write is counted and reported but not retried, and the next image continues
			// on the same stream.
			System.err.println("Error " + (nbErrors++) + "(writting) => ");
			E.printStackTrace();
		} catch (Exception E) {
			System.err.println("Exception " + (nbErrors++)
					+ "(writting) => ");
			E.printStackTrace();
		}
	}

	/*
	 * sets and utilities methods for each implemented characterization
	 */
	private BasicTexturalFeatures btf = null;
	/**
	 * Features is taken from btf here once, and ComputeBasicTexturalFeatures never reassigns it,
	 * so rows show this array as btf.Extract leaves it.
	 */
	public void setBasicTexturalFeatures() {
		btf = new BasicTexturalFeatures();
		FeaturesNames = btf.FeaturesNames();
		Features = btf.Features();
		CurrentAction = BASIC_TEXTURAL_FEATURES;
	}
	private void ComputeBasicTexturalFeatures(BufferedImage vignette) {
		btf.Extract(vignette, null, 0);
	}

	/* parameters */
	private FourierDescriptors fd = null;
	/**
	 * Euclidean metric passed to every fd.Compute call.
	 */
	private final Metric metric = new Euclidian();

	/**
	 * Features is sized from the names here; ComputeFourierDescriptors assigns it from fd on each
	 * image.
	 */
	public void setFourierDescriptors(int nbDescriptors) {
		fd = new FourierDescriptors(nbDescriptors);
		FeaturesNames = fd.FeaturesNames();
		Features = new double[FeaturesNames.length];
		CurrentAction = FOURIER_DESCRIPTORS;
	}

	private void ComputeFourierDescriptors(BufferedImage vignette) {
		// Descriptors are computed on the binarized vignette, then Features is replaced by fd's
		// result, so the row length follows fd.Feature().
		BufferedImage bin = binary.Filter(vignette, 1);
		fd.Compute(bin, metric);
		Features = fd.Feature();
		bin = null;
	}

	private DZMfeatures gldzm = null;
	public void setGldzm(int nbGrayLevel, int nbDistances,
			StructuringElement se, ColorReducer reducer, Leveling leveling,
			boolean Centroid, boolean FixedSize, int nbCPU) {
		gldzm = new DZMfeatures();
		FeaturesNames = gldzm.FeaturesNames();
		Features = gldzm.Features();
		this.nbGrayLevel = nbGrayLevel;
		this.nbDistances = nbDistances;
		this.se = se;
		this.Centroid = Centroid;
		this.FixedSize = FixedSize;
		this.reducer = reducer;
		this.leveling = leveling;
		this.nbCPU = nbCPU;
		CurrentAction = GLDZM;
	}

	private void ComputeGldzm(BufferedImage vignette) {
		// Centroid, FixedSize, se and reducer come from setGldzm, and Features keeps the array
		// obtained from gldzm in that setter.
		gldzm.Compute(vignette, null, nbGrayLevel, nbDistances, se, Centroid,
				FixedSize, reducer, 0, true, 2);
	}

	private MultiDZM gldzmms = null;
	public void setGldzmMS(int nbDistances, StructuringElement se,
			ColorReducer reducer, Leveling leveling, boolean Centroid,
			boolean FixedSize, int nbCPU) {
		gldzmms = new MultiDZM();
		FeaturesNames = gldzmms.FeaturesNames();
		Features = gldzmms.Features();
		this.nbDistances = nbDistances;
		this.se = se;
		this.FixedSize = FixedSize;
		this.Centroid = Centroid;
		this.reducer = reducer;
		this.leveling = leveling;
		this.nbCPU = nbCPU;
		CurrentAction = GLDZMMS;
	}

	private void ComputeGldzmMS(BufferedImage vignette) {
		gldzmms.Compute(vignette, null, nbDistances, se, Centroid, FixedSize,
				reducer, 0, true, 2);
	}

	private SZMfeatures glszm = null;
	public void setGlszm(int nbGrayLevel, int nbSizes, ColorReducer reducer,
			Leveling leveling, boolean FixedSize, int nbCPU) {
		glszm = new SZMfeatures();
		// Parameters is configured before FeaturesNames and Features are requested from glszm.
		glszm.Parameters(nbGrayLevel, nbSizes, reducer, 0, true);
		FeaturesNames = glszm.FeaturesNames();
		Features = glszm.Features();
		this.nbGrayLevel = nbGrayLevel;
		this.nbSizes = nbSizes;
		this.FixedSize = FixedSize;
		this.reducer = reducer;
		this.leveling = leveling;
		this.nbCPU = nbCPU;
		CurrentAction = GLSZM;
	}

	private void ComputeGlszm(BufferedImage vignette) {
		glszm.Compute(vignette, null, nbGrayLevel, nbSizes, reducer, 0, true);
	}

	private MultiSZM glszmms = null;
	public void setGlszmMS(int nbSizes, ColorReducer reducer,
			Leveling leveling, boolean FixedSize, int nbCPU) {
		glszmms = new MultiSZM();
		glszmms.Parameters(nbSizes, reducer, 0, true);
		FeaturesNames = glszmms.FeaturesNames();
		Features = glszmms.Features();
		this.nbSizes = nbSizes;
		this.FixedSize = FixedSize;
		this.reducer = reducer;
		this.leveling = leveling;
		this.nbCPU = nbCPU;
		CurrentAction = GLSZMMS;
	}

	private void ComputeGlszmMS(BufferedImage vignette) {
		glszmms.Compute(vignette, null, nbSizes, reducer, 0, true);
		// Unlike ComputeGlszm, Features is re-read from glszmms after each Compute.
		Features = glszmms.Features();
	}

	private PatternSpectrumMultiSE psmse = null;
	public void setPatternSpectrumMSE(List<Integer> listse, int MinRadius,
			int MaxRadius, int Step, Leveling leveling, int nbCPU) {
		psmse = new PatternSpectrumMultiSE();
		psmse.setParameters(MinRadius, MaxRadius, Step);
		psmse.setStructuringElements(listse);
		// Keeps the first half of all names but the last three, plus those three. With 13 names
		// from psmse, (13 - 3) / 2 = 5 leading names plus 3 trailing give 8 columns, and integer
		// division drops the half for an odd remainder.
		FeaturesNames = new String[(psmse.FeaturesNames().length - 3) / 2 + 3];
		Features = new double[FeaturesNames.length];
		int i;
		for (i = 0; i < (psmse.FeaturesNames().length - 3) / 2; i++) {
			FeaturesNames[i] = psmse.FeaturesNames()[i].substring(0);
		}
		// The loop leaves i at (n - 3) / 2, so the last three names fill the final three slots.
		FeaturesNames[i++] = psmse.FeaturesNames()[psmse.FeaturesNames().length - 3]
				.substring(0);
		FeaturesNames[i++] = psmse.FeaturesNames()[psmse.FeaturesNames().length - 2]
				.substring(0);
		FeaturesNames[i++] = psmse.FeaturesNames()[psmse.FeaturesNames().length - 1]
				.substring(0);
		this.MinRadius = MinRadius;
		this.MaxRadius = MaxRadius;
		this.Step = Step;
		this.leveling = leveling;
		this.nbCPU = nbCPU;
		CurrentAction = PATTERN_SPECTRUM_MSE;
	}

	private void ComputePatternSpectrumMSE(BufferedImage vignette) {
		psmse.Process(vignette, null, MinRadius, MaxRadius, Step, 0, nbCPU);
		int i;
		// Copies the first Features.length - 3 values (5 in the 13-name example), then the last
		// three values of psmse.Features(). Features itself stays the array sized in the setter.
		for (i = 0; i < Features.length - 3; i++) {
			Features[i] = psmse.Features()[i];
		}
		Features[i++] = psmse.Features()[psmse.Features().length - 3];
		Features[i++] = psmse.Features()[psmse.Features().length - 2];
		Features[i++] = psmse.Features()[psmse.Features().length - 1];
	}

	/**
	 * MinRadius, MaxRadius and Step are shared by both pattern-spectrum variants and the
	 * multi-element one; each of their setters overwrites all three.
	 */
	private PatternSpectrum ps = null;
	private int MinRadius;
	private int MaxRadius;
	private int Step;

	public void setPatternSpectrum(int MinRadius, int MaxRadius, int Step,
			Leveling leveling, int nbCPU) {
		ps = new PatternSpectrum();
		// Features is sized from the names here; ComputePatternSpectrum takes it from ps after
		// each image.
		ps.Parameters(MinRadius, MaxRadius, Step, 0, -2);
		FeaturesNames = ps.FeaturesNames();
		Features = new double[FeaturesNames.length];
		this.MinRadius = MinRadius;
		this.MaxRadius = MaxRadius;
		this.Step = Step;
		this.leveling = leveling;
		this.nbCPU = nbCPU;
		CurrentAction = PATTERN_SPECTRUM;
	}

	private void ComputePatternSpectrum(BufferedImage vignette) {
		// The 0 and -2 match the values given to ps.Parameters in the setter.
		ps.Process(vignette, null, MinRadius, MaxRadius, Step, 0, -2, nbCPU);
		Features = ps.Features();
	}

	public void setPatternSpectrumBin(int MinRadius, int MaxRadius, int Step,
			int nbCPU) {
		ps = new PatternSpectrum();
		ps.Parameters(MinRadius, MaxRadius, Step, 0, -2);
		FeaturesNames = ps.FeaturesNames();
		Features = new double[FeaturesNames.length];
		this.MinRadius = MinRadius;
		this.MaxRadius = MaxRadius;
		this.Step = Step;
		this.nbCPU = nbCPU;
		CurrentAction = PATTERN_SPECTRUM_BIN;
	}

	private void ComputePatternSpectrumBin(BufferedImage vignette) {
		BufferedImage bin = null;
		// A vignette already of TYPE_BYTE_BINARY is used as is, and any other type is thresholded
		// with binary first.
		if (vignette.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			bin = binary.Filter(vignette, 1);
		} else {
			bin = vignette;
		}
		ps.Process(bin, null, MinRadius, MaxRadius, Step, 0, -2, nbCPU);
		Features = ps.Features();
		bin = null;
	}

	/**
	 * Default distance built with arguments 2 and 7; setGloalzm and setGloalzmMS replace it with
	 * the caller's Distance.
	 */
	private Distance dist = DistanceTools.CreateMontanariDistance(2, 7);
	private Measures2D measures_2 = null;
	private ShapeIndexesComputer csi = null;

	public void setShapeIndexes(List<String> list) {
		csi = new ShapeIndexesComputer();

		// indexes listed here are excluded from the computation
		Iterator<String> iter = list.iterator();
		// The exclusions are registered on csi before FeaturesNames and Features are read from it.
		while (iter.hasNext()) {
			csi.DoNotCompute(iter.next());
		}
		iter = null;

		FeaturesNames = csi.FeaturesNames();
		Features = csi.Features();
		CurrentAction = SHAPE_INDEXES;
	}

	private void ComputeShapeIndexes(BufferedImage vignette) {
		BufferedImage bin = binary.Filter(vignette, 1);
		// A new Measures2D is built for each binarized vignette, and its measures are computed
		// before csi.ComputeIndexes reads them. DistanceMapAndDiskMax receives se, which only
		// setGldzm and setGldzmMS assign, so it is null unless one of them ran earlier on this
		// instance.
		measures_2 = new Measures2D(bin);
		measures_2.Basics(true, false);
		measures_2.MainAxes();
		measures_2.EuclidianDiameter();
		measures_2.DistanceMapAndDiskMax(se);
		measures_2.ConvexHull(false, 5);
		measures_2.EuclidianRadii();
		csi.ComputeIndexes(measures_2);
		Features = csi.Features();
		bin = null;
		measures_2 = null;
	}

	private GlolzmFeatures gloaglzm = null;

	public void setGloalzm(int nbGrayLevel, int nbLength, int nbOrientation,
			boolean FixedSize, boolean UseAverageOrientation,
			boolean UseGapToAO, ColorReducer reducer, Leveling leveling,
			Distance Montanary, int nbCPU) {
		gloaglzm = new GlolzmFeatures();
		FeaturesNames = gloaglzm.FeaturesNames();
		Features = gloaglzm.Features();
		this.nbGrayLevel = nbGrayLevel;
		this.nbLength = nbLength;
		this.nbOrientation = nbOrientation;
		this.UseAverageOrientation = UseAverageOrientation;
		this.UseGapToAO = UseGapToAO;
		this.FixedSize = FixedSize;
		this.reducer = reducer;
		this.leveling = leveling;
		this.dist = Montanary;
		this.nbCPU = nbCPU;
		CurrentAction = GLOAGLZM;
	}

	private void ComputeGloaglzm(BufferedImage vignette) {
		// se is passed here as well and keeps whatever value an earlier GLDZM setter left.
		gloaglzm.Compute(vignette, null, nbGrayLevel, nbLength, nbOrientation,
				FixedSize, UseAverageOrientation, UseGapToAO, reducer,
				leveling, 0, true, se, 2);
		Features = gloaglzm.Features();
	}

	private MGlolzm gloaglzmms = null;

	public void setGloalzmMS(int nbLength, int nbOrientation,
			boolean FixedSize, boolean UseAverageOrientation,
			boolean UseGapToAO, ColorReducer reducer, Leveling leveling,
			Distance Montanary, int nbCPU) {
		gloaglzmms = new MGlolzm();
		FeaturesNames = gloaglzmms.FeaturesNames();
		Features = gloaglzmms.Features();
		this.nbLength = nbLength;
		this.nbOrientation = nbOrientation;
		this.UseAverageOrientation = UseAverageOrientation;
		this.UseGapToAO = UseGapToAO;
		this.FixedSize = FixedSize;
		this.reducer = reducer;
		this.leveling = leveling;
		this.dist = Montanary;
		this.nbCPU = nbCPU;
		CurrentAction = GLOAGLZMMS;
	}

	private void ComputeGloaglzmMS(BufferedImage vignette) {
		gloaglzmms.Compute(vignette, null, nbLength, nbOrientation, FixedSize,
				UseAverageOrientation, UseGapToAO, reducer, leveling, 0, true,
				se, 2);
		Features = gloaglzmms.Features();
	}

	private RLMfeatures glrlm = null;

	public void setGlrlm(int nbGrayLevel, ColorReducer reducer,
			Leveling leveling, int nbCPU) {
		glrlm = new RLMfeatures();
		FeaturesNames = glrlm.FeaturesNames();
		Features = glrlm.Features();
		this.nbGrayLevel = nbGrayLevel;
		this.reducer = reducer;
		this.leveling = leveling;
		this.nbCPU = nbCPU;
		CurrentAction = RUN_LENGTH;
	}

	/**
	 * Features keeps the array taken from glrlm in setGlrlm.
	 */
	private void ComputeGlrlm(BufferedImage vignette) {
		glrlm.Compute(vignette, null, nbGrayLevel, reducer, 0, nbCPU);
	}

	private Haralick haralick = null;
	
	public void setHaralick(int nbGrayLevel, ColorReducer reducer, int nbCPU) {
		haralick = new Haralick();
		// Parameters takes reducer before nbGrayLevel, while Compute below takes them in the
		// opposite order.
		haralick.Parameters(reducer, nbGrayLevel, 0);
		FeaturesNames = haralick.FeaturesNames();
		Features = haralick.Features();
		this.nbGrayLevel = nbGrayLevel;
		this.reducer = reducer;
		this.nbCPU = nbCPU;
		CurrentAction = HARALICK;
	}

	private void ComputeHaralick(BufferedImage vignette) {
		haralick.Compute(vignette, null, reducer, nbGrayLevel, 0);
	}

	/**
	 * Writes the header as each feature name followed by a space, then the six identifying column
	 * names, mirroring the row layout in Characterize. Failures are only printed and not added to
	 * nbErrors, so the run continues even if the header is incomplete.
	 */
	private void WriteColumnNames() {
		try {
			for (String FeaturesName : FeaturesNames) {
				Out.write(String.valueOf(FeaturesName+" ").getBytes("ASCII"));
			}
			Out.write(String.valueOf("Image Lame Center Field Marker Number\n").getBytes("ASCII"));
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
