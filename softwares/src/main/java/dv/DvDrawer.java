package dv;

import java.util.Arrays;

/**
 * Static helpers that overwrite the outer slabs of every channel of a DV with a constant. Data is
 * indexed as z * LayerSize + y * SizeX + x. Sizes above the matching dimension make Arrays.fill
 * throw.
 */
public class DvDrawer {

	/**
	 * Draw border in all directions (X, Y and Z) using the same size and value
	 *
	 * @param	dv		DV to process
	 * @param	value	Value to draw
	 * @param	size	Border size (in pixels)
	 */
	public static void Border(DV dv, int value, int size) {
		// Same size on all six sides. A size of zero or less draws nothing, because Borders skips
		// non-positive sizes.
		Borders(dv, value, size, size, size, size, size, size);
	} // Border

	/**
	 * Draw border for each direction (X, Y and Z) using the same value and a size per side
	 *
	 * @param	dv				DV to process
	 * @param	value			Value to draw
	 * @param	SizeBeginX		Border size (in pixels) at the first X
	 * @param	SizeEndX		Border size (in pixels) at the end of X
	 * @param	SizeBeginY		Border size (in pixels) at the first Y
	 * @param	SizeEndY		Border size (in pixels) at the end of Y
	 * @param	SizeBeginZ		Border size (in pixels) at the first Z
	 * @param	SizeEndZ		Border size (in pixels) at the end of Z
	 */
	public static void Borders(DV dv, int value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) {

		// Each side is checked separately, so a zero or negative size leaves that side untouched
		// instead of reaching Arrays.fill with a reversed range. Sides may overlap, and the
		// corners are just written twice with the same value. BorderBeginX and BorderEndX fill
		// whole rows, so they take the Y sizes; BorderBeginY and BorderEndY take the X sizes.
		if(0 < SizeBeginY) BorderBeginX(dv, value, SizeBeginY);
		if(0 < SizeEndY) BorderEndX(dv, value, SizeEndY);
		if(0 < SizeBeginX) BorderBeginY(dv, value, SizeBeginX);
		if(0 < SizeEndX) BorderEndY(dv, value, SizeEndX);
		if(0 < SizeBeginZ) BorderBeginZ(dv, value, SizeBeginZ);
		if(0 < SizeEndZ) BorderEndZ(dv, value, SizeEndZ);

		} // Borders

	/////////////
	// Integer //
	/////////////

	public static void BorderBeginX(DV dv, int value, int size) {
		int i, j, pos;

		// Each layer is stored row by row, so size * SizeX contiguous elements are the first size
		// rows of the layer. The same block is repeated at each LayerSize step.
		int length = size * dv.SizeX;

		// Integer overloads accept only types 8, 16 and 32. Floating-point types must go through
		// the double overloads, otherwise this throws.
		switch(dv.Type) {
			case DV.TYPE_BYTE_GRAY : {
				// Every channel receives the same value and the same border.
				for(i = 0; i < dv.Channel; i++) {
					byte[] bb = dv.getDataBufferByte(i);

					pos = 0;
					for(j = 0; j < dv.SizeZ; j++) {
						// The cast keeps only the low 8 bits of value, so values outside the byte
						// range wrap.
						Arrays.fill(bb, pos, pos + length, (byte) value);
						pos += dv.LayerSize;
						}

					bb = null;
					}
				break;
				}

			case DV.TYPE_SHORT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					short[] sb = dv.getDataBufferShort(i);

					pos = 0;
					for(j = 0; j < dv.SizeZ; j++) {
						// The cast keeps only the low 16 bits of value.
						Arrays.fill(sb, pos, pos + length, (short) value);
						pos += dv.LayerSize;
						}

					sb = null;
					}
				break;
				}

			case DV.TYPE_INT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					int[] ib = dv.getDataBufferInt(i);

					pos = 0;
					for(j = 0; j < dv.SizeZ; j++) {
						Arrays.fill(ib, pos, pos + length, value);
						pos += dv.LayerSize;
						}

					ib = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderBeginX

	/**
	 * Mirror of BorderBeginX that fills the last size rows of each layer instead of the first.
	 */
	public static void BorderEndX(DV dv, int value, int size) {
		int i, j, pos;

		int length = size * dv.SizeX;

		switch(dv.Type) {
			case DV.TYPE_BYTE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					byte[] bb = dv.getDataBufferByte(i);

					// Starts at the first element of row SizeY - size, so each layer gets its last
					// size rows. For example, with SizeX = 10, SizeY = 8 and size = 2, it fills
					// indices 60 to 79 of each layer. If size is above SizeY, the start is
					// negative and Arrays.fill throws.
					pos = (dv.SizeY - size) * dv.SizeX;
					for(j = 0; j < dv.SizeZ; j++) {
						Arrays.fill(bb, pos, pos + length, (byte) value);
						pos += dv.LayerSize;
						}

					bb = null;
					}
				break;
				}

			case DV.TYPE_SHORT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					short[] sb = dv.getDataBufferShort(i);

					pos = (dv.SizeY - size) * dv.SizeX;
					for(j = 0; j < dv.SizeZ; j++) {
						Arrays.fill(sb, pos, pos + length, (short) value);
						pos += dv.LayerSize;
						}

					sb = null;
					}
				break;
				}

			case DV.TYPE_INT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					int[] ib = dv.getDataBufferInt(i);

					pos = (dv.SizeY - size) * dv.SizeX;
					for(j = 0; j < dv.SizeZ; j++) {
						Arrays.fill(ib, pos, pos + length, value);
						pos += dv.LayerSize;
						}

					ib = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderEndX

	/**
	 * Fills the first size elements of each row, in every layer and channel.
	 */
	public static void BorderBeginY(DV dv, int value, int size) {
		int i, j, k, pos;

		switch(dv.Type) {
			case DV.TYPE_BYTE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					byte[] bb = dv.getDataBufferByte(i);

					pos = 0;
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							// Fills the first size elements of every row. The loop walks SizeZ *
							// SizeY rows by stepping SizeX and never jumps by LayerSize, so it
							// relies on LayerSize being SizeY * SizeX.
							Arrays.fill(bb, pos, pos + size, (byte) value);
							pos += dv.SizeX;
							}
						}

					bb = null;
					}
				break;
				}

			case DV.TYPE_SHORT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					short[] sb = dv.getDataBufferShort(i);

					pos = 0;
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(sb, pos, pos + size, (short) value);
							pos += dv.SizeX;
							}
						}

					sb = null;
					}
				break;
				}

			case DV.TYPE_INT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					int[] ib = dv.getDataBufferInt(i);

					pos = 0;
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(ib, pos, pos + size, value);
							pos += dv.SizeX;
							}
						}

					ib = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderBeginY

	/**
	 * Mirror of BorderBeginY that fills the last size elements of each row.
	 */
	public static void BorderEndY(DV dv, int value, int size) {
		int i, j, k, pos;

		switch(dv.Type) {
			case DV.TYPE_BYTE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					byte[] bb = dv.getDataBufferByte(i);

					// Offset of the last size elements in the first row. For example, with SizeX =
					// 10 and size = 3, it fills indices 7 to 9, then 17 to 19, and so on.
					pos = (dv.SizeX - size);
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(bb, pos, pos + size, (byte) value);
							// The step stays SizeX across layer boundaries, as in BorderBeginY, so
							// the layers must be packed with no gap.
							pos += dv.SizeX;
							}
						}

					bb = null;
					}
				break;
				}

			case DV.TYPE_SHORT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					short[] sb = dv.getDataBufferShort(i);

					pos = (dv.SizeX - size);
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(sb, pos, pos + size, (short) value);
							pos += dv.SizeX;
							}
						}

					sb = null;
					}
				break;
				}

			case DV.TYPE_INT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					int[] ib = dv.getDataBufferInt(i);

					pos = (dv.SizeX - size);
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(ib, pos, pos + size, value);
							pos += dv.SizeX;
							}
						}

					ib = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderEndY

	/**
	 * Fills the first size whole layers of every channel.
	 */
	public static void BorderBeginZ(DV dv, int value, int size) {
		int i, length;

		// Whole layers are contiguous, so the first size layers are one block of size * LayerSize
		// elements at the start of each channel buffer.
		length = size * dv.LayerSize;

		switch(dv.Type) {
			case DV.TYPE_BYTE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					byte[] bb = dv.getDataBufferByte(i);

					Arrays.fill(bb, 0, length, (byte) value);

					bb = null;
					}
				break;
				}

			case DV.TYPE_SHORT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					short[] sb = dv.getDataBufferShort(i);

					Arrays.fill(sb, 0, length, (short) value);

					sb = null;
					}
				break;
				}

			case DV.TYPE_INT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					int[] ib = dv.getDataBufferInt(i);

					Arrays.fill(ib, 0, length, value);

					ib = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderBeginZ

	/**
	 * Fills the last size whole layers of every channel.
	 */
	public static void BorderEndZ(DV dv, int value, int size) {
		int i;

		switch(dv.Type) {
			case DV.TYPE_BYTE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					byte[] bb = dv.getDataBufferByte(i);

					// Fills from the first element of layer SizeZ - size up to Length, so Length
					// must be the element count of one channel buffer. For example, with SizeZ =
					// 5, LayerSize = 100 and size = 2, it fills indices 300 to 499 when Length is
					// 500.
					Arrays.fill(bb, (dv.SizeZ - size) * dv.LayerSize, dv.Length, (byte) value);

					bb = null;
					}
				break;
				}

			case DV.TYPE_SHORT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					short[] sb = dv.getDataBufferShort(i);

					Arrays.fill(sb, (dv.SizeZ - size) * dv.LayerSize, dv.Length, (short) value);

					sb = null;
					}
				break;
				}

			case DV.TYPE_INT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					int[] ib = dv.getDataBufferInt(i);

					Arrays.fill(ib, (dv.SizeZ - size) * dv.LayerSize, dv.Length, value);

					ib = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderEndZ

	////////////////////
	// Floating point //
	////////////////////

	/**
	 * Draw border in all directions (X, Y and Z) using the same size and value
	 *
	 * @param	dv		DV to process
	 * @param	value	Value to draw
	 * @param	size	Border size (in pixels)
	 */
	public static void Border(DV dv, double value, int size) {
		// Double counterpart of Border. It resolves to the double Borders, so it works only on
		// float or double DVs.
		Borders(dv, value, size, size, size, size, size, size);
	} // Border

	/**
	 * Draw border for each direction (X, Y and Z) using the same value and a size per side
	 *
	 * @param	dv				DV to process
	 * @param	value			Value to draw
	 * @param	SizeBeginX		Border size (in pixels) at the first X
	 * @param	SizeEndX		Border size (in pixels) at the end of X
	 * @param	SizeBeginY		Border size (in pixels) at the first Y
	 * @param	SizeEndY		Border size (in pixels) at the end of Y
	 * @param	SizeBeginZ		Border size (in pixels) at the first Z
	 * @param	SizeEndZ		Border size (in pixels) at the end of Z
	 */
	public static void Borders(DV dv, double value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) {

		// Same per-side skipping as the integer Borders.
		if(0 < SizeBeginY) BorderBeginX(dv, value, SizeBeginY);
		if(0 < SizeEndY) BorderEndX(dv, value, SizeEndY);
		if(0 < SizeBeginX) BorderBeginY(dv, value, SizeBeginX);
		if(0 < SizeEndX) BorderEndY(dv, value, SizeEndX);
		if(0 < SizeBeginZ) BorderBeginZ(dv, value, SizeBeginZ);
		if(0 < SizeEndZ) BorderEndZ(dv, value, SizeEndZ);

		} // Borders

	public static void BorderBeginX(DV dv, double value, int size) {
		int i, j, pos;

		int length = size * dv.SizeX;

		// Floating-point overloads accept only type -32, stored in float buffers, and type 64,
		// stored in double buffers. Integer types throw here.
		switch(dv.Type) {
			case DV.TYPE_FLOAT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					float[] fb = dv.getDataBufferFloat(i);

					pos = 0;
					for(j = 0; j < dv.SizeZ; j++) {
						// Narrowing to float rounds value, and magnitudes beyond the float range
						// become infinity.
						Arrays.fill(fb, pos, pos + length, (float) value);
						pos += dv.LayerSize;
						}

					fb = null;
					}
				break;
				}

			case DV.TYPE_DOUBLE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					double[] db = dv.getDataBufferDouble(i);

					pos = 0;
					for(j = 0; j < dv.SizeZ; j++) {
						Arrays.fill(db, pos, pos + length, value);
						pos += dv.LayerSize;
						}

					db = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderBeginX

	public static void BorderEndX(DV dv, double value, int size) {
		int i, j, pos;

		int length = size * dv.SizeX;

		switch(dv.Type) {
			case DV.TYPE_FLOAT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					float[] fb = dv.getDataBufferFloat(i);

					pos = (dv.SizeY - size) * dv.SizeX;
					for(j = 0; j < dv.SizeZ; j++) {
						Arrays.fill(fb, pos, pos + length, (float) value);
						pos += dv.LayerSize;
						}

					fb = null;
					}
				break;
				}

			case DV.TYPE_DOUBLE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					double[] db = dv.getDataBufferDouble(i);

					pos = (dv.SizeY - size) * dv.SizeX;
					for(j = 0; j < dv.SizeZ; j++) {
						Arrays.fill(db, pos, pos + length, value);
						pos += dv.LayerSize;
						}

					db = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderEndX

	public static void BorderBeginY(DV dv, double value, int size) {
		int i, j, k, pos;

		switch(dv.Type) {
			case DV.TYPE_FLOAT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					float[] fb = dv.getDataBufferFloat(i);

					pos = 0;
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(fb, pos, pos + size, (float) value);
							pos += dv.SizeX;
							}
						}

					fb = null;
					}
				break;
				}

			case DV.TYPE_DOUBLE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					double[] db = dv.getDataBufferDouble(i);

					pos = 0;
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(db, pos, pos + size, value);
							pos += dv.SizeX;
							}
						}

					db = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderBeginY

	public static void BorderEndY(DV dv, double value, int size) {
		int i, j, k, pos;

		switch(dv.Type) {
			case DV.TYPE_FLOAT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					float[] fb = dv.getDataBufferFloat(i);

					pos = (dv.SizeX - size);
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(fb, pos, pos + size, (float) value);
							pos += dv.SizeX;
							}
						}

					fb = null;
					}
				break;
				}

			case DV.TYPE_DOUBLE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					double[] db = dv.getDataBufferDouble(i);

					pos = (dv.SizeX - size);
					for(k = 0; k < dv.SizeZ; k++) {
						for(j = 0; j < dv.SizeY; j++) {
							Arrays.fill(db, pos, pos + size, value);
							pos += dv.SizeX;
							}
						}

					db = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderEndY

	public static void BorderBeginZ(DV dv, double value, int size) {
		int i, length;

		length = size * dv.LayerSize;

		switch(dv.Type) {
			case DV.TYPE_FLOAT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					float[] fb = dv.getDataBufferFloat(i);

					Arrays.fill(fb, 0, length, (float) value);

					fb = null;
					}
				break;
				}

			case DV.TYPE_DOUBLE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					double[] db = dv.getDataBufferDouble(i);

					Arrays.fill(db, 0, length, value);

					db = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderBeginZ

	public static void BorderEndZ(DV dv, double value, int size) {
		int i;

		switch(dv.Type) {
			case DV.TYPE_FLOAT_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					float[] fb = dv.getDataBufferFloat(i);

					Arrays.fill(fb, (dv.SizeZ - size) * dv.LayerSize, dv.Length, (float) value);

					fb = null;
					}
				break;
				}

			case DV.TYPE_DOUBLE_GRAY : {
				for(i = 0; i < dv.Channel; i++) {
					double[] db = dv.getDataBufferDouble(i);

					Arrays.fill(db, (dv.SizeZ - size) * dv.LayerSize, dv.Length, value);

					db = null;
					}
				break;
				}

			default : {
				throw new IllegalArgumentException("DV type not supported.");
				}

			} // switch

		} // BorderEndZ

	} // DvDrawer
