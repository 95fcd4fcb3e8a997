// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.exception.ConnectorException;

public abstract class AppManagementProxy implements AppManagement {

	public static AppManagementProxy getJMXProxyForClient(AdminClient adminClient) throws ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}
}
