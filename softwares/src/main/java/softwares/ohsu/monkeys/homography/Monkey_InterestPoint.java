/*
 * Holds one interest point: pixel position, normalized position, strength and an optional
 * descriptor, with text output and a reader for it. Write emits tab-separated text that Read can
 * parse back, since Scanner splits on whitespace.
 */
package softwares.ohsu.monkeys.homography;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Scanner;

/**
 * 
 * Interest point
 * 
 */
public class Monkey_InterestPoint {
	
	int coucou ;
	
	public double x,y;			// coord
	public double xnorm,ynorm;	// normalized coords
	public double strength;
	
	public double[] descriptor = null;
	public int number;

	
	public Monkey_InterestPoint(Scanner in){
		Read(in);
	}
	
	/**
	 * size, trace and scale are not stored; descriptor stays null.
	 */
	public Monkey_InterestPoint(int size,float x, float y, float strength, float trace, float scale, int number)
	{
		this.x = x;
		this.y = y;
		this.strength=strength;
		this.number=number;
	}
	
	public Monkey_InterestPoint(int size,double x, double y, double strength)
	{
		this.descriptor = new double[size];
		this.x = x;
		this.y = y;
		this.strength=strength;
	}
	
	/**
	 * Same mapping as Monkey_Homography.computeNormalisedCoordinates: x=0 gives -1, x=width gives
	 * 1.
	 */
	public void Normalize(double width, double height) {
		xnorm = 2 * x / width - 1;
		ynorm = 2 * y / height - 1;
	}
	
	@Override
	public String toString()
	{
		// Locale.US fixes the decimal point; a trailing newline is added only when the descriptor
		// is non-empty.
		StringBuilder sb = new StringBuilder( 1013 );
		Formatter f = new Formatter( sb,Locale.US );
		f.format( "%12f %12f %12f ", x,y,strength );
		int descSize = (descriptor == null) ? 0 : descriptor.length;
		f.format( "%12d ", descSize );
		if( descSize>0 ){
			for( int i=0; i<descSize; i++ ) {
				f.format( "%12f ", descriptor[i] );
			}
			f.format( "\n" );
		}
		return f.toString();
	}

	public void Write(DataOutputStream out) throws UnsupportedEncodingException, IOException {
		// Write the center of the interest point
		out.write( ( x + "\t" + y + "\t" + strength+"\n" ).getBytes("ASCII") );
		// Write the descriptor
		out.write( (descriptor.length+"\t").getBytes("ASCII") );
		for( int i=0; i<descriptor.length; i++ )
			out.write((descriptor[i]+"\t").getBytes("ASCII"));
		out.write("\n".getBytes("ASCII"));
	}
	
	/**
	 * Values pass through Float.valueOf, so doubles written by Write come back rounded to float
	 * precision.
	 */
	public void Read(Scanner in) {
		// Read the center of the interest point
		x = Float.valueOf( in.next() );
		y = Float.valueOf( in.next() );
		strength = Float.valueOf( in.next() );
		// Read the descriptor
		int size = in.nextInt();
		descriptor = new double[size];
		for( int i=0; i<size; i++ )
			descriptor[i] = Float.valueOf( in.next() );
	}
}
