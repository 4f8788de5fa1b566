/*
 * Estimates a 3x3 projective transform that maps the normalized coordinates of points in a
 * reference image onto the pixel coordinates of the same points in the current image. Compute
 * takes the map of matches. With exactly four matches it uses them directly; with more,
 * AnglesQuadruples picks the four current-image points whose triangles are furthest from
 * degenerate. CollineationMatrix then solves the transform exactly from that quadruple. On success
 * T holds the result, and the four corners of the normalized square are projected into the current
 * image. Keys need their normalized coordinates filled by computeNormalisedCoordinates before
 * Compute runs.
 */
package tracking.texturetracker;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import mathematics.Geometry2D;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import tracking.texturetracker.tt_matrix.TT_Matrix;

/**
 * <p>Title: TT_Homography</p>
 *
 * <p>This class computes an homography matrix; it stores the resulting 3x3 matrix in a TT_Matrix.</p>
 *
 */
public class TT_Homography {

	// Working matrices for the collineation computation
	private TT_Matrix Q = new TT_Matrix(3,3);
	/**
	 * Q and P take one object or movie point per row, and Q4 and P4 take the fourth point as a
	 * column; every call overwrites them.
	 */
	private TT_Matrix P = new TT_Matrix(3,3);
	private TT_Matrix Q4 = new TT_Matrix(3,1);
	private TT_Matrix P4 = new TT_Matrix(3,1);
	private TT_Matrix V = new TT_Matrix(3,1);
	private TT_Matrix R = new TT_Matrix(3,1);
	private TT_Matrix W = new TT_Matrix(3,3);
	private TT_Matrix tmp1_3x3_T = new TT_Matrix(3,3);
	private TT_Matrix tmp2_3x3_T = new TT_Matrix(3,3);

	// Quick corners computing helper
	public TT_Matrix corner1;
	/**
	 * Replaced only by a Compute whose matrix solve succeeds; each holds the projected corner with
	 * x and y divided by the homogeneous third entry.
	 */
	public TT_Matrix corner2;
	public TT_Matrix corner3;
	public TT_Matrix corner4;
	/**
	 * Reused column vector for the corner projections; its third entry is set to 1 once and never
	 * changed.
	 */
	private TT_Matrix p = new TT_Matrix(3,1);

	// Number of homography already computed
	public int nbHomography = 0;

	// The current homography (3x3 matrix)
	public TT_Matrix T = new TT_Matrix(3,3);

	// Quadruplets for homography computation
	public Point[] object = new Point3DF[4];
	/**
	 * Filled by Compute: object rows use the key's normalized coordinates, movie rows use the
	 * value's pixel coordinates, both with z = 1.
	 */
	public Point[] movie = new Point3DF[4];

	/**
	 * Compute the homography matrix
	 * 
	 * @param matchedPoints matching points: key on the original image 'object', value on the current image 'movie'
	 */
	public void Compute(Map<TT_InterestPoint,TT_InterestPoint> matchedPoints) {

		//Fits homography model only if there are at least 4 points.
		if(matchedPoints.size()<4){
			return;
		}
		// Counted before the solve and decremented if the solve fails, so it counts only
		// successful computations.
		nbHomography++;

		int n = 0;
		int nb = 0;
		
		/// If there are exactly 4 points
		if(matchedPoints.entrySet().size()<=4){
			for (Map.Entry<TT_InterestPoint, TT_InterestPoint> pair : matchedPoints.entrySet()) {
				object[nb] = new Point3DF(pair.getKey().xnorm, pair.getKey().ynorm, 1.0);
				movie[nb] = new Point3DF(pair.getValue().x, pair.getValue().y, 1.0);
				if(++nb==4)
					break;
			}
			
		}
		
		else {
			/// We finds the best quadruplet of points in the current movie image
			List<TT_InterestPoint> l = new Vector<>();
			for (Map.Entry<TT_InterestPoint, TT_InterestPoint> pair : matchedPoints.entrySet()) {
				l.add(pair.getValue());
			}
			AnglesQuadruples(l);

			for (Map.Entry<TT_InterestPoint, TT_InterestPoint> pair : matchedPoints.entrySet()) {

				// bestcomb holds ascending indices, so this single pass can pick them in order. It
				// relies on the map yielding its entries in the same order as in the loop that
				// built l, which holds because the map is not changed between the two loops.
				if(n==bestcomb[nb]){
					object[nb] = new Point3DF(pair.getKey().xnorm, pair.getKey().ynorm, 1.0);
					movie[nb] = new Point3DF(pair.getValue().x, pair.getValue().y, 1.0);
					if(++nb==4)
						break;
				}
				n++;
			}
		}

		// On failure T, the corners and nbHomography keep their earlier state, but object and
		// movie already hold the new quadruple.
		if(!CollineationMatrix(object,movie, T)){
			nbHomography--;
			return;
		}
		
		
		// Computes corners of the image after homography: we store corner coordinates
		p.set(0,0,-1);p.set(1,0,1);p.set(2,0,1);
		// Projects the corners (-1,1), (1,1), (1,-1) and (-1,-1) of the normalized square into the
		// current image.
		corner1 = T.times(p);
		p.set(0,0,1);p.set(1,0,1);
		corner2 = T.times(p);
		p.set(0,0,1);p.set(1,0,-1);
		corner3 = T.times(p);
		p.set(0,0,-1);p.set(1,0,-1);
		corner4 = T.times(p);

		corner1.set(0,0,corner1.get(0, 0)/corner1.get(2, 0));
		corner1.set(1,0,corner1.get(1, 0)/corner1.get(2, 0));
		corner2.set(0,0,corner2.get(0, 0)/corner2.get(2, 0));
		corner2.set(1,0,corner2.get(1, 0)/corner2.get(2, 0));
		corner3.set(0,0,corner3.get(0, 0)/corner3.get(2, 0));
		corner3.set(1,0,corner3.get(1, 0)/corner3.get(2, 0));
		corner4.set(0,0,corner4.get(0, 0)/corner4.get(2, 0));
		corner4.set(1,0,corner4.get(1, 0)/corner4.get(2, 0));


	}

	// Compute the homography matrix between 2 quadruple of points
	private boolean CollineationMatrix(Point[] object,Point[] movie, TT_Matrix T) {
		try {
			TT_Matrix tmp1_3x3 = null;
			TT_Matrix tmp2_3x3 = null;
			for(int i=0;i<3;i++){
				Q.set(i,0, object[i].getX());
				Q.set(i,1, object[i].getY());
				Q.set(i,2, object[i].getZ());
				P.set(i,0, movie[i].getX());
				P.set(i,1, movie[i].getY());
				P.set(i,2, movie[i].getZ());
			}

			Q4.set(0,0, object[3].getX());
			Q4.set(1,0, object[3].getY());
			Q4.set(2,0, object[3].getZ());
			P4.set(0,0, movie[3].getX());
			P4.set(1,0, movie[3].getY());
			P4.set(2,0, movie[3].getZ());

			// Raises any exception the matrix code throws for these inputs; the catch below turns
			// it into a false return.
			tmp1_3x3 = P.inverse();
			tmp2_3x3 = Q.inverse();

			Transpose(tmp1_3x3,tmp1_3x3_T);
			Transpose(tmp2_3x3,tmp2_3x3_T);

			// Because of the transposes, V solves P^T V = P4 and R solves Q^T R = Q4, which gives
			// the weights that express the fourth point as a mix of the first three.
			Multiply(tmp1_3x3_T,P4,V);
			Multiply(tmp2_3x3_T,Q4,R);
			Identity(W);

			// W = diag(V0/R0 * R2/V2, V1/R1 * R2/V2, 1) makes W R equal to (R2/V2) V. The fourth
			// point then maps to a multiple of P^T V = P4, while object point i maps to a multiple
			// of movie point i.
			double tmp = R.get(2,0)/V.get(2,0);
			W.set(0,0,((V.get(0,0)/R.get(0,0))*tmp));
			W.set(1,1,((V.get(1,0)/R.get(1,0))*tmp));

			// Multiply writes its result while it reads its inputs, so each target here is a
			// different matrix from both of its operands.
			Multiply(tmp2_3x3,W,tmp1_3x3);
			Multiply(tmp1_3x3,P,tmp2_3x3);

			// T = (Q^-1 W P)^T = P^T W Q^-T, so T times a column object point gives the
			// homogeneous movie point.
			Transpose(tmp2_3x3,T);
			
		}
		catch(Exception E) {
			System.out.println(E.getMessage());
			return false;
		}
		return true;
	}

	/****
	 * Angle Tracking
	 */
	private double[] score = null;
	private int[] bestcomb = null;
	private int[][] combinaison = null;

	// Find the best quadruples of points
	private void AnglesQuadruples(List<TT_InterestPoint> list){
		int nb = 0;
		Point A = new Point3DF();
		Point B = new Point3DF();
		Point C = new Point3DF();
		Point D = new Point3DF();
		
		// First pass only counts the quadruples x<y<z<t, which is C(n,4): 5 for five points, 15
		// for six.
		for(int x=0;x<list.size()-3;x++){
			for(int y=x+1;y<list.size()-2;y++){
				for(int z=y+1;z<list.size()-1;z++){
					for(int t=z+1;t<list.size();t++){
						++nb;
					}
				}
			}
		}
		// Arrays are reallocated only when the quadruple count changes, so calls with the same
		// number of matches reuse them.
		if(score==null || score.length != nb){
			score = null;
			score = new double[nb];
			combinaison = null;
			combinaison = new int[nb][4];
		}
		
		nb = 0;
		for(int x=0;x<list.size()-3;x++){
			A.setXYZ(list.get(x).x, list.get(x).y, 0);
			for(int y=x+1;y<list.size()-2;y++){
				B.setXYZ(list.get(y).x, list.get(y).y, 0);
				for(int z=y+1;z<list.size()-1;z++){
					C.setXYZ(list.get(z).x, list.get(z).y, 0);
					for(int t=z+1;t<list.size();t++){
						D.setXYZ(list.get(t).x, list.get(t).y, 0);

						// Computes the four angles (we get the lowest on the 3 combinaisons for each angle)
						combinaison[nb][0] = x;
						combinaison[nb][1] = y;
						combinaison[nb][2] = z;
						combinaison[nb][3] = t;

						double a1tmp1 = Math.abs(Geometry2D.AngleBAC(A, B, C, true));
						// Folds an angle to its distance from 0, 180 or 360, treating values as
						// degrees. 170 becomes 10, 350 becomes 10, 100 becomes 80, and 60 stays
						// 60, so near-collinear triples score low.
						if(Math.abs(180-a1tmp1)<a1tmp1 || Math.abs(360-a1tmp1)<a1tmp1){
							a1tmp1 = Math.min(Math.abs(180-a1tmp1),Math.abs(360-a1tmp1));
						} 
						double a1tmp2 = Math.abs(Geometry2D.AngleBAC(B, A, C, true));
						if(Math.abs(180-a1tmp2)<a1tmp2 || Math.abs(360-a1tmp2)<a1tmp2){
							a1tmp2 = Math.min(Math.abs(180-a1tmp2),Math.abs(360-a1tmp2));
						} 
						double a1tmp3 = Math.abs(Geometry2D.AngleBAC(A, C, B, true));
						if(Math.abs(180-a1tmp3)<a1tmp3 || Math.abs(360-a1tmp3)<a1tmp3){
							a1tmp3 = Math.min(Math.abs(180-a1tmp3),Math.abs(360-a1tmp3));
						} 
						// The triangle ABC scores its smallest folded angle; triangles ABD, ACD
						// and BCD below follow the same pattern.
						double a1 = Math.min(	a1tmp1, Math.min(a1tmp2, a1tmp3));


						double a2tmp1 = Math.abs(Geometry2D.AngleBAC(A, B, D, true));
						if(Math.abs(180-a2tmp1)<a2tmp1 || Math.abs(360-a2tmp1)<a2tmp1){
							a2tmp1 = Math.min(Math.abs(180-a2tmp1),Math.abs(360-a2tmp1));
						} 
						double a2tmp2 = Math.abs(Geometry2D.AngleBAC(B, A, D, true));
						if(Math.abs(180-a2tmp2)<a2tmp2 || Math.abs(360-a2tmp2)<a2tmp2){
							a2tmp2 = Math.min(Math.abs(180-a2tmp2),Math.abs(360-a2tmp2));
						} 
						double a2tmp3 = Math.abs(Geometry2D.AngleBAC(A, D, B, true));
						if(Math.abs(180-a2tmp3)<a2tmp3 || Math.abs(360-a2tmp3)<a2tmp3){
							a2tmp3 = Math.min(Math.abs(180-a2tmp3),Math.abs(360-a2tmp3));
						} 
						double a2 = Math.min(	a2tmp1, Math.min(a2tmp2, a2tmp3));


						double a3tmp1 = Math.abs(Geometry2D.AngleBAC(A, C, D, true));
						if(Math.abs(180-a3tmp1)<a3tmp1 || Math.abs(360-a3tmp1)<a3tmp1){
							a3tmp1 = Math.min(Math.abs(180-a3tmp1),Math.abs(360-a3tmp1));
						} 
						double a3tmp2 = Math.abs(Geometry2D.AngleBAC(C, A, D, true));
						if(Math.abs(180-a3tmp2)<a3tmp2 || Math.abs(360-a3tmp2)<a3tmp2){
							a3tmp2 = Math.min(Math.abs(180-a3tmp2),Math.abs(360-a3tmp2));
						} 
						double a3tmp3 = Math.abs(Geometry2D.AngleBAC(A, D, C, true));
						if(Math.abs(180-a3tmp3)<a3tmp3 || Math.abs(360-a3tmp3)<a3tmp3){
							a3tmp3 = Math.min(Math.abs(180-a3tmp3),Math.abs(360-a3tmp3));
						} 
						double a3 = Math.min(	a3tmp1, Math.min(a3tmp2, a3tmp3));

						double a4tmp1 = Math.abs(Geometry2D.AngleBAC(B, C, D, true));
						if(Math.abs(180-a4tmp1)<a4tmp1 || Math.abs(360-a4tmp1)<a4tmp1){
							a4tmp1 = Math.min(Math.abs(180-a4tmp1),Math.abs(360-a4tmp1));
						} 
						double a4tmp2 = Math.abs(Geometry2D.AngleBAC(C, B, D, true));
						if(Math.abs(180-a4tmp2)<a4tmp2 || Math.abs(360-a4tmp2)<a4tmp2){
							a4tmp2 = Math.min(Math.abs(180-a4tmp2),Math.abs(360-a4tmp2));
						} 
						double a4tmp3 = Math.abs(Geometry2D.AngleBAC(B, D, C, true));
						if(Math.abs(180-a4tmp3)<a4tmp3 || Math.abs(360-a4tmp3)<a4tmp3){
							a4tmp3 = Math.min(Math.abs(180-a4tmp3),Math.abs(360-a4tmp3));
						} 
						double a4 = Math.min(	a4tmp1, Math.min(a4tmp2, a4tmp3));

						// Computes the score
						score[nb] = Math.min(Math.min(a1,a2),Math.min(a3,a4));
						++nb;
					}
				}
			}
		}
		// Get the best combination: the one with the biggest angle 
		int best = 0;
		// Picks the highest score; on ties the earliest quadruple wins because the comparison is
		// strict.
		for(int x=1;x<nb;x++){
			if(score[best] < score[x])
				best = x;
		}
		// Points at a row of combinaison, so the next call that refills that array also changes
		// bestcomb.
		bestcomb = combinaison[best];
	}



	/**
	 * Computes the normalized coordinates for a given image point: in the range [-1.0, +1.0]
	 * 
	 * @param img point from an image
	 * @param width image width
	 * @param height image height
	 * <br><br><strong> side effect </strong> coordinates are updated inside the object
	 */
	public void computeNormalisedCoordinates(TT_InterestPoint img,float width, float height){
		// Maps 0 to -1 and width to +1; with width 640 and x 160, 320/640 - 1 gives -0.5.
		img.xnorm = ((2.f*img.x)/width) -1.f;
		img.ynorm = ((2.f*img.y)/height) -1.f;
	}

	/**
	 * Loop bounds come from result's shape and m1's column count, so the caller must size result
	 * as m1 rows by m2 columns.
	 */
	private void Multiply(TT_Matrix m1, TT_Matrix m2, TT_Matrix result){
		for (int i = 0;  i < result.getRowDimension();i++) {
			for (int j = 0; j < result.getColumnDimension();j++) {
				double res = 0.0;
				for (int k = 0; k < m1.getColumnDimension(); k++)
					res += m1.get(i,k) * m2.get(k,j);
				result.set(i,j, res);
			}
		}
	}
	private void Identity(TT_Matrix m){
		for (int i = 0;  i < m.getRowDimension();i++) {
			for (int j = 0; j < m.getColumnDimension();j++) {
				m.set(i, j, (i==j)?1:0);
			}
		}
	}
	/**
	 * Loops over m's dimensions and writes res(i,j) = m(j,i), so it is meant for square matrices
	 * like the 3x3 ones used here.
	 */
	private void Transpose(TT_Matrix m,TT_Matrix res){
		for (int i = 0;  i < m.getRowDimension();i++)
			for (int j = 0; j < m.getColumnDimension();j++)
				res.set(i, j, m.get(j,i));
	}
}
