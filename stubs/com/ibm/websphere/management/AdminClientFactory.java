// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Properties;

public class AdminClientFactory {

	public static AdminClient createAdminClient(Properties props) throws ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}
}
