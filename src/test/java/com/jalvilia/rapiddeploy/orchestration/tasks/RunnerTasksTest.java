package com.jalvilia.rapiddeploy.orchestration.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tasks run from an orchestration by the runner that write files for a product: the SOAP client
 * settings of a WebSphere profile, a Liberty server.xml, an expanded war in the temporary folder and a
 * WebSphere profile created through manageprofiles.
 */
public class RunnerTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void soapClientPropertiesGetTheUserAndTheXorPassword() throws Exception {
		File props = new File(tmp.getRoot(), "profile/properties/soap.client.props");
		FileUtils.write(props, "com.ibm.SOAP.securityEnabled=false\ncom.ibm.SOAP.loginUserid=\ncom.ibm.SOAP.loginPassword=\n", StandardCharsets.UTF_8);

		assertEquals(0, run("<task name=\"Soap\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.binary.SecureSoapProps\">"
				+ param("profilePath", tmp.getRoot() + "/profile") + param("adminUserName", "wasadmin") + param("adminPassword", "secret") + "</task>"));
		assertEquals("com.ibm.SOAP.securityEnabled=true\ncom.ibm.SOAP.loginUserid=wasadmin\ncom.ibm.SOAP.loginPassword={xor}LDo8LTor\n",
				FileUtils.readFileToString(props, StandardCharsets.UTF_8));
	}

	@Test
	public void libertyServerXmlIsWrittenFromTheParameters() throws Exception {
		File install = tmp.newFolder("wlp");
		script(new File(install, "bin/server"), "exit 0");
		File serverXml = new File(tmp.getRoot(), "usr/servers/web/server.xml");
		FileUtils.write(serverXml, "<server/>", StandardCharsets.UTF_8);

		assertEquals(0, run("<task name=\"Liberty\" class=\"com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.tasks.CreateOrUpdateServerTask\">"
				+ param("wlpUserDir", tmp.getRoot() + "/usr") + param("wlpInstallDir", install.getPath()) + param("serverName", "web")
				+ param("hostname", "127.0.0.1") + param("httpPort", "9080") + param("httpsPort", "9443") + param("featureList", "servlet-4.0, jsp-2.3")
				+ param("appLocation", "shop.war") + param("appContextRoot", "/shop") + "</task>"));
		String xml = FileUtils.readFileToString(serverXml, StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<feature>jsp-2.3</feature>"));
		assertTrue(xml, xml.contains("<application location=\"shop.war\" context-root=\"/shop\"/>"));
	}

	@Test
	public void warIsExpandedInsideTheTemporaryFolder() throws Exception {
		File archiveRoot = tmp.newFolder("archive");
		com.jalvilia.rapiddeploy.orchestration.binary.BinaryInstallHelperTest.zip(new File(archiveRoot, "shop.war"), "WEB-INF/web.xml");
		File tmpDir = tmp.newFolder("tmp");
		String saved = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmpDir.getPath());
		try {
			assertEquals(0, run("<task name=\"Expand\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.WarExpanderTask\">"
					+ param("operation", "expand") + param("warFileRelativePath", "shop.war") + "</task>", "archiveRoot=" + archiveRoot));
		} finally {
			System.setProperty("java.io.tmpdir", saved);
		}
		File[] expanded = tmpDir.listFiles();
		assertEquals(1, expanded.length);
		assertTrue(new File(expanded[0], "WEB-INF/web.xml").isFile());
	}

	@Test
	public void aCollapseThatCannotCompressKeepsTheWar() throws Exception {
		File archiveRoot = tmp.newFolder("archive");
		File war = new File(archiveRoot, "shop.war");
		FileUtils.write(war, "war", StandardCharsets.UTF_8);

		assertEquals(255, run("<task name=\"Collapse\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.WarExpanderTask\">"
				+ param("operation", "collapse") + param("warFileRelativePath", "shop.war") + param("destination", tmp.getRoot() + "/gone")
				+ "</task>", "archiveRoot=" + archiveRoot));
		assertEquals("war", FileUtils.readFileToString(war, StandardCharsets.UTF_8));
	}

	@Test
	public void initialisationReplacesTheKeysInAFileRenamedByAnEarlierKey() throws Exception {
		File deployDir = tmp.newFolder("deploy");
		FileUtils.write(new File(deployDir, "conf/@@APP@@.properties"), "db=@@DB@@", StandardCharsets.UTF_8);
		DataDictionary dictionary = new DataDictionary(tmp.getRoot() + "/data-dictionary.xml");
		dictionary.getEntries().add(new DictionaryEntry("@@APP@@", "shop", EntryType.STRING, false, null));
		dictionary.getEntries().add(new DictionaryEntry("@@DB@@", "db01", EntryType.STRING, false, null));
		dictionary.addTarget("web01.test.shop");
		dictionary.writeFile();

		assertEquals(0, run("<task name=\"Initialise\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask\"/>",
				"server=web01", "environment=test", "application=shop", "deployDir=" + deployDir, "dictionary=" + tmp.getRoot() + "/data-dictionary.xml"));
		assertEquals("db=db01", FileUtils.readFileToString(new File(deployDir, "conf/shop.properties"), StandardCharsets.UTF_8));
	}

	@Test
	public void aCollapseWithNoExpandedDirectoryOrAFailedExpanderKeepsTheEar() throws Exception {
		File archiveRoot = tmp.newFolder("archive");
		File ear = new File(archiveRoot, "shop.ear");
		FileUtils.write(ear, "ear", StandardCharsets.UTF_8);
		File expander = new File(tmp.getRoot(), "bin/EARExpander.sh");
		script(expander, "exit 0");
		String task = "<task name=\"Collapse\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.EarExpanderWebSphereTask\">"
				+ param("earExpanderPath", expander.getPath()) + param("earFileRelativePath", "shop.ear") + param("operation", "collapse")
				+ "</task>";

		assertEquals(255, run(task, "archiveRoot=" + archiveRoot));
		assertTrue(ear.isFile());

		script(expander, "exit 1");
		assertEquals(255, run(task, "archiveRoot=" + archiveRoot, "expandedWarOrEar=" + tmp.newFolder("expanded")));
		assertEquals("ear", FileUtils.readFileToString(ear, StandardCharsets.UTF_8));
	}

	@Test
	public void manageProfilesRunsWithoutUserId() throws Exception {
		File install = tmp.newFolder("AppServer");
		File calls = new File(tmp.getRoot(), "calls.txt");
		script(new File(install, "bin/manageprofiles.sh"), "echo \"$@\" >> " + calls);

		assertEquals(0, run("<task name=\"Profile\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.was.IbmWebsphereManageProfileTask\">"
				+ param("installPath", install.getPath()) + param("manageProfileAction", "create") + param("tmpPath", tmp.getRoot().getPath())
				+ param("profileName", "AppSrv25") + "</task>"));
		String lines = FileUtils.readFileToString(calls, StandardCharsets.UTF_8);
		assertTrue(lines, lines.startsWith("-listProfiles\n-response "));
	}

	@Test
	public void wasBaseInstallRemovesItsResponseFile() throws Exception {
		File archiveRoot = tmp.newFolder("base");
		File work = tmp.newFolder("work");
		script(new File(archiveRoot, "bin/install.sh"), "exit 0");

		assertEquals(0, run("<task name=\"Base\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.was.IbmWebsphereBaseInstallTask\">"
				+ param("installPath", tmp.getRoot() + "/WAS") + param("tmpPath", work.getPath()) + param("adminPassword", "secret") + "</task>",
				"archiveRoot=" + archiveRoot));
		assertEquals(0, work.list().length);
	}

	@Test
	public void uninstallWasEmptiesTheInstallWithTheProfilesUnderIt() throws Exception {
		File install = tmp.newFolder("WAS");
		FileUtils.write(new File(install, "profiles/OldSrv01/config/cell.xml"), "<cell/>", StandardCharsets.UTF_8);
		FileUtils.write(new File(install, "properties/version/WAS.product"), "<product><version>8.5.5.0</version></product>", StandardCharsets.UTF_8);
		script(new File(install, "bin/manageprofiles.sh"), "[ \"$1\" = -listProfiles ] && echo '[OldSrv01]' || echo " + install + "/profiles/OldSrv01");

		assertEquals(0, run("<task name=\"Uninstall\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.binary.UninstallWASTask\">"
				+ param("installPath", install.getPath()) + param("overrideUser", "true") + param("failOnError", "true") + "</task>"));
		assertEquals(0, install.list().length);
	}

	private static String param(String name, String value) {
		return "<parameter name=\"" + name + "\">" + value + "</parameter>";
	}

	private static void script(File file, String body) throws Exception {
		FileUtils.write(file, "#!/bin/sh\n" + body + "\n", StandardCharsets.UTF_8);
		file.setExecutable(true);
	}

	private int run(String tasks, String... jobParams) throws Exception {
		File definition = tmp.newFile();
		FileUtils.write(definition, "<batchDefinition><tasks>" + tasks + "</tasks></batchDefinition>", StandardCharsets.UTF_8);
		String[] args = new String[3 + jobParams.length];
		args[0] = "definition=" + definition;
		args[1] = "log4j=none";
		args[2] = "name=tasks";
		System.arraycopy(jobParams, 0, args, 3, jobParams.length);
		return new JobRunner("tasks", null).main(args);
	}
}
