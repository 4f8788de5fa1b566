/*
 * Computes the convex hull of a point list, or of an image's boundary points taken from
 * BasicMeasures, and then measures that hull against the image. Compute first picks up to eight
 * extreme points as a convex box and stores them in a circular doubly linked ring of Node objects.
 * Each remaining point outside the box is then inserted next to its nearest outside edge, and any
 * neighbours that stop being convex are deleted. The ring is copied into Hull, starting at the
 * smallest-Y point. ComputeProperties must run after Compute: it rasterises Hull to get the
 * perimeter, the surface, the filled hull image and a count of connected regions inside the hull
 * where the original is empty.
 */
package geometry.convexhull;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import mathematics.Bresenham;
import mathematics.primitives.pointsTiTi.Coordinates;

import measures.BasicMeasures;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import processing.filters.Invert;

import utils.pointers.IntPointer;

/**
 * Convex hull computed by refining a limiting convex box built from the extreme points.
 */
public class JShull implements ConvexHull
{    
	/**
	 * Results of ComputeProperties; each stays -1 until it runs.
	 */
	private int			Ncce=-1,Surface=-1,Perimeter=-1;
	private BufferedImage		Differences=null,ConvexShape=null;	
	private ConnectedComponentLabeling	ccl=new UnionFindCcl();	
	private Invert				invert=new Invert();

	/**
	 * Hull points in ring order, rebuilt by each Compute call that has at least three points.
	 */
	private	List<Coordinates>	Hull=new LinkedList<Coordinates>();

    /**
     * Node of the circular ring holding the current hull; Adr refers to the caller's point object,
     * not a copy.
     */
    private class Node
    {
    	Coordinates	Adr;
    	Node		prev;
    	Node		next;
    }
	public	void Compute(BufferedImage image,AklToussaint akl)
	{
		BasicMeasures			bb=new BasicMeasures();
		
		bb.Compute(image,true);
		Compute(bb.Boundary.Points(),akl);
	}
	public	void Compute(List<Coordinates> ListIn,AklToussaint akl)
	{
		int[]			BoxIndexes=new int[8];// Liste des indices des sommets de la boîte
		Coordinates 	Pt=null; 
		int 			npol,i,M,imin;
		Node[] 			Box=new Node[8];
		Node 			elt=null;
		Node			prev=null;
		Node			nextn=null;
		IntPointer		next=new IntPointer(0);
		
		 // Returns before Hull is cleared, so getHull keeps the previous result.
		 if(ListIn.size()<3) 
		 {
			 return; 
		 }
		 
		 // npol is the number of box vertices kept, from 1 to 8, in slot order: top, right side,
		 // bottom, left side.
		 npol=Gets_Limiting_Convex_Box(ListIn,BoxIndexes);
		 
		 // Chains the box vertices in order, then closes the chain into a ring; Box[i] keeps a
		 // handle on each box vertex so its edges can be found again after points are inserted
		 // between them.
		 for(i=0;i<npol;i++)
		 {
			prev=Adds_Node(prev,ListIn.get(BoxIndexes[i]));
			Box[i]=prev;
		 }									
		 Box[0].prev=Box[npol-1];
		 Box[npol-1].next=Box[0];
		 
		// Faire avancer le forward et le backward
		
		M=npol;
		if(M<ListIn.size()) // des points restent hors de la boite
		{
			for(i=0;i<ListIn.size();i++)
			{
				Pt=ListIn.get(i);
				// -1 means Pt is inside every box edge or is itself a box vertex, so it cannot
				// extend the hull.
				imin=Finds_Closest_Initial_Segment(Pt,Box,npol,next);
				if(imin>=0)
				{
					// Searches only the ring part between these two box vertices, where all points
					// added to that box edge lie.
					prev=Finds_Closest_Segment(Pt,Box[imin],Box[next.value]);
					if(prev==null) continue;	
					
					// Inserts after the edge start, then trims both sides; the bounding box
					// vertices are never removed, which keeps every Box entry in the ring.
					elt=Adds_Node(prev,Pt);			
					Checks_Backwards_ClockWise(elt,Box[imin]);	
					Checks_Forwards_ClockWise(elt,Box[next.value]);
				}
			}
		}
		// Walks the ring once from Box[0]; prev marks the start so the loop ends on returning to
		// it, and M ends as the node count.
		prev=null;
		elt=Box[0];
		M=0;
		while(elt!=prev)
		{
			if(prev==null)prev=elt;
			M++;
			elt=elt.next;
		}
		
		// Copies the ring into Hull in the same walk order, each point once.
		this.Hull.clear();
		prev=null; elt=Box[0]; i=0;
		while(elt!=prev)
		{
			if(prev==null)prev=elt;
			this.Hull.add(elt.Adr);
			nextn=elt.next;
			elt=nextn;
		}
	}
    /**
     * Finds in one pass the indices of the points with smallest and largest Y, X, X+Y and X-Y. The
     * X and Y extremes start from the indices already in the pointers (callers pass 0), and ties
     * keep the first index found.
     */
    private void Finds_Extreme_Values(List<Coordinates> Pts,IntPointer iminy,IntPointer imaxy, IntPointer iminx, IntPointer imaxx,
                                      IntPointer iminxy, IntPointer imaxxy,IntPointer iminxy1, IntPointer imaxxy1)
    {
    	int		vminy,vmaxy,vminx,vmaxx,NPts;
    	int		dmin1,dmax1,dmin2,dmax2,d,i;
    	Coordinates	c=null;
		 
    	dmin1=Integer.MAX_VALUE; dmax1=Integer.MIN_VALUE; 
    	dmin2=Integer.MAX_VALUE; dmax2=Integer.MIN_VALUE;
    	vminy=Pts.get(iminy.value).Y;
    	vmaxy=Pts.get(imaxy.value).Y;
      	vminx=Pts.get(iminx.value).X;
      	vmaxx=Pts.get(imaxx.value).X;
      	NPts=Pts.size();
      
      	c=Pts.get(0);
      	dmin1=c.X+c.Y;
      	dmin2=c.X-c.Y;
      	dmax1=dmin1;
      	dmax2=dmin2;
   	
      for(i=1;i<NPts;i++)
      {
    	 c=Pts.get(i);
    	 
         if(c.Y<vminy)
         {
        	 vminy=c.Y; 
        	 iminy.value=i;
         }
         
         if(c.X>vmaxx)
         {
        	 vmaxx=c.X; 
        	 imaxx.value=i;
         }
         
         if(c.X<vminx) 
         {
        	 vminx=c.X; 
        	 iminx.value=i;
        }
        
        if(c.Y>vmaxy)
        {
        	vmaxy=c.Y; 
        	imaxy.value=i;
        }
        
        d=c.X+c.Y;

        if(d<dmin1) 
        {
        	iminxy.value=i;
        	dmin1=d;
        }
        
        if(d>dmax1) 
        {
        	imaxxy.value=i;
        	dmax1=d;
        }

        d=c.X-c.Y;

        if(d<dmin2)
        {
        	iminxy1.value=i;
        	dmin2=d;
        }
        
        if(d>dmax2)
        {
        	imaxxy1.value=i;
        	dmax2=d;
        }
        
      }
    }
	/**
	 * Places the extremes into eight slots, with -1 for unused ones: slot 0 holds the smallest Y,
	 * slots 1 to 3 the right side, slot 4 the largest Y and slots 5 to 7 the left side. The right
	 * side holds the largest-X, largest X+Y and largest X-Y points ordered by increasing Y. The
	 * left side holds their smallest counterparts ordered by decreasing Y. nr and nl count the
	 * filled right and left slots.
	 */
	private void Stores_In_Box(List<Coordinates> Pts,int iminy,int imaxy, int iminx, int imaxx,
                               int iminxy,int imaxxy,int iminxy1, int imaxxy1,int[] IBox)
	{
		int nr,nl;
		
			nr=0; nl=0;
			
			Arrays.fill(IBox,-1);
			
			IBox[0]=iminy;
			IBox[4]=imaxy;
			if((imaxx!=iminy) && (imaxx!=iminy)){IBox[1]=imaxx;nr=1;}
			if((iminx!=iminy) && (iminx!=iminy)){IBox[5]=iminx;nl=1;}

			// The largest X+Y point goes after the last right slot when its Y is larger, or before
			// the largest-X point when it is not.
			if((imaxxy!=iminy) && (imaxxy!=imaxy) && (imaxxy!=imaxx))
			{
				if(Pts.get(imaxxy).Y>Pts.get(IBox[nr]).Y)
				{
					IBox[nr+1]=imaxxy;
					nr++;
				}
				// Ajoute dans la liste des arêtes
				else if(nr==1)
				{
					IBox[nr+1]=IBox[nr];
					IBox[nr]=imaxxy;
					nr++;
				}
			}
			
			if((iminxy!=iminy) && (iminxy!=imaxy) && (iminxy!=iminx))
			{
				if(Pts.get(iminxy).Y<Pts.get(IBox[nl+4]).Y)
				{
					IBox[nl+5]=iminxy;
					nl++;
				}
				else if(nl==1)
				{
					IBox[nl+5]=IBox[nl+4];
					IBox[nl+4]=iminxy;
					nl++;
				}
			}

			// The largest X-Y point is ordered in by Y as well, with earlier right slots shifted
			// down when its Y is smaller.
			if((imaxxy1!=iminy) && (imaxxy1!=imaxy) && (imaxxy1!=imaxx) && (imaxxy1!=imaxxy))
			{
				if(Pts.get(imaxxy1).Y>Pts.get(IBox[nr]).Y) IBox[nr+1]=imaxxy1; 
				else 
				{
					IBox[nr+1]=IBox[nr];
					if(nr==2 && Pts.get(imaxxy1).Y<Pts.get(IBox[1]).Y)
					{
						IBox[2]=IBox[1]; 
						nr=1;
					}
					IBox[nr]=imaxxy1;
				}
			}

			if((iminxy1!=iminy) && (iminxy1!=imaxy) && (iminxy1!=imaxx) &&(iminxy1!=imaxxy))
			{ 
				if(Pts.get(iminxy1).Y<Pts.get(IBox[nl+4]).Y) IBox[nl+5]=iminxy1; 
				else 
				{
					IBox[nl+5]=IBox[nl+4];
					if(nl==2 && Pts.get(iminxy1).Y>Pts.get(IBox[5]).Y)
					{
						IBox[6]=IBox[5]; 
						nl=1;
					}
					IBox[nl+4]=iminxy1;
				}
			}
	}
   /* Chercher les maximum et minimum de x,y,x+y,x-y pour construire une enveloppe */

	private int Gets_Limiting_Convex_Box(List<Coordinates> Pts,int[] IBox)
	{
		IntPointer	iminy=new IntPointer(0);
		IntPointer	imaxy=new IntPointer(0);
		IntPointer	iminx=new IntPointer(0);
		IntPointer	imaxx=new IntPointer(0);
		IntPointer	iminxy=new IntPointer(0);
		IntPointer	imaxxy=new IntPointer(0);
		IntPointer	iminxy1=new IntPointer(0);
		IntPointer	imaxxy1=new IntPointer(0);
		int		i,j;
		
		Finds_Extreme_Values(Pts,iminy,imaxy,iminx,imaxx,iminxy,imaxxy,iminxy1,imaxxy1);
      	Stores_In_Box(Pts,iminy.value,imaxy.value,iminx.value,imaxx.value,iminxy.value,imaxxy.value,
      				iminxy1.value,imaxxy1.value,IBox);
      	// Compacts the slots in place, dropping -1 entries and any vertex equal to the one kept
      	// just before it; slot 0 is always kept. Example: {3,7,-1,-1,9,9,-1,-1} becomes 3,7,9 and
      	// the method returns 3.
      	j=1;
      	for(i=1;i<8;i++)
      	{
    	    if((IBox[i]>=0) && (IBox[i]!=IBox[j-1]))
      	    {
      	    	IBox[j]=IBox[i];
      	    	j++;
      	    }
      	}
	    return(j);
	}
	
	/**
	 * Returns the squared distance from Pt to the segment's line, or Double.MAX_VALUE when Pt
	 * projects outside the segment or the segment has zero length. Example: Pt1=(0,0), Pt2=(4,0),
	 * Pt=(1,3) give dp=4, sn2=16, ah2=1 and un2=10, so the result is 9.
	 */
	private double Distance_PointSegment(Coordinates Pt,Coordinates Pt1,Coordinates Pt2)
	{
		int    sx,sy,sn2,ux,uy,un2,dp;
		double ah2;

		sx=Pt2.X-Pt1.X; sy=Pt2.Y-Pt1.Y;
		ux=Pt.X-Pt1.X; uy=Pt.Y-Pt1.Y;
		dp=sx*ux+sy*uy;
		if(dp<0) return(Double.MAX_VALUE);
		sn2=sx*sx+sy*sy;
		if(dp>sn2) return(Double.MAX_VALUE);
		if(sn2==0) return(Double.MAX_VALUE);
      
//		distance bipoint->point 
		ah2=((double)dp*(double)dp)/(double)sn2;		    
		un2=ux*ux+uy*uy;

		return(Math.abs(un2-ah2));
	}
	/**
	 * Cross product of P0→P1 and P0→P2; along this ring, inside points give a positive value,
	 * outside points a negative one and collinear points zero.
	 */
	private double Is_Left(Coordinates P0,Coordinates P1,Coordinates P2)
	{
		return((double)((P1.X-P0.X)*(P2.Y-P0.Y) - (P2.X-P0.X)*(P1.Y-P0.Y)));
	}    
    /**
     * Returns the first box edge i→i0 (i0 wraps to 0) that has Pt strictly outside and stores i0
     * in Next; Next is left unchanged when -1 is returned.
     */
    private int Finds_Closest_Initial_Segment(Coordinates Pt,Node[] Box, int NIndex, IntPointer Next)
    {
    	int    i,i0,imin;

		imin=-1;
		for(i=0;i<NIndex;i++)
		{	
			if(Box[i].Adr==Pt) break;  // comparaison par référence
			if(i!=NIndex-1) i0=i+1;
			else i0=0;
			if(Is_Left(Box[i].Adr,Box[i0].Adr,Pt)<0)
			{
				Next.value=i0;
				imin=i;
				break;
			}
		}
		return(imin);
    }
	/**
	 * Returns the start node of the nearest edge between Lowest and Highest that has Pt strictly
	 * outside. Once one edge is recorded, the first edge without Pt outside ends the search. Edges
	 * at distance Double.MAX_VALUE are never recorded, so null means no outside edge has Pt
	 * projecting onto it.
	 */
	private Node Finds_Closest_Segment(Coordinates Pt,Node Lowest,Node Highest)
    {
    	int 		pass;
    	double 		d,dmin;
    	Node 		elt=null,next;
    	Node 		result;

    	pass=0; result=null;
    	dmin=Double.MAX_VALUE;
		elt=Lowest;
		
		while(elt!=Highest)
		{
			next=elt.next;
			if(!(0<=Is_Left(elt.Adr,next.Adr,Pt)))
			{
				if((d=Distance_PointSegment(Pt,elt.Adr,next.Adr))<dmin)
				{
					pass=1; 
					result=elt; 
					dmin=d;	   
				}
				elt=next;
			}
			else
			{
				if(pass==1) break;
				else elt=next;		
			}
		}
		if(pass==0) result=null;
		return(result);
    }
    /**
     * Links the new node right after Previous and repairs the old successor's back link; with a
     * null Previous the node starts unlinked, which is how the box chain begins before Compute
     * closes it.
     */
    private Node Adds_Node(Node Previous,Coordinates Adr)
    {
    	Node elt=new Node();

		if(elt!=null)
		{
			if(Previous!=null)
			{
				elt.next=Previous.next;
				if(elt.next!=null)  elt.next.prev=elt;
				Previous.next=elt;
			}
			else elt.next=null;
			elt.prev=Previous;
			elt.Adr=Adr;
		}
		return(elt);
    }
    /**
     * Needs both neighbours to be non-null, which holds once the ring is closed; the removed node
     * keeps its own links.
     */
    private void Deletes_Node(Node elt)
    {
		elt.prev.next=elt.next;
		elt.next.prev=elt.prev;
		elt=null;
    }
    /**
     * Deletes predecessors of Start, stopping before LowLimit, while each is not strictly outside
     * the chord from its own predecessor to Start (concave or collinear); the first convex one
     * ends the walk.
     */
    private void Checks_Backwards_ClockWise(Node Start, Node LowLimit)
    {
    Node elt=null,prev=null;

      for(elt=Start.prev;elt!=LowLimit;elt=prev)
      {
	prev=elt.prev;
	
	if(Is_Left(prev.Adr,Start.Adr,elt.Adr)<0) break;
	Deletes_Node(elt);
      }
    }
    /**
     * Mirror of the backward check over successors up to HighLimit, testing each one against the
     * chord from Start to its successor.
     */
    private void Checks_Forwards_ClockWise(Node Start,Node HighLimit)
    {
    Node elt=null,next=null;

	for(elt=Start.next;elt!=HighLimit;elt=next)
	{
	next=elt.next;
	if(Is_Left(Start.Adr,next.Adr,elt.Adr)<0) break;
	Deletes_Node(elt);
	}
    }
  	/**
  	 * Hull coordinates must lie within Original's size, since they are written into images of that
  	 * size.
  	 */
  	public	void	ComputeProperties(BufferedImage Original,int Threshold)
  	{
		WritableRaster		wrd,wrcs,wro;
		int					largeur,hauteur;
		  
		if(ImageTools.isColored(Original))
		{
			throw new IllegalArgumentException("Colored images not supported.");
		}
		largeur=Original.getWidth(); hauteur=Original.getHeight();
		
		ConvexShape=null; Differences=null;
		Differences=new BufferedImage(largeur,hauteur,BufferedImage.TYPE_BYTE_GRAY);
		wrd=Differences.getRaster();	
		ConvexShape=new BufferedImage(largeur,hauteur,BufferedImage.TYPE_BYTE_BINARY);
		wrcs=ConvexShape.getRaster();
		
		// Hull is empty until a Compute call with at least three points has run.
		if(Hull.isEmpty())
		{
			Perimeter=0;	Surface=0;	Ncce=0;
			ConvexShape=null; ConvexShape=ImageNew.Clone(Original);
			return;
		}
		
		// Marks the vertices at 255, then draws the closed outline at 125, with the last segment
		// joining the last vertex back to the first.
		for(int i=0;i<Hull.size()-1;i++)
		{
			wrd.setSample(Hull.get(i).X,Hull.get(i).Y,0,255);
		}
		for(int i=0;i<Hull.size()-1;i++)
		{
			Bresenham.Draw(Differences,Hull.get(i).X,Hull.get(i).Y,Hull.get(i+1).X,Hull.get(i+1).Y,125);
		}
		Bresenham.Draw(Differences,Hull.get(Hull.size()-1).X,Hull.get(Hull.size()-1).Y,Hull.get(0).X,Hull.get(0).Y,125);
	    
		Perimeter=0;
		for(int i=0;i<hauteur;i++)
		{
			for(int j=0;j<largeur;j++)
			{
				if(wrd.getSample(j,i,0)==125) Perimeter++;
			}
		} 
		// In each row, sets background pixels to 255 from each border inward up to the first drawn
		// pixel. Because the hull is convex, only its interior and outline stay below 255.
		for(int i=0;i<hauteur;i++)
		{
			int j=0;
			while(j<largeur)
			{
				if(wrd.getSample(j,i,0)==0)
				{
					wrd.setSample(j,i,0,255);
					j++;
				}
				else break;
			}
			j=largeur-1;
			while(j>=0)
			{
				if(wrd.getSample(j,i,0)==0)
				{
					wrd.setSample(j,i,0,255);
					j--;
				}
				else break;
			}
		}
	
		// Surface counts those pixels, which are also set to 1 in ConvexShape.
		Surface=0;
	    for(int i=0;i<hauteur;i++)
		{
	    	for(int j=0;j<largeur;j++)
	    	{
	    		if(wrd.getSample(j,i,0)<255)
	    		{
	    			Surface++;
	    			wrcs.setSample(j,i,0,1);
	    		}
	    	}
		}
	    
	    for(int i=0;i<hauteur;i++)
	    {
	    	for(int j=0;j<largeur;j++)
	    	{
	    		if(wrd.getSample(j,i,0)>0) wrd.setSample(j,i,0,255);
	    		else if(wrd.getSample(j,i,0)==125) wrd.setSample(j,i,0,255);
	    	}
	    }
		invert.Filter(Differences,Differences,1);

	    wro=Original.getRaster();

	    // Zeroes every pixel where Original is non-zero, so only places where Original is 0 can
	    // remain set.
	    for(int i=0;i<hauteur;i++)
		{
			for(int j=0;j<largeur;j++)
			{
				if(wro.getSample(j,i,0)>0) wrd.setSample(j,i,0,0);	
			}
		}
		// Ncce is the number of connected regions labelled in Differences; a Threshold above 1 is
		// passed on to the count.
		ccl.Label(Differences,0,true);
		if(Threshold<=1)
		{
			Ncce=ccl.ConnectedComponentsNumber();
		}
		else
		{
			Ncce=ccl.ConnectedComponentsNumber(Threshold);
		}
		wro=null;	wrd=null;	wrcs=null;
	}
	/* getters */
	
	@Override public BufferedImage getDifferences(){return(Differences);}	
	@Override public List<Coordinates> getHull(){return(Hull);}	
	@Override public BufferedImage getHullShape(){return(ConvexShape);}
	@Override public int getPerimeter(){return(Perimeter);}
	@Override public int getSurface(){return(Surface);}
	@Override public int getNcce(){return(Ncce);}

}
