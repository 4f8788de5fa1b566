/*
 * Builds a table of eight 3x3 directional patterns, indexed as [pattern][row][column], whose cells
 * hold one of three integer kinds; the values match the private HIGHER, LOWER and OTHER constants
 * in PruneRough.
 */
package characterization.shapes.skeletons;

public class Neighbourhoods
{
	/**
	 * LOWER being 0 means a freshly allocated int array starts with every cell LOWER.
	 */
	public static final int HIGHER	= 1;
	public static final int LOWER	= 0;
	public static final int OTHER	= -1;

	/**
	 * Each pattern sets all nine of its cells, and a new table is built on every call.
	 */
	public static int[][][] Classic()
	{
		int[][][] Neighbourhood=new int[8][3][3];
		// Pattern 0: top row LOWER, centre and bottom row HIGHER, left and right of the centre
		// ignored.
		Neighbourhood[0][0][2]=Neighbourhood[0][0][1]=Neighbourhood[0][0][0]=LOWER;
		Neighbourhood[0][1][2]=Neighbourhood[0][1][0]=OTHER;
		Neighbourhood[0][1][1]=Neighbourhood[0][2][2]=Neighbourhood[0][2][1]=Neighbourhood[0][2][0]=HIGHER;
		// Patterns 1 to 3 turn that shape so the LOWER side is the right column, the bottom row
		// and the left column in turn.
		Neighbourhood[1][2][2]=Neighbourhood[1][1][2]=Neighbourhood[1][0][2]=LOWER;
		Neighbourhood[1][0][1]=Neighbourhood[1][2][1]=OTHER;
		Neighbourhood[1][1][1]=Neighbourhood[1][0][0]=Neighbourhood[1][1][0]=Neighbourhood[1][2][0]=HIGHER;
		Neighbourhood[2][2][2]=Neighbourhood[2][2][1]=Neighbourhood[2][2][0]=LOWER;
		Neighbourhood[2][1][2]=Neighbourhood[2][1][0]=OTHER;
		Neighbourhood[2][1][1]=Neighbourhood[2][0][2]=Neighbourhood[2][0][1]=Neighbourhood[2][0][0]=HIGHER;
		Neighbourhood[3][2][0]=Neighbourhood[3][1][0]=Neighbourhood[3][0][0]=LOWER;
		Neighbourhood[3][2][1]=Neighbourhood[3][0][1]=OTHER;
		Neighbourhood[3][1][1]=Neighbourhood[3][2][2]=Neighbourhood[3][1][2]=Neighbourhood[3][0][2]=HIGHER;
		// Patterns 4 to 7 are diagonal: three LOWER cells around one corner, an L of three HIGHER
		// cells through the centre, and the other three ignored.
		Neighbourhood[4][1][2]=Neighbourhood[4][0][2]=Neighbourhood[4][0][1]=LOWER;
		Neighbourhood[4][2][2]=Neighbourhood[4][2][0]=Neighbourhood[4][0][0]=OTHER;
		Neighbourhood[4][2][1]=Neighbourhood[4][1][1]=Neighbourhood[4][1][0]=HIGHER;
		Neighbourhood[5][2][2]=Neighbourhood[5][2][1]=Neighbourhood[5][1][2]=LOWER;
		Neighbourhood[5][2][0]=Neighbourhood[5][0][0]=Neighbourhood[5][0][2]=OTHER;
		Neighbourhood[5][1][1]=Neighbourhood[5][1][0]=Neighbourhood[5][0][1]=HIGHER;
		Neighbourhood[6][2][1]=Neighbourhood[6][2][0]=Neighbourhood[6][1][0]=LOWER;
		Neighbourhood[6][2][2]=Neighbourhood[6][0][2]=Neighbourhood[6][0][0]=OTHER;
		Neighbourhood[6][1][1]=Neighbourhood[6][1][2]=Neighbourhood[6][0][1]=HIGHER;
		Neighbourhood[7][1][0]=Neighbourhood[7][0][0]=Neighbourhood[7][0][1]=LOWER;
		Neighbourhood[7][2][0]=Neighbourhood[7][2][2]=Neighbourhood[7][0][2]=OTHER;
		Neighbourhood[7][1][1]=Neighbourhood[7][2][1]=Neighbourhood[7][1][2]=HIGHER;
		return Neighbourhood;
	}
}
