/*
 * Maps a pixel-level classification of a tabular feature file back onto per-pixel probability
 * images. Both public methods first drop the listed columns. They keep the feature columns flagged
 * nonzero in row 0 of SystematicResearch.BestResults, write Best.txt and ModelFile.txt, and make
 * the last column a nominal target. Process trains and predicts on the whole table in one pass,
 * starting a new gray image whenever the visit or image name changes. ProcessWithValidation holds
 * out one image at a time, with FindNextImage advancing the shared fields currentposition,
 * currentimage and currentvisit. Rows must be grouped by visit and image and must carry coordX,
 * coordY, Visit and Image columns.
 */
package softwares.cmm.teleOphta;

import arrays.ArrayConverter;

import dataMining.classifiers.Classification;
import dataMining.variables.selections.SystematicResearch;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import weka.classifiers.Classifier;

public class SRtoImage 
{
	int coucou;
	/**
	 * Image name and visit of the row group last returned by FindNextImage; ProcessWithValidation
	 * reads them after each call.
	 */
	private String currentimage;
	private String currentvisit;
	
	public void Process(FichierTabule workingfile,List<String> deletecolumns, FichierTabule sysres,Classifier classifier,String originalimages,String outfolder)throws Exception
	{
		// The search table needs one column per remaining column; for example, 20 columns with 4
		// deleted requires sysres width 16.
		if(workingfile.Width()-deletecolumns.size()!=sysres.Width())
			throw new IllegalArgumentException("workingfile.Width() != sysres.Width().");
		
		File output = new File(outfolder+"/SRtoImage/");
		if(!output.exists()) output.mkdirs();
		
		
		String oldimagename = "";
		String oldvisit="";
		BufferedImage image = null;
		
		workingfile.ClearSelection();
		workingfile.ClearExclusion();
		
		for(int x=0;x<deletecolumns.size();x++)
			workingfile.setExcludedColumn(deletecolumns.get(x), true);
		
		SystematicResearch sr = new SystematicResearch();
		FichierTabule best = sr.BestResults(sysres, 100);
		best.Write(output.getAbsolutePath()+"/Best.txt",false);
		
		FichierTabule modelfile = FichierTabuleTools.DeleteExcludedColumns(workingfile);
		// Row 0 of best acts as a keep flag per column, where 0 excludes it; the last index is
		// never visited, so the last column survives as the target.
		for(int x=0;x<best.Width()-1;x++)
			modelfile.setExcludedColumn(x,best.getValueInt(0, x)==0);
		
		modelfile = FichierTabuleTools.DeleteExcludedColumns(modelfile);
		modelfile.Write(output.getAbsolutePath()+"/ModelFile.txt",false);
		modelfile.setNominal(modelfile.Width()-1, true);
		modelfile.Target(modelfile.Width()-1);
		
		Classification classification = new Classification();
		// Training and prediction use the same table, and the code indexes probabilities and
		// predictions by modelfile row.
		classification.LearnAndPredict(modelfile, modelfile, classifier, null);
		
		double[][] probabilities = classification.Probabilities();
		String[] predictions = classification.Predictions();
		
		// Only the first two class probabilities are stored, plus the predicted label; transposing
		// turns per-row arrays into per-class columns.
		FichierTabule result = FichierTabuleTools.AddColumns(workingfile, new int[]{FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.STRING});
		double[][] probas = ArrayConverter.Transpose(probabilities);
		result.setColumn(result.Width()-3, probas[0]);
		result.setColumn(result.Width()-2, probas[1]);
		result.setColumn(result.Width()-1, predictions);
		result.Write(output.getAbsolutePath()+"/Result.txt",false);

		int colx = workingfile.ColumnNumber("coordX");
		int coly = workingfile.ColumnNumber("coordY");
		int colvisit = workingfile.ColumnNumber("Visit");
		int colimname = workingfile.ColumnNumber("Image");
		
		// modelfile and workingfile share rows, because only columns were removed, so row y refers
		// to the same pixel in both.
		for(int y=0;y<modelfile.Height();y++)
		{
			String imagename = workingfile.getValueString(y,colimname);
			String visit = workingfile.getValueString(y,colvisit);
			int coordx = workingfile.getValueInt(y, colx);
			int coordy = workingfile.getValueInt(y, coly);
			
			// The visit and image name are compared case-insensitively, and the finished image is
			// saved before a new one is started. Rows of one image must therefore be consecutive,
			// or a later group rewrites the same file.
			if(!oldimagename.equalsIgnoreCase(imagename)||!oldvisit.equalsIgnoreCase(visit))
			{
				if(image!=null)
				{
					File out = new File(output.getAbsolutePath()+"/"+oldvisit+"/");
					if(!out.exists()) out.mkdirs();
					
					// The last four characters of the source name are replaced, so "im01.jpg"
					// becomes "im01.png".
					ImageIO.Write(image, output.getAbsolutePath()+"/"+oldvisit+"/"+oldimagename.substring(0, oldimagename.length()-4)+".png",ImageIO.PNG);
				}
					
				BufferedImage imsrc = ImageIO.Read(originalimages+"/"+visit+"/"+imagename);
				// A blank gray image the size of the source; pixels with no row stay 0.
				image = new BufferedImage(imsrc.getWidth(),imsrc.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
			}
			// The first class probability is scaled to 0..255 with rounding, so 0.5 becomes 128.
			image.getRaster().setSample(coordx, coordy, 0, (int)(probabilities[y][0]*255+.5));
			
			oldvisit = visit;
			oldimagename = imagename;
		}
		
		// Save the last image, which is not followed by a change of image.
		if(image!=null)
		{
			File out = new File(output.getAbsolutePath()+"/"+oldvisit+"/");
			if(!out.exists()) out.mkdirs();
			
			ImageIO.Write(image, output.getAbsolutePath()+"/"+oldvisit+"/"+oldimagename.substring(0, oldimagename.length()-4)+".png",ImageIO.PNG);
		}
	}
	
	/**
	 * Row index where FindNextImage resumes; it persists on the instance between calls and starts
	 * at 0.
	 */
	private int currentposition=0;
	public void ProcessWithValidation(FichierTabule workingfile,List<String> deletecolumns, FichierTabule sysres,Classifier classifier,String originalimages,String outfolder)throws Exception
	{
		if(workingfile.Width()-deletecolumns.size()!=sysres.Width())
			throw new IllegalArgumentException("workingfile.Width() != sysres.Width().");
		
		File output = new File(outfolder+"/SRtoImage/");
		if(!output.exists()) output.mkdirs();
		
		Classification classification = new Classification();
		SystematicResearch sr = new SystematicResearch();
		
		BufferedImage image = null;
		String imagename = "";
		String visit="";

		int colx = workingfile.ColumnNumber("coordX");
		int coly = workingfile.ColumnNumber("coordY");
		int colvisit = workingfile.ColumnNumber("Visit");
		int colimname = workingfile.ColumnNumber("Image");
		
		workingfile.ClearSelection();
		workingfile.ClearExclusion();
		
		for(int x=0;x<deletecolumns.size();x++)
			workingfile.setExcludedColumn(deletecolumns.get(x), true);
		
		FichierTabule best = sr.BestResults(sysres, 100);
		best.Write(output.getAbsolutePath()+"/Best.txt",false);
		
		FichierTabule modelfile = FichierTabuleTools.DeleteExcludedColumns(workingfile);
		for(int x=0;x<best.Width()-1;x++)
			modelfile.setExcludedColumn(x,best.getValueInt(0, x)==0);
		
		modelfile = FichierTabuleTools.DeleteExcludedColumns(modelfile);
		modelfile.Write(output.getAbsolutePath()+"/ModelFile.txt",false);
		modelfile.setNominal(modelfile.Width()-1, true);
		
		FichierTabule result = FichierTabuleTools.AddColumns(workingfile, new int[]{FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.STRING});
		
		
		// Each pass handles one image: it selects that image's rows, trains on all other rows and
		// predicts.
		while(FindNextImage(workingfile,colvisit,colimname))
		{
			visit = currentvisit;
			imagename = currentimage;
			workingfile.ClearSelection();
			workingfile.ClearExclusion();
			workingfile.SelectWhere(colvisit, FichierTabule.Equal, visit);
			workingfile.SelectFromSelectionWhere(colimname, FichierTabule.Equal, imagename);
			
			// The selection is inverted so that trainingset receives every other image's rows,
			// then inverted back so that it again marks the held-out rows.
			modelfile.setSelected(workingfile.getSelected());
			modelfile.InverseSelection();
			
			FichierTabule trainingset = FichierTabuleTools.SaveSelectedRows(modelfile);
			trainingset.setNominal(trainingset.Width()-1, true);
			modelfile.InverseSelection();
			
			// The whole modelfile is predicted, but only the held-out rows are read below.
			classification.LearnAndPredict(trainingset, modelfile, classifier, null);
			double[][] probabilities = classification.Probabilities();
			String[] predictions = classification.Predictions();

			// The loop below stops at the first unselected row, so only a contiguous block of the
			// image's rows is written.
			int startpos=0;
			while(!modelfile.isSelected(startpos)) startpos++;
			
			File out = new File(output.getAbsolutePath()+"/"+visit+"/");
			if(!out.exists()) out.mkdirs();
			
			BufferedImage imsrc = ImageIO.Read(originalimages+"/"+visit+"/"+imagename);
			image = new BufferedImage(imsrc.getWidth(),imsrc.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
			
			for(int y=startpos;y<modelfile.Height()&&modelfile.isSelected(y);y++)
			{
				result.setValue(y,result.Width()-3,probabilities[y][0]);
				result.setValue(y,result.Width()-2,probabilities[y][1]);
				result.setValue(y,result.Width()-1,predictions[y]);
				
				int coordx = workingfile.getValueInt(y, colx);
				int coordy = workingfile.getValueInt(y, coly);
				// Here the second class probability is drawn, whereas Process draws the first.
				image.getRaster().setSample(coordx, coordy, 0, (int)(probabilities[y][1]*255+.5));
			}

			ImageIO.Write(image, output.getAbsolutePath()+"/"+visit+"/"+imagename.substring(0, imagename.length()-4)+".png",ImageIO.PNG);
		}
		
		// Written once, after every held-out image has filled its rows.
		result.Write(output.getAbsolutePath()+"/Result.txt",false);
	}
	
	/**
	 * Skips rows that still belong to the current image, records the next row's visit and name,
	 * and steps past that row. The loop is skipped at position 0, so the first call takes row 0.
	 * With rows A, A, B, the calls return A (position 1), then B (position 3), then false.
	 */
	private boolean FindNextImage(FichierTabule file, int colvisit, int colimage)
	{
		String image;
		String visit;
		while(0<currentposition&&currentposition<file.Height())
		{
			image = file.getValueString(currentposition, colimage);
			visit = file.getValueString(currentposition, colvisit);
			if(!image.equalsIgnoreCase(currentimage)||!visit.equalsIgnoreCase(currentvisit))
				break;
			
			currentposition++;
		}
		if(currentposition>=file.Height())
			return false;
		
		currentimage = file.getValueString(currentposition, colimage);
		currentvisit = file.getValueString(currentposition, colvisit);
		currentposition++;
		return true;
	}
}
