/*
 * Mutable holder for one public int value, starting at zero.
 */
package utils.pointers;

public class IntPointer 
{
    public int value=0;
    
    public IntPointer()
    {
        
    }
    
    public IntPointer(int value)
    {
        this.value=value;
    }
}
