/*
 * Summarizes a 256-slot alpha curve into four numbers, reading slots 1 to 254 only: the maximum,
 * the plain mean, the alpha weighted by the curve values, and the weighted spread of alpha around
 * that weighted alpha.
 */
package characterization.textures.textureIndexes;

public class ResultatsIndiceDeTextures
{
  /**
   * La valeur maximale de la courbe
   */
  private double Max = 0.0D;
  private double Moyenne = 0.0D;
  private double MoyennePonderee = 0.0D;
  private double SampleSD = 0.0D;

  public ResultatsIndiceDeTextures (double[] Values)
  {
    int Alpha;
    // -----------------------------------------------
    // Extraction des valeurs de la texture - Principales
    // -----------------------------------------------
    Max = Values[1];
    for (Alpha = 2; Alpha <= 254; Alpha++)
      if (Values[Alpha] > Max)
        Max = Values[Alpha];
    
    MoyennePonderee = 0.0D;
    Moyenne = 0.0D;
    for (Alpha = 1; Alpha <= 254; Alpha++)
    {
      Moyenne += Values[Alpha];
      MoyennePonderee += Alpha * Values[Alpha];
    }
    // At this point Moyenne still holds the raw total, used as the weight sum for both quotients.
    // Values 1 at alpha 10 and 3 at alpha 20 give (10+60)/4 = 17.5 and a spread of √(75/4) ≈ 4.33.
    // An all-zero curve gives 0/0, so NaN.
    MoyennePonderee /= Moyenne;

    SampleSD = 0.0D;
    for (Alpha = 1; Alpha <= 254; Alpha++)
      SampleSD += Math.pow (Alpha - MoyennePonderee, 2.0D) * Values[Alpha];
    SampleSD /= Moyenne;
    SampleSD = Math.sqrt (SampleSD);
    // Dividing by 254 only after both quotients turns the total into the mean of the 254 slots;
    // the example gives 4/254 ≈ 0.0157.
    Moyenne /= 254.0D;
  }

  /**
   * 
   * @return La valeur maximale de la courbe
   */
  public double Max ()
  {
    return Max;
  }
  
  public double Moyenne ()
  {
    return Moyenne;
  }
  
  public double MoyennePonderee ()
  {
    return MoyennePonderee;
  }
  
  public double SampleSD ()
  {
    return SampleSD;
  }
  
  public void Afficher ()
  {
    System.out.println (toString ());
  }

  public String Valeurs (String car)
  {
    return ("" + Max + car + Moyenne + car + MoyennePonderee + car + SampleSD);
  }

  public void AfficherValeurs (String car)
  {
    System.out.print (Valeurs (car));
  }

  public String toString ()
  {
    return "Max = " + Max + "\n" + "Moyenne = " + Moyenne + "\n" + "Moyenne ponderee = " + MoyennePonderee + "\n"
      + "SampleSD = " + SampleSD + "\n";
  }
}
