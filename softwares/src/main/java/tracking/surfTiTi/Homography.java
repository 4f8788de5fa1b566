package tracking.surfTiTi;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mathematics.Geometry2D;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import tracking.texturetracker.tt_matrix.TT_Matrix;

/**
 * Holds the projective mapping found from four matched point pairs. The work matrices are fields
 * and are refilled on each call, so one instance must not be used by two threads at once.
 */
public class Homography {
	/*
	 *  As habitually in familiar operation research problems, 
	 *  we store in the variables the step of the resolution to solve rapidly the general problem
	 */
	private TT_Matrix Q = new TT_Matrix(3,3);		// object
	private TT_Matrix P = new TT_Matrix(3,3);		// image
	private TT_Matrix Q4 = new TT_Matrix(3,1);		// object 4th point
	private TT_Matrix P4 = new TT_Matrix(3,1);		// image 4th point

	private TT_Matrix V = new TT_Matrix(3,1);		
	private TT_Matrix R = new TT_Matrix(3,1);
	private TT_Matrix W = new TT_Matrix(3,3);
	private TT_Matrix tmp1_3x3_T = new TT_Matrix(3,3);
	private TT_Matrix tmp2_3x3_T = new TT_Matrix(3,3);

	/* The four corners of the objects in the image */
	public TT_Matrix corner1;
	public TT_Matrix corner2;
	public TT_Matrix corner3;
	public TT_Matrix corner4;
	private TT_Matrix p = new TT_Matrix(3,1);
	public int nbHomography = 0;		// Because we compute the homography when at least 4 points are matched in two successive images, but we could not find some homographies for multiple reasons

	public TT_Matrix T = new TT_Matrix(3,3);		// homography

	// polygon of the object to track / in the video
	public Point[] object = new Point3DF[4];							// object
	public Point[] movie = new Point3DF[4];								// video

	// Computation of the homography knowing matchedPoints
	public void Compute(Map<InterestPoint, InterestPoint> matchedPoints)
	{
		// Fewer than four pairs cannot fix a homography, so the previous T and corners stay as
		// they are.
		if (matchedPoints.size() < 4) return;
		nbHomography++;
       	int n = 0, nb = 0;

       	// With exactly four pairs every pair is used in iteration order. Object points take the
       	// normalized coordinates and video points take the raw pixel coordinates.
       	if (matchedPoints.entrySet().size() <= 4) {
	    	Iterator i = matchedPoints.entrySet().iterator();
	    	do {
	    	 	Map.Entry<InterestPoint, InterestPoint> pair = ((Map.Entry<InterestPoint, InterestPoint>)(i.next()));
	 	    	object[nb] = new Point3DF(pair.getKey().xnorm, pair.getKey().ynorm, 1.0);
		    	movie[nb] = new Point3DF(pair.getValue().x, pair.getValue().y, 1.0);
		    	nb++;
	        } while (i.hasNext() && nb!=4);
       	}
       	else {
			// We choose arbitrarily four points that are well separated in the image (in angle) giving the more information to find the homography
			List<InterestPoint> l = new Vector<InterestPoint>(113);
		 	for (Map.Entry<InterestPoint, InterestPoint> pair : matchedPoints.entrySet()) {
		 		l.add(pair.getValue());
		    }
			// Only the video-side points are scored. The selected indices then refer to the
			// iteration order of the same map, so the map must not change between these two loops.
			AnglesQuadruples(l);
		 	for (Map.Entry<InterestPoint, InterestPoint> pair : matchedPoints.entrySet()) {
		 		// bestcomb is strictly increasing, so a single pass picks all four entries in
		 		// order.
		 		if (n == bestcomb[nb]) {
			    	object[nb] = new Point3DF(pair.getKey().xnorm, pair.getKey().ynorm, 1.0);
			    	movie[nb] = new Point3DF(pair.getValue().x, pair.getValue().y, 1.0);
			        if (++nb == 4) break;
				}
		 		n++;
		    }
		}
        // On failure the counter is rolled back, so nbHomography counts only successful
        // computations.
        if (!this.CollineationMatrix(object, movie, T)) {
        	nbHomography--;
        	return;
		}
		// The object's corners are (-1,1), (1,1), (1,-1) and (-1,-1) in normalized coordinates,
		// written as homogeneous columns with w=1.
		p.set(0,0,-1); p.set(1,0,1); p.set(2,0,1);
		corner1 = T.times(p);
		p.set(0,0, 1); p.set(1,0,1); p.set(2,0,1);
		corner2 = T.times(p);
		p.set(0,0, 1); p.set(1,0,-1); p.set(2,0,1);
		corner3 = T.times(p);
		p.set(0,0, -1); p.set(1,0,-1); p.set(2,0,1);
		corner4 = T.times(p);

		// normalized coordinates of the corners
		corner1.set(0, 0, corner1.get(0, 0) / corner1.get(2, 0));
		corner1.set(1, 0, corner1.get(1, 0) / corner1.get(2, 0));
		corner2.set(0, 0, corner2.get(0, 0) / corner2.get(2, 0));
		corner2.set(1, 0, corner2.get(1, 0) / corner2.get(2, 0));
		corner3.set(0, 0, corner3.get(0, 0) / corner3.get(2, 0));
		corner3.set(1, 0, corner3.get(1, 0) / corner3.get(2, 0));
		corner4.set(0, 0, corner4.get(0, 0) / corner4.get(2, 0));
		corner4.set(1, 0, corner4.get(1, 0) / corner4.get(2, 0));
	}

	/**
	 * Find the homography between the image plane of the screen and the one of the camera.
	 * @return true if the homography could be computed
	 */
	private boolean CollineationMatrix(Point[] object, Point[] movie, TT_Matrix T)
	{
		// The first three pairs build a projective basis and the fourth fixes the scale. Each row
		// of Q and P is one point in homogeneous form.
		try {
			TT_Matrix tmp1_3x3 = null;
			TT_Matrix tmp2_3x3 = null;
			for(int i=0; i<3; i++) {
				Q.set(i, 0, object[i].getX());
				Q.set(i, 1, object[i].getY());
				Q.set(i, 2, object[i].getZ());

				P.set(i, 0, movie[i].getX());
				P.set(i, 1, movie[i].getY());
				P.set(i, 2, movie[i].getZ());
			}
	
			Q4.set(0, 0, object[3].getX());
			Q4.set(1, 0, object[3].getY());
			Q4.set(2, 0, object[3].getZ());

			P4.set(0, 0, movie[3].getX());
			P4.set(1, 0, movie[3].getY());
			P4.set(2, 0, movie[3].getZ());

			// A singular Q or P, for example from three collinear points, makes inverse() throw.
			// The catch below turns that into a false return.
			tmp1_3x3 = P.inverse();
			tmp2_3x3 = Q.inverse();
	
			// TOdo: voir si indispensable
			Transpose(tmp1_3x3, tmp1_3x3_T);
			Transpose(tmp2_3x3, tmp2_3x3_T);
	
			// V and R are the fourth point written in the bases formed by the first three image
			// points and object points.
			Multiply(tmp1_3x3_T, P4, V);	// U
			Multiply(tmp2_3x3_T, Q4, R);	// S

			Identity(W);

			// The coordinate ratios V/R, normalized by the third one, scale the basis. W[2][2]
			// stays 1 from the identity. A zero component in R or V gives infinity or NaN rather
			// than an exception.
			double tmp = R.get(2, 0) / V.get(2, 0);
			W.set(0, 0, V.get(0, 0) / R.get(0, 0) * tmp);
			W.set(1, 1, V.get(1, 0) / R.get(1, 0) * tmp);
	
			// Order matters: tmp1 is overwritten here while it is still needed, and it is then
			// reused as the left factor for P.
			Multiply(tmp2_3x3, W, tmp1_3x3);
			Multiply(tmp1_3x3, P, tmp2_3x3);
	
			// The transpose turns the row-vector result into a matrix that acts on column vectors,
			// as used with times() in Compute.
			Transpose(tmp2_3x3, T);
		} catch (Exception E) {
			System.out.println(E.getMessage());
			return false;
		}
    	return true;
    }

	private double[] score = null;
	private int[] bestcomb = null;
	private int[][] combinaison = null;
	/**
	 * Given a set of interests points in input, it chooses the four interest points that have best properties,
	 * considering the triangles that these points form are the most wide-open as possible
	 * @param list
	 */
	private void AnglesQuadruples(List<InterestPoint> list)
	{
	 	int x, y, z, t;
    	double a1tmp1, a1tmp2, a1tmp3, a1, a2tmp1, a2tmp2, a2tmp3, a2, a3tmp1, a3tmp2, a3tmp3, a3, a4tmp1, a4tmp2, a4tmp3, a4;
    	Point A = new Point3DF(), B = new Point3DF(), C = new Point3DF(), D = new Point3DF();
	 	int nb = 0;

	 	// This counts the 4-subsets, which is C(n,4). For example, n=6 gives 15. The score arrays
	 	// are reused when the count is unchanged.
	 	for (x = 0; x < list.size()-3; x++)
		 	for (y = x+1; y < list.size()-2; y++)
			 	for (z = y+1; z < list.size()-1; z++)
				 	for (t = z+1; t < list.size(); t++)
		    			nb++;
	 	
	 	if (score == null || score.length != nb) {
	 		score = null;
	 		score = new double[nb];
	 		combinaison = null;
	 		combinaison = new int[nb][4];
	 	}

		nb = 0;
	 	for (x = 0; x < list.size()-3; x++) {
	 		A.setXYZ(list.get(x).x, list.get(x).y, 0.);
		 	for (y = x+1; y < list.size()-2; y++) {
		 		B.setXYZ(list.get(y).x, list.get(y).y, 0.);
			 	for (z = y+1; z < list.size()-1; z++) {
			 		C.setXYZ(list.get(z).x, list.get(z).y, 0.);
				 	for (t = z+1; t < list.size(); t++) {
				 		D.setXYZ(list.get(t).x, list.get(t).y, 0.);
				 		combinaison[nb][0] = x; combinaison[nb][1] = y; combinaison[nb][2] = z; combinaison[nb][3] = t;

				 		a1tmp1 = Math.abs(Geometry2D.AngleBAC(A, B, C, true));
				 		// Each angle is folded to its distance from 0, 180 or 360 degrees, so
				 		// near-collinear triples score close to zero.
				 		if (Math.abs(180 - a1tmp1) < a1tmp1 || Math.abs(360 - a1tmp1) < a1tmp1) a1tmp1 = Math.min(Math.abs(180 - a1tmp1), Math.abs(360 - a1tmp1));
	    				a1tmp2 = Math.abs(Geometry2D.AngleBAC(B, A, C, true));
				 		if (Math.abs(180 - a1tmp2) < a1tmp2 || Math.abs(360 - a1tmp2) < a1tmp2) a1tmp2 = Math.min(Math.abs(180 - a1tmp2), Math.abs(360 - a1tmp2));
	    				a1tmp3 = Math.abs(Geometry2D.AngleBAC(A, C, B, true));
				 		if (Math.abs(180 - a1tmp3) < a1tmp3 || Math.abs(360 - a1tmp3) < a1tmp3) a1tmp3 = Math.min(Math.abs(180 - a1tmp3), Math.abs(360 - a1tmp3));
	    				a1 = Math.min(a1tmp1, Math.min(a1tmp2, a1tmp3));
	    					    					
	    				a2tmp1 = Math.abs(Geometry2D.AngleBAC(A, B, D, true));
				 		if (Math.abs(180 - a2tmp1) < a2tmp1 || Math.abs(360 - a2tmp1) < a2tmp1) a2tmp1 = Math.min(Math.abs(180 - a2tmp1), Math.abs(360 - a2tmp1));
	    				a2tmp2 = Math.abs(Geometry2D.AngleBAC(B, A, D, true));
				 		if (Math.abs(180 - a2tmp2) < a2tmp2 || Math.abs(360 - a2tmp2) < a2tmp2) a2tmp2 = Math.min(Math.abs(180 - a2tmp2), Math.abs(360 - a2tmp2));
	    				a2tmp3 = Math.abs(Geometry2D.AngleBAC(A, D, B, true));
				 		if (Math.abs(180 - a2tmp3) < a2tmp3 || Math.abs(360 - a2tmp3) < a2tmp3) a2tmp3 = Math.min(Math.abs(180 - a2tmp3), Math.abs(360 - a2tmp3));
	    				a2 = Math.min(a2tmp1, Math.min(a2tmp2, a2tmp3));

	    				a3tmp1 = Math.abs(Geometry2D.AngleBAC(A, C, D, true));
				 		if (Math.abs(180 - a3tmp1) < a3tmp1 || Math.abs(360 - a3tmp1) < a3tmp1) a3tmp1 = Math.min(Math.abs(180 - a3tmp1), Math.abs(360 - a3tmp1));
	    				a3tmp2 = Math.abs(Geometry2D.AngleBAC(C, A, D, true));
				 		if (Math.abs(180 - a3tmp2) < a3tmp2 || Math.abs(360 - a3tmp2) < a3tmp2) a3tmp2 = Math.min(Math.abs(180 - a3tmp2), Math.abs(360 - a3tmp2));
	    				a3tmp3 = Math.abs(Geometry2D.AngleBAC(A, D, C, true));
				 		if (Math.abs(180 - a3tmp3) < a3tmp3 || Math.abs(360 - a3tmp3) < a3tmp3) a3tmp3 = Math.min(Math.abs(180 - a3tmp3), Math.abs(360 - a3tmp3));
	    				a3 = Math.min(a3tmp1, Math.min(a3tmp2, a3tmp3));
	    					    					
	    				a4tmp1 = Math.abs(Geometry2D.AngleBAC(B, C, D, true));
				 		if (Math.abs(180 - a4tmp1) < a4tmp1 || Math.abs(360 - a4tmp1) < a4tmp1) a4tmp1 = Math.min(Math.abs(180 - a4tmp1), Math.abs(360 - a4tmp1));
	    				a4tmp2 = Math.abs(Geometry2D.AngleBAC(C, B, D, true));
				 		if (Math.abs(180 - a4tmp2) < a4tmp2 || Math.abs(360 - a4tmp2) < a4tmp2) a4tmp2 = Math.min(Math.abs(180 - a4tmp2), Math.abs(360 - a4tmp2));
	    				a4tmp3 = Math.abs(Geometry2D.AngleBAC(B, D, C, true));
				 		if (Math.abs(180 - a4tmp3) < a4tmp3 || Math.abs(360 - a4tmp3) < a4tmp3) a4tmp3 = Math.min(Math.abs(180 - a4tmp3), Math.abs(360 - a4tmp3));
	    				a4 = Math.min(a4tmp1, Math.min(a4tmp2, a4tmp3));

		    			// A quadruple is rated by its worst angle over all four triangles. The
		    			// quadruple whose worst angle is largest wins, and ties keep the earliest
		    			// one.
		    			score[nb++] = Math.min(Math.min(a1, a2), Math.min(a3, a4));
	    			}
	    		}
	    	}
		 }
		int best = 0;
	 	for (x = 1; x < nb; x++)
		 	if (score[best] < score[x]) best = x;
	 	
	 	// bestcomb points into combinaison, so it changes if that array is refilled on a later
	 	// call.
	 	bestcomb = combinaison[best];
    }
    
	/**
	 * Maps pixel coordinates to [-1,1]. For example, x=0 gives -1, x=width/2 gives 0 and x=width
	 * gives 1.
	 */
	public void computeNormalisedCoordinates(InterestPoint img, float width, float height)
	{
		// x and y are between -1 and 1
        img.xnorm = (2*img.x/width)-1;
        img.ynorm = (2*img.y/height)-1;
	}

	/**
	 * Multiplies two matrices
	 * @param m1
	 * @param m2
	 * @param result
	 */
	private void Multiply(TT_Matrix m1, TT_Matrix m2, TT_Matrix result)
	{
		// result must not be m1 or m2, because entries are written while they are still being
		// read.
		for(int i=0; i<result.getRowDimension(); i++)
			for(int j=0; j<result.getColumnDimension(); j++) {
				double res = 0.;
				for(int k=0; k<m1.getColumnDimension(); k++)
					res += m1.get(i, k) * m2.get(k, j);
				result.set(i, j, res);
			}
	}
	
	/**
	 * Sets the identity matrix
	 * @param m
	 */	
	private void Identity(TT_Matrix m)
	{
		for(int i=0; i<m.getRowDimension(); i++)
			for(int j=0; j<m.getColumnDimension(); j++)
				m.set(i, j, (i==j)?1.:0);
	}
	
	/**
	 * Transposes a matrix
	 * @param m
	 * @param res
	 */
	private void Transpose(TT_Matrix m, TT_Matrix res)
	{
		// This assumes m is square and res is a different matrix. Transposing in place would
		// overwrite entries before they are read.
		for(int i=0; i<m.getRowDimension(); i++)
			for(int j=0; j<m.getColumnDimension(); j++)
				res.set(i, j, m.get(j, i));
	}
}
