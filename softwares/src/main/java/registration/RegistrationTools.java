package registration;

import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;

import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class RegistrationTools 
{

    /**
     * X and Y images 
     * @param srcdir
     * @param resdir
     * @param verbose
     * @throws java.io.IOException
     */
    static public void CreateCheckImages(
        String srcdir, 
        String resdir, 
        boolean verbose) throws IOException
    {
        if (verbose) System.out.println("Creating validation/check images for dataset '"+srcdir+"'.");
        int nbImages = 3;
        
        BufferedImage[] xim = new BufferedImage[nbImages];
        BufferedImage[] yim = new BufferedImage[nbImages];
        int[] xind = new int[nbImages];
        int[] yind = new int[nbImages];        
        // Images are sorted by name length, then (depending on the comparator) by name, which sets
        // their row order in the check images.
        File[] images = (new File(srcdir)).listFiles(FileNameFilters.ImagesPNGorTIF);
        Arrays.sort(images, FilesFolders.ComparatorLength());
        for (int i=0; i<images.length; i++)
        {
            try
            {
// Read
BufferedImage image = ImageIO.Read(images[i]);
int width = image.getWidth();
int height = image.getHeight();
// This cast requires 8-bit images backed by a byte buffer. Any other type throws, and the handler
// below passes it on to the caller.
byte[] bbim = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

if ( xim[0]==null )
{
// The check lines sit at a quarter, a half and three quarters of the width. For a width of 400
// they are columns 100, 200 and 300. Note that 3*width>>2 parses as (3*width)>>2.
xind[0] = width>>2; xind[1] = width>>1; xind[2] = 3*width>>2;
// The X image is height wide and has one row per input file. Every file is assumed to have the
// size of the first.
for (int x=0; x<xind.length; x++) xim[x] = ImageNew.New(height, images.length, BufferedImage.TYPE_BYTE_GRAY);
yind[0] = height>>2; yind[1] = height>>1; yind[2] = 3*height>>2;
for (int y=0; y<yind.length; y++) yim[y] = ImageNew.New(width, images.length, BufferedImage.TYPE_BYTE_GRAY);
}
// Select X and Y lines
for (int ind=0; ind<3; ind++)
{
// X
byte[] bbx = ((DataBufferByte)xim[ind].getRaster().getDataBuffer()).getData();
// This walks one column downward, one row (width bytes) at a time, and writes it as row i of the X
// image.
for (int y=0, pos=xind[ind], xpos=i*height; y<height; y++)
{
bbx[xpos] = bbim[pos];
pos += width; xpos++;
}
// Y
byte[] bby = ((DataBufferByte)yim[ind].getRaster().getDataBuffer()).getData();
// Row yind[ind] of the input is copied whole into row i of the Y image.
System.arraycopy(bbim, yind[ind]*width, bby, i*width, width);
}
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                // Any read failure is passed to the caller as an IOException, so no partial check
                // images are written.
                throw new IOException(e);
            }
        }
        
        // Save
        File resfile = new File(resdir);
        if ( !(resfile).exists() ) resfile.mkdirs();
        for (int ind=0; ind<3; ind++)
        {
            // The last argument is passed to the project's ImageIO.Write as given.
            ImageIO.Write(xim[ind], resfile.getAbsolutePath()+"/RegistrationCheckX_"+ind+".png", ImageIO.PNG);
            ImageIO.Write(yim[ind], resfile.getAbsolutePath()+"/RegistrationCheckY_"+ind+".png", ImageIO.PNG);
        }
        if (verbose) System.out.println("Validation/check images succesfully created.");
    }
    
}
