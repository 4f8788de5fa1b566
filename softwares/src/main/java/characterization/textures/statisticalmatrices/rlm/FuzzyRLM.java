package characterization.textures.statisticalmatrices.rlm;

import arrays.ArrayArithmetic;
import arrays.ArrayOperations;

import characterization.textures.statisticalmatrices.FuzzyZone;
import characterization.textures.statisticalmatrices.FuzzyZone3D;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageComparator;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mathematics.functions.Function;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import processing.reducer.FuzzyGLR;

public class FuzzyRLM
{
	/**
	 * Pixel value to forbid
	 */
	protected int ForbiddenValue	=-1;

	/**
	 * Connexity
	 */
	protected boolean EightConnex	=true;
	
	/**
	 * Number of gray levels in the image
	 */
	protected int nbGrayLevel=-1;

	/**
	 * Width of the matrix
	 */
	protected int Width=-1;

	/**
	 * RLM
	 */
	protected double[][] matrix		=null;

	/**
	 * RLM
	 */
	protected double[][] roughmatrix	=null;

	/**
	 * displacement vector
	 */
	protected int[] dx = { 1,  1,  0, -1};

	/**
	 * displacement vector
	 */
	protected int[] dy = { 0,  1,  1,  1};

	/**
	 * Fuzzy Gray Level Reducer
	 */
	protected FuzzyGLR reducer = null;
	
	
	protected int mode = -1;
	
	/**
	 * Reduced image
	 */
	protected BufferedImage reduced = null;
	
	
	/* *******************************************
	 * 3D 
	 * *******************************************/

	/**
	 * displacement vector
	 */
	protected int[] dx3 = {-1,  0,  1,  1,  -1,  0,  1, 1  };

	/**
	 * displacement vector
	 */
	protected int[] dy3 = { 1,  1,  1,  0,  1,  1,  1, 0  };

	/**
	 * displacement vector
	 */
	protected int[] dz3 = { 0,  0,  0,  0,  1,  1,  1, 1  };	

	/**
	 * Reduced image
	 */
	protected DV reduced3d = null;

	/**
	 * sequence constructor function
	 */
	protected Function function = null;
	
	/**
	 * Size of the sequence constructor
	 */	
	private int radius = -1;

	/**
	 * Sequence constructor 
	 */
	protected List<CoordinatesWeighted> se = null;
	

	/**
	 * Parameter to choose the fuzzy zones
	 */
	public static final int AllPossibleFuzzyZones = -1;

	/**
	 * Parameter to choose the fuzzy zones
	 */
	public static final int AllUniqueFuzzyZones = -2;

	/**
	 * Parameter to choose the fuzzy zones
	 */
	public static final int BestFuzzyTexture = -3;	

	
	/**
	 * Kills the matrix
	 */
	public synchronized void Kill()
	{
		// The rows are cleared before the references are dropped; a matrix whose first row is null
		// is left as it is.
		if (matrix!=null && matrix[0]!=null) Arrays.fill(matrix, null);
		if (roughmatrix!=null && roughmatrix[0]!=null) Arrays.fill(roughmatrix, null);
		
		roughmatrix = null;
		matrix = null;
		
		if (reducer!=null) reducer.Kill();
		reducer = null;
		dy = null;
		dx = null;
		reduced = null;
		dz3 = null;
		dy3 = null;
		dx3 = null;
		
		if (reduced3d!=null) reduced3d.Kill();
		reduced3d = null;

		function = null;

		if (se!=null) se.clear();
		se = null;
	}	
	
	
	public boolean AggressiveMemoryRelease = false;
	
	
	/**
	 * Builds the run length matrix using up to 8 connexity<br>
	 * Be aware that the image is requiered to contain only 'real' gray level (between 0 and NbGrayLevel-1)
	 * @param image
	 * @param mask 
	 * @param mode :
	 * AllPossibleFuzzyZones | AllUniqueFuzzyZones | BestFuzzyTexture 
	 * @param reducer 
	 * @param ForbiddenValue 
	 * @param nbCPU 
	 */
	public void FillMatrix(BufferedImage image, BufferedImage mask, int mode, FuzzyGLR reducer, int ForbiddenValue, int nbCPU)
	{
		if (ImageTools.isColored(image))
			throw new IllegalArgumentException("Only gray level images supported.");
		
		this.reducer = reducer;
		this.reduced=null;
		
		reducer.FullZoneComputation = true;
		reducer.AggressiveMemoryRelease = this.AggressiveMemoryRelease;
		this.ForbiddenValue = ForbiddenValue;
		
		// Width is the longest side plus one, so a run spanning the whole image (length = longest
		// side) still fits as an index.
		this.Width = Math.max(image.getWidth(), image.getHeight());
		this.Width+=1;
		
		int dim = -1;
		
		switch (image.getType()) 
		{
			case BufferedImage.TYPE_BYTE_GRAY: 
			{
				dim = 256; 
				break;
			}
	
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				dim = 65536;
				break;
			}
			
			default: throw new IllegalArgumentException("Image type not supported.");			
		}
		
		this.nbGrayLevel = dim;
		 
		// The old buffer is kept only if it has the same shape; this test reads matrix but then
		// uses roughmatrix, so both must be set together.
		if (this.matrix!=null && this.roughmatrix.length==dim && this.roughmatrix[0].length==Width)
				ArrayOperations.Fill(this.roughmatrix, 0.0);
		else
		{
			this.roughmatrix=null;
			this.roughmatrix = new double[dim][this.Width];
		}

		
		switch (mode)
		{
			case BestFuzzyTexture:
			{
				// BestFuzzyTexture needs an output image of the same size and type, and reuses the
				// old one when it matches; the other modes leave reduced null.
				if (this.reduced==null || !ImageTools.areDimensionsAndTypeEqual(image,this.reduced))
				{
					this.reduced=null;
					this.reduced=ImageNew.Same(image);
				}
				
				break;
			}
			
			case AllUniqueFuzzyZones:
			case AllPossibleFuzzyZones: 
			{
				this.reduced=null;
				break;
			}
			
			default: throw new IllegalArgumentException("Unknown mode: " + mode);
		}

		
		//Ajout du masque
		if (mask!=null) 
		{
			// Where the mask is 0, a clone of the image takes ForbiddenValue, which keeps the pixel
			// out of the fuzzy zones and so out of the runs; the caller's image is left unchanged.
			image=ImageNew.Clone(image);
			ImageComparator.Compare(mask, "!=", 0, image, ForbiddenValue, image);
		}
		
		reducer.Reduce(image,this.reduced, ForbiddenValue, nbCPU);
		
	
		for (int i=0;i<this.dx.length;i++)
		{

			// Each direction adds its own counts into roughmatrix; they are averaged below by
			// dividing by the number of directions.
			this.FillMatrix(reducer.FuzzyZones(), ForbiddenValue, mode, dx[i], dy[i]);
		}

		// The trailing columns that stay all zero are trimmed: max is the last column holding a
		// positive value, and it stays 0 if the matrix is empty.
		int max = 0;
		
		for (int y = 0; y<this.roughmatrix.length; y++)
			for (int x = 0; x<Width; x++)
			{
				if (this.roughmatrix[y][x]>0 && x>max) max=x;
			}		
		
		// Dividing by the number of directions gives the mean matrix over the 4 (or 8 in 3D)
		// directions, e.g. a count of 8 over 4 directions becomes 2.
		ArrayArithmetic.Divide(roughmatrix,dx.length,roughmatrix);
		
		this.Width=max+1;

		this.matrix=null;
		this.matrix = new double[roughmatrix.length][this.Width];
		
		for (int y = 0; y<this.roughmatrix.length;y++ )
			for (int x = 0; x<this.Width; x++)
				matrix[y][x]=roughmatrix[y][x];
	}

	
	
	/**
	 * Fills the matrix with a set of fuzzy zones
	 * @param zones
	 * @param fv forbidden value
	 * @param mode
	 * @param dx
	 * @param dy
	 */
	protected void FillMatrix(List<FuzzyZone> zones, int fv, int mode, int dx, int dy)
	{
	    //Sauvegarde dans un tampon
		double[][] tampon = new double[roughmatrix.length][roughmatrix[0].length];
		
		ArrayOperations.Fill(tampon, 0.0);

		this.mode=mode;
		
		int c=-1;
		switch (mode)
		{
			case AllPossibleFuzzyZones: 
			{
				c=0;
				break;
			}
			
			case BestFuzzyTexture:
			case AllUniqueFuzzyZones: 
			{
				c=1;
				break;
			}
			
			default: throw new IllegalArgumentException("Unknown mode: " + mode);
		}

		
		//Pour chaque zone fuzzy
		Iterator<FuzzyZone> iter = zones.iterator();
		
		while (iter.hasNext())
		{
			FuzzyZone fz = iter.next();
			
			BufferedImage im = fz.Zone;
			int height = im.getHeight();
			int width = im.getWidth();
			
			WritableRaster wr = im.getRaster();
			
			// In AllPossibleFuzzyZones each run is weighted by how many times its zone was
			// counted; the other modes weight every zone by 1.
			if (mode == AllPossibleFuzzyZones) c = fz.Counter;
			
			for (int y = 0; y<height; y++ )
				for (int x = 0; x<width; x++)
				{
					if (wr.getSample(x,y,0)!=fv)
					{
						int v0 = wr.getSample(x,y,0);
						int nb = 1;
						
						boolean Fin = false;
						
						int x1 = x; int y1 = y;
						
						do
						{
							x1+=dx;  
							if (x1<0 || x1>=width) Fin=true;
							
							y1+=dy;  
							if (y1<0 || y1>=height) Fin=true;						
							
							// The boundary test must come first, because getSample on an
							// out-of-range x1 or y1 throws.
							if (Fin==true || wr.getSample(x1,y1,0)==fv || wr.getSample(x1,y1,0)!=v0) 
								Fin=true;
							else
								nb++;
						}
						while (!Fin);

						//Moins 1 car image going to height = 1 dans le vecteur
						tampon[v0-1][nb]+= c*fz.Probability;
					}
				}
				
			wr=null;
			im=null;
			fz=null;
		}
		iter=null;
		
		// Each zone adds the run's probability at its full length; subtracting the next column
		// turns those cumulative counts into counts per exact length.
		for (int y = 0; y<this.nbGrayLevel;y++)
			for (int x = 1; x<this.Width; x++)
				tampon[y][x-1]-=tampon[y][x];
		
		// The folded values shift down one column, so roughmatrix column k holds runs of length
		// k+1; runs are never written at column 0 of tampon.
		for (int y = 0; y<this.nbGrayLevel;y++)
			for (int x = 1; x<this.Width; x++)
				roughmatrix[y][x-1]+=tampon[y][x];			
		
		tampon=null;
	}
	
	

	/**
	 * Builds the run length matrix using up to 8 connexity<br>
	 * Be aware that the image is requiered to contain only 'real' gray level (between 0 and NbGrayLevel-1)
	 * @param dv 
	 * @param mode :
	 * AllPossibleFuzzyZones | AllUniqueFuzzyZones | BestFuzzyTexture 
	 * @param reducer 
	 * @param ForbiddenValue 
	 * @param nbCPU 
	 */
	public void FillMatrix(DV dv, int mode, FuzzyGLR reducer, int ForbiddenValue, int nbCPU)
	{		
		this.reducer = reducer;
		this.reduced=null;
		
		reducer.FullZoneComputation = true;
		reducer.AggressiveMemoryRelease = this.AggressiveMemoryRelease;
		this.ForbiddenValue = ForbiddenValue;
		
		// Width is the longest of the three sides plus one, so a run across the whole volume fits
		// as an index.
		this.Width = Math.max(Math.max(dv.SizeX, dv.SizeY), dv.SizeZ);
		this.Width+=1;
		
		int dim = -1;
		
		switch (dv.Type) 
		{
			case DV.TYPE_BYTE_GRAY: 
			{
				dim = 256; 
				break;
			}
	
			case DV.TYPE_SHORT_GRAY:
			{
				dim = 65536;
				break;
			}
			
			default: throw new IllegalArgumentException("Dv type not supported (yet).");			
		}
		
		this.nbGrayLevel = dim;
		 
		if (this.matrix!=null && this.roughmatrix.length==dim && this.roughmatrix[0].length==Width)
				ArrayOperations.Fill(this.roughmatrix, 0.0);
		else
		{
			this.roughmatrix=null;
			this.roughmatrix = new double[dim][this.Width];
		}

		
		switch (mode)
		{
			case BestFuzzyTexture:
			{
				if (this.reduced3d==null || !DvTools.areDimensionsAndTypeEqual(dv,this.reduced3d))
				{
					this.reduced3d=null;
					this.reduced3d=DvNew.Same(dv);
				}
				
				break;
			}
			
			case AllUniqueFuzzyZones:
			case AllPossibleFuzzyZones: 
			{
				this.reduced3d=null;
				break;
			}
			
			default: throw new IllegalArgumentException("Unknown mode: " + mode);
		}

		
		reducer.Reduce(dv,this.reduced3d, ForbiddenValue, nbCPU);

	
		for (int i=0;i<this.dx3.length;i++)
		{

			this.FillMatrix(reducer.FuzzyZones3D(), ForbiddenValue, mode, dx3[i], dy3[i],dz3[i]);
		}

		int max = 0;
		
		for (int y = 0; y<this.roughmatrix.length; y++)
			for (int x = 0; x<Width; x++)
			{
				if (this.roughmatrix[y][x]>0 && x>max) max=x;
			}		
		
		ArrayArithmetic.Divide(roughmatrix,dx3.length,roughmatrix);
		
		this.Width=max+1;

		this.matrix=null;
		this.matrix = new double[roughmatrix.length][this.Width];
		
		for (int y = 0; y<this.roughmatrix.length;y++ )
			for (int x = 0; x<this.Width; x++)
				matrix[y][x]=roughmatrix[y][x];
	}

	

	/**
	 * Fills the matrix with a set of fuzzy zones
	 * @param zones
	 * @param fv forbidden value
	 * @param mode
	 * @param dx
	 * @param dy
	 * @param dz
	 */
	protected void FillMatrix(List<FuzzyZone3D> zones, int fv, int mode, int dx, int dy, int dz)
	{
	    //Sauvegarde dans un tampon
		double[][] tampon = new double[roughmatrix.length][roughmatrix[0].length];
		
		ArrayOperations.Fill(tampon, 0.0);

		this.mode=mode;
		
		int c=-1;
		switch (mode)
		{
			case AllPossibleFuzzyZones: 
			{
				c=0;
				break;
			}
			
			case BestFuzzyTexture:
			case AllUniqueFuzzyZones: 
			{
				c=1;
				break;
			}
			
			default: throw new IllegalArgumentException("Unknown mode: " + mode);
		}

		
		//Pour chaque zone fuzzy
		Iterator<FuzzyZone3D> iter = zones.iterator();
		
		while (iter.hasNext())
		{
			FuzzyZone3D fz = iter.next();
			
			DV dv = fz.Zone;
			int width = dv.SizeX;
			int height = dv.SizeY;
			int depth = dv.SizeZ;
			
			
			//La difference...
			int offset = dx + dy*dv.SizeX + dz*dv.LayerSize;
			
			if (mode == AllPossibleFuzzyZones) c = fz.Counter;
			
			
			// Only byte-typed zones are read here; any other type throws even when the input
			// volume was 16-bit.
			switch (dv.Type) 
			{
				case DV.TYPE_BYTE_GRAY: 
				{
					
					byte[] bb = dv.getDataBufferByte(0);

					int p=0;
					
					for (int z = 0; z<depth; z++)
						for (int y = 0; y<height; y++ )
							for (int x = 0; x<width; x++)
							{
								int v0 = bb[p] & 0xFF;
								if (v0!=fv)
								{
									int nb = 1;
									
									boolean Fin = false;
									
									int x1 = x; int y1 = y;int z1 = z;int p0 = p;
									
									do
									{
										x1+=dx;  
										if (x1<0 || x1>=width) Fin=true;
										
										y1+=dy;  
										if (y1<0 || y1>=height) Fin=true;						
										
										z1+=dz;
										if (z1<0 || z1>=depth) Fin=true;
										
										p0+=offset;
										
										// Fin is tested before bb[p0] so that a step past an edge
										// never reads the buffer; otherwise p0 could be out of
										// range or wrap to the next row or layer.
										if (Fin==true || (bb[p0] & 0xFF)==fv || (bb[p0] & 0xFF)!=v0) 
											Fin=true;
										else
											nb++;
									}
									while (!Fin);

									//Moins 1 car image going to height = 1 dans le vecteur
									tampon[v0-1][nb]+= c*fz.Probability;
								}
								
								p++;
							}		
				
					
					bb=null;	
					
					break;
				}
				
			
				default: throw new IllegalArgumentException("DV type not supported (yet).");			
			}
 		
	
			fz=null;
		}
		iter=null;
		
		for (int y = 0; y<this.nbGrayLevel;y++)
			for (int x = 1; x<this.Width; x++)
				tampon[y][x-1]-=tampon[y][x];
		
		for (int y = 0; y<this.nbGrayLevel;y++)
			for (int x = 1; x<this.Width; x++)
				roughmatrix[y][x-1]+=tampon[y][x];			
		
		tampon=null;
	}

	
	

	
	/**
	 * 
	 * @param image
	 * @param reducer
	 * @param nbGrayLevel 
	 * @param ForbiddenValue
	 * @param function
	 * @param radius
	 * @param nbCPU
	 */
	public void FillMatrix(BufferedImage image, FuzzyGLR reducer, int nbGrayLevel, int ForbiddenValue, Function function, int radius, int nbCPU)
	{
		if (ImageTools.isColored(image))
			throw new IllegalArgumentException("Only gray level images supported.");
		
		CreateSE(function,radius);
		
		this.reducer = reducer;
		this.reduced=null;
		
		reduced = reducer.Reduce(image,ForbiddenValue,nbCPU);


		this.Width = Math.max(image.getWidth(), image.getHeight());
		this.Width+=1;
		
	     
		this.nbGrayLevel = nbGrayLevel;
		 
		// Here there is one extra row (nbGrayLevel+1), so a structuring element with a positive Y
		// offset can still land at the top level.
		if (this.matrix!=null && this.roughmatrix.length==nbGrayLevel+1 && this.roughmatrix[0].length==Width)
				ArrayOperations.Fill(this.roughmatrix, 0.0);
		else
		{
			this.roughmatrix=null;
			this.roughmatrix = new double[nbGrayLevel+1][this.Width];
		}
		
		
		for (int i=0;i<dx.length;i++)
		{
			//On itère sur les points de l'image...
			FillMatrix(0,0,image.getWidth()-1,image.getHeight()-1, dx[i], dy[i]);
		}

		int max = 0;
		
		for (int y = 0; y<this.roughmatrix.length; y++)
			for (int x = 0; x<Width; x++)
			{
				if (this.roughmatrix[y][x]>0 && x>max) max=x;
			}		
		
		ArrayArithmetic.Divide(roughmatrix,dx.length,roughmatrix);
		
		this.Width=max+1;

		this.matrix=null;
		this.matrix = new double[roughmatrix.length][this.Width];
		
		for (int y = 0; y<this.roughmatrix.length;y++ )
			for (int x = 0; x<this.Width; x++)
				matrix[y][x]=roughmatrix[y][x];
	}
	
	

	
	/**
	 * Builds the matrices
	 * @param startx
	 * @param starty
	 * @param endx
	 * @param endy
	 * @param dx
	 * @param dy
	 */
	protected void FillMatrix(int startx, int starty, int endx, int endy, int dx, int dy)
	{	
		final int height = reduced.getHeight();
		final int width = reduced.getWidth();

		//Sauvegarde dans un tampon
		double[][] tampon = new double[roughmatrix.length][roughmatrix[0].length];
		
		ArrayOperations.Fill(tampon, 0.0);

		
		WritableRaster wr = reduced.getRaster();

		CoordinatesWeighted c = null;
		
		for (int y = starty; y<=endy;y++ )
			for (int x = startx; x<=endx; x++)
			{
				// Zero is the background here, not ForbiddenValue; the reduced image marks
				// excluded pixels with 0.
				if (wr.getSample(x,y,0)!=0)
				{
					final int v0 = wr.getSample(x,y,0);
					int nb = 1;
					
					boolean Fin = false;
					
					int x1 = x; int y1 = y;
					
					do
					{
						x1+=dx;  
						if (x1<0 || x1>=width) Fin=true;
						
						y1+=dy;  
						if (y1<0 || y1>=height) Fin=true;						
						
						if (Fin==true || wr.getSample(x1,y1,0)==0 || wr.getSample(x1,y1,0)!=v0) 
							Fin=true;
						else
							nb++;
					}
					while (!Fin);
					
					// Each run is spread over neighbouring (length, level) cells by the weighted
					// structuring element, and cells that fall outside the buffer are dropped.
					for (int s = 0; s<se.size(); s++)
					{
						c = se.get(s);

						{
							int X = nb + c.X;
							// The image is reduced to levels 1..nbGrayLevel with 0 as background,
							// so level v0 goes to row v0-1.
							int Y = v0-1 + c.Y;
							
							if (0<=X && X <tampon[0].length && 0<=Y&&Y<tampon.length)
								tampon[Y][X]+= c.Wd;
						}
					}				
				}
			}

		for (int y = 0; y<this.nbGrayLevel;y++)
			for (int x = 1; x<this.Width; x++)
				tampon[y][x-1]-=tampon[y][x];
		
		for (int y = 0; y<this.nbGrayLevel;y++)
			for (int x = 1; x<this.Width; x++)
				roughmatrix[y][x-1]+=tampon[y][x];

		
		tampon=null;
		wr=null;
	}
	
	
	/**
	 * Create the sequence constructor
	 * @param function
	 * @param radius
	 */
	private void CreateSE(Function function, int radius)
	{
		// The structuring element is rebuilt only when the function or radius changes; the cached
		// list is reused otherwise.
		if (this.function!=null && this.function.equals(function) &&
				this.radius==radius) return;
		
		
		double[] arg = new double[1];
		
		Metric metric = new Euclidian();
		
		// Only an initial capacity; the loop can add up to (2*radius+1)^2 entries, and points
		// where the function gives 0 are skipped.
		se = new ArrayList<CoordinatesWeighted>((radius+1)*(radius+1));
		
		for (int y=-radius; y<=radius; y++)
			for (int x=-radius; x<=radius; x++)
			{
				//La distance
				arg[0] = metric.Distance(x, y, 0.0, 0.0, 0.0, 0.0);
				
				double v = function.Compute(arg); 
				
				if (Double.compare(0.0, v)!=0)
				{
					se.add(new CoordinatesWeighted(x,y,0,-1,v));
				}
			}
	}

	/**
	 * Defines some necessary parameters
	 * @param parameters 
	 * mode:int = (AllPossibleFuzzyZones | AllUniqueFuzzyZones | BestFuzzyTexture)
	 * Fuzzy Zones builder (FuzzyGLR)
	 * ForbiddenValue
	 */
	public void Parameters(Object... parameters)
	{
		// The order is mode (Integer), reducer (FuzzyGLR), forbidden value (Integer); a wrong type
		// throws ClassCastException.
		if (parameters.length!=3) throw new IllegalArgumentException("Exactly 3 parameters required.");
		
		this.mode = (Integer) parameters[0];
		this.reducer=(FuzzyGLR) parameters[1];
		this.ForbiddenValue = (Integer) parameters[2];
	}
	
	
	/* ***************************************    
	 * Getters
	 ****************************************** */
	
	public double[][] getMatrix() {return this.matrix;}
	
	@Override
	/**
	 * To String
	 */
	public String toString()
	{
		// This assumes matrix is filled and has at least one row; it is sized for about 3
		// characters per cell.
		StringBuilder sb = new StringBuilder(matrix.length*matrix[0].length*3);
		
		for (int j = 0; j<matrix.length;j++)
		{
			for (int i = 0; i<matrix[0].length;i++)
				sb.append(matrix[j][i]+" ");
			sb.append("\n");
		}
		return sb.toString();
	}
}
