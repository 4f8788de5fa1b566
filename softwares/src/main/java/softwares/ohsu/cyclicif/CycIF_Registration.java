package softwares.ohsu.cyclicif;

import java.io.IOException;

import utils.LogFile;
import utils.python.PythonLauncher;

/**
 * Registers the rounds of each scene on a reference round, using their DAPI images (cycle c1): the
 * first round, or the last one in reverse mode. The rigid transform of a round (rotation and
 * translation, found by OpenCV's ECC maximisation started from the phase correlation shift) is
 * applied to all its cycles. Registered images keep their input names.
 */
public class CycIF_Registration
{
	private final String Python_Path;
	private final String Copyright;
	
	public CycIF_Registration(String Python_Path, String Copyright)
	{
		this.Python_Path = Python_Path;
		this.Copyright = Copyright;
	}
	
	/**
	 * @param inputdir the images 'R[round]_..._Scene-[scene]_..._c[cycle]_...'.
	 * @param Method the registration method; only "OpenCV".
	 * @param GaussianSize the odd size of the Gaussian filter smoothing the DAPI images before their
	 *            alignment.
	 * @param Reverse registers on the last round instead of the first one.
	 * @param outputdir where the registered images are written.
	 * @return true if the Python script ran successfully.
	 */
	public boolean Register(String inputdir, String Method, int GaussianSize, boolean Reverse, String outputdir, LogFile log) throws IOException
	{
		// Any method other than "OpenCV" (case-sensitive) is rejected before anything is written.
		if (!Method.equals("OpenCV")) throw new IllegalArgumentException("Unsupported registration method '"+Method+"'.");
		System.out.println("\n\nStarting registration.\n"+Copyright);
		log.addComment("Starting registration.");
		
		StringBuilder sb = new StringBuilder(2000);
		sb.append("import os\n");
		sb.append("import re\n");
		sb.append("import cv2\n");
		sb.append("import numpy as np\n\n");
		
		sb.append("src = '").append(inputdir).append("'\n");
		sb.append("out = '").append(outputdir).append("'\n");
		// Only names like 'R<n>_..._Scene-<x>_..._c<n>_...' ending in .tif, .tiff or .png (any
		// case) are used.
		sb.append("files = sorted(f for f in os.listdir(src) if re.match(r'R\\d+_.*Scene-.+?_', f) and re.search(r'_c\\d+_', f) and f.lower().endswith(('.tif', '.tiff', '.png')))\n");
		sb.append("criteria = (cv2.TERM_CRITERIA_EPS | cv2.TERM_CRITERIA_COUNT, 200, 1e-6)\n");
		sb.append("read = lambda f: cv2.imread(os.path.join(src, f), cv2.IMREAD_UNCHANGED)\n\n");
		
		// The scene is the text between "Scene-" and the next '_'.
		sb.append("for scene in sorted({re.search('Scene-(.+?)_', f).group(1) for f in files}):\n");
		sb.append("	scenefiles = [f for f in files if 'Scene-' + scene + '_' in f]\n");
		// There is one DAPI per round. If two c1 files share a round, the later one in name order
		// wins.
		sb.append("	dapis = {re.match(r'(R\\d+)_', f).group(1): f for f in scenefiles if '_c1_' in f}\n");
		// Rounds sort by number, so R10 comes after R2.
		sb.append("	order = sorted(dapis, key=lambda r: int(r[1:]))\n");
		// Reverse takes the highest-numbered round as reference.
		sb.append("	ref = read(dapis[order[").append(Reverse ? "-1" : "0").append("]]).astype(np.float32)\n");
		sb.append("	for r in order:\n");
		sb.append("		im = read(dapis[r]).astype(np.float32)\n");
		// The phase correlation shift is ECC's starting warp. The reference round aligns on itself
		// with a near-zero shift.
		sb.append("		(dx, dy), _ = cv2.phaseCorrelate(ref, im)\n");
		sb.append("		warp = np.array([[1, 0, dx], [0, 1, dy]], np.float32)\n");
		sb.append("		try:\n");
		// Both images are scaled by their maximum before ECC. The last argument is ECC's Gaussian
		// filter size, so it must be odd.
		sb.append("			_, warp = cv2.findTransformECC(ref / ref.max(), im / im.max(), warp, cv2.MOTION_EUCLIDEAN, criteria, None, ").append(GaussianSize).append(")\n");
		// When ECC fails, the warp keeps the phase correlation shift alone.
		sb.append("		except cv2.error:\n");
		sb.append("			print('Scene ' + scene + ', round ' + r + ': ECC did not converge, shift only.')\n");
		sb.append("		print('Scene ' + scene + ', round ' + r + ': ' + str(warp.tolist()))\n");
		sb.append("		for f in scenefiles:\n");
		// The trailing '_' keeps round R1 from also picking R10 files.
		sb.append("			if f.startswith(r + '_'):\n");
		sb.append("				im = read(f)\n");
		// WARP_INVERSE_MAP is needed because ECC's warp maps reference coordinates into the image.
		// The TIFF compression value 1 writes uncompressed TIFFs.
		sb.append("				cv2.imwrite(os.path.join(out, f), cv2.warpAffine(im, warp, (im.shape[1], im.shape[0]), flags=cv2.INTER_LINEAR + cv2.WARP_INVERSE_MAP), [cv2.IMWRITE_TIFF_COMPRESSION, 1])\n");
		
		PythonLauncher pl = new PythonLauncher(Python_Path);
		if (pl.Run(outputdir + "/Registration.py", sb, null, log, true))
		{
			System.out.println("Registration done.");
			log.addComment("Registration done.");
			return true;
		}
		System.out.println("Registration FAILURE!!!");
		log.addComment("Registration failure.");
		return false;
	}
}
