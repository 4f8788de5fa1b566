package geometry.convexhull;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

class ConvexHullTest {

	/** An L: the rectangle x 4..11, y 3..14 without its corner x 8..11, y 3..8 (72 pixels). */
	private static BufferedImage L() {
		BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		// The corner is kept only where x < 8 or y > 8.
		for(int y=3; y<15; y++) for(int x=4; x<12; x++) if(x<8 || 8<y) im.getRaster().setSample(x, y, 0, 255);
		return im;
	}

	private static Set<String> Vertices(List<Coordinates> hull) {
		Set<String> set = new TreeSet<>();
		for(Coordinates c : hull) set.add(c.X + "," + c.Y);
		return set;
	}

	@Test
	void hullOfAnL() {
		// The slanted hull side runs from (7, 3) to (11, 9) across the notch of the L.
		Set<String> expected = new TreeSet<>(List.of("4,3", "7,3", "11,9", "11,14", "4,14"));
		// Graham is left out: it picks its inner point at random, so grahamHullOfAnL runs it many times.
		for(ConvexHull hull : new ConvexHull[]{new JShull()}) {
			// The hull must be the same with no reduction and with 8- and 4-sided reductions.
			for(AklToussaint akl : new AklToussaint[]{null, new AklToussaint(8), new AklToussaint(4)}) {
				String name = hull.getClass().getSimpleName() + " " + (akl==null ? "-" : akl.Polygon());
				hull.Compute(L(), akl);
				hull.ComputeProperties(L(), 1);
				assertEquals(expected, Vertices(hull.getHull()), name);
				// 28 lattice points on the outline, 4 more where the slanted side is digitised.
				assertEquals(32, hull.getPerimeter(), name);
				// The 72 pixels of the L plus 10 in its notch.
				assertEquals(82, hull.getSurface(), name);
				assertEquals(1, hull.getNcce(), name);
				// (9, 7) is in the notch, inside the hull; (5, 10) is on the L itself.
				assertEquals(255, hull.getDifferences().getRaster().getSample(9, 7, 0), name);
				assertEquals(0, hull.getDifferences().getRaster().getSample(5, 10, 0), name);
			}
		}
	}

	/** Graham's random inner point is never on a line through hull points, so every run gives the L's hull. */
	@Test
	void grahamHullOfAnL() {
		Set<String> expected = new TreeSet<>(List.of("4,3", "7,3", "11,9", "11,14", "4,14"));
		// 300 runs so that the random inner point varies.
		for(int run=0; run<300; run++) {
			Graham hull = new Graham();
			hull.Compute(L(), null);
			hull.ComputeProperties(L(), 1);
			assertEquals(expected, Vertices(hull.getHull()), "run " + run);
			assertEquals(82, hull.getSurface(), "run " + run);
		}
	}

	@Test
	void grahamHullOfASinglePoint() {
		Graham hull = new Graham();
		// A single point must not loop forever; the preemptive timeout stops the test if it does.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> hull.Compute(new ArrayList<>(List.of(new Coordinates(2, 2))), null));
		assertEquals(Set.of("2,2"), Vertices(hull.getHull()));
	}

	@Test
	void aklToussaintReduction() {
		List<Coordinates> points = new ArrayList<>();
		// Corners of a 10 x 10 square, two inner points ((5, 5), (3, 4)) and two edge points ((5,
		// 0), (10, 7)).
		int[][] xy = {{5, 5}, {0, 0}, {10, 0}, {10, 10}, {0, 10}, {3, 4}, {5, 0}, {10, 7}};
		for(int[] p : xy) points.add(new Coordinates(p[0], p[1]));
		Coordinates corner = points.get(3);
		AklToussaint akl = new AklToussaint(8);
		akl.Remove(points);
		// The inner points go, the points on the edges of the polygon stay.
		assertEquals(Set.of("0,0", "10,0", "10,10", "0,10", "5,0", "10,7"), new TreeSet<>(Vertices(points)));
		assertSame(corner, akl.MaxXY());
		assertSame(corner, akl.MaxX());
		// Collinear points: none is removed.
		List<Coordinates> flat = new ArrayList<>(List.of(new Coordinates(0, 0), new Coordinates(1, 1), new Coordinates(2, 2)));
		akl.Remove(flat);
		assertEquals(3, flat.size());
	}

	@Test
	void quickHull3DVolume() {
		CoordinatesManager cube = new CoordinatesManager(new ArrayList<Object>());
		for(int x=0; x<5; x++) for(int y=0; y<5; y++) for(int z=0; z<5; z++)
			if(x==0 || y==0 || z==0 || x==4 || y==4 || z==4) cube.Add(x+10, y+20, z+30);
		for(boolean akl : new boolean[]{false, true}) {
			QuickHull3D hull = new QuickHull3D();
			hull.Compute(cube, akl);
			// (12, 22, 32) is the centre of the cube.
			hull.ComputeProperties(new Coordinate(12, 22, 32));
			// 125 = 5 * 5 * 5, the grid points of the filled cube, with or without the reduction.
			assertEquals(125.0, hull.Volume());
		}
		CoordinatesManager plane = new CoordinatesManager(new ArrayList<Object>());
		for(int x=0; x<4; x++) for(int y=0; y<4; y++) plane.Add(x, y, 7);
		QuickHull3D hull = new QuickHull3D();
		hull.Compute(plane, true);
		hull.ComputeProperties(new Coordinate(1.5, 1.5, 7));
		// Coplanar points enclose no volume.
		assertEquals(0.0, hull.Volume());
	}

	@Test
	void pseudoConvexHull() {
		PseudoConvexHull pch = new PseudoConvexHull();
		pch.Compute(L(), null, 2);
		BufferedImage map = pch.Hull();
		// (5, 10) is on the L; (10, 4) is in the notch beyond the slanted side; (1, 1) is far
		// outside.
		assertEquals(4, map.getRaster().getSample(5, 10, 0));
		assertTrue(map.getRaster().getSample(10, 4, 0) < 4);
		assertEquals(0, map.getRaster().getSample(1, 1, 0));
		// A closed outline around the lower part of the L: only the hull inside it reaches 5.
		BufferedImage contour = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		// Rectangle outline from x 2 to 17 and y 8 to 17; the side term walks y from 8 to 17.
		for(int i=2; i<=17; i++) {
			contour.getRaster().setSample(i, 8, 0, 255);
			contour.getRaster().setSample(i, 17, 0, 255);
			contour.getRaster().setSample(2, 8+(i-2)*9/15, 0, 255);
			contour.getRaster().setSample(17, 8+(i-2)*9/15, 0, 255);
		}
		pch.Compute(L(), contour, 2);
		// Hull() returns the same image object across calls.
		assertSame(map, pch.Hull());
		// On the L and inside the outline gives 5; on the L above the outline stays 4.
		assertEquals(5, map.getRaster().getSample(5, 12, 0));
		assertEquals(4, map.getRaster().getSample(5, 5, 0));
		// Inside the outline but off the hull gives 1.
		assertEquals(1, map.getRaster().getSample(15, 15, 0));
	}

	@Test
	void pseudoConvexHullAtTheFrame() {
		// An object at the left frame, and the outline of what lies outside their neighbourhood (as the
		// cyclic IF pipeline draws it): the frame closes that outline, so the hull is inside it.
		BufferedImage mask = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY), out = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<20; y++) for(int x=0; x<20; x++) {
			// The object touches the left frame, from y 6 to 13.
			if(x<6 && 6<=y && y<=13) mask.getRaster().setSample(x, y, 0, 255);
			// Outside means x > 8, y < 3 or y > 16.
			if(8<x || y<3 || 16<y) out.getRaster().setSample(x, y, 0, 255);
		}
		PseudoConvexHull pch = new PseudoConvexHull();
		pch.Compute(mask, images.ImageOperations.Contour(out, true), 2);
		// Every object pixel must reach 5.
		for(int y=6; y<=13; y++) for(int x=0; x<6; x++) assertEquals(5, pch.Hull().getRaster().getSample(x, y, 0), x + "," + y);
		assertEquals(1, pch.Hull().getRaster().getSample(15, 10, 0));
		// Tissue filling the tile: nothing lies outside its neighbourhood, the outline is empty and the
		// frame alone bounds it.
		pch.Compute(mask, new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY), 2);
		for(int y=6; y<=13; y++) for(int x=0; x<6; x++) assertEquals(5, pch.Hull().getRaster().getSample(x, y, 0), x + "," + y);
	}
}
