package registration.turboregold;

/**
 * The registration of registration.turboreg, on a single thread: StackRegistrationOld predates the
 * choice of the number of processors.
 */
public class TurboReg extends registration.turboreg.TurboReg
{
	public TurboReg()
	{
		// The argument 1 gives the parent registration a single thread.
		super(1);
	}
}
