/*
 * Applies a toggle mapping to 8-bit and 16-bit images: the image is dilated and eroded with one
 * shared structuring element, and each sample is replaced by the dilated or eroded value according
 * to how far each lies from it, keeping its own value on a tie. The Filter(source, result)
 * overload drives repeated passes. Each pass copies the last result into a scratch image, computes
 * the dilation and erosion from it and hands all three to the per-sample Filter overload. Work
 * images are kept in fields and reused across calls while the source size and type stay the same,
 * and nbIteration records how many passes the last call made.
 */
package morphology.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.List;

import morphology.Dilate;
import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

public class ToggleMapping implements MorphoFilter {

	// Internal data
	private Dilate dilate = new Dilate();
	private Erode erode = new Erode();
	/**
	 * Scratch images reused between calls: dilat and erod hold one pass's dilation and erosion,
	 * tmp holds the input of the current pass, and every call on this instance writes into the
	 * same three.
	 */
	private BufferedImage dilat, erod, tmp;
	/**
	 * When true, passes continue after MaxIterations has been reached until a pass changes no
	 * sample.
	 */
	public boolean UntilStabilization = false;
	/**
	 * Number of passes run whatever UntilStabilization says; the setter keeps it at 1 or more.
	 */
	private int MaxIterations = 1;
	/**
	 * Passes made by the most recent Filter call; the per-sample overloads set it to 1.
	 */
	private int nbIteration = 0;

	/**
	 * Sets SE on both the dilation and the erosion before filtering, so it stays in effect for
	 * later calls on this instance.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement SE, int nbCPU) {
		setStructuringElement(SE);
		return Filter(source, nbCPU);
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	public void Filter(BufferedImage source, StructuringElement SE, BufferedImage Result, int nbCPU) {
		setStructuringElement(SE);
		Filter(source, Result, nbCPU);
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {

		// dilat and erod are allocated together, so checking dilat alone decides both; a new
		// source size or type replaces them.
		if ((dilat == null) || !ImageTools.areDimensionsAndTypeEqual(source, dilat)) {
			dilat = ImageNew.Same(source);
			erod = ImageNew.Same(source);
		}
		if ((tmp == null) || !ImageTools.areDimensionsAndTypeEqual(tmp, source)) {
			tmp = ImageNew.Same(source);
		}

		// Copying source into result first lets every pass read only from result, so source itself
		// is never written.
		ImageNew.Copy(source, result);

		int nbIter = 0;

		// A do-while, so at least one pass runs; with UntilStabilization false exactly
		// MaxIterations passes run, and with it true the loop ends only once nbIter has reached
		// MaxIterations and the last pass left tmp equal to result.
		do {
			// tmp keeps the previous pass's output: dilation and erosion must read an unchanged
			// image while result is overwritten, and the stabilization test compares against it
			// afterwards.
			ImageNew.Copy(result, tmp);

			dilate.Filter(tmp, dilat, nbCPU);
			erode.Filter(tmp, erod, nbCPU);
			// Erosion is passed as the lower bound and dilation as the upper; this call sets
			// nbIteration to 1, which the assignment after the loop then overwrites with the real
			// pass count.
			Filter(tmp, erod, dilat, result, nbCPU);

			nbIter++;

		} while ((UntilStabilization && !ImageTools.areEqual(tmp, result)) || (nbIter < MaxIterations));
		nbIteration = nbIter;
	}

	public BufferedImage Filter(BufferedImage source, BufferedImage imageinf, BufferedImage imagesup, int nbCPU) {
		BufferedImage result = ImageNew.Same(source);
		Filter(source, imageinf, imagesup, result, nbCPU);
		return result;
	}

	// Each pixel takes the value of the closer bound (sup or inf); on a tie it keeps the original.
	public void Filter(BufferedImage source, BufferedImage imageinf, BufferedImage imagesup, BufferedImage Result,
			int nbCPU) {
		// All three images must match source in size and type because the loop walks the four
		// backing arrays with one shared index.
		if (!ImageTools.areDimensionsAndTypeEqual(source, imageinf))
			throw new IllegalArgumentException("ImageInf have different type or dimension.");
		if (!ImageTools.areDimensionsAndTypeEqual(source, imagesup))
			throw new IllegalArgumentException("ImageSup have different type or dimension.");
		if (!ImageTools.areDimensionsAndTypeEqual(source, Result))
			throw new IllegalArgumentException("Result have different type or dimension.");

		// Only these four image types are handled; for the byte types every byte of the array, so
		// each colour or alpha sample, is compared on its own.
		switch (source.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_BYTE_GRAY: {
			byte[] byteori = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
			byte[] byteres = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
			byte[] bytesup = ((DataBufferByte) imagesup.getRaster().getDataBuffer()).getData();
			byte[] byteinf = ((DataBufferByte) imageinf.getRaster().getDataBuffer()).getData();
			// For ori=100, sup=110, inf=80 the differences are 10 and 20, so 110 is written; with
			// sup=130, inf=90 they are 30 and 10, so 90; with sup=110, inf=90 the tie keeps 100.
			for (int x = 0; x < byteori.length; x++) {
				// Masking turns signed bytes into 0..255, so the int differences are exact and
				// cannot overflow.
				int ori = byteori[x] & 0xFF;
				int sup = bytesup[x] & 0xFF;
				int inf = byteinf[x] & 0xFF;
				// The differences are signed, so this picks the nearer bound only while inf <= ori
				// <= sup; FilterABS compares absolute distances instead.
				if ((sup - ori) < (ori - inf)) {
					byteres[x] = (byte) sup;
				} else {
					if ((sup - ori) > (ori - inf)) {
						byteres[x] = (byte) inf;
					} else {
						byteres[x] = (byte) ori;
					}
				}
			}
			byteinf = null;
			bytesup = null;
			byteres = null;
			byteori = null;
			break;
		}

		case BufferedImage.TYPE_USHORT_GRAY: {
			short[] shortori = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
			short[] shortres = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
			short[] shortsup = ((DataBufferUShort) imagesup.getRaster().getDataBuffer()).getData();
			short[] shortinf = ((DataBufferUShort) imageinf.getRaster().getDataBuffer()).getData();
			for (int x = 0; x < shortori.length; x++) {
				// Same rule as the byte path, with samples masked to 0..65535.
				int ori = shortori[x] & 0xFFFF;
				int sup = shortsup[x] & 0xFFFF;
				int inf = shortinf[x] & 0xFFFF;
				if ((sup - ori) < (ori - inf)) {
					shortres[x] = (short) sup;
				} else {
					if ((sup - ori) > (ori - inf)) {
						shortres[x] = (short) inf;
					} else {
						shortres[x] = (short) ori;
					}
				}
			}
			shortinf = null;
			shortsup = null;
			shortres = null;
			shortori = null;
			break;
		}

		default:
			throw new IllegalArgumentException("Default: Image type not supported.");
		}

		// Reports one pass for a direct call; the iterating Filter replaces this value after its
		// loop.
		nbIteration = 1;
	}

	/**
	 * Same checks and loop as the signed overload, but compares absolute distances, so the side
	 * each bound lies on does not matter: for ori=100, sup=90, inf=95 the signed rule writes 90,
	 * while here 10 > 5 writes 95.
	 */
	public void FilterABS(BufferedImage source, BufferedImage imageinf, BufferedImage imagesup, BufferedImage Result,
			int nbCPU) {
		if (!ImageTools.areDimensionsAndTypeEqual(source, imageinf))
			throw new IllegalArgumentException("ImageInf have different type or dimension.");
		if (!ImageTools.areDimensionsAndTypeEqual(source, imagesup))
			throw new IllegalArgumentException("ImageSup have different type or dimension.");
		if (!ImageTools.areDimensionsAndTypeEqual(source, Result))
			throw new IllegalArgumentException("Result have different type or dimension.");

		switch (source.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_BYTE_GRAY: {
			byte[] byteori = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
			byte[] byteres = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
			byte[] bytesup = ((DataBufferByte) imagesup.getRaster().getDataBuffer()).getData();
			byte[] byteinf = ((DataBufferByte) imageinf.getRaster().getDataBuffer()).getData();
			int ori, sup, inf;
			for (int x = 0; x < byteori.length; x++) {
				ori = byteori[x] & 0xFF;
				sup = bytesup[x] & 0xFF;
				inf = byteinf[x] & 0xFF;
				if (Math.abs(sup - ori) < Math.abs(ori - inf)) {
					byteres[x] = (byte) sup;
				} else {
					if (Math.abs(sup - ori) > Math.abs(ori - inf)) {
						byteres[x] = (byte) inf;
					} else {
						byteres[x] = (byte) ori;
					}
				}
			}
			byteinf = null;
			bytesup = null;
			byteres = null;
			byteori = null;
			break;
		}

		case BufferedImage.TYPE_USHORT_GRAY: {
			short[] shortori = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
			short[] shortres = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
			short[] shortsup = ((DataBufferUShort) imagesup.getRaster().getDataBuffer()).getData();
			short[] shortinf = ((DataBufferUShort) imageinf.getRaster().getDataBuffer()).getData();
			int ori, sup, inf;
			for (int x = 0; x < shortori.length; x++) {
				ori = shortori[x] & 0xFFFF;
				sup = shortsup[x] & 0xFFFF;
				inf = shortinf[x] & 0xFFFF;
				if (Math.abs(sup - ori) < Math.abs(ori - inf)) {
					shortres[x] = (short) sup;
				} else {
					if (Math.abs(sup - ori) > Math.abs(ori - inf)) {
						shortres[x] = (short) inf;
					} else {
						shortres[x] = (short) ori;
					}
				}
			}
			shortinf = null;
			shortsup = null;
			shortres = null;
			shortori = null;
			break;
		}

		default:
			throw new IllegalArgumentException("Default: Image type not supported.");
		}

		nbIteration = 1;
	}

	@Override
	public StructuringElement getStructuringElement() {
		// setStructuringElement gives both operators the same element, so the dilation's element
		// stands for both.
		return dilate.getStructuringElement();
	}

	@Override
	public void setStructuringElement(StructuringElement ES) {
		dilate.setStructuringElement(ES);
		erode.setStructuringElement(ES);
	}

	public DV Filter(DV source, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	public StructuringElement3D getStructuringElement3D() {
		return null;
	}

	public void setStructuringElement3D(StructuringElement3D se) {
	}

	/**
	 * Number of passes made by the last Filter call, or 1 after a per-sample overload.
	 */
	public int nbIteration() {
		return nbIteration;
	}

	public void MaxIterations(int MaxIterations) {
		// Values below 1 are rejected, so the field never drops under 1.
		if (MaxIterations <= 0)
			throw new IllegalArgumentException("MaxIterations <= 0.");
		this.MaxIterations = MaxIterations;
	}

	public int MaxIterations() {
		return MaxIterations;
	}

	@Override
	public void Parameters(Object... parameters) {
		// Parameters go to both operators and are read back from the dilation alone.
		dilate.Parameters(parameters);
		erode.Parameters(parameters);
	}

	@Override
	public List<Object> Parameters() {
		return dilate.Parameters();
	}

	@Override
	public int BorderEffectSizeX() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeY() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeZ() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public MorphoFilter Clone() {
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
