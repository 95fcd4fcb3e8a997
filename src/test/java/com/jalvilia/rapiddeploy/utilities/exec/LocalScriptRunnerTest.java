package com.jalvilia.rapiddeploy.utilities.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalScriptRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final LocalScriptRunner runner = LocalScriptRunner.getInstance();

	@Test(expected = CommandExecutionException.class)
	public void unexpectedExitCodeThrows() throws Exception {
		runner.run(new String[] { "/bin/sh", "-c", "exit 3" }, true, null, null);
	}

	@Test
	public void expectedExitCodeAndUncheckedRunsPass() throws Exception {
		runner.run(new String[] { "/bin/sh", "-c", "exit 3" }, true, null, null, null, 3);
		runner.run(new String[] { "/bin/sh", "-c", "exit 3" }, false, null, null);
	}

	@Test
	public void environmentDirectoryAndInputReachTheCommand() throws Exception {
		Map<String, String> env = new HashMap<String, String>();
		env.put("RD_TEST_VALUE", "hello");
		File input = tmp.newFile("input.txt");
		FileUtils.writeStringToFile(input, "from-stdin\n", StandardCharsets.UTF_8);
		String output = runner.run(new String[] { "/bin/sh", "-c", "echo $RD_TEST_VALUE; pwd; read line; echo $line" }, true,
				env, tmp.getRoot().getAbsolutePath(), null, input.getAbsolutePath());
		assertEquals("[hello, " + tmp.getRoot().getCanonicalPath() + ", from-stdin]", output);
	}

	@Test
	public void commandLineRunsThroughTheShell() throws Exception {
		assertEquals("[a, b]", runner.run("echo a | tr x x; echo b", true, null, null));
		assertTrue(runner.run("pwd", tmp.getRoot().getAbsolutePath()).get(0).endsWith(tmp.getRoot().getName()));
	}

	@Test
	public void exitStringReturnsWhileTheCommandGoesOn() throws Exception {
		long start = System.currentTimeMillis();
		String output = runner.run(new String[] { "/bin/sh", "-c", "echo started; sleep 5" }, true, null, null, "started");
		assertEquals("[started]", output);
		assertTrue(System.currentTimeMillis() - start < 4000);
	}
}
