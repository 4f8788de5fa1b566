/*
 * Builds a Koch-style fractal from a polyline. The input points are copied into Liste, then each
 * iteration replaces every segment with four by inserting three points. Effectue makes this
 * one-shot: further Compute or ComputeI calls are ignored until Reset clears the list. getList
 * returns the internal list itself.
 */
package divers;

import java.util.ArrayList;
import java.util.List;

import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;
import mathematics.primitives.pointsTiTi.PointI;

public class VonKoch 
{
	protected boolean Effectue=false;
	protected List<Point> Liste = new ArrayList<Point>(300);
	
	public void Compute(List<Point> ListeIn, int nbIterations)
	{
		if (Effectue)
			return;
		
		for (int i=0; i<ListeIn.size(); i++)
		{
			Liste.add(new Point3DF(ListeIn.get(i)));
		}
		Calculs(nbIterations);
	}
	
	public void ComputeI(List<PointI> ListeIn, int nbIterations)
	{
		if (Effectue)
			return;
		
		for (int i=0; i<ListeIn.size(); i++)
		{
			Liste.add(new Point3DF(ListeIn.get(i).getX(), ListeIn.get(i).getY()));
		}
		Calculs(nbIterations);
	}
	
	protected void Calculs(int nbIterations)
	{
		Point Inter = new Point3DF();
		// Each pass turns n points into 4(n-1)+1 points, so two points become 5, then 17.
		for (int n=0; n<nbIterations; n++)
		{
			// each segment gets three new points inserted, so the next original point is 4 further
			for (int i=0; i<Liste.size()-1; i+=4)
			{
				Point p1, p2, p3;
				p1=new Point3DF();
				p2=new Point3DF();
				p3=new Point3DF();
				p1.setX(Liste.get(i).getX()+(Liste.get(i+1).getX()-Liste.get(i).getX())/3.0);
				p1.setY(Liste.get(i).getY()+(Liste.get(i+1).getY()-Liste.get(i).getY())/3.0);
				p3.setX(Liste.get(i).getX()+2.0*(Liste.get(i+1).getX()-Liste.get(i).getX())/3.0);
				p3.setY(Liste.get(i).getY()+2.0*(Liste.get(i+1).getY()-Liste.get(i).getY())/3.0);
				
				Inter.setX(p3.getX()-p1.getX());
				Inter.setY(p3.getY()-p1.getY());
				
				// p2 is p1 plus the middle third rotated by 60 degrees; for the segment
				// (0,0)-(3,0), p1=(1,0), p3=(2,0), Inter=(1,0) and p2=(1.5,-0.866).
				p2.setX((Inter.getX()*Math.cos((Math.PI/3.0))+Inter.getY()*Math.sin((Math.PI/3.0))));
				p2.setY(-Inter.getX()*Math.sin((Math.PI/3.0))+Inter.getY()*Math.cos((Math.PI/3.0)));
				p2.setX(p1.getX()+p2.getX());
				p2.setY(p1.getY()+p2.getY());
				
				Liste.add(i+1, p1);
				Liste.add(i+2, p2);
				Liste.add(i+3, p3);
			}
		}
		// Set even for zero iterations, so a plain copy of the input also counts as done.
		Effectue=true;
	}
	
	public List<Point>getList()
	{
		return Liste;
	}
	
	public void Reset()
	{
		Liste.clear();
		Effectue=false;
	}
}
