package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecureServerInvocationHandlerTest {

	@Test
	public void admitsOnlyTheCallersOfAuthServers() {
		SecureServerInvocationHandler.setAuthServers("build01, deployer@build02, deployer/s3cret@build03, gui@build04");
		assertTrue(SecureServerInvocationHandler.isAuthorised("build01", "anyone", null, null, "id"));
		assertFalse(SecureServerInvocationHandler.isAuthorised("build09", "anyone", null, null, "id"));
		assertTrue(SecureServerInvocationHandler.isAuthorised("build02", "Deployer", null, null, "id"));
		assertFalse(SecureServerInvocationHandler.isAuthorised("build02", "other", null, null, "id"));
		assertTrue(SecureServerInvocationHandler.isAuthorised("build03", "deployer", "s3cret", null, "id"));
		assertFalse(SecureServerInvocationHandler.isAuthorised("build03", "deployer", "wrong", null, "id"));
		assertTrue(SecureServerInvocationHandler.isAuthorised("build04", "bob", null, "bob" + "id" + "build04", "id"));
		assertFalse(SecureServerInvocationHandler.isAuthorised("build04", "bob", null, "forged", "id"));
	}

	@Test
	public void backwardCompatibilityAdmitsCallersWithoutCredentials() {
		SecureServerInvocationHandler.setAuthServers("build01");
		SecureServerInvocationHandler.setBackwardCompatibility(true);
		try {
			assertTrue(SecureServerInvocationHandler.isAuthorised(null, null, null, null, null));
		} finally {
			SecureServerInvocationHandler.setBackwardCompatibility(false);
		}
		assertFalse(SecureServerInvocationHandler.isAuthorised(null, null, null, null, null));
	}
}
