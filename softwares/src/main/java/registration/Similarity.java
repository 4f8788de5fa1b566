package registration;

import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageArithmetic;
import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.jtransforms.dct.FloatDCT_2D;

/**
 * Similarity quantification between images, usually for registration/alignment.
 */
public class Similarity 
{
    /** For the residual complexity */
    public static double alpha = 0.05;
    
    /**
     * Computes the similarity between consecutive images of a directory
     * and writes the result in a FichierTabule.
     * Each similarity method (SOS, MI, MIE, RC) can be used or not.
     * Only the files accepted by the filter are taken into account.
     * @param directory
     * @param fnf
     * @param methods 1 for SOS, 2 for MI, 4 for MIE and 8 for RC. Use bitwise operations such as 1|2.
     * @return the FichierTabule, one row per pair of consecutive images (sorted order).
     * At least two images must be found.
     * @throws IOException 
     */
    public static FichierTabule Similarities(String directory, FilenameFilter fnf, int methods) throws IOException
    {
        // A crop of 0 compares the whole images.
        return Similarities(directory, fnf, methods, 0);
    }
    
    /**
     * As in the other method, but this time we only work on a subpart of the images. 
     * It thus computes the similarity between consecutive images of a directory
     * and writes the result in a FichierTabule.
     * Each similarity method (SOS, MI, MIE, RC) can be used or not.
     * Only the files accepted by the filter are taken into account.
     * @param directory
     * @param fnf
     * @param methods 1 for SOS, 2 for MI, 4 for MIE and 8 for RC. Use bitwise operations such as 1|2.
     * @param crop In percent [0,49].
     * @return the FichierTabule, one row per pair of consecutive images (sorted order).
     * At least two images must be found.
     * @throws IOException 
     */
    public static FichierTabule Similarities(String directory, FilenameFilter fnf, int methods, int crop) throws IOException
    {
        // Keeping crop below 50 leaves at least half of each dimension.
        if ((crop<0) || (50<=crop)) throw new IllegalArgumentException("The crop must be into the range [0,49].");
        File[] images = new File(directory).listFiles(fnf);        
        // At least two accepted files are needed to form one pair.
        if (images.length<=1) throw new IllegalArgumentException("Not enough images found: "+images.length);
        // Sorting by path fixes which images count as consecutive, so row x-1 always compares the
        // images at sorted positions x-1 and x.
        Arrays.sort(images);
        
        // Check methods
        boolean sos, mi, mie, rc;
        int nb = 0;
        // Flags are peeled from the highest weight down by subtraction, so this order is required.
        // For example, methods=5 gives mie and sos, with nb=2.
        if (8<=methods) {rc = true; methods-=8; nb++;}
        else rc = false;
        if (4<=methods) {mie = true; methods-=4; nb++;}
        else mie = false;
        if (2<=methods) {mi = true; methods-=2; nb++;}
        else mi = false;
        if (1<=methods) {sos = true; nb++;}
        else sos = false;
        
        // Create the FichierTabule: value columns, then the image names column
        int[] types = new int[nb+1];
        Arrays.fill(types, FichierTabule.DOUBLE);
        types[types.length-1] = FichierTabule.STRING;
        // The table has one row per consecutive pair, which is the number of images minus one.
        FichierTabule file = new FichierTabule(images.length-1, types, "Similarities");
        types = null;        
        nb = 0;
        // Column order here (SOS, MI, MIE, RC, then names) must match the order of the setValue
        // calls in the loop below.
        if (sos) file.setColumnName(nb++, "Sum of Square");
        if (mi) file.setColumnName(nb++, "Mutual Information");
        if (mie) file.setColumnName(nb++, "Mutual Information Entropy");
        if (rc) file.setColumnName(nb++, "Residual Complexity");
        file.setColumnName(nb, "Images");
        
        // Now the comparisons
        BufferedImage im1, im2;
        im1 = ImageIO.Read(images[0].getAbsoluteFile());
        // The crop is centred and taken from the first image. For example, a width of 1000 with
        // crop=10 gives cw=900 and sx=50.
        int cw = (int)(im1.getWidth()*(1-0.01*crop));
        int ch = (int)(im1.getHeight()*(1-0.01*crop));
        int sx = (im1.getWidth()-cw)>>1;
        int sy = (im1.getHeight()-ch)>>1;
        // Every later image is cut with these same sx, sy, cw and ch, so all images are expected
        // to share the first image's size and type.
        BufferedImage crop1 = new BufferedImage(cw, ch, im1.getType());
        ImageNew.SubImageWH(im1, sx, sy, cw, ch, crop1);
        BufferedImage crop2 = ImageNew.Same(crop1);
        
        for (int x=1;x<images.length;x++) if (images[x].isFile())
        {
            im2 = ImageIO.Read(images[x].getAbsoluteFile());
            ImageNew.SubImageWH(im2, sx, sy, cw, ch, crop2);
            
            nb = 0;
            // Values go into row x-1, because the pair (x-1, x) is the first pair when x=1.
            if (sos) file.setValue(x-1,nb++, SumOfSquaredDifferences(crop1, crop2));
            if (mi) file.setValue(x-1,nb++, MutualInformation(crop1, crop2));
            if (mie) file.setValue(x-1,nb++, MutualInformationEntropy(crop1, crop2));
            if (rc) file.setValue(x-1,nb++, ResidualComplexity(crop1, crop2));
            file.setValue(x-1,nb, images[x-1].getName()+" vs "+images[x].getName());
            
            // The current crop becomes the reference for the next pair, so each image is read only
            // once.
            ImageNew.Copy(crop2, crop1);
            im1 = im2;
            im2 = null;
        }
        im1 = null;
        return file;
    }
    
    
    /**
     * Computes the similarity between a source image and each target image
     * and writes the result in a FichierTabule.
     * Each similarity method (SOS, MI, MIE, RC) can be used or not.
     * @param src
     * @param targets
     * @param methods 1 for SOS, 2 for MI, 4 for MIE and 8 for RC. Use bitwise operations such as 1|2.
     * @param reduce sets whether TYPE_USHORT_GRAY images are converted to 8-bit grayscale or not
     * @return the FichierTabule. It has the same order as the targets.
     * @throws IOException 
     */
    public static FichierTabule Similarities(File src, File[] targets, int methods, boolean reduce) throws IOException
    {
        // A crop of 0 compares the whole images.
        return Similarities(src, targets, methods, reduce, 0);
    }
    
    
    /**
     * Computes the similarity between a source image and each target image
     * and writes the result in a FichierTabule.
     * Each similarity method (SOS, MI, MIE, RC) can be used or not.
     * @param src
     * @param targets
     * @param methods 1 for SOS, 2 for MI, 4 for MIE and 8 for RC. Use bitwise operations such as 1|2.
     * @param reduce sets whether TYPE_USHORT_GRAY images are converted to 8-bit grayscale or not
     * @param crop In percent [0,49].
     * @return the FichierTabule. It has the same order as the targets.
     * @throws IOException 
     */
    public static FichierTabule Similarities(File src, File[] targets, int methods, boolean reduce, int crop) throws IOException
    {
        if ((crop<0) || (50<=crop)) throw new IllegalArgumentException("The crop must be into the range [0,49].");
        
        // Check methods
        boolean sos, mi, mie, rc;
        int nb = 0;
        if (8<=methods) {rc = true; methods-=8; nb++;}
        else rc = false;
        if (4<=methods) {mie = true; methods-=4; nb++;}
        else mie = false;
        if (2<=methods) {mi = true; methods-=2; nb++;}
        else mi = false;
        if (1<=methods) {sos = true; nb++;}
        else sos = false;
        
        // Create the FichierTabule: value columns, then the image names column
        int[] types = new int[nb+1];
        Arrays.fill(types, FichierTabule.DOUBLE);
        types[types.length-1] = FichierTabule.STRING;
        // The table has one row per target, in the order given.
        FichierTabule file = new FichierTabule(targets.length, types, "Similarities");
        types = null;        
        nb = 0;
        if (sos) file.setColumnName(nb++, "Sum of Square");
        if (mi) file.setColumnName(nb++, "Mutual Information");
        if (mie) file.setColumnName(nb++, "Mutual Information Entropy");
        if (rc) file.setColumnName(nb++, "Residual Complexity");
        file.setColumnName(nb, "Images");
        
        // Now the comparisons
        BufferedImage im1, im2;
        im1 = ImageIO.Read(src.getAbsoluteFile());
        // Reduction is applied to the source and to each target alike, so both crops keep the same
        // type for the similarity checks.
        if (reduce && (im1.getType()==BufferedImage.TYPE_USHORT_GRAY)) im1 = ImageConverter.UShortGrayToGray(im1, true);
        int cw = (int)(im1.getWidth()*(1-0.01*crop));
        int ch = (int)(im1.getHeight()*(1-0.01*crop));
        int sx = (im1.getWidth()-cw)>>1;
        int sy = (im1.getHeight()-ch)>>1;
        // The crop keeps the (possibly reduced) source type, and each target is cut into crop2
        // with the same rectangle.
        BufferedImage crop1 = new BufferedImage(cw, ch, im1.getType());
        ImageNew.SubImageWH(im1, sx, sy, cw, ch, crop1);
        im1 = null;
        BufferedImage crop2 = ImageNew.Same(crop1);
        
        for (int x=0;x<targets.length;x++)
        {
            im2 = ImageIO.Read(targets[x].getAbsoluteFile());
            if (reduce && (im2.getType()==BufferedImage.TYPE_USHORT_GRAY)) im2 = ImageConverter.UShortGrayToGray(im2, true);
            ImageNew.SubImageWH(im2, sx, sy, cw, ch, crop2);
            
            nb = 0;
            if (sos) file.setValue(x,nb++, SumOfSquaredDifferences(crop1, crop2));
            if (mi) file.setValue(x,nb++, MutualInformation(crop1, crop2));
            if (mie) file.setValue(x,nb++, MutualInformationEntropy(crop1, crop2));
            if (rc) file.setValue(x,nb++, ResidualComplexity(crop1, crop2));
            file.setValue(x,nb, src.getName()+" vs "+targets[x].getName());
            
            im2 = null;
        }
        return file;
    }
    
    
    /**
	 * Computes the squared differences between two images, pixel by pixel
	 * where images need to be the same type.
	 * Currently, only TYPE_BYTE_GRAY and TYPE_USHORT_GRAY are accepted 
	 * because it can refer to pixels as int from the DataBuffer.
	 * @param image1
	 * @param image2
	 * @return the mean of the squared differences
	 */
	public static double SumOfSquaredDifferences(BufferedImage image1, BufferedImage image2)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(image1, image2)) throw new IllegalArgumentException("Images have different types or dimensions.");
		long sum = 0;
		
		switch (image1.getType())
		{
        	case BufferedImage.TYPE_BYTE_GRAY :
        		byte[] bbim1, bbim2;
        		bbim1 = ((DataBufferByte)image1.getRaster().getDataBuffer()).getData();
        		bbim2 = ((DataBufferByte)image2.getRaster().getDataBuffer()).getData();
        		for (int i=0;i<bbim1.length;i++) 
        		{
        			// Masking with 0xff reads the bytes as unsigned 0..255. The square is at most
        			// 65025 and is summed into a long.
        			int tmp = (bbim1[i] & 0xff) - (bbim2[i] & 0xff);
        			sum += tmp*tmp;
        		}
        		bbim1 = bbim2 = null;
        		break;
        	case BufferedImage.TYPE_USHORT_GRAY :
        		short[] sbim1, sbim2;
        		sbim1 = ((DataBufferUShort)image1.getRaster().getDataBuffer()).getData();
        		sbim2 = ((DataBufferUShort)image2.getRaster().getDataBuffer()).getData();
        		for (int i=0;i<sbim1.length;i++)
        		{
        			// Masking with 0xffff reads the shorts as unsigned 0..65535.
        			int tmp = (sbim1[i]&0xffff)-(sbim2[i]&0xffff);
        			sum += (long)tmp*tmp;
        		}
        		sbim1 = sbim2 = null;
        		break;
        	default :
        		throw new IllegalArgumentException("Image type not supported (yet).");
		}
        // Despite the method name, this returns the mean squared difference per pixel, not the raw
        // sum.
        return sum/((double)(image1.getWidth()*image1.getHeight()));
	}
	
	
    /**
	 * Computes the squared differences between two images, pixel by pixel
	 * where images need to be the same type.
	 * Currently, only TYPE_BYTE_GRAY and TYPE_USHORT_GRAY are accepted 
	 * because it can refer to pixels as int from the DataBuffer.
	 * No pixel of value ForbiddenValue is used, so its value is not taken into account.
	 * Be careful when you are in 8Bits with value 0 (or 255).
	 * @param image1
	 * @param image2
	 * @param ForbiddenValue
	 * @return the mean of the squared differences over the used pixels
	 */
	public static double SumOfSquaredDifferences(BufferedImage image1, BufferedImage image2, int ForbiddenValue)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(image1, image2)) throw new IllegalArgumentException("Images have different types or dimensions.");
		int nb = 0;
		long sum = 0;
		
		switch (image1.getType())
		{
        	case BufferedImage.TYPE_BYTE_GRAY :
        		byte[] bbim1, bbim2;
        		bbim1 = ((DataBufferByte)image1.getRaster().getDataBuffer()).getData();
        		bbim2 = ((DataBufferByte)image2.getRaster().getDataBuffer()).getData();
        		for (int i=0;i<bbim1.length;i++) 
        		{
        			int v1 = bbim1[i]&0xff;
        			// A pixel is skipped when either image holds ForbiddenValue there, and nb
        			// counts only the pixels actually used.
        			if (v1==ForbiddenValue) continue;
        			int v2 = bbim2[i]&0xff;
        			if (v2==ForbiddenValue) continue;
        			nb++;
        			int tmp = v1-v2;
        			sum += tmp*tmp;
        		}
        		bbim1 = bbim2 = null;
        		break;
        	case BufferedImage.TYPE_USHORT_GRAY :
        		short[] sbim1, sbim2;
        		sbim1 = ((DataBufferUShort)image1.getRaster().getDataBuffer()).getData();
        		sbim2 = ((DataBufferUShort)image2.getRaster().getDataBuffer()).getData();
        		for (int i=0;i<sbim1.length;i++)
        		{
        			int v1 = sbim1[i]&0xffff;
        			if (v1==ForbiddenValue) continue;
        			int v2 = sbim2[i]&0xffff;
        			if (v2==ForbiddenValue) continue;
        			nb++;
        			int tmp = v1-v2;
        			sum += (long)tmp*tmp;
        		}
        		sbim1 = sbim2 = null;
        		break;
        	default :
        		throw new IllegalArgumentException("Image type not supported (yet).");
		}
        // The divisor is the number of used pixels, not the image area.
        return sum/((double)nb);
	}
	
	
	/**
	 * Computes the mutual information of two images from the joint and marginal histograms.
	 * @param image1
	 * @param image2
	 * @return the mutual information
	 */
	public static double MutualInformation(BufferedImage image1, BufferedImage image2)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(image1, image2)) throw new IllegalArgumentException("Images have different types or dimensions.");
		int length = -1;
		double mi = 0;
		
		int[] p1, p2;
        int[][] p12 = null;
        
        switch (image1.getType())
        {
        	case BufferedImage.TYPE_BYTE_GRAY :
        		byte[] bbim1, bbim2;
        		bbim1 = ((DataBufferByte)image1.getRaster().getDataBuffer()).getData();
        		bbim2 = ((DataBufferByte)image2.getRaster().getDataBuffer()).getData();
        		// Histograms span every possible 8-bit value, so any pixel value indexes them
        		// directly.
        		length = 256;
        		p1 = new int[length];
	        	p2 = new int[length];
	        	p12 = new int[length][length];
	        	for (int i=0;i<bbim1.length;i++) 
	        	{
	        		int v1 = bbim1[i]&0xff;
	        		int v2 = bbim2[i]&0xff;
	        		p1[v1]++;
	        		p2[v2]++;
	        		p12[v1][v2]++;
	        	}
        		bbim1 = bbim2 = null;
        		break;
        	case BufferedImage.TYPE_USHORT_GRAY :
        		short[] sbim1, sbim2;
        		sbim1 = ((DataBufferUShort)image1.getRaster().getDataBuffer()).getData();
        		sbim2 = ((DataBufferUShort)image2.getRaster().getDataBuffer()).getData();
        		// For 16-bit images a 65536 by 65536 joint histogram would need 16 GB, so the joint
        		// counts are the runs of equal value pairs once the pairs are sorted.
        		length = 65536;
        		p1 = new int[length];
	        	p2 = new int[length];
	        	long[] pairs = SortedPairs(sbim1, sbim2, p1, p2);
        		sbim1 = sbim2 = null;
        		for (int i=0, j=0;i<pairs.length;i=j)
        		{
        			while ((j<pairs.length)&&(pairs[j]==pairs[i])) j++;
        			int x = (int)(pairs[i]>>16), y = (int)(pairs[i]&0xffff);
        			mi += - (double)(j-i)*Math.log(((double)(j-i)/p1[x])*((double)(j-i)/p2[y]));
        		}
        		return mi/((double)(image1.getWidth()*image1.getHeight()));
        	default :
        		throw new IllegalArgumentException("Image type not supported (yet).");
        }
        
		for (int y=0;y<length;y++)
			for (int x=0;x<length;x++) 
				if ((p12[x][y]!=0)&&(p1[x]!=0)&&(p2[y]!=0))
					mi += - (double)p12[x][y]*Math.log(((double)p12[x][y]/p1[x])*((double)p12[x][y]/p2[y]));
						
		p1 = p2 = null;
		p12 = null;
		// The accumulated value is divided by the pixel count to give a per-pixel result.
		return mi/((double)(image1.getWidth()*image1.getHeight()));
	}
	
	
	/**
	 * Counts the 16-bit values of each image in n1 and n2, and returns the value pairs (v1<<16 | v2)
	 * sorted, so that equal pairs form runs whose lengths are the joint counts.
	 */
	private static long[] SortedPairs(short[] sbim1, short[] sbim2, int[] n1, int[] n2)
	{
		long[] pairs = new long[sbim1.length];
		for (int i=0;i<sbim1.length;i++)
		{
			int v1 = sbim1[i] & 0xffff;
			int v2 = sbim2[i] & 0xffff;
			n1[v1]++;
			n2[v2]++;
			pairs[i] = ((long)v1<<16) | v2;
		}
		Arrays.sort(pairs);
		return pairs;
	}
	
	
	/**
	 * Computes minus the mutual information seen as the Entropy difference
	 * by -( H(x) + H(y) - H(x,y) ), is to maximize. 
	 * Here, we have H(x) = - Int p(x) log p(x).
	 * An equivalent definition is -( H(x,y) - H(x) - H(y) ) and is minimal when registered.
	 * Hx, Hy and Hxy are for 1xwidth vector, widthx1 vector and width*width matrix (8-bit images;
	 * 16-bit images count only the value pairs that occur).
	 * @param image1
	 * @param image2
	 * @return the mutual information
	 */
	public static double MutualInformationEntropy(BufferedImage image1, BufferedImage image2)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(image1, image2)) throw new IllegalArgumentException("Images have different types or dimensions.");
		int length = -1;
		double [][] pxy = null;
		
        switch (image1.getType())
        {
        	case BufferedImage.TYPE_BYTE_GRAY :
        		byte[] bbim1, bbim2;
        		bbim1 = ((DataBufferByte)image1.getRaster().getDataBuffer()).getData();
        		bbim2 = ((DataBufferByte)image2.getRaster().getDataBuffer()).getData();
        		length = 256;
	        	pxy = new double[length][length];
	        	for (int i=0;i<bbim1.length;i++)
	        		pxy[bbim1[i]&0xff][bbim2[i]&0xff]++;
        		bbim1 = bbim2 = null;
        		break;
        	case BufferedImage.TYPE_USHORT_GRAY :
        		short[] sbim1, sbim2;
        		sbim1 = ((DataBufferUShort)image1.getRaster().getDataBuffer()).getData();
        		sbim2 = ((DataBufferUShort)image2.getRaster().getDataBuffer()).getData();
        		// A 65536 by 65536 joint table would need 32 GB, so H(x,y) - H(x) - H(y) is taken from
        		// the marginal counts and from the runs of equal value pairs once the pairs are sorted.
        		int[] nx = new int[65536], ny = new int[65536];
        		long[] pairs = SortedPairs(sbim1, sbim2, nx, ny);
        		sbim1 = sbim2 = null;
        		double h = 0;
        		for (int v=0;v<65536;v++)
        		{
        			if (0<nx[v]) h += nx[v]*Math.log(nx[v]);
        			if (0<ny[v]) h += ny[v]*Math.log(ny[v]);
        		}
        		for (int i=0, j=0;i<pairs.length;i=j)
        		{
        			while ((j<pairs.length)&&(pairs[j]==pairs[i])) j++;
        			h -= (j-i)*Math.log(j-i);
        		}
        		return h/((double)(image1.getWidth()*image1.getHeight()));
        	default :
        		throw new IllegalArgumentException("Image type not supported (yet).");
        }
        
	    double[] px = new double[length];
		double[] py = new double[length];   
		for (int y=0;y<length;y++)
			for (int x=0;x<length;x++)
			{
				// The marginals are the row and column sums of the joint counts.
				px[x] += pxy[x][y];
				py[y] += pxy[x][y];
			}
		
		// Bins with count 0 are set to 0, taking 0·log 0 as 0. Positive bins become -n·log n.
		for (int x=0;x<length;x++)
			if (0<px[x]) px[x] = -px[x]*Math.log(px[x]);
			else px[x] = 0;
		
		for (int y=0;y<length;y++)
			if (0<py[y]) py[y] = -py[y]*Math.log(py[y]);
			else py[y] = 0;
		
		// The joint table is overwritten in place with its -n·log n terms, so the counts are lost
		// after this loop.
		for (int y=0;y<length;y++)
			for (int x=0;x<length;x++)
				if (0<pxy[x][y]) pxy[x][y] = -pxy[x][y]*Math.log(pxy[x][y]);
				else pxy[x][y] = 0;
		
		ArrayFeatures AF = new ArrayFeatures();
		double Hx = AF.Integral(px);
		double Hy = AF.Integral(py);
		double Hxy = AF.Integral(pxy);
		AF = null;
		py = null;
		px = null;
		pxy = null;
		// The result is H(x,y) - H(x) - H(y) computed on counts and then divided by the pixel
		// count, matching the "minimal when registered" form in the method description.
		return (Hxy - Hx -Hy)/((double)(image1.getWidth()*image1.getHeight()));
	}
	
	
	/**
	 * Computes the residual complexity of two images.
	 * Uses the discrete DCT of the difference image. 
	 * @param image1
	 * @param image2
	 * @return the residual complexity
	 */
	public static double ResidualComplexity(BufferedImage image1, BufferedImage image2)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(image1, image2)) throw new IllegalArgumentException("Images have different types or dimensions.");
		// Alpha divides the squared coefficients below, so it must be strictly positive.
		if (alpha<=0) throw new IllegalArgumentException("Alpha is negative or null.");
		
		// Rows are the height and columns the width, matching the row-major layout of the float
		// raster.
		FloatDCT_2D dct = new FloatDCT_2D(image1.getHeight(), image1.getWidth());
        BufferedImage imdct = ImageNew.Float(image1.getWidth(), image1.getHeight(), 1); //grey
        // The residual image1 - image2 is written as floats, so negative differences are kept.
        ImageArithmetic.Subtract(image1, image2, imdct);
        float[] fbdct = ((DataBufferFloat)imdct.getRaster().getDataBuffer()).getData();
        // With scaling on, JTransforms applies the orthonormal DCT, so coefficient sizes do not
        // grow with image size.
        dct.forward(fbdct, true);

        double sim = 0;
        // Each coefficient c adds log(c²/alpha + 1). A zero coefficient adds exactly 0, so
        // identical images give 0.
        for (int x=0;x<fbdct.length;x++) sim += Math.log(fbdct[x]*fbdct[x]/alpha+1);       
        fbdct = null;
        dct = null;
        imdct = null;
        return sim/((double)(image1.getWidth()*image1.getHeight()));
	}
}
