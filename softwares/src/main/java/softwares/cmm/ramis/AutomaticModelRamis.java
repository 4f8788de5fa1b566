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

import softwares.cmm.ramis.queries.MergeQueriesAndCharacteristics;

import weka.classifiers.Classifier;

public class AutomaticModelRamis{

    private MergeQueriesAndCharacteristics mqc = new MergeQueriesAndCharacteristics();
    private SystematicResearch sr = new SystematicResearch();
    private DataSetBalancer ids = new OverSampling();
    
    /**
     * To record the best systematic research results
     */
    protected class bestresult{
    	public String file=null;
    	public int row=-1;
    	public double value;
    	
    	public bestresult(String file, int row, double value){
    		this.file=file.substring(0);
    		this.row=row;
    		this.value=value;
    	}
    }
    private List<bestresult> bestresults = new Vector<bestresult>(113);
    
	/**
	 * 
	 * @param Folder Where files are
	 * @param Listlames Magnification factors
	 * @param Ann Annotation file
	 * @param Target Target column name to learn ("Category", "Taxon"...)
	 * @param Classes Species or class to find
	 * @param ToReject List of values to discard of the Target column (unknown object for instance)
	 * @param classifier Classifier to use (SMO => SVM)
	 * @param Validation Validation parameter of the systematic research
	 * @param Nb Number of random samples
	 * @param Balance Do an over sampling or not of interest class
	 * @param OneClassClassifier Transform classes in Interest and Others or not
	 * @param nbCPU Number of CPU to use
	 * @throws Exception 
	 *
	 */
    public void Classify(String Folder, List<String> Listlames, FichierTabule Ann, String Target, List<String> Classes, List<String> ToReject, Classifier classifier, int Validation, int Nb, boolean Balance, boolean OneClassClassifier, int nbCPU) throws Exception{
        int nbresearches=0, x=0, y=0, pos=0, nb=0, i=0;
        String TargetClean=Clean(Target), name, prefixe, suffixe;
        File folder = new File(Folder), folderOut;
        File[] liste=folder.listFiles();
        // Marks files already consumed as companions of an earlier file so they do not start a
        // group of their own.
        final boolean[] done=new boolean[liste.length];
        Arrays.fill(done,false);
        final FichierTabule[] f=new FichierTabule[Listlames.size()];
        FichierTabule result_mqc=null;
        List<FichierTabule> listfiles=new Vector<FichierTabule>(13);
        FichierTabule workingfile=null, workfile=null;
        Iterator<String> iter=null;
        Calendar cal=Calendar.getInstance();
        		
        // Output Folder
        folderOut = new File(Folder +"/Classification results "+TargetClean+" "+ClassesName(Classes)+"/");
        folderOut.mkdir();

        for(y=0; y<liste.length; y++){
            if(!done[y] && liste[y].isFile() && liste[y].getName().contains(".txt")){
                for(x=0; x<Listlames.size(); x++) { f[x]=null; }
                nb=0;
                name=liste[y].getName();

                // Find Magnification factor
                pos=-1;
                // The first factor found anywhere in the name wins (last occurrence of it), so
                // list order matters when one factor's text also appears in another part of the
                // name.
                for(x=0; pos<0 && x<Listlames.size(); x++) {pos=name.lastIndexOf(Listlames.get(x)); }
                if(pos<0){ System.out.println("Fichier non conforme : '"+name+"'"); }
                else{
                    prefixe = name.substring(0, pos); // First characters of file name
                    // Skips exactly four characters after the match, so every magnification factor
                    // is assumed to be four characters long; a companion file is then expected to
                    // be named prefix + factor + "_" + suffix.
                    suffixe = name.substring(pos+4, name.length()); // Last characters of file name
                    cal=Calendar.getInstance();
                    System.out.println("\n"+(++nbresearches)+" - "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+" at "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"\t");

		            f[nb++]=new FichierTabule(liste[y].getAbsolutePath(),true); // Read first file
		            done[y]=true;
		
		            // Find the files of the other magnification factors
		            for(x=y+1; x<liste.length; x++){
		                for(i=0; i<Listlames.size(); i++){
		                    if(liste[x].getName().equalsIgnoreCase(prefixe+Listlames.get(i)+"_"+suffixe)){
		                        f[nb++]=new FichierTabule(liste[x].getAbsolutePath(),true);
		                        done[x]=true;
		                    }
		                }
		            }
	                // Every magnification factor must have exactly one file; a missing or
	                // duplicate match makes nb differ from the list size, or overflows f, and
	                // stops the whole run.
	                if(nb!=Listlames.size()) { throw new Error("file(s) not founded."); }
                    for(i=0; i<f.length; i++) { listfiles.add(f[i]); }
                    result_mqc=mqc.Merge(listfiles, Ann);
                    
                    // Remove unwanted columns from classification
                    x=0; result_mqc.ClearSelection(); while(!result_mqc.getColumnName(x).equalsIgnoreCase("id")){ result_mqc.setSelectedColumn(x++,true); }
                    result_mqc.setSelectedColumn(result_mqc.ColumnNumber(Target),true); // Keep "Category" or "Taxon"
                    result_mqc.setSelectedColumn(result_mqc.ColumnNumber("Lame"),true); // Keep "Lame"
                    result_mqc.setSelectedColumn(result_mqc.ColumnNumber("Center"),true); // Keep "Center"
                    result_mqc.setSelectedColumn(result_mqc.ColumnNumber("Field"),true);
                    result_mqc.setSelectedColumn(result_mqc.ColumnNumber("Vignette"),true);

                    // Exclude rows whose target value is to reject
                    iter=ToReject.iterator();
                    while(iter.hasNext()) { result_mqc.ExtendSelectionWhere(Target, FichierTabule.Equal, iter.next()); }
                    // Rows matching a rejected value were selected; inverting rows and columns
                    // turns the selection into the unwanted columns and the rejected rows, which
                    // are then excluded together.
                    result_mqc.InverseSelectionRows(); // Invert rows
                    result_mqc.InverseSelection(); // Invert columns
                    result_mqc.ExcludeSelected();
                    workingfile=FichierTabuleTools.DeleteExcluded(result_mqc); // workingfile contains data pour systematic research

                    // The last four characters of the suffix (the ".txt" extension) are dropped
                    // before building output names.
                    workingfile.Write(folderOut.getAbsolutePath()+"/"+prefixe+"_All_"+suffixe.substring(0, suffixe.length()-4) +"_"+TargetClean+".txt", false);

                    if(Balance){
                        FichierTabule wft=null, wff=null, wfb=null;
                        workingfile.ClearExclusion(); workingfile.ClearSelection(); workingfile.Target(workingfile.ColumnNumber(Target)); // Read by the balancer
                        iter=Classes.iterator();
                        while(iter.hasNext()) { workingfile.ExtendSelectionWhere(Target, FichierTabule.Equal, iter.next()); }
                        workingfile.ExcludeSelected();

                        wff=FichierTabuleTools.DeleteExcludedRows(workingfile); // Not interests
                        // Inverting the selection picks the rows of the interest classes, the
                        // complement of the rows just removed as "not interests".
                        workingfile.ClearExclusion(); workingfile.InverseSelectionRows(); workingfile.ExcludeSelected();
                        wft=FichierTabuleTools.DeleteExcludedRows(workingfile); // Interests

                        // Only the interest classes are oversampled; the other rows are merged
                        // back unchanged.
                        wfb=ids.Balance(wft, true); wft=null;
                        workingfile=null; workingfile=FichierTabuleTools.Merge(wfb, wff);
                        wfb=null; wff=null; workingfile.Write(folderOut.getAbsolutePath()+"/"+prefixe+"_All_"+suffixe.substring(0, suffixe.length()-4) +"_"+TargetClean+"_Balanced.txt", false);
                        wft=null; wff=null; wfb=null; iter=null;
                    }

                    if(OneClassClassifier){
                        // Runs after balancing, so oversampled rows are renamed as well.
                        RenameClasses(workingfile, workingfile.ColumnNumber(Target), Classes);
                        workingfile.Write(folderOut.getAbsolutePath()+"/"+prefixe+"_All_"+suffixe.substring(0, suffixe.length()-4) +"_"+TargetClean+"_OCC.txt", false);
                    }
                    // workingfile contains All data
                   
                    // Do systematic research
                    workingfile.ClearExclusion(); workingfile.ClearSelection(); workingfile.setExcludedColumn(workingfile.ColumnNumber("Lame"),true); workingfile.setExcludedColumn(workingfile.ColumnNumber("Center"),true); workingfile.setExcludedColumn(workingfile.ColumnNumber("Field"),true); workingfile.setExcludedColumn(workingfile.ColumnNumber("Vignette"),true);
                    workfile=FichierTabuleTools.DeleteExcludedColumns(workingfile);
                    // The last remaining column is taken as the nominal class to learn; this holds
                    // because Lame, Center, Field and Vignette were just removed and the target
                    // ends up last.
                    workfile.setNominal(workfile.Width()-1, true); workfile.Target(workfile.Width()-1);
                    sr = new SystematicResearch();
                    sr.Start(classifier, null, workfile, folderOut.getAbsolutePath()+"/"+prefixe+"_All_"+suffixe.substring(0, suffixe.length()-4)+"_SR.txt", Validation, Nb, nbCPU);
                   
                    sr=null;
                    result_mqc=null; workfile=null; workingfile=null;
                    // listfiles is reused for the next group of files, so it must be emptied here
                    // or Merge would see files of earlier groups.
                    listfiles.clear();
                    name=null; prefixe=null; suffixe=null;
                    System.out.println("\n\n");
                }
            }
        }
    }

    /**
     * Remove : and spaces
     * @param s
     * @return
     */
    private String Clean(String s){
        return s.replace(":", "").replace(" ", "");
    }
    
    
    /**
     * Find best results and write them in file
     * @param Folder
     * @param N
     * @param Column Column holding the score used to rank the results
     * @param Result
     */
    public void FindBestResults(String Folder, int N, String Column, String Result){
    	int f=0,y=0,colVal=-1, nbErrors=0, height=0;
		// Meaningful only once N results are held; before that every row is inserted anyway.
		double max=0;
		File[] list=new File(Folder).listFiles();
		FichierTabule file = null;
		DataOutputStream out;
		
		bestresults.clear();
		for(f=0; f<list.length; f++){
			if(list[f].getName().contains("_SR.txt")){
				try{
					file = new FichierTabule(list[f].getAbsolutePath(), true); colVal=file.ColumnNumber(Column);
				} catch(Exception e){
					// Unreadable files or a missing score column skip the file and are counted,
					// not fatal.
					System.err.println("Exception "+(nbErrors++)+" - "+e.getMessage());
					continue;
				}
				for(y=0, height = file.Height(); y<height; y++){
					// Once N results are held, a row is inserted only if it beats max, which
					// Insert sets to the smallest value kept; ties with the smallest are ignored.
					if(bestresults.size()<N || max<file.getValueDouble(y,colVal)){
						max=Insert(list[f].getName(), y, file.getValueDouble(y,colVal), N);
					}
				}
				file=null;
			}
		}
		
		try{
			out=new DataOutputStream(new FileOutputStream(Folder +"/"+Result));
			for(y=0; y<N && y<bestresults.size(); y++){
				// Lines are "value file row", matching the columns read back by
				// ProbabilitiesBestResults (file in column 1, row in column 2).
				out.write(String.valueOf( bestresults.get(y).value+" "+bestresults.get(y).file+" "+bestresults.get(y).row+"\n" ).getBytes("ASCII"));
			}
			out.close();
		} catch(Exception e){ e.printStackTrace(); }
	}


    /**
     * Get prediction for best results, and add them to original file
     * @param BestResults
     * @param N
     * @param OneClassClassifier
     * @param classifier
     * @throws Exception
     */
    public void ProbabilitiesBestResults(String BestResults, int N, boolean OneClassClassifier, Classifier classifier, int Validation) throws Exception{
    	File bestres = new File(BestResults);
    	File[] list = bestres.getParentFile().listFiles();
    	FichierTabule file = new FichierTabule(bestres.getAbsolutePath(), false);
    	FichierTabule syre=null, data=null, justdata=null, result=null, resultfull=null;
    	int x=0, y=0, height=file.Height(), ColFile=1, ColLine=2, line=0, width=0;
        String filesysres="";
    	int[] chars=null;
    	int[] datatype=null;
        Classification classification = new Classification();
        
        if(N>height) { throw new IllegalArgumentException("N greater than number of instances in file."); }
    		
    	// data is not reset before the search, but the null check and duplicate check both rely on
    	// it being null here; it is cleared at the end of each pass.
    	for(y=0; y<N; y++){
    		line=file.getValueInt(y, ColLine);
    		
    		// SystematicResearch file
    		filesysres=file.getValueString(y, ColFile); // systematic research file
    		// Removes the 7-character "_SR.txt" ending to get the stem shared with the data files.
    		String sysres=filesysres.substring(0, filesysres.length()-7);
    		syre=new FichierTabule(bestres.getParent() + "/"+filesysres, true); width=syre.Width();
    		
    		// All data file
    		for(x=0; x<list.length; x++) {
    			if(list[x].getName().contains(sysres) && !list[x].getName().contains("_SR.txt")){
                    // Without one-class mode exactly one non-SR file may share the stem; with it,
                    // only the "_OCC" file is kept.
                    if(!OneClassClassifier && data!=null) { throw new Error("Data file already found."); }
    				if(!OneClassClassifier || (OneClassClassifier && list[x].getName().contains("_OCC"))){ data = new FichierTabule(list[x].getAbsolutePath(), true); }
				}
			}
    		if(data==null) { throw new Error("Data file not found."); }

            int nbchar=0;
            // Counts the leading characteristic columns (types 0 and 1); the SR file must hold one
            // column per characteristic plus the validation score.
            for(datatype=data.ColumnType(), x=0; datatype[x]==FichierTabule.DOUBLE || datatype[x]==FichierTabule.INTEGER; x++) { nbchar++; }
            if(nbchar!=width-1) { throw new Error("nbchar != width-1"); }

            chars=new int[nbchar];
    		// Each SR row holds a 0/1 flag per characteristic telling whether it was used in that
    		// result.
    		for(x=0; x<nbchar; x++){ chars[x]=syre.getValueInt(line, x); }
    		
    		// Keep data corresponding to characteristics

            nbchar=0; for(x=0; x<chars.length; x++) { nbchar+=chars[x]; }
            
            width=data.Width();
    		for(x=0; x<chars.length; x++){ data.setExcludedColumn(x, chars[x]==0); }
    		for(x=chars.length; x<width; x++) { data.setExcludedColumn(x, true); }
    		// Re-includes the target column, second to last in the data file, after all trailing
    		// columns were excluded.
    		data.setExcludedColumn(width-2, false);
    		
    		justdata=FichierTabuleTools.DeleteExcludedColumns(data);
    		justdata.setNominal(justdata.Width()-1, true);
    		
    		try{
                // Learns and predicts on the same data, so probabilities are resubstitution
                // estimates, not validated ones; Validation is not used here.
                classification.LearnAndPredict(justdata, justdata, classifier, null);
                result = classification.ProbabilitiesPredictions();
                data.ClearExcludedColumns(); // The whole data, identifiers included, is merged
                resultfull=FichierTabuleTools.MergeSideBySide(data, result);
                // Each swap moves an identification column one place right, past the neighbouring
                // column, in the merged output.
                resultfull.PermuteColumns(resultfull.ColumnNumber("Field"), resultfull.ColumnNumber("Field")+1);
                resultfull.PermuteColumns(resultfull.ColumnNumber("Center"), resultfull.ColumnNumber("Center")+1);
                resultfull.PermuteColumns(resultfull.ColumnNumber("Lame"), resultfull.ColumnNumber("Lame")+1);
                // Output index is zero-padded to two digits so files up to 99 sort in order.
                resultfull.Write(bestres.getParentFile().getAbsolutePath()+"/BestResults_"+(y<10?"0":"")+y+".txt", false);
            } catch(Exception e){ e.printStackTrace(); }
    		
    		chars=null; data=null; justdata=null; result=null; resultfull=null;
            syre=null;
    	}
    }
    
    
    /**
     * Insert best results in list
     * @param file
     * @param row
     * @param value
     * @param N
     * @return
     */
    private double Insert(String file, int row, double value, int N){
    	int i=0, size=bestresults.size();
    	if(size==N) { bestresults.remove(--size); }
    	for(i=0; i<size && value<bestresults.get(i).value; i++) {}
    	bestresults.add(i, new bestresult(file, row, value));
    	return bestresults.get(bestresults.size()-1).value;
    }
    
    /**
     * Use to set output folder
     * @param classes
     * @return
     */
    private String ClassesName(List<String> classes){
        Iterator<String> iter=classes.iterator();
        // The capacity is only an initial size; names are concatenated with no separator.
        StringBuilder sb = new StringBuilder(classes.size());
        while(iter.hasNext()) { sb.append(iter.next()); }
        iter=null;
        return sb.toString();
    }

    /**
     * Transform multi class file in two class file, Interest and Others
     * @param file
     * @param target
     * @param classes
     */
    private void RenameClasses(FichierTabule file, int target, List<String> classes){
        int y, height=file.Height();

        // With a single class of interest its own name is kept and everything else becomes
        // "Others"; with several, all become "Interest".
        switch(classes.size()){
            case 1:
                for(y=0; y<height; y++){ if(!isInside(file.getValueString(y, target), classes)) { file.setValue(y, target, "Others"); } }
                break;

            default:
                for(y=0; y<height; y++){
                    if(isInside(file.getValueString(y, target), classes)) { file.setValue(y, target, "Interest"); } else { file.setValue(y, target, "Others"); }
                }
        }

    }

    /**
     * Is name inside 'classes'?
     * @param name
     * @param classes
     * @return
     */
    private boolean isInside(String name, List<String> classes){
        int i=0;
        // Matching ignores case, as does the companion-file search.
        for(i=0; i<classes.size(); i++) { if(classes.get(i).equalsIgnoreCase(name)) { return true; } }
        return false;
    }
}
