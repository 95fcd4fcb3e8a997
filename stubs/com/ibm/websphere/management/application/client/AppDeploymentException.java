// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.application.client;

import com.ibm.websphere.management.exception.AdminException;

public class AppDeploymentException extends AdminException {

	public AppDeploymentException(String message) {
		super(message);
	}
}
