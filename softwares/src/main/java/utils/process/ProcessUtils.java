package utils.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Reads the output and error streams of a child process. The first call on a process starts reading
 * both streams at the same time, each in its own thread, so that a child filling one stream cannot
 * block while the other one is being read; each call then waits for the end of its stream.
 */
public class ProcessUtils {

    /**
     * Weak keys let an entry go once the Process object is unreachable. WeakHashMap is not
     * thread-safe, so it is only touched inside the synchronized Listen.
     */
    private static final Map<Process, CompletableFuture<String>[]> listeners = new WeakHashMap<>();

    /**
     * Waits for the end of the error stream of a process.
     * @param process the child process.
     * @param echo if true, the lines are also printed on System.err as they come.
     * @return the text written by the process on its error stream.
     * @throws IOException if the stream cannot be read.
     */
    public static String ListenErrors(Process process, boolean echo) throws IOException {
        // The echo flag only matters on the first call for a process. Later calls reuse the
        // readers started then, whatever echo they pass.
        return Get(Listen(process, echo)[1]);
    }

    /**
     * Waits for the end of the output stream of a process.
     * @param process the child process.
     * @param echo if true, the lines are also printed on System.out as they come.
     * @return the text written by the process on its output stream.
     * @throws IOException if the stream cannot be read.
     */
    public static String ListenOutputs(Process process, boolean echo) throws IOException {
        return Get(Listen(process, echo)[0]);
    }

    /** The readers of the output [0] and error [1] streams of a process, started on the first call. */
    @SuppressWarnings("unchecked")
    private static synchronized CompletableFuture<String>[] Listen(Process process, boolean echo) {
        CompletableFuture<String>[] readers = listeners.get(process);
        if (readers == null) {
            // Both readers start here together, whichever stream was asked for, so an unread
            // stream cannot fill up and stall the child.
            readers = new CompletableFuture[] {
                Read(process.getInputStream(), echo ? System.out : null),
                Read(process.getErrorStream(), echo ? System.err : null)};
            listeners.put(process, readers);
        }
        return readers;
    }

    private static CompletableFuture<String> Read(InputStream stream, PrintStream echo) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            StringBuilder sb = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line ending, so "\r\n" comes back as "\n", and a last
                    // line without an ending gains one.
                    sb.append(line).append('\n');
                    if (echo != null) echo.println(line);
                }
                result.complete(sb.toString());
            } catch (IOException ex) {
                // Wrapping keeps the IOException so Get can unwrap it and rethrow it as is.
                result.completeExceptionally(new UncheckedIOException(ex));
            }
        });
        // Daemon threads do not keep the JVM alive if a child never closes its streams.
        thread.setDaemon(true);
        thread.start();
        return result;
    }

    private static String Get(CompletableFuture<String> reader) throws IOException {
        try {
            // Blocks until the child closes the stream.
            return reader.get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading the process stream.", ex);
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof UncheckedIOException ? ((UncheckedIOException)ex.getCause()).getCause() : new IOException(ex.getCause());
        }
    }
}
