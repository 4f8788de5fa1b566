package processing.filters;

public interface ConvolutionFilterAdaptativeI
{
  /**
   * Returns a mask that can differ for each position and intensity.
   */
  public abstract double[][] Mask(int PosX, int PosY, int Intensity);

  /**
   * Returns the maximum size of the mask used in the filter. 
   * @return the maximum size
   */
  public abstract int MaximumSize();
}
