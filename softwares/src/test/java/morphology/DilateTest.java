/*
 * JUnit tests for the Dilate filter. Most Filter tests build a structuring element from a radius
 * and a shape code, then rebuild a second element from the first one's integer weights. They
 * assert that the rebuilt element is flat and not iterable, filter the same random source with
 * both elements, and fail if the two results differ. Buffers go back through the shared Allocator
 * or are killed. The static chronometer marker is set before all tests and read after them. Other
 * tests check that the border-effect sizes equal the radius, and that one element can be reused on
 * a gray image and then on a colour image.
 */
package morphology;

import arrays.ArrayNew;
import arrays.ArrayTools;

import dv.DV;
import dv.DvIO;
import dv.DvNew;
import dv.DvOperations;
import dv.DvTools;

import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utils.memory.Allocator;
import utils.times.Chronometer;

/**
 * Test Cases for Dilate Class
 */
public class DilateTest {
    
    /**
     * Obtained from Allocator.Instance(). The image and array tests hand their buffers back
     * through Release and finish with ClearAll(true); the stack test frees its volumes with Kill
     * instead.
     */
    private final Allocator allocator = Allocator.Instance();
    
    private static final Chronometer chrono = new Chronometer();
    
    /**
     * Marker id returned by NewMarker. It stays -1 until setUpClass runs, and tearDownClass passes
     * it back to read the elapsed time.
     */
    private static int TimePoint = -1;
    
    /**
     * Starts the chronometer
     */
    @BeforeAll
    public static void setUpClass() {
        System.out.println(
            "\n" 
            + " ---------------------------------- " 
            + "Starting test on class Dilate" 
            + " ---------------------------------- "
            );
        // The marker is taken after the banner prints, so the time reported at the end covers
        // every test of the class.
        TimePoint = chrono.NewMarker();
    }
    
    /**
     * Prints elapsed time
     */
    @AfterAll
    public static void tearDownClass() {
        // Reports the time since the marker from setUpClass, followed by "s." in the printed text.
        System.out.println(
            "Class Dilate tests done in "
            + chrono.getTimeSinceMarker(TimePoint)
            + "s.\n\n"
            );
    }
    
    /**
     * Randomness generator
     * @param base central value
     * @param spread maximum deviation from base
     * @return a random value in [base-spread, base+spread]
     */
    private int getRandomDim(int base, int spread) {
        // The magnitude (int)(random*spread+0.5) runs from 0 to spread, and an independent coin
        // flip picks its sign. With base 256 and spread 13, draws of 0.3 and 0.6 give sign -1 and
        // (int)(8.3)=8, so the result is 248. The full range is 243..269, and a magnitude of 0
        // yields the base whatever the sign.
        return base + ( Math.random()<0.5 ? -1 : 1 ) * (int)(Math.random()*spread+0.5);
    }
    
    /**
     * Utils for Debug: writes the source, both results and their differences
     * @param src
     * @param res1
     * @param res2
     * @param prefix
     * @throws IOException
     */
    private void LogError(BufferedImage src, BufferedImage res1, BufferedImage res2, String prefix) throws IOException {
        // The prefix starts each file name, e.g. "Dilate Square Byte 3 - Source.png". The last
        // argument is passed unchanged to all four writes.
        ImageIO.Write(src ,   prefix+" - Source.png"    , 6);
        ImageIO.Write(res1,   prefix+" - Result 1.png"  , 6);
        ImageIO.Write(res2,   prefix+" - Result 2.png"  , 6);
        // Differences is computed from the two results, so the pixels where the paths disagree can
        // be viewed next to the inputs.
        ImageIO.Write(ImageOperations.Differences(res1, res2), prefix+" - Differences.png" , 6);
    }
    
    /**
     * Test of Filter (BufferedImage) method, of class Dilate.
     * Imageset: Random 8bit and 16bit grayscale images
     * Test cases: with an imageset of integer images, 
     * it is expected that the result of Filter(Isotropic) == Filter(nonIterable)
     * 
     * @throws java.io.IOException
     */
    @Test
    public void testFilter_4args_1() throws IOException {
        System.out.println("Filter(BufferedImage, se, BufferedImage, nbCPU)");
        
        // One Dilate instance serves every shape, radius and image in this method, and is killed
        // only after all four loops.
        Dilate instance = new Dilate();
        
        // Through getRandomDim, widths and heights fall in 243..269, so image sizes change from
        // run to run and are not always 256.
        int BaseDim = 256;
        int VarDim  = 13;
        
        // Each radius gets freshly built elements. The largest radius, 11, stays far smaller than
        // the smallest possible image side of 243.
        int[] radii = {1,2,3,5,7,11};
        
        // Square 8bit:
        for (int radius : radii) {
            
            // Reference element built from a parameter array holding the radius and the shape code
            // -1. The loop's labels call this shape Square.
            StructuringElement sesquare = new StructuringElement(
                new Object[]{ Integer.valueOf(radius), Integer.valueOf(-1) }
                );
            // Rebuilding from getWeightsInt gives the same footprint through the weight-array
            // constructor. The two Filter calls below then compare two code paths on one shape.
            StructuringElement sesquare2 = new StructuringElement(sesquare.getWeightsInt());
            
            // These checks fail the test if the rebuilt element is not flat or is iterable,
            // because the comparison is only meant to pit the iterable path against the
            // non-iterable one.
            Assertions.assertEquals(sesquare2.isFlat(), true);
            Assertions.assertEquals(sesquare2.isIterable(), false);
            
            // Width and height are drawn separately, so images are usually not square. This
            // block's third argument is 10, while the next block uses 11, and its failure label
            // says Byte.
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            // Same provides result buffers shaped like the source, so Filter can write into them.
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            
            // Both calls get the same fourth argument, printed above as nbCPU, so any difference
            // comes from the element and not from how the work is split. The value changes between
            // blocks (2, then 3, then 4), so several settings are exercised.
            instance.Filter(source, sesquare, result1, 2);
            instance.Filter(source, sesquare2, result2, 2);
            
            // The debug images are written before fail because fail throws and nothing after it in
            // this method runs. The failing iteration's buffers are then never released.
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Square Byte "+radius);
                Assertions.fail("Dilate Square Byte "+radius);
            }
            
            // Each reference is replaced with what Release returns, so the same variables can be
            // reassigned by the next block.
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
            // Square 16bit:
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);
            // Three workers here, against two in the 8-bit block, for the same element pair.
            instance.Filter(source, sesquare, result1, 3);
            instance.Filter(source, sesquare2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Square Short "+radius);
                Assertions.fail("Dilate Square Short "+radius);
            }
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // The floating-point image runs only at radius 1, so it happens once per shape. Its
            // content comes from FillRandomly after ImageNew.Float, not from the creating call.
            if (radius==1) {
                // Square 32bit:
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);
                instance.Filter(source, sesquare, result1, 4);
                instance.Filter(source, sesquare2, result2, 4);
                // This branch skips LogError, so a float mismatch fails with only the label and
                // writes no debug files.
                if (!ImageTools.areEqual(result1, result2)) {
                    Assertions.fail("Dilate Square Float "+radius);
                }
                source  = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }
            
            
            // Both elements are killed at the end of each radius, after every image type has used
            // them.
            sesquare.Kill();
            sesquare2.Kill();
        }
        
        // Disk:
        for (int radius : radii) {
            
            // Same structure as the square loop, but with shape code -2. The worker counts run 3,
            // 4, 2 across the byte, short and float blocks instead of 2, 3, 4.
            StructuringElement sedisk = new StructuringElement(
                new Object[]{ Integer.valueOf(radius), Integer.valueOf(-2) }
                );
            // As in the square loop, the rebuilt element must be flat and non-iterable for the
            // comparison to mean anything.
            StructuringElement sedisk2 = new StructuringElement(sedisk.getWeightsInt());
            
            Assertions.assertEquals(sedisk2.isFlat(), true);
            Assertions.assertEquals(sedisk2.isIterable(), false);
            
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            instance.Filter(source, sedisk, result1, 3);
            instance.Filter(source, sedisk2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Disk Byte "+radius);
                Assertions.fail("Dilate Disk Byte "+radius);
            }
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);
            instance.Filter(source, sedisk, result1, 4);
            instance.Filter(source, sedisk2, result2, 4);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Disk Short "+radius);
                Assertions.fail("Dilate Disk Short "+radius);
            }
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            if (radius==1) {
                // Float stack for this shape at radius 1 only, filled by FillRandomly and filtered
                // with two workers.
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);
                instance.Filter(source, sedisk, result1, 2);
                instance.Filter(source, sedisk2, result2, 2);
                if (!ImageTools.areEqual(result1, result2)) {
                    Assertions.fail("Dilate Disk Float "+radius);
                }
                source  = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }

            // Killed per radius, like the square elements; instance itself survives into the
            // diagonal loops.
            sedisk.Kill();
            sedisk2.Kill();
        }
        
        // Diagonal 45:
        for (int radius : radii) {
            
            // Shape code -4, in the loop labelled Diagonal 45. The structure and worker counts (3,
            // 4, 2) match the disk loop.
            StructuringElement sediag = new StructuringElement(
                new Object[]{ Integer.valueOf(radius), Integer.valueOf(-4) }
                );
            StructuringElement sediag2 = new StructuringElement(sediag.getWeightsInt());
            
            Assertions.assertEquals(sediag2.isFlat(), true);
            Assertions.assertEquals(sediag2.isIterable(), false);
            
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            instance.Filter(source, sediag, result1, 3);
            instance.Filter(source, sediag2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Diagonal 45 Byte "+radius);
                Assertions.fail("Dilate Diagonal 45 Byte "+radius);
            }
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);
            instance.Filter(source, sediag, result1, 4);
            instance.Filter(source, sediag2, result2, 4);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Diagonal 45 Short "+radius);
                Assertions.fail("Dilate Diagonal 45 Short "+radius);
            }
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            if (radius==1) {
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);
                instance.Filter(source, sediag, result1, 2);
                instance.Filter(source, sediag2, result2, 2);
                if (!ImageTools.areEqual(result1, result2)) {
                    Assertions.fail("Dilate Diagonal 45 Float "+radius);
                }
                source  = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }

            sediag.Kill();
            sediag2.Kill();
        }
        
        // Diagonal 135:
        for (int radius : radii) {
            
            // Shape code -3, in the loop labelled Diagonal 135. Only the code and the labels
            // differ from the previous loop.
            StructuringElement sediag = new StructuringElement(
                new Object[]{ Integer.valueOf(radius), Integer.valueOf(-3) }
                );
            StructuringElement sediag2 = new StructuringElement(sediag.getWeightsInt());
            
            Assertions.assertEquals(sediag2.isFlat(), true);
            Assertions.assertEquals(sediag2.isIterable(), false);
            
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            instance.Filter(source, sediag, result1, 3);
            instance.Filter(source, sediag2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Diagonal 135 Byte "+radius);
                Assertions.fail("Dilate Diagonal 135 Byte "+radius);
            }
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);
            instance.Filter(source, sediag, result1, 4);
            instance.Filter(source, sediag2, result2, 4);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Diagonal 135 Short "+radius);
                Assertions.fail("Dilate Diagonal 135 Short "+radius);
            }
            source  = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            if (radius==1) {
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);
                instance.Filter(source, sediag, result1, 2);
                instance.Filter(source, sediag2, result2, 2);
                if (!ImageTools.areEqual(result1, result2)) {
                    Assertions.fail("Dilate Diagonal 135 Float "+radius);
                }
                source  = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }

            sediag.Kill();
            sediag2.Kill();
        }
        
        // The filter is killed once all shapes are done. ClearAll(true) only runs when no
        // assertion failed, since a failure leaves the method before this point.
        instance.Kill();
        allocator.ClearAll(true);
    }

    /**
     * Utils for Debug: writes the source, both results and their differences as stacks
     * @param src
     * @param res1
     * @param res2
     * @param prefix
     * @throws IOException
     */
    private void LogError(DV src, DV res1, DV res2, String prefix) throws IOException {
        // Each stack is written into "./" under the prefix. Unlike the image overload, WriteStack
        // takes the directory and the name prefix as separate arguments.
        DvIO.WriteStack(  src ,   "./", prefix+" - Source - "    , 6);
        DvIO.WriteStack( res1 ,   "./", prefix+" - Result 1 - "  , 6);
        DvIO.WriteStack( res2 ,   "./", prefix+" - Result 2 - "  , 6);
        // The stack of differences between the two results is written alongside them for
        // inspection.
        DvIO.WriteStack( DvOperations.Differences(res1, res2) , "./", prefix+" - Differences - " , 6);
    }
    
    /**
     * Test of Filter (DV...) method, of class Dilate.
     * Imageset: Random 8bit and 16bit grayscale stacks
     * Test cases: with an imageset of integer images, 
     * it is expected that the result of Filter(Isotropic) == Filter(nonIterable)
     * 
     * @throws java.io.IOException
     */
    @Test
    public void testFilter_4args_2() throws IOException {
        System.out.println("Filter(DV, se, DV, nbCPU)");
        
        // One Dilate instance is shared by the cube and sphere loops and killed at the end.
        Dilate instance = new Dilate();
        
        // Each of the three axes is drawn in 57..71, so one volume holds at most 71*71*71 =
        // 357,911 voxels. This keeps the stack test far smaller than the 2D images.
        int BaseDim = 64;
        int VarDim  = 7;
        
        // Radii stop at 5, below the 2D list, keeping the 3D neighbourhood cost down.
        int[] radii = {1,2,3,5};
        
        // Cube 8bit:
        for (int radius : radii) {
            
            // 3D element from a radius and shape code -1, in the loop labelled Cube. secube2 is
            // rebuilt from its weights and must be flat and not iterable.
            StructuringElement3D secube = new StructuringElement3D(
                new Object[]{ Integer.valueOf(radius), Integer.valueOf(-1) }
                );
            StructuringElement3D secube2 = new StructuringElement3D(secube.getWeightsInt());
            
            Assertions.assertEquals(secube2.isFlat(), true);
            Assertions.assertEquals(secube2.isIterable(), false);
            
            // DvNew.Random takes three sizes, then 1, then a last argument that changes between
            // blocks (8, 16, -32). Those blocks' failure labels say Byte, Short and Float.
            DV source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 8);
            DV result1 = DvNew.Same(source);
            DV result2 = DvNew.Same(source);
            
            // Both calls use two workers here. The next blocks use 3 and 4, so each worker setting
            // meets the same element pair.
            instance.Filter(source, secube, result1, 2);
            instance.Filter(source, secube2, result2, 2);
            
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Cube Byte "+radius);
                Assertions.fail("Dilate Cube Byte "+radius);
            }
            
            // Stacks are freed with Kill rather than the allocator, and the locals are nulled
            // before reuse. This method never calls allocator.ClearAll.
            source.Kill();
            result1.Kill();
            result2.Kill();
            result1 = null;
            result2 = null;
            source = null;
            
            // Cube 16bit:
            source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 16);
            result1 = DvNew.Same(source);
            result2 = DvNew.Same(source);
            instance.Filter(source, secube, result1, 3);
            instance.Filter(source, secube2, result2, 3);
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Cube Short "+radius);
                Assertions.fail("Dilate Cube Short "+radius);
            }
            source.Kill();
            result1.Kill();
            result2.Kill();
            result1 = null;
            result2 = null;
            source = null;

            // The float-labelled stack runs only at radius 1. It is filled by
            // DvOperations.FillRandomly after creation, and a mismatch fails without writing debug
            // stacks.
            if (radius==1) {
                // Cube 32bit:
                source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, -32);
                DvOperations.FillRandomly(source);
                result1 = DvNew.Same(source);
                result2 = DvNew.Same(source);
                instance.Filter(source, secube, result1, 4);
                instance.Filter(source, secube2, result2, 4);
                if (!DvTools.areEqual(result1, result2)) {
                    Assertions.fail("Dilate Cube Float "+radius);
                }
                source.Kill();
                result1.Kill();
                result2.Kill();
                result1 = null;
                result2 = null;
                source = null;
            }
      
            secube.Kill();
            secube2.Kill();
        }
        
        // Sphere 8bit:
        for (int radius : radii) {
            
            // Shape code -2, in the loop labelled Sphere. The worker counts run 3, 4, 2 across its
            // blocks.
            StructuringElement3D sesphere = new StructuringElement3D(
                new Object[]{ Integer.valueOf(radius), Integer.valueOf(-2) }
                );
            StructuringElement3D sesphere2 = new StructuringElement3D(sesphere.getWeightsInt());
            
            Assertions.assertEquals(sesphere2.isFlat(), true);
            Assertions.assertEquals(sesphere2.isIterable(), false);
            
            DV source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 8);
            DV result1 = DvNew.Same(source);
            DV result2 = DvNew.Same(source);
            
            instance.Filter(source, sesphere, result1, 3);
            instance.Filter(source, sesphere2, result2, 3);
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Sphere Byte "+radius);
                Assertions.fail("Dilate Sphere Byte "+radius);
            }
            source.Kill();
            result1.Kill();
            result2.Kill();
            result1 = null;
            result2 = null;
            source = null;
            
            // Sphere 16bit:
            source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 16);
            result1 = DvNew.Same(source);
            result2 = DvNew.Same(source);
            instance.Filter(source, sesphere, result1, 4);
            instance.Filter(source, sesphere2, result2, 4);
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Dilate Sphere Short "+radius);
                Assertions.fail("Dilate Sphere Short "+radius);
            }
            source.Kill();
            result1.Kill();
            result2.Kill();
            result1 = null;
            result2 = null;
            source = null;

            if (radius==1) {
                // Sphere 32bit:
                source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, -32);
                DvOperations.FillRandomly(source);
                result1 = DvNew.Same(source);
                result2 = DvNew.Same(source);
                instance.Filter(source, sesphere, result1, 2);
                instance.Filter(source, sesphere2, result2, 2);
                if (!DvTools.areEqual(result1, result2)) {
                    Assertions.fail("Dilate Sphere Float "+radius);
                }
                source.Kill();
                result1.Kill();
                result2.Kill();
                result1 = null;
                result2 = null;
                source = null;
            }

            sesphere.Kill();
            sesphere2.Kill();
        }
        
        // Frees the filter shared by both 3D loops. This test never calls allocator.ClearAll.
        instance.Kill();
    }
    
    /**
     * Test of Parameters (Object[]) method, of class Dilate.
     */
    @Test
    public void testParameters_ObjectArr() {
    }
    
    /**
     * Test of Filter (byte[]) method, of class Dilate.
     * Dataset: random byte arrays
     * it is expected that the result of Filter(Isotropic) == Filter(nonIterable)
     */
    @Test
    public void testFilter_4args_3() {
        System.out.println("Filter(byte[], se, byte[], nbCPU)");
        
        // The array tests share one pattern: one instance, six radii, shape code -5, one worker,
        // and no debug output on failure.
        Dilate instance = new Dilate();
        
        // Radii reach 23 on arrays of 1011..1037 elements, so the element covers a sizeable share
        // of the signal at the top end.
        int[] radii = {1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            
            // Shape code -5 is used for every one-dimensional array test. se2 is rebuilt from se's
            // weights, as in the image tests.
            StructuringElement se = new StructuringElement(
                    new Object[]{ Integer.valueOf(radius), Integer.valueOf(-5) }
                    );
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            
            Assertions.assertEquals(se2.isFlat(), true);
            Assertions.assertEquals(se2.isIterable(), false);
            // Length is drawn through getRandomDim(1024, 13). The other two arguments are the
            // value bounds passed to RandomByte.
            byte[] source = ArrayNew.RandomByte(getRandomDim(1024, 13), 0, 256);
            byte[] result1 = ArrayNew.Same(source);
            byte[] result2 = ArrayNew.Same(source);
            // The fourth argument is 1 in every array test, so only the element path varies
            // between the two calls.
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            
            // The message names only the radius, and no arrays are written out, so a failure has
            // to be reproduced by rerunning.
            if (!ArrayTools.AreEqual(result1, result2)) {
                Assertions.fail("Dilate Byte "+radius);
            }
            
            // The allocator receives the three arrays, and ClearAll(true) at the end clears what
            // it holds once every radius passes.
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
        }
        
        instance.Kill();
        allocator.ClearAll(true);
    }

    /**
     * Test of Filter (short[]) method, of class Dilate.
     * Dataset: random short arrays
     * it is expected that the result of Filter(Isotropic) == Filter(nonIterable)
     */
    @Test
    public void testFilter_4args_4() {
        System.out.println("Filter(short[], se, short[], nbCPU)");
        
        Dilate instance = new Dilate();
        
        int[] radii = {1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            
            StructuringElement se = new StructuringElement(
                    new Object[]{ Integer.valueOf(radius), Integer.valueOf(-5) }
                    );
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            
            Assertions.assertEquals(se2.isFlat(), true);
            Assertions.assertEquals(se2.isIterable(), false);
            // Same pattern as the byte test, with value bounds 0 and 65536 passed to RandomShort.
            short[] source = ArrayNew.RandomShort(getRandomDim(1024, 13), 0, 65536);
            short[] result1 = ArrayNew.Same(source);
            short[] result2 = ArrayNew.Same(source);
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            
            if (!ArrayTools.AreEqual(result1, result2)) {
                Assertions.fail("Dilate Short "+radius);
            }
            
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
        }
        
        instance.Kill();
        allocator.ClearAll(true);
    }

    /**
     * Test of Filter (int[]) method, of class Dilate.
     * Dataset: random int arrays
     * it is expected that the result of Filter(Isotropic) == Filter(nonIterable)
     */
    @Test
    public void testFilter_4args_5() {
        System.out.println("Filter(int[], se, int[], nbCPU)");
        
        Dilate instance = new Dilate();
        
        int[] radii = {1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            
            StructuringElement se = new StructuringElement(
                    new Object[]{ Integer.valueOf(radius), Integer.valueOf(-5) }
                    );
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            
            Assertions.assertEquals(se2.isFlat(), true);
            Assertions.assertEquals(se2.isIterable(), false);
            // Values are drawn with bounds 0 and 1000001, and the comparison is exact, as for the
            // other integer types.
            int[] source = ArrayNew.RandomInt(getRandomDim(1024, 13), 0, 1000001);
            int[] result1 = ArrayNew.Same(source);
            int[] result2 = ArrayNew.Same(source);
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            
            if (!ArrayTools.AreEqual(result1, result2)) {
                Assertions.fail("Dilate Int "+radius);
            }
            
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
        }
        
        instance.Kill();
        allocator.ClearAll(true);
    }

    /**
     * Test of Filter (double[]) method, of class Dilate.
     * Dataset: random double arrays
     * it is expected that the result of Filter(Isotropic) == Filter(nonIterable)
     */
    @Test
    public void testFilter_4args_6() {
        System.out.println("Filter(double[], se, double[], nbCPU)");
        
        Dilate instance = new Dilate();
        
        int[] radii = {1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            
            StructuringElement se = new StructuringElement(
                    new Object[]{ Integer.valueOf(radius), Integer.valueOf(-5) }
                    );
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            
            Assertions.assertEquals(se2.isFlat(), true);
            Assertions.assertEquals(se2.isIterable(), false);
            // The comparison of doubles is exact. The test relies on flat dilation picking a
            // maximum of source values, so both paths copy the same values and no tolerance is
            // needed.
            double[] source = ArrayNew.RandomDouble(getRandomDim(1024, 13), 0d, 1d);
            double[] result1 = ArrayNew.Same(source);
            double[] result2 = ArrayNew.Same(source);
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            
            if (!ArrayTools.AreEqual(result1, result2)) {
                Assertions.fail("Dilate Double "+radius);
            }
            
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
        }
        
        instance.Kill();
        allocator.ClearAll(true);
    }

    /**
     * Test of Filter (float[]) method, of class Dilate.
     * Dataset: random float arrays
     * it is expected that the result of Filter(Isotropic) == Filter(nonIterable)
     */
    @Test
    public void testFilter_4args_7() {
        System.out.println("Filter(float[], se, float[], nbCPU)");
        
        Dilate instance = new Dilate();
        
        int[] radii = {1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            
            StructuringElement se = new StructuringElement(
                    new Object[]{ Integer.valueOf(radius), Integer.valueOf(-5) }
                    );
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            
            Assertions.assertEquals(se2.isFlat(), true);
            Assertions.assertEquals(se2.isIterable(), false);
            // Float arrays between 0 and 1, compared exactly like the double case.
            float[] source = ArrayNew.RandomFloat(getRandomDim(1024, 13), 0f, 1f);
            float[] result1 = ArrayNew.Same(source);
            float[] result2 = ArrayNew.Same(source);
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            
            if (!ArrayTools.AreEqual(result1, result2)) {
                Assertions.fail("Dilate Float "+radius);
            }
            
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
            
        }
        
        instance.Kill();
        allocator.ClearAll(true);
    }

    /**
     * Test of Parameters (0 args) method, of class Dilate.
     */
    @Test
    public void testParameters_0args() {
    }

    /**
     * Test of BorderEffectSizeX method, of class Dilate.
     * 
     * it is expected that the BorderEffect is equal to the StructuringElement radius
     */
    @Test
    public void testBorderEffectSizeX() {
        System.out.println("BorderEffectSizeX");
        // One instance receives a new element on each of five passes through
        // setStructuringElement, so each check sees only the latest element.
        Dilate instance = new Dilate();
        for (int i=0; i<5; i++) {
            // getRandomDim(13, 11) gives radii in 2..24, so the tested radius is always at least
            // 2.
            int radius = getRandomDim(13, 11);
            instance.setStructuringElement(
                    new StructuringElement(
                        new Object[]{ Integer.valueOf(radius), Integer.valueOf(-1) }
                        )
                    );
            // Expects the x border to equal the radius of an element built with shape code -1.
            Assertions.assertEquals(instance.BorderEffectSizeX(), radius);
        }
        instance.Kill();
    }

    /**
     * Test of BorderEffectSizeY method, of class Dilate.
     * 
     * it is expected that the BorderEffect is equal to the StructuringElement radius
     */
    @Test
    public void testBorderEffectSizeY() {
        System.out.println("BorderEffectSizeY");
        Dilate instance = new Dilate();
        for (int i=0; i<5; i++) {
            int radius = getRandomDim(13, 11);
            instance.setStructuringElement(
                    new StructuringElement(
                        new Object[]{ Integer.valueOf(radius), Integer.valueOf(-1) }
                        )
                    );
            // Same check on the y axis, with the same element shape and radius range.
            Assertions.assertEquals(instance.BorderEffectSizeY(), radius);
        }
        instance.Kill();
    }

    /**
     * Test of BorderEffectSizeZ method, of class Dilate.
     * 
     * it is expected that the BorderEffect is equal to the StructuringElement radius
     */
    @Test
    public void testBorderEffectSizeZ() {
        System.out.println("BorderEffectSizeZ");
        Dilate instance = new Dilate();
        for (int i=0; i<5; i++) {
            // The spread of 12 gives radii in 1..25, so this test can reach radius 1, unlike the x
            // and y tests.
            int radius = getRandomDim(13, 12);
            // A 3D element is set through setStructuringElement3D before BorderEffectSizeZ is
            // read.
            instance.setStructuringElement3D(
                    new StructuringElement3D(
                        new Object[]{ Integer.valueOf(radius), Integer.valueOf(-1) }
                        )
                    );
            Assertions.assertEquals(instance.BorderEffectSizeZ(), radius);
        }
        instance.Kill();
    }
    
    /**
     * An element used on a gray image, then on a colour image of the same width, must be
     * positioned for three bands: the dilated dot keeps its colour.
     */
    @Test
    public void testElementReusedOnAColourImageOfTheSameWidth() {
        // A radius-1 element made with the DISK constant, shared by both Filter calls below.
        StructuringElement se = new StructuringElement(1, StructuringElement.DISK);
        // A new BufferedImage starts with every sample at 0, so the dot set next is the only
        // non-zero pixel.
        BufferedImage colour = new BufferedImage(5, 4, BufferedImage.TYPE_3BYTE_BGR);
        // A single dot at column 2, row 2, with three distinct band values, so a mix-up between
        // bands shows in the result.
        colour.getRaster().setPixel(2, 2, new int[]{ 10, 20, 30 });
        Dilate instance = new Dilate();
        // A gray image of the same 5 by 4 size is filtered first with the same element. The colour
        // call then reuses an element already used on a one-band image of equal width.
        instance.Filter(new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_GRAY), se, 1);
        // This overload returns a new image instead of writing into a given one. The instance is
        // killed right after, and the assertions read only the returned image.
        BufferedImage result = instance.Filter(colour, se, 1);
        instance.Kill();
        // Column 1 is next to the dot, inside radius 1, so the dilated pixel must carry the dot's
        // values band for band: 10, 20, 30.
        Assertions.assertArrayEquals(new int[]{ 10, 20, 30 }, result.getRaster().getPixel(1, 2, (int[]) null));
        // Column 0 is two columns from the dot, outside radius 1, so it must keep the zero
        // background in all three bands.
        Assertions.assertArrayEquals(new int[]{ 0, 0, 0 }, result.getRaster().getPixel(0, 2, (int[]) null));
    }
    
}
