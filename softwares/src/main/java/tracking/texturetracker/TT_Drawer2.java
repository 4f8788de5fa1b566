/*
 * Draws the same shapes as the byte-buffer drawer onto colour images. Calls that take a
 * BufferedImage pass through one shared ImageDrawer with fixed or caller-given colours. One
 * overload draws straight onto an ImageJ processor through its own line and dot calls. Coordinates
 * are rounded to the nearest pixel, and the line-width parameter sets the pen size the same way as
 * in the byte version.
 */
package tracking.texturetracker;

import Jama.Matrix;

import displays.Colors;

import ij.process.ImageProcessor;

import images.ImageDrawer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import mathematics.primitives.pointsTiTi.Point;

//Helper class that permit users to display interest points and
//their orientations.

public class TT_Drawer2 {

    /**
     * A single drawer instance is kept and reused by every BufferedImage method.
     */
    private ImageDrawer imdraw = new ImageDrawer();

    public void drawInterestPoints(BufferedImage img, List<TT_InterestPoint> ipts, TT_Parameters params, boolean direction) {
        for (TT_InterestPoint ipt : ipts) {
            drawSingleInterestPoint(img, params, ipt, direction);
        }
    }

    public void drawSingleInterestPoint(BufferedImage img, TT_Parameters p, TT_InterestPoint ipt, boolean direction) {
        int order = p.getLineWidth();
        int x = Math.round(ipt.x);
        int y = Math.round(ipt.y);
        if (direction) {
            float ori = ipt.orientation;
            float co = (float) Math.cos(ori);
            float si = (float) Math.sin(ori);
            // Segment length is 10000 times strength, so strength 0.001 gives 10 pixels.
            float s = 10000 * ipt.strength;
            imdraw.Line(img, x, y, Math.round(s * co + x), Math.round(s * si + y), order, Colors.YELLOW);
        }
        //Point
        if (ipt.sign) {
            // Sign selects between the two green shades, with the pen one pixel larger than for
            // the orientation line.
            this.imdraw.Point(img, x, y, order + 1, Colors.GREEN);
        } else {
            this.imdraw.Point(img, x, y, order + 1, Colors.GREEN5);
        }
    }

    public void drawPoint(BufferedImage img, TT_Parameters p, Point ipt, float[] color) {
        int order = p.getLineWidth();
        int x = (int) Math.round(ipt.getX());
        int y = (int) Math.round(ipt.getY());
        this.imdraw.Point(img, x, y, order, color);
    }

    /**
     * Point layout is a row vector, x at column 0 and y at column 1, and the colour is always
     * green.
     */
    public void drawLine(BufferedImage img, TT_Parameters p, Matrix ipt1, Matrix ipt2) {
        int order = p.getLineWidth();
        int x1 = (int) Math.round(ipt1.get(0, 0));
        int y1 = (int) Math.round(ipt1.get(0, 1));
        int x2 = (int) Math.round(ipt2.get(0, 0));
        int y2 = (int) Math.round(ipt2.get(0, 1));
        this.imdraw.Line(img, x1, y1, x2, y2, order, Colors.GREEN);
    }

    /**
     * Point layout is a column vector, x at row 0 and y at row 1, with the colour chosen by the
     * caller.
     */
    public void drawLine2(BufferedImage img, TT_Parameters p, Matrix ipt1, Matrix ipt2, float[] color) {
        int order = p.getLineWidth();
        int x1 = (int) Math.round(ipt1.get(0, 0));
        int y1 = (int) Math.round(ipt1.get(1, 0));
        int x2 = (int) Math.round(ipt2.get(0, 0));
        int y2 = (int) Math.round(ipt2.get(1, 0));
        this.imdraw.Line(img, x1, y1, x2, y2, order, color);
    }

    public void drawSingleInterestPoint(ImageProcessor img, TT_InterestPoint ipt, boolean orientation) {

        int x = Math.round(ipt.x);
        int y = Math.round(ipt.y);

        float ori = ipt.orientation;
        float co = (float) Math.cos(ori);
        float si = (float) Math.sin(ori);
        float s = 10000 * ipt.strength;
        // The ImageJ processor keeps line width and colour as its own state, so each value is set
        // before the call that uses it.
        img.setLineWidth(1);
        img.setColor(Color.yellow);
        img.drawLine(x, y, Math.round(s * co + x), Math.round(s * si + y));

        // The processor draws a dot at the current line width, so this width makes the dot about 3
        // pixels across. It is red for a true sign and blue otherwise.
        img.setLineWidth(3);
        if (ipt.sign) {
            img.setColor(Color.red);
        } else {
            img.setColor(Color.blue);
        }
        img.drawDot(x, y);

    }

    public void drawResearchWindow(BufferedImage img, TT_Parameters p, TT_Detection detector) {
        // Outlines the detector's search window edge by edge in purple, in the same corner order
        // as the byte version.
        this.imdraw.Line(img, detector.startx, detector.starty, detector.endx, detector.starty, p.getLineWidth(), Colors.PURPLE);
        this.imdraw.Line(img, detector.endx, detector.starty, detector.endx, detector.endy, p.getLineWidth(), Colors.PURPLE);
        this.imdraw.Line(img, detector.endx, detector.endy, detector.startx, detector.endy, p.getLineWidth(), Colors.PURPLE);
        this.imdraw.Line(img, detector.startx, detector.endy, detector.startx, detector.starty, p.getLineWidth(), Colors.PURPLE);
    }

}
