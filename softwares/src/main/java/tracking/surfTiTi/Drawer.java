package tracking.surfTiTi;

import Jama.Matrix;

import displays.Colors;

import ij.process.ImageProcessor;

import images.ImageDrawer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mathematics.primitives.pointsTiTi.Point;

/**
 * This class allow to draw all surf stuff :)
 */
public class Drawer 
{ 
	/**
	 * dependent classes
	 */
	private ImageDrawer imdraw = new ImageDrawer();
	
	/**
	 * Draw all the detected interest points
	 * 
	 * @param	img		the image on which to draw
	 * @param	ipts	the interest points to be drawn
	 * @param	params	parameters objects
	 * @param	pointcolor			point color
	 * @param	orientationcolor	orientation color
	 * @return	void
	 */
	public void drawInterestPoints(BufferedImage img, List<InterestPoint> ipts, Parameters params, float[] pointcolor, float[] orientationcolor) 
	{
		// draw interestpoint one by one
		for (InterestPoint ipt : ipts)
			drawInterestPoint(img, params, ipt, pointcolor, orientationcolor);
	}
	
	/**
	 * Draw a single interest point, on a specified image.
	 * 
	 * @param	img		the image we draw on
	 * @param	p		the parameters object 
	 * @param	ipt		the specified interestpoint
	 * @return	void	write ipt
	 */
	public void drawInterestPoint(BufferedImage img, Parameters p, InterestPoint ipt, float[] pointcolor, float[] orientationcolor) 
	{
		// init
		int order = p.getLineWidth();
		int x = Math.round(ipt.x);
		int y = Math.round(ipt.y); 

		// Draw the orientation line, if a color is given
		if(orientationcolor!=null)
		{
			// Draw the orientation from the center of the point
			float ori = ipt.orientation; 
			float co = (float) Math.cos(ori);
			float si = (float) Math.sin(ori);
			// The line length scales with strength, not with the point scale.
			float s = ipt.strength * 10000f; // line length from the point strength
			
			// draw orientation line
			imdraw.Line(img, x, y, Math.round(s*co+x), Math.round(s*si+y), order, orientationcolor);
		}
		
		// Draw the point itself
		imdraw.Point(img, x, y, order+1, pointcolor);
	}
	
	/**
	 * Draws interest point of the match Map.
	 * <p>
	 * One can see translation lines here :)
	 * 
	 * @param	img		the image we draw on
	 * @param	p		the parameters object 
	 * @param	matching			map containing the points to be drawn
	 * @param	reverse				draw reverse matching between src & dest
	 * @param	pointcolorsrc		point src color
	 * @param	pointcolordest		point dest color
	 * @param	orientationcolor	orientation color
	 * @param	linecolor			line color
	 * @return	void	write match in img
	 */
	public void drawMatching(BufferedImage img, Parameters p, Map<InterestPoint, InterestPoint> matching, boolean reverse, float[] pointcolorsrc, float[] pointcolordest, float[] orientationcolor, float[] linecolor) 
	{					
		// take information from the Map
		Set<Map.Entry<InterestPoint, InterestPoint>> set = matching.entrySet();		
		// Iteration order is the map's own order, so drawing order (what overlaps what) depends on
		// the map type.
		Iterator<Map.Entry<InterestPoint, InterestPoint>> couples = set.iterator();
		
		// draw each match
		while(couples.hasNext())
		{
			Map.Entry<InterestPoint, InterestPoint> couple = couples.next();
				
			// Reverse swaps both the endpoints and the point colors, so each color stays with its
			// own image side.
			if(reverse)
				drawMatching(img, p, couple.getValue(), couple.getKey(), pointcolordest, pointcolorsrc, orientationcolor, linecolor);
			else
				drawMatching(img, p, couple.getKey(), couple.getValue(), pointcolorsrc, pointcolordest, orientationcolor, linecolor);
					
			couple = null;
		}
		
		set = null;		
		couples = null;
	}
	
	/**
	 * Draw interest point match.
	 * 
	 * @param	img		the image we draw on
	 * @param	ipsrc	source point
	 * @param	ipdest	destination point
	 * @return	void	write match in img
	 */
	public void drawMatching(BufferedImage img, Parameters p, InterestPoint ipsrc, InterestPoint ipdest, float[] pointcolorsrc, float[] pointcolordest, float[] orientationcolor, float[] linecolor) 
	{		
		// variables
		int order = p.getLineWidth();
		int x = Math.round(ipsrc.x);
		int y = Math.round(ipsrc.y);
		// Rounding the difference, not each end, keeps the line length consistent with the float
		// gap.
		int gapx = Math.round(ipdest.x - ipsrc.x);
		int gapy = Math.round(ipdest.y - ipsrc.y);
		
		// draw src point
		drawInterestPoint(img, p, ipsrc, pointcolorsrc, orientationcolor);
		
		// draw dest point
		drawInterestPoint(img, p, ipdest, pointcolordest, orientationcolor);
		
		// draw line
		imdraw.Line(img, x, y, x + gapx, y + gapy, ((order - 1) < 0 ? 0 : (order - 1)), linecolor);
	}
	
	/**
	 * Draw single point at the corresponding location of img
	 * 
	 * @param	img		the image we draw on
	 * @param	p		the parameters object 
	 * @param	ipt		point we consider
	 * @return	void	write ipt
	 */
	public void drawPoint(BufferedImage img, Parameters p, Point ipt, float[] color) 
	{		
		// init
		int order = p.getLineWidth();
		int x = (int)Math.round(ipt.getX());
		int y = (int)Math.round(ipt.getY()); 

		// draw point
		imdraw.Point(img, x, y, order, color);
	}
	
	/**
	 * Draw line at the right place of img
	 * <p>
	 * This line is perfectly positioned in img
	 * <p>
	 * Color is green
	 * 
	 * @param	img		image we consider
	 * @param	p		parameters
	 * @param	ipt1	point we consider
	 * @param	ipt2	point we consider
	 * @return	void	write a line between ipt1 & ipt2
	 */
	public void drawLine(BufferedImage img, Parameters p, Matrix ipt1, Matrix ipt2) 
	{		
		// init
		int order = p.getLineWidth();
		int x1 = (int)Math.round(ipt1.get(0,0));
		// The point is read as a row vector, (0,0) and (0,1).
		int y1 = (int)Math.round(ipt1.get(0,1)); // here, needs transpose. X & Y are inverted from the array image systems
		int x2 = (int)Math.round(ipt2.get(0,0));
		int y2 = (int)Math.round(ipt2.get(0,1)); // here, needs transpose. X & Y are inverted from the array image systems

		// draw line
		imdraw.Line(img, x1, y1, x2, y2, order, Colors.GREEN);
	}
	
	/**
	 * Draw line at the right place of img
	 * <p>
	 * This line is perfectly positioned in img
	 * <p>
	 * Specify color
	 * 
	 * @param	img		image we consider
	 * @param	p		parameters
	 * @param	ipt1	point we consider
	 * @param	ipt2	point we consider
	 * @return	void	write a line between ipt1 & ipt2
	 */
	public void drawLine2(BufferedImage img, Parameters p, Matrix ipt1, Matrix ipt2, float[] color) 
	{		
		// init
		int order = p.getLineWidth();
		int x1 = (int)Math.round(ipt1.get(0,0));
		// Unlike drawLine, the point is read as a column vector, (0,0) and (1,0).
		int y1 = (int)Math.round(ipt1.get(1,0)); // here, does not need transpose. X & Y are inverted from the array image systems
		int x2 = (int)Math.round(ipt2.get(0,0));
		int y2 = (int)Math.round(ipt2.get(1,0)); // here, does not need transpose. X & Y are inverted from the array image systems

		// draw line
		imdraw.Line(img, x1, y1, x2, y2, order, color);
	}
	
	/**
	 * Draw interest point on the imp image
	 * <p>
	 * The orientation line is always drawn in yellow, the point in red or blue depending on its sign
	 * 
	 * @param	img				image we consider
	 * @param	ipt				interest point we consider
	 * @param	orientation		not used
	 * @return	void			write ipt & orientation line in img
	 */
	public void drawSingleInterestPoint(ImageProcessor img, InterestPoint ipt, boolean orientation)
	{		
		// draw interest point
		int x = Math.round(ipt.x);
		int y = Math.round(ipt.y);
		
		float ori = ipt.orientation; 
		float co = (float) Math.cos(ori);
		float si = (float) Math.sin(ori);
		// Same length rule as drawInterestPoint, so lines on both kinds of image match.
		float s = ipt.strength * 10000f; // line length from the point strength
		
		// why yellow? why not!
		img.setLineWidth(1);
		img.setColor(Color.yellow);
		img.drawLine(x, y, Math.round(s*co+x), Math.round(s*si+y));
		
		// draw interest point, colored by its sign
		img.setLineWidth(3);
		// The sign field picks the dot color: red when true, blue when false.
		if(ipt.sign)
			img.setColor(Color.red);
		else
			img.setColor(Color.blue);
		img.drawDot(x, y);
	}
	
	/**
	 * Draws the current zone we are exploring on the image
	 * <p>
	 * @param	img			the map
	 * @param	p			the parameters
	 * @param	detector	current exploration
	 * @return	void
	 */
	public void drawResearchWindow(BufferedImage img, Parameters p, Detection detector)
	{
		// draw the 4 lines which compose the research Window... duh!
		imdraw.Line(img, detector.startx, detector.starty, detector.endx, detector.starty, p.getLineWidth(), Colors.PURPLE);
		// The four edges trace the detector's current start/end rectangle.
		imdraw.Line(img, detector.endx, detector.starty, detector.endx, detector.endy, p.getLineWidth(), Colors.PURPLE);
		imdraw.Line(img, detector.endx, detector.endy, detector.startx, detector.endy, p.getLineWidth(), Colors.PURPLE);
		imdraw.Line(img, detector.startx, detector.endy, detector.startx, detector.starty, p.getLineWidth(), Colors.PURPLE);
	}
}
