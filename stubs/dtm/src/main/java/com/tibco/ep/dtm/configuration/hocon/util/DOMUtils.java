// Stand-in for the host platform's DOM helpers used when configuration is turned into the
// server's XML files. Enciphered values are written as they are, marked enciphered="true".
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DOMUtils {
	private DOMUtils() {
	}

	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {@code <param name=".." value=".."/>} */
	public static Element createParam(Document document, String name, String value) {
		Element param = document.createElement("param");
		param.setAttribute("name", name);
		param.setAttribute("value", value);
		return param;
	}

	/** {@code <param name=".." value=".." enciphered="true"/>} */
	public static Element createEncipheredParam(Document document, String name, String value) {
		Element param = createParam(document, name, value);
		param.setAttribute("enciphered", "true");
		return param;
	}

	/** {@code <tag [name=".."] value=".." enciphered="true"/>}; no name attribute for a null name. */
	public static Element createEncipheredElt(Document document, String tag, String name, String value) {
		Element element = document.createElement(tag);
		if (name != null) {
			element.setAttribute("name", name);
		}
		element.setAttribute("value", value);
		element.setAttribute("enciphered", "true");
		return element;
	}

	/** Writes the element, indented, as UTF-8 XML. */
	public static void writeDOM(Element element, OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			t.transform(new DOMSource(element), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Cannot write " + element.getTagName() + ": " + e.getMessage(), e);
		}
	}
}
