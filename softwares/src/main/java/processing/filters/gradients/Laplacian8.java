/*
 * Computes an eight-neighbour Laplacian response by giving one Gradient instance a 3x3 kernel for
 * images, or a 3x3x3 kernel for DV volumes, together with the correction mode. Each structuring
 * element is created the first time a Filter call of its kind runs, and it is then reused. The
 * Gradient receives the current mode only at that creation. Kill drops every element, the Gradient
 * and the kernels, and Filter cannot be used after it.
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
 * The Laplacian 8 Gradient Operator :
 *
 * 1 1 1
 * 1 -8 1
 * 1 1 1
 *
 */
public class Laplacian8 implements SignalGradient
{
    /**
     * Stored as double, unlike the int 3D kernel. It is protected, so subclasses in or outside the
     * package can read or replace it before the first 2D Filter call.
     */
    protected double Laplacian[][]={{1,1,1},{1,-8,1},{1,1,1}};
    /**
     * All 26 neighbours weigh 1 and the centre is -26, so the sum is zero (26−26) and a constant
     * volume filters to 0.
     */
    private int Laplacian3[][][]={{{1,1,1},{1,1,1},{1,1,1}},{{1,1,1},{1,-26,1},{1,1,1}},{{1,1,1},{1,1,1},{1,1,1}}};
    private int HowCorrect=ABS_AND_DYNAMIC_EXPANSION;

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
        // Set-up runs once per instance. Changing HowCorrect afterwards does not re-send it to the
        // Gradient.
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

        // Throws ClassCastException if the single argument is not an Integer.
        HowCorrect=(Integer)parameters[0];
    }

    @Override
    public List<Object> Parameters()
    {
        List<Object> params=new ArrayList<Object>(2);
        // The 2D element only, null before any 2D Filter call.
        params.add(se);
        params.add(HowCorrect);
        return(params);
    }

    @Override
    public int BorderEffectSizeX()
    {
        // The 3x3 kernel reaches one sample past the centre on each axis.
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
        // The clone carries only the mode and rebuilds its elements lazily.
        Laplacian8 clone=new Laplacian8();
        clone.HowCorrect(HowCorrect);
        return(clone);
    }
}
