/*
 * Mutable holder for one public float value, starting at zero.
 */
package utils.pointers;

public class FloatPointer 
{
    public float value=0;
    
    public FloatPointer()
    {
        
    }
    
    public FloatPointer(float value)
    {
        this.value=value;
    }
}
