/*
 * Builds a per-cell table from several characteristic folders, attaches manually annotated phases,
 * rebalances the chosen classes and runs a systematic classifier search, then ranks and replays
 * the best searches. Classify reads each folder's BestResults_00.txt, keyed by Lame, Center, Field
 * and Vignette, into one column per characteristic. It then fills the target from the annotation
 * table, writes the intermediate tables and hands the final table to SystematicResearch, whose
 * _SR.txt output FindBestResults ranks into Results.txt. ProbabilitiesBestResults reads such a
 * Results.txt, reloads the matching data file for each of the first N rows, retrains on the
 * flagged characteristics and writes BestResults_NN.txt with the predicted probabilities beside
 * the data. The bestresults list is instance state, cleared and refilled by each FindBestResults
 * call through Insert.
 */
package softwares.cmm.ramis;

import dataMining.classifiers.Classification;
import dataMining.imbalanceDataSet.DataSetBalancer;
import dataMining.imbalanceDataSet.OverSampling;
import dataMining.variables.selections.SystematicResearch;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import weka.classifiers.Classifier;

public class CellPhaseClassifier
{
	/**
	 * Replaced by a fresh instance before the search in Classify and set to null afterwards.
	 */
	private SystematicResearch sr=new SystematicResearch();
	/**
	 * Oversamples only the rows of the requested classes in Classify; the other rows are merged
	 * back without balancing.
	 */
	private DataSetBalancer ids=new OverSampling();
	
	/**
	 * One ranked entry of Results.txt: the _SR.txt file name, the row in that file and that row's
	 * validation score.
	 */
	protected class bestresult {
		public String file=null;
		public int row=-1;
		public double value;
		public bestresult(String file, int row, double value) {
			this.file=file.substring(0);
			this.row=row;
			this.value=value;
		}
	}
	/**
	 * Top results ordered by decreasing value, at most N long; cleared at the start of each
	 * FindBestResults call.
	 */
	private List<bestresult> bestresults=new Vector<bestresult>(113);
	
	/**
	 * list holds one folder per characteristic, each with a BestResults_00.txt; Classes are the
	 * phases to oversample and, in one-class mode, the classes of interest; ToReject lists target
	 * values matched in the cleaning step. Every output goes to a subfolder named from the cleaned
	 * target, the characteristic count and the concatenated class names.
	 */
	public void Classify(String FolderOut, List<String> list, String Target, List<String> Classes, List<String> ToReject, FichierTabule Ann, Classifier classifier, int Validation, int Nb, boolean OneClassClassifier, int nbCPU) throws Exception
	{
		// Removing colons and spaces keeps prefixe free of spaces, and so also the _SR.txt name
		// that FindBestResults writes space-separated into Results.txt; "Phase: Manual" with 3
		// folders gives PhaseManual_3.
		String TargetClean=Clean(Target);
		String prefixe=TargetClean+"_"+list.size();
		// Rows and key columns come from the first characteristic folder; the characteristic and
		// target columns are filled below.
		FichierTabule models=CreateTargetFile(list, Target);
		FichierTabule bestresult=null;
		FichierTabule workfile=null;
		FichierTabule interfile=null;
		Calendar cal=Calendar.getInstance();
		int height=models.Height();
		int width=models.Width();
		File folderOut=new File(FolderOut+"/Results "+TargetClean+" "+list.size()+" "+ClassesName(Classes)+"/");
		folderOut.mkdir();
		File savechar=new File(folderOut.getAbsolutePath()+"/"+prefixe+"_ListChar.txt");
		savechar.createNewFile();
		DataOutputStream out=new DataOutputStream(new FileOutputStream(savechar.getAbsoluteFile()));
		int numcol=0;
		
		Iterator<String> iter=list.iterator();
		while (iter.hasNext()) {
			String charac=iter.next();
// Write the names of the numerical characteristics used in the out file			
			out.write((charac+"\n").getBytes("ASCII"));
			
// And get the value of the given numerical characteristic for every cell
			bestresult=new FichierTabule(charac+"/BestResults_00.txt",true);
			Arrays.fill(models.getColumnDouble(numcol), 0);
			// Assumes Center, Field, Vignette and the value column follow Lame directly in that
			// order; the value read is the column right after Vignette.
			int col=bestresult.ColumnNumber("Lame");
			for (int x=0; x<height; x++) {
				String Lame=models.getValueString(x,width-4), Center=models.getValueString(x,width-3);
				int Field=models.getValueInt(x,width-2), Vignette=models.getValueInt(x,width-1);
				boolean found=false;
				// Linear search where the first row with the same four keys wins. A cell missing
				// from any folder is excluded and dropped below, so every kept row has all its
				// characteristics.
				for (int y=0; !found && y<bestresult.Height(); y++) {
					if (Lame.equalsIgnoreCase(bestresult.getValueString(y,col)) &&
							Center.equalsIgnoreCase(bestresult.getValueString(y,col+1)) &&
							Field==bestresult.getValueInt(y, col+2) &&
							Vignette==bestresult.getValueInt(y, col+3)) {
						models.setValue(x, numcol, bestresult.getValueDouble(y, col+4));
						found=true;
					}
				}
				if (!found) models.setExcluded(x, true);
			}
			bestresult=null; 
			charac=null;
			numcol++;
		}
		
		if (models.getNbExcluded()>0) {
			System.out.println("CAUTION: "+models.getNbExcluded()+" row(s) excluded (not found).");
			// Removing rows changes the row count, so height is read again; width stays the same.
			FichierTabule temps=FichierTabuleTools.DeleteExcludedRows(models);
			models=temps;
			height=models.Height();
		}
		
// Get the PhaseManual associated to every cell
		int phase=Ann.ColumnNumber("Phase");
		// The annotation may store the cell under Vignette1 or Vignette2, hence the OR before
		// narrowing by Lame, Center and Field. The first selected annotation row supplies the
		// phase written into the target column (width-5); without one, the cell keeps its previous
		// target value.
		for (int y=0; y<height; y++) {
			String Lame=models.getValueString(y,width-4), Center=models.getValueString(y,width-3);
			int Field=models.getValueInt(y,width-2), Vignette=models.getValueInt(y,width-1);
			Ann.ClearSelection();
			Ann.SelectWhere("Vignette1",FichierTabule.Equal,Vignette);
			Ann.ExtendSelectionWhere("Vignette2", FichierTabule.Equal, Vignette);
			Ann.SelectFromSelectionWhere("Lame", FichierTabule.Equal, Lame);
			Ann.SelectFromSelectionWhere("Center", FichierTabule.Equal, Center);
			Ann.SelectFromSelectionWhere("Field", FichierTabule.Equal, Field);
			boolean found=false;
			for (int i=0; !found && i<Ann.Height();i++) {
				if (Ann.isSelected(i)) {
					models.setValue(y, width-5, Ann.getValueString(i, phase));
					found=true;
				}
			}
		}
		// Save the main file with the results for the classification
		
		models.Write(folderOut.getAbsolutePath()+"/"+prefixe+".txt",false);
// Build the file to give the Classification algorithm from the main file
		// Keep only the cellular phases to be used in the classifier
		cal=Calendar.getInstance();
		System.out.println("\nStarting research - "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+" at "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"\t");			
		int x=0;
		models.ClearSelection();
		// list.size()+5 covers every column: the characteristics, the target and the four keys.
		for (x=0; x< list.size()+5; x++) {
			models.setSelectedColumn(x,true);
		}
		iter=ToReject.iterator();
		while(iter.hasNext()) {
			models.ExtendSelectionWhere(Target,FichierTabule.Equal,iter.next());
		}
		// The rejected rows are selected, then the row selection and then the whole selection are
		// inverted before exclusion; this order decides what reaches _Clean.txt.
		models.InverseSelectionRows();
		models.InverseSelection();
		models.ExcludeSelected();
		interfile=FichierTabuleTools.DeleteExcluded(models);
		interfile.Write(folderOut.getAbsolutePath()+"/"+prefixe+"_Clean.txt", false);
// Balance the cellular phases needed for the classifier from the previous dataset
		FichierTabule wft=null;
		FichierTabule wff=null;
		FichierTabule wfb=null;
		interfile.ClearExclusion();
		interfile.ClearSelection();
		interfile.Target(interfile.ColumnNumber(Target)); // Read by the balancer
		iter=Classes.iterator();
		while (iter.hasNext()) interfile.ExtendSelectionWhere(Target,FichierTabule.Equal,iter.next());
		// Rows of the requested classes are selected. Excluding them first leaves wff with the
		// other rows, then inverting the row selection leaves wft with only the requested classes,
		// which alone are oversampled before the two parts are merged.
		interfile.ExcludeSelected();
		wff=FichierTabuleTools.DeleteExcludedRows(interfile);
		interfile.ClearExclusion();
		interfile.InverseSelectionRows();
		interfile.ExcludeSelected();
		wft=FichierTabuleTools.DeleteExcludedRows(interfile);
		wfb=ids.Balance(wft, true);
		interfile=null;
		interfile=FichierTabuleTools.Merge(wfb, wff);
// Save the previous dataset
		interfile.Write(folderOut.getAbsolutePath()+"/"+prefixe+"_Balanced.txt", false);
		
		if (OneClassClassifier) {
			// Relabels the target in place, so the _OCC file and the search below both use the
			// renamed classes.
			RenameClasses(interfile,interfile.ColumnNumber(Target),Classes);
			interfile.Write(folderOut.getAbsolutePath()+"/"+prefixe+"_OCC.txt",false);
		}
// Do the classification with the balanced dataset, to evaluate the performances of the wanted classifier
		interfile.setExcludedColumn(interfile.ColumnNumber("Lame"), true);
		// The four key columns identify cells and must not act as features; they sit right after
		// the target, so once they are removed the target is the last column.
		interfile.setExcludedColumn(interfile.ColumnNumber("Center"), true);
		interfile.setExcludedColumn(interfile.ColumnNumber("Field"), true);
		interfile.setExcludedColumn(interfile.ColumnNumber("Vignette"), true);
		workfile=FichierTabuleTools.DeleteExcludedColumns(interfile);
		workfile.setNominal(workfile.Width()-1, true);
		workfile.Target(workfile.Width()-1);
		sr=new SystematicResearch();
		// Each _SR.txt row holds one 0/1 flag per characteristic plus validation scores;
		// FindBestResults then ranks every _SR.txt in this folder by the ValidationKFCV column.
		sr.Start(classifier, null, workfile,folderOut.getAbsolutePath()+"/"+prefixe+"_SR.txt",Validation, Nb,nbCPU);
		FindBestResults(folderOut.getAbsolutePath(),"ValidationKFCV");
		sr=null;
		interfile=null;
		workfile=null;
		wft=null;
		wff=null;
		wfb=null;
		iter=null;
		System.out.println("\n\n");
	}
	
	/**
	 * Ranks the rows of every file in Folder whose name contains _SR.txt by the value in column
	 * Column and writes the top N as "value file row" lines to Results.txt. A file whose loading
	 * throws is reported with a running error count and skipped.
	 */
	private void FindBestResults(String Folder, String Column)
	{
		int nbErrors=0;
		int colVal=-1;
		int N=200;
		// Holds the smallest kept value returned by Insert; a row enters only while fewer than N
		// are kept or when it beats that value, e.g. with 200 kept and 0.71 smallest, 0.70 is
		// skipped and 0.72 displaces 0.71.
		double max=0;
		File[] list=new File(Folder).listFiles();
		FichierTabule file=null;
		String Result="Results.txt";
		bestresults.clear();
		for (int f=0; f<list.length; f++) {
			if (list[f].getName().contains("_SR.txt")) {
				try {
					file=new FichierTabule(list[f].getAbsolutePath(),true);
					colVal=file.ColumnNumber(Column);
				}catch (Exception e) {
					System.err.println("Exception "+(nbErrors++)+" - "+e.getMessage());
					continue;
				}			
				int height=file.Height();
				for (int y=0; y<height; y++) {
					if (bestresults.size()<N || max<file.getValueDouble(y,colVal)) {
						max=Insert(list[f].getName(), y, file.getValueDouble(y, colVal), N);
					}
				}
				file=null;
			}			
		}
		/* And save the results */
		try {
			DataOutputStream out=new DataOutputStream(new FileOutputStream(Folder+"/"+Result));
			// One line per rank, best first; ProbabilitiesBestResults reads the file name and row
			// back as the second and third fields.
			for (int y=0; y<N; y++) {
				out.write(String.valueOf(bestresults.get(y).value+" "+bestresults.get(y).file+" "+bestresults.get(y).row+"\n").getBytes("ASCII"));
			}
			out.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each of the first N lines of a Results.txt, reloads the _SR row's characteristic flags
	 * and the data file sharing its prefix, trains on the flagged characteristics plus the target
	 * and predicts the same rows. It writes the data with the class probabilities beside it as
	 * BestResults_NN.txt, the name Classify reads from each characteristic folder.
	 */
	public void ProbabilitiesBestResults(String BestResults, int N, boolean OneClassClassifier, Classifier classifier, int Validation, int Percentage, int Nb) throws Exception
	{
		File bestres=new File(BestResults);
		File[] list=bestres.getParentFile().listFiles();	
		FichierTabule file=new FichierTabule(bestres.getAbsolutePath(),false);
		FichierTabule syre=null;
		FichierTabule data=null;
		FichierTabule justdata=null;
		FichierTabule result=null;
		FichierTabule resultfull=null;
		int height=file.Height();
		// Column 0 holds the score, 1 the _SR.txt file name and 2 the row, as FindBestResults
		// writes them.
		int ColFile=1;
		int ColLine=2;
		int[] chars=null;
		int[] datatype=null;
		Classification classification=new Classification();
		if (N>height) throw new IllegalArgumentException("N greater than number of instances in file.");
		for (int y=0; y< N; y++) {
			int line=file.getValueInt(y, ColLine);
			String filesysres=file.getValueString(y, ColFile);
			// Drops the 7 characters of "_SR.txt" to get the shared prefix, e.g.
			// PhaseManual_3_SR.txt gives PhaseManual_3.
			String sysres=filesysres.substring(0,filesysres.length()-7);
			syre=new FichierTabule(bestres.getParent()+"/"+filesysres,true);
			int width=syre.Width();
			int x;
			// In one-class mode only the _OCC file is taken; otherwise a second matching non-_SR
			// file raises an Error. data is reset at the end of each iteration, so each Results
			// line looks up its own file.
			for (x=0; x<list.length; x++) {
				if (list[x].getName().contains(sysres) && !list[x].getName().contains("_SR.txt")) {
					if (!OneClassClassifier && data!=null) throw new Error("Data file already found.");
					else if (!OneClassClassifier || (OneClassClassifier && list[x].getName().contains("_OCC"))) data=new FichierTabule(list[x].getAbsolutePath(),true);
				}
			}
			if (data==null) throw new Error("Data file not found.");
			int nbchar=0;
			// The scan below has no upper bound, so it relies on a non-numeric column, such as the
			// string target, following the characteristics.
			datatype=data.ColumnType();
			// Characteristics are the leading columns of type 1 or 0
			for (;datatype[nbchar]==FichierTabule.DOUBLE || datatype[nbchar]==FichierTabule.INTEGER; nbchar++);
			// Each _SR row holds one 0/1 flag per characteristic plus the validation score, so the
			// flag count must match the data's characteristic count.
			if (nbchar!=width-1) throw new Error("nbchar != width-1");
			chars=new int[nbchar];
			for (x=0; x<nbchar;x++) chars[x]=syre.getValueInt(line, x);
			nbchar=0;
			for (x=0; x<chars.length; x++) nbchar+=chars[x];
			width=data.Width();
			// A 0 flag excludes that characteristic and every later column is excluded too, so
			// flags 1,0,1 keep only columns 0 and 2 before the target is brought back.
			for (x=0; x<chars.length; x++) data.setExcludedColumn(x, (chars[x]==0?true:false));
			for (x=chars.length; x<width; x++) data.setExcludedColumn(x,true);
			// Keeps the target back in after excluding every non-characteristic column; the target
			// is fifth from the end of the data file (BuildColumnsType).
			data.setExcludedColumn(width-5, false);
			justdata=FichierTabuleTools.DeleteExcludedColumns(data);
			// With the excluded columns removed, the target is the last column and is marked
			// nominal for the classifier.
			justdata.setNominal(justdata.Width()-1,true);
			try {
				// Trains and predicts on the same table, so the probabilities are resubstitution
				// estimates; a failure is printed and that file is not written.
				classification.LearnAndPredict(justdata, justdata, classifier, null);
				result=classification.ProbabilitiesPredictions();
				resultfull=FichierTabuleTools.MergeSideBySide(data, result);
				// Pads to two digits: y=3 gives BestResults_03.txt, y=12 gives BestResults_12.txt.
				resultfull.Write(bestres.getParentFile().getAbsolutePath()+"/BestResults_"+(y<10?"0":"")+y+".txt",false);
			}catch (Exception e) {
				e.printStackTrace();
			}
			chars=null;
			data=null;
			justdata=null;
			result=null;
			resultfull=null;
			syre=null;
		}
	}
	
	/**
	 * Returns nb+5 types in the column order of BuildColumnsNames.
	 */
	private int[] BuildColumnsType(int nb)
	{
		// Characteristics first, then target, Lame and Center (type 2), Field and Vignette (type 0)
		int[] result=new int[nb+5];
		Arrays.fill(result, FichierTabule.DOUBLE);
		result[nb]=FichierTabule.STRING;
		result[nb+1]=FichierTabule.STRING;
		result[nb+2]=FichierTabule.STRING;
		result[nb+3]=FichierTabule.INTEGER;
		result[nb+4]=FichierTabule.INTEGER;
		return result;
	}
	
	/**
	 * Classify relies on this order, reading the keys at width-4 to width-1 and writing the target
	 * at width-5.
	 */
	private String[] BuildColumnsNames(int nb, String target)
	{
		String[] result=new String[nb+5];
		for (int i=0; i<nb; i++) result[i]="Char_"+i;
		result[nb]=target;
		result[nb+1]="Lame";
		result[nb+2]="Center";
		result[nb+3]="Field";
		result[nb+4]="Vignette";
		return result;
	}
	
	// Keeps at most N results sorted by decreasing value; returns the smallest kept value
	private double Insert(String file, int row, double value,int N)
	{
		int i=0;
		int size=bestresults.size();
		// When full, the last and smallest entry is dropped before inserting, since callers only
		// insert a value that beats it. With N=3 holding 0.9, 0.8, 0.7, inserting 0.85 drops 0.7,
		// stops at index 1, gives 0.9, 0.85, 0.8 and returns 0.8.
		if (size==N) bestresults.remove(--size);
		// The scan stops at the first entry not greater than value, so a new value goes ahead of
		// existing equal ones.
		for (; i<size && value<bestresults.get(i).value; i++);
		bestresults.add(i, new bestresult(file, row, value));				
		return bestresults.get(bestresults.size()-1).value;
	}
	
	/**
	 * Joins the names with no separator, e.g. G1 and S give G1S, for the output folder name.
	 */
	private String ClassesName(List<String> classes)
	{
		Iterator<String> iter=classes.iterator();
		StringBuilder sb=new StringBuilder(classes.size());
		while (iter.hasNext()) sb.append(iter.next());
		iter=null;
		return sb.toString();
	}
	
	/**
	 * With one class, its rows keep their label and all others become Others; with several or
	 * none, matching rows (case-insensitive) become Interest and the rest Others.
	 */
	private void RenameClasses(FichierTabule file, int target, List<String> classes)
	{
		int height=file.Height();
		switch (classes.size()) {
		case 1:for (int y=0; y<height; y++) {
				if(!isInside(file.getValueString(y, target), classes)) 
					file.setValue(y, target,"Others");
			}break;
		default:for (int y=0; y<height; y++) {
			if (isInside(file.getValueString(y, target),classes))
				file.setValue(y,target,"Interest");
			else 
				file.setValue(y, target,"Others");
		}
		}
	}
	
	private boolean isInside(String name,List<String> classes)
	{
		for (int i=0; i<classes.size(); i++) if (classes.get(i).equalsIgnoreCase(name)) return true;
		return false;
	}
	
	private String Clean(String s)
	{
		return s.replace(":","").replace(" ","");
	}
	
	/**
	 * Collapses consecutive rows of the first folder's BestResults_00.txt that share Lame, Center,
	 * Field and Vignette into one row per cell; only adjacent duplicates merge, so keys A,A,B,A
	 * give three rows. The first pass counts runs through the selection to size the table and the
	 * second copies each run's keys, so both passes must use the same test.
	 */
	private FichierTabule CreateTargetFile(List<String> list, String Target) throws Exception
	{
		FichierTabule sample=new FichierTabule(list.get(0)+"/BestResults_00.txt",true);
		int height=sample.Height();
		int collame=sample.ColumnNumber("Lame");
		int colcenter=sample.ColumnNumber("Center");
		int colfield=sample.ColumnNumber("Field");
		int colvig=sample.ColumnNumber("Vignette");
		// Sentinel values so the first row normally opens a run.
		String lame="", center="";
		int vig=-1, field=-1;
		int col=list.size();
		int y;
		for (y=0; y<height; y++) {
			if (!sample.getValueString(y, collame).equalsIgnoreCase(lame) || !sample.getValueString(y, colcenter).equalsIgnoreCase(center) || sample.getValueInt(y, colfield)!=field || sample.getValueInt(y, colvig)!=vig) {
				sample.setSelected(y, true);
				lame=sample.getValueString(y, collame);
				center=sample.getValueString(y, colcenter);
				field=sample.getValueInt(y, colfield);
				vig=sample.getValueInt(y, colvig);
			}
		}
		FichierTabule result=new FichierTabule(sample.getNbSelected(), BuildColumnsType(list.size()), "CellPhaseClassifier.txt");
		result.setColumnsNames(BuildColumnsNames(list.size(), Target));
		lame="";
		center="";
		vig=-1;
		field=-1;
		int nb=0;
		for (y=0; y<height; y++) {
			if (!sample.getValueString(y, collame).equalsIgnoreCase(lame) || !sample.getValueString(y, colcenter).equalsIgnoreCase(center) || sample.getValueInt(y, colfield)!=field || sample.getValueInt(y, colvig)!=vig) {
				// col is the characteristic count, so the target sits at col and the keys fill the
				// four columns after it.
				result.setValue(nb, col+1, sample.getValueString(y, collame));
				result.setValue(nb, col+2, sample.getValueString(y, colcenter));
				result.setValue(nb, col+3, sample.getValueInt(y, colfield));
				result.setValue(nb, col+4, sample.getValueInt(y, colvig));
				nb++;
				lame=sample.getValueString(y, collame);
				center=sample.getValueString(y, colcenter);
				field=sample.getValueInt(y, colfield);
				vig=sample.getValueInt(y, colvig);
			}
		}
		return result;
	}
}
