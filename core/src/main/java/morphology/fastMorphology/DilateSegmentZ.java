/*
 * Dilates multichannel 3D volumes along Z with a flat segment of half-width sewidth. The histogram
 * and direct paths set each output voxel to the maximum of the input over z-sewidth..z+sewidth in
 * the same (x,y) column, clipped at the column ends. Filter checks the width, picks a worker pool
 * by element type and width, stores the images and sizes in shared fields, then splits the Y rows
 * between the workers and blocks until each is done. Workers are long-lived threads that report
 * idle through addFreeThread and sleep on their own lock. setConditions must run before each
 * wake-up, since it reads the Type and SizeZ that Filter has just set.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
 * An instance keeps its worker pool between calls, so repeated Filter calls with the same
 * algorithm and nbCPU reuse the running threads; Kill stops them.
 */
public class DilateSegmentZ implements FastMorphology{
    /** Threads used */
      private DilateZhistThread[] threadshist = null;
      private DilateZfmThread[] threadsfm = null;
      private DilateZavThread[] threadsav = null;
      /**
       * Number of workers currently parked on their lock. It is changed only under this object's
       * monitor, through addFreeThread, and read by Filter's two waits.
       */
      private int nbFreeThreads = 0;
      
      /** Parameter of the operator */
      private int sewidth = 0;
      /**
       * Set by the Start methods and read by Filter to decide which pool to wake.
       */
      private Algorithm algo = Algorithm.Histogram;
      
      /** Pointers on the images */
      private Object[] sigsin, sigsout;
      /**
       * Geometry copied from the last Filter call; Layer is sizex*sizey, so voxel (x,y,z) of a
       * channel sits at x+y*SizeX+z*Layer. Workers read these only after being woken.
       */
      private int Channel, SizeX, SizeZ, Layer, Type;
      
      /** Destruction */
      @Override
      public synchronized void Kill(){
        // Drops the image references, then stops every worker of every pool. Each thread's Kill
        // sets its flag and notifies its lock, so a parked worker wakes, sees the flag and leaves
        // run.
        sigsout=null;
        sigsin=null;
        if(threadshist!=null){
          for(int i=0;i<threadshist.length;i++){threadshist[i].Kill();threadshist[i]=null;}
          threadshist=null;
        }
        if(threadsfm!=null){
          for(int i=0;i<threadsfm.length;i++){threadsfm[i].Kill();threadsfm[i]=null;}
          threadsfm=null;
        }
        if(threadsav!=null){
          for(int i=0;i<threadsav.length;i++){threadsav[i].Kill();threadsav[i]=null;}
          threadsav=null;
        }
      }
    
    /** Interlaced filtering (not implemented) */
    @Override
    public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth, Object result, int nbCPU){
        // Only the Filter path is provided; this entry always throws.
        throw new UnsupportedOperationException("Method not implemented.");
    }
    
    /** Filtering by morphological operators */
    @Override
    public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object[] results, int nbCPU){
        // sewidth is a half-width: the window spans 2*sewidth+1 voxels, so 3 gives 7.
        if(sewidth<1) throw new IllegalArgumentException("The structuring element order must be positive.");
        this.sewidth=sewidth;
        // Choice of the algorithm according to the type and the size of the structuring element
        switch (type){
                // Widths up to 3 (at most 7 planes) use the direct plane-by-plane maximum. Wider
                // windows use the comparison passes for short, int, float and double, and the
                // 256-bin histogram for bytes, where each step adds and removes one value whatever
                // the width.
                case FastMorphology.TYPE_DOUBLE : // double
                case FastMorphology.TYPE_FLOAT : // float
                case FastMorphology.TYPE_INT : // int
                    if (sewidth<=3) StartAV(nbCPU);
                    else StartFM(nbCPU);
                    break;
                case FastMorphology.TYPE_SHORT : // unsigned short
                    if (sewidth<=3) StartAV(nbCPU);
                    else StartFM(nbCPU);
                    break;
                case FastMorphology.TYPE_BYTE : // unsigned byte
                    if (sewidth<=3) StartAV(nbCPU);
                    else StartHist(nbCPU);
                    break;
                default :
                    throw new IllegalArgumentException("Object type unknown.");
            }
            // The Start calls above already ran, but no worker reads these fields until
            // setConditions and the notify below.
            sigsin=sources;
            sigsout=results;
            SizeX=sizex;
            SizeZ=sizez;
            Layer=sizex*sizey;
            Channel=sources.length;
            Type=type;
            
            // Wait that all threads are really done
            synchronized(this){while(nbFreeThreads!=nbCPU){try{wait();}catch(InterruptedException e){e.printStackTrace();}}}
            // Zeroed before any worker is woken. Each worker calls addFreeThread again once its
            // slice is done and it parks, so the final wait returns only after all nbCPU have
            // finished.
            nbFreeThreads=0;
            
            // Start the threads
            int step=sizey/nbCPU;
            int nbCPUm1=nbCPU-1;
            switch (algo){
                case Histogram:
                    for(int i=0;i<nbCPUm1;i++){
                        threadshist[i].setConditions(i*step, (i+1)*step);
                        // The notify is sent while holding the worker's lock. The worker holds
                        // that lock from addFreeThread until wait releases it, so this notify
                        // cannot arrive before the worker is waiting and be lost.
                        synchronized (threadshist[i].lock){threadshist[i].lock.notify();}
                    }
                    // Last CPU treats also remaining Y-terms
                    threadshist[nbCPUm1].setConditions(nbCPUm1*step, sizey);
                    synchronized (threadshist[nbCPUm1].lock){threadshist[nbCPUm1].lock.notify();}
                    break;
                case FastMorphM:
                    for(int i=0;i<nbCPUm1;i++){
                        threadsfm[i].setConditions(i*step, (i+1)*step);
                        synchronized (threadsfm[i].lock){threadsfm[i].lock.notify();}
                    }
                    // Last CPU treats also remaining Y-terms
                    threadsfm[nbCPUm1].setConditions(nbCPUm1*step, sizey);
                    synchronized (threadsfm[nbCPUm1].lock){threadsfm[nbCPUm1].lock.notify();}
                    break;
                case AutoVectorization:
                    for(int i=0;i<nbCPUm1;i++){
                        threadsav[i].setConditions(i*step, (i+1)*step);
                        synchronized (threadsav[i].lock){threadsav[i].lock.notify();}
                    }
                    // Last CPU treats also remaining Y-terms
                    threadsav[nbCPUm1].setConditions(nbCPUm1*step, sizey);
                    synchronized (threadsav[nbCPUm1].lock){threadsav[nbCPUm1].lock.notify();}
                    break;
                 default:
                    throw new IllegalArgumentException("Unknown algorithm.");
            }

            // Wait that all threads are really done
            synchronized (this){while(nbFreeThreads!=nbCPU){try{wait();}catch(InterruptedException e){e.printStackTrace();}}}
    }
       
      private void StartHist(int nbCPU){
        algo=Algorithm.Histogram;
        // A running pool of the right size is reused. Otherwise Kill stops all pools and
        // nbFreeThreads restarts at 0 before the new threads count themselves in.
        if (threadshist!=null && threadshist.length==nbCPU) return;
        Kill();
        nbFreeThreads=0;
        threadshist=new DilateZhistThread[nbCPU];
        for(int i=0;i<nbCPU;i++){
          threadshist[i]=new DilateZhistThread();
          // run() calls addFreeThread at once and parks, which is what Filter's first wait counts.
          threadshist[i].start();
        }
      }
      private void StartFM(int nbCPU){
        algo=Algorithm.FastMorphM;
        if (threadsfm!=null && threadsfm.length==nbCPU) return;
        Kill();
        nbFreeThreads=0;
        threadsfm=new DilateZfmThread[nbCPU];
        for(int i=0;i<nbCPU;i++){
          threadsfm[i]=new DilateZfmThread();
          threadsfm[i].start();
        }
      }
      
      private void StartAV(int nbCPU){
        algo=Algorithm.AutoVectorization;
        if (threadsav!=null && threadsav.length==nbCPU) return;
        Kill();
        nbFreeThreads=0;
        threadsav=new DilateZavThread[nbCPU];
        for(int i=0;i<nbCPU;i++){
          threadsav[i]=new DilateZavThread();
          threadsav[i].start();
        }
      }
      
       /** ++nbFreeThreads */
       protected synchronized void addFreeThread(){nbFreeThreads++;notify();}
       
       /** Parallel implementation - Histogram algorithm */
    private class DilateZhistThread extends Thread{
      /**
       * Half-open range [miny,maxy) of Y rows this worker handles, set by setConditions.
       */
      private int miny,maxy;
      // Histogram
      private int[] Hist=null;
      /**
       * One Z column as unsigned values, length SizeZ; it is reallocated only when SizeZ changes.
       */
      private int[] buffer=null;
      /**
       * Monitor the worker parks on; Filter notifies it to start a slice and Kill notifies it to
       * stop.
       */
      public final Object lock=new Object();
      private boolean Kill=false;
      /** Constructor. */
      public DilateZhistThread(){}
      /** Destruction */
      public synchronized void Kill(){buffer=null;Hist=null;Kill=true;synchronized (lock){lock.notify();}}
      
      /** Set the parameters needed by the threads at each call. */
      public void setConditions(int miny, int maxy){
        // Runs on Filter's thread before the notify, so the worker sees its range and buffers when
        // it wakes.
        this.miny=miny;
        this.maxy=maxy;
        switch (Type){
          case FastMorphology.TYPE_BYTE : // unsigned byte
            if (Hist==null) Hist=new int[256];
            if (buffer==null || buffer.length!=SizeZ){buffer=null;buffer=new int[SizeZ];}
            // Clearing here makes each call start from an empty histogram; the column loop below
            // also leaves it empty after every column.
            Arrays.fill(Hist,0); 
          break;
          default :
            throw new IllegalArgumentException("Type not supported (yet).");
        }
      }
      
      @Override
      public void run(){
        loop:while(true){
          synchronized (lock){try{addFreeThread();lock.wait();}catch(InterruptedException e){e.printStackTrace();}}
          // The flag is checked only right after waking, so Kill takes effect between slices.
          if(Kill) break loop;
          int type=Type;
          // The shared geometry is copied once per wake-up.
          final int sizex=SizeX, sizez=SizeZ, layer=Layer, channel=Channel;
          
          switch (type){
            case FastMorphology.TYPE_BYTE: // unsigned byte
              int aux=0;
              int x, z, maxi;
              int start, start2, end;
              
              for (int c=0;c<channel;c++){
                byte[] bytebufferin=(byte[])sigsin[c];
                byte[] bytebufferout=(byte[])sigsout[c];
                for(int y=miny;y<maxy;y++) for (x=0;x<sizex;x++){
                  
                    /* At this stage of the algorithm, Hist[i] is equal to the number of occurrences */
                    /*                                 of the value i in the window */
                    /*                buffer[z] is the value of position z in the computing window */
                    // Copy of the Z-column into the buffer
                    for (z=0;z<sizez;z++) buffer[z]=bytebufferin[x+y*sizex+z*layer]&0xff;
                    // maxi tracks the largest value whose count in Hist is nonzero; 0 is the
                    // lowest unsigned byte, so it is a valid start.
                    maxi=0;
                    // Borders : first half of the window
                    for (z=0;z<sewidth && z<sizez;z++){
                      // Preloads indices 0..sewidth-1. With the first addition in the next loop,
                      // output 0 then covers 0..sewidth, its clipped window.
                      aux=buffer[z];
                      Hist[aux]++; if(aux>maxi) maxi=aux;
                    }
                    // Borders : the window grows until it reaches its full size
                    for (z=0;z<sewidth && z<sizez;z++){
                      // This check keeps a short column (sizez<2*sewidth) from reading past its
                      // end.
                      if (z+sewidth<sizez){
                        aux=buffer[z+sewidth];
                        Hist[aux]++; if(aux>maxi) maxi=aux;
                      }
                      // Output z covers input [0, z+sewidth], clipped to the column. The left part
                      // is clipped at the border, so no value ever leaves here.
                      bytebufferout[x+y*sizex+z*layer]=(byte)maxi;
                    }
                    // For example, sizez=10 and sewidth=2 give start=2, end=8, start2=8: the
                    // growing loop writes z=0,1, Loop 1 writes z=2..7 and Loop 2 writes z=8,9.
                    // When sizez<2*sewidth, end<start, Loop 1 is skipped and start2 falls back to
                    // sewidth.
                    start=sewidth; end=sizez-sewidth; start2=Math.max(end,start);
                    // Loop 1 : the window slides, one value enters and one value leaves
                    for (z=start;z<end;z++){
                      
                      // z+sewidth is added before writing so output z includes it.
                      // buffer[z-sewidth] is removed only after writing, because it belongs to
                      // this window but not the next.
                      aux=buffer[z+sewidth];
                      Hist[aux]++; if(aux>maxi) maxi=aux;
                      bytebufferout[x+y*sizex+z*layer]=(byte)maxi;
                    
                      // maxi only falls, and only while its count is zero. At least sewidth values
                      // stay in the window after a removal, so the walk stops at a present value.
                      Hist[buffer[z-sewidth]]--;
                      // Decrease of the maximum if its value left the window
                      while (Hist[maxi]==0) maxi--;
                    }
                    // Loop 2 : the window shrinks at the end of the column
                    for (z=start2;z<sizez;z++){
                      // Nothing enters any more; the window is clipped at the column end.
                      bytebufferout[x+y*sizex+z*layer]=(byte)maxi;
                      // After the last removal, indices max(end,0)..sizez-1 are still counted. The
                      // loop after this one subtracts them, for example indices 8 and 9 in the
                      // trace above.
                      Hist[buffer[z-sewidth]]--;
                      // Decrease
                      while (Hist[maxi]==0) maxi--;
                    }
                    // To have a empty histogram when returning to the step 1.
                    for(z=Math.max(end,0);z<sizez;z++) Hist[buffer[z]]--;
                  }
                bytebufferout=null;
                bytebufferin=null;
              }
            break;
            default: throw new IllegalArgumentException("Type not supported (yet).");
          }
        }
      }
    }
    
    /** Parallel implementation - Comparison Derivative Algorithm */
    private class DilateZfmThread extends Thread{
      private int miny,maxy;
      /**
       * Holds the reversed result of the forward pass for int and unsigned short columns; float
       * and double use their own arrays.
       */
      private int[] buffer=null;
      private float[] bufferfloat=null;
      private double[] bufferdouble=null;
      public final Object lock=new Object();
      private boolean Kill=false;
      /** Constructor. */
      public DilateZfmThread(){}
      /** Destruction */
      public synchronized void Kill(){Kill=true;buffer=null;bufferfloat=null;bufferdouble=null;synchronized (lock){lock.notify();}}
      
      /** Set the parameters needed by the threads at each call. */
      public void setConditions(int miny, int maxy){
        this.miny=miny;
        this.maxy=maxy;
        switch (Type){
          case FastMorphology.TYPE_SHORT : // unsigned short
          case FastMorphology.TYPE_INT : // int
            // Unsigned short shares the int buffer, since 0..65535 fits in int.
            if (buffer==null || buffer.length!=SizeZ){buffer=null;buffer=new int[SizeZ];}
          break;
          case FastMorphology.TYPE_DOUBLE : // double
            if (bufferdouble==null || bufferdouble.length!=SizeZ){bufferdouble=null;bufferdouble=new double[SizeZ];}
          break;
          case FastMorphology.TYPE_FLOAT : // float
            if (bufferfloat==null || bufferfloat.length!=SizeZ){bufferfloat=null;bufferfloat=new float[SizeZ];}
          break;
          default :
            throw new IllegalArgumentException("Type not supported (yet).");
        }
      }
      
      @Override
      public void run(){
        int x, y, c, z, pos, nbprop, ds1;
        
        loop:while(true){
          synchronized (lock){try{addFreeThread();lock.wait();}catch(InterruptedException e){e.printStackTrace();}}
          if(Kill) break loop;
          int type=Type;
          final int sizex=SizeX, sizez=SizeZ, layer=Layer, channel=Channel;
          // z>ds1 marks the last sewidth positions of the column; sizez=10 and sewidth=2 give
          // ds1=7 and a tail of z=8,9. Only there does the forward pass track T.
          ds1=sizez-sewidth-1;
          switch (type){
            case FastMorphology.TYPE_SHORT: // unsigned short
              int cur, T, G, curprev, Tprev, Gprev;
              short[] shortbufferin, shortbufferout;
              
              for (c=0;c<channel;c++){
                shortbufferin=(short[])sigsin[c];
                shortbufferout=(short[])sigsout[c];
                for (y=miny;y<maxy;y++) for (x=0,pos=x+y*sizex;x<sizex;x++,pos++){
                  // 0 is the lowest unsigned short, so at z=0 the test Gprev>cur fails and G
                  // starts at the first sample.
                  T=0;G=0;nbprop=0;
                  for (z=0;z<sizez;z++){
                    Tprev=T;Gprev=G;
                    cur=(shortbufferin[pos+z*layer]&0xffff);
                    // Outside the tail T stays at the lowest value. Inside the tail it keeps the
                    // running maximum since the last reset.
                    if (z>ds1){if (Tprev<cur) T=cur; else T=Tprev;} else T=0;
                    // G carries the earlier value forward while it exceeds the current one and has
                    // been carried fewer than sewidth times. Otherwise it restarts from cur, or
                    // from T in the tail once the carry limit is reached, and T and the carry
                    // count reset.
                    if (Gprev>cur && nbprop<sewidth){G=Gprev;nbprop++;} else{if(z>ds1 && nbprop>=sewidth)G=T;else G=cur;T=0;nbprop=0;}
                    // Stored reversed at sizez-z-1, so the second loop, reading the buffer upward,
                    // walks the column from its end. From z=sewidth on, the input exactly sewidth
                    // positions earlier is also folded in with max.
                    if ((z-sewidth)<0) buffer[sizez-z-1]=G;
                    else buffer[sizez-z-1]=Math.max(G,shortbufferin[pos+(z-sewidth)*layer]&0xffff);
                  }
                  T=0;G=0;nbprop=0;cur=0;curprev=0;
                  for (z=0;z<sizez;z++){
                    Tprev=T;Gprev=G;curprev=cur;cur=buffer[z];
                    // T is seeded from the first buffer entry and then rises only on steps where
                    // the value increases, keeping the peak met since the last reset.
                    if (z==0) T=cur; else  if (cur>curprev && T<cur) T=cur; else T=Tprev;
                    // Same carry rule as the forward pass, except that every reset after sewidth
                    // carries takes T instead of cur.
                    if (Gprev>cur && nbprop<sewidth) {G=Gprev;nbprop++;}
                    else {if(nbprop>=sewidth)G=T;else G=cur;T=0;nbprop=0;}
                    // Index sizez-z-1 undoes the reversal, so results land in the original Z
                    // order; the cast keeps the low 16 bits, matching the &0xffff used on reading.
                    if (z<sewidth) shortbufferout[pos+(sizez-z-1)*layer]=(short)G;
                    else shortbufferout[pos+(sizez-z-1)*layer]=(short)Math.max(G,buffer[z-sewidth]);
                  }
                }
              }
            break;
                case FastMorphology.TYPE_INT: // int
          int[] intbufferin, intbufferout;
          for (c=0;c<channel;c++){
            intbufferin=(int[])sigsin[c];
            intbufferout=(int[])sigsout[c];
            for (y=miny;y<maxy;y++) for (x=0,pos=x+y*sizex;x<sizex;x++,pos++){
              // Integer.MIN_VALUE plays the role that 0 has for unsigned short: nothing compares
              // lower, so the first sample always starts G.
              T=Integer.MIN_VALUE;G=Integer.MIN_VALUE;nbprop=0;
              for (z=0;z<sizez;z++){
                Tprev=T;Gprev=G;
                // The same two passes as the unsigned short branch, without masking and without a
                // narrowing cast on output.
                cur=intbufferin[pos+z*layer];
                if (z>ds1){if (Tprev<cur) T=cur; else T=Tprev;} else T=Integer.MIN_VALUE;
                if (Gprev>cur && nbprop<sewidth){G=Gprev;nbprop++;}else {if(z>ds1 && nbprop>=sewidth)G=T;else G=cur; T=Integer.MIN_VALUE; nbprop=0;}
                if ((z-sewidth)<0) buffer[sizez-z-1]=G;
                else buffer[sizez-z-1]=Math.max(G,intbufferin[pos+(z-sewidth)*layer]);
              }
              T=Integer.MIN_VALUE;G=Integer.MIN_VALUE;nbprop=0;cur=Integer.MIN_VALUE;curprev=Integer.MIN_VALUE;
              for (z=0;z<sizez;z++){
                Tprev=T;Gprev=G;curprev=cur;cur=buffer[z];
                if (z==0) T=cur; else  if (cur>curprev && T<cur) T=cur; else T=Tprev;
                if (Gprev>cur && nbprop<sewidth) {G=Gprev;nbprop++;}
                else {if(nbprop>=sewidth)G=T;else G=cur; T=Integer.MIN_VALUE; nbprop=0;}
                if (z<sewidth) intbufferout[pos+(sizez-z-1)*layer]=G;
                else intbufferout[pos+(sizez-z-1)*layer]=Math.max(G,buffer[z-sewidth]);
              }
            }
          }
        break;
          
            case FastMorphology.TYPE_FLOAT: // float
              float frowval, frowval_pre, FT, FG, FT_pre, FG_pre;
              float[] floatbufferin,floatbufferout;
              for (c=0;c<channel;c++){
                floatbufferin=(float[])sigsin[c];
                floatbufferout=(float[])sigsout[c];
                for (y=miny;y<maxy;y++) for (x=0,pos=x+y*sizex;x<sizex;x++,pos++){
                  // Forward pass along Z : fill of the buffer in reverse order
                  FT=-Float.MAX_VALUE;
                  // -Float.MAX_VALUE, not negative infinity, is the start value for T and G here.
                  FG=-Float.MAX_VALUE;
                  nbprop=0;
                  for (z=0;z<sizez;z++){
                    FT_pre=FT; FG_pre=FG;
                    frowval=(floatbufferin[pos+z*layer]);
                    if (z>ds1){if (FT_pre<frowval) FT=frowval; else FT=FT_pre;} else FT=-Float.MAX_VALUE;
                    if (FG_pre>frowval && nbprop<sewidth){FG=FG_pre;nbprop++;}else {if((z>ds1) && (nbprop>=sewidth)){FG=FT;}else {FG=frowval;}FT=-Float.MAX_VALUE; nbprop=0;}
                    if ((z-sewidth)<0) bufferfloat[sizez-z-1]=FG;
                    else bufferfloat[sizez-z-1]=Math.max(FG,floatbufferin[pos+(z-sewidth)*layer]);
                  }
                  // Backward pass over the buffer : writing of the result
                  FT=-Float.MAX_VALUE;
                  FG=-Float.MAX_VALUE;
                  nbprop=0;
                  // Starting frowval low gives frowval_pre a value at z=0, where FT is seeded
                  // directly anyway.
                  frowval=-Float.MAX_VALUE; frowval_pre=-Float.MAX_VALUE;
                  for (z=0;z<sizez;z++){
                    FT_pre=FT; FG_pre=FG;
                    frowval_pre=frowval;
                    frowval=bufferfloat[z];
                    if (z==0) FT=frowval; else {if ((frowval>frowval_pre) && (FT<frowval)) FT=frowval; else FT=FT_pre;}
                    if (FG_pre>frowval && nbprop<sewidth) {FG=FG_pre;nbprop++;}else {if((nbprop>=sewidth)){FG=FT;}else {FG=frowval;}FT=-Float.MAX_VALUE; nbprop=0;}
                    if (z<sewidth) floatbufferout[pos+(sizez-z-1)*layer]=FG; 
                    else floatbufferout[pos+(sizez-z-1)*layer]=Math.max(FG,bufferfloat[z-sewidth]);
                  }
                } 
              }
            break;
            
        // The same as the float branch, with double arithmetic and -Double.MAX_VALUE as the start
        // value.
        case FastMorphology.TYPE_DOUBLE: // double
          double drowval, drowval_pre, DT, DG, DT_pre, DG_pre;
          double[] doublebufferin,doublebufferout;
          for (c=0;c<channel;c++){
            doublebufferin=(double[])sigsin[c];
            doublebufferout=(double[])sigsout[c];
            for (y=miny;y<maxy;y++) for (x=0,pos=x+y*sizex;x<sizex;x++,pos++){
              // Forward pass along Z : fill of the buffer in reverse order
              DT=-Double.MAX_VALUE;
              DG=-Double.MAX_VALUE;
              nbprop=0;
              for (z=0;z<sizez;z++){
                DT_pre=DT; DG_pre=DG;
                drowval=(doublebufferin[pos+z*layer]);
                if (z>ds1){if (DT_pre<drowval) DT=drowval; else DT=DT_pre;} else DT=-Double.MAX_VALUE;
                if (DG_pre>drowval && nbprop<sewidth) {DG=DG_pre;nbprop++;}else {if((z>ds1) && (nbprop>=sewidth)){DG=DT;}else {DG=drowval;}DT=-Double.MAX_VALUE; nbprop=0;}
                if ((z-sewidth)<0) bufferdouble[sizez-z-1]=DG;
                else bufferdouble[sizez-z-1]=Math.max(DG,doublebufferin[pos+(z-sewidth)*layer]);
              }
              // Backward pass over the buffer : writing of the result
              DT=-Double.MAX_VALUE;
              DG=-Double.MAX_VALUE;
              nbprop=0;
              drowval=-Double.MAX_VALUE; drowval_pre=-Double.MAX_VALUE;
              for (z=0;z<sizez;z++){
                DT_pre=DT; DG_pre=DG;
                drowval_pre=drowval;
                drowval=bufferdouble[z];
                if (z==0) DT=drowval; else {if ((drowval>drowval_pre) && (DT<drowval)) DT=drowval; else DT=DT_pre;}
                if (DG_pre>drowval && nbprop<sewidth)  {DG=DG_pre;nbprop++;}else {if((nbprop>=sewidth)){DG=DT;}else {DG=drowval;}DT=-Double.MAX_VALUE; nbprop=0;}
                if (z<sewidth) doublebufferout[pos+(sizez-z-1)*layer]=DG; 
                else doublebufferout[pos+(sizez-z-1)*layer]=Math.max(DG,bufferdouble[z-sewidth]);
              }
            } 
          }
        break;
            default: throw new IllegalArgumentException("Type not supported (yet).");
          }
        }
      }
    }
    
    /** Parallel implementation - Auto-vectorization */
    private class DilateZavThread extends Thread{
      /**
       * Half-open Y range of rows for this worker; no scratch buffers are needed, since results
       * are written straight into the output.
       */
      private int miny,maxy;
      public final Object lock=new Object();
      private boolean Kill=false;
      /** Constructor. */
      public DilateZavThread(){}
      /** Destruction */
      public synchronized void Kill(){Kill=true;synchronized (lock){lock.notify();}}
      
      /** Set the parameters needed by the threads at each call. */
      public void setConditions(int miny, int maxy){
        this.miny=miny;
        this.maxy=maxy;
        // setConditions only checks the type, because this worker allocates nothing per call.
        switch (Type){
          case FastMorphology.TYPE_DOUBLE : // double
          case FastMorphology.TYPE_FLOAT : // float
          case FastMorphology.TYPE_SHORT : // unsigned short
          case FastMorphology.TYPE_BYTE : // unsigned byte
          case FastMorphology.TYPE_INT : // int
            break;
          default :
            throw new IllegalArgumentException("Type not supported (yet).");
        }
      }
      
      @Override
      public void run(){
        int y, c, z, pos, s, p;
        loop:while(true){
          synchronized (lock){try{addFreeThread();lock.wait();}catch(InterruptedException e){e.printStackTrace();}}
          if(Kill) break loop;
          int type=Type;
          final int sizex=SizeX, sizez=SizeZ, layer=Layer, channel=Channel;
          switch (type){
            case FastMorphology.TYPE_BYTE : // unsigned byte
              byte[] bytebufferin;
              byte[] bytebufferout;
              for (c=0;c<channel;c++){
                bytebufferin=(byte[])sigsin[c];
                bytebufferout=(byte[])sigsout[c];
                for(y=miny;y<maxy;y++){
                  // pos is the start of row y in plane z, a run of sizex contiguous values, so
                  // each ArrayMM call handles a whole row.
                  for (z=0,pos=y*sizex;z<sizez;z++,pos+=layer){
                    // Seeds the output row with the centre plane, so the two loops below only
                    // merge neighbours.
                    System.arraycopy(bytebufferin,pos,bytebufferout,pos, sizex);
                    // Planes z-1 down to z-sewidth, stopping at plane 0; with sewidth=2 and z=1
                    // only plane 0 is merged. The output row is passed as both second operand and
                    // destination, so it accumulates in place.
                    for(s=-1,p=pos-layer;(-sewidth<=s) && ((z+s)>=0);s--,p-=layer) ArrayMM.MaximumUnsigned(bytebufferin,p,bytebufferout,pos,bytebufferout,pos, sizex);
                    // Planes z+1 up to z+sewidth, stopping before sizez.
                    for(s=1,p=pos+layer;(s<=sewidth) && ((z+s)<sizez);s++,p+=layer) ArrayMM.MaximumUnsigned(bytebufferin,p,bytebufferout,pos,bytebufferout,pos, sizex);
                  }
                }
                bytebufferin=null;
                bytebufferout=null;
              }
            break;
            case FastMorphology.TYPE_SHORT : // unsigned short
              short[] shortbufferin;
              short[] shortbufferout;
              for (c=0;c<channel;c++){
                shortbufferin=(short[])sigsin[c];
                shortbufferout=(short[])sigsout[c];
                for(y=miny;y<maxy;y++){
                  for (z=0,pos=y*sizex;z<sizez;z++,pos+=layer){
                    System.arraycopy(shortbufferin,pos,shortbufferout,pos, sizex);
                    // Short uses the unsigned variant like byte, because Java short is signed
                    // while these samples are read as unsigned elsewhere in this class.
                    for(s=-1,p=pos-layer;(-sewidth<=s) && ((z+s)>=0);s--,p-=layer) ArrayMM.MaximumUnsigned(shortbufferin,p,shortbufferout,pos,shortbufferout,pos, sizex);
                    for(s=1,p=pos+layer;(s<=sewidth) && ((z+s)<sizez);s++,p+=layer) ArrayMM.MaximumUnsigned(shortbufferin,p,shortbufferout,pos,shortbufferout,pos, sizex);
                  }
                }
                shortbufferin=null;
                shortbufferout=null;
              }
            break;
            case FastMorphology.TYPE_INT : // int
              int[]intbufferin;
              int[]intbufferout;
              for(c=0;c<channel;c++){
                intbufferin=(int[])sigsin[c];
                intbufferout=(int[])sigsout[c];
                for(y=miny;y<maxy;y++){
                  for (z=0,pos=y*sizex;z<sizez;z++,pos+=layer){
                    System.arraycopy(intbufferin,pos,intbufferout,pos, sizex);
                    // int, float and double use the signed ArrayMM.Maximum with the same plane
                    // loops.
                    for(s=-1,p=pos-layer;(-sewidth<=s) && ((z+s)>=0);s--,p-=layer) ArrayMM.Maximum(intbufferin,p,intbufferout,pos,intbufferout,pos, sizex);
                    for(s=1,p=pos+layer;(s<=sewidth) && ((z+s)<sizez);s++,p+=layer) ArrayMM.Maximum(intbufferin,p,intbufferout,pos,intbufferout,pos, sizex);
                  }
                }
                intbufferin=null;
                intbufferout=null;
              }
            break;
            case FastMorphology.TYPE_FLOAT : // float
              float[] floatbufferin, floatbufferout;
              for(c=0;c<channel;c++){
                floatbufferin=(float[])sigsin[c];
                floatbufferout=(float[])sigsout[c];
                for(y=miny;y<maxy;y++)
                  for (z=0,pos=y*sizex;z<sizez;z++,pos+=layer){
                    System.arraycopy(floatbufferin,pos,floatbufferout,pos, sizex);
                    for(s=-1,p=pos-layer;(-sewidth<=s) && ((z+s)>=0);s--,p-=layer) ArrayMM.Maximum(floatbufferin,p,floatbufferout,pos,floatbufferout,pos, sizex);
                    for(s=1,p=pos+layer;(s<=sewidth) && ((z+s)<sizez);s++,p+=layer) ArrayMM.Maximum(floatbufferin,p,floatbufferout,pos,floatbufferout,pos, sizex);
                }
                floatbufferin=null;
                floatbufferout=null;
              }
            break;
            case FastMorphology.TYPE_DOUBLE : // double
              double[] doublebufferin, doublebufferout;
              for(c=0;c<channel;c++){
                doublebufferin=(double[])sigsin[c];
                doublebufferout=(double[])sigsout[c];
                for(y=miny;y<maxy;y++){
                  for (z=0,pos=y*sizex;z<sizez;z++,pos+=layer){
                    System.arraycopy(doublebufferin,pos,doublebufferout,pos, sizex);
                    for(s=-1,p=pos-layer;(-sewidth<=s) && ((z+s)>=0);s--,p-=layer) ArrayMM.Maximum(doublebufferin,p,doublebufferout,pos,doublebufferout,pos, sizex);
                    for(s=1,p=pos+layer;(s<=sewidth) && ((z+s)<sizez);s++,p+=layer) ArrayMM.Maximum(doublebufferin,p,doublebufferout,pos,doublebufferout,pos, sizex);
                  }
                }
                doublebufferin=null;
                doublebufferout=null;
              }
            break;
            default :
              throw new IllegalArgumentException("Type not supported (yet).");
          }
        }
      }
    }
}
