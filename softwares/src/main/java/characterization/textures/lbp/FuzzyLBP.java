/*
 * Computes a fuzzy LBP histogram of an 8- or 16-bit gray image. Each neighbour whose difference
 * from the centre lies within the fuzzyness T contributes both bit values, weighted by a linear
 * membership, so each pixel spreads a total weight of one over several LUT bins. Compute builds
 * the LUT from the structuring element and mode, keeps a pool of nbCPU worker threads, gives each
 * a band of rows, and waits until all of them report back as free through addFreeThread. The
 * per-thread histograms are then summed and divided by the number of interior pixels; Kill stops
 * the workers.
 */
package characterization.textures.lbp;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.StructuringElement;

/**
 * Fuzzy LBP histogram, computed with one thread per requested CPU.
 */
public class FuzzyLBP implements ComputableFeatures {
   public static final int CLASSICAL = 0;
   public static final int UNIFORM = 1;
   public static final int UNIFORM2 = 2;

   private StructuringElement se = null;
   /**
    * Maps each raw code (2^points entries) to its histogram bin; BuildLut rebuilds it only when
    * the point count or the mode changes.
    */
   private int[] Lut = null;
   /**
    * Workers currently waiting for a job; raised by addFreeThread under this object's monitor and
    * compared with nbCPU by Compute.
    */
   private int nbFreeThreads = 0;
   private FuzzyLBPThread[] threads = null;
   private int mode = UNIFORM;
   /**
    * Mode the current Lut was built with, so that a later setUniform forces a rebuild at the next
    * BuildLut.
    */
   private int oldmode = mode;
   private int maxlut = -1;
   /**
    * Sum of the workers' histograms; its length, maxlut + 1, also sizes each worker's hist.
    */
   private double[] histogram = null;
   private String[] names = null;

   private int fuzzyness = -1;
   /**
    * A negative value means no pixel is skipped.
    */
   private int ForbiddenValue = -1;

   final private ArrayFeatures AF = new ArrayFeatures();

   @Override
   public void Compute( BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU ) {
      if( mask != null )
         throw new Error("Mask not supported (yet).");
      // Uses the stored se and fuzzyness; the initial fuzzyness of -1 is rejected by setFuzzyness,
      // so Parameters must be called first.
      Compute( source, se, fuzzyness, ForbiddenValue, nbCPU );
   }

   public void Compute( BufferedImage source, StructuringElement se, int fuzzyness, int nbCPU ) {
      Compute(source, se, fuzzyness, ForbiddenValue, nbCPU);
   }// end Compute

   public void Compute( BufferedImage source, StructuringElement se, int fuzzyness, int ForbiddenValue, int nbCPU ) {
      int i;

      // Defini le SE et construit la LUT
      setStructuringElement(se);
      // setStructuringElement has just rebuilt the LUT and histogram if needed; the workers read
      // both, so this must happen before any job is sent.
      setFuzzyness(fuzzyness);
      this.ForbiddenValue = ForbiddenValue;

      // Dimensions, positions
      int width = source.getWidth();
      int height = source.getHeight();
      // orderx and ordery are the half sizes of the element; only pixels at least that far from
      // every edge are processed.
      int orderx = se.getSizeX() >> 1;
      int ordery = se.getSizeY() >> 1;
      int endx = width - orderx;
      int endy = height - ordery;

      // verifie que l'on a le bon nombre de threads
      if( threads == null || threads.length != nbCPU ) {
         // The pool is rebuilt only when the CPU count changes; old workers are killed before new
         // ones start.
         if( threads != null )
            for( FuzzyLBPThread th : threads )
               th.Kill();
         nbFreeThreads = 0;
         threads = null;
         threads = new FuzzyLBPThread[nbCPU];
         for( i = 0; i < nbCPU; i++ ) {
            threads[i] = new FuzzyLBPThread();
            // Each new worker calls addFreeThread while holding its lock, just before waiting, so
            // the loop below ends only once every worker can receive a notify.
            threads[i].start();
         }// end for i

         // ok.. juste un petit moment pour l'initialisation des threads ...
         synchronized( this ) {
            // The loop re-checks the count after each wake, since one notify arrives per worker.
            while( nbFreeThreads != nbCPU ) {
               try {
                  wait();
               } catch( InterruptedException e ) {
                  e.printStackTrace();
               }
            }// end while
         }// end syhncronized
      }// if( threads == null ||
       // threads.length != nbCPU )

      // Envoie le travail aux threads
      nbFreeThreads = 0;
      // For example, height 100 and nbCPU 3 give step 33 and bands [0,33), [33,66) and [66,100);
      // each worker clips its band to the interior itself.
      int step = source.getHeight() / nbCPU;
      for( i = 0; i < nbCPU - 1; i++ ) {
         threads[i].setConditions(source, se, fuzzyness, i * step, (i + 1) * step);
         // The worker holds its lock from addFreeThread until it calls wait, so taking the lock
         // here guarantees it is already waiting when this notify arrives.
         synchronized( threads[i].lock ) {
            threads[i].lock.notify();
         }// end synch.
      }// end for i

      // le dernier s'occupe du reliquat
      threads[i].setConditions(source, se, fuzzyness, i * step, source.getHeight());
      synchronized( threads[i].lock ) {
         threads[i].lock.notify();
      }// end synch.

      // Attend que les calculs soient finis
      synchronized( this ) {
         // Each worker calls addFreeThread when its band is done, so this loop acts as a join on
         // all bands.
         while( nbFreeThreads != nbCPU ) {
            try {
               wait();
            } catch( InterruptedException e ) {
               e.printStackTrace();
            }// end try catch
         }// end while
      }// end sync.

      // reorganisation de l'histogramme
      Arrays.fill(histogram, 0);
      // Every hist is complete here, because each worker has reported free and is waiting again.
      for( i = 0; i < nbCPU; i++ )
         ArrayArithmetic.Add(threads[i].hist, histogram, histogram);
      // Normalisation
      int nb = (endx - orderx) * (endy - ordery);
      // nb counts interior pixels, e.g. (9-1)*(9-1)=64 for a 10x10 image and 3x3 element; each
      // processed pixel adds a total weight of 1, so the histogram sums to 1 unless ForbiddenValue
      // centres were skipped.
      ArrayArithmetic.Divide(histogram, nb, histogram);
   }// end Compute

   @Override
   public void Compute( DV dv, int nbCPU ) {
      throw new UnsupportedOperationException("Not implemented yet.");
   }// end Compute

   @Override
   public int ForbiddenValue() {
      return ForbiddenValue;
   }// end ForbiddenValue

   /**
    * The LUT has 2^points entries, e.g. 256 for 8 points; it is rebuilt only on a new length or
    * mode.
    */
   private void BuildLut() {
      int i;
      // Cree la LUT
      int size = se.getSE().length;
      int length = (int) Math.pow(2, size);

      // Si deja cree et meme taille on quitte
      if( Lut != null && Lut.length == length && oldmode == mode )
         return;

      // sinon on la creee
      Lut = null;
      Lut = new int[length];
      LocalBinaryPattern.FillLut(Lut, size, mode);
      oldmode = mode;
      // maxlut is the highest bin number, so the histogram and names get maxlut + 1 entries.
      maxlut = AF.Maximum(Lut);

      // dimensionne l'histogramme
      histogram = null;
      histogram = new double[maxlut + 1];

      // Cree les noms des caracteristiques
      names = null;
      names = new String[maxlut + 1];
      // Numbers are zero-padded to three digits, e.g. 7 gives "Fuzzylbp 007" and 42 gives
      // "Fuzzylbp 042".
      for( i = 0; i < names.length; i++ )
         names[i] = "Fuzzylbp " + ((i < 10) ? "00" : (i < 100) ? "0" : "") + i;
   }// end BuildLut

   /**
    * Called from the worker threads; the notify wakes Compute, which waits on this object.
    */
   protected synchronized void addFreeThread() {
      nbFreeThreads++;
      notify();
   }// end addFreeThread

   public void setUniform( int mode ) {
      // Only stores the mode; the LUT follows at the next setStructuringElement, which compares it
      // with oldmode.
      this.mode = mode;
   }// end setUniform

   public int getUniform() {
      return mode;
   }// end getUniform

   public void setFuzzyness( int fuzzyness ) {
      // Only values > 0 pass; T, doubled into T2, is the divisor of the membership.
      if( fuzzyness <= 0 )
         throw new IllegalArgumentException("The fuzzyness must be positive or null.");
      this.fuzzyness = fuzzyness;
   }// end setFuzzyness

   public int getFuzzyness() {
      return fuzzyness;
   }// end getFuzzyness

   public int getMaximumValueLut() {
      return maxlut;
   }// end getMaximumValueLut

   public StructuringElement getStructuringElement() {
      return se;
   }// end getStructuringElement

   public void setStructuringElement( StructuringElement se ) {
      // -13: type des elements structurants LBP
      if( se == null || se.getType() != StructuringElement.LBP ) {
         throw new IllegalArgumentException("LBP structuring element required.");
      }
      // The element is stored only after the type check, so a rejected element leaves the previous
      // one in place.
      this.se = se;
      BuildLut();
   }// end setStructuringElement

   @Override
   public void Parameters( Object... parameters ) {
      if( parameters.length != 3 )
         throw new IllegalArgumentException("Exactly 3 parameters required.");

      // The mode is assigned before setStructuringElement so that the LUT built there uses it.
      mode = (Integer) parameters[1];
      setStructuringElement((StructuringElement) parameters[0]);
      setFuzzyness((Integer) parameters[2]);
   }// end Parameters

   public List<Object> Parameters() {
      // Same order that Parameters(Object...) expects: element, mode, fuzzyness.
      List<Object> params = new LinkedList<>();
      params.add(se);
      params.add(mode);
      params.add(fuzzyness);
      return params;
   }// end Parameters

   public int[] getLut() {
      return Lut;
   }// end getLut

   @Override
   public double[] Features() {
      return histogram;
   }// end Features

   @Override
   public double Feature( int x ) {
      return histogram[x];
   }// end Feature

   @Override
   public String[] FeaturesNames() {
      return names;
   }// end FeaturesNames

   @Override
   synchronized public void Kill() {
      // Without a pool, nothing is released and the element and LUT are kept.
      if( threads == null )
         return;
      for( FuzzyLBPThread th : threads )
         th.Kill();

      se = null;
      Lut = null;
      histogram = null;
      names = null;
      for( int i = 0; i < threads.length; i++ )
         threads[i] = null;
      threads = null;
   }// end Kill

   /**
    * Worker thread that repeatedly reports free, waits on lock, then adds the fuzzy codes of its
    * row band into its own hist.
    */
   private class FuzzyLBPThread extends Thread {
      private int width;
      private int height;
      private int type;
      private int orderx;
      private int ordery;
      private int nbPoints = 0;
      private int miny, maxy;
      private CoordinatesWeighted[] seco = null;
      private double[] probabilities;
      /**
       * m0 and m1 hold each point's membership to bit 0 and bit 1; toprocess marks the uncertain
       * points; lbpcode and probabilities hold the branch FillHistogram is currently following.
       */
      private double m0[], m1[];
      private int[] toprocess;
      private int[] lbpcode;
      private int T;
      private short[] shortbufferin = null;
      private byte[] bytebufferin = null;

      /**
       * Monitor on which the worker waits for a job and Compute notifies it.
       */
      public final Object lock = new Object();
      /**
       * Private to this worker so that bands never write the same array; Compute reads it only
       * after the worker reports free.
       */
      public double[] hist = null;

      private boolean exit = false;

      public FuzzyLBPThread() {
      }// end constructor

      /**
       * Sets exit and wakes the worker, so run returns at its next check instead of taking another
       * job.
       */
      synchronized public void Kill() {
         exit = true;
         synchronized( lock ) {
            lock.notify();
         }// end sunchronized
         m1 = null;
         m0 = null;
         probabilities = null;
         lbpcode = null;
         toprocess = null;
         seco = null;
         bytebufferin = null;
         shortbufferin = null;
         hist = null;
         interrupt();
      }// end Kill

      /**
       * Runs on the caller's thread before the notify, so the worker sees these values when it
       * wakes.
       */
      public void setConditions( BufferedImage Original, StructuringElement se, int fuzzyness, int miny, int maxy ) {
         this.type = Original.getType();
         this.width = Original.getWidth();
         this.height = Original.getHeight();
         seco = se.getSE();
         this.orderx = se.getSizeX() >> 1;
         this.ordery = se.getSizeY() >> 1;
         nbPoints = seco.length;
         T = fuzzyness;

         this.miny = miny;
         this.maxy = maxy;

         // The per-point arrays are reallocated only when the number of points changes.
         if( toprocess == null || toprocess.length != nbPoints ) {
            lbpcode = null;
            toprocess = null;

            toprocess = new int[nbPoints];
            lbpcode = new int[nbPoints];
            probabilities = null;
            m1 = null;
            m0 = null;

            m0 = new double[nbPoints];
            m1 = new double[nbPoints];
            probabilities = new double[nbPoints];
         }// end if

         // remise a zero de l'histogramme pour ce thread
         if( hist == null || hist.length != histogram.length )
            hist = new double[histogram.length];
         else
            Arrays.fill(hist, 0);

         bytebufferin = null;
         shortbufferin = null;
         // Any type other than 8- or 16-bit gray throws here, on the caller's thread.
         switch( Original.getType() ) {
            case BufferedImage.TYPE_BYTE_GRAY:
               bytebufferin = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
               break;
            case BufferedImage.TYPE_USHORT_GRAY:
               shortbufferin = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
               break;
            default:
               throw new IllegalArgumentException("Unsupported image type.");
         }// end switch
      }// end setConditions

      @Override
      public void run() {
         int y, x, c, pc, pi, pos;

         // Boucle
         while( true ) {
            // Holding lock from addFreeThread through wait means Compute's notify cannot arrive
            // before this worker waits.
            synchronized( lock ) {
               // fin du travail, attend un autre travail
               try {
                  addFreeThread();
                  lock.wait();
               } catch( InterruptedException e ) {
                  e.printStackTrace();
               }// end try catch
            }// end synch

            // Checked after every wake, so a Kill wakes the worker and ends run without
            // processing.
            if( exit )
               return;

            // les bords haut et bas de l'image sont exclus: every band is clipped to rows
            // [ordery, height - ordery)
            if( miny < ordery )
               miny = ordery;
            // Bands are clipped to rows [ordery, height - ordery); e.g. with ordery 1 and height
            // 100, band [66,100) becomes [66,99).
            if( maxy > height - ordery )
               maxy = height - ordery;
            int endx = width - orderx;
            // T2 is 2T, the width of the fuzzy zone from pc - T to pc + T.
            int pcpt, pcmt, T2 = T << 1;

            // Long mais efficace
            switch( type ) {
               case BufferedImage.TYPE_BYTE_GRAY:
                  if( ForbiddenValue < 0 ) {
                     for( y = miny; y < maxy; y++ ) {
                        for( x = orderx, pos = y * width + x; x < endx; x++, pos++ ) {
                           pc = bytebufferin[pos] & 0xFF;
                           pcpt = pc + T;
                           pcmt = pc - T;
                           for( c = 0; c < nbPoints; c++ ) {
                              pi = bytebufferin[pos + seco[c].Pos] & 0xFF;
                              // pi >= pc + T gives a crisp 1 bit (m0 = 0), pi <= pc - T gives a
                              // crisp 0 bit, and anything between is fuzzy.
                              if( pcpt <= pi ) {
                                 m0[c] = 0.;
                                 toprocess[c] = 0;
                              }
                              else if( pi <= pcmt ) {
                                 m0[c] = 1.;
                                 toprocess[c] = 0;
                              }
                              else {
                                 // Linear membership, e.g. T=4, pc=100, pi=102 gives
                                 // m0=(4-102+100)/8=0.25 and m1=0.75; pi == pc gives 0.5.
                                 m0[c] = (double) (T - pi + pc) / T2;
                                 toprocess[c] = 1;
                              }
                              m1[c] = 1 - m0[c];
                           }// end for c
                           FillHistogram(0);
                        }// end for x
                     }// end for y
                  }// end if( ForbiddenValue < 0 )
                  else {
                     for( y = miny; y < maxy; y++ ) {
                        for( x = orderx, pos = y * width + x; x < endx; x++, pos++ ) {
                           pc = bytebufferin[pos] & 0xFF;
                           // Centres equal to ForbiddenValue add nothing to hist but are still
                           // counted in nb by Compute.
                           if( pc == ForbiddenValue )
                              continue;
                           pcpt = pc + T;
                           pcmt = pc - T;
                           for( c = 0; c < nbPoints; c++ ) {
                              pi = bytebufferin[pos + seco[c].Pos] & 0xFF;
                              if( pcpt == ForbiddenValue || pcpt <= pi ) {
                                 m0[c] = 0.;
                                 toprocess[c] = 0;
                              }
                              else if( pi <= pcmt ) {
                                 m0[c] = 1.;
                                 toprocess[c] = 0;
                              }
                              else {
                                 m0[c] = (double) (T - pi + pc) / T2;
                                 toprocess[c] = 1;
                              }
                              m1[c] = 1 - m0[c];
                           }// end for c
                           FillHistogram(0);
                        }// end for x
                     }// end for y
                  }// end else
                  break;
               case BufferedImage.TYPE_USHORT_GRAY:
                  if( ForbiddenValue < 0 ) {
                     for( y = miny; y < maxy; y++ ) {
                        for( x = orderx, pos = y * width + x; x < endx; x++, pos++ ) {
                           pc = shortbufferin[pos] & 0xFFFF;
                           pcpt = pc + T;
                           pcmt = pc - T;
                           for( c = 0; c < nbPoints; c++ ) {
                              pi = shortbufferin[pos + seco[c].Pos] & 0xFFFF;
                              if( pcpt <= pi ) {
                                 m0[c] = 0.;
                                 toprocess[c] = 0;
                              }
                              else if( pi <= pcmt ) {
                                 m0[c] = 1.;
                                 toprocess[c] = 0;
                              }
                              else {
                                 m0[c] = (double) (T - pi + pc) / T2;
                                 toprocess[c] = 1;
                              }
                              m1[c] = 1 - m0[c];
                           }// end for c
                           FillHistogram(0);
                        }// end for x
                     }// end for y
                  }// end if( ForbiddenValue < 0 )
                  else {
                     for( y = miny; y < maxy; y++ ) {
                        for( x = orderx, pos = y * width + x; x < endx; x++, pos++ ) {
                           pc = shortbufferin[pos] & 0xFFFF;
                           if( pc == ForbiddenValue )
                              continue;
                           pcpt = pc + T;
                           pcmt = pc - T;
                           for( c = 0; c < nbPoints; c++ ) {
                              pi = shortbufferin[pos + seco[c].Pos] & 0xFFFF;
                              if( pcpt == ForbiddenValue || pcpt <= pi ) {
                                 m0[c] = 0.;
                                 toprocess[c] = 0;
                              }
                              else if( pi <= pcmt ) {
                                 m0[c] = 1.;
                                 toprocess[c] = 0;
                              }
                              else {
                                 m0[c] = (double) (T - pi + pc) / T2;
                                 toprocess[c] = 1;
                              }
                              m1[c] = 1 - m0[c];
                           }// end for c
                           FillHistogram(0);
                        }// end for x
                     }// end for y
                  }// end else
                  break;
               default:
                  throw new IllegalArgumentException("Image type not supported. Gray level required.");
            }// end switch
         }// end while true
      }// end run

      /**
       * Walks every code consistent with the memberships: crisp points take one bit with weight 1,
       * fuzzy points branch to both bits; e.g. two fuzzy points with m1 0.75 and 0.5 add 0.125,
       * 0.125, 0.375 and 0.375 to four codes, summing to 1.
       */
      private void FillHistogram( int position ) {
         if( position == nbPoints ) {// all points have been processed: compute the LBP code and its probability
            int code = 0;
            double p = 1;
            for( int i = 0; i < nbPoints; i++ ) {
               code <<= 1;
               code += lbpcode[i];
               p *= probabilities[i];
            }// end for i
            // The code is built most-significant-first from point 0 and mapped through Lut to its
            // bin.
            hist[Lut[code]] += p;
            return;
         }// end if( position == nbPoints )
         if( toprocess[position] == 0 ) {
            // For crisp points m1 is exactly 0 or 1, so the 0.5 test picks the bit.
            lbpcode[position] = (m1[position] < 0.5) ? 0 : 1;
            probabilities[position] = 1.;
            FillHistogram(position + 1);
            return;
         }// end if

         // m0 + m1 = 1, so the two branches split this point's weight without changing the pixel's
         // total.
         lbpcode[position] = 0;
         probabilities[position] = m0[position];
         FillHistogram(position + 1);

         lbpcode[position] = 1;
         probabilities[position] = m1[position];
         FillHistogram(position + 1);
      }// end FillHistogram

   }// end class FuzzyLBPThread
}// end class FuzzyLBP
