/*
 * Checks the Erode filter by running each input twice and requiring identical outputs: once with a
 * structuring element built from a radius and a shape code, and once with an element rebuilt from
 * that element's integer weights. The cases cover 2D images of three sample types, 3D DV stacks,
 * and byte, short, int, double and float arrays, each over several radii and with sizes drawn by
 * getRandomDim. The last test also checks Dilate, comparing a diamond element against its own
 * cells. On a mismatch, the 2D image and stack tests of the first two sample types write the
 * source, both results and their difference through LogError before failing. A static Chronometer
 * marker set before all tests times the class, and images, arrays and elements are freed through
 * the Allocator or their Kill methods as each case ends.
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import utils.memory.Allocator;
import utils.times.Chronometer;

/**
 * JUnit tests of class Erode
 */
public class ErodeTest {

    /**
     * Releases the BufferedImages and arrays after each case through Release, whose return value
     * is written back into the variable; ClearAll(true) runs at the end of the 2D image and array
     * tests, while the DV tests kill their stacks directly.
     */
    private final Allocator allocator = Allocator.Instance();
    private static final Chronometer chrono = new Chronometer();
    /**
     * Marker id returned by NewMarker; it stays -1 until setUpClass runs, and tearDownClass relies
     * on JUnit calling setUpClass first so it reads a real marker.
     */
    private static int TimePoint = -1;
    
    @BeforeAll
    public static void setUpClass() {
        System.out.println("\n ---------------------------------- Starting test on class Erode ---------------------------------- ");
        // Records the starting marker that tearDownClass reads back to print the elapsed seconds.
        TimePoint = chrono.NewMarker();
    }
    
    @AfterAll
    public static void tearDownClass() {
        // Elapsed time since the marker set in setUpClass, so it spans every test of the class and
        // not one test alone.
        System.out.println("Class Erode tests done in "+chrono.getTimeSinceMarker(TimePoint)+"s.\n\n");
    }
    
    /**
     * Get a random dimension (uniform law).
     *
     * @param base Default dimension value.
     * @param var Variation of the dimension.
     * @return a random dimension.
     */
    private int getRandomDim(int base, int var) {
        // Picks a sign with even odds, then rounds Math.random()*var to the nearest integer, so
        // the result lies between base-var and base+var; with base 256 and var 13 the offset is 0
        // to 13 and a side falls between 243 and 269.
        return base + (Math.random() < 0.5 ? -1 : +1) * (int) (Math.random() * var + 0.5d);
    }
    
    /**
     * A procedure that saves 2D BufferedImages when an error happens.
     * 
     * @param src 
     *     The source 2D image.
     * @param res1 
     *     The first result.
     * @param res2 
     *     The second result.
     * @param prefix 
     *     The image name prefix.
     * 
     * @throws IOException 
     *     If an image cannot be written.
     */
    private void LogError(BufferedImage src, BufferedImage res1, BufferedImage res2, String prefix) throws IOException {
        // Writes the source and both results under the given prefix so a failing case can be
        // inspected after the run; the file names differ only by their suffix.
        ImageIO.Write(src, prefix + " - Source.png", 6);
        ImageIO.Write(res1, prefix + " - Result 1.png", 6);
        ImageIO.Write(res2, prefix + " - Result 2.png", 6);  
        // The fourth file comes from ImageOperations.Differences of the two results, showing where
        // they disagree.
        ImageIO.Write(ImageOperations.Differences(res1, res2), prefix + " - Differences.png", 6);
    }
    
    /**
     * Test of Filter method, of class Erode.
     * BufferedImage example.
     * 
     * @throws IOException 
     *     If an error image cannot be written.
     */
    @Test
    public void testFilter_4args_1() throws IOException {
        // Each case pairs an element built from a shape code with one rebuilt from its weights,
        // and Filter must give the same image with both.
        System.out.println("Filter(BufferedImage, se, BufferedImage, nbCPU)");
        // One Erode instance serves every shape, radius and image type of this test and is killed
        // only at the end.
        Erode instance = new Erode();
        // Each side is drawn separately between 243 and 269 pixels through getRandomDim, so width
        // and height often differ from each other and from one case to the next.
        int BaseDim = 256;
        int VarDim = 13;
        // Test image with different square structuring elements.
        int[] radii = new int[]{1, 2, 3, 5, 7, 11};
        // For each radius the Byte and Short images always run, and the Float image runs only when
        // the radius is 1.
        for (int radius : radii) {
            // The Object array holds the radius and a shape code; per the comment above, code -1
            // is the square case.
            StructuringElement sesquare = new StructuringElement(new Object[]{radius, -1});
            // Rebuilt from the first element's integer weights alone, so both describe the same
            // neighbourhood, but this one carries no shape code.
            StructuringElement sesquare2 = new StructuringElement(sesquare.getWeightsInt());
            // The weight-built element must report flat and not iterable before it is used as the
            // reference for comparison.
            assertEquals(sesquare2.isFlat(), true);
            assertEquals(sesquare2.isIterable(), false);
            
            // Type 10 is the case the failure message labels Byte; each new image gets its own
            // random width and height.
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            // Separate output images made by ImageNew.Same from the source, one for each element,
            // so the two Filter calls never share a target.
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            
            // Same source and same CPU count for both calls, so the structuring element is the
            // only thing that differs between result1 and result2.
            instance.Filter(source, sesquare, result1, 2);
            instance.Filter(source, sesquare2, result2, 2);
            // Any pixel difference writes the four images and fails with a label naming the shape,
            // the sample type and the radius.
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Square Byte " + radius);
                fail("Square Byte " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 2nd type of image
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);

            // This pass runs with 3 CPUs instead of 2, so the comparison also covers a different
            // CPU count.
            instance.Filter(source, sesquare, result1, 3);
            instance.Filter(source, sesquare2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Square Short " + radius);
                fail("Square Short " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 3rd type of image (if accepted) : ImageFloatTI
            if (radius == 1) {
                // Created with ImageNew.Float and then given random content by FillRandomly before
                // filtering.
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);

                // The float pass uses 4 CPUs for both calls.
                instance.Filter(source, sesquare, result1, 4);
                instance.Filter(source, sesquare2, result2, 4);
                if (!ImageTools.areEqual(result1, result2)) {
                    fail("Square Float " + radius);
                }
                // Destroying the images
                source = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }        
            // Both elements are killed at the end of each radius, after every image that used them
            // has been released.
            sesquare.Kill();
            sesquare2.Kill();
        }
        
        // Test image with different disk structuring elements.
        for (int radius : radii) {
            // Shape code -2 is the disk case; the CPU counts for the Byte, Short and Float passes
            // become 3, 4 and 2.
            StructuringElement sedisk = new StructuringElement(new Object[]{radius, -2});
            StructuringElement sedisk2 = new StructuringElement(sedisk.getWeightsInt());
            assertEquals(sedisk2.isFlat(), true);
            assertEquals(sedisk2.isIterable(), false);

            // Same Byte, Short and Float sequence as the square block, with its own random sizes.
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            
            instance.Filter(source, sedisk, result1, 3);
            instance.Filter(source, sedisk2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Disk Byte " + radius);
                fail("Disk Byte " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 2nd type of image
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);

            instance.Filter(source, sedisk, result1, 4);
            instance.Filter(source, sedisk2, result2, 4);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Disk Short " + radius);
                fail("Disk Short " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 3rd type of image (if accepted) : ImageFloatTI
            if (radius == 1) {
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);

                instance.Filter(source, sedisk, result1, 2);
                instance.Filter(source, sedisk2, result2, 2);
                if (!ImageTools.areEqual(result1, result2)) {
                    fail("Disk Float " + radius);
                }
                // Destroying the images
                source = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }
            sedisk.Kill();
            sedisk2.Kill();
        }
        
        // Test image with different diagonal structuring elements (45°).
        for (int radius : radii) {
            // Shape code -4 is the case the messages label Diagonal 45; the sequence and CPU
            // counts match the disk block.
            StructuringElement sediag = new StructuringElement(new Object[]{radius, -4});
            StructuringElement sediag2 = new StructuringElement(sediag.getWeightsInt());
            assertEquals(sediag2.isFlat(), true);
            assertEquals(sediag2.isIterable(), false);
            
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            
            instance.Filter(source, sediag, result1, 3);
            instance.Filter(source, sediag2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Diagonal 45 Byte " + radius);
                fail("Diagonal 45 Byte " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 2nd type of image
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);

            instance.Filter(source, sediag, result1, 4);
            instance.Filter(source, sediag2, result2, 4);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Diagonal 45 Short " + radius);
                fail("Diagonal 45 Short " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 3rd type of image (if accepted) : ImageFloatTI
            if (radius == 1) {
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);

                instance.Filter(source, sediag, result1, 2);
                instance.Filter(source, sediag2, result2, 2);
                if (!ImageTools.areEqual(result1, result2)) {
                    fail("Diagonal 45 Float " + radius);
                }
                // Destroying the images
                source = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }
            sediag.Kill();
            sediag2.Kill();
        }
        
        // Test image with different diagonal structuring elements (135°).
        for (int radius : radii) {
            // Identical to the 45 degree block except for shape code -3 and the Diagonal 135
            // labels.
            StructuringElement sediag = new StructuringElement(new Object[]{radius, -3});
            StructuringElement sediag2 = new StructuringElement(sediag.getWeightsInt());
            assertEquals(sediag2.isFlat(), true);
            assertEquals(sediag2.isIterable(), false);
            
            BufferedImage source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 10);
            BufferedImage result1 = ImageNew.Same(source);
            BufferedImage result2 = ImageNew.Same(source);
            
            instance.Filter(source, sediag, result1, 3);
            instance.Filter(source, sediag2, result2, 3);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Diagonal 135 Byte " + radius);
                fail("Diagonal 135 Byte " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 2nd type of image
            source = ImageNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 11);
            result1 = ImageNew.Same(source);
            result2 = ImageNew.Same(source);

            instance.Filter(source, sediag, result1, 4);
            instance.Filter(source, sediag2, result2, 4);
            if (!ImageTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Diagonal 135 Short " + radius);
                fail("Diagonal 135 Short " + radius);
            }
            // Destroying the images
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);

            // Retrying for a 3rd type of image (if accepted) : ImageFloatTI
            if (radius == 1) {
                source = ImageNew.Float(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1);
                ImageOperations.FillRandomly(source);
                result1 = ImageNew.Same(source);
                result2 = ImageNew.Same(source);

                instance.Filter(source, sediag, result1, 2);
                instance.Filter(source, sediag2, result2, 2);
                if (!ImageTools.areEqual(result1, result2)) {
                    fail("Diagonal 135 Float " + radius);
                }
                // Destroying the images
                source = allocator.Release(source);
                result1 = allocator.Release(result1);
                result2 = allocator.Release(result2);
            }
            sediag.Kill();
            sediag2.Kill();
        }
        
        // The filter is killed, then ClearAll(true) runs once every image of this test has been
        // released.
        instance.Kill();
        allocator.ClearAll(true);
    }
    
    /**
     * A procedure that saves 3D stacks when an error happens.
     * 
     * @param src 
     *     The source 3D stack.
     * @param res1 
     *     The first result.
     * @param res2 
     *     The second result.
     * @param prefix 
     *     The image name prefix.
     * 
     * @throws IOException 
     *     If an image cannot be written.
     */
    private void LogError(DV src, DV res1, DV res2, String prefix) throws IOException {
        // Each stack is written to the current directory, with the prefix as the start of its file
        // names, one call per stack.
        DvIO.WriteStack(src, "./", prefix+" - Source - ", 6);
        DvIO.WriteStack(res1, "./", prefix+" - Result 1 - ", 6);
        DvIO.WriteStack(res2, "./", prefix+" - Result 2 - ", 6);
        // The fourth stack comes from DvOperations.Differences of the two results.
        DvIO.WriteStack(DvOperations.Differences(res1, res2), "./", prefix+" - Differences - ", 6);
    }
    
    /**
     * Test of Filter method, of class Erode.
     * DV example.
     * 
     * @throws IOException 
     *     If an error image cannot be written.
     */
    @Test 
    public void testFilter_4args_2() throws IOException {
        // Same paired-element scheme as the 2D test, applied to DV stacks with
        // StructuringElement3D.
        System.out.println("Filter(DV, se, DV, nbCPU)");
        Erode instance = new Erode();
        // Each of the three sides is drawn separately between 57 and 71 through getRandomDim(64,
        // 7).
        int BaseDim = 64;
        int VarDim = 7;
        // Test image with different square structuring elements.
        int[] radii = new int[]{1, 2, 3, 5};
        for (int radius : radii) {
            // StructuringElement3D with shape code -1, the case the messages label Square.
            StructuringElement3D secube = new StructuringElement3D(new Object[]{radius, -1});
            // Built from the weights of secube; it must also report flat and not iterable.
            StructuringElement3D secube2 = new StructuringElement3D(secube.getWeightsInt());
            assertEquals(secube2.isFlat(), true);
            assertEquals(secube2.isIterable(), false);
            
            // The last argument 8 goes with the Byte label; 16 and -32 below go with Short and
            // Float.
            DV source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 8);
            DV result1 = DvNew.Same(source);
            DV result2 = DvNew.Same(source);
            
            // Both calls use the same CPU count; it is 2 for the Byte pass, 3 for Short and 4 for
            // Float.
            instance.Filter(source, secube, result1, 2);
            instance.Filter(source, secube2, result2, 2);
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Square Byte " + radius);
                fail("Square Byte " + radius);
            }
            // Destroying the stacks
            source.Kill(); result1.Kill(); result2.Kill();
            source = null; result1 = null; result2 = null;

            // Retrying for a 2nd type of stack
            source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 16);
            result1 = DvNew.Same(source);
            result2 = DvNew.Same(source);
            
            instance.Filter(source, secube, result1, 3);
            instance.Filter(source, secube2, result2, 3);
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Square Short " + radius);
                fail("Square Short " + radius);
            }
            // Destroying the stacks
            source.Kill(); result1.Kill(); result2.Kill();
            source = null; result1 = null; result2 = null;
        
            // Retrying for a 3rd type of stack : DvFloat
            if (radius == 1) {
                // Created with DvNew.Random like the others, then refilled by
                // DvOperations.FillRandomly before filtering.
                source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, -32);
                DvOperations.FillRandomly(source);
                result1 = DvNew.Same(source);
                result2 = DvNew.Same(source);
                
                instance.Filter(source, secube, result1, 4);
                instance.Filter(source, secube2, result2, 4);
                // A Float mismatch fails without writing the stacks.
                if (!DvTools.areEqual(result1, result2)) {
                    fail("Square Float " + radius);
                }
                // Destroying the stacks
                source.Kill(); result1.Kill(); result2.Kill();
                source = null; result1 = null; result2 = null;
            }
            secube.Kill(); 
            secube2.Kill();
        }
        
        // Test image with different disk structuring elements.
        for (int radius : radii) {
            // Shape code -2, labelled Sphere here; its CPU counts are 3, 4 and 2.
            StructuringElement3D sesphere = new StructuringElement3D(new Object[]{radius, -2});
            StructuringElement3D sesphere2 = new StructuringElement3D(sesphere.getWeightsInt());
            assertEquals(sesphere2.isFlat(), true);
            assertEquals(sesphere2.isIterable(), false);
            
            DV source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 8);
            DV result1 = DvNew.Same(source);
            DV result2 = DvNew.Same(source);
            
            instance.Filter(source, sesphere, result1, 3);
            instance.Filter(source, sesphere2, result2, 3);
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Sphere Byte " + radius);
                fail("Sphere Byte " + radius);
            }
            // Destroying the stacks
            source.Kill(); result1.Kill(); result2.Kill();
            source = null; result1 = null; result2 = null;

            // Retrying for a 2nd type of stack
            source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 16);
            result1 = DvNew.Same(source);
            result2 = DvNew.Same(source);
            
            instance.Filter(source, sesphere, result1, 4);
            instance.Filter(source, sesphere2, result2, 4);
            if (!DvTools.areEqual(result1, result2)) {
                LogError(source, result1, result2, "Sphere Short " + radius);
                fail("Sphere Short " + radius);
            }
            // Destroying the stacks
            source.Kill(); result1.Kill(); result2.Kill();
            source = null; result1 = null; result2 = null;
        
            // Retrying for a 3rd type of stack : DvFloat
            if (radius == 1) {
                source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, -32);
                DvOperations.FillRandomly(source);
                result1 = DvNew.Same(source);
                result2 = DvNew.Same(source);
                
                instance.Filter(source, sesphere, result1, 2);
                instance.Filter(source, sesphere2, result2, 2);
                if (!DvTools.areEqual(result1, result2)) {
                    fail("Sphere Float " + radius);
                }
                // Destroying the stacks
                source.Kill(); result1.Kill(); result2.Kill();
                source = null; result1 = null; result2 = null;
            }
            sesphere.Kill();
            sesphere2.Kill();
        }

        // No ClearAll follows, because no stack of this test was released through the allocator.
        instance.Kill();
    }

    /**
     * Test of Filter method, of class Erode.
     * byte array example.
     */
    @Test
    public void testFilter_4args_3() {
        // Array cases use a 2D StructuringElement with shape code -5, radii up to 23 and a single
        // CPU.
        System.out.println("Filter(byte[], se, byte[], nbCPU)");
        Erode instance = new Erode();
        
        int[] radii = new int[]{1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            StructuringElement se = new StructuringElement(new Object[]{radius, -5});
            // Reference element rebuilt from the weights, as in the image tests.
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            assertEquals(se2.isFlat(), true);
            assertEquals(se2.isIterable(), false);
            
            // Generating the data for test
            byte[] source = ArrayNew.RandomByte(getRandomDim(1024, 13), 0, 256);
            byte[] result1 = ArrayNew.Same(source);
            byte[] result2 = ArrayNew.Same(source);
            
            // nbCPU is 1 for both calls of every array case.
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            // An array mismatch fails with only the type and the radius; nothing is written to
            // disk.
            if (!ArrayTools.AreEqual(result1, result2)) {
                fail("Byte " + radius);
            }
            // Destroying the arrays
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
        }
        instance.Kill();
        // ClearAll(true) runs after every array of the test has been released.
        allocator.ClearAll(true);
    }

    /**
     * Test of Filter method, of class Erode.
     * short array example.
     */
    @Test
    public void testFilter_4args_4() {
        System.out.println("Filter(short[], se, short[], nbCPU)");
        Erode instance = new Erode();
        
        int[] radii = new int[]{1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            StructuringElement se = new StructuringElement(new Object[]{radius, -5});
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            assertEquals(se2.isFlat(), true);
            assertEquals(se2.isIterable(), false);
            
            // Generating the data for test
            short[] source = ArrayNew.RandomShort(getRandomDim(1024, 13), 0, 256 * 256);
            short[] result1 = ArrayNew.Same(source);
            short[] result2 = ArrayNew.Same(source);
            
            // Same single-CPU pairing as the byte array test.
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            if (!ArrayTools.AreEqual(result1, result2)) {
                fail("Short "+radius);
            }
            // Destroying the arrays
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
        }
        instance.Kill();
        allocator.ClearAll(true);
    }
    
    /**
     * Test of Filter method, of class Erode.
     * int array example.
     */
    @Test
    public void testFilter_4args_5() {
        System.out.println("Filter(int[], se, int[], nbCPU)");
        Erode instance = new Erode();
        
        int[] radii = new int[]{1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            StructuringElement se = new StructuringElement(new Object[]{radius, -5});
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            assertEquals(se2.isFlat(), true);
            assertEquals(se2.isIterable(), false);
            
            // Generating the data for test
            int[] source = ArrayNew.RandomInt(getRandomDim(1024, 13), 0, 1000001);
            int[] result1 = ArrayNew.Same(source);
            int[] result2 = ArrayNew.Same(source);
            
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            if (!ArrayTools.AreEqual(result1, result2)) {
                fail("Int "+radius);
            }
            // Destroying the arrays
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
        }
        instance.Kill();
        allocator.ClearAll(true);
    }
    
    /**
     * Test of Filter method, of class Erode.
     * double array example.
     */
    @Test
    public void testFilter_4args_6() {
        System.out.println("Filter(double[], se, double[], nbCPU)");
        Erode instance = new Erode();
        
        int[] radii = new int[]{1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            StructuringElement se = new StructuringElement(new Object[]{radius, -5});
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            assertEquals(se2.isFlat(), true);
            assertEquals(se2.isIterable(), false);
            
            // Generating the data for test
            double[] source = ArrayNew.RandomDouble(getRandomDim(1024, 13), 0.0, 1.0);
            double[] result1 = ArrayNew.Same(source);
            double[] result2 = ArrayNew.Same(source);
            
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            if (!ArrayTools.AreEqual(result1, result2)) {
                fail("Double "+radius);
            }
            // Destroying the arrays
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
        }
        instance.Kill();
        allocator.ClearAll(true);
    }
    
    /**
     * Test of Filter method, of class Erode.
     * float array example.
     */
    @Test
    public void testFilter_4args_7() {
        System.out.println("Filter(float[], se, float[], nbCPU)");
        Erode instance = new Erode();
        
        int[] radii = new int[]{1, 2, 3, 7, 11, 23};
        for (int radius : radii) {
            StructuringElement se = new StructuringElement(new Object[]{radius, -5});
            StructuringElement se2 = new StructuringElement(se.getWeightsInt());
            assertEquals(se2.isFlat(), true);
            assertEquals(se2.isIterable(), false);
            
            // Generating the data for test
            float[] source = ArrayNew.RandomFloat(getRandomDim(1024, 13), 0.0F, 1.0F);
            float[] result1 = ArrayNew.Same(source);
            float[] result2 = ArrayNew.Same(source);
            
            instance.Filter(source, se, result1, 1);
            instance.Filter(source, se2, result2, 1);
            if (!ArrayTools.AreEqual(result1, result2)) {
                fail("Float "+radius);
            }
            // Destroying the arrays
            source = allocator.Release(source);
            result1 = allocator.Release(result1);
            result2 = allocator.Release(result2);
        }
        instance.Kill();
        allocator.ClearAll(true);
    }

    /**
     * Test of Parameters method, of class Erode.
     */
    @Test
    public void testParameters_ObjectArr() {
        // useless for the moment. See testParameters_0args().
    }
    
    /**
     * Test of Parameters method, of class Erode.
     */
    @Test
    public void testParameters_0args() {
        // Waiting for an implementation of Erode requiring parameters.
    }
    
    /**
     * Test of BorderEffectSizeX method, of class Erode.
     */
    @Test
    public void testBorderEffectSizeX() {
        System.out.println("BorderEffectSizeX");
        Erode instance = new Erode();
        // getRandomDim(13, 11) gives a radius from 2 to 24.
        int radius = getRandomDim(13, 11);
        instance.setStructuringElement(new StructuringElement(new Object[]{radius, -1}));
        // For shape code -1, the X border size reported by the filter must equal the radius used
        // to build its element.
        assertEquals(instance.BorderEffectSizeX(), radius);
        
        radius = getRandomDim(13, 11);
        // A second element with code -2 is set on the same instance before the next check.
        instance.setStructuringElement(new StructuringElement(new Object[]{radius, -2}));
        assertEquals(instance.BorderEffectSizeX(), radius);
        
        instance.Kill();
    }
    
    /**
     * Test of BorderEffectSizeY method, of class Erode.
     */
    @Test
    public void testBorderEffectSizeY() {        
        System.out.println("BorderEffectSizeY");
        Erode instance = new Erode();
        // Same radius range as the X test, from 2 to 24.
        int radius = getRandomDim(13, 11);
        instance.setStructuringElement(new StructuringElement(new Object[]{radius, -1}));
        // For shape code -1, the Y border size must equal the radius as well.
        assertEquals(instance.BorderEffectSizeY(), radius);
        
        radius = getRandomDim(13, 11);
        instance.setStructuringElement(new StructuringElement(new Object[]{radius, -2}));
        assertEquals(instance.BorderEffectSizeY(), radius);
        
        instance.Kill();
    }

    /**
     * Test of BorderEffectSizeZ method, of class Erode.
     */
    @Test
    public void testBorderEffectSizeZ() {
        // The 2D image operator does not benefit from Z BorderEffectSize
    }

    /**
     * Diamond of order k erodes and dilates by its own cells |dx|+|dy| <= k, 8 and 16 bit (the
     * diagonal passes clip at the border, so the k-wide border strip is left out).
     */
    @Test
    public void testDiamondMatchesItsOwnCells() {
        // A fixed seed of 16 makes the pixel data the same on every run, unlike the Math.random
        // sizes used by the other tests.
        java.util.Random random = new java.util.Random(16);
        Erode erode = new Erode();
        Dilate dilate = new Dilate();
        // Runs 8-bit and 16-bit gray images, each with diamond orders 1 to 4.
        for (int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY})
            for (int k = 1; k <= 4; k++) {
                // The image is 37 by 29 pixels, and every sample is set below, up to 255 or 65535
                // depending on the type.
                BufferedImage source = new BufferedImage(37, 29, type);
                for (int y = 0; y < 29; y++)
                    for (int x = 0; x < 37; x++)
                        source.getRaster().setSample(x, y, 0, random.nextInt(type == BufferedImage.TYPE_BYTE_GRAY ? 256 : 65536));
                // Built from the order k and the StructuringElement.DIAMOND constant, instead of
                // the Object array form used above.
                StructuringElement se = new StructuringElement(k, StructuringElement.DIAMOND);
                // Rebuilt from the diamond's integer weights, so it holds the same cells with no
                // shape attached.
                StructuringElement cells = new StructuringElement(se.getWeightsInt());
                // The three-argument Filter returns a new image; r holds erode by se, erode by
                // cells, dilate by se and dilate by cells, in that order.
                BufferedImage[] r = {erode.Filter(source, se, 2), erode.Filter(source, cells, 2), dilate.Filter(source, se, 2), dilate.Filter(source, cells, 2)};
                // Only pixels at least k from every edge are compared; for k = 4 that is x 4..32
                // and y 4..24. The inner loop takes i = 0 and 2, so r[1] is checked against r[0]
                // for erosion and r[3] against r[2] for dilation, with the cells result as the
                // expected value.
                for (int y = k; y < 29 - k; y++)
                    for (int x = k; x < 37 - k; x++)
                        for (int i = 0; i < 4; i += 2)
                            assertEquals(r[i + 1].getRaster().getSample(x, y, 0), r[i].getRaster().getSample(x, y, 0), (i == 0 ? "erode" : "dilate") + " order " + k + " at " + x + "," + y);
            }
        // Both filters are killed once, after all types and orders have run.
        erode.Kill();
        dilate.Kill();
    }
    
}
