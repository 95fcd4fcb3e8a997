package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.util.HashMap;

import org.jboss.remoting.InvocationRequest;
import org.junit.Test;

public class InventoryServerTest {

	@Test
	public void failedInventoryJobComesBackAsAnException() throws Throwable {
		String definition = new File(InventoryServerTest.class.getResource("/orchestration/failure-branch.xml").toURI()).getAbsolutePath();
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("command", "definition=" + definition + " log4j=none name=inventory");
		param.put("uuid", "id");
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("tserver", ObjectToXMLFileWriter.objectToXml(new Server()));
		InventoryServer.RapidDeployInventoryHandler handler = new InventoryServer.RapidDeployInventoryHandler();
		handler.addListener(callback -> { });
		Object result = handler.secureInvoke(new InvocationRequest(null, null, param, payload, null, null));
		assertTrue(String.valueOf(result), result instanceof Exception);
	}
}
