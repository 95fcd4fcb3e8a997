package com.jalvilia.rapiddeploy.utilities.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes objects as XML with JAXB (jakarta.xml.bind).
 */
public class ObjectToXMLFileWriter {

	public static String objectToXml(Object object) {
		return objectToXml(object, true);
	}

	public static String objectToXml(Object object, boolean formatted) {
		return objectToXml(object, formatted, null);
	}

	/**
	 * The XML of the object; the text of the elements named in cdataElements (separated by spaces) is
	 * written as CDATA sections.
	 */
	public static String objectToXml(Object object, boolean formatted, String cdataElements) {
		try {
			Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
			if (StringUtils.isBlank(cdataElements)) {
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
				StringWriter writer = new StringWriter();
				marshaller.marshal(object, writer);
				return writer.toString();
			}
			DOMResult dom = new DOMResult();
			marshaller.marshal(object, dom);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, cdataElements);
			transformer.setOutputProperty(OutputKeys.INDENT, formatted ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(dom.getNode()), new StreamResult(writer));
			return writer.toString();
		} catch (JAXBException | TransformerException e) {
			throw new RapidDeployException("Cannot write " + object.getClass().getName() + " as XML: " + e.getMessage(), e);
		}
	}

	/** Writes the formatted XML of the object to the file and returns it. */
	public static String objectToXml(Object object, File file) {
		return objectToXml(object, file, true, null, true);
	}

	/**
	 * Writes the XML of the object to the file (its directory created if needed) and returns it; an
	 * existing file is replaced only when overwrite is true.
	 */
	public static String objectToXml(Object object, File file, boolean formatted, String cdataElements, boolean overwrite) {
		if (file.exists() && !overwrite) {
			throw new RapidDeployException("The file " + file.getAbsolutePath() + " exists already.");
		}
		String xml = objectToXml(object, formatted, cdataElements);
		try {
			FileUtils.writeStringToFile(file, xml, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		return xml;
	}
}
