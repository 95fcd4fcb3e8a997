package com.jalvilia.rapiddeploy.utilities.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Pretty-prints XML.
 */
public class XmlFormatter {

	/** The XML indented by two spaces per level. */
	public static String format(String xml) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml.replaceAll(">\\s+<", "><"))), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new RapidDeployException("Not well-formed XML: " + e.getMessage(), e);
		}
	}
}
