// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.exception.ConnectorException;

public class ConfigServiceProxy implements ConfigService {

	public ConfigServiceProxy(AdminClient adminClient) throws ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}
}
