/*
 * Binarises a grey image with a local-mean threshold whose neighbourhood radius changes per pixel
 * according to a radius map. Parameters(radiusmap, square) must come first: MaskMaker builds a
 * normalised averaging mask for each radius present and a percentage for each radius. Filter hands
 * this object to an adaptive convolution as the mask source, which returns masks through Mask and
 * MaximumSize. The result is a local-mean image, kept in thresholds. Each pixel then becomes 1
 * when its value is above that mean times the percentage for its radius, else 0. 8-bit and 16-bit
 * grey images are handled; DV inputs throw.
 */
package softwares.cmm.teleOphta;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.histogram.Histogram;

import processing.filters.ConvolutionFilterAdaptative;
import processing.filters.ConvolutionFilterAdaptativeI;
import processing.thresholding.ImageThresholder;

public class AdaptativeLocalMeanVesselDetection implements ImageThresholder, ConvolutionFilterAdaptativeI
{
	private final ConvolutionFilterAdaptative filter=new ConvolutionFilterAdaptative();
	/**
	 * Cached local-mean image, reused across calls and overwritten by each Filter; Tresholds and
	 * Parameters() return it.
	 */
	private BufferedImage thresholds=null;
	private int ForbidenValue=-1;
	/**
	 * Radius per pixel, indexed [y][x]; 0 forces the output pixel to 0.
	 */
	private int[][] radiusmap=null;
	private int maxradius=-1;
	
	private boolean square=false;
	private double[] percentages=null;
	private final Histogram histogram=new Histogram();
	private double[][][] masks=null;
	private final Metric metric=new Euclidian();
	
	private final ArrayFeatures AF=new ArrayFeatures();
	
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) 
	{
		// Uses the forbidden value stored by the last call, -1 until one is passed.
		return Filter(source, ForbidenValue, nbCPU);
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int ForbidenValue, int nbCPU)
	{
		BufferedImage result=new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Filter(source, result, ForbidenValue, nbCPU);
		return result;	
	}

	@Override
	public void Filter(BufferedImage Original,BufferedImage Result, int nbCPU) 
	{
		Filter(Original, Result, ForbidenValue, nbCPU);	
	}

	@Override
	public void Filter(BufferedImage Original, BufferedImage Result, int ForbidenValue, int nbCPU)
	{
		if(Result.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException("Result image must be binary.");
		// maxradius stays -1 until Parameters is called and is 0 when the map holds only zeros, so
		// both cases stop here.
		if(maxradius <= 0)
			throw new IllegalArgumentException("Any radius map defined.");
		
		int width=Original.getWidth(),x,pos,height=Original.getHeight(),y;
		
		WritableRaster wrr=Result.getRaster();
		
		// A new image is made only when size or type differ, so repeated calls on same-sized
		// inputs share one buffer.
		if(thresholds==null || !ImageTools.areDimensionsAndTypeEqual(Original, thresholds))
		{
			thresholds=null;
			thresholds=ImageNew.Same(Original);
		}
		
		this.ForbidenValue=ForbidenValue;
		// Must run before filter.Filter so the convolution uses this object's masks and the
		// current forbidden value.
		filter.Parameters(this, ForbidenValue);
		filter.Filter(Original, thresholds, nbCPU);
		
		switch(Original.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] ori=((DataBufferByte)(Original.getRaster().getDataBuffer())).getData();
				byte[] thres=((DataBufferByte)(thresholds.getRaster().getDataBuffer())).getData();
				// pos walks the data buffer row by row in step with (x,y), one sample per pixel.
				pos=0;
				for(y=0;y<height;++y)
				for(x=0;x<width;++x)
				{
					if(radiusmap[y][x]==0) wrr.setSample(x, y, 0, 0);
					else if((ori[pos]&0x00FF)<=(thres[pos]&0x00FF)*percentages[radiusmap[y][x]]) wrr.setSample(x, y, 0, 0);
					else wrr.setSample(x, y, 0, 1);
					++pos;
				}
				thres=null;
				ori=null;
				
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] orishort=((DataBufferUShort)(Original.getRaster().getDataBuffer())).getData();
				short[] threshort=((DataBufferUShort)(thresholds.getRaster().getDataBuffer())).getData();
				pos=0;
				for(y=0;y<height;++y)
				for(x=0;x<width;++x)
				{
					if(radiusmap[y][x]==0) wrr.setSample(x, y, 0, 0);
					else if((orishort[pos]&0x0000FFFF)<=(threshort[pos]&0x0000FFFF)*percentages[radiusmap[y][x]]) wrr.setSample(x, y, 0, 0);
					else wrr.setSample(x, y, 0, 1);
					++pos;
				}
				
				threshort=null;
				orishort=null;
				break;
				
				default:
					throw new IllegalArgumentException("Image type not supported.");
		}
		wrr=null;
	}
	
	
	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");	
	}
	
	public BufferedImage Tresholds()
	{
		return thresholds;
	}

	@Override
	public int[] getThresholds() {
		return null;
	}

	@Override
	public int getThreshold(int channel) {
		return -1;
	}

	@Override
	public void Parameters(Object... parameters) 
	{
		// Expects the radius map (int[][]) and the square flag (boolean), in that order; the masks
		// are rebuilt at once.
		if(parameters.length!=2) throw new IllegalArgumentException("Exactly 3 parameters required.");
		radiusmap=(int[][])parameters[0];
		square=(boolean)parameters[1];
		MaskMaker();
	}

	@Override
	public List<Object> Parameters() 
	{
		List<Object> params=new ArrayList<Object>(1);
		params.add(thresholds);
		return params;
	}

	@Override
	public int BorderEffectSizeX() {
		throw new IllegalStateException("Method not implemented (yet).");
		
	}

	@Override
	public int BorderEffectSizeY() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeZ() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public ImageThresholder Clone() {
		throw new UnsupportedOperationException("Not supported (yet).");
	}

	private void MaskMaker()
	{
		int[] hist;
		int size,x,y,i;
		
		if (AF.Minimum(radiusmap)<0) throw new IllegalArgumentException("The radius map contains negative value(s)");
		maxradius=AF.Maximum(radiusmap);
		
		// hist[r] counts pixels of radius r, so masks are built only for radii that occur and the
		// others stay null; Mask never reaches them because it looks up radii from the same map.
		histogram.Fill(radiusmap, maxradius+1);
		hist=histogram.getValues(0);
		
		masks=new double[hist.length][][];
		
		for (i=0;i<hist.length;++i)
		{
			if (hist[i]>0)
			{
				// Radius i gives a (2i+1)-sided mask, e.g. 7x7 for radius 3.
				size=2*i+1;
				masks[i]=new double[size][size];
				// Square masks are uniform, e.g. each weight 1/49 for 7x7, so they already sum to
				// 1.
				if (square) ArrayOperations.Fill(masks[i], 1/Math.pow(size, 2));
				else
				{
					for (y=0;y<size;++y)
					for (x=0;x<size;++x)
					if(metric.Distance((double)x, (double)y, 0.0, i, i,0.0)<=i) masks[i][y][x]=1.0;
					else masks[i][y][x]=0.0;
					
					// Dividing by the count of disk cells makes the weights sum to 1, so the
					// convolution gives a local mean.
					ArrayArithmetic.Divide(masks[i], AF.Sum(masks[i]), masks[i]);
				}
			}
		}
		
		// Percentage decreases linearly from pmax at radius 1 to pmin at the maximum radius
		percentages=new double[maxradius+1];
		double pmax=1.0,pmin=0.30;
		// For maxradius 8: alpha = -0.7/7 = -0.1 and beta = 1.1, so radius 1 gets 1.0 and radius 8
		// gets 0.3. With maxradius 1 the only entry is 1.0; index 0 stays 0.0 and is never used.
		double alpha=(maxradius>1)?(pmin-pmax)/(maxradius-1):0.0,beta=pmax-alpha;
		for (i=1;i<percentages.length;++i) percentages[i]=i*alpha+beta;
	}
	
	@Override
	public double[][] Mask(int x, int y, int v) 
	{
		// The value v is ignored; only the pixel's radius selects the mask.
		return masks[radiusmap[y][x]];
	}

	@Override
	public int MaximumSize() 
	{
		// Side of the largest mask; the convolution takes half of it as its border.
		return 2*maxradius+1;
	}
}
