package stacks;

import images.ImageDrawer;
import images.ImageIO;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import utils.strings.StringToolsImageDV;

/**
 * Set of function acting on a stack of images 
 */
public final class StackDrawer  {


  
	/**
	 * Add a set of border of a given size to a image stack.
	 * @param images stack of input images
   * @param value new border value (0-255).
	 * @param size of the border (in pixels).
	 */
	public static void Border(File[] images, int value, int size) throws IOException { 
		// The same size is used on all six sides, X, Y and Z.
		StackDrawer.Borders(images, value, size, size, size, size, size, size);
	} // Border();

	
	
	/**
	 * Add three sets of border of different sizes to a image stack.
	 * @param images stack of input images
	 * @param value new border value (0-255).
	 * @param SizeBeginX size of the X left border (in pixels).
	 * @param SizeEndX size of the X right border (in pixels).
	 * @param SizeBeginY size of the Y top border (in pixels).
	 * @param SizeEndY size of the Y bottom border (in pixels).
	 * @param SizeBeginZ size of the Z top border (in pixels).
	 * @param SizeEndZ size of the Z bottom border (in pixels).
   */
	public static void Borders(File[] images, int value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) throws IOException { 
		// The format of the first file's name sets the write type for every slice, so a stack of
		// mixed formats is saved in that one format. An empty array throws here.
		String ext = StringToolsImageDV.FindExtension(images[0].getName());
		int type = ImageIO.ExtensionToType(ext);
		int i;
		// Only the inner slices get X and Y borders. With 10 files and SizeBeginZ = SizeEndZ = 2,
		// slices 2 to 7 are bordered and slices 0, 1, 8 and 9 are filled whole below.
		for (i=SizeBeginZ; i<images.length-SizeEndZ; i++) {
			// Open image
			BufferedImage image = ImageIO.Read(images[i]);
			// A size of zero or less leaves that side untouched.
			if (0 < SizeBeginX) ImageDrawer.BorderLeft(image, value, SizeBeginX);
			if (0 < SizeEndX)   ImageDrawer.BorderRight(image, value, SizeEndX);
			if (0 < SizeBeginY) ImageDrawer.BorderTop(image, value, SizeBeginY);
			if (0 < SizeEndY)   ImageDrawer.BorderBottom(image, value, SizeEndY);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		// Fill gaps with the borders values
		for (i=0; i<SizeBeginZ; i++) {
			BufferedImage image = ImageIO.Read(images[i]);
			ImageOperations.Fill(image, value);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		// Slices from length - SizeEndZ onward are filled. If SizeEndZ exceeds the stack length,
		// the start index is negative and the first access throws.
		for (i=images.length-SizeEndZ; i<images.length; i++) {
			BufferedImage image = ImageIO.Read(images[i]);
			ImageOperations.Fill(image, value);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		ext = null;
	} // Borders();
	
	
	
	/**
	 * Add a set of border of a given size to a image stack.
	 * @param images stack of input images
   * @param value new border value (0-255).
	 * @param size of the border (in pixels).
	 */
	public static void Border(File[] images, float value, int size) throws IOException { 
		  // The same as the int form, with the value kept as a float for the drawing calls.
		  StackDrawer.Borders(images, value, size, size, size, size, size, size);
	} // Border();
	
	
	
	/**
	 * Add three sets of border of different sizes to a image stack.
	 * @param images stack of input images
	 * @param value new border value (0-255).
	 * @param SizeBeginX size of the X left border (in pixels).
	 * @param SizeEndX size of the X right border (in pixels).
	 * @param SizeBeginY size of the Y top border (in pixels).
	 * @param SizeEndY size of the Y bottom border (in pixels).
	 * @param SizeBeginZ size of the Z top border (in pixels).
	 * @param SizeEndZ size of the Z bottom border (in pixels).
   */
	public static void Borders(File[] images, float value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) throws IOException { 
		// The same steps as the int form, with the float value passed on to the drawing and fill
		// calls.
		String ext = StringToolsImageDV.FindExtension(images[0].getName());
		int type = ImageIO.ExtensionToType(ext);
		int i;
		// Inner slices run from SizeBeginZ to length - SizeEndZ, exclusive. The end slices are
		// handled by the fill loops below.
		for (i=SizeBeginZ; i<images.length-SizeEndZ; i++) {
			// Open image
			BufferedImage image = ImageIO.Read(images[i]);
			if (0 < SizeBeginX) ImageDrawer.BorderLeft(image, value, SizeBeginX);
			if (0 < SizeEndX)   ImageDrawer.BorderRight(image, value, SizeEndX);
			if (0 < SizeBeginY) ImageDrawer.BorderTop(image, value, SizeBeginY);
			if (0 < SizeEndY)   ImageDrawer.BorderBottom(image, value, SizeEndY);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		// Fill gaps with the borders values
		for (i=0; i<SizeBeginZ; i++) {
			BufferedImage image = ImageIO.Read(images[i]);
			ImageOperations.Fill(image, value);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		for (i=images.length-SizeEndZ; i<images.length; i++) {
			BufferedImage image = ImageIO.Read(images[i]);
			ImageOperations.Fill(image, value);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		ext = null;
	} // Borders();
	
	
	
	/**
	 * Add a set of border of a given size to a image stack.
	 * @param images stack of input images
   * @param value new border value (0-255).
	 * @param size of the border (in pixels).
	 */
	public static void Border(File[] images, double value, int size) throws IOException { 
		  // The same as the int form, with the value kept as a double.
		  StackDrawer.Borders(images, value, size, size, size, size, size, size);
	} // Border();
	
	
	
	/**
	 * Add three sets of border of different sizes to a image stack.
	 * @param images stack of input images
	 * @param value new border value (0-255).
	 * @param SizeBeginX size of the X left border (in pixels).
	 * @param SizeEndX size of the X right border (in pixels).
	 * @param SizeBeginY size of the Y top border (in pixels).
	 * @param SizeEndY size of the Y bottom border (in pixels).
	 * @param SizeBeginZ size of the Z top border (in pixels).
	 * @param SizeEndZ size of the Z bottom border (in pixels).
   */
	public static void Borders(File[] images, double value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) throws IOException { 
		// The same steps as the int form, with the double value passed on.
		String ext = StringToolsImageDV.FindExtension(images[0].getName());
		int type = ImageIO.ExtensionToType(ext);
		int i;
		// Inner slices run from SizeBeginZ to length - SizeEndZ, exclusive. The end slices are
		// handled by the fill loops below.
		for (i=SizeBeginZ; i<images.length-SizeEndZ; i++) {
			// Open image
			BufferedImage image = ImageIO.Read(images[i]);
			if (0 < SizeBeginX) ImageDrawer.BorderLeft(image, value, SizeBeginX);
			if (0 < SizeEndX)   ImageDrawer.BorderRight(image, value, SizeEndX);
			if (0 < SizeBeginY) ImageDrawer.BorderTop(image, value, SizeBeginY);
			if (0 < SizeEndY)   ImageDrawer.BorderBottom(image, value, SizeEndY);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		// Fill gaps with the borders values
		for (i=0; i<SizeBeginZ; i++) {
			BufferedImage image = ImageIO.Read(images[i]);
			ImageOperations.Fill(image, value);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		for (i=images.length-SizeEndZ; i<images.length; i++) {
			BufferedImage image = ImageIO.Read(images[i]);
			ImageOperations.Fill(image, value);
			// Save image
			ImageIO.Write(image, images[i].getAbsolutePath(), type);
			image = null;
		}
		ext = null;
	} // Borders();
    
	
	
  /**
   * Add a set of border of a given size to a image stack.
   * @param images stack of input images
   * @param value new border value (0-255).
   * @param size of the border (in pixels).
   */
  public static void Border(BufferedImage[] images, int value, int size) { 
  	// The same size is used on all six sides. The images are changed in place and nothing is
  	// written to disk.
  	StackDrawer.Borders(images, value, size, size, size, size, size, size);
  } // Border();
  
	
	
  /**
   * Add three sets of border of different sizes to a image stack.
   * @param images stack of input images
   * @param value new border value (0-255).
   * @param SizeBeginX size of the X left border (in pixels).
   * @param SizeEndX size of the X right border (in pixels).
   * @param SizeBeginY size of the Y top border (in pixels).
   * @param SizeEndY size of the Y bottom border (in pixels).
   * @param SizeBeginZ size of the Z top border (in pixels).
   * @param SizeEndZ size of the Z bottom border (in pixels).
   */
  public static void Borders(BufferedImage[] images, int value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) { 
  	// Unlike the file form, X and Y borders go on every slice, including the end slices. Those end
  	// slices are then wholly overwritten by the fills below, so this order gives the same result
  	// as the file form.
  	if (0 < SizeBeginX) {
  		for (int i=0; i<images.length; i++)  ImageDrawer.BorderLeft(images[i], value, SizeBeginX);
  	}
  	if (0 < SizeEndX) {
  		for (int i=0; i<images.length; i++)  ImageDrawer.BorderRight(images[i], value, SizeEndX);
  	}
  	if (0 < SizeBeginY) {
  		for (int i=0; i<images.length; i++)  ImageDrawer.BorderTop(images[i], value, SizeBeginY);
  	}
  	if (0 < SizeEndY) {
  		for (int i=0; i<images.length; i++)  ImageDrawer.BorderBottom(images[i], value, SizeEndY);
  	}
  	int i;
  	// This fill comes after the X and Y borders so that the end slices end up uniform. If
  	// SizeBeginZ exceeds the stack length, this indexes past the end.
  	for (i=0; i<SizeBeginZ; i++) ImageOperations.Fill(images[i], value);
  	// If SizeEndZ exceeds the stack length, the start index is negative and this throws. If the
  	// two Z ranges overlap, the shared slices are simply filled twice.
  	for (i=images.length-SizeEndZ; i<images.length; i++) ImageOperations.Fill(images[i], value);
  } // Borders();
  
   
  
  /**
	 * Add a set of border of a given size to a image stack.
	 * @param images stack of input images
	 * @param value new border value (0-255).
	 * @param size of the border (in pixels).
	 */
	public static void Border(BufferedImage[] images, double value, int size) { 
		// The same as the int form, with a double value.
		StackDrawer.Borders(images, value, size, size, size, size, size, size);
	} // Border();
	
	
	
	/**
	 * Add three sets of border of different sizes to a image stack.
   * @param images stack of input images
   * @param value new border value (0-255).
	 * @param SizeBeginX size of the X left border (in pixels).
	 * @param SizeEndX size of the X right border (in pixels).
	 * @param SizeBeginY size of the Y top border (in pixels).
	 * @param SizeEndY size of the Y bottom border (in pixels).
	 * @param SizeBeginZ size of the Z top border (in pixels).
	 * @param SizeEndZ size of the Z bottom border (in pixels).
	 */
	public static void Borders(BufferedImage[] images, double value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) { 
		// X and Y borders go on every slice before the Z fills, which then overwrite the end
		// slices whole.
		if (0 < SizeBeginX) {
			for (int i=0; i<images.length; i++)  ImageDrawer.BorderLeft(images[i], value, SizeBeginX);
		}
		if (0 < SizeEndX) {
			for (int i=0; i<images.length; i++)  ImageDrawer.BorderRight(images[i], value, SizeEndX);
		}
		if (0 < SizeBeginY) {
		  for (int i=0; i<images.length; i++)  ImageDrawer.BorderTop(images[i], value, SizeBeginY);
		}
		if (0 < SizeEndY) {
			for (int i=0; i<images.length; i++)  ImageDrawer.BorderBottom(images[i], value, SizeEndY);
		}
		int i;
		// A Z size above the stack length makes these loops index outside the array.
		for (i=0; i<SizeBeginZ; i++) ImageOperations.Fill(images[i], value);
		for (i=images.length-SizeEndZ; i<images.length; i++) ImageOperations.Fill(images[i], value);
	} // Borders();
	
	
	
	/**
	 * Add a set of border of a given size to a image stack.
   * @param images stack of input images
	 * @param value new border value (0-255).
	 * @param size of the border (in pixels).
	 */
	public static void Border(BufferedImage[] images, float value, int size) { 
		// The same as the int form, with a float value.
		StackDrawer.Borders(images, value, size, size, size, size, size, size);
	} // Border();
	
	
	
	/**
	 * Add three sets of border of different sizes to a image stack.
	 * @param images stack of input images
	 * @param value new border value (0-255).
	 * @param SizeBeginX size of the X left border (in pixels).
	 * @param SizeEndX size of the X right border (in pixels).
	 * @param SizeBeginY size of the Y top border (in pixels).
	 * @param SizeEndY size of the Y bottom border (in pixels).
	 * @param SizeBeginZ size of the Z top border (in pixels).
	 * @param SizeEndZ size of the Z bottom border (in pixels).
	 */
	public static void Borders(BufferedImage[] images, float value, int SizeBeginX, int SizeEndX, int SizeBeginY, int SizeEndY, int SizeBeginZ, int SizeEndZ) { 
		// X and Y borders go on every slice before the Z fills, which then overwrite the end
		// slices whole.
		if (0 < SizeBeginX) {
			for (int i=0; i<images.length; i++)  ImageDrawer.BorderLeft(images[i], value, SizeBeginX);
		}
		if (0 < SizeEndX) {
			for (int i=0; i<images.length; i++)  ImageDrawer.BorderRight(images[i], value, SizeEndX);
		}
		if (0 < SizeBeginY) {
		  for (int i=0; i<images.length; i++)  ImageDrawer.BorderTop(images[i], value, SizeBeginY);
		}
		if (0 < SizeEndY) {
			for (int i=0; i<images.length; i++)  ImageDrawer.BorderBottom(images[i], value, SizeEndY);
		}
		int i;
		// A Z size above the stack length makes these loops index outside the array.
		for (i=0; i<SizeBeginZ; i++) ImageOperations.Fill(images[i], value);
		for (i=images.length-SizeEndZ; i<images.length; i++) ImageOperations.Fill(images[i], value);
	} // Borders();
	
	
	
	/**
	 * Draw the content of reference stack into stack using a color
	 * @param stack stack to modify
	 * @param reference stack to draw
	 * @param color color to use for the draw
	 */ 
	public static void Draw(BufferedImage[] stack, BufferedImage[] reference, float[] color) {
		// Slices are paired by index, so both stacks must have the same depth. This is checked
		// before any slice is touched, so a mismatch leaves the stack unchanged.
		if (stack.length != reference.length) throw new IllegalArgumentException("Stacks have different number of images.");
		for (int i=0; i<stack.length; i++) {
			// The stack slice is changed in place. The reference slice is only read.
			ImageDrawer.Draw(stack[i], reference[i], color);
		}
	} // Draw();

} // class StackDrawer
