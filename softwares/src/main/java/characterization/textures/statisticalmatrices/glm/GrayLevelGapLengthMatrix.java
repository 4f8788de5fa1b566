package characterization.textures.statisticalmatrices.glm;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import mathematics.Maths;

import processing.reducer.ColorReducer;

public class GrayLevelGapLengthMatrix
{
	protected int nbGrayLevel=-1; //niveaux de gris Gmax
	protected double[][] matrix=null; //matrice des longueurs d'ecart
	protected double[][] roughmatrix=null; //matrice brute
	protected int[] dx,dy;
	
	private final ArrayFeatures AF=new ArrayFeatures();
	
	/**
	* Direction used during the GLGLM computation.
	* Displacements d={dx,dy} example : {+1,0}, {+1,-1}
	* @param DX
	* @param DY
	*/
	public void setDirection(int DX, int DY)
	{
		// The arrays are reallocated only when the current ones do not hold exactly one direction,
		// so setDirections copies are replaced.
		if(dx==null || dx.length!=1)
		{
			dx=dy=null;
			dx=new int[1];
			dy=new int[1];
		}
		
		dx[0]=DX;
		dy[0]=DY;
	}
	
	/**
	* Directions used during the GLGLM computation.
	* Displacements d={dx,dy} example : {+1,0}, {+1,-1}
	* @param dx
	* @param dy
	*/
	public void setDirections(int[] dx, int[] dy)
	{
		if(dx.length!=dy.length)
			throw new IllegalArgumentException("Arrays have different lengths.");
		
		// Each step must be in [-1,1] on both axes; a {0,0} step passes here but then walks the
		// same pixel and never records a gap.
		if(-1<=AF.Minimum(dx) && 1>=AF.Maximum(dx))
		{
			if(-1<=AF.Minimum(dy) && 1>=AF.Maximum(dy))
			{
				this.dx=null;
				this.dy=null;
				
				this.dx=Arrays.copyOf(dx,dx.length);
				this.dy=Arrays.copyOf(dy,dy.length);
			}
			else throw new IllegalArgumentException("Displacements must be in [-1,1].");
		}
		else throw new IllegalArgumentException("Displacements must be in [-1,1].");
	}
	
	/**
	* Compute the GLGLM within directions. Results are accessible with the getMatrix() method.
	* @param image
	* @param reducer 
	* @param nbGrayLevel 
	* @param ForbiddenValue 
	* @param dx
	* @param dy
	*/
	public void Fill(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int[] dx, int[] dy)
	{
		setDirections(dx,dy);
		Fill(image,reducer,nbGrayLevel,ForbiddenValue);
	}
	
	/**
	* Compute the GLGLM within a direction. Results are accessible with the getMatrix() method.
	* @param image
	* @param reducer 
	* @param nbGrayLevel 
	* @param ForbiddenValue 
	* @param dx
	* @param dy
	*/
	public void Fill(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx, int dy)
	{
		setDirection(dx,dy);
		Fill(image,reducer,nbGrayLevel,ForbiddenValue);
	}
	
	/**
	* Compute the GLGLM within directions. Results are accessible with the getMatrix() method.
	* @param image
	* @param reducer 
	* @param nbGrayLevel 
	* @param ForbiddenValue 
	*/
	public void Fill(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue)
	{
		if(!ImageTools.isGrayLevel(image))
			throw new IllegalArgumentException("Only gray level images supported.");
		
		if(!Maths.isPowerOf(nbGrayLevel,2))
			throw new IllegalArgumentException("nbGrayLevel is not diadic.");
		
		if(dx==null)
			throw new IllegalArgumentException("Any displacement given.");
		
		// The longest possible gap is bounded by the larger image side, so this many columns can
		// hold every length.
		final int roughwidth=Math.max(image.getWidth(),image.getHeight());
		
		// Buffers are reused across calls and reallocated only when the level count or size
		// changes; they are cleared before each use.
		if(roughmatrix==null || nbGrayLevel!=this.nbGrayLevel || roughmatrix[0].length!=roughwidth)
		{
			roughmatrix=null;
			// Row nbGrayLevel is allocated but never written or copied.
			roughmatrix=new double[nbGrayLevel+1][roughwidth];
		}
		
		ArrayOperations.Fill(roughmatrix,0.);
		
		// Reduced samples are used as row indices, so they must lie in 0..nbGrayLevel.
		BufferedImage reduced=reducer.Reduce(image,nbGrayLevel,ForbiddenValue);
		
		for(int i=0; i<dx.length; i++)
			computeMatrix(reduced,dx[i],dy[i],ForbiddenValue);

		// Trims trailing empty columns: the matrix width is the largest length seen plus one, e.g.
		// a longest gap of 5 gives width 6.
		int max=0;
		for(int y=0; y<nbGrayLevel; y++)
			for(int x=0; x<roughwidth; x++)
				if(0<roughmatrix[y][x] && max<x) max=x;

		final int width=max+1;
		// This.nbGrayLevel is updated only when reallocating, so the check compares with the
		// previous call's value.
		if(matrix==null || nbGrayLevel!=this.nbGrayLevel || matrix[0].length!=width)
		{
			this.nbGrayLevel=nbGrayLevel;
			matrix=null;
			matrix=new double[nbGrayLevel+1][max+1];
		}
		
		ArrayOperations.Fill(matrix,0.);

		//copy the value from the rough matrix
		for(int y=0; y<nbGrayLevel; y++)
			for(int x=0; x<width; x++)
				matrix[y][x]=roughmatrix[y][x];
		
		//divide each cell by the number of directions
		if(1<dx.length)
			ArrayArithmetic.Divide(matrix,dx.length,matrix);
		
		reduced=null;
	}
	
	/**
	* Accumulate the grey level gap lengths of one direction into the rough matrix.
	* @param reduced
	* @param dx
	* @param dy
	* @param ForbiddenValue
	*/
	private void computeMatrix(BufferedImage reduced, int dx, int dy, int ForbiddenValue)
	{
		int height=reduced.getHeight();
		int width=reduced.getWidth();
		WritableRaster wr=reduced.getRaster();
		
		int v0, x1, y1, nb;
		boolean end;
		
		for(int y=0; y<height; y++)
		{
			for(int x=0; x<width; x++)
			{
				v0=wr.getSample(x,y,0);
				
				if(v0!=ForbiddenValue)
				{
					nb=1;
					end=false;
					
					x1=x;
					y1=y;
					
					//walk until the same grey level is met again; leaving the image discards the gap
					do
					{
						x1+=dx;
						if(x1<0 || width<=x1)
						{
							end=true;
							nb=0;
						}
						
						y1+=dy;
						if(y1<0 || height<=y1)
						{
							end=true;
							nb=0;
						}
						
						if(!end && wr.getSample(x1,y1,0)!=v0)
							nb++;
						else
							end=true;
					}
					while(!end);
					
					// Only gaps of at least 2 are counted, so columns 0 and 1 always stay empty.
					if(1<nb) roughmatrix[v0][nb]++;
				}
			}
		}
		
		wr=null;
	}
	
	public double[][] getMatrix()
	{
		return matrix;
	}
	
	public int[] getDx()
	{
		return dx;
	}
	
	public int[] getDy()
	{
		return dy;
	}
}
