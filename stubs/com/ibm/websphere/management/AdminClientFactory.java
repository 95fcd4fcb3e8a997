// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Properties;

public class AdminClientFactory {

	public static AdminClient createAdminClient(Properties props) throws ConnectorException {
		return StandInCell.forProperties(props);
	}
}
