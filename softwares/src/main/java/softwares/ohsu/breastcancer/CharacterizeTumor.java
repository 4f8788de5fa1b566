/*
 * Turns per-patient, per-visit folders of PNG images into tables of local binary pattern texture
 * features, then mines those tables against RCB scores. Process3D reads each patient/visit/protein
 * image stack with the shared characterizer and writes one text row per stack, with Patient, Visit
 * and Image (the protein) as the last columns. SortFeatures joins such tables with a score table,
 * adding RCBscore and RCBclass, and splits them into SortedFeatures/staining/visit folders.
 * ComputeCorrelations and the ComputeModelisations methods read a folder with one sub-folder per
 * map, each holding visit folders named V1, V2 and so on. They take the five trailing columns as
 * Patient, Visit, Image, RCBscore and RCBclass, matching SortFeatures output, and lower the static
 * ArrayStatistics.Epsilon while they run. SperateFeatures splits the "f1+f2+f3" feature triples
 * that the regression tables report.
 */
package softwares.ohsu.breastcancer;

import arrays.ArrayStatistics;
import arrays.ArrayTools;

import characterization.textures.lbp.LocalBinaryPattern;

import dataMining.classifiers.parameters.ClassifierParameterFunction;
import dataMining.regressions.GenericRegression;

import dv.DV;
import dv.DvIO;
import dv.DvOperations;

import morphology.StructuringElement3D;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageIO;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import utils.LogFile;

public class CharacterizeTumor {
	/**
	 * Configured once in the constructor and shared by Process and Process3D; Features() is read
	 * after each Compute call, so rows come out in FeaturesNames() order.
	 */
	private LocalBinaryPattern characterizer;
	/**
	 * Accepts plain files whose name contains ".png" anywhere (a name like "a.png.bak" passes),
	 * does not start with a dot and contains none of three excluded tokens.
	 */
	FileFilter ff;
	/**
	 * Accepts plain files whose name contains ".txt" and does not start with a dot; SortFeatures,
	 * ComputeCorrelations and the ComputeModelisations methods use it to list feature tables.
	 */
	FileFilter ff2;

	public CharacterizeTumor() {
		characterizer = new LocalBinaryPattern();
		// Sets the local binary pattern structuring element and uniform mode that every Compute
		// call in Process3D uses.
		characterizer.Parameters(new StructuringElement3D(1, StructuringElement3D.LBP, 8), LocalBinaryPattern.UNIFORM, 0);
		ff = (File file)->{
			if (!file.isFile()) return false;
			if (!file.getName().contains(".png")) return false;
			if (file.getName().contains("BALDERO")) return false;
			if (file.getName().contains("chiFX")) return false;
			if (file.getName().contains("TauInvFXR3")) return false;
			return (file.getName().charAt(0) != '.');
		};
		ff2 = (File file)->{
			if (!file.isFile()) return false;
			if (!file.getName().contains(".txt")) return false;
			return (file.getName().charAt(0) != '.');
		};
	}
	
	/**
	 * Opens the output table and writes the same header as Process3D: one quoted name per feature,
	 * then "Patient" "Visit" "Image", all space separated and ASCII encoded.
	 */
	public void Process(String inputfolder, String outputfile, int nbCPU) throws Exception {
		File[] patients = (new File(inputfolder)).listFiles();
		LogFile log = new LogFile();
		double[] Features = null;
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(outputfile));
		String[] FeaturesNames = characterizer.FeaturesNames();
		for(int i=0 ; i<FeaturesNames.length ; ++i) {
			Out.write(String.valueOf("\""+FeaturesNames[i]+"\" ").getBytes("ASCII"));
		}
		Out.write(String.valueOf("\"Patient\" \"Visit\" \"Image\"\n").getBytes("ASCII"));
		boolean work = false;
		for(int p=0 ; p<patients.length ; ++p) {
			if (patients[p].isDirectory()&&work) {
				File[] visits = patients[p].listFiles();
				if (visits != null) {
					for(int v=0 ; v<visits.length ; ++v) {
						if (visits[v].isDirectory()) {
							// Only PNG files that pass ff are read; a visit folder that cannot be
							// listed gives null and is skipped.
							File[] images = visits[v].listFiles(ff);
							if (images != null) {
								for(int i=0 ; i<images.length ; ++i) {
									try {
										BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
										String name = images[i].getName();
										// Images that ImageTools.isBlack reports as black write no
										// row.
										if (!ImageTools.isBlack(image)) {
											Features = characterizer.Features();
											for(int c=0 ; c<Features.length ; ++c) {
												Out.write(String.valueOf(Features[c]+" ").getBytes("ASCII"));
											}
											Out.write(String.valueOf("\""+patients[p].getName()+"\" \""+visits[v].getName()+"\" \""+name+"\"\n").getBytes("ASCII"));
											image = null;
											name = null;
										}
									} catch (Exception E) {
										E.printStackTrace();
										log.addNewException(E);
									} catch (Error E) {
										E.printStackTrace();
										log.addNewError(E);
									}
								}
							}
						}
					}
				}
			}
		}
		System.out.println(log.Resume());
	}
	
	/**
	 * For each patient folder, each visit sub-folder and each protein in the list, reads the
	 * matching PNG stack as one volume, computes texture features with nbCPU threads and writes
	 * one row. For example, 3 patients with 2 visits each and 4 proteins give up to 24 rows. The
	 * Image column holds the protein string, which is what SortFeatures later matches its staining
	 * names against.
	 */
	public void Process3D(String inputfolder, List<String> proteins, String outputfile, int nbCPU) throws Exception {
		File[] patients = (new File(inputfolder)).listFiles();
		LogFile log = new LogFile();
		// Exceptions and errors caught below are collected in this log, and its summary is printed
		// when all folders are done.
		log.StartNewLog(this, "./");
		double[] Features = null;
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(outputfile));
		String[] FeaturesNames = characterizer.FeaturesNames();
		for(int i=0 ; i<FeaturesNames.length ; ++i) {
			Out.write(String.valueOf("\""+FeaturesNames[i]+"\" ").getBytes("ASCII"));
		}
		// The header ends with three quoted metadata names, so every data row must end with three
		// quoted values in the same order.
		Out.write(String.valueOf("\"Patient\" \"Visit\" \"Image\"\n").getBytes("ASCII"));
		boolean work = true;
		for(int p=0 ; p<patients.length ; ++p) {
			if (patients[p].isDirectory()&&work) {
				File[] visits = patients[p].listFiles();
				if (visits != null) {
					for(int v=0 ; v<visits.length ; ++v) {
						if (visits[v].isDirectory()) {
							// Proteins are the innermost loop, so rows for one visit are written
							// together, in list order.
							for(int prot=0 ; prot<proteins.size() ; ++prot) {
								try {
									String protein = proteins.get(prot);
									// The stack holds the files of the visit folder whose name
									// contains ".png" and the protein string and does not start
									// with a dot. A protein string that is a substring of another
									// protein pulls in both sets of slices.
									FilenameFilter fnf = (File file, String string)->{return ((string.charAt(0) != '.')&&(string.contains(".png"))&&(string.contains(protein)));};
									DV dv1 = DvIO.ReadFromStack(visits[v].getAbsolutePath(), fnf);
									// Computes on the volume that DvOperations.Minimize returns
									// rather than on the raw stack; the raw volume is released
									// just after.
									DV dvs = DvOperations.Minimize(dv1, 1);
									dv1 = null;
									characterizer.Compute(dvs, nbCPU);
									Features = characterizer.Features();
									for(int c=0 ; c<Features.length ; ++c) {
										Out.write(String.valueOf(Features[c]+" ").getBytes("ASCII"));
									}
									Out.write(String.valueOf("\""+patients[p].getName()+"\" \""+visits[v].getName()+"\" \""+protein+"\"\n").getBytes("ASCII"));
									dv1 = null;
									dvs = null;
								} catch (Exception E) {
									E.printStackTrace();
									log.addNewException(E);
								} catch (Error E) {
									E.printStackTrace();
									log.addNewError(E);
								}
							}
						}
					}
				}
			}
		}
		System.out.println(log.Resume());
	}
	
	/**
	 * Each feature table in the folder must have a "Patient" column, plus "Image" and "Visit"
	 * columns for the split below. The scores table is read by position: column 0 is the patient
	 * name, column 1 the RCB score as a double, column 2 the RCB class as a string. Outputs go to
	 * folderpath/SortedFeatures/staining/visit/, one file per input table and pair, keeping the
	 * input file name.
	 */
	public void SortFeatures(String folderpath, List<String> stainings, List<String> visits, FichierTabule scores) {
		File[] features = (new File(folderpath)).listFiles(ff2);
		int f,s,v,colrcbscore,colrcbclass,colinst;
		for(f=0 ; f<features.length ; ++f) {
			try {
				// Adding scores and classes.
				FichierTabule file = new FichierTabule(features[f].getAbsolutePath(), true);
				// The two appended columns become the last two: after this the layout ends with
				// Patient, Visit, Image, RCBscore, RCBclass, which the later methods count back
				// from.
				FichierTabule fileup = FichierTabuleTools.AddColumns(file, new int[]{FichierTabule.DOUBLE,FichierTabule.STRING});
				file.Kill();
				file = null;
				colrcbscore = fileup.Width()-2;
				colrcbclass = fileup.Width()-1;
				colinst = fileup.ColumnNumber("Patient");
				fileup.setColumnName(colrcbscore, "RCBscore");
				fileup.setColumnName(colrcbclass, "RCBclass");
				// Each score row is copied into every feature row whose Patient equals it; a
				// patient listed twice in scores keeps the values of the later row.
				for(s=0 ; s<scores.Height() ; ++s) {
					fileup.SelectWhere(colinst, FichierTabule.Equal, scores.getValueString(s, 0));
					fileup.setValueInSelection(colrcbscore, scores.getValueDouble(s, 1));
					fileup.setValueInSelection(colrcbclass, scores.getValueString(s, 2));
				}
				// Rows whose patient had no score keep a null RCBclass and are removed here, so
				// every saved row carries a score and a class.
				fileup.SelectNull(colrcbclass);
				fileup.ExcludeSelectedRows();
				FichierTabule finalfile = FichierTabuleTools.DeleteExcludedRows(fileup);
				fileup.Kill();fileup = null;
				
				// Multiplexing.
				for(s=0 ; s<stainings.size() ; ++s) {
					String staining = stainings.get(s);
					for(v=0 ; v<visits.size() ; ++v) {
						String visit = visits.get(v);
						// The folder is made even when no row matches the pair, and an empty
						// selection is still written as a table.
						File result = new File(folderpath+"/SortedFeatures/"+staining+"/"+visit+"/");
						if (!result.exists()) result.mkdirs();
						// The staining is matched against the Image column, which Process3D fills
						// with the protein name; the visit filter then narrows that selection.
						finalfile.SelectWhere("Image", FichierTabule.Equal, staining);
						finalfile.SelectFromSelectionWhere("Visit", FichierTabule.Equal, visit);
						FichierTabule resfile = FichierTabuleTools.SaveSelectedRows(finalfile);
						resfile.Write(result.getAbsolutePath()+"/"+features[f].getName(), false);
						resfile.Kill();resfile = null;
						// Resets the row selection before the next staining and visit pair builds
						// its own.
						finalfile.ClearSelectionRows();
						visit = null;
						result = null;
					}
					staining = null;
				}
				finalfile.Kill();
				finalfile = null;
			} catch (Exception E) {
				// Unlike the other loops, a failing table ends the program with status 1 instead
				// of skipping that table.
				E.printStackTrace();
				// An error in any file stops the whole process with an error status.
				System.exit(1);
			}
		}
		features = null;
	}
	
	/**
	 * For every map, every V1 table and each visit 2, 3 and 4, gives one result row per feature.
	 * The value is the absolute Pearson-type correlation between the V1-minus-Vi feature
	 * difference and the V1 RCB score, over patients found in both tables. Rows are built up in
	 * parallel lists that must keep the same length and order, then written to Correlations.txt in
	 * the working directory.
	 */
	public void ComputeCorrelations(String folderpath) throws Exception {
		List<String> resmap = new LinkedList<String>();
		List<String> resvv = new LinkedList<String>();
		List<String> resmethod = new LinkedList<String>();
		List<String> resfeature = new LinkedList<String>();
		List<Double> rescorr = new LinkedList<Double>();
		List<Integer> rescounter = new LinkedList<Integer>();
		int size = 50;
		// The arrays are allocated again for each V1 table, with one entry per V1 row, so every
		// paired patient fits.
		double[] features = new double[size];
		double[] scores = new double[size];
		File[] maps = (new File(folderpath)).listFiles();
		int m,v1,v1file_width,colpatient,colscore,vi,feature,nb,y;
		String patient;
		double eps = ArrayStatistics.Epsilon;
		// The static ArrayStatistics.Epsilon is made 1000 times smaller for the correlations below
		// and set back from eps at the end of a normal return.
		ArrayStatistics.Epsilon *= 0.001;
		for(m=0 ; m<maps.length ; ++m) {
			if (maps[m].isDirectory()) {
				File[] v1files = (new File(maps[m].getAbsolutePath()+"/V1/")).listFiles(ff2);
				for(v1=0 ; v1<v1files.length ; ++v1) {
					try {
						// Pairing each V1 patient with the same patient in V2/3/4, skipping NaN values.
						FichierTabule v1file = new FichierTabule(v1files[v1].getAbsolutePath(), true);
						features = new double[v1file.Height()];
						scores = new double[v1file.Height()];
						// Features are columns 0 to Width-6. With 10 features plus the five
						// trailing columns, Width is 15, so the features are 0 to 9, Patient is
						// column 10 and RCBscore is column 13.
						v1file_width = v1file.Width()-5;
						colpatient = v1file.Width()-5;
						colscore = v1file.Width()-2;
						// Every V1 table must have a file of the same name under V2, V3 and V4
						// with the same width. Otherwise the exception is passed on to the
						// caller.
						for(vi=2 ; vi<=4 ; ++vi) {
							// The Vi table is looked up by the V1 file name under the same map,
							// for example map/V3/name.txt for map/V1/name.txt.
							FichierTabule vif = new FichierTabule(maps[m].getAbsolutePath()+"/V"+vi+"/"+v1files[v1].getName(), true);
							if (vif.Width() != v1file.Width()) throw new Exception("vif.Width() != v1file.Width()");
							for(feature=0 ; feature<v1file_width ; ++feature) {
								// Correlation between score and (v1-vi) for feature X.
								resmap.add(maps[m].getName());
								resvv.add("V1V"+vi);
								resmethod.add(v1files[v1].getName().replace(".txt", ""));
								resfeature.add(vif.getColumnName(feature));
								nb = 0;
								for(y=0 ; y<v1file.Height() ; ++y) {
									patient = v1file.getValueString(y,colpatient);
									// The Vi table must have at most one row per patient: no match
									// skips the patient, and two or more throw.
									vif.SelectWhere(colpatient, FichierTabule.Equal, patient);
									if (vif.nbSelected() != 0) {
										if (vif.nbSelected() != 1) throw new Exception("vif.nbSelected() != 1");
										switch(v1file.ColumnType(feature)) {
											case FichierTabule.INTEGER:
												features[nb] = v1file.getValueInt(y, feature)-vif.getValueInt(vif.FirstSelected(), feature);
												break;
											case FichierTabule.DOUBLE:
												double d1 = v1file.getValueDouble(y, feature);
												// A continue inside the switch moves on to the next
												// patient row without advancing nb, so a NaN in
												// either visit drops that patient from this feature
												// only.
												if (Double.isNaN(d1)) continue;
												double d2 = vif.getValueDouble(vif.FirstSelected(), feature);
												if (Double.isNaN(d2)) continue;
												// For example, a V1 value of 3.0 and a V3 value of
												// 2.5 store 0.5 against that patient's V1 score.
												features[nb] = d1-d2;
												break;
											default:
												throw new Error("Should not occur.");
										}
										scores[nb] = v1file.getValueDouble(y, colscore);
										++nb;
									}
								}
								// Only the first nb entries count, so values left from earlier
								// features or patients beyond nb are ignored; the Counter column
								// records nb.
								rescorr.add(Math.abs(ArrayStatistics.Correlation(features, scores, 0, nb)));
								rescounter.add(nb);
							}
							vif.Kill();vif = null;
						}
						v1file.Kill();v1file = null;
					} catch (Exception E) {
						E.printStackTrace();
						throw E;
					}
				}
			}
		}
		// All result lists advance together in the loop below, so their lengths must agree before
		// the table is filled.
		if ((resmap.size() != resvv.size()) || (resmap.size() != resmethod.size()) || (resmap.size() != resfeature.size()) || (resmap.size() != rescorr.size())) throw new Exception("Different lengths.");
		// The columns, in order, are map, visit pair, method (the V1 file name without ".txt"),
		// feature, correlation and counter.
		FichierTabule resfile = new FichierTabule(resmap.size(), new int[]{FichierTabule.STRING,FichierTabule.STRING,FichierTabule.STRING,FichierTabule.STRING,FichierTabule.DOUBLE,FichierTabule.INTEGER}, "result");
		nb = 0;
		Iterator<String> itermap = resmap.iterator();
		Iterator<String> itervv = resvv.iterator();
		Iterator<String> itermethod = resmethod.iterator();
		Iterator<String> iterfeature = resfeature.iterator();
		Iterator<Double> itercorr = rescorr.iterator();
		Iterator<Integer> itercounter = rescounter.iterator();
		while(itermap.hasNext()) {
			resfile.setValue(nb, 0, itermap.next());
			resfile.setValue(nb, 1, itervv.next());
			resfile.setValue(nb, 2, itermethod.next());
			resfile.setValue(nb, 3, iterfeature.next());
			resfile.setValue(nb, 4, itercorr.next());
			resfile.setValue(nb, 5, itercounter.next());
			++nb;
		}
		resfile.setColumnName(0, "Map");
		resfile.setColumnName(1, "V1Vx");
		resfile.setColumnName(2, "Method");
		resfile.setColumnName(3, "Feature");
		resfile.setColumnName(4, "Correlation");
		resfile.setColumnName(5, "Counter");
		if (nb != resfile.Height()) throw new Error("Souci: nb != resfile.Height().");
		resfile.Write("Correlations.txt", false);
		ArrayStatistics.Epsilon =eps;
		maps = null;
	}
	
	/**
	 * Generic Regression on every triple of features, using the V1-Vi differences as inputs.
	 * @param folderpath folder holding one sub-folder per map
	 * @param classifier regression model given to GenericRegression
	 * @param classifierparameterfunction parameter function given to GenericRegression
	 * @return the table of evaluation measures, one row per feature triple
	 * @throws Exception if the collected result lists differ in length
	 */
	public FichierTabule ComputeModelisationsGR(String folderpath, Object classifier, ClassifierParameterFunction classifierparameterfunction) throws Exception {
		// Each result list holds one entry per map, V1 file, visit and feature triple, and all of
		// them are read back in the same order into one output row.
		List<String> resmap = new LinkedList<String>();
		List<String> resvv = new LinkedList<String>();
		List<String> resmethod = new LinkedList<String>();
		List<String> resfeature = new LinkedList<String>();
		List<Double> rescorr = new LinkedList<Double>();
		List<Double> resSpear = new LinkedList<Double>();
		List<Double> resSpearerr = new LinkedList<Double>();
		List<Double> resSpearstu = new LinkedList<Double>();
		List<Double> resSpearzsc = new LinkedList<Double>();
		List<Double> resgkg = new LinkedList<Double>();
		List<Double> reskena = new LinkedList<Double>();
		List<Double> reskenb = new LinkedList<Double>();
		List<Integer> resinstcounter = new LinkedList<Integer>();
		List<Integer> rescoefcounter = new LinkedList<Integer>();
		List<String> rescoef = new LinkedList<String>();
		File[] maps = (new File(folderpath)).listFiles();
		double eps = ArrayStatistics.Epsilon;
		// Same temporary scaling of the static epsilon as in ComputeCorrelations, restored before
		// returning.
		ArrayStatistics.Epsilon *= 0.001;
		GenericRegression regression = new GenericRegression(classifier,classifierparameterfunction);
		int m,v1,v1file_width,colpatient,y,vi,nb,feature,f1,f2,f3;
		for(m=0 ; m<maps.length ; ++m) {
			if (maps[m].isDirectory()) {
				File[] v1files = (new File(maps[m].getAbsolutePath()+"/V1/")).listFiles(ff2);
				for(v1=0 ; v1<v1files.length ; ++v1) {
					try {
						// Pairing each V1 patient with the same patient in V2/3/4, skipping NaN values.
						FichierTabule v1file = new FichierTabule(v1files[v1].getAbsolutePath(), true);
						v1file_width = v1file.Width()-5;
						colpatient = v1file.Width()-5;
						for(vi=2 ; vi<=4 ; ++vi) {
							FichierTabule vif = new FichierTabule(maps[m].getAbsolutePath()+"/V"+vi+"/"+v1files[v1].getName(), true);
							if (vif.Width() != v1file.Width()) throw new Exception("vif.Width() != v1file.Width()");
							// The work table starts as a copy of the V1 table. Its first nb rows
							// are overwritten with matched patients' differences and V1 scores,
							// and rows from nb on are excluded below.
							FichierTabule workfile = FichierTabuleTools.Clone(v1file);
							nb = 0;
							for(y=0 ; y<v1file.Height() ; ++y) {
								String patient = v1file.getValueString(y,colpatient);
								vif.SelectWhere(colpatient, FichierTabule.Equal, patient);
								if (vif.nbSelected() != 0) {
									if (vif.nbSelected() != 1) throw new Exception("vif.nbSelected() != 1");
									for(feature=0 ; feature<v1file_width ; ++feature) {
										// Difference (v1-vi) for feature X.
										switch(v1file.ColumnType(feature)) {
											case FichierTabule.INTEGER:
												// Integer features take the plain difference of the
												// two visits for the same patient.
												workfile.setValue(nb,feature,v1file.getValueInt(y, feature)-vif.getValueInt(vif.FirstSelected(), feature));
												break;
											case FichierTabule.DOUBLE:
												double d1 = v1file.getValueDouble(y, feature);
												// Here break only leaves the switch. The row is
												// still kept, and this cell keeps the value the copy
												// held instead of a difference.
												if (Double.isNaN(d1)) break;
												double d2 = vif.getValueDouble(vif.FirstSelected(), feature);
												if (Double.isNaN(d2)) break;
												workfile.setValue(nb,feature,d1-d2);
												break;
											default:
												throw new Error("Should not occur.");
										}
									}
									// Column Width-2 is RCBscore, copied from V1 so it stays
									// aligned with the difference row just written.
									workfile.setValue(nb, v1file.Width()-2, v1file.getValueDouble(y, v1file.Width()-2));
									++nb;
								}
							}
							workfile.ClearAll();
							// Only the first nb rows hold paired patients; for example, 20 V1 rows
							// with 17 matches exclude rows 17 to 19.
							for(y=nb ; y<workfile.Height() ; ++y) workfile.setExcluded(y, true);
							// Drops Patient, Visit, Image and RCBclass, so after DeleteExcluded
							// the features come first and RCBscore is the last column, used as the
							// target.
							workfile.setExcludedColumn(workfile.Width()-5, true);
							workfile.setExcludedColumn(workfile.Width()-4, true);
							workfile.setExcludedColumn(workfile.Width()-3, true);
							workfile.setExcludedColumn(workfile.Width()-1, true);
							FichierTabule regfile = FichierTabuleTools.DeleteExcluded(workfile);
							regfile.Target(regfile.Width()-1);
							// Visits every unordered triple f1<f2<f3 once. With 5 features that is
							// 10 regressions per visit pair, each using only those three columns
							// and the target.
							for(f1=0 ; f1<v1file_width-2 ; ++f1) {
								for(f2=f1+1 ; f2<v1file_width-1 ; ++f2) {
									for(f3=f2+1 ; f3<v1file_width ; ++f3) {
										// Every column is excluded again before the triple is
										// chosen, so no column from the previous triple carries
										// over.
										Arrays.fill(regfile.getExcludedColumn(), true);
										regfile.setExcludedColumn(regfile.Width()-1, false);
										regfile.setExcludedColumn(f1, false);
										regfile.setExcludedColumn(f2, false);
										regfile.setExcludedColumn(f3, false);
										regfile.Target(regfile.Width()-1);
										resmap.add(maps[m].getName());
										resvv.add("V1V"+vi);
										resmethod.add(v1files[v1].getName().replace(".txt", ""));
										resfeature.add(regfile.getColumnName(f1)+"+"+regfile.getColumnName(f2)+"+"+regfile.getColumnName(f3));
										// The fold count passed is the number of rows not
										// excluded, so it tracks the number of paired patients,
										// for example 17.
										regression.LearnPredictEvaluate(regfile, dataMining.regressions.Regression.KFCV, regfile.Height()-regfile.nbExcluded());
										// The CoefCounter and Coefficients columns get the fixed
										// values 0 and "*" for every triple.
										rescoefcounter.add(0);
										rescoef.add("*");
										// Checks() is read by position after each evaluation, and
										// every measure is stored as an absolute value. Position 0
										// goes to Correlation, 1 to 4 to the Spearman measures, 5
										// to Goodman Kruskal gamma, 6 and 7 to Kendall-a and
										// Kendall-b.
										double[] checks = regression.Checks();
										rescorr.add(Math.abs(checks[0]));
										resSpear.add(Math.abs(checks[1]));
										resSpearerr.add(Math.abs(checks[2]));
										resSpearstu.add(Math.abs(checks[3]));
										resSpearzsc.add(Math.abs(checks[4]));
										resgkg.add(Math.abs(checks[5]));
										reskena.add(Math.abs(checks[6]));
										reskenb.add(Math.abs(checks[7]));
										resinstcounter.add(regfile.Height()-regfile.nbExcluded());
										checks = null;
									}
								}
							}
							vif.Kill();vif = null;
							workfile.Kill();workfile = null;
							regfile.Kill();regfile = null;
						}
						v1file.Kill();v1file = null;
					} catch (Exception E) {
						E.printStackTrace();
						throw E;
					}
				}
			}
		}
		if ((resmap.size() != resvv.size()) || (resmap.size() != resmethod.size()) || (resmap.size() != resfeature.size()) || (resmap.size() != rescorr.size())) throw new Exception("Different lengths.");
		// Fifteen columns: four labels, eight measures, two integer counters and the coefficient
		// string, filled by position in the loop below.
		FichierTabule resfile = new FichierTabule(resmap.size(), new int[]{FichierTabule.STRING,FichierTabule.STRING,FichierTabule.STRING,FichierTabule.STRING,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.STRING}, "result");
		nb = 0;
		Iterator<String> itermap = resmap.iterator();
		Iterator<String> itervv = resvv.iterator();
		Iterator<String> itermethod = resmethod.iterator();
		Iterator<String> iterfeature = resfeature.iterator();
		Iterator<Double> itercorr = rescorr.iterator();
		Iterator<Double> iterspear = resSpear.iterator();
		Iterator<Double> iterspearerr = resSpearerr.iterator();
		Iterator<Double> iterspearstu = resSpearstu.iterator();
		Iterator<Double> iterspearzsc = resSpearzsc.iterator();
		Iterator<Double> itergkg = resgkg.iterator();
		Iterator<Double> iterkena = reskena.iterator();
		Iterator<Double> iterkenb = reskenb.iterator();
		Iterator<Integer> iterinstcounter = resinstcounter.iterator();
		Iterator<Integer> itercoefcounter = rescoefcounter.iterator();
		Iterator<String> itercoef = rescoef.iterator();
		while(itermap.hasNext()) {
			resfile.setValue(nb, 0, itermap.next());
			resfile.setValue(nb, 1, itervv.next());
			resfile.setValue(nb, 2, itermethod.next());
			resfile.setValue(nb, 3, iterfeature.next());
			resfile.setValue(nb, 4, itercorr.next());
			resfile.setValue(nb, 5, iterspear.next());
			resfile.setValue(nb, 6, iterspearerr.next());
			resfile.setValue(nb, 7, iterspearstu.next());
			resfile.setValue(nb, 8, iterspearzsc.next());
			resfile.setValue(nb, 9, itergkg.next());
			resfile.setValue(nb, 10, iterkena.next());
			resfile.setValue(nb, 11, iterkenb.next());
			resfile.setValue(nb, 12, iterinstcounter.next());
			resfile.setValue(nb, 13, itercoefcounter.next());
			resfile.setValue(nb, 14, itercoef.next());
			++nb;
		}
		resfile.setColumnName(0, "Map");
		resfile.setColumnName(1, "V1Vx");
		resfile.setColumnName(2, "Method");
		resfile.setColumnName(3, "Features");
		resfile.setColumnName(4, "Correlation");
		resfile.setColumnName(5, "Spearman");
		resfile.setColumnName(6, "Spearman Error");
		resfile.setColumnName(7, "Spearman Student");
		resfile.setColumnName(8, "Spearman z-score");
		resfile.setColumnName(9, "Goodman Kruskal Gamma");
		resfile.setColumnName(10, "Kendall-a");
		resfile.setColumnName(11, "Kendall-b");
		resfile.setColumnName(12, "InstCounter");
		resfile.setColumnName(13, "CoefCounter");
		resfile.setColumnName(14, "Coefficients");
		if (nb != resfile.Height()) throw new Error("Souci: nb != resfile.Height().");
		ArrayStatistics.Epsilon =eps;
		maps = null;
		return resfile;
	}
	
	/**
	 * Generic Regression on every triple of features of a single visit.
	 * @param folderpath folder holding one sub-folder per map
	 * @param Vi number of the visit to use
	 * @param classifier regression model given to GenericRegression
	 * @param classifierparameterfunction parameter function given to GenericRegression
	 * @return the table of evaluation measures and predictions, one row per feature triple
	 * @throws Exception if the collected result lists differ in length
	 */
	public FichierTabule ComputeModelisationsGRsingle(String folderpath, int Vi, Object classifier, ClassifierParameterFunction classifierparameterfunction) throws Exception {
		// Same triple search as ComputeModelisationsGR, but on the raw features of visit Vi alone,
		// with no difference to V1 and no pairing. Each row also stores the regression's
		// per-patient predictions, and each prediction column is named after the patient at that
		// position.
		List<String> resmap = new LinkedList<String>();
		List<String> resvv = new LinkedList<String>();
		List<String> resmethod = new LinkedList<String>();
		List<String> resfeature = new LinkedList<String>();
		List<Double> rescorr = new LinkedList<Double>();
		List<Double> resSpear = new LinkedList<Double>();
		List<Double> resSpearerr = new LinkedList<Double>();
		List<Double> resSpearstu = new LinkedList<Double>();
		List<Double> resSpearzsc = new LinkedList<Double>();
		List<Double> resgkg = new LinkedList<Double>();
		List<Double> reskena = new LinkedList<Double>();
		List<Double> reskenb = new LinkedList<Double>();
		List<Integer> resinstcounter = new LinkedList<Integer>();
		List<double[]> respred = new LinkedList<double[]>();
		String[] patients = null;
		File[] maps = (new File(folderpath)).listFiles();
		double eps = ArrayStatistics.Epsilon;
		ArrayStatistics.Epsilon *= 0.001;
		GenericRegression regression = new GenericRegression(classifier,classifierparameterfunction);
		int m,f,vifile_width,colpatient,f1,f2,f3;
		for(m=0 ; m<maps.length ; ++m) {
			if (maps[m].isDirectory()) {
				File[] vifiles = (new File(maps[m].getAbsolutePath()+"/V"+Vi+"/")).listFiles(ff2);
				for(f=0 ; f<vifiles.length ; ++f) {
					try {
						FichierTabule vifile = new FichierTabule(vifiles[f].getAbsolutePath(), true);
						vifile_width = vifile.Width()-5;
						colpatient = vifile.Width()-5;
						// The first table fixes the patient list and its order; every later table
						// must have an equal Patient column, otherwise an Error is thrown, so
						// prediction columns line up across rows.
						if (patients == null) {
							patients = vifile.getColumnString(colpatient).clone();
						} else {
							if (!ArrayTools.AreEqual(patients, vifile.getColumnString(colpatient))) throw new Error("Oups: patent names!");
						}
						for(f1=0 ; f1<vifile_width-2 ; ++f1) {
							for(f2=f1+1 ; f2<vifile_width-1 ; ++f2) {
								for(f3=f2+1 ; f3<vifile_width ; ++f3) {
									// Leaves only the three chosen features and RCBscore (Width-2)
									// as active columns, with RCBscore as the target.
									Arrays.fill(vifile.getExcludedColumn(), true);
									vifile.setExcludedColumn(f1, false);
									vifile.setExcludedColumn(f2, false);
									vifile.setExcludedColumn(f3, false);
									vifile.setExcludedColumn(vifile.Width()-2, false);
									vifile.Target(vifile.Width()-2);
									resmap.add(maps[m].getName());
									resvv.add("V"+Vi);
									resmethod.add(vifiles[f].getName().replace(".txt", ""));
									resfeature.add(vifile.getColumnName(f1)+"+"+vifile.getColumnName(f2)+"+"+vifile.getColumnName(f3));
									// Uses the table's full height as the fold count, since no
									// rows are excluded here.
									regression.LearnPredictEvaluate(vifile, dataMining.regressions.Regression.KFCV, vifile.Height());
									double[] checks = regression.Checks();
									rescorr.add(Math.abs(checks[0]));
									resSpear.add(Math.abs(checks[1]));
									resSpearerr.add(Math.abs(checks[2]));
									resSpearstu.add(Math.abs(checks[3]));
									resSpearzsc.add(Math.abs(checks[4]));
									resgkg.add(Math.abs(checks[5]));
									reskena.add(Math.abs(checks[6]));
									reskenb.add(Math.abs(checks[7]));
									resinstcounter.add(vifile.Height()-vifile.nbExcluded());
									// A copy is stored because the array returned by Predictions()
									// may change on the next evaluation.
									respred.add(regression.Predictions().clone());
									checks = null;
								}
							}
						}
						vifile.Kill();vifile = null;
					} catch (Exception E) {
						E.printStackTrace();
						System.exit(0);
					}
				}
			}
		}
		if ((resmap.size() != resvv.size()) || (resmap.size() != resmethod.size()) || (resmap.size() != resfeature.size()) || (resmap.size() != rescorr.size())) throw new Exception("Different lengths.");
		// Thirteen fixed columns, then one per prediction. Columns 0 to 3 are labels and column 12
		// is the instance count; the rest, including all prediction columns, are doubles.
		int[] types = new int[13+respred.get(0).length];
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[3] = FichierTabule.STRING;
		types[2] = FichierTabule.STRING;
		types[1] = FichierTabule.STRING;
		types[0] = FichierTabule.STRING;
		types[12] = FichierTabule.INTEGER;
		FichierTabule resfile = new FichierTabule(resmap.size(), types, "result");
		resfile.setColumnName(0, "Map");
		resfile.setColumnName(1, "Vx");
		resfile.setColumnName(2, "Method");
		resfile.setColumnName(3, "Features");
		resfile.setColumnName(4, "Correlation");
		resfile.setColumnName(5, "Spearman");
		resfile.setColumnName(6, "Spearman Error");
		resfile.setColumnName(7, "Spearman Student");
		resfile.setColumnName(8, "Spearman z-score");
		resfile.setColumnName(9, "Goodman Kruskal Gamma");
		resfile.setColumnName(10, "Kendall-a");
		resfile.setColumnName(11, "Kendall-b");
		resfile.setColumnName(12, "InstCounter");
		// Prediction column 13+i is named after patients[i], for example column 13 for the first
		// patient of the first table read.
		for(int i=0 ; i<patients.length ; ++i) resfile.setColumnName(13+i, patients[i]);
		int nb = 0;
		Iterator<String> itermap = resmap.iterator();
		Iterator<String> itervv = resvv.iterator();
		Iterator<String> itermethod = resmethod.iterator();
		Iterator<String> iterfeature = resfeature.iterator();
		Iterator<Double> itercorr = rescorr.iterator();
		Iterator<Double> iterspear = resSpear.iterator();
		Iterator<Double> iterspearerr = resSpearerr.iterator();
		Iterator<Double> iterspearstu = resSpearstu.iterator();
		Iterator<Double> iterspearzsc = resSpearzsc.iterator();
		Iterator<Double> itergkg = resgkg.iterator();
		Iterator<Double> iterkena = reskena.iterator();
		Iterator<Double> iterkenb = reskenb.iterator();
		Iterator<Integer> iterinstcounter = resinstcounter.iterator();
		Iterator<double[]> iterpred = respred.iterator();
		while(itermap.hasNext()) {
			resfile.setValue(nb, 0, itermap.next());
			resfile.setValue(nb, 1, itervv.next());
			resfile.setValue(nb, 2, itermethod.next());
			resfile.setValue(nb, 3, iterfeature.next());
			resfile.setValue(nb, 4, itercorr.next());
			resfile.setValue(nb, 5, iterspear.next());
			resfile.setValue(nb, 6, iterspearerr.next());
			resfile.setValue(nb, 7, iterspearstu.next());
			resfile.setValue(nb, 8, iterspearzsc.next());
			resfile.setValue(nb, 9, itergkg.next());
			resfile.setValue(nb, 10, iterkena.next());
			resfile.setValue(nb, 11, iterkenb.next());
			resfile.setValue(nb, 12, iterinstcounter.next());
			double[] preds = iterpred.next();
			for(int i=0 ; i<preds.length ; ++i) resfile.setValue(nb, 13+i, preds[i]);
			preds = null;
			++nb;
		}
		if (nb != resfile.Height()) throw new Error("Souci: nb != resfile.Height().");
		ArrayStatistics.Epsilon =eps;
		maps = null;
		return resfile;
	}
	
	/**
	 * Expects a result table whose column 2 holds the method and column 3 holds "a+b+c" feature
	 * triples. It writes two tables with three rows per input row: one with a single feature per
	 * row and one with "method_feature" per row.
	 */
	public void SperateFeatures(FichierTabule file) {
		FichierTabule result = FichierTabuleTools.DuplicateInstances(file, 3);
		// The loop treats rows y, y+1 and y+2 as the three copies of one input row and gives each
		// copy one of the three features.
		for(int y=0 ; y<result.Height() ; y+=3) {
			String s = result.getValueString(y, 3);
			int pos1 = s.indexOf('+');
			int pos2 = s.indexOf('+',pos1+1);
			if (pos1 < 0) System.out.println(s);
			// For "ab+cd+ef", pos1 is 2 and pos2 is 5, giving "ab", "cd" and "ef".
			result.setValue(y, 3, s.substring(0,pos1));
			result.setValue(y+1, 3, s.substring(pos1+1,pos2));
			result.setValue(y+2, 3, s.substring(pos2+1));
			s = null;
		}
		// The file is named after the input table's name, with "_Features.txt" appended.
		result.Write(file.Name()+"_Features.txt", true);
		for(int y=0 ; y<result.Height() ; ++y) {
			String method = result.getValueString(y, 2);
			String feature = result.getValueString(y, 3);
			// Column 3 is overwritten in place, so the second file holds, for example, "lbp_ab"
			// where the first held "ab".
			result.setValue(y, 3, (method+"_"+feature));
			feature = null;
			method = null;
		}
		result.Write(file.Name()+"_MethodFeatures.txt", true);
	}
}
