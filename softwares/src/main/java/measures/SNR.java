/*
 * Compares two images sample by sample to get mean absolute error, mean squared error and peak
 * signal-to-noise ratio, keeping the latest results in fields read by the accessors. The batch
 * method takes each image the name filter accepts in the input folder and finds its counterparts
 * by swapping folder strings in the path. It centre-crops the input and ground truth to the
 * output's size, then scores input and output against ground truth into a table with averages and
 * variances.
 */
package measures;

import arrays.ArrayFeatures;

import filesAndFolders.FileNameFilters;
import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;

public class SNR {

	private double MAE = 0;
	private double MSE = 0;
	private double PSNR = 0;

	private final ArrayFeatures AF = new ArrayFeatures();


	public void Compute(BufferedImage original, BufferedImage noise) {
		// Both images must share width, height and type, or an IllegalArgumentException is thrown.
		if(!ImageTools.areDimensionsAndTypeEqual(original, noise))
			throw new IllegalArgumentException("Images are different.");

		long mae = 0;
		long mse = 0;
		double max;
		int length, o, n;
		byte[] bbor, bbno;
		short[] sbor, sbno;
		int i;
		switch(original.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY: {
				max = 255.0;
				bbor = ((DataBufferByte)(original.getRaster().getDataBuffer())).getData();
				bbno = ((DataBufferByte)(noise.getRaster().getDataBuffer())).getData();
				length = bbor.length;
				for(i=0; i<length; i++) {
					// Masking turns the signed byte into 0 to 255, so byte -1 becomes 255.
					o = bbor[i]&0xff;
					n = bbno[i]&0xff;
					mae += Math.abs(o-n);
					// Casting to long first matters for 16-bit data, where 65535 squared exceeds
					// the int range.
					mse += (long)(o-n)*(o-n);
				}
			} break;
			case BufferedImage.TYPE_USHORT_555_RGB:
			case BufferedImage.TYPE_USHORT_565_RGB:
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_BYTE_INDEXED:
			case BufferedImage.TYPE_INT_ARGB_PRE: 
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_BGR:
			default: throw new IllegalArgumentException("Image type not supported (yet).");
			// This label sits after default but is still matched by its own value.
			case BufferedImage.TYPE_USHORT_GRAY: {
				max = 65535.0;
				sbor = ((DataBufferUShort)(original.getRaster().getDataBuffer())).getData();
				sbno = ((DataBufferUShort)(noise.getRaster().getDataBuffer())).getData();
				length = sbor.length;
				for(i=0; i<length; i++) {
					o = sbor[i]&0xffff;
					n = sbno[i]&0xffff;
					mae += Math.abs(o-n);
					mse += (long)(o-n)*(o-n);
				}
			}
		}
		// The length counts samples, not pixels: a 10x10 3-byte BGR image gives 300.
		MAE  = (double)mae/length;
		MSE  = (double)mse/length;
		// With 8-bit data and MSE 6.5025, PSNR is 10*log10(65025/6.5025) = 40 dB. Identical images
		// give MSE 0 and an infinite PSNR.
		PSNR = 10.0 * Math.log10((max*max)/MSE);
	}

	

	public FichierTabule Compute(String inputs, String outputs, String groundtruth) {
		File[] images = new File(inputs).listFiles(FileNameFilters.ImagesPNGorTIF);
		FichierTabule results = new FichierTabule(images.length+2, new int[] {FichierTabule.STRING, FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.DOUBLE}, "SNR");
		results.setColumnsNames(new String[] {"Images", "Inputs MAE", "Inputs MSE", "Inputs PSNR", "Outputs MAE", "Outputs MSE", "Outputs PNSR"});
		BufferedImage imin, imout, imgt;
		int sx, sy;
		for(int i=0; i<images.length; i++) try {
			results.setValue(i, 0, images[i].getName());
			imin = ImageIO.Read(images[i]);
			// The inputs string must appear in the absolute path, or the same file is read again.
			imout = ImageIO.Read(images[i].getAbsolutePath().replace(inputs, outputs));
			imgt = ImageIO.Read(images[i].getAbsolutePath().replace(inputs, groundtruth));
			if(!ImageTools.areDimensionsAndTypeEqual(imin, imout)) {
				// Crop offset is half the size gap, e.g. width 512 against 500 gives sx = 6.
				sx = (imin.getWidth()  - imout.getWidth() )>>1;
				sy = (imin.getHeight() - imout.getHeight())>>1;
				imin = ImageNew.SubImageWH(imin, sx, sy, imout.getWidth(), imout.getHeight());
			}
			if(!ImageTools.areDimensionsAndTypeEqual(imgt, imout)) {
				sx = (imgt.getWidth()  - imout.getWidth() )>>1;
				sy = (imgt.getHeight() - imout.getHeight())>>1;
				imgt = ImageNew.SubImageWH(imgt, sx, sy, imout.getWidth(), imout.getHeight());
			}

			// Each call overwrites the fields, so the values are copied out before the next call.
			Compute(imin, imgt);
			results.setValue(i, 1, MAE);
			results.setValue(i, 2, MSE);
			results.setValue(i, 3, PSNR);

			Compute(imout, imgt);
			results.setValue(i, 4, MAE);
			results.setValue(i, 5, MSE);
			results.setValue(i, 6, PSNR);
			imin = imout = imgt = null;
		} catch (IOException ex) {
			ex.printStackTrace();
		}


		results.setValue(images.length, 0, "Averages");
		results.setValue(images.length+1, 0, "Variances");
		for(int i=1; i<=6; i++) {
			// Columns 1 to 6 are summarised over the image rows.
			AF.Moments(results.getColumnDouble(i), 0, images.length);
			results.setValue(images.length, i, AF.Average());
			results.setValue(images.length+1, i, AF.Variance());
		}
		
		return results;
	}


	public double MAE() {
		return MAE;
	}

	public double MSE() {
		return MSE;
	}

	public double PSNR() {
		return PSNR;
	}
}
