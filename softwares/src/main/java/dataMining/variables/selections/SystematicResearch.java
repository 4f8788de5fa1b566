/*
 * Runs an exhaustive feature search in which every subset of the non-target columns is scored by a
 * Weka classifier and written as one output line. Start checks the table, writes a header, starts
 * a pool of worker threads, and then calls Compute. Compute walks a binary tree over the columns
 * and hands each finished exclusion pattern to an idle worker. Workers register in threadsfree and
 * sleep on their own lock, and Start returns once all of them are idle again. The BestResults
 * methods read score tables and keep the rows with the N highest values of one column.
 */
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
import java.util.ArrayList;
import java.util.List;

import lists.ListIO;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.core.Instances;

/** Recherche systématique des meilleures colonnes */

public class SystematicResearch 
{
	/**
	 * Validation model codes accepted by CheckModel; each selects the header tag written after the
	 * column names.
	 */
	public static final int SPLIT = 0;
	public static final int KFCV = 1;
	public static final int BSCV = 2;
	
	/**
	 * One ranked candidate: source file name, row index in it and the compared score.
	 */
	private class bestresult
	{
		public String file = null;
		public int row = -1;
		public double value;

		public bestresult(String file, int row, double value)
		{
			this.file = file.substring(0);
			this.row = row;
			this.value = value;
		}
	}

	private SysResThread[] threads = null;
	/**
	 * Indices of idle workers, added by addFreeThread and removed by getFreeThread; its size
	 * equals the worker count only when no job is running.
	 */
	public List<Integer> threadsfree = new ArrayList<Integer>(13);
	private List<bestresult> bestresults = new ArrayList<bestresult>(100);
	private FichierTabule file = null;
	private int Target = -1;
	/**
	 * Shared result stream; workers lock on it so lines from different threads do not interleave.
	 */
	private DataOutputStream Out = null;
	/**
	 * One flag per file column; Compute flips the non-target entries to enumerate the subsets.
	 */
	private boolean[] excluded = null;

	public void Start(Classifier classifier, ClassifierParameterFunction paramfunc, FichierTabule file, String sortie, int ModeleValidation, int Nb, int nbCPU) throws Exception
	{
		// Vérification du fichier de données
		CheckFile(file, sortie);
		// CheckModel writes through Out and reads this.file, both set by CheckFile, so this call
		// must come second.
		CheckModel(ModeleValidation, Nb);
		
		// La colonne cible reste active.
		file.setExcludedColumn(Target, false);
		
		// On the first call, nbCPU workers are started, and Start waits until each has reported
		// idle so none can miss its first notify.
		if (threads == null)
		{
			threads = new SysResThread[nbCPU];
			for (int i = 0 ; i < nbCPU ; i++)
			{
				threads[i] = new SysResThread(this, i);
				threads[i].start();
			}

			synchronized(this)
			{
				while (threadsfree.size() != nbCPU)
				{
					try { wait(); }
					catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		}
		else if (threads.length != nbCPU)
		{	// Réallouer les threads, si le nombre de CPU change !
			// Interrupting a worker blocked in lock.wait makes its run method return; the new pool
			// is then started and awaited the same way.
			for (SysResThread thread : threads) thread.interrupt();
			threads = null;
			synchronized (threadsfree) { threadsfree.clear(); }
			threads = new SysResThread[nbCPU];
			for (int i = 0 ; i < nbCPU ; i++)
			{
				threads[i] = new SysResThread(this, i);
				threads[i].start();
			}

			synchronized(this)
			{
				while (threadsfree.size() != nbCPU)
				{
					try { wait(); }
					catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		}
		
		// Each worker gets its own clone of the table and its own classifier from
		// AbstractClassifier.makeCopy, so parallel jobs do not change shared objects.
		for (int i = 0 ; i < nbCPU ; i++)
		{
			threads[i].FileThread(file);
			threads[i].Target = Target;
			threads[i].Nb = Nb;
			threads[i].ModeleValidation = ModeleValidation;
			threads[i].classifier = AbstractClassifier.makeCopy(classifier);
			threads[i].paramfunc = paramfunc;
		}
		
		if (threadsfree.size() != nbCPU)
		{
			System.out.println("Souci before: threadsfree.size() != nbCPU  ==>  "+threadsfree.size());
			ListIO.Display(threadsfree, " ");
			System.exit(0);
		}

		// With five columns and target 2, the recursion visits 2^4 = 16 patterns, from all columns
		// active to only the target active.
		Compute(0);
		// Waiting until every worker is idle again ensures all results are written before Out is
		// closed.
		synchronized(this)
		{
			while (threadsfree.size() != nbCPU)
			{
				try { wait(); }
				catch (InterruptedException e) { e.printStackTrace(); }
			}
		}	

		try { Out.close(); }
		catch (IOException e) { e.printStackTrace(); }
	}

	private void CheckFile(FichierTabule file, String sortie)
	{
		// A negative index from the file means it has no target column.
		Target = file.Target();

		if (Target < 0)
			throw new IllegalArgumentException("Unable to find the target column in the file.");
		
		int x;
		// Le fichier de données ne doit pas posséder de colonne à exclure !
		for (x = 0 ; x < file.Width() ; x++)
			if (file.isExcludedColumn(x))
				throw new IllegalArgumentException("File contains excluded column => column " + x + " excluded.");

		// Le fichier de données ne doit pas posséder de colonne String, autre que la colonne cible.
		for (x = 0 ; x < file.Width() ; x++)
		{
			// Nominal string columns are allowed; only non-nominal STRING columns other than the
			// target are refused.
			if (x != Target && file.ColumnType(x) == FichierTabule.STRING && !file.isNominal(x))
				throw new IllegalArgumentException("File contains STRING column, different of target column => colonne "+x+".");
		}
		
		// The target is forced nominal because each worker refuses a non-nominal class attribute.
		file.setNominal(Target, true);
		this.file = file;
		excluded = file.getExcludedColumn();
		
		// Ouvrir le fichier de sortie
		try { Out = new DataOutputStream(new FileOutputStream(sortie)); }
		catch (java.lang.Exception E)
		{
			E.printStackTrace();
			throw new Error();
		}
	}
	
	private void CheckModel(int ModeleValidation, int Nb)
	{
		switch (ModeleValidation)
		{
		case SPLIT:
		case KFCV:
		case BSCV:
			// Zero is accepted; only a negative Nb is refused.
			if (Nb < 0)
				throw new IllegalArgumentException("Bad value of Nb: "+Nb);

			// Ecrire la première ligne
			try 
			{
				// Quoted names of the non-target columns in file order, matching the 1/0 flags
				// each worker writes per line.
				for (int i = 0 ; i < file.Width() ; i++)
					if (i != Target)
						Out.write(("\""+ file.getColumnName(i) + "\" ").getBytes("ISO-8859-1"));
				switch (ModeleValidation)
				{
					case SPLIT: Out.write("ValidationSPLIT ".getBytes("ISO-8859-1")); break;
					case KFCV: Out.write("ValidationKFCV ".getBytes("ISO-8859-1")); break;
					case BSCV: Out.write("ValidationBSCV ".getBytes("ISO-8859-1")); break;
				}				
				Out.write("\n".getBytes("ISO-8859-1"));
			}
			catch (java.lang.Exception E)
			{
				E.printStackTrace();
				throw new Error();
			}
			return;
			
		default: throw new IllegalArgumentException("Default: bad value of validation model: "+ModeleValidation+".");
		}
	}

	/**
	 * Depth-first over column indices: each non-target column is tried active first and excluded
	 * second, while the target is passed through unchanged.
	 */
	private void Compute(int column) throws InterruptedException
	{
		if (column == excluded.length)
		{	// Chemin complet : confier les exclusions à un thread libre
			int free = getFreeThread();
			// The worker registered as free while holding this lock and releases it only inside
			// wait, so acquiring it here means the worker is waiting and the notify cannot be
			// lost.
			synchronized (threads[free].lock)
			{
				threads[free].Excluded(excluded);
				threads[free].lock.notify();
			}
			return;
		}

		if (column == Target)
			Compute(column+1);
		else
		{
			/** Chemins gauche et droite **/
			excluded[column] = false; Compute(column+1);
			excluded[column] = true; Compute(column+1);
		}
	}

	/**
	 * Synchronized on this so the notify wakes Start or getFreeThread, both of which wait on the
	 * same monitor.
	 */
	private synchronized void addFreeThread(int number)
	{
		synchronized (threadsfree)
		{
			threadsfree.add(number);
		}
		notify();
	}

	/**
	 * Waits on this until a worker is idle, then takes the oldest entry in threadsfree.
	 */
	private synchronized int getFreeThread() throws InterruptedException
	{
		while (threadsfree.isEmpty())
		{
			try { wait(); }
			catch (InterruptedException e) { e.printStackTrace(); } 
		}

		int free;
		synchronized(threadsfree)
		{
			free = threadsfree.get(0);
			threadsfree.remove(0);
		}
		
		return free;
	}

	private class SysResThread extends Thread
	{
		private SystematicResearch parent = null;
		private int number = -1;
		private int width = -1;
		public int Target = -1;
		private FichierTabule filethread = null;
		private Instances instances = null;
		private Classification classification = new Classification();
		public Classifier classifier = null;
		public int ModeleValidation = -1;
		public int Nb = -1;
		public ClassifierParameterFunction paramfunc = null;
		/**
		 * Monitor the worker sleeps on between jobs; Compute notifies it after passing the
		 * exclusion pattern.
		 */
		public Object lock = new Object();

		public SysResThread(SystematicResearch parent, int number)
		{
			this.parent = parent;
			this.number = number;
		}

		/**
		 * Synchronized methode !!!!!
		 * @param excluded
		 */
		public synchronized void Excluded(boolean[] excluded)
		{
			synchronized (filethread)
			{
				filethread.setExcludedColumn(excluded);
			}
		}

		public void FileThread(FichierTabule file)
		{
			filethread = FichierTabuleTools.Clone(file);
		}

		public void run()
		{
			while (true)
			{	// On attend un signal...
				synchronized (lock)
				{
					try
					{
						// Registers as free while holding lock, which is released only when wait
						// starts.
						parent.addFreeThread(number);
						lock.wait();
					}
					catch (InterruptedException e) { return; }
				}

				width = filethread.Width();
				
				// Runs only with the target plus at least one other active column; the pattern
				// with every other column excluded produces no line.
				if (1 < width - filethread.nbExcludedColumn())	// == 0 ==> default class ! == ZeroR !
				{
					instances = FichierTabuleConverter.FichierTabuleToWekaInstances(filethread, "MonInstances");
					if (!instances.classAttribute().isNominal())
						throw new IllegalArgumentException("Target/Class column is not nominal.");

					try
					{
						// A failing classification is printed and skipped; no line is written and
						// the worker loops back to idle.
						classification.Classify(instances, classifier, paramfunc, ModeleValidation, Nb);
					}
					catch (Exception e) { e.printStackTrace(); instances = null; continue; }
	
					synchronized(parent.Out)
					{
						try
						{
							// One 1 or 0 per non-target column, in header order, followed by
							// classification.Prediction() at the end of the line.
							for (int i = 0 ; i < width ; i++)
							{
								if (i != Target)
								{
									if (!filethread.isExcludedColumn(i))
										parent.Out.write("1 ".getBytes("ISO-8859-1"));
									else
										parent.Out.write("0 ".getBytes("ISO-8859-1"));
								}
							}
							parent.Out.write(String.valueOf(classification.Prediction()+"\n").getBytes("ISO-8859-1"));
						}
						catch (java.lang.Exception E)
						{
							E.printStackTrace();
							throw new Error();
						}						
					}
	
					instances = null;
				}
			}
		}
	}

	/** Ajouter result dans la liste triée...
	  * @return la précition min des résultats conservés. **/
	private double Insert(String file, int row, double value, int N)
	{
		// Keeps bestresults sorted by descending value with at most N entries and returns the
		// smallest kept value. With N = 3 and [0.9, 0.8, 0.7], inserting 0.85 removes 0.7, stops
		// at index 1 and gives [0.9, 0.85, 0.8], returning 0.8. Equal values go before existing
		// ones.
		int i = 0; int size = bestresults.size();
		if (size == N) bestresults.remove(--size);
		
		while ((i < size) && (value < bestresults.get(i).value))
			++i;

		// Ajouter dans la liste...
		bestresults.add(i, new bestresult(file, row, value));
		return bestresults.get(bestresults.size()-1).value;
	}

	public void BestResults(String Folder, String Extension, int N, String Column, String Result)
	{
		// Ranks rows of all matching files in one list; max holds the smallest kept value, so a
		// row enters only while the list is short or when it beats that value.
		int nbErrors = 0;
		int colVal = -1;
		double max = 0;
		// A file matches when its name contains Extension anywhere, not only at the end.
		File[] list = new File(Folder).listFiles();
		FichierTabule tmpfile = null;
		bestresults.clear();

		for (int f = 0 ; f < list.length ; f++)
		{
			if (list[f].getName().contains(Extension))
			{
				try
				{
					tmpfile = new FichierTabule(list[f].getAbsolutePath(), true);
					colVal = tmpfile.ColumnNumber(Column);
				}
				catch (Exception e)
				{	// Ne PAS détruire la liste courante.
					// A file that cannot be read or lacks Column is counted and skipped, and the
					// ranking built so far is kept.
					System.err.println("Exception "+nbErrors++ +" - "+e.getMessage());
					continue;
				}

				int i, height = tmpfile.Height();
				for (i = 0 ; i < height ; i++)
				{	// Ajouter la ligne, si placé dans les N premiers !
					if ((bestresults.size() < N) || (max < tmpfile.getValueDouble(i, colVal)))
						max = Insert(list[f].getName(), i, tmpfile.getValueDouble(i, colVal), N);
				}

				tmpfile = null;
			}
		}

		try
		{
			// Writes one line per kept row, in descending order: value, source file name and row
			// index.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(Folder+"/"+Result));
				
			// Sauvegarder les N meilleurs résultats dans un seul fichier !
			for (int i = 0 ; i < N ; i++)
			{
				out.write(String.valueOf(bestresults.get(i).value+" "+bestresults.get(i).file+" "+bestresults.get(i).row+"\n").getBytes("ASCII"));
			}
			
			out.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public void BestResults(String Folder, String Extension, int N, String Column)
	{
		// Same ranking as above but per file: bestresults is cleared for each file, and the result
		// goes to Best_ plus that file's name in the same folder.
		int nbErrors = 0;
		int colVal = -1;
		double max = 0;
		File[] list = new File(Folder).listFiles();
		FichierTabule tmpfile = null;
		int i, y, height;
		DataOutputStream out = null;

		for (i = 0 ; i < list.length ; i++)
		{
			if (list[i].getName().contains(Extension))
			{
				try
				{
					tmpfile = new FichierTabule(list[i].getAbsolutePath(), true);
					colVal = tmpfile.ColumnNumber(Column);
				}
				catch (Exception e)
				{	// Ne PAS détruire la liste courante.
					System.err.println("Exception "+nbErrors++ +" - "+e.getMessage());
					continue;
				}

				bestresults.clear();
				height = tmpfile.Height();
				for (y = 0 ; y < height ; y++)
				{	// Ajouter la ligne, si placé dans les N premiers !
					if ((bestresults.size() < N) || (max < tmpfile.getValueDouble(y, colVal)))
						max = Insert(list[i].getName(), y, tmpfile.getValueDouble(y, colVal), N);
				}

				try
				{
					out = new DataOutputStream(new FileOutputStream(Folder+"/Best_"+list[i].getName()));
					
					// Sauvegarder un fichier par fichier de résultats !
					for (y = 0 ; y < N && y < bestresults.size() ; y++)
					{
						out.write(String.valueOf(bestresults.get(y).value+" "+bestresults.get(y).file+" "+bestresults.get(y).row+"\n").getBytes("ASCII"));
					}
					
					out.close();
				}
				catch (Exception e) { e.printStackTrace(); }

				tmpfile = null;
				out = null;
			}
		}
	}

	public FichierTabule BestResults(FichierTabule file, int N)
	{	// Une seule colonne C donne les résultats
		// Expects INTEGER columns followed by one DOUBLE score column and ranks rows by that last
		// column.
		int height = file.Height();
		int colVal = file.Width() - 1;
		double max = 0;
		int[] types = file.ColumnType();
		int y;

		for (y = 0; y < types.length - 1 ; y++)
			if (types[y] != FichierTabule.INTEGER)
				throw new IllegalArgumentException("Column " + y + " is not FichierTabule.INTEGER.");
		// After the loop, y is the last column index, so this checks the score column.
		if (types[y] != FichierTabule.DOUBLE)
			throw new IllegalArgumentException("Last column is not FichierTabule.DOUBLE.");

		bestresults.clear();
		for (int i = 0 ; i < height ; i++)
		{
			// Ajouter la ligne, si placé dans les N premiers !
			if ((bestresults.size() < N) || (max < file.getValueDouble(i, colVal)))
				max = Insert("", i, file.getValueDouble(i, colVal), N);
		}
		
		// Copies the kept rows in descending score order, with the same column types and names as
		// the input.
		FichierTabule result = new FichierTabule(bestresults.size(), types, "Best Results");
		result.setColumnsNames(file.getColumnsNames());
		for (y = 0 ; y < bestresults.size() ; y++)
			FichierTabuleTools.CopyInstance(file, bestresults.get(y).row, result, y);

		return result;
	}
}
