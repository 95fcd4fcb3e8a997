package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class SynchronizeTasksTest {

	/** The sync command logged at debug level names the remote account but not its password. */
	@Test
	public void theLoggedSyncCommandHidesThePassword() throws Throwable {
		for (AbstractIISTask task : new AbstractIISTask[] { new SynchronizeTask(), new SynchronizeServerTask() }) {
			task.putTaskParamAsString("sourceObject", "Default Web Site");
			task.putTaskParamAsString("targetObject", "Default Web Site");
			task.putTaskParamAsString("computerName", "web01");
			task.putTaskParamAsString("userName", "deployer");
			task.putTaskParamAsString("password", "S3cret-pw");
			task.putTaskParamAsString("backupTarget", "false");
			StringWriter log = new StringWriter();
			Logger logger = Logger.getLogger(task.getClass());
			WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
			Level level = logger.getLevel();
			logger.addAppender(appender);
			logger.setLevel(Level.DEBUG);
			try {
				Map<String, Object> job = new HashMap<String, Object>();
				task.initTask(job);
				task.runTask(job);
			} catch (Exception notWindows) {
			} finally {
				logger.removeAppender(appender);
				logger.setLevel(level);
			}
			assertTrue(log.toString(), log.toString().contains("command: ") && log.toString().contains("deployer")
					&& !log.toString().contains("S3cret-pw"));
		}
	}
}
