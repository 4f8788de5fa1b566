/*
 * Builds a symmetric, normalized co-occurrence matrix of grey levels from a 2D gray image or a 3D
 * DV. Each Fill first runs the given ColorReducer into a reusable buffer. It then reallocates or
 * zeroes the square matrix and, for each stored displacement, counts the level pairs formed by a
 * pixel and its displaced neighbour. Pairs are skipped when either value equals ForbiddenValue or
 * the neighbour falls outside the data. At the end the matrix is divided by the accumulated total.
 * Directions live in fields that persist across calls, and each Fill overwrites the previous
 * matrix; the fuzzy variant spreads each pair over nearby bins using weights from a structuring
 * element.
 */
package characterization.textures.statisticalmatrices.com;

import arrays.ArrayArithmetic;
import arrays.ArrayOperations;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageComparator;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.Maths;
import mathematics.functions.Function;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;

/**
 * Grey Level Cooccurrence Matrix, computed on a gray levels 2D image (or a 3D DV) 
 * after a reduction of its levels to <code>nbGrayLevel</code> levels by a {@link ColorReducer}.<br>
 * Another mode of computation spreads each cooccurrence over its neighbouring bins, 
 * weighted by a function of their distance (a fuzzy GLCM).
 */
public class CooccurrenceMatrix {
	/**
	 * Side of the square matrix: -1 until the first Fill, then nbGrayLevel, or 256 for a FuzzyGLR
	 * reducer on byte images.
	 */
	protected int MSIZE = -1;
	
	/**
	 * Holds the counts while a Fill runs; after the final division its entries add up to 1.
	 */
	protected double matrix[][] = null;
	
	//Parameters
	protected int dx[] = new int[]{-1,0,1,1};
	/**
	 * Paired by index with dx, the default offsets are (-1,1), (0,1), (1,1) and (1,0), the four
	 * half-neighbourhood directions; the symmetric counting covers their opposites.
	 */
	protected int dy[] = new int[]{1,1,1,0};
	
	protected ColorReducer reducer = null;
	/**
	 * Output buffer of the reducer, kept between calls and recreated only when the dimensions or
	 * type of the input change.
	 */
	protected BufferedImage reduced = null;
	
	
	//For parameters saving
	protected int ForbiddenValue = -1;
	protected int nbGrayLevel = -1;
	/**
	 * sum totals one direction inside a compute call, and Sum adds up the sum of every direction
	 * to give the divisor for normalization.
	 */
	protected double Sum, sum;
	
	//Fuzzy
	protected Function function = null;
	private int radius = -1;
	/**
	 * Weighted bin offsets used by the fuzzy computation, built by CreateSE.
	 */
	protected List<CoordinatesWeighted> se = null;
	
	//3D==========
	//Parameters
	protected int dx3[] = new int[]{-1,0,1,1,-1,0,1,1};
	protected int dy3[] = new int[]{1,1,1,0,1,1,1,0};
	/**
	 * The first four 3D offsets repeat the 2D directions in the same plane; the last four are the
	 * same offsets one layer deeper (dz=1).
	 */
	protected int dz3[] = new int[]{0,0,0,0,1,1,1,1};
	
	/**
	 * 3D counterpart of reduced, reused across calls in the same way.
	 */
	protected DV reduced3d = null;
	
	public CooccurrenceMatrix(){
		
	}
	
	/**
	 * Set only one direction and change the size if required.
	 * @param DX x supplement size to consider
	 * @param DY y supplement size to consider
	 */
	public void setDirection(int DX, int DY){
		// A new array is allocated only when the current one does not hold exactly one entry;
		// otherwise the existing single-entry array, which getDx and getDy also return, is
		// overwritten in place.
		if(dx.length!=1){
			dx = dy = null;
			dx = new int[1];
			dy = new int[1];
		}
		
		dx[0]=DX;
		dy[0]=DY;
	}
	
	/**
	 * Set only one direction and change the size if required.
	 * @param DX x supplement size to consider
	 * @param DY y supplement size to consider
	 * @param DZ z supplement size to consider
	 */
	public void setDirection(int DX, int DY, int DZ){
		// Same rule as the 2D version: the arrays are reallocated only when their length is not 1.
		if(dx3.length!=1){
			dx3 = dy3 = dz3 = null;
			dx3 = new int[1];
			dy3 = new int[1];
			dz3 = new int[1];
		}
		
		dx3[0]= DX;
		dy3[0]= DY;
		dz3[0]= DZ;
	}
	
	/**
	 * Set only the directions to consider. The new directions need not have the same count as before.
	 * @param dx array of x supplement sizes to consider
	 * @param dy array of y supplement sizes to consider
	 */
	public void setDirections(int[] dx, int[] dy){
		// The arrays are copied, so later changes to the caller's arrays do not alter the stored
		// directions.
		if (dx.length!=dy.length) throw new IllegalArgumentException("Arrays have different lengths");
		this.dx=this.dy=null;
		this.dx=Arrays.copyOf(dx, dx.length);
		this.dy=Arrays.copyOf(dy, dy.length);
	}
	
	/**
	 * Set only the directions to consider. The new directions need not have the same count as before.
	 * @param dx array of x supplement sizes to consider
	 * @param dy array of y supplement sizes to consider
	 * @param dz array of z supplement sizes to consider
	 */
	public void setDirections(int dx[], int dy[], int dz[]){
		// All three arrays must have the same length, because entry i of each forms one
		// displacement.
		if (dx.length!=dy.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (dx.length!=dz.length) throw new IllegalArgumentException("Arrays have different lengths.");
		
		dx3=dy3=dz3=null;
		dx3=Arrays.copyOf(dx, dx.length);
		dy3=Arrays.copyOf(dy, dy.length);
		dz3=Arrays.copyOf(dz, dz.length);
	}
	
	public void Fill(BufferedImage image, BufferedImage mask,  ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx[], int dy[]){
		setDirections(dx, dy);
		Fill(image, mask, reducer, nbGrayLevel, ForbiddenValue);
	}
	
	public void Fill(BufferedImage image, BufferedImage mask,  ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx, int dy){
		setDirection(dx, dy);
		Fill(image, mask, reducer, nbGrayLevel, ForbiddenValue);
	}
	
	
	/**
	 * Directions must already be set; the overloads above set them first and then delegate here.
	 */
	public void Fill(BufferedImage image, BufferedImage mask,  ColorReducer reducer, int nbGrayLevel, int ForbiddenValue){
		if(!ImageTools.isGrayLevel(image))
			throw new IllegalArgumentException("Only gray level images supported.");
				
		if(dx==null)
			throw new IllegalArgumentException("Any displacement defined.");
		
		if(reduced==null)
			reduced = ImageNew.Same(image);

		if(!ImageTools.areDimensionsAndTypeEqual(image, reduced)){
			reduced = null;
			reduced = ImageNew.Same(image);
		}
		
		this.reducer = reducer;
		
		int dim = -1;
		
		//MSize
		boolean fuzzy = reducer instanceof FuzzyGLR;
		
		// A plain reducer must produce a power-of-two number of levels, and that number is the
		// matrix size; a FuzzyGLR keeps 256 bins for byte images.
		if(!fuzzy){
			if (Maths.isDyadic(nbGrayLevel)==-1)
				throw new IllegalArgumentException("nbGrayLevel is not diadic.");
			
			dim = nbGrayLevel;
		}else{
			//nbGrayLevel is not used for the size
			
			switch(image.getType()){ 
			case(BufferedImage.TYPE_BYTE_GRAY):
				dim = 256;
				break;
			case(BufferedImage.TYPE_USHORT_GRAY):
				throw new IllegalArgumentException("Image type not supported (yet).");
			default: break;
			}
		}
		
		//Init matrix
		if(matrix==null || dim!=MSIZE){
			// The matrix is reallocated only when its size changes; otherwise the existing one is
			// zeroed, so a matrix returned by an earlier getMatrix call is reused.
			MSIZE = dim;
			matrix = null;
			matrix = new double[MSIZE][MSIZE];
			this.nbGrayLevel = nbGrayLevel;
		}else
			ArrayOperations.Fill(matrix, 0.0);
		
		// A FuzzyGLR receives the value 1 in place of nbGrayLevel, and the argument order differs
		// from the call for other reducers.
		if(reducer instanceof FuzzyGLR)
			reducer.Reduce(image, reduced, ForbiddenValue, 1);
		else
			reducer.Reduce(image, reduced, nbGrayLevel, ForbiddenValue);
		
		//Do not take in count the masked values
		if(mask!=null)	
			ImageComparator.Compare(mask, "!=", 0, reduced, 0, reduced);
		
		Sum = 0.0;
		
		// Each direction adds into the same matrix and into Sum, so several directions give one
		// pooled matrix.
		for(int i=0; i<dx.length; ++i)
			computeMatrix(reduced, dx[i], dy[i], ForbiddenValue);
		
		// Sum holds the total from all directions, so the entries of the matrix add up to 1.
		ArrayArithmetic.Divide(matrix, Sum, matrix);
	}
	
	/**
	 * Counts each valid pair in both orders, which keeps the matrix symmetric; a pair of equal
	 * levels adds 2 to one diagonal cell. Example: for a 2x1 image with levels 1 and 3,
	 * ForbiddenValue 0 and direction (1,0), matrix[0][2] and matrix[2][0] each receive 1 and sum
	 * becomes 2, so after normalization both hold 0.5.
	 */
	private void computeMatrix(BufferedImage reduced, int dx, int dy, int ForbiddenValue){
		final int height=reduced.getHeight(), width=reduced.getWidth();
		// With delta 1, every level v that is not forbidden must lie between 1 and MSIZE, so that
		// v-1 is a valid index.
		final int delta = ForbiddenValue<0? 0 : 1;
		//If the ForbiddenValue is < 0, the levels are used as indices directly. If not, 
		//the indices are shifted by one.
		
		sum=0;
		
		switch (reduced.getType()){
		case(BufferedImage.TYPE_BYTE_GRAY):
			// The fast path reads the packed byte buffer directly, assuming one byte per pixel in
			// row-major order.
			final byte[] bbin = ((DataBufferByte) reduced.getRaster().getDataBuffer()).getData();
			int x1, y1, pos = 0;
			// offset runs in step with pos and is always pos + dx + dy*width. Example: with width
			// 4 and direction (1,1), pixel (0,0) at pos 0 pairs with index 5, which is pixel
			// (1,1).
			int v0, v1, offset = dx + dy*width;
			
			for(int y=0; y<height; ++y)
				for(int x=0; x<width; ++x, ++pos, ++offset){
					if( (v0 = bbin[pos] & 0xFF) == ForbiddenValue )
						continue;
					
					// The bounds are checked before bbin[offset] is read, so a neighbour that
					// would wrap into the next row or fall outside the buffer is never used.
					if( (x1=x+dx) < 0 || x1 >= width)
						continue;
					
					if( (y1=y+dy) < 0 || y1 >= height)
						continue;
					
					if( (v1 = bbin[offset] & 0xFF) == ForbiddenValue )
						continue;
					
					
					matrix[v0-delta][v1-delta]++; 
					matrix[v1-delta][v0-delta]++;
					sum += 2;
				}
		
			break;
		
		default:
			// Other gray types are read per sample from band 0, without the running offset.
			final WritableRaster wr = reduced.getRaster();
			
			for(int y=0; y<height; ++y)
				for(int x=0; x<width; ++x){
					if(wr.getSample(x, y, 0) == ForbiddenValue)
						continue;
					
					v0 = wr.getSample(x, y, 0);
					
					if(x+dx<0 || x+dx>=width)
						continue;
					
					if( y+dy<0 || y+dy>=height)
						continue;
					
					if( wr.getSample(x+dx, y+dy, 0)==ForbiddenValue)
						continue;
					
					v1 = wr.getSample(x+dx, y+dy, 0);
					
					matrix[v0-delta][v1-delta]++; 
					matrix[v1-delta][v0-delta]++;
					sum += 2;
				}

			break;
		}//Switch
		
		Sum+=sum;
	}
	
	//3D==================
	public void Fill(DV dv, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx[], int dy[], int dz[]){
		setDirections(dx, dy, dz);
		Fill(dv, reducer, nbGrayLevel, ForbiddenValue);
	}
	
	public void Fill(DV dv, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx, int dy, int dz){
		setDirection(dx, dy, dz);
		Fill(dv, reducer, nbGrayLevel, ForbiddenValue);
	}
	
	/**
	 * Follows the same sequence as the 2D Fill, but without a mask, and any DV type other than
	 * byte gray is rejected when the reducer is a FuzzyGLR.
	 */
	public void Fill(DV dv, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue){
		if(dx3==null)
			throw new IllegalArgumentException("Any displacement defined.");
		
		if(reduced3d==null)
			reduced3d = DvNew.Same(dv);

		if(!DvTools.areDimensionsAndTypeEqual(dv, reduced3d)){
			reduced3d = null;
			reduced3d = DvNew.Same(dv);
		}
		
		this.reducer = reducer;
		
		int dim = -1;
		
		//MSize
		boolean fuzzy = reducer instanceof FuzzyGLR;
		
		if(!fuzzy){
			if (Maths.isDyadic(nbGrayLevel)==-1)
				throw new IllegalArgumentException("nbGrayLevel is not diadic.");
			
			dim = nbGrayLevel;
		}else{
			//nbGrayLevel is not used for the size
			switch(dv.Type){
			case DV.TYPE_BYTE_GRAY:
				dim = 256;
				break;
			case DV.TYPE_SHORT_GRAY:
				throw new IllegalArgumentException("DV type not supported (yet).");
			
			default:
				throw new IllegalArgumentException("DV type not supported (yet).");
			}
		}
		
		//Init matrix
		if(matrix==null || dim!=MSIZE){
			MSIZE = dim;
			matrix = null;
			matrix = new double[MSIZE][MSIZE];
			this.nbGrayLevel = nbGrayLevel;
		}else
			ArrayOperations.Fill(matrix, 0.0);
		
		if(reducer instanceof FuzzyGLR)
			reducer.Reduce(dv, reduced3d, ForbiddenValue, 1);
		else
			reducer.Reduce(dv, reduced3d, nbGrayLevel, ForbiddenValue);
	
		Sum = 0.0;
		
		// As in 2D, all 3D directions accumulate into a single matrix with one common divisor.
		for(int i=0; i<dx3.length; ++i)
			FillMatrix(reduced3d, dx3[i], dy3[i], dz3[i], ForbiddenValue);
		
		ArrayArithmetic.Divide(matrix, Sum, matrix);
	}
	
	/**
	 * Walks the volume as z, then y, then x, and matches the order in which pos advances through
	 * the byte buffer.
	 */
	private void FillMatrix(DV dv, int dx, int dy, int dz, int ForbiddenValue){
		final int width=dv.SizeX, height=dv.SizeY, depth=dv.SizeZ;
		final int delta = ForbiddenValue<0? 0 : 1;
		
		sum=0.0;
		
		switch (reduced3d.Type){
		case DV.TYPE_BYTE_GRAY:
			final byte[] bbin = reduced3d.getDataBufferByte(0);
			int x1, y1, z1, pos = 0;
			// The neighbour index adds dz whole layers (LayerSize each) to the 2D row-major
			// offset.
			int v0, v1, offset = dx + dy*width + dz*dv.LayerSize;
			
			for(int z=0; z<depth; ++z)
				for(int y=0; y<height; ++y)
					for(int x=0; x<width; ++x, ++pos, ++offset){
						if( (v0 = bbin[pos] & 0xFF) == ForbiddenValue)
							continue;
						
						if( (x1=x+dx) < 0 || x1 >= width)
							continue;
						
						if( (y1=y+dy) < 0 || y1 >= height)
							continue;
						
						// Depth is checked like width and height, so offsets that leave the volume
						// are skipped.
						if( (z1=z+dz) < 0 || z1 >= depth)
							continue;
						
						if( (v1 = bbin[offset] & 0xFF) == ForbiddenValue )
							continue;
						
						matrix[v0-delta][v1-delta]++; 
						matrix[v1-delta][v0-delta]++;
						
						sum += 2;
					}
		

			break;
		
		default:
			// Only byte gray volumes can be counted.
			throw new IllegalArgumentException("");
		}//Switch
		
		Sum+=sum;
	}
	
	//Fuzzy=======================
	public void Fill(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, Function function, int radius){
		if(!ImageTools.isGrayLevel(image))
			throw new IllegalArgumentException("Only gray level images supported.");
		
		if(!Maths.isPowerOf(nbGrayLevel, 2))
			throw new IllegalArgumentException("nbGrayLevel is not diadic.");
				
		if(dx==null)
			throw new IllegalArgumentException("Any displacement defined.");
		
		//SE
		CreateSE(function, radius);
		
		// Unlike the plain Fill, this version zeroes the matrix after a fresh allocation as well.
		if(matrix==null || nbGrayLevel!=MSIZE){
			MSIZE = nbGrayLevel;
			matrix = null;
			matrix = new double[MSIZE][MSIZE];
			this.nbGrayLevel = nbGrayLevel;
		}
		
		ArrayOperations.Fill(matrix, 0.0);
		
		if(reduced==null)
			reduced = ImageNew.Same(image);

		if(!ImageTools.areDimensionsAndTypeEqual(image, reduced)){
			reduced = null;
			reduced = ImageNew.Same(image);
		}
		
		this.reducer = reducer;
		
		// Only byte and ushort gray images are passed to the reducer.
		switch(image.getType()){ 
		case(BufferedImage.TYPE_BYTE_GRAY):
		case(BufferedImage.TYPE_USHORT_GRAY):
			reducer.Reduce(image, reduced, nbGrayLevel, ForbiddenValue);
			break;
		default: break;
		}
		
		Sum = 0.0;
		
		for(int i=0; i<dx.length; ++i)
			computeFuzzyMatrix(reduced, dx[i], dy[i], ForbiddenValue);
		
		ArrayArithmetic.Divide(matrix, Sum, matrix);
	}
	
	/**
	 * Every valid pair (v0,v1) adds weight c.Wd to bin (v0+c.X, v1+c.Y) and to its mirror for each
	 * offset c. Bins outside the matrix are dropped and are not added to sum, so the normalized
	 * result still adds up to 1.
	 */
	private void computeFuzzyMatrix(BufferedImage reduced, int dx, int dy, int ForbiddenValue){
		final int height=reduced.getHeight(), width=reduced.getWidth();
		final int delta = ForbiddenValue<0? 0 : 1;
		CoordinatesWeighted c = null;
		
		sum=0;
		
		switch (reduced.getType()){
		case(BufferedImage.TYPE_BYTE_GRAY):
			final byte[] bbin = ((DataBufferByte) reduced.getRaster().getDataBuffer()).getData();
			int x1, y1, pos = 0;
			int v0, v1, offset = dx + dy*width, X, Y;
			
			for(int y=0; y<height; ++y)
				for(int x=0; x<width; ++x, ++pos, ++offset){
					if( (v0 = bbin[pos] & 0xFF) == ForbiddenValue )
						continue;
					
					if( (x1=x+dx) < 0 || x1 >= width)
						continue;
					
					if( (y1=y+dy) < 0 || y1 >= height)
						continue;
					
					if( (v1 = bbin[offset] & 0xFF) == ForbiddenValue )
						continue;
					
					// The shift is applied once here instead of inside each bin index, as the
					// crisp version does.
					v0-=delta;
					v1-=delta;
					
					for(int s=0; s<se.size(); ++s){
						c = se.get(s);
						
						X = v0 + c.X;
						Y = v1 + c.Y;
						
						// Example: with radius 1 and a pair at (0,0), only the four offsets with
						// non-negative X and Y survive, provided their weights are positive.
						if(0<=X && X<MSIZE && 0<=Y && Y<MSIZE){
							matrix[Y][X]+= c.Wd; 
							matrix[X][Y]+= c.Wd;
							sum += 2 * c.Wd;
						}
					}
				}
			break;
		
		default:
			final WritableRaster wr = reduced.getRaster();
			
			for(int y=0; y<height; ++y)
				for(int x=0; x<width; ++x){
					if( (v0 = wr.getSample(x, y, 0))==ForbiddenValue)
						continue;
					
					if(x+dx<0 || x+dx>=width)
						continue;
					
					if( y+dy<0 || y+dy>=height)
						continue;
					
					if( (v1 = wr.getSample(x+dx, y+dy, 0))==ForbiddenValue)
						continue;
					
					v0 -= delta;
					v1 -= delta;
					
					for(int s=0; s<se.size(); ++s){
						c = se.get(s);
						
						X = v0 + c.X;
						Y = v1 + c.Y;
						
						if(0<=X && X<MSIZE && 0<=Y && Y<MSIZE){
							matrix[Y][X]+= c.Wd; 
							matrix[X][Y]+= c.Wd;
							sum += 2 * c.Wd;
						}
					}
						
				}

			break;
		}//Switch
		
		Sum+=sum;
	}
	
	//Fuzzy
	private void CreateSE(Function function, int radius){
		//Do we have to rebuild?
		if(this.function!=null && this.function.equals(function) && this.radius==radius)
			return;
		
		//Yes we do
		double arg[] = new double[1];
		// Each integer offset in the square of side 2*radius+1 is weighted by function evaluated
		// at its distance from the origin, so the square's corners see the distance
		// sqrt(2)*radius.
		final Metric metric = new Euclidian();
		
		int x;
		// The capacity given is only an initial size; the list grows as entries are added.
		se = new ArrayList<CoordinatesWeighted>((radius+1)*(radius+1));
		double v;
		
		for(int y=-radius; y<=radius; ++y)
			for(x=-radius; x<=radius; ++x){
				//Distance to the center
				arg[0]= metric.Distance(x, y, 0, 0, 0, 0);
				
				//SE creation
				v = function.Compute(arg);
				// Only strictly positive weights are kept, so offsets where function returns 0 or
				// less (or NaN) add nothing.
				if(0<Double.compare(v, 0))
					se.add(new CoordinatesWeighted(x, y, 0, -1, v));
			}
	}
	
	//////////////GETTERS
	public int getMSIZE(){ return MSIZE; }
	
	/**
	 * Returns the live array and not a copy; the next Fill of the same size overwrites it in
	 * place.
	 */
	public double[][] getMatrix(){ return matrix; }
 
	public int[] getDx(){ return dx; }

	public int[] getDy() { return dy; }
	
	/**
	 * Expects the reducer, nbGrayLevel and ForbiddenValue, optionally followed by directions given
	 * either as two int[] or two Integer values. It only stores them and computes nothing.
	 */
	public void Parameters(Object... parameters){
		if (parameters.length!=3 && parameters.length!=5) 
			throw new IllegalArgumentException("Exactly 3 or 5 parameters required.");
		
		reducer=(ColorReducer)parameters[0];
		nbGrayLevel=(Integer)parameters[1];

		// reducer and nbGrayLevel are already assigned before this check, so they stay changed
		// when an exception is thrown here.
		if(nbGrayLevel>0 && Maths.isPowerOf(nbGrayLevel, 2)){
			ForbiddenValue = (Integer)parameters[2];

			if (parameters.length==3) return;
			if(parameters[3] instanceof int[] && parameters[4] instanceof int[])
				setDirections((int[])parameters[3], (int[])parameters[4]);
			else{
				if( !(parameters[3] instanceof Integer) || !(parameters[4] instanceof Integer) )
					throw new IllegalArgumentException("Parameters 3 & 4 are not int or int[].");
				setDirection( (Integer)parameters[3], (Integer)parameters[4]);
			}
		}else
			throw new IllegalArgumentException("nbGrayLevel (parameter 1) is not dyadic.");
	}//Fct Parameters
		
}// Class
