package softwares.ohsu.cyclicif;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import images.ImageIO;

import processing.filters.DynamicExpansion;

import segmentation.cells.DapiDL;

import utils.LogFile;
import utils.python.PythonLauncher;

/**
 * Quality control of the rounds of each scene: the nuclei of every registered DAPI round are
 * segmented again, then compared with the nuclei segmentation the features were extracted from.
 * Tissue loss or a registration drift shows as nuclei that are no longer retained, i.e. covered at
 * least by half by nuclei of the round, and as a lower correlation of the round's DAPI with the first
 * round's. Writes in the quality control directory, per scene, 'Scene [scene] - Quality Control.csv'
 * (Round, Nuclei, Retained, Correlation) and its plot 'Scene [scene] - Quality Control.png'.
 */
public class CycIF_QualityControl
{
	private final int Magnification;
	private final String Python_Path;
	private final String Copyright;
	private final int nbCPU;
	private final CycIF_Tools Tools = new CycIF_Tools();
	private final DynamicExpansion dynexp = new DynamicExpansion();
	
	public CycIF_QualityControl(int Magnification, String Python_Path, String Copyright, int nbCPU)
	{
		this.Magnification = Magnification;
		this.Python_Path = Python_Path;
		this.Copyright = Copyright;
		this.nbCPU = nbCPU;
	}
	
	/**
	 * @param dapi the nuclei segmentation, set up as for the pipeline (its keyword is set here).
	 * @return true if the segmentations and the Python script ran successfully.
	 */
	public boolean Check(String regdir, DapiDL dapi, List<CycIF_RoundCycle> rclist, String segdir, String featdir, String qcdir, LogFile log) throws Exception
	{
		System.out.println("\n\nStarting quality control ("+Magnification+"x).\n"+Copyright);
		log.addComment("Starting quality control.");
		
		// The DAPI rounds, in table order: the first one is the reference of the correlations.
		List<String> rounds = new LinkedList<String>();
		// Only c1 rows give rounds, in table order. With no c1 row, rounds is empty and the script
		// fails at rounds[0].
		for (CycIF_RoundCycle rc: rclist) if (rc.cycle.equalsIgnoreCase("c1")) rounds.add(rc.round);
		List<String> scenes = Tools.FindScenes(regdir, "-");
		
		// Segment the nuclei of each round, named as the pipeline names its own.
		for (String scene: scenes) for (String round: rounds)
		{
			BufferedImage image = Tools.LoadImage(regdir, scene, round, "c1");
			// Each round is stretched in place with the same settings before it is saved for
			// segmentation.
			dynexp.FilterWithConditions(image, 1.0, 0.5, 0, 0, 65535, image, nbCPU);
			ImageIO.Write(image, qcdir+"/Scene "+scene+" - "+round+" - Dapi.png", ImageIO.PNG);
		}
		// "Dapi." occurs in the images written above ('... - Dapi.png') but not in the label names
		// '... - Dapi - Labels'.
		dapi.Keyword = "Dapi.";
		// On a segmentation failure, false is returned and the script is not run.
		if (!dapi.Segmentation(qcdir, false, log)) return false;
		for (String scene: scenes) for (String round: rounds) for (String ext: new String[]{".tif", ".png"})
		{
			File f = new File(qcdir+"/Scene "+scene+" - "+round+" - Dapi - Labels"+ext);
			// The labels are renamed to '... - Nuclei Labels' because that is the name the script
			// reads for every round.
			if (f.exists()) f.renameTo(new File(qcdir+"/Scene "+scene+" - "+round+" - Nuclei Labels"+ext));
		}
		
		StringBuilder sb = new StringBuilder(3000);
		sb.append("import csv\n");
		sb.append("import os\n");
		sb.append("import cv2\n");
		sb.append("import numpy as np\n");
		sb.append("import matplotlib\n");
		sb.append("matplotlib.use('Agg')\n");
		sb.append("import matplotlib.pyplot as plt\n\n");
		
		sb.append("qcdir = '").append(qcdir).append("'\n");
		sb.append("segdir = '").append(segdir).append("'\n");
		sb.append("scenes = [");
		for (String scene: scenes) sb.append("'").append(scene).append("', ");
		sb.append("]\n");
		sb.append("rounds = [");
		for (String round: rounds) sb.append("'").append(round).append("', ");
		sb.append("]\n\n");
		
		sb.append("def Read(base):\n");
		// When both files exist, the .png is read.
		sb.append("	path = base + '.png' if os.path.exists(base + '.png') else base + '.tif'\n");
		sb.append("	image = cv2.imread(path, cv2.IMREAD_UNCHANGED)\n");
		sb.append("	if image is None: raise IOError('Cannot read ' + path)\n");
		sb.append("	return image\n\n");
		
		sb.append("for scene in scenes:\n");
		sb.append("	prefix = qcdir + '/Scene ' + scene + ' - '\n");
		sb.append("	ref = Read(segdir + '/Scene ' + scene + ' - Nuclei Labels').ravel().astype(np.int64)\n");
		// sizes[k-1] is the pixel count of reference nucleus k. Unused label values get size 0 and
		// are left out of the retained ratio.
		sb.append("	sizes = np.bincount(ref)[1:]\n");
		sb.append("	dapi0 = Read(prefix + rounds[0] + ' - Dapi').ravel().astype(np.float64)\n");
		sb.append("	table = []\n");
		sb.append("	for r in rounds:\n");
		sb.append("		labels = Read(prefix + r + ' - Nuclei Labels').ravel()\n");
		// Per reference nucleus, this counts its pixels lying on any nucleus of the round. ref and
		// labels must have the same pixel count.
		sb.append("		covered = np.bincount(ref, weights=labels > 0, minlength=len(sizes) + 1)[1:]\n");
		// A nucleus counts as retained when at least half of it is covered. For example, 20
		// covered pixels out of 40 gives retained, 19 does not.
		sb.append("		retained = float(np.mean(covered[sizes > 0] >= 0.5 * sizes[sizes > 0]))\n");
		// The correlation is taken over all pixels, so the reference round gives 1.0.
		sb.append("		corr = float(np.corrcoef(dapi0, Read(prefix + r + ' - Dapi').ravel().astype(np.float64))[0, 1])\n");
		sb.append("		table.append([r, len(np.unique(labels[labels > 0])), retained, corr])\n");
		sb.append("	with open(prefix + 'Quality Control.csv', 'w', newline='') as f:\n");
		sb.append("		w = csv.writer(f, quoting=csv.QUOTE_NONNUMERIC)\n");
		sb.append("		w.writerow(['Round', 'Nuclei', 'Retained', 'Correlation'])\n");
		sb.append("		w.writerows(table)\n");
		sb.append("	plt.figure(figsize=(6, 4))\n");
		sb.append("	plt.plot(rounds, [t[2] for t in table], 'o-', label='Retained nuclei')\n");
		sb.append("	plt.plot(rounds, [t[3] for t in table], 's-', label='DAPI correlation with ' + rounds[0])\n");
		// The y axis goes below 0 only when some correlation is negative.
		sb.append("	plt.ylim(min(0, min(t[3] for t in table)), 1.05)\n");
		sb.append("	plt.legend()\n");
		sb.append("	plt.title('Scene ' + scene)\n");
		sb.append("	plt.savefig(prefix + 'Quality Control.png', dpi=100)\n");
		sb.append("	plt.close()\n");
		sb.append("	print('Scene ' + scene + ': ' + str(table))\n");
		
		PythonLauncher pl = new PythonLauncher(Python_Path);
		// The script is saved and run from qcdir.
		if (pl.Run(qcdir + "/QualityControl.py", sb, null, log, true))
		{
			System.out.println("Quality control done.");
			log.addComment("Quality control done.");
			return true;
		}
		System.out.println("Quality control FAILURE!!!");
		log.addComment("Quality control failure.");
		return false;
	}
}
