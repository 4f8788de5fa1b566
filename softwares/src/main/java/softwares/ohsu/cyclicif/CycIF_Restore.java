package softwares.ohsu.cyclicif;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import utils.LogFile;
import utils.python.PythonLauncher;

/**
 * Restore: finds the positivity threshold of a marker from the markers it is mutually exclusive
 * with. The cells bright for an exclusive marker are negative for the restored one, so the upper
 * tail of their intensities (95th percentile) bounds its background. These cells are found twice,
 * from the log mean intensities of the first pass: by subspace clustering (SSC: the two directions
 * of the marker-vs-exclusive-marker scatter) and by a two component Gaussian mixture (GMM). The
 * threshold lies halfway, in log scale, between that bound and the median of the other cells above
 * it (the positive ones), or at the bound if there are none.
 */
public class CycIF_Restore
{
	/**
	 * This is the interpreter used to run the script. It can be changed before Restore is called.
	 */
	public String Python_Path = "python3";
	
	/**
	 * Writes, for each scene, 'Scene [scene] - Restore Thresholds.csv' in featuresdir, with one row per
	 * marker in restore mode and exclusive marker: Scene, Marker1 ("marker - restoretype"), Marker2
	 * ("exclusive - compartment"), SSC and GMM thresholds. It reads 'Scene [scene] - Mean Intensities.csv'.
	 * @return true if the Python script ran successfully.
	 */
	public boolean Restore(List<String> scenes, List<CycIF_RoundCycle> rclist, String featuresdir, LogFile log) throws IOException
	{
		System.out.println("\n\nStarting Restore thresholds computation.");
		StringBuilder sb = new StringBuilder(3000);
		sb.append("import csv\n");
		sb.append("import numpy as np\n");
		sb.append("from sklearn.cluster import KMeans\n");
		sb.append("from sklearn.mixture import GaussianMixture\n\n");
		
		// Backslashes and quotes are escaped so the directory stays a valid Python string literal.
		sb.append("featdir = '").append(featuresdir.replace("\\", "\\\\").replace("'", "\\'")).append("'\n");
		sb.append("scenes = [");
		for (String scene: scenes) sb.append("'").append(scene).append("', ");
		sb.append("]\n");
		// (Marker1, its column, Marker2, its column)
		sb.append("pairs = [");
		for (CycIF_RoundCycle rc: rclist)
		{
			if (!rc.mode.equals("Restore")) continue;
			for (String exc: rc.exclusive)
			{
				String[] split = exc.split("/");
				// Marker1 keeps the restore type as written, while the column uses the canonical
				// compartment. For example, "CD3 - Ring" reads column "CD3 - Rings".
				sb.append("('").append(rc.marker).append(" - ").append(rc.restoretype).append("', '").append(rc.marker).append(" - ").append(Compartment(rc.restoretype)).append("', '");
				// An exclusive "CK19/Ring" gives "CK19 - Ring" and column "CK19 - Rings". The
				// constructor guarantees the two parts.
				sb.append(split[0]).append(" - ").append(split[1]).append("', '").append(split[0]).append(" - ").append(Compartment(split[1])).append("'), ");
			}
		}
		sb.append("]\n\n");
		
		sb.append("def Thresholds(x, y):\n");
		// log1p keeps zero intensities finite.
		sb.append("	v = np.log1p(np.column_stack((x, y)))\n");
		// Rows are scaled to unit length so KMeans groups cells by the direction of the
		// marker/exclusive ratio, not by brightness. The floor avoids a division by zero for
		// all-zero cells.
		sb.append("	u = v / np.maximum(np.linalg.norm(v, axis=1, keepdims=True), 1e-12)\n");
		sb.append("	res = []\n");
		// The first labelling (SSC) is KMeans on directions, the second (GMM) a mixture on log
		// values. Fixed random states make reruns give the same thresholds.
		sb.append("	for lab in (KMeans(2, n_init=10, random_state=0).fit_predict(u), GaussianMixture(2, random_state=0).fit_predict(v)):\n");
		// The cluster where the exclusive marker dominates holds the cells negative for the marker.
		sb.append("		neg = lab == np.argmax([np.mean(v[lab == k, 1] - v[lab == k, 0]) for k in (0, 1)])\n");
		// lo is the 95th percentile of the marker in the negative cluster, in log scale.
		sb.append("		lo = np.percentile(v[neg, 0], 95)\n");
		sb.append("		pos = v[~neg, 0][v[~neg, 0] > lo]\n");
		// The threshold is converted back to intensity. For example, lo 4.0 with a positive median
		// of 6.0 gives expm1(5.0), about 147.4.
		sb.append("		res.append(float(np.expm1((lo + np.median(pos)) / 2 if len(pos) else lo)))\n");
		sb.append("	return res\n\n");
		
		sb.append("for scene in scenes:\n");
		sb.append("	with open(featdir + '/Scene ' + scene + ' - Mean Intensities.csv', newline='') as f:\n");
		sb.append("		rows = list(csv.reader(f))\n");
		sb.append("	head = rows[0]\n");
		// Only rows whose 'To Exclude' field is 'o' are used.
		sb.append("	rows = [r for r in rows[1:] if r[head.index('To Exclude')] == 'o']\n");
		// Columns are looked up by header name, and a missing column raises ValueError.
		sb.append("	col = lambda name: np.array([float(r[head.index(name)]) for r in rows])\n");
		sb.append("	with open(featdir + '/Scene ' + scene + ' - Restore Thresholds.csv', 'w', newline='') as f:\n");
		sb.append("		w = csv.writer(f, quoting=csv.QUOTE_NONNUMERIC)\n");
		sb.append("		w.writerow(['Scene', 'Marker1', 'Marker2', 'SSC', 'GMM'])\n");
		sb.append("		for m1, c1, m2, c2 in pairs:\n");
		sb.append("			ssc, gmm = Thresholds(col(c1), col(c2))\n");
		sb.append("			print('Scene ' + scene + ', ' + m1 + ' vs ' + m2 + ': SSC=' + str(ssc) + ', GMM=' + str(gmm))\n");
		sb.append("			w.writerow(['Scene ' + scene, m1, m2, ssc, gmm])\n");
		
		PythonLauncher pl = new PythonLauncher(Python_Path);
		// The script is saved and run from featuresdir.
		if (pl.Run(featuresdir + "/Restore.py", sb, null, log, true))
		{
			System.out.println("Restore thresholds computation done.");
			log.addComment("Restore thresholds computation done.");
			return true;
		}
		System.out.println("Restore thresholds computation FAILURE!!!");
		log.addComment("Restore thresholds computation failure.");
		return false;
	}
	
	/**
	 * Checks that every marker in restore mode is measured in its restore compartment, and that each
	 * of its exclusive markers is in the table and measured in the given compartment.
	 * @throws Exception naming the first broken dependency.
	 */
	public static void CheckDependencies(List<CycIF_RoundCycle> rclist, LogFile log) throws Exception
	{
		for (CycIF_RoundCycle rc: rclist)
		{
			if (!rc.mode.equals("Restore")) continue;
			String txt = null;
			// An unknown restore type gives a null compartment and fails here.
			if (!Measured(rc, rc.restoretype)) txt = "Marker "+rc.marker+" ("+rc.type+") cannot be restored in compartment '"+rc.restoretype+"'.";
			Iterator<String> iter = rc.exclusive.iterator();
			// Checking stops at the first broken exclusive marker.
			while (txt == null && iter.hasNext())
			{
				String[] split = iter.next().split("/");
				CycIF_RoundCycle em = null;
				// Exclusive markers are matched ignoring case, and the first row with that marker
				// is used.
				for (CycIF_RoundCycle other: rclist) if (other.marker.equalsIgnoreCase(split[0])) { em = other; break; }
				if (em == null) txt = "Exclusive marker "+split[0]+" of "+rc.marker+" not found in the rounds/cycles table.";
				else if (!Measured(em, split[1])) txt = "Exclusive marker "+split[0]+" of "+rc.marker+" ("+em.type+") is not measured in compartment '"+split[1]+"'.";
			}
			if (txt != null)
			{
				Exception ex = new Exception(txt);
				// log may be null, in which case the exception is only thrown.
				if (log != null) log.addNewException(ex, txt);
				throw ex;
			}
		}
	}
	
	/**
	 * Column suffix of a compartment in the features tables: "Ring" or "Rings" gives "Rings", and so
	 * on; null if unknown.
	 */
	static String Compartment(String compartment)
	{
		switch (compartment.toLowerCase())
		{
			case "nuclei": case "nucleus": return "Nuclei";
			case "cells": case "cell": return "Cells";
			case "rings": case "ring": return "Rings";
			case "rims": case "rim": return "Rims";
			// null makes Measured return false.
			default: return null;
		}
	}
	
	/** Whether the features of the marker are extracted in the compartment. */
	static boolean Measured(CycIF_RoundCycle rc, String compartment)
	{
		String c = Compartment(compartment);
		// "All" and "Everything" count as measured in every known compartment. For example, a
		// Cells marker is measured in "Cell" but not in "Ring".
		return c != null && (c.equals(rc.type) || rc.type.equals("All") || rc.type.equals("Everything"));
	}
}
