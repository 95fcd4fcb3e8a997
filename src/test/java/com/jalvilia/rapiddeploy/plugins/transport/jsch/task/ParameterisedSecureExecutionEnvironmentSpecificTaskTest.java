package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParameterisedSecureExecutionEnvironmentSpecificTaskTest {

	@Test
	public void aWindowsArchivePathIsInsertedAsItIs() {
		ParameterisedSecureExecutionEnvironmentSpecificTask task = new ParameterisedSecureExecutionEnvironmentSpecificTask();
		task.addJobParameter("server", "web01");
		task.addJobParameter("environment", "test");
		task.addJobParameter("application", "shop");
		assertEquals("unzip on web01", task.replacePlaceHolders("unzip on SERVER"));
		task.addJobParameter("deployFile", "C:\\packages\\shop-1.0.zip");
		assertEquals("unzip C:\\packages\\shop-1.0.zip", task.replacePlaceHolders("unzip ARCHIVE_FILE"));
	}
}
