/*
 * Counts the connected components passed in at each alpha level and stores the count, as a double,
 * in the slot of that level. Unlike the other indices, it buffers only a counter.
 * ComputeForThisAlpha copies that counter into AlphaValues before zeroing it and advancing alpha.
 */
package characterization.textures.textureIndexes;

import measures.Measures2D;

public class NombreDeComposantes implements TextureIndex
{
  private int Alpha = -1;
  private double[] AlphaValues = null;
  private int Nb = 0;
 private ResultatsIndiceDeTextures LastResults = null;
  
  public NombreDeComposantes ()
  {
    Nb = 0;
    AlphaValues = new double[256];
    NewTexture ();
  }

  public void ComputeForThisConnectedComponent (Measures2D mesures)
  {
    Nb++;
  }

  public void ComputeForThisAlpha ()
  {
    // Three components fed since the last reset store 3.0 here.
    AlphaValues[Alpha] = Nb;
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
  
  public double getAlphaIthResult (int Alpha)
  {
    if (Alpha < 0 || Alpha > 255)
      throw new Error ("Valeur de Alpha incorrecte : " + Alpha + " attendu [0..255]");
    return AlphaValues[Alpha];
  }
  
  public void NewTexture ()
  {
    LastResults = null;
    Nb = 0;
    Alpha = 1; //La composante Alpha=0 ne doit pas etre prise en compte
    for (int i = 0; i < 256; i++)
      AlphaValues[i] = 0.0D;
  }

  public void ResetForCurrentAlpha ()
  {
    // Zeroing the counter is the whole per-level reset, so the next alpha starts its count from 0.
    Nb = 0;
  }
}
