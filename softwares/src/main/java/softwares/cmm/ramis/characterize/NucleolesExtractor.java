package softwares.cmm.ramis.characterize;

import images.SubImage;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;

import morphology.BlackTopHat;
import morphology.Close;
import morphology.Dilate;
import morphology.StructuringElement;
import morphology.geodesic.CloseHole;
import morphology.geodesic.OpeningByReconstruction;

import processing.filters.DynamicExpansion;
import processing.thresholding.Binary;

import utils.times.Chronometer;

/**
 * Nucleoles characterization.<br/>
 * Parameters are about the average of the nuclei and the nucleus and the variance (in the nucleoles).
 */
public class NucleolesExtractor {

	/** Number of errors. */
	private int nbErrors = -1;

	/** Results file. */
	private DataOutputStream Out = null;

	
	// PROCESSING INSTANCES
	/** Binary thresholding. */
	private Binary binary = new Binary(1);		
	/** Fifo CCL instance. */
	private ConnectedComponentLabeling ccl = new FifoCcl();
	/** Dynamic expansion. */
	private DynamicExpansion dynexp = new DynamicExpansion();
	/** Structuring elements. */
	private StructuringElement disk4 = new StructuringElement(new Object[] {4, StructuringElement.DISK});
	private StructuringElement disk5 = new StructuringElement(new Object[] {5, StructuringElement.DISK});
	private StructuringElement square1 = new StructuringElement(new Object[] {1, StructuringElement.SQUARE});
	private StructuringElement square2 = new StructuringElement(new Object[] {2, StructuringElement.SQUARE});
	private StructuringElement square3 = new StructuringElement(new Object[] {3, StructuringElement.SQUARE});
	/** Black TH. */
	private BlackTopHat bth = new BlackTopHat();
	/** Close. */
	private Close close = new Close();
	/** Geodesic close. */
	private CloseHole closehole = new CloseHole();
	/** Dilate. */
	private Dilate dilate = new Dilate();
	/** Geodesic opening. */
	private OpeningByReconstruction oprec = new OpeningByReconstruction();



	/** 
	 * Extraction procedure.<br/>
	 * Goes into the Nucleoles folder and then the Non Nucleoles folder of the input directory.<br/>
	 * The results file is created in FileOut.
	 * @param FileIn	RAMIS-like folder
	 * @param FileOut	Output folder
	 * @param Algo		1: subsequent opening/closing - 2: top-hats
	 * @param nbCPU		The number of CPUs to use
	 * @param Chrono	Optional chronometer
	 */
	public void Extract(File FileIn, File FileOut, int Algo, int nbCPU, Chronometer Chrono) {

		// ----------------------------------------------------------------------------------------
		// Test conditions
		if(!FileIn.isDirectory()) throw new IllegalArgumentException("File FileIn is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		int marker = 0;
		File[] list = null;
		File file = null;


		// ----------------------------------------------------------------------------------------
		// Chrono start
		if(Chrono != null) {
			// The time is printed on the same line once both folders are done.
			System.out.print("Nucleoles detection : ");
			marker = Chrono.NewMarker();
		}


		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;


		// ----------------------------------------------------------------------------------------
		// Open File results
		try {
			// The output folder must exist before the results file can be created inside it.
			if(!FileOut.exists()) {
				FileOut.mkdirs();
			}

			file = new File(FileOut.getAbsolutePath() + "/Results_NucleiDetection.txt");
			if(!file.exists()) {
				file.createNewFile();
			}
			// FileOutputStream truncates an existing results file, so each run starts from the
			// column header alone.
			Out = new DataOutputStream(new FileOutputStream(file.getAbsolutePath()));
			file = null;

			// Write column names
			WriteColumnNames();

		} catch(IOException e) {
			e.printStackTrace();
			// An IOException here is rethrown as an Error, so no folder is processed without a
			// results file.
			throw new Error(e.getMessage());
		}
		

		// ----------------------------------------------------------------------------------------
		// Folder Nucleoles
		file = new File(FileIn.getAbsolutePath() + "/Nucleoles/");
		list = file.listFiles();
		// Every entry whose name contains ".png" is parsed by fixed positions: characters 0-7,
		// 9-10, 12-13 and 17-18 are passed as Lame, Center, Field and Number. A matching name
		// shorter than 19 characters throws StringIndexOutOfBoundsException.
		for(int i=0; i<list.length; i++) {

			if( list[i].getName().contains(".png") ) {
				// Algo is checked only when a .png file is found, so an invalid Algo with no
				// images returns without an exception.
				if(Algo == 1) {
					// With either Algo value, both characterization methods currently throw
					// UnsupportedOperationException, so the first .png file found ends the whole
					// extraction.
					ReadCharacterizeWrite(list[i].getAbsoluteFile(), FileOut, 
							list[i].getName().substring(0, 8), list[i].getName().substring(9, 11), list[i].getName().substring(12, 14), list[i].getName().substring(17, 19), 
							"Nucleoles", nbCPU);
				} else if(Algo == 2) {
					ReadCharacterizeTHWrite(list[i].getAbsoluteFile(), FileOut, 
							list[i].getName().substring(0, 8), list[i].getName().substring(9, 11), list[i].getName().substring(12, 14), list[i].getName().substring(17, 19), 
							"Nucleoles", nbCPU);

				} else
					throw new IllegalArgumentException("Bad value of Algo (1 or 2 wished).");

			}

		}
		file = null;
		list = null;

		
		// ----------------------------------------------------------------------------------------
		// Folder Non Nucleoles
		file = new File(FileIn.getAbsolutePath() + "/Non Nucleoles/");
		list = file.listFiles();
		for(int i=0; i<list.length; i++) {

			if( list[i].getName().contains(".png") ) {
				if(Algo == 1) {
					ReadCharacterizeWrite(list[i].getAbsoluteFile(), FileOut, 
							list[i].getName().substring(0, 8), list[i].getName().substring(9, 11), list[i].getName().substring(12, 14), list[i].getName().substring(17, 19), 
							"Nucleoles", nbCPU);

				} else if(Algo == 2) {
					ReadCharacterizeTHWrite(list[i].getAbsoluteFile(), FileOut, 
							list[i].getName().substring(0, 8), list[i].getName().substring(9, 11), list[i].getName().substring(12, 14), list[i].getName().substring(17, 19), 
							"Nucleoles", nbCPU);

				} else
					throw new IllegalArgumentException("Bad value of Algo (1 or 2 wished).");
			}


		}

		file = null;
		list = null;

		// ----------------------------------------------------------------------------------------
		// Chrono end
		if(Chrono != null) {
			// The marker is freed after reading, so the same Chronometer can be reused for later
			// calls.
			System.out.println(Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}

		// ----------------------------------------------------------------------------------------
		// End
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");
		
	}



	// =================================================================================================
	// RETRIEVING AND PROCESSING
	// =================================================================================================
	/** 
	 * Characterization by opening/closing (not available yet, always throws UnsupportedOperationException).
	 * @param name		image file name
	 * @param Lame		lame name
	 * @param Center	center number
	 * @param Field		field number
	 */
	private void ReadCharacterizeWrite(File name, File FileOut, String Lame, String Center, String Field,  String Number, String Folder, int nbCPU) {
		throw new UnsupportedOperationException("To upgrade");
	}



	/** 
	 * Characterization by top-hats (not available yet, always throws UnsupportedOperationException).
	 * @param name		image file name
	 * @param Lame		lame name
	 * @param Center	center number
	 * @param Field		field number
	 */
	private void ReadCharacterizeTHWrite(File name, File FileOut, String Lame, String Center, String Field,  String Number, String Folder, int nbCPU) {
		throw new UnsupportedOperationException("To upgrade");
	}


	
	/** 
	 * Compute average of positive pixels on the image Source.
	 * @param source 
	 * @return
	 */
	private double Average(BufferedImage source) {

		int width = source.getWidth();
		int height = source.getHeight();
		int nb = 0;
		int sum = 0;

		WritableRaster wr = source.getRaster();

		for(int y=0; y<height; y++)
			for(int x=0; x<width; x++)
				if(wr.getSample(x, y, 0) > 0) {
					sum += wr.getSample(x, y, 0);
					nb++;
				}

		wr = null;
		// If no pixel is positive, nb is 0 and the result is NaN (0.0 / 0). The int sum can
		// overflow for very large bright images.
		return (double) sum / nb;

	}
	
	
	
	/** 
	 * Compute average of positive pixels on the corresponding position of SubImage on the image Source.
	 * @param source 
	 * @param sub 
	 * @return
	 */
	private double Average(BufferedImage source, SubImage sub) {
		
		int width = sub.SubImage().getWidth();
		int height = sub.SubImage().getHeight();
		int minx = sub.getMinx();
		int miny = sub.getMiny();
		int nb = 0;
		int sum = 0;

		BufferedImage subim = sub.SubImage();
		WritableRaster wr = source.getRaster();
		WritableRaster wrsubim = subim.getRaster();

		for(int y=0; y<height; y++)
			for(int x=0; x<width; x++)
				if(wrsubim.getSample(x, y, 0) > 0) {
					sum += wr.getSample(x + minx, y + miny, 0);
					nb++;
				}

		wr = null;
		wrsubim = null;
		subim = null;
		
		return (double) sum / nb;
		
	}
	

	
	/**
	 * Variance on the corresponding position of SubImage on the image Source.
	 * @param source 
	 * @param sub 
	 * @param average 
	 * 
	 * @return The square root of the variance
	 */
	private double Variance(BufferedImage source, SubImage sub, double average) {

		int width = sub.SubImage().getWidth();
		int height = sub.SubImage().getHeight();
		int minx = sub.getMinx();
		int miny = sub.getMiny();
		double nb = 0;
		double sum = 0;

		BufferedImage subim = sub.SubImage();
		WritableRaster wr = source.getRaster();
		WritableRaster wrsubim = subim.getRaster();

		for(int y=0; y<height; y++)
			for(int x=0; x<width; x++)
				if(wrsubim.getSample(x, y, 0) > 0) {
					// Samples are read as doubles so the squared difference is not truncated.
					sum += Math.pow(wr.getSampleDouble(x + minx, y + miny, 0) - average, 2);
					nb++;
				}

		wr = null;
		wrsubim = null;

		// An empty mask gives NaN.
		return Math.sqrt(sum / nb);
		
	}
	
	

	/** 
	 * Write column names.
	 */
	private void WriteColumnNames() {

		try {
			// The 13 space-separated names fix the column order that every record line must
			// follow.
			Out.write(String.valueOf("Size AvIn AvOut DeltaAv VarIn VarOut Nucleole Image Lame Center Field Nucleus Number\n").getBytes("ASCII"));
		} catch(Exception e) {
			e.printStackTrace();
		} catch(Error e) {
			e.printStackTrace();
		}

	}

}
