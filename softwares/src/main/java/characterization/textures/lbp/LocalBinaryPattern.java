package characterization.textures.lbp;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayTools;

import characterization.ComputableFeatures;

import dv.DV;
import dv.DvConverter;
import dv.DvTools;

import images.ImageComparator;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.Maths;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * This class compute Local Binary Pattern texture features (grey level only). 
 * 
 * Three construction methods of the LUT are available (see constants).
 * 
 * <br>
 * <br><b>References :</b><ul>
 * <li> Ojala T. and Pietikainen M. and Maenpa T., <i>Multiresolution Gray-Scale and Rotation Invariant Texture Analysis with Local Binary Patterns</i>, IEEE Transactions on Pattern Analysis and Machine Intelligence, vol. 24, Issue 7, pp 971-987, 2002.</ul>
 * 
 * @see
 * <ul>
 *  <li>MorphoFilter - Interface implemented by this class.</li>
 * <li>{@linkplain StructuringElement}  - 2D structuring element giving the neighbours.</li>
 * <li>{@linkplain StructuringElement3D}  - 3D structuring element giving the neighbours.</li>
 * </ul>
 */


public class LocalBinaryPattern implements MorphoFilter,ComputableFeatures
{
    
    
    /** Each pattern is labelled with its minimal code over all rotations. */
    public static final int CLASSICAL=0;

    /** Each rotation invariant pattern gets its own consecutive label. */
    public static final int UNIFORM=1;

    /** Only rotation invariant patterns made of consecutive ones get their own label, the others share label 9 (size+1 above 8 neighbours). */
    public static final int UNIFORM2=2;

    private StructuringElement se=null;
    private StructuringElement3D se3=null;
    /**
     * Lookup from a raw neighbour code to its label; its length is 2^n for n neighbours, so an 8
     * neighbour element gives 256 entries.
     */
    private int[] Lut=null;
    private int[] res =null;
    private byte[] res3 =null;
    private int nbFreeThreads=0;
    private LocalBinaryPatternThread[] threads=null;
    private LocalBinaryPattern3DThread[] threads3d=null;
    private double[] histogram=null;
    private String[] names=null;

  
    /**
     * Starts at -1 on purpose, so building the LUT before a mode is set falls into the "Must not
     * occur" branch of BuildLut.
     */
    private int mode=-1;
    /**
     * Remember the neighbour count and mode of the last LUT; BuildLut rebuilds only when one of
     * them differs.
     */
    private int oldlength=-1, oldmode=mode;
    private int maxlut=-1;
    /**
     * A negative value means no pixel is ever excluded; the worker threads test for this with
     * ForbiddenValue<0.
     */
    private int ForbiddenValue=-1;

    /**
     * Number of pixels that received a label in the last run; the histogram is divided by it.
     */
    private int nbPixelProcessed;
    private BufferedImage imtmp=null;
    private DV dvtmp=null;

    private final ArrayFeatures AF= new ArrayFeatures();

    @Override
    public synchronized void Kill() 
    {
        // Wake and stop the worker threads before their references are dropped; otherwise they
        // would stay blocked in lock.wait().
        if (threads!=null) for (int i=0;i<threads.length;i++) threads[i].Kill();
        if (threads3d!=null) for (int i=0;i<threads3d.length;i++) threads3d[i].Kill();
        se=null;

        se3=null;
        Lut=null;
        res=null;
        res3=null;
        histogram=null;

        names=null;
        imtmp=null;

        if (dvtmp!=null) dvtmp.Kill();
        dvtmp=null;

        if (threads!=null){for (int i=0;i<threads.length;i++) threads[i]=null;}
        if (threads3d!=null){for (int i=0;i<threads3d.length;i++) threads3d[i]=null;}

        threads=null;
        threads3d=null;
        
    }


    /**
     * Computes the LBP histogram with the current structuring element, the LBP image goes to an internal buffer.
     * @param source grey level image.
     * @param mask pixels at 0 are ignored, may be null.
     * @param ForbiddenValue value to ignore.
     * @param nbCPU 1 for sequential.
     */
    @Override
    public void Compute(BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU) 
    {
        // The internal result image is kept across calls and replaced only when the source size
        // changes.
        if (imtmp==null || !ImageTools.areDimensionsEqual(source,imtmp)) 
        {
            imtmp=null;
            imtmp=ImageNew.Integer(source.getWidth(),source.getHeight(),1);
        }
        Filter(source, mask,se,ForbiddenValue, imtmp, nbCPU);
    }

    /**
     * Computes the LBP histogram with the given structuring element, the LBP image goes to an internal buffer.
     * @param source grey level image.
     * @param mask pixels at 0 are ignored, may be null.
     * @param se StructuringElement to use.
     * @param ForbiddenValue value to ignore.
     * @param nbCPU 1 for sequential.
     */
    public void Compute(BufferedImage source, BufferedImage mask, StructuringElement se, int ForbiddenValue, int nbCPU) 
    {
        if (imtmp==null || !ImageTools.areDimensionsEqual(source,imtmp)) 
        {
            imtmp=null;
            imtmp=ImageNew.Integer(source.getWidth(),source.getHeight(),1);
        }
        Filter(source, mask,se,ForbiddenValue, imtmp, nbCPU);
    }


    /**
     * Computes the LBP image with the current structuring element.
     * @param source grey level image.
     * @param nbCPU 1 for sequential.
     * @return new integer image holding the LBP labels.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU)
    {
        // Each call allocates a new result image, unlike Compute, which reuses its internal
        // buffer.
        BufferedImage result=ImageNew.Integer(source.getWidth(),source.getHeight(),1);
        Filter(source,se,result,nbCPU);
        return result;
    }


    /**
     * Computes the LBP image with the given structuring element.
     * @param source grey level image.
     * @param se StructuringElement to use.
     * @param nbCPU 1 for sequential.
     * @return new integer image holding the LBP labels.
     */
    public BufferedImage Filter(BufferedImage source,StructuringElement se, int nbCPU)
    {
        BufferedImage result=ImageNew.Integer(source.getWidth(),source.getHeight(),1);
        Filter(source,se,result,nbCPU);
        return result;
    }



    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) 
    {
        Filter(source,se,result,nbCPU);
    }


    /**
     * 
     * @param source grey level image.
     * @param se StructuringElement to use.
     * @param result integer image receiving the LBP labels.
     * @param nbCPU 1 for sequential.
     */
    public void Filter(BufferedImage source,StructuringElement se, BufferedImage result, int nbCPU)
    {
        // This overload takes no mask and uses the last ForbiddenValue stored on the instance.
        Filter(source, null, se,ForbiddenValue,result, nbCPU);
    }

   /**
     * Computes the LBP image and its normalised histogram.
     * @param source grey level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     * @param mask pixels at 0 are ignored, may be null.
     * @param se StructuringElement
     * @param ForbiddenValue Value to ignore.
     * @param result integer image with one band receiving the LBP labels.
     * @param nbCPU 1 for sequential.
     */
    public void Filter(BufferedImage source, BufferedImage mask, StructuringElement se, int ForbiddenValue, BufferedImage result, int nbCPU) 
    {
        if (!ImageTools.areDimensionsEqual(source,result)) throw new IllegalArgumentException("Images source and result have different dimension.");
        if (result.getRaster().getDataBuffer().getDataType()!=DataBuffer.TYPE_INT) throw new IllegalArgumentException("The result image must have a DataBuffer of type Integer.");
        if (result.getRaster().getNumBands()!=1) throw new IllegalArgumentException("The result image must have 1 channel/band/bank.");

        // This rebuilds the LUT and histogram when the mode or neighbour count has changed, so it
        // must run before the histogram is cleared below.
        setStructuringElement(se);
        // Turns the neighbour offsets into linear offsets for this image width; a worker reads
        // pos+Pos directly.
        se.PreComputePositions(source.getWidth());
        this.ForbiddenValue=ForbiddenValue;
        BufferedImage image=null;
        // A mask is applied by writing ForbiddenValue into a copy of the source wherever the mask
        // is 0, so the source image is never modified. A mask only has an effect when
        // ForbiddenValue is 0 or more.
        if (mask!=null)
        {
            image=ImageNew.Clone(source);
            ImageComparator.Compare(mask,"!=",0,source,ForbiddenValue,image);
        }
        else image=source;
        nbPixelProcessed=0;
        Arrays.fill(histogram,0);
        res=((DataBufferInt)result.getRaster().getDataBuffer()).getData();
        // Pixels left unlabelled, such as the border band and excluded pixels, read as -1 in the
        // result.
        Arrays.fill(res, -1);
        // The worker pool is rebuilt only when nbCPU changes. Each new thread reports itself free
        // by calling addFreeThread just before it waits, and this method waits until all nbCPU
        // have done so, so that no notify is sent before a thread is waiting.
        if (threads==null || threads.length!=nbCPU)
        {
            if (threads!=null) for (int i=0;i<threads.length;i++) threads[i].Kill();
            nbFreeThreads=0;
            threads=null;
            threads=new LocalBinaryPatternThread[nbCPU];
            for (int i=0;i<nbCPU;i++) 
            {
                threads[i]=new LocalBinaryPatternThread();
                threads[i].setDaemon(true);
                threads[i].start();
            }
            synchronized(this){while (nbFreeThreads!=nbCPU) try {wait();} catch (InterruptedException e) {e.printStackTrace();}}
        }

        // Reset before dispatching; each worker calls addFreeThread again once its band is done
        // and it is back in wait().
        nbFreeThreads=0;
        // Rows are split into equal bands and the last band takes the remainder. For example, a
        // height of 10 with 3 CPUs gives rows [0,3[, [3,6[ and [6,10[.
        int h=image.getHeight()/nbCPU;
        for (int i=0;i<nbCPU-1;i++) 
        {
            threads[i].setConditions(image, se, i*h, (i+1)*h);
            synchronized(threads[i].lock){threads[i].lock.notify();}
        }
        threads[nbCPU-1].setConditions(image, se, (nbCPU-1)*h, image.getHeight());
        synchronized(threads[nbCPU-1].lock){threads[nbCPU-1].lock.notify();}
        // Block until every worker has finished its band and is waiting again; only then are the
        // per-thread histograms complete.
        synchronized(this){
            while (nbFreeThreads!=nbCPU) 
            try {wait();} catch (InterruptedException e) {e.printStackTrace();}
        }


        for (int i=0;i<nbCPU;i++) 
        {
            // The per-thread histograms are merged here on the caller's thread, so the workers
            // never write to the shared array.
            ArrayArithmetic.Add(threads[i].hist,histogram,histogram);
            nbPixelProcessed+=threads[i].nbpixel;
        }
        // Normalise to frequencies. With no processed pixel the histogram is left all zeros, which
        // avoids dividing by zero.
        if (0<nbPixelProcessed) ArrayArithmetic.Divide(histogram,nbPixelProcessed,histogram);
    }
    
    

    /**
     * Computes the LBP histogram of a volume with the current 3D structuring element.
     * @param dv volume to process.
     * @param nbCPU 1 for sequential.
     */
    @Override
    public void Compute(DV dv, int nbCPU) 
    {
        if (dvtmp==null || !DvTools.areDimensionsEqual(dv,dvtmp)) 
        {
            dvtmp=null;
            dvtmp=new DV(dv.SizeX,dv.SizeY,dv.SizeZ,dv.Channel,DV.TYPE_BYTE_GRAY);
        }
        Filter(dv,se3,ForbiddenValue, dvtmp, nbCPU);  
    }
    
     /**
     * Computes the LBP histogram of a volume with the given 3D structuring element.
     * @param dv volume to process.
     * @param se StructuringElement3D to use.
     * @param ForbiddenValue value to ignore.
     * @param nbCPU 1 for sequential.
     */
    public void Compute(DV dv, StructuringElement3D se, int ForbiddenValue, int nbCPU) 
    {
        if (dvtmp==null || !DvTools.areDimensionsEqual(dv,dvtmp)) 
        {
            dvtmp=null;
            dvtmp=new DV(dv.SizeX,dv.SizeY,dv.SizeZ,dv.Channel,DV.TYPE_BYTE_GRAY);
        }
        Filter(dv,se,ForbiddenValue, dvtmp, nbCPU);  
    }

    /**
     * Computes the LBP histogram of a volume with the current 3D structuring element.
     * @param dv volume to process.
     * @param nbCPU 1 for sequential.
     * @return null.
     */
    public DV Filter(DV dv, int nbCPU)
    {
        // Always returns null; the labels of the slices go to imtmp and only the histogram is
        // produced.
        DV result=null;
        Filter(dv,se3,null,nbCPU);
        return result;
    }

    /**
     * 
     * @param dv volume to process.
     * @param se StructuringElement3D to use.
     * @param nbCPU 1 for sequential.
     * @return new 8 bits DV.
     */
    public DV Filter(DV dv,StructuringElement3D se, int nbCPU)
    {
        DV result=new DV(dv.SizeX,dv.SizeY,dv.SizeZ,dv.Channel,DV.TYPE_BYTE_GRAY);
        Filter(dv,se,result,nbCPU);
        return result;
    }

    @Override
    public void Filter(DV dv, DV result, int nbCPU)
    {
        Filter(dv,se3,result,nbCPU);
    }


    /**
     * 
     * @param dv volume to process.
     * @param se StructuringElement3D to use.
     * @param result DV 8bits.
     * @param nbCPU 1 for sequential.
     */
    public void Filter(DV dv,StructuringElement3D se, DV result, int nbCPU)
    {
        Filter(dv,se,ForbiddenValue,result,nbCPU);
    }


    /**
     * Computes the LBP histogram of a volume by accumulating the histograms of its XY, XZ and YZ slices.
     * @param dv DV 8 or 16 bits.
     * @param se StructuringElement3D to use.
     * @param ForbiddenValue Value to ignore.
     * @param result DV 8bits.
     * @param nbCPU 1 for sequential.
     */
    public void Filter(DV dv, StructuringElement3D se, int ForbiddenValue, DV result, int nbCPU) 
    {
        // A volume is handled as three sets of 2D slices (XY, XZ, YZ) with the 2D structuring
        // element that setStructuringElement3D derives. The 8 bit result DV is not written to by
        // this path.
        this.ForbiddenValue=ForbiddenValue;
        int type=BufferedImage.TYPE_BYTE_GRAY;
        switch (dv.Type) {
            case DV.TYPE_BYTE_GRAY: type=BufferedImage.TYPE_BYTE_GRAY; break;
            case DV.TYPE_SHORT_GRAY: type=BufferedImage.TYPE_USHORT_GRAY;break;
            default:throw new IllegalArgumentException("DV type not supported.");
        }

        setStructuringElement3D(se);
        BuildLut();
        
        nbPixelProcessed=0;
        Arrays.fill(histogram,0);
        // Accumulator of raw counts, sized after setStructuringElement3D so it matches the current
        // LUT.
        double[] hist3D=histogram.clone();

        int nbPixelTMP=0;
        BufferedImage tmp=new BufferedImage(dv.SizeX,dv.SizeY,type);
        for (int z=0;z<dv.SizeZ;z++)
        {
            DvConverter.DVtoBufferedImage(dv,0,z,tmp);
            // Each slice histogram comes back normalised, so it is scaled back to counts. For
            // example, 0.25 over 400 pixels gives 100 before it is added.
            Compute(tmp,null,this.se,ForbiddenValue,nbCPU);
            if (0<nbPixelProcessed) 
            {
                ArrayArithmetic.Multiply(histogram,nbPixelProcessed,histogram);
                ArrayArithmetic.Add(hist3D,histogram,hist3D);
                nbPixelTMP+=nbPixelProcessed;
            }
        }
        tmp=null;
        if (ArrayTools.ContainsNaN(hist3D)) System.out.println("Oups Z");
        // XZ slices are SizeX wide and SizeZ high; the YZ slices below are SizeY wide and SizeZ
        // high.
        tmp=new BufferedImage(dv.SizeX,dv.SizeZ,type);
        for (int y=0;y<dv.SizeY;y++)
        {
            DvConverter.DvXZtoBufferedImage(dv,0,y,tmp);
            Compute(tmp,null,this.se,ForbiddenValue,nbCPU);
            if (0<nbPixelProcessed) 
            {
                ArrayArithmetic.Multiply(histogram,nbPixelProcessed,histogram);
                ArrayArithmetic.Add(hist3D,histogram,hist3D);
                nbPixelTMP+=nbPixelProcessed;
            }
        }
        tmp=null;
        if (ArrayTools.ContainsNaN(hist3D)) System.out.println("Oups Y");
        tmp=new BufferedImage(dv.SizeY,dv.SizeZ,type);
        for (int x=0;x<dv.SizeX;x++)
        {
            DvConverter.DvYZtoBufferedImage(dv,0,x,tmp);
            Compute(tmp,null,this.se,ForbiddenValue,nbCPU);
            if (0<nbPixelProcessed) 
            {
                ArrayArithmetic.Multiply(histogram,nbPixelProcessed,histogram);
                ArrayArithmetic.Add(hist3D,histogram,hist3D);
                nbPixelTMP+=nbPixelProcessed;
            }
        }
        tmp=null;
        if (ArrayTools.ContainsNaN(hist3D)) System.out.println("Oups X");

        
        // Copy into histogram rather than replace the reference, so arrays already returned by
        // Features() keep pointing at the result.
        System.arraycopy(hist3D, 0, histogram, 0, histogram.length);
        nbPixelProcessed=nbPixelTMP;
        // Divides by the total of all three slice directions. If no pixel was processed this gives
        // 0/0 and fills the histogram with NaN.
        ArrayArithmetic.Multiply(histogram,((double)1)/((double)nbPixelProcessed),histogram);
        
    }


    @Override
    public int ForbiddenValue() 
    {
        return ForbiddenValue;
    }

    private void BuildLut() 
    {
        int size=se.getSE().length;
        // The LUT, histogram and names are rebuilt together only when the neighbour count or mode
        // changes, so their lengths always match maxlut+1.
        if (Lut==null || size!=oldlength || oldmode!=mode)
        {
            // Every n bit neighbour code has one entry, for example 2^8=256 for 8 neighbours.
            int length=Maths.Power(2, size);
            Lut=null;
            Lut=new int[length];
            FillLut(Lut,size,mode);

            oldmode=mode;
            oldlength=size;
            
            maxlut=AF.Maximum(Lut);
            histogram=null;
            // Replacing histogram makes each worker reallocate its own hist array in
            // setConditions, because the lengths then differ.
            histogram=new double[maxlut+1];
            names=null;
            names=new String[maxlut+1];

            String mod=null;
            switch(mode)
            {
                case CLASSICAL:mod="CL";break;
                case UNIFORM:mod="UN1";break;
                case UNIFORM2:mod="UN2";break;
                default: throw new IllegalStateException("Must not occur.");
               
            }
            int nbpoints=se.getSE().length;
            int order=se.getOrder();
            for (int i=0;i<names.length;i++)
            {
                // Labels are padded to three digits, for example 7 becomes "007" and 42 becomes
                // "042"; labels of 1000 or more are not padded.
                names[i]="LBP_"+mod+"_"+nbpoints+"R"+order+"_"+(i<10? "00" :(i<100?"0":""))+i;
            }

            mod=null;
        }
    }

    /**
     * LBP LUT construction. Each binary pattern is first reduced to its minimal code over all rotations.
     * @param lut to fill.
     * @param size of the structuring element.
     * @param mode of filling 
     *  <br><b>CLASSICAL</b> The minimal rotated code is stored as label.
     * <br><b>UNIFORM</b> Each distinct minimal rotated code gets a new consecutive label.
     * <br><b>UNIFORM2</b> Minimal rotated codes made of consecutive ones (0, 1, 3, 7, ...) get consecutive labels, all others get label 9 (size+1 above 8 neighbours).
     */
    public static void FillLut(int[] lut, int size, int mode)
    {
        // Next free label for the UNIFORM and UNIFORM2 modes; labels are handed out in the order
        // codes are first met.
        int numConfig=0;
        int[] done=new int[lut.length];
        int[] t= new int[size];
        for (int i=0;i<lut.length;i++)
        {
            Maths.DecimalToBase(i, 2, t);

            int val;
            // min is the smallest value over all size cyclic shifts of the bits. For example, with
            // 4 bits, 6 (0110) gives the rotations 1100, 1001 and 0011, so min is 3.
            int min=i;
            // Each pass rotates the digit array left by one place in place; size-1 passes cover
            // every rotation other than the identity.
            for (int y=1;y<size;y++)
            {
                val=t[0];
                int x=1;
                for (;x<size;x++) t[x-1]=t[x];
                t[x-1]=val;

                val=Maths.BaseToDecimal(t, 2);
                if (val<min) min=val;

            }

            switch(mode)
            {
                case CLASSICAL:lut[i]=min;break;
                // Relies on min<=i: a pattern's minimal rotation comes up earlier in the loop, or
                // is i itself, so lut[min] is already set when it is reused.
                case UNIFORM:
                    if (done[min]==0)
                    {
                        done[min]=1;
                        lut[i]=numConfig++;
                       
                    }
                    else lut[i]=lut[min];
                    break;
                    
                case UNIFORM2:
                    if (done[min]==0)
                    {
                        done[min]=1;
                        // Only the all-zeros code and codes whose minimal rotation is a single run
                        // of ones get their own label. The shared label is 9, or size+1 above 8
                        // neighbours so that it follows the run labels; below 8 neighbours it
                        // leaves a gap.
                        if ((min & (min+1))==0)
                        {
                            lut[i]=numConfig++;
                        }
                        else lut[i]=Math.max(9, size+1);
                    }
                    else lut[i]=lut[min];
                    break;
                    
                default: throw new IllegalArgumentException("Construction mode of Lut not supported (see constants).");
            }
        }
        t=null;
    }

    
   
    /**
     * Compute the LBP for a given position.
     * @param image to process.
     * @param x coordinates on the image.
     * @param y coordinates on the image.
     * @param pos coordinates on the image.
     * @param ForbiddenValue to avoid.
     * @param se StructuringElement
     * @return LBP for the position
     */
    public static int Compute(BufferedImage image, int x, int y, int pos, int ForbiddenValue, StructuringElement se)
    {
        // This rewrites the element's precomputed offsets for this width, which affects other
        // users of the same element.
        se.PreComputePositions(image.getWidth());
        int val=0;
        CoordinatesWeighted[] seco=se.getSE();

        switch(image.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY: 
            {
                byte[] bb=((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                // Bytes are masked so that grey levels 128 to 255 are not read as negative.
                int v= bb[pos]&0x000000FF;
                for (CoordinatesWeighted co:seco)
                {
                    // The first neighbour ends up as the most significant bit. Neighbours outside
                    // the image count as 0 but still take a bit position, so the code length stays
                    // fixed.
                    val=val<<1;
                    if (0<=x+co.X && x+co.X<image.getWidth() && 0<=y+co.Y && y+co.Y<image.getHeight())
                    {
                        int pix=bb[pos+co.Pos]&0x000000FF;
                        // A neighbour equal to the centre sets its bit; excluded neighbours count
                        // as 0.
                        if (pix!=ForbiddenValue && pix>=v)  val++;
                    }
                }
                bb=null;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: 
            {
                short[] sb=((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
                int sv= sb[pos]&0x0000FFFF;
                for (CoordinatesWeighted co:seco)
                {
                    val=val<<1;
                    if (0<=x+co.X && x+co.X<image.getWidth() && 0<=y+co.Y && y+co.Y<image.getHeight())
                    {
                        int pix=sb[pos+co.Pos]&0x0000FFFF;
                        if (pix!=ForbiddenValue && pix>=sv) val++;
                    }
                }
                sb=null;
                break;
            }
            default: throw new IllegalArgumentException("Image type not supported (yet).");
        }
        return val;
    }

    private class LocalBinaryPatternThread extends Thread
    {
        private int width,height,type;
        private int orderx,ordery; 
        private int nbPoints=0;
        private int miny,maxy;
        private CoordinatesWeighted[] seco=null;
        private short[] shortbufferin=null;
        private byte[] bytebufferin=null;

        /**
         * Monitor used to park the thread between jobs; the dispatcher calls notify on it after
         * setConditions.
         */
        public final Object lock=new Object();
        public double[] hist=null;
        
        private int nbpixel;
        private boolean exit=false;


        public LocalBinaryPatternThread()
        {
        }
        
        public synchronized void Kill()
        {
            seco=null;
            bytebufferin=null;
            shortbufferin=null;
            hist=null;
            exit=true;
            synchronized(lock){lock.notify();}
            this.interrupt();
        }

        /**
         * Prepares the processing of the rows [miny, maxy[ of the image.
         * @param Original grey level image.
         * @param se StructuringElement to use.
         * @param miny first row.
         * @param maxy row after the last one.
         */
        public void setConditions(BufferedImage Original, StructuringElement se, int miny, int maxy)
        {

            type=Original.getType();
            width=Original.getWidth();
            height=Original.getHeight();
            seco=se.getSE();
            orderx=se.getSizeX()>>1;
            ordery=se.getSizeY()>>1;
            nbPoints=seco.length;
            this.miny=miny;
            this.maxy=maxy;
            bytebufferin=null;
            shortbufferin=null;

            // Reuse the hist array when its length still matches, otherwise allocate a new one
            // after a LUT rebuild.
            if (hist==null || hist.length!=histogram.length) hist=new double[histogram.length];
            else Arrays.fill(hist, 0);

            switch(Original.getType())
            {
                case BufferedImage.TYPE_BYTE_GRAY: 
                    bytebufferin=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
                break;
                case BufferedImage.TYPE_USHORT_GRAY: shortbufferin=((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(); break;
                default: throw new IllegalArgumentException("Unsupported image type.");
            }
        }

        @Override
        public void run()
        {
            while (true)
            {

                synchronized(lock)
                {
                    try
                    {
                        // Reports the thread as free while it holds its lock, so the dispatcher's
                        // notify, which needs the same lock, cannot arrive before wait() has
                        // started.
                        addFreeThread();
                        lock.wait();
                    }
                    catch (InterruptedException e){e.printStackTrace();}
                }
                if (exit) return;
                // Every band is clipped to the rows [ordery, height-ordery[, so that pos+Pos never
                // leaves the buffer vertically.
                if (miny<ordery) miny=ordery;
                if (maxy>height-ordery) maxy=height-ordery;

                // A margin of orderx columns on each side is skipped for the same reason; those
                // pixels keep the -1 label.
                int endx=width-orderx;

                nbpixel=0;

                int x,y,pos;
                switch(type)
                {
                    case BufferedImage.TYPE_BYTE_GRAY:
                        if (ForbiddenValue<0)// never forbidden value
                        {
                            for (y=miny;y<maxy;y++)
                            {
                                x=orderx;
                                pos=y*width+x;
                                for (;x<endx;pos++,x++)
                                {
                                    int val=0;
                                    int v=bytebufferin[pos]&0x000000FF;
                                    for(int c=0;c<nbPoints;c++)
                                    {
                                        val=val<<1;
                                        if ((bytebufferin[pos+seco[c].Pos]&0x000000FF)>=v) val++;
                                    }
                                    // The raw code is replaced by its LUT label, both in the image
                                    // and in the histogram.
                                    res[pos]=v=Lut[val];
                                    hist[v]++;
                                }
                            }
                            // Without exclusions every pixel of the band counts, so the count is
                            // computed instead of incremented.
                            nbpixel=(endx-orderx)*(maxy-miny);
                        }
                        else // with forbidden value
                        {
                            for (y=miny;y<maxy;y++)
                            {
                                x=orderx;
                                pos=y*width+x;
                                for (;x<endx;pos++,x++)
                                {
                                    int v=bytebufferin[pos]&0x000000FF;
                                    // An excluded centre pixel gets no label and is not counted.
                                    if (v!=ForbiddenValue)
                                    {
                                        nbpixel++;
                                        int val=0;
                                        for(int c=0;c<nbPoints;c++)
                                        {
                                            val=val<<1;
                                            int pix=bytebufferin[pos+seco[c].Pos]&0x000000FF;
                                            if (pix!=ForbiddenValue && pix>=v) val++;
                                        }
                                        res[pos]=v=Lut[val];
                                        hist[v]++;
                                        
                                    }
                                }
                            }
                        }
                        break;
                        
                    case BufferedImage.TYPE_USHORT_GRAY:
                        if (ForbiddenValue<0)// never forbidden value
                        {
                            for (y=miny;y<maxy;y++)
                            {
                                x=orderx;
                                pos=y*width+x;
                                for (;x<endx;pos++,x++)
                                {
                                    int v=shortbufferin[pos]&0x0000FFFF;
                                    int val=0;
                                    for(int c=0;c<nbPoints;c++)
                                    {
                                        val=val<<1;
                                        if ((shortbufferin[pos+seco[c].Pos]&0x0000FFFF)>=v) val++;
                                    }
                                    res[pos]=v=Lut[val];
                                    hist[v]++;
                                }
                            }
                            nbpixel=(endx-orderx)*(maxy-miny);
                        }
                        else // with forbidden value
                        {
                            for (y=miny;y<maxy;y++)
                            {
                                x=orderx;
                                pos=y*width+x;
                                for ( ;x<endx;pos++,x++)
                                {
                                    int v=shortbufferin[pos]&0x0000FFFF;
                                    if (v!=ForbiddenValue)
                                    {
                                        int val=0;
                                        for(int c=0;c<nbPoints;c++)
                                        {
                                            val=val<<1;
                                            int pix=shortbufferin[pos+seco[c].Pos]&0x0000FFFF;
                                            if (pix!=ForbiddenValue && pix>=v) val++;
                                        }
                                        nbpixel++;
                                        res[pos]=v=Lut[val];
                                        hist[v]++;
                                        
                                    }
                                }
                            }
                        }
                        break;
                    default: throw new IllegalArgumentException("Image type not supported. Gray level required.");
                }
            }
        }
    }
    
    private class LocalBinaryPattern3DThread extends Thread
    {
        private int width,height,depth,layersize,type;
        private int orderx,ordery,orderz; 
        private int nbPoints=0;
        private int minz,maxz;
        private CoordinatesWeighted[] seco=null;
        private byte[] bytebufferin=null;

        public final Object lock=new Object();
        public double[] hist=null;
        private boolean exit=false;


        public LocalBinaryPattern3DThread()
        {
        }
        
        public synchronized void Kill()
        {
            exit=true;
            synchronized(lock){lock.notify();}
            seco=null;
            bytebufferin=null;
            hist=null;
            this.interrupt();
        }

        /**
         * Prepares the processing of the layers [minz, maxz[ of the volume.
         * @param dv 8 bits volume.
         * @param se StructuringElement3D to use.
         * @param minz first layer.
         * @param maxz layer after the last one.
         */
        public void setConditions(DV dv, StructuringElement3D se, int minz, int maxz)
        {

            type=dv.Type;
            width=dv.SizeX;
            height=dv.SizeY;
            depth=dv.SizeZ;
            layersize=dv.LayerSize;
            seco=se.getSE();
            orderx=se.getSizeX()>>1;
            ordery=se.getSizeY()>>1;
            orderz=se.getSizeZ()>>1;
            nbPoints=seco.length;
            this.minz=minz;
            this.maxz=maxz;
            bytebufferin=null;
            if (hist==null || hist.length!=histogram.length) hist=new double[histogram.length];
            else Arrays.fill(hist, 0);

            switch(dv.Type)
            {
                case DV.TYPE_BYTE_GRAY: 
                    bytebufferin=dv.getDataBufferByte(0);
                break;
                default: throw new IllegalArgumentException("Unsupported DV type.");
            }
        }

        @Override
        public void run()
        {
            while (true)
            {

                synchronized(lock)
                {
                    try
                    {
                        addFreeThread();
                        lock.wait();
                    }
                    catch (InterruptedException e){e.printStackTrace();}
                }
                if (exit) return;
                // The lower bound is shrunk by ordery but the upper bound by orderz; the two are
                // equal only when the element has the same Y and Z size.
                if (minz==0) minz+=ordery;
                if (maxz==depth) maxz-=orderz;

                int endx=width-orderx;
                int endy=height-ordery;

                int x,y,z,pos;
                switch(type)
                {
                    case DV.TYPE_BYTE_GRAY:
                        if (ForbiddenValue<0)// never forbidden value
                        {
                            for (z=minz;z<maxz;z++)
                            {
                                for (y=ordery;y<endy;y++)
                                {
                                    x=orderx;
                                    // Linear index of voxel (x,y,z): layers of layersize values,
                                    // each layer made of rows of width values.
                                    pos=z*layersize+y*width+x;
                                    for (;x<endx;pos++,x++)
                                    {
                                        int v=bytebufferin[pos]&0x000000FF;
                                        int val=0;
                                        for(int c=0;c<nbPoints;c++)
                                        {
                                            val=val<<1;
                                            if ((bytebufferin[pos+seco[c].Pos]&0x000000FF)>=v) val++;
                                        }
                                        v=Lut[val];
                                        // Labels are stored as bytes, so labels above 255 wrap
                                        // around in res3; the histogram still uses the full int
                                        // label.
                                        res3[pos]=(byte)v;
                                        hist[v]++;
                                    }
                                }
                            }
                        }
                        else
                        {
                             for (z=minz;z<maxz;z++)
                            {
                                for (y=ordery;y<endy;y++)
                                {
                                    x=orderx;
                                    pos=z*layersize+y*width+x;
                                    for (;x<endx;pos++,x++)
                                    {
                                        int v=bytebufferin[pos]&0x000000FF;

                                        if (v!=ForbiddenValue)
                                        {
                                            int val=0;
                                            for(int c=0;c<nbPoints;c++)
                                            {
                                                val=val<<1;
                                                int pix=bytebufferin[pos+seco[c].Pos]&0x000000FF;
                                                if (pix!=ForbiddenValue && pix>=v) val++;
                                            }
                                            v=Lut[val];
                                            res3[pos]=(byte)v;
                                            hist[v]++;
                                        }
                                    }
                                }
                            }
                        }
                    break;
                    default: throw new IllegalArgumentException("DV type not supported (yet).");
                }
            }
        }
    }

    /**
     * Counts threads that are ready and wakes the dispatcher, which waits until the count reaches
     * nbCPU.
     */
    protected synchronized void addFreeThread(){nbFreeThreads++;notify();}

    /**
     * Sets the LUT construction mode (CLASSICAL, UNIFORM or UNIFORM2).
     * @param mode
     */
    public void setUniform(int mode) {this.mode=mode;}

    /**
     * Gives the LUT construction mode (CLASSICAL, UNIFORM or UNIFORM2).
     * @return mode
     */
    public int getUniform() {return mode;}


    /**
     * Give the maximum value of the constructed LUT.
     * @return 
     */
    public  int getMaximumValueLut(){return maxlut;}


    @Override
    public StructuringElement getStructuringElement() {
        return se;
    }

    @Override
    public void setStructuringElement(StructuringElement se)
    {
        // -13 is the LBP structuring element type
        if (se!=null && se.getType()==StructuringElement.LBP){this.se=se;BuildLut();}
        else throw new IllegalArgumentException("LBP structuring element required.");
    }

    /**
     * Get the StructuringElement3D used by this method.
     * @return the 3D structuring element.
     */
    public StructuringElement3D getStructuringElement3D() {
        return se3;
    }

    /**
     * Set the StructuringElement3D to use by this method.
     * The structuring element must be of LBP type.

     * @param se
     */
    public void setStructuringElement3D(StructuringElement3D se){
        if (se!=null && se.getType()==StructuringElement3D.LBP)
        {
            this.se3=se;
            // The 3D element is backed by a 2D element with the same order and neighbour count,
            // which the slice-based volume filter uses. It is created only when these differ.
            if (this.se==null || this.se.getOrder()!=se.getOrder() || this.se.getSE().length!=se.getSE().length) setStructuringElement(new StructuringElement(new Object[]{se.getOrder(),StructuringElement.LBP,se.getSE().length}));
        }
        else throw new IllegalArgumentException("LBP structuring element required.");

    }

    
    /**
     * Border effect size along X of the current structuring element.
     * @return 
     */
    @Override
    public int BorderEffectSizeX() 
    {
        // When a 3D element is set, its sizes take priority over those of the 2D element.
        if (se3!=null) return se3.getSizeX();
        if (se!=null) return se.getSizeX();
        throw new IllegalStateException("Any structuring element defined.");

    }

    /**
     * Border effect size along Y of the current structuring element.
     * @return 
     */
    @Override
    public int BorderEffectSizeY() 
    {
        if (se3!=null) return se3.getSizeY();
        if (se!=null) return se.getSizeY();
        throw new IllegalStateException("Any structuring element defined.");
    }

    /**
     * Border effect size along Z of the current 3D structuring element.
     * @return 
     */
    @Override
    public int BorderEffectSizeZ() 
    {
        if (se3!=null) return se3.getSizeZ();
        throw new IllegalStateException("Any structuring element defined.");
    }

    @Override
    public MorphoFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    @Override
    public List<Object> Parameters() 
    {
        List<Object> params=new ArrayList<>(3);
        // The list holds the three entries Parameters(Object...) expects: the element, the
        // mode and the forbidden value.
        if (se!=null) params.add(se);
        else params.add(se3);
        params.add(mode);
        params.add(ForbiddenValue);
        return params;
    }

    @Override
    public void Parameters(Object ... parameters) 
    {
        if (parameters.length!=3) throw new IllegalArgumentException("Exactly 3 parameters required.");
        // The mode and ForbiddenValue are stored before the element is set, so the LUT is built
        // with the new mode.
        mode=(Integer)parameters[1];
        ForbiddenValue=(Integer)parameters[2];
        if (parameters[0] instanceof StructuringElement) setStructuringElement((StructuringElement) parameters[0]);
        else if (parameters[0] instanceof StructuringElement3D) setStructuringElement3D((StructuringElement3D)parameters[0] );
        else throw new IllegalArgumentException("The fist parameter is not a structuring element.");
        
    }

    public int[] getLut()
    {
        return Lut;
    }

    @Override
    public double[] Features() {
        return histogram;
    }

    @Override
    public double Feature(int x) {
        return histogram[x];
    }


    @Override
    public String[] FeaturesNames() 
    {
        return names;
    }
}
