package com.jalvilia.rapiddeploy.orchestration.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalScriptRunnerTaskCoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aScriptWithoutStartingDirRunsInItsOwnDirectory() throws Exception {
		File script = tmp.newFile("where.sh");
		FileUtils.writeStringToFile(script, "#!/bin/sh\npwd\n", StandardCharsets.UTF_8);
		assertEquals(tmp.getRoot().getCanonicalPath(),
				LocalScriptRunnerTaskCore.runScriptWithResponse(script.getAbsolutePath(), "", null, null, 0, null));
	}
}
