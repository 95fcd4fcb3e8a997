package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tasks that store a fact about a file in the job parameter named by outputParameter.
 */
public class GetFileTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aBareFileNameHasTheWorkingDirectoryAsItsParent() throws Throwable {
		GetFileParentTask task = new GetFileParentTask();
		task.putTaskParamAsString("filePath", "shop.war");
		task.putTaskParamAsString("outputParameter", "parent");
		task.putTaskParamAsString("numberOfParents", "1");

		task.runTask(task.getJobParams());

		assertEquals(new File("").getAbsolutePath(), task.getJobParams().get("parent"));
	}

	@Test
	public void aLowerCaseTypeGivesTheMd5Checksum() throws Throwable {
		File file = tmp.newFile("shop.txt");
		FileUtils.write(file, "shop", StandardCharsets.UTF_8);
		GetFileChecksumTask task = new GetFileChecksumTask();
		task.putTaskParamAsString("filePath", file.getPath());
		task.putTaskParamAsString("outputParameter", "checksum");
		task.putTaskParamAsString("type", "md5");

		task.runTask(task.getJobParams());

		assertEquals("fb54f3c5992b96d001bb16e8e92d968d", task.getJobParams().get("checksum"));
	}
}
