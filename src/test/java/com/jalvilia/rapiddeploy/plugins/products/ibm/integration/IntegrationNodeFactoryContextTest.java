package com.jalvilia.rapiddeploy.plugins.products.ibm.integration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntegrationNodeFactoryContextTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aTemplateBesideTheBarFilesIsLoaded() throws Exception {
		FileUtils.writeStringToFile(new File(dir.getRoot(), "node.xml"), "<brokerRepository><broker><brokerPhysicalName>NODE1</brokerPhysicalName>"
				+ "<connection>QMN1:127.0.0.1:4414</connection></broker></brokerRepository>", StandardCharsets.UTF_8);
		Properties configuration = new Properties();
		configuration.setProperty(IntegrationProperties.PROPERTY_BAR_FILE_LOCATIONS, dir.getRoot().getPath());
		configuration.setProperty(IntegrationProperties.PROPERTY_TEMPLATE_FILE, "node.xml");

		assertEquals("NODE1", new IntegrationNodeFactoryContext(configuration, null).createBrokerRepository().getFirstBroker().getRootFolder());
	}
}
