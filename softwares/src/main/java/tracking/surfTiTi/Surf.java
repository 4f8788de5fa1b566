package tracking.surfTiTi;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

import mathematics.metrics.EuclidianSquared;
import mathematics.metrics.Metric;

/**
 * Matches a list of interest points read from a stream against the
 * interest points detected in each frame.
 */
public class Surf {



	private List<InterestPoint> list = null;
	private List<InterestPoint> movielist = null;
	private IntegralImage intimg = null;
	public DetectAndDescribe detdes = null;

	public Matcher matcher;
	private Homography homography;
	public Parameters params;

	private int nbGlobalPoints = -1;

	public Map<InterestPoint,InterestPoint> matchedPoints = null;

	private double[][] distancespoints = null;

	public Surf (int order, double sigma){
		this.matcher = new Matcher();
		this.homography = new Homography(); 
		detdes = new DetectAndDescribe(order,sigma);
	}


	public Map<InterestPoint,InterestPoint> run(BufferedImage image,
			final int distancesecurity, final float descriptorsecurity, 
			final boolean reducedlist, final boolean doReverseComparison, boolean computehomography){
		/**
		 * run the analyze for one frame
		 * 
		 * @param image
		 * @param distancesecurity
		 * @param descriptorsecurity
		 * @param reducedlist
		 * @param doReverseComparison make the comparison of the first point with the second for all second 
		 * and the second point with the first for all first.
		 * @param computehomography
		 * @return the matched points
		 */
		if (list == null)
			throw new IllegalArgumentException("Initialisation or Read method required before use run method.");

		// The integral image object is reused for every frame after the first.
		if ( intimg == null){
			intimg = new IntegralImage(image);
		}
		else{
			intimg.Compute(image);
		}

		// nbGlobalPoints, read from the stream, is passed only when reducedlist is set; otherwise
		// 0 is passed.
		movielist = detdes.detectAndDescribeInterestPoints(intimg, params, distancesecurity, descriptorsecurity,(reducedlist? nbGlobalPoints : 0));

		//compute match => matchedPoints
		matchedPoints = matcher.findMathes(list, movielist, params, doReverseComparison);

		if ( computehomography ){
			homography.Compute(matchedPoints);
		}
		return matchedPoints;
	}

	private Metric metric = new EuclidianSquared();

	public void Read(InputStream fis) throws Exception {
		/**
		 * read the interest points and their descriptors from a stream
		 * and fill the attribute list. 
		 */
		Scanner in = new Scanner(fis);

		// Header layout: the image size, order, sigma, point count, nbGlobalPoints, two skipped
		// ints. The points follow, then the parameters.
		final int width = in.nextInt();
		final int height = in.nextInt();

		final int order = in.nextInt();
		final double sigma = Double.valueOf(in.next());
		final int size = in.nextInt();
		nbGlobalPoints = in.nextInt();
		in.nextInt();
		in.nextInt();
		if (size < 0)
			throw new IllegalArgumentException("Negative number of interest points.");
		list = new Vector<InterestPoint>();

		int i,j;

		for ( i=0;i<size;i++){
			list.add(new InterestPoint(in));			
			// Each point's index becomes its number, which Matcher uses to pair forward and
			// reverse matches.
			list.get(i).number = i;
			homography.computeNormalisedCoordinates(list.get(i), width, height);
		}
		params = new Parameters(in);

		for (InterestPoint p : list){
			// Shorter descriptors are rejected because Matcher reads descSize entries from every
			// reference descriptor.
			if (p.descriptor.length < params.getDescSize())
				throw new IllegalArgumentException("Descriptor size does not match the parameters.");
		}

		// Symmetric table with a zero diagonal, n by n doubles: 1000 points take a million
		// entries, about 8 MB.
		distancespoints  = new double [list.size()][list.size()];

		for ( i=0; i<list.size();i++){
			InterestPoint p1 = list.get(i);
			for ( j=i+1; j <list.size(); j++){
				InterestPoint p2 = list.get(j);
				distancespoints[i][j] =
						distancespoints[j][i] = metric.Distance(p1.x, p1.y, 0d, p2.x, p2.y, 0d);
			}
			p1.number = i;
		}
		// Replaces the detector built in the constructor with one using the order and sigma read
		// from the stream.
		detdes = new DetectAndDescribe(order,sigma);
	}

}
