package morphology.granulometry;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;

/**
 * Computation of patterns spectra.
 */
public class PatternSpectrum implements ComputableFeatures
{

    /**
     * Current minimal order for granulometric orginal.
     */
    private int MinOrder=-1;

    /**
     * Current maximal order for granulometric order.
     */
    private int MaxOrder=-1;

    /**
     * Current step between two granulometric order.
     */
    private int Step=-1;

    /**
     * Forbidden value (in mask).
     */
    private int ForbiddenValue = -1;

    /**
     * Structuring element used.
     */
    private int SE=-2;

    /**
     * Granulometry.
     */
    public Granulometry gran=new Granulometry();

    /**
     * Anti-granulometry.
     */
    public AntiGranulometry anti=new AntiGranulometry();

    /**
     * Integrals.
     */
    private double[] Features=null;


    @Override
    public synchronized void Kill()
    {
        gran.Kill();
        anti.Kill();
        Features=null;
    }

    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {
        // Step stays -1 until Parameters succeeds, so this check detects that no parameters were
        // set.
        if (Step<0)
        {
            throw new IllegalStateException("Parameters must be set before to call this method.");
        }
        
        // The structuring element is the type last given to Parameters, -2 until then.
        Process(image, mask, MinOrder, MaxOrder, Step, ForbiddenValue, SE, nbCPU);
    }

    /**
     * Processes granulometry. The result is stored an object and can retrieved by
     * function getIntegral.
     * @param source source image
     * @param MinOrder minimal order of opening
     * @param MaxOrder maximal order of opening
     * @param Step step
     * @param ForbiddenValue value corresponding to "mask".
     * @param Type structuring element number.
     * @param nbCPU number of available cpu core
     */
    public void Process(BufferedImage source, BufferedImage mask, int MinOrder, int MaxOrder, int Step, int ForbiddenValue, int Type, int nbCPU)
    {
        double[] features=null;
        // Reconfigures both inner objects and reallocates Features, so the stored settings follow
        // the last Process call.
        Parameters(MinOrder, MaxOrder, Step, ForbiddenValue, Type);

        gran.Compute(source, mask, ForbiddenValue,nbCPU);
        anti.Compute(source, mask, ForbiddenValue, nbCPU);

        if (Features==null ||
                Features.length!=gran.Features().length+anti.Features().length+3)
        {
            Features=null;
            Features=new double[gran.Features().length+anti.Features().length+3];
        }

        int nb=0;
        features=gran.Features();
        // Granulometry values are copied in reverse so the spectrum runs from the largest order
        // down, then continues upward with the anti-granulometry; FeaturesNames follows the same
        // order.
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
        // Root of the summed squares divided by the count, not a variance, despite the name given
        // in FeaturesNames.
        var=Math.sqrt(var)/nb;
        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
    }

    @Override
    public void Compute(DV dv, int nbCPU)
    {
        if (Step<0)
        {
            throw new IllegalStateException("Parameters must be set before to call this method.");
        }

        Process(dv, MinOrder, MaxOrder, Step, ForbiddenValue, SE, nbCPU);
    }

    /**
     * Processes granulometry. The result is stored an object and can retrieved by
     * function getIntegral.
     * @param dv source data
     * @param MinOrder minimal order of opening
     * @param MaxOrder maximal order of opening
     * @param Step step
     * @param ForbiddenValue value corresponding to "mask".
     * @param Type structuring element number.
     * @param nbCPU number of available cpu core
     */
    public void Process(DV dv, int MinOrder, int MaxOrder, int Step, int ForbiddenValue, int Type, int nbCPU)
    {
        double[] features=null;
        // Same layout as the image path; only the source of the inner computations differs.
        Parameters(MinOrder, MaxOrder, Step, ForbiddenValue, Type);

        gran.Compute(dv, nbCPU);
        anti.Compute(dv, nbCPU);

        if (Features==null ||
                Features.length!=gran.Features().length+anti.Features().length+3)
        {
            Features=null;
            Features=new double[gran.Features().length+anti.Features().length+3];
        }

        int nb=0;
        features=gran.Features();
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
        var=Math.sqrt(var)/nb;
        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
    }

    /**
     * An array of 5 objects: (1) minimal order of openings, (2) maximal order of openings, (3) step, (4) forbidden value
     * and (5) structuring element's number (see in StructuringElement
     * class).<br />
     * @param parameters
     */
    @Override
    public void Parameters(Object... parameters)
    {
        if (parameters.length!=5)
        {
            throw new IllegalArgumentException("Exaclty 5 parameters required.");
        }
        MinOrder=(Integer)parameters[0];
        MaxOrder=(Integer)parameters[1];
        Step=(Integer)parameters[2];
        ForbiddenValue=(Integer)parameters[3];
        SE=(Integer)parameters[4];
        gran.Parameters(MinOrder, MaxOrder, Step, ForbiddenValue, (Integer)parameters[4]);
        anti.Parameters(MinOrder, MaxOrder, Step, ForbiddenValue, (Integer)parameters[4]);
        // Sized from the inner feature counts right away, so Features() is usable before any
        // Process.
        Features=null;Features=new double[gran.Features().length+anti.Features().length+3];
    }

    @Override
    public int ForbiddenValue()
    {
        return gran.ForbiddenValue();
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
        // Two name runs of ((Max-Min)/Step+1) each plus three; orders 1..5 step 2 give 3*2+3 = 9.
        String[] s=new String[(((((MaxOrder-MinOrder)/Step) + 1))<<1)+3];
        for (int i=MaxOrder; i>=MinOrder; i-=Step)
        {
            // The structuring element type in the name is the one given to Parameters, which
            // Compute uses.
            s[count++]="PS_Gran_"+MinOrder+"_"+MaxOrder+"_"+Step+"_"+SE+"_"+(i<10?"0":"")+i;
        }

        for (int i=MinOrder; i<=MaxOrder; i+=Step)
        {
            s[count++]="PS_Anti_"+MinOrder+"_"+MaxOrder+"_"+Step+"_"+SE+"_"+(i<10?"0":"")+i;
        }

        s[count++]="PS_"+MinOrder+"_"+MaxOrder+"_"+Step+"_"+SE+"_Integral";
        s[count++]="PS_"+MinOrder+"_"+MaxOrder+"_"+Step+"_"+SE+"_Average";
        s[count++]="PS_"+MinOrder+"_"+MaxOrder+"_"+Step+"_"+SE+"_Variance";
        return s;
    }
}
