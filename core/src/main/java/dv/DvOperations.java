/*
 * Static helpers that fill, crop, combine and shift the per-channel voxel buffers of a DV. Each
 * method dispatches on dv.Type to the matching primitive buffer (byte, short, int, float or
 * double) from getDataBuffer*(channel), which is stored x fastest, then y, then z, at index x +
 * y*SizeX + z*LayerSize. Methods that return a DV allocate it with DvNew.Same or the DV
 * constructor and pass it to the overload that writes into a given result. Move chooses among
 * MoveForward, MoveBackward, MoveUp and MoveDown by the signs of the deltas. The int-valued
 * shifting overloads serve byte, short and int buffers and the double-valued ones float and
 * double; other types end in IllegalArgumentException.
 */
package dv;

import arrays.ArrayOperations;

import java.util.Arrays;

public class DvOperations {

	/**
	 * Writes value into every voxel of every channel. The int is narrowed to the buffer's element
	 * type by a cast and handed to the typed overload for that element type.
	 */
	public static void Fill(DV dv, int value) {
		switch (dv.Type) {
		// The channels are looped here because Fill(dv, value) with an int would call this same
		// method again and never end.
		case DV.TYPE_INT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				Fill(dv, i, value);
			}
			break;
		case DV.TYPE_FLOAT_GRAY:
			// Narrowing follows Java's rules: (float) keeps the value, rounded for magnitudes
			// above 2^24.
			Fill(dv, (float) value);
			break;
		case DV.TYPE_SHORT_GRAY:
			// A plain cast keeps only the low 16 bits, so 70000 becomes 4464.
			Fill(dv, (short) value);
			break;
		case DV.TYPE_BYTE_GRAY:
			// A plain cast keeps only the low 8 bits, so 200 becomes -56.
			Fill(dv, (byte) value);
			break;
		case DV.TYPE_DOUBLE_GRAY:
			Fill(dv, (double) value);
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Fills a single channel. The int is cast the same way as in the DV-wide Fill and then passed
	 * to the per-channel overload of that element type.
	 */
	public static void Fill(DV dv, int channel, int value) {
		switch (dv.Type) {
		case DV.TYPE_INT_GRAY:
			Arrays.fill(dv.getDataBufferInt(channel), value);
			break;
		case DV.TYPE_FLOAT_GRAY:
			Fill(dv, channel, (float) value);
			break;
		case DV.TYPE_SHORT_GRAY:
			Fill(dv, channel, (short) value);
			break;
		case DV.TYPE_BYTE_GRAY:
			Fill(dv, channel, (byte) value);
			break;
		case DV.TYPE_DOUBLE_GRAY:
			Fill(dv, channel, (double) value);
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * The typed DV-wide overloads do no Type check. They call the per-channel overload of the same
	 * element type for channels 0 to Channel-1, so the caller must pick the overload that matches
	 * dv.Type.
	 */
	public static void Fill(DV dv, short value) {
		for (int i = 0; i < dv.Channel; i++) {
			Fill(dv, i, value);
		}
	}

	public static void Fill(DV dv, byte value) {
		for (int i = 0; i < dv.Channel; i++) {
			Fill(dv, i, value);
		}
	}

	public static void Fill(DV dv, float value) {
		for (int i = 0; i < dv.Channel; i++) {
			Fill(dv, i, value);
		}
	}

	public static void Fill(DV dv, double value) {
		for (int i = 0; i < dv.Channel; i++) {
			Fill(dv, i, value);
		}
	}

	/**
	 * Fills the whole buffer of one channel with Arrays.fill. The channel index is passed straight
	 * to getDataBufferShort, with no range or Type check here.
	 */
	public static void Fill(DV dv, int channel, short value) {
		Arrays.fill(dv.getDataBufferShort(channel), value);
	}

	public static void Fill(DV dv, int channel, byte value) {
		Arrays.fill(dv.getDataBufferByte(channel), value);
	}

	public static void Fill(DV dv, int channel, float value) {
		Arrays.fill(dv.getDataBufferFloat(channel), value);
	}

	public static void Fill(DV dv, int channel, double value) {
		Arrays.fill(dv.getDataBufferDouble(channel), value);
	}

	/**
	 * Hands each channel's buffer, one by one, to ArrayOperations.FillRandomly for its element
	 * type. The values written are whatever that method produces.
	 */
	public static void FillRandomly(DV dv) {
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillRandomly(dv.getDataBufferFloat(i));
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillRandomly(dv.getDataBufferShort(i));
			}
			break;
		case DV.TYPE_BYTE_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillRandomly(dv.getDataBufferByte(i));
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillRandomly(dv.getDataBufferInt(i));
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillRandomly(dv.getDataBufferDouble(i));
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * The same sd is passed unchanged to ArrayOperations.FillGaussianRandomly for each channel's
	 * buffer, whatever the element type.
	 */
	public static void FillGaussianRandomly(DV dv, double sd) {
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillGaussianRandomly(dv.getDataBufferFloat(i),
						sd);
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillGaussianRandomly(dv.getDataBufferShort(i),
						sd);
			}
			break;
		case DV.TYPE_BYTE_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations
						.FillGaussianRandomly(dv.getDataBufferByte(i), sd);
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillGaussianRandomly(dv.getDataBufferInt(i), sd);
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillGaussianRandomly(
						dv.getDataBufferDouble(i), sd);
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Passes each channel's buffer on its own to ArrayOperations.FillIncreasingly. The values come
	 * from that method, per element type.
	 */
	public static void FillIncreasingly(DV dv) {
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillIncreasingly(dv.getDataBufferFloat(i));
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillIncreasingly(dv.getDataBufferShort(i));
			}
			break;
		case DV.TYPE_BYTE_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillIncreasingly(dv.getDataBufferByte(i));
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillIncreasingly(dv.getDataBufferInt(i));
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (int i = 0; i < dv.Channel; i++) {
				ArrayOperations.FillIncreasingly(dv.getDataBufferDouble(i));
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Crops every channel to the box that holds all nonzero voxels of any channel and pads it with
	 * a margin of zero-initialised voxels on every side; the returned DV is new and the input is
	 * left unchanged. A volume whose voxels are all zero has no such box and is refused.
	 */
	public static DV Minimize(DV dv, int margin) {
		// The minima start at the axis sizes, one past any valid index, and the maxima at 0. The
		// first nonzero voxel therefore sets all six bounds, and later voxels of any channel can
		// only widen the box.
		int minx = dv.SizeX;
		int miny = dv.SizeY;
		int minz = dv.SizeZ;
		int maxx = 0;
		int maxy = 0;
		int maxz = 0;
		int pos, x, y, z, c;

		// Bounding box of the nonzero voxels over all channels.
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				float[] fb = dv.getDataBufferFloat(c);
				pos = 0;
				// pos advances in storage order, so it equals x + y*SizeX + z*LayerSize without
				// multiplying.
				for (z = 0; z < dv.SizeZ; z++) {
					for (y = 0; y < dv.SizeY; y++) {
						for (x = 0; x < dv.SizeX; x++, pos++) {
							// The != test treats -0.0f as zero and counts NaN as nonzero, so a NaN
							// voxel widens the box.
							if (0 != fb[pos]) {
								if (x < minx)
									minx = x;
								if (maxx < x)
									maxx = x;
								if (y < miny)
									miny = y;
								if (maxy < y)
									maxy = y;
								if (z < minz)
									minz = z;
								if (maxz < z)
									maxz = z;
							}
						}
					}
				}
				fb = null;
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				int[] ib = dv.getDataBufferInt(c);
				pos = 0;
				for (z = 0; z < dv.SizeZ; z++) {
					for (y = 0; y < dv.SizeY; y++) {
						for (x = 0; x < dv.SizeX; x++, pos++) {
							if (0 != ib[pos]) {
								if (x < minx)
									minx = x;
								if (maxx < x)
									maxx = x;
								if (y < miny)
									miny = y;
								if (maxy < y)
									maxy = y;
								if (z < minz)
									minz = z;
								if (maxz < z)
									maxz = z;
							}
						}
					}
				}
				ib = null;
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				short[] sb = dv.getDataBufferShort(c);
				pos = 0;
				for (z = 0; z < dv.SizeZ; z++) {
					for (y = 0; y < dv.SizeY; y++) {
						for (x = 0; x < dv.SizeX; x++, pos++) {
							if (0 != sb[pos]) {
								if (x < minx)
									minx = x;
								if (maxx < x)
									maxx = x;
								if (y < miny)
									miny = y;
								if (maxy < y)
									maxy = y;
								if (z < minz)
									minz = z;
								if (maxz < z)
									maxz = z;
							}
						}
					}
				}
				sb = null;
			}
			break;
		case DV.TYPE_BYTE_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				byte[] bb = dv.getDataBufferByte(c);
				pos = 0;
				for (z = 0; z < dv.SizeZ; z++) {
					for (y = 0; y < dv.SizeY; y++) {
						for (x = 0; x < dv.SizeX; x++, pos++) {
							if (0 != bb[pos]) {
								if (x < minx)
									minx = x;
								if (maxx < x)
									maxx = x;
								if (y < miny)
									miny = y;
								if (maxy < y)
									maxy = y;
								if (z < minz)
									minz = z;
								if (maxz < z)
									maxz = z;
							}
						}
					}
				}
				bb = null;
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				double[] db = dv.getDataBufferDouble(c);
				pos = 0;
				for (z = 0; z < dv.SizeZ; z++) {
					for (y = 0; y < dv.SizeY; y++) {
						for (x = 0; x < dv.SizeX; x++, pos++) {
							// As in the float case, -0.0 counts as zero and NaN counts as nonzero.
							if (0 != db[pos]) {
								if (x < minx)
									minx = x;
								if (maxx < x)
									maxx = x;
								if (y < miny)
									miny = y;
								if (maxy < y)
									maxy = y;
								if (z < minz)
									minz = z;
								if (maxz < z)
									maxz = z;
							}
						}
					}
				}
				db = null;
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		// A volume without any nonzero voxel has no box: minx stays SizeX and maxx 0.
		if (maxx < minx)
			throw new IllegalArgumentException("No nonzero voxel, so no box to crop to.");

		// The bounds are inclusive, hence the +1. Nonzero x from 3 to 5 gives dx = 3.
		int dx = maxx - minx + 1;
		int dy = maxy - miny + 1;
		int dz = maxz - minz + 1;
		// A margin of m on both sides of each axis adds 2*m to its size.
		int m2 = margin << 1;

		// With dx=3, dy=1, dz=3 and margin 1, the new DV is 5 by 3 by 5 with the same channel
		// count and type as the input.
		DV shrunk = new DV(m2 + dx, m2 + dy, m2 + dz, dv.Channel, dv.Type);
		// First voxel inside the margin of each channel.
		int first = margin + margin * shrunk.SizeX + margin * shrunk.LayerSize;
		// Skips the lower and upper margin rows between two layers.
		int masx = m2 * shrunk.SizeX;

		// This switch has no default because the scanning switch above already threw for every
		// other type.
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				float[] fbin = dv.getDataBufferFloat(c);
				float[] fbout = shrunk.getDataBufferFloat(c);
				// start is reset for each channel because every channel buffer of shrunk has the
				// same layout.
				int start = first;

				// In the 5 by 3 by 5 example, rows begin at 21, then 26 after one row of 5, then
				// 36 after the masx of 10, which is 21 + 15, the same place one layer further on.
				for (z = minz; z <= maxz; z++) {
					for (y = miny; y <= maxy; y++) {
						// Copies the dx voxels of row y, layer z, starting at column minx of the
						// input. The source offset uses the input's SizeX and LayerSize, while
						// start follows the output's layout.
						System.arraycopy(fbin, minx + y * dv.SizeX + z
								* dv.LayerSize, fbout, start, dx);
						start += shrunk.SizeX;
					}
					start += masx;
				}

				fbout = null;
				fbin = null;
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				int[] ibin = dv.getDataBufferInt(c);
				int[] ibout = shrunk.getDataBufferInt(c);
				int start = first;

				for (z = minz; z <= maxz; z++) {
					for (y = miny; y <= maxy; y++) {
						System.arraycopy(ibin, minx + y * dv.SizeX + z
								* dv.LayerSize, ibout, start, dx);
						start += shrunk.SizeX;
					}
					start += masx;
				}

				ibout = null;
				ibin = null;
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				short[] sbin = dv.getDataBufferShort(c);
				short[] sbout = shrunk.getDataBufferShort(c);
				int start = first;

				for (z = minz; z <= maxz; z++) {
					for (y = miny; y <= maxy; y++) {
						System.arraycopy(sbin, minx + y * dv.SizeX + z
								* dv.LayerSize, sbout, start, dx);
						start += shrunk.SizeX;
					}
					start += masx;
				}

				sbout = null;
				sbin = null;
			}
			break;
		case DV.TYPE_BYTE_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				byte[] bbin = dv.getDataBufferByte(c);
				byte[] bbout = shrunk.getDataBufferByte(c);
				int start = first;

				for (z = minz; z <= maxz; z++) {
					for (y = miny; y <= maxy; y++) {
						System.arraycopy(bbin, minx + y * dv.SizeX + z
								* dv.LayerSize, bbout, start, dx);
						start += shrunk.SizeX;
					}
					start += masx;
				}

				bbout = null;
				bbin = null;
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (c = 0; c < dv.Channel; c++) {
				double[] bbin = dv.getDataBufferDouble(c);
				double[] bbout = shrunk.getDataBufferDouble(c);
				int start = first;

				for (z = minz; z <= maxz; z++) {
					for (y = miny; y <= maxy; y++) {
						System.arraycopy(bbin, minx + y * dv.SizeX + z
								* dv.LayerSize, bbout, start, dx);
						start += shrunk.SizeX;
					}
					start += masx;
				}

				bbout = null;
				bbin = null;
			}
			break;
		}

		return shrunk;
	}

	/**
	 * Passes "<=" to DvComparator.Compare, with dv and other both as the operands compared and as
	 * the two value sources, and result as the target. The per-voxel choice is made inside
	 * DvComparator.
	 */
	public static void Minimum(DV dv, DV other, DV result) {
		DvComparator.Compare(dv, "<=", other, dv, other, result);
	}

	/**
	 * Identical to Minimum except that the operator passed is ">=".
	 */
	public static void Maximum(DV dv, DV other, DV result) {
		DvComparator.Compare(dv, ">=", other, dv, other, result);
	}

	/**
	 * The result is allocated with DvNew.Same(dv), so the dimension and type check in the overload
	 * below compares dv with a DV built from dv itself.
	 */
	public static DV Differences(DV dv, DV other) {
		DV result = DvNew.Same(dv);
		Differences(dv, other, result);
		return result;
	}

	/**
	 * All three DVs must share dimensions and type; otherwise nothing is written. The difference
	 * is taken channel by channel through ArrayOperations.
	 */
	public static void Differences(DV dv, DV other, DV result) {
		// Checks the dimensions and type.
		if (!DvTools.areDimensionsAndTypeEqual(dv, other)
				|| !DvTools.areDimensionsAndTypeEqual(dv, result)) {
			throw new IllegalArgumentException(
					"The DVs do not have the same type and/or dimensions.");
		}
		for (int c = 0; c < dv.Channel; c++) {
			switch (dv.Type) {
			case DV.TYPE_FLOAT_GRAY:
				ArrayOperations.Differences(dv.getDataBufferFloat(c),
						other.getDataBufferFloat(c), result.getDataBufferFloat(c));
				break;
			// Short and byte buffers go to DifferencesUnsigned, and the other types to
			// Differences. The arithmetic used for each element type is decided there.
			case DV.TYPE_SHORT_GRAY:
				ArrayOperations.DifferencesUnsigned(dv.getDataBufferShort(c),
						other.getDataBufferShort(c), result.getDataBufferShort(c));
				break;
			case DV.TYPE_BYTE_GRAY:
				ArrayOperations.DifferencesUnsigned(dv.getDataBufferByte(c),
						other.getDataBufferByte(c), result.getDataBufferByte(c));
				break;
			case DV.TYPE_INT_GRAY:
				ArrayOperations.Differences(dv.getDataBufferInt(c),
						other.getDataBufferInt(c), result.getDataBufferInt(c));
				break;
			case DV.TYPE_DOUBLE_GRAY:
				ArrayOperations.Differences(dv.getDataBufferDouble(c),
						other.getDataBufferDouble(c), result.getDataBufferDouble(c));
				break;
			default:
				throw new IllegalArgumentException(
						"DV type not supported (yet).");
			}
		}
	}

	/**
	 * Allocates a DV like source and shifts into it. Voxels that have no source voxel after the
	 * shift get filledvalue.
	 */
	public static DV Move(DV source, int deltax, int deltay, int deltaz,
			int filledvalue) {
		DV result = DvNew.Same(source);
		Move(source, result, deltax, deltay, deltaz, filledvalue);
		return result;
	}

	/**
	 * Positive deltas move content toward higher coordinates and negative ones toward lower
	 * coordinates. This int-filled overload reaches MoveForward, MoveBackward, MoveUp and MoveDown
	 * variants that accept byte, short and int types only.
	 */
	public static void Move(DV source, DV result, int deltax, int deltay,
			int deltaz, int filledvalue) {
		// With no x or y shift and a z shift of one layer, the volume is copied and then moved one
		// whole layer with MoveUp or MoveDown.
		if (0 == deltax && 0 == deltay && (1 == deltaz || -1 == deltaz)) {
			// In this branch result is overwritten by the copy before MoveUp or MoveDown checks
			// the type.
			DvNew.Copy(source, result);
			if (deltaz < 0)
				MoveDown(result, filledvalue);
			else
				MoveUp(result, filledvalue);
		} else if (0 <= deltax && 0 <= deltay && 0 <= deltaz) {
			// This branch also takes the all-zero case, where gap is 0 and MoveForward copies
			// source to result unchanged.
			MoveForward(source, result, deltax, deltay, deltaz, filledvalue);
		} else if (deltax <= 0 && deltay <= 0 && deltaz <= 0) {
			// The deltas are negated because MoveBackward refuses negative values and treats its
			// deltas as distances toward lower coordinates.
			MoveBackward(source, result, -deltax, -deltay, -deltaz, filledvalue);
		} else {
			// With mixed signs there is no single direction in which to copy, so source is copied
			// into result first. Each axis is then shifted in place, one call per axis. For
			// example, (2, -1, 0) runs MoveForward by 2 in x and then MoveBackward by 1 in y, both
			// reading and writing result.
			DvNew.Copy(source, result);
			if (0 < deltax)
				MoveForward(result, result, deltax, 0, 0, filledvalue);
			else if (deltax < 0)
				MoveBackward(result, result, -deltax, 0, 0, filledvalue);
			if (0 < deltay)
				MoveForward(result, result, 0, deltay, 0, filledvalue);
			else if (deltay < 0)
				MoveBackward(result, result, 0, -deltay, 0, filledvalue);
			if (0 < deltaz)
				MoveForward(result, result, 0, 0, deltaz, filledvalue);
			else if (deltaz < 0)
				MoveBackward(result, result, 0, 0, -deltaz, filledvalue);
		}
	}

	public static DV Move(DV source, int deltax, int deltay, int deltaz,
			double filledvalue) {
		DV result = DvNew.Same(source);
		Move(source, result, deltax, deltay, deltaz, filledvalue);
		return result;
	}

	/**
	 * Same dispatch as the int overload. The double-filled variants it reaches accept float and
	 * double types only.
	 */
	public static void Move(DV source, DV result, int deltax, int deltay,
			int deltaz, double filledvalue) {
		if (0 == deltax && 0 == deltay && (1 == deltaz || -1 == deltaz)) {
			DvNew.Copy(source, result);
			if (deltaz < 0)
				MoveDown(result, filledvalue);
			else
				MoveUp(result, filledvalue);
		} else if (0 <= deltax && 0 <= deltay && 0 <= deltaz) {
			MoveForward(source, result, deltax, deltay, deltaz, filledvalue);
		} else if (deltax <= 0 && deltay <= 0 && deltaz <= 0) {
			MoveBackward(source, result, -deltax, -deltay, -deltaz, filledvalue);
		} else {
			DvNew.Copy(source, result);
			if (0 < deltax)
				MoveForward(result, result, deltax, 0, 0, filledvalue);
			else if (deltax < 0)
				MoveBackward(result, result, -deltax, 0, 0, filledvalue);
			if (0 < deltay)
				MoveForward(result, result, 0, deltay, 0, filledvalue);
			else if (deltay < 0)
				MoveBackward(result, result, 0, -deltay, 0, filledvalue);
			if (0 < deltaz)
				MoveForward(result, result, 0, 0, deltaz, filledvalue);
			else if (deltaz < 0)
				MoveBackward(result, result, 0, 0, -deltaz, filledvalue);
		}
	}

	public static DV MoveBackward(DV source, int deltax, int deltay, int deltaz,
			int filledvalue) {
		DV result = DvNew.Same(source);
		MoveBackward(source, result, deltax, deltay, deltaz, filledvalue);
		return result;
	}

	/**
	 * Shifts content toward lower coordinates: result at (x, y, z) receives source at (x+deltax,
	 * y+deltay, z+deltaz). Voxels past the far end of any axis are set to filledvalue, narrowed by
	 * a cast for byte and short buffers.
	 */
	public static void MoveBackward(DV source, DV result, int deltax,
			int deltay, int deltaz, int filledvalue) {
		if (!DvTools.areDimensionsAndTypeEqual(source, result)) {
			throw new IllegalArgumentException(
					"DV source and result have different dimensions or type.");
		}
		if (deltax < 0) {
			throw new IllegalArgumentException("Delta X < 0");
		}
		if (deltay < 0) {
			throw new IllegalArgumentException("Delta Y < 0");
		}
		if (deltaz < 0) {
			throw new IllegalArgumentException("Delta Z < 0");
		}

		int width = source.SizeX;
		int height = source.SizeY;
		int depth = source.SizeZ;
		int channel = source.Channel;
		int layer = source.LayerSize;
		// These are the counts of columns, rows and layers that still have a source voxel. A delta
		// equal to its axis size makes the count 0, so that whole row, layer or volume is filled.
		int w = width - deltax;
		int h = height - deltay;
		int d = depth - deltaz;
		// This is the flat index distance between a result voxel and its source. For width 4,
		// LayerSize 16 and deltas (1, 1, 0), gap = 1 + 4 = 5.
		int gap = deltax + deltay * width + deltaz * source.LayerSize;

		switch (source.Type) {
		case DV.TYPE_BYTE_GRAY:
			for (int c = 0; c < channel; c++) {
				byte[] bbin = source.getDataBufferByte(c);
				byte[] bbout = result.getDataBufferByte(c);

				for (int z = 0; z < d; z++) {
					// Shifted rows, each padded at its end
					int pos = z * layer;
					// Each row copies w voxels from pos+gap and fills the last deltax. With width
					// 4 and deltax 1, out[0..2] = in[1..3] and out[3] = filledvalue. The ascending
					// order lets source and result be the same DV, because every read lies at or
					// after the voxel being written.
					for (int y = 0; y < h; y++, pos += width) {
						System.arraycopy(bbin, pos + gap, bbout, pos, w);
						Arrays.fill(bbout, pos + w, pos + width,
								(byte) filledvalue);
					}
					// After h rows, pos points to the first of the deltay rows left in this layer,
					// and those rows up to the layer's end are filled. This assumes LayerSize is
					// SizeX*SizeY.
					Arrays.fill(bbout, pos, (z + 1) * layer, (byte) filledvalue);
				}
				// The last deltaz layers have no source and are filled up to the end of the
				// buffer, taking the length from the source array.
				Arrays.fill(bbout, d * layer, bbin.length, (byte) filledvalue);

				bbout = null;
				bbin = null;
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int c = 0; c < channel; c++) {
				short[] sbin = source.getDataBufferShort(c);
				short[] sbout = result.getDataBufferShort(c);

				for (int z = 0; z < d; z++) {
					// Shifted rows, each padded at its end
					int pos = z * layer;
					for (int y = 0; y < h; y++, pos += width) {
						System.arraycopy(sbin, pos + gap, sbout, pos, w);
						Arrays.fill(sbout, pos + w, pos + width,
								(short) filledvalue);
					}
					Arrays.fill(sbout, pos, (z + 1) * layer,
							(short) filledvalue);
				}

				Arrays.fill(sbout, d * layer, sbin.length, (short) filledvalue);

				sbout = null;
				sbin = null;
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (int c = 0; c < channel; c++) {
				int[] ibin = source.getDataBufferInt(c);
				int[] ibout = result.getDataBufferInt(c);

				for (int z = 0; z < d; z++) {
					// Shifted rows, each padded at its end
					int pos = z * layer;
					for (int y = 0; y < h; y++, pos += width) {
						System.arraycopy(ibin, pos + gap, ibout, pos, w);
						Arrays.fill(ibout, pos + w, pos + width, filledvalue);
					}
					Arrays.fill(ibout, pos, (z + 1) * layer, filledvalue);
				}
				Arrays.fill(ibout, d * layer, ibin.length, filledvalue);

				ibout = null;
				ibin = null;
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	public static DV MoveBackward(DV source, int deltax, int deltay, int deltaz,
			double filledvalue) {
		DV result = DvNew.Same(source);
		MoveBackward(source, result, deltax, deltay, deltaz, filledvalue);
		return result;
	}

	/**
	 * Same algorithm as the int-filled MoveBackward, for float and double buffers. Float buffers
	 * receive filledvalue cast to float.
	 */
	public static void MoveBackward(DV source, DV result, int deltax,
			int deltay, int deltaz, double filledvalue) {
		if (!DvTools.areDimensionsAndTypeEqual(source, result)) {
			throw new IllegalArgumentException(
					"DV source and result have different dimensions or type.");
		}
		if (deltax < 0) {
			throw new IllegalArgumentException("Delta X < 0");
		}
		if (deltay < 0) {
			throw new IllegalArgumentException("Delta Y < 0");
		}
		if (deltaz < 0) {
			throw new IllegalArgumentException("Delta Z < 0");
		}

		int width = source.SizeX;
		int height = source.SizeY;
		int depth = source.SizeZ;
		int channel = source.Channel;
		int layer = source.LayerSize;
		int w = width - deltax;
		int h = height - deltay;
		int d = depth - deltaz;
		int gap = deltax + deltay * width + deltaz * source.LayerSize;

		switch (source.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (int c = 0; c < channel; c++) {
				float[] fbin = source.getDataBufferFloat(c);
				float[] fbout = result.getDataBufferFloat(c);

				for (int z = 0; z < d; z++) {
					// Shifted rows, each padded at its end
					int pos = z * layer;
					for (int y = 0; y < h; y++, pos += width) {
						System.arraycopy(fbin, pos + gap, fbout, pos, w);
						Arrays.fill(fbout, pos + w, pos + width,
								(float) filledvalue);
					}
					Arrays.fill(fbout, pos, (z + 1) * layer,
							(float) filledvalue);
				}
				Arrays.fill(fbout, d * layer, fbin.length, (float) filledvalue);

				fbout = null;
				fbin = null;
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (int c = 0; c < channel; c++) {
				double[] dbin = source.getDataBufferDouble(c);
				double[] dbout = result.getDataBufferDouble(c);

				for (int z = 0; z < d; z++) {
					// Shifted rows, each padded at its end
					int pos = z * layer;
					for (int y = 0; y < h; y++, pos += width) {
						System.arraycopy(dbin, pos + gap, dbout, pos, w);
						Arrays.fill(dbout, pos + w, pos + width, filledvalue);
					}
					Arrays.fill(dbout, pos, (z + 1) * layer, filledvalue);
				}
				Arrays.fill(dbout, d * layer, dbin.length, filledvalue);

				dbout = null;
				dbin = null;
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	public static DV MoveForward(DV source, int deltax, int deltay, int deltaz,
			int filledvalue) {
		DV result = DvNew.Same(source);
		MoveForward(source, result, deltax, deltay, deltaz, filledvalue);
		return result;
	}

	/**
	 * Shifts content toward higher coordinates: result at (x, y, z) receives source at (x-deltax,
	 * y-deltay, z-deltaz). The low deltax columns, deltay rows and deltaz layers are set to
	 * filledvalue. The walk runs from the last voxel downward, so source and result may be the
	 * same DV: p2 is never above pos, and its voxel is read before being written.
	 */
	public static void MoveForward(DV source, DV result, int deltax,
			int deltay, int deltaz, int filledvalue) {
		if (!DvTools.areDimensionsAndTypeEqual(source, result)) {
			throw new IllegalArgumentException(
					"DV source and result have different dimension or type.");
		}
		if (deltax < 0) {
			throw new IllegalArgumentException("Delta X < 0");
		}
		if (deltay < 0) {
			throw new IllegalArgumentException("Delta Y < 0");
		}
		if (deltaz < 0) {
			throw new IllegalArgumentException("Delta Z < 0");
		}

		int pos = 0;
		int width = source.SizeX;
		int height = source.SizeY;
		int depth = source.SizeZ;
		int channel = source.Channel;
		int layer = source.LayerSize;
		// For width 4, LayerSize 16 and deltas (1, 0, 1), gap = 1 + 16 = 17.
		int gap = deltax + deltay * width + deltaz * layer;

		switch (source.Type) {
		case DV.TYPE_BYTE_GRAY:
			for (int c = 0; c < channel; c++) {
				byte[] bbin = source.getDataBufferByte(c);
				byte[] bbout = result.getDataBufferByte(c);

				// Only layers from deltaz upward, and rows from deltay upward, receive copied
				// data. Lower ones are filled afterwards, using the position pos has reached.
				for (int z = depth - 1; z >= deltaz; z--) {
					int y;
					for (y = height - 1; y >= deltay; y--) {
						int x = width - 1;
						pos = x + y * width + z * layer;

						// With width 4 and deltax 1, a row is written as out[3] = in[2], out[2] =
						// in[1], out[1] = in[0], and then out[0] = filledvalue.
						int p2 = pos - gap;
						while (x >= deltax) {
							bbout[pos--] = bbin[p2--];
							x--;
						}
						// The first deltax columns have no source and are filled. p2 is
						// decremented only to stay in step with pos and is not read here.
						while (x >= 0) {
							bbout[pos--] = (byte) filledvalue;
							x--;
							p2--;
						}
					}
					// After the row loop, pos sits on the last voxel of row deltay-1 in this
					// layer. Each pass fills one whole row ending at pos and steps back a row,
					// ending on the voxel just before this layer.
					while (y >= 0) {
						Arrays.fill(bbout, pos - width + 1, pos + 1,
								(byte) filledvalue);
						pos -= width;
						y--;
					}
				}

				// After the layer loop, pos is deltaz*LayerSize - 1, so this fills the first
				// deltaz layers. This assumes LayerSize is SizeX*SizeY.
				Arrays.fill(bbout, 0, pos + 1, (byte) filledvalue);

				bbout = null;
				bbin = null;
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int c = 0; c < channel; c++) {
				short[] sbin = source.getDataBufferShort(c);
				short[] sbout = result.getDataBufferShort(c);

				for (int z = depth - 1; z >= deltaz; z--) {
					int y;
					for (y = height - 1; y >= deltay; y--) {
						int x = width - 1;
						pos = x + y * width + z * layer;

						int p2 = pos - gap;
						while (x >= deltax) {
							sbout[pos--] = sbin[p2--];
							x--;
						}
						while (x >= 0) {
							sbout[pos--] = (short) filledvalue;
							x--;
							p2--;
						}
					}
					while (y >= 0) {
						Arrays.fill(sbout, pos - width + 1, pos + 1,
								(short) filledvalue);
						pos -= width;
						y--;
					}
				}

				Arrays.fill(sbout, 0, pos + 1, (short) filledvalue);

				sbout = null;
				sbin = null;
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (int c = 0; c < channel; c++) {
				int[] ibin = source.getDataBufferInt(c);
				int[] ibout = result.getDataBufferInt(c);

				for (int z = depth - 1; z >= deltaz; z--) {
					int y;
					for (y = height - 1; y >= deltay; y--) {
						int x = width - 1;
						pos = x + y * width + z * layer;

						int p2 = pos - gap;
						while (x >= deltax) {
							ibout[pos--] = ibin[p2--];
							x--;
						}
						while (x >= 0) {
							ibout[pos--] = filledvalue;
							x--;
							p2--;
						}
					}
					while (y >= 0) {
						Arrays.fill(ibout, pos - width + 1, pos + 1,
								filledvalue);
						pos -= width;
						y--;
					}
				}
				Arrays.fill(ibout, 0, pos + 1, filledvalue);

				ibout = null;
				ibin = null;
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	public static DV MoveForward(DV source, int deltax, int deltay, int deltaz,
			double filledvalue) {
		DV result = DvNew.Same(source);
		MoveForward(source, result, deltax, deltay, deltaz, filledvalue);
		return result;
	}

	/**
	 * Same algorithm as the int-filled MoveForward, for float and double buffers. Float buffers
	 * receive filledvalue cast to float.
	 */
	public static void MoveForward(DV source, DV result, int deltax,
			int deltay, int deltaz, double filledvalue) {

		if (!DvTools.areDimensionsAndTypeEqual(source, result)) {
			throw new IllegalArgumentException(
					"DV source and result have different dimension or type.");
		}
		if (deltax < 0) {
			throw new IllegalArgumentException("Delta X < 0");
		}
		if (deltay < 0) {
			throw new IllegalArgumentException("Delta Y < 0");
		}
		if (deltaz < 0) {
			throw new IllegalArgumentException("Delta Z < 0");
		}

		int pos = 0;
		int width = source.SizeX;
		int height = source.SizeY;
		int depth = source.SizeZ;
		int channel = source.Channel;
		int layer = source.LayerSize;
		int gap = deltax + deltay * width + deltaz * layer;

		switch (source.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (int c = 0; c < channel; c++) {
				float[] fbin = source.getDataBufferFloat(c);
				float[] fbout = result.getDataBufferFloat(c);

				for (int z = depth - 1; z >= deltaz; z--) {
					int y;
					for (y = height - 1; y >= deltay; y--) {
						int x = width - 1;
						pos = x + y * width + z * layer;

						int p2 = pos - gap;
						while (x >= deltax) {
							fbout[pos--] = fbin[p2--];
							x--;
						}
						while (x >= 0) {
							fbout[pos--] = (float) filledvalue;
							x--;
							p2--;
						}
					}
					while (y >= 0) {
						Arrays.fill(fbout, pos - width + 1, pos + 1,
								(float) filledvalue);
						pos -= width;
						y--;
					}
				}

				Arrays.fill(fbout, 0, pos + 1, (float) filledvalue);

				fbout = null;
				fbin = null;
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (int c = 0; c < channel; c++) {
				double[] dbin = source.getDataBufferDouble(c);
				double[] dbout = result.getDataBufferDouble(c);

				for (int z = depth - 1; z >= deltaz; z--) {
					int y;
					for (y = height - 1; y >= deltay; y--) {
						int x = width - 1;
						pos = x + y * width + z * layer;

						int p2 = pos - gap;
						while (x >= deltax) {
							dbout[pos--] = dbin[p2--];
							x--;
						}
						while (x >= 0) {
							dbout[pos--] = filledvalue;
							x--;
							p2--;
						}
					}
					while (y >= 0) {
						Arrays.fill(dbout, pos - width + 1, pos + 1,
								filledvalue);
						pos -= width;
						y--;
					}
				}

				Arrays.fill(dbout, 0, pos + 1, filledvalue);

				dbout = null;
				dbin = null;
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Moves every layer of each channel one layer toward higher z, in place. The last layer is
	 * dropped, and layer 0 is set to value, cast for byte and short buffers.
	 */
	public static void MoveUp(DV dv, int value) {
		int length = dv.LayerSize;
		switch (dv.Type) {
		case DV.TYPE_BYTE_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				byte[] bb = dv.getDataBufferByte(c);
				int s2 = bb.length - length;
				// The copies run from the top down, so each layer is read before it is
				// overwritten. For 3 layers of size L, layer 1 goes to 2, then layer 0 to 1. With
				// a single layer the loop does not run and only the fill happens.
				for (int s1 = s2 - length; 0 <= s1; s2 = s1, s1 -= length) {
					System.arraycopy(bb, s1, bb, s2, length);
				}
				// Layer 0 has no source after the shift and takes the fill value.
				Arrays.fill(bb, 0, length, (byte) value);
				bb = null;
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				short[] sb = dv.getDataBufferShort(c);
				int s2 = sb.length - length;
				for (int s1 = s2 - length; 0 <= s1; s2 = s1, s1 -= length) {
					System.arraycopy(sb, s1, sb, s2, length);
				}
				Arrays.fill(sb, 0, length, (short) value);
				sb = null;
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				int[] ib = dv.getDataBufferInt(c);
				int s2 = ib.length - length;
				for (int s1 = s2 - length; 0 <= s1; s2 = s1, s1 -= length) {
					System.arraycopy(ib, s1, ib, s2, length);
				}
				Arrays.fill(ib, 0, length, value);
				ib = null;
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Same in-place one-layer shift toward higher z, for float and double buffers. Float buffers
	 * receive value cast to float.
	 */
	public static void MoveUp(DV dv, double value) {
		int length = dv.LayerSize;
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				float[] fb = dv.getDataBufferFloat(c);
				int s2 = fb.length - length;
				for (int s1 = s2 - length; 0 <= s1; s2 = s1, s1 -= length) {
					System.arraycopy(fb, s1, fb, s2, length);
				}
				Arrays.fill(fb, 0, length, (float) value);
				fb = null;
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				double[] db = dv.getDataBufferDouble(c);
				int s2 = db.length - length;
				for (int s1 = s2 - length; 0 <= s1; s2 = s1, s1 -= length) {
					System.arraycopy(db, s1, db, s2, length);
				}
				Arrays.fill(db, 0, length, value);
				db = null;
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Moves every layer of each channel one layer toward lower z, in place. Layer 0 is dropped,
	 * and the top layer is set to value, cast for byte and short buffers.
	 */
	public static void MoveDown(DV dv, int value) {
		int length = dv.LayerSize;
		switch (dv.Type) {
		case DV.TYPE_BYTE_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				byte[] bb = dv.getDataBufferByte(c);
				int s2 = 0;
				// The copies run from the bottom up, so each layer is read before it is
				// overwritten. The bound is dv.Length, where MoveUp uses the array length. After
				// the loop, s2 is the start of the last layer, or 0 when there is only one layer.
				for (int s1 = length; s1 < dv.Length; s2 = s1, s1 += length) {
					System.arraycopy(bb, s1, bb, s2, length);
				}
				// The freed top layer, from s2 to dv.Length, takes the fill value.
				Arrays.fill(bb, s2, dv.Length, (byte) value);
				bb = null;
			}
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				short[] sb = dv.getDataBufferShort(c);
				int s2 = 0;
				for (int s1 = length; s1 < dv.Length; s2 = s1, s1 += length) {
					System.arraycopy(sb, s1, sb, s2, length);
				}
				Arrays.fill(sb, s2, dv.Length, (short) value);
				sb = null;
			}
			break;
		case DV.TYPE_INT_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				int[] ib = dv.getDataBufferInt(c);
				int s2 = 0;
				for (int s1 = length; s1 < dv.Length; s2 = s1, s1 += length) {
					System.arraycopy(ib, s1, ib, s2, length);
				}
				Arrays.fill(ib, s2, dv.Length, value);
				ib = null;
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Same in-place one-layer shift toward lower z, for float and double buffers. Float buffers
	 * receive value cast to float.
	 */
	public static void MoveDown(DV dv, double value) {
		int length = dv.LayerSize;
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				float[] fb = dv.getDataBufferFloat(c);
				int s2 = 0;
				for (int s1 = length; s1 < dv.Length; s2 = s1, s1 += length) {
					System.arraycopy(fb, s1, fb, s2, length);
				}
				Arrays.fill(fb, s2, dv.Length, (float) value);
				fb = null;
			}
			break;
		case DV.TYPE_DOUBLE_GRAY:
			for (int c = 0; c < dv.Channel; c++) {
				double[] db = dv.getDataBufferDouble(c);
				int s2 = 0;
				for (int s1 = length; s1 < dv.Length; s2 = s1, s1 += length) {
					System.arraycopy(db, s1, db, s2, length);
				}
				Arrays.fill(db, s2, dv.Length, value);
				db = null;
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}
}
