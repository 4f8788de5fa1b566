package dataMining.classifiers.neuralnet.optimization;

import dataMining.classifiers.neuralnet.NeuralNetwork;

/**
 * Contract for training algorithms; a trainer is linked to one network, then driven epoch by epoch
 * until isTraining turns false.
 */
public interface NeuralNetworkTrainer {
	// --------------------------------- Association ---------------------------------
	//============================================= LinkNeuralNetwork =============================================
	public void LinkNeuralNetwork(NeuralNetwork nn);
	
	// ==================================== Verification ====================================
	//============================================= Check =============================================
	/**
	 * Checks if the current optimizer algorithm will work fine with this neural network
	 * @param neurons The neural network
	 * @return true or an exception.
	 */
	public boolean	Check(NeuralNetwork neurons) throws IllegalArgumentException;
	
	// --------------------------------- Optimization ---------------------------------	
	/**
	 * Optimizes the neural network's weights with a supervised learning method.
	 * @param features The samples of interest, the array may be larger than the actual nexamples*dimension of the samples
	 * @param nexamples The number of samples of interest
	 * @param dimension The sample's dimension
	 * @param batchsize The batch size
	 * @param labels The samples' label
	 * @param maxerror The maximum classification error to stop training
	 * @throws Exception
	 */
	public void OptimizeWeights(float[] features, int nexamples, int dimension, int batchsize, float[] labels, float maxerror) throws Exception;
	
	// --------------------------------- Weights ---------------------------------	
	/** Randomly initializes the weights in the networks neurons. */
	public void InitializeWeights();
	
	// --------------------------------- Iterations ---------------------------------	
	public void StartTraining();
	
	// --------------------------------- Iterations ---------------------------------	
	public void EpochOver(boolean verbose);
	
	// --------------------------------- Hyperparameters and the like ---------------------------------	
	public void			MaximumEpoch(int max);
	/**
	 * Training stops once Epoch reaches this value.
	 */
	public int			MaximumEpoch();
	public int 			Epoch();
	
	public void 		 LearningRate(float learningrate);
	public float  		 LearningRate();
	/**
	 * Returned array is owned by the trainer; one entry per momentum term.
	 */
	public float[]  	 Momentums();
	public void			 ConvergenceLimit(float limit);
	public float		 ConvergenceLimit();
	/**
	 * Factor applied to the learning rates when the error grows between epochs, so values below 1
	 * shrink the step.
	 */
	public void			 Safety(float safety);
	public float		 Safety();
	
	// --------------------------------- Iterations monitoring ---------------------------------	
	public float 	OutputConvergence();
	/**
	 * These monitoring values reflect the last finished epoch.
	 */
	public float 	OutputError();
	public float 	WeightsError();
	public float 	WeightsConvergence();
	
	// --------------------------------- Verification ---------------------------------	
	/** If the training is running. If the auto-optimization of weights was started, the function returns true. */
	public boolean isTraining();
	
}
