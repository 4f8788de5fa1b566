package morphology.granulometry;

import characterization.ComputableFeatures;
import characterization.PreComputable;

import dv.DV;
import dv.DvFeatures;
import dv.DvNew;

import images.ImageComparator;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Process a granulometry based on openning. See Classical granulometry.<br/><br/>
 *
 * From ComputableFeatures interface : This descriptor return the distribution integral of size i as feature.
 *
 * @see ComputableFeatures
 *
 * @param MinOrder min order. Must be greater than 0 (1 is the first opening).
 * @param MaxOrder max order. Must be >= MinOrder.
 * @param Step
 * @param ForbiddenValue Value to forbidden for granulometry.
 * @param Type Type of the structuring element to use.
 */
public class Granulometry implements ComputableFeatures,PreComputable {

    //--- Parameters ----------
    private int MinOrder=-1,MaxOrder=-1,Step=-1,ForbiddenValue=-1;
    private Open open=new Open();
    private int SE=-2;

    //--- Outputs -------------
    private long[] Integral=null;
    private double[] DistIntegral=null; //Feature


    private final DvFeatures DF=new DvFeatures();
    private final ImageFeatures IF=new ImageFeatures();


    public synchronized void Kill() {
        open.Kill();
        open=null;
        
        Integral=null;
        DistIntegral=null;
        Arrays.fill(preprocessed,null);
        preprocessed=null;
    }



    /**
     * Process a granulometry.
     *
     * @param source Source image.
     * @param mask Mask of the area to use (bineray image).
     * @param MinOrder Starting order (first order).
     * @param MaxOrder Ending oreder (last order).
     * @param Step Orders increment.
     * @param ForbiddenValue Don't take in count this color index.
     * @param Type Type of the structuring element to use.
     * @param nbCPU Number of threads. Use -1 for automatic.
     */
    public void Process(BufferedImage source,BufferedImage mask, int MinOrder,int MaxOrder,int Step,int ForbiddenValue,int Type,int nbCPU) {
        if(ImageTools.isColored(source)) throw new IllegalArgumentException("Only gray level or binary images supported.");

        setParameters(MinOrder,MaxOrder,Step);
        this.ForbiddenValue=ForbiddenValue;
        setStructuringElementType(Type);

        BufferedImage result=ImageNew.Clone(source);

        int R=MinOrder,counter=0;
        // Outside the mask (mask value 0) pixels are set to ForbiddenValue so Measures ignores
        // them.
        if(mask!=null) ImageComparator.Compare(mask,"!=",0,source,ForbiddenValue,result);
        Measures(result,counter++);
        for(;R<=MaxOrder;R+=Step) {
            open.setStructuringElement(new StructuringElement(R,SE));
            // Each opening is applied to the original source with a radius R element, not chained
            // on the previous result.
            open.Filter(source,result,nbCPU);
            if(mask!=null) ImageComparator.Compare(mask,"!=",0,result,ForbiddenValue,result);
            Measures(result,counter++);
        }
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
        Process(image,mask,MinOrder,MaxOrder,Step,ForbiddenValue,SE,nbCPU);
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
        // Only the order check guards this; call setParameters or Parameters first.
        if(MinOrder<1) throw new Error("Set parameters before to call this method.");
        int nb=0,R=MinOrder;

        Allocate();
        // Slot 0 is an unfiltered copy, matching the order-0 measure in Process.
        preprocessed[nb++]=ImageNew.Clone(image);
        for(;R<=MaxOrder;R+=Step) {
            open.setStructuringElement(new StructuringElement(R,SE));
            // The mask is not applied to precomputed images; FastCompute excludes only
            // ForbiddenValue pixels.
            preprocessed[nb++]=open.Filter(image,nbCPU);
        }
    }




    public void Compute(DV dv,int nbCPU) {
        // The DV path never applies a mask.
        Process(dv,MinOrder,MaxOrder,Step,ForbiddenValue,SE,nbCPU);
    }

    /**
     * Process a granulometry.
     *
     * @param dv1 Source DV (single channel).
     * @param MinOrder Starting order (first order).
     * @param MaxOrder Ending oreder (last order).
     * @param Step Orders increment.
     * @param ForbiddenValue Don't take in count this color index.
     * @param Type Type of the structuring element to use.
     * @param nbCPU Number of threads. Use -1 for automatic.
     */
    public void Process(DV dv1, int MinOrder,int MaxOrder,int Step,int ForbiddenValue,int Type,int nbCPU) {
        if(dv1.Channel!=1) throw new IllegalArgumentException("Single channel DV required.");
        setParameters(MinOrder,MaxOrder,Step);
        this.ForbiddenValue=ForbiddenValue;
        setStructuringElementType(Type);

        DV result=DvNew.Same(dv1);

        int R=MinOrder,counter=0;
        Measures(dv1,counter++);
        for(;R<=MaxOrder;R+=Step) {
            open.setStructuringElement3D(new StructuringElement3D(R,SE));
            open.Filter(dv1,result,nbCPU);
            Measures(result,counter++);
        }
        result.Kill();
        result=null;
        ComputeDistributions();
    }






    public void FastCompute(int startx,int starty,int endx,int endy) {
        // Needs PreCompute first; the rectangle bounds are inclusive on both ends.
        for(int i=0;i<preprocessed.length;i++) {
            Integral[i]=0;

            WritableRaster wr=preprocessed[i].getRaster();
            for(int y=starty;y<=endy;y++) for(int x=startx;x<=endx;x++) if(wr.getSample(x,y,0)!=ForbiddenValue) Integral[i]+=wr.getSample(x,y,0);
            wr=null;
        }
        ComputeDistributions();
    }




    //------------------------------------------------------------------------
    //--- Measures
    //------------------------------------------------------------------------
    protected void Measures(BufferedImage image,int Count)
    {
        Integral[Count]=IF.Integral(image,ForbiddenValue);
    }
    protected void Measures(DV dv1,int Count)
    {
        Integral[Count]=DF.Integral(dv1,ForbiddenValue);
    }
    protected void ComputeDistributions()
    {
        // Openings reduce the integral, so earlier minus later gives the fraction removed per
        // step, relative to slot 0; a zero slot-0 integral yields infinity or NaN.
        for(int i=0;i<Integral.length-1;i++) DistIntegral[i] = (double)(Integral[i]-Integral[i+1])/Integral[0];
    }



    
    private void Allocate() { //Little trick to allocate only the good sizes.
        // Same formula as in AntiGranulometryTopHat, e.g. orders 2..10 step 3 give N=4.
        int N=(int)((double)(MaxOrder-MinOrder)/Step)+2;
        // Arrays are kept when N is unchanged, so earlier precomputed images remain until
        // PreCompute overwrites them.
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
    public void setParameters(int MinOrder,int MaxOrder,int Step) {
        if(MinOrder>0&&MaxOrder>=MinOrder) { if(Step<1) throw new IllegalArgumentException("Step < 1"); }
        else throw new IllegalArgumentException("MinOrder<1 or MaxOrder<MinOrder.");
        this.MinOrder=MinOrder;
        this.MaxOrder=MaxOrder;
        this.Step=Step;
        // Allocating here means any parameter change resizes outputs before Process or PreCompute
        // uses them.
        Allocate();
    }

    public void setStructuringElementType(int type) {
        SE=type;
    }


    public void Parameters(Object... parameters) {
        if(parameters.length!=5) throw new IllegalArgumentException("5 parameters required.");
        // Order: MinOrder, MaxOrder, Step, ForbiddenValue, structuring element type.
        setParameters((Integer)parameters[0],(Integer)parameters[1],(Integer)parameters[2]);
        this.ForbiddenValue=(Integer)parameters[3];
        setStructuringElementType((Integer)parameters[4]);
    }






    public int getMinOrder() { return MinOrder; }
    public int getMaxOrder() { return MaxOrder; }
    public int getStep()      { return Step;      }
    public long[] getIntegral() { return Integral; }
    public double[] getDistributionIntegral() { return DistIntegral; }
    
    public double[] Features() { return DistIntegral; }
    public double Feature(int x) { return DistIntegral[x]; }
    public String[] FeaturesNames() {
        int count=0;
        String[] s=new String[(MaxOrder-MinOrder)/Step+1];
        // The name encodes all parameters so features from different settings stay distinct.
        for(int i=MinOrder;i<=MaxOrder;i+=Step) s[count++]="Granulometry_"+MinOrder+"_"+MaxOrder+"_"+Step+"_"+SE+"_"+(i<10?"0":"")+i;
        return s;
    }
    public int ForbiddenValue() { return ForbiddenValue; }

}
