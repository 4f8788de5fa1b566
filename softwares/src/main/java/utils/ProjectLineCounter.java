package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Compte le nombre de lignes dans un ensemble d'accolades d'un projet (code
 * source JAVA).<br>
 * Classe non certifiée !!!
 *
 */
public class ProjectLineCounter
{
	public boolean verbose = false;

	public boolean DebugMode = false;

	/** Used by recursive method. */
	private FileFilter ff = (pathname) -> pathname.isDirectory() ||
			(pathname.isFile() && pathname.getName().charAt(0)!='.'
			&& (pathname.getName().endsWith(".java")
			|| pathname.getName().endsWith(".cpp")
			|| pathname.getName().endsWith(".cc")
			|| pathname.getName().endsWith(".cxx")
			|| pathname.getName().endsWith(".h")
			|| pathname.getName().endsWith(".hpp")
			|| pathname.getName().endsWith(".hxx")));

	/** Used by recursive method. */
	private StreamTokenizer st = null;

	/** Counts the number of lines of code in project's directories. */
	private int count = 0;

	private int countfiles = 0, countclasses = 0, countbraces = 0, countat = 0, countimport = 0,
			countifdef = 0, countdefine = 0, countinclude = 0;

	/** Counts all the lines of code in project's directories. */
	private int global = 0;

	private int globalfiles = 0, globalclasses = 0, globalbraces = 0, globalat = 0, globalimport = 0,
			globalifdef = 0, globaldefine = 0, globalinclude = 0;

	private enum Type {JAVA,CPP;};

	/** ProjectFileType. */
	private Type cft;

	/** Used by recursive method. Indique s'il y a eu un retour à la ligne. */
	private boolean newline = false;

	/** List of used projects directories. */
	private List<File> projects = new LinkedList<File>();

	public ProjectLineCounter()
	{
		super();
	}

	/**
	 * Add the project in parameter to the projects list.
	 * @param path URL of the project's root. The file must be a directory.
	 */
	public void AddProject(final String path)
	{
		AddProject(new File(path));
	}

	/**
	 * Add the project in parameter to the projects list.
	 * @param file Root of the project. File must be a directory.
	 */
	public void AddProject(final File file)
	{
		projects.add(file);
	}

	public void ClearProjets()
	{
		projects.clear();
	}

	/**
	 * Start to search in projects content and print the number of lines.
	 * Settings in this object must are used.
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @see {@link #Count()} to do the countdown.
	 * @see {@link #toString()}.
	 */
	public void Start() throws IOException
	{
		Iterator<File> iter = projects.iterator();

		// Global totals are reset for each Start; the per-project counts are reset in Count and
		// then added in.
		globalinclude = globalifdef = globalimport = globalat = globalbraces = global =
				globalclasses = globalfiles = globaldefine = 0;

		while(iter.hasNext())
		{
			Count(iter.next());

			globalfiles += countfiles;
			globalclasses += countclasses;
			global += count;
			globalbraces += countbraces;
			globalat += countat;
			globalimport += countimport;
			globalifdef += countifdef;
			globalinclude += countinclude;
			globaldefine += countdefine;

			if(verbose)
			{
				System.out.print("Sub-total:\n"+"\t- "+countfiles+" files\n"+"\t- "+
						countclasses+" classes\n"+"\t- "+count+" lines\n"+"\t- "+countbraces+
						" braces\n");
				// cft holds the type of the last file read, so the sub-total label follows that
				// file even in a mixed project.
				if(cft!=null)
				switch(cft)
				{
					case CPP:
						System.out.println("\t- "+countifdef+" #ifdef/#endif\n"
								+"\t- "+countinclude+" #include\n"
								+"\t- "+countdefine+" #define\n");
						break;
					case JAVA:
						System.out.println("\t- "+countat+" @\n"+"\t- "+countimport+" imports\n");
						break;
					// cft is still null in a project with no source files; the switch is then
					// skipped above.
					default:
						throw new IllegalStateException("Must not occur.");
				}
				System.out.println();
			}
		}
		iter = null;
	}

	/**
	 * Compte le nombre de ligne dans les directory en argument.
	 * @param file  le/les fichiers sources concernés.
	 * @throws IOException
	 */
	private void Count(final File file) throws IOException
	{
		if(file.isDirectory()==false)
			throw new IllegalArgumentException("The file must be a directory");

		countinclude = countifdef = countimport = countat = countbraces = count = countclasses = countfiles =
				countdefine = 0;

		CountRecursive(file);
	}

	/** Used by {@link Count(File)} */
	private void CountRecursive(final File file) throws IOException
	{
		// The old values are snapshots taken before each file, so the verbose line shows that
		// file's own counts.
		int oldcount = 0, oldclasses = 0, oldbraces = 0, oldat = 0, oldimport = 0,
				oldifdef = 0, oldinclude = 0, olddefine = 0;
		File[] files = file.listFiles(ff);
		// listFiles returns null when the directory cannot be read; it is then skipped.
		if (files==null)
			return;
		for (int i=0; i<files.length; ++i)
		{
			if(files[i].isDirectory())
				CountRecursive(files[i]);
			else
			{
				if(verbose)
				{
					oldcount = count;
					oldclasses = countclasses;
					oldbraces = countbraces;
					oldat = countat;
					oldimport = countimport;
					oldifdef = countifdef;
					oldinclude = countinclude;
					olddefine = countdefine;
					System.out.print(files[i]);
				}
				CountSingleFile(files[i]);
				if(verbose)
				{
					System.out.print(", "+(countclasses-oldclasses)+
							" classes, "+(count-oldcount)+" lines, "+(countbraces-oldbraces)+" braces, ");
					switch(cft)
					{
						case CPP:
							System.out.println((countifdef-oldifdef)+" #ifndef/#endif, "+
									(countinclude-oldinclude)+" #include, "+(countdefine-olddefine)+" #define");
							break;
						case JAVA:
							System.out.println((countat-oldat)+" @, "+(countimport-oldimport)+" imports");
							break;
						default:
							throw new IllegalStateException("Must not occur.");
					}
				}
			}
		}
		files = null; // Aide au Garbage Collector
	}

	/**
	 * Compte le nombre de ligne dans le fichier source en argument.
	 * @param file  le fichier source concerné.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void CountSingleFile(final File file)
			throws FileNotFoundException, IOException
	{
		// cft keeps its previous value for any other extension when this method is called
		// directly.
		if(file.getName().endsWith(".java"))
			cft = Type.JAVA;
		else if(file.getName().endsWith(".cpp"))
			cft = Type.CPP;
		else if(file.getName().endsWith(".cc"))
			cft = Type.CPP;
		else if(file.getName().endsWith(".cxx"))
			cft = Type.CPP;
		else if(file.getName().endsWith(".h"))
			cft = Type.CPP;
		else if(file.getName().endsWith(".hpp"))
			cft = Type.CPP;
		else if(file.getName().endsWith(".hxx"))
			cft = Type.CPP;

		final FileInputStream fis = new FileInputStream(file);
		final InputStreamReader isr = new InputStreamReader(fis);
		final BufferedReader br = new BufferedReader(isr);
		st = new StreamTokenizer(br);
		// Comments are dropped by the tokenizer and are therefore never counted as lines.
		st.slashSlashComments(true);
		st.slashStarComments(true);
		st.eolIsSignificant(true);

		++countfiles;
		// A line is counted only once, on its first significant token; newline is set again at
		// each end of line.
		newline = true;
		int token;
		do{
			token = st.nextToken();
			if(DebugMode) System.out.println(st.toString()+" "+token+"     count = "+count);
			switch (token)
			{
				// StreamTokenizer parses numbers by default, so a line starting with a number is a
				// code line too.
				case StreamTokenizer.TT_NUMBER:
					if(newline)
					{
						if(DebugMode) System.out.println("NewLine.");
						++count;
						newline = false;
					}
					break;
				case StreamTokenizer.TT_WORD:
					switch (st.sval)
					{
						// The rest of a class or import line is skipped, so those lines count as
						// classes or imports but not as code lines.
						case "class":
							++countclasses;
							SkipLine(st);
							break;
						case "import":
							++countimport;
							SkipLine(st);
							break;
						default:
							if(newline)
							{
								if(DebugMode) System.out.println("NewLine.");
								++count;
								newline = false;
							}
							break;
					}
					break;
				// TT_EOL is returned only because eolIsSignificant(true) is set above.
				case StreamTokenizer.TT_EOL:
				case StreamTokenizer.TT_EOF:
					newline = true;
					break;
				case '@':
					++countat;
					SkipLine(st);
					break;
				case '#':
					// The directive name comes as a separate word token after '#'.
					token = st.nextToken();
					if(token==StreamTokenizer.TT_WORD)
					{
						switch(st.sval)
						{
							case "ifndef":
							case "endif":
								++countifdef;
								SkipLine(st);
								break;
							case "include":
								++countinclude;
								SkipLine(st);
								break;
							case "define":
								++countdefine;
								SkipLine(st);
								break;
							default:
								if(newline)
								{
									if(DebugMode) System.out.println("NewLine.");
									++count;
									newline = false;
								}
								break;
						}
					}
					break;
				case '{':
				case '}':
					// A brace starting a line that is followed by an end of line or ';' counts as
					// a brace only; anything else counts as a code line. The token read ahead is
					// consumed; newline is cleared once the line is counted, so a later token on
					// the same line is not counted again.
					if(newline)
					{
						switch(st.nextToken())
						{
							case StreamTokenizer.TT_EOL:
							case ';':
								++countbraces;
								break;
							default:
								++count;
								newline = false;
								if(DebugMode) System.out.println("NewLine.");
								break;
						}
					}
					break;
				default:
					if(newline)
					{	++count;
						newline = false;
						if(DebugMode) System.out.println("NewLine.");
					}
					break;
				}
		}while(token!=StreamTokenizer.TT_EOF);
		// Closing the BufferedReader also closes the streams under it.
		br.close();
		st = null; // Aide au Garbage Collector
	}

	/** Skips tokens up to the end of the current line (or of the file). */
	private void SkipLine(final StreamTokenizer st) throws IOException
	{
		// Ends on end of line or end of file, so the loop always stops; newline is set so the next
		// token starts a new line.
		while(st.nextToken()!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF)
			;
		newline = true;
	}

	/**
	 * Return the count of the last {@link #Count(File)} operation.
	 * @return int  le nombre de lignes du dernier {@link #Count(File)}
	 *          effectué
	 */
	public int Count()
	{
		return count;
	}

	public int Braces()
	{
		return countbraces;
	}

	public int Imports()
	{
		return countimport;
	}

	public int Classes()
	{
		return countclasses;
	}

	public int At()
	{
		return countat;
	}

	public int Ifdef()
	{
		return countifdef;
	}

	/**
	 * Return informations after a {@link #Start()} call.
	 * @return The string containing the total.
	 */
	@Override
	public String toString()
	{
		return "Total:\n"+"\t- "+globalfiles+" files\n"+"\t- "+
				globalclasses+" classes\n"+"\t- "+global+" lines\n"+"\t- "+globalbraces+
				" braces\n"+"\t- "+globalat+" @\n"+"\t- "+globalimport+" imports\n"+
				"\t- "+globalifdef+" #ifdef/#endif\n"+
				"\t- "+globalinclude+" #include\n"+
				"\t- "+globaldefine+" #define\n";
	}
}
