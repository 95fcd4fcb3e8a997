package com.jalvilia.rapiddeploy.orchestration.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The binary install tasks find the product in the archive root by their regular expression, as a zip
 * (unpacked beside it) or as an expanded folder, and copy it to the installation folder.
 */
public class BinaryInstallHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void apacheBinariesAreFoundZippedOrExpandedInTheArchiveRoot() throws Exception {
		File zipped = tmp.newFolder("zipped");
		zip(new File(zipped, "httpd-2.4.zip"), "httpd-2.4/bin/httpd", "httpd-2.4/conf/httpd.conf");
		File expanded = tmp.newFolder("expanded");
		FileUtils.write(new File(expanded, "httpd-2.4/bin/httpd"), "#!/bin/sh", StandardCharsets.UTF_8);
		FileUtils.write(new File(expanded, "httpd-2.4/conf/httpd.conf"), "Listen 80", StandardCharsets.UTF_8);

		for (File archiveRoot : new File[] { zipped, expanded }) {
			File home = new File(tmp.getRoot(), "apache-" + archiveRoot.getName());
			assertEquals(0, run(archiveRoot, "<task name=\"Apache\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.binary.apache.BinaryInstallTask\">"
					+ "<parameter name=\"installationPath\">" + home + "</parameter><parameter name=\"installerFileRegEx\">(?i)httpd</parameter></task>"));
			assertTrue(new File(home, "bin/httpd").isFile());
			assertTrue(new File(home, "conf/httpd.conf").isFile());
		}
	}

	@Test
	public void jbossPackageInTheArchiveRootIsUnpackedIntoJbossHome() throws Exception {
		File archiveRoot = tmp.newFolder("archive");
		zip(new File(archiveRoot, "jboss-eap-7.zip"), "jboss-eap-7.4/bin/standalone.sh", "jboss-eap-7.4/modules/module.xml");
		File home = new File(tmp.getRoot(), "jboss");

		assertEquals(0, run(archiveRoot, "<task name=\"Install\" class=\"com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.InstallJBossTask\">"
				+ "<parameter name=\"packageRelativeInstallationFile\">jboss-eap-7.zip</parameter><parameter name=\"jbossHome\">" + home + "</parameter></task>"));
		assertTrue(new File(home, "bin/standalone.sh").isFile());
		assertTrue(new File(home, "modules/module.xml").isFile());
		assertTrue(new File(archiveRoot, "jboss-eap-7/jboss-eap-7.4/bin/standalone.sh").isFile());
	}

	private int run(File archiveRoot, String task) throws Exception {
		File definition = tmp.newFile();
		FileUtils.write(definition, "<batchDefinition><tasks>" + task + "</tasks></batchDefinition>", StandardCharsets.UTF_8);
		return new JobRunner("binary", null).main(new String[] { "definition=" + definition, "log4j=none", "name=binary", "archiveRoot=" + archiveRoot });
	}

	public static void zip(File zip, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}
}
