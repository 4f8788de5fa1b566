package utils.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import utils.cmd.LaunchCMD;

/** Child processes run and their streams read (ProcessUtils, LaunchCMD). */
class ProcessUtilsTest {

	@Test
	void readsBothStreamsOfAChildThatFillsItsOutput() {
		// If neither stream is drained while the other fills, the child blocks; the timeout turns
		// that deadlock into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			// About 1 MB on stdout, more than a pipe holds, while the caller reads stderr first.
			Process p = new ProcessBuilder("/bin/sh", "-c", "i=0; while [ $i -lt 50000 ]; do echo 0123456789abcdefghij; i=$((i+1)); done; echo oops >&2").start();
			// Reading stderr first waits for the child to end, which it reaches only if stdout is
			// drained meanwhile.
			String errors = ProcessUtils.ListenErrors(p, false);
			String outputs = ProcessUtils.ListenOutputs(p, false);
			assertEquals(0, p.waitFor());
			assertEquals("oops\n", errors);
			assertEquals(50000 * 21, outputs.length());
		});
	}

	@Test
	void launchReportsTheExitCode() throws Exception {
		LaunchCMD cmd = new LaunchCMD();
		assertTrue(cmd.Run(new String[] {"/bin/sh", "-c", "echo hello"}, new String[0], null));
		// Exit code 3 gives false; exit code 0 above gives true.
		assertEquals(false, cmd.Run(new String[] {"/bin/sh", "-c", "exit 3"}, new String[0], null));
	}
}
