/*
 * Hands 3D integer points to an external Delaunay mesher: Calculer copies each point's coordinates
 * into a point manager and keeps the resulting mesh in the public field Delauney.
 */
package geometry.delauney;

import dv.DV;

import java.util.Vector;

import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;

import net.arpenteur.common.geometry.mesh.DelaunayConstraint.MeshByDelaunay;
import net.arpenteur.common.geometry.primitive.point.Pt;
import net.arpenteur.common.manager.PointManager;

public class Delauney3D
{
     private int ListeGL = -1; //indice de la liste opengl de dessin
	 public MeshByDelaunay Delauney = null;
	 
	 public Delauney3D()
	 {
		 // Every construction throws, so no instance can be created.
		 throw new Error("Empty class, not yet implemented.");
	 }
	 
	 public void Calculer(DV dv)
	{
	}

	public void Calculer(final Vector<Point3DI> Liste)
   {
	   PointManager Points = new PointManager();
	   PointI p = null;
	   // A null list gives a mesh built from an empty point manager.
	   for (int i=0;Liste != null && i<Liste.size();i++)
	   {
			p = Liste.elementAt(i);
			Points.addPoint3D(new Pt(p.getX(), p.getY(), p.getZ()));
	   }
	   Delauney = new MeshByDelaunay(Points);
   }
}
