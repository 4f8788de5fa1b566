/*
 * Splits per-patient feature tables into one table per map and visit, then pairs each map's V1 and
 * V2 tables and lines up their rows by file path. For each feature it combines the two visits into
 * one standardised value and runs cross-validated regression or classification against a target
 * looked up by the patient id taken from that path. It writes one growing results table per map.
 * The "Results_" files can then be merged, and a merged table annotated with a feature family and
 * correlation-threshold flags. Apart from the two filters and AF, which Action uses, the methods
 * share no state.
 */
package softwares.ohsu.breastcancer;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;
import arrays.ArrayTools;

import dataMining.classifiers.GenericClassifier;
import dataMining.classifiers.parameters.ClassifierParameterFunction;
import dataMining.imbalanceDataSet.WeightedSampling;
import dataMining.regressions.GenericRegression;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lists.ListTools;

import mathematics.statistics.CenterReduce;
import mathematics.statistics.OutliersDetectors;

public class BreastTumorsSingleFeatures {

	/**
	 * Accepts regular, non-hidden files whose names end in "V1.txt". Each caller builds the
	 * matching V2 path by replacing "_V1.txt" with "_V2.txt", and cuts the map name at "_V1".
	 */
	private final FileFilter v1TextFilter = file -> file.isFile() && file.getName().endsWith("V1.txt") && !file.getName().startsWith(".");

	/**
	 * Matches the names written by the three Evalutate methods, which all begin with "Results_"
	 * and end with ".txt".
	 */
	FilenameFilter fnfres = (dir, name) -> name.contains("Results_") && name.endsWith(".txt");

	/**
	 * Action uses Integral on boolean arrays as the count of true flags when sizing its compacted
	 * arrays.
	 */
	private final ArrayFeatures AF = new ArrayFeatures();
	
	/**
	 * Reads each path as a table with a header and checks that all tables share one layout. For
	 * each distinct map name and for visits 1 and 2, it selects the rows whose File column
	 * contains both the map and "/V1/" or "/V2/". It writes them to "<map>_V<v>.txt". A map/visit
	 * pair with no rows aborts with an exception.
	 */
	public void PreprocessFeaturesFiles(List<String> files) throws Exception {
		List<FichierTabule> ftlist = new ArrayList<>(files.size());
		Iterator<String> iterfiles = files.iterator();
		while (iterfiles.hasNext())
			ftlist.add(new FichierTabule(iterfiles.next(), true));
		// The shape check runs on every table before the loop, so a mismatch stops the run before
		// any output file is written.
		CheckFiles(ftlist);
		Iterator<FichierTabule> iterft = ftlist.iterator();
		while (iterft.hasNext()) {
			FichierTabule ft = iterft.next();
			int colfile = ft.ColumnNumber("File");
			List<String> maps = FindMaps(ft);
			for (int m=0; m<maps.size(); m++)
				for (int v=1; v<=2; v++) {
					// Clears any earlier selection, so each map/visit pair starts from the whole
					// table before the two filters narrow it.
					ft.ClearAll();
					ft.SelectWhere(colfile, FichierTabule.Contains, maps.get(m));
					ft.SelectFromSelectionWhere(colfile, FichierTabule.Contains, "/V"+v+"/");
					if (ft.nbSelected() == 0)
						throw new IllegalStateException("ft.nbSelected() == 0");
					FichierTabule result = FichierTabuleTools.SaveSelectedRows(ft);
					result.Write(maps.get(m)+"_V"+v+".txt", false);
					result.Kill();
					result = null;
				}
			ft.Kill();
			ft = null;
			maps.clear();
		}
	}
	
	/**
	 * Takes the text after the last '/' of each File value and keeps the first occurrence of each
	 * name in row order. For example, "a/P1/V1/Ktrans" gives "Ktrans"; a value with no '/' is kept
	 * whole.
	 */
	private List<String> FindMaps(FichierTabule file) {
		int colfile = file.ColumnNumber("File");
		List<String> maps = new ArrayList<>(17);
		for (int row=0; row<file.Height(); row++) { 
			String map = file.getValueString(row, colfile).substring(file.getValueString(row, colfile).lastIndexOf('/')+1);
			if (!ListTools.isInList(maps, map))
				maps.add(map);
		}
		return maps;
	}

	/**
	 * Compares width, column names and column types of every table with the first one. An empty
	 * list fails at get(0).
	 */
	private void CheckFiles(List<FichierTabule> list) {
		FichierTabule f0 = list.get(0);
		for (int i=0; i<list.size(); i++) {
			FichierTabule file = list.get(i);
			if (f0.Width() != file.Width())
				throw new IllegalArgumentException("Files have different width.");
			if (!ArrayTools.AreEqual(f0.getColumnsNames(), file.getColumnsNames()))
				throw new IllegalArgumentException("Files have different columns names.");
			if (!ArrayTools.AreEqual(f0.ColumnType(), file.ColumnType()))
				throw new IllegalArgumentException("Files have different columns types.");
			file = null;
		}
		f0 = null;
	}

	/**
	 * Regression against the RCB column of rcbs, with one result row per feature column. The RCB
	 * column is passed to Divide with 4.0 and itself as the output. That changes the caller's
	 * table in place, so calling this method twice applies it twice.
	 */
	public void EvalutateFeatures(String directory, Object classifier, ClassifierParameterFunction cpf, FichierTabule rcbs) throws FileNotFoundException, Exception {
		GenericRegression regression = new GenericRegression(classifier, cpf);
		FichierTabule result = null;
		
		final int colrcb = rcbs.ColumnNumber("RCB");
		ArrayArithmetic.Divide(rcbs.getColumnDouble(colrcb), 4.0, rcbs.getColumnDouble(colrcb));

		File dir = new File(directory);
		if (!dir.exists())
			throw new IllegalArgumentException("!dir.exists()");
		if (!dir.isDirectory())
			throw new IllegalArgumentException("!dir.isDirectory()");
		// The file order from listFiles is not specified, so the order of maps across the written
		// result files can vary.
		File [] files = dir.listFiles(v1TextFilter);
		for (int f=0; f<files.length; f++) {
			FichierTabule f1 = new FichierTabule(files[f].getAbsolutePath(), true);
			FichierTabule f2 = new FichierTabule(files[f].getAbsolutePath().replace("_V1.txt", "_V2.txt"), true);
			// The last column holds each row's source path; all earlier columns are treated as
			// features.
			int colfile = f1.Width()-1;
			// The map name starts after the first character and ends before "_V1". For example,
			// "XKtrans_V1.txt" gives "Ktrans".
			String map = files[f].getName().substring(1, files[f].getName().indexOf("_V1"));
			// If the rows of the two visits are not in the same path order, both tables are sorted
			// by path and checked again. A second failure aborts.
			if (!CheckMatching(f1, f2)) {
				System.out.println("No matching => sorts");
				FichierTabuleTools.Sort(f1, colfile);
				FichierTabuleTools.Sort(f2, colfile);
				if (!CheckMatching(f1, f2))
					throw new IllegalStateException("Stil no matching :-(");
			}
			String colnames [] = {"Feature", "RCB", "Patient"};
			int [] types = {FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING};
			FichierTabule inst = new FichierTabule(f1.Height(), types, "Instances");
			inst.setColumnsNames(colnames);
			colnames = null;
			types = null;
			// Extracts the path segment between the third-last and second-last '/'. For
			// "/d/P12/V1/Ktrans", the first loop steps past the last '/', the second stops on the
			// '/' before "V1", and the third finds the '/' before "P12", which gives "P12". A path
			// with fewer than three slashes throws StringIndexOutOfBoundsException.
			for (int row=0; row<f1.Height(); row++) {
				String s = f1.getValueString(row, f1.Width()-1);
				int posend = s.length()-1;
				while (s.charAt(posend--) != '/');
				while (s.charAt(posend) != '/') posend--;
				int posstart = posend-1;
				while (s.charAt(posstart) != '/') posstart--;
				posstart++;
				inst.setValue(row, 2, s.substring(posstart, posend));
				s = null;
				// Patient ids are matched against column 0 of rcbs. No match excludes the row, one
				// match copies its target, and several matches abort.
				rcbs.SelectWhere(0, FichierTabule.Equal, inst.getValueString(row, 2));
				switch (rcbs.nbSelected()) {
				case 0:
					inst.setExcluded(row, true);
					break;
				case 1:
					inst.setValue(row, 1, rcbs.getValueDouble(rcbs.FirstSelected(), colrcb));
					break;
				default:
					throw new IllegalStateException("2 <= rcbs.nbSelected() => " + rcbs.nbSelected());
				}
			}
			// The results layout is fixed from the first map. nb counts the kept instances, and
			// there is one LOO_ column per kept instance, then Feature, Map and the regression's
			// check names. For example, 20 rows with 2 excluded and 3 check names give 18+2+3 = 23
			// columns. There is one row per feature column, and later maps overwrite the same
			// rows.
			if (result == null) {
				int nb = f1.Height()-inst.nbExcluded();
				types = new int [nb+regression.checknames.length + 2];
				Arrays.fill(types, FichierTabule.DOUBLE);
				types[nb] = FichierTabule.STRING;
				types[nb+1] = FichierTabule.STRING;
				colnames = new String [types.length];
				for (int i=0; i<nb; i++)
					colnames[i] = "LOO_"+i;
				colnames[nb] = "Feature";
				colnames[nb+1] = "Map";
				System.arraycopy(regression.checknames, 0, colnames, nb+2, regression.checknames.length);
				result = new FichierTabule(f1.Width()-1, types, "Results");
				result.setColumnsNames(colnames);
				colnames = null;
				types = null;
			}
			// Column 1 (RCB) is the target. The patient id column is left out of learning.
			inst.Target(1);
			inst.setExcludedColumn(2, true);
			double [] column = new double [f1.Height()];
			// The INTEGER branch writes the V1/V2 difference back into f1's own column and then
			// standardises it into column. The DOUBLE branch computes the difference straight into
			// column and standardises it there.
			for (int col=0; col<colfile; col++) {
				if (!f1.isExcludedColumn(col)) {
					switch (f1.ColumnType(col)) {
					case FichierTabule.INTEGER:
						ArrayArithmetic.Subtract(f1.getColumnInt(col), f2.getColumnInt(col), f1.getColumnInt(col));
						CenterReduce.Compute(f1.getColumnInt(col), column);
						break;
					case FichierTabule.DOUBLE:
						ArrayArithmetic.Subtract(f1.getColumnDouble(col), f2.getColumnDouble(col), column);
						CenterReduce.Compute(column);
						break;
					default:
						throw new IllegalStateException("Column ("+col+") type not supported.");
					}
					inst.setColumn(0, column);
					try {
						// The fold count equals the table height, excluded rows included, which
						// matches the LOO_ column naming.
						regression.LearnPredictEvaluate(inst, dataMining.regressions.Regression.KFCV, inst.Height());
					} catch (Exception e) {
						System.out.flush();
						System.err.flush();
						System.err.println("Exception column "+col);
						e.printStackTrace();
						System.err.flush();
						Arrays.fill(regression.Predictions(), 0);
						Arrays.fill(regression.Checks(), 0);
					}
					double [] predictions = regression.Predictions();
					double [] checks = regression.Checks();
					// Checks are stored as absolute values; for example, -0.4 becomes 0.4.
					ArrayArithmetic.Abs(checks, checks);
					// The predictions fill the first columns of the feature's row, followed by the
					// name, the map and the checks. This relies on the prediction count equalling
					// the nb fixed when the table was built.
					for (int i=0; i<predictions.length; i++)
						result.setValue(col, i, predictions[i]);
					result.setValue(col, predictions.length, f1.getColumnName(col));
					result.setValue(col, predictions.length+1, map);
					for (int i=0; i<checks.length; i++)
						result.setValue(col, predictions.length+2+i, checks[i]);
				}
			}
			// Written after every map, for example "Results_" + "SVR" + "XKtrans" for classifier
			// class SVR and file "XKtrans_V1.txt". Each write therefore holds the rows filled so
			// far.
			result.Write("Results_"+ classifier.getClass().getSimpleName()+files[f].getName().substring(0, files[f].getName().lastIndexOf('_')) +".txt", false);
		}
	}

	/**
	 * Type and height differences throw, because sorting cannot repair them. Path differences
	 * return false so the caller can sort and retry. The comparison ignores case and maps "/V2/"
	 * to "/V1/" in the second table.
	 */
	private boolean CheckMatching(FichierTabule f1, FichierTabule f2) {
		if (!ArrayTools.AreEqual(f1.ColumnType(), f2.ColumnType()))
			throw new IllegalArgumentException("Files have different columns types.");
		if (f1.Height() != f2.Height())
			throw new IllegalArgumentException("Files have different height.");
		int colfile = f1.Width()-1;
		for (int row=0; row<f1.Height(); row++)
			if (!f1.getValueString(row, colfile).equalsIgnoreCase(f2.getValueString(row, colfile).replace("/V2/", "/V1/")))
				return false;
		return true;
	}

	/**
	 * Regression against the "Necrosis" column of the targets table. The instance table has five
	 * columns, with columns 2 to 4 excluded from learning. In the results, NB is at 0, LOO_
	 * columns run from 1 to nb, Feature is at nb+1 and Map at nb+2, and checks start at nb+3. pos
	 * remembers nb for those offsets.
	 */
	public void EvalutateFeaturesRegression(String directory, Object classifier, ClassifierParameterFunction cpf, FichierTabule rcbs) throws FileNotFoundException, Exception {
		GenericRegression regression = new GenericRegression(classifier, cpf);
		FichierTabule result = null;
		int pos = 0;
	
		final int colrcb = rcbs.ColumnNumber("Necrosis");

		File dir = new File(directory);
		if (!dir.exists())
			throw new IllegalArgumentException("!dir.exists()");
		if (!dir.isDirectory())
			throw new IllegalArgumentException("!dir.isDirectory()");
		File [] files = dir.listFiles(v1TextFilter);
		for (int f=0; f<files.length; f++) {
			FichierTabule f1 = new FichierTabule(files[f].getAbsolutePath(), true);
			FichierTabule f2 = new FichierTabule(files[f].getAbsolutePath().replace("_V1.txt", "_V2.txt"), true);
			int colfile = f1.Width()-1;
			String map = files[f].getName().substring(1, files[f].getName().indexOf("_V1"));
			if (!CheckMatching(f1, f2)) {
				System.out.println("No matching => sorts");
				FichierTabuleTools.Sort(f1, colfile);
				FichierTabuleTools.Sort(f2, colfile);
				if (!CheckMatching(f1, f2))
					throw new IllegalStateException("Still no matching :-(");
			}
			String colnames [] = {"Feature", "Necrosis", "Patient", "NecrosisclassBin", "pCR"};
			int [] types = {FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING, FichierTabule.STRING, FichierTabule.STRING};
			FichierTabule inst = new FichierTabule(f1.Height(), types, "Instances");
			inst.setColumnsNames(colnames);
			colnames = null;
			types = null;
			inst.Target(1);
			inst.setExcludedColumn(2, true);
			inst.setExcludedColumn(3, true);
			inst.setExcludedColumn(4, true);
			for (int row=0; row<f1.Height(); row++) {
				String s = f1.getValueString(row, f1.Width()-1);
				int posend = s.length()-1;
				while (s.charAt(posend--) != '/');
				while (s.charAt(posend) != '/') posend--;
				int posstart = posend-1;
				while (s.charAt(posstart) != '/') posstart--;
				posstart++;
				inst.setValue(row, 2, s.substring(posstart, posend));
				s = null;
				rcbs.SelectWhere(0, FichierTabule.Equal, inst.getValueString(row, 2));
				switch (rcbs.nbSelected()) {
				case 0:
					inst.setExcluded(row, true);
					break;
				case 1:
					inst.setValue(row, 1, rcbs.getValueDouble(rcbs.FirstSelected(), colrcb));
					break;
				default:
					throw new IllegalStateException("2 <= rcbs.nbSelected() => " + rcbs.nbSelected());
				}
			}
			if (result == null) {
				int nb = f1.Height()-inst.nbExcluded();
				types = new int [nb+regression.checknames.length + 3];
				Arrays.fill(types, FichierTabule.DOUBLE);
				types[0] = FichierTabule.INTEGER;
				pos = nb;
				types[nb+1] = FichierTabule.STRING;
				types[nb+2] = FichierTabule.STRING;
				colnames = new String [types.length];
				colnames[0] = "NB";
				for (int i=0; i<nb; i++)
					colnames[i+1] = "LOO_"+i;
				colnames[nb+1] = "Feature";
				colnames[nb+2] = "Map";
				System.arraycopy(regression.checknames, 0, colnames, nb+3, regression.checknames.length);
				result = new FichierTabule(f1.Width()-1, types, "Results");
				result.setColumnsNames(colnames);
				colnames = null;
				types = null;
			}
			double [] column = new double [f1.Height()];
			double [] column2 = new double [f1.Height()];
			int [] columnint = new int [f1.Height()];
			for (int col=0; col<colfile; col++) {
				if (!f1.isExcludedColumn(col)) {
					// The visits are subtracted in the reverse order from EvalutateFeatures. The
					// difference is then multiplied element-wise by the output of Invert on the V1
					// column before standardisation.
					switch (f1.ColumnType(col)) {
					case FichierTabule.INTEGER:
						ArrayArithmetic.Subtract(f2.getColumnInt(col), f1.getColumnInt(col), columnint);
						ArrayConverter.IntToDouble(columnint, column);
						ArrayArithmetic.Invert(f1.getColumnInt(col), column2);
						ArrayArithmetic.Multiply(column, column2, column);
						CenterReduce.Compute(f1.getColumnInt(col), column);
						break;
					case FichierTabule.DOUBLE:
						ArrayArithmetic.Subtract(f2.getColumnDouble(col), f1.getColumnDouble(col), column);
						ArrayArithmetic.Invert(f1.getColumnDouble(col), column2);
						ArrayArithmetic.Multiply(column, column2, column);						
						CenterReduce.Compute(column);
						break;
					default:
						throw new IllegalStateException("Column ("+col+") type not supported.");
					}
					// Each feature gets its own clone of inst. Action receives the clone's feature
					// column and exclusion flags and may flag further rows as outliers.
					FichierTabule toprocess = FichierTabuleTools.Clone(inst);
					toprocess.setColumn(0, column);
					Action(toprocess.getColumnDouble(0), toprocess.getExcluded());
					try {
						// For the feature named "Average" (any case), this runs the regression,
						// drops the excluded rows, and appends a column at index 5 named
						// "Predicted" holding the predictions. It writes "Regression.txt" and then
						// ends the whole JVM with System.exit(0).
						if (f1.getColumnName(col).equalsIgnoreCase("Average")) {
							regression.LearnPredictEvaluate(toprocess, dataMining.regressions.Regression.KFCV, toprocess.Height());
							double [] predictions = regression.Predictions();
							FichierTabule fichier = FichierTabuleTools.DeleteExcludedRows(toprocess);
							FichierTabule fichiernew = FichierTabuleTools.AddColumn(fichier, 0.0);
							fichiernew.setColumn(5, predictions);
							fichiernew.setColumnName(5, "Predicted");
							fichiernew.Write("Regression.txt", false);
							System.exit(0);
						}
					} catch (Exception e) {
						System.out.flush();
						System.err.flush();
						System.err.println("Exception column "+col);
						e.printStackTrace();
						System.err.flush();
						Arrays.fill(regression.Predictions(), 0);
						Arrays.fill(regression.Checks(), 0);
						double [] predictions = regression.Predictions();
						// NB receives the prediction count. An Error is raised if that count
						// differs from the number of non-excluded rows in toprocess. Row values
						// are placed using the offsets saved in pos.
						result.setValue(col, 0, predictions.length);
						if (predictions.length != toprocess.Height()-toprocess.nbExcluded())
							throw new Error("Souci");
						double [] checks = regression.Checks();
						ArrayArithmetic.Abs(checks, checks);
						for (int i=0; i<predictions.length; i++)
							result.setValue(col, i+1, predictions[i]);
						result.setValue(col, pos+1, f1.getColumnName(col));
						result.setValue(col, pos+2, map);
						for (int i=0; i<checks.length; i++)
							result.setValue(col, pos+3+i, checks[i]);
						toprocess.Kill();
						toprocess = null;
					}
				}
			}
			column2 = null;
			column = null;
			columnint = null;
			result.Write("Results_"+ classifier.getClass().getSimpleName()+files[f].getName().substring(0, files[f].getName().lastIndexOf('_')) +".txt", false);
		}
	}
	
	/**
	 * The outlier count limit passed to OutliersDetectors.Detection in Action.
	 */
	private final int MaxOutliers = 2;
	
	
	/**
	 * Copies the non-excluded values into a compact array, standardises it, and runs outlier
	 * detection on it. Flagged positions are mapped back to their original indices and marked
	 * excluded. The remaining values are recompacted, standardised again and written back only at
	 * non-excluded indices. For example, 10 values with 1 excluded give 9 to test; if the detector
	 * flags compact index 4, the fifth kept value is excluded and 8 values are standardised.
	 * Values excluded at any stage are left untouched.
	 */
	private void Action(double [] values, boolean [] excluded) {
		if (values.length != excluded.length)
			throw new IllegalArgumentException("Souci!");
		// Both arrays must have the same length, and the excluded count is taken from AF.Integral.
		double [] data = new double [values.length-AF.Integral(excluded)];
		int pos = 0;
		for (int i=0; i<values.length; i++)
			if (!excluded[i])
				data[pos++] = values[i];
		boolean [] outliers = new boolean [data.length];
		CenterReduce.Compute(data);
		OutliersDetectors.Detection(data, MaxOutliers, 0.05, true, 50, outliers);
		int nb = AF.Integral(outliers);
		// When no outlier is flagged, the already standardised compact array is standardised a
		// second time as is.
		if (nb != 0) {
			int pos1 = 0;
			for (int i=0; i<values.length; i++)
				if (!excluded[i])
		 			if (outliers[pos1++])
						excluded[i] = true;
			data = null;
			data = new double [values.length - AF.Integral(excluded)];
			int pos2 = 0;
			for (int i=0; i<values.length; i++)
				if (!excluded[i])
					data[pos2++] = values[i];
		}
		CenterReduce.Compute(data);
		int pos1 = 0;
		for (int i=0; i<values.length; i++)
			if (!excluded[i])
				values[i] = data[pos1++];
	}
	
	
	
	/**
	 * Classification of the RCBclassBin string target with "Hope" as the named class and
	 * WeightedSampling. The classifier takes cpf only when one is given. In the results, NB is at
	 * 0, Feature at 1 and Map at 2, and the check names follow.
	 */
	public void EvalutateFeaturesClassification(String directory, Object classifier, ClassifierParameterFunction cpf, FichierTabule targets) throws FileNotFoundException, Exception {
		final String classe = "Hope", targ = "RCBclassBin";
		final int targetcol = targets.ColumnNumber(targ);
		GenericClassifier genclass = null;
		if (cpf != null)
			genclass = new GenericClassifier(classifier, cpf, classe, new WeightedSampling());
		else
			genclass = new GenericClassifier(classifier, classe, new WeightedSampling());
		FichierTabule result = null;

		File dir = new File(directory);
		if (!dir.exists())
			throw new IllegalArgumentException("!dir.exists()");
		if (!dir.isDirectory())
			throw new IllegalArgumentException("!dir.isDirectory()");
		File [] files = dir.listFiles(v1TextFilter);
		for (int f=0; f<files.length; f++) {
			// Files are skipped when their full absolute path contains "AUC", "IE" or "KtransFXL";
			// directory names count as well as file names.
			if (files[f].getAbsolutePath().contains("AUC"))
				continue;
			if (files[f].getAbsolutePath().contains("IE"))
				continue;
			if (files[f].getAbsolutePath().contains("KtransFXL"))
				continue;
			FichierTabule f1 = new FichierTabule(files[f].getAbsolutePath(), true);
			FichierTabule f2 = new FichierTabule(files[f].getAbsolutePath().replace("_V1.txt", "_V2.txt"), true);
			int colfile = f1.Width()-1;
			String map = files[f].getName().substring(1, files[f].getName().indexOf("_V1"));
			if (!CheckMatching(f1, f2)) {
				System.out.println("No matching => sorts");
				FichierTabuleTools.Sort(f1, colfile);
				FichierTabuleTools.Sort(f2, colfile);
				if (!CheckMatching(f1, f2))
					throw new IllegalStateException("Still no matching :-(");
			}
			String colnames [] = {"Feature", targ, "Patient"};
			int [] types = {FichierTabule.DOUBLE, FichierTabule.STRING, FichierTabule.STRING};
			FichierTabule inst = new FichierTabule(f1.Height(), types, "Instances");
			inst.setColumnsNames(colnames);
			colnames = null;
			types = null;
			for (int row=0; row<f1.Height(); row++) {
				String s = f1.getValueString(row, f1.Width()-1);
				int posend = s.length()-1;
				while (s.charAt(posend--) != '/');
				while (s.charAt(posend) != '/') posend--;
				int posstart = posend-1;
				while (s.charAt(posstart) != '/') posstart--;
				posstart++;
				inst.setValue(row, 2, s.substring(posstart, posend));
				s = null;
				targets.SelectWhere(0, FichierTabule.Equal, inst.getValueString(row, 2));
				switch (targets.nbSelected()) {
				case 0:
					inst.setExcluded(row, true);
					break;
				case 1:
					inst.setValue(row, 1, targets.getValueString(targets.FirstSelected(), targetcol));
					break;
				default:
					throw new IllegalStateException("2 <= targets.nbSelected() => " + targets.nbSelected());
				}
			}
			if (result == null) {
				types = new int [genclass.checknames.length + 3];
				Arrays.fill(types, FichierTabule.DOUBLE);
				types[0] = FichierTabule.INTEGER;
				types[1] = FichierTabule.STRING;
				types[2] = FichierTabule.STRING;
				colnames = new String [types.length];
				colnames[0] = "NB";
				colnames[1] = "Feature";
				colnames[2] = "Map";
				System.arraycopy(genclass.checknames, 0, colnames, 3, genclass.checknames.length);
				result = new FichierTabule(f1.Width()-1, types, "Results");
				result.setColumnsNames(colnames);
				colnames = null;
				types = null;
			}
			inst.Target(1);
			inst.setExcludedColumn(2, true);
			double [] column = new double [f1.Height()];
			for (int col=0; col<colfile; col++) {
				if (!f1.isExcludedColumn(col)) {
					switch (f1.ColumnType(col)) {
					case FichierTabule.INTEGER:
						// As in EvalutateFeatures, the INTEGER branch overwrites f1's column with
						// the difference. f1 is discarded after this map.
						ArrayArithmetic.Subtract(f1.getColumnInt(col), f2.getColumnInt(col), f1.getColumnInt(col));
						CenterReduce.Compute(f1.getColumnInt(col), column);
						break;
					case FichierTabule.DOUBLE:
						ArrayArithmetic.Subtract(f1.getColumnDouble(col), f2.getColumnDouble(col), column);
						CenterReduce.Compute(column);
						break;
					default:
						throw new IllegalStateException("Column ("+col+") type not supported.");
					}
					FichierTabule toprocess = FichierTabuleTools.Clone(inst);
					toprocess.setColumn(0, column);
					Action(toprocess.getColumnDouble(0), toprocess.getExcluded());
					toprocess.Target(1);
					toprocess.setExcludedColumn(2, true);
					// Learning runs on a copy with the excluded rows removed. The fold count still
					// comes from toprocess.Height(), which counts rows before removal.
					FichierTabule tp = FichierTabuleTools.DeleteExcluded(toprocess);
					try {
						genclass.LearnPredictEvaluate(tp, dataMining.classifiers.Classification.KFCV, toprocess.Height(), classe);
					} catch (Exception e) {
						System.out.flush();
						System.err.flush();
						System.err.println("Exception column "+col);
						e.printStackTrace();
						System.err.flush();
						Arrays.fill(genclass.Checks(), 0);
					}
					int [] predictions = genclass.PredictionS();
					result.setValue(col, 0, predictions.length);
					double [] checks = genclass.Checks();
					result.setValue(col, 1, f1.getColumnName(col));
					result.setValue(col, 2, map);
					for (int i=0; i<checks.length; i++)
						result.setValue(col, 3+i, checks[i]);
					// Both per-feature tables are released before the next feature is built.
					tp.Kill();
					toprocess.Kill();
					tp = null;
					toprocess = null;
				}
			}
			result.Write("Results_"+ classifier.getClass().getSimpleName()+files[f].getName().substring(0, files[f].getName().lastIndexOf('_')) +".txt", false);
		}
	}
	
	/**
	 * Merges every "Results_*.txt" file in the directory, in sorted path order, starting from the
	 * first, and writes the merged table to result. An empty directory fails at files[0], and a
	 * path that cannot be listed fails at the sort.
	 */
	public void ConcatenateResultingFiles(String directory, String result) throws Exception {
		File [] files = new File(directory).listFiles(fnfres);
		Arrays.sort(files);
		FichierTabule res = new FichierTabule(files[0].getAbsolutePath(), true);
		for (int i=1; i<files.length; i++) {
			res = FichierTabuleTools.Merge(res, new FichierTabule(files[i].getAbsolutePath(), true));
		}
		res.Write(result, false);
	}
	
	/**
	 * Appends a String family column and five int flag columns. Feature names receive a
	 * "Haralick_" prefix when they start with "F0" to "F9" (which also covers F10 to F15), or
	 * "BTF_" for the listed statistics names. The family is the text before the first '_'. For
	 * example, "F3_contrast" becomes "Haralick_F3_contrast" with family "Haralick", and "Average"
	 * becomes "BTF_Average" with family "BTF". A name with no '_' after this step throws.
	 */
	public FichierTabule AddMissingColumns(FichierTabule file) {
		FichierTabule result = 	FichierTabuleTools.AddColumns(file, 
				new int [] {FichierTabule.STRING, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER, FichierTabule.INTEGER});
		result.setColumnName(result.Width() - 6, "FeatureFamily");
		result.setColumnName(result.Width() - 5, "Pearson>0.7");
		result.setColumnName(result.Width() - 4, "Spearman>0.7");
		result.setColumnName(result.Width() - 3, "GKG>0.7");
		result.setColumnName(result.Width() - 2, "Kendall>0.7");
		result.setColumnName(result.Width() - 1, "Sum>0.7");
		String [] features = result.getColumnString("Feature");
		String [] family = result.getColumnString(result.Width() - 6);
		for (int i=0; i<features.length; i++) {
			   if (features[i].startsWith("F0"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F0"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F1"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F2"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F3"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F4"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F5"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F6"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F7"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F8"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F9"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F10"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F11"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F12"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F13"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F14"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("F15"))			features[i] = "Haralick_" + features[i];
			else if (features[i].startsWith("Size"))		features[i] = "BTF_" + features[i];
			else if (features[i].startsWith("Sum"))			features[i] = "BTF_" + features[i];
			else if (features[i].startsWith("Average"))		features[i] = "BTF_" + features[i];
			else if (features[i].startsWith("Variance"))	features[i] = "BTF_" + features[i];
			else if (features[i].startsWith("Kurtosis"))	features[i] = "BTF_" + features[i];
			else if (features[i].startsWith("Skewness"))	features[i] = "BTF_" + features[i];
			family[i] = features[i].substring(0, features[i].indexOf('_'));
		}
		// Each flag column gets 1 where the source correlation is at least 0.7 and 0 otherwise.
		// The source columns are read from the input table.
		ArrayComparator.Compare(file.getColumnDouble("Correlation"), ">=", 0.7, 1, 0, result.getColumnInt("Pearson>0.7"));
		ArrayComparator.Compare(file.getColumnDouble("Spearman"), ">=", 0.7, 1, 0, result.getColumnInt("Spearman>0.7"));
		ArrayComparator.Compare(file.getColumnDouble("GoodmanKruskallGamma"), ">=", 0.7, 1, 0, result.getColumnInt("GKG>0.7"));
		// The Kendall flag uses the input table's selection, which is left changed. Rows with
		// KendallA ≥ 0.7 are selected, then the selection is extended with rows where KendallB ≥
		// 0.7.
		file.SelectWhere("KendallA", FichierTabule.SupOrEqual, 0.7);
		file.ExtendSelectionWhere("KendallB", FichierTabule.SupOrEqual, 0.7);
		ArrayComparator.Compare(file.getSelected(), "==", true, 1, 0, result.getColumnInt("Kendall>0.7"));
		// Sum>0.7 starts from the Pearson flags, then the Spearman, GKG and Kendall flags are
		// added, giving 0 to 4. For example, flags 1, 1, 0, 1 give 3.
		result.setColumn("Sum>0.7", result.getColumnInt("Pearson>0.7"));
		ArrayArithmetic.Add(result.getColumnInt("Spearman>0.7"), result.getColumnInt("Sum>0.7"), result.getColumnInt("Sum>0.7"));
		ArrayArithmetic.Add(result.getColumnInt("GKG>0.7"), result.getColumnInt("Sum>0.7"), result.getColumnInt("Sum>0.7"));
		ArrayArithmetic.Add(result.getColumnInt("Kendall>0.7"), result.getColumnInt("Sum>0.7"), result.getColumnInt("Sum>0.7"));
		return result;
	}

}
