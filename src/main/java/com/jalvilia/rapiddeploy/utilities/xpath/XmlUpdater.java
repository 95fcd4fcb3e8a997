package com.jalvilia.rapiddeploy.utilities.xpath;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sets values in XML files by XPath: for each property, every node (element or attribute) that the key
 * selects gets the value as its text, in each file of the directory selected by the Ant patterns.
 * Files where nothing matches are left untouched.
 */
public class XmlUpdater {

	private static final Log log = LogFactory.getLog(XmlUpdater.class);

	private final Properties properties;
	private final String directory;
	private final String includes;
	private final String excludes;

	public XmlUpdater(Properties properties, String directory, String includes, String excludes) {
		this.properties = properties;
		this.directory = directory;
		this.includes = includes;
		this.excludes = excludes;
	}

	public void update() {
		XPath xpath = XPathFactory.newInstance().newXPath();
		for (File file : FileServices.listFiles(new File(directory), includes, excludes)) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = factory.newDocumentBuilder().parse(file);
				int changes = 0;
				for (Map.Entry<Object, Object> property : properties.entrySet()) {
					NodeList nodes = (NodeList) xpath.evaluate(property.getKey().toString(), document, XPathConstants.NODESET);
					for (int i = 0; i < nodes.getLength(); i++) {
						nodes.item(i).setTextContent(property.getValue().toString());
						changes++;
					}
				}
				if (changes > 0) {
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
					log.info("Updated " + changes + " node(s) in " + file);
				}
			} catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException | TransformerException e) {
				throw new RapidDeployException("Cannot update " + file + ": " + e.getMessage(), e);
			}
		}
	}
}
