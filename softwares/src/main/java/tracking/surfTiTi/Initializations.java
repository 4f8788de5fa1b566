package tracking.surfTiTi;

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

/**
 * Class that manages the initialization of the list of interest points to track.
 */
public class Initializations
{
	/**
	 * Current list of interest points
	 */
	private List<InterestPoint> list = null;
	/**
	 * List of the one-to-one matched points on two successive images
	 */
	public Map<InterestPoint, InterestPoint> matchedPoints = null;

	/**
	 * A DetectAndDescribe class (useful for the detection, in order to compute easily and elegantly the ipoints)
	 */
	private DetectAndDescribe detdes = null;
	
	/**
	 * Drawer: used to draw the interest points on an image
	 */
	private Drawer drawer = new Drawer();

	/**
	 * Integral image computed from the image
	 */
	public IntegralImage intimg = null;	
	
	/**
	 * Parameters to compute the interest points on every image
	 */
	public Parameters params = null;
	/**
	 * The number of interest points in the initial selection
	 */
	private int nbGlobalPoints = -1;

	// Matching
	/**
	 * Number of successes for the matching on two successive images
	 */
	public int found = 0;
	/**
	 * Number of failures for the matching on two successive images
	 */
	public int notfound = 0;
	/**
	 * Number of points matched on two successive images
	 */
	public int nbmatched = 0;
	/**
	 * Accumulation of the size of the interest points
	 */
	public int sumsize = 0;
	
	/*
	 *  As habitually in familiar operation research problems, 
	 *  we store in the variables the step of the resolution to solve rapidly the general problem
	 */
	/**
	 * Temporary list for the improvement of the initial selection of interest points
	 */
	private List<Float> tmp = new Vector<Float>(113);
	/**
	 * Order of the cubic spline (computation of SURF)
	 */
	private int order = 0;
	/**
	 * Standard deviation of the Gaussian (computation of SURF)
	 */
	private double sigma = 0;

	/**
	 * Matrix where the distances between all the interest points are stored
	 */
	private double[][] distancespoints = null;

	/**
	 * Width of the image, bounds the interest points inside
	 */
	private int width = 0, height = 0;
	/**
	 * Minimal abscissa that the interest points take
	 */
	private float ipminx;
	/**
	 * Minimal ordinate that the interest points take
	 */
	private float ipminy;
	/**
	 * Maximal abscissa that the interest points take
	 */
	private float ipmaxx;
	/**
	 * Maximal ordinate that the interest points take
	 */
	private float ipmaxy;

	/**
	 * Margin allowed for the initialization of interest points inside the polygon
	 */
	private int marginsecurity = 0;
	/**
	 * Margin of interest points to not consider in initialization of the threat
	 */
	private int border = 0;
	
	/**
	 * Metric: used to measure the distance between points
	 */
	private Metric metric = new Euclidian();

	/**
	 * Constructor of an Initializations class
	 * @param order order of the cubic spline
	 * @param sigma standard deviation of the Gaussian
	 */
	public Initializations(int order, double sigma)
	{
		// Order of the spline and std deviation of the Gaussian
		this.order = order;
		this.sigma = sigma;
	}

	/**
	 * Initialize the interest points on the first image.
	 * Initializes(); starts by an automatic initialization of the interest points,
	 * by selecting the strongest ones for the Hessian matrix.
	 * @param image first image from the video sequence
	 * @param size size of the H band pass filter for the Hessian blob detector (initial parameter)
	 * @param octaves number of octaves for the scale-space pyramid (initial parameter)
	 * @param layers number of layers for the scale-space pyramid (initial parameter)
	 * @param initStep step for the coarsest layer (initial parameter)
	 * @param stepIncFactor inclination factor of the pyramid (initial parameter)
	 * @param upright avoid to compute the orientation of the interest points (initial parameter)
	 * @param addCoordinates if true add the coordinates x and y to the interest points
	 * @param nbInterestPoints number of interest points to keep
	 * @param nbGlobalPoints number of interest points of the initial threshold (to keep from an image to another)
	 * @param delta tolerance between the number of points found and nbGlobalPoints
	 * @param distancesecurity distance threshold between two interest points
	 * @param descriptorsecurity similitude threshold between two interest points
	 * @param anglesecurity angle threshold between two edges of three interest points
	 * @param marginsecurity margin from the borders of the polygon to track
	 * @param border distance from the borders of the polygon to track where the initialization of interest points is forbidden
	 * @param lineWidth width of the lines that describe the polygon
	 * @throws IOException
	 */
	public void Initializes(BufferedImage image, int size, int octaves, int layers, int initStep, int stepIncFactor,
							boolean upright, boolean addCoordinates, int nbInterestPoints, int nbGlobalPoints, int delta,
							int distancesecurity, float descriptorsecurity, int anglesecurity,
							int marginsecurity, int border, int lineWidth) throws IOException
	{
		// Size of the image
		int wid = image.getWidth(), hei = image.getHeight();
		// Number global points
		this.nbGlobalPoints = nbGlobalPoints;
		this.marginsecurity = marginsecurity;
		this.border = border;
		this.width = wid;
		this.height = hei;

		// First image
		IntegralImage intim = new IntegralImage(image);
		// Allocation and initialization of the parameters
		this.params = new Parameters(size, octaves, layers, 0.005f, initStep, stepIncFactor, upright, addCoordinates, lineWidth);

		// Interest point detection
		this.detdes = new DetectAndDescribe(order, sigma);

		// Threshold
		float d = 0.001f;
		int nb = 0, secu = 0;
		float threshold = 0;
		// Step 1 searches for the threshold that gives nbGlobalPoints points, within delta. Each
		// time the direction of the step reverses, the step shrinks tenfold. For example, +0.001
		// followed by too few points becomes -0.0001.
		do {
			// First automatic detection with the threshold initialized in the parameters
			this.list = this.detdes.detectAndDescribeInterestPoints(intim, this.params);
			// Elimination of the points closer than the distance security first
			if (0 < distancesecurity) Detection.DeleteCloseInterestPointDistance(this.list, distancesecurity);
			// Description vector security
			if (0. < descriptorsecurity) DetectAndDescribe.DeleteCloseInterestPointCharacteristics(this.list, descriptorsecurity);
			// Number of points
			nb = this.list.size();
			// Setting the threshold (too low or too high)
			if (nb < nbGlobalPoints) {
				// Too few points means the threshold is too high, so the step turns negative.
				if (d > 0) d /= 10.;
				d = -Math.abs(d);
			}
			else {
				if (d < 0) d /= 10.;
				d = Math.abs(d);
			}

			// Adjustment of the threshold
			this.params.setThreshold(this.params.getThreshold() + d);
			// Emergency stop
			if (secu++ > 500 || this.params.getThreshold() < 0) throw new Error("No convergence.");
		} while (Math.abs(nbGlobalPoints - nb) > delta);
		threshold = this.params.getThreshold();
		System.out.println("Initialization step 1(" + nbGlobalPoints + ", " + delta + "): " + secu + " iterations  =>  threshold=" + this.params.getThreshold());

		// Threshold
		d = -0.0001f;
		secu = 0;
		do {
			secu++;
			// Detection of the grey level points
			this.list = this.detdes.detectAndDescribeInterestPoints(intim, this.params);
			// Eliminate the volatile points, points too close, etc.
			
			// Elimination of the first set of points closer than the distance security
			if (0 < distancesecurity) Detection.DeleteCloseInterestPointDistance(this.list, distancesecurity);
			// Scalar security
			if (0. < descriptorsecurity) DetectAndDescribe.DeleteCloseInterestPointCharacteristics(this.list, descriptorsecurity);
			// Angle security: it allows to avoid selection of collinear interest points problematic for the computation of the homography
			if (0 < anglesecurity) CleanListAngles(list, anglesecurity);
			// Decrease of the threshold to increase the number of points
			nb = this.list.size();
			if (nb < nbInterestPoints) {
				this.params.setThreshold(this.params.getThreshold() + d);
				// Emergency stop
				if (this.params.getThreshold() <= 0) {
					System.out.println("Error: not enough interest points found.");
					break;
				}
			}
		} while (nb < nbInterestPoints);
		System.out.println("Initialization step 2 (" + nbInterestPoints + "): " + secu + " iterations  =>  found " + this.list.size() + " interest points.");
		// The step 1 threshold is restored for detection on later images. The lower threshold
		// served only this initial selection.
		this.params.setThreshold(threshold);
		float min = 0;
		// Selection of the first nbInterestPoints ipoints in the list to track (the other are useful for the detection)
		for (int i = 0; i < nbInterestPoints && i < list.size(); i++) {
			d = list.get(i).strength;
			// Finding the correct position in the temporary set
			for (int j = 0; j < tmp.size() && d < tmp.get(j); j++);
			// tmp is kept in descending order with at most nbInterestPoints entries. Its last
			// entry is the weakest strength kept.
			min = Insert(d, nbInterestPoints);
		}

		for (int i = nbInterestPoints; i < list.size(); i++) {
			if (list.get(i).strength > min) min = Insert(list.get(i).strength, nbInterestPoints);
		}
		// The cut-off is the nbInterestPoints-th strongest strength. If the list is empty, tmp is
		// empty and this get throws. Equal strengths at the cut-off are all kept, so the result
		// can hold more than nbInterestPoints points.
		d = tmp.get(tmp.size() - 1);
		tmp.clear();

		// Select the nbInterestPoints ones
		for (int i = 0; i < list.size(); ) {
			if (list.get(i).strength < d) list.remove(i);
			else i++;
		}
		// Creation of our matrix of distances to avoid to calculate the distances twice
		this.distancespoints = new double[this.list.size()][this.list.size()];
		for (int i = 0; i < this.list.size(); i++) {
			InterestPoint p1 = this.list.get(i);
			for (int j = i + 1; j < this.list.size(); j++) {
				InterestPoint p2 = this.list.get(j);
				this.distancespoints[i][j] = this.distancespoints[j][i] = this.metric.Distance(p1.x, p1.y, 0.0, p2.x, p2.y, 0.0);
			}
			// Index of the point
			p1.number = i;
		}

		wid = image.getWidth();
		hei = image.getHeight();
		// Global boundaries that the interest points can take (for the prediction)
		this.ipminx = wid;
		this.ipminy = hei;
		this.ipmaxx = this.ipmaxy = 0;
		for (int i = 0; i < list.size(); i++) {
			if (this.ipminx > list.get(i).x) this.ipminx = list.get(i).x;
			if (this.ipminy > list.get(i).y) this.ipminy = list.get(i).y;
			if (this.ipmaxx < list.get(i).x) this.ipmaxx = list.get(i).x;
			if (this.ipmaxy < list.get(i).y) this.ipmaxy = list.get(i).y;
		}

		Write("ResultAutomaticSelection.txt");
	}

	/**
	 * Insert an ipoint and retrieve the new min
	 * @param strength
	 * @param nbPoints
	 * @return the smallest strength kept
	 */
	protected float Insert(float strength, int nbPoints)
	{
		// When the list is full the weakest entry is dropped before the new value goes in. Callers
		// only insert values above the current minimum, except while the list is still filling up.
		if (tmp.size() == nbPoints) tmp.remove(nbPoints-1);
		int i = 0, size = tmp.size();
		for (; i < size && tmp.get(i) > strength; i++);
		tmp.add(i, strength);
		return tmp.get(tmp.size() - 1);
	}

	/**
	 * Necessary if we want to avoid that the points collide in a special configuration of the threat / object
	 * @param list
	 * @param angle
	 */
	private void CleanListAngles(List<InterestPoint> list, double angle)
	{
		// Normal: if a point erased, we have to redo the list
		Point p1 = new Point3DF();
		Point p2 = new Point3DF();
		Point p3 = new Point3DF();
		double a1, a2, a3;

		// A point is removed from any triple whose angle lies within angle degrees of 0, 180 or
		// 360. The weakest point of the triple goes, and the scan restarts from the affected index
		// because removal shifts the indices.
		for (int x = 0; x < list.size() - 2; x++)
			for (int y = x+1; y < list.size() - 1; y++)
				for (int z = y+1; z < list.size(); )
				{
					p1.setXY(list.get(x).x, list.get(x).y);
					p2.setXY(list.get(y).x, list.get(y).y);
					p3.setXY(list.get(z).x, list.get(z).y);
					a1 = Math.abs(Geometry2D.AngleBAC(p1, p2, p3, true));
					a2 = Math.abs(Geometry2D.AngleBAC(p2, p1, p3, true));
					a3 = Math.abs(Geometry2D.AngleBAC(p2, p3, p1, true));
					if (a1 < angle || (Math.abs(180-a1) < angle) || (Math.abs(360-a1) < angle)
							|| a2 < angle || (Math.abs(180-a2) < angle) || (Math.abs(360-a2) < angle)
							|| a3 < angle || (Math.abs(180-a3) < angle) || (Math.abs(360-a3) < angle)) {
						// Ties in strength fall through to removing x.
						if (list.get(z).strength < list.get(x).strength && list.get(z).strength < list.get(y).strength) list.remove(z);
						else
							if (list.get(y).strength < list.get(x).strength && list.get(y).strength < list.get(z).strength) {
								list.remove(y);
								z = y+1;
							}
							else {
								list.remove(x);
								y = x+1;
								z = y+1;
							}
					}
					else z++;
				}
	}
	
	/**
	 * Saves the list of interest point in a file
	 * @param name
	 * @throws IOException
	 */
	public void Write(String name) throws UnsupportedEncodingException, IOException
	{
		// The header holds the size, the spline parameters, then the count, nbGlobalPoints and the
		// margins, followed by each point and the parameters.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(name));
		out.write((this.width + "\t" + this.height + "\n").getBytes("ASCII"));
		out.write((this.order + "\t" + this.sigma + "\n").getBytes("ASCII"));
		out.write((this.list.size() + "\t" + this.nbGlobalPoints + "\t" + this.marginsecurity + "\t" + this.border + "\n").getBytes("ASCII"));
		out.write("\n".getBytes("ASCII"));
		for (int i = 0; i < this.list.size(); i++) this.list.get(i).Write(out);
		out.write("\n".getBytes("ASCII"));
		this.params.Write(out);
		out.write("\n".getBytes("ASCII"));
	}
}
