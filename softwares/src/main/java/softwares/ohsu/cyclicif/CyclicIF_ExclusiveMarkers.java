package softwares.ohsu.cyclicif;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import utils.LogFile;
import utils.python.PythonLauncher;

/**
 * Scores and plots how mutually exclusive the markers are, scene by scene, from the mean
 * intensities of the first features extraction. Two markers are compared in each compartment they
 * share, or in all their compartments if one of them is measured in a single compartment. The
 * exclusivity of two columns is 1 - (fraction of cells in the top 20% of both) / 0.04: 1 when no
 * cell is bright for both, 0 when they are independent, negative when they are co-expressed.
 * Writes in the features directory 'Scene [scene] - Exclusive Markers.txt' (Marker1, Marker2,
 * Exclusivity, most exclusive first) and, in 'Scene [scene] - Exclusive Markers/', a scatter plot
 * of each pair whose exclusivity is at least 0.5, coloured by point density if asked.
 */
public class CyclicIF_ExclusiveMarkers
{
	private final String Python_Path;
	private final String Copyright;
	
	public CyclicIF_ExclusiveMarkers(String Python_Path, String Copyright)
	{
		this.Python_Path = Python_Path;
		this.Copyright = Copyright;
	}
	
	/**
	 * Runs the scenes in parallel, nbCPU at a time.
	 * @throws Exception if no mean intensities are found, or if a scene fails.
	 */
	public void RunParallel(String featuresdir, boolean PlotDensity, List<CycIF_RoundCycle> rclist, int nbCPU, LogFile log) throws Exception
	{
		System.out.println("\n\nStarting exclusive marker pairs computation.\n"+Copyright);
		File[] files = new File(featuresdir).listFiles((dir, name) -> name.startsWith("Scene ") && name.endsWith(" - Mean Intensities.csv"));
		if (files == null || files.length == 0) throw new Exception("No mean intensities found in '"+featuresdir+"'.");
		
		// The marker columns of the mean intensities, as [marker, column, column, ...]; the nuclear stains (c1) are left out.
		StringBuilder markers = new StringBuilder(1000).append("markers = [");
		for (CycIF_RoundCycle rc: rclist)
		{
			if (rc.cycle.equalsIgnoreCase("c1")) continue;
			markers.append("['").append(rc.marker).append("'");
			boolean all = rc.type.equals("All") || rc.type.equals("Everything");
			for (String c: all ? new String[]{"Nuclei", "Cells", "Rings", "Rims"} : new String[]{rc.type}) markers.append(", '").append(rc.marker).append(" - ").append(c).append("'");
			markers.append("], ");
		}
		markers.append("]\n");
		
		// At least one thread even when nbCPU is zero or negative.
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, nbCPU));
		List<Future<Boolean>> results = new LinkedList<Future<Boolean>>();
		for (File file: files)
		{
			// Skips the 6 characters of "Scene "; for example "Scene A1 - Mean Intensities.csv"
			// gives "A1".
			String scene = file.getName().substring(6, file.getName().length() - " - Mean Intensities.csv".length());
			StringBuilder sb = new StringBuilder(3000);
			sb.append("import csv\n");
			sb.append("import os\n");
			sb.append("import numpy as np\n");
			sb.append("import matplotlib\n");
			// Agg renders to files without a display.
			sb.append("matplotlib.use('Agg')\n");
			sb.append("import matplotlib.pyplot as plt\n\n");
			
			// Backslashes and single quotes are escaped so the path stays a valid Python string
			// literal.
			sb.append("prefix = '").append((featuresdir + "/Scene " + scene + " - ").replace("\\", "\\\\").replace("'", "\\'")).append("'\n");
			sb.append(markers);
			sb.append("with open(prefix + 'Mean Intensities.csv', newline='') as f:\n");
			sb.append("	rows = list(csv.reader(f))\n");
			sb.append("head = rows[0]\n");
			sb.append("rows = [r for r in rows[1:] if r[head.index('To Exclude')] == 'o']\n");
			sb.append("col = lambda name: np.log1p(np.array([float(r[head.index(name)]) for r in rows]))\n");
			// Strictly above the 80th percentile, so values tied at it are not counted as high.
			sb.append("high = lambda x: x > np.percentile(x, 80)\n\n");
			
			sb.append("pairs = []\n");
			sb.append("for i, m1 in enumerate(markers):\n");
			sb.append("	for m2 in markers[i+1:]:\n");
			// The 0.04 is the share of cells expected in the top 20% of both columns when they are
			// independent, 0.2 × 0.2. For example, 1% of cells high in both gives 1 - 0.01 / 0.04
			// = 0.75. A marker list of two entries has one compartment, so it is compared with
			// every compartment of the other marker.
			sb.append("		pairs += [(1 - np.mean(high(col(c1)) & high(col(c2))) / 0.04, c1, c2) for c1 in m1[1:] for c2 in m2[1:] if len(m1) == 2 or len(m2) == 2 or c1.split(' - ')[-1] == c2.split(' - ')[-1]]\n");
			sb.append("pairs.sort(key=lambda p: -p[0])\n");
			sb.append("with open(prefix + 'Exclusive Markers.txt', 'w') as f:\n");
			sb.append("	f.write('Marker1\\tMarker2\\tExclusivity\\n')\n");
			sb.append("	for e, c1, c2 in pairs:\n");
			sb.append("		f.write(c1 + '\\t' + c2 + '\\t' + str(round(e, 4)) + '\\n')\n\n");
			
			sb.append("os.makedirs(prefix + 'Exclusive Markers', exist_ok=True)\n");
			sb.append("for e, c1, c2 in pairs:\n");
			sb.append("	if e < 0.5: continue\n");
			sb.append("	x, y = col(c1), col(c2)\n");
			if (PlotDensity)
			{
				sb.append("	h, bx, by = np.histogram2d(x, y, bins=50)\n");
				// np.digitize gives 51 for a value on the last edge, so the bin index is clipped
				// into 0 to 49 before the count is read.
				sb.append("	c = h[np.clip(np.digitize(x, bx) - 1, 0, 49), np.clip(np.digitize(y, by) - 1, 0, 49)]\n");
			}
			else sb.append("	c = 'b'\n");
			sb.append("	plt.figure(figsize=(5, 5))\n");
			sb.append("	plt.scatter(x, y, c=c, s=4)\n");
			sb.append("	plt.xlabel('log(1 + ' + c1 + ')')\n");
			sb.append("	plt.ylabel('log(1 + ' + c2 + ')')\n");
			sb.append("	plt.title('Exclusivity = ' + str(round(e, 3)))\n");
			sb.append("	plt.savefig(prefix + 'Exclusive Markers/' + c1 + ' vs ' + c2 + '.png', dpi=100)\n");
			sb.append("	plt.close()\n");
			
			final String script = featuresdir + "/Scene " + scene + " - Exclusive Markers.py";
			results.add(pool.submit(() -> new PythonLauncher(Python_Path).Run(script, sb, null, log, true)));
		}
		pool.shutdown();
		
		int failures = 0;
		// get waits in submission order; a task that throws makes get throw here, ending the count
		// early.
		for (Future<Boolean> result: results) if (!result.get()) failures++;
		if (0 < failures) throw new Exception("Exclusive marker pairs: "+failures+" scene(s) failed.");
		System.out.println("Exclusive marker pairs computation done.");
		log.addComment("Exclusive marker pairs computation done.");
	}
}
