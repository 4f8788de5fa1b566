/*
 * Computes, for each threshold, the size-weighted mean ratio of smallest to longest radius over
 * the connected components found at that threshold. Each component goes through
 * ComputeForThisConnectedComponent, which appends its surface and ratio to two parallel lists.
 * ComputeForThisAlpha then folds those lists into one slot of AlphaValues, clears them and moves
 * Alpha to the next slot. ComputeFinalValues wraps the whole array, and NewTexture restarts the
 * sequence.
 */
package characterization.textures.textureIndexes;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import measures.Measures2D;

public class Circularite implements TextureIndex
{
	private int Alpha = -1;

	/**
	 * One slot per threshold, indices 0 to 255, zeroed by NewTexture.
	 */
	private double[] AlphaValues = null;

	/**
	 * Values and Tailles stay parallel: entry i of each describes the same component.
	 */
	private List<Double> Values = null;

	private List<Integer> Tailles = null;

	private ResultatsIndiceDeTextures LastResults = null;

	public Circularite()
	{
		this.Values = new Vector<Double>(100);
		this.Tailles = new Vector<Integer>(100);
		this.AlphaValues = new double[256];
		this.NewTexture();
	}

	@Override
	public void ComputeForThisConnectedComponent(Measures2D mesures)
	{
		this.Tailles.add(Integer.valueOf(mesures.getSurface()));
		double value = mesures.getSmallestRadius() / mesures.getLongestRadius();
		// Degenerate radii (0/0) count as a perfect circle
		if (Double.isNaN(value))
			this.Values.add(Double.valueOf(1.0));
		else
			this.Values.add(Double.valueOf(value));
	}

	@Override
	public void ComputeForThisAlpha()
	{
		double Value = 0;
		int Taille = 0;
		int Sum = 0;
		double Result = 0.0;
		if (this.Tailles.size() != this.Values.size())
			throw new Error("Bug => Tailles.size() != Values.size()");
		Iterator<Integer> iterTailles = this.Tailles.iterator();
		Iterator<Double> iterValues = this.Values.iterator();
		while (iterTailles.hasNext())
		{
			Taille = iterTailles.next().intValue();
			Value = iterValues.next().doubleValue();
			Sum = Sum + Taille;
			Result = Result + (Taille * Value);

		}
		// Surfaces 10 and 30 with ratios 0.5 and 1.0 give Result 35 and Sum 40, so the slot gets
		// 0.875; a threshold with no components stores 0.
		if (Sum > 0)
			this.AlphaValues[this.Alpha] = Result / Sum;
		else
			this.AlphaValues[this.Alpha] = 0;

		this.ResetForCurrentAlpha();
		this.Alpha++;
	}

	@Override
	public ResultatsIndiceDeTextures ComputeFinalValues()
	{
		this.LastResults = new ResultatsIndiceDeTextures(AlphaValues);
		return this.LastResults;
	}

	@Override
	public ResultatsIndiceDeTextures getLastResults()
	{
		return this.LastResults;
	}

	@Override
	public int getCurrentAlpha()
	{
		return this.Alpha;
	}

	@Override
	public void setCurrentAlpha(int Alpha)
	{
		if ((Alpha >= 0) && (Alpha <= 255))
			this.Alpha = Alpha;
		else
			throw new Error("Valeur de Alpha incorrecte : " + Alpha + " attendu [0..255]");
	}

	@Override
	public double[] getAlphaResults()
	{
		return this.AlphaValues;
	}

	@Override
	public double getAlphaIthResult(int Alpha)
	{
		if ((Alpha >= 0) && (Alpha <= 255))
			return (this.AlphaValues[Alpha]);
		throw new Error("Valeur de Alpha incorrecte : " + Alpha + " attendu [0..255]");
	}

	@Override
	public void NewTexture()
	{
		this.LastResults = null;
		this.ResetForCurrentAlpha();
		// Alpha starts at 1, so slot 0 keeps 0 unless setCurrentAlpha(0) is called first.
		this.Alpha = 1;
		for (int i = 0; i < 256; i++)
			this.AlphaValues[i] = 0;
	}

	@Override
	public void ResetForCurrentAlpha()
	{
		this.Tailles.clear();
		this.Values.clear();
	}
}
