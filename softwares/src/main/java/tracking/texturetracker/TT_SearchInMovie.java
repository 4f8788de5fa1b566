package tracking.texturetracker;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import utils.times.Chronometer;

/**
 *  Matches some interest points in images from a movie captured flux.
 *
 */
@SuppressWarnings("boxing")
public class TT_SearchInMovie
{
	/** Initial list to find. */
	private List<TT_InterestPoint> list = null;
	private List<TT_InterestPoint> movielist = null;

	/** List of matched points. */
	public Map<TT_InterestPoint, TT_InterestPoint> matchedPoints = null;

	public TT_DetectDescribe detdes = null;

	public TT_Homography homography = new TT_Homography();

	public TT_IntegralImage intimg = null;
	private TT_Matcher matcher = new TT_Matcher();

	/** Parameters for current search. */
	public TT_Parameters params = null;

	/** Global maximum number of point to find. */
	private int nbGlobalPoints = -1;

	/** Number of times when the target is found. */
	public int found = 0;

	/** Number of times when the target is not found. */
	public int notfound = 0;

	/** Number of matched points. */
	public int nbmatched = 0;

	public int sumsize = 0;

	public double timeIntIm, timeDetection, timeDescription,
			timeReduction, timeMatching, timeWindow, timeHomography;

	public double timeIntImNF, timeDetectionNF, timeDescriptionNF,
			timeReductionNF, timeMatchingNF;

	public Chronometer chrono = new Chronometer();

	private List<Float> tmp = new ArrayList<Float>(113);

	private int order = 0;
	private double sigma = 0;
	private double[][] distancespoints = null;
	private int width = 0;
	private int height = 0;
	private float ipminx, ipminy, ipmaxx, ipmaxy;

	private int marginsecurity = 0;
	private int border = 0;

	private TT_InterestPoint[] ip = null;
	private TT_InterestPoint[] ipnew = null;

	private Metric metric = new Euclidian();

	/**
	 *  Constructor. Initialize the search with some parameters.
	 *  @param order      Octave's order for detector.
	 *  @param sigma      Octave's sigma for detector.
	 */
	public TT_SearchInMovie(final int order, final double sigma)
	{
		this.order = order;
		this.sigma = sigma;

		ClearTimes();
	}

		public boolean bordel = true;

	/**
	 *  Execute the search from an images flux.
	 *  @param data              images flux
	 *  @param width             image's width
	 *  @param height            image's height
	 *  @param distancesecurity  distance of security to contruct the interest points list
	 *  @param descriptorsecurity  distance of security to contruct the descriptors list
	 *  @param reducedlist       if <b>true</b>, the detector search the best points
	 *  @param doReverseComparisonToo  if <b>true</b>, repeat point's matching...
	 *  @param reducedwindow     if <b>true</b>, the detector search the best window to scan
	 *  @param computehomography if <b>true</b>, the homographie is computed
	 */
	public void run(final byte[] data, final int width, final int height,
			final int distancesecurity, final double descriptorsecurity,
			final boolean reducedlist, final boolean doReverseComparisonToo,
			final boolean reducedwindow, final boolean computehomography)
	{
		// Read must run before run: it builds list, params, detdes and the distance table; without
		// it detdes would also be null below.
		if(list==null)
			throw new Error("Initialisation or Read method required before use run method.");

		// The first frame builds the integral image over the whole frame; later frames reuse it
		// and only fill the detector's current window.
		int marker = chrono.NewMarker();
		if(intimg==null)
			intimg = new TT_IntegralImage(data, width, height,
					0, 0, width, height);
		else intimg.setFromYUV420(data, width, height,
				detdes.detector.startx, detdes.detector.starty,
				detdes.detector.endx, detdes.detector.endy);
		// bordel is true after a frame where nothing matched (and before the first one), so times
		// go to the NF totals until a match is found.
		if(bordel)
			timeIntImNF += chrono.getTimeSinceMarker(marker);
		else timeIntIm += chrono.getTimeSinceMarker(marker);
		chrono.FreeMarker(marker);

		// movielist is rebuilt for every frame; CleanListDescriptor and ReducedList then shrink it
		// in place before matching.
		movielist = detdes.detectAndDescribeInterestPoints(intimg, params, distancesecurity);

		// Summed before cleaning and reduction, so sumsize counts every detected point, not only
		// those kept.
		sumsize += movielist.size();

		marker = chrono.NewMarker();
		if(descriptorsecurity>0)
			CleanListDescriptor(movielist, descriptorsecurity);
		if(reducedlist)
			ReducedList();
		if(bordel)
			timeReductionNF += chrono.getTimeSinceMarker(marker);
		else timeReduction += chrono.getTimeSinceMarker(marker);
		chrono.FreeMarker(marker);

		marker = chrono.NewMarker();
		// Keys come from list and values from movielist; ReducedWindow relies on that direction to
		// index distancespoints.
		matchedPoints = matcher.findMathes(list, movielist, params, doReverseComparisonToo);
		if(bordel)
			timeMatchingNF += chrono.getTimeSinceMarker(marker);
		else timeMatching += chrono.getTimeSinceMarker(marker);
		chrono.FreeMarker(marker);
		nbmatched += matchedPoints.size();

		if(reducedwindow)
			ReducedWindow();

		if(computehomography)
		{	marker = chrono.NewMarker();
			homography.Compute(matchedPoints);
			timeHomography += chrono.getTimeSinceMarker(marker);
			chrono.FreeMarker(marker);
		}

		// Any single match counts the frame as found and moves timing out of the NF totals for the
		// next frame.
		if(matchedPoints.isEmpty())
		{	++notfound;
			bordel = true;
		}
		else
		{	++found;
			bordel = false;
		}
	}

	/**
	 * Keeps only the nbGlobalPoints strongest points of movielist. tmp holds the best strengths
	 * seen so far in descending order; its last entry becomes the cut-off. Points equal to the
	 * cut-off are all kept, so more than nbGlobalPoints may remain.
	 */
	private void ReducedList()
	{
		int marker = chrono.NewMarker();
		// With nbGlobalPoints still at -1 (Read not called) every non-empty list passes, and
		// tmp.get below would fail.
		if(movielist.size()>nbGlobalPoints)
		{
			float d, min = 0;

			int i = 0;
			for (  ; i < nbGlobalPoints; ++i)
			{	d = movielist.get(i).strength;
				int j = 0;
				for (  ; j<tmp.size(); ++j)
				{	if (d >= tmp.get(j)) break;
				}
				min = Insert(d, nbGlobalPoints);
			}

			// After the first nbGlobalPoints entries, only a point stronger than the current
			// weakest kept one can enter tmp.
			for (   ; i < movielist.size(); ++i)
			{
				if (movielist.get(i).strength > min)
					min = Insert(movielist.get(i).strength, nbGlobalPoints);
			}

			// Example with nbGlobalPoints 3 and strengths 5,9,2,7: tmp ends as 9,7,5, so the
			// threshold is 5 and only the point of strength 2 is removed.
			d = tmp.get(nbGlobalPoints - 1); // min threshold
			tmp.clear();

			// now remove interest points below min threshold
			for (i=0; i<movielist.size(); )
			{	if (movielist.get(i).strength < d)
				{   movielist.remove(i);
					// Skip ++i: after remove(i) the next point has moved down to index i.
					continue;
				}
				else ++i;
			}
		}
		timeReduction += chrono.getTimeSinceMarker(marker);
		chrono.FreeMarker(marker);
	}

	/**
	 * Works out the next search window from the current matches. It needs at least two matches;
	 * with fewer than three, security is activated again.
	 */
	private void ReducedWindow()
	{
		int marker = chrono.NewMarker();
		if(matchedPoints.size()>1)
		{
			int minx = width, miny = height, maxx = 0, maxy = 0;
			final int size = matchedPoints.size();

			double tmpval, average = 0;

			if(matchedPoints.size()>=3)
				detdes.detector.ResetSecurity();

			int nb = 0;
			// ip and ipnew were sized to list in Read; a match map never holds more entries than
			// list, so nb stays in range.
			for (Map.Entry<TT_InterestPoint, TT_InterestPoint> pair : matchedPoints.entrySet())
			{
				ip[nb] = pair.getKey();
				ipnew[nb++] = pair.getValue();
			}

			average = 0; nb = 0;
			int x = 0;
			// The outer loop visits every matched point, so each one updates minx, miny, maxx and
			// maxy; the last one has no pair left to measure.
			for (  ; x<size; ++x)
			{
				if (minx>ipnew[x].x)
					minx = (int)ipnew[x].x;
				if(miny>ipnew[x].y)
					miny = (int)ipnew[x].y;
				if(maxx<ipnew[x].x)
					maxx = (int)(ipnew[x].x+0.5f);
				if(maxy<ipnew[x].y)
					maxy = (int)(ipnew[x].y+0.5f);

				int y = x+1;
				for (  ; y<size; ++y)
				{
					tmpval = metric.Distance(ipnew[x].x,ipnew[x].y,0, ipnew[y].x,ipnew[y].y,0);
					// Pairs at the same position in the frame are skipped to avoid dividing by
					// zero.
					if(tmpval>0)
					{	average += distancespoints[ip[x].number][ip[y].number]/tmpval;
						++nb;
					}
				}
			}
			if(nb>0)
			{	average /= (double)(nb);
				double strength = ipnew[0].strength; int num = 0;
				// The window is centred on the strongest matched frame point; the model point
				// offsets from the model bounding box size the window around it.
				for (x=1; x<size; ++x)
					if (ipnew[x].strength > strength) {strength = ipnew[x].strength; num = x;}
				detdes.detector.FindWindowSize(
					ip[num].x-ipminx, ip[num].y-ipminy,
					ipmaxx-ip[num].x, ipmaxy-ip[num].y,
					(int)ipnew[num].x, (int)ipnew[num].y,
					average, minx, miny, maxx, maxy);
			}

			if(matchedPoints.size()<3)
				detdes.detector.ActivateSecurity();
		}
		else
		{
			detdes.detector.ActivateSecurity();
		}
		timeWindow += chrono.getTimeSinceMarker(marker);
		chrono.FreeMarker(marker);
	}

	/**
	 * Inserts strength into tmp, kept in descending order and capped at nbPoints entries by
	 * dropping the last one first. Returns the smallest kept value. Example: tmp 9,7,5 with cap 3
	 * and strength 8 gives 9,8,7 and returns 7.
	 */
	protected float Insert(final float strength, final int nbPoints)
	{
		if (tmp.size() == nbPoints)
			tmp.remove(nbPoints-1);

		int i = 0;
		final int size = tmp.size();
		for ( ; i<size; ++i)
		{
			if (tmp.get(i) <= strength) break;
		}
		tmp.add(i, strength);

		return tmp.get(tmp.size()-1);
	}

	/**
	 * Removes near-duplicate descriptors closer than security, keeping the stronger point of each
	 * pair. If x is removed, the next point moves into x and the scan of y restarts at x+1.
	 */
	private void CleanListDescriptor(List<TT_InterestPoint> list, final double security)
	{
		int x = 0;
		for (  ; x<list.size()-1; ++x)
		{
			int y = x+1;
			for ( ; y<list.size(); )
			{
				if (metric.Distance(list.get(x).descriptor, list.get(y).descriptor) < security)
				{
					if(list.get(x).strength<list.get(y).strength)
					{	list.remove(x);
						y = x+1;
					}
					else list.remove(y);
				}
				else ++y;
			}
		}
	}

	/**
	 *  @param name
	 *  @throws UnsupportedEncodingException
	 *  @throws IOException
	 */
	public void Write(final String name) throws UnsupportedEncodingException, IOException
	{
		// Text header, then the points, then params. Read parses the fields in the same order,
		// separated by whitespace, so both methods must change together.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(name));

		out.write((width+"\t"+height+"\n").getBytes("ASCII"));
		out.write((order+"\t"+sigma+"\n").getBytes("ASCII"));
		out.write((list.size()+"\t"+nbGlobalPoints+"\t"+marginsecurity+"\t"+border+"\n"
				).getBytes("ASCII"));
		out.write(("\n").getBytes("ASCII"));

		// écriture de la liste des points à trouver
		for (int i = 0; i<list.size(); ++i)
			list.get(i).Write(out);
		out.write(("\n").getBytes("ASCII"));

		// écriture des paramètres courants
		params.Write(out);

		out.write(("\n").getBytes("ASCII"));
		out.close();
	}

	/**
	 *  @param fis
	 *  @throws Exception
	 */
	@SuppressWarnings("resource")
	public void Read(final InputStream fis) throws Exception
	{
		Scanner in = new Scanner(fis);

		// ouverture du fichier contenant les informations et lecture de celles-ci
		width = in.nextInt();
		height = in.nextInt();
		order = in.nextInt();
		sigma = Double.valueOf(in.next()).doubleValue();
		final int size = in.nextInt();
		nbGlobalPoints = in.nextInt();
		marginsecurity = in.nextInt();
		border = in.nextInt();

		list = new ArrayList<TT_InterestPoint>(113);
		int i;

		// lecture de la liste des points à trouver
		for (i = 0; i<size; ++i)
		{
			// number is the point's index in list and also its row and column in distancespoints.
			list.add(new TT_InterestPoint(in));
			list.get(i).number = i;
		}

		// lecture des paramètres
		params = new TT_Parameters(in);

		// détermine les distances entre les différents points
		distancespoints = new double[size][size];
		for (i = 0; i<list.size(); ++i)
		{
			final TT_InterestPoint p1 = list.get(i);
			int j = i+1;
			for ( ; j<list.size(); ++j)
			{
				final TT_InterestPoint p2 = list.get(j);
				// The table is symmetric with a zero diagonal; only pairs j>i are computed.
				distancespoints[i][j] = distancespoints[j][i] = metric.Distance(p1.x,p1.y,0, p2.x,p2.y,0);
			}
			p1.number = i;
		}

		// création du détecteur
		detdes = new TT_DetectDescribe(this, order, sigma, marginsecurity, border);

		ip = new TT_InterestPoint[list.size()];
		ipnew = new TT_InterestPoint[list.size()];

		// détermine les dimensions maximales de l'imagette recherchée
		ipminx = width;
		ipminy = height;
		ipmaxy = 0;
		ipmaxx = 0;
		for (i = 0; i<list.size(); ++i)
		{
			if (ipminx>list.get(i).x) ipminx=list.get(i).x;
			if (ipminy>list.get(i).y) ipminy=list.get(i).y;
			if (ipmaxx<list.get(i).x) ipmaxx=list.get(i).x;
			if (ipmaxy<list.get(i).y) ipmaxy=list.get(i).y;
		}

		for (i = 0; i<list.size(); ++i)
			homography.computeNormalisedCoordinates(list.get(i), width, height);

		ClearTimes();
	}

	private void ClearTimes()
	{
		timeHomography = timeWindow = timeMatching = timeReduction = timeDescription = timeDetection = timeIntIm = 0;
		timeMatchingNF = timeReductionNF = timeDescriptionNF = timeDetectionNF = timeIntImNF = 0;
	}

}
