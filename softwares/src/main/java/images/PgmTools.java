package images;

import io.FileInputStreamTiTi;
import io.FileOutputStreamTiTi;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;

/**
 * The <b>Pgm Tools class</b> provides some methods to import / read and save / write PGM (magic P5, BYTE_GRAY) images.
 */
public class PgmTools
{
 /** The magic number of PGM files. */
 public static final String MAGIC_PGM = "P5\n";

/**
 * Loads a PGM file given in parameter and returns it in a image buffer.
 * @param FileName path to file to load
 * @return the buffer image
 */
  public static BufferedImage Read(String FileName)
  throws java.io.IOException
  {
   System.out.print("Reading image (PgmTools) '" + FileName + "'"); System.out.flush();
   FileInputStreamTiTi reader = new FileInputStreamTiTi(FileName);
   if(!reader.MagicNumber(MAGIC_PGM))
    throw new java.io.IOException(FileName + ": wrong magic number");
   reader.skipComment('#');
   int width = reader.ReadInt();
   int height = reader.ReadInt();
   // The product is checked in long so that width*height cannot overflow int before it is used as
   // the buffer length.
   if (width <= 0 || height <= 0 || (long)width * (long)height > Integer.MAX_VALUE)
    throw new java.io.IOException(FileName + ": invalid image dimensions " + width + "x" + height);
   // After the dimensions, this skips the rest of the line and any comments, then skips the maxval
   // line; the maxval is never read, and 8-bit data is assumed.
   reader.skipLine();
   reader.skipComment('#');
   reader.skipLine();

   System.out.print(" (" + width + "x" + height + " <=> " + (width*height) + " pixels, 8 bits BYTE_GRAY)..."); System.out.flush();
   byte[] transfert = reader.LoadData(width * height);
   BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
   // The buffer is assumed tightly packed with width*height bytes, which is the TYPE_BYTE_GRAY
   // layout.
   System.arraycopy(transfert, 0, ((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), 0, transfert.length);
   transfert = null;
   System.out.println(" successfully."); System.out.flush();
   return(image);
  }

/**
 * Saves a {@code BufferedImage} as a PGM file named "<b>FileName</b>".
 * @param FileName destination  path to saving file
 * @param image the buffer image to save
 */
  public static void Write(String FileName, BufferedImage image)
  throws IOException
  {
   int width = image.getWidth();
   int height = image.getHeight();
   FileOutputStreamTiTi writer = new FileOutputStreamTiTi(FileName);
   writer.Put(MAGIC_PGM);
   writer.Put("#BufferedImage wrote with FiReTiTi Lib" + "\n");
   // The maxval is always written as 255, so only 8-bit data is correct here.
   writer.Put(width + " " + height + "\n255\n");
   // The cast requires a byte-backed raster, so images of other types throw ClassCastException.
   writer.write(((DataBufferByte)(image.getRaster().getDataBuffer())).getData());
   writer.close();
   writer = null;
  }
}
