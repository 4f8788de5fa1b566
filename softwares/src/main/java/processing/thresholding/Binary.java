package processing.thresholding;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.List;

/**
**************************************************************************************************
* <div class="fr">
* Binarisation d'une image.
* Une valeur "seuil" est donnee.
* Les pixels dont la valeur est en-dessous du seuil se voient attribuer 0.
* Les autres se voient attribuer 1 (ou la valeur maximum, ex: 255).
* </div>
*
* <div class="en">
* Image binarization.
* Pixels below the threshold get 0, the others get 1 (or the maximum value).
* </div>
*
**************************************************************************************************
*/
public class Binary
implements ImageThresholder
{

/**
**************************************************************************************************
* Valeur seuil pour l'image rouge
**************************************************************************************************
*/
private int ThresholdR=-1;

/**
**************************************************************************************************
* Valeur seuil pour l'image verte
**************************************************************************************************
*/
private int ThresholdG=-1;

/**
**************************************************************************************************
* Valeur seuil pour l'image bleue
**************************************************************************************************
*/
private int ThresholdB=-1;

/**
**************************************************************************************************
* Valeur seuil pour le canal alpha
**************************************************************************************************
*/
private int ThresholdA=-1;

/**
**************************************************************************************************
* Valeur seuil pour l'image en niveau de gris (-1 si non defini)
**************************************************************************************************
*/
private double Threshold=-1.0;



// ===========================================================
// Constructors
// ===========================================================

/**
**************************************************************************************************
* Constructeur vide
**************************************************************************************************
*/
public Binary()
{
}

/**
**************************************************************************************************
* Constructeur avec le seuil (modifie via la methode setThreshold(int))
* 
* @param Threshold Seuil autorise
**************************************************************************************************
*/
public Binary(int Threshold)
{
	setThreshold(Threshold);
}

/**
**************************************************************************************************
* Constructeur avec le seuil (modifie via la methode setThreshold(double))
* 
* @param Threshold Seuil autorise
**************************************************************************************************
*/
public Binary(double Threshold)
{
	// Only the double threshold is set here, so byte and ushort images are rejected by Filter.
	// Custom int, float and double buffers and double[][] arrays use this value.
	setThreshold(Threshold);
}

/**
**************************************************************************************************
* Constructeur avec les seuils autorises (modifies via la methode setThreshold(int, int, int))
* 
* @param ThresholdR Seuil autorise (canal rouge)
* @param ThresholdG Seuil autorise (canal vert)
* @param ThresholdB Seuil autorise (canal bleu)
**************************************************************************************************
*/
public Binary(int ThresholdR,
              int ThresholdG,
              int ThresholdB)
{
	setThreshold(ThresholdR, ThresholdG, ThresholdB);
}

/**
**************************************************************************************************
* Constructeur avec les seuils autorises
* (modifies via la methode setThreshold(int, int, int, int))
* 
* @param ThresholdR Seuil autorise (canal rouge ou niveau de gris)
* @param ThresholdG Seuil autorise (canal vert, mettre 0 pour du niveau de gris)
* @param ThresholdB Seuil autorise (canal bleu, mettre 0 pour du niveau de gris)
* @param ThresholdA Seuil autorise (canal alpha, mettre 0 pour du niveau de gris)
**************************************************************************************************
*/
public Binary(int ThresholdR,
              int ThresholdG,
              int ThresholdB,
              int ThresholdA)
{
	setThreshold(ThresholdR, ThresholdG, ThresholdB, ThresholdA);
}



/**
**************************************************************************************************
* Filtre une image pour la binariser.
* 
* @param Original Image a binariser
* @param Threshold Seuil autorise
* @param nbCPU Nombre de processeurs a utiliser
* 
* @return Image binariser equivalente a "Original"
**************************************************************************************************
*/
@Override
public
BufferedImage Filter(BufferedImage Original, int Threshold, int nbCPU)
{
	// setThreshold(int) sets R, G, B and A but not the double threshold that the custom-buffer
	// branches compare against.
	setThreshold(Threshold);
	return Filter(Original, nbCPU);
}

/**
**************************************************************************************************
* Filtre une image pour la binariser.
* 
* @param source Image a binariser
* @param nbCPU Nombre de processeurs a utiliser
* 
* @return Image binariser equivalente a "source"
**************************************************************************************************
*/
@Override
public
BufferedImage Filter(BufferedImage source, int nbCPU)
{
	BufferedImage result=null;
	switch (source.getType())
	{
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_USHORT_GRAY:
			// Grey sources keep a grey result of the same type, so the grey-to-grey branches
			// apply. Every other source type, custom ones included, gets a 1-bit image of the same
			// size.
			result=images.ImageNew.Same(source);
			break;
		default:
			result=new BufferedImage(source.getWidth(), source.getHeight(),
			                         BufferedImage.TYPE_BYTE_BINARY);
			break;
	}
	Filter(source, result, nbCPU);
	
	return result;
}

/**
**************************************************************************************************
* Binarise une image.
* 
* @param Original Image a binariser
* @param Threshold Seuil autorise
* @param Result Image resultat
* @param nbCPU Nombre de processeurs a utiliser
**************************************************************************************************
*/
public
void Filter(BufferedImage Original, int Threshold, BufferedImage Result, int nbCPU)
{
	setThreshold(Threshold);
	Filter(Original, Result, nbCPU);
}

/**
**************************************************************************************************
* Binarise une image.
* 
* @param Original Image a binariser
* @param ForbiddenValue Valeur RGB d'un pixel sans donnee (non utilisee)
* @param Result Image resultat
* @param nbCPU Nombre de processeurs a utiliser
**************************************************************************************************
*/
@Override
public
void Filter(BufferedImage Original, BufferedImage Result,
            int ForbiddenValue, int nbCPU)
{
	Filter(Original, Result, nbCPU);
}

/**
**************************************************************************************************
* Binarise une image.
* 
* @param Original Image a binariser
* @param Result Image resultat
* @param nbCPU Nombre de processeurs a utiliser
**************************************************************************************************
*/
@Override
public
void Filter(BufferedImage Original, BufferedImage Result, int nbCPU)
{
	// This passes when either the integer or the double threshold is set; each branch below checks
	// the one it actually uses. Comparisons are strict: with a threshold of 128, a value of 127
	// gives 0 and a value of 128 gives the maximum.
	if ((ThresholdR<0) && (Threshold<0.0)) throw new IllegalStateException( "No threshold(s) defined." );
	
	// This is the number of interleaved samples per pixel (3 for BGR, 4 for ABGR). The colour
	// loops advance their source index by this amount.
	int channel=Original.getRaster().getNumBands();
	int width=Original.getWidth(), height=Original.getHeight();
	java.awt.image.WritableRaster wrr=Result.getRaster();
	switch(Original.getType())
	{
		case BufferedImage.TYPE_CUSTOM:
			// Every inner branch below either returns or throws, so control never falls through
			// into the TYPE_3BYTE_BGR case.
			switch(Original.getRaster().getDataBuffer().getDataType())
			{
				// This branch compares against the double Threshold, not ThresholdR, and writes
				// Integer.MAX_VALUE as the high value.
				case java.awt.image.DataBuffer.TYPE_INT: //Gray levels 32 bits signed.
				{
					if (Threshold<0.0) throw new Error("No threshold(s) defined for images with a DataBufferInt.");
					
					int[] dataint=((java.awt.image.DataBufferInt)Original.getRaster().getDataBuffer()).getData();
					switch(Result.getType())
					{
						case BufferedImage.TYPE_CUSTOM: //Image made of 32 bits integers.
							if (Result.getRaster().getDataBuffer().getDataType()!=java.awt.image.DataBuffer.TYPE_INT) throw new IllegalArgumentException("The resulting DataBuffer is not Int.");
							
							int[] ibres=((java.awt.image.DataBufferInt)Result.getRaster().getDataBuffer()).getData();
							// Source and result are indexed with the same i, so both buffers must
							// share one layout, and the source must hold at least as many elements
							// as the result.
							for(int i=0; i<ibres.length; i++) ibres[i]=((dataint[i]<Threshold) ? 0 : Integer.MAX_VALUE);
							ibres=null;
							break;
						case BufferedImage.TYPE_BYTE_BINARY:
							int pos=0;
							// pos equals i*width + j, which assumes the samples are stored row by
							// row with no padding between rows.
							for(int i=0; i<height; i++) for(int j=0; j<width; j++, pos++)
							{
								if (dataint[pos]<Threshold) wrr.setSample(j, i, 0, 0);
								else                        wrr.setSample(j, i, 0, 1);
							}
							break;
						default:
							throw new IllegalArgumentException("The resulting image is neither BYTE_BINARY nor CUSTOM.");
					}
					dataint=null; wrr=null;
					return;
				}
				case java.awt.image.DataBuffer.TYPE_FLOAT: //Gray levels 32 bits floating.
				{
					// Float and double sources use only the double threshold; integer thresholds
					// set through setThreshold(int...) are not enough here.
					if (Threshold<0.0) throw new Error("No threshold(s) defined for images with a DataBufferDouble.");
					
					float[] datafloat=((java.awt.image.DataBufferFloat)Original.getRaster().getDataBuffer()).getData();
					switch(Result.getType())
					{
						case BufferedImage.TYPE_CUSTOM: //Image made of 32 bits floats.
							if (Result.getRaster().getDataBuffer().getDataType()!=java.awt.image.DataBuffer.TYPE_FLOAT) throw new IllegalArgumentException("The resulting DataBuffer is not Float.");
							
							float[] fbres=((java.awt.image.DataBufferFloat)Result.getRaster().getDataBuffer()).getData();
							for(int i=0; i<fbres.length; i++) fbres[i]=((datafloat[i]<Threshold) ? 0.f : Float.MAX_VALUE);
							fbres=null;
							break;
						case BufferedImage.TYPE_BYTE_BINARY:
							int pos=0;
							for(int i=0; i<height; i++) for(int j=0; j<width; j++, pos++)
							{
								if (datafloat[pos]<Threshold) wrr.setSample(j, i, 0, 0);
								else                          wrr.setSample(j, i, 0, 1);
							}
							break;
						default:
							throw new IllegalArgumentException("The resulting image is neither BYTE_BINARY nor CUSTOM.");
					}
					datafloat=null; wrr=null;
					return;
				}
				case java.awt.image.DataBuffer.TYPE_DOUBLE: //Gray levels 64 bits floating.
				{
					if (Threshold<0.0) throw new Error("No threshold(s) defined for images with a DataBufferDouble.");
					
					double[] datadouble=((java.awt.image.DataBufferDouble)Original.getRaster().getDataBuffer()).getData();
					switch(Result.getType())
					{
						case BufferedImage.TYPE_CUSTOM: //Image made of 64 bits floats.
							if (Result.getRaster().getDataBuffer().getDataType()!=java.awt.image.DataBuffer.TYPE_DOUBLE) throw new IllegalArgumentException("The resulting DataBuffer is not Double.");
							
							double[] dbres=((java.awt.image.DataBufferDouble)Result.getRaster().getDataBuffer()).getData();
							for(int i=0; i<dbres.length; i++) dbres[i]=((datadouble[i]<Threshold) ? 0. : Double.MAX_VALUE);
							dbres=null;
							break;
						case BufferedImage.TYPE_BYTE_BINARY:
							int pos=0;
							for(int i=0; i<height; i++) for(int j=0; j<width; j++, pos++)
							{
								if (datadouble[pos]<Threshold) wrr.setSample(j, i, 0, 0);
								else                           wrr.setSample(j, i, 0, 1);
							}
							break;
						default:
							throw new IllegalArgumentException("The resulting image is neither BYTE_BINARY nor CUSTOM.");
					}
					datadouble=null; wrr=null;
					return;
				}
				default:
					throw new IllegalArgumentException("DataBuffer type not supported.");
			}
		case BufferedImage.TYPE_3BYTE_BGR:
			// setThreshold(double) alone leaves these at -1, so colour sources then throw.
			if ((ThresholdR<0) || (ThresholdG<0) || (ThresholdB<0)) throw new IllegalStateException( "No threshold(s) defined for color images." );
			
			byte[] dbytbres, dbbytebgr=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
			switch(Result.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY:
					dbytbres=((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					
					// Bytes sit in B, G, R order. A pixel becomes 0 only when all three channels
					// are below their thresholds; otherwise it becomes -1, which is 255 as an
					// unsigned byte. With every threshold at 128, (R=200, G=10, B=10) gives 255.
					for(int pos=0, x=0; x<dbytbres.length; x++, pos+=channel) if (((dbbytebgr[pos]&0xff)<ThresholdB) && ((dbbytebgr[pos+1]&0xff)<ThresholdG) && ((dbbytebgr[pos+2]&0xff)<ThresholdR)) dbytbres[x]=0; else dbytbres[x]=-1;
					dbytbres = null;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					short[] sbres=((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					
					for(int pos=0, x=0; x<sbres.length; x++, pos+=channel) if (((dbbytebgr[pos]&0xff)<ThresholdB) && ((dbbytebgr[pos+1]&0xff)<ThresholdG) && ((dbbytebgr[pos+2]&0xff)<ThresholdR)) sbres[x]=0; else sbres[x]=-1;
					dbytbres = null;
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					// TYPE_BYTE_BINARY packs several pixels into each byte, so the result is
					// written through setSample instead of by indexing its byte array. The source
					// is still read with a running index that advances by channel bytes per pixel.
					for(int pos=0, y=0; y<height; y++) for(int x=0; x<width; x++, pos+=channel) if (((dbbytebgr[pos]&0xff)<ThresholdB) && ((dbbytebgr[pos+1]&0xff)<ThresholdG) && ((dbbytebgr[pos+2]&0xff)<ThresholdR)) wrr.setSample(x, y, 0, 0); else wrr.setSample(x, y, 0, 1);
					break;
				default:
					throw new IllegalArgumentException("The resulting image is neither BYTE_BINARY nor BYTE_GRAY.");
			}
			dbbytebgr = null;
			break;

		case BufferedImage.TYPE_4BYTE_ABGR:
			// Alpha must be set too. setThreshold(int, int, int) and Parameters with three values
			// leave ThresholdA as it was (-1 by default), so an ABGR source then throws here.
			if ((ThresholdR<0) || (ThresholdG<0) || (ThresholdB<0) || (ThresholdA<0)) throw new IllegalStateException( "No threshold(s) defined for color images." );
			
			byte[] dbyteabgr, dbbyteabgr=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
			switch(Result.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY:
					dbyteabgr=((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					
					// Bytes sit in A, B, G, R order. All four channels, alpha included, must be
					// below their thresholds for the output to be 0.
					for(int pos=0, x=0; x<dbyteabgr.length; x++, pos+=channel) if (((dbbyteabgr[pos]&0xff)<ThresholdA) && ((dbbyteabgr[pos+1]&0xff)<ThresholdB) && ((dbbyteabgr[pos+2]&0xff)<ThresholdG) && ((dbbyteabgr[pos+3]&0xff)<ThresholdR)) dbyteabgr[x]=0; else dbyteabgr[x]=-1;

					dbyteabgr = null;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					short[] sbres=((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					
					for(int pos=0, x=0; x<sbres.length; x++, pos+=channel) if (((dbbyteabgr[pos]&0xff)<ThresholdA) && ((dbbyteabgr[pos+1]&0xff)<ThresholdB) && ((dbbyteabgr[pos+2]&0xff)<ThresholdG) && ((dbbyteabgr[pos+3]&0xff)<ThresholdR)) sbres[x]=0; else sbres[x]=-1;
					sbres = null;
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					for(int pos=0, y=0; y<height; y++) for(int x=0; x<width; x++, pos+=channel) if (((dbbyteabgr[pos]&0xff)<ThresholdA) && ((dbbyteabgr[pos+1]&0xff)<ThresholdB) && ((dbbyteabgr[pos+2]&0xff)<ThresholdG) && ((dbbyteabgr[pos+3]&0xff)<ThresholdR)) wrr.setSample(x, y, 0, 0); else wrr.setSample(x, y, 0, 1);
					break;
				default:
					throw new IllegalArgumentException("The resulting image is neither BYTE_BINARY nor BYTE_GRAY.");
			}
			dbyteabgr = null;
			break;
			
		case BufferedImage.TYPE_BYTE_GRAY:
			byte[] dbytgres;
			// Grey images use ThresholdR alone. setThreshold(int) fills it; setThreshold(double)
			// does not.
			if (ThresholdR<0) throw new IllegalStateException("No threshold(s) defined for gray level images.");
			
			byte[] data=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
			switch(Result.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY:
					dbytgres=((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					// The mask turns the signed byte into 0..255 before the comparison; (byte) -1
					// stores 0xFF, the maximum grey level.
					for(int pos=0; pos<dbytgres.length; pos++) dbytgres[pos]=((data[pos]&0xff)<ThresholdR) ? (byte) 0 : (byte) -1;
					dbytgres = null;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					short[] sbres=((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					for(int pos=0; pos<sbres.length; pos++) sbres[pos]=((data[pos]&0xff)<ThresholdR) ? (short) 0 : (short) -1;
					sbres = null;
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					for(int pos=0, i=0; i<height; i++) for(int j=0; j<width; j++, pos++) if ((data[pos]&0xff)<ThresholdR) wrr.setSample(j, i, 0, 0); else wrr.setSample(j, i, 0, 1);
					break;
				default:
					throw new IllegalArgumentException("The resulting image is neither BYTE_BINARY nor BYTE_GRAY.");
			}
			data = null;
			break;
			
		case BufferedImage.TYPE_USHORT_GRAY:
			if (ThresholdR<0) throw new IllegalStateException("No threshold(s) defined for gray level images.");
			
			short datashort[]=((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
			switch(Result.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY:
					dbytgres=((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					// The 0xffff mask reads the sample as unsigned 0..65535; (short) -1 writes
					// 0xFFFF, the maximum value.
					for(int pos=0; pos<dbytgres.length; pos++) dbytgres[pos]=((datashort[pos]&0xffff)<ThresholdR) ? (byte) 0 : (byte) -1;
					dbytgres = null;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					short[] sbres=((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					for(int pos=0; pos<sbres.length; pos++) sbres[pos]=((datashort[pos]&0xffff)<ThresholdR) ? (short) 0 : (short) -1;
					sbres = null;
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					for(int pos=0, i=0; i<height; i++) for(int j=0; j<width; j++, pos++) if ((datashort[pos]&0xffff)<ThresholdR) wrr.setSample(j, i, 0, 0); else wrr.setSample(j, i, 0, 1);
					break;
				default:
					throw new IllegalArgumentException("The resulting image is neither BYTE_BINARY nor USHORT_GRAY.");
			}
			datashort = null;
			break;
			
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
	}
	
	wrr=null;
}

/**
**************************************************************************************************
* Binarise une image.
* 
* @param source Image a binariser
* @param nbCPU Nombre de processeurs a utiliser
* 
* @return Image binariser equivalente a "source"
**************************************************************************************************
*/
public DV Filter(DV source, int nbCPU)
{
	throw new UnsupportedOperationException("Empty method, not implemented (yet)");
}

/**
**************************************************************************************************
* Binarise une image.
* 
* @param source Image a binariser
* @param result Image binarisee
* @param nbCPU Nombre de processeurs a utiliser
**************************************************************************************************
*/
@Override
public
void Filter(DV source, DV result, int nbCPU)
{
	throw new UnsupportedOperationException("Empty method, not implemented (yet)");
}

/**
**************************************************************************************************
* Filtre une image pour la binariser.
* 
* @param Original Image a binariser
* @param Threshold Seuil autorise
* @param nbCPU Nombre de processeurs a utiliser
* 
* @return Image binariser equivalente a "Original"
**************************************************************************************************
*/
public
double[][] Filter(double[][] Original, double Threshold, int nbCPU)
{
	setThreshold(Threshold);
	return Filter(Original, nbCPU);
}

/**
**************************************************************************************************
* Binarise une image.
* 
* @param Original Image a binariser
* @param Threshold Seuil autorise
* @param Result Image resultat
* @param nbCPU Nombre de processeurs a utiliser
**************************************************************************************************
*/
public
void Filter(double[][] Original, double Threshold, double[][] Result, int nbCPU)
{
	setThreshold(Threshold);
	Filter(Original, Result, nbCPU);
}

/**
**************************************************************************************************
* Filtre une image pour la binariser.
* 
* @param Original Image a binariser
* @param nbCPU Nombre de processeurs a utiliser
* 
* @return Image binariser equivalente a "Original"
**************************************************************************************************
*/
public
double[][] Filter(double[][] Original, int nbCPU)
{
	double[][] Result = arrays.ArrayNew.Same(Original);
	Filter(Original, Result, nbCPU);
	return(Result);
}

/**
**************************************************************************************************
* Binarise une image.
* 
* @param Original Image a binariser
* @param Result Image resultat
* @param nbCPU Nombre de processeurs a utiliser
**************************************************************************************************
*/
public
void Filter(double[][] Original, double[][] Result, int nbCPU)
{
	if (!arrays.ArrayTools.areDimensionsEqual(Original, Result)) throw new IllegalArgumentException( "Arrays have different dimensions." );
	
	// The width is taken from the first row, so the array is expected to be rectangular. An array
	// with no rows fails here.
	int width=Original[0].length, height=Original.length;
	
	for(int y=0; y<height; y++) for(int x=0; x<width; x++)
	{
		// Unlike the image paths, the output here is 0 or 1 rather than the type's maximum value.
		if (Original[y][x]<Threshold) Result[y][x]=0.;
		else Result[y][x]=1.;
	}
}

// ===========================================================
// Getter & Setter
// ===========================================================

/**
**************************************************************************************************
* D&eacute;finit le seuil pour les pixels (rouge, vert, bleu et alpha).
* 
* @param Threshold Seuil autorise
**************************************************************************************************
*/
public
void setThreshold(int Threshold)
{
	// One value fills all four channels, alpha included.
	setThreshold(Threshold, Threshold, Threshold, Threshold);
}

/**
**************************************************************************************************
* D&eacute;finit les seuils pour les pixels
* 
* @param ThresholdR Seuil autorise (canal rouge)
* @param ThresholdG Seuil autorise (canal vert)
* @param ThresholdB Seuil autorise (canal bleu)
**************************************************************************************************
*/
public
void setThreshold(int ThresholdR, int ThresholdG, int ThresholdB)
{
	if (ThresholdR<0) throw new IllegalArgumentException("Illegal Threshold value: "+ThresholdR);
	if (ThresholdG<0) throw new IllegalArgumentException("Illegal Threshold value: "+ThresholdG);
	if (ThresholdB<0) throw new IllegalArgumentException("Illegal Threshold value: "+ThresholdB);

	this.ThresholdR=ThresholdR;
	this.ThresholdG=ThresholdG;
	this.ThresholdB=ThresholdB;
}

/**
**************************************************************************************************
* D&eacute;finit les seuils pour les pixels
* 
* @param ThresholdR Seuil autorise (canal rouge)
* @param ThresholdG Seuil autorise (canal vert)
* @param ThresholdB Seuil autorise (canal bleu)
* @param ThresholdA Seuil autorise (canal alpha)
**************************************************************************************************
*/
public
void setThreshold(int ThresholdR, int ThresholdG, int ThresholdB, int ThresholdA)
{
	// Alpha is stored before R, G and B are validated. A call rejected for a negative colour
	// threshold has therefore already changed ThresholdA.
	if (ThresholdA<0) throw new IllegalArgumentException("Illegal Threshold value: "+ThresholdA);
	this.ThresholdA=ThresholdA;

	setThreshold(ThresholdR, ThresholdG, ThresholdB);
}

/**
**************************************************************************************************
* D&eacute;finit un seuil (pour les images dont les pixels contiennent qu'une seule valeur)
* 
* @param Threshold Seuil a appliquer aux pixels.
**************************************************************************************************
*/
public
void setThreshold(double Threshold)
{
	// There is no range check here. Any negative value counts as "not defined" in the Filter
	// checks, which test Threshold<0.0.
	this.Threshold=Threshold;
}

/**
**************************************************************************************************
* R&eacute;cup&egrave;re le seuil utilise (pour les images dont les pixels contiennent qu'une seule valeur)
* 
* @return Seuil utilise
**************************************************************************************************
*/
public
double getThreshold()
{
	return Threshold;
}

/**
**************************************************************************************************
* R&eacute;cup&egrave;re le seuil utilise pour le canal rouge
* 
* @return Seuil utilise pour le canal rouge
**************************************************************************************************
*/
public
int getThresholdRed()
{
	return ThresholdR;
}

/**
**************************************************************************************************
* R&eacute;cup&egrave;re le seuil utilise pour le canal vert
* 
* @return Seuil utilise pour le canal vert
**************************************************************************************************
*/
public
int getThresholdGreen()
{
	return ThresholdG;
}

/**
**************************************************************************************************
* R&eacute;cup&egrave;re le seuil utilise pour le canal bleu
* 
* @return Seuil utilise pour le canal bleu
**************************************************************************************************
*/
public
int getThresholdBlue()
{
	return ThresholdB;
}

/**
**************************************************************************************************
* R&eacute;cup&egrave;re le seuil utilise pour le canal alpha
* 
* @return Seuil utilise pour le canal alpha
**************************************************************************************************
*/
public
int getThresholdAlpha()
{
	return ThresholdA;
}

/**
**************************************************************************************************
* Initialise la valeur de tous les param&egrave;tres utilis&eacute;s par cette classe.
* La convention de positionnement des param&egrave;tres est la suivante:
*  * 1 param&egrave;tre: seuil commun pour Rouge, Vert et Bleu.
*  * 3 param&egrave;tres: Rouge, Vert et Bleu (seuils).
*  * 4 param&egrave;tres: Rouge, Vert, Bleu et Alpha (seuils).
**************************************************************************************************
*/
@Override
public
void Parameters(Object ... parameters)
{
	// Values are cast to Integer without range checks, so negatives are accepted here, unlike in
	// setThreshold. A non-Integer argument throws ClassCastException, and null throws
	// NullPointerException on unboxing.
	switch(parameters.length)
	{
		case 1:
			// One value sets R, G and B only. ThresholdA is left unchanged, unlike with
			// setThreshold(int).
			ThresholdB = ThresholdG = ThresholdR = ((Integer)parameters[0]);
			break;
		case 3:
			ThresholdR=(Integer)parameters[0];
			ThresholdG=(Integer)parameters[1];
			ThresholdB=(Integer)parameters[2];
			break; // To avoid switch case fall.
		case 4:
			ThresholdA=(Integer)parameters[3];
			ThresholdR=(Integer)parameters[0];
			ThresholdG=(Integer)parameters[1];
			ThresholdB=(Integer)parameters[2];
			break;
		default:
			throw new IllegalArgumentException("1, 3 or 4 parameter(s) required.");
	}
}

/**
**************************************************************************************************
* R&eacute;cup&egrave;re tous les param&egrave;tres utilis&eacute;s par cette classe.
* La convention de positionnement des param&egrave;tres est la suivante:
*  * param0: Seuil autorise (canal rouge)
*  * param1: Seuil autorise (canal vert)
*  * param2: Seuil autorise (canal bleu)
*  * param3: Seuil autorise (canal alpha)
* 
* @return Param&egrave;tres utilis&eacute;s par cette classe.
**************************************************************************************************
*/
@Override
public
List<Object> Parameters()
{
	// The order is R, G, B, A. The double threshold is not included.
	List<Object> params=new java.util.ArrayList<Object>(4);
	params.add(Integer.valueOf(ThresholdR));
	params.add(Integer.valueOf(ThresholdG));
	params.add(Integer.valueOf(ThresholdB));
	params.add(Integer.valueOf(ThresholdA));
	return(params);
}

/**
**************************************************************************************************
* Renvoit la taille de la bordure d'information n&eacute;cessaire pour la fen&ecirc;tre sur l'axe
* X.
* 
* @return Taille de la bordure X
**************************************************************************************************
*/
@Override
public int BorderEffectSizeX()
{
	// Each output pixel depends only on its own input pixel, so no border is needed on any axis.
	return 0;
}

/**
**************************************************************************************************
* Renvoit la taille de la bordure d'information n&eacute;cessaire pour la fen&ecirc;tre sur l'axe
* Y.
* 
* @return Taille de la bordure Y
**************************************************************************************************
*/
@Override
public int BorderEffectSizeY()
{
	return 0;
}

/**
**************************************************************************************************
* Renvoit la taille de la bordure d'information n&eacute;cessaire pour la fen&ecirc;tre sur l'axe
* Z.
* 
* @return Taille de la bordure Z
**************************************************************************************************
*/
@Override
public int BorderEffectSizeZ()
{
	return 0;
}

@Override
public ImageThresholder Clone()
{
	// The copy receives the four integer thresholds and the double threshold, set or not.
	Binary copy=new Binary();
	copy.ThresholdR=ThresholdR;
	copy.ThresholdG=ThresholdG;
	copy.ThresholdB=ThresholdB;
	copy.ThresholdA=ThresholdA;
	copy.Threshold=Threshold;
	return copy;
}


@Override
public int[] getThresholds()
{
	return new int[] {ThresholdR,ThresholdG,ThresholdB,ThresholdA};
}


@Override
public int getThreshold(int channel)
{
	// Channel indices follow R, G, B, A order, not the A, B, G, R byte order of TYPE_4BYTE_ABGR
	// buffers.
	switch(channel)
	{
		case 0: return ThresholdR;
		case 1: return ThresholdG;
		case 2: return ThresholdB;
		case 3: return ThresholdA;
		default:
			throw new IllegalArgumentException( "Channel not supported." );
	}
}

}
