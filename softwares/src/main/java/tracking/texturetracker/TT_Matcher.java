/*
 * Pairs interest points from two lists by nearest descriptor, in the order the lists are given.
 * Each point is compared only with points of the same sign. A match is kept only when the best
 * squared distance is under half the second best. Optionally the reverse pass is run too, and only
 * pairs found in both directions are kept, compared by the points' number fields.
 */
package tracking.texturetracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TT_Matcher {

	/**
	 * Correlates the given points.
	 * 
	 * If doReverseComparisonToo is set, the match is symmetric, i.e. a point
	 * from ipts2 matches only if its match in ipts1 matched to it.
	 */
	public Map<TT_InterestPoint, TT_InterestPoint> findMathes(List<TT_InterestPoint> ipts1,
			List<TT_InterestPoint> ipts2, TT_Parameters params, boolean doReverseComparisonToo) {
		Map<TT_InterestPoint, TT_InterestPoint> matchedPoints = findMathes(ipts1, ipts2, params);
		
		if (doReverseComparisonToo) {
			Map<TT_InterestPoint, TT_InterestPoint> matchedPointsReverse = findMathes(ipts2, ipts1, params);
			Map<TT_InterestPoint, TT_InterestPoint> matchedPointsBoth = new HashMap<>();
			
			
			Iterator<Map.Entry<TT_InterestPoint, TT_InterestPoint>> iter = matchedPoints.entrySet()
					.iterator();
			Iterator<Map.Entry<TT_InterestPoint, TT_InterestPoint>> iterReverse = null;
			while (iter.hasNext()) {
				Map.Entry<TT_InterestPoint, TT_InterestPoint> entry = iter
						.next();
				TT_InterestPoint p1 = entry.getKey();
				TT_InterestPoint p2 = entry.getValue();
				
				boolean found = false;
				iterReverse = matchedPointsReverse.entrySet().iterator();
				while (found == false && iterReverse.hasNext()) {
					Map.Entry<TT_InterestPoint, TT_InterestPoint> entryReverse = iterReverse
							.next();
					TT_InterestPoint p3 = entryReverse.getKey();
					TT_InterestPoint p4 = entryReverse.getValue();
					// Pairs are checked by number, not by identity, so numbers must be unique
					// within each list. Each forward entry scans the whole reverse map.
					if (p1.number == p4.number && p2.number == p3.number) {
						matchedPointsBoth.put(p1, p2);
						found = true;
					}
				}// end of while
			}// end of while
			matchedPoints = matchedPointsBoth;
		}
		return matchedPoints;
	}
	
	private Map<TT_InterestPoint, TT_InterestPoint> findMathes(List<TT_InterestPoint> ipts1,
			List<TT_InterestPoint> ipts2, TT_Parameters params) {
		TT_InterestPoint p1 = null;
		TT_InterestPoint p2 = null;
		TT_InterestPoint bestMatch = null;
		final int descSize = params.getDescSize();
		Map<TT_InterestPoint, TT_InterestPoint> res = new HashMap<TT_InterestPoint, TT_InterestPoint>(113);
		float secondBest = Float.MAX_VALUE;
		float bestDistance = Float.MAX_VALUE;
		float[] v1;
		float[] v2;
		
		
		for (int x = 0; x < ipts1.size(); ++x) {
			secondBest = Float.MAX_VALUE;
			bestDistance = Float.MAX_VALUE;
			bestMatch = null;
			p1 = ipts1.get(x);
			
			for (int y = 0; y < ipts2.size(); y++) {
				p2 = ipts2.get(y);
				if (p1.sign != p2.sign) {
					continue;
				}
				
				// Calculating the distance between p1 and p2, accelerated
				// version
				float distance = 0.0f;
				v1 = p1.descriptor;
				v2 = p2.descriptor;
				
				for (int i = 0; i < descSize; ++i) {
					float delta = v1[i] - v2[i];
					distance += (delta * delta);
					// The partial sum has already reached secondBest, so this candidate can change
					// neither best nor second best.
					if (distance >= secondBest) {
						break;
					}
				}
				
				
				if (distance < bestDistance) {
					secondBest = bestDistance;
					bestDistance = distance;
					bestMatch = p2;
				} else if (distance < secondBest) {
					secondBest = distance;
				}
			}
			// Squared distances are compared, so 0.5 bounds the plain distance ratio near 0.707.
			// Example: 0.2 < 0.5*0.5 is accepted. With a single same-sign candidate, secondBest
			// stays at MAX_VALUE and any match passes. With none, no entry is made. Several p1 may
			// map to the same p2.
			if (bestDistance < 0.5f * secondBest) {
				res.put(p1, bestMatch);
			}
		}
		return res;
	}
	
}
