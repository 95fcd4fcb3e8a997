package com.jalvilia.rapiddeploy.service.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import jakarta.xml.bind.JAXB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginServiceTest {

	/**
	 * A handler over the agent transport's domain, as a plugin jar would bring one.
	 */
	public static class AgentTransportData extends AbstractPluginHandler<JBossRemotingTransportDomain> {
		private static final long serialVersionUID = 1L;

		@Override
		public String getPluginName() {
			return "Agent Transport Data (v1.0.0)";
		}

		@Override
		public PluginType getPluginType() {
			return PluginType.transport;
		}

		@Override
		public String getPluginVersion() {
			return "1.0.0";
		}

		@Override
		public boolean isDefaultSelected() {
			return true;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IPluginService pluginService = PluginServiceFactory.createPluginService();

	@Test
	public void listsEveryHandlerOfTheBuildByTypeWithADefaultPerType() throws Exception {
		Set<String> inBuild = new HashSet<String>();
		for (String className : IOUtils.readLines(getClass().getClassLoader().getResourceAsStream(PluginService.PLUGIN_LIST), StandardCharsets.UTF_8)) {
			try {
				Class.forName(className);
				inBuild.add(className);
			} catch (ClassNotFoundException | LinkageError e) {
				// a handler that is not in this build
			}
		}
		Set<String> listed = new HashSet<String>();
		for (PluginType type : PluginType.values()) {
			for (IPluginFunction plugin : pluginService.getPluginsByType(type)) {
				assertEquals(type, plugin.getPluginType());
				assertTrue(plugin.getClass().getName(), StringUtils.isNoneBlank(plugin.getPluginName(), plugin.getPluginVersion()));
				assertSame(plugin, pluginService.getPluginByNameAndTypeAndVersion(plugin.getPluginName(), type, plugin.getPluginVersion()));
				listed.add(plugin.getClass().getName());
			}
			IPluginFunction byDefault = pluginService.getDefaultPluginByType(type);
			assertTrue(byDefault == null || byDefault.isDefaultSelected() && byDefault.getPluginType() == type);
		}
		assertEquals(inBuild, listed);
	}

	@Test
	public void servesTheHandlersOfAPluginJar() throws Exception {
		File jar = folder.newFile("agent-transport-data.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(PluginService.PLUGIN_LIST));
			out.write((AgentTransportData.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		List<IPluginFunction> plugins = pluginService.getPluginsFromFile(jar);
		assertEquals(1, plugins.size());
		assertEquals("Agent Transport Data (v1.0.0)", plugins.get(0).getPluginName());
		assertEquals(PluginType.transport, plugins.get(0).getPluginType());
	}

	@Test
	public void roundTripsTheAgentTransportDataWithAnEncryptedPassword() throws Exception {
		AgentTransportData handler = new AgentTransportData();
		handler.init(JBossRemotingTransportDomain.class);
		JBossRemotingTransportDomain domain = new JBossRemotingTransportDomain();
		domain.setPort(4446);
		domain.setSocketImplementation("bisocket");
		domain.setPassword("s3cret");

		StringWriter xml = new StringWriter();
		JAXB.marshal(handler.convertObjectToPluginData(domain), xml);
		assertTrue(xml.toString().contains("<fieldValue>4446</fieldValue>"));
		assertFalse(xml.toString(), xml.toString().contains("s3cret"));

		PluginData stored = JAXB.unmarshal(new StringReader(xml.toString()), PluginData.class);
		JBossRemotingTransportDomain restored = (JBossRemotingTransportDomain) handler.convertPluginDataToObject(stored);
		assertEquals(Integer.valueOf(4446), restored.getPort());
		assertEquals("bisocket", restored.getSocketImplementation());
		assertEquals("s3cret", restored.getPassword());
	}

	@Test(expected = ValidationException.class)
	public void refusesDataThatBreaksAFieldValidation() throws Exception {
		AgentTransportData handler = new AgentTransportData();
		handler.init(JBossRemotingTransportDomain.class);
		PluginData data = handler.getPluginData();
		data.setPluginDataValues(Map.of("socketImplementation", "bisocket", "port", "not a port"), true);
		handler.convertPluginDataToObject(data);
	}
}
