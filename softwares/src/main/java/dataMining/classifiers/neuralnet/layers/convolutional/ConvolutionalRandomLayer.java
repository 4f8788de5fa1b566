package dataMining.classifiers.neuralnet.layers.convolutional;

import arrays.ArrayOperations;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.Neuron;

import java.util.Arrays;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

/**
 * Convolutional features maps layer with random connexions between previous output features maps and current output features maps.
 * @see ConvolutionalLayer
 */
public class ConvolutionalRandomLayer extends ConvolutionalLayer {
	/**
	 * Maximal number of iterations when constructing a connexion matrix.
	 * The matrix building might fail when MinNumberFeaturesMap/MaxNumberFeaturesMap is not big enough according to the number of previous output features maps.
	 */
	private final int MaxIterations = 1000;

	/**
	 * @param nbCharacteristics number of output features maps.
	 * @param MinNumberFeaturesMap minimum number of previous output features maps connected with an output features map.
	 * @param MaxNumberFeaturesMap maximum number of previous output features maps connected with an output features map.
	 * @param DelayX horizontal receptive field delay.
	 * @param DelayY vertical receptive field delay.
	 * @param StepX horizontal receptive field step.
	 * @param StepY vertical receptive field step.
	 * @param Combination type of combination function (Euclidean Distance / Dot Product / Dot Product + Offset).
	 * @param Activation type of activation function per output feature map.
	 * @param sampleneuron neuron sample.
	 */
	public ConvolutionalRandomLayer(int nbCharacteristics, int MinNumberFeaturesMap, int MaxNumberFeaturesMap, int DelayX, int DelayY, int StepX, int StepY, Function Combination, Function1D Activation, Neuron sampleneuron) {
		// The connexion matrix is null here; it can only be drawn once the previous layer's number
		// of features maps is known, in PreviousLayer.
		super(null, DelayX, DelayY, StepX, StepY, Combination, Activation, sampleneuron);
		if (nbCharacteristics < 1) throw new IllegalArgumentException("nbCharacteristics < 1.");
		if (MinNumberFeaturesMap < 1) throw new IllegalArgumentException("MinNumberFeaturesMap < 1.");
		if (MaxNumberFeaturesMap < MinNumberFeaturesMap) throw new IllegalArgumentException("MaxNumberFeaturesMap < MinNumberFeaturesMap.");
		this.nbfeaturesmaps = nbCharacteristics;
		this.MinNumberFeaturesMap = MinNumberFeaturesMap;
		this.MaxNumberFeaturesMap = MaxNumberFeaturesMap;
		// Marks random connexions for the parent; the matrix itself is built later in
		// PreviousLayer.
		this.ConnexionsMode = -3;
	}


	@Override
	public void PreviousLayer(BasicLayer layer) {
		this.previouslayer = layer;

		int prevnbchar = this.previouslayer.nbFeaturesMaps();
		// One row per output features map, one column per previous features map; a cell holds 1
		// when connected, else 0.
		this.FeaturesMapConnexions = new byte[this.nbfeaturesmaps][prevnbchar];
		this.nbfm = new int[this.nbfeaturesmaps];

		// range counts the allowed sizes inclusively, e.g. Min 2 and Max 4 give range 3 and sizes
		// 2, 3 or 4.
		int i, j, r, range = MaxNumberFeaturesMap - MinNumberFeaturesMap + 1, safety = 0;
		byte tmp;
		boolean done;
		int[] hist = new int[prevnbchar];

		// Draw random connexions until every previous features map is used at least once.
		do {
			// Each output map draws a size uniformly in [Min, Max]. A Max above the previous map
			// count would make the fill below run past the row.
			for (i = 0; i < nbfm.length; i++) nbfm[i] = (int)(Math.random() * range) + MinNumberFeaturesMap;
			// Sorting makes the number of connexions grow with the output map index.
			Arrays.sort(nbfm);

			ArrayOperations.Fill(this.FeaturesMapConnexions, 0);
			for (i = 0; i < this.FeaturesMapConnexions.length; i++) {
				// The row starts with nbfm[i] ones at the front, then the swaps scatter them, so
				// the row keeps exactly nbfm[i] ones.
				Arrays.fill(this.FeaturesMapConnexions[i], 0, this.nbfm[i], (byte)1);
				for (j = 0; j < this.nbfm[i]; j++) {
					r = (int) (Math.random() * prevnbchar);
					tmp = this.FeaturesMapConnexions[i][j];
					this.FeaturesMapConnexions[i][j] = this.FeaturesMapConnexions[i][r];
					this.FeaturesMapConnexions[i][r] = tmp;
				}
			}

			// hist[j] counts how many output maps read previous map j; a zero means that map would
			// be ignored, so the draw is repeated.
			Arrays.fill(hist, 0);
			for (i = 0; i < this.FeaturesMapConnexions.length; i++)
				for (j = 0; j < prevnbchar; j++)
					hist[j] += this.FeaturesMapConnexions[i][j];

			done = true;
			for (i = 0; i < hist.length; i++) {
				if (hist[i] == 0) done = false;
			}

			// safety is compared before its increment, so about MaxIterations + 2 draws run before
			// giving up; few output maps or small sizes can make full coverage unlikely.
			if (MaxIterations < safety++)
				throw new IllegalArgumentException("Random connexions safety exception. Cannot build the random connexions. "
						+ "Probably not features map enough, according to MinNumberFeaturesMap/MaxNumberFeaturesMap.");
		} while (!done);

		hist = null;
		// Only built after the matrix is complete, since the neurons' connexions depend on it.
		this.BuildLayer();
	}


	@Override
	public BasicLayer Instance() {
		// A new random matrix is drawn when the copy is attached; the connexions are not copied.
		return new ConvolutionalRandomLayer(this.nbfeaturesmaps, this.MinNumberFeaturesMap, this.MaxNumberFeaturesMap,
				this.DelayX, this.DelayY, this.StepX, this.StepY, this.combination, this.activation, (Neuron)this.NeuronSample());
	}
}
