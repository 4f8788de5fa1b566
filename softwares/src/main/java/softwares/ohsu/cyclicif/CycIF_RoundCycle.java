package softwares.ohsu.cyclicif;

import java.util.LinkedList;
import java.util.List;

/**
 * One line of 'RoundsCyclesTable.txt': a marker, the round and cycle of its image, how its positive
 * objects are found, and the compartment(s) it is measured in.
 * The type is stored in a fixed spelling (Nuclei, Cells, Rings, Rims, All, Everything) because the
 * features extraction switches on these exact strings, and an unknown type is rejected here when the
 * table is loaded.
 */
public class CycIF_RoundCycle
{
	public final String marker, round, cycle;
	public final int minthreshold, maxthreshold;
	public final String type;
	/** "Manual": positive above minthreshold. "Restore": the threshold is found from the exclusive markers. */
	public final String mode;
	/** Restore only: the compartment the marker is restored in, e.g. "Ring" or "Nuclei". */
	public final String restoretype;
	/** Restore only: the markers exclusive with this one, as "Marker/Compartment". */
	public final List<String> exclusive = new LinkedList<String>();
	
	/**
	 * Line of the v1 table: "marker round cycle min max type". Always in manual mode.
	 */
	public CycIF_RoundCycle(String marker, String round, String cycle, int minthreshold, int maxthreshold, String type)
	{
		this.marker = marker;
		this.round = round;
		this.cycle = cycle;
		this.minthreshold = minthreshold;
		this.maxthreshold = maxthreshold;
		// The type is stored in canonical spelling, and an unknown type throws.
		this.type = Type(type);
		this.mode = "Manual";
		this.restoretype = null;
	}
	
	/**
	 * Line of the v2 table: "marker round cycle spec type". The spec is either "[min,max]" (manual
	 * mode), or "[Compartment,Marker1/Compartment1,...,max]" (restore mode, minthreshold is then -1).
	 * @throws IllegalArgumentException if the spec or the type is malformed.
	 */
	public CycIF_RoundCycle(String marker, String round, String cycle, String spec, String type)
	{
		this.marker = marker;
		this.round = round;
		this.cycle = cycle;
		this.type = Type(type);
		
		if (!spec.startsWith("[") || !spec.endsWith("]")) throw new IllegalArgumentException("Spec '"+spec+"' is not enclosed in brackets.");
		// The -1 limit keeps empty fields, so "[Ring,CK19/Ring,]" ends in an empty max and throws
		// as a wrong number.
		String[] split = spec.substring(1, spec.length()-1).split(",", -1);
		try
		{
			// A manual spec starts with a number, a restore spec with a compartment name.
			if (split[0].matches("-?\\d+"))
			{
				if (split.length != 2) throw new IllegalArgumentException("Spec '"+spec+"': 2 values expected for [min,max].");
				this.mode = "Manual";
				this.restoretype = null;
				this.minthreshold = Integer.parseInt(split[0]);
				this.maxthreshold = Integer.parseInt(split[1]);
			}
			else
			{
				// A restore spec needs the compartment, at least one exclusive marker and the max.
				if (split.length < 3 || split[0].isEmpty()) throw new IllegalArgumentException("Spec '"+spec+"': [Compartment,Marker/Compartment,...,max] expected.");
				this.mode = "Restore";
				this.restoretype = split[0];
				// Every field between the compartment and the last one is an exclusive marker. For
				// example, "[Ring,CK19/Ring,CK7/Ring,65535]" gives restoretype "Ring", two
				// exclusive markers and max 65535.
				for (int i=1; i<split.length-1; i++)
				{
					String[] em = split[i].split("/", -1);
					if (em.length != 2 || em[0].isEmpty() || em[1].isEmpty()) throw new IllegalArgumentException("Spec '"+spec+"': exclusive marker '"+split[i]+"' is not 'Marker/Compartment'.");
					exclusive.add(split[i]);
				}
				// -1 marks the absence of a manual minimum.
				this.minthreshold = -1;
				this.maxthreshold = Integer.parseInt(split[split.length-1]);
			}
		}
		catch (NumberFormatException ex)
		{
			// Number errors are rethrown as IllegalArgumentException so callers catch one type.
			throw new IllegalArgumentException("Spec '"+spec+"': wrong number.", ex);
		}
	}
	
	/**
	 * Maps singular or plural spellings, in any case, to the canonical type.
	 */
	private static String Type(String type)
	{
		switch (type.toLowerCase())
		{
			case "nuclei": case "nucleus": return "Nuclei";
			case "cells": case "cell": return "Cells";
			case "rings": case "ring": return "Rings";
			case "rims": case "rim": return "Rims";
			case "all": return "All";
			case "everything": return "Everything";
			default: throw new IllegalArgumentException("Unknown type: '"+type+"'.");
		}
	}
}
