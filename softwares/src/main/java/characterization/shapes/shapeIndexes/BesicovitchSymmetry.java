/*
 * Measures central symmetry of a 2D or 3D mask. For each candidate centre on a half-unit grid
 * within 5 units of the barycentre on every axis, it reflects each nonzero pixel or voxel through
 * that centre and counts reflections that land on another nonzero element. That count divided by
 * the surface or volume is the candidate's coefficient, and the largest coefficient is kept in
 * Value and returned. Both Compute methods call Basics on the measures first so the barycentre and
 * size are filled before they are read.
 */
package characterization.shapes.shapeIndexes;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Computes the Besicovitch index of symmetry
 */
public class BesicovitchSymmetry implements ShapeIndex {
	
	/**
	 * Holds -1.0 until a Compute finishes; each Compute resets it to -1.0 before searching for the
	 * maximum.
	 */
	private double Value = -1.0;

	@Override
	public double Compute(Measures2D measures) {
		// Basics fills the barycentre and surface that are read just below; the image is fetched
		// only after it.
		measures.Basics(true, false);
		BufferedImage image = measures.getImage();
		//(side effects in measures)

		// Init
		final int width  = image.getWidth();
		final int height = image.getHeight();

		Point B1 = new Point3DF();

		final double Surface = measures.getSurface();
		final double Bx = measures.Barycentre.X;
		final double By = measures.Barycentre.Y;

		// Iterate on all the possible translations of the symmetry center
		// default of 0.5 unit
		Value = -1.0;
		
		// Each loop takes 21 values from -5.0 to 5.0, exact because 0.5 is representable in
		// binary, so 441 candidate centres each need a full pass over the image.
		for (double i = -5.0; i <= 5.0; i += 0.5)
		for (double j = -5.0; j <= 5.0; j += 0.5) {
			B1.setXY(Bx + i, By + j);

			// Coefficient de symetrie du masque translate
			int Intersection = 0;

			// Only byte and unsigned-short gray images are handled; any other type throws on the
			// first candidate centre.
			switch (image.getType()) {

			case BufferedImage.TYPE_BYTE_GRAY : {
				// The backing array is indexed as x + y * width, matching pos, which advances once
				// per pixel in row order.
				byte[] bb = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
				for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos++) {
					if (bb[pos] == 0) continue;

					// Reflecting x through centre c gives 2c - x, rounded by adding 0.5 before the
					// cast; with c = 10.5 and x = 8 this is 13.5, stored as 13.
					int X = (int)(2.0 * B1.getX() - x + 0.5);
					int Y = (int)(2.0 * B1.getY() - y + 0.5);
					// Reflections falling outside the image are not counted.
					if (0 <= X && X < width && 0 <= Y && Y < height && bb[X  + (Y * width)] != 0)
						Intersection++;
				}
				bb = null;
			}
			break;

			case BufferedImage.TYPE_USHORT_GRAY : {
				short[] sb = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
				for (int y = 0, pos = 0; y < height; y++) 
				for (int x = 0; x < width; x++, pos++) {
					// Java shorts are signed, so values above 32767 read as negative, but they are
					// still nonzero and count as shape.
					if (sb[pos] != 0) {

						int X = (int)(2.0 * B1.getX() - x + 0.5);
						int Y = (int)(2.0 * B1.getY() - y + 0.5);
						if (0 <= X && X < width && 0 <= Y && Y < height && sb[X  + (Y * width)] != 0)
							Intersection++;
					}
					/* for x, y */
				}
				sb = null;
			}
			break;

			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
			}

			// Coefficient
			double Coef = Intersection / Surface;
			// Intersection is an int divided by a double, so the coefficient keeps its fraction;
			// only a larger coefficient replaces Value.
			if (Value < Coef)
				Value = Coef;

		} /* for i, j */

		image = null;
		B1 = null;

		return Value;
	}

	@Override
	public double Compute(Measures3D measures) {
		
		// Supplies the barycentre and volume read below.
		measures.Basics(26);
		DV dv = measures.getDV();

		// Init
		Point B1 = new Point3DF();

		final double Volume = measures.getVolume();
		final double Bx = measures.Barycentre.X;
		final double By = measures.Barycentre.Y;
		final double Bz = measures.Barycentre.Z;

		// Parcours de toutes les positions du masque elementaire
		// pas par defaut de 0.5 unite
		Value = -1.0;
		
		// Three loops of 21 steps give 9,261 candidate centres, each scanning every voxel.
		for (double i = -5.0; i <= 5.0; i += 0.5)
		for (double j = -5.0; j <= 5.0; j += 0.5)
		for (double k = -5.0; k <= 5.0; k += 0.5) {
			B1.setXYZ(Bx + i, By + j, Bz + k);

			// Coefficient de symetrie du masque translate
			int Intersection = 0;

			// Byte, short and int volumes are handled; other types throw on the first candidate.
			switch (dv.Type) {

			// 8 bits
			case DV.TYPE_BYTE_GRAY : {
				byte[] bb = dv.getDataBufferByte(0);
				// pos walks the buffer with x fastest, then y, then z, while the reflected voxel
				// is located through dv.Position.
				for (int z = 0, pos = 0; z < dv.SizeZ; z++)
				for (int y = 0; y < dv.SizeY; y++)
				for (int x = 0; x < dv.SizeX; x++, pos++) {
					if (bb[pos] != 0) {

						int X = (int)((2.0 * B1.getX()) - x + 0.5);
						int Y = (int)((2.0 * B1.getY()) - y + 0.5);
						int Z = (int)((2.0 * B1.getZ()) - z + 0.5);
						if (0 <= X && X < dv.SizeX && 0 <= Y && Y < dv.SizeY && 0 <= Z && Z < dv.SizeZ
								&& bb[dv.Position(X, Y, Z)] != 0)
							Intersection++;

					} /* for x, y, z, if */
				}
				bb = null;
			}
				break;

			// 16 bits
			case DV.TYPE_SHORT_GRAY : {
				short[] sb = dv.getDataBufferShort(0);
				for (int z = 0, pos = 0; z < dv.SizeZ; z++)
				for (int y = 0; y < dv.SizeY; y++)
				for (int x = 0; x < dv.SizeX; x++, pos++) {
					if (sb[pos] != 0) {
						int X = (int)((2.0 * B1.getX()) - x + 0.5);
						int Y = (int)((2.0 * B1.getY()) - y + 0.5);
						int Z = (int)((2.0 * B1.getZ()) - z + 0.5);
						if (0 <= X && X < dv.SizeX && 0 <= Y && Y < dv.SizeY && 0 <= Z && Z < dv.SizeZ
								&& sb[dv.Position(X, Y, Z)] != 0)
							Intersection++;
					} /* for x, y, z, if */
				}
				sb = null;
			}
				break;

			// 32 bits
			case DV.TYPE_INT_GRAY : {
				int[] ib = dv.getDataBufferInt(0);
				for (int z = 0, pos = 0; z < dv.SizeZ; z++)
				for (int y = 0; y < dv.SizeY; y++)
				for (int x = 0; x < dv.SizeX; x++, pos++) {
					if (ib[pos] != 0) {

						int X = (int)((2.0 * B1.getX()) - x + 0.5);
						int Y = (int)((2.0 * B1.getY()) - y + 0.5);
						int Z = (int)((2.0 * B1.getZ()) - z + 0.5);
						if (0 <= X && X < dv.SizeX && 0 <= Y && Y < dv.SizeY && 0 <= Z && Z < dv.SizeZ
								&& ib[dv.Position(X, Y, Z)] != 0)
							Intersection++;
					} /* for x, y, z, if */
				}
				ib = null;
			}
				break;

			default: throw new IllegalArgumentException("DV type not supported (yet).");
				
			} /* switch type */

			// Calcul du coefficient
			double Coef = Intersection / Volume;
			// The maximum over all candidates is what the method returns.
			if (Value < Coef) Value = Coef;

		} /* for i, j , k*/

		dv = null;
		B1 = null;

		return Value;
	}

	@Override
	public double LastValue() {
		// Returns the result of the latest Compute, or -1.0 if none has run.
		return Value;
	}
	
	
	
	
//========================================================
}
