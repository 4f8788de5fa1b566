/*
 * Runs an external command with Runtime.exec and collects its error and standard output through
 * ProcessUtils. It then waits for the exit code and prints everything to standard output. The
 * three overloads differ in how the command and environment are passed and in what a nonzero exit
 * returns. Each one records a nonzero exit, or any IOException, InterruptedException or Error
 * caught, in the LogFile when one is given, and returns false after a caught throwable.
 */
package utils.cmd;

import java.io.IOException;

import utils.LogFile;
import utils.process.ProcessUtils;

public class LaunchCMD {

    public LaunchCMD() {

    }

    /**
     * Runtime.exec splits the string form on whitespace, so an argument containing spaces cannot
     * be passed this way. Returns true whenever the process ran and exited, whatever the exit
     * code; only a caught throwable gives false. With a null log nothing is recorded.
     */
    public boolean Run(String cmd, LogFile log) throws IOException {
        try {
            System.out.println(" - Executing command: " + cmd + "\"");
            Process process = Runtime.getRuntime().exec(cmd);

            // ProcessUtils is asked for the error text, then the output text, and only after that
            // is waitFor called.
            final String Errors = ProcessUtils.ListenErrors(process, false);
            final String Outputs = ProcessUtils.ListenOutputs(process, false);
            final int Exit = process.waitFor();

            if (Exit == 0) {
                System.out.println(" - Command successfully executed.");
            } else {
                System.out.println(" - Command failed with exit code: " + Exit);
                System.out.println("<Errors>\n" + Errors + "</Errors>\n\n");
                if (log != null) {
                    // The error text captured from the process is attached to the logged Error.
                    log.addNewError(new Error("Command failed with exit code: " + Exit), Errors);
                }
            }

            System.out.println(" - Executed command -");
            System.out.println("<Outputs>\n" + Outputs + "</Outputs>\n\n");

            return true;

        } catch (IOException | InterruptedException ex) {
            // Failures to start or wait are printed and logged, not rethrown, so the caller sees
            // false.
            ex.printStackTrace();
            if (log != null) {
                log.addNewException(ex, "PyTorch script exception.");
            }

        } catch (Error e) {
            // Any Error thrown inside the try block is swallowed the same way.
            e.printStackTrace();
            if (log != null) {
                log.addNewError(e, "PyTorch script error.");
            }

        }
        return false;
    }

    /**
     * Like the string form, but env replaces the child's environment with the given name=value
     * entries, and a nonzero exit returns false. env must be non-null because it is iterated for
     * printing.
     */
    public boolean Run(String cmd, String[] env, LogFile log) throws IOException {
        try {
            System.out.println(" - Executing command: " + cmd +  "\"");
            System.out.print(" - Variables: ");
            for (String s : env) {
                System.out.print("'" + s + "' ");
            }
            System.out.println();

            Process process = Runtime.getRuntime().exec(cmd, env);
            final String Errors = ProcessUtils.ListenErrors(process, false);
            final String Outputs = ProcessUtils.ListenOutputs(process, false);
            final int Exit = process.waitFor();

            System.out.println(" - Commmand Executed.");
            // Output is printed before the exit status here, unlike the first overload.
            System.out.println("<Outputs>\n" + Outputs + "</Outputs>\n\n");

            if (Exit == 0) {
                System.out.println(" - Command successfully executed.");      
            } else {
                System.out.println(" - Command failed with exit code: " + Exit);
                System.out.println("<Errors>\n" + Errors + "</Errors>\n\n");
                if (log != null) {
                    log.addNewError(new Error("Command failed with exit code: " + Exit), Errors);
                }
                return false;
            }
            return true;

        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            if (log != null) {
                log.addNewException(ex, "PyTorch script exception.");
            }

        } catch (Error e) {
            e.printStackTrace();
            if (log != null) {
                log.addNewError(e, "PyTorch script error.");
            }

        }
        return false;
    }

    /**
     * Each element of cmd reaches the process as one argument with no whitespace splitting;
     * otherwise it behaves like the previous overload.
     */
    public boolean Run(String[] cmd, String[] env, LogFile log) throws IOException {
        try {
            System.out.print(" - Executing command: ");
            for (String s : cmd) {
                System.out.print("'" + s + "' ");
            }
            System.out.println();
            
            System.out.print(" - Variables: ");
            for (String s : env) {
                System.out.print("'" + s + "' ");
            }
            System.out.println();

            Process process = Runtime.getRuntime().exec(cmd, env);
            final String Errors = ProcessUtils.ListenErrors(process, false);
            final String Outputs = ProcessUtils.ListenOutputs(process, false);
            final int Exit = process.waitFor();

            System.out.println(" - Commmand Executed.");
            
            
            System.out.println("<Outputs>\n" + Outputs + "</Outputs>\n");

            if (Exit == 0) {
                System.out.println(" - Command successfully executed.");
                       
            } else {
                System.out.println(" - Command failed with exit code: " + Exit);
                System.out.println("<Errors>\n" + Errors + "</Errors>\n\n");
                if (log != null) {
                    log.addNewError(new Error("Command failed with exit code: " + Exit), Errors);
                }
                return false;
            }
            return true;

        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            if (log != null) {
                log.addNewException(ex, "PyTorch script exception.");
            }

        } catch (Error e) {
            e.printStackTrace();
            if (log != null) {
                log.addNewError(e, "PyTorch script error.");
            }

        }
        return false;
    }

    
}
