package com.jalvilia.rapiddeploy.utilities.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipAndTarRoundTrips() throws Exception {
		File source = tmp.newFolder("source");
		FileUtils.writeStringToFile(new File(source, "conf/app.properties"), "a=1", Charset.defaultCharset());
		FileUtils.writeStringToFile(new File(source, "bin/run.sh"), "echo", Charset.defaultCharset());
		for (String type : Arrays.asList("zip", "tar")) {
			File archive = new File(tmp.getRoot(), "pkg." + type);
			File target = new File(tmp.getRoot(), "out-" + type);
			FileServices.compressFile(source, archive, type);
			FileServices.expandFile(archive, target);
			assertEquals("a=1", FileUtils.readFileToString(new File(target, "conf/app.properties"), Charset.defaultCharset()));
			assertTrue(new File(target, "bin/run.sh").isFile());
		}
	}

	@Test
	public void aSingleFileIsTarred() throws Exception {
		File file = tmp.newFile("app.properties");
		FileUtils.writeStringToFile(file, "a=1", Charset.defaultCharset());
		File archive = new File(tmp.getRoot(), "app.tar");
		FileServices.compressFile(file, archive, "tar");
		FileServices.expandFile(archive, new File(tmp.getRoot(), "out"));
		assertEquals("a=1", FileUtils.readFileToString(new File(tmp.getRoot(), "out/app.properties"), Charset.defaultCharset()));
	}

	@Test
	public void antPatternsSelectFiles() throws Exception {
		File root = tmp.newFolder("root");
		FileUtils.touch(new File(root, "a/x.rdlnk"));
		FileUtils.touch(new File(root, "b/y.txt"));
		File[] links = FileServices.listFiles(root, "**/*.rdlnk", null);
		assertEquals(Collections.singletonList(new File(root, "a/x.rdlnk")), Arrays.asList(links));
		assertEquals(Arrays.asList("a/x.rdlnk"), FileServices.matchFiles(Arrays.asList("a/x.rdlnk", "b/y.txt"), "**/*", "b/**"));
	}
}
