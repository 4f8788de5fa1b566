/*
 * Pools released primitive arrays and BufferedImages so that later requests of the same shape
 * reuse them instead of allocating. Each element type has its own public queue. Release zeroes an
 * object and queues it. The matching new method scans that queue for an exact match (array length,
 * or image type, size and band count), removes it and hands it back, or allocates a fresh one when
 * nothing fits. All pool methods except ClearAll are synchronized on the single shared instance,
 * so a scan and its remove act as one step. Release returns null so callers can write a =
 * Release(a) and drop their reference.
 */
package utils.memory;

import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of reusable arrays and images.
 *
 */
public class Allocator 
{
    //////////////
    //SINGLETON///
    //////////////
    
    private Allocator(){}
    
    
    /**
     * Holder class: the JVM initializes it, and so builds INSTANCE, only on the first Instance()
     * call. Class initialization is thread-safe, so no explicit locking is needed.
     */
    private static class AllocatorSingleton
    {
        private final static Allocator INSTANCE = new Allocator();
    }
    
    /**
     * Returns the unique instance of Allocator.
     *
     * @return the unique instance of Allocator.
     */
    public static Allocator Instance()
    {
        return AllocatorSingleton.INSTANCE;
    }
    
    
    //////////////
    //INT ARRAYS//
    //////////////
    
    public ConcurrentLinkedQueue<int[]> intlist = new ConcurrentLinkedQueue<>();
   
    /**
     * Queues the array for reuse and zeroes it; a null argument is ignored. The caller must not
     * touch the array afterwards, since a later newIntArray of the same length may hand it to
     * someone else.
     */
    public synchronized int[] Release(int[] array)
    {
        if(array==null) return null;
        // Queued before zeroing, which does no harm: newIntArray holds the same lock and cannot
        // take the array until this method returns.
        intlist.add(array);
        Arrays.fill(array, 0);
        // Always null, for the a = Release(a) idiom.
        return null;
    }
    
    /**
     * Returns the first pooled array whose length equals length exactly, else a new one. With
     * lengths 10 and 20 pooled, a request for 20 takes the second, while a request for 15
     * allocates int[15] and leaves the pool as it is. Either way the contents are zero: pooled
     * arrays were zeroed in Release and new Java arrays start at zero.
     */
    public synchronized int[] newIntArray(int length)
    {
        int[] array;
        Iterator<int[]> iter = intlist.iterator();
        
        while(iter.hasNext())
        {
            array = iter.next();
            if(array.length==length)
            {
                // ConcurrentLinkedQueue.remove compares with equals, which for arrays is identity,
                // so exactly this instance leaves the pool.
                intlist.remove(array);
                return array;
            }
        }
        
        return new int[length];
    }
    
    /**
     * Drops every pooled int array so the garbage collector can reclaim them; arrays already
     * handed out are unaffected.
     */
    public synchronized void ClearIntArrays()
    {
        intlist.clear();
    }
    
    //////////////
    //BYTE ARRAYS//
    //////////////
    
    public ConcurrentLinkedQueue<byte[]> bytelist = new ConcurrentLinkedQueue<>();
   
    /**
     * Same contract as the int version: queue, zero, return null.
     */
    public synchronized byte[] Release(byte[] array)
    {
        if(array==null) return null;
        bytelist.add(array);
        Arrays.fill(array, (byte)0);
        return null;
    }
    
    /**
     * Same exact-length search as newIntArray, over the byte pool.
     */
    public synchronized byte[] newByteArray(int length)
    {
        byte[] array;
        Iterator<byte[]> iter = bytelist.iterator();
        
        while(iter.hasNext())
        {
            array = iter.next();
            if(array.length==length)
            {
                bytelist.remove(array);
                return array;
            }
        }
        
        return new byte[length];
    }
    
    public synchronized void ClearByteArrays()
    {
        bytelist.clear();
    }
    
    //////////////
    //SHORT ARRAYS//
    //////////////
    
    public ConcurrentLinkedQueue<short[]> shortlist = new ConcurrentLinkedQueue<>();
   
    public synchronized short[] Release(short[] array)
    {
        if(array==null) return null;
        shortlist.add(array);
        Arrays.fill(array, (short)0);
        return null;
    }
    
    public synchronized short[] newShortArray(int length)
    {
        short[] array;
        Iterator<short[]> iter = shortlist.iterator();
        
        while(iter.hasNext())
        {
            array = iter.next();
            if(array.length==length)
            {
                shortlist.remove(array);
                return array;
            }
        }
        
        return new short[length];
    }
    
    public synchronized void ClearShortArrays()
    {
        shortlist.clear();
    }
    
    ////////////////
    //Float Arrays//
    ////////////////
    
    public ConcurrentLinkedQueue<float[]> floatlist = new ConcurrentLinkedQueue<>();
   
    public synchronized float[] Release(float[] array)
    {
        if(array==null) return null;
        floatlist.add(array);
        Arrays.fill(array, (float)0);
        return null;
    }
    
    public synchronized float[] newFloatArray(int length)
    {
        float[] array;
        Iterator<float[]> iter = floatlist.iterator();
        
        while(iter.hasNext())
        {
            array = iter.next();
            if(array.length==length)
            {
                floatlist.remove(array);
                return array;
            }
        }
        
        return new float[length];
    }
    
    public synchronized void ClearFloatArrays()
    {
        floatlist.clear();
    }
    
   
    ////////////////
    //Double Arrays//
    ////////////////
    
    public ConcurrentLinkedQueue<double[]> doublelist = new ConcurrentLinkedQueue<>();
   
    public synchronized double[] Release(double[] array)
    {
        if(array==null) return null;
        doublelist.add(array);
        Arrays.fill(array, (double)0);
        return null;
    }
    
    public synchronized double[] newDoubleArray(int length)
    {
        double[] array;
        Iterator<double[]> iter = doublelist.iterator();
        
        while(iter.hasNext())
        {
            array = iter.next();
            if(array.length==length)
            {
                doublelist.remove(array);
                return array;
            }
        }
        
        return new double[length];
    }
    
    public synchronized void ClearDoubleArrays()
    {
        doublelist.clear();
    }
    
    ////////////////
    //Boolean Arrays//
    ////////////////
    
    public ConcurrentLinkedQueue<boolean[]> boollist = new ConcurrentLinkedQueue<>();
   
    public synchronized boolean[] Release(boolean[] array)
    {
        if(array==null) return null;
        boollist.add(array);
        Arrays.fill(array, false);
        return null;
    }
    
    public synchronized boolean[] newBooleanArray(int length)
    {
        boolean[] array;
        Iterator<boolean[]> iter = boollist.iterator();
        
        while(iter.hasNext())
        {
            array = iter.next();
            if(array.length==length)
            {
                boollist.remove(array);
                return array;
            }
        }
        
        return new boolean[length];
    }
    
    public synchronized void ClearBooleanArrays()
    {
        boollist.clear();
    }
    
    /**
     * Empties all six array pools in one locked step; the image pool is untouched (see
     * ClearBufferedImage).
     */
    public synchronized void ClearArrays(boolean callgc)
    {
        boollist.clear();
        bytelist.clear();
        doublelist.clear();
        floatlist.clear();
        intlist.clear();
        shortlist.clear();
        // System.gc() is only a request to the JVM; it comes after the pools are emptied, so the
        // dropped arrays are no longer reachable from here.
        if(callgc) System.gc();
    }
    
    ///////////////
    //BufferedImages//
    //////////////
    
    public ConcurrentLinkedQueue<BufferedImage> imlist = new ConcurrentLinkedQueue<>();
    
    /**
     * Queues the image and zeroes every sample according to its DataBuffer type. Byte, int, short
     * and ushort buffers get the int fill, while float and double buffers get their own overloads.
     */
    public synchronized BufferedImage Release(BufferedImage image)
    {
        if(image==null) return null;
        imlist.add(image);
        switch(image.getRaster().getDataBuffer().getDataType())
        {
            case DataBuffer.TYPE_BYTE:
            case DataBuffer.TYPE_INT:
            case DataBuffer.TYPE_SHORT:
            case DataBuffer.TYPE_USHORT:
                ImageOperations.Fill(image, 0);
                break;
                
            case DataBuffer.TYPE_FLOAT:
                ImageOperations.Fill(image, (float)0);
                break;
                
            case DataBuffer.TYPE_DOUBLE:
                ImageOperations.Fill(image, (double)0);
                break;
                
            // Any other buffer type, such as DataBuffer.TYPE_UNDEFINED, is rejected.
            default:
                throw new UnsupportedOperationException("DataBuffer type unknown: "+image.getRaster().getDataBuffer().getDataType());
        }
        
        return null;
    }
    
    /**
     * Returns a new image of the given size with the same kind of storage as image.
     * @param width
     * @param height
     * @param image
     * @return 
     */
    public synchronized BufferedImage newBufferedImage(int width, int height, BufferedImage image)
    {
        // For predefined types the type code alone fixes the storage, so the type-based pool is
        // used; TYPE_CUSTOM images carry their layout in the raster instead.
        int type = image.getType();
        
        switch(type)
        {
            case BufferedImage.TYPE_CUSTOM:
                // Custom images are matched on buffer data type and band count, and byte and
                // ushort buffers are rejected. Every case returns or throws, so control never
                // falls into the outer default.
                switch(image.getRaster().getDataBuffer().getDataType())
                {
                    case DataBuffer.TYPE_BYTE:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                    
                    case DataBuffer.TYPE_SHORT:
                        // A TYPE_SHORT source is served by newBufferedImageShort, whose pool
                        // search looks for TYPE_USHORT buffers.
                        return newBufferedImageShort(width, height, image.getRaster().getNumBands());
                    
                    case DataBuffer.TYPE_INT:
                        return newBufferedImageInt(width, height, image.getRaster().getNumBands());
                    
                    case DataBuffer.TYPE_USHORT:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                    
                    case DataBuffer.TYPE_FLOAT:
                        return newBufferedImageFloat(width, height, image.getRaster().getNumBands());
                    
                    case DataBuffer.TYPE_DOUBLE:
                        return newBufferedImageDouble(width, height, image.getRaster().getNumBands());
                    
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                    
                }
            default:
                return newBufferedImage(width, height, type);
        }
    }
    
    
    /**
     * Reuses a pooled image with the same predefined type, width and height, else constructs a new
     * BufferedImage of that type. A 640x480 TYPE_INT_RGB request will not take a pooled 480x640
     * one, since width and height are compared separately.
     */
    public synchronized BufferedImage newBufferedImage(int width, int height, int type)
    {
        BufferedImage im;
        Iterator<BufferedImage> iter;
        
        // TYPE_CUSTOM cannot be passed to the BufferedImage(width, height, type) constructor, and
        // it needs a band count and buffer type that this signature lacks.
        if(type==BufferedImage.TYPE_CUSTOM)
            throw new IllegalArgumentException("Unsupported type, use the dedicated methods.");
        
        iter = imlist.iterator();
        while(iter.hasNext())
        {
            im = iter.next();
            if(im.getType() == type && im.getWidth() == width && im.getHeight() == height)
            {
                imlist.remove(im);
                return im;
            }
        }
        
        return new BufferedImage(width, height, type);
    }
    
    /**
     * A pooled image is reused when its buffer type, size and band count match.
     */
    public synchronized BufferedImage newBufferedImageInt(int width, int height, int channels)
    {
        BufferedImage im;
        Iterator<BufferedImage> iter;
        
        iter = imlist.iterator();
        while(iter.hasNext())
        {
            im = iter.next();
            // All five conditions must hold. The TYPE_CUSTOM test keeps predefined images such as
            // TYPE_INT_RGB, which also use TYPE_INT buffers, from being returned here.
            if(im.getType()==BufferedImage.TYPE_CUSTOM && im.getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_INT
                    && im.getWidth() == width && im.getHeight() == height && im.getRaster().getNumBands() == channels)
            {
                imlist.remove(im);
                return im;
            }
        }
        
        // No match: a new image comes from ImageNew.Integer with the requested size and band
        // count.
        return ImageNew.Integer(width, height, channels, true); 
    }
    
    
    /**
     * Same search as newBufferedImageInt, but for custom images backed by TYPE_USHORT buffers.
     */
    public synchronized BufferedImage newBufferedImageShort(int width, int height, int channels)
    {
        BufferedImage im;
        Iterator<BufferedImage> iter;
        
        iter = imlist.iterator();
        while(iter.hasNext())
        {
            im = iter.next();
            if(im.getType()==BufferedImage.TYPE_CUSTOM && im.getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_USHORT
                    && im.getWidth() == width && im.getHeight() == height && im.getRaster().getNumBands() == channels)
            {
                imlist.remove(im);
                return im;
            }
        }
        
        return ImageNew.Short(width, height, channels, true); 
    }
    
    /**
     * Same search for custom images backed by TYPE_DOUBLE buffers.
     */
    public synchronized BufferedImage newBufferedImageDouble(int width, int height, int channels)
    {
        BufferedImage im;
        Iterator<BufferedImage> iter;
        
        iter = imlist.iterator();
        while(iter.hasNext())
        {
            im = iter.next();
            if(im.getType()==BufferedImage.TYPE_CUSTOM && im.getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_DOUBLE
                    && im.getWidth() == width && im.getHeight() == height && im.getRaster().getNumBands() == channels)
            {
                imlist.remove(im);
                return im;
            }
        }
        
        return ImageNew.Double(width, height, channels, true); 
    }
    
    /**
     * Same search for custom images backed by TYPE_FLOAT buffers.
     */
    public synchronized BufferedImage newBufferedImageFloat(int width, int height, int channels)
    {
        BufferedImage im;
        Iterator<BufferedImage> iter;
        
        iter = imlist.iterator();
        while(iter.hasNext())
        {
            im = iter.next();
            if(im.getType()==BufferedImage.TYPE_CUSTOM && im.getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_FLOAT
                    && im.getWidth() == width && im.getHeight() == height && im.getRaster().getNumBands() == channels)
            {
                imlist.remove(im);
                return im;
            }
        }
        
        return ImageNew.Float(width, height, channels, true); 
    }
    
    
    /**
     * Drops all pooled images, optionally followed by a garbage-collection request.
     */
    public synchronized void ClearBufferedImage(boolean callgc)
    {
        imlist.clear();
        if(callgc) System.gc();
    }
    
    
    /**
     * Not synchronized itself: each of the two calls takes the lock separately, so another thread
     * may run between them. Images are cleared without a GC request so that at most one
     * System.gc() runs, after both pools are empty.
     */
    public void ClearAll(boolean callgc)
    {
        this.ClearBufferedImage(false);
        this.ClearArrays(callgc);
    }
    
    
}
