/*
 * Searches and compares lists by linear scans over their iterators. Static overloads for Integer,
 * Double and String lists test membership or return the zero-based index of the first match, with
 * -1 meaning not found. Instance methods do the same for any element type through a
 * caller-supplied Comparator, where a result of 0 counts as a match. Other helpers drop duplicate
 * strings, compare two lists element by element and find which listed entry occurs inside a
 * sentence.
 */
package lists;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ListTools<E>
{
	public static boolean isInList(List<Integer> list, int element)
	{
		Iterator<Integer> iter = list.iterator();
		while(iter.hasNext())
		{
			// Unboxing with intValue() means a null entry reached before a match throws
			// NullPointerException.
			if(iter.next().intValue() == element)
				return true;
		}
		return false;
	}
	public static boolean isInList(List<Double> list, double element)
	{
		Iterator<Double> iter = list.iterator();
		while(iter.hasNext())
		{
			// Double.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, unlike
			// ==.
			if(iter.next().compareTo(element) == 0)
				return true;
		}
		return false;
	}
	public static boolean isInList(List<String> list, String val)
	{
		Iterator<String> iter = list.iterator();
		while(iter.hasNext())
		{
			if(val.equals(iter.next()))
				return true;
		}
		return false;
	}
	
	public boolean isInList(List<E> list, E val, Comparator<E> comparator)
	{
		Iterator<E> iter = list.iterator();
		while(iter.hasNext())
		{
			if(comparator.compare(iter.next(), val) == 0)
				return true;
		}
		return false;
	}
	
	public static List<String> ListOfUniqueItems(List<String>  list)
	{
		// The map's keys do the deduplication, so the result follows HashMap iteration order, not
		// the input order.
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		Iterator<String> iter = list.iterator();
		while(iter.hasNext())
			hm.put(iter.next(), 0);
		return new LinkedList<String>(hm.keySet());
	}
	
	
	
	public boolean AreEqual(List<E> l1, List<E> l2, Comparator<E> comparator)
	{
		// Checking sizes first keeps it2.next() from running past the end of l2.
		if(l1.size() != l2.size())
			return false;
		Iterator<E> it1 = l1.iterator();
		Iterator<E> it2 = l2.iterator();
		while(it1.hasNext())
			if(comparator.compare(it1.next(), it2.next()) != 0)
				return false;
		return true;
	}
	
	public static int PositionInList(List<Integer> list, int element)
	{
		int nb = 0;
		Iterator<Integer> iter = list.iterator();
		while(iter.hasNext())
		{
			if(iter.next().intValue() == element)
				return nb;
			++nb;
		}
		return -1;
	}
	public static int PositionInList(List<Double> list, double element)
	{
		int nb = 0;
		Iterator<Double> iter = list.iterator();
		while(iter.hasNext())
		{
			if(iter.next().compareTo(element) == 0)
				return nb;
			++nb;
		}
		return -1;
	}
	public static int PositionInList(List<String> list, String val)
	{
		int nb = 0;
		Iterator<String> iter = list.iterator();
		while(iter.hasNext())
		{
			if(val.equals(iter.next()))
				return nb;
			++nb;
		}
		return -1;
	}
	public int PositionInList(List<E> list, E val, Comparator<E> comparator)
	{
		int nb = 0;
		Iterator<E> iter = list.iterator();
		while(iter.hasNext())
		{
			if(comparator.compare(iter.next(), val) == 0)
				return nb;
			++nb;
		}
		return -1;
	}
	
	/**
	 * Returns the index of the first entry found as a substring of sentence; e.g. ["cat", "dog"]
	 * with "hotdog" gives 1, and an empty entry matches any sentence.
	 */
	public static int isInSentence(List<String> list, String sentence)
	{
		int nb = 0;
		Iterator<String> iter = list.iterator();
		while(iter.hasNext())
		{
			if(sentence.contains(iter.next()))
				return nb;
			++nb;
		}
		return -1;
	}
}
