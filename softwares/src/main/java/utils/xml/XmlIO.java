package utils.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlIO {
	
	/// JDOM ///
	/**
	 * Write as a pretty xml file (too much pretty for big object).
	 * @param document A jdom document.
	 * @param format A format. Can be null.
	 * @param name The file name.
	 * @throws IOException
	 */
	public static void WriteJdom(Document document, Format format, String name) throws IOException {
		XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
		output.output(document, new FileOutputStream(name));
	}
	/**
	 * Read a xml file.
	 * @param file The file name.
	 * @return The jdom document
	 * @throws IOException
	 * @throws JDOMException
	 */
	
	public static Document ReadJdom(String file) throws IOException, JDOMException {
		SAXBuilder sxb = new SAXBuilder();
		// Do not resolve external entities or load external DTDs
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This Apache parser feature stops the DTD from being fetched, even though no validation
		// is done.
		sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return sxb.build(new File(file));
	}
	
	/// XStream ///
	/**
	 * Write with xstream (with a StaxDriver).
	 * @param object The object to write.
	 * @param name The file name.
	 * @throws FileNotFoundException
	 */
	public static void WriteXStream(Object object, String name) throws FileNotFoundException {
		// ReadXStream builds the same StaxDriver-backed XStream, so files written here can be read
		// back with it.
		XStream xstream = new XStream(new StaxDriver());
		xstream.toXML(object, new FileOutputStream(name));

		xstream = null;
	}
	/**
	 * Read with xstream.
	 * @param file The file name.
	 * @return The read object.
	 * @throws IOException
	 */
	public static Object ReadXStream(String file) throws IOException {
		XStream xstream = new XStream(new StaxDriver());
		return xstream.fromXML(new FileInputStream(file));
	}
	
	/// Colorful output ///
	/**
	 * Write the Document in an (colorfull) output stylized.
	 * @param document A xml document.
	 */
	public static void Display(Document document) {
		// The root starts with no margin, and each nesting level adds one tab.
		Display(document.getRootElement(), "", "\t");
	}
	/**
	 * Write the given element on the display output, with ANSI colors:
	 * tags in magenta, element names in blue, attribute names in black,
	 * attribute values in red between green quotes.
	 * @param element The element to be display.
	 * @param marge The marge.
	 * @param increment The increment to allow shift to the right in the output when scanning the element recursively.
	 */
	public static void Display(Element element, String marge, String increment) {
		System.out.print(marge + "\u001b[35m" + "<" + "\u001b[34m" + element.getName());
		// Children are read first because the self-closing decision below needs them.
		List<Element> children = element.getChildren();
		if(element.hasAttributes()) {
			System.out.print(" ");
			List<Attribute> attributes = element.getAttributes();
			Iterator<Attribute> iteratt = attributes.iterator();
			while(iteratt.hasNext()) {
				Attribute att = iteratt.next();
				System.out.print("\u001b[30m" + att.getName() + "=" + "\u001b[32m" + "\"" + "\u001b[31m" + att.getValue() + "\u001b[32m" + "\" ");
				att = null;
			}
			// getValue joins the text of all descendants, so with no children it is just this
			// element's text. Only elements with attributes are self-closed here.
			if(children.isEmpty() && element.getValue().isEmpty())
				System.out.print("\u001b[35m" + "/");
		}
		System.out.print("\u001b[35m" + ">");
		// A line break follows the opening tag only when children follow, so leaf text stays on
		// the same line.
		if(!children.isEmpty())
			System.out.println();

		Iterator<Element> iterchildren = children.iterator();
		while(iterchildren.hasNext())
			Display(iterchildren.next(), marge + increment, increment);

		// A leaf with text closes on its own line with no indent. A parent's closing tag is
		// indented by marge to line up with its opening tag.
		if(children.isEmpty()) {
			System.out.print(element.getValue());
			if(!element.getValue().isEmpty())
				System.out.println("\u001b[35m" + "</" + "\u001b[34m" + element.getName() + "\u001b[35m" + ">");
			else
				System.out.println();
		}else
			System.out.println(marge + "\u001b[35m" + "</" + "\u001b[34m" + element.getName() + "\u001b[35m" + ">");		
	}
}
