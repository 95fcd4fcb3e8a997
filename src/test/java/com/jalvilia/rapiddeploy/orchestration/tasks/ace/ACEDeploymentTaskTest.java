package com.jalvilia.rapiddeploy.orchestration.tasks.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.IntegrationNodeConnectionParameters;
import com.ibm.broker.config.proxy.LogEntry;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ACEDeploymentTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File write(String path, String content) throws Exception {
		File file = new File(dir.getRoot(), path);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void deploysTheBarWithTheOverridesOfItsNodeServerAndBar() throws Exception {
		File bar = new File(dir.getRoot(), "archive/ace/BRK1/EG1/orders.bar");
		bar.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bar))) {
			out.putNextEntry(new ZipEntry("META-INF/broker.xml"));
			out.write(("<Broker><CompiledMessageFlow name=\"OrderFlow\">"
					+ "<ConfigurableProperty uri=\"OrderFlow#HTTP Input.URLSpecifier\"/>"
					+ "<ConfigurableProperty uri=\"OrderFlow#MQ Output.queueName\"/>"
					+ "</CompiledMessageFlow></Broker>").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("OrderFlow.cmf"));
			out.write(1);
		}
		File conf = write("ace.properties", "ace.broker.names=BRK1\nace.broker.BRK1.os=Linux\nace.broker.BRK1.connection=QMB:acehost:4414\n"
				+ "ace.broker.BRK1.exectiongroups=EG1\nace.broker.BRK1.deploymentmode=cleardown\nace.broker.BRK1.version=12.0\n");
		File overrides = write("overrides.properties",
				"override.broker.BRK1.executiongroup.EG1.barfile.orders=OrderFlow#HTTP Input.URLSpecifier=/orders/v2\n"
				+ "override.broker.BRK1.executiongroup.EG1.barfile.orders=*#MQ Output.queueName=ORDERS.OUT\n"
				+ "override.broker.BRK1.executiongroup.EG2.barfile.orders=*#HTTP Input.URLSpecifier=/eg2\n"
				+ "override.broker.BRK2.executiongroup.EG1.barfile.orders=OrderFlow#MQ Output.queueName=BRK2.OUT\n"
				+ "httplistener.broker.BRK1=HTTPConnector/port=7800\n"
				+ "httplistener.broker.BRK2=HTTPConnector/port=7900\n");
		File definition = write("deploy.xml", "<batchDefinition><tasks>"
				+ "<task name=\"Deploy\" class=\"" + ACEDeploymentTask.class.getName() + "\">"
				+ "<parameter name=\"aceMaintainOperation\">updateBroker</parameter>"
				+ "<parameter name=\"aceMaintainDataRootRelativePath\">ace</parameter>"
				+ "<parameter name=\"configurationPropertyFilePath\">" + conf + "</parameter>"
				+ "<parameter name=\"searchReplacePropertyFilePath\">" + overrides + "</parameter>"
				+ "</task></tasks></batchDefinition>");

		int rc = new JobRunner("ace", null).main(new String[] { "definition=" + definition, "log4j=none",
				"archiveRoot=" + new File(dir.getRoot(), "archive") });

		assertEquals(0, rc);
		assertEquals("OrderFlow#HTTP Input.URLSpecifier=/orders/v2\n",
				FileUtils.readFileToString(new File(bar.getParentFile(), "orders_overrides.props"), StandardCharsets.UTF_8));
		String brokerXml;
		try (ZipFile zip = new ZipFile(bar)) {
			brokerXml = IOUtils.toString(zip.getInputStream(zip.getEntry("META-INF/broker.xml")), StandardCharsets.UTF_8);
		}
		assertTrue(brokerXml, brokerXml.contains("override=\"/orders/v2\" uri=\"OrderFlow#HTTP Input.URLSpecifier\""));
		assertTrue(brokerXml, brokerXml.contains("override=\"ORDERS.OUT\" uri=\"OrderFlow#MQ Output.queueName\""));
		BrokerProxy node = BrokerProxy.getInstance(new IntegrationNodeConnectionParameters("acehost", 4414));
		assertNotNull(node.getExecutionGroupByName("EG1"));
		List<LogEntry> log = Collections.list(node.getLog().elements());
		assertTrue(log.toString(), log.toString().contains("BAR file orders.bar deployed to integration server EG1 (replacing its contents)"));
		assertTrue(log.toString(), log.toString().contains("HTTP listener property HTTPConnector/port set to 7800"));
		assertTrue(log.toString(), !log.toString().contains("7900"));
	}
}
