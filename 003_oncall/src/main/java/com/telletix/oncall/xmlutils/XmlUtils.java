/*
 * Writes a string map as a flat list of named property elements and reads that text back into a
 * map. Both directions create a new DocumentBuilder per call, so no parser is shared between
 * calls. Writing builds a DOM tree and serializes it with a default Transformer, without an XML
 * declaration.
 */
package com.telletix.oncall.xmlutils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stores a string map as XML: &lt;properties&gt;&lt;property name="key"&gt;value&lt;/property&gt;...&lt;/properties&gt;.
 * An empty map is &lt;properties/&gt;.
 */
public final class XmlUtils {

	private static final String ROOT = "properties";
	private static final String ENTRY = "property";
	private static final String NAME = "name";

	private XmlUtils() {
	}

	public static String convertMapToXml(Map<String, String> map) throws Exception {
		Document doc = newBuilder().newDocument();
		Element root = doc.createElement(ROOT);
		doc.appendChild(root);
		// Entries are written in the map's iteration order. The serializer escapes the text
		// content, so values with markup characters survive the round trip.
		for (Map.Entry<String, String> e : map.entrySet()) {
			Element entry = doc.createElement(ENTRY);
			entry.setAttribute(NAME, e.getKey());
			entry.setTextContent(e.getValue());
			root.appendChild(entry);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * The returned map is a new, mutable map.
	 */
	public static Map<String, String> convertXmlToMap(String xml) throws Exception {
		Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
		// getElementsByTagName finds property elements at any depth under the root, and the root's
		// own name is never checked.
		NodeList entries = doc.getDocumentElement().getElementsByTagName(ENTRY);
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			// A name that occurs twice keeps the value of the later element. For example, a then b
			// under the name x reads back as x mapped to b.
			map.put(entry.getAttribute(NAME), entry.getTextContent());
		}
		return map;
	}

	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}
