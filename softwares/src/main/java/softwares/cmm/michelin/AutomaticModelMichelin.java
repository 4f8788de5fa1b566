/*
 * Groups per-source feature tables in one folder into one table per image set, classifies each
 * merged table, and can then rank the best scores in the results. Classify walks the folder's .txt
 * files and uses a source name to find each file's prefix and suffix. It collects the partner file
 * of every other source, merges them, writes the merged table and rewrites its Image column via
 * ImageNameToClassName. It then passes the table to AutomaticModel.Classify. FindBestResults reads
 * the "_SR.txt" files it finds and uses Insert to keep the top N rows in the shared bestresults
 * list.
 */
package softwares.cmm.michelin;

import dataMining.AutomaticModel;
import dataMining.classifiers.parameters.ClassifierParameterFunction;
import dataMining.imbalanceDataSet.OverSampling;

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

public class AutomaticModelMichelin {
	
	private AutomaticModel automod;
	
	//////////////////////////////////////////////////////////////////////
	
	protected class bestresult
	{
		/**
		 * One ranked entry: the result file's name, the row within it and the score read from the
		 * chosen column.
		 */
		public String file;
		public int row;
		public double value;
		
		public bestresult(String f, int r, double d)
		{
			file=null;
			row=-1;
			file=f.substring(0); row=r; value=d;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private List<bestresult> bestresults;
	
	//////////////////////////////////////////////////////////////////////
	
	public AutomaticModelMichelin()
	{
		automod=new AutomaticModel();
		// Kept sorted by descending value and capped at the N given to FindBestResults; 113 is
		// only the initial capacity.
		bestresults=new Vector<bestresult>(113);
	}
	
	//////////////////////////////////////////////////////////////////////

	public void Classify(String Folder, List<String> ListSources, String Target, List<String> Classes, List<String> ToReject, Classifier classifier, ClassifierParameterFunction paramfunc, int Validation, int Nb, boolean Balance, boolean OneClassClassifier, int BestResults, int nbCPU) throws Exception
	{
		int nbresearches=0;
		
		String TargetClean = Clean(Target);
		
		File folder = new File(Folder);
		File[] liste = folder.listFiles();
		String prefixe, suffixe;
		String name;
		int pos,x;
		// Marks files already used as partners, so the outer loop does not start a second group
		// from them.
		boolean[] done=new boolean[liste.length];
		Arrays.fill(done,false);
		FichierTabule[] f = new FichierTabule[ListSources.size()];
		FichierTabule merged = null;
		List<FichierTabule> listfiles=new Vector<FichierTabule>(13);
		Calendar cal = Calendar.getInstance();
		File folderOut = new File(Folder+"/Classification results "+TargetClean+" "+ClassesName(Classes)+"/");
		folderOut.mkdir();
		
		for(int y=0; y<liste.length; y++)
		{
			//	On saute s'il a ete traite ou si ce n'est pas un fichier .txt
			if(done[y] || !liste[y].isFile() || !liste[y].getName().contains(".txt")) continue;
			//	Initialisation des FichierTabule
			for(x=0;x<ListSources.size(); x++) f[x]=null;
			int nb=0;
			//	Verification du nom du fichier et recuperation du debut et de la fin de celui-ci
			name = liste[y].getName();
			// Stops at the first source, in ListSources order, that occurs anywhere in the name,
			// and takes its last occurrence.
			for(pos=-1, x=0; pos<0 && x<ListSources.size(); pos=name.lastIndexOf(ListSources.get(x++)));
			if(pos<0) { System.out.println("Fichier non conforme : '"+name+"'"); continue; }
			prefixe=name.substring(0, pos);
			// Suffix runs from just after the first '_' following the source to before ".txt";
			// with sources S1 and S2, "img_S1_r3.txt" gives prefix "img_", suffix "r3" and partner
			// "img_S2_r3.txt".
			for(pos=pos; pos<name.length() && name.charAt(pos)!='_'; pos++); suffixe=name.substring(pos+1,name.length()-4);
			//	Fusion des fichiers
			cal = Calendar.getInstance();
			System.out.println("\n"+(++nbresearches)+" - "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+" at "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"\t");
			f[nb++] = new FichierTabule(liste[y].getAbsolutePath(),true);
			//	On le marque comme traite
			done[y]=true;
			//	Recherche des fichiers des autres sources
			for(x=y+1; x<liste.length; x++)
			{
				// Matching is case-insensitive: partner files are named prefix+source+"_"+suffix+".txt".
				for(int i=0; i<ListSources.size(); i++) if(liste[x].getName().equalsIgnoreCase(prefixe+ListSources.get(i)+"_"+suffixe+".txt")) 
				{ 
					// Partners are added in directory-listing order, so f holds the starting file
					// first and then the others as listed, not in ListSources order.
					f[(nb++)] = new FichierTabule(liste[x].getAbsolutePath(),true); done[x]=true; 
				}
			}
			//	les fichiers n'ont pas ete trouves ?!?
			if(nb!=ListSources.size()) throw new Error("file(s) not founded.");
			
			//	Merge
			for(int i=0; i<f.length; i++) listfiles.add(f[i]);
			// Tables are merged pairwise from left to right, starting with the first file found.
			merged = Merge(listfiles);
			merged.Write(folderOut.getAbsolutePath()+"/"+prefixe+"_All_"+suffixe+"_"+TargetClean+".txt",false);
			merged.Rename(prefixe+"_All_"+suffixe+"_"+TargetClean);
			
			// Shortens each Image value to its patch name before the table is classified.
			ImageNameToClassName(merged);
			
			//	Classification automatique sur le merged
			automod.Classify(merged, 
							 Target, Classes, ToReject, 
							 classifier, 
							 paramfunc, Validation, Nb, new OverSampling(), OneClassClassifier, new File(Folder), nbCPU);
			//	Effacer les variables
			System.out.println("\n\n");
			// listfiles is emptied so that the next group merges only its own files.
			listfiles.clear(); merged=null; prefixe=null; suffixe=null;
		}
		
		// Ranking runs only for Validation 1, on the ValidationKFCV column, and is written to
		// Results.txt in the output folder.
		if(BestResults>0)
			switch(Validation)
			{
				case 1 : FindBestResults(folderOut.getAbsolutePath(), BestResults, "ValidationKFCV", "Results.txt"); break;
			}
		
	}
	
	private String Clean(String s)
	{
		// Removes colons and spaces, e.g. "Class: A" becomes "ClassA", so the target can be used
		// in folder and file names.
		return s.replace(":","").replace(" ","");
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void FindBestResults(String Folder, int N, String Column, String Result)
	{
		File[] list=new File(Folder).listFiles(); FichierTabule file=null;
		// max is the value of the last, lowest-ranked entry as returned by Insert; a file whose
		// Column is missing or unreadable is counted and skipped.
		int col=-1, height=-1, nbErrors=0; double max=0;
		
		bestresults.clear();
		
		for(int f=0; f<list.length; f++)
			if(list[f].getName().contains("_SR.txt"))
			{
				try
				{
					file=new FichierTabule(list[f].getAbsolutePath(),true);
					col=file.ColumnNumber(Column);
				}
				catch(Exception e) { System.err.println("Exception "+(nbErrors++)+" - "+e.getMessage()); continue; }
				
				height=file.Height();
				for(int y=0; y<height; y++)
				{
					// A row enters while fewer than N entries are held, or when it beats the
					// lowest one kept.
					if(bestresults.size()<N || max<file.getValueDouble(y, col))
						max=Insert(list[f].getName(),y,file.getValueDouble(y, col),N);
				}
				
				file=null;
			}
		
		try
		{
			DataOutputStream out=new DataOutputStream(new FileOutputStream(Folder+"/"+Result));
			for(int y=0; y<N && y<bestresults.size(); y++)
			{
				// Each line is "value file row", best first.
				out.write(String.valueOf(bestresults.get(y).value+" "+bestresults.get(y).file+" "+bestresults.get(y).row+"\n").getBytes("ASCII"));
			}
			out.close();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private double Insert(String file, int row, double value, int N)
	{
		int i=0, size=bestresults.size();
		
		// At capacity the lowest entry is dropped first; with N=3 and values 9,7,5, inserting 8
		// gives 9,8,7.
		if(size==N) bestresults.remove(--size);
		while(i<size && value<bestresults.get(i).value) i++;
		
		bestresults.add(i, new bestresult(file,row,value));
		
		// Returns the new lowest kept value, which the caller uses as its threshold.
		return bestresults.get(bestresults.size()-1).value;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private String ClassesName(List<String> classes)
	{
		Iterator<String> iter=classes.iterator();
		// Class names are joined with no separator, so ["A","B"] gives "AB".
		StringBuilder sb=new StringBuilder(classes.size());
		while(iter.hasNext()) sb.append(iter.next());
		iter=null; return sb.toString();
	}
	
	//////////////////////////////////////////////////////////////////////
	// les fichiers sont merge si besoin
	
	private FichierTabule Merge(List<FichierTabule> list)
	{
		// The list must hold at least one table.
		FichierTabule result=list.get(0);
		
		for(int i=1; i<list.size(); i++)
			result=FichierTabuleTools.Merge(result, list.get(i));
		
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////
	// affecte le nom de patch a la classe 
	
	public void ImageNameToClassName(FichierTabule file)
	{
		int column=file.ColumnNumber("Image");
		int height=file.Height();
		int pos=0;
		String image=null;
		
		for(int y=0; y<height; y++)
		{
			image=file.getValueString(y, column);
			
			// Cuts each name before its second '_', e.g. "P01_A_12.png" becomes "P01_A"; a name
			// with fewer than two underscores throws an Error.
			for(pos=0; pos<image.length() && image.charAt(pos)!='_'; pos++);
			if(pos==image.length()) throw new Error("Illegal name: '"+image+"'");
			for(pos=pos+1; pos<image.length() && image.charAt(pos)!='_'; pos++);
			if(pos==image.length()) throw new Error("Illegal name: '"+image+"'");
			
			file.setValue(y, column, image.substring(0, pos));
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	
}
