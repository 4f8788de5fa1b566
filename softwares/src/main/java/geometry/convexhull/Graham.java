package geometry.convexhull;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import lists.ListNew;

import mathematics.Bresenham;
import mathematics.Geometry2D;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;

import measures.BasicMeasures;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import processing.filters.Invert;

public class Graham implements ConvexHull
{    
	private int			Ncce=-1,Surface=-1,Perimeter=-1;
	private BufferedImage		Differences=null,ConvexShape=null;	
	private ConnectedComponentLabeling	ccl=new UnionFindCcl();	
	private Invert				invert=new Invert();
	
	private double[]			Angle=null;
	private List<Coordinates>	Hull=null;
	private Coordinates[]		HullArray=null;
	
	/**
	 * Takes the boundary points that BasicMeasures finds in the image and computes their hull.
	 */
	public	void Compute(BufferedImage image,AklToussaint akl)
	{
		BasicMeasures			bb=new BasicMeasures();
		
		bb.Compute(image,true);
		Compute(bb.Boundary.Points(),akl);
	}
	public void Compute(List<Coordinates> ListIn,AklToussaint akl)
	{
		Coordinate		barycentre=new Coordinate(0.0,0.0);
		Coordinates		p=null;
		int				c,n0,n1,n2,draws=0;
		
		// Works on a clone, so the caller's list is never shortened when points are removed.
		Hull=ListNew.Clone(ListIn);
		if(akl!=null)
		{
			akl.Remove(Hull);
		}
		
		// With fewer than three points, those points are already the hull.
		if(Hull.size()<3)
		{
			return;
		}
		
		// Retries until three distinct random indices give an inner point from which every angle
		// is defined. It is reached only with at least three points.
		while(true)
		{ /* select three randoms points for the convex barycentre computation */
			n0=(int)(Math.random()*Hull.size());
	        n1=(int)(Math.random()*Hull.size());
	        n2=(int)(Math.random()*Hull.size());

	        // Three distinct, non-collinear points are needed, so the average of their coordinates
	        // lies strictly inside the hull (a collinear triple is kept only after 100000 draws, when
	        // all points lie on one line).
	        if(n0==n1 || n0==n2 || n1==n2 || (Geometry2D.Determinant(Hull.get(n0),Hull.get(n1),Hull.get(n2))==0 && ++draws<100000)) continue;
			
			/* convex barycentre computation */
			
			barycentre.X=(Hull.get(n0).X+Hull.get(n1).X+Hull.get(n2).X)/3.0;
	        barycentre.Y=(Hull.get(n0).Y+Hull.get(n1).Y+Hull.get(n2).Y)/3.0;
	      
	        /* the extreme point (largest X, then largest Y) is selected */
	        if(akl!=null)
	        {
	        	if(akl.Polygon()==8)
				 {
					 // Uses indexOf, so the extreme point from the reduction must still be in the
					 // list after akl.Remove has run.
					 c=Hull.indexOf(akl.MaxXY());
				 }
				 else
				 {
					 c=Hull.indexOf(akl.MaxX());
				 }
	        }
	        else
	        {
				// Keeps the point with the largest X, breaking ties by the largest Y. That point
				// is always a hull vertex, so the scan can start there.
				c=0;
				for(int i=1;i<Hull.size();i++)
				{
					if(Hull.get(i).X>Hull.get(c).X)
					{
						c=i;
					}
					else if(Hull.get(i).X==Hull.get(c).X && Hull.get(i).Y>Hull.get(c).Y)
					{
						c=i;
					}
				}
	        }

	        /* angles from the barycentre to all image points are computed, otherwise try again */
	        if(ComputeAngles(barycentre,Hull.get(c))) break;
		}

        /* the extreme point is moved to the front of the list */        
        Angle[c]=Angle[0];
        // The pivot gets an angle below all others (a point on the ray from the inner point to the
        // pivot also gets 0, or just below) so that, after sorting, it stays at index 0 as the start
        // of the scan.
        Angle[0]=-1.0;
        // Copies the pivot before the swap because Partition swaps X and Y inside the shared
        // objects.
        p=new Coordinates(Hull.get(c));
        Hull.set(c,Hull.get(0));
        Hull.set(0,p);
        // QuickSort sorts this array and Angle together. The list holds the same objects, so the
        // list follows the new order through the swapped fields.
        HullArray=Hull.toArray(new Coordinates[1]);
        
        /* Fast Sort */
        QuickSort(0,Angle.length-1); /* sorting by angle      */
    	
        /* removes the middle point if the turn is not convex, otherwise move in the forward 
    	direction, continuing up to the end of the list. */
        
        int t=0;
        
        /* the first progression to parse the angle list */
        while(t+2<Hull.size()) // three points are available
        {
        	/* convexity computation */
        	if(Geometry2D.TurnLeft(Hull.get(t),Hull.get(t+1),Hull.get(t+2)))
			{
        		// A left turn keeps the middle point. A right turn or a collinear triple removes
        		// it, and t steps back so the previous triple is checked again.
        		t++; // gap 
            }
        	else
        	{ /* is not convex */		
				Hull.remove(t+1);
	    		if(0<t) t--;
        	}    	            
        }
    	
        /* the second progression to parse the angle list */
    	while((t+1)%Hull.size() != 0)
    	{
    		/* convexity computation */
    		if(Geometry2D.TurnLeft(Hull.get(t),Hull.get((t+1)%Hull.size()),Hull.get((t+2)%Hull.size())))
			{
    			t++;
            }
    		else
    			{
	    		Hull.remove(t+1);
	    		if(t>0) t--;
    		}	             
    	}
    }
	
	/* angles computation */
	private boolean ComputeAngles(Coordinate bary,Coordinates p)
	{
		// Reallocates only when the size has changed, otherwise it reuses the array.
		if(Angle==null || Angle.length!=Hull.size())
		{
			Angle=null;
			Angle=new double[Hull.size()];
		}
		
		double angle;
		
		for(int i=0;i<Hull.size();i++)
		{
			angle=Geometry2D.AngleBAC(p,bary,Hull.get(i),true);
			// A NaN angle means the inner point coincides with a point, so the caller has to pick
			// again.
			if(Double.isNaN(angle))
			{
				return false;
			}
			Angle[i]=angle;
		}
		return true;
	}
  	/**
  	 * Draws the closed hull in Differences and counts the pixels with value 125 as the perimeter.
  	 * Background is cleared from both ends of each row, so the pixels left below 255 form the
  	 * filled hull, which gives the surface and the ConvexShape mask. It then counts the connected
  	 * components of hull pixels not covered by the object.
  	 */
  	public	void	ComputeProperties(BufferedImage Original,int Threshold)
  	{
		WritableRaster		wrd,wrcs,wro;
		int					largeur,hauteur;
		  
		if(ImageTools.isColored(Original))
		{
			throw new IllegalArgumentException("Colored images not supported.");
		}
		largeur=Original.getWidth(); hauteur=Original.getHeight();
		
		ConvexShape=null; Differences=null;
		Differences=new BufferedImage(largeur,hauteur,BufferedImage.TYPE_BYTE_GRAY);
		wrd=Differences.getRaster();	
		ConvexShape=new BufferedImage(largeur,hauteur,BufferedImage.TYPE_BYTE_BINARY);
		wrcs=ConvexShape.getRaster();
		
		// For an empty hull, every measure is 0 and the shape is the original image.
		if(Hull.isEmpty())
		{
			Perimeter=0;	Surface=0;	Ncce=0;
			ConvexShape=null; ConvexShape=ImageNew.Clone(Original);
			return;
		}
		
		for(int i=0;i<Hull.size()-1;i++)
		{
			wrd.setSample(Hull.get(i).X,Hull.get(i).Y,0,255);
		}
		for(int i=0;i<Hull.size()-1;i++)
		{
			Bresenham.Draw(Differences,Hull.get(i).X,Hull.get(i).Y,Hull.get(i+1).X,Hull.get(i+1).Y,125);
		}
		Bresenham.Draw(Differences,Hull.get(Hull.size()-1).X,Hull.get(Hull.size()-1).Y,Hull.get(0).X,Hull.get(0).Y,125);
	    
		Perimeter=0;
		for(int i=0;i<hauteur;i++)
		{
			for(int j=0;j<largeur;j++)
			{
				// Only the outline value 125 is counted as perimeter.
				if(wrd.getSample(j,i,0)==125) Perimeter++;
			}
		} 
		for(int i=0;i<hauteur;i++)
		{
			int j=0;
			// Marks row background up to the first outline pixel. This counts as the inside only
			// for a convex outline, where each row crosses the outline at most twice.
			while(j<largeur)
			{
				if(wrd.getSample(j,i,0)==0)
				{
					wrd.setSample(j,i,0,255);
					j++;
				}
				else break;
			}
			j=largeur-1;
			while(j>=0)
			{
				if(wrd.getSample(j,i,0)==0)
				{
					wrd.setSample(j,i,0,255);
					j--;
				}
				else break;
			}
		}
	
		Surface=0;
	    for(int i=0;i<hauteur;i++)
		{
	    	for(int j=0;j<largeur;j++)
	    	{
	    		if(wrd.getSample(j,i,0)<255)
	    		{
	    			Surface++;
	    			wrcs.setSample(j,i,0,1);
	    		}
	    	}
		}
	    
	    for(int i=0;i<hauteur;i++)
	    {
	    	for(int j=0;j<largeur;j++)
	    	{
	    		// Every nonzero sample, outline included, becomes 255. The branch for 125 is never
	    		// reached, because 125 is already greater than 0.
	    		if(wrd.getSample(j,i,0)>0) wrd.setSample(j,i,0,255);
	    		else if(wrd.getSample(j,i,0)==125) wrd.setSample(j,i,0,255);
	    	}
	    }
		// After inversion, only the filled hull pixels are foreground.
		invert.Filter(Differences,Differences,1);

	    wro=Original.getRaster();

	    for(int i=0;i<hauteur;i++)
		{
			for(int j=0;j<largeur;j++)
			{
				// Object pixels are removed, leaving the concavities for labelling.
				if(wro.getSample(j,i,0)>0) wrd.setSample(j,i,0,0);	
			}
		}
		ccl.Label(Differences,0,true);
		// A threshold of 1 or less counts every component.
		if(Threshold<=1)
		{
			Ncce=ccl.ConnectedComponentsNumber();
		}
		else
		{
			Ncce=ccl.ConnectedComponentsNumber(Threshold);
		}
		wro=null;	wrd=null;	wrcs=null;
	}
  	
	/* fast sort */
	private int Partition(int m,int n)
	{
		int				i,j;
		double			v=Angle[m],tampon;
		Coordinates		pi,pj;
		int				tmp;
		
		// Hoare partition. The returned j splits the range into [m,j] and [j+1,n], which is why
		// QuickSort recurses on p and not p-1.
		i=m-1; j=n+1;
		while(true)
		{
			do
			{
				j=j-1;
			}
			while(!(Angle[j]<=v));
				
			do
			{
				i=i+1;
			}
			while(!(Angle[i]>=v));
			
			if(i<j)
			{
				// Swaps the coordinates and not the references, so objects shared with Hull are
				// reordered in place.
				pi=HullArray[i]; pj=HullArray[j];
				tmp=pi.X; pi.X=pj.X; pj.X=tmp;
				tmp=pi.Y; pi.Y=pj.Y; pj.Y=tmp;			
				tampon=Angle[i]; Angle[i]=Angle[j];	Angle[j]=tampon;
			}	
			else return(j);
		}
	}
	private void QuickSort(int m,int n)
	{
		int p;

		if(m<n)
		{
		    p=Partition(m,n);
		    QuickSort(m,p);
		    QuickSort(p+1,n);
		}
	}

	/* getters */
	
	@Override public BufferedImage getDifferences(){return(Differences);}	
	@Override public List<Coordinates> getHull(){return(Hull);}	
	@Override public BufferedImage getHullShape(){return(ConvexShape);}
	@Override public int getPerimeter(){return(Perimeter);}
	@Override public int getSurface(){return(Surface);}
	@Override public int getNcce(){return(Ncce);}
}
