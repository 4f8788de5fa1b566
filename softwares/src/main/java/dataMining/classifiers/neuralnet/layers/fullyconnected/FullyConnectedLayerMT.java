/*
 * Spreads the computation of a fully connected layer's neurons over a fixed pool of daemon worker
 * threads. When the previous layer is set, the neurons and the shared input buffer are built
 * first, then each worker gets a buffer and an activation. On each Compute, the layer copies the
 * previous outputs into its buffer, gives every worker a contiguous range of neurons and wakes it
 * through that worker's own lock. The layer then blocks on itself until every worker has called
 * addFreeThread again. nbFreeThreads is the handshake counter shared by the layer and its workers.
 */
package dataMining.classifiers.neuralnet.layers.fullyconnected;

import dataMining.classifiers.neuralnet.layers.BasicLayer;
import dataMining.classifiers.neuralnet.neurons.BasicNeuron;
import dataMining.classifiers.neuralnet.neurons.Neuron;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

/**
 * Fully Connected Layer Multi-Threaded.
 * This is the multi-threaded version of FullyConnectedLayer. The number of threads fixed to the constructor.
 * @see FullyConnectedLayer
 */
public class FullyConnectedLayerMT extends FullyConnectedLayer {

	private FullyConnectedLayerThread[] threads = null;

	/**
	 * Counts workers parked on their lock. It is changed under the layer's monitor and compared
	 * against the thread count to tell when a pass is finished.
	 */
	private int nbFreeThreads = 0;
	/**
	 * Neurons per worker, set by BuildLayerMT; the last worker also takes the remainder.
	 */
	private int step = 1;

    /**
     * @param nbfeaturesmaps number of output features maps.
     * @param width width of each output features map.
     * @param height height of each output features map.
     * @param Combination type of combination function (Euclidean Distance / Dot Product / Dot Product + Offset).
     * @param Activation type of activation function.
     * @param addVirtualBias adds a neuron with a constant output 1.0 which is fully connected.
     * @param sampleneuron neuron sample.
     * @param nbCPU number of threads.
     */
	public FullyConnectedLayerMT(int nbfeaturesmaps, int width, int height, Function Combination, Function1D Activation,
			boolean addVirtualBias, Neuron sampleneuron, int nbCPU) {
		super(nbfeaturesmaps, width, height, Combination, Activation, addVirtualBias, sampleneuron);

		this.threads = new FullyConnectedLayerThread[nbCPU];
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i] = new FullyConnectedLayerThread();
			this.threads[i].setDaemon(true);
			this.threads[i].start();
		}

		// Blocks until every worker has reached its first wait, so that the first notify from
		// Compute finds each worker listening.
		synchronized (this) {
			while (this.nbFreeThreads != nbCPU) {
				try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}


	protected void BuildLayerMT() {
		int i = 0;

		// With 10 neurons and 3 threads, step is 3, giving the ranges [0,3), [3,6) and [6,10).
		this.step = this.neurons.length / this.threads.length;

		BasicNeuron[] prevneurons = this.previouslayer.Neurons();
		// Every worker but the last gets its own activation copy and its own input buffer, because
		// the workers run at the same time; the last worker reuses the layer's buffer and
		// activation.
		for (i = 0; i < this.threads.length - 1; i++) {
			this.threads[i].Activation = (Function1D)this.activation.Clone();
			this.threads[i].buffer = new float[prevneurons.length + (this.addVirtualBias ? 1 : 0)];
		}
		this.threads[i].buffer = this.buffer;
		this.threads[i].Activation = this.activation;
		prevneurons = null;
	}


	@Override
	public void Compute() {
		this.nbFreeThreads = 0;
		BasicNeuron[] synapses = ((Neuron)this.neurons[0]).Synapses();
		int i;
		for (i = 0; i < synapses.length; i++) this.buffer[i] = synapses[i].Output;
		synapses = null;

		for(i = 0; i < this.threads.length - 1; i++) {
			// Copies the layer buffer into the worker's private buffer before waking the worker.
			this.threads[i].setConditions(i * this.step, (i+1) * this.step, this.buffer);
			synchronized (this.threads[i].lock) {
				this.threads[i].lock.notify();
			}
		}

		// The last worker reads this.buffer directly and takes all remaining neurons.
		this.threads[i].setConditions(i * this.step, this.neurons.length);
		synchronized (this.threads[i].lock) {
			this.threads[i].lock.notify();
		}

		synchronized (this) {
			while (this.nbFreeThreads != this.threads.length) {
				try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}


	@Override
	public BasicLayer CleanedInstance() {
		return new FullyConnectedLayerMT(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, new Neuron(null, null), this.threads.length);
	}


	@Override
	public BasicLayer Instance() {
		return new FullyConnectedLayerMT(this.nbfeaturesmaps, this.width, this.height,
				this.combination, this.activation, this.addVirtualBias, (Neuron)this.NeuronSample(), this.threads.length);
	}


	@Override
	public void PreviousLayer(BasicLayer layer) {
    	// BuildLayer must run first, because BuildLayerMT reads neurons.length and this.buffer.
    	this.previouslayer = layer;
    	this.BuildLayer();
    	this.BuildLayerMT();
	}


	@Override
	public Function1D Activation() {
		return this.threads[0].Activation;
	}


	protected synchronized void addFreeThread() {
		this.nbFreeThreads++;
		this.notify();
	}


	private class FullyConnectedLayerThread extends Thread {
		private int first, last;

		public Function1D Activation = null;

		public float[] buffer = null;

		public Object lock = new Object();


		public FullyConnectedLayerThread() { }


		public void setConditions(int first, int last) {
			this.first = first;
			this.last = last;
		}


		public void setConditions(int first, int last, float[] buffer) {
			for (int i = 0; i < buffer.length; i++) this.buffer[i] = buffer[i];
			this.first = first;
			this.last = last;
		}


		@Override
		public void run() {
			while(true) {
				synchronized (this.lock) {
					try {
						FullyConnectedLayerMT.this.addFreeThread();
						// wait releases the lock so that Compute can notify. After waking, the
						// worker computes its range and loops back to report itself free.
						this.lock.wait();
					} catch (InterruptedException e) { e.printStackTrace(); }

					for (int i = this.first; i < this.last; i++)
						FullyConnectedLayerMT.this.neurons[i].Compute(this.buffer, true);
				}
			}
		}
	}
}
