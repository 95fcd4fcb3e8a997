package com.jalvilia.rapiddeploy.web.context;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class BootstrapPropertyPlaceholderConfigurerTest {

	@After
	public void clear() {
		System.clearProperty("rapiddeploy.properties");
	}

	@Test
	public void externalFileOverridesTheBundledSettingsAndItsXaDataSourceIsRewritten() throws Exception {
		File external = File.createTempFile("rapiddeploy", ".properties");
		external.deleteOnExit();
		Files.writeString(external.toPath(), "rapiddeploy.datasource.classname=org.hsqldb.jdbc.pool.JDBCXADataSource\n"
				+ "rapiddeploy.built.in.hsqldb.server.port=9123\n");
		System.setProperty("rapiddeploy.properties", external.getAbsolutePath());

		BootstrapPropertyPlaceholderConfigurer configurer = new BootstrapPropertyPlaceholderConfigurer();
		configurer.setLocation(new ClassPathResource("rapiddeploy.properties"));
		Properties merged = configurer.mergeProperties();

		assertEquals("9123", merged.getProperty("rapiddeploy.built.in.hsqldb.server.port"));
		assertEquals("org.hsqldb.jdbc.JDBCDataSource", merged.getProperty("rapiddeploy.datasource.classname"));
		assertEquals("rapiddeploy", merged.getProperty("rapiddeploy.built.in.hsqldb.server.dbname"));
	}
}
