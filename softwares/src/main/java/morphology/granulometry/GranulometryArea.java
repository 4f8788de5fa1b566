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

import morphology.filters.AreaOpening;
import morphology.levelings.Leveling;

import processing.filters.Gaussian;

/**
 * Process a granulometry based on area-openning.<br/><br/>
 */
public class GranulometryArea implements ComputableFeatures,PreComputable {

    //--- Parameters ----------
    private int MinRadius=-1,MaxRadius=-1,Step=-1,ForbiddenValue=-1;
    protected Leveling leveling=null;


    //--- Outputs -------------
    private final AreaOpening areaopen=new AreaOpening();
    private final Gaussian gauss=new Gaussian(1,1.0,2);
    private long[] Integral=null;
    private double[] DistIntegral=null;


    private final ImageFeatures IF=new ImageFeatures();


    public synchronized void Kill() {
        if(leveling!=null) leveling.Kill();
        areaopen.Kill();
        gauss.Kill();

        Integral=null;
        DistIntegral=null;
        Arrays.fill(preprocessed,null);
        preprocessed=null;
    }



    /**
     * Process a granulometry.
     *
     * @param source Source image.
     * @param mask Mask of the area to use.
     * @param MinRadius Starting order (first order).
     * @param MaxRadius Ending oreder (last order).
     * @param Step Orders increment.
     * @param leveling If you need to leveling your image. Put a null value if you don't want to use a leveling.
     * @param ForbiddenValue Don't take in count this color index.
     * @param nbCPU Number of threads. Use -1 for automatic.
     */
    public void Process(BufferedImage source,BufferedImage mask, int MinRadius,int MaxRadius,int Step,Leveling leveling,int ForbiddenValue,int nbCPU) {

        setParameters(MinRadius,MaxRadius,Step);
        this.ForbiddenValue=ForbiddenValue;

        BufferedImage Reduced=null;

        int R=MinRadius,counter=0;

        if(leveling==null) Reduced=source;
        else Reduced=leveling.Filter(source,nbCPU,gauss.Filter(source,nbCPU)); //Source leveled by its blur

        BufferedImage result=ImageNew.Clone(Reduced);

        Allocate();
        // Masked-out pixels become ForbiddenValue before the first measure, as after each opening.
        if(mask!=null) ImageComparator.Compare(mask,"!=",0,Reduced,ForbiddenValue,result);
        Measures(result,counter++);
        for(;R<=MaxRadius;R+=Step) {
            // Each area opening reads the leveled image with threshold R; results are not chained.
            areaopen.Filter(Reduced,result,R,true);
            if(mask!=null) ImageComparator.Compare(mask,"!=",0,result,ForbiddenValue,result);
            Measures(result,counter++);
        }

        Reduced=null;
        result=null;
        ComputeDistributions();
    }


    /**
     * Compute and set features. This method is for ComputableFeatures interface.
     *
     * @param image Image on which you want to compute features.
     * @param mask Mask of the image.
     * @param ForbiddenValue Don't take in count the value (in the case of binary image for example).
     * @param nbCPU Number of threads. Put -1 for automatic detection.
     * @see ComputableFeatures
     */
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
        Process(image,mask,MinRadius,MaxRadius,Step,leveling,ForbiddenValue,nbCPU);
    }

    private BufferedImage[] preprocessed=null;

    /**
     * Pre-compute data. This method compute all openning.
     * All preProcess must be terminated.<br/><br/>
     *
     * From PreComputable interface.
     *
     * @param image Pre-compute image.
     * @param nbCPU Max nb of CPUs.
     * @see PreComputable
     */
    public void PreCompute(BufferedImage image, int nbCPU) {
        if(MinRadius<1) throw new Error("Set parameters before to call this method.");
        BufferedImage Reduced=null;

        if(leveling==null) Reduced=image;
        else Reduced=leveling.Filter(image,nbCPU,gauss.Filter(image,nbCPU)); //Source leveled by its blur
        int nb=0,R=MinRadius;

        Allocate();
        preprocessed[nb++]=ImageNew.Clone(Reduced);
        for(;R<=MaxRadius;R+=Step) {
            preprocessed[nb++]=areaopen.Filter(Reduced,R,true);
        }
    }

    public void FastCompute(int startx,int starty,int endx,int endy) {
        for(int i=0;i<preprocessed.length;i++) {
            Integral[i]=0;

            WritableRaster wr=preprocessed[i].getRaster();
            for(int y=starty;y<=endy;y++) for(int x=startx;x<=endx;x++) if(wr.getSample(x,y,0)!=ForbiddenValue) Integral[i]+=wr.getSample(x,y,0);
            wr=null;
        }
        ComputeDistributions();
    }



    /**
     * This method is not implemented yet.
     *
     * @param dv
     * @param nbCPU
     */
    public void Compute(DV dv,int nbCPU) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }



    //------------------------------------------------------------------------
    //--- Mesures
    //------------------------------------------------------------------------
    protected void Measures(BufferedImage image,int Count) {
        Integral[Count]=IF.Integral(image,ForbiddenValue);
    }
    protected void ComputeDistributions() {
        for(int i=0;i<Integral.length-1;i++) DistIntegral[i] = (double)(Integral[i]-Integral[i+1])/Integral[0];
    }




    private void Allocate() { //Little trick to allocate only the good sizes.
        int N=(int)((double)(MaxRadius-MinRadius)/Step)+2;
        if(Integral==null || Integral.length!=N) {
            Integral=null;
            Integral=new long[N];
            DistIntegral=null;
            DistIntegral=new double[N-1];
            preprocessed=null;
            preprocessed=new BufferedImage[N];
        }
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

    /**
     * Parameters for design of *this.
     * 
     * @param parameters [Integer MinRadius, Integer MaxRadius, Integer Step, Leveling leveling, Integer ForbiddenValue]
     */
    public void Parameters(Object... parameters) {
        if(parameters.length!=5) throw new IllegalArgumentException("5 parameters required.");
        // Assigns fields directly without the range checks of setParameters; invalid values
        // surface later.
        MinRadius=(Integer) parameters[0];
        MaxRadius=(Integer) parameters[1];
        Step=(Integer) parameters[2];
        leveling=(Leveling) parameters[3];
        ForbiddenValue=(Integer) parameters[4];
    }

    public int getMinRadius() { return MinRadius; }
    public int getMaxRadius() { return MaxRadius; }
    public int getStep()      { return Step;      }
    public long[] getIntegral() { return Integral; }
    public double[] getDistributionIntegral() { return DistIntegral; }

    public double[] Features() { return DistIntegral; }
    public double Feature(int x) { return DistIntegral[x]; }
    public String[] FeaturesNames() {
        int count=0;
        String[] s=new String[(MaxRadius-MinRadius)/Step+1];
        for(int i=MinRadius;i<=MaxRadius;i+=Step) s[count++]="GranulometryArea "+(i<10?"0":"")+i;
        return s;
    }
}
