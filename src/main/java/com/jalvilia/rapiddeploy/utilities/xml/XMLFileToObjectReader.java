package com.jalvilia.rapiddeploy.utilities.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

/**
 * Reads objects from XML with JAXB (jakarta.xml.bind). With strict, any element or attribute the class
 * does not map fails the read; otherwise such content is skipped.
 */
public class XMLFileToObjectReader {

	/** As xmlToObject(clazz, xml, false), with a failure thrown as RapidDeployException. */
	public static <T> T xmlToObject(Class<T> clazz, String xml) {
		try {
			return xmlToObject(clazz, xml, false);
		} catch (XMLToObjectException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	public static <T> T xmlToObject(Class<T> clazz, String xml, boolean strict) throws XMLToObjectException {
		if (xml == null) {
			throw new XMLToObjectException("No XML to read a " + clazz.getName() + " from.");
		}
		return unmarshal(clazz, new StreamSource(new StringReader(xml)), strict, "text");
	}

	public static <T> T xmlToObject(Class<T> clazz, File file) throws FileNotFoundException {
		return xmlToObject(clazz, file, false);
	}

	/** Reads the file; a missing file throws FileNotFoundException, an unreadable one RapidDeployException. */
	public static <T> T xmlToObject(Class<T> clazz, File file, boolean strict) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		try {
			return unmarshal(clazz, new StreamSource(file), strict, file.getAbsolutePath());
		} catch (XMLToObjectException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	private static <T> T unmarshal(Class<T> clazz, StreamSource source, boolean strict, String from) throws XMLToObjectException {
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();
			if (strict) {
				unmarshaller.setEventHandler(event -> false);
			}
			return unmarshaller.unmarshal(source, clazz).getValue();
		} catch (JAXBException e) {
			throw new XMLToObjectException("Cannot read a " + clazz.getName() + " from the XML " + from + ": "
					+ (e.getLinkedException() != null ? e.getLinkedException().getMessage() : e.getMessage()), e);
		}
	}

	/** Reads an object written by java.beans.XMLEncoder. */
	public static Object XMLDecode(Class<?> clazz, File file) throws IOException {
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null,
				clazz.getClassLoader())) {
			return clazz.cast(decoder.readObject());
		}
	}
}
