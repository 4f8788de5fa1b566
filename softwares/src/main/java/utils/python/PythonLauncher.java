/*
 * Runs a Python script as a child process and reports success as a boolean, logging failures to an
 * optional LogFile instead of throwing. The text overload writes the script to disk, creating
 * parent folders, then hands the file to the File overload. That overload builds the command
 * array, waits for the process to end and judges it by exit code. Console streams are flushed
 * around each run so the launcher's messages stay in order with the child's captured text.
 */
package utils.python;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import utils.LogFile;
import utils.process.ProcessUtils;

public class PythonLauncher {

    /**
     * Interpreter executable placed first in every command array.
     */
    private final String Python_Path;

    public PythonLauncher(String Python_Path) {
        this.Python_Path = Python_Path;
    }

    public boolean Run(String ScriptFile, StringBuilder ScriptText, String options, LogFile log, boolean DeleteAfterUse) throws IOException {
        File script = new File(ScriptFile);
        File dir = script.getParentFile();

        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        boolean success = false;

        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(script))) {
            // Bytes are written as ISO-8859-1, so any character outside that charset becomes '?'
            // in the file.
            dos.write(ScriptText.toString().getBytes("ISO-8859-1"));
            dos.close();
            System.out.println("Python Launcher - Script successfully written.");

            // The inner call is told not to delete, so deletion happens once, in the finally
            // below, which also runs when the write itself failed.
            success = Run(script, options, log, false);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (log != null) {
                log.addNewException(ex, "Python Launcher - Python script exception.");
            }
            success = false;
        } catch (Error e) {
            e.printStackTrace();
            if (log != null) {
                log.addNewError(e, "Python Launcher - Python script error");
            }
            success = false;
        } finally {
            if (DeleteAfterUse) {
                script.delete();
            }
            dir = null;
            script = null;
        }

        System.out.flush();
        System.err.flush();

        return success;
    }

    public boolean Run(File Script, String options, LogFile log, boolean DeleteAfterUse) throws IOException {

        try {
            // Options are split on single spaces and placed between the interpreter and the
            // script, e.g. "-u -B" gives {Python_Path, "-u", "-B", absolute script path}; null
            // options give only the interpreter and the script.
            String[] opt = (options != null ? options.split(" ") : null);
            String[] cmd;

            if (opt == null) {
                cmd = new String[]{Python_Path, Script.getAbsolutePath()};
            } else {
                cmd = new String[opt.length + 2];
                cmd[0] = this.Python_Path;
                System.arraycopy(opt, 0, cmd, 1, opt.length);
                cmd[cmd.length - 1] = Script.getAbsolutePath();
            }

            System.out.print("Python Launcher - Running command: ");
            for (int i = 0; i < cmd.length - 1; i++) {
                System.out.print(cmd[i] + " ");
            }
            System.out.println(" \"" + cmd[cmd.length - 1] + "\"");

            System.out.flush();

            // Passing an array runs the interpreter directly without a shell, so the path needs no
            // quoting; the quotes printed above are for display only.
            Process process = Runtime.getRuntime().exec(cmd);

            String Errors = ProcessUtils.ListenErrors(process, false);
            String Outputs = ProcessUtils.ListenOutputs(process, false);

            // Blocks until the child exits; a nonzero code is logged with the collected error text
            // as the message.
            int Exit = process.waitFor();

            System.out.println("Python Launcher -");
            System.out.println("<Outputs>\n" + Outputs + "</Outputs>\n");

            if (Exit == 0) {
                System.out.println("Python Launcher - Python script successfully executed.");
                return true;
            } else {
                System.out.println("Python Launcher - Python script failed with exit code: " + Exit);
                System.out.println("<Errors>\n" + Errors + "</Errors>\n\n");

                if (log != null) {
                    log.addNewError(new Error("Python script failed with exit code: " + Exit), Errors);
                }
                return false;
            }
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            if (log != null) {
                log.addNewException(ex, "PyTorch script exception.");
            }
            return false;
        } catch (Error e) {
            e.printStackTrace();
            if (log != null) {
                log.addNewError(e, "PyTorch script error.");
            }
            return false;
        } finally {
            if (DeleteAfterUse) {
                Script.delete();
            }
        }
    }
}
