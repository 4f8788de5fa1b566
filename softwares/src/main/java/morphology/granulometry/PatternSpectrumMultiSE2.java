/*
 * Produces the same feature layout as the structuring-element granulometry vector, but from
 * top-hat granulometries and anti-granulometries that take a leveling. Parameters stores the
 * radius range, leveling, forbidden value, CPU count and structuring-element codes. Compute hands
 * those values to Process. Process runs each pair, then writes granulometry values in reverse,
 * anti-granulometry values forward, and the sum, mean and spread.
 */
package morphology.granulometry;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import morphology.levelings.Leveling;

public class PatternSpectrumMultiSE2 implements ComputableFeatures{


    private int MinRadius=-1, MaxRadius=-1, Step=-1;


    /**
     * gran[i] and anti[i] share structuring-element code i; both arrays are rebuilt together by
     * setStructuringElements.
     */
    public GranulometryTopHat[] gran=null;
    public AntiGranulometryTopHat[] anti=null;

    private double[] Features=null;


    /**
     * Set only by Parameters and released by Kill; Compute passes it to every child.
     */
    protected Leveling leveling=null;
    protected int ForbidenValue=-1;
    protected int nbCPU=1;


    public PatternSpectrumMultiSE2()
    {
        
    }

    public PatternSpectrumMultiSE2(List<Integer> listse)
    {
        setStructuringElements(listse);
    }


        

    /**
     * Afterwards the arrays keep their length but hold only nulls, so setStructuringElements must
     * run again before Process.
     */
    public synchronized void Kill()
    {
        Arrays.fill(gran,null);
        Arrays.fill(anti,null);
        if (leveling!=null)
            leveling.Kill();
        leveling=null;
        Features=null;
    }
            
            
    public void Process(BufferedImage source,
                        int MinRadius, int MaxRadius, int Step,
                        Leveling leveling,int ForbidenValue,  int nbCPU)
    {
        double[] features=null;
        if (gran==null)
            throw new Error("Set structuring elements first.");

        // Checks 1 <= MinRadius <= MaxRadius and Step >= 1 before any child runs.
        setParameters(MinRadius,MaxRadius, Step);
        for (int i=0;i<gran.length;i++)
        {
            gran[i].Process(source,MinRadius,MaxRadius,Step,leveling,ForbidenValue, nbCPU);
            anti[i].Process(source,MinRadius,MaxRadius,Step,leveling,ForbidenValue, nbCPU);
        }
        
        // Sized from gran[0], so at least one structuring element is needed and all children are
        // taken to return equal lengths. For example, 2 elements with 4 values each give 2*4*2+3 =
        // 19 slots.
        if (Features==null || Features.length!=(2*gran[0].Feature().length*gran.length+3))
        {
            Features=null;
            Features=new double[2*gran[0].Feature().length*gran.length+3];
        }

        int nb=0;
        for (GranulometryTopHat g:gran)
        {
            features=g.Feature();
            // Reversed so granulometry values go from the largest radius down, matching the
            // PS_Gran labels.
            for (int i=features.length-1;i>=0;i--)
            {
                Features[nb++]=features[i];
            }
            features=null;
        }
        for (AntiGranulometryTopHat anti1:anti)
        {
            features=anti1.Feature();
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
        // Square root of the summed squared deviations divided by the count; for 2, 4 and 6 the
        // mean is 4 and the result is sqrt(8)/3 ≈ 0.943.
        var=Math.sqrt(var)/nb;
        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
    }

  



    public void Compute(BufferedImage image,
                        BufferedImage mask, int ForbiddenValue, int nbCPU
            )
    {
        // Takes the range, leveling and forbidden value stored by Parameters, so Parameters must
        // have run first.
        Process(image,MinRadius,MaxRadius,Step,leveling,ForbidenValue, nbCPU);
    }


    public void Compute(DV dv, int nbCPU)
    {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

  
    public void Parameters(Object... parameters)
    {
        // Expected order: min radius, max radius, step, leveling, forbidden value, CPU count, list
        // of structuring-element codes.
        if (parameters.length!=7)
            throw new IllegalArgumentException("7 parameters required.");
        MinRadius=(Integer)parameters[0];
        MaxRadius=(Integer)parameters[1];
        Step=(Integer)parameters[2];
        leveling=(Leveling)parameters[3];
        ForbidenValue=(Integer)parameters[4];
        nbCPU=(Integer)parameters[5];
        setStructuringElements((List<Integer>)parameters[6]);
    }

    public void setParameters(int MinRadius, int MaxRadius, int Step)
    {

        if (MinRadius<=0 || MaxRadius<MinRadius)
            throw new IllegalArgumentException("MinRadius<1 or MaxRadius<MinRadius.");
        if (Step<1)
            throw new IllegalArgumentException("Step < 1");
        this.MinRadius=MinRadius;
        this.MaxRadius=MaxRadius;
        this.Step=Step;
    }




    /**
     * Sets only the structuring-element type on each child; the radius range reaches them later
     * through Process.
     */
    public void setStructuringElements(List<Integer> listse)
    {
        gran=null;
        gran=new GranulometryTopHat[listse.size()];
        anti=null;
        anti=new AntiGranulometryTopHat[listse.size()];
        for (int i=0;i<gran.length;i++)
        {
            anti[i]=new AntiGranulometryTopHat();
            anti[i].setStructuringElementType(listse.get(i));
            gran[i]=new GranulometryTopHat();
            gran[i].setStructuringElementType(listse.get(i));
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
            throw new Error("Set structuring elements first.");

        // Same labelling scheme as the feature vector: reversed radii for PS_Gran, forward radii
        // for PS_Anti, then the three summary names.
        String[] s=new String[2*((MaxRadius-MinRadius)/Step+1)*gran.length+3];
        for (int j=0;j<gran.length;j++)
        for (int i=MaxRadius;i>=MinRadius;i=i-Step)
            s[count++]="PS_Gran"+((i<10)?"0":"")+i+"_SE"+ ((j<10)?"0":"") +j;
        for (int j=0;j<anti.length;j++)
        for (int i=MinRadius;i<=MaxRadius;i=i+Step)
            s[count++]="PS_Anti"+((i<10)?"0":"")+i+"_SE"+ ((j<10)?"0":"") + j;
        s[count++]="Integral";
        s[count++]="Average";
        s[count++]="Variance";
        return s;
    }


}
