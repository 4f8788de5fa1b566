/*
 * Checks that FindName2 drops a folder prefix and an extension, and returns a bare name unchanged.
 */
package utils.strings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** File name parts taken by StringToolsImageDV. */
class StringToolsImageDVTest {

	@Test
	void findName2KeepsWholeNameWithoutExtension() {
		assertEquals("name", StringToolsImageDV.FindName2("folder/name"));
		assertEquals("name", StringToolsImageDV.FindName2("name"));
		assertEquals("img", StringToolsImageDV.FindName2("folder/img.tif"));
	}
}
