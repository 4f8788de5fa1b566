/*
 * Three batch stages for placenta tiles and their masks. PreprocessMasks cleans each mask with an
 * opening, a closing and hole filling. PreprocessTiles turns colour tiles into grayscale PNGs. Run
 * splits the sorted tile and mask lists into nbGroups contiguous slices, computes ten texture
 * feature sets for one slice and writes them as a comma-separated table. Tiles and masks are
 * paired only by their position in sorted order, so their names must sort alike. The filter
 * objects and the labeller are fields reused for every file.
 */
package softwares.ohsu.HE;

import characterization.ComputableFeatures;
import characterization.MasterCharacterizer;
import characterization.textures.BasicTexturalFeatures;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.lbp.MultiLBP;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import displays.Display;

import filesAndFolders.FileNameFilters;
import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageConverter;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.functions.LinearFunctions;

import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Close;
import morphology.Open;
import morphology.StructuringElement;
import morphology.granulometry.PatternSpectrum;

import processing.reducer.FuzzyGLR;
import processing.reducer.LinearGLR;

import utils.memory.Allocator;

public class Placenta
{
	/**
	 * Buffers produced for each file are handed back to this shared allocator once written.
	 */
	private final Allocator		allocator	= Allocator.Instance();
	
	private final Close			close		= new Close();
	private final FillHole		fh			= new FillHole();
	private final Open			open		= new Open();
	private final UnionFindCcl	ccl			= new UnionFindCcl();
	private final StructuringElement	sesquare1	= new StructuringElement(1, StructuringElement.SQUARE);
	private final StructuringElement	sedisk1		= new StructuringElement(1, StructuringElement.DISK);
	private final StructuringElement	sedisk2		= new StructuringElement(2, StructuringElement.DISK);
	private final StructuringElement	sehex1		= new StructuringElement(1, StructuringElement.HEXAGON);
	private final StructuringElement	sehex2		= new StructuringElement(2, StructuringElement.HEXAGON);
	
	public Display							display		= null;
	
	public void PreprocessMasks(String TilesPath, String MasksPath, String ResultsPath, int nbCPU)
	{
		File resfile = new File(ResultsPath);
		if (!resfile.exists())
			resfile.mkdirs();
		
		resfile = null;
		
		File[] masks = (new File(MasksPath)).listFiles(FileNameFilters.ImagesPNGorTIF);
		Arrays.sort(masks);
		BufferedImage mask, maskop, maskcl, finalmask;
		
		for (File fmask : masks)
		{
			try
			{
				mask = ImageIO.Read(fmask);
				
				// Opening first with a radius-1 disk and then closing with a radius-1 hexagon; the
				// closed mask then has its holes filled.
				maskop = open.Filter(mask, sedisk1, nbCPU);
				maskcl = this.close.Filter(maskop, sehex1, nbCPU);
				
				finalmask = this.fh.Fill(maskcl, this.ccl, 73, true);
				
				ImageIO.Write(finalmask, ResultsPath + "/" + fmask.getName(), ImageIO.PNG);
				mask = this.allocator.Release(mask);
				maskop = this.allocator.Release(maskop);
				maskcl = this.allocator.Release(maskcl);
				finalmask = this.allocator.Release(finalmask);
			}
			catch (Exception ex)
			{
				// Failures on one mask, including Errors such as OutOfMemoryError, are printed and
				// the loop moves on to the next file.
				ex.printStackTrace();
			}
			catch (Error er)
			{
				er.printStackTrace();
			}
		}
	}
	
	public void PreprocessTiles(String TilesPath, String ResultsPath, int nbCPU)
	{
		File resfile = new File(ResultsPath);
		if (!resfile.exists())
			resfile.mkdirs();
		
		resfile = null;
		
		File[] tiles = (new File(TilesPath)).listFiles(FileNameFilters.ImagesPNGorTIF);
		Arrays.sort(tiles);
		BufferedImage tile, gray;
		
		for (File ftile : tiles)
		{
			try
			{
				tile = ImageIO.Read(ftile);
				
				gray = ImageConverter.RGB_To_GrayLevel(tile, ImageConverter.CIE709);
				
				// "a.tif" is saved as "a.png"; PNG names are kept unchanged.
				ImageIO.Write(gray, ResultsPath + "/" + ftile.getName().replace(".tif", ".png"), ImageIO.PNG);
				gray = this.allocator.Release(gray);
				tile = null;
			}
			catch (IOException ex)
			{
				// Only IOException and Error are caught here; any other exception ends the whole
				// loop.
				ex.printStackTrace();
			}
			catch (Error er)
			{
				er.printStackTrace();
			}
		}
	}
	
	public void Run(String TilesPath, String MasksPath, int group, int nbGroups, String ResultsPath, int nbCPU)
			throws Exception
	{
		// nbGroups 0 passes this test but then fails the next, because every group satisfies 0 <=
		// group, so at least one group is needed.
		if (nbGroups < 0)
			throw new Exception("nbGroups < 0.");
		
		if (group < 0 || nbGroups <= group)
			throw new Exception("group < 0 || nbGroups <= group.");
		
		MasterCharacterizer mc = new MasterCharacterizer();
		List<ComputableFeatures> cflist = CreateList();

		// Only PNG files are read here, the format both preprocessing steps write.
		File[] tiles = (new File(TilesPath)).listFiles(FileNameFilters.ImagesPNG);
		Arrays.sort(tiles);
		File[] masks = (new File(MasksPath)).listFiles(FileNameFilters.ImagesPNG);
		Arrays.sort(masks);
		
		// Equal counts are required because tile i is characterized with mask i after both lists
		// are sorted.
		if (tiles.length != masks.length)
			throw new Exception("tiles.length != masks.length");
		
		// The last group takes the remaining tiles
		int step = tiles.length / nbGroups;
		int start = group * step;
		int end = group == nbGroups - 1 ? tiles.length : (group + 1) * step;
		
		List<File> tileslist = SubList(tiles, start, end);
		List<File> maskslist = SubList(masks, start, end);
		
		try
		{
			FichierTabule features = mc.Characterize(tileslist, MasterCharacterizer.Source.Image, maskslist,
					cflist, nbCPU);
			features.Write(ResultsPath, false, ",");
			
			System.out.println("Group " + group + "/" + nbGroups + " done.");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		tileslist.clear();
		maskslist.clear();
		maskslist = null;
		tileslist = null;
	}
	
	private List<File> SubList(File[] array, int start, int end)
	{
		// End is exclusive; the capacity is only an initial size.
		List<File> list = new ArrayList<File>(end - start + 3);
		for (int i = start; i < end; i++)
			list.add(array[i]);

		return list;
	}
	
	private List<ComputableFeatures> CreateList()
	{
		// Ten extractors are added, one of each kind, and each gets its own LinearGLR rather than
		// sharing one.
		List<ComputableFeatures> list = new ArrayList<ComputableFeatures>(13);
		BasicTexturalFeatures btf;
		Haralick haralick;
		RLMfeatures rlm;
		SZMfeatures szm;
		FuzzySZMfeatures fszm;
		MultiFuzzySZM mfszm;
		DZMfeatures dzm;
		PatternSpectrum ps;
		LocalBinaryPattern lbp;
		MultiLBP mlbp;
		
		btf = new BasicTexturalFeatures();
		btf.Parameters(0);
		list.add(btf);
		
		haralick = new Haralick();
		haralick.Parameters(new LinearGLR(64), 64, 0);
		list.add(haralick);
		
		rlm = new RLMfeatures();
		rlm.Parameters(64, new LinearGLR(64), 0);
		list.add(rlm);
		
		szm = new SZMfeatures();
		szm.Parameters(64, 1, new LinearGLR(64), 0, true);
		list.add(szm);

		fszm = new FuzzySZMfeatures();
		fszm.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(5, 8, LinearFunctions.DecreasingLinearFrom_01_N0(5)), 0, true);
		list.add(fszm);
		
		mfszm = new MultiFuzzySZM();
		// All six weights are 1; MultiLBP below is given seven equal weights.
		mfszm.Parameters(1, 11, 2, FuzzySZMfeatures.AllPossibleFuzzyZones, 0, true, new double[] { 1, 1, 1, 1, 1, 1 });
		list.add(mfszm);

		dzm = new DZMfeatures();
		dzm.Parameters(64, 1, new StructuringElement(3, StructuringElement.MONTANARI), false, false, new LinearGLR(64), 0, true);
		list.add(dzm);
		
		ps = new PatternSpectrum();
		ps.Parameters(1, 19, 3, 0, -2);
		list.add(ps);
		
		lbp = new LocalBinaryPattern();
		lbp.Parameters(new StructuringElement(1, StructuringElement.LBP, 8), LocalBinaryPattern.UNIFORM2, 0);
		list.add(lbp);
		
		mlbp = new MultiLBP();
		mlbp.Parameters(1, 19, 3, 0, MultiLBP.UNIFORM2, new double[] { 1, 1, 1, 1, 1, 1, 1 });
		list.add(mlbp);

		return list;
	}
}
