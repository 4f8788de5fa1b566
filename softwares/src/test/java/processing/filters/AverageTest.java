/*
 * Checks that Average gives the same output whichever computation path the wrapped convolution
 * uses. For each mask, a random image is filtered once with null and once with each transform
 * object in the second Parameters slot, each run with a different nbCPU. Results are compared
 * after a border as wide as the mask order is cut off. The 2D test compares four results pairwise
 * and saves the images of any mismatch before failing; the 3D test compares three. A shared
 * Chronometer marker times the whole class.
 */
package processing.filters;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.IOException;

import mathematics.fourier.Butterfly;
import mathematics.fourier.JTransformsComplex;
import mathematics.fourier.JTransformsReal;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utils.memory.Allocator;
import utils.times.Chronometer;

public class AverageTest
{
	private final Allocator allocator = Allocator.Instance();
	/**
	 * Static because the class-level setup and teardown hooks, which must be static, read it.
	 */
	private static final Chronometer chrono = new Chronometer();
	/**
	 * Stays -1 until setUpClass stores the marker that tearDownClass measures from.
	 */
	private static int TimePoint = -1;

	@BeforeAll
	public static void setUpClass()
	{
		System.out.println("\n ---------------------------------- Starting test on class Average ---------------------------------- ");
		TimePoint = chrono.NewMarker();
	}

	@AfterAll
	public static void tearDownClass()
	{
		System.out.println("Class Average tests done in " + chrono.getTimeSinceMarker(TimePoint) + "s.\n\n");
	}

	private int getRandomDim(int base, int variation)
	{
		// Returns base plus or minus a rounded share of variation. The magnitude
		// (int)(random*variation+0.5) lies in 0..variation, so base 256 and variation 13 give 243
		// to 269. For example, a first draw of 0.3 picks minus and a second draw of 0.7 gives
		// (int)9.6 = 9, so the result is 247.
		return base + (Math.random() < 0.5 ? -1 : 1) * (int)(Math.random() * variation + 0.5);
	}

	private void LogError(BufferedImage src, BufferedImage res1, BufferedImage res2, String prefix) throws IOException
	{
		// Writes the source, both results and their difference under the given prefix, so a
		// failure leaves the images needed to see where the outputs diverge.
		ImageIO.Write(src, prefix + " - Source.png", 6);
		ImageIO.Write(res1, prefix + " - Result 1.png", 6);
		ImageIO.Write(res2, prefix + " - Result 2.png", 6);

		BufferedImage diff = ImageOperations.Differences(res1, res2);
		ImageIO.Write(diff, prefix + " - Differences.png", 6);
	}

	@Test
	public void testFilter_BufferedImage_int() throws IOException
	{
		System.out.println("Filter(BufferedImage, nbCPU)");

		Average instance = new Average();
		// Masks of several radii for each of the element types -1, -2, -5, -6 and -8, all given
		// uniform weights by CreateMask.
		StructuringElement[] ses = {
			Average.CreateMask(1, -1),
			Average.CreateMask(3, -1),
			Average.CreateMask(7, -1),

			Average.CreateMask(1, -2),
			Average.CreateMask(5, -2),
			Average.CreateMask(11, -2),

			Average.CreateMask(4, -5),
			Average.CreateMask(7, -5),

			Average.CreateMask(3, -6),
			Average.CreateMask(6, -6),

			Average.CreateMask(3, -8)
		};
		BufferedImage source, res1, res2, res3, res4;
		String text;
		int BaseDim = 256;
		int VarDim = 13;
		int sx, sy, width, height;
		Butterfly butterfly = new Butterfly();
		JTransformsReal jtr = new JTransformsReal(false, true);
		JTransformsComplex jtc = new JTransformsComplex();

		for(StructuringElement se : ses)
		{
			source = ImageNew.Random(getRandomDim(256, 13), getRandomDim(256, 13), 10);
			sx = se.getOrder();
			sy = se.getOrder();
			// A border as wide as the mask order is cut from each side; for a width of 250 and
			// order 7, the kept region starts at x = 7 and is 236 pixels wide.
			width = source.getWidth() - 2 * sx;
			height = source.getHeight() - 2 * sy;

			// The same instance is reconfigured four times with the same mask, changing only the
			// second parameter, and each run uses a different nbCPU so the thread split varies
			// too.
			instance.Parameters(se, null, -1);
			res1 = ImageNew.SubImageWH(instance.Filter(source, 4), sx, sy, width, height);

			instance.Parameters(se, butterfly, -1);
			res2 = ImageNew.SubImageWH(instance.Filter(source, 3), sx, sy, width, height);

			instance.Parameters(se, jtr, -1);
			res3 = ImageNew.SubImageWH(instance.Filter(source, 5), sx, sy, width, height);

			instance.Parameters(se, jtc, -1);
			res4 = ImageNew.SubImageWH(instance.Filter(source, 6), sx, sy, width, height);

			// All six pairs are compared, so a failure message names exactly which two
			// configurations differ.
			if(!ImageTools.areEqual(res1, res2))
			{
				text = "Average Byte, 1 vs 2, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res1, res2, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res1, res3))
			{
				text = "Average Byte, 1 vs 3, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res1, res3, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res1, res4))
			{
				text = "Average Byte, 1 vs 4, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res1, res4, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res2, res3))
			{
				text = "Average Byte, 2 vs 3, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res2, res3, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res2, res4))
			{
				text = "Average Byte, 2 vs 4, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res2, res4, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res3, res4))
			{
				text = "Average Byte, 3 vs 4, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res3, res4, text);
				Assertions.fail(text);
			}

			// Dropping the references lets the large images be collected before the next mask's
			// images are made.
			res4 = null;
			res3 = null;
			res2 = null;
			res1 = null;
			source = null;
		}

		for(StructuringElement se : ses)
		{
			// The same checks again, with 11 as the last ImageNew.Random argument; the messages
			// below label this case UShort.
			source = ImageNew.Random(getRandomDim(256, 13), getRandomDim(256, 13), 11);
			sx = se.getOrder();
			sy = se.getOrder();
			width = source.getWidth() - 2 * sx;
			height = source.getHeight() - 2 * sy;

			instance.Parameters(se, null, -1);
			res1 = ImageNew.SubImageWH(instance.Filter(source, 4), sx, sy, width, height);

			instance.Parameters(se, butterfly, -1);
			res2 = ImageNew.SubImageWH(instance.Filter(source, 3), sx, sy, width, height);

			instance.Parameters(se, jtr, -1);
			res3 = ImageNew.SubImageWH(instance.Filter(source, 5), sx, sy, width, height);

			instance.Parameters(se, jtc, -1);
			res4 = ImageNew.SubImageWH(instance.Filter(source, 6), sx, sy, width, height);

			if(!ImageTools.areEqual(res1, res2))
			{
				text = "Average UShort, 1 vs 2, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res1, res2, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res1, res3))
			{
				text = "Average UShort, 1 vs 3, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res1, res3, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res1, res4))
			{
				text = "Average UShort, 1 vs 4, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res1, res4, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res2, res3))
			{
				text = "Average UShort, 2 vs 3, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res2, res3, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res2, res4))
			{
				text = "Average UShort, 2 vs 4, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res2, res4, text);
				Assertions.fail(text);
			}
			if(!ImageTools.areEqual(res3, res4))
			{
				text = "Average UShort, 3 vs 4, type=" + se.getType() + ", order=" + se.getOrder();
				LogError(source, res3, res4, text);
				Assertions.fail(text);
			}

			res4 = null;
			res3 = null;
			res2 = null;
			res1 = null;
			source = null;
		}
	}

	@Test
	public void testFilter_DV_int()
	{
		System.out.println("Filter(DV, nbCPU)");

		Average instance = new Average();
		// 3D masks for element types -1 and -2 at several radii, given uniform weights by
		// CreateMask3D.
		StructuringElement3D[] ses = {
			Average.CreateMask3D(1, -1),
			Average.CreateMask3D(3, -1),
			Average.CreateMask3D(6, -1),

			Average.CreateMask3D(1, -2),
			Average.CreateMask3D(4, -2),
			Average.CreateMask3D(11, -2)
		};
		DV source, res1, res2, res3;
		int BaseDim = 128;
		int VarDim = 13;
		int sx, sy, sz;
		int sizex, sizey, sizez;
		JTransformsReal jtr = new JTransformsReal(false, true);
		JTransformsComplex jtc = new JTransformsComplex();

		for(StructuringElement3D se : ses)
		{
			// Each dimension is drawn around 128 by getRandomDim, with 1 and 8 as the last
			// DvNew.Random arguments.
			source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 8);
			sx = se.getOrder();
			sy = se.getOrder();
			sz = se.getOrder();
			// The crop removes the mask order from both ends of each axis, so a size of 130 with
			// order 11 keeps 108 samples starting at 11.
			sizex = source.SizeX - 2 * sx;
			sizey = source.SizeY - 2 * sy;
			sizez = source.SizeZ - 2 * sz;

			// Only three configurations run here: null, then the complex transform, then the real
			// transform.
			instance.Parameters(se, null, -1);
			res1 = DvNew.Crop(instance.Filter(source, 4), sx, sy, sz, sizex, sizey, sizez);
			
			instance.Parameters(se, jtc, -1);
			res2 = DvNew.Crop(instance.Filter(source, 6), sx, sy, sz, sizex, sizey, sizez);

			instance.Parameters(se, jtr, -1);
			res3 = DvNew.Crop(instance.Filter(source, 5), sx, sy, sz, sizex, sizey, sizez);

			// These three comparisons cover every pair of the three results.
			if(!DvTools.areEqual(res1, res2))
			{
				Assertions.fail("Average 3D Byte, 1 vs 2, type=" + se.getType() + ", order=" + se.getOrder());
			}
			if(!DvTools.areEqual(res1, res3))
			{
				Assertions.fail("Average 3D Byte, 1 vs 3, type=" + se.getType() + ", order=" + se.getOrder());
			}
			if(!DvTools.areEqual(res2, res3))
			{
				Assertions.fail("Average 3D Byte, 2 vs 3, type=" + se.getType() + ", order=" + se.getOrder());
			}

			res3 = null;
			res2 = null;
			res1 = null;
			source = null;
		}

		for(StructuringElement3D se : ses)
		{
			// Repeats the volume checks with 16 in place of 8 as the last DvNew.Random argument.
			source = DvNew.Random(getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), getRandomDim(BaseDim, VarDim), 1, 16);
			sx = se.getOrder();
			sy = se.getOrder();
			sz = se.getOrder();
			sizex = source.SizeX - 2 * sx;
			sizey = source.SizeY - 2 * sy;
			sizez = source.SizeZ - 2 * sz;

			instance.Parameters(se, null, -1);
			res1 = DvNew.Crop(instance.Filter(source, 4), sx, sy, sz, sizex, sizey, sizez);

			instance.Parameters(se, jtc, -1);
			res2 = DvNew.Crop(instance.Filter(source, 6), sx, sy, sz, sizex, sizey, sizez);

			instance.Parameters(se, jtr, -1);
			res3 = DvNew.Crop(instance.Filter(source, 5), sx, sy, sz, sizex, sizey, sizez);

			if(!DvTools.areEqual(res1, res2))
			{
				Assertions.fail("Average 3D Byte, 1 vs 2, type=" + se.getType() + ", order=" + se.getOrder());
			}
			if(!DvTools.areEqual(res1, res3))
			{
				Assertions.fail("Average 3D Byte, 1 vs 3, type=" + se.getType() + ", order=" + se.getOrder());
			}
			if(!DvTools.areEqual(res2, res3))
			{
				Assertions.fail("Average 3D Byte, 2 vs 3, type=" + se.getType() + ", order=" + se.getOrder());
			}

			// Dropping the references lets each volume be collected before the next mask's volume
			// is made.
			res3 = null;
			res2 = null;
			res1 = null;
			source = null;
		}
	}
}
