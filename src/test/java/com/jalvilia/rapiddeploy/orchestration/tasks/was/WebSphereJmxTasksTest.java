package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebSphereJmxTasksTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void clearProfile() {
		System.clearProperty("USER_INSTALL_ROOT");
	}

	private File write(String path, String content) throws Exception {
		File file = new File(dir.getRoot(), path);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void deploysToEveryTargetThenUpdatesAnApplicationAndSnapshotsTheCell() throws Exception {
		String cell = "profile/config/cells/c1/";
		write(cell + "cell.xml", "<topology.cell:Cell xmlns:topology.cell=\"urn:c\" name=\"c1\"/>");
		write(cell + "nodes/n1/node.xml", "<topology.node:Node xmlns:topology.node=\"urn:n\" name=\"n1\"/>");
		write(cell + "nodes/n1/servers/s1/server.xml", "<process:Server xmlns:process=\"urn:p\" name=\"s1\">"
				+ "<jvmEntries initialHeapSize=\"256\" maximumHeapSize=\"512\"/></process:Server>");
		write(cell + "clusters/web/cluster.xml", "<topology.cluster:ServerCluster xmlns:topology.cluster=\"urn:s\" name=\"web\">"
				+ "<members memberName=\"s1\" nodeName=\"n1\"/></topology.cluster:ServerCluster>");
		File soapProps = write("profile/properties/soap.client.props", "");
		File trustStore = write("profile/etc/DummyClientTrustFile.jks", "");
		write("profile/etc/DummyClientKeyFile.jks", "");
		File ear = new File(dir.getRoot(), "archive/shop.ear");
		try (ZipOutputStream zip = new ZipOutputStream(FileUtils.openOutputStream(ear))) {
			zip.putNextEntry(new ZipEntry("shop-web.war"));
			zip.write("web".getBytes(StandardCharsets.UTF_8));
		}
		String deploy = "<task name=\"Deploy\" class=\"" + JmxDeployFileTask.class.getName() + "\">"
				+ "<entry name=\"ADMIN_PORT\" type=\"PROPERTY\">8879</entry>"
				+ "<entry name=\"SOAP_CLIENT_PROPS_PATH\" type=\"PROPERTY\">" + soapProps + "</entry></task>";
		String deployAll = deploy.replace("</task>", "<parameter name=\"deployAll\">true</parameter></task>");
		File definition = write("was.xml", "<batchDefinition><tasks>" + deployAll + deploy
				+ "<task name=\"Snapshot\" class=\"" + SnapshotTask.class.getName() + "\">"
				+ "<parameter name=\"port\">8879</parameter><parameter name=\"username\">admin</parameter>"
				+ "<parameter name=\"password\">admin</parameter><parameter name=\"keyStorePath\">" + trustStore + "</parameter>"
				+ "<parameter name=\"keyStorePassword\">WebAS</parameter><parameter name=\"trustStorePath\">" + trustStore + "</parameter>"
				+ "<parameter name=\"trustStorePassword\">WebAS</parameter><parameter name=\"saveOnTarget\">true</parameter>"
				+ "<parameter name=\"snapshotDirectory\">" + new File(dir.getRoot(), "snapshots") + "</parameter></task>"
				+ "</tasks></batchDefinition>");
		System.setProperty("USER_INSTALL_ROOT", new File(dir.getRoot(), "profile").getAbsolutePath());

		int rc = new JobRunner("was", null).main(new String[] { "definition=" + definition, "log4j=none", "server=was01",
				"environment=web", "application=shop", "archiveRoot=" + ear.getParent() });

		assertEquals(0, rc);
		File[] snapshots = new File(dir.getRoot(), "snapshots").listFiles();
		assertEquals(1, snapshots.length);
		String xml;
		try (ZipFile zip = new ZipFile(snapshots[0])) {
			ZipEntry entry = zip.entries().nextElement();
			xml = IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8);
		}
		assertTrue(xml, xml.contains("<key>[cells/c1/applications/shop.ear/deployments/shop|deployment.xml][Deployment||shop]</key>"));
		assertTrue(xml, xml.contains("[binariesURL \"" + ear + "\"] [deploymentTargets \"WebSphere:cell=c1,cluster=web+WebSphere:cell=c1,node=n1,server=s1\"]"));
		assertTrue(xml, xml.contains("[Cell||c1//R||nodes||Node||n1//R||servers||Server||s1//A||jvmEntries||JvmEntries||JvmEntries]</key>"));
		assertTrue(xml, xml.contains("<value>[initialHeapSize 256] [maximumHeapSize 512]</value>"));
	}

	@Test
	public void deployingToAllLeavesOutTheNodeAgentsAndTheDeploymentManagerAndAMappingMayHaveSpaces() throws Exception {
		String cell = "profile/config/cells/c1/";
		write(cell + "cell.xml", "<topology.cell:Cell xmlns:topology.cell=\"urn:c\" name=\"c1\"/>");
		write(cell + "nodes/dm/node.xml", "<topology.node:Node xmlns:topology.node=\"urn:n\" name=\"dm\"/>");
		write(cell + "nodes/dm/servers/dmgr/server.xml", "<process:Server xmlns:process=\"urn:p\" name=\"dmgr\"/>");
		write(cell + "nodes/n1/node.xml", "<topology.node:Node xmlns:topology.node=\"urn:n\" name=\"n1\"/>");
		write(cell + "nodes/n1/servers/nodeagent/server.xml", "<process:Server xmlns:process=\"urn:p\" name=\"nodeagent\"/>");
		write(cell + "nodes/n1/servers/s1/server.xml", "<process:Server xmlns:process=\"urn:p\" name=\"s1\"/>");
		File soapProps = write("profile/properties/soap.client.props", "");
		File trustStore = write("profile/etc/DummyClientTrustFile.jks", "");
		write("profile/etc/DummyClientKeyFile.jks", "");
		File ear = new File(dir.getRoot(), "archive/shop.ear");
		try (ZipOutputStream zip = new ZipOutputStream(FileUtils.openOutputStream(ear))) {
			zip.putNextEntry(new ZipEntry("shop-web.war"));
		}
		File definition = write("was.xml", "<batchDefinition><tasks><task name=\"Deploy\" class=\"" + JmxDeployFileTask.class.getName() + "\">"
				+ "<entry name=\"ADMIN_PORT\" type=\"PROPERTY\">8879</entry><entry name=\"SOAP_CLIENT_PROPS_PATH\" type=\"PROPERTY\">"
				+ soapProps + "</entry><parameter name=\"deployAll\">true</parameter></task>"
				+ "<task name=\"Update\" class=\"" + JmxDeployFileTask.class.getName() + "\"><entry name=\"ADMIN_PORT\" type=\"PROPERTY\">8879"
				+ "</entry><entry name=\"TARGET_MAPPINGS\" type=\"PROPERTY\">shop = s1</entry><entry name=\"SOAP_CLIENT_PROPS_PATH\" "
				+ "type=\"PROPERTY\">" + soapProps + "</entry></task>"
				+ "<task name=\"Snapshot\" class=\"" + SnapshotTask.class.getName() + "\"><parameter name=\"port\">8879</parameter>"
				+ "<parameter name=\"username\">admin</parameter><parameter name=\"password\">admin</parameter>"
				+ "<parameter name=\"keyStorePath\">" + trustStore + "</parameter><parameter name=\"keyStorePassword\">WebAS</parameter>"
				+ "<parameter name=\"trustStorePath\">" + trustStore + "</parameter><parameter name=\"trustStorePassword\">WebAS</parameter>"
				+ "<parameter name=\"saveOnTarget\">true</parameter><parameter name=\"snapshotDirectory\">"
				+ new File(dir.getRoot(), "snapshots") + "</parameter></task></tasks></batchDefinition>");
		System.setProperty("USER_INSTALL_ROOT", new File(dir.getRoot(), "profile").getAbsolutePath());

		assertEquals(0, new JobRunner("was", null).main(new String[] { "definition=" + definition, "log4j=none", "server=was01",
				"environment=web", "application=shop", "archiveRoot=" + ear.getParent() }));
		String xml;
		try (ZipFile zip = new ZipFile(new File(dir.getRoot(), "snapshots").listFiles()[0])) {
			xml = IOUtils.toString(zip.getInputStream(zip.entries().nextElement()), StandardCharsets.UTF_8);
		}
		assertTrue(xml, xml.contains("[deploymentTargets \"WebSphere:cell=c1,node=n1,server=s1\"]"));
	}
}
