/*
 * Scores an object detection by matching labelled objects between a prediction image and a
 * ground-truth image, where 0 is background and each positive value is one object; Dice gives an
 * overlap score for binary masks. The image-based Detection asks ImageFeatures for each image's
 * largest label to size a votes matrix. FillVotes then counts how often each pair of labels shares
 * a pixel, and two matching loops turn those counts into true positives, false negatives and false
 * positives. The path-based overloads read both images and delegate to it, and the csv overload
 * also prints the scores and writes them as one table row.
 */
package measures;

import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import utils.memory.Allocator;

public class Evaluations
{

	/**
	 * Immutable triple of scores returned by Detection; Sensitivity and Precision hold NaN when
	 * their denominator is zero.
	 */
	public static class DetectionResults
	{
		public final float Accuracy;
		public final float Sensitivity;
		public final float Precision;

		public DetectionResults( float Accuracy, float Sensitivity, float Precision )
		{
			this.Accuracy = Accuracy;
			this.Sensitivity = Sensitivity;
			this.Precision = Precision;
		}
	}

	/**
	 * Builds a joint histogram: votes[a][b] counts pixels labelled a in im1 and b in im2, and
	 * sizes1/sizes2 count pixels per label. Each array must be longer than the largest label of
	 * its image, else indexing throws, and counts are added to whatever the arrays already hold.
	 */
	private static void FillVotes( BufferedImage im1, BufferedImage im2, int[][] votes, int[] sizes1, int[] sizes2 )
			throws Exception
	{

		if ( !ImageTools.areDimensionsEqual( im1, im2 ) ) { throw new IllegalArgumentException(
				"Images have different dimensions." ); }

		int[] array1;
		// Labels are read straight from the data buffer as ints: byte and ushort gray samples are
		// widened as unsigned values, and only custom images backed by an int buffer are accepted.
		switch ( im1.getType() )
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				array1 = ArrayConverter.UnsignedByteToInt( ( ( DataBufferByte ) im1.getRaster().getDataBuffer() )
						.getData() );
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				array1 = ArrayConverter.UnsignedShortToInt( ( ( DataBufferUShort ) im1.getRaster().getDataBuffer() )
						.getData() );
				break;
			case BufferedImage.TYPE_CUSTOM:
				switch ( im1.getRaster().getDataBuffer().getDataType() )
				{
					case DataBuffer.TYPE_INT:
						array1 = ( ( DataBufferInt ) im1.getRaster().getDataBuffer() ).getData();
						break;
					default:
						throw new Exception( "DataBuffer type not supported (yet)." );
				}
				break;
			default:
				throw new Exception( "Image type not supported (yet)." );
		}

		int[] array2;
		switch ( im2.getType() )
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				array2 = ArrayConverter.UnsignedByteToInt( ( ( DataBufferByte ) im2.getRaster().getDataBuffer() )
						.getData() );
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				array2 = ArrayConverter.UnsignedShortToInt( ( ( DataBufferUShort ) im2.getRaster().getDataBuffer() )
						.getData() );
				break;
			case BufferedImage.TYPE_CUSTOM:
				switch ( im2.getRaster().getDataBuffer().getDataType() )
				{
					case DataBuffer.TYPE_INT:
						array2 = ( ( DataBufferInt ) im2.getRaster().getDataBuffer() ).getData();
						break;
					default:
						throw new Exception( "DataBuffer type not supported (yet)." );
				}
				break;
			default:
				throw new Exception( "Image type not supported (yet)." );
		}

		int width = im1.getWidth();
		int height = im1.getHeight();

		int pos = 0;
		// One running index walks both buffers in raster order, which assumes each buffer holds
		// exactly width*height samples with no padding or offset.
		for ( int y = 0; y < height; y++ )
			for ( int x = 0; x < width; x++, pos++ )
			{
				votes[array1[pos]][array2[pos]]++;
				sizes1[array1[pos]]++;
				sizes2[array2[pos]]++;
			}

	}

	/**
	 * Runs the image overload, prints the three scores separated by commas and, when csv is
	 * non-empty, writes them under a header row to that file.
	 */
	public static void Detection( String Prediction, String GroundTruth, float Overlap, String SaveImageAs, String csv )
			throws Exception
	{
		BufferedImage imPred = ImageIO.Read( Prediction );
		BufferedImage imGT = ImageIO.Read( GroundTruth );
		DetectionResults dr = Detection( imPred, imGT, Overlap, SaveImageAs );

		System.out.println( dr.Accuracy + ", " + dr.Sensitivity + ", " + dr.Precision );
		if ( csv != null && !csv.isEmpty() )
		{
			FichierTabule results = new FichierTabule( 1, new int[] { FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.DOUBLE }, "" );
			results.setColumnsNames( new String[] { "Accuracy", "Sensitivity", "Precision" } );
			results.setValue( 0, 0, dr.Accuracy );
			results.setValue( 0, 1, dr.Sensitivity );
			results.setValue( 0, 2, dr.Precision );
			results.Write( csv, false, "," );
			results.Kill();
			results = null;
		}

		imGT = null;
		imPred = null;
		dr = null;
	}

	public static DetectionResults Detection( String Prediction, String GroundTruth, float Overlap, String SaveImageAs )
			throws Exception
	{
		BufferedImage imPred = ImageIO.Read( Prediction );
		BufferedImage imGT = ImageIO.Read( GroundTruth );
		return Detection( imPred, imGT, Overlap, SaveImageAs );
	}

	public static DetectionResults Detection( BufferedImage Prediction, BufferedImage GroundTruth, float Overlap,
			String SaveImageAs ) throws Exception
	{
		int width = Prediction.getWidth();
		int height = Prediction.getHeight();

		ArrayFeatures AF = new ArrayFeatures();
		ImageFeatures IF = new ImageFeatures();
		// Label counts are the maximum value plus one, so labels index rows and columns directly;
		// for example, labels 0..5 give 6.
		int nbPred = (int) IF.Maximum( Prediction ) + 1;
		int nbGT = (int) IF.Maximum( GroundTruth ) + 1;
		int[][] votes = new int[nbGT][nbPred];
		int[] sizesGT = new int[nbGT];
		int[] sizesPred = new int[nbPred];
		// Ground truth is passed first, so rows of votes are ground-truth labels and columns are
		// prediction labels.
		FillVotes( GroundTruth, Prediction, votes, sizesGT, sizesPred );

		int TP = 0;
		int TN = 0;//nature morte (non comptee ici)
		int FP = 0;
		int FN = 0;

		boolean[] FNs = new boolean[nbGT];
		boolean[] TPs = new boolean[nbGT];
		boolean[] FPs = new boolean[nbPred];

		int index;
		// Each non-empty ground-truth object, from row 1, takes the prediction column chosen by
		// AF.MaximumIndex. It counts as missed when that column is background or covers less than
		// Overlap of the object. Example: an object of 100 pixels with 60 on its best prediction
		// label and Overlap 0.5 gives 0.6, a true positive.
		for ( int y = 1; y < nbGT; y++ )
			if ( 0 < sizesGT[y] )
			{
				index = AF.MaximumIndex( votes[y] );
				if ( index == 0 || (float) votes[y][index] / sizesGT[y] < Overlap )
				{
					FN++;
					FNs[y] = true;
				}
				else
				{
					TP++;
					TPs[y] = true;
				}
			}

		// Each predicted object is matched to the ground-truth row, from 1, that holds most of its
		// pixels; ties keep the lower label. It is a false positive when that share of its own
		// size is below Overlap, or when ground truth has only background, so that index stays 0.
		for ( int x = 1; x < nbPred; x++ )
			if ( 0 < sizesPred[x] )
			{
				// The search starts at row 1 when ground truth has objects, so the background row
				// of ground truth is never picked as the best match.
				index = Math.min( 1, votes.length - 1 );
				for ( int y = 1; y < votes.length; y++ )
					if ( votes[index][x] < votes[y][x] )
					{
						index = y;
					}
				if ( index == 0 || (float) votes[index][x] / sizesPred[x] < Overlap )
				{
					FP++;
					FPs[x] = true;
				}
			}

		// TN stays 0, so accuracy reduces to TP/(TP+FP+FN); with no objects at all this is a float
		// 0/0, i.e. NaN. Example: TP 8, FP 1 and FN 1 give 0.8.
		float Acc = (float) ( TP + TN ) / ( TP + TN + FP + FN );
		float Sensitivity = ( TP + FN == 0 ) ? Float.NaN : (float) TP / ( TP + FN );
		float Precision = ( TP + FP == 0 ) ? Float.NaN : (float) TP / ( TP + FP );

		//Construction image resultat
		//Rouge: FP
		//Vert: FN
		//Blanc: TP
		if ( SaveImageAs != null )
		{
			// In TYPE_3BYTE_BGR, band 0 is red, 1 green and 2 blue. The tests run in priority
			// order, so ground-truth status wins over prediction status on a pixel. Label 0 is
			// never flagged in TPs, FNs or FPs, so background pixels stay black.
			BufferedImage imres = new BufferedImage( width, height, BufferedImage.TYPE_3BYTE_BGR );
			WritableRaster wrres = imres.getRaster();
			WritableRaster wrgt = GroundTruth.getRaster();
			WritableRaster wrpred = Prediction.getRaster();

			for ( int y = 0; y < height; y++ )
				for ( int x = 0; x < width; x++ )
					if ( TPs[wrgt.getSample( x, y, 0 )] )
					{
						wrres.setSample( x, y, 0, 255 );
						wrres.setSample( x, y, 1, 255 );
						wrres.setSample( x, y, 2, 255 );
					}
					else if ( FNs[wrgt.getSample( x, y, 0 )] )
					{
						wrres.setSample( x, y, 1, 255 );
					}
					else if ( FPs[wrpred.getSample( x, y, 0 )] )
					{
						wrres.setSample( x, y, 0, 255 );
					}
			ImageIO.Write( imres, SaveImageAs, ImageIO.PNG );
		}

		return new DetectionResults( Acc, Sensitivity, Precision );
	}

	/**
	 * Both images are binarised to 0/1 with nonzero meaning foreground. The result is twice the
	 * foreground intersection count over the sum of the two foreground counts (union plus
	 * intersection). eps keeps two empty images at 0 instead of dividing by zero.
	 */
	public static double Dice( BufferedImage Prediction, BufferedImage GroundTruth )
	{
		double eps = 0.0001;
		BufferedImage binpred = ImageNew.Same( Prediction );
		ImageComparator.Compare( Prediction, "!=", 0, 1, 0, binpred );

		BufferedImage bingt = ImageNew.Same( Prediction );
		ImageComparator.Compare( GroundTruth, "!=", 0, 1, 0, bingt );

		BufferedImage union = ImageNew.Same( Prediction );
		ImageComparator.Compare( binpred, "!=", 0, binpred, bingt, union );

		BufferedImage inter = ImageArithmetic.Multiply( binpred, bingt );

		ImageFeatures IF = new ImageFeatures();
		double unionvalue = IF.Integral( union, 0 );
		double intervalue = IF.Integral( inter, 0 );
		IF = null;

		// The temporaries are released only after both integrals have been read, and each variable
		// takes the value Release returns.
		Allocator alloc = Allocator.Instance();
		binpred = alloc.Release( binpred );
		bingt = alloc.Release( bingt );
		union = alloc.Release( union );
		inter = alloc.Release( inter );

		// Example: 30 shared foreground pixels and a union of 50 give 60/80.0001, about 0.75.
		return 2 * intervalue / ( unionvalue + intervalue + eps );
	}

}
