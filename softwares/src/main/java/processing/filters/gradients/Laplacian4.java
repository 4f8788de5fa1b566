/*
 * Computes a Laplacian response by handing a fixed 3x3 kernel, or a 3x3x3 kernel for DV volumes,
 * to one shared Gradient instance together with the correction mode. Each structuring element is
 * built on the first Filter call of its kind and reused afterwards. The mode in HowCorrect at that
 * moment is what the Gradient receives. Kill releases the elements, the Gradient and the kernels,
 * so no Filter call may follow it.
 */
package processing.filters.gradients;

import dv.DV;
import dv.DvNew;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 *
 * The Laplacian 4 Gradient Operator :
 *
 * 0 1 0
 * 1 -4 1
 * 0 1 0
 *
 */
public class Laplacian4 implements SignalGradient
{
    private int Laplacian[][]={{0,1,0},{1,-4,1},{0,1,0}};
    /**
     * Only the six face neighbours take part. The centre -6 makes the kernel sum to zero (6×1−6),
     * so a uniform volume gives 0.
     */
    private int Laplacian3[][][]={{{0,0,0},{0,1,0},{0,0,0}},{{0,0,0},{1,-6,1},{0,0,0}},{{0,0,0},{0,1,0},{0,0,0}}};
    /**
     * This mode is read only when a structuring element is first built. A later change through
     * HowCorrect(int) or Parameters does not reach the Gradient once that element exists.
     */
    private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;

    private SignalGradient gradient = new Gradient();

    private StructuringElement se=null;
    private StructuringElement3D se3d=null;

    @Override
    public void Kill()
    {
        if(se!=null)
            se.Kill();
        se=null;
        if(se3d!=null)
            se3d.Kill();
        se3d=null;
        if(gradient!=null)
            gradient.Kill();
        gradient=null;
        Laplacian=null;
        Laplacian3=null;
    }

    @Override
    public BufferedImage Filter(BufferedImage source,int nbCPU)
    {
        BufferedImage result=ImageNew.Same(source);
        Filter(source,result,nbCPU);
        return(result);
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result,int nbCPU)
    {
        // The null test makes the kernel set-up happen once. The 3D branch below keeps its own
        // element, so a 2D call and a 3D call do not overwrite each other's.
        if(se==null)
        {
            se=new StructuringElement(Laplacian);
            gradient.Parameters(se,HowCorrect);
        }

        gradient.Filter(source, result,nbCPU);
    }

    public DV Filter(DV source,int nbCPU)
    {
        DV result=DvNew.Same(source);
        Filter(source,result,nbCPU);
        return(result);
    }

    @Override
    public void Filter(DV source, DV result,int nbCPU)
    {
        if(se3d==null)
        {
            se3d=new StructuringElement3D(Laplacian3);
            gradient.Parameters(se3d,HowCorrect);
        }

        gradient.Filter(source, result,nbCPU);
    }

    public void HowCorrect(int howcorrect)
    {
        HowCorrect=howcorrect;
    }

    public int HowCorrect()
    {
        return HowCorrect;
    }

    @Override
    public void Parameters(Object... parameters)
    {
        if (parameters.length!=1)
            throw new IllegalArgumentException("Exactly 1 parameter required.");

        // Only an Integer is accepted; any other object fails the cast with ClassCastException.
        // Only the field changes here.
        HowCorrect=(Integer)parameters[0];
    }

    @Override
    public List<Object> Parameters()
    {
        List<Object> params=new ArrayList<Object>(2);
        // Holds null until a 2D Filter call has built the element.
        params.add(se);
        params.add(HowCorrect);
        return(params);
    }

    @Override
    public int BorderEffectSizeX()
    {
        // One sample on each side, the radius of the 3x3 kernel.
        return 1;
    }

    @Override
    public int BorderEffectSizeY()
    {
        return 1;
    }

    @Override
    public int BorderEffectSizeZ()
    {
        return 1;
    }

    @Override
    public SignalGradient Clone()
    {
        // Only the mode is copied; the clone builds its own elements and Gradient on its first
        // Filter call.
        Laplacian4 clone=new Laplacian4();
        clone.HowCorrect(HowCorrect);
        return(clone);
    }
}
