/*
 * Console and file helpers around Weka Instances: printing a data set row by row or as ARFF text,
 * writing it to an ARFF file, reading one from a path, and building an empty set that shares the
 * attribute definitions.
 */
package dataMining;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ArffSaver;

public class InstancesTools
{
	/**
	 * Prints a header with the relation name, the counts and the column names, then prints one
	 * line per instance through Display(Instance); the trailing {Weight} column holds each row's
	 * weight.
	 */
	public static void Display(Instances instances)
	{
		System.out.println("relationName = " + instances.relationName());
		System.out.println("numInstances = " + instances.numInstances());
		System.out.println("numAttributes = " + instances.numAttributes());
		System.out.print("Columns names: ");
		for(int i=0;i<instances.numAttributes();i++)
			System.out.print(instances.attribute(i).name()+" ");
		System.out.println("{Weight}");
		for(int i=0;i<instances.numInstances();i++) Display(instances.instance(i));
	}

	public static void Display(Instance instance)
	{
		// Each value is printed according to its attribute type, and missing values print as "?".
		// Any other attribute type prints "soucis " followed by a line break.
		for (int j=0;j<instance.numAttributes();j++){
			if (instance.attribute(j).isNominal()){
				// nominal
				if(instance.isMissing(j)){System.out.print("? ");}
				else{System.out.print(instance.stringValue(j) + " ");}
			} else if(instance.attribute(j).isNumeric()){
				// numeric
				if (instance.isMissing(j)){System.out.print("? ");}
				else{System.out.print(instance.value(j) + " ");}
			} else if(instance.attribute(j).isString()){
				// String
				if (instance.isMissing(j)){System.out.print("? ");}
				else{System.out.print(instance.toString(j) + " ");}
			} else{System.out.println("soucis ");}
		}
		System.out.println("{" + instance.weight() + "}");
	}

	public static void DisplayLikeARFF(Instances instances){System.out.println(instances);}
	/**
	 * System.out is pointed at the file so that printing the Instances, whose text form is ARFF,
	 * lands in the file; the old stream is then put back. Exceptions are printed and not rethrown.
	 */
	public static void WriteInARFF(Instances instances, String Name)
	{
		try{
			PrintStream old = System.out;
			FileOutputStream fos = new FileOutputStream(Name,false);
			System.setOut(new PrintStream(fos,true));
			System.out.println(instances);
			fos.close();
			System.setOut(old);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * The new set has the same attributes and no rows. The class index is copied only when it is
	 * set, because Weka reports an unset class index as -1.
	 */
	public static Instances CreateEmpty(Instances instances, String Name)
	{
		ArrayList<Attribute> attributes = new ArrayList<Attribute>(instances.numAttributes());
		for(int i=0;i<instances.numAttributes();i++) attributes.add(instances.attribute(i));
		Instances inst = new Instances(Name,attributes,0);
		if(0 <= instances.classIndex()) inst.setClassIndex(instances.classIndex());
		return inst;
	}

	public static Instances Read(String path) throws FileNotFoundException, IOException
	{
		System.out.print("Loading '" + path + "'... ");
		// The Instances(Reader) constructor parses the stream as ARFF.
		Instances instances = new Instances(new InputStreamReader(new FileInputStream(path)));
		System.out.println("(" + instances.numInstances() + " instances, " + instances.numAttributes() + " attributes) successfully.");
		return instances;
	}

	/**
	 * The file is written to <relationName>.arff, resolved against the working directory.
	 */
	public static void WriteArffFile(Instances inst)
	{
		ArffSaver saver = new ArffSaver();
		saver.setInstances(inst);
		try {
			System.out.print("Writing file: "+inst.relationName()+" ...");
			saver.setFile(new File(inst.relationName()+".arff"));
			saver.writeBatch();
			System.out.println(" succesfully.");
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException becomes an Error, so a failed write stops the caller instead of being
			// returned.
			throw new Error("IOException while writing Arff file.");
		}
	}
}
