package dv;

/**
 * Multi-channel 3D voxel volume stored as one flat array per channel, indexed by Position(x,y,z);
 * Type records which primitive array each channel holds.
 */
public class DV {

    public final int Type;
	public static final int TYPE_INT_GRAY        = 32;
	public static final int TYPE_BYTE_GRAY       = 8;
	public static final int TYPE_SHORT_GRAY      = 16;
	public static final int TYPE_FLOAT_GRAY      = -32;
	public static final int TYPE_DOUBLE_GRAY     = 64;
	
	
	/**
	 * Length is always SizeX*SizeY*SizeZ and LayerSize is always SizeX*SizeY; every channel array
	 * has exactly Length elements only as far as the constructors check.
	 */
	public final int    SizeX,SizeY,SizeZ, Channel,
	                    LayerSize,
	                    Length;// SizeX*SizeY*SizeZ
	
	private Object[] Data = null;
    
    
     /**
     * Creates a new instance of DV.
     * @param Type  like TYPE_FLOAT_GRAY, etc.
     * 
     */
    public DV(final int SizeX,final int SizeY,final int SizeZ, final int Channel, final int Type) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 || Channel<=0 )
            throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+", "+SizeY+", "+SizeZ+", "+Channel+".");
        
        // Multiplying in long catches products above Integer.MAX_VALUE; in int, 2000*2000*1000
        // would wrap to a wrong value and pass the check.
        final long length = (long)SizeX*SizeY*SizeZ;
        if(Integer.MAX_VALUE< length )
            throw new IllegalArgumentException("Too big dimensions: Integer.MAX_VALUE < Length.");
        
        this.Type=Type;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        this.Channel=Channel;
        
        // Safe from overflow here because SizeX*SizeY*SizeZ was already checked to fit in an int
        // and every size is at least 1.
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=LayerSize*SizeZ;
        
        // One array per channel, each holding the whole volume; the element type follows Type, and
        // the typed getters and setters rely on it matching.
        Data = new Object[Channel];
        
        // Type is assigned before this switch, so an unknown Type is rejected only after the sizes
        // are stored; the exception still prevents the object from being used.
        switch(Type){
            case TYPE_INT_GRAY: for(int c=0;c<Channel;c++) Data[c] =new int[Length]; break;
            case TYPE_BYTE_GRAY: for(int c=0;c<Channel;c++) Data[c] =new byte[Length]; break;
            case TYPE_SHORT_GRAY: for(int c=0;c<Channel;c++) Data[c] =new short[Length]; break;
            case TYPE_FLOAT_GRAY: for(int c=0;c<Channel;c++) Data[c] =new float[Length]; break;
            case TYPE_DOUBLE_GRAY: for(int c=0;c<Channel;c++) Data[c] =new double[Length]; break;
            default: throw new IllegalArgumentException("Unknown DV type.");
        }
    }
    
    
    /**
     * Create new DV with data from the pointer that will not be modified! This is data contains nested arrays - one per channel!
     * 
     * @param SizeX
     * @param SizeY
     * @param SizeZ
     * @param Data 
     */
    public DV(final int SizeX, final int SizeY, final int SizeZ, final int[][] Data) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 )
            throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        // The product is computed in int here, unlike the first constructor, and only the first
        // channel's length is compared; an empty outer array fails at Data[0] with an index
        // exception.
        if(SizeX*SizeY*SizeZ != Data[0].length )
            throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data[0].length");
        
        this.Data = new Object[Data.length];
        // Only the outer array is copied; the channel arrays are shared with the caller, so writes
        // through setVoxel are visible to the caller and the other way round.
        System.arraycopy(Data,0,this.Data,0,Data.length);
        
        Type=DV.TYPE_INT_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        // Channel is taken from the number of inner arrays passed, so it is at least 1 whenever
        // the length check above has passed.
        Channel=this.Data.length;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=Data[0].length;
    }
    
    
    /**
     * Create new DV with data from the pointer that will not be modified! This is data contains nested arrays - one per channel!
     * 
     * @param SizeX
     * @param SizeY
     * @param Data 
     */
    public DV(final int SizeX, final int SizeY, final int SizeZ, final byte[][] Data) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 )
            throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != Data[0].length )
            throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data[0].length");
        
        this.Data = new Object[Data.length];
        System.arraycopy(Data,0,this.Data,0,Data.length);
        
        Type=DV.TYPE_BYTE_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=this.Data.length;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=Data[0].length;
    }
    
    
    /**
     * Create new DV with data from the pointer that will not be modified! This is data contains nested arrays - one per channel!
     * 
     * @param SizeX
     * @param SizeY
     * @param Data 
     */
    public DV(final int SizeX, final int SizeY, final int SizeZ, final short[][] Data) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 )
            throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != Data[0].length )
            throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data[0].length");
        
        this.Data = new Object[Data.length];
        System.arraycopy(Data,0,this.Data,0,Data.length);
        
        Type=DV.TYPE_SHORT_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=this.Data.length;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=Data[0].length;
    }
    
    
    /**
     * Create new DV with data from the pointer that will not be modified! This is data contains nested arrays - one per channel!
     * 
     * @param SizeX
     * @param SizeY
     * @param SizeZ
     * @param Data 
     */
    public DV(final int SizeX, final int SizeY, final int SizeZ, final float[][] Data) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 ) throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != Data[0].length ) throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data[0].length");
        
        this.Data = new Object[Data.length];
        System.arraycopy(Data,0,this.Data,0,Data.length);
        
        Type=DV.TYPE_FLOAT_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=this.Data.length;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=Data[0].length;
    }
    
    
    /**
     * Create new DV with data from the pointer that will not be modified!
     * 
     * @param SizeX
     * @param SizeY
     * @param Data 
     */
    public DV(final int SizeX, final int SizeY, final int SizeZ, final double[][] Data) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 ) throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != Data[0].length )  throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data[0].length");
        
        this.Data = new Object[Data.length];
        System.arraycopy(Data,0,this.Data,0,Data.length);
        
        Type=DV.TYPE_DOUBLE_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=this.Data.length;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=Data[0].length;
    }
    
    
    
     /**
     * NO DATA COPY! REAL REFERENCE!
     * Creates a new instance of DV from given buffer.
     * @param DataBuffer
     */
    public DV(final int SizeX,final int SizeY,final int SizeZ,final int[] DataBuffer) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 ) throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != DataBuffer.length ) throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data.length");
        
        // Single-channel volume wrapping the caller's buffer directly; the channel index passed to
        // accessors must be 0.
        Data = new Object[1];
        Data[0] = DataBuffer;
        
        Type=DV.TYPE_INT_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=1;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=DataBuffer.length; // SizeX*SizeY*SizeZ
    }
    
    
    
     /**
     * NO DATA COPY! REAL REFERENCE!
     * Creates a new instance of DV from given buffer.
     * @param DataBuffer
     */
    public DV(final int SizeX,final int SizeY,final int SizeZ,final byte[] DataBuffer) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 ) throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != DataBuffer.length ) throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data.length");
        
        Data = new Object[1];
        Data[0] = DataBuffer;
        
        Type=DV.TYPE_BYTE_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=1;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=DataBuffer.length; // SizeX*SizeY*SizeZ
    }
    
    
    /**
     * NO DATA COPY! REAL REFERENCE!
     * Creates a new instance of DV from given buffer.
     * @param DataBuffer
     */
    public DV(int SizeX, int SizeY, int SizeZ,short[] DataBuffer) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 ) throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != DataBuffer.length ) throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data.length");
        
        Data = new Object[1];
        Data[0] = DataBuffer;
        
        Type=DV.TYPE_SHORT_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=1;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=DataBuffer.length; // SizeX*SizeY*SizeZ
    }
    
    
    /**
     * NO DATA COPY! REAL REFERENCE!
     * Creates a new instance of DV from given buffer.
     * @param DataBuffer
     */
    public DV(final int SizeX,final int SizeY,final int SizeZ,final double[] DataBuffer) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 ) throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != DataBuffer.length )  throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data.length");
        
        Data = new Object[1];
        Data[0] = DataBuffer;
        
        Type=DV.TYPE_DOUBLE_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=1;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=DataBuffer.length; // SizeX*SizeY*SizeZ
    }
    
    
    
    
    
    
     /**
     * NO DATA COPY! REAL REFERENCE!
     * Creates a new instance of DV from given buffer.
     * @param DataBuffer
     */
    public DV(final int SizeX,final int SizeY,final int SizeZ,final float[] DataBuffer) {
        if(SizeX<=0 || SizeY<=0 || SizeZ<=0 ) throw new IllegalArgumentException("Incorrect dimensions: "+SizeX+","+SizeY+","+SizeZ);
        
        if(SizeX*SizeY*SizeZ != DataBuffer.length ) throw new IllegalArgumentException("SizeX*SizeY*SizeZ != Data.length");
        
        Data = new Object[1];
        Data[0] = DataBuffer;
        
        Type=DV.TYPE_FLOAT_GRAY;
        this.SizeX=SizeX;
        this.SizeY=SizeY;
        this.SizeZ=SizeZ;
        Channel=1;
        
        LayerSize=SizeX*SizeY; // SizeX*SizeY
        Length=DataBuffer.length; // SizeX*SizeY*SizeZ
    }
    
    
    
    
    
    
    
    
    
    
    /**
     * Drops every channel array and the container; after this any accessor or getDataBuffer call
     * meets a null Data and throws NullPointerException.
     */
    public synchronized void Kill(){
        for(int c=0;c<Data.length;c++) Data[c] = null;
        Data = null;
    }
    
    
    
    
    
    
    /**
     * NO DATA COPY! REAL REFERENCE! One array per channel.
     * Be sure that Data has correct dims.
     * 
     * !!! You know this is real reference to inner structure protected with private keyword !!!
     * 
     */
    public Object[] getDataBuffer(){
        return Data;
    }
    
    
    
    /**
     * The cast throws ClassCastException when the channel holds a different primitive type than
     * requested; the other typed getters below behave the same way.
     */
    public int[] getDataBufferInt(int channel){
        return (int[])Data[channel];
    }
    
    public byte[] getDataBufferByte(int channel){
        return (byte[])Data[channel];
    }
    
    public short[] getDataBufferShort(int channel){
        return (short[])Data[channel];
    }
    
    public float[] getDataBufferFloat(int channel){
        return (float[])Data[channel];
    }
    
    public double[] getDataBufferDouble(int channel){
        return (double[])Data[channel];
    }
    
    
    /**
     * Universal method for getting position related value.
     * For byte and short types always positive value.
     * From channel number 0.
     * 
     * @param x
     * @param y
     * @param z
     * @param channel
     * @return 
     */
    public int getVoxel(int x,int y,int z, int channel){
        switch(Type){
            // Masking with 0xFF returns bytes as unsigned 0..255, so a stored (byte)-1 is read
            // back as 255.
            case DV.TYPE_BYTE_GRAY:	return 0xFF & ((byte[])Data[channel])[Position(x,y,z)] ;
            // Masking with 0xFFFF returns shorts as unsigned 0..65535, so a stored (short)-1 is
            // read back as 65535.
            case DV.TYPE_SHORT_GRAY:	return 0xFFFF & ((short[])Data[channel])[Position(x,y,z)] ;
            case DV.TYPE_INT_GRAY:	return ((int[])Data[channel])[Position(x,y,z)] ;
            // Float and double volumes are not accepted here; use getVoxelReal for those.
            default: throw new IllegalArgumentException("This method does not support (yet) this DV type.");
        }
    }
    
    /**
     * Reads float and double volumes as double; integer types throw, so the caller must pick the
     * method matching Type.
     */
    public double getVoxelReal(int x,int y,int z, int channel){
        switch(Type){
            case DV.TYPE_FLOAT_GRAY:	return  ((float[])Data[channel])[Position(x,y,z)] ;
            case DV.TYPE_DOUBLE_GRAY:	return   ((double[])Data[channel])[Position(x,y,z)] ;
            default: throw new IllegalArgumentException("This method does not support (yet) this DV type.");
            
        }
    }
    
    /**
     * No check of Type or bounds: a wrong type throws ClassCastException and a coordinate outside
     * the volume throws, or lands on another voxel when only x or y is out of range.
     */
    public int getVoxelInt(int x,int y,int z, int channel){
        return  ((int[])Data[channel])[Position(x,y,z)] ;
    }
    
    public byte getVoxelByte(int x,int y,int z, int channel){
        return  ((byte[])Data[channel])[Position(x,y,z)] ;
    }
    
    public short getVoxelShort(int x,int y,int z, int channel){
        return  ((short[])Data[channel])[Position(x,y,z)] ;
    }
    
    public float getVoxelFloat(int x,int y,int z, int channel){
        return  ((float[])Data[channel])[Position(x,y,z)] ;
    }
    
    public double getVoxelDouble(int x,int y,int z, int channel){
        return  ((double[])Data[channel])[Position(x,y,z)] ;
    }
    
    
    
    
    /**
     * pos is a flat index as returned by Position, from 0 to Length-1; this skips the coordinate
     * arithmetic for loops over the whole volume.
     */
    public int getVoxel(int channel,int pos){
        switch(Type){
            case DV.TYPE_BYTE_GRAY:	return 0xFF & ((byte[])Data[channel])[pos] ;
            case DV.TYPE_SHORT_GRAY:	return 0xFFFF & ((short[])Data[channel])[pos] ;
            case DV.TYPE_INT_GRAY:	return ((int[])Data[channel])[pos] ;
            default: throw new IllegalArgumentException("This method does not support (yet) this DV type.");
        }
    }
    
    
    public double getVoxelReal(int channel,int pos){
        switch(Type){
            case DV.TYPE_FLOAT_GRAY:	return ((float[])Data[channel])[pos] ;
            case DV.TYPE_DOUBLE_GRAY:	return ((double[])Data[channel])[pos] ;
            default: throw new IllegalArgumentException("This method does not support (yet) this DV type.");
        }
    }
    
    
    public byte getVoxelByte(int channel,int pos){
        return ((byte[])Data[channel])[pos] ;
    }
    
    public short getVoxelShort(int channel,int pos){
        return ((short[])Data[channel])[pos] ;
    }
    
    public int getVoxelInt(int channel,int pos){
        return ((int[])Data[channel])[pos] ;
    }
    
    public float getVoxelFloat(int channel,int pos){
        return ((float[])Data[channel])[pos] ;
    }
    
    public double getVoxelDouble(int channel,int pos){
        return ((double[])Data[channel])[pos] ;
    }
    
    
    
    
    
    
    /**
     * Universal method for setting position related value.
     * From channel number 0.
     * 
     * @param x
     * @param y
     * @param z
     * @param channel
     * @param v
     */
    public void setVoxelUniversal(int x,int y,int z, int channel,int v){
        switch(Type){
            // The cast keeps only the low 8 bits, so 256 is stored as 0 and 255 as (byte)-1, which
            // getVoxel reads back as 255.
            case DV.TYPE_BYTE_GRAY:	((byte[])Data[channel])[Position(x,y,z)] = (byte)v;break ;
            // The cast keeps only the low 16 bits, so 65536 is stored as 0.
            case DV.TYPE_SHORT_GRAY:	((short[])Data[channel])[Position(x,y,z)] = (short)v;break ;
            case DV.TYPE_INT_GRAY:	((int[])Data[channel])[Position(x,y,z)] = v;break ;
            default: throw new IllegalArgumentException("This method does not support (yet) this DV type.");
        }
    }
    
    public void setVoxelUniversal(int x,int y,int z, int channel,double v){
        switch(Type){
            // Narrowing to float can lose precision, and values beyond the float range become
            // infinity.
            case DV.TYPE_FLOAT_GRAY:	((float[])Data[channel])[Position(x,y,z)] = (float)v;break ;
            case DV.TYPE_DOUBLE_GRAY:	((double[])Data[channel])[Position(x,y,z)] =v;break ;
            default: throw new IllegalArgumentException("This method does not support (yet) this DV type.");
        }
    }
    
    
    /**
     * Overload resolution picks the array type from the static type of v, so an int literal always
     * targets an int volume; pass (byte) or (short) casts for the other types.
     */
    public void setVoxel(int x,int y,int z, int channel,int v){
        ((int[])Data[channel])[Position(x,y,z)] = v ;
    }
    
    public void setVoxel(int x,int y,int z, int channel,byte v){
        ((byte[])Data[channel])[Position(x,y,z)] = v ;
    }
    
    public void setVoxel(int x,int y,int z, int channel,short v){
        ((short[])Data[channel])[Position(x,y,z)] = v ;
    }
    
    public void setVoxel(int x,int y,int z, int channel,double v){
        ((double[])Data[channel])[Position(x,y,z)] = v ;
    }
    
    public void setVoxel(int x,int y,int z, int channel,float v){
        ((float[])Data[channel])[Position(x,y,z)] = v ;
    }
    
    
    
    
    
    



    /**
     * The layout is x fastest, then y, then z. For example, with SizeX=4 and SizeY=3, LayerSize is
     * 12 and (1,2,1) maps to 12+8+1=21. The coordinates are not checked, so x>=SizeX silently
     * wraps into the next row.
     */
    public int Position(int x, int y, int z) {
        return z*LayerSize + y*SizeX + x;
    }
    
}
