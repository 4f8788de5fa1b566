/*
 * Builds an empty Weka data set of eight numeric attributes plus a two-valued class. It checks the
 * tree count, the features per node and the bag size that RandomForestParameters.Compute sets on a
 * RandomForest.
 */
package dataMining.classifiers.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import weka.classifiers.trees.RandomForest;
import weka.core.Attribute;
import weka.core.Instances;

class RandomForestParametersTest
{
	@Test
	void treeCountAndSizeFollowTheNumberOfAttributes() throws Exception
	{
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for (int a = 0; a < 8; a++)
			attributes.add(new Attribute("f" + a));
		ArrayList<String> classes = new ArrayList<String>();
		classes.add("A");
		classes.add("B");
		attributes.add(new Attribute("Class", classes));
		Instances instances = new Instances("data", attributes, 0);
		// The class is the ninth attribute, which leaves 8 predictors.
		instances.setClassIndex(8);
		RandomForest forest = new RandomForest();
		new RandomForestParameters().Compute(forest, instances);
		// 5 trees per attribute; rounded square root of the attributes drawn at each node.
		assertEquals(40, forest.getNumIterations());
		assertEquals(3, forest.getNumFeatures());
		assertEquals(100, forest.getBagSizePercent());
	}
}
