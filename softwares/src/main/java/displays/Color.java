/*
 * Lets colours built from [0,1] floats be read back as [0,1] floats, one getter per RGB channel.
 */
package displays;

/**
 * A java.awt.Color giving its components in [0,1].
 */
public class Color extends java.awt.Color {

	private static final long serialVersionUID = 1L;

	public Color(float r, float g, float b, float alpha) {
		super(r, g, b, alpha);
	}

	public float getRedF() {
		// Goes through the 8-bit component, so the result moves in steps of 1/255: a red of 0.3 is
		// stored as 77 and read back as about 0.302.
		return getRed() / 255f;
	}

	public float getGreenF() {
		return getGreen() / 255f;
	}

	public float getBlueF() {
		return getBlue() / 255f;
	}
}
