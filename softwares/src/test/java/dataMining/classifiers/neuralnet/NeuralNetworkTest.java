/*
 * Builds a small sigmoid network and trains it by backpropagation on two separable classes. It
 * checks the sigmoid's limits and its derivative. It also checks two rules: the first layer must
 * be an input layer, and a weight optimiser must be linked before Train.
 */
package dataMining.classifiers.neuralnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataMining.classifiers.neuralnet.functions.CrossEntropy;
import dataMining.classifiers.neuralnet.layers.InputLayer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.FullyConnectedLayer;
import dataMining.classifiers.neuralnet.layers.fullyconnected.OutputLayer;
import dataMining.classifiers.neuralnet.neurons.NeuronBP;
import dataMining.classifiers.neuralnet.optimization.backpropagation.BackPropagation;
import dataMining.classifiers.neuralnet.optimization.backpropagation.momentums.SimpleMomentum;

import mathematics.functions.Sigmoid;
import mathematics.functions.Sum;

import org.junit.jupiter.api.Test;

class NeuralNetworkTest
{
	private static NeuralNetwork Perceptron()
	{
		// The same Sum instance serves both layers and their neuron prototypes.
		Sum combination = new Sum(1, new float[1]);
		NeuralNetwork nn = new NeuralNetwork();
		// The sizes 1, 2, 1 match those passed to Train and Compute below.
		nn.AddLayer(new InputLayer(1, 2, 1));
		nn.AddLayer(new FullyConnectedLayer(1, 3, 1, combination, new Sigmoid(1), true, new NeuronBP(combination, new Sigmoid(1))));
		nn.AddLayer(new OutputLayer(1, 1, 1, combination, new Sigmoid(1), true, new NeuronBP(combination, new Sigmoid(1))));
		return nn;
	}

	@Test
	void perceptronLearnsTwoSeparateClasses() throws Exception
	{
		NeuralNetwork nn = Perceptron();
		// Cross-entropy loss with a momentum of 0.5; without this call, Train fails (see the last
		// assertion of the third test).
		nn.LinkWeightOptimization(new BackPropagation(new CrossEntropy(), new SimpleMomentum(0.5f), 0.5f, 0.75f, 1e-6f, 2000, BackPropagation.OUTPUTS_CONVERGENCE));
		float[][] inputs = new float[20][], outputs = new float[20][];
		float[] weights = new float[20];
		for (int i = 0; i < 20; i++)
		{
			// For i = 3, c = 1 and noise = (21 % 10) / 50 = 0.02, so the input is (0.82, 0.18)
			// with target 1. Noise stays at most 0.18, so the first input is below 0.4 for class 0
			// and above 0.8 for class 1.
			float c = i % 2, noise = (i * 7 % 10) / 50f;
			inputs[i] = new float[] { 0.2f + 0.6f * c + noise, 0.8f - 0.6f * c - noise };
			outputs[i] = new float[] { c };
			// Every sample has the same weight.
			weights[i] = 1;
		}
		nn.Train(inputs, 1, 2, 1, outputs, weights, false);
		nn.Compute(new float[] { 0.2f, 0.8f }, 1, 2, 1);
		// The class-0 centre (0.2, 0.8) must come out near 0, and the class-1 centre near 1.
		assertTrue(nn.Prediction(0) < 0.2f);
		nn.Compute(new float[] { 0.8f, 0.2f }, 1, 2, 1);
		assertTrue(nn.Prediction(0) > 0.8f);
	}

	@Test
	void sigmoidSaturatesAtZeroAndOne()
	{
		Sigmoid sigmoid = new Sigmoid(1);
		// At -50 the sigmoid is about 2e-22, below both thresholds.
		assertTrue(sigmoid.Compute(-50d) < 1e-20 && sigmoid.Compute(-50f) < 1e-20f);
		// Large inputs must give exactly 1, in double and in float.
		assertEquals(1, sigmoid.Compute(800d));
		assertEquals(1f, sigmoid.Compute(200f));
	}

	@Test
	void networksMustStartWithAnInputLayerAndBeTrainedWithATrainer()
	{
		// A network whose first layer is an output layer is rejected.
		assertThrows(IllegalArgumentException.class, () -> new NeuralNetwork().AddLayer(new OutputLayer(1, 1, 1, new Sum(1, new float[1]), new Sigmoid(1), true, new NeuronBP(new Sum(1, new float[1]), new Sigmoid(1)))));
		assertThrows(Exception.class, () -> Perceptron().Train(new float[1][2], 1, 2, 1, new float[1][1], new float[] { 1 }, false));
	}

	@Test
	void sigmoidDerivativeVanishesFarFromZero()
	{
		// Far from zero, the derivative must come out as exactly 0.
		assertEquals(0, new Sigmoid(1).Derivative().Compute(-1000d));
	}
}
