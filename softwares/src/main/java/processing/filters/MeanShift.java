package processing.filters;

/**
MeanShift image filter. Not implemented: the constructor always throws.
*/

public class MeanShift
{
	int coucou;

	public MeanShift()
	{
		// Any construction attempt fails immediately.
		throw new Error("Empty class, not yet implemented. Do not use.");
	}
}
