/*
 * Averages, per threshold, each connected component's surface divided by its convex hull surface,
 * weighting every component by its surface. Component measures are buffered in two parallel lists
 * until ComputeForThisAlpha reduces them into AlphaValues[Alpha], empties the lists and advances
 * Alpha. NewTexture must run before a new image, since it zeroes the array and sets Alpha back to
 * 1.
 */
package characterization.textures.textureIndexes;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import measures.Measures2D;

/**
 * Ratio of the component surface to its convex hull surface, averaged over
 * the components weighted by their size.
 */

public class ConvexiteSurfacique implements TextureIndex
{
	private int Alpha = -1;

	private double[] AlphaValues = null;

	private List<Double> Values = null;

	private List<Integer> Tailles = null;

	private ResultatsIndiceDeTextures LastResults = null;

	public ConvexiteSurfacique()
	{
		this.Values = new Vector<Double>(13);
		this.Tailles = new Vector<Integer>(13);
		this.AlphaValues = new double[256];
		this.NewTexture();
	}

	@Override
	public void ComputeForThisConnectedComponent(Measures2D mesures)
	{
		this.Tailles.add(Integer.valueOf(mesures.getSurface()));
		// The cast forces floating division; a surface of 80 in a hull of 100 gives 0.8.
		this.Values.add(Double.valueOf((double) mesures.getSurface() / mesures.convexhull.getSurface()));
	}

	@Override
	public void ComputeForThisAlpha()
	{
		double Value = 0;
		int Taille = 0;
		int Sum = 0;
		double Result = 0.0;
		// Both lists are appended together per component, so unequal sizes stop processing with an
		// Error.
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
		// With no components Sum is 0, and 0 is stored instead of dividing.
		if (Sum > 0)
			this.AlphaValues[this.Alpha] = Result / Sum;
		else
			this.AlphaValues[this.Alpha] = 0;

		// Clearing here keeps one threshold's components out of the next threshold's mean.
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
		// Returns the array itself, so later calls to ComputeForThisAlpha or NewTexture change
		// what the caller sees.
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
