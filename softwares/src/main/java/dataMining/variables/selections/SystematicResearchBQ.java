package dataMining.variables.selections;

import dataMining.classifiers.Classification;
import dataMining.classifiers.parameters.ClassifierParameterFunction;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.core.Instances;

/**
 * Exhaustive feature-subset search: every include/exclude combination of the non-target columns is
 * classified on a pool of worker threads, and each result is written as one line of the output
 * file.
 */
public class SystematicResearchBQ
{
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	public static final int BSCV = 2;
	
	private class bestresult
	{
		public String file = null;
		public int row = -1;
		public double value;
		
		/**
		 * Default and only constructor. 
		 * @param file Considered file.
		 * @param row Considered row.
		 * @param value Value.
		 */
		public bestresult(String file, int row, double value)
		{
			// substring(0) throws on a null file name, so a bestresult always holds a non-null
			// name.
			this.file = file.substring(0);
			this.row = row;
			this.value = value;
		}
	}
	
	private SysResThread[] threads = null;
	private BlockingQueue<SysResThread> threadsfree = null;
	
	/**
	 * Kept sorted by value, highest first; Insert holds it to at most N entries.
	 */
	private List<bestresult> bestresults = new Vector<bestresult>(100);

	private FichierTabule file = null;
	private int Target = -1;
	private DataOutputStream Out = null;
	private boolean[] excluded = null;

	/**
	 * Starts the research.
	 * @param classifier Classifier to use.
	 * @param paramfunc Parameters functions for the classifier.
	 * @param file The file.
	 * @param sortie Name of the result file.
	 * @param ModeleValidation Validation model to use for the classification.
	 * @param Nb The K if KFCV, the number of RandomSplit, ...
	 * @param nbCPU The number of threads to use.
	 * @throws Exception If the call to the classifier failed.
	 */
	public void Start(Classifier classifier,ClassifierParameterFunction paramfunc, FichierTabule file,String sortie,int ModeleValidation,int Nb, int nbCPU) throws Exception
	{
		// CheckFile must run first: it sets Target, file and Out, which CheckModel reads to write
		// the header line.
		CheckFile(file,sortie);
		CheckModel(ModeleValidation,Nb);

		// The target stays included in every combination; Compute skips it and never flips it.
		file.setExcludedColumn(Target,false);
		
		// Worker threads are reused across calls with the same nbCPU. With another count, the old
		// ones are interrupted, which ends them, and new threads are started.
		if(threads == null || threads.length != nbCPU)
		{
			threadsfree = new ArrayBlockingQueue<SysResThread>(nbCPU);
			if(threads != null) for(SysResThread thread : threads) thread.interrupt();
			threads = null;
			threads = new SysResThread[nbCPU];
			for(int i=0;i<nbCPU;i++)
			{
				threads[i] = new SysResThread();
				threads[i].start();
			}
		}
		
		for(int i=0;i<nbCPU;i++)
		{
			threads[i].FileThread(file);
			threads[i].Target = Target;
			threads[i].Nb = Nb;
			threads[i].ModeleValidation = ModeleValidation;
			// Each worker gets its own copy of the classifier, because the workers train
			// concurrently.
			threads[i].classifier = AbstractClassifier.makeCopy(classifier);
			threads[i].paramfunc = paramfunc;
		}
		
		// Compute returns once the last combination has been handed out, not when it is finished.
		// The wait below blocks until every worker has returned to the free queue.
		Compute(0);
synchronized (this) {
		while(threadsfree.size()!=nbCPU)
		{
			try {
				wait();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
}
		
		try
		{
			// Out is closed only after all workers are idle, so no worker writes a line after the
			// close.
			Out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the file consistency
	 * @param file Considered file.
	 * @param sortie Name of the result file.
	 */
	private void CheckFile(FichierTabule file,String sortie)
	{
		Target = file.Target();
		// Target() gives a negative value when there is not exactly one nominal column.
		if(Target<0) throw new IllegalArgumentException("Unable to find the target column in the file (zero or more than one nominal columns).");

		for(int x=0;x<file.Width();x++) if(file.isExcludedColumn(x)) throw new IllegalArgumentException("File contains excluded column => column "+x+" excluded.");
		for(int x=0;x<file.Width();x++) if(file.ColumnType(x)==FichierTabule.STRING && !file.isNominal(x)) throw new IllegalArgumentException("File contains STRING column, different of target column => colonne "+x+".");

		// The target column is forced to nominal so that the classifier sees a class attribute.
		file.setNominal(Target,true);
		
		this.file = file;
		// Compute flips this array in place. It is the array used for every combination, and each
		// worker receives it through Excluded.
		excluded = file.getExcludedColumn();
		
		try
		{
			Out = new DataOutputStream(new FileOutputStream(sortie));
		}
		catch (Exception E)
		{
			E.printStackTrace();
			throw new Error();
		}
	}
	
	/**
	 * Checks the validation model consistency.
	 * @param ModeleValidation Validation model to use for the classification.
	 * @param Nb The K if KFCV, the number of RandomSplit, ...
	 */
	private void CheckModel(int ModeleValidation,int Nb)
	{
		switch(ModeleValidation)
		{
			case SystematicResearchBQ.SPLIT:
			case SystematicResearchBQ.KFCV:
			case SystematicResearchBQ.BSCV:
				// Nb = 0 is accepted here; its meaning is left to Classification.
				if(Nb<0) throw new IllegalArgumentException("Bad value of Nb: "+Nb);
				try
				{
					// Header order matches the 0/1 flags written by the workers: every column
					// except the target, then the validation result.
					for(int i=0;i<file.Width();i++) if(i!=Target) Out.write(("\""+file.getColumnName(i)+"\" ").getBytes("ISO-8859-1"));
					switch(ModeleValidation) {
						case SystematicResearchBQ.SPLIT : Out.write("ValidationSPLIT ".getBytes("ISO-8859-1")); break;
						case SystematicResearchBQ.KFCV : Out.write("ValidationKFCV ".getBytes("ISO-8859-1")); break;
						case SystematicResearchBQ.BSCV : Out.write("ValidationBSCV ".getBytes("ISO-8859-1")); break;
					}
					Out.write("\n".getBytes("ISO-8859-1"));
				}
				catch (Exception E)
				{
					E.printStackTrace();
					throw new Error();
				}
				return;
			default: throw new IllegalArgumentException("Default: bad value of validation model: "+ModeleValidation+".");
		}
	}

	/**
	 * Method called to compute all cases for inclusion of a variable in the model and classifying the file.
	 * @param column Column we are currently computing.
	 */
	private void Compute(int column) throws InterruptedException
	{
		// A leaf of the recursion: one full include/exclude assignment. For W columns including
		// the target, 2^(W-1) leaves are produced.
		if(column==excluded.length)
		{
			// Blocks until a worker is idle, which limits the work in flight to nbCPU tasks.
			SysResThread free = getFreeThread();
			synchronized(free.lock)
			{
				free.Excluded(excluded);
				free.lock.notify();
			}
			return;
		}
		
		if(column==Target) Compute(column+1);
		else
		{
			// Excluded branch first, so the first combination dispatched excludes every variable.
			// Workers skip any case with fewer than two included columns.
			excluded[column] = true;
			Compute(column+1);
			// Restores the flag before the included branch. After the full recursion, every entry
			// of excluded is false again.
			excluded[column] = false;
			Compute(column+1);
		}
	}

	/**
	 * Adds a thread to the free thread list.
	 * @param thread SysResThread to add.
	 */
	synchronized private void addFreeThread(SysResThread thread)
	{
		synchronized (threadsfree)
		{
			try {
				threadsfree.put(thread);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Wakes Start, which waits on this object until the free queue is full again.
		notify();
	}
	
	/**
	 * Gets a free thread.
	 * @return The thread.
	 * @throws InterruptedException If the thread is interrupted.
	 */
	private SysResThread getFreeThread() throws InterruptedException
	{
		return threadsfree.take();
	}
	
	/**
	 * Inner class that allows to classify the file.
	 */
	private class SysResThread extends Thread
	{
		private int width = -1;
		public int Target = -1;
		private FichierTabule filethread = null;
		private Instances instances = null;
		private Classification classification = new Classification();
		public Classifier classifier = null;
		public ClassifierParameterFunction paramfunc = null;
		public int ModeleValidation = -1;
		public int Nb = -1;
		public Object lock = new Object();
		
		public SysResThread() {
			super();
		}
		
		public synchronized void Excluded(boolean[] excluded)
		{
			synchronized(this) {
				filethread.setExcludedColumn(excluded);
			}
		}
		
		public void FileThread(FichierTabule file)
		{
			filethread = FichierTabuleTools.Clone(file);
		}
		
		public void run()
		{
			while(true)
			{
				synchronized(lock) {
					try {
						// The worker registers itself as free while holding lock. Compute must
						// take the same lock to hand over a combination, so its notify cannot
						// arrive before this wait.
						addFreeThread(this);
						lock.wait();
					}
					catch (InterruptedException e) {
						return;
					}
				}
				
				width = filethread.Width();

				// At least two included columns, the target plus one variable, are needed before
				// classifying.
				if(1<width-filethread.nbExcludedColumn())
				{
					instances = FichierTabuleConverter.FichierTabuleToWekaInstances(filethread,"MonInstances");
					try {
						classification.Classify(instances,classifier,paramfunc,ModeleValidation,Nb);
					}
					catch (Exception e) {
						e.printStackTrace();
						throw new Error("");
					}
					
					// Out is shared by all workers; the lock keeps each result line whole.
					synchronized (Out) {
						try {
							// Flags follow the header order: 1 means the column was included, 0
							// that it was excluded.
							for(int i=0;i<width;i++) if(i!=Target) if(!filethread.isExcludedColumn(i)) Out.write("1 ".getBytes("ISO-8859-1")); else Out.write("0 ".getBytes("ISO-8859-1"));
							Out.write(String.valueOf(classification.Prediction()+"\n").getBytes("ISO-8859-1"));
						}
						catch (Exception E) {
							E.printStackTrace();
							throw new Error();
						}
					}
					
					instances = null;
				}
			}
		}
	}
	
	/**
	 * Inserts into bestresults in descending order, dropping the smallest entry first when N
	 * entries are already held, and returns the current smallest kept value. Each caller stores
	 * this return value as max, the threshold a row must beat.
	 */
	private double Insert(String file, int row, double value, int N)
	{
		int i = 0;
		int size = bestresults.size();
		
		// The smallest entry is removed even when the new value would rank below it. Callers only
		// call in that case when the value beats max, so the removal is justified.
		if(size==N) bestresults.remove(--size);
		
		// Ties go after existing equal values, so the earlier row ranks first.
		for(;i<size && value<bestresults.get(i).value;++i);
		
		bestresults.add(i, new bestresult(file,row,value));
		
		return bestresults.get(bestresults.size()-1).value;
	}
	
	/**
	 * Keeps the N best rows, by the value in column Column, across every file in Folder whose name
	 * contains Extension, and writes them to Folder/Result.
	 */
	public void BestResults(String Folder, String Extension, int N, String Column, String Result)
	{
		int nbErrors = 0;
		int colVal = -1;
		double max = 0.0;
		
		File[] list = new File(Folder).listFiles();
		FichierTabule tmpfile = null;
		
		bestresults.clear();
		
		for(int f=0;f<list.length;f++)
			if(list[f].getName().contains(Extension))
			{
				try {
					tmpfile = new FichierTabule(list[f].getAbsolutePath(),true);
					colVal = tmpfile.ColumnNumber(Column);
				}
				catch(Exception e)
				{
					// Unreadable files, or files lacking the column, are counted and skipped.
					System.err.println("Exception "+nbErrors++ + " - " + e.getMessage());
					continue;
				}
				
				final int height = tmpfile.Height();
				for(int y=0;y<height;y++)
					if(bestresults.size()<N || max < tmpfile.getValueDouble(y,colVal))
						max = Insert(list[f].getName(),y,tmpfile.getValueDouble(y,colVal),N);
				
				tmpfile = null;
			}
		
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(Folder+"/"+Result));
			// Writes exactly N lines; fewer than N candidate rows makes get(y) throw, and the
			// exception is caught just below.
			for(int y=0;y<N;y++)
				out.write(String.valueOf(bestresults.get(y).value+" "+bestresults.get(y).file+" "+bestresults.get(y).row+"\n").getBytes("ASCII"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Same selection as above, but done per file, writing the file's own best N rows to
	 * Best_<name> in Folder.
	 */
	public void BestResults(String Folder, String Extension, int N, String Column)
	{
		int nbErrors = 0;
		int colVal = -1;
		double max = 0.0;
		
		File[] list = new File(Folder).listFiles();
		FichierTabule tmpfile = null;
		
		DataOutputStream out = null;
		
		for(int f=0;f<list.length;f++)
			if(list[f].getName().contains(Extension))
			{

				try {
					tmpfile = new FichierTabule(list[f].getAbsolutePath(),true);
					colVal = tmpfile.ColumnNumber(Column);
				}
				catch(Exception e)
				{
					System.err.println("Exception "+nbErrors++ + " - " + e.getMessage());
					continue;
				}

				// The ranking restarts for each file, but max carries over from the previous file.
				// A row that does not beat that max is skipped once N entries are held.
				bestresults.clear();
				final int height = tmpfile.Height();
				for(int y=0;y<height;y++)
					if(bestresults.size()<N || max < tmpfile.getValueDouble(y,colVal))
						max = Insert(list[f].getName(),y,tmpfile.getValueDouble(y,colVal),N);

				try {
					out = new DataOutputStream(new FileOutputStream(Folder+"/Best_"+list[f].getName()));
					for(int y=0;y<N;y++)
						out.write(String.valueOf(bestresults.get(y).value+" "+bestresults.get(y).file+" "+bestresults.get(y).row+"\n").getBytes("ASCII"));
					out.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				tmpfile = null;
				out = null;
			}
	}
	
	/**
	 * @param file File containing multiple vectors of TAGS and the result of SystematicResearch in last column.
	 * @param N Number of best vector to store.
	 * @return A FichierTabule containing the N best vector of TAGs.
	 */
	public FichierTabule BestResults(FichierTabule file, int N)
	{
		final int height = file.Height();
		final int colVal = file.Width()-1;
		double max = 0.0;
		int[] types = file.ColumnType();
		
		int y = 0;
		// Every column but the last must be a 0/1 tag column of type 0, and the last must be the
		// type-1 score.
		for(y=0;y<types.length-1;y++) if(types[y] != FichierTabule.INTEGER) throw new IllegalArgumentException("Column "+y+" is not FichierTabule.INTEGER.");
		if(types[y] != FichierTabule.DOUBLE) throw new IllegalArgumentException("Last column is not FichierTabule.DOUBLE.");
		
		bestresults.clear();
		for(y=0;y<height;y++) if(bestresults.size()<N || max < file.getValueDouble(y,colVal)) max = Insert("",y,file.getValueDouble(y,colVal),N);
		
		FichierTabule result = new FichierTabule(N,types,"Best Results");
		result.setColumnsNames(file.getColumnsNames());
		
		// Rows are copied in descending score order; N larger than height makes get(y) throw.
		for(y=0;y<N;y++) FichierTabuleTools.CopyInstance(file,bestresults.get(y).row,result,y);
		
		return result;
	}
}
