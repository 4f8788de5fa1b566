/*
 * Builds a receiver operating characteristic table from a two-column file of scores and class
 * labels, then measures the area under its curve or draws it. Compute sorts the scores and places
 * thresholds below the smallest score, between each pair of distinct neighbours and above the
 * largest. For each threshold, Count fills the shared tp, tn, fp and fn fields. AUROC and DrawROC
 * read the resulting 12-column table back through the column constants, so they depend on its
 * layout.
 */
package mathematics.statistics;

import displays.Colors;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageDrawer;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import utils.sorts.QuickSort;

public class ROC {

	/**
	 * Confusion counts for the last threshold passed to Count; Compute reads them right after each
	 * call.
	 */
	private int tp, tn, fp, fn;
	
	/**
	 * Column positions in the table built by Compute; AUROC and DrawROC rely on the same
	 * positions.
	 */
	private final int colThresh = 0, colAcc = 1;
	private final int colSens1 = 2, colSpec1 = 3, col1mSpec1 = 4;
	private final int colSens0 = 5, colSpec0 = 6, col1mSpec0 = 7;
	private final int colTP = 8, colTN = 9, colFP = 10, colFN = 11;
		
	/**
	 * @param file Two columns : predictions (must be double) and classes (must be string)
	 */
	public FichierTabule Compute(FichierTabule file, final String class0, final String class1) {
		if(file.getWidth() != 2)
			throw new IllegalArgumentException("The input file must have two columns/attributes: Prediction and Class");
		if(file.ColumnType(0) != FichierTabule.DOUBLE)
			throw new IllegalArgumentException("The input file first column must be Double");
		if(file.ColumnType(1) != FichierTabule.STRING)
			throw new IllegalArgumentException("The input file last column must be String");
		final double[] predictions = file.getColumnDouble(0).clone();
		final String[] classes = file.getColumnString(1).clone();
		// Labels are mapped to 0 and 1; any other label stops the call with an
		// IllegalArgumentException.
		final int [] gt = new int[classes.length];
		for(int i = 0; i < classes.length; i++) {
			if(classes[i].equals( class0 ))
				gt[i] = 0;
			else if(classes[i].equals( class1 ))
				gt[i] = 1;
			else
				throw new IllegalArgumentException("Unknown class: "+classes[i]);
		}
		// The threshold loops below assume predictions in ascending order with gt kept aligned.
		QuickSort.Sort(predictions, gt, 0, gt.length-1);
		final String[] colnames = {"Threshold", "Accuracy", 
				"Sensitivity_"+class1, "Specificity_"+class1, "1-Specificity_"+class1,
				"Sensitivity_"+class0, "Specificity_"+class0, "1-Specificity_"+class0,
				"TP", "TN", "FP", "FN"};
		final int[] types = new int[12];
		Arrays.fill( types, FichierTabule.INTEGER );
		// Columns 0 to 7 hold ratios as doubles and columns 8 to 11 hold integer counts.
		Arrays.fill( types, 0, 8, FichierTabule.DOUBLE );
		int nb = 0;
		// nb counts equal neighbours, so the threshold count is the number of distinct scores plus
		// one. For scores 0.2, 0.5, 0.5, 0.9 there are 4 thresholds: 0.1, 0.35, 0.7 and 1.0.
		for(int i = 1; i < predictions.length; i++)
			if(predictions[i-1] == predictions[i])
				nb++;
		final double[] thresholds = new double[ predictions.length + 1 - nb ];
		// At the first threshold every sample is predicted as class1, and at the last every sample
		// is predicted as class0, so the curve spans both ends.
		thresholds[0] = predictions[0] - 0.1;
		nb = 1;
		for(int i = 1; i < predictions.length; i++)
			if(predictions[i-1] != predictions[i])
				thresholds[nb++] = (predictions[i-1] + predictions[i])/2;
		thresholds[nb] = predictions[predictions.length-1] + 0.1;
		// Allocated with one row per threshold.
		final FichierTabule result = new FichierTabule(thresholds.length, types, "");
		result.setColumnsNames( colnames );
		for(int t = 0; t < thresholds.length; t++) {
			result.setValue(t, colThresh, thresholds[t]);
			Count(thresholds[t], predictions, gt);
			result.setValue(t, colAcc, (double)(tp+tn)/predictions.length);
			// The class0 columns swap roles: its sensitivity is tn/(tn+fp), and its specificity
			// equals the class1 sensitivity.
			result.setValue(t, colSens0, (double)tn/(tn+fp));
			result.setValue(t, colSpec0, (double)tp/(tp+fn));
			result.setValue(t, col1mSpec0, 1-result.getValueDouble( t, colSpec0) );
			result.setValue(t, colSens1, (double)tp/(tp+fn));
			result.setValue(t, colSpec1, (double)tn/(tn+fp));
			result.setValue(t, col1mSpec1, 1-result.getValueDouble( t, colSpec1) );
			result.setValue(t, colTP, tp);
			result.setValue(t, colTN, tn);
			result.setValue(t, colFP, fp);
			result.setValue(t, colFN, fn);
		}
		return result;
	}
	
	/**
	 * A score below the threshold predicts class 0 and any other score predicts class 1, so a
	 * score equal to the threshold counts as class 1.
	 */
	private void Count(final double threshold, final double[] predictions, final int[] classes) {
		fn = 0; fp = 0; tn = 0; tp = 0;
		for(int i = 0; i < predictions.length; i++)
			if(predictions[i] < threshold) {
				if(classes[i] == 0)
					tn++;
				else
					fn++;
			} else {
				if(classes[i] == 1)
					tp++;
				else
					fp++;
			}
	}
	

	public double AUROC(FichierTabule file, final int nummclass) {
		if(file.getWidth() != 12)
			throw new IllegalArgumentException("The file must contains 12 columns/attributes.");
		final int colsens, colspec;
		switch(nummclass) {
		case 0: colsens = colSens0;
				colspec = col1mSpec0;
				break;
		case 1: colsens = colSens1;
				colspec = col1mSpec1;
				break;
		default : throw new IllegalArgumentException("The class number must be 0 or 1.");
		}
		// Leading rows where 1-specificity is still 1 are skipped except the last of them, and
		// trailing rows where it is 0 are skipped except the first. The sum therefore covers the
		// curve from x = 1 down to x = 0 once.
		int start = 0;
		while(start < file.Height() && file.getValueDouble(start, colspec) == 1) {
			start++;
		}
		if(0 < start) start--;
		int end = file.Height() - 1;
		while(0 <= end && file.getValueDouble(end, colspec) == 0) {
			end--;
		}
		if(end < file.Height() - 1) end++;
		// A single remaining point yields an area of 1.
		if(start == end)
			return 1;
		double area = 0;
		for(int t = start + 1; t <= end; t++) {			
			final double sens0 = file.getValueDouble(t-1, colsens),
						spec0 = file.getValueDouble(t-1, colspec),
						sens1 = file.getValueDouble(t, colsens),
						spec1 = file.getValueDouble(t, colspec);
			// Trapezoid between consecutive points: a rectangle under the lower sensitivity plus a
			// triangle. Going from (1, 1) to (0.5, 0.8) adds 0.8*0.5 + 0.2*0.5/2 = 0.45.
			area += Math.min(sens0, sens1)*Math.abs(spec0 - spec1);
			area += (Math.abs(sens0 - sens1)*Math.abs(spec0 - spec1))/2;
		}
		return area;		
	}
	
	public BufferedImage DrawROC(FichierTabule file, final int nummclass, final int size, final int margin) {
		if(file.getWidth() != 12)
			throw new IllegalArgumentException("The file must contains 12 columns/attributes.");
		// A margin of zero is accepted.
		if(margin < 0)
			throw new IllegalArgumentException("The margin must be positive.");
		final int colsens, colspec;
		switch(nummclass) {
		case 0: colsens = colSens0;
				colspec = col1mSpec0;
				break;
		case 1: colsens = colSens1;
				colspec = col1mSpec1;
				break;
		default : throw new IllegalArgumentException("The class number must be 0 or 1.");
		}
		// A value v between 0 and 1 maps to margin + round(v * window). With size 200 and margin
		// 10, window is 180 and 0.5 lands at pixel 100. Image rows grow downward, so the
		// sensitivity axis runs down from the top-left corner.
		final int marge = 2*margin;
		final int window = size - marge;
		final BufferedImage roc = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR);
		ImageOperations.Fill(roc, 255, 255, 255);
		ImageDrawer.Line( roc, margin, margin, roc.getWidth()-margin, margin, 0, Colors.BLACK );
		ImageDrawer.Line( roc, margin, margin, margin, roc.getHeight()-margin, 0, Colors.BLACK );
		for(int t = 1; t < file.Height(); t++) {
			int x0 = margin + (int)(file.getValueDouble(t-1, colspec) * window + 0.5);
			int y0 = margin + (int)(file.getValueDouble(t-1, colsens) * window + 0.5);
			int x1 = margin + (int)(file.getValueDouble(t, colspec) * window + 0.5);
			int y1 = margin + (int)(file.getValueDouble(t, colsens) * window + 0.5);
			ImageDrawer.Line(roc, x0, y0, x1, y1, marge, Colors.BLUE);
		}
		return roc;
	}

}
