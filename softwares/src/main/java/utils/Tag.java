/*
 * Finds a spot in an image for a binary tag, scaled up by dil and surrounded by a margin, and
 * draws the tag there. The public method scans either from the top-left or from the bottom-right,
 * checking candidate windows with ImageTools.isBlack. At the first window for which that call
 * returns null, it passes the offset to the private overload. That overload writes the value 1
 * straight into the raster's backing array for every set tag cell, as a dil by dil block.
 */
package utils;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

import mathematics.primitives.pointsTiTi.Coordinates;

public class Tag {

   

    /**
     * Returns true after drawing the tag once, or false if no window is found. The window includes
     * the margin on both sides: a tag of 3 rows by 5 columns with dil 2 gives sizex = 5*2+4 = 14
     * and sizey = 3*2+4 = 10.
     */
    public static boolean Tag(BufferedImage image, int[][] tag, int dil, boolean forward) {

        final int width = image.getWidth();
        final int height = image.getHeight();
        final int margin = 2; // empty border, in pixels, kept on each side of the dilated tag
        final int sizex = tag[0].length * dil + 2 * margin, sizey = tag.length * dil + 2 * margin;
        
        if (forward) {
            
            int maxy;
            // Rows are skipped in bulk. After a row, y jumps one past the largest Y that isBlack
            // returned in that row, or moves down by one if no call returned a coordinate.
            for (int y = 0; y < height - sizey; ) {
                maxy = y;
                for (int x = 0; x < width - sizex; ) {

                    // Only pixels whose first band is 0 start a window check. Drawn pixels get the
                    // value 1, so they never start one again.
                    if (image.getRaster().getSample(x, y, 0) == 0) {

                        Coordinates c = ImageTools.isBlack(image, x, y, sizex, sizey);

                        if (c == null) {

                            Tag(image, tag, dil, x + margin, y + margin);
                            return true;

                        } else {
                            if (maxy < c.Y) {
                                maxy = c.Y;
                            }
                            // A non-null result rejects the window, and the scan resumes just
                            // right of the returned X instead of at x+1.
                            x = c.X + 1;
                        }

                    } else {
                        x++;
                    }

                }
                y = maxy + 1;
            }
            
        } else {
            int miny;
            // Mirrors the forward scan. Here (x, y) is the far corner, the checked window starts
            // at (x - sizex, y - sizey), and rows are skipped upward to one above the smallest
            // returned Y.
            for (int y = height - 1; sizey <= y; ) {
                miny = y;
                for (int x = width - 1; sizex <= x; ) {
                    
                    if (image.getRaster().getSample(x, y, 0) == 0) {
                        
                        Coordinates c = ImageTools.isBlack(image, x - sizex, y - sizey, sizex, sizey);
                        if (c == null) {

                            Tag(image, tag, dil, x - sizex + margin, y - sizey + margin);
                            return true;

                        } else {
                            if (c.Y < miny) {
                                miny = c.Y;
                            }
                            x = c.X - 1;
                        }
                        
                    } else {
                        x--;
                    }
                    
                } 
                y = miny - 1;
            }

        }

        return false;
    }

    /**
     * Offsets are not range-checked here; both scans only pass offsets that keep the scaled tag
     * inside the image. Any image type other than the three handled ones throws
     * UnsupportedOperationException.
     */
    private static void Tag(BufferedImage image, int[][] tag, int dil, int X, int Y) {
        final int width = image.getWidth();
        final int tw = tag[0].length, th = tag.length;
        switch (image.getType()) {

            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                // Interleaved layout with channel bytes per pixel, and every byte is set to 1,
                // alpha included for ABGR.
                final int channel = image.getRaster().getNumBands();
                final byte[] bbrgb = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                for (int y = 0; y < th; y++) {
                    for (int x = 0; x < tw; x++) {
                        if (tag[y][x] != 0) {

                            for (int i = 0; i < dil; i++) {
                                // First byte of row Y + y*dil + i, column X + x*dil. With width
                                // 100, X 10, Y 20, dil 2, cell y 1, x 3 and i 0: 2000+200+10+6 =
                                // 2216, which is row 22, column 16, then times channel.
                                int pos = ((Y + i) * width + y * width * dil + X + x * dil) * channel;
                                for (int j = 0; j < dil; j++) {
                                    for (int c = 0; c < channel; c++) {
                                        bbrgb[pos + c] = 1;
                                    }
                                    pos += channel;
                                }

                            }

                        }

                    }

                }

                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                final byte[] bb = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                for (int y = 0; y < th; y++) {
                    for (int x = 0; x < tw; x++) {
                        if (tag[y][x] != 0) {

                            for (int i = 0; i < dil; i++) {
                                // Same index math with one byte per pixel.
                                int pos = (Y + i) * width + y * width * dil + X + x * dil;
                                for (int j = 0; j < dil; j++) {
                                    bb[pos] = 1;
                                    pos++;
                                }

                            }

                        }

                    }

                }
                break;

            case BufferedImage.TYPE_USHORT_GRAY:
                final short[] sb = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
                for (int y = 0; y < th; y++) {
                    for (int x = 0; x < tw; x++) {
                        if (tag[y][x] != 0) {

                            for (int i = 0; i < dil; i++) {
                                int pos = (Y + i) * width + y * width * dil + X + x * dil;
                                for (int j = 0; j < dil; j++) {
                                    // The 16-bit sample is set to 1, not to a full-scale value.
                                    sb[pos] = 1;
                                    pos++;
                                }

                            }

                        }

                    }

                }
                break;

            default:
                throw new UnsupportedOperationException("Image type not supported (yet).");
        }
    } 
  
}
