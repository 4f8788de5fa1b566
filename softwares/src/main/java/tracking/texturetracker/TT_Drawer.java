/*
 * Draws interest points, lines, matches and a search rectangle straight into a one-byte-per-pixel
 * image stored row by row, index x + y * width. Every shape is built from Point, which paints a
 * square clipped to the image, and Line, which steps from one end to the other and stamps a Point
 * at each step. So the line-width setting acts as the half-size of the square pen.
 */
package tracking.texturetracker;

import Jama.Matrix;

import java.util.List;

import mathematics.primitives.pointsTiTi.Point;

//Helper class that permit users to display interest points and
//their orientations.
public class TT_Drawer {

    public void drawInterestPoints(byte[] img, int width, int height, List<TT_InterestPoint> ipts, TT_Parameters params, boolean direction) {
        for (TT_InterestPoint ipt : ipts) {
            drawSingleInterestPoint(img, width, height, params, ipt, direction);
        }
    }

    /**
     * The pen is one pixel larger for the point itself than for the orientation line, so the dot
     * stays visible on top of the segment.
     */
    public void drawSingleInterestPoint(byte[] img, int width, int height, TT_Parameters p, TT_InterestPoint ipt, boolean direction) {
        int order = p.getLineWidth();
        int x = Math.round(ipt.x);
        int y = Math.round(ipt.y);
        if (direction) {
            float ori = ipt.orientation;
            float co = (float) Math.cos(ori);
            float si = (float) Math.sin(ori);
            // Segment length scales with detector strength; for example strength 0.002 gives a 20
            // pixel line along the orientation angle.
            float s = 10000 * ipt.strength;
            Line(img, width, height, x, y, Math.round(s * co + x), Math.round(s * si + y), order, 255);
        }
        //Point
        if (ipt.sign) {
            // Sign picks the fill: true paints value 0 and false paints 75, which tells the two
            // signs apart on a grey image.
            Point(img, width, height, x, y, order + 1, 0);
        } else {
            Point(img, width, height, x, y, order + 1, 75);
        }

    }

    public void drawPoint(byte[] img, int width, int height, TT_Parameters p, Point ipt, int color) {
        int order = p.getLineWidth();
        int x = (int) Math.round(ipt.getX());
        int y = (int) Math.round(ipt.getY());
        Point(img, width, height, x, y, order, color);
    }

    public void drawLine(byte[] img, int width, int height, TT_Parameters p, Matrix ipt1, Matrix ipt2, int color) {
        int order = p.getLineWidth();
        // Reads the point as a row vector, with x at column 0 and y at column 1.
        int x1 = (int) Math.round(ipt1.get(0, 0));
        int y1 = (int) Math.round(ipt1.get(0, 1));
        int x2 = (int) Math.round(ipt2.get(0, 0));
        int y2 = (int) Math.round(ipt2.get(0, 1));
        Line(img, width, height, x1, y1, x2, y2, order, color);
    }

    public void drawLine2(byte[] img, int width, int height, TT_Parameters p, Matrix ipt1, Matrix ipt2, int color) {
        int order = p.getLineWidth();
        // Unlike drawLine, reads the point as a column vector, with x at row 0 and y at row 1.
        int x1 = (int) Math.round(ipt1.get(0, 0));
        int y1 = (int) Math.round(ipt1.get(1, 0));
        int x2 = (int) Math.round(ipt2.get(0, 0));
        int y2 = (int) Math.round(ipt2.get(1, 0));
        Line(img, width, height, x1, y1, x2, y2, order, color);
    }

    public void drawResearchWindow(byte[] img, int width, int height, TT_Parameters p, TT_Detection detector) {
        int color=200;
        // Draws the four edges of the rectangle spanned by the detector's start and end corners,
        // in clockwise order.
        Line(img, width, height, detector.startx, detector.starty, detector.endx, detector.starty, p.getLineWidth(), color);
        Line(img, width, height, detector.endx, detector.starty, detector.endx, detector.endy, p.getLineWidth(), color);
        Line(img, width, height, detector.endx, detector.endy, detector.startx, detector.endy, p.getLineWidth(), color);
        Line(img, width, height, detector.startx, detector.endy, detector.startx, detector.starty, p.getLineWidth(), color);
    }

    public void Line(byte[] img, int width, int height, int ovpointi, int ovpointj, int epointi, int epointj, int order, int color) {
        // Integer line stepping: the longer axis advances every step and the shorter one advances
        // whenever the running error reaches the long delta.
        int i, xinc, yinc, cumul, x, y, dx, dy;
        x = ovpointi;
        y = ovpointj;
        dx = epointi - ovpointi;
        dy = epointj - ovpointj;
        xinc = dx > 0 ? 1 : -1;
        yinc = dy > 0 ? 1 : -1;
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        //Affichage du premier point
        Point(img, width, height, x, y, order, color);
        //Première octave (0 à 45°)
        if (dx > dy) {
            // Starting the error at half the long delta rounds to the nearest row. For example
            // (0,0) to (5,2) gives (0,0), (1,0), (2,1), (3,1), (4,2), (5,2).
            cumul = dx / 2;
            for (i = 1; i <= dx; i++) {
                x += xinc;
                cumul += dy;
                if (cumul >= dx) {
                    cumul -= dx;
                    y += yinc;
                }
                Point(img, width, height, x, y, order, color);
            }
        } //Deuxième octave (45 à 90°)
        else {
            // Equal deltas come here and give a diagonal. A zero-length line skips the loop, so
            // only the first point is drawn.
            cumul = dy / 2;
            for (i = 1; i <= dy; i++) {
                y += yinc;
                cumul += dx;
                if (cumul >= dy) {
                    cumul -= dy;
                    x += xinc;
                }
                Point(img, width, height, x, y, order, color);
            }
        }

    }

    public void Point(byte[] img, int width, int height, int posi, int posj, int order, int color) {
        int k, l;
        // Fills a (2 * order + 1) pixel square around the centre, so order 0 writes a single
        // pixel.
        for (k = posj - order; k <= posj + order; k++) {
            for (l = posi - order; l <= posi + order; l++) {
                // Pixels outside the image are skipped one by one, so shapes crossing the border
                // are cut off rather than raising an index error.
                if (k < 0 || l < 0 || k >= height || l >= width) {
                    continue;
                }
                // The cast keeps the low byte, so 255 is stored as -1 and reads back as 255 when
                // the byte is taken as unsigned.
                img[l + k * width] = (byte) color;
            }
        }
    }

}
