/*
 * Builds a thinned skeleton of a binary image on a hexagonal grid, where even and odd rows use
 * different neighbour offsets, and keeps the pixels given as anchors. Each Filter overload for
 * images leads to the one taking an anchor list: it checks the image types, stores the anchors as
 * the instance's parameters, copies the pixels into reused int arrays and runs SkeletonWithAnchor.
 * That method labels the foreground, peels layers inward from the boundary and keeps a pixel only
 * when its 6-bit neighbour pattern is marked in tab_homo. It then removes end points repeatedly,
 * so branches shrink unless they end at an anchor or a junction. The arrays, queues and lookup
 * tables are instance fields, so one instance works on one image at a time.
 */
package characterization.shapes.skeletons;

import arrays.ArrayComparator;
import arrays.ArrayOperations;

import dv.DV;

import images.ImageConverter;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lists.Queue;
import lists.Stack;

import mathematics.primitives.pointsTiTi.Coordinates;

/**
 * Thinning skeleton on a hexagonal grid that keeps the anchored pixels.
 *
 */
public class VincentSkelNew implements ISkeleton
{
    private int[][] imarray;         //copie de l'image sous forme d'un tableau
    private int[][] outarray;        //tableau intermédiaire
    private int[][] anchorsarray;    //anchors sous forme d'un tableau
    /**
     * Indexed by the 6-bit neighbour pattern built in SkeletonWithAnchor; a 1 marks the end points
     * removed while pruning: no neighbour, one neighbour, or two neighbours next to each other.
     */
    private int[] tab_prune = new int[64];
    /**
     * Same 6-bit index; a 1 keeps the pixel during thinning. Marked entries are the empty and full
     * patterns and those whose set bits form two or more separate runs around the hexagon, such as
     * 9 (right and left).
     */
    private int[] tab_homo = new int[64];
    /**
     * Offsets (dx, dy) of the six neighbours for odd rows, listed anticlockwise from the right
     * neighbour, so bit k of a pattern means the same direction on both row parities.
     */
    private int[][] nlO = new int[6][2];
    /**
     * Offsets for even rows, in the same anticlockwise order as nlO.
     */
    private int[][] nlP = new int[6][2];

    /**
     * Parallel FIFO queues of x and y; each push and pop below is done on both, so entries stay
     * paired.
     */
    private Queue<Integer> Qx = new Queue();
    private Queue<Integer> Qy = new Queue();
    /**
     * Pixels kept by the thinning pass, read again by the pruning pass.
     */
    private Queue<Integer> tabX = new Queue();
    private Queue<Integer> tabY = new Queue();

    /**
     * Stacks used to reverse the order of one queued layer.
     */
    private Stack<Integer> tempX = new Stack();
    private Stack<Integer> tempY = new Stack();
    
    /**
     * List of anchored pixels.
     */
    private List<Coordinates> anchors = null;

    
    /**
     * {@inheritDoc}
     * <p>
     * With the current anchors, or an empty list if none is set.
     */
    @Override
    public BufferedImage Filter(BufferedImage image, int nbCPU)
    {
        // Has the same size as the source and is binary, so it passes the type and size check when
        // the source is binary.
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Filter(image, result, nbCPU);
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * With the current anchors, or an empty list if none is set.
     */
    @Override
    public void Filter(BufferedImage image, BufferedImage result, int nbCPU)
    {
        // An empty list anchors no pixel; the four-argument overload stores this list as the
        // anchors, so later calls see an empty list rather than null.
        if (anchors == null) 
            Filter(image, new ArrayList(1), result, nbCPU); 
        else
            Filter(image, anchors, result, nbCPU);
    }

    /**
     * The non-zero pixels of the anchors image are listed and handed to Parameters as the
     * anchors.
     */
    public BufferedImage Filter(BufferedImage image, int nbCPU, BufferedImage anchors)
    {
        // retrieve the list of anchors
        Parameters(ImageConverter.ImageToListOfPoints(anchors));
        // Filter(image, result, nbCPU) reads the anchors just stored, and they stay set for later
        // calls.
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Filter(image, result, nbCPU);
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage Filter(BufferedImage image, List<Coordinates> anchors, int nbCPU)
    {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Filter(image, anchors, result, nbCPU);
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void Filter(BufferedImage image, List<Coordinates> anchors, BufferedImage result, int nbCPU)
    {
        final int height = image.getHeight();
        final int width = image.getWidth();
        if (image.getType() != BufferedImage.TYPE_BYTE_BINARY)
            throw new IllegalArgumentException("Image source is not binary.");
        if (!ImageTools.areDimensionsAndTypeEqual(image, result))
            throw new IllegalArgumentException("Images source and result have different type or dimensions.");
        
        // retrieve the list of anchors
        Parameters(anchors);
    
        //-------------------------allocation of memory space-----------------------------------

        // (re)allocate the arrays if missing or of a different size
        if ((imarray==null) || (imarray.length!= height) || (imarray[0].length!= width)) 
        {
            // The three arrays always share one size, so only imarray is tested. On a size change
            // all three are replaced; at the same size they are reused, because ImageToInt refills
            // imarray and SkeletonWithAnchor zeroes outarray.
            anchorsarray = null;
            outarray = null;
            imarray = null;
                
            imarray = new int [height][width];       // arrays have the right size
            outarray = new int [height][width];   
            anchorsarray = new int [height][width];   
        }
        
        ImageConverter.ImageToInt(image, imarray);
        
        //--------
        ArrayOperations.Fill(anchorsarray, 0);
        // Each anchor sets one cell, indexed [Y][X]; duplicates set the same cell, and an anchor
        // outside the image throws ArrayIndexOutOfBoundsException. An anchor on a background pixel
        // has no effect, since marks are read only where the source pixel is positive.
        for (int i = 0;  i < anchors.size();  i++)
        {
            Coordinates p = anchors.get(i);
            anchorsarray[p.Y][p.X] = 1;
        }              
        
        //----------------
 
        // launch the computation
        SkeletonWithAnchor(imarray, anchorsarray, width, height, outarray);
                
        // convert the result in the output buffered image
        ArrayComparator.Compare(outarray, "!=", 0, 1, 0, outarray);
        // outarray holds the labels left by the thinning, 0 for background or removed pixels; the
        // comparison with 0 just above reduces every nonzero label to one value before the result
        // image is written.
        ImageConverter.ArrayToImage(outarray, result);
    }
    
    /**
     * Empty method, not implemented (yet).
     */
    public DV Filter(DV source, int nbCPU)
    {
        throw new Error("Empty method, not implemented (yet)");
    }
    
    /**
     * Empty method, not implemented (yet).
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU)
    {
        throw new Error("Empty method, not implemented (yet)");
    }
    
    // thins imin on a hexagonal grid, keeping the pixels marked in immark; result written to imout
    public void SkeletonWithAnchor(int[][] imin, int[][] immark, int width, int height, int[][] imout)
    {
        // Labels used throughout: 0 background or removed, 1 anchor (never queued, so never
        // removed), 2 foreground not yet queued, 3 queued or kept.
        ArrayOperations.Fill(imout, 0);
        int p = 0;
        int o = 0;
        int mod = 0;
        int index = 0;
        int m=0;
        int n=0;
      
        // Even rows (j % 2 == 0) use nlP, whose upper and lower neighbours sit at columns i-1 and
        // i; odd rows use nlO, whose neighbours sit at i and i+1. This models the half-column
        // shift between rows.
        nlP[0][0] = 1;
        nlP[0][1] = 0;
        nlP[1][0] = 0;
        nlP[1][1] = -1;
        nlP[2][0] = -1;
        nlP[2][1] = -1;
        nlP[3][0] = -1;
        nlP[3][1] = 0;
        nlP[4][0] = -1;
        nlP[4][1] = 1;
        nlP[5][0] = 0;
        nlP[5][1] = 1;

        nlO[0][0] = 1;
        nlO[0][1] = 0;
        nlO[1][0] = 1;
        nlO[1][1] = -1;
        nlO[2][0] = 0;
        nlO[2][1] = -1;
        nlO[3][0] = -1;
        nlO[3][1] = 0;
        nlO[4][0] = 0;
        nlO[4][1] = 1;
        nlO[5][0] = 1;
        nlO[5][1] = 1;
        
        // Example: a pixel whose only nonzero neighbours are right (bit 0) and upper-left (bit 2)
        // gets index 1 + 4 = 5, a marked entry, so it is kept; right plus upper-right gives 1 + 2
        // = 3, which is unmarked, so it is cleared.
        Arrays.fill(tab_homo, 0);

        tab_homo[0]=1;
        tab_homo[5]=1;
        tab_homo[9]=1;
        tab_homo[10]=1;
        tab_homo[11]=1;
        tab_homo[13]=1;
        tab_homo[17]=1;
        tab_homo[18]=1;
        tab_homo[19]=1;
        tab_homo[20]=1;
        tab_homo[21]=1;
        tab_homo[22]=1;
        tab_homo[23]=1;
        tab_homo[25]=1;
        tab_homo[26]=1;
        tab_homo[27]=1;
        tab_homo[29]=1;
        tab_homo[34]=1;
        tab_homo[36]=1;
        tab_homo[37]=1;
        tab_homo[38]=1;
        tab_homo[40]=1;
        tab_homo[41]=1;
        tab_homo[42]=1;
        tab_homo[43]=1;
        tab_homo[44]=1;
        tab_homo[45]=1;
        tab_homo[46]=1;
        tab_homo[50]=1;
        tab_homo[52]=1;
        tab_homo[53]=1;
        tab_homo[54]=1;
        tab_homo[58]=1;
        tab_homo[63]=1;

        // Entries 1, 2, 4, 8, 16 and 32 are single neighbours; 3, 6, 12, 24, 48 and 33 are two
        // adjacent neighbours, with 33 joining bit 5 back to bit 0; 0 is an isolated pixel.
        Arrays.fill(tab_prune, 0);
        tab_prune[0]=1;
        tab_prune[1]=1;
        tab_prune[2]=1;
        tab_prune[3]=1;
        tab_prune[4]=1;
        tab_prune[6]=1;
        tab_prune[8]=1;
        tab_prune[12]=1;
        tab_prune[16]=1;
        tab_prune[24]=1;
        tab_prune[32]=1;
        tab_prune[33]=1;
        tab_prune[48]=1;

        // The queues and stacks are instance fields, so leftovers from an earlier call are cleared
        // first.
        Qx.Clear();
        Qx.Clear();
        Qy.Clear();
        tabX.Clear();
        tabY.Clear();
        
        tempX.Clear();
        tempY.Clear();
        // First pass: label every foreground pixel, and queue those that are neutral and lie on
        // the frame or touch the background.
        for (int j=0 ; j<height ; j++)
        {
            mod=j%2;   
            for (int i=0 ; i<width ; i++)
            {
                if (imin[j][i]>0)
                {
                    if (immark[j][i]>0)
                    {
                        imout[j][i] = 1;            //Keypoints
                    }
                    else
                    {
                        imout[j][i] = 2;            //Neutral points
                    }

                    // Neutral pixels on the image border are always queued and relabelled 3;
                    // anchored ones keep their keypoint label and are never removed.
                    if (imout[j][i]==2 && (i==0 || j==0 || i == width-1 || j == height-1))  //Borders
                    {
                        Qx.push(i);
                        Qy.push(j);
                        imout[j][i] = 3; //Curent point added to Q
                    }
                    else
                    {
                        if (imout[j][i] ==2)
                        {
                            // The row parity picks the offset table. Out-of-frame positions do not
                            // count as background, and the loop stops at the first background
                            // neighbour, so a pixel is queued at most once.
                            if (mod==0)
                            {
                                for (int k=0 ; k<6 ; k++)
                                {
                                    p = i+nlP[k][0];
                                    o = j+nlP[k][1];
                                    if (p>=0 && p<width && o>=0 && o<height)//Pixel is in the image
                                    {
                                        if (imin[o][p]==0)//Triggers if one background pixel is in the neighbourhood
                                        {
                                            Qx.push(i);
                                            Qy.push(j);
                                            imout[j][i] = 3; //Point added to Qx
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                for (int k=0 ; k<6 ; k++)
                                {
                                    p = i+nlO[k][0];
                                    o = j+nlO[k][1];
                                    if (p>=0 && p<width && o>=0 && o<height)//Pixel is in the image
                                    {
                                        if (imin[o][p]==0)//Triggers if one background pixel is in the neighbourhood
                                        {
                                            Qx.push(i);
                                            Qy.push(j);
                                            imout[j][i] = 3; //Point added to Qx
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The pair 9999, 9999 marks the end of a layer; pixels pushed while a layer is processed
        // land behind it and form the next layer.
        Qx.push(9999);
        Qy.push(9999);
        while (1==1)
        {
            m = Qx.front();
            n = Qy.front();
            Qx.pop();
            Qy.pop();
            if (m == 9999 && n == 9999)  //End of the line
            {
                // Only the marker was left, so no layer remains and thinning ends.
                if (Qx.empty())  //Q is empty
                {
                  break;
                }
                else
                {
                    
                    // Passing the next layer through the stacks reverses its order, so successive
                    // layers are scanned in opposite directions; then a new end marker is
                    // appended.
                    while (!Qx.empty())
                    {
                       tempX.push(Qx.front());
                       tempY.push(Qy.front());
                       Qx.pop();
                       Qy.pop();
                    }

                    while (!tempX.empty())
                    {
                        Qx.push(tempX.top());
                        Qy.push(tempY.top());
                        tempX.pop();
                        tempY.pop();
                    }
                    Qx.push(9999);
                    Qy.push(9999);
                }
            }
            else
            {
                // Bit k of index is set when neighbour k is nonzero, whether its label is 1, 2 or
                // 3. Math.pow(2,k) equals 1 << k, so index runs from 0 to 63; for example, right
                // and left neighbours on an even row give 1 + 8 = 9.
                index = 0;
                mod=n%2;
                if (mod==0)
                {
                    for (int k=0 ; k<6 ; k++)
                    {
                        p = m+nlP[k][0];
                        o = n+nlP[k][1];
                        if (p>=0 && p<width && o>=0 && o<height) //Out-of-frame neighbours aren't counted
                        {
                            if (imout[o][p] != 0)
                            {
                                index += (int)Math.pow(2,k);
                            }
                            // Unqueued foreground neighbours join the next layer and are
                            // relabelled 3, so each is pushed only once.
                            if (imout[o][p] == 2)
                            {
                                Qx.push(p);
                                Qy.push(o);
                                imout[o][p] = 3;
                            }
                        }
                    }
                }
                else
                {
                    for (int k=0 ; k<6 ; k++)
                    {
                        p = m+nlO[k][0];
                        o = n+nlO[k][1];
                        if (p>=0 && p<width && o>=0 && o<height)
                        {
                            if (imout[o][p]!=0)
                            {
                                index += (int)Math.pow(2,k);
                            }
                            if (imout[o][p] == 2)
                            {
                                Qx.push(p);
                                Qy.push(o);
                                imout[o][p] = 3;
                            }
                        }
                    }
                }
                // A marked pattern leaves the pixel at label 3 and records it for pruning.
                // Otherwise the pixel is cleared at once, so pixels examined later in the same
                // layer see it as background.
                if (tab_homo[index]==1)
                {
                    tabX.push(m);
                    tabY.push(n);
                }
                else //Point is non-homotopic, so it goes back to the background
                {
                    imout[n][m] = 0;
                }
            }
        }
        
        // Pruning seed: each kept pixel is examined again against the thinned image. End points,
        // such as a pixel whose only remaining neighbour is lower-right (index 32), become label 2
        // and enter Qx, which is empty after the thinning loop.
        while (!tabX.empty())
        {
            m = tabX.front();
            n = tabY.front();
            tabX.pop();
            tabY.pop();

            index = 0;
            mod = n % 2;

            if (mod == 0)
            {
                for (int k=0 ; k<6 ; k++)
                {
                    p = m+nlP[k][0];
                    o = n+nlP[k][1];
                    if (p>=0 && p<width && o>=0 && o<height)
                    {
                        if (imout[o][p] != 0)
                        {
                            index += (int)java.lang.Math.pow(2,k);
                        }    
                    }
                }
            }
            else
            {
                for (int k=0 ; k<6 ; k++)
                {
                    p = m+nlO[k][0];
                    o = n+nlO[k][1];
                    if (p>=0 && p<width && o>=0 && o<height)
                    {
                        if (imout[o][p] != 0)
                        {
                            index += (int)java.lang.Math.pow(2,k);
                        }    
                    }
                } 
            }

            if (tab_prune[index]==1)
            {
                imout[n][m] = 2;
                Qx.push(m);
                Qy.push(n);
            }    
        }   
        
        // An end point is cleared, and its label-3 neighbours return to label 2 and to the queue,
        // so a branch shrinks pixel by pixel. Anchors keep label 1, are never requeued and still
        // count as neighbours, so on a straight branch whose tip is an anchor each pixel keeps two
        // separate neighbours and the branch stops shrinking.
        while (!Qx.empty())
        {
            m = Qx.front();
            n = Qy.front();
            
            Qx.pop();
            Qy.pop();
            
            mod=n%2;
            
            index = 0;
            
            if (mod==0)
            {
                for (int k=0 ; k<6 ; k++)
                {
                    p = m+nlP[k][0];
                    o = n+nlP[k][1];
                    if (p>=0 && p<width && o>=0 && o<height)
                    {
                        if (imout[o][p] != 0)
                        {
                            index += (int)Math.pow(2,k);
                        }    
                    }
                }
            }
            else
            {
                for (int k=0 ; k<6 ; k++)
                {
                    p = m+nlO[k][0];
                    o = n+nlO[k][1];
                    if (p>=0 && p<width && o>=0 && o<height)
                    {
                        if (imout[o][p] != 0)
                        {
                            index += (int)Math.pow(2,k);
                        }    
                    }
                }
            }
            if (tab_prune[index]==1) //point is removed from the skeleton
            {
                imout[n][m] = 0;
                mod=n%2;
                if (mod==0)
                {
                    for (int k=0 ; k<6 ; k++)
                    {
                        p = m+nlP[k][0];
                        o = n+nlP[k][1];
                        if (p>=0 && p<width && o>=0 && o<height)
                        {
                            if (imout[o][p] == 3)
                            {
                                Qx.push(p);
                                Qy.push(o);
                                imout[o][p] = 2;
                            }    
                        }
                    }
                }
                else
                {
                    for (int k=0 ; k<6 ; k++)
                    {
                        p = m+nlO[k][0];
                        o = n+nlO[k][1];
                        if (p>=0 && p<width && o>=0 && o<height)
                        {
                            if (imout[o][p] == 3)
                            {
                                Qx.push(p);
                                Qy.push(o);
                                imout[o][p] = 2;
                            }    
                        }
                    }
                }
            }
            else 
            {
                imout[n][m] = 3; //point remains on the skeleton
            }  
        }

        while (!tabX.empty())
        {
            if (imout[tabY.front()][tabX.front()]==3)
            {
                imout[tabY.front()][tabX.front()] = 1;
            }    
            tabX.pop();
            tabY.pop();
        }
    }
    
    /**
     * Returns the list of anchors.
     */
    public List<Coordinates> Anchors()
    {
        // Null until anchors are set; after a Filter call made with no anchors set, it is the
        // empty list used there.
        return anchors;
    }
    
    /**
     * Sets the list of anchors to be used for morphological skeletonization.
     * 
     * @param anchors 
     *        list of anchors to be used for morphological skeletonization.
     */
    public void Anchors(List<Coordinates> anchors)
    {
        // The caller's list is kept by reference, so later changes to it alter the anchors used by
        // the next Filter call.
        this.anchors = anchors;
    }

    @Override
    public int BorderEffectSizeX()
    {
        // No margin is reported: neighbours outside the frame are skipped rather than read, and
        // the output has the input's size.
        return 0;
    }

    @Override
    public int BorderEffectSizeY()
    {
        return 0;
    }
    
    @Override
    public int BorderEffectSizeZ()
    {
        return 0;
    }
    
    /**
     * Unsupported (yet).
     */
    @Override
    public ISkeleton Clone()
    {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    @Override
    public void Parameters(Object... parameters)
    {
        // A non-null argument that is not a List fails the cast with ClassCastException; null
        // passes the cast and is stored.
        if (parameters.length != 1)
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        
        Anchors((List)parameters[0]);
    }
    
    @Override
    public List<Object> Parameters()
    {
        // A one-element list holding the current anchors, which may be null.
        List<Object> params = new ArrayList(1);
        params.add(anchors);
        return params;
    }
}
