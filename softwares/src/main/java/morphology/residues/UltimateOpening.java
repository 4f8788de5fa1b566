package morphology.residues;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Compute the ultimate opening.<br>ultimate opening = max ( (i open kB) - (i open kA) )
 */
public class UltimateOpening implements MorphoFilter
{
//	Attributes -----------------------------------------------------------------
    private int Type=-1;
    private int Orientation=-1;
		private int Iterations=0;
    private Open open=new Open();
    private BufferedImage imprevious=null;
    private BufferedImage imdiff;

    private BufferedImage Indicators;
    private BufferedImage Residues;
    private BufferedImage Values;

//	Methods for 2D images ------------------------------------------------------
	/**
	 * Allocate result and compute the ultimate opening.
	 * @param source Source image.
	 * @return The ultimate opening image.
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	/**
	 * Allocate result and to call the Filter method.
	 * @param source Source image.
	 * @param se Structuring element.
	 * @return The ultimate opening image.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		Parameters(se);
		return Filter(source, nbCPU);
	}
	/**
	 * To call the Filter method.
	 * @param source Source image.
	 * @param se Structuring element.
	 * @param result The ultimate opening image.
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		Parameters(se);
		Filter(source, result, nbCPU);
	}
	/**
	 * Compute the ultimate opening.
	 * @param source The source image.
	 * @param result The ultimate opening image.
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// Iterations comes from the order of the structuring element passed through Parameters, so
		// filtering without parameters is refused. An order of zero or less is refused as well.
		if(Iterations<=0) throw new IllegalArgumentException("Set parameters first.");
		// Creates memory if necessary
		if((imprevious==null) || !ImageTools.areDimensionsAndTypeEqual(source, imprevious))
		{
			imprevious = ImageNew.Same(source);
			imdiff     = ImageNew.Same(source);
			// Indicators stores the winning size of each pixel as an int, so sizes larger than one
			// byte can be stored.
			Indicators = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);  // 1 pixels per pixel
			Residues   = ImageNew.Same(source);
			Values     = ImageNew.Same(source);
		}

		// Initialisation
		StructuringElement se=null;

		ImageNew.Copy(source, imprevious);
		ImageOperations.Fill(Residues,0);
		ImageOperations.Fill(Indicators,0);
		ImageOperations.Fill(Values,0);

		int[] indic = ((DataBufferInt)  Indicators.getRaster().getDataBuffer()).getData();

		// The element size grows from 1 to Iterations. For example, an order of 3 applies openings
		// of size 1, 2 and 3.
		for(int size=1; size<=Iterations; size++)
		{
			se=new StructuringElement(new Object[]{size,Type,Orientation});
			open.setStructuringElement(se);
			// Each opening is applied to the original source, not to the previous opening. result
			// is used as the working buffer until the final copy.
			open.Filter(source, result, nbCPU);

			// imdiff holds the residue between the previous opening and the current one. For the
			// first size, the previous image is the source itself.
			ImageOperations.Differences(imprevious,result,imdiff);

			switch(imdiff.getType()) // Keeps residues, indicators and values where the residue grows.
			{
				case BufferedImage.TYPE_BYTE_GRAY:
				{
					byte[] byteresid = ((DataBufferByte) Residues.getRaster().getDataBuffer()).getData();
					byte[] bytediff  = ((DataBufferByte) imdiff.getRaster().getDataBuffer()).getData();
					byte[] bytevalues= ((DataBufferByte) Values.getRaster().getDataBuffer()).getData();
					byte[] byteresult= ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

					for(int x=0;x<indic.length;x++)
					{
						// The comparison is strict. On a tie, the smaller size found earlier is
						// kept as the indicator, and its opened value is kept in Values.
						if((byteresid[x]&0xff)<(bytediff[x]&0xff))
						{
							byteresid[x]  = bytediff[x];
							indic[x]      = size;
							// Values records the opened value at the size that gave the largest
							// residue.
							bytevalues[x]= byteresult[x];
						}
					}
					byteresult = null;
					bytevalues = null;
					bytediff   = null;
					byteresid  = null;
					break;
				}
				case BufferedImage.TYPE_USHORT_GRAY:
				{
					short[] shortresid = ((DataBufferUShort) Residues.getRaster().getDataBuffer()).getData();
					short[] shortdiff  = ((DataBufferUShort) imdiff.getRaster().getDataBuffer()).getData();
					short[] shortvalues= ((DataBufferUShort) Values.getRaster().getDataBuffer()).getData();
					short[] shortresult= ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

					for(int x=0;x<indic.length;x++)
					{
						if((shortresid[x]&0xffff)<(shortdiff[x]&0xffff))
						{
							shortresid[x]  = shortdiff[x];
							indic[x]      = size;
							shortvalues[x]= shortresult[x];
						}
					}
					shortresult = null;
					shortvalues = null;
					shortdiff   = null;
					shortresid  = null;
					break;
				}
				default :
					throw new IllegalArgumentException("Image type not supported.");
			}

			// The current opening becomes the reference for the next size's residue.
			ImageNew.Copy(result, imprevious);
			se=null;
		}
		// The returned image is the largest residue per pixel. The sizes and values stay available
		// through Indicators and Values.
		ImageNew.Copy(Residues, result);
	}
	/**
	 * Give the horizontal border effect size.<br>
	 * @throws IllegalStateException If the method is called but not implemented (yet).
	 */
	@Override
	public int BorderEffectSizeX()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}
	/**
	 * Give the vertical border effect size.<br>
	 * @throws IllegalStateException If the method is called but not implemented (yet).
	 */
	@Override
	public int BorderEffectSizeY()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}
	/**
	 * Give the depth border effect size.<br>
	 * @throws IllegalStateException If the method is called but not implemented (yet).
	 */
	@Override
	public int BorderEffectSizeZ()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}

//	Methods for 3D images ------------------------------------------------------
	/**
	 * Not implemented (yet).
	 * @throws java.lang.Error Always.
	 */
	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}
	/**
	 * Not implemented (yet).
	 * @throws java.lang.Error Always.
	 * @param source Source image.
	 * @param result The ultimate opening image.
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}
	/**
	 * Not implemented (yet).
	 * @throws java.lang.Error Always.
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}
	/**
	 * Not implemented (yet).
	 * @throws java.lang.Error Always.
	 * @param source Source image.
	 * @param se Structuring element.
	 * @param result The ultimate opening image.
	 */
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}
	/**
	 * Not implemented (yet).
	 * @return Always null.
	 */
	public StructuringElement3D getStructuringElement3D()
	{
		return null;
	}
	/**
	 * Not implemented (yet); does nothing.
	 */
	public void setStructuringElement3D(StructuringElement3D se)
	{
	}

//  Parameteriable Interface ------------------------------
	/**
	 * Set parameters.
	 * @param parameters The list of structuring element given as parameter in each iterativ step.
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		if(parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		StructuringElement se=(StructuringElement)(parameters[0]);
		// The order of the element becomes the largest opening size; its type and orientation are
		// reused for every size.
		Iterations=se.getOrder();
		Orientation=se.getOrientation();
		Type=se.getType();
		se=null;
	}
	/**
	 * Get all parameters.
	 * @return The final structuring element.
	 */
	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(1);
		switch(Type)
		{
			// Only type -11 carries an orientation in the returned element. Other types are
			// rebuilt from size and type alone.
			case StructuringElement.SEGMENT :
				params.add(new StructuringElement(new Object[]{Iterations,Type,Orientation}));
				break;
			default :
				params.add(new StructuringElement(new Object[]{Iterations,Type}));
		}
		return params;
	}

	@Override
	public StructuringElement getStructuringElement()
	{
		return new StructuringElement(new Object[]{Iterations,Type,Orientation});
	}

	@Override
	public void setStructuringElement(StructuringElement ES)
	{
		Parameters(ES);
	}

//  Informative Interface ---------------------------------
	/**
	 * Gives indicators, i.e. associated radius of maxima.
	 * @return Indicators, i.e.associated radius of maxima.
	 */
	public BufferedImage Indicators()
	{
		return Indicators;
	}
	/**
	 * Gives residues.
	 * @return Residues image, i.e. maxima of the descent.
	 */
	public BufferedImage Residues()
	{
		return Residues;
	}
	/**
	 * Gives values.
	 * @return Values image, i.e. parents of maxima.
	 */
	public BufferedImage Values()
	{
		return Values;
	}

//	Managers -------------------------------------------------------------------
	/**
	 * Not supported (yet).
	 * @throws UnsupportedOperationException Always.
	 */
	@Override
	public MorphoFilter Clone()
	{
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
