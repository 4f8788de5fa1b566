/*
 * Declares a filter whose correction mode is one of the five int constants below; it is set with
 * HowCorrect(int) and read back with HowCorrect().
 */
package processing.filters.gradients;

import processing.filters.SignalFilter;

/**
 * Gradient of a sequence of values.
 *
 */
public interface SignalGradient extends SignalFilter
{
    public final static int NONE = 0;
    public final static int DYNAMIC_EXPANSION = 1;
    public final static int ABS_AND_DYNAMIC_EXPANSION = 2;
    public final static int CUT_EXCESS = 3;
    public final static int ABS = 4;

    public void HowCorrect(int how);
    public int HowCorrect();
}
