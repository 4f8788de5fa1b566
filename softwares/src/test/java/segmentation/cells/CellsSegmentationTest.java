/*
 * Runs the nucleus and lamina segmentations on 16-bit images of bright disks over a noisy
 * background. It then reads the label images they write into a temporary folder. DapiMM and Lamin
 * run in the same process. DapiDL is driven through an executable script named python that starts
 * a JVM on DeepLearningBackEnd, so the label file of each model name can be checked. Sizes is the
 * shared reader: it maps each non-zero label to its pixel count.
 */
package segmentation.cells;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import morphology.StructuringElement;
import images.ImageIO;
import utils.LogFile;

class CellsSegmentationTest {

	/** 16-bit image at about 2000 with disks {x, y, radius, intensity}. */
	private static BufferedImage Nuclei(int width, int height, int[][] disks) {
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		// A fixed seed makes the noise, and so the object counts, the same on each run.
		Random random = new Random(2);
		for(int y=0; y<height; y++) for(int x=0; x<width; x++) {
			int v = 2000 + random.nextInt(100);
			// Disks combine by maximum, so where disks overlap the brighter value wins over the
			// background.
			for(int[] d : disks) if(Math.hypot(x-d[0], y-d[1]) < d[2]) v = Math.max(v, d[3] + random.nextInt(100));
			im.getRaster().setSample(x, y, 0, v);
		}
		return im;
	}

	/** Pixel count of each label. */
	private static Map<Integer,Integer> Sizes(BufferedImage labels) {
		Map<Integer,Integer> sizes = new TreeMap<>();
		for(int y=0; y<labels.getHeight(); y++) for(int x=0; x<labels.getWidth(); x++)
			sizes.merge(labels.getRaster().getSample(x, y, 0), 1, Integer::sum);
		// Label 0 is background, so after removing it size() is the number of objects.
		sizes.remove(0);
		return sizes;
	}

	@Test
	void dapiMM(@TempDir Path tmp) throws Exception {
		BufferedImage im = Nuclei(96, 80, new int[][]{{20, 20, 7, 30000}, {50, 22, 8, 30000}, {75, 30, 6, 30000}, {25, 55, 9, 30000}, {60, 60, 7, 30000}});
		new DapiMM(5, false).Segmentation(im, false, 0, false, true, false, false, null, 1, tmp.toString(), 2);
		Map<Integer,Integer> basins = Sizes(ImageIO.Read(tmp + "/Watershed - Basins.tif"));
		// The five separated disks must become five watershed basins. The map is printed if they
		// do not.
		assertEquals(5, basins.size(), basins.toString());
		assertTrue(new File(tmp + "/Segmentation - ROI.png").exists());
		// A first argument of 15 is refused by the constructor.
		assertThrows(IllegalArgumentException.class, () -> new DapiMM(15, false));
	}

	/** With roi100saver, a dim region next to a nucleus becomes a basin and the two medium ones merge. */
	@Test
	void dapiMMRoi100saver(@TempDir Path tmp) throws Exception {
		// The second disk, at 2900, is barely above the 2000 to 2099 background. Its center is 11
		// pixels from the first disk's, so with radii 6 the two overlap.
		int[][] disks = {{20, 20, 6, 40000}, {31, 20, 6, 2900}, {60, 25, 7, 38000}, {95, 30, 5, 36000}, {30, 60, 8, 39000}, {80, 65, 6, 37000}};
		new DapiMM(5, false).Segmentation(Nuclei(128, 96, disks), false, 0, false, true, false, true, null, 1, tmp.toString(), 2);
		BufferedImage basins = ImageIO.Read(tmp + "/Watershed - Basins.tif");
		int label = basins.getRaster().getSample(20, 20, 0);
		assertNotEquals(0, label);
		// The bright disk and the dim one share a single basin label.
		assertEquals(label, basins.getRaster().getSample(31, 20, 0));
	}

	@Test
	void lamin(@TempDir Path tmp) throws Exception {
		BufferedImage[] stack = new BufferedImage[3];
		// The slices differ only in the big disk's intensity, which rises by 500 per slice.
		for(int s=0; s<3; s++) stack[s] = Nuclei(64, 64, new int[][]{{20, 20, 10, 30000+s*500}, {20, 20, 7, 12000}});
		Lamin lamin = new Lamin();
		lamin.AreaOpSize = 50;
		lamin.wthse = new StructuringElement(new Object[]{15, -2});
		lamin.uose = new StructuringElement(new Object[]{15, -9});
		BufferedImage res = lamin.LaminB_2D(stack, tmp.toString(), 2);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, res.getType());
		// The disk center is labelled and the far corner stays background.
		assertNotEquals(0, res.getRaster().getSample(20, 20, 0));
		assertEquals(0, res.getRaster().getSample(55, 55, 0));
		assertTrue(new File(tmp + "/Segmentation RGB.png").exists());
		assertThrows(IllegalArgumentException.class, () -> lamin.LaminABC_2D(stack[0], null, 1));
	}

	/** The back ends run through the Python path, here the stand-in of the stubs. */
	@Test
	void dapiDL(@TempDir Path tmp) throws Exception {
		Path launcher = tmp.resolve("python");
		// This is the folder or jar the backend class was loaded from. It becomes the class path
		// of the launched JVM.
		String classes = Path.of(python.DeepLearningBackEnd.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// The shell script runs the current JVM on DeepLearningBackEnd and forwards all arguments,
		// so DapiDL's calls through this path reach that class.
		Files.writeString(launcher, "#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/java\" -cp \"" + classes
				+ "\" python.DeepLearningBackEnd \"$@\"\n");
		// The launch needs the script to be executable.
		assertTrue(launcher.toFile().setExecutable(true));
		Path dir = Files.createDirectory(tmp.resolve("scene"));
		ImageIO.Write(Nuclei(40, 30, new int[][]{{10, 10, 5, 40000}, {28, 18, 6, 40000}}), dir + "/Scene 1 - Nuclei.png", 6);

		// Each entry pairs a model name with the label file it must produce. The name of that file
		// differs by back end.
		String[][] models = {{"CellPose_cpu_d=12", "Scene 1 - Nuclei - Labels.png"}, {"MaskRCNN_256x256_R50C4_Norm=B_x", "Scene 1 - Nuclei - Labels.tif"},
				{"Mesmer_mpp=0.5", "Scene 1 - Nuclei Labels.png"}};
		for(String[] model : models) {
			DapiDL dapi = new DapiDL(launcher.toString(), 20);
			dapi.Keyword = "Nuclei.";
			dapi.ModelName = model[0];
			assertTrue(dapi.Segmentation(dir.toString(), false, new LogFile()), model[0]);
			Map<Integer,Integer> nuclei = Sizes(ImageIO.Read(dir + "/" + model[1]));
			// Two disks must give two labels.
			assertEquals(2, nuclei.size(), model[0]);
		}

		DapiDL dapi = new DapiDL(launcher.toString(), 20);
		dapi.ModelName = "CellPose_cpu";
		// Keyword is still unset here, so the run is refused.
		assertThrows(IllegalArgumentException.class, () -> dapi.Segmentation(dir.toString(), false, new LogFile()));
		dapi.Keyword = "Nuclei.";
		dapi.ModelName = "UNet";
		// UNet is not an accepted model name, even with the keyword set.
		assertThrows(IllegalArgumentException.class, () -> dapi.Segmentation(dir.toString(), false, new LogFile()));
		dapi.ModelName = "MaskRCNN_128x128_Norm=B";
		// This MaskRCNN name is also refused.
		assertThrows(IllegalArgumentException.class, () -> dapi.Segmentation(dir.toString(), false, new LogFile()));
	}
}
