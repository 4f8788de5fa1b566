/*
 * Applies a rank filter to 2-D images along lines where x and y grow together, one pixel each per
 * step, using a sliding histogram of the pixel values. Rank 0 gives the minimum, 50 the median and
 * 100 the maximum. The outer class stores the structuring element's width and a rank in 0..100,
 * and keeps a pool of worker threads alive between calls. It splits the width+height diagonals
 * into contiguous number ranges, hands one range to each worker through setConditions and a notify
 * on that worker's lock, then blocks until every worker reports back through addFreeThread. Each
 * worker walks every diagonal and filters only those in its range, reading the wanted sorted
 * position from its histogram with FindFlagLevel. Workers wait forever between jobs until Kill
 * stops them; the volume (DV) variants and several queries throw.
 */
package morphology.rank.fastRank;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * A multi-threaded rank filter along 135° diagonal segments.
 */
public class RankSegmentDiagonal135 implements MorphoFilter {
        
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //   RANK FILTER Class Attributes
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Multi-threads
     */
    private RankSegmentDiagonal135Thread[] threads = null;
    
    /**
     * number of free threads
     */
    private int nbFreeThreads = 0;
    
    /**
     * Structuring element's width
     */
    private int sewidth = 0;

    /**
     * Rank in the sorted histogram
     */
    private int rank;
        
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //  Constructor and Kill
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Build an empty rank filter.
     */
    public RankSegmentDiagonal135(){}

    /**
     * Kill this rank filter, then garbage collection may occurs.
     */
    @Override
    public void Kill() {
        // Each worker is woken with its Kill flag set and leaves its run loop. Dropping the array
        // means the next Filter call builds a fresh pool.
        if(threads!=null){
            for(int i=0; i<threads.length; i++) threads[i].Kill();
            Arrays.fill(threads, null);
            threads = null;
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // filters
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Performs a rank filtering along 135° diagonal segments.
     * @param source input image.
     * @param se 1D structuring element.
     * @param nbCPU maximal Number of used CPU to perform the filtering.
     * @return filtered result;
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU){
        // Only the width comes from the element. The rank already stored is kept, and it is zero
        // on a new filter.
        setStructuringElement(se); // set structuring element
        return Filter(source, nbCPU); // launch the filter.
    }
    
    /**
     * Performs a rank filtering along 135° diagonal segments.
     * @param source input image.
     * @param se 1D structuring element.
     * @param result filtered result
     * @param nbCPU maximal Number of used CPU to perform the filtering.
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU){
        // As with the returning variant, the stored rank is reused and only the width changes.
        setStructuringElement(se); // set structuring element
        Filter(source, result,nbCPU);// launch the filter.
    }

    /**
     * Filter this image with the rank parameter along 135° diagonal segments.
     * @param source input image.
     * @param nbCPU Number of CPU
     * @return filtered result
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // The new image goes to the in-place variant, which checks it against the source before
        // any work is done.
        BufferedImage result = ImageNew.Same(source); // alloc result
        Filter(source, result, nbCPU); // launch computation
        return result;
    }

    /**
     * Filter this image with the rank parameter along 135° diagonal segments.
     * @param source input image.
     * @param result filtered result
     * @param nbCPU Number of CPU to use
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        
        // Only a width of exactly zero is rejected here. It stays zero until a structuring element
        // or a Parameters call sets it.
        if(sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");

        Filter(source, sewidth, rank, result, nbCPU); // call more generic method
    
    }
    
    /**
     * Filter this image with the rank parameter along 135° diagonal segments.
     * @param source input image.
     * @param sewidth SE's width
     * @param rank Rank
     * @param result filtered result
     * @param nbCPU Number of CPU to use
     */
    public void Filter(BufferedImage source, int sewidth, int rank, BufferedImage result, int nbCPU){

        // Workers address the source and result with the same offsets and coordinates, so both
        // images must match in size and type.
        if(!ImageTools.areDimensionsAndTypeEqual(source, result))
            throw new IllegalArgumentException("Image source and result have different dimensions.");

        // Storing the values through Parameters keeps Parameters() and getStructuringElement in
        // step with the last run. The ints are boxed to Integer here and unboxed again inside.
        Parameters(sewidth, rank); // set filtering parameters
        
        // Threads stay alive between calls and are only rebuilt when the CPU count changes. The
        // old threads are killed first, so none stays waiting on its lock.
        if(threads==null || threads.length!=nbCPU){ // launch threads and add them in the threads list.
            // Each newly started worker calls addFreeThread once before its first wait. Clearing
            // the counter first lets the wait below count exactly nbCPU such calls.
            nbFreeThreads=0;
            if(threads!=null) for(int i=0; i<threads.length; i++) threads[i].Kill();
            threads=null;
            // The old threads were all told to stop above, so the new array holds only fresh
            // workers.
            threads = new RankSegmentDiagonal135Thread[nbCPU];
            for(int i=0; i<nbCPU; i++){
                threads[i] = new RankSegmentDiagonal135Thread();
                threads[i].start();
            }
        
            // Blocking until every new worker has reported in means each one is inside lock.wait,
            // or still holds its lock on the way there, before any job notification is sent. As a
            // result no notify is lost.
            synchronized(this){
                while(nbFreeThreads!=nbCPU)
                    try{ this.wait(); }catch(InterruptedException e){ e.printStackTrace(); }
            }
        }

        // Cleared before any worker is woken, so the wait at the end counts only completions of
        // this job.
        nbFreeThreads=0;
        // Diagonals are numbered from 0 to width+height-1: the first height of them start on the
        // left column, the rest on the top row. Example: width 100, height 60 and 3 CPUs give step
        // 53 and the ranges [0,53), [53,106) and [106,160). nbCPU must be at least 1, since zero
        // makes this division throw ArithmeticException.
        int step = (source.getWidth()+source.getHeight())/nbCPU;
        int i=0;

        // Every worker except the last gets exactly step diagonals.
        for(; i<nbCPU-1; i++){ // Split the diagonals [0, width+height[ among threads
            threads[i].setConditions(source, result, sewidth, rank, i*step, (i+1)*step);
            // The notify can only run once this thread holds the worker's lock, which the worker
            // gives up inside wait. Taking the lock also makes the fields just written by
            // setConditions visible to the worker thread.
            synchronized(threads[i].lock){ threads[i].lock.notify(); }
        }
        // The last worker takes the remainder up to width+height, so rounding down in step leaves
        // no diagonal out. With 160 diagonals and 3 CPUs it gets 54 of them.
        threads[i].setConditions(source, result,sewidth, rank, i*step, source.getWidth()+source.getHeight());
        synchronized(threads[i].lock){ threads[i].lock.notify(); }

        // Synchronization
        synchronized(this){
            // A worker increments the counter only when it gets back to its wait. Reaching nbCPU
            // therefore means every range has been written into result.
            while(nbFreeThreads!=nbCPU)
                try{ this.wait(); }catch(InterruptedException e){ e.printStackTrace(); }
        }
    }

    /**
     * Not implemented.
     * @param source input volume
     * @param nbCPU Number of CPU
     * @return never returns
     * @throws Error("Empty method, not implemented (yet)")
     */
    public DV Filter(DV source, int nbCPU) {
        // Volume inputs are not handled by this filter; this and the other DV variants always
        // throw.
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented.
     * @param source input volume
     * @param result filtered result
     * @param nbCPU Number of CPU to use
     * @throws Error("Empty method, not implemented (yet)")
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
                throw new Error("Empty method, not implemented (yet)"); 
    }

    /**
     * Not implemented.
     * @param source input volume
     * @param se 3D structuring element
     * @param nbCPU Number of CPU
     * @return never returns
     * @throws Error("Empty method, not implemented (yet)")
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU){
        throw new Error("Empty method, not implemented (yet)");
    }
    
    /**
     * Not implemented.
     * @param source input volume
     * @param se 3D structuring element
     * @param result filtered result
     * @param nbCPU maximal Number of used CPU to perform the filtering.
     * @throws Error("Empty method, not implemented (yet)")
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU){
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Get the structuring element, that is null
     * @return null
     */
    public StructuringElement3D getStructuringElement3D(){ return null; }
    
    /**
     * Ignored: no 3D structuring element is used.
     * @param se 3D structuring element
     */    
    public void setStructuringElement3D(StructuringElement3D se){
        // The call has no effect, so getStructuringElement3D keeps returning null.
        return;
    }
    
    /**
     * Add a new thread into the free list.
     */
    protected synchronized void addFreeThread(){
        // Each worker calls this while holding its own lock, just before it waits. The notify
        // wakes the Filter call blocked on this object, which then re-checks the count.
        nbFreeThreads++;
        this.notify();
    }
    
    /**
    * Return the current StructuringElement;
    */ 
    @Override
    public StructuringElement getStructuringElement(){
        // Builds a new element from half the stored width. The rank is not part of it.
        return new StructuringElement( new Object[]{ sewidth/2, StructuringElement.VERTICAL });
    }
    
    /**
    * Set a new StructuringElement;
    * @param ES A 1D structuringElement 
    */
    @Override
    public void setStructuringElement(StructuringElement ES){
       // Only the element's size is taken; the rank is left as it is.
       sewidth=ES.getSize(); 
    }    

    /**
     * Set parameters of this filter.
     * @param parameters two parameters, the first one is the SE's width and the second 
     * one is the rank's value [0, 100].
     */
    @Override
    public void Parameters(Object... parameters) {

        // Order matters: the width comes first, the rank second.
        if(parameters.length!=2) throw new IllegalArgumentException("Exactly 2 parameter required.");

        // Both values are cast to int, so they must be Integer objects; any other type makes the
        // cast throw ClassCastException.
        sewidth= (int) parameters[0];
        rank= (int) parameters[1];

    }

    /**
     * Get parameters of this filter.
     * @return a list containing :<br>
     *  (index: parameter) 0: SE's width<br>
     *  (index: parameter) 1: rank<br>
     */
    @Override
    public List<Object> Parameters() {

        // Returns the values as Integer objects, in the same order that Parameters(Object...)
        // accepts them.
        List<Object> params = new ArrayList<Object>(2);

        params.add(sewidth);
        params.add(rank);

        return params;

    }
    
    /**
     * Get the size of x-axis's border effect in pixel for the input image. 
     * @throws IllegalStateException, Method not implemented (yet)
     */
       @Override
       public int BorderEffectSizeX(){
            // The border size is not computed; the X, Y and Z queries all throw
            // IllegalStateException.
            throw new IllegalStateException("Method not implemented (yet).");
       }

    /**
     * Get the size of y-axis's border effect in pixel for the input image. 
     * @throws IllegalStateException, Method not implemented (yet)
     */
       @Override
       public int BorderEffectSizeY(){
            throw new IllegalStateException("Method not implemented (yet).");
       }
    
       /**
     * Get the size of z-axis's border effect in pixel for the input image. 
     * @throws IllegalStateException, Method not implemented (yet)
     */
       @Override
       public int BorderEffectSizeZ(){
            throw new IllegalStateException("Method not implemented (yet).");
       }

    /**
     * Get a new instance of this filter. 
     * @throws UnsupportedOperationException, Not supported (yet).
     */
    @Override
    public MorphoFilter Clone(){
        // Clone always throws, so a second filter with its own pool must be built with the
        // constructor.
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //  THREAD CLASS : Filtering threads that allow multi-CPU processing
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    private class RankSegmentDiagonal135Thread extends Thread{

        // Input parameters (SE's semi-width, Rank alpha[0, 1])
        private WritableRaster wr = null;
        /**
         * Source and result rasters, set only for packed binary images. There, samples are read
         * and written by coordinate instead of through a backing array.
         */
        private WritableRaster wrres = null;
        /**
         * Number of interleaved bands in the source. The byte path filters each band separately
         * and uses this count as the pixel stride.
         */
        private int channel = 0;
        /**
         * sewidth is the window's half-width and sewidth2 is twice that, so a full window holds
         * sewidth2+1 pixels. An outer width of 7 gives 3 and 6 here, a 7-pixel window; an even
         * width 6 also gives 3.
         */
        private int sewidth = 0, sewidth2 = 0;
        /**
         * Fraction in [0, 1] derived from the 0..100 rank. It scales window counts into a sorted
         * position and also picks the scan direction in FindFlagLevel.
         */
        private double rank = 0;

        /**
         * Half-open range [min, max) of diagonal numbers this worker filters. Every other diagonal
         * is walked past without reading any pixel.
         */
        private int min, max;

        /**
         * Cached from the source by setConditions; type selects the processing path in run.
         */
        private int type, width, height;

        // Greyscale and binary image parameters ...
        private int Size = 0;
        /**
         * Only the buffers matching the image type are non-null; setConditions clears the others
         * on every job.
         */
        private short[] shortbufferin = null;
        private short[] shortbufferout = null;
        private byte[] bytebufferin = null;
        private byte[] bytebufferout = null;
        /**
         * Count of each sample value inside the current window, sized to the value range: 256,
         * 65536 or 2 bins. It must be all zeros whenever a diagonal starts, and the clean-up loops
         * at the end of each diagonal restore that.
         */
        private int[] Hist = null;

        // Thread Objects
        public Object lock = new Object();
        /**
         * Output of FindFlagLevel: the sample value found at the requested sorted position.
         */
        private int flag = -1;
        /**
         * Counts the copies already passed inside one histogram bin during FindFlagLevel's scan.
         */
        private int level;
        /**
         * Lowest and highest occupied bins of the current window; FindFlagLevel starts its scan
         * from one of them. Each insertion widens them, and after a removal they step inward past
         * bins that became empty.
         */
        private int mini, maxi;
        /**
         * Set by Kill. It is checked before waiting and again after waking.
         */
        private boolean Kill = false;
        /**
         * Constructor.
         */
        public RankSegmentDiagonal135Thread(){ }
    
        /**
         * Kill this thread.
         */
        public synchronized void Kill(){
            // The flag is set before the notify, so the worker sees it once it wakes. This method
            // locks the thread object itself, not lock, so it never blocks on a worker's job
            // hand-off.
            Kill=true;
            synchronized(lock){ this.lock.notify(); }
        }
        
        //////////////////////////////////////////////////////////////////////////////////////////////////
        // Threads conditions
        //////////////////////////////////////////////////////////////////////////////////////////////////
        
        /**
         * Set all initial and essential conditions and parameters for the filtering :
         * @param Original input filtered image.
         * @param Result output filtered image.
         * @param sewidth SE's size.
         * @param rank Rank method parameter.
         * @param min sets the lower stripe processed. 
         * @param max sets the upper stripe processed. 
         */
        public void setConditions(BufferedImage Original, BufferedImage Result, int sewidth, int rank, int min, int max){
            
            // Structuring element's parameters
            this.sewidth = sewidth >> 1;
            this.sewidth2 = this.sewidth << 1;
            // Example: rank 30 becomes 0.3, so a full 7-pixel window reads sorted position
            // (int)(0.3*6+0.5) = 2, the third smallest value.
            this.rank = rank/100.0;
            // The diagonal range this worker will filter, as split by Filter.
            this.min=min;
            this.max=max;

            // Get original image's parameters
            width = Original.getWidth();

            height = Original.getHeight();

            type = Original.getType();
                    
            // Length of the longest diagonal: no diagonal can be longer than the shorter side of
            // the image.
            Size = Math.min(width, height);

            channel = Original.getRaster().getNumBands();

            // Init buffers
            bytebufferout = null;
            bytebufferin = null;
            shortbufferout = null;
            shortbufferin = null;
            wrres = null;
            wr = null;

            // Chooses buffer access by image type. Any other type throws here, in the calling
            // thread, before the worker is notified.
            switch(Original.getType()){

                // Interleaved byte layouts: samples are read straight from the backing byte arrays
                // of both images, with one histogram bin per 8-bit value.
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_BYTE_GRAY:

                // Get buffer and type the data
                bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
                bytebufferout = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();

                channel = Original.getRaster().getNumBands();

                // The histogram is kept across jobs and reallocated only when the value range
                // changes.
                if(Hist==null || Hist.length!=256) Hist = new int[256];

                break;

                case BufferedImage.TYPE_USHORT_GRAY:
                
                // Get buffer and type the data
                shortbufferin = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
                shortbufferout = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();

                // 16-bit greyscale has a single band and 65536 possible values.
                if(Hist==null || Hist.length!=65536) Hist = new int[65536];

                break;

                case BufferedImage.TYPE_BYTE_BINARY:
                
                // Get buffer and type the data
                wr = Original.getRaster();
                wrres = Result.getRaster();

                // Binary rasters hold 0 or 1 per sample, so two bins suffice.
                if(Hist==null || Hist.length!=2) Hist = new int[2];

                break;

                default:
                throw new IllegalArgumentException("Unsupported image type.");            
            }

            // Reset histogram
            Arrays.fill(Hist, 0);
        }    

        /**
         * Standard call of threaded class. 
         */
        @Override
        public void run() {
            
            // i is the current diagonal's start row or column, n its global number and size its
            // length, all carried across the two passes.
            int i, j, posrank;

            int size =0, n=0;
            int c=0;
            int auxnext;

            // Wait for notification
            while(true){

                // The worker holds its lock from the moment it reports itself free until wait
                // releases it. Filter's notify for the next job therefore cannot slip in between
                // and be lost.
                synchronized(lock){
                    try{
                        // Reporting before waiting is what lets Filter count both startup and job
                        // completion with one counter.
                        addFreeThread();
                        // If Kill ran while the worker was busy, its notify found nobody waiting.
                        // Skipping the wait in that case keeps the worker from blocking for good.
                        if(!Kill) lock.wait();
                    }catch(InterruptedException e){ e.printStackTrace(); } 
                }

                // Kill this object when flag is true, nulling its buffers only once no job can
                // still use them.
                if(Kill){
                    // The references are dropped only here, after the loop, when no job of this
                    // worker can still be running.
                    wrres=null;
                    wr=null;
                    shortbufferin=null;
                    shortbufferout=null;
                    bytebufferin=null;
                    bytebufferout=null;
                    Hist=null;
                    return;
                }

                // Each type runs the same two passes; only sample access and histogram size
                // differ.
                switch(this.type){

                    // Byte images
                    case BufferedImage.TYPE_3BYTE_BGR:
                    case BufferedImage.TYPE_4BYTE_ABGR:
                    case BufferedImage.TYPE_BYTE_GRAY:

                        // Each band is filtered on its own. The numbering restarts for every band,
                        // so a worker handles the same diagonals in each band.
                        for(c=0; c<this.channel; c++){

                            // Vertical Upperstripe
                            i=this.height-1;
                            // Vertical pass: diagonal n starts at (0, i), with i running from the
                            // bottom row upward, and covers the pixels (j, i+j). Its length grows
                            // by one per row, starting at 1 on the bottom row.
                            size=1;
                            n=0;
                            // One iteration per start row; all height rows are visited whatever
                            // the worker's range.
                            while(i>=0){

                                // Diagonals outside this worker's range still advance i, n and
                                // size below, so the numbering agrees across workers.
                                if(this.min <= n && n < this.max){
                                    // Example: an image 3 wide and 5 high gives lengths 1, 2, 3,
                                    // 3, 3 for rows 4 down to 0; the last two are capped by Size
                                    // 3.
                                    if(size>this.Size)
                                        size = this.Size;

                                    // mini starts at the top of the value range and maxi at zero,
                                    // so the samples added next set both to the window's real
                                    // extremes.
                                    maxi=0;
                                    mini=255;
                                    // Short diagonal: no pixel has sewidth neighbours on either
                                    // side inside it, so every window is the whole diagonal. One
                                    // rank value is therefore computed and written to all of its
                                    // pixels.
                                    if(size<=this.sewidth){

                                        for(j=0; j<size; j++){
                                            // Offset of pixel (x=j, y=i+j) in the interleaved
                                            // array: row times width plus column, times the band
                                            // count, plus the band.
                                            auxnext = bytebufferin[((i+j)*this.width+j)*this.channel+c]&0xff;
                                            this.Hist[auxnext]++;
                                            if(maxi < auxnext) maxi = auxnext;
                                            if(auxnext < mini) mini = auxnext;
                                        }

                                        int si = size;
                                        // posrank is the 0-based position in ascending order. With
                                        // 3 pixels and rank 0.5 it is (int)1.5 = 1, the middle
                                        // value.
                                        posrank = (int)(rank*si);
                                        // find the level
                                        FindFlagLevel(posrank, si);

                                        // All pixels get the same value because their windows
                                        // coincide; the next loop empties the histogram again.
                                        for(j=0; j<size; j++) bytebufferout[((i+j)*this.width+j)*this.channel+c]=(byte)flag;
                                        
                                        // Clean histogram buffers
                                        for(j=0; j<size; j++) Hist[bytebufferin[((i+j)*this.width+j)*this.channel+c]&0xff]--;

                                    }else if(size<=this.sewidth2){

                                    // Medium diagonal, longer than sewidth but at most 2*sewidth:
                                    // pixels 0..sewidth-1 are preloaded, so adding pixel j+sewidth
                                    // below completes the window [0, j+sewidth] of output j.
                                    for(j=0; j<this.sewidth; j++){
                                        auxnext = bytebufferin[((i+j)*this.width+j)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;
                                    }

                                    int si = this.sewidth;

                                    // The loop stops when the entering pixel would fall past the
                                    // end. Example: size 5 and sewidth 3 add pixels 3 and 4 and
                                    // write outputs 0 and 1, from counts 4 and 5.
                                    for(j=0; j<this.sewidth && j+this.sewidth<size; j++){

                                        auxnext = bytebufferin[((i+j+this.sewidth)*this.width+j+this.sewidth)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        // Find Flag level
                                        posrank = (int)(rank*(++si));

                                        // si is incremented before scaling, so it matches the
                                        // count just inserted.
                                        FindFlagLevel(posrank, si);
                                        bytebufferout[((i+j)*this.width+j)*this.channel+c] = (byte)flag;
                                    }

                                    // These pixels' windows already span the whole diagonal, so
                                    // they reuse the last flag. With size 5 and sewidth 3 only
                                    // pixel 2 is written here; j then continues from where this
                                    // loop ends.
                                    for(j=size-this.sewidth; j<this.sewidth && j<size; j++)
                                        bytebufferout[((i+j)*this.width+j)*this.channel+c] = (byte)flag;

                                    // The window now holds the whole diagonal, so its count equals
                                    // the length.
                                    si = size;

                                    // Shrinking phase: each output is read with the current count,
                                    // then the pixel sewidth places to its left leaves. Continuing
                                    // the example, pixel 3 sees all 5 values and pixel 4 sees
                                    // pixels 1..4.
                                    for(; j<size; j++){
                                        // Find Flag level
                                        posrank = (int)(rank*si);
                                        // si-- passes the count in use now and leaves one fewer
                                        // for the next pixel.
                                        FindFlagLevel(posrank, si--);
                                        bytebufferout[((i+j)*this.width+j)*this.channel+c] = (byte)flag;

                                        // After the removal, the bounds move inward past bins that
                                        // became empty.
                                        this.Hist[bytebufferin[((i+j-this.sewidth)*this.width+j-this.sewidth)*this.channel+c]&0xff]--;
                                        while(this.Hist[maxi]==0) maxi--;
                                        while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[bytebufferin[((i+j)*this.width+j)*this.channel+c]&0xff]--;
                                }else{

                                    // Long diagonal, longer than 2*sewidth: full windows of
                                    // 2*sewidth+1 pixels exist in the middle, with partial windows
                                    // at both ends. The first sewidth pixels are preloaded as in
                                    // the medium case.
                                    for(j=0; j<this.sewidth; j++){
                                        auxnext = bytebufferin[((i+j)*this.width+j)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;
                                    }

                                    // First we increase the length in this for loop
                                    int si = this.sewidth;

                                    // Growing phase: output j sees [0, j+sewidth], which is
                                    // sewidth+j+1 values. The count is scaled by rank and
                                    // truncated.
                                    for(j=0; j<this.sewidth; j++){

                                        auxnext = bytebufferin[((i+j+this.sewidth)*this.width+j+this.sewidth)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        // Find Flag level
                                        posrank = (int)(rank*(++si));

                                        FindFlagLevel(posrank, si);
                                        bytebufferout[((i+j)*this.width+j)*this.channel+c] = (byte)flag;
                                    }

                                    // The middle phase uses one fixed, rounded position. For
                                    // sewidth 3 and rank 0.5 it is (int)(3+0.5) = 3, the median of
                                    // 7 values; rank 1.0 gives 6, the maximum.
                                    posrank = (int)(rank*2*this.sewidth+0.5);
                                    // Count of a full window, constant for the whole middle phase.
                                    si=2*this.sewidth+1;
                                    // Window for output j is [j-sewidth, j+sewidth]. The right end
                                    // enters before the rank is read and the left end leaves
                                    // after, so FindFlagLevel always sees 2*sewidth+1 values.
                                    for(j=this.sewidth; j<size-this.sewidth; j++){

                                        auxnext = bytebufferin[((i+j+this.sewidth)*this.width+j+this.sewidth)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        // Find Flag level
                                        FindFlagLevel(posrank, si);
                                        bytebufferout[((i+j)*this.width+j)*this.channel+c] = (byte)flag;

                                        // The bound loops here stop at the histogram ends; between
                                        // them, maxi and mini stay on occupied bins for the next
                                        // lookup.
                                        this.Hist[bytebufferin[((i+j-this.sewidth)*this.width+j-this.sewidth)*this.channel+c]&0xff]--;
                                        while(maxi>0 && this.Hist[maxi]==0) maxi--;
                                        while(mini<this.Hist.length-1 && this.Hist[mini]==0) mini++;
                                    }

                                    // Now we decrease the size in this for loop
                                    si=2*this.sewidth;
                                    // Shrinking phase: no pixel enters. Output j sees [j-sewidth,
                                    // size-1], so the count starts at 2*sewidth, the size left
                                    // after the last middle-phase removal, and drops by one per
                                    // step.
                                    for(j=size-this.sewidth; j<size; j++){

                                    // Find Flag level
                                        posrank = (int)(rank*si);
                                        FindFlagLevel(posrank, si--);
                                        bytebufferout[((i+j)*this.width+j)*this.channel+c] = (byte)flag;

                                        // These removals, together with the last loop removing the
                                        // final sewidth pixels, take back every sample that was
                                        // added. The histogram is zero again for the next
                                        // diagonal.
                                        this.Hist[bytebufferin[((i+j-this.sewidth)*this.width+j-this.sewidth)*this.channel+c]&0xff]--;
                                        while(this.Hist[maxi]==0) maxi--;
                                        while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[bytebufferin[((i+j)*this.width+j)*this.channel+c]&0xff]--;
                                }
                            }
                            
                            // Even skipped diagonals move the start one row up and grow by one;
                            // the cap at the top of the loop keeps size at most Size.
                            i--; n++; size++;
                        }

                        // Horizontal Upperstripe
                        i=0;
                        // Horizontal pass: diagonal n, numbered on from the height vertical ones,
                        // starts at (i, 0) and covers (i+j, j). The diagonal starting at (0,0) is
                        // walked in both passes, under two different numbers.
                        while(i<this.width){

                            // Same range test, with n continuing from the vertical pass so the
                            // last width numbers belong to this pass.
                            if(this.min <= n && n < this.max){
                                // Length is the pixels left before the right edge, capped by the
                                // shorter side. Width 5 and height 3 give 3, 3, 3, 2, 1 for i =
                                // 0..4.
                                size = (this.width-i < this.Size) ? (this.width-i) : this.Size;
                                maxi=0;
                                mini=255;
                                // Same three cases as in the vertical pass, chosen by comparing
                                // the length with the half-width and its double.
                                if(size<=this.sewidth){

                                    for(j=0; j<size; j++){
                                        // Pixel (x=i+j, y=j) in the interleaved byte array.
                                        auxnext = bytebufferin[(j*this.width+i+j)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;
                                    }

                                    // Example: size 2 and rank 0.75 give (int)1.5 = 1, the larger
                                    // of the two values.
                                    int si = size;
                                    posrank = (int)(rank*si);
                                    FindFlagLevel(posrank, si);

                                    for(j=0; j<size; j++) bytebufferout[(j*this.width+i+j)*this.channel+c]=(byte)flag;

                                     for(j=0; j<size; j++) this.Hist[bytebufferin[(j*this.width+i+j)*this.channel+c]&0xff]--;

                                }else if(size<=this.sewidth2){

                                       // Medium case: preload pixels 0..sewidth-1 of this
                                       // diagonal.
                                       for(j=0; j<this.sewidth; j++){
                                           auxnext = bytebufferin[(j*this.width+i+j)*this.channel+c]&0xff;
                                           this.Hist[auxnext]++;
                                           if(maxi < auxnext) maxi = auxnext;
                                           if(auxnext < mini) mini = auxnext;
                                    }

                                    int si = this.sewidth;
                                    // Each step brings pixel j+sewidth into output j's window,
                                    // until the diagonal's end is reached.
                                    for(j=0; j<this.sewidth && j+this.sewidth<size; j++){

                                        auxnext = bytebufferin[((j+this.sewidth)*this.width+i+j+this.sewidth)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        // Find Flag level
                                        posrank = (int)(rank*(++si));
                                        FindFlagLevel(posrank, si);
                                        bytebufferout[(j*this.width+i+j)*this.channel+c] = (byte)flag;
                                    }

                                    // Outputs whose window already covers the whole diagonal copy
                                    // the last flag.
                                    for(j=size-this.sewidth; j<this.sewidth && j<size; j++)
                                        bytebufferout[(j*this.width+i+j)*this.channel+c] = (byte)flag;

                                    si = size;
                                    // Shrinking tail: the count falls by one as each pixel sewidth
                                    // places behind leaves.
                                    for(; j < size; j++){

                                            // Find Flag level
                                            posrank = (int)(rank*si);
                                            FindFlagLevel(posrank, si--);
                                            bytebufferout[(j*this.width+i+j)*this.channel+c] = (byte)flag;

                                            this.Hist[bytebufferin[((j-this.sewidth)*this.width+i+j-this.sewidth)*this.channel+c]&0xff]--;
                                            while(this.Hist[maxi]==0) maxi--;
                                            while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[bytebufferin[(j*this.width+i+j)*this.channel+c]&0xff]--;

                                }else{

                                    // Long case: the first sewidth pixels form the left part of
                                    // the early windows.
                                    for(j=0; j<this.sewidth; j++){
                                            auxnext = bytebufferin[(j*this.width+i+j)*this.channel+c]&0xff;
                                            this.Hist[auxnext]++;
                                            if(maxi < auxnext) maxi = auxnext;
                                            if(auxnext < mini) mini = auxnext;
                                    }

                                    // First we increase the length in this for loop
                                    int si = this.sewidth;
                                    // Growing phase with counts sewidth+1 up to 2*sewidth.
                                    for(j=0; j<this.sewidth; j++){

                                            auxnext = bytebufferin[((j+this.sewidth)*this.width+i+j+this.sewidth)*this.channel+c]&0xff;
                                            this.Hist[auxnext]++;
                                            if(maxi < auxnext) maxi = auxnext;
                                            if(auxnext < mini) mini = auxnext;

                                            posrank = (int)(rank*(++si));
                                            FindFlagLevel(posrank, si);
                                            bytebufferout[(j*this.width+i+j)*this.channel+c] = (byte)flag;
                                    }

                                    // With sewidth 2 and rank 0.25 this is (int)(1+0.5) = 1, the
                                    // second smallest of 5 values.
                                    posrank = (int)(rank*2*this.sewidth+0.5);
                                    si=2*this.sewidth+1;
                                    // The middle phase runs size-2*sewidth times; for size 10 and
                                    // sewidth 2 that is outputs 2..7.
                                    for(j=this.sewidth; j<size-this.sewidth; j++){
                                        auxnext = bytebufferin[((j+this.sewidth)*this.width+i+j+this.sewidth)*this.channel+c]&0xff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        FindFlagLevel(posrank, si);
                                        bytebufferout[(j*this.width+i+j)*this.channel+c] = (byte)flag;

                                        // The left end leaves after the output is written, so the
                                        // next step's insertion restores the full count.
                                        this.Hist[bytebufferin[((j-this.sewidth)*this.width+i+j-this.sewidth)*this.channel+c]&0xff]--;
                                        while(maxi>0 && this.Hist[maxi]==0) maxi--;
                                        while(mini<this.Hist.length-1 && this.Hist[mini]==0) mini++;
                                    }

                                    // Now we decrease the size in this for loop
                                    si = 2*this.sewidth;
                                    // Tail outputs size-sewidth..size-1 see one value fewer each
                                    // step.
                                    for(j=size-this.sewidth; j<size; j++){

                                        // Find Flag level
                                        posrank = (int)(rank*si);
                                        FindFlagLevel(posrank, si--);
                                        bytebufferout[(j*this.width+i+j)*this.channel+c] = (byte)flag;

                                        this.Hist[bytebufferin[((j-this.sewidth)*this.width+i+j-this.sewidth)*this.channel+c]&0xff]--;

                                        while(this.Hist[maxi]==0) maxi--;
                                        while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[bytebufferin[(j*this.width+i+j)*this.channel+c]&0xff]--;
                                }
                            }

                            // Skipped diagonals still advance the start column and the global
                            // number.
                            i++; n++;
                        }
                    }
                // This break ends the byte case only after both passes have run for every band.
                break;


                    // 16-bit greyscale: the same two passes on a single band. Values are masked to
                    // 0..65535 so each maps to its unsigned bin.
                    case BufferedImage.TYPE_USHORT_GRAY:
                        // Vertical Upperstripe
                        i=this.height-1;
                        // Vertical pass again starts with a one-pixel diagonal at the bottom-left
                        // corner.
                        size=1;
                        n=0;
                        while(i>=0){

                            // Only diagonals inside [min, max) read or write pixels.
                            if(this.min <= n && n < this.max){

                                if(size>this.Size)
                                    size = this.Size;
                                maxi=0;
                                mini=655355;
                                if(size<=this.sewidth){

                                    for(j=0; j<size; j++){
                                        // One short per pixel, so the offset is row times width
                                        // plus column, with no band factor.
                                        auxnext = shortbufferin[((i+j)*this.width+j)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;
                                    }

                                    // Example: 4 pixels and rank 0.5 give (int)2.0 = 2, the upper
                                    // of the two middle values.
                                    int si = size;
                                    posrank = (int)(rank*si);
                                    FindFlagLevel(posrank, si);

                                    for(j=0; j<size; j++)
                                        shortbufferout[((i+j)*this.width+j)]=(short)flag;

                                    for(j=0; j<size; j++) this.Hist[shortbufferin[((i+j)*this.width+j)]&0xffff]--;

                                }else if(size<=this.sewidth2){

                                    // Medium case: preload the first sewidth samples.
                                    for(j=0; j<this.sewidth; j++){
                                        auxnext = shortbufferin[((i+j)*this.width+j)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;
                                    }

                                    // First we increase the length in this for loop
                                    int si = this.sewidth;

                                    // Growing outputs until pixel j+sewidth would pass the
                                    // diagonal's end.
                                    for(j=0; j<this.sewidth && j+this.sewidth<size; j++){

                                        auxnext = shortbufferin[((i+j+this.sewidth)*this.width+j+this.sewidth)]&0xffff;
                                        this.Hist[auxnext]++;

                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        posrank = (int)(rank*(++si));
                                        FindFlagLevel(posrank, si);
                                        shortbufferout[((i+j)*this.width+j)] = (short)flag;
                                    }

                                    // Pixels whose window spans the whole diagonal copy the last
                                    // flag.
                                    for(j=size-this.sewidth; j<this.sewidth && j<size; j++)
                                        shortbufferout[((i+j)*this.width+j)] = (short)flag;

                                    si = size;

                                    // The count starts at the full length and drops as left-hand
                                    // pixels leave.
                                    for(; j<size; j++){
                                        posrank = (int)(rank*si);
                                        FindFlagLevel(posrank, si--);
                                        shortbufferout[((i+j)*this.width+j)] = (short)flag;

                                        // Removal of the pixel sewidth places behind output j.
                                        this.Hist[shortbufferin[((i+j-this.sewidth)*this.width+j-this.sewidth)]&0xffff]--;

                                        while(this.Hist[maxi]==0) maxi--;
                                        while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[shortbufferin[((i+j)*this.width+j)]&0xffff]--;

                                }else{

                                    // Long case: first sewidth samples preloaded.
                                    for(j=0; j<this.sewidth; j++){

                                        auxnext = shortbufferin[((i+j)*this.width+j)]&0xffff;
                                        this.Hist[auxnext]++;

                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;
                                    }

                                    // First we increase the length in this for loop
                                    int si = this.sewidth;
                                    // Counts grow from sewidth+1 to 2*sewidth over these outputs.
                                    for(j=0; j<this.sewidth; j++){

                                        auxnext = shortbufferin[((i+j+this.sewidth)*this.width+j+this.sewidth)]&0xffff;
                                        this.Hist[auxnext]++;

                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        posrank = (int)(rank*(++si));
                                        FindFlagLevel(posrank, si);
                                        shortbufferout[((i+j)*this.width+j)] = (short)flag;
                                    }

                                    // Example: rank 0.9 with sewidth 4 gives (int)(0.9*8+0.5) = 7,
                                    // the eighth smallest of 9 values.
                                    posrank = (int)(rank*2*this.sewidth+0.5);
                                    si=2*this.sewidth+1;
                                    // Full-window outputs: insert on the right, read the rank,
                                    // then remove on the left.
                                    for(j=this.sewidth; j<size-this.sewidth; j++){

                                        auxnext = shortbufferin[((i+j+this.sewidth)*this.width+j+this.sewidth)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        FindFlagLevel(posrank, si);
                                        shortbufferout[((i+j)*this.width+j)] = (short)flag;

                                        // Keeps the count at 2*sewidth between steps, so the next
                                        // insertion restores 2*sewidth+1.
                                        this.Hist[shortbufferin[((i+j-this.sewidth)*this.width+j-this.sewidth)]&0xffff]--;

                                        while(maxi>0 && this.Hist[maxi]==0) maxi--;
                                        while(mini<this.Hist.length-1 && this.Hist[mini]==0) mini++;
                                    }

                                    // Now we decrease the size in this for loop
                                    si=2*this.sewidth;
                                    // Tail: the count starts at 2*sewidth and loses one value per
                                    // output.
                                    for(j=size-this.sewidth; j<size; j++){

                                        // Find Flag level
                                        posrank = (int)(rank*si);
                                        FindFlagLevel(posrank, si--);
                                        shortbufferout[((i+j)*this.width+j)] = (short)flag;

                                        this.Hist[shortbufferin[((i+j-this.sewidth)*this.width+j-this.sewidth)]&0xffff]--;

                                        while(this.Hist[maxi]==0) maxi--;
                                        while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[shortbufferin[((i+j)*this.width+j)]&0xffff]--;

                                }

                            }

                            // Advance to the next start row; the length cap above limits size.
                            i--; n++; size++;
                        }

                        // Horizontal Upperstripe
                        i=0;
                        // Horizontal pass over start columns 0..width-1, with n continuing from
                        // the vertical pass.
                        while(i<this.width){

                            if(this.min <= n && n < this.max){

                                // Pixels left to the right edge, capped by the shorter image side.
                                size = (this.width-i < this.Size) ? (this.width-i) : this.Size;
                                maxi=0;
                                // mini starts at the largest 16-bit value and maxi at zero.
                                mini=65535;
                                if(size<=this.sewidth){

                                     // Short case: the whole diagonal is one window.
                                     for(j=0; j<size; j++){
                                         auxnext = shortbufferin[(j*this.width+i+j)]&0xffff;
                                         this.Hist[auxnext]++;
                                         if(maxi < auxnext) maxi = auxnext;
                                         if(auxnext < mini) mini = auxnext;
                                     }

                                     int si = size;
                                     posrank = (int)(rank*si);
                                     FindFlagLevel(posrank, si);

                                     for(j=0; j<size; j++)
                                         shortbufferout[(j*this.width+i+j)]=(short)flag;

                                     for(j=0; j<size; j++) this.Hist[shortbufferin[(j*this.width+i+j)]&0xffff]--;

                                }else if(size<=this.sewidth2){

                                    // Medium case preload along (i+j, j).
                                    for(j=0; j<this.sewidth; j++){
                                        auxnext = shortbufferin[(j*this.width+i+j)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;
                                    }

                                    int si = this.sewidth;

                                    // First we increase the length in this for loop
                                    for(j=0; j<this.sewidth && j+this.sewidth<size; j++){

                                        // The entering pixel sits sewidth steps further along the
                                        // diagonal.
                                        auxnext = shortbufferin[((j+this.sewidth)*this.width+i+j+this.sewidth)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        posrank = (int)(rank*(++si));
                                        FindFlagLevel(posrank, si);
                                        shortbufferout[(j*this.width+i+j)] = (short)flag;

                                    }

                                    // Copies the flag to pixels whose window is the whole
                                    // diagonal.
                                    for(j=size-this.sewidth; j<this.sewidth && j<size; j++)
                                        shortbufferout[(j*this.width+i+j)] = (short)flag;

                                    si = size;
                                    // Shrinking tail of the medium case.
                                    for(; j < size; j++){

                                        posrank = (int)(rank*si);
                                        FindFlagLevel(posrank, si--);
                                        shortbufferout[(j*this.width+i+j)] = (short)flag;

                                        this.Hist[shortbufferin[((j-this.sewidth)*this.width+i+j-this.sewidth)]&0xffff]--;

                                        while(this.Hist[maxi]==0) maxi--;
                                        while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[shortbufferin[(j*this.width+i+j)]&0xffff]--;

                                }else{

                                    // Long case preload.
                                    for(j=0; j<this.sewidth; j++) {

                                        auxnext = shortbufferin[(j*this.width+i+j)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                    }

                                    // First we increase the length in this for loop
                                    int si = this.sewidth;
                                    // Growing phase of the long case.
                                    for(j=0; j<this.sewidth; j++){

                                        auxnext = shortbufferin[((j+this.sewidth)*this.width+i+j+this.sewidth)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        posrank = (int)(rank*(++si));
                                        FindFlagLevel(posrank, si);
                                        shortbufferout[(j*this.width+i+j)] = (short)flag;

                                    }

                                    // Rounded fixed position for full windows of 2*sewidth+1
                                    // values.
                                    posrank = (int)(rank*2*this.sewidth+0.5);
                                    si=2*this.sewidth+1;
                                    // Middle phase with a constant window count.
                                    for(j=this.sewidth; j<size-this.sewidth; j++){

                                        auxnext = shortbufferin[((j+this.sewidth)*this.width+i+j+this.sewidth)]&0xffff;
                                        this.Hist[auxnext]++;
                                        if(maxi < auxnext) maxi = auxnext;
                                        if(auxnext < mini) mini = auxnext;

                                        FindFlagLevel(posrank, si);
                                        shortbufferout[(j*this.width+i+j)] = (short) flag;

                                        this.Hist[shortbufferin[((j-this.sewidth)*this.width+i+j-this.sewidth)]&0xffff]--;

                                        while(maxi>0 && this.Hist[maxi]==0) maxi--;
                                        while(mini<this.Hist.length-1 && this.Hist[mini]==0) mini++;
                                    }

                                    // Now we decrease the size in this for loop
                                    si = 2*this.sewidth;
                                    // Tail with counts from 2*sewidth downward.
                                    for(j=size-this.sewidth; j<size; j++){

                                        // Find Flag level
                                        posrank = (int)(rank*si);
                                        FindFlagLevel(posrank, si--);
                                        shortbufferout[(j*this.width+i+j)] = (short)flag;

                                        this.Hist[shortbufferin[((j-this.sewidth)*this.width+i+j-this.sewidth)]&0xffff]--;

                                        while(this.Hist[maxi]==0) maxi--;
                                        while(this.Hist[mini]==0) mini++;
                                    }

                                    // Clean buffers
                                    for(j=size-this.sewidth; j<size; j++) this.Hist[shortbufferin[(j*this.width+i+j)]&0xffff]--;
                                }
                            }

                            // Next start column, even when this diagonal was outside the range.
                            i++; n++;

                        }

                    break;

                // Packed binary images are read and written pixel by pixel through band 0 of the
                // rasters, with the values 0 and 1 as histogram bins.
                case BufferedImage.TYPE_BYTE_BINARY:
                    // Neighbouring diagonals share packed bytes, so one worker at a time writes them.
                    synchronized(wrres){

                    // Vertical Upperstripe
                    i=this.height-1;
                    // Vertical pass as for the other types, addressing pixels by coordinates
                    // instead of offsets.
                    size=1;
                    n=0;
                    // Walks every start row from the bottom up, as in the byte and 16-bit passes.
                    while(i>=0){

                        if(this.min <= n && n < this.max){
                            if(size>this.Size)
                                size = this.Size;
                            maxi=0;
                            // mini starts at 1, the top binary value, so a 0 sample lowers it.
                            mini=1;
                            // Short case: one value for the whole diagonal.
                            if(size<=this.sewidth){

                                for(j=0; j<size; j++){
                                    // getSample takes x then y, so (j, i+j) is the same pixel the
                                    // byte path addresses by offset.
                                    auxnext = wr.getSample(j, i+j, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;
                                }

                                int si = size;
                                posrank = (int)(rank*si);
                                FindFlagLevel(posrank, si);

                                // The computed 0 or 1 is written to every pixel of the short
                                // diagonal.
                                for(j=0; j<size; j++) wrres.setSample(j, i+j, 0, flag);

                                // Removes each sample again so both bins return to zero.
                                for(j=0; j<size; j++) this.Hist[wr.getSample(j, i+j, 0)]--;

                            }else if(size<=this.sewidth2){

                                // Medium case preload of the first sewidth samples.
                                for(j=0; j<this.sewidth; j++){

                                    auxnext = wr.getSample(j, i+j, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                }

                                int si = this.sewidth;
                                // Each step adds pixel (j+sewidth, i+j+sewidth) and writes output
                                // j.
                                for(j=0; j<this.sewidth && j+this.sewidth<size; j++){

                                    auxnext = wr.getSample(j+this.sewidth, i+j+this.sewidth, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                    posrank = (int)(rank*(++si));
                                    FindFlagLevel(posrank, si);

                                    wrres.setSample(j, i+j, 0, flag);

                                }

                                // Outputs whose window is the whole diagonal copy the last flag.
                                for(j=size-this.sewidth; j<this.sewidth && j<size; j++)
                                    wrres.setSample(j, i+j, 0, flag);

                                si = size;
                                // Shrinking tail: counts fall from the full length.
                                for(; j < size; j++){

                                    posrank = (int)(rank*si);
                                    FindFlagLevel(posrank, si--);
                                    wrres.setSample(j, i+j, 0, flag);

                                    // The pixel sewidth places behind leaves the window.
                                    this.Hist[wr.getSample(j-this.sewidth, i+j-this.sewidth, 0)]--;
                                    while(this.Hist[maxi]==0) maxi--;
                                    while(this.Hist[mini]==0) mini++;
                                }

                                // Clean buffers
                                for(j=size-this.sewidth; j<size; j++) this.Hist[wr.getSample(j, i+j, 0)]--;
                                
                            }else{

                                // Long case preload.
                                for(j=0; j<this.sewidth; j++){

                                    auxnext = wr.getSample(j, i+j, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                }

                                // First we increase the length in this for loop
                                int si = this.sewidth;
                                // Growing phase: the count goes from sewidth+1 up to 2*sewidth.
                                for(j=0; j<this.sewidth; j++){

                                    auxnext = wr.getSample(j+this.sewidth, i+j+this.sewidth, 0);
                                    this.Hist[auxnext]++;

                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                    posrank = (int)(rank*(++si));
                                    FindFlagLevel(posrank, si);
                                    wrres.setSample(j, i+j, 0, flag);
                                }

                                // Example: rank 0.5 with sewidth 1 gives (int)(1+0.5) = 1, the
                                // middle of 3 binary values, so the majority value is written.
                                posrank = (int)(rank*2*this.sewidth+0.5);
                                si=2*this.sewidth+1;
                                // Full windows: insert on the right, read, remove on the left.
                                for(j=this.sewidth; j<size-this.sewidth; j++){

                                    auxnext = wr.getSample(j+this.sewidth, i+j+this.sewidth, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                    FindFlagLevel(posrank, si);
                                    wrres.setSample(j, i+j, 0, flag);

                                    this.Hist[wr.getSample(j-this.sewidth, i+j-this.sewidth, 0)]--;
                                    while(maxi>0 && this.Hist[maxi]==0) maxi--;
                                    while(mini<this.Hist.length-1 && this.Hist[mini]==0) mini++;
                                }

                                // Now we decrease the size in this for loop
                                si=2*this.sewidth;
                                // Tail with counts from 2*sewidth downward.
                                for(j=size-this.sewidth; j<size; j++){

                                    // Find Flag level
                                    posrank = (int)(rank*si);
                                    FindFlagLevel(posrank, si--);
                                    wrres.setSample(j, i+j, 0, flag);

                                    this.Hist[wr.getSample(j-this.sewidth, i+j-this.sewidth, 0)]--;

                                    while(this.Hist[maxi]==0) maxi--;
                                    while(this.Hist[mini]==0) mini++;

                                }

                                // Clean buffers
                                for(j=size-this.sewidth; j<size; j++) this.Hist[wr.getSample(j, i+j, 0)]--;
                                
                            }
                        }

                            
                        // Advance to the row above; the length grows until capped.
                        i--; n++; size++;
                    }

                    // Horizontal Upperstripe
                    i=0;
                    // Horizontal pass for binary images, starting at (i, 0).
                    while(i<this.width){

                        if(this.min <= n && n < this.max){

                            // Pixels left before the right edge, capped by the shorter side.
                            size = (this.width-i < this.Size) ? (this.width-i) : this.Size;
                            maxi=0;
                            // mini starts above both bins; the first sample, 0 or 1, replaces it
                            // before any lookup.
                            mini=255;
                            if(size<=this.sewidth){

                                for(j=0; j<size; j++){
                                    // Sample at (x=i+j, y=j) of band 0.
                                    auxnext = wr.getSample(i+j, j, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;
                                }

                                int si = size;
                                posrank = (int)(rank*si);
                                FindFlagLevel(posrank, si);

                                // Short diagonal: one value written along its whole length.
                                for(j=0; j<size; j++) wrres.setSample(i+j, j, 0, flag);

                                for(j=0; j<size; j++) this.Hist[wr.getSample(i+j, j, 0)]--;

                            }else if(size<=this.sewidth2){

                                for(j=0; j<this.sewidth; j++) {
                                    auxnext = wr.getSample(i+j, j, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;
                                }

                                int si = this.sewidth;
                                // Medium case growth until the entering pixel would pass the end.
                                for(j=0; j<this.sewidth && j+this.sewidth<size; j++) {
                                    auxnext = wr.getSample(i+j+this.sewidth, j+this.sewidth, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                    posrank = (int)(rank*(++si));
                                    FindFlagLevel(posrank, si);
                                    wrres.setSample(i+j, j, 0, flag);
                                }

                                // Copies the flag where the window already spans the whole
                                // diagonal.
                                for(j=size-this.sewidth; j<this.sewidth && j<size; j++)
                                    wrres.setSample(i+j, j, 0, flag);

                                si = size;
                                // Tail of the medium case with a falling count.
                                for(; j < size; j++) {
                                    posrank = (int)(rank*si);
                                    FindFlagLevel(posrank, si--);
                                    wrres.setSample(i+j, j, 0, flag);
                                    // Removal of the pixel sewidth places behind output j.
                                    this.Hist[wr.getSample(i+j-this.sewidth, j-this.sewidth, 0)]--;
                                    while(this.Hist[maxi]==0) maxi--;
                                    while(this.Hist[mini]==0) mini++;
                                }
                                
                                // Clean buffers
                                for(j=size-this.sewidth; j<size; j++) this.Hist[wr.getSample(i+j, j, 0)]--;
                                
                            }else {

                                // Long case preload along the diagonal.
                                for(j=0; j<this.sewidth; j++) {
                                    auxnext = wr.getSample(i+j, j, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;
                                }

                                // First we increase the length in this for loop
                                int si = this.sewidth;
                                // Growing phase of the long case.
                                for(j=0; j<this.sewidth; j++) {

                                    auxnext = wr.getSample(i+j+this.sewidth, j+this.sewidth, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                    posrank = (int)(rank*(++si));
                                    FindFlagLevel(posrank, si);
                                    wrres.setSample(i+j, j, 0, flag);
                                    
                                }

                                // Rounded fixed position for full windows.
                                posrank = (int)(rank*2*this.sewidth+0.5);
                                si=2*this.sewidth+1;
                                // Middle phase; the window count stays at 2*sewidth+1 when ranks
                                // are read.
                                for(j=this.sewidth; j<size-this.sewidth; j++) {
                                    auxnext = wr.getSample(i+j+this.sewidth, j+this.sewidth, 0);
                                    this.Hist[auxnext]++;
                                    if(maxi < auxnext) maxi = auxnext;
                                    if(auxnext < mini) mini = auxnext;

                                    FindFlagLevel(posrank, si);
                                    wrres.setSample(i+j, j, 0, flag);

                                    this.Hist[wr.getSample(i+j-this.sewidth, j-this.sewidth, 0)]--;
                                    while(maxi>0 && this.Hist[maxi]==0) maxi--;
                                    while(mini<this.Hist.length-1 && this.Hist[mini]==0) mini++;
                                }

                                // Now we decrease the size in this for loop
                                si = 2*this.sewidth;
                                // Tail outputs see windows cut by the diagonal's end.
                                for(j=size-this.sewidth; j<size; j++) {
                                    // Find Flag level
                                    posrank = (int)(rank*si);
                                    FindFlagLevel(posrank, si--);
                                    wrres.setSample(i+j, j, 0, flag);

                                    this.Hist[wr.getSample(i+j-this.sewidth, j-this.sewidth, 0)]--;

                                    while(this.Hist[maxi]==0) maxi--;
                                    while(this.Hist[mini]==0) mini++;

                                }
                                
                                // Clean buffers
                                for(j=size-this.sewidth; j<size; j++) this.Hist[wr.getSample(i+j, j, 0)]--;
                                
                            }
                        }
                            
                        // Next start column; n keeps counting for the range test.
                        i++; n++;
                    }
                    }

                // Releases the result raster's monitor only after both binary passes are done.
                break;

            default:
                throw new IllegalArgumentException("Image type not supported.");
            }
            }
        }

        /**
         * Find the flag based on the parameter rank [0, 1].
         * @param posrank position of the searched rank
         * @param max number of values in the current window
         */
        private void FindFlagLevel(int posrank, int max){
            // Sets flag to the value at 0-based position posrank of the window sorted in ascending
            // order, where max is the window's count. nb counts the samples passed from the low
            // end, so it starts one below the first index.
            int nb = -1;
            // Both branches give the same value. Low ranks scan up from mini and high ranks down
            // from maxi, so the scan starts from the end nearer the wanted position.
            if(rank<0.5){
                // Ascending scan; empty bins are stepped over without counting.
                this.flag = mini;
                while(true){
                   if(this.Hist[flag]!=0){ 
                    this.level=1;
                    nb++;
                       // level walks through the copies in this bin until the bin's count is used
                       // up or the position is reached. Example: window {3,3,5,9} with posrank 2:
                       // bin 3 brings nb to 1, bin 4 is empty, bin 5 brings it to 2, so flag is 5.
                       while(this.level<this.Hist[flag] && nb<posrank){
                              this.level++; nb++;
                       }

                       // test if the flag-postion is found
                       if(nb>=posrank) break; // flag found!
                       // else not
                       this.flag++;
                   }else this.flag++;
                }
            }else{
               // Descending scan: max is decremented once per sample passed from the top, which
               // makes it that sample's ascending position. The search ends when it falls to
               // posrank.
               this.flag = maxi;
                while(true){
                   if(this.Hist[flag]!=0){ 
                    this.level=1;
                    // Same window {3,3,5,9}, count 4, posrank 2: bin 9 brings max to 3, bins 8..6
                    // are empty, bin 5 brings it to 2, so flag is 5.
                    max--;
                       while(this.level<this.Hist[flag] && posrank<max){
                           this.level++; max--;
                       }
                       // When posrank is at least the count, as with rank 1.0, this holds at the
                       // first occupied bin and maxi is returned.
                       if(posrank>=max) break; // flag found!
                       // else not
                       this.flag--;
                   }else this.flag--;
                }
            }
        }
    }
}
