package morphology.rank;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.rank.fastRank.RankSegmentDiagonal135;
import morphology.rank.fastRank.RankSegmentDiagonal45;
import morphology.rank.fastRank.RankSegmentHorizontal;
import morphology.rank.fastRank.RankSegmentVertical;

/**
 * This class represents a morphological rank filter.
 * You may set the percentile of the rank with function {@link #SetRank(int)}
 * (or by using {@link #Parameters(Object...) Parameters}).
 * By default the rank is set at 50 which is a median filter.
 *
 * @see RankThread
 * @see RankHeavyThread
 * @see Rank3dThread
 * @see RankHeavy3dThread
 */

public class Rank implements MorphoFilter
{
	/****************************************************************************************************
	 ****************************************************************************************************
	 ***** ATTRIBUTES / CONSTANTS ***********************************************************************
	 ****************************************************************************************************
	 ****************************************************************************************************/

	/**
	 * The MAXIMUM rank (ie the percentile 100).
	 */
	public static final int MAX       = 100;

	/**
	 * The QUARTILE 1 rank (ie the percentile 75).
	 */
	public static final int QUARTILE1 =  75;

	/**
	 * The MEDIAN rank (ie the percentile 50).
	 */
	public static final int MEDIAN    =  50;

	/**
	 * The QUARTILE 3 rank (ie the percentile 25).
	 */
	public static final int QUARTILE3 =  25;

	/**
	 * The MINIMUM rank (ie the percentile 0).
	 */
	public static final int MIN       =   0;

	/**
	 * The adaptive rank (will be affected to -1).
	 */
	public static final int ADAPTIVE  =  -1;

	/**
	 * The optimized (fast) operator for DIAGONAL 135.
	 */
	private RankSegmentDiagonal135 rsd135 = new RankSegmentDiagonal135();

	/**
	 * The optimized (fast) operator for DIAGONAL 45.
	 */
	private RankSegmentDiagonal45 rsd45 = new RankSegmentDiagonal45();

	/**
	 * The optimized (fast) operator for HORIZONTAL.
	 */
	private RankSegmentHorizontal rsh = new RankSegmentHorizontal();

	/**
	 * The optimized (fast) operator for VERTICAL.
	 */
	private RankSegmentVertical rsv = new RankSegmentVertical();

	/**
	 * The structuring element (2D).
	 */
	private StructuringElement SE = null;

	/**
	 * The structuring element (3D).
	 */
	private StructuringElement3D SE3 = null;

	/**
	 * A pool of rank threads (at least one).
	 */
	private RankThread[] threads = null;

	/**
	 * A pool of rank heavy threads (at least one).
	 */
	private RankHeavyThread[] heavythreads = null;

	/**
	 * A pool of 3D rank threads (at least one).
	 */
	private Rank3dThread[] threads3d = null;

	/**
	 * A pool of 3D rank heavy threads (at least one).
	 */
	private RankHeavy3dThread[] heavy3dthreads = null;

	/**
	 * The number of waiting free threads.
	 * Warning: this number is used for both dimensions (2D and 3D informations should not be joined).
	 */
	private int nbFreeThreads = 0;

	/**
	 * The percent from which aggregate morphological values.
	 */
	private int rank = MEDIAN;

	/**
	 * A buffer for arrays operations, with the size of the structuring element.
	 */
	private int[] intbuffer = null;

	/**
	 * A buffer for arrays operations, with the size of the structuring element.
	 */
	private double[] doublebuffer = null;

	/**
	 * The fix position which determine the rank value (-1 until computed).
	 */
	private int FixN = -1;

	/****************************************************************************************************
	 ****************************************************************************************************
	 ***** GENERIC METHODS ******************************************************************************
	 ****************************************************************************************************
	 ****************************************************************************************************/

	@Override
	public void Kill()
	{
		if (null != SE)
			SE.Kill();
		if (null != SE3)
			SE3.Kill();
		if (null != threads)
		{
			for (int i=0; i<threads.length; i++)
				threads[i].Kill();
			Arrays.fill(threads, null);
			threads = null;
		}
		if (null != heavythreads)
		{
			for (int i=0; i<heavythreads.length; i++)
				heavythreads[i].Kill();
			Arrays.fill(heavythreads, null);
			heavythreads = null;
		}
		if (null != threads3d)
		{
			for (int i=0; i<threads3d.length; i++)
				threads3d[i].Kill();
			Arrays.fill(threads3d, null);
			threads3d = null;
		}
		if (null != heavy3dthreads)
		{
			for (int i=0; i<heavy3dthreads.length; i++)
				heavy3dthreads[i].Kill();
			Arrays.fill(heavy3dthreads, null);
			heavy3dthreads = null;
		}
		intbuffer = null;
		doublebuffer = null;

		rsd135.Kill();
		rsd45.Kill();
		rsh.Kill();
		rsv.Kill();
	}

	/**
	 * Rank filter with structuring element and rank specified.
	 * Return a new (allocated) image.
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original image.
	 * @param SE			2D structuring element.
	 * @param rank			Rank in percent.
	 * @param nbCPU			Number of CPU to allocate.
	 * @return New rank filtered image.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement SE, int rank, int nbCPU)
	{
		// Sets the element and the rank on this instance before filtering, so they stay in effect
		// for later calls that omit them.
		this.setStructuringElement(SE);
		this.SetRank(rank);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element and rank specified.
	 * Effect take place on a resulting image.
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original image.
	 * @param SE			2D structuring element.
	 * @param rank			Rank in percent.
	 * @param result		Resulting image.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(BufferedImage source, StructuringElement SE, int rank, BufferedImage result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.SetRank(rank);
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) image.
	 * The current rank is used (50 by default).
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original image.
	 * @param se			2D structuring element.
	 * @param nbCPU			Number of CPU to allocate.
	 * @return New rank filtered image.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		this.setStructuringElement(se);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * The current rank is used (50 by default).
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original image.
	 * @param se			2D structuring element.
	 * @param result		Resulting image.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		this.setStructuringElement(se);
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Allocates a result of the same size and type as the source, then fills it through the
	 * three-argument overload.
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// Validates before any thread is started, so a bad call leaves the thread pools untouched.
		if (nbCPU < 1)
			throw new IllegalArgumentException("nbCPU < 1.");
		if (null == this.SE)
			throw new IllegalArgumentException("Any structuring element defined.");
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
		// USHORT_GRAY images never take the segment shortcuts. Only an iterable element of one of
		// the four segment types is handed to the dedicated operators; every other element falls
		// through to the generic path.
		if (source.getType() != BufferedImage.TYPE_USHORT_GRAY && this.SE.isIterable())
		{
			switch (this.SE.getType())
			{
				case StructuringElement.HORIZONTAL: // horizontal segment
					this.rsh.Filter(source, this.SE.getSize(), this.rank, result, nbCPU);
					return;
				case StructuringElement.VERTICAL: // vertical segment
					this.rsv.Filter(source, this.SE.getSize(), this.rank, result, nbCPU);
					return;
				case StructuringElement.DIAGONAL45: // diagonal 45 segment
					this.rsd45.Filter(source, this.SE.getSize(), this.rank, result, nbCPU);
					return;
				case StructuringElement.DIAGONAL135: // diagonal 135 segment
					this.rsd135.Filter(source, this.SE.getSize(), this.rank, result, nbCPU);
					return;
			}
		}
		// Element offsets depend on the image width and band count. They must be recomputed here,
		// before any worker reads the Pos fields.
		SE.PreComputePositions(source.getWidth(), source.getRaster().getNumBands());
		// Heavy elements use the sliding-histogram workers; all others sort each neighbourhood.
		if (SE.isHeavy())
			this.FilterHeavy(source, result, nbCPU);
		else
			this.FilterNormal(source, result, nbCPU);
	}

	/**
	 * Productor for the heavy morphological filter method.
	 *
	 * @param source	Original image.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of allocated CPU.
	 */
	private void FilterHeavy(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// The pool is rebuilt only when nbCPU changes. Otherwise the parked threads from the
		// previous call are reused.
		if (this.heavythreads == null || this.heavythreads.length != nbCPU)
		{
			this.nbFreeThreads = 0;
			if (this.heavythreads != null)
				for (int i=0; i<this.heavythreads.length; i++)
					this.heavythreads[i].Kill();
			this.heavythreads = null;
			this.heavythreads = new RankHeavyThread[nbCPU];
			for (int i=0; i<nbCPU; i++)
			{
				this.heavythreads[i] = new RankHeavyThread();
				this.heavythreads[i].start();
			}
			// Each new thread calls addFreeThread just before parking. Waiting until all nbCPU
			// have checked in guarantees every worker is waiting on its lock before the first
			// notify.
			synchronized (this)
			{
				while (this.nbFreeThreads != nbCPU)
					try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		// The counter is reset before dispatch, so the wait below counts only the workers that
		// finish this run.
		this.nbFreeThreads = 0;
		// Rows are split into horizontal bands, and the last band takes the remainder. Example:
		// height 10 with 3 CPUs gives step 3 and the bands [0,3), [3,6), [6,10).
		int step = source.getHeight()/nbCPU;
		int i = 0;
		while (i < nbCPU-1)
		{
			// Coordinates are passed as inclusive minimum and exclusive maximum. Every band spans
			// the full width.
			this.heavythreads[i].setConditions(source,result,this.SE,this.rank,0,i*step,source.getWidth(),(i+1)*step);
			// Notifying inside the worker's lock cannot be lost. The worker holds that lock from
			// addFreeThread until wait releases it.
			synchronized (this.heavythreads[i].lock)
			{
				this.heavythreads[i].lock.notify();
				i++;
			}
		}
		// The last band ends at the image height, so rows left over by the integer division are
		// still processed.
		this.heavythreads[i].setConditions(source,result,this.SE,this.rank,0,i*step,source.getWidth(),source.getHeight());
		synchronized (this.heavythreads[i].lock)
		{
			this.heavythreads[i].lock.notify();
		}
		// Blocks until every worker has come back to addFreeThread, which means every band has
		// been written.
		synchronized (this)
		{
			while (this.nbFreeThreads != nbCPU)
				try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Productor for the normal morphological filter method.
	 *
	 * @param source	Original image.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of allocated CPU.
	 */
	private void FilterNormal(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// Same pooling and handshake as FilterHeavy, applied to the sorting workers.
		if (this.threads == null || this.threads.length != nbCPU)
		{
			this.nbFreeThreads = 0;
			if (this.threads != null)
				for (int i=0; i<this.threads.length; i++)
					this.threads[i].Kill();
			this.threads = null;
			this.threads = new RankThread[nbCPU];
			for (int i=0; i<nbCPU; i++)
			{
				this.threads[i] = new RankThread();
				this.threads[i].start();
			}
			synchronized (this)
			{
				while (this.nbFreeThreads != nbCPU)
					try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		this.nbFreeThreads = 0;
		// Band split identical to the heavy path: step rows per thread, with the remainder on the
		// last.
		int step = source.getHeight()/nbCPU;
		int i = 0;
		while (i < nbCPU-1)
		{
			this.threads[i].setConditions(source,result,this.SE,this.rank,0,i*step,source.getWidth(),(i+1)*step);
			synchronized (this.threads[i].lock)
			{
				this.threads[i].lock.notify();
				i++;
			}
		}
		this.threads[i].setConditions(source,result,this.SE,this.rank,0,i*step,source.getWidth(),source.getHeight());
		synchronized (this.threads[i].lock)
		{
			this.threads[i].lock.notify();
		}
		synchronized (this)
		{
			while (this.nbFreeThreads != nbCPU)
				try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}

	@Override
	public StructuringElement getStructuringElement()
	{
		return SE;
	}

	@Override
	public void setStructuringElement(StructuringElement SE)
	{
		this.SE = SE;
	}

	/**
	 * Rank filter with structuring element and rank specified.
	 * Return a new (allocated) DV.
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original DV.
	 * @param SE			3D structuring element.
	 * @param rank			Rank in percent.
	 * @param nbCPU			Number of CPU to allocate.
	 * @return New rank filtered DV.
	 */
	public DV Filter(DV source, StructuringElement3D SE, int rank, int nbCPU)
	{
		this.setStructuringElement3D(SE);
		this.SetRank(rank);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element and rank specified.
	 * Effect take place on a resulting DV.
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original DV.
	 * @param SE			3D structuring element.
	 * @param rank			Rank in percent.
	 * @param result		Resulting DV.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(DV source, StructuringElement3D SE, int rank, DV result, int nbCPU)
	{
		this.setStructuringElement3D(SE);
		this.SetRank(rank);
		this.Filter(source, result, nbCPU);
	}

	public DV Filter(DV source, int nbCPU)
	{
		DV result = DvNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter with structuring element.
	 * Return a new (allocated) DV.
	 * The current rank is used (50 by default).
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original DV.
	 * @param se			3D structuring element.
	 * @param nbCPU			Number of CPU to allocate.
	 * @return New rank filtered DV.
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		this.setStructuringElement3D(se);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element.
	 * The current rank is used (50 by default).
	 *
	 * @see #SetRank(int)
	 *
	 * @param source		Original DV.
	 * @param se			3D structuring element.
	 * @param result		Resulting DV.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		this.setStructuringElement3D(se);
		this.Filter(source, result, nbCPU);
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		if (nbCPU < 1)
			throw new IllegalArgumentException("nbCPU < 1.");
		if (null == this.SE3)
			throw new IllegalArgumentException("Any 3D structuring element defined.");
		if (!DvTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("DV source and result must have identic dimensions and types.");
		// 3D offsets depend on SizeX and SizeY, so they are recomputed before the workers run.
		this.SE3.PreComputePositions(source.SizeX, source.SizeY);
		if (this.SE3.isHeavy())
			this.FilterHeavy(source, result, nbCPU);
		else
			this.FilterNormal(source, result, nbCPU);
	}

	/**
	 * Productor for the heavy morphological 3D filter method.
	 *
	 * @param source	Original DV.
	 * @param result	Resulting DV.
	 * @param nbCPU		Number of allocated CPU.
	 */
	private void FilterHeavy(DV source, DV result, int nbCPU)
	{
		// Same pool handshake as the 2D heavy path. nbFreeThreads is shared by all pools, so 2D
		// and 3D runs must not overlap on one instance.
		if (this.heavy3dthreads == null || this.heavy3dthreads.length != nbCPU)
		{
			this.nbFreeThreads = 0;
			if (this.heavy3dthreads != null)
				for (int i=0; i<this.heavy3dthreads.length; i++)
					this.heavy3dthreads[i].Kill();
			this.heavy3dthreads = null;
			this.heavy3dthreads = new RankHeavy3dThread[nbCPU];
			for (int i=0; i<nbCPU; i++)
			{
				this.heavy3dthreads[i] = new RankHeavy3dThread();
				this.heavy3dthreads[i].start();
			}
			synchronized (this)
			{
				while (this.nbFreeThreads != nbCPU)
					try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		this.nbFreeThreads = 0;
		// The 3D volume is split along Z into slabs. The last slab runs to SizeZ.
		int step = source.SizeZ/nbCPU;
		int i = 0;
		while (i < nbCPU-1)
		{
			this.heavy3dthreads[i].setConditions(source,result,this.SE3,this.rank,0,0,i*step,source.SizeX,source.SizeY,(i+1)*step);
			synchronized (this.heavy3dthreads[i].lock)
			{
				this.heavy3dthreads[i].lock.notify();
				i++;
			}
		}
		this.heavy3dthreads[i].setConditions(source,result,this.SE3,this.rank,0,0,i*step,source.SizeX,source.SizeY,source.SizeZ);
		synchronized (this.heavy3dthreads[i].lock)
		{
			this.heavy3dthreads[i].lock.notify();
		}
		synchronized (this)
		{
			while (this.nbFreeThreads != nbCPU)
				try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Productor for the normal morphological 3D filter method.
	 *
	 * @param source	Original DV.
	 * @param result	Resulting DV.
	 * @param nbCPU		Number of allocated CPU.
	 */
	private void FilterNormal(DV source, DV result, int nbCPU)
	{
		if (this.threads3d == null || this.threads3d.length != nbCPU)
		{
			this.nbFreeThreads = 0;
			if (this.threads3d != null)
				for (int i=0; i<this.threads3d.length; i++)
					this.threads3d[i].Kill();
			this.threads3d = null;
			this.threads3d = new Rank3dThread[nbCPU];
			for (int i=0; i<nbCPU; i++)
			{
				this.threads3d[i] = new Rank3dThread();
				this.threads3d[i].start();
			}
			synchronized (this)
			{
				while (this.nbFreeThreads != nbCPU)
					try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		this.nbFreeThreads = 0;
		int step = source.SizeZ/nbCPU;
		int i = 0;
		while (i < nbCPU-1)
		{
			this.threads3d[i].setConditions(source,result,this.SE3,this.rank,0,0,i*step,source.SizeX,source.SizeY,(i+1)*step);
			synchronized (this.threads3d[i].lock)
			{
				this.threads3d[i].lock.notify();
				i++;
			}
		}
		this.threads3d[i].setConditions(source,result,this.SE3,this.rank,0,0,i*step,source.SizeX,source.SizeY,source.SizeZ);
		synchronized (this.threads3d[i].lock)
		{
			this.threads3d[i].lock.notify();
		}
		synchronized (this)
		{
			while (this.nbFreeThreads != nbCPU)
				try { this.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}

	public StructuringElement3D getStructuringElement3D()
	{
		return SE3;
	}

	public void setStructuringElement3D(StructuringElement3D se)
	{
		SE3 = se;
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public byte[] Filter(byte[] source, StructuringElement SE, int rank, int nbCPU)
	{
		this.setStructuringElement(SE);
		// Assigned directly, so the array overloads skip the range check done by SetRank.
		this.rank = rank;
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public byte[] Filter(byte[] source, int rank, int nbCPU)
	{
		byte[] result = ArrayNew.Same(source);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(byte[] source, StructuringElement SE, int rank, byte[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source		Original image.
	 * @param rank			Rank in percent.
	 * @param result		Resulting array.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(byte[] source, int rank, byte[] result, int nbCPU)
	{
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter. The current rank is used (50 by default).<br>
	 * The structuring element is precised.<br>
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public byte[] Filter(byte[] source, StructuringElement SE, int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public byte[] Filter(byte[] source, int nbCPU)
	{
		byte[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(byte[] source, StructuringElement SE, byte[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param result	Resulting array.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(byte[] source, byte[] result, int nbCPU)
	{
		if (null == this.SE)
			throw new IllegalArgumentException("Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
		// Only the horizontal segment type is accepted, because the array is filtered as a single
		// row.
		if (this.SE.getType() != StructuringElement.HORIZONTAL)
			throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
		int length = source.length;
		int order = this.SE.getOrder();
		int sewidth = this.SE.getSize();
		if (this.intbuffer == null || this.intbuffer.length != sewidth)
		{
			this.intbuffer = null;
			this.intbuffer = new int[sewidth];
		}
		// FixN is the rank index for a full window of sewidth values. Partial windows at both ends
		// compute their own index.
		this.FixN = FindRankPosition(sewidth);
		int x=0;
		int liminf=0;
		// limsup is the exclusive end of the window. For the first output the window is [0,
		// order+1), since nothing exists to the left.
		int limsup=order+1;
		// Left ramp: the window grows by one per output. Example: order 2 gives windows of 3 and
		// then 4 values for x = 0 and x = 1.
		for (; x<order; limsup++, x++)
		{
			ArrayNew.CopyUnsigned(source,0,this.intbuffer,0,limsup);
			Arrays.sort(this.intbuffer, 0, limsup);
			result[x] = (byte)this.intbuffer[FindRankPosition(limsup)];
		}
		// Full windows [liminf, liminf+sewidth) run while the window end stays within the array.
		for (; limsup<=length; limsup++, x++, liminf++)
		{
			// Values are copied as unsigned into the int buffer, so byte values order as 0 to 255
			// when sorted.
			ArrayNew.CopyUnsigned(source,liminf,this.intbuffer,0,sewidth);
			Arrays.sort(this.intbuffer);
			result[x] = (byte)this.intbuffer[FixN];
		}
		// Right ramp: the window loses one value per output as it runs past the array end.
		sewidth--;
		while (x<length)
		{
			ArrayNew.CopyUnsigned(source,liminf,this.intbuffer,0,sewidth);
			Arrays.sort(this.intbuffer, 0, sewidth);
			result[x] = (byte)this.intbuffer[FindRankPosition(sewidth)];
			x++;
			liminf++;
			sewidth--;
		}
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public short[] Filter(short[] source, StructuringElement SE, int rank, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.rank = rank;
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public short[] Filter(short[] source, int rank, int nbCPU)
	{
		short[] result = ArrayNew.Same(source);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(short[] source, StructuringElement SE, int rank, short[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source		Original image.
	 * @param rank			Rank in percent.
	 * @param result		Resulting array.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(short[] source, int rank, short[] result, int nbCPU)
	{
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter. The current rank is used (50 by default).<br>
	 * The structuring element is precised.<br>
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public short[] Filter(short[] source, StructuringElement SE, int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public short[] Filter(short[] source, int nbCPU)
	{
		short[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(short[] source, StructuringElement SE, short[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param result	Resulting array.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(short[] source, short[] result, int nbCPU)
	{
		if (null == this.SE)
			throw new IllegalArgumentException("Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
		if (this.SE.getType() != StructuringElement.HORIZONTAL)
			throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
		int length = source.length;
		int order = this.SE.getOrder();
		int sewidth = this.SE.getSize();
		if (this.intbuffer == null || this.intbuffer.length != sewidth)
		{
			this.intbuffer = null;
			this.intbuffer = new int[sewidth];
		}
		// Same three-phase scheme as the byte version. Shorts are read as unsigned values in the
		// range 0 to 65535.
		this.FixN = FindRankPosition(sewidth);
		int x=0;
		int liminf=0;
		int limsup=order+1;
		for (; x<order; limsup++, x++)
		{
			ArrayNew.CopyUnsigned(source,0,this.intbuffer,0,limsup);
			Arrays.sort(this.intbuffer, 0, limsup);
			result[x] = (short)this.intbuffer[FindRankPosition(limsup)];
		}
		for (; limsup<=length; limsup++, x++, liminf++)
		{
			ArrayNew.CopyUnsigned(source,liminf,this.intbuffer,0,sewidth);
			Arrays.sort(this.intbuffer);
			result[x] = (short)this.intbuffer[FixN];
		}
		sewidth--;
		while (x<length)
		{
			ArrayNew.CopyUnsigned(source,liminf,this.intbuffer,0,sewidth);
			Arrays.sort(this.intbuffer, 0, sewidth);
			result[x] = (short)this.intbuffer[FindRankPosition(sewidth)];
			x++;
			liminf++;
			sewidth--;
		}
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public int[] Filter(int[] source, StructuringElement SE, int rank, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.rank = rank;
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public int[] Filter(int[] source, int rank, int nbCPU)
	{
		int[] result = ArrayNew.Same(source);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(int[] source, StructuringElement SE, int rank, int[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source		Original image.
	 * @param rank			Rank in percent.
	 * @param result		Resulting array.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(int[] source, int rank, int[] result, int nbCPU)
	{
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter. The current rank is used (50 by default).<br>
	 * The structuring element is precised.<br>
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public int[] Filter(int[] source, StructuringElement SE, int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public int[] Filter(int[] source, int nbCPU)
	{
		int[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(int[] source, StructuringElement SE, int[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param result	Resulting array.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(int[] source, int[] result, int nbCPU)
	{
		if (null == this.SE)
			throw new IllegalArgumentException("Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
		if (this.SE.getType() != StructuringElement.HORIZONTAL)
			throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
		int length = source.length;
		int order = this.SE.getOrder();
		int sewidth = this.SE.getSize();
		if (this.intbuffer == null || this.intbuffer.length != sewidth)
		{
			this.intbuffer = null;
			this.intbuffer = new int[sewidth];
		}
		this.FixN = FindRankPosition(sewidth);
		int x=0;
		int liminf=0;
		int limsup=order+1;
		for (; x<order; limsup++, x++)
		{
			// int values are copied as they are, so sorting uses signed order.
			System.arraycopy(source,0,this.intbuffer,0,limsup);
			Arrays.sort(this.intbuffer, 0, limsup);
			result[x] = this.intbuffer[FindRankPosition(limsup)];
		}
		for (; limsup<=length; limsup++, x++, liminf++)
		{
			System.arraycopy(source,liminf,this.intbuffer,0,sewidth);
			Arrays.sort(this.intbuffer);
			result[x] = this.intbuffer[FixN];
		}
		sewidth--;
		while (x<length)
		{
			System.arraycopy(source,liminf,this.intbuffer,0,sewidth);
			Arrays.sort(this.intbuffer, 0, sewidth);
			result[x] = this.intbuffer[FindRankPosition(sewidth)];
			x++;
			liminf++;
			sewidth--;
		}
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public double[] Filter(double[] source, StructuringElement SE, int rank, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.rank = rank;
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Return a new (allocated) array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param rank		Rank in percent.
	 * @param nbCPU		Number of CPU to allocate.
	 * @return New rank filtered array.
	 */
	public double[] Filter(double[] source, int rank, int nbCPU)
	{
		double[] result = ArrayNew.Same(source);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param rank		Rank in percent.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(double[] source, StructuringElement SE, int rank, double[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter with structuring element specified.
	 * Effect take place on a resulting array.<br>
	 *
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source		Original image.
	 * @param rank			Rank in percent.
	 * @param result		Resulting array.
	 * @param nbCPU			Number of CPU to allocate.
	 */
	public void Filter(double[] source, int rank, double[] result, int nbCPU)
	{
		this.rank = rank;
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter. The current rank is used (50 by default).<br>
	 * The structuring element is precised.<br>
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public double[] Filter(double[] source, StructuringElement SE, int nbCPU)
	{
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 * Return a new (allocated) array.
	 *
	 * @param source	Original image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public double[] Filter(double[] source, int nbCPU)
	{
		double[] result = ArrayNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).
	 *
	 * @param source	Original image.
	 * @param SE		Structuring element.
	 * @param result	Resulting image.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(double[] source, StructuringElement SE, double[] result, int nbCPU)
	{
		this.setStructuringElement(SE);
		this.Filter(source, result, nbCPU);
	}

	/**
	 * Rank filter.
	 * The current rank is used (50 by default).<br>
	 * The structuring element must be of type <code>HORIZONTAL</code> and previously specified.
	 *
	 * @param source	Original image.
	 * @param result	Resulting array.
	 * @param nbCPU		Number of CPU to allocate.
	 */
	public void Filter(double[] source, double[] result, int nbCPU)
	{
		if (null == this.SE)
			throw new IllegalArgumentException("Any structuring element defined.");
		if (source.length != result.length)
			throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
		if (this.SE.getType() != StructuringElement.HORIZONTAL)
			throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
		int length = source.length;
		int order = this.SE.getOrder();
		int sewidth = this.SE.getSize();
		if (this.doublebuffer == null || this.doublebuffer.length != sewidth)
		{
			this.doublebuffer = null;
			this.doublebuffer = new double[sewidth];
		}
		// Same three-phase scheme using the double buffer. Arrays.sort orders doubles with NaN
		// placed last.
		this.FixN = FindRankPosition(sewidth);
		int x=0;
		int liminf=0;
		int limsup=order+1;
		for (; x<order; limsup++, x++)
		{
			System.arraycopy(source,0,this.doublebuffer,0,limsup);
			Arrays.sort(this.doublebuffer, 0, limsup);
			result[x] = this.doublebuffer[FindRankPosition(limsup)];
		}
		for (; limsup<=length; limsup++, x++, liminf++)
		{
			System.arraycopy(source,liminf,this.doublebuffer,0,sewidth);
			Arrays.sort(this.doublebuffer);
			result[x] = this.doublebuffer[FixN];
		}
		sewidth--;
		while (x<length)
		{
			System.arraycopy(source,liminf,this.doublebuffer,0,sewidth);
			Arrays.sort(this.doublebuffer, 0, sewidth);
			result[x] = this.doublebuffer[FindRankPosition(sewidth)];
			x++;
			liminf++;
			sewidth--;
		}
	}

	/**
	 * Find the rank value with the specified value of N.
	 *
	 * @param N	Determinant.
	 * @return Rank value.
	 */
	private int FindRankPosition(final int N)
	{
		// Maps a percent to an index in a sorted array of N values. Quartiles use shifts. Example:
		// N = 9 at rank 50 gives 4; rank 30 gives 270/100 = 2.
		switch (this.rank)
		{
			case MIN:			return 0;
			case QUARTILE3:		return N >> 2;
			case MEDIAN:		return N >> 1;
			case QUARTILE1:		return 3*N >> 2;
			// The maximum is the last element, not N*100/100, which would fall one past the end.
			case MAX:		return N-1;
			default:		return (rank*N)/100;
		}
	}

	/**
	 * Add a waiting thread. Increase the number of waiting threads and notify the pool of waiting threads.
	 */
	protected synchronized void addFreeThread()
	{
		// Called by a worker each time it parks. The notify wakes the producer, which re-checks
		// the count against nbCPU.
		this.nbFreeThreads++;
		this.notify();
	}

	@Override
	public void Parameters(Object...parameters)
	{
		// Expects exactly the element, either 2D or 3D, followed by an Integer rank. Any other
		// type for the second entry throws ClassCastException.
		if (parameters.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameters required.");
		if (parameters[0] instanceof StructuringElement)
			this.setStructuringElement((StructuringElement)parameters[0]);
		else if (parameters[0] instanceof StructuringElement3D)
			this.setStructuringElement3D((StructuringElement3D)parameters[0]);
		else
			throw new IllegalArgumentException("The first parameter must be a structuring element.");
		this.SetRank(((Integer)parameters[1]).intValue());
	}

	/**
	 * Return an ArrayList containing 2 parameters: the structuring element and the rank.
	 */
	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<>(2);
		// When both are set, the 2D element is reported.
		if (null != this.SE)
			params.add(this.SE);
		else params.add(this.SE3);
		params.add(Integer.valueOf(this.rank));
		return params;
	}

	/**
	 * Set the rank.
	 * The rank is expressed in percent: from 0 (minimun) to 100 (maximim), or -1 for the adaptive rank.
	 *
	 * @param rank	Rank in percent.
	 */
	private void SetRank(int rank)
	{
		// Accepts the named ranks, including ADAPTIVE (-1), and any percent from 0 to 100. Other
		// negative values are rejected.
		switch (rank)
		{
			case MIN:
			case QUARTILE3:
			case MEDIAN:
			case QUARTILE1:
			case MAX:
			case ADAPTIVE:
				this.rank = rank;
				break;
			default:
				if (rank < 0)
					throw new IllegalArgumentException("Unknown or bad value of rank (< 0).");
				if (MAX < rank)
					throw new IllegalArgumentException("Unknown or bad value of rank (> 100).");
				this.rank = rank;
		}
	}

	@Override
	public int BorderEffectSizeX()
	{
		// The border is half the element size. Example: a size-7 element leaves 3 pixels on each
		// side.
		if (null != this.SE)
			return this.SE.getSizeX()>>1;
		if (null != this.SE3)
			return this.SE3.getSizeX()>>1;
		throw new IllegalStateException("Any structuring element defined.");
	}

	@Override
	public int BorderEffectSizeY()
	{
		if (null != this.SE)
			return this.SE.getSizeY()>>1;
		if (null != this.SE3)
			return this.SE3.getSizeY()>>1;
		throw new IllegalStateException("Any structuring element defined.");
	}

	@Override
	public int BorderEffectSizeZ()
	{
		if (null != this.SE)
			return 0;
		// The 3D Z border is derived from getSizeX.
		if (null != this.SE3)
			return this.SE3.getSizeX()>>1;
		throw new IllegalStateException("Any structuring element defined.");
	}

	@Override
	public MorphoFilter Clone()
	{
		// The clone shares the same structuring element objects but builds its own thread pools
		// and buffers.
		Rank clone = new Rank();
		if (null != this.SE)
			clone.setStructuringElement(this.SE);
		if (null != this.SE3)
			clone.setStructuringElement3D(this.SE3);
		clone.SetRank(this.rank);
		return clone;
	}

	/****************************************************************************************************
	 ****************************************************************************************************
	 ***** THREAD ***************************************************************************************
	 ****************************************************************************************************
	 ****************************************************************************************************/

	/**
	 * This class implements the threaded version of the rank filter.
	 */
	private class RankThread extends Thread
	{
		/**
		 * The raster representing the current image.
		 */
		private WritableRaster wro = null;

		/**
		 * The raster representing the result image.
		 */
		private WritableRaster wrr = null;

		/**
		 * The order of the structuring element: size = order*2 + 1.
		 */
		private int order = 0;

		/**
		 * The size of the morphological filter.
		 */
		private int length = 0;

		/**
		 * The structuring element.
		 */
		private CoordinatesWeighted[] se = null;

		/**
		 * The minimum position in X.
		 */
		private int minx;

		/**
		 * The minimum position in Y.
		 */
		private int miny;

		/**
		 * The maximum position in X.
		 */
		private int maxx;

		/**
		 * The maximum position in Y.
		 */
		private int maxy;

		/**
		 * The type of the current raster.
		 */
		private int type;

		/**
		 * The width of the current image, in pixels.
		 */
		private int width;

		/**
		 * The height of the current image, in pixels.
		 */
		private int height;

		/**
		 * The number of channels.
		 */
		private int channel;

		/**
		 * The width of the current image, times the number of channels.
		 */
		private int widthchannel;

		/**
		 * A short buffer for the original raster; intialized when type==11.
		 */
		private short[] shortbufferin = null;

		/**
		 * A short buffer for the result raster; intialized when type==11.
		 */
		private short[] shortbufferout = null;

		/**
		 * A byte buffer for the original raster; intialized for byte images.
		 */
		private byte[] bytebufferin = null;

		/**
		 * A byte buffer for the result raster; intialized for byte images.
		 */
		private byte[] bytebufferout = null;

		/**
		 * The lock for thread synchronization.
		 */
		public Object lock = new Object();

		/**
		 * A buffer for arrays operations, with the size of the structuring element.
		 */
		private int[] buffer = null;

		/**
		 * The fix position which determine the rank value.
		 */
		private int FixN = 0;

		/**
		 * Controls the infinite loop: not to Kill.
		 */
		private boolean Kill = false;

		/**
		 * Constructor of the thread.
		 */
		public RankThread()
		{
		}

		/**
		 * Kill correctly the still running thread.
		 */
		public synchronized void Kill()
		{
			// Drops the references held by the thread, then sets Kill and wakes the parked thread
			// so run returns instead of looping.
			this.wrr = null;
			this.wro = null;
			this.se = null;
			this.shortbufferin = null;
			this.shortbufferout = null;
			this.bytebufferin = null;
			this.bytebufferout = null;
			this.buffer = null;
			this.Kill = true;
			synchronized (this.lock)
			{
				this.lock.notify();
			}
		}

		/**
		 * Set the conditions for the next run.
		 * Windows coordinates: from inside (starting at 0) to outside.
		 * 
		 * @param Original		Original image.
		 * @param Result		Resulting image.
		 * @param SE			Structuring element.
		 * @param rank			Rank in percent.
		 * @param minx			Minimum x (inside).
		 * @param miny			Minimum y (inside).
		 * @param maxx			Maximum x (outside).
		 * @param maxy			Maximum y (outsie).
		 */
		public void setConditions(BufferedImage Original, BufferedImage Result, StructuringElement SE, int rank, int minx, int miny, int maxx, int maxy)
		{
			// order is half the element size; it bounds the interior where the whole window stays
			// inside the image.
			this.order = SE.getSize()>>1;
			this.se = SE.getSE();
			this.length = this.se.length;
			this.minx = minx;
			this.miny = miny;
			this.maxx = maxx;
			this.maxy = maxy;
			this.width = Original.getWidth();
			this.height = Original.getHeight();
			this.type = Original.getType();
			if (this.buffer == null || this.buffer.length != this.length)
			{
				this.buffer = null;
				this.buffer = new int[this.length];
			}
			// Generic ranks round (length-1)*rank/100 to the nearest index. Example: length 9 at
			// rank 30 gives 2.4 + 0.5, truncated to 2. Named ranks are overridden below.
			this.FixN = (int)(((double)(this.length-1)*rank)/100 + 0.5);
			switch (rank)
			{
				case MIN:			this.FixN = 0; break;
				case QUARTILE3:		this.FixN = this.length >> 2; break;
				case MEDIAN:		this.FixN = this.length >> 1; break;
				case QUARTILE1:		this.FixN = (3*this.length) >> 2; break;
				case MAX:			this.FixN = this.length-1; break;
			}
			// Picks direct array access for byte and ushort layouts. Int-packed and binary images
			// go through the raster's getSample and setSample.
			switch (Original.getType())
			{
				case BufferedImage.TYPE_INT_RGB:
				case BufferedImage.TYPE_INT_BGR:
				case BufferedImage.TYPE_INT_ARGB:
					this.channel = Original.getRaster().getNumBands();
					this.wro = Original.getRaster();
					this.wrr = Result.getRaster();
					break;
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
					this.channel = Original.getRaster().getNumBands();
					// Interleaved byte rows are width*channel bytes long. This stride advances pos
					// by one row.
					this.widthchannel = this.width*this.channel;
					this.bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
					this.bytebufferout = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
				break;
				case BufferedImage.TYPE_BYTE_GRAY:
					this.bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
					this.bytebufferout = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					this.shortbufferin = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
					this.shortbufferout = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					this.wro = Original.getRaster();
					this.wrr = Result.getRaster();
					break;
				default:
					throw new IllegalArgumentException("Unsupported image type.");
			}
		}

		/**
		 * The thread algorithmic.
		 */
		@Override
		public void run()
		{
			CoordinatesWeighted coord = null;
			while (true)
			{
				// The worker registers as free and waits under the same lock, so a producer notify
				// issued after addFreeThread is never missed.
				synchronized (this.lock)
				{
					try
					{
						Rank.this.addFreeThread();
						this.lock.wait();
					}
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				// Kill wakes the thread with the flag set, so it exits here without filtering.
				if (this.Kill) return;
				// The interior is the band clipped to [order, size-order). There every element
				// offset lands inside the image and no bounds test is needed.
				final int MinX = this.minx < this.order ? this.order : this.minx;
				final int MinY = this.miny < this.order ? this.order : this.miny;
				final int MaxX = this.maxx >= this.width - this.order ? this.width - this.order : this.maxx;
				final int MaxY = this.maxy >= this.height - this.order ? this.height - this.order : this.maxy;
				switch (this.type)
				{
					case BufferedImage.TYPE_INT_RGB:
					case BufferedImage.TYPE_INT_BGR:
					case BufferedImage.TYPE_INT_ARGB:
					{
						for (int i=MinY; i<MaxY; i++)
						{
							for (int j=MinX; j<MaxX; j++)
							{
								for (int c=0; c<this.channel; c++)
								{
									for (int l=0; l<this.length; l++)
									{
										coord = this.se[l];
										this.buffer[l] = this.wro.getSample(j+coord.X, i+coord.Y, c);
									}
									this.wrr.setSample(j, i, c, this.SortAndFind());
								}
							}
						}
						// Second pass over the whole band rewrites only pixels within order of an
						// edge. These use only the in-image neighbours, counted by nb.
						for (int i=this.miny; i<this.maxy; i++)
						{
							for (int j=this.minx; j<this.maxx; j++)
							{
								if (i < this.order || j < this.order || i >= this.height-this.order || j >= this.width-this.order)
								{
									for (int c=0; c<this.channel; c++)
									{
										int nb = 0;
										for (int l=0; l<this.length; l++)
										{
											coord = this.se[l];
											if (i+coord.Y >= 0 && i+coord.Y < this.height && j+coord.X >= 0 && j+coord.X < this.width)
												this.buffer[nb++] = this.wro.getSample(j+coord.X, i+coord.Y, c);
										}
										this.wrr.setSample(j, i, c, this.SortAndFind(nb));
									}
								}
							}
						}
					}
					break;
					case BufferedImage.TYPE_4BYTE_ABGR:
					case BufferedImage.TYPE_3BYTE_BGR:
					{
						for (int c=0; c<this.channel; c++)
						{
							int i = MinY;
							// pos is the offset of row i for channel c. Element Pos offsets and
							// jchannel are added to it to reach each neighbour sample.
							int pos = MinY*this.widthchannel + c;
							while (i < MaxY)
							{
								int j = MinX;
								int jchannel = j*this.channel;
								while (j < MaxX)
								{
									for (int l=0; l<this.length; l++)
										this.buffer[l] = this.bytebufferin[pos+this.se[l].Pos+jchannel] & 0xFF;
									this.bytebufferout[pos+jchannel] = (byte)this.SortAndFind();
									j++;
									jchannel += this.channel;
								}
								i++;
								pos += this.widthchannel;
							}
							i = this.miny;
							pos = this.miny*this.widthchannel + c;
							while (i < this.maxy)
							{
								int j = this.minx;
								int jchannel = j*this.channel;
								while (j < this.maxx)
								{
									if (i < this.order || j < this.order || i >= this.height-this.order || j >= this.width-this.order)
									{
										int nb = 0;
										for (int l=0; l<this.length; l++)
										{
											coord = this.se[l];
											if (i+coord.Y >= 0 && i+coord.Y < this.height && j+coord.X >= 0 && j+coord.X < this.width)
												this.buffer[nb++] = this.bytebufferin[pos+this.se[l].Pos+jchannel] & 0xFF;
										}
										this.bytebufferout[pos+jchannel] = (byte)this.SortAndFind(nb);
									}
									j++;
									jchannel += this.channel;
								}
								i++;
								pos += this.widthchannel;
							}
						}
					}
					break;
					case BufferedImage.TYPE_BYTE_GRAY:
					{
						int i = MinY;
						// For single-band gray images the row stride is just the width.
						int pos = MinY*this.width;
						while (i < MaxY)
						{
							for (int j=MinX; j<MaxX; j++)
							{
								for (int l=0; l<this.length; l++)
									this.buffer[l] = this.bytebufferin[pos+this.se[l].Pos+j] & 0xFF;
								this.bytebufferout[pos+j] = (byte)this.SortAndFind();
							}
							i++;
							pos += this.width;
						}
						i = this.miny;
						pos = this.miny*this.width;
						while (i < this.maxy)
						{
							for (int j=this.minx; j<this.maxx; j++)
							{
								if (i < this.order || j < this.order || i >= this.height-this.order || j >= this.width-this.order)
								{
									int nb = 0;
									for (int l=0; l<this.length; l++)
									{
										coord = this.se[l];
										if (i+coord.Y >= 0 && i+coord.Y < this.height && j+coord.X >= 0 && j+coord.X < this.width)
											this.buffer[nb++] = this.bytebufferin[pos+this.se[l].Pos+j] & 0xFF;
									}
									this.bytebufferout[pos+j] = (byte)this.SortAndFind(nb);
								}
							}
							i++;
							pos += this.width;
						}
					}
					break;
					case BufferedImage.TYPE_USHORT_GRAY:
					{
						int i = MinY;
						int pos = MinY*this.width;
						while (i < MaxY)
						{
							for (int j=MinX; j<MaxX; j++)
							{
								for (int l=0; l<this.length; l++)
									this.buffer[l] = this.shortbufferin[pos+this.se[l].Pos+j] & 0xFFFF;
								this.shortbufferout[pos+j] = (short)this.SortAndFind();
							}
							i++;
							pos += this.width;
						}
						i = this.miny;
						pos = this.miny*this.width;
						while (i < this.maxy)
						{
							for (int j=this.minx; j<this.maxx; j++)
							{
								if (i < this.order || j < this.order || i >= this.height-this.order || j >= this.width-this.order)
								{
									int nb = 0;
									for (int l=0; l<this.length; l++)
									{
										coord = this.se[l];
										if (i+coord.Y >= 0 && i+coord.Y < this.height && j+coord.X >= 0 && j+coord.X < this.width)
											this.buffer[nb++] = this.shortbufferin[pos+this.se[l].Pos+j] & 0xFFFF;
									}
									this.shortbufferout[pos+j] = (short)this.SortAndFind(nb);
								}
							}
							i++;
							pos += this.width;
						}
					}
					break;
					case BufferedImage.TYPE_BYTE_BINARY:
					{
						for (int i=MinY; i<MaxY; i++)
						{
							for (int j=MinX; j<MaxX; j++)
							{
								for (int l=0; l<this.length; l++)
								{
									coord = this.se[l];
									this.buffer[l] = this.wro.getSample(j+coord.X, i+coord.Y, 0);
								}
								this.wrr.setSample(j, i, 0, this.SortAndFind());
							}
						}
						for (int i=this.miny; i<this.maxy; i++)
						{
							for (int j=this.minx; j<this.maxx; j++)
							{
								if (i < this.order || j < this.order || i >= this.height-this.order || j >= this.width-this.order)
								{
									int nb = 0;
									for (int l=0; l<this.length; l++)
									{
										coord = this.se[l];
										if (i+coord.Y >= 0 && i+coord.Y < this.height && j+coord.X >= 0 && j+coord.X < this.width)
											this.buffer[nb++] = this.wro.getSample(j+coord.X, i+coord.Y, 0);
									}
									this.wrr.setSample(j, i, 0, this.SortAndFind(nb));
								}
							}
						}
					}
					break;
					default: throw new IllegalArgumentException("Color type not yet supported.");
				}
			}
		}

		/**
		 * Sort the values of the neighborhood morphological representation and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @return Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind()
		{
			// Sorts the full buffer, so every one of the length slots must have been filled for
			// this pixel.
			Arrays.sort(this.buffer);
			if (Rank.this.rank != Rank.ADAPTIVE)
				return this.buffer[this.FixN];
			else
			{
				// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
				double k = 0;
				// The adaptive rank sums the sorted values' deviations from a straight line
				// between min and max, then turns that sum into an index offset around the middle.
				double cste = this.buffer[this.length-1] - this.buffer[0];
				for (int i=0; i<this.length; i++)
					k += (double)this.buffer[i] - this.buffer[0] - cste*i/this.length;
				k /= this.length*cste;
				k += 0.5;
				int r = (int)(this.length*k);
				return this.buffer[r];
			}
		}

		/**
		 * Sort the first values of the neighborhood morphological representation
		 * and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @param   N               Sort the array from 0 to N (excluded).
		 * @return  Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind(int N)
		{
			// Only the first N slots hold neighbours of this border pixel. Sorting beyond them
			// would mix in stale values.
			Arrays.sort(this.buffer, 0, N);
			switch (Rank.this.rank)
			{
				case Rank.ADAPTIVE:
				{
					// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
					double k = 0;
					double cste = this.buffer[N-1] - this.buffer[0];
					for (int i=0; i<N; i++)
						k += (double)this.buffer[i] - this.buffer[0] - cste*i/N;
					k /= N*cste;
					k += 0.5;
					int r = (int)(N*k);
					return this.buffer[r];
				}
				case MIN:
					return this.buffer[0];
				case QUARTILE3:
					return this.buffer[N >> 2];
				case MEDIAN:
					return this.buffer[N >> 1];
				case QUARTILE1:
					return this.buffer[(3*N) >> 2];
				case MAX:
					return this.buffer[N-1];
				default:
					// Generic percent on a partial window truncates. Example: N = 6 at rank 30
					// gives index 1.
					return this.buffer[(Rank.this.rank*N)/100];
			}
		}
	}

	/****************************************************************************************************
	 ****************************************************************************************************
	 ***** HEAVY THREAD *********************************************************************************
	 ****************************************************************************************************
	 ****************************************************************************************************/

	/**
	 * This class implims the threaded version of the "heavy" rank filter.<br>
	 * It uses a histogram table, updated with the forward and backward parts of the structuring element.<br>
	 * For each iteration, the algorithm update the histogram table and compute the percentile rank.
	 */
	private class RankHeavyThread extends Thread
	{
		/**
		 * The raster representing the current image.
		 */
		private WritableRaster wro = null;

		/**
		 * The raster representing the result image.
		 */
		private WritableRaster wrr = null;

		/**
		 * The order of the structuring element: size = order*2 + 1.
		 */
		private int order = 0;

		/**
		 * The size of the morphological filter.
		 */
		private int length = 0;

		/**
		 * The structuring element.
		 */
		private CoordinatesWeighted[] se = null;

		/**
		 * The forward part, relative to the current position.
		 */
		private CoordinatesWeighted[] forward = null;

		/**
		 * The backward part, relative to the current position.
		 */
		private CoordinatesWeighted[] backward = null;

		/**
		 * The minimum position in X.
		 */
		private int minx;

		/**
		 * The minimum position in Y.
		 */
		private int miny;

		/**
		 * The maximum position in X.
		 */
		private int maxx;

		/**
		 * The maximum position in Y.
		 */
		private int maxy;

		/**
		 * The type of the current raster.
		 */
		private int type;

		/**
		 * The width of the current image, in pixels.
		 */
		private int width;

		/**
		 * The height of the current image, in pixels.
		 */
		private int height;

		/**
		 * The number of channels.
		 */
		private int channel;

		/**
		 * The width of the current image, times the number of channels.
		 */
		private int widthchannel;

		/**
		 * A short buffer for the original raster; intialized when type==11.
		 */
		private short[] shortbufferin = null;

		/**
		 * A short buffer for the result raster; intialized when type==11.
		 */
		private short[] shortbufferout = null;

		/**
		 * A byte buffer for the original raster; intialized for byte images.
		 */
		private byte[] bytebufferin = null;

		/**
		 * A byte buffer for the result raster; intialized for byte images.
		 */
		private byte[] bytebufferout = null;

		/**
		 * The lock for thread synchronization.
		 */
		public Object lock = new Object();

		/**
		 * A buffer for arrays operations, with the size of the structuring element.
		 */
		private int[] buffer = null;

		/**
		 * A buffer for the histogram.
		 */
		private int[] Hist = null;

		/**
		 * The fix position which determine the rank value.
		 */
		private int FixN = 0;

		/**
		 * The rank in double format: from 0d to 1d.
		 */
		private double rankdouble = 0.0;

		/**
		 * Minimum value present in the histogram.
		 */
		private int mini;

		/**
		 * Maximum value present in the histogram.
		 */
		private int maxi;

		/**
		 * The level (number of occurences) on the flag.
		 */
		private int level;

		/**
		 * The flag, value in the current range.
		 */
		private int flag;

		/**
		 * Controls the infinite loop: not to Kill.
		 */
		private boolean Kill = false;

		/**
		 * Constructor of the thread.
		 */
		public RankHeavyThread()
		{
		}

		/**
		 * Kill correctly the still running thread.
		 */
		public synchronized void Kill()
		{
			this.wrr = null;
			this.wro = null;
			this.backward = null;
			this.forward = null;
			this.se = null;
			this.shortbufferin = null;
			this.shortbufferout = null;
			this.bytebufferin = null;
			this.bytebufferout = null;
			this.Hist = null;
			this.buffer = null;
			this.Kill = true;
			synchronized (this.lock)
			{
				this.lock.notify();
			}
		}

		/**
		 * Set the conditions for the next run.
		 * Windows coordinates: from inside (starting at 0) to outside.
		 * 
		 * @param Original		Original image.
		 * @param Result		Resulting image.
		 * @param SE			Structuring element.
		 * @param rank			Rank in percent.
		 * @param minx			Minimum x (inside).
		 * @param miny			Minimum y (inside).
		 * @param maxx			Maximum x (outside).
		 * @param maxy			Maximum y (outsie).
		 */
		public void setConditions(BufferedImage Original, BufferedImage Result, StructuringElement SE, int rank, int minx, int miny, int maxx, int maxy)
		{
			this.order = SE.getSize()>>1;
			// The percent is stored as a fraction for the histogram paths. Example: rank 50 gives
			// 0.5.
			this.rankdouble = ((double)rank)/100.0d;
			this.se = SE.getSE();
			this.forward = SE.getForward();
			this.backward = SE.getBackward();
			this.length = this.se.length;
			this.minx = minx;
			this.miny = miny;
			this.maxx = maxx;
			this.maxy = maxy;
			this.width = Original.getWidth();
			this.height = Original.getHeight();
			this.type = Original.getType();
			if (this.buffer == null || this.buffer.length != this.length)
			{
				this.buffer = null;
				this.buffer = new int[this.length];
			}
			this.FixN = (int)(((double)(this.length-1)*rank)/100 + 0.5);
			switch (rank)
			{
				case MIN:			this.FixN = 0; break;
				case QUARTILE3:		this.FixN = this.length >> 2; break;
				case MEDIAN:		this.FixN = this.length >> 1; break;
				case QUARTILE1:		this.FixN = (3*this.length) >> 2; break;
				case MAX:			this.FixN = this.length-1; break;
			}
			switch (Original.getType())
			{
				case BufferedImage.TYPE_INT_RGB:
				case BufferedImage.TYPE_INT_BGR:
				case BufferedImage.TYPE_INT_ARGB:
					this.channel = Original.getRaster().getNumBands();
					this.wro = Original.getRaster();
					this.wrr = Result.getRaster();
					break;
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
					this.channel = Original.getRaster().getNumBands();
					this.widthchannel = this.width*this.channel;
					// Byte images need one histogram bin per value, so 256 bins. USHORT_GRAY needs
					// 65536.
					if (this.Hist == null || this.Hist.length != 256)
					{
						this.Hist = null;
						this.Hist = new int[256];
					}
					this.bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
					this.bytebufferout = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
				break;
				case BufferedImage.TYPE_BYTE_GRAY:
					if (this.Hist == null || this.Hist.length != 256)
					{
						this.Hist = null;
						this.Hist = new int[256];
					}
					this.bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
					this.bytebufferout = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					this.shortbufferin = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
					this.shortbufferout = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					if (this.Hist == null || this.Hist.length != 65536)
					{
						this.Hist = null;
						this.Hist = new int[65536];
					}
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					this.wro = Original.getRaster();
					this.wrr = Result.getRaster();
					break;
				default:
					throw new IllegalArgumentException("Unsupported image type.");
			}
		}

		/**
		 * The thread algorithmic.
		 */
		@Override
		public void run()
		{
			CoordinatesWeighted coord = null;
			while (true)
			{
				synchronized (this.lock)
				{
					try
					{
						Rank.this.addFreeThread();
						this.lock.wait();
					}
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				if (this.Kill) return;
				final int MinX = this.minx < this.order ? this.order : this.minx;
				final int MinY = this.miny < this.order ? this.order : this.miny;
				final int MaxX = this.maxx >= this.width - this.order ? this.width - this.order : this.maxx;
				final int MaxY = this.maxy >= this.height - this.order ? this.height - this.order : this.maxy;
				switch (this.type)
				{
					case BufferedImage.TYPE_INT_RGB:
					case BufferedImage.TYPE_INT_BGR:
					case BufferedImage.TYPE_INT_ARGB:
					{
						for (int i=MinY; i<MaxY; i++)
						{
							for (int j=MinX; j<MaxX; j++)
							{
								for (int c=0; c<this.channel; c++)
								{
									for (int l=0; l<this.length; l++)
									{
										coord = this.se[l];
										this.buffer[l] = this.wro.getSample(j+coord.X, i+coord.Y, c);
									}
									this.wrr.setSample(j, i, c, this.SortAndFind());
								}
							}
						}
						for (int i=this.miny; i<this.maxy; i++)
						{
							for (int j=this.minx; j<this.maxx; j++)
							{
								if (i < this.order || j < this.order || i >= this.height-this.order || j >= this.width-this.order)
								{
									for (int c=0; c<this.channel; c++)
									{
										int nb = 0;
										for (int l=0; l<this.length; l++)
										{
											coord = this.se[l];
											if (i+coord.Y >= 0 && i+coord.Y < this.height && j+coord.X >= 0 && j+coord.X < this.width)
												this.buffer[nb++] = this.wro.getSample(j+coord.X, i+coord.Y, c);
										}
										this.wrr.setSample(j, i, c, this.SortAndFind(nb));
									}
								}
							}
						}
					}
					break;
					case BufferedImage.TYPE_4BYTE_ABGR:
					case BufferedImage.TYPE_3BYTE_BGR:
					{
						for (int c=0; c<this.channel; c++)
						{
							int i = this.miny;
							int pos = this.miny*this.widthchannel;
							while (i < this.maxy)
							{
								// Rows whose full window fits vertically skip the Y bounds checks.
								// Other rows test every neighbour against the image height.
								if (i >= MinY && MaxY > i)
								{
									int size = 0;
									this.maxi = 0;
									int l = 0;
									// mini and maxi start at opposite extremes, so the first added
									// value sets both.
									this.mini = 255;
									for (; l<this.length; l++)
									{
										coord = this.se[l];
										// At column 0 only element points with X >= 0 lie inside
										// the image.
										if (0 <= coord.X)
										{
											int v = this.bytebufferin[pos+this.se[l].Pos+c] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									// posrank is the zero-based rank inside the current count.
									// Example: size 9 at 0.5 gives 4.
									int posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+c] = (byte)flag;
									int j = 1;
									int jchannel = this.channel;
									// Columns up to MinX: every forward point is in range.
									// Backward points with negative X were never added, so they
									// are not removed.
									while (j < MinX+1)
									{
										for (l=0; l<this.forward.length; l++)
										{
											int v = this.bytebufferin[pos+this.forward[l].Pos+jchannel+c] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
										for (l=0; l<this.backward.length; l++)
										{
											if (j+this.backward[l].X >= 0)
											{
												// After removing a value the bounds are moved inward
												// until they hit an occupied bin, so mini and maxi
												// always point at present values.
												this.Hist[this.bytebufferin[pos+this.backward[l].Pos+jchannel+c] & 0xFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
										}
										posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										this.bytebufferout[pos+jchannel+c] = (byte)flag;
										j++;
										jchannel += this.channel;
									}
									// Interior columns: every forward and backward point lies
									// inside the row, so the histogram is updated without checks.
									while (j < MaxX)
									{
										for (l=0; l<this.forward.length; l++)
										{
											int v = this.bytebufferin[pos+this.forward[l].Pos+jchannel+c] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
										for (l=0; l<this.backward.length; l++)
										{
											this.Hist[this.bytebufferin[pos+this.backward[l].Pos+jchannel+c] & 0xFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
										posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										this.bytebufferout[pos+jchannel+c] = (byte)flag;
										j++;
										jchannel += this.channel;
									}
									// Right edge: forward points past the width are skipped.
									// Backward points always lie inside and are removed.
									while (j < this.maxx)
									{
										for (l=0; l<this.forward.length; l++)
										{
											if (j+this.forward[l].X < this.width)
											{
												int v = this.bytebufferin[pos+this.forward[l].Pos+jchannel+c] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										for (l=0; l<this.backward.length; l++)
										{
											this.Hist[this.bytebufferin[pos+this.backward[l].Pos+jchannel+c] & 0xFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
										posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										this.bytebufferout[pos+jchannel+c] = (byte)flag;
										j++;
										jchannel += this.channel;
									}
									// Clears the histogram between rows, since each row starts
									// from a fresh window at column 0.
									Arrays.fill(this.Hist, 0);
								}
								else
								{
									int size = 0;
									this.maxi = 0;
									int l = 0;
									this.mini = 255;
									for (; l<this.length; l++)
									{
										coord = this.se[l];
										// On border rows a point counts only if it is at column X
										// >= 0 and within the image height.
										if (0 <= coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											int v = this.bytebufferin[pos+this.se[l].Pos+c] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									int posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+c] = (byte)flag;
									int j = 1;
									int jchannel = this.channel;
									while (j < MinX+1)
									{
										for (l=0; l<this.forward.length; l++)
										{
											coord = this.forward[l];
											if (0 <= j+coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
											{
												int v = this.bytebufferin[pos+this.forward[l].Pos+jchannel+c] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										for (l=0; l<this.backward.length; l++)
										{
											coord = this.backward[l];
											if (0 <= j+coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
											{
												this.Hist[this.bytebufferin[pos+this.backward[l].Pos+jchannel+c] & 0xFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
										}
										posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										this.bytebufferout[pos+jchannel+c] = (byte)flag;
										j++;
										jchannel += this.channel;
									}
									while (j < MaxX)
									{
										for (l=0; l<this.forward.length; l++)
										{
											coord = this.forward[l];
											if (0 <= i+coord.Y && i+coord.Y < this.height)
											{
												int v = this.bytebufferin[pos+this.forward[l].Pos+jchannel+c] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										for (l=0; l<this.backward.length; l++)
										{
											coord = this.backward[l];
											if (0 <= i+coord.Y && i+coord.Y < this.height)
											{
												this.Hist[this.bytebufferin[pos+this.backward[l].Pos+jchannel+c] & 0xFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
										}
										posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										this.bytebufferout[pos+jchannel+c] = (byte)flag;
										j++;
										jchannel += this.channel;
									}
									while (j < this.maxx)
									{
										for (l=0; l<this.forward.length; l++)
										{
											coord = this.forward[l];
											if (j+coord.X < this.width && 0 <= i+coord.Y && i+coord.Y < this.height)
											{
												int v = this.bytebufferin[pos+this.forward[l].Pos+jchannel+c] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										for (l=0; l<this.backward.length; l++)
										{
											coord = this.backward[l];
											if (j+coord.X < this.width && 0 <= i+coord.Y && i+coord.Y < this.height)
											{
												this.Hist[this.bytebufferin[pos+this.backward[l].Pos+jchannel+c] & 0xFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
										}
										posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										this.bytebufferout[pos+j*this.channel+c] = (byte)flag;
										j++;
										jchannel += this.channel;
									}
									Arrays.fill(this.Hist, 0);
								}
								i++;
								pos += this.widthchannel;
							}
						}
					}
					break;
					case BufferedImage.TYPE_BYTE_GRAY:
					{
						int i = this.miny;
						int pos = this.miny*this.width;
						while (i < this.maxy)
						{
							if (i >= MinY && MaxY > i)
							{
								int size = 0;
								this.maxi = 0;
								int l = 0;
								this.mini = 255;
								for (; l<this.length; l++)
								{
									coord = this.se[l];
									if (0 <= coord.X)
									{
										int v = this.bytebufferin[pos+this.se[l].Pos] & 0xFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
								}
								int posrank = (int)(this.rankdouble*size);
								FindFlagLevel(posrank, size);
								this.bytebufferout[pos] = (byte)flag;
								// Gray layout: j indexes the pixel directly, with no channel
								// stride.
								int j = 1;
								while (j < MinX+1)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										int v = this.bytebufferin[pos+this.forward[l].Pos+j] & 0xFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										if (j+coord.X >= 0)
										{
											this.Hist[this.bytebufferin[pos+this.backward[l].Pos+j] & 0xFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+j] = (byte)flag;
									j++;
								}
								while (j < MaxX)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										int v = this.bytebufferin[pos+this.forward[l].Pos+j] & 0xFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										this.Hist[this.bytebufferin[pos+this.backward[l].Pos+j] & 0xFF]--;
										while (this.Hist[this.maxi] == 0) this.maxi--;
										while (this.Hist[this.mini] == 0) this.mini++;
										size--;
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+j] = (byte)flag;
									j++;
								}
								while (j < this.maxx)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										if (j+coord.X < this.width)
										{
											int v = this.bytebufferin[pos+this.forward[l].Pos+j] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										this.Hist[this.bytebufferin[pos+this.backward[l].Pos+j] & 0xFF]--;
										while (this.Hist[this.maxi] == 0) this.maxi--;
										while (this.Hist[this.mini] == 0) this.mini++;
										size--;
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+j] = (byte)flag;
									j++;
								}
								Arrays.fill(this.Hist, 0);
							}
							else
							{
								int size = 0;
								this.maxi = 0;
								int l = 0;
								this.mini = 255;
								for (; l<this.length; l++)
								{
									coord = this.se[l];
									if (0 <= coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
									{
										int v = this.bytebufferin[pos+this.se[l].Pos] & 0xFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
								}
								int posrank = (int)(this.rankdouble*size);
								FindFlagLevel(posrank, size);
								this.bytebufferout[pos] = (byte)flag;
								int j = 1;
								while (j < MinX+1)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										if (0 <= j+coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											int v = this.bytebufferin[pos+this.forward[l].Pos+j] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										if (0 <= j+coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											this.Hist[this.bytebufferin[pos+this.backward[l].Pos+j] & 0xFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+j] = (byte)flag;
									j++;
								}
								while (j < MaxX)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										if (0 <= i+coord.Y && i+coord.Y < this.height)
										{
											int v = this.bytebufferin[pos+this.forward[l].Pos+j] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										if (0 <= i+coord.Y && i+coord.Y < this.height)
										{
											this.Hist[this.bytebufferin[pos+this.backward[l].Pos+j] & 0xFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+j] = (byte)flag;
									j++;
								}
								while (j < this.maxx)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										if (j+coord.X < this.width && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											int v = this.bytebufferin[pos+this.forward[l].Pos+j] & 0xFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										if (j+coord.X < this.width && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											this.Hist[this.bytebufferin[pos+this.backward[l].Pos+j] & 0xFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.bytebufferout[pos+j] = (byte)flag;
									j++;
								}
								Arrays.fill(this.Hist, 0);
							}
							i++;
							pos += this.width;
						}

					}
					break;
					case BufferedImage.TYPE_USHORT_GRAY:
					{
						int i = this.miny;
						int pos = this.miny*this.width;
						while (i < this.maxy)
						{
							if (i >= MinY && MaxY > i)
							{
								int size = 0;
								this.maxi = 0;
								int l = 0;
								// Ushort samples start mini at the 16-bit maximum.
								this.mini = 65535;
								for (; l<this.length; l++)
								{
									if (0 <= this.se[l].X)
									{
										int v = this.shortbufferin[pos+this.se[l].Pos] & 0xFFFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
								}
								int posrank = (int)(this.rankdouble*size);
								FindFlagLevel(posrank, size);
								this.shortbufferout[pos] = (short)flag;
								int j = 1;
								while (j < MinX+1)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										int v = this.shortbufferin[pos+this.forward[l].Pos+j] & 0xFFFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
									for (l=0; l<this.backward.length; l++)
									{
										if (j+this.backward[l].X >= 0)
										{
											this.Hist[this.shortbufferin[pos+this.backward[l].Pos+j] & 0xFFFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.shortbufferout[pos+j] = (short)flag;
									j++;
								}
								while (j < MaxX)
								{
									for (l=0; l<this.forward.length; l++)
									{
										int v = this.shortbufferin[pos+this.forward[l].Pos+j] & 0xFFFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
									for (l=0; l<this.backward.length; l++)
									{
										this.Hist[this.shortbufferin[pos+this.backward[l].Pos+j] & 0xFFFF]--;
										while (this.Hist[this.maxi] == 0) this.maxi--;
										while (this.Hist[this.mini] == 0) this.mini++;
										size--;
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.shortbufferout[pos+j] = (short)flag;
									j++;
								}
								while (j < this.maxx)
								{
									for (l=0; l<this.forward.length; l++)
									{
										if (j+this.forward[l].X < this.width)
										{
											int v = this.shortbufferin[pos+this.forward[l].Pos+j] & 0xFFFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										this.Hist[this.shortbufferin[pos+this.backward[l].Pos+j] & 0xFFFF]--;
										while (this.Hist[this.maxi] == 0) this.maxi--;
										while (this.Hist[this.mini] == 0) this.mini++;
										size--;
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.shortbufferout[pos+j] = (short)flag;
									j++;
								}
								Arrays.fill(this.Hist, 0);
							}
							else
							{
								int size = 0;
								this.maxi = 0;
								int l = 0;
								this.mini = 65535;
								for (; l<this.length; l++)
								{
									coord = this.se[l];
									if (0 <= coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
									{
										int v = this.shortbufferin[pos+this.se[l].Pos] & 0xFFFF;
										this.Hist[v]++;
										if (this.maxi < v)
											this.maxi = v;
										if (this.mini > v)
											this.mini = v;
										size++;
									}
								}
								int posrank = (int)(this.rankdouble*size);
								FindFlagLevel(posrank, size);
								this.shortbufferout[pos] = (short)flag;
								int j = 1;
								while (j < MinX+1)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										if (0 <= j+coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											int v = this.shortbufferin[pos+this.forward[l].Pos+j] & 0xFFFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										if (0 <= j+coord.X && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											this.Hist[this.shortbufferin[pos+this.backward[l].Pos+j] & 0xFFFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.shortbufferout[pos+j] = (short)flag;
									j++;
								}
								while (j < MaxX)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										if (0 <= i+coord.Y && i+coord.Y < this.height)
										{
											int v = this.shortbufferin[pos+this.forward[l].Pos+j] & 0xFFFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										if (0 <= i+coord.Y && i+coord.Y < this.height)
										{
											this.Hist[this.shortbufferin[pos+this.backward[l].Pos+j] & 0xFFFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.shortbufferout[pos+j] = (short)flag;
									j++;
								}
								while (j < this.maxx)
								{
									for (l=0; l<this.forward.length; l++)
									{
										coord = this.forward[l];
										if (j+coord.X < this.width && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											int v = this.shortbufferin[pos+this.forward[l].Pos+j] & 0xFFFF;
											this.Hist[v]++;
											if (this.maxi < v)
												this.maxi = v;
											if (this.mini > v)
												this.mini = v;
											size++;
										}
									}
									for (l=0; l<this.backward.length; l++)
									{
										coord = this.backward[l];
										if (j+coord.X < this.width && 0 <= i+coord.Y && i+coord.Y < this.height)
										{
											this.Hist[this.shortbufferin[pos+this.backward[l].Pos+j] & 0xFFFF]--;
											while (this.Hist[this.maxi] == 0) this.maxi--;
											while (this.Hist[this.mini] == 0) this.mini++;
											size--;
										}
									}
									posrank = (int)(this.rankdouble*size);
									FindFlagLevel(posrank, size);
									this.shortbufferout[pos+j] = (short)flag;
									j++;
								}
								Arrays.fill(this.Hist, 0);
							}
							i++;
							pos += this.width;
						}
					}
					break;
					case BufferedImage.TYPE_BYTE_BINARY:
					{
						for (int i=MinY; i<MaxY; i++)
						{
							for (int j=MinX; j<MaxX; j++)
							{
								for (int l=0; l<this.length; l++)
								{
									coord = this.se[l];
									this.buffer[l] = this.wro.getSample(j+coord.X, i+coord.Y, 0);
								}
								this.wrr.setSample(j, i, 0, this.SortAndFind());
							}
						}
						for (int i=this.miny; i<this.maxy; i++)
						{
							for (int j=this.minx; j<this.maxx; j++)
							{
								if (i < this.order || j < this.order || i >= this.height-this.order || j >= this.width-this.order)
								{
									int nb = 0;
									for (int l=0; l<this.length; l++)
									{
										coord = this.se[l];
										if (i+coord.Y >= 0 && i+coord.Y < this.height && j+coord.X >= 0 && j+coord.X < this.width)
											this.buffer[nb++] = this.wro.getSample(j+coord.X, i+coord.Y, 0);
									}
									this.wrr.setSample(j, i, 0, this.SortAndFind(nb));
								}
							}
						}
					}
					break;
					default: throw new IllegalArgumentException("Color type not yet supported.");
				}
			}
		}

		/**
		 * Sort the values of the neighborhood morphological representation and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @return Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind()
		{
			// Same fixed-index or adaptive selection as the sorting workers, used here only for
			// TYPE_BYTE_BINARY.
			Arrays.sort(this.buffer);
			if (Rank.this.rank != Rank.ADAPTIVE)
				return this.buffer[this.FixN];
			else
			{
				// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
				double k = 0;
				double cste = this.buffer[this.length-1] - this.buffer[0];
				for (int i=0; i<this.length; i++)
					k += (double)this.buffer[i] - this.buffer[0] - cste*i/this.length;
				k /= this.length*cste;
				k += 0.5;
				int r = (int)(this.length*k);
				return this.buffer[r];
			}
		}

		/**
		 * Sort the first values of the neighborhood morphological representation
		 * and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @param   N               Sort the array from 0 to N (excluded).
		 * @return  Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind(int N)
		{
			Arrays.sort(this.buffer, 0, N);
			switch (Rank.this.rank)
			{
				case Rank.ADAPTIVE:
				{
					// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
					double k = 0;
					double cste = this.buffer[N-1] - this.buffer[0];
					for (int i=0; i<N; i++)
						k += (double)this.buffer[i] - this.buffer[0] - cste*i/N;
					k /= N*cste;
					k += 0.5;
					int r = (int)(N*k);
					return this.buffer[r];
				}
				case MIN:
					return this.buffer[0];
				case QUARTILE3:
					return this.buffer[N >> 2];
				case MEDIAN:
					return this.buffer[N >> 1];
				case QUARTILE1:
					return this.buffer[(3*N) >> 2];
				case MAX:
					return this.buffer[N-1];
				default:
					return this.buffer[(Rank.this.rank*N)/100];
			}
		}

		/**
		 * Find the flag and level in function of the position and the histogram of occurences.
		 * This method may be considered from left or from right to find the value of the flag
		 * which corresponds to the position.
		 *
		 * @param posrank	Position of the rank in the array.
		 * @param max		Size of the array.
		 */
		private void FindFlagLevel(final int posrank, int max)
		{
			// Walks the histogram to find the value at posrank. flag is that value, and level
			// counts its occurrences consumed so far.
			int nb = -1;
			// The int rank is compared to 0.5. Only rank 0 and ADAPTIVE scan upward from mini;
			// every other rank scans downward from maxi.
			if (Rank.this.rank < 0.5)
			{
				this.flag = this.mini;
				while (true)
				{
					while (this.Hist[this.flag] == 0) this.flag++;
					this.level = 1;
					nb++;
					while (this.level < this.Hist[this.flag])
					{
						if (nb >= posrank)
							break;
						this.level++;
						nb++;
					}
					if (nb < posrank)
						this.flag++;
					else break;
				}
			}
			else
			{
				// Downward scan: max counts down from size, and the loop stops once it reaches
				// posrank. Example: size 9 and posrank 4 consume values from maxi until 4 remain
				// below.
				this.flag = this.maxi;
				while (true)
				{
					while (this.Hist[this.flag] == 0) this.flag--;
					this.level = 1;
					max--;
					while (this.level < this.Hist[this.flag])
					{
						if (posrank >= max)
							break;
						this.level++;
						max--;
					}
					if (posrank < max)
						this.flag--;
					else break;
				}
			}
		}
	}

	/****************************************************************************************************
	 ****************************************************************************************************
	 ***** THREAD IN 3D *********************************************************************************
	 ****************************************************************************************************
	 ****************************************************************************************************/

	/**
	 * This class implims the threaded version of the rank filter in 3D (voxels).
	 */
	private class Rank3dThread extends Thread
	{
		/**
		 * The original DV.
		 */
		private DV source;

		/**
		 * The result DV.
		 */
		private DV result;

		/**
		 * The order of the structuring element: size = order*2 + 1.
		 */
		private int order = 0;

		/**
		 * The size of the morphological filter.
		 */
		private int length = 0;

		/**
		 * The structuring element.
		 */
		private CoordinatesWeighted[] se = null;

		/**
		 * The minimum position in X.
		 */
		private int minx;

		/**
		 * The minimum position in Y.
		 */
		private int miny;

		/**
		 * The minimum position in Z.
		 */
		private int minz;

		/**
		 * The maximum position in X.
		 */
		private int maxx;

		/**
		 * The maximum position in Y.
		 */
		private int maxy;

		/**
		 * The maximum position in Z.
		 */
		private int maxz;

		/**
		 * The width of the current image, in pixels.
		 */
		private int width;

		/**
		 * The height of the current image, in pixels.
		 */
		private int height;

		/**
		 * The depth of the current dv, in pixels.
		 */
		private int depth;

		/**
		 * The lock for thread synchronization.
		 */
		public Object lock = new Object();

		/**
		 * A buffer for arrays operations.
		 */
		private int[] buffer = null;

		/**
		 * The fix position which determine the rank value.
		 */
		private int FixN = 0;

		/**
		 * Controls the infinite loop: not to Kill.
		 */
		private boolean Kill = false;

		/**
		 * Constructor of the thread.
		 */
		public Rank3dThread()
		{
		}

		/**
		 * Kill correctly the still running thread.
		 */
		public synchronized void Kill()
		{
			this.result = null;
			this.source = null;
			this.se = null;
			this.buffer = null;
			this.Kill = true;
			synchronized (this.lock)
			{
				this.lock.notify();
			}
		}

		/**
		 * Set the conditions for the next run.
		 * Volume coordinates: from inside (starting at 0) to outside.
		 * 
		 * @param Original		Original DV.
		 * @param Result		Resulting DV.
		 * @param SE			Structuring element.
		 * @param rank			Rank in percent.
		 * @param minx			Minimum x (inside).
		 * @param miny			Minimum y (inside).
		 * @param minz			Minimum z (inside).
		 * @param maxx			Maximum x (outside).
		 * @param maxy			Maximum y (outsie).
		 * @param maxz			Maximum z (outside).
		 */
		public void setConditions(DV Original, DV Result, StructuringElement3D SE, int rank, int minx, int miny, int minz, int maxx, int maxy, int maxz)
		{
			this.source = Original;
			this.result = Result;
			this.order = SE.getSize()>>1;
			this.se = SE.getSE();
			this.length = this.se.length;
			this.minx = minx;
			this.miny = miny;
			this.minz = minz;
			this.maxx = maxx;
			this.maxy = maxy;
			this.maxz = maxz;
			this.width = Original.SizeX;
			this.height = Original.SizeY;
			this.depth = Original.SizeZ;
			if (this.buffer == null || this.buffer.length != this.length)
			{
				this.buffer = null;
				this.buffer = new int[this.length];
			}
			// Same index rule as the 2D workers. Example: length 27 at rank 50 is overridden to 27
			// >> 1 = 13.
			this.FixN = (int)(((double)(this.length-1)*rank)/100 + 0.5);
			switch (rank)
			{
				case MIN:			this.FixN = 0; break;
				case QUARTILE3:		this.FixN = this.length >> 2; break;
				case MEDIAN:		this.FixN = this.length >> 1; break;
				case QUARTILE1:		this.FixN = (3*this.length) >> 2; break;
				case MAX:			this.FixN = this.length-1; break;
			}
		}

		/**
		 * The thread algorithmic.
		 */
		@Override
		public void run()
		{
			CoordinatesWeighted coord = null;
			while (true)
			{
				synchronized (this.lock)
				{
					try
					{
						Rank.this.addFreeThread();
						this.lock.wait();
					}
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				if (this.Kill) return;
				// popy and popz are the skips from the end of one band row to the next row, and
				// from the end of a slab to the next slice. Example: SizeX 100 and a band covering
				// X [0,100) give popy 0.
				final int popy = this.source.SizeX - this.maxx + this.minx;
				final int popz = (this.source.SizeY - this.maxy + this.miny)*this.source.SizeX;
				final int wior = this.width - this.order;
				final int heor = this.height - this.order;
				final int deor = this.depth - this.order;
				final int MinX = this.minx < this.order ? this.order : this.minx;
				final int MinY = this.miny < this.order ? this.order : this.miny;
				final int MinZ = this.minz < this.order ? this.order : this.minz;
				final int MaxX = this.maxx >= this.width - this.order ? this.width - this.order : this.maxx;
				final int MaxY = this.maxy >= this.height - this.order ? this.height - this.order : this.maxy;
				final int MaxZ = this.maxz >= this.depth - this.order ? this.depth - this.order : this.maxz;
				// The interior uses the same skips computed from its clipped bounds. After
				// MaxX-MinX steps, adding PopY reaches MinX on the next row.
				final int PopY = this.source.SizeX - MaxX + MinX;
				final int PopZ = (this.source.SizeY - MaxY + MinY)*this.source.SizeX;
				// The DV Type selects 8-, 16- or 32-bit storage. Each channel is filtered
				// independently from its own buffer.
				switch (this.source.Type)
				{
					case DV.TYPE_BYTE_GRAY:
					{
						for (int c=0; c<this.source.Channel; c++)
						{
							byte[] bytebufferin = this.source.getDataBufferByte(c);
							byte[] bytebufferout = this.result.getDataBufferByte(c);
							{	// INSIDE
								int z = MinZ;
								int pos = this.source.Position(MinX, MinY, MinZ);
								while (z < MaxZ)
								{
									int y = MinY;
									while (y < MaxY)
									{
										int x = MinX;
										while (x < MaxX)
										{
											for (int l=0; l<this.length; l++)
												this.buffer[l] = bytebufferin[pos+this.se[l].Pos] & 0xFF;
											bytebufferout[pos]= (byte)this.SortAndFind();
											x++;
											pos++;
										}
										y++;
										pos += PopY;
									}
									z++;
									pos += PopZ;
								}
							}
							{	// OUTSIDE
								int z = minz;
								int pos = this.source.Position(this.minx, this.miny, this.minz);
								while (z < this.maxz)
								{
									int y = this.miny;
									while (y < this.maxy)
									{
										int x = this.minx;
										while (x < this.maxx)
										{
											// The outside pass visits the whole slab but rewrites
											// only voxels within order of a face, using in-volume
											// neighbours only.
											if (x < this.order || y < this.order || z < this.order || x >= wior || y >= heor || z >= deor)
											{
												int nb = 0;
												for (int l=0; l<this.length; l++)
												{
													coord = this.se[l];
													if (z+coord.Z >= 0 && z+coord.Z < this.depth && y+coord.Y >= 0 && y+coord.Y < this.height && x+coord.X >= 0 && x+coord.X < this.width)
														this.buffer[nb++] = bytebufferin[pos+this.se[l].Pos] & 0xFF;
												}
												bytebufferout[pos] = (byte)this.SortAndFind(nb);
											}
											x++;
											pos++;
										}
										y++;
										pos += popy;
									}
									z++;
									pos += popz;
								}
							}
							bytebufferin = bytebufferout = null;
						}
					}
					break;
					case DV.TYPE_SHORT_GRAY:
					{
						for (int c=0; c<this.source.Channel; c++)
						{
							short[] shortbufferin = this.source.getDataBufferShort(c);
							short[] shortbufferout = this.result.getDataBufferShort(c);
							{	// INSIDE
								int z = MinZ;
								int pos = this.source.Position(MinX, MinY, MinZ);
								while (z < MaxZ)
								{
									int y = MinY;
									while (y < MaxY)
									{
										int x = MinX;
										while (x < MaxX)
										{
											for (int l=0; l<this.length; l++)
												this.buffer[l] = shortbufferin[pos+this.se[l].Pos] & 0xFFFF;
											shortbufferout[pos]= (short)this.SortAndFind();
											x++;
											pos++;
										}
										y++;
										pos += PopY;
									}
									z++;
									pos += PopZ;
								}
							}
							{	// OUTSIDE
								int z = minz;
								int pos = this.source.Position(this.minx, this.miny, this.minz);
								while (z < this.maxz)
								{
									int y = this.miny;
									while (y < this.maxy)
									{
										int x = this.minx;
										while (x < this.maxx)
										{
											if (x < this.order || y < this.order || z < this.order || x >= wior || y >= heor || z >= deor)
											{
												int nb = 0;
												for (int l=0; l<this.length; l++)
												{
													coord = this.se[l];
													if (z+coord.Z >= 0 && z+coord.Z < this.depth && y+coord.Y >= 0 && y+coord.Y < this.height && x+coord.X >= 0 && x+coord.X < this.width)
														this.buffer[nb++] = shortbufferin[pos+this.se[l].Pos] & 0xFFFF;
												}
												shortbufferout[pos] = (short)this.SortAndFind(nb);
											}
											x++;
											pos++;
										}
										y++;
										pos += popy;
									}
									z++;
									pos += popz;
								}
							}
							shortbufferin = shortbufferout = null;
						}
					}
					break;
					case DV.TYPE_INT_GRAY:
					{
						for (int c=0; c<this.source.Channel; c++)
						{
							int[] intbufferin = this.source.getDataBufferInt(c);
							int[] intbufferout = this.result.getDataBufferInt(c);
							{	// INSIDE
								int z = MinZ;
								int pos = this.source.Position(MinX, MinY, MinZ);
								while (z < MaxZ)
								{
									int y = MinY;
									while (y < MaxY)
									{
										int x = MinX;
										while (x < MaxX)
										{
											for (int l=0; l<this.length; l++)
												this.buffer[l] = intbufferin[pos+this.se[l].Pos];
											intbufferout[pos]= this.SortAndFind();
											x++;
											pos++;
										}
										y++;
										pos += PopY;
									}
									z++;
									pos += PopZ;
								}
							}
							{	// OUTSIDE
								int z = minz;
								int pos = this.source.Position(this.minx, this.miny, this.minz);
								while (z < this.maxz)
								{
									int y = this.miny;
									while (y < this.maxy)
									{
										int x = this.minx;
										while (x < this.maxx)
										{
											if (x < this.order || y < this.order || z < this.order || x >= wior || y >= heor || z >= deor)
											{
												int nb = 0;
												for (int l=0; l<this.length; l++)
												{
													coord = this.se[l];
													if (z+coord.Z >= 0 && z+coord.Z < this.depth && y+coord.Y >= 0 && y+coord.Y < this.height && x+coord.X >= 0 && x+coord.X < this.width)
														this.buffer[nb++] = intbufferin[pos+this.se[l].Pos];
												}
												intbufferout[pos] = this.SortAndFind(nb);
											}
											x++;
											pos++;
										}
										y++;
										pos += popy;
									}
									z++;
									pos += popz;
								}
							}
							intbufferin = intbufferout = null;
						}
					}
					break;
					default: throw new IllegalArgumentException("DV type not supported (yet).");
				}
			}
		}

		/**
		 * Sort the values of the neighborhood morphological representation and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @return Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind()
		{
			Arrays.sort(this.buffer);
			if (Rank.this.rank != Rank.ADAPTIVE)
				return this.buffer[this.FixN];
			else
			{
				// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
				double k = 0;
				double cste = this.buffer[this.length-1] - this.buffer[0];
				for (int i=0; i<this.length; i++)
					k += (double)this.buffer[i] - this.buffer[0] - cste*i/this.length;
				k /= this.length*cste;
				k += 0.5;
				int r = (int)(this.length*k);
				return this.buffer[r];
			}
		}

		/**
		 * Sort the first values of the neighborhood morphological representation
		 * and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @param   N               Sort the array from 0 to N (excluded).
		 * @return  Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind(int N)
		{
			Arrays.sort(this.buffer, 0, N);
			switch (Rank.this.rank)
			{
				case Rank.ADAPTIVE:
				{
					// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
					double k = 0;
					double cste = this.buffer[N-1] - this.buffer[0];
					for (int i=0; i<N; i++)
						k += (double)this.buffer[i] - this.buffer[0] - cste*i/N;
					k /= N*cste;
					k += 0.5;
					int r = (int)(N*k);
					return this.buffer[r];
				}
				case MIN:
					return this.buffer[0];
				case QUARTILE3:
					return this.buffer[N >> 2];
				case MEDIAN:
					return this.buffer[N >> 1];
				case QUARTILE1:
					return this.buffer[(3*N) >> 2];
				case MAX:
					return this.buffer[N-1];
				default:
					return this.buffer[(Rank.this.rank*N)/100];
			}
		}
	}

	/****************************************************************************************************
	 ****************************************************************************************************
	 ***** HEAVY THREAD IN 3D ***************************************************************************
	 ****************************************************************************************************
	 ****************************************************************************************************/

	/**
	 * This class implims the threaded version of the "heavy" rank filter in 3D (voxels).<br>
	 * It uses a histogram table, updated with the forward and backward parts of the structuring element.<br>
	 * For each iteration, the algorithm update the histogram table and compute the percentile rank.
	 */
	private class RankHeavy3dThread extends Thread
	{
		/**
		 * The original DV.
		 */
		private DV source;

		/**
		 * The result DV.
		 */
		private DV result;

		/**
		 * The order of the structuring element: size = order*2 + 1.
		 */
		private int order = 0;

		/**
		 * The size of the morphological filter.
		 */
		private int length = 0;

		/**
		 * The structuring element.
		 */
		private CoordinatesWeighted[] se = null;

		/**
		 * The forward part, relative to the current position.
		 */
		private CoordinatesWeighted[] forward = null;

		/**
		 * The backward part, relative to the current position.
		 */
		private CoordinatesWeighted[] backward = null;

		/**
		 * The minimum position in X.
		 */
		private int minx;

		/**
		 * The minimum position in Y.
		 */
		private int miny;

		/**
		 * The minimum position in Z.
		 */
		private int minz;

		/**
		 * The maximum position in X.
		 */
		private int maxx;

		/**
		 * The maximum position in Y.
		 */
		private int maxy;

		/**
		 * The maximum position in Z.
		 */
		private int maxz;

		/**
		 * The width of the current image, in pixels.
		 */
		private int width;

		/**
		 * The height of the current image, in pixels.
		 */
		private int height;

		/**
		 * The depth of the current dv, in pixels.
		 */
		private int depth;

		/**
		 * The lock for thread synchronization.
		 */
		public Object lock = new Object();

		/**
		 * A buffer for arrays operations.
		 */
		private int[] buffer = null;

		/**
		 * A buffer for the histogram.
		 */
		private int[] Hist = null;

		/**
		 * The fix position which determine the rank value.
		 */
		private int FixN = 0;

		/**
		 * The rank in double format: from 0d to 1d.
		 */
		private double rankdouble = 0.0;

		/**
		 * Minimum value present in the histogram.
		 */
		private int mini;

		/**
		 * Maximum value present in the histogram.
		 */
		private int maxi;

		/**
		 * The level (number of occurences) on the flag.
		 */
		private int level;

		/**
		 * The flag, value in the current range.
		 */
		private int flag;

		/**
		 * Controls the infinite loop: not to Kill.
		 */
		private boolean Kill = false;

		/**
		 * Constructor of the thread.
		 */
		public RankHeavy3dThread()
		{
		}

		/**
		 * Kill correctly the still running thread.
		 */
		public synchronized void Kill()
		{
			this.result = null;
			this.source = null;
			this.backward = null;
			this.forward = null;
			this.se = null;
			this.Hist = null;
			this.buffer = null;
			this.Kill = true;
			synchronized (this.lock)
			{
				this.lock.notify();
			}
		}

		/**
		 * Set the conditions for the next run.
		 * Volume coordinates: from inside (starting at 0) to outside.
		 * 
		 * @param Original		Original DV.
		 * @param Result		Resulting DV.
		 * @param SE			Structuring element.
		 * @param rank			Rank in percent.
		 * @param minx			Minimum x (inside).
		 * @param miny			Minimum y (inside).
		 * @param minz			Minimum z (inside).
		 * @param maxx			Maximum x (outside).
		 * @param maxy			Maximum y (outsie).
		 * @param maxz			Maximum z (outside).
		 */
		public void setConditions(DV Original, DV Result, StructuringElement3D SE, int rank, int minx, int miny, int minz, int maxx, int maxy, int maxz)
		{
			this.source = Original;
			this.result = Result;
			this.order = SE.getSize()>>1;
			this.rankdouble = ((double)rank)/100.0d;
			this.se = SE.getSE();
			this.forward = SE.getForward();
			this.backward = SE.getBackward();
			this.length = this.se.length;
			this.minx = minx;
			this.miny = miny;
			this.minz = minz;
			this.maxx = maxx;
			this.maxy = maxy;
			this.maxz = maxz;
			this.width = Original.SizeX;
			this.height = Original.SizeY;
			this.depth = Original.SizeZ;
			if (this.buffer == null || this.buffer.length != this.length)
			{
				this.buffer = null;
				this.buffer = new int[this.length];
			}
			this.FixN = (int)(((double)(this.length-1)*rank)/100 + 0.5);
			switch (rank)
			{
				case MIN:			this.FixN = 0; break;
				case QUARTILE3:		this.FixN = this.length >> 2; break;
				case MEDIAN:		this.FixN = this.length >> 1; break;
				case QUARTILE1:		this.FixN = (3*this.length) >> 2; break;
				case MAX:			this.FixN = this.length-1; break;
			}
			// Histogram workers support only 8- and 16-bit DVs. Other types are rejected here,
			// before run.
			switch (Original.Type)
			{
				case DV.TYPE_BYTE_GRAY:
					if (this.Hist == null || this.Hist.length != 256)
					{
						this.Hist = null;
						this.Hist = new int[256];
					}
				break;
				case DV.TYPE_SHORT_GRAY:
					if (this.Hist == null || this.Hist.length != 65536)
					{
						this.Hist = null;
						this.Hist = new int[65536];
					}
				break;
				default:
					throw new IllegalArgumentException("Unsupported DV type.");
			}
		}

		/**
		 * The thread algorithmic.
		 */
		@Override
		public void run()
		{
			CoordinatesWeighted coord = null;
			while (true)
			{
				synchronized (this.lock)
				{
					try
					{
						Rank.this.addFreeThread();
						this.lock.wait();
					}
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				if (this.Kill) return;
				final int MinX = this.minx < this.order ? this.order : this.minx;
				final int MinY = this.miny < this.order ? this.order : this.miny;
				final int MinZ = this.minz < this.order ? this.order : this.minz;
				final int MaxX = this.maxx >= this.width - this.order ? this.width - this.order : this.maxx;
				final int MaxY = this.maxy >= this.height - this.order ? this.height - this.order : this.maxy;
				final int MaxZ = this.maxz >= this.depth - this.order ? this.depth - this.order : this.maxz;
				switch (this.source.Type)
				{
					case DV.TYPE_BYTE_GRAY:
					{
						for (int c=0; c<this.source.Channel; c++)
						{
							byte[] bytebufferin = this.source.getDataBufferByte(c);
							byte[] bytebufferout = this.result.getDataBufferByte(c);
							for (int z=this.minz; z<this.maxz; z++)
							{
								int y = this.miny;
								// Each row starts at X = 0. The histogram is built at column 0 and
								// then slid to the right.
								int pos = this.source.Position(0, y, z);
								while (y < this.maxy)
								{
									// Rows inside the Y and Z interior skip the Y and Z bounds
									// tests. All other rows test each point against height and
									// depth.
									if (y >= MinY && MaxY > y && z >= MinZ && MaxZ > z)
									{
										int size = 0;
										this.maxi = 0;
										int l = 0;
										this.mini = 255;
										for (; l<this.length; l++)
										{
											coord = this.se[l];
											if (0 <= coord.X)
											{
												int v = bytebufferin[pos+this.se[l].Pos] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										int posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										bytebufferout[pos] = (byte)this.flag;
										int x = 1;
										// Up to and including MinX, backward points left of column
										// 0 were never added and are skipped on removal.
										while (x <= MinX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												int v = bytebufferin[pos+this.forward[l].Pos+x] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (x+coord.X >= 0)
												{
													this.Hist[bytebufferin[pos+this.backward[l].Pos+x] & 0xFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											bytebufferout[pos+x] = (byte)this.flag;
											x++;
										}
										while (x < MaxX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												int v = bytebufferin[pos+this.forward[l].Pos+x] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												this.Hist[bytebufferin[pos+this.backward[l].Pos+x] & 0xFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											bytebufferout[pos+x] = (byte)this.flag;
											x++;
										}
										while (x < this.maxx)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (x+coord.X < this.width)
												{
													int v = bytebufferin[pos+this.forward[l].Pos+x] & 0xFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												this.Hist[bytebufferin[pos+this.backward[l].Pos+x] & 0xFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											bytebufferout[pos+x] = (byte)this.flag;
											x++;
										}
										Arrays.fill(this.Hist, 0);
									}
									else
									{
										int size = 0;
										this.maxi = 0;
										int l = 0;
										this.mini = 255;
										for (; l<this.length; l++)
										{
											coord = this.se[l];
											if (0 <= coord.X && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
											{
												int v = bytebufferin[pos+this.se[l].Pos] & 0xFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										int posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										bytebufferout[pos] = (byte)this.flag;
										int x = 1;
										while (x <= MinX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (0 <= x+coord.X && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													int v = bytebufferin[pos+this.forward[l].Pos+x] & 0xFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (0 <= x+coord.X && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													this.Hist[bytebufferin[pos+this.backward[l].Pos+x] & 0xFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											bytebufferout[pos+x] = (byte)this.flag;
											x++;
										}
										while (x < MaxX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													int v = bytebufferin[pos+this.forward[l].Pos+x] & 0xFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													this.Hist[bytebufferin[pos+this.backward[l].Pos+x] & 0xFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											bytebufferout[pos+x] = (byte)this.flag;
											x++;
										}
										while (x < this.maxx)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (x+coord.X < this.width && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													int v = bytebufferin[pos+this.forward[l].Pos+x] & 0xFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (x+coord.X < this.width && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													this.Hist[bytebufferin[pos+this.backward[l].Pos+x] & 0xFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											bytebufferout[pos+x] = (byte)this.flag;
											x++;
										}
										Arrays.fill(this.Hist, 0);
									}
									y++;
									pos += this.width;
								}
							}
							bytebufferin = bytebufferout = null;
						}
					}
					break;
					case DV.TYPE_SHORT_GRAY:
					{
						for (int c=0; c<this.source.Channel; c++)
						{
							short[] shortbufferin = this.source.getDataBufferShort(c);
							short[] shortbufferout = this.result.getDataBufferShort(c);
							for (int z=this.minz; z<this.maxz; z++)
							{
								int y = this.miny;
								int pos = this.source.Position(0, y, z);
								while (y < this.maxy)
								{
									if (y >= MinY && MaxY > y && z >= MinZ && MaxZ > z)
									{
										int size = 0;
										this.maxi = 0;
										int l = 0;
										// This 16-bit path starts mini at 255. The first value
										// below 255 lowers it, but values above 255 leave mini
										// below the true minimum, and the upward scan then passes
										// over empty bins first.
										this.mini = 255;
										for (; l<this.length; l++)
										{
											coord = this.se[l];
											if (0 <= coord.X)
											{
												int v = shortbufferin[pos+this.se[l].Pos] & 0xFFFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										int posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										shortbufferout[pos] = (short)this.flag;
										int x = 1;
										while (x <= MinX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												int v = shortbufferin[pos+this.forward[l].Pos+x] & 0xFFFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (x+coord.X >= 0)
												{
													this.Hist[shortbufferin[pos+this.backward[l].Pos+x] & 0xFFFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											shortbufferout[pos+x] = (short)this.flag;
											x++;
										}
										while (x < MaxX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												int v = shortbufferin[pos+this.forward[l].Pos+x] & 0xFFFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												this.Hist[shortbufferin[pos+this.backward[l].Pos+x] & 0xFFFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											shortbufferout[pos+x] = (short)this.flag;
											x++;
										}
										while (x < this.maxx)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (x+coord.X < this.width)
												{
													int v = shortbufferin[pos+this.forward[l].Pos+x] & 0xFFFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												this.Hist[shortbufferin[pos+this.backward[l].Pos+x] & 0xFFFF]--;
												while (this.Hist[this.maxi] == 0) this.maxi--;
												while (this.Hist[this.mini] == 0) this.mini++;
												size--;
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											shortbufferout[pos+x] = (short)this.flag;
											x++;
										}
										Arrays.fill(this.Hist, 0);
									}
									else
									{
										int size = 0;
										this.maxi = 0;
										int l = 0;
										this.mini = 255;
										for (; l<this.length; l++)
										{
											coord = this.se[l];
											if (0 <= coord.X && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
											{
												int v = shortbufferin[pos+this.se[l].Pos] & 0xFFFF;
												this.Hist[v]++;
												if (this.maxi < v)
													this.maxi = v;
												if (this.mini > v)
													this.mini = v;
												size++;
											}
										}
										int posrank = (int)(this.rankdouble*size);
										FindFlagLevel(posrank, size);
										shortbufferout[pos] = (short)this.flag;
										int x = 1;
										while (x <= MinX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (0 <= x+coord.X && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													int v = shortbufferin[pos+this.forward[l].Pos+x] & 0xFFFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (0 <= x+coord.X && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													this.Hist[shortbufferin[pos+this.backward[l].Pos+x] & 0xFFFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											shortbufferout[pos+x] = (short)this.flag;
											x++;
										}
										while (x < MaxX)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													int v = shortbufferin[pos+this.forward[l].Pos+x] & 0xFFFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													this.Hist[shortbufferin[pos+this.backward[l].Pos+x] & 0xFFFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											shortbufferout[pos+x] = (short)this.flag;
											x++;
										}
										while (x < this.maxx)
										{
											for (l=0; l<this.forward.length; l++)
											{
												coord = this.forward[l];
												if (x+coord.X < this.width && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													int v = shortbufferin[pos+this.forward[l].Pos+x] & 0xFFFF;
													this.Hist[v]++;
													if (this.maxi < v)
														this.maxi = v;
													if (this.mini > v)
														this.mini = v;
													size++;
												}
											}
											for (l=0; l<this.backward.length; l++)
											{
												coord = this.backward[l];
												if (x+coord.X < this.width && 0 <= y+coord.Y && y+coord.Y < this.height && 0 <= z+coord.Z && z+coord.Z < this.depth)
												{
													this.Hist[shortbufferin[pos+this.backward[l].Pos+x] & 0xFFFF]--;
													while (this.Hist[this.maxi] == 0) this.maxi--;
													while (this.Hist[this.mini] == 0) this.mini++;
													size--;
												}
											}
											posrank = (int)(this.rankdouble*size);
											FindFlagLevel(posrank, size);
											shortbufferout[pos+x] = (short)this.flag;
											x++;
										}
										Arrays.fill(this.Hist, 0);
									}
									y++;
									pos += this.width;
								}
							}
							shortbufferin = shortbufferout = null;
						}
					}
					break;
					default: throw new IllegalArgumentException("DV type not supported (yet).");
				}
			}
		}

		/**
		 * Sort the values of the neighborhood morphological representation and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @return Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind()
		{
			Arrays.sort(this.buffer);
			if (Rank.this.rank != Rank.ADAPTIVE)
				return this.buffer[this.FixN];
			else
			{
				// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
				double k = 0;
				double cste = this.buffer[this.length-1] - this.buffer[0];
				for (int i=0; i<this.length; i++)
					k += (double)this.buffer[i] - this.buffer[0] - cste*i/this.length;
				k /= this.length*cste;
				k += 0.5;
				int r = (int)(this.length*k);
				return this.buffer[r];
			}
		}

		/**
		 * Sort the first values of the neighborhood morphological representation
		 * and return the morphological value at the specified
		 * position.<br>
		 * Evreything is done in a non-allocated buffer.
		 *
		 * @param   N               Sort the array from 0 to N (excluded).
		 * @return  Morphological value (from a sorted list of neighbors).
		 */
		private int SortAndFind(int N)
		{
			Arrays.sort(this.buffer, 0, N);
			switch (Rank.this.rank)
			{
				case Rank.ADAPTIVE:
				{
					// En fonction du caractère uni-modal, bornée, construire la distribution cumulée et lire la percentile. Prendre la valeur du tableau des indices au rang de cette percentile.
					double k = 0;
					double cste = this.buffer[N-1] - this.buffer[0];
					for (int i=0; i<N; i++)
						k += (double)this.buffer[i] - this.buffer[0] - cste*i/N;
					k /= N*cste;
					k += 0.5;
					int r = (int)(N*k);
					return this.buffer[r];
				}
				case MIN:
					return this.buffer[0];
				case QUARTILE3:
					return this.buffer[N >> 2];
				case MEDIAN:
					return this.buffer[N >> 1];
				case QUARTILE1:
					return this.buffer[(3*N) >> 2];
				case MAX:
					return this.buffer[N-1];
				default:
					return this.buffer[(Rank.this.rank*N)/100];
			}
		}

		/**
		 * Find the flag and level in function of the position and the histogram of occurences.
		 * This method may be considered from left or from right to find the value of the flag
		 * which corresponds to the position.
		 *
		 * @param posrank	Position of the rank in the array.
		 * @param max		Size of the array.
		 */
		private void FindFlagLevel(final int posrank, int max)
		{
			int nb = -1;
			// As in 2D, only rank 0 and ADAPTIVE satisfy rank < 0.5 and scan upward. All other
			// ranks scan down from maxi.
			if (Rank.this.rank < 0.5)
			{
				this.flag = this.mini;
				while (true)
				{
					while (this.Hist[this.flag] == 0) this.flag++;
					this.level = 1;
					nb++;
					while (this.level < this.Hist[this.flag])
					{
						if (nb >= posrank)
							break;
						this.level++;
						nb++;
					}
					if (nb < posrank)
						this.flag++;
					else break;
				}
			}
			else
			{
				this.flag = this.maxi;
				while (true)
				{
					while (this.Hist[this.flag] == 0) this.flag--;
					this.level = 1;
					max--;
					while (this.level < this.Hist[this.flag])
					{
						if (posrank >= max)
							break;
						this.level++;
						max--;
					}
					if (posrank < max)
						this.flag--;
					else break;
				}
			}
		}
	}
}
