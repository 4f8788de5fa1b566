/*
 * Finds corner points in 8-bit grayscale images and scores each one. The threshold T is the whole
 * image's standard deviation times the sensitivity. Each interior pixel is tested against 16
 * pixels on a circle of radius 3, and a non-maxima pass then removes weaker nearby corners. The
 * survivors stay in the shared corners list, which Corners() returns and Filter draws into the
 * result image. The two-argument Filter needs Parameters to set Sensitivity first.
 */
package characterization.textures.detectors.points.corners;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import processing.filters.SignalFilter;

public class FAST implements SignalFilter
{
	/**
	 * Local indices of pixels located on a circle of radius 3.
	 * FAST requires this values to optimize the result. 
	 */
	private int[][] circle16 = {{0,-3}, {1,-3}, {2,-2}, {3,-1}, {3,0}, {3,1}, {2,2}, {1,3}, {0,3}, {-1,3}, {-2,2}, {-3,1}, {-3,0}, {-3,-1}, {-2,-2}, {-1,-3}};
	
	private List<CoordinatesWeighted> corners = new ArrayList<CoordinatesWeighted>(1000);
	private double Sensitivity = -1;
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) 
	{
		// Sensitivity stays at -1 until Parameters stores a value, so a negative value means no
		// call has set it.
		if(Sensitivity < 0)
			throw new IllegalArgumentException("Parameters not defined.");
		
		Filter(source, Sensitivity, result, nbCPU);
	}
	
	public BufferedImage Filter(BufferedImage source, double sensitivity, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, sensitivity, result, nbCPU);
		return result;
	}
	
	public void Filter(BufferedImage source, double sensitivity, BufferedImage result, int nbCPU) 
	{		
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				// Clearing here means the list returned by Corners() holds only the corners of the
				// latest call; a null result image still fills that list.
				corners.clear();
				findCorners(source, 0, sensitivity);
				if(result == null)
					return;
				// The result is zeroed first, so only surviving corners are non-zero, each
				// carrying its score V in band 0.
				ImageOperations.Fill(result, 0);
				Iterator<CoordinatesWeighted> iter = corners.iterator();
				System.out.println("Size = " + corners.size());
				while(iter.hasNext())
				{
					CoordinatesWeighted p = iter.next();
					result.getRaster().setSample(p.X, p.Y, 0, p.Wi);
					p = null;
				}
				iter = null;
				break;
				
			default: throw new IllegalArgumentException("Only type BYTE_GRAY supported.");
		}
	}

	private void findCorners(BufferedImage input, int band, double factor)
	{
		if(Double.compare(factor, 0.0) <= 0 || 4.0 < factor)
			throw new IllegalArgumentException("Sensitivity must be in ]0.0, 4.0].");
		
		int width = input.getWidth(),
			height = input.getHeight();
		double X = 0, X2 = 0, COUNT = 0;

		Raster raster = input.getRaster();
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				final int i = raster.getSample(x,y,band);
				X += i;
				X2 += i * i;
				++COUNT;
			}
		}
	
		// Computes E[X²] - E[X]²; for pixels 0 and 100: 10000/2 - 100*100/4 = 2500, giving stddev
		// 50, and sensitivity 0.5 gives T = 25 after truncation.
		double variance = X2 / COUNT - X * X / (COUNT * COUNT);
		double stddev = (Math.sqrt(variance));
		final int T = (int)(stddev * factor);
		final int R=3; //border effect: Rayon des cercles exterieurs
		
		// Starting and stopping R pixels from each edge keeps every circle offset inside the
		// raster.
		for (int y = R; y < height-R; ++y)
		{
			for (int x = R; x < width-R; ++x)
			{
				final int p = raster.getSample(x,y,band);
				final int pmt = p - T;
				final int ppt = p + T;
		
				int dcount = 0;
				int bcount = 0;
				
// -------------- First test: 3 adjacent, cardinal pixels
				for(int i=0;i<16;i+=4)
				{
					// With i = 0, 4, 8, 12 this reads only the four cardinal points; any run of 12
					// consecutive circle pixels contains exactly 3 of them, so failing this test
					// rules out the full test.
					final int s = raster.getSample(x+circle16[i%16][0],y+circle16[i%16][1],band);
					if(s < pmt) ++dcount;
					if(s > ppt) ++bcount;
				}
			
				if(dcount >= 3 || bcount >= 3)
				{
// -------------- Final test: N adjacent pixels? (here N=12). 
					int Vbright = 0, Vdark = 0;
					dcount = 0;
					bcount = 0;
					boolean isPOI = false;
					// Running i up to 27 wraps around the circle, so a run crossing index 15 to 0
					// is counted. For example, dark pixels at indices 10..15 and 0..5 reach dcount
					// 12 at i = 21. The i < 16 guards add each pixel's excess to Vdark or Vbright
					// only once.
					for(int i=0;i<28;++i)
					{
						final int s = raster.getSample(x+circle16[i%16][0],y+circle16[i%16][1],band);
						if(s < pmt)
						{
							if(i < 16)
								Vdark += (pmt - s);
							
							++dcount;
			
							if(dcount >= 12)
							{
								isPOI = true;
							}
						}
						else
							dcount = 0;
						
						if(s > ppt)
						{
							if(i < 16)
								Vbright += (s - ppt);
							
							++bcount;
			
							if(bcount >= 12)
							{
								isPOI = true;
							}
						}
						else
							bcount = 0;
					}
					
					if(isPOI)
					{
						final int V = Math.max(Vdark, Vbright);
						corners.add(new CoordinatesWeighted(x,y,0,0,V));
					}
			    }
			}
		}

		// Non-Maxima suppression                
		Iterator<CoordinatesWeighted> iter = corners.iterator();        
		// 4*R*R = 36, so corners within Euclidean distance 6 compete.
		int dist2max = 4*R*R;
		while(iter.hasNext())
		{
			CoordinatesWeighted p = iter.next();
			for(CoordinatesWeighted n : corners)
			{
				if(n == p)
					continue;
				
				final int dist2 = (p.X-n.X)*(p.X-n.X)+(p.Y-n.Y)*(p.Y-n.Y);
				// A corner is dropped when any remaining neighbour scores at least as high. With
				// equal scores, the one visited first is removed, so the later one survives.
				if(dist2 <= dist2max && n.Wi >= p.Wi)
				{
					iter.remove();	
					break;
				}
			}
		}
		return;
	}

	
	public List<CoordinatesWeighted> Corners()
	{
		return corners;
	}
	
	public DV Filter(DV source, int nbCPU) 
	{
		throw new Error("Empty method, not implemented (yet)"); 
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) 
	{
		throw new Error("Empty method, not implemented (yet)"); 
	}

	@Override
	public int BorderEffectSizeX() 
	{
		throw new IllegalStateException("Method not implemented (yet)."); 
	}
	@Override
	public int BorderEffectSizeY() 
	{
		throw new IllegalStateException("Method not implemented (yet)."); 
	}

	@Override
	public int BorderEffectSizeZ() 
	{
		throw new IllegalStateException("Method not implemented (yet)."); 
	}

	@Override
	public SignalFilter Clone() 
	{
		throw new UnsupportedOperationException("Not supported (yet)."); 
	}

	@Override
	public void Parameters(Object... parameters) 
	{
		if(parameters.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		
		Sensitivity = ((Double)parameters[0]).doubleValue();

		// This range matches the one findCorners checks on every run.
		if(Sensitivity <= 0 || 4 < Sensitivity)
			throw new IllegalArgumentException("Incorrect value of Sensitivity. ]0, 4] expected.");		
	}
	
	@Override
	public List<Object> Parameters() 
	{
		List<Object> params = new ArrayList<Object>(1);
		params.add(Double.valueOf(Sensitivity));
		return params;
	}
}
