package dataMining.classifiers.neuralnet;

import arrays.ArrayArithmetic;

import java.awt.image.BufferedImage;

public class NeuralNetworkTools
{
	/**
	 * Swaps each slot with a random one among all slots, keeping the three arrays in step. All
	 * must have the same length.
	 */
	public static void Shuffle(float[][] inputs, float[][] outputs, float[] weights)
	{
		float[] tmp = null;
		for (int i = 0; i < inputs.length; i++)
		{
			// Math.random() is below 1, so rand stays within 0..length-1.
			int rand = (int) (Math.random()*inputs.length);

			tmp = inputs[rand];
			inputs[rand] = inputs[i];
			inputs[i] = tmp;
			tmp = null;

			tmp = outputs[rand];
			outputs[rand] = outputs[i];
			outputs[i] = tmp;
			tmp = null;

			float f = weights[rand];
			weights[rand] = weights[i];
			weights[i] = f;
		}
	}

	public static void Shuffle(String[] inputs)
	{
		String tmp = null;
		for (int i = 0; i < inputs.length; i++)
		{
			int rand = (int) (Math.random()*inputs.length);

			tmp = inputs[rand];
			inputs[rand] = inputs[i];
			inputs[i] = tmp;
			tmp = null;
		}
	}

	/**
	 * Rotate '-90'. The input size shall be a square.
	 *
	 * @param dim Dimension of the input (width or height).
	 */
	public static void Rotate270(float[][] inputs, int dim)
	{
		float[] in = null;

		// One scratch buffer is shared across images, so all rows must have inputs[0].length
		// values, which must be dim*dim.
		float[] tmp = new float[inputs[0].length];
		for (int i = 0; i < inputs.length; i++)
		{
			in = inputs[i];

			int pos = 0;
			for (int y = 0; y < dim; y++)
			{
				// Output row y reads source column dim-y-1 from top to bottom. With dim 3, row 0
				// reads 2, 5, 8.
				for (int x = 0, p = (dim-y-1); x < dim; ++x, ++pos, p+=dim)
				{
					tmp[pos] = in[p];
				}
			}

			// The result goes to scratch first because rotation in place would overwrite values
			// still to be read.
			System.arraycopy(tmp, 0, in, 0, tmp.length);

			in = null;
		}
		tmp = null;
	}

	/**
	 * Rotate '-90'. The input size shall be a square.
	 *
	 * @param dim Dimension of the input (width or height).
	 */
	public static void Rotate270(float[] input, int dim)
	{
		float[] tmp = new float[input.length];
		int pos = 0;

		for (int y = 0; y < dim; y++)
		{
			for (int x = 0, p = (dim-y-1); x < dim; ++x, ++pos, p+=dim)
			{
				tmp[pos] = input[p];
			}
		}

		System.arraycopy(tmp, 0, input, 0, tmp.length);

		tmp = null;
	}

	/**
	 * Rotate 180.
	 */
	public static void Rotate180(float[][] inputs)
	{
		for (int i = 0; i < inputs.length; i++)
		{
			Rotate180(inputs[i]);
		}
	}

	/**
	 * Rotate 180.
	 */
	public static void Rotate180(float[] input)
	{
		float tmp;

		// Reversing the flat array is a 180 rotation for any width, so no dimension is needed.
		for (int front = 0, queue = input.length-1; front < queue; ++front, --queue)
		{
			tmp = input[front];
			input[front] = input[queue];
			input[queue] = tmp;
		}
	}

	/**
	 * Rotate '+90'. The input size shall be a square.
	 *
	 * @param dim Dimension of the input (width or height).
	 */
	public static void Rotate90(float[][] inputs, int dim)
	{
		float[] in = null;

		float[] tmp = new float[inputs[0].length];
		for (int i = 0; i < inputs.length; i++)
		{
			in = inputs[i];

			int pos = 0;
			for (int y = 0; y < dim; y++)
			{
				// Output row y reads source column y from bottom to top. With dim 3, row 0 reads
				// 6, 3, 0.
				for (int x = 0, p = (dim-1)*dim+y; x < dim; ++x, ++pos, p-=dim)
				{
					tmp[pos] = in[p];
				}
			}

			System.arraycopy(tmp, 0, in, 0, tmp.length);

			in = null;
		}
		tmp = null;
	}

	/**
	 * Rotate '+90'. The input size shall be a square.
	 *
	 * @param dim Dimension of the input (width or height).
	 */
	public static void Rotate90(float[] input, int dim)
	{
		float[] tmp = new float[input.length];
		int pos = 0;

		for (int y = 0; y < dim; y++)
		{
			for (int x = 0, p = (dim-1)*dim+y; x < dim; ++x, ++pos, p-=dim)
			{
				tmp[pos] = input[p];
			}
		}

		System.arraycopy(tmp, 0, input, 0, tmp.length);

		tmp = null;
	}

	/**
	 * Normalizes grey-levels image.
	 */
	public static void Normalize(float[][] data, int normalization, BufferedImage image)
	{
		switch (image.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				Normalize(data, normalization, 255.0f);
			break;

			case BufferedImage.TYPE_USHORT_GRAY:
				// Only these grey types set a scale; the caller's copy step must match it.
				Normalize(data, normalization, 65535.0f);
			break;

			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Normalizes grey-levels image.
	 */
	public static void Normalize(float[][] data, int normalization, float max)
	{
		switch (normalization)
		{
			// all inputs values already considered as between 0 and 1
			case NeuralNetwork.NO_NORMALIZATION:
			break;

			// good when values are [0, 255] (or [0, 65535])
			case NeuralNetwork.SIMPLE_NORMALIZATION:
				for (int i = 0; i < data.length; i++)
				{
					// Divide then subtract: 255 becomes 0.5 and 0 becomes -0.5, centering values
					// on zero.
					ArrayArithmetic.Divide(data[i], max, data[i]);
					ArrayArithmetic.Subtract(data[i], 0.5f, data[i]);
				}
			break;

			default:
				throw new IllegalArgumentException("Unknown normalization.");
		}
	}

	/**
	 * Normalizes grey-levels image.
	 */
	public static void Normalize(float[] data, int normalization, BufferedImage image)
	{
		switch (image.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				Normalize(data, normalization, 255.0f);
			break;

			case BufferedImage.TYPE_USHORT_GRAY:
				Normalize(data, normalization, 65535.0f);
			break;

			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Normalizes grey-levels image.
	 */
	public static void Normalize(float[] data, int normalization, float max)
	{
		switch (normalization)
		{
			// all inputs values already considered as between 0 and 1
			case NeuralNetwork.NO_NORMALIZATION:
			break;

			// good when values are [0, 255] (or [0, 65535])
			case NeuralNetwork.SIMPLE_NORMALIZATION:
				// This is applied to each example as it is read, so scaling happens once per read.
				ArrayArithmetic.Divide(data, max, data);
				ArrayArithmetic.Subtract(data, 0.5f, data);
			break;

			default:
				throw new IllegalArgumentException("Unknown normalization.");
		}
	}
}
