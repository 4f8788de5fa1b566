/*
 * Builds a per-pixel vote map of how often each pixel lies on a watershed edge across repeated
 * runs with random markers, then thresholds it. Compute reuses the markers and votes buffers when
 * the image size matches, and otherwise allocates them. Each iteration places nbmarkers labels
 * 1..nbmarkers at random pixels, runs the watershed on them, and adds one vote wherever the edge
 * image is nonzero. VoteMap returns null until Compute has run.
 */
package morphology.segmentation.watershed;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import morphology.StructuringElement;

import processing.thresholding.Binary;

public class WatershedStochastic
{
	private Watershed watershed;
	private Binary bin;
	private BufferedImage markers;
	private BufferedImage votes;
	
	public WatershedStochastic()
	{
		watershed = new Watershed();
		bin = new Binary();
		markers = null;
		votes = null;
	}
	
	public void Compute(BufferedImage image, int iterations, int nbmarkers, StructuringElement se)
	{
		int x, n;
		int width = image.getWidth();
		int height = image.getHeight();
		
		// Tests image allocation
		if(markers != null && ImageTools.areDimensionsEqual(image, markers))
		{
			// Reused buffers are zeroed, so each Compute call counts only its own iterations.
			ImageOperations.Fill(votes, 0);	// Reinitializes
		}
		else
		{
			markers = null;
			markers = ImageNew.Integer(width, height, 1);
			votes = null;
			votes = ImageNew.Integer(width, height, 1);
		}
		int ibvotes[] = ((DataBufferInt) votes.getRaster().getDataBuffer()).getData();
		int ibmarkers[] = ((DataBufferInt) markers.getRaster().getDataBuffer()).getData();
		
		
		for(int i = 0; i < iterations; ++i)	// Iterates
		{
			// Determines random markers
			Arrays.fill(ibmarkers, 0);
			for(n = 1; n <= nbmarkers; ++n)
			{
				// Redraws until it hits an unlabeled pixel, so every label lands on a distinct
				// pixel; with 3 markers, a pixel gets exactly one of labels 1, 2 or 3.
				do
				{
					x = (int) (Math.random() * ibmarkers.length);
				}
				while(ibmarkers[x] != 0);
				
				ibmarkers[x] = n;
			}
			
			// Performs the watershed
			watershed.watershed(image, markers, se);
			BufferedImage edges = watershed.Edges();
			// Only byte and ushort gray edge images add votes; any other type leaves the map
			// unchanged for that iteration.
			switch(edges.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY:
					byte bbedges[] = ((DataBufferByte) edges.getRaster().getDataBuffer()).getData();
					for(n = 0; n < bbedges.length; n++)
					{
						// The mask reads the signed byte as unsigned, so any nonzero edge value
						// counts as a vote.
						if((bbedges[n] & 0xFF) != 0)
						{
							++ibvotes[n];	// Votes
						}
					}
					bbedges = null;
					break;
					
				case BufferedImage.TYPE_USHORT_GRAY:
					short sbedges[] = ((DataBufferUShort) edges.getRaster().getDataBuffer()).getData();
					for(n = 0; n < sbedges.length; n++)
					{
						if((sbedges[n] & 0xFFFF) != 0)
						{
							++ibvotes[n];	// Votes
						}
					}
					sbedges = null;
					break;
			}
		}
		ibmarkers = null;
		ibvotes = null;
	}
	
	public BufferedImage Result(int threshold)
	{
		return bin.Filter(votes, threshold, 1);
	}
	
	public BufferedImage VoteMap()
	{
		return votes;
	}
}
