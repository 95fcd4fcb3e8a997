package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StopJBossCLITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** jboss-cli gets each value as one argument, as given: a running server is stopped, then reloaded. */
	@Test
	public void theServerIsStoppedAndReloadedWithTheCredentialsAsGiven() throws Exception {
		assumeFalse(OsUtils.isWindows());
		File calls = new File(tmp.getRoot(), "calls");
		File cli = new File(tmp.getRoot(), "bin/jboss-cli.sh");
		FileUtils.write(cli, "#!/bin/sh\necho \"$3 $5\" >> '" + calls + "'\n"
				+ "if [ \"$5\" = ':shutdown' ] || [ \"$5\" = ':reload' ]; then echo '\"outcome\" => \"success\"'; else echo running; fi\n",
				StandardCharsets.UTF_8);
		cli.setExecutable(true);
		ServerInfo info = new ServerInfo(false, null, tmp.getRoot().getPath(), true, "127.0.0.1", "9990", "admin", "Pa$$w0rd", null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

		new StopJBossCLI(info).run();
		new ReloadJBossCLI(info).run();
		assertEquals("--password=Pa$$w0rd --commands=read-attribute server-state\n--password=Pa$$w0rd :shutdown\n"
				+ "--password=Pa$$w0rd --commands=read-attribute server-state\n--password=Pa$$w0rd :reload\n",
				FileUtils.readFileToString(calls, StandardCharsets.UTF_8));
	}

	/** A stopped server is started with its standalone script, through the shell on Unix. */
	@Test
	public void aStoppedServerIsStartedWithItsScript() throws Exception {
		assumeFalse(OsUtils.isWindows());
		File started = new File(tmp.getRoot(), "started");
		File cli = new File(tmp.getRoot(), "bin/jboss-cli.sh");
		FileUtils.write(cli, "#!/bin/sh\necho stopped\n", StandardCharsets.UTF_8);
		File standalone = new File(tmp.getRoot(), "bin/standalone.sh");
		FileUtils.write(standalone, "#!/bin/sh\necho \"$@\" > '" + started + "'\n", StandardCharsets.UTF_8);
		cli.setExecutable(true);
		standalone.setExecutable(true);
		ServerInfo info = new ServerInfo(false, null, tmp.getRoot().getPath(), true, "127.0.0.1", "9990", "admin", "pw", null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

		new StartJBossCLI(info).run();
		assertTrue(FileUtils.readFileToString(started, StandardCharsets.UTF_8).contains("-Djboss.home.dir=" + tmp.getRoot().getPath()));
	}
}
