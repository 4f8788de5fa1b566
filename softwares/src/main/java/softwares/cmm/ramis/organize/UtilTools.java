/*
 * Decides whether a file name counts as processed: it is processed unless the part before its
 * extension parses as an int.
 */
package softwares.cmm.ramis.organize;

import utils.strings.StringToolsImageDV;

public class UtilTools
{
	public static boolean isProcessed(String name)
	{
		try
		{
			Integer.parseInt(StringToolsImageDV.StringBeforeExtension(name));
		}catch(NumberFormatException E)
		{
			return true;
		}
		return false;
	}
}
