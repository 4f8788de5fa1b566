/*
 * Computes an anti-granulometry built on area closings of increasing size, MinRadius,
 * MinRadius+Step, … up to MaxRadius. The input can first be simplified by a leveling that uses a
 * Gaussian-smoothed copy as its second input. The sum of non-forbidden samples of the (leveled)
 * input, and of each area closing, goes into Integral. Consecutive differences divided by the
 * first sum become the feature vector. Process does all of this in one pass, while PreCompute
 * stores every filtered image so FastCompute can re-sum any rectangle. Volume input is not
 * supported.
 */
package morphology.granulometry;

import characterization.ComputableFeatures;
import characterization.PreComputable;

import dv.DV;

import images.ImageComparator;
import images.ImageFeatures;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import morphology.filters.AreaClosing;
import morphology.levelings.Leveling;

import processing.filters.Gaussian;

/**
 * Anti-granulometry using the AreaClosing operator.
 */
public class AntiGranulometryArea implements ComputableFeatures, PreComputable
{
// Parameters
private int MinRadius = -1, MaxRadius = -1, Step = -1, ForbiddenValue = -1;
/**
 * Used by Compute and PreCompute. The leveling argument given to Process is not stored here.
 */
protected Leveling leveling = null;

// Filters
private final AreaClosing areaclose = new AreaClosing();
/**
 * Its output serves only as the second input of the leveling, and it is computed only when a
 * leveling is set.
 */
private final Gaussian gauss = new Gaussian(1,1.0,2);

// Computed features
private long[] Integral = null;
private double[] DistIntegral = null;
private BufferedImage[] preprocessed = null;

// Features calculator
private final ImageFeatures IF = new ImageFeatures();

    @Override
synchronized public void Kill()
    {
    if (leveling!=null) leveling.Kill();
    areaclose.Kill();
    gauss.Kill();
    Integral = null;
    DistIntegral = null;
    // preprocessed must already exist here, as it does after Process or PreCompute has run
    // Allocate.
    Arrays.fill(preprocessed, null);
    preprocessed = null;
    }

/**
 * Use null for leveling if you don't want to use a previous leveling
 * on the raw image.
 */
public void Process(BufferedImage source, BufferedImage mask,
    int MinRadius, int MaxRadius, int Step, Leveling leveling, int ForbiddenValue, int nbCPU)
    {
    // setParameters here does not allocate, so Allocate below must run before the first Measures
    // call.
    this.setParameters(MinRadius, MaxRadius, Step);
    this.ForbiddenValue = ForbiddenValue;
    BufferedImage Reduced = null;
    int R = MinRadius, counter = 0;
    if (leveling==null) Reduced = source;
    else Reduced = leveling.Filter(source, nbCPU, gauss.Filter(source, nbCPU));
    BufferedImage result = ImageNew.Clone(Reduced);
    this.Allocate();
    if (mask!=null) ImageComparator.Compare(mask, "!=", 0, Reduced, ForbiddenValue, result);
    Measures(result, counter++);
    while (R<=MaxRadius)
        {
        // Each area closing starts again from Reduced, with R as the area size, so each size is
        // measured on its own.
        areaclose.Filter(Reduced, result, R, true);
        if (mask!=null) ImageComparator.Compare(mask, "!=", 0, result, ForbiddenValue, result);
        Measures(result, counter++);
        R+=Step;
        }
    result = null; Reduced = null;
    ComputeDistributions();
    }

    @Override
public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {Process(image, mask, MinRadius, MaxRadius, Step, leveling, ForbiddenValue, nbCPU);}

    @Override
public void PreCompute(BufferedImage image, int nbCPU)
    {
    // MinRadius stays -1 until setParameters or Parameters sets it.
    if (MinRadius<1) throw new Error("Set parameters before to call this method.");
    BufferedImage Reduced = null;
    if (leveling==null) Reduced = image;
    else Reduced = leveling.Filter(image, nbCPU, gauss.Filter(image, nbCPU));
    int nb=0, R = MinRadius;
    this.Allocate();
    // Slot 0 holds the leveled image, as in Process, which measures Reduced.
    preprocessed[nb++] = ImageNew.Clone(Reduced);
    while (R<=MaxRadius)
        {
        // Slot k holds the closing at size MinRadius+(k-1)*Step, which matches Integral[k] in
        // Process.
        preprocessed[nb++] = areaclose.Filter(Reduced, R, true);
        R+=Step;
        }
    }

    @Override
public void FastCompute(int startx, int starty, int endx, int endy)
    {
    // This requires PreCompute to have filled every slot first. The bounds are inclusive, only
    // band 0 is read, and samples equal to ForbiddenValue are skipped.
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

    @Override
public void Compute(DV dv, int nbCPU){throw new UnsupportedOperationException("Not implemented yet.");}

protected void Measures(BufferedImage image, int Count)
    {Integral[Count] = IF.Integral(image, ForbiddenValue);}

protected void ComputeDistributions()
    {for (int i=0; i<Integral.length-1; i++) DistIntegral[i] = ((double)(Integral[i+1]-Integral[i]))/Integral[0];}

private void Allocate()
    {
    // With MinRadius=2, MaxRadius=10 and Step=4, the sizes are 2, 6 and 10, so N=(8/4)+2=5 slots
    // including the input.
    int N = (int)(((double)(MaxRadius - MinRadius))/Step) + 2;
    if (Integral==null || Integral.length!=N) {Integral = null; Integral = new long[N]; }
    if (DistIntegral==null || DistIntegral.length!=N-1) {DistIntegral = null; DistIntegral= new double[N-1]; }
    if (preprocessed==null || preprocessed.length!=N) {preprocessed = null; preprocessed = new BufferedImage[N]; }
    }

public void setParameters(int MinRadius, int MaxRadius, int Step)
    {
    if (MinRadius<=0 || MaxRadius<MinRadius)
        throw new IllegalArgumentException("MinRadius<1 or MaxRadius<MinRadius.");
    if (Step<1) throw new IllegalArgumentException("Step < 1");
    this.MinRadius = MinRadius;
    this.MaxRadius = MaxRadius;
    this.Step = Step;
    }

    @Override
public void Parameters(Object... parameters)
    {
    if (parameters.length!=5) throw new IllegalArgumentException("5 parameters required.");
    // Unlike setParameters, this assigns without validating or allocating. The order is MinRadius,
    // MaxRadius, Step, a Leveling (which may be null), then ForbiddenValue.
    this.MinRadius = (Integer)parameters[0];
    this.MaxRadius = (Integer)parameters[1];
    this.Step = (Integer)parameters[2];
    this.leveling = (Leveling)parameters[3];
    this.ForbiddenValue = (Integer)parameters[4];
    }

public int getMinRadius(){return this.MinRadius;}
public int getMaxRadius(){return this.MaxRadius;}
public int getStep(){return this.Step;}
public long[] getIntegral(){return this.Integral;}
public double[] getDistributionIntegral(){return this.DistIntegral;}

    @Override
public double[] Features(){return DistIntegral;}
    @Override
public double Feature(int x){return DistIntegral[x];}

    @Override
public String[] FeaturesNames()
    {
    int count=0;
    // There is one name for each DistIntegral entry. Sizes below 10 get a leading zero, for
    // example 05.
    String[] s = new String[((MaxRadius-MinRadius)/Step)+1];
    for (int i=MinRadius; i<=MaxRadius; i+=Step)
        s[count++] = "AntiGranulometryArea "+(i<10?"0":"")+i;
    return s;
    }
}
