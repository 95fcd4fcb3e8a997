package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the JBoss AS 6 profile tasks from an orchestration on a template and an installation folder.
 */
public class JbossAs6TasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clonesTheProfileThenDeploysAndUndeploysAFile() throws Exception {
		File template = tmp.newFolder("template");
		FileUtils.write(new File(template, "conf/jboss-service.xml"), "<server/>", StandardCharsets.UTF_8);
		new File(template, "data").mkdirs();
		File app = tmp.newFile("shop.war");
		File home = tmp.newFolder("jboss");
		File profile = new File(home, "server/web");

		assertEquals(0, run(task("CloneProfileTask", home, template, app, "false") + task("DeployFileTask", home, template, app, "false")));
		assertTrue(new File(profile, "conf/jboss-service.xml").isFile());
		assertTrue(new File(profile, "deploy-hasingleton").isDirectory());
		assertFalse(new File(profile, "data").exists());
		assertTrue(new File(profile, "deploy/shop.war").isFile());

		assertEquals(0, run(task("DeployFileTask", home, template, app, "true")));
		assertFalse(new File(profile, "deploy/shop.war").exists());
		// the profile exists and overwriteProfile is false
		assertEquals(255, run(task("CloneProfileTask", home, template, app, "false")));
	}

	private static String task(String task, File home, File template, File app, String undeploy) {
		return "<task name=\"" + task + "\" class=\"com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task." + task + "\">"
				+ "<parameter name=\"installationPath\">" + home + "</parameter><parameter name=\"instance\">web</parameter>"
				+ "<parameter name=\"templatePath\">" + template + "</parameter><parameter name=\"filePath\">" + app + "</parameter>"
				+ "<parameter name=\"relativeServerDirectory\">deploy</parameter><parameter name=\"undeploy\">" + undeploy + "</parameter></task>";
	}

	private int run(String tasks) throws Exception {
		File definition = tmp.newFile();
		FileUtils.write(definition, "<batchDefinition><tasks>" + tasks + "</tasks></batchDefinition>", StandardCharsets.UTF_8);
		return new JobRunner("jboss-as6", null).main(new String[] { "definition=" + definition, "log4j=none", "name=jboss-as6" });
	}
}
