package com.jalvilia.rapiddeploy.orchestration.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.SnapshotTask;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractSnapshotTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private SnapshotTask task(String... params) throws Throwable {
		SnapshotTask task = new SnapshotTask();
		for (int i = 0; i < params.length; i += 2) {
			task.putTaskParamAsString(params[i], params[i + 1]);
		}
		Map<String, Object> jobParams = new HashMap<String, Object>();
		jobParams.put("server", "web01");
		jobParams.put("environment", "test");
		task.initTask(jobParams);
		return task;
	}

	@Test
	public void theSnapshotZipHoldsTheConfigurationFilesAndTheirMetadata() throws Throwable {
		File home = dir.newFolder("home");
		FileUtils.writeStringToFile(new File(home, "conf/app.properties"), "port=8080", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(home, "lib/app.jar"), "jar", StandardCharsets.UTF_8);
		File snapshots = dir.newFolder("snapshots");
		SnapshotTask task = task("installationPath", home.getAbsolutePath(), "configFilesetIncludes", "conf/**",
				"binaryFilesetIncludes", "lib/**", "saveOnTarget", "true", "snapshotDirectory", snapshots.getAbsolutePath());

		task.runTask(new HashMap<String, Object>());

		File[] files = snapshots.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("web01_.*_test_.*\\.zip"));
		try (ZipFile zip = new ZipFile(files[0])) {
			List<String> names = new ArrayList<String>();
			Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
			Collections.sort(names);
			assertEquals("[conf/app.properties, metadata.xml]", names.toString());
			ConfigurationData metadata = XMLFileToObjectReader.xmlToObject(ConfigurationData.class,
					IOUtils.toString(zip.getInputStream(new ZipEntry("metadata.xml")), StandardCharsets.UTF_8));
			assertEquals("File system domain", metadata.getNode());
			assertEquals("port=8080", metadata.getConfigurationList().get(0).getValue());
			ConfigurationData listing = metadata.getConfigurationData().get(0);
			assertEquals("File Listings", listing.getNode());
			assertTrue(listing.getConfigurationList().get(0).getKey().endsWith("app.jar"));
		}
	}

	@Test
	public void aWrongInstallationPathOrAMissingSnapshotDirectoryIsRefused() throws Throwable {
		File missing = new File(dir.getRoot(), "missing");
		try {
			task("installationPath", missing.getAbsolutePath()).runTask(new HashMap<String, Object>());
			fail();
		} catch (RapidDeployException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Wrong installation path defined! [" + missing + "]"));
		}
		try {
			task("installationPath", dir.getRoot().getAbsolutePath(), "saveOnTarget", "true").runTask(new HashMap<String, Object>());
			fail();
		} catch (RapidDeployException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("You need to set a 'snapshotDirectory'"));
		}
		assertEquals(0, dir.getRoot().list().length);
	}
}
