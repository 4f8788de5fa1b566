package measures.hedgehop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageConverter;

import morphology.StructuringElement;

class DistancesTest
{
	/** A horizontal bar of the given length on row 2 of a 5 rows image. */
	static BufferedImage Bar(int length)
	{
		BufferedImage image = new BufferedImage(length + 2, 5, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 1; x <= length; x++) image.getRaster().setSample(x, 2, 0, 255);
		return image;
	}

	@Test
	void distanceMapsToTheBackground()
	{
		// A 5x5 square in a 7x7 image: the centre is 3 pixels away from the background.
		BufferedImage square = new BufferedImage(7, 7, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 1; y <= 5; y++) for (int x = 1; x <= 5; x++) square.getRaster().setSample(x, y, 0, 255);
		DistanceMapComputer dmc = new DistanceMapComputer();
		dmc.Compute(square, new StructuringElement(3, StructuringElement.MONTANARI));
		assertEquals(3, dmc.getMontanariMap1D()[3*7+3], 1e-6);
		assertEquals(1, dmc.getMontanariMap1D()[1*7+1], 1e-6);
		assertEquals(0, dmc.getMontanariMap1D()[0], 1e-6);
		// The 13x13 chamfer weighs an axis step 100.
		dmc.Compute(square, new StructuringElement(new Object[]{BasicChamfer.Chamfer13, StructuringElement.CHAMFER}));
		assertEquals(300, dmc.getChamferMap1D()[3*7+3]);
		assertEquals(100, dmc.getChamferMap1D()[1*7+3]);
		assertThrows(IllegalArgumentException.class, () -> dmc.Compute(square, new StructuringElement(1, StructuringElement.SQUARE)));
	}

	@Test
	void chamferMapOfAnObjectOnTheFirstRow()
	{
		// The first pixel has no forward neighbour in the image, so it is still unreached when the
		// second one reads it.
		BufferedImage row = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY);
		row.getRaster().setPixels(0, 0, 3, 1, new int[]{255, 255, 0});
		DistanceMapComputer dmc = new DistanceMapComputer();
		dmc.Compute(row, new StructuringElement(new Object[]{BasicChamfer.Chamfer13, StructuringElement.CHAMFER}));
		assertArrayEquals(new int[]{200, 100, 0}, dmc.getChamferMap1D());
		BufferedImage row16 = new BufferedImage(3, 1, BufferedImage.TYPE_USHORT_GRAY);
		row16.getRaster().setPixels(0, 0, 3, 1, new int[]{255, 255, 0});
		dmc.Compute(row16, new StructuringElement(new Object[]{BasicChamfer.Chamfer13, StructuringElement.CHAMFER}));
		assertArrayEquals(new int[]{200, 100, 0}, dmc.getChamferMap1D());
	}

	@Test
	void geodesicVoronoiReachesTheWholeMask()
	{
		// Two seeds at the ends of a bar share it; an axis step of the chamfer weighs 100.
		BufferedImage seeds = ImageConverter.ByteToInt(new BufferedImage(12, 5, BufferedImage.TYPE_BYTE_GRAY));
		seeds.getRaster().setSample(1, 2, 0, 1);
		seeds.getRaster().setSample(10, 2, 0, 2);
		DistanceMapComputer dmc = new DistanceMapComputer();
		dmc.VoronoiGeodesicFromSets(seeds, ImageConverter.ByteToInt(Bar(10)), new StructuringElement(new Object[]{BasicChamfer.Chamfer13, StructuringElement.CHAMFER}));
		assertArrayEquals(new int[]{0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 0}, Arrays.copyOfRange(dmc.getLabels1D(), 24, 36));
		// A U shaped mask whose path, about 17, is longer than twice the side of the 7x7 image.
		BufferedImage u = new BufferedImage(7, 7, BufferedImage.TYPE_BYTE_GRAY), seed = ImageConverter.ByteToInt(u);
		for (int i = 0; i < 7; i++) { u.getRaster().setSample(0, i, 0, 1); u.getRaster().setSample(6, i, 0, 1); u.getRaster().setSample(i, 6, 0, 1); }
		seed.getRaster().setSample(0, 0, 0, 1);
		dmc.VoronoiGeodesicFromSets(seed, u, new StructuringElement(1, StructuringElement.MONTANARI));
		assertEquals(1, dmc.getLabels1D()[6]);
	}

	@Test
	void threeDimensionalMasksHoldEveryNeighbour()
	{
		// The 26 neighbours of a voxel, and the 98 coprime vectors of length at most 3.
		assertEquals(26, DistanceTools.CreateChamferDistance(new int[][]{{1, 0, 0, 3}, {1, 1, 0, 4}, {1, 1, 1, 5}}).mask.length);
		assertEquals(98, DistanceTools.CreateMontanariDistance(3, 3).mask.length);
	}

	@Test
	void chamferBaseWithoutADiagonalVector()
	{
		// (1,0) and (2,1) give 4 axis and 8 knight neighbours.
		assertEquals(12, DistanceTools.CreateChamferDistance(new int[][]{{1, 0, 5}, {2, 1, 11}}).mask.length);
	}

	@Test
	void readsAMontanariFile(@TempDir Path dir) throws IOException
	{
		Path file = dir.resolve("montanari.txt");
		Files.write(file, List.of("test", "Dimension = 2", "Distance = Montanari", "Masques x y poids nom", "2", "1 0 1 a", "1 1 2 b", "Fin"));
		assertEquals(8, DistanceTools.Read(file.toString()).mask.length);
	}

	@Test
	void geodesicDiameterOfBars()
	{
		GeodesicDiameter gd = new GeodesicDiameter();
		// From the centre of the first pixel to the centre of the last one.
		for (int length : new int[]{2, 3, 5, 8})
		{
			gd.Compute(Bar(length), new StructuringElement(3, StructuringElement.MONTANARI), null, false);
			assertEquals(length - 1, gd.getLength(), 1e-6, "length " + length);
		}
		assertThrows(IllegalArgumentException.class, () -> gd.Compute(Bar(3), new StructuringElement(1, StructuringElement.SQUARE), null, false));
	}
}
