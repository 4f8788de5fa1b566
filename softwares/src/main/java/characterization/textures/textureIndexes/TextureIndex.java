/*
 * Declares the calls every texture index answers: buffer one component's measures, close the
 * current alpha level into a 256-slot curve, summarize that curve, and restart for a new texture
 * or a new level.
 */
package characterization.textures.textureIndexes;

import measures.Measures2D;

/**
 * Interface de Indice de Textures
 */
public interface TextureIndex
{
  
  public void ComputeForThisConnectedComponent (Measures2D mesures);
  
  public void ComputeForThisAlpha ();
  
  public ResultatsIndiceDeTextures ComputeFinalValues ();
  
  public ResultatsIndiceDeTextures getLastResults ();
  
  public int getCurrentAlpha ();

  public void setCurrentAlpha (int Alpha);
  
  public double[] getAlphaResults ();
  
  public double getAlphaIthResult (int Alpha);
  
  public void NewTexture ();
  
  public void ResetForCurrentAlpha ();
}
