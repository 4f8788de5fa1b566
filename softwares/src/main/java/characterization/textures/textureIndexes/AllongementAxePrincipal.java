package characterization.textures.textureIndexes;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import measures.Measures2D;

/**
 * <p>
 * Allongement de l'axe principal 1 - Allongement de l'axe principal Cette
 * mesure exprime une relation entre la largeur parallèle à l'axe secondaire et
 * la longueur parallèle à l'axe principal. Si l'image est une série d'objets
 * allongés dans une direction, mais relativement étroits dans l'autre sens,
 * alors l'axe secondaire est également allongé. L'allongement des deux diamètres
 * doit être similaire. Un allongement de 1.0 indique une égalité de mesure dans
 * les deux sens . Il peut être pris en compte avec la direction des diamètres.
 * Les objets qui ont un diamètre fort, mais curvillinéaires, donneront des
 * diamètres fortement allongés et donc une valeur éloignée de 1.0. Cet
 * allongement est intéressant pour détecter des courbes qui peuvent indiquer
 * des traits dans une image de bois de placages. Référence : Russ J.C. 2002The
 * image processing handbook. CRC Press LLC, Florida, USA.732pp.
 * </p>
 */

public class AllongementAxePrincipal implements TextureIndex
{

	/**
	 * Starts at -1 but the constructor's call to NewTexture sets it to 1, so slot 0 of AlphaValues
	 * stays 0 unless setCurrentAlpha chooses it.
	 */
	private int Alpha = -1;
	private double[] AlphaValues = null;
	private List<Double> Values = null;
	private List<Integer> Tailles = null;
	private ResultatsIndiceDeTextures LastResults = null;

	/**
	 * Values and Tailles are parallel lists: entry i of each belongs to the same connected
	 * component.
	 */
	public AllongementAxePrincipal()
	{
		this.Values = new Vector<Double>(5);
		this.Tailles = new Vector<Integer>(5);
		this.AlphaValues = new double[256];
		this.NewTexture();
	}

	@Override
	public void ComputeForThisConnectedComponent(Measures2D mesures)
	{
		this.Tailles.add(Integer.valueOf(mesures.getSurface()));
		// The shorter axis always goes in the numerator, so each value lies in (0, 1]; for
		// example, axes of 10 and 4 give 0.4 whichever is the main one.
		if (mesures.MainAxis01.Length() > mesures.SecondAxis02.Length())
			this.Values.add(Double.valueOf(mesures.SecondAxis02.Length() / mesures.MainAxis01.Length()));
		else
			this.Values.add(Double.valueOf(mesures.SecondAxis02.Length() == 0 ? 1.0
					: mesures.MainAxis01.Length() / mesures.SecondAxis02.Length()));
	}

	/**
	 * Size-weighted mean of the stored ratios, written to the slot of the current alpha. Alpha
	 * then advances, so calls must follow threshold order. For example, sizes 30 and 10 with
	 * ratios 0.5 and 1.0 give (15 + 10) / 40 = 0.625.
	 */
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
		// A threshold with no components, or only zero-size ones, stores 0 and does not divide by
		// zero.
		if (Sum > 0)
			this.AlphaValues[this.Alpha] = Result / Sum;
		else
			this.AlphaValues[this.Alpha] = 0;

		// Clearing here keeps components from one threshold out of the next one's mean.
		this.ResetForCurrentAlpha();
		this.Alpha++;
	}

	@Override
	public ResultatsIndiceDeTextures ComputeFinalValues()
	{
		// The results object is built from the live AlphaValues array, which NewTexture later
		// zeroes in place.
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

	/**
	 * Starts a texture at alpha 1, matching the caller's thresholds 1..254, and zeroes all 256
	 * slots.
	 */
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
