/*
 * Computes a 2D gradient magnitude from two 5x5 kernels. Two Gradient instances filter the source
 * into the scratch images gx and gy. Then each sample becomes sqrt(gx²+gy²), capped at the largest
 * value of the sample type. The structuring elements are built on the first call. The scratch
 * images are kept between calls and are replaced only when the source's size or type changes, so
 * calls on one instance share them. Only 8-bit and 16-bit gray images are handled. Both DV methods
 * throw.
 */
package processing.filters.gradients;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;

/**
 *
 * Only in 2D
 *
 * The MDIF Gradient Operator :
 *
 *  0 -1  0  1  0
 * -1 -2  0  2  1
 * -1 -3  0  3  1
 * -1 -2  0  2  1
 *  0 -1  0  1  0
 *
 *  0 -1 -1 -1  0
 * -1 -2 -3 -2 -1
 *  0  0  0  0  0
 *  1  2  3  2  1
 *  0  1  1  1  0
 *
 */
public class MDIF implements SignalGradient
{
    /**
     * Every row sums to zero, for example −1−3+0+3+1 = 0, so a region with no horizontal change
     * gives 0. MDIFY is the same layout turned for vertical change.
     */
    private int MDIFX[][]={{0,-1,0,1,0},{-1,-2,0,2,1},{-1,-3,0,3,1},{-1,-2,0,2,1},{0,-1,0,1,0}};
    private int MDIFY[][]={{0,-1,-1,-1,0},{-1,-2,-3,-2,-1},{0,0,0,0,0},{1,2,3,2,1},{0,1,1,1,0}};
    /**
     * Absolute values, as in the Laplacian and Prewitt classes.
     */
    private int HowCorrect=ABS_AND_DYNAMIC_EXPANSION;

    /**
     * One Gradient per axis, so each keeps its own kernel and mode.
     */
    private SignalGradient GX = new Gradient();
    private SignalGradient GY = new Gradient();

    private StructuringElement sex=null;
    private StructuringElement sey=null;

    /**
     * Scratch images for the two axis responses, sized like the last source.
     */
    private BufferedImage gx;
    private BufferedImage gy;

    @Override
    public void Kill()
    {
        if(sex!=null)
            sex.Kill();
        sex=null;
        if(sey!=null)
            sey.Kill();
        sey=null;
        if(GX!=null)
            GX.Kill();
        GX=null;
        if(GY!=null)
            GY.Kill();
        GY=null;
        gy=null;
        gx=null;
        MDIFY=null;
        MDIFX=null;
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
        // Both elements are made together, so testing sex alone is enough.
        if(sex==null)
        {
            sex=new StructuringElement(MDIFX);
            sey=new StructuringElement(MDIFY);
            GX.Parameters(sex,HowCorrect);
            GY.Parameters(sey,HowCorrect);
        }

        // A 512x512 gray source after a 256x256 one fails the comparison and gets fresh buffers. A
        // second 512x512 call reuses them.
        if(gx==null || !ImageTools.areDimensionsAndTypeEqual(source, gx))
        {
            gx=null; gy=null;
            gx=ImageNew.Same(source);
            gy=ImageNew.Same(source);
        }

        // Both axis images must be complete before the loop below combines them sample by sample.
        GX.Filter(source, gx,nbCPU);
        GY.Filter(source, gy, nbCPU);

        byte bbinx[];
        byte bbiny[];
        byte bbres[];
        short sbinx[];
        short sbiny[];
        short sbres[];

        // The branch is chosen by the source type. result must use the same kind of data buffer,
        // or its cast fails.
        switch(source.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                bbinx=((DataBufferByte) gx.getRaster().getDataBuffer()).getData();
                bbiny=((DataBufferByte) gy.getRaster().getDataBuffer()).getData();

                bbres=((DataBufferByte) result.getRaster().getDataBuffer()).getData();

                // Loops over the result buffer length, so gx and gy must have at least that many
                // elements. For example, 200 and 200 give sqrt(80000) ≈ 282.8, which is capped at
                // 255.
                for(int x=0;x<bbres.length;x++)
                {
                    bbres[x]=(byte)Math.min(255,(int)Math.sqrt((((int)bbinx[x]&0xff)*((int)bbinx[x]&0xff))+(((int)bbiny[x]&0xff)*((int)bbiny[x]&0xff)))) ;
                }
                bbres=null;
                bbiny=null;
                bbinx=null;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                sbinx=((DataBufferUShort) gx.getRaster().getDataBuffer()).getData();
                sbiny=((DataBufferUShort) gy.getRaster().getDataBuffer()).getData();

                sbres=((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

                // Each index is a sample of the raster, so the x and y values at one position are
                // combined.
                for(int x=0;x<sbres.length;x++)
                {
                    // The unsigned 16-bit values are squared as long, so 65535² + 65535² fits,
                    // and the magnitude is capped at 65535.
                    sbres[x]=(short)Math.min(65535,(int)Math.sqrt((((long)((int)sbinx[x]&0xffff))*((int)sbinx[x]&0xffff))+(((long)((int)sbiny[x]&0xffff))*((int)sbiny[x]&0xffff)))) ;
                }
                sbres=null;
                sbiny=null;
                sbinx=null;
                break;
             default:
                 throw new IllegalArgumentException("Image type not supported.");
        }
    }

    public DV Filter(DV source,int nbCPU)
    {
        throw new UnsupportedOperationException("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result,int nbCPU)
    {
        throw new UnsupportedOperationException("Empty method, not implemented (yet)");
    }

    /**
     * Both Gradients get the new mode at once, so it also applies after the elements exist.
     */
    public void HowCorrect(int howcorrect)
    {
        HowCorrect=howcorrect;
        GX.Parameters(sex,HowCorrect);
        GY.Parameters(sey,HowCorrect);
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

        // Goes through HowCorrect(int) so that the two Gradients are updated as well; a
        // non-Integer argument fails the cast.
        HowCorrect(((Integer)parameters[0]));
    }

    @Override
    public List<Object> Parameters()
    {
        List<Object> params=new ArrayList<Object>(3);
        params.add(sex);
        params.add(sey);
        params.add(HowCorrect);
        return(params);
    }

    @Override
    public int BorderEffectSizeX()
    {
        // Radius of the 5x5 kernels. Z is 0 because only 2D images are filtered.
        return 2;
    }

    @Override
    public int BorderEffectSizeY()
    {
        return 2;
    }

    @Override
    public int BorderEffectSizeZ()
    {
        return 0;
    }

    @Override
    public SignalGradient Clone()
    {
        // Only the mode is copied. The clone allocates its own elements and scratch images on its
        // first call.
        MDIF clone=new MDIF();
        clone.HowCorrect(HowCorrect);
        return(clone);
    }
}
