package com.jalvilia.rapiddeploy.jmx.outbound.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.control.WasJmxAttribute;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.junit.Test;

public class WebSphereJmxHelperTest {

	private static WasJmxAttribute attribute(String name, String type, boolean collection) {
		WasJmxAttribute attribute = new WasJmxAttribute();
		attribute.setName(name);
		attribute.setType(type);
		attribute.setIsCollection(collection);
		return attribute;
	}

	@Test
	public void aSnapshotValueReadsBackWithTheTypesOfTheMetaInformation() {
		AttributeList list = new AttributeList();
		list.add(new Attribute("name", "server 1"));
		list.add(new Attribute("port", 9080));
		list.add(new Attribute("enabled", Boolean.TRUE));
		list.add(new Attribute("hosts", new ArrayList<String>(Arrays.asList("a", "b"))));
		Map<String, WasJmxAttribute> meta = new HashMap<String, WasJmxAttribute>();
		meta.put("name", attribute("name", "String", false));
		meta.put("port", attribute("port", "int", false));
		meta.put("enabled", attribute("enabled", "boolean", false));
		meta.put("hosts", attribute("hosts", "String", true));

		String jython = WebSphereJmxHelper.attributeListToJythonString(list);

		assertEquals("[name \"server 1\"] [port 9080] [enabled true] [hosts [a||b]]", jython);
		assertEquals(list.asList(), WebSphereJmxHelper.jythonStringToAttributeList(jython, meta).asList());
	}

	@Test
	public void aSnapshotValueThatTheServerLeavesUnsetIsADifference() {
		AttributeList server = new AttributeList();
		server.add(new Attribute("name", "ds1"));
		AttributeList snapshot = new AttributeList(server);
		snapshot.add(new Attribute("description", "new"));

		assertTrue(WebSphereJmxHelper.isDifferenceInValues(server, snapshot));
		assertFalse(WebSphereJmxHelper.isDifferenceInValues(server, new AttributeList(server)));
	}

	@Test(expected = RapidDeployException.class)
	public void aCollectionOfAnotherTypeIsRefused() {
		Map<String, WasJmxAttribute> meta = new HashMap<String, WasJmxAttribute>();
		meta.put("ports", attribute("ports", "int", true));

		WebSphereJmxHelper.jythonStringToAttributeList("[ports [1||2]]", meta);
	}
}
