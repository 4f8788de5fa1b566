/*
 * Stands in for the Python interpreter and the deep learning back ends that segmentation.cells.DapiDL runs
 * through its Python path: the Mask R-CNN script (torch and the maker's Python library), CellPose run as
 * "python -m cellpose", and the Mesmer script (deepcell), none of which can be had here. Give DapiDL, as
 * Python path, an executable that runs this class with the same arguments. It reads what the back end
 * would read from the command line or the generated script, and writes the label images under the names
 * and formats the back end would: "<image> - Labels.tif" in ResultsDirPath (Mask R-CNN),
 * "<image>_cp_masks.tif" next to the image (CellPose), and the path given to imIO.Write (Mesmer).
 * The nuclei are the 4-connected components above the Otsu threshold of the image; the model, the
 * device and the tuning options are not used. Labels are written on 16 bits.
 */
package python;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DeepLearningBackEnd {

	public static void main(String[] args) throws IOException {
		int m = Arrays.asList(args).indexOf("-m");
		if (0 <= m && m + 1 < args.length && args[m + 1].equals("cellpose")) {
			int d = Arrays.asList(args).indexOf("--dir");
			File[] images = new File(args[d + 1]).listFiles((dir, name) -> name.charAt(0) != '.' && !name.endsWith("_cp_masks.tif")
					&& (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".tif")));
			for (File im : images) {
				String base = im.getName().substring(0, im.getName().lastIndexOf('.'));
				Write(Segment(Read(im)), new File(im.getParentFile(), base + "_cp_masks.tif"));
			}
			System.out.println("CellPose stand-in: " + images.length + " image(s) segmented.");
			return;
		}

		String script = new String(Files.readAllBytes(new File(args[args.length - 1]).toPath()), StandardCharsets.ISO_8859_1);
		if (script.contains("segmentator.MaskRCNN(")) {
			File inputs = new File(Find(script, "(?m)^inputs = '(.*)'$"));
			String keyword = Find(script, "segmentator\\.MaskRCNN\\(inputs, '(.*?)', ");
			String results = Find(script, "ResultsDirPath='(.*?)', ");
			File[] images = inputs.listFiles((dir, name) -> name.charAt(0) != '.' && name.contains(keyword)
					&& (name.endsWith(".png") || name.endsWith(".PNG")));
			for (File im : images) {
				String base = im.getName().substring(0, im.getName().length() - 4);
				Write(Segment(Read(im)), new File(results, base + " - Labels.tif"));
			}
			System.out.println("Mask R-CNN stand-in: " + images.length + " image(s) segmented.");
		} else if (script.contains("Mesmer()")) {
			File im = new File(Find(script, "(?m)^path = '(.*)'$"));
			Write(Segment(Read(im)), new File(Find(script, "imIO\\.Write\\(labels, True, '(.*)'\\)")));
			System.out.println("Mesmer stand-in: image segmented.");
		} else {
			System.err.println("Unsupported script: " + args[args.length - 1]);
			System.exit(2);
		}
	}

	private static String Find(String text, String regex) throws IOException {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		if (!matcher.find()) throw new IOException("Not found in the script: " + regex);
		return matcher.group(1);
	}

	private static BufferedImage Read(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null) throw new IOException("Unreadable image: " + file);
		return image;
	}

	/** 16-bit labels of the 4-connected components above the Otsu threshold of the first band. */
	private static BufferedImage Segment(BufferedImage image) {
		int width = image.getWidth(), height = image.getHeight();
		int[] values = image.getRaster().getSamples(0, 0, width, height, 0, (int[]) null);
		int max = 0;
		for (int v : values) max = Math.max(max, v);
		long[] histo = new long[max + 1];
		for (int v : values) histo[v]++;

		// Otsu: the threshold that maximises the between-class variance.
		double total = 0.0;
		for (int v = 0; v <= max; v++) total += (double) v * histo[v];
		double sumBelow = 0.0, best = -1.0;
		long nBelow = 0;
		int threshold = 0;
		for (int t = 0; t < max; t++) {
			nBelow += histo[t];
			sumBelow += (double) t * histo[t];
			long nAbove = values.length - nBelow;
			if (nBelow == 0 || nAbove == 0) continue;
			double diff = sumBelow / nBelow - (total - sumBelow) / nAbove;
			double between = (double) nBelow * nAbove * diff * diff;
			if (between > best) { best = between; threshold = t; }
		}

		int[] labels = new int[values.length];
		int nb = 0;
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int start = 0; start < values.length; start++) {
			if (values[start] <= threshold || labels[start] != 0) continue;
			labels[start] = ++nb;
			queue.add(start);
			while (!queue.isEmpty()) {
				int pos = queue.poll(), x = pos % width, y = pos / width;
				int[] neighbours = { x > 0 ? pos - 1 : -1, x < width - 1 ? pos + 1 : -1, y > 0 ? pos - width : -1, y < height - 1 ? pos + width : -1 };
				for (int q : neighbours) {
					if (q >= 0 && values[q] > threshold && labels[q] == 0) {
						labels[q] = nb;
						queue.add(q);
					}
				}
			}
		}
		if (0xFFFF < nb) throw new IllegalStateException("More than 65535 nuclei.");
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		result.getRaster().setSamples(0, 0, width, height, 0, labels);
		return result;
	}

	/** Writes the labels in the format given by the extension (png or tif). */
	private static void Write(BufferedImage labels, File file) throws IOException {
		if (!ImageIO.write(labels, file.getName().toLowerCase().endsWith(".png") ? "png" : "tif", file))
			throw new IOException("No writer for " + file);
	}
}
