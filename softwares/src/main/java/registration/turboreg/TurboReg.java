package registration.turboreg;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * Registration of a source image onto a target image from landmarks (TRANSLATION 2, RIGID_BODY 3,
 * SCALED_ROTATION 4, AFFINE 6, BILINEAR 8). Slice 1 of each image is registered; slice 2, when
 * present, is its mask (non-zero pixels are used).
 *
 * The estimated transformation is kept: Transform applies it to other images.
 */
public class TurboReg
{
	private final int nbCPU;
	private ImagePlus transformedImage=null;
	/** Last estimate: target coordinates to source coordinates (see TurboRegTransform). */
	private double[][] matrix=null;

	public TurboReg(int nbCPU)
	{
		this.nbCPU=nbCPU;
	}

	/**
	 * Registers source onto target, and resamples the source on the target grid.
	 *
	 * @param transformation TRANSLATION, RIGID_BODY, SCALED_ROTATION, AFFINE or BILINEAR.
	 * @param coordinates    Source area x0, y0, x1, y1 (corners included), target area the same way, then
	 *                       one source x, source y, target x, target y per landmark: 1 for TRANSLATION,
	 *                       2 for SCALED_ROTATION, 3 for RIGID_BODY and AFFINE, 4 for BILINEAR.
	 */
	public void Align(ImagePlus source, int transformation, ImagePlus target, int... coordinates) throws InterruptedException
	{
		int n;
		switch (transformation)
		{
			case StackRegistration.TRANSLATION: n=1; break;
			case StackRegistration.SCALED_ROTATION: n=2; break;
			case StackRegistration.RIGID_BODY: case StackRegistration.AFFINE: n=3; break;
			case StackRegistration.BILINEAR: n=4; break;
			default: throw new IllegalArgumentException("Invalid transformation: "+transformation);
		}
		// AFFINE needs 3 landmarks, so 8+4*3 = 20 values are expected.
		if (coordinates.length!=8+4*n) throw new IllegalArgumentException((8+4*n)+" coordinates required.");
		// s is the caller's array itself; t only copies the target area, so t[0] is s[4].
		int[] s=coordinates, t=new int[]{s[4], s[5], s[6], s[7]};

		// Landmarks in the coordinates of the cropped areas.
		double[][] sourcePoints=new double[n][2], targetPoints=new double[n][2];
		for (int i=0; i<n; i++)
		{
			// Example: a landmark at x 130 in a source area starting at x 100 becomes 30.
			sourcePoints[i][0]=s[8+4*i]-s[0];
			sourcePoints[i][1]=s[9+4*i]-s[1];
			targetPoints[i][0]=s[10+4*i]-t[0];
			targetPoints[i][1]=s[11+4*i]-t[1];
		}

		ImagePlus sourceCrop=Crop(source, s, 1), targetCrop=Crop(target, t, 1);
		int depth=getPyramidDepth(sourceCrop.getWidth(), sourceCrop.getHeight(), targetCrop.getWidth(), targetCrop.getHeight());
		TurboRegImage sourceImg=new TurboRegImage(sourceCrop, transformation, false, nbCPU);
		TurboRegImage targetImg=new TurboRegImage(targetCrop, transformation, true, nbCPU);
		// Without a mask slice this reads slice 1, and the mask is then cleared just below so
		// every pixel is kept.
		TurboRegMask sourceMsk=new TurboRegMask(Crop(source, s, Math.min(2, source.getStackSize())));
		TurboRegMask targetMsk=new TurboRegMask(Crop(target, t, Math.min(2, target.getStackSize())));
		if (source.getStackSize()<2) sourceMsk.clearMask();
		if (target.getStackSize()<2) targetMsk.clearMask();
		Thread[] threads={sourceImg.getThread(), targetImg.getThread(), sourceMsk.getThread(), targetMsk.getThread()};
		// Depths are set before the threads start, since TurboRegMask.run reads pyramidDepth when
		// it begins.
		sourceImg.setPyramidDepth(depth);
		targetImg.setPyramidDepth(depth);
		sourceMsk.setPyramidDepth(depth);
		targetMsk.setPyramidDepth(depth);
		for (Thread th : threads) th.start();
		// All four pyramids must be built before the final action reads them.
		for (Thread th : threads) th.join();

		turboRegFinalAction finalAction=new turboRegFinalAction(sourceImg, sourceMsk, targetImg, targetMsk, transformation, nbCPU);
		// These arrays are shifted back after the join and feed the matrix, so what the final
		// action leaves in them is what gets used.
		finalAction.sourcePoints=sourcePoints;
		finalAction.targetPoints=targetPoints;
		finalAction.getThread().start();
		finalAction.getThread().join();
		sourceImg.Kill();
		targetImg.Kill();

		// Back to the coordinates of the whole images.
		for (int i=0; i<n; i++)
		{
			sourcePoints[i][0]+=s[0];
			sourcePoints[i][1]+=s[1];
			targetPoints[i][0]+=t[0];
			targetPoints[i][1]+=t[1];
		}
		// Target points go first so the matrix maps target into source, in whole-image coordinates
		// so it also fits uncropped images.
		matrix=new TurboRegTransform(sourceImg, null, null, null, transformation, false, nbCPU).getTransformationMatrix(targetPoints, sourcePoints);
		// The result lies on the target grid, unlike Transform, which keeps the image's own size.
		transformedImage=Resample(source, transformation, target.getWidth(), target.getHeight());
	}

	/**
	 * Applies the transformation of the last Align to image (slice 1), on a grid of its own size.
	 */
	public void Transform(ImagePlus image, int transformation) throws InterruptedException
	{
		if (matrix==null) throw new IllegalStateException("No transformation: call Align first.");
		transformedImage=Resample(image, transformation, image.getWidth(), image.getHeight());
	}

	public ImagePlus getTransformedImage()
	{
		return transformedImage;
	}

	//*****************************************************************************************************
	private ImagePlus Resample(ImagePlus image, int transformation, int width, int height) throws InterruptedException
	{
		TurboRegImage img=new TurboRegImage(Crop(image, null, 1), -1, false, nbCPU);
		img.getThread().start();
		img.getThread().join();
		TurboRegTransform tt=new TurboRegTransform(img, null, null, null, transformation, false, nbCPU);
		ImagePlus result=tt.doFinalTransform(width, height, matrix);
		tt.Kill();
		img.Kill();
		return result;
	}

	/** Area x0, y0, x1, y1 (included; null for the whole image) of a slice. */
	private static ImagePlus Crop(ImagePlus imp, int[] area, int slice)
	{
		ImageProcessor ip=imp.getStack().getProcessor(slice);
		// Corners are included, unlike TurboRegStochastic where x1 and y1 are excluded: x0 10 and
		// x1 19 give a width of 10.
		if (area!=null) ip.setRoi(area[0], area[1], area[2]-area[0]+1, area[3]-area[1]+1);
		return new ImagePlus("crop", area==null ? ip : ip.crop());
	}

	/** Halves the sizes while all are at least 24 pixels (same rule as TurboRegStochastic). */
	private static int getPyramidDepth(int width1, int height1, int width2, int height2)
	{
		int pyramidDepth=1;
		// Example: 48×30 against 64×64 halves once to 24×15 and 32×32, so the depth is 2.
		while (24<=width1 && 24<=height1 && 24<=width2 && 24<=height2)
		{
			width1>>=1;
			height1>>=1;
			width2>>=1;
			height2>>=1;
			pyramidDepth++;
		}
		return pyramidDepth;
	}
}
