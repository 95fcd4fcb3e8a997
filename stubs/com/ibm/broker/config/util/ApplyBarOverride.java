// Stand-in for the BAR override tool of the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): sets the override attribute of the configurable properties of META-INF/broker.xml in the BAR file.
package com.ibm.broker.config.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApplyBarOverride {

	private static final Log log = LogFactory.getLog(ApplyBarOverride.class);
	private static final String BROKER_XML = "META-INF/broker.xml";

	/**
	 * Arguments: -b BAR file, -p properties (uri=value per line), -v trace file; others are accepted and ignored.
	 * Returns 0 when broker.xml was rewritten, 1 otherwise (the reason is in the trace file).
	 */
	public static int execute(String[] args) {
		String bar = null, properties = null, trace = null;
		for (int i = 0; i < args.length - 1; i++) {
			if ("-b".equals(args[i])) bar = args[i + 1];
			if ("-p".equals(args[i])) properties = args[i + 1];
			if ("-v".equals(args[i])) trace = args[i + 1];
		}
		List<String> report = new ArrayList<String>();
		int rc = 0;
		try {
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			try (ZipFile zip = new ZipFile(bar)) {
				Enumeration<? extends ZipEntry> e = zip.entries();
				while (e.hasMoreElements()) {
					ZipEntry entry = e.nextElement();
					try (InputStream in = zip.getInputStream(entry)) {
						entries.put(entry.getName(), IOUtils.toByteArray(in));
					}
				}
			}
			if (!entries.containsKey(BROKER_XML)) {
				throw new IOException("The BAR file " + bar + " holds no " + BROKER_XML);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(entries.get(BROKER_XML)));
			NodeList elements = doc.getElementsByTagName("*");
			for (String line : FileUtils.readLines(new File(properties), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (line.trim().isEmpty() || line.trim().startsWith("#") || eq < 0) {
					continue;
				}
				String uri = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				boolean found = false;
				for (int i = 0; i < elements.getLength(); i++) {
					Element element = (Element) elements.item(i);
					if (uri.equals(element.getAttribute("uri"))) {
						element.setAttribute("override", value);
						found = true;
					}
				}
				report.add((found ? "Overridden " : "Not found in " + BROKER_XML + ": ") + uri + "=" + value);
			}
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
			entries.put(BROKER_XML, xml.toByteArray());
			File rewritten = new File(bar + ".new");
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(rewritten))) {
				for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
					out.putNextEntry(new ZipEntry(entry.getKey()));
					out.write(entry.getValue());
					out.closeEntry();
				}
			}
			Files.move(rewritten.toPath(), new File(bar).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			report.add("Failed: " + e.getMessage());
			rc = 1;
		}
		for (String line : report) {
			log.info("BAR override stand-in (" + new File(bar).getName() + "): " + line);
		}
		if (trace != null) {
			try (OutputStream out = new FileOutputStream(trace)) {
				IOUtils.writeLines(report, "\n", out, StandardCharsets.UTF_8);
			} catch (IOException e) {
				log.warn("Cannot write the trace file " + trace + ": " + e.getMessage());
			}
		}
		return rc;
	}
}
