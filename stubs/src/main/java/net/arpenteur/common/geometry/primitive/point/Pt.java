/*
 * Stands in for net.arpenteur.common.geometry.primitive.point.Pt of the Arpenteur photogrammetry library,
 * which no registry serves. Only what geometry.delauney.Delauney3D uses: a 3D point built from integers.
 */
package net.arpenteur.common.geometry.primitive.point;

public class Pt {

	public final double x, y, z;

	public Pt(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
