/*
 * Trains two tiers of classifiers and applies them to every cell of the chosen slides, building
 * one table that holds per-cell probabilities and a final phase label. AddModel trains
 * characteristic models from a folder's OCC data and its selected feature columns. AddTarget
 * trains phase models whose inputs are those characteristic probabilities, so every AddModel call
 * must come before any AddTarget, and both must come before Compute. Compute sizes the shared
 * target table from the first characteristic model's files, fills one probability column per
 * characteristic model, feeds those columns to each phase model, and then labels each row.
 * CorrelationAnnotationsResults separately pairs annotated cells with rows of a result table.
 */
package softwares.cmm.ramis;

import dataMining.classifiers.Classification;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.core.Instances;

public class ClassifyAllCells 
{
	/**
	 * A trained classifier together with the column mask and naming data used to find and prepare
	 * its input files.
	 */
	private class Model
	{
		public Classifier classifier = null;	
		/**
		 * Per-column exclusion flags, where true drops the column.
		 */
		public boolean[] configuration = null;
		public String name = null;
		/**
		 * Fragment that a data file's name must contain to be fed to this model.
		 */
		public String corename = null;
		/**
		 * Start of the solution file name up to and including its first underscore.
		 */
		public String prefix = null;
		public String path = null;
		/**
		 * The configuration array is cloned, so later changes to the caller's array do not alter
		 * this model's mask.
		 */
		public Model(Classifier classifier, boolean[] configuration, String name, String path, String prefix, String corename){
			this.classifier = classifier;
			this.configuration = configuration.clone();
			this.name = name.substring(0);
			this.path = path.substring(0);
			this.prefix = prefix.substring(0);
			this.corename  = corename.substring(0);
		}
	}

	/**
	 * Kept in insertion order, so the k-th characteristic model writes target column k.
	 */
	private List<Model> modelschar;
	/**
	 * The k-th phase model writes target column modelschar.size()+k.
	 */
	private List<Model> modelsphase;
	/**
	 * Shared helper; Probabilities() is read right after each LearnAndPredict call, so the two
	 * calls must stay paired.
	 */
	private Classification classinst;
	
	public ClassifyAllCells()
	{
		modelschar = new Vector<Model>(13);
		modelsphase = new Vector<Model>(13);
		classinst = new Classification();
	}
	
	/**
	 * Listlames entries are matched as substrings of file names. At least one characteristic model
	 * must exist, because CreateTargetFile reads modelschar.get(0).
	 */
	public void Compute(List<String> Listlames) throws Exception
	{		
		Iterator<Model> iterchars = modelschar.iterator();
		Iterator<Model> iterphases = modelsphase.iterator();
		String path = null;
		File file = null;
		File[] listfiles = null;
		Model model = null;
		double[][] proba = null;
		FichierTabule filetarget = CreateTargetFile(Listlames);
		Classifier classifier = null;
		// Next probability column to fill; it advances once per model across both loops, so phase
		// columns follow characteristic columns.
		int column=0;				
		while(iterchars.hasNext())
		{
			model = iterchars.next();
			classifier = model.classifier;
			boolean[] configuration = model.configuration;
			path = model.path;
			
			// Cuts the path just after the first occurrence of the prefix; e.g. path "/r/AB_set/"
			// with prefix "AB_" looks up "AB" at index 3 and keeps 3+3 characters, giving
			// "/r/AB_".
			file = new File(path.substring(0, path.indexOf(model.prefix.substring(0, model.prefix.length()-1)) + model.prefix.length()));
			listfiles = file.listFiles();
			
			System.out.println("Processing characteristic: " + model.name);
			
			for(int i = 0; i < listfiles.length;  i++)
			{
				// Index of the first listed slide whose identifier appears in the file name, or -1
				// if none does.
				int numlame = isInsideLames(listfiles[i].getName(), Listlames);
				if(listfiles[i].isFile() && numlame >= 0 && isInsideModelsChar(listfiles[i].getName()) && listfiles[i].getName().contains(model.corename))
				{
					FichierTabule filechars = new FichierTabule(listfiles[i].getAbsolutePath(), true); 
					// The slide's rows start at the first target row whose Lame matches
					// case-insensitively; e.g. the entry "L7" becomes "AIM_007".
					int begining = FindBegining("AIM_00" + Listlames.get(numlame).substring(1), filetarget);
					if(begining < 0)
						throw new  IllegalArgumentException("Begining not found!");

					int x = 0;
					for(; x < configuration.length; x++)
						filechars.setExcludedColumn(x, configuration[x]);
					// Skips column configuration.length so it is not excluded here; it remains
					// after the kept features and becomes the nominal class column.
					x++;
					for(; x < filechars.Width(); x++)
						filechars.setExcludedColumn(x, true);
					FichierTabule filecells = FichierTabuleTools.DeleteExcludedColumns(filechars);
					filecells.setNominal(filecells.Width()-1, true);
					
					try{
						// A failed prediction is only logged; no probabilities are written for
						// this file.
						classinst.LearnAndPredict(filecells, filecells, classifier, null);
					}catch(Exception e){
						e.printStackTrace();
						continue;
					}
					proba = classinst.Probabilities();					
					
					// Writes the first-class probability for row j at begining+j. This relies on
					// the file's rows sitting contiguously in the target, in the same order, as
					// CreateTargetFile copies them.
					for(int j=0; j < proba.length; j++){
						filetarget.setValue(begining + j, column, proba[j][0]);
					}

					filechars = null; 
					filecells = null;
					proba = null;
				}
			} 
			// Advanced even when no file matched, so the column index stays equal to the model
			// index.
			column++;
			classifier = null;
			file = null;
			listfiles = null;
			model = null;
			path = null;
		}

		System.out.println();

		while(iterphases.hasNext())
		{
			model = iterphases.next();
			classifier = model.classifier;
			boolean[] configuration = model.configuration;
			path = model.path;
			file = new File(path);
			listfiles = file.listFiles();
			
			System.out.println("Processing phase: " + model.name);
						
			// The exclusion flags on the shared target are fully reset on each pass. AddTarget
			// makes the configuration length equal modelschar.size(), so only characteristic
			// probability columns can be kept.
			int x = 0;
			for(; x < configuration.length; x++)
				filetarget.setExcludedColumn(x, configuration[x]);
			for(; x < filetarget.Width(); x++)
				filetarget.setExcludedColumn(x, true);
			// Lame is the only column kept after the probabilities, so it becomes the last column
			// and serves as the class.
			filetarget.setExcludedColumn("Lame", false);
			
			FichierTabule fileprobas = FichierTabuleTools.DeleteExcludedColumns(filetarget);
			fileprobas.setNominal(fileprobas.Width()-1, true);
			
			try{
				classinst.LearnAndPredict(fileprobas, fileprobas, classifier, null);
			}catch(Exception e){
				e.printStackTrace();
				// Unlike a failure in the characteristic loop, a failure here ends the program.
				System.exit(0);
			}
			proba = classinst.Probabilities();			

			// Phase predictions cover the whole table, so row j maps directly to target row j.
			for(int j=0; j < proba.length; j++){
				filetarget.setValue(j, column, proba[j][0]);
			}
			column++;

			classifier = null;
			configuration = null;
			file = null;
			fileprobas = null;
			listfiles = null;
			model = null;
			path = null;
		}
		
		// Assign each cell the most probable phase, or "Uncertain".
		int begining = modelschar.size();
		double best = 0;
		int x;
		int i = -1;
		int height = filetarget.Height();
		for(int y=0; y<height; y++)
		{
			 i = -1;
			 best = 0;
			// A strict comparison keeps the earlier phase on ties. i stays -1 only when no
			// probability exceeds 0, and then best is 0 and fails the 0.5 test.
			for( x = begining; x< begining + modelsphase.size(); x++)
				if( filetarget.getValueDouble(y, x) > best) 
				{
					best = filetarget.getValueDouble(y, x);
					i = x-begining;
				}
			// After the scan, x equals the Phase column index. For example, probabilities 0.3, 0.7
			// and 0.6 give i=1 and best=0.7, so the second phase model's name is written.
			if(best > 0.5)
				filetarget.setValue(y, x, modelsphase.get(i).name);
			else
				filetarget.setValue(y, x, "Uncertain");
		}
		
		filetarget.Write("Result_ClassifyAllCells.txt", false);
	}


	/**
	 * path must be a directory. The stored model path is its parent, taken through Path.
	 */
	public void AddModel(String path, Classifier classifier, String Name) throws Exception
	{
		File f = new File(path);
		File[] listfiles = f.listFiles();
		FichierTabule occ = null;
		FichierTabule results = null;
		FichierTabule sysres = null;
		FichierTabule workingfile = null;
		Instances instances = null;
		String name = null;
		int line = -1;
		boolean[] configuration = null;

		for(int i = 0; i < listfiles.length; i++)
		{
			// Takes the first matching file; setting i to the array length ends the loop.
			if(listfiles[i].getName().contains("_OCC.txt"))
			{
				occ = new FichierTabule(listfiles[i].getAbsolutePath(), true);
				i = listfiles.length;
			}
		}
		if(occ == null)
			throw new IllegalArgumentException("File *_OCC.txt not founded.");
		
		for(int i = 0; i < listfiles.length; i++)
		{
			if(listfiles[i].getName().contains("Results.txt"))
			{
				// Results.txt is read without a header; cell (0,1) names the solution file and
				// cell (0,2) gives the row to use in it.
				results = new FichierTabule(listfiles[i].getAbsolutePath(), false);
				name = results.getValueString(0, 1);
				line = results.getValueInt(0, 2);
				i = listfiles.length;
			}
		}
		if(results == null)
			throw new IllegalArgumentException("File Results.txt not founded.");
		
		for(int i = 0; i < listfiles.length; i++)
		{
			// The solution file is the first whose name contains that text.
			if(listfiles[i].getName().contains(name))
			{
				sysres = new FichierTabule(listfiles[i].getAbsolutePath(), true);
				i = listfiles.length;
			}
		}
		if(sysres == null)
			throw new IllegalArgumentException("File containing best solution not founded.");

		
		// The last column of the solution file, the validation score, is not a feature.
		configuration = new boolean[sysres.Width()-1];
		
		int i = 0;
		for(; i < configuration.length; i++)
		{
			// A value of 1 keeps the feature and anything else excludes it; e.g. a row 1,0,1 keeps
			// columns 0 and 2.
			configuration[i] = (sysres.getValueInt(line, i) != 1)? true: false;
			occ.setExcludedColumn(i, configuration[i]);
		}
		for(; i < occ.Width(); i++)
			occ.setExcludedColumn(i, true);
		
		// The second column from the end of the OCC file (AutomaticModelRamis layout) is kept as the class column.
		occ.setExcludedColumn(occ.Width()-2, false);
		
		workingfile = FichierTabuleTools.DeleteExcludedColumns(occ);
		// The features precede the class column, so after deletion the class is the last column
		// and is marked nominal.
		workingfile.setNominal(workingfile.Width()-1, true);
		
		instances = FichierTabuleConverter.FichierTabuleToWekaInstances(workingfile, "Learning Set");
		instances.setClassIndex(workingfile.Width() - 1);
		
		classifier.buildClassifier(instances);
		
		// For the name "AB_All_Area_Sol.txt", the corename starts at index 2+4 and drops the last
		// 7 characters, giving "_Area_", while Prefix gives "AB_".
		this.modelschar.add(new Model(classifier, configuration, Name, this.Path(path), this.Prefix(name),name.substring(name.indexOf("_All_")+4,name.length()-7)));
		
		configuration = null;
		f = null;
		listfiles = null;
		name = null;
		occ = null;
		results = null;
		sysres = null;
		workingfile = null;
		instances = null;
	}
	
	
	/**
	 * Works like AddModel, but its inputs are the characteristic probabilities and it uses a
	 * different class column.
	 */
	public void AddTarget(String path, Classifier classifier, String Name) throws Exception
	{
		File f = new File(path);
		File[] listfiles = f.listFiles();
		FichierTabule occ = null;
		FichierTabule results = null;
		FichierTabule sysres = null;
		FichierTabule workingfile = null;
		Instances instances = null;
		String name = null;
		int line = -1;
		boolean[] configuration = null;

		for(int i = 0; i < listfiles.length; i++)
		{
			if(listfiles[i].getName().contains("_OCC.txt"))
			{
				occ = new FichierTabule(listfiles[i].getAbsolutePath(), true);
				i = listfiles.length;
			}
		}
		if(occ == null)
			throw new IllegalArgumentException("File *_OCC.txt not founded.");
		
		for(int i = 0; i < listfiles.length; i++)
		{
			if(listfiles[i].getName().contains("Results.txt"))
			{
				results = new FichierTabule(listfiles[i].getAbsolutePath(), false);
				name = results.getValueString(0, 1);
				line = results.getValueInt(0, 2);
				i = listfiles.length;
			}
		}
		if(results == null)
			throw new IllegalArgumentException("File Results.txt not founded.");
		
		for(int i = 0; i < listfiles.length; i++)
		{
			if(listfiles[i].getName().contains(name))
			{
				sysres = new FichierTabule(listfiles[i].getAbsolutePath(), true);
				i = listfiles.length;
			}
		}
		if(sysres == null)
			throw new IllegalArgumentException("File containing best solution not founded.");
		
		// Each feature must correspond to one characteristic model, because Compute feeds these
		// models the characteristic probability columns of the target.
		if(sysres.Width()-1 != this.modelschar.size())
			throw new IllegalArgumentException("Number of characteristics different from model configuration.");
		
		configuration = new boolean[sysres.Width()-1];
		
		int i = 0;
		for(; i < configuration.length; i++)
		{
			configuration[i] = (sysres.getValueInt(line, i) != 1)? true: false;
			occ.setExcludedColumn(i, configuration[i]);
		}
		for(; i < occ.Width(); i++)
			occ.setExcludedColumn(i, true);
		
		// The fifth column from the end of the OCC file (CellPhaseClassifier layout) is the class column.
		occ.setExcludedColumn(occ.Width()-5, false);
		
		workingfile = FichierTabuleTools.DeleteExcludedColumns(occ);
		workingfile.setNominal(workingfile.Width()-1, true);
		
		instances = FichierTabuleConverter.FichierTabuleToWekaInstances(workingfile, "Learning Set");
		instances.setClassIndex(workingfile.Width() - 1);
		
		classifier.buildClassifier(instances);
		
		// The path comes from the solution file name. Prefix and corename are empty because the
		// phase loop in Compute does not filter files by them.
		this.modelsphase.add(new Model(classifier, configuration, Name, this.Path(name), "", ""));
		
		configuration = null;
		f = null;
		listfiles = null;
		name = null;
		occ = null;
		results = null;
		sysres = null;
		workingfile = null;
		instances = null;
	}
	
	/**
	 * The first match wins, so list order matters when identifiers overlap; e.g. "L1" also matches
	 * a file named for "L12".
	 */
	private int isInsideLames(String name, List<String> lames)
	{
		for(int i=0; i < lames.size(); i++)
			if(name.contains(lames.get(i)))
				return i;
		return -1;
	}
	
	private boolean isInsideModelsChar(String name)
	{
		for(int i = 0; i< modelschar.size(); i++)
			if(name.contains(modelschar.get(i).corename))
				return true;
		return false;
	}
	
	/**
	 * "AB_All_X" gives "AB_". A name without '_' gives the empty string, since indexOf returns -1.
	 */
	private String Prefix(String name)
	{
		return name.substring(0, name.indexOf('_') + 1);
	}
	
	/**
	 * The scan starts one character before the end, so a trailing '/' is skipped; both "/a/b/" and
	 * "/a/b.txt" give "/a/".
	 */
	private String Path(String path)
	{
		int i = path.length() - 2; 
		while(i >= 0 && path.charAt(i) != '/'){i--;}
		return path.substring(0, i + 1);
	}
	
	/**
	 * Builds the empty result table, with one row per cell of the selected slides, from the first
	 * characteristic model's files.
	 */
	private FichierTabule CreateTargetFile(List<String> Listlames) throws Exception
	{
		System.out.println("Creating result file... ");
		
		int count = modelschar.size() + modelsphase.size();
		int[] types = new int[count+5];
		
		Arrays.fill(types, FichierTabule.DOUBLE);
		// Layout: one DOUBLE column per model, then Phase, Lame, Center and Field as strings, and
		// Number as an integer.
		types[count] = FichierTabule.STRING;
		types[count+1] = FichierTabule.STRING;
		types[count+2] = FichierTabule.STRING;
		types[count+3] = FichierTabule.STRING;
		types[count+4] = FichierTabule.INTEGER;
		
		
		File file = new File(this.modelschar.get(0).path);
		File[] listfiles = file.listFiles();
		FichierTabule filechars = null; 
		List<FichierTabule> list = new Vector<FichierTabule>(13);
		FichierTabule target = null;
		
		count = 0;
		// Uses the same file filter as Compute with the first model's corename; the row count is
		// the sum of the matching files' heights.
		for(int i = 0; i < listfiles.length;  i++)
			if(listfiles[i].isFile() && isInsideLames(listfiles[i].getName(), Listlames) >= 0 && isInsideModelsChar(listfiles[i].getName()) && listfiles[i].getName().contains(this.modelschar.get(0).corename))
			{
				filechars = new FichierTabule(listfiles[i].getAbsolutePath(), true);
				list.add(filechars);
				count += filechars.Height();				
				filechars = null;
			}
		
		target = new FichierTabule(count, types, "Target");
		int i = 0;
		for(; i < this.modelschar.size(); i++)
			target.setColumnName(i, this.modelschar.get(i).name);
		count = i;
		for(i = 0; i < this.modelsphase.size(); i++)
			target.setColumnName(count + i, this.modelsphase.get(i).name);
		count += i; 
		target.setColumnName(count, "Phase");
		target.setColumnName(count + 1, "Lame");
		target.setColumnName(count + 2, "Center");
		target.setColumnName(count + 3, "Field");
		target.setColumnName(count + 4, "Number");
		count = 0;
		int y;
		// Only the identifying columns are copied: Lame, Center and Field from the 5th, 4th and
		// 3rd columns from the end, and Number from the last. Phase and the probabilities are left
		// for Compute.
		for(i = 0; i < list.size(); i++)
		{
			filechars = list.get(i);
			for(y = 0; y < filechars.Height(); y++)
			{
				target.setValue(count+y ,target.Width()-4, filechars.getValueString(y, filechars.Width() - 5));
				target.setValue(count+y ,target.Width()-3, filechars.getValueString(y, filechars.Width() - 4));
				target.setValue(count+y ,target.Width()-2, filechars.getValueString(y, filechars.Width() - 3));
				target.setValue(count+y ,target.Width()-1, filechars.getValueInt(y, filechars.Width() - 1));
			}
			count += y;
			filechars = null; 
		}
		file = null;
		listfiles = null;
		System.out.println("successfully.");
		return target;
	}
	
	/**
	 * Returns the first row whose Lame column equals the given name, ignoring case, or -1 if none
	 * does.
	 */
	private int FindBegining(String lame, FichierTabule file)
	{
		int height = file.Height();
		int pos = file.Width()-4;
		for(int y = 0; y < height; y++)
			if(file.getValueString(y, pos).equalsIgnoreCase(lame))
				return y;
		return -1;
	}
	
	
	/**
	 * Returns one row per annotation with its annotated phase and, when a matching result is
	 * found, the predicted phase and cell number. Otherwise those two columns stay unset.
	 */
	public FichierTabule CorrelationAnnotationsResults(String annotations, String results) throws Exception
	{
		FichierTabule Annotations = new FichierTabule(annotations, true);
		FichierTabule Results = new FichierTabule(results, true);
		int height = Annotations.Height();
		int Height = Results.Height();
		int ColLameA, ColCenterA, ColFieldA, ColVig1, ColVig2, ColPhaseA;
		int ColLameR, ColCenterR, ColFieldR, ColNumberR, ColPhaseR;
		
		ColLameA = Annotations.ColumnNumber("Lame");
		ColCenterA = Annotations.ColumnNumber("Center");
		ColFieldA = Annotations.ColumnNumber("Field");
		ColVig1 = Annotations.ColumnNumber("Vignette1");
		ColVig2 = Annotations.ColumnNumber("Vignette2");
		ColPhaseA = Annotations.ColumnNumber("Phase");
		ColLameR = Results.ColumnNumber("Lame"); 
		ColCenterR = Results.ColumnNumber("Center");
		ColFieldR = Results.ColumnNumber("Field"); 
		ColNumberR = Results.ColumnNumber("Number");
		ColPhaseR = Results.ColumnNumber("Phase");
		
		
		FichierTabule result = new FichierTabule(Annotations.Height(), new int[]{FichierTabule.STRING,FichierTabule.STRING,FichierTabule.STRING,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.INTEGER}, "Result_Correlation_AnnotationsResults.txt");
		result.setColumnsNames(new String[]{"PhaseA", "PhaseR", "Lame", "Center", "Field", "Number"});
		
		for(int y = 0; y < height; y++)
		{
			result.setValue(y, 0, Annotations.getValueString(y, ColPhaseA));
			result.setValue(y, 2, Annotations.getValueString(y, ColLameA));
			// The annotated Center is stored as text and parsed as an integer.
			result.setValue(y, 3, Integer.valueOf(Annotations.getValueString(y, ColCenterA)).intValue());
			  
			result.setValue(y, 4, Annotations.getValueInt(y, ColFieldA));
			
			for(int x = 0; x < Height; x++)
			{
				// A result matches when Lame is equal and Center and Field are equal after their
				// first 7 and 6 characters ("Center_12" gives 12, "Field_3" gives 3). The number
				// must also equal Vignette1 while Vignette2 is 0, or equal Vignette2; && binds
				// tighter than ||.
				if(Results.getValueString(x, ColLameR).equalsIgnoreCase(Annotations.getValueString(y, ColLameA)) &&
				   Integer.valueOf(Results.getValueString(x, ColCenterR).substring(7)).intValue() == Integer.valueOf(Annotations.getValueString(y, ColCenterA)).intValue() &&
				   Integer.valueOf(Results.getValueString(x, ColFieldR).substring(6)).intValue() == Annotations.getValueInt(y, ColFieldA) &&
				   ( Results.getValueInt(x, ColNumberR) == Annotations.getValueInt(y, ColVig1) && Annotations.getValueInt(y, ColVig2) == 0 ||
				     Results.getValueInt(x, ColNumberR) == Annotations.getValueInt(y, ColVig2)))
				{
					result.setValue(y, 5, Results.getValueInt(x, ColNumberR));
					result.setValue(y, 1, Results.getValueString(x, ColPhaseR));
					// Stops at the first matching result.
					x = Height;
				}
			}
		}
		
		return result;
	}
}
