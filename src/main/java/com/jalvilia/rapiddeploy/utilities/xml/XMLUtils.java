package com.jalvilia.rapiddeploy.utilities.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Compares XML documents by their content rather than their text.
 */
public class XMLUtils {

	/** True when both documents have the same elements, attributes and text, whitespace between elements aside. */
	public static boolean identical(String xml1, String xml2) {
		return parse(xml1).isEqualNode(parse(xml2));
	}

	/** As identical, but sibling elements may stand in another order. */
	public static boolean similar(String xml1, String xml2) {
		return canonical(parse(xml1).getDocumentElement()).equals(canonical(parse(xml2).getDocumentElement()));
	}

	/** The node as text with attributes and child elements sorted, so that their order does not count. */
	private static String canonical(Node node) {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			return node.getNodeValue().trim();
		}
		List<String> attributes = new ArrayList<String>();
		if (node.getAttributes() != null) {
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				Node attribute = node.getAttributes().item(i);
				attributes.add(attribute.getNodeName() + "=" + attribute.getNodeValue());
			}
		}
		List<String> children = new ArrayList<String>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE || !canonical(child).isEmpty()) {
				children.add(canonical(child));
			}
		}
		Collections.sort(attributes);
		Collections.sort(children);
		return "<" + node.getNodeName() + attributes + ">" + children + "</" + node.getNodeName() + ">";
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			removeBlankText(document.getDocumentElement());
			document.normalizeDocument();
			return document;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new RapidDeployException("Not well-formed XML: " + e.getMessage(), e);
		}
	}

	private static void removeBlankText(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				removeBlankText(child);
			}
			child = next;
		}
	}
}
