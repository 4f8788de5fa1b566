/*
 * Sums the pixel values of a gray or binary image along every row, every column and both diagonal
 * directions, skipping one forbidden value, and turns each sum into a mean over the pixels
 * actually counted. Compute first resizes or clears the shared arrays through SetDimensions. It
 * then makes one pass over band 0 and finally derives the averages. The getters return these same
 * arrays, which the next Compute on an image of the same size overwrites in place. CPT is
 * separate: it copies the nonzero pixels into a new color image, then repeatedly moves each one to
 * an empty point on the discrete line between it and the pixels' rounded centroid, and keeps the
 * result for Cpt().
 */
package measures.histogram;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;

import mathematics.Bresenham;
import mathematics.primitives.pointsTiTi.PointI;

/**
*  Computation of Integral Projection Functions
*<br><br>
*/

public class IntegralProjectionFunction 
{
	// Array of sum
	private int[] DiagonalRight = null;
	private int[] DiagonalLeft = null;
	private int[] Horizontal = null;
	private int[] Vertical = null;
	
	//counter to make average
	private int[] CounterDiagonalRight = null;
	/**
	 * Number of non-forbidden pixels on each line; each average divides the matching sum by this
	 * count.
	 */
	private int[] CounterDiagonalLeft = null;
	private int[] CounterHorizontal = null;
	private int[] CounterVertical = null;
	
	/**
	 * Per-line means, filled at the end of Compute; -1 marks a line where no pixel was counted.
	 */
	private double[] AverageDiagonalRight = null;
	private double[] AverageDiagonalLeft = null;
	private double[] AverageHorizontal = null;
	private double[] AverageVerticale = null ;
        
        /**
         * Result of CPT; stays null until CPT has run.
         */
        private BufferedImage Cpt=null;
	
	/** Set dimensions of arrays
	 * @param width
	 * @param height
	 */
	private void SetDimensions(int width, int height)
	{
		// Arrays are reallocated only when the image size changes. For the same size they are kept
		// and only sums and counters are zeroed, so an array returned by an earlier call changes
		// with the next one.
		if (Horizontal==null || Horizontal.length!=height || Vertical.length!=width)
		{
			// The left index y+x and the right index height-1-y+x both run from 0 to
			// width+height-2, so the last of the width+height slots is never filled. For width 3
			// and height 2 that is slot 4, whose average ends as -1.
			int diag = width+height;
			 DiagonalRight = null;
			 DiagonalRight = new int[diag];
			 DiagonalLeft = null;
			 DiagonalLeft = new int[diag];
			 Horizontal = null;
			 Horizontal = new int[height];
			 Vertical = null;
			 Vertical = new int[width];
			 CounterDiagonalRight = null;
			 CounterDiagonalRight = new int[diag];
			 CounterDiagonalLeft = null;
			 CounterDiagonalLeft = new int[diag];
			 CounterHorizontal = null;
			 CounterHorizontal = new int[height];
			 CounterVertical = null;
			 CounterVertical = new int[width];
			 
			 AverageDiagonalRight = null;
			 AverageDiagonalRight = new double[diag];
			 AverageDiagonalLeft = null;
			 AverageDiagonalLeft = new double[diag];
			 AverageHorizontal = null;
			 AverageHorizontal = new double[height];
			 AverageVerticale = null ;
			 AverageVerticale = new double[width];
			 

		}
		
		// Averages need no reset because every slot is reassigned after the pass.
		Arrays.fill(Horizontal,0);
		Arrays.fill(Vertical, 0);
		Arrays.fill(DiagonalRight, 0);
		Arrays.fill(DiagonalLeft, 0);
		
		Arrays.fill(CounterHorizontal, 0);
		Arrays.fill(CounterVertical, 0);
		Arrays.fill(CounterDiagonalRight, 0);
		Arrays.fill(CounterDiagonalLeft, 0);
	}
	
        /**
         * Integral Projection Functions computation
         * @param image
         * @param ForbiddenValue
         */
    public void Compute(BufferedImage image,int ForbiddenValue)
	{
		//Recupere les dimensions
		int width=image.getWidth();
		int height=image.getHeight();
		
		//Creer les tableaux
		SetDimensions(width, height);
		
		// The three branches do the same work; any other image type throws, after the arrays have
		// already been resized and zeroed.
		switch (image.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:{
			// Samples are read through the raster so that its offset and row stride are honoured.
			WritableRaster wr = image.getRaster();
			int p=0;
			for (int y=0;y<height;y++)
				for (int x=0;x<width;x++)
				{
		            p=wr.getSample(x, y, 0);
		            
		            // Pixels equal to ForbiddenValue add to neither sums nor counters. With
		            // ForbiddenValue 0, a row 10, 0, 20 gives sum 30, count 2 and mean 15.
		            if (p!=ForbiddenValue)
					{
						// Pixels on the same anti-diagonal share y+x; replacing y with height-1-y
						// makes pixels on the same main diagonal share one index instead.
						DiagonalLeft[y+x]+=p;
			        	DiagonalRight[height-1-y+x]+=p;
			        	Horizontal[y]+=p;
			        	Vertical[x]+=p;    
			        	CounterDiagonalLeft[y+x]++;
			        	CounterDiagonalRight[height-1-y+x]++;
			        	CounterHorizontal[y]++;
			        	CounterVertical[x]++;
					}
				}
			break;
			}
		case BufferedImage.TYPE_USHORT_GRAY:{
			WritableRaster wr = image.getRaster();
			int p=0;
			for (int y=0;y<height;y++)
				for (int x=0;x<width;x++)
				{
		            p=wr.getSample(x, y, 0);
		            
		            if (p!=ForbiddenValue)
					{
						DiagonalLeft[y+x]+=p;
			        	DiagonalRight[height-1-y+x]+=p;
			        	Horizontal[y]+=p;
			        	Vertical[x]+=p;    
			        	CounterDiagonalLeft[y+x]++;
			        	CounterDiagonalRight[height-1-y+x]++;
			        	CounterHorizontal[y]++;
			        	CounterVertical[x]++;
					}
				}
			break;
			}
		case BufferedImage.TYPE_BYTE_BINARY:{
			WritableRaster wr = image.getRaster();
			int p=0;
			for (int y=0;y<height;y++)
				for (int x=0;x<width;x++)
				{
		            p=wr.getSample(x, y, 0);
		            
		            if (p!=ForbiddenValue)
					{
						DiagonalLeft[y+x]+=p;
			        	DiagonalRight[height-1-y+x]+=p;
			        	Horizontal[y]+=p;
			        	Vertical[x]+=p;    
			        	CounterDiagonalLeft[y+x]++;
			        	CounterDiagonalRight[height-1-y+x]++;
			        	CounterHorizontal[y]++;
			        	CounterVertical[x]++;
					}
				}
			break;
			}
        default: throw new IllegalArgumentException("Only gray level or binary image supported.");
		}
        
        
		// Calcul les OV moyennes
        for(int x=0;x<width;x++)
        {
        	// A line whose pixels are all forbidden gets -1 rather than a division by zero.
        	if(CounterVertical[x]!=0) AverageVerticale[x]=((double)Vertical[x]/(double)CounterVertical[x]);
        	else AverageVerticale[x]= -1;
        }
        
        for(int y=0;y<height;y++)
        {
        	if(CounterHorizontal[y]!=0) AverageHorizontal[y]=((double)Horizontal[y]/(double)CounterHorizontal[y]);
        	else AverageHorizontal[y]= -1;
        }
        	
        int p=width+height;
        
        for(int x=0;x<p;x++)
        {
        	if(CounterDiagonalRight[x]!=0) AverageDiagonalRight[x]=((double)DiagonalRight[x]/(double)CounterDiagonalRight[x]);
        	else AverageDiagonalRight[x]= -1.0;
        	if(CounterDiagonalLeft[x]!=0) AverageDiagonalLeft[x]=((double)DiagonalLeft[x]/(double)CounterDiagonalLeft[x]);
        	else AverageDiagonalLeft[x]= -1.0;
        }
	}
        
    /**
     * Builds a compacted copy and iterates until a full pass moves no pixel.
     */
    public void CPT(BufferedImage image)
    {
        int largeur=image.getWidth();
        int hauteur=image.getHeight();
        WritableRaster wri=image.getRaster();
        int nb=0;
        int By=0;
        int Bx=0;
        //Copie de l'image
        Cpt=null;
        Cpt=new BufferedImage(largeur,hauteur,BufferedImage.TYPE_3BYTE_BGR);
        WritableRaster wrc=Cpt.getRaster();
        
        for(int i=0;i<hauteur;i++)
        {
            for(int j=0;j<largeur;j++)
            {
                // Only samples above zero are copied and enter the centroid sums.
                if(wri.getSample(j, i, 0)>0)
                {
                    wrc.setSample(j, i, 0, wri.getSample(j, i, 0));
                    nb++;
                    Bx+=j;
                    By+=i;
                }
            }  
        }
        //centre de masse
        Bx=(int)(((double)Bx/nb)+0.5);
        // Coordinates are rounded by adding 0.5 before truncation. With no nonzero pixel, 0/0 is
        // NaN and the int cast gives 0, and the loop below then finds nothing to move.
        By=(int)(((double)By/nb)+0.5);
        boolean fin=false;
        // Each pass scans all nonzero pixels in row order; fin stays true only when no pixel
        // moved, which ends the loop.
        while(fin == false)
        {
            fin=true;
            for(int i=0;i<hauteur;i++)
            {
                for(int j=0;j<largeur;j++)
                {
                    if(wrc.getSample(j, i, 0)>0)
                    {

                        //trajectoire
                        List<PointI>Trajectoire=null;
                        Trajectoire=Bresenham.Points(j,i,Bx,By);
                        // The trajectory from (j,i) to the centroid is scanned from its last point
                        // backwards. The first zero point found receives the pixel's value, and
                        // the pixel's old place is set to 0.
                        for(int k=Trajectoire.size()-1;k>=0;k--)
                        {
                            int x=Trajectoire.get(k).getX();
                            int y=Trajectoire.get(k).getY();
                            if(wrc.getSample(x, y, 0)==0)
                            {
                                //change de position

                                wrc.setSample(x, y, 0, wrc.getSample(j, i, 0));
                                wrc.setSample(j, i, 0, 0);
                                // Setting k to -1 stops the scan after a single move per pixel.
                                k=-1;
                                // Any move forces another full pass, since cells freed or filled
                                // may let other pixels move.
                                fin=false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null before CPT is called.
     */
    public BufferedImage Cpt() {
        return Cpt;
    }
        
		/**
		 * @return Returns the right diagonal sums
		 */
	    public int[] DiagonalRight() {return DiagonalRight;}
	    
	    /**
		 * @return Returns the left diagonal sums
		 */
	    public int[] DiagonalLeft() {return DiagonalLeft;}
	    
	    /**
		 * @return Returns a specified Horizontal sums
		 */
	    public int[] Horizontal() {return Horizontal;}
	    
	    /**
		 * @return Returns a specified Vertical sums
		 */
	    public int[] Vertical() {return Vertical;}
	    
	    /**
	     * @return Returns a specified Diagonal counters
	     */
	    public int[] CounterDiagonalRight() {return CounterDiagonalRight;}
	    
	    /**
		 * @return Returns a specified Diagonal counters
		 */
	    public int[] CounterDiagonalLeft() {return CounterDiagonalLeft;}
	    
	    /**
		 * @return Returns a specified Horizontal counters
		 */
	    public int[] CounterHorizontal() {return CounterHorizontal;}
	    
	    /**
		 * @return Returns a specified Vertical counters
		 */
	    public int[] CounterVertical() {return CounterVertical;}
	    
	    /**
	     * @return Returns a specified Diagonal Average
	     */
	    public double[] AverageDiagonalRight() {return AverageDiagonalRight;}
	    
	    /**
		 * @return Returns a specified Diagonal Average
		 */
	    public double[] AverageDiagonalLeft() {return AverageDiagonalLeft;}
	    
	    /**
		 * @return Returns a specified Horizontal Average
		 */
	    public double[] AverageHorizontal() {return AverageHorizontal;}
	    
	    /**
		 * @return Returns a specified Vertical Average
		 */
	    public double[] AverageVertical() {return AverageVerticale;}
}
