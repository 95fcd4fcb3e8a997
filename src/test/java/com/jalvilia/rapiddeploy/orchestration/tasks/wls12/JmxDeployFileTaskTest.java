package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.domain.weblogic10.BeaInstaller;
import com.jalvilia.rapiddeploy.domain.weblogic10.DataValue;
import com.jalvilia.rapiddeploy.domain.weblogic10.ObjectFactory;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.jmx.outbound.wls.RdWebLogicProgressListener;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.deploy.api.spi.DeploymentOptions;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.deploy.api.tools.SessionHelper;

public class JmxDeployFileTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void clearDomain() {
		System.clearProperty("DOMAIN_HOME");
	}

	private File write(String path, String content) throws Exception {
		File file = new File(dir.getRoot(), path);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	private static String task(String name, Class<?> clazz, String mappings) {
		return "<task name=\"" + name + "\" class=\"" + clazz.getName() + "\"><parameter name=\"hostname\">127.0.0.1</parameter>"
				+ "<parameter name=\"adminPort\">7001</parameter><parameter name=\"username\">weblogic</parameter>"
				+ "<entry name=\"targetMappings\" type=\"PROPERTY\">" + mappings + "</entry></task>";
	}

	@Test
	public void deploysToTheMappedTargetsThenUndeploysFromOne() throws Exception {
		write("domain/config/config.xml", "<domain xmlns=\"urn:d\"><name>d1</name><server><name>AdminServer</name></server>"
				+ "<server><name>ms1</name></server><cluster><name>c1</name></cluster></domain>");
		File war = write("archive/shop.war", "war");
		File definition = write("wls.xml", "<batchDefinition><tasks>" + task("Deploy", JmxDeployFileTask.class, "shop=ms1 c1")
				+ task("Undeploy", JmxUndeployFileTask.class, "shop=ms1") + "</tasks></batchDefinition>");
		System.setProperty("DOMAIN_HOME", new File(dir.getRoot(), "domain").getAbsolutePath());

		int rc = new JobRunner("wls", null).main(new String[] { "definition=" + definition, "log4j=none", "application=shop",
				"archiveRoot=" + war.getParent() });

		assertEquals(0, rc);
		WebLogicDeploymentManager domain = SessionHelper.getRemoteDeploymentManager("t3", "127.0.0.1", "7001", "weblogic", null);
		TargetModuleID[] modules = domain.getRunningModules(ModuleType.WAR, domain.getTargets());
		assertEquals(1, modules.length);
		assertEquals("shop", modules[0].getModuleID());
		assertEquals("c1", modules[0].getTarget().getName());
	}

	@Test(expected = RapidDeployException.class)
	public void anOperationThatHasAlreadyFailedFailsTheWait() throws Exception {
		write("domain/config/config.xml", "<domain xmlns=\"urn:d\"><name>d1</name><server><name>AdminServer</name></server></domain>");
		System.setProperty("DOMAIN_HOME", new File(dir.getRoot(), "domain").getAbsolutePath());
		WebLogicDeploymentManager domain = SessionHelper.getRemoteDeploymentManager("t3", "127.0.0.1", "7001", "weblogic", null);
		ProgressObject distribute = domain.distribute(domain.getTargets(), new File(dir.getRoot(), "gone.war"), null, new DeploymentOptions());

		new RdWebLogicProgressListener("gone").wait(distribute);
	}

	@Test
	public void withoutMappingsTheArchiveGoesToTheTargetNamedLikeTheEnvironment() throws Exception {
		write("domain/config/config.xml", "<domain xmlns=\"urn:d\"><name>d1</name><server><name>AdminServer</name></server>"
				+ "<server><name>ms1</name></server></domain>");
		File war = write("archive/shop.war", "war");
		File definition = write("wls.xml", "<batchDefinition><tasks>" + task("Deploy", JmxDeployFileTask.class, "") + "</tasks></batchDefinition>");
		System.setProperty("DOMAIN_HOME", new File(dir.getRoot(), "domain").getAbsolutePath());

		assertEquals(0, new JobRunner("wls", null).main(new String[] { "definition=" + definition, "log4j=none", "application=shop",
				"environment=ms1", "archiveRoot=" + war.getParent() }));
		WebLogicDeploymentManager domain = SessionHelper.getRemoteDeploymentManager("t3", "127.0.0.1", "7001", "weblogic", null);
		TargetModuleID[] modules = domain.getRunningModules(ModuleType.WAR, domain.getTargets());
		assertEquals(1, modules.length);
		assertEquals("ms1", modules[0].getTarget().getName());
	}

	@Test
	public void stopDomainGivesStopWebLogicTheUserAndPassword() throws Exception {
		File calls = new File(dir.getRoot(), "calls.txt");
		write("domain/bin/stopWebLogic.sh", "#!/bin/sh\necho \"$@\" > " + calls + "\n").setExecutable(true);
		File definition = write("stop.xml", "<batchDefinition><tasks><task name=\"Stop\" class=\"" + StopDomainTask.class.getName() + "\">"
				+ "<parameter name=\"wlsInstallDir\">" + dir.getRoot() + "/domain</parameter><parameter name=\"username\">weblogic</parameter>"
				+ "<parameter name=\"password\">secret1</parameter></task></tasks></batchDefinition>");

		assertEquals(0, new JobRunner("wls", null).main(new String[] { "definition=" + definition, "log4j=none" }));
		assertEquals("weblogic secret1\n", FileUtils.readFileToString(calls, StandardCharsets.UTF_8));
	}

	@Test
	public void theInstallerInputListsTheDataValues() {
		ObjectFactory factory = new ObjectFactory();
		BeaInstaller installer = factory.createBeaInstaller();
		installer.setInputFields(factory.createInputFields());
		DataValue home = factory.createDataValue();
		home.setName("BEAHOME");
		home.setValue("/opt/bea");
		installer.getInputFields().getDataValue().add(home);

		assertEquals("<bea-installer><input-fields><data-value name=\"BEAHOME\" value=\"/opt/bea\"/></input-fields></bea-installer>",
				ObjectToXMLFileWriter.objectToXml(installer).replaceFirst("<\\?xml[^>]*>", "").replaceAll(">\\s+<", "><").trim());
	}
}
