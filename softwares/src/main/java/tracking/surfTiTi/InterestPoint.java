package tracking.surfTiTi;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;
import java.util.Scanner;

/**
 * Interest point at a particular scale and location; includes strength and 
 * descriptor information. <br>
 */
public class InterestPoint implements Comparable<InterestPoint>{
	public float x, y; // (x, y) position at scale
	public float xnorm,ynorm;
	public float strength; // strength of the interest point
	public float trace; // trace of the Hessian matrix
	public boolean sign; // sign of the Laplacian
	public float scale; // scale at which point was found
	public float orientation; // orientation of feature point
	public float[] descriptor = null; // vector of descriptor components
	public int number;


	public InterestPoint(Scanner in) {
		/**
		 * Read an InterestPoint using the scanner. 
		 */

		Read(in);
	}


	/**
	 * Constructor that takes (x,y) position and scale of point, whether the interest operator was
	 * negative or not, and point strength.
	 * @param size
	 * @param x
	 * @param y
	 * @param strength
	 * @param trace
	 * @param scale
	 * @param number
	 */
	public InterestPoint(int size, float x, float y, float strength, float trace, float scale, int number) {
		descriptor = new float[size];
		this.x = x;
		this.y = y;
		this.strength  = strength;				
		this.trace = trace;
		this.scale = scale;
		// A point's sign is true for trace >= 0. Matcher only compares points whose signs are
		// equal.
		this.sign = trace >= 0;
		this.number = number;
	}
	public InterestPoint(int size, float x, float y, float strength, float trace, float scale) {
		this(size, x, y, strength, trace, scale, -1);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(113);
		// Locale.US keeps the decimal separator a dot whatever the default locale is.
		final Formatter f = new Formatter(sb,Locale.US);
		f.format(	"%12f %12f %12f %12f %12f %12f ",
				x, y, strength, trace, scale, orientation);	
		final int descSize =  descriptor == null ? 0 : descriptor.length; 
		f.format("%12d ",descSize);
		if (descSize > 0){
			for (int i = 0; i < descSize; i++) {
				// Descriptor values are printed eight per line, each group starting on a new line.
				if (i % 8 == 0){
					f.format("\n");
				}
				f.format("%12f ", descriptor[i]);
			}
			f.format("\n");
		}

		return f.toString();
	}

	public void Write(DataOutputStream out) throws UnsupportedEncodingException, IOException{
		/**
		 * write the Interest point in the stream.
		 */

		out.write((x+"\t"+y+"\t").getBytes("ASCII"));
		// Field order here is x, y, orientation, scale, sign, strength, trace, then the length and
		// the values. Read consumes tokens in exactly this order.
		out.write((orientation+"\t"+scale+"\t"+sign+"\t"+strength+"\t"+trace+"\n").getBytes("ASCII"));
		out.write((descriptor.length+"\t").getBytes("ASCII"));
		for (int i=0;i<descriptor.length;i++)
			out.write((descriptor[i]+"\t").getBytes("ASCII"));
		out.write("\n".getBytes("ASCII"));
	}

	public void Read(Scanner in){
		/**
		 * read the InterestPoint from the Scanner
		 */

		x =Float.valueOf(in.next());
		y =Float.valueOf(in.next());
		orientation = Float.valueOf(in.next());
		scale =  Float.valueOf(in.next());
		sign =  in.nextBoolean();
		strength =  Float.valueOf(in.next());
		trace =  Float.valueOf(in.next());
		final int size =  in.nextInt();
		if (size < 0)
			throw new IllegalArgumentException("Negative descriptor size.");

		// The array starts at no more than 16 entries and grows by doubling plus one, capped at
		// size. A large declared size is allocated only as values are actually read. Example: size
		// 40 grows 16, 33, 40.
		float[] values = new float[Math.min(size, 16)];
		for ( int i=0;i<size;i++){
			if (i == values.length)
				values = Arrays.copyOf(values, (int) Math.min(size, 2L * values.length + 1));
			values[i] = Float.valueOf(in.next());
		}
		this.descriptor = values;
	}


	@Override
	public int compareTo(InterestPoint ip) {
		// Orders by ascending strength only.
		return Float.compare(strength, ip.strength);
	}


}
