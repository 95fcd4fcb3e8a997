package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServerCLI;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JBossCliTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The task hands the deployment to the child JVM, whose answer ends in the job's log. */
	@Test
	public void deployingAMissingFileIsAnsweredByTheChildProcess() throws Exception {
		File missing = new File(tmp.getRoot(), "no-such.war");
		File definition = tmp.newFile();
		FileUtils.write(definition, "<batchDefinition><tasks><task name=\"Deploy\" class=\"" + DeployApplicationTask.class.getName() + "\">"
				+ "<parameter name=\"jbossHome\">" + tmp.getRoot() + "</parameter><parameter name=\"port\">1</parameter>"
				+ "<parameter name=\"applicationPath\">" + missing + "</parameter></task></tasks></batchDefinition>", StandardCharsets.UTF_8);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger(JBossCliTask.class).addAppender(appender);
		try {
			assertEquals(255, new JobRunner("jboss", null).main(new String[] { "definition=" + definition, "log4j=none", "name=jboss" }));
		} finally {
			Logger.getLogger(JBossCliTask.class).removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().contains("JBOSS Server Operation Completed With Errors: RapidDeployException: The deployment '"
				+ missing.getAbsolutePath() + "' could not be found."));
	}

	/** What the tasks take from the task parameters, else the job parameters, else their defaults. */
	@Test
	public void theChildCommandCarriesTheServerAndTheValuesFromScope() throws Throwable {
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("applicationName", "shop.war");
		job.put("force", "true");
		job.put("archiveRoot", "/pkg");

		UnDeployApplicationTask undeploy = new UnDeployApplicationTask() {
			@Override
			protected String runAsSeparateJavaProcess() {
				return null;
			}
		};
		undeploy.putTaskParamAsString("jbossHome", " /opt/wildfly ");
		undeploy.putTaskParamAsString("jvmArgs", " -Xmx1g");
		undeploy.putTaskParamAsString("username", "admin");
		undeploy.putTaskParamAsString("password", "s3cret");
		// standaloneServer defaults to true, ignoreMissingDeployment too; the name comes from the job;
		// the password goes in the child's environment, not among its arguments
		assertEquals("-jbossHome /opt/wildfly -standaloneServer true -username admin -jvmArgs  -Xmx1g -taskClass " + undeploy.getClass().getName()
				+ " -applicationName shop.war -ignoreMissingDeployment true", childArguments(undeploy, job));

		DeployApplicationTask deploy = new DeployApplicationTask() {
			@Override
			protected String runAsSeparateJavaProcess() {
				return null;
			}
		};
		deploy.putTaskParamAsString("applicationRelativePath", "apps/shop.war");
		deploy.putTaskParamAsString("standaloneServer", "false");
		assertEquals("-standaloneServer false -taskClass " + deploy.getClass().getName() + " -deploymentFile /pkg"
				+ File.separator + "apps/shop.war -force true", childArguments(deploy, job));

		WriteAttributeTask write = new WriteAttributeTask() {
			@Override
			protected String runAsSeparateJavaProcess() {
				return null;
			}
		};
		write.putTaskParamAsString("propNameLevel1", "subsystem");
		write.putTaskParamAsString("propValueLevel1", "logging");
		write.putTaskParamAsString("propNameLevel3", "level");
		write.putTaskParamAsString("propValueLevel3", "WARN");
		// a level is passed only below filled levels: level 3 goes with the blank level 2
		assertEquals("-standaloneServer true -taskClass " + write.getClass().getName() + " -propNameLevel1 subsystem -propValueLevel1 logging",
				childArguments(write, job));
	}

	/** With neither a path nor a name, the application's archive is looked for in the archive root. */
	@Test
	public void undeployingWithoutPathOrNameTakesTheApplicationsArchive() throws Throwable {
		tmp.newFile("shop.war");
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("archiveRoot", tmp.getRoot().getPath());
		job.put("application", "shop");
		UnDeployApplicationTask undeploy = new UnDeployApplicationTask() {
			@Override
			protected String runAsSeparateJavaProcess() {
				return null;
			}
		};
		assertTrue(childArguments(undeploy, job).endsWith(" -applicationName shop.war -ignoreMissingDeployment true"));
	}

	/** Without absolute modules, the modules are taken from the archive root's relative folder. */
	@Test
	public void modulesAreDeployedFromAFolderRelativeToTheArchiveRoot() throws Throwable {
		FileUtils.write(new File(tmp.getRoot(), "pkg/mods/org/shop/main/module.xml"), "<module/>", StandardCharsets.UTF_8);
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("archiveRoot", tmp.getRoot() + "/pkg");
		DeployModulesTask task = new DeployModulesTask();
		task.putTaskParamAsString("jbossModulesDir", tmp.getRoot() + "/modules");
		task.putTaskParamAsString("projectRelativeModulesDir", "mods");
		task.initTask(job);
		task.runTask(job);
		assertTrue(new File(tmp.getRoot(), "modules/org/shop/main/module.xml").isFile());
	}

	/** The arguments of JBossServerCLI in the child command that the task builds. */
	private static String childArguments(JBossCliTask task, Map<String, Object> job) throws Throwable {
		task.initTask(job);
		task.runTask(job);
		List<String> command = task.createLaunchCommand();
		return StringUtils.join(command.subList(command.indexOf(JBossServerCLI.class.getName()) + 1, command.size()), ' ');
	}
}
