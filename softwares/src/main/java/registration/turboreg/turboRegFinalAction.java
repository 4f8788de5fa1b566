/*
 * Runs one registration between an image and mask pair on its own thread. The constructor wraps
 * this object in a thread that callers start and join through getThread. run builds a
 * TurboRegTransform, registers in automatic mode and then releases the transform.
 */
package registration.turboreg;

class turboRegFinalAction implements Runnable {
      // Constants defining the type of operations
      public static final int AUTOMATIC = 1;
      public static final int MANUAL = 2;
      public static final int BATCH = 3;

      /**
       * Passed as they stand to doRegistration in automatic mode.
       */
      public double[][] sourcePoints = null;
      public double[][] targetPoints = null;

      private Thread t;

      private volatile TurboRegImage  sourceImg;
      private volatile TurboRegImage  targetImg;
      private volatile TurboRegMask   sourceMsk;
      private volatile TurboRegMask   targetMsk;
      /**
       * Set to AUTOMATIC by the full constructor; MANUAL builds and releases the transform without
       * registering, and any other value, including BATCH, makes run throw.
       */
      private volatile int            operation;
      private volatile int    transformation;
      private final int nbCPU;

      @Override
      public void run() {
        switch (operation) {
          case AUTOMATIC:
          case MANUAL:
          TurboRegTransform tt =
            new TurboRegTransform(
              sourceImg,
              sourceMsk,
              targetImg,
              targetMsk,
              transformation,
              false,
              nbCPU);
            if (operation == AUTOMATIC)
              tt.doRegistration(
                sourcePoints,
                targetPoints);
              tt.Kill();
            break;
          default:
            throw new UnsupportedOperationException("");
      }
      }







    /**
     * Leaves the images unset and operation at 0, which run rejects.
     */
    public turboRegFinalAction(int cpu) {
      t = new Thread(this);
      nbCPU = cpu;
    }



      public turboRegFinalAction(
              TurboRegImage sourceImg,
              TurboRegMask sourceMsk, TurboRegImage targetImg,
              TurboRegMask targetMsk, int transformation, int cpu) {
        this.sourceImg = sourceImg;
        this.sourceMsk = sourceMsk;
        this.targetImg = targetImg;
        this.targetMsk = targetMsk;
        this.transformation = transformation;
        nbCPU = cpu;
        operation = AUTOMATIC;
        t = new Thread(this);
      }








      public Thread getThread() {
        return t;
      }








}
