/** 
 * <p>Description : Prototype for new method uses</p>
 *
 */

public class Prototyping 
{
	/**
	 *  Prototype Method
	 **/
	public static void Prototype()
	{
		// Always throws, so any caller of this method fails at run time; it carries no behaviour
		// to rely on.
		throw new UnsupportedOperationException ("Not implemented in the java core.");
	}

	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println("CouCou");
	}
}
