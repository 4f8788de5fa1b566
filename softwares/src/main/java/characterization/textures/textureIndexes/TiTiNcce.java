/*
 * Computes, per alpha level, the surface-weighted mean of 1/(1 + Ncce) over the connected
 * components, with Ncce taken from the convexhull field of each component's measures. Surfaces and
 * values sit in two parallel lists until ComputeForThisAlpha writes their weighted mean into the
 * current alpha's slot, clears the lists and moves alpha on. NewTexture zeros the 256-slot curve
 * and restarts at alpha 1; ComputeFinalValues summarizes it.
 */
package characterization.textures.textureIndexes;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import measures.Measures2D;

/**
 * Nombre de composantes convexes
 */
public class TiTiNcce implements TextureIndex
{
  
  private int Alpha = -1;
  private double[] AlphaValues = null;
  private List<Double> Values = null;
 private List<Integer> Tailles = null;
 private ResultatsIndiceDeTextures LastResults = null;
  
  public TiTiNcce ()
  {    
    Values = new Vector<> (113);
    Tailles = new Vector<> (113);
    AlphaValues = new double[256];
    NewTexture ();
  }

  public void ComputeForThisConnectedComponent (Measures2D mesures)
  {
    //-------------------------------------
    // Ajoute les 2 valeurs de la CCi
    //-------------------------------------
    Tailles.add (mesures.getSurface ());
    // An Ncce of 0 gives 1 and an Ncce of 3 gives 0.25, so the value shrinks as that count grows.
    Values.add (1.0D / (1.0D + mesures.convexhull.getNcce ()));
  }

  public void ComputeForThisAlpha ()
  {
    if (Tailles.size () != Values.size ())
      throw new Error ("Bug => Tailles.size() != Values.size()");
    int Sum = 0;
    double Result = 0.0D;
    int Taille;
    double Value;
    Iterator<Integer> iterTailles = Tailles.iterator ();
    Iterator<Double> iterValues = Values.iterator ();
    while (iterTailles.hasNext ())
    {
      Taille = iterTailles.next ();
      Value = iterValues.next ();
      Sum += Taille;
      Result += Taille * Value;
    }
    // Two components of size 20 with Ncce 0 and 1 give (20·1 + 20·0.5)/40 = 0.75.
    if (Sum > 0)
      AlphaValues[Alpha] = Result / (double) Sum;
    else
      AlphaValues[Alpha] = 0.0D;
    //-------------------------------------
    // Reinitialise les conteneurs pour l'alpha courant
    //-------------------------------------
    ResetForCurrentAlpha ();
    Alpha++;
  }

  public ResultatsIndiceDeTextures ComputeFinalValues ()
  {
    LastResults = new ResultatsIndiceDeTextures (AlphaValues);
    return LastResults;
  }

  public ResultatsIndiceDeTextures getLastResults ()
  {
    return LastResults;
  }
  
  public int getCurrentAlpha ()
  {
    return Alpha;
  }

  public void setCurrentAlpha (int Alpha)
  {
    if (Alpha < 0 || Alpha > 255)
      throw new Error ("Valeur de Alpha incorrecte : " + Alpha + " attendu [0..255]");
    this.Alpha = Alpha;
  }
  
  public double[] getAlphaResults ()
  {
    return AlphaValues;
  }
  
  /**
   * Reads one slot of the curve; an index outside 0..255 raises an Error rather than an array
   * exception.
   */
  public double getAlphaIthResult (int Alpha)
  {
    if (Alpha < 0 || Alpha > 255)
      throw new Error ("Valeur de Alpha incorrecte : " + Alpha + " attendu [0..255]");
    return AlphaValues[Alpha];
  }
  
  public void NewTexture ()
  {
    LastResults = null; 
    ResetForCurrentAlpha ();
    Alpha = 1; //La composante Alpha=0 ne doit pas etre prise en compte
    for (int i = 0; i < 256; i++)
      AlphaValues[i] = 0.0D;
  }

  public void ResetForCurrentAlpha ()
  {
    Tailles.clear ();
    Values.clear ();
  }
}
