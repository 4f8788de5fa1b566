package displays;

/**
 * Drawing colours, as RGB components in [0,1] (the colour arguments of images.ImageDrawer).
 * The named colours follow the X11/CSS colour names; a trailing digit gives a shade in tenths
 * (GRAY5 is a 50% gray, GREEN5 a half-intensity green, YELLOW7 a 70% yellow).
 */
public class Colors {

	public static final float[] BLACK = {0f, 0f, 0f};
	public static final float[] WHITE = {1f, 1f, 1f};
	/**
	 * A digit suffix gives the shade in tenths, so GRAY5 has 0.5 in all three components.
	 */
	public static final float[] GRAY5 = {0.5f, 0.5f, 0.5f};

	public static final float[] RED = {1f, 0f, 0f};
	public static final float[] GREEN = {0f, 1f, 0f};
	public static final float[] GREEN5 = {0f, 0.5f, 0f};
	public static final float[] BLUE = {0f, 0f, 1f};
	public static final float[] CYAN = {0f, 1f, 1f};
	public static final float[] YELLOW = {1f, 1f, 0f};
	public static final float[] YELLOW7 = {0.7f, 0.7f, 0f};
	/**
	 * Byte-valued colours are written as n/255, so that they match 8-bit colour values.
	 */
	public static final float[] PURPLE = {128 / 255f, 0f, 128 / 255f};

	public static final float[] SALMON = {250 / 255f, 128 / 255f, 114 / 255f};
	public static final float[] ROSY_BROWN = {188 / 255f, 143 / 255f, 143 / 255f};
	public static final float[] PEACH_PUFF = {1f, 218 / 255f, 185 / 255f};
	public static final float[] MISTY_ROSE = {1f, 228 / 255f, 225 / 255f};
	public static final float[] DEEP_SKY_BLUE = {0f, 191 / 255f, 1f};
	public static final float[] AQUAMARINE = {127 / 255f, 1f, 212 / 255f};
}
