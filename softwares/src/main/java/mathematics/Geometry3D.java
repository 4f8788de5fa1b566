package mathematics;

import mathematics.matriciel.Vector;
import mathematics.primitives.Plan;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

public class Geometry3D
{
	/**
	 * Calcule le point d'intersection entre une droite et un plan.
	 * @param plan le plan.
	 * @param p un point appartenant à la droite.
	 * @param v le vecteur directeur de la droite.
	 * @return le point d'intersection entre le plan et la droite.
	 */
	public static Point IntersectionDroitePlan(
			Plan plan, Point p, Vector v){
		// This sentinel (-1E6, -1E6, -1E6) is returned when the line is parallel to the plane or
		// nearly so, so callers must check for it.
		Point point = new Point3DF(-1E6, -1E6,-1E6);
		double epsilon = Math.pow(10,-3);
		
		double a = plan.getCoefA(), b = plan.getCoefB(), c = plan.getCoefC(), d = plan.getCoefD();
		
		double numerateur = (a*p.getX() + b*p.getY() + c*p.getZ() + d);
		double denominateur = (a*v.get(0) + b*v.get(1) + c*v.get(2));
		
		// If the denominator is near zero, the direction is almost parallel to the plane, and k
		// would blow up.
		if(Math.abs(denominateur)>epsilon){
			
			// k is the parameter along p + k*v at which a*x+b*y+c*z+d equals 0.
			double k = -numerateur/denominateur;
			point.setXYZ(k*v.get(0)+p.get(0),k*v.get(1)+p.get(1),k*v.get(2)+p.get(2));
		}
		return point;
	}

}
