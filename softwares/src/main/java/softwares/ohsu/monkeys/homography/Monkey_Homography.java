/*
 * Estimates a plane homography from four point matches and projects the normalized square's
 * corners through it. Compute takes object points in normalized coordinates and movie points in
 * pixels, both with z=1, and CollineationMatrix solves T from them using private 3x3 helpers and
 * shared scratch matrices. On success corner1 to corner4 are refreshed and nbHomography counts the
 * runs that solved.
 */
package softwares.ohsu.monkeys.homography;

import java.util.Map;

import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import tracking.texturetracker.tt_matrix.TT_Matrix;

public class Monkey_Homography {

	/**
	 * Scratch matrices reused by each call, so one instance must not run Compute on two threads at
	 * once.
	 */
	private TT_Matrix Q = new TT_Matrix(3,3);
	private TT_Matrix P = new TT_Matrix(3,3);
	private TT_Matrix Q4 = new TT_Matrix(3,1);
	private TT_Matrix P4 = new TT_Matrix(3,1);
	private TT_Matrix V = new TT_Matrix(3,1);
	private TT_Matrix R = new TT_Matrix(3,1);
	private TT_Matrix W = new TT_Matrix(3,3);
	private TT_Matrix tmp1_3x3_T = new TT_Matrix(3,3);
	private TT_Matrix tmp2_3x3_T = new TT_Matrix(3,3);
	
	public TT_Matrix corner1;
	public TT_Matrix corner2;
	public TT_Matrix corner3;
	public TT_Matrix corner4;
	private TT_Matrix p = new TT_Matrix(3,1);
	public int nbHomography = 0;
	public TT_Matrix T = new TT_Matrix(3,3);
	public Point[] object = new Point3DF[4];
	public Point[] movie = new Point3DF[4];
	
	public Monkey_Homography(){
	}
	
	/**
	 * Fewer than four pairs changes nothing; otherwise map iteration order decides which four
	 * pairs are used.
	 */
	public void Compute(Map<Monkey_InterestPoint, Monkey_InterestPoint> matchedPoints){
		if ( matchedPoints.size() < 4 )
			return;

		nbHomography++;
		// only the first four matched pairs are used
		int nb = 0;
		for ( Map.Entry<Monkey_InterestPoint,Monkey_InterestPoint> pair : matchedPoints.entrySet() ){
			object[nb] = new Point3DF(pair.getKey().xnorm,pair.getKey().ynorm,1);
			movie[nb] = new Point3DF(pair.getValue().x,pair.getValue().y,1);
			if(++nb == 4) break;
		}
		
		// Compute plane homography
		if( !CollineationMatrix(object,movie,T) ){
			// Undone so nbHomography counts only solved runs; the corners keep their previous
			// values.
			nbHomography--;
			return;
		}
		
		// Calcul rectangle coins
		p.set(0, 0, -1);
		p.set(1, 0, 1);
		p.set(2, 0, 1);
		corner1 = T.times(p);
		p.set(0, 0, 1);
		p.set(1, 0, 1);
		corner2 = T.times(p);
		p.set(0, 0, 1);
		p.set(1, 0, -1);
		corner3 = T.times(p);
		p.set(0, 0, -1);
		p.set(1, 0, -1);
		corner4 = T.times(p);
		// Normalisation des coordonnees
		corner1.set(0, 0, corner1.get(0,0)/corner1.get(2,0));
		corner1.set(1, 0, corner1.get(1,0)/corner1.get(2,0));
		corner2.set(0, 0, corner2.get(0,0)/corner2.get(2,0));
		corner2.set(1, 0, corner2.get(1,0)/corner2.get(2,0));
		corner3.set(0, 0, corner3.get(0,0)/corner3.get(2,0));
		corner3.set(1, 0, corner3.get(1,0)/corner3.get(2,0));
		corner4.set(0, 0, corner4.get(0,0)/corner4.get(2,0));
		corner4.set(1, 0, corner4.get(1,0)/corner4.get(2,0));
	}
	
	/**
	 * With q1..q4 and p1..p4 as rows, R and V hold the weights that express q4 and p4 through the
	 * first three; W = diag(V0/R0·R2/V2, V1/R1·R2/V2, 1) and T = P^T W (Q^T)^-1, which sends each
	 * qi to a multiple of pi. Any exception, such as from a singular inverse, is printed and gives
	 * false.
	 */
	private boolean CollineationMatrix(Point[] object, Point[] movie, TT_Matrix T)
	{
		try
		{
			TT_Matrix tmp1_3x3=null,tmp2_3x3=null;
			for (int i = 0; i < 3; i++) {
				Q.set(i, 0, object[i].getX()); //  3x3
				Q.set(i, 1, object[i].getY());
				Q.set(i, 2, object[i].getZ());
				P.set(i, 0, movie[i].getX());  //  3x3
				P.set(i, 1, movie[i].getY());
				P.set(i, 2, movie[i].getZ());
			}
			Q4.set(0, 0, object[3].getX()); // 3x1
			Q4.set(1, 0, object[3].getY());
			Q4.set(2, 0, object[3].getZ());
			P4.set(0, 0, movie[3].getX());  // 3x1
			P4.set(1, 0, movie[3].getY());
			P4.set(2, 0, movie[3].getZ());
			tmp1_3x3 = P.inverse();
			tmp2_3x3 = Q.inverse();
			Transpose(tmp1_3x3,tmp1_3x3_T);
			Transpose(tmp2_3x3,tmp2_3x3_T);
			Multiply(tmp1_3x3_T,P4,V);
			Multiply(tmp2_3x3_T,Q4,R);
			Identity(W);
			double tmp = R.get(2, 0)/V.get(2, 0);
			W.set(0, 0, (V.get(0, 0)/R.get(0, 0))*tmp);
			W.set(1, 1, (V.get(1, 0)/R.get(1, 0))*tmp);
			// Each temporary is overwritten only after its inverse was last read, and Multiply
			// needs a result distinct from both inputs.
			Multiply(tmp2_3x3,W,tmp1_3x3);
			Multiply(tmp1_3x3,P,tmp2_3x3);
			Transpose(tmp2_3x3,T);

			return true;
		}
		catch(Exception E)
		{
			System.out.println(E.getMessage());
			return false;
		}
	}
	
	/**
	 * Maps 0..width to -1..1, e.g. x=160 with width 640 gives -0.5.
	 */
	public void computeNormalisedCoordinates(Monkey_InterestPoint img, double width, double height) {
		img.xnorm = 2 * img.x / width - 1;
		img.ynorm = 2 * img.y / height - 1;
	}
	
	private void Multiply(TT_Matrix m1, TT_Matrix m2, TT_Matrix result){
		for(int i=0; i<result.getRowDimension(); i++){
			for(int j=0; j<result.getColumnDimension(); j++){
				double res = 0;
				for(int k=0; k<m1.getColumnDimension(); k++){
					res += m1.get(i, k)*m2.get(k, j);
				}
				result.set(i, j, res);
			}
		}
	}
	
	private void Identity(TT_Matrix m){
		for(int i=0; i<m.getRowDimension(); i++)
			for(int j=0; j<m.getColumnDimension(); j++){
					m.set(i, j, i==j?1:0);
			}
	}
	
	private void Transpose(TT_Matrix m, TT_Matrix res){
		for(int i=0; i<m.getRowDimension(); i++){
			for(int j=0; j<m.getColumnDimension(); j++){
				res.set(i, j, m.get(j, i));
			}
		}
	}

}
