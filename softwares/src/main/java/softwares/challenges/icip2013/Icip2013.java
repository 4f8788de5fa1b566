/*
 * Runs the whole pipeline for one set of cell images. The images under path are masked and written
 * as grey images into ./Images/. A classifier with six classes, a random forest and two
 * characterizers is built from ./Features/, the images are classified, and the intermediate result
 * is rewritten as "name;class" lines. The steps must stay in this order, because classification
 * reads the preprocessed ./Images/ folder and the final pass reads the intermediate file.
 */
package softwares.challenges.icip2013;

import characterization.textures.lbp.MultiLBP;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM;

import dataMining.classifiers.AutoMultiClassifierSimple;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import softwares.challenges.icpr2012.Preprocessings;

import weka.classifiers.trees.RandomForest;

public class Icip2013
{
	// PARAMETERS.
	
	
	
	public Icip2013(String path, int nbCPU)
		throws Exception
	{	
		// Preprocessing of the images.
		Preprocessings.Process(path, "./Images/");
		
		// DEFINITION OF THE AutoMultiClassifier.
		AutoMultiClassifierSimple amcs = new AutoMultiClassifierSimple();
        
        // 1°/ ADDITIONS OF THE CLASSES
        amcs.AddClass("Centromere");
        amcs.AddClass("Golgi");
        amcs.AddClass("Homogeneous");
        amcs.AddClass("Nucleolar");
        amcs.AddClass("NuMem");
        amcs.AddClass("Speckled");
        
        // 2°/ ADDITION OF THE NECESSARY CLASSIFIERS
        amcs.AddClassifier(new RandomForest());
        
		// 3°/ ADDITION OF PRE-DEFINED CHARACTERIZERS
        MultiLBP mlbp = new MultiLBP();
        mlbp.Parameters(Integer.valueOf(1), Integer.valueOf(5), Integer.valueOf(2), Integer.valueOf(0), Integer.valueOf(MultiLBP.UNIFORM), new double[] { 1.00, 0.90, 0.80} );
		// Each characterizer is registered together with its own .txt name.
		amcs.AddCharacterizer(mlbp, "MultiLBP.txt");
		
		MultiFuzzySZM mfszm = new MultiFuzzySZM();
		mfszm.Parameters(1, 3, 1, characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, 0, true, new double[] { 1.00, 0.90, 0.80} );
		amcs.AddCharacterizer(mfszm, "MultiFuzzySZM.txt");
		
		
		// 4°/ REMOVING OF USELESS COLUMNS IN THE FEATURES FILES.
		List<String> coltodelete = new ArrayList<String>(3);
		// The image name column is dropped from the feature files before the models are built.
		coltodelete.add("Image");
		
		// 5°/ BUILDING OF THE MODELS.
		amcs.BuildModels("./Features/", coltodelete);
		
        // CLASSIFICATION OF THE TEST IMAGES.
		amcs.Classify("./Images/", ".png", "Result_Intermediate.txt", nbCPU);
		// This is called only after Classify, so the characterizer stays usable for the whole
		// classification.
		mlbp.Kill();
		
        // CREATION OF THE FINAL FILE. 
        FichierTabule file = new FichierTabule("Result_Intermediate.txt", true);
        DataOutputStream output = new DataOutputStream( new FileOutputStream("ResultFinal_Jane_DOE.txt"));
        String cellname, cellclass;
        for(int y=0 ; y<file.Height() ; y++)
        {
        	// The last two columns of each intermediate row are taken as the cell name and the
        	// class. A row ending in "12.png Golgi" becomes "12.png;Golgi", which is written to
        	// the file and echoed on the console.
        	cellname = file.getValueString(y, file.Width()-2);
        	cellclass = file.getValueString(y, file.Width()-1);
        	output.write((cellname+";"+cellclass+"\n").getBytes("ASCII"));
        	System.out.println(cellname+";"+cellclass);
        }
        output.close();
	}
}
