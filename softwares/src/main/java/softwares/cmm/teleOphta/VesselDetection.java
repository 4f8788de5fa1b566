/*
 * Detects retinal vessels in a tree of image folders: patient folders whose name contains "P0"
 * hold visit folders, and each jpg, png, ppm or tif file in a visit is reduced to channel 1 and
 * run through a fixed sequence of stages. Parameters first sets the shared fields height, width,
 * scale, nbGabor, sizese and mode from the image height, and for the Drive and Stare sizes blanks
 * pixels outside a mask. Preprocessing then builds an enhanced image that feeds a bank of oriented
 * and circular Gabor filters, whose per-scale responses are cached in gabs, gabscirc and
 * stochastic for later stages such as ClassifyPixels. Each stage is steered by compute, read,
 * write and display flags, so intermediate PNGs in the output folder can stand in for
 * recomputation. Exceptions and errors thrown while handling an image are printed and counted in
 * nbErrors, which WhatHappened reports, and the loop goes on with the next file.
 */
package softwares.cmm.teleOphta;

import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import characterization.shapes.shapeIndexes.Circularity;
import characterization.shapes.skeletons.Skeleton;
import characterization.shapes.skeletons.SkeletonGray;
import characterization.shapes.skeletons.SkeletonTools;
import characterization.shapes.skeletons.ThinningCM;
import characterization.shapes.skeletons.VincentSkel;

import dataMining.classifiers.Classification;

import displays.Display;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.fourier.JTransformsComplex;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinates;

import measures.Measures2D;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.Distance;
import measures.hedgehop.DistanceMapComputer;
import measures.hedgehop.DistanceTools;
import measures.histogram.Histogram;

import morphology.Dilate;
import morphology.Erode;
import morphology.StructuringElement;
import morphology.filters.ASFilterOpenClose;
import morphology.other.Paths;
import morphology.segmentation.Skiz;

import processing.filters.Average;
import processing.filters.DynamicExpansion;
import processing.filters.Gabor;
import processing.filters.GaborCircular;
import processing.filters.gradients.Sobel;
import processing.thresholding.Binary;

import weka.classifiers.Classifier;
import weka.classifiers.functions.MultilayerPerceptron;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Retina vessel detection from retinal images
 * methods:
 * - with mean filter (needs BG in white and Vessels in black)
 */
public class VesselDetection
{

	/**
	 * Codes for the image set being processed; Parameters stores one of them in mode and Gabors
	 * picks its filter shapes from it.
	 */
	private final int TeleOphta=0;
	private final int Drive=1;
	private final int Stare=2;

	public int nbErrors=0;

	/**
	 * Stays -1 until Parameters sets it; Gabors throws IllegalArgumentException for any value
	 * other than the three codes.
	 */
	private int mode=-1;
	/**
	 * Read only in the TeleOphta and Drive cases of Gabors; the Stare case always uses a fixed
	 * excentricity.
	 */
	public boolean usedecreasingfunction=false; // false: fixed excentricity - true: excentricity decreasing with the size


	public boolean displayoriginal=false; // display original (resize)
	public boolean displayasf=false; // display ASF
	public boolean displaygabors=false; // display Gabor filters
	public boolean displaygabormedmean=false; // display median avered Gabor filters
	public boolean displayconnect=false; // high low angle from point display
	public boolean displayresult00=false; // display mean adaptive result
	public boolean computepreprocessing=true; // compute pre-processing filter
	public boolean computegabors=true; // compute Gabor filter bank
	public boolean computegabormedmean=true; // compute Gabor median mean
	public boolean computeresult00=true; // compute mean adaptive result
	public boolean computeshapecleaner=false; // compute shape cleaner
	public boolean computeclassified=false; // compute classified pixels
	public boolean computeconnect=false; // high low angle from point compute
	public boolean computefinalresult=false; // final result compute
	public boolean writeoriginal=false; // write original (resize)
	public boolean writepreprocessing=false; // write pre-processing filter
	public boolean writegabors=false; // write Gabor filters
	public boolean writegabormedmean=false; // write median avered Gabor filters
	public boolean writeresult00=true; // write mean adaptive result
	public boolean writeshapecleaner=false; // write shape cleaner
	public boolean writeclassified=false; // write classified pixels
	public boolean writeconnect=false; // high low angle from point write
	public boolean writefinalresult=false; // final result write
	public boolean readpreprocessing=false; // read pre-processing filter
	public boolean readgabors=false; // read Gabor filters
	public boolean readgabormedmean=false; // read median avered Gabor filters
	public boolean readresult00=false; // read mean adaptive result
	public boolean readshapecleaner=false; // read shape cleaner
	public boolean readclassified=false; // read classified pixels
	public boolean readconnect=false; // high low angle from point read
	public boolean readfinalresult=false; // final result read

	public int ForbidenValue=0; // value for forbidden pixels


	private final Distance montanary_2_3 = DistanceTools.CreateMontanariDistance(2, 3);

	/**
	 * Order-3 Montanari element passed to the SKIZ in Preprocessing.
	 */
	private final StructuringElement semont3 = new StructuringElement(new Object[]{3,StructuringElement.MONTANARI});

	/**
	 * Shared labeler: ShapeCleaner and ClassifyPixels each relabel with it, so Sizes and Labels1D
	 * must be read right after the Label call they belong to.
	 */
	private final ConnectedComponentLabeling ccl = new UnionFindCcl();

	private final DynamicExpansion dynexp = new DynamicExpansion();
	private final Gabor gabor = new Gabor();
	private final GaborCircular circgab = new GaborCircular();
	private final JTransformsComplex jt = new JTransformsComplex();
	private final Erode erode = new Erode();
	private final Dilate dilate = new Dilate();


	/**
	 * Image size, scale factor, highest Gabor scale and erosion size are all set by Parameters for
	 * each image and read by Preprocessing and Gabors.
	 */
	private int height;
	private int width;
	private double scale=1; //scale factor (scale*original=displayed)
	private int nbGabor=0;
	private int sizese=0;

	private Display display=null;

	private final ArrayFeatures AF = new ArrayFeatures();
	private final ImageFeatures IF = new ImageFeatures();

	/**
	 * Stream that ClassifyPixels writes its per-pixel feature lines to.
	 */
	DataOutputStream output;


// -------------------------------------------------------------------------------------------
// Function for every file
// -------------------------------------------------------------------------------------------

	/**
	 * Constructor
	 * @param display: Display instance to display results
	 */
	public VesselDetection(Display display)
	{
		this.display=display;
	}

	/**
	 * Extraction for all the images in all folders from parentfolder
	 * @param src: parent source folder
	 * @param start: if not begin from start file
	 * @param end: if not end utils end file
	 * @param folderout: folder out
	 * @param delete: if delete after treatment
	 * @param nbCPU: number of CPU
	 */
	public void ExtractVesselsOphDiat(File src, boolean wait, String start, String end, String folderout, boolean delete, int nbCPU)
	{
		File[] patients=src.listFiles();
		// Entries are sorted so the start and end markers are met in name order.
		Arrays.sort(patients);

		nbErrors=0;
		// Only directories whose name contains "P0" count. While wait is true, entries are skipped
		// until one whose name contains start, which is itself processed; after processing an
		// entry whose name contains end, wait turns true again. With sorted folders P01 to P04,
		// start "P02" and end "P03", only P02 and P03 are processed.
		for (int p=0;p<patients.length;p++)
		{
			if (patients[p].isDirectory() && patients[p].getAbsoluteFile().getName().contains("P0"))
			{
				if (wait)
				{
					if (patients[p].getName().contains(start))
					{
						wait=false;
					}
				}
				if (!wait)
					ExtractVesselsForOnePatient(patients[p], false, "", "", folderout + "/" + patients[p].getName() + "/" , delete, nbCPU);
				if (!wait && patients[p].getName().contains(end))
					wait=true;
			}
		}
	}

	/**
	 * Extraction for all the folders in parent folder
	 * @param src: parent source folder
	 * @param start: if not begin from start file
	 * @param end: if not end utils end file
	 * @param folderout: folder out
	 * @param delete: if delete after treatment
	 * @param nbCPU: number of CPU
	 */
	public void ExtractVesselsForOnePatient(File src, boolean wait, String start, String end, String folderout, boolean delete, int nbCPU)
	{
		File[] visits=src.listFiles();
		Arrays.sort(visits);

		// Same start/end windowing as ExtractVesselsOphDiat, applied to every sub-folder, with
		// each visit written to its own sub-folder of folderout.
		for (int v=0;v<visits.length;v++)
		{
			if (visits[v].isDirectory())
			{
				if (wait)
				{
					if (visits[v].getName().contains(start))
					{
						wait=false;
					}
				}
				if (!wait)
					ExtractVesselsForOneFolder(visits[v].getAbsoluteFile(), false, "", "", folderout + "/" + visits[v].getName() + "/", delete,nbCPU);
				if (!wait && visits[v].getName().contains(end))
					wait=true;
			}
		}
	}


	FichierTabule learningfile=null;
	FichierTabule learningroughfile=null;
	Instances learninginstances=null;
	Instance instance=null;
	Classification classification=null;
	Classifier classifier=new MultilayerPerceptron();

	/**
	 * Ground-truth image read by ClassifyPixels; a non-zero sample labels the pixel Vessel, zero
	 * labels it Background.
	 */
	BufferedImage groundthruth;
	/**
	 * Vessel extraction for all images in a folder (jpg, tif, png and ppm)
	 * @param src: source folder
	 * @param start: if not begin from start file
	 * @param end: if not end utils end file
	 * @param folderout: out folder
	 * @param delete: if delete after treatment
	 */
	public void  ExtractVesselsForOneFolder(File src, boolean wait, String start, String end, String folderout, boolean delete, int nbCPU)
	{
		File[] images=src.listFiles();
		BufferedImage result=null;
		Arrays.sort(images);
		delete=false;

		// The output folder is created, with its parents, before the first image is written.
		File dest=new File(folderout);
		if (!dest.exists())
			dest.mkdirs();

		for (int i=0;i<images.length;i++)
		{
			// The extension test is a substring match on the lowercased name, so upper-case
			// extensions are accepted too.
			if (images[i].isFile() && (images[i].getName().toLowerCase().contains(".jpg") || images[i].getName().toLowerCase().contains(".png") || images[i].getName().toLowerCase().contains(".ppm") || images[i].getName().toLowerCase().contains(".tif")))
			{
				if (wait)
				{
					if (images[i].getName().contains(start))
					{
						wait=false;
					}
				}
				if (!wait)
				{
					try
					{
						// Only channel 1 of the read image is kept; this single-band image is what
						// every later stage works on.
						BufferedImage image=ImageConverter.Channel(ImageIO.Read(images[i].getAbsolutePath()), 1);
						result=new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
						// Drops the last four characters, e.g. "img01.tif" gives "img01"; this
						// name prefixes every file written for the image.
						String name=images[i].getName().substring(0, images[i].getName().length()-4);
						height=image.getHeight();
						width=image.getWidth();
						ExtractVessels(images[i].getAbsolutePath(), image, name, result, dest.getAbsolutePath(), nbCPU);
						if (delete)
							FilesFolders.Delete(images[i]);
					}
					catch (Exception e) { e.printStackTrace(); nbErrors++; }
					catch (Error e) { e.printStackTrace(); nbErrors++; }
				}
				if (!wait && images[i].getName().contains(end))
					wait=true;
			}
		}

		return;
	}


	/**
	 * Vessel extraction for one image
	 * @param path: image path
	 * @param image: original image
	 * @param name: image name
	 * @param result: result place
	 * @param dest: out folder
	 */
	public void ExtractVessels(String path, BufferedImage image, String name, BufferedImage result, String dest, int nbCPU)
	{
		BufferedImage asf=null;
		BufferedImage gab=null;
		BufferedImage res0=null;
		BufferedImage shapecleaned=null;
		BufferedImage classified=null;
		BufferedImage recon=null;
		BufferedImage imeroded=null;

		try
		{
			if (displayoriginal)
				display.Image(image,name+" - Original",1.0);

			// Empty image of the same kind, filled by the erosion in Preprocessing.
			imeroded=ImageNew.Same(image);
			// Must run before the stages: it sets the scale, sizes and mode they read, and for the
			// Drive and Stare sizes blanks masked pixels of image in place, so the original
			// written below is already masked while the one displayed above is not.
			Parameters(image, new File(path), name);

			if (writeoriginal)
				ImageIO.Write(image, dest + "/" + name + " - Original.png", ImageIO.PNG);


			// Pre-processing for vessel enhancement
			//
			asf=Preprocessing(image, path, name, dest, imeroded, nbCPU);


			// Gabor filter bank
			//
			gab=Gabors(image, asf, imeroded, path, name, dest, nbCPU);

			res0=Result00(gab, path, name, dest, nbCPU);
			// ShapeCleaner and ClassifyPixels return null when their compute and read flags are
			// both off; ClassifyPixels then falls back to a copy of the shape-cleaned image.
			shapecleaned=ShapeCleaner(res0, path, name, dest, nbCPU);
			recon=Reconnections(image, res0, path, name, dest, nbCPU);
			classified=ClassifyPixels(image, asf, gab, shapecleaned, res0, path, name, dest, nbCPU);
			FinalResult(path, name, dest, nbCPU);

			classified=null;
			recon=null;
			shapecleaned=null;
			res0=null;
			gab=null;
			imeroded=null;
			asf=null;
		}
		catch (Exception e) { nbErrors++; e.printStackTrace(); }
		catch (Error e) { nbErrors++; e.printStackTrace(); }

		return;
	}


	// -------------------------------------------------------------------------------------------
	// PreProcessing function (ASF)
	// -------------------------------------------------------------------------------------------

	private BufferedImage imdilated=null;
	private BufferedImage imcont=null;
	private ASFilterOpenClose asoc=new ASFilterOpenClose();
	private Skiz skiz=new Skiz();
	private StructuringElement seasf=null;

	private BufferedImage Preprocessing(BufferedImage image, String path, String name, String dest, BufferedImage imeroded, int nbCPU) throws IOException
	{
		/////////////////////// Just Pre-processing ////////////////////////
		BufferedImage asf=null;

		int typese=StructuringElement.DISK;
		// The disk is rebuilt only when its size or type differs, since sizese changes with the
		// image height between files.
		if (seasf==null || seasf.getOrder()!=sizese || seasf.getType()!=typese)
			seasf=new StructuringElement(new Object[]{sizese,typese});
		erode.setStructuringElement(seasf);
		// imeroded receives the grey erosion of image; its zero pixels mark the area that is
		// filled from the rim below.
		erode.Filter(image, imeroded, nbCPU);
		if (computepreprocessing)
		{
			imdilated=dilate.Filter(image,new StructuringElement(new Object[]{5,StructuringElement.DISK}),nbCPU);
			BufferedImage border=ImageNew.Clone(image);
			imcont=ImageNew.Clone(image);
			// border keeps only pixels whose eroded value is non-zero and whose CountNeighbor
			// result is not 4, which leaves the rim of the eroded region; the one-pixel image
			// frame keeps its cloned values.
			for (int y=1;y<image.getHeight()-1;y++)
				for (int x=1;x<image.getWidth()-1;x++)
					if (imeroded.getRaster().getSample(x, y, 0)==0 || (SkeletonTools.CountNeighbor(imeroded, x, y, false)==4))
						border.getRaster().setSample(x, y, 0, 0);
			// Only the SKIZ labels are used: each pixel gets the label of the influence zone of
			// the nearest border component.
			BufferedImage reskiz=skiz.Filter(border, semont3, 0, nbCPU);
			reskiz=null;
			int[][] labe=ArrayConverter.to2D(skiz.OutputLabels(), image.getWidth(), image.getHeight());
			// Labels start at 0, so the lookup needs the maximum label plus one entries.
			int nbcc=AF.Maximum(labe)+1;
			int[] lut=new int[nbcc];
			// For each zone, lut keeps the grey value of a non-zero border pixel inside it, the
			// last one in scan order; zones with none stay 0.
			for (int y=1;y<image.getHeight()-1;y++)
				for (int x=1;x<image.getWidth()-1;x++)
					if (border.getRaster().getSample(x, y, 0)!=0)
						lut[labe[y][x]]=border.getRaster().getSample(x, y, 0);
			// Pixels with a zero eroded value take their zone's rim value, so the dark outside is
			// filled with the grey of the nearest rim instead of 0, while inside pixels keep the
			// cloned image values.
			for (int y=0;y<image.getHeight();y++)
				for (int x=0;x<image.getWidth();x++)
					if (imeroded.getRaster().getSample(x, y, 0)==0)
						imcont.getRaster().setSample(x, y, 0,lut[labe[y][x]]);
			ImageComparator.Compare(imdilated, "!=", 0, imcont, 0, imcont);
			// The disk size scales with the image: scale 1 gives 7 and scale 2.5 gives
			// (int)(17.5+0.5)=18; asf is the filtered image minus imcont.
			BufferedImage resasoc=asoc.Filter(imcont,new StructuringElement(new Object[]{(int)(scale*7+0.5),typese}),nbCPU);
			asf=ImageArithmetic.Subtract(resasoc,imcont,0,0);
		}
		else if (readpreprocessing)
			asf=ImageIO.Read(dest + "/" + name + " - PreProcessing.png");
		if (computepreprocessing)
			ImageComparator.Compare(image, "==", 0, imeroded, asf, asf);
		if (writepreprocessing)
		{
			ImageIO.Write(imcont, dest + "/" + name + " - OriginalCont.png", ImageIO.PNG);
			ImageIO.Write(asf, dest + "/" + name + " - PreProcessing.png", ImageIO.PNG);
		}
		if (displayasf)
			display.Image(asf,name+" - PreProcessing",1.0);
		if (displayasf)
			display.Image(ImageNew.Clone(asf),"asf2",1.0);


		return asf;
	}


	// -------------------------------------------------------------------------------------------
	// Gabor filters
	// -------------------------------------------------------------------------------------------

	BufferedImage[] gabs=null;
	BufferedImage[] gabscirc=null;
	double[][][] stochastic=null;
	private final double coefmax = 2.0;

	private BufferedImage Gabors(BufferedImage image, BufferedImage asf, BufferedImage imeroded, String path, String name, String dest, int nbCPU) throws IOException
	{
		// Gabor filter bank
		//
		int start=2; // Gabor start size
		double lambda=0; // wavelength
		double phase=0; // phase offset
		double sigmax=0; // standard deviation along x
		double sigmay=0; // standard deviation along y (excentricity)
		double ave=0; // temporary for average
		double coefmin=1; // minimum excentricity

		// All work images are 16-bit grey so the expanded responses can span 0 to 65535.
		BufferedImage resgabor=new BufferedImage(width,height,BufferedImage.TYPE_USHORT_GRAY);
		BufferedImage imspreaded=ImageNew.Same(resgabor);
		BufferedImage resgaborcirc=ImageNew.Same(resgabor);
		BufferedImage imcircspreaded=ImageNew.Same(resgabor);
		BufferedImage minim=ImageNew.Same(resgabor);
		// One value per pixel for each scale p from 2 to nbGabor, e.g. 10 values when nbGabor is
		// 11; reallocated only when the image size differs from the last call.
		if ((computegabors || readgabors) && (stochastic==null || stochastic.length!=image.getHeight() || stochastic[0].length!=image.getWidth()))
			stochastic=new double[image.getHeight()][image.getWidth()][nbGabor-start+1];
		// Cleared on every call so scales that are neither computed nor read do not keep values
		// from the previous image.
		if (stochastic!=null)
			for (double[][] row : stochastic)
				for (double[] cell : row)
					Arrays.fill(cell, 0.0);
		// Indexed directly by p, so slots 0 and 1 stay empty.
		if (gabs==null)
		{
			gabs=new BufferedImage[nbGabor+1];
			gabscirc=new BufferedImage[nbGabor+1];
		}
		for (int p=start;p<=nbGabor;p++)
		{
			if (computegabors)
			{
				sigmax=scale*p;
				// Linear excentricity factor a*p+b that equals coefmax at p=start and coefmin at
				// p=nbGabor; with nbGabor 11, a=-1/9 and b=2+2/9, so p=2 gives 2, p=5 gives about
				// 1.67 and p=11 gives 1.
				double a = ( coefmin - coefmax ) / ( (double)nbGabor - (double)start );
				double b = coefmax - a * start;
				switch (mode)
				{
					// Fixed excentricity at scale 1 and p=3 gives sigmax=3, sigmay=7 and lambda=6.
					case TeleOphta:
						if (usedecreasingfunction)
							sigmay=(a*p+b)*sigmax+1;
						else
							sigmay=2*sigmax+1;
						lambda=2*sigmax;
						break;
					// With nbGabor 5, a=-1/3 and b=8/3, so p=4 gives sigmax=4, lambda=12 and
					// sigmay=4*(4/3)+1≈6.33 when decreasing, against 7 when fixed.
					case Drive:
						if (usedecreasingfunction)
							sigmay=(a*p+b)*sigmax+1;
						else
							sigmay=1.5*sigmax+1;
						lambda=3*sigmax;
						break;
					// Stare ignores usedecreasingfunction.
					case Stare:
						sigmay=1.5*sigmax+1;
						lambda=3*sigmax;
						break;
					default:
						throw new IllegalArgumentException("Unknown database (mode): " + mode);
				}
				gabor.Parameters(0,165,15,sigmax,sigmay,lambda,phase,jt,0,Gabor.MAX,true,false,false);
				gabor.Filter(asf, resgabor, nbCPU);
				ImageComparator.Compare(image, "!=", 0, resgabor, 0, resgabor);
				// The mean response as computed by IF.Average is subtracted before the range is
				// stretched to 0..65535.
				ave=IF.Average(resgabor,0);
				ImageArithmetic.Subtract(resgabor, (int)ave, resgabor, 0, 0);
				dynexp.Filter(resgabor,0,65535,imspreaded,nbCPU);
				ImageOperations.MoveForward(imspreaded, imspreaded, 1, 1, 0);
				// The circular filter uses the same sigmax, lambda and phase as the oriented one,
				// so both responses at scale p match in size.
				circgab.Parameters(sigmax,lambda,phase,jt,0,true);
				circgab.Filter(asf, resgaborcirc, nbCPU);
				ImageComparator.Compare(image, "!=", 0, resgaborcirc, 0, resgaborcirc);
				ave=IF.Average(resgaborcirc,0);
				ImageArithmetic.Subtract(resgaborcirc, (int)ave, resgaborcirc, 0, 0);
				dynexp.Filter(resgaborcirc,0,65535,imcircspreaded,nbCPU);
				ImageOperations.MoveForward(imcircspreaded, imcircspreaded, 1, 1, 0);
				// The per-pixel minimum of the two stretched responses is what goes into
				// stochastic for this scale.
				ImageOperations.Minimum(imspreaded, imcircspreaded, minim);
				// Cached copies are made once and then overwritten in place on later images, so
				// gabs[p] holds the response of the latest image that computed it.
				if (gabs[p]==null)
				{
					gabs[p]=ImageNew.Clone(imspreaded);
					gabscirc[p]=ImageNew.Clone(imcircspreaded);
				}
				else
				{
					ImageNew.Copy(imspreaded, gabs[p]);
					ImageNew.Copy(imcircspreaded, gabscirc[p]);
				}
				for (int y=0;y<image.getHeight();y++)
					for (int x=0;x<image.getWidth();x++)
						stochastic[y][x][p-start]=minim.getRaster().getSampleDouble(x, y, 0);
				if (writegabors)
				{
					// File names pad p to two digits, e.g. p=5 gives "Gabor 05", matching what the
					// read branch looks for.
					ImageIO.Write(imspreaded, dest + "/" + name + " - Gabor " + (p<10?"0":"") + p + ".png", ImageIO.PNG);
					ImageIO.Write(ImageConverter.ArrayToImage(gabor.Orientations()), dest + "/" + name + " - Gabor Orientations " + (p<10?"0":"") + p + ".png", ImageIO.PNG);
					ImageIO.Write(imcircspreaded, dest + "/" + name + " - GaborCirc " + (p<10?"0":"") + p + ".png", ImageIO.PNG);
					ImageIO.Write(minim, dest + "/" + name + " - GaborMin " + (p<10?"0":"") + p + ".png", ImageIO.PNG);
				}
				if (displaygabors)
				{
					display.Image(imspreaded,name+" - Gabor " + (p<10?"0":"") + p,1);
					display.Image(imcircspreaded,name+" - GaborCirc " + (p<10?"0":"") + p,1);
					display.Image(minim,name+" - GaborMin " + (p<10?"0":"") + p,1);
				}
			}
			else if (readgabors)
			{
				// The read branch rebuilds the minimum from the two stored images, since the
				// GaborMin file is not read back.
				gabs[p]=ImageIO.Read(dest + "/" + name + " - Gabor " + (p<10?"0":"") + p + ".png");
				gabscirc[p]=ImageIO.Read(dest + "/" + name + " - GaborCirc " + (p<10?"0":"") + p + ".png");
				minim=ImageOperations.Minimum(gabs[p], gabscirc[p]);
				for (int y=0;y<image.getHeight();y++)
					for (int x=0;x<image.getWidth();x++)
						stochastic[y][x][p-start]=minim.getRaster().getSampleDouble(x, y, 0);
			}
		}


		if (computegabormedmean)
		{
			double[] buffer=null;
			BufferedImage restochmedinf=ImageNew.Same(resgabor);
			BufferedImage restochmedmid=ImageNew.Same(resgabor);
			BufferedImage restochmedsup=ImageNew.Same(resgabor);
			// Median and Mean over each pixel stochastic order
			int step=(nbGabor-start+1)/2;
			buffer=new double[step];
			for (int y=0;y<height;y++)
				for (int x=0;x<width;x++)
				{
					System.arraycopy(stochastic[y][x], 0, buffer, 0, step);
					Arrays.sort(buffer);
					restochmedinf.getRaster().setSample(x, y, 0, buffer[step/2]);
					for (int p=0;p<step;p++)
						buffer[p]=stochastic[y][x][step/2+1+p];
					Arrays.sort(buffer);
					restochmedmid.getRaster().setSample(x, y, 0, buffer[step/2]);
					for (int p=0;p<step;p++)
						buffer[p]=stochastic[y][x][nbGabor-start-p];
					Arrays.sort(buffer);
					restochmedsup.getRaster().setSample(x, y, 0, buffer[step/2]);
					resgabor.getRaster().setSample(x, y, 0, (restochmedinf.getRaster().getSample(x, y, 0)+restochmedmid.getRaster().getSample(x, y, 0)+restochmedsup.getRaster().getSample(x, y, 0))/3.0);
				}
		}
		// Reading replaces whatever the median-mean step put into resgabor.
		if (readgabormedmean)
			resgabor=ImageIO.Read(dest + "/" + name + " - MedianMean.png");
		if (writegabormedmean)
			ImageIO.Write(resgabor, dest + "/" + name + " - MedianMean.png", ImageIO.PNG);
		if (displaygabormedmean)
			display.Image(resgabor, name+" - Gabor Median Mean", 1.0);

		return resgabor;
	}


	public String NameResult=" - Result ";


// -------------------------------------------------------------------------------------------
// Mean Adaptive function
// -------------------------------------------------------------------------------------------

	private final SkeletonGray skeleton = new SkeletonGray(new VincentSkel());
	private final Skeleton skel=new Skeleton(new ThinningCM(0,false));
	private final Binary binary=new Binary(1);
	private final DistanceMapComputer dmc=new DistanceMapComputer();
	private final AdaptativeLocalMeanVesselDetection almnew=new AdaptativeLocalMeanVesselDetection();
	private final double addvalue=0.5;


	private BufferedImage Result00(BufferedImage gabormedmean, String path, String name, String dest, int nbCPU) throws Exception
	{
		throw new UnsupportedOperationException("Method to upgrade.");
	}


// -------------------------------------------------------------------------------------------
// Shape Cleaner function
// -------------------------------------------------------------------------------------------

	private List<Integer> FindBiggestCCs(int[] sizes, double percentage)
	{
		// Works on a copy so zeroing the chosen entries leaves the caller's sizes intact.
		int[] size=Arrays.copyOf(sizes, sizes.length);
		List<Integer> list=new ArrayList<Integer>(13);
		// Sum over labels 1 onward, leaving out the background entry at index 0.
		int sum=(int)AF.Integral(size,1,sizes.length);
		int count=0;

		// The largest remaining components are taken until they make up percentage of the total,
		// and the do-while takes at least one. With sizes 100, 50, 30 and 20 for labels 1 to 4 and
		// 0.75, label 1 gives 0.5 and label 2 brings it to 0.75, so [1, 2] is returned.
		do
		{
			int max=AF.MaximumIndex(size,1,sizes.length);
			count+=sizes[max];
			size[max]=0;
			list.add(max);
		} while ((double)count/(double)sum<percentage);
		size=null;
		return list;
	}

	private boolean isInList(List<Integer> values, int value)
	{
		// values.get(i) is unboxed against the int, so values are compared rather than Integer
		// identities.
		for (int i=0;i<values.size();i++)
			if (values.get(i)==value)
				return true;
		return false;
	}

	Measures2D measures=null;
	Circularity circ=new Circularity();

	private BufferedImage ShapeCleaner(BufferedImage res00, String path, String name, String dest, int nbCPU) throws Exception
	{
		// With computing off, the saved ShapeCleaner file is returned if reading is on, otherwise
		// null.
		if (!computeshapecleaner)
		{
			if (readshapecleaner)
				return ImageIO.Read(dest + "/" + name + " - ShapeCleaner.png");
			else
				return null;
		}

		int wid=res00.getWidth();
		int hei=res00.getHeight();
		// Labels the non-zero pixels of res00; index 0 of Sizes is the background.
		ccl.Label(res00,0,true);
		int[] size=ccl.Sizes();
		int[][] lab=ArrayConverter.to2D(ccl.Labels1D(),wid,hei);
		BufferedImage imcc=ImageNew.Clone(res00);
		BufferedImage shapecleaned = ImageNew.Clone(res00);

		// Components that together hold 75% of the foreground are exempt from the shape test.
		List<Integer> biggestccs=FindBiggestCCs(size,0.75); // percentage (elements from 0 to 1) with too big CCs

		for (int cc=1;cc<size.length;cc++)
		{
			// Only components over 5 pixels that are not among the biggest are measured; each is
			// drawn alone into imcc as a 0/1 image by a full scan of the label array.
			if (5<size[cc] && !isInList(biggestccs,cc))
			{
				for (int y=0;y<hei;y++)
					for (int x=0;x<wid;x++)
						if (lab[y][x]==cc)
							imcc.getRaster().setSample(x, y, 0, 1);
						else
							imcc.getRaster().setSample(x, y, 0, 0);
				measures=new Measures2D(imcc);
				measures.Basics(true,false);
				measures.EuclidianRadii();
				circ.Compute(measures);
				// v>75 means (int)(c*254)>=75, so a circularity of about 0.295 or more removes the
				// component: c=0.30 gives 77 and it is deleted, c=0.29 gives 74 and it stays.
				int v=(int)(circ.LastValue()*254)+1;
				if (75<v)
					ccl.DeleteCC(shapecleaned, cc);
				measures=null;
			}
		}

		if (writeshapecleaner)
			ImageIO.Write(shapecleaned, dest + "/" + name + " - ShapeCleaner.png", ImageIO.PNG);

		return shapecleaned;
	}


// -------------------------------------------------------------------------------------------
// Classication function
// -------------------------------------------------------------------------------------------

	Average average=new Average();
	Sobel sobel=new Sobel();

	private BufferedImage ClassifyPixels(BufferedImage image, BufferedImage asf, BufferedImage gabmedmean, BufferedImage shapecleaned, BufferedImage reconnected, String path, String name, String dest, int nbCPU) throws Exception
	{
		// When not computing, returns the saved Classified file, else a copy of shapecleaned, else
		// null.
		if (!computeclassified)
		{
			if (readclassified)
				return ImageIO.Read(dest + "/" + name + " - Classified.png");
			else if (shapecleaned!=null)
				return ImageNew.Clone(shapecleaned);
			else
				return null;
		}

		// The Radius image must already be in the output folder; it supplies the last numeric
		// feature of each line.
		BufferedImage radius=ImageIO.Read(dest + "/" + name + " - Radius.png");

		int wid=image.getWidth();
		int hei=image.getHeight();
		// Sobel with absolute value and dynamic expansion, then a size-7 average, applied to both
		// the original and the pre-processed image.
		sobel.Parameters(Sobel.ABS_AND_DYNAMIC_EXPANSION);
		average.Parameters(7,false,null,0);
		BufferedImage imsobel=sobel.Filter(image,nbCPU); // on original image
		BufferedImage imsobelave=average.Filter(imsobel,nbCPU); // on original image
		BufferedImage asfsobel=sobel.Filter(asf,nbCPU); // on ASF image
		BufferedImage asfsobelave=average.Filter(asfsobel,nbCPU); // on ASF image
		// Skeleton of the reconnected image, with components under 5 pixels removed.
		BufferedImage skelet=skel.Filter(reconnected,nbCPU);
		ccl.Label(skelet,0,true);
		ccl.DeleteSmallerThan(skelet, 5);
		BufferedImage branches=ImageNew.Clone(skelet);
		// Skeleton pixels with 3 or more neighbours are cleared, cutting the skeleton at junctions
		// so each remaining component is one branch.
		for (int y=0;y<hei;y++)
			for (int x=0;x<wid;x++)
				if (skelet.getRaster().getSample(x, y, 0)!=0 && 3<=SkeletonTools.CountNeighbor(skelet,x, y, true))
					branches.getRaster().setSample(x, y, 0, 0);
		ccl.Label(branches,0,true);
		int[][] labe=ArrayConverter.to2D(ccl.Labels1D(),wid,hei);
		int[] size=ccl.Sizes();
		double[] imaverages=new double[ccl.Sizes().length];
		double[] asfaverages=new double[ccl.Sizes().length];
		// Sums the smoothed gradients along each branch; dividing by the branch size below gives
		// per-branch means.
		for (int y=0;y<hei;y++)
			for (int x=0;x<wid;x++)
				if (branches.getRaster().getSample(x, y, 0)!=0)
				{
					imaverages[labe[y][x]]+=imsobelave.getRaster().getSample(x, y, 0);
					asfaverages[labe[y][x]]+=asfsobelave.getRaster().getSample(x, y, 0);
				}
		double imave=0, asfave=0;
		// Starts at label 1 to skip the background; imave and asfave are means of the per-branch
		// means, so each branch counts once whatever its length.
		for (int x=1;x<imaverages.length;x++)
		{
			imaverages[x]/=size[x];
			imave+=imaverages[x];
			asfaverages[x]/=size[x];
			asfave+=asfaverages[x];
		}
		imave/=imaverages.length-1;
		asfave/=asfaverages.length-1;
		BufferedImage imaverage=new BufferedImage(wid,hei,BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage asfaverage=new BufferedImage(wid,hei,BufferedImage.TYPE_BYTE_GRAY);
		// Every pixel of a branch gets its branch mean rounded to the nearest integer; pixels off
		// the branches stay 0.
		for (int y=0;y<hei;y++)
			for (int x=0;x<wid;x++)
				if (labe[y][x]!=0)
				{
					imaverage.getRaster().setSample(x, y, 0, (int)(imaverages[labe[y][x]]+0.5));
					asfaverage.getRaster().setSample(x, y, 0, (int)(asfaverages[labe[y][x]]+0.5));
				}

// Median of the non-zero Gabor responses
		//
		double[] gabave=new double[6];
		double[] gabcircave=new double[6];

		// For each scale 2 to 5 the histogram is walked from bin 1, skipping 0, until the running
		// count reaches half of IF.Counter's count, and the last bin added is taken as the median.
		// With bins 1, 2 and 3 holding 3, 4 and 5 and a count of 12, bin 1 gives 0.25 and bin 2
		// gives 0.58, so the median is 2.
		for (int p=2;p<=5;p++)
		{
			histogram.Fill(gabs[p]);
			int count=(int)IF.Counter(gabs[p],0,0);
			int x=1;
			int nb=0;
			do
			{
				nb+=histogram.getValues(0)[x++];
			} while ((double)nb/(double)count<0.5);
			gabave[p]=x-1;
			histogram.Fill(gabscirc[p]);
			count=(int)IF.Counter(gabscirc[p],0,0);
			x=1;
			nb=0;
			do
			{
				nb+=histogram.getValues(0)[x++];
			} while ((double)nb/(double)count<0.5);
			gabcircave[p]=x-1;
		}
		// Same median walk for the median-mean image, used to normalise its feature.
		histogram.Fill(gabmedmean);
		int count=(int)IF.Counter(gabmedmean,0,0);
		int x=1;
		int nb=0;
		do
		{
			nb+=histogram.getValues(0)[x++];
		} while ((double)nb/(double)count<0.5);
		double avemedmean=x-1;


		// One text line per pixel with a non-zero median-mean response: four oriented and four
		// circular responses for scales 2 to 5, each divided by its scale median, then the mean
		// and population standard deviation of each set, the normalised median-mean value, the
		// branch gradient means of the original and pre-processed images both raw and divided by
		// their overall mean, the radius, and finally the class Vessel or Background.
		for (int y=0;y<hei;y++)
			for (x=0;x<wid;x++)
				if (gabmedmean.getRaster().getSample(x, y, 0)!=0)
				{
					for (int p=2;p<=5;p++)
						output.write((gabs[p].getRaster().getSampleDouble(x,y,0)/gabave[p] + " ").getBytes("ASCII"));
					for (int p=2;p<=5;p++)
						output.write((gabscirc[p].getRaster().getSampleDouble(x,y,0)/gabcircave[p] + " ").getBytes("ASCII"));

					double ave=0.0;
					double var=0.0;
					for (int p=2;p<=5;p++)
						ave+=gabs[p].getRaster().getSampleDouble(x, y, 0);
					ave/=4;
					for (int p=2;p<=5;p++)
						var+=Math.pow(gabs[p].getRaster().getSampleDouble(x, y, 0)-ave,2);
					var=Math.sqrt(var/4);
					output.write((ave + " " + var + " ").getBytes("ASCII"));

					var=0.0;
					ave=0.0;
					for (int p=2;p<=5;p++)
						ave+=gabscirc[p].getRaster().getSampleDouble(x, y, 0);
					ave/=4;
					for (int p=2;p<=5;p++)
						var+=Math.pow(gabscirc[p].getRaster().getSampleDouble(x, y, 0)-ave,2);
					var=Math.sqrt(var/4);
					output.write((ave + " " + var + " ").getBytes("ASCII"));

					output.write((gabmedmean.getRaster().getSampleDouble(x,y,0)/avemedmean+ " ").getBytes("ASCII"));
					output.write((imaverage.getRaster().getSampleDouble(x,y,0) + " ").getBytes("ASCII"));
					output.write((imaverage.getRaster().getSampleDouble(x,y,0)/imave + " ").getBytes("ASCII"));
					output.write((asfaverage.getRaster().getSampleDouble(x,y,0) + " ").getBytes("ASCII"));
					output.write((asfaverage.getRaster().getSampleDouble(x,y,0)/asfave + " ").getBytes("ASCII"));

					output.write((radius.getRaster().getSampleDouble(x,y,0) + " ").getBytes("ASCII"));

					if (groundthruth.getRaster().getSample(x, y, 0)!=0)
						output.write("Vessel\n".getBytes("ASCII"));
					else
						output.write("Background\n".getBytes("ASCII"));
				}

		// The features go only to the stream; the method returns no image.
		return null;
	}


// -------------------------------------------------------------------------------------------
// Reconnections function
// -------------------------------------------------------------------------------------------

	Paths paths=new Paths();
	ImageDrawer drawer = new ImageDrawer();
	Metric metric=new Euclidian();
	BufferedImage connections = null;
	BufferedImage reconnected = null;
	int[][] labels;
	int[][] labelswithout;
	int[][] labelswith;
	int[][] labelcc;
	int[][] candpoint;
	boolean[][] boolarray;
	int[] sizes;
	List<Coordinates> candidates=new ArrayList<Coordinates>(13);
	List<Coordinates> trace=new ArrayList<Coordinates>(113);
	/**
	 * Shared histogram refilled by ClassifyPixels for each response image.
	 */
	private final Histogram histogram = new Histogram();
	private final int nbpathiter=5;

	private BufferedImage Reconnections(BufferedImage source, BufferedImage res00, String path, String name, String dest, int nbCPU) throws IOException
	{
		throw new Error("To upgrade");
	}

// -------------------------------------------------------------------------------------------
// Final result function
// -------------------------------------------------------------------------------------------

	public void FinalResult(String path, String name, String dest, int nbCPU) throws Exception
	{
	}

// -------------------------------------------------------------------------------------------
// Evaluation
// -------------------------------------------------------------------------------------------

	public void Evaluations(String detectionpath, String groundtruthpath, int start, int end, int step) throws Exception
	{
		// Evaluates one result set per percentage from start to end inclusive; start 10, end 30
		// and step 10 give the suffixes " - Result 10", " - Result 20" and " - Result 30".
		for (int percentage=start;percentage<=end;percentage+=step)
			Evaluation(detectionpath, NameResult+percentage, groundtruthpath);
	}

	public void Evaluation(String detectionpath, String Extension, String groundtruthpath) throws Exception
	{
		EvaluateVesselDetection evd=new EvaluateVesselDetection();
		// The database is chosen by a substring of the detection path; "Drive" is tested first,
		// and a path with neither name is not evaluated.
		if (detectionpath.contains("Drive"))
		{
			evd.EvaluateOnDrive(detectionpath, Extension, groundtruthpath);
		}
		else if (detectionpath.contains("Stare"))
		{
			evd.EvaluateOnStare(detectionpath, Extension, groundtruthpath);
		}
	}

// ------------------------------------------------------------------------------------

	private void Parameters(BufferedImage image, File file, String name) throws IOException
	{
		height=image.getHeight();
		width=image.getWidth();

		// The image height identifies the database: 584 is Drive and 605 is Stare, each returning
		// early with 5 Gabor scales and an erosion size of 2; the other listed heights only set
		// scale and fall through to the shared settings below.
		switch (height)
		{
			case 584:	// Drive
				scale=1;
				nbGabor=5;
				sizese=2;
				mode=Drive;

				try
				{
					// Pixels outside the field-of-view mask are set to 0 in place, in the caller's
					// image. A missing mask is reported to the caller as an error for this image.
					BufferedImage mask=ImageIO.Read(file.getParentFile().getParent()+"/mask/" + name + "_mask.gif");
					for (int y=0;y<image.getHeight();y++)
						for (int x=0;x<image.getWidth();x++)
							if (mask.getRaster().getSample(x, y, 0)==0)
								image.getRaster().setSample(x, y, 0, 0);
				}
				catch (Exception E) { throw new IOException(E); }
				return;
			case 605:	// Stare
				scale=1;
				nbGabor=5;
				sizese=2;
				mode=Stare;

				try
				{
					// The Stare mask is a colour PNG in a Background folder two levels up; a pixel
					// is blanked only when all three of its bands are 0.
					BufferedImage mask=ImageIO.Read(file.getParentFile().getParent()+"/Background/" + name + ".png");
					for (int y=0;y<image.getHeight();y++)
						for (int x=0;x<image.getWidth();x++)
						if (mask.getRaster().getSample(x, y, 0)==0 && mask.getRaster().getSample(x, y, 1)==0 && mask.getRaster().getSample(x, y, 2)==0)
							image.getRaster().setSample(x, y, 0, 0);
				}
				catch (Exception E) { throw new IOException(E); }
				return;
			case 960:
				scale=1;
				break;
			case 1000:
				scale=1.06;
				break;
			case 1696:
				scale=2.17;
				break;
			case 1288:
				scale=1.67;
				break;
			case 1360:
				scale=1.724;
				break;
			case 1880:
				scale=2.5;
				break;
			default:
				// Any other height throws, which ExtractVessels counts as an error for that image.
				throw new IllegalArgumentException("Dimensions not supported: w=" + width + ", h=" + height);

		}

		// Shared settings for the remaining heights: 11 scales and an erosion size of 3*scale
		// rounded, e.g. height 1696 gives scale 2.17 and (int)(6.51+0.5)=7.
		nbGabor=11;
		sizese=(int)(3*scale+0.5);
		mode=TeleOphta;

		return;
	}


	public String WhatHappened()
	{
		// Reports the error count accumulated since the last ExtractVesselsOphDiat call, which
		// resets it.
		return "Program finished with " + nbErrors + " error(s)." ;
	}
}
