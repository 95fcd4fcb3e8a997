package com.jalvilia.rapiddeploy.plugins.products.docker;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands.LoginCommand;
import com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands.RunContainerCommand;
import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;

import java.util.Arrays;

import org.junit.Test;

public class DockerCommandsTest {

	@Test
	public void aContainerRunTakesItsOptionsFromTheEnvironment() {
		DockerEnvironmentDomain domain = new DockerEnvironmentDomain();
		domain.setTtyMode(false);
		domain.setDetachedMode(true);
		domain.setPublishAllHostPorts(false);
		domain.setPublishContainerPort("8080:80, 8443:443");
		domain.setEnvironmentVariable("MODE=test");
		domain.setContainerMemorySize("512");
		domain.setContainerMemoryUnit("MByte");
		domain.setContainerName("shop");
		domain.setRepositoryImage("nginx:1.25");

		assertEquals(Arrays.asList("run", "-d", "-p", "8080:80", "-p", "8443:443", "-e", "MODE=test", "-m", "512m", "--name", "shop", "nginx:1.25"),
				Arrays.asList(new RunContainerCommand(domain).getArguments().toCommandArray()));
	}

	@Test
	public void aLoginReadsThePasswordFromItsInputNotItsArguments() throws Exception {
		DockerEnvironmentDomain domain = new DockerEnvironmentDomain();
		domain.setDockerUsername("deployer");
		domain.setDockerPassword("s3cret");

		assertEquals(Arrays.asList("login", "-u", "deployer", "--password-stdin"),
				Arrays.asList(new LoginCommand(domain).getArguments().toCommandArray()));
	}
}
