package dataMining;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayOperations;
import arrays.ArrayTools;

import dataMining.classifiers.GenericClassifier;
import dataMining.classifiers.parameters.ClassifierParameterFunction;
import dataMining.imbalanceDataSet.DataSetBalancer;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import mathematics.statistics.CenterReduce;
import mathematics.statistics.Normalize;

/**
 * Deals with the evaluation of several models.
 *
 */
public class ModelsEvaluation
{
	/**
	 * Directory filter.
	 * Only directories that do not start with a dot (.) and contain "_Training" are accepted.
	 */
	FileFilter ffdir                      = pathname -> pathname.isDirectory() && pathname.getName().charAt(0) != '.' && pathname.getName().contains("_Training");

	/**
	 * Class files filter.
	 * Only files that do not start with a dot (.) are accepted.
	 */
	FileFilter ffclasses                  = pathname -> pathname.isFile()      && pathname.getName().charAt(0) != '.';

	/**
	 * File filter.
	 * Only file that do not start with a dot (.) and contain ".txt" are accepted.
	 */
	FileFilter fffeatures                 = pathname -> pathname.isFile()      && pathname.getName().charAt(0) != '.' && pathname.getName().contains(".txt");

	/**
	 * Files filter.
	 * Only file that do not start with a dot (.) are accepted.
	 */
	FilenameFilter fnf                    = (dir,name) ->                          name.charAt(0) != '.';

	/**
	 * Option for the data preprocessing.
	 * No preprocessing except initial data extraction (i.e. reduce the problem to a matrix of digit).
	 */
	public static final int NONE          =  0;

	/**
	 * Option for the data preprocessing.
	 * Normalize each data column.
	 */
	public static final int NORMALIZE     = -1;

	/**
	 * Option for the data preprocessing.
	 * Computes the centre-reduce of each data column.
	 */
	public static final int CENTER_REDUCE = -2;

	/**
	 * Default preprocessing data.
	 * No preprocessing except initial data extraction (i.e. reduce the problem to a matrix of digit).
	 */
	public                 int Preprocessing        =  NONE;

	/**
	 * This normaliser keeps its training minima and maxima, and the test scaling in later steps
	 * reuses them.
	 */
	private final  Normalize             norm      = new Normalize();
	private final  CenterReduce          cr        = new CenterReduce();
	private final  ArrayFeatures         AF        = new ArrayFeatures();



	/**
	 * Compute the evaluation of the models.
	 * 
	 * Each model will be trained using the image features and expected values provides by csv files into the features sets directory.
	 * The files must be named after the model name recipient (and so save into the directory).
	 * 
	 * The model is then evaluated using all the test image set (each file into the directory must contain the CDRM binary data from one image).
	 * A csv file is create each time with the expected value in the last column and the model outputs for each file in the other columns.
	 * 
	 * Each model is evaluated one against all (OvA).
	 * 
	 * Each file in the feature directory must contains the features computed for all training data.
	 * Each file must be a csv, must have no empty cell and must contain only one line of heading information. All the other cells must contain a numeric value.
	 * The last column must contain the expected values.
	 * 
	 * The test files that will be used to compute the evaluation must have the same name as the comparable file from the features directory (ether with &quot;_Training&quot; or not if the words aren't present).
	 * 
	 * Note about classes name: assuming that all the test files may not not contained all classes that are present in the training set and this set must be splited into (at least) one part for training and one for test. Classes must always be present for testing.
	 * 
	 * @param featuresdirectory The features to train the models.
	 * @param testdirectory The test sett features for the models evaluation.
	 * @param classifier The classifier model to evaluate.
	 * @param cpf Function that set the classifier parameters from the classifier data (e.g. {@link dataMining.classifiers.parameters.ClassifierParametersFunctionSVM ClassifierParametersFunctionSVM} will set weight to the positive vector if more there is more negative vectors than positive ones).
	 * @param toexclude List of columns to exclude from computation.
	 * @param resultdirectory The directory to put result files.
	 * @throws Exception Something went wrong (e.g. IO errors).
	 */
		public void EvaluateOneClassClassifier(String featuresdirectory, String testdirectory, Object classifier, ClassifierParameterFunction cpf, List<String> toexclude, String resultdirectory) throws Exception
		{
			// Selection of the directories corresponding to a classification problem
	
													File[]               featuressets             = new File(featuresdirectory).listFiles(ffdir);
	/* Results directory 'building' and check. */	File                 resdir                   = new File(resultdirectory);if (!resdir.exists()) resdir.mkdirs(); if (!resdir.isDirectory()) throw new IllegalArgumentException("The result file is not a directory.");
			// listFiles returns null when the directory cannot be read, so the loop would throw
			// before any set is processed.
			for (File featuresset:featuressets)
			{
				// Get the classes files (i.e. the 'one against all' classes)
				File[]               classesfiles             = featuresset.listFiles(ffclasses);
			
													// The set directory name is used both to match class
													// files and to build the test and result file names.
													String               setname                  = featuresset.getName();System.out.println("Processing: " + setname);

				// Training step
					// Building of the classifiers for each file
						List<String>         classesnames             = new ArrayList<>(13);
						List<GenericClassifier>              classifiers              = new ArrayList<>(13);
						List<Integer>        indexes                  = new ArrayList<>(13);
						// Classifier, class name and index lists are filled together, so position
						// i in each list refers to the same class.
						for (File classesfile:classesfiles)
						{
							// Only files whose names contain the set name train a classifier, so
							// the column order in results follows this filtered order.
							if (classesfile.getName().contains(setname))
							{
													// The class name is the file name with the set name,
													// one separator character and a four-character
													// extension removed. For example,
													// "Set_Training_cat.txt" with set "Set_Training"
													// gives "cat".
													String               classname                = classesfile.getName().substring(setname.length()+1,classesfile.getName().length()-4);				classesnames.add(classname);
													GenericClassifier    gc                       = (cpf==null)?new GenericClassifier(classifier,classname):new GenericClassifier(classifier,cpf,classname);
													// Records which probability column to read for this
													// classifier: 0 when the first row's Class equals
													// the class name, 1 otherwise. This assumes the
													// probability columns follow the order in which the
													// labels first appear.
													FichierTabule        file                     = new FichierTabule(classesfile.getAbsolutePath(), true); file.TargetNominal("Class");		indexes.add(file.getValueString(0,file.ColumnNumber("Class")).equalsIgnoreCase(classname)?0:1);
														gc.Train(file);
														classifiers.add(gc);
														gc=null; classname=null;
														file.Kill(); file=null;
							}
						}
					

				// Building of the test file
													FichierTabule        test                     = new FichierTabule(testdirectory+"/"+setname.replace("_Training","_Test.txt"), true);Iterator<String> iterex = toexclude.iterator();while (iterex.hasNext()) test.setExcludedColumn(iterex.next(), true);test.TargetNominal("Class");iterex=null;

				// Results table building
						int col = 0;
						// There is one numeric column per class, followed by the Prediction and
						// Class columns, which are both type 2. For example, three classes give
						// {1,1,1,2,2}.
						int[]cols = new int[classesnames.size()+2]; Arrays.fill(cols, FichierTabule.DOUBLE); cols[cols.length-2] = FichierTabule.STRING; cols[cols.length-1] = FichierTabule.STRING;	// All numbers but the last two columns (nomial vector containing the class predicted)
													FichierTabule        results                  = new FichierTabule(test.Height(),cols, "results");
													      String[]             colnames                 = new String[cols.length];
													      Iterator<String>     iterclasses  = classesnames.iterator();	while (iterclasses.hasNext()) colnames[col++] = iterclasses.next(); iterclasses=null;
						colnames[colnames.length-2]="Prediction";
						colnames[colnames.length-1]="Class";
						results.setColumnsNames(colnames);
													
				// Classify
						int                                 c;
													      int                  p;
													      double[][]           pred;
													      Iterator<GenericClassifier>        itergc     = classifiers.iterator();
							col=0;
													      Iterator<Integer>    iterindexes              = indexes.iterator();
							while (itergc.hasNext())
							{
																final GenericClassifier    gc                       = itergc.next();
													      gc.Classify(test);
													      int                        pos                      = iterindexes.next();
																      pred                     = gc.Probabilities();
								/*	Positive (correct class) probability	*/	for (p=0;p<pred.length;p++) results.setValue(p, col, pred[p][pos]);
								pred=null;
								col++;
							}
							itergc                            = null;
															      iterindexes   = null;
						
						
						final int nbclasses = classesnames.size();
						// Computes the prédiction given the best probability for each data line
						for (int r = 0;r < test.Height(); r++)
						{
													      int  index=0;
													      double best     = results.getValueDouble(r, 0);
							// Looks for the argmax among the class columns only; on a tie the
							// earlier class wins because the comparison is strict.
							for (c = 1;c<nbclasses;c++)
							{
								if (best < results.getValueDouble(r, c)) { best = results.getValueDouble(r, c); index=c;}
							}
							// The Prediction column sits at index nbclasses, straight after the
							// per-class probability columns.
							results.setValue(r,nbclasses,colnames[index]);
						}
						
						
						// The expected labels are copied from the test target, so the results rows
						// must match the test rows one to one.
						results.setColumn(results.Width()-1, test.getColumnString(test.Target()));
					
				// Write the result file
						results.Write(resdir.getAbsolutePath()+"/MEresult_"+setname.replace("_Training",".txt"), false);
						colnames=null; cols=null;
						results.Kill(); results=null;
						test.Kill();    test   =null;
						
						setname=null; classesfiles=null; classesnames=null; classifiers=null; indexes=null;
			}
			featuressets=null;  resdir=null;  
		}





	/**
	 * Compute the evaluation of the models.
	 * 
	 * Each model will be trained using the image features and expected values provides by csv files into the features sets directory.
	 * The files must be named after the model name recipient (and so save into the directory).
	 * 
	 * The model is then evaluated using all the test image set (each file into the directory must contain the CDRM binary data from one image).
	 * A csv file is create each time with the expected value in the last column and the model outputs for each file in the other columns.
	 * 
	 * Each model is evaluated one against all (OvA).
	 * 
	 * Each file in the feature directory must contains the features computed for all training data.
	 * Each file must be a csv, must have no empty cell and must contain only one line of heading information. All the other cells must contain a numeric value.
	 * The last column must contain the expected values.
	 * 
	 * The test files that will be used to compute the evaluation must have the same name as the comparable file from the features directory (ether with &quot;_Training&quot; or not if the words aren't present).
	 * 
	 * Note about classes name: assuming that all the test files may not not contained all classes that are present in the training set and this set must be splited into (at least) one part for training and one for test. Classes must always be present for testing.
	 * 
	 * @param featuresdirectory The features to train the models.
	 * @param testdirectory The test sett features for the models evaluation.
	 * @param classifier The classifier model to evaluate.
	 * @param cpf Function that set the classifier parameters from the classifier data (e.g. {@link dataMining.classifiers.parameters.ClassifierParametersFunctionSVM ClassifierParametersFunctionSVM} will set weight to the positive vector if more there is more negative vectors than positive ones).
	 * @param toexclude List of columns to exclude from computation.
	 * @param resultdirectory The directory to put result files.
	 * @throws Exception Something went wrong (e.g. IO errors).
	 */
		public void EvaluateOneVsAll(String featuresdirectory, String testdirectory, Object classifier, ClassifierParameterFunction cpf, List<String> toexclude, String resultdirectory) throws Exception
		{
			// Selection of the directories corresponding to a classification problem
	
													File[]               featuressets             = new File(featuresdirectory).listFiles(ffdir);
	/* Results directory 'building' and check. */	File                 resdir                   = new File(resultdirectory);if (!resdir.exists()) resdir.mkdirs(); if (!resdir.isDirectory()) throw new IllegalArgumentException("The result file is not a directory.");
			for (File featuresset:featuressets)
			{
				// Get the classes files (i.e. the 'one against all' classes)
				File[]               classesfiles             = featuresset.listFiles(ffclasses);
				// This variant expects exactly one training file per set directory.
				if (classesfiles.length!=1) throw new Exception("Many files into this directory: "+featuresset.getAbsolutePath());
			
													String               setname                  = featuresset.getName();System.out.println("Processing: " + setname);

				// Training step
					// Building of the classifiers for each file
						FichierTabule                       tmp;
													GenericClassifier    gc                       = null;
													List<String>         classesnames             = null;
						// If the file name does not contain the set name, gc and classesnames stay
						// null and the steps below throw a NullPointerException.
						if (classesfiles[0].getName().contains(setname))
						{
													FichierTabule        file                     = new FichierTabule(classesfiles[0].getAbsolutePath(), true); file.TargetNominal("Class");
													// Data normalization
														switch (Preprocessing)
														{
															// Column type 0 is checked first: when present,
															// Compute builds a new table that replaces the
															// original, and otherwise the values are changed in
															// place.
															case CENTER_REDUCE: if (ArrayTools.Contains(file.ColumnType(), FichierTabule.INTEGER)) { tmp = CenterReduce.Compute(file); file.Kill(); file=null; file=tmp; } else CenterReduce.ComputeDouble(file); break;
															case NORMALIZE:     if (ArrayTools.Contains(file.ColumnType(), FichierTabule.INTEGER)) { tmp = norm.Compute(file);        file.Kill(); file=null; file=tmp; } else norm.ComputeDouble(file);        break;
															case NONE:                                                                                                                                                                                   break;
															default:            throw new IllegalArgumentException("Unknown preprocessing.");
														}
										classesnames      = ArrayTools.ListOfUniqueItems(file.getColumnString("Class"));
										gc                = new GenericClassifier(classifier,cpf,classesnames);
										gc.Train(file);
										file.Kill(); file=null; 
						}
					

				// Building of the test file
													FichierTabule        test                     = new FichierTabule(testdirectory+"/"+setname.replace("_Training","_Test.txt"), true);Iterator<String> iterex = toexclude.iterator();while (iterex.hasNext()) test.setExcludedColumn(iterex.next(), true);test.TargetNominal("Class");iterex=null;

				// Results table building
						int col = 0;
						int[]cols = new int[classesnames.size()+2]; Arrays.fill(cols, FichierTabule.DOUBLE); cols[cols.length-2] = FichierTabule.STRING; cols[cols.length-1] = FichierTabule.STRING; // All numbers but the last two columns (nomial vector containing the class predicted)
													FichierTabule        results                  = new FichierTabule(test.Height(),cols, "results");
													      String[]             colnames                 = new String[cols.length];
													      Iterator<String>     iterclasses  = classesnames.iterator();	while (iterclasses.hasNext()) colnames[col++] = iterclasses.next(); iterclasses=null;
						colnames[colnames.length-2]="Prediction";
						colnames[colnames.length-1]="Class";
						results.setColumnsNames(colnames);
													
				// Classify
						final int nbclasses = classesnames.size();
						// Data normalization
							switch (Preprocessing)
							{
								// Centre-reduce is refused for the test data, so CENTER_REDUCE
								// reaches this point only after the training step has already run.
								case CENTER_REDUCE: throw new IllegalStateException("To update");
								// The test set is scaled with the minima and maxima kept from the
								// training normalisation, so norm must have been trained first on
								// the same columns.
								case NORMALIZE:     if (ArrayTools.Contains(test.ColumnType(), FichierTabule.INTEGER)) { tmp = norm.Compute(test, norm.Minima(), norm.Maxima()); test.Kill(); test=null; test=tmp; } else norm.ComputeDouble(test, norm.Minima(), norm.Maxima());            break;
								case NONE:            break;
								// Unknown values pass silently here, but the training switch has
								// already rejected them.
								default:            break;
							}
						tmp                       = null;
						gc.Classify(test);
						{
																double[][] pred  = gc.Probabilities();
								/*	Positive (correct class) probability	*/	for (int p=0;p<pred.length;p++) {for (int c=0;c<pred[p].length;c++) results.setValue(p, c, pred[p][c]);results.setValue(p,nbclasses,colnames[AF.MaximumIndex(pred[p])]);}
							pred=null;
						}
						
						
						results.setColumn(results.Width()-1, test.getColumnString(test.Target()));
					
				// Write the result file
						results.Write(resdir.getAbsolutePath()+"/MEresult_"+setname.replace("_Training",".txt"), false);
						colnames=null; cols=null;
						results.Kill(); results=null;
						test.Kill();    test   =null;
						
						setname=null; classesfiles=null; classesnames=null; gc=null;
			}
			FichierTabule tmp                               = null;  featuressets=null;  resdir=null;  
		}


	/**
	 * Compute the evaluation of the models.
	 * 
	 * Each model will be trained using the image features and expected values provides by csv files into the features sets directory.
	 * The file must be named after the model name recipient (and so save into the directory).
	 * 
	 * The model is then evaluated using all the test image set (each file into the directory must contain the CDRM binary data from one image).
	 * A csv file is create each time with the expected value in the last column and the model outputs for each file in the other columns.
	 * 
	 * Each model is evaluated one against all (OvA).
	 * 
	 * Each file in the feature directory must contains the features computed for all training data.
	 * Each file must be a csv, must have no empty cell and must contain only one line of heading information. All the other cells must contain a numeric value.
	 * The last column must contain the expected values.
	 * 
	 * The test files that will be used to compute the evaluation must have the same name as the comparable file from the features directory (ether with &quot;_Training&quot; or not if the words aren't present).
	 * 
	 * Note about classes name: assuming that all the test files may not not contained all classes that are present in the training set and this set must be splited into (at least) one part for training and one for test. Classes must always be present for testing.
	 * 
	 * @param featuresdirectory The features to train the models.
	 * @param testdirectory The test sett features for the models evaluation.
	 * @param classifier The classifier model to evaluate.
	 * @param cpf Function that set the classifier parameters from the classifier data (e.g. {@link dataMining.classifiers.parameters.ClassifierParametersFunctionSVM ClassifierParametersFunctionSVM} will set weight to the positive vector if more there is more negative vectors than positive ones).
	 * @param toexclude List of columns to exclude from computation.
	 * @param resultdirectory The directory to put result files.
	 * @throws Exception Something went wrong (e.g. IO errors).
	 */
		public void EvaluateOneVsAll2(String featuresdirectory, String testdirectory, Object classifier, ClassifierParameterFunction cpf, List<String> toexclude, String resultdirectory) throws Exception
		{
			// Selection of the features files
	
													File[]               featuressets             = new File(featuresdirectory).listFiles(fffeatures);
	/* Results directory 'building' and check. */	File                 resdir                   = new File(resultdirectory);if (!resdir.exists()) resdir.mkdirs(); if (!resdir.isDirectory()) throw new IllegalArgumentException("The result file is not a directory.");
			for (File featuresset:featuressets)
			{
			
													String               setname                  = featuresset.getName();System.out.println("Processing: " + setname);

				// Training step
					// Building of the classifiers for each file
														FichierTabule                tmp;
													GenericClassifier    gc                       = null;
													List<String>         classesnames             = null;
													
							FichierTabule        file                     = new FichierTabule(featuresset.getAbsolutePath(), true); file.TargetNominal("Class");
							// Data normalization
								switch (Preprocessing)
								{
									case CENTER_REDUCE: if (ArrayTools.Contains(file.ColumnType(), FichierTabule.INTEGER)) { tmp = CenterReduce.Compute(file); file.Kill(); file=null; file=tmp; } else CenterReduce.ComputeDouble(file); break;
									case NORMALIZE:     if (ArrayTools.Contains(file.ColumnType(), FichierTabule.INTEGER)) { tmp = norm.Compute(file);        file.Kill(); file=null; file=tmp; } else norm.ComputeDouble(file);        break;
									case NONE:                                                                                                                                                                                   break;
									default:            throw new IllegalArgumentException("Unknown preprocessing.");
								}
							// Columns are excluded after preprocessing, so excluded columns are
							// still scaled, and the scaling statistics include them.
							for (Iterator<String> iterex = toexclude.iterator();iterex.hasNext();) file.setExcludedColumn(iterex.next(), true);
							file.TargetNominal("Class");
							classesnames      = ArrayTools.ListOfUniqueItems(file.getColumnString("Class"));
							gc                = new GenericClassifier(classifier,cpf,classesnames);
							gc.Train(file);
							file.Kill(); file=null; 
						
					

				// Building of the test file
													FichierTabule        test                     = new FichierTabule(testdirectory+"/"+setname.replace("_Training.txt","_Test.txt"), true);Iterator<String> iterex2 = toexclude.iterator();while (iterex2.hasNext()) test.setExcludedColumn(iterex2.next(), true);test.TargetNominal("Class");iterex2=null;

				// Results table building
						int col = 0;
						int[]cols = new int[classesnames.size()+2]; Arrays.fill(cols, FichierTabule.DOUBLE); cols[cols.length-2] = FichierTabule.STRING; cols[cols.length-1] = FichierTabule.STRING; // All numbers but the last two columns (nomial vector containing the class predicted)
													FichierTabule        results                  = new FichierTabule(test.Height(),cols, "results");
													      String[]             colnames                 = new String[cols.length];
													      Iterator<String>     iterclasses  = classesnames.iterator();	while (iterclasses.hasNext()) colnames[col++] = iterclasses.next(); iterclasses=null;
						colnames[colnames.length-2]="Prediction";
						colnames[colnames.length-1]="Class";
						results.setColumnsNames(colnames);
													
				// Classify
						final int nbclasses = classesnames.size();
						// Data normalization
							switch (Preprocessing)
							{
								case CENTER_REDUCE: throw new IllegalStateException("To update");
								case NORMALIZE:     if (ArrayTools.Contains(test.ColumnType(), FichierTabule.INTEGER)) { tmp = norm.Compute(test, norm.Minima(), norm.Maxima()); test.Kill(); test=null; test=tmp; } else norm.ComputeDouble(test, norm.Minima(), norm.Maxima());            break;
								case NONE:            break;
								default:            break;
							}
						tmp                       = null;
						gc.Classify(test);
						{
																double[][] pred  = gc.Probabilities();
								/*	Positive (correct class) probability	*/	for (int p=0;p<pred.length;p++) {for (int c=0;c<pred[p].length;c++) results.setValue(p, c, pred[p][c]);results.setValue(p,nbclasses,colnames[AF.MaximumIndex(pred[p])]);}
							pred=null;
						}
						
						
						results.setColumn(results.Width()-1, test.getColumnString(test.Target()));
					
				// Write the result file
						results.Write(resdir.getAbsolutePath()+"/MEresult_"+setname.replace("_Training.txt",".txt"), false);
						colnames=null; cols=null;
						results.Kill(); results=null;
						test.Kill();    test   =null;
						
						setname=null; classesnames=null; gc=null;
			}
			FichierTabule tmp                               = null;  featuressets=null;  resdir=null;  
		}


	/**
	 * Compute the evaluation of the models.
	 * 
	 * Each model will be trained using the image features and expected values provides by csv files into the features sets directory.
	 * 
	 * A csv file is create each time with the expected value in the last column and the model outputs for each file in the other columns.
	 * 
	 * Each model is evaluated one against all (OvA).
	 * 
	 * Each file in the feature directory must contains the features computed for all training data. Each image is in turn taken out as test data while the other ones, once balanced, are used for training.
	 * Each file must be a csv, must have no empty cell and must contain only one line of heading information. All the other cells must contain a numeric value.
	 * The last column must contain the expected values.
	 * 
	 * @param featuresdirectory The features to train the models.
	 * @param classifier The classifier model to evaluate.
	 * @param cpf Function that set the classifier parameters from the classifier data (e.g. {@link dataMining.classifiers.parameters.ClassifierParametersFunctionSVM ClassifierParametersFunctionSVM} will set weight to the positive vector if more there is more negative vectors than positive ones).
	 * @param toexclude List of columns to exclude from computation.
	 * @param dsb The data set balancer applied to each training set.
	 * @param resultdirectory The directory to put result files.
	 * @throws Exception Something went wrong (e.g. IO errors).
	 */
		public void Evaluate_LeaveOneOut_OneVsAll(String featuresdirectory, Object classifier, ClassifierParameterFunction cpf, List<String> toexclude, DataSetBalancer dsb, String resultdirectory) throws Exception
		{
			// Selection of the features files
	
													File[]               features                 = new File(featuresdirectory).listFiles(fffeatures);
/* Results directory 'building' and check	 */	File                 resdir                   = new File(resultdirectory);if (!resdir.exists()) resdir.mkdirs(); if (!resdir.isDirectory()) throw new IllegalArgumentException("The result file is not a directory.");
			boolean                             work=false;
			for (File feature:features)
			{

				// Building of the train file
						final String               setname                  = feature.getName();
						      GenericClassifier    gc                       = null;
													FichierTabule        tmp ;
													FichierTabule        file                     = new FichierTabule(feature.getAbsolutePath(), true); file.TargetNominal("Class");
						// Data normalization
							switch (Preprocessing)
							{
								case CENTER_REDUCE: if (ArrayTools.Contains(file.ColumnType(), FichierTabule.INTEGER)) { tmp = CenterReduce.Compute(file); file.Kill(); file=null; file=tmp; } else CenterReduce.ComputeDouble(file); break;
								case NORMALIZE:     if (ArrayTools.Contains(file.ColumnType(), FichierTabule.INTEGER)) { tmp = norm.Compute(file);        file.Kill(); file=null; file=tmp; } else norm.ComputeDouble(file);        break;
								case NONE:                                                                                                                                                                                   break;
								default:            throw new IllegalArgumentException("Unknown preprocessing.");
							}

						// FindImages needs an "Images" column, and its prefixes choose the rows
						// that are held out on each pass.
						final List<String>                images             = FindImages(file.getColumnString("Images"));
													final List<String>         classes            = ArrayTools.ListOfUniqueItems(file.getColumnString("Class"));
				// Results table building
						int col = 0;
						int[]cols = new int[classes.size()+2]; Arrays.fill(cols, FichierTabule.DOUBLE); cols[cols.length-2] = FichierTabule.STRING; cols[cols.length-1] = FichierTabule.STRING;	// All numbers but the last two columns (nomial vector containing the class predicted)
													      String[]             colnames                 = new String[cols.length];
													      Iterator<String>     iterclasses              = classes.iterator();	while (iterclasses.hasNext()) colnames[col++] = iterclasses.next(); iterclasses=null;
						FichierTabule        results                  = new FichierTabule(file.Height(), cols, "results");
						colnames[colnames.length-2]="Prediction";
						colnames[colnames.length-1]="Class";
						results.setColumnsNames(colnames);
						// The expected classes are written once from the full file, because every
						// row is predicted exactly once across the passes.
						results.setColumn("Class", file.getColumnString("Class"));
						// Exclude columns that are not to be used
							Iterator<String> iterex = toexclude.iterator();while (iterex.hasNext()) file.setExcludedColumn(iterex.next(), true);iterex=null;
						
						// A single classifier instance is retrained for each image, so its state
						// carries nothing from one pass to the next other than what Train resets.
						gc = new GenericClassifier(classifier,cpf,classes);
				// Classify
													int                        pos;
								for (Iterator<String> iter = images.iterator();iter.hasNext();)
								{
													final String               imname                   = iter.next();
													      FichierTabule        test                     = null;
								/* For each image in the set, we take it out of the training set and the other in (after balancing) and classify the image.	 */
									file.SelectWhere("Images",FichierTabule.Contains,imname);
									// The result rows are written from this position onward, so
									// the rows of one image must be contiguous in the file; a pos
									// below zero means no row matched the prefix.
									if ((pos=file.FirstSelected())<0) throw new Error("pos < 0");
														  // The selected rows are copied into their own test
														  // table before they are excluded from the training
														  // file; in the reverse order the test rows would
														  // already be gone from the selection.
														  test                     = FichierTabuleTools.SaveSelectedRows(file);	  test.TargetNominal("Class");test.setExcludedColumn("Images", true); 
									file.ExcludeSelectedRows();
													FichierTabule        train;
												// The balancer works on the file with the current
												// image excluded, so the test rows never reach the
												// training data.
												train                    = dsb.Balance(file, classes,true);     train.TargetNominal("Class");train.setExcludedColumn("Images", true);
													
												gc.Train(train);
												gc.Classify(test);
										double[][] pred = gc.Probabilities();
									for (int p=0;p<pred.length;p++)
									{
										// The class probabilities fill the first columns and the
										// argmax class name goes in the column just after them,
										// which is the "Prediction" column because each prediction
										// row has classes.size() entries.
										for (int c=0;c<pred[p].length;c++) results.setValue(pos,c,pred[p][c]);results.setValue(pos,pred[p].length,colnames[AF.MaximumIndex(pred[p])]);
										pos++;
									}
								pred=null;
								train=null; test=null;
							}
							
						// This path is built from the argument string, not from resdir.
						results.Write(resultdirectory+"/MEresult_"+setname,false);
						colnames=null;
						results.Kill();
						file.Kill();
						results=null; file=null;
			}
			FichierTabule tmp=null;
			features=null;  resdir=null; 
		}



			/**
			 * Find the different Images name into the array of Images columns.
			 * 
			 * @param names The name of each vector.
			 * @return The list of different Images (without filter suffix but with a trailing '_').
			 */
	private     List<String> FindImages(String[] names)
			{
				String[]           ims  = new String[names.length];
												   
				// Keeps each name up to and including its first '_', so "img3_left" and
				// "img3_right" both give "img3_". A name with no '_' gives indexOf -1, so the
				// prefix is empty and every such row falls into the same image.
				for  (int i=0; i<names.length;i++) ims[i]=names[i].substring(0,names[i].indexOf('_')+1);
												   
												   final List<String>       result =ArrayTools.ListOfUniqueItems(ims);

				ims                         = null;
				return result;
			}


	/**
	 * Compute the evaluation of a results vectors.
	 * 
	 * @param directory Directory containing the computed results.
	 * @param fnf Files filter.
	 * @param resultfile The csv file with the results (will contain two matrices: one global and one for the best values (i.e. the value that is the most present in all minimum one case in one of the file passed randomly as result from the tested algorithms)).
	 * @throws Exception Something went wrong (e.g. IO errors).
	 */
		public void Results(String directory, FilenameFilter fnf, String resultfile) throws Exception
		{
					   int carray, sum, colclass,colpred;
					double[][]                          globalmatrix=null,maxmatrix=null;
					   int[][]                          currentmatrix=null;
					// The stream is flushed but never closed here.
					DataOutputStream                    dos          = new DataOutputStream(new FileOutputStream(resultfile));
					List<String>                        classes      = null;
			File[]                       files        = new File(directory).listFiles(fnf);
			for (int                     f     = 0;f<files.length;f++)
			{
				final FichierTabule        file                     = new FichierTabule(files[f].getAbsolutePath(), true);
						     colclass = file.Width()-1;
						     colpred  = colclass-1;
				if (f==0)
				{
						   // The class order is fixed by the first file listed, and every later
						   // file is counted against this same order.
						   classes       = ArrayTools.ListOfUniqueItems(file.getColumnString(colclass));
						     globalmatrix  = new double[classes.size()][classes.size()];
						     maxmatrix     = new double[classes.size()][classes.size()];
						     currentmatrix = new   int[classes.size()][classes.size()];

						   Iterator<String> iter = classes.iterator();while (iter.hasNext()) dos.write(("\""+iter.next()+"\" ").getBytes("ISO-8859-1"));
						dos.write("\n".getBytes("ISO-8859-1"));
						   iter          = null;
				}
				else ArrayOperations.Fill(currentmatrix,0);
				// Rows are indexed by the expected class and columns by the predicted class. The
				// class list comes only from the first file, so a label missing from it gives
				// position -1 and an index exception.
				for (int y = 0;y < file.Height(); y++)	currentmatrix[ListTools.PositionInList(classes,file.getValueString(y,colclass))][ListTools.PositionInList(classes,file.getValueString(y,colpred))]++;

				
				dos.write((files[f].getAbsolutePath()+"\n").getBytes("ISO-8859-1")); for (int i = 0; i<currentmatrix.length; i++)
				{
						 sum          = (int)AF.Integral(currentmatrix[i]);
					for (carray = 0; carray<classes.size(); carray++)
					{
										// A class with no rows makes sum 0, so every value in its
										// row becomes NaN, and the NaN carries into globalmatrix.
										double val = (double)currentmatrix[i][carray]/sum;                         dos.write((val+" "   ).getBytes("ISO-8859-1"));
							     // Best keeps the highest rate seen for each cell across all
							     // files, not a count of how often it was reached.
							     globalmatrix[i][carray]+=val;      if (maxmatrix[i][carray]<val) maxmatrix[i][carray]=val;
					}
					dos.write("\n".getBytes("ISO-8859-1"));
				}
				
				dos.write("\n".getBytes("ISO-8859-1"));
			}
					// The mean is taken over all files, so the global matrix averages the per-file
					// row-normalised rates. For example, 0.8 and 0.6 over two files give 0.7.
					ArrayArithmetic.Divide(globalmatrix,files.length, globalmatrix);

					dos.write("\n\nGlobal\n".getBytes("ISO-8859-1"));  for (int i = 0; i<currentmatrix.length; i++)
																		 {
																			for (carray = 0; carray<classes.size(); carray++) dos.write((globalmatrix[i][carray]+" ").getBytes("ISO-8859-1"));
																			dos.write("\n".getBytes("ISO-8859-1"));
																		 }
		
					dos.write("\n\nBest\n".getBytes("ISO-8859-1"));  for (double[] matrix: maxmatrix)
										 {
											for (carray = 0; carray<classes.size(); carray++) dos.write((matrix[carray]+" ").getBytes("ISO-8859-1"));
											dos.write("\n".getBytes("ISO-8859-1"));
										 }
					dos.flush();
					dos          = null;
					currentmatrix= null;
					// Clearing the list also empties it for any caller holding the same reference;
					// the lists built here are local only.
					classes.clear();
					classes      = null;
					files        = null;
		}

	/**
	 * Compute the evaluation of a results vectors using a one result for each image evaluation process.
	 * 
	 * @param directory Directory containing the computed results.
	 * @param fnf Files filter.
	 * @param impos List of image position into the files (can be compute by {@link #ImagesPositions(FichierTabule, int)}).
	 * @param resultfile The csv file with the results (will contain two matrices: one global and one for the best values (i.e. the value that is the most present in all minimum one case in one of the file passed randomly as result from the tested algorithms)).
	 * @throws Exception Something went wrong (e.g. IO errors).
	 */
		public void ResultsImageLevel(String directory, FilenameFilter fnf, List<Integer> impos, String resultfile) throws Exception
		{
					   int carray, sum, colclass,colpred, posstart,posend; Iterator<Integer> iterpos;
					double[][]                          globalmatrix=null,maxmatrix=null;
					   int[][]                          currentmatrix=null;
					   int[]                            votes        =null;
					DataOutputStream                    dos          = new DataOutputStream(new FileOutputStream(resultfile));
					List<String>                        classes      = null;
			File[]                       files        = new File(directory).listFiles(fnf);
			for (int                     f     = 0;f<files.length;f++)
			{
				final FichierTabule        file                     = new FichierTabule(files[f].getAbsolutePath(), true);
						     colclass = file.Width()-1;
						     colpred  = colclass-1;
				if (f==0)
				{
						   classes       = ArrayTools.ListOfUniqueItems(file.getColumnString(colclass));
						     globalmatrix  = new double[classes.size()][classes.size()];
						     maxmatrix     = new double[classes.size()][classes.size()];
						     currentmatrix = new   int[classes.size()][classes.size()];
						     votes         = new   int[classes.size()];

						   Iterator<String> iter = classes.iterator();while (iter.hasNext()) dos.write(("\""+iter.next()+"\" ").getBytes("ISO-8859-1"));
						dos.write("\n".getBytes("ISO-8859-1"));
						   iter          = null;
				}
				else ArrayOperations.Fill(currentmatrix,0);
						  iterpos                  = impos.iterator();
						  // The first call needs at least one element; with a single element the
						  // loop body never runs and the matrix stays empty.
						  posstart                 = iterpos.next();
						while (iterpos.hasNext())
						{
											    posend           = iterpos.next();
							Arrays.fill(votes,0);
							// Votes are counted over the half-open range [posstart, posend), so
							// the last image's end must be the file height, which ImagesPositions
							// always appends.
							for (int y = posstart; y<posend; y++) votes[ListTools.PositionInList(classes,file.getValueString(y,colpred))]++;
							// The majority vote goes in the row index and the true class of the
							// image's first row goes in the column index. This is the transpose of
							// Results, where the expected class is the row.
							currentmatrix[AF.MaximumIndex(votes)][ListTools.PositionInList(classes,file.getValueString(posstart,colclass))]++;
						   posstart     = posend;
						}
						  iterpos                  = null;
				
				
				dos.write((files[f].getAbsolutePath()+"\n").getBytes("ISO-8859-1"));
				for (int[] ia : currentmatrix) { for (carray = 0; carray<classes.size(); carray++) dos.write((ia[carray]+" ").getBytes("ISO-8859-1")); dos.write("\n".getBytes("ISO-8859-1")); }
				dos.write("-----\n".getBytes("ISO-8859-1"));
				for (int i = 0; i<currentmatrix.length; i++)
				{
						 sum          = (int)AF.Integral(currentmatrix[i]);
					for (carray = 0; carray<classes.size(); carray++)
					{
										// A class row with no votes gives sum 0, so the division
										// produces NaN, and that NaN carries into the global and
										// best matrices.
										double val = (double)currentmatrix[i][carray]/sum;                         dos.write((val+" "   ).getBytes("ISO-8859-1"));
							     globalmatrix[i][carray]+=val;    if (maxmatrix[i][carray]<val) maxmatrix[i][carray]=val;
					}
					dos.write("\n".getBytes("ISO-8859-1"));
				}
				
				dos.write("\n".getBytes("ISO-8859-1"));
			}
					ArrayArithmetic.Divide(globalmatrix,files.length, globalmatrix);

					  dos.write("\n\nGlobal\n".getBytes("ISO-8859-1")); for (int i = 0; i<currentmatrix.length; i++)
																		 {
																			for (carray = 0; carray<classes.size(); carray++) dos.write((globalmatrix[i][carray]+" ").getBytes("ISO-8859-1"));
																			dos.write("\n".getBytes("ISO-8859-1"));
																		 }
		
					  dos.write("\n\nBest\n".getBytes("ISO-8859-1")); for (double[] matrix: maxmatrix)
										 {
											for (carray = 0; carray<classes.size(); carray++) dos.write((matrix[carray]+" ").getBytes("ISO-8859-1"));
											dos.write("\n".getBytes("ISO-8859-1"));
										 }
					dos.flush();
					  dos          = null;
					currentmatrix  = null;
					classes.clear(); classes=null;
					votes          = null;
					files          = null;
		}
	
		
			/**
			 * Compute image position in the data File in function of a the Images column.
			 * The list will always contain the first position (0) and the past-the-end position (i.e. any position larger or equal to that one is outside the File).
			 * The returned value is sure to never be an empty list unless something went wrong when creating it.
			 * @param file The features of all the images.
			 * @param column Images column number.
			 * @return A list containing the positions of each image change.
			 */
	public List<Integer> ImagesPositions(FichierTabule file, int column)
	{
					   int pos=0;
					List<Integer> list =new LinkedList<>();
						   String       s;
						
						// The first image always starts at row 0.
						list.add(0);
						     // Reads row 0, so a file with no rows fails here and no list is
						     // returned.
						     s            = file.getValueString(pos++, column);
						while (pos<file.Height())
						{
							// Only a change between neighbouring rows starts a new image, so rows
							// of the same image that are not next to each other produce separate
							// entries. The comparison ignores case.
							if (file.getValueString(pos, column).equalsIgnoreCase(s)) pos++;
							else {list.add(pos); s = file.getValueString(pos++, column);}
						}
						// The past-the-end marker lets callers treat each pair of neighbouring
						// entries as a half-open range.
						list.add(file.Height());
						
		return list;
	}

}
