package measures.cclh;

import dv.DV;

import images.SubImage;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 *
 * ConnectedComponentLabeling An interface for creating and managing connected
 * components
 *
 */
public interface ConnectedComponentLabeling
{

	/**
	 * Computes the Connected Components based on a byte type array. Objects are
	 * supposed to be the highest values of the image (how to use Label(Image) for
	 * segmentation of objects labeled with low values)
	 * 
	 * @param LabeledPixel
	 *            labeled pixels array
	 * @param X
	 *            X dimension
	 * @param Y
	 *            Y dimension
	 */
	public void ImportLabels(byte[] LabeledPixel, int X, int Y);

	/**
	 * Computes the Connected Components based on a 3DT1D byte type array. Objects
	 * are supposed to be the highest values of the image (how to use Label(Image)
	 * for segmentation of objects labeled with low values)
	 * 
	 * @param LabeledPixel
	 *            labeled pixels array
	 * @param X
	 *            X dimension
	 * @param Y
	 *            Y dimension
	 * @param Z
	 *            Z dimension
	 */
	public void ImportLabels(byte[] LabeledPixel, int X, int Y, int Z);

	/**
	 * Computes the Connected Components based on a short type array. Objects are
	 * supposed to be the highest values of the image (how to use Label(Image) for
	 * segmentation of objects labeled with low values)
	 * 
	 * @param LabeledPixel
	 *            labeled pixels array
	 * @param X
	 *            X dimension
	 * @param Y
	 *            Y dimension
	 */
	public void ImportLabels(short[] LabeledPixel, int X, int Y);

	/**
	 * Computes the Connected Components based on a 3DT1D short type array. Objects
	 * are supposed to be the highest values of the image (how to use Label(Image)
	 * for segmentation of objects labeled with low values)
	 * 
	 * @param LabeledPixel
	 *            labeled pixels array
	 * @param X
	 *            X dimension
	 * @param Y
	 *            Y dimension
	 * @param Z
	 *            Z dimension
	 */
	public void ImportLabels(short[] LabeledPixel, int X, int Y, int Z);

	/**
	 * Computes the Connected Components based on a int type array. Objects are
	 * supposed to be the highest values of the image (how to use Label(Image) for
	 * segmentation of objects labeled with low values)
	 * 
	 * @param LabeledPixel
	 *            labeled pixels array
	 * @param X
	 *            X dimension
	 * @param Y
	 *            Y dimension
	 */
	public void ImportLabels(int[] LabeledPixel, int X, int Y);

	/**
	 * Computes the Connected Components based on a 3DT1D int type array. Objects
	 * are supposed to be the highest values of the image (how to use Label(Image)
	 * for segmentation of objects labeled with low values)
	 * 
	 * @param LabeledPixel
	 *            labeled pixels array
	 * @param X
	 *            X dimension
	 * @param Y
	 *            Y dimension
	 * @param Z
	 *            Z dimension
	 */
	public void ImportLabels(int[] LabeledPixel, int X, int Y, int Z);

	/**
	 * Computes the Connected Components based on a int type array. Objects are
	 * considered to have the highest values of IMG. Make use of Label to compute
	 * labels on IMG imgesegmentation.
	 * 
	 * @param IMG
	 *            Image where objects are to be labelized.
	 */
	public void ImportLabels(BufferedImage IMG);

	/**
	 * Computes the Connected Components based on a int type array. Objects are
	 * considered to have the highest values of IMG if ObjectsWithHighestValues is
	 * true, and vice versa.
	 * 
	 * @param IMG
	 *            Source image
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(BufferedImage IMG, int Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Computes the Connected Components based on a 3DT1D int type array. Objects
	 * are considered to have the highest values of IMG if ObjectsWithHighestValues
	 * is true, and vice versa.
	 * 
	 * @param IMG
	 *            Source image
	 * @param X
	 *            size in X dimension
	 * @param Y
	 *            size in Y dimension
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(int[] IMG, int X, int Y, int Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Computes the Connected Components based on a 3DT1D byte type array. Objects
	 * are considered to have the highest values of IMG if ObjectsWithHighestValues
	 * is true, and vice versa.
	 * 
	 * @param IMG
	 *            Source image
	 * @param X
	 *            size in X dimension
	 * @param Y
	 *            size in Y dimension
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(byte[] IMG, int X, int Y, byte Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Computes the Connected Components based on a 3DT1D short type array. Objects
	 * are considered to have the highest values of IMG if ObjectsWithHighestValues
	 * is true, and vice versa.
	 * 
	 * @param IMG
	 *            Source image
	 * @param X
	 *            size in X dimension
	 * @param Y
	 *            size in Y dimension
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(short[] IMG, int X, int Y, short Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Computes the Connected Components of DV. Objects are considered to have the
	 * highest values of IMG if ObjectsWithHighestValues is true, and vice versa.
	 * Apply on all channels => can make artificial objects.
	 * 
	 * @param DVin
	 *            Im to measure objects
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(DV DVin, int Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Computes the Connected Components based on a 4DT1D int type array. TO. Objects
	 * are considered to have the highest values of IMG if ObjectsWithHighestValues
	 * is true, and vice versa.
	 * 
	 * @param IMG
	 *            Source image
	 * @param X
	 *            size in X dimension
	 * @param Y
	 *            size in Y dimension
	 * @param Z
	 *            size in Z dimension
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(int[] IMG, int X, int Y, int Z, int Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Computes the Connected Components based on a 4DT1D byte type array. TO.
	 * Objects are considered to have the highest values of IMG if
	 * ObjectsWithHighestValues is true, and vice versa.
	 * 
	 * @param IMG
	 *            Source image
	 * @param X
	 *            size in X dimension
	 * @param Y
	 *            size in Y dimension
	 * @param Z
	 *            size in Z dimension
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(byte[] IMG, int X, int Y, int Z, byte Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Computes the Connected Components based on a 4DT1D short type array. TO.
	 * Objects are considered to have the highest values of IMG if
	 * ObjectsWithHighestValues is true, and vice versa.
	 * 
	 * @param IMG
	 *            Source image
	 * @param X
	 *            size in X dimension
	 * @param Y
	 *            size in Y dimension
	 * @param Z
	 *            size in Z dimension
	 * @param Threshold
	 *            labeled pixels array
	 * @param ObjectsWithHighestValues
	 *            if true, then objects have high values, else objects have low
	 *            values
	 * @return number of connected components
	 */
	public int Label(short[] IMG, int X, int Y, int Z, short Threshold, boolean ObjectsWithHighestValues);

	/**
	 * Delete the labels (i.e. the objects) whose size is smaller than or equal to
	 * the current object size
	 * 
	 * Note : if an object is smaller than the other one, only one label/connected
	 * component is deleted.
	 * 
	 * @param min
	 *            minimum object size
	 */
	public void DeleteSmallerThan(int min);

	/**
	 * Delete the objects in image whose size is smaller than or equal to SmallSize.
	 * 
	 * Note : if an object is smaller than the other one, only one label/connected
	 * component is deleted.
	 * 
	 * @param image
	 *            image to modify (sub-space)
	 * @param SmallSize
	 *            minimum object size
	 */
	public void DeleteSmallerThan(BufferedImage image, int SmallSize);

	/**
	 * Delete the labels (i.e. the objects) whose size is bigger than or equal to
	 * the current object size
	 * 
	 * Note : if an object is smaller than the other one, only one label/connected
	 * component is deleted.
	 * 
	 * @param max
	 *            maximum object size
	 */
	public void DeleteBiggerThan(int max);

	/**
	 * Delete the objects in image whose size is bigger than or equal to BigSize.
	 * 
	 * Note : if an object is smaller than the other one, only one label/connected
	 * component is deleted.
	 * 
	 * @param image
	 *            image to modify (sub-space)
	 * @param BigSize
	 *            maximum object size
	 */
	public void DeleteBiggerThan(BufferedImage image, int BigSize);

	/**
	 * Delete the labeled object corresponding to label if it exists.
	 * 
	 * @param label
	 *            object number
	 */
	public void DeleteCC(int label);

	/**
	 * Delete the labeled objects in image
	 * 
	 * @param image
	 *            image to modify (sub-space)
	 * @param label
	 *            object number
	 */
	public void DeleteCC(BufferedImage image, int label);

	/**
	 * Delete the labels in the labels Array
	 * 
	 * @param labels
	 *            labels/components number to delete.
	 */
	public void DeleteCCs(List<Integer> labels);

	/**
	 * Delete the labeled objects in image
	 * 
	 * @param image
	 *            image to modify (sub-space)
	 * @param labels
	 *            labels/components number to delete.
	 */
	public void DeleteCCs(BufferedImage image, List<Integer> labels);

	/**
	 * Delete the border labels (i.e. the objects) and give them the -1 value
	 * 
	 * @param label
	 *            border to delete
	 */
	public void DeleteOnBorder(int... label);

	/**
	 * Delete the border labels (i.e. the objects) and give them the -1 value
	 * 
	 * @param image
	 *            image to modify (sub-space)
	 * @param label
	 *            border to delete
	 */
	public void DeleteOnBorder(BufferedImage image, int... label);

	/**
	 * Labeling of the 4 (2D) or 6 (3D) neighbourhoold of objects with the minimum
	 * LocalGrayscaleValue value pixels in image (background)
	 * 
	 * @param image
	 *            Source image
	 * @param minSize
	 *            minimal size allowed
	 * @param maxSize
	 *            maximal size allowed
	 */
	public BufferedImage[] SeparateComponents(BufferedImage image, int minSize, int maxSize);

	/**
	 * Labeling of the 4 (2D) or 6 (3D) neighbourhoold of objects with the minimum
	 * LocalGrayscaleValue value pixels in image (background)
	 * 
	 * @param image
	 *            Source image
	 * @param minSize
	 *            minimal size allowed
	 * @param maxSize
	 *            maximal size allowed
	 */
	public List<SubImage> SeparateComponentsSub(BufferedImage image, int minSize, int maxSize);

	/**
	 * Labeling of the 4 (2D) or 6 (3D) neighbourhoold of objects with the minimum
	 * LocalGrayscaleValue value pixels in image (background)
	 * 
	 * @param image
	 *            Source image
	 * @param minSize
	 *            minimal size allowed
	 * @param maxSize
	 *            maximal size allowed
	 */
	public BufferedImage[] SeparateAllComponents(BufferedImage image, int minSize, int maxSize);

	/**
	 * Labeling of the 4 (2D) or 6 (3D) neighbourhood of objects with the minimum
	 * LocalGrayscaleValue value pixels in image (background), within the rectangle
	 * starting at (x,y) with dimension width (X dimension) X height (Y dimension).
	 * 
	 * @param IMG
	 *            Source image
	 * @param X
	 *            size in X dimension
	 * @param Y
	 *            size in Y dimension
	 * @param ObjectLabel
	 *            object label
	 */
	public BufferedImage ExtractComponent(BufferedImage IMG, int X, int Y, int ObjectLabel);

	/**
	 * return the number of labels, including 0, in a Min to Max range
	 * 
	 * @param min
	 *            minimum value to measure
	 * @return number of labels, including 0, in the min to max image range
	 */
	public int ConnectedComponentsNumber(int min);

	/**
	 * return the number of labels, including 0
	 * 
	 * @return current number of labels, including 0
	 */
	public int ConnectedComponentsNumber();

	/**
	 * Compute the bounding boxes of the labeled objects
	 */
	public void ComputeBoundingBoxes();

	/**
	 * These four arrays give the bounding box per label, as computed by ComputeBoundingBoxes.
	 */
	public int[] minx();

	public int[] miny();

	public int[] maxx();

	public int[] maxy();

	/**
	 * Labels of all pixels, stored in one flat array.
	 */
	public int[] Labels1D();

	/**
	 * Per-label object sizes; compare with the thresholds used by DeleteSmallerThan and
	 * DeleteBiggerThan.
	 */
	public int[] Sizes();

	/**
	 * Typed Object, so callers must cast to the concrete type the implementation returns.
	 */
	public Object Colors();

	/**
	 * Width, Height and Depth give the extent of the labeled data held by the implementation.
	 */
	public int Width();

	public int Height();

	public int Depth();

	/**
	 * To remove internal components
	 */
	public void Kill();

}
