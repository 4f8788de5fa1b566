/*
 * Measures a 3D object stored in a single-channel DV, where every non-zero voxel is foreground.
 * Compute walks the linear buffer once in z, y, x order. For each foreground voxel it updates a
 * voxel count, coordinate sums for the centroid and the min/max corners of the bounding box. It
 * also decides whether the voxel lies on the object's boundary, first from the image edges and
 * then from neighbour offsets in the same buffer. Boundary voxels are collected in a
 * CoordinatesManager, and its point count becomes the surface. The result objects live in fields
 * that later calls reuse, so Compute must run before the getters or fields mean anything.
 */
package measures;

import dv.DV;

import java.util.ArrayList;

import mathematics.primitives.Box3D;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

/**
 * Holds the results of the most recent Compute call. Only Compute resets them, so one instance can
 * measure several images in turn.
 */
public class BasicMeasures3D {
	/**
	 * Number of non-zero voxels found by the last Compute; it stays 0 until Compute runs.
	 */
	private int Volume = 0;
	/**
	 * Number of voxels recorded in Boundary by the last Compute, so it depends on the connectivity
	 * flag that call used.
	 */
	private int Surface = 0;
	/**
	 * Created on the first Compute and then overwritten in place by later calls, so a caller
	 * holding this reference sees the newest box.
	 */
	public Box3D BoundingBox = null;
	/**
	 * Boundary voxels, each added with its coordinates and its linear buffer index. When it
	 * already exists, it is emptied at the start of each Compute.
	 */
	public CoordinatesManager Boundary = null;
	/**
	 * Mean x, y and z of the foreground voxels. Like BoundingBox, it is created once and then
	 * mutated.
	 */
	public Coordinate Centroid = null;

	/**
	 * Image dimensions copied from the last measured image; -1 means Compute has not run yet.
	 */
	private int SizeX = -1;
	private int SizeY = -1;
	private int SizeZ = -1;
	/**
	 * Connectivity flag of the last Compute that finished, so later code can tell which boundary
	 * rule produced Surface.
	 */
	protected boolean Last26 = false;
	
	/**
	 * TwentySixConnexe chooses the boundary rule. When true, only the 6 face neighbours are
	 * tested, so a voxel that touches background only across an edge or corner stays interior.
	 * When false, all 26 neighbours are tested. Throws before touching any field if the image has
	 * more than one channel. For an unsupported pixel type it throws only after the result objects
	 * have been reset.
	 */
	public void Compute(DV image, boolean TwentySixConnexe) {
		
		if(image.Channel != 1) {
			throw new IllegalArgumentException("Single channel DV required.");
		}
		
		SizeX = image.SizeX;
		SizeY = image.SizeY;
		SizeZ = image.SizeZ;

		// Offsets of the neighbouring voxels in the linear data buffer.
		final int top =  SizeX;
		// Signs follow the loop order: +1 is the next x, +SizeX the next y row and +LayerSize the
		// next z layer. These match pos, which the loops advance by one per voxel, only when
		// LayerSize equals SizeX * SizeY.
		final int bottom =  -SizeX;
		final int left =  -1;
		final int right =  1;
		final int front =  image.LayerSize;
		final int back =  -image.LayerSize;

		// Diagonal offsets are sums of the axis offsets. For SizeX 4 and LayerSize 12, voxel
		// (1,1,1) sits at pos 1 + 4 + 12 = 17, and backbottomleft is -12 - 4 - 1 = -17, which
		// reaches index 0, the voxel (0,0,0).
		final int topleft = top	+	left;	
		final int topright	= top	+	right;
		final int bottomleft=	bottom	+	left;
		final int bottomright=	bottom	+	right;
		final int fronttopleft=	front	+	top	+	left;
		final int fronttop=	front	+	top	;
		final int fronttopright=	front	+	top 	+	right;	
		final int frontright=	front	+		right;
		final int frontbottomright= front	+	bottom	+	right;
		final int frontbottom	= front	+	bottom	;
		final int frontbottomleft	= front	+	bottom	+	left;
		final int frontleft	= front	+		left;
		final int backtopleft	= back	+	top	+	left;
		final int backtop	= back	+	top	;
		final int backtopright	= back	+	top	+	right;
		final int backright	= back	+		right;
		final int backbottomright	= back	+	bottom	+	right;
		final int backbottom	= back	+	bottom	;
		final int backbottomleft	= back	+	bottom	+	left;
		final int backleft	= back	+		left;
		
		// Only the buffer that matches image.Type is fetched; the others stay null.
		byte[] bb = null;
		short[] sb = null;
		int[] ib = null;
		float[] fb = null;
		double[] db = null;
		
		if(Centroid == null){Centroid = new Coordinate(0.0,0.0,0.0);}
		if(BoundingBox == null){BoundingBox = new Box3D();}
		// The type check comes later, so an unsupported type leaves this all-zero box and an
		// emptied Boundary rather than the previous image's results.
		BoundingBox.setAll(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
		// A fresh manager starts from null. An existing one gets RemoveAll and CatchingArea(0), so
		// no points from an earlier image remain.
		if(Boundary == null){Boundary = new CoordinatesManager((ArrayList<int[]>) null);}
		else {Boundary.RemoveAll();Boundary.CatchingArea(0);}

		Volume = 0;
		// Minima start at the size, one past any valid index, and maxima start at 0, so the first
		// foreground voxel sets them all. With no foreground voxel, the box is written from these
		// start values (SizeX, SizeY, SizeZ, 0, 0, 0).
		int minx = SizeX;
		int miny = SizeY;
		int minz = SizeZ;
		int maxz = 0;
		int maxy = 0;
		int maxx = 0;
		int x,y,z;
		int pos;
		boolean add = false;
		// Coordinate sums are long because they grow with both the voxel count and the coordinate
		// values. A 1000-cubed image that is all foreground sums x to about 5e11, far past the int
		// range.
		long baryz=0,baryy=0,baryx=0;
		// The five cases are the same scan over different array types, so any change to the
		// boundary rule must be made in each of them.
		switch(image.Type) {
		case DV.TYPE_BYTE_GRAY:
			bb = image.getDataBufferByte(0);
			pos = 0;
			for(z = 0 ; z < SizeZ ; z++) {
				for(y = 0 ; y < SizeY ; y++) {
					for(x = 0 ; x< SizeX ; x++){
						// Any non-zero value is foreground, including negative values.
						if(0 != bb[pos]) {
							add = false;
							Volume++;
							baryx += x;
							baryy += y;
							baryz += z;
							if(x<minx) {minx=x;}
							if(y<miny) {miny=y;}
							if(z<minz) {minz=z;}
							if(x>maxx) {maxx=x;}
							if(y>maxy) {maxy=y;}
							if(z>maxz) {maxz=z;}
							// A voxel on any face of the image is always boundary. Testing this
							// first also keeps the neighbour lookups below inside the array,
							// because only interior voxels have all 26 neighbours in range.
							if(	(z == 0)  ||
								(y == 0)  ||
								(x == 0)  ||
								(z == SizeZ - 1)  ||
								(y == SizeY - 1)  ||
								(x == SizeX - 1)){add = true;}
							else{
								// The 6 face neighbours are tested under both rules, and the
								// else-if chain stops at the first background neighbour.
								if(0 == bb[pos + top]){add = true;}
								else if(0 == bb[pos + right]){add = true;}
								else if(0 == bb[pos + bottom]){add = true;}
								else if(0 == bb[pos + left]){add = true;}
								else if(0 == bb[pos + front]){add = true;}
								else if(0 == bb[pos + back]){add = true;}
								// Runs only when no face neighbour was background, so the 20 edge
								// and corner neighbours are examined only for voxels that still
								// look interior.
								if( !TwentySixConnexe && !add){
									if(0 == bb[pos + topright]){add = true;}
									else if(0 == bb[pos + topleft]){add = true;}
									else if(0 == bb[pos + bottomleft]){add = true;}
									else if(0 == bb[pos + bottomright]){add = true;}
									
									else if(0 == bb[pos + backtopright]){add = true;}
									else if(0 == bb[pos + backtop]){add = true;}
									else if(0 == bb[pos + backtopleft]){add = true;}
									else if(0 == bb[pos + backleft]){add = true;}
									else if(0 == bb[pos + backbottomleft]){add = true;}
									else if(0 == bb[pos + backbottom]){add = true;}
									else if(0 == bb[pos + backbottomright]){add = true;}
									else if(0 == bb[pos + backright]){add = true;}
									
									else if(0 == bb[pos + fronttopright]){add = true;}
									else if(0 == bb[pos + fronttop]){add = true;}
									else if(0 == bb[pos + fronttopleft]){add = true;}
									else if(0 == bb[pos + frontleft]){add = true;}
									else if(0 == bb[pos + frontbottomleft]){add = true;}
									else if(0 == bb[pos + frontbottom]){add = true;}
									else if(0 == bb[pos + frontbottomright]){add = true;}
									else if(0 == bb[pos + frontright]){add = true;}
									
								}
							}
							// pos is passed along with the coordinates so the boundary point keeps
							// its buffer index.
							if(add){Boundary.Add(x,y,z, pos);}
						}
						// pos advances for every voxel, foreground or not, so it stays in step
						// with x, y and z.
						pos++;
					}
				}
			}
			// Drops the local reference to the buffer once the scan is done.
			bb = null;
			break;
		// Same scan as the byte case. Short values are compared with 0 after promotion, so
		// negative shorts count as foreground.
		case DV.TYPE_SHORT_GRAY:
			sb = image.getDataBufferShort(0);
			pos = 0;
			for(z = 0 ; z < SizeZ ; z++) {
				for(y = 0 ; y < SizeY ; y++) {
					for(x = 0 ; x< SizeX ; x++){
						if(0 != sb[pos]) {
							add = false;
							Volume++;
							baryx += x;
							baryy += y;
							baryz += z;
							if(x<minx) {minx=x;}
							if(y<miny) {miny=y;}
							if(z<minz) {minz=z;}
							if(x>maxx) {maxx=x;}
							if(y>maxy) {maxy=y;}
							if(z>maxz) {maxz=z;}
							if(	(z == 0)  ||
								(y == 0)  ||
								(x == 0)  ||
								(z == SizeZ - 1)  ||
								(y == SizeY - 1)  ||
								(x == SizeX - 1)){add = true;}
							else{
								if(0 == sb[pos + top]){add = true;}
								else if(0 == sb[pos + right]){add = true;}
								else if(0 == sb[pos + bottom]){add = true;}
								else if(0 == sb[pos + left]){add = true;}
								else if(0 == sb[pos + front]){add = true;}
								else if(0 == sb[pos + back]){add = true;}
								if( !TwentySixConnexe && !add){
									if(0 == sb[pos + topright]){add = true;}
									else if(0 == sb[pos + topleft]){add = true;}
									else if(0 == sb[pos + bottomleft]){add = true;}
									else if(0 == sb[pos + bottomright]){add = true;}
									
									else if(0 == sb[pos + backtopright]){add = true;}
									else if(0 == sb[pos + backtop]){add = true;}
									else if(0 == sb[pos + backtopleft]){add = true;}
									else if(0 == sb[pos + backleft]){add = true;}
									else if(0 == sb[pos + backbottomleft]){add = true;}
									else if(0 == sb[pos + backbottom]){add = true;}
									else if(0 == sb[pos + backbottomright]){add = true;}
									else if(0 == sb[pos + backright]){add = true;}
									
									
									else if(0 == sb[pos + fronttopright]){add = true;}
									else if(0 == sb[pos + fronttop]){add = true;}
									else if(0 == sb[pos + fronttopleft]){add = true;}
									else if(0 == sb[pos + frontleft]){add = true;}
									else if(0 == sb[pos + frontbottomleft]){add = true;}
									else if(0 == sb[pos + frontbottom]){add = true;}
									else if(0 == sb[pos + frontbottomright]){add = true;}
									else if(0 == sb[pos + frontright]){add = true;}
								}
							}
							if(add){Boundary.Add(x,y,z, pos);}
						}
						pos++;
					}
				}
			}
			sb = null;
			break;
		// Same scan with an int buffer.
		case DV.TYPE_INT_GRAY:
			ib = image.getDataBufferInt(0);
			pos = 0;
			for(z = 0 ; z < SizeZ ; z++) {
				for(y = 0 ; y < SizeY ; y++) {
					for(x = 0 ; x< SizeX ; x++){
						if(0 != ib[pos]) {
							add = false;
							Volume++;
							baryx += x;
							baryy += y;
							baryz += z;
							if(x<minx) {minx=x;}
							if(y<miny) {miny=y;}
							if(z<minz) {minz=z;}
							if(x>maxx) {maxx=x;}
							if(y>maxy) {maxy=y;}
							if(z>maxz) {maxz=z;}
							if(	(z == 0)  ||
								(y == 0)  ||
								(x == 0)  ||
								(z == SizeZ - 1)  ||
								(y == SizeY - 1)  ||
								(x == SizeX - 1)){add = true;}
							else{
								if(0 == ib[pos + top]){add = true;}
								else if(0 == ib[pos + right]){add = true;}
								else if(0 == ib[pos + bottom]){add = true;}
								else if(0 == ib[pos + left]){add = true;}
								else if(0 == ib[pos + front]){add = true;}
								else if(0 == ib[pos + back]){add = true;}
								if( !TwentySixConnexe && !add){
									if(0 == ib[pos + topright]){add = true;}
									else if(0 == ib[pos + topleft]){add = true;}
									else if(0 == ib[pos + bottomleft]){add = true;}
									else if(0 == ib[pos + bottomright]){add = true;}
									
									else if(0 == ib[pos + backtopright]){add = true;}
									else if(0 == ib[pos + backtop]){add = true;}
									else if(0 == ib[pos + backtopleft]){add = true;}
									else if(0 == ib[pos + backleft]){add = true;}
									else if(0 == ib[pos + backbottomleft]){add = true;}
									else if(0 == ib[pos + backbottom]){add = true;}
									else if(0 == ib[pos + backbottomright]){add = true;}
									else if(0 == ib[pos + backright]){add = true;}
									
									else if(0 == ib[pos + fronttopright]){add = true;}
									else if(0 == ib[pos + fronttop]){add = true;}
									else if(0 == ib[pos + fronttopleft]){add = true;}
									else if(0 == ib[pos + frontleft]){add = true;}
									else if(0 == ib[pos + frontbottomleft]){add = true;}
									else if(0 == ib[pos + frontbottom]){add = true;}
									else if(0 == ib[pos + frontbottomright]){add = true;}
									else if(0 == ib[pos + frontright]){add = true;}
									
								}
							}
							if(add){Boundary.Add(x,y,z, pos);}
						}
						pos++;
					}
				}
			}
			ib = null;
			break;
		// Same scan with a float buffer.
		case DV.TYPE_FLOAT_GRAY:
			fb = image.getDataBufferFloat(0);
			pos = 0;
			for(z = 0 ; z < SizeZ ; z++) {
				for(y = 0 ; y < SizeY ; y++) {
					for(x = 0 ; x< SizeX ; x++){
						// With floating-point data, -0.0 equals 0 and counts as background, while
						// NaN is unequal to 0 and counts as foreground.
						if(0 != fb[pos]) {
							add = false;
							Volume++;
							baryx += x;
							baryy += y;
							baryz += z;
							if(x<minx) {minx=x;}
							if(y<miny) {miny=y;}
							if(z<minz) {minz=z;}
							if(x>maxx) {maxx=x;}
							if(y>maxy) {maxy=y;}
							if(z>maxz) {maxz=z;}
							if(	(z == 0)  ||
								(y == 0)  ||
								(x == 0)  ||
								(z == SizeZ - 1)  ||
								(y == SizeY - 1)  ||
								(x == SizeX - 1)){add = true;}
							else{
								if(0 == fb[pos + top]){add = true;}
								else if(0 == fb[pos + right]){add = true;}
								else if(0 == fb[pos + bottom]){add = true;}
								else if(0 == fb[pos + left]){add = true;}
								else if(0 == fb[pos + front]){add = true;}
								else if(0 == fb[pos + back]){add = true;}
								if( !TwentySixConnexe && !add){
									if(0 == fb[pos + topright]){add = true;}
									else if(0 == fb[pos + topleft]){add = true;}
									else if(0 == fb[pos + bottomleft]){add = true;}
									else if(0 == fb[pos + bottomright]){add = true;}
									
									else if(0 == fb[pos + backtopright]){add = true;}
									else if(0 == fb[pos + backtop]){add = true;}
									else if(0 == fb[pos + backtopleft]){add = true;}
									else if(0 == fb[pos + backleft]){add = true;}
									else if(0 == fb[pos + backbottomleft]){add = true;}
									else if(0 == fb[pos + backbottom]){add = true;}
									else if(0 == fb[pos + backbottomright]){add = true;}
									else if(0 == fb[pos + backright]){add = true;}
									
									else if(0 == fb[pos + fronttopright]){add = true;}
									else if(0 == fb[pos + fronttop]){add = true;}
									else if(0 == fb[pos + fronttopleft]){add = true;}
									else if(0 == fb[pos + frontleft]){add = true;}
									else if(0 == fb[pos + frontbottomleft]){add = true;}
									else if(0 == fb[pos + frontbottom]){add = true;}
									else if(0 == fb[pos + frontbottomright]){add = true;}
									else if(0 == fb[pos + frontright]){add = true;}
									
								}
							}
							if(add){Boundary.Add(x,y,z, pos);}
						}
						pos++;
					}
				}
			}
			fb = null;
			break;
		// Same scan with a double buffer; the -0.0 and NaN behaviour of the float case holds here
		// as well.
		case DV.TYPE_DOUBLE_GRAY:
			db = image.getDataBufferDouble(0);
			pos = 0;
			for(z = 0 ; z < SizeZ ; z++) {
				for(y = 0 ; y < SizeY ; y++) {
					for(x = 0 ; x< SizeX ; x++){
						if(0 != db[pos]) {
							add = false;
							Volume++;
							baryx += x;
							baryy += y;
							baryz += z;
							if(x<minx) {minx=x;}
							if(y<miny) {miny=y;}
							if(z<minz) {minz=z;}
							if(x>maxx) {maxx=x;}
							if(y>maxy) {maxy=y;}
							if(z>maxz) {maxz=z;}
							if(	(z == 0)  ||
								(y == 0)  ||
								(x == 0)  ||
								(z == SizeZ - 1)  ||
								(y == SizeY - 1)  ||
								(x == SizeX - 1)){add = true;}
							else{
								if(0 == db[pos + top]){add = true;}
								else if(0 == db[pos + right]){add = true;}
								else if(0 == db[pos + bottom]){add = true;}
								else if(0 == db[pos + left]){add = true;}
								else if(0 == db[pos + front]){add = true;}
								else if(0 == db[pos + back]){add = true;}
								if( !TwentySixConnexe && !add){
									if(0 == db[pos + topright]){add = true;}
									else if(0 == db[pos + topleft]){add = true;}
									else if(0 == db[pos + bottomleft]){add = true;}
									else if(0 == db[pos + bottomright]){add = true;}
									
									else if(0 == db[pos + backtopright]){add = true;}
									else if(0 == db[pos + backtop]){add = true;}
									else if(0 == db[pos + backtopleft]){add = true;}
									else if(0 == db[pos + backleft]){add = true;}
									else if(0 == db[pos + backbottomleft]){add = true;}
									else if(0 == db[pos + backbottom]){add = true;}
									else if(0 == db[pos + backbottomright]){add = true;}
									else if(0 == db[pos + backright]){add = true;}
									
									else if(0 == db[pos + fronttopright]){add = true;}
									else if(0 == db[pos + fronttop]){add = true;}
									else if(0 == db[pos + fronttopleft]){add = true;}
									else if(0 == db[pos + frontleft]){add = true;}
									else if(0 == db[pos + frontbottomleft]){add = true;}
									else if(0 == db[pos + frontbottom]){add = true;}
									else if(0 == db[pos + frontbottomright]){add = true;}
									else if(0 == db[pos + frontright]){add = true;}
									
								}
							}
							if(add){Boundary.Add(x,y,z, pos);}
						}
						pos++;
					}
				}
			}
			db = null;
			break;
		// Any other type throws, after Centroid, BoundingBox and Boundary have already been reset.
		default :
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	
		// Surface is the count of boundary voxels. The 26-neighbour test used when the flag is
		// false checks a superset of neighbours, so for the same image it gives a count at least
		// as large as the 6-neighbour test.
		Surface = Boundary.NbPoints();
		// Averages as doubles. With no foreground voxel, Volume is 0 and each coordinate becomes
		// 0.0 / 0.0, which is NaN. For example, foreground voxels at x 2 and 5 give baryx 7,
		// Volume 2 and Centroid.X 3.5.
		Centroid.X = (double)baryx / (double) Volume;
		Centroid.Y = (double)baryy / (double) Volume;
		Centroid.Z = (double)baryz / (double) Volume;
		// Passed as the three minima followed by the three maxima, all inclusive voxel indices. A
		// single voxel at (3,4,5) gives both corners at (3,4,5).
		BoundingBox.setAll(minx, miny, minz, maxx, maxy,maxz);
		// Set last, so it records the flag only when the scan finished without throwing.
		Last26 = TwentySixConnexe;
	}
	
	/**
	 * Returns the stored count; only Compute recalculates it.
	 */
	public int getVolume() {	return Volume;}
	public int getSurface() {return Surface;}

}
