package tracking.surfTiTi;

import java.util.List;
import java.util.PriorityQueue;

import mathematics.metrics.EuclidianSquared;
import mathematics.metrics.Metric;

/**
 * This class uses SURF routines to use the SURF descriptors 
 */
public class DetectAndDescribe 
{ 
	/**
	 * dependent classes variables
	 */
	public Description descriptor = null;
	/**
	 * Created here and queried by fastHessian in detectAndDescribeInterestPoints.
	 */
	public Detection detector = null; // the detection is made in the Interest point classes
	
	/**
	 * Constructor for the DetectAndDescribe class, from Surf classes
	 * 
	 * @param	order	gaussian order for the description
	 * @param	sigma	gaussian sigma for the description
	 */
	public DetectAndDescribe(int order, double sigma)
	{
		descriptor = new Description(order, sigma);
		detector = new Detection();
	}
	
	/**
	 * Find List of InterestPoints for an image that is the previously formed IntegralImage, without removing any points.
	 * 
	 * @param 	intImg	the integral image we consider
	 * @param 	p	the parameters object 
	 * @return	return detected interest points
	 */
	public List<InterestPoint> detectAndDescribeInterestPoints(IntegralImage intImg, Parameters p) 
	{
		// Zeros turn off the detector security distance, duplicate removal and list reduction.
		return detectAndDescribeInterestPoints(intImg, p, 0, 0, 0); 
	}
	
	/**
	 * Find List of Interest Points for an image that is the previously formed IntegralImage. Here you can choose to erase duplicate points
	 * <p>
	 * Here you have different parameters to check for double points
	 * <p>
	 * @param 	intImg		the integral image we consider
	 * @param 	p			the parameters object 
	 * @param 	securitydistance		security distance passed to the detector
	 * @param 	securitycharacteristics	descriptors closer than this are considered duplicates (0 disables)
	 * @param 	reducedlist	maximum number of interestpoints we keep (0 disables)
	 * @return	return detected interest points
	 */
	public List<InterestPoint> detectAndDescribeInterestPoints(IntegralImage intImg, Parameters p, int securitydistance, float securitycharacteristics, int reducedlist) 
	{
		// find interest points 
		List<InterestPoint> ipts = detector.fastHessian(intImg, p, securitydistance); 
				
		// get the orientation of each detected interest point
		if(!p.isUpright()) 
			for (InterestPoint ipt : ipts)
				descriptor.computeAndSetOrientation(ipt, intImg);
		
		// Orientation must be computed first, since the descriptor is rotated by it; in upright
		// mode it is not read.
		for (InterestPoint ipt : ipts) 
			descriptor.computeAndSetDescriptor(ipt, intImg, p);

		// erase close points?
		if(0f < securitycharacteristics)
			DeleteCloseInterestPointCharacteristics(ipts, securitycharacteristics);
		
		// reduce the number of points?
		if(0 < reducedlist)
			ReducedList(ipts, reducedlist);
		
		// return detected interest points
		return ipts;
	}
	
	/**
	 * The squared distance is compared against the threshold as given, so callers pass a squared
	 * distance.
	 */
	private static Metric metric = new EuclidianSquared();
	
	/**
	 * This function erases double detected interest points, keeping the strongest one
	 * 
	 * @param	list		is the list of interestpoints 
	 * @param	security	is the descriptor distance under which two interest points are considered the same
	 * @return	void		removes close points
	 */
	public static void DeleteCloseInterestPointCharacteristics(List<InterestPoint> list, double security)
	{
		InterestPoint px = null, py = null;		
		int y = 0;
		
		// check every points
		for(int x=0; x<list.size()-1; x++)
		{
			// get first interest point
			px = list.get(x);
			
			// and all others, after itself
			y = x+1;
			// y advances only when no point is removed, because a removal shifts the next item
			// into place.
			while(y<list.size())
			{				
				// get couple
				py = list.get(y);
				
				// double descriptor?
				if(metric.Distance(px.descriptor, py.descriptor) < security)
				{
					// y or x?
					if(px.strength<py.strength)
					{
						// When the later point is stronger, px is dropped and the scan restarts
						// from the element that now sits at x.
						list.remove(x);
						y = x+1;
						px = list.get(x);
					}
					else
						list.remove(y);
				}
				else
					y++;
				
				py = null;
			}
			
			px = null;
		}
	}
	
	/**
	 * The output order comes from InterestPoint's natural ordering; the 1000 is only an initial
	 * capacity.
	 */
	private PriorityQueue<InterestPoint> queue = new PriorityQueue<InterestPoint>(1000);
	
	/**
	 * Keeps only the first 'size' points of the list, in the priority order of the interest points
	 * 
	 * @param 	list		The list of interest points
	 * @param 	size		The number of points to keep.
	 */
	private void ReducedList(List<InterestPoint> list, int size)
	{		
		// Lists already at or below the limit keep their original order.
		if(list.size()<=size)
			return;
		
		for(int i=0; i<list.size(); i++)
			queue.add(list.get(i));
		list.clear();
		for(int i=0; i<size; i++)
			list.add(queue.poll());
		
		// The queue is an instance field, so it is emptied for the next call; this also makes the
		// method non-reentrant.
		queue.clear();
	}
}
