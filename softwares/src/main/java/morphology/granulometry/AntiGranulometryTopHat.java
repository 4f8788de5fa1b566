package morphology.granulometry;

import java.awt.image.BufferedImage;

import measures.histogram.Histogram;

import morphology.BlackTopHat;
import morphology.StructuringElement;
import morphology.levelings.Leveling;

import processing.filters.Gaussian;

/**
 * Nb :
 * Order 0 is the source image.<br/><br/>
 */
public class AntiGranulometryTopHat {

    //--- Parameters ----------
    private int MinRadius=-1,MaxRadius=-1,Step=-1,ForbidenValue=-1,SE=-2;

    //--- Structures ----------
    private final Histogram histo=new Histogram();
    private final BlackTopHat bth=new BlackTopHat();
    private final Gaussian gauss=new Gaussian(1,1.0,2);



    //--- Outputs -------------
    private long[] Integral=null;
    private double[] DistributionIntegral=null;

    
    /**
     * Default constructor.
     */
    public AntiGranulometryTopHat() { }

    
    /**
     * Process a granulometry.
     *
     * @param source Source image (no mask).
     * @param MinRadius Starting order (first order).
     * @param MaxRadius Ending oreder (last order).
     * @param Step Orders increment.
     * @param leveling If you need to leveling your image. Put a null value if you don't want to use a leveling.
     * @param ForbidenValue Don't take in count this color index.
     * @param nbCPU Number of threads. Use -1 for automatic.
     */
    public void Process(BufferedImage source,int MinRadius,int MaxRadius,int Step,Leveling leveling,int ForbidenValue,int nbCPU)
    {
        setParameters(MinRadius,MaxRadius,Step);
        this.ForbidenValue=ForbidenValue;

        BufferedImage Reduced=null;
        // Result keeps the source size and type so the top-hat can write into it in place on each
        // iteration.
        BufferedImage result=new BufferedImage(source.getWidth(),source.getHeight(),source.getType());


        int R=MinRadius,counter=0;
        // The first top-hat uses a radius MinRadius element; every later one applies an element of
        // the current radius R to the (possibly leveled) input.
        StructuringElement startse=new StructuringElement(MinRadius,SE),stepse=null;


        if(leveling==null) Reduced=source;
        else Reduced=leveling.Filter(source,nbCPU,gauss.Filter(source,nbCPU)); //Source leveled by its blur

        Allocate();
        // Slot 0 holds the measure of the (possibly leveled) input before any top-hat.
        Measures(Reduced,counter++);

        //Black top-hat with the starting element, then with an element of each later radius
        bth.setStructuringElement(startse);
        bth.Filter(Reduced,result,nbCPU);
        Measures(result,counter++);

        R+=Step;
        for(;R<=MaxRadius;R+=Step)
        {
            stepse=new StructuringElement(R,SE);
            bth.setStructuringElement(stepse);
            bth.Filter(Reduced,result,nbCPU);
            Measures(result,counter++);
        }
        result=null;
        Reduced=null;
        stepse=null;
        startse=null;
        ComputeDistributions();
    }


    //------------------------------------------------------------------------
    //--- Measures
    //------------------------------------------------------------------------
    protected void Measures(BufferedImage image,int Count)
    {
        histo.Fill(image);
        Integral[Count]=getIntegral(histo.getValues(0));
    }
    protected void ComputeDistributions()
    {
        // Each value is the change between consecutive integrals relative to slot 0; a zero
        // integral at slot 0 yields infinity or NaN.
        for(int i=0;i<Integral.length-1;i++) DistributionIntegral[i] = (double)(Integral[i+1]-Integral[i])/Integral[0];
    }



    private long getIntegral(int[] histogram)
    {
        long sum=0;
        // Intensity-weighted sum of histogram band 0, skipping the forbidden index.
        for(int i=0;i<histogram.length;i++) if(i!=ForbidenValue) sum+=(long)i*histogram[i];
        return sum;
    }


    private void Allocate() { //Little trick to allocate only the good sizes.
        // One slot for the input plus one per radius, e.g. radii 1..5 step 2 give N=4 and three
        // distribution values.
        int N=(int)((double)(MaxRadius-MinRadius)/Step)+2;
        Integral=null;
        Integral=new long[N];
        DistributionIntegral=null;
        DistributionIntegral=new double[N-1];
    }

    
    /**
     * Set parameters (if not given during the call to the Processing method).
     */
    public void setParameters(int MinRadius,int MaxRadius,int Step) {
        if(MinRadius>0&&MaxRadius>=MinRadius) { if(Step<1) throw new IllegalArgumentException("Step < 1"); }
        else throw new IllegalArgumentException("MinRadius<1 or MaxRadius<MinRadius.");
        this.MinRadius=MinRadius;
        this.MaxRadius=MaxRadius;
        this.Step=Step;
    }

    public void setStructuringElementType(int type) {
        SE=type;
    }

    public int getMinRadius() { return MinRadius; }
    public int getMaxRadius() { return MaxRadius; }
    public int getStep()      { return Step;      }
    public long[] getIntegral() { return Integral; }
    public double[] getDistributionIntegral() { return DistributionIntegral; }

    public double[] Feature() { return DistributionIntegral; }
    public double Feature(int x) { return DistributionIntegral[x]; }
    public String[] FeaturesNames() {
        int count=0;
        // Has one name per radius, while the distribution also has one value per radius.
        String[] s=new String[(MaxRadius-MinRadius)/Step+1];
        for(int i=MinRadius;i<=MaxRadius;i+=Step) s[count++]="AntiGranulometry "+(i<10?"0":"")+i;
        return s;
    }
}
