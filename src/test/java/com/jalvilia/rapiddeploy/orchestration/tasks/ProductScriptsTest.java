package com.jalvilia.rapiddeploy.orchestration.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.orchestration.tasks.was.WebSphereConfigPropertiesExportTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.was.WebSphereConfigPropertiesImportTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.was.jython.InstallAppTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.was9.WebSphere9ConfigPropertiesExportTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.wls12.CreateWebLogicMachineTask;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WebSphere and WebLogic tasks hand the scripts they ship and the profile built from their
 * parameters to wsadmin and WLST (here a script that records what it is given).
 */
public class ProductScriptsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File write(String path, String content) throws Exception {
		File file = new File(dir.getRoot(), path);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		file.setExecutable(true);
		return file;
	}

	private static String task(Class<?> type, String... parameters) {
		StringBuilder xml = new StringBuilder("<task name=\"" + type.getSimpleName() + "\" class=\"" + type.getName() + "\">");
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</parameter>");
		}
		return xml.append("</task>").toString();
	}

	private int run(String... tasks) throws Exception {
		File definition = write("orchestration.xml", "<batchDefinition><tasks>" + String.join("", tasks) + "</tasks></batchDefinition>");
		File archive = new File(dir.getRoot(), "archive");
		archive.mkdirs();
		return new JobRunner("scripts", null).main(new String[] { "definition=" + definition, "log4j=none",
				"archiveRoot=" + archive, "server=web01", "environment=dev", "application=shop", "deployFile=shop-1.0.zip" });
	}

	@Test
	public void webSphereTasksGiveWsadminTheirFunctionsAndProfiles() throws Exception {
		File record = new File(dir.getRoot(), "wsadmin.log");
		File wsadmin = write("was/bin/wsadmin.sh", "#!/bin/sh\necho \"wsadmin $*\" >> " + record + "\n"
				+ "for a in \"$@\"; do [ -f \"$a\" ] && cat \"$a\" >> " + record + "; done\nexit 0\n");

		assertEquals(0, run(task(InstallAppTask.class, "wasDmHome", wsadmin.getParentFile().getParent(), "cellName", "cell01",
				"nodeName", "node01", "serverName", "server1", "appName", "shop", "earLocation", "/tmp/shop.ear"),
				task(WebSphereConfigPropertiesExportTask.class, "wsadminPath", wsadmin.getPath(), "configData", "Server=server1",
						"exportFile", "server1.props")));

		String calls = FileUtils.readFileToString(record, StandardCharsets.UTF_8);
		assertTrue(calls, calls.contains("-lang jython -f ") && calls.contains("def doInstallApp():")
				&& calls.contains("installApp = \"false\"") && calls.contains("installApp = \"true\"")
				&& calls.contains("entAppName = \"shop\"") && calls.contains("earLocation = \"/tmp/shop.ear\""));
		assertTrue(calls, calls.contains("AdminTask.extractConfigProperties") && calls.contains("type = \"export\"")
				&& calls.contains("configData = \"Server=server1\"") && calls.contains("/archive/server1.props\""));
	}

	@Test
	public void webSphereDeploymentTasksLeaveTheProjectProfileToTheNextTask() throws Exception {
		File wsadmin = write("was/bin/wsadmin.sh", "#!/bin/sh\nexit 0\n");
		File profile = write("archive/jython/project_profile.py", "cellName = \"cell01\"\n");
		String deployment = task(WebSphereDeploymentTask.class, "wasDmHome", wsadmin.getParentFile().getParent(),
				"pyScriptsProjectProfileRelativePath", "jython/project_profile.py", "failOnError", "true");
		String installApp = task(InstallAppTask.class, "wasDmHome", wsadmin.getParentFile().getParent(), "cellName", "cell01",
				"serverName", "server1", "appName", "shop", "earLocation", "/tmp/shop.ear", "jythonTaskProfileFilePath", profile.getPath());

		assertEquals(0, run(deployment, deployment, installApp, installApp));
		assertTrue(profile.isFile());
	}

	@Test
	public void configPropertiesTasksLeaveTheProjectFunctionsToTheNextTask() throws Exception {
		File wsadmin = write("was/bin/wsadmin.sh", "#!/bin/sh\nexit 0\n");
		File functions = write("archive/project/configProps.py", "type = \"\"\n");

		assertEquals(0, run(task(WebSphereConfigPropertiesImportTask.class, "wsadminPath", wsadmin.getPath(), "pyScriptsFunctionRelativePath", "project/configProps.py"),
				task(WebSphere9ConfigPropertiesExportTask.class, "wsadminPath", wsadmin.getPath(), "pyScriptsFunctionRelativePath", "project/configProps.py")));
		assertTrue(functions.isFile());
	}

	@Test
	public void webLogicTasksGiveWlstTheSetupScriptAndTheirConfiguration() throws Exception {
		File record = new File(dir.getRoot(), "wlst.log");
		String standIn = new File(weblogic.WLST.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		write("wls/wlserver/server/bin/setWLSEnv.sh", "CLASSPATH=" + standIn + "\nSTUB_BIN_LOG=" + record + "\nexport CLASSPATH STUB_BIN_LOG\n");

		assertEquals(0, run(task(CreateWebLogicMachineTask.class, "wlsInstallDir", dir.getRoot() + "/wls/wlserver",
				"javaPath", System.getProperty("java.home"), "domainName", "shop_domain", "domainRootDirectory", "/srv/domains",
				"username", "weblogic", "password", "secret1", "machineName", "m1", "machineListenPort", "5556")));

		String calls = FileUtils.readFileToString(record, StandardCharsets.UTF_8);
		assertTrue(calls, calls.contains("/archive config CREATE_MACHINE_ONLY ") && calls.contains("/Deployments web01 dev shop ") && calls.contains("def createMachines():")
				&& calls.contains("domainName = \"shop_domain\"")
				&& calls.contains("Machine_1 = {\"name\": \"m1\", \"listenAddress\": \"null\", \"listenPort\": \"5556\"}"));
		assertTrue(new File(dir.getRoot(), "archive/py/templates/domain_defaults.py").isFile());
	}
}
