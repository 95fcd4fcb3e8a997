package com.jalvilia.rapiddeploy.domain.control;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConfigurationDataTest {

	private static ConfigurationData node(String name, ConfigurationData... children) {
		ConfigurationData data = new ConfigurationData();
		data.setNode(name);
		for (ConfigurationData child : children) {
			data.addConfigurationData(child);
		}
		return data;
	}

	private static List<String> names(ConfigurationData data) {
		List<String> names = new ArrayList<String>();
		for (ConfigurationData child : data.getConfigurationData()) {
			names.add(child.getNode());
		}
		return names;
	}

	@Test
	public void aNewTreeTakesTheOrderOfTheExistingOneWithItsOwnNodesLast() {
		ConfigurationData existing = node("root", node("x", node("x2"), node("x1")), node("y"));
		ConfigurationData newer = node("root", node("y"), node("z"), node("x", node("x1"), node("x3"), node("x2")));

		newer.preOrderTree(existing);

		assertEquals("[x, y, z]", names(newer).toString());
		assertEquals("[x2, x1, x3]", names(newer.getConfigurationData().get(0)).toString());
	}

	@Test
	public void sortingOrdersNodesAndPropertiesThroughTheTreeAndSurvivesXml() {
		ConfigurationData child = node("b");
		List<EnvironmentProperty> properties = new ArrayList<EnvironmentProperty>();
		properties.add(new EnvironmentProperty("port", "80"));
		properties.add(new EnvironmentProperty("host", "web01"));
		child.setConfigurationList(properties);
		ConfigurationData root = node("root", child, node("a"));

		root.sortAll();
		ConfigurationData read = XMLFileToObjectReader.xmlToObject(ConfigurationData.class, ObjectToXMLFileWriter.objectToXml(root, true));

		assertEquals("[a, b]", names(read).toString());
		assertEquals("host", read.getConfigurationData().get(1).getConfigurationList().get(0).getKey());
		assertEquals("80", read.getConfigurationData().get(1).getConfigurationList().get(1).getValue());
	}
}
