/*
 * Mutable holder for one public byte, starting at zero; UByte reads it as 0 to 255.
 */
package utils.pointers;

public class BytePointer 
{
    public byte value=0;
    
    public BytePointer()
    {
        
    }
    
    public BytePointer(byte value)
    {
        this.value=value;
    }
    
    public int UByte()
    {
        return ((int)value&0xFF);
    }
}
