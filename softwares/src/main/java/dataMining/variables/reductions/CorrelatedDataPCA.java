/*
 * Replaces groups of strongly correlated numeric columns of a table with one PCA-derived column
 * per group. Reduce computes the Pearson matrix and maps its indices to file columns through Lut.
 * It drops near-duplicates of an earlier column, then grows each group transitively from a seed
 * column. Each group is projected by PCA on its own columns, and column 0 of the result goes into
 * an annex table. The group members are then excluded, and the annex is appended to the table.
 */
package dataMining.variables.reductions;

import dataMining.pca.PCA;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import mathematics.statistics.Correlations;

import utils.LogFile;

/**
 * Learn about data correlation with PCA.
 */

public class CorrelatedDataPCA 
{
	/**
	 * Columns whose absolute correlation with an earlier kept column reaches this value are
	 * dropped by Exclude1s before any group is formed.
	 */
	public final double limit = 0.99; // For exclusion of values = 1.

	/**
	 * Lut[i] is the file column index of correlation index i; indices from correlations, lists and
	 * toexclude must pass through it before touching the file.
	 */
	private int[] Lut = null;	// LookUpTable fichier VS correlations !
	private double[][] correlations = null;
	private List<List<Integer>> lists = null;
	/**
	 * Filled by isValid with the members of every group, in group order; these columns are
	 * excluded from the returned table.
	 */
	private List<Integer> toexclude = new LinkedList<Integer>(); // Liste finale des colonnes à exclure !
	private PCA pca = new PCA();

	public FichierTabule Reduce(FichierTabule file, double CorrelationThreshold) throws IOException
	{
		correlations = Correlations.Pearson(file);
		// Lut reads the file's current exclusions, so it is filled before they change.
		FillLut(file);
		int dim = correlations.length;
		LogFile log = new LogFile();
		log.StartNewLog(this, "./");

		if (lists == null)
			lists = new ArrayList<List<Integer>>(dim);
		else
			lists.clear();

		// One flag per correlation index, set first by Exclude1s and then by ToExclude for each
		// group member, so no index can join two groups.
		boolean[] excluded = new boolean[dim];
		Exclude1s(correlations, excluded);
		log.addComment("Excluded -----------------------------------");
		for (int y = 0 ; y < dim ; y++)
		{
			if (excluded[y])
				log.addComment(file.getColumnName(Lut[y]));
		}
		log.addComment("\n\n\n");

		//  Correlations supérieures à la limite !
		for (int y = 0 ; y < dim ; y++)
		{
			if (excluded[y])
				continue;
			int x;
			// Only higher indices that are still free come back, so a seed never picks up members
			// of an earlier group.
			List<Integer> ylist = FindCorrelated(y, correlations, CorrelationThreshold, excluded);
			// Logged only when the seed has at least two direct partners; the seed itself is not
			// in ylist yet.
			if (1 < ylist.size())
			{
				log.addComment("New Group From "+file.getColumnName(Lut[y])+" -----------------------------------");
				for (int i = 0 ; i < ylist.size() ; i++)
					log.addComment(file.getColumnName(Lut[ylist.get(i)]));
				log.addComment("\n");
			}
			
			// A column with no partner forms no group and stays in the table unchanged.
			if (ylist.isEmpty())
				continue;
			
			ylist.add(0, y);
			// pos marks the first member whose partners are not yet searched. With threshold 0.9,
			// seed 0 and r(0,2)=0.95 give [0,2]; searching 2 with r(2,3)=0.92 gives [0,2,3]; the
			// next pass searches only 3, finds nothing and the loop stops.
			int pos = 1; int size = 0;

			do
			{
				// Members are marked before the search so FindCorrelated cannot return them again.
				ToExclude(ylist, excluded);
				size = ylist.size();
				for (int i = pos ; i < size ; i++)
				{
					List<Integer> newlist = FindCorrelated(ylist.get(i), correlations, CorrelationThreshold, excluded);
					for (x = 0 ; x < newlist.size() ; x++)
					{
						if (!ListTools.isInList(ylist, newlist.get(x)))
							ylist.add(newlist.get(x));
					}
					newlist.clear();
					newlist = null;
				}
				pos = size;
			}
			while (size < ylist.size());
			
			lists.add(ylist);
		}		

		// verification
		if (!isValid(lists))
			throw new IllegalStateException("Lists are not valid! Must not occur!!!");

		// The loop below rewrites the exclusion flags, so the original ones are saved here and
		// restored afterwards.
		boolean[] exs = new boolean[file.Width()];
		System.arraycopy(file.getExcludedColumn(), 0, exs, 0, exs.length);

		// Compute a PCA on each Correlation Group
		int[] types = new int[lists.size()];
		Arrays.fill(types, FichierTabule.DOUBLE);
		// One DOUBLE column per group; its height must match each PCA result column copied in.
		FichierTabule annex = new FichierTabule(file.Height() - file.nbExcluded(), types, "Annex");
		for (int x = 0 ; x < lists.size() ; x++)
		{
			List<Integer> list = lists.get(x);

			// Clearing, marking the group and inverting leaves exactly the group's columns active
			// for DeleteExcluded.
			file.ClearExcludedColumns();
			for (int i = 0 ; i < list.size() ; i++)
				file.setExcludedColumn(Lut[list.get(i)], true);
			file.InverseExclusionColumns();

			FichierTabule toprocess = FichierTabuleTools.DeleteExcluded(file);
			pca.Compute(toprocess, false);
			FichierTabule res = pca.ComputeNewCoordinates(toprocess);
			// Only column 0 of the projected coordinates is kept, named Combo plus the group
			// index.
			annex.setColumn(x, res.getColumnDouble(0));
			annex.setColumnName(x, "Combo"+x);
			toprocess.Kill();
			toprocess = null;
		}

		// and take the same exclusions...
		file.setExcludedColumn(exs);
		// Group members are excluded on top of the saved flags; columns dropped only by Exclude1s
		// are not in toexclude and stay active.
		Iterator<Integer> iter = toexclude.iterator();
		while (iter.hasNext())
			file.setExcludedColumn(Lut[iter.next()], true);
		iter = null;
		exs = null;
		excluded = null;

		return FichierTabuleTools.MergeSideBySide(file, annex);
	}

	/**
	 * Scans only indices above target, so each pair is tested from its lower index; the sign of
	 * the correlation is ignored.
	 */
	private List<Integer> FindCorrelated(int target, double[][] correlations, double CorrelationThreshold, boolean[] excluded)
	{
		int dim = correlations.length;
		List<Integer> list = new ArrayList<Integer>(dim >> 2);
		
		// Compute only the down part of the matrix
		for (int x = target+1 ; x < dim ; x++)
		{
			if (!excluded[x] && (CorrelationThreshold <= Math.abs(correlations[target][x])))
				list.add(x);
		}

		return list;
	}

	private void ToExclude(List<Integer> list, boolean[] excluded)
	{
		for (int i = 0 ; i < list.size() ; i++)
			excluded[list.get(i)] = true;
	}

	/**
	 * Scan order decides which column survives: of columns 1 and 4 with |r| = 0.995, column 4 is
	 * flagged and column 1 kept. Flagged columns are no longer used as references.
	 */
	private void Exclude1s(double[][] correlations, boolean[] excluded)
	{	// Exclude values superior to limit or equal to 1.
		// We need to exclude them now, to find a correct PCA solution
		// => Otherwise we have zeros.
		int dim = correlations.length;
		for (int y = 0 ; y < dim ; y++)
		{
			if (excluded[y])
				continue;
			for (int x = y+1 ; x < dim ; x++)
			{
				if (excluded[x])
					continue;
				
				double corr = Math.abs(correlations[y][x]);
				if (limit <= corr)
					excluded[x] = true;
			}
		}
	}

	/**
	 * Rebuilds toexclude from all groups in order and returns false as soon as an index shows up a
	 * second time.
	 */
	private boolean isValid(List<List<Integer>> lists)
	{
		toexclude.clear();
		for (int y = 0 ; y < lists.size() ; y++)
		{
			List<Integer> list = lists.get(y);
			for (int x = 0 ; x < list.size() ; x++)
			{
				if (ListTools.isInList(toexclude, list.get(x)))
					return false;
				toexclude.add(list.get(x));
			}
			list = null;
		}

		return true;
	}

	/**
	 * Collects the active INTEGER and DOUBLE columns in file order and throws unless their count
	 * equals the matrix size.
	 */
	private void FillLut(FichierTabule file)
	{	// file Excluded column VS correlations Excluded column ?
		Lut = new int[correlations.length];
		boolean[] exs = file.getExcludedColumn();
		int[] types = file.ColumnType();
		int pos = 0;
		for (int x = 0 ; x < file.Width() ; x++)
		{
			if (exs[x])
				continue;

			switch (types[x])
			{
				case FichierTabule.INTEGER:
				case FichierTabule.DOUBLE:
					Lut[pos++] = x;
					break;

				default:
					// ignore column if annex !
					continue;
			}
		}

		if (pos != Lut.length)
			throw new IllegalStateException("pos != Lut.length");

		types = null;
		exs = null;
	}

	/**
	 * These return the state of the last Reduce call; before the first one, Lut, correlations and
	 * lists are null and toexclude is empty.
	 */
	public int[] Lut() { return Lut; }
	public double[][] Correlations() { return correlations; }
	public List<List<Integer>> Lists() { return lists; }
	public List<Integer> ToExclude() { return toexclude; }
}
