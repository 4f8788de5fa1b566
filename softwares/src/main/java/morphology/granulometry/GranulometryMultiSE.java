/*
 * Runs one granulometry per structuring element over the same image, using one shared order range,
 * step and forbidden value. It then joins their feature vectors end to end and appends three
 * summary values. Structuring elements must be set, through the list constructor,
 * setStructuringElements or Parameters, before Process, Compute or PreCompute. PreCompute must run
 * before FastCompute.
 */
package morphology.granulometry;

import characterization.ComputableFeatures;
import characterization.PreComputable;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

/**
 * Computation of multiple granulometry, with multiple structuring element.
 *
 */
public class GranulometryMultiSE implements ComputableFeatures, PreComputable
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
     * Forbiden value (in mask).
     */
    private int ForbiddenValue = -1;

    /**
     * Granulometries, one per structuring element.
     */
    public Granulometry[] gran=null;

    /**
     * Distribution integral.
     */
    private double[] Features=null;

    public GranulometryMultiSE()
    {
        //empty
    }

    public GranulometryMultiSE(List<Integer> listse)
    {
        // Each granulometry is configured with the current fields, which are all still -1 here, so
        // order settings come later through Process.
        setStructuringElements(listse);
    }

    @Override
    public synchronized void Kill()
    {
        Features=null;
        // After this, gran is null, so structuring elements must be set again before any further
        // processing.
        Arrays.fill(gran, null);
        gran=null;
    }

    public void Process(BufferedImage source, BufferedImage mask, int MinOrder, int MaxOrder, int Step, int ForbiddenValue, int nbCPU)
    {
        if (gran==null)
        {
            throw new Error("Set structuring elements first.");
        }
        // Validates and stores the order range first, so an invalid range throws before any
        // granulometry runs.
        setParameters(MinOrder, MaxOrder, Step);
        this.ForbiddenValue=ForbiddenValue;
        for (Granulometry g: gran)
        {
            g.Process(source, mask, MinOrder, MaxOrder, Step, ForbiddenValue, -2, nbCPU);
        }
        // Rebuilds the joined vector from each granulometry's freshly computed features.
        ComputeFeatures();
    }

    
    private void ComputeFeatures()
    {
        // The size assumes every granulometry yields as many features as the first. For example, 2
        // elements with 4 features each give 8 values plus 3 summaries, 11 in total.
        if (Features==null || Features.length!=(gran[0].Features().length*gran.length)+3)
        {
            Features=null;
            Features=new double[(gran[0].Features().length*gran.length)+3];
        }
        double[] features=null;
        int nb=0;
        for (Granulometry g: gran)
        {
            features=g.Features();
            for (int i=0; i<features.length; i++)
            {
                // Values are laid out element by element, so element j's block starts at j times
                // the per-element length.
                Features[nb++]=features[i];
            }
            features=null;
        }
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
        // This is the square root of the summed squared deviations divided by the count. For
        // values 1 and 3, the mean is 2, the sum of squares is 2, and the result is sqrt(2)/2,
        // about 0.707.
        var=Math.sqrt(var)/nb;
        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
    }
    
    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {
        // Uses the stored fields, so Parameters must have set a valid range, or setParameters
        // throws.
        Process(image, mask, MinOrder, MaxOrder, Step, ForbiddenValue, nbCPU);
    }

    @Override
    public void PreCompute(BufferedImage image, int nbCPU)
    {
        if (gran == null)
        {
            throw new Error("Parameters must be submited before calling to this method.");
        }

        for (Granulometry g: gran)
        {
            g.PreCompute(image, nbCPU);
        }
    }

    @Override
    public void FastCompute(int startx, int starty, int endx, int endy)
    {
        for (Granulometry g: gran)
        {
            g.FastCompute(startx, starty, endx, endy);
        }
        ComputeFeatures();
    }

    @Override
    public void Compute(DV dv, int nbCPU)
    {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * An array of 5 objects: (1) minimal order of openings, (2) maximal order of openings, (3) step, (4) forbidden value
     * and (5) a list of structuring elements (see in StructuringElement
     * class).<br />
     * @param parameters
     */
    @Override
    public void Parameters(Object... parameters)
    {
        if(parameters.length!=5) throw new IllegalArgumentException("7 parameters required.");
        MinOrder=(Integer) parameters[0];
        MaxOrder=(Integer) parameters[1];
        Step=(Integer) parameters[2];
        ForbiddenValue=(Integer) parameters[3];
        // The order fields are assigned before this call, so each new granulometry receives them.
        this.setStructuringElements((List<Integer>) parameters[4]);
    }

    /**
     * Sets the minimal and maximal order of the granulometric openings to apply.
     * @param MinOrder minimal order.
     * @param MaxOrder maximal order.
     * @param Step step
     */
    public void setParameters(int MinOrder, int MaxOrder, int Step)
    {
        if (MinOrder<=0 || MaxOrder<MinOrder)
        {
            throw new IllegalArgumentException("MinOrder<1 or MaxOrder<MinOrder.");
        }

        if (Step<1)
        {
            throw new IllegalArgumentException("Step < 1");
        }

        this.MinOrder=MinOrder;
        this.MaxOrder=MaxOrder;
        this.Step=Step;
    }

    public void setStructuringElements(List<Integer> listse)
    {
        gran=null;
        // Replaces all existing granulometries, so earlier results are discarded. An empty list
        // gives no elements, and feature computation then fails on gran[0].
        gran=new Granulometry[listse.size()];
        for (int i=0; i<gran.length; i++)
        {
            gran[i]=new Granulometry();
            gran[i].Parameters(MinOrder, MaxOrder, Step, ForbiddenValue, listse.get(i));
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
        if (gran==null)
        {
            throw new Error("Set structuring elements first.");
        }
        // Orders per element are (MaxOrder-MinOrder)/Step+1. For example, 1 to 9 by 2 gives 5
        // orders, and 3 elements give 15 names plus 3 summary names.
        String[] s=new String[(((MaxOrder-MinOrder)/Step) + 1)*gran.length + 3];
        for (int j=0; j<gran.length; j++)
        {
            for (int i=MinOrder; i<=MaxOrder; i+=Step)
            {
                // Order and element index are zero-padded below 10, so names sort in numeric order
                // up to 99.
                s[count++]="GranMSE_Order"+(i<10?"0":"")+i+"_SE"+(j<10?"0":"")+j;
            }
        }
        s[count++]="Integral";
        s[count++]="Average";
        s[count++]="Variance";
        return s;
    }
}
