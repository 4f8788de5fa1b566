/*
 * Inverts the values of BufferedImages, DV volumes, image stacks, image files and double arrays,
 * mapping each sample to its opposite within its type's range. Each Filter that returns its result
 * allocates an output of the same kind and hands it to the matching in-place Filter, which checks
 * shapes and does all the arithmetic. Unsigned 8- and 16-bit samples become max minus value, and
 * signed int, float and double samples are negated. Binary samples flip between 0 and 1, and Lab,
 * HSV and HLS images get per-channel rules. nbCPU is passed along, but every loop here runs on the
 * calling thread.
 */
package processing.filters;

import arrays.ArrayNew;
import arrays.ArrayTools;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.List;

import stacks.StackNew;

import utils.strings.StringToolsImageDV;

/**
Invert image (white becomes black, black becomes white). 

Handles Gray/Color/Binary 2D images and 2D/3D DVs.

*/

public class Invert implements SignalFilter
{
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Filter(source,result,nbCPU);
		return result;
	}
	
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		//Check images
		if(!ImageTools.areDimensionsAndTypeEqual(source,result)) throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
		
		//Images sizes
		int largeur=source.getWidth();
		int hauteur=source.getHeight();		
		
		//Filter
		switch(source.getType())
		{
			// TYPE_CUSTOM images have no predefined layout that tells what their samples mean, so
			// they are dispatched first on colour space and then on buffer data type.
			case BufferedImage.TYPE_CUSTOM /*0*/:
			{
				WritableRaster wr=source.getRaster();
				WritableRaster wrr=result.getRaster();
		
				switch(source.getColorModel().getColorSpace().getType())
				{
					case ColorSpace.TYPE_Lab:
						for(int y=0;y<hauteur;y++) for(int x=0;x<largeur;x++)
						{
							// L is mirrored inside 0..100, so 30 becomes 70. The next two lines
							// simplify to 18-a and 7-b: for a=10, 174-(10+78)-78 gives 18-10=8.
							wrr.setSample(x,y,0,100-wr.getSampleDouble(x,y,0));
							wrr.setSample(x,y,1,174-(wr.getSampleDouble(x,y,1)+78)-78);
							wrr.setSample(x,y,2,199-(wr.getSampleDouble(x,y,2)+96)-96);
						}
						break;
						
					case ColorSpace.TYPE_HSV:
					case ColorSpace.TYPE_HLS:
						for(int y=0;y<hauteur;y++) for(int x=0;x<largeur;x++)
						{
							// Hue is in degrees, 0 up to 360: adding 180 mod 360 gives the opposite hue.
							wrr.setSample(x,y,0,(wr.getSampleDouble(x,y,0)+180)%360);
							// Saturation and value (or lightness) map s to 1-s, so 0.25 becomes
							// 0.75 on a 0..1 scale.
							wrr.setSample(x,y,1,1-wr.getSampleDouble(x,y,1));
							wrr.setSample(x,y,2,1-wr.getSampleDouble(x,y,2));
						}
						break;
						
					default:
						// Other custom colour spaces are inverted on the raw buffer by a sign
						// change, with no per-band rule. Byte and short custom buffers are not
						// handled in this branch and throw.
						switch(source.getRaster().getDataBuffer().getDataType())
						{
							case DataBufferInt.TYPE_INT:
								int[] intbufferin=((DataBufferInt)(source.getRaster().getDataBuffer())).getData();
								int[] intbufferout=((DataBufferInt)(result.getRaster().getDataBuffer())).getData();
								// The whole flat buffer is walked, so every band of every pixel is
								// negated and the loop needs no width or height.
								for(int x=0;x<intbufferin.length;x++)
								{
									//Negating MIN_VALUE overflows: clamp to MAX_VALUE
									if(intbufferin[x]==Integer.MIN_VALUE) intbufferout[x]=Integer.MAX_VALUE;
									else intbufferout[x]=-intbufferin[x];
								}	
								intbufferin=null;
								byte[] bytebufferout=null;
								break;
								
							case DataBufferFloat.TYPE_FLOAT:
								float[] floatbufferin=((DataBufferFloat)(source.getRaster().getDataBuffer())).getData();
								float[] floatbufferout=((DataBufferFloat)(result.getRaster().getDataBuffer())).getData();
								// For example, 0.3f becomes -0.3f, and 0.0f becomes -0.0f.
								for(int x=0;x<floatbufferin.length;x++)
								{
									//signed
									floatbufferout[x]=-floatbufferin[x];
								}	
								floatbufferin=null;
								floatbufferout=null;
								break;
								
							case DataBufferDouble.TYPE_DOUBLE:
								double[] doublebufferin=((DataBufferDouble)(source.getRaster().getDataBuffer())).getData();
								double[] doublebufferout=((DataBufferDouble)(result.getRaster().getDataBuffer())).getData();
								for(int x=0;x<doublebufferin.length;x++)
								{
									//signed
									doublebufferout[x]=-doublebufferin[x];
								}	
								doublebufferin=null;
								doublebufferout=null;
								break;
								
							default:
								throw new IllegalArgumentException("DataBuffer type not supported.");		
						}
						break;
				}
				wrr=null;
				wr=null;
				break;
			}
			// Byte images are inverted in place over the whole buffer, covering every colour band. On
			// 4BYTE_ABGR the alpha byte, first of each pixel, is copied unchanged.
			case BufferedImage.TYPE_3BYTE_BGR /*5*/:
			case BufferedImage.TYPE_4BYTE_ABGR /*6*/:
			case BufferedImage.TYPE_BYTE_GRAY /*10*/:
			{
				byte[] bytebufferin=((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
				byte[] bytebufferout=((DataBufferByte)(result.getRaster().getDataBuffer())).getData();		
				boolean alpha=source.getType()==BufferedImage.TYPE_4BYTE_ABGR;
				// Masking with 0xFF reads the signed byte as 0..255 before subtracting. A stored
				// -1 (255) becomes 0, and 16 becomes 239.
				for(int x=0;x<bytebufferin.length;x++) bytebufferout[x]=(alpha&&x%4==0)?bytebufferin[x]:(byte)(255-(bytebufferin[x]&0xFF));
				bytebufferin=null;
				bytebufferout=null;		
				break;
			}

			case BufferedImage.TYPE_INT_RGB /*1*/:
			case BufferedImage.TYPE_INT_ARGB /*2*/:
			case BufferedImage.TYPE_INT_BGR /*4*/:
			{
				WritableRaster wr=source.getRaster();
				WritableRaster wrr=result.getRaster();
				// Each band is handled as an 8-bit sample. For TYPE_INT_ARGB the alpha band, band 3,
				// is copied unchanged.
				for(int b=0;b<wrr.getNumBands();b++) for(int y=0;y<hauteur;y++) for(int x=0;x<largeur;x++) wrr.setSample(x, y, b, b==3?wr.getSample(x, y, b):255-wr.getSample(x, y, b));
				wrr=null;
				wr=null;
				break;
			}

			case BufferedImage.TYPE_BYTE_BINARY /*12*/:
			{
				WritableRaster wr=source.getRaster();
				WritableRaster wrr=result.getRaster();
				// Binary samples are 0 or 1, so 1-s swaps them. The raster is read per pixel
				// rather than from the buffer because several packed pixels share one byte.
				for(int y=0;y<hauteur;y++) for(int x=0;x<largeur;x++) wrr.setSample(x, y, 0, 1-wr.getSample(x, y, 0));
				wrr=null;
				wr=null;
				break;
			}
			
			case BufferedImage.TYPE_USHORT_GRAY /*11*/:
			{
				short[] shortbufferin=((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
				short[] shortbufferout=((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();
				// Masking with 0xFFFF turns the signed short into 0..65535 first. A stored -1
				// (65535) becomes 0, and 1000 becomes 64535.
				for(int x=0;x<shortbufferin.length;x++) shortbufferout[x]=(short)(65535-(shortbufferin[x]&0xFFFF));
				shortbufferin=null;
				shortbufferout=null;
				break;
			}

			default: throw new IllegalArgumentException("BufferedImage type not supported.");
		}	
	}
	

	/**
	 * Allocates a DV matching source and fills it through the in-place DV overload.
	 */
	public DV Filter(DV source, int nbCPU)
	{
		DV result=DvNew.Same(source);
		Filter(source,result,nbCPU);
		return result;
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		//Check DVs
		if(!DvTools.areDimensionsAndTypeEqual(source,result)) throw new IllegalArgumentException("DV have different types or dimensions.");
		
		//Filter
		int type=source.Type;
		int i;
		float[] fbin;			float[] fbout;
		short[] sbin;			short[] sbout;
		byte[] bbin;				byte[] bbout;
		int[] ibin;				int[] ibout;
		double[] dbin;		double[] dbout;

		// Each channel has its own flat buffer, so every case loops over source.Channel and
		// inverts each buffer end to end into result's buffer for the same channel.
		switch(type)
		{
			case DV.TYPE_FLOAT_GRAY: //float
				for(int c=0;c<source.Channel;c++)
				{
					//Data buffer 1D
					fbin=source.getDataBufferFloat(c);
					fbout=result.getDataBufferFloat(c);
					for(i=0;i<fbin.length;i++)fbout[i]=-fbin[i];
					fbout=null;
					fbin=null;
				}
				break;
					
			case DV.TYPE_BYTE_GRAY: //unsigned byte
				for(int c=0;c<source.Channel;c++)
				{
					//Data buffer 1D
					bbin=source.getDataBufferByte(c);
					bbout=result.getDataBufferByte(c);
					// Unsigned bytes follow the same 255-minus rule as byte images, so 200 becomes
					// 55.
					for(i=0;i<bbin.length;i++)bbout[i]=(byte)(255-(bbin[i]&0xFF));
					bbout=null;
					bbin=null;
				}
				break;

			case DV.TYPE_SHORT_GRAY: //unsigned short
				for(int c=0;c<source.Channel;c++)
				{
					//Data buffer 1D
					sbin=source.getDataBufferShort(c);
					sbout=result.getDataBufferShort(c);
					for(i=0;i<sbin.length;i++)sbout[i]=(short)(65535-(sbin[i]&0xFFFF));
					sbout=null;
					sbin=null;
				}
				break;
						
			case DV.TYPE_INT_GRAY: //int
			{
				for(int c=0;c<source.Channel;c++)
				{
					//Data buffer 1D
					ibin=source.getDataBufferInt(c);
					ibout=result.getDataBufferInt(c);
					for(i=0;i<ibin.length;i++)
					{
						//Negating MIN_VALUE overflows: clamp to MAX_VALUE
						if(ibin[i]==Integer.MIN_VALUE) ibout[i]=Integer.MAX_VALUE;
						else ibout[i]=-ibin[i];
					}
					ibout=null;
					ibin=null;
				}
				break;
			}
			
			
			case DV.TYPE_DOUBLE_GRAY: //double
				for(int c=0;c<source.Channel;c++)
				{
					//Data buffer 1D
					dbin=source.getDataBufferDouble(c);
					dbout=result.getDataBufferDouble(c);
					// Doubles are negated and keep their magnitude, so 4.5 becomes -4.5.
					for(i=0;i<dbin.length;i++)dbout[i]=-dbin[i];
					dbout=null;
					dbin=null;
				}
				break;
					
			default:  throw new IllegalArgumentException("DV type not supported (yet).");
		}		
	}

	public BufferedImage[] Filter(BufferedImage[] sources, int nbCPU)
	{
		BufferedImage[] results=StackNew.Same(sources);
		Filter(sources,results,nbCPU);
		return results;
	}
	
	public void Filter(BufferedImage[] sources, BufferedImage[] results, int nbCPU)
	{
		// The counts are checked before any image is processed. Pairs are then filtered in order,
		// so a type mismatch in pair k throws after pairs 0 to k-1 have already been written.
		if(sources.length!=results.length) throw new IllegalArgumentException("Different number of images.");
		for(int i=0;i<sources.length;i++) Filter(sources[i],results[i],nbCPU);
	}

	//Inverts each file and writes the result as png into resdir
	public void Filter(final File[] sources, final String resdir) throws IOException
	{
		// The extension is taken from the first file only and reused for every name.
		// String.replace swaps every occurrence of that text in the name, not only the suffix. An
		// empty array fails here on sources[0].
		String ext=StringToolsImageDV.FindExtension(sources[0].getName());
		BufferedImage	image=ImageIO.Read(sources[0]);
		BufferedImage result=ImageNew.Same(image);		
		// The first image is filtered into a preallocated result, and later ones go through
		// Filter(image,1), which allocates a new result each time. All files are processed with
		// nbCPU set to 1.
		Filter(image,result,1);
		ImageIO.Write(result, resdir+"/"+sources[0].getName().replace(ext, "png"),ImageIO.PNG);
		image=null;

		for(int i=1;i<sources.length;i++)
		{
			image=ImageIO.Read(sources[i]);
			result=Filter(image,1);
			ImageIO.Write(result, resdir+"/"+sources[i].getName().replace(ext, "png"),ImageIO.PNG);
			image=null;
		}

		result=null;
		ext=null;
	}

	public double[][] Filter(double[][] source, double maxvalue, int nbCPU)
	{
		double[][] result=ArrayNew.Same(source);
		Filter(source, result, maxvalue, nbCPU);
		return result;
	}
	
	public void Filter(double[][] source, double[][] result, double maxvalue, int nbCPU)
	{
		//Check arrays
		if(!ArrayTools.areDimensionsEqual(source,result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		
		int x,y;
	
		//Images sizes
		int width=source[0].length;
		int height=source.length;
		
		// Each value is reflected about maxvalue/2: with maxvalue 255, 10 becomes 245, and values
		// above maxvalue turn negative. Width is read from row 0, so an empty outer array fails
		// before this loop.
		for(y=0;y<height;y++) for(x=0;x<width;x++) result[y][x]=maxvalue-source[y][x];
	}

	/**
	 * No parameters are used, so setting them does nothing and the getter returns null.
	 */
	@Override
	public void Parameters(Object... parameters) {}

	@Override
	public List<Object> Parameters() {return null;}

	@Override
	public int BorderEffectSizeX() {throw new IllegalStateException("Method not implemented (yet).");}

	@Override
	public int BorderEffectSizeY() {throw new IllegalStateException("Method not implemented (yet).");}

	@Override
	public int BorderEffectSizeZ() {throw new IllegalStateException("Method not implemented (yet).");}

	@Override
	public SignalFilter Clone() {throw new UnsupportedOperationException("Not supported (yet).");}
}
