package tracking.texturetracker;

import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

/**
 * This class performs interest point detection and description via the use of
 * two other classes : The detector which search for interest points in an image.
 * The descriptor which computes the descriptor of the neighborhood of the
 * interest points. A list of interest points with their descriptor is provided
 * from an image. Parameters allows to tune the performances and the results of
 * both modules.
 */
public class TT_DetectDescribe {

    public TT_Description descriptor = null;
    public TT_Detection detector = null;
    private Metric metric = new Euclidian();
    private TT_SearchInMovie parent = null;

    public TT_DetectDescribe(TT_SearchInMovie parent, int order, double sigma) {
        this.parent = parent;
        this.descriptor = new TT_Description(order, sigma);
        this.detector = new TT_Detection();
    }

    public TT_DetectDescribe(TT_SearchInMovie parent, int order, double sigma, int marginsecure, int border) {
        this.parent = parent;
        this.descriptor = new TT_Description(order, sigma);
        this.detector = new TT_Detection(marginsecure, border);
    }

    public List<TT_InterestPoint> detectAndDescribeInterestPoints(TT_IntegralImage intImg, TT_Parameters p)  {
        return detectAndDescribeInterestPoints(intImg, p, 0);
    }

    @SuppressWarnings("empty-statement")
    public List<TT_InterestPoint> detectAndDescribeInterestPoints(TT_IntegralImage intImg, TT_Parameters p, int security) {
        //Detect the interest points
        int marker = this.parent.chrono.NewMarker();
        List<TT_InterestPoint> ipts = detector.fastHessian(intImg, p);
        // bordel selects which pair of timers on the parent receives the elapsed time, keeping the
        // two kinds of runs measured separately.
        if (this.parent.bordel) {
            this.parent.timeDetectionNF = this.parent.timeDetectionNF + parent.chrono.getTimeSinceMarker(marker);
        } else {
            this.parent.timeDetection = parent.timeDetection + parent.chrono.getTimeSinceMarker(marker);
        }
        parent.chrono.FreeMarker(marker);

        // Thinning runs before description so no time is spent describing points that will be
        // discarded; zero or negative security skips it.
        if (security > 0) {
           this.CleanListDistance(ipts, security);
        }

        //Describe the interest points
        marker = this.parent.chrono.NewMarker();
        // Orientation must be set before the descriptor, which is computed per point afterwards;
        // upright mode skips it.
        if (!p.isUpright()) {
            // Assign reproducible orientation
            for (TT_InterestPoint ipt : ipts) {
                descriptor.computeAndSetOrientation(ipt, intImg);
            }
        }
        // Compute description for each point
        for (TT_InterestPoint ipt : ipts) {
            descriptor.computeAndSetDescriptor(ipt, intImg, p);
        }
        if (this.parent.bordel) {
            this.parent.timeDescriptionNF = this.parent.timeDescriptionNF + parent.chrono.getTimeSinceMarker(marker);
        } else {
            this.parent.timeDescription = this.parent.timeDescription + parent.chrono.getTimeSinceMarker(marker);
        }
        parent.chrono.FreeMarker(marker);
        return ipts;
    }

    // Removes the weaker of any two points closer than the security distance.
    @SuppressWarnings("empty-statement")
    private void CleanListDistance(List<TT_InterestPoint> list, double security) {
        // After removing x, the loop keeps x at the same index so the point that slid into its
        // place is compared from the start; removing y leaves y unchanged for the same reason.
        for (int x = 0; x < list.size() - 1; x++) {
            int y = x + 1;
            while (y < list.size()) {
                if (metric.Distance(list.get(x).x, list.get(x).y, 0, list.get(y).x, list.get(y).y, 0) < security) {
                    // On equal strength the later point, y, is removed.
                    if (list.get(x).strength < list.get(y).strength) {
                        list.remove(x);
                        // The surviving point now sits at x, so its comparisons restart from the
                        // next index, including pairs already seen against the removed one.
                        y = x + 1;
                    } else {
                        list.remove(y);
                    }
                } else {
                    y++;
                }
            }
        }
    }
}
