package init;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class checks if the platform can run the native version of the core of the API (FiReTiTiCoreNative.jar / libFiReTiTiCoreNative.(jnilib|so))
 * and if so, finds and loads it at the initialization.
 * Otherwise the Java version of the core is loaded.
*/

public final class Native
{
 private static final String jnicoreosx = "libFiReTiTiCoreNative";
 private static final String jnilib     = "libFiReTiTiNative";

 public static String LibPath = null;
 private static boolean CallNativeCore = false;
 private static boolean CallNative     = false;

 public static void Start() throws MalformedURLException, IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
 {
  String os = System.getProperty("os.name");
  String arch = System.getProperty("os.arch");
  Core(os, arch);
  try { NativeLib(os); }
  catch (IllegalAccessException ex) { CallNative = false; System.out.println(ex.getMessage()); }
 }

/**
 * Tries to load the native core library libFiReTiTiCoreNative.(jnilib|so) and then the matching core jar
 * (FiReTiTiCoreNative.jar or FiReTiTiCoreJava.jar). Falls back to the Java core jar if the native one is missing.
 * @param os name of the running operating system
 * @param architecture the CPU architecture (64 bits architecture mandatory)
 */
 private static void Core(String os, String architecture) throws MalformedURLException, IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
 {
  System.out.println("\033[34mCore: \033[32mto be or not to be... native?\033[0m");
  System.out.flush();

  // An empty LibPath resolves to the current working directory through getAbsolutePath.
  File file = new File((LibPath == null) ? "" : LibPath);

  try
  {
   // Any arch string containing "32" skips the native load, and only the message is printed by the
   // catch below.
   if (architecture.contains("32")) throw (new IllegalAccessException("64 bits architecture required."));
   String ext = null;

   switch (os)
   {
    case "Mac OS X": ext = "jnilib"; break;
    case "Linux":    ext = "so";     break;
    default:         System.out.println("\033[32mOS not natively supported (yet), no native core available.\033[0m");
   }

   if (ext != null)
   {
    // System.load needs an absolute path; a missing file throws UnsatisfiedLinkError, which is
    // caught as "no native core".
    System.load(file.getAbsolutePath() + "/lib/" + jnicoreosx + "." + ext);
    System.out.println("\033[32mNative core found and successfully loaded.\033[0m");
    CallNativeCore = true;
   }
   else CallNativeCore = false;
  }
  catch (SecurityException | NullPointerException | UnsatisfiedLinkError e) { System.out.println("\033[32m" + e.getClass().getSimpleName() + ": No native core found (" + e.getMessage() + ").\033[0m"); }
  catch (IllegalAccessException ex) { System.out.println(ex.getMessage()); }

  System.out.flush();

  // Loops at most twice: the native jar first, then the Java jar after CallNativeCore is cleared.
  while (!false)
  {
   String jar = file.getAbsolutePath() + "/lib/FiReTiTiCore" + ((CallNativeCore) ? "Native" : "Java") + ".jar";
   if (new File(jar).exists())
   {
    URL[] path = new URL[]{new URL("file", "", jar)};

    ClassLoader parent = ClassLoader.getPlatformClassLoader();
    URLClassLoader ucl = new URLClassLoader(path, parent);

    Class<?> sysclass = URLClassLoader.class;
    Method method = sysclass.getDeclaredMethod("addURL", URL.class);
    method.setAccessible(true);
    // Adds the jar through reflection to the new loader; that loader is not kept or returned after
    // this method.
    method.invoke(ucl, new Object[]{path[0]});

    System.out.println("\033[32mJava Core (" + ((CallNativeCore) ? "native" : "pure java") + " jar) successfully loaded!");
    System.out.flush();

    System.out.println("\033[32mUse native core: \033[34m" + CallNativeCore + "\033[0m");
    System.out.flush();
    return;
   }
   else
   {
    // Only after the Java jar is also missing does the method fail, which ends the loop.
    if (CallNativeCore == false) throw new IOException("Impossible to load the Core jar.");
    System.out.println("\033[32mMatching core jar missing!");
    CallNativeCore = false;
    System.out.flush();
   }
  }
 }

/**
 * Tries to load the FiReTiTiNative (shared library).<br>
 * Sets the flag returned by {@link #CallNative()} to <b>true</b> if the native library is loaded, <b>false</b> otherwise.
 * @param os name of the running operating system
 */
 private static void NativeLib(String os) throws MalformedURLException, IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
 {
  System.out.println("\033[34mLibrary:\033[32m to be or not to be... native?\033[0m");
  System.out.flush();

  // Set to true in advance and cleared only by the caught load errors. An unsupported OS throws an
  // IllegalAccessException, which propagates instead.
  CallNative = true;

  File file = new File((LibPath == null) ? "" : LibPath);

  try
  {
   String ext = null;

   switch (os)
   {
    case "Mac OS X": ext = "jnilib"; break;
    case "Linux":    ext = "so"; break;
    default: throw (new IllegalAccessException("OS not supported (yet)."));
   }

   System.load(file.getAbsolutePath() + "/lib/" + jnilib + "." + ext);
  }
  catch (SecurityException | NullPointerException | UnsatisfiedLinkError e) { System.out.println("\033[32mNo native library found (" + e.getMessage() + ").\033[0m"); CallNative = false; }

  System.out.println("\033[32mUse native libary \"" + jnilib + "\": \033[34m" + CallNative + "\033[0m");
  System.out.flush();
 }

/**
 * Returns <b>true</b> or <b>false</b> if the running platform has selected the native version of the core of the API or not.
 * @return <b>true</b> or <b>false</b>
 */
 public static boolean CallNativeCore()
 {
  return CallNativeCore;
 }

/**
 * Returns <b>true</b> or <b>false</b> if the running platform has selected the native library of the API or not.
 * @return <b>true</b> or <b>false</b>
 */
 public static boolean CallNative()
 {
  return (CallNative);
 }
}
