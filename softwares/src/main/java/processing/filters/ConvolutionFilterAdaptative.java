package processing.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

//*****************************************************
/**
 * Filter computing a convolution on a 2D image with an adaptative mask.
 */
public class ConvolutionFilterAdaptative implements SignalFilter
{

  /**
   * Class that proxyizes the mask used for the convolution.
   */
  protected ConvolutionFilterAdaptativeI maskclass = null;

  /**
   *  Concurrent threads used for filtering on the CPU.
   */
  private ConvolutionFilterAdaptativeThread[] threads = null;
  
  /**
   * Concurrent threads used for filtering on the CPU, taking into account Forbidden Values.
   */
  private ConvolutionFilterAdaptativeFVThread[] threadsfv = null;
  
  /**
   * Number of worker threads currently waiting for work.
   */
  private int nbFreeThreads = 0;
  
  /**
   * Number to skip in the convolution (considered as a taboo value). 
   * Default value: -1.
   */
  private int ForbiddenValue = -1;

  //****************************************************************************
  // METHODS.
  //****************************************************************************

  /**
   * Filter the 2D image (CPU concurrent version).
   * @param source source image
   * @param MaskClass mask used for the convolution
   * @param ForbiddenVal forbidden value used to skip pixels in the convolution
   * @param nbCPUs number of CPU threads
   * @return an image not modifying (garanteed) the source
   */
  public BufferedImage Filter(BufferedImage source, ConvolutionFilterAdaptativeI MaskClass, int ForbiddenVal, int nbCPUs)
  {
    // The mask and the forbidden value are stored on this instance and stay in force for later
    // calls.
    this.Parameters(MaskClass, ForbiddenVal);
    BufferedImage result = ImageNew.Same(source);
    
    this.Filter(source, result, nbCPUs);
    
    return result;
  }

  /**
   * Filter the 2D image (CPU concurrent version).
   * @param source source image
   * @param result image not modifying (garanteed) the source
   * @param MaskClass mask used for the convolution
   * @param ForbiddenVal forbidden value used to skip pixels in the convolution
   * @param nbCPUs number of CPU threads
   */
  public void Filter(BufferedImage source, BufferedImage result, ConvolutionFilterAdaptativeI MaskClass, int ForbiddenVal, int nbCPUs)
  {
    this.Parameters(MaskClass, ForbiddenVal);
    
    this.Filter(source, result, nbCPUs);
  }

  /**
   * Filter the 2D image (CPU concurrent version).
   * @param source source image
   * @param nbCPUs number of CPU threads
   * @return an image not modifying (garanteed) the source
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPUs)
  {
    BufferedImage result = ImageNew.Same(source);
    this.Filter(source, result, nbCPUs);
    return result;
  }

  /**
   * Filter the 2D image (CPU concurrent version).
   * @param source source image
   * @param result image not modifying (garanteed) the source
   * @param nbCPUs number of CPU threads
   */
  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPUs)
  {
    if (nbCPUs < 1) throw new IllegalArgumentException("nbCPU < 1.");
    if (!ImageTools.areDimensionsAndTypeEqual(source, result)) 
    {
      throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
    }
    
    int i;
    // Forbidden values are skipped in the convolution.
    if(0 <= this.ForbiddenValue)
    {
      if(this.threadsfv == null) 
      {
        this.nbFreeThreads = 0;
        this.threadsfv = null;
        this.threadsfv = new ConvolutionFilterAdaptativeFVThread[nbCPUs];
        for (i = 0; i < nbCPUs; i++) 
        {
          this.threadsfv[i] = this.new ConvolutionFilterAdaptativeFVThread();
          this.threadsfv[i].start();
        }
        // This waits until every new worker is parked on its lock, so none of them misses the
        // notify that hands it work.
        synchronized(this)
        {
          while(this.nbFreeThreads != nbCPUs)
          {
            try
            {
              this.wait();
            }
            catch(InterruptedException ex)
            {
              // An interrupt is printed and the wait resumes, so Filter returns only when the
              // count is reached.
              ex.printStackTrace();
            }
          }
        }
      }
      else 
      {
        // The pool is kept between calls and rebuilt only when nbCPUs changes. The old workers are
        // interrupted and exit.
        if(this.threadsfv.length != nbCPUs) 
        {
          this.nbFreeThreads = 0;
          for (i = 0; i < this.threadsfv.length; i++) this.threadsfv[i].interrupt();
          this.threadsfv = null;
          this.threadsfv = new ConvolutionFilterAdaptativeFVThread[nbCPUs];
          for (i = 0; i < nbCPUs; i++) 
          {
            this.threadsfv[i] = this.new ConvolutionFilterAdaptativeFVThread();
            this.threadsfv[i].start();
          }
          synchronized(this)
          {
            while(this.nbFreeThreads != nbCPUs)
            {
              try
              {
                this.wait();
              }
              catch(InterruptedException ex)
              {
                ex.printStackTrace();
              }
            }
          }
        }
      }
      
      // The count is reset before dispatch, so the wait below counts only workers that have
      // finished this job.
      this.nbFreeThreads = 0;
      // Repartition of the spatial zones to filter
      int step = (source.getHeight()) / nbCPUs;
      for (i = 0; i < nbCPUs - 1; i++) 
      {
        this.threadsfv[i].setConditions(source, result, 0, i * step, source.getWidth(), (i + 1) * step);
        synchronized(this.threadsfv[i].lock)
        {
          this.threadsfv[i].lock.notify();
        }
      }
      this.threadsfv[i].setConditions(source, result, 0, i * step, source.getWidth(), source.getHeight());
      synchronized(this.threadsfv[i].lock)
      {
        this.threadsfv[i].lock.notify();
      }
      
      // Wait.
      synchronized(this)
      {
        // This returns only once every worker has looped back to addFreeThread, which means it has
        // finished its band.
        while(this.nbFreeThreads != nbCPUs)
        {
          try
          {
            this.wait();
          }
          catch(InterruptedException ex)
          {
            ex.printStackTrace();
          }
        }
      }
      
    }
    else // General case.
    {
      if(this.threads == null) 
      {
        this.nbFreeThreads = 0;
        this.threads = null;
        this.threads = new ConvolutionFilterAdaptativeThread[nbCPUs];
        for (i = 0; i < nbCPUs; i++) 
        {
          this.threads[i] = this.new ConvolutionFilterAdaptativeThread();
          this.threads[i].start();
        }
        synchronized(this)
        {
          while(this.nbFreeThreads != nbCPUs)
          {
            try
            {
              this.wait();
            }
            catch(InterruptedException ex)
            {
              ex.printStackTrace();
            }
          }
        }
      }
      else 
      {
        if(this.threads.length != nbCPUs) 
        {
          this.nbFreeThreads = 0;
          for (i = 0; i < this.threads.length; i++) this.threads[i].interrupt();
          this.threads = null;
          this.threads = new ConvolutionFilterAdaptativeThread[nbCPUs];
          for (i = 0; i < nbCPUs; i++) 
          {
            this.threads[i] = this.new ConvolutionFilterAdaptativeThread();
            this.threads[i].start();
          }
          synchronized(this)
          {
            while(this.nbFreeThreads != nbCPUs)
            {
              try
              {
                this.wait();
              }
              catch(InterruptedException ex)
              {
                ex.printStackTrace();
              }
            }
          }
        }
      }

      this.nbFreeThreads = 0;
      // Repartition of the spatial zones to filter
      int step = (source.getHeight()) / nbCPUs;
      for (i = 0; i < nbCPUs - 1; i++) 
      {
        this.threads[i].setConditions(source, result, 0, i * step, source.getWidth(), (i + 1) * step);
        synchronized(this.threads[i].lock)
        {
          this.threads[i].lock.notify();
        }
      }
      this.threads[i].setConditions(source, result, 0, i * step, source.getWidth(), source.getHeight());
      synchronized(this.threads[i].lock)
      {
        this.threads[i].lock.notify();
      }

      // Wait.
      synchronized(this)
      {
        while(this.nbFreeThreads != nbCPUs)
        {
          try
          {
            this.wait();
          }
          catch(InterruptedException ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Filter the 3D image (CPU concurrent version).
   * @param source source image
   * @param nbCPUs number of CPU threads
   * @return an image not modifying (garanteed) the source
   */
  public DV Filter(DV source, int nbCPUs)
  {
    throw new Error("Empty method, not implemented (yet)");
  }

  /**
   * Filter the 3D image (CPU concurrent version).
   * @param source source image
   * @param result image not modifying (garanteed) the source
   * @param nbCPUs number of CPU threads
   */
  @Override
  public void Filter(DV source, DV result, int nbCPUs)
  {
    throw new Error("Empty method, not implemented (yet)");
  }

  /**
   * Signals that a worker thread is free and waiting for work.
   */
  protected synchronized void addFreeThread()
  {
    this.nbFreeThreads++;
    this.notify();
  }

  @Override
  public void Parameters(Object... params)
  {
    // The parameters are the mask class, then the forbidden value as an Integer; a negative value
    // disables skipping.
    if (params.length != 2) 
      throw new IllegalArgumentException("Exactly 2 parameters required.");
    this.maskclass = (ConvolutionFilterAdaptativeI) params[0];
    this.ForbiddenValue = (Integer) params[1];
  }

  @Override
  public List<Object> Parameters()
  {
    List<Object> params = new ArrayList<>(2);
    params.add(maskclass);
    params.add (this.ForbiddenValue);
    return params;
  }

  @Override
  public int BorderEffectSizeX() 
  {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  @Override
  public int BorderEffectSizeY() 
  {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  @Override
  public int BorderEffectSizeZ() 
  {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  @Override
  public SignalFilter Clone()
  {
    throw new UnsupportedOperationException("Not supported (yet).");
  }

  //****************************************************************************
  //****************************************************************************
  private class ConvolutionFilterAdaptativeThread extends Thread
  {
    private WritableRaster wr = null;
    private WritableRaster wrr = null;
    private int Type;
    private int order = -1;
    private double[][] mask = null;
    private int minx, miny, maxx, maxy;
    /**
     * This is the monitor the worker waits on between jobs.
     */
    public Object lock = new Object ();
    
    public ConvolutionFilterAdaptativeThread()
    {
      super();
    }
    
    /**
     * Filter sets these fields before it takes lock to notify, so the worker sees them once its
     * wait returns.
     */
    public void setConditions(BufferedImage source, BufferedImage result,
                              int minx, int miny, int maxx, int maxy)
    {
      this.wr = source.getRaster();
      this.wrr = result.getRaster();
      this.Type = source.getType();
      // This is half the largest mask, so for x in [order, width - order) no mask reaches outside
      // the image. Example: MaximumSize 7 gives order 3, and for width 100, x runs 3..96.
      this.order = maskclass.MaximumSize()>>1;
      this.minx = minx; this.miny = miny; this.maxx = maxx; this.maxy = maxy;
    }

    @Override
    public void run() 
    {
      while(true)
      {
        synchronized(this.lock)
        {
          try
          {
            // The worker counts itself free while still holding lock, then waits, which releases
            // it. Filter can take lock only after this wait has begun, so its notify cannot be
            // lost. The same call marks both start-up and the end of each job.
            ConvolutionFilterAdaptative.this.addFreeThread();
            this.lock.wait();
          }
          catch(InterruptedException e)
          {
            // An interrupt ends the worker; this is how a pool of the wrong size is retired.
            return;
          }
        }
        
        double Val, ImonJm;
        int k;
        int width = this.wr.getWidth();
        int height = this.wr.getHeight();
        int sizex, sizey, l;
        int MinX, MinY, MaxX, MaxY, x, y, c;

        // Compute the effective zone removing border effect.
        MinX = (this.minx < this.order) ? this.order : this.minx;
        MinY = (this.miny < this.order) ? this.order : this.miny;
        MaxX = (this.maxx >= width - this.order) ? width - this.order : this.maxx;
        MaxY = (this.maxy >= height - this.order) ? height - this.order : this.maxy;
        
        switch(Type) 
        {
          case BufferedImage.TYPE_USHORT_GRAY:
          case BufferedImage.TYPE_BYTE_GRAY:
            // Pixels away from the borders.
            for (y = MinY; y < MaxY; y++) 
            {
              for (x = MinX; x < MaxX; x++) 
              {
                Val = 0;

                // Mask parsing.
                this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, 0));
                sizex = this.mask[0].length / 2;
                sizey = this.mask.length / 2;

                for (k = -sizey; k <= sizey; k++) 
                { 
                  for (l = -sizex; l <= sizex; l++) 
                  {
                    ImonJm = this.wr.getSampleDouble(x + l, y + k, 0);
                    Val += ImonJm * this.mask[k + sizey][l + sizex];
                  }
                }
                // For non-negative sums, adding 0.5 before truncation rounds half up; there is no
                // clamping.
                this.wrr.setSample(x, y, 0, (int) (Val + 0.5));
              }
            }
            // Handling borders.
            for (y = this.miny; y < this.maxy; y++) 
            {
              for (x = this.minx; x < this.maxx; x++) 
              {
                Val = 0;

                // Mask parsing.
                this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, 0));
                sizex = this.mask[0].length / 2;
                sizey = this.mask.length / 2;

                // Mirroring is used only where this pixel's own mask reaches outside the image.
                if ((y >= sizey) && (x >= sizex) && (y < height - sizey) && (x < width - sizex)) 
                  continue;
                
                for (k = -sizey; k <= sizey; k++)
                { 
                  for (l = -sizex; l <= sizex; l++)
                  {
                    ImonJm = ImageTools.PixelMirorDouble(this.wr, x + l, y + k, 0);
                    Val += ImonJm * this.mask[k + sizey][l + sizex];
                  }     
                }

                this.wrr.setSample(x, y, 0, (int) (Val + 0.5));
              }
            }
            break;
          case BufferedImage.TYPE_INT_RGB:
          case BufferedImage.TYPE_4BYTE_ABGR:
          case BufferedImage.TYPE_INT_BGR:
          case BufferedImage.TYPE_3BYTE_BGR:
            // Pixels away from the borders.
            for (y = MinY; y < MaxY; y++) 
            {
              for (x = MinX; x < MaxX; x++) 
              {
                // Only bands 0 to 2 are filtered, so for TYPE_4BYTE_ABGR the fourth band of result
                // is not written. Each band gets its own mask from its own value.
                for (c = 0; c < 3; c++) 
                { 
                  Val = 0;

                  this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, c));
                  sizex = this.mask[0].length / 2;
                  sizey = this.mask.length / 2;

                  // Mask parsing.
                  for (k = -sizey; k <= sizey; k++) 
                  { 
                    for (l = -sizex; l <= sizex; l++) 
                    {
                      ImonJm = this.wr.getSampleDouble(x + l, y + k, c);
                      Val += ImonJm * this.mask[k + sizey][l + sizex];
                    }
                  }
                  this.wrr.setSample(x, y, c, (int) (Val + 0.5));
                }
              }
            }

            // Handling borders.
            for (y = this.miny; y < this.maxy; y++) 
            {
              for (x = this.minx; x < this.maxx; x++) 
              {
                for (c = 0; c < 3; c++) 
                {
                  Val = 0;

                  this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, c));
                  sizex = this.mask[0].length / 2;
                  sizey = this.mask.length / 2;
                  
                  if ((y >= sizey) && (x >= sizex) && (y < height - sizey) && (x < width - sizex)) 
                    continue;

                  // Mask parsing.
                  for (k = -sizey; k <= sizey; k++) 
                  { 
                    for (l = -sizex; l <= sizex; l++) 
                    {
                      ImonJm = ImageTools.PixelMirorDouble(this.wr, x + l, y + k, c);
                      Val += ImonJm * this.mask[k + sizey][l + sizex];
                    }
                  }
                  this.wrr.setSample(x, y, c, (int) (Val + 0.5));
                }
              }
            }
            break;
          default:
            throw new IllegalArgumentException("Image type not supported.");
        }
      }
    }
  }

  //****************************************************************************
  //****************************************************************************
  private class ConvolutionFilterAdaptativeFVThread extends Thread
  {
    private WritableRaster wr = null;
    private WritableRaster wrr = null;
    private int Type;
    private int order = -1;
    private double[][] mask = null;
    private int minx, miny, maxx, maxy;
    public Object lock = new Object ();
    
    public ConvolutionFilterAdaptativeFVThread()
    {
      super();
    }
    
    public void setConditions(BufferedImage source, BufferedImage result,
                              int minx, int miny, int maxx, int maxy)
    {
      this.wr = source.getRaster();
      this.wrr = result.getRaster();
      this.Type = source.getType();
      this.order = maskclass.MaximumSize();
      this.minx = minx; this.miny = miny; this.maxx = maxx; this.maxy = maxy;
    }

    @Override
    public void run() 
    {
      while(true)
      {
        synchronized(this.lock)
        {
          try
          {
            ConvolutionFilterAdaptative.this.addFreeThread();
            // Same protocol as the other worker: it counts itself free while holding lock, and the
            // wait releases lock.
            this.lock.wait();
          }
          catch(InterruptedException e)
          {
            return;
          }
        }
        
        double Val, Sum, ImonJm;
        int k;
        int width = this.wr.getWidth();
        int height = this.wr.getHeight();
        int sizex, sizey, l;
        int MinX, MinY, MaxX, MaxY, x, y, c;

        // Compute the effective zone removing border effect.
        MinX = (this.minx < this.order) ? this.order : this.minx;
        MinY = (this.miny < this.order) ? this.order : this.miny;
        MaxX = (this.maxx >= width - this.order) ? width - this.order : this.maxx;
        MaxY = (this.maxy >= height - this.order) ? height - this.order : this.maxy;
        
        switch(Type) 
        {
          case BufferedImage.TYPE_USHORT_GRAY:
          case BufferedImage.TYPE_BYTE_GRAY:
            // Pixels away from the borders.
            for (y = MinY; y < MaxY; y++)
            { 
              for (x = MinX; x < MaxX; x++) 
              {
                // Forbidden pixels are not written to result.
                if (this.wr.getSample(x, y, 0) != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                {
                  Val = 0; Sum = 0;

                  // Mask parsing.
                  this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, 0));
                  sizex = this.mask[0].length / 2;
                  sizey = this.mask.length / 2;

                  for (k = -sizey; k <= sizey; k++) 
                  { 
                    for (l = -sizex; l <= sizex; l++) 
                    {
                      if (this.wr.getSample(x + l, y + k, 0) != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                      {
                        ImonJm = this.wr.getSampleDouble(x + l, y + k, 0);
                        Val += ImonJm * this.mask[k + sizey][l + sizex]; Sum += this.mask[k + sizey][l + sizex];
                      }
                    }
                  }
                  // Dividing by the sum of the weights used makes the result a weighted mean over
                  // the non-forbidden neighbours, whatever the mask total. Example: a 3x3 mask of
                  // ones with two forbidden neighbours gives Val / 7.
                  this.wrr.setSample(x, y, 0, (int) (Val / Sum + 0.5));
                }
              }
            }

            // Handling borders.
            for (y = this.miny; y < this.maxy; y++)
            { 
              for (x = this.minx; x < this.maxx; x++) 
              {
                // Pixels at least order away from every edge were handled in the first pass.
                if ((y >= order) && (x >= order) && (y < height - order) && (x < width - order)) 
                  continue;

                if (this.wr.getSample(x, y, 0) != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                {

                  Val = 0; Sum = 0;

                  // Mask parsing.
                  this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, 0));
                  sizex = this.mask[0].length / 2;
                  sizey = this.mask.length / 2;

                  for (k = -sizey; k <= sizey; k++) 
                  { 
                    for (l = -sizex; l <= sizex; l++) 
                    {
                      ImonJm = ImageTools.PixelMirorDouble(this.wr, x + l, y + k, 0);
                      if (ImonJm != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                      {
                        Val += ImonJm * this.mask[k + sizey][l + sizex]; Sum += this.mask[k + sizey][l + sizex];
                      }
                    }
                  }
                  this.wrr.setSample(x, y, 0, (int) (Val / Sum + 0.5));
                }
              }
            }
            break;
          case BufferedImage.TYPE_INT_RGB:
          case BufferedImage.TYPE_4BYTE_ABGR:
          case BufferedImage.TYPE_INT_BGR:
          case BufferedImage.TYPE_3BYTE_BGR:
            // Pixels away from the borders.
            for (y = MinY; y < MaxY; y++)
            { 
              for (x = MinX; x < MaxX; x++) 
              {
                for (c = 0; c < 3; c++) 
                {
                  if (this.wr.getSample(x, y, c) != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                  {
                    Val = 0; Sum = 0;

                    // Mask parsing.
                    this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, c));
                    sizex = this.mask[0].length / 2;
                    sizey = this.mask.length / 2;

                    for (k = -sizey; k <= sizey; k++)
                    { 
                      for (l = -sizex; l <= sizex; l++) 
                      {
                        if (this.wr.getSampleDouble(x + l, y + k, c) != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                        {
                          Val += this.wr.getSampleDouble(x + l, y + k, c) * this.mask[k + sizey][l + sizex]; 
                          Sum += this.mask[k + sizey][l + sizex];
                        }
                      }
                    }
                    this.wrr.setSample(x, y, c, (int) (Val / Sum + 0.5));
                  }
                }
              }
            }

            // Handling borders.
            for (y = this.miny; y < this.maxy; y++)
            { 
              for (x = this.minx; x < this.maxx; x++) 
              {
                // This is the same border test as in the gray case, written the other way round.
                if ((y < order) || (x < order) || (y >= height - order) || (x >= width - order)) 
                {
                  for (c = 0; c < 3; c++) 
                  {
                    if (this.wr.getSampleDouble(x, y, c) != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                    {
                      Val = 0; Sum = 0;

                      // Mask parsing.
                      this.mask = maskclass.Mask(x, y, this.wr.getSample(x, y, c));
                      sizex = this.mask[0].length / 2;
                      sizey = this.mask.length / 2;

                      for (k = -sizey; k <= sizey; k++)
                      {
                        for (l = -sizex; l <= sizex; l++) 
                        {
                          ImonJm = ImageTools.PixelMirorDouble(this.wr, x + l, y + k, c);
                          if (ImonJm != ConvolutionFilterAdaptative.this.ForbiddenValue) 
                          {
                            Val += ImonJm * this.mask[k + sizey][l + sizex]; Sum += this.mask[k + sizey][l + sizex];
                          }
                        }
                      }
                      this.wrr.setSample(x, y, c, (int) (Val / Sum + 0.5));
                    }
                  }
                }
              }
            }
            break;
          default:
            throw new IllegalArgumentException("Image type not supported.");
        }
      }
    }
  }
}
