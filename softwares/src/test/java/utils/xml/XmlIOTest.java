/*
 * Writes a small JDOM document with XmlIO and reads it back, checking that an attribute and a text
 * survive. It then reads a document whose DOCTYPE declares an external entity: the entity must
 * either expand to empty text or make ReadJdom throw JDOMException. A missing file must throw
 * IOException.
 */
package utils.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XML write then read (XmlIO). */
class XmlIOTest {

	@TempDir
	Path dir;

	@Test
	void writesThenReadsJdom() throws Exception {
		Element root = new Element("root");
		root.addContent(new Element("child").setAttribute("id", "7").setText("value"));
		String path = dir.resolve("d.xml").toString();
		XmlIO.WriteJdom(new Document(root), Format.getRawFormat(), path);
		Element child = XmlIO.ReadJdom(path).getRootElement().getChild("child");
		assertEquals("7", child.getAttributeValue("id"));
		assertEquals("value", child.getText());
	}

	@Test
	void refusesExternalEntities() throws Exception {
		// The entity points to a local system file, and the test passes only if that file's
		// contents never appear in the element text.
		Path p = java.nio.file.Files.writeString(dir.resolve("x.xml"),
				"<!DOCTYPE r [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><r>&e;</r>");
		// The entity is not resolved: it reads as empty text, or the parser refuses the document.
		try {
			assertEquals("", XmlIO.ReadJdom(p.toString()).getRootElement().getText());
		} catch (JDOMException refused) {
			// refused: fine
		}
		assertThrows(java.io.IOException.class, () -> XmlIO.ReadJdom(dir.resolve("none.xml").toString()));
	}
}
