/*
 * Measures 3D shape, intensity and texture features for each nucleus and each nucleolus and writes
 * them to Nuclei.csv and Nucleoli.csv. Extract finds the cell_ folders, sets up the feature
 * computers in Initializations, sizes both tables with CreateFeatures and runs
 * ExtractFromSingleNucleus on each folder. That method reads the image stack, the nucleus mask and
 * every nucleolus mask, builds the NMN mask, and calls Features once for the nucleus and once per
 * nucleolus. Initializations must run before CreateFeatures, because the column counts come from
 * the configured computers. NucleoliRow and the feature computers are shared across every nucleus.
 */
package softwares.ohsu.em;

import characterization.shapes.shapeIndexes.ShapeIndex;
import characterization.shapes.shapeIndexes.ShapeIndexesComputer;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import dv.DV;
import dv.DvComparator;
import dv.DvFeatures;
import dv.DvIO;
import dv.DvNew;

import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

import measures.Measures3D;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.StructuringElement3D;
import morphology.granulometry.PatternSpectrum;

import processing.reducer.LinearGLR;

import utils.LogFile;
import utils.memory.Allocator;

public class NucleiNucleoliFeatures
{
//---------------------------------------------------------------
// Constant.
//---------------------------------------------------------------
	private final String Copyright = "Software version 0.5 (2021/03/30) developed by John Smith for the Sample lab at Example Institute. Copyright (c) 2006-Today. All Rights Reserved.";
	private final Allocator allocator = Allocator.Instance();
 	/**
 	 * Next free row in the nucleoli table; Extract sets it to 0 and it grows by one per nucleolus
 	 * over all nuclei.
 	 */
 	private int NucleoliRow=-1;
//---------------------------------------------------------------
// Features objects.
//---------------------------------------------------------------
 	private final DvFeatures DFt = new DvFeatures();
	private final Haralick haralick = new Haralick();	
	private final ShapeIndexesComputer sic = new ShapeIndexesComputer();
	private final PatternSpectrum ps = new PatternSpectrum();
	private final SZMfeatures szm = new SZMfeatures();
	private final FillHole fh = new FillHole();
	private final UnionFindCcl ccl = new UnionFindCcl();
	
	/**
	 * Selects the shorter granulometry setup in Initializations.
	 */
	private final boolean Debug;
	
	public NucleiNucleoliFeatures(boolean Debug)
	{
		this.Debug = Debug;
	}
//---------------------------------------------------------------
// Getting DV features.
//---------------------------------------------------------------
	public static FilenameFilter NucleiFF = (dir, name) -> dir.isDirectory() && 
																						 name.startsWith("cell_");
	public static FilenameFilter NucleoliFF = (dir, name) -> dir.isDirectory() && 
																							 name.startsWith("nucleolus_");
	
	public void Extract(String dir, int nbCPU) throws IOException
	{
		LogFile log = new LogFile();
		log.StartNewLog(this, dir);
		log.addComment(Copyright);
		log.addComment("Starting features extraction on '"+dir+"'");
		
		// Reading sub-directories.
		File[] nucleidirs = new File(dir).listFiles(NucleiFF);
		if (nucleidirs == null || nucleidirs.length==0)
		{
			System.out.println("No nucleus directory found in '"+dir+"'.");
			log.addComment("No nucleus directory found in '"+dir+"'.");
			return;
		}
		
		Arrays.sort(nucleidirs);
		System.out.println(nucleidirs.length+" nucle"+((nucleidirs.length==1)?"us":"i")+" found.");
		System.out.println("\n");
		
		// Has to come before CreateFeatures, since disabling shape indexes and setting parameters
		// changes how many feature columns there are.
		Initializations();
		
		FichierTabule nuclei = CreateFeatures(nucleidirs.length, false);
		// The nucleoli table has at least 301 rows, and more when the nucleoli found in total
		// outnumber that.
		int nbNucleoli = 0;
		for (File f:nucleidirs)
		{
			File[] nd = f.listFiles(NucleoliFF);
			if (nd != null) nbNucleoli += nd.length;
		}
		FichierTabule nucleoli = CreateFeatures(Math.max(301, nbNucleoli), true);
		NucleoliRow = 0;
	
		// We parse the sub-directories, each one describes a nucleus.
		for (File f:nucleidirs)
		{
			try
			{
				ExtractFromSingleNucleus(f.getAbsolutePath(), nuclei, nucleoli, log, nbCPU);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex,"Cannot extract features from '"+f.getAbsolutePath()+"'.");
			}
			catch (Error er)
			{
				er.printStackTrace();
				log.addNewError(er,"Cannot extract features from '"+f.getAbsolutePath()+"'.");
			}
			finally
			{
				// Runs after each nucleus, even after a failure, so allocations do not pile up
				// from one nucleus to the next.
				allocator.ClearAll(true);
			}
		}
		
		// Save.
		nuclei.Write(dir+"/Nuclei.csv", false, ",");
		// Only rows marked selected are saved, which leaves out the unused preallocated rows.
		FichierTabule nucleoli2 = FichierTabuleTools.SaveSelectedRows(nucleoli);
		nucleoli2.Write(dir+"/Nucleoli.csv", false, ",");
		
		// Cleaning.
		nuclei.Kill();
		nucleoli.Kill();
		nucleoli2.Kill();
		nucleoli2 = null;
		nucleoli = null;
		nuclei = null;
		allocator.ClearAll(true);
		log.Stop();
	}
	
	private void ExtractFromSingleNucleus(String dir, FichierTabule nucleiFeatures, FichierTabule nucleoliFeatures, LogFile log, int nbCPU) throws Exception
	{
		System.out.println(Copyright);
		System.out.println("\nProcessing: '"+dir+"'");
		log.addComment("Processing: '"+dir+"'");

		// Data to be read.
		File imdir = new File(dir+"/images/");
		// These exceptions reach the catch in Extract, which logs them; that nucleus row then
		// stays unfilled.
		if (!imdir.exists()) throw new Exception("Cannot find 'images' directory.");
		File nucleusdir = new File(dir+"/nucleus_masks/");
		if (!nucleusdir.exists()) throw new Exception("Cannot find 'nucleus_masks' directory.");
		
		// Reading.
		DV original = DvIO.ReadFromStack(imdir.getAbsolutePath(), FilesFolders.ComparatorLength(), FileNameFilters.ImagesPNGorTIF);
		DV nucleus = DvIO.ReadFromStack(nucleusdir.getAbsolutePath(), FilesFolders.ComparatorLength(), FileNameFilters.ImagesPNGorTIF);
		DV nmn = null;
		DV[] nucleoli = null;

		// Nucleoli.
		File[] nucleolidirs = new File(dir).listFiles(NucleoliFF);
		if (nucleolidirs == null || nucleolidirs.length==0)
		{
			System.out.println("No nucleolus found.");
			// With no nucleoli the NMN mask is the nucleus object itself, not a copy.
			nmn = nucleus;
		}
		else
		{
			// The copy keeps the nucleus mask intact, because the comparisons below write into
			// nmn.
			nmn = DvNew.Clone(nucleus);
			Arrays.sort(nucleolidirs);
			System.out.println(nucleolidirs.length+" nucleol"+((nucleolidirs.length==1)?"us":"i")+" found.");
			nucleoli = new DV[nucleolidirs.length];
			for (int i=0;i<nucleolidirs.length;i++)
			{
				nucleoli[i] = DvIO.ReadFromStack(nucleolidirs[i].getAbsolutePath(), FilesFolders.ComparatorLength(), FileNameFilters.ImagesPNGorTIF);
				
				// Combining the nucleolus mask with NMN.
				DvComparator.Compare(nucleoli[i], "==", 0, nmn, 0, nmn);
			}
		}
		
		// Processing.
		Features(dir, original, nucleus, null, nmn, nucleiFeatures, -1, nbCPU);
		if (nucleoli != null)
		{
			for (int i=0;i<nucleoli.length;i++)
			{
				Features(dir, original, nucleus, nucleoli[i], nucleoli[i], nucleoliFeatures, i, nbCPU);
				NucleoliRow++;
			}
		}
		
		System.out.println("Features extraction done. "+Copyright+"\n\n");
	}

	private void Features(String dir, DV original, DV nucleus, DV nucleolus, DV nmn, FichierTabule Features, int nucleoli, int nbCPU)
	{
		File file = new File(dir);
		// Parses what follows the five-character "cell_" prefix, e.g. "cell_12" gives 12; a
		// non-numeric suffix throws NumberFormatException.
		int nucnum = Integer.valueOf(file.getName().substring(5, file.getName().length()));
		// A nucleus goes to row nucnum-1, e.g. cell_12 to row 11, so nucleus numbers must run from
		// 1 up to the number of cell_ folders. A nucleolus goes to NucleoliRow.
		int row = 0<=nucleoli?NucleoliRow:nucnum-1;
		System.out.println("Original: "+original.SizeX+" x "+original.SizeY+" x "+original.SizeZ);
		System.out.println("Nucleus: "+nucleus.SizeX+" x "+nucleus.SizeY+" x "+nucleus.SizeZ);
		System.out.println("NMN: "+nmn.SizeX+" x "+nmn.SizeY+" x "+nmn.SizeZ);
		if (nucleolus != null) System.out.println("Nucleolus: "+nucleolus.SizeX+" x "+nucleolus.SizeY+" x "+nucleolus.SizeZ);
		
		Features.setValue(row, 0, file.getParentFile().getName());
		Features.setValue(row, 1, nucnum);
		
		// Measures3D features.
		Measures3D m3 = new Measures3D(0<=nucleoli?nucleolus:nucleus);
		m3.Basics(26);
		
		Features.setValue(row, 2, m3.getVolume());
		Features.setValue(row, 3, m3.getSurface());
		
		m3.EuclidianRadius();
		
		Features.setValue(row, 4, m3.getAverageRadius());
		
		// Distance map and maximal spheres.
		m3.DistanceMapAndSphereMax(new StructuringElement3D(2,StructuringElement3D.MONTANARI));

		// Masking.
		DV texture = DvNew.Clone(original);
		// Intensity and texture are measured only where the mask is nonzero. For a nucleolus the
		// mask is that nucleolus, because it is passed as nmn.
		DvComparator.Compare(nmn, "!=", 0, texture, 0, texture);
		
		// Intensity features (original).
		DFt.Moments(texture, 0, 0);
		Features.setValue(row, 5,DFt.Average);
		Features.setValue(row, 7,DFt.Variance);
		Features.setValue(row, 8,DFt.Skewness);
		Features.setValue(row, 9,DFt.Kurtosis);
		Features.setValue(row, 6,DFt.Contrast(texture, 0, 0));
		DFt.Ranks(texture, 0, 0);
		Features.setValue(row, 10,DFt.Rank01);
		Features.setValue(row, 11, DFt.Rank025);
		Features.setValue(row, 12, DFt.Rank05);
		Features.setValue(row, 13, DFt.Rank10);
		Features.setValue(row, 14, DFt.Rank25);
		Features.setValue(row, 15, DFt.Rank50);
		Features.setValue(row, 16, DFt.Rank75);
		Features.setValue(row, 17, DFt.Rank90);
		Features.setValue(row, 18, DFt.Rank95);
		Features.setValue(row, 19, DFt.Rank975);
		Features.setValue(row, 20, DFt.Rank99);
		
		// The feature blocks start at column 21 and must keep the order used by CreateFeatures:
		// shape indexes, granulometry, Haralick, SZM.
		int pos = 21;
		double[] feat = null;
		
		// Shape index features.
		sic.Compute(texture, nbCPU);
		feat = sic.Features();
		for (int i=0;i<feat.length;i++) Features.setValue(row, pos+i, feat[i]);
		pos += feat.length;
		// Granulometry features.
		ps.Compute(texture, nbCPU);
		feat = ps.Features();
		for (int i=0;i<feat.length;i++) Features.setValue(row, pos+i, feat[i]);
		pos += feat.length;
		// Haralick features.
		haralick.Compute(texture, nbCPU);
		feat = haralick.Features();
		for (int i=0;i<feat.length;i++) Features.setValue(row, pos+i, feat[i]);
		pos += feat.length;
		// SZM features.
		szm.Compute(texture, nbCPU);
		feat = szm.Features();
		for (int i=0;i<feat.length;i++) Features.setValue(row, pos+i, feat[i]);
		// Computing distance from centroid to NMN.
		if (0 <= nucleoli)
		{
			// Coordinates.
			Coordinate centroid = m3.Barycentre;
			// Only the X and Y parts of the centroid are stored.
			Features.setValue(row, Features.Width()-4, centroid.X);
			Features.setValue(row, Features.Width()-3, centroid.Y);
			
			// Shortest distance to the nuclear membrane.
			Metric distance = new Euclidian();
			Measures3D M3nucleus = new Measures3D(nucleus);
			M3nucleus.Basics(26);
			CoordinatesManager nucleusurface = M3nucleus.surface;
			// Linear scan for the smallest centroid-to-surface distance; it starts from point 0,
			// so the nucleus surface must hold at least one point.
			double shortest = distance.Distance(nucleusurface.Point(0), centroid);
			for (int i=1;i<nucleusurface.Size();i++)
			{
				double dist = distance.Distance(nucleusurface.Point(i), centroid);
				if (dist < shortest) shortest = dist;
			}
			Features.setValue(row, Features.Width()-2, shortest);
			
			// Nucleoli index.
			Features.setValue(row, Features.Width()-1, nucleoli);
			// Marks the row so that SaveSelectedRows keeps it when Extract saves.
			Features.setSelected(row, true);
			
			// Filled nucleolus.
			DV filled = DvNew.Same(nucleolus);
			fh.Fill(nucleolus, ccl, 10000000, true, filled);
			Measures3D nucfilled = new Measures3D(filled);
			nucfilled.Basics(26);
			Features.setValue(row, Features.Width()-6, nucfilled.getVolume());
			// E.g. a nucleolus volume of 80 and a filled volume of 100 give 0.8.
			Features.setValue(row, Features.Width()-5, (double)m3.getVolume()/(double)nucfilled.getVolume());
			
			filled.Kill();
			filled = null;
			nucfilled = null;
			M3nucleus = null;
		}
	}	
	
	private void Initializations()
	{
		// Initializing Haralick parameters.
		haralick.Parameters(new LinearGLR(32), 32, 0);
		// Six directions are given as three parallel arrays of length six.
		haralick.setDirections(new int[] {2,0,0,2,2,0},new int[] {0,2,0,2,0,2},new int[] {0,0,2,0,2,2});
		
		// Disabling some shape indexes.
		ShapeIndex[] indexs = sic.Indexes;
		// Both locals point to the same array as sic.Indexes, so every assignment below clears
		// entries of that one array: 0, 2, 3, 5 to 7, 11 to 21 and 23 to 26, since Arrays.fill
		// excludes its end index.
		ShapeIndex[] indexs1 = sic.Indexes;
		sic.Indexes[3] = null;
		indexs1[2] = null;
		indexs[0] = null;
		Arrays.fill(sic.Indexes, 5, 8, null);
		Arrays.fill(sic.Indexes, 11, 22, null);
		Arrays.fill(sic.Indexes, 23, 27, null);
		
		// SZM features parameters.
		szm.Parameters(32, 1, new LinearGLR(32), 0, true);
		
		// Granulometry initialization.
		if (Debug) ps.Parameters(1,2,1,0, -2);
		else ps.Parameters(1,5,1,0, -2);
	}
	
	private FichierTabule CreateFeatures(int NB, boolean nucleoli)
	{	
		int nbHaralick = haralick.Features().length;
		int nbSIC = sic.Features().length;
		int nbPS = ps.Features().length;
		int nbSZM = szm.Features().length;

		// Column count is 21 fixed columns plus each computer's feature count, plus 6 trailing
		// columns for the nucleoli table.
		int[] types = new int[21+nbPS+nbHaralick+nbSZM+nbSIC+((nucleoli)?6:0)];
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[0] = FichierTabule.STRING;
		// Columns 1 to 3 (Nucleus, Volume, Surface) are integers, because the end index 4 is
		// excluded.
		Arrays.fill(types, 1, 4, FichierTabule.INTEGER);
		if (nucleoli)
		{
			// In the nucleoli table the filled volume and the nucleolus index are integers; the
			// ratio, centroid and distance columns stay doubles.
			int i = types.length-6;
			types[types.length-1] = FichierTabule.INTEGER;
			types[i] = FichierTabule.INTEGER;
		}
		// NB sets the preallocated row count: the nucleus count for Nuclei, and at least 301 for
		// Nucleoli.
		FichierTabule Features = new FichierTabule(NB,types,"Nuclei Features");
		
		Features.setColumnName(0, "Patient");
		Features.setColumnName(1,"Nucleus");
		Features.setColumnName(2,"Volume");
		Features.setColumnName(3,"Surface");
		Features.setColumnName(4,"Average Radius");
		Features.setColumnName(5,"Mean Intensity");
		Features.setColumnName(6,"Contrast");
		Features.setColumnName(7,"Variance");
		Features.setColumnName(8,"Skewness");
		Features.setColumnName(9,"Kurtosis");
		Features.setColumnName(10,"Rank01");
		Features.setColumnName(11,"Rank025");
		Features.setColumnName(12,"Rank05");
		Features.setColumnName(13,"Rank10");
		Features.setColumnName(14,"Rank25");
		Features.setColumnName(15,"Rank50");
		Features.setColumnName(16,"Rank75");
		Features.setColumnName(17,"Rank90");
		Features.setColumnName(18,"Rank95");
		Features.setColumnName(19,"Rank975");
		Features.setColumnName(20,"Rank99");
		
		int pos = 21;
		String[] names = null;

		names = sic.FeaturesNames();
		for (int i=0;i<nbSIC;i++) Features.setColumnName(pos+i,names[i]);
		pos += nbSIC;
		names = ps.FeaturesNames();
		for (int i=0;i<nbPS;i++) Features.setColumnName(pos+i,names[i]);
		pos += nbPS;
		names = haralick.FeaturesNames();
		for (int i=0;i<nbHaralick;i++) Features.setColumnName(pos+i,names[i]);
		pos += nbHaralick;
		names = szm.FeaturesNames();
		for (int i=0;i<nbSZM;i++) Features.setColumnName(pos+i,names[i]);
		
		if (nucleoli)
		{
			Features.setColumnName(types.length-6,"Filled Volume");
			Features.setColumnName(types.length-5,"Volumes Ratio");
			Features.setColumnName(types.length-4,"X-centroid");
			Features.setColumnName(types.length-3,"Y-centroid");
			Features.setColumnName(types.length-2, "Shortest Distance To Nuclear Membrane");
			Features.setColumnName(types.length-1,"Nucleolus");
		}
		
		return Features;
	}
//---------------------------------------------------------------
}
