package morphology.granulometry;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;

import morphology.levelings.Leveling;

/**
 * Computation of patterns spectra.
 */
public class PatternSpectrumArea implements ComputableFeatures
{

    /**
     * Current minimal order for granulometric original.
     */
    private int MinRadius=-1;

    /**
     * Current maximal order for granulometric order.
     */
    private int MaxRadius=-1;

    /**
     * Current step between two granulometric order.
     */
    private int Step=-1;

    /**
     * Forbidden value (in mask).
     */
    private int ForbiddenValue = -1;

    /**
     * May stay null, in which case no leveling is applied and Kill skips it.
     */
    private Leveling leveling=null;

    /**
     * Area granulometry.
     */
    public final GranulometryArea gran=new GranulometryArea();

    /**
     * Area anti-granulometry.
     */
    public final AntiGranulometryArea anti=new AntiGranulometryArea();

    private double[] Features=null;


    @Override
    public synchronized void Kill()
    {
        if (leveling!=null)
        {
            leveling.Kill();
        }

        gran.Kill();
        anti.Kill();
        Features=null;
    }

    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {
        if (Step<0)
        {
            throw new Error("Parameters must be set before the call to this method.");
        }
        Process(image, mask, MinRadius, MaxRadius, Step, leveling, ForbiddenValue, nbCPU);
    }

    /**
     * Processes granulometry. The result is stored an object and can retrieved by
     * function getIntegral.
     * @param source source image
     * @param MinRadius minimal order of opening
     * @param MaxRadius maximal order of opening
     * @param Step step
     * @param ForbiddenValue value corresponding to "mask".
     * @param leveling leveling used to reduce noise.
     * @param nbCPU number of CPU available.
     */
    public void Process(BufferedImage source, BufferedImage mask, int MinRadius, int MaxRadius, int Step, Leveling leveling, int ForbiddenValue, int nbCPU)
    {
        double[] features=null;
        // Validates radii and step and stores the leveling, so later Compute calls reuse it.
        Parameters(MinRadius, MaxRadius, Step, leveling, ForbiddenValue);

        gran.Process(source, mask, MinRadius, MaxRadius, Step, leveling, ForbiddenValue, nbCPU);
        anti.Process(source, mask, MinRadius, MaxRadius, Step, leveling, ForbiddenValue, nbCPU);

        // Size assumes the anti-area vector has the same length as the area one; a mismatch would
        // overflow during the copy.
        if (Features==null ||
                Features.length!=2*(gran.Features().length)+3)
        {
            Features=null;
            Features=new double[2*(gran.Features().length)+3];
        }

        int nb=0;
        features=gran.Features();
        // Area granulometry values go in reverse, largest radius first, matching the name order
        // below.
        for (int i=features.length-1; i>=0; i--)
        {
            Features[nb++]=features[i];
        }
        features=null;

        features=anti.Features();
        for (int i=0; i<features.length; i++)
        {
            Features[nb++]=features[i];
        }
        features=null;

        double sum=0;
        for (int i=0; i<nb; i++)
        {
            sum+=Features[i];
        }
        double average=sum/nb;
        double var=0;
        for (int i=0; i<nb; i++)
        {
            var+=Math.pow((Features[i]-average), 2);
        }
        // Root of the summed squares divided by the count: values 1 and 3 give about 0.71.
        var=Math.sqrt(var)/nb;
        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
    }

    @Override
    public void Compute(DV dv, int nbCPU)
    {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * An array of 5 objects: (1) minimal radius, (2) maximal radius, (3) step, (4) leveling (may be null)
     * and (5) forbidden value.<br />
     * @param parameters
     */
    @Override
    public void Parameters(Object... parameters)
    {
        if (parameters.length!=5)
        {
            throw new IllegalArgumentException("5 parameters required.");
        }
        MinRadius=(Integer)parameters[0];
        MaxRadius=(Integer)parameters[1];
        Step=(Integer)parameters[2];
        leveling=(Leveling) parameters[3];
        ForbiddenValue=(Integer)parameters[4];

        // Fields are already overwritten when these checks throw, so a rejected call leaves
        // invalid values stored.
        if (MinRadius<=0 || MaxRadius<MinRadius)
        {
            throw new IllegalArgumentException("MinRadius<1 or MaxRadius<MinRadius.");
        }

        if (Step<1)
        {
            throw new IllegalArgumentException("Step < 1");
        }
    }

    @Override
    public double[] Features()
    {
        return Features;
    }

    @Override
    public double Feature(int x)
    {
        return Features[x];
    }

    @Override
    public String[] FeaturesNames()
    {
        int count=0;
        // Two per radius plus three summary names; radii 2..10 step 4 give 2*3+3 = 9.
        String[] s=new String[2*((MaxRadius-MinRadius)/Step + 1) + 3];
        for (int i=MaxRadius; i>=MinRadius; i-=Step)
        {
            s[count++]="PS_GranArea "+(i<10?"0":"")+i;
        }

        for (int i=MinRadius; i<=MaxRadius; i+=Step)
        {
            s[count++]="PS_AntiArea "+(i<10?"0":"")+i;
        }

        s[count++]="Integral";
        s[count++]="Average";
        s[count++]="Variance";
        return s;
    }
}
