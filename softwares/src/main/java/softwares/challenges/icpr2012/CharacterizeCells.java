/*
 * Turns cell images into labelled feature tables with the RLMfeatures characterizer and the
 * reducer set up in the instance initializer. Process2 looks each file name up in Information.txt,
 * while Process uses the leading three-digit number as a row index into gt.csv. Transformations
 * reads such tables back and, driven by a matcher table, writes a _Training file and a _Test file
 * for each one, building the image names with the padding helpers.
 */
package softwares.challenges.icpr2012;

import characterization.textures.statisticalmatrices.rlm.RLMfeatures;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;

import mathematics.functions.LinearFunctions;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;
import processing.reducer.LinearGLR;

public class CharacterizeCells
{
	// PARAMETERS.
	
	
	
	int coucou;
	private RLMfeatures characterizer = new RLMfeatures();
	private ColorReducer reducer = null;
	
	{
		
		// This LinearGLR is replaced two lines below, so every instance computes with the
		// FuzzyGLR. The same N is passed to the reducer and to its linear function.
		reducer = new LinearGLR();
		
		int N = 3;
		reducer = new FuzzyGLR(N, 8, LinearFunctions.DecreasingLinearFrom_01_N0(N));
	}
	
	
	
	public void Process2(String inputfolder, String outputfile, int nbCPU)
		throws Exception
	{	
		File[] images = (new File(inputfolder)).listFiles();
		// Labels come from matching the full file name in column 0 of Information.txt.
		FichierTabule file = new FichierTabule(inputfolder+"/Information.txt", true);
		int nbErrors = 0;
		double[] Features = null;
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(outputfile));
		
		// We read the names of the features.
		String[] FeaturesNames = characterizer.FeaturesNames();
		
		// Printing features names.
        for(int i=0 ; i<FeaturesNames.length ; i++)
        	Out.write(String.valueOf("\""+FeaturesNames[i]+"\" ").getBytes("ASCII"));
        Out.write(String.valueOf("\"Images\" \"Class\"\n").getBytes("ASCII"));
		
		// We process the images.
		for(int i=0 ; i<images.length ; i++)
			if (images[i].getName().contains(".png"))
			{
				try
				{
					BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
					String name = images[i].getName();
					
					characterizer.Compute(image, null, 256, reducer, 0, nbCPU);
					Features = characterizer.Features();
					
					file.SelectWhere(0, FichierTabule.Equal, name);
					// FirstSelected is -1 when no row matches, and nbSelected catches duplicates.
					// A name must therefore appear exactly once, or the image is counted as an
					// error and skipped.
					if ((file.FirstSelected()==-1) || (file.nbSelected()!=1))
						throw new Exception("Souci: "+name);
					String line = "";
					for(int c=0 ; c<Features.length ; c++)
						line += String.valueOf(Features[c]+" ");
					line += "\""+name+"\" \""+file.getValueString(file.FirstSelected(), 1)+"\"\n";
					Out.write(line.getBytes("ASCII"));
				}
				catch(Exception E)
				{
					// Standard output is flushed before the trace and the path go to standard
					// error, so they are not interleaved with earlier console output.
					System.out.flush();
					E.printStackTrace();
					System.err.println(images[i].getAbsolutePath());
					System.err.flush();
					nbErrors++;
				}
	    	}
	}
	
	
	
	public void Process(String inputfolder, String outputfile, int nbCPU)
		throws Exception
	{	
		File[] images = (new File(inputfolder)).listFiles();
		FichierTabule file = new FichierTabule(inputfolder+"/gt.csv", true);
		int nbErrors = 0;
		double[] Features = null;
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(outputfile));
		
		// We read the names of the features.
		String[] FeaturesNames = characterizer.FeaturesNames();
		
		// Printing features names.
        for(int i=0 ; i<FeaturesNames.length ; i++)
        	Out.write(String.valueOf("\""+FeaturesNames[i]+"\" ").getBytes("ASCII"));
        Out.write(String.valueOf("\"Images\" \"Class\"\n").getBytes("ASCII"));
		
        int num;
        
		// We process the images.
		for(int i=0 ; i<images.length ; i++)
			if (images[i].getName().contains(".png"))
			{
				try
				{
					BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
					String name = images[i].getName();
					// The first three characters give the image number. For example, "007_012.png"
					// yields 7, and row 6 of gt.csv must then hold 7 in column 0.
					num = Integer.valueOf(name.substring(0, 3));
					
					characterizer.Compute(image, null, 256, reducer, 0, nbCPU);
					Features = characterizer.Features();
					
					if (file.getValueInt(num-1, 0)!=num)
						throw new Exception("Souci: "+name+" "+num);
					String line = "";
					for(int c=0 ; c<Features.length ; c++)
						line += String.valueOf(Features[c]+" ");
					line += "\""+name+"\" \""+file.getValueString(num-1, 1)+"\"\n";
					Out.write(line.getBytes("ASCII"));
				}
				catch(Exception E)
				{
					E.printStackTrace();
					nbErrors++;
				}
	    	}
	}
	
	
	
	/**
	 * Keeps only regular files whose names do not start with a dot, so subfolders and hidden files
	 * are never read as feature tables.
	 */
	FileFilter regularFileFilter = new FileFilter()
    {
        @Override
        public boolean accept(File pathname) { return (pathname.isFile() && (pathname.getName().charAt(0)!='.')); }
    };
	
	
	
	public void Transformations(String featuresdir, String filematcher, String outputdir)
		throws Exception
	{	
		FichierTabule file = new FichierTabule(filematcher, true);
		// These are the column positions in the matcher table.
		int Set=1, Image=2, Original_cell_ID=4;
		
		File[] features = (new File(featuresdir)).listFiles(regularFileFilter);
		
		for(int f=0 ; f<features.length ; f++)
		{
			FichierTabule feat = new FichierTabule(features[f].getAbsolutePath(), true);
			FichierTabule train = new FichierTabule(feat.Height(), feat.ColumnType(), "train");
			train.setColumnsNames(feat.getColumnsNames());
			FichierTabule test = new FichierTabule(feat.Height(), feat.ColumnType(), "test");
			test.setColumnsNames(feat.getColumnsNames());
			int colim = feat.ColumnNumber("Images"), pos;
			String imname;
			int nbtrain=0, nbtest=0;
			for(int im=0 ; im<file.Height() ; im++)
			{
				// Rebuilds the cell image name from the matcher row: image 3 and cell 45 give
				// "03_045.png". The name must match exactly one row of the Images column, or an
				// Error stops the whole run.
				imname = Number2(file.getValueInt(im, Image))+"_"+Number(file.getValueInt(im, Original_cell_ID))+".png";
				feat.SelectWhere(colim, FichierTabule.Equal, imname);
				if (feat.nbSelected()!=1)
					throw new Error("Souci.");
				pos = feat.FirstSelected();
				// Set alone decides the destination table, and any value other than training or
				// test stops the run with an Error.
				switch(file.getValueString(im, Set))
				{
				case "training":
					FichierTabuleTools.CopyInstance(feat, pos, train, nbtrain++);
					break;
				case "test":
					FichierTabuleTools.CopyInstance(feat, pos, test, nbtest++);
					break;
				default:
					throw new Error("Default: unknown Set value.");
				}
			}
			
			// Rows whose Class is null are excluded, and a copy without them is the table that
			// gets written.
			train.SelectNull("Class");
			train.ExcludeSelected();
			FichierTabule training = FichierTabuleTools.DeleteExcluded(train);
			
			test.SelectNull("Class");
			test.ExcludeSelected();
			FichierTabule testing = FichierTabuleTools.DeleteExcluded(test);
			
			// Glszm.txt becomes Glszm_Training.txt and Glszm_Test.txt in outputdir.
			training.Write(outputdir+"/"+features[f].getName().replace(".txt", "_Training.txt"), false);
			testing.Write(outputdir+"/"+features[f].getName().replace(".txt", "_Test.txt"), false);
			
			training.Kill();
			testing.Kill();
			feat.Kill();
			train.Kill();
			test.Kill();
			testing = null; test = null;
			training = null; train = null;
			feat = null;
		}
	}
	
	
	
	/**
	 * Pads to three digits: 7 gives "007", 45 gives "045", and 123 stays "123".
	 */
	private String Number(int num)
	{
		if (99<num) return ""+num;
		if (9<num) return "0"+num;
		return "00"+num;
	}
	
	
	/**
	 * Pads to two digits: 3 gives "03", and 12 stays "12".
	 */
	private String Number2(int num)
	{
		if (9<num) return ""+num;
		return "0"+num;
	}
}
