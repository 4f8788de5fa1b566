/*
 * Computes the photometric opposite of an image or DV sample by sample, handing each source array
 * and the matching result array to ArrayArithmetic.Opposite. The allocating overloads build a
 * result from the source and call the two-argument forms, which check that dimensions and types
 * match before touching any data. Images are handled only as TYPE_CUSTOM rasters backed by int,
 * float or double buffers. DV data is handled channel by channel for the three gray types. No
 * state is kept, so parameters are ignored and cloning just builds a new instance.
 */
package processing.filters;

import arrays.ArrayArithmetic;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.util.List;

/**
 * Return the photometric opposite of the signal data.
 */
public class Opposite implements SignalFilter {

  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    // ImageNew.Same gives the result, and the two-argument overload fills it after rejecting a
    // mismatch in dimensions or type.
    BufferedImage result = ImageNew.Same(source);
    Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
    if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
      throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
    }
    switch (source.getType()) {
    case BufferedImage.TYPE_CUSTOM: {
      // For custom images, the element type of the backing buffer picks which pair of primitive
      // arrays is passed on. The casts on result hold because its type was checked above.
      switch (source.getRaster().getDataBuffer().getDataType()) {
      case DataBuffer.TYPE_INT:
        ArrayArithmetic.Opposite(((DataBufferInt) source.getRaster().getDataBuffer()).getData(),
            ((DataBufferInt) result.getRaster().getDataBuffer()).getData());
        break;
      case DataBuffer.TYPE_FLOAT:
        ArrayArithmetic.Opposite(((DataBufferFloat) source.getRaster().getDataBuffer()).getData(),
            ((DataBufferFloat) result.getRaster().getDataBuffer()).getData());
        break;
      case DataBuffer.TYPE_DOUBLE:
        ArrayArithmetic.Opposite(((DataBufferDouble) source.getRaster().getDataBuffer()).getData(),
            ((DataBufferDouble) result.getRaster().getDataBuffer()).getData());
        break;
      default:
        throw new IllegalArgumentException("DataBuffer type not supported.");
      }
      break;
    }
    default:
      throw new IllegalArgumentException("BufferedImage type not supported (yet).");
    }
  }

  public DV Filter(DV source, int nbCPU) {
    DV result = DvNew.Same(source);
    Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    if (!DvTools.areDimensionsAndTypeEqual(source, result)) {
      throw new IllegalArgumentException("DV source and result must have identic dimensions and types.");
    }

    switch (source.Type) {
    case DV.TYPE_INT_GRAY:
      // Channels are processed one at a time, from 0 to source.Channel - 1, with the same index on
      // result.
      for (int c = 0; c < source.Channel; c++) {
        ArrayArithmetic.Opposite(source.getDataBufferInt(c), result.getDataBufferInt(c));
      }
      break;
    case DV.TYPE_FLOAT_GRAY:
      for (int c = 0; c < source.Channel; c++) {
        ArrayArithmetic.Opposite(source.getDataBufferFloat(c), result.getDataBufferFloat(c));
      }
      break;
    case DV.TYPE_DOUBLE_GRAY:
      for (int c = 0; c < source.Channel; c++) {
        ArrayArithmetic.Opposite(source.getDataBufferDouble(c), result.getDataBufferDouble(c));
      }
      break;
    default:
      throw new IllegalArgumentException("DataBuffer type not supported.");
    }

  }

  @Override
  public void Parameters(Object... parameters) {
    /* None */
  }

  @Override
  public List<Object> Parameters() {
    // There are no parameters, so callers get null rather than an empty list.
    return null;
  }

  /**
   * Zero border effect is reported on every axis.
   */
  @Override
  public int BorderEffectSizeX() {
    return 0;
  }

  @Override
  public int BorderEffectSizeY() {
    return 0;
  }

  @Override
  public int BorderEffectSizeZ() {
    return 0;
  }

  @Override
  public SignalFilter Clone() {
    return new Opposite();
  }

}
