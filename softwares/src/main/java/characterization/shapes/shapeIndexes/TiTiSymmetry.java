package characterization.shapes.shapeIndexes;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

import measures.Measures2D;
import measures.Measures3D;

/**
 * Shape index using the deficit of Symmetry.
 * The shape is symmetrized with respect to its main axis,
 * and the ratio is computed by dividing the number of common pixels bitween the initial shape and his symetrized form, by the
 * number of pixels of the object.
 */
public class TiTiSymmetry implements ShapeIndex
{
    private double Value = -1.0;

    @Override
    public double Compute(Measures2D measures)
    {
        // The index counts object pixels whose mirror across the main axis is also an object
        // pixel, then divides by the surface. A symmetric shape gives about 1.
        int X=0, Y=0;

        BufferedImage image = measures.getImage();
        int height = image.getHeight();
        int width = image.getWidth();
        int nb = 0;
        double alpha, gamma, mx, my;

        measures.MainAxes();
        
        //Y = a*X + b
        double lineA = (measures.MainAxis01.A()); // slope
        double lineB = (measures.MainAxis01.B()); // intercept

        byte[] bb;
        short[] sb;
        
        // The raster is read as one row-major array at index X + Y*width, with no offset or
        // scanline padding.
        switch(image.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
            
                bb = ( (DataBufferByte) image.getRaster().getDataBuffer() ).getData();
                                
                // A near-zero x component means the axis is vertical. Its slope would be infinite,
                // so the mirror is x' = 2*mx - x. With mx = 10, x = 7 mirrors to 13.
                if (Math.abs(measures.MainAxis01.vector.get(0)) < 0.001)    //Vertical main axis
                {
                    mx = measures.MainAxis01.point.getX();   //X of a point of the axis
                    int pos = 0;
                    
                    for (Y=0 ; Y < height ; Y++)
                        for (X=0 ; X < width ; X++, pos++)   //for each pixel
                            if (bb[pos] != 0)   //If it's an object point
                            {
                                // Adding 0.5 before the int cast rounds to the nearest pixel for
                                // non-negative values.
                                int i = (int) ( 2*(mx)-(X)+0.5 );  // Reproduced point
                                // Mirrors that fall outside the image are not counted.
                                if ( 0<=i && i<width )  // Inside the image
                                    if ( bb[i + Y*width] != 0 )
                                        nb++;   //number of corresponding point
                        }
                    
                } else if (Math.abs(measures.MainAxis01.vector.get(1)) < 0.001)  //Horizontal main axis
                {
                    int pos = 0;
                    for (Y = 0 ; Y < height ; Y++)
                        for (X = 0 ; X < width ; X++, pos++)
                        if (bb[pos] != 0)   //If it's an object point
                        {
                            int j = (int) ( 2*(lineB)-(Y)+0.5 );
                            if (0<=j && j<height)
                                if ( bb[X + j*width] != 0 )
                                    nb++;
                        }
                }
                else  //General case: mirror through the orthogonal projection on the main axis
                {
                    int pos = 0;
                    
                    for (Y=0 ; Y<height ; Y++)
                        for (X=0 ; X<width ; X++, pos++)
                            if (bb[pos] != 0)
                            {
                                // alpha is the slope of the perpendicular through (X,Y), and gamma
                                // is its intercept. (mx,my) is the point where the perpendicular
                                // meets the axis. The mirror is 2*(mx,my) minus the point.
                                alpha = -1/lineA;
                                gamma = Y - X*alpha;
                                mx = (gamma-lineB) / (lineA-alpha);
                                my = alpha*mx + gamma;
                                int i = (int) ( 2*(mx)-(X)+0.5 );   //reproduced point
                                int j = (int) ( 2*(my)-(Y)+0.5 );
                                if ( 0<=i && i<width && 0<=j && j<height )
                                {
                                    if ( bb[i + j*width] != 0 )
                                        nb++;
                                }
                            }
                }
                bb = null;
            break;
                
            // This branch is the same as the byte branch, reading 16-bit samples.
            case BufferedImage.TYPE_USHORT_GRAY:
            
                sb = ( (DataBufferUShort) image.getRaster().getDataBuffer() ).getData();
                                
                if (Math.abs(measures.MainAxis01.vector.get(0)) < 0.001)    //Vertical main axis
                {
                    mx = measures.MainAxis01.point.getX();   //X of a point of the axis
                    int pos = 0;
                    
                    for (Y = 0 ; Y < height ; Y++)
                        for (X = 0 ; X < width ; X++, pos++)
                            if (sb[pos] != 0)   //If it's an object point
                            {
                                int i = (int) ( 2*(mx)-(X)+0.5 );  // Reproduced point
                                if ( 0<=i && i<width )  // Inside the image
                                    if ( sb[i + Y*width] != 0 )
                                        nb++;   //number of corresponding point
                    }
                    
                } else if (Math.abs(measures.MainAxis01.vector.get(1)) < 0.001)  //Horizontal main axis
                {
                    int pos = 0;
                    
                    for (Y = 0 ; Y < height ; Y++)
                        for (X = 0 ; X < width ; X++, pos++)
                            if (sb[pos] != 0)   //If it's an object point
                            {
                                int j = (int) ( 2*(lineB)-(Y)+0.5 );
                                if (0<=j && j<height)
                                    if ( sb[X + j*width] != 0 )
                                        nb++;
                            }
                }
                else  //General case: mirror through the orthogonal projection on the main axis
                {
                    int pos = 0;
                    
                    for (Y = 0 ; Y < height ; Y++)
                        for (X = 0 ; X < width ; X++, pos++)
                            if (sb[pos] != 0)
                            {
                                alpha = -1/lineA;
                                gamma = Y - X*alpha;
                                mx = (gamma-lineB) / (lineA-alpha);
                                my = alpha*mx + gamma;
                                int i = (int) ( 2*(mx)-(X)+0.5 );    //reproduced point
                                int j = (int) ( 2*(my)-(Y)+0.5 );
                                if ( 0<=i && i<width && 0<=j && j<height )
                                {
                                    if ( sb[i + j*width] != 0 )
                                        nb++;
                                }
                        }
                }
                bb = null;
            break;

            // Only 8-bit and 16-bit gray images are handled. Every other type throws.
            default:
                throw new UnsupportedOperationException("Image type not supported (yet).");
        }
        image = null;

        // nb is divided by the surface, so the result depends on the surface counting the same
        // nonzero pixels.
        Value = ( (double) nb/measures.getSurface() );
        return Value;
    }
    
    @Override
    public double Compute(Measures3D measures)
    {
        throw new UnsupportedOperationException("Shape index not defined in 3D.");
    }

    @Override
    public double LastValue()
    {
        return Value;
    }



}
