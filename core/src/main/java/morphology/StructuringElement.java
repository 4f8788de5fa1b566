/*
 * Builds the set of pixel offsets, each with a weight, that morphological and distance filters
 * visit around a centre pixel. The shape comes from a type code and an order, or from a mask given
 * directly. Most shapes are first drawn into the boolean grid data, which one of the BuildList
 * methods turns into the point array se, the same points in list, and the forward and backward
 * arrays, and then releases. CHAMFER and MONTANARI instead build se directly by mirroring one
 * octant, and split it into two halves. Callers then run PreComputePositions to turn each offset
 * into a buffer offset for a given image width and channel count, and read the arrays through the
 * getters.
 */
package morphology;

import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mathematics.Bresenham;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;
import mathematics.primitives.pointsTiTi.PointI;

import morphology.fastMorphology.DilateHexagon;
import morphology.fastMorphology.DilateOctagon;

public class StructuringElement {
	
	/**
	 * Tolerance added to distance limits so that points lying exactly on a radius are kept despite
	 * floating-point rounding.
	 */
	protected final double Epsilon = 0.001;

	/**
	 * Type codes are negative so they stay apart from the degree values 0 to 179 that Orientation
	 * holds for segments; Orientation reuses SQUARE to mean "not a segment".
	 */
	public static final int SQUARE = -1;
    public static final int DISK = -2;
    
    public static final int DIAGONAL135 = -3;
    public static final int DIAGONAL45 = -4;
    public static final int HORIZONTAL = -5;
    public static final int VERTICAL = -6;
    
    public static final int CUSTOMIZED = -7;

    public static final int DIAMOND = -8;

    public static final int HEXAGON = -9;
    public static final int OCTAGON = -10;
    
    public static final int SEGMENT = -11;
    public static final int EMPTY = -12;
    
    public static final int LBP = -13;
    public static final int CHAMFER = -14;
    public static final int MONTANARI = -15;

    /**
     * Half-width of the shape; BuildListChamfer overwrites it with the largest X offset found in
     * backward.
     */
    private int Order = 0;
    private int Type = 0;
    
    private int Orientation = SQUARE; // Only for segment. Square = not a segment.

    // Size is the side size and is equal to Order*2+1
    private int Size = 0;

    /**
     * Extent of the point set along each axis, twice the largest absolute offset plus one, so
     * every offset fits when the weights are laid out in a grid.
     */
    private int SizeX = 0, SizeY = 0;
    
    /**
     * Rewritten by the BuildList methods, setLinearWeigths, GenerateIntArray, GenerateDoubleArray
     * and ComputeSumOfWeights, so it reflects whichever of these ran last.
     */
    private double SumOfWeights = 0.0;

    /**
     * Only needed during construction; each BuildList variant sets it to null when done, while
     * dataint and datadouble are rebuilt later from se on request.
     */
    private boolean[][] data = null;
    private int[][] dataint = null;
    private double[][] datadouble = null;

    /**
     * In the BuildList paths, list and se hold the same objects in the same order, so
     * getCoordinates(i) and getSE()[i] name the same point.
     */
    private List<CoordinatesWeighted> list = new ArrayList<CoordinatesWeighted>(113);
    private CoordinatesWeighted[] se = null;

    private boolean Iterable = false;
    
    private boolean useFastestAlgorithmOC = false;
    
    private boolean IntWeights = false;

    // True if Size(SE) > Size(Forward requiered) + Size(Backward requiered) + 1.
    private boolean Heavy = false;
    
    // Forward and Backward algorithms lists
    private CoordinatesWeighted[] forward = null;
    private CoordinatesWeighted[] backward = null;

    /**
     * Width and channel count used by the last PreComputePositions call; -1 makes sure the first
     * call always computes.
     */
    private int width = -1;
    private int channels = -1;
    
    /**
     * True only while every point has the same Wi and Wd; CheckIfFlat sets it, while
     * BuildListChamfer and setLinearWeigths clear it.
     */
    private boolean Flat = true;
  

    // Creates 2D structuring element.
    // Parameters must be (int Order, int Type), (int Order, int Type, int extra) or (int[][] base, int CHAMFER).
    public StructuringElement(Object...parameters) {
    	
    	// Only the parameter count is checked here; a wrong argument type fails with a
    	// ClassCastException when it is cast below.
    	if (parameters.length != 2 && parameters.length != 3)
    		throw new IllegalArgumentException("2 or 3 parameters required.");
    	
    	// For CHAMFER the first parameter is the int[][] base, not an order. Type is still 0 at
    	// this point, so setOrder allocates the grid for every other type, EMPTY and MONTANARI
    	// included.
    	if ((Integer) parameters[1] != CHAMFER)
    		setOrder((Integer) parameters[0]);
    	
		switch ((Integer) parameters[1]) {
		case SQUARE:
			MakeSquare();
			break;
		case DIAMOND:
			MakeDiamond();
			break;
		case DISK:
			MakeDisk();
			break;
		case HEXAGON:
			MakeHexagon();
			break;
		case OCTAGON:
			MakeOctagon();
			break;
		case DIAGONAL135:
		case DIAGONAL45:
		case HORIZONTAL:
		case VERTICAL:
			if (parameters.length != 2)
				throw new IllegalArgumentException("Exactly 2 parameters required (int Order, int Type).");
			Make((Integer) parameters[1]);
			break;
    	case SEGMENT:
    		if (parameters.length != 3)
    			throw new IllegalArgumentException("Exactly 3 parameters required (int Order, int Type, int Orientation)."); 
    		MakeSegment((Integer) parameters[2]);
    		break;
    	// No point set is built: list stays empty and se, forward and backward stay null.
    	case EMPTY:
    		Type = EMPTY;
    		Orientation = SQUARE;
    		Iterable = false;
    		break;
    	case LBP:
    		if (parameters.length != 3)
    			throw new IllegalArgumentException("Exactly 3 parameters required (int Order/Radius, int Type, int nbPoint)."); 
   			MakeLBP((Integer) parameters[2]);
   			break;
   		case CHAMFER:
   			if (parameters.length != 2)
    			throw new IllegalArgumentException("Exactly 2 parameters required (int[][] base, int Type)."); 
    		MakeChamfer((int[][]) parameters[0]);
   			break;
    	case MONTANARI:
    		if (parameters.length != 2)
    			throw new IllegalArgumentException("Exactly 2 parameters required (int Order, int Type).");
    		MakeMontanari();
    		break;
		default:
			throw new IllegalArgumentException("Default, type not supported: " + Type);
		}
    	
    }
   

    // Customized structuring element from integers. 0 is hollowed/unused.
    public StructuringElement(int[][] Mask) {

    	Iterable = false;
    	// Size is the larger mask side and Order is half of it, for example 5 and 2 for a 3x5
    	// mask, but BuildList centres each axis on that axis's own half-length.
    	Size = Math.max(Mask.length, Mask[0].length);
    	Order = Size>>1;
    	Type = CUSTOMIZED;
    	data = new boolean[Mask.length][Mask[0].length];
    	for (int y = 0 ; y < Mask.length ; y++)
    		for (int x = 0 ; x < Mask[0].length ; x++)
    			data[y][x] = 0 != Mask[y][x];
    	Orientation = SQUARE;
    	
    	BuildList(Mask);
    	
    }

 
    // Customized structuring element from doubles. 0.0 is hollowed/unused.
    public StructuringElement(double[][] Mask) {

    	Iterable = false;
    	Size = Math.max(Mask.length, Mask[0].length);
    	Order = Size>>1;
    	Type = CUSTOMIZED;
    	data = new boolean[Mask.length][Mask[0].length];
    	for (int y = 0 ; y < Mask.length ; y++)
    		for (int x = 0 ; x < Mask[0].length ; x++)
    			data[y][x] = 0.0 != Mask[y][x];
    	Orientation = SQUARE;
    	
    	BuildList(Mask);
    	
    }


	// Flat customized structuring element, true cells are used.
    public StructuringElement(boolean[][] Mask) {

    	Iterable = false;
    	Size = Math.max(Mask.length, Mask[0].length);
    	Order = Size>>1;
    	Type = CUSTOMIZED;
    	// The caller's array is kept by reference; BuildList only reads it, then drops the
    	// reference.
    	data = Mask;
    	Orientation = SQUARE;

    	BuildList();

    }

    /**
     * Drops the internal arrays and the list. After this call the getters return null and getList
     * returns null, so the element cannot be used again.
     */
    public void Kill() {
    	data = null;
    	datadouble = null;
    	list.clear();
    	list = null;
    	if (se != null) Arrays.fill(se, null);
    	se = null;
    	if (forward != null) Arrays.fill(forward, null);
    	forward = null;
    	if (backward != null) Arrays.fill(backward, null);
    	backward = null;
    }

    
    private void setOrder (int Order) {

    	if (Order <= 0) throw new IllegalArgumentException("Order <= 0");

    	this.Order = Order;
        // The side is odd so there is a centre cell, for example Order 3 gives a 7x7 grid.
        Size = (Order << 1) + 1;

        if (Type == EMPTY || Type == MONTANARI) return;
        
        data = new boolean[Size][Size];
        ArrayOperations.Fill(data, false);

    }


    // SQUARE
	private void MakeSquare() {

		// The grid must already exist, which setOrder ensures when the constructor runs it before
		// this method.
		if (data == null) throw new NullPointerException("Set dimensions before construction.");

		ArrayOperations.Fill(data, true);
		Type = SQUARE;
		Iterable = true;
		Orientation = SQUARE;

    	BuildList();

	}


    // DIAMOND
	private void MakeDiamond() {

		if (data == null) throw new NullPointerException("Set dimensions before construction.");

		ArrayOperations.Fill(data, false);

		int i;
		// Row i, and its mirror row 2*Order-i, holds the 2i+1 cells centred on column Order; the
		// middle row is then filled in full. For Order 2 the row widths are 1, 3, 5, 3, 1.
		for (i = 0 ; i < Order; i++)
			for (int j = -i ; j < i+1 ; j++)
				data[i][Order+j] = data[2*Order-i][Order+j] = true;
		for (i = 0 ; i < Size ; i++)
			data[Order][i] = true;
		Type = DIAMOND;
		Iterable = true;
		Orientation = SQUARE;

    	BuildList();

	}


    // DISK
	private void MakeDisk() {

		if (data == null) throw new NullPointerException("Set dimensions before construction.");

		Metric distances = new Euclidian();
		
		// A cell is kept when its Euclidean distance to the centre (Order, Order) is below
		// Order+Epsilon. For Order 2, cell (0,2) at distance 2 is kept, while (0,1) at about 2.236
		// and the corner at about 2.83 are dropped.
		for (int i = 0 ; i < Size ; i++)
			for (int j = 0 ; j < Size ; j++)
				data[i][j] = distances.Distance((double) j, (double) i, 0.0, (double) Order, (double) Order, 0.0) < Order+Epsilon;
		distances = null;
        Iterable = false;
        Type = DISK;
        Orientation = SQUARE;

    	BuildList();

    }


    // OCTAGON
	private void MakeOctagon() {

		DilateOctagon dilate = new DilateOctagon();
		
		// The image is s times larger than the shape so that the dilation stays inside it. Only
		// the bounding box of set pixels is kept afterwards, so the margin never reaches data.
		int s = 5;
		BufferedImage im = new BufferedImage(s*Order*2+1, s*Order*2+1, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage res = ImageNew.Same(im);
		
		// A single seed pixel dilated once by the octagon (square then both diagonals, as the fast
		// octagon filters do) yields the octagon; the result is copied back into im.
		im.getRaster().setSample(s*Order+1, s*Order+1, 0, 1);
		
		dilate.Filter(im, Order, res, 1);
		ImageNew.Copy(res, im);
		
		// Get boundings (minx, miny, maxx, maxy) and generate data array.
		int minx = im.getWidth(), miny = im.getHeight(), maxx = 0, maxy = 0;
		for (int y = 0 ; y < im.getHeight() ; y++)
			for (int x = 0 ; x < im.getWidth() ; x++)
				if (im.getRaster().getSample(x, y, 0) == 1) {
					if (minx > x) minx = x;
					if (miny > y) miny = y;
					if (maxx < x) maxx = x;
					if (maxy < y) maxy = y;
				}
				
		data = null;
		// The grid is the bounding box of the pixels set to 1, so its size follows the octagon the
		// filter produced rather than Order directly.
		data = new boolean[maxy-miny+1][maxx-minx+1];
		for (int y = 0 ; y < data.length ; y++)
			for (int x = 0 ; x < data[0].length ; x++)
				data[y][x] = (im.getRaster().getSample(x+minx, y+miny, 0) == 1);
		// Size takes only the row count, on the premise that the octagon's box is square.
		Size = data.length; // same square.
		
        Iterable = true;
        Type = OCTAGON;
        Orientation = SQUARE;
        
        BuildList();

        dilate = null;
        im = null;
	}


    // HEXAGON
	private void MakeHexagon() {

		// Just call dilate implementation, with a black point at the center.
		
		BufferedImage im = new BufferedImage((Order<<1)+5, (Order<<1)+5, BufferedImage.TYPE_BYTE_GRAY);
		// The seed sits at the centre of a (2*Order+5)-pixel square, leaving room around a shape
		// of radius Order.
		im.getRaster().setSample(im.getWidth()>>1, im.getHeight()>>1, 0, 1);
		BufferedImage res = ImageNew.Same(im);
		
		byte[] bbin = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
		byte[] bbres = ((DataBufferByte)res.getRaster().getDataBuffer()).getData();
		
		DilateHexagon dilate = new DilateHexagon();
		// The filter works on the raw byte arrays, one byte per pixel in a single-band gray image,
		// and writes its result into bbres.
		dilate.Filter(new Object[]{bbin}, im.getWidth(), im.getHeight(), 1, DilateHexagon.TYPE_BYTE, Order, new Object[]{bbres}, 1);
		dilate.Kill();
		dilate = null;

		// Get boundings (minx, miny, maxx, maxy) and generate data array.
		int minx = im.getWidth(), miny = im.getHeight(), maxx = 0, maxy = 0;
		// pos walks bbres in row order, so pos equals y*width+x for this one-byte-per-pixel
		// raster.
		for (int y = 0, pos = 0 ; y < im.getHeight() ; y++)
			for (int x = 0 ; x < im.getWidth() ; x++, pos++)
				if (bbres[pos] != 0) {
					if (minx > x) minx = x;
					if (miny > y) miny = y;
					if (maxx < x) maxx = x;
					if (maxy < y) maxy = y;
				}

		bbres = null;
		bbin = null;
				
		data = null;
		data = new boolean[maxy-miny+1][maxx-minx+1];
		for (int y = 0 ; y < data.length ; y++)
			for (int x = 0 ; x < data[0].length ; x++)
				data[y][x] = (res.getRaster().getSample(x+minx, y+miny, 0) != 0);

        Type = HEXAGON;
        // Unlike the octagon, the hexagon's box can have different sides, so Size takes the larger
        // one.
        Size = Math.max(data.length, data[0].length);
        Iterable = true;
        Orientation = SQUARE;

        BuildList();

        dilate = null;
        res = null;
        im = null;
	}


    // VERTICAL, HORIZONTAL, DIAGONAL
    private void Make(int Type) {

		if (data == null) throw new NullPointerException("Set dimensions before construction.");

		ArrayOperations.Fill(data, false);

        switch (Type) {
	    	case VERTICAL:
	    		Orientation = 90;
	            for (int i = 0 ; i < Size ; i++)
	                data[i][Order] = true;
	            break;
	        case HORIZONTAL:
	        	Orientation = 0;
	            for (int i = 0 ; i < Size ; i++)
	                data[Order][i] = true;
	            break;
	        case DIAGONAL45:
	        	Orientation = 45;
	            // Column Size-i-1 runs from the top-right corner of the grid to the bottom-left
	            // one; DIAGONAL135 below uses the main diagonal instead.
	            for (int i = 0 ; i < Size ; i++)
	                data[i][Size - i - 1] = true;
	            break;
	        case DIAGONAL135:
	        	Orientation = 135;
	            for (int i = 0 ; i < Size ; i++)
	                data[i][i] = true;
	            break;
	        default:
	        	throw new IllegalArgumentException("Default, bad type (only multiples of 45 degres are supported): " + Type); 
        }

        Iterable = true;
        this.Type = Type;

    	BuildList();

    }

    
    // SEGMENT
    private void MakeSegment(int Orientation) {
		if (Orientation < 0 || 180 <= Orientation)
			throw new IllegalArgumentException("Orientation must be into [0, 180[.");

    	switch (Orientation) {
	    	case 0:
	        	Make(HORIZONTAL);
	        	return;
	    	case 45:
	        	Make(DIAGONAL45);
	        	return;
	    	case 90:
	        	Make(VERTICAL);
	        	return;
	    	case 135:
	    		Make(DIAGONAL135);
	        	return;
	    	default:
	        	break;
    	}
        
    	// Multiples of 45 degrees use exact grid lines. Other angles draw a Bresenham line from
    	// the origin to a point about Size away, at 180 minus Orientation. For Orientation 120
    	// with Order 2, the angle is 60 degrees and the endpoint is (int)(2.5+0.5)=3,
    	// (int)(4.33+0.5)=4.
    	double angle = Math.toRadians(180-Orientation);

        double x = Size*Math.cos(angle);
       	double y = Size*Math.sin(angle);
       	// For 60 degrees the endpoint is truncated instead of rounded; every other angle adds 0.5
       	// before the int cast.
       	double round = Orientation == 60 ? 0.0 : 0.5;
       	List<PointI> liste = Bresenham.Points(0, 0, (int) (x+round), (int) (y+round));
       	
        // The first Order+1 line points, the origin included, are placed from the centre and
        // mirrored through it, giving a symmetric segment of 2*Order+1 cells.
        for (int i = 0 ; i <= Order ; i++) {
        	PointI p = liste.get(i);
        	data[Order + p.getY()][Order + p.getX()] = true;
        	data[Order - p.getY()][Order - p.getX()] = true;
        	p = null;
        }
        liste = null;

        Type = SEGMENT;
        Iterable = false;
        this.Orientation = Orientation;

    	BuildList();
    	
    }


    // LBP
    private void MakeLBP(int nbPoints) {
    	
		if (data == null) throw new NullPointerException("Set dimensions before construction.");

		switch (nbPoints) {
			case 4:  break;
			case 8:
				// Diagonal neighbours sit at the rounded Order*cos(45). For Order 3 this is
				// (int)(2.121+0.5)=2, which sets cells (1,1), (1,5), (5,1) and (5,5).
				int diag = (int)(Order*Math.cos(Math.PI/4.0)+0.5);
				data[Order+diag][Order+diag] = true;
	    		data[Order+diag][Order-diag] = true;
	    		data[Order-diag][Order+diag] = true;
	    		data[Order-diag][Order-diag] = true;
	    		break;
			default: throw new IllegalArgumentException("Number of points not supported."); 
		}

		// The four axis ends at distance Order are used for both 4 and 8 points.
		data[0][Order] = true;
		data[2*Order][Order] = true;
		data[Order][0] = true;
		data[Order][2*Order] = true;
		
		Iterable = false;
		Type = LBP;
		Orientation = SQUARE;
		IntWeights = true;

		BuildListLBP(nbPoints);

	}

    
    // Builds the full chamfer mask from its base (one octant), by symmetries.
    private void MakeChamfer(int[][] base) {

    	// Each base row is {x, y, weight} for one octant, and the first two rows must be the (1,0)
    	// and (1,1) neighbours, because the mirroring below counts on their positions.
    	if (base[0][0] != 1 || base[0][1] != 0)
    		throw new IllegalArgumentException("The base first element must be [1, 0, ].");
    	if (base[1][0] != 1 || base[1][1] != 1)
    		throw new IllegalArgumentException("The base second element must be [1, 1, ].");
		
    	// With n base rows, the half made of upper octants holds 4n-3 points and the full mask
    	// 8n-8. For n=2 these are 5 and 8, the 3x3 neighbourhood.
    	int half = (base.length<<2)-3;

    	se = new CoordinatesWeighted[(base.length<<3)-8];
    	int pos = 0;
		// The base rows come first, then the rows swapped across the diagonal (the first two are
		// skipped because (1,1) is its own mirror), then (0,1) from the first row: 2n-1 points in
		// total.
		for (int i = 0 ; i < base.length ; i++) {
			se[pos++] = new CoordinatesWeighted(base[i][0], base[i][1], 0, -1, base[i][2]);
		}
		for (int i = 2 ; i < base.length ; i++) {
			se[pos++] = new CoordinatesWeighted(base[i][1], base[i][0], 0, -1, base[i][2]); // diag
		}
		se[pos++] = new CoordinatesWeighted(base[0][1], base[0][0], 0, -1, base[0][2]); // diag
		
		// The points are mirrored across the vertical axis, except the last one, (0,1), which is
		// its own mirror. For n=2 this adds (-1,1) and then (-1,0).
		for (int i = pos-2 ; i >= 0 ; i--) {
			CoordinatesWeighted coord = se[i];
			se[pos++] = new CoordinatesWeighted(-coord.X, coord.Y, 0, -1, coord.Wi);
			coord = null;
		}

		if (pos != half)
			throw new Error("pos != half. Must not occur.");
		
		// The upper half is mirrored across the horizontal axis, except index half-1, (-1,0), and
		// index 0, (1,0), whose y is 0. For n=2 this adds (-1,-1), (0,-1) and (1,-1).
		for (int i = half-2 ; i >= 1 ; i--) {
			CoordinatesWeighted coord = se[i];
			se[pos++] = new CoordinatesWeighted(coord.X, -coord.Y, 0, -1, coord.Wi);
			coord = null;
		}
		
		if (pos != se.length)
			throw new Error("pos != se.length ("+pos+" "+se.length+". Must not occur.");
			
		// list is filled from se so both keep the same order.
		for (CoordinatesWeighted cw : se)
			list.add(cw);
	
   	 	Iterable = false;
		Type = CHAMFER;
		Orientation = SQUARE;
		IntWeights = true;

		BuildListChamfer();
   		
    }
    
    
    private void MakeMontanari() {
    	
    	int basesize = 0;
    	
    	// The search covers the octant x >= y inside a radius of Order+1 from the origin.
    	int Radius = Order+1;
		boolean[][] visible = new boolean[Radius][Radius]; 
		Metric distances = new Euclidian();

		// Visible points on the symetry plane.
    	for (int y = 0 ; y < Radius ; y++)
			for (int x = 0 ; x < Radius ; x++)
				if (x >= y) {
					visible[y][x] = true;
					if (distances.Distance(0.0, 0.0, 0.0, (double) x, (double) y, 0.0) > Radius+Epsilon)
						visible[y][x] = false;
				}
				else
					visible[y][x] = false;
    	
		// Visible points from the symetry plane.
    	for (int x = 1 ; x < Radius ; x++)
            for (int y = 0 ; y < x+1 ; y++)
            	if (visible[y][x]) {
            		basesize++;
            		for (int i = 2 ; i*y < Radius &&  i*x < Radius; i++) {
            			visible[i*y][i*x] = false;
            		}
            	}
    	
		visible[0][0] = false;
    	
        // Sized as in MakeChamfer. Filling se row by row puts (1,0) first and (1,1) second, the
        // order that the mirroring below requires. Weights are Euclidean lengths, for example 1
        // and about 1.414 for Order 1.
        int half = (basesize<<2)-3;

     	se = new CoordinatesWeighted[(basesize<<3)-8];
    	int pos = 0;
        for (int y = 0 ; y < Radius ; y++)
            for (int x = 0 ; x < Radius ; x++)
            	if (visible[y][x]) {
            		se[pos++] = new CoordinatesWeighted(x, y, 0, -1, distances.Distance(0.0, 0.0, 0.0, (double) x, (double) y, 0.0));
            	}
        distances = null;

		for (int i = 2 ; i < basesize ; i++) {
			CoordinatesWeighted coord = se[i];
			se[pos++] = new CoordinatesWeighted(coord.Y, coord.X, 0, -1, coord.Wd); // diag
			coord = null;
		}
		se[pos++] = new CoordinatesWeighted(se[0].Y, se[0].X, 0, -1, se[0].Wd); // diag
		for (int i = pos-2 ; i >= 0 ; i--) {
			CoordinatesWeighted coord = se[i];
			se[pos++] = new CoordinatesWeighted(-coord.X, coord.Y, 0, -1, coord.Wd);
			coord = null;
		}

		for (int i = half-2 ; i >= 1 ; i--) {
			CoordinatesWeighted coord = se[i];
			se[pos++] = new CoordinatesWeighted(coord.X, -coord.Y, 0, -1, coord.Wd);
			coord = null;
		}
 
		for (CoordinatesWeighted cw : se)
			list.add(cw);
        
	
   	 	Iterable = false;
		Type = MONTANARI;
		Orientation = SQUARE;
		IntWeights = false;

		BuildListChamfer();
		
	}


    // Flat weights.
	private void BuildList() {

    	// Offsets are measured from each axis's half-length, so for 5 columns the columns 0 to 4
    	// map to X from -2 to 2, and for 4 columns to X from -2 to 1.
    	int datalength2 = data.length>>1;
    	int data0length2 = data[0].length>>1;

    	ArrayFeatures af = new ArrayFeatures();
    	SumOfWeights = af.Integral(data);
    	af = null;

    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
        			list.add(new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, 1));
    	
    	// SizeX and SizeY come from the largest absolute offset. In the 4-column case the largest
    	// is 2, so SizeX is 5, which is wider than the mask.
    	SizeY = SizeX = 0;
    	CoordinatesWeighted cw;
    	
    	se = new CoordinatesWeighted[list.size()];
    	for (int i = 0 ; i < se.length ; i++) {
    		cw = list.get(i);
    		if (SizeX < Math.abs(cw.X)) SizeX = Math.abs(cw.X);
    		if (SizeY < Math.abs(cw.Y)) SizeY = Math.abs(cw.Y);
    		se[i] = cw;
    	}
    	
    	SizeX = (SizeX<<1)+1;
    	SizeY = (SizeY<<1)+1;
    	
    	// Count requiered:
    	int nb = 0;
    	// For each horizontal run of true cells, forward keeps its last cell and backward keeps
    	// the cell just left of its first one. These are the cells gained and lost when the window
    	// moves one pixel to the right. For the row 0 1 1 0 1 with half 2, forward gets X 0 and 2,
    	// and backward gets X -2 and -1.
    	for (boolean[] data1 : data)
    		for (int j = 0 ; j < data1.length ; j++)
    			if (data1[j])
        			if (j == data1.length-1)
        				nb++;
        			else if (!data1[j+1])
        				nb++;
    	// Forward:
    	forward = new CoordinatesWeighted[nb];
    	nb = 0;
    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
    				if (j == data[0].length-1)
        				forward[nb++] = new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, 1);
    				else if (!data[i][j+1])
    					forward[nb++] = new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, 1);
    	// Backward:
    	nb = 0;
    	for (boolean[] data1 : data)
    		for (int j = 0 ; j < data1.length ; j++)
    			if (data1[j])
        			if (j == 0)
        				nb++;
        			else if (!data1[j-1])
        				nb++;
    	backward = new CoordinatesWeighted[nb];
    	nb = 0;
    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
    				if (j == 0)
    					backward[nb++] = new CoordinatesWeighted(j-data0length2-1, i-datalength2, 0, -1, 1);
    				else if (!data[i][j-1])
    					backward[nb++] = new CoordinatesWeighted(j-data0length2-1, i-datalength2, 0, -1, 1);
    	
    	// Count if Size(SE) > Size(Forward requiered) + Size(Backward requiered) + 1. 
    	Heavy = se.length > forward.length+backward.length+1;
    	
    	// For a 5x5 square the 25 points exceed the 5 forward, 5 backward and 1 extra, so it is
    	// Heavy; a 3-cell horizontal line (3 against 1+1+1) is not.
    	if (backward.length != forward.length)
    		throw new IllegalArgumentException("The structuring element is not symetric. Number of pixel in forward different of backward.");
  
    	IntWeights = true;
    	
    	CheckIfFlat();
    	
    	// Note: forward and backward points coordinates are relative to the center of the structuring element (0, 0).
    	data = null;
	}


    // CUSTOMIZED INTEGER
	private void BuildList(int[][] weights) {

    	// Same steps as the flat BuildList, except that each point, forward and backward entry
    	// carries its mask value as an int weight; zero cells are already excluded through data.
    	int datalength2 = data.length>>1;
    	int data0length2 = data[0].length>>1;

    	ArrayFeatures af = new ArrayFeatures();
    	SumOfWeights = af.Integral(weights);
    	af = null;

    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
        			list.add(new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, weights[i][j]));
    	
    	SizeY = SizeX = 0;
    	CoordinatesWeighted cw;
    	
    	se = new CoordinatesWeighted[list.size()];
    	for (int i = 0 ; i < se.length ; i++) {
    		cw = list.get(i);
    		if (SizeX < Math.abs(cw.X)) SizeX = Math.abs(cw.X);
    		if (SizeY < Math.abs(cw.Y)) SizeY = Math.abs(cw.Y);
    		se[i] = cw;
    	}
    	
       	SizeX = (SizeX<<1)+1;
    	SizeY = (SizeY<<1)+1;
    	
    	// Count requiered:
    	int nb = 0;
    	for (boolean[] data1 : data)
    		for (int j = 0 ; j < data1.length ; j++)
    			if (data1[j])
        			if (j == data1.length-1)
        				nb++;
        			else if (!data1[j+1])
        				nb++;
    	// Forward:
    	forward = new CoordinatesWeighted[nb];
    	nb = 0;
    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
    				if (j == data[0].length-1)
        				forward[nb++] = new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, weights[i][j]);
    				else if (!data[i][j+1])
    					forward[nb++] = new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, weights[i][j]);
    	// Backward:
    	nb = 0;
    	for (boolean[] data1 : data)
    		for (int j = 0 ; j < data1.length ; j++)
    			if (data1[j])
        			if (j == 0)
        				nb++;
        			else if (!data1[j-1])
        				nb++;
    	backward = new CoordinatesWeighted[nb];
    	nb = 0;
    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
    				if (j == 0)
    					backward[nb++] = new CoordinatesWeighted(j-data0length2-1, i-datalength2, 0, -1, weights[i][j]);
    				else if (!data[i][j-1])
    					backward[nb++] = new CoordinatesWeighted(j-data0length2-1, i-datalength2, 0, -1, weights[i][j]);
    	
    	// Count if Size(SE) > Size(Forward requiered) + Size(Backward requiered) + 1. 
    	Heavy = se.length > forward.length+backward.length+1;
    	
    	if (backward.length != forward.length)
    		throw new IllegalArgumentException("The structuring element is not symetric. Number of pixel in forward different of backward.");
  
    	IntWeights = true;
    	
    	CheckIfFlat();
    	
    	// Note: forward and backward points coordinates are relative to the center of the structuring element (0, 0).
    	data = null;

	}
	

    // CUSTOMIZED DOUBLE
	private void BuildList(double[][] weights) {

    	// Same steps as the int version, with double weights, so IntWeights is left false.
    	int datalength2 = data.length>>1;
    	int data0length2 = data[0].length>>1;

    	ArrayFeatures af = new ArrayFeatures();
    	SumOfWeights = af.Integral(weights);
    	af = null;

    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
        			list.add(new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, weights[i][j]));
    	
    	SizeY = SizeX = 0;
    	CoordinatesWeighted cw;
    	
    	se = new CoordinatesWeighted[list.size()];
    	for (int i = 0 ; i < se.length ; i++) {
    		cw = list.get(i);
    		if (SizeX < Math.abs(cw.X)) SizeX = Math.abs(cw.X);
    		if (SizeY < Math.abs(cw.Y)) SizeY = Math.abs(cw.Y);
    		se[i] = cw;
    	}

    	SizeX = (SizeX<<1)+1;
    	SizeY = (SizeY<<1)+1;
    	
    	// Count requiered:
    	int nb = 0;
    	for (boolean[] data1 : data)
    		for (int j = 0 ; j < data1.length ; j++)
    			if (data1[j])
	    			if (j == data1.length-1)
	    				nb++;
	    			else if (!data1[j+1])
	    				nb++;
    	// Forward:
    	forward = new CoordinatesWeighted[nb];
    	nb = 0;
    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
    				if (j == data[0].length-1)
        				forward[nb++] = new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, weights[i][j]);
    				else if (!data[i][j+1])
    					forward[nb++] = new CoordinatesWeighted(j-data0length2, i-datalength2, 0, -1, weights[i][j]);
    	// Backward:
    	nb = 0;
    	for (boolean[] data1 : data)
    		for (int j = 0 ; j < data1.length ; j++)
    			if (data1[j])
        			if (j == 0)
        				nb++;
        			else if (!data1[j-1])
        				nb++;
    	backward = new CoordinatesWeighted[nb];
    	nb = 0;
    	for (int i = 0 ; i < data.length ; i++)
    		for (int j = 0 ; j < data[0].length ; j++)
    			if (data[i][j])
    				if (j == 0)
    					backward[nb++] = new CoordinatesWeighted(j-data0length2-1, i-datalength2, 0, -1, weights[i][j]);
    				else if (!data[i][j-1])
    					backward[nb++] = new CoordinatesWeighted(j-data0length2-1, i-datalength2, 0, -1, weights[i][j]);
    	
    	// Count if Size(SE) > Size(Forward requiered) + Size(Backward requiered) + 1. 
    	Heavy = se.length > forward.length+backward.length+1;
    	
    	if (backward.length != forward.length)
    		throw new IllegalArgumentException("The structuring element is not symetric. Number of pixel in forward different of backward.");
  
    	IntWeights = false;

    	CheckIfFlat();
    	
    	// Note: forward and backward points coordinates are relative to the center of the structuring element (0, 0).
    	data = null;

	}


    // LBP
    private void BuildListLBP(int nbPoints) {
    	
    	// The sum is taken from data, which at this point holds exactly the nbPoints cells set by
    	// MakeLBP.
    	ArrayFeatures af = new ArrayFeatures();
    	SumOfWeights = af.Integral(data);
    	af = null;

		int anglestart;
    	switch (nbPoints) {
			case 4:  anglestart = 90; break;
			case 8:  anglestart = 135; break;
			default: throw new IllegalArgumentException("Number of points not supported."); 
		}
    	// The angle goes down by 360/nbPoints from the start angle until it wraps back to it,
    	// producing nbPoints points. For 4 points and Order 3 these are (0,3), (3,0), (0,-3) and
    	// (-3,0).
    	int angle = anglestart, step = 360/nbPoints, nb = 0;
    	se = new CoordinatesWeighted[nbPoints];
       	do {
            double dx = Order*Math.cos(Math.toRadians(angle));
            double dy = Order*Math.sin(Math.toRadians(angle));
            // Rounding is half away from zero. At 135 degrees with Order 3, -2.121 becomes
            // (int)(-2.621)=-2, matching the diagonal cells set in MakeLBP.
            int x = (int) (dx < 0 ? dx-0.5 : dx+0.5);
            int y = (int) (dy < 0 ? dy-0.5 : dy+0.5);
            CoordinatesWeighted cw = new CoordinatesWeighted(x, y, 0, -1, 1);
            list.add(cw);
            se[nb] = cw;
            angle -= step;
            if (angle < 0) angle += 360;
            nb++;
            cw = null;
       	} while(angle != anglestart);
       	
       	SizeX = SizeY = (Order<<1)+1;
       		
        // forward and backward stay null for LBP, which is why PreComputePositions tests forward
        // before using it.
        Heavy = false;
        
    	CheckIfFlat();

        data = null;
       	
    }


    // CHAMFER
	private void BuildListChamfer() {

		// The first half of se, the points with y > 0 plus (1,0) in the order built above, becomes
		// backward, and the rest becomes forward. For the 3x3 chamfer, backward is (1,0), (1,1),
		// (0,1), (-1,1).
		int half = se.length>>1;
		
		backward = new CoordinatesWeighted[half];
    	for (int x = 0, pos = 0 ; x < backward.length ; x++, pos++)
    		backward[pos] = se[x];
    	forward = new CoordinatesWeighted[half];
    	for (int x = half, pos = 0 ; x < se.length ; x++, pos++)
    		forward[pos] = se[x];
		
		// Order is reset to the largest X in backward, so a 3x3 chamfer reports Order 1 and sizes
		// 3.
		Order = 0;
		for (CoordinatesWeighted cw : backward)
			if (Order < cw.X) Order = cw.X;
		
		SizeX = SizeY = (Order<<1)+1;
			
		Heavy = false;
		
    	Flat = false;
    	
    }
    
    
    public void setLinearWeigths(int step) {
    	
    	// Integer weights fall off linearly with the rounded distance. d is the rounded distance
    	// plus one, and the farthest point gets 1. For a 3x3 square with step 2: d is 1 at the
    	// centre and 2 elsewhere (1.414 rounds to 1), MAX is 5, so the centre gets 3 and the
    	// others get 1, for a sum of 11. Only Wi changes.
    	int max = 0;
    	Metric metric = new Euclidian();
    	for (CoordinatesWeighted cw : se) {
    		int d = (int) (metric.Distance((double) cw.X, (double) cw.Y, 0.0, 0.0, 0.0, 0.0)+0.5)+1;
    		if (max < d) max = d;
    	}
    	SumOfWeights = 0;
    	int MAX = max*step+1;
    	for (CoordinatesWeighted cw : se) {
    		int d = (int) (metric.Distance((double) cw.X, (double) cw.Y, 0.0, 0.0, 0.0, 0.0)+0.5)+1;
    		cw.Wi = MAX-step*d;
    		SumOfWeights += cw.Wi;
    	}
    	metric = null;
    	Flat = false;

    }
    
    
    public boolean CheckIfFlat() {
    	
    	// se must hold at least one point; every point is compared to the first on both Wd and Wi.
    	double wd = se[0].Wd;
    	int wi = se[0].Wi;
		for (int i = 1 ; i < se.length ; i++) {
			if (Double.compare(wd, se[i].Wd) != 0 || wi != se[i].Wi) {
				Flat = false;
				return Flat;
			}
		}
    	Flat = true;
		return Flat;
    	
    }
    

    public void GenerateIntArray() {

    	// The grid is centred on (SizeX/2, SizeY/2), and cells with no point stay 0; SumOfWeights
    	// is replaced by the grid total.
    	dataint = new int[SizeY][SizeX];
    	int dx = SizeX>>1;
    	int dy = SizeY>>1;
    	
    	for (CoordinatesWeighted cw : se)
    		dataint[dy+cw.Y][dx+cw.X] = cw.Wi;
    	
    	ArrayFeatures af = new ArrayFeatures();
    	SumOfWeights = af.Integral(dataint);
    	af = null;
    	
    }


    public void GenerateDoubleArray() {
    	
    	// The same layout as GenerateIntArray, filled with Wd instead of Wi.
    	datadouble = new double[SizeY][SizeX];
    	int dx = SizeX>>1;
    	int dy = SizeY>>1;
    	
    	for (CoordinatesWeighted cw : se)
    		datadouble[dy+cw.Y][dx+cw.X] = cw.Wd;

    	ArrayFeatures af = new ArrayFeatures();
    	SumOfWeights = af.Integral(datadouble);
    	af = null;

    }
    
    
    public void PreComputePositions(int width) {
    	
    	// Single-channel shortcut.
    	PreComputePositions(width, 1);
    	
    }
    
    
    // Compute pixel positions from x, y coordinates for each direction (positions relative to the start of the image).
    // If useless, return immediatly.
    public void PreComputePositions(int width, int nbChannels) {
    	
    	// The recomputation is skipped whenever the width and nbChannels equal the last ones.
    	if (this.width == width && this.channels == nbChannels) return; // useless computation
    	
    	// Pos is the offset in an interleaved buffer; for X=-1, Y=1, width 100 and 3 channels it
    	// is (-1+100)*3=297.
    	for (CoordinatesWeighted cw : se)
    		cw.Pos = (cw.X + cw.Y*width)*nbChannels;
    	if (forward != null) {
    		for (CoordinatesWeighted cw : forward)
    			cw.Pos = (cw.X + cw.Y*width)*nbChannels;
    		for (CoordinatesWeighted cw : backward)
    			cw.Pos = (cw.X + cw.Y*width)*nbChannels;
    	}
    	
    	this.width = width;
    	this.channels = nbChannels;
    }
    
    
    /**
     * -1 until PreComputePositions has run once.
     */
    public int LastWidth() { return width; }
    
    
    public void ComputeSumOfWeights() {
    	
    	// Sums only the Wd fields, ignoring Wi.
    	SumOfWeights = 0.0;
    	for (CoordinatesWeighted cw : se)
    		SumOfWeights += cw.Wd;
    	
    }
    


	//\\Getters-Setters//\\
	public List<CoordinatesWeighted> getList() {
		// These getters return the internal list and arrays themselves, so changes made by a
		// caller change this element.
		return list;
	}
	
	
	public CoordinatesWeighted getCoordinates(int i) {
		return list.get(i);
	}
	
	
	public Iterator<CoordinatesWeighted> getListIterator() {
		return list.iterator();
	}
	
	
	public CoordinatesWeighted[] getSE() {
		return se;
	}
	
	
	public CoordinatesWeighted[] getForward() {
		return forward;
	}
	
	
	public CoordinatesWeighted[] getBackward() {
		return backward;
	}
	
	
	public int getOrder() {
		return Order;
	}
	
	
	public int getType() {
		return Type;
	}
	
	
	public int getOrientation() {
		return Orientation;
	}
	
	
	public int getSizeX() {
		return SizeX;
	}
	
	
	public int getSizeY() {
		return SizeY;
	}
	
	
	public int getSize() {
		return Size;
	}
	
	
	public double getSumOfWeights() {
		return SumOfWeights;
	}
	
	
	public boolean isIterable() {
		return Iterable;
	}
	
	
	public boolean isHeavy() {
		return Heavy;
	}

	
	public boolean isFlat() {
		return Flat;
	}
	
	
	public boolean hasIntWeights() {
		return IntWeights;
	}
	
	
	public boolean useFastestAlgorithmOC() {
		return useFastestAlgorithmOC;
	}
	
	
	// /\\Getters-Setters//\\
	
	
	public void ForceNonIterable() {
		Iterable = false;
	}
	
	
	public void ForceNonHeavy() {
		Heavy = false;
	}
	
	
	public void FastestAlgorithmOC(boolean use) {
		useFastestAlgorithmOC = use;
	}
	

	public int[][] getWeightsInt() {

		// Built on the first call and cached, so weight changes made later, for example by
		// setLinearWeigths, do not appear in the returned grid; building it also resets
		// SumOfWeights.
		if (dataint == null)
			GenerateIntArray();
		
		return dataint;
		
	}


	public double[][] getWeightsDouble() {

		if (datadouble == null)
			GenerateDoubleArray();
		
		return datadouble;
		
	}


	public void appendTo(Appendable out) throws IOException {
		
		// Writes the order and the type name, plus the angle for segments, for example "2 SEGMENT
		// 30". For CHAMFER and MONTANARI, the order written is the one derived in
		// BuildListChamfer.
		out.append(Order+" ");
		
		switch (Type) {
	    	case CUSTOMIZED: out.append("CUSTOMIZED"); break;
	    	case SQUARE: out.append("SQUARE"); break;
	    	case DIAMOND: out.append("DIAMOND"); break;
	    	case DISK: out.append("DISK"); break;
	    	case HORIZONTAL: out.append("HORIZONTAL"); break;
	    	case VERTICAL: out.append("VERTICAL"); break;
	    	case DIAGONAL45: out.append("DIAGONAL45"); break;
	    	case DIAGONAL135: out.append("DIAGONAL135"); break;
	    	case SEGMENT: out.append("SEGMENT"); break;
	    	case HEXAGON: out.append("HEXAGON"); break;
	        case OCTAGON: out.append("OCTAGON"); break;
	        case EMPTY: out.append("EMPTY"); break;
	        case LBP: out.append("LBP"); break;
	        case CHAMFER: out.append("CHAMFER"); break;
	        case MONTANARI: out.append("MONTANARI"); break;
	 	default: throw new IllegalArgumentException("Default, type not supported: " + Type + ". Must not occured!");
		}
		
		if (Type == SEGMENT)
			out.append(" " + Orientation);
		
	}

	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder(113);
		
		// Appending to a StringBuilder does not throw IOException, so the catch only satisfies the
		// appendTo signature.
		try {
			this.appendTo(sb);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
		
	}
	
	
	public StructuringElement Clone() {
		
		StructuringElement clone = null;
		
		// The copy is rebuilt from the type and its parameters, and custom masks and chamfers
		// cannot be rebuilt that way. EMPTY returns at once because it has no points to copy.
		switch (Type) {
		case CHAMFER:
		case CUSTOMIZED:
			throw new IllegalStateException("Type not supported (yet): " + Type);
		case EMPTY:
			return new StructuringElement(Order, Type);
		case SQUARE:
		case DIAGONAL45:
		case DIAGONAL135:
		case DIAMOND:
		case DISK:
		case HORIZONTAL:
		case HEXAGON:
		case MONTANARI:
		case OCTAGON:
		case VERTICAL:
			clone = new StructuringElement(Order, Type);
			break;
		case LBP:
			// An LBP element has 4 or 8 points, so se.length gives back its point count.
			clone = new StructuringElement(Order, Type, se.length);
			break;
		case SEGMENT:
			clone = new StructuringElement(Order, Type, Orientation);
			break;
		default:
			throw new IllegalStateException("Default, unknown type: " + Type);
		}

		// Weights and positions are copied index by index, relying on the rebuilt element listing
		// its points in the same order. The clone's cached width stays -1, so its next
		// PreComputePositions call recomputes Pos.
		CoordinatesWeighted[] seclone = clone.getSE();
		CoordinatesWeighted coordclone, coord;
		for (int i = 0 ; i < se.length ; i++) {
			coordclone = seclone[i];
			coord = se[i];
			coordclone.Wi = coord.Wi;
			coordclone.Wd = coord.Wd;
			coordclone.Pos = coord.Pos;
			coord = null;
			coordclone = null;
		}
		
		if (forward != null) {
			seclone = clone.getForward();
			for (int i = 0 ; i < forward.length ; i++) {
				coordclone = seclone[i];
				coord = forward[i];
				coordclone.Wi = coord.Wi;
				coordclone.Wd = coord.Wd;
				coordclone.Pos = coord.Pos;
				coord = null;
				coordclone = null;
			}
			seclone = clone.getBackward();
			for (int i = 0 ; i < backward.length ; i++) {
				coordclone = seclone[i];
				coord = backward[i];
				coordclone.Wi = coord.Wi;
				coordclone.Wd = coord.Wd;
				coordclone.Pos = coord.Pos;
				coord = null;
				coordclone = null;
			}
		}
		
		// The clone keeps this element's sum, whether its weights are held in Wi or in Wd.
		clone.SumOfWeights = SumOfWeights;
		
		return clone;
		
	}
	
	
}
