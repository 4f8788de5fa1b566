/*
 * Runs CityHall's simulation of 30000 games while capturing standard output. The printed counts
 * must cover every game: wins without changing near 1/3 and wins by changing near 2/3.
 */
package softwares;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CityHallTest {

	@Test
	void switchingWinsTwiceAsOften() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		// Restoring System.out in finally keeps a failure from leaving output redirected for later
		// tests.
		try { new CityHall().Compute(30000); } finally { System.setOut(old); }
		// The groups are the win count and probability for staying, then for changing.
		Matcher m = Pattern.compile("nb win = (\\d+), probability = (\\S+)\\s+nb win change = (\\d+), probability = (\\S+)").matcher(buf.toString());
		assertTrue(m.find(), buf.toString());
		assertEquals(30000, Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)));
		assertEquals(1/3., Double.parseDouble(m.group(2)), 0.02);
		assertEquals(2/3., Double.parseDouble(m.group(4)), 0.02);
	}
}
