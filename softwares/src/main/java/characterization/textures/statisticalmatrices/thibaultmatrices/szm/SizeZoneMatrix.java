package characterization.textures.statisticalmatrices.thibaultmatrices.szm;

import arrays.ArrayFeatures;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageComparator;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Iterator;
import java.util.List;

import mathematics.Maths;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import processing.reducer.ColorReducer;

/** The grey-level-size-zone matrix is also known as the suface-area matrix. It describes sizes of areas (size-zones) having a specific color.
* S refers to biggest area size.
*/
public class SizeZoneMatrix {
    /** number of gray levels */
    protected int nbGrayLevel = -1;
    /** number of size bins */
    protected int nbSizes = -1;
    /** max size */
    protected int Width = -1;
    /** matrix */
    protected double matrix[][] = null;
    /** reduced image */
    protected BufferedImage Reduced = null;
    /** reduced 3D image */
    protected DV Reduced3D = null;
    
    /** Connected Component Labeling */
    protected ConnectedComponentLabeling ccl = new UnionFindCcl();
    /** color reducer to reduce the image into a new intensity space */
    protected ColorReducer reducer = null;
    /** value not considered for features computation */
    protected int ForbiddenValue = -1;
    /** neighbourhood: true for 8-connexity in 2D, 26-connexity in 3D */
    protected boolean EightConnex = true;
    
    protected ArrayFeatures AF = new ArrayFeatures();
    
    /** Use it when you have finished with this object and want to reclaim its memory */
    public synchronized void Kill() {
        matrix = null;
        Reduced = null;
        if(Reduced3D!=null) Reduced3D.Kill();
        Reduced3D = null;
        
        ccl.Kill();
        ccl = null;
        
        reducer = null;
        AF = null;
    }
    
    public void FillMatrix(BufferedImage image,BufferedImage mask, int nbGrayLevel, int nbSizes, ColorReducer reducer, int ForbiddenValue, boolean EightConnex){
        if(!ImageTools.isGrayLevel(image)) throw new IllegalArgumentException("Only gray level images supported.");
        if((nbGrayLevel < 2) || (!Maths.isPowerOf(nbGrayLevel, 2))) throw new IllegalArgumentException("Incorrect gray level number: "+nbGrayLevel+", wished [2...2^N[");
        
        this.nbGrayLevel = nbGrayLevel;
        this.nbSizes = nbSizes;
        this.reducer = reducer;
        this.ForbiddenValue = ForbiddenValue;
        this.EightConnex = EightConnex;
        
        // sizeZone matrix
        if(Maths.isDyadic(nbGrayLevel) < 0) throw new IllegalArgumentException("The gray level number must be dyadic (a power of 2): "+nbGrayLevel);
        
        Reduced = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);
        // Pixels outside the mask are forced to 0 in the reduced image, so they join the
        // background that the labeling below ignores.
        if(mask!=null) ImageComparator.Compare(mask, "!=", 0, Reduced, 0, Reduced);
        // Label 0 is the background value here, so reduced colors of zones must be at least 1; the
        // matrix rows use color-1.
        ccl.Label(Reduced, 0, EightConnex);
        FillMatrix(Reduced,ccl);
    }
    
    /** Compute the features from an image.
     * 
     * @param ImageReduced must be reduced before.
     */
    public void FillMatrix(BufferedImage ImageReduced, ConnectedComponentLabeling Ccl){
        if(!ImageTools.isGrayLevel(ImageReduced)) throw new IllegalArgumentException("Only gray level images supported.");
        
        Reduced = ImageReduced;
        // The size and color tables come from the Ccl argument, which must already have
        // labeled the image.
        int Sizes[] = Ccl.Sizes();
        // The largest size skips index 0, the background entry of the size table.
        int Largeur = AF.Maximum(Sizes, 1, Sizes.length);
        // Sizes are binned by integer division; e.g. largest zone 25 pixels with nbSizes 10 gives
        // Width 3, bins 0..2, zones of 0-9, 10-19 and 20-25 pixels.
        Width = (Largeur / nbSizes) + 1;
        
        matrix = null;
        matrix = new double[nbGrayLevel][Width];
        int i;
        
        switch (Reduced.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] bytecolors = (byte[]) Ccl.Colors();
                
                for(i=1;i<Sizes.length;i++)
                    matrix[(bytecolors[i] & 0xFF) - 1][Sizes[i] / nbSizes] += 1;
                
                bytecolors = null;
                break;
                
            case BufferedImage.TYPE_USHORT_GRAY:
                short[] shortcolors = (short[]) Ccl.Colors();
                
                for(i=1;i<Sizes.length;i++)
                    matrix[(shortcolors[i] & 0xFFFF) - 1][Sizes[i] / nbSizes] += 1;

                shortcolors = null;
                break;
                
            default:
                // other image types give an integer color table.
                int colors[] = (int[]) Ccl.Colors();
                
                for(i=1;i<Sizes.length;i++)
                    matrix[colors[i] - 1][Sizes[i] / nbSizes] += 1;
                
                colors = null;
                break;
        }
        
        Sizes = null;
    }
    
    /** Compute the features from an image. Works with an array view of a connected components map such java.awt.BufferedImage.
     * 
     * @param sizes array of component sizes, the index is the label value in the map
     * @param colors correspond to the reduced color of each label, the index is the label value
     * @param used must be true for label to take into account in those previous arrays, and false for labels which must be ignored.
     */
    public void FillMatrix(int []sizes,int colors[],boolean used[]){
        
        // Only used labels set the maximum, so Width covers just the zones inside the current
        // selection; with none used Width is 1 and the matrix stays all zero.
        int Largeur = 0;
        for(int i=1;i<sizes.length;i++)
            if(used[i])
                if(Largeur < sizes[i])
                    Largeur = sizes[i];
        
        Width = (Largeur / nbSizes) + 1;
        
        matrix = null;
        matrix = new double[nbGrayLevel][Width];
        
        for(int i=1;i<sizes.length;i++)
            if(used[i]) matrix[colors[i] - 1][sizes[i] / nbSizes] += 1;
    }
    
    /** corresponds to the number of pixels in each shape
     */
    public void FillMatrix(List<BufferedImage> list){
        int nb = 0;
        BufferedImage shape = null;
        // One size per shape image: each image in the list is taken as one zone, whose color is
        // its first non-zero pixel.
        int Sizes[] = new int[list.size()];
        Iterator<BufferedImage> iter = list.iterator();
        WritableRaster wr = null;
        
        int Largeur = 0;
        while(iter.hasNext()){
            shape = iter.next();
            wr = shape.getRaster();
            
            if(!ImageTools.isGrayLevel(shape)) throw new IllegalArgumentException("Only gray level image required.");

            int width = shape.getWidth();
            int height = shape.getHeight();
            Sizes[nb] = 0;
            
            for(int y=0;y<height;y++)
                for(int x=0;x<width;x++)
                    if(wr.getSample(x,y,0) > 0) Sizes[nb]++;
            
            if(Largeur < Sizes[nb]) Largeur = Sizes[nb];
            
            wr = null;
            shape = null;
            nb++;
        }
        
        Width = (Largeur / nbSizes) + 1;
        
        matrix = null;
        matrix = new double[nbGrayLevel][Width];
        
        for(int i=0;i<nb;i++)
            matrix[FindColor(list.get(i)) - 1][Sizes[i] / nbSizes] += 1;
    }
   
    
    
    public void FillMatrix(DV dv,int nbGrayLevel, int BinSizes, ColorReducer reducer, int ForbiddenValue, boolean EightConnex){
        
        if((nbGrayLevel < 2) || (!Maths.isPowerOf(nbGrayLevel, 2))) throw new IllegalArgumentException("Incorrect gray level number: "+nbGrayLevel+", wished [2...2^N[");
        
        this.nbGrayLevel = nbGrayLevel;
        nbSizes = BinSizes;
        this.reducer = reducer;
        this.ForbiddenValue = ForbiddenValue;
        this.EightConnex = EightConnex;
        
        // assign new memory only if needed
        if((Reduced3D == null) || (!DvTools.areDimensionsAndTypeEqual(dv,Reduced3D))){
            Reduced3D = null;
            Reduced3D = DvNew.Same(dv);
        }
        
        reducer.Reduce(dv, Reduced3D, nbGrayLevel, ForbiddenValue);
        
        switch (dv.Type) {
            case DV.TYPE_BYTE_GRAY:
                ccl.Label(Reduced3D.getDataBufferByte(0), Reduced3D.SizeX, Reduced3D.SizeY, Reduced3D.SizeZ, (byte)0, EightConnex);
                break;
            case DV.TYPE_SHORT_GRAY:
                ccl.Label(Reduced3D.getDataBufferShort(0), Reduced3D.SizeX, Reduced3D.SizeY, Reduced3D.SizeZ, (short)0, EightConnex);
                break;
            // Other types are labeled through the volume itself: an int volume gives an int color
            // table, and a type the labeling does not support throws.
            default:
                ccl.Label(Reduced3D, 0, EightConnex);
                break;
        }
        
        FillMatrix(Reduced3D,ccl);
    }
    
    
    /** Compute the features from a 3D image.
     * 
     * @param DvReduced must be reduced before.
     */
    public void FillMatrix(DV DvReduced,ConnectedComponentLabeling Ccl){
        Reduced3D = DvReduced;
        
        int Sizes[] = Ccl.Sizes();
        int Largeur = AF.Maximum(Sizes, 1, Sizes.length);
        
        Width = (Largeur / nbSizes) + 1;
        
        matrix = null;
        matrix = new double[nbGrayLevel][Width];
        
        switch (Reduced3D.Type) {
            case DV.TYPE_BYTE_GRAY:
                byte[] bytecolors = (byte[]) Ccl.Colors();
                
                for(int i=1;i<Sizes.length;i++)
                    matrix[(bytecolors[i] & 0xFF) - 1][Sizes[i] / nbSizes] += 1;
                
                bytecolors = null;
                break;
                
            case DV.TYPE_SHORT_GRAY:
                short[] shortcolors = (short[]) Ccl.Colors();
                
                for(int i=1;i<Sizes.length;i++)
                    matrix[(shortcolors[i] & 0xFFFF) - 1][Sizes[i] / nbSizes] += 1;

                shortcolors = null;
                break;
                
            default:
                // other types give an integer color table.
                int colors[] = (int[]) Ccl.Colors();
                
                for(int i=1;i<Sizes.length;i++)
                    matrix[colors[i] - 1][Sizes[i] / nbSizes] += 1;
                
                colors = null;
                break;
        }
    }
       
    
    public void Compute(BufferedImage image,BufferedImage mask, int ForbiddenValue, int nbCPU){
        FillMatrix(image,mask, nbGrayLevel, nbSizes, reducer, ForbiddenValue, EightConnex);
    }
    
    /** The order of parameters is:
     * nbGrayLevel, nbSizes, reducer, ForbiddenValue, EightConnex
     */
    public void Parameters(Object ... parameters){
        // Casts follow the documented order; a wrong type at any position throws
        // ClassCastException and a null number throws on unboxing.
        if(parameters.length != 5) throw new IllegalArgumentException("5 parameters required.");
        
        nbGrayLevel = (Integer)parameters[0];
        nbSizes = (Integer)parameters[1];
        reducer = (ColorReducer)parameters[2];
        ForbiddenValue = (Integer)parameters[3];
        EightConnex = (Boolean)parameters[4];
    }
    
    /** get the first color found on shape.
     * color must be > 0.
     */
    private int FindColor(BufferedImage image){
        WritableRaster wr = image.getRaster();
        
        final int width = image.getWidth();
        final int height = image.getHeight();
        
        for(int y=0;y<height;y++)
            for(int x=0;x<width;x++)
                if(wr.getSample(x,y,0) > 0) 
                    return(wr.getSample(x,y,0));
        
        // A shape without any positive pixel has no color, which FillMatrix(List) cannot place in
        // a row.
        throw new Error("Color not found. This error must not occured.");
    }
    
    /** get the matrix.
     */
    public double [][] getMatrix(){
        return(matrix);
    }
    
    
    
    @Override
    public String toString(){
        // The capacity is only an initial guess; the builder grows as needed.
        StringBuilder sb = new StringBuilder(nbGrayLevel * nbSizes * 3);
        
        for(int j=0;j<nbGrayLevel;j++){
            for(int i=0;i<Width;i++) sb.append(matrix[j][i]).append(" ");
            sb.append("\n");
        }
        
        return(sb.toString());
    }
}
