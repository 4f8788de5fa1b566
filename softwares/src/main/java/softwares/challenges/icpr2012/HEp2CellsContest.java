package softwares.challenges.icpr2012;

import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import dataMining.classifiers.AutoMultiClassifier;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import morphology.granulometry.PatternSpectrum;

import processing.reducer.LinearGLR;

import weka.classifiers.functions.Logistic;
import weka.classifiers.functions.MultilayerPerceptron;
import weka.classifiers.trees.RandomForest;

/**
 * The constructor runs the whole contest pipeline on the images under path and writes the final
 * result file.
 */
public class HEp2CellsContest
{
	// PARAMETERS.
	
	
	
	private Preprocessings preprocess = new Preprocessings();
	
	
	
	// ************************************************************
	// TO DO: 
	// Penser a mettre les directories de fin des chemins
	// avec ou sans le "/" final ?
	// ************************************************************
	
	public 	HEp2CellsContest(String path)
		throws Exception
	{	
		// The same CPU count is used for the characterizer and for the classification.
		int nbCPU = 2;
		
		// Preprocessing of the images.
		preprocess.Process(path, "./Images/");
		
		// =============================================================
		// CHOICE OF THE CHARACTERIZERS AND OF THE CLASSIFIERS.
		// Characterizer outputs are called "features".
		// =============================================================
		
		// AutoMultiClassifier.
		AutoMultiClassifier amc = new AutoMultiClassifier();
        
        // 1°/ ADDITIONS OF THE CLASSES
        amc.AddClass("centromere", "centromere");
        amc.AddClass("coarse_speckled", "coarse_speckled");
        amc.AddClass("cytoplasmatic", "cytoplasmatic");
        amc.AddClass("fine_speckled", "fine_speckled");
        amc.AddClass("homogeneous", "homogeneous");
        amc.AddClass("nucleolar", "nucleolar");
        
        // 2°/ ADDITION OF THE NECESSARY CLASSIFIERS
        amc.AddClassifier(new Logistic(), "LR");// Colnames : "LR"
        amc.AddClassifier(new RandomForest(), "RF");// Colnames : "RF"
        amc.AddClassifier(new MultilayerPerceptron(), "NN");// Colnames : "NN"
        
		// 3°/ ADDITION OF PRE-DEFINED CHARACTERIZERS
		SZMfeatures glszm = new SZMfeatures();// Colnames : "Glszm"
		glszm.Parameters(32, 5, new LinearGLR(), 0, true);
		amc.AddCharacterizer(glszm, "Glszm");
		
		
		PatternSpectrum ps = new PatternSpectrum();// Colnames : "PS"
		ps.Parameters(1, 13, 2, 0, -2);
		amc.AddCharacterizer(ps, "PS");
		
		
		amc.BuildModels("./Characteristics/", "Best", "SysRes", true);
		
        // CLASSIFICATION OF THE TEST IMAGES.
		amc.Classify("./Images/", ".png", "Result_Intermediate.txt", nbCPU);
        
        // The last two columns of the intermediate file must be the cell name and its class.
        FichierTabule file = new FichierTabule("Result_Intermediate.txt", true);
        DataOutputStream output = new DataOutputStream( new FileOutputStream("ResultFinal_Jane_DOE.txt"));
        String cellname, cellclass;
        for(int y=0 ; y<file.Height() ; y++)
        {
        	cellname = file.getValueString(y, file.Width()-2);
        	cellclass = file.getValueString(y, file.Width()-1);
        	// Unlike the later challenge, each cell name is prefixed with the input path.
        	output.write((path+"/"+cellname+";"+cellclass+"\n").getBytes("ASCII"));
        	System.out.println(path+"/"+cellname+";"+cellclass);
        }
        output.close();
	}
}
