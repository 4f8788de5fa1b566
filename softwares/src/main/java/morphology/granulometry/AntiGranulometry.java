/*
 * Measures an anti-granulometry of a single-channel image or volume. The image is closed with
 * structuring elements of growing radius MinOrder, MinOrder+Step, … up to MaxOrder. The sum of
 * non-forbidden samples is recorded first for the input and then for each closing. Each
 * distribution value is the gain between consecutive sums, divided by the input's sum. Process
 * does all of this in one pass. PreCompute instead stores every closed image, so FastCompute can
 * then sum any rectangle without re-filtering. setParameters must run before PreCompute or the
 * stored-parameter Compute methods, and it sizes all the arrays.
 */
package morphology.granulometry;

import characterization.ComputableFeatures;
import characterization.PreComputable;

import dv.DV;
import dv.DvFeatures;
import dv.DvNew;

import images.ImageComparator;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import morphology.Close;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Anti-granulometry for gray level or binary images.
 */
public class AntiGranulometry implements ComputableFeatures, PreComputable
{
// Parameters
private int MinOrder = -1, MaxOrder = -1, Step = -1, ForbiddenValue = -1;
/**
 * Shape code passed to the StructuringElement constructors. Every radius uses the same code.
 */
private int SE = -2;

// Closing Operator
private Close close = new Close();

// Computed features
private long[] Integral = null;
/**
 * DistIntegral has one entry fewer than Integral because it stores differences between consecutive
 * sums.
 */
private double[] DistIntegral = null;
/**
 * Slot 0 is the unfiltered image, and slot k holds the closing at radius MinOrder+(k-1)*Step.
 */
private BufferedImage[] preprocessed = null;

// Features calculator
private final DvFeatures DF = new DvFeatures();
private final ImageFeatures IF = new ImageFeatures();

    @Override
synchronized public void Kill()
    {
    // After Kill, every Process or Compute call fails on the nulled closing operator or arrays
    // until a new instance is made.
    close = null;
    Integral = null;
    DistIntegral = null;
    preprocessed = null;
    }

/**
 * @param source Original 2D gray level or binary image.
 * @param mask Must be 2D binary image of same size as input image or null otherwise.
 * @param nbCPU Number of CPU allowed to run.
 */
public void Process(BufferedImage source, BufferedImage mask,
    int MinOrder, int MaxOrder, int Step, int ForbiddenValue, int Type, int nbCPU)
    {
    // Measures take only band 0 of the image, so colour input is refused up front.
    if (ImageTools.isColored(source)) throw new IllegalArgumentException("Only gray level or binary images supported.");
    setParameters(MinOrder, MaxOrder, Step);
    this.ForbiddenValue = ForbiddenValue;
    setStructuringElementType(Type);
    BufferedImage result = ImageNew.Clone(source);
    int R = MinOrder, counter = 0;
    // The mask is combined with the source into result using ForbiddenValue, and result is what
    // Measures sums.
    if (mask!=null) ImageComparator.Compare(mask, "!=", 0, source, ForbiddenValue, result);
    Measures(result, counter++);
    while (R<=MaxOrder)
        {
        close.setStructuringElement(new StructuringElement(R, SE));
        // Each closing starts again from the source and not from the previous closing, so each
        // radius is measured on its own.
        close.Filter(source, result, nbCPU);
        if (mask!=null) ImageComparator.Compare(mask, "!=", 0, result, ForbiddenValue, result);
        Measures(result, counter++);
        R+=Step;
        }
    result = null;
    ComputeDistributions();
    }

    @Override
public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {Process(image, mask, MinOrder, MaxOrder, Step, ForbiddenValue, SE, nbCPU);}

    @Override
public void PreCompute(BufferedImage image, int nbCPU)
    {
    // MinOrder stays -1 until setParameters accepts values of 1 or more, so this check finds
    // instances whose parameters were never set.
    if (MinOrder<1) throw new Error("Set parameters before to call this method.");
    int nb=0, R = MinOrder;
    this.Allocate();
    preprocessed[nb++] = ImageNew.Clone(image);
    while (R<=MaxOrder)
        {
        close.setStructuringElement(new StructuringElement(R, SE));
        // The closings follow the same order as in Process, so preprocessed[k] lines up with
        // Integral[k].
        preprocessed[nb++] = close.Filter(image, nbCPU);
        R+=Step;
        }
    }

    @Override
public void Compute(DV dv, int nbCPU) {Process(dv, MinOrder, MaxOrder, Step, ForbiddenValue, SE, nbCPU);}

public void Process(DV dv1,
        int MinOrder, int MaxOrder, int Step, int ForbiddenValue, int Type, int nbCPU)
    {
    // Only one channel is measured, so multi-channel volumes are refused.
    if (dv1.Channel!=1) throw new IllegalArgumentException("Single channel DV required.");
    setParameters(MinOrder, MaxOrder, Step);
    this.ForbiddenValue = ForbiddenValue;
    setStructuringElementType(Type);
    DV result = DvNew.Same(dv1);
    int R = MinOrder, counter = 0;
    // This path applies no mask, and the 3D structuring element is used for every radius.
    Measures(dv1, counter++);
    while (R<=MaxOrder)
        {
        close.setStructuringElement3D(new StructuringElement3D(R, SE));
        close.Filter(dv1, result, nbCPU);
        Measures(result, counter++);
        R+=Step;
        }
    result.Kill();
    result = null;
    ComputeDistributions();
    }

    @Override
public void FastCompute(int startx, int starty, int endx, int endy)
    {
    // PreCompute must have filled preprocessed first. The rectangle bounds are inclusive, and only
    // band 0 is summed. Samples equal to ForbiddenValue are skipped.
    for (int i=0; i<preprocessed.length; i++)
        {
        Integral[i] = 0;
        WritableRaster wr = preprocessed[i].getRaster();
        for (int y=starty; y<=endy; y++)
            for (int x=startx; x<=endx; x++)
                if (wr.getSample(x, y, 0)!=ForbiddenValue)
                    Integral[i] += wr.getSample(x, y, 0);
        wr = null;
        }
    ComputeDistributions();
    }

protected void Measures(BufferedImage image, int Count)
    {Integral[Count] = IF.Integral(image, ForbiddenValue);}

protected void Measures(DV dv1, int Count)
    {Integral[Count] = DF.Integral(dv1, ForbiddenValue);}

protected void ComputeDistributions()
    {for (int i=0; i<Integral.length-1; i++) DistIntegral[i] = ((double)(Integral[i+1]-Integral[i]))/Integral[0];}

private void Allocate()
    {
    // N counts the input plus one slot for each radius. With MinOrder=1, MaxOrder=5 and Step=2,
    // the radii are 1, 3 and 5, so N=(4/2)+2=4.
    int N = (int)(((double)(MaxOrder - MinOrder))/Step) + 2;
    // The arrays are reallocated only when N changes, so repeated calls with the same range reuse
    // them.
    if (Integral==null || Integral.length!=N)
        {Integral = null; Integral = new long[N];}
    if (DistIntegral==null || DistIntegral.length!=N-1)
        {DistIntegral = null; DistIntegral= new double[N-1];}
    if (preprocessed==null || preprocessed.length!=N)
        {preprocessed = null; preprocessed = new BufferedImage[N];}
    }

public void setParameters(int MinOrder, int MaxOrder, int Step)
    {
    // Invalid values throw before any field changes, so the previous configuration stays intact.
    if (MinOrder<=0 || MaxOrder<MinOrder)
        throw new IllegalArgumentException("MinOrder<1 or MaxOrder<MinOrder.");
    if (Step<1) throw new IllegalArgumentException("Step < 1");
    this.MinOrder = MinOrder;
    this.MaxOrder = MaxOrder;
    this.Step = Step;
    this.Allocate();
    }

/** Structuring element type code.*/
public void setStructuringElementType(int type){SE=type;}

    @Override
public void Parameters(Object... parameters)
    {
    // The order is MinOrder, MaxOrder, Step, ForbiddenValue, then the structuring element type.
    // All five must be Integers.
    if (parameters.length!=5) throw new IllegalArgumentException("5 parameters required.");
    setParameters((Integer)parameters[0], (Integer)parameters[1], (Integer)parameters[2]);
    ForbiddenValue = (Integer)parameters[3];
    setStructuringElementType((Integer)parameters[4]);
    }

public int getMinOrder(){return MinOrder;}
public int getMaxOrder(){return MaxOrder;}
public int getStep(){return Step;}
public long[] getIntegral(){return Integral;}
public double[] getDistributionIntegral(){return DistIntegral;}

    @Override
public double[] Features(){return DistIntegral;}
    @Override
public double Feature(int x){return DistIntegral[x];}

    @Override
public String[] FeaturesNames()
    {
    int count=0;
    // There are (MaxOrder-MinOrder)/Step+1 names, one for each DistIntegral entry. Radii below 10
    // get a leading zero, for example _05.
    String[] s = new String[((MaxOrder-MinOrder)/Step)+1];
    for (int i=MinOrder; i<=MaxOrder; i+=Step)
        s[count++] = "AntiGranulometry_"+MinOrder+"_"+MaxOrder+"_"+Step+"_"+SE+"_"+(i<10?"0":"")+i;
    return s;
    }

    @Override
public int ForbiddenValue(){return ForbiddenValue;}
}
