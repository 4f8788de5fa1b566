/*
 * Exercises LogFile in a temporary folder. One log is started, and a second start while it runs
 * must throw; then an error, an exception and a comment are added. After Stop, the single file
 * written there must contain each message and the error and exception counts. A second test checks
 * that logging an exception leaves its stack trace as it was.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A log file with errors, exceptions, comments and the closing summary (LogFile). */
class LogFileTest {

	@TempDir
	Path dir;

	@Test
	void logsAndSummarises() throws Exception {
		LogFile log = new LogFile();
		log.StartNewLog(this, dir.toString());
		assertThrows(IllegalStateException.class, () -> log.StartNewLog(this, dir.toString()));
		log.addNewError(new Error("broken"), "first comment");
		log.addNewException(new Exception("odd"));
		log.addComment("done");
		log.Stop();
		assertFalse(log.isRunning());

		File[] logs = dir.toFile().listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().startsWith("Log_LogFileTest_"));
		String text = Files.readString(logs[0].toPath());
		assertTrue(text.contains("broken") && text.contains("first comment") && text.contains("odd") && text.contains("done"));
		assertTrue(text.contains("Number of errors = 1\nNumber of exceptions = 1"));
	}

	@Test
	void loggingKeepsTheThrowSite() throws Exception {
		LogFile log = new LogFile();
		log.StartNewLog(this, dir.toString());
		// The exception is created inside a named method, so its top stack frame reads "thrown"
		// unless logging rewrites the trace.
		Exception e = thrown();
		log.addNewException(e);
		log.Stop();
		assertEquals("thrown", e.getStackTrace()[0].getMethodName());
	}

	private static Exception thrown() {
		return new Exception("odd");
	}
}
