package morphology.fastMorphology;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Opening with a segment along the Z axis, processed by several threads.
 */
public class OpenSegmentZ implements MorphoFilter
{
	/** 3D Segment Threads */
	private OpenSegmentZ.Open3dSegmentZThread[] threads3d = null; 
	/** Number of free threads (synchronization) */
	private int nbFreeThreads = 0;  
	
	/** Width of the structuring element */
	private int sewidth = 0;
	
			
	/**
	 * Constructor of the class
	 */
	public OpenSegmentZ(){}
	
	@Override
	public synchronized void Kill()
	{
		// Each worker is told to stop and is released from its wait. The array is then dropped, so
		// the next Filter call starts a new set of workers.
		if (threads3d != null)
			for (int i = 0; i < threads3d.length; i++)
			{
				threads3d[i].Kill();
				threads3d[i] = null;
			}

		threads3d = null;
	}	
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		// The opening runs only along the slice axis, so a 2D image has no Z extent to work on.
		throw new IllegalStateException("Z segment does not make any sense for an image.");
	}

	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		throw new IllegalStateException("Z segment does not make any sense for an image.");
	}
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		throw new IllegalStateException("Z segment does not make any sense for an image.");
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		throw new IllegalStateException("Z segment does not make any sense for an image.");
	}	
	
	@Override
	public StructuringElement getStructuringElement()
	{
		return null;
	}

	@Override
	public void setStructuringElement(StructuringElement se){}
	
	public DV Filter(DV source, int nbCPU)
	{
		DV result = DvNew.Same(source);
		
		Filter(source, result, nbCPU);
	
		return result;
	}	
	
	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		// Zero means no width was given yet.
		if (sewidth == 0)
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		
		Filter(source, sewidth, result, nbCPU);
	}
	
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		setStructuringElement3D(se);
		return Filter(source, nbCPU);
	}		
	
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		setStructuringElement3D(se);
		Filter(source, result, nbCPU);
	}	
	
	public void Filter(DV source, int sewidth, DV result, int nbCPU)
	{
		// Test of image dimensions + supported type
		if (!DvTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("DV source and result have different dimensions or type.");

		this.sewidth = sewidth;
				
		// The first time : threads creation
		if (threads3d == null || threads3d.length != nbCPU)
		{
			Kill();
			nbFreeThreads = 0;

			threads3d = null;
			threads3d = new Open3dSegmentZThread[nbCPU];
			
			for (int i = 0; i < nbCPU; i++)
			{
				threads3d[i] = new Open3dSegmentZThread();
				threads3d[i].start();
			}
	
			// Synchronization
			synchronized(this)
			{			
				// The call waits until every new worker has reached its first wait. Without this,
				// a notify sent later could reach a thread that is not waiting yet, and that
				// thread would never start.
				while (nbFreeThreads != nbCPU)
				{
					try {this.wait();}
					catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		}

		// Initial values
		nbFreeThreads = 0;
		// Each worker counts itself free again once it finishes, so the count restarts at zero
		// before dispatch.
		int i,step = source.SizeY / nbCPU;

		// Distribution to threads
		for (i = 0; i < nbCPU -1; i++)
		{
			threads3d[i].setConditions(source, result, sewidth, i * step, (i + 1) * step);
			synchronized(threads3d[i].lock){threads3d[i].lock.notify();}
		}
	
		// The last worker's range ends at SizeY, so it takes the remainder of the division.
		// Example: SizeY 10 and 3 CPUs give a step of 3 and the ranges 0-3, 3-6 and 6-10.
		threads3d[i].setConditions(source, result, sewidth, i * step, source.SizeY);
		synchronized(threads3d[i].lock) {threads3d[i].lock.notify();}
		
		synchronized(this)
		{
			// The call returns only after every worker has finished and counted itself free again.
			while (nbFreeThreads != nbCPU)
			{
				try {this.wait();}
				catch (InterruptedException e) {e.printStackTrace();}
			}	
		}
	}

	public StructuringElement3D getStructuringElement3D()
	{
		return null;
	}

	public void setStructuringElement3D(StructuringElement3D se)
	{
		// The order is turned into an odd segment length. Example: order 3 gives 2 * 3 + 1 = 7
		// slices.
		sewidth = (se.getOrder() << 1) + 1;
	}	
	
	/**
	 * Parameters:
	 * First: Integer representing the structuring element width.
	 */
	@Override
	public void Parameters(Object ... parameters)
	{
		if (parameters.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");

		sewidth = (Integer)parameters[0];
	}

	/**
	 * Parameters:
	 * First: Integer representing the structuring element width.
	 */
	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(1);
		params.add((Integer)sewidth);
		return params;
	}	
		
	/**
	 * Gets the border effect size of the morphological operation X parameter.
	 */
	@Override
	public int BorderEffectSizeX()
	{
		// The segment lies along Z only, so there is no border effect in X or Y.
		return 0;
	}	
	
	/**
	 * Gets the border effect size of the morphological operation Y parameter.
	 */
	@Override
	public int BorderEffectSizeY()
	{
		return 0;
	}	
	
	/**
	 * Gets the border effect size of the morphological operation Z parameter.
	 */
	@Override
	public int BorderEffectSizeZ()
	{
		return sewidth;
	}

	@Override
	public MorphoFilter Clone()
	{
		OpenSegmentZ clone = new OpenSegmentZ();
		clone.Parameters((Integer)sewidth);
		return clone;
	}	

	
	/**
	 * Internal class that implements the thread of the OpenSegmentZ method.
	 */
	private class Open3dSegmentZThread extends Thread
	{
		/** Structuring element size */
		private int size = 0;
		/** Minimum on the x axis */
		private int minx;
		/** Minimum on the y axis */
		private int miny;
		/** Maximum on the x axis */
		private int maxx;
		/** Maximum on the y axis */
		private int maxy;
		/** Image being processed (input) */
		private DV source;
		/** Image being processed (output) */
		private DV result;
		/** Width of the image */
		private int width;
		/** Number of slices. If 2D image, 1 slice. */
		private int depth;
		/** The layer's size */
		private int layer;
		/** Stack used for this method */
		private Open3dSegmentZThread.Node[] MyStack = null;
		/** Lock on this thread */
		public Object lock = new Object();
		/** Boolean for this thread deletion */
		private boolean Kill = false;
		
		/**
		 * Internal class that implements a Node within the stack
		 */
		private class Node
		{
			/**
			 * Value is the level of a run. StartPos is the slice where the run starts. Passed
			 * marks a bottom node that has already been written out once, after a reset.
			 */
			public int Value = 0; 
			public int StartPos = 0;
			public int Passed = 0;
		}
		
		/**
		 * Constructor of the thread 
		 */
		public Open3dSegmentZThread(){}
		
		public synchronized void Kill()
		{
			// The stack is released and the flag is set before notifying, so the woken thread sees
			// Kill and returns.
			if (MyStack != null) Arrays.fill(MyStack, null);
			MyStack = null;
			
			result = null;
			source = null;
			
			Kill = true;
			
			synchronized(lock){lock.notify();}
		}	
		
		/**
		 * Sets the conditions for the current thread
		 * @param source The source DV on which to perform the operation 
		 * @param result The result DV
		 * @param sewidth The size of the structuring element for this pass
		 * @param minz The lower bound of the range given to this thread (not used)
		 * @param maxz The upper bound of the range given to this thread (not used)
		 */
		public void setConditions(DV source, DV result, int sewidth, int minz, int maxz)
		{
			this.source = source;
			this.result = result;
			
			this.size = sewidth;
			this.minx = 0;
			this.maxx = source.SizeX;
			this.miny = 0;
			this.maxy = source.SizeY;
			
			this.width = source.SizeX;	
			this.depth = source.SizeZ;
			this.layer = source.LayerSize;

			switch (source.Type)
			{
				case DV.TYPE_BYTE_GRAY:
					// The stack holds runs of strictly increasing value. Its depth therefore never
					// exceeds the number of possible levels: 256 for 8 bits and 65536 for 16 bits.
					if (MyStack == null || MyStack.length != 256)
					{
						MyStack = null;
						MyStack = new Node[256];
					}
				break;
	
				case DV.TYPE_SHORT_GRAY:
					if (MyStack == null || MyStack.length != 65536)
					{
						MyStack = null;
						MyStack = new Node[65536];
					}
				break;
				
				default:
					throw new IllegalArgumentException("Unsupported image type.");	
			}

			// Nodes are created only once per new stack array and are then reused for every pixel
			// column.
			if (MyStack[0] == null)
			{
				for (int i = 0; i < MyStack.length; i++) MyStack[i] = new Node();
			}
		}
		
		/**
		 * The thread's run
		 */
		@Override
		public void run()
		{
			byte[] bytebufferin, bytebufferout; 
			short[] shortbufferin, shortbufferout;	
			int x,y,F,i,k,val,pos;
			int stackSize = 1;
			int rp;

			while (true)
			{
				// Thread waited
				synchronized(lock)
				{
					try 
					{
						// The count is raised while lock is held, before waiting. The main thread
						// must take lock to notify, so it cannot notify before this thread is
						// actually waiting.
						addFreeThread(); // Notifies the free thread presence
						lock.wait();
					}
					catch (InterruptedException e) {e.printStackTrace();}
				}
								
				// Specific death sequence
				if (Kill)
				{
					return;
				}
				
				// We do the required processing
				switch(source.Type)
				{
					case DV.TYPE_BYTE_GRAY:
						for (int c = 0; c < source.Channel; c++)
						{
							bytebufferin = source.getDataBufferByte(c);
							bytebufferout = result.getDataBufferByte(c);
							
							for (y = miny; y < maxy; y++)
								for (x = minx; x < maxx; x++)
								{
									//First Pixel is at the beginning of the stack
									F = y * width + x; // Position of the pixel
									stackSize = 1;
									val = bytebufferin[F] & 0xFF; // Value of the pixel
									MyStack[0].Value = val;
									MyStack[0].StartPos = 0;
									MyStack[0].Passed = 0;
									F+=layer;
									rp=1;
									
									while (rp < depth)
									{
										val = bytebufferin[F] & 0xFF; // Value of the pixel
										// A value that is lower or equal ends the higher runs on
										// the stack. A higher value starts a new run.
										if (MyStack[stackSize-1].Value>=val)
										{
											// The pixel's value is smaller than the last stack element value
											// The end of the stack is now deleted to keep the ascending order
											while  ((val < MyStack[stackSize-1].Value))
											{
												stackSize--;
												// The popped run is written out when it spans at
												// least size slices, or when it was already
												// committed. Example: size 3, a run that starts at
												// slice 2 and is closed at rp 5 has length 3, so it
												// is written.
												if ((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=size))
												{
													// Structuring element out of the stack. The end of the stack has been treated
													// So we print it
													// No node addition.
													//
													// Printing
													for (k=0; k<stackSize; k++)
													{
														for (i=MyStack[k].StartPos,pos=source.Position(x,y,i);
																	i<MyStack[k+1].StartPos;
																	i++,pos+=layer)
															bytebufferout[pos]=(byte)MyStack[k].Value;
													}
													for (i=MyStack[stackSize].StartPos,pos=source.Position(x,y,i);
															i<rp;
															i++,pos+=layer)
														bytebufferout[pos]=(byte)MyStack[stackSize].Value;
	
													// New stack
													MyStack[0].StartPos = rp;
													MyStack[0].Passed =1;
													MyStack[0].Value = val;
													stackSize=1;
													break;
												}
												// There is another stack element to consider
												if ((stackSize!=0)&&(MyStack[stackSize-1].Value>=val)) continue;

												// The removed node is kept with the new value
												MyStack[stackSize++].Value = val;
												break;
											}
										}
										else // element put into the stack
										{
											MyStack[stackSize].StartPos = rp;
											MyStack[stackSize].Passed = 0;
											MyStack[stackSize++].Value = val;  
										}
										rp++;
										F+=layer;
									}
		
									// Now the stack must be emptied although the structuring element doesn't fit
									// This will complete the opening at the end.
								
									if (rp-MyStack[0].StartPos>=size)
									{
										while (stackSize!=0)
										{
											if (rp-MyStack[stackSize-1].StartPos>=size)
											{
												// Printing
												for (k=0; k<stackSize-1; k++)
												{
													for (i=MyStack[k].StartPos,pos=source.Position(x,y,i);
															i<MyStack[k+1].StartPos;
															i++,pos+=layer)
														bytebufferout[pos]=(byte)MyStack[k].Value;
												}
												for (i=MyStack[stackSize-1].StartPos,pos=source.Position(x,y,i);
														i<rp;
														i++,pos+=layer)
													bytebufferout[pos]=(byte)MyStack[stackSize-1].Value;
												break;
											}
											stackSize--;
										}
									}
									else for (i=MyStack[0].StartPos,pos=source.Position(x,y,i);
											i<rp;
											i++,pos+=layer)
										bytebufferout[pos]=(byte)(MyStack[0].Value);
								}
		
							bytebufferout = null; 
							bytebufferin = null;
						}
					break;

					case DV.TYPE_SHORT_GRAY:
						for (int c = 0; c < source.Channel; c++)
						{
							shortbufferin = source.getDataBufferShort(c);
							shortbufferout = result.getDataBufferShort(c);
							
							for (y = miny; y < maxy; y++)
								for (x = minx; x < maxx; x++)
								{
									//First Pixel is at the beginning of the stack
									F = y * width + x; // Position of the pixel
									stackSize = 1;
									val = shortbufferin[F] & 0xFFFF; // Value of the pixel
									MyStack[0].Value = val;
									MyStack[0].StartPos = 0;
									MyStack[0].Passed = 0;
									F+=layer;
									rp=1;
									
									while (rp < depth)
									{
										val = shortbufferin[F] & 0xFFFF; // Value of the pixel
										if (MyStack[stackSize-1].Value>=val)
										{
											// The pixel's value is smaller than the last stack element value
											// The end of the stack is now deleted to keep the ascending order
											while  ((val < MyStack[stackSize-1].Value))
											{
												stackSize--;
												if ((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=size))
												{
													// Structuring element out of the stack. The end of the stack has been treated
													// So we print it
													// No node addition.
													//
													// Printing
													for (k=0; k<stackSize; k++)
													{
														for (i=MyStack[k].StartPos,pos=source.Position(x,y,i);
																	i<MyStack[k+1].StartPos;
																	i++,pos+=layer)
															shortbufferout[pos]=(short)MyStack[k].Value;
													}
													for (i=MyStack[stackSize].StartPos,pos=source.Position(x,y,i);
															i<rp;
															i++,pos+=layer)
														shortbufferout[pos]=(short)MyStack[stackSize].Value;
		
													// New stack
													MyStack[0].StartPos = rp;
													MyStack[0].Passed =1;
													MyStack[0].Value = val;
													stackSize=1;
													break;
												}
												// There is another stack element to consider
												if ((stackSize!=0)&&(MyStack[stackSize-1].Value>=val)) continue;

												// The removed node is kept with the new value
												MyStack[stackSize++].Value = val;
												break;
											}
										}
										else // element put into the stack
										{
											MyStack[stackSize].StartPos = rp;
											MyStack[stackSize].Passed = 0;
											MyStack[stackSize++].Value = val;  
										}
										rp++;
										F+=layer;
									}
		
									// Now the stack must be emptied although the structuring element doesn't fit
									// This will complete the opening at the end.
								
									if (rp-MyStack[0].StartPos>=size)
									{
										while (stackSize!=0)
										{
											if (rp-MyStack[stackSize-1].StartPos>=size)
											{
												// Printing
												for (k=0; k<stackSize-1; k++)
												{
													for (i=MyStack[k].StartPos,pos=source.Position(x,y,i);
															i<MyStack[k+1].StartPos;
															i++,pos+=layer)
														shortbufferout[pos]=(short)MyStack[k].Value;
												}
												for (i=MyStack[stackSize-1].StartPos,pos=source.Position(x,y,i);
														i<rp;
														i++,pos+=layer)
													shortbufferout[pos]=(short)MyStack[stackSize-1].Value;
												break;
											}
											stackSize--;
										}
									}
									else for (i=MyStack[0].StartPos,pos=source.Position(x,y,i);
											i<rp;
											i++,pos+=layer)
										shortbufferout[pos]=(short)(MyStack[0].Value);
								}
		
							shortbufferout = null; 
							shortbufferin = null;
						}
					break;
					
					default:
						throw new IllegalArgumentException("DV type not supported.");	
				}
			}
		}
	}
		
	/**
	 * Notify the main thread that a new thread is available.
	 */
	protected synchronized void addFreeThread()
	{
		nbFreeThreads++;
		this.notify();
	}	
}
