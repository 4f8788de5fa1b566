package images;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayFeatures;

import images.colorSpace.FloatCS;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;

/**
 * An <b>integral image</b> represents a <b>2D float map</b> in which the value at the location <b>(x,y)</b> is the sum of all the floats at
 * top left of <b>(x,y)</b> in the input 2D map (<b>image</b>):<br><br>
 * <pre style="margin-left:2em; font-size:0.9em;">&int&int<sub>x'&le;x,y'&le;y</sub>&nbsp;image(x',y')&nbsp;dx'&nbsp;dy'</pre>
 * By this definition, one can see that the feature summing the map in a rectangle starting from <b>(x<sub>1</sub>,y<sub>1</sub>)</b> to
 * <b>(x<sub>2</sub>,y<sub>2</sub>)</b> (all in [0,w[x[0,h[ where w and h are respectively the width and the height of <b>image</b>)
 * ca be computed as:
 * <pre style="margin-left:2em; font-size:0.9em;">value = integralsum(x<sub>2</sub>,y<sub>2</sub>) - integralsum(x<sub>1</sub>,y<sub>2</sub>) - integralsum(x<sub>2</sub>,y<sub>1</sub>) + integralsum(x<sub>1</sub>,y<sub>1</sub>)</pre>
 * Where <b>integralsum(x,y)</b> is the value at the position <b>(x,y)</b> in the integral image. If this last value is out of boundaries, we consider it to be <b>zero</b>.
*/

public class IntegralImage extends BufferedImage
{
 /**
  * Holds the backing array of the raster's data buffer, either float[] or double[] according to
  * dbtype; every Area and Compute method casts it to that type.
  */
 private Object data = null;
 /**
  * WidthMinus1 and HeightMinus1 are the largest valid column and row indices, used to clamp
  * rectangle corners in AreaDouble and AreaFloat.
  */
 private int dbtype, Width, Height, WidthMinus1, HeightMinus1;
 private ArrayFeatures AF = new ArrayFeatures();

/**
 * Creates an integral image with the size <b>width</b> x <b>height</b>. <b>DataBufferType</b> is the type of the buffer where the image data are stored:<br>
 * - <b>DataBuffer.TYPE_FLOAT</b> to choose a buffer of 32 bits floats,<br>
 * - <b>DataBuffer.TYPE_DOUBLE</b> to choose a buffer of 64 bits floats.
 * @param width the image width 
 * @param height the image height 
 * @param DataBufferType the type of the data which will compose the integral image (see above text for more details)
 */
 public IntegralImage(int width, int height, int DataBufferType)
 {
  // Any type other than TYPE_FLOAT builds a double color model, so an unsupported type still gets
  // through super() and is rejected only by the switch below.
  super(new ComponentColorModel(new FloatCS(6, 1), null, false, false, Transparency.OPAQUE, DataBufferType == DataBuffer.TYPE_FLOAT ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_DOUBLE),
        new ComponentColorModel(new FloatCS(6, 1), null, false, false, Transparency.OPAQUE, DataBufferType == DataBuffer.TYPE_FLOAT ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_DOUBLE).createCompatibleWritableRaster(width, height), false, null);
  
  
  switch (DataBufferType)
  {
    // Keeps a direct reference to the raster's array, so writes to data change the image pixels
    // with no copy.
    case DataBuffer.TYPE_FLOAT:  dbtype = DataBufferType; data = ((DataBufferFloat)(getRaster().getDataBuffer())).getData(); break;
    case DataBuffer.TYPE_DOUBLE: dbtype = DataBufferType; data = ((DataBufferDouble)(getRaster().getDataBuffer())).getData(); break;
    default: throw (new IllegalArgumentException("DataBuffer type not available for integral image."));
   }

  Width  = width;
  Height = height;
  WidthMinus1  = Width - 1;
  HeightMinus1 = Height - 1;
 }

/**
 * Creates an integral image from a source image. The same constraint on <b>DataBufferType</b> than the constructor {@link #IntegralImage(int, int, int)}&nbsp;are available.
 * @param image the source image 
 * @param DataBufferType the type of the data which will compose the integral image (see above text for more details)
 * @param normalize is <b>true</b>, the underlying data of <b>image</b> will be normalized between 0 and 1
 */
 public IntegralImage(BufferedImage image, int DataBufferType, boolean normalize)
 {
  // The chained constructor already sets the sizes; they are set again here from the same source
  // image.
  this(image.getWidth(), image.getHeight(), DataBufferType);
  Width  = image.getWidth();
  Height = image.getHeight();
  WidthMinus1  = Width - 1;
  HeightMinus1 = Height - 1;
  Compute(image, normalize);
 }

/**
 * Converts the source image to its integral image.
 * @param image the image to convert
 * @param normalize is <b>true</b>, the underlying data of <b>image</b> will be normalized between 0 and 1
 */
 public void Compute(BufferedImage image, boolean normalize)
 {
  // Pixels are copied by flat index, so this check ensures that source and destination share the
  // same width * height layout.
  if (ImageTools.areDimensionsEqual(image, this))
  {
   switch (dbtype)
   {
    case DataBuffer.TYPE_FLOAT:
    {
     float[] DataFloat = (float[])data;
     switch (image.getType())
     {
      case BufferedImage.TYPE_USHORT_GRAY:
      {
       short[] srcshort = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
       for (int pos=0, y=0 ; y<Height ; y++)
       {
        for (int x=0 ; x<Width ; x++, pos++)
        {
         // The mask turns the signed Java short into its unsigned 16-bit value, so 0xFFFF reads as
         // 65535, not -1.
         DataFloat[pos] = srcshort[pos] & 0xFFFF;
        }
       }
       srcshort = null;
      }
      break;

      case BufferedImage.TYPE_BYTE_GRAY:
      {
       byte[] srcbyte = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
       for (int pos=0, y=0 ; y<Height ; y++)
       {
        for (int x=0 ; x<Width ; x++, pos++)
        {
         // The mask turns the signed byte into 0..255; without it, 200 would read as -56.
         DataFloat[pos] = srcbyte[pos] & 0xFF;
        }
       }
       srcbyte = null;
      }
      break;

      default: throw (new IllegalArgumentException("Image type not supported."));
     }

     if (normalize == true)
     {
      float min   = (float) AF.Minimum(DataFloat);
      float max   = (float) AF.Maximum(DataFloat);
      // If every pixel has the same value, max - min is 0 and scale becomes Infinity.
      float scale = 1f / (max - min);
      ArrayArithmetic.Subtract(DataFloat, min, DataFloat);
      // Clamps any value below zero after the shift to 0, which bounds the range before scaling.
      ArrayComparator.Compare(DataFloat, ">=", 0f, DataFloat, 0f, DataFloat);
      ArrayArithmetic.Multiply(DataFloat, scale, DataFloat);
      // Clamps values above 1 after scaling, so the result stays within [0,1]; for example, min 10
      // and max 50 map 30 to 0.5.
      ArrayComparator.Compare(DataFloat, "<=", 1f, DataFloat, 1f, DataFloat);
     }

     DataFloat = null;
    }
    break; // end of DataBuffer.TYPE_FLOAT:

    case DataBuffer.TYPE_DOUBLE:
    {
     double[] DataDouble = (double[])data;
     switch (image.getType())
     {
      case BufferedImage.TYPE_USHORT_GRAY:
      {
       short[] srcshort = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
       for (int pos=0, y=0 ; y<Height ; y++)
       {
        for (int x=0 ; x<Width ; x++, pos++)
        {
         DataDouble[pos] = srcshort[pos] & 0xFFFF;
        }
       }
       srcshort = null;
      }
      break;

      case BufferedImage.TYPE_BYTE_GRAY:
      {
       byte[] srcbyte = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
       for (int pos=0, y=0 ; y<Height ; y++)
       {
        for (int x=0 ; x<Width ; x++, pos++)
        {
         DataDouble[pos] = srcbyte[pos] & 0xFF;
        }
       }
       srcbyte = null;
      }
      break;

      default: throw (new IllegalArgumentException("Image type not supported."));
     }

     if (normalize == true)
     {
      double min   = AF.Minimum(DataDouble);
      double max   = AF.Maximum(DataDouble);
      // With a constant image this divides by zero and gives Infinity, as in the float branch.
      double scale = 1 / (max - min);
      ArrayArithmetic.Subtract(DataDouble, min, DataDouble);
      ArrayComparator.Compare(DataDouble, ">=", 0.0, DataDouble, 0.0, DataDouble);
      ArrayArithmetic.Multiply(DataDouble, scale, DataDouble);
      ArrayComparator.Compare(DataDouble, "<=", 1.0, DataDouble, 1.0, DataDouble);
     }

     DataDouble = null;
    }
    break; // end of DataBuffer.TYPE_DOUBLE:
   }

   // The prefix sums must run after normalization, because the Area methods expect summed
   // normalized values.
   ComputeIntegralImage();

  }
  else throw (new IllegalArgumentException("This image and the image provided in parameter have different dimensions."));
 }

 /**
  * Turns the pixel array in place into inclusive prefix sums. Each cell holds the sum of all
  * pixels at or above and to the left of it. Row 0 is a running sum, and each later row adds its
  * running row sum to the cell directly above.
  */
 private void ComputeIntegralImage()
 {
  switch (dbtype)
  {
   case DataBuffer.TYPE_FLOAT:
   {
    float[] DataFloat = (float[])data;
    // Starts from the first pixel, so cell 0 already holds its own sum and the loop begins at 1. A
    // zero-width image would fail on this index.
    float rowSumFloat = DataFloat[0];
    int pos,x;
    for (pos=1 ; pos<Width ; pos++)
    {
     rowSumFloat += DataFloat[pos];
     DataFloat[pos] = rowSumFloat;
    }

    // pos carries over from the first loop as Width, the start of row 1, while posprev trails it
    // by exactly one row.
    for (int posprev=0, y=1 ; y < Height; y++)
    {
     rowSumFloat = 0;
     for (x=0 ; x < Width; x++, pos++, posprev++)
     {
      rowSumFloat += DataFloat[pos];
      // For example, with rows [1,2] and [3,4], row 1 becomes [1+3, 3+(3+4)] = [4,10].
      DataFloat[pos] = rowSumFloat + DataFloat[posprev];
     }
    }
   }
   break;

   case DataBuffer.TYPE_DOUBLE:
   {
    double[] DataDouble = (double[])data;
    double rowSumDouble = DataDouble[0];
    int pos,x;
    for (pos=1 ; pos < Width ; pos++)
    {
     rowSumDouble += DataDouble[pos];
     DataDouble[pos] = rowSumDouble;
    }

    for (int posprev=0, y=1 ; y < Height; y++)
    {
     rowSumDouble = 0;
     for (x=0 ; x < Width; x++, pos++, posprev++)
     {
      rowSumDouble += DataDouble[pos];
      DataDouble[pos] = rowSumDouble + DataDouble[posprev];
     }
    }
   }
   break;
  }
 }


/**
 * Returns the sum of the source image in the rectangle starting from <b>(x,y)</b> and of width <b>width</b>
 * and height <b>height</b>.<br>
 * If <b>width</b> or <b>height</b> is less than one, <b>x</b> or <b>y</b> must lead respectively to <b>x-1</b> and / or <b>y-1</b>.
 * @param x the abscissa of the rectangle
 * @param y the ordinate of the rectangle
 * @param width the rectangle width
 * @param height the rectangle height
 * @return the sum of the source image in the rectangle
 */
 public double AreaDouble(int x, int y, int width, int height)
 {
  // Shift coord <<-- [x, y]
  x--; y--;

  // Compute rectangle coord (new from 2D pts to recangle)
  int x2 = x+width;
  // Coordinates are shifted by one, so x,y point to the cell just before the rectangle and x2,y2
  // to its last cell. For example, x=0 and width=2 give x=-1 and x2=1.
  int y2 = y+height;

  // Clamping lets rectangles that extend past the right or bottom edge sum only their part inside
  // the image.
  if (WidthMinus1  < x)  x  = WidthMinus1;
  if (HeightMinus1 < y)  y  = HeightMinus1;
  if (WidthMinus1  < x2) x2 = WidthMinus1;
  if (HeightMinus1 < y2) y2 = HeightMinus1;

  double[] DataDouble = (double[])data;

  // A sums -x, -y
  double A = (x < 0 || y < 0) ? 0 : DataDouble[x + y *Width];

  // B sums x2, -y
  double B = (x2 < 0 || y < 0) ? 0 : DataDouble[x2 + y *Width];

  // C sums -x, y2
  double C = (x < 0 || y2 < 0) ? 0 : DataDouble[x + y2*Width];

  // D sums x2, y2
  double D = (x2 < 0 || y2 < 0) ? 0 : DataDouble[x2 + y2*Width];

  // This is inclusion-exclusion: A was subtracted twice, once through B and once through C, so it
  // is added back once.
  return D - B - C + A;
 }

/**
 * Fast Returns the sum of the source image in the rectangle starting from <b>(x,y)</b> and of width <b>width</b>
 * and height <b>height</b>.    <br>
 * Ensure <b>x</b>, <b>y</b>, <b>width-1</b> and <b>height-1</b> are strictly in [O,width-1]x[0,height-1].
 * @param x the abscissa of the rectangle
 * @param y the ordinate of the rectangle
 * @param width the rectangle width
 * @param height the rectangle height
 * @return the sum of the source image in the rectangle
 */
 public double AreaFastDouble(int x, int y, int width, int height)
 {
  // Shift coord <<-- [x, y] => [x-1,y-1]
  x--; y--;

  // Compute rectangle coord (new from 2D pts to recangle)
  int x2 = x+width;
  // There is no clamping, so the caller must keep the corners inside the image. A corner at -1,
  // from x or y equal to 0, counts as zero.
  int y2 = y+height;

  // A ClassCastException is thrown if the image was built with TYPE_FLOAT.
  double[] DataDouble = (double[])data;

  // A sums -x, -y
  double A = (x < 0 || y < 0) ? 0 : DataDouble[x  + y *Width];

  // B sums x2, -y
  double B = (y < 0) ? 0 : DataDouble[x2 + y *Width];

  // C sums -x, y2
  double C = (x < 0) ? 0 : DataDouble[x  + y2*Width];

  // D sums x2, y2
  double D = DataDouble[x2 + y2*Width];

  return D - B - C + A;
 }

/**
 * Returns the sum of the source image in the rectangle starting from <b>(x,y)</b> and of width <b>width</b>
 * and height <b>height</b>.<br>
 * If <b>width</b> or <b>height</b> is less than one, <b>x</b> or <b>y</b> must lead respectively to <b>x-1</b> and / or <b>y-1</b>.
 * @param x the abscissa of the rectangle
 * @param y the ordinate of the rectangle
 * @param width the rectangle width
 * @param height the rectangle height
 * @return the sum of the source image in the rectangle
 */
 public float AreaFloat(int x, int y, int width, int height)
 {
  // Shift coord <<-- [x, y]
  x--; y--;

  // Compute rectangle coord (new from 2D pts to rectangle)
  int x2 = x+width;
  int y2 = y+height;

  if (WidthMinus1  < x)  x  = WidthMinus1;
  if (HeightMinus1 < y)  y  = HeightMinus1;
  if (WidthMinus1  < x2) x2 = WidthMinus1;
  if (HeightMinus1 < y2) y2 = HeightMinus1;

  // A ClassCastException is thrown if the image was built with TYPE_DOUBLE.
  float[] DataFloat = (float[])data;

  // A sums -x, -y
  float A = (x < 0 || y < 0) ? 0 : DataFloat[x + y *Width];

  // B sums x2, -y
  float B = (x2 < 0 || y < 0) ? 0 : DataFloat[x2 + y *Width];

  // C sums -x, y2
  float C = (x < 0 || y2 < 0) ? 0 : DataFloat[x + y2*Width];

  // D sums x2, y2
  float D = (x2 < 0 || y2 < 0) ? 0 : DataFloat[x2 + y2*Width];

  return D - B - C + A;
 }

/**
 * Fast Returns the sum of the source image in the rectangle starting from <b>(x,y)</b> and of width <b>width</b>
 * and height <b>height</b>.    <br>
 * Ensure <b>x</b>, <b>y</b>, <b>width-1</b> and <b>height-1</b> are strictly in [O,width-1]x[0,height-1].
 * @param x the abscissa of the rectangle
 * @param y the ordinate of the rectangle
 * @param width the rectangle width
 * @param height the rectangle height
 * @return the sum of the source image in the rectangle
 */
 public float AreaFastFloat(int x, int y, int width, int height)
 {
  // Shift coord <<-- [x, y] => [x-1,y-1]
  x--; y--;

  // Compute rectangle coord (new from 2D pts to rectangle)
  int x2 = x+width;
  // The same caller constraints apply as for AreaFastDouble: the corners must lie inside the
  // image.
  int y2 = y+height;

  float[] DataFloat = (float[])data;

  // A sums -x, -y
  float A = (x < 0 || y < 0) ? 0 : DataFloat[x  + y *Width];

  // B sums x2, -y
  float B = (y < 0) ? 0 : DataFloat[x2 + y *Width];

  // C sums -x, y2
  float C = (x < 0) ? 0 : DataFloat[x  + y2*Width];

  // D sums x2, y2
  float D = DataFloat[x2 + y2*Width];

  return D - B - C + A;
 }


/**
 * Returns the underlying buffer <b>data</b>.
 * @return the underlying buffer data
 * @see #DataBufferType
 */
 public Object Data()
 {
  // Returns the live backing array, not a copy, so changes made by the caller alter the integral
  // image.
  return (data);
 }


/**
 * Returns the type of the buffer where the image data are stored.
 * @return either <b>DataBuffer.TYPE_FLOAT</b> or <b>DataBuffer.TYPE_DOUBLE</b>
 */
 public int DataBufferType()
 {
  return (dbtype);
 }
}
