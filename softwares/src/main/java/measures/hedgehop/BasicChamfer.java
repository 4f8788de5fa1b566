package measures.hedgehop;

/**
 * Chamfer bases, as read by StructuringElement (type CHAMFER) and DistanceTools.CreateChamferDistance:
 * one row {dx, dy, weight} per vector of the first octant (0 <= dy <= dx), the axis step (1,0)
 * first and the diagonal step (1,1) second.
 */
public class BasicChamfer
{
	/**
	 * 13x13 chamfer: the 13 visible vectors of the octant with dx <= 6, each weighted by 100 times
	 * its euclidean length, rounded.
	 */
	public static final int[][] Chamfer13 = {
		{1, 0, 100}, {1, 1, 141},
		{2, 1, 224},
		{3, 1, 316}, {3, 2, 361},
		{4, 1, 412}, {4, 3, 500},
		{5, 1, 510}, {5, 2, 539}, {5, 3, 583}, {5, 4, 640},
		{6, 1, 608}, {6, 5, 781}
	};
}
