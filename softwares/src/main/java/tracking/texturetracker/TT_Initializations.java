/*
 * Picks a fixed set of SURF interest points from one image and saves them as the tracker's initial
 * cloud. Initialize first steps the detector threshold up or down until the count after distance
 * and descriptor cleaning is within delta of nbGlobalPoints. It then lowers the threshold until
 * angle cleaning also leaves enough points, and keeps only the strongest nbInterestPoints of them,
 * using Insert and the shared tmp buffer. Finally it numbers the points, records their distances
 * and bounding box, normalises their coordinates, writes debug images, and saves everything
 * through Write.
 */
package tracking.texturetracker;

import images.ImageConverter;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mathematics.Geometry2D;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

public class TT_Initializations {

	
	private List<TT_InterestPoint> list = null;                  // list of identified interest points
	public Map<TT_InterestPoint, TT_InterestPoint> matchedPoints = null;  // collection of matched interest points
	public TT_DetectDescribe detdes1 = null;                         // SURF detector
	public TT_DetectDescribe detdes2 = null;                         // SURF descriptor and locator
	public TT_Homography homography = new TT_Homography();           // computes normalised coordinates
	private TT_Drawer2 drawer = new TT_Drawer2();                // draws interest points on images
	public TT_IntegralImage intimg = null;                           // integral image
	public TT_Parameters params = null;                          // SURF parameters
	private int nbGlobalPoints = -1;                       // Optimum nb of points
	
	/**
	 * Order and sigma are passed to both detectors and written to the header by Write.
	 */
	private int order = 0;
    private double sigma = 0;
	
	
	public int found = 0;
	public int notfound = 0;
	public int nbmatched = 0;
	public int sumsize = 0;
	
	
	/**
	 * Working buffer for Insert: the strongest strengths seen so far, in descending order. It is
	 * cleared after each selection.
	 */
	private List<Float> tmp = new Vector<Float>(113);
	/**
	 * Symmetric matrix of pairwise point distances, indexed by each point's number, with zeros on
	 * the diagonal.
	 */
	private double[][] distancespoints = null;
	
	
	/**
	 * Image size, kept for the header line that Write emits.
	 */
	private int width = 0;
	private int height = 0;
	
	/**
	 * Bounding box of the kept points, filled at the end of Initialize.
	 */
	private float ipminx;
	private float ipminy;
	private float ipmaxx;
	private float ipmaxy;
	private int marginsecurity = 0;
	private int border = 0;
	
	private Metric metric = new Euclidian();
	
	
	//=========================================================================
	public TT_Initializations(int order, double sigma) {
		this.order = order;
		this.sigma = sigma;
    }



	/**
	 * Extract SURF points from the given image, and then draws them into image files.
	 */
	public void Initialize(
			BufferedImage image, int size, int octaves, int layers, int initStep, 
			int stepIncFactor, boolean upright,
			int nbInterestPoints, int nbGlobalPoints, int delta, int distancesecurity, double descriptorsecurity, int anglesecurity, int marginsecurity, int border, int lineWidth) throws IOException {
		int wid = image.getWidth();
		int hei = image.getHeight();
		this.nbGlobalPoints = nbGlobalPoints;
		this.marginsecurity = marginsecurity;
		this.border = border;
		this.width = wid;
		this.height = hei;
		// TT_IntegralImage reads these bytes as unsigned values at y*width+x and rescales them to
		// [0,1] before summing.
		byte[] src = ImageConverter.ImageToByteArray1D(image);
		
		
		TT_IntegralImage intim = new TT_IntegralImage(src, wid, hei, 0, 0, wid, hei);
		
		// The start threshold of 0.005 is clamped into [0,1] here, but later setThreshold calls
		// are not clamped.
		params = new TT_Parameters(size, octaves, layers, 0.005f, initStep, stepIncFactor, upright, lineWidth, false);
        detdes1 = new TT_DetectDescribe(new TT_SearchInMovie(order, sigma), order, sigma);
        
        // Signed threshold step. The step shrinks tenfold each time the count crosses the target.
        // For example, 0.001 becomes -0.0001 when too few points are found, then 0.00001 once
        // there are enough.
        float d = 0.001f;
        int nb = 0;
        int secu = 0;
        float threshold = 0;
        do{
        	
        	list = detdes1.detectAndDescribeInterestPoints(intim, params);
        	if(distancesecurity > 0) CleanListDistance(list, distancesecurity);
        	if(descriptorsecurity > 0) CleanListDescriptor(list, descriptorsecurity);
        	nb = list.size();
        	// move the threshold towards the wanted number of points, refining the step on each overshoot
        	if(nb < nbGlobalPoints) {
        		if(d > 0){d = d / 10;}
        		d = -Math.abs(d);
        	}else{
        		if(d < 0){d = d / 10;}
        		d = Math.abs(d);
        	}
        	
        	// guard against an endless search
        	params.setThreshold(params.getThreshold() + d);
        	// The search stops with an Error on its 502nd pass, or as soon as the threshold falls
        	// below zero.
        	if(secu++ > 500 || params.getThreshold() < 0) {
        		throw new Error("No convergence.");
        	}
        	
        }while( Math.abs(nbGlobalPoints - nb) > delta);
        
        // visualise after the first selection
        BufferedImage im1 = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		// im1 is drawn on twice, so the second file shows the true-flag drawing laid over the
		// false-flag one.
		im1.setData(image.getData());
		drawer.drawInterestPoints(im1, list, params, false);
		ImageIO.Write(im1, "ResultAutomaticSelection00.png", ImageIO.PNG);
		drawer.drawInterestPoints(im1, list, params, true);
		ImageIO.Write(im1, "ResultAutomaticSelection01.png", ImageIO.PNG);

        
        //if nbInterestPoints interest points not found:
        threshold = params.getThreshold();
        System.out.println("Initialization step 1(" + nbGlobalPoints + ", " + delta + "): " + secu + " iterations  =>  threshold=" + params.getThreshold());
        // Phase two only lowers the threshold, by a fixed 1e-4 per pass, and also applies angle
        // cleaning. Reaching zero ends it with fewer points than asked for.
        d = -1.0E-4f;
        secu = 0;

        do {
        	
        	list = detdes1.detectAndDescribeInterestPoints(intim, params);
        	if(distancesecurity > 0) CleanListDistance(list, distancesecurity);
        	if(descriptorsecurity > 0) CleanListDescriptor(list, descriptorsecurity);
        	if(anglesecurity > 0) CleanListAngles(list, anglesecurity);
        	nb = list.size();
        	if (nb < nbInterestPoints) {
        		
        		
        		params.setThreshold(params.getThreshold() + d);
        		if (params.getThreshold() <= 0) {
        			System.out.println("Error: not enough interest points found.");
        			break;
        		}
        	}
        	
        }while (nb < nbInterestPoints);
        
        
        System.out.println("Initialization step 2 (" + nbInterestPoints + "): " + secu + " iterations  =>  found " + list.size() + " interest points.");
        
        // keep only the nbInterestPoints strongest points
		params.setThreshold(threshold);
		float min = 0;
		int i;
		// Fills tmp with the strengths of the first nbInterestPoints points. Each Insert returns
		// the weakest strength kept so far.
		for(i = 0; i < nbInterestPoints && i < list.size(); i++){
			d = list.get(i).strength;
			int j;
			for(j = 0; j < tmp.size(); j++){
				if(!(d < tmp.get(j))) break;
			}
			min = Insert(d, nbInterestPoints);
		}
		// A later point enters tmp only if it beats the current weakest kept strength, which then
		// drops out.
		for(i = nbInterestPoints; i < list.size(); i++){
			if(list.get(i).strength > min) min = Insert(list.get(i).strength, nbInterestPoints);
		}
		// The cut-off is the smallest kept strength. Points equal to it survive, so ties can leave
		// more than nbInterestPoints points. An empty list leaves tmp empty, and this get throws.
		d = tmp.get(tmp.size() - 1);
		tmp.clear();
		// The index advances only when a point is kept, because remove shifts the later points
		// down.
		for(i = 0; i < list.size();){
			if(list.get(i).strength < d) {
				list.remove(i);
			}else{
				i++;
			}
		}
		
		
		BufferedImage im2 = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		im2.setData(image.getData());
		drawer.drawInterestPoints(im2, list, params, false);
		ImageIO.Write(im2, "ResultAutomaticSelection02.png", ImageIO.PNG);
		BufferedImage im3 = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		im3.setData(image.getData());
		drawer.drawInterestPoints(im3, list, params, true);
		ImageIO.Write(im3, "ResultAutomaticSelection03.png", ImageIO.PNG);
				
		// compute the distances between each pair of points and number the points
		distancespoints = new double[list.size()][list.size()];
		TT_InterestPoint p1;
		TT_InterestPoint p2;
		for(i = 0; i < list.size(); i++){
			p1 = list.get(i);
			for(int j = i+1; j < list.size(); j++){
				p2 = list.get(j);
				distancespoints[i][j] = distancespoints[j][i] = metric.Distance(p1.x, p1.y, 0.0, p2.x, p2.y, 0.0);
			}
			// A point's number equals its index in the list. TT_Matcher compares points by this
			// number.
			p1.number = i;
		}
        
		wid = image.getWidth();
		hei = image.getHeight();
		// The box starts inverted, at (width, height) to (0, 0), so the first point sets all four
		// bounds.
		ipminx = wid;
		ipminy = hei;
		ipmaxy = 0;
		ipmaxx = 0;
		
		// bounding box of the points
		for(i = 0; i < list.size(); i++)
			{
				if (ipminx > list.get(i).x ) ipminx = list.get(i).x;
				if (ipminy > list.get(i).y ) ipminy = list.get(i).y;
				if (ipmaxx < list.get(i).x ) ipmaxx = list.get(i).x;
				if (ipmaxy < list.get(i).y ) ipmaxy = list.get(i).y;
			}
		
		
		// The second detector has no TT_SearchInMovie but gets the margin and border settings.
		detdes2 = new TT_DetectDescribe(null, order, sigma, marginsecurity, border);
		for(i = 0; i < list.size(); i++)
			homography.computeNormalisedCoordinates(list.get(i), wid, hei);
		
		
		Write("ResultAutomaticSelection.txt");
		
		
	}
	
	/**
	 * Inserts a strength into the descending list of kept strengths and
	 * returns the smallest kept one.
	 */
	protected float Insert(float strength, int nbPoints){
		// When tmp is full its weakest entry is dropped first. Example: tmp = [9,5,3] with
		// nbPoints 3; inserting 4 gives [9,5] and then [9,5,4], and 4 is returned.
		if(tmp.size() == nbPoints) tmp.remove(nbPoints - 1);
		int i;
		for(i = 0; i < tmp.size(); i++){
			// The new value goes before the first entry that is not larger, so the order stays
			// descending.
			if(tmp.get(i) <= strength) break;
		}
		tmp.add(i, strength);
		return tmp.get(tmp.size() - 1);
		
	}
	
	
	/**
	 * to clean the List depending on distance.
	 * @param list
	 * @param security
	 */
	private void CleanListDistance(List<TT_InterestPoint> list, double security){
		
		for(int x = 0; x < list.size() - 1; x++){
			for(int y = x+1; y < list.size();){
				// When two points lie closer than security, the weaker one goes; on equal strength
				// y is removed.
				if( metric.Distance(list.get(x).x, list.get(x).y, 0.0, list.get(y).x, list.get(y).y, 0.0) < security){
					if(list.get(x).strength < list.get(y).strength){
						list.remove(x);
						// Once x is removed, its slot holds the next point, so the scan of later
						// points restarts at x+1.
						y = x+1; 
					} else {
						list.remove(y);
					}
				} else {
					y++;
				}
			}
		}
		
	}
	
	
	/**
	 * To clean the List depending on similar descriptors
	 * @param list
	 * @param security
	 */
	private void CleanListDescriptor(List<TT_InterestPoint> list, double security){
		for(int x = 0; x < list.size() - 1; x++){
			for(int y = x+1; y < list.size();){
				// Same pruning as CleanListDistance, but on the distance between descriptors
				// instead of positions.
				if( metric.Distance(list.get(x).descriptor, list.get(y).descriptor) < security){
					if(list.get(x).strength < list.get(y).strength){
						list.remove(x);
						y = x+1; 
					} else {
						list.remove(y);
					}
				} else {
					y++;
				}
			}
		}
		
	}


	/**
	 * To clean the List depending on too similar angles
	 * @param list
	 * @param angle
	 */
	private void CleanListAngles(List<TT_InterestPoint> list, double angle){
		Point p1 = new Point3DF();
		Point p2 = new Point3DF();
		Point p3 = new Point3DF();
		double a1, a2, a3;
		for(int x = 0; x < list.size() - 2; x++){
			for(int y = x+1; y < list.size() - 1; y++){
				for(int z = y+1; z < list.size();){
					//get the three points
					p1.setXY(list.get(x).x,list.get(x).y);
					p2.setXY(list.get(y).x,list.get(y).y);
					p3.setXY(list.get(z).x,list.get(z).y);
					//compute their angles
					a1 = Math.abs(Geometry2D.AngleBAC(p1,p2,p3, true));
					a2 = Math.abs(Geometry2D.AngleBAC(p2,p1,p3, true));
					a3 = Math.abs(Geometry2D.AngleBAC(p2,p3,p1, true));
					//if one angle is < security, remove the one causing a problem (with the lowest strength)
					if( ( a1 < angle || Math.abs(180 - a1) < angle || Math.abs(360 - a1) < angle)||( a2 < angle || Math.abs(180 - a2) < angle || Math.abs(360 - a2) < angle)
							||( a3 < angle || Math.abs(180 - a3) < angle || Math.abs(360 - a3) < angle)){
						// Only a strictly weakest z or y is removed. Ties fall through to removing
						// x.
						if(list.get(z).strength < list.get(x).strength && list.get(z).strength < list.get(y).strength){//z is the weakest
							list.remove(z); 
						} else if (list.get(y).strength < list.get(x).strength && list.get(y).strength < list.get(z).strength) {//y is the weakest
							list.remove(y);
							z = y+1; 
						} else {//x is the weakest
							list.remove(x);
							// The new point at x must be checked against every pair again, so y
							// and z restart.
							y = x+1; z = y+1;
						}
					} else {
						z++;
					}
				}
			}
		}
	}
	
	/**
	 * Output layout: a line with width and height, a line with order and sigma, and a line with
	 * the point count, nbGlobalPoints, margin and border. Then a blank line, each point, a blank
	 * line, the parameters, and a final newline. All of it is ASCII.
	 */
	public void Write(String name) throws UnsupportedEncodingException, IOException{
		DataOutputStream out = new DataOutputStream( new FileOutputStream( name ) );
		
		out.write((width + "\t" + height + "\n").getBytes("ASCII"));
		out.write((order + "\t" + sigma + "\n").getBytes("ASCII"));
		out.write((list.size() + "\t" + nbGlobalPoints + "\t" + marginsecurity + "\t" + border + "\n").getBytes("ASCII"));
		
		out.write("\n".getBytes("ASCII"));
		for(int i = 0; i < list.size(); i++) list.get(i).Write(out);
		
		out.write("\n".getBytes("ASCII"));
		params.Write(out);
		out.write("\n".getBytes("ASCII"));
		
		
	}
	
	
}
