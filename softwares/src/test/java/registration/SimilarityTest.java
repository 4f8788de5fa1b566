/*
 * Tests Similarity on a folder of PNG files and on tiny 8- and 16-bit images. Similarities
 * compares consecutive files accepted by the filter and returns a FichierTabule with one row per
 * pair. The other two tests check that the sum of squared differences and the mutual information
 * stay exact on USHORT_GRAY data.
 */
package registration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import registration.turboreg.StackRegistrationTest;

/**
 * Similarity table between consecutive images of a folder.
 */
public class SimilarityTest
{
	@Test
	public void testSimilarities(@TempDir Path dir) throws Exception
	{
		// a and b are identical and c is the scene shifted by (3, 1). The pair a/b must therefore
		// score 0 on both measures and b/c above 0.
		ImageIO.Write(StackRegistrationTest.Scene(0, 0), dir + "/a.png", 6);
		ImageIO.Write(StackRegistrationTest.Scene(0, 0), dir + "/b.png", 6);
		ImageIO.Write(StackRegistrationTest.Scene(3, 1), dir + "/c.png", 6);

		// With the flags 1 | 2, the table holds two measure columns, 0 and 1, and the pair label
		// in column 2.
		FichierTabule table = Similarity.Similarities(dir.toString(), (d, name) -> name.endsWith(".png"), 1 | 2);

		Assertions.assertEquals(2, table.getNbRows());
		Assertions.assertEquals(0, table.getValueDouble(0, 0));
		Assertions.assertTrue(table.getValueDouble(1, 0) > 0);
		// Column 1 is compared with a tolerance because a zero result there may carry rounding.
		Assertions.assertEquals(0, table.getValueDouble(0, 1), 1e-12);
		Assertions.assertTrue(table.getValueDouble(1, 1) > 0);
		Assertions.assertEquals("b.png vs c.png", table.getValueString(1, 2));
		// An extra argument of 50 must be refused.
		Assertions.assertThrows(IllegalArgumentException.class, () -> Similarity.Similarities(dir.toString(), (d, name) -> name.endsWith(".png"), 1, 50));
		// A filter that keeps only a.png leaves no pair to compare, which must be refused.
		Assertions.assertThrows(IllegalArgumentException.class, () -> Similarity.Similarities(dir.toString(), (d, name) -> name.startsWith("a"), 1));
	}

	@Test
	public void testSumOfSquaredDifferencesOnSixteenBits()
	{
		BufferedImage black = new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_GRAY);
		BufferedImage white = new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_GRAY);
		white.getRaster().setSample(0, 0, 0, 65535);
		// 65535² ≈ 4.29e9 exceeds the int range, so the result checks that the difference is
		// squared in wider arithmetic; both overloads must agree.
		Assertions.assertEquals(65535.0 * 65535.0, Similarity.SumOfSquaredDifferences(black, white));
		Assertions.assertEquals(65535.0 * 65535.0, Similarity.SumOfSquaredDifferences(black, white, 1));
	}

	@Test
	public void testMutualInformationOnSixteenBits()
	{
		BufferedImage a8 = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY), b8 = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage a16 = new BufferedImage(4, 1, BufferedImage.TYPE_USHORT_GRAY), b16 = new BufferedImage(4, 1, BufferedImage.TYPE_USHORT_GRAY);
		// The same small values are stored at 8 and 16 bits, and both measures must give the same
		// result either way.
		int[] a = {0, 0, 5, 9}, b = {1, 2, 2, 2};
		a8.getRaster().setSamples(0, 0, 4, 1, 0, a);
		b8.getRaster().setSamples(0, 0, 4, 1, 0, b);
		a16.getRaster().setSamples(0, 0, 4, 1, 0, a);
		b16.getRaster().setSamples(0, 0, 4, 1, 0, b);
		Assertions.assertEquals(Similarity.MutualInformation(a8, b8), Similarity.MutualInformation(a16, b16), 1e-12);
		Assertions.assertEquals(Similarity.MutualInformationEntropy(a8, b8), Similarity.MutualInformationEntropy(a16, b16), 1e-12);
	}
}
