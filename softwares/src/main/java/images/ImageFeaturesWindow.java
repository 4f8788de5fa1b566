/*
 * Computes statistics over an inclusive rectangular window (minx..maxx, miny..maxy) of a
 * BufferedImage: pixel counts, sums, means, central moments, extrema and contrast ratios,
 * optionally skipping pixels equal to a ForbiddenValue. Results are returned and also written into
 * the public static fields, which every call overwrites and all callers share. Compute relies on
 * this by calling Average first, which sets Integral and Size, then dividing its moment sums by
 * Size. Direct buffer access indexes pixel (x,y) at y*width+x times the channel count, so the data
 * buffer must begin at the image origin with a row stride equal to the width.
 */
package images;

import arrays.ArrayFeatures;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

public class ImageFeaturesWindow 
{
 /**
  * Last total written by either Sum overload, and hence by Integral, Average and Compute.
  */
 public static int Integral = 0;
 /**
  * Pixel count of the last window: the non-forbidden count from Counter, or the full window area
  * from the unfiltered Average.
  */
 public static int Size = 0;
 /**
  * Mean set by Compute; the Average methods return theirs without storing it here.
  */
 public static double Average = 0;
 public static double Variance = 0;
 /**
  * Square root of Variance, updated only by the filtered Compute.
  */
 public static double StandardDeviation = 0;
 
 /**
  * Fourth standardized moment m4/Variance^2, with no 3 subtracted.
  */
 public static double Kurtosis = 0;
 public static double Skewness = 0;
 
 
 
 /**
  * Counts the pixels in the inclusive window whose sample differs from ForbiddenValue, stores the
  * count in Size and returns it. For example minx=0, maxx=2, miny=0, maxy=1 examines 6 pixels.
  * Only single-band gray and binary images are accepted.
  */
 public static int Counter(BufferedImage source,
						   int minx,int miny,int maxx,int maxy,int ForbiddenValue)
 {
  int width=source.getWidth();
  
  Size = 0;
  
  
  switch(source.getType())
  {
   
   case BufferedImage.TYPE_BYTE_GRAY:
	byte[] bytebuffer=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
    // posori is the buffer index of the first pixel in row y, and pos walks along that row. The
    // mask with 255 reads the byte as unsigned, so a stored -1 compares as 255.
    for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
 	 for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
 	  if((bytebuffer[pos]&255)!=ForbiddenValue)
 	   Size++;
    bytebuffer=null;
    break;
   case BufferedImage.TYPE_USHORT_GRAY:
	  short[] shortbuffer=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
    	for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
      	if(((shortbuffer[pos])&0xFFFF)!=ForbiddenValue)
          Size++;
      shortbuffer=null;
      break;
   // Binary images pack several pixels per byte, so samples are read through the raster rather
   // than by buffer index.
   case BufferedImage.TYPE_BYTE_BINARY:
    WritableRaster wr=source.getRaster();
    for(int y=miny;y<=maxy;y++)
 	 for(int x=minx;x<=maxx;x++)
 	  if(wr.getSample(x,y,0)!=ForbiddenValue)
        Size++;
    wr=null;
    break;
   
   default:
    throw new IllegalArgumentException("Not yet implemented for this type of image.");
  }
  return Size;
 }
 
 // Sum of the pixel values in the region
 public static int Integral(BufferedImage source,
					        int minx,int miny,int maxx,int maxy)
 {
  return Sum(source,minx,miny,maxx,maxy);	
 }
 
 /**
  * Adds every sample in the inclusive window, summing all bands of colour pixels, and stores the
  * total in Integral. The int total wraps past Integer.MAX_VALUE; at 65535 per pixel that happens
  * after about 32,768 pixels.
  */
 public static int Sum(BufferedImage source,
		               int minx,int miny,int maxx,int maxy)
 {
  int width=source.getWidth();
  
  Integral = 0;
  
  switch(source.getType())
  {
   // Each pixel contributes the sum of its three bands; for example a pixel with bands 10, 20 and
   // 30 adds 60.
   case BufferedImage.TYPE_INT_RGB:
   case BufferedImage.TYPE_INT_BGR:
    WritableRaster wr=source.getRaster();
    for(int y=miny;y<=maxy;y++)
 	 for(int x=minx;x<=maxx;x++)
	  Integral=Integral+wr.getSample(x,y,0)+wr.getSample(x,y,1)+wr.getSample(x,y,2);
    wr=null;
    break;
   // Bands are interleaved, so a row spans width*channel bytes and pos steps channel bytes per
   // pixel. With width 4, three channels and miny 1, the first row starts at index 12. For
   // 4BYTE_ABGR the alpha byte is summed along with the colour bytes.
   case BufferedImage.TYPE_3BYTE_BGR:
   case BufferedImage.TYPE_4BYTE_ABGR:
	int channel=source.getRaster().getNumBands();
	int widthchannel=width*channel;

	byte[] bytebuffercolor=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
    for(int y=miny,posori=miny*widthchannel;y<=maxy;y++,posori+=widthchannel)
 	 for(int x=minx,pos=posori+minx*channel;x<=maxx;x++,pos+=channel)
 	  for(int c=0;c<channel;c++)
 	   Integral+=(bytebuffercolor[pos+c]&255);
    bytebuffercolor=null;
    break;
   case BufferedImage.TYPE_USHORT_GRAY:
	  short[] shortbuffer=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
    	for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
          Integral+=(shortbuffer[pos]&0xFFFF);
      shortbuffer=null;
      break;
  case BufferedImage.TYPE_BYTE_GRAY:
    byte[] bytebuffer=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
    for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
      for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
          Integral+=(bytebuffer[pos]&255);
      bytebuffer=null;
      break;
   case BufferedImage.TYPE_BYTE_BINARY:
	 WritableRaster wr2=source.getRaster();
	 for(int y=miny;y<=maxy;y++)
      for(int x=minx;x<=maxx;x++)
        Integral+=wr2.getSample(x,y,0);
	 wr2=null;
	 break;
    default:
	 throw new IllegalArgumentException("Not yet implemented for this type of image.");
  }
  return Integral;
 }
 
 
 
 
 
 public static int Integral(BufferedImage source,
	                        int minx,int miny,int maxx,int maxy,int ForbiddenValue)
 {
  return Sum(source,minx,miny,maxx,maxy,ForbiddenValue);	
 }
 
 /**
  * Like the unfiltered Sum, but each sample equal to ForbiddenValue is left out. For interleaved
  * byte images the test applies to each channel separately, so a pixel can contribute some bands
  * and not others.
  */
 public static int Sum(BufferedImage source,
	                   int minx,int miny,int maxx,int maxy,int ForbiddenValue)
 {
  int width=source.getWidth();
  
  Integral = 0;
  
  switch(source.getType())
  {
   // The packed int case adds all three bands without comparing them to ForbiddenValue.
   case BufferedImage.TYPE_INT_RGB:
   case BufferedImage.TYPE_INT_BGR:
    WritableRaster wr=source.getRaster();
    for(int y=miny;y<=maxy;y++)
 	 for(int x=minx;x<=maxx;x++)
 	  Integral=Integral+wr.getSample(x,y,0)+wr.getSample(x,y,1)+wr.getSample(x,y,2);
    wr=null;
    break;
   case BufferedImage.TYPE_3BYTE_BGR:
   case BufferedImage.TYPE_4BYTE_ABGR:
	int channel=source.getRaster().getNumBands();
	int widthchannel=width*channel;

	byte[] bytebuffercolor=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
    for(int y=miny,posori=miny*widthchannel;y<=maxy;y++,posori+=widthchannel)
 	 for(int x=minx,pos=posori+minx*channel;x<=maxx;x++,pos+=channel)
 	  for(int c=0;c<channel;c++)
 	   if((bytebuffercolor[pos+c]&255)!=ForbiddenValue)
        Integral+=(bytebuffercolor[pos+c]&255);
    bytebuffercolor=null;
    break;
   case BufferedImage.TYPE_BYTE_GRAY:
    byte[] bytebuffer=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
    for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
 	 for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
 	  if((bytebuffer[pos]&0xFF)!=ForbiddenValue)
        Integral+=(bytebuffer[pos]&255);
    bytebuffer=null;
    break;
   case BufferedImage.TYPE_USHORT_GRAY:
	  short[] shortbuffer=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
    	for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
      	if((shortbuffer[pos]&0xFFFF)!=ForbiddenValue)
          Integral+=(shortbuffer[pos]&0xFFFF);
      shortbuffer=null;
      break;
   case BufferedImage.TYPE_BYTE_BINARY:
	 WritableRaster wr2=source.getRaster();
	 for(int y=miny;y<=maxy;y++)
      for(int x=minx;x<=maxx;x++)
       if(wr2.getSample(x,y,0)!=ForbiddenValue)
         Integral+=wr2.getSample(x,y,0);
	 wr2=null;
	 break;
    default:
	 throw new IllegalArgumentException("Not yet implemented for this type of image.");
  }
  return Integral;
 }
 
 
 /**
  * Divides the window total by the full window area. For example a 4x2 window summing to 400 gives
  * 50.0. Integral and Size are overwritten.
  */
 public static double Average(BufferedImage image,
		                      int minx,int miny,int maxx,int maxy)
 {
  Integral = Sum(image,minx,miny,maxx,maxy);
  Size = (maxx-minx+1) * (maxy-miny+1);

  return (double)Integral/Size;
 }

 
 /**
  * Divides the filtered total by the non-forbidden count from Counter. When every pixel is
  * forbidden both are 0 and the result is NaN. Counter rejects colour types, so colour images
  * throw here after Sum has already run.
  */
 public static double Average(BufferedImage image,
               			      int minx,int miny,int maxx,int maxy,int ForbiddenValue)
 {
  Integral = Integral(image,minx,miny,maxx,maxy,ForbiddenValue);
  Size = Counter(image,minx,miny,maxx,maxy,ForbiddenValue);

  return (double)Integral/Size;
 }
 
 /// WARNING
 /// Integral and Size are not detailed for Variance/Skewness/Kurtosis
 ///
 public static void Compute(BufferedImage source,
 		                    int minx,int miny,int maxx,int maxy,int ForbiddenValue)
 {
  // Only TYPE_BYTE_GRAY and TYPE_USHORT_GRAY are handled below; any other type passing this check
  // reaches the default branch.
  if (!ImageTools.isGrayLevel(source))
    throw new IllegalArgumentException("Gray level image required.");
  
  // Besides the mean, this call leaves the non-forbidden count in Size, which the divisions after
  // the switch rely on.
  Average = Average(source,minx,miny,maxx,maxy,ForbiddenValue);
  
  int width=source.getWidth();
  
  Variance = 0;
  
  Kurtosis = 0;
  Skewness = 0;

  switch(source.getType())
  {
    case BufferedImage.TYPE_USHORT_GRAY:
      int v;
      short[] shortbuffer=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
      {
	   for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
        if(((v=(shortbuffer[pos]&0xFFFF))!=ForbiddenValue))
        {
         // Accumulates the second, third and fourth powers of each deviation from the mean for the
         // central moments.
         Variance = Variance + Math.pow(v-Average,2);
         
         Skewness += Math.pow(v-Average,3);
         
         Kurtosis += Math.pow(v-Average,4);
        } 
      }
      shortbuffer=null;
      break;
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
	  {
	   for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
         if(((v=(bytebuffer[pos]&0xFF))!=ForbiddenValue))
         {
          Variance = Variance + Math.pow(v-Average,2);
        
          Skewness += Math.pow(v-Average,3);
        
          Kurtosis += Math.pow(v-Average,4);
         }  
      }
      bytebuffer=null;
      break;
    default:
      throw new IllegalArgumentException("Not yet implemented for this type of image.");
  }
  
  // Dividing by Size rather than Size-1 gives the population variance.
  Variance /= Size;
  
  Skewness /= Size;
  Kurtosis /= Size;
  // Standardizes the moments. For the two values 1 and 3: mean 2, m2=1, m3=0, m4=1, so Skewness is
  // 0 and Kurtosis is 1. A constant window has Variance 0 and both become NaN.
  Skewness /= Math.pow(Variance,1.5);
  Kurtosis /= Math.pow(Variance,2);
  
  StandardDeviation = Math.sqrt(Variance);
 }
 
 
 public static void Compute(BufferedImage source,
		                    int minx,int miny,int maxx,int maxy)
 {
  if (!ImageTools.isGrayLevel(source))
    throw new IllegalArgumentException("Gray level image required.");
  
  // Sets Size to the whole window area, which divides every moment below because no pixel is
  // excluded.
  Average = Average(source,minx,miny,maxx,maxy);
  
  int width=source.getWidth();
  
  Variance = 0;
  
  Kurtosis = 0;
  Skewness = 0;

  switch(source.getType())
  {
    case BufferedImage.TYPE_USHORT_GRAY:
      int v;
      short[] shortbuffer=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
      {
	   for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
        {
         v=shortbuffer[pos]&0xFFFF;
         
         Variance += Math.pow(v-Average,2);
         
         Skewness += Math.pow(v-Average,3);
         
         Kurtosis += Math.pow(v-Average,4);
        } 
      }
      shortbuffer=null;
      break;
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
	  {
	   for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
         {
          v=bytebuffer[pos]&0xFF;
        
          Variance += Math.pow(v-Average,2);
        
          Skewness += Math.pow(v-Average,3);
        
          Kurtosis += Math.pow(v-Average,4);
         }  
      }
      bytebuffer=null;
      break;
    default:
      throw new IllegalArgumentException("Not yet implemented for this type of image.");
  }
  
  Variance /= Size;
  
  Skewness /= Size;
  Kurtosis /= Size;
  Skewness /= Math.pow(Variance,1.5);
  Kurtosis /= Math.pow(Variance,2); 
 }
 
 
 /**
  * Scans the inclusive window for the smallest unsigned sample. The seed is the window's top-left
  * pixel, so a window with maxx<minx or maxy<miny returns that pixel without comparing.
  */
 public static int Minimum(BufferedImage source,
		                   int minx,int miny,int maxx,int maxy)
 {
  if (!ImageTools.isGrayLevel(source))
    throw new IllegalArgumentException("Gray level image required.");
  
  int width=source.getWidth();
  int min;
  
  switch(source.getType())
  {
    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
      min=shortbuffer[miny*width+minx]&0xFFFF;
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
        for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
         if(((shortbuffer[pos]&0xFFFF)<min))
           min=shortbuffer[pos]&0xFFFF;
      shortbuffer=null;
      break;
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
      min=bytebuffer[miny*width+minx]&0xFF;
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
        for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
         if(((bytebuffer[pos]&0xFF)<min))
           min=bytebuffer[pos]&0xFF;
      bytebuffer=null;
      break;
    default:
      throw new IllegalArgumentException("Not yet implemented for this type of image.");
  }
  
  return min;
 }
 
 /**
  * Smallest sample among pixels whose distance from (X,Y) is at most radius. The box is radius
  * rounded to the nearest integer, so radius 1.6 gives rad 2, a 5x5 box and a 25-entry buffer. The
  * box is not clipped, so (X,Y) must lie at least rad pixels inside the image or getSample throws.
  */
 public static int Minimum(BufferedImage image,
                           int X,int Y,double radius)
{
 if (!ImageTools.isGrayLevel(image))
	 throw new IllegalArgumentException("Gray level image required.");
	  
 Metric metric = new Euclidian();
	  
 WritableRaster wr=image.getRaster();
	  
 int rad = (int)(radius+0.5);
	   
 int minx = X-rad;
 int maxx = X+rad;
	   
 int miny = Y-rad;
 int maxy = Y+rad;
	   
 int[] buffer = new int[(2*rad+1)*(2*rad+1)];
	  
 int min;
	  
 int n = 0;
	   
 // Only band 0 is read, matching the gray-level requirement.
 for(int y=miny;y<=maxy;y++)
   for(int x=minx;x<=maxx;x++)
    if(metric.Distance(x, y, 0, X, Y, 0)<=radius)
      buffer[n++] = wr.getSample(x,y,0);
	   
  ArrayFeatures AF = new ArrayFeatures();
  // Only the samples inside the disk are considered
  min = AF.Minimum(n>0 ? Arrays.copyOf(buffer,n) : buffer);
	   
  metric = null;
  buffer = null;
  wr = null;
	   
	  
  return min;
}

 
 /**
  * Mirror of the window Minimum: the seed is the top-left pixel and the result is the largest
  * unsigned sample.
  */
 public static int Maximum(BufferedImage source,
		                   int minx,int miny,int maxx,int maxy)
 {
  if (!ImageTools.isGrayLevel(source))
    throw new IllegalArgumentException("Gray level image required.");
  
  int width=source.getWidth();
  int max;
  
  switch(source.getType())
  {
    case BufferedImage.TYPE_USHORT_GRAY:
      short[] shortbuffer=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
      max=shortbuffer[miny*width+minx]&0xFFFF;
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
        for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
         if(((shortbuffer[pos]&0xFFFF)>max))
           max=shortbuffer[pos]&0xFFFF;
      shortbuffer=null;
      break;
    case BufferedImage.TYPE_BYTE_GRAY:
      byte[] bytebuffer=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
      max=bytebuffer[miny*width+minx]&0xFF;
      for(int y=miny,posori=miny*width;y<=maxy;y++,posori+=width)
        for(int x=minx,pos=posori+minx;x<=maxx;x++,pos++)
           if(((bytebuffer[pos]&0xFF)>max))
             max=bytebuffer[pos]&0xFF;
      bytebuffer=null;
      break;
    default:
      throw new IllegalArgumentException("Not yet implemented for this type of image.");
  }
  
  return max;
 }
 
  /**
   * Mirror of the disk Minimum, taking the largest sample within radius of (X,Y).
   */
  public static int Maximum(BufferedImage image,
                            int X,int Y,double radius)
{
  if (!ImageTools.isGrayLevel(image))
	 throw new IllegalArgumentException("Gray level image required.");
	  
  Metric metric = new Euclidian();
	  
  WritableRaster wr=image.getRaster();
	  
  int rad = (int)(radius+0.5);
	   
  int minx = X-rad;
  int maxx = X+rad;
	   
  int miny = Y-rad;
  int maxy = Y+rad;
	   
  // (2*rad+1)^2 is the box area, the most pixels the disk test can keep, so n never exceeds the
  // buffer.
  int[] buffer = new int[(2*rad+1)*(2*rad+1)];
	  
  int max;
	  
  int n = 0;
	   
  for(int y=miny;y<=maxy;y++)
    for(int x=minx;x<=maxx;x++)
     if(metric.Distance(x, y, 0, X, Y, 0)<=radius)
      buffer[n++] = wr.getSample(x,y,0);
	   
  ArrayFeatures AF = new ArrayFeatures();
  // Only the samples inside the disk are considered
  max = AF.Maximum(n>0 ? Arrays.copyOf(buffer,n) : buffer);
	   
  metric = null;
  buffer = null;
  wr = null;
	   
	  
  return max;
}

 
 /**
  * Range divided by mean. For example min 20, max 100 and mean 50 give 1.6. The Average call also
  * overwrites Integral and Size. A mean of 0 yields Infinity or NaN.
  */
 public static double Contrast(BufferedImage image,
		                       int minx,int miny,int maxx,int maxy)
 {
  return ((double)((Maximum(image,minx,miny,maxx,maxy)-Minimum(image,minx,miny,maxx,maxy)))/Average(image,minx,miny,maxx,maxy));
 }
 
 /**
  * Michelson contrast. For example max 100 and min 20 give 80/120, about 0.667. When both are 0
  * the result is NaN, and the value stays within 0..1 because samples are unsigned.
  */
 public static double Michelson(BufferedImage image,
		                        int minx,int miny,int maxx,int maxy)
 {
  double min = Minimum(image,minx,miny,maxx,maxy);
  double max = Maximum(image,minx,miny,maxx,maxy);
	  
  return (max-min)/(max+min);
 }
 
 
}
