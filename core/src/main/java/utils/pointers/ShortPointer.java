/*
 * Mutable holder for one public short, starting at zero; UShort reads it as 0 to 65535.
 */
package utils.pointers;

public class ShortPointer 
{
    public short value=0;
    
    public ShortPointer()
    {
        
    }
    
    public ShortPointer(short value)
    {
        this.value=value;
    }
    
    public int UShort()
    {
        return ((int)value&0xFFFF);
    }
}
