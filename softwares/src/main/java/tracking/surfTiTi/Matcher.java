package tracking.surfTiTi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class matches two list of InterestPoint by comparing their descriptors. 
 */
public class Matcher {

	private int OriginalMapSize = 500;
	/**
	 * InterestPoint does not override equals or hashCode, so these maps are keyed by object
	 * identity.
	 */
	private Map<InterestPoint,InterestPoint> mp = new HashMap<InterestPoint,InterestPoint>(OriginalMapSize, 0.75f);
	private Map<InterestPoint,InterestPoint> mprev = new HashMap<InterestPoint,InterestPoint>(OriginalMapSize, 0.75f);
	private Map<InterestPoint,InterestPoint> resboth = new HashMap<InterestPoint,InterestPoint>(OriginalMapSize, 0.75f);


	public float sensitivity = 0.65f;

	public boolean Reallocate = false;

	/**
	 * find the Maps containing the points easiest to match in the two list. Each Maps has just one entry for each key.
	 * The list could be the same or not.
	 * 
	 * @param ipts1
	 * @param ipts2
	 * @param params
	 * @param doReverseComparison
	 * @return the matched points
	 */
	public Map<InterestPoint,InterestPoint> findMathes(
			List<InterestPoint> ipts1, List<InterestPoint> ipts2, Parameters params,  boolean doReverseComparison) {


		findMatches(ipts1, ipts2,params);
		if ( doReverseComparison){
			findReverseMatches(ipts2, ipts1,params);
			// check twoways matches
			resboth.clear();
			// Keeps a forward pair only if the reverse pass paired the same two points the other
			// way round. The nested scan costs |mp| times |mprev| steps.
			Iterator<Map.Entry<InterestPoint,InterestPoint>> iter = mp.entrySet().iterator();
			Iterator<Map.Entry<InterestPoint,InterestPoint>> iterReverse = null;
			boolean found;
			// pour chaque point de ipts1
			while ( iter.hasNext()){

				Map.Entry<InterestPoint,InterestPoint> entry = iter.next();
				InterestPoint p1 = entry.getKey();
				InterestPoint p2 = entry.getValue();
				found = false;
				iterReverse = mprev.entrySet().iterator();
				while ( found == false && iterReverse.hasNext()){
					// y a t'il dans ipts2 les points de la paire précédente ?
					Map.Entry<InterestPoint,InterestPoint> entryReverse = iterReverse.next();
					InterestPoint p3 = entryReverse.getKey();
					InterestPoint p4 = entryReverse.getValue();
					// Points are matched by their number fields, so a number must identify one
					// point within its own list.
					if ( p1.number == p4.number && p2.number == p3.number){
						resboth.put(p1, p2);
						found = true;
					}
				}
			}
			// The returned map is a field that the next call clears, so a caller keeping results
			// must copy them.
			return resboth;
		}
		return mp;

	}


	/**
	 * find the Maps containing the points easiest to match in the two list.
	 * The two list should be differents.
	 * 
	 * @param ipts1 This list must be the reference. 
	 * @param ipts2
	 * @param params
	 */
	private void findMatches(List<InterestPoint> ipts1,List<InterestPoint> ipts2, Parameters params) {
		InterestPoint p1 = null;
		InterestPoint p2 = null;
		InterestPoint bestMatch = null;
		final int descSize = params.getDescSize();

		int x,y,i;


		// With Reallocate, a map returned by an earlier call survives; otherwise it is cleared in
		// place.
		if (Reallocate){
			mp = new HashMap<InterestPoint, InterestPoint> (OriginalMapSize,0.75f);
		}
		else{
			mp.clear();
		}

		// pour chaque points de la première liste trouver le point 
		// ayant le meilleurs descripteurs
		for (x = 0; x < ipts1.size(); x++) {
			float secondBest = Float.MAX_VALUE;
			float bestDistance = Float.MAX_VALUE;
			bestMatch = null;
			p1 = ipts1.get(x);
			float[] v1 = p1.descriptor;
			//compare descriptor of the first list of points with descriptor of the second list of points.
			for (y = 0; y < ipts2.size(); y++) {

				p2 = ipts2.get(y);				
				if (p1.sign == p2.sign) {
					float distance = 0;
					float[] v2 = p2.descriptor;

					// Only the first descSize entries are compared, so every descriptor in both
					// lists needs at least that many.
					for (i = 0; i < descSize; ++i) {
						final float delta = v1[i] - v2[i];
						distance += delta * delta;
						// stop early once this candidate cannot beat the second best
						if (secondBest <= distance) {
							i = descSize;
						}
					}

					v2 = null;
					if (distance < bestDistance) {
						secondBest = bestDistance;
						bestDistance = distance;
						bestMatch = p2;
					} else if (distance < secondBest) {
						secondBest = distance;
					}					
				}	
			}
			// Threshold
			if (bestDistance < sensitivity * secondBest){
			mp.put(p1, bestMatch);
			}
			v1=null;
		}		
	}


	/**
	 * find the Maps containing the points easiest to match in the two list but with
	 * the second is the reference.
	 * The two list should be differents.
	 * 
	 * @param ipts1 
	 * @param ipts2 This list must be the reference. 
	 * @param params
	 */
	private void findReverseMatches(List<InterestPoint> ipts1,List<InterestPoint> ipts2, Parameters params) {
		InterestPoint p1 = null;
		InterestPoint p2 = null;
		InterestPoint bestMatch = null;

		final int descSize = params.getDescSize();

		int x,y,i;


		// Same search with the argument roles swapped. Results go to mprev, which is always
		// cleared and never reallocated.
		mprev.clear();

		float secondBest,bestDistance;

		// pour chaque points de la première liste trouver le point 
		// ayant le meilleurs descripteurs

		for (x = 0; x < ipts1.size(); x++) {
			secondBest = Float.MAX_VALUE;
			bestDistance = Float.MAX_VALUE;
			bestMatch = null;
			p1 = ipts1.get(x);
			final float[] v1 = p1.descriptor;


			//compare descriptor of the first list of points with descriptor of the second list of points.
			for (y = 0; y < ipts2.size(); y++) {

				p2 = ipts2.get(y);				
				if (p1.sign == p2.sign) {
					float distance = 0;
					float[] v2 = p2.descriptor;


					for (i = 0; i < descSize; ++i) {
						final float delta = v1[i] - v2[i];
						distance += delta * delta;

						// stop early once this candidate cannot beat the second best
						if (secondBest <= distance) {
							i = descSize;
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
			}
			// Threshold
			if (bestDistance < sensitivity * secondBest){
			mprev.put(p1, bestMatch);
			}
		}		

	}
}
