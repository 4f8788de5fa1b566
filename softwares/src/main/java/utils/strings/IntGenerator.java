/*
 * Hands out zero-padded decimal strings counting upward from start; each Next call returns the
 * current value, then adds step, and throws once value reaches max.
 */
package utils.strings;

public class IntGenerator {
	private int nbnumbers;
	private int value;
	private int max;

	public IntGenerator(int start, int max) {
		if(max < start)
			throw new IllegalArgumentException("max < start.");

		this.value = start;
		this.max = max;

		// Width is the digit count of max - 1, e.g. max 100 gives width 2, so 7 prints as "07".
		this.nbnumbers = max <= 1 ? 1 : (int)Math.log10(max - 1) + 1;
	}

	public String Next() {
		return Next(1);
	}
	public String Next(int step) {		
		if(max <= value)
			throw new SecurityException("Maximum value reached.");

		StringBuilder sb = new StringBuilder(nbnumbers);

		// Number of leading zeros needed to pad the value to nbnumbers digits
		int length = value == 0 ? nbnumbers - 1 : nbnumbers - ((int)(Math.log10(value)) + 1);

		for(int i = 0; i < length; i++)
			sb.append('0');

		sb.append(value);

		this.value += step;

		return sb.toString();
	}
}
