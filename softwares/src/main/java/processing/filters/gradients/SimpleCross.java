/*
 * Computes gradient magnitude with one-step central differences, for 2D images and for 3D DV
 * volumes. The 2D path builds StructuringElements from CrossX and CrossY, runs inner filters GX
 * and GY into cached images gx and gy, and combines them as sqrt(gx² + gy²). The DV path builds
 * three StructuringElement3D kernels, adds GZ, and combines three cached volumes per channel. GX
 * and GY serve both paths, and each Parameters call on them replaces the element they held, so
 * what they hold depends on the order of 2D, DV and HowCorrect calls. Elements and buffers are
 * built on demand and reused while size and type match.
 */
package processing.filters.gradients;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

  public class SimpleCross implements SignalGradient
  {
     /**
      * Weights the left neighbour of the centre −1 and the right neighbour +1, skipping the centre
      * itself.
      */
     public static final int
        [][] CrossX = new int[][]{{0,0,0},
        						  {-1,0,1},
        						  {0,0,0}};
     /**
      * The same pattern along the column: −1 above the centre and +1 below it.
      */
     public static final int
        [][] CrossY = new int[][]{{0,-1,0},
        						  {0,0,0},
        						  {0,1,0}};
     /**
      * Only the middle slice is nonzero and holds the CrossX pattern, so it takes no difference
      * along the outermost index.
      */
     public static final int
	        [][][] Cross3X = new int[][][]{{{0,0,0},
	        						    {0,0,0},
	        						    {0,0,0}  },
	        					{{0,0,0},
	        						  {-1,0,1},
	        						  {0,0,0}  },
	        					{{0,0,0},
	        						  {0,0,0},
	        						  {0,0,0}  }};
     /**
      * The middle slice holds the CrossY pattern; the outer slices are zero.
      */
     public static final int
	        [][][] Cross3Y = new int[][][]{{{0,0,0},
			    {0,0,0},
			    {0,0,0}  },
			{{0,-1,0},
				  {0,0,0},
				  {0,1,0}  },
			{{0,0,0},
				  {0,0,0},
				  {0,0,0}  }};
     /**
      * Nonzero only at the centres of the first and last slices (−1 and +1), giving the difference
      * along the outermost index.
      */
     public static final int
		        [][][] Cross3Z = new int[][][]{{{0,0,0},
				{0,-1,0},
				{0,0,0}  },
				{{0,0,0},
					  {0,0,0},
					  {0,0,0}  },
				{{0,0,0},
					  {0,1,0},
					  {0,0,0}  }};
     private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;
     private SignalGradient GX = new Gradient();
     private SignalGradient GY = new Gradient();
     private SignalGradient GZ = new Gradient();
     private StructuringElement sex = null;
     private StructuringElement sey = null; 
     /**
      * The 3D elements stay null until the first DV Filter call builds them.
      */
     private StructuringElement3D se3x = null;
     private StructuringElement3D se3y = null;
     private StructuringElement3D se3z = null;
     /**
      * The DV buffers are Killed before being dropped, while the BufferedImages gx and gy are only
      * dereferenced; Filter must not be called afterwards.
      */
     public void Kill()
     {
        if (sex != null) sex.Kill(); sex = null;
        if (sey != null) sey.Kill(); sey = null;
        if (se3x != null) se3x.Kill(); se3x = null;
        if (se3y != null) se3y.Kill(); se3y = null;
        if (se3z != null) se3z.Kill(); se3z = null;
        if (GX != null) GX.Kill(); GX = null;
        if (GY != null) GY.Kill(); GY = null;
        if (GZ != null) GZ.Kill(); GZ = null;
        gy = null;
        gx = null;
        if (g3x != null) g3x.Kill();
        if (g3y != null) g3y.Kill();
        if (g3z != null) g3z.Kill();
        g3z = null;
        g3y = null;
        g3x = null;
     }
     
     private BufferedImage gx;
     private BufferedImage gy;
     public BufferedImage Filter(BufferedImage source, int nbCPU)
     {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
     }
     public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
     {
        // This runs only when sex is null. A DV call sets the 3D kernels beside these, which a
        // Gradient keeps apart, so the 2D path still uses the 2D kernels.
        if (sex == null)
        {
           // Once these exist, later 2D calls skip this block, so GX and GY receive the 2D
           // elements here again only through HowCorrect.
           sex = new StructuringElement(CrossX);
           sey = new StructuringElement(CrossY);
           GX.Parameters(new Object[] {sex, HowCorrect});
           GY.Parameters(new Object[] {sey, HowCorrect});
        }
        // For example, repeated 256×256 byte images reuse gx and gy, while a 16-bit or differently
        // sized image replaces both.
        if (gx == null || ImageTools.areDimensionsAndTypeEqual(source, gx) == false)
        {
           gy = null;
           gx = null;
           gx = ImageNew.Same(source);
           gy = ImageNew.Same(source);
        }
        GX.Filter(source, gx, nbCPU);
        GY.Filter(source, gy, nbCPU);
        
        byte [] bbinx, bbiny, bbres;
        short [] sbinx, sbiny, sbres;
        switch( source.getType() )
        {
           case BufferedImage.TYPE_BYTE_GRAY:
              bbinx = ((DataBufferByte) gx.getRaster().getDataBuffer()).getData();
              bbiny = ((DataBufferByte) gy.getRaster().getDataBuffer()).getData();
              bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
              // Each index combines the two directional samples; for example, gx = 3 and gy = 4
              // give sqrt(9 + 16) = 5.
              for(int x = 0 ; x < bbres.length ; x++)
              {
                 bbres[x] = (byte)  Math.min(255, Math.sqrt( (  (  bbinx[x] & 0xFF ) * (  bbinx[x] & 0xFF  ) 
                    			 				                       + (  bbiny[x] & 0xFF ) * (  bbiny[x] & 0xFF  )  ) ) );
              }
              bbres = null;
              bbiny = null;
              bbinx = null;
              break;
           case BufferedImage.TYPE_USHORT_GRAY:
              sbinx = ((DataBufferUShort) gx.getRaster().getDataBuffer()).getData();
              sbiny = ((DataBufferUShort) gy.getRaster().getDataBuffer()).getData();
              sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
              for(int x = 0 ; x < sbres.length ; x++)
              {
                 sbres[x] = (short)Math.min(65535, Math.sqrt(   (  (long)(  sbinx[x] & 0xFFFF  ) * (  sbinx[x] & 0xFFFF  ) 
                 									+ (long)(  sbiny[x] & 0xFFFF  ) * (  sbiny[x] & 0xFFFF  )  )));
              }
              sbres = null;
              sbiny = null;
              sbinx = null;
              break;
           default:
              throw new IllegalArgumentException("Image type not supported (yet).");
        }
     }
     
     /**
      * Per-direction scratch volumes for the DV path, reused while the source dimensions and type
      * match.
      */
     private DV g3x;
     private DV g3y;
     private DV g3z;
     public DV Filter(DV source, int nbCPU)
     {
        DV result = DvNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
     }
     /**
      * Each channel is combined separately, and result must offer at least source.Channel byte
      * channels, each with as many samples as the directional volumes.
      */
     public void Filter(DV source, DV result, int nbCPU)
     {
        // This replaces whatever elements GX and GY held, including the 2D ones.
        if (se3x == null)
        {
           se3x = new StructuringElement3D(Cross3X);
           se3y = new StructuringElement3D(Cross3Y);
           se3z = new StructuringElement3D(Cross3Z);
           GX.Parameters(new Object[] {se3x, HowCorrect});
           GY.Parameters(new Object[] {se3y, HowCorrect});
           GZ.Parameters(new Object[] {se3z, HowCorrect});
        }
        if (g3x == null || DvTools.areDimensionsAndTypeEqual(source, g3x) == false)
        {
           g3z = null;
           g3y = null;
           g3x = null;
           g3x = DvNew.Same(source);
           g3y = DvNew.Same(source);
           g3z = DvNew.Same(source);
        }
        GX.Filter(source, g3x, nbCPU);
        GY.Filter(source, g3y, nbCPU);
        GZ.Filter(source, g3z, nbCPU);
        
        byte [] bbinx, bbiny, bbinz, bbres;
        // Only byte volumes are handled; the loop covers every channel and then returns.
        switch( source.Type )
        {
           case DV.TYPE_BYTE_GRAY: //byte
              for(int c = 0 ; c < source.Channel ; c++) {
                  bbinx = g3x.getDataBufferByte(c);
                  bbiny = g3y.getDataBufferByte(c);
                  bbinz = g3z.getDataBufferByte(c);
                  bbres = result.getDataBufferByte(c);
                  for(int x = 0 ; x < bbres.length ; x++)
                  {
                     // Three squared bytes sum to at most 195075, giving a square root up to about
                     // 441, which is clamped to 255 before the cast to byte.
                     bbres[x] = (byte)Math.min(255, Math.sqrt(	( (  bbinx[x] & 0xFF ) * (  bbinx[x] & 0xFF  ) 
                    		 								+ (  bbiny[x] & 0xFF ) * (  bbiny[x] & 0xFF  )
                    		 								+ (  bbinz[x] & 0xFF ) * (  bbinz[x] & 0xFF  )  ) ) );
                  }
                  bbres = null;
                  bbinz = null;
                  bbiny = null;
                  bbinx = null;
              }
              return;
           default:
              throw new IllegalArgumentException("DV type not supported (yet).");
        }
     }
     /**
      * When both kernel sets exist, the 3D ones are sent last, so GX and GY end up holding se3x
      * and se3y.
      */
     public void HowCorrect(int howcorrect)
     {
        HowCorrect = howcorrect;
        if (sex != null)
        {
           GX.Parameters(new Object[] {sex, HowCorrect});
           GY.Parameters(new Object[] {sey, HowCorrect});
        }
        if (se3x != null)
        {
           GX.Parameters(new Object[] {se3x, HowCorrect});
           GY.Parameters(new Object[] {se3y, HowCorrect});
           GZ.Parameters(new Object[] {se3z, HowCorrect});
        }
     }
     public int HowCorrect() { return HowCorrect; }
     public void Parameters(Object...parameters)
     {
        if (parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
        HowCorrect( (Integer) parameters[0]) ;
     }
     /**
      * Lists only the 2D elements and the mode; the 3D elements are not included.
      */
     public List<Object> Parameters()
     {
        List<Object> params = new ArrayList<Object>(3);
        params.add(sex);
        params.add(sey);
        params.add(HowCorrect);
        return params;
     }
     /**
      * One sample of border on each axis matches the one-neighbour reach of the 3×3 and 3×3×3
      * kernels.
      */
     public int BorderEffectSizeX() { return 1; }
     public int BorderEffectSizeY() { return 1; }
     public int BorderEffectSizeZ() { return 1; }
     
     /**
      * Only the mode is copied; the clone rebuilds its elements and buffers on first use in either
      * path.
      */
     public SignalGradient Clone()
     {
    	 SimpleCross clone = new SimpleCross();
        clone.HowCorrect(HowCorrect);
        return clone;
     }
  }
