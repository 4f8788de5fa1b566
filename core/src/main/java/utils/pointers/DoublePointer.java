/*
 * Mutable holder for one public double value, starting at zero.
 */
package utils.pointers;

public class DoublePointer 
{
    public double value=0;
    
    public DoublePointer()
    {
        
    }
    
    public DoublePointer(double value)
    {
        this.value=value;
    }
}
