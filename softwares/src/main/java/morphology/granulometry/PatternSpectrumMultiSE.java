/*
 * Builds one feature vector from a granulometry and an anti-granulometry for each
 * structuring-element code. Process runs every pair on the whole image, while PreCompute followed
 * by FastCompute runs them on a window. ComputeFeatures then joins their outputs, granulometry
 * values in reverse order and anti-granulometry values in forward order, and appends three summary
 * values. FeaturesNames returns labels in that same order. Structuring elements must be set first,
 * through the list constructor, setStructuringElements or Parameters.
 */
package morphology.granulometry;

import characterization.ComputableFeatures;
import characterization.PreComputable;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.List;

public class PatternSpectrumMultiSE implements ComputableFeatures, PreComputable{
    private int MinOrder=-1;
    private int MaxOrder=-1;
    private int Step=-1;
    private int ForbiddenValue=-1;
    /**
     * Entry i of gran and of anti both use listse.get(i), and both arrays are sized to the list.
     */
    private Granulometry[] gran=null; 
    private AntiGranulometry[] anti=null;
    private List<Integer> listse=null;
    private double[] Features=null;


    public PatternSpectrumMultiSE() {
    }

    public PatternSpectrumMultiSE(List<Integer> listse) {
        setStructuringElements(listse);
    }


    /**
     * Releases every child and drops the feature vector, but the gran and anti arrays stay
     * allocated.
     */
    public synchronized void Kill()
    {
                    for (Granulometry g:gran)
                    {
                        g.Kill();
                        g=null;
                    }
                    for (AntiGranulometry ag:anti)
                    {
                        ag.Kill();
                        ag=null;
                    }
                    Features=null;
    }

    public void Process(BufferedImage source, BufferedImage mask,
                        int MinOrder, int MaxOrder, int Step, int ForbiddenValue,int nbCPU)
    {
        if (gran==null)
            throw new Error("Set structuring elements first.");
        // Checks the order range before any child runs, so a bad range throws before any child is
        // processed.
        setParameters(MinOrder, MaxOrder, Step);
        this.ForbiddenValue=ForbiddenValue;
        for (int i=0;i<gran.length;i++)
        {
            gran[i].Process(source,mask, MinOrder, MaxOrder, Step, ForbiddenValue, listse.get(i), nbCPU);
            anti[i].Process(source,mask, MinOrder, MaxOrder, Step, ForbiddenValue, listse.get(i), nbCPU);
        }
        ComputeFeatures();
    }

    /**
     * Example with 2 structuring elements whose children give 3 values each: the array has 2*3*2+3
     * = 15 slots. Slots 0-5 hold granulometry values, 6-11 anti-granulometry values, and 12-14 the
     * sum, mean and spread.
     */
    private void ComputeFeatures()
    {
        // Reallocates only when the size changes. The size comes from gran[0], so at least one
        // structuring element is needed, and every child is taken to return that same length.
        if (Features==null || Features.length!=(2*gran[0].Features().length*gran.length+3))
        {
            Features=null;
            Features=new double[2*gran[0].Features().length*gran.length+3];
        }
        double[] features=null;
        int nb=0;
        for (int j=0;j<gran.length;j++)
        {
            features=gran[j].Features();
            // Reversed so that granulometry entries run from the largest order down, as
            // FeaturesNames labels them, while anti entries run from the smallest order up.
            for (int i=features.length-1;i>=0;i--)
            {
                Features[nb++]=features[i];
            }
            features=null;
        }
        for (int j=0;j<anti.length;j++)
        {
            features=anti[j].Features();
            for (int i=0;i<features.length;i++)
            {
                Features[nb++]=features[i];
            }
            features=null;
        }
        double sum=0;
        for (int i=0;i<nb;i++)
            sum+=Features[i];
        double average=sum/nb;
        double var=0;
        for (int i=0;i<nb;i++)
            var+=Math.pow(Features[i]-average,2);
        // Square root of the summed squared deviations divided by the count; for the values 1 and
        // 3, the mean is 2 and the result is sqrt(2)/2 ≈ 0.707.
        var=Math.sqrt(var)/nb;
        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
    }
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {
        // Uses the stored range. If it was never set, the -1 defaults make setParameters throw.
        Process(image,mask,MinOrder,MaxOrder,Step,ForbiddenValue, nbCPU);
    }

    /**
     * Must run before FastCompute, which reads whatever this step prepared in each child.
     */
    public void PreCompute(BufferedImage image, int nbCPU)
    {
        if (gran==null)
            throw new Error("Parameters must be submited before calling to this method.");

        for (int i=0;i<gran.length;i++)
        {
            anti[i].PreCompute(image,nbCPU);
            gran[i].PreCompute(image,nbCPU);
        }

    }

    /**
     * Recomputes every child over the rectangle from (startx, starty) to (endx, endy) and rebuilds
     * the feature vector from their results.
     */
    public void FastCompute(int startx, int starty, int endx, int endy)
    {
        for (int i=0;i<gran.length;i++)
        {
            anti[i].FastCompute(startx, starty, endx, endy);
            gran[i].FastCompute(startx, starty, endx, endy);
        }
        ComputeFeatures();
    }

    public void Compute(DV dv, int nbCPU)
    {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void Parameters(Object... parameters)
    {
        if (parameters.length!=5)
            throw new IllegalArgumentException("5 parameters required.");
        // Expected order: min order, max order, step, forbidden value, list of structuring-element
        // codes. The range is stored before setStructuringElements because that method passes it
        // to every new child.
        MinOrder=(Integer)parameters[0];
        MaxOrder=(Integer)parameters[1];
        Step=(Integer)parameters[2];
        ForbiddenValue=(Integer)parameters[3];
        setStructuringElements((List<Integer>)parameters[4]);
    }


    public void setParameters(int MinOrder, int MaxOrder, int Step)
    {
        
        // Requires 1 <= MinOrder <= MaxOrder and Step >= 1.
        if (MinOrder<=0 || MaxOrder<MinOrder)
            throw new IllegalArgumentException("MinOrder<1 or MaxOrder<MinOrder.");
        if (Step<1)
            throw new IllegalArgumentException("Step < 1");
        this.MinOrder=MinOrder;
        this.MaxOrder=MaxOrder;
        this.Step=Step;
    }

    /**
     * New children receive the current range and forbidden value, so calling this before those are
     * set gives them the -1 defaults.
     */
    public void setStructuringElements(List<Integer> listse)
    {
        this.listse=listse;
        gran=null;
        gran=new Granulometry[listse.size()];
        anti=null;
        anti=new AntiGranulometry[listse.size()];
        for (int i=0;i<gran.length;i++)
        {
            anti[i]=new AntiGranulometry();
            anti[i].Parameters(MinOrder, MaxOrder, Step, ForbiddenValue,listse.get(i));
            gran[i]=new Granulometry();
            gran[i].Parameters(MinOrder, MaxOrder, Step, ForbiddenValue,listse.get(i));
        }

    }

    public double[] Features()
    {
        return Features;
    }
    public double Feature(int x)
    {
        return Features[x];
    }

    public String[] FeaturesNames()
    {
        int count=0;

        if (gran==null)
            throw new Error("Set structuring elements first.");

        // One label per sampled order, per structuring element, per family, plus three. For
        // example, orders 1 to 5 with step 2 give (5-1)/2+1 = 3 orders, so 2 elements give 15
        // labels, such as PS_Gran05_SE00.
        String[] s=new String[2*((MaxOrder-MinOrder)/Step+1)*gran.length+3];
        for (int j=0;j<gran.length;j++)
        for (int i=MaxOrder;i>=MinOrder;i=i-Step)
            s[count++]="PS_Gran"+((i<10)?"0":"")+i+"_SE"+ ((j<10)?"0":"") +j;
        for (int j=0;j<anti.length;j++)
        for (int i=MinOrder;i<=MaxOrder;i=i+Step)
            s[count++]="PS_Anti"+((i<10)?"0":"")+i+"_SE"+ ((j<10)?"0":"") + j;
        s[count++]="Integral";
        s[count++]="Average";
        s[count++]="Variance";
        return s;
    }



}
