/*
 * Computes 3D distance maps over a voxel volume held in a DV, storing one float per voxel in a
 * reusable array that the accessor at the end returns. Compute gives each non-zero voxel the
 * weighted distance to the nearest zero voxel. It does this with a forward raster sweep and then a
 * backward sweep, using the two halves of a Montanari structuring element. ComputeStartingPoints
 * instead measures distance from given seed voxels through non-zero voxels only, propagating with
 * a FIFO queue over the full element. Both entry points first have the element precompute offsets
 * for the volume's X and Y sizes, and both write the same map field, so each call overwrites the
 * previous result.
 */
package measures.hedgehop;

import arrays.ArrayComparator;

import dv.DV;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lists.Queue;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.StructuringElement3D;

public class DistanceMap3DComputer
{

   public    Distance                     Dist = null;

   /**
    * Element of the latest call, kept in a field so the Montanari helpers can reach its masks and
    * precomputed offsets without taking it as a parameter.
    */
   private   StructuringElement3D         se = null;
   /**
    * One float per voxel, indexed in the same x-fastest, then y, then z order as the source
    * buffers; it is reallocated only when the volume length changes and is otherwise overwritten
    * in place.
    */
   private   float []                     MontanariMap1D = null;
   /**
    * Work queue of voxels whose distance improved and whose neighbours must be rechecked; it is
    * created lazily and emptied at the start of each seeded run.
    */
   private   Queue<Coordinates>           fifo = null;

   public DistanceMap3DComputer()
   {
   }

   /**
    * Drops the references to the map, element, queue and Dist; a later entry point sets the
    * element again and reallocates the map and queue because they are null.
    */
   public void Kill()
   {
      MontanariMap1D = null;
      se = null;
      if (fifo != null) fifo.clear();
      fifo = null;
      Dist = null;
   }

   /**
    * Only a MONTANARI element is accepted; any other type throws IllegalArgumentException, after
    * the element has already been stored and has computed its offsets.
    */
   public void Compute(DV source, StructuringElement3D se)
   {
      this.se = se;
      // Offsets must be ready for this volume's X and Y sizes before the sweeps read cw.Pos, since
      // with x-fastest storage a step of one in y moves SizeX entries.
      se.PreComputePositions(source.SizeX,source.SizeY);

      switch(se.getType())
      {
         // Montanari structuring element
         case StructuringElement3D.MONTANARI:
            ComputeMontanari(source);
            break;

         default:
            throw new IllegalArgumentException("The StructuringElement type must be MONTANARI.");
      }
   }
 
   /**
    * Two-pass sweep: zero voxels keep 0, while non-zero voxels start at Float.MAX_VALUE and take
    * the smallest neighbour value plus mask weight. The first pass goes in raster order with the
    * forward half of the mask, the second in reverse order with the backward half. The three cases
    * repeat the same code for byte, short and int buffers.
    */
   private void ComputeMontanari(DV source)
   {
	   CoordinatesWeighted [] coordinates = null;
       
	   // Reusing the buffer is possible because each type case below replaces its old values with
	   // its own initialisation before any sweep reads them.
	   if ( (MontanariMap1D == null) || (MontanariMap1D.length != source.Length) )
       {
            MontanariMap1D = null;
            MontanariMap1D = new float[source.Length];
       }

	   switch (source.Type)
       {
            case DV.TYPE_BYTE_GRAY:
                int z,y,x;
                int pos       = 0;
                // Per the arguments, non-zero voxels start at Float.MAX_VALUE and zero voxels at
                // 0, so zeros act as the sources the distance grows from; testing != 0 gives the
                // same answer whether bytes are read signed or unsigned.
                byte [] bb    = source.getDataBufferByte(0);
                // Sets Infinite at some sources :-)
                ArrayComparator.CompareUnsigned(bb,"!=",0,Float.MAX_VALUE,0.0F,MontanariMap1D);
           
                coordinates = se.getForward();
                int k;

                // pos advances with x innermost, so it always equals the linear index of (x,y,z)
                // in both the source buffer and the map.
                for(z=0;z<source.SizeZ;z++)
                    for(y=0;y<source.SizeY;y++)
                        for(x=0;x<source.SizeX;x++,pos++)
                            if (bb[pos]!=0)
                            {
                                // Starting from the voxel's current value means a value can only
                                // go down in this sweep, never up.
                                float mini = MontanariMap1D[pos];
                                for(k=0;k<coordinates.length;k++)
                                {
                                    CoordinatesWeighted cw = coordinates[k];

                                    // Image limites
                                    int dx = x + cw.X;
                                    // Each coordinate is checked on its own because pos + cw.Pos
                                    // alone can wrap: at x = SizeX-1 with cw.X = 1, pos+1 is a
                                    // valid index but is the first voxel of the next row, not a
                                    // neighbour.
                                    if (dx<0           ) continue;
                                    if (source.SizeX<=dx) continue;
                                    int dy = y + cw.Y;
                                    if (dy<0           ) continue;
                                    if (source.SizeY<=dy) continue;
                                    int dz = z + cw.Z;
                                    if (dz<0           ) continue;
                                    if (source.SizeZ<=dz) continue;

                                    // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                                    float candidate = MontanariMap1D[pos + cw.Pos] + (float)cw.Wd;
                                    // Strict < leaves ties unchanged; a neighbour still at
                                    // Float.MAX_VALUE gives MAX_VALUE + Wd, which for ordinary
                                    // weights rounds back to MAX_VALUE and so never wins.
                                    if (candidate<mini)
                                       mini = candidate;
                                    cw=null;
                                }
                                // Written once after all mask entries, so voxels visited later in
                                // this sweep read the lowered value.
                                MontanariMap1D[pos] = mini;
                            }
            
            // The backward sweep must follow the forward one, visiting voxels in reverse linear
            // order from Length-1. For example, if the forward half held (-1,0,0) and the backward
            // half (1,0,0) with weight 1, the row 0,1,1,1,0 gives 0,1,2,3,0 after the forward
            // sweep and 0,1,2,1,0 after the backward one.
            coordinates = se.getBackward();
            pos       = source.Length - 1;
            for(z=source.SizeZ-1;z>=0;z--)
                for(y=source.SizeY-1;y>=0;y--)
                    for(x=source.SizeX-1;x>=0;x--,pos--)
                        if (bb[pos]!=0)
                        {
                            float mini = MontanariMap1D[pos];
                            for(k=0;k<coordinates.length;k++)
                            {
                                CoordinatesWeighted cw = coordinates[k];

                                // Image limites
                                int dx = x + cw.X;
                                if (dx<0           ) continue;
                                if (source.SizeX<=dx) continue;
                                int dy = y + cw.Y;
                                if (dy<0           ) continue;
                                if (source.SizeY<=dy) continue;
                                int dz = z + cw.Z;
                                if (dz<0           ) continue;
                                if (source.SizeZ<=dz) continue;

                                // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                                float candidate = MontanariMap1D[pos + cw.Pos] + (float)cw.Wd;
                                if (candidate<mini)
                                   mini = candidate;
                                cw=null;
                            }
                            MontanariMap1D[pos] = mini;
                        }
            bb = null;
            break;
         // Same two sweeps over a short buffer; only the element type and local names differ.
         case DV.TYPE_SHORT_GRAY:
        	   
        	int z1,y1,x1;
            int pos1      = 0;
            short [] sb    = source.getDataBufferShort(0);
            // Sets Infinite at some sources :-)
            ArrayComparator.CompareUnsigned(sb,"!=",0,Float.MAX_VALUE,0.0F,MontanariMap1D);
       
            coordinates = se.getForward();
            int k1;

            for(z1=0;z1<source.SizeZ;z1++)
                for(y1=0;y1<source.SizeY;y1++)
                    for(x1=0;x1<source.SizeX;x1++,pos1++)
                        if (sb[pos1]!=0)
                        {
                            float mini1 = MontanariMap1D[pos1];
                            for(k1=0;k1<coordinates.length;k1++)
                            {
                                CoordinatesWeighted cw = coordinates[k1];

                                // Image limites
                                int dx1 = x1 + cw.X;
                                if (dx1<0           ) continue;
                                if (source.SizeX<=dx1) continue;
                                int dy1 = y1 + cw.Y;
                                if (dy1<0           ) continue;
                                if (source.SizeY<=dy1) continue;
                                int dz1 = z1 + cw.Z;
                                if (dz1<0           ) continue;
                                if (source.SizeZ<=dz1) continue;

                                // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                                float candidate2 = MontanariMap1D[pos1 + cw.Pos] + (float)cw.Wd;
                                if (candidate2<mini1)
                                   mini1 = candidate2;
                                cw=null;
                            }
                            MontanariMap1D[pos1] = mini1;
                        }
        
        coordinates = se.getBackward();
        pos1       = source.Length - 1;
        for(z1=source.SizeZ-1;z1>=0;z1--)
            for(y1=source.SizeY-1;y1>=0;y1--)
                for(x1=source.SizeX-1;x1>=0;x1--,pos1--)
                    if (sb[pos1]!=0)
                    {
                        float mini1 = MontanariMap1D[pos1];
                        for(k1=0;k1<coordinates.length;k1++)
                        {
                            CoordinatesWeighted cw = coordinates[k1];

                            // Image limites
                            int dx1 = x1 + cw.X;
                            if (dx1<0           ) continue;
                            if (source.SizeX<=dx1) continue;
                            int dy1 = y1 + cw.Y;
                            if (dy1<0           ) continue;
                            if (source.SizeY<=dy1) continue;
                            int dz1 = z1 + cw.Z;
                            if (dz1<0           ) continue;
                            if (source.SizeZ<=dz1) continue;

                            // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                            float candidate2 = MontanariMap1D[pos1 + cw.Pos] + (float)cw.Wd;
                            if (candidate2<mini1)
                               mini1 = candidate2;
                            cw=null;
                        }
                        MontanariMap1D[pos1] = mini1;
                    }
        sb = null;
        break;
        
         // Int buffers use the signed Compare for initialisation; the sweeps are the same as in
         // the other cases.
         case DV.TYPE_INT_GRAY:
        	 int pos2 = 0;
        	 int [] ib = source.getDataBufferInt(0);
        	 // Sets Infinite at some sources :-)
             ArrayComparator.Compare(ib,"!=",0,Float.MAX_VALUE,0.0F,MontanariMap1D);
        
             coordinates = se.getForward();
             int k2;
             for(int z2=0;z2<source.SizeZ;z2++)
                 for(int y2=0;y2<source.SizeY;y2++)
                     for(int x2=0;x2<source.SizeX;x2++,pos2++)
                         if (ib[pos2]!=0)
                         {
                             float mini2 = MontanariMap1D[pos2];
                             for(k2=0;k2<coordinates.length;k2++)
                             {
                                 CoordinatesWeighted cw = coordinates[k2];

                                 // Image limites
                                 int dx2 = x2 + cw.X;
                                 if (dx2<0           ) continue;
                                 if (source.SizeX<=dx2) continue;
                                 int dy2 = y2 + cw.Y;
                                 if (dy2<0           ) continue;
                                 if (source.SizeY<=dy2) continue;
                                 int dz2 = z2 + cw.Z;
                                 if (dz2<0           ) continue;
                                 if (source.SizeZ<=dz2) continue;

                                 // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                                 float candidate3 = MontanariMap1D[pos2 + cw.Pos] + (float)cw.Wd;
                                 if (candidate3<mini2)
                                    mini2 = candidate3;
                                 cw=null;
                             }
                             MontanariMap1D[pos2] = mini2;
                         }
             coordinates = se.getBackward();
             pos2       = source.Length - 1;
             for(int z2=source.SizeZ-1;z2>=0;z2--)
                 for(int y2=source.SizeY-1;y2>=0;y2--)
                     for(int x2=source.SizeX-1;x2>=0;x2--,pos2--)
                         if (ib[pos2]!=0)
                         {
                             float mini3 = MontanariMap1D[pos2];
                             for(k2=0;k2<coordinates.length;k2++)
                             {
                                 CoordinatesWeighted cw = coordinates[k2];

                                 // Image limites
                                 int dx3 = x2 + cw.X;
                                 if (dx3<0           ) continue;
                                 if (source.SizeX<=dx3) continue;
                                 int dy3 = y2 + cw.Y;
                                 if (dy3<0           ) continue;
                                 if (source.SizeY<=dy3) continue;
                                 int dz3 = z2 + cw.Z;
                                 if (dz3<0           ) continue;
                                 if (source.SizeZ<=dz3) continue;

                                 // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                                 float candidate4 = MontanariMap1D[pos2 + cw.Pos] + (float)cw.Wd;
                                 if (candidate4<mini3)
                                    mini3 = candidate4;
                                 cw=null;
                             }
                             MontanariMap1D[pos2] = mini3;
                         }
             ib = null;
             break;
           
         // Any other type throws, after the map may already have been reallocated to the source
         // length.
         default:
            throw new IllegalArgumentException("DV type not supported (yet).");
       }
    }

   /**
    * Single-seed form: wraps the point in a one-element list and delegates, so the result is the
    * distance from that voxel through non-zero voxels.
    */
   public void ComputeStartingPoint(DV source, StructuringElement3D se,Coordinates point)
    {
        List<Coordinates> ListeIn = new ArrayList<Coordinates>(1);
        ListeIn.add(point);
        ComputeStartingPoints(source, se, ListeIn);
        ListeIn.clear();
        ListeIn = null;
    }

   /**
    * Seeded entry point; like Compute it accepts only a MONTANARI element, but it uses the
    * element's full mask rather than its forward and backward halves.
    */
   public void ComputeStartingPoints(DV source, StructuringElement3D se,List<Coordinates> ListeIn)
    {
        this.se = se;
        switch(se.getType())
        {
            // Montanari structuring element
            case StructuringElement3D.MONTANARI:
                ComputeStartingPointsMontanari(source,ListeIn);
                break;
            default:
                throw new IllegalArgumentException("The structuring element must be of type MONTANARI.");
        }
    }

   /**
    * Background voxels are set to -1 and object voxels to Float.MAX_VALUE, then seeds get 0 and
    * are queued. Each popped voxel offers its value plus the mask weight to every in-bounds
    * non-zero neighbour, which is updated and requeued whenever that lowers it. Because a voxel is
    * requeued after each improvement, final values are the smallest path sums inside the object
    * whatever the pop order.
    */
   private void ComputeStartingPointsMontanari(DV source,List<Coordinates> ListeIn)
    {
        CoordinatesWeighted [] sec = se.getSE();
        Iterator<Coordinates>  Iter= null;
        Coordinates          point = null;

        if ( (MontanariMap1D == null) || (MontanariMap1D.length != source.Length) )
        {
            MontanariMap1D = null;
            MontanariMap1D = new float[source.Length];
        }

        // The queue is kept between calls; clearing it ensures only this call's seeds are
        // processed.
        if (fifo == null)
            fifo = new Queue<Coordinates>();
        fifo.clear();

        // Offsets for this volume's sizes must be ready before the propagation below reads cw.Pos.
        se.PreComputePositions(source.SizeX,source.SizeY);

        switch(source.Type)
        {
           case DV.TYPE_BYTE_GRAY:
                // Sets object voxels at infinite, background at -1
                ArrayComparator.CompareUnsigned(source.getDataBufferByte(0),"!=",0,Float.MAX_VALUE,-1.0F,MontanariMap1D);
                break;
			case DV.TYPE_SHORT_GRAY:
                ArrayComparator.CompareUnsigned(source.getDataBufferShort(0),"!=",0,Float.MAX_VALUE,-1.0F,MontanariMap1D);
                break;
			case DV.TYPE_INT_GRAY:
				ArrayComparator.Compare(source.getDataBufferInt(0),"!=",0,Float.MAX_VALUE,-1.0F,MontanariMap1D);
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");                
       }
      
        // Each starting point gets distance 0 and is queued for propagation
        Iter = ListeIn.iterator();
        // A seed is set to 0 whatever its voxel value, even on background; a duplicate seed is
        // queued twice, but its second pop offers no value lower than those already stored.
        while (Iter.hasNext())
        {
            point = Iter.next();
            // Position turns the seed's coordinates into the linear index that the Pos field
            // caches, so the loop can add mask offsets directly.
            int pos = source.Position(point.X,point.Y,point.Z);
            MontanariMap1D[pos]    = 0;
            fifo.Push(new Coordinates(point.X,point.Y,point.Z,pos));
            point = null;
        }
        Iter = null;

        switch(source.Type)
        {
           case DV.TYPE_BYTE_GRAY:
                byte [] bb = source.getDataBufferByte(0);
                // The loop pops before it tests the queue, so it relies on at least one seed
                // having been pushed above.
                do
                {
                    point = fifo.FrontPop();
                    int x  = point.X;
                    int y  = point.Y;
                    int z  = point.Z;
                    int pos= point.Pos;
                    point  = null;
                    for(int k=0;k<sec.length;k++)
                    {
                        CoordinatesWeighted cw = sec[k];

                        // Image limites
                        int dx = x + cw.X;
                        if (dx<0           ) continue;
                        if (source.SizeX<=dx) continue;
                        int dy = y + cw.Y;
                        if (dy<0           ) continue;
                        if (source.SizeY<=dy) continue;
                        int dz = z + cw.Z;
                        if (dz<0           ) continue;
                        if (source.SizeZ<=dz) continue;

                        int dp = pos + cw.Pos;
                        // Background neighbours are skipped, so distances spread only through
                        // non-zero voxels, and background entries keep their -1 marker during the
                        // loop.
                        if (bb[dp]==0) continue;

                        // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                        float candidate = MontanariMap1D[pos] + (float)cw.Wd;
                        // The popped voxel's current map value is used rather than a value fixed
                        // when it was queued, so a voxel improved after queueing propagates its
                        // newer, lower distance.
                        if (candidate<MontanariMap1D[dp])
                        {
                            MontanariMap1D[dp] = candidate;
                            // Worked example with weight 3: a seed at 0 gives its neighbour 3 and
                            // queues it; if another path later offers 2, the neighbour is lowered
                            // and queued again so its own neighbours are rechecked.
                            fifo.Push(new Coordinates(dx,dy,dz,dp));
                        }
                        cw=null;
                    }
                }
                 while( !fifo.isEmpty());
           
                // Per its arguments, this keeps the computed value at non-zero voxels and writes 0
                // at zero voxels, replacing the -1 markers; object voxels that no seed reaches
                // stay at Float.MAX_VALUE.
                ArrayComparator.CompareUnsigned(bb,"!=",0,MontanariMap1D,0.0F,MontanariMap1D);
                bb = null;
                break;
			// Same propagation over a short buffer, with the same unsigned cleanup at the end.
			case DV.TYPE_SHORT_GRAY:
				short [] sb = source.getDataBufferShort(0);
                do
                {
                    point = fifo.FrontPop();
                    int x  = point.X;
                    int y  = point.Y;
                    int z  = point.Z;
                    int pos= point.Pos;
                    point  = null;
                    for(int k=0;k<sec.length;k++)
                    {
                        CoordinatesWeighted cw = sec[k];

                        // Image limites
                        int dx = x + cw.X;
                        if (dx<0           ) continue;
                        if (source.SizeX<=dx) continue;
                        int dy = y + cw.Y;
                        if (dy<0           ) continue;
                        if (source.SizeY<=dy) continue;
                        int dz = z + cw.Z;
                        if (dz<0           ) continue;
                        if (source.SizeZ<=dz) continue;

                        int dp = pos + cw.Pos;
                        if (sb[dp]==0) continue;

                        // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                        float candidate = MontanariMap1D[pos] + (float)cw.Wd;
                        if (candidate<MontanariMap1D[dp])
                        {
                            MontanariMap1D[dp] = candidate;
                            fifo.Push(new Coordinates(dx,dy,dz,dp));
                        }
                        cw=null;
                    }
                }
                 while( !fifo.isEmpty());
           
                ArrayComparator.CompareUnsigned(sb,"!=",0,MontanariMap1D,0.0F,MontanariMap1D);
                sb = null;
                break;
			// Same propagation over an int buffer, with the signed Compare for both initialisation
			// and cleanup.
			case DV.TYPE_INT_GRAY:
				int [] ib = source.getDataBufferInt(0);
                do
                {
                    point = fifo.FrontPop();
                    int x  = point.X;
                    int y  = point.Y;
                    int z  = point.Z;
                    int pos= point.Pos;
                    point  = null;
                    for(int k=0;k<sec.length;k++)
                    {
                        CoordinatesWeighted cw = sec[k];

                        // Image limites
                        int dx = x + cw.X;
                        if (dx<0           ) continue;
                        if (source.SizeX<=dx) continue;
                        int dy = y + cw.Y;
                        if (dy<0           ) continue;
                        if (source.SizeY<=dy) continue;
                        int dz = z + cw.Z;
                        if (dz<0           ) continue;
                        if (source.SizeZ<=dz) continue;

                        int dp = pos + cw.Pos;
                        if (ib[dp]==0) continue;

                        // on ne met pas a jour s'il n'y a pas d'amelioration de la distance non plus
                        float candidate = MontanariMap1D[pos] + (float)cw.Wd;
                        if (candidate<MontanariMap1D[dp])
                        {
                            MontanariMap1D[dp] = candidate;
                            fifo.Push(new Coordinates(dx,dy,dz,dp));
                        }
                        cw=null;
                    }
                }
                 while( !fifo.isEmpty());
           
                ArrayComparator.Compare(ib,"!=",0,MontanariMap1D,0.0F,MontanariMap1D);
                ib = null;
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }
        sec= null;
    }

    /**
     * Returns the internal array itself, so a later Compute or ComputeStartingPoints call on this
     * instance changes the values the caller holds, unless the length differed and a new array was
     * allocated.
     */
    public float[] MontanariMap1D()
    {
        return MontanariMap1D;
    }
}
