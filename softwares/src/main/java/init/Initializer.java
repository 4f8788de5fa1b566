package init;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * The class <b>Initializer</b> is responsible for all initializations of the API:<br>
 * - disclose the Environment (run-time platform),<br>
 * - load the native or pure java dynamic library.
 */
public class Initializer
{
/**
 * Call this method to start the initialization of the API using the native part if possible.
 */
 public static void Start()
 {
  try
  {
   System.out.println("\033[34m\nStart Initializations:\033[0m");
   Environment();
   Native.Start();
   System.out.println("\033[34mInitializations over.\n\033[0m");
  }
  catch (IOException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex)
  {
   System.err.flush();
   System.out.flush();
   ex.printStackTrace();
   System.err.flush();
   System.out.flush();
   System.err.println("Exception from Native class during the initialization. The program cannot start!");
   // Exits with status 0 even though initialization failed.
   System.exit(0);
  }
 }

/**
 * Discloses the main characteristics of the running environment:<br>
 * - OS name and version,<br>
 * - CPU architecture.
 */
 public static void Environment()
 {
  System.out.print("\033[34mEnvironment: ");
  String os = System.getProperty("os.name");
  String arch = System.getProperty("os.arch");
  String version = System.getProperty("os.version");
  System.out.println("\033[32m" + os + " (" + version + ")" + ", " + arch + "\033[0m");
  System.out.flush();
 }
}
