package utils;

import com.google.common.base.Throwables;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import utils.times.Dates;

/**
 * Provides method to write on a log file, with summary information (using toString() method) at the end.
 *
 */
public class LogFile
{
	/** Current number of error(s). */
	private int nbErrors;

	/** Current number of exception(s). */
	private int nbExceptions;

	/** Handle on the FileOutputStream for Log file. */
	private DataOutputStream out = null;

	/**
	 * Nothing is opened here; StartNewLog must be called before any add method, or out is still
	 * null when they write.
	 */
	public LogFile()
	{
		super();
	}

	/**
	 * Start a new log file in given path.
	 * Automatically named as « Log_Object_Date_Time.log » where Object is the given object's name.
	 * Note : the architecture of given path must exists, else this method will throw an
	 * FileNotFoundException.
	 * @param objectclass ( = this ) Instance of object which use the log file (to get its name).
	 * @param path Architecture of given path must exists.
	 * @throws IllegalStateException
	 * @throws FileNotFoundException
	 */
	public void StartNewLog(final Object objectclass, final String path)
			throws FileNotFoundException, IllegalStateException
	{
		// Only one log can be open at a time; Stop sets out back to null and allows a new one.
		if(out!=null)
			throw new IllegalStateException("Log file already opened, therefore an execution is still running."+
				"\nCall method 'Stop()' before starting a new one.");

		// The counters reset at each new log, so Resume only covers the current file.
		nbExceptions = 0;
		nbErrors = 0;

		// The name uses the class's simple name, or "null", plus the date and time split by
		// underscores. Two logs started within the same time unit would share a file name.
		out = new DataOutputStream(new FileOutputStream(
				path+"/Log_"+(objectclass!=null?objectclass.getClass().getSimpleName():"null")+"_"+
				Dates.DateAAAAMMJJ("_")+"_"+Dates.Time("_")+".log"
				));
	}

	/**
	 * Stop current execution, by stopping the log file.
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public void Stop() throws IOException, IllegalStateException
	{
		if(out==null)
			throw new IllegalStateException("Any log file running.");

		// The summary is appended at the end, after all entries; out is set to null so isRunning
		// reports false.
		out.flush();
		out.write( "\n\n\n".getBytes("ASCII") );
		out.write( "Resume:\n".getBytes("ASCII") );
		out.write( this.Resume().toString().getBytes("ASCII") );
		out.flush();
		out.close();
		out = null;
	}

	/**
	 * Save on the log file an custom {@link Error}. The number of error is automatically increased.
	 * Errors' trace stack is automatically written, and if other comments are in the parameters list
	 * (even if null), the method writes them in the file.
	 * @param e Instance of {@link Error} that you want to add on the log file.
	 * @param comments Optional comments you want to add after the error.
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public synchronized void addNewError(final Error e, final String ... comments)
			throws UnsupportedEncodingException, IOException
	{
		++nbErrors;

		// Console streams are flushed first so earlier console output comes before this entry when
		// both go to the same place.
		System.out.flush();
		System.err.flush();
		out.flush();

		out.write(String.valueOf(nbErrors +" - "+Dates.DateAAAAMMJJ("/")+"=> "+Dates.Time(":")+"\n"
				).getBytes("ASCII"));
		out.write(String.valueOf(" - "+e.getMessage()+"\n").getBytes("ASCII"));
		out.write(String.valueOf(" - "+e.getLocalizedMessage()+"\n").getBytes("ASCII"));
		// toString gives e's class and message; the trace written on the next line points to
		// where e was thrown.
		out.write(String.valueOf(" - "+e.toString()+"\n").getBytes("ASCII"));
		out.write(String.valueOf(" - "+Throwables.getStackTraceAsString(e)+"\n\n").getBytes("ASCII"));
		out.flush();

		// A null comments array is skipped; a null element is still written, as the text "null".
		if(comments!=null)
			for (final String comment : comments)
				addComment(comment);
	}

	/**
	 * Save on the log file an custom {@link Exception}. The number of exceptions is automatically increased.
	 * Exceptions' trace stack is automatically written, and if other comments are in the parameters list
	 * (even if null), the method writes them in the file.
	 * @param e Instance of {@link Exception} that you want to add on the log file.
	 * @param comments Optional comments you want to add after the exception.
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public synchronized void addNewException(final Exception e, final String ... comments)
			throws UnsupportedEncodingException, IOException
	{
		++nbExceptions;

		System.out.flush();
		System.err.flush();
		out.flush();

		out.write(String.valueOf(nbExceptions +" - "+Dates.DateAAAAMMJJ("/")+"=> "+Dates.Time(":")+"\n"
				).getBytes("ASCII"));
		out.write(String.valueOf(" - "+e.getMessage()+"\n").getBytes("ASCII"));
		out.write(String.valueOf(" - "+e.getLocalizedMessage()+"\n").getBytes("ASCII"));
		out.write(String.valueOf(" - "+e.toString()+"\n").getBytes("ASCII"));
		out.write(String.valueOf(" - "+Throwables.getStackTraceAsString(e)+"\n\n").getBytes("ASCII"));
		out.flush();

		if(comments!=null)
			for (final String comment : comments)
				addComment(comment);
	}

	/**
	 * Add the comment given in parameter to the log file.
	 * All system's buffers are flushed before the comment is written.
	 * @param comment The comment to write in the log file.
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public synchronized void addComment(final String comment)
			throws UnsupportedEncodingException, IOException
	{
		System.out.flush();
		System.err.flush();
		out.flush();
		// getBytes("ASCII") turns characters outside ASCII into replacement bytes.
		out.write((comment+"\n\n").getBytes("ASCII"));
		out.flush();
	}

	/**
	 * Return a resume of the log's current state.
	 * There are "number of error(s)" and
	 * "number of exception(s)" written on different lines.
	 * @return Appendable A {@link StringBuilder} with the resume in and
	 *         internal {@link String}. By calling {@link StringBuilder#toString()},
	 *         you get the resume.
	 */
	public Appendable Resume()
	{
		final StringBuilder sb = new StringBuilder(1013);
		sb.append("Number of errors = ").append(nbErrors).append('\n');
		sb.append("Number of exceptions = ").append(nbExceptions).append('\n');
		return sb;
	}

	/**
	 * Getter method.
	 * @return <b>True</b> if a log file is writing in operation,
	 *         <b>false</b> else.
	 */
	public boolean isRunning()
	{
		return out!=null;
	}
}
