package measures.hedgehop;

import arrays.ArrayComparator;

import images.ImageComparator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lists.Queue;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import measures.cclh.UnionFindCcl;

import morphology.StructuringElement;

public class DistanceMapComputer {
	
	private StructuringElement se = null;
	public Mask[] halfmask = null;
	public Mask[] mask = null;
	
	private int width = 0;
	private int height = 0;
	private int[] ChamferMap1D = null;
	private float[] MontanariMap1D = null;
	private int[] Labels1D = null;
	
	private Queue<Coordinates> fifo = new Queue<Coordinates>();
	private Queue<CoordinatesWeighted> fifow = new Queue<CoordinatesWeighted>();
	
	private UnionFindCcl ccl = new UnionFindCcl();
	
/*---------------------------------------------------------------------------------------------------------*/
	
	public void Kill()
	{
		se = null;
		mask = halfmask = null;
		
		ChamferMap1D = null;
		MontanariMap1D = null;
		Labels1D = null;
		// After this call fifo, fifow and ccl are null. Only ComputeGrayLevel recreates ccl and
		// only ComputeStartingPoints recreates fifo, so the other methods need a new instance.
		if (fifo != null) fifo.Clear(); fifo = null;
		if (fifow != null) fifow.Clear(); fifow = null;
		if (ccl != null) ccl.Kill(); ccl = null;
	}

/*---------------------------------------------------------------------------------------------------------*/
	
	// structuring element types: -14 = chamfer, -15 = montanari
	public void Compute(BufferedImage image, StructuringElement se)
	{
		this.se = se;
		// The Pos offsets used by every pass are built for this width. Computing with an element
		// prepared for another width would make pos+cw.Pos address the wrong pixels.
		se.PreComputePositions(image.getWidth());
		switch(se.getType())
		{
		case StructuringElement.CHAMFER: ComputeChamfer(image); break;
		case StructuringElement.MONTANARI: ComputeMontanari(image); break;
		default: throw new IllegalArgumentException("The StructuringElement type must be CHAMFER or MONTANARI.");
		}
	}
	
	private void ComputeMontanari(BufferedImage image)
	{
		width = image.getWidth();
		height = image.getHeight();
		int length = width*height;
		
		CoordinatesWeighted[] sec = null;
		
		// The map is reallocated only when the pixel count changes; otherwise the same array is
		// reused. Arrays already returned by the getters are therefore overwritten by the next
		// computation.
		if ((MontanariMap1D == null) || (MontanariMap1D.length != length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[length];
		}
		
		// Reset is needed because the array is reused between calls and the passes only write
		// nonzero pixels. Without it, background pixels would keep values from an earlier image.
		Arrays.fill(MontanariMap1D, 0F);
				
		switch(image.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			// Direct buffer access assumes one sample per pixel with buffer index equal to
			// y*width+x, so the raster must be unpadded and single-band.
			byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

			for (int x=0; x<bb.length; x++)
				if (bb[x] != 0) MontanariMap1D[x] = Float.MAX_VALUE;
			
			// Forward pass in raster order. Each pixel takes the minimum over the forward offsets
			// of the neighbour value plus the weight. Zero pixels are never written and stay at 0,
			// so they act as the sources.
			sec = se.getForward();
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if (bb[pos] != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							// The dx/dy test is required because pos+cw.Pos alone wraps across
							// rows. With width 10 and x = 0, an offset with X = -1 would land on
							// the last pixel of the previous row.
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			
			// Backward pass in reverse raster order with the backward offsets. It must follow the
			// forward pass, because together the two sweeps propagate distances from both sides.
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if (bb[pos] != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			bb = null;
			
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			short[] sb = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();

			for (int x=0; x<sb.length; x++)
				if (sb[x] != 0) MontanariMap1D[x] = Float.MAX_VALUE;
				
			sec = se.getForward();
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if (sb[pos] != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if (sb[pos] != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			sb = null;
			
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(image.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
				
				for (int x=0; x<ib.length; x++) 
					if (ib[x] != 0) MontanariMap1D[x] = Float.MAX_VALUE;
					
				sec = se.getForward();
				for (int y=0, pos=0; y<height; y++)
				{
					for (int x=0; x<width; x++, pos++)
					{
						if (ib[pos] != 0)
						{
							float mini = MontanariMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
								if (dv<mini) mini=dv;
							}
							MontanariMap1D[pos] = mini;
						}
					}
				}
				
				sec = se.getBackward();
				for (int y=height-1, pos=length-1; y>=0; y--)
				{
					for (int x=width-1; x>=0; x--, pos--)
					{
						if (ib[pos] != 0)
						{
							float mini = MontanariMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
								if (dv<mini) mini=dv;
							}
							MontanariMap1D[pos] = mini;
						}
					}
				}
				ib = null;
				
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
		
		case BufferedImage.TYPE_BYTE_BINARY:
			// Binary images pack several pixels per byte, so buffer index and pixel index differ.
			// Samples are therefore read through the raster by (x, y).
			WritableRaster wr = image.getRaster();
			
			for (int y=0, pos=0; y<height; y++)
				for (int x=0; x<width; x++, pos++)
					if (wr.getSample(x, y, 0) != 0) MontanariMap1D[pos] = Float.MAX_VALUE;
			
			sec = se.getForward();
			for (int y=0, pos=0; y<height; y++)
				for (int x=0; x<width; x++, pos++)
					if (wr.getSample(x, y, 0) != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}

			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
				for (int x=width-1; x>=0; x--, pos--)
					if (wr.getSample(x, y, 0) != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							float dv = MontanariMap1D[pos+cw.Pos] + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
			wr = null;
			
			break;
		default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	
	private void ComputeChamfer(BufferedImage image)
	{
		width = image.getWidth();
		height = image.getHeight();
		int length = width*height;
		CoordinatesWeighted[] sec = null;
		
		if ((ChamferMap1D == null) || (ChamferMap1D.length != length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[length];
		}
		Arrays.fill(ChamferMap1D, 0);
		
		switch(image.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			
			for (int x=0; x<bb.length; x++)
				if ((bb[x] & 0xFF) != 0) ChamferMap1D[x] = Integer.MAX_VALUE;
				
			sec = se.getForward();			
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if ((bb[pos] & 0xFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if ((bb[pos] & 0xFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			bb = null;
			
			break;
		
		case BufferedImage.TYPE_USHORT_GRAY:
			short[] sb = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
			
			for (int x=0; x<sb.length; x++)
				if ((sb[x] & 0xFFFF) != 0) ChamferMap1D[x] = Integer.MAX_VALUE;
				
			sec = se.getForward();			
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if ((sb[pos] & 0xFFFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if ((sb[pos] & 0xFFFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			sb = null;
			
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(image.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
			
				for (int x=0; x<ib.length; x++)
					if (ib[x] != 0) ChamferMap1D[x] = Integer.MAX_VALUE;
					
				sec = se.getForward();			
				for (int y=0, pos=0; y<height; y++)
				{
					for (int x=0; x<width; x++, pos++)
					{
						if (ib[pos] != 0)
						{
							int mini = ChamferMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
								if (dv<mini) mini=dv;
							}
							ChamferMap1D[pos] = mini;
						}
					}
				}
				sec = se.getBackward();
				for (int y=height-1, pos=length-1; y>=0; y--)
				{
					for (int x=width-1; x>=0; x--, pos--)
					{
						if (ib[pos] != 0)
						{
							int mini = ChamferMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
								if (dv<mini) mini=dv;
							}
							ChamferMap1D[pos] = mini;
						}
					}
				}
				ib = null;
				
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
		
		case BufferedImage.TYPE_BYTE_BINARY:
			WritableRaster wr = image.getRaster();
			
			for (int y=0, pos=0; y<height; y++)
				for (int x=0; x<width; x++, pos++)	
					if (wr.getSample(x, y, 0) != 0) ChamferMap1D[pos] = Integer.MAX_VALUE;
				
			sec = se.getForward();
			for (int y=0, pos=0; y<height; y++)
				for (int x=0; x<width; x++, pos++)	
					if (wr.getSample(x, y, 0) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}

			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
				for (int x=width-1; x>=0; x--, pos--)	
					if (wr.getSample(x, y, 0) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dv = (int)Math.min((long)ChamferMap1D[pos+cw.Pos] + cw.Wi, Integer.MAX_VALUE);
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
			wr = null;
			
			break;
		default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	
/*---------------------------------------------------------------------------------------------------------*/
	
	public void ComputeGrayLevel(BufferedImage image, StructuringElement se, boolean eightconnex)
	{
		this.se = se;
		se.PreComputePositions(image.getWidth());
		switch(se.getType())
		{
		case StructuringElement.CHAMFER: ComputeGrayLevelChamfer(image, eightconnex); break;
		case StructuringElement.MONTANARI: ComputeGrayLevelMontanari(image, eightconnex); break;
		default: throw new IllegalArgumentException("The StructuringElement type must be CHAMFER or MONTANARI.");
		}
	}
	
	private void ComputeGrayLevelMontanari(BufferedImage image, boolean eightconnex)
	{
		width = image.getWidth();
		height = image.getHeight();
		int length = width*height;
		CoordinatesWeighted[] sec = null;
		
		if ((MontanariMap1D == null) || (MontanariMap1D.length != length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[length];
		}
		Arrays.fill(MontanariMap1D, 0F);
		
		if (ccl == null) ccl = new UnionFindCcl();
		// Components are labelled with 0 as background; eightconnex selects 8- or 4-connectivity.
		// The labels decide where region borders lie in the passes below.
		ccl.Label(image, 0, eightconnex);
		int[] labels = ccl.Labels1D();
		
		switch(image.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
 
			ArrayComparator.CompareUnsigned(bb, "!=", 0, length, 0F, MontanariMap1D);
			
			sec = se.getForward();
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if ((bb[pos] & 0xFF) != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							// Two pixels with different component labels count as a border, so the
							// neighbour adds only its weight and its own map value is ignored.
							// Each nonzero pixel thus gets its distance to the edge of its own
							// connected region, not to the nearest zero pixel. The same rule holds
							// in every gray-level pass below.
							float dv = ((labels[pos] != labels[dpos])? 0 : MontanariMap1D[dpos]) + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if ((bb[pos] & 0xFF) != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							float dv = ((labels[pos] != labels[dpos])? 0 : MontanariMap1D[dpos]) + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			bb = null;
			
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			short[] sb = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();

			ArrayComparator.CompareUnsigned(sb, "!=", 0, length, 0F, MontanariMap1D);
				
			sec = se.getForward();
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if ((sb[pos] & 0xFFFF) != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							float dv = ((labels[pos] != labels[dpos])? 0 : MontanariMap1D[dpos]) + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if ((sb[pos] & 0xFFFF) != 0)
					{
						float mini = MontanariMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							float dv = ((labels[pos] != labels[dpos])? 0 : MontanariMap1D[dpos]) + (float)cw.Wd;
							if (dv<mini) mini=dv;
						}
						MontanariMap1D[pos] = mini;
					}
				}
			}
			sb = null;
			
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(image.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:				
				int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
				
				ArrayComparator.Compare(ib, "!=", 0, length, 0F, MontanariMap1D);
					
				sec = se.getForward();
				for (int y=0, pos=0; y<height; y++)
				{
					for (int x=0; x<width; x++, pos++)
					{
						if (ib[pos] != 0)
						{
							float mini = MontanariMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								int dpos = pos+cw.Pos;
								float dv = ((labels[pos] != labels[dpos])? 0 : MontanariMap1D[dpos]) + (float)cw.Wd;
								if (dv<mini) mini=dv;
							}
							MontanariMap1D[pos] = mini;
						}
					}
				}
				
				sec = se.getBackward();
				for (int y=height-1, pos=length-1; y>=0; y--)
				{
					for (int x=width-1; x>=0; x--, pos--)
					{
						if (ib[pos] != 0)
						{
							float mini = MontanariMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								int dpos = pos+cw.Pos;
								float dv = ((labels[pos] != labels[dpos])? 0 : MontanariMap1D[dpos]) + (float)cw.Wd;
								if (dv<mini) mini=dv;
							}
							MontanariMap1D[pos] = mini;
						}
					}
				}
				ib = null;
				
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
		default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		labels = null;
	}
	
	private void ComputeGrayLevelChamfer(BufferedImage image, boolean eightconnex)
	{
		width = image.getWidth();
		height = image.getHeight();
		int length = width*height;
		CoordinatesWeighted[] sec = null;
		
		if ((ChamferMap1D == null) || (ChamferMap1D.length != length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[length];
		}
		Arrays.fill(ChamferMap1D, 0);
		
		if (ccl == null) ccl = new UnionFindCcl();
		ccl.Label(image, 0, eightconnex);
		int[] labels = ccl.Labels1D();
		
		switch(image.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			
			ArrayComparator.CompareUnsigned(bb, "!=", 0, length, 0, ChamferMap1D);
				
			sec = se.getForward();			
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if ((bb[pos] & 0xFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if ((bb[pos] & 0xFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			bb = null;
			
			break;
		
		case BufferedImage.TYPE_USHORT_GRAY:
			short[] sb = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
			
			ArrayComparator.CompareUnsigned(sb, "!=", 0, length, 0, ChamferMap1D);
				
			sec = se.getForward();			
			for (int y=0, pos=0; y<height; y++)
			{
				for (int x=0; x<width; x++, pos++)
				{
					if ((sb[pos] & 0xFFFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
			{
				for (int x=width-1; x>=0; x--, pos--)
				{
					if ((sb[pos] & 0xFFFF) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
				}
			}
			sb = null;
			
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(image.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
			
				ArrayComparator.Compare(ib, "!=", 0, length, 0, ChamferMap1D);
								
				sec = se.getForward();			
				for (int y=0, pos=0; y<height; y++)
				{
					for (int x=0; x<width; x++, pos++)
					{
						if (ib[pos] != 0)
						{
							int mini = ChamferMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								int dpos = pos+cw.Pos;
								int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
								if (dv<mini) mini=dv;
							}
							ChamferMap1D[pos] = mini;
						}
					}
				}
				sec = se.getBackward();
				for (int y=height-1, pos=length-1; y>=0; y--)
				{
					for (int x=width-1; x>=0; x--, pos--)
					{
						if (ib[pos] != 0)
						{
							int mini = ChamferMap1D[pos];
							for (CoordinatesWeighted cw: sec)
							{
								int dx = x+cw.X;
								if ((dx<0) || (width<=dx)) continue;
								int dy = y+cw.Y;
								if ((dy<0) || (height<=dy)) continue;
								int dpos = pos+cw.Pos;
								int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
								if (dv<mini) mini=dv;
							}
							ChamferMap1D[pos] = mini;
						}
					}
				}
				ib = null;
				
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
			
		case BufferedImage.TYPE_BYTE_BINARY:
			WritableRaster wr = image.getRaster();
			
			for (int y=0, pos=0; y<height; y++)
				for (int x=0; x<width; x++, pos++)	
					if (wr.getSample(x, y, 0) != 0) ChamferMap1D[pos] = length;
				
			sec = se.getForward();
			for (int y=0, pos=0; y<height; y++)
				for (int x=0; x<width; x++, pos++)	
					if (wr.getSample(x, y, 0) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}

			sec = se.getBackward();
			for (int y=height-1, pos=length-1; y>=0; y--)
				for (int x=width-1; x>=0; x--, pos--)	
					if (wr.getSample(x, y, 0) != 0)
					{
						int mini = ChamferMap1D[pos];
						for (CoordinatesWeighted cw: sec)
						{
							int dx = x+cw.X;
							if ((dx<0) || (width<=dx)) continue;
							int dy = y+cw.Y;
							if ((dy<0) || (height<=dy)) continue;
							int dpos = pos+cw.Pos;
							int dv = ((labels[pos] != labels[dpos])? 0 : ChamferMap1D[dpos]) + cw.Wi;
							if (dv<mini) mini=dv;
						}
						ChamferMap1D[pos] = mini;
					}
			wr = null;
			
			break;
		default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		labels = null;
	}
	
/*---------------------------------------------------------------------------------------------------------*/

	public void ComputeStartingPoint(BufferedImage image, StructuringElement se, Coordinates point)
	{
		List<Coordinates> ListeIn = new ArrayList<Coordinates>(1);
		ListeIn.add(point);
		ComputeStartingPoints(image, se, ListeIn);
		ListeIn.clear();
		ListeIn = null;
	}
	
	public void ComputeStartingPoints(BufferedImage image, StructuringElement se, List<Coordinates> ListeIn)
	{
		this.se = se;
		switch(se.getType())
		{
		case StructuringElement.MONTANARI: ComputeStartingPointsMontanari(image, ListeIn); break;
		case StructuringElement.CHAMFER: ComputeStartingPointsChamfer(image, ListeIn); break;
		default: throw new IllegalArgumentException("The structuring element must be of type MONTANARI or CHAMFER.");
		}
	}
	
	private void ComputeStartingPointsMontanari(BufferedImage image, List<Coordinates> ListeIn)
	{
		width = image.getWidth();
		height = image.getHeight();
		int length = width*height;
		// The full element is used here, not the forward/backward halves, because the queue
		// spreads in every direction from each point.
		CoordinatesWeighted[] sec = se.getSE();
		
		if ((MontanariMap1D == null) || (MontanariMap1D.length != length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[length];
		}
		if (fifo == null) fifo = new Queue<Coordinates>();
		fifo.clear();
		// Nonzero pixels start at Float.MAX_VALUE and zero pixels at -1. Propagation below never
		// enters zero pixels, so their -1 survives.
		ImageComparator.Compare(image, "!=", 0, Float.MAX_VALUE, -1F, MontanariMap1D);
		
		int x, y, pos;
		Coordinates point;
		for(Iterator<Coordinates> Iter = ListeIn.iterator(); Iter.hasNext();)
		{
			point = Iter.next();
			x = point.X;
			y = point.Y;
			// Start points are indexed without a range check. A point outside the image throws
			// ArrayIndexOutOfBoundsException. A start point on a zero pixel is still used as a
			// source.
			pos = x+y*width;
			// Every start point is a source at distance 0, and several points give the distance to
			// the nearest one.
			MontanariMap1D[pos] = 0F;
			fifo.Push(new Coordinates(x, y, 0, pos));
			point=null;
		}
		
		se.PreComputePositions(width);
		int dx, dy, dp;
		float dv;
		
		switch(image.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			do
			{
				point = fifo.FrontPop();
				x = point.X;
				y = point.Y;
				pos = point.Pos;
				point = null;
				for (CoordinatesWeighted cw: sec)
				{
					dx = x+cw.X;
					if ((dx < 0) || (dx >= width)) continue;
					dy = y+cw.Y;
					if ((dy < 0) || (dy >= height)) continue;
					dp = pos+cw.Pos;
					if (bb[dp] == 0) continue;
					dv = MontanariMap1D[pos] + (float)cw.Wd;
					// A pixel is requeued each time it gets a strictly shorter distance, so one
					// pixel may be processed several times. The queue empties once no value can
					// decrease.
					if (dv < MontanariMap1D[dp])
					{
						MontanariMap1D[dp] = dv;
						fifo.Push(new Coordinates(dx, dy, 0, dp));
					}
				}
			}while(!fifo.isEmpty());
			bb = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			short[] sb = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
			do
			{
				point = fifo.FrontPop();
				x = point.X;
				y = point.Y;
				pos = point.Pos;
				point = null;
				for (CoordinatesWeighted cw: sec)
				{
					dx = x+cw.X;
					if ((dx < 0) || (dx >= width)) continue;
					dy = y+cw.Y;
					if ((dy < 0) || (dy >= height)) continue;
					dp = pos+cw.Pos;
					if (sb[dp] == 0) continue;
					dv = MontanariMap1D[pos] + (float)cw.Wd;
					if (dv < MontanariMap1D[dp])
					{
						MontanariMap1D[dp] = dv;
						fifo.Push(new Coordinates(dx, dy, 0, dp));
					}
				}
			}while(!fifo.isEmpty());
			sb = null;
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(image.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
				do
				{
					point = fifo.FrontPop();
					x = point.X;
					y = point.Y;
					pos = point.Pos;
					point = null;
					for (CoordinatesWeighted cw: sec)
					{
						dx = x+cw.X;
						if ((dx < 0) || (dx >= width)) continue;
						dy = y+cw.Y;
						if ((dy < 0) || (dy >= height)) continue;
						dp = pos+cw.Pos;
						if (ib[dp] == 0) continue;
						dv = MontanariMap1D[pos] + (float)cw.Wd;
						if (dv < MontanariMap1D[dp])
						{
							MontanariMap1D[dp] = dv;
							fifo.Push(new Coordinates(dx, dy, 0, dp));
						}
					}
				}while(!fifo.isEmpty());
				ib = null;
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported.");
			}
			break;
			
		default: throw new IllegalArgumentException("Image type not supported.");
		}

		// The final pass restores -1 on zero pixels, including a start point placed on one.
		ImageComparator.Compare(image, "!=", 0, MontanariMap1D, -1F, MontanariMap1D);
		
		sec = null;
	}

	private void ComputeStartingPointsChamfer(BufferedImage image, List<Coordinates> ListeIn)
	{
		width = image.getWidth();
		height = image.getHeight();
		int length = width*height;
		CoordinatesWeighted[] sec = se.getSE();
		
		if ((ChamferMap1D == null) || (ChamferMap1D.length != length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[length];
		}
		if (fifo == null) fifo = new Queue<Coordinates>();
		fifo.clear();
		// Nonzero pixels start at Integer.MAX_VALUE and zero pixels at -1. Propagation skips zero
		// pixels, so they keep -1.
		ImageComparator.Compare(image, "!=", 0, Integer.MAX_VALUE, -1, ChamferMap1D);
		
		int x, y, pos;
		Coordinates point;
		for(Iterator<Coordinates> Iter = ListeIn.iterator(); Iter.hasNext();)
		{
			point = Iter.next();
			x = point.X;
			y = point.Y;
			pos = x+y*width;
			ChamferMap1D[pos] = 0;
			fifo.Push(new Coordinates(x, y, 0, pos));
			point=null;
		}
		
		se.PreComputePositions(width);
		int dx, dy, dp;
		int dv;
		
		switch(image.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			do
			{
				point = fifo.FrontPop();
				x = point.X;
				y = point.Y;
				pos = point.Pos;
				point = null;
				for (CoordinatesWeighted cw: sec)
				{
					dx = x+cw.X;
					if ((dx < 0) || (dx >= width)) continue;
					dy = y+cw.Y;
					if ((dy < 0) || (dy >= height)) continue;
					dp = pos+cw.Pos;
					if (bb[dp] == 0) continue;
					dv = ChamferMap1D[pos] + cw.Wi;
					if (dv < ChamferMap1D[dp])
					{
						ChamferMap1D[dp] = dv;
						fifo.Push(new Coordinates(dx, dy, 0, dp));
					}
				}
			}while(!fifo.isEmpty());
			bb = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			short[] sb = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
			do
			{
				point = fifo.FrontPop();
				x = point.X;
				y = point.Y;
				pos = point.Pos;
				point = null;
				for (CoordinatesWeighted cw: sec)
				{
					dx = x+cw.X;
					if ((dx < 0) || (dx >= width)) continue;
					dy = y+cw.Y;
					if ((dy < 0) || (dy >= height)) continue;
					dp = pos+cw.Pos;
					if (sb[dp] == 0) continue;
					dv = ChamferMap1D[pos] + cw.Wi;
					if (dv < ChamferMap1D[dp])
					{
						ChamferMap1D[dp] = dv;
						fifo.Push(new Coordinates(dx, dy, 0, dp));
					}
				}
			}while(!fifo.isEmpty());
			sb = null;
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(image.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
				do
				{
					point = fifo.FrontPop();
					x = point.X;
					y = point.Y;
					pos = point.Pos;
					point = null;
					for (CoordinatesWeighted cw: sec)
					{
						dx = x+cw.X;
						if ((dx < 0) || (dx >= width)) continue;
						dy = y+cw.Y;
						if ((dy < 0) || (dy >= height)) continue;
						dp = pos+cw.Pos;
						if (ib[dp] == 0) continue;
						dv = ChamferMap1D[pos] + cw.Wi;
						if (dv < ChamferMap1D[dp])
						{
							ChamferMap1D[dp] = dv;
							fifo.Push(new Coordinates(dx, dy, 0, dp));
						}
					}
				}while(!fifo.isEmpty());
				ib = null;
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported.");
			}
			break;
			
		default: throw new IllegalArgumentException("Image type not supported.");
		}

		// The final pass restores -1 on zero pixels, including a start point placed on one.
		ImageComparator.Compare(image, "!=", 0, ChamferMap1D, -1, ChamferMap1D);
			
		sec = null;
	}

/*---------------------------------------------------------------------------------------------------------*/
	
	public void VoronoiFromSets(BufferedImage source, StructuringElement se)
	{
		switch(source.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			VoronoiFromSets(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), se);
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			VoronoiFromSets(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
					source.getWidth(), source.getHeight(), se);
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				VoronoiFromSets(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), se);
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
		default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	
	/**
	 * computes voronoi associated to initial sets of labelled domain points, 
	 * with Chamfer or Montanari distance-map.
	 * @param input (int[]) labels map: 0 = background; >0 = set label. 
	 * @param width 
	 * @param height
	 * @param se (StructuringElement)
	 */
	public void VoronoiFromSets(int[] input, int width, int height, StructuringElement se)
	{
		// Every array index below relies on input holding exactly width*height pixels.
		if (input.length != width*height) 
		{
			throw new IllegalArgumentException("input.length != width*height.");
		}
		this.se = se;
		se.PreComputePositions(width);
		switch(se.getType())
		{
		case StructuringElement.MONTANARI: VoronoiFromSetsDouble(input, width, height); break;
		case StructuringElement.CHAMFER: VoronoiFromSetsInt(input, width, height); break;
		default: throw new IllegalArgumentException("SE type not supported: Chamfer or Montanari required.");
		}
	}
	
	private void VoronoiFromSetsDouble(int[] input, int width, int height)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.Compare(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		
		// The queue is cleared in case an earlier run left entries in it. If input holds no
		// nonzero pixel, the loop below pops from an empty queue.
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					// Every labelled pixel is a seed at distance 0 and owns its own label. Zero
					// pixels start at the max value with label 0.
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos];
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		float dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				// The comparison is strict, so on equal distances the label that arrived first is
				// kept. Seed order and neighbour order therefore decide ties.
				if (dv < MontanariMap1D[dp])
				{
					MontanariMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					// The label follows the shorter path, so a pixel reached again later can
					// switch to another set.
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
	private void VoronoiFromSetsInt(int[] input, int width, int height)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.Compare(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos];
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		int dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = ChamferMap1D[pos] + cw.Wi;
				if (dv < ChamferMap1D[dp])
				{
					ChamferMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}

	/**
	 * computes voronoi associated to initial sets of labelled domain points, 
	 * with Chamfer or Montanari distance-map.
	 * @param input (byte[]) labels map: 0 = background; >0 = set label. 
	 * @param width 
	 * @param height
	 * @param se (StructuringElement)
	 */
	public void VoronoiFromSets(byte[] input, int width, int height, StructuringElement se)
	{
		if (input.length != width*height) 
		{
			throw new IllegalArgumentException("input.length != width*height.");
		}
		this.se = se;
		se.PreComputePositions(width);
		switch(se.getType())
		{
		case StructuringElement.MONTANARI: VoronoiFromSetsDouble(input, width, height); break;
		case StructuringElement.CHAMFER: VoronoiFromSetsInt(input, width, height); break;
		default: throw new IllegalArgumentException("SE type not supported: Chamfer or Montanari required.");
		}
	}
	
	private void VoronoiFromSetsDouble(byte[] input, int width, int height)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
				
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					// Masking keeps byte labels unsigned, so 200 stays label 200 instead of -56.
					Labels1D[pos] = input[pos] & 0xFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		float dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				if (dv < MontanariMap1D[dp])
				{
					MontanariMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
	private void VoronoiFromSetsInt(byte[] input, int width, int height)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos] & 0xFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		int dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = ChamferMap1D[pos] + cw.Wi;
				if (dv < ChamferMap1D[dp])
				{
					ChamferMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}

	/**
	 * computes voronoi associated to initial sets of labelled domain points, 
	 * with Chamfer or Montanari distance-map.
	 * @param input (short[]) labels map: 0 = background; >0 = set label. 
	 * @param width 
	 * @param height
	 * @param se (StructuringElement)
	 */
	public void VoronoiFromSets(short[] input, int width, int height, StructuringElement se)
	{
		if (input.length != width*height) 
		{
			throw new IllegalArgumentException("input.length != width*height.");
		}
		this.se = se;
		se.PreComputePositions(width);
		switch(se.getType())
		{
		case StructuringElement.MONTANARI: VoronoiFromSetsDouble(input, width, height); break;
		case StructuringElement.CHAMFER: VoronoiFromSetsInt(input, width, height); break;
		default: throw new IllegalArgumentException("SE type not supported: Chamfer or Montanari required.");
		}
	}
	
	private void VoronoiFromSetsDouble(short[] input, int width, int height)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					// Masking keeps short labels unsigned, so labels 32768 to 65535 stay positive.
					Labels1D[pos] = input[pos] & 0xFFFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		float dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				if (dv < MontanariMap1D[dp])
				{
					MontanariMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
	private void VoronoiFromSetsInt(short[] input, int width, int height)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos] & 0xFFFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		int dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = ChamferMap1D[pos] + cw.Wi;
				if (dv < ChamferMap1D[dp])
				{
					ChamferMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
/*---------------------------------------------------------------------------------------------------------*/
	
	public void VoronoiFromSets(BufferedImage source, StructuringElement se, float[] constraints)
	{
		switch(source.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			VoronoiFromSets(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), se, constraints);
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			VoronoiFromSets(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
					source.getWidth(), source.getHeight(), se, constraints);
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				VoronoiFromSets(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), se, constraints);
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
		default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	
	/**
	 * computes montanari voronoi of labelled sets; each set grows only while its
	 * distance stays below constraints[label].
	 */
	public void VoronoiFromSets(int[] input, int width, int height, StructuringElement se, float[] constraints)
	{
		this.se = se;
		se.PreComputePositions(width);
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		// Background pixels start at Float.MAX_VALUE and labelled pixels at 0.
		ArrayComparator.Compare(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos];
				}
		
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		float dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				// constraints is indexed by label, so its length must exceed the largest label
				// present in input. Growth stops once the new distance is not below
				// constraints[label]. With constraints[3] = 5, label 3 reaches only pixels at
				// distances under 5.
				if ((dv < MontanariMap1D[dp]) && (dv < constraints[Labels1D[pos]]))
				{
					MontanariMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
	public void VoronoiFromSets(byte[] input, int width, int height, StructuringElement se, float[] constraints)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					// Masking keeps byte labels unsigned. This matters because the label indexes
					// constraints.
					Labels1D[pos] = input[pos] & 0xFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		float dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				if ((dv < MontanariMap1D[dp]) && (dv < constraints[Labels1D[pos]]))
				{
					MontanariMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
	public void VoronoiFromSets(short[] input, int width, int height, StructuringElement se, float[] constraints)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					// Masking keeps short labels unsigned, since a negative label would fail as an
					// index into constraints.
					Labels1D[pos] = input[pos] & 0xFFFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		float dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				if ((dv < MontanariMap1D[dp]) && (dv < constraints[Labels1D[pos]]))
				{
					MontanariMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
/*---------------------------------------------------------------------------------------------------------*/
	
	public void VoronoiFromSets(BufferedImage source, StructuringElement se, int[] constraints)
	{
		switch(source.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			VoronoiFromSets(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), se, constraints);
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			VoronoiFromSets(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
					source.getWidth(), source.getHeight(), se, constraints);
			break;
		case BufferedImage.TYPE_CUSTOM:
			switch(source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				VoronoiFromSets(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), se, constraints);
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
		default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	
	/**
	 * computes chamfer voronoi of labelled sets; each set grows only while its
	 * distance stays below constraints[label].
	 */
	public void VoronoiFromSets(int[] input, int width, int height, StructuringElement se, int[] constraints)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		// Background pixels start at Integer.MAX_VALUE and labelled pixels at 0.
		ArrayComparator.Compare(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos];
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		int dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = ChamferMap1D[pos] + cw.Wi;
				if ((dv < ChamferMap1D[dp]) && (dv < constraints[Labels1D[pos]]))
				{
					ChamferMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
	public void VoronoiFromSets(byte[] input, int width, int height, StructuringElement se, int[] constraints)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos] & 0xFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		int dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = ChamferMap1D[pos] + cw.Wi;
				if ((dv < ChamferMap1D[dp]) && (dv < constraints[Labels1D[pos]]))
				{
					ChamferMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
	public void VoronoiFromSets(short[] input, int width, int height, StructuringElement se, int[] constraints)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		Arrays.fill(Labels1D, 0);
		
		ArrayComparator.CompareUnsigned(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		
		fifo.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
				{
					fifo.Push(new Coordinates(x, y, 0, pos));
					Labels1D[pos] = input[pos] & 0xFFFF;
				}
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		Coordinates c;
		int x, y, pos, dx, dy, dp;
		int dv;
		do
		{
			c = fifo.FrontPop();
			x = c.X;
			y = c.Y;
			pos = c.Pos;
			c = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				dv = ChamferMap1D[pos] + cw.Wi;
				if ((dv < ChamferMap1D[dp]) && (dv < constraints[Labels1D[pos]]))
				{
					ChamferMap1D[dp] = dv;
					fifo.Push(new Coordinates(dx, dy, 0, dp));
					Labels1D[dp] = Labels1D[pos];
				}
			}
		}while(!fifo.isEmpty());
	}
	
/*---------------------------------------------------------------------------------------------------------*/
	
	public void VoronoiGeodesicFromSets(BufferedImage source, BufferedImage mask, StructuringElement se)
	{
		switch(source.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
			switch(source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				switch(mask.getType())
				{
				case BufferedImage.TYPE_CUSTOM:
					switch(mask.getRaster().getDataBuffer().getDataType())
					{
					case DataBuffer.TYPE_INT:
						VoronoiGeodesicFromSets(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
								source.getWidth(), source.getHeight(), 
								((DataBufferInt)mask.getRaster().getDataBuffer()).getData(), se);
						break;
					default: throw new IllegalArgumentException("Mask image DataBuffer type not supported (yet).");
					}
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
					VoronoiGeodesicFromSets(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
							source.getWidth(), source.getHeight(), 
							((DataBufferByte)mask.getRaster().getDataBuffer()).getData(), se);
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					VoronoiGeodesicFromSets(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
							source.getWidth(), source.getHeight(), 
							((DataBufferUShort)mask.getRaster().getDataBuffer()).getData(), se);
					break;
				default: throw new IllegalArgumentException("Mask image type not supported (yet).");
				}
				break;
			default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
			break;
		default: throw new IllegalArgumentException("Source image type not supported (yet).");
		}
	}
	
	/**
	 * computes voronoi of labelled sets, propagation restricted to the non-zero points of mask.
	 */
	public void VoronoiGeodesicFromSets(int[] input, int width, int height, int[] mask, StructuringElement se)
	{
		// Input and mask must both hold width*height pixels, since the same index addresses both.
		if (input.length != width*height) 
			throw new IllegalArgumentException("input.length != width*height.");
		if (input.length != mask.length) 
			throw new IllegalArgumentException("input.length != mask.length");
		this.se = se;
		switch(se.getType())
		{
		case StructuringElement.MONTANARI: VoronoiGeodesicFromSetsDouble(input, width, height, mask); break;
		case StructuringElement.CHAMFER: VoronoiGeodesicFromSetsInt(input, width, height, mask); break;
		default: throw new IllegalArgumentException("SE type not supported: Chamfer or Montanari required.");
		}
	}
	
	private void VoronoiGeodesicFromSetsInt(int[] input, int width, int height, int[] mask)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		
		// Unreached pixels start at Integer.MAX_VALUE, so every pixel reachable inside the mask is
		// updated. Seed pixels start at 0.
		ArrayComparator.Compare(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		// Labels are copied verbatim from input, so unreached pixels keep label 0 and seeds keep
		// their own label before propagation starts.
		System.arraycopy(input, 0, Labels1D, 0, input.length);
		
		fifow.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
					fifow.Push(new CoordinatesWeighted(x, y, 0, pos, input[pos]));
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		CoordinatesWeighted point;
		int x, y, pos, dx, dy, dp, label;
		int dv;
		do
		{
			point = fifow.FrontPop();
			x = point.X;
			y = point.Y;
			pos = point.Pos;
			// The label is read once per popped pixel, so all neighbours relaxed from this pixel
			// get the same label.
			label = Labels1D[pos];
			point = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				// Propagation only enters pixels that are nonzero in mask, so distances are
				// measured along paths inside the mask. Seed pixels themselves need not lie in the
				// mask.
				if (mask[dp] == 0) continue;
				dv = ChamferMap1D[pos] + cw.Wi;
				if (dv < ChamferMap1D[dp])
				{
					ChamferMap1D[dp] = dv;
					Labels1D[dp] = label;
					fifow.Push(new CoordinatesWeighted(dx, dy, 0, dp, label));
				}
			}
		}while(!fifow.isEmpty());
	}
	
	private void VoronoiGeodesicFromSetsDouble(int[] input, int width, int height, int[] mask)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		
		ArrayComparator.Compare(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		System.arraycopy(input, 0, Labels1D, 0, input.length);
		
		fifow.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
					fifow.Push(new CoordinatesWeighted(x, y, 0, pos, input[pos]));
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		CoordinatesWeighted point;
		int x, y, pos, dx, dy, dp, label;
		float dv;
		do
		{
			point = fifow.FrontPop();
			x = point.X;
			y = point.Y;
			pos = point.Pos;
			label = Labels1D[pos];
			point = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				if (mask[dp] == 0) continue;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				if (dv < MontanariMap1D[dp])
				{
					MontanariMap1D[dp] = dv;
					Labels1D[dp] = label;
					fifow.Push(new CoordinatesWeighted(dx, dy, 0, dp, label));
				}
			}
		}while(!fifow.isEmpty());
	}
	
	public void VoronoiGeodesicFromSets(int[] input, int width, int height, byte[] mask, StructuringElement se)
	{
		if (input.length != width*height) 
			throw new IllegalArgumentException("input.length != width*height.");
		if (input.length != mask.length) 
			throw new IllegalArgumentException("input.length != mask.length");
		this.se = se;
		switch(se.getType())
		{
		case StructuringElement.MONTANARI: VoronoiGeodesicFromSetsDouble(input, width, height, mask); break;
		case StructuringElement.CHAMFER: VoronoiGeodesicFromSetsInt(input, width, height, mask); break;
		default: throw new IllegalArgumentException("SE type not supported: Chamfer or Montanari required.");
		}
	}
	
	private void VoronoiGeodesicFromSetsInt(int[] input, int width, int height, byte[] mask)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		
		ArrayComparator.Compare(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		System.arraycopy(input, 0, Labels1D, 0, input.length);
		
		fifow.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
					fifow.Push(new CoordinatesWeighted(x, y, 0, pos, input[pos]));
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		CoordinatesWeighted point;
		int x, y, pos, dx, dy, dp, label;
		int dv;
		do
		{
			point = fifow.FrontPop();
			x = point.X;
			y = point.Y;
			pos = point.Pos;
			label = Labels1D[pos];
			point = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				if (mask[dp] == 0) continue;
				dv = ChamferMap1D[pos] + cw.Wi;
				if (dv < ChamferMap1D[dp])
				{
					ChamferMap1D[dp] = dv;
					Labels1D[dp] = label;
					fifow.Push(new CoordinatesWeighted(dx, dy, 0, dp, label));
				}
			}
		}while(!fifow.isEmpty());
	}
	
	private void VoronoiGeodesicFromSetsDouble(int[] input, int width, int height, byte[] mask)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		
		ArrayComparator.Compare(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		System.arraycopy(input, 0, Labels1D, 0, input.length);
		
		fifow.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
					fifow.Push(new CoordinatesWeighted(x, y, 0, pos, input[pos]));
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		CoordinatesWeighted point;
		int x, y, pos, dx, dy, dp, label;
		float dv;
		do
		{
			point = fifow.FrontPop();
			x = point.X;
			y = point.Y;
			pos = point.Pos;
			label = Labels1D[pos];
			point = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				if (mask[dp] == 0) continue;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				if (dv < MontanariMap1D[dp])
				{
					MontanariMap1D[dp] = dv;
					Labels1D[dp] = label;
					fifow.Push(new CoordinatesWeighted(dx, dy, 0, dp, label));
				}
			}
		}while(!fifow.isEmpty());
	}
	
	public void VoronoiGeodesicFromSets(int[] input, int width, int height, short[] mask, StructuringElement se)
	{
		if (input.length != width*height) 
			throw new IllegalArgumentException("input.length != width*height.");
		if (input.length != mask.length) 
			throw new IllegalArgumentException("input.length != mask.length");
		this.se = se;
		switch(se.getType())
		{
		case StructuringElement.MONTANARI: VoronoiGeodesicFromSetsDouble(input, width, height, mask); break;
		case StructuringElement.CHAMFER: VoronoiGeodesicFromSetsInt(input, width, height, mask); break;
		default: throw new IllegalArgumentException("SE type not supported: Chamfer or Montanari required.");
		}
	}
	
	private void VoronoiGeodesicFromSetsInt(int[] input, int width, int height, short[] mask)
	{
		if ((ChamferMap1D == null) || (ChamferMap1D.length != input.length))
		{
			ChamferMap1D = null;
			ChamferMap1D = new int[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != ChamferMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[ChamferMap1D.length];
		}
		
		ArrayComparator.Compare(input, "==", 0, Integer.MAX_VALUE, 0, ChamferMap1D);
		System.arraycopy(input, 0, Labels1D, 0, input.length);
		
		fifow.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
					fifow.Push(new CoordinatesWeighted(x, y, 0, pos, input[pos]));
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		CoordinatesWeighted point;
		int x, y, pos, dx, dy, dp, label;
		int dv;
		do
		{
			point = fifow.FrontPop();
			x = point.X;
			y = point.Y;
			pos = point.Pos;
			label = Labels1D[pos];
			point = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				if (mask[dp] == 0) continue;
				dv = ChamferMap1D[pos] + cw.Wi;
				if (dv < ChamferMap1D[dp])
				{
					ChamferMap1D[dp] = dv;
					Labels1D[dp] = label;
					fifow.Push(new CoordinatesWeighted(dx, dy, 0, dp, label));
				}
			}
		}while(!fifow.isEmpty());
	}
	
	private void VoronoiGeodesicFromSetsDouble(int[] input, int width, int height, short[] mask)
	{
		if ((MontanariMap1D == null) || (MontanariMap1D.length != input.length))
		{
			MontanariMap1D = null;
			MontanariMap1D = new float[input.length];
		}
		if ((Labels1D == null) || (Labels1D.length != MontanariMap1D.length))
		{
			Labels1D = null;
			Labels1D = new int[MontanariMap1D.length];
		}
		
		ArrayComparator.Compare(input, "==", 0, Float.MAX_VALUE, 0F, MontanariMap1D);
		System.arraycopy(input, 0, Labels1D, 0, input.length);
		
		fifow.Clear();

		for (int y=0, pos=0; y<height; y++)
			for (int x=0; x<width; x++, pos++)
				if (input[pos] != 0)
					fifow.Push(new CoordinatesWeighted(x, y, 0, pos, input[pos]));
		
		se.PreComputePositions(width);
		CoordinatesWeighted[] sec = se.getSE();
		
		CoordinatesWeighted point;
		int x, y, pos, dx, dy, dp, label;
		float dv;
		do
		{
			point = fifow.FrontPop();
			x = point.X;
			y = point.Y;
			pos = point.Pos;
			label = Labels1D[pos];
			point = null;
			for (CoordinatesWeighted cw: sec)
			{
				dx = x+cw.X;
				if ((dx<0) || (dx>=width)) continue;
				dy = y+cw.Y;
				if ((dy<0) || (dy>=height)) continue;
				dp = pos+cw.Pos;
				if (mask[dp] == 0) continue;
				dv = MontanariMap1D[pos] + (float)cw.Wd;
				if (dv < MontanariMap1D[dp])
				{
					MontanariMap1D[dp] = dv;
					Labels1D[dp] = label;
					fifow.Push(new CoordinatesWeighted(dx, dy, 0, dp, label));
				}
			}
		}while(!fifow.isEmpty());
	}
	
/*---------------------------------------------------------------------------------------------------------*/
	
	public float[] getMontanariMap1D() {return MontanariMap1D;}
	/**
	 * The returned array is the internal buffer and changes on the next computation of the same
	 * kind.
	 */
	public int[] getChamferMap1D() {return ChamferMap1D;}
	/**
	 * Labels1D holds the Voronoi owner label per pixel. It is written only by the Voronoi methods.
	 */
	public int[] getLabels1D() {return Labels1D;}

}
