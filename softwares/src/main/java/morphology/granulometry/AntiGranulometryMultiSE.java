package morphology.granulometry;

import characterization.ComputableFeatures;
import characterization.PreComputable;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Feature vector is the concatenation of every anti-granulometry's features in structuring-element
 * order, followed by Integral, Average and Variance of those values.
 */
public class AntiGranulometryMultiSE implements ComputableFeatures,PreComputable {

    //--- Parameters ----------
    private int MinOrder=-1,MaxOrder=-1,Step=-1,ForbiddenValue=-1;
    //--- Structures ----------
    public AntiGranulometry[] antigran=null;
    //--- Output --------------
    private double[] Features=null;



    public AntiGranulometryMultiSE() {
    }
    /**
     * Structuring elements are built with the order parameters held at that moment, so call
     * Parameters or setParameters first if they matter to AntiGranulometry.Parameters.
     */
    public AntiGranulometryMultiSE(List<Integer> listse) {
        this.setStructuringElements(listse);
    }




    /**
     * Throws NullPointerException if structuring elements were never set, since antigran is
     * iterated before the null reset.
     */
    public synchronized void Kill() {
        for(AntiGranulometry gran:antigran) {
            gran.Kill();
            gran=null;
        }
        antigran=null;
        Features=null;
    }





    /**
     * Process an anti-granulometry for each structuring element, from MinOrder to MaxOrder.
     *
     * @param source Source image.
     * @param mask Mask of the area to use (bineray image).
     * @param MinOrder Starting order (first order).
     * @param MaxOrder Ending oreder (last order).
     * @param Step Orders increment.
     * @param ForbiddenValue Don't take in count this color index.
     * @param nbCPU Number of threads. Use -1 for automatic.
     */
    public void Process(BufferedImage source,BufferedImage mask, int MinOrder,int MaxOrder,int Step,int ForbiddenValue,int nbCPU) {
        if(antigran==null) throw new Error("Set structuring elements first.");
        setParameters(MinOrder,MaxOrder,Step);
        this.ForbiddenValue=ForbiddenValue;

        // Every element is processed with the same orders, forbidden value and thread count;
        // features are rebuilt only after all of them finish.
        for(AntiGranulometry ag:antigran) ag.Process(source,mask,MinOrder,MaxOrder,Step,ForbiddenValue,-2,nbCPU);
        ComputeFeatures();
    }

    private void ComputeFeatures() {
        // Size is per-element feature count times element count plus three summary slots, e.g. 4
        // features and 3 elements give 15; reallocates only when that size changes.
        if(Features==null || Features.length!=antigran[0].Features().length*antigran.length+3) {
            Features=null;
            Features=new double[antigran[0].Features().length*antigran.length+3];
        }

        double[] features=null;
        
        int nb=0;
        for(AntiGranulometry ag:antigran) {
            features=ag.Features();
            for(int i=0;i<features.length;i++) Features[nb++]=features[i];
            features=null;
        }

        //Integral
        double sum=0;
        // Summary statistics cover only the concatenated per-element values, never the three
        // trailing slots.
        for(int i=0;i<nb;i++) sum+=Features[i];
        
        //Average
        double average=sum/nb;
        
        //Variance
        double var=0;
        for(int i=0;i<nb;i++) var+=(Features[i]-average)*(Features[i]-average);
        // This is the root of the summed squares divided by nb, not the usual variance; values
        // differ from a textbook variance, e.g. deviations 1 and -1 with nb=2 give sqrt(2)/2.
        var=Math.sqrt(var)/nb;

        Features[nb]=sum;
        Features[nb+1]=average;
        Features[nb+2]=var;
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
        // Uses the orders stored by Parameters; with the initial -1 values setParameters throws.
        Process(image,mask,MinOrder,MaxOrder,Step,ForbiddenValue,nbCPU);
    }


    /**
     * Pre-compute data for each structuring element.
     * All preProcess must be terminated.<br/><br/>
     *
     * From PreComputable interface.
     *
     * @param image Pre-compute image.
     * @param nbCPU Max nb of CPUs.
     * @see PreComputable
     */
    public void PreCompute(BufferedImage image, int nbCPU) {
        if(antigran==null) throw new Error("Parameters must be submited before calling to this method.");
        for(AntiGranulometry ag:antigran) ag.PreCompute(image,nbCPU);
    }


    /**
     * Requires PreCompute to have run on every element; bounds are passed through unchanged.
     */
    public void FastCompute(int startx,int starty,int endx,int endy) {
        for(AntiGranulometry ag:antigran) ag.FastCompute(startx, starty, endx, endy);
        ComputeFeatures();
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






    /**
     * Parameters for design of *this.
     *
     * @param parameters [Integer MinOrder, Integer MaxOrder, Integer Step, Integer ForbiddenValue, List<Integer> listse]
     */
    public void Parameters(Object... parameters) {
        if(parameters.length!=5) throw new IllegalArgumentException("5 parameters required.");
        MinOrder=(Integer) parameters[0];
        MaxOrder=(Integer) parameters[1];
        Step=(Integer) parameters[2];
        ForbiddenValue=(Integer) parameters[3];
        // Structuring elements are rebuilt after the four scalars are stored so each
        // AntiGranulometry receives them.
        this.setStructuringElements((List<Integer>)parameters[4]);
    }


    public void setParameters(int MinOrder,int MaxOrder,int Step) {
        // Accepts only MinOrder>=1, MaxOrder>=MinOrder and Step>=1.
        if(MinOrder>0&&MaxOrder>=MinOrder) { if(Step<1) throw new IllegalArgumentException("Step < 1"); }
        else throw new IllegalArgumentException("MinOrder<1 or MaxOrder<MinOrder.");
        this.MinOrder=MinOrder;
        this.MaxOrder=MaxOrder;
        this.Step=Step;
    }


    public void setStructuringElements(List<Integer> listse) {
        antigran=null;

        antigran=new AntiGranulometry[listse.size()];
        for(int i=0;i<antigran.length;i++) {
            antigran[i]=new AntiGranulometry();
            antigran[i].Parameters(MinOrder,MaxOrder,Step,ForbiddenValue,listse.get(i));
        }
    }


    public double[] Features() {
        return Features;
    }
    public double Feature(int x) {
        return Features[x];
    }
    public String[] FeaturesNames() {
        int count=0;
        if(antigran==null) throw new Error("Set structuring elements first.");
        
        // One name per order per element plus three summary names; order count is
        // (Max-Min)/Step+1, e.g. 1..5 step 2 gives orders 1,3,5.
        String[] s=new String[((MaxOrder-MinOrder)/Step+1)*antigran.length+3];
        for(int j=0;j<antigran.length;j++) for(int i=MinOrder;i<=MaxOrder;i+=Step) s[count++]="AntiGranMSE_Order"+(i<10?"0":"")+i+"_SE"+(j<10?"0":"")+j;

        s[count++]="Integral";
        s[count++]="Average";
        s[count++]="Variance";

        return s;
    }
}
