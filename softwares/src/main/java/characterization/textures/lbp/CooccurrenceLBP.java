/*
 * Turns a gray-level image into LBP codes and describes its texture in one of two ways: as
 * co-occurrence counts of those codes, or as Haralick features. The four-argument Compute reuses
 * the stored structuring element and delta, so Parameters must have set them first, along with the
 * uniform mode and the feature mode. The LBP filter writes its codes into an integer image that is
 * kept between calls. In NORMAL mode, four code-by-code matrices count horizontal, vertical,
 * diagonal and anti-diagonal pairs at distance delta and are flattened into one normalized vector;
 * in HARALICK mode, the code image and the four displacements go to the Haralick object.
 */
package characterization.textures.lbp;

import arrays.ArrayArithmetic;

import characterization.ComputableFeatures;
import characterization.textures.statisticalmatrices.com.Haralick;

import dv.DV;

import images.ImageComparator;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.StructuringElement;

import processing.reducer.LinearGLR;

/**
 * Cooccurrence LBP: cooccurrence matrices computed on the LBP texture image, using the displacements (d,0), (0,d), (d,d) and (-d,d).
 */
public class CooccurrenceLBP implements ComputableFeatures {
   public static final int CLASSICAL = 0;
   public static final int UNIFORM = 1;
   public static final int UNIFORM2 = 2;

   public static final int NORMAL = 11;
   public static final int HARALICK = 13;

   /**
    * The LBP filter also receives the uniform mode and the structuring element through this
    * class's setters, so both must be set through them.
    */
   private LocalBinaryPattern lbp = new LocalBinaryPattern();
   public Haralick haralick = new Haralick();
   private StructuringElement se = null;
   private int uniform = UNIFORM2;
   private int modefeatures = NORMAL;
   /**
    * In NORMAL mode this holds 4*size*size entries; in HARALICK mode it is the array returned by
    * haralick.Features().
    */
   private double[] features = null;
   private String[] names = null;

   /**
    * Counts indexed [code][code], each size x size, where size is the largest LUT code + 1; they
    * are zeroed and reused while size stays the same.
    */
   private int[][] matDr0;
   private int[][] matDrDr;
   private int[][] mat0Dr;
   private int[][] matmDrDr;

   /**
    * Integer image of LBP codes, reallocated only when the source dimensions change.
    */
   private BufferedImage resultlbp = null;
   private LinearGLR reducer = new LinearGLR();

   /**
    * Stays -1 until set; BuildDisplacements rejects any value <= 0, so Compute fails until a
    * positive delta has been given.
    */
   private int delta = -1;
   /**
    * dx/dy hold four displacements in the order (d,0), (d,d), (0,d), (-d,d); they are handed to
    * the Haralick computation.
    */
   private int dx[];
   private int dy[];

   @Override
   public void Compute( BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU ) {
      if( mask != null )
         throw new Error("Mask not supported (yet).");
      // Uses the se and delta stored by Parameters; with no earlier Parameters call, delta is
      // still -1 and BuildDisplacements throws.
      Compute( source, mask, se, ForbiddenValue, delta, nbCPU );
   }// end Compute

   public void Compute( BufferedImage source, BufferedImage mask, StructuringElement se, int ForbiddenValue, int delta, int nbCPU ) {
      BuildDisplacements(delta);
      setStructuringElement(se);

      int width = source.getWidth();
      int height = source.getHeight();
      int orderx = se.getSizeX() >> 1;
      int ordery = se.getSizeY() >> 1;

      int deltawidth = delta * width;
      if( resultlbp == null || !ImageTools.areDimensionsEqual(source, resultlbp) ) {
         resultlbp = null;
         resultlbp = ImageNew.Integer(width, height, 1);
      }
      // compute the LBP values
      BufferedImage image = null;
      // With a mask, a clone of the source is changed through ImageComparator using
      // ForbiddenValue, so the source passed in is not written.
      if( mask != null ) {
         image = ImageNew.Clone(source);
         ImageComparator.Compare(mask, "!=", 0, source, ForbiddenValue, image);
      }
      else
         image = source;

      lbp.Filter(image, se, resultlbp, nbCPU);
      // Number of gray levels passed to the Haralick computation: 256 for 8-bit sources, 65536
      // otherwise, raised to the number of LBP codes when that is larger.
      int maxgray = Math.max((source.getType() == BufferedImage.TYPE_BYTE_GRAY) ? 256 : 65536, lbp.getMaximumValueLut() + 1);

      // extract the normal features
      switch(modefeatures) {
         case NORMAL:
            int[] normal = ((DataBufferInt) resultlbp.getRaster().getDataBuffer()).getData();
            int size = lbp.getMaximumValueLut() + 1;
            // Same number of codes as the previous NORMAL call: the counters and features are
            // zeroed in place; features has the right length because the HARALICK branch nulls
            // matDr0.
            if( matDr0 != null && matDr0.length == size ) {
               for( int[] row : matDr0 )
                  Arrays.fill(row, 0);
               for( int[] row : matDrDr )
                  Arrays.fill(row, 0);
               for( int[] row : mat0Dr )
                  Arrays.fill(row, 0);
               for( int[] row : matmDrDr )
                  Arrays.fill(row, 0);
               Arrays.fill(features, 0);
            }
            else {
               matmDrDr = null;
               mat0Dr = null;
               matDrDr = null;
               matDr0 = null;

               matDr0 = new int[size][size];
               matDrDr = new int[size][size];
               mat0Dr = new int[size][size];
               matmDrDr = new int[size][size];
               features = new double[4 * size * size];
            }
            // The ends are pulled in by delta so that Pos + deltawidth + delta stays inside the
            // image; e.g. a 10x10 image, 3x3 element and delta 1 give x and y from 1 to 7, which
            // is 49 pixels.
            int endx = width - orderx - delta;
            int endy = height - ordery - delta;
            int y, x, Pos;

            for( y = ordery; y < endy; y++ ) {
               for( x = orderx, Pos = y * width + x; x < endx; x++, Pos++ ) {
                  int v0 = normal[Pos];
                  int vd0 = normal[Pos + delta];
                  int v0d = normal[Pos + deltawidth];
                  int vdd = normal[Pos + deltawidth + delta];

                  // Each visited pixel adds six counts: two horizontal pairs, two vertical pairs,
                  // one diagonal pair, and one anti-diagonal pair running from (x+d,y) to (x,y+d).
                  matDr0[v0][vd0]++;
                  matDr0[v0d][vdd]++;

                  mat0Dr[v0][v0d]++;
                  mat0Dr[vd0][vdd]++;

                  matDrDr[v0][vdd]++;
                  matmDrDr[vd0][v0d]++;
               }// end for x
            }// end for y

            // extraction
            int nb = 0;
            // Flattened in the order (d,0), (0,d), (d,d), (-d,d); nb ends as six times the visited
            // pixels, so after division the features sum to 1 (294 for the 49 pixels above).
            int pos = 0;
            for( y = 0; y < size; y++ ) {
               for( x = 0; x < size; x++ ) {
                  nb += matDr0[y][x];
                  features[pos++] = matDr0[y][x];
               }
            }
            for( y = 0; y < size; y++ ) {
               for( x = 0; x < size; x++ ) {
                  nb += mat0Dr[y][x];
                  features[pos++] = mat0Dr[y][x];
               }
            }
            for( y = 0; y < size; y++ ) {
               for( x = 0; x < size; x++ ) {
                  nb += matDrDr[y][x];
                  features[pos++] = matDrDr[y][x];
               }
            }
            for( y = 0; y < size; y++ ) {
               for( x = 0; x < size; x++ ) {
                  nb += matmDrDr[y][x];
                  features[pos++] = matmDrDr[y][x];
               }
            }

            ArrayArithmetic.Divide(features, nb, features);
            break;
         case HARALICK:
            haralick.Compute(resultlbp, mask, reducer, maxgray, -1, dx, dy);
            features = haralick.Features();
            names = haralick.FeaturesNames();
            // Nulling matDr0 forces the next NORMAL call to reallocate, since features now refers
            // to the Haralick array.
            matDr0 = null;
            break;
         default:
            throw new IllegalArgumentException("Mode of features extraction unknown.");
      }// end switch
   }// end Compute

   @Override
   public void Compute( DV dv, int nbCPU ) {
      throw new UnsupportedOperationException("Not implemented yet.");
   }// end Compute

   public void setUniform( int uniform ) {
      lbp.setUniform(uniform);
      this.uniform = uniform;
   }// end setUniform

   public int getUniform() {
      return uniform;
   }// end getUniform

   public StructuringElement getStructuringElement() {
      return se;
   }// end getStructuringElement

   public void setStructuringElement( StructuringElement se ) {
      lbp.setStructuringElement(se);
      this.se = se;
   }// end setStructuringElement

   /**
    * The arrays are rebuilt only when delta changes, so repeated calls with the same delta reuse
    * them.
    */
   private void BuildDisplacements( int delta ) {
      if( delta <= 0 )
         throw new IllegalArgumentException("delta <= 0.");
      if( this.delta == delta )
         return;
      this.delta = delta;
      this.dx = new int[] { delta, delta, 0, -delta };
      this.dy = new int[] { 0, delta, delta, delta };
   }// end BuildDisplacements

   @Override
   public void Parameters( Object... parameters ) {
      if( parameters.length != 4 )
         throw new IllegalArgumentException("Exactly 4 parameters required.");

      // The uniform mode is set on the LBP filter as well as stored here, before the structuring
      // element whose LUT is built with it.
      setUniform((Integer) parameters[1]);
      setStructuringElement((StructuringElement) parameters[0]);
      modefeatures = (Integer) parameters[2];
      BuildDisplacements((Integer) parameters[3]);
   }// end Parameters

   /**
    * Same order that Parameters(Object...) expects: element, uniform mode, feature mode, delta.
    */
   public List<Object> Parameters() {
      List<Object> params = new ArrayList<>(4);
      params.add(se);
      params.add(uniform);
      params.add(modefeatures);
      params.add(delta);
      return params;
   }// end Parameters

   @Override
   public double[] Features() {
      return features;
   }// end Features

   @Override
   public double Feature( int x ) {
      return features[x];
   }// end Feature

   @Override
   public String[] FeaturesNames() {
      return names;
   }// end FeaturesNames

   @Override
   synchronized public void Kill() {
      // Releases the LBP filter and every buffer; the object cannot compute again afterwards.
      lbp.Kill();
      lbp = null;
      haralick = null;
      se = null;
      features = null;
      names = null;
      matmDrDr = null;
      mat0Dr = null;
      matDrDr = null;
      matDr0 = null;
      resultlbp = null;
      reducer = null;
      dy = null;
      dx = null;
   }// end Kill

}// end class CooccurrenceLBP
