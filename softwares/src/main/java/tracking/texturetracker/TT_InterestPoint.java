package tracking.texturetracker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Scanner;

// An interest point with its descriptor

public class TT_InterestPoint {

	/**
	 * X and Y coordinates of the interest points.
	 */
	public float x, y;
	public float xnorm, ynorm;
	public float orientation;
	/**
	 * Scale at which the interest point was detected
	 */
	public float scale;
	/**
	 * true when trace >= 0; TT_Matcher only pairs points with equal sign.
	 */
	public boolean sign;
	public float strength;
	public float trace;
	public float[] descriptor = null;
	/**
	 * TT_Matcher's symmetric check compares this field, so it must be unique within a list. The
	 * constructor without i leaves it 0.
	 */
	public int number;                                 //identifiant of interestpoint with initial cloud

	/**
	 * Constructor
	 * 
	 * @param size
	 *            Descriptor size
	 * @param xpos
	 *            X-coord
	 * @param ypos
	 *            Y coord
	 * @param strength
	 *            The strength of the interest point
	 * @param trace
	 *            The trace (sign) of the interest point
	 * @param scale
	 *            The scale at which the interest point was detected.
	 * @param i
	 *            The number of the interest point
	 */
	public TT_InterestPoint(int size, float xpos, float ypos,
			float strength, float trace, float scale, int i) {
		descriptor = new float[size];
		x = xpos;
		y = ypos;
		this.strength = strength;
		this.trace = trace;
		this.scale = scale;
		this.sign = (trace >= 0);
		this.number = i;
	}
	
	public TT_InterestPoint(int size, float xpos, float ypos,
			float strength, float trace, float scale) {
		descriptor = new float[size];
		x = xpos;
		y = ypos;
		this.strength = strength;
		this.trace = trace;
		this.scale = scale;
		this.sign = (trace >= 0);
	}
	
	
	@Override
	public String toString(){
				
		StringBuilder sb = new StringBuilder();
		Formatter f = new Formatter(sb, Locale.US);

		// Locale.US keeps the decimal point independent of the default locale.
		f.format("%12f %12f %12f %12f %12f %12f ", x, y, strength, trace, scale, orientation);

		int descSize = (descriptor == null) ? 0 : descriptor.length;
		f.format("%12d ", descSize );

		if (descSize > 0) {
			for (int i = 0; i < descSize; i++) {
				// Eight descriptor values per line.
				if( i%8 == 0 ) f.format("\n");
				f.format("%12f ", descriptor[i]);
			}
			f.format("\n");
		}
		return f.toString();
	}

	
	/************************************************************************************************************/
	public void Write(DataOutputStream out) throws UnsupportedEncodingException, IOException{
		
		// Field order here must match Read: x, y, orientation, scale, sign, strength, trace, then
		// descriptor length and values.
		out.write( (x + "\t" + y + "\t").getBytes("ASCII") );
		out.write( (orientation + "\t" + scale + "\t" + sign + "\t" + strength + "\t" + trace + "\n" ).getBytes("ASCII") );
		
		out.write( (descriptor.length + "\t").getBytes("ASCII") );
		for(int i = 0; i < descriptor.length; i++) out.write( (descriptor[i] + "\t").getBytes("ASCII") );
		out.write("\n".getBytes("ASCII"));
	}
	
	
	public TT_InterestPoint(Scanner in){
		Read(in);
	}
	
	
	/**
	 * Reads tokens in the order Write emits them; the descriptor length comes before its values.
	 */
	public void Read(Scanner in){
		x = Float.valueOf(in.next());
		y = Float.valueOf(in.next());
		orientation = Float.valueOf(in.next());
		scale = Float.valueOf(in.next());
		sign = in.nextBoolean();
		strength = Float.valueOf(in.next());
		trace = Float.valueOf(in.next());
		int size = in.nextInt();
		descriptor = new float[size];
		for(int i = 0; i < size; i++){
			descriptor[i] = Float.valueOf(in.next());
		}
		
	}
	
}
