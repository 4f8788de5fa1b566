package measures.miniball;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.primitives.pointsTiTi.PointND;

/** Variation of the Miniball algorithm.
 */
public class MiniBall2 
{

int coucou;
	
	/** Space dimension. */
	private int Dimension;
	
	/** List of Points which defines the Contour. */
	private List<Point> pointList=new Vector<Point>(113);
	
	/** Real space ball. */
	public MiniBall_b B=null;

	/** Iterator on the end of the support. */
	private ListIterator<Point> support_end_list;
	private Point support_end;
	
	/** Point of maximal excess found by the last call to max_excess. */
	private Point max_excess_pivot;
	
	/** Instantiates a new mini ball object.
	 * 
	 * @param Dimension	Space dimension (2 or 3)
	 */
	public MiniBall2(int Dimension)
	{
			// The constructor always throws, so no instance can be created; Dimension and B are
			// never assigned here.
			throw new UnsupportedOperationException("Still bugs in this class => implementation not over!");
	}
	
	/** Computes the minimal bounding ball of a contour.
	 *
	 * <p><strong>REMARK</strong>
	 * Dimension should correspond with the dimension of both the Ball and the Contour.
	 * It is not checked.
	 * </p>
	 *
	 * @param Contour	The SetOfPoints
	 */
	public void Compute(List<PointI> Contour)
	{
		
		// copy
		Iterator<PointI> iter=Contour.iterator();
		PointI p=null;
		
		// Points are appended, so calling Compute twice keeps the points of the earlier contour.
		while(iter.hasNext())
		{
			p=iter.next();
			// Only x and y are copied, so any third coordinate of the contour is dropped.
			pointList.add(new PointND(p.getX(),p.getY()));
		}
		
		// Compute
		build();
	}
	
    public void check_in(Point p)
    {
        pointList.add(p);
    }
    
    /** Construction of the MiniBall. */
    public void build() 
    {   
        B.reset();
        support_end_list=pointList.listIterator(0);
        support_end=support_end_list.next();
        // The last point of the list serves as the stopping point for the pivot search.
        pivot_mb(pointList.get(pointList.size()-1));	
    }
    
	/** Related to the computation of the MiniBall. */
    public void mtf_mb(Point i)
    {   support_end_list=pointList.listIterator(0);
    	support_end=support_end_list.next();
    	// A ball already defined by Dimension+1 support points cannot take another, so the
    	// recursion stops here.
    	if (B.size() == Dimension+1) return;
    
    	ListIterator<Point> listiter=new Vector<Point>(pointList).listIterator(0);
    	
    	Point j=null;
    	Point k=listiter.next();
    	// Points are compared by identity, so i must be the same object held in pointList.
    	while(k!=i) 
        {   j=k;
            k=listiter.next();
            if (B.excess(j) > 0)
            	if (B.push(j))
                {   mtf_mb(j);
                    B.pop();
                    // Moving an outside point to the front makes later passes test it first.
                    move_to_front(j); 
                }
        }
    }
    
	/** Related to the computation of the MiniBall. */
    public void move_to_front(Point j) 
    {   if(support_end==j)
    		support_end=support_end_list.next();
    	// List.remove drops the first equal element, which may differ from the one compared by
    	// identity above.
    	pointList.remove(j);
    	pointList.add(0,j);
    }
    
	/** Related to the computation of the MiniBall. */
    public void pivot_mb(Point i)
    {   double max_e, old_sqr_r;
    
        pointList.remove(0);
        ListIterator<Point> T = pointList.listIterator(0);
        Point t=T.next();
    
        mtf_mb(t);
        // Starting at -1 lets the first loop pass continue as long as the radius grows past any
        // real value.
        old_sqr_r = -1;
        
        do 
        {   Point pivot=new PointND(2);
            max_excess_pivot = pivot;
            max_e = max_excess(t, i, pivot);
            pivot = max_excess_pivot;
            if (max_e > 0) 
                {   t = support_end;
                    
                    if (t==pivot)
                    	t = support_end_list.next();
                    old_sqr_r =  B.squared_radius();
                    B.push(pivot); 
                    mtf_mb(support_end);
                    B.pop();
                    move_to_front(pivot); 
                }
        
        }while((max_e > 0) && (B.squared_radius() >old_sqr_r) );
    
    }
    
	/** Related to the computation of the MiniBall. */
    public double max_excess(Point t,Point i, Point pivot) 
    {   double e, sqr_r;
        double [] c, p;
        double max_e = 0;
        Point k;
        
        c = B.center();
        sqr_r = B.squared_radius();

        // The scan starts at t and runs up to i, so t must come before i in the list.
        ListIterator<Point> K = pointList.listIterator(pointList.indexOf(t));
        k=K.next();
    
        while (k != i) 
            {   p=k.get();
                // e is the squared distance from the centre minus the squared radius; with centre
                // (0,0), radius 2 and point (3,0), e = 9 - 4 = 5.
                e = -sqr_r;
               
                for(int j=0; j < Dimension; j++)
                    e += mb_sqr(p[j] - c[j]);
                

                if (e > max_e) 
                {   max_e = e; 
                    // Assigning the parameter changes only the local copy, so the point is also
                    // kept in a field for the caller.
                    pivot = k; 
                    max_excess_pivot = k;
   
                }
                k=K.next();
        }
        return max_e;
    }
    
    public Point center()
    {
    	return new PointND(B.center());
    }
    
    public double squared_radius()
    {
    	return B.squared_radius();
    }
    
    public double mb_sqr(double x)
    {
    	return (x*x);
    }
}
