/*
 * Declares one package-visible int field and an empty constructor.
 */
package softwares.ohsu.monkeys.homography;

public class Llucia {

	int coucou ;
	
	public Llucia()
	{
	}

}
