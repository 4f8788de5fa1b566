package morphology.residues;

import dv.DV;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.geodesic.UnderBuild;

import utils.memory.Allocator;

/**
 * UltimateErode : "à la" Vincent.
 * Summation of the opening residues
 * @see ImageArithmetic
 * @see ImageOperations
 */
public class UltimateErode2 implements MorphoFilter
{
//	Attributes -----------------------------------------------------------------
	private Allocator allocator=Allocator.Instance();
	/**
	 * General geodesic dilation (impure).
	 */
	private UnderBuild dilrebuild=new UnderBuild();
	/**
	 * Erode.
	 */
	private Erode erode=new Erode();
	/**
	 * Kind of the structuring element.
	 */
	private StructuringElement se=null;
	/**
	 * The number of iterative steps.
	 */
	private int Iterations=-1;
	/**
	 * The number of non empty descending successive regions.
	 */
	private BufferedImage Radii=null;

//  Constructors ---------------------------------------------------------------
	/**
	 * Default constructor.
	 */
	public UltimateErode2()
	{
		super();
	}
	/**
	 * Constructor with the structuring element type.
	 */
	public UltimateErode2(int Type)
	{
		super();
		setStructuringElementType(Type);
	}

//	Methods for 2D images ------------------------------------------------------
	/**
	 * Allocate result and To call the Filter method.
	 * @param source Source image.
	 * @param se Structuring element.
	 * @return The result image.
	 * @see Filter(BufferedImage source, BufferedImage result, int nbCPU)
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}
	/**
	 * To call the Filter method.
	 * @param source Source image.
	 * @param se Structuring element.
	 * @param result The result image.
	 * @see Filter(BufferedImage source, BufferedImage result, int nbCPU)
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		setStructuringElement(se);
		Filter(source, result, nbCPU);
	}
	/**
	 * Allocate result and compute the filter.
	 * @param source Source image.
	 * @return The result image.
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Filter(source,result, nbCPU);
		return result;
	}
	/**
	 * Compute the ultimate erode.
	 * @param source The source image.
	 * @param result The result image.
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		if(!ImageTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");

		// Radii is kept between calls and is reallocated only when the image size changes. It
		// always starts as 8-bit gray, even for 16-bit sources.
		if((Radii == null) || !ImageTools.areDimensionsEqual(source, Radii))
		{
			Radii = null; // Destroy it (if necessary)
			Radii = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_GRAY); // Create it
		}

		BufferedImage imer    = ImageNew.Same(source);
		BufferedImage imlaster = ImageNew.Same(source);
		BufferedImage imreb   = ImageNew.Same(source);
		BufferedImage imsub   = ImageNew.Same(source);

		// Initialisation
		ImageNew.Copy(source, imer);
		// The result accumulates the residues of every step, so it must start at zero. Any content
		// from a previous call is lost.
		ImageOperations.Fill(result, 0);
		ImageOperations.Fill(Radii, 0);
		// The count is kept after the call and is reported by NbIterations.
		Iterations=0;
		do
		{
			// Iterative steps
			Iterations++;

			// 8 bits can no longer hold the iteration count
			if(Iterations==256 && Radii.getType()==BufferedImage.TYPE_BYTE_GRAY)
			Radii=ImageConverter.GrayToUShort(Radii, false);

			// imlaster keeps the image from before this erosion; the reconstruction and the
			// residue below are computed from it.
			ImageNew.Copy(imer, imlaster);
			erode.Filter(imlaster, imer, nbCPU);
			// The eroded image is the marker for the reconstruction under imlaster. The difference
			// imlaster minus imreb holds the parts that vanish at this step.
			dilrebuild.Marker(imer);
			dilrebuild.Filter(imlaster,imreb, nbCPU);
			// Pixels that the reconstruction recovers give zero here, so only the regions lost by
			// this erosion are added into the result.
			ImageArithmetic.Subtract(imlaster,imreb,imsub, 0, 0);
			ImageArithmetic.Add(result,imsub,result);
			// Pixels whose residue is zero at this step take the current iteration count in Radii.
			// Other pixels keep their value.
			ImageComparator.Compare(imsub,"==",0,Radii,Iterations,Radii);
		}while(!ImageTools.isBlack(imer));

		// Release
		imlaster=allocator.Release(imlaster);
		imreb=allocator.Release(imreb);
		imsub=allocator.Release(imsub);
		imer=allocator.Release(imer);
	}
	/**
	 * To use the same method declaration for MorphoFilter.<br>
	 * Give the kind of the structuring element<br>
	 * Values: StructuringElement predefined 'type' (ChamferType, SquareType or CrossType)<br>
	 * String: <value> accessor definition.
	 * @return The kind of the structuring element.
	 */
	@Override
	public StructuringElement getStructuringElement()
	{
		return this.se;
	}
	/**
	 * Define the type of the StructuringElement.<br>
	 * @param TypeSE StructuringElement predefined 'type' (ChamferType, SquareType or CrossType)
	 */
	public void setStructuringElementType(int TypeSE)
	{
		this.se=null;
		// The size is always forced to 1; each iteration repeats this elementary erosion.
		this.se=new StructuringElement(new Object[]{1,TypeSE});
		erode.setStructuringElement(se);
	}
	/**
	 * To use the same method declaration for MorphoFilter
	 * Set parameters
	 * @param se The kind of the structuring element.
	 */
	@Override
	public void setStructuringElement(StructuringElement se)
	{
		this.se=null;
		// Only the type of the given element is kept, at size 1, so its size and any orientation
		// are ignored.
		this.se=new StructuringElement(new Object[]{1,se.getType()});
		erode.setStructuringElement(this.se);
	}

//	Methods for 3D images ------------------------------------------------------
	/**
	 * Not implemented (yet).
	 * @param source Source image.
	 * @return The result image.
	 */
	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}
	/**
	 * Not implemented (yet).
	 * @param source Source image.
	 * @param result The result image.
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new IllegalStateException("Empty method, not implemented (yet)");
	}
	/**
	 * Not implemented (yet).
	 * @param source Source image.
	 * @param se Structuring element.
	 * @return The result image.
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		throw new IllegalStateException("Empty method, not implemented (yet)");
	}
	/**
	 * Not implemented (yet).
	 * @param source Source image.
	 * @param se Structuring element.
	 * @param result The result image.
	 */
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		throw new IllegalStateException("Empty method, not implemented (yet)");
	}
	/**
	 * To use the same method declaration for MorphoFilter3D.<br>
	 * Not implemented (yet).
	 * @return Always null.
	 */
	public StructuringElement3D getStructuringElement3D()
	{
		return null;
	}
	/**
	 * To use the same method declaration for MorphoFilter3D<br>
	 * Not implemented (yet).
	 * @param se The kind of the structuring element.
	 */
	public void setStructuringElement3D(StructuringElement3D se)
	{
	}

//  Parameteriable Interface ------------------------------
	/**
	 * Set parameters.<br>
	 * No implemented (yet).
	 * @param parameters No parameters.
	 */
	@Override
	public void Parameters(Object... parameters)
	{
	}
	/**
	 * Get all parameters.<br>
	 * No implemented (yet).
	 * @return All parameters.
	 */
	@Override
	public List<Object> Parameters()
	{
		return null;
	}

//  Informative Interface ---------------------------------
	/**
	 * Give number of iterations.
	 * @return Number of iterations.
	 */
	public int NbIterations()
	{
		return Iterations;
	}
	/**
	 * Give the maximum granulometries radius.
	 * @return The maximum granulometries radius.
	 */
	public BufferedImage Radii()
	{
		return Radii;
	}
	/**
	 * Give the horizontal border effect size.
	 * @return The horizontal border effect size.
	 */
	@Override
	public int BorderEffectSizeX()
	{
        return 0;
	}
	/**
	 * Give the vertical border effect size.
	 * @return The vertical border effect size.
	 */
	@Override
	public int BorderEffectSizeY()
	{
        return 0;
	}
	/**
	 * Give the depth border effect size.
	 * @return The depth border effect size.
	 */
	@Override
	public int BorderEffectSizeZ()
	{
        return 0;
	}
	/**
	 * Create a new instance of UltimateErode2.
	 * @return The new instance, with the same structuring element type if any.
	 */
	@Override
	public MorphoFilter Clone()
	{
		// The copy has the same structuring element type but none of the Radii or Iterations
		// state.
		return (se!=null) ? new UltimateErode2(se.getType()) : new UltimateErode2();
	}
}
