package com.jalvilia.rapiddeploy.hsqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseManagerTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void clearHome() {
		DatabaseManager.getInstance().shutdown();
		System.clearProperty("MV_HOME");
	}

	@Test
	public void aPackageThatFailsItsCheckIsNotReplacedByAnEmptyDatabase() throws Exception {
		System.setProperty("MV_HOME", home.getRoot().getAbsolutePath());
		DatabaseConfig config = new DatabaseConfig();
		try (ServerSocket socket = new ServerSocket(0)) {
			config.setPort(String.valueOf(socket.getLocalPort()));
		}
		DatabaseManager.getInstance().init(config);
		File dbFile = new File(config.getDbHomePath() + File.separator + DatabaseConstants.MV_DATA + DatabaseConstants.RDS);
		FileUtils.writeStringToFile(dbFile, "not a database package", StandardCharsets.UTF_8);

		assertTrue(Message.hasAnyError(DatabaseManager.getInstance().start()));
		DatabaseManager.getInstance().shutdown();

		assertEquals("not a database package", FileUtils.readFileToString(dbFile, StandardCharsets.UTF_8));
	}
}
