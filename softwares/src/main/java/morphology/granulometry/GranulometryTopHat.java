package morphology.granulometry;

import images.ImageFeatures;

import java.awt.image.BufferedImage;

import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.levelings.Leveling;

import processing.filters.Gaussian;

/**
 * Computation of granulometry using white top hats.
 */
public class GranulometryTopHat
{

    /**
     * Current minimal radius value for granulometric orginal.
     */
    private int MinRadius=-1;

    /**
     * Current maximal radius value for granulometric order.
     */
    private int MaxRadius=-1;

    /**
     * Current step between two granulometric order.
     */
    private int Step=-1;

    /**
     * Forbiden value (in mask).
     */
    private int ForbiddenValue = -1;

    /**
     * Structuring element type.
     */
    private int SE=-2;

    /**
     * White top hat filter used for computation.
     */
    private final WhiteTopHat wth=new WhiteTopHat();

    /**
     * Gaussian filter to slightly smmoth the image.
     */
    private final Gaussian gauss=new Gaussian(1, 1.0, 2);

    /**
     * Granulometric integrals.
     */
    private long[] Integral=null;

    /**
     * Distribution integral.
     */
    private double[] DistIntegral=null;

    /**
     * Image features manager.
     */
    private final ImageFeatures IF=new ImageFeatures();

    /**
     * Processes granulometry. The result is stored an object and can retrieved by
     * function getIntegral.
     * @param source source image
     * @param MinRadius minimal order of opening
     * @param MaxRadius maximal order of opening
     * @param Step step
     * @param leveling which leveling should be used (may be null -> no leveling)
     * @param ForbiddenValue value corresponding to "mask".
     * @param nbCPU number of available cpu core
     */
    public void Process(BufferedImage source, int MinRadius, int MaxRadius, int Step, Leveling leveling, int ForbiddenValue, int nbCPU)
    {
        setParameters(MinRadius, MaxRadius,Step);
        this.ForbiddenValue=ForbiddenValue;
        BufferedImage Reduced=null;
        // Same size and type as the source so that the filter can write into it in place on every
        // pass.
        BufferedImage result=new BufferedImage(source.getWidth(),source.getHeight(),source.getType());
        int R=MinRadius;
        int counter=0;

        StructuringElement startse=new StructuringElement(MinRadius,SE);
        // Passes after the first add only Step to the radius, which is why a Step-sized element is
        // applied to the last result rather than a full-radius one.
        StructuringElement stepse=new StructuringElement(Step,SE);

        if (leveling==null)
        {
            Reduced=source;
        }
        else
        {
            // The smoothed image is given to the leveling as its marker; without a leveling the
            // raw source is measured.
            Reduced=leveling.Filter(source, nbCPU,gauss.Filter(source, nbCPU));
        }

        Allocate();

        // Index 0 holds the unfiltered integral, which every distribution value is divided by.
        Measures(Reduced, counter++);
        wth.setStructuringElement(startse);
        wth.Filter(Reduced, result,nbCPU);
        Measures(result,counter++);
        Reduced=null;Reduced=result;
        R+=Step;
        for (;R<=MaxRadius;R+=Step)
        {
            wth.setStructuringElement(stepse);
            wth.Filter(Reduced, result,nbCPU);
            Measures(result,counter++);
            Reduced=null;Reduced=result;
        }
        Reduced=null;result=null;stepse=null;startse=null;
        ComputeDistributions();
    }

    protected void Measures(BufferedImage image, int Count)
    {
        Integral[Count]=IF.Integral(image, ForbiddenValue);
    }

    protected void ComputeDistributions()
    {
        for (int i=0;i<Integral.length-1; i++)
        {
            // Fraction of the unfiltered integral lost between consecutive steps; an all-zero or
            // fully masked image makes Integral[0] 0 and gives NaN or infinity.
            DistIntegral[i]=((double)(Integral[i]-Integral[i+1]))/Integral[0];
        }
    }

    private void Allocate()
    {
        // One slot for the unfiltered image plus one per radius: radii 1..9 step 2 give 4+2 = 6
        // integrals and 5 distribution values.
        int N=(int)(((double)(MaxRadius-MinRadius))/Step)+2;
        Integral=null;Integral=new long[N];
        DistIntegral=null;DistIntegral=new double[N-1];
    }

    /**
     * Sets the minimal and maximal order of the granulometric openings to apply.
     * @param MinRadius minimal order.
     * @param MaxRadius maximal order.
     * @param Step step
     */
    public void setParameters(int MinRadius, int MaxRadius, int Step)
    {
        if (MinRadius<=0 || MaxRadius<MinRadius)
        {
            throw new IllegalArgumentException("MinRadius<1 or MaxRadius<MinRadius.");
        }

        if (Step<1)
        {
            throw new IllegalArgumentException("Step < 1");
        }
        this.MinRadius=MinRadius;this.MaxRadius=MaxRadius;
        this.Step=Step;
    }

    /**
     * Sets the strcuturing element type.
     * @param type
     */
    public void setStructuringElementType(int type)
    {
        SE=type;
    }

    /**
     * Gets the minimal radius.
     * @return minimal radius
     */
    public int getMinRadius()
    {
        return MinRadius;
    }

    /**
     * Gets the maximal radius.
     * @return maximal radius.
     */
    public int getMaxRadius()
    {
        return MaxRadius;
    }

    /**
     * Gets the step.
     * @return the step.
     */
    public int getStep()
    {
        return Step;
    }

    /**
     * Gets the granulometric integrals.
     * @return unnormalised granulometric integrals.
     */
    public long[] getIntegral()
    {
        return Integral;
    }

    /**
     * Gets the distribution of the integrals
     * @return normalised granulometric integrals.
     */
    public double[] getDistributionIntegral()
    {
        return DistIntegral;
    }

    public double[] Feature()
    {
        return DistIntegral;
    }

    public double Feature(int x)
    {
        return DistIntegral[x];
    }

    public String[] FeaturesNames()
    {
        int count=0;
        // One name per radius, matching the DistIntegral length from Allocate.
        String[] s=new String[(MaxRadius-MinRadius)/Step+1];
        for (int i=MinRadius; i<=MaxRadius; i+=Step)
        {
            s[count++]="Granulometry "+(i<10?"0":"")+i;
        }

        return s;
    }
}
