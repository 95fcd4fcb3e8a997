package com.jalvilia.rapiddeploy.utilities.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlRoundTripTest {

	@XmlRootElement(name = "item")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Item {
		String name;
		String script;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void objectSurvivesFileRoundTripWithCdata() throws Exception {
		Item item = new Item();
		item.name = "a & b";
		item.script = "if (x < 1) {}";
		File file = new File(tmp.getRoot(), "dir/item.xml");
		String xml = ObjectToXMLFileWriter.objectToXml(item, file, true, "script", true);
		assertTrue(xml.contains("<![CDATA[if (x < 1) {}]]>"));
		Item read = XMLFileToObjectReader.xmlToObject(Item.class, file);
		assertEquals("a & b", read.name);
		assertEquals(item.script, read.script);
	}

	@Test
	public void strictReadRejectsUnknownElements() throws Exception {
		String xml = "<item><name>n</name><extra>1</extra></item>";
		assertEquals("n", XMLFileToObjectReader.xmlToObject(Item.class, xml).name);
		try {
			XMLFileToObjectReader.xmlToObject(Item.class, xml, true);
			throw new AssertionError("strict read accepted an unknown element");
		} catch (XMLToObjectException expected) {
			// expected
		}
	}
}
