/*
 * Builds one reference set of described interest points and then looks for it in each frame passed
 * to run. Initialize must come first: it stores the detection parameters and the reference points,
 * and run throws until the reference list exists. Each run detects and describes points in the
 * frame and matches the reference points to them. If reverse comparison is on, only pairs that
 * match both ways are kept. Frames with no surviving pair add to notfounded and all others to
 * founded, and the matched frame points are drawn onto the frame. Timing accumulates across calls
 * in time1, time2 and time4.
 */
package tracking.surfold;

import ij.ImagePlus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.times.Chronometer;

public class SearchInMovie {

    private List<InterestPoint> list = null;
    private List<InterestPoint> movielist = null;
    private Map<InterestPoint, InterestPoint> matchedPoints = null;
    private Params params = null;
    private boolean doReverseComparisonToo = false;
    public int founded = 0;
    public int notfounded = 0;
    public double time1 = 0;
    public double time2 = 0;
    public double time3 = 0;
    public double time4 = 0;
    private Chronometer chrono = new Chronometer();

    public SearchInMovie() {
    }

    public void Initialize(ImagePlus imp, int octaves, int layers, float threshold,
            int initStep, boolean upright, boolean displayOrientationVectors,
            boolean displayDescriptorWindows, int lineWidth, boolean doReverseComparisonToo) {
        this.params = new Params(octaves, layers, threshold, initStep, upright,
                displayOrientationVectors, displayDescriptorWindows,
                lineWidth, false);
        this.doReverseComparisonToo = doReverseComparisonToo;
        // The reference points are computed once here and reused by every later run, so a new
        // reference image needs a new Initialize call.
        this.list = IJFacade.detectAndDescribeInterestPoints(new IntegralImage(imp.getProcessor(), true), params);
    }

    @SuppressWarnings("empty-statement")
    public void run(ImagePlus imp) {
        if (this.list == null) {
            // Guards on the reference list only, since it is the last thing Initialize sets.
            throw new Error("Initialisation required before use run method.");
        }
        // Each marker is freed right after its elapsed time is added, so one chronometer serves
        // the three timed stages in turn.
        int marker=this.chrono.NewMarker();
        IntegralImage intimg = new IntegralImage(imp.getProcessor(), true);
        time1 = time1 + chrono.getTimeSinceMarker(marker);
        chrono.FreeMarker(marker);
        marker=this.chrono.NewMarker();
        movielist = IJFacade.detectAndDescribeInterestPoints(intimg, params);
        time2 = time2 + chrono.getTimeSinceMarker(marker);
        chrono.FreeMarker(marker);  
        
        marker=this.chrono.NewMarker();
        // Matches the reference points against this frame's points; the values of this map are
        // what gets drawn onto the frame below.
        this.matchedPoints = Matcher.findMathes(list, movielist);
        time4 = time4 + chrono.getTimeSinceMarker(marker);
        chrono.FreeMarker(marker);
       
        //Find reverse matches too!
        if (doReverseComparisonToo) {
            //Search for retour correspondance.
            Map<InterestPoint, InterestPoint> matchedPointsReverse = Matcher.findMathes(movielist, list);
            //Find interection of well-matched points
            this.matchedPoints = intersection(matchedPoints, matchedPointsReverse);
        }
        // Tested after the optional intersection, so a frame whose forward matches are all
        // rejected by the reverse check still counts as not found.
        if (matchedPoints.isEmpty()) {
            this.notfounded++;
            return;
        }
        this.founded++;
        for (Map.Entry<InterestPoint, InterestPoint> pair : matchedPoints.entrySet()) {
             IJFacade.drawSingleInterestPoint(imp.getProcessor(), params, pair.getValue());
        }

    }

    //Function that find intersection of 2 maps of keypoints.
    Map<InterestPoint, InterestPoint> intersection(
            Map<InterestPoint, InterestPoint> map1,
            Map<InterestPoint, InterestPoint> map2) {
        // 23 is only the starting capacity; the map grows as pairs are added.
        Map<InterestPoint, InterestPoint> result = new HashMap<InterestPoint, InterestPoint>(23);
        //For each interest point in map1 check if inverse exists in second kep!
        for (InterestPoint ipt1 : map1.keySet()) {
            InterestPoint ipt2 = map1.get(ipt1);
            //If correspondance exist and verifies pt1 == corr(corr(pt1)), then keep!
            if (ipt1 == map2.get(ipt2)) {
                result.put(ipt1, ipt2);
            }
        }
        return result;
    }
}
