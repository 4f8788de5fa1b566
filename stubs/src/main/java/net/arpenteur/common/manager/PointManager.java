/*
 * Stands in for net.arpenteur.common.manager.PointManager of the Arpenteur photogrammetry library, which no
 * registry serves. Only what geometry.delauney.Delauney3D uses: a list of 3D points, filled with addPoint3D.
 */
package net.arpenteur.common.manager;

import java.util.ArrayList;
import java.util.List;

import net.arpenteur.common.geometry.primitive.point.Pt;

public class PointManager {

	/** The points, in the order they were added. */
	public final List<Pt> points = new ArrayList<>();

	public PointManager() {
	}

	public void addPoint3D(Pt p) {
		points.add(p);
	}
}
