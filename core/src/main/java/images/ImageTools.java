/*
 * Static helpers that inspect BufferedImage pixel data: equality tests between two images, local
 * extremum tests on a pixel's 3x3 neighbourhood, all-zero and all-maximum checks, gray or colour
 * classification, and mirrored reads for coordinates outside an image. Fast paths pick the
 * concrete DataBuffer array class from the image type, cast to it and index the array directly in
 * row-major order with a row length equal to the image width. Other types fall back to per-sample
 * WritableRaster.getSample calls. areEqual relies on areDimensionsAndTypeEqual to make sure both
 * buffers share an element class before it casts them, and the extremum methods combine the
 * minimum and maximum tests.
 */
package images;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import mathematics.primitives.pointsTiTi.Coordinates;

public class ImageTools
{

  /**
   * Are the sames dimensions and sames data?
   * 
   * @param image1
   * @param image2
   * @return
   */
  public static boolean areEqual(BufferedImage image1, BufferedImage image2)
  {
    // Type and size are checked first, so the cast applied to image2 in each branch below is the
    // same one that is valid for image1.
    if (!areDimensionsAndTypeEqual(image1, image2)) {
      return false;
    }

    // The branch is picked from image1 only, which the previous check makes valid for image2 as
    // well. Byte-backed types, including packed TYPE_BYTE_BINARY, hand their whole backing arrays
    // to ArrayTools.AreEqual rather than comparing pixel by pixel.
    switch (image1.getType()) {
    case BufferedImage.TYPE_4BYTE_ABGR:
    case BufferedImage.TYPE_3BYTE_BGR:
    case BufferedImage.TYPE_BYTE_GRAY:
    case BufferedImage.TYPE_BYTE_BINARY:
      return arrays.ArrayTools.AreEqual(
          ((DataBufferByte) image1.getRaster().getDataBuffer()).getData(),
          ((DataBufferByte) image2.getRaster().getDataBuffer()).getData());

    case BufferedImage.TYPE_INT_RGB:
    case BufferedImage.TYPE_INT_BGR:
    case BufferedImage.TYPE_INT_ARGB:
      return arrays.ArrayTools.AreEqual(
          ((DataBufferInt) image1.getRaster().getDataBuffer()).getData(),
          ((DataBufferInt) image2.getRaster().getDataBuffer()).getData());

    case BufferedImage.TYPE_USHORT_GRAY:
      return arrays.ArrayTools.AreEqual(
          ((DataBufferUShort) image1.getRaster().getDataBuffer()).getData(),
          ((DataBufferUShort) image2.getRaster().getDataBuffer()).getData());
    // A custom image's type constant says nothing about its storage, so the element kind is read
    // from the data buffer. areDimensionsAndTypeEqual has already confirmed that image2 uses the
    // same kind.
    case BufferedImage.TYPE_CUSTOM:
      DataBuffer db1 = image1.getRaster().getDataBuffer();
      switch (db1.getDataType()) {
      case DataBuffer.TYPE_DOUBLE:
        return arrays.ArrayTools.AreEqual(
            ((DataBufferDouble) image1.getRaster().getDataBuffer()).getData(),
            ((DataBufferDouble) image2.getRaster().getDataBuffer()).getData());
      case DataBuffer.TYPE_FLOAT:
        return arrays.ArrayTools.AreEqual(
            ((DataBufferFloat) image1.getRaster().getDataBuffer()).getData(),
            ((DataBufferFloat) image2.getRaster().getDataBuffer()).getData());
      case DataBuffer.TYPE_INT:
        return arrays.ArrayTools.AreEqual(
            ((DataBufferInt) image1.getRaster().getDataBuffer()).getData(),
            ((DataBufferInt) image2.getRaster().getDataBuffer()).getData());
      // Other custom element kinds, such as byte or short buffers inside a custom image, throw
      // instead of being compared.
      default:
        throw new IllegalArgumentException("DataBuffer type not supported.");
      }

    // Any type not listed above throws, for example TYPE_INT_ARGB_PRE or TYPE_BYTE_INDEXED.
    default:
      throw new IllegalArgumentException("Image type not supported.");
    }
  }

  /**
   * Are the sames dimensions and sames data?
   * 
   * @param image1
   * @param image2
   * @return
   */
  public static boolean areDimensionsAndValuesEqual(BufferedImage image1,
      BufferedImage image2)
  {
    // Unlike areEqual, the image types are not compared here. Samples are read as ints through the
    // raster, so a TYPE_BYTE_GRAY pixel of 200 equals a TYPE_USHORT_GRAY pixel of 200.
    if (!areDimensionsEqual(image1, image2)) {
      return false;
    }

    WritableRaster wr1 = image1.getRaster();
    WritableRaster wr2 = image2.getRaster();

    // A band-count mismatch is treated as a caller error and throws, while a size mismatch has
    // already returned false.
    if (wr1.getNumBands() != wr2.getNumBands()) {
      throw new IllegalArgumentException(
          "Images have differents number of bands/channels.");
    }

    int width = wr1.getWidth();
    int height = wr1.getHeight();
    int channel = wr1.getNumBands();

    // Scans row by row and returns at the first differing sample. An image with zero width or
    // height never enters the loop and returns true.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        for (int c = 0; c < channel; c++) {
          if (wr1.getSample(x, y, c) != wr2.getSample(x, y, c)) {
            return false;
          }
        }
      }
    }

    wr2 = null;
    wr1 = null;
    return true;
  }

  /**
   * Same image dimension ?
   * 
   * @param im1
   * @param im2
   * @return
   */
  public static boolean areDimensionsEqual(BufferedImage im1, BufferedImage im2)
  {
    // Only width and height are compared; type and pixel contents are ignored.
    return ((im1.getWidth() == im2.getWidth()) && (im1.getHeight() == im2
        .getHeight()));
  }

  /**
   * Same image dimension and hold same data type ?
   * 
   * @param im1
   * @param im2
   * @return
   */
  public static boolean areDimensionsAndTypeEqual(BufferedImage im1,
      BufferedImage im2)
  {
    // Different type constants can never be equal, so this returns before any raster is touched.
    if (im1.getType() != im2.getType()) {
      return false;
    }

    // Two TYPE_CUSTOM images can still store different element kinds, such as float and double.
    // areEqual casts by that kind, so the kinds must match as well.
    if (im1.getType() == BufferedImage.TYPE_CUSTOM
        &&
        im1.getRaster().getDataBuffer().getDataType() != im2.getRaster()
        .getDataBuffer().getDataType()) {
      return false;
    }

    return areDimensionsEqual(im1, im2);
  }

  /**
   * True if current pixel is strictly smaller than its 8 neighbhourg false else
   * (only with square and rectangle neighborhood)
   * 
   * @param source
   * @param x
   * @param y
   * @return
   */
  public static boolean isMinimumLocalStrict(BufferedImage source, int x, int y)
  {
    int v; // current value
    int width = source.getWidth();
    // Row-major index of the pixel in a single-band buffer. For x = 3, y = 2 and width 10, pos =
    // 23. The neighbours are pos±1, pos±width and the four diagonals, so the pixel must lie
    // strictly inside the image (1 <= x <= width-2, 1 <= y <= height-2) for these offsets to
    // address its real 3x3 window.
    int pos = y * width + x; // position

    switch (source.getType()) {
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      // Masking turns the signed byte into its unsigned level, so -56 becomes 200 and comparisons
      // follow the 0..255 intensity order.
      v = bytebuffer[pos] & 0xFF; // byte round in [-128;127]

      // A neighbour that is equal or lower rules the pixel out, so a tie with any of the eight
      // neighbours gives false. The checks stop at the first failure.
      if ((bytebuffer[pos - 1] & 0xFF) <= v) {
        return false;
      }
      if ((bytebuffer[pos + 1] & 0xFF) <= v) {
        return false;
      }

      if ((bytebuffer[pos - width] & 0xFF) <= v) {
        return false;
      }
      if ((bytebuffer[pos + width] & 0xFF) <= v) {
        return false;
      }

      if ((bytebuffer[pos - width - 1] & 0xFF) <= v) {
        return false;
      }
      if ((bytebuffer[pos - width + 1] & 0xFF) <= v) {
        return false;
      }
      if ((bytebuffer[pos + width - 1] & 0xFF) <= v) {
        return false;
      }
      if ((bytebuffer[pos + width + 1] & 0xFF) <= v) {
        return false;
      }

      bytebuffer = null;
      break;

    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer = ((DataBufferUShort) source.getRaster()
          .getDataBuffer()).getData();
      // Same test on 16-bit data. Masking with 0xFFFF maps a stored -1 to 65535 so that high
      // levels are not read as negative.
      v = shortbuffer[pos] & 0xFFFF; // short round in [+0;65535]

      if ((shortbuffer[pos - 1] & 0xFFFF) <= v) {
        return false;
      }
      if ((shortbuffer[pos + 1] & 0xFFFF) <= v) {
        return false;
      }

      if ((shortbuffer[pos - width] & 0xFFFF) <= v) {
        return false;
      }
      if ((shortbuffer[pos + width] & 0xFFFF) <= v) {
        return false;
      }

      if ((shortbuffer[pos - width - 1] & 0xFFFF) <= v) {
        return false;
      }
      if ((shortbuffer[pos - width + 1] & 0xFFFF) <= v) {
        return false;
      }
      if ((shortbuffer[pos + width - 1] & 0xFFFF) <= v) {
        return false;
      }
      if ((shortbuffer[pos + width + 1] & 0xFFFF) <= v) {
        return false;
      }

      shortbuffer = null;
      break;

    default:
      // Colour, binary and custom images throw; only the two single-band gray types are handled.
      throw new IllegalArgumentException("Image type not supported.");
    }
    return true;
  }

  /**
   * True if current pixel is strictly greatest as its 8 neighbhourg false else
   * (only with square and rectangle neighborhood)
   * 
   * @param source
   * @param x
   * @param y
   * @return
   */
  public static boolean isMaximumLocalStrict(BufferedImage source, int x, int y)
  {
    int v; // current value
    int width = source.getWidth();
    // Same indexing and interior-pixel requirement as isMinimumLocalStrict. Here every neighbour
    // must be strictly lower, so any neighbour equal or higher returns false.
    int pos = y * width + x; // position

    switch (source.getType()) {
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      v = bytebuffer[pos] & 0xFF; // byte round in [-128;127]

      if ((bytebuffer[pos - 1] & 0xFF) >= v) {
        return false;
      }
      if ((bytebuffer[pos + 1] & 0xFF) >= v) {
        return false;
      }

      if ((bytebuffer[pos - width] & 0xFF) >= v) {
        return false;
      }
      if ((bytebuffer[pos + width] & 0xFF) >= v) {
        return false;
      }

      if ((bytebuffer[pos - width - 1] & 0xFF) >= v) {
        return false;
      }
      if ((bytebuffer[pos - width + 1] & 0xFF) >= v) {
        return false;
      }
      if ((bytebuffer[pos + width - 1] & 0xFF) >= v) {
        return false;
      }
      if ((bytebuffer[pos + width + 1] & 0xFF) >= v) {
        return false;
      }

      bytebuffer = null;
      break;

    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer = ((DataBufferUShort) source.getRaster()
          .getDataBuffer()).getData();
      v = shortbuffer[pos] & 0xFFFF; // short round in [+0;65535]

      if ((shortbuffer[pos - 1] & 0xFFFF) >= v) {
        return false;
      }
      if ((shortbuffer[pos + 1] & 0xFFFF) >= v) {
        return false;
      }

      if ((shortbuffer[pos - width] & 0xFFFF) >= v) {
        return false;
      }
      if ((shortbuffer[pos + width] & 0xFFFF) >= v) {
        return false;
      }

      if ((shortbuffer[pos - width - 1] & 0xFFFF) >= v) {
        return false;
      }
      if ((shortbuffer[pos - width + 1] & 0xFFFF) >= v) {
        return false;
      }
      if ((shortbuffer[pos + width - 1] & 0xFFFF) >= v) {
        return false;
      }
      if ((shortbuffer[pos + width + 1] & 0xFFFF) >= v) {
        return false;
      }

      shortbuffer = null;
      break;

    default:
      throw new IllegalArgumentException("Image type not supported.");
    }
    return true;
  }

  /**
   * isExtremumLocalStrict
   * 
   * @param source
   * @param x
   * @param y
   * @return
   */
  public static boolean isExtremumLocalStrict(BufferedImage source, int x,
      int y)
  {
    // A pixel cannot be both a strict minimum and a strict maximum, so the order only affects
    // cost: the minimum test runs first and the maximum test runs only when it fails. Unsupported
    // types throw from the first call.
    return (isMinimumLocalStrict(source, x, y) || isMaximumLocalStrict(source,
        x, y));
  }

  /**
   * True if current pixel is the smallest of its 8 neighbhourg false else (only
   * with square and rectangle neighborhood)
   * 
   * @param source
   * @param x
   * @param y
   * @return
   */
  public static boolean isMinimumLocal(BufferedImage source, int x, int y)
  {
    int val; // current value
    int width = source.getWidth();
    // Same indexing and interior-pixel requirement as the strict tests.
    int pos = y * width + x; // position

    switch (source.getType()) {
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      val = bytebuffer[pos] & 0xFF; // byte round in [-128;127]

      // ok records whether at least one neighbour is strictly higher, while a neighbour below val
      // returns false at once. With centre 5 and neighbours 5,5,5,5,5,5,5,6 the result is true;
      // with eight 5s it is false.
      boolean ok = false;

      int v = (bytebuffer[pos - 1] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (bytebuffer[pos + 1] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }

      v = (bytebuffer[pos - width] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (bytebuffer[pos + width] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }

      v = (bytebuffer[pos - width - 1] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (bytebuffer[pos - width + 1] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (bytebuffer[pos + width - 1] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (bytebuffer[pos + width + 1] & 0xFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }

      // A window with no higher neighbour is flat, and a plateau is rejected rather than counted
      // as a minimum.
      if (!ok) {
        return false;
      }

      bytebuffer = null;
      break;

    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer = ((DataBufferUShort) source.getRaster()
          .getDataBuffer()).getData();
      val = shortbuffer[pos] & 0xFFFF; // short round in [+0;65535]

      // ok and v are declared in the byte branch but share the switch block's scope, so this
      // branch has to assign them before use.
      ok = false;

      v = (shortbuffer[pos - 1] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (shortbuffer[pos + 1] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }

      v = (shortbuffer[pos - width] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (shortbuffer[pos + width] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }

      v = (shortbuffer[pos - width - 1] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (shortbuffer[pos - width + 1] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (shortbuffer[pos + width - 1] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }
      v = (shortbuffer[pos + width + 1] & 0xFFFF);
      if (v < val) {
        return false;
      }
      if (v > val) {
        ok = true;
      }

      if (!ok) {
        return false;
      }
      break;

    default:
      throw new IllegalArgumentException("Image type not supported.");
    }
    return true;
  }

  /**
   * True if current pixel is the greatest of its 8 neighbhourg false else (only
   * with square and rectangle neighborhood)
   * 
   * @param source
   * @param x
   * @param y
   * @return
   */
  public static boolean isMaximumLocal(BufferedImage source, int x, int y)
  {
    int val; // current value
    int width = source.getWidth();
    int pos = y * width + x; // position

    switch (source.getType()) {
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      val = bytebuffer[pos] & 0xFF; // byte round in [-128;127]

      // Mirror of isMinimumLocal: a higher neighbour returns false, and ok is set by a strictly
      // lower one. With centre 9 and neighbours 9,9,9,9,9,9,9,8 the result is true; a flat window
      // of 9s gives false.
      boolean ok = false;

      int v = (bytebuffer[pos - 1] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (bytebuffer[pos + 1] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }

      v = (bytebuffer[pos - width] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (bytebuffer[pos + width] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }

      v = (bytebuffer[pos - width - 1] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (bytebuffer[pos - width + 1] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (bytebuffer[pos + width - 1] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (bytebuffer[pos + width + 1] & 0xFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }

      if (!ok) {
        return false;
      }

      bytebuffer = null;
      break;

    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer = ((DataBufferUShort) source.getRaster()
          .getDataBuffer()).getData();
      val = shortbuffer[pos] & 0xFFFF; // short round in [+0;65535]

      ok = false;

      v = (shortbuffer[pos - 1] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (shortbuffer[pos + 1] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }

      v = (shortbuffer[pos - width] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (shortbuffer[pos + width] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }

      v = (shortbuffer[pos - width - 1] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (shortbuffer[pos - width + 1] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (shortbuffer[pos + width - 1] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }
      v = (shortbuffer[pos + width + 1] & 0xFFFF);
      if (v > val) {
        return false;
      }
      if (v < val) {
        ok = true;
      }

      if (!ok) {
        return false;
      }
      break;

    default:
      throw new IllegalArgumentException("Image type not supported.");
    }
    return true;
  }

  /**
   * isExtremumLocal
   * 
   * @param source
   * @param x
   * @param y
   * @return
   */
  public static boolean isExtremumLocal(BufferedImage source, int x, int y)
  {
    // On a flat 3x3 window both tests return false, so plateaus are never extrema. The minimum
    // test runs first.
    return (isMinimumLocal(source, x, y) || isMaximumLocal(source, x, y));
  }

  /**
   * Is the image full of 0 ?
   * 
   * @param source
   * @return
   */
  public static boolean isBlack(BufferedImage source)
  {
    // Byte types other than four-byte ABGR require every stored byte to be zero. In
    // TYPE_BYTE_BINARY each byte packs several pixels, so a zero byte means all of its pixels are
    // 0.
    switch (source.getType()) {
    case BufferedImage.TYPE_BYTE_GRAY:
    case BufferedImage.TYPE_3BYTE_BGR:
    case BufferedImage.TYPE_BYTE_BINARY:
      byte[] bytebuffer = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      for (int x = 0; x < bytebuffer.length; x++) {
        if (bytebuffer[x] != 0) {
          return false;
        }
      }
      break;

    case BufferedImage.TYPE_4BYTE_ABGR:
      // skips the alpha byte of each pixel
      byte[] bb = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      // Pixel i occupies bytes 4i..4i+3 in A,B,G,R order, so starting at 1 and stepping by 4
      // visits only the three colour bytes. A fully transparent pixel with black colour still
      // counts as black.
      for (int x = 1; x < bb.length; x = x + 4) {
        if (bb[x] != 0) {
          return false;
        }
        if (bb[x + 1] != 0) {
          return false;
        }
        if (bb[x + 2] != 0) {
          return false;
        }
      }
      break;

    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer = ((DataBufferUShort) source.getRaster()
          .getDataBuffer()).getData();
      for (int x = 0; x < shortbuffer.length; x++) {
        if (shortbuffer[x] != 0) {
          return false;
        }
      }
      break;

    default:
      // The fallback reads every band through the raster, so for int-packed types the alpha band
      // of TYPE_INT_ARGB is included, unlike the ABGR branch above.
      int width = source.getWidth();
      int height = source.getHeight();
      WritableRaster w = source.getRaster();
      int channel = w.getNumBands();

      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          for (int c = 0; c < channel; c++) {
            if (w.getSample(x, y, c) != 0) {
              return false;
            }
          }
        }
      }
      break;
    }
    return true;
  }

  /**
   * Looks for a non-zero pixel in the specified (x,y,width,height) area.
   * 
   * @param source
   * @return the coordinates of the first non-zero pixel found, or null if the
   *         area is full of 0
   */
  public static Coordinates isBlack(BufferedImage source, int startx,
      int starty, int width, int height)
  {
    int imwidth = source.getWidth();
    // The scanned rectangle is [startx, startx+width) by [starty, starty+height). It must lie
    // inside the image, because positions are not clamped. A zero or negative width or height
    // skips the loops and returns null.
    int ex = startx + width;
    int ey = starty + height;

    int extra = 0;

    switch (source.getType()) {
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      for (int y = starty; y < ey; y++) {
        int x = startx;
        // The third value passed to Coordinates is this buffer index; for pixel (4,2) in a 10-wide
        // gray image it is 24.
        int pos = y * imwidth + x;
        while (x < ex) {
          if (bytebuffer[pos] != 0) {
            return new Coordinates(x, y, pos);
          }
          x++;
          pos++;
        }
      }
      break;

    case BufferedImage.TYPE_4BYTE_ABGR:
      // Four-byte ABGR falls through into the BGR branch with extra = 1. That gives four bytes per
      // pixel and an offset one past the alpha byte, so only B, G and R are tested.
      extra = 1;
    case BufferedImage.TYPE_3BYTE_BGR:

      int channel = (3 + extra);
      byte[] bbrgb = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();

      for (int y = starty; y < ey; y++) {
        int x = startx;
        // For ABGR, image width 10 and pixel (2,1): pos = 4*(1*10+2)+1 = 49, so bytes 49..51 are
        // checked. For BGR the same pixel starts at 3*12 = 36. The returned third value is this
        // index of the pixel's first colour byte, whichever colour byte was non-zero.
        int pos = channel * (y * imwidth + x) + extra;
        while (x < ex) {
          if (bbrgb[pos] != 0) {
            return new Coordinates(x, y, pos);
          }
          if (bbrgb[pos + 1] != 0) {
            return new Coordinates(x, y, pos);
          }
          if (bbrgb[pos + 2] != 0) {
            return new Coordinates(x, y, pos);
          }
          x++;
          pos = pos + channel;
        }
      }
      break;

    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer = ((DataBufferUShort) source.getRaster()
          .getDataBuffer()).getData();
      for (int y = starty; y < ey; y++) {
        int x = startx;
        int pos = y * imwidth + x;
        while (x < ex) {
          if (shortbuffer[pos] != 0) {
            return new Coordinates(x, y, pos);
          }
          x++;
          pos++;
        }
      }
      break;

    // A binary image packs several pixels into each byte, so it is read through the raster.
    case BufferedImage.TYPE_BYTE_BINARY:
    default:
      WritableRaster w = source.getRaster();
      // channel reuses the variable declared in the BGR branch and here holds the raster's band
      // count. The third value returned is computed as channel*(y*imwidth+x), not read from the
      // buffer, so for a packed binary image it does not point at a byte.
      channel = w.getNumBands();

      for (int y = starty; y < ey; y++) {
        for (int x = startx; x < ex; x++) {
          for (int c = 0; c < channel; c++) {
            if (w.getSample(x, y, c) != 0) {
              return new Coordinates(x, y, (channel * (y * imwidth + x)));
            }
          }
        }
      }
      break;
    }
    return null;
  }

  /**
   * Is the image full of 255 ?
   * 
   * @param source
   * @return
   */
  public static boolean isWhite(BufferedImage source)
  {
    int width = source.getWidth();
    int height = source.getHeight();
    WritableRaster wr = source.getRaster();

    // For these two types every byte must equal (byte)255, which is -1 as a signed byte. Both
    // sides widen to int, so the test compares -1 with -1.
    switch (source.getType()) {
    case BufferedImage.TYPE_3BYTE_BGR:
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      for (int x = 0; x < bytebuffer.length; x++) {
        if (bytebuffer[x] != (byte) 255) {
          return false;
        }
      }
      break;

    case BufferedImage.TYPE_4BYTE_ABGR:
      // skips the alpha byte of each pixel
      byte[] bb = ((DataBufferByte) source.getRaster().getDataBuffer())
          .getData();
      // Same ABGR layout as in isBlack: colour bytes at offsets 1..3 of each four-byte pixel are
      // checked, and alpha is ignored.
      for (int x = 1; x < bb.length; x = x + 4) {
        if (bb[x] != (byte) 255) {
          return false;
        }
        if (bb[x + 1] != (byte) 255) {
          return false;
        }
        if (bb[x + 2] != (byte) 255) {
          return false;
        }
      }
      break;

    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer = ((DataBufferUShort) source.getRaster()
          .getDataBuffer()).getData();
      for (int x = 0; x < shortbuffer.length; x++) {
        // 65535 cast to short is -1 with all 16 bits set, matching a stored full-scale gray level.
        if (shortbuffer[x] != (short) 65535) {
          return false;
        }
      }
      break;

    // A one-bit binary image yields samples 0 or 1 through the raster, so white means every sample
    // in band 0 is 1.
    case BufferedImage.TYPE_BYTE_BINARY:
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if (wr.getSample(x, y, 0) != 1) {
            return false;
          }
        }
      }
      break;

    default:
      // The fallback reads bands 0 to 2 and compares each with 255, so it needs at least three
      // bands. Any further band, such as alpha in TYPE_INT_ARGB, is not checked.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if (wr.getSample(x, y, 0) != 255) {
            return false;
          }
          if (wr.getSample(x, y, 1) != 255) {
            return false;
          }
          if (wr.getSample(x, y, 2) != 255) {
            return false;
          }
        }
      }
      break;
    }
    wr = null;
    return true;
  }

  /**
   * True if the image has a single band and is not an int-packed RGB type.
   * 
   * @param image
   * @return
   */
  public static boolean isGrayLevel(BufferedImage image)
  {
    // Int-packed RGB types hold a whole pixel in one int but expose three or four bands, so they
    // are answered false directly. Any other image with exactly one band counts as gray, including
    // TYPE_BYTE_BINARY and TYPE_USHORT_GRAY.
    switch (image.getType()) {
    case BufferedImage.TYPE_INT_BGR:
    case BufferedImage.TYPE_INT_RGB:
    case BufferedImage.TYPE_INT_ARGB:
    case BufferedImage.TYPE_INT_ARGB_PRE:
      return false;
    default:
      return (image.getRaster().getNumBands() == 1 ? true : false);
    }
  }

  /**
   * True if the image is not gray level and has more than one band.
   * 
   * @param image
   * @return
   */
  public static boolean isColored(BufferedImage image)
  {
    // isGrayLevel already returns true for every single-band image outside the int-packed types,
    // so the remaining test reduces to the band count. TYPE_INT_RGB has 3 bands and gives true.
    if (isGrayLevel(image)) {
      return false;
    }
    return (image.getRaster().getNumBands() > 1 ? true : false);
  }

  /**
   * Mirror for deformation pixels
   * 
   * @param x
   * @param Size
   * @return
   */
  public static int Miror(int x, int Size)
  {
    // Reflects an index at both ends. A negative value flips to -x, so -3 becomes 3 and index 0 is
    // not repeated. A value at or above Size maps to 2*Size-1-x, so with Size 10, 10 becomes 9 and
    // 12 becomes 7, repeating the edge. One pass brings x from -(2*Size-1) to 2*Size-1 into [0,
    // Size-1]; with Size 10, 25 gives -6.
    if (x < 0) {
      x = -x;
    }
    if (x >= Size) {
      x = Size - (x - Size + 1);
    }
    return x;
  }

  /**
   * Mirror for deformation pixels
   * 
   * @param image
   * @param x
   * @param y
   * @param c
   * @return
   */
  public static int PixelMiror(BufferedImage image, int x, int y, int c)
  {
    // Applies the same reflection as Miror to x and y. After one pass each coordinate is below its
    // bound, but the upper reflection can drive it negative. In that case the method calls itself
    // with the new values until they land inside. With width 10, x = 25 gives -6, and the next
    // call turns that into 6.
    if (x < 0) {
      x = -x;
    }
    if (x >= image.getWidth()) {
      x = image.getWidth() - (x - image.getWidth() + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= image.getHeight()) {
      y = image.getHeight() - (y - image.getHeight() + 1);
    }
    // Only non-negativity needs checking here, because the reflection pass has already put each
    // coordinate below its bound.
    if (x >= 0 && y >= 0) {
      return image.getRaster().getSample(x, y, c);
    }
    return PixelMiror(image, x, y, c);
  }

  /**
   * Mirror for deformation pixels
   * 
   * @param image
   * @param x
   * @param y
   * @param c
   * @return
   */
  public static double PixelMirorDouble(BufferedImage image, int x, int y, int c)
  {
    // Same reflection and recursion as PixelMiror on an image, but the sample is read with
    // getSampleDouble, so float and double rasters keep their fractional values.
    if (x < 0) {
      x = -x;
    }
    if (x >= image.getWidth()) {
      x = image.getWidth() - (x - image.getWidth() + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= image.getHeight()) {
      y = image.getHeight() - (y - image.getHeight() + 1);
    }
    if (x >= 0 && y >= 0) {
      return image.getRaster().getSampleDouble(x, y, c);
    }
    return PixelMirorDouble(image, x, y, c);
  }

  /**
   * Mirror for deformation pixels
   * 
   * @param wr
   * @param x
   * @param y
   * @param c
   * @return
   */
  public static int PixelMiror(WritableRaster wr, int x, int y, int c)
  {
    // Same reflection and recursion as the image overload, with bounds taken from the raster's own
    // width and height, so getRaster is not called on each read.
    if (x < 0) {
      x = -x;
    }
    if (x >= wr.getWidth()) {
      x = wr.getWidth() - (x - wr.getWidth() + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= wr.getHeight()) {
      y = wr.getHeight() - (y - wr.getHeight() + 1);
    }
    if (x >= 0 && y >= 0) {
      return wr.getSample(x, y, c);
    }
    return PixelMiror(wr, x, y, c);
  }

  /**
   * Mirror for deformation pixels
   * 
   * @param wr
   * @param x
   * @param y
   * @param c
   * @return
   */
  public static double PixelMirorDouble(WritableRaster wr, int x, int y, int c)
  {
    // Raster-based counterpart of PixelMirorDouble; the bounds come from the raster and the sample
    // is returned as a double.
    if (x < 0) {
      x = -x;
    }
    if (x >= wr.getWidth()) {
      x = wr.getWidth() - (x - wr.getWidth() + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= wr.getHeight()) {
      y = wr.getHeight() - (y - wr.getHeight() + 1);
    }
    if (x >= 0 && y >= 0) {
      return wr.getSampleDouble(x, y, c);
    }
    return PixelMirorDouble(wr, x, y, c);
  }

  /**
   * Mirror for deformation pixels.
   * 
   * @param data
   * @param width
   * @param height
   * @param x
   * @param y
   * @return
   */
  public static int PixelMiror(byte[] data, int width, int height, int x, int y)
  {
    // Array version for a single-band byte buffer stored row-major with row length width; the
    // element is masked to 0..255. With width 4 and height 3, (x,y) = (-1,3) reflects to (1,2) and
    // reads data[9].
    if (x < 0) {
      x = -x;
    }
    if (x >= width) {
      x = width - (x - width + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= height) {
      y = height - (y - height + 1);
    }
    if (x >= 0 && y >= 0) {
      return data[y * width + x] & 0xFF;
    }
    return PixelMiror(data, width, height, x, y);
  }

  /**
   * Mirror for deformation pixels.
   * 
   * @param data
   * @param width
   * @param height
   * @param channel
   * @param x
   * @param y
   * @param c
   * @return
   */
  public static int PixelMiror(byte[] data, int width, int height,
      int channel, int x, int y, int c)
  {
    // Interleaved layout with channel samples per pixel, read at (y*width+x)*channel+c. With width
    // 4, channel 3, pixel (1,2) and c = 2, the index is 9*3+2 = 29.
    if (x < 0) {
      x = -x;
    }
    if (x >= width) {
      x = width - (x - width + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= height) {
      y = height - (y - height + 1);
    }
    if (x >= 0 && y >= 0) {
      return data[(y * width + x) * channel + c] & 0xFF;
    }
    return PixelMiror(data, width, height, channel, x, y, c);
  }

  /**
   * Mirror for deformation pixels.
   * 
   * @param data
   * @param width
   * @param height
   * @param x
   * @param y
   * @return
   */
  public static int PixelMiror(short[] data, int width, int height, int x, int y)
  {
    // Single-band 16-bit version; masking with 0xFFFF returns levels in 0..65535 instead of
    // negative shorts.
    if (x < 0) {
      x = -x;
    }
    if (x >= width) {
      x = width - (x - width + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= height) {
      y = height - (y - height + 1);
    }
    if (x >= 0 && y >= 0) {
      return data[y * width + x] & 0xFFFF;
    }
    return PixelMiror(data, width, height, x, y);
  }

  /**
   * Mirror for deformation pixels.
   * 
   * @param data
   * @param width
   * @param height
   * @param channel
   * @param x
   * @param y
   * @param c
   * @return
   */
  public static int PixelMiror(short[] data, int width, int height,
      int channel, int x, int y, int c)
  {
    // Interleaved 16-bit version using the same index formula as the byte overload, with each
    // sample masked to 0..65535.
    if (x < 0) {
      x = -x;
    }
    if (x >= width) {
      x = width - (x - width + 1);
    }
    if (y < 0) {
      y = -y;
    }
    if (y >= height) {
      y = height - (y - height + 1);
    }
    if (x >= 0 && y >= 0) {
      return data[(y * width + x) * channel + c] & 0xFFFF;
    }
    return PixelMiror(data, width, height, channel, x, y, c);
  }
}
