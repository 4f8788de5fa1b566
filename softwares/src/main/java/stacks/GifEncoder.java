/*
 * Encodes an animated GIF frame by frame through a javax.imageio GIF writer: start opens the file
 * and a write sequence, addFrame turns each ImageJ frame into an 8-bit indexed image and writes it
 * with metadata built from the transparency fields and the delay, and finish ends the sequence.
 * The writer and stream are shared state, so addFrame and finish throw IllegalStateException until
 * start has run, and again after finish. Only the first frame after a start carries the looping
 * extension.
 */
package stacks;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.MedianCut;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Animated GIF writer (javax.imageio GIF sequence): start(path), addFrame(image) for each frame, finish().
 * Colour frames are reduced to 256 colours (median cut), 16 and 32-bit frames scaled to 8 bits.
 * The animation loops forever. Errors are thrown as UncheckedIOException.
 */
public class GifEncoder
{
	// Use of a transparent colour, and its index in the frame palettes
	public boolean transparent = false;
	/**
	 * Written into every frame as transparentColorIndex, but it only takes effect while
	 * transparent is true.
	 */
	public int transIndex = 0;

	private int delay = 0; // in ms
	private ImageWriter writer = null;
	private ImageOutputStream output = null;
	/**
	 * Set by start and cleared once the first frame has received the looping extension.
	 */
	private boolean first = true;

	// Delay between frames, in ms (GIF stores hundredths of a second)
	public void setDelay(int ms)
	{
		// Read by each addFrame, so a change between frames only affects the frames added
		// afterwards.
		this.delay = ms;
	}

	public void start(String path)
	{
		Iterator<ImageWriter> writers = javax.imageio.ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext()) throw(new IllegalStateException("No GIF writer."));
		try
		{
			File file = new File(path);
			// The GIF goes to a new file: an existing file is deleted first, and a failed delete
			// is an error.
			if (file.exists() && !file.delete()) throw(new IOException("Cannot overwrite '"+path+"'."));
			this.output = javax.imageio.ImageIO.createImageOutputStream(file);
			if (this.output==null) throw(new IOException("Cannot create '"+path+"'."));
			this.writer = writers.next();
			this.writer.setOutput(this.output);
			this.writer.prepareWriteSequence(null);
			this.first = true;
		}
		catch (IOException ex) { throw(new UncheckedIOException(ex)); }
	}

	public void addFrame(ImagePlus imp)
	{
		if (this.writer==null) throw(new IllegalStateException("start() must be called first."));
		// Done outside the try, so conversion errors are not wrapped in UncheckedIOException.
		BufferedImage frame = Indexed(imp.getProcessor());
		try
		{
			// Not interlaced: the JDK writer loses the pixels of interlaced frames less than 5 rows high
			ImageWriteParam param = this.writer.getDefaultWriteParam();
			param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
			IIOMetadata metadata = this.writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), param);
			String format = metadata.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree(format);
			IIOMetadataNode gce = Child(root, "GraphicControlExtension");
			gce.setAttribute("disposalMethod", "none");
			gce.setAttribute("userInputFlag", "FALSE");
			gce.setAttribute("transparentColorFlag", this.transparent ? "TRUE" : "FALSE");
			gce.setAttribute("transparentColorIndex", String.valueOf(this.transIndex));
			// Rounded to hundredths: 125 ms gives 12.5, rounded to 13, so 130 ms; any delay under
			// 5 ms becomes 0.
			gce.setAttribute("delayTime", String.valueOf(Math.round(this.delay/10.0)));
			// The palette of the frame as local colour table
			IndexColorModel icm = (IndexColorModel)frame.getColorModel();
			IIOMetadataNode table = Child(root, "LocalColorTable");
			while (table.getFirstChild()!=null) table.removeChild(table.getFirstChild());
			table.setAttribute("sizeOfLocalColorTable", "256");
			table.setAttribute("sortFlag", "FALSE");
			// Always 256 entries; indices past the palette size are filled with black.
			for (int i=0;i<256;i++)
			{
				IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
				entry.setAttribute("index", String.valueOf(i));
				entry.setAttribute("red", String.valueOf(i<icm.getMapSize() ? icm.getRed(i) : 0));
				entry.setAttribute("green", String.valueOf(i<icm.getMapSize() ? icm.getGreen(i) : 0));
				entry.setAttribute("blue", String.valueOf(i<icm.getMapSize() ? icm.getBlue(i) : 0));
				table.appendChild(entry);
			}
			if (this.first)
			{
				// Netscape extension: loop forever
				IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
				app.setAttribute("applicationID", "NETSCAPE");
				app.setAttribute("authenticationCode", "2.0");
				app.setUserObject(new byte[]{1, 0, 0});
				Child(root, "ApplicationExtensions").appendChild(app);
				this.first = false;
			}
			// The edits to the tree only reach the writer once the tree is set back into the
			// metadata.
			metadata.setFromTree(format, root);
			this.writer.writeToSequence(new IIOImage(frame, null, metadata), param);
		}
		catch (IOException ex) { throw(new UncheckedIOException(ex)); }
	}

	public void finish()
	{
		if (this.writer==null) throw(new IllegalStateException("start() must be called first."));
		try
		{
			this.writer.endWriteSequence();
			this.output.close();
		}
		catch (IOException ex) { throw(new UncheckedIOException(ex)); }
		finally
		{
			// Runs even if ending the sequence fails, so later calls throw IllegalStateException
			// instead of using a disposed writer.
			this.writer.dispose();
			this.writer = null;
			this.output = null;
		}
	}

	// 8-bit indexed version of a frame
	private static BufferedImage Indexed(ImageProcessor ip)
	{
		ImageProcessor bp;
		// Colour frames are quantised to at most 256 colours; 16 and 32-bit frames are scaled into
		// 0..255.
		if (ip instanceof ColorProcessor) bp = new MedianCut((ColorProcessor)ip).convertToByte(256);
		else if (ip instanceof ByteProcessor) bp = ip;
		else bp = ip.convertToByte(true);
		ColorModel cm = bp.getColorModel();
		IndexColorModel icm;
		// A non-indexed model is replaced by a grey ramp, where index i is grey level i.
		if (cm instanceof IndexColorModel) icm = (IndexColorModel)cm;
		else
		{
			byte[] gray = new byte[256];
			for (int i=0;i<256;i++) gray[i] = (byte)i;
			icm = new IndexColorModel(8, 256, gray, gray, gray);
		}
		BufferedImage frame = new BufferedImage(bp.getWidth(), bp.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, icm);
		byte[] pixels = (byte[])bp.getPixels();
		// A TYPE_BYTE_INDEXED raster stores one byte per pixel, row after row, like ImageJ byte
		// pixels, so a single array copy fills it.
		System.arraycopy(pixels, 0, ((DataBufferByte)frame.getRaster().getDataBuffer()).getData(), 0, pixels.length);
		return(frame);
	}

	// The child node of that name, created if missing
	private static IIOMetadataNode Child(IIOMetadataNode root, String name)
	{
		// Names are compared case-insensitively, and the first match wins.
		for (int i=0;i<root.getLength();i++)
			if (root.item(i).getNodeName().equalsIgnoreCase(name))
				return((IIOMetadataNode)root.item(i));
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return(node);
	}
}
