/*
 * Computes a morphological opening and closing of an image with one shared structuring element,
 * then fills the result in a single pass. For each sample it picks the opened value, the closed
 * value or the original, according to their signed differences from that sample. The opened and
 * closed images are kept in fields and reused while the input's size and type stay the same, so
 * every call on one instance writes into the same pair. The structuring element and parameters are
 * passed to both operators, and the opening's copy is what the getters report.
 */
package morphology.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.List;

import morphology.Close;
import morphology.MorphoFilter;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

public class ToggleMappingOpenClose implements MorphoFilter {

	// Internal data
	private Open open = new Open();
	private Close close = new Close();
	/**
	 * Hold the opening and closing of the last input; they are reallocated together when the size
	 * or type changes.
	 */
	private BufferedImage opened, closed;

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

	public void Filter(BufferedImage Original, StructuringElement SE, BufferedImage Result, int nbCPU) {
		setStructuringElement(SE);
		Filter(Original, Result, nbCPU);
	}

	@Override
	public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {

		if ((opened == null) || !ImageTools.areDimensionsAndTypeEqual(Original, opened)) {
			opened = ImageNew.Same(Original);
			closed = ImageNew.Same(Original);
		}

		// Both operations run before the type switch, so an unsupported type is rejected only
		// after them; Result is not checked here and must match Original in type and size for the
		// shared index.
		open.Filter(Original, opened, nbCPU);
		close.Filter(Original, closed, nbCPU);

		switch (Original.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_BYTE_GRAY: {
			byte[] byteori = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
			byte[] byteres = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
			byte[] byteope = ((DataBufferByte) opened.getRaster().getDataBuffer()).getData();
			byte[] byteclo = ((DataBufferByte) closed.getRaster().getDataBuffer()).getData();
			int ori, ope, clo;
			// ope takes the place of the upper value and clo of the lower: for ori=100, ope=70,
			// clo=105 the differences are -30 and -5, so 70 is written; for ope=95, clo=130 they
			// are -5 and -30, so 130; equal differences keep ori.
			for (int x = 0; x < byteori.length; x++) {
				// Masking gives unsigned 0..255 samples, so the int differences are exact.
				ori = byteori[x] & 0xFF;
				ope = byteope[x] & 0xFF;
				clo = byteclo[x] & 0xFF;
				if (ope - ori < ori - clo) {
					byteres[x] = (byte) ope;
				} else {
					if (ope - ori > ori - clo) {
						byteres[x] = (byte) clo;
					} else {
						byteres[x] = (byte) ori;
					}
				}
			}
			byteclo = null;
			byteope = null;
			byteres = null;
			byteori = null;
			break;
		}

		case BufferedImage.TYPE_USHORT_GRAY: {
			short[] shortori = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
			short[] shortres = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
			short[] shortope = ((DataBufferUShort) opened.getRaster().getDataBuffer()).getData();
			short[] shortclo = ((DataBufferUShort) closed.getRaster().getDataBuffer()).getData();
			int ori, ope, clo;
			for (int x = 0; x < shortori.length; x++) {
				// Same rule as the byte path, with samples masked to 0..65535.
				ori = shortori[x] & 0xFFFF;
				ope = shortope[x] & 0xFFFF;
				clo = shortclo[x] & 0xFFFF;
				if (ope - ori < ori - clo) {
					shortres[x] = (short) ope;
				} else {
					if (ope - ori > ori - clo) {
						shortres[x] = (short) clo;
					} else {
						shortres[x] = (short) ori;
					}
				}
			}
			shortclo = null;
			shortope = null;
			shortres = null;
			shortori = null;
			break;
		}

		default:
			throw new IllegalArgumentException("Default: Image type not supported.");
		}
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

	@Override
	public StructuringElement getStructuringElement() {
		// setStructuringElement gives open and close the same element, so the opening's element
		// stands for both.
		return open.getStructuringElement();
	}

	@Override
	public void setStructuringElement(StructuringElement ES) {
		open.setStructuringElement(ES);
		close.setStructuringElement(ES);
	}

	public void Marker(BufferedImage marker) {
	}

	public BufferedImage Marker() {
		return null;
	}

	@Override
	public void Parameters(Object... parameters) {
		// Parameters go to both operators and are read back from the opening alone.
		open.Parameters(parameters);
		close.Parameters(parameters);
	}

	@Override
	public List<Object> Parameters() {
		return open.Parameters();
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
