package utils.xml;

import org.jdom2.Element;

/**
 * An object that can build itself as a jdom element.
 */
public interface Xml {
	/**
	 * How to build the object in an element.
	 * @return An xml element.
	 */
	Element Xml();
}
