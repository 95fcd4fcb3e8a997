package com.jalvilia.rapiddeploy.orchestration.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigIHSPluginPrimaryServersTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void keepsOnlyTheClonesAmongThePrimaryServersOfTheirCluster() throws Throwable {
		File plugin = dir.newFile("plugin-cfg.xml");
		FileUtils.writeStringToFile(plugin, "<Config><ServerCluster Name=\"web_app\"><PrimaryServers>"
				+ "<Server Name=\"n1_web_app_s1\"/><Server Name=\"n1_web_app_s2\"/><Server Name=\"n2_web_app_s3\"/>"
				+ "<Server Name=\"n2_web_app_s\"/>"
				+ "</PrimaryServers></ServerCluster><ServerCluster Name=\"other\"><PrimaryServers><Server Name=\"n1_other_s9\"/>"
				+ "</PrimaryServers></ServerCluster></Config>", StandardCharsets.UTF_8);
		File result = new File(dir.getRoot(), "plugin-cfg.new.xml");
		ConfigIHSPluginPrimaryServersTask task = new ConfigIHSPluginPrimaryServersTask();
		task.putTaskParamAsString("fileLocation", plugin.getAbsolutePath());
		task.putTaskParamAsString("newFileLocation", result.getAbsolutePath());
		task.putTaskParamAsString("clones", "n1_web_app_s1 n2_web_app_s3");
		Map<String, Object> jobParams = new HashMap<String, Object>();
		task.initTask(jobParams);

		task.runTask(jobParams);

		String xml = FileUtils.readFileToString(result, StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<Server Name=\"n1_web_app_s1\" />") && xml.contains("<Server Name=\"n2_web_app_s3\" />"));
		assertFalse(xml, xml.contains("n1_web_app_s2"));
		assertFalse(xml, xml.contains("\"n2_web_app_s\""));
		assertTrue(xml, xml.contains("<Server Name=\"n1_other_s9\" />"));
	}

	@Test
	public void aMissingRequiredParameterStopsTheTaskWithItsMessage() throws Throwable {
		ModifyHeapTask task = new ModifyHeapTask();
		task.putTaskParamAsString("serverName", "server1");
		task.putTaskParamAsString("Xms", "256");
		Map<String, Object> jobParams = new HashMap<String, Object>();
		task.initTask(jobParams);
		try {
			task.runTask(jobParams);
			fail();
		} catch (Exception e) {
			assertEquals("Not all required parameters have been provided to this task.", e.getMessage());
		}
	}
}
