/*
 * Covers the single structuring-element case, with one top-hat granulometry and one
 * anti-granulometry run on the same image, radius range and leveling. Process joins their outputs,
 * granulometry values reversed and anti-granulometry values forward, then appends their sum, mean
 * and spread. FeaturesNames labels the per-radius entries in that order.
 */
package morphology.granulometry;

import java.awt.image.BufferedImage;

import morphology.levelings.Leveling;

public class PatternSpectrumTopHat{
    private int MinRadius=-1;
    private int MaxRadius=-1;
    private int Step=-1;
    /**
     * Created with default settings; this class configures it only through the arguments given to
     * Process.
     */
    public GranulometryTopHat gran= new GranulometryTopHat();
    public AntiGranulometryTopHat anti= new AntiGranulometryTopHat();
    private double[] Features=null;

    public void Process(BufferedImage source,
                        int MinRadius, int MaxRadius, int Step,
                        Leveling leveling,int ForbidenValue,  int nbCPU)
    {
        double[] features=null;

        setParameters(MinRadius,MaxRadius, Step);
        gran.Process(source,MinRadius,MaxRadius,Step,leveling,ForbidenValue, nbCPU);
        anti.Process(source,MinRadius,MaxRadius,Step,leveling,ForbidenValue, nbCPU);

        // Reallocates only when the granulometry output length changes. For example, 5 radii give
        // 2*5+3 = 13 slots.
        if (Features==null || Features.length!=(2*gran.Feature().length+3))
        {
            Features=null;
            Features=new double[2*gran.Feature().length+3];
        }

        int nb=0;
        features=gran.Feature();
        // Reversed so the vector runs from the largest granulometry radius down, then continues
        // with anti-granulometry radii going up.
        for (int i=features.length-1;i>=0;i--)
        {
            Features[nb++]=features[i];
        }
        features=null;
        features=anti.Feature();
        for (int i=0;i<features.length;i++)
        {
            Features[nb++]=features[i];
        }
        features=null;
        double sum=0;
        for (int i=0;i<nb;i++)
            sum+=Features[i];
        double average=sum/nb;
        double var=0;
        for (int i=0;i<nb;i++)
            var+=Math.pow(Features[i]-average,2);
        // Square root of the summed squared deviations divided by the count; for 1 and 3 this is
        // sqrt(2)/2 ≈ 0.707.
        var=Math.sqrt(var)/nb;
        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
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
    public double[] Feature()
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
        String[] s=new String[((MaxRadius-MinRadius)/Step+1)<<4];
        // Labels use the range stored by the last Process or setParameters call, and radii below
        // 10 get a leading zero, as in PS_Gran 05.
        for (int i=MaxRadius;i>=MinRadius;i=i-Step)
            s[count++]="PS_Gran "+((i<10)?"0":"")+i;
        for (int i=MinRadius;i<=MaxRadius;i=i+Step)
            s[count++]="PS_Anti "+((i<10)?"0":"")+i;
        s[count++]="Integral";
        s[count++]="Average";
        s[count++]="Variance";
        return s;
    }



}
