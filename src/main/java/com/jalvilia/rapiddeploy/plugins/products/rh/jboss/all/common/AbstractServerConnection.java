package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.as.controller.client.ModelControllerClient;

/**
 * A management connection to the server that the connection information names, opened on the first
 * getClient() and dropped by close().
 */
public abstract class AbstractServerConnection {

	private static final Log log = LogFactory.getLog(AbstractServerConnection.class);

	protected static final Object CLIENT_LOCK = new Object();

	private ConnectionInfo connectionInfo;

	private ModelControllerClient client;

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public ModelControllerClient getClient() {
		synchronized (CLIENT_LOCK) {
			if (client == null) {
				client = ModelControllerClient.Factory.create(connectionInfo.getHostAddress(), connectionInfo.getPort(),
						connectionInfo.getCallbackHandler());
			}
			return client;
		}
	}

	public void close() {
		synchronized (CLIENT_LOCK) {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					log.warn("Could not close the management connection: " + e.getMessage());
				}
				client = null;
			}
		}
	}
}
