/*
 * Computes Prewitt gradient magnitude for 2D images and for DV volumes. Up to three Gradient
 * instances each filter the source with one axis kernel into a scratch buffer. The buffers are
 * then combined per sample as the square root of the sum of squares, clamped to the type's
 * maximum. Structuring elements are built the first time each dimension is used. The scratch
 * buffers persist across calls and are reallocated only when the source's dimensions or type
 * change, so one instance's calls share them. HowCorrect pushes a new mode to whichever element
 * sets exist. The 2D path takes 8-bit and 16-bit gray images, and the 3D path only byte gray
 * volumes.
 */
package processing.filters.gradients;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 *
 * The Prewitt Gradient Operator 2D :
 *
 * -1 0 1
 * -1 0 1
 * -1 0 1
 *
 * 1 1 1
 * 0 0 0
 * -1 -1 -1
 *
 *
 * The Prewitt Gradient Operator 3D :
 *
 * -1 0 1		-1 0 1		-1 0 1
 * -1 0 1	+	-1 0 1	+	-1 0 1
 * -1 0 1		-1 0 1		-1 0 1
 *
 * 1 1 1		1 1 1		1 1 1
 * 0 0 0	+	0 0 0	+	0 0 0
 * -1 -1 -1	 	-1 -1 -1	-1 -1 -1
 *
 * -1 -1 -1			0 0 0			1 1 1
 * -1 -1 -1		+	0 0 0		+	1 1 1
 * -1 -1 -1			0 0 0			1 1 1
 *
 */
public class Prewitt implements SignalGradient
{
    /**
     * Left column −1, right column +1: the horizontal difference, summed over three rows.
     */
    private int PrewittX[][]={ {-1,0,1},
                                {-1,0,1},
                                {-1,0,1}};
    /**
     * Top row +1 and bottom row −1 give a vertical difference. The sign does not matter after
     * squaring in the magnitude.
     */
    private int PrewittY[][]={ {1,1,1},
                                {0,0,0},
                                {-1,-1,-1}};

    /**
     * The 2D X kernel repeated on all three planes, so it averages the x difference over depth.
     */
    private int Prewitt3X[][][]={ {{-1,0,1},{-1,0,1},{-1,0,1}},
                                    {{-1,0,1},{-1,0,1},{-1,0,1}},
                                    {{-1,0,1},{-1,0,1},{-1,0,1}}};
    private int Prewitt3Y[][][]={ {{1,1,1},{0,0,0},{-1,-1,-1}},
                                    {{1,1,1},{0,0,0},{-1,-1,-1}},
                                    {{1,1,1},{0,0,0},{-1,-1,-1}}};
    /**
     * First plane −1, last plane +1, middle 0: the difference along depth.
     */
    private int Prewitt3Z[][][]={ {{-1,-1,-1},{-1,-1,-1},{-1,-1,-1}},
                                    {{0,0,0},{0,0,0},{0,0,0}},
                                    {{1,1,1},{1,1,1},{1,1,1}}};

    private int HowCorrect=ABS_AND_DYNAMIC_EXPANSION;

    /**
     * GX and GY serve both the 2D and the 3D paths. GZ is used only for volumes.
     */
    private SignalGradient GX = new Gradient();
    private SignalGradient GY = new Gradient();
    private SignalGradient GZ = new Gradient();

    private StructuringElement sex=null;
    private StructuringElement sey=null;

    /**
     * Scratch images for the 2D axis responses, kept between calls.
     */
    private BufferedImage gx;
    private BufferedImage gy;

    private StructuringElement3D se3x=null;
    private StructuringElement3D se3y=null;
    private StructuringElement3D se3z=null;

    /**
     * Scratch volumes for the three 3D axis responses, separate from the 2D ones.
     */
    private DV g3x;
    private DV g3y;
    private DV g3z;

    @Override
    public void Kill()
    {
        if(sex!=null)
            sex.Kill();
        sex=null;
        if(sey!=null)
            sey.Kill();
        sey=null;

        if(se3x!=null)
            se3x.Kill();
        se3x=null;
        if(se3y!=null)
            se3y.Kill();
        se3y=null;
        if(se3z!=null)
            se3z.Kill();
        se3z=null;

        if(GX!=null)
            GX.Kill();
        GX=null;
        if(GY!=null)
            GY.Kill();
        GY=null;
        if(GZ!=null)
            GZ.Kill();
        GZ=null;
        gy=null;
        gx=null;
        // The scratch volumes are DV objects and get their own Kill. The scratch images are only
        // dropped.
        if(g3x!=null)
            g3x.Kill();
        if(g3y!=null)
            g3y.Kill();
        if(g3z!=null)
            g3z.Kill();
        g3z=null;
        g3y=null;
        g3x=null;
        PrewittY=null;
        PrewittX=null;
        Prewitt3Z=null;
        Prewitt3Y=null;
        Prewitt3X=null;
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
        // Testing sex is enough because both 2D elements are made together.
        if(sex==null)
        {
            sex=new StructuringElement(PrewittX);
            sey=new StructuringElement(PrewittY);
            GX.Parameters(sex,HowCorrect);
            GY.Parameters(sey,HowCorrect);
        }

        // Any change in size or type replaces both scratch images. The same source shape on the
        // next call reuses them without allocation.
        if(gx==null || !ImageTools.areDimensionsAndTypeEqual(source, gx))
        {
            gx=null; gy=null;
            gx=ImageNew.Same(source);
            gy=ImageNew.Same(source);
        }

        // Both axis images must be filled before the per-sample combination.
        GX.Filter(source, gx,nbCPU);
        GY.Filter(source, gy,nbCPU);

        byte bbinx[];
        byte bbiny[];
        byte bbres[];
        short sbinx[];
        short sbiny[];
        short sbres[];

        // The source type picks the branch. result must share it, since its data buffer is cast
        // the same way.
        switch(source.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                bbinx=((DataBufferByte) gx.getRaster().getDataBuffer()).getData();
                bbiny=((DataBufferByte) gy.getRaster().getDataBuffer()).getData();

                bbres=((DataBufferByte) result.getRaster().getDataBuffer()).getData();

                for(int x=0;x<bbres.length;x++)
                {
                    // Math.pow on unsigned bytes. For example, 30 and 40 give 50. Any magnitude
                    // over 255 is clamped to 255.
                    bbres[x]=(byte)Math.min(255,Math.sqrt(Math.pow(((int)bbinx[x]&0xff),2)+Math.pow(((int)bbiny[x]&0xff),2))) ;
                }
                bbres=null;
                bbiny=null;
                bbinx=null;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                sbinx=((DataBufferUShort) gx.getRaster().getDataBuffer()).getData();
                sbiny=((DataBufferUShort) gy.getRaster().getDataBuffer()).getData();

                sbres=((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

                for(int x=0;x<sbres.length;x++)
                {
                    // With Math.pow the sum stays in double, so there is no int overflow before
                    // sqrt. Values over 65535 are clamped to 65535.
                    sbres[x]=(short)Math.min(65535,Math.sqrt(Math.pow(((int)sbinx[x]&0xffff),2)+Math.pow(((int)sbiny[x]&0xffff),2))) ;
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
        // DvNew.Same gives a volume shaped like the source, which the call below fills.
        DV result=DvNew.Same(source);
        Filter(source,result,nbCPU);
        return(result);
    }

    @Override
    public void Filter(DV source, DV result,int nbCPU)
    {
        // The 3D elements are set on GX and GY beside the 2D ones, which a Gradient keeps apart,
        // so a later 2D call still uses the 2D kernels.
        if(se3x==null)
        {
            se3x=new StructuringElement3D(Prewitt3X);
            se3y=new StructuringElement3D(Prewitt3Y);
            se3z=new StructuringElement3D(Prewitt3Z);

            GX.Parameters(se3x,HowCorrect);
            GY.Parameters(se3y,HowCorrect);
            GZ.Parameters(se3z,HowCorrect);
        }

        // As in the 2D path, the three scratch volumes are replaced only when the source volume's
        // dimensions or type differ.
        if(g3x==null || !DvTools.areDimensionsAndTypeEqual(source, g3x))
        {
            g3x=null; g3y=null;g3z=null;
            g3x=DvNew.Same(source);
            g3y=DvNew.Same(source);
            g3z=DvNew.Same(source);
        }

        // All three axis volumes are filled before the combination loop reads them.
        GX.Filter(source, g3x,nbCPU);
        GY.Filter(source, g3y,nbCPU);
        GZ.Filter(source, g3z,nbCPU);

        byte bbinx[];
        byte bbiny[];
        byte bbinz[];
        byte bbres[];

        // Only byte gray volumes are combined. Other DV types throw, although the axis filtering
        // above has already run.
        switch(source.Type)
        {
            case DV.TYPE_BYTE_GRAY:
                // Each channel has its own byte buffers, so the magnitude is computed channel by
                // channel with matching indices.
                for(int c=0;c<source.Channel;c++)
                {
                    bbinx=g3x.getDataBufferByte(c);
                    bbiny=g3y.getDataBufferByte(c);
                    bbinz=g3z.getDataBufferByte(c);

                    bbres=result.getDataBufferByte(c);

                    for(int x=0;x<bbres.length;x++)
                    {
                        // This is the three-axis magnitude on unsigned bytes. For example, 100,
                        // 100 and 100 give about 173.2, which becomes 173. 255 on each axis gives
                        // about 441, which is clamped to 255.
                        bbres[x]=(byte)Math.min(255,Math.sqrt((((int)bbinx[x]&0xff)*((int)bbinx[x]&0xff))+(((int)bbiny[x]&0xff)*((int)bbiny[x]&0xff))+(((int)bbinz[x]&0xff)*((int)bbinz[x]&0xff)))) ;
                    }
                    bbres=null;
                    bbinz=null;
                    bbiny=null;
                    bbinx=null;
                }
                break;
             default:
                 throw new IllegalArgumentException("DV type not supported.");
        }
    }

    /**
     * Updates only the element sets that exist, so before any Filter call just the field changes.
     * When both sets exist, the 3D elements are sent after the 2D ones.
     */
    public void HowCorrect(int howcorrect)
    {
        HowCorrect=howcorrect;
        if(sex!=null)
        {
            GX.Parameters(sex,HowCorrect);
            GY.Parameters(sey,HowCorrect);
        }
        if(se3x!=null)
        {
            GX.Parameters(se3x,HowCorrect);
            GY.Parameters(se3y,HowCorrect);
            GZ.Parameters(se3z,HowCorrect);
        }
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

        // Passes through HowCorrect(int) so that the existing Gradients learn the mode. A
        // non-Integer argument fails the cast.
        HowCorrect(((Integer)parameters[0]));
    }

    @Override
    public List<Object> Parameters()
    {
        List<Object> params=new ArrayList<Object>(3);
        // Lists only the 2D elements, which are null until a 2D Filter call has run, and the mode.
        params.add(sex);
        params.add(sey);
        params.add(HowCorrect);
        return(params);
    }

    @Override
    public int BorderEffectSizeX()
    {
        // The 3x3 and 3x3x3 kernels reach one sample beyond the centre on each axis.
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
        // The clone takes the mode only. Its elements and scratch buffers are made on its first
        // Filter call.
        Prewitt clone=new Prewitt();
        clone.HowCorrect(HowCorrect);
        return(clone);
    }
}
