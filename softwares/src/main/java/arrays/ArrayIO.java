/*
 * Reads and writes numeric arrays as text files, and prints arrays of many element types to
 * standard output. A file made by Write starts with one '#' header line stamped by Dates. Next
 * comes a dimension line (a count for 1D, width and height for 2D), then the values row by row.
 * The readers skip leading lines until an integer token appears, read the dimensions, then read
 * exactly that many values. The function format stores one "index value" pair per line and is read
 * back in two passes, the first of which sizes the array. Every method is static and there are no
 * fields.
 */
package arrays;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Scanner;

import utils.times.Dates;

/**
 * Overloads are split by element type and shape. The Write overloads produce what ReadInt1D,
 * ReadDouble1D, ReadInt2D and ReadDouble2D consume, and WriteAsFunction produces what
 * ReadAsFunctionInt1D consumes.
 */
public class ArrayIO {
	/** 
	* Reads 1D array on disk
	*/
	public static int[] ReadInt1D(File file) throws IOException {
		// The progress text is printed without a newline and flushed so it shows before the read.
		// " successfully." completes the same console line.
		System.out.print("Reading 1D array '" +file.getAbsolutePath() + "'...");
		System.out.flush();
		// Scanner splits tokens on whitespace, so a file written with a separator such as ","
		// cannot be read back here; use " " or "\t".
		Scanner in = new Scanner(new FileInputStream(file.getAbsolutePath()));
		
		// Skip all comments (start with '#')
		while (in.hasNext() && !in.hasNextInt())
			in.nextLine();
		// The skip loop drops whole lines until the next token parses as an int, which removes the
		// '#' header. Running out of tokens this way means the dimension line was never reached.
		if (!in.hasNext())
			throw new IOException("End of file, dimensions not found.");
		
		// The first integer is the element count and exactly that many tokens follow; extra text
		// after them is ignored. For example "3\n10 20 30" gives {10, 20, 30}.
		final int size = in.nextInt();
		int[] Tab = new int[size];
		for (int y=0;y<size;y++)
			Tab[y] = in.nextInt();
		// Closing the Scanner also closes the FileInputStream it wraps.
		in.close();
		
		System.out.println(" successfully.");
		System.out.flush();
		return(Tab);
	}
	
	/** 
	* Reads 1D array on disk
	*/
	public static double[] ReadDouble1D(File file) throws IOException {
		System.out.print("Reading 1D array '" +file.getAbsolutePath() + "'...");
		System.out.flush();
		Scanner in = new Scanner(new FileInputStream(file.getAbsolutePath()));
		
		// Skip all comments (start with '#')
		while (in.hasNext() && !in.hasNextInt())
			in.nextLine();
		if (!in.hasNext())
			throw new IOException("End of file, dimensions not found.");
		
		// The count must still be an integer token, because the skip loop stops only at
		// hasNextInt.
		final int size = in.nextInt();
		double[] Tab = new double[size];
		for (int y=0;y<size;y++)
			Tab[y] = Double.valueOf(in.next());
		in.close();
		
		System.out.println(" successfully.");
		System.out.flush();
		return(Tab);
	}
	
	/** 
	* Writes 1D array on disk, using 'Separator' to separate column values
	*/
	public static void Write(int Tab[],
		String Name,
		String Separator) throws IOException {
		int x;
		// The output is the header line, a line with the count, then all values on one line. For
		// {3, 5, 7} with " " that is "3" then "3 5 7".
		final int size = Tab.length;
		
		// We begin the writing of output file
		System.out.print("Writing 1D array '" + Name + "'...");
		System.out.flush();

		// Creation of the output file
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(Name));

		// File informations
		Out.write(String.valueOf("# File written with a java class created by John DOE, on " +
			Dates.Date() + " at " + Dates.Time(":") + "\n").getBytes("ASCII"));
		// The header starts with '#', not an integer, so the readers skip it and this count line
		// is the first integer they see.
		Out.write(String.valueOf(	size + "\n").getBytes("ASCII"));
		
		// Data
		for (x=0;x<size-1;x++)
			Out.write(String.valueOf(Tab[x] + Separator).getBytes("ASCII"));
		// After the loop x equals size-1, so the last value gets a newline instead of a separator
		// and no trailing separator is left.
		Out.write(String.valueOf(	Tab[x] + "\n").getBytes("ASCII"));
		
		Out.close();
		System.out.println(" successfully.");
		System.out.flush();
	}
	
	/** 
	* Writes 1D array on disk, using 'Separator' to separate column values
	*/
	public static void Write(double Tab[],
		String Name,
		String Separator) throws IOException {
		int x;
		// Same layout as the int version. Doubles are concatenated with Double.toString, e.g. 0.1
		// as "0.1" and 0.00001 as "1.0E-5", and ReadDouble1D parses both back to the same values.
		final int size = Tab.length;
		
		// On commence à écrire le fichier "Name"
		System.out.print("Writing 1D array '" + Name + "'...");
		System.out.flush();

		// Création du fichier de sortie
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(Name));

		// File informations
		Out.write(String.valueOf("# File written with a java class created by John DOE, on " +
			Dates.Date() + " at " + Dates.Time(":") + "\n").getBytes("ASCII"));
		// The count line comes before the values, as ReadDouble1D expects.
		Out.write(String.valueOf(	size + "\n").getBytes("ASCII"));
		for (x=0;x<size-1;x++)
			Out.write(String.valueOf(Tab[x] + Separator).getBytes("ASCII"));
		// The final value closes the line with a newline rather than Separator.
		Out.write(String.valueOf(	Tab[x] + "\n").getBytes("ASCII"));
		
		Out.close();
		System.out.println(" successfully.");
		System.out.flush();
	}
	
	/** 
	* Writes 2D array on disk, using 'Separator' to separate column values
	*/
	public static void Write(int Tab[][],
		String Name,
		String Separator) throws IOException {
		int x,y;
		// The width is taken from the first row and every row is printed up to index w1, so all
		// rows are treated as having the first row's length.
		final int width = Tab[0].length, height = Tab.length, w1=width-1;
		
		// On commence à écrire le fichier "Name"
		System.out.print("Writing 2D array '" + Name + "'...");
		System.out.flush();

		// Création du fichier de sortie
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(Name));

		// File informations
		Out.write(String.valueOf("# File written with a java class created by John DOE, on " +
			Dates.Date() + " at " + Dates.Time(":") + "\n").getBytes("ASCII"));
		// The dimension line holds width then height, the order ReadInt2D reads them back. Two
		// rows of three columns with " " give "3 2".
		Out.write(String.valueOf(	width + Separator + height + "\n").getBytes("ASCII"));
		
		// Each row becomes one text line of width values.
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++)
				Out.write(String.valueOf(Tab[y][x] + Separator).getBytes("ASCII"));
			// w1 is the last column index, so the row ends with a newline instead of a separator.
			Out.write(String.valueOf(	Tab[y][w1] + "\n").getBytes("ASCII"));
		}
		Out.close();
		System.out.println(" successfully.");
		System.out.flush();
	}
	
	/** 
	* Writes 2D array on disk, using 'Separator' to separate column values
	*/
	public static void Write(double Tab[][],
		String Name,
		String Separator) throws IOException {
		int x,y;
		// Same shape rules as the int overload: the width comes from row 0.
		final int width = Tab[0].length, height = Tab.length, w1=width-1;
		
		// On commence à écrire le fichier "Name"
		System.out.print("Writing 2D array '" + Name + "'...");
		System.out.flush();

		// Création du fichier de sortie
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(Name));

		// File informations
		Out.write(String.valueOf("# File written with a java class created by John DOE, on " +
			Dates.Date() + " at " + Dates.Time(":") + "\n").getBytes("ASCII"));
		// Width first, then height, matching ReadDouble2D.
		Out.write(String.valueOf(	width + Separator + height + "\n").getBytes("ASCII"));
		// Each row of doubles is written on its own line in Double.toString form.
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++)
				Out.write(String.valueOf(Tab[y][x] + Separator).getBytes("ASCII"));
			Out.write(String.valueOf(	Tab[y][w1] + "\n").getBytes("ASCII"));
		}
		Out.close();
		System.out.println(" successfully.");
		System.out.flush();
	}
	
	/** 
	* Reads 2D array on disk
	*/
	public static int[][] ReadInt2D(File file) throws IOException {
		System.out.print("Reading 2D array '" +file.getAbsolutePath() + "'...");
		System.out.flush();
		Scanner in = new Scanner(new FileInputStream(file.getAbsolutePath()));
		
		// Skip comments
		while (in.hasNext() && !in.hasNextInt())
			in.nextLine();
		if (!in.hasNext())
			throw new IOException("End of file, dimensions not found.");
		// Scanner ignores line breaks, so values only need to follow row-major order after the two
		// dimensions. For example "3 2 1 2 3 4 5 6" gives rows {1,2,3} and {4,5,6}.
		final int width = in.nextInt();
		final int height = in.nextInt();
		// Rows are indexed by y up to height and columns by x up to width, so Tab[y][x] matches
		// the written layout.
		int[][] Tab = new int[height][width];
		for (int y=0;y<height;y++)
			for (int x=0;x<width;x++)
				Tab[y][x] = in.nextInt();
		in.close();
		
		System.out.println(" successfully.");
		System.out.flush();
		return(Tab);
	}
	
	/** 
	* Reads 2D array on disk
	*/
	public static double[][] ReadDouble2D(File file) throws IOException {
		System.out.print("Reading 2D array '" +file.getAbsolutePath() + "'...");
		System.out.flush();
		Scanner in = new Scanner(new FileInputStream(file.getAbsolutePath()));
		
		// Skip comments
		while (in.hasNext() && !in.hasNextInt())
			in.nextLine();
		if (!in.hasNext())
			throw new IOException("End of file, dimensions not found.");
		// The dimension tokens are integers even in a file of doubles.
		final int width = in.nextInt();
		final int height = in.nextInt();
		double[][] Tab = new double[height][width];
		for (int y=0;y<height;y++)
			for (int x=0;x<width;x++)
				Tab[y][x] = Double.valueOf(in.next());
		in.close();
		
		System.out.println(" successfully.");
		System.out.flush();
		return(Tab);
	}
	
	/**
	* Writes a 1D array as a function (x associated to its array value)<br>
	*/
	public static void WriteAsFunction(int Tab[],
		String Name) throws IOException {
		int x;
		// No count line is written. Each line holds the index, one space and the value, so {4, 0,
		// 9} becomes "0 4", "1 0", "2 9" after the header.
		final int size = Tab.length;
		
		// On commence à écrire le fichier "Name"
		System.out.print("Writing 1D array (as a function/histogram) '" + Name + "'...");
		System.out.flush();

		// Création du fichier de sortie
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(Name));
		// The '#' header lets ReadAsFunctionInt1D's skip loop find the first pair.
		Out.write(String.valueOf("# File written with a java class created by John DOE, on " +
			Dates.Date() + " at " + Dates.Time(":") + "\n").getBytes("ASCII"));
		for (x=0;x<size-1;x++)
			Out.write((x + " " + Tab[x] + "\n").getBytes("ASCII"));
		// After the loop x is size-1, and the last pair is written the same way as the others.
		Out.write((x + " " + Tab[x] + "\n").getBytes("ASCII"));
		Out.close();
		System.out.println(" successfully.");
		System.out.flush();
	}
	
	/**
	* Writes a 1D array as a function (x associated to its array value).<br>
	* Values in the array equal to 'DoNotWrite' will not be written.
	*/
	public static void WriteAsFunction(int Tab[],
		String Name,
		int DoNotWrite) throws IOException {
		// Entries equal to DoNotWrite are left out, so indices in the file may have gaps.
		// ReadAsFunctionInt1D fills those gaps with 0.
		int x;
		final int size = Tab.length;
		
		// On commence à écrire le fichier "Name"
		System.out.print("Writing 1D array (as a function/histogram) '" + Name + "'...");
		System.out.flush();

		// Création du fichier de sortie
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(Name));
		Out.write(String.valueOf("# File written with a java class created by John DOE, on " +
			Dates.Date() + " at " + Dates.Time(":") + "\n").getBytes("ASCII"));
		// With {4, 0, 9} and DoNotWrite 0, only "0 4" and "2 9" are written.
		for (x=0;x<size-1;x++)
			if (Tab[x] != DoNotWrite)
				Out.write((x + " " + Tab[x] + "\n").getBytes("ASCII"));
		// The last element goes through the same DoNotWrite test as the loop body.
		if ( Tab[x] != DoNotWrite)
				Out.write((x + " " + Tab[x] + "\n").getBytes("ASCII"));
		Out.close();
		System.out.println(" successfully.");
		System.out.flush();
	}
	
	/**
	* Reads a 1D array as a function (x associated to its array value).<br>
	*/
	public static int[] ReadAsFunctionInt1D(File file) throws IOException {
		// Each row must be two integers, index then value. Indices are used directly as array
		// positions, so they must be non-negative.
		int x, nbrow;
		System.out.print("Reading 2D array (as a function/histogram) '" +file.getAbsolutePath() + "'...");
		System.out.flush();
		Scanner in = new Scanner(new FileInputStream(file.getAbsolutePath()));
		
		// Skip all comments (start with '#')
		while (in.hasNext() && !in.hasNextInt())
			in.nextLine();
		if (!in.hasNext())
			throw new IOException("End of file, dimensions not found.");
		
		// We must find the size of array
		nbrow=0;
		// max starts at 0, so the result has at least one element.
		int max=0;
		// The first pass reads every pair to the end, counting rows and tracking the largest
		// index. The value token is read and discarded.
		while (in.hasNext()) {
			x=in.nextInt();
			if (max < x)
				max = x;
			in.nextInt();
			nbrow++;
		}
		in.close();
		// The length is max+1 so the largest index fits. Positions never listed keep Java's
		// default int value 0; rows "0 4" and "2 9" give {4, 0, 9}.
		int[] array = new int[max+1];
		
		// Now, we must read the data 
		in = new Scanner(new FileInputStream(file.getAbsolutePath()));
		while (in.hasNext() && !in.hasNextInt())
			in.nextLine();
		if (!in.hasNext())
			throw new IOException("End of file, dimensions not found.");
		// Exactly nbrow pairs are read. If an index appears twice, the later row's value
		// overwrites the earlier one.
		for (int i=0;i<nbrow;i++) {
			x = in.nextInt();
			array[x] = in.nextInt();
		}
		in.close();
		
		System.out.println(" successfully.");
		System.out.flush();
		return(array);
	}
	
	/* Display functions */
	public static void Display(byte[] Tab, String Separator) {
		// Elements are printed with Separator between them and a newline after the last one, so
		// {1, 2, 3} with ", " prints "1, 2, 3". A null array prints "null".
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			System.out.print(Tab[y] + Separator);
		}
		System.out.println(Tab[y]);
	}
	
	/**
	 * Same layout as the byte overload, with signed short values.
	 */
	public static void Display(short[] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			System.out.print(Tab[y] + Separator);
		}
		System.out.println(Tab[y]);
	}
	
	/* Display() for 1D array */
	public static void Display(int[] Tab, String name, String Separator) {
		// The label and Separator go on the same line as the values, e.g. "v: 1 2" with " ".
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 1D array */
	public static void Display(int[] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		// Prints the whole array by passing the full index range.
		Display(Tab,Separator,0,Tab.length);
	}
	/* Display() for 1D array */
	public static void Display(int[] Tab, String Separator,
		int from, int to) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		// to is exclusive and is decremented to the last index, which is printed with the newline.
		// With from 2 and to 5, Tab[2] and Tab[3] are followed by Separator and Tab[4] ends the
		// line.
		to--;
		for (y=from;y<to;y++) {
			System.out.print(Tab[y] + Separator);
		}
		System.out.println(Tab[to]);
	}
	
	/* Display() for 1D array */
	public static void Display(long[] Tab, String name, String Separator) {
		// Labelled form for long arrays, delegating to the unlabelled one.
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 1D array */
	public static void Display(long[] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		// The full range is delegated like the int version.
		Display(Tab,Separator,0,Tab.length);
	}
	/* Display() for 1D array */
	public static void Display(long[] Tab, String Separator,
		int from, int to) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		// to becomes the last included index, as in the int range overload.
		to--;
		for (y=from;y<to;y++) {
			System.out.print(Tab[y] + Separator);
		}
		System.out.println(Tab[to]);
	}
	
	/* Display() for 1D array */
	public static void Display(float[] Tab, String name, String Separator) {
		// Labelled form for float arrays.
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 1D array */
	public static void Display(float[] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		// Floats print in Float.toString form, e.g. 0.5 as "0.5".
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			System.out.print(Tab[y] + Separator);
		}
		System.out.println(Tab[y]);
	}
	
	/* Display() for 1D array */
	public static void Display(double[] Tab, String name, String Separator) {
		// The label is printed before the null test, so a null array prints "label:" followed by
		// "null".
		System.out.print(name + ":" + Separator);
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			System.out.print(Tab[y] + Separator);
		}
		System.out.println(Tab[y]);
	}
	
	/* Display() for 1D array */
	public static void Display(double[] Tab, String name, String Separator, int precision) {
		System.out.print(name + ":" + Separator);
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		// DecimalFormat with no pattern uses the default locale's pattern, so grouping separators
		// and the locale's decimal symbol appear. It uses at most precision fraction digits,
		// half-even rounding and no trailing zeros: with precision 2, 3.14159 prints "3.14", 2.5
		// prints "2.5" and 1234.5 prints "1,234.5" in an English locale.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(precision);
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			System.out.print(df.format(Tab[y]) + Separator);
		}
		System.out.println(df.format(Tab[y]));
		df = null;
	}
	
	/* Display() for 1D array */
	public static void Display(boolean[] Tab, String name, String Separator) {
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 1D array */
	public static void Display(boolean[] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			// Booleans print as 1 for true and 0 for false.
			System.out.print((Tab[y] ? 1 : 0) + Separator);
		}
		System.out.println((Tab[y]) ? 1 : 0);
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(byte[] array, int width, int height, String Separator) {
		// The flat array is shown as height lines of width values. The product must match the
		// length exactly.
		if (width * height != array.length)
			throw new IllegalArgumentException ("width*height != array.length");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		// pos walks the array in storage order, so element (x, y) is array[y*width + x]. With
		// width 3 and height 2, positions 0 to 2 form the first line and 3 to 5 the second.
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(short[] array, int width, int height, String Separator) {
		// Same row-major layout for shorts.
		if (width * height != array.length)
			throw new IllegalArgumentException ("width*height != array.length");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(int[] array, int width, int height, String Separator) {
		// Same row-major layout for ints.
		if (width * height != array.length)
			throw new IllegalArgumentException ("width*height != array.length");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(double[] array, int width, int height, String Separator) {
		// Same row-major layout for doubles, printed in Double.toString form.
		if (width * height != array.length)
			throw new IllegalArgumentException ("width*height != array.length");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(float[] array, int width, int height, String Separator) {
		// Same row-major layout for floats.
		if (width * height != array.length)
			throw new IllegalArgumentException ("width*height != array.length");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for 2D array */
	public static void Display(int[][] Tab, String name, String Separator) {
		// The label goes on its own line, then one line per row.
		System.out.println(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 2D array */
	public static void Display(int[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		// All rows are printed up to the first row's last index.
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(Tab[y][x] + Separator);
			}
			System.out.println(Tab[y][w1]);
		}
	}
	
	/* Display() for 2D array */
	public static void Display(float[][] Tab, String name, String Separator) {
		// The label line has no trailing Separator in this overload.
		System.out.println(name+":");
		Display(Tab,Separator);
	}
	/** Display() for 2D array */
	public static void Display(float[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		for (y=0;y<height;y++) {
			// This overload allows jagged and partly null rows. A null row prints "null", and
			// every other row uses its own length.
			if (Tab[y] == null) {
				System.out.println("null");
				continue;
			}
			final int w1 = Tab[y].length-1;
			for (x=0;x<w1;x++) {
				System.out.print(Tab[y][x] + Separator);
			}
			System.out.println(Tab[y][w1]);
		}
	}
	
	/* Display() for 2D array */
	public static void Display(double[][] Tab, String name, String Separator) {
		// The label line ends with Separator before the rows start.
		System.out.println(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 2D array */
	public static void Display(double[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		// The width of row 0 is used for every row.
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(Tab[y][x] + Separator);
			}
			System.out.println(Tab[y][w1]);
		}
	}
	
	/* Display() for 2D array */
	public static void Display(double[][] Tab, String name, String Separator, int precision) {
		System.out.println(name + ":" + Separator);
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		// Formatting rules match the 1D precision overload: locale grouping, half-even rounding
		// and no trailing zeros.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(precision);
		int x,y;
		final int height=Tab.length;
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(df.format(Tab[y][x]) + Separator);
			}
			System.out.println(df.format(Tab[y][w1]));
		}
		df = null;
	}
	
	/* Display() for 2D array */
	public static void Display(boolean[][] Tab, String name, String Separator) {
		// Labelled 2D boolean form, delegating row printing.
		System.out.println(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 2D array */
	public static void Display(boolean[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				// Each cell prints as 1 or 0.
				System.out.print((Tab[y][x] ? 1 : 0) + Separator);
			}
			System.out.println((Tab[y][w1]) ? 1 : 0);
		}
	}
	
	/* Display() for 2D array */
	public static void Display(byte[][] Tab, String name, String Separator) {
		// Labelled 2D byte form.
		System.out.println(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 2D array */
	public static void Display(byte[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		// Bytes print as signed values from -128 to 127.
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(Tab[y][x] + Separator);
			}
			System.out.println(Tab[y][w1]);
		}
	}
	
	/* DisplayUnsigned() for 2D array */
	public static void DisplayUnsigned(byte[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				// Masking with 0xFF shows bytes as 0 to 255, so -1 prints as 255 and -128 as 128.
				System.out.print((Tab[y][x] & 0xFF) + Separator);
			}
			System.out.println(Tab[y][w1] & 0xFF);
		}
	}
	
	/* Display() for 2D array */
	public static void Display(short[][] Tab, String name, String Separator) {
		System.out.println(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 2D array */
	public static void Display(short[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(Tab[y][x] + Separator);
			}
			System.out.println(Tab[y][w1]);
		}
	}
	
	/* Display() for 2D array */
	public static void DisplayUnsigned(short[][] Tab, String name, String Separator) {
		// Labelled unsigned short form.
		System.out.println(name + ":" + Separator);
		DisplayUnsigned(Tab,Separator);
	}
	/* Display() for 2D array */
	public static void DisplayUnsigned(short[][] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int height=Tab.length;
		final int w1 = Tab[0].length-1;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				// Masking with 0xFFFF shows shorts as 0 to 65535, so -1 prints as 65535.
				System.out.print((Tab[y][x] & 0xFFFF) + Separator);
			}
			System.out.println(Tab[y][w1] & 0xFFFF);
		}
	}
	
	/* Display() for 1D string array */
	public static void Display(String[] Tab, String name, String Separator) {
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 1D string array */
	public static void Display(String[] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			// Each string is wrapped in double quotes, so empty strings and spaces are visible. A
			// null element prints as "null" inside quotes through string concatenation.
			System.out.print("\"" + Tab[y] + "\"" + Separator);
		}
		System.out.println("\"" + Tab[y] + "\"");
	}
	
	/* Display() for 1D File array */
	public static void Display(File[] Tab, String name, String Separator) {
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	/* Display() for 1D File array */
	public static void Display(File[] Tab, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			// Each file prints as its quoted absolute path.
			System.out.print("\"" + Tab[y].getAbsolutePath() + "\"" + Separator);
		}
		System.out.println("\"" + Tab[y].getAbsolutePath() + "\"");
	}
	
	/* Display() for 1D array */
	public static void Display(short[] Tab, String name, String Separator) {
		// Labelled form for short arrays, delegating to the unlabelled overload.
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	
	/* DisplayUnsigned() for 1D array */
	public static void DisplayUnsigned(short[] Tab, String name, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		// The label is always followed by ": " here, whatever Separator is.
		System.out.print(name +": ");
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			System.out.print((Tab[y] & 0xFFFF) + Separator);
		}
		System.out.println(Tab[y] & 0xFFFF);
	}
	
	/* Display() for 1D array */
	public static void Display(byte[] Tab, String name, String Separator) {
		// Labelled form for signed bytes.
		System.out.print(name + ":" + Separator);
		Display(Tab,Separator);
	}
	
	/* DisplayUnsigned() for 1D array */
	public static void DisplayUnsigned(byte[] Tab, String name, String Separator) {
		if (Tab == null) {
			System.out.println("null");
			return;
		}
		// The label format is fixed to ": ", as in the unsigned short overload.
		System.out.print(name +": ");
		int y;
		final int size = Tab.length;
		for (y=0;y<size-1;y++) {
			System.out.print((Tab[y] & 0xFF) + Separator);
		}
		// The last byte is masked to 0..255 and ends the line.
		System.out.println(Tab[y] & 0xFF);
	}
	
	/* DisplayUnsigned() for raw array (no dimensions) */
	public static void DisplayUnsigned(byte[] array,
		int width,
		int height,
		String name,
		String Separator) {
		// The flat byte array is shown as height lines of width unsigned values, with the label on
		// its own line.
		if (width * height != array.length)
			throw new IllegalArgumentException ("width x height != array.length");
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print((array[pos++] & 0xFF) + Separator);
			}
			System.out.println(array[pos++] & 0xFF);
		}
	}
	
	/* DisplayUnsigned() for raw array (no dimensions) */
	public static void DisplayUnsigned(short[] array,
		int width,
		int height,
		String name,
		String Separator) {
		if (width * height != array.length)
			throw new IllegalArgumentException ("width x height != array.length");
		// Same layout with shorts masked to 0..65535.
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print((array[pos++] & 0xFFFF) + Separator);
			}
			System.out.println(array[pos++] & 0xFFFF);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(int[] array,
		int width,
		int height,
		String name,
		String Separator) {
		if (width * height != array.length)
			throw new IllegalArgumentException ("width x height != array.length");
		// Labelled row-major layout for ints.
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(float[] array,
		int width,
		int height,
		String name,
		String Separator) {
		if (width * height != array.length)
			throw new IllegalArgumentException ("width x height != array.length");
		// Labelled row-major layout for floats.
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(double[] array,
		int width,
		int height,
		String name,
		String Separator) {
		if (width * height != array.length)
			throw new IllegalArgumentException ("width x height != array.length");
		// Labelled row-major layout for doubles.
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(array[pos++] + Separator);
			}
			System.out.println(array[pos++]);
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(double[] array,
		int width,
		int height,
		String name,
		String Separator,
		int precision) {
		if (width * height != array.length)
			throw new IllegalArgumentException ("width x height != array.length");
		// Same DecimalFormat settings as the 1D precision overload, applied to every cell.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(precision);
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y;
		final int w1 = width-1;
		int pos = 0;
		for (y=0;y<height;y++) {
			for (x=0;x<w1;x++) {
				System.out.print(df.format(array[pos++]) + Separator);
			}
			System.out.println(df.format(array[pos++]));
		}
		df = null;
	}
	
	/* DisplayUnsigned() for raw array (no dimensions) */
	public static void DisplayUnsigned(byte[] array,
		int width,
		int height,
		int depth,
		String name,
		String Separator) {
		// The flat array holds depth layers of height rows of width values, so element (x, y, z)
		// sits at (z*height + y)*width + x. With width 2, height 2 and depth 2, layer 1 starts at
		// position 4.
		if (width * height * depth != array.length)
			throw new IllegalArgumentException ("width x height x depth != array.length");
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y,z;
		final int w1 = width-1;
		int pos = 0;
		for (z=0;z<depth;z++) {
			// Each layer gets a "Layer z" heading, counting from 0.
			System.out.println("Layer " + z);
			for (y=0;y<height;y++) {
				for (x=0;x<w1;x++) {
					System.out.print((array[pos++] & 0xFF) + Separator);
				}
				System.out.println(array[pos++] & 0xFF);
			}
		}
	}
	
	/* DisplayUnsigned() for raw array (no dimensions) */
	public static void DisplayUnsigned(short[] array,
		int width,
		int height,
		int depth,
		String name,
		String Separator) {
		// Same layered layout, with shorts masked to 0..65535.
		if (width * height * depth != array.length)
			throw new IllegalArgumentException ("width x height x depth != array.length");
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y,z;
		final int w1 = width-1;
		int pos = 0;
		for (z=0;z<depth;z++) {
			System.out.println("Layer " + z);
			for (y=0;y<height;y++) {
				for (x=0;x<w1;x++) {
					System.out.print((array[pos++] & 0xFFFF) + Separator);
				}
				System.out.println(array[pos++] & 0xFFFF);
			}
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(int[] array,
		int width,
		int height,
		int depth,
		String name,
		String Separator) {
		// Same layered layout for signed ints.
		if (width * height * depth != array.length)
			throw new IllegalArgumentException ("width x height x depth != array.length");
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y,z;
		final int w1 = width-1;
		int pos = 0;
		for (z=0;z<depth;z++) {
			System.out.println("Layer " + z);
			for (y=0;y<height;y++) {
				for (x=0;x<w1;x++) {
					System.out.print(array[pos++] + Separator);
				}
				System.out.println(array[pos++]);
			}
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(float[] array,
		int width,
		int height,
		int depth,
		String name,
		String Separator) {
		// Same layered layout for floats.
		if (width * height * depth != array.length)
			throw new IllegalArgumentException ("width x height x depth != array.length");
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y,z;
		final int w1 = width-1;
		int pos = 0;
		for (z=0;z<depth;z++) {
			System.out.println("Layer " + z);
			for (y=0;y<height;y++) {
				for (x=0;x<w1;x++) {
					System.out.print(array[pos++] + Separator);
				}
				System.out.println(array[pos++]);
			}
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(double[] array,
		int width,
		int height,
		int depth,
		String name,
		String Separator) {
		// Same layered layout for doubles in Double.toString form.
		if (width * height * depth != array.length)
			throw new IllegalArgumentException ("width x height x depth != array.length");
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y,z;
		final int w1 = width-1;
		int pos = 0;
		for (z=0;z<depth;z++) {
			System.out.println("Layer " + z);
			for (y=0;y<height;y++) {
				for (x=0;x<w1;x++) {
					System.out.print(array[pos++] + Separator);
				}
				System.out.println(array[pos++]);
			}
		}
	}
	
	/* Display() for raw array (no dimensions) */
	public static void Display(double[] array,
		int width,
		int height,
		int depth,
		String name,
		String Separator,
		int precision) {
		if (width * height * depth != array.length)
			throw new IllegalArgumentException ("width x height x depth != array.length");
		// The layered layout is formatted with at most precision fraction digits.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(precision);
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		int x,y,z;
		final int w1 = width-1;
		int pos = 0;
		for (z=0;z<depth;z++) {
			System.out.println("Layer " + z);
			for (y=0;y<height;y++) {
				for (x=0;x<w1;x++) {
					System.out.print(df.format(array[pos++]) + Separator);
				}
				System.out.println(df.format(array[pos++]));
			}
		}
		df = null;
	}
	
	/* Display() for 3D array */
	public static void Display(double[][][] array, String name, String Separator, int precision) {
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		// Each slice goes to the labelled 2D precision overload with "Layer z" as its label, so
		// slices may differ in size; each slice's width comes from its own first row.
		for (int z=0;z<array.length;z++)
			Display(array[z], "Layer " + z, Separator, precision);
	}
	
	/* Display() for 3D array */
	public static void Display(int[][][] array, String name, String Separator) {
		System.out.println(name + ":");
		if (array == null) {
			System.out.println("null");
			return;
		}
		// Each slice is printed by the labelled 2D int overload under a "Layer z" heading.
		for (int z=0;z<array.length;z++)
			Display(array[z], "Layer " + z, Separator);
	}
	
	
	
}
